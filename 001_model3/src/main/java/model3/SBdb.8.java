package model3;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.project.WellListRepository;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.WellRepository;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.SpeciesTypeService;
import com.valdetix.model3.ws.SBdm;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;

import model3.exception.SuppressedSQLException;
import model3.project.Project;
import model3.project.WellList;

import org.apache.commons.lang3.StringUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {
	private static final Logger LOGGER = Logger.getLogger(SBdb.class.getName());

    private ConnectionManager connectionManager;

	Userdef user = null;
	boolean hasCasdiam = true;

    Well currentWell = null;

	Lithdesc lithdesc = null;

	private final TaxaMap taxa;
	private final WellManager wells;

    private final SpeciesTypeService speciesTypeService;

	private TreeMap<Integer, TxGroupSet> sets = null;

	private HashMap<Integer, InterpHdr> interpHdrs = null;
	private List<Integer> chartScales = null;

	List<String> casingDiameters = null;

	/**
	 * Exclude all occurrences for these taxa in this workspace.
	 * 
	 * Can only call on a workspace which is not connected to the DB
	 */
	public void excludeSpecies(List<Taxon> excluders) {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to exclude taxa from connected workspace");
		}
		// delete this taxa from any smpdtl occur objects
		try {
			Iterator<Well> it = getWellIterator();
			while (it.hasNext()) {
				Well well = it.next();
				Iterator<Sample> sit = well.getSamples().iterator();
				while (sit.hasNext()) {
					Iterator<Smpdtl> dit = sit.next().getSmpdtls().iterator();
					while (dit.hasNext()) {
						Smpdtl dtl = dit.next();
						dtl.excludeOccur(excluders);
					}
				}
			}
			for (TxGroup group : getTxGroups()) {
				group.deleteTaxa(excluders);
			}
		}
		catch (SBPermissionException pe) {
			// shouldn't happen when not connected
			throw new RuntimeException("Unexpected permission exception deleting taxa from group in workspace", pe);
		}
		catch (SQLException sql) {
			throw new RuntimeException("Unexpected exception loading samples in workspace", sql);
		}
		// delete them from the global list
		this.taxa.excludeTaxa(excluders);
	}

    public int updateOcc(Taxon taxon, String field, char newValue) throws SQLException, SBException, SBPermissionException {
		int nUpdated = taxon.updateOcc(field, newValue);
		// The count comes from the taxon's own update; the pass over the loaded wells passes -1 as
		// the species type, so only the named field changes there.
		updateOcc(taxon, field, newValue, -1);
		return nUpdated;
	}

    public void updateOcc(Taxon taxon, int newSpecType) throws SQLException, SBException, SBPermissionException {
		taxon.updateOccSpecType(newSpecType);
		// A null field and a zero char mean the pass over the loaded wells changes only the
		// species type.
		updateOcc(taxon, null, (char)0, newSpecType);
	}

	public void setFssOccType(TaxonOcc fss, String donorOccType) {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to set occurrence type in connected workspace");
		}
		if (StringUtils.isBlank(donorOccType)) {
			// copy nothing
			return;
		}

		// see if this is one of the situation codes
		if (Arrays.stream(Situation.values())
				.anyMatch(situation -> situation.getDescr().equalsIgnoreCase(donorOccType))) {

			fss.setSituation(Situation.parse(donorOccType));
		}
		else if (donorOccType.equalsIgnoreCase("Questionable")) {
			fss.setIdentType('?', false);
		}
		// otherwise store it as a species type, appended to any existing one
		else {

			try {
				String existing = "";
				// A new donor type is appended to any existing species type string with a "/"
				// between them, so "A" then "B" gives the species type "A/B", which is looked up
				// or added as one entry.
				if (fss.getSpecType() > 0) {
					// SpecTypeString
					existing += fss.getSpecTypeString();
					if (!existing.isEmpty()) existing += "/";
				}
				int specType = speciesTypeService.getAddSpeciesType(existing + donorOccType).specTypeID();
				fss.setSpecType(specType);
			}
            catch (SQLException sql) {
            	// this shouldn't happen - workspace don't have DB connections...
				throw new RuntimeException("Unexpected SQLException in workspace", sql);
            }
		}
		// remember the donor occurrence type in the taxon
		fss.getTaxon().setDonorOccType(donorOccType);
	}

	/**
	 * Change an occurrence field or species type for all instances of a taxon in the loaded wells
	 */
	private void updateOcc(Taxon taxon, String field, char newValue, int newSpecType) throws SQLException, SBException {
		Iterator<Well> itw = getWellIterator();
		while (itw.hasNext()) {
			Well well = itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while (sampleIterator.hasNext()) {
				Sample sample = (Sample) sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while (analyIter.hasNext()) {
					Smpdtl smpdtl = (Smpdtl) analyIter.next();
					// Observers are notified only for analyses whose occurrences actually changed.
					if (smpdtl.updateOccs(taxon, field, newValue, newSpecType)) {
						smpdtl.notifyObservers();
					}
				}
			}
		}
	}

	/**
	 * Returns false if any sample has analyses by both of these users,
	 * or any interp has comments on the same sample by both of them
	 */
	public boolean checkAnalystConflicts(int usrID1, int usrID2) throws SQLException, SBException {
		Iterator<Well> itw = getWellIterator();
		while (itw.hasNext()) {
			Well well = itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while (sampleIterator.hasNext()) {
				Sample sample = (Sample) sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while (analyIter.hasNext()) {
					Smpdtl smpdtl = (Smpdtl) analyIter.next();
					// Only ordered pairs are checked, with analyses by usrID1 on the outside and
					// usrID2 on the inside. When usrID1 equals usrID2, two distinct analyses by
					// that one user still count as a conflict.
					if (smpdtl.getHeader().getAnalystUsrid() != usrID1)
						continue;
					Iterator analyIter2 = sample.analyses.iterator();
					while (analyIter2.hasNext()) {
						Smpdtl smpdtl2 = (Smpdtl) analyIter2.next();
						if (smpdtl == smpdtl2)
							continue;
						if (smpdtl2.getHeader().getAnalystUsrid() == usrID2) {
							return false;
						}
					}
				}
			}
			Iterator<WellInterp> wellInterpIterator = well.getInterpIterator();
			while (wellInterpIterator.hasNext()) {
				WellInterp interp = wellInterpIterator.next();
				for (Biocom biocom : interp.getComments()) {
					if (biocom.getAnalyst() != usrID1) continue;
					for (Biocom biocom2 : interp.getComments()) {
						// Comments on the same sample are matched by reference to the sample
						// object, not by ID.
						if (biocom != biocom2 && biocom.getSample() == biocom2.getSample()
							 && biocom2.getAnalyst() == usrID2) {

							return false;
						}
					}
				}
			}
		}
		return true;
	}

	//----------------------- Methods for manipulating interps -----------------------

	void refreshInterps(Connection conn) throws SQLException {
		if (interpHdrs != null) {
			InterpHdr.refresh(conn, this, interpHdrs);
		}
	}

	void loadInterps() throws SQLException {
		if (interpHdrs != null) {
			return;
		}
		interpHdrs = new HashMap<>();
		InterpHdr.loadAll(this, interpHdrs);
	}

	public boolean hasInterpsLoaded() {
		return interpHdrs != null;
	}

	public List<InterpHdr> getInterps() throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		// sorted list of interps, with the default one (ID 0) first if present
		LinkedList<InterpHdr> list = new LinkedList<>();
		Collection c = interpHdrs.values();
		for (Object o : c) {
			InterpHdr interp = (InterpHdr) o;
			// The default interp (ID 0) is kept out of the sort and then put first, so it always
			// heads the list whatever its description.
			if (interp.getInterpID() > 0) {
				list.add(interp);
			}
		}
		Collections.sort(list);
		InterpHdr defaultInterp = interpHdrs.get(0);
		if (defaultInterp != null) {
			list.add(0, defaultInterp);
		}
		return list;
	}

	public InterpHdr getInterp(int interpID) throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		return interpHdrs.get(interpID);
	}

	/**
	 * Get a specific interp by it's description (as against number)
	 * Returns null if not present
	 */
	public InterpHdr getInterp(String name) throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		Collection c = interpHdrs.values();
		for (Object o : c) {
			InterpHdr interp = (InterpHdr) o;
			// The first case-insensitive match wins; HashMap order decides which one when
			// descriptions repeat.
			if (interp.getDescription().equalsIgnoreCase(name)) {
				return interp;
			}
		}
		return null;
	}

	public void removeInterp(InterpHdr interp) {
		// remove the interp from every well that has it loaded
		Iterator<Well> it = getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			try {
				if (well.hasInterpLoaded(interp.getInterpID())) {
					WellInterp wellInterp = well.getInterp(interp.getInterpID());
					well.removeInterp(wellInterp);
					wellInterp.setChanged(null);
					wellInterp.notifyObservers();

					well.notifyObservers(interp);
				}
			}
			catch (SBException sbe) {
				// ignored
			}
		}
		// remove from header list
		interpHdrs.remove(interp.getInterpID());
	}

	//--------------- Load methods -------------------------------------

	//Load full lists of taxa... shouldn't need to do full list
	public void loadTaxa() throws SQLException {
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());
	}

	// load the taxa for one well
	void loadTaxa(int wellID) throws SQLException {
		taxa.loadTaxa(wellID);
	}

	public void load() throws SQLException, SBException {
		Calendar time = Calendar.getInstance();

		//Load full lists of taxa... shouldn't need to do full list
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());

		//default lithdesc...
		lithdesc = new Lithdesc(this, false);
		System.out.println("User: " + user.getUsrID());

		getAbundanceSchemeService().getAllAbundanceSchemes();

		getEnvScheme(0);

		// load wells first
		String sql = "SELECT well_id FROM " + DBTableName("wells") + " ORDER BY well_id";
		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			// The mid-load output lines and the final elapsed line are the only progress
			// reporting; they go straight to standard output, not through LOGGER.
			while (rs.next()) {
				int wellID = rs.getInt("well_id");
				getWell(wellID);
			}
		}
		System.out.println("Loaded: " + getnLoadedWells() + " wells");

		int nSamples = Well.loadAllSamples(this);
		System.out.println("Loaded: " + nSamples + " samples");
		System.out.println("Loaded: " + Smpdtl.loadAll(this) + " analyses.");

		System.out.println("Loaded: " + TaxonOcc.loadAll(this, taxa) + " occurrences.");

		loadInterps();

		HashMap<Integer, Well> wellLookup = new HashMap<>();
		Iterator<Well> it = getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			wellLookup.put(well.getWellID(), well);
		}

		// Interval zones and comments are attached through wellLookup and interpHdrs, so every
		// well must already be loaded and loadInterps must already have run before these calls.
		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this, wellLookup, interpHdrs, true) + " IGD intervals.");
		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this, wellLookup, interpHdrs, false) + " Lithostrat intervals.");
		System.out.println("Loaded: " + Biocom.loadAll(this, wellLookup, interpHdrs) + " Biostrat Comments.");

		it = getWellIterator();
		int totalWells = getnLoadedWells();
		int n = 0;
		while (it.hasNext()) {
			Well well = it.next();
			System.out.println("Loading data for well (" + (++n) + "/" + totalWells + ") :" + well);
			System.out.flush();

			well.loadInterps();
			Iterator<WellInterp> wit = well.getInterpIterator();
			while (wit.hasNext()) {
				WellInterp wellInterp = wit.next();
				wellInterp.load(well);
				well.loadSampleAges(wellInterp);
			}

			// The loop runs dType from 1 to 26, so the case 27 label is never reached; the default
			// branch only logs and never stops the load.
			for (int dType = 1; dType < 27; dType++) {
				switch (dType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 22:
				case 23:
				case 27:
					// not loading these separately
					break;
				// Cores, casing and lith intervals load through deliberate fall-through: dType 19
				// loads all three, 20 loads casing and lith intervals, and 21 loads lith intervals
				// only.
				case 19:
					well.getCores();
					// falls through to load casing too
				case 20:
					well.getCasing();
					// falls through to load lith intervals too
				case 21:
					well.getLithIntervals();
					break;
				case 24:
					well.getMarkers();
					break;
				case 25:
					// load both TVD lists
					well.getTVDlist(true);
					well.getTVDlist(false);
					break;
				case 26:
					well.getTWTlist();
					break;
				default:
					try {
						throw new SBException("Attempt to load data");
					}
					catch (SBException sbe) {
						System.out.println("Exception while loading data type: " + dType + " : " + sbe.getMessage());
					}
				}
			}
			// free up memory
			Runtime.getRuntime().gc();
		}

		System.out.println("Elapsed: " + ((Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis()) / 1000) + " secs.");
	}

	//-------------------- SBSCALES methods ------------------------------
	public void getChartScales(DefaultComboBoxModel model) throws SQLException {
		if (chartScales == null) {
			loadChartScales();
		}
		model.removeAllElements();
		for (Object iScale : chartScales) {
			model.addElement(iScale.toString());
		}
	}

	public List<Integer> getChartScales() throws SQLException {
		if (chartScales == null) {
			loadChartScales();
		}
		// The list is copied so callers can't change the cached list of scales.
		return new ArrayList<>(chartScales);
	}

	private void loadChartScales() throws SQLException {
		if (chartScales != null) {
			return;
		}
		chartScales = new ArrayList<>();
		String sql = "SELECT scale FROM " + DBTableName("SBSCALES") + " ORDER BY scale";
		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				int iScale = rs.getInt("scale");
				chartScales.add(iScale);
			}
		}
	}

	public void addChartScale(int scale) throws SQLException {
		// Scales must lie between 1 and 100000, both included. This range is checked here only;
		// deleteChartScale accepts any value.
		if (scale < 1 || scale > 100000) {
			throw new IllegalArgumentException("Attempt to add illegal chart scale: " + scale);
		}
		loadChartScales();
		// can't add chart scale again if already in the list
		for (Integer i : chartScales) {
			// The Integer is unboxed, so this compares by value, not by reference.
			if (i == scale) {
				return;
			}
		}
		String sql = "INSERT INTO " + DBTableName("SBSCALES") + " (scale) VALUES (" + scale + ")";
		try (Statement stmt = getDatabase().createStatement()) {
			stmt.executeUpdate(modQuery(sql));
		}
		// The cache is updated only after the insert succeeds and is sorted again so it matches
		// the ORDER BY used in loadChartScales.
		chartScales.add(scale);
		Collections.sort(chartScales);
	}

	public void deleteChartScale(int scale) throws SQLException {
		loadChartScales();
		Integer found = null;
		for (Integer i : chartScales) {
			if (i.equals(scale)) {
				found = i;
			}
		}
		if (found == null) {
			return;
		}
		String sql = "DELETE FROM " + DBTableName("SBSCALES") + " WHERE scale=" + scale;
		try (Statement stmt = getDatabase().createStatement()) {
			stmt.executeUpdate(modQuery(sql));
		}
		chartScales.remove(found);
	}

	//-------------------- Casing Diameter info -----------------------------------------

	public List<String> getCasingDiameters() throws SQLException {
		if (casingDiameters == null) {
			// The built-in diameters always come first; rows read from the DB are added after them
			// in sort_order, and duplicates of entries already in the list are skipped.
			String[] diams = { "42", "36", "32 3/4", "32", "30", "26", "24", "20", "18 3/4", "18 5/8", "18 1/2", "18",
				"16", "13 3/8", "10 3/4", "10 3/8", "9 5/8", "8 1/2", "7 5/8", "7", "6", "5 1/2", "5", "4 1/2" };
			casingDiameters = new ArrayList<>();
			casingDiameters.addAll(Arrays.asList(diams));
			if (isConnected()) {
				String sql = "SELECT diam FROM " + DBTableName("casdiam") + " ORDER BY sort_order";
				try (Statement stmt = getDatabase().createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					while (rs.next()) {
						String diam = rs.getString("diam");
						if (!casingDiameters.contains(diam)) {
							casingDiameters.add(diam);
						}
					}
				}
			}
		}
		// The cached list itself is returned, so changes made by a caller change the cache.
		return casingDiameters;
	}

	public void createCasdiam() throws SQLException {
		// hasCasdiam starts true, so the table is created only after something else has set the
		// flag to false.
		if (hasCasdiam) {
			return;
		}
		try (Statement stmt = getDatabase().createStatement()) {
			String sql = "CREATE TABLE " + DBTableName("casdiam") + " (sort_order number, diam ";
			sql += getDBCharType();
			sql +=	"(10))";
			stmt.executeUpdate(modQuery(sql));

			// Only Oracle is given the grant to PUBLIC; other database types get just the table.
			if (connectionManager.getDBType() == DBType.ORACLE) {
				sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + DBTableName("casdiam") + " TO PUBLIC";
				stmt.executeUpdate(modQuery(sql));
			}
		}
		hasCasdiam = true;
	}


	public void storeCasingDiameters(List<String> diameters) throws SQLException, SBException, SBPermissionException {
		if (diameters != null && hasCasdiam) {
			if (!SBRestrictable.canWrite(this)) {
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			}
			try (Statement stmt = getDatabase().createStatement()) {
				// Stored rows are all replaced: sort_order is numbered from 1 in list order. A
				// blank entry throws partway through, after the delete and any earlier inserts
				// have already run.
				String sql = "DELETE FROM " + DBTableName("casdiam");
				stmt.executeUpdate(modQuery(sql));
				int n = 1;
				for (String d : diameters) {
					if (d == null || d.length() == 0) {
						throw new SBException("Casing diameter blank");
					}
					sql = "INSERT INTO " + DBTableName("casdiam") + " (sort_order, diam) VALUES ("
						+ n + "," + SB.DBString(d) + ")";
					stmt.executeUpdate(modQuery(sql));
					n++;
				}
			}
		}
		// The cache is set even when nothing was written (a null list or no casdiam table). A null
		// list makes the next getCasingDiameters rebuild the list.
		casingDiameters = diameters;
	}

	public boolean getHasCasdiam() {
		return hasCasdiam;
	}

    @Override
    public String getSchema() {
        String schema = null;
        // With a prefix such as "abc.x", the schema is the part before the first dot, "abc". A
        // prefix with no dot, or with the dot first, is used whole. The result is lower-cased for
        // PostgreSQL and upper-cased for every other database.
        if (connectionManager.getTablePrefix() != null && connectionManager.getTablePrefix().length() > 0) {
            if (connectionManager.getTablePrefix().indexOf('.') > 0) {
                schema = connectionManager.getTablePrefix().substring(0, connectionManager.getTablePrefix().indexOf('.'));
            }
            else {
                schema = connectionManager.getTablePrefix();
            }
            schema = connectionManager.getDBType() == DBType.POSTGRESQL ? schema.toLowerCase() : schema.toUpperCase(Locale.ENGLISH);
        }
        return schema;
    }

    public void setSchema() throws SQLException {
        String schema = getSchema();
        if (schema != null && !schema.isBlank() && isConnected()) {
            String sql = null;
            // Only PostgreSQL and Oracle get a schema statement; for other database types nothing
            // is run.
            if (connectionManager.getDBType() == DBType.POSTGRESQL) {
                sql = "SET SCHEMA " + SB.DBString(schema);
            }
            else if (connectionManager.getDBType() == DBType.ORACLE) {
                sql = "ALTER SESSION SET CURRENT_SCHEMA=" + schema;
            }
            if (sql != null) {
                try (Statement stmt = getDatabase().createStatement()) {
                    LOGGER.log(Level.INFO, "Setting schema to {0}", schema);
                    stmt.execute(sql);
                }
            }
        }
    }

    /**
     * Get the last well opened as recorded in Lastval
     */
	public Well getCurrentWell() throws SQLException, SBException {
		// The first well found is cached; later calls return it without reading Lastval again. A
		// non-positive stored ID gives null and nothing is cached.
		if (currentWell != null) {
			return currentWell;
		}
		int wellID = Lastval.getInt(this, "WELL_ID");
		if (wellID > 0) {
			currentWell = getWell(wellID);
			return currentWell;
		}
		return null;
	}

    @Override
	public Project getProject(int projID) throws SQLException {
		// Project 0 is the default project and can't be fetched through this method.
		if (projID == 0) {
			throw new IllegalStateException("Attempt to get default project");
		}
		return wells.getProject(projID);
	}

	public Project addProject(String name, String descr) throws SQLException, SBPermissionException, InvalidFieldException {
		Project project = wells.addProject(name, descr);
		setChanged();
		notifyObservers(project);
		return project;
	}

	public WellList addWellList(String name, String descr, int projID) throws SQLException, SBPermissionException,
			InvalidFieldException {
		WellList wellList = wells.addWellList(name, descr, projID);
		setChanged();
		notifyObservers(wellList);
		return wellList;
	}

	public Set<Integer> getProjIDs(Well well) {
		return wells.getProjIDs(well);
	}

	/**
	 * @param deleteGroups if true, the project's groups are deleted,
	 *                     otherwise they are left without a project
	 * @param deleteSets if true, the project's group sets are deleted,
	 *                   otherwise they are left without a project
	 */
	public void deleteProject(int projID, boolean deleteGroups, boolean deleteSets)
		throws SQLException, SBPermissionException, SBException {
		Collection<TxGroup> groups = getTxGroups(projID, false);
		Collection<TxGroupSet> sets = getTxGroupSets(projID, false);

		// don't delete groups which are still used in a set that is kept
		if (deleteGroups && !deleteSets) {
			for (TxGroupSet set : sets) {
				for (TxGroup group : set.getGroups()) {
					if (groups.contains(group)) {
						throw new SBException("Can't delete group '" + group.getName() + "', which occurrs in set '" + set + "'");
					}
				}
			}
		}

		// null the project details in the groups/groupset
		if (!deleteGroups && !deleteSets) {
			for (TxGroup group : groups) {
				group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
			}
			for (TxGroupSet set : sets) {
				set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
			}
		}
		// delete or detach sets and groups as requested
		else {
			// Sets are handled before groups so that a set being deleted no longer refers to its
			// groups when those groups are deleted.
			for (TxGroupSet set : sets) {
				if (deleteSets) {
					deleteTxGroupSet(set);
				}
				else {
					set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
				}
			}
			for (TxGroup group : groups) {
				if (deleteGroups) {
					deleteTxGroup(group);
				}
				else {
					group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
				}
			}
		}

		// should have updated, removed from the loaded lists above but just in case
		assert getTxGroups(projID, false).isEmpty();
		assert getTxGroupSets(projID, false).isEmpty();

		wells.deleteProject(projID);
	}

	public void deleteWellList(int wellListID) throws SQLException, SBPermissionException, SBException {
		wells.deleteWellList(wellListID);
	}

    @Override
	public List<Project> getProjects() throws SuppressedSQLException {
		return wells.getProjects();
	}

	public WellList getDefaultWellList(int projectID, boolean useAnyDefault) {
		return wells.getDefaultWellList(projectID, useAnyDefault);
	}

	public WellList getDefaultWellList(int projectID) {
		return wells.getDefaultWellList(projectID);
	}

	@Deprecated
	public void loadProjectCombo(DefaultComboBoxModel model, boolean includeDefault) throws SQLException {
		wells.loadProjectCombo(model, includeDefault);
	}

    @Override
	public void writeWellLocations(List<Well> wells, String title, BufferedWriter out, String eol)
			throws IOException, SQLException, SBException {
		this.wells.writeWellLocations(wells, title, out, eol);
	}

    @Override
	public WellRepository<Well> getWellService() {
		return wells;
	}

    @Override
    public WellListRepository<WellList> getWellListService() {
        return wells;
    }

	public Iterator<Well> getWellIterator(String wellListName) throws SQLException, SBException {
		return wells.getWellIterator(wellListName);
	}

    @Override
    public Project getProject(String projectName) throws SQLException {
        return wells.getProject(projectName);
    }
}
