package model2_1;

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
 * Super class to provide access control for protected objects. Every protected
 * object is associated with an Access Control Mask (ACM) that represents
 * permission for all users to either read or write the object.
 * Restricted objects have both ACM and ACL (Access Control List). The ACL
 * is held in a table named after the object's table with the suffix "_ACL".
 *
 * @see model2_1.Sample
 * @see model2_1.Smpdtl
 * @see Userdef
 */

public abstract class SBRestrictable extends SBObservable {

    /**
     * Caches the mask with its load time; -1 marks "never loaded", which forces the first refresh
     * and makes getAcm and isReadOnly throw.
     */
    private static class ACM {
        int acm = -1;
        private Date loaded;
        void set(int acm) {
            assert acm >= 0;
            this.acm = acm;
            loaded = new Date();
        }
        /**
         * Stale after 6000 ms, the same value as acmTimeout, which is declared but not read here;
         * a mask of -1 is always stale.
         */
        boolean needsRefresh() {
            if (acm < 0 )
                return true;
            else
                return (new Date().getTime() - loaded.getTime()) > 6000 ?
                     true : false;
        }
    }
    private final String tableBase;
    private final String keyField;
    private final boolean restrictable;
    private final ACM ACM = new ACM();
    private HashSet<Userdef> acl = null;

    // Access Control Mask bits. Note that PUBLIC_WRITE = 0, ie all other bits off.
    public static final int PUBLIC_WRITE     = 0x0000;
    public static final int PUBLIC_READ_ONLY = 0x0080;
    public static final int RESTRICTED_READ = 0x0200;
    /**
     * RESTRICTED_WRITE is 0x0400, one bit above RESTRICTED_READ.
     */
    public static final int RESTRICTED_WRITE = RESTRICTED_READ << 1;

    private static final int acmTimeout = 6 * 1000;
    private static final String icon_linked = "linked";
    private static final String NO_PERMISSION = "You do not have permission to edit the database.";
    private static final String NO_PERMISSION_EXCEPTION = "Insufficent privilege to edit database!";

    /**
     * This protected constructer is only invoked by subclasses.
     *
     * @param tableName  The table containing the ACM data for this object
     * @param keyField The key field for the table
     * @param restrictable true if users can set permissions for objects of this class
     */
    protected SBRestrictable(String tableName, String keyField, boolean restrictable) {
        tableBase = tableName;
        this.keyField = keyField;
        this.restrictable = restrictable;
    }
    
    protected abstract int getID();

    public boolean isRestrictable() { return restrictable; }
    
     /**
     * Reads the ACM mask  to determine how the object
     * is restricted, if the cached value needs refreshing. The ACM is set
     * to 0 if the database is not connected or if no record is found.
     * 
     * @param sbdb The Stratabugs database which has the connection this object
     * @param stmt A read Statement on that connection, or null to use a new one.
     * @throws SQLException
     */

    public void loadAcm(SBdb sbdb, Statement stmt) throws SQLException {
        // Does nothing while the cached mask is younger than the timeout, so repeated permission
        // checks cost no query.
        if (ACM.needsRefresh()) {

            // With no connection the object is treated as unrestricted, mask 0.
            if (!sbdb.isConnected()) {
                ACM.set(0);
                return;
            }

            String sql = "SELECT acm FROM " + sbdb.DBTableName(tableBase) + " WHERE "+ keyField + "=" + getID();
            // A caller-supplied statement is borrowed and left open; only one created here is
            // closed in the finally block.
            Statement statement = (stmt == null) ? sbdb.getDatabase().createStatement() : stmt;
            try (ResultSet rs = statement.executeQuery(sbdb.modQuery(sql))) {
                if (rs.next()) {
                    // A missing row also yields mask 0, so an object with no ACM record reads as
                    // public write.
                    ACM.set(rs.getInt("acm"));
                } else {
                    ACM.set(0);
                }
            } finally {
                if (stmt == null)
                    statement.close();
            }
        }
    }

    /**
     * Sets only the cache and resets its load time; nothing is written to the database.
     */
    protected final void setAcm(int acm ) {
        if (acm >=0 )
            ACM.set(acm);
        else
            throw new IllegalArgumentException("Bad argument: " + acm + " to setAcm");	       
    }

    public void updateAcm(SBdb sbdb, Statement stmt, int acm) throws SQLException {
        Statement statement = (stmt == null) ? sbdb.getDatabase().createStatement() : stmt;
        String sql = "UPDATE " + sbdb.DBTableName(tableBase) + " SET acm=" +
                acm + " WHERE " + keyField + "=" + getID();
        try {
            statement.executeUpdate(sbdb.modQuery(sql));
        } finally {
            if (stmt == null)
                statement.close();
        }
        // The cache is updated only after the UPDATE returns, so a failed update leaves the old
        // mask in memory.
        ACM.set(acm);
    }

