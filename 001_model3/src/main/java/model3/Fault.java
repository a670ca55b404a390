/*
 * Holds one disconformity pick on a sample of a well within one interpretation, carrying a
 * boundary kind, a throw, an optional label and audit data. load and LoadFaults read rows of the
 * FAULTS table keyed by well, interpretation and sample, store inserts a row and delete removes
 * it. The second constructor writes its row at once, while the others only build the object in
 * memory. compareTo and isFuncEquivalent match instances by their sample's sort entry, and
 * updateStatus uses that match to colour an instance against a list of others. writeXML and the
 * Element constructor export and import the same fields.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import com.valdetix.model3.Discipline;
import model3.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;
import com.valdetix.model3.scheme.Boundary;

public class Fault implements Comparable<Fault>, SbugsStatus, SortEntry, InterpItem {
    /**
     * Database whose table names, query rewriting and audit handling every read and write of this
     * instance uses; copy asserts that both sides share it.
     */
    private final SBdb db;

    private Sample sample;
    private String label;
    private double faultThrow;
    private Boundary bnd = Boundary.FAULT;
    private Audit audit = new Audit();
    /**
     * Stays UNKNOWN until updateStatus or setStatus assigns one of the status colours.
     */
    private Color status = UNKNOWN;

    public static final String NOUN = "disconformity";

    /**
     * Builds the object without touching the database and rejects a null or non-disconformable
     * boundary before assigning anything.
     */
    public Fault(SBdb db, Sample sample, Boundary bnd, double faultThrow, String label, Audit audit) {
        if (bnd == null || !bnd.isDisconformable())
            throw new IllegalArgumentException("Can't create Fault with bnd: " + bnd);

        this.sample = sample;
        this.bnd = bnd;
        this.faultThrow = faultThrow;
        this.label = label;
        this.audit = audit;
        this.db = db;
    }

    /**
     * Unlike the first constructor, this one inserts its row straight away through store, so a
     * wellID of 0 or less or a negative interpID throws there. The audit is the field's default
     * new Audit.
     */
    public Fault(SBdb db, Sample sample, Boundary bnd, int wellID, double faultThrow, String label, int interpID)
            throws SQLException {
        if (bnd == null || !bnd.isDisconformable())
            throw new IllegalArgumentException("Can't create Fault with bnd: " + bnd);

        this.sample = sample;
        this.bnd = bnd;
        this.faultThrow = faultThrow;
        this.label = label;
        this.db = db;

        store(wellID, interpID);
    }

    /**
     * When f is non-null, its boundary, label, throw and audit are overwritten from the row and f
     * is returned with its sample untouched; otherwise a new instance is built. Only the first
     * matching row is read, and no row at all throws IllegalStateException.
     */
    public static Fault load(SBdb db, Well well, int interpID, int sampID, Fault f) throws SQLException {
        Sample sample = well.getSample(sampID);

        String sql = "SELECT bnd,throw,label," + Audit.sqlFieldString() + " FROM " + db.DBTableName("FAULTS")
                + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID + " AND samp_id=" + sampID;

        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));

            if (!rs.next())
                throw new IllegalStateException("No disconformity found in refresh");

            Boundary bnd = Boundary.getBnd(rs.getInt("bnd"));

            // A stored boundary code that is not disconformable is replaced with FAULT rather than
            // rejected, so the constructor's check cannot fail on loaded data.
            if (!bnd.isDisconformable())
                bnd = Boundary.FAULT;

            double faultThrow = rs.getDouble("throw");
            String label = rs.getString("label");
            Audit audit = new Audit(rs);

            if (f != null) {
                f.bnd = bnd;
                f.label = label;
                f.faultThrow = faultThrow;
                f.audit = audit;

                return f;
            }

            return new Fault(db, sample, bnd, faultThrow, label, audit);
        }
    }

    /**
     * Builds a fault in the target database from a workspace fault. The sample is mapped through
     * getLink, and the audit is translated between the two databases.
     */
    public static Fault copyToDatabase(Fault wsFault, SBdb db) throws SBException, SQLException {
        // The constructor used here does not write a row, so the copy exists only in memory until
        // store is called on it.
        return new Fault(
                db, wsFault.getSample().getLink(), wsFault.getBnd(), wsFault.getThrow(), 
                wsFault.getLabel(), new Audit(db, wsFault.db, wsFault.getAudit()));
    }

    /**
     * Fills the given list with every row for this well and interpretation and then sorts it by
     * sample sort entry through compareTo.
     */
    static void LoadFaults(SBdb sbdb, Well well, int interpID, List<Fault> faults) throws SQLException {
        assert faults.isEmpty();

        // With assertions off the check above does nothing, so clearing keeps earlier contents
        // from mixing with the loaded rows.
        faults.clear();

        String sql = "SELECT samp_id,bnd,throw,label," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("FAULTS")
                + " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                int bndInt = rs.getInt("bnd");

                Boundary bnd = Boundary.getBnd(bndInt);

                if (!bnd.isDisconformable())
                    bnd = Boundary.FAULT;

                double faultThrow = rs.getDouble("throw");
                String strg = rs.getString("label");

                Fault fault = new Fault(sbdb, well.getSample(sampID), bnd, faultThrow, strg, new Audit(rs));

                faults.add(fault);
            }
        }

        Collections.sort(faults);
    }

    /**
     * Keeps the list ordered by sample depth. It scans from the end and inserts after the last
     * fault that is strictly shallower. With depths 10, 20, 30, a new fault at 20 lands after 10
     * and before the 20 already there. It goes first when none is shallower.
     */
    static void insert(Fault fault, List<Fault> faults) {
        if (!faults.isEmpty()) {
            ListIterator<Fault> it = faults.listIterator(faults.size());

            while (it.hasPrevious()) {
                Fault f = it.previous();

                if (f.sample.getDepth() < fault.sample.getDepth()) {
                    // previous() has just stepped back over the shallower fault, so next() moves
                    // past it again and add puts the new fault right after it.
                    it.next();
                    it.add(fault);
                    return;
                }
            }
        }

        // Reached for an empty list, or when every fault already in it is at the same depth or
        // deeper.
        faults.add(0, fault);
    }

    /**
     * Takes every persisted field from rhs, but not status. The sample is the same object, while
     * the audit is a new object built from rhs.audit, so the two instances do not hold one Audit.
     */
    void copy(Fault rhs) {
        assert db == rhs.db;

        faultThrow = rhs.faultThrow;
        bnd = rhs.bnd;
        label = rhs.label;
        sample = rhs.sample;

        audit = new Audit(rhs.audit);
    }

    @Override
    public Sample getSample() { return sample; }
    public double getThrow() { return faultThrow; }
    public String getLabel() { return label; }
    @Override
    public Date getUpdated() { return audit.updated; }
    public Boundary getBnd() { return bnd; }

    /**
     * label goes through SB.DBString, and the audit builds its own column values with the open
     * statement before the single INSERT runs.
     */
    public final void store(int wellID, int interpID) throws SQLException {
        if (wellID <= 0 || interpID < 0)
            throw new IllegalArgumentException(
                    "Illegal arguments to Fault.store, wellID: " + wellID + ", interpID: " + interpID);

        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + db.DBTableName("faults")
                    + " (well_id,interp_id,samp_id,bnd,throw,label," + Audit.sqlFieldString() + ")"
                    + " VALUES (" + wellID + "," + interpID + ","
                    + sample.getSampID() + "," + bnd.getBndInt() + "," + faultThrow + "," + SB.DBString(label)
                    + "," + audit.sqlInsert(db, stmt) + ")";

            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    @Override
    public void delete(int wellID, int interpID, Statement existingStmt) throws SQLException {
        if (wellID < 1 || interpID < 0)
            throw new IllegalArgumentException("Illegal argument to Fault.delete: wellID is " + wellID
                    + ", interpID is " + interpID);

        String sql = "DELETE FROM " + db.DBTableName("faults")
                + " WHERE well_id=" + wellID
                + " AND samp_id=" + sample.getSampID() + " AND interp_id=" + interpID;

        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    @Override
    public boolean mergeSamples(Sample donor, Sample target) {
        if (sample == donor) {
            sample = target;
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(Fault comp) {
        // The assertion expects no two faults in one comparison to share a sample sort entry, so
        // sorted lists are meant to hold one fault per entry.
        int sComp = sample.getSortEntry().compareTo(comp.sample.getSortEntry());

        assert sComp != 0;

        return sComp;
    }

    @Override
    public List<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Child elements are indented three more than the element. In the label, & is escaped
        // before < and > so the entities just added are not escaped a second time. FaultThrow
        // appears only for fault boundaries, and the return value is the user ID list the audit
        // writer reports.
        String ind1 = SB.getXMLIndent(indent);
        out.write(ind1 + "<Disconformity>\n");

        String ind2 = SB.getXMLIndent(indent + 3);
        out.write(ind2 + "<SampleID>" + sample.getSampID() + "</SampleID>\n");
        out.write(ind2 + "<Boundary>" + IGDIntervalZone.getBoundary(bnd.getBndInt()) + "</Boundary>\n");

        if (label != null && !label.trim().isEmpty())
            out.write(ind2 + "<Label>" + label.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    + "</Label>\n");

        if (bnd.isFault())
            out.write(ind2 + "<FaultThrow>" + faultThrow + "</FaultThrow>\n");

        LinkedList<Integer> users = audit.writeXML(out, indent);

        out.write(ind1 + "</Disconformity>\n");

        return users;
    }

    /**
     * Mirrors writeXML. SampleID may be absent, but if it is present it must resolve to a sample
     * of the well. Boundary is required and must be disconformable, otherwise SBException is
     * thrown. A missing Audit element leaves the default Audit and only prints a warning.
     */
    public Fault(SBdb db, Well well, Element xml) throws SQLException, SBException, ParseException {
        this.db = db;

        String strg;

        if ((strg = xml.getChildTextNormalize("SampleID")) != null) {
            int sampID = Integer.parseInt(strg);

            sample = well.getSample(sampID);

            if (sample == null)
                throw new SBException("Cannot find top sample in disconformity for ID: " + sampID);
        }

        if ((strg = xml.getChildTextNormalize("Boundary")) != null) {
            bnd = Boundary.getBnd(IGDIntervalZone.getBoundaryTypeFromString(strg));

            if (!bnd.isDisconformable())
                throw new SBException("No disconformable boundary for disconformity at " + sample);

            if ((strg = xml.getChildTextNormalize("Label")) != null) {
                // A blank label is not stored, so label stays null, matching writeXML, which omits
                // a blank label.
                if (!strg.isEmpty())
                    label = strg.trim();
            }

            if ((strg = xml.getChildTextNormalize("FaultThrow")) != null) {
                assert bnd.isFault();

                faultThrow = Double.parseDouble(strg);
            }

            Element el = xml.getChild("Audit");

            if (el != null)
                audit = new Audit(db, el);
            else
                System.out.println("Warning: no audit info for fault: " + this);
        } else
            throw new SBException("No surface scheme specified for Pick: " + sample);
    }

    void updateStatus(List<Fault> faults) throws SBException {
        // NOTSTORED stands unless another entry with the same sample sort entry turns up.
        status = NOTSTORED;

        for (Fault fault : faults) {
            if (fault != this && isFuncEquivalent(fault)) {
                // Only the first match is examined. It is STORED when boundary, label (with two
                // nulls counting as equal) and throw all agree, and CONFLICT otherwise. Throws of
                // 10.0 and 10.0005 agree, while 10.0 and 10.002 differ by 0.002 > 0.001 and
                // conflict.
                status = STORED;

                if (fault.bnd != bnd)
                    status = CONFLICT;
                else if (!Objects.equals(fault.label, label))
                    status = CONFLICT;
                else if (Math.abs(fault.faultThrow - faultThrow) > 0.001)
                    status = CONFLICT;

                break;
            }
        }
    }

    public Audit getAudit() { return audit; }
    public Color getStatus() { return status; }
    public void setStatus(Color status) { this.status = status; }

    public String statusString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    // Fault implements SortEntry
    public String getSortEntry() { return sample.getSortEntry(); }

    // Fault implements SortEntry
    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        // True only for another Fault whose sample sort entry compares equal, so any other kind of
        // SortEntry never matches.
        if (e instanceof Fault) {
            if (getSortEntry().compareTo(e.getSortEntry()) == 0)
                return true;
        }

        return false;
    }

    @Override
    public Sample getBaseSample() {
        return null;
    }

    @Override
    public Discipline getDiscipline() { return null;  }

    @Override
    public int getSchID() { return 0;  }

    @Override
    public void move(int wellID, int interpID, int newInterpID) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getItemDesc() {
        return NOUN;
    }

    @Override
    public String getItemDescPlural() {
        return "disconformities";
    }
}
