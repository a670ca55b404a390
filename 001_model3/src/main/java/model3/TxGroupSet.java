/*
 * Models a named set of taxon groups that is either mirrored in a connected database (GROUPSET
 * rows plus SETMBR membership rows) or held in a disconnected workspace, with sbdb.isConnected()
 * deciding which operations are allowed. Sets come from stored row values (loadAll), from a
 * new-set constructor that writes itself through store(), or from the private reload constructor
 * that refresh() uses to spot added, changed and deleted rows. Member group IDs are loaded lazily
 * by loadGroups and resolved to TxGroup objects through sbdb.getTxGroup. Changes reach observers
 * through the inherited setChanged/notifyObservers, and updateStatus compares a workspace set with
 * its linked counterpart.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;
import model3.project.ProjectMember;
import com.valdetix.model3.user.Userdef;

/**
 * A collection of groups that behaves as an observable for the program controller.
 * 
 */
public class TxGroupSet extends SBRestrictable implements Comparable, ProjectMember, SbugsLink,SbugsStatus {
    /**
     * Never null after construction; its isConnected() flag decides whether a method queries the
     * database, writes to it or refuses to run.
     */
    private final SBdb sbdb;
    private final int grpSetID;
    private String name;
    /**
     * Null means the members are not loaded yet, while an empty set means loaded with no members.
     * Insertion order is the stored group order, which store and update write as group_no 1, 2,
     * ... and which compareGroups reads.
     */
    private LinkedHashSet<Integer> grpIDs = null;
    private Audit audit = new Audit();
    private int projID;
    private boolean isOrdered;
    private String descr;
    /**
     * Stays NOTSTORED until updateStatus recomputes it.
     */
    private Color status = NOTSTORED;
    /**
     * Counterpart set that updateStatus compares member by member.
     */
    private TxGroupSet link;

    @Override
    public TxGroupSet getLink() {
        return link;
    }

    public void setLink(TxGroupSet link) {
        this.link = link;
    }

    /**
     * Creates a set from stored values without touching the database
     */
    TxGroupSet(SBdb sbdb, int ID, String name, int projID, String descr, Audit audit, boolean isOrdered) {
        super("GROUPSET", "GRPSET_ID", false);
        if (sbdb == null) throw new IllegalArgumentException("Attempt to create group set with no data model");
        if (ID <= 0) throw new IllegalArgumentException("Attempt to create group set with illegal ID: " + ID);
        this.sbdb = sbdb;
        this.grpSetID = ID;
        this.name = name;
        this.projID = projID;
        // Whitespace-only descriptions become null, so "  " and an absent description are stored
        // and compared the same way.
        if (descr != null && (descr = descr.trim()).isEmpty()) descr = null;
        this.descr = descr;
        // Uses the caller's Audit object itself, replacing the field's default instance.
        this.audit = audit;
        this.isOrdered = isOrdered;
    }

    TxGroupSet(SBdb sbdb, String name, LinkedHashSet<Integer> groupIDs, int setID, int projID, String descr,
            boolean isOrdered) throws SQLException, SBException, SBPermissionException {
        super("GROUPSET", "GRPSET_ID", false);
        if (sbdb == null) throw new IllegalArgumentException("Attempt to create group set with no data model");
        if (setID <= 0) throw new IllegalArgumentException("Attempt to create group set with illegal ID: " + setID);
        this.sbdb = sbdb;
        this.grpSetID = setID;
        this.name = name;
        this.grpIDs = groupIDs;
        this.projID = projID;
        if (descr != null && (descr = descr.trim()).isEmpty()) descr = null;
        this.descr = descr;
        this.isOrdered = isOrdered;
        // When connected, store() iterates groupIDs, so callers must pass a non-null set; acm is
        // reset to 0 only after the row has been written.
        if (sbdb.isConnected()) store();
        setAcm(0);
    }