    public int getAcm() throws SBException { 
         if (ACM.acm >= 0)
            return ACM.acm;
         else
            throw new SBException("ACM not set in getAcm for: " + this);
       
    }
    
    public boolean isReadOnly() throws SBException {
         if (ACM.acm >= 0)
            return (ACM.acm == PUBLIC_READ_ONLY);
         else
            throw new SBException("ACM not set in isReadOnly for: " + this);
    }

    /**
     * If the acl is already in memory, it is read directly from there, else from db.
     * @param sbdb from which to read acl
     * @return (a copy of) the acl of this restricted object.
     * @throws SQLException
     */
    public HashSet<Userdef> getAcl(SBdb sbdb) throws SQLException {
        // A public object whose list was never loaded gives an empty set without touching the
        // database.
        if (acl == null && ACM.acm == 0)
            return new HashSet<>();
        
        loadAcl(sbdb, null, false);
        // Returns a copy, so callers cannot change the cached list.
        return (acl == null) ? new HashSet<>() : new HashSet<>(acl);
    }

    public void setAcl(SBdb sbdb, HashSet<Userdef> acl) throws SQLException, SBException, SBPermissionException { 
        setAcl(sbdb, acl, ACM.acm);
    }


    /**
     * Saves a new ACL for the object to the database. If acm is positive the
     * list must contain at least one user with privilege bit 0x400 set;
     * otherwise the stored ACL is removed.
     *
     * @param sbdb
     * @param acl: the new access control list
     * @param acm
     * @throws SQLException
     * @throws SBPermissionException if no key user is in the list
     */
    public void setAcl(SBdb sbdb, HashSet<Userdef> acl, int acm) throws SQLException, SBException, SBPermissionException {
  
        // Any positive mask means the object is restricted and must keep a user with bit 0x400, so
        // someone can still change its permissions.
        if (acm > 0) {
            Iterator<Userdef> it = acl.iterator();
            boolean keyUser = false;
            while (it.hasNext()) {
                Userdef u = it.next();
                if ((u.getPriv() & 0x400) > 0) {
                    keyUser = true;
                    break;
                }
            }
            // Thrown before any table change, so an invalid list leaves both the database and the
            // cache unchanged.
            if (!keyUser)
                throw new SBPermissionException("Error - cannot grant permissions without key user");

             // Old rows are deleted first and the whole list is inserted again; the cache is
             // rebuilt alongside, so it ends up matching what was written.
             try (Statement stmt = sbdb.getDatabase().createStatement()) {
                 String sql = "DELETE FROM " + sbdb.DBTableName(tableBase + "_ACL") + " WHERE " + keyField + "=" + getID();
             stmt.executeUpdate(sbdb.modQuery(sql));


            if (this.acl == null) {
                this.acl = new HashSet<>();
            } else {
                this.acl.clear();
            }
            it = acl.iterator();
            while (it.hasNext()) {
                Userdef u = it.next();
                sql = "INSERT INTO " + sbdb.DBTableName(tableBase + "_ACL") +
                        " (" + keyField + ",USER_ID) VALUES (" + getID() + ", " + u.getUsrID() + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
                this.acl.add(u);
            }
            }
            return;
        }

            // Mask 0 or below: the stored list is removed and the cache is set to null, so the
            // next load reads again.
            String sql = "DELETE FROM " + sbdb.DBTableName(tableBase + "_ACL") + " WHERE " + keyField + "=" + getID();
             try (Statement stmt = sbdb.getDatabase().createStatement()) {
             stmt.executeUpdate(sbdb.modQuery(sql));
            }
            this.acl = null;

        }


    /**
     * Reads the acl for the object from the database, unless it is
     * already loaded and refresh is false.
     * @throws SQLException
     */
    private void loadAcl(SBdb sbdb, Statement stmt, boolean refresh) throws SQLException {
        // Public objects keep no list; acl stays null.
        if (ACM.acm == 0) {
            acl = null;
            return;
        }

        // An empty cached list is re-read as well, so an empty result is queried again on every
        // call.
        if (refresh || acl == null || acl.isEmpty() ) {
            acl = new HashSet<>();
        } else {
            return;
        }

        String sql = "SELECT user_ID FROM " + sbdb.DBTableName(tableBase + "_ACL") + " WHERE " + keyField + "=" + getID();
        Statement statement = (stmt == null) ? sbdb.getDatabase().createStatement() : stmt;
        // Unlike the other queries this one is not passed through modQuery.
        try (ResultSet rs = statement.executeQuery(sql)) {
        while (rs.next()) {
            int userID = rs.getInt("user_ID");
            acl.add(sbdb.getUser(userID));
        }
        } finally {
            if (stmt == null)
                statement.close();
        }
    }

