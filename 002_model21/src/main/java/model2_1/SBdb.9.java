package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;

import util.InvalidFieldException;
import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Workspace-level facade over the taxa map, well manager and lazily loaded caches (group sets,
 * groups, synonym schemes, interpretation headers, chart scales, casing diameters); observers are
 * notified after structural changes.
 */
public class SBdb extends SBObservable implements Observer
{
	private String tablePrefix = "";	// SCHEMA_NAME.TABLE_PREFIX_
	DBType dbType;
	Userdef user = null;
	boolean hasCasdiam = true;
	Well currentWell = null;
	Lithdesc lithdesc = null;

	public static enum DBType
	{
	    ORACLE(2,"Oracle"), ACCESS(6,"Access"), MSSQLSERVER(3,"SQL Server"), 
	    MYSQL(4,"My SQL"), SQLITE(5, "SQLite"), H2(7, "H2"), POSTGRESQL(8, "PostgreSQL");
	    
	    private int regType;
	    private String name;
		DBType(int regType, String name)
	    {
	    	this.regType = regType;
	    	this.name = name;
	    }
	    
	    public int getRegType(){return regType;}
	    public String getName(){return name;}
	}

	private final TaxaMap taxa;  
	private final WellManager wells;
	
	private TreeMap<Integer,TxGroupSet> sets = null;  // Group sets loaded into memory
	private HashMap<Integer,TxGroup> txGroups = null; // Groups loaded into memory
	private HashMap<Integer,SynonymScheme> synSch = null; // Synonym schemes loaded from DB
	private HashMap<Integer,InterpHdr> interpHdrs = null;
	private List<Integer> chartScales = null;
	List<String> casingDiameters = null;

	/**
	 * Deletes the species from the taxa store first, then strips them from every loaded analysis,
	 * synonymy scheme and group; genera removed as unused are also dropped from groups. The
	 * synonym scheme and group maps must already be loaded, otherwise this throws
	 * NullPointerException.
	 */
	public void deleteSpecies(Collection<Integer> specIDs,boolean delFss,ProgressBarMonitor prog,boolean deleteUnusedGenera) throws SQLException, SBException, SBPermissionException
	{
		Collection<Integer> deletedGenIDs = taxa.deleteTaxa(specIDs, delFss, prog, deleteUnusedGenera);
		
		for(int specID : specIDs)
		{
			// Delete from all analyses
			for(Iterator<Well> itw =getWellIterator(); itw.hasNext(); )
			{
				Well well = itw.next();
				for(Sample sample : well.getSamples())
				{
					// Iterates a copy of the analyses, since removing a species may change the
					// sample's analysis list.
					for(Smpdtl smpdtl : sample.getAnalysesCopy())
						if(smpdtl.removeSpecies(specID))
							smpdtl.notifyObservers();
				}
			}
			// Delete from any synonymy schemes
			for(SynonymScheme sSch : synSch.values())		
				sSch.removeRefs(specID);
		}
		
		// Delete from all groups
		for(TxGroup group : txGroups.values())
		{
			for(int specID : specIDs)
				group.removeSpecies(specID);
			for(int genID : deletedGenIDs)
				group.removeGenus(genID);
			group.notifyObservers();
		}
		
	}
	
	/**
	 * Only allowed on a disconnected workspace; exclusion changes in-memory data only, so
	 * permission and SQL exceptions are treated as unexpected and rethrown unchecked.
	 */
	public void excludeSpecies(List<Taxon> excluders)
	{
		if(isConnected())
			throw new IllegalStateException("Attempt to exclude taxa from connected workspace");
		
		try
		{
			for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
			{
				Well well = it.next();
				for(Iterator<Sample> sit = well.getSamples().iterator(); sit.hasNext(); )
				{
					for(Iterator<Smpdtl> dit = sit.next().getAnalyses().iterator(); dit.hasNext(); )
					{
						Smpdtl dtl = dit.next();
						dtl.excludeOccur(excluders);
					}
				}
			}
			
			for(TxGroup group : getTxGroups())
				group.deleteTaxa(excluders);
		}
		catch(SBPermissionException pe)
		{
			throw new RuntimeException("Unexpected permission exception deleting taxa from group in workspace",pe);
		}
		catch(SQLException sql)
		{
			throw new RuntimeException("Unexpected exception loading samples in workspace",sql);
		}
		
		// Taxa are excluded last, after every analysis and group has dropped its references to
		// them.
		taxa.excludeTaxa(excluders);
	}
	
