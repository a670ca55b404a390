package model3;

import com.valdetix.model3.user.Userdef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Abstract class representing database objects that can be restricted
 * or read-only. Contains data members and methods for comparing and changing
 * database permissions and their display values.
 * <br>Abstract subclasses must provide access to database key attribute.
 * <br>The access control mode (ACM) is cached and reloaded by loadAcm() when
 * it has timed out, and is set by updateAcm() when a permission is changed.
 * <br> Restrictions are user- not group-based
 * <br>Missing existing permissions are treated as public read-write
 */

public abstract class SBRestrictable extends SBObservable {

    private final String tableBase;
    private final String keyField;
    private final boolean restrictable;
    private final boolean hideable;

    /**
     * Class for caching ACM and time of last load/update. 
     * ACM >= 0 implies loaded: otherwise -1;
     */
    private static class ACM {
        /**
         * A value of -1 means the ACM has never been loaded; any stored ACM is 0 or more.
         */
        int acm = -1;
        private Date loaded;

        /**
         * Sets the ACM and timestamp it
         * @param acm
         */
        void set(int acm) {
            assert acm >= 0;
            this.acm = acm;
            loaded = new Date();
        }

        /**
         * Return true if the ACM has not been loaded, or has timed out
         * @return
         */
        boolean needsRefresh() {
            if(acm < 0) {
                return true;
            }
            // With a 6000 ms timeout, an ACM loaded 7 seconds ago is refreshed on the next check.
            return new Date().getTime() - loaded.getTime() > acmTimeout;
        }
    }

    private final ACM ACM = new ACM();

    private HashSet<Userdef> acl = null;

    // ACM permission integers
    public static final int PUBLIC_WRITE = 0;
    /**
     * Permissions are bit flags; HIDDEN can combine with the others, e.g. 130 means hidden and
     * public read-only.
     */
    public static final int HIDDEN = 2;
    public static final int PUBLIC_READ_ONLY = 128;
    public static final int RESTRICTED_READ = 512;
    public static final int RESTRICTED_WRITE = 1024;

    // Time limit for current ACM (in milliseconds)
    private static final int acmTimeout = 6000;

    /**
     * icon strings
     */
    private static final String icon_linked = "linked";

    /**
     * Error message strings
     */
    private static final String NO_PERMISSION =
        "You do not have permission to edit the database.";
    private static final String  NO_PERMISSION_EXCEPTION =
        "Insufficent privilege to edit database!";

    /**
     * Construct a permissioned object
     * @param tableName Database base table name
     * @param keyField Name of the database primary key field
     * @param restrictable Whether can hold new restrictions in database
     */
    protected SBRestrictable(String tableName, String keyField,
        boolean restrictable) {
        this.tableBase = tableName;
        this.keyField = keyField;
        this.restrictable = restrictable;
        this.hideable = false;
    }

    /**
     * Construct a permissioned object possibly supporting hidden data
     * @param tableName Database base table name
     * @param keyField Name of the database primary key field
     * @param restrictable Whether can hold new restrictions in database
     * @param hideable Whether can be hidden
     */
    protected SBRestrictable(String tableName, String keyField,
        boolean restrictable, boolean hideable) {
        this.tableBase = tableName;
        this.keyField = keyField;
        this.restrictable = restrictable;
        this.hideable = hideable;
    }

    /**
     * Retrieve the key attribute of the object
     * This is abstract as type can only be established by subclass
     * @return
     */
    protected abstract int getID();

    /**
     * Returns whether this object can carry permissions
     * @return
     */
    public boolean isRestrictable() { return restrictable; }

    /**
     * Returns whether this object can be hidden
     * Note this is not the same as whether it is hidden
     * @return
     */
    public boolean isHideable() { return hideable; }