    /**
     * Data can be read by anyone if not restricted. Otherwise
     * reading requires either PUBLIC_READ_ONLY bit set in ACM
     * or the user in the ACL for this object.
     * 
     * @param sbdb The SBugs database in which we read
     * @return true if the data may be read by sbdb.user, else false.
     */
    public boolean canRead(SBdb sbdb, Statement stmt) throws SQLException, SBException {
        if (ACM.needsRefresh())
            loadAcm(sbdb, stmt);

        // Mask 0 means public write, so anyone may read.
        if (ACM.acm == 0)
            return true;

        // Any mask with the read-only bit set can be read by everyone, whatever the restriction
        // bits are.
        if ((ACM.acm & PUBLIC_READ_ONLY) > 0)
            return true;

        loadAcl(sbdb, stmt, false);
        return acl.contains(sbdb.getUser());
        
    }

    /**
     * Data is editable if there is no user or if it is not restricted;
     * readonly users can never edit. Restricted data is editable only
     * by users in the acl.
     * @param sbdb The SBugs database in which we read
     * @return true if the data may be edited by sbdb.user, else false.
     */
    public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException {
        // With no logged-in user, writing is allowed.
        if (sbdb.getUser() == null)
            return true;

        if (sbdb.getUser().isReadOnly())
            return false;

        if (ACM.needsRefresh())
            loadAcm(sbdb, stmt);

        if (ACM.acm == 0)
            return true;

        // Only the restricted-write bit grants list members write access; a mask of
        // RESTRICTED_READ or PUBLIC_READ_ONLY alone falls through to false.
        if ((ACM.acm & RESTRICTED_WRITE) > 0) {
            loadAcl(sbdb, stmt, false);
            if (acl.contains(sbdb.getUser()))
                return true;
        }

        return false;
    }

    /**
     * Checks only whether the current user is allowed to edit the database.
     * @param sbdb The SBugs database in which we read
     * @return true if there is no user or the user is not readonly.
     */
    public static boolean canWrite(SBdb sbdb) {
        Userdef user = sbdb.getUser();
        if (user == null)
            return true;

        return !sbdb.getUser().isReadOnly();
    }

    /**
     * Only users with privilege bit 0x400 can edit the permissions of an object,
     * and for restricted objects they must also be in the acl.
     * @param sbdb
     * @param stmt as per other call of this name (useful in subclasses)
     * @return true if sbdb.user may change the permissions of this object
     * @throws SQLException
     */
    public boolean canRestrict(SBdb sbdb, Statement stmt) throws SQLException, SBException {
        Userdef user = sbdb.getUser();
        // sbdb.getUser() is dereferenced directly, so a call with no user throws
        // NullPointerException.
        if ((user.getPriv() & 0x400) == 0)
            return false;

        if (ACM.needsRefresh())
            loadAcm(sbdb, stmt);

        if (ACM.acm == 0)
            return true;

        loadAcl(sbdb, stmt, false);
        return acl.contains(sbdb.getUser());
    }

    /**
     * Compares the exact mask value, so combined bits get the empty string, the same as public
     * write.
     */
    public static String getPermissionString(int acm) {
        switch (acm) {
            case PUBLIC_WRITE:
            default:
                return "";
            case PUBLIC_READ_ONLY:
                return "Read-only";
            case RESTRICTED_READ:
                return "Restricted, read-only";
            case RESTRICTED_WRITE:
                return "Restricted";
        }
    }

    public String getIconString() {
        switch (ACM.acm) {
            // 128 is PUBLIC_READ_ONLY.
            case 128:
                return icon_linked;
            default:
                return null;
        }
    }

    public String getDeniedReason(SBdb sbdb, String action, String description, boolean attempted) {
        // A read-only user, or one the database-wide check refuses, gets the general message
        // before any check on this object.
        if (!canWrite(sbdb)) 
            return attempted? NO_PERMISSION_EXCEPTION : NO_PERMISSION;
        
        // Compares against the exact value of PUBLIC_READ_ONLY. The hint about the Permissions
        // dialog is shown only to users with bit 0x400.
        if (ACM.acm == 128) {
         if (attempted)
            return "Attempt to " + ((action != null)? action + " in" : "edit") +
                " read-only " + ((description != null)? description : "object") + "!";
        else
            return "Cannot " + ((action != null)? action : "edit") + ": this " +
                ((description != null)? description : "object") + " is read-only." +
                ((sbdb.getUser().getPriv() & 0x400 ) > 0 ?
                " Use Permissions dialog to change." : "");
        } else if ((ACM.acm & RESTRICTED_WRITE) > 0 && !acl.contains(sbdb.getUser())) {
            if (attempted)
                return "Attempt to edit restricted data!";
            else
                return "You do not have permission to edit this restricted " + 
                    ((description != null)? description : "object") + ".";
        }
       
        // Reached only if the call was made for an object the user may edit.
        assert false;
        return "";     
    }
    
    public String getDeniedReason(SBdb sbdb, String description, boolean attempted) {
        return getDeniedReason(sbdb, null, description, attempted);
    }
    
    public static String getDeniedReason(boolean attempted) {
        return attempted?NO_PERMISSION_EXCEPTION : NO_PERMISSION;
    }
}
