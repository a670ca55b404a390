package model3;

import com.valdetix.model3.audit.AuditImpl;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.util.DateUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.jdom2.Element;

import util.SB;
import util.SBException;

public class Audit implements Comparable<Audit> {
    // audit column names
    public static final String CREATOR = "creator";
    public static final String CREATED = "created";
    public static final String MODIFIER = "modifier";
    public static final String MODIFIED = "modified";
    public static final String UPDATER = "updater";
    public static final String UPDATED = "updated";

    int creator;         // creator user ID
    Date created;        // create date (date only)
    int modifier;        // modifier user ID
    Date modified;       // modified date (date only)
    int updater;         // updater user ID
    Date updated;        // database date/time when record was last updated (includes time part)
    static Date serverDate;

    private static final String DBdf_PATTERN = "yyyy-MM-dd";
    private static final String DBdtf_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public Audit(ResultSet rs) throws SQLException {
        this.creator = rs.getInt(CREATOR);
        this.created = rs.getTimestamp(CREATED);
        this.modifier = rs.getInt(MODIFIER);
        this.modified = rs.getTimestamp(MODIFIED);
        this.updater = rs.getInt(UPDATER);
        this.updated = rs.getTimestamp(UPDATED);
        // if updated is not provided, use current time
        if (this.updated == null) this.updated = Calendar.getInstance().getTime();
    }

    /**
     * Creates a new AuditImpl instance from a ResultSet.
     * @param rs the ResultSet containing audit data
     * @return populated AuditImpl instance
     */
    public static AuditImpl getAuditFromResultSet(ResultSet rs) throws SQLException {
        return getAuditFromResultSet(rs, "");
    }

    /**
     * Creates an AuditImpl instance from a ResultSet.
     * A non-empty prefix that does not end in an underscore gets one appended.
     * @param rs the ResultSet containing audit data
     * @param prefix prefix string for the field names
     * @return populated AuditImpl instance
     */
    public static AuditImpl getAuditFromResultSet(ResultSet rs, String prefix) throws SQLException {
        // For example "t" becomes "t_", so columns are read as "t_creator", "t_created" and so on.
        if (!prefix.isEmpty() && !prefix.endsWith("_")) prefix += "_";
        AuditImpl audit = new AuditImpl();

        // Get audit fields from ResultSet
        audit.setCreatorID(rs.getInt(prefix + CREATOR));

        Timestamp creationTimestamp = rs.getTimestamp(prefix + CREATED);
        if (creationTimestamp != null) {
            // Only the date part is kept for created and modified; updated keeps the full instant.
            audit.setCreated(creationTimestamp.toLocalDateTime().toLocalDate());
        }

        audit.setModifierID(rs.getInt(prefix + MODIFIER));

        Timestamp modificationTimestamp = rs.getTimestamp(prefix + MODIFIED);
        if (modificationTimestamp != null) {
            audit.setModified(modificationTimestamp.toLocalDateTime().toLocalDate());
        }
        audit.setUpdaterID(rs.getInt(prefix + UPDATER));
        Timestamp updateTimestamp = rs.getTimestamp(prefix + UPDATED);
        if (updateTimestamp != null) {
            audit.setUpdated(updateTimestamp.toInstant());
        } else {
            // A missing updated value is filled with the current time rather than left null.
            audit.setUpdated(Instant.now());
        }
        return audit;
    }

    // used when several tables share a result set and the audit columns are prefixed by the prefix string
    public Audit(ResultSet rs, String prefix) throws SQLException {
        this.creator = rs.getInt(prefix + CREATOR);
        this.created = rs.getTimestamp(prefix + CREATED);
        this.modifier = rs.getInt(prefix + MODIFIER);
        this.modified = rs.getTimestamp(prefix + MODIFIED);
        this.updater = rs.getInt(prefix + UPDATER);
        // Unlike the unprefixed constructor, a null updated stays null here, and the prefix is
        // used as given with no underscore added.
        this.updated = rs.getTimestamp(prefix + UPDATED);
    }