	/**
	 * Each genus's species are deleted first, without deleting unused genera, so the genera
	 * themselves are removed in one batch afterwards.
	 */
	public void deleteGenera(Collection<Genus> genera) throws SQLException, SBException, SBPermissionException
	{
		HashSet<Integer> genIDs = new HashSet<Integer>();
		HashSet<Integer> specIDs = new HashSet<Integer>();
		for(Genus genus : genera)
		{
			Set<Taxon> t = getTaxa(genus.getGenID());
			// The set is reused per genus, so it holds only that genus's species when passed on.
			specIDs.clear();
			for(Taxon taxon : t)
				specIDs.add(taxon.getSpecID());
			deleteSpecies(specIDs,true,null,false);
			genIDs.add(genus.getGenID());
		}
		taxa.deleteGenera(genIDs);
		this.setChanged();
		notifyObservers(Genus.class);

		for(TxGroup group : txGroups.values())
		{
			for(int genID : genIDs)
				group.removeGenus(genID);
			group.notifyObservers();
		}
	}

	public Set<Genus> getUnusedGenera(Collection<Integer> genIDs) throws SQLException
	{
		return taxa.getUnusedGenera(genIDs);
	}
	
	/**
	 * Returns the row count from the taxon update; the private overload then refreshes in-memory
	 * occurrences in every loaded analysis.
	 */
	public int updateOcc(Taxon taxon,String field,char newValue) throws SQLException, SBException, SBPermissionException
	{
		int nUpdated = taxon.updateOcc(field, newValue);
		updateOcc(taxon,field,newValue,-1);
		return nUpdated;
	}
	
	public void updateOcc(Taxon taxon, int newSpecType) throws SQLException, SBException, SBPermissionException
	{
		taxon.updateOccSpecType(newSpecType);
		// A null field and '\0' value signal that only the species type changes.
		updateOcc(taxon,null,'\0',newSpecType);
	}

	/**
	 * newSpecType of -1 means that only the field value changes.
	 */
	private void updateOcc(Taxon taxon,String field,char newValue,int newSpecType) throws SQLException, SBException
	{
		Iterator<Well> itw = getWellIterator();
		while(itw.hasNext())
		{
			Well well = (Well)itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while(sampleIterator.hasNext())
			{
				Sample sample = (Sample)sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while(analyIter.hasNext())
				{
					Smpdtl smpdtl = (Smpdtl)analyIter.next();
					if(smpdtl.updateOccs(taxon, field, newValue, newSpecType))
						smpdtl.notifyObservers();
				}
			}
		}
	}

