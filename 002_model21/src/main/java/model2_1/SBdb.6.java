package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.TreeMap;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer{
	private boolean useSampleTops = false;
	
	// Taxon groups
	private TreeMap<Integer, TxGroupSet> sets = null;  //Tx group sets
	private HashMap<Integer, TxGroup> txGroups = null;
	
	// Synonym schemes
	private HashMap<Integer, SynonymScheme> synSch = null;  //Synonym/Reference schemes

	// misc. scheme stuff
	private List<AbnScheme> abnSchemes = null;  //Abundance Schemes
	private HashMap<Integer, EnvScheme> envSchemes = null; //Environmental Schemes
	private HashMap<Integer, InterpHdr> interpHdrs = null; //Interpretation Headers
 	
	// IGD schemes
	private HashMap<Integer, IGDScheme> chronoSchemes = null; //Chronostratigraphic schemes
	private HashMap<Integer, IGDScheme> lstratSchemes = null; //Lithostratigraphic schemes
	private HashMap<Integer, IGDScheme> sequenceSchemes = null; //Sequence schemes
	private HashMap<Integer, IGDScheme> biozoneSchemes = null; //Biozone schemes
	private HashMap<Integer, IGDScheme> magnetoSchemes = null; //Polarity reversal schemes

  
	// Images
	private final HashMap<Integer, SBImage> images = new HashMap<>();
	private String imageFolder = null;

	/**
	 * Adds to the group every taxon found in the well for this discipline and analyst, across all
	 * depths.
	 */
	public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst)
			throws SQLException, SBException, SBPermissionException {
		List<Taxon> toAdd = new LinkedList<>();
		List<Integer> wellTaxa = getWellSpecIDs(well, discID, analyst, null, null);
		Iterator<Integer> it = wellTaxa.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			// Collects only well taxa the group lacks, so addTaxa is called once, and only when
			// there is something to add.
			if (!group.isMember(specID, 0)) {
				toAdd.add(getTaxon(specID));
			}
		}
		if (toAdd.size() > 0) {
			group.addTaxa(toAdd);
		}
	}
	
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst) throws SQLException, SBException{
		return getWellTaxa(well, discID, analyst, null, null);
	}

	/**
	 * Get a list of the taxa occurring in this well, for the specified discipline and
	 * analyst. Taxa occurring only above topDepth and/or only below baseDepth are ignored.
	 * In Sample terms, the topSample top must at or below topDepth, and the baseSample
	 * base must be at or above bottomDepth.
	 * 
	 * @param discID -- db key for discipline we're selecting for
	 * @param analyst -- if null, we take taxa from any analysis made, of any analyst
	 * @param topSample -- top sample to limit taxon search in this well (null => no limit at top of core)
	 * @param baseSample -- base sample to limit taxon search in this well (null => no limit at base of core)
	 * @return -- List of Taxon objects
	 * @throws SQLException
	 * @throws SBException
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst,
								 Sample topSample, Sample baseSample)
									throws SQLException, SBException {		
		List<Taxon> wellTaxa = new LinkedList<>();
		List<Integer> wellSpecID = getWellSpecIDs(well, discID, analyst, topSample, baseSample);
		Iterator<Integer> it = wellSpecID.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			wellTaxa.add(getTaxon(specID));
		}
		return wellTaxa;
	}
	
	/**
	 * Passes the group to each loaded set that contains it. The group may be null if it is no
	 * longer cached. Sets that are not loaded are skipped.
	 */
	void notifyTxGroupUpdate(int updatedGrpID) {
		if (txGroups == null) {
			return;
		}
		TxGroup updated = txGroups.get(updatedGrpID);
		if (sets == null) {
			return;
		}
		for (TxGroupSet set : sets.values()) {
			if (set.isLoaded() && set.isGroupMember(updatedGrpID)) {
				set.groupUpdated(updated);
 			}
		}
	}
	
	public List<Taxon> getTaxaWithImages() throws SQLException {
		String sql = "SELECT distinct(spec_id) FROM "+DBTableName("TXIMAGE");
		Statement stmt = getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			List<Taxon> imageTaxa = new LinkedList<Taxon>();
			while(rs.next()) {
				int specID = rs.getInt("spec_id");
				imageTaxa.add(getTaxon(specID));
			}
			// Loose images on coreplots
			sql = "SELECT distinct(spec_id) FROM "+DBTableName("TAXONOCC")+" WHERE image_set_id IS NOT NULL";
			// Running the second query on the same statement closes the first result set, which
			// has already been fully read by this point.
			ResultSet rs2 = stmt.executeQuery(modQuery(sql));
			while(rs2.next()) {
				int specID = rs2.getInt("spec_id");
				Taxon t = getTaxon(specID);
				// The second query covers occurrences that carry image sets. The contains check
				// keeps a taxon that appears in both queries from being listed twice, but this
				// relies on Taxon equality.
				if (!imageTaxa.contains(t)) {
					imageTaxa.add(t);
				}
			}
			return imageTaxa;
		}
		finally {
			stmt.close();
		}
	}
	
	/**
	 * Generate and execute a query to get all of the species in a given well,
	 * optionally limiting the list to taxa occurring above a top sample and/or
	 * below a base sample. The species returned are limited to the desired
	 * discipline and analyst. The List returned contains Integers, these being
	 * the Spec IDs of the Taxa occurring in the well.
	 * @param well -- the desired well
	 * @param discID -- single-char database key of the discipline of interest
	 * @param analyst -- Analyst abbreviation. If the well has multiple analyses, data will be
	 *  		retrieved for this analyst, unless this parameter is null or empty.
	 *  		If null, the data will all be retrieved, regardless of analysis.
	 * @param topSample -- top limit on samples where species will be found in this well
	 * 			(null == no limit) 
	 * @param baseSample -- base limit for samples where species will be found in this well
	 * 			(null == no limit)
	 * @return -- List of Integer objects representing the Spec IDs of the taxa found in this well
	 * @throws SQLException
	 * @throws SBException
	 */
	private List<Integer> getWellSpecIDs(Well well, char discID, String analyst,
									Sample topSample, Sample baseSample)
											throws SQLException, SBException { 
	
		// Builds the query by string concatenation, so only ids, depths and values passed through
		// SB.DBChar or getUserID go into it. The SAMPLES table is joined only when a depth limit
		// is given, so an unlimited search avoids the extra join.
		String sql = "SELECT distinct(spec_id) FROM "+DBTableName("TAXONOCC")+" f, "
											+DBTableName("ANALY_HDR")+" h";
		if (topSample != null || baseSample != null) {
			sql += ","+DBTableName("SAMPLES")+" s";
		}
		sql += " WHERE f.well_id="+well.getWellID();
		sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id="+SB.DBChar(discID);
		// An empty analyst string is treated the same as null, so taxa from every analysis of the
		// discipline are returned.
		if (analyst != null && analyst.length() > 0) {
			sql += " AND h.analyst="+getUserID(analyst);
		}
		if (topSample != null || baseSample != null) {
			sql += " AND s.samp_id=f.samp_id AND s.well_id=f.well_id ";
		}

		// useSampleTops picks which sample edge is compared. When false, a sample counts as inside
		// the range by its base depth. For example, with topSample at depth 100, a sample spanning
		// 95 to 102 is kept, because its base of 102 is at least 100.
		if (topSample != null) {
			if (useSampleTops) {
				sql += " AND s.top_depth >="+topSample.getDepth();
			} else {
				sql += " AND s.base_depth >="+topSample.getDepth();
			}
		}
		if (baseSample != null) {
			if (useSampleTops) {
				sql += " AND s.top_depth <="+baseSample.getDepth();
			} else {
				sql += " AND s.base_depth <="+baseSample.getDepth();
			}
		}
	    // The statement is closed on leaving the block, so the whole result set is read into the
	    // list before returning.
	    try (Statement stmt = getDatabase().createStatement()) {
		    ResultSet rs = stmt.executeQuery(modQuery(sql));
		    
		    List<Integer> wellTaxa = new LinkedList<Integer>();
			while(rs.next()) {
				int specID = rs.getInt("spec_id");
				wellTaxa.add(specID);
			}
			return wellTaxa;
	    }
	}
	
	public void deleteTxGroup(TxGroup group) throws SQLException, SBPermissionException, SBException {
		// The audit text is built before delete, while the name and size still describe the group.
		String audit = "DELETE "+group.getName()+" ["+group.getID()+"] (size: "+group.getSize()+")";
		group.delete();
		txGroups.remove(group.getID());
		updateAuditTrail("TXGROUP", audit);
		setChanged();
		notifyObservers(group);
	}
		
	/**
	 * Copy a tx group from the workspace to a database. A new tx group 
	 * object is created in the target database, and a cross reference
	 * is made between the 2 versions of the tx group.
	 * 
	 * @param ws -- the workspace from which we're copying the tx group
	 * @param wsGroup -- this is the tx group to copy 
	 * @param dbProjID -- destination project ID
	 * @return -- newly copied TxGroup object
	 * @throws SQLException
	 * @throws SBException
	 * @throws SBPermissionException
	 */
	public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup, int dbProjID) throws SQLException, SBException, SBPermissionException {
		TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup, dbProjID);
		// Links the workspace group to its new database copy, then refreshes its status, before
		// the copy is cached and announced.
		wsGroup.setLink(dbGroup);
		wsGroup.updateStatus();
		putTxGroup(dbGroup);
		setChanged();
		notifyObservers(dbGroup);
		return dbGroup;
	}
	
	/**
	 * Create a new tx group object with the specified name. If groupID is not positive,
	 * a new key is assigned for the group.
	 * @param name -- name of the new tx group. This is checked to ensure that
	 * the new name is not already in use.
	 * @return -- TxGroup object just created
	 * @throws SQLException
	 * @throws SBException if name is already in use.
	 */
	public TxGroup addTxGroup(String name, String abr, int groupID, int projID) throws SQLException, SBException, SBPermissionException {
		// A non-null result means the name clashes within the project.
		if (isTxGroupNameAllowed(name, projID) != null) {
			throw new SBException("Group name '"+name+"' already in use");
		}
		int ID;
		// A positive groupID is used as given. Otherwise the id comes from the database control
		// when connected, or from the workspace counter when not.
		if (groupID > 0) {
			ID = groupID;
		} else if (isConnected()) {
			ID = TxGroup.nextControl(this);
		} else {
			ID = nextTxGroupID();
		}

		TxGroup group = new TxGroup(this, name, abr, ID, projID);
		putTxGroup(group);
		setChanged();
		notifyObservers(group);
		return group;
	}
	
	private void putTxGroup(TxGroup group) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
		}
		txGroups.put(group.getID(), group);
	}
	
	/**
	 * Get all the TxGroup members that exist for this database/workspace
	 * @return -- Collection of TxGroup objects.
	 * @throws SQLException
	 */
	public Collection<TxGroup> getTxGroups() throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()){
				TxGroup.load(this, txGroups);
			}
		}
		return txGroups.values();
	}
	
	public Collection<TxGroup> getTxGroups(Integer projID, boolean includeGlobal) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()){
				TxGroup.load(this, txGroups);
			}
		}
		if (projID == null) {
			return txGroups.values();
		} else {
			List<TxGroup> list = new LinkedList<TxGroup>();
			for (TxGroup group : txGroups.values()) {
				// projID is unboxed for the comparison. Project 0 marks a global group, and global
				// groups are included only on request.
				if (group.getProjID() == projID) {
					list.add(group);
				} else if (group.getProjID() == 0 && includeGlobal) {
					list.add(group);
				}
			}
			return list;
		}
	}
	
	public List<TxGroup> getTxGroupsSorted() throws SQLException {
		List<TxGroup> groups = new LinkedList<TxGroup>(getTxGroups());
		Collections.sort(groups);
		return groups;
	}
	
	HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
		if (interpHdrs == null){
			loadInterps();
		}
		return interpHdrs;
	}
	
	public List<EnvScheme> getEnvSchemes() throws SQLException {
		if (envSchemes == null) {
			envSchemes = new HashMap<Integer, EnvScheme>();
			if (isConnected()){
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		List<EnvScheme> list = new LinkedList<EnvScheme>(envSchemes.values());
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Loads the cache first, so the name check covers every known scheme. Names must be unique,
	 * compared case-sensitively.
	 */
	public void addEnvScheme(EnvScheme scheme) throws SBException, SQLException, SBPermissionException {
		getEnvSchemes();
		for (EnvScheme e : this.envSchemes.values()) {
			if (e.getName().equals(scheme.getName())) {
				throw new SBException("New scheme name is not unique");
			}
		}
		if (isConnected()) {
			scheme.store();
		}
		this.envSchemes.put(scheme.getID(), scheme);
		setChanged();
		notifyObservers(scheme);
	}
	
	/**
	 * Does nothing until the env schemes have been loaded once. The caller owns the statement and
	 * must close it.
	 */
	void refreshEnvSchemes(Statement stmt) throws SQLException, SBException {
		if (envSchemes != null) {
			String sql = "SELECT envsch_id,updated ";
			sql += " FROM "+DBTableName("env_sch");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			// Only the last changed scheme is passed to observers, even when several were added,
			// reloaded or removed.
			EnvScheme notifier = null;
			HashSet<Integer> keys = new HashSet<Integer>(); 
			while (rs.next()) {
				int key = rs.getInt("envsch_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (EnvScheme a : envSchemes.values()) {
					// Matches by id, then reloads in place only when the database timestamp is
					// strictly later than the cached one. A null timestamp never triggers a
					// reload.
					if (a.getID() == key) { // exists in db and ws
						found = true;
						if (time != null && time.after(a.getUpdated())) {
							EnvScheme.load(this, key, a);
							notifier = a;
						}
						break;
					}
				}
				// exists in db but not ws
				if (!found) {
					notifier = EnvScheme.load(this, key, null);
					envSchemes.put(notifier.getID(), notifier);
				}
			}
			// If the database has no fewer keys than the cache, every cached id was seen, so the
			// removal pass is skipped. This holds only while cached ids are unique, which the
			// id-keyed map guarantees.
			if (keys.size() < envSchemes.size()) {
				// some in ws do not exist in db, so remove from ws collection
				Iterator<EnvScheme> it = envSchemes.values().iterator();
				while(it.hasNext()) {
					EnvScheme a = it.next();
					if (!keys.contains(a.getID())) {
						it.remove();
						notifier = a;
					}
				}
			}
			if (notifier != null) {
				setChanged();
				notifyObservers(notifier);
			}
		}

	}
	
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}
	
	/**
	 * An empty string caches "no folder", so the preference is read at most once per instance.
	 * Callers always get null rather than an empty path.
	 */
	public String getImageFolder() throws SQLException {
		if (imageFolder == null) {
			if (isConnected()) {
				imageFolder = getDatabasePref("imagefolder");
				if (imageFolder == null) {
					imageFolder = "";
				}
			} else {
				imageFolder = "";
			}
		}
		return !imageFolder.isEmpty() ? imageFolder : null;
	}
	
	public SBImage getImage(int imageID) throws SQLException {
		SBImage image;
		if ((image = images.get(imageID))==null) {
			image = new SBImage(this, imageID);
			images.put(imageID, image);
		}
		return image;
	}

	/**
	 * When the image is not in the cache, a new SBImage is built for the id so it can still be
	 * deleted.
	 */
	public void deleteImage(int imageID) throws SQLException, SBException {
		SBImage image;
		if ((image = images.get(imageID)) == null) {
			image = new SBImage(this, imageID);
		}
		if (image != null) {
			image.delete();
			images.remove(imageID);
		}
	}
	
	void putImage(SBImage image) {
		images.put(image.getImageID(), image);
	}
	
	public void clearImageCache() {
		images.clear();
	}
	
	public List<AbnScheme> getAbnSchemes() throws SQLException {
		if (abnSchemes == null) {
			abnSchemes = new LinkedList<AbnScheme>();
			if (isConnected()){
				AbnScheme.loadAll(this, abnSchemes);
			}
		}
		return abnSchemes;
	}
	
	public void addAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException {
		getAbnSchemes();
		if (isConnected()) {
			scheme.store(this);
		}
		// Stored first when connected, then added and re-sorted, so the list stays ordered.
		this.abnSchemes.add(scheme);
		Collections.sort(this.abnSchemes);
	}
	
	/**
	 * Keeps the cached abundance schemes in line with the database. A scheme that exists only in
	 * the database is not added here; it only marks the cache changed. Observers are marked
	 * changed but never notified from this method.
	 */
	void refreshAbnSchemes(Statement stmt) throws SQLException, SBException {
		if (abnSchemes != null) {
			String sql = "SELECT scheme_id,updated ";
			sql += " FROM "+DBTableName("abnschme");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			boolean doNotify = false;
			HashSet<Integer> keys = new HashSet<Integer>(); 
			while (rs.next()) {
				int key = rs.getInt("scheme_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (AbnScheme a : abnSchemes) {
					if (a.getID() == key) { // exists in db and ws
						found = true;
						// Builds a fresh scheme from the database and copies it into the cached
						// object, so existing references to that object see the new data.
						if (time != null && time.after(a.getUpdated())) {
							AbnScheme scheme = new AbnScheme(this, key);
							a.copy(scheme);
							doNotify = true;
						}
						break;
					}
				}
				if (!found) {
					doNotify = true;
				}
			}
			// The same count shortcut as for env schemes. A list does not enforce unique ids, so
			// duplicate ids in it could trigger the removal pass even when nothing is gone.
			if (keys.size() < abnSchemes.size()) {
				// some in ws do not exist in db, so remove from ws collection
				Iterator<AbnScheme> it = abnSchemes.iterator();
				while(it.hasNext()) {
					AbnScheme a = it.next();
					if (!keys.contains(a.getID())) {
						it.remove();
						doNotify = true;
					}
				}
			}
			if (doNotify) {
				setChanged();
			}
		}

	}
	
	public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
		scheme.deleteEntries();
		scheme.delete();
		envSchemes.remove(scheme.getID());
		updateAuditTrail("ENVSCH", "DELETE "+scheme.getName()+" ["+scheme.getID()+"]");
	}
	
	/**
	 * Delete this igd scheme from the database (when connected) and from the cached
	 * scheme collection for its igd type.
	 * @param scheme
	 * @throws SQLException
	 * @throws SBException 
	 */
	public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (isConnected()) {
			scheme.delete();
			String action = "DELETE "+scheme.getName()+" ["+scheme.getID()+"] (type: "+IGDInterval.getIGDName(scheme.getIGDType())+")"; 
			updateAuditTrail("IGDSCH", action);
		}
		switch (scheme.getIGDType()) {
			case 2: lstratSchemes.remove(scheme.getID()); break;
			case 3: chronoSchemes.remove(scheme.getID()); break;
			case 4: biozoneSchemes.remove(scheme.getID()); break;
			case 10: sequenceSchemes.remove(scheme.getID()); break;
			case 26: magnetoSchemes.remove(scheme.getID()); break;
			default: throw new IllegalArgumentException("Cannot remove scheme, unknown IGD type: "+scheme.getIGDType());
			
		}
		setChanged();
		notifyObservers(scheme);
	}

	public IGDScheme addIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (scheme.getSchID() <= 0) {
			throw new IllegalArgumentException("Attempt to add scheme with ID "+scheme.getSchID());
		}
		
		// Loads the collection for this type, so the map for that type is non-null before the put.
		getIGDSchemes(scheme.getIGDType());  // load if not already
		switch (scheme.getIGDType()) {
			case 2: lstratSchemes.put(scheme.getID(), scheme); break;
			case 3: chronoSchemes.put(scheme.getID(), scheme); break;
			case 4: biozoneSchemes.put(scheme.getID(), scheme); break;
			case 10: sequenceSchemes.put(scheme.getID(), scheme); break;
			case 26: magnetoSchemes.put(scheme.getID(), scheme); break;
			default: 
				throw new SBException("Cannot add new scheme '"+scheme.toString()+"', unknown IGD type: "+scheme.getIGDType());
			
		}
		setChanged();
		notifyObservers(scheme);
		return scheme;
	}
	
	public IGDScheme addIGDScheme(int igdType, String name) throws SQLException, SBException {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to add workspace scheme to a connected database.");
		}
		// Workspace-only id assignment. Note that findMaxID may read maps that were never loaded,
		// which could still be null.
		int schID = 1;
		schID = findMaxID(schID, chronoSchemes);
		schID = findMaxID(schID, lstratSchemes);
		schID = findMaxID(schID, biozoneSchemes);
		schID = findMaxID(schID, sequenceSchemes);
		schID = findMaxID(schID, magnetoSchemes);

		// biozone (4) schemes get a discipline, sequence (10) schemes a sequence type
		IGDScheme scheme = new IGDScheme(this, igdType, name,
				igdType == 4 ? Discipline.MICRO : null,
						igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);
		scheme.setSchID(schID);
		return addIGDScheme(scheme);
	}
	
	/**
	 * After the merge, any analyst header in any well that still points to the donor is repointed
	 * to the target.
	 */
	public void mergeAbnScheme(AbnScheme target, AbnScheme donor) throws SQLException, SBException, SBPermissionException {
		target.merge(donor);
		this.abnSchemes.remove(donor);
		Iterator<Well> it = this.getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			Iterator<AnalystHeader> itra = well.getAnalystHeaderIterator();
			while (itra.hasNext()) {
				AnalystHeader h = itra.next();
				if (h.getAbnSchID() == donor.getID()) {
					h.replaceAbnScheme(target.getID());
				}
			}
		}
		updateAuditTrail("ABNSCHEME", "MERGE "+donor+" ["+donor.getID()+"] with "+target+" ["+target.getID()+"]");
	}


	public Collection<SynonymScheme> getSynSchemes() throws SQLException {
		if (synSch == null) {
			synSch = SynonymScheme.getSchemes(this);
		}
		return synSch.values();
	}
	
	/**
	 * Loads all synonym schemes on first use. Returns null for an unknown id.
	 */
	public SynonymScheme getSynSch(int schID) throws SQLException {
		if (synSch == null) {
			synSch = SynonymScheme.getSchemes(this);
		}
		return synSch.get(schID);
	}
	
	/**
	 * Get the default AbnScheme for this database or workspace.
	 * @return
	 * @throws SQLException 
	 */
	public AbnScheme getDefaultAbnScheme() throws SQLException {
		getAbnSchemes();
		AbnScheme abnScheme = AbnScheme.getDefault(this, abnSchemes);
		return abnScheme;
	}
	
	
	/**
	 * Get the AbnScheme with this db key
	 * @return -- AbnScheme with key==abnSchID
	 * @throws SQLException 
	 */
	public AbnScheme getAbnScheme(int abnSchID, boolean load) throws SQLException {
		getAbnSchemes(); // ensures abnSchemes!=null
		// When load is true, all schemes are reloaded into the existing list before the search.
		// Returns null if no scheme has the id.
		if (load) {
			AbnScheme.loadAll(this, abnSchemes);
		}
		for (AbnScheme abnScheme : this.abnSchemes) {
			if (abnScheme.getID() == abnSchID) {
				return abnScheme;
			}
		}
		return null;
	}


	/**
	 * Get the AbnScheme in use by the well for this analysis
	 * @param well
	 * @param analyID
	 * @param useDefault -- if true, use default abn scheme if no specific ID for the well
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public AbnScheme getAbnScheme(Well well, int analyID, boolean useDefault) throws SQLException, SBException {
		// The analysis header is looked up first. If it exists, its scheme id is used, and the
		// default is used only when the header is missing.
		AnalystHeader header = well.getAnalystHeader(analyID, true);
		if (header != null) {
			return getAbnScheme(header.getAbnSchID(), true);
		} else if (useDefault){
			return getDefaultAbnScheme();
		} else {
			return null;
		}
	}
	
}