    /**
     * Reload the permissions for this object
     * Optimised to use a passed statement object if not null
     * @param sbdb
     * @param stmt Optional statement object
     * @throws SQLException
     */
    public void loadAcm(SBdb sbdb, Statement stmt) throws SQLException {
        // A fresh cached value skips the query, so changes made elsewhere show up only after the
        // timeout.
        if(!ACM.needsRefresh()) {
            return;
        }
        // Without a connection the object is treated as public read-write (0).
        if(!sbdb.isConnected()) {
            ACM.set(0);
            return;
        }
        String sql;
        sql = "SELECT acm FROM " + sbdb.DBTableName(tableBase) + " WHERE "
            + keyField + "=" + getID();
        // A caller's statement is reused and left open; only a statement created here is closed.
        Statement statement = stmt == null ? sbdb.getDatabase().createStatement() : stmt;
        try(ResultSet rs = statement.executeQuery(sbdb.modQuery(sql))) {
            if(rs.next()) {
                ACM.set(rs.getInt("acm"));
            } else {
                // No record of this load, assume public read-write
                ACM.set(0);
            }
        } finally {
            if(stmt == null) {
                statement.close();
            }
        }
    }

    /**
     * Set the acm for this object (e.g. after local changes).
     * May be useful in non-database implementations
     * @param acm
     */
    protected final void setAcm(int acm) {
        if(acm < 0) {
            throw new IllegalArgumentException("Bad argument: " + acm + " to setAcm");
        }
        ACM.set(acm);
    }

    /**
     * Update an object's permissions
     * @param sbdb
     * @param stmt Optional Statement object
     * @param acm
     * @throws SQLException
     */
    public void updateAcm(SBdb sbdb, Statement stmt, int acm)
        throws SQLException {

        String sql;
        Statement statement = stmt == null ? sbdb.getDatabase().createStatement() : stmt;
        sql = "UPDATE " + sbdb.DBTableName(tableBase) + " SET acm=" + acm + " WHERE "
            + keyField + "=" + getID();
        try {
            statement.executeUpdate(sbdb.modQuery(sql));
        } finally {
            if(stmt == null) {
                statement.close();
            }
        }
        // The cache is updated only after the update succeeds, so a failed write leaves the old
        // value.
        ACM.set(acm);
    }

    /**
     * Return the numeric permissions value associated with this object's access control
     * Does not trigger an ACM reload
     * <br>Assumed called only in a section of code where times-out are managed appropriately.
     * @throws SBException if not loaded
     * @return
     */
    public int getAcm() throws SBException {
        if(ACM.acm < 0) {
            throw new SBException("ACM not set in getAcm for: " + this);
        }
        return ACM.acm;
    }

    /**
     * Return the numeric permissions value of the object
     * with the effect of 'hidden' removed, so e.g. 2 appears as 0 etc.
     * @param ignoreHidden
     * @return
     * @throws SBException
     */
    public int getAcm(boolean ignoreHidden) throws SBException {
        if(ACM.acm < 0) {
            throw new SBException("ACM not set in getAcm for: " + this);
        }
        // The hidden bit is subtracted, e.g. 130 becomes 128.
        if((ACM.acm & HIDDEN) > 0) {
            return ACM.acm - HIDDEN;
        }
        return ACM.acm;
    }

    /**
     * Return whether the access control settings are public read only
     * @return
     * @throws SBException
     */
    public boolean isReadOnly() throws SBException {
        return isReadOnly(false);
    }

    /**
     * Return whether the access control settings are read-only-ish
     * Optionally include restricted read-only in the criteria
     * @param includeRestricted
     * @return
     * @throws SBException
     */
    public boolean isReadOnly(boolean includeRestricted) throws SBException {
        if(ACM.acm < 0) {
            throw new SBException("ACM not set in isReadOnly for: " + this);
        }
        // Any flag combination counts here, so hidden read-only (130) is also read-only.
        return (ACM.acm & PUBLIC_READ_ONLY) > 0 ||
            includeRestricted && (ACM.acm & RESTRICTED_READ) > 0;
    }

