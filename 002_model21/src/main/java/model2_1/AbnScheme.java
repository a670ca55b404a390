/*
 * Holds one abundance scheme as four parallel arrays of rows (abbreviation, description, lower
 * bound, output value), with up to MAXCLASSES rows. It moves the scheme between memory, the
 * ABNSCHME header and ABNSCHMBR member tables, XML, and plain-text exports. A scheme with a
 * non-null sbdb is treated as stored: the setters and row operations refuse to change it. Edits
 * are made on a local copy, which checkAndSort validates and sorts; update() or store() then
 * writes that copy to the database. Lookup methods map abbreviations, descriptions and counts to
 * rows. As an Observable, refresh and update notify observers after stored data replaces the
 * fields; copy only marks the object changed.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import javax.swing.JComboBox;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;

/**
 * Abundance scheme: a named set of classes, each with an abbreviation, a description,
 * a lower bound and an output value.
 */
public class AbnScheme extends Observable implements Comparable, SortEntry, SbugsLink {

    /**
     * Database this scheme was loaded from or stored into; null means a local, editable scheme,
     * and every mutator that checks it throws while it is set.
     */
    private SBdb sbdb;


    /**
     * Sizes the arrays built by init; the two length limits below are enforced by the setters and
     * also serve as padding widths in writeSbugs.
     */
    public static final int MAXCLASSES = 12;
    public static final int MAXABRLENGTH = 4;
    public static final int MAXCLASSNAMELENGTH = 25;

    private String name = ""; // To avoid null pointer errors
    /**
     * Zero means the scheme has no database row: getNoccs returns 0, delete returns at once, merge
     * throws and toString shows a placeholder.
     */
    private int ID = 0;

    /**
     * Count of leading rows in use; lookups and writers ignore array slots at or beyond it.
     */
    private int nClasses = 0;
    /**
     * The four arrays are indexed by row, so every shift, swap or copy must move all four together
     * to keep a row's fields aligned.
     */
    private String[] className;
    private String[] entry;
    private int[] lowBound;
    private int[] outputValue;

    private Audit audit = new Audit();

    /**
     * Scheme this one was copied from by the workspace constructor; updateFromLink pulls rows from
     * it and statusString appends its status.
     */
    private AbnScheme link = null;

    /**
     * Create a new,empty abundance scheme when connection to a database is unestablished.
     */
    AbnScheme(int ID) {
        this.ID = ID;
        init();
    }