    public Audit(Audit rhs) {
        if (rhs == null) return;
        this.creator = rhs.creator;
        // Dates are copied so that later changes to rhs do not reach this object.
        if (rhs.created != null) this.created = new Date(rhs.created.getTime());
        this.modifier = rhs.modifier;
        if (rhs.modified != null) this.modified = new Date(rhs.modified.getTime());
        this.updater = rhs.updater;
        if (rhs.updated != null) this.updated = new Date(rhs.updated.getTime());
    }

    public Audit(com.valdetix.model3.audit.Audit rhs) {
        if (rhs == null) return;
        this.creator = rhs.getCreatorID();
        if (rhs.getCreated() != null) this.created = DateUtils.asDate(rhs.getCreated());
        this.modifier = rhs.getModifierID();
        if (rhs.getModified() != null) this.modified = DateUtils.asDate(rhs.getModified());
        this.updater = rhs.getUpdaterID();
        if (rhs.getUpdated() != null) this.updated = Date.from(rhs.getUpdated());
    }
    public Audit(int creator, Date created, int modifier, Date modified) {
        this.creator = creator;
        this.created = created;
        this.modifier = modifier;
        this.modified = modified;
    }

    public Audit() { }

    /**
     * Returns the SQL field string for all audit fields without table prefix.
     * Use this method when the fields are selected directly from a single table.
     * @return String containing comma-separated audit field names
     */
    public static String sqlFieldString() {
        return  CREATOR + "," + CREATED + "," +
                MODIFIER + "," + MODIFIED + "," +
                UPDATER + "," + UPDATED;
    }

    /**
     * Returns the SQL field string for all audit fields with specified table prefix.
     * Use this method when fields are selected with table qualification.
     * @param prefix table alias/prefix to use for the fields
     * @return String containing comma-separated, prefixed audit field names
     */
    public static String sqlFieldString(String prefix) {
        // Each alias is the prefix joined straight onto the column name, e.g. "a.creator AS
        // acreator", which getAuditFromResultSet(rs, "a") would not find because it reads
        // "a_creator".
        return prefix + "." + CREATOR + " AS " + prefix + CREATOR + "," +
               prefix + "." + CREATED + " AS " + prefix + CREATED + "," +
               prefix + "." + MODIFIER + " AS " + prefix + MODIFIER + "," +
               prefix + "." + MODIFIED + " AS " + prefix + MODIFIED + "," +
               prefix + "." + UPDATER + " AS " + prefix + UPDATER + "," +
               prefix + "." + UPDATED + " AS " + prefix + UPDATED;
    }

    /**
     * Returns the SQL field string for all audit fields with specified table prefix but no aliasing.
     * Use this method when fields are already properly qualified in the query.
     * @param prefix table alias/prefix to use for the fields
     * @return String containing comma-separated, prefixed audit field names without aliases
     */
    public static String sqlFieldStringNoAlias(String prefix) {
        return  prefix + "." + CREATOR + "," +
                prefix + "." + CREATED + "," +
                prefix + "." + MODIFIER + "," +
                prefix + "." + MODIFIED + "," +
                prefix + "." + UPDATER + "," +
                prefix + "." + UPDATED;
    }

    /*
    Some audit information needs to be synced between databases or between a workspace and a database
    When creating SQL for equivalent objects in another database and since different databases have different
    userIDs, use the new database and workspace userID abbreviations to select the correct userID for that database
     */
    // from the workspace to another database
    public Audit(SBdb db, SBdb ws, Audit rhs) throws SQLException, SBException {
        // IDs of 0 or less are not mapped and stay 0; updater and updated are not copied.
        if (rhs.creator > 0) this.creator = getDBUserID(db, ws, rhs.creator);
        this.created = rhs.created;
        if (rhs.modifier > 0) this.modifier = getDBUserID(db, ws, rhs.modifier);
        this.modified = rhs.modified;
    }