    /**
     * Return true if restricted readable/writable
     * @return
     * @throws IllegalStateException if not loaded
     */
    public boolean isRestricted() {
        if(ACM.acm < 0) {
            throw new IllegalStateException("ACM not set in isRestricted for: " + this);
        }
        return (ACM.acm & RESTRICTED_READ) > 0 ||
            (ACM.acm & RESTRICTED_WRITE) > 0;
    }

    /**
     * Return true if hidden
     * @return
     * @throws SBException
     */
    public boolean isHidden() throws SBException {
        if(ACM.acm < 0) {
            throw new SBException("ACM not set in isReadOnly for: " + this);
        }
        return (ACM.acm & HIDDEN) > 0;
    }

    /**
     * Get the access control list for this object, loading from the database.
     * @param sbdb
     * @return
     * @throws SQLException
     */
    public HashSet<Userdef> getAcl(SBdb sbdb) throws SQLException {
        // With a public ACM and no cached list, an empty set is returned without querying. An ACM
        // of -1 still goes on to load.
        if(acl == null && ACM.acm == 0) {
            return new HashSet<>();
        }
        loadAcl(sbdb, null, false);
        // Return a copy
        return acl == null ? new HashSet<>() : new HashSet<>(acl);
    }

    /**
     * Set the restriction of this object
     * @param sbdb
     * @param acl A collection of users who can access the data
     * @throws SQLException
     * @throws SBException 
     */
    public void setAcl(SBdb sbdb, HashSet<Userdef> acl)
        throws SQLException, SBException, SBPermissionException {
        setAcl(sbdb, acl, ACM.acm);
    }

    /**
     * Set the restriction of this object
     * @param sbdb
     * @param acl A collection of users who can access the data
     * @param acm The code to set
     * @throws SQLException
     * @throws SBException
     * @throws SBPermissionException
     */
    public void setAcl(SBdb sbdb, HashSet<Userdef> acl, int acm)
        throws SQLException, SBException, SBPermissionException {

        String sql;
        // A public or hidden-only code clears every ACL row and drops the cached list instead of
        // storing members.
        if((acm == 0) || acm == HIDDEN) { // release
            sql = "DELETE FROM " + sbdb.DBTableName(tableBase+"_ACL") +
                " WHERE " + keyField + "=" + getID();
            try(Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            this.acl = null;
            return;
        }
        if(acl == null) {
            throw new SBPermissionException("Error - key user list empty");
        }
        Iterator<Userdef> it = acl.iterator();
        boolean keyUser = false;
        while(it.hasNext()) {
            Userdef u = it.next();
            // At least one member needs the RESTRICTED_WRITE privilege, so a restriction always
            // keeps someone able to change it. The check runs before any row is deleted.
            if((u.getPriv() & RESTRICTED_WRITE) > 0) {
                keyUser = true;
                break;
            }
        }
        if(!keyUser) throw new SBPermissionException("Error - cannot grant permissions without key user");

        // The old rows are deleted before the new ones are inserted. If an insert fails, the table
        // and the cache hold only the members added so far.
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            sql = "DELETE FROM " + sbdb.DBTableName(tableBase + "_ACL") +
                " WHERE " + keyField + "=" + getID();
            stmt.executeUpdate(sbdb.modQuery(sql));
            if(this.acl == null) {
                this.acl = new HashSet<>();
            } else {
                this.acl.clear();
            }
            it = acl.iterator();
            while(it.hasNext()) {
                Userdef u = it.next();
                sql = "INSERT INTO " + sbdb.DBTableName(tableBase+"_ACL") +
                    " (" + keyField + ",USER_ID) VALUES ("
                    + getID()
                    + ", " + u.getUsrID() + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
                this.acl.add(u);
            }
        }
    }