	/**
	 * Returns false if any sample has analyses by both users, or any well interpretation has
	 * comments on the same sample by both; true means no clash. The two IDs may be equal, in which
	 * case a second analysis or comment by that user counts as a clash.
	 */
	public boolean checkAnalystConflicts(int usrID1,int usrID2) throws SQLException, SBException
	{
		Iterator<Well> itw = getWellIterator();
		while(itw.hasNext())
		{
			Well well = (Well)itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while(sampleIterator.hasNext())
			{
				Sample sample = (Sample)sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while(analyIter.hasNext())
				{
					Smpdtl smpdtl = (Smpdtl)analyIter.next();
					if(smpdtl.getHeader().getAnalystUsrid() == usrID1)
					{
						for(Iterator analyIter2 = sample.analyses.iterator(); analyIter2.hasNext(); )
						{
							Smpdtl smpdtl2 = (Smpdtl)analyIter2.next();
							if((smpdtl != smpdtl2) && (smpdtl2.getHeader().getAnalystUsrid() == usrID2))
								return false;
						}
					}
				}
			}

			Iterator<WellInterp> wellInterpIterator = well.getInterpIterator();
			while(wellInterpIterator.hasNext())
			{
				WellInterp interp = wellInterpIterator.next();
				for(Biocom biocom : interp.getComments())
				{
					if(biocom.getAnalyst() == usrID1)
					{
						for(Biocom biocom2 : interp.getComments())
						{
							if((biocom != biocom2) && (biocom.getSample() == biocom2.getSample()) && (biocom2.getAnalyst() == usrID2))
								return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * A no-op unless headers were loaded, so the refresh never triggers a first load.
	 */
	void refreshInterps(Statement stmt) throws SQLException
	{
		if(interpHdrs == null)
			return;
		InterpHdr.refresh(stmt, this, interpHdrs);
	}

	/**
	 * Loads at most once; later calls return while the map exists.
	 */
	void loadInterps() throws SQLException
	{
		if(interpHdrs != null)
			return;
		
		interpHdrs = new HashMap<Integer,InterpHdr>();
		InterpHdr.loadAll(this, interpHdrs);
	}
	
	public boolean hasInterpsLoaded()
	{
		return (interpHdrs != null);
	}
	
	/** Gets the interps with positive IDs, sorted, with the default (ID 0) first if it exists */
	public List<InterpHdr> getInterps() throws SQLException
	{
		if(interpHdrs == null)
			loadInterps();
		
		LinkedList<InterpHdr> list = new LinkedList<InterpHdr>();
					
		Collection c = interpHdrs.values();
		for(Iterator it=c.iterator(); it.hasNext(); )
		{
			InterpHdr interp = (InterpHdr)it.next();
			if(interp.getInterpID() > 0)
				list.add(interp);
		}
		Collections.sort(list);
		InterpHdr defaultInterp = interpHdrs.get(new Integer(0));
		if(defaultInterp != null)
			list.add(0,defaultInterp);
		return list;
	}

	public InterpHdr getInterp(int interpID) throws SQLException
	{
		if(interpHdrs == null)
			loadInterps();
		return interpHdrs.get(interpID);
	}
	
	/**
	 * Returns the first case-insensitive description match, in hash map order, or null.
	 */
	public InterpHdr getInterp(String name) throws SQLException
	{
		if(interpHdrs == null)
			loadInterps();
		Collection c = interpHdrs.values();
		for(Object o : c)
		{
			InterpHdr interp = (InterpHdr)o;
			if(interp.getDescription().equalsIgnoreCase(name))
				return interp;
		}
		return null;
	}

	/**
	 * Errors from individual wells are swallowed so the header is still removed from the cache.
	 * The header map must already be loaded.
	 */
	public void removeInterp(InterpHdr interp)
	{
		for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
		{
			Well well = it.next();
			try
			{
				if(well.hasInterpLoaded(interp.getInterpID()))
				{
					WellInterp wellInterp = well.getInterp(interp.getInterpID());
					well.removeInterp(wellInterp);
					well.notifyObservers(interp);
				}
			}
			catch(SBException e)
			{
				
			}
		}
		interpHdrs.remove(interp.getInterpID());
	}
	
	public void loadTaxa() throws SQLException
	{
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());
	}
	
	void loadTaxa(int wellID) throws SQLException
	{
		taxa.loadTaxa(wellID);
	}
	
	public void load() throws SQLException, SBException
	{
		int nSamples;
		Calendar time = Calendar.getInstance();
		
		// Order matters: taxa first so occurrences can resolve against them, then wells, samples,
		// analyses and occurrences, each level depending on the one before.
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());
		
		lithdesc = new Lithdesc(this,false);
		System.out.println("User: " + user.getUsrID());
		
		getAbnSchemes(); // Load from Database
		getEnvScheme(0);

		// Load Wells
		String sql = "SELECT well_id FROM " + DBTableName("well_ident") + " ORDER BY well_id";
		try(Statement stmt = getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while(rs.next())
			{
				int wellID = rs.getInt("well_id");
				getWell(wellID);
			}
		}
		System.out.println("Loaded: " + getnLoadedWells() + " wells");
		/*********************** LOAD THE SAMPLES ***********************/
		
		nSamples = Well.loadAllSamples(this);
		System.out.println("Loaded: " + nSamples + " samples");
		System.out.println("Loaded: " + Smpdtl.loadAll(this) + " analyses.");
		System.out.println("Loaded: " + TaxonOcc.loadAll(this,taxa) + " occurrences.");
		
		/*********************** LOAD INTERVALS AND BIOCOMS ***********************/
				
		loadInterps();
		
		// The interval and comment loaders take a lookup by well ID; it is built only after all
		// wells are loaded, so every well read above is present.
		HashMap<Integer,Well> wellLookup = new HashMap<Integer,Well>();
		for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
		{
			Well well;
			well = it.next();
			wellLookup.put(new Integer(well.getWellID()), well);
		}

		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this,wellLookup,interpHdrs,true) + " IGD intervals.");
		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this,wellLookup,interpHdrs,false) + " Lithostrat intervals.");
		System.out.println("Loaded: " + Biocom.loadAll(this,wellLookup,interpHdrs) + " Biostrat Comments.");
		
		// Loop through all wells, getting data

		int totalWells = getnLoadedWells();
		int n = 0;
		Well well;
		for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
		{
			WellInterp wellInterp;
			int dType;
			
			well = it.next();
			n++;
			System.out.println("Loading data for well ("+n+"/"+totalWells+") :" + well);
			System.out.flush();
			well.loadInterps();
			
			for(Iterator<WellInterp> wit=well.getInterpIterator(); wit.hasNext(); )
			{
				wellInterp = wit.next();
				wellInterp.load(well);
				well.loadSampleAges(wellInterp);
			}
				
			// Pre-load various stuff for this well
			for(dType=1; dType<27; dType++)
			{
				switch(dType)
				{
				// 19 falls through to 20 and 21, 20 falls through to 21
				case 19: well.getCores();
				case 20: well.getCasing();
				case 21: well.getLithIntervals(); break;
				case 24: well.getMarkers(); break;
				case 25: well.getTVDlist(true); well.getTVDlist(false); break;
				case 26: well.getTWTlist(); break;
				case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
				case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
				case 22: case 23: case 27: break;
				
				default: try{throw new SBException("Attempt to load data");} catch(SBException sbe){System.out.println("Exception while loading data type: " + dType + " : " + sbe.getMessage()); break;}
				}
			}
			
			// Requests a collection after each well so memory from per-well loading can be
			// reclaimed before the next well on large databases.
			Runtime.getRuntime().gc();
		}
	
	System.out.println("Elapsed: " + (Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis())/1000+" secs.");
}