    // from the workspace to another database
    static AuditImpl createDbAuditImpl(SBdb db, SBdb ws, com.valdetix.model3.audit.Audit source) {
        AuditImpl audit = new AuditImpl();
        try {
            audit.setCreated(source.getCreated());
            // A mapping failure is wrapped in an unchecked exception, so callers see a
            // RuntimeException rather than SQLException or SBException.
            if (source.getCreatorID() > 0) audit.setCreatorID(getDBUserID(db, ws, source.getCreatorID()));
            audit.setModified(source.getModified());
            if (source.getModifierID() > 0) audit.setModifierID(getDBUserID(db, ws, source.getModifierID()));
        } catch (SQLException | util.SBException e) {
            throw new RuntimeException("Error copying audit", e);
        }
        return audit;
    }

    // get the database userID corresponding to a workspace userID
    static int getDBUserID(SBdb db, SBdb ws, int wsID) throws SBException, SQLException {
        // Stays 0 when the workspace user has no link and no database user has the same
        // abbreviation.
        int userID = 0;
        Userdef user = ws.getUser(wsID);
        if (user == null) throw new util.SBException("No user found in workspace for user ID : " + wsID);
        // A linked workspace user maps straight to the linked user's ID; otherwise the match is
        // made by abbreviation.
        if (user.getLink() == null) {
            user = db.getUser(user.getAbr());
            if (user != null) userID =  user.getUsrID();
        } else {
            userID = user.getLink().getUsrID();
        }
        return userID;
    }

    /**
     * A null statement clears the cached date so that later inserts query the server again.
     */
    public static void setServerDate(SBdb db, Statement stmt) throws SQLException {
        if (stmt != null) {
            serverDate = getDatabaseServerDate(db, stmt);
        }  else {
            serverDate = null;
        }
    }
    /*
    ===================================
    Create & update SQL modification procedures
    ===================================
    Typical client-server Database records maintain this audit information so changes in data can be tracked.
    When the data is maintained in some other way such as a file, the methods below may be used to supply the
    appropriate audit data.
    */

    /**
     * returns the SQL string for inserting an audit into a database
     */
    public String sqlInsert(SBdb db, Statement stmt) throws SQLException {
        // if no creator specified, just use the current user
        if (creator == 0) creator = db.getUserID();
        // if create date is not defined, just use today
        if (created == null) created = new Date();

        // if no modifier specified, just use the current user
        if (modifier == 0) modifier = db.getUserID();
        // if modified date is not defined, just use today
        if (modified == null) modified = new Date();

        // Updater is always the current user, whatever value was set before.
        updater = db.getUserID();
        // use cached serverDate if available to avoid multiple server round trips
        if (serverDate == null) updated = getDatabaseServerDate(db, stmt); else updated = serverDate;

        // Created and modified are formatted as date only, and updated as date and time.
        return creator + ",'" + SB.DBdf.format(created) + "'," +
                modifier + ",'" + SB.DBdf.format(modified) + "'," +
                updater + ",'" + SB.DBdtf.format(updated) + "'";
    }

    /**
     * Static method to generate SQL statement for inserting an audit into a database.
     * This is used for new AuditImpl records which differ from older Audit passing mechanisms.
     * For older Audit records, use the non-static sqlInsert method.
     * @param audit the AuditImpl instance to create SQL for
     * @return SQL statement for inserting the audit data
     */
    public static String sqlInsert(com.valdetix.model3.audit.Audit audit) {
        // Throws NullPointerException if created, modified or updated is null, because no defaults
        // are filled in here.
        return audit.getCreatorID() + ",'" + DateTimeFormatter.ofPattern(DBdf_PATTERN).format(audit.getCreated()) + "'," +
                audit.getModifierID() + ",'" + DateTimeFormatter.ofPattern(DBdf_PATTERN).format(audit.getModified()) + "'," +
                audit.getUpdaterID() + ",'" + DateTimeFormatter.ofPattern(DBdtf_PATTERN).withZone(ZoneId.systemDefault()).format(audit.getUpdated()) + "'";
    }