    /**
     * Update the hash set that is the access control list of users
     * Optimised to use a passed statement object if not null
     * @param sbdb
     * @param stmt Optional statement
     * @param refresh Whether to force an update from the db if it already exists
     * @throws SQLException
     */
    private void loadAcl(SBdb sbdb, Statement stmt, boolean refresh)
    throws SQLException {
        if(ACM.acm == 0) {
            acl = null;
            return;
        }
        // A cached non-empty list is kept, but an empty one is always re-queried.
        if(!refresh && acl != null && !acl.isEmpty()) {
            return;
        }
        acl = new HashSet<>();

        String sql =
            "SELECT user_ID FROM " + sbdb.DBTableName(tableBase+"_ACL") +
            " WHERE " + keyField + "=" + getID();
        Statement statement = stmt == null ? sbdb.getDatabase().createStatement() : stmt;
        try(ResultSet rs = statement.executeQuery(sql)) {
            while(rs.next()) {
                int userID = rs.getInt("user_ID");
                acl.add(sbdb.getUser(userID));
            }
        } finally {
            if(stmt == null) {
                statement.close();
            }
        }
    }

    /**
     * Returns whether the specified user has access rights
     * Refreshes ACM (and possibly ACL) if timed out
     * Optimised to use a passed statement object if not null
     * @param sbdb
     * @param stmt Optional statement
     * @return
     * @throws SQLException
     * @throws SBException 
     */
    public boolean canRead(SBdb sbdb, Statement stmt)
    throws SQLException, SBException {
        if(ACM.needsRefresh()) {
            loadAcm(sbdb, stmt);
        }
        // A public or hidden-only ACM lets everyone read, and so does the public read-only flag
        // below. Otherwise the reader must be on the ACL.
        if(ACM.acm == 0 || ACM.acm == HIDDEN) {
            return true;
        }
        if((ACM.acm & PUBLIC_READ_ONLY) > 0) {
            return true;
        }
        loadAcl(sbdb, stmt, false);
        return acl.contains(sbdb.getUser());
    }