	public void getChartScales(DefaultComboBoxModel model) throws SQLException
	{
		if(chartScales == null)
			loadChartScales();
		model.removeAllElements();
		for(int iScale : chartScales)
			model.addElement(String.valueOf(iScale));
	}
	
	@SuppressWarnings("unchecked")
	public List getChartScales() throws SQLException
	{
		if(chartScales == null)
			loadChartScales();
		return new ArrayList<Object>(chartScales);
	}
	
	/**
	 * Loads at most once; callers may call it unconditionally.
	 */
	private void loadChartScales() throws SQLException
	{
		if(chartScales != null)
			return;
		
		chartScales = new ArrayList<Integer>();

		String sql = "SELECT scale FROM " + DBTableName("SBSCALES") + " ORDER BY scale";
		try(Statement stmt = getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while(rs.next())
			{
				int iScale = rs.getInt("scale");
				chartScales.add(Integer.valueOf(iScale));
			}
		}
	}
	
	public void addChartScale(int scale) throws SQLException
	{
		// Allowed range is 1..100000; a scale already present is ignored without touching the
		// database.
		if(scale < 1 || scale > 100000)
			throw new IllegalArgumentException("Attempt to add illegal chart scale: " + scale);
		loadChartScales();
		for(Integer i : chartScales)
		{
			if(i.intValue() == scale)
				return;
		}
		String sql = "INSERT INTO " + DBTableName("SBSCALES") + " (scale) VALUES (" + scale + ")";
		try(Statement stmt = getDatabase().createStatement())
		{
			stmt.executeUpdate(modQuery(sql));
		}
		chartScales.add(Integer.valueOf(scale));
		// Kept sorted to match the ORDER BY used when loading.
		Collections.sort(chartScales);
	}