    /**
     * Create a new, local abundance scheme when connected to a database
     */
    AbnScheme(SBdb ws, AbnScheme abnScheme) throws SQLException, SBException {
        // copy() takes rhs.sbdb, so when fillWorkspace runs below, sbdb still refers to the source
        // database; it is replaced by ws only afterwards, and swapping those two lines would pass
        // ws twice.
        copy(abnScheme); 
        link = abnScheme;
        audit.fillWorkspace(sbdb, ws);
        sbdb = ws;
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    @Override
    public AbnScheme getLink() {
        return link;
    }

    @Override
    public String getSortEntry() {
        // Upper-casing the name makes list sorting and isFuncEquivalent ignore case.
        return name.toUpperCase();
    }

    /**
     * Create from an existing local scheme when not yet connected to database.
     */
    public AbnScheme(AbnScheme rhs) {
        // ID stays 0 and sbdb stays null, so the result is an unstored, editable scheme; the audit
        // object is shared with rhs by reference rather than duplicated.
        init();
        if (rhs != null) {
            this.name = rhs.name;
            this.nClasses = rhs.nClasses;
            this.audit = rhs.audit;
            for (int i = 0; i < nClasses; i++) {
                entry[i] = rhs.entry[i];
                lowBound[i] = rhs.lowBound[i];
                className[i] = rhs.className[i];
                outputValue[i] = rhs.outputValue[i];
            }
        }
    }

    /**
     * init runs first so that slots beyond rhs.nClasses are cleared instead of keeping old rows.
     * setChanged only marks the object; observers hear nothing until a caller runs
     * notifyObservers.
     */
    final void copy(AbnScheme rhs) {
        this.sbdb = rhs.sbdb;
        init();
        this.name = rhs.name;
        this.ID = rhs.ID;
        this.nClasses = rhs.nClasses;
        this.audit = rhs.audit;
        for (int i = 0; i < nClasses; i++) {
            entry[i] = rhs.entry[i];
            lowBound[i] = rhs.lowBound[i];
            className[i] = rhs.className[i];
            outputValue[i] = rhs.outputValue[i];
        }
        setChanged();
    }

    public void updateFromLink() {
        // Only rows are replaced; name, ID and audit stay as they were. A null link makes the
        // loop's first read throw NullPointerException.
        if (sbdb != null && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to change database abundance scheme");
        }
        init();
        this.nClasses = link.nClasses;
        for (int i = 0; i < nClasses; i++) {
            entry[i] = link.entry[i];
            lowBound[i] = link.lowBound[i];
            className[i] = link.className[i];
            outputValue[i] = link.outputValue[i];
        }
    }

    public void setLink(AbnScheme link) {
        this.link = link;
    }

    @Override
    public int compareTo(Object rhs) {
        // Orders by name ignoring case; the cast throws ClassCastException if rhs is not an
        // AbnScheme.
        return name.compareToIgnoreCase(((AbnScheme) rhs).name);
    }

    /**
     * The caller must keep nClasses below MAXCLASSES, because the first shift writes index
     * nClasses and throws ArrayIndexOutOfBoundsException when the arrays are full.
     */
    public void insertRow(int insertPoint) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to modify stored abundance scheme");
        }
        // Rows move up from the end so that none is overwritten before it is copied. Example: with
        // nClasses 3 and insertPoint 1, row 2 goes to 3 and row 1 to 2, row 1 is blanked and
        // nClasses becomes 4.
        for (int i = nClasses; i > insertPoint; i--) {
            entry[i] = entry[i - 1];
            lowBound[i] = lowBound[i - 1];
            className[i] = className[i - 1];
            outputValue[i] = outputValue[i - 1];
        }
        entry[insertPoint] = "";
        lowBound[insertPoint] = 0;
        className[insertPoint] = "";
        outputValue[insertPoint] = 0;
        nClasses++;
    }

    public void deleteRow(int deletePoint) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to modify stored abundance scheme");
        }
        // Each later row moves down one place; the old last row stays in its slot but falls
        // outside nClasses once the count drops.
        for (int i = deletePoint; i < nClasses - 1; i++) {
            entry[i] = entry[i + 1];
            lowBound[i] = lowBound[i + 1];
            className[i] = className[i + 1];
            outputValue[i] = outputValue[i + 1];
        }
        nClasses--;
    }

    /**
     * Follows the link chain recursively, giving for example "My copy / Default Abundance Scheme".
     */
    public String statusString() {
        String strg = this.toString();
        if (link != null) {
            strg = strg + " / " + link.statusString();
        }
        return strg;
    }

    @Override
    public String toString() {
        // An unnamed scheme falls back to its ID, and to a fixed placeholder when it has none.
        if (name.length() == 0) {
            if (ID != 0) {
                return "Scheme ID no. " + ID;
            }
            return "<No Name or ID>";
        }
        return name;
    }

    Date getUpdated() {
        return audit.updated;
    }

    /**
     * Requires a database-bound scheme. It reloads the whole scheme only when the stored updated
     * timestamp is later than the audit's; a null timestamp or a missing row leaves everything
     * unchanged.
     */
    void refresh(Statement stmt) throws SQLException, SBException {
        String sql = "SELECT updated FROM " + sbdb.DBTableName("ABNSCHME")
                + " WHERE scheme_id=" + ID; 
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            Date time = rs.getTimestamp("updated");
            if (time != null && time.after(audit.updated)) {
                AbnScheme temp = new AbnScheme(sbdb, ID);
                copy(temp);
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Allocates fresh, empty arrays but does not reset nClasses; every caller sets the count
     * itself afterwards.
     */
    private void init() {
        className = new String[MAXCLASSES];
        entry = new String[MAXCLASSES];
        lowBound = new int[MAXCLASSES];
        outputValue = new int[MAXCLASSES];
    }

    /**
     * Label of the extra outside-count choice that fillCombo can put first.
     */
    public static String OTC_STRG = "Outside the count (+)";

    /**
     * With addOTC true, combo position p holds row p-1, because the outside-count label occupies
     * position 0.
     */
    public void fillCombo(JComboBox combo, boolean addOTC) {
        if (addOTC) {
            combo.addItem(OTC_STRG);
        }
        for (int i = 0; i < nClasses; i++) {
            combo.addItem(className[i]);
        }
    }

    /**
     * Matches descriptions ignoring case and returns an empty string, not null, when none matches.
     */
    public String getAbr(String desc) {
        for (int i = 0; i < nClasses; i++) {
            if (desc.equalsIgnoreCase(className[i])) {
                return entry[i];
            }
        }
        return "";
    }

    public boolean isAbbreviation(String abr) {
        for (int i = 0; i < nClasses; i++) {
            if (abr.equalsIgnoreCase(entry[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getAbr, an abbreviation that no row has is reported by an exception.
     */
    public String getClassName(String abr) throws SBException {
        for (int i = 0; i < nClasses; i++) {
            if (abr.equalsIgnoreCase(entry[i])) {
                return className[i];
            }
        }
        throw new SBException("Abundance scheme entry not found for abr: " + abr);
    }

    /**
     * The index-based getters check only the array bounds, so indices from nClasses to
     * MAXCLASSES-1 return stale or default values.
     */
    public String getEntry(int index) {
        return entry[index];
    }

    public String getClassName(int index) {
        return className[index];
    }

    public int getLowBound(int index) {
        return lowBound[index];
    }

    public int getOutputValue(int index) {
        return outputValue[index];
    }

    public void setName(String name) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to set abnScheme");
        }
        this.name = name;
    }

    /**
     * The length and letter checks both pass the empty string, because it has no characters to
     * test; checkAndSort rejects blanks later. Character.isLetter accepts any Unicode letter.
     */
    public void setEntry(String entry, int index) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to set abnScheme");
        }
        if (entry.length() > MAXABRLENGTH) {
            throw new SBException("Attempt to set abundance scheme entry > " + MAXABRLENGTH);
        }
        for (char c : entry.toCharArray()) {
            if (!Character.isLetter(c)) {
                throw new SBException("Abundance scheme classes must consist of letters only. "
                        + "Entry was: " + entry);
            }
        }
        this.entry[index] = entry;
    }

    /**
     * No character check here; a null className throws NullPointerException on the length test.
     */
    public void setClassName(String className, int index) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to set abnScheme");
        }
        if (className.length() > MAXCLASSNAMELENGTH) {
            throw new SBException("Attempt to set abundance scheme class name > " + MAXCLASSNAMELENGTH);
        }
        this.className[index] = className;
    }

    public void setLowBound(int lowBound, int index) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to set abnScheme");
        }
        this.lowBound[index] = lowBound;
    }

    public void setOutputValue(int outputValue, int index) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to set abnScheme");
        }
        this.outputValue[index] = outputValue;
    }

    /**
     * A non-zero output value takes priority over the lower bound. Example: a row "A" with bound
     * 10 and output 0 gives 10, and with output 15 gives 15; an unknown abbreviation gives 0.
     */
    public int getCount(String abr) {
        for (int i = 0; i < nClasses; i++) {
            if (abr.equalsIgnoreCase(entry[i])) {
                if (outputValue[i] != 0) {
                    return outputValue[i];
                } else {
                    return lowBound[i];
                }
            }
        }
        return 0;
    }

    /**
     * Scans from the last row backwards, so with ascending bounds it returns the highest class
     * whose positive bound is at most the value. Example: rows R=1, C=5, A=20 and bound 7: A fails
     * (7<20), then C passes, giving "C". A "+" row is returned only for bound 0; otherwise 0 gives
     * "".
     */
    public String getAbr(int bound) {
        for (int i = nClasses - 1; i >= 0; i--) {
            if (this.entry[i].equals("+") && bound == 0) {
                return "+";
            }
            if (bound >= this.lowBound[i] && !this.entry[i].equals("+") && this.lowBound[i] > 0) {
                return this.entry[i];
            }
        }
        return "";
    }

    /**
     * Counts analysis headers that point to this scheme; an unstored scheme gives 0 without a
     * query.
     */
    public int getNoccs() throws SQLException {
        if (ID == 0) {
            return 0;
        }
        int nOccs;
        String sql = "SELECT count(analy_id) as nOcc FROM " + sbdb.DBTableName("ANALY_HDR")
                + " WHERE abnsch_id=" + ID;
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        nOccs = 0;
        if (rs.next()) {
            nOccs = rs.getInt("nOcc");
        }
        return nOccs;
    }

    /**
     * Each element is one pipe-delimited string: well name|well id|well code|first character of
     * the trimmed disc id|analyst abbreviation|analysis number, ordered by well name.
     */
    public List getOccs() throws SQLException, SBException {
        String sql = "SELECT w.well_name,v.well_id,v.well_code,a.disc_id,a.analyst,a.analy_no FROM "
                + sbdb.DBTableName("ANALY_HDR") + " a,"
                + sbdb.DBTableName("WELL_IDENT") + " v,"
                + sbdb.DBTableName("WELLS") + " w"
                + " WHERE a.abnsch_id=" + ID
                + " AND a.well_id=v.well_id"
                + " AND v.well_code=w.well_code"
                + " ORDER BY well_name";
        List occs;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            occs = new ArrayList();
            while (rs.next()) {
                occs.add(rs.getString("well_name") + "|" + rs.getInt("well_id") + "|" + rs.getString("well_code") + "|"
                        + rs.getString("disc_id").trim().charAt(0) + "|" + sbdb.getUser(rs.getInt("analyst")).getAbr() + "|"
                        + rs.getInt("analy_no"));
            }
        }
        return occs;
    }

    /**
     * Exact abbreviation match ignoring case; null, empty or unmatched input gives -1.
     */
    public int getIndex(String subj) {
        if (subj == null) {
            return -1;
        }
        if (subj.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < nClasses; i++) {
            if (subj.equalsIgnoreCase(this.entry[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For each row an exact case-insensitive match is tried first, then a prefix match of the
     * upper-cased subject against entries longer than one character. An earlier row wins, so a
     * prefix hit on row 0 beats an exact hit on row 3. Example: rows "R","VR" with subject "v":
     * row 0 fails, "VR" starts with "V", giving 1.
     */
    public int getIndexStartsWith(String subj) {
        if (subj == null) {
            return -1;
        }
        if (subj.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < nClasses; i++) {
            if (subj.equalsIgnoreCase(this.entry[i])) {
                return i;
            }
            if (this.entry[i].length() > 1 && this.entry[i].startsWith(subj.toUpperCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same rules as getIndex, applied to descriptions.
     */
    public int getIndexDescr(String descr) {
        if (descr == null) {
            return -1;
        }
        if (descr.length() == 0) {
            return -1;
        }
        for (int i = 0; i < nClasses; i++) {
            if (descr.equalsIgnoreCase(this.className[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The parameter ID shadows the field. When it is non-zero, that scheme is excluded, so a
     * scheme keeping its own name still counts as unique; any other row with the same upper-cased
     * name makes the result false.
     */
    public boolean checkNameUnique(SBdb db, int ID) throws SQLException, SBException {
        boolean unique;
        if (sbdb != null) {
            throw new SBException("Cannot check stored abundance scheme - use copy");
        }
        String sql = "SELECT scheme_id FROM " + db.DBTableName("ABNSCHME")
                + " WHERE ucase(name)=" + SB.DBString(name.toUpperCase());
        if (ID != 0) {
            sql += " AND scheme_id <> " + ID;
        }
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            unique = true;
            if (rs.next()) {
                unique = false;
            }
        }
        return unique;
    }

    /**
     * Returns true or throws. Row numbers in the messages are 1-based, as shown to the user.
     */
    public boolean checkAndSort() throws InvalidFieldException {
        boolean swap = true;
        int temp;
        String tempString;
        if (sbdb != null) {
            throw new InvalidFieldException("Cannot check stored abundance scheme - use copy");
        }
        // Check validity (duplicates or blanks)
        for (int i = 0; i < nClasses; i++) {
            if (entry[i] == null || entry[i].length() == 0) {
                throw new InvalidFieldException("Entry at row " + (i + 1) + " is blank.");
            }
            if (entry[i].length() > MAXABRLENGTH) {
                throw new InvalidFieldException("Entry at row " + (i + 1) + " exceeds Maximum length of :" + MAXABRLENGTH);
            }
            if (className[i] == null || className[i].length() == 0) {
                throw new InvalidFieldException("Description at row " + (i + 1) + " is blank.");
            }
            if (lowBound[i] < 0) {
                throw new InvalidFieldException("Minimum value at row " + (i + 1) + " is invalid.");
            }
        }
        // Every ordered pair is compared, so each conflict is found from both sides and the lower
        // row is reported first. Because equal bounds are rejected, at most one row can have bound
        // 0.
        for (int i = 0; i < nClasses; i++) {
            for (int j = 0; j < nClasses; j++) {
                if (i != j) {
                    if (entry[i].equalsIgnoreCase(entry[j])) {
                        throw new InvalidFieldException("Duplicate entries at rows : "
                                + (i + 1) + " and " + (j + 1));
                    }
                    if (className[i].equalsIgnoreCase(className[j])) {
                        throw new InvalidFieldException("Duplicate descriptions at rows : "
                                + (i + 1) + " and " + (j + 1));
                    }
                    if (lowBound[i] == lowBound[j]) {
                        throw new InvalidFieldException("Duplicate values at rows : "
                                + (i + 1) + " and " + (j + 1));
                    }
                }
            }
        }
        // Bubble sort that restarts from the top after each swap, ending after a full pass with no
        // swap. A pair whose right-hand bound is 0 is skipped, so an outside-count row is never
        // moved forward. Example: bounds [5,1,0] become [1,5,0] after one swap; the next pass
        // swaps nothing.
        while (swap) {			// Sort by bound
            swap = false;			// Assume not
            for (int i = 0; i < nClasses - 1; i++) {
                if (lowBound[i + 1] == 0) {
                    continue; // outside count rows are a special case
                } else if (lowBound[i] > lowBound[i + 1]) {
                    temp = (int) lowBound[i];
                    swap = true;
                    lowBound[i] = lowBound[i + 1];
                    lowBound[i + 1] = temp;
                    tempString = entry[i];
                    entry[i] = entry[i + 1];
                    entry[i + 1] = tempString;
                    temp = outputValue[i];
                    outputValue[i] = outputValue[i + 1];
                    outputValue[i + 1] = temp;
                    tempString = className[i];
                    className[i] = className[i + 1];
                    className[i + 1] = tempString;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Rows are kept in ascending bound order. The scan stops at the first row whose bound is
     * greater than the new one, and the duplicate check covers the rows it visited. Example: with
     * bounds [1,5,20], adding 10 gives insertPoint 2 and bounds [1,5,10,20].
     */
    public void addClass(String abr, String name, int bound, int oVal) throws SBException {
        if (sbdb != null) {
            throw new SBException("Cannot add class to stored abundance scheme - use copy");
        }
        for (char c : abr.toCharArray()) {
            if (!Character.isLetter(c)) {
                throw new SBException("Abundance scheme classes must consist of letters only. "
                        + "Entry was: " + abr);
            }
        }
        int insertPoint = nClasses;
        for (int i = 0; i < nClasses; i++) {
            if (abr.equalsIgnoreCase(entry[i])) {
                throw new SBException("Abundance scheme entry: '" + abr + "' is already defined in scheme");
            }
            if (bound < lowBound[i]) {
                insertPoint = i;
                break;
            }
        }
        // The capacity check comes before any shifting, so a full scheme is left untouched.
        if (nClasses + 1 > MAXCLASSES) {
            throw new SBException("Number of abundance scheme classes exceeded");
        }
        // A zero bound marks an outside-count class, which always goes last whatever the scan
        // found.
        if (bound == 0) {
            insertPoint = nClasses;
        } // Outside-count entries go at the end
        for (int i = nClasses; i > insertPoint; i--) {
            entry[i] = entry[i - 1];
            lowBound[i] = lowBound[i - 1];
            className[i] = className[i - 1];
            outputValue[i] = outputValue[i - 1];
        }
        entry[insertPoint] = abr;
        lowBound[insertPoint] = bound;
        className[insertPoint] = name;
        outputValue[insertPoint] = oVal;
        nClasses++;
    }

    /**
     * Fill abnScheme from database
     */
    public AbnScheme(SBdb db, int schemeID) throws SQLException {
        // sbdb is set even when no header row exists; in that case the scheme stays empty and ID
        // stays 0, because ID is assigned only inside the found branch.
        this.sbdb = db;
        init();
        String sql = "SELECT name," + Audit.sqlFieldString()
                + " FROM " + db.DBTableName("ABNSCHME")
                + " WHERE scheme_id=" + schemeID;
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (rs.next()) {
                ID = schemeID;
                name = SB.getDBString(rs, "name");
                audit = new Audit(rs);
                // The result set is closed before loadClasses runs another query on the same
                // Statement, which JDBC would otherwise close anyway.
                rs.close();
                loadClasses(stmt);
            }
        }
    }

    /**
     * entry_no is 1-based and decides each row's slot, and nClasses becomes the last entry_no
     * read. A gap in numbering therefore leaves null rows inside the count, and an entry_no above
     * MAXCLASSES throws ArrayIndexOutOfBoundsException.
     */
    private void loadClasses(Statement stmt)
            throws SQLException {
        String sql = "SELECT entry_no,entry_name,abr,min,output_val"
                + " FROM " + sbdb.DBTableName("ABNSCHMBR")
                + " WHERE scheme_id=" + ID
                + " ORDER BY entry_no";
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            int i = rs.getInt("entry_no") - 1;
            className[i] = SB.getDBString(rs, "entry_name");
            entry[i] = SB.getDBString(rs, "abr");
            lowBound[i] = rs.getInt("min");
            outputValue[i] = rs.getInt("output_val");
            nClasses = i + 1;
        }
        rs.close();
    }

    /**
     * Needs two stored schemes and write permission. It first points every analysis of the donor
     * at this scheme, then deletes the donor, so no analysis is left without a scheme.
     */
    void merge(AbnScheme donor)
            throws SQLException, SBException, SBPermissionException {
        if (ID == 0 || donor.ID == 0) {
            throw new SBException("Scheme ID zero in AbnScheme.merge");
        }
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("ANALY_HDR")
                    + " SET abnsch_id=" + ID
                    + " WHERE abnsch_id=" + donor.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            donor.delete();
        }
    }

    /**
     * Compares only the row count, bounds and abbreviations (case-sensitive) in row order;
     * descriptions and output values may differ.
     */
    public boolean match(AbnScheme rhs) {
        if (nClasses != rhs.nClasses) {
            return false;
        }
        for (int i = 0; i < nClasses; i++) {
            if (lowBound[i] != rhs.lowBound[i]) {
                return false;
            }
            if (!entry[i].equals(rhs.entry[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load all abundance schemes from the database
     */
    static void loadAll(SBdb db, List abnSchemes) throws SQLException {
        // Objects already in the list are kept as they are, and only IDs not yet present are
        // loaded; the whole list is then sorted by name through compareTo.
        String sql = "SELECT scheme_id FROM " + db.DBTableName("ABNSCHME")
                + " ORDER BY scheme_id";
        try (Statement stmt = db.getDatabase().createStatement()) {
            int ID;
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                AbnScheme abnScheme = AbnScheme.get(abnSchemes,
                        ID = rs.getInt("scheme_id"), 0);
                if (abnScheme == null) {
                    abnSchemes.add(new AbnScheme(db, ID));
                }
            }
            Collections.sort(abnSchemes);
        }
    }

    /**
     * Returns the scheme whose ID equals hostID; a hostID of zero or less always gives null.
     */
    static AbnScheme get(List abns, int hostID, int donorID) {
        AbnScheme scheme;
        for (Iterator it = abns.iterator(); it.hasNext();) {
            scheme = (AbnScheme) it.next();
            if (hostID > 0 && scheme.ID == hostID) {
                return scheme; // Found
            }
        }
        return null; // Indicate failure to caller
    }

    /**
     * Exact, case-sensitive name match.
     */
    static AbnScheme get(List abns, String name) {
        AbnScheme scheme;
        for (Iterator it = abns.iterator(); it.hasNext();) {
            scheme = (AbnScheme) it.next();
            if (scheme.name.equals(name)) {
                return scheme; // Found
            }
        }
        return null; // Indicate failure to caller
    }

    /**
     * Tries the list, then reloads from the database and tries again. Without a scheme of that
     * name it picks the lowest ID, and returns null only if the list is empty.
     */
    static AbnScheme getDefault(SBdb db, List abnSchemes) throws SQLException {
        AbnScheme abn = get(abnSchemes, "Default Abundance Scheme");		// Try for default main abn scheme
        if (abn == null) {
            AbnScheme.loadAll(db, abnSchemes);
            abn = get(abnSchemes, "Default Abundance Scheme");
        }
        if (abn == null) {							// Failed to find one so use the one with the lowest ID
            AbnScheme testAbn;
            for (Iterator it = abnSchemes.iterator(); it.hasNext();) {
                testAbn = (AbnScheme) it.next();
                if (abn == null || testAbn.ID < abn.ID) {
                    abn = testAbn;
                }
            }
        }
        return abn;
    }

    /**
     * All header pairs are read into a list before the inner queries, because running a new query
     * on the same Statement closes the previous ResultSet. Each analysis with at least one
     * non-blank abundance gives a line such as "WELL-1 Usage: A,R", so one well can appear once
     * per analysis.
     */
    public List getWellUsage() throws SQLException, SBException {
        String sql;
        ResultSet rs;
        if (sbdb == null) {
            throw new SBException("Database pointer null in AbnScheme.getWellUsage");
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            sql = "SELECT well_id, analy_id FROM " + sbdb.DBTableName("ANALY_HDR")
                    + " WHERE abnsch_id=" + ID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            class WellDisc {
                int wellID;
                int analyID;
            }
            List wells = new LinkedList();
            while (rs.next()) {
                WellDisc wellDisc = new WellDisc();
                wellDisc.wellID = rs.getInt("well_id");
                wellDisc.analyID = rs.getInt("analy_id");
                wells.add(wellDisc);
            }
            Iterator it = wells.iterator();
            String well;
            List foundWells = new LinkedList();
            while (it.hasNext()) {
                WellDisc wellDisc = (WellDisc) it.next();
                sql = "SELECT distinct abund FROM " + sbdb.DBTableName("TAXONOCC")
                        + " WHERE well_id=" + wellDisc.wellID
                        + " AND analy_id=" + wellDisc.analyID
                        + " AND abund is not null";
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                boolean found = false;
                String abrs = "";
                while (rs.next()) {
                    String subjAbund = rs.getString("abund");
                    if (subjAbund.trim().length() > 0) {
                        found = true;
                        if (abrs.length() > 0) {
                            abrs += ",";
                        }
                        abrs += subjAbund;
                    }
                }
                if (found) {
                    well = Well.getName(sbdb, wellDisc.wellID);
                    well += " Usage: " + abrs;
                    foundWells.add(well);
                }
            }
            return foundWells;
        }
    }

    /**
     * The order matters: analyses are detached first, then the members and then the header are
     * deleted, so no analysis keeps the ID of a deleted scheme.
     */
    void delete() throws SQLException, SBPermissionException {
        if (ID == 0) {
            return;
        }
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql[] = new String[3];
            sql[0] = "UPDATE " + sbdb.DBTableName("ANALY_HDR")
                    + " set abnsch_id=null WHERE abnsch_id=" + ID;
            sql[1] = "DELETE FROM " + sbdb.DBTableName("ABNSCHMBR")
                    + " WHERE scheme_id=" + ID;
            sql[2] = "DELETE FROM " + sbdb.DBTableName("ABNSCHME")
                    + " WHERE scheme_id=" + ID;
            for (String sqlq : sql) {
                stmt.executeUpdate(sbdb.modQuery(sqlq));
            }
        }
    }

    /**
     * ID is not amended.
     */
    public void update(AbnScheme rhs)
            throws SQLException, InvalidFieldException, SBPermissionException {
        // checkAndSort runs before any write, so an invalid rhs throws with the database
        // untouched; it also sorts rhs in place. Members are replaced by delete-then-insert, and
        // the rows are then copied into this object, keeping its ID.
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        rhs.checkAndSort();
        // Changes are made to a copy of the audit, so this.audit changes only after all statements
        // have succeeded.
        Audit tempAudit = new Audit(this.audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("ABNSCHME")
                    + " SET name=" + SB.DBString(rhs.name) + ","
                    + tempAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE scheme_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("ABNSCHMBR")
                    + " WHERE scheme_id="
                    + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            rhs.storeMembers(sbdb, stmt, ID);
        }
        this.name = rhs.name;
        this.nClasses = rhs.nClasses;
        for (int i = 0; i < nClasses; i++) {
            entry[i] = rhs.entry[i];
            lowBound[i] = rhs.lowBound[i];
            className[i] = rhs.className[i];
            outputValue[i] = rhs.outputValue[i];
        }
        audit = tempAudit;
        setChanged();
        notifyObservers();
    }

    /**
     * Used by rhs scheme to store copy as new in db.
     */
    void store(SBdb db)
            throws SQLException, SBException, SBPermissionException {

        // Refuses a scheme already stored in this same database; a scheme from another database,
        // or an unstored one, gets a fresh ID.
        if (ID != 0 && this.sbdb == db) {
            throw new SBException("Attempt to store abnScheme for pre-existing ID - use update()");
        }
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // The new ID is assigned before the inserts, so if an insert fails ID has changed while
        // sbdb has not; sbdb is set only at the end, after which the scheme is read-only.
        this.ID = db.nextControl("ABNSCHME", "SCHEME_ID");
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + db.DBTableName("ABNSCHME");
            sql += " ( scheme_id, name, " + Audit.sqlFieldString() + " ) VALUES (";
            sql += ID + ","
                    + SB.DBString(name) + ","
                    + audit.sqlInsert(db, stmt) + ")";
            stmt.executeUpdate(db.modQuery(sql));
            storeMembers(db, stmt, ID);
            this.sbdb = db;
        }
    }

    /**
     * entry_no is written as i+1, matching the 1-based slot mapping in loadClasses, and rows go in
     * their current order.
     */
    private void storeMembers(SBdb db, Statement stmt, int ID)
            throws SQLException {
        for (int i = 0; i < nClasses; i++) {
            String sql = "INSERT INTO " + db.DBTableName("ABNSCHMBR")
                    + " (scheme_id, entry_no, entry_name, abr, min, output_val)"
                    + " VALUES (";
            sql += ID + ","
                    + (i + 1) + ","
                    + SB.DBString(className[i]) + ","
                    + SB.DBString(entry[i]) + ","
                    + lowBound[i] + ","
                    + outputValue[i]
                    + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    /**
     * Writes fixed-width lines: abbreviation right-aligned in MAXABRLENGTH columns, description
     * right-aligned in MAXCLASSNAMELENGTH columns, then the bound. Example: "R" becomes three
     * spaces plus "R". A longer field makes substring throw.
     */
    void writeSbugs(FileWriter out) throws IOException {
        out.write("ABNSCHME\n");
        String blanks = "                                                        ";
        for (int i = 0; i < nClasses; i++) {
            out.write(blanks.substring(0, MAXABRLENGTH - entry[i].length()) + entry[i]);
            out.write(blanks.substring(0, MAXCLASSNAMELENGTH - className[i].length()) + className[i]);
            out.write(String.valueOf(lowBound[i]) + "\n");
        }
    }

    /**
     * Read from XML doc and check for completeness.
     */
    AbnScheme(SBdb db, Element xml) throws SBException {
        // SchemeID is required and must parse as an integer. Categories fill rows in document
        // order; more than MAXCLASSES categories overflow the arrays, and a missing LowBound or
        // OutputValue makes parseInt throw NumberFormatException.
        this.sbdb = db;
        init();
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        ID = Integer.parseInt(strgID);
        name = xml.getChildText("SchemeName");
        Element el;
        Iterator it = xml.getContent(new ElementFilter("Category")).iterator();
        nClasses = 0;
        while (it.hasNext()) {
            el = (Element) it.next();
            className[nClasses] = el.getChildText("Name");
            entry[nClasses] = el.getChildTextNormalize("Entry");
            lowBound[nClasses] = Integer.parseInt(el.getChildTextNormalize("LowBound"));
            outputValue[nClasses] = Integer.parseInt(el.getChildTextNormalize("OutputValue"));
            nClasses++;
        }
    }

    /**
     * ind2 is three spaces deeper than ind. The element names match those read by the XML
     * constructor; names and descriptions go through SB.getXMLstring, while entries are written as
     * stored.
     */
    public void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = new String();
        while (ind.length() < indent) {
            ind += " ";
        }
        String ind2 = new String();
        while (ind2.length() < indent + 3) {
            ind2 += " ";
        }
        out.write(ind + "<SchemeID>" + ID + "</SchemeID>\n");
        out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");
        for (int i = 0; i < nClasses; i++) {
            out.write(ind + "<Category>\n");
            out.write(ind2 + "<Name>" + SB.getXMLstring(className[i]) + "</Name>\n");
            out.write(ind2 + "<Entry>" + entry[i] + "</Entry>\n");
            out.write(ind2 + "<LowBound>" + lowBound[i] + "</LowBound>\n");
            out.write(ind2 + "<OutputValue>" + outputValue[i] + "</OutputValue>\n");
            out.write(ind + "</Category>\n");
        }
    }

    /**
     * Plain-text listing in which categories are numbered from 1 and each line ends with the
     * caller's eol.
     */
    void writeDEX(FileWriter out, String eol) throws IOException {
        String ind = new String();
        out.write("Scheme ID = " + ID + eol);
        out.write("Scheme name = " + name + eol);
        out.write("Number of categories = " + nClasses + eol);
        for (int i = 0; i < nClasses; i++) {
            out.write("  Category number = " + (i + 1) + eol);
            out.write("    Name : " + className[i] + eol);
            out.write("    Entry : " + entry[i] + eol);
            out.write("    Low Bound : " + lowBound[i] + eol);
            out.write("    Output Value : " + outputValue[i] + eol);
        }
        out.write(eol);
    }

    /**
     * Builds rows one element at a time. Each field advances nClasses when the current slot
     * already holds that field, so a second Name starts the next row. Example: Name a, Entry A,
     * LowBound 1, then Name b: className[0] is set, nClasses becomes 1 and b goes into row 1.
     */
    void parseXML(String chars, String element) {
        if (element.compareTo("SchemeName") == 0) {
            name = chars;
        } else if (element.compareTo("Name") == 0) {
            if (className[nClasses] != null && nClasses < MAXCLASSES) {
                nClasses++;
            }
            className[nClasses] = chars;
        } else if (element.compareTo("Entry") == 0) {
            if (entry[nClasses] != null && nClasses < MAXCLASSES) {
                nClasses++;
            }
            entry[nClasses] = chars;
        } else if (element.compareTo("LowBound") == 0) {
            if (lowBound[nClasses] != 0 && nClasses < MAXCLASSES) {
                nClasses++;
            }
            lowBound[nClasses] = Integer.parseInt(chars);
        } else if (element.compareTo("OutputValue") == 0) {
            if (outputValue[nClasses] != 0 && nClasses < MAXCLASSES) {
                nClasses++;
            }
            outputValue[nClasses] = Integer.parseInt(chars);
        }
    }

    public String getName() {
        return name;
    }

    public int getID() {
        return ID;
    }

    public int getNClasses() {
        return this.nClasses;
    }

    /**
     * Collects this scheme's abbreviations that newScheme lacks (case-insensitive), that is, those
     * whose recorded uses would no longer match a class.
     */
    public Set<String> getAbrChanges(AbnScheme newScheme) {
        String abr;
        Set<String> set = new HashSet<>();
        for (int i = 0; i < this.nClasses; i++) {
            abr = this.entry[i];
            if (newScheme.getIndex(abr) < 0) {
                set.add(abr);
            } // new abundance scheme doesn't have this abr
        }
        return set;
    }

    /**
     * Counts taxon occurrences in analyses of this scheme whose abund equals abr, joining on both
     * analysis and well; case sensitivity follows the database's string comparison.
     */
    public int getAbrOccs(String abr)
            throws SQLException {
        int nOccs = 0;
        String sql = "SELECT count(abund) AS nOccs FROM " + sbdb.DBTableName("taxonocc") + " t, "
                + sbdb.DBTableName("analy_hdr") + " h "
                + "WHERE h.abnsch_id=" + ID + " "
                + "AND t.analy_id=h.analy_id "
                + "AND h.well_id=t.well_id "
                + "AND t.abund=" + SB.DBString(abr);
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            nOccs = rs.getInt("nOccs");
        }
        return nOccs;
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        // True when the names match ignoring case, because both sort keys are upper-cased.
        return this.getSortEntry().compareTo(e.getSortEntry()) == 0;
    }

    /**
     * Assumes ascending bounds. It returns the first row whose bound exceeds count or whose range
     * [low i, low i+1) contains it, otherwise the last row. Example with bounds [1,5,20]: 0 gives
     * 0, 7 gives 1 (5 ≤ 7 < 20) and 25 gives 2; an empty scheme gives -1.
     */
    public int getIndex(int count) {
        for (int i = 0; i < nClasses - 1; i++) {
            if (count < lowBound[i]) {
                return i;
            }
            if (count >= lowBound[i] && count < lowBound[i + 1]) {
                return i;
            }
        }
        return nClasses - 1;
    }
}