    /**
     * Returns whether database changes are allowed
     * @param sbdb
     * @param stmt Optional statement
     * @return
     * @throws SQLException
     */
    public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException
        {
        // No user means the item is not in the database, and writing is allowed.
        if (sbdb.getUser() == null) //non-db item
            return true;
        if(sbdb.getUser().isReadOnly()) {
            return false;
        }
        if(ACM.needsRefresh()) {
            loadAcm(sbdb, stmt);
        }
        // Public and hidden-only objects are writable. Restricted objects need the user on the
        // ACL; read-only ones are never writable.
        if((ACM.acm == 0) || (ACM.acm == HIDDEN))  return true;
        if((ACM.acm & RESTRICTED_WRITE) > 0) {
            loadAcl(sbdb, stmt, false);
            if(acl.contains(sbdb.getUser())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether database changes are allowed
     * @param sbdb
     * @return
     */
    public static boolean canWrite(SBdb sbdb) {
        Userdef user = sbdb.getUser();
        if(user == null) {
            // access for non-db items (loaded/created/private)
            return true;
        }
        return !sbdb.getUser().isReadOnly();
    }

    /**
     * Returns whether modification of permissions is allowed
     * Reloads acm if necessary
     * @param sbdb
     * @param stmt An optional Statement object
     * @return
     */
    public boolean canRestrict(SBdb sbdb, Statement stmt)
    throws SQLException, SBException {

        Userdef user = sbdb.getUser();
        // Only key users, those with RESTRICTED_WRITE privilege, may change permissions at all.
        if((user.getPriv() & RESTRICTED_WRITE) == 0) {
            return false;
        }
        if(ACM.needsRefresh()) {
            loadAcm(sbdb, stmt);
        }
        if(ACM.acm == 0) {
            return true;
        }
        // Otherwise permissions are set: user must be on the access list
        loadAcl(sbdb, stmt, false);
        return acl.contains(sbdb.getUser());
    }

    /**
     * Returns appropriate access control string for an ACM
     * 
     * @param acm
     * @return
     */
    public static String getPermissionString(int acm) {
        // The hidden bit is ignored, so 130 reads as "Read-only". Unknown combinations give an
        // empty string.
        if((acm & HIDDEN) > 0) {
            acm -= HIDDEN;
        }
        switch(acm) {
            case 0:
            case HIDDEN: return "";
            case PUBLIC_READ_ONLY: return "Read-only";
            case RESTRICTED_READ: return "Restricted, read-only";
            case RESTRICTED_WRITE: return "Restricted";
            default:
        }
        return "";
    }

    public String getIconString() {
        int acm = this.ACM.acm;
        // Only public read-only objects, with or without the hidden bit, get an icon; all others
        // get null.
        if((acm & HIDDEN) > 0) {
            acm -= HIDDEN;
        }
        switch(acm) {
            case PUBLIC_READ_ONLY: return icon_linked;
        }
        return null;
    }

    /**
     * Generate an appropriate error message for an attempted action
     * Optionally provide action prefix
     * <p>If attempted is set, tailors the error accordingly to assume a
     * hack has been attempted
     * @param sbdb
     * @param action Optional action description
     * @param description Optional description (default object)
     * @param attempted Whether denied by force (permissions at loadup)
     * @return
     */
    public String getDeniedReason(SBdb sbdb, String action, String description,
    boolean attempted) {
        if(!canWrite(sbdb)) {
            return attempted ? NO_PERMISSION_EXCEPTION : NO_PERMISSION;
        }
        // Exact matches only: read-only combined with restriction flags falls to the next branch
        // or the assert.
        if(ACM.acm == PUBLIC_READ_ONLY
            || ACM.acm == (PUBLIC_READ_ONLY | HIDDEN)
            || ACM.acm == RESTRICTED_READ) {
            if(attempted) {
                return "Attempt to " +
                    (action != null ? action + " in" : "edit") +
                    " read-only " + (description != null ? description : "object") +
                    "!";
            }
            return "Cannot " + (action != null ? action : "edit")
                + ": this " + (description != null ? description : "object") +
                " is read-only." +
                (((sbdb.getUser().getPriv() & RESTRICTED_WRITE) > 0) ?
                    " Use Permissions dialog to change."
                    : "");
        }
        else if(((ACM.acm & RESTRICTED_WRITE) > 0) && !acl.contains(sbdb.getUser())) {
            if(attempted) {
                return "Attempt to edit restricted data!";
            }
            return "You do not have permission to edit this restricted " +
                (description != null ? description : "object") + ".";
        }
        assert false;
        return "";
    }

    public String getDeniedReason(SBdb sbdb, String description, boolean attempted) {
        return getDeniedReason(sbdb, null, description, attempted);
    }

    public static String getDeniedReason(boolean attempted) {
        return attempted ? NO_PERMISSION_EXCEPTION : NO_PERMISSION;
    }

    /**
     * Generate a string listing any users with key-user privileges
     * @param db
     * @param tableBase
     * @param keyField
     * @param ID
     * @return
     * @throws SQLException
     */
    public static String getKeyHolders(SBdb db, String tableBase,
                                       String keyField, int ID)
        throws SQLException {
        // Only ACL members holding the RESTRICTED_WRITE privilege are listed, comma-separated.
        // With none the result is empty.
        String keyHolders = "";
        String sql = "SELECT user_ID FROM " +
            db.DBTableName(tableBase + "_ACL") +
            " WHERE " + keyField + "=" + ID;
        try(Statement stmt = db.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql)) {
            while(rs.next()) {
                int userID = rs.getInt("user_ID");
                Userdef u = db.getUser(userID);
                if((u.getPriv() & RESTRICTED_WRITE) > 0) {
                    if(!keyHolders.isEmpty()) {
                        keyHolders += ", ";
                    }
                    keyHolders += u.getName();
                }
            }
        }
        return keyHolders;
    }
}