	public void deleteChartScale(int scale) throws SQLException
	{
		loadChartScales();
		Integer found=null;
		for(Integer i : chartScales)
		{
			if(i.equals(scale))
				found = i;
		}
		if(found == null)
			return;
		String sql = "DELETE FROM " + DBTableName("SBSCALES") + " WHERE scale=" + scale;
		try(Statement stmt = getDatabase().createStatement())
		{
			stmt.executeUpdate(modQuery(sql));
		}
		chartScales.remove(found);
	}

    	
	/**
	 * The built-in list always comes first; database entries are appended only if not already
	 * present, so a database cannot reorder or remove defaults. The list is cached after the first
	 * call, even when disconnected.
	 */
	public List<String> getCasingDiameters() throws SQLException
	{
		if(casingDiameters == null)
		{
			
			casingDiameters = new ArrayList<String>();
			String[] diams = new String[]{"42","36","32 3/4","32","30","26","24","20","18 3/4","18 5/8","18 1/2","18","16","13 3/8","10 3/4","10 3/8","9 5/8","8 1/2","7 5/8","7","6","5 1/2","5","4 1/2"};
			casingDiameters.addAll(Arrays.asList(diams));
			if(!isConnected())
				return casingDiameters;
			// Read in list from DB
			String sql = "SELECT diam FROM " + DBTableName("casdiam") + " ORDER BY sort_order";
			try(Statement stmt = getDatabase().createStatement())
			{
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				while(rs.next())
				{
					String diam = rs.getString("diam");
					if(!casingDiameters.contains(diam))
						casingDiameters.add(diam);
				}
			}
		}
		return casingDiameters;
	}
	/**
	 * Does nothing when hasCasdiam is already true; on Oracle, all users also get read and write
	 * access to the new table.
	 */
	public void createCasdiam() throws SQLException
	{
		if(hasCasdiam)
			return;
		try(Statement stmt = getDatabase().createStatement())
		{
			String sql = "CREATE TABLE " + DBTableName("casdiam") + " (sort_order number, diam ";
			sql += getDBCharType();
			sql += "(10))";
			stmt.executeUpdate(modQuery(sql));
			
			if(dbType == SBdb.DBType.ORACLE)
			{
				sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + DBTableName("casdiam") + " TO PUBLIC";
				stmt.executeUpdate(modQuery(sql));
			}
		}
		hasCasdiam = true;
	}
	/**
	 * Replaces all stored rows, numbering sort_order from 1 in list order. A blank entry aborts
	 * after earlier rows were already written. The cache is replaced even when nothing was stored;
	 * passing null resets it so the next read reloads.
	 */
	public void storeCasingDiameters(List<String> diameters) throws SQLException, SBException, SBPermissionException
	{
		if(diameters != null && hasCasdiam)
		{
			if(!SBRestrictable.canWrite(this))
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			
			try(Statement stmt = getDatabase().createStatement())
			{
				// Clear any old stuff
				String sql = "DELETE FROM " + DBTableName("casdiam");
				stmt.executeUpdate(modQuery(sql));
				
				// Save diameters
				int n=1;
				for(String d : diameters)
				{
					if(d ==  null || d.length() == 0)
						throw new SBException("Casing diameter blank");
					sql = "INSERT INTO " + DBTableName("casdiam") + " (sort_order, diam) VALUES (" + n + "," + SB.DBString(d) + ")";
					stmt.executeUpdate(modQuery(sql));
					n++;
				}
				
			}
		}
		this.casingDiameters = diameters;
	}
	
