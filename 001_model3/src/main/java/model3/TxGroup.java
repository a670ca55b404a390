/*
 * Models a taxon group whose members are species IDs and genus IDs, held either in a connected
 * database or in a disconnected workspace model, both reached through SBdb. The member sets stay
 * null until load() fills them, and a null set is how the code tells "not loaded" from "loaded but
 * empty". Mutators follow one pattern: when the model is connected they check write permission and
 * run SQL, then they update the in-memory sets, clear the cached discipline, and notify the SBdb
 * and this group's observers. Static helpers copy groups between workspace and database, bulk-load
 * and refresh the cache, and read groups from XML. The group also listens to its member genera so
 * that genus species changes reach its species set.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.project.ProjectMember;
import model3.taxa.GenusListener;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * Groups sort by name ignoring case, while SortEntry ordering uses getSortEntry, which also looks
 * at the link and the connection state.
 */
public class TxGroup extends SBRestrictable implements Comparable<TxGroup>, SortEntry, SbugsStatus, ProjectMember, SbugsLink, GenusListener {

    /**
     * The model that owns this group. isConnected() on it decides whether a mutator writes SQL or
     * only changes memory. The two value constructors reject null here.
     */
    private final SBdb sbdb;
    /**
     * Primary key grp_id. Both value constructors and store() reject values of zero or below.
     */
    private final int ID;
    private String name = "";
    private String abr = "";
    private Color colour = Color.WHITE;
    /**
     * Null means there is no description. The value constructor and updateDetails turn an empty
     * description into null, so the code never stores an empty string here.
     */
    private String descr = null;
    /**
     * Replaced only by a copy that has already been written, so a failed SQL update leaves the
     * previous audit in place.
     */
    private Audit audit = new Audit();
    private int projID;
    /**
     * Set only by updateStatus, and holds one of the SbugsStatus colours UNKNOWN, NOTSTORED,
     * STORED or CONFLICT.
     */
    Color status = UNKNOWN;
    private static final Logger LOGGER = Logger.getLogger(TxGroup.class.getName());

    private Set<Integer> specIDs; // null until loaded, so an empty set means loaded but empty
    private Set<Integer> genIDs; // as above. not set up until loaded.
    /**
     * Counterpart of this group in the other model. getSortEntry sorts under its name, and
     * updateStatus compares membership against it.
     */
    private TxGroup link;
    /**
     * Cached result of getDiscipline. Null means not yet computed and '0' means mixed. Every
     * membership mutator resets it to null.
     */
    private Character discipline;
    /**
     * Percentage that one discipline's taxa must strictly exceed for the group to take that
     * discipline.
     */
    private static final int DISC_THRESHOLD = 95;

    /**
     * Builds a group from known values without touching the database and without creating the
     * member sets, so they stay null until load(). A null name, abbreviation or colour keeps the
     * field default, and a null audit becomes a fresh Audit.
     */
    private TxGroup(SBdb sbdb, int ID, String name, String abr, Color colour, int projID, String descr, Audit audit) throws SQLException {
        super("TXGROUP", "GRP_ID", false);
        if (ID <= 0) {
            throw new IllegalArgumentException("Attempt to create group with ID: " + ID);
        }
        if (sbdb == null) {
            throw new IllegalArgumentException("Attempt to create group with null data model");
        }
        this.sbdb = sbdb;
        this.ID = ID;
        this.projID = projID;
        if (name != null) {
            this.name = name;
        }
        if (abr != null) {
            this.abr = abr;
        }
        if (colour != null) {
            this.colour = colour;
        }
        if (descr != null && descr.isEmpty()) {
            descr = null;
        }
        this.descr = descr;
        if (audit != null) {
            this.audit = audit;
        } else {
            this.audit = new Audit();
        }
    }

    /**
     * Creates a brand-new group. Its member sets start empty, which counts as already loaded. On a
     * connected model it inserts the TXGROUP row straight away, then resets the access mode with
     * setAcm(0).
     */
    TxGroup(SBdb sbdb, String name, String abr, int ID, int projID, Color colour) throws SQLException, SBPermissionException {
        super("TXGROUP", "GRP_ID", false);
        if (ID <= 0) {
            throw new IllegalArgumentException("Attempt to create group with ID: " + ID);
        }
        if (sbdb == null) {
            throw new IllegalArgumentException("Attempt to create group with null data model");
        }
        this.sbdb = sbdb;
        this.ID = ID;
        this.name = name;
        this.abr = abr;
        this.projID = projID;
        this.colour = colour;
        // The sets must exist before store(), because later addTaxa or addGenera calls use them
        // directly on a disconnected model.
        initCollections();
        if (sbdb.isConnected()) {
            store();
        }
        setAcm(0);
    }

    /**
     * Always replaces both sets with fresh empty concurrent sets and drops any loaded members.
     * load(true) relies on this to reload from scratch.
     */
    private void initCollections() {

        // Creates a concurrent set backed by a concurrent hash map
        Map<Integer, Boolean> specMap = new ConcurrentHashMap<Integer, Boolean>();
        specIDs = Collections.newSetFromMap(specMap);

        Map<Integer, Boolean> genMap = new ConcurrentHashMap<Integer, Boolean>();
        genIDs = Collections.newSetFromMap(genMap);
    }

