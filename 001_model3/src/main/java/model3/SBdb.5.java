package model3;
import com.valdetix.model3.image.ImageLoader;
import com.valdetix.model3.image.ImageLoaderDbImpl;
import com.valdetix.model3.image.ImageRecordService;
import com.valdetix.model3.image.TaxonImageService;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.well.analysis.AnalysisID;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeInformationService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;
import com.valdetix.model3.ws.SBdm;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService,
		StratigraphicUnitService {
	private NextControl nextControl;
	private final TaxaMap taxa;
	private final WellManager wells;
	private TreeMap<Integer, TxGroupSet> sets = null;
	private HashMap<Integer, TxGroup> txGroups = null;
	private HashMap<Integer, EnvScheme> envSchemes = null;
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	private HashMap<Integer, IGDScheme> chronoSchemes = null;
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	private HashMap<Integer, IGDScheme> magnetoSchemes = null;
	private String imageFolder = null;
	private final ImageRecordService imageRecordService;
	private ImageLoader imageLoader = new ImageLoaderDbImpl(this);
	private final TaxonImageService taxonImageService;
	private AbundanceSchemeService abundanceSchemeService;

	/**
	 * Sets of other projects are excluded. Global sets (project 0) are added only when
	 * includeGlobal is set.
	 */
	public List<TxGroupSet> getTxGroupSets(int projID, boolean includeGlobal) throws SQLException {
		List<TxGroupSet> list = new LinkedList<TxGroupSet>();
		for (TxGroupSet set : getTxGroupSets()) {
			if (set.getProjID() == projID) {
                list.add(set);
                continue;
            }
			if (set.getProjID() == 0 && includeGlobal) {
                list.add(set);
            }
		}
		return (list);
	}

	public TxGroupSet getTxGroupSet(String name, Integer projID) throws SQLException {
		// Matching is case-insensitive. A null projID matches any project, and a global set
		// (project 0) matches every project. The first match in ascending-ID order wins.
		if (sets == null) sets = TxGroupSet.loadAll(this);
		for (TxGroupSet set : sets.values()) {
			if (set.getName().equalsIgnoreCase(name)) {
				if (projID == null || set.getProjID() == 0
						|| set.getProjID() == projID) return (set);
			}
		}
		return (null);
	}

	public Collection<TxGroupSet> getTxGroupSets(TxGroup member) throws SQLException {
		List<TxGroupSet> list = new LinkedList<TxGroupSet>();
		for (TxGroupSet set : getTxGroupSets()) {
			set.loadGroups();
			if (set.isGroupMember(member.getID()))
				list.add(set);
		}
		return (list);
	}

	public TxGroupSet addTxGroupSet(String name, String descr, int projID, Collection<TxGroup> groups,
			boolean isOrdered) throws SQLException, SBException, SBPermissionException {
		LinkedHashSet<Integer> groupIDs = new LinkedHashSet<Integer>();
		for (TxGroup group : groups)
			groupIDs.add(group.getID());
		return (addTxGroupSet(name, descr, projID, groupIDs, isOrdered));
	}

	public TxGroupSet addTxGroupSet(String name, String descr, int projID, LinkedHashSet<Integer> groupIDs,
			boolean isOrdered) throws SQLException, SBException, SBPermissionException {
		if (getTxGroupSet(name, projID) != null)
			throw new SBException("Set: " + name + " already exists in project");
		int setID;
		if (isConnected())
			setID = nextControl("GROUPSET", "GRPSET_ID");
		else {
			// With no connection, IDs come from the cached sets: cached IDs 3 and 7 give 8. The
			// sets are already loaded here, because the getTxGroupSet call above fills them.
			int maxID = 0;
			Iterator<TxGroupSet> it = sets.values().iterator();
			while (it.hasNext()) {
				TxGroupSet s = it.next();
				if (s.getID() > maxID) maxID = s.getID();
			}
			maxID++;
			setID = maxID;
		}
		TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID, projID, descr, isOrdered);
		// Force the full load before inserting, so a later lazy load cannot replace the map and
		// drop the new set.
		getTxGroupSets(); // loads all
		sets.put(setID, set);
		setChanged();
		return (set);
	}

	public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBPermissionException {
		// The audit text is built before the delete, so it records the name and size the set had.
		String action = "DELETE " + set.getName() + " [" + set.getID() + "] (size: " + set.getGroups().size() + ")";
		set.delete();
		sets.remove(set.getID());
		updateAuditTrail("TXGROUPSET", action);
	}

	public TxGroup getTxGroup(int groupID) throws SQLException {
		// A null map means not yet loaded. When disconnected the map stays empty, but it is still
		// created, so no load is tried again.
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		return (txGroups.get(groupID));
	}

	public TxGroup getTxGroup(String name) throws SQLException {
		return (getTxGroup(name, null));
	}

	public TxGroup getTxGroup(String name, Integer projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name)) {
				if (projID == null || group.getProjID() == 0
						|| group.getProjID() == projID) return (group);
			}
		}
		return (null);
	}

	public String isTxGroupNameAllowed(String name, int projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name)) {
				// A projID of 0 means the new name must be unique across all projects. Otherwise
				// it clashes only with global groups or groups in the same project. The return is
				// a message for the user, or null when the name is free.
				if (projID == 0 || group.getProjID() == 0
                        || group.getProjID() == projID) {
                    if (group.getProjID() > 0) {
                        return ("A group of this name exists in project " + getProject(group.getProjID()).getName());
                    } else {
                        return ("A global group of this name already exists");
                    }
                }
			}
		}
		return (null);
	}

	public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
		return (getTxGroupTaxa(group, true));
	}

	/** Get all the species included in a TxGroup, including those specifed by genus */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group, boolean includeGenera) throws SQLException {
		group.load(); // ensure that group is loaded
		boolean reloaded = false;
		TreeSet<Taxon> set = new TreeSet<Taxon>();
		// The labelled loop lets a missing taxon restart the whole scan after the group is
		// reloaded from storage. The reload happens at most once; a second miss throws rather than
		// looping forever.
		loop: while (true) {
			for (Integer i : group.getSpecIDs()) {
				Taxon t = getTaxon(i);
				if (t != null) {
					set.add(t);
					continue;
				}
				// A taxon could not be found: reload the group once and start again.
				if (!reloaded) {
					group.load(true);
					// Clear what was collected so far, because the reloaded group may list
					// different species IDs.
					set.clear();
					reloaded = true;
					continue loop;
				}
				throw new IllegalStateException("Attempt to load null taxon from specID: " + i + " in getTxGroupTaxa");
			}
			// With includeGenera false, species whose genus is itself a group member are dropped,
			// leaving only the species listed individually.
			if (!includeGenera) {
				Set<Integer> genIDs = group.getGenIDs();
				Iterator<Taxon> it = set.iterator();
				while (it.hasNext()) {
					Taxon taxon = it.next();
					if (genIDs.contains(taxon.getGenID())) it.remove();
				}
			}
			return (set);
		}
	}

	/** Get all the genera which are included in a group, but not the species within those genera. */
	public Collection<Genus> getTxGroupGenera(TxGroup group) throws SQLException {
		group.load(); // ensure that group is loaded
		TreeSet<Genus> set = new TreeSet<Genus>();
		for (Integer i : group.getGenIDs()) {
			set.add(taxa.getGenus(i));
			// Called only for its effect of loading the genus's species; the return value is
			// ignored.
			taxa.getTaxa(i); // ensure the species of the genus are loaded
		}
		return (set);
	}

	public Genus getGenus(int genID) throws SQLException {
		return (getGenus(genID, null));
	}

	public Genus getGenus(int genID, Statement stmt) throws SQLException {
		return (taxa.getGenus(genID, stmt));
	}

	public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst)
			throws SQLException, SBException, SBPermissionException {
		List<Taxon> toAdd = new LinkedList<Taxon>();
		List<Integer> wellTaxa = getWellSpecIDs(well, discID, analyst, null, null);
		Iterator<Integer> it = wellTaxa.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			// Only species not already in the group are added. When there are none, addTaxa is not
			// called.
			if (!group.isMember(specID, 0)) toAdd.add(getTaxon(specID));
		}
		if (toAdd.size() > 0) group.addTaxa(toAdd);
	}

	/** Get all the species found within a well, including synonyms etc...
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst)
			throws SQLException, SBException {
		return (getWellTaxa(well, discID, analyst, null, null));
	}

	/** Get all the species found within an interval in a well, including synonyms etc...
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst, Sample topSample,
			Sample baseSample) throws SQLException, SBException {
		List<Taxon> wellTaxa = new LinkedList<Taxon>();
		List<Integer> wellSpecID = getWellSpecIDs(well, discID, analyst, topSample, baseSample);
		Iterator<Integer> it = wellSpecID.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			wellTaxa.add(getTaxon(specID));
		}
		return (wellTaxa);
	}

	void notifyTxGroupUpdate(int updatedGrpID) {
		if (txGroups == null)
		return;
		TxGroup updated = txGroups.get(updatedGrpID);
		if (sets == null) return;
		// inform any group set that it needs to update with the new ref
		for (TxGroupSet set : sets.values()) {
			// Sets whose groups are not loaded yet are skipped, since they will pick up the
			// current group when they load.
			if (set.isLoaded() && set.isGroupMember(updatedGrpID)) set.groupUpdated(updated);
		}
	}

	public List<Taxon> getTaxaWithImages() throws SQLException {
		String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TXIMAGE");
		Statement stmt = getDatabase().createStatement();
		try {
			// Both queries share one statement. The first result set is fully read before the
			// second query runs, because running the second one closes the first.
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			List<Taxon> imageTaxa = new LinkedList<Taxon>();
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				imageTaxa.add(getTaxon(specID));
			}
			sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " WHERE image_set_id IS NOT NULL";
			ResultSet rs2 = stmt.executeQuery(modQuery(sql));
			while (rs2.next()) {
				int specID = rs2.getInt("spec_id");
				Taxon t = getTaxon(specID);
				// A taxon may have both kinds of image. The contains check keeps each taxon once,
				// keeping the order in which taxa were first found.
				if (!imageTaxa.contains(t)) imageTaxa.add(t);
			}
			return (imageTaxa);
		} finally {
			stmt.close();
		}
	}

	// Utility used by various methods to answer the question:
	// what taxa are found in well with the specified discipline and analyst. Optionally extend this
	// question to only consider samples between topSample and baseSample.
	private List<Integer> getWellSpecIDs(Well well, char discID, String analyst, Sample topSample, Sample baseSample)
			throws SQLException, SBException {
		String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " f, " + DBTableName("ANALY_HDR")
				+ " h";
		// The samples table is joined only when a depth bound is given. Otherwise every occurrence
		// in the well counts.
		if (topSample != null || baseSample != null) sql += "," + DBTableName("SAMPLES") + " s";
		sql += " WHERE f.well_id=" + well.getWellID();
		sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id=" + SB.DBChar(discID);
		// A null or empty analyst means occurrences of any analyst are included.
		if (analyst != null && analyst.length() > 0) sql += " AND h.analyst=" + getUserID(analyst);
		if (topSample != null || baseSample != null) sql += " AND s.samp_id=f.samp_id AND s.well_id=f.well_id ";
		// Bounds are inclusive. Sample depth is compared on the top or the base column, as
		// useSampleTops selects.
		if (topSample != null) {
			if (useSampleTops())
				sql += " AND s.top_depth >=" + topSample.getDepth();
			else
				sql += " AND s.base_depth >=" + topSample.getDepth();
		}
		if (baseSample != null) {
			if (useSampleTops())
				sql += " AND s.top_depth <=" + baseSample.getDepth();
			else
				sql += " AND s.base_depth <=" + baseSample.getDepth();
		}
		List<Integer> wellTaxa;
		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			wellTaxa = new LinkedList<Integer>();
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				wellTaxa.add(specID);
			}
		}
		return (wellTaxa);
	}

	public void deleteTxGroup(TxGroup group) throws SQLException, SBPermissionException, SBException {
		// The audit text is built before the delete, so it records the group's state beforehand.
		String audit = "DELETE " + group.getName() + " [" + group.getID() + "] (size: " + group.getSize() + ")";
		group.delete();
		txGroups.remove(group.getID());
		updateAuditTrail("TXGROUP", audit);
		setChanged();
		notifyObservers(group);
	}

	public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup, int dbProjID)
			throws SQLException, SBException, SBPermissionException {
		TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup, dbProjID);
		// The workspace group is linked to its new database copy before its status is refreshed.
		wsGroup.setLink(dbGroup);
		wsGroup.updateStatus();
		putTxGroup(dbGroup);
		setChanged();
		notifyObservers(dbGroup);
		return (dbGroup);
	}

	public TxGroup addTxGroup(String name, String abr, int groupID, int projID, Color colour)
			throws SQLException, SBException, SBPermissionException {
		if (isTxGroupNameAllowed(name, projID) != null)
			throw new SBException("Group name '" + name + "' already in use");
		int ID;
		// A positive groupID is used as the ID. Otherwise the next ID comes from the database
		// control when connected, or is generated locally when not.
		if (groupID > 0)
			ID = groupID;
		else if (isConnected())
			ID = TxGroup.nextControl(this);
		else
			ID = nextTxGroupID();
		TxGroup group = new TxGroup(this, name, abr, ID, projID, colour);
		putTxGroup(group);
		setChanged();
		notifyObservers(group);
		return (group);
	}

	private void putTxGroup(TxGroup group) throws SQLException {
		if (txGroups == null) txGroups = new HashMap<Integer, TxGroup>();
		txGroups.put(group.getID(), group);
	}

	public Collection<TxGroup> getTxGroups() throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		return (txGroups.values());
	}

	public Collection<TxGroup> getTxGroups(Integer projID, boolean includeGlobal) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		// A null projID returns the live values view of the cache, not a copy, so changes to the
		// cache show through it.
		if (projID == null) return (txGroups.values());
		List<TxGroup> list = new LinkedList<TxGroup>();
		for (TxGroup group : txGroups.values()) {
			if (group.getProjID() == projID) {
                list.add(group);
                continue;
            }
			if (group.getProjID() == 0 && includeGlobal) {
                list.add(group);
            }
		}
		return (list);
	}

	HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
		if (interpHdrs == null) loadInterps();
		return (interpHdrs);
	}

	public List<EnvScheme> getEnvSchemes() throws SQLException {
		if (envSchemes == null) {
			envSchemes = new HashMap<Integer, EnvScheme>();
			if (isConnected()) EnvScheme.loadAll(this, envSchemes);
		}
		List<EnvScheme> list = new LinkedList<EnvScheme>(envSchemes.values());
		Collections.sort(list);
		return (list);
	}

	public void addEnvScheme(EnvScheme scheme) throws SBException, SQLException, SBPermissionException {
		getEnvSchemes(); // ensure list is loaded
		for (EnvScheme e : envSchemes.values()) {
            // Env scheme names must be unique, and the comparison is case-sensitive. Storing
            // happens only when connected; the cache always receives the scheme.
            if (e.getName().equals(scheme.getName())) {
                throw new SBException("New scheme name is not unique");
            }
        }
		if (isConnected()) scheme.store();
		envSchemes.put(scheme.getID(), scheme);
		setChanged();
		notifyObservers(scheme);
	}

	void refreshEnvSchemes(Connection conn) throws SQLException, SBException {
		try (Statement stmt = conn.createStatement()) {
			// Nothing is cached yet, so there is nothing to bring up to date. The next
			// getEnvSchemes call loads everything fresh.
			if (envSchemes == null) return; // schemes not loaded yet
			// get the modification date of each current scheme
			String sql = "SELECT envsch_id,updated ";
			sql += " FROM " + DBTableName("env_sch");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			// Holds the last scheme that was added, reloaded or removed. Observers get one
			// notification per refresh, carrying only that scheme, or none if nothing changed.
			EnvScheme notifier = null;
			HashSet<Integer> keys = new HashSet<Integer>();
			while (rs.next()) {
				int key = rs.getInt("envsch_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (EnvScheme a : envSchemes.values()) {
					if (a.getID() != key) continue;
					found = true;
					// A null timestamp never triggers a reload. Only a strictly later time counts,
					// so an equal time leaves the cached scheme untouched.
					if (time != null && time.after(a.getUpdated())) { // must refresh
						EnvScheme.load(this, key, a);
						notifier = a;
					}
					break;
				}
				if (!found) { // create new scheme
					notifier = EnvScheme.load(this, key, null);
					envSchemes.put(notifier.getID(), notifier);
				}
			}
			// If fewer IDs came back than are cached, some cached schemes were deleted elsewhere.
			// A count that is not smaller skips this scan, since every cached ID was then matched
			// by a returned row.
			if (keys.size() < envSchemes.size()) { // some schemes no longer exist
				Iterator<EnvScheme> it = envSchemes.values().iterator();
				while (it.hasNext()) {
					EnvScheme a = it.next();
					if (!keys.contains(a.getID())) {
						it.remove();
						notifier = a;
					}
				}
			}
			if (notifier != null) { // something changed
				setChanged();
				notifyObservers(notifier);
			}
		}
	}

	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public String getImageFolder() throws SQLException {
		// An empty string is cached to mean "no folder", so the database preference is read at
		// most once. Callers receive null instead of the empty string.
		if (imageFolder == null) {
			if (isConnected()) {
				imageFolder = getDatabasePref("imagefolder");
				if (imageFolder == null) imageFolder = "";
			} else {
				imageFolder = "";
			}
		}
		return (imageFolder.isEmpty() ? null : imageFolder);
	}

	@Override
	public ImageRecordService getImageRecordService() {
		return (imageRecordService);
	}

	/** Get the current image loader */
	@Override
	public ImageLoader getImageLoader() {
		return (imageLoader);
	}

	/** Set the current image loader to use by this workstation. */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	@Override
	public TaxonImageService getTaxonImageService() {
		return (taxonImageService);
	}

	/** Get the images associated with a specified species. */
	public List<TaxonImageSet> getTaxonImages(int specID) {
		return (taxonImageService.getImages(specID));
	}

	public void deleteTaxonImageSet(int specID, TaxonImageSet imageSet) throws SQLException, SBException {
		// The occurrence's link to the image set is cleared first, then the image records, then
		// the set itself. Only the first occurrence carrying this image set ID is cleared.
		if (imageSet.getAnalysisID().isPresent()) {
			// Clear the occurrence to which this image was associated with.
			AnalysisID analysisID = (AnalysisID) imageSet.getAnalysisID().get();
			Well well = wells.getWell((int) analysisID.wellID());
			Sample sample = well.getSample(analysisID.sampID());
			Smpdtl analysis = sample.getAnalysis(analysisID.analyID());
			analysis.getOccurUnsorted().stream()
					.filter(occ -> occ.getImageSetID() == imageSet.getImageSetID())
					.findFirst()
					.ifPresent(occ -> occ.clearImageSet());
		}
		// Then delete any image records associated with this TaxonImageSet
		imageRecordService.deleteImageRecords(imageSet.getImageSetID());
		// Then remove the image set from the database.
		taxonImageService.deleteTaxonImageSet(specID, imageSet);
		// Nothing is committed when disconnected.
		if (isConnected()) commit();
	}

	/** Get the abundance scheme service: used to retrieve and update AbundanceScheme information. */
	public AbundanceSchemeService getAbundanceSchemeService() {
		return (abundanceSchemeService);
	}

	/** Get a read-only helper class for inspecting abundance schemes */
	public AbundanceSchemeInformationService getAbundanceSchemeInformationService() {
		return (new AbundanceSchemeInformationService(this, getUserService()));
	}

	/** Merge the two abundance schemes, replacing all uses of the donor with the target, and then
	 * deleting the donor scheme. This will fail if the schemes are not equivalent. */
	public void mergeAbnScheme(AbundanceScheme target, AbundanceScheme donor)
			throws SQLException, SBException, SBPermissionException {
		// Both IDs must be non-zero and the schemes equivalent before the write permission check
		// and any database change.
		if (target.getAbnSchID() == 0 || donor.getAbnSchID() == 0) {
			throw new SBException("Scheme ID zero in AbnScheme.merge");
		}
		if (!AbundanceSchemeService.checkEquivalence(target, donor))
			throw new IllegalArgumentException("Cannot merge schemes which are not equivalent");
		if (!SBRestrictable.canWrite(this)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		// Replace the abundance scheme for all analyst headers, in the database.
		try (Statement stmt = getDatabase().createStatement()) {
			String sql = "UPDATE " + DBTableName("ANALY_HDR") + " SET abnsch_id=" + target.getAbnSchID() +
					" WHERE abnsch_id=" + donor.getAbnSchID();
			stmt.executeUpdate(modQuery(sql));
		}
		Iterator<Well> it = getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			Iterator<AnalystHeader> itra = well.getAnalystHeaderIterator();
			while (itra.hasNext()) {
				AnalystHeader h = itra.next();
				if (h.getAbnSchID() == donor.getAbnSchID()) h.replaceAbnScheme(target.getAbnSchID());
			}
		}
		// Delete the old scheme
		abundanceSchemeService.deleteAbundanceScheme(donor.getAbnSchID());
		// Finally update the audit trail.
		updateAuditTrail("ABNSCHEME", "MERGE " +donor + " [" + donor.getAbnSchID() + "] with " +
				target + " [" + target.getAbnSchID() + "]");
	}

	public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
		// The entries are removed before the scheme itself.
		scheme.deleteEntries();
		scheme.delete();
		envSchemes.remove(scheme.getID());
		updateAuditTrail("ENVSCH", "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
	}

	public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (isConnected()) {
			scheme.delete();
			String action = "DELETE " + scheme.getName() + " [" + scheme.getID() + "] (type: " +
					IGDInterval.getIGDName(scheme.getIGDType()) + ")";
			updateAuditTrail("IGDSCH", action);
		}
		// Each IGD type number maps to its own scheme cache; the scheme is removed from the
		// matching one.
		switch (scheme.getIGDType()) {
		case 10:
			sequenceSchemes.remove(scheme.getID());
			break;
		case 2:
			lstratSchemes.remove(scheme.getID());
			break;
		case 26:
			magnetoSchemes.remove(scheme.getID());
			break;
		case 3:
			chronoSchemes.remove(scheme.getID());
			break;
		case 4:
			biozoneSchemes.remove(scheme.getID());
			break;
		default:
			throw new IllegalArgumentException("Cannot remove scheme, unknown IGD type: " + scheme.getIGDType());
		}
		setChanged();
		notifyObservers(scheme);
	}
}
