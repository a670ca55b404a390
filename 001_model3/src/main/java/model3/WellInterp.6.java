package model3;

import com.valdetix.model3.Discipline;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import model3.wellinterp.InterpList;
import model3.wellinterp.InterpListObserver;
import util.SBException;
import util.SBObservable;
import util.exception.StackError;
import util.status.SbugsStatus;

public class WellInterp extends SBObservable  implements InterpListObserver{

    private final SBdb sbdb;
    final int interpID;
    private final HashMap<Integer,List<IGDIntervalZone>> zones = new HashMap<Integer,List<IGDIntervalZone>>();
    private final List<Biocom> comments = new LinkedList<Biocom>();
    private final List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>();
    private final List<WellEvent> events = new LinkedList<WellEvent>();
    private LOC loc;
    private final HashMap<Integer,List<Intcom>> intcoms = new HashMap<Integer,List<Intcom>>();
    private boolean loaded = false;

    synchronized void refreshZones(java.sql.Statement st, int igdType, Well well, int schemeID) throws SQLException, SBException {
		// A list that has never been loaded is left alone. The first full load reads every column,
		// and this refresh only reads the keys and timestamps.
		if (!loaded) return;
		// Zone rows are matched on the composite key "top|scheme|hier" (for example 12|3|1),
		// because one top sample can carry several intervals that differ only by scheme or
		// hierarchy.
		String query = "SELECT top_id,sch_id,hier,updated FROM "+ sbdb.DBTableName(igdType==2 ? "IGD_LSTRAT" : "IGD") + " WHERE igd_type=" + igdType + " AND interp_id=" + interpID + " AND well_id=" + well.getWellID();
		// A positive schemeID limits both the query and the removal pass below to that scheme.
		// Zero covers every scheme.
		if (schemeID > 0) query += " AND sch_id="+schemeID;
		java.sql.ResultSet rs = st.executeQuery(sbdb.modQuery(query));
		IGDIntervalZone notifier = null;
		HashSet<String> keys = new HashSet<String>();
		List<IGDIntervalZone> zones = getIGDList(igdType);
		if (zones == null) return;
		while (rs.next()) {
	            	int topID = rs.getInt("top_id"), schID = rs.getInt("sch_id"), hier = rs.getInt("hier");
		    	String key = topID + "|" + schID + "|" + hier;
		    	keys.add(key);
		    	Date time = rs.getTimestamp("updated");
		    	boolean found = false;
		    	for (IGDIntervalZone o : zones) if (key.equals(o.getTopID() + "|" + o.getSchID() + "|" + o.getHier())) {
		    		found = true;
		    		// A cached zone is reloaded in place when the stored timestamp is newer, or
		    		// when the cached one has none. A row with a null timestamp never forces a
		    		// reload.
		    		if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
		    			notifier = o = IGDIntervalZone.load(sbdb,igdType,topID,schID,interpID,well,hier,o);
		    		}
		    		break;
		    	}
		    	// A row with no cached match is loaded fresh and inserted through insertZone.
		    	if (!found) {
		    		IGDIntervalZone zone = IGDIntervalZone.load(sbdb,igdType,topID,schID,interpID,well,hier,null);
		    		insertZone(zone);
		    		notifier = zone;
		    	}
	    	}
		// Removal is only attempted when fewer keys came back than are cached. Zones whose key is
		// missing from the result are dropped, within the scheme filter.
		if (keys.size() < zones.size()) for (Iterator<IGDIntervalZone> it = zones.iterator(); it.hasNext();) {
			IGDIntervalZone zone = it.next();
			if ((schemeID == 0 || zone.getSchID() == schemeID) && !keys.contains(zone.getTopID() + "|" + zone.getSchID() + "|" + zone.getHier())) {
				it.remove();
				// The observer gets a single notification per refresh. Its argument is the last
				// zone loaded or reloaded, or failing that the first zone removed.
				if (notifier == null) notifier = zone;
			}
		}
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
    }

    private void loadZones(int igdType,Well well) throws SQLException, SBException {
    	synchronized(zones) {
	// The existing list for this type is emptied before reloading, so rows are never duplicated
	// across loads.
	if (!this.getIGDList(igdType,0).isEmpty()) this.getIGDList(igdType,0).clear();
	//fetch all samples first to prevent single sample fetches from the database
        well.initSamples();
        IGDScheme.MissingSchemeException missingSchemeException = null;
	String q = "SELECT hier,top_id,base_id,"+(igdType==2?"":"top_analy,base_analy,")+"top_bnd,base_bnd,sch_id,q_uzone,"
        		+ "upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,"+Audit.sqlFieldString()+" FROM "+sbdb.DBTableName(igdType==2?"IGD_LSTRAT":"IGD")
        		+" WHERE igd_type="+igdType+" AND interp_id="+interpID+" AND well_id="+well.getWellID();
		try (java.sql.Statement st = sbdb.getDatabase().createStatement()) {
			java.sql.ResultSet rs = st.executeQuery(sbdb.modQuery(q));
			while (rs.next()) {
				int hier = rs.getInt("hier");
		        int topID  = rs.getInt("top_id");
		        int baseID = rs.getInt("base_id");

		        // A base_id of 0 (SQL NULL read as int) is replaced by the top ID, which gives a
		        // one-sample interval instead of a null base sample.
		        if (baseID == 0) {
					System.out.println("Warning: baseID null in IGD for topID: "+topID+", wellID: "+well.getWellID()+", interpID: "+interpID+", type: "+igdType);
					baseID = topID;
				}

		        int topAnalyst=igdType==2?0:rs.getInt("top_analy"), baseAnalyst=igdType==2?0:rs.getInt("base_analy");
		        int topBnd=rs.getInt("top_bnd"), baseBnd=rs.getInt("base_bnd");
		        int schID = rs.getInt("sch_id");
		        String strg  = rs.getString("q_uzone");
		        // Only a leading 'Y' sets the qualifier flag. Null means false.
		        boolean qUzone = strg != null && strg.charAt(0) == 'Y';
		        int uppZone  = rs.getInt("upp_zone");
		        // Negative zone IDs are stored as 0.
		        if (uppZone < 0) uppZone = 0;
		        String uppInf = rs.getString("upp_inf");
		        strg = rs.getString("q_lzone");
		        boolean qLzone = strg != null && strg.charAt(0) == 'Y';
		        int lowZone = rs.getInt("low_zone");
		        if (lowZone < 0) lowZone = 0;
		        String lowInf = rs.getString("low_inf");
		        String sep = rs.getString("sep");

				IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(sbdb,igdType,well.getSample(topID),well.getSample(baseID),hier,schID);
				builder.topAnalyst(topAnalyst).baseAnalyst(baseAnalyst).topBnd(topBnd).baseBnd(baseBnd);
				builder.uppZone(uppZone).uppInf(uppInf).lowZone(lowZone).lowInf(lowInf).qUzone(qUzone).qLzone(qLzone).sep(sep)
					.audit(new Audit(rs));
				builder.status = SbugsStatus.STORED;
				try {
					insertZone(builder.build());
				} 
				catch (IGDScheme.MissingSchemeException mse) { missingSchemeException = mse; }
				catch (IllegalStateException ise) {
					// For a "Reset Units: " failure the interval is rebuilt once with both zone
					// units cleared to 0, so it still appears and can be re-saved. Any other
					// failure is reported and the row is skipped.
					if (ise.getMessage().startsWith("Reset Units: ")) {
						try {
							StackError.showStackError("Error building interval in well "+well.getWellName()+" - edit and re-save interval to reset this error.",ise);
							builder.uppZone(0).lowZone(0);
							insertZone(builder.build());
						} catch (IllegalStateException ise2) {
							StackError.showStackError("Error building Interval in well "+well.getWellName()+" (well_id="+well.getWellID()+", top_id="+topID+", base_id="+baseID+",upp_zone="+uppZone+",upp_inf='"+uppInf+"') :",ise2);
						}
					} else {
						StackError.showStackError("Error building Interval in well "+well.getWellName()+" (well_id="+well.getWellID()+", top_id="+topID+", base_id="+baseID+",upp_zone="+uppZone+",upp_inf='"+uppInf+"') :",ise);
					}
				}
			}
		}
		// This is thrown only after the statement has closed and all buildable rows have been
		// inserted.
		if (missingSchemeException != null) {
			throw missingSchemeException;
     	}
    	}
    }

    synchronized void refreshEnvs(java.sql.Statement st, Well well)
    	throws SQLException, SBException {
		if (!loaded) return;
		String query = "SELECT top_id,updated ";
		// Environment intervals have one row per top_id for this interp and well. The key is
		// top_id alone.
		query += " FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE "+' ' + " interp_id=" + interpID + " AND well_id=" + well.getWellID();
		java.sql.ResultSet rs = st.executeQuery(sbdb.modQuery(query));
		IGDIntervalEnv notifier = null;
		HashSet<Integer> keys = new HashSet<Integer>();
		while (rs.next()) {
	    	int key = rs.getInt("top_id");
	    	keys.add(key);
	    	Date time = rs.getTimestamp("updated");
	    	boolean found = false;
	    	for (IGDIntervalEnv o : envs) if (key == o.getTopID()) {
	    		found = true;
	    		// Unlike zones, a cached env is only reloaded when its existing timestamp is older
	    		// than the database one.
	    		if (time != null && time.after(o.getUpdated())) {
	    			notifier = o = IGDIntervalEnv.load(sbdb,o.getTopID(),interpID,well,o);
	    		}
	    		break;
	    	}
	    	if (!found) {
	    		IGDIntervalEnv zone = IGDIntervalEnv.load(sbdb,key,interpID,well,null);
	    		insertEnv(zone);
	    		notifier = zone;
	    	}
	    }
	    // Envs whose top_id no longer comes back are removed. This is only checked when the cached
	    // list is longer than the result.
	    if (keys.size() < envs.size()) for (Iterator<IGDIntervalEnv> it = envs.iterator(); it.hasNext();) {
	    	IGDIntervalEnv env = it.next();
	    	if (!keys.contains(env.getTopID())) {
	    		it.remove();
	    		if (notifier == null) notifier = env;
	    	}
	    }
	    if (notifier != null) {
	    	setChanged();
	    	notifyObservers(notifier);
	    }

    }

    void loadEnvs(Well well) throws SQLException {
    	synchronized(envs) {
    		// A full reload always starts from an empty list.
    		envs.clear();
    		String q = "SELECT top_id,base_id,envsch_id,up,ud,lp,ld,qual,"+Audit.sqlFieldString()
        		+" FROM "+sbdb.DBTableName("IGD_ENV")+" WHERE "+' '+" interp_id="+interpID
        		+" AND well_id="+well.getWellID();
    		try (java.sql.Statement st = sbdb.getDatabase().createStatement()) {
    			java.sql.ResultSet rs = st.executeQuery(sbdb.modQuery(q));

    			while (rs.next()) {
    				int topID  = rs.getInt("top_id");
    				int baseID = rs.getInt("base_id");
    				int schID  = rs.getInt("envsch_id");
    				EnvScheme scheme = null;
    				// A scheme is only looked up for a positive envsch_id. The result is not used
    				// further in this loop.
    				if (schID > 0) {
    					scheme = sbdb.getEnvScheme(schID);
    				}
    				int up = rs.getInt("up"), ud = rs.getInt("ud"), lp = rs.getInt("lp"), ld = rs.getInt("ld");
    				int qual = rs.getInt("qual");

    				Sample topSample = well.getSample(topID);
    				Sample baseSample = well.getSample(baseID);
    				IGDIntervalEnv.Builder builder = new IGDIntervalEnv.Builder(sbdb,topSample,baseSample,schID);
    				builder.up(up).ud(ud).lp(lp).ld(ld).qual(qual).
    				audit(new Audit(rs));
    				builder.status = IGDIntervalEnv.STORED;
    				try {
    					insertEnv(builder.build());
    				} catch (IllegalStateException sbe) {
    					// Only the "Attempt to build env interval" failure is repaired here. Any
    					// other IllegalStateException propagates and aborts the load.
    					if (sbe.getMessage().startsWith("Attempt to build env interval")) {
    						StackError.showStackError("Error building Environment Interval for section: "+well.getWellName()+"/"+well.getWellCode()+" (Version: "+toString()+") interval reset: check interval at: "+topSample.toString()+ " - "+baseSample.toString(),sbe);
    						// Zero values are filled from the ones above them (ld from lp, lp from
    						// up, ud from up), and up falls back to 1. The loop runs until all
    						// four are non-zero. Example: up=5 with the rest 0 gives ud=5 and lp=5
    						// on the first pass and ld=5 on the second. All zeros takes three
    						// passes to reach 1,1,1,1.
    						do {
    							if (ld == 0) ld = lp;
    							if (lp == 0) lp = up;
    							if (ud == 0) ud = up;
    							if (up == 0) up = 1;
    						} while (ld == 0 || lp == 0 || ud == 0 || up == 0);
    						builder.up(up).ud(ud).lp(lp).ld(ld);
    						insertEnv(builder.build());
    					}
    					else throw sbe;
    				}

    			}
    		}
    	}
    }

	/**
	 *	Sorts the IGD list of the given type into order of top sample depth.
	 *	Call after revision of depth.
	 *
	 *	@param igdType type of IGD list to sort
	 *	@throws SBException if an interval with a null top sample is encountered
	 */
	void sortByDepth(int igdType) throws SBException {
		// This is an exchange sort into ascending top depth, measured in metres ('M'). Each swap
		// moves the zone in front of its predecessor and restarts the scan. It is O(n^2) but keeps
		// the list object and its identity.
		boolean swap = true;
		List igd = getIGDList(igdType,0);
		while (swap) {
			swap = false;
			for (int i=1; i<igd.size(); i++) {
				IGDInterval zone = (IGDInterval)igd.get(i);
				IGDInterval prevZone = (IGDInterval)igd.get(i-1);
				if (zone.topSample != null && prevZone.topSample != null) {
					if ( zone.topSample.getDepth('M') < prevZone.topSample.getDepth('M') )
					{
						// Adding at i-1 shifts the old entry at i to i+1, so removing i+1 deletes
						// the zone's original position.
						igd.add(i-1,zone);
						igd.remove(i+1);
						swap = true;
						break;
					}
				}
				else throw new SBException("Null sample encountered during IGD sort");
			}
		}
	}

	/**
	 * Returns the list of standard Biocom objects. This method does
	 * not include the environment and location comments.
	 */
	public List<Biocom> getComments() { return comments; }

	/**
	 * Returns the list of Biocom objects associated with a given discipline.
	 */
	public List<Biocom> getComments(char discID) {
		// The result is a new list, so changes to it do not affect the stored comments.
		List<Biocom> discList = new LinkedList<Biocom>();
        for (Biocom biocom : comments) {
            if (biocom.getDiscID() == discID)
                discList.add(biocom);
        }
        return discList;
    }

    /**
     * Returns the Environment intervals.
     */
    public List<IGDIntervalEnv>	getEnvs()	{ return envs; }

	/**
	 * Returns an IGD list of the given interpretation type.
	 */
	public List<IGDIntervalZone> getIGDList(int igdType) {
		synchronized(zones) {
			// This may return null when no list exists for the type, and callers that iterate must
			// allow for that. The returned list is the live cached one.
			return zones.get(igdType);
		}
	}

	/**
	 * Gets the size of an IGD list of the given interpretation type.
	 * 
	 */
    public int getIGDListSize(int igdType) {
    	synchronized(zones) {
    		if (zones.get(igdType) != null)
    			return zones.get(igdType).size();
    		return 0;
    	}
    }

	public List<IGDIntervalZone> getIGDList(int igdType, int schID, boolean deriveSequenceIntervals) throws SQLException, SBException {
		// Sequence intervals (type 10) are not stored. When derivation is asked for, a phantom
		// interval is built per unit from the picks on its upper-age and lower-age surfaces.
		// Sequence boundaries are used for depositional schemes and MFS otherwise.
		if (igdType == 10 && deriveSequenceIntervals) {
			List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
			IGDScheme scheme = sbdb.getIGDScheme(schID);

			for (IGDUnit unit : scheme.getUnits()) {
				if (unit.hasAges()) {
					Surface s1 = scheme.findSurface(unit.getUage(),scheme.getSqType()==IGDScheme.SequenceType.DEPOSITIONAL ? Surface.SurfaceType.SB : Surface.SurfaceType.MFS);
					Surface s2 = scheme.findSurface(unit.getLage(),scheme.getSqType()==IGDScheme.SequenceType.DEPOSITIONAL ? Surface.SurfaceType.SB : Surface.SurfaceType.MFS);
					if (s1 != null && s2 != null) {
						SQPick p1 = null, p2 = null;
						// If several picks share a surface, the last one seen wins.
						for (SQPick pp : getSQPicks(schID)){
							if(pp.getSurface().getSurfaceID()==s1.getSurfaceID()){
								p1 = pp;
							} else {
								if(pp.getSurface().getSurfaceID()==s2.getSurfaceID()){
									p2= pp;
								}
							}
						}
						if (p1 != null && p2 != null) {
							// create phantom interval
							IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(sbdb,igdType,p1.getSample(),p2.getSample(),unit.getHier(),schID);
							
							builder.topBnd(p1.getBndInt()).baseBnd(p2.getBndInt());
							builder.uppZone(unit.getUnitID()).lowZone(unit.getUnitID()).uppInf(p1.getInfName()).lowInf(p2.getInfName());
							
							// A unit whose phantom interval cannot be built is printed and left
							// out, so the list can be shorter than the unit count.
							try {
								list.add(builder.build());
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
			return list;
		}
		return this.getIGDList(igdType, schID);
	}

    /**
     * Gets an IGD units list of the given interpretation type.
     * schID=0 returns all IGD intervals of given type, schID=number
     * returns intervals of the given scheme only
     * 
     * @param igdType interpretation type
     * @param schID IGD ID for interpretation
     */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID) {
		// Type 10 has no stored list, so this returns null rather than an empty list.
		if (igdType == 10) return null;
		List<IGDIntervalZone> list;
		// With a scheme ID the result is a filtered copy. With 0 it is the live cached list
		// itself, and changes to it alter the cache.
		if (schID > 0) {
			list = new LinkedList<IGDIntervalZone>();
		    for (IGDIntervalZone zone : getIGDList(igdType)) {
		    	if (zone.getSchID() == schID) list.add(zone);
		    }
		}
	    else list = getIGDList(igdType);
	    return list;
	}

    /**
	 * Returns biozone list filtered automatically for primary disc scheme
	 * Pass schID of 0 to return all biozones for primary scheme,
	 * or non 0 to return given scheme.
	 * 
	 * @param schID IGD scheme ID, 0 for primary scheme
	 * @param disc Discipline
	 * @return Biozones for default scheme
	 * @throws SQLException
	 */
    public List<IGDIntervalZone> getBiozones(int schID, Discipline disc) throws SQLException {
		// Type 4 is the biozone list. It is copied so the scheme filtering below cannot remove
		// entries from the cache.
		List<IGDIntervalZone> igdList = new LinkedList<IGDIntervalZone>(getIGDList(4,schID));
	    if (schID > 0) return igdList;
	    // With schID 0, only zones whose scheme is in the discipline's biozone scheme set are
	    // kept.
	    Set<Integer> schemes = getBiozoneSchemes(disc);
	    
	    for (ListIterator<IGDIntervalZone> it = igdList.listIterator(); it.hasNext(); ) {
	    	if (!schemes.contains(it.next().getSchID())) it.remove();
	    }
	    return igdList;
	}

    /**
	 * Returns biozone list filtered automatically for primary disc scheme
	 * Pass schID of 0 to return all biozones for primary scheme,
	 * or non 0 to return given scheme.
	 * Allows filtering by selected hierarchy for returned zones
	 * 
	 * @param schID IGD scheme ID, 0 for primary scheme
	 * @param disc Discipline
	 * @param minHier minimum hierarchy for list (usually 1)
	 * @param maxHier maximum hierarchy for list (1=metazone, 2, 3, etc = zone, 99 for all hierarchy)
	 * @return Biozones for default scheme
	 * @throws SQLException
	 */
	public List<IGDIntervalZone> getBiozones(int schID, Discipline disc, int minHier, int maxHier) throws SBException, SQLException {
		List<IGDIntervalZone> biozones = getBiozones(schID, disc);
		filterIGDList(biozones, minHier, maxHier);

	    return biozones;
	}

	// Filter the given IGD/biozone list by hierarchy descending (eg filter for top level attempts
	// to fill with metazones first, and then descends to find zones within metazones if listed)
	private static void filterIGDList(List<IGDIntervalZone> list, int minHier, int maxHier) throws SBException {
		// Hierarchies are visited from maxHier down to minHier. A zone is kept only if
		// checkDepthBracketing passes against every zone already kept, so earlier-visited levels
		// take precedence.
		List<IGDIntervalZone> filteredList = new LinkedList<IGDIntervalZone>();
		
		// loop down 
		for (int hier = maxHier; hier >= minHier; hier--) {
			for (IGDIntervalZone zone : list) {
				if (zone.getHier() == hier) {
					boolean toAdd = true;
					for (IGDIntervalZone zoneinlist : filteredList) {
						if (!zoneinlist.checkDepthBracketing(zone)) {
							toAdd = false;
							break;
						}
					}
					if (toAdd) insertZone(filteredList, zone);
				}
			}
		}

		// The caller's list is replaced in place. That is why callers pass a copy rather than the
		// cached list.
		list.clear();
		list.addAll(filteredList);
	}

	/**
	 * Returns true if data exists for the given data type, false if not
	 */
	public boolean hasData(int igdType) {
		// A registered InterpList for the type takes precedence over the cases below.
		InterpList interpList = getInterpList(igdType);
		if (interpList != null) return interpList.hasData();
		switch (igdType) {
			case 2:
			case 3:
			case 4:
				// Types 2 to 4 assume the list exists. A type with no list would throw here.
				return !getIGDList(igdType, 0).isEmpty();
			case 5:
				return !envs.isEmpty();
			case 19:
				return !comments.isEmpty();
			case 20:
				synchronized (events) {
					return !events.isEmpty();
				}
			case 21:
				assert (false);
				return false;
			case 22: return !getIntcoms().isEmpty();
		}
		System.out.println("WellInterp.hasData: Given data type did not match");
		return false;
	}

	/**
	 * Return true if WellInterp contains any data
	 * @return true if WellInterp contains data
	 */
	public boolean hasData() {
		// Any InterpList, zone list, intcom list, location, env, comment or event counts as data.
		for (InterpList interpList : getInterpLists()) {
			if (interpList.hasData()) return true;
		}
		synchronized(zones) { 
			for (List list : zones.values()) {
					if (!list.isEmpty()) return true;
				}
		}
		for (List<Intcom> list : intcoms.values()) {
			if (list != null && !list.isEmpty()) return true;
		}
		return (loc != null || !envs.isEmpty() || !comments.isEmpty() || !events.isEmpty());
	}

	/**
	 * Returns Units list filtered for higher stratigraphic significance to top
	 * of list (eg disjunct metazones are returned when they exist before zones)
	 * Pass schID of 0 to return all units for primary scheme
	 * Allows filtering by selected hierarchy for returned zones
	 * 
	 * @param igdType IGD Type
	 * @param schID IGD scheme ID, 0 for primary scheme
	 * @param minHier minimum hierarchy for list (usually 1)
	 * @param maxHier maximum hierarchy for list (1=metazone, 2, 3, etc = zone, 99 for all hierarchy)
	 * @return filtered IGD list
	 * @throws SQLException
	 */
	public List<IGDIntervalZone> getIGDList(int igdType, int schID, int minHier, int maxHier) throws SBException, SQLException {
		List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
		// The list is copied first because filterIGDList clears and refills the list it is given.
		list.addAll(getIGDList(igdType, schID));
		filterIGDList(list, minHier, maxHier);
		return list;
	}

    /**
     * Returns Biozones of given hierarchy within the given scheme and interpretation type 
     * only. 0 (schID argument) refers to primary scheme. hier=0 returns all units in
     * from interpIGD_schID
     * Depreciated for new interpIGDIntervalZone methods
     * 
     * @param igdType IGD type to fetch results for
     * @param schID IGD scheme ID to return units for
     * @param hier Zone hierarchy to return
     * 
     * @return filtered list of IGD units
     */
	@Deprecated
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int hier) throws SBException, SQLException {
	    if (hier == 0) return getIGDList(igdType, schID);
	    IGDScheme scheme = null;
	    if(schID > 0) sbdb.getIGDScheme(schID);
	    List<IGDIntervalZone.Builder> list = new LinkedList<IGDIntervalZone.Builder>();
	    for (IGDIntervalZone zone : getIGDList(igdType, schID)) {
	    	if (zone.getUppZone() > 0) {
	    		if (scheme == null || scheme.getSchID() != schID) scheme = sbdb.getIGDScheme(zone.getSchID());
	    		Double uAge  = scheme.findUnit(zone.getUppZone()).getUage(), lAge;
	    		if (zone.getLowZone() > 0) {
	    			lAge = scheme.findUnit(zone.getLowZone()).getLage();
	    		} else {
	    			lAge = scheme.findUnit(zone.getUppZone()).getLage();
	    		}
	    		if (uAge != null && lAge != null) {
	    			scheme.findUnit(uAge, lAge, hier);
	    		}
	    	}
	    }
	    List<IGDIntervalZone> zoneList = new LinkedList<IGDIntervalZone>();
	    for (IGDIntervalZone.Builder builder : list) {
			zoneList.add(builder.build());
		}
		return zoneList;
	}

	/**
	 * Returns list of depositional sequence schemes for this section
	 * 
	 * @return List of sequence schemes
	 * @throws SQLException Sequence scheme not retrieved from database
	 */
	public List<IGDScheme> getSequenceSchemes() throws SQLException {
		
		// Each positive scheme ID referenced by a sequence pick is kept, in first-seen order with
		// duplicates removed.
		List<Integer> schIDs = getSQPicks().stream()
			.map(SQPick::getSchID)
			.filter(schID -> schID > 0)
			.distinct()
			.toList();
		List<IGDScheme> schemes = new LinkedList<IGDScheme>();
		for (int schID : schIDs) schemes.add(sbdb.getIGDScheme(schID));
				
		return schemes;
	}

	/**
	 * Returns primary environment scheme, null if none found.
	 * Currently looks only at the first environmental interval.
	 * 
	 * @return Primary environment scheme for section
	 * @throws SBException EnvScheme failed to load
	 */
	public EnvScheme getEnvScheme() throws SQLException, SBException {
		if(envs==null || envs.isEmpty()) return null;
		// Only the first env interval's scheme is consulted. This can be null when that interval
		// has no scheme.
		return sbdb.getEnvScheme(envs.get(0).getSchID());
	}

	/**
	 * Gets a list of different environmental schemes used by the interval envs for this well
	 * @return List of env schemes found for this well
	 */
	public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
		// All env schemes are loaded up front, so the per-interval lookups below do not each hit
		// the database.
		sbdb.getEnvSchemes();
		List<EnvScheme> list = new LinkedList<EnvScheme>();
		for (IGDIntervalEnv env : this.getEnvs()) {
			if (env.getSchID() > 0) {
				boolean found = false;
				// The scheme list is deduplicated by ID with a linear scan. Intervals with scheme
				// 0, and IDs that resolve to null, are skipped.
				for (EnvScheme thisScheme : list) if (thisScheme.getID() == env.getSchID()) { found = true; break; }
				if (!found) {
					EnvScheme scheme = sbdb.getEnvScheme(env.getSchID());
					if (scheme != null) list.add(scheme);
				}
			}
		}
		return list;
	}

	/**
	 * Returns List of IGD schemes for this section
	 * 
	 * @param igdType Type of IGD schemes to return
	 * @return List of schemes
	 * @throws SQLException Failed to load IGD schemes
	 */
	public List<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
		// Sequence schemes come from picks, not from stored intervals.
		if (igdType==10) return this.getSequenceSchemes();
		sbdb.getIGDSchemes(igdType,true);
		List<IGDScheme> list = new LinkedList<IGDScheme>();
		for (IGDIntervalZone zone : this.getIGDList(igdType)) {
			if (zone.getSchID() > 0) {
				boolean found = false;
				for (IGDScheme thisScheme : list) if (thisScheme.getSchID() == zone.getSchID()) { found = true; break; }
				if (!found) {
					IGDScheme scheme = sbdb.getIGDScheme(zone.getSchID());
					if (scheme != null) list.add(scheme);
				}
			}
		}
		return list;
	}

}