    /**
     * Inserts only the TXGROUP row. Member rows are written separately by addTaxa and addGenera.
     * The abbreviation is part of this insert.
     */
    private void store() throws SQLException, SBPermissionException {
        if (ID <= 0) {
            throw new IllegalArgumentException("Attempt to store TxGroup with ID: " + ID);
        }
        // The permission check runs before any SQL, so a refused store leaves the database
        // untouched.
        if (!canWrite(sbdb)) {
            throw new SBPermissionException("No permission to store taxon group");
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // A projID of zero or below is written as NULL, and a null abbreviation becomes NULL
            // instead of an empty string.
            String sql = "INSERT INTO " + sbdb.DBTableName("TXGROUP") + " (grp_id,name,abr,proj_id,descr,colour," + Audit.sqlFieldString() + ") "
                    + "VALUES (" + ID + "," + SB.DBString(name) + "," + (abr != null ? SB.DBString(abr) : "NULL") + "," + (projID > 0 ? projID : "NULL") + ",";
            sql += (descr != null ? SB.DBString(descr) : "NULL") + ",";
            sql += ColourUtils.DBColourString(colour, false, true) + ",";
            // The Audit insert values must line up with the column list from
            // Audit.sqlFieldString() in the header above.
            sql += audit.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Copies a workspace group into the database under a new ID and a given project. The workspace
     * model must be disconnected and the database connected. Every member taxon and genus must
     * already have a database link, otherwise an SBException is thrown before anything is written.
     */
    static TxGroup copyToDatabase(SBdb ws, SBdb db, TxGroup wsGroup, int dbProjID) throws SQLException, SBException, SBPermissionException {
        if (ws.isConnected() || !db.isConnected()) {
            throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
        }
        // The new ID comes from the database's control counter, not from the workspace group.
        int ID = nextControl(db);
        Audit audit;
        // A failure while translating the audit falls back to a fresh Audit instead of aborting
        // the copy.
        try {
            audit = new Audit(db, ws, wsGroup.getAudit());
        } catch (Exception e) {
            e.printStackTrace();
            audit = new Audit();
        } // audit is minor
        TxGroup dbGroup = new TxGroup(db, ID, wsGroup.getName(), wsGroup.getAbr(), wsGroup.getColour(), dbProjID, wsGroup.descr, audit);
        // Links are collected before store(), so a missing link aborts the copy while no group row
        // exists yet.
        List<Taxon> dbTaxa = new LinkedList<Taxon>();
        for (Taxon taxon : ws.getTxGroupTaxa(wsGroup, false)) {
            if (taxon.getLink() == null) {
                throw new SBException("Cannot save: taxon: " + taxon + " not linked");
            }
            dbTaxa.add(taxon.getLink());
        }
        List<Genus> dbGenera = new LinkedList<Genus>();
        for (Genus genus : ws.getTxGroupGenera(wsGroup)) {
            if (genus.getLink() == null) {
                throw new SBException("Cannot save: genus: " + genus + " not in database");
            }
            dbGenera.add(genus.getLink());
        }
        // The group row goes in first so the member rows inserted next refer to an existing
        // grp_id. Inside addTaxa, isMember loads the still-empty sets from the database before the
        // inserts.
        dbGroup.store();
        dbGroup.addTaxa(dbTaxa);
        dbGroup.addGenera(dbGenera);
        return dbGroup;
    }

    /**
     * Makes a workspace copy that keeps the database ID, has no project and copies the audit.
     * Because the workspace is disconnected, load() here only creates empty sets, so the returned
     * group has no members yet.
     */
    static TxGroup copyToWorkspace(SBdb ws, TxGroup dbGroup) throws SQLException, SBException {
        if (ws.isConnected() || !dbGroup.sbdb.isConnected()) {
            throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
        }
        TxGroup group = new TxGroup(ws, dbGroup.ID, dbGroup.name, dbGroup.abr, dbGroup.colour, 0, dbGroup.descr, new Audit(dbGroup.audit));
        group.setAcm(0);
        group.load();
        // Lets the audit fill in whatever supporting workspace data it needs from the database
        // model.
        dbGroup.audit.fillWorkspace(dbGroup.sbdb, ws);
        return group;
    }

    /**
     * Reads one TXGROUP row by ID, including its access mode. It does no null or ID checks and
     * leaves the member sets null. If no row matches, the fields keep their defaults, for example
     * an empty name. refresh uses it for new and changed groups.
     */
    private TxGroup(SBdb sbdb, int ID) throws SQLException {
        super("TXGROUP", "GRP_ID", false);
        this.ID = ID;
        this.sbdb = sbdb;
        String sql = "SELECT name,abr,proj_id,descr,colour," + Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("TXGROUP") + " WHERE grp_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // If several rows matched, the last one read would win.
            while (rs.next()) {
                name = rs.getString("name");
                abr = rs.getString("abr");
                projID = rs.getInt("proj_id");
                descr = rs.getString("descr");
                colour = ColourUtils.getDBColour(rs.getString("colour"));
                audit = new Audit(rs);
                setAcm(rs.getInt("acm"));
            }
        }
    }

    @Override
    public int getID() {
        return ID;
    }

    public String statusString() {
        return name;
    }

    public Color getStatus() {
        return status;
    }

    @Override
    public int compareTo(TxGroup rhs) {
        // Ordering by name ignoring case means "Beetles" and "beetles" compare as 0.
        return name.compareToIgnoreCase(rhs.name);
    }

    /**
     * Counts every species ID, including those that are members only through a member genus,
     * because load and addGenera add genus species to specIDs.
     */
    public int getSize() throws SQLException {
        if (specIDs == null) {
            load();
        }
        return specIDs.size();
    }

    public int getGenSize() throws SQLException {
        if (genIDs == null) {
            load();
        }
        return genIDs.size();
    }

    /**
     * Returns the count of species-level taxa in this group, excluding any that
     * belong to genera that are themselves part of the group because the genera
     * should take responsibility for the species.
     *
     * @return The count of taxa belonging to the TxGroup but excluding taxa that
     * belong to a genus also added to the TxGroup
     */
    public int getSpecSize() throws SQLException {
        // Example: specIDs holds 12 IDs and genIDs holds one genus with 5 taxa, so 12 - 5 = 7
        // directly added species. The genus counts come from the taxon service, not from specIDs.
        if (specIDs == null) {
            load();
        }
        int size = specIDs.size();
        for (int genID : genIDs) {
            size -= sbdb.getTaxonService().getTaxonCountForGenus(genID);
        }
        return size;
    }

    /**
     * Returns a copy, so callers cannot change membership by editing the result.
     */
    public Set<Integer> getSpecIDs() throws SQLException {
        if (specIDs == null) {
            load();
        }
        return new HashSet<Integer>(specIDs);
    }

    public Set<Integer> getGenIDs() throws SQLException {
        if (genIDs == null) {
            load();
        }
        return new HashSet<Integer>(genIDs);
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    @Override
    public String getSortEntry() {
        // Workspace-only groups get a "*****" prefix so they sort apart from stored ones.
        // isFuncEquivalent compares these strings.
        if (link != null) {
            return link.getName();
        } else if (!sbdb.isConnected()) {
            return "*****" + name;
        } else {
            return name;
        }
    }

    public Audit getAudit() {
        // Returns a copy so callers cannot change the group's audit.
        return new Audit(audit);
    }

    @Override
    public TxGroup getLink() {
        return link;
    }

    public void setLink(TxGroup link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setColour(Color colour) throws SQLException, SBPermissionException, SBException {
        // Does nothing when the colour is unchanged. The comparison handles a null current colour.
        if ((this.colour == null && colour != null) || (this.colour != null && !this.colour.equals(colour))) {
            if (sbdb != null && sbdb.isConnected()) {
                // On a connected model the colour is written through updateDetails, which also
                // sets the field and notifies with the name. Observers are then notified again
                // with the colour. If the update throws, the colour stays unchanged.
                updateDetails(name, colour, projID, descr);
            }
            this.colour = colour;
            this.setChanged();
            notifyObservers(colour);
        }

    }

    /**
     * Deletes the group's rows from the database only; in-memory state and any cache are left to
     * the caller.
     */
    void delete() throws SQLException, SBPermissionException, SBException {

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) {
                throw new SBPermissionException("Attempt to delete read-only group");
            }

            // ACL, species-member and genus-member rows go before the group row so no child row is
            // left pointing at a missing group.
            String[] sqls = {
                "DELETE FROM " + sbdb.DBTableName("TXGROUP_ACL") + " WHERE grp_id=" + ID,
                "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID,
                "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE grp_id=" + ID
            };
            for (String sql : sqls) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // do last to preserve database integrity
            String sql = "DELETE FROM " + sbdb.DBTableName("TXGROUP") + " WHERE grp_id=" + ID;
            int nDel = stmt.executeUpdate(sbdb.modQuery(sql));
            // Exactly one group row must go. Zero rows, for example when the group was already
            // deleted, raises SBException after the child deletes have run.
            if (nDel != 1) {
                throw new SBException("Error deleting TxGroup : no group deleted");
            }
        }
    }

    /**
     * Replaces name, colour, project and description, but not the abbreviation. A description that
     * is blank after trimming becomes null.
     */
    public void updateDetails(String newName, Color colour, int projID, String descr) throws SQLException, SBException, SBPermissionException {
        if (descr != null && (descr = descr.trim()).isEmpty()) {
            descr = null;
        }
        // On a disconnected model there is no SQL and no permission check; only the fields change.
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
                }
                // The audit update is built on a copy, which becomes the group's audit only once
                // exactly one row has been updated.
                Audit temp = new Audit(audit);
                String sql = "UPDATE " + sbdb.DBTableName("txgroup") + " SET name=" + SB.DBString(newName)
                        + ",proj_id=" + (projID > 0 ? projID : "NULL")
                        + ",descr=" + (descr != null ? SB.DBString(descr) : "NULL")
                        + ",colour=" + ColourUtils.DBColourString(colour, false, true)
                        + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE grp_id=" + ID;
                int nupdated = stmt.executeUpdate(sbdb.modQuery(sql));
                if (nupdated == 1) {
                    audit = temp;
                } else {
                    throw new SBException("Cannot update group: " + name);
                }
            }
        }
        // Memory is updated only after any database write succeeded, so a thrown exception leaves
        // the old values in place.
        name = newName;
        this.colour = colour;
        this.projID = projID;
        this.descr = descr;
        this.setChanged();
        notifyObservers(name);
    }

    /**
     * Same flow as updateDetails, but it changes only the name and audit columns.
     */
    public void setName(String newName) throws SQLException, SBException, SBPermissionException {
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException("Attempt to update read-only group");
                }
                Audit temp = new Audit(audit);
                String sql = "UPDATE " + sbdb.DBTableName("txgroup") + " SET name=" + SB.DBString(newName)
                        + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE grp_id=" + ID;
                int nupdated = stmt.executeUpdate(sbdb.modQuery(sql));
                if (nupdated == 1) {
                    audit = temp;
                } else {
                    throw new SBException("Cannot update group: " + name);
                }
            }
        }
        name = newName;
        this.setChanged();
        notifyObservers(name);
    }

    public String getAbr() {
        // Never returns null. A null abbreviation reads as "".
        return abr != null ? abr : "";
    }

    public SBdb getDatabase() {
        // The value constructors reject a null model, so only a group built by the ID-reading
        // constructor could reach this check.
        if (sbdb == null) {
            throw new IllegalStateException("Null database pointer in class TxGroup");
        }
        return sbdb;
    }

    public Color getColour() {
        return colour;
    }

    @Override
    public int getProjID() {
        return projID;
    }

    /**
     * Builds a workspace group from a TaxonGroup element as written by writeXML. GroupID is
     * required, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
     * Missing name, abbreviation or description give null, which the constructor turns into
     * defaults. A missing colour stays white.
     */
    public static TxGroup parseTxGroup(Element xml, SBdb sbdb) throws SBException, ParseException, SQLException {
        // here we create a new (workspace) group
        String strgID = xml.getChildTextNormalize("GroupID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        int groupID = Integer.parseInt(strgID);
        String name = xml.getChildText("GroupName");
        String abr = xml.getChildText("Abbreviation");
        String descr = xml.getChildText("Description");
        Color colour = Color.WHITE;
        Element elc = xml.getChild("Colour");
        if (elc != null) {
            colour = SB.parseColour(elc);
        }
        Audit audit = null;
        Element ela = xml.getChild("Audit");
        // A bad Audit element is reported and ignored, leaving audit null, so the constructor
        // substitutes a fresh Audit.
        if (ela != null) {
            try {
                audit = new Audit(sbdb, ela);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroup (ignored): " + sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroup: " + name);
        }
        TxGroup group = new TxGroup(sbdb, groupID, name, abr, colour, 0, descr, audit); // no project
        // Creates empty member sets, so the group counts as loaded with no members.
        group.initCollections();
        return group;
    }

    /**
     * Bulk-loads every TXGROUP row ordered by name into the raw map, keyed by ID. IDs that
     * sbdb.getTxGroup already returns are skipped, so existing entries are not replaced. Member
     * sets stay null and load lazily on first use.
     */
    static void load(SBdb sbdb, HashMap txGroups) throws SQLException {
        String sql = "SELECT grp_id,name,abr,proj_id,descr,colour," + Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("TXGROUP") + " ORDER BY name";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int ID = rs.getInt("grp_id");
                if (sbdb.getTxGroup(ID) == null) // i.e. not already in db as workspace...
                {
                    TxGroup group = new TxGroup(sbdb, ID, rs.getString("name"), rs.getString("abr"), ColourUtils.getDBColour(rs.getString("colour")), rs.getInt("proj_id"), rs.getString("descr"), new Audit(rs));
                    group.setAcm(rs.getInt("acm"));
                    txGroups.put(ID, group);
                }
            }
        }
    }

    /**
     * Syncs the cache with the database. It adds new rows, copies changed rows when their updated
     * time is later than the cached audit time, and drops groups that no longer exist. It returns
     * one new or removed group for the caller to notify from, or null if neither happened. Changed
     * groups notify their own observers.
     */
    static TxGroup refresh(SBdb sbdb, HashMap<Integer, TxGroup> txGroups, Connection conn) throws SQLException {
        String sql = "SELECT grp_id, updated FROM " + sbdb.DBTableName("TXGROUP");
        // Collects every ID present in the table, so the removal pass can find cached groups whose
        // rows have gone.
        Set<Integer> keys = new HashSet<>();
        TxGroup notifier = null;
        try (Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int ID = rs.getInt("grp_id");
                keys.add(ID);
                Date time = rs.getTimestamp("updated");
                TxGroup group = txGroups.get(ID);
                // A group not yet cached is read in full. It is put in the map and becomes the
                // returned notifier.
                if (group == null) {
                    TxGroup g = new TxGroup(sbdb, ID);
                    txGroups.put(ID, g);
                    notifier = g;
                } else if (time != null && (group.audit.updated == null || time.after(group.audit.updated))) {
                    System.out.println("Found updated group - copying..." + group.toString());
                    // The fresh copy is used only as a source. The cached object keeps its
                    // identity, so existing references and observers stay valid.
                    TxGroup g = new TxGroup(sbdb, ID);
                    group.name = g.name;
                    group.abr = g.abr;
                    group.projID = g.projID;
                    group.audit = new Audit(g.audit);
                    group.descr = g.descr;
                    group.colour = g.colour;
                    // Members are reloaded only if they were already loaded; unloaded groups will
                    // load fresh data on first use anyway.
                    if (group.specIDs != null) {
                        group.load(true);
                    }
                    group.setChanged();
                    group.notifyObservers();
                    sbdb.notifyTxGroupUpdate(ID);
                }
            }
        }
        // Every ID in keys was put into txGroups above, so equal sizes mean the two sets match.
        // Example: cache {1,2,3}, table {1,2,4} gives 4 cached entries against 3 keys, and the
        // loop below drops group 3.
        if (txGroups.size() != keys.size()) {
            Iterator<TxGroup> it = txGroups.values().iterator();
            while (it.hasNext()) {
                TxGroup group = it.next();
                if (!keys.contains(group.ID)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map values.
                    it.remove();
                    if (notifier == null) {
                        notifier = group; // any group will do
                    }
                }
            }
        }
        return notifier;
    }

    /**
     * When synSchID is positive, the species is first mapped to its preferred ID in that synonym
     * scheme. Example: specID 10 with preferred ID 7 tests membership of 7. A preferred ID of 0 or
     * below keeps 10.
     */
    public boolean isMember(int specID, int synSchID) throws SQLException {
        if (specIDs == null) {
            load();
        }
        if (synSchID > 0) {
            int prefID = sbdb.getSynSch(synSchID).getPref(specID);
            if (prefID > 0) {
                specID = prefID;
            }
        }
        return specIDs.contains(specID);
    }

    public boolean isGenusMember(int genID) throws SQLException {
        if (genIDs == null) {
            load();
        }
        return genIDs.contains(genID);
    }

    /**
     * Removes from the raw collection every Taxon and Genus that belongs to this group and keeps
     * any other objects. Species of member genera are in specIDs, so they count as members too.
     */
    public void removeMembers(Collection collection) throws SQLException {
        //remove all members of this group (taxa and genera) from the collection
        for (Iterator it = collection.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Taxon && isMember(((Taxon) o).getSpecID(), 0)) {
                it.remove();
            } else if (o instanceof Genus && isGenusMember(((Genus) o).getGenID())) {
                it.remove();
            }
        }
    }

    /**
     * On a connected model it inserts rows only for species that are neither members already nor
     * repeated in the input, then bumps the audit. In both modes the IDs then go into specIDs. On
     * a disconnected model specIDs must already exist, because no load happens on that path.
     */
    public void addTaxa(Collection<Taxon> taxa) throws SQLException, SBPermissionException {
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                Set<Integer> specIDsInserted = new HashSet<Integer>();  // maintain list of inserted and ignore duplicates

                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException("Attempt to update read-only group");
                }
                for (Taxon taxon : taxa) {
                    if (!isMember(taxon.getSpecID(), 0) && !specIDsInserted.contains(taxon.getSpecID())) {
                        // Note a group should NEVER contain both species belonging to a particular genus and that genus
                        String sql = "INSERT INTO " + sbdb.DBTableName("GROUPMBR") + " (grp_id,spec_id) VALUES (";
                        sql += ID + "," + taxon.getSpecID() + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                        specIDsInserted.add(taxon.getSpecID());
                    }
                }
            }
            // The audit update runs even when every taxon was already a member and no row was
            // inserted.
            updateAudit();
        } // or will be stored later ...
        for (Taxon taxon : taxa) {
            // Set.add returns false for existing members, so only real additions mark the group
            // changed and trigger notifyTxGroupUpdate.
            if (specIDs.add(taxon.getSpecID())) {
                this.setChanged();
            }
        }
        discipline = null;
        if (hasChanged()) {
            sbdb.notifyTxGroupUpdate(ID);
        }
        notifyObservers();
    }

    /**
     * Changes memory only: it writes no SQL and checks no permission, and it needs specIDs to be
     * initialised.
     */
    public void addTaxaBySpecID(Collection<Integer> newSpecies) {
        for (Integer specID : newSpecies) {
            if (specIDs.add(specID)) {
                this.setChanged();
            }
        }
        discipline = null;
        if (hasChanged()) {
            sbdb.notifyTxGroupUpdate(ID);
        }
        notifyObservers();
    }

    /**
     * Converts each domain genus to this model's Genus by ID, then follows the usual addGenera
     * path.
     */
    public void addDomainGenera(Collection<com.valdetix.model3.taxon.Genus> genera) throws SQLException, SBPermissionException {
        List<Genus> modelGenera = new ArrayList<>();
        for (com.valdetix.model3.taxon.Genus genus : genera) {
            modelGenera.add(sbdb.getGenus(genus.getGenID()));
        }
        addGenera(modelGenera);
    }

    public void addGenera(Collection<Genus> genera) throws SQLException, SBPermissionException {
        // An empty input returns before the permission check and sends no notification.
        if (genera.isEmpty()) {
            return; //nothing to do
        }
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(getDeniedReason(sbdb, "add genera to", "group", true));
                }
                Set<Integer> genIDsInserted = new HashSet<Integer>();  // maintain list of inserted and ignore duplicates
                String insertRoot = "INSERT INTO " + sbdb.DBTableName("GROUPMBR_GENUS") + " (grp_id,gen_id) VALUES (" + ID + ",";
                // SQL to delete all the species belonging to this genus from the group
                String deleteRoot = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID
                        + " AND spec_id IN (SELECT spec_id FROM " + sbdb.DBTableName("SPECIES") + " WHERE gen_id=";

                for (Genus genus : genera) {
                    // Skips genera that are already members and duplicates within the input.
                    if (!isGenusMember(genus.getGenID()) && !genIDsInserted.contains(genus.getGenID())) {
                        String sql = insertRoot + genus.getGenID() + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                        // now need to delete group members for this genus; i.e., its species
                        // that were added to the group separately
                        sql = deleteRoot + genus.getGenID() + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                        genIDsInserted.add(genus.getGenID());
                    }
                }

            }
            updateAudit();
        } // or will be stored later ...
        Set<Taxon> taxa;
        for (Genus genus : genera) {
            // putGenus registers this group as a listener of the genus and throws
            // IllegalStateException if the member sets are not initialised.
            putGenus(genus);
            taxa = sbdb.getTaxa(genus.getGenID());
            // In memory the genus species are added to specIDs, so membership checks treat them as
            // members.
            for (Taxon mbr : taxa) { // leaves the newly added genus members in the set
                if (specIDs.add(mbr.getSpecID())) {
                    this.setChanged();
                }
            }
        }
        discipline = null;
        if (hasChanged()) {
            sbdb.notifyTxGroupUpdate(ID);
        }
        notifyObservers();
    }

    /**
     * Writes only the audit columns and swaps in the updated copy after the statement succeeds. It
     * always uses the database connection, so mutators call it only after their SQL path.
     */
    void updateAudit() throws SQLException {
        Audit temp = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TXGROUP") + " SET " + temp.sqlUpdate(sbdb, stmt, false) + " WHERE grp_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        audit = temp;
    }

    /**
     * Loads first so the in-memory sets exist, then checks permission and deletes all species and
     * genus member rows. It marks the group changed but calls neither notifyObservers nor
     * notifyTxGroupUpdate.
     */
    public void deleteAllTaxa() throws SQLException, SBPermissionException {
        if (specIDs == null) {
            load();
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) {
                throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
            }
            String[] tables = {sbdb.DBTableName("GROUPMBR"), sbdb.DBTableName("GROUPMBR_GENUS")};
            for (String table : tables) {
                String sql = "DELETE FROM " + table + " WHERE grp_id=" + ID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        // The in-memory clear, the listener removal and the audit update happen only when specIDs
        // was not empty.
        if (!specIDs.isEmpty()) {
            specIDs.clear();
            for (int genID : genIDs) {
                sbdb.getGenus(genID).deleteListener(this);
            }
            genIDs.clear();
            this.setChanged();
            updateAudit();
        }
    }

    /**
     * On a connected model each taxon's row is deleted even if the taxon is not a member;
     * non-members are only reported on the console. The audit is updated only when memory actually
     * changed.
     */
    public void deleteTaxa(List<Taxon> taxa) throws SQLException, SBPermissionException {
        if (sbdb != null && sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
                }
                for (Taxon taxon : taxa) {
                    if (!isMember(taxon.getSpecID(), 0)) {
                        System.out.println("Taxon: " + taxon.getSpecID() + " to be deleted does not exist in group: " + ID);
                    }
                    // deleted regardless of membership, so rogue rows are removed too
                    String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID
                            + " AND spec_id=" + taxon.getSpecID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }
        } // or will do later...
        for (Taxon taxon : taxa) {
            if (specIDs.remove(taxon.getSpecID())) {
                this.setChanged();
            }
        }
        discipline = null;
        if (hasChanged()) {
            if (sbdb != null && sbdb.isConnected()) {
                updateAudit();
            }
            sbdb.notifyTxGroupUpdate(ID);
        }
        notifyObservers();
    }

    /**
     * Deletes genus rows on a connected model, then drops the genus and all its species from
     * memory. When genIDs was never loaded it returns after the SQL without notifying anyone.
     */
    public void deleteGenera(List<Genus> generaToDelete) throws SQLException, SBPermissionException {
        if (sbdb != null && sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
                }
                for (Genus genus : generaToDelete) {
                    if (!isGenusMember(genus.getGenID())) {
                        System.out.println("Genus: " + genus.getGenID() + " to be deleted does not exist in group: " + ID);
                    }
                    String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE grp_id=" + ID + " AND gen_id=" + genus.getGenID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                    // Note a group should NEVER contain both species belonging to a particular genus and that genus
                }
            }
        } // or will do later...
        if (genIDs == null) {
            return;
        }
        Set<Taxon> taxa;
        HashSet<Integer> txIDs;
        for (Genus genus : generaToDelete) {
            if (genIDs.remove(genus.getGenID())) {
                // retrieve taxa belonging to this genus, then remove them from the group
                taxa = sbdb.getTaxa(genus.getGenID()); // get taxa belonging to this genus...
                txIDs = new HashSet<>();
                for (Taxon t : taxa) {
                    txIDs.add(t.getSpecID());
                }
                specIDs.removeAll(txIDs);
                this.setChanged();
                // The group stops listening to a genus it no longer contains.
                genus.deleteListener(this);
            }
        }
        discipline = null;
        if (hasChanged()) {
            if (sbdb != null && sbdb.isConnected()) {
                updateAudit();
            }
            sbdb.notifyTxGroupUpdate(ID);
        }
        notifyObservers();
    }

    /**
     * Changes memory only and marks the group changed. It does not notify, so the caller must. It
     * returns false when members are not loaded or the species was absent.
     */
    boolean removeSpecies(int specID) {
        if (specIDs != null) {
            if (specIDs.remove(specID)) {
                this.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the genus and those member taxa whose getGenID matches it, stops listening to the
     * genus and returns true. It returns false when members are not loaded, the genus was absent,
     * or fetching the taxa fails.
     */
    boolean removeGenus(int genID) {
        if (genIDs != null) {
            if (genIDs.remove(genID)) {
                try {
                    Collection<Taxon> taxa = sbdb.getTxGroupTaxa(this);
                    for (Taxon taxon : taxa) {
                        if (taxon.getGenID() == genID) { // requires taxon has correct genus set...
                            specIDs.remove(taxon.getSpecID()); // ignore if not a member...
                        }
                    }
                    this.setChanged();
                    sbdb.getGenus(genID).deleteListener(this);
                    return true;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Adds only when members are loaded and the species is not already a member. It marks changed
     * but does not notify.
     */
    void insertSpecies(int specID) {
        if (specIDs != null) {
            try {
                if (!isMember(specID, 0)) {
                    specIDs.add(specID);
                    this.setChanged();
                }
            } catch (SQLException sqle) {
            } // ignored
        }
    }

    void load() throws SQLException {
        load(false);
    }

    /**
     * With force false, sets that are already loaded are kept. With force true, both sets are
     * rebuilt even if loaded. A disconnected model gets only fresh empty sets.
     */
    void load(boolean force) throws SQLException {
        boolean load = false;
        if (specIDs == null || force) {
            initCollections();
            load = true;
        }
        if (sbdb.isConnected() && load) {
            LOGGER.log(Level.CONFIG, "Loading group: " + getName());
            // A second statement is needed because putGenus queries through stmt2 while rs on stmt
            // is still open. Running another query on stmt would close that ResultSet.
            try (Statement stmt = sbdb.getDatabase().createStatement();
                    Statement stmt2 = sbdb.getDatabase().createStatement()) {
                // groups can hold genera as well as species
                String sql = "SELECT spec_id FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID;
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    specIDs.add(rs.getInt("spec_id"));
                }
                sql = "SELECT gen_id FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE grp_id=" + ID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    putGenus(rs.getInt("gen_id"), stmt2);
                }
                if (!genIDs.isEmpty()) { // skip the query if there are no genera
                    // add the species of the group's genera
                    sql = "SELECT spec_id FROM " + sbdb.DBTableName("SPECIES") + " s INNER JOIN " + sbdb.DBTableName("GROUPMBR_GENUS") + " gg ON s.GEN_ID = gg.GEN_ID WHERE GG.GRP_ID=" + ID;
                    rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        specIDs.add(rs.getInt("spec_id"));
                    }
                }
            }
        }
    }

    /**
     * Looks up the genus using the caller's statement and then registers it like the other
     * overload.
     */
    private void putGenus(int genID, Statement stmt) throws SQLException {
        putGenus(sbdb.getGenus(genID, stmt));
    }

    private void putGenus(Genus genus) throws SQLException {
        // Both sets must be initialised; otherwise it throws IllegalStateException before
        // registering any listener.
        if (specIDs != null && genIDs != null) {
            genus.registerListener(this);
            if (genIDs.add(genus.getGenID())) {
                this.setChanged();
            }
        } else {
            throw new IllegalStateException();
        }
    }

    // only for a disconnected database object...
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for group: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Writes the group as a TaxonGroup element for a local save. The abbreviation is written
     * with XML escaping, like the name and description. specIDs must be loaded; genus species
     * are written as Taxon lines too.
     */
    public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException, SBException {
        assert !sbdb.isConnected(); // only saved locally
        // Builds an indent of exactly indent spaces. Zero or a negative value gives none.
        String ind = new String();
        while (ind.length() < indent) {
            ind += " ";
        }

        out.write(ind + "<TaxonGroup Name=\"" + SB.getXMLstring(name) + "\">\n");
        String ind2 = ind + "   ";
        if (name != null && name.length() > 0) {
            out.write(ind2 + "<GroupName>" + SB.getXMLstring(name) + "</GroupName>\n");
        }
        // Writes the element names that parseTxGroup reads back: GroupID, GroupName, Abbreviation,
        // Description, Colour and Audit.
        if (ID > 0) {
            out.write(ind2 + "<GroupID>" + ID + "</GroupID>\n");
        }
        if (abr != null && abr.length() > 0) {
            out.write(ind2 + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
        }
        if (descr != null) {
            out.write(ind2 + "<Description>" + SB.getXMLstring(descr) + "</Description>\n");
        }
        if (colour != null) {
            SB.writeXMLColour(colour, out, ind2);
        }

        audit.writeXML(out, ind2.length());

        // now taxa ...

        for (Integer specID : specIDs) {
            out.write(ind2 + "<Taxon SpeciesID=\"" + specID + "\"/>\n");
        }
        for (Integer genID : genIDs) {
            out.write(ind2 + "<Genus GenusID=\"" + genID + "\"/>\n");
        }

        out.write(ind + "</TaxonGroup>\n");

    }

    /**
     * Compares this workspace group with its linked database group. No link gives NOTSTORED. A
     * genus count mismatch, a member taxon or genus without a link, or a linked member missing
     * from the database group gives CONFLICT. Otherwise the result is STORED.
     */
    public void updateStatus() throws SQLException {
        // a consistency check - is everything there... but theory goes;
        // a) species added to list only if genus not present b) genus selected cannot be present...
        status = UNKNOWN;
        if (link == null) {
            status = NOTSTORED;
            return;
        }
        status = STORED;
        // Loads the linked group's members so its sets exist before they are compared.
        link.load();
        if (link.genIDs.size() != genIDs.size()) {
            status = CONFLICT;
            return;
        }
        // The first failing taxon ends this loop, but the genus loop still runs and can only set
        // CONFLICT as well.
        for (Taxon taxon : sbdb.getTxGroupTaxa(this, false)) {
            // A taxon with no link is a conflict, whatever its status.
            if (taxon.getLink() == null) {
                status = CONFLICT;
                break;
            }
            if (!link.isMember(taxon.getLink().getSpecID(), 0)) {
                status = CONFLICT;
                break;
            }
        }
        for (Genus genus : sbdb.getTxGroupGenera(this)) {
            if (genus.getLink() == null) {
                status = CONFLICT;
                break;
            }
            if (!link.isGenusMember(genus.getLink().getGenID())) {
                status = CONFLICT;
                break;
            }
        }
    }

    /**
     * Returns the names of group sets that list this group through SETMBR. The result is empty
     * when the group is in no set.
     */
    public List<String> getSets() throws SQLException {
        List<String> setNames = new LinkedList<>();
        String sql = "SELECT s.name FROM " + sbdb.DBTableName("GROUPSET") + " s, " + sbdb.DBTableName("SETMBR") + " m WHERE s.grpset_id=m.grpset_id AND grp_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                setNames.add(rs.getString("name"));
            }
        }
        return setNames;
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        // Two entries are equivalent when their sort strings are equal, so the "*****" prefix
        // keeps a workspace-only group distinct from a stored one with the same name.
        return getSortEntry().compareTo(e.getSortEntry()) == 0;
    }

    public static int nextControl(SBdb sbdb) throws SQLException {
        // Takes the next free grp_id from the model's control counter.
        return sbdb.nextControl("TXGROUP", "grp_id");
    }

    /**
     * Returns the cached discipline when set. Otherwise it counts the group's taxa per discipline
     * and returns the first, in enum order, whose share is above DISC_THRESHOLD. If none qualifies
     * it caches '0' and returns null. Taxa come from the sbdb argument, not the field.
     */
    public Discipline getDiscipline(SBdb sbdb) throws SQLException {
        if (discipline != null) {
            return Discipline.getDisc(discipline);
        }

        //count tally per discipline
        class MutableInt {

            private int i;

            void incrememnt() {
                i++;
            }
        }
        // Every discipline gets a counter in advance, so get() below never returns null for a
        // taxon's discipline.
        EnumMap<Discipline, MutableInt> counts = new EnumMap<>(Discipline.class);
        for (Discipline d : Discipline.values()) {
            counts.put(d, new MutableInt());
        }

        Collection<Taxon> txGroupTaxa = sbdb.getTxGroupTaxa(this);
        for (Taxon t : txGroupTaxa) {
            counts.get(t.getDisc()).incrememnt();
        }

        for (Map.Entry<Discipline, MutableInt> e : counts.entrySet()) {
            // With no taxa every entry is skipped and the group falls through to mixed, which
            // avoids dividing by zero.
            if (txGroupTaxa.size() < 1) {
                continue;
            }
            // Example: 39 of 40 taxa in one discipline gives 97.5, which is above 95, so it wins.
            // 18 of 20 gives 90, which is not.
            double percent = (double) e.getValue().i / (double) txGroupTaxa.size();
            //if over DISC_THRESHOLD percent mark d and return
            if (percent * 100 > DISC_THRESHOLD) {
                discipline = e.getKey().getChar();
                return e.getKey();
            }
        }

        //default to mixed
        discipline = '0';
        return null;
    }

    /**
     * Stops listening to genera no longer in the group, otherwise notifies
     * observers of the genus change.
     */
    @Override
    public void onGenusDetailsUpdated(Genus genus) {
        // A notification from a genus that is no longer a member unregisters this group and is
        // otherwise ignored.
        if (!genIDs.contains(genus.getGenID())) {
            //removed genus from group
            genus.deleteListener(this);
            return;
        }
        this.setChanged();
        notifyObservers(genus);
    }

    @Override
    public void onGenusDelete(Genus genus) {
        //deleted genus? This is handled in TxGroup.deleteGenera
    }

    @Override
    public void onGenusSpeciesListUpdated(Genus genus, Collection<Integer> speciesAdded, Collection<Integer> speciesRemoved) {
        // Species changes from a genus this group no longer contains only unregister the listener.
        if (!genIDs.contains(genus.getGenID())) {
            //removed genus from group
            genus.deleteListener(this);
            return;
        }
        // Removed species may have been members only through this genus, so a connected group is
        // reloaded. Added species can simply be merged in.
        if (!speciesRemoved.isEmpty() && sbdb.isConnected()) {
            try {
                this.load(true); //reload from server to remove everything
            } catch (SQLException ex) {
                // On reload failure the error is shown and nobody is notified, so memory keeps
                // whatever the failed reload left.
                StackError.showStackError("SQL Error refreshing group members", ex);
                return;
            }
        } else {
            //fast in-memory update only
            specIDs.removeAll(speciesRemoved);
            specIDs.addAll(speciesAdded);
        }
        // The SBdb and the observers are both notified after the species set has been updated.
        this.setChanged();
        sbdb.notifyTxGroupUpdate(ID);
        notifyObservers();
    }
}
