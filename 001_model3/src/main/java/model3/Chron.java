/*
 * Chron holds one polarity unit: its name, hierarchy level, youngest and oldest ages in Ma, and
 * its polarity. It moves that data between the CHRON SQL table, an XML element and a Builder.
 * loadAll reads every row of a scheme, loadChron reads a single ID, and refresh reconciles an
 * in-memory list with the table using the updated timestamps. Builder.store either rewrites an
 * existing Chron in place when its fields differ, or takes a new ID, builds the Chron and inserts
 * it. Polarity pairs each value with a one-character database code and a drawing colour.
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
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * A Chron is a unit of a magnetic polarity scheme, with an age range and a
 * polarity.
 */
public class Chron extends IGDUnitBase {

    /**
     * Assigned by every loading path, the XML constructor (when a Polarity element exists) and the
     * Builder constructor; the ID-only constructor leaves it null until a loader sets it.
     */
    private Polarity polarity;
    // The upper (youngest) age: time since present in Ma
    private double u_age;
    // The lower (oldest) age: time since present in Ma
    private double l_age;

    /**
     * Create a Chron with the specified ID and database
     *
     * @param sbdb The local workspace for this Chron
     * @param chronID The ID in the database
     */
    Chron(SBdb sbdb, int schID, int chronID) {
        super(sbdb, schID, chronID);
    }

    /**
     * The polarity of this Chron.
     *
     * @return NORMAL, REVERSED or UNCERTAIN
     */
    public Polarity getPolarity() {
        return polarity;
    }

    /**
     * Returns the upper (youngest) age of the unit.
     *
     * @return The youngest age in Ma since the present
     */
    @Override
    public Double getUage() {
        // Autoboxes the primitive field, so the result is never null and an age that was never set
        // reads as 0.0.
        return u_age;
    }

    /**
     * Returns the lower (oldest) age of the unit (given as the time since the
     * present.)
     *
     * @return The oldest age in Ma since present.
     */
    @Override
    public Double getLage() {
        return l_age;
    }

    /**
     * Chrons always carry both ages, which keeps the age comparisons in Builder.store active.
     */
    @Override
    public boolean hasAges() {
        return true;
    }

    /**
     * A chron has no separate abbreviation; its name serves as one.
     */
    @Override
    public String getAbr() {
        return getName();
    }

    /**
     * Chrons add nothing to DEX output.
     */
    @Override
    void writeDEX(FileWriter chronOut, String eol, int igdType) throws IOException {
    }

    @Override
    void writeXML(BufferedWriter out, int ind, int igdType, List<IGDUnitBase> units) throws IOException {
        String indent;
        // Appends one space at a time until the indent is ind characters long; ind 0 gives an
        // empty indent.
        for (indent = new String(); indent.length() < ind; indent += " ") {
        }
        out.write(indent + "<Chron>\n");
        String outer = indent;
        // Child elements use double the indent, for example 2 spaces for the tag and 4 for
        // children, matching the ind + ind given to the audit writer.
        indent += indent;
        out.write(indent + "<UnitName>" + SB.getXMLstring(getName()) + "</UnitName>\n");
        // The hierarchy number is written as its name; the XML constructor turns it back into a
        // number with getHierNumber.
        out.write(indent + "<Type>" + IGDIntervalZone.getDefaultHierName(igdType, getHier(), true) + "</Type>\n");
        out.write(indent + "<Youngest>" + Optional.ofNullable(getUage()).orElse(0.0) + "</Youngest>\n");
        out.write(indent + "<Oldest>" + Optional.ofNullable(getLage()).orElse(0.0) + "</Oldest>\n");
        out.write(indent + "<DictionaryID>" + getUnitID() + "</DictionaryID>\n");
        // Writes the full name such as "Normal"; the XML constructor reads back only its
        // uppercased first character.
        out.write(indent + "<Polarity>" + polarity.toString() + "</Polarity>\n");
        getAudit().writeXML(out, ind + ind);
        out.write(outer + "</Chron>\n");
    }