    public static Date getDatabaseServerDate(SBdb db, Statement stmt) throws SQLException {
        // SQLite uses the local clock
        if (db.getDBType() == DBType.SQLITE)
            return new Date();

        // get current date from server
        String sql = "SELECT ";
        // Each server type needs its own current-time expression; the column is aliased DT and
        // read back below as "dt", which relies on case-insensitive column labels.
        if (db.getDBType() == DBType.ORACLE) sql += "SYSDATE AS DT FROM DUAL";
        else if (db.getDBType() == DBType.MSSQLSERVER) sql += "getdate() as DT";
        else sql += "now() AS DT";

        boolean createStatement = false;
        if (stmt == null) {
            stmt = db.getDatabase().createStatement();
            createStatement = true;
        }

        try {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));

            // Falls back to the local clock if the query returns no row.
            Date date = new Date();
            if (rs.next()) {
                date = rs.getTimestamp("dt");
            }
            return date;
        } finally {
            // Only a statement opened here is closed; a caller's statement stays open for its
            // transaction.
            if (createStatement) stmt.close();
        }
    }
    /**
     * Though all audit field are accessible to the object for maintentance purposes, be careful to make sure creator/modifier
     * are saved/restored and/or updated appropriately in the database when changing data.
     * db is database in use, stmt statement associated with transaction
     * preserveModification should be true in cases where the modification of the record is incidental to some other update
     * such as when adding a phrase to a category which essentially modifies the category as well;
     * the modifier and modified date are then kept if they are already set.
     */
    public String sqlUpdate(SBdb db, Statement stmt, boolean preserveModification) throws SQLException {
        boolean preserve = preserveModification;
        // preserve is cleared as soon as either field has to be filled in, so a half-set
        // modifier/modified pair is always rewritten as a whole.
        if (modifier == 0 || !preserve) {
            preserve = false;
            modifier = db.getUserID();
        }
        if (modified == null || !preserve) {
            preserve = false;
            modified = new Date();
        }
        updater = db.getUserID();
        updated = getDatabaseServerDate(db, stmt);

        // When preserve survives both checks, the modifier and modified columns are left out, so
        // only the updater columns change in the row.
        String ups = (preserve) ? "" : MODIFIER + "=" + modifier + "," + MODIFIED + "='" + SB.DBdf.format(modified) + "',";
        ups += UPDATER + "=" + db.getUserID() + "," + UPDATED + "='" + SB.DBdtf.format(updated) + "'";
        return ups;
    }

    /**
     * Static method to generate SQL UPDATE statement for audit fields.
     * This is used for new AuditImpl records which differ from older Audit passing mechanisms.
     * Provides a simpler alternative to the non-static sqlUpdate method with less complexity.
     * @param audit the AuditImpl instance to create update SQL for
     * @return SQL update statement for the audit fields
     */
    public static String sqlUpdate(com.valdetix.model3.audit.Audit audit) {
        return  MODIFIER + "=" + audit.getModifierID() + "," +
                MODIFIED + "='" + audit.getModified().format(DateTimeFormatter.ofPattern(DBdf_PATTERN)) + "'," +
                UPDATER + "=" + audit.getUpdaterID() + "," +
                UPDATED + "='" + DateTimeFormatter.ofPattern(DBdtf_PATTERN).withZone(ZoneId.systemDefault()).format(audit.getUpdated()) + "'";
    }

    // use prepared statements to handle, binary & backslash characters
    /*
       indexOfFirstParam is int index to starting set parameter such as in:
       StringBuilder sb = new StringBuilder("INSERT INTO Host VALUES (");
       create pStmt here appending to sb
       audit.sqlPreparedUpdate(db,pStmt,1,false)
    */
    public static String sqlPreparedUpdateString() {
        return MODIFIER + "=?," + MODIFIED + "=?," + UPDATER + "=?," + UPDATED + "=?";
    }

    /**
     * Though all audit field are accessible to the object for maintenance purposes, be careful to make sure creator/modifier
     * are saved/restored and/or updated appropriately in the database when changing data.
     * db is database in use
     * pStmt is a PreparedStatement see above example for sqlPreparedUpdateString
     * preserveModification should be true in cases where the modification of the record is incidental to some other update
     * such as when adding a phrase to a category which essentially modifies the category as well;
     * the modifier and modified date are then kept if they are already set.
     */
    public void sqlPreparedUpdate(SBdb db, PreparedStatement pStmt, int pIndex, boolean preserveModification) throws SQLException {
        if (modifier == 0 || !preserveModification) modifier = db.getUserID();
        if (modified == null || !preserveModification) modified = new Date();
        updater = db.getUserID();
        // A null statement makes getDatabaseServerDate open and close its own Statement, one extra
        // round trip per call except on SQLite.
        updated = getDatabaseServerDate(db, null);
        int i = pIndex;
        pStmt.setInt(i++,modifier);
        // Only the date part matters for modified; the column is bound as java.sql.Date while
        // updated keeps its time as a Timestamp.
        pStmt.setDate(i++, new java.sql.Date(modified.getTime()));
        pStmt.setInt(i++,updater);
        pStmt.setTimestamp(i++, new Timestamp(updated.getTime()));
    }

    /**
     * update the modifier, modified & updated attributes but only if update string is applied; hence AuditUpdate object
     * @param preserveModification used for audit updates that should not change the modifier
     */
    public AuditUpdate createUpdate(SBdb db, Statement stmt, boolean preserveModification) throws SQLException {
        return new AuditUpdate(db,stmt,preserveModification);
    }

    public class AuditUpdate {
        private final int uModifier;
        private final int uUpdater;
        private final Date uModified;
        private final Date uUpdated;

        /**
         * Values are computed here but the owning Audit is left unchanged until doUpdate, so a
         * discarded or failed update leaves the object as it was.
         */
        private AuditUpdate(SBdb db, Statement stmt, boolean preserveModification) throws SQLException {
            if (modifier == 0 || !preserveModification) uModifier = db.getUserID(); else uModifier = modifier;
            if (modified == null || !preserveModification) uModified = new Date(); else uModified = modified;
            uUpdater = db.getUserID();
            uUpdated = getDatabaseServerDate(db, stmt);
        }

        public String getSql() {
            // Unlike sqlUpdate, the modifier columns are always written, even when the old values
            // were preserved.
            return MODIFIER + "=" + uModifier + "," + MODIFIED + "='" + SB.DBdf.format(uModified) + "'," +
                    UPDATER + "=" + uUpdater + "," + UPDATED + "='" + SB.DBdtf.format(uUpdated) + "'";
        }

        /**
         * Call this only after the SQL from getSql has been applied, so the in-memory audit
         * matches the stored row.
         */
        public void doUpdate() {
            modified = uModified;
            modifier = uModifier;
            updated = uUpdated;
            updater = uUpdater;
        }
    }

    /*
    ===================================
    XML write & read methods
    ===================================
    */

    public LinkedList<Integer> writeXML(BufferedWriter out, int indent) throws java.io.IOException {
        return writeXML(out, indent, 0);
    }

    public LinkedList<Integer> writeXML(BufferedWriter out, int indent, int newID) throws java.io.IOException {
        // collect the user IDs that were written
        LinkedList<Integer> userIDList = new LinkedList<Integer>();
        String ind1 = SB.getXMLIndent(indent);
        out.write(ind1 + "<Audit>");
        // An audit with no creator or modifier data is written as an empty <Audit></Audit> on one
        // line.
        if ((created == null) && (creator == 0) && (modifier == 0) && (modified == null)) {
            out.write("</Audit>\n");
            return userIDList;
        } else {
            out.write("\n");
        }
        String ind2 = SB.getXMLIndent(indent+3);
        if (created != null) out.write(ind2+"<Created>"+SB.DBdf.format(created)+"</Created>\n");
        if (creator > 0) {
            // A positive newID replaces the user ID in the XML, but the original ID is what gets
            // added to the returned list.
            out.write(ind2+"<Creator>"+(newID > 0 ? newID : creator)+"</Creator>\n");
            userIDList.add(creator);
        }

        if (modified != null) out.write(ind2+"<Modified>"+SB.DBdf.format(modified)+"</Modified>\n");
        if (modifier > 0) {
            out.write(ind2+"<Modifier>"+(newID > 0 ? newID : modifier)+"</Modifier>\n");
            userIDList.add(modifier);
        }
        out.write(ind1+"</Audit>\n");
        return userIDList;
    }

    // the database is used to warn when the creator or modifier read from the XML is not a known user
    public Audit(SBdb db, Element xml) throws java.text.ParseException, SQLException, SBException {
        String strg;

        // Absent elements leave the field at its default of 0 or null; a non-numeric user ID
        // throws NumberFormatException.
        if ((strg = xml.getChildTextNormalize("Created")) != null) created = SB.DBdf.parse(strg);
        if ((strg = xml.getChildTextNormalize("Creator")) != null) {
            creator = Integer.parseInt(strg);
            // An unknown user only prints a warning; the ID is still kept.
            if (db.getUser(creator) == null) System.out.println("Warning: user not found for userID: "+creator
                        + " in Audit 'creator' entry");
        }

        if ((strg = xml.getChildTextNormalize("Modified")) != null) modified = SB.DBdf.parse(strg);
        if ((strg = xml.getChildTextNormalize("Modifier")) != null) {
            modifier = Integer.parseInt(strg);
            if (db.getUser(modifier) == null) System.out.println("Warning: user not found for userID: "+modifier
                        + " in Audit 'modifier' entry");
        }
    }
    /*
    ===================================
    Miscellaneous methods for maintenance & debugging
    ===================================
    */
    public void fillWorkspace(SBdb db, SBdb ws) throws SQLException, SBException {
        // Data moves from a connected database into a workspace that is not connected.
        assert(db.isConnected() && !ws.isConnected());
        if (creator > 0) ws.fillUser(db,creator);
        if (modifier > 0) ws.fillUser(db,modifier);
    }

    /**
     * fillWorkspace for auditImpl object
     *
     * @param audit  the audit whose users are copied
     * @param db  the database from which to fillWorkspace
     * @param ws  the target to fill with
     * @throws SQLException
     * @throws SBException
     */
    public static void fillWorkspace(com.valdetix.model3.audit.Audit audit, SBdb db, SBdb ws) throws SQLException, SBException {
        assert(db.isConnected() && !ws.isConnected());
        if (audit.getCreatorID() > 0) ws.fillUser(db, audit.getCreatorID());
        if (audit.getModifierID() > 0) ws.fillUser(db, audit.getModifierID());

    }
    /**
     * Set creator, modifier & updater
     */
    void setAnalyst(int analyst) {
        creator = analyst;
        modifier = analyst;
        updater = analyst;
    }

    public String toString(SBdb sbdb, boolean addCreate) {
        String label = "";
        if (addCreate && (created != null)) {
            label += "Created " + SB.df.format(created);
            if (creator > 0) {
                try {
                    // The " by" part is left out if the creator is not found.
                    Userdef cUser = sbdb.getUser(creator);
                    if (cUser != null) label += " by " + cUser.getAbr();
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
            }
        }

        // Modified is shown only when it differs from created, or when there is no created date.
        if ((modified != null) && (created == null || !modified.equals(created))) {
            if (!label.isEmpty()) label += "; ";
            label += "Modified " + SB.df.format(modified);
            if (modifier > 0) {
                try {
                    Userdef mUser = sbdb.getUser(modifier);
                    if (mUser != null) label += " by " + mUser.getAbr();
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
            }

        }
        return label;
    }

    /** get created date as java.util.Date or null if not defined */
    public Date getCreated() {
        // Returns a copy, so callers cannot change the stored date.
        if (created != null) return new Date(created.getTime());
        return null;
    }

    public int getCreator() { return creator; }
    public Date getModified() {
        if (modified != null) return new Date(modified.getTime());
        return null;
    }
    public Date getUpdated() {
        if (updated != null) return new Date(updated.getTime());
        return null;
    }
    public int getUpdater() { return updater; }

    public int getModifier() { return modifier; }

    /**
     * Default comparison of updated dates to order a collection of Descriptions with the most recent first in the collection
     */
    @Override
    public int compareTo(Audit comp) {
        if (comp.updated == null && this.updated == null) return 0;
        if (comp.updated == null) return 1;
        if (this.updated == null) return -1;
        // Reversed operands give newest-first order; a null updated sorts before any non-null one,
        // and two nulls compare equal.
        return comp.updated.compareTo(this.updated);
    }
}