	public boolean getHasCasdiam(){return hasCasdiam;}

	/**
	 * Takes the part before the first '.' of the prefix, or the whole prefix when there is no dot
	 * or the dot is first. PostgreSQL gets lower case, others upper case; for example "abc.tx_"
	 * gives "ABC". Returns null when there is no prefix.
	 */
	public String getSchema()
	{
		String schema = null;

		if(tablePrefix != null && tablePrefix.length() > 0)
		{
			if(tablePrefix.indexOf('.') > 0)
				schema = tablePrefix.substring(0,tablePrefix.indexOf('.'));
			else
				schema = tablePrefix;
			
			schema = dbType == DBType.POSTGRESQL ? schema.toLowerCase() : schema.toUpperCase(Locale.ENGLISH);
		}

		return schema;
	}
	
	/**
	 * Cached after the first hit; a stored ID of zero or less gives null without caching.
	 */
	public Well getCurrentWell() throws SQLException, SBException
	{
		int wellID;
		
		if(currentWell != null)
			return currentWell;
		
		wellID = Lastval.getInt(this, "WELL_ID");
		if(wellID > 0)
		{
			currentWell = getWell(wellID);
			return currentWell;
		}
		return null;
	}
	
	void refreshProjects(Statement stmt) throws SQLException, SBException
	{
		wells.refreshProjects(stmt);
	}

	/**
	 * Project 0 is the default project and cannot be fetched here.
	 */
	public Project getProject(int projID) throws SQLException
	{
		if(projID == 0)
			throw new IllegalStateException("Attempt to get default project");
		return wells.getProject(projID);
	}

	public Project addProject(String name) throws SQLException, SBPermissionException, InvalidFieldException
	{
		Project project =  wells.addProject(name);
		this.setChanged();
		this.notifyObservers(project);
		return project;
	}
	
	/** <b>Note: deleting groups and sets deletes only those that belong to that project.</b>
	 * If only groups are to be deleted and one of them occurs in one of the project's sets,
	 * a {@link SBException} is thrown.*/
	public void deleteProject(int projID, boolean deleteGroups, boolean deleteSets) throws SQLException, SBPermissionException, SBException
	{
		Collection<TxGroup> groups = getTxGroups(Integer.valueOf(projID),  false);
		Collection<TxGroupSet> sets = getTxGroupSets(projID,  false);
		
		// Checked before anything is changed, so a conflict leaves groups and sets untouched.
		if(deleteGroups && !deleteSets)
		{
			for(TxGroupSet set : sets)
			{
				for(TxGroup group : set.getGroups())
				{
					if(groups.contains((group)))
						throw new SBException("Can't delete group '" + group.getName() + "', which occurrs in set '" + set + "'");
				}
			}
		}
		
		if(!deleteGroups && !deleteSets) // Neither deleted, so just remove project from each group, then each set
		{
			for(TxGroup group : groups)
				group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
			
			for(TxGroupSet set : sets)
				set.update(set.getName(),  0,  set.getGroups(),  set.isOrdered(),  set.getDescr());
				
		}
		else // Either set or groups deleted along with project
		{
			// Sets are handled before groups so a group is no longer referenced by a deleted set
			// when it is removed.
			for(TxGroupSet set : sets)
			{
				if(deleteSets)
					deleteTxGroupSet(set);
				else
					set.update(set.getName(),  0,  set.getGroups(),  set.isOrdered(),  set.getDescr());
			}
			for(TxGroup group : groups)
			{
				if(deleteGroups)
					deleteTxGroup(group);
				else
					group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
			}
		}
		// After this, none of the project's groups or sets remain; each was deleted or moved to
		// project 0.
		assert(getTxGroups(Integer.valueOf(projID),  false).isEmpty());
		assert(getTxGroupSets(projID,  false).isEmpty());
		
		wells.deleteProject(projID);
	}
}
