/*
 * Holds one taxon group: its name, abbreviation, colour, description, project and audit, plus the
 * sets of member species IDs and genus IDs. Group fields live in the TXGROUP table, members in
 * GROUPMBR and GROUPMBR_GENUS, and the colour in CATCOL, keyed by the group ID written as a
 * string. Member sets stay null until load() or initCollections() creates them. Adding a genus
 * also puts all of its species into the species set and registers the group as that genus's
 * listener, so later genus changes reach the group. Mutators write to the database first when the
 * data model is connected and only then change memory, call setChanged and notify the data model
 * and observers; a disconnected model keeps changes in memory only.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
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

import model2_1.api.Discipline;
import model2_1.taxa.GenusListener;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * Implements GenusListener so that member genera can push detail and species-list changes, which
 * the callbacks at the end of the class apply to the member sets.
 */
public class TxGroup extends SBRestrictable implements Comparable<TxGroup>, SortEntry, SbugsStatus,
        ProjectMember, SbugsLink, GenusListener {
	/**
	 * Percentage one discipline must exceed among the group's taxa before getDiscipline assigns
	 * it: with 100 taxa, 96 of one discipline gives 96 > 95 and is chosen, while exactly 95 is
	 * not.
	 */
	private static final int DISC_THRESHOLD = 95;
	private final SBdb sbdb;
    private final int ID;
    private String name = "";
    private String abr = "";
    private Color colour = Color.WHITE;
    private String descr = null;
    private Audit audit = new Audit();
    private int projID;
    
    /**
     * Set by updateStatus after comparing this group with its linked counterpart.
     */
    Color status = TxGroup.UNKNOWN;
    /**
     * Also holds the species of every member genus, because putGenus adds them, so its size counts
     * genus-derived species too.
     */
    private Set<Integer> specIDs; // not loaded until needed
    /**
     * Null exactly when specIDs is null, since initCollections creates both sets together; methods
     * test for null to trigger a lazy load.
     */
    private Set<Integer> genIDs; // not loaded until needed
    /**
     * Counterpart group in the other data model, read by getSortEntry and updateStatus.
     */
    private TxGroup link;
    /**
     * Cached discipline character: null means not yet computed, and '0' means computed with no
     * dominant discipline. Every membership change resets it to null.
     */
    private Character discipline;

    /**
     * Builds a group from supplied values without writing to the database and leaves the member
     * sets null; null arguments keep the field defaults, and an empty description becomes null.
     * With loadColour set, a stored CATCOL row on a connected model overrides the given colour.
     */
    private TxGroup(SBdb sbdb, int ID, String name, String abr, Color colour, int projID, String descr, Audit audit, 
    		boolean loadColour) throws SQLException {
    	super("TXGROUP","GRP_ID",false);
    	if (ID <= 0) throw new IllegalArgumentException("Attempt to create group with ID: "+ID);
    	if (sbdb == null) throw new IllegalArgumentException("Attempt to create group with null data model");
    	this.sbdb = sbdb;
        this.ID = ID;
        this.projID = projID;
        if (name != null) this.name = name;
        if (abr != null) this.abr = abr;
        if (colour != null) this.colour = colour;
        if ((descr != null) && (descr.isEmpty())) descr = null;
        this.descr = descr;
        if (audit != null) this.audit = audit;
        else this.audit = new Audit();
        if (loadColour) loadColour();
    }

    /**
     * Creates a brand-new group with empty member sets and inserts its row when the model is
     * connected. The access setting is zeroed only after store(), so a permission failure in
     * store() leaves the constructor aborted.
     */
    TxGroup(SBdb sbdb, String name, String abr, int ID, int projID) throws SQLException,
            SBPermissionException {
    	super("TXGROUP","GRP_ID",false);
    	if (ID <= 0) throw new IllegalArgumentException("Attempt to create group with ID: "+ID);
    	if (sbdb == null) throw new IllegalArgumentException("Attempt to create group with null data model");
    	this.sbdb = sbdb;
        this.ID = ID;
        this.name = name;
        this.abr = abr;
        this.projID = projID;
        initCollections();
        // A disconnected model keeps the new group in memory only.
        if (sbdb.isConnected()) store();
        
        setAcm(0);
    }

    /**
     * Each set is backed by ConcurrentHashMap keys, so it can be iterated while being modified
     * without ConcurrentModificationException and it rejects null elements.
     */
    private void initCollections() {
        Map<Integer,Boolean> speciesMap = new ConcurrentHashMap<>();
        specIDs = Collections.newSetFromMap(speciesMap);
        Map<Integer,Boolean> generaMap = new ConcurrentHashMap<>();
        genIDs = Collections.newSetFromMap(generaMap);
	}

	/**
	 * Inserts the TXGROUP row. A null abbreviation or description and a project ID of zero or less
	 * are written as NULL, and audit.sqlInsert supplies values in the column order of
	 * Audit.sqlFieldString.
	 */
	private void store() throws SQLException, SBPermissionException {
        if (ID <= 0) throw new IllegalArgumentException("Attempt to store TxGroup with ID: "+ID);
        if (!canWrite(sbdb)) throw new SBPermissionException("No permission to store taxon group");
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "INSERT INTO "+sbdb.DBTableName("TXGROUP")+" (grp_id,name,abr,proj_id,descr,"+
                    Audit.sqlFieldString()+") VALUES ("+ID+","+
                    SB.DBString(name)+","+
                    (abr != null ? SB.DBString(abr) : "NULL")+","+
                    (projID > 0 ? projID : "NULL")+","+
                    (descr != null ? SB.DBString(descr) : "NULL")+","+
                    audit.sqlInsert(sbdb,stmt)+")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

	/**
	 * Copies a workspace group into the database under a fresh ID from the database's control
	 * counter. The workspace must be disconnected and the target connected, otherwise
	 * IllegalArgumentException. Every member taxon and genus must already have a database link;
	 * this is checked before anything is written, so an unlinked member throws SBException with
	 * the database untouched.
	 */
	static TxGroup copyToDatabase(SBdb ws, SBdb db, TxGroup wsGroup, int dbProjID) throws SQLException,
            SBException, SBPermissionException {
        if (!ws.isConnected() && db.isConnected()) {
            int ID = nextControl(db);
            Audit audit;
            try {
                // A failure translating the audit is printed and replaced by a new Audit, so the
                // copy still proceeds.
                audit = new Audit(db,ws,wsGroup.getAudit());
            } catch (Exception e) {
                e.printStackTrace();
                audit = new Audit();
            }
            TxGroup dbGroup = new TxGroup(db,ID,wsGroup.getName(),wsGroup.getAbr(),
                    wsGroup.getColour(),dbProjID,wsGroup.descr,audit,true);
            List<Taxon> dbTaxa = new LinkedList<>();
            for (Taxon taxon: ws.getTxGroupTaxa(wsGroup,false)) {
                if (taxon.getLink() == null)
                        throw new SBException("Cannot save: taxon: "+taxon+" not linked");
                dbTaxa.add(taxon.getLink());
            }
            List<Genus> dbGenera = new LinkedList<>();
            for (Genus genus: ws.getTxGroupGenera(wsGroup)) {
                if (genus.getLink() == null)
                    throw new SBException("Cannot save: genus: "+genus+" not in database");
                dbGenera.add(genus.getLink());
            }
            // The group row is written first because addTaxa and addGenera insert member rows for
            // this grp_id and then update this row's audit.
            dbGroup.store();
            dbGroup.addTaxa(dbTaxa);
            dbGroup.addGenera(dbGenera);
            // Written explicitly because the constructor only sets the colour field and writes
            // nothing to CATCOL.
            dbGroup.storeColour(wsGroup.getColour());
            return dbGroup;
        } else {
            throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
        }
    }
    
    /**
     * Makes a workspace copy of a database group that keeps the same ID, project 0 and a copy of
     * the audit; the workspace must be disconnected and the source connected.
     */
    static TxGroup copyToWorkspace(SBdb ws, TxGroup dbGroup) throws SQLException, SBException {
        if (!ws.isConnected() && dbGroup.sbdb.isConnected()) {
            TxGroup group = new TxGroup(ws, dbGroup.ID, dbGroup.name, dbGroup.abr, dbGroup.colour,
                    0, dbGroup.descr, new Audit(dbGroup.audit), true);
            group.setAcm(0);
            // On the disconnected workspace this only creates empty member sets; no members are
            // copied.
            group.load();
            dbGroup.audit.fillWorkspace(dbGroup.sbdb,ws);
            return group;
        } else {
            throw new IllegalArgumentException("Incorrect data model arguments to TxGroup.copyToDatabase");
        }
    }
    
    /**
     * Reads one TXGROUP row by ID, used by refresh. If no row matches, the fields keep their
     * defaults, such as an empty name. Member sets stay null until loaded.
     */
    private TxGroup(SBdb sbdb, int ID) throws SQLException {
    	super("TXGROUP","GRP_ID",false);
        this.ID = ID;
        this.sbdb = sbdb;
        String sql = "SELECT name,abr,proj_id,descr,"+Audit.sqlFieldString()+",acm FROM "+sbdb.DBTableName("TXGROUP")+
        		" WHERE grp_id="+ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                name = rs.getString("name");
                abr = rs.getString("abr");
                projID = rs.getInt("proj_id");
                descr = rs.getString("descr");
                audit = new Audit(rs);
                setAcm(rs.getInt("acm"));
            }
        }
        loadColour();
    }
    
    @Override
	public int getID() {
        return ID;
    }
    
    public String statusString() { return name; }
    
    public Color getStatus() {
        return status;
    }

    @Override
	public int compareTo(TxGroup rhs) {
        // Case-insensitive, so "Beetles" and "beetles" sort as equal.
        return name.compareToIgnoreCase(rhs.name);
    }

    /**
     * Counts every species in the set, including those present only through a member genus.
     */
    public int getSize() throws SQLException {
        if (specIDs == null) load();
        return specIDs.size();
    }

    public int getGenSize() throws SQLException {
        if (genIDs == null) load();
        return genIDs.size();
    }

    /**
     * Subtracts each member genus's taxon count to leave the individually added species: 10
     * species IDs with one genus of 4 taxa gives 6.
     */
    public int getSpecSize() throws SQLException {
        if (specIDs == null) load();
        int size = specIDs.size();
        for (int genID: genIDs) size -= sbdb.getNTaxa(genID);
        return size;
    }
    
    /**
     * Returns a copy so callers cannot change the membership directly.
     */
    Set<Integer> getSpecIDs() throws SQLException {
        if (specIDs == null) load();
        return new HashSet<>(specIDs);
    }

    Set<Integer> getGenIDs() throws SQLException {
        if (genIDs == null) load();
        return new HashSet<>(genIDs);
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * A linked group sorts under its counterpart's name so workspace and database copies line up;
     * isFuncEquivalent compares these same strings.
     */
    @Override
	public String getSortEntry() {
        if (link != null) {
            return link.getName();
        } else if (!sbdb.isConnected()) {
            return "*****"+name;  // mark as not in database
        } else {
            return name;
        }
    }

    /**
     * Returns a copy so the group's audit can only change through its own methods.
     */
    public Audit getAudit() {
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

    /**
     * Acts only when the colour differs. On a connected model CATCOL is written first, so a failed
     * write leaves the field unchanged; observers receive the new colour as the argument. Passing
     * null when a colour is set clears the field but writes nothing, because storeColour ignores
     * null.
     */
    public void setColour(Color colour) throws SQLException, SBPermissionException {
        if (    (this.colour == null && colour != null)
             || (this.colour != null && !this.colour.equals(colour)) ) {
            if (sbdb != null && sbdb.isConnected()) storeColour(colour);
            this.colour = colour;
            setChanged();
            notifyObservers(colour);
        }
    }

    /**
     * Replaces the CATCOL row by deleting any row for this ID and then inserting the new RGB
     * values; a null colour returns before the permission check.
     */
    private void storeColour(Color colour) throws SQLException, SBPermissionException {
        if (colour == null) return;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb,stmt)) throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
            String sql = "DELETE FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr='"+ID+"'";
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "INSERT INTO "+sbdb.DBTableName("CATCOL")+" (abr,red,green,blue) VALUES ('"+ID+"',"+
                colour.getRed()+","+colour.getGreen()+","+colour.getBlue()+")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        setChanged();
    }
    
    /**
     * Removes the ACL, colour and both member tables' rows before the group row itself, and throws
     * unless exactly one TXGROUP row was deleted. In-memory sets and genus listeners are left as
     * they are.
     */
    void delete() throws SQLException, SBPermissionException, SBException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb,stmt)) throw new SBPermissionException("Attempt to delete read-only group");
	        String[] sqls = new String[] {
	                "DELETE FROM "+sbdb.DBTableName("TXGROUP_ACL")+" WHERE grp_id="+ID,
	                "DELETE FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr='"+ID+"'",
	                "DELETE FROM "+sbdb.DBTableName("GROUPMBR")+" WHERE grp_id="+ID,
                    "DELETE FROM "+sbdb.DBTableName("GROUPMBR_GENUS")+" WHERE grp_id="+ID };
	    	for (String sql: sqls) stmt.executeUpdate(sbdb.modQuery(sql));
		    String sql = "DELETE FROM "+sbdb.DBTableName("TXGROUP")+" WHERE grp_id="+ID;
			int nDel = stmt.executeUpdate(sbdb.modQuery(sql));
			if (nDel != 1) throw new SBException("Error deleting TxGroup : no group deleted");
        }
    }
    
    /**
     * Changes name, colour, project and description, but not the abbreviation. On a connected
     * model the row update, audit and colour are written first; memory is updated whether or not
     * the model is connected.
     */
    public void updateDetails(String newName, Color colour, int projID, String descr)
            throws SQLException, SBException, SBPermissionException {
        // Trims the description and turns a blank one into null: "  " becomes null and " x "
        // becomes "x".
        if ((descr != null) && ((descr = descr.trim()).isEmpty())) descr = null;
        if (sbdb.isConnected()) {
        	try (Statement stmt = sbdb.getDatabase().createStatement()) {
	            if (!canWrite(sbdb,stmt)) throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
	        	Audit temp = new Audit(audit);
	            String sql = "UPDATE "+sbdb.DBTableName("txgroup")+" SET name="+SB.DBString(newName)+","+
	                    "proj_id="+(projID > 0 ? projID : "NULL")+","+
	                    "descr="+(descr != null ? SB.DBString(descr) : "NULL")+","+
	                    temp.sqlUpdate(sbdb,stmt,false)+
	                    " WHERE grp_id="+ID;
	            if (stmt.executeUpdate(sbdb.modQuery(sql)) != 1)
	            	throw new SBException("Cannot update group: "+name);
	            // The audit field takes the new audit only after exactly one row was updated, so a
	            // failed update keeps the old audit.
	            audit = temp;
	            storeColour(colour);
        	}
        }
        name = newName;
        this.colour = colour;
        this.projID = projID;
        this.descr = descr;
        setChanged();
        notifyObservers(name);
    }
    
    /**
     * Same pattern as updateDetails for the name alone: the audit is swapped in only when exactly
     * one row changed, otherwise SBException is thrown before the name field changes.
     */
    public void setName(String newName) throws SQLException, SBException, SBPermissionException {
        if (sbdb.isConnected()) {
        	try (Statement stmt = sbdb.getDatabase().createStatement()) {
	            if (!canWrite(sbdb,stmt)) throw new SBPermissionException("Attempt to update read-only group");
	        	Audit temp = new Audit(audit);
	            String sql = "UPDATE "+sbdb.DBTableName("txgroup")+" SET name="+SB.DBString(newName)+","+
	                    temp.sqlUpdate(sbdb,stmt,false)+
	                    " WHERE grp_id="+ID;
	            int i = stmt.executeUpdate(sbdb.modQuery(sql));
	            if (i == 1) audit = temp;
	            else throw new SBException("Cannot update group: "+name);
        	}
        }
        name = newName;
        setChanged();
        notifyObservers(name);
    }
    

    /**
     * Returns "" rather than null, because the constructor for new groups can store a null
     * abbreviation.
     */
    public String getAbr() {
        if (abr != null) return abr;
        else return "";
    }

    public SBdb getDatabase() {
        if (sbdb == null) throw new IllegalStateException("Null database pointer in class TxGroup"); 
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
     * On a connected model, reads this group's CATCOL row; if there is no row, the current colour
     * is kept.
     */
    private void loadColour() throws SQLException {
        if (sbdb.isConnected()) {
        	String sql = "SELECT red,green,blue FROM "+sbdb.DBTableName("CATCOL")+" WHERE abr='"+ID+"'";
        	try (Statement stmt = sbdb.getDatabase().createStatement()) {
	            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int red = rs.getInt("red");
                    int green = rs.getInt("green");
                    int blue = rs.getInt("blue");
                    colour = new Color(red,green,blue);
        		}
        	}
        	
        }
    }

    /**
     * Bulk-load variant: the caller supplies a prepared statement whose single parameter is the
     * abr key and which selects red, green and blue. The ID is bound as a string to match how
     * storeColour writes it.
     */
    private void loadColour(PreparedStatement pStmt) throws SQLException {
        pStmt.setString(1, ""+ID);
        ResultSet rs = pStmt.executeQuery();
        if (rs.next()) {
            int red = rs.getInt("red");
            int green = rs.getInt("green");
            int blue = rs.getInt("blue");
            colour = new Color(red,green,blue);
        }
    }

    /**
     * Builds a group from a TaxonGroup XML element as written by writeXML. GroupID is required,
     * and Integer.parseInt throws NumberFormatException if it is not numeric. A missing Colour
     * gives white, and a missing or unreadable Audit leaves audit null, so the constructor
     * supplies a new one.
     */
    static TxGroup parseTxGroup(Element xml, SBdb sbdb) throws SBException, ParseException, SQLException {
        int groupID;
        String strgID = xml.getChildTextNormalize("GroupID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        groupID = Integer.parseInt(strgID);
        String name = xml.getChildText("GroupName");
        String abr = xml.getChildText("Abbreviation");
        String descr = xml.getChildText("Description");
        Color colour = Color.WHITE;
        Element elc = xml.getChild("Colour");
        if (elc != null) colour = SB.parseColour(elc);
        Audit audit = null;
        Element ela = xml.getChild("Audit");
        if (ela != null) {
            try {
                audit = new Audit(sbdb, ela);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroup (ignored): "+sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroup: "+name);
        }
    	TxGroup group = new TxGroup(sbdb, groupID, name, abr, colour, 0, descr, audit, true);
        // Empty sets mark the group as loaded, so a later load() will not replace them.
        group.initCollections();
    	return group;
   }
    
    /**
     * Reads every TXGROUP row ordered by name and adds a group for each ID that sbdb.getTxGroup
     * does not already return. Colours come from one prepared CATCOL query reused for every group,
     * and member sets stay unloaded.
     */
    static void load(SBdb sbdb, HashMap txGroups) throws SQLException {
        String sql = "SELECT grp_id,name,abr,proj_id,descr," + Audit.sqlFieldString() +
                ",acm FROM " + sbdb.DBTableName("TXGROUP") + " ORDER BY name";
        String pSql = "SELECT red,green,blue FROM " + sbdb.DBTableName("CATCOL") + " WHERE abr=?";
        try (Statement stmt = sbdb.getDatabase().createStatement();
             PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(pSql)) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int ID = rs.getInt("grp_id");
                if (sbdb.getTxGroup(ID) == null) {
                    TxGroup group = new TxGroup(sbdb, ID, rs.getString("name"), rs.getString("abr"), null,
                            rs.getInt("proj_id"), rs.getString("descr"), new Audit(rs), false);
                    group.setAcm(rs.getInt("acm"));
                    group.loadColour(pStmt);
                    txGroups.put(ID, group);
                }
            }
        }
    }

    /**
     * Syncs the cached groups with the TXGROUP table. New IDs are constructed and added; existing
     * groups whose updated timestamp is later than their cached audit are overwritten in place, so
     * observers keep the same object; groups whose IDs have vanished are removed. Returns the last
     * group added or, if none was added, the first removed, and otherwise null. The caller owns
     * the statement.
     */
    static TxGroup refresh(SBdb sbdb, HashMap<Integer,TxGroup> txGroups, Statement stmt) throws SQLException {
        String sql = "SELECT grp_id, updated FROM "+sbdb.DBTableName("TXGROUP");
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        HashSet<Integer> keys = new HashSet<>();
        TxGroup notifier = null;
        while (rs.next()) {
            int ID = rs.getInt("grp_id");
            keys.add(ID);
            Date time = rs.getTimestamp("updated");
            TxGroup group = txGroups.get(ID);
            if (group == null) {
                TxGroup g = new TxGroup(sbdb, ID);
                txGroups.put(ID, g);
                notifier = g;
            } else {
                // A null database timestamp never triggers a copy; a null cached timestamp is
                // replaced by any non-null one.
                if (time != null && (group.audit.updated == null || time.after(group.audit.updated))) {
                    System.out.println("Found updated group - copying..."+group);
                    TxGroup g = new TxGroup(sbdb, ID);
                    group.name = g.name;
                    group.abr = g.abr;
                    group.projID = g.projID;
                    group.colour = g.colour;
                    group.audit = new Audit(g.audit);
                    group.descr = g.descr;
                    // Members are reloaded only if the cached group had loaded them. The temporary
                    // g registered itself as a listener on its genera while loading, so those
                    // registrations are removed again.
                    if (group.specIDs != null) {
                        g.load();
                        group.specIDs.clear();
                        group.specIDs.addAll(g.specIDs);
                        group.genIDs.clear();
                        group.genIDs.addAll(g.genIDs);
                        for (int genID: g.genIDs) sbdb.getGenus(genID).deleteListener(g);
                    }
                    group.setChanged();
                    group.notifyObservers();
                    sbdb.notifyTxGroupUpdate(ID);
                }
            }
        }
        // Every table ID is in the cache after the loop above, so a size difference means the
        // cache holds IDs no longer in the table.
        if (txGroups.size() != keys.size()) {
        	Iterator<TxGroup> it = txGroups.values().iterator();
        	while (it.hasNext()) {
        		TxGroup group = it.next();
        		if (!keys.contains(group.ID)) {
        			it.remove();
        			if (notifier == null) notifier = group;
        		}
        	}
        }
        return notifier;
    }

    /**
     * With a synonymy scheme, a species is tested under its preferred ID when one exists: spec 12
     * with preferred 7 checks 7.
     */
    public boolean isMember(int specID, int synSchID) throws SQLException {
        if (specIDs == null) load();
        if (synSchID > 0) {
            int prefID = sbdb.getSynSch(synSchID).getPref(specID);
            if (prefID > 0) specID = prefID;
        }
        return specIDs.contains(specID);
    }

    public boolean isGenusMember(int genID) throws SQLException {
        if (genIDs == null) load();
        return genIDs.contains(genID);
    }

    /**
     * Filters the caller's collection by removing, through its iterator, every taxon or genus
     * already in the group; the collection must support Iterator.remove.
     */
    public void removeMembers(Collection collection) throws SQLException {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if ((o instanceof Taxon) && (isMember(((Taxon)o).getSpecID(), 0))) {
                it.remove();
            } else if ((o instanceof Genus) && (isGenusMember(((Genus)o).getGenID()))) {
                it.remove();
            }
        }
    }

    /**
     * On a connected model, inserts GROUPMBR rows only for species not yet members and not already
     * inserted in this call, so duplicates in the input write one row; the audit is updated even
     * when nothing was inserted. In memory, setChanged is called only for species newly added to
     * the set, and on a disconnected model the sets must already exist.
     */
    public void addTaxa(Collection<Taxon> taxa) throws SQLException, SBPermissionException {
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                HashSet<Integer> specIDsInserted = new HashSet<>();
                if (!canWrite(sbdb,stmt)) throw new SBPermissionException("Attempt to update read-only group");
                for (Taxon taxon: taxa) {
                    if (!isMember(taxon.getSpecID(), 0) && !specIDsInserted.contains(taxon.getSpecID())) {
                        String sql = "INSERT INTO "+sbdb.DBTableName("GROUPMBR")+" (grp_id,spec_id) VALUES (";
                        sql += ID+","+taxon.getSpecID()+")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                        specIDsInserted.add(taxon.getSpecID());
                    }
                }
            }
            updateAudit();
        }
        for (Taxon taxon: taxa) {
            if (specIDs.add(taxon.getSpecID())) setChanged();
        }
        discipline = null;
        if (hasChanged()) sbdb.notifyTxGroupUpdate(ID);
        notifyObservers();
    }

    /**
     * An empty list returns before any write or audit update. For each new genus, a GROUPMBR_GENUS
     * row is inserted and the genus's individual GROUPMBR species rows are deleted, since the
     * genus row now covers them. In memory, putGenus still adds those species to specIDs.
     */
    public void addGenera(Collection<Genus> genera) throws SQLException, SBPermissionException {
        if (genera.isEmpty()) return;
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt))
                    throw new SBPermissionException(getDeniedReason(sbdb, "add genera to", "group", true));
                HashSet<Integer> genIDsInserted = new HashSet<>();
                String insertRoot = "INSERT INTO " + sbdb.DBTableName("GROUPMBR_GENUS") + " (grp_id,gen_id) VALUES ("
                        + ID + ",";
                String deleteRoot = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID + " AND "
                        + "spec_id IN (SELECT spec_id FROM " + sbdb.DBTableName("SPECIES") + " WHERE gen_id=";
                for (Genus genus : genera) {
                    if (!isGenusMember(genus.getGenID()) && !genIDsInserted.contains(genus.getGenID())) {
                        String sql = insertRoot + genus.getGenID() + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                        sql = deleteRoot + genus.getGenID() + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                        genIDsInserted.add(genus.getGenID());
                    }
                }
            }
            updateAudit();
        }
        for (Genus genus: genera) putGenus(genus);
        discipline = null;
        if (hasChanged()) sbdb.notifyTxGroupUpdate(ID);
        notifyObservers();
    }

    /**
     * Writes a fresh audit to the row and swaps it into the field afterwards. No permission check
     * happens here, so callers check first.
     */
    void updateAudit() throws SQLException {
        Audit temp = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE "+sbdb.DBTableName("TXGROUP")+" SET "+temp.sqlUpdate(sbdb,stmt,false)+
                    " WHERE grp_id="+ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        audit = temp;
    }

    /**
     * Loads first so the sets exist, then deletes both member tables' rows unconditionally. Memory
     * is cleared, genus listeners removed and the audit updated only when the species set was
     * non-empty; any member genus makes it non-empty. Observers are not notified here.
     */
    public void deleteAllTaxa() throws SQLException, SBPermissionException {
        if (specIDs == null) load();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
            String[] tables = { sbdb.DBTableName("GROUPMBR"),sbdb.DBTableName("GROUPMBR_GENUS") };
            for (String table: tables) {
                String sql = "DELETE FROM "+table+" WHERE grp_id="+ID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        if (!specIDs.isEmpty()) {
            specIDs.clear();
            for (int genID: genIDs) sbdb.getGenus(genID).deleteListener(this);
            genIDs.clear();
            setChanged();
            updateAudit();
        }
    }

    /**
     * A taxon that is not a member is only logged, and its delete statement still runs. The audit
     * is updated and the model notified only if the in-memory set actually lost an ID.
     */
    public void deleteTaxa(List<Taxon> taxa) throws SQLException, SBPermissionException {
        if (sbdb != null && sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
                for (Taxon taxon : taxa) {
                    if (!isMember(taxon.getSpecID(), 0))
                        System.out.println("Taxon: " + taxon.getSpecID() + " to be deleted does not exist in " + "group: " + ID);
                    String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=" + ID +
                            " AND spec_id=" + taxon.getSpecID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }
        }
        for (Taxon taxon: taxa) {
            if (specIDs.remove(taxon.getSpecID())) setChanged();
        }
        discipline = null;
        if (hasChanged()) {
            if (sbdb != null && sbdb.isConnected()) updateAudit();
            sbdb.notifyTxGroupUpdate(ID);
	    }
        notifyObservers();
    }

    /**
     * The database delete touches only GROUPMBR_GENUS. In memory, each removed genus also drops
     * all of its taxa from specIDs and stops listening to that genus. If the sets were never
     * loaded it returns without notifying.
     */
    public void deleteGenera(List<Genus> generaToDelete) throws SQLException, SBPermissionException {
        if (sbdb != null && sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) throw new SBPermissionException(getDeniedReason(sbdb, "group", true));
                for (Genus genus : generaToDelete) {
                    if (!isGenusMember(genus.getGenID())) {
                        System.out.println("Genus: " + genus.getGenID() + " to be deleted does not exist in " + "group: " + ID);
                    }
                    String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE grp_id=" + ID +
                            " AND gen_id=" + genus.getGenID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }
        }
        if (genIDs == null) return;
        for (Genus genus: generaToDelete) {
            if (genIDs.remove(genus.getGenID())) {
                Set<Taxon> taxa = sbdb.getTaxa(genus.getGenID());
                Set<Integer> txIDs = new HashSet<>();
                for (Taxon t: taxa) txIDs.add(t.getSpecID());
                specIDs.removeAll(txIDs);
                setChanged();
                genus.deleteListener(this);
            }
        }
        discipline = null;
        if (hasChanged()) {
            if (sbdb != null && sbdb.isConnected()) updateAudit();
            sbdb.notifyTxGroupUpdate(ID);
        }
        notifyObservers();
    }

    /**
     * In-memory only: no database write and no notification; the return value tells whether the ID
     * was present.
     */
    boolean removeSpecies(int specID) {
        if (specIDs != null && specIDs.remove(specID)) {
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * In-memory only. Drops the genus, then removes the group's taxa that belong to it and stops
     * listening. On SQLException it returns false, but the genus ID has already left genIDs.
     */
    boolean removeGenus(int genID) {
        if (genIDs != null && genIDs.remove(genID)) {
            try {
                for (Taxon taxon: sbdb.getTxGroupTaxa(this)) {
                    if (taxon.getGenID() == genID) specIDs.remove(taxon.getSpecID());
                }
                setChanged();
                sbdb.getGenus(genID).deleteListener(this);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Does nothing when the sets are not loaded, and an SQLException from isMember is swallowed.
     */
    void insertSpecies(int specID) {
        if (specIDs != null) try {
            if (!isMember(specID,0)) {
                specIDs.add(specID);
                setChanged();
            }
        } catch (SQLException e) { }
    }

    void load() throws SQLException {
        load(false);
    }

    /**
     * force discards the current sets and rebuilds them; on a disconnected model the rebuilt sets
     * stay empty. Species rows are read before genera, and putGenus then adds each genus's species
     * and registers the group as listener.
     */
    void load(boolean force) throws SQLException {
    	boolean load = false;
        if (specIDs == null || force) {
        	initCollections();
        	load = true;
        }
        if (sbdb.isConnected() && load) {
        	try (Statement stmt = sbdb.getDatabase().createStatement()) {
	            String sql = "SELECT spec_id FROM "+sbdb.DBTableName("GROUPMBR")+" WHERE grp_id="+ID;
	            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
	            while (rs.next()) {
	                specIDs.add( rs.getInt("spec_id"));
	            }
	            sql = "SELECT gen_id FROM "+sbdb.DBTableName("GROUPMBR_GENUS")+" WHERE grp_id="+ID;
	            rs = stmt.executeQuery(sbdb.modQuery(sql));
	            while (rs.next()) {
	            	putGenus(rs.getInt("gen_id"));
	            }
        	}
        }
    }

    private void putGenus(int genID) throws SQLException {
        putGenus(sbdb.getGenus(genID));
    }

    /**
     * Requires loaded sets, otherwise IllegalStateException. The listener is registered on every
     * call, even for a genus that is already a member.
     */
    private void putGenus(Genus genus) throws SQLException {
        if (specIDs != null && genIDs != null) {
            Set<Taxon> taxa = sbdb.getTaxa(genus.getGenID());
            for (Taxon mbr: taxa) if (specIDs.add(mbr.getSpecID())) setChanged();
            genus.registerListener(this);
            if (genIDs.add(genus.getGenID())) setChanged();
        } else throw new IllegalStateException();
    }
    
    /**
     * Allowed only on a disconnected model; it changes the audit in memory only.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
    	if (sbdb != null && sbdb.isConnected()) throw new SBException("Attempt to set analyst on connected database for group: "+this);
    	audit.setAnalyst(analyst.getUsrID());
    }
    
    /**
     * Writes the elements that parseTxGroup reads back, followed by one Taxon element per species
     * ID and one Genus element per genus ID. The species list includes genus-derived species, and
     * the sets must be loaded.
     */
    public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException, SBException {
        // The assertion fires only when JVM assertions are enabled.
        if (sbdb.isConnected()) assert false;
    	String ind = new String();
    	while (ind.length() < indent) ind += " ";
    	out.write(ind+"<TaxonGroup Name=\""+SB.getXMLstring(name)+"\">\n");
    	String ind2 = ind+"   ";
        if ((name != null) && (name.length() > 0)) {
            out.write(ind2+"<GroupName>"+SB.getXMLstring(name)+"</GroupName>\n");
        }
        if (ID > 0) {
            out.write (ind2+"<GroupID>"+ID+"</GroupID>\n");
        }
        if ((abr != null) && (abr.length() > 0)) {
        	out.write(ind2+"<Abbreviation>"+SB.getXMLstring(abr)+"</Abbreviation>\n");
        }
        if (descr != null) {
            out.write(ind2+"<Description>"+SB.getXMLstring(descr)+"</Description>\n");
        }
        if (colour != null) SB.writeXMLColour(colour,out,ind2);
        audit.writeXML(out,ind2.length());
        for (Integer specID: specIDs) {
            out.write(ind2+"<Taxon SpeciesID=\""+specID+"\"/>\n");
        }
        for (Integer genID: genIDs) {
            out.write(ind2+"<Genus GenusID=\""+genID+"\"/>\n");
        }
    	out.write(ind+"</TaxonGroup>\n");    	
    }

    /**
     * NOTSTORED when unlinked. CONFLICT when the linked group holds a different number of genera,
     * when a taxon is unlinked with status NOTSTORED, when a linked taxon's counterpart is not a
     * member of the link, or when a genus is unlinked or its counterpart is not a member;
     * otherwise STORED.
     */
    public void updateStatus() throws SQLException {
        status = UNKNOWN;
        if (link == null) {
            status = NOTSTORED;
        } else {
            status = STORED;
            // Loads the counterpart's members so its genus count and membership tests below see
            // real data.
            link.load();
            if (link.genIDs.size() != genIDs.size()) {
                status = CONFLICT;
                return;
            }
            for (Taxon taxon: sbdb.getTxGroupTaxa(this, false)) {
                if ((taxon.getLink() == null) && (taxon.getStatus() == Taxon.NOTSTORED)) {
                    status = CONFLICT;
                    break;
                } else {
                    if (!link.isMember(taxon.getLink().getSpecID(), 0)) {
                        status = CONFLICT;
                        break;
                    }
                }
            }
            for (Genus genus: sbdb.getTxGroupGenera(this)) {
                if (genus.getLink() == null) {
                    status = CONFLICT;
                    break;
                } else {
                    if (!link.isGenusMember(genus.getLink().getGenID())) {
                        status = CONFLICT;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Names of the group sets, joined through SETMBR, that contain this group.
     */
    public List<String> getSets() throws SQLException {
        List<String> setNames = new LinkedList<>();
        String sql = "SELECT s.name FROM "+sbdb.DBTableName("GROUPSET")+" s, "+sbdb.DBTableName("SETMBR")+" m"+
                " WHERE s.grpset_id=m.grpset_id AND grp_id="+ID;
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
        return getSortEntry().compareTo(e.getSortEntry()) == 0;
    }

    public static int nextControl(SBdb sbdb) throws SQLException {
        return sbdb.nextControl("TXGROUP","grp_id");
    }

    /**
     * Returns the cached value when present. Otherwise it counts taxa per discipline, and the
     * first discipline above DISC_THRESHOLD is cached and returned; if none qualifies, '0' is
     * cached and null is returned. With 20 taxa, 19 of one discipline is 95%, which does not
     * exceed the threshold, so the result is null; an empty group also returns null.
     */
    public Discipline getDiscipline(SBdb sbdb) throws SQLException {
        Discipline ret = null;
        if (discipline != null) return Discipline.getDisc(discipline);
        // Mutable counter so each count can be bumped in place in the EnumMap.
        class MutableInt {
            private int i;
            void incrememnt() { i++; }
        }
        EnumMap<Discipline,MutableInt> counts = new EnumMap<>(Discipline.class);
        for (Discipline d: Discipline.values()) counts.put(d,new MutableInt());
        Collection<Taxon> txGroupTaxa = sbdb.getTxGroupTaxa(this);
        for (Taxon taxon: txGroupTaxa) {
            counts.get(taxon.getDisc()).incrememnt();
        }
        for (Map.Entry<Discipline,MutableInt> entry: counts.entrySet()) {
            if (txGroupTaxa.size() < 1) continue;
            double percent = (double)entry.getValue().i / (double)txGroupTaxa.size();
            if (percent * 100 > DISC_THRESHOLD) {
                discipline = entry.getKey().getChar();
                ret = entry.getKey();
                break;
            }
        }
        if (ret == null) {
            discipline = '0';
        }
        return ret;
    }

    /**
     * A genus that no longer belongs to the group is unregistered; otherwise observers receive the
     * changed genus.
     */
    @Override
    public void onGenusDetailsUpdated(Genus genus) {
        if (!genIDs.contains(genus.getGenID())) {
            genus.deleteListener(this);
        } else {
            setChanged();
            notifyObservers(genus);
        }
    }

    @Override
    public void onGenusDelete(Genus genus) { }

    /**
     * Removed species trigger a full reload from the database to rebuild specIDs, while added
     * species are simply added to the set. A reload error is shown and returns without notifying.
     * Listeners are first dropped for genera that are no longer members.
     */
    @Override
    public void onGenusSpeciesListUpdated(Genus genus, Collection<Integer> speciesAdded, Collection<Integer> speciesRemoved) {
        if (!genIDs.contains(genus.getGenID())) {
            genus.deleteListener(this);
        } else {
            if (!speciesRemoved.isEmpty()) {
                try {
                    load(true);
                } catch (SQLException ex) {
                    StackError.showStackError("SQL Error refreshing group members", ex);
                    return;
                }
            } else {
                specIDs.addAll(speciesAdded);
            }
            setChanged();
            sbdb.notifyTxGroupUpdate(ID);
            notifyObservers();
        }
    }
}
