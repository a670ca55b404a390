/*
 * Holds a palaeoenvironment scheme: an ordered list of terms, each with a name, colour, optional
 * comment, cached usage count and mapped index into a linked scheme, addressed from outside by a
 * 1-based number. A scheme is built from database rows, an XML element, a DEX section or as a copy
 * of another scheme. It goes back out through store, update, delete, writeXML and writeDEX. A
 * scheme can point at another through link: setLink maps terms by name, then updateSchemeFromLink
 * remaps in-memory zones and reassignFromLink rewrites stored records onto the linked indexes.
 * Term-editing setters refuse to run once the scheme has a positive ID on a connected database, so
 * a stored scheme changes only through update.
 */
package model3;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

/**
 * Access checks come from SBRestrictable, which is built with the ENV_SCH table and ENVSCH_ID key.
 * compareTo compares the name with the other object's toString, so a scheme with an empty name
 * that toString shows by ID sorts by that text on the right-hand side only.
 */
public class EnvScheme extends SBRestrictable
        implements SbugsStatus, Comparable, SbugsLink {

    /**
     * getTerm returns this text for any out-of-range number, and getTermIndex maps it back to 0,
     * so 0 and this text both mean "no term". That match is case-sensitive, unlike the
     * case-insensitive lookup of real term names.
     */
    private static final String NOTERMTEXT = "<no term>";

    // ------------------------------------- EnvTerm internal class

    private static class EnvTerm {  // struct
        /**
         * Never null, because the constructor and setTerm replace null with an empty string; match
         * and getTermIndex call methods on it without a null check.
         */
        String name;
        /**
         * Null when absent; setComment turns blank input into null, so getTerm can skip the
         * parentheses.
         */
        String comment;
        /**
         * Cyan is the default, and setColour uses the same colour when given null.
         */
        Color colour = Color.CYAN;
        /**
         * Cached count of interval and analysis uses for this term, filled by setDBOccs and
         * cleared by resetNoccs; it is not copied, stored or written out.
         */
        int nOccs;
        /**
         * 1-based index of the same-named term in the linked scheme, or 0 when there is no link or
         * no match; the getLink* methods treat 0 as "no mapping".
         */
        int linkTerm;

        EnvTerm(String name) {
            if (name == null) {
                name = "";
            }
            this.name = name;
        }
    }

    /**
     * IGD_ENV columns that each hold a 1-based term index of this scheme; queries loop over them
     * to build OR filters and per-column updates.
     */
    private static final String[] intervalFields = {"up", "ud", "lp", "ld", "qual"};
    /**
     * SMPDTL columns that hold term indexes for sample analyses, joined to ANALY_HDR to find which
     * scheme they belong to.
     */
    private static final String[] analysisFields = {"proximal", "distal"};
    /**
     * Database loading rejects any term_no outside 1..30. insertRow throws once size + 1 reaches
     * 30, so inserting stops when 29 terms exist.
     */
    private static final int MAXCLASSES = 30;
    /**
     * Database or workspace that owns this scheme; isConnected on it decides whether edits, store
     * and reassignment are allowed.
     */
    private final SBdb sbdb;
    // primary identity
    private int ID;             // is actually constant after DB link made
    // other info
    private String name;
    // workspace environment schemes can be linked to database identical scheme
    EnvScheme link = null;          // *NOT* saved to file or XML
    // ordered classes
    private final LinkedList<EnvTerm> classes = new LinkedList<>();
    /**
     * Replaced rather than mutated by copy, load, update and the XML constructor; getCreated and
     * the other audit getters read its fields directly.
     */
    private Audit audit = new Audit();
    /**
     * Storage status colour from SbugsStatus; setLink sets it to STORED, PARTSTORED or NOTSTORED.
     */
    Color status = EnvScheme.UNKNOWN;

    /**
     * Starts with no terms and access value 0; terms are added later through addRow or insertRow.
     */
    public EnvScheme(SBdb sbdb, int ID, String name) {
        super("ENV_SCH", "ENVSCH_ID", false);
        this.sbdb = sbdb;
        this.ID = ID;
        this.name = name;
        this.setAcm(0);
    }

    /**
     * Copies each term's name, colour and comment into new objects; nOccs and linkTerm are not
     * copied and start at 0. How the audit is copied depends on which database the copy lands in.
     */
    public static EnvScheme createCopy(EnvScheme rhs, SBdb sbdb) throws SQLException, SBException {
        EnvScheme scheme = new EnvScheme(sbdb, 0, rhs.name);
        for (EnvTerm t : rhs.classes) {
            EnvTerm et = new EnvTerm(t.name);
            et.colour = t.colour;
            et.comment = t.comment;
            scheme.classes.add(et);
        }
        scheme.setAcm(rhs.getAcm());
        // When source and target are the same database, only the audit is copied and the copy
        // keeps ID 0.
        if (sbdb != rhs.sbdb) {
            // Workspace to connected database: the audit is rebuilt against both databases and the
            // copy keeps ID 0, ready for store.
            if (sbdb.isConnected() && !rhs.sbdb.isConnected()) { // workspace to db
                scheme.audit = new Audit(sbdb, rhs.sbdb, rhs.audit);
            } else if (!sbdb.isConnected() && rhs.sbdb.isConnected()) { // db to ws
                scheme.audit = new Audit(rhs.audit);
                scheme.audit.fillWorkspace(rhs.sbdb, sbdb);
                scheme.link = rhs;
                scheme.ID = rhs.ID;
            } else {
                // Two different databases that are both connected, or both disconnected, have no
                // defined copy path.
                throw new IllegalStateException("Illegal Env Scheme copy");
            }
        } else {
            scheme.audit = new Audit(rhs.audit);
        }
        return scheme;
    }

    /**
     * Reads SchemeName, SchemeID, Audit and every Member element, in document order. Comments are
     * not read, and access starts at 0.
     */
    EnvScheme(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
        super("ENV_SCH", "ENVSCH_ID", false);
        this.sbdb = ws;
        String strg;
        if ((strg = xml.getChildText("SchemeName")) != null) {
            this.name = strg;
        }
        // A missing SchemeID leaves ID 0. A non-numeric value throws NumberFormatException from
        // parseInt.
        if ((strg = xml.getChildTextNormalize("SchemeID")) != null) {
            this.ID = Integer.parseInt(strg);
        }
        Element el = xml.getChild("Audit");
        // Without an Audit element the field keeps the default new Audit() from its initializer;
        // only a warning is printed.
        if (el != null) {
            audit = new Audit(ws, el);
        } else {
            System.out.println("Warning: no audit info for Scheme: " + this);
        }
        // classes
        Iterator it = xml.getDescendants(new ElementFilter("Member"));
        while (it.hasNext()) {
            Element termEl = (Element) it.next();
            EnvTerm term = null;
            if ((strg = termEl.getChildTextNormalize("Term")) != null) {
                term = new EnvTerm(strg);
            }
            // A Member with no Term is skipped, so the members after it take lower 1-based indexes
            // than their position in the XML.
            if (term == null) {
                continue; // Term is necessary
            }
            Element cEl = termEl.getChild("Colour");
            if (cEl != null) {
                // Without a Colour child the term keeps the default cyan.
                term.colour = SB.parseColour(cEl);
            }
            classes.add(term);
        }
        this.setAcm(0); // Assume private at this stage
    }

    /**
     * indexNumber is 1-based. A value of 0 or above the term count makes LinkedList.get throw
     * IndexOutOfBoundsException; the same holds for the three accessors below.
     */
    public Color getColour(int indexNumber) {
        return classes.get(indexNumber - 1).colour;
    }

    public String getComment(int indexNumber) {
        return classes.get(indexNumber - 1).comment;
    }

    public int getNoccs(int indexNumber) {
        return classes.get(indexNumber - 1).nOccs;
    }

    public void setNoccs(int indexNumber, int n) {
        classes.get(indexNumber - 1).nOccs = n;
    }

    /**
     * Walks label/value pairs in order. Labels are compared case-insensitively and values are
     * trimmed, and the name defaults to "Dex scheme" when no "Scheme name" entry appears.
     */
    EnvScheme(DEXFile.DEXsection section, SBdb db) throws SBException, SQLException {
        super("ENV_SCH", "ENVSCH_ID", false);
        this.sbdb = db;
        name = "Dex scheme";
        for (int i = 0; i < section.label.size(); i++) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = ((String) section.value.get(i)).trim();
            // Throws NumberFormatException if the value is not an integer.
            if (label.equalsIgnoreCase("Scheme ID")) {
                ID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Scheme name")) {
                name = value;
            } else if (label.equalsIgnoreCase("Number of columns")) {
                // The term count is not trusted; it follows from the number of Column Name entries
                // instead.
                continue;
            } else if (label.equalsIgnoreCase("Column Name")) {
                // Each Column Name starts a new term. Any Colour entries after it apply to that
                // term until the next one.
                classes.add(new EnvTerm(value));
            } else if (label.equalsIgnoreCase("Colour")
                    && !classes.isEmpty()) {
                // The emptiness check means a Colour entry that comes before any Column Name is
                // ignored.
                classes.getLast().colour = ColourUtils.getColour(value);
            }
        }
        this.setAcm(0); // Assume private at this stage
    }

    @Override
    public int compareTo(Object rhs) {
        return this.name.compareTo(rhs.toString());
    }

    /**
     * Audit values reflect whichever Audit instance is current; load and update replace it, so a
     * caller holding an old value does not see later changes.
     */
    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifier() {
        return audit.modifier;
    }

    /**
     * Compares term names position by position, case-sensitively, and ignores colours and
     * comments. For example, [Marine, Shelf] against [Shelf, Marine] is false, and against
     * [marine, Shelf] is also false.
     */
    public boolean match(EnvScheme rhs) {
        if (classes.size() != rhs.classes.size()) {
            return false;
        }
        for (int i = 0; i < classes.size(); i++) {
            if (!classes.get(i).name.equals(rhs.classes.get(i).name)) {
                return false;
            }
        }
        return true;
    }

    public Color getStatus() {
        return status;
    }

    /**
     * Returns the raw name, not toString, so an unnamed stored scheme gives an empty string here.
     */
    public String statusString() {
        return name;
    }

    @Override
    public EnvScheme getLink() {
        return link;
    }

    /**
     * termIndex is 1-based in this scheme. The result is the linked scheme's term name, or null
     * when there is no link or the term has no mapping.
     */
    public String getLinkTerm(int termIndex) {
        if (link == null) {
            return null;
        }
        // getTerm on the link returns "<no term>" rather than throwing if the stored index is past
        // the end of the link's terms.
        if (classes.get(termIndex - 1).linkTerm > 0) {
            return link.getTerm(classes.get(termIndex - 1).linkTerm);
        } else {
            return null;
        }
    }

    public String getLinkComment(int termIndex) {
        if (link == null) {
            return null;
        }
        if (classes.get(termIndex - 1).linkTerm > 0) {
            return link.getComment(classes.get(termIndex - 1).linkTerm);
        } else {
            return null;
        }
    }

    /**
     * Returns an Integer so that null can mean "no mapping"; reassignFromLink falls back to the
     * original index when it sees null.
     */
    public Integer getLinkTermIndex(int termIndex) {
        if (link == null) {
            return null;
        }
        if (classes.get(termIndex - 1).linkTerm > 0) {
            return classes.get(termIndex - 1).linkTerm;
        } else {
            return null;
        }
    }

    // should return a more generic colour object for non GUI programs
    public Color getLinkColour(int termIndex) {
        if (link == null) {
            return Color.WHITE;
        }
        if (classes.get(termIndex - 1).linkTerm > 0) {
            return link.getColour(classes.get(termIndex - 1).linkTerm);
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Overrides one term's mapping by hand. Does nothing when unlinked. An unknown name makes
     * getTermIndex throw SBException and leaves the old mapping. "<no term>" sets the mapping to
     * 0.
     */
    public void setLinkTerm(int termIndex, String className)
            throws SBException {
        if (link == null) {
            return;
        }
        classes.get(termIndex - 1).linkTerm = link.getTermIndex(className);
    }

    public void setLink(EnvScheme scheme) {
        // Clears every mapping first, so indexes from a previous link do not survive when the new
        // link is null or a term fails to match.
        for (EnvTerm t : classes) {
            t.linkTerm = 0;
        }
        link = scheme;
        if (link != null) {
            boolean allMatched = true;
            for (EnvTerm t : classes) {
                try {
                    // Each term is looked up by name, case-insensitively. A failed lookup leaves 0
                    // and marks the link partial. For example, this [Marine, Shelf] with link
                    // [shelf, marine] gives linkTerm [2, 1] and STORED.
                    t.linkTerm = link.getTermIndex(t.name);
                } catch (Exception ex) {
                    allMatched = false;
                }
            }
            // A scheme with no terms ends up STORED, because no lookup can fail.
            status = allMatched ? STORED : PARTSTORED;
        } else {
            status = NOTSTORED;
        }
    }

    @Override
    public String toString() {
        // An unnamed scheme that has an ID shows as, for example, "Scheme ID no. 7" instead of an
        // empty string.
        if (name.length() == 0 && ID != 0) {
            return "Scheme ID no. " + ID;
        } else {
            return name;
        }
    }

    /**
     * Constructor gets *entire* scheme from database
     *
     * @param sbdb - database from which to fetch
     * @param iID  - ID
     * @throws SQLException if query fails
     */
    EnvScheme(SBdb sbdb, int iID)
            throws SQLException {
        super("ENV_SCH", "ENVSCH_ID", false);
        this.sbdb = sbdb;
        // Both queries run on one Statement. The first ResultSet is closed before the second query
        // reuses it.
        String sql = "SELECT name,acm,"
                + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("ENV_SCH")
                + " WHERE envsch_id=" + iID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // If no ENV_SCH row matches, nothing is thrown: the scheme keeps ID 0, a null name, no
            // terms and the default audit.
            if (rs.next()) {
                ID = iID;
                name = SB.getDBString(rs, "name");
                setAcm(rs.getInt("acm"));
                audit = new Audit(rs);
                rs.close();
                // now get *all* classes for this scheme
                sql = "SELECT term_no, term, colour, comments"
                        + " FROM " + sbdb.DBTableName("ENVSCHMBR")
                        + " WHERE envsch_id=" + iID
                        + " ORDER BY term_no";
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    // term_no is stored 1-based. The range check rejects anything outside 1..30
                    // before a term is built.
                    int i = rs.getInt("term_no") - 1; // now 0 based
                    if (i >= MAXCLASSES || i < 0) { // integrity check
                        throw new IllegalStateException(
                                "Incorrect term_no " + i
                                        + " found in ENVSCHMBR for scheme ID: " + iID
                                        + "\nMax no. allowable classes=" + MAXCLASSES
                        );
                    }
                    EnvTerm t = new EnvTerm(SB.getDBString(rs, "term"));
                    t.colour = ColourUtils.getDBColour(rs.getString("colour"));
                    t.comment = rs.getString("comments");
                    // Terms are appended in ORDER BY term_no order, so list position, not the
                    // stored number, becomes the 1-based index used everywhere else.
                    classes.add(t);
                }
            }
        }
    }

    /**
     * Refreshes schemes
     *
     * @param sbdb   a db
     * @param schID  a scheme
     * @param scheme old scheme
     * @return new or old depending if scheme is null
     * @throws SQLException if query fails
     * @throws SBException  if sql or other critical failure
     */
    static EnvScheme load(SBdb sbdb, int schID, EnvScheme scheme) throws SQLException, SBException {
        // Refreshing an existing object with another scheme's row would silently change its
        // identity, so a mismatched ID is rejected.
        if (scheme != null && scheme.getID() != schID) {
            throw new IllegalArgumentException("Attempt to refresh env scheme using different ID");
        }
        // Always queries afresh; when the row is missing, the empty result described in the
        // database constructor is what gets returned or copied.
        EnvScheme temp = new EnvScheme(sbdb, schID);
        if (scheme != null) {
            // Refreshes in place, so references to the existing object (such as entries in the
            // loadAll map) see the new name, audit and terms. ID, access value, link and status
            // are left as they were.
            scheme.name = temp.name;
            scheme.audit = new Audit(temp.audit);
            scheme.classes.clear();
            // The term objects are moved over from the temporary scheme, which is then discarded,
            // so they are not shared with any other scheme.
            scheme.classes.addAll(temp.classes);
        } else {
            scheme = temp;
        }
        return scheme;
    }

    /**
     * @param insertPoint insert row at this row
     * @throws util.SBException if sql or other critical failure
     */
    public void insertRow(final int insertPoint)
            throws SBException {
        // Only unsaved schemes (ID 0) or schemes on a disconnected workspace can be edited; stored
        // schemes must change through update. The same guard appears in each editing method below.
        if (this.ID > 0 && this.sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        if (classes.size() + 1 >= MAXCLASSES) {
            throw new SBException("Maxiumum number of classes (" + MAXCLASSES + ") reached");
        }
        // insertPoint is 0-based and may equal size to append. The new term has an empty name and
        // cyan colour, and any other value outside 0..size makes LinkedList.add throw
        // IndexOutOfBoundsException.
        classes.add(insertPoint, new EnvTerm(""));
    }

    /**
     * @throws util.SBException if sql or other critical failure
     */
    public void addRow()
            throws SBException {
        // Appends by inserting at size, so the same guard and size limit apply.
        this.insertRow(classes.size());
    }

    /**
     * @param row  row to update
     * @param term new term
     * @throws util.SBException if sql or other critical failure
     */
    public void setTerm(int row, String term)
            throws SBException {
        if (this.ID > 0 && this.sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        // row is 0-based here, unlike getTerm's 1-based number. Only the upper bound is checked; a
        // negative row reaches LinkedList.get, which throws IndexOutOfBoundsException.
        if (row >= classes.size()) {
            throw new SBException("Attempt to update env scheme row: "
                    + row + " outside range: " + classes.size());
        }
        if (term == null) {
            term = "";
        }
        classes.get(row).name = term;
    }

    /**
     * @param row    row to update
     * @param colour new colour
     * @throws util.SBException if sql or other critical failure
     */
    public void setColour(int row, Color colour)
            throws SBException, SQLException {
        if (this.ID > 0 && this.sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        if (row >= classes.size()) {
            throw new SBException("Attempt to update env scheme row: "
                    + row + " outside range: " + classes.size());
        }
        // Null falls back to the same cyan as a new term.
        if (colour == null) {
            colour = Color.CYAN;
        }
        classes.get(row).colour = colour;
    }

    /**
     * @param row     row to update
     * @param comment new comment
     * @throws util.SBException if sql or other critical failure
     */
    public void setComment(int row, String comment)
            throws SBException, SQLException {
        if (this.ID > 0 && this.sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        if (row >= classes.size()) {
            throw new SBException("Attempt to update env scheme row: "
                    + row + " outside range: " + classes.size());
        }
        // comment must not be null, because trim is called on it directly. Blank text is stored as
        // null; for example, "  " becomes null and " deep " becomes "deep".
        comment = comment.trim();
        if (comment.isEmpty()) {
            comment = null;
        }
        classes.get(row).comment = comment;
    }

    /**
     * @param deletePoint first of list
     */
    public void deleteRow(final int deletePoint) {
        // deletePoint is 0-based. This guard throws IllegalStateException, where the other editing
        // methods throw SBException.
        if (this.ID > 0 && this.sbdb != null && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to update env scheme");
        }
        classes.remove(deletePoint);
    }

    /**
     * Check for duplicate names - other than this entity, of course!
     *
     * @throws java.sql.SQLException if query fails
     */
    public boolean checkNameUnique()
            throws SQLException {
        // Compares names case-insensitively by upper-casing both sides. Single quotes in the name
        // are doubled so that they stay inside the SQL literal.
        String sql = "SELECT envsch_id FROM "
                + sbdb.DBTableName("ENV_SCH")
                + " WHERE ucase(name)='" + this.name.toUpperCase().replace("'", "''") + "'";
        // Excludes this scheme's own row, so a stored scheme that keeps its own name still counts
        // as unique.
        if (this.ID != 0) {
            sql += " AND envsch_id <> " + this.ID;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            boolean unique = true;
            // Any matching row, whatever its ID, means the name is taken.
            if (rs.next()) {
                unique = false;
            }
            return unique;
        }
    }

    /**
     * @return number currently using this scheme
     * @throws java.sql.SQLException if query fails
     */
    public int getNoccs()
            throws SQLException {
        // Counts every IGD_ENV row for the scheme, whichever term it uses. The int overload
        // getNoccs(int) instead returns the cached per-term count.
        String sql = "SELECT count(envsch_id) as nOcc FROM "
                + sbdb.DBTableName("IGD_ENV")
                + " WHERE envsch_id=" + this.ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs = 0;
            if (rs.next()) {
                nDbOccs = rs.getInt("nOcc");
            }
            return nDbOccs;
        }
    }

    /**
     * @return number currently using this scheme
     * @throws java.sql.SQLException if query fails
     */
    public int getNAnalyHdrOccs()
            throws SQLException {
        // Counts ANALY_HDR rows that name this scheme, not the sample rows below them.
        String sql = "SELECT count(envsch_id) as nOcc FROM "
                + sbdb.DBTableName("ANALY_HDR")
                + " WHERE envsch_id=" + this.ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs = 0;
            if (rs.next()) {
                nDbOccs = rs.getInt("nOcc");
            }
            return nDbOccs;
        }
    }

    /**
     * @param entryNo get only those occs using this class. 0 means scheme
     * @return List of Strings names plus well code, etc referring to levels.
     * @throws java.sql.SQLException if query fails
     */
    public List getOccs(final int entryNo)
            throws SQLException {
        // entryNo is 1-based; 0 lists wells that use the scheme at all. Otherwise a well qualifies
        // when the term appears in any of the five interval columns.
        String sql = "SELECT DISTINCT w.well_name,w.well_code"
                + " FROM " + sbdb.DBTableName("IGD_ENV") + " i,"
                + sbdb.DBTableName("WELLS") + " w"
                + " WHERE i.envsch_id=" + this.ID
                + " AND i.well_id=w.well_id";
        if (entryNo > 0) {
            sql += " AND (i.up=" + entryNo + " OR i.ud=" + entryNo
                    + " OR i.lp=" + entryNo + " OR i.ld=" + entryNo
                    + " OR i.qual=" + entryNo + ")";
        }
        sql += " ORDER BY well_name";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Wells found through intervals are listed first, then wells found through sample
            // analyses, each group sorted by name. DISTINCT works per query, so a well can appear
            // once in each group with a different suffix, for example "Alpha (A1) " and "Alpha
            // (A1) - Sample analyses".
            List occs = new ArrayList<>();
            while (rs.next()) {
                occs.add(rs.getString("well_name")
                        + " (" + rs.getString("well_code") + ") ");
            }
            sql = "SELECT DISTINCT w.well_name,w.well_code"
                    + " FROM " + sbdb.DBTableName("SMPDTL") + " s,"
                    + sbdb.DBTableName("WELLS") + " w,"
                    + sbdb.DBTableName("ANALY_HDR") + " h"
                    + " WHERE h.envsch_id=" + this.ID
                    + " AND h.well_id=s.well_id"
                    + " AND h.analy_id=s.analy_id"
                    + " AND h.well_id=w.well_id";
            if (entryNo > 0) {
                // In the sample query only proximal and distal are checked, matching
                // analysisFields.
                sql += " AND (s.proximal=" + entryNo + " OR s.distal=" + entryNo + ")";
            }
            sql += " ORDER BY well_name";
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                occs.add(rs.getString("well_name")
                        + " (" + rs.getString("well_code") + ") - Sample analyses");
            }
            return occs;
        }
    }

    public void setDBOccs()
            throws SQLException {
        // Runs two count queries per term, so a 10-term scheme issues 20 queries. The results go
        // into the cached nOccs read by getNoccs(int).
        for (int entry = 1; entry <= this.classes.size(); entry++) {
            this.setNoccs(entry, getNdbOccs(entry) + getNdbAnalyOccs(entry));
        } // endfor entry
    }

    public int getNdbOccs(int entry)
            throws SQLException {
        int occs = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT count(well_id) as total FROM "
                    + sbdb.DBTableName("IGD_ENV")
                    + " WHERE envsch_id=" + this.ID
                    + " AND (";
            // Builds "up=3 OR ud=3 OR lp=3 OR ld=3 OR qual=3 OR " for entry 3, then drops the last
            // three characters, "OR ", before closing the bracket.
            for (String field : intervalFields) {
                sql += field + "=" + entry + " OR ";
            }
            sql = sql.substring(0, sql.length() - 3);
            sql += ")";
            // Counts rows, so a row that uses the term in several columns still counts once.
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                occs = rs.getInt("total");
            }
        }
        return occs;
    }

    private int getNdbAnalyOccs(int entry)
            throws SQLException {
        int occs = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // The scheme filter sits in the INNER JOIN condition, so only sample rows whose header
            // names this scheme are counted.
            String sql =
                    "SELECT count(*) as total FROM " + sbdb.DBTableName("SMPDTL") + " s"
                            + " INNER JOIN " + sbdb.DBTableName("ANALY_HDR") + " h"
                            + " ON (s.WELL_ID=h.WELL_ID AND s.ANALY_ID=h.ANALY_ID"
                            + " AND h.ENVSCH_ID=" + this.ID + " AND ("
                    ;
            for (String field : analysisFields) {
                sql += "s." + field + "=" + entry + " OR ";
            }
            // After the trailing "OR " is removed, the "))" closes both the OR group and the
            // bracket of the ON clause.
            sql = sql.substring(0, sql.length() - 3);
            sql += "))";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                occs = rs.getInt("total");
            }
        }
        return occs;
    }

    /**
     * Deletes all database references to scheme - ignorable stage before
     * delete.
     *
     * @throws java.sql.SQLException if query fails
     */
    void deleteEntries()
            throws SQLException {
        // ID 0 means the scheme was never stored, so there is nothing to delete. Only IGD_ENV rows
        // are removed.
        if (this.ID != 0) {
            String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV")
                    + " WHERE envsch_id=" + this.ID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // Ignore sample analysis editing for now
        }
    }

    /**
     * @throws java.sql.SQLException           if query fails
     * @throws util.SBPermissionException if sql or other critical failure
     */
    void delete()
            throws SQLException, SBPermissionException {
        if (this.ID != 0) {
            if (!this.canWrite(sbdb)) {
                throw new SBPermissionException(this.getDeniedReason(sbdb, "scheme", true));
            }
            // Member and ACL rows are deleted before the ENV_SCH row itself, in that order on one
            // Statement. No commit is issued here.
            String[] sql = new String[3];
            sql[0] = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR")
                    + " WHERE envsch_id=" + this.ID;
            sql[1] = "DELETE FROM " + sbdb.DBTableName("ENV_SCH_ACL")
                    + " WHERE envsch_id=" + this.ID;
            sql[2] = "DELETE FROM " + sbdb.DBTableName("ENV_SCH")
                    + " WHERE envsch_id=" + this.ID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                for (String sqlq : sql) {
                    stmt.executeUpdate(sbdb.modQuery(sqlq));
                }
            }
        }
    }

    /**
     * Updates from trusted source.
     * <p>
     * Env Scheme updates must *not* destroy the underlying interval or analysis
     * schemes - scheme is recreated from sratch.
     *
     * @param rhs - requires existing id
     * @throws java.sql.SQLException           if query fails
     * @throws util.SBPermissionException if sql or other critical failure
     * @throws util.SBException           if sql or other critical failure
     */
    public void update(EnvScheme rhs)
            throws SQLException, SBPermissionException, SBException {
        // An unstored scheme has no rows to update; store is the path for new schemes.
        if (this.ID == 0) {
            throw new IllegalArgumentException(
                    "Attempt to update unstored EnvScheme");
        }
        if (!this.canWrite(sbdb)) {
            throw new SBPermissionException(this.getDeniedReason(sbdb, "scheme", true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // dangerous updates
            Audit intervalAudit = new Audit();
            // Only a change in term count triggers remapping of stored interval and analysis
            // indexes. With equal counts, stored indexes are left as they are.
            if (rhs.getNClasses() != this.getNClasses()) { // Complex case
                // Check for deletes that are only safe if not used
                int[] occs = new int[this.classes.size()];
                int termIndex = 1;
                for (EnvTerm t : this.classes) {
                    int nOccs = getNdbOccs(termIndex) + getNdbAnalyOccs(termIndex);
                    // A used term with no case-insensitive match in rhs stops the whole update
                    // before any statement has changed data.
                    if (nOccs > 0 && !rhs.hasTerm(t.name)) {
                        throw new SBException("Can't delete a term which is used in intervals or analyses");
                    }
                    occs[termIndex - 1] = nOccs;
                    termIndex++;
                }
                // When terms are deleted, surviving terms move to lower indexes. Going upward
                // means each target index has already been vacated. For example, [A,B,C] becoming
                // [A,C] with B unused moves C from 3 to 2.
                if (rhs.getNClasses() < this.getNClasses()) { // A class(es) deleted
                    termIndex = 1;
                    for (EnvTerm t : this.classes) { // increase index
                        // The usage check comes first, so a deleted unused term, which is absent
                        // from rhs, never reaches getTermIndex, which would throw.
                        if (occs[termIndex - 1] > 0 && rhs.getTermIndex(t.name) != termIndex) {
                            int newTermIndex = rhs.getTermIndex(t.name);
                            updateTermRecords(stmt, intervalAudit, termIndex, newTermIndex);
                        }
                        termIndex++;
                    }
                } else { // A class(es) inserted
                    // When terms are inserted, indexes move up, so the loop runs downward. For
                    // example, [A,B,C] becoming [A,X,B,C] moves C from 3 to 4 before B from 2 to
                    // 3, so B's records never merge with C's.
                    for (termIndex = this.getNClasses(); termIndex > 0; termIndex--) { // reverse update (reindex)
                        EnvTerm t = this.classes.get(termIndex - 1);
                        if (occs[termIndex - 1] > 0 && rhs.getTermIndex(t.name) != termIndex) {
                            int newTermIndex = rhs.getTermIndex(t.name);
                            updateTermRecords(stmt, intervalAudit, termIndex, newTermIndex);
                        }
                    }
                }
            } // endif simple case no updates to interval or analyses records
            // Member rows are replaced wholesale by rhs's terms, renumbered 1..n by
            // getClassesSQLInsert.
            String sql = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR")
                    + " WHERE envsch_id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            // The updated audit is built on a copy and assigned to the field only after every
            // statement has succeeded.
            Audit temp = new Audit(audit);
            sql = "UPDATE " + sbdb.DBTableName("ENV_SCH")
                    + " SET name=" + SB.DBString(rhs.name.trim()) + ","
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE envsch_id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            for (String s : rhs.getClassesSQLInsert(this.ID)) {
                stmt.executeUpdate(sbdb.modQuery(s));
            }
            audit = temp;
        }
        // Commits after the Statement is closed. In-memory fields below change only once the
        // commit has returned.
        sbdb.commit();
        // internals
        this.name = rhs.name.trim();
        this.classes.clear();
        for (EnvTerm t : rhs.classes) {
            EnvTerm n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            this.classes.add(n);
        }
        sbdb.refresh(); // updates tree and workspace
    }

    /**
     * For this scheme's rows, rewrites every interval and analysis column holding termIndex to
     * newTermIndex. Each statement also carries the assignments produced by
     * intervalAudit.sqlUpdate.
     */
    private void updateTermRecords(Statement stmt, Audit intervalAudit, int termIndex, int newTermIndex)
            throws SQLException {
        for (String field : intervalFields) {
            String sql = "UPDATE " + sbdb.DBTableName("IGD_ENV")
                    + " SET " + field + "=" + newTermIndex + ","
                    + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE " + field + "=" + termIndex
                    + " AND envsch_id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        for (String field : analysisFields) {
            String sql;
            // SQL Server needs the "UPDATE alias ... FROM table AS alias" form to use an alias.
            // Other databases accept the alias directly after the table name.
            if (sbdb.getDBType() == DBType.MSSQLSERVER) {
                sql = "UPDATE  s SET " + field + "=" + newTermIndex + ","
                        + intervalAudit.sqlUpdate(sbdb, stmt, false)
                        + " FROM " + sbdb.DBTableName("SMPDTL") + " AS s "
                        + " WHERE EXISTS (SELECT * FROM " + sbdb.DBTableName("ANALY_HDR")
                        + " WHERE well_id=s.well_id AND analy_id=s.analy_id"
                        + " AND envsch_id=" + this.ID
                        + " AND s." + field + "=" + termIndex + ")";
            } else {
                sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " s"
                        + " SET " + field + "=" + newTermIndex + ","
                        + intervalAudit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE EXISTS (SELECT * FROM " + sbdb.DBTableName("ANALY_HDR")
                        + " WHERE well_id=s.well_id AND analy_id=s.analy_id"
                        + " AND envsch_id=" + this.ID
                        + " AND s." + field + "=" + termIndex + ")";
            }
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * @return Date - updated - for specimen updates
     */
    Date getUpdated() {
        // Read directly from the current audit, like the other date accessors.
        return audit.updated;
    }

    /**
     * Only constructs should be responsible for db instantiation
     *
     * @throws java.sql.SQLException           if query fails
     * @throws util.SBException           if sql or other critical failure
     * @throws util.SBPermissionException if sql or other critical failure
     */
    void store()
            throws SQLException, SBException, SBPermissionException {
        // Only schemes that have not yet been stored (ID 0 or below) can be inserted, and only
        // into a connected database.
        if (this.ID > 0 || !sbdb.isConnected()) {
            throw new IllegalStateException("Illegal attempt to store EnvScheme");
        }
        if (!this.canWrite(sbdb)) {
            throw new SBPermissionException(this.getDeniedReason(sbdb, "scheme", true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // The new ID comes from the control table before any insert, so the scheme row and its
            // member rows share it.
            int tempID = sbdb.nextControl("ENV_SCH", "ENVSCH_ID");
            String sql = "INSERT INTO " + sbdb.DBTableName("ENV_SCH")
                    + " (envsch_id,name," + Audit.sqlFieldString() + " )"
                    + " VALUES (" + tempID + "," + SB.DBString(name) + ","
                    + audit.sqlInsert(sbdb, stmt)
                    + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            for (String s : getClassesSQLInsert(tempID)) {
                stmt.executeUpdate(sbdb.modQuery(s));
            }
            // The ID is assigned only after every insert succeeds, so a failed store leaves ID 0
            // and store can be called again. No commit is issued here.
            this.ID = tempID;
        }
    }

    /**
     * @param tempID table ID from control table
     * @return String[]- sql statements
     */
    private String[] getClassesSQLInsert(int tempID) {
        // term_no is written as list position + 1, matching the 1-based indexes used everywhere
        // else. For example, three terms produce three INSERTs with term_no 1, 2 and 3.
        String[] sql = new String[this.classes.size()];
        for (int i = 0; i < this.classes.size(); i++) {
            EnvTerm t = this.classes.get(i);
            sql[i] = "INSERT INTO " + sbdb.DBTableName("ENVSCHMBR")
                    + " (envsch_id,term_no,term,colour,comments)"
                    + " VALUES (" + tempID
                    + "," + (i + 1) + "," + SB.DBString(t.name)
                    + "," + ColourUtils.DBColourString(t.colour, false, true)
                    + "," + SB.DBString(t.comment) + ")";
        }
        return sql;
    }

    /**
     * Get env scheme term name.
     *
     * @param classNumber  - 1 -based
     * @param includeComment 'abc (comment)'
     * @return term or '<no term>' if out of range
     */
    public String getTerm(int classNumber, boolean includeComment) {
        // Numbers outside 1..size give "<no term>" instead of throwing, unlike the colour and
        // comment getters.
        if (classNumber <= 0 || classNumber > this.classes.size()) {
            return NOTERMTEXT;
        }
        EnvTerm envTerm = classes.get(classNumber - 1);
        String term = envTerm.name;
        // A blank comment is left out, and a present one is trimmed. For example, name "Shelf"
        // with comment " shallow " gives "Shelf (shallow)".
        if (includeComment && StringUtils.isNotBlank(envTerm.comment)) {
            term = term + " (" + envTerm.comment.trim() + ")";
        }
        return term;
    }

    public String getTerm(int classNumber) {
        return getTerm(classNumber, false);
    }

    /**
     * Get env scheme index (1-based)
     *
     * @param className term name; '<no term>' returns 0
     * @return 1-based index of the term
     * @throws SBException if the term is not found
     */
    public int getTermIndex(String className)
            throws SBException {
        // className must not be null. "<no term>" is matched case-sensitively and maps to 0.
        if (className.equals(NOTERMTEXT)) {
            return 0;
        }
        for (EnvTerm t : this.classes) {
            // The first case-insensitive match wins, so with duplicate names the lower index is
            // returned. indexOf finds that same term object, because EnvTerm does not override
            // equals.
            if (className.equalsIgnoreCase(t.name)) {
                return this.classes.indexOf(t) + 1;
            }
        }
        throw new SBException("Cannot find palaeoenvironment term "
                + "'" + className + "' in scheme: " + this.name);
    }

    /**
     * Helper for ENV Scheme test for copy/edit purposes, and for importers that skip unknown terms
     *
     * @param className term name, case ignored
     * @return true if the scheme contains the term
     */
    boolean hasTerm(String className)
            throws SBException {
        // Uses the same case-insensitive comparison as getTermIndex but returns false where that
        // method throws.
        for (EnvTerm t : this.classes) {
            if (className.equalsIgnoreCase(t.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads entire array of schemes to ws
     *
     * @param sbdb       a db
     * @param envSchemes a ws array
     * @throws SQLException if db fails
     */
    static void loadAll(SBdb sbdb, HashMap<Integer, EnvScheme> envSchemes) throws SQLException {
        String sql = "SELECT envsch_id FROM "
                + sbdb.DBTableName("env_sch") + " ORDER BY envsch_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int ID = rs.getInt("envsch_id");
                // Existing map entries are kept and not refreshed. Only IDs missing from the map
                // are loaded, each through the database constructor's two queries.
                if (envSchemes.get(ID) == null) {
                    envSchemes.put(ID, new EnvScheme(sbdb, ID));
                }
            }
        }
    }

    /**
     * Fills comboBox with scheme terms
     *
     * @param combo        combo to fill (cleared, same object)
     * @param selectedIndex row to select, 1-based, 0 indicates no selection
     * @param allowBlank   start with null option
     */
    public void fillCombo(JComboBox combo, int selectedIndex, boolean allowBlank) {
        // Items are term names in order, optionally after an empty first entry, so a combo index
        // lines up with the 1-based term number when the blank is present.
        combo.removeAllItems();
        if (allowBlank) {
            combo.addItem(""); // null value
        }
        for (EnvTerm t : this.classes) {
            combo.addItem(t.name);
        }
        if (selectedIndex > 0 && selectedIndex <= this.classes.size()) {
            // With a blank first item, term n sits at combo index n; without it, at n - 1. For
            // example, selectedIndex 2 selects index 2 or 1. Values outside 1..size make no
            // explicit selection.
            combo.setSelectedIndex(selectedIndex - (allowBlank ? 0 : 1));
        }
    }

    void writeDEX(FileWriter out, String
            eol)
            throws IOException {
        // Writes the labels that the DEX constructor reads back: "Scheme name", "Scheme ID",
        // "Column name" and "Colour". Comments are not written.
        out.write("[Palaeoenvironment Scheme]" + eol);
        out.write("Scheme name = " + this.name + eol);
        out.write("  Scheme ID : " + this.ID + eol);
        out.write("  Number of columns : ");
        out.write(this.classes.size() + eol);
        for (EnvTerm t : this.classes) {
            out.write("Column name = " + t.name + eol);
            // The colour is written as "r,g,b" decimal components; the DEX constructor passes this
            // text to ColourUtils.getColour.
            out.write("  Colour : " + t.colour.getRed() + ","
                    + t.colour.getGreen() + "," + t.colour.getBlue() + eol);
        }
        out.write(eol);
    }

    /**
     * @param out    output stream
     * @param indent spaces to column
     * @throws java.io.IOException if writing fails
     */
    void writeXML(BufferedWriter
                          out, int indent)
            throws IOException {
        // The indent is built one space at a time. Member elements use one indent and their
        // children two; the outer tags have none.
        String ind = new String();
        while (ind.length() < indent) {
            ind += " ";
        }
        out.write("<EnvironmentScheme>\n");
        out.write(ind + "<SchemeName>" + (this.name == null ? null : SB.getXMLstring(this.name)) + "</SchemeName>\n");
        out.write(ind + "<SchemeID>" + this.ID + "</SchemeID>\n");
        // Only name and colour are written for each term. Comments and audit are not, and the XML
        // constructor reads only Term and Colour from each Member.
        for (EnvTerm t : this.classes) {
            out.write(ind + "<Member>\n");
            out.write(ind + ind + "<Term>" + SB.getXMLstring(t.name) + "</Term>\n");
            SB.writeXMLColour(t.colour, out, ind + ind);
            out.write(ind + "</Member>\n");
        }
        out.write("</EnvironmentScheme>\n");
    }

    // -------------------------------------------------------- accessors

    @Override
    public int getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    /**
     * @param name - of scheme
     * @throws util.SBException - if on db
     * @throws java.sql.SQLException - query fails
     */

    public void setName(String name)
            throws SBException, SQLException {
        // Same guard as the other editing methods: a stored scheme on a connected database is
        // renamed only through update.
        if (this.ID > 0 && this.sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        this.name = name;
    }

    public int getNClasses() {
        // This count is also the highest valid 1-based term number.
        return classes.size();
    }

    /**
     * Occurrence counts are only loaded for selected scheme only.
     */
    public void resetNoccs() {
        // Clears the cached counts without touching the database; setDBOccs refills them.
        for (EnvTerm t : this.classes) {
            t.nOccs = 0;
        }
    }

    /**
     * Update env scheme from link to this.
     * <p>
     * Zones using this scheme are remapped to the link's term indexes, then the
     * terms are replaced by copies of the link's terms.
     *
     * @throws SBException if no link
     * @throws SQLException if zone update fails
     */
    public void updateSchemeFromLink()
            throws SBException, SQLException {
        boolean updateZones = false;
        if (link == null) {
            throw new SBException("Link null in updateFromLink");
        }
        // Zones are remapped only when some term's mapping differs from its own position. For
        // example, linkTerm [1,2,3] needs nothing, while [2,1,3] triggers the walk.
        for (int i = 0; i < this.classes.size(); i++) {
            if (this.classes.get(i).linkTerm != i + 1) {
                updateZones = true;
                break;
            }
        }
        if (updateZones) {
            System.out.println("Updating zones from env scheme link...");
            // clone linkterm array for efficiency
            int[] linkTerm = new int[this.classes.size()];
            for (int i = 0; i < linkTerm.length; i++) {
                linkTerm[i] = classes.get(i).linkTerm;
            }
            // Walks every well's interpretations in memory. Only zones whose scheme ID equals this
            // one are touched, and nothing is written to the database here.
            Iterator<Well> it = this.sbdb.getWellIterator();
            while (it.hasNext()) {
                Well well = it.next();
                Iterator<WellInterp> iti = well.getInterpIterator();
                while (iti.hasNext()) {
                    WellInterp wellInterp = iti.next();
                    Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator();
                    while (ite.hasNext()) {
                        IGDIntervalEnv zone = ite.next();
                        if (zone.getSchID() == this.getID()) {
                            // Each non-zero index i becomes linkTerm[i-1], and 0 stays 0. For
                            // example, up=2 with linkTerm [3,1] becomes 1, and a term with no
                            // match maps to 0.
                            zone.updateFromLink(
                                    (zone.getUp() > 0 ? linkTerm[zone.getUp() - 1] : 0),
                                    (zone.getUd() > 0 ? linkTerm[zone.getUd() - 1] : 0),
                                    (zone.getLp() > 0 ? linkTerm[zone.getLp() - 1] : 0),
                                    (zone.getLd() > 0 ? linkTerm[zone.getLd() - 1] : 0),
                                    (zone.getQual() > 0 ? linkTerm[zone.getQual() - 1] : 0));
                        }
                    }
                }
            }
        }
        // Replace info
        this.classes.clear();
        // The terms become copies of the link's terms in the link's order, so the indexes just
        // written into the zones point at the right names. The new terms' linkTerm values start at
        // 0.
        for (EnvTerm t : this.link.classes) {
            EnvTerm n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            this.classes.add(n);
        }
    }

    /**
     * Sets analyst on import objects
     *
     * @param analyst a valid user
     * @throws SQLException if db fails
     * @throws SBException if on a connected database
     */
    void setAnalyst(Userdef analyst)
            throws SQLException, SBException {
        // Only workspace or disconnected schemes accept a new analyst.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for env scheme: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Reassigns *all* igdenv and analysis records for this scheme to linked scheme.
     *
     * @return number of igdenv entries changed
     * @throws SQLException if update fails
     * @throws SBException  if no link or not on database
     * @throws SBPermissionException if work not permitted
     */
    public int reassignFromLink()
            throws SBException, SQLException, SBPermissionException {
        // Needs a link and a connected database, because it rewrites stored records.
        if (link == null) {
            throw new SBException("Link null in EnvScheme.reassignFromLink");
        }
        if (this.sbdb == null || !this.sbdb.isConnected()) {
            throw new SBException("Attempt to reassign EnvScheme in workspace or no database connection" + this);
        }
        if (!this.canWrite(sbdb)) {
            throw new SBPermissionException(this.getDeniedReason(sbdb, "scheme", true));
        }
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            // One Audit instance supplies the audit assignments for every statement below.
            Audit temp = new Audit();
            // Set interval terms to negatives of link term
            for (String field : intervalFields) {
                for (int entry = 1; entry <= this.classes.size(); entry++) {
                    Integer linkIndex = this.getLinkTermIndex(entry);
                    if (linkIndex == null) {
                        // A term with no mapping keeps its own index in the linked scheme.
                        linkIndex = entry;
                    } // reassign to same index on error
                    String sql = "UPDATE " + sbdb.DBTableName("igd_env")
                            + " set " + field + "= -" + linkIndex
                            + " WHERE " + field + "=" + entry
                            + " AND envsch_id=" + this.ID;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }
            // Reassign igd_env intervals to link scheme and change to positive indexes
            String sql = "UPDATE " + sbdb.DBTableName("igd_env")
                    + " SET up=-up, ud=-ud, lp=-lp, ld=-ld, qual=-qual, "
                    + "envsch_id=" + this.link.getID() + ","
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE envsch_id=" + this.ID;
            // executeUpdate returns the rows changed by this single statement, which becomes the
            // method's result.
            int nIGDEnvRows = stmt.executeUpdate(sbdb.modQuery(sql));
            // Analysis headers and samples
            for (String field : analysisFields) {
                // Convert all sample levels to negative index by scheme
                for (int entry = 1; entry <= this.classes.size(); entry++) {
                    Integer linkIndex = this.getLinkTermIndex(entry);
                    if (linkIndex == null) {
                        linkIndex = entry;
                    } // reassign to same index on error
                    // Same negation scheme as for intervals, using the SQL Server UPDATE ... FROM
                    // alias form where needed.
                    if (sbdb.getDBType() == DBType.MSSQLSERVER) {
                        sql = "UPDATE s SET " + field + "= -" + linkIndex + "," + temp.sqlUpdate(sbdb, stmt, false)
                                + " FROM " + sbdb.DBTableName("smpdtl") + " AS s "
                                + " WHERE " + field + "=" + entry
                                + " AND EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                                + " WHERE h.envsch_id=" + this.ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                    } else {
                        sql = "UPDATE " + sbdb.DBTableName("smpdtl") + " s"
                                + " SET " + field + "= -" + linkIndex + "," + temp.sqlUpdate(sbdb, stmt, false)
                                + " WHERE " + field + "=" + entry
                                + " AND EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                                + " WHERE h.envsch_id=" + this.ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                    }
                    stmt.executeUpdate(sbdb.modQuery(sql));
                } // endfor entry
                // Change smpdtl level codes back to positive indexes
                if (sbdb.getDBType() == DBType.MSSQLSERVER) {
                    // Flips the values back for every sample row whose header still names this
                    // scheme. This must run before the headers are moved below, because the EXISTS
                    // filter matches on this scheme's ID.
                    sql = "UPDATE s SET " + field + "= -" + field + "," + temp.sqlUpdate(sbdb, stmt, false)
                            + " FROM " + sbdb.DBTableName("smpdtl") + " AS s "
                            + " WHERE EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                            + " WHERE h.envsch_id=" + this.ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                } else {
                    sql = "UPDATE " + sbdb.DBTableName("smpdtl") + " s"
                            + " SET " + field + "= -" + field + "," + temp.sqlUpdate(sbdb, stmt, false)
                            + " WHERE EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                            + " WHERE h.envsch_id=" + this.ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                }
                stmt.executeUpdate(sbdb.modQuery(sql));
            } // endfor field
            // Reassign headers
            sql = "UPDATE " + sbdb.DBTableName("analy_hdr")
                    + " SET envsch_id=" + this.link.getID() + ","
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE envsch_id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            // Chtpanl model
            sql = "UPDATE " + sbdb.DBTableName("chtpanl")
                    + " SET envsch_id=" + this.link.getID() + ","
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE envsch_id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            // No commit is issued in this method.
            return nIGDEnvRows; // only igd_env counted
        } // end try db
    }
} // end EnvScheme
