package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.SpeciesTypeService;
import com.valdetix.model3.ws.SBdm;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.exception.SqlCache;

public class SBdb extends SBObservable implements SBdm, Observer,ConnectionProvider, UserService, StratigraphicUnitService {
	
	private ConnectionManager connectionManager;
	
	Userdef user = null;

	private boolean needsPassword = true;
	private boolean hasTVDplan = true;
	boolean hasWellsMaster = false;
	boolean hasCoresMaster = false;
	boolean hasCasingMaster = false;
	boolean hasSmarkMaster = false;
	private boolean hasUserPassword = true;
	
	boolean hasWITSML = false;
	boolean allowMultipleEnvSchemes = false;
	boolean allowCountryCase = false;
	
	private final TaxaMap taxa;
	private final EventDictionary events;
	private final WellManager wells;
	private HashMap<Integer, Overlay> overlays = null;
	private HashMap<String, Color> miscColours = null;
	
	private final SpeciesTypeService speciesTypeService;
	private HashMap<String, LogDef> logDef;
	private TreeMap<Integer,TxGroupSet> sets=null;
	private TreeMap<Integer,Userdef> users=null;

	/**
	 * Merges donorEvent into targetEvent in three tables (events, cmpstdev, chtln_ev). For each
	 * table, rows where the donor and target share the same key are deleted first; then the
	 * remaining donor rows are renamed to the target. The order matters because renaming a donor
	 * row that the target already holds would create a duplicate key. Needs write permission.
	 */
	public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent) throws SQLException, SBException, SBPermissionException {
		if(!SBRestrictable.canWrite(this))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try (	Statement stmt = getDatabase().createStatement();
				Statement auditStmt = getDatabase().createStatement();) {
			TreeSet<String> deleteSql = new TreeSet<String>();
			// Finds every well/interp/sample/type slot holding both the donor and the target. Only
			// the donor copy of each such slot is deleted.
			String sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type "
	        +"FROM "+DBTableName("events")+" e1, "+DBTableName("events")+" e2  "
	        +"WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND  e1.ev_id="+donorEvent.getEvID()+" AND e2.ev_id="+targetEvent.getEvID();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while(rs.next()) {
				int wellID = rs.getInt("well_id");
				int interpID = rs.getInt("interp_id");
				int sampID = rs.getInt("samp_id");
				char evType = SB.getDBChar(rs, "ev_type");
				// Drops the donor event from the cached well before the row goes, so the cache
				// never shows an event the table lacks. break l1 stops after the first match, so
				// only one cached copy is removed per row.
				l1: for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
					Well well = wit.next();
					if (well.getWellID() == wellID) {
						l2: for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
							WellInterp wellInterp = iit.next();
							if (wellInterp.getHeader().getInterpID() == interpID) {
								for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext();) {
									WellEvent wellEvent = eit.next();
									if(wellEvent.getSampID()==sampID && wellEvent.getEvent().getEvID()==donorEvent.getEvID() &&wellEvent.getCharType()==evType) {
										System.out.println("Removing event from well: "+well+", sample: "+well.getSample(sampID));
										eit.remove();
										break l1;
									}
								}
							}
						}
					}
				}
				// A TreeSet gathers the statements, so a repeated slot gives one DELETE and the
				// statements run in sorted order.
				deleteSql.add("DELETE FROM "+DBTableName("events")+" WHERE well_id="+wellID+" AND interp_id="+interpID+" AND samp_id="+sampID+" AND ev_type="+SB.DBChar(evType)+" AND ev_id="+donorEvent.getEvID());
			}
			// Each DELETE must remove at least one row. Zero rows means the table changed after
			// the SELECT, and the merge aborts with an SBException.
			while (!deleteSql.isEmpty()) {
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0)
					throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
			}
			Audit audit = new Audit();
			// Every donor row still left has no target twin, so renaming it to the target cannot
			// duplicate a key.
			sql = "UPDATE " + DBTableName("events") + " SET ev_id=" + targetEvent.getEvID() + "," + audit.sqlUpdate(this, auditStmt, true) + " WHERE ev_id=" + donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			// Reloads the interps of every well, then repoints any cached event still naming the
			// donor at the target, so cached objects match the table.
			for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
				Well well = wit.next();
				well.loadInterps();
				for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
					WellInterp wellInterp = iit.next();
					for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext();) {
						WellEvent wellEvent = eit.next();
						if(wellEvent.getEvent().getEvID()==donorEvent.getEvID())
							wellEvent.setEvent(targetEvent);
					}
				}
			}
			sql = "SELECT e1.std_id,e1.ev_type "
        	+"FROM "+DBTableName("cmpstdev")+" e1, "+DBTableName("cmpstdev")+" e2  "
        	+"WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND  e1.ev_id="+donorEvent.getEvID()+" AND e2.ev_id="+targetEvent.getEvID();
			rs = stmt.executeQuery(modQuery(sql));
			while(rs.next()) {
				int stdID = rs.getInt("std_id");
				char evType = SB.getDBChar(rs, "ev_type");
				// Same duplicate pass for composite standards, keyed on std_id and ev_type. The
				// matching donor entries are removed from each standard's loaded event list.
				for(Iterator<CompositeStandard> csit = getCompositeStandards(true).iterator(); csit.hasNext(); ) {
					CompositeStandard std = csit.next();
					if(std.getStdID()==stdID) {
						std.loadEvents();
						for(Iterator<CompositeStandardEvent> cit = std.getEvents(false).iterator(); cit.hasNext(); ) {
							CompositeStandardEvent event = cit.next();
							if(event.getEvID()==donorEvent.getEvID() && event.getEvType()==evType) {
								cit.remove();
							}
						}
					}
				}
				deleteSql.add("DELETE FROM "+DBTableName("cmpstdev")+" WHERE std_id="+stdID+" AND ev_type="+SB.DBChar(evType)+" AND ev_id="+donorEvent.getEvID());
			}
			// deleteSql is empty here, because the loop above drained it, so only the cmpstdev
			// deletes run.
			while (!deleteSql.isEmpty()) {
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0)
					throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
			}
			sql="UPDATE "+DBTableName("cmpstdev")+" SET ev_id="+targetEvent.getEvID()+","+audit.sqlUpdate(this,auditStmt,true)+" WHERE ev_id="+donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			for(Iterator<CompositeStandard> csit = getCompositeStandards(true).iterator(); csit.hasNext(); ) {
				CompositeStandard std = csit.next();
				std.loadEvents();
				for(Iterator<CompositeStandardEvent> cit = std.getEvents(false).iterator(); cit.hasNext(); ) {
					CompositeStandardEvent event = cit.next();
					if(event.getEvID()==donorEvent.getEvID()) {
						event.setSBEvent(targetEvent);
					}
				}
			}
			// Clears the set before the chtln_ev pass. It is already empty at this point.
			deleteSql.clear();
			sql = "SELECT e1.corrsch_id,e1.ev_type "
        	+"FROM "+DBTableName("chtln_ev")+" e1, "+DBTableName("chtln_ev")+" e2  "
        	+"WHERE e1.corrsch_id=e2.corrsch_id AND e1.ev_type=e2.ev_type AND  e1.ev_id="+donorEvent.getEvID()+" AND e2.ev_id="+targetEvent.getEvID();
			rs = stmt.executeQuery(modQuery(sql));
			while(rs.next()) {
				int stdID = rs.getInt("corrsch_id");
				// Here ev_type is read as a String, not a char, so the DELETE quotes it with
				// DBString.
				String evType = SB.getDBString(rs, "ev_type");
				deleteSql.add("DELETE FROM "+DBTableName("chtln_ev")+" WHERE corrsch_id="+stdID+" AND ev_type="+SB.DBString(evType)+" AND ev_id="+donorEvent.getEvID());
			}
			while (!deleteSql.isEmpty()) {
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0)
					throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
			}
			// Unlike the other two tables, the chtln_ev update sets no audit columns.
			sql="UPDATE "+DBTableName("chtln_ev")+" SET ev_id="+targetEvent.getEvID()+" WHERE ev_id="+donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			// The donor is dropped from the dictionary only after every table points at the
			// target.
			events.deleteEvent(donorEvent.getEvID());
			updateAuditTrail("SBEVENT","MERGE "+donorEvent+" ["+donorEvent.getEvID()+"] with "+targetEvent+" ["+targetEvent.getEvID()+"]");
			setChanged();
		}
	}

	public boolean hasSoundex() {
		switch (connectionManager.getDBType()) {
		case H2:
		case ORACLE:
		case MSSQLSERVER:
		case MYSQL:
			return true;
		default:
			return false;
		}
	}

	public Collection<Taxon> getTaxa() {
		return taxa.getTaxa();
	}

	public Collection<SBEvent> getEvents() {
		return events.getEvents();
	}

	public boolean hasTaxa() {
		return taxa != null ? taxa.getSize() > 0 : false;
	}

	public boolean hasTaxon(Taxon taxon) {
		return taxa.hasTaxon(taxon);
	}

	public Set<Taxon> getTaxa(int genID) throws SQLException {
		return taxa.getTaxa(genID);
	}

	public void matchTaxon(Taxon wsTaxon, boolean ignoreUnknownCategories) throws SQLException {
		if (!isConnected())
			throw new IllegalStateException("Illegal connection status in match taxon");
		taxa.matchTaxon(wsTaxon, ignoreUnknownCategories);
	}

	public void matchAllGeneraIndependent(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
		// Matching runs from a disconnected workspace against a connected database. Any other
		// pairing throws.
		if (!isConnected() && db.isConnected())
			taxa.matchGenera(db, getIndependentGenera(), ignoreUnknownCategories);
		else
			throw new IllegalStateException("Illegal connection status in match all genera");
	}

	@Override
	public void update(Observable o, Object arg) {
		// Passes on changes only from the event dictionary. If the argument is an SBEvent it is
		// forwarded; otherwise SBEvent.class tells observers the whole event list changed.
		if (o == events) {
			setChanged();
			if (arg != null && arg instanceof SBEvent)
				notifyObservers(arg); // observable object will pass arg to observers
			else
				notifyObservers(SBEvent.class);
		}
	}

	/**
	 * Bit 0x40 of priv overrides any restriction. Bit 4 limits the user to their own discipline.
	 * Example: priv 4 with a different discID gives true; priv 0x44 gives false.
	 */
	public boolean restrictedToDiscID(char discID) {
		int priv = getUser().getPriv();
		if ((priv & 0x40) > 0)
			return false;
		if ((priv & 4) > 0 && discID != getUser().getDiscipline().getChar())
			return true;
		return false;
	}

	public boolean restrictedToDiscID(Discipline discID) {
		int priv = getUser().getPriv();
		if ((priv & 0x40) > 0)
			return false;
		if ((priv & 4) > 0 && discID != getUser().getDiscipline())
			return true;
		return false;
	}

	/**
	 * Returns null, not an empty set, when no sample has a donor sample type.
	 */
	public HashSet<String> getDonorSampleTypes() throws SQLException, SBException {
		HashSet<String> donorTypes = null;
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Sample sample : well.getSamples()) {
				if (sample.donorSampleType != null) {
					if (donorTypes == null)
						donorTypes = new HashSet<String>();
					donorTypes.add(sample.donorSampleType);
				}
			}
		}
		return donorTypes;
	}

	public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException {
		IGDIntervalEnv arg;
		for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
			Well well = wit.next();
			// Skips wells whose interps are not loaded, so nothing is loaded just for this.
			if(well.interps!=null) {
				for(Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
					WellInterp wellInterp = iit.next();
					for (EnvScheme e : wellInterp.getEnvSchemes()) {
						if (e.getID() == scheme.getID()) {
							wellInterp.loadEnvs(well);
							wellInterp.setChanged(null);
							arg = null;
							// Uses the first env only as the notification argument. No
							// notification is sent when the interp has no envs.
							for (Iterator iterator = wellInterp.getEnvs().iterator(); iterator.hasNext();) {
								IGDIntervalEnv env = (IGDIntervalEnv) iterator.next();
								arg = env;
								break;
							}
							if(arg!=null)
								wellInterp.notifyObservers(arg);
							// One match per interp is enough, because loadEnvs reloads every env
							// of the interp.
							break;
						}
					}
				}
			}
		}
	}

	public DBType getDBType() {
		return connectionManager.getDBType();
	}

	public Userdef getUser() {
		return user;
	}

	public void setUser(String abr) throws SBException, SQLException {
		// Loads the user map if it is null.
		getUsers(); // access method will load if null
		for (Iterator<Userdef> it = users.values().iterator(); it.hasNext();) {
			Userdef temp = it.next();
			if (temp.getAbr().equals(abr)) {
				user = temp;
				break;
			}
		}
		// A failed lookup keeps the user found earlier, so this throws only when no user has ever
		// been set.
		if (user == null)
			throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
	}

	public String getUserObjectTimestamp() throws SBException {
		if (getUser() == null)
			throw new SBException("User not set in sbdb");
		// Produces the "'date',userID" pair that is placed straight into SQL value lists.
		String strg = "'" + SB.DBdf.format(new Date()) + "',";
		strg += getUser().getUsrID();
		return strg;
	}

	public boolean needsPassword() {
		return needsPassword;
	}

	public boolean hasTVDplan() {
		return hasTVDplan;
	}

	public boolean hasWellsMaster() {
		return hasWellsMaster;
	}

	public boolean hasCoresMaster() {
		return hasCoresMaster;
	}

	public boolean hasCasingMaster() {
		return hasCasingMaster;
	}

	public boolean hasSmarkMaster() {
		return hasSmarkMaster;
	}

	public boolean hasUserPassword() {
		return hasUserPassword;
	}

	public boolean hasWITSML() {
		return hasWITSML;
	}

	/**
	 * Sorts each known data type code into interpretation data (true) or not (false). 28 and codes
	 * above 29 are not listed and throw.
	 */
	public static boolean isInterpDataType(int dType) throws SBException {
		switch (dType) {
		case 1:
		case 2:
		case 4:
		case 6:
		case 8:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			return false;
		case 3:
		case 5:
		case 7:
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
		case 27:
		case 29:
			return true;
		default:
			throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
		}
	}

	public static native String getReg(String key);

	public static native String getUReg(String key);

	public static native String getRegOption(String key);

	public static native String getURegOption(String key);

	public Taxon getTaxon(int specID) throws SQLException {
		return getTaxon(specID, null);
	}

	public Taxon getTaxon(int specID, PreparedStatement pStmt) throws SQLException {
		return taxa.getTaxon(specID, pStmt);
	}

	public Taxon getTaxon(String donorString, int specID, boolean notNull) {
		Taxon taxon = taxa.getTaxon(donorString, specID);
		if (taxon == null)
			taxon = taxa.parse(donorString, specID, notNull, null);
		return taxon;
	}

	public Taxon getTaxon(Taxon.Builder builder) {
		return taxa.getTaxon(builder);
	}

	@Override
	public CategoryService getCategoryService() {
		return taxa.getCategoryService();
	}

	@Override
	public GenusService getGenusService() {
		return taxa;
	}
	
	@Override
	public TaxonService getTaxonService() {
		return taxa;
	}
	
	public void setTaxonCat(int specID, String cat_mnem) {
		taxa.setTaxonCat(specID, cat_mnem);
	}

	public void checkDeleteGenus(int genID) throws SQLException, SBException {
		taxa.checkDeleteGenus(genID);
	}

	public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder,String cat_mnem, int specID, String donorString) throws SQLException, SBException {
		// Only used on a disconnected workspace. A taxon that already exists under specID must
		// match the builders, or it is taken as a clashing duplicate ID.
		if(isConnected())
			throw new IllegalStateException("Attempt to add Taxon to database");
		Taxon taxon = taxa.getTaxon(specID);
		if(taxon==null) {
			taxon = taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
			taxon.donorString = donorString;
		}
		else {
			Category cat = taxa.getCategory(cat_mnem);
			// Sets the category on the genus builder first, so the compare below includes it.
			if(cat!=null)
				genBuilder.genus.setCategory(cat.getCategoryCopy());
			if (!taxon.equalsBuilder(txBuilder) || !taxon.getGenus().equalsBuilder(genBuilder, false))
					throw new SBException("Duplicate species IDs in workspace for: "+taxon.toString()+" and "+genBuilder.getName()+" "+txBuilder.getName());
		}
		return taxon;
	}
	
	public void copyLinkedTaxon(int specID) {
		taxa.copyLink(specID);
	}
	
	public void copyLinkedEvent(int evID) {
		events.copyLink(evID);
	}

	public Category getCategory(String mnem) throws SQLException {
		return taxa.getCategory(mnem);
	}

	public Collection<Overlay> getOverlays() throws SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		return overlays.values();
	}

	public Overlay getOverlay(int ovrID) throws SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		return overlays.get(ovrID);
	}

	public Overlay getOverlay(String name) throws SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		for (Overlay overlay : overlays.values()) {
			if (overlay.getName().equalsIgnoreCase(name))
				return overlay;
		}
		return null;
	}

	public void addOverlay(Overlay overlay) throws SBException, SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		// put has already replaced the old entry by the time this throws.
		if (overlays.put(overlay.getOvrID(), overlay) != null)
			throw new SBException("Error putting new overlay: Over;lay ID already exists");
	}

	public SpeciesTypeService getSpeciesTypeService() {
		return this.speciesTypeService;
	}

	public int[] getSpecTypeUsage(int iType) throws SQLException {
		int[] nOccs = new int[2];
		// Counts start at zero. Types 0 and below return {0, 0} with no query.
		if (iType > 0) {
			try (Statement stmt = getDatabase().createStatement();) {
				String sql = "SELECT count(spec_type_id) AS nocc FROM "+DBTableName("taxonocc")+" WHERE spec_type_id=" + iType;
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				if (rs.next())
					nOccs[0] = rs.getInt("nocc");
				// GROUP BY panel_id yields one count per panel, and only the first row is read. So
				// nOccs[1] is the row count of one panel, not the number of panels.
				sql = "SELECT count(panel_id) as nocc FROM "+DBTableName("CHTSPECTYPE")+" WHERE spec_type_id=" + iType + " GROUP BY panel_id";
				rs = stmt.executeQuery(modQuery(sql));
				if (rs.next())
					nOccs[1] = rs.getInt("nocc");
			}
		}
		return nOccs;
	}

	public boolean useSampleTops() {
		return SystemPreferences.getInstance().useSampleTops();
	}

	public boolean allowMultipleEnvSchemes() {
		return allowMultipleEnvSchemes;
	}

	public boolean allowCountryCase() {
		return allowCountryCase;
	}

	public Set<LogDef> getLogDefs() throws SQLException {
		// When disconnected this leaves an empty map that fillLogDef can fill. The map is never
		// loaded later, even after connecting.
		if (logDef == null) {
			logDef = new HashMap<String, LogDef>();
			if(isConnected())
				LogDef.load(this, logDef);
		}
		return new HashSet<LogDef>(logDef.values());
	}

	public ArrayList<String> getLogDefAbrs() throws SQLException {
		getLogDefs(); // must call in case array needs to be loaded
		return new ArrayList<String>(logDef.keySet());
	}

	public LogDef getLogDef(String abr) throws SQLException {
		getLogDefs(); // must call in case array needs to be loaded
		// Keys are looked up in upper case. A null abr gets null, since HashMap allows a null key.
		return logDef.get(abr != null ? abr.toUpperCase() : null);
	}

	public void fillLogDef(LogDef toFill) throws SQLException {
		// Adds a copy only when no definition has that abbreviation. An existing definition is
		// never replaced.
		if (getLogDef(toFill.getAbr()) == null) {
			LogDef newLD = new LogDef(toFill);
			logDef.put(newLD.getAbr(), newLD);
		}
	}

	public Color getMiscColour(String abr) throws SQLException {
		if (miscColours == null)
			miscColours = new HashMap<String, Color>();
		// Keys always carry the COL_ prefix, so "RED" and "COL_RED" name the same preference.
		if (abr.startsWith("COL_") == false)
			abr = "COL_" + abr;
		Color colour = miscColours.get(abr);
		// Misses, including empty preferences, are not cached, so each later call queries again.
		if (colour == null && isConnected()) {
			String s = getDatabasePref(abr);
			if (s != null && !s.isEmpty()) {
				colour = ColourUtils.getDBColour(s);
				miscColours.put(abr, colour);
			}
		}
		return colour;
	}

	public Color getMiscColour(String abr, Color defaultColor) throws SQLException {
		Color color = getMiscColour(abr);
		if (color == null)
			color = defaultColor;
		return color;
	}

	public void setMiscColour(String abr, Color colour) throws SQLException {
		if (miscColours == null)
			miscColours = new HashMap<String, Color>();
		if (abr.startsWith("COL_") == false)
			abr = "COL_" + abr;
		// Compares by reference, so an equal Color in a new object still writes the preference and
		// notifies.
		if (miscColours.get(abr) != colour) {
			putDatabasePref(abr, ColourUtils.DBColourString(colour, false, false));
			miscColours.remove(abr);
			miscColours.put(abr, colour);
			setChanged();
			notifyObservers(colour);
		}
	}
	
	public TxGroupSet getTxGroupSet(int setID) throws SQLException {
		if (sets == null)
			sets = TxGroupSet.loadAll(this);
		return sets.get(setID);
	}

	public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
		if (sets == null)
			sets = TxGroupSet.loadAll(this);
		return sets.values();
	}

	public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
		if (sets == null)
			sets = TxGroupSet.loadAll(this);
		// Sorts a copy, so the map's own key order is not changed.
		LinkedList<TxGroupSet> list = new LinkedList<TxGroupSet>(sets.values());
		Collections.sort(list);
		return list;
	}
}