    /**
     * Used by refresh. grpIDs stays null so members load lazily later, and isOrdered stays false
     * until loadGroups sees a positive group_no.
     */
    private TxGroupSet(SBdb sbdb, int ID) throws SQLException {
        super("GROUPSET", "GRPSET_ID", false);
        this.sbdb = sbdb;
        this.grpSetID = ID;
        String sql = "SELECT name,descr,proj_id," + Audit.sqlFieldString()
                + ",acm FROM " + sbdb.DBTableName("GROUPSET") + " WHERE grpset_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // A key matches at most one row; if nothing matches, name, descr and projID keep their
            // defaults.
            while (rs.next()) {
                this.name = rs.getString("name");
                this.descr = rs.getString("descr");
                this.projID = rs.getInt("proj_id");
                this.audit = new Audit(rs);
                setAcm(rs.getInt("acm"));
            }
        }
    }

    /**
     * Copy from database, gets groups as well
     * 
     * @throws SQLException
     * @throws SBException
     */
    static TxGroupSet copyToWorkspace(SBdb ws, TxGroupSet dbSet) throws SQLException, SBException {
        // The target model must be a disconnected workspace and the source must be connected; any
        // other pairing is rejected before anything is read.
        if (ws.isConnected() || !dbSet.sbdb.isConnected())
            throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
        // Loads member IDs first so the copy below has a populated set to duplicate.
        dbSet.loadGroups();
        // The workspace copy keeps the database ID but gets project ID 0.
        TxGroupSet set = new TxGroupSet(ws, dbSet.grpSetID, dbSet.name, 0, dbSet.descr, new Audit(dbSet.audit),
                dbSet.isOrdered);
        dbSet.audit.fillWorkspace(dbSet.sbdb, ws);
        set.setAcm(0);
        // A new LinkedHashSet, so later workspace edits do not change the database set's
        // membership, while group order is kept.
        set.grpIDs = new LinkedHashSet<Integer>(dbSet.grpIDs);
        return set;
    }

    /**
     * @return a new list containing the groups in this set
     * @throws SQLException
     */
    public List<TxGroup> getGroups() throws SQLException {
        // On a workspace set with null grpIDs, loadGroups only creates an empty set and runs no
        // query.
        if (grpIDs == null) loadGroups();
        List<TxGroup> groups = new LinkedList<TxGroup>();
        for (int grpId : grpIDs) {
            groups.add(sbdb.getTxGroup(grpId));
        }
        // Unordered sets are sorted by TxGroup's natural order; ordered sets keep stored order.
        if (!isOrdered) {
            Collections.sort(groups);
        }
        return groups;
    }

    /**
     * @return the name of this group set
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * @return the groupSetID
     */
    @Override
    public int getID() {
        return this.grpSetID;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the projID
     */
    @Override
    public int getProjID() {
        return this.projID;
    }

    /**
     * @return the isOrdered
     */
    public boolean isOrdered() {
        return this.isOrdered;
    }

    /**
     * @return the descr
     */
    public String getDescr() {
        return this.descr;
    }

    /**
     * Loads groups associated with this set from the database.
     * 
     * @throws SQLException
     */
    void loadGroups() throws SQLException {
        // Returns early for ID 0 or a loaded but empty set. A loaded non-empty set is queried
        // again, and re-added IDs keep their original positions because the set ignores
        // duplicates.
        if (grpSetID == 0 || (grpIDs != null && grpIDs.isEmpty())) return;
        if (grpIDs == null) grpIDs = new LinkedHashSet<Integer>();
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement();) {
                String sql = "SELECT grp_id,group_no FROM " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id=" + grpSetID
                        + " ORDER BY group_no";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int grpID = rs.getInt("grp_id");
                    int no = rs.getInt("group_no");
                    // NULL group_no reads as 0, so any one positive number marks the set ordered;
                    // this loop never sets isOrdered back to false.
                    if (no > 0) isOrdered = true;
                    grpIDs.add(grpID);
                }
            }
        }
    }

    /**
     * @return true if a passed taxon is a member of any of the groups in this set
     * @throws SBException
     * @throws SQLException
     */
    public boolean isMember(int specID, int synSchID) throws SBException, SQLException {
        // Requires loadGroups or getGroups to have run first.
        if (grpIDs == null)
            throw new SBException("Groups in set: " + this + " not loaded");
        Iterator<Integer> it = grpIDs.iterator();
        while (it.hasNext()) {
            int grpID = it.next();
            TxGroup group = sbdb.getTxGroup(grpID);
            if (group == null)
                throw new SBException("Cannot find group, ID " + grpID + " in set " + this.name);
            // Each group is loaded before it is queried; the loop returns on the first group that
            // contains the taxon.
            group.load();
            if (group.isMember(specID, synSchID)) return true;
        }
        return false;
    }

    /**
     * @return true if the group identified by the passed ID is a member of this set
     */
    public boolean isGroupMember(int grpID) {
        // Assumes member IDs are loaded.
        return (grpIDs.contains(grpID));
    }

    /**
     * Deletes a set from the database
     * 
     * @throws SQLException
     * @throws SBPermissionException
     */
    void delete() throws SQLException, SBPermissionException {
        // Nothing is deleted for ID 0; otherwise write permission is checked before any SQL runs.
        if (grpSetID == 0) return;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt))
                throw new SBPermissionException(getDeniedReason(sbdb, "group set", true));
            // Membership rows go first, then the set row.
            String sql = "DELETE FROM " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id=" + grpSetID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("GROUPSET") + " WHERE grpset_id=" + grpSetID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Updates name - this does not reorganize the composite set, it's a quick update for workspace sets.
     */
    public void updateName(String newName) {
        // Workspace sets only; the new name is trimmed but not checked for uniqueness.
        if (sbdb.isConnected()) throw new IllegalStateException("Attempt to update name of db set");
        this.name = newName.trim();
    }

    /**
     * Updates the set and its member groups in the database
     * 
     * @throws SQLException
     * @throws SBException
     * @throws SBPermissionException
     */
    public void update(String newName, int projID, Collection<TxGroup> groups, boolean isOrdered, String descr)
            throws SQLException, SBException, SBPermissionException {
        if (grpSetID == 0)
            throw new SBException("Cannot update null group set");
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) throw new SBPermissionException(getDeniedReason(sbdb, "group set", true));
            // assure global group sets contain only global groups; project group sets contain only global groups or
            // groups from the same project
            for (TxGroup group : groups) {
                // Example: set projID 0 with group projID 5 is rejected; set projID 3 with group
                // projID 0 is allowed; set projID 3 with group projID 4 is rejected.
                if (projID == 0 && group.getProjID() > 0)
                    throw new IllegalArgumentException("Global group set contains non-global group");
                if (projID > 0 && group.getProjID() > 0 && group.getProjID() != projID)
                    throw new IllegalArgumentException("Project group set contains group from another project");
            }
            // The copied audit is written into the SQL but assigned to this.audit only after all
            // statements succeed, so a failure leaves instance state as it was.
            Audit tempAudit = new Audit(audit);
            // The GROUPSET row is rewritten only if a header field changed, while membership is
            // always rewritten below.
            if (!newName.equals(this.name) || projID != this.projID || this.isOrdered != isOrdered
                    || !SB.equal(this.descr, descr)) {
                String sql = "UPDATE " + sbdb.DBTableName("GROUPSET") + " SET name=" + SB.DBString(newName)
                        + ",descr=" + (descr != null ? SB.DBString(descr) : "NULL") + ",proj_id="
                        + (projID > 0 ? projID : "NULL") + "," + tempAudit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE grpset_id=" + grpSetID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // Membership is replaced wholesale: delete all rows, then insert in collection order.
            String sql = "DELETE FROM " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id=" + grpSetID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            int i = 1;
            Iterator<TxGroup> it = groups.iterator();
            while (it.hasNext()) {
                TxGroup group = it.next();
                sql = "INSERT INTO " + sbdb.DBTableName("SETMBR") + " (grpset_id,grp_id,group_no) VALUES ("
                        + grpSetID + "," + group.getID() + "," + (isOrdered ? i : "NULL") + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
                ++i;
            }
            // update instance data
            this.name = newName;
            this.audit = tempAudit;
            this.projID = projID;
            this.isOrdered = isOrdered;
            this.descr = descr;
            // Rebuilt from the collection's iteration order, matching the group_no values just
            // written.
            this.grpIDs = new LinkedHashSet<Integer>();
            it = groups.iterator();
            while (it.hasNext()) {
                TxGroup group = it.next();
                this.grpIDs.add(group.getID());
            }
        }
        // Only marks the set changed; this method does not call notifyObservers.
        setChanged();
    }

    /**
     * Stores a group set in the database
     * 
     * @throws SQLException
     * @throws SBException
     * @throws SBPermissionException
     * 
     */
    private void store() throws SQLException, SBException, SBPermissionException {
        // Permission is checked before the uniqueness query.
        if (!canWrite(sbdb)) throw new SBPermissionException(getDeniedReason(true));
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Names are compared case-insensitively against global sets and sets in the same
            // project, so "Birds" is rejected if "BIRDS" is already global.
            String sql = "SELECT grpset_id FROM " + sbdb.DBTableName("GROUPSET")
                    + " WHERE ucase(name)=" + SB.DBString(name.toUpperCase()) + " AND (proj_id IS NULL OR proj_id=0 OR proj_id=" + projID + ")";
            // The constructors require a positive ID, so the set's own row is always excluded.
            if (grpSetID > 0) sql += " AND grpset_id <> " + grpSetID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) throw new SBException("Group set name is not unique");

            sql = "INSERT INTO " + sbdb.DBTableName("GROUPSET") + " (grpset_id,name,descr,proj_id," + Audit.sqlFieldString()
                    + ") VALUES (" + grpSetID + "," + SB.DBString(name) + "," + (descr != null ? SB.DBString(descr) : "NULL")
                    + "," + (projID > 0 ? projID : "NULL") + "," + audit.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            // Requires grpIDs to be non-null; members are numbered from 1 only when the set is
            // ordered.
            Iterator<Integer> it = grpIDs.iterator();
            int i = 1;
            while (it.hasNext()) {
                int grpID = it.next();
                sql = "INSERT INTO " + sbdb.DBTableName("SETMBR") + " (grpset_id,grp_id,group_no) VALUES (" + grpSetID
                        + "," + grpID + "," + (isOrdered ? i : "NULL") + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
                ++i;
            }
        }
    }

    /**
     * Loads sets from the database
     * 
     * @throws SQLException
     */
    static TreeMap<Integer, TxGroupSet> loadAll(SBdb sbdb) throws SQLException {
        TreeMap<Integer, TxGroupSet> sets = new TreeMap<Integer, TxGroupSet>();
        // A disconnected model returns an empty map.
        if (sbdb.isConnected()) {
	        String sql = "SELECT grpset_id,name,descr,proj_id," + Audit.sqlFieldString()
	                + ",acm FROM " + sbdb.DBTableName("GROUPSET") + " order by name";
	        try (
	                Statement stmt = sbdb.getDatabase().createStatement()) {
	            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
	            while (rs.next()) {
	                int grpSetID = rs.getInt("grpset_id");
	                String name = rs.getString("name");
	                String descr = rs.getString("descr");
	                int projID = rs.getInt("proj_id");
	                // isOrdered starts false and is corrected when the groups are loaded.
	                TxGroupSet set = new TxGroupSet(sbdb, grpSetID, name, projID, descr, new Audit(rs), false);
	                set.setAcm(rs.getInt("acm"));
	                sets.put(grpSetID, set);
	            }
	        }
        }
        return sets;
    }

    /**
     * Refreshes the list of group sets from the database
     * 
     * @throws SQLException
     */
    static TxGroupSet refresh(SBdb sbdb, TreeMap<Integer, TxGroupSet> sets, Connection conn) throws SQLException {
        // The statement is closed when the refresh returns or throws.
        try (Statement stmt = conn.createStatement()) {
            return refresh(sbdb, sets, stmt);
        }
    }

    /**
     * Synchronized on the class, so refreshes of every model run one at a time. Returns a newly
     * added set or, if none was added, the first removed set; null when nothing was added or
     * removed. Updated sets notify their own observers instead.
     */
    private synchronized static TxGroupSet refresh(SBdb sbdb, TreeMap<Integer, TxGroupSet> sets, Statement stmt) throws SQLException {
        String sql = "SELECT grpset_id, updated, acm FROM " + sbdb.DBTableName("GROUPSET");
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        HashSet<Integer> keys = new HashSet<Integer>();
        TxGroupSet notifier = null;
        while (rs.next()) {
            int ID = rs.getInt("grpset_id");
            keys.add(ID);
            Date time = rs.getTimestamp("updated");
            TxGroupSet set = sets.get(ID);
            // An ID missing from the map becomes a new instance; the last one added becomes the
            // notifier.
            if (set == null) {
                TxGroupSet s = new TxGroupSet(sbdb, ID);
                sets.put(ID, s);
                notifier = s;
            }
            else if (time != null && (set.audit.updated == null || time.after(set.audit.updated))) {
                TxGroupSet s = new TxGroupSet(sbdb, ID);
                set.name = s.name;
                set.descr = s.descr;
                set.projID = s.projID;
                set.setAcm(rs.getInt("acm"));
                // The reloaded instance has null grpIDs, so members are read again on next use.
                set.grpIDs = s.grpIDs;
                set.audit = new Audit(s.audit);
                set.setChanged();
                set.notifyObservers();
            }
        }
        // Every added ID is in keys, so the map can only be larger when it holds sets whose rows
        // no longer exist.
        if (sets.size() != keys.size()) {
            Iterator<TxGroupSet> it = sets.values().iterator();
            while (it.hasNext()) {
                TxGroupSet set = it.next();
                if (!keys.contains(set.grpSetID)) {
                    // Removes through the iterator so the map is not changed while being iterated.
                    it.remove();
                    if (notifier == null) notifier = set;
                }
            }
        }
        return notifier;
    }

    /**
     * @throws SQLException
     * @throws SBException
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Workspace sets only.
        if (sbdb != null && sbdb.isConnected()) throw new SBException("Attempt to set analyst on connected database for set: " + this);
        this.audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Set XML output for group set
     * 
     * @throws IOException
     * @throws SQLException
     * @throws SBException
     */
    public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException, SBException {
        // Builds an indent of indent spaces, e.g. 4 gives "    "; the GroupSet tags are unindented
        // and their children use it.
        String ind = new String();
        while (ind.length() < indent)
            ind += " ";
        if (this.name == null || this.name.isEmpty())
            throw new IllegalStateException("TxGroupSet name is null (ID " + this.grpSetID + ")");
        out.write("<GroupSet Name=\"" + SB.getXMLstring(name) + "\">\n");
        out.write(ind + "<SetName>" + SB.getXMLstring(name) + "</SetName>\n");
        if (descr != null) out.write(ind + "<Description>" + SB.getXMLstring(descr) + "</Description>\n");
        out.write(ind + "<SetID>" + grpSetID + "</SetID>\n");
        out.write(ind + "<Ordered>" + isOrdered + "</Ordered>\n");
        audit.writeXML(out, ind.length());
        // Requires member IDs to be loaded; each is written as an empty Group element in set
        // order.
        Iterator<Integer> it = grpIDs.iterator();
        while (it.hasNext()) {
            out.write(ind + "<Group GroupID=\"" + it.next() + "\"/>\n");
        }
        out.write("</GroupSet>\n");
    }

    /**
     * Removes a group from the list in this set -- for database sets use update
     * 
     * @param ID
     *            ID of a group in the set - removal removes group from list if in list, no
     *            error otherwise
     * @throws SBException
     */
    public void removeGroup(int ID)  throws SBException {
        // Database sets must change membership through update.
        if (sbdb.isConnected()) throw new SBException("Attempt to remove database group from set: use update");
        // Set has no index-based remove, so the int is boxed and removed by value; an absent ID is
        // ignored.
        grpIDs.remove(ID);
    }

    /**
     * @throws SQLException
     * @throws SBException 
     */
    void addGroupID(int groupID) throws SQLException, SBException {
        if (sbdb.isConnected()) throw new SBException("Attempt to add database group to set: use update");
        // Creates the set on first use; a duplicate ID leaves order unchanged.
        if (grpIDs == null) grpIDs = new LinkedHashSet<Integer>();
        grpIDs.add(groupID);
    }

    @Override
    public int compareTo(Object o) {
        // Any other type compares as equal, returning 0.
        if (o instanceof TxGroupSet)
            return name.compareToIgnoreCase(((TxGroupSet) o).name);
        return 0;
    }

    public int compareTo(TxGroupSet o) {
        // Same case-insensitive name order as the untyped overload.
        return name.compareToIgnoreCase(o.name);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the ID while compareTo uses the name, so two sets named alike with
        // different IDs compare as 0 but are not equal.
        if (o instanceof TxGroupSet)
            return ((TxGroupSet) o).getID() == grpSetID;
        return false;

    }

    /**
     * Handles a group update notification - passes the group on to the observers of this set
     */
    void groupUpdated(TxGroup group) {
        // Only member groups are relayed, and the group is passed to observers as the notification
        // argument.
        if (!grpIDs.contains(group.getID()))
            throw new IllegalArgumentException("Attempt to update group set with non-member group");
        setChanged();
        notifyObservers(group);
    }

    /**
     * @return true if the group IDs of this set have been loaded
     */
    boolean isLoaded()
    {
        return grpIDs != null;
    }
    
    public Color getStatus() {
        return status;
    }

    public String statusString() {
       return name;
    }

    public void updateStatus() throws SQLException {
        // UNKNOWN remains only if an exception leaves the method early.
        status = UNKNOWN;
        if (sbdb.isConnected()) {
            // With assertions enabled this throws AssertionError; without them a database set is
            // reported STORED.
            assert(false);
            status = STORED;
            return;
        }
        if (link == null) {
            status = NOTSTORED;
            return;
        }
        // Starts as STORED, and any one of the checks below can downgrade it to CONFLICT.
        status = STORED;
        List<TxGroup> linkedGroups = new ArrayList<>();
        // Any member without a link makes the whole set CONFLICT.
        for (TxGroup group : this.getGroups()) {
            if (group.getLink() != null) linkedGroups.add(group.getLink());
            else {
                status = CONFLICT;
                return;
            }
        }
        List<TxGroup> linksGroups = link.getGroups();
        // List.equals compares element by element in order, so the same linked groups in a
        // different order, e.g. [A,B] against [B,A], count as CONFLICT.
        if (!linkedGroups.equals(linksGroups)) {
            status = CONFLICT;
            return;
        }
        // A single member group already in CONFLICT marks the set CONFLICT.
        for (TxGroup group : this.getGroups()) {
            if (group.getStatus() == CONFLICT) {
                status = CONFLICT;
                return;
            }
        }
    }

    public int compareGroups(TxGroup group1, TxGroup group2) {
        // Unordered sets treat every pair as equal.
        if (!isOrdered) return 0;
        // Whichever group appears first in grpIDs ranks lower. With grpIDs [7,3,9], group1 9 and
        // group2 3, ID 3 is reached first and 1 is returned; passing the same group twice gives
        // -1.
        Iterator<Integer> iterator = grpIDs.iterator();
        while (iterator.hasNext()) {
            int id = iterator.next();
            if (id == group1.getID()) return -1;
            if (id == group2.getID()) return 1;
        }
        throw new IllegalArgumentException("Groups were not both members of " + this + ": " + group1 + ", " + group2);
    }

    /**
     * @throws SQLException 
     */
    public static List<Taxon> findDuplicateTaxa(SBdb db, LinkedList<TxGroup> groups) throws SQLException {
        // The first group only seeds the species and genus sets. Each later group reports repeated
        // species, species whose genus came from an earlier group, and all taxa of repeated
        // genera, so one taxon can appear in the list more than once.
        Set<Integer> totalSpecies = new HashSet<Integer>();
        Set<Integer> totalGenera = new HashSet<Integer>();
        List<Taxon> list = new LinkedList<Taxon>();
        boolean first = true;
        for (TxGroup group : groups) {
            group.load();
            if (first) {
                first = false;
                totalSpecies.addAll(group.getSpecIDs());
                totalGenera.addAll(group.getGenIDs());
            } else {
                for (int specID : group.getSpecIDs()) {
                    if (!totalSpecies.add(specID)) list.add(db.getTaxon(specID));
                    // Genera of the current group are added only after this loop. With group 1
                    // holding genus 10 and group 2 holding species 55 of genus 10, taxon 55 is
                    // listed.
                    if (totalGenera.contains(db.getTaxon(specID).getGenID())) list.add(db.getTaxon(specID));
                }
                for (int genID : group.getGenIDs()) {
                    // A repeated genus adds every taxon that db.getTaxa returns for it.
                    if (! totalGenera.add(genID)) list.addAll(db.getTaxa(genID));
                }
            }
        }
        return list;
    }
}