    /**
     * DictionaryID must be present and numeric, because Integer.parseInt throws otherwise. Every
     * other element is optional: missing ages stay 0.0 and a missing polarity stays null.
     */
    Chron(SBdb ws, int schID, Element xml) throws ParseException, SQLException, SBException {
        super(ws, schID, Integer.parseInt(xml.getChildTextNormalize("DictionaryID")));
        String strg;
        if ((strg = xml.getChildTextNormalize("UnitName")) != null) {
            setName(strg);
        }
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
            // The type name is always resolved against IGD_CHRON, whatever igdType was used when
            // it was written.
            setHier(IGDIntervalZone.getHierNumber(IGDInterval.IGD_CHRON, strg, true));
        }
        // Read the upper and lower ages.
        if ((strg = xml.getChildTextNormalize("Youngest")) != null) {
            u_age = Double.parseDouble(strg);
        }
        if ((strg = xml.getChildTextNormalize("Oldest")) != null) {
            l_age = Double.parseDouble(strg);
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            setAudit(new Audit(ws, el));
        } else {
            System.out.println("Warning: no audit info for IGDUnit: " + this);
        }
        if ((strg = xml.getChildTextNormalize("Polarity")) != null) {
            // "Normal", "normal" and "N" all give 'N' and so NORMAL; an unknown first letter makes
            // parse throw IllegalArgumentException.
            polarity = Polarity.parse(strg.toUpperCase().charAt(0));
        }
        // A unit built from XML has no database row yet, so storeDB must run before it counts as
        // stored.
        status = NOTSTORED;
    }

    @Override
    public void copyLink() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Each polarity pairs a display name for XML and toString, a one-character code stored in the
     * polarity column, and a colour used by getColour.
     */
    public enum Polarity {

        // Magnetic polarities
        NORMAL("Normal", 'N', Color.BLACK),
        REVERSED("Reversed", 'R', Color.WHITE),
        UNCERTAIN("Uncertain", 'U', Color.LIGHT_GRAY);

        private final String name;
        private final char dbChar;
        private final Color colour;

        private Polarity(String name, char dbChar, Color colour) {
            this.name = name;
            this.dbChar = dbChar;
            this.colour = colour;
        }

        public char getChar() {
            return dbChar;
        }

        public Color getColour() {
            return colour;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Linear search over the three values with an exact character match; lowercase 'n' is
         * rejected, and database values are not uppercased before this call.
         */
        static Polarity parse(char c) {
            for (Polarity p : Polarity.values()) {
                if (p.getChar() == c) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Unable to parse Polarity from char: " + c);
        }
    }

    @Override
    void delete(Statement statement) throws SQLException {
        // A passed statement belongs to the caller and is left open; a statement created here is
        // closed in the finally block even when the delete fails.
        Statement stmt = (statement == null ? sbdb.getDatabase().createStatement() : statement);
        String sql = "DELETE FROM " + sbdb.DBTableName("CHRON")
                + " WHERE chron_id=" + getUnitID();
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            if (statement == null) {
                stmt.close();
            }
        }
        // The object survives the delete and is marked as having no row.
        status = NOTSTORED;
    }

    /**
     * Insert this Chron into the database.
     *
     * @param statement The SQL statement to use (null to create a new
     * statement).
     * @throws java.sql.SQLException
     */
    @Override
    void storeDB(int igdType, Statement statement) throws SQLException {
        // Same ownership rule as delete: a statement is closed only when this method created it.
        Statement stmt = (statement == null ? sbdb.getDatabase().createStatement() : statement);
        String sql = "INSERT INTO " + sbdb.DBTableName("CHRON") + " (chron_id,sch_id,hier,name,"
                + "u_age,l_age,polarity," + Audit.sqlFieldString() + ")"
                + " VALUES (" + getUnitID() + "," + getSchID() + "," + getHier() + "," + SB.DBString(getName()) + ","
                + Optional.ofNullable(getUage()).orElse(0.0) + "," + Optional.ofNullable(getLage()).orElse(0.0)
                + "," + SB.DBChar(polarity.getChar()) + "," + getAudit().sqlInsert(sbdb, stmt) + ")";
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            if (statement == null) {
                stmt.close();
            }
        }
        status = STORED;
    }

    /**
     * Update this Chron to match the given builder.
     *
     * @param builder
     * @throws SQLException
     * @throws SBException
     */
    private void update(Chron.Builder builder) throws SQLException, SBException {
        // Always uses and closes its own statement.
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("chron") + " set name=" + SB.DBString(builder.getName())
                + ",u_age=" + Optional.ofNullable(builder.getUage()).orElse(0.0)
                + ",l_age=" + Optional.ofNullable(builder.getLage()).orElse(0.0)
                + ",hier=" + builder.getHier() + ",polarity=" + SB.DBChar(builder.polarity.getChar())
                + "," + getAudit().sqlUpdate(sbdb, stmt, false) + " WHERE chron_id=" + getUnitID();
        try {
            int i = stmt.executeUpdate(sbdb.modQuery(sql));
            // Exactly one row must change. If the row is gone (0 rows) or the ID matches several
            // rows, the SQL is printed and SBException is raised before any field is touched, so
            // the object keeps its old values.
            if (i != 1) {
                System.out.println(sql);
                throw new SBException("Could not update unit: " + this);
            }
        } finally {
            stmt.close();
        }
        // Fields are copied from the builder only after the database write succeeds, keeping
        // memory and table in step.
        setHier(builder.getHier());
        setName(builder.getName());
        u_age = builder.u_age;
        l_age = builder.l_age;
        polarity = builder.polarity;
        status = STORED;
    }


    @Override
    public Color getColour() {
        // Level-1 units are always drawn white; deeper levels take the polarity colour, for
        // example black for NORMAL.
        if(getHier() == 1) {
            return Color.WHITE;
        }
        return polarity.getColour();
    }

    /**
     * Update the information about all IGDUnits in the provided list that are
     * stored as chrons.
     *
     * @param sbdb The workspace
     * @param schID The scheme ID for these chrons
     * @param units The units
     * @param stmt The statement
     * @return A unit that was updated, or null if no units updated.
     * @throws SQLException
     * @throws SBException
     */
    static Chron refresh(SBdb sbdb, int schID, List<IGDUnitBase> units, Statement stmt) throws SQLException, SBException {
        // Get list of all IDs for this scheme in database
        ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT chron_id,updated FROM "
                + sbdb.DBTableName("CHRON") + " WHERE sch_id=" + schID));
        // The last unit reloaded or added in the first pass; if there is none, it becomes the
        // first unit removed in the second pass. It stays null when nothing changed.
        Chron notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        while (rs.next()) {
            int key = rs.getInt("chron_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            // check if updated in database
            boolean found = false;
            for (IGDUnitBase base : units) {
                if (!(base instanceof Chron)) {
                    // Non-Chron entries are skipped, or raise AssertionError when assertions are
                    // enabled.
                    assert (false);
                    continue;
                }
                Chron o = (Chron) base;
                if (o.getUnitID() != key) {
                    continue;
                }
                found = true;
                // A unit is reloaded only when the row has a timestamp and the local copy has none
                // or an older one. With equal timestamps nothing is reloaded; a row time of 10:05
                // against a local 10:00 triggers a reload.
                if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                    load(sbdb, key, o);
                    notifier = o;
                }
                break;
            }
            // A database ID with no matching list entry is loaded fresh and added to the list.
            if (!found) {
                notifier = load(sbdb, key, null);
                insert(notifier, units);
            }
        }
        // After the first pass the list holds every database ID, so it can only be longer than
        // keys when it has stale units. For example, 3 rows against 4 entries removes the one unit
        // whose ID is not in keys.
        if (keys.size() < units.size()) {
            Iterator<IGDUnitBase> it = units.iterator();
            while (it.hasNext()) {
                IGDUnitBase base = it.next();
                if (!(base instanceof Chron)) {
                    assert (false);
                    continue;
                }
                Chron o = (Chron) base;
                if (keys.contains(o.getUnitID())) {
                    continue;
                }
                // Removes through the iterator, so the list can be changed while it is being
                // walked.
                it.remove();
                if (notifier == null) {
                    notifier = o;
                }
            }
        }
        return notifier;
    }

    /**
     * Load the information for the specified unit from the database.
     *
     * @param sbdb The workspace
     * @param unitID The ID for the unit to load
     * @param chron The Chron to load info into, or null for new
     * @throws SQLException
     * @throws SBException
     */
    private static Chron load(SBdb sbdb, int unitID, Chron chron) throws SQLException, SBException {
        // A target whose ID differs from unitID is rejected before any query runs.
        if (chron != null && chron.getUnitID() != unitID) {
            throw new IllegalArgumentException("Attempt to refresh unit with incorrect ID");
        }
        // Fields are copied into the existing object rather than replacing it, so other references
        // to that Chron see the new values; with a null target the fresh copy itself is returned.
        Chron temp = loadChron(sbdb, unitID);
        if (chron != null) {
            chron.setHier(temp.getHier());
            chron.setName(temp.getName());
            chron.u_age = temp.getUage();
            chron.l_age = temp.getLage();
            chron.setAudit(temp.getAudit());
            chron.status = STORED;
            chron.polarity = temp.polarity;
        } else {
            chron = temp;
        }
        return chron;
    }

    static void loadAll(SBdb sbdb, int schID, int igdType, List<IGDUnitBase> list) throws SQLException {
        // Rows come back ordered by youngest age, then hierarchy level, then oldest age, and are
        // handed to insert in that order.
        String sql = "SELECT chron_id,hier,name,u_age,l_age,polarity," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("CHRON") + " WHERE sch_id=" + schID
                + " ORDER BY u_age,hier,l_age";
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int chronID = rs.getInt("chron_id");
                Chron chron = new Chron(sbdb, schID, chronID);
                chron.setHier(rs.getInt("hier"));
                chron.setName(rs.getString("name"));
                chron.u_age = rs.getDouble("u_age");
                chron.l_age = rs.getDouble("l_age");
                // The stored code is parsed without uppercasing, so only 'N', 'R' or 'U' are
                // accepted.
                chron.polarity = Polarity.parse(rs.getString("polarity").charAt(0));
                chron.setAudit(new Audit(rs));
                chron.status = STORED;
                // A RuntimeException from insert is reported for that row only, and loading
                // carries on with the next row.
                try {
                    insert(chron, list);
                } catch (RuntimeException re) {
                    StackError.showStackError("", re);
                }
            }
            rs.close();
        } finally {
            stmt.close();
        }
    }

    /**
     * Reads one row by ID regardless of scheme and takes the scheme ID from the row itself.
     */
    private static Chron loadChron(SBdb sbdb, int chronID) throws SQLException, SBException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT sch_id,hier,name,u_age,l_age,polarity," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("CHRON") + " WHERE chron_id=" + chronID;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // A missing ID is an SBException rather than a null result.
            if (!rs.next()) {
                throw new SBException("No unit found with ID: " + chronID);
            }
            int schID = rs.getInt("sch_id");
            Chron chron = new Chron(sbdb, schID, chronID);
            chron.setHier(rs.getInt("hier"));
            chron.setName(rs.getString("name"));
            chron.u_age = rs.getDouble("u_age");
            chron.l_age = rs.getDouble("l_age");
            chron.polarity = Polarity.parse(rs.getString("polarity").charAt(0));
            chron.setAudit(new Audit(rs));
            chron.status = STORED;
            return chron;
        } finally {
            stmt.close();
        }
    }

    @Override
    public Chron getLink() {
        // The cast throws ClassCastException if the linked unit is not a Chron.
        return (Chron) link;
    }

    @Override
    void updateStatusLinkSubclass(List<IGDUnitBase> units) {
        // Polarity is the only chron-specific field checked; a mismatch merges CONFLICT into the
        // current status.
        if (polarity != getLink().polarity) {
            status = MergeStatus.merge(status, CONFLICT);
        }
    }

    /**
     * Used only by Builder.buildThis; the base constructor takes the shared fields and the
     * chron-specific ones are copied here.
     */
    private Chron(Chron.Builder builder, int schID, int chronID) {
        super(builder, schID, chronID);
        polarity = builder.polarity;
        u_age = builder.u_age;
        l_age = builder.l_age;
    }

    /**
     * Temporary class for holding all Chron information before creating a
     * Chron. This class also handles interactions with the database including
     * saving Chrons to the database.
     */
    public static class Builder extends IGDUnitBase.Builder {

        /**
         * Defaults before any setter runs: NORMAL polarity and both ages 0.0.
         */
        private Polarity polarity = Polarity.NORMAL;
        private double u_age;
        private double l_age;
        /**
         * The Chron being edited. It is kept only when it belongs to the same workspace; otherwise
         * it is null and store creates a new row.
         */
        private final Chron original;

        public Builder(SBdb sbdb) {
            super(sbdb);
            original = null;
        }

        Builder(SBdb sbdb, Chron chron) {
            super(sbdb);
            original = (chron.sbdb == sbdb ? chron : null);
        }

        public Builder uAge(Double u_age) {
            // Null or negative ages are ignored and the previous value is kept, so uAge(-1.0) on a
            // new builder leaves 0.0; lAge applies the same rule.
            if (u_age != null && u_age >= 0) {
                this.u_age = u_age;
            }
            return this;
        }

        public Builder lAge(Double l_age) {
            if (l_age != null && l_age >= 0) {
                this.l_age = l_age;
            }
            return this;
        }

        @Override
        public boolean hasAges() {
            return true;
        }

        public Builder polarity(Polarity polarity) {
            if (polarity != null) {
                this.polarity = polarity;
            }
            return this;
        }

        @Override
        IGDUnitBase buildThis(int ID, int schID) {
            return new Chron(this, schID, ID);
        }

        @Override
        Chron store(int igdType, int schID) throws SQLException, SBException {
            // Storing needs a live database connection.
            if (!sbdb.isConnected()) {
                throw new IllegalStateException("Attempt to store Chron in workspace");
            }
            Chron chron;
            if (original != null) {
                super.validateFields();
                // An update runs only on a real change: a different name, hierarchy level or
                // polarity, or an age that differs by more than 0.001 Ma. For example, 10.0
                // against 10.0005 counts as unchanged.
                if (!getName().equals(original.getName())
                        || hasAges() && Math.abs(u_age - original.getUage()) > 0.001
                        || hasAges() && Math.abs(l_age - original.getLage()) > 0.001
                        || polarity != original.getPolarity()
                        || getHier() != original.getHier()) {
                    original.update(this);
                }
                // The edited Chron is returned whether or not a write happened.
                chron = original;
            } else {
                status = SbugsStatus.NOTSTORED;
                // The new ID is drawn from the CHRON control counter before the Chron is built,
                // and the insert then runs on its own statement.
                int ID = sbdb.nextControl("CHRON", "CHRON_ID");
                chron = (Chron) super.build(ID, schID);
                chron.storeDB(schID, null);
            }
            return chron;
        }

        @Override
        public int getOriginalID() {
            if (original != null) {
                return original.getUnitID();
            }
            // -1 marks a builder that has no original to edit.
            return -1;
        }

        @Override
        public Color getColour() {
            // Unlike Chron.getColour, this ignores the hierarchy level and always uses the
            // polarity colour.
            return polarity.getColour();
        }

        @Override
        public Double getUage() {
            return u_age;
        }

        @Override
        public Double getLage() {
            return l_age;
        }

        public Polarity getPolarity() {
            return polarity;
        }
    }
}
