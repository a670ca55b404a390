/*
 * Keeps one well's share of one interpretation both in memory and in step with the database. It
 * holds interval zones for each IGD type, biostratigraphic comments, environment intervals, well
 * events, interval comments, version headers and a depth/age curve, and it passes fault and
 * sequence-pick data to InterpList objects. load() fills everything once and sets loaded, and the
 * refresh methods do nothing until then; afterwards they re-read only rows with a newer updated
 * timestamp, adding and dropping items by key. Editing methods check that the well is writable,
 * write the rows, then update the sorted in-memory lists and call setChanged so observers can be
 * told of the changed item, IGD type or curve. fillWorkspace copies database data into a workspace
 * instance, store copies it back, and the ZoneEdit, BiocomEdit and EnvEdit classes wrap changes as
 * undoable steps that commit to the database before touching the model.
 */
package model3;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.wellinterp.BiocomList;
import model3.wellinterp.FaultList;
import model3.wellinterp.IGDIntervalEnvList;
import model3.wellinterp.IGDIntervalZoneList;
import model3.wellinterp.InterpItem;
import model3.wellinterp.InterpList;
import model3.wellinterp.InterpListObserver;
import model3.wellinterp.InterpListViewer;
import model3.wellinterp.SQPickList;
import model3.wellinterp.WellEventList;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.wellinterp.DepthAgeCurve;
import com.valdetix.model3.wellinterp.DuplicateNodeException;
import com.valdetix.model3.wellinterp.LOCNode;
import com.valdetix.model3.wellinterp.StratigraphicInterval;
import com.valdetix.model3.wellinterp.generate.DepthAgeGenerator;
import java.awt.Color;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import util.ColourUtils;
import util.InvalidFieldException;
import util.SbugsCompoundEdit;
import util.exception.StackError;
import util.status.SbugsStatus;
import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.well.sample.SampleType;
import java.util.EnumMap;
import java.util.ListIterator;
import java.util.Map;
import javax.swing.undo.UndoableEdit;
import model3.wellinterp.InterpEdit;
import util.SB;
import util.SbugsNotifyingCompoundEdit;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.status.DTMonitor;
import util.status.MergeStatus;
import java.util.stream.Collectors;
import util.SbugsEdit;

/**
 * A well's view of an interpretation.
 *
 * <p>Holds the {@link InterpHdr} entry supplemented with the well specific
 * interpretation data, which is loaded from the database on demand.</p>
 */
@SuppressWarnings("SuspiciousNameCombination")
public class WellInterp extends SBObservable implements InterpListObserver {

	private static final Logger LOGGER = Logger.getLogger(WellInterp.class.getName());

	/**
	 * Database handle that every query, permission check and builder goes through. In a workspace
	 * instance it is the workspace database, which is why many methods do their database work only
	 * when isConnected() is true and otherwise change memory alone.
	 */
	private final SBdb sbdb;
	/**
	 * Header shared by every well of this interpretation; the first constructor takes it from the
	 * caller's map, or creates it and registers it there, so all wells of one interpID use one
	 * header object.
	 */
	private InterpHdr interp;

	/**
	 * Becomes true once load() has filled every collection. Every refresh method returns
	 * immediately while it is false, so calling refresh before load reads nothing.
	 */
	private boolean loaded = false;
	final int interpID;
	/**
	 * Interval zones keyed by IGD type. The constructors create exactly three keys (chronostrat,
	 * lithostrat and biozone), so getIGDList returns null for any other type. Each list is kept in
	 * top-depth order by insertZone, and the map itself is the lock used by the age, load and
	 * lookup methods.
	 */
	private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<Integer, List<IGDIntervalZone>>();
	/**
	 * Biostratigraphic comments, kept in Biocom.compareTo order by insertBiocom. load() also
	 * synchronizes on this list to guard the loaded flag.
	 */
	private final List<Biocom> comments = new LinkedList<Biocom>();
	/**
	 * Environment intervals, kept in ascending top-depth order by insertEnv; a new interval at an
	 * equal depth goes after the existing ones.
	 */
	private final List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>();
	/**
	 * Well events, inserted in case-insensitive sort-entry order by insertEvent. getEventsByDepth
	 * re-sorts this same list by depth in place, so the order a reader sees depends on which of
	 * the two ran last.
	 */
	private final List<WellEvent> events = new LinkedList<WellEvent>();
	/**
	 * Depth/age curve for this well and interpretation; null when none has been loaded, created or
	 * parsed.
	 */
	private LOC loc;
	/**
	 * Interval comments keyed by IGD type. Lists are created lazily by getIntcoms or loadIntcoms,
	 * and unloadData removes whole keys, so a missing key means that type has not been set up yet.
	 */
	private final HashMap<Integer,List<Intcom>> intcoms = new HashMap<Integer,List<Intcom>>();
	/**
	 * The only IGD types getIntcoms accepts, and the order in which loadIntcoms and storeIntcom
	 * visit them. Type 0 comes first and is the one getIntcoms() and writeXMLIntcom depend on.
	 */
	final static public int[] intcomIgdTypes = new int[] {0, IGDInterval.IGD_CHRONOSTRAT, IGDInterval.IGD_LITHOSTRAT, IGDInterval.IGD_BIOZONE, IGDInterval.IGD_ENVIRONMENT};
	/**
	 * Version headers, left null until the first getHeaders, getHeader or loadHeaders call loads
	 * them for a well.
	 */
	private List<IGDHdr> headers = null;
	/**
	 * Cache of column maps per IGD type, filled lazily by getColMap and replaced by setColMap. The
	 * key is the type alone, so the first wellID to ask for a type decides which map is cached.
	 */
	HashMap<Integer, IGDColMap> colMap = new HashMap<Integer, IGDColMap>();
	private BiocomList commentsList;
	private IGDIntervalEnvList envList;
	private WellEventList eventList;
	/**
	 * The fault and sequence-pick lists are the two objects getInterpLists returns, so they are
	 * the only InterpLists that load, refresh, hasData and mergeSamples walk.
	 */
	private final FaultList faultList;
	private final SQPickList sqpickList;
	private IGDIntervalZoneList chronostratList, lithostratList, biozoneList;

	public InterpHdr getHeader() {
		return interp;
	}

	/**
	 * Builds a fresh set on each call; only the fault and sequence-pick lists are included.
	 */
	private HashSet<InterpList> getInterpLists() {
		HashSet<InterpList> lists = new HashSet<InterpList>();
		lists.add(faultList);
		lists.add(sqpickList);
		return lists;
	}

	/**
	 * Picks the owning list by the item's exact runtime class, so a subclass of a listed class
	 * finds no match. Zones are further split by their IGD type, and any item that matches nothing
	 * yields null.
	 */
	private InterpList getInterpList(InterpItem t) {
		Class<? extends InterpItem> clazz = t.getClass();
		if (clazz == Biocom.class)
			return commentsList;
		if (clazz == IGDIntervalEnv.class)
			return envList;
		if (clazz == WellEvent.class)
			return eventList;
		if (clazz == Fault.class)
			return faultList;
		if (clazz == SQPick.class)
			return sqpickList;
		if (clazz == IGDIntervalZone.class) {
			IGDIntervalZone zone = (IGDIntervalZone)t;
			switch(zone.getIGDType()) {
				case IGDInterval.IGD_CHRONOSTRAT:
					return chronostratList;
				case IGDInterval.IGD_LITHOSTRAT:
					return lithostratList;
				case IGDInterval.IGD_BIOZONE:
					return biozoneList;
				default:
					break;
			}
		}
		return null;
	}

	/**
	 * Maps an IGD type to its list. Types with no list here, such as interval comments, yield
	 * null, and callers then fall back to their own switch statements.
	 */
	private InterpList getInterpList(int igdType) {
		switch(igdType) {
			case IGDInterval.IGD_CHRONOSTRAT:
				return chronostratList;
			case IGDInterval.IGD_LITHOSTRAT:
				return lithostratList;
			case IGDInterval.IGD_BIOZONE:
				return biozoneList;
			case IGDInterval.IGD_ENVIRONMENT:
				return envList;
			case IGDInterval.IGD_ALLBSCOMMENTS:
				return commentsList;
			case IGDInterval.IGD_EVENT:
				return eventList;
			case IGDInterval.IGD_SQPICK:
				return sqpickList;
			case IGDInterval.IGD_FAULTS:
				return faultList;
			default:
				return null;
		}
	}

	/**
	 * Converts a data-type code to an IGD type first. A code that cannot be converted yields null
	 * instead of an exception, so callers such as writeXML and unloadData drop through to their
	 * type switch.
	 */
	private InterpList getInterpListWithDataType(int dataType) {
		try {
			int igdType = IGDIntervalZone.dType2IGDtype(dataType);
			return getInterpList(igdType);
		} catch (SBException ex) {
			return null;
		}
	}

	public InterpListViewer getInterpListViewer(int igdType){
		// A scheme ID of 0 means no scheme filter.
		return getInterpListViewer(igdType, 0);
	}

	/**
	 * Returns a live view: each get and size call asks the list again, so rows added later show up
	 * without making a new viewer. The assertion allows a positive scheme filter only for zone and
	 * pick lists, the lists that split their items by scheme.
	 */
	public InterpListViewer getInterpListViewer(int igdType, final int schID){
		final InterpList interpList = getInterpList(igdType);
		assert (schID <= 0 || interpList instanceof IGDIntervalZoneList || interpList instanceof SQPickList);
		return new InterpListViewer(){
			@Override public InterpItem get(int row) {
				return interpList.getItem(schID, row);
			}
			@Override public int size() {
				return interpList.getItems(schID).size();
			}
		};
	}

	/**
	 * Passes a change reported by one of the InterpLists on to this object's own observers, with
	 * the changed item as the argument.
	 */
	@Override
	public void interpListChanged(InterpItem notifier){
		setChanged();
		notifyObservers(notifier);
	}

	/**
	 * The item's class has to be one that getInterpList maps, because the returned list is used
	 * without a null check.
	 */
	public void insert(InterpItem t){
		getInterpList(t).insert(t);
	}

	/**
	 * Deletes a batch through the first item's list, so every item must belong to that same list.
	 * Zones are checked for a common IGD type for that reason. A wellID of 0 or less skips the
	 * permission check.
	 */
	public void delete(Collection<? extends InterpItem> items, int wellID) throws SQLException, SBException, SBPermissionException {
		if (items.isEmpty())
			return;
		InterpItem item = items.iterator().next();
		if (item instanceof IGDIntervalZone) {
			int igdType = ((IGDIntervalZone)item).getIGDType();
			for (InterpItem i : items) {
				IGDIntervalZone zone = (IGDIntervalZone)i;
				if (zone.getIGDType() != igdType)
					throw new SBException("Zones for deletion must have the same IGD type");
			}
		}
		// The denial text uses the plural description when more than one item is being deleted.
		if (wellID > 0 && !sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBPermissionException(sbdb.getWell(wellID).getDeniedReason(sbdb,
					"delete " + (items.size() > 1 ? item.getItemDescPlural() :
						item.getItemDesc() + "from"), "well", true));

		// After the list removes the items, each well sample whose depth falls inside a deleted
		// zone, with both ends included, recomputes its stratigraphy against this interpretation.
		getInterpList(item).delete(items, wellID, sbdb);
		if (item instanceof IGDIntervalZone){
			//Now update stratigraphy on samples affected by the deleted zone
			for (InterpItem i : items){
				IGDIntervalZone zone = (IGDIntervalZone)i;
				for (Sample sample : sbdb.getWell(wellID).getSamples()){
					// Both ends are inclusive: a zone from 100 to 200 refreshes samples at exactly
					// 100 and at exactly 200.
					if (sample.getDepth() >= zone.getTopSample().getDepth() && sample.getDepth() <= zone.getBaseSample().getDepth())
						sample.getStratigraphy(this, true);
				}
			}
		}
		// Only marks the object changed; callers decide when to notify observers.
		setChanged();
	}

	@Override
	public String toString(){
		if (interp == null)
			return "Null Interp";
		return interp.toString();
	}

	/**
	 * Loads nothing. The loaded argument lets a caller mark a brand-new, empty interpretation as
	 * already loaded so that load() will not query for it.
	 */
	WellInterp(SBdb SB, int interpID, HashMap<Integer, InterpHdr> interps, char sectionType, boolean loaded) throws SQLException {
		sbdb = SB;
		this.interpID = interpID;
		// Reuses the shared header for this interpID when the map has one; otherwise it creates
		// one and puts it in the map so later wells share it.
		if ((interp = interps.get(interpID)) ==null)
			interps.put(interpID, interp = new InterpHdr(SB, interpID));
		this.loaded = loaded;

		// The fault and pick lists get this object as their observer, so their changes reach
		// interpListChanged.
		faultList = new FaultList(interpID, this);
		sqpickList = new SQPickList(interpID, this);

		// Sets up empty zone lists for chronostrat, lithostrat and biozone types;
		// these keys drive load and refresh.
		zones.put(IGDInterval.IGD_CHRONOSTRAT, new LinkedList<IGDIntervalZone>());
		zones.put(IGDInterval.IGD_LITHOSTRAT, new LinkedList<IGDIntervalZone>());
		zones.put(IGDInterval.IGD_BIOZONE, new LinkedList<IGDIntervalZone>());
	}

	//workspace hdr constructor
	WellInterp(SBdb ws, WellInterp wellInterp, InterpHdr hdr) {
		this.interpID = wellInterp.interpID;
		this.interp = hdr;
		this.sbdb = ws;

		sqpickList = null;
		faultList = null;
	}

	/**
	 * Builds the map from the database on the first request for a type and returns the cached map
	 * after that.
	 */
	public IGDColMap getColMap(int wellID, int igdType) throws SQLException {
		IGDColMap map = colMap.get(igdType);
		if (map == null){
			map = new IGDColMap(sbdb, wellID, interpID, igdType);
			colMap.put(igdType, map);
		}
		return map;
	}

	/**
	 * Selects the target list from the first item only, so all items passed in one call must be of
	 * the same kind. An empty or null array does nothing. A permission failure from the list is
	 * rethrown as SBException, and a kind with no list throws IllegalArgumentException.
	 */
	public void fillWorkspace(WsWell wsWell, boolean checkSamples, InterpItem ... items) throws SQLException, SBException {
		if (items == null || items.length == 0)
			return;
		assert wsWell.getInterp(interpID) == this;
		if (getInterpList(items[0]) != null){
			try {
				getInterpList(items[0]).fill(sbdb, wsWell, checkSamples, Arrays.asList(items));
			} catch (SBPermissionException pe){
				throw new SBException("",pe);
			}
		}
		else
			throw new IllegalArgumentException("Generic fillWorkspace not implemented for item type " + items[0].getClass().getName());
	}

	/**
	 * Called on the workspace instance with the database instance as dbInterp. For each
	 * interpreted data type it loads dbInterp on demand, then copies that type's items across.
	 * Types that have an InterpList are copied through it; the rest go to the type-specific fill
	 * methods below. An interpreted type that matches no case throws.
	 */
	void fillWorkspace(Set<Integer> dataTypes, WellInterp dbInterp, WsWell wsWell, Well well) throws SBException, SQLException, SBPermissionException {
		for (int dType : dataTypes){
			// Non-interpreted data types, such as samples, are skipped here.
			if (!SBdb.isInterpDataType(dType))
				continue;
			if (!dbInterp.loaded)
				dbInterp.load(well);
			InterpList interpList = getInterpListWithDataType(dType);
			if (interpList != null)
				interpList.fill(sbdb, wsWell, !dataTypes.contains(SBdb.DTSAMPLES),
						dbInterp.getInterpListWithDataType(dType).getItems());
			else
				switch(dType){
					case SBdb.DTMICROBS:
					case SBdb.DTNANNOBS:
					case SBdb.DTPALYBS:
					case SBdb.DTMACROBS:
						// Comment data types map to a discipline character, and only that
						// discipline's comments are copied.
						fillBiocoms(wsWell, dbInterp.getComments(SBdb.dt2discID(dType)), !dataTypes.contains(SBdb.DTSAMPLES));
						break;
					case SBdb.DTENV:
						fillEnvs(wsWell, dbInterp.envs, !dataTypes.contains(SBdb.DTSAMPLES));
						break;
					case SBdb.DTCHRONO:
					case SBdb.DTBIOZONE:
					case SBdb.DTLITHOSTRAT:
					case SBdb.DTSEQUENCE:
						// Sequence data has no entry in the zone map, so getIGDList gives null for
						// it.
						List<IGDIntervalZone> igdList = dbInterp.getIGDList(IGDInterval.dType2IGDtype(dType));
						fillIntervals(wsWell, !dataTypes.contains(SBdb.DTSAMPLES), igdList.toArray(new IGDIntervalZone [igdList.size()]));
						break;

					// Picks and faults have InterpLists, so the lookup above has already handled
					// them; these branches exist to trip the assertion when assertions are on.
					case SBdb.DTSQPICK:
						assert dType != SBdb.DTSQPICK;
						break;
					case SBdb.DTFAULTS:
						// This shouldn't ever be reached as the interpList should handle all fillWorkspace
						assert dType != SBdb.DTFAULTS;
						break;
					case SBdb.DTEVENTS:
						fillEvents(wsWell, !dataTypes.contains(SBdb.DTSAMPLES),
								dbInterp.getEvents().toArray(new WellEvent [dbInterp.getEvents().size()]));
						break;
					case SBdb.DTQSLOC:
						fillLOC(dbInterp);
						break;
					case SBdb.DTINTCOM:
						// Interval comments of every IGD type are copied together.
						fillIntcoms(wsWell, dbInterp.getAllIntcoms());
						break;
					default:
						throw new SBException("Can't process data type in WellInterp.fillWorkspace: " + dType);
				}
		}
	}

	/**
	 * Adds a workspace copy of each given sample that the workspace well lacks. A null sample is
	 * skipped; events pass null as the base because they sit on a single sample.
	 */
	private void checkSamples(Sample topSample, Sample baseSample, WsWell wsWell) throws SQLException, SBException{
		if (topSample != null && !wsWell.hasSample(topSample))
			wsWell.addSampleCopy(null, topSample);
		if (baseSample != null && !wsWell.hasSample(baseSample))
			wsWell.addSampleCopy(null, baseSample);
	}

	/**
	 * Replaces the curve only when the source has one; if the source has none, the curve already
	 * here is left alone.
	 */
	public void fillLOC(WellInterp dbInterp) throws SBException, SQLException {
		if (dbInterp.loc != null)
			this.loc = new LOC(sbdb, dbInterp.loc);
	}

	/**
	 * A comment whose top sample, discipline and analyst match one already here is skipped, so
	 * filling twice does not duplicate comments.
	 */
	public void fillBiocoms(WsWell wsWell, List<Biocom> dbBiocoms, boolean checkSamples) throws SBException, SQLException {
		assert wsWell.getInterp(interpID) == this;

		for (Biocom biocom : dbBiocoms){
			if (checkSamples)
				checkSamples(biocom.getTopSample(), biocom.getBaseSample(), wsWell);
			if (!hasBiocom(biocom)){
				Biocom wsBiocom = Biocom.copyToWorkspace(sbdb, biocom, wsWell);
				insertBiocom(wsBiocom);
			}
		}
	}

	/**
	 * Duplicates are recognised by event ID, type and sample ID. copyToWorkspace refuses to run
	 * while connected, so this has to be called on a workspace instance.
	 */
	public void fillEvents(WsWell wsWell, boolean checkSamples, WellEvent... dbEvents) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (WellEvent event : dbEvents){
			if (checkSamples)
				checkSamples(event.getSample(), null, wsWell);
			if (!hasEvent(event))
				copyToWorkspace(event, wsWell.getLink().getDataModel(), wsWell);
		}
	}

	/**
	 * Only the top sample ID is compared, so a source interval whose top coincides with an
	 * existing one is not copied even if its base differs.
	 */
	public void fillEnvs(WsWell wsWell, List<IGDIntervalEnv> envs, boolean checkSamples) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (IGDIntervalEnv env : envs){
			if (checkSamples)
				checkSamples(env.getTopSample(), env.getBaseSample(), wsWell);
			if (!hasEnv(env)){
				try {
					// A permission error cannot be expected inside a workspace, so it is rethrown
					// as a plain SBException.
					IGDIntervalEnv wsZone = new IGDIntervalEnv(sbdb, env, wsWell);
					insertEnv(wsZone);
				} catch (SBPermissionException pe) {
					throw new SBException("Unexpected permission exception in workspace", pe);
				}
			}
		}
	}

	/**
	 * A zone counts as present when top sample ID, scheme and hierarchy all match one already in
	 * the list of its IGD type.
	 */
	public void fillIntervals(WsWell wsWell, boolean checkSamples, IGDIntervalZone... zones) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (IGDIntervalZone zone : zones){
			if (checkSamples)
				checkSamples(zone.getTopSample(), zone.getBaseSample(), wsWell);
			if (!hasZone(zone, zone.igdType)){
				IGDIntervalZone wsZone = new IGDIntervalZone(sbdb, zone, wsWell);
				insertZone(wsZone);
			}
		}
	}

	/**
	 * Interval comments are copied without a duplicate check, so a repeated fill adds them again.
	 */
	public void fillIntcoms(WsWell wsWell, List<Intcom> zones) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (Intcom intcom : zones){
			Intcom wsIntcom = new Intcom(sbdb, intcom);
			// Called for its side effect: insert() reads the list with intcoms.get and does not
			// create it, so the list must exist first. An invalid type throws here.
			getIntcoms(wsIntcom.getIGDType());
			insert(wsIntcom);
		}
	}

	/**
	 * Scans every zone of the scheme and keeps the smallest upper age among units that have ages;
	 * -1 means none was found. For example, zones whose upper units have ages 5.3 and 2.6 give
	 * 2.6. Only the upper zone of each interval is looked at.
	 */
	public double getMinAge(IGDScheme scheme) throws SBException, SQLException {
		double age = -1;
		synchronized(zones){
			for (List<IGDIntervalZone> list : zones.values()){
				for (IGDIntervalZone zone : list){
					if (zone.getSchID() == scheme.getSchID()){
						IGDUnit unit = scheme.findUnit(zone.getUppZone());
						// A negative age is the 'nothing yet' marker, so the first aged unit is
						// always accepted.
						if (unit != null && unit.hasAges() && (age < 0 || unit.getUage() < age))
							age = unit.getUage();
					}
				}
			}
		}
		return age;
	}

	/**
	 * Keeps the largest lower age over the scheme's zones, or -1 when none. It uses the zone's
	 * lower unit and falls back to the upper unit when no lower unit is set (ID 0 or less); zones
	 * with units 2–5 and 8–12 give 12.
	 */
	public double getMaxAge(IGDScheme scheme) throws SBException, SQLException {
		double age = -1;
		synchronized(zones){
			for (List<IGDIntervalZone> list : zones.values()){
				for (IGDIntervalZone zone : list){
					if (zone.getSchID() == scheme.getSchID()){
						int zoneID = zone.getLowZone();
						if (zoneID <= 0)
							zoneID = zone.getUppZone();
						IGDUnit unit = scheme.findUnit(zoneID);
						if (unit != null && (age < 0 || unit.getLage() > age))
							age = unit.getLage();
					}
				}
			}
		}
		return age;
	}

	/**
	 * Deletes every zone of one IGD type for this well and interpretation in a single statement,
	 * then empties the in-memory list. It checks no permissions itself; deleteLinkData checks them
	 * before calling it.
	 */
	private void deleteZones(int igdType, int wellID) throws SQLException{
		// Lithostratigraphic zones live in a separate table from the other zone types.
		String sql = "DELETE FROM " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD") +
				" WHERE igd_type=" + igdType + " AND interp_id=" + this.interpID + " AND well_id=" + wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		List<IGDIntervalZone> igdList = getIGDList(igdType);
		if (igdList != null)
			igdList.clear();
		setChanged();
	}

	/**
	 * Finds the header for one scheme, loading headers on first use. It returns null when no
	 * header matches; with create set, a missing header throws instead, because headers cannot be
	 * created here.
	 */
	IGDHdr getHeader(int wellID, int schID, boolean create) throws SBException, SQLException{
		if (headers == null)
			loadHeaders(wellID);
		Iterator it = headers.iterator();
		IGDHdr hdr = null;
		while (it.hasNext()){
			hdr = (IGDHdr)it.next();
			if (hdr.getSchID() == schID)
				return hdr;
			hdr = null;
		}
		if (create)
			throw new SBException("Attempt to create IGD header");
		return hdr;
	}

	/**
	 * Creates the list on first use and lets IGDHdr.load fill it for this well and interpretation.
	 */
	void loadHeaders(int wellID) throws SQLException, SBException{
		if (headers == null)
			headers = new LinkedList<IGDHdr>();
		IGDHdr.load(sbdb, wellID, interpID, headers);
	}

	/**
	 * Does nothing when headers have never been loaded for this instance.
	 */
	synchronized void refreshHeaders(Statement stmt, Well well) throws SQLException, SBException{
		if (headers != null)
			IGDHdr.refresh(stmt, sbdb, well.getWellID(), interpID, headers);
	}

	/**
	 * The header is deleted from the database first and only then dropped from the cached list;
	 * hdr is expected to be an element returned by getHeaders.
	 */
	public void deleteIGDHdr(int wellID, IGDHdr hdr) throws SBException, SQLException{
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete version notes", "well", true));
		hdr.delete(wellID, interpID);
		headers.remove(hdr);
	}

	public void removeIGDHdr(int schID){
		if (headers != null) {
			Iterator<IGDHdr> it = headers.iterator();
			while(it.hasNext()) {
				if (it.next().getSchID() == schID)
					it.remove();
			}
		}
	}

	/**
	 * Applies an edit by deleting the stored header and storing a new one, not by updating in
	 * place. The original creation time and creator are copied into the new audit, so only the
	 * modification stamp changes. The old header is removed from the list first so addHeader's
	 * duplicate check passes.
	 */
	public IGDHdr updateIGDHdr(int wellID, IGDHdr hdr, String comments, String source, String authorised) throws SBException, SQLException{
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "edit version note", "well", true));
		hdr.delete(wellID, interpID);
		headers.remove(hdr);
		Audit audit = new Audit();
		audit.created = hdr.getCreated();
		audit.creator = hdr.getCreator();
		IGDHdr newHdr = new IGDHdr(sbdb, hdr.getSchID(), source, authorised, comments, audit);
		newHdr.store(wellID, interpID);
		addHeader(wellID, newHdr);
		return newHdr;
	}

	/**
	 * Stores a new header for the scheme and adds it to the cache; addHeader throws if the scheme
	 * already has a header.
	 */
	public IGDHdr addIGDHdr(int wellID, int schID, String comments, String source, String authorised) throws SBException, SQLException{
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add version note", "well", true));
		IGDHdr hdr = new IGDHdr(sbdb, schID, source, authorised, comments, new Audit());
		hdr.store(wellID, interpID);
		addHeader(wellID, hdr);
		return hdr;
	}

	/**
	 * getHeader loads the headers lazily, so this duplicate check also works when nothing has been
	 * loaded yet.
	 */
	void addHeader(int wellID, IGDHdr hdr) throws SBException, SQLException{
		if (getHeader(wellID, hdr.getSchID(), false) != null)
			throw new SBException("Attempt to add header that already exists");
		headers.add(hdr);
	}

	/**
	 * Returns the cached list itself; callers that change it change the cache.
	 */
	public List<IGDHdr> getHeaders(int wellID) throws SBException, SQLException{
		if (headers == null)
			loadHeaders(wellID);
		return headers;
	}

	/**
	 * Brings an already loaded instance up to date with the database using the given statement.
	 * The order is: InterpLists, comments, each zone type, headers, environments, events (which
	 * also re-checks the depth/age curve), then interval comments. It does nothing before load().
	 */
	void refresh(Statement stmt, Well well) throws SBException, SQLException {
		if (!loaded)
			return;

		// Makes sure the well's samples are present before the refreshers look samples up by ID.
		well.getSamples();
		for (InterpList interpList : getInterpLists())
			interpList.refresh(sbdb, stmt, well);

		refreshComments(stmt, well);

		// Only the zone types created in the constructor are refreshed.
		for (Iterator it = zones.keySet().iterator(); it.hasNext();){
			int igdType = ((Integer)it.next()).intValue();
			refreshZones(stmt, igdType, well, 0);
		}
		refreshHeaders(stmt, well);
		refreshEnvs(stmt, well);
		refreshEvents(stmt, well);
		refreshIntcoms(stmt, well);
	}

	/**
	 * Loads everything for the well once. It returns without work when already loaded or when
	 * disconnected, because workspace data is filled by other paths. The order is InterpLists,
	 * zones, headers, comments, environments, events plus curve, then interval comments.
	 */
	void load(Well well) throws SBException, SQLException {
		if (loaded || !sbdb.isConnected())
			return;
			// A missing scheme in one zone type must not stop the others from loading, so the
			// exception is held and rethrown after loaded has been set; a second call then does
			// not retry.
			IGDScheme.MissingSchemeException missingSchemeException = null;
			LOGGER.log(Level.INFO, "Loading: {0} : {1} ...", new Object[]{well, this});
		// Synchronize on comments to guard the loaded flag.
		synchronized (comments) {
			for (InterpList interpList : getInterpLists()) {
				synchronized (interpList) {
					interpList.load(well);
				}
			}

			LOGGER.config("Loading interp zones...");
			for (Iterator it = zones.keySet().iterator(); it.hasNext();){
				int igdType = ((Integer)it.next()).intValue();
				try {
					loadZones(igdType, well);
				} catch (IGDScheme.MissingSchemeException e){
					missingSchemeException = e;
				}
			}
			LOGGER.config("Loading headers...");
			loadHeaders(well.getWellID());
			LOGGER.config("Loading interp comments...");
			// The comment query reads every discipline; the argument only chooses which comments
			// already in memory are dropped first.
			loadComments('\0', well);
			LOGGER.config("Loading interp envs...");
			loadEnvs(well);
			LOGGER.config("Loading interp events...");
			loadEvents(well);
			LOGGER.config("Loading interval comments...");
			loadIntcoms(well);
			loaded = true;
		}

		if (missingSchemeException != null)
			throw missingSchemeException;
	}

  /**
   * Reload the list of events from the database, adding any new events, deleting
   * ones that are no longer in the database, and replacing any that have been
   * updated.
   *
   * @param stmt
   * @param well
   * @throws SQLException
   */
  void refreshEvents(Statement stmt, Well well) throws SQLException, SBException {
    if (!loaded) {
      return; // events not yet loaded, so nothing to refresh
    }
    // Reads only the key columns and timestamps; a full row is loaded only for new or newer
    // events.
    String sql = "SELECT ev_id,samp_id,ev_type,updated  FROM " + sbdb.DBTableName("EVENTS")
            + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
    WellEvent notifier = null;
    HashSet<String> keys = new HashSet<>();
    synchronized (events) {
      while (rs.next()) {
        int evID = rs.getInt("ev_id");
        int sampID = rs.getInt("samp_id");
        EventType type = EventType.getType(rs.getString("ev_type"));
        // Events are matched on sample, event and type. For example, sample 12, event 305 and type
        // TOP give the key "12,305,TOP".
        String key = sampID + "," + evID + "," + type.name();
        keys.add(key);
        Date time = rs.getTimestamp("updated");
        boolean found = false;
        for (WellEvent s : events) {
          if ((s.getSampID() + "," + s.getEvent().getEvID() + "," + s.getTypeObj().name()).equals(key)) {
            found = true;
            // A stored event is reloaded when the database row carries a timestamp and the
            // in-memory copy either has none or is older. The existing object is passed to
            // WellEvent.load so that it is refreshed.
            if (time != null && (s.getUpdated() == null || time.after(s.getUpdated()))) {
              s = WellEvent.load(sbdb, well, interpID, evID, sampID, type, s);
              notifier = s;
            }
            break;
          }
        }

        // A row with no in-memory counterpart is loaded in full and inserted in sort order.
        if (!found) {
          WellEvent event = WellEvent.load(sbdb, well, interpID, evID, sampID, type, null);
          insertEvent(event);
          notifier = event;
        }

      }
      // check for events deleted from the db
      if (keys.size() < events.size()) {
        // keys is a set, so it holds one entry per distinct row. When it is smaller than the list,
        // some in-memory events have no row left and are removed here.
        Iterator<WellEvent> it = events.iterator();
        while (it.hasNext()) {
          WellEvent s = it.next();
          if (!keys.contains(s.getSampID() + "," + s.getEvent().getEvID()
                  + "," + s.getTypeObj().name())) {
            it.remove();
            // Observers get a single notification: the last changed or added event, or else the
            // first removed one.
            if (notifier == null) {
              notifier = s;
            }
          }
        }
      }
      
      if (notifier != null) {
      setChanged();
      notifyObservers(notifier);
      }

    }

    // And now to reload the depth/age curve (LOC)
    sql = "SELECT updated ";
    // The curve is looked at only by its timestamp; a new curve object is built when none is held
    // or the row is newer than the one held.
    sql += " FROM " + sbdb.DBTableName("LOC")
            + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
    sql = sbdb.modQuery(sql);
    rs = stmt.executeQuery(sql);
    boolean doNotify = false;
    if (rs.next()) {
      if (loc == null) {
        loc = new LOC(sbdb, well.getWellID(), interpID);
        doNotify = true;
      } else {
        Date time = rs.getTimestamp("updated");
        if (time != null && (time.after(loc.getUpdated()))) {
          System.out.println("Creating new LOC in wellInterp");
          loc = new LOC(sbdb, well.getWellID(), interpID);
          doNotify = true;
        }
      }
    }
    if (doNotify) {
      setChanged();
      System.out.println("Notifying in wellInterp.refresh");
      notifyObservers(loc);
    }
  }

  /**
   * Fills the event list and the depth/age curve from the database. It is called only from load(),
   * so it expects an empty list and an unloaded instance; otherwise the assertion fires and it
   * returns.
   */
  private void loadEvents(Well well) throws SQLException, SBException {
    synchronized (events) {
      if (!events.isEmpty() || loaded) {
        assert (false);
        return;
      }
      String sql = "SELECT ev_id,samp_id,ev_type,disc_id,analyst,qualifier,comments,source,"
              + "company,confidence,depthplus,depthminus,"
              + Audit.sqlFieldString()
              + " FROM " + sbdb.DBTableName("EVENTS")
              + " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          WellEvent.Builder builder = new WellEvent.Builder();
          // Each row is turned into a builder so that optional columns can be left unset instead
          // of defaulting.
          builder.event(sbdb.getSBEvent(rs.getInt("ev_id")));
          builder.sample(well.getSample(rs.getInt("samp_id")));
          builder.type(EventType.getType(rs.getString("ev_type")));
          String strg = rs.getString("disc_id");
          if (strg != null) {
            // Only the first character of disc_id is used to select the discipline.
            builder.discID(Discipline.getDisc(strg.charAt(0)));
          }
          builder.analyst(rs.getInt("analyst"));
          builder.qualifier(rs.getString("qualifier"));
          builder.comments(rs.getString("comments"));
          builder.source(rs.getString("source"));
          builder.company(rs.getString("company"));
          builder.confidence(Confidence.getConfidence(rs.getInt("confidence")));
          double f = rs.getDouble("depthplus");
          // getDouble returns 0 for SQL NULL, so wasNull is what tells a missing depth error apart
          // from a real zero.
          if (!rs.wasNull()) {
            builder.errPlus(f);
          }
          f = rs.getDouble("depthminus");
          if (!rs.wasNull()) {
            builder.errMinus(f);
          }
          builder.audit(new Audit(rs));
          // Rows read from the database are marked as already stored.
          builder.status = SbugsStatus.STORED;
          try {
            insertEvent(builder.build(sbdb));
          } catch (RuntimeException e) {
            // A row that fails to build is reported and skipped, so one bad event does not stop
            // the rest from loading.
            StackError.showStackError("Error loading well event: " + e.getMessage(), e);
          }
        }

        //And now we'll check for a depth/age curve
        sql = "SELECT std_id,colour,linewidth,comments,"
                + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("LOC")
                + " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();
        sql = sbdb.modQuery(sql);
        // Reusing the statement closes the event result set, which is fully read by this point.
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
          int stdID = rs.getInt("std_id");
          Color colour = ColourUtils.getDBColour(rs.getString("colour"));
          float lineWidth = rs.getFloat("linewidth");
          String comment = rs.getString("comments");
          loc = new LOC(sbdb, stdID, interpID, well.getWellID(), colour,
                  lineWidth, comment, new Audit(rs));
        }
      }
    }
  }

  /**
   * Creates and inserts a new event after checking write permission and rejecting an event that
   * matches an existing one on sample, event and type. The analyst is passed as a name and turned
   * into a user ID.
   */
  public WellEvent addEvent(Well well, Sample sample, SBEvent event, EventType eventType,
          Discipline discID, String analyst, String comment, String qualifier,
          String source, String company, Confidence confidence,
          Double errPlus, Double errMinus)
          throws SBException, SQLException, InvalidFieldException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb,
              "add event", "well", true));
    }

    // The list is depth-sorted in place first, so the scan can stop at the first event deeper than
    // the new sample; matches can only sit at or above that depth.
    for (WellEvent we : getEventsByDepth()) {
      if (we.getSampID() == sample.getSampID()
              && we.getSbEvent().getEvID() == event.getEvID()
              && we.getTypeObj() == eventType) {
        throw new InvalidFieldException("Event '" + we + "' already exists");
      }
      if (we.getSample().getDepth() > sample.getDepth()) {
        break;
      }
    }
    WellEvent.Builder builder = new WellEvent.Builder().type(eventType).sample(sample).
            event(event).discID(discID).analyst(sbdb.getUserID(analyst));

    builder.comments(comment).qualifier(qualifier).source(source).company(company).
            confidence(confidence);
    if (errPlus != null) {
      builder.errPlus(errPlus);
    }
    if (errMinus != null) {
      builder.errMinus(errMinus);
    }
    // Builds the event for this well and interpretation, then adds it to the sorted list.
    WellEvent wellEvent = builder.build(sbdb, well.getWellID(), interpID);
    insertEvent(wellEvent);
    setChanged();
    return wellEvent;
  }

  /**
   * Replaces an event with one built from the builder. The duplicate check skips the original and
   * runs before anything is deleted, so a clash leaves the original in place. The old row is
   * deleted, the new event built, its audit written, and then the in-memory entries are swapped
   * under the list lock.
   */
  public WellEvent updateEvent(WellEvent original, WellEvent.Builder builder, int wellID) throws
          InvalidFieldException, SQLException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
              "update event", "well", true));
    }

    for (WellEvent we : getEventsByDepth()) {
      // The original is excluded so an update that keeps the same sample, event and type is not
      // reported as a duplicate of itself.
      if (we != original
              && we.getSampID() == builder.getSample().getSampID()
              && we.getSbEvent().getEvID() == builder.getSBEvent().getEvID()
              && we.getCharType() == builder.getType()) {
        throw new InvalidFieldException("This event already exists");
      }
      if (we.getSample().getDepth() > builder.getSample().getDepth()) {
        break;
      }
    }
    // OK, if we're good so far, delete the old one
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      original.delete(wellID, interpID, stmt);
    }
    WellEvent newEvent = builder.build(sbdb, wellID, interpID);
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      newEvent.getAudit().sqlUpdate(sbdb, stmt, false);
    }

    synchronized (events) {
      events.remove(original);
      insertEvent(newEvent);
    }
    setChanged();
    return newEvent;
  }

  /**
   * When connected, it checks permission with the same statement, deletes each row and writes one
   * audit-trail line naming the count. In a workspace only the in-memory removal happens.
   */
  public void deleteEvents(Collection<WellEvent> toDelete, int wellID) throws SQLException, SBException {
    if (sbdb.isConnected()) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!sbdb.getWell(wellID).canWrite(sbdb, stmt)) {
          throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                  "delete events", "well", true));
        }
        for (WellEvent wellEvent : toDelete) {
          wellEvent.delete(wellID, interpID, stmt);
        }
      }
      sbdb.updateAuditTrail("WELLEVENT", "DELETE " + toDelete.size() + " from " + sbdb.getWell(wellID)
              + " (" + sbdb.getInterp(interpID) + ")");
    }
    synchronized (events) {
      events.removeAll(toDelete);
    }
    setChanged();
  }

  /**
   * Bulk delete of every event of this well and interpretation, from the database and from memory.
   * It checks no permissions itself; deleteLinkData checks before calling it.
   */
  private void deleteEvents(int wellID) throws SQLException {
    String sql = "DELETE FROM " + sbdb.DBTableName("EVENTS")
            + " WHERE interp_id=" + interpID
            + " AND well_id=" + wellID;
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      stmt.executeUpdate(sbdb.modQuery(sql));
    }
    synchronized (events) {
      events.clear();
    }
    setChanged();
  }

  /**
   * Inserts new character event in the list in case-insensitive order of
   * sort entry.
   *
   * Throws on a duplicate event with positive sample and event IDs.
   *
   * @param event Event to be inserted.
   */
  final void insertEvent(WellEvent event) throws SBException {
    // Callers pass events read from rows, built by builders or parsed from XML; an event without a
    // sample is rejected because insertion and the depth lookups rely on it.
    if (event == null || event.getSample() == null) {
      throw new IllegalArgumentException("Attempt to insert null event or event with null sample"
              + ": " + event);
    }
    // The outer loop runs once. The scan walks the list with index i and inserts before the first
    // event whose sort entry is greater, ignoring case; otherwise it appends. For example, with
    // "alpha" and "Charlie" present, "bravo" goes to index 1.
    Iterator it = events.iterator();
    int i = 0;
    while (true) {
      synchronized (events) {
        while (it.hasNext()) {
          WellEvent current = (WellEvent) it.next();
          if (event.getSampID() == current.getSampID()
                  && event.getEvent().getEvID() == current.getEvent().getEvID()
                  && event.getTypeObj() == current.getTypeObj()) {
            // Events not yet given IDs (0 or less) may repeat, so a clash is an error only when
            // both sample and event IDs are positive.
            if (event.getSampID() > 0 && event.getEvent().getEvID() > 0) {
              throw new SBException("Attempt to insert duplicate event: " + event);
            }
          }
          if (event.getSortEntry().compareToIgnoreCase(current.getSortEntry()) < 0) {
            events.add(i, event);
            setChanged();
            return;
          }
          ++i;
        }
        events.add(event);
        setChanged();
        return;
      }
    }
  }

  /**
   * Copies a database event into this workspace instance. The event's audit, SBEvent and analyst
   * user are first filled into the workspace database, and the sample is swapped for the workspace
   * well's sample with the same ID.
   */
  private void copyToWorkspace(WellEvent dbEvent, SBdb db, Well wsWell) throws SQLException, SBException {
    if (sbdb.isConnected()) {
      throw new IllegalStateException("Attempt to copy WellEvent to workspace when connected");
    }
    WellEvent.Builder builder = WellEvent.Builder.copyOf(dbEvent);
    Audit audit = new Audit(dbEvent.getAudit());
    audit.fillWorkspace(db, sbdb);
    builder.audit(audit);
    builder.sample(wsWell.getSample(dbEvent.getSample().getSampID()));
    builder.event(sbdb.fillEvent(db, dbEvent.getEvent()));
    // An analyst ID of 0 or less means no analyst, so no user is copied.
    int analyst = dbEvent.getAnalyst();
    if (analyst > 0) {
      sbdb.fillUser(db, analyst);
      builder.analyst(analyst);
    }
    WellEvent event = builder.build(sbdb);
    // The copy matches a stored database row, so it is marked as stored.
    event.status = SbugsStatus.STORED;
    insertEvent(event);
  }

  public List<Fault> getFaults() {
    return faultList.getItems();
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<WellEvent> getEvents() {
    return events;
  }

  public List<WellEvent> getEventsByDepth() {
    getEvents();
    // Sorts the shared list by depth in place, which also changes the order seen through
    // getEvents.
    Collections.sort(events, new WellEventCompareDepth(true));
    return events;
  }

  /**
   * Deletes the depth/age curve object
   *
   * @param wellID
   * @throws java.sql.SQLException
   * @throws util.SBException
   */
  public void deleteLOC(int wellID) throws SQLException, SBException {
    // The row is deleted, and permission checked, only when connected and a curve exists; the
    // in-memory curve is cleared in every case, which includes workspaces.
    if (loc != null && sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                "delete depth/age curve", "well", true));
      }
      loc.delete(wellID, interpID);
      setChanged();
    }
    loc = null;
  }

  public LOC getLOC() {
    return loc;
  }

  public SbugsCompoundEdit deleteLOCNode(LOCNode node, int wellID) throws SQLException,
          InvalidFieldException, SBException {
    // Returns null, and changes nothing, when there is no curve or no connection; otherwise it
    // returns the curve's compound edit for undo.
    if (loc != null && sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                "delete depth/age node", "well", true));
      }

      SbugsCompoundEdit edit = loc.deleteNode(wellID, interpID, node);
      setChanged();
      return edit;
    }
    return null;
  }

  public LOC.LOCNodeEdit addLOCNode(int bnd, double depth, double csu, int wellID)
          throws SQLException, InvalidFieldException, SBException {
    // Returns null when there is no curve or no connection, otherwise the curve's edit for the new
    // node.
    if (loc != null && sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                "add depth/age node", "well", true));
      }

      LOC.LOCNodeEdit edit = loc.addNode(bnd, depth, csu, wellID, interpID);
      setChanged();
      return edit;
    }
    return null;
  }

  /**
   * Loads existing LOC for current well's interpretation, if any
   *
   * @param wellID
   * @throws java.sql.SQLException
   * @throws util.SBException
   */
  public void loadLOC(int wellID) throws SQLException, SBException {
    // Does nothing once a curve is held; otherwise it loads at most one curve row for the well.
    if (loc != null) {
      return;
    }

    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      String sql = "SELECT std_id,colour,linewidth,comments,"
              + Audit.sqlFieldString()
              + " FROM " + sbdb.DBTableName("LOC")
              + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
      sql = sbdb.modQuery(sql);
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        int stdID = rs.getInt("std_id");
        Color colour = ColourUtils.getDBColour(rs.getString("colour"));
        float lineWidth = rs.getFloat("linewidth");
        String comment = rs.getString("comments");
        loc = new LOC(sbdb, stdID, interpID, wellID, colour, lineWidth,
                comment, new Audit(rs));
      }
    }
  }

  /**
   * Adds/creates depth/age curve (derived from composite standard data)
   *
   * @param well
   * @param cmpStd
   * @param csu1 Zero-datum CSU position (biostrat standard)
   * @param depth1 Depth corresponding to zero datum position in well
   * @param csu2 Second (younger) CSU position
   * @param depth2 Depth corresponding to second (younger) CSU position in well
   * @throws util.SBException
   * @throws java.sql.SQLException
   */
  public void addLOC(Well well, CompositeStandard cmpStd, double csu1, double depth1,
          double csu2, double depth2) throws SBException, SQLException {
    // Copying a node from each aged sample is the default.
    addLOC(well, cmpStd, csu1, depth1, csu2, depth2, true);

  }

  /**
   * Adds/creates depth/age curve (derived from composite standard data)
   *
   * @param well The well for which we're adding a depth/age curve
   * @param cmpStd The composite standard from which we're deriving the points
   * @param csu1 CSU at first (older) point
   * @param depth1 Depth at first (older) point
   * @param csu2 CSU at second (younger) point
   * @param depth2 Depth at second (younger) point
   * @param copySampleNodes whether to copy nodes from existing sample CSUs
   * @throws SBException
   * @throws java.sql.SQLException
   */
  public void addLOC(Well well, CompositeStandard cmpStd, double csu1, double depth1,
          double csu2, double depth2, boolean copySampleNodes) throws SBException, SQLException {
    // Refuses to replace an existing curve and checks write permission before building a new one.
    if (loc != null) {
      throw new IllegalArgumentException("Attempt to create new depth/age curve"
              + " for well interpretation when it already exists");
    }
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb,
              "add depth/age curve", "well", true));
    }

    // The curve is first set up from the two given depth and CSU points.
    loc = new LOC(sbdb, cmpStd, well.getWellID(), interpID, depth1, depth2, csu1, csu2);
    // When copying, the first sample with an age always gets a node; later samples get one only
    // when the absolute age exceeds 0.0029. For example, ages 0.0, 0.001 and 12.5 give nodes for
    // 0.0 and 12.5.
    if (copySampleNodes) {
      boolean first = true;
      for (Sample sample : well.getSamples()) {
        if (sample.getAge(interpID) != null
                && (Math.abs(sample.getAge(interpID)) > 0.0029f
                || first)) {
          try {
            loc.addNode(sample.getDepth(), sample.getAge(interpID),
                    3, well.getWellID(), interpID, true);
            // first is cleared only after a node is really added, so if the first aged sample is
            // rejected as a duplicate, the next aged sample is still accepted whatever its age.
            first = false;
          } catch (DuplicateNodeException e) {
            System.out.println("Warning: " + e.getMessage());
          }
        }
      }
    }
    setChanged();
    // Observers receive the curve itself as the argument.
    notifyObservers(loc);
  }

  /**
   * @return An object representing the curve generated from the intervals in
   * the current interpretation if there are any; otherwise an empty optional
   * object.
   */
  public Optional<DepthAgeCurve> getGeneratedDepthAgeCurve() {
    // Derives a curve from the chronostratigraphic intervals of all schemes, limited to
    // hierarchies 1 to the deepest level the type allows. An empty interval list, or any failure
    // while fetching, gives an empty Optional; a failure is also logged.
    List<IGDIntervalZone> intervals;
    try {
      intervals = getIGDList(IGDInterval.IGD_CHRONOSTRAT, 0, 1,
              IGDIntervalZone.getNHier(IGDInterval.IGD_CHRONOSTRAT, true));
      if (intervals.isEmpty()) {
        return Optional.empty();
      }
    } catch (SQLException | SBException | RuntimeException e) {
      Logger.getLogger(WellInterp.class.getName()).warning("Could not load intervals: " + e.getMessage());
      return Optional.empty();
    }
    // convert IGD intervals into stratigraphic intervals
    List<StratigraphicInterval> domainIntervals
            = new ArrayList<>();
    for (IGDIntervalZone zone : intervals) {
      // Each zone is turned into the domain interval type the generator takes, for this
      // interpretation.
      domainIntervals.add(zone.getDomainInterval(0, interpID));
    }
    DepthAgeGenerator generator = new DepthAgeGenerator(sbdb);
    generator.setIntervals(domainIntervals);
    return generator.deriveCurve();

  }

  /**
   * Creates LOC from intervals of selected scheme OR from biostrat std
   *
   * @param scheme usually an interpretation scheme
   * @param well
   * @param cmpStd
   * @throws java.sql.SQLException
   * @throws util.SBException
   */
  public void deriveLOC(IGDScheme scheme, Well well, CompositeStandard cmpStd)
          throws SQLException, SBException {
    // Needs at least one source; when both are given the scheme is used and the composite
    // standard's only role is to supply the stored std ID.
    if (scheme == null && cmpStd == null) {
      throw new IllegalArgumentException("No Interpretation Scheme or Composite"
              + " Standard selected");
    }
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb,
              "derive depth/age curve", "well", true));
    }
    if (loc != null) {
      throw new IllegalArgumentException("Attempt to create new depth/age curve"
              + " for well interpretation when it already exists");
    }
    // The new curve records the composite standard's ID, or 0 when there is none, and is drawn
    // black with width 1. It is stored before any node is added.
    loc = new LOC(sbdb, cmpStd != null ? cmpStd.getStdID() : 0, interpID, well.getWellID(),
            Color.BLACK, 1.f);
    loc.store(well.getWellID(), interpID);

    // A sequence scheme is derived from its picks; any other scheme from its intervals.
    if (scheme != null) {
      // If we get here, we're deriving it from an interp scheme...
      if (scheme.getIGDType() == IGDInterval.IGD_SEQUENCE) {
        deriveLOCfromSQpicks(scheme, well);
      } else {
        deriveLOCfromIntervals(scheme, well);
      }
    } else {
      // no scheme, so we're dealing with a composite standard
      deriveLOCfromCompositeStandard(cmpStd, well);
    }
    // Finishes the curve for this well and interpretation after all nodes are in, then tells
    // observers.
    loc.setUncf(well.getWellID(), interpID);
    setChanged();
    notifyObservers(loc);
  }

  /**
   * Turns the scheme's intervals, in depth order, into nodes: a top node at each zone's top depth
   * with the upper unit's upper age, and a base node at its base depth with the lower unit's lower
   * age. A top node is left out when the zone continues the previous one in both depth and age.
   * For example, zones 100–200 m (ages 10–20) and 200–300 m (ages 20–30) give (100,10), (200,20),
   * (300,30).
   */
  private void deriveLOCfromIntervals(IGDScheme scheme, Well well)
          throws SQLException, SBException {
    List<IGDIntervalZone> list = getIGDList(scheme.getIGDType(), scheme.getSchID(), 1,
            IGDIntervalZone.getNHier(scheme.getIGDType(), true));
    // These carry the previous zone's base depth, lower age and hierarchy; -1 marks that no zone
    // has been handled yet.
    double lastDepth = -1., lastCsu = -1.;
    int lastHier = -1;

    // A plain depth and age pair, collected before any node is added so a node can be withdrawn
    // when the next zone requires it.
    class DepthAge {
      double depth, age;

      DepthAge(double d1, double d2) {
        depth = d1;
        age = d2;
      }
    }
    List<DepthAge> nodeList = new LinkedList<>();
    for (IGDIntervalZone zone : list) {
      if (zone.getSchID() != scheme.getID()) {
        continue;
      }
      IGDUnitBase uppUnit = scheme.findUnitBase(zone.getUppZone());
      IGDUnitBase lowUnit = scheme.findUnitBase(zone.getLowZone());
      // Zones whose upper unit is not in the scheme add no node; a missing lower unit falls back
      // to the upper unit.
      if (uppUnit == null) {
        continue;
      }
      if (lowUnit == null) // I think this will never happen...
      {
        lowUnit = uppUnit;
      }
      // Units without ages, or whose upper and lower ages are equal, cannot give a slope and are
      // skipped.
      if (!uppUnit.hasAges() || !(Math.abs(uppUnit.getUage() - uppUnit.getLage()) > 0.)) {
        continue;
      }
      // In spite of its name, lowDepth holds the zone's top depth.
      double lowDepth = zone.getTopSample().getDepth();
      // When the new unit starts younger than the previous lower age yet ends at or below it, on
      // the same hierarchy, the previous base node is withdrawn instead of adding a top node.
      if (uppUnit.getUage() < lastCsu && lowUnit.getLage() >= lastCsu
              && uppUnit.getHier() == lastHier) {
        // inverted csu
        nodeList.remove(nodeList.size() - 1);
      } else if (lowDepth > lastDepth
              || Math.abs(lastCsu - uppUnit.getUage()) > 0.001) {
        // only add a top node where there's a gap in this well
        nodeList.add(new DepthAge(lowDepth, uppUnit.getUage()));
      }
      lastDepth = zone.getBaseSample().getDepth();
      lastCsu = lowUnit.getLage();
      lastHier = uppUnit.getHier();

      // Every accepted zone adds its base node.
      nodeList.add(new DepthAge(lastDepth, lastCsu));
    }
    // now copy nodes from nodeList...
    for (DepthAge d : nodeList) {
      try {
        // Nodes are added with line style 3; a duplicate is printed and skipped.
        loc.addNode(d.depth, d.age, 3, well.getWellID(), interpID, false);
      } catch (DuplicateNodeException ex) {
        System.out.println("Warning: " + ex.getMessage());
      }
    }
  }

  /**
   * Adds a node for each observed pick of the scheme at the pick's depth with its surface age. A
   * pick at the same depth as the previous one, with an age within 0.001, is skipped. The picks
   * come from getSQPicks in list order.
   */
  private void deriveLOCfromSQpicks(IGDScheme scheme, Well well) throws SQLException {
    List<SQPick> list = getSQPicks(scheme.getSchID());
    double lastDepth = -1., lastCsu = -1.;
    for (SQPick pick : list) {
      if (!pick.isObserved()) {
        continue;
      }
      double depth = pick.getSample().getDepth();
      if (depth > lastDepth || Math.abs(lastCsu - pick.getSurface().getAge()) > 0.001) {
        try {
          loc.addNode(depth, pick.getSurface().getAge(),
                  3, well.getWellID(), interpID, false);
        } catch (DuplicateNodeException ex) {
          System.out.println("Warning: " + ex.getMessage());
        }
      }
      lastDepth = depth;
      lastCsu = pick.getSurface().getAge();
    }
  }

  /**
   * Generates LOC nodes from a CompositeStandard
   */
  private void deriveLOCfromCompositeStandard(CompositeStandard cmpStd, Well well) throws SQLException
  {
    // For each event of the standard in CSU order, the first well event in depth order with the
    // same event ID and type supplies the depth; the standard gives the age for its CSU.
    // Near-duplicate points are dropped, and the rest are sorted and cleaned so age never falls as
    // depth grows.
    List<CompositeStandardEvent> list = cmpStd.getEventsByCSU(true, true);

    // A candidate node with its line style, ordered by depth and then by age.
    class AddNode implements Comparable
    {
      double depth, age;
      int style;

      AddNode(double d, double a, int s)
      {
        depth = d;
        age = a;
        style = s;
      }

      /**
       * Sorts ascending by depth and then by age; a non-AddNode compares equal.
       */
      public int compareTo(Object o)
      {
        if (!(o instanceof AddNode))
        {
          return 0;
        }
        AddNode rhs = (AddNode) o;

        if (depth < rhs.depth)
        {
          return -1;
        }
        if (depth > rhs.depth)
        {
          return 1;
        }

        if (age < rhs.age)
        {
          return -1;
        }
        if (age > rhs.age)
        {
          return 1;
        }
        return 0;
      }
    }
    List<AddNode> nodes = new LinkedList<>();

    for (CompositeStandardEvent cmpStdEv : list)
    {
      WellEvent wellEvent = null;
      for (WellEvent event : getEventsByDepth())
      {
        if (event.getEvent().getEvID() == cmpStdEv.getEvID() && event.getTypeObj().equals(cmpStdEv.getType()))
        {
          wellEvent = event;
          break;
        }
      }
      // A standard event that was never picked in this well adds no node.
      if (wellEvent == null)
      {
        continue;
      }

      double
          depth = wellEvent.getSample().getDepth(),
          age = cmpStd.getAge(cmpStdEv.getCSU());
      boolean exists = false;

      for (AddNode addNode : nodes)
      {
        // A point within this small tolerance of an existing candidate in both depth and age is
        // treated as the same point, and the first one is kept.
        if ((Math.abs(depth - addNode.depth) < 0.002899999963119626)
            && (Math.abs(age - addNode.age) < 0.002899999963119626))
        {
          exists = true;
          break;
        }
      }

      if (!exists)
      {
        int lineStyle;
        // The standard event's confidence picks the style number passed to addNode: PROBABLE gives
        // 2, POSSIBLE 1, and anything else 3.
        switch (cmpStdEv.getConfidence())
        {
          case PROBABLE:
            lineStyle = 2;
            break;
          case POSSIBLE:
            lineStyle = 1;
            break;
          default:
            lineStyle = 3;
            break;
        }
        nodes.add(new AddNode(depth, age, lineStyle));
      }
    }

    // We have a list of new nodes for this interp that we can sort.
    // However, we must check that our new nodes do not cross each other.
    // For instance, if age decreases as depth increases, there is a problem

    Collections.sort(nodes);
    {
      // After sorting, a node whose age is below that of the last kept node is dropped. For
      // example, (100,5), (150,3), (200,8) becomes (100,5), (200,8).
      Iterator<AddNode> it = nodes.iterator();
      AddNode lastNode = null;
      while (it.hasNext())
      {
        AddNode node = it.next();

        // If this node has a less age, discard
        if (lastNode != null && node.age < lastNode.age)
        {
          it.remove();
        }
        else
        {
          lastNode = node;
        }
      }
    }

    // Create the nodes
    for (AddNode addNode : nodes)
    {
      try
      {
        // Duplicate nodes from the curve are logged and skipped.
        loc.addNode(addNode.depth, addNode.age, addNode.style, well.getWellID(), interpID, false);
      }
      catch (DuplicateNodeException ex)
      {
        LOGGER.log(Level.WARNING, "Error adding node: duplicate node", ex);
      }
    }
  }

  /**
   * Update LOC
   *
   * @return An UndoableEdit
   */
  public UndoableEdit updateLOCNode(LOCNode node,
                                    double depth, double age,
                                    int bnd, int wellID) throws SQLException, InvalidFieldException, SBException
  {
    // Checks permission, then moves the node and changes its boundary through the curve. An
    // SBException from the curve is printed and the method returns null, though observers are
    // still notified with the curve.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null))
    {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node", "well", true));
    }

    UndoableEdit edit = null;
    try
    {
      edit = loc.updateNode(depth, age, bnd, node, wellID, interpID);
    }
    catch (SBException sbe)
    {
      sbe.printStackTrace();
    }

    setChanged();
    notifyObservers(loc);
    return edit;
  }

  public UndoableEdit updateLOCDisconf(double oldDepth,
                                       double newDepth,
                                       int wellID) throws SQLException, InvalidFieldException, SBException
  {
    // Moves a disconformity from one depth to another through the curve. An SBException from the
    // curve is printed and null is returned, but observers are still told.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null))
    {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node", "well", true));
    }

    UndoableEdit edit = null;
    try
    {
      edit = loc.updateDisconf(oldDepth, newDepth, wellID, interpID);
    }
    catch (SBException sbe)
    {
      sbe.printStackTrace();
    }

    setChanged();
    notifyObservers(loc);
    return edit;
  }

  /**
   * Update a LOC node's boundary, possibly moving the node onto the next one for a disconformity
   *
   * @param node     the node to update
   * @param boundary the new boundary
   * @return An UndoableEdit
   */
  public UndoableEdit updateLOCNodeBnd(LOCNode node, Boundary boundary, int wellID) throws SBException, SQLException, InvalidFieldException
  {
    // Changes a node's boundary. Returns null when the curve holds no such node or the boundary is
    // unchanged.
    if (getLOC() == null)
    {
      throw new InvalidFieldException("No LOC");
    }
    if (!sbdb.getWell(wellID).canWrite(sbdb, null))
    {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node boundary", "well", true));
    }

    int bnd = boundary.getBndInt();
    if (node.getBnd() == bnd)
    {
      return null; // nothing changes
    }

    // Walks the nodes in curve order to find the given node by identity and its successor.
    Iterator<LOCNode> nodeIt = loc.getNodeIterator();
    while (nodeIt.hasNext())
    {
      LOCNode locNode = nodeIt.next();
      if (locNode == node)
      {
        // A disconformable boundary needs a next node no more than 2 depth units away. If the two
        // depths differ beyond a tiny tolerance, this node is moved to the next node's depth,
        // keeping its age. For example, nodes at 1500.0 and 1501.5 move the first to 1501.5, and a
        // next node at 1503 throws.
        if (IGDIntervalZone.isDisconformableBnd(bnd))
        {
          if (!nodeIt.hasNext())
          {
            throw new InvalidFieldException("Cannot set disconfirmity at last node");
          }
          LOCNode nextNode = nodeIt.next();
          if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 2)
          {
            throw new InvalidFieldException("Unconformity can only be set between horizontal nodes");
          }

          if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 0.0010000000474974513)
          {
            return updateLOCNode(locNode, nextNode.getDepth(), locNode.getAge(), bnd, wellID);
          }

        }

        // Normal node boundary change
        return updateLOCNode(locNode, locNode.getDepth(), locNode.getAge(), bnd, wellID);
      }

    }

    return null;
  }

  /**
   * Generates top and base well events from the taxon occurrences of the well's sample analyses
   * and stores them in this interp.
   *
   * @return the number of events added
   * @see #generateEventsFromComments(List, CompositeStandard, Well)
   */
  public int generateEvents(
      Well well,
      List<AnalystHeader> suites,
      boolean inFDO, // 1st depo
      boolean inLDO, // last depo
      Set<SampleType> sampleTypes,
      Double depthFrom,
      Double depthTo,
      Set<Discipline> discs, // disipline
      boolean incRW,
      boolean incCV,
      boolean incQuestionable,
      CompositeStandard std,
      boolean useSynonym,
      int synSch,
      List<SBEvent.Builder> nonInserts,
      boolean insertComments) throws SQLException, SBException, SBPermissionException
  {
    // Builds top and base events from the taxa in the selected analyses. Existing events are
    // copied into stored, new tops are appended to it, and bases are gathered per event. At the
    // end the event list is rebuilt from stored and the count of new events is returned.
    if (!well.canWrite(sbdb, null))
    {
      throw new SBPermissionException(well.getDeniedReason(sbdb, "generate events", "well", true));
    }

    // Analyses and, when given, the standard's events must be loaded before they are read below.
    well.loadAnalyses();

    if (std != null)
    {
      std.loadEvents();
    }

    // base events by event id, with the analysis they were found in
    HashMap<Integer, Smpdtl> bases = new HashMap<>();

    // stored starts as a copy of the current events and also receives each new top, so the
    // duplicate check further down sees tops generated earlier in this run.
    LinkedList<WellEvent> stored = new LinkedList<>();
    stored.addAll(events);

    List<Smpdtl> smpdtls = new LinkedList<>();

    // find relevant smpdtls
    for (Sample sample : well.getSamples())
    {
      // Samples are filtered by type and by an inclusive depth range; a null bound leaves that
      // side open.
      if (!sampleTypes.contains(sample.getType()))
      {
        continue; // not relevant
      }
      if (((depthFrom != null) && sample.getDepth() < depthFrom) ||
          ((depthTo != null) && sample.getDepth() > depthTo))
      {
        continue; // out of depth range
      }

      // Analyses are kept in sample order and analysis order; that order decides which occurrence
      // counts as first and which as last.
      for (Object sd : sample.analyses)
      {
        Smpdtl smpdtl = (Smpdtl) sd;
        // only smpdtls allowed for this suite
        if ((suites != null && !suites.contains(smpdtl.getHeader()))
            || !discs.contains(smpdtl.getDiscipline()))
        {
          continue; // not a "suite" we need
        }

        smpdtls.add(smpdtl);
      }
    }

    // The first and last kept analysis of each discipline name the samples where a generated top
    // or base gets only possible confidence.
    EnumMap<Discipline, Sample> firstAnalysedSampleForDiscipline = new EnumMap<>(Discipline.class);
    EnumMap<Discipline, Sample> lastAnalysedSampleForDiscipline = new EnumMap<>(Discipline.class);

    for (Discipline disc : discs)
    {
      for (Smpdtl dtl : smpdtls)
      {
        if (dtl.getDiscipline() == disc)
        {
          firstAnalysedSampleForDiscipline.put(disc, dtl.getSample());
          break;
        }
      }
      for (ListIterator<Smpdtl> it = smpdtls.listIterator(smpdtls.size()); it.hasPrevious(); )
      {
        Smpdtl dtl = it.previous();
        if (dtl.getDiscipline() == disc)
        {
          lastAnalysedSampleForDiscipline.put(disc, dtl.getSample());
          break;
        }
      }
    }

    for (Smpdtl smpdtl : smpdtls)
    {
      // The analysis is loaded for the well before its occurrences are read.
      smpdtl.load(well.getWellID());

      // cycle through all taxon occurrences of the analysis
      for (Iterator<TaxonOcc> it = smpdtl.getOccurIterator(); it.hasNext(); )
      {

        TaxonOcc fss = it.next();

        // filter by rework, caving, questionable
        if ((fss.getReworked() && !incRW) ||
            (fss.getCaved() && !incCV) ||
            (fss.getQuestionable() && !incQuestionable))
        {
          continue; // skip this TaxonOcc!
        }

        // With no standard, the inFDO and inLDO flags alone decide; with a standard, a top or base
        // is made only when the standard has a matching generating event below.
        boolean addTop =
            ((std == null)) &&
                inFDO;
        boolean addBase =
            ((std == null)) &&
                inLDO;

        // Search CompositeStandard for the generating events of this taxon first.
        SBEvent topEvent = null;
        // With a standard, its first and last events that generate for this taxon supply the
        // events to use. A taxon matches directly by specID or, when useSynonym is set, through
        // the preferred term in synSch.
        SBEvent baseEvent = null;
        if (std != null)
        {
          for (CompositeStandardEvent evt : std.getEvents(true))
          {
            Taxon taxon = evt.getEvent().getTaxon();
            if (
                (taxon != null) &&
                evt.getEvent().isGenerate() &&
                (taxon.getSpecID() == fss.getSpecID() || (useSynonym && taxon == sbdb.getPreferredTerm(synSch, fss.getSpecID()))))
            {

              if (evt.getEvType() == 'F' && inFDO)
              {
                addTop = true;
                topEvent = evt.getEvent();
              }
              else if (evt.getEvType() == 'L' && inLDO)
              {
                addBase = true;
                baseEvent = evt.getEvent();
              }

            }

          }
        }

        // Double check against well events
        for (WellEvent wellEvent : stored)
        {

          // Any stored event for the same taxon, directly or through its preferred synonym,
          // cancels a new top (type F) or base (type L). As tops join stored, each taxon gets a
          // top only at its first occurrence.
          if ((wellEvent.getEvent().getSpecID() != fss.getSpecID()) &&
              (!useSynonym || !(wellEvent.getEvent().getTaxon() != null &&
                                wellEvent.getEvent().getTaxon() == sbdb.getPreferredTerm(synSch, fss.getSpecID()))))
          {
            continue;
          }

          if (wellEvent.getCharType() == 'F')
          {
            addTop = false;
          }
          else if (wellEvent.getCharType() == 'L')
          {
            addBase = false;
          }
        }

        final String eventName = fss.getTaxon().toString(false, false);

        // Add the top event
        if (addTop)
        {

          // With no event chosen, the taxon's generating event is used; failing that, a new one is
          // created under the taxon's name.
          if (topEvent == null)
          {
            topEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
            if (topEvent == null)
            {
              SBEvent.Builder builder = new SBEvent.Builder()
                  .name(eventName)
                  .taxon(fss.getTaxon());
              if (insertComments)
              {
                builder.desc("Generated from well data");
              }
              builder.isGenerate(true);
              // An event of this name already exists: hand the builder back instead of inserting it
              SBEvent event = sbdb.getSBEvent(eventName);
              // When a non-generating event already has this name, the builder goes back to the
              // caller in nonInserts instead of being inserted, and the rest of this occurrence,
              // base included, is skipped.
              if (event != null)
              {
                nonInserts.add(builder);
                continue;
              }
              topEvent = sbdb.addSBEvent(builder);

            }
          }

          // The top sits on the analysed sample, with the analysis discipline and an analyst
          // looked up by abbreviation.
          WellEvent.Builder weB = new WellEvent.Builder()
              .event(topEvent)
              .sample(smpdtl.getSample())
              .type(EventType.TOP)
              .discID(Discipline.getDisc(smpdtl.getDiscID()))
              .analyst(sbdb.getUserID(smpdtl.getAnalystAbr()));
          if (insertComments)
          {
            weB.comments(std != null ? "Generated using: " + std : "");
          }
          // a top in the first analysed sample of the discipline is only possible
          if (firstAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample())
          {
            // A top in a discipline's first analysed sample gets POSSIBLE confidence.
            weB.confidence(Confidence.POSSIBLE);
          }

          stored.add(weB.build(sbdb, well.getWellID(), interpID));
        }

        // bases go to a map, so a later occurrence replaces an earlier one
        if (addBase)
        {

          // Bases use the same event lookup and creation rules as tops.
          if (baseEvent == null)
          {
            baseEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
            if (baseEvent == null)
            {
              SBEvent.Builder builder = new SBEvent.Builder()
                  .name(eventName)
                  .taxon(fss.getTaxon());
              if (insertComments)
              {
                builder.desc("Generated from well data");
              }
              builder.isGenerate(true);

              SBEvent event = sbdb.getSBEvent(eventName);
              if (event != null)
              {
                nonInserts.add(builder);
                continue;
              }
              baseEvent = sbdb.addSBEvent(builder);

            }
          }

          // An earlier entry for the event is replaced, so the map ends up holding the last
          // occurrence in sample order.
          if (bases.get(baseEvent.getEvID()) != null)
          {
            bases.remove(baseEvent.getEvID());
          }

          bases.put(baseEvent.getEvID(), smpdtl);
        }

      }

    }

    // add the base events
    Set<Map.Entry<Integer, Smpdtl>> baseSet = bases.entrySet();
    // Each collected base becomes a BASE event on the sample of its last occurrence.
    for (Map.Entry<Integer, Smpdtl> entry : baseSet)
    {
      Smpdtl smpdtl = entry.getValue();

      WellEvent.Builder weB = new WellEvent.Builder()
          .event(sbdb.getSBEvent(entry.getKey()))
          .sample(smpdtl.getSample())
          .type(EventType.BASE)
          .discID(Discipline.getDisc(smpdtl.getDiscID()))
          .analyst(sbdb.getUserID(smpdtl.getAnalystAbr()));
      if (insertComments)
      {
        weB.comments(std != null ? "Generated using: " + std : "");
      }
      // a base in the last analysed sample of the discipline is only possible
      if (lastAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample())
      {
        // A base in a discipline's last analysed sample gets POSSIBLE confidence.
        weB.confidence(Confidence.POSSIBLE);
      }

      stored.add(weB.build(sbdb, well.getWellID(), interpID));
    }

    // The count comes from the growth of stored; for example, 10 existing events plus 3 tops and 2
    // bases give 15, so 5 are reported.
    int nAdded = stored.size() - events.size();

    // Everything in stored goes back through insertEvent so the list is in sort-entry order again.
    events.clear();
    for (WellEvent event : stored)
    {
      insertEvent(event);
    }
    return nAdded;
  }

  /**
   * Generates events from the given sample comments, matching the named events against the
   * events of a CompositeStandard.
   */
  public void generateEventsFromComments(List<Biocom> toUse,
                                         CompositeStandard cmpStd,
                                         Well well
  ) throws SBException, SQLException, InvalidFieldException
  {
    // Reads event names from the given comments and adds each event matched against the standard.
    // The comments must belong to this interpretation. An empty list does nothing.
    if (toUse.isEmpty())
    {
      return; // nothing changed
    }
    if (!comments.containsAll(toUse))
    {
      throw new IllegalStateException("Using wrong interp to parse events");
    }

    WellEvent wellEvent = null;

    // Event names are uppercased so matching ignores case; the second map holds two-word names in
    // abbreviated form.
    HashMap<String, CompositeStandardEvent> map = new HashMap<>();

    // map for abreviated binomial nomenclature
    HashMap<String, CompositeStandardEvent> abrMap = new HashMap<>();

    cmpStd.loadEvents();
    for (CompositeStandardEvent e : cmpStd.getEvents(true))
    {
      String name = e.getEvent().getName().toUpperCase();
      map.put(name, e);

      // example: Thoracosphaera heimii
      String[] split = name.split(" ");
      // For example, "THORACOSPHAERA HEIMII" is also entered as "T. HEIMII".
      if (split.length == 2)
      {
        // T. heimii
        abrMap.put(split[0].charAt(0) + ". " + split[1], e);
      }

    }

    for (Biocom biocom : toUse)
    {

      // Comment text is split on commas; each piece should be a type word followed by an event
      // name.
      String[] tokens = biocom.getText().split(",");
      for (String token : tokens)
      {
        token = token.trim();
        String[] smallTokens = token.split(" ");
        if (smallTokens.length < 2)
        {
          continue;
        }

        // A piece whose first word is not an event type is ignored.
        EventType type = EventType.parseType(smallTokens[0]);
        if (type == null)
        {
          continue;
        }
        // The type word is removed and the remaining name uppercased.
        token = token.substring(smallTokens[0].length()).trim().toUpperCase();

        // We look for matches. First match the CompositeStandard event itself -- exact match
        CompositeStandardEvent e = map.get(token.trim());

        // exact match of the abbreviated binomial name
        if (e == null)
        {
          // Matching tries, in order: exact full name, exact abbreviation, full-name prefix,
          // abbreviation prefix, then an exact match after brackets are stripped. HashMap key
          // order is unspecified, so among several prefix matches any one may win.
          e = abrMap.get(token);
        }

        // startsWith match afterwards
        if (e == null)
        {
          for (String key : map.keySet())
          {
            if (key.startsWith(token))
            {
              e = map.get(key);
              break;
            }
          }
        }

        // startsWith match of the abbreviated binomial name
        if (e == null)
        {
          for (String key : abrMap.keySet())
          {
            if (key.startsWith(token))
            {
              e = abrMap.get(key);
              break;
            }
          }
        }

        if (e == null)
        {
          // strip any brackets (), [], {} blocks from token and try again
          char[] brackets = new char[]{'(', '[', '{'};
          // A bracket is cut off only when it is neither the first character nor within the last
          // five characters. For example, in "ABC DEF (REWORKED)", 18 characters long, '(' is at
          // 8, below 13, so "ABC DEF" is tried.
          boolean wasStripped = false;
          for (char bracket : brackets)
          {
            if (
                (token.indexOf(bracket) > 0) &&
                    // only a bracket well before the end of the token
                    (token.indexOf(bracket) < token.length() - 5))
            {

              token = token.substring(0, token.indexOf(bracket)).trim();
              wasStripped = true;
            }
          }
          if (!wasStripped)
          {
            continue;
          }

          e = map.get(token);
        }
        if (e != null)
        {
          // The event is added as CONFIDENT with no discipline or analyst. addEvent throws when
          // the event already exists, which ends the whole run.
          wellEvent = addEvent(well,
              biocom.getSample(),
              e.getEvent(),
              type,
              null,
              null,
              "Generated from comments",
              null, null, null, Confidence.CONFIDENT, null, null);
          System.out.println("Added event: " + wellEvent);
        }

      }
    }

    // Notifies with the last event added; addEvent has already marked the object changed.
    if (wellEvent != null)
    {
      notifyObservers(wellEvent);
    }

  }

  public List<Intcom> getIntcoms()
  {
    // Type 0 interval comments.
    return getIntcoms(0);
  }

  public int getInterpId()
  {
    return interpID;
  }

  /**
   * Concatenates every type's list into a new list, so changes to the result do not reach the
   * model.
   */
  public List<Intcom> getAllIntcoms()
  {
    List<Intcom> list = new LinkedList<>();
    for (int i : intcoms.keySet())
    {
      list.addAll(intcoms.get(i));
    }
    return list;
  }

  /**
   * Gets intcoms of type, creating an empty list for a valid type that has none yet.
   *
   * @param igdType IGDInterval type. Valid values are those in intcomIgdTypes
   */
  public List<Intcom> getIntcoms(int igdType)
  {
    // An existing list is returned as is.
    if (intcoms.get(igdType) != null)
    {
      return intcoms.get(igdType);
    }

    // The loop stops at the matching entry of intcomIgdTypes; only when the last entry is reached
    // without a match does it throw. For example, type 0 stops at once, while a type not in the
    // array throws on the fifth pass.
    for (int i = 0; i < intcomIgdTypes.length && igdType != intcomIgdTypes[i]; ++i)
    {
      if (i == intcomIgdTypes.length - 1)
      {
        throw new IllegalArgumentException("Illegal Intcom type: " + igdType);
      }
    }

    // list not initialized yet? Lets do it.
    List<Intcom> list = new LinkedList<>();
    intcoms.put(igdType, list);
    return list;
  }

  
  /**
   * Returns the pick list's items without filtering.
   */
  public List<SQPick> getSQPicks()
  {
    return sqpickList.getItems();
  }

  
  /**
   * Keeps only picks whose surface belongs to the scheme, in list order, in a new list.
   */
  public List<SQPick> getSQPicks(int schID)
  {
    LinkedList<SQPick> p = new LinkedList<>();
    for (SQPick pick : sqpickList.getItems())
    {
      if (pick.getSurface().getSchID() == schID)
      {
        p.add(pick);
      }
    }
    return p;
  }

  /**
   * refresh (intcoms loaded from database).
   *
   * @param stmt SQL Statement
   * @param well Well to refresh for. Belongs in same interp as this WellInterp
   * @throws java.sql.SQLException  SQL/db exceptions
   * @throws util.SBException other SBException
   */
  synchronized void refreshIntcoms(Statement stmt, Well well) throws SQLException, SBException
  {
    // Runs each type separately and notifies once per type that changed.
    if (!loaded)
    {
      return;
    }

    for (Map.Entry<Integer, List<Intcom>> entry : intcoms.entrySet())
    {
      if (entry.getValue() == null)
      {
        continue;
      }

      List<Intcom> intcomList = entry.getValue();
      int igdType = entry.getKey();
      String sql = "SELECT top_depth,updated FROM " + sbdb.DBTableName("INTCMMNTS") +
                   " WHERE well_id=" + well.getWellID() +
                   " AND interp_id=" + interpID +
                   " AND igd_type=" + igdType;

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

      Intcom notifier = null;

      /*
       * First, get the latest Intcom topdepth + updated date.
       * If an Intcom exists in the database and does not exist here,
       * make a new one.
       *      If that Intcom, with the same topdepth, exists here and is "older",
       * update Intcom.
       */

      HashSet<String> keys = new HashSet<>();

      while (rs.next())
      {
        double topDepth = rs.getDouble("top_depth");
        // Comments are matched on top depth rounded to hundredths. For example, 1234.567 gives key
        // "123457", so two comments whose tops round to the same hundredth count as one.
        String key = "" + Math.round(topDepth * 100);
        keys.add(key);
        Date time = rs.getTimestamp("updated");

        boolean found = false;
        for (Iterator<Intcom> it = intcomList.iterator(); it.hasNext(); )
        {
          Intcom o = it.next();
          String oKey = "" + Math.round(o.getTopDepth() * 100);
          if (!oKey.equals(key))
          {
            continue;
          }
          found = true;

          // Reloads into the existing object when the row's timestamp is newer.
          if (time != null && time.after(o.getUpdated()))
          {
            o = Intcom.load(
                sbdb,
                well.getWellID(),
                interpID,
                igdType,
                topDepth,
                o);
            notifier = o;
          }
          break;
        }

        // We do not have this intcom. Create a new one!
        if (!found)
        {
          notifier = Intcom.load(
              sbdb,
              well.getWellID(),
              interpID,
              igdType,
              topDepth,
              null);
          // New comments are inserted in order through Intcom.insert.
          Intcom.insert(intcomList, notifier);

        }
      }

      /*
       * Somehow, we have more Intervals than there are in the database.
       * Remove all these extra Intervals.
       */

      if (keys.size() < intcomList.size())
      {

        // Removes comments whose key has no row left; the first one removed becomes the notifier
        // if nothing else changed.
        for (Iterator<Intcom> it = intcomList.iterator(); it.hasNext(); )
        {
          Intcom o = it.next();
          String oKey = "" + Math.round(o.getTopDepth() * 100);

          if (!keys.contains(oKey))
          {
            it.remove();
            if (notifier == null)
              notifier = o;
          }
        }

      }

      if (notifier != null)
      {
        setChanged();
        notifyObservers(notifier);

      }
    }

  }

  /**
   * Creates and fills one list for each type in intcomIgdTypes. A list that already exists trips
   * the assertion but is still cleared and reloaded.
   */
  private void loadIntcoms(Well well) throws SQLException
  {
    for (Integer igdType : intcomIgdTypes)
    {
      if (intcoms.get(igdType) == null)
      {
        intcoms.put(igdType, new LinkedList<Intcom>());
      }
      else
      {
        assert false;
      }
      // The type's list serves as the lock while it is filled.
      synchronized (intcoms.get(igdType))
      {
        intcoms.get(igdType).clear();
        Intcom.load(
            intcoms.get(igdType), sbdb,
            well.getWellID(),
            interpID,
            igdType);

      }
    }
  }

        
  private void insertPick(SQPick pick)
  {
    sqpickList.insert(pick);
  }

  public SQPick addSQPick(Well well, Sample sample, Surface surface, String informal, boolean questionable, int bndInt) throws InvalidFieldException, SQLException, SBException, SBPermissionException
  {
		// Sequence picks added here are marked observed, and the informal name and questionable
		// flag come from the arguments.
		SQPick.Builder pickBuilder = new SQPick.Builder(sbdb, surface, sample, bndInt)
            .informalName(informal)
            .questionable(questionable)
        .observed(true);
		return addSQPick(well, pickBuilder);
	}

  
  public SQPick addSQPick(Well well, SQPick.Builder builder) throws InvalidFieldException, SQLException, SBPermissionException, SBException
  {
    // Write permission is checked only when connected; a workspace adds picks without a check.
    if (sbdb.isConnected() && !well.canWrite(sbdb, null))
    {
      throw new SBPermissionException(well.getDeniedReason(sbdb, "add sequence pick", "well", true));
    }
		SQPick newPick = sqpickList.add(well, builder, sbdb);
		setChanged();
		return newPick;
	}

  /**
   * Permission is checked, then the pick list replaces the pick and returns an edit for undo.
   */
  public InterpEdit<SQPick> updateSQPick(SQPick sqpick, Well well,
      SQPick.Builder builder)
      throws InvalidFieldException, SQLException, SBException, SBPermissionException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBPermissionException(
          well.getDeniedReason(sbdb, "update sequence pick", "well", true));
    }
    InterpEdit<SQPick> edit = sqpickList.update(sqpick, well.getWellID(),
        builder, sbdb);
    setChanged();
    return edit;
  }

  /**
   * Moves the pick on origSample to newSample by rebuilding it from a copy. The same sample
   * returns null; no pick on origSample, matched by identity, throws.
   */
  public InterpEdit<SQPick> updateSQPick(Well well, Sample origSample,
      Sample newSample)
      throws InvalidFieldException, SQLException, SBException, SBPermissionException {
    if (origSample == newSample) {
      return null;
    }
    SQPick origPick = null;
    for (SQPick pick : getSQPicks()) {
      if (pick.getSample() == origSample) {
        origPick = pick;
        break;
      }
    }
    if (origPick == null) {
      throw new InvalidFieldException("No pick found at " + origSample);
    }
    SQPick.Builder pickBuilder = SQPick.Builder.copyOf(origPick, newSample);
    return updateSQPick(origPick, well, pickBuilder);
  }

  public BiocomEdit addBiocom(Biocom.Builder bc, int wellID)
      throws InvalidFieldException, SQLException, SBException {
    // Write permission is checked first; then no comment may share top sample, discipline and
    // analyst with the new one.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "add comment", "well", true));
    }
    for (Biocom b : comments) {
      if (b.getTopID() == bc.getTopSample().getSampID()
          && b.getDiscID() == bc.getDiscID() && b.getAnalyst() == bc.getAnalyst()) {
        throw new InvalidFieldException(
            "A comment of this discipline/depth/analyst already exists");
      }
    }
    // An edit with no original creates the comment; doEdit stores it, commits and inserts it, and
    // the edit is returned for undo.
    BiocomEdit edit = new BiocomEdit(wellID, null, bc);
    edit.doEdit();
    return edit;
  }

  /**
   * Inserts before the first comment that compares greater, so comments that compare equal keep
   * their arrival order. For example, inserting B into A, B, C places it after the existing B.
   */
  final void insertBiocom(Biocom b) {
    int i = 0;
    for (Iterator en = comments.iterator(); en.hasNext(); ++i) {
      Biocom bc = (Biocom) en.next();
      if (bc.compareTo(b) > 0) {
        comments.add(i, b);
        return;
      }
    }
    comments.add(b);
  }

  public Fault addFault(Well well, Sample geoPos, Boundary bnd,
      double throwMeters, String label)
      throws SQLException, InvalidFieldException, SBPermissionException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBPermissionException(
          well.getDeniedReason(sbdb, "add disconformity", "well", true));
    }
    // The fault list creates and stores the fault.
    Fault newFault = faultList.add(well, geoPos, bnd, throwMeters, label, sbdb);
    setChanged();
    return newFault;
  }

  public Fault updateFault(Well well, Fault fault, Sample geoPos, Boundary bnd,
      double throwMeters, String label, boolean syncBnd)
      throws SQLException, InvalidFieldException, SBPermissionException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBPermissionException(
          well.getDeniedReason(sbdb, "update fault", "well", true));
    }
    // The fault list replaces the fault. With syncBnd, every zone whose top or base is the fault's
    // new sample and has a different boundary takes the fault's boundary.
    Fault newFault = faultList.update(well.getWellID(), fault, geoPos, bnd,
        throwMeters, label, sbdb);
    setChanged();

    if (syncBnd) {
      // Update all intervals that are bounded by this fault
      HashSet<Integer> igdTypes = new HashSet<>();
      for (List<IGDIntervalZone> list : zones.values()) {
        for (IGDIntervalZone z : list) {
          // Samples are compared by identity, not by ID.
          if (z.getTopSample() == geoPos && z.getTopBndInt() != bnd.getBndInt()) {
            z.setTopBnd(sbdb, well.getWellID(), interpID, z.igdType,
                bnd.getBndInt());
            igdTypes.add(z.igdType);
          }
          if (z.getBaseSample() == geoPos
              && z.getBaseBndInt() != bnd.getBndInt()) {
            z.setBaseBnd(sbdb, well.getWellID(), interpID, z.igdType,
                bnd.getBndInt());
            igdTypes.add(z.igdType);
          }
        }
      }
      // Observers get one notification per IGD type touched, with the type as an Integer.
      for (Integer i : igdTypes) {
        setChanged();
        notifyObservers(i);
      }

    }

    return newFault;
  }

  public boolean checkUpdateDisconfBndType(Fault f, Boundary newBnd) {
    // True if an interval bounded at the fault's sample uses a different boundary
    for (List<IGDIntervalZone> list : zones.values()) {
      for (IGDIntervalZone z : list) {
        if (z.getTopSample() == f.getSample()
            && z.getTopBndInt() != newBnd.getBndInt()) {
          return true;
        }
        if (z.getBaseSample() == f.getSample()
            && z.getBaseBndInt() != newBnd.getBndInt()) {
          return true;
        }

      }
    }
    return false;
  }

  /**
   * Permission is checked, and a clash is any other comment with the same top sample ID,
   * discipline and analyst; the analyst name is turned into a user ID for the check. The old row
   * is deleted before the replacement is built and swapped in.
   */
  public Biocom updateBiocom(Biocom b, int wellID, Discipline disc, Sample s1,
      Sample s2, String analyst, String dataSource, String text)
      throws SQLException, InvalidFieldException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update comment", "well", true));
    }
    for (Biocom bc : comments) {
      if (bc != b && bc.getTopID() == s1.getSampID() && bc.getDiscipline() == disc
          && bc.getAnalyst() == sbdb.getUser(analyst).getUsrID()) {
        throw new InvalidFieldException(
            "A comment of this discipline/depth/analyst already exists");
      }
    }
    b.delete(wellID, interpID);

    Biocom newBc = new Biocom.Builder(sbdb, disc, sbdb.getUser(analyst).getUsrID(), s1,
        text)
        .source(dataSource)
        .baseSample(s2).build(wellID, interpID);

    comments.remove(b);
    insertBiocom(newBc);
    setChanged();
    return b;
  }

  /**
   * The duplicate check runs only when analyst, top sample or discipline changes, so saving a
   * comment under its own key is allowed. A null original skips the check, and the edit then acts
   * as a create.
   */
  public BiocomEdit updateBiocom(Biocom original, Biocom.Builder newComment,
      int wellID)
      throws SBException, SQLException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update comment", "well", true));
    }

    if (original != null && (original.getAnalyst() != newComment.getAnalyst()
        || original.getTopSample().getSampID() != newComment.getTopSample().
        getSampID() || original.getDiscID() != newComment.getDiscID())) {
      for (Biocom b : comments) {
        if (b.getTopID() == newComment.getTopSample().getSampID()
            && b.getDiscipline() == newComment.getDiscipline() && b.getAnalyst()
            == newComment.getAnalyst()) {
          throw new SBException(
              "A comment of this discipline/depth/analyst already exists");
        }
      }
    }

    BiocomEdit edit = new BiocomEdit(wellID, original, newComment);
    edit.doEdit();
    return edit;
  }

  public void deleteBiocoms(Collection<Biocom> biocoms, int wellID)
      throws SQLException, SBException {
    // Database rows and the audit line are handled only when connected; the in-memory removal
    // always happens.
    if (sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
            "delete biostratigraphic comment" + (biocoms.size() > 1 ? "s" : ""),
            "well", true));
      }
      for (Biocom b : biocoms) {
        b.delete(wellID, interpID);
      }
      sbdb.updateAuditTrail("BIOCOM",
          "DELETE " + biocoms.size() + " from " + sbdb.getWell(wellID) + " ("
          + sbdb.getInterp(interpID) + ")");
    }

    comments.removeAll(biocoms);
    setChanged();
  }

  /**
   * Deletes through an edit, then writes an audit line with the text cut short and commits. Text
   * of 80 characters or more is cut to 77 plus "...", so a 100-character comment is logged as 80
   * characters.
   */
  public BiocomEdit deleteBiocom(Biocom b, int wellID)
      throws SBException, SQLException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
          "delete biostratigraphic comment", "well", true));
    }
    BiocomEdit edit = new BiocomEdit(wellID, b, null);
    edit.doEdit();

    String auditComment = (b.getText().length() < 80) ? b.getText()
        : b.getText().substring(0, 77) + "...";
    sbdb.updateAuditTrail("BIOCOM",
        "DELETE '" + auditComment + "' from " + sbdb.getWell(wellID) + " ("
        + sbdb.getInterp(interpID) + ")");
    sbdb.commit();
    return edit;
  }

  /**
   * Deletes every comment of one discipline for this well and interpretation, in the database and
   * in memory, without a permission check; deleteLinkData checks first.
   */
  private void deleteBiocoms(int wellID, char discID) throws SQLException {
    String query = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE interp_id="
        + interpID + " AND well_id=" + wellID + " AND disc_id='" + discID + "'";

    try (Statement st = sbdb.getDatabase().createStatement()) {
      st.executeUpdate(sbdb.modQuery(query));
    }
    // update in-memory collection of comments
    comments.removeIf(b -> b.getDiscID() == discID);
    setChanged();
  }

  public int getBoundaryAtSample(int igdType, Sample geoPos) {
    // Tests if a sample is a boundary of a defined interval of the specified type
    // If so, returns the boundary integer
    // If not, returns -1.
    for (IGDIntervalZone z : getIGDList(igdType)) {
      // Within each zone the base is tested before the top, and zones are tested before faults, so
      // the first match in that order decides.
      if (z.getBaseSample() == geoPos) {
        return z.getBaseBndInt();
      }
      if (z.getTopSample() == geoPos) {
        return z.getTopBndInt();
      }
    }
    // May also be a disconformity here
    for (Fault f : getFaults()) {
      if (f.getSample() == geoPos) {
        return f.getBnd().getBndInt();
      }
    }
    // -1 means the sample bounds no interval of this type and carries no fault.
    return -1; // No boundary encountered
  }

  public IGDIntervalZone addZone(IGDIntervalZone.Builder b, Well well)
      throws InvalidFieldException, SBException, SQLException {
    // Overlap and boundary clashes are checked before the permission check, so an invalid zone
    // fails even for a read-only well.
    checkOverlap(b, null, true);
    IGDIntervalZone newZone;
    // Connected, the zone is built for this well and interpretation; in a workspace the builder's
    // plain build is used.
    if (sbdb != null && sbdb.isConnected()) {
      if (!well.canWrite(sbdb, null)) {
        throw new SBException(well.getDeniedReason(sbdb, "add interval", "well", true));
      }
      newZone = b.build(well.getWellID(), interpID);
    } else {
      newZone = b.build();
    }
    // Update the Samples between top and base to reflect new interval
    insertZone(newZone);
    // Samples from the builder's top to its base, both ends inclusive, recompute their
    // stratigraphy.
    for (Sample sa : well.getSamples()) {
      if (sa.getDepth() >= b.topSample.getDepth()
          && sa.getDepth() <= b.baseSample.getDepth()) {
        sa.getStratigraphy(this, true);
      }
    }
    setChanged();
    return newZone;
  }

  public IGDIntervalEnv addEnvInterval(IGDIntervalEnv.Builder envBldr,
      int wellID)
      throws InvalidFieldException, SBException, SQLException {
    // After the permission check, the new depth range must not overlap any loaded environment
    // interval.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "add environment", "well", true));
    }
    checkOverlap(envBldr.topSample, envBldr.baseSample, null);
    // An edit with no original creates the interval; the interval it built is returned.
    EnvEdit edit = new EnvEdit(wellID, null, envBldr);
    edit.doEdit();
    return edit.getEnv();
  }

  public EnvEdit updateEnvInterval(IGDIntervalEnv orig,
      IGDIntervalEnv.Builder updated, int wellID)
      throws SQLException, InvalidFieldException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update environment", "well", true));
    }
    // The original is left out of the overlap check, so an interval may keep or shrink its own
    // range.
    checkOverlap(updated.topSample, updated.baseSample, orig);
    EnvEdit edit = new EnvEdit(wellID, orig, updated);
    edit.doEdit();
    return edit;
  }

  /**
   * Moves an oldSample associated with two environment intervals to a newSample
   * location
   */
  public UndoableEdit updateEnvBoundary(Sample oldSample, Sample newSample,
      int wellID)
      throws SBException, SQLException, InvalidFieldException {
    // Permission is checked before the intervals that touch the old sample are searched for.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update environment", "well", true));
    }

    // Find corresponding interval
    IGDIntervalEnv moveTop = null;
    IGDIntervalEnv moveBase = null;
    for (IGDIntervalEnv env : envs) {
      // A spot interval, whose top and base are the same sample, is the only one affected: its top
      // moves when going shallower and its base when going deeper.
      if (env.getTopSample() == oldSample && env.getBaseSample() == oldSample) {
        // Special case! Spot sample.  Should only be one interval that contains this, which we
        // move up or down depending on whether we are moving up or down
        if (newSample.getDepth() < oldSample.getDepth()) {
          moveTop = env;
        } else {
          moveBase = env;
        }
        break;
      } else {
        // Otherwise the interval below (top at the old sample) and the interval above (base at the
        // old sample) are collected, and the search ends once both are found.
        if (env.getTopSample() == oldSample) {
          moveTop = env;
          continue;
        }
        if (env.getBaseSample() == oldSample) {
          moveBase = env;
        }
        if (moveTop != null && moveBase != null) {
          break;
        }
      }
    }

    // Neither interval found: the method prints a message and returns null.
    if (moveTop == null && moveBase == null) {
      System.out.println("Cannot find env interval to update");
      return null;
    }

    UndoableEdit edit;
    // When only one side is found, the change goes through updateEnvInterval, which checks
    // overlap.
    if (moveTop != null ^ moveBase != null) {
      if (moveTop != null) {
        edit = updateEnvInterval(moveTop,
            IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.
            getBaseSample()),
            wellID);
      } else {
        edit = updateEnvInterval(moveBase,
            IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
            newSample),
            wellID);
      }
    } else {
      SbugsCompoundEdit compound = new SbugsCompoundEdit("Update env boundary");
      edit = compound;
      // With two intervals the order of the edits keeps them from overlapping at any step. Moving
      // deeper, the lower interval's top moves first and then the upper interval's base follows
      // it; moving shallower, the upper interval's base moves first. These edits do not check
      // overlap.
      boolean moveDown = newSample.getDepth() - oldSample.getDepth() > 0;
      if (moveDown) {
        if (newSample.getDepth() > moveTop.getBaseSample().getDepth()) {
          throw new InvalidFieldException("New top is below base");
        }
        compound.addEdit(new EnvEdit(wellID, moveTop,
            IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.
            getBaseSample())));
        compound.addEdit(new EnvEdit(wellID, moveBase,
            IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
            newSample)));
      } else {
        if (newSample.getDepth() < moveBase.getTopSample().getDepth()) {
          throw new InvalidFieldException("New base is above top");
        }
        compound.addEdit(new EnvEdit(wellID, moveBase,
            IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
            newSample)));
        compound.addEdit(new EnvEdit(wellID, moveTop,
            IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.
            getBaseSample())));
      }
      // Both edits are applied together, and the compound edit is what gets returned for undo.
      compound.doEdits();
    }
    return edit;
  }

  public IGDIntervalZone updateZone(IGDIntervalZone orig,
      IGDIntervalZone.Builder newZone, Well well,
      boolean syncBnd)
      throws InvalidFieldException, SBException, SQLException {
    // By default the audit takes a new modification stamp.
    return updateZone(orig, newZone, well, syncBnd, false);
  }

  public IGDIntervalZone updateZone(IGDIntervalZone orig,
      IGDIntervalZone.Builder newZone, Well well,
      boolean syncBnd, boolean keepLastModified)
      throws InvalidFieldException, SBException, SQLException {
    // Replaces a zone with one built from newZone. Boundaries shared with neighbouring zones are
    // brought into line when boundary types change, unless the scheme is a confidence scheme.
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb, "update interval boundary",
          "well", true));
    }

    // A boundary change is a change in the top or base boundary type.
    boolean boundaryChange = ((newZone.getTopBndInt() != orig.getTopBndInt())
        || (newZone.getBaseBndInt() != orig.getBaseBndInt()));
    if (boundaryChange) {
      // Do we have a spot sample? No sync if its boundaries differ
      if (newZone.topSample.getSampID() == newZone.baseSample.getSampID()) {
        // A spot zone whose top and base boundaries differ does not spread its boundary to other
        // zones.
        if (newZone.getTopBndInt() != newZone.getBaseBndInt()) {
          boundaryChange = false;
        }
      }
    }
    // The overlap check leaves out the original and does not compare boundary types.
    checkOverlap(newZone, orig, false /*don't check boundary indices*/);

    // The new zone keeps the original's creation stamp, and with keepLastModified its modification
    // stamp as well.
    newZone.audit.created = orig.getCreated();
    newZone.audit.creator = orig.getCreator();

    if (keepLastModified) {
      newZone.audit.modified = orig.getModified();
      newZone.audit.modifier = orig.getModifier();
    }

    // Connected, the old row is deleted, the new zone built and stored, and the work committed
    // before the in-memory lists change.
    if (sbdb.isConnected()) {
      orig.delete(well.getWellID(), interpID, null);
    }
    IGDIntervalZone zone = newZone.build(well.getWellID(), interpID);
    if (sbdb.isConnected()) {
      sbdb.commit();
    }
    removeZone(orig);
    insertZone(zone);

    // Update the Samples between top and base to reflect new interval
    for (Sample sa : well.getSamples()) {
      // Samples inside either the new range or the old range recompute their stratigraphy, so
      // samples the zone no longer covers are updated too.
      if ((sa.getDepth() >= zone.getTopSample().getDepth()
          && sa.getDepth() <= zone.getBaseSample().getDepth())
          || (sa.getDepth() >= orig.getTopSample().getDepth()
          && sa.getDepth() <= orig.getBaseSample().getDepth())) {
        sa.getStratigraphy(this, true);
      }
    }
    // Unless we have a confidence scheme, update boundaries of other intervals
    // bound by the same samples.
    if (boundaryChange) {
      IGDScheme sch = sbdb.getIGDScheme(newZone.getSchID());
      // Schemes whose name contains "confidence" never spread boundary changes.
      if (sch != null && sch.toString().toLowerCase().contains("confidence")) {
        boundaryChange = false;
      }
    }
    if (boundaryChange) {
      // Every zone of the same IGD type is considered, skipping confidence schemes. Other schemes
      // are included only when syncBnd is set.
      List<IGDIntervalZone> list = getIGDList(newZone.igdType);
      for (IGDIntervalZone z : list) {
        //If this is a confidence level scheme, don't sync up boundaries
        if (z.getSchemeName().toLowerCase().contains("confidence")) {
          continue;
        }
        // Intervals of another scheme are only synced when syncBnd is set
        if (z.getSchID() == newZone.getSchID() || syncBnd) {
          // A zone whose top or base is the new top sample takes the new top boundary; one whose
          // top or base is the new base sample takes the new base boundary. For example, if zone
          // A's base is sample S with boundary 1 and the edited zone's top is S with boundary 2,
          // A's base becomes 2.
          if ((z.getTopID() == newZone.topSample.getSampID())
              && (z.getTopBndInt() != newZone.getTopBndInt())) {
            // A spot zone is synced only when its own top and base boundaries are equal; both of
            // its ends are then set so they stay equal.
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getTopBndInt());
              if (z.isSpotZone()) // If z is a spot zone
{
                z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getTopBndInt());
              }
            }
          }
          if ((z.getBaseID() == newZone.topSample.getSampID())
              && (z.getBaseBndInt() != newZone.getTopBndInt())) {
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getTopBndInt());
              if (z.isSpotZone()) {
                z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getTopBndInt());
              }
            }
          }
          if ((z.getBaseID() == newZone.baseSample.getSampID())
              && (z.getBaseBndInt() != newZone.getBaseBndInt())) {
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getBaseBndInt());
              if (z.isSpotZone()) {
                z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getBaseBndInt());
              }
            }
          }
          if ((z.getTopID() == newZone.baseSample.getSampID())
              && (z.getTopBndInt() != newZone.getBaseBndInt())) {
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getBaseBndInt());
              if (z.isSpotZone()) {
                z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getBaseBndInt());
              }
            }
          }
        }
      }
    }
    setChanged();
    return zone;
  }

 
	///////////////////////////////////////////////////////////
	// Zone insert, delete and edit

	public UndoableEdit updateIntervalBoundary(Sample oldSample, Sample newSample, int wellID, int igdType, int schID) throws InvalidFieldException, SBException, SQLException {
		// Moves the boundary at oldSample to newSample for every hierarchy level of one type and
		// scheme, and returns a compound edit that is undone as a whole if any step fails.
		if(!sbdb.getWell(wellID).canWrite(sbdb, null)) throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update interval boundary", "well", true));
		// The direction decides how spot zones and pairs of zones are handled.
		boolean moveDown = newSample.getDepth()-oldSample.getDepth() > 0.0;

		// Find the intervals affected
		Iterator<IGDIntervalZone> it = getIGDList(igdType, schID).iterator();
		// One slot per hierarchy level, indexed by hierarchy minus 1; for example, a zone of
		// hierarchy 2 goes to slot 1.
		IGDIntervalZone[] moveTops = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
		IGDIntervalZone[] moveBases = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
		while(it.hasNext()) {
			IGDIntervalZone zone = it.next();
			// A zone has its top moved when its top is the old sample and its base is not above
			// the new sample. A spot zone qualifies only when moving shallower, so its top and
			// base cannot cross.
			if(zone.getTopSample() == oldSample && (zone.getTopSample() != zone.getBaseSample() || !moveDown) && zone.getBaseSample().getDepth() >= newSample.getDepth()) {
				moveTops[zone.getHier()-1] = zone;
			}
			// A zone has its base moved when its base is the old sample and its top is not below
			// the new sample. A spot zone qualifies only when moving deeper.
			if(zone.getBaseSample() == oldSample && (zone.getTopSample() != zone.getBaseSample() || moveDown) && zone.getTopSample().getDepth() <= newSample.getDepth()) {
				moveBases[zone.getHier()-1] = zone;
			}
		}
		// The compound edit notifies observers with the IGD type.
		SbugsNotifyingCompoundEdit edit = new SbugsNotifyingCompoundEdit("Update interval boundary", this, igdType);

		try { // if an exception occurs, undo whatever has already been done
			// zones with base the same as top are allowed
			for(int i=0; i < moveTops.length; i++) {
				IGDIntervalZone moveTop = moveTops[i];
				IGDIntervalZone moveBase = moveBases[i];

				// Move top or base
				if(moveTop != null || moveBase != null) { // something to move
					// Only one zone on this level: it is updated on its own and observers are not
					// notified for it.
					if(moveTop != null ^ moveBase != null) { // and only one...
						if(moveTop != null) edit.addEdit(updateInterval(moveTop, IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample()), wellID, false));
						else edit.addEdit(updateInterval(moveBase, IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample), wellID, false));
					} else { // two zones to update
						IGDIntervalZone.Builder firstBuilder=null;
						IGDIntervalZone firstZone=null;
						IGDIntervalZone.Builder secondBuilder=null;
						IGDIntervalZone secondZone=null;
						// Two zones: moving deeper, the lower zone's top shrinks first; moving
						// shallower, the upper zone's base moves first. This way the two never
						// overlap at any step. Each one is checked against the current list just
						// before it is applied.
						if(moveDown) {
							if(newSample.getDepth() > moveTop.getBaseSample().getDepth()) throw new InvalidFieldException("New top is below base");
							firstZone = moveTop;
							firstBuilder = IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample());
							secondZone = moveBase;
							secondBuilder = IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample);
						} else {
							if(newSample.getDepth() < moveBase.getTopSample().getDepth()) throw new InvalidFieldException("New base is above top");
							firstZone = moveBase;
							firstBuilder = IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample);
							secondZone = moveTop;
							secondBuilder = IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample());
						}
						checkOverlap(firstBuilder, firstZone, false);
						// Each edit is applied immediately with redo, so the second check sees the
						// result of the first.
						ZoneEdit ze = new ZoneEdit(wellID, firstZone, firstBuilder, false); // observers are notified once at the end
						ze.redo();
						edit.addEdit(ze);

						checkOverlap(secondBuilder, secondZone, false);
						ze = new ZoneEdit(wellID, secondZone, secondBuilder, false); // observers are notified once at the end
						ze.redo();
						edit.addEdit(ze);
					}
				}
			}
			// Observers get one notification with the IGD type after every level is done.
			notifyObservers(igdType);
		} catch(InvalidFieldException | SBException | SQLException e) {
			// On failure the steps done so far are undone before the exception is rethrown.
			if(edit.canRedo()) edit.undo();
			throw e;
		}
		edit.end();
		return edit;
	}

	/**
	 * Checks permission and overlap, matches the moved end's boundary type to zones already
	 * meeting at the new sample, clears the modification stamp and applies the change as a
	 * ZoneEdit.
	 */
	private ZoneEdit updateInterval(IGDIntervalZone original, IGDIntervalZone.Builder builder, int wellID, boolean notify) throws SQLException, InvalidFieldException, SBException {
		if(!sbdb.getWell(wellID).canWrite(sbdb, null)) throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update interval", "well", true));
		checkOverlap(builder, original, false);
		// if the top or base moved, take the boundary type of any other zone sharing the new sample
		Boolean topSample = null;
		// Only one moved end is handled: the top when it changed, otherwise the base.
		if(builder.topSample != original.getTopSample()) topSample=true;
		else if(builder.getBaseSample() != original.getBaseSample()) topSample=false;
		if(topSample != null) {
			// Biozones are compared only within their own scheme; the other types compare across
			// all schemes.
			List<IGDIntervalZone> list = getIGDList(original.igdType, original.igdType == IGDInterval.IGD_BIOZONE? original.getSchID() : 0);
			for(IGDIntervalZone zone : list) {
				if(zone == original) continue;
				Sample builderSample = topSample? builder.topSample : builder.baseSample;
				int builderBnd = topSample? builder.getTopBndInt() : builder.getBaseBndInt();
				// A zone whose top or base lies at the new sample with a different boundary gives
				// that boundary to the moved end, so the shared boundary has one type.
				if(zone.getTopSample() == builderSample && zone.getTopBndInt() != builderBnd) { 
					if(topSample) builder.topBnd(zone.getTopBndInt()); 
					else builder.baseBnd(zone.getTopBndInt());
				}
				if(zone.getBaseSample() == builderSample && zone.getBaseBndInt() != builderBnd) { 
					if(topSample) builder.topBnd(zone.getBaseBndInt());
					else builder.baseBnd(zone.getBaseBndInt());
				}
			}
		}
		// The modification time and modifier are cleared on the builder before the edit builds the
		// zone.
		builder.audit.modified=null; builder.audit.modifier=0;
		ZoneEdit edit = new ZoneEdit(wellID, original, builder, notify);
		edit.doEdit();
		return edit;
	}

	
	/**
	 * Checks whether a zone overlaps existing intervals of the same type in this interpretation.
	 */
	public void checkOverlap(IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
		// Compares with every zone of the type, whatever its scheme; the static overload narrows
		// biozones to the builder's scheme.
		List list = getIGDList(zone.igdType, 0);
		checkOverlap(list, zone, original, checkBoundaries);
	}

	
	/**
	 * Checks whether a zone overlaps any zone of the same hierarchy in the given list,
	 * and optionally whether the boundary types of touching zones clash.
	 * @return the built zone
	 */
	public static IGDIntervalZone checkOverlap(List<IGDIntervalZone> zones, IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
		// Both samples are required, since depth is read from each.
		if(zone.topSample==null || zone.baseSample==null) throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);

		// Depths are read with unit 'M', scaled by 100 and truncated to ints; for example,
		// 1234.567 becomes 123456.
		int nzTD = (int)(zone.topSample.getDepth('M')*100.0);
		int nzBD = (int)(zone.baseSample.getDepth('M')*100.0);
		for(IGDIntervalZone compareWith : zones) {
			if(compareWith == original) continue;
			// The original and zones of other hierarchies are never compared with the new zone.
			if(compareWith.getHier() != zone.getHier()) continue; // only zones of the same hierarchy are compared

			int cTD = (int)(compareWith.topSample.getDepth('M')*100.0);
			int cBD = (int)(compareWith.baseSample.getDepth('M')*100.0);
			if(zone.igdType==IGDInterval.IGD_BIOZONE && zone.getSchID() != compareWith.getSchID()) continue; // type 4 zones are only compared within the same scheme
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
			} catch(SBException sbe) {
				// An overlap reported by SB.checkOverlap is rethrown with the zone's name and the
				// zone it clashed with.
				throw new InvalidFieldException("Error inserting interval : " + zone.getName() + " " + sbe.getMessage() + " " + compareWith.toString());
			}

			// a doesn't overlap with b, now are the boundaries the same for each type per boundary?
			if(checkBoundaries) {
				// Zones that touch, one's base at the other's top, must use the same boundary type
				// at that depth.
				if(cBD == nzTD && compareWith.getBaseBndInt() != zone.getTopBndInt()) {
					throw new InvalidFieldException(zone.getName() + " New interval boundary clashes with: " + compareWith.toString());
				} else if(cTD == nzBD && compareWith.getTopBndInt() != zone.getBaseBndInt()) {
					throw new InvalidFieldException(zone.getName() + " New interval boundary clashes with: " + compareWith.toString());
				}
			}
		}
	
		// Builds the checked zone and returns it; the result is not stored.
		return zone.build();
	}

	public static IGDIntervalEnv checkOverlap(List<IGDIntervalEnv> zones, IGDIntervalEnv.Builder zone, IGDIntervalEnv original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
		// Compares an environment interval with every interval in the list except the original,
		// regardless of scheme or hierarchy.
		if(zone.topSample==null || zone.baseSample==null) throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);

		int nzTD = (int)(zone.topSample.getDepth('M')*100.0);
		int nzBD = (int)(zone.baseSample.getDepth('M')*100.0);
		for(IGDIntervalEnv compareWith : zones) {
			if(compareWith == original) continue;

			int cTD = (int)(compareWith.topSample.getDepth('M')*100.0);
			int cBD = (int)(compareWith.baseSample.getDepth('M')*100.0);
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
			} catch(SBException sbe) {
				throw new InvalidFieldException("Error inserting interval : " + zone.getTopSample().toString() + " " + zone.getBaseSample().toString() + sbe.getMessage() + " " + compareWith.toString());
			}
		}
	
		return zone.build();
	}

	/**
	 * Checks whether the given depth range overlaps an existing palaeoenvironment.
	 */
	public void checkOverlap(Sample topSample, Sample baseSample, IGDIntervalEnv original) throws InvalidFieldException {
		// Compares a depth range with the loaded environment intervals except the original, using
		// the same scaled and truncated depths.
		int nzTD = (int) (topSample.getDepth('M') * 100.0);
		int nzBD = (int) (baseSample.getDepth('M') * 100.0);
		for(IGDIntervalEnv compareWith : envs) {
			if(compareWith == original) continue;
			int cTD = (int) (compareWith.topSample.getDepth('M') * 100.0);
			int cBD = (int) (compareWith.baseSample.getDepth('M') * 100.0);
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
			} catch(SBException sbe) {
				throw new InvalidFieldException("Error inserting palaeoenvironment: " + sbe.getMessage() + " " + compareWith.toString());
			}
		}
	}

	/**
	 * Checks whether an interval comment overlaps an existing one of the same type.
	 */
	private void checkOverlap(Intcom.Builder intcomBuilder, Intcom original) throws InvalidFieldException {
		// Interval comments carry depths directly, so there is no sample lookup; 12.349 becomes
		// 1234.
		int nzTD = (int) (intcomBuilder.getTopDepth() * 100.0);
		int nzBD = (int) (intcomBuilder.getBaseDepth() * 100.0);
		// getIntcoms sets up an empty list for a type that has none yet (e.g. a newly added interp).
		for(Intcom compareWith : getIntcoms(intcomBuilder.igdType)) {
			if(compareWith == original) continue;
			int cTD = (int) (compareWith.getTopDepth() * 100.0);
			int cBD = (int) (compareWith.getBaseDepth() * 100.0);
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD,true);
			} catch(SBException sbe) {
				// The clashing comment's text is cut to 89 characters plus "..." when longer than
				// 90.
				String compareWithString = compareWith.toString().length()>90? compareWith.toString().substring(0,89) + "..." : compareWith.toString();
				throw new InvalidFieldException("Error inserting interval: " + sbe.getMessage() + " " + compareWithString);
			}
		}
	}

	public void deleteZones(Well well, Collection<IGDIntervalZone> toDelete) throws SQLException, SBException {
		// Connected, the rows are deleted under one statement after a permission check, and one
		// audit line is written.
		if(sbdb.isConnected()) {
			try(Statement stmt = sbdb.getDatabase().createStatement()) {
				if(!well.canWrite(sbdb, stmt)) throw new SBException(well.getDeniedReason(sbdb, "delete intervals", "well", true));
				for(IGDIntervalZone zone : toDelete) {
					zone.delete(well.getWellID(), interpID, stmt);
				}
			}
			sbdb.updateAuditTrail("IGDINTERVAL", "DELETE " + toDelete.size() + " from " + well + " (" + sbdb.getInterp(interpID) + ")");
		}
		// Each deleted zone leaves memory, and samples inside its range recompute their
		// stratigraphy.
		for(IGDIntervalZone zone : toDelete) {
			// remove from local list
			removeZone(zone);
			// attempt to inform sample of status change
			for(Sample sample : well.getSamples()) {
				if(sample.getDepth()>=zone.getTopSample().getDepth() && sample.getDepth()<=zone.getBaseSample().getDepth()) {
					sample.getStratigraphy(this, true);
				}
			}
		}
	}

	
	public void deleteEnvs(Collection<IGDIntervalEnv> toDelete, int wellID) throws SQLException, SBException {
		// Rows are deleted, and permission checked, only with a live connection; the in-memory
		// removal always happens.
		if(sbdb != null && sbdb.isConnected()) {
			if(!sbdb.getWell(wellID).canWrite(sbdb, null)) throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete environment" + (toDelete.size()>1? "s" : ""), "well", true));
			for(IGDIntervalEnv env : toDelete) {
				env.delete(wellID, interpID);
			}
			sbdb.updateAuditTrail("ENV", "DELETE " + toDelete.size() + " from " + sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")");
		}
		envs.removeAll(toDelete);
		this.setChanged();
	}

	/**
	 * Deletes every environment interval of this well and interpretation from the database and
	 * memory; deleteLinkData checks permission before calling it.
	 */
	private void deleteEnvs(int wellID) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV")
							+ " WHERE interp_id="+interpID
								+ " AND well_id="+wellID;
		try(Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		this.envs.clear();
		this.setChanged();
	}

	/**
	 * Marks the object changed only when the zone really was in its type's list.
	 */
	private void removeZone(IGDIntervalZone zone) {
		List list = getIGDList(zone.igdType, 0);
		if(list.remove(zone)) setChanged();
	}

	////////////////////////////////////////////////////////////
	// Zoning

	public void insertEnv(IGDIntervalEnv.Builder builder) {
		// Builds the interval without storing it and inserts it in depth order.
		insertEnv(builder.build());
	}

	
	/**
	 * Inserts before the first interval with a deeper top, so an interval at an equal depth goes
	 * after the existing ones; an interval with no top sample is appended. For example, with tops
	 * 100 and 300, a top of 200 goes to index 1.
	 */
	final void insertEnv(IGDIntervalEnv zone) {
		for(int i=0; i < envs.size(); i++) {
			IGDIntervalEnv insertPoint = envs.get(i);
			if(zone.topSample == null) { // add immediately @ end
				break;
			} else if(zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
				envs.add(i, zone);
				return;
			}
		}
		envs.add(zone);
	}

	/**
	 * Orders zones by top depth; at an equal depth the new zone goes before the first zone whose
	 * hierarchy number is the same or greater. For example, with 100 m hier 1 and 100 m hier 2
	 * present, a new 100 m hier 2 goes before the existing hier 2. Zones with no top sample are
	 * skipped in the scan, and a new zone with no top sample is appended.
	 */
	private static void insertZone(List<IGDIntervalZone> zones, IGDIntervalZone zone) {
		for(int i=0; i < zones.size(); i++) {
			IGDIntervalZone insertPoint = zones.get(i);
			if(zone.topSample == null) { // add immediately @ end
				break;
			} else if(insertPoint.topSample == null) { // skip zones with no top sample

			} else if(zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
				zones.add(i, zone);
				return;
			} else if(zone.topSample.getDepth('M') == insertPoint.topSample.getDepth('M')
						&& zone.getHier() <= insertPoint.getHier()) {
				zones.add(i, zone);
				return;
			}
		}
		zones.add(zone);
	}

	/**
	 * Only the three zone types in the map can be inserted; any other throws.
	 */
	final void insertZone(IGDIntervalZone zone) {
		List<IGDIntervalZone> list = getIGDList(zone.igdType, 0);
		if(list == null) throw new IllegalArgumentException("Unrecognised IGD type in interval: '" + zone.toString() + "'");
		insertZone(list, zone);
	}

	public void insert(Intcom zone) {
		// The type's list must already exist, for example through getIntcoms.
		Intcom.insert(this.intcoms.get(zone.getIGDType()), zone);
	}

	////////////////////////////////////////////////////////////
	// Comments load/add

	/**
	 * Reloads comments that have been updated in the database, adds new ones and drops deleted ones.
	 */
	synchronized void refreshComments(Statement stmt, Well well) throws SQLException, SBException {
		// Does nothing until load() has run.
		if(loaded && comments!=null) {
			String sql = "SELECT usamp_id,disc_id,analyst,updated ";
			sql += " FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
			sql = sbdb.modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			Biocom doNotify = null;
			HashSet<String> keyIDs = new HashSet<>();
			while(rs.next()) {
				int sampID = rs.getInt("usamp_id");
				Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
				int analystID = rs.getInt("analyst");
				// Comments are keyed by discipline character, top sample ID and analyst run
				// together; for example, 'M', 12 and 3 give "M123".
				keyIDs.add(""+discID.getChar() + sampID + analystID);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for(Biocom b : comments) {
					if(b.getTopID() == sampID && b.getDiscipline() == discID && b.getAnalyst() == analystID) {
						found = true;
						// potential update
						if(time != null && (b.getUpdated()==null || time.after(b.getUpdated()))) {
							// A newer or newly timestamped row is reloaded into the existing
							// comment.
							b = Biocom.load(sbdb, well, interpID, sampID, discID, analystID, b);
							doNotify = b;
						}
						break;
					}
				}
				// New rows are loaded in full and inserted in comment order.
				if(!found) {
					doNotify = Biocom.load(sbdb, well, interpID, sampID, discID, analystID, null);
					insertBiocom(doNotify);
				}
			}

			// any biocoms discipline deleted?
			if(keyIDs.size() < comments.size()) {
				// Comments whose key no longer has a row are removed; the key is built in the same
				// form as above.
				for(Iterator<Biocom> it=comments.iterator(); it.hasNext();) {
					Biocom b = it.next();
					if(!keyIDs.contains(""+b.getDiscID()+b.getTopID()+b.getAnalyst())) {
						it.remove();
						if(doNotify==null) doNotify = b;
					}
				}
			}

			// One notification with the last changed or added comment, or else the first removed
			// one.
			if(doNotify != null) {
				setChanged();
				notifyObservers(doNotify);
			}
		}
	}

	/**
	 * Loads every comment row for this well and interpretation. The comment list is locked for the
	 * whole load, and comments of the given discipline are dropped from memory first.
	 */
	private void loadComments(char discID, Well well) throws SQLException, SBException {
		synchronized(comments) {
			String sql = "SELECT usamp_id,lsamp_id,disc_id,analyst,comments,source," + Audit.sqlFieldString();
			sql += " FROM " + sbdb.DBTableName("BCMMNTS")
						+ " WHERE well_id=" + well.getWellID()
						+ " AND interp_id=" + interpID;
			try(Statement stmt = sbdb.getDatabase().createStatement()){
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				// drop old in case of a reload
				for(Iterator<Biocom> en = comments.iterator(); en.hasNext(); ) {
					Biocom comment = en.next();
					if(comment.getDiscID()==discID) en.remove();
				}
				// make sure the samples are loaded
				well.getSamples();
				// main loop
				while(rs.next()) {
					int topID = rs.getInt("usamp_id");
					int baseID = rs.getInt("lsamp_id");
					// A base equal to the top is stored as 0, which leaves the comment without a
					// base sample.
					if(baseID == topID) baseID = 0;
					Discipline d = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
					int analyst = rs.getInt("analyst");
					String text = rs.getString("comments");
					// Null text becomes an empty string.
					if(text == null) text = "";
					String source = rs.getString("source");
					Sample topSample = well.getSample(topID);
					Sample baseSample = null;
					if(baseID>0) baseSample = well.getSample(baseID);
					// A row whose top sample is not in the well is printed and skipped; a builder
					// failure is shown and skipped.
					if(topSample != null) {
						try {
							Biocom.Builder builder = new Biocom.Builder(sbdb, d, analyst, topSample, text);
							builder.source(source).baseSample(baseSample).audit(new Audit(rs)).status(SbugsStatus.STORED);
							insertBiocom(builder.build());
						} catch(IllegalStateException e) {
							StackError.showStackError("Error loading comment: " + e.getMessage(), e);
						}
					} else {
						System.out.println("Error Loading: " + text + ", Sample ID: " + topID);
					}
				}
			}
		}
	}

	/**
	 * Checks the same key used for duplicates elsewhere: top sample ID, discipline and analyst.
	 */
	boolean hasBiocom(Biocom biocom) throws SBException {
		for(Biocom current : comments) {
			if(biocom.getTopID() == current.getTopID() && biocom.getDiscID() == current.getDiscID() && biocom.getAnalyst() == current.getAnalyst()) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * The type must be a zone type, because the list is used without a null check.
	 */
	boolean hasZone(IGDIntervalZone zone, int igdType) throws SBException {
		for(IGDIntervalZone current : getIGDList(igdType)) {
			if(zone.getTopID()==current.getTopID() && zone.getSchID()==current.getSchID() && zone.getHier()==current.getHier()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Events match on event ID, type and sample ID.
	 */
	private boolean hasEvent(WellEvent event) {
		for(WellEvent current : events) {
			if(current.getEvent().getEvID() == event.getEvent().getEvID() && current.getTypeObj()==event.getTypeObj() && event.getSampID()==current.getSampID()) {
				return true;
			}
		}
		return false;
	}

    /**
     * Matches zones to rows by the key top|scheme|hier; for example, top 45, scheme 7, hierarchy 2
     * give "45|7|2". A positive schemeID limits both the query and the removal pass to that
     * scheme, so other schemes' zones stay untouched.
     */
    synchronized void refreshZones(java.sql.Statement st, int igdType, Well well, int schemeID) throws SQLException, SBException {
		if (!loaded) return;
		String query = "SELECT top_id,sch_id,hier,updated FROM "+ sbdb.DBTableName(igdType==IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD") + " WHERE igd_type=" + igdType + " AND interp_id=" + interpID + " AND well_id=" + well.getWellID();
		if (schemeID > 0) query += " AND sch_id="+schemeID;
		java.sql.ResultSet rs = st.executeQuery(sbdb.modQuery(query));
		IGDIntervalZone notifier = null;
		HashSet<String> keys = new HashSet<String>();
		// This local list, which shadows the field of the same name, is the live list for the
		// type; a type not in the map ends the refresh.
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
		    		// A row timestamp newer than the zone's, or a zone with no timestamp, causes a
		    		// reload into the same object.
		    		if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
		    			notifier = o = IGDIntervalZone.load(sbdb,igdType,topID,schID,interpID,well,hier,o);
		    		}
		    		break;
		    	}
		    	if (!found) {
		    		IGDIntervalZone zone = IGDIntervalZone.load(sbdb,igdType,topID,schID,interpID,well,hier,null);
		    		insertZone(zone);
		    		notifier = zone;
		    	}
	    	}
		// Zones with no row left are removed only inside the scheme being refreshed, or inside
		// every scheme when schemeID is 0.
		if (keys.size() < zones.size()) for (Iterator<IGDIntervalZone> it = zones.iterator(); it.hasNext();) {
			IGDIntervalZone zone = it.next();
			if ((schemeID == 0 || zone.getSchID() == schemeID) && !keys.contains(zone.getTopID() + "|" + zone.getSchID() + "|" + zone.getHier())) {
				it.remove();
				if (notifier == null) notifier = zone;
			}
		}
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
    }

    /**
     * Reloads one zone type from its table under the zone-map lock. Rows that fail to build are
     * reported, and some are retried without units. A missing scheme is held until every row has
     * been tried.
     */
    private void loadZones(int igdType,Well well) throws SQLException, SBException {
    	synchronized(zones) {
	if (!this.getIGDList(igdType,0).isEmpty()) this.getIGDList(igdType,0).clear();
	//fetch all samples first to prevent single sample fetches from the database
        well.initSamples();
        IGDScheme.MissingSchemeException missingSchemeException = null;
	// The lithostratigraphic table has no analyst columns, so those columns are left out of the
	// query and set to 0 below.
	String q = "SELECT hier,top_id,base_id,"+(igdType==IGDInterval.IGD_LITHOSTRAT?"":"top_analy,base_analy,")+"top_bnd,base_bnd,sch_id,q_uzone,"
        		+ "upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,"+Audit.sqlFieldString()+" FROM "+sbdb.DBTableName(igdType==IGDInterval.IGD_LITHOSTRAT?"IGD_LSTRAT":"IGD")
        		+" WHERE igd_type="+igdType+" AND interp_id="+interpID+" AND well_id="+well.getWellID();
		try (java.sql.Statement st = sbdb.getDatabase().createStatement()) {
			java.sql.ResultSet rs = st.executeQuery(sbdb.modQuery(q));
			while (rs.next()) {
				int hier = rs.getInt("hier");
		        int topID  = rs.getInt("top_id");
		        int baseID = rs.getInt("base_id");

		        // A missing base is read as 0 and turned into a spot zone at the top sample.
		        if (baseID == 0) {
					System.out.println("Warning: baseID null in IGD for topID: "+topID+", wellID: "+well.getWellID()+", interpID: "+interpID+", type: "+igdType);
					baseID = topID;
				}

		        int topAnalyst=igdType==IGDInterval.IGD_LITHOSTRAT?0:rs.getInt("top_analy"), baseAnalyst=igdType==IGDInterval.IGD_LITHOSTRAT?0:rs.getInt("base_analy");
		        int topBnd=rs.getInt("top_bnd"), baseBnd=rs.getInt("base_bnd");
		        int schID = rs.getInt("sch_id");
		        String strg  = rs.getString("q_uzone");
		        // The qualifier flags are true only when the column's text starts with 'Y'.
		        boolean qUzone = strg != null && strg.charAt(0) == 'Y';
		        int uppZone  = rs.getInt("upp_zone");
		        // Negative unit IDs are clamped to 0, which means no unit.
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
				// Rows from the database are marked as stored.
				builder.status = SbugsStatus.STORED;
				try {
					insertZone(builder.build());
				} 
				catch (IGDScheme.MissingSchemeException mse) { missingSchemeException = mse; }
				catch (IllegalStateException ise) {
					// When the units cannot be resolved, the interval is kept with both unit IDs
					// cleared after the error is shown; a second failure is only shown.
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
		// Rethrown only after the other rows have loaded; the last missing scheme seen is the one
		// thrown.
		if (missingSchemeException != null) {
			throw missingSchemeException;
     	}
    	}
    }

    synchronized void refreshEnvs(java.sql.Statement st, Well well)
    	throws SQLException, SBException {
		// Matches environment intervals to rows by top sample ID alone, reloads newer ones, adds
		// new ones and removes those with no row left, then notifies once.
		if (!loaded) return;
		String query = "SELECT top_id,updated ";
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
    		// Empties the list and reloads it under the list's lock.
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
    				// Loaded intervals are marked as stored.
    				builder.status = IGDIntervalEnv.STORED;
    				try {
    					insertEnv(builder.build());
    				} catch (IllegalStateException sbe) {
    					// If the builder rejects the interval's values, each zero value is filled
    					// from its neighbour and the build is tried again. Any other build error
    					// is rethrown.
    					if (sbe.getMessage().startsWith("Attempt to build env interval")) {
    						StackError.showStackError("Error building Environment Interval for section: "+well.getWellName()+"/"+well.getWellCode()+" (Version: "+toString()+") interval reset: check interval at: "+topSample.toString()+ " - "+baseSample.toString(),sbe);
    						// ld takes lp, lp and ud take up, and up defaults to 1, repeated until
    						// none is zero. For example, up=4 with the rest 0 gives ld=lp=ud=4,
    						// and all zero gives all 1.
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
		// Finds the first pair out of depth order, moves the deeper entry behind the shallower one
		// and starts over. For example, 300, 100, 200 becomes 100, 300, 200 and then 100, 200,
		// 300. Equal depths are never swapped.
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
						// The zone is added one place earlier, which shifts its old copy to i+1,
						// where it is then removed.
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
		// Returns a new list, so changes to it do not reach the model.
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
		// Returns the live list, or null for types the map does not hold.
		synchronized(zones) {
			return zones.get(igdType);
		}
	}

	/**
	 * Gets the size of an IGD list of the given interpretation type.
	 * 
	 */
    public int getIGDListSize(int igdType) {
    	// 0 for types the map does not hold.
    	synchronized(zones) {
    		if (zones.get(igdType) != null)
    			return zones.get(igdType).size();
    		return 0;
    	}
    }

	public List<IGDIntervalZone> getIGDList(int igdType, int schID, boolean deriveSequenceIntervals) throws SQLException, SBException {
		// For sequences with derivation requested, builds unstored intervals from the scheme's
		// aged units and the picks on the surfaces at their ages. Any other request returns the
		// stored zones, and the two-argument overload gives null for sequences.
		if (igdType == IGDInterval.IGD_SEQUENCE && deriveSequenceIntervals) {
			List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
			IGDScheme scheme = sbdb.getIGDScheme(schID);

			for (IGDUnit unit : scheme.getUnits()) {
				if (unit.hasAges()) {
					// Depositional schemes bound units with SB surfaces and the others with MFS
					// surfaces; the surfaces are looked up at the unit's upper and lower ages.
					Surface s1 = scheme.findSurface(unit.getUage(),scheme.getSqType()==IGDScheme.SequenceType.DEPOSITIONAL ? Surface.SurfaceType.SB : Surface.SurfaceType.MFS);
					Surface s2 = scheme.findSurface(unit.getLage(),scheme.getSqType()==IGDScheme.SequenceType.DEPOSITIONAL ? Surface.SurfaceType.SB : Surface.SurfaceType.MFS);
					if (s1 != null && s2 != null) {
						SQPick p1 = null, p2 = null;
						// The last matching pick on each surface wins. A pick on the upper surface
						// is never tested against the lower one, so when both ages give the same
						// surface only p1 is set.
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
							
							// The interval runs from the upper pick's sample to the lower pick's
							// sample, takes their boundaries and informal names, and has the unit
							// as both upper and lower zone.
							builder.topBnd(p1.getBndInt()).baseBnd(p2.getBndInt());
							builder.uppZone(unit.getUnitID()).lowZone(unit.getUnitID()).uppInf(p1.getInfName()).lowInf(p2.getInfName());
							
							try {
								list.add(builder.build());
							}
							catch (Exception ex) {
								// An interval that fails to build is printed and left out.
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
		// Sequences have no stored zone list, so null is returned.
		if (igdType == IGDInterval.IGD_SEQUENCE) return null;
		List<IGDIntervalZone> list;
		// A positive scheme gives a new filtered list; 0 gives the live list, so changes made
		// through it change the model.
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
		// Works on a copy. A positive scheme returns it directly; otherwise only zones in the
		// discipline's biozone schemes stay. A null discipline allows every biozone scheme used
		// here, and zones with no scheme are always dropped.
		List<IGDIntervalZone> igdList = new LinkedList<IGDIntervalZone>(getIGDList(IGDInterval.IGD_BIOZONE,schID));
	    if (schID > 0) return igdList;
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
		// Narrows the biozones further to the hierarchy range and keeps only zones that fit inside
		// the higher ones already kept.
		List<IGDIntervalZone> biozones = getBiozones(schID, disc);
		filterIGDList(biozones, minHier, maxHier);

	    return biozones;
	}

	// Filter the given IGD/biozone list by hierarchy descending (eg filter for top level attempts
	// to fill with metazones first, and then descends to find zones within metazones if listed)
	private static void filterIGDList(List<IGDIntervalZone> list, int minHier, int maxHier) throws SBException {
		// Works from maxHier down to minHier. A zone joins only when checkDepthBracketing accepts
		// it against every zone already kept; kept zones are depth-ordered by the static
		// insertZone. For example, with metazones kept first, a zone is accepted only if each kept
		// metazone passes the check for it.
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

		// The given list's contents are replaced, so the caller's list is changed.
		list.clear();
		list.addAll(filteredList);
	}

	/**
	 * Returns true if data exists for the given data type, false if not
	 */
	public boolean hasData(int igdType) {
		// Types with a list object answer through it; the others are checked against the
		// collections held here.
		InterpList interpList = getInterpList(igdType);
		if (interpList != null) return interpList.hasData();
		switch (igdType) {
			case IGDInterval.IGD_LITHOSTRAT:
			case IGDInterval.IGD_CHRONOSTRAT:
			case IGDInterval.IGD_BIOZONE:
				return !getIGDList(igdType, 0).isEmpty();
			case IGDInterval.IGD_ENVIRONMENT:
				return !envs.isEmpty();
			case IGDInterval.IGD_ALLBSCOMMENTS:
				return !comments.isEmpty();
			case IGDInterval.IGD_EVENT:
				synchronized (events) {
					return !events.isEmpty();
				}
			case IGDInterval.IGD_SQPICK:
				assert (false);
				return false;
			// Only type 0 interval comments are considered.
			case IGDInterval.IGD_INTCOMMENTS: return !getIntcoms().isEmpty();
		}
		System.out.println("WellInterp.hasData: Given data type did not match");
		return false;
	}

	/**
	 * Return true if WellInterp contains any data
	 * @return true if WellInterp contains data
	 */
	public boolean hasData() {
		// True when any list, zone type, interval comment type, curve, environment, comment or
		// event holds data.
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
		// Works on a copy, so filtering leaves the model's list unchanged.
		List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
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
	    // With hier 0 this is the same as the two-argument getIGDList.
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
		
		// Collects distinct positive scheme IDs from the picks, in first-seen order, and loads one
		// scheme per ID.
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
		// Only the first environment interval's scheme is consulted.
		if(envs==null || envs.isEmpty()) return null;
		return sbdb.getEnvScheme(envs.get(0).getSchID());
	}

	/**
	 * Gets a list of different environmental schemes used by the interval envs for this well
	 * @return List of env schemes found for this well
	 */
	public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
		sbdb.getEnvSchemes();
		List<EnvScheme> list = new LinkedList<EnvScheme>();
		// One scheme per distinct positive scheme ID, in interval order; IDs the database cannot
		// resolve are skipped.
		for (IGDIntervalEnv env : this.getEnvs()) {
			if (env.getSchID() > 0) {
				boolean found = false;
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
		// Sequence schemes come from the picks; other types from the schemes of stored zones,
		// without duplicates.
		if (igdType==IGDInterval.IGD_SEQUENCE) return this.getSequenceSchemes();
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

	public Set<Integer> getBiozoneSchemes(Discipline disc) throws SQLException {
		List<IGDScheme> schemes = getIGDSchemes(IGDInterval.IGD_BIOZONE);
		// A non-null discipline removes schemes of any other discipline; null keeps all.
		if (disc != null) {
			ListIterator<IGDScheme> it = schemes.listIterator();
			while (it.hasNext()) {
				IGDScheme scheme = it.next();
				if (scheme.getDiscipline() != disc) {
					it.remove();
				}
			}
		}

		Set<Integer> IDs = new HashSet<>();
		for (IGDScheme scheme : schemes) {
			IDs.add(scheme.getID());
		}
		return IDs;
	}

	boolean sampleIsUsed(int sampOrDonorID, Set dataTypes) throws SBException {
		// Sample ID 0 never counts as used.
		if (sampOrDonorID == 0) {
			return false;
		}

		// A sample is used when it is the top or base of a comment of the type's discipline, of a
		// zone of the type, or of an environment interval. Data types with no case here are
		// ignored.
		for (Object dataType : dataTypes) {
			int columnType = (Integer) dataType;
			switch (columnType) {
				case SBdb.DTMICROBS:
				case SBdb.DTNANNOBS:
				case SBdb.DTPALYBS:
				case SBdb.DTMACROBS:
					if (sampleInComments(sampOrDonorID, SBdb.dt2discID(columnType))) {
						return true;
					}
					break;
				case SBdb.DTCHRONO:
				case SBdb.DTBIOZONE:
				case SBdb.DTLITHOSTRAT:
					if (sampleInIGD(sampOrDonorID, IGDInterval.dType2IGDtype(columnType))) {
						return true;
					}
					break;
				case SBdb.DTENV:
					if (sampleInEnv(sampOrDonorID)) {
						return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Only comments, zones and environments are written; other data types are skipped without a
	 * message.
	 */
	void writeDEX(FileWriter out, char units, String eol, Set dataTypes) throws IOException, SBException, SQLException {
		Iterator en = dataTypes.iterator();
		while (en.hasNext()) {
			int columnType = (Integer) en.next();
			switch (columnType) {
				case SBdb.DTMICROBS:
				case SBdb.DTNANNOBS:
				case SBdb.DTPALYBS:
				case SBdb.DTMACROBS:
					writeDEXComments(out, eol, SBdb.dt2discID(columnType));
					break;
				case SBdb.DTCHRONO:
				case SBdb.DTBIOZONE:
				case SBdb.DTLITHOSTRAT:
					writeDEXIGDIntervals(out, units, eol, IGDInterval.dType2IGDtype(columnType));
					break;
				case SBdb.DTENV:
					writeDEXEnvIntervals(out, units, eol);
					break;
			}
		}
	}

	/**
	 * Writes the interpretation ID, then each requested data type, and returns the user IDs that
	 * the written items report. Interval comments, events and the curve add none.
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, char units, int ind, Set<Integer> dataTypes) throws IOException,
			SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();

		String indStrg = SB.getXMLIndent(ind);
		out.write(indStrg +
				"<WellInterpretationID>" + interpID + "</WellInterpretationID>" + '\n');

		Iterator it = dataTypes.iterator();
		while (it.hasNext()) {
			int dataType = (Integer) it.next();

			// Types with a list object are written by that list, using the discipline derived from
			// the data type.
			InterpList interpList = getInterpListWithDataType(dataType);
			if (interpList != null) {
				userIDs.addAll(interpList.writeXML(out, ind, Discipline.getDisc(SBdb.dt2discID(dataType)), units));
				continue;
			}
			switch (dataType) {
				case SBdb.DTMICROBS:
				case SBdb.DTNANNOBS:
				case SBdb.DTPALYBS:
				case SBdb.DTMACROBS:
					userIDs.addAll(writeXMLComments(out, ind, SBdb.dt2discID(dataType),units));
					break;
				case SBdb.DTCHRONO:
				case SBdb.DTBIOZONE:
				case SBdb.DTLITHOSTRAT:
					userIDs.addAll(writeXMLIGDIntervals(out, units, ind, IGDInterval.dType2IGDtype(dataType)));
					break;
				case SBdb.DTENV:
					userIDs.addAll(writeXMLEnvIntervals(out, ind, units));
					break;
				case SBdb.DTINTCOM:
					writeXMLIntcom(out, ind, units);
					break;
				case SBdb.DTEVENTS:
					synchronized (events) {
						for (WellEvent event : events) {
							event.writeXML(out, ind, units);
						}
					}
					break;
				case SBdb.DTQSLOC:
					writeXMLloc(out, ind, units);
					break;
				case SBdb.DTSQPICK:
				case SBdb.DTFAULTS:
					assert false;
					break;
				// Interpreted types with no XML form are reported; others pass silently.
				default:
					if (SBdb.isInterpDataType(dataType)) {
						System.out.println("WellInterp.writeXML:Cannot write XML for data type: " + dataType);
					}
			}
		}
		return userIDs;
	}

	/**
	 * Create from XML
	 */
	WellInterp(SBdb db, WsWell well, Element xml, Set<Integer> dataTypes)
			throws SQLException, SBException, ParseException {
		// Builds a workspace instance from an XML element. The lists are created first and the
		// children parsed after them. Each kind of data found adds its data type to dataTypes, so
		// the caller learns what the file held.
		sbdb = db;

		String strg;
		// A missing ID trips the assertion and falls back to 0.
		if ((strg = xml.getChildTextNormalize("WellInterpretationID")) != null) {
			interpID = Integer.parseInt(strg);
		} else {
			assert (false);
			interpID = 0;
		}

		// Interpretation attributes
		interp = db.getInterp(interpID);
		// An unknown interpretation is added to the database using the element's Description
		// attribute.
		if (interp == null) {
			try {
				interp = (db.addInterp(xml.getAttributeValue("Description"), interpID));
			} catch (InvalidFieldException ife) {
				throw new SBException("Unexpected InvalidFieldException: " + ife.getMessage(), ife);
			}
		}

		sqpickList = new SQPickList(interpID, this);
		faultList = new FaultList(interpID, this);

		// Zonation intervals
		zones.put(IGDInterval.IGD_CHRONOSTRAT, new LinkedList<>());
		zones.put(IGDInterval.IGD_LITHOSTRAT, new LinkedList<>());
		zones.put(IGDInterval.IGD_BIOZONE, new LinkedList<>());

		// Faults and picks parse their own children from the same element.
		for (InterpList interpList : getInterpLists()) {
			interpList.parseXML(xml, sbdb, well, dataTypes);
		}

		// Biostratigraphic comments
		Iterator it = xml.getContent(new ElementFilter("BiostratigraphicComment")).iterator();
		while (it.hasNext()) {
			Biocom biocom = Biocom.parse(db, well, (Element) it.next(), dataTypes);
			// Comments with empty text are dropped, matching the writer, which skips blank text.
			if (biocom.getText() != null && biocom.getText().length() > 0) {
				comments.add(biocom);
			}
		}

		// Zonation intervals
		it = xml.getContent(new ElementFilter("IGDInterval")).iterator();
		while (it.hasNext()) {
			IGDIntervalZone zone = new IGDIntervalZone(db, well, (Element) it.next());
			// The zone's data type is recorded before it is inserted; an unknown zone type throws
			// in insertZone.
			dataTypes.add(IGDInterval.igdType2dType(zone.getIGDType()));
			insertZone(zone);
		}

		// Environmental intervals
		it = xml.getContent(new ElementFilter("EnvironmentInterval")).iterator();
		while (it.hasNext()) {
			try {
				IGDIntervalEnv env = IGDIntervalEnv.parse(db, well, (Element) it.next());
				dataTypes.add(SBdb.DTENV);
				insertEnv(env);
			} catch (IllegalStateException | SBException ex) {
				// An environment interval that fails to parse is logged and skipped.
				LOGGER.log(Level.WARNING, "Error parsing environment interval: " + well.getWellName() + "," + toString());
			}
		}

		// Interval comments
		it = xml.getContent(new ElementFilter("IntervalComment")).iterator();
		while (it.hasNext()) {
			Intcom intcom = new Intcom(db, (Element) it.next());
			dataTypes.add(SBdb.DTINTCOM);
			// The type's list is created before the comment is inserted.
			getIntcoms(intcom.getIGDType());
			insert(intcom);
		}

		// Locations
		Element el; // Assume at most one location per interpretation
		// Only the first LOC child is read.
		if ((el = xml.getChild("LOC")) != null) {
			loc = new LOC(db, el);
			dataTypes.add(SBdb.DTQSLOC);
		}

		// Events
		it = xml.getContent(new ElementFilter("WellEvent")).iterator();
		while (it.hasNext()) {
			WellEvent.Builder eventBuilder = WellEvent.parse(db, well, (Element) it.next());
			dataTypes.add(SBdb.DTEVENTS);
			// Events are inserted in sort order; a duplicate with positive IDs throws.
			insertEvent(eventBuilder.build(db));
		}
	}

	/**
	 * Writes only comments of the given discipline.
	 */
	void writeDEXComments(FileWriter out, String eol, char discID) throws IOException, SBException, SQLException {
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				comment.writeDEX(out, eol);
			}
		}
	}

	private LinkedList<Integer> writeXMLComments(BufferedWriter out, int indent, char discID, char units)
			throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				// Comments whose text is blank after trimming are not written.
				if (!comment.getText().trim().isEmpty()) {
					userIDs.addAll(comment.writeXML(out, indent, units));
				}
			}
		}
		return userIDs;
	}

	void writeXMLIntcom(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		// Nothing is written unless the type 0 list exists; when it does, every type's comments
		// are written.
		if (intcoms.get(0) == null) {
			return;
		}
		for (int i : intcoms.keySet()) {
			for (Intcom intcom : intcoms.get(i)) {
				intcom.writeXML(out, indent, units);
			}
		}

	}

	void writeXMLloc(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		// Nothing is written when there is no curve.
		if (loc == null) {
			return;
		}
		loc.writeXML(out, indent, units);
	}

	private boolean sampleInComments(int sampOrDonorID, char discID) throws SBException {
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				// A comment of the discipline without a top sample is an error; otherwise either
				// end may match the ID.
				if (comment.getTopSample() == null) {
					throw new SBException("Sample null in comment : " + comment);
				} else if (comment.getTopSample().getSampID() == sampOrDonorID ||
						(comment.getBaseSample() != null && comment.getBaseSample().getSampID() == sampOrDonorID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each interval is followed by the end-of-line string.
	 */
	void writeDEXIGDIntervals(FileWriter out, char units, String eol, int igdType) throws IOException, SBException, SQLException {
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			zone.writeDEX(out, eol, units, SB.df);
			out.write(eol);
		}
	}

	/**
	 * Collects the user IDs reported by each zone as it is written.
	 */
	LinkedList<Integer> writeXMLIGDIntervals(BufferedWriter out, char units, int ind, int igdType) throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();

		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			userIDs.addAll(zone.writeXML(out, ind, units, sbdb));
		}
		return userIDs;
	}

	void writeDEXEnvIntervals(FileWriter out, char units, String eol) throws IOException, SBException, SQLException {
		for (IGDIntervalEnv env : envs) {
			env.writeDEX(out, eol, units, SB.df);
			out.write(eol);
		}
	}

	/**
	 * Collects the user IDs reported by each environment interval.
	 */
	LinkedList<Integer> writeXMLEnvIntervals(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {

		LinkedList<Integer> userIDs = new LinkedList<>();

		for (IGDIntervalEnv env : envs) {
			userIDs.addAll(env.writeXML(out, indent, units));
		}
		return userIDs;
	}

	/**
	 * Matches the top sample ID, or a non-null base's ID, of any zone of the type.
	 */
	boolean sampleInIGD(int sampOrDonorID, int igdType) throws SBException {
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			if (zone.topSample.getSampID() == sampOrDonorID ||
					(zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches either end of an environment interval by sample ID.
	 */
	private boolean sampleInEnv(int sampOrDonorID) throws SBException {
		for (IGDIntervalEnv zone : envs) {
			if (zone.topSample.getSampID() == sampOrDonorID ||
					(zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * For aggregate data status
	 */
	void refreshDataRange(int wellID, int dType, DTMonitor monitor)
			throws SQLException, SBException {
		// Sets the monitor's depth range for one data type from the in-memory depths and a
		// database query, both passed to Well.refreshRange.
		monitor.setStatus(DTMonitor.UNKNOWN);

		List<Double> depths = new ArrayList<>();
		String sql = null;
		// Most queries return four extremes; the curve query returns only min and max, so it
		// clears this flag.
		boolean fourDepths = true;
		switch (dType) {
			case SBdb.DTMICROBS:
			case SBdb.DTNANNOBS:
			case SBdb.DTPALYBS:
			case SBdb.DTMACROBS:
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				// Comments contribute their sample's depth; the query joins samples to comment
				// rows by top sample.
				for (Biocom comment : comments) {
					if (comment.getDiscipline() == disc) {
						depths.add(comment.getSample().getDepth());
					}
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("BCMMNTS") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.usamp_id AND s.well_id=b.well_id AND b.disc_id='" +
						disc.getChar() + "' AND interp_id=" + interpID;
				break;
			case SBdb.DTCHRONO:
			case SBdb.DTBIOZONE:
			case SBdb.DTLITHOSTRAT:
				int igdType = IGDInterval.dType2IGDtype(dType);
				// Zones contribute both ends, and the query joins samples on either the top or the
				// base ID.
				for (IGDIntervalZone zone : getIGDList(igdType)) {
					depths.add(zone.getTopSample().getDepth());
					depths.add(zone.getBaseSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," +
						sbdb.DBTableName((igdType == IGDInterval.IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD") +
						" i WHERE s.well_id=" + wellID + " AND i.well_id=" + wellID +
						" AND i.igd_type=" + igdType + " AND" +
						" (s.samp_id=i.top_id OR s.samp_id=i.base_id) AND interp_id=" + interpID;
				break;
			case SBdb.DTSQPICK:
				for (SQPick pick : getSQPicks()) {
					depths.add(pick.getSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("SQPICK") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			case SBdb.DTENV:
				for (IGDIntervalEnv env : envs) {
					depths.add((env.getTopSample()).getDepth());
					depths.add((env.getBaseSample()).getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("IGD_ENV") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.top_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			case SBdb.DTEVENTS:
				for (WellEvent event : events) {
					depths.add((event.getSample()).getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("EVENTS") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			case SBdb.DTQSLOC:
				if (loc != null) {
					depths.add(loc.getTopDepth());
					depths.add(loc.getBaseDepth());
				}
				sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + sbdb.DBTableName("LOCNODE") +
						" WHERE well_id=" + wellID + " AND interp_id=" + interpID;
				fourDepths = false;
				break;
			case SBdb.DTINTCOM:
				// Only type 0 interval comments count, in memory and in the query.
				if (intcoms.get(0) != null) {
					for (Intcom intcom : intcoms.get(0)) {
						depths.add(intcom.getTopDepth());
						depths.add(intcom.getBaseDepth());
					}
				}
				sql = "SELECT max(top_depth) as maxtop,max(base_depth) as maxbot," +
						"min(base_depth) as minbot,min(top_depth) as mintop FROM " +
						sbdb.DBTableName("INTCMMNTS") +
						" WHERE well_id=" + wellID + " AND interp_id=" + interpID + " AND igd_type=0";
				break;
			case SBdb.DTFAULTS:
				for (Fault fault : getFaults()) {
					depths.add((fault.getSample()).getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("FAULTS") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			// Sample ages have no in-memory list, so only the query is used.
			case SBdb.DTSAMPLEAGE:
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("SBSSR") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			default:
				throw new SBException("No status for data type: " + dType);
		}
		// Every case above sets sql.
		if (sql != null) {
			Well.refreshRange(sbdb, monitor, depths, fourDepths, sql);
		}

		// No data found leaves the range at its sentinel values
		if (monitor.getDepthFrom() > 99990.0 &&
				monitor.getDepthTo() < -99990.0) {
			// When the range is still at its sentinel values, the monitor reports no data and a
			// zero range.
			monitor.setDepthFrom(0.0);
			monitor.setDepthTo(0.0);
			monitor.setHasData(false);
		}
	}

	/**
	 * Appends schemes used by the requested data types to the caller's lists, skipping IDs already
	 * present and zones or intervals with no scheme.
	 */
	void getIGDschemes(List dataTypes, List igdSchemes, List envSchemes) throws SBException, SQLException {

		for (Object dataType : dataTypes) {
			int columnType = (Integer) dataType;
			switch (columnType) {
				case SBdb.DTCHRONO:
				case SBdb.DTBIOZONE:
				case SBdb.DTLITHOSTRAT:
				case SBdb.DTSEQUENCE:
					List igdList = getIGDList(IGDInterval.dType2IGDtype(columnType), 0);

					for (Object o : igdList) {
						IGDIntervalZone zone = (IGDIntervalZone) o;
						if (zone.getSchID() > 0) {
							boolean found = false;
							for (Object igdScheme : igdSchemes) {
								IGDScheme scheme = (IGDScheme) igdScheme;
								if (scheme.getSchID() == zone.getSchID()) {
									found = true;
									break;
								}
							}
							// A scheme that fails to load is rethrown with the zone named.
							if (!found) {
								try {
									igdSchemes.add(new IGDScheme(sbdb, zone.getSchID()));
								} catch (SBException sb) {
									sb.printStackTrace();
									throw new SBException("Zone: " + zone + ", " + sb.getMessage());
								}
							}
						}
					}
					break;
				case SBdb.DTENV:
					for (Object objEnv : envs) {
						IGDIntervalEnv env = (IGDIntervalEnv) objEnv;
						if (env.getSchID() > 0) {
							boolean found = false;
							for (EnvScheme scheme : (List<EnvScheme>) envSchemes) {
								if (scheme.getID() == env.getSchID()) {
									found = true;
									break;
								}
							}
							if (!found) {
								envSchemes.add(new EnvScheme(sbdb, env.getSchID()));
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Drops loaded data of one type from memory only; no database rows change.
	 */
	void unloadData(int dType) throws SBException {
		InterpList interpList = getInterpListWithDataType(dType);
		if (interpList != null) {
			interpList.unload(Discipline.getDisc(SBdb.dt2discID(dType)));
		}

		switch (dType) {
			case SBdb.DTMICROBS:
			case SBdb.DTNANNOBS:
			case SBdb.DTPALYBS:
			case SBdb.DTMACROBS:
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				for (Iterator<Biocom> it = comments.iterator(); it.hasNext(); ) {
					Biocom biocom = it.next();
					if (biocom.getDiscipline() == disc) {
						it.remove();
					}
				}
				break;
			case SBdb.DTCHRONO:
			case SBdb.DTBIOZONE:
			case SBdb.DTLITHOSTRAT:
				List<IGDIntervalZone> list = getIGDList(IGDInterval.dType2IGDtype(dType));
				if (list != null) {
					list.clear();
				}
				// Zone and environment types also drop their interval comments, and the key is
				// removed so getIntcoms recreates an empty list later.
				if (intcoms.get(IGDInterval.dType2IGDtype(dType)) != null) {
					intcoms.remove(IGDInterval.dType2IGDtype(dType));
				}
				break;
			case SBdb.DTENV:
				envs.clear();
				if (intcoms.get(IGDInterval.IGD_ENVIRONMENT) != null) {
					intcoms.remove(IGDInterval.IGD_ENVIRONMENT);
				}
				break;
			case SBdb.DTEVENTS:
				synchronized (events) {
					events.clear();
				}
				break;
			case SBdb.DTQSLOC:
				loc = null;
				break;
			// Interval comments of every type are dropped.
			case SBdb.DTINTCOM:
				intcoms.clear();
				break;
			case SBdb.DTFAULTS:
			case SBdb.DTSQPICK:
				break;
		}
	}

	public Intcom addIntcom(Well well, Intcom.Builder builder) throws InvalidFieldException, SQLException, SBException {
		// Overlap is checked before permission. Connected, the comment is built for this well and
		// interpretation; in a workspace only in memory.
		checkOverlap(builder, null);
		Intcom intcom;
		if (sbdb.isConnected()) {
			if (!well.canWrite(sbdb, null)) {
				throw new SBException(well.getDeniedReason(sbdb, "add interval comment", "well", true));
			}
			intcom = builder.build(well.getWellID(), interpID);
		} else {
			intcom = builder.build();
		}
		insert(intcom);
		setChanged();
		return intcom;
	}

    
    /**
     * Builds the replacement from the original's type with the new depths and text, checks it
     * against the others, deletes the original row, builds and stores the new one, and swaps them
     * in memory.
     */
    public Intcom updateIntcom(Intcom original, int wellID, double topDepth,
            double baseDepth, String comment)
            throws InvalidFieldException, SQLException, SBException {

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "update interval comment", "well", true));
        }

        Intcom.Builder builder = new Intcom.Builder(sbdb, original.getIGDType(),
                topDepth)
                .baseDepth(baseDepth)
                .comments(comment);

        checkOverlap(builder, original);

        original.delete(wellID, interpID);

        Intcom intcom = builder.build(wellID, interpID);

        intcoms.get(original.getIGDType()).remove(original);

        insert(intcom);

        setChanged();

        return intcom;
    }

    public void deleteIntcoms(int wellID, Collection<Intcom> toDelete)
            throws SQLException, SBException {

        // Rows and the audit line only when connected; memory is updated either way.
        if (sbdb.isConnected()) {

            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(
                        sbdb, "delete interval comments", "well", true));
            }

            for (Intcom intcom : toDelete) {
                intcom.delete(wellID, interpID);
            }

            sbdb.updateAuditTrail("INTCOM",
                    "DELETE "
                    + toDelete.size()
                    + " from "
                    + sbdb.getWell(wellID)
                    + " (" + sbdb.getInterp(interpID) + ")");
        }

        for (Intcom intcom : toDelete) {
            intcoms.get(intcom.getIGDType()).remove(intcom);
        }
        setChanged();
    }

        /**
         * Deletes every interval comment of this well and interpretation and empties the whole
         * map; deleteLinkData checks permission first.
         */
        private void deleteIntcoms(int wellID) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS")
                + " WHERE interp_id=" + interpID
                + " AND well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        intcoms.clear();
        setChanged();
    }

    /**
     * Returns formatted string containing stratigraphy (formation, and bioZones).
     */
    String getStratigraphy(double depth) throws SBException {
        // Returns the chronostratigraphic zone containing the depth, followed by one biozone per
        // scheme, joined by ", ".
        String strat = "";

        int hier = 0;

        synchronized (zones) {

            // Among chronostratigraphic zones whose range includes the depth, the one with the
            // highest hierarchy number wins; ties keep the first in list order. For example, hier
            // 1 and hier 2 zones both containing the depth give the hier 2 name.
            for (IGDIntervalZone zone : zones.get(IGDInterval.IGD_CHRONOSTRAT)) {

                if (zone.getTopSample().getDepth() <= depth
                        && zone.getBaseSample().getDepth() >= depth
                        && zone.getHier() > hier) {
                    strat = zone.toString();
                    hier = zone.getHier();
                }
            }

            hier = 0;

            Map<Integer, Integer> hierMap = new HashMap<>();

            Map<Integer, String> bzStringMap = new HashMap<>();

            // The same rule is applied per biozone scheme, using hierMap for each scheme's best
            // hierarchy so far.
            for (IGDIntervalZone zone : zones.get(IGDInterval.IGD_BIOZONE)) {

                hier = hierMap.get(zone.getSchID()) != null
                        ? hierMap.get(zone.getSchID()) : 0;

                if (zone.getTopSample().getDepth() <= depth
                        && zone.getBaseSample().getDepth() >= depth
                        && zone.getHier() > hier) {
                    bzStringMap.put(zone.getSchID(), zone.toString());
                    hierMap.put(zone.getSchID(), zone.getHier());
                }
            }

            // HashMap order is unspecified, so biozone names from several schemes may appear in
            // any order.
            for (String bzString : bzStringMap.values()) {

                if (!strat.isEmpty()) {
                    strat = strat + ", ";
                }

                strat = strat + bzString;
            }
        }

        return strat;
    }

    /**
     * Called on the database instance with a workspace instance. For each data type it stores that
     * type's workspace data here.
     */
    void store(WellInterp wellInterp, int wellID, Set<Integer> dataTypes,
            SBdb ws)
            throws SBException, SQLException {

        for (int dType : dataTypes) {

            switch (dType) {

                // Comment data types
                case SBdb.DTMICROBS:
                case SBdb.DTNANNOBS:
                case SBdb.DTPALYBS:
                case SBdb.DTMACROBS:
                    storeComments(wellInterp, wellID, SBdb.dt2discID(dType));
                    break;
                // Interval data types
                case SBdb.DTCHRONO:
                case SBdb.DTBIOZONE:
                case SBdb.DTLITHOSTRAT:
                    storeZones(
                            wellInterp.getIGDList(IGDInterval.dType2IGDtype(dType)),
                            wellID, dType);
                    break;
                // Sequences cannot be stored this way.
                case SBdb.DTSEQUENCE:
                    throw new SBException(
                            "Attempt by wellInterp to store DTSEQUENCE type");
                case SBdb.DTSQPICK:
                    storeSqpicks(wellInterp, wellID);
                    break;
                case SBdb.DTENV:
                    storeEnvs(wellInterp.getEnvs(), wellID);
                    break;
                case SBdb.DTEVENTS:
                    storeEvents(wellInterp, wellID, ws);
                    break;
                case SBdb.DTQSLOC:
                    storeLOC(wellInterp, wellID);
                    break;
                case SBdb.DTINTCOM:
                    storeIntcom(wellInterp, wellID, dataTypes);
                    break;
                case SBdb.DTFAULTS: {
                    faultList.store(wellInterp.faultList, wellID, null, sbdb);
                }
                break;
                // Sample ages need nothing from this class.
                case SBdb.DTSAMPLEAGE:
                    break;
                   
                // An interpreted type with no case trips the assertion and is printed.
                default:
                    if (SBdb.isInterpDataType(dType)) {
                        assert false;
                        System.out.println("Cannot store interpeted data type: "
                                + dType);
                    }
            }
        }
    }

    /**
     * Needs write permission and a live connection. For each workspace comment of the discipline,
     * a functionally equivalent database comment is updated when the workspace copy is partly
     * stored, and a comment with no equivalent is copied, stored and inserted.
     */
    public void storeComments(WellInterp wsWellInterp, int wellID,
            char discID) throws SBException, SQLException {

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "store comments", "well", true));
        }

        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to store comments "
                    + "in workspace");
        }

        for (Biocom wsBiocom : wsWellInterp.getComments()) {

            if (wsBiocom.getDiscID() == discID) {

                Biocom dbBiocom = null;

                for (Biocom db : comments) {
                    if (wsBiocom.isFuncEquivalent(db)) {
                        dbBiocom = db;
                        break;
                    }
                }

                if (dbBiocom != null) {
                    // Constructs and updates database copy
                    if (wsBiocom.getStatus() == Biocom.PARTSTORED) {

                        Biocom dbNewBiocom = Biocom.copyToDatabase(
                                wsBiocom, sbdb);

                        dbBiocom.update(dbNewBiocom, wellID, interpID);

                        setChanged();
                    }

                } else {
                    // New comment in WellInterp
                    dbBiocom = Biocom.copyToDatabase(wsBiocom, sbdb);

                    // The workspace copy is marked stored once its database twin has been saved.
                    dbBiocom.store(wellID, interpID);

                    insertBiocom(dbBiocom);

                    wsBiocom.status = Biocom.STORED;

                    setChanged();
                }
            }
        }
    }

    /**
     * Stores workspace zones in the database, updating changed ones and
     * adding new ones after an overlap check.
     *
     * @param wsZones
     * @param wellID
     * @param dType
     * @throws SBException
     * @throws SQLException
     */
    public void storeZones(List<IGDIntervalZone> wsZones, int wellID,
            int dType)
            throws SBException, SQLException {

        // Existing zones that match a workspace zone are updated straight away, during the scan.
        // New zones are held back until every one has passed the overlap check, and only then are
        // they stored and inserted.
        assert sbdb.isConnected();

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "store intervals", "well", true));
        }

        List<IGDIntervalZone> toStore = new LinkedList<>();

        // The check list starts with the stored zones of the type and grows with each accepted new
        // zone, so new zones are also checked against each other.
        List<IGDIntervalZone> toCheck = new LinkedList<>(getIGDList(IGDInterval.dType2IGDtype(dType)));

        for (IGDIntervalZone wsZone : wsZones) {

            IGDIntervalZone dbZone = null;

            for (IGDIntervalZone db : getIGDList(IGDInterval.dType2IGDtype(dType))) {
                if (wsZone.isFuncEquivalent(db)) {
                    dbZone = db;
                    break;
                }
            }

            if (dbZone != null) {
                // Zone exists - check if it has been changed
                if (wsZone.getStatus() == SbugsStatus.PARTSTORED) {
                    // A workspace zone that is only partly stored brings its changes to the
                    // matching database zone and is marked stored.
                    dbZone.update(wsZone, wellID, interpID);
                    wsZone.status = IGDInterval.STORED;
                    setChanged();
                }
                // else nothing changed: pass

            } else {
                // Copy wsZone to database

                dbZone
                        = new IGDIntervalZone(sbdb, wsZone);

                try {
                    // New zones must not overlap and must agree on boundary types where they
                    // touch; a failure becomes an SBException.
                    checkOverlap(toCheck, IGDIntervalZone.Builder.copyOf(dbZone),
                            null, true);

                } catch (InvalidFieldException e) {
                    throw new SBException(e.getMessage());
                }

                toCheck.add(dbZone);

                toStore.add(dbZone);
            }
        }

        // All new zones are stored first and only then inserted into memory.
        for (IGDIntervalZone zone : toStore) {
            zone.store(wellID, interpID);
            zone.status = IGDInterval.STORED;
        }

        for (IGDIntervalZone zone : toStore) {
            insertZone(zone);
            setChanged();
        }
    }

    /**
     * Same pattern as storeZones for environment intervals: equivalents are updated during the
     * scan, new intervals are checked for overlap against the stored ones and each other, then
     * stored under one statement and inserted.
     */
    public void storeEnvs(List<IGDIntervalEnv> envs, int wellID)
            throws SBException, SQLException {

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "store comments", "well", true));
        }

        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to store comments "
                    + "in workspace");
        }

        List<IGDIntervalEnv> toStore = new LinkedList<>();

        List<IGDIntervalEnv> toCheck = new ArrayList<>();

        if (this.envs != null) {
            toCheck.addAll(this.envs);
        }

        for (IGDIntervalEnv wsZone : envs) {

            IGDIntervalEnv dbZone = null;

            for (IGDIntervalEnv db : getEnvs()) {
                if (wsZone.isFuncEquivalent(db)) {
                    dbZone = db;
                    break;
                }
            }

            if (dbZone != null) {
                // Zone exists - check if it has been changed
                if (wsZone.getStatus() == SbugsStatus.PARTSTORED) {
                    dbZone.update(wsZone, wellID, interpID);
                    wsZone.status = IGDInterval.STORED;
                    setChanged();
                }
                // else nothing changed: pass

            } else {
                // Copy wsZone to database

                dbZone = new IGDIntervalEnv(sbdb, wsZone);

                try {
                    checkOverlap(toCheck, IGDIntervalEnv.Builder.copyOf(dbZone),
                            null, true);

                } catch (InvalidFieldException e) {
                    throw new SBException(e.getMessage());
                }

                toCheck.add(dbZone);

                toStore.add(dbZone);
            }
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            for (IGDIntervalEnv zone : toStore) {
                zone.store(stmt, wellID, interpID);
                zone.status = IGDInterval.STORED;
            }
        }

        for (IGDIntervalEnv zone : toStore) {
            insertEnv(zone);
            setChanged();
        }
    }

    void storeIntcom(WellInterp wsWellInterp, int wellID,
            Set<Integer> dataTypes)
            throws SBException, SQLException {

        // Type 0 is always stored; other types only when their data type is among those requested
        // and the workspace has a list for them.
        for (int igdType : intcomIgdTypes) {

            if (igdType != 0 && !dataTypes.contains(IGDInterval.igdType2dType(igdType))) {
                continue;
            }

            if (wsWellInterp.intcoms.get(igdType) == null) {
                continue;
            }

            // Make certain interp has been updated
            getIntcoms(igdType);

            for (Intcom ws : wsWellInterp.intcoms.get(igdType)) {

                Intcom dbIntcom = null;

                for (Intcom db : intcoms.get(igdType)) {

                    // Comments match on sort entry. A match is not updated, only reported;
                    // unmatched comments are copied, stored and inserted.
                    if (db.getSortEntry().equals(ws.getSortEntry())) {
                        dbIntcom = db;
                        break;
                    }
                }

                if (dbIntcom != null) {
                    System.out.println("WellInterp.storeIntcom:attempt to udpate");

                } else {
                    dbIntcom = new Intcom(ws, sbdb);

                    dbIntcom.store(wellID, interpID);

                    insert(dbIntcom);

                    setChanged();
                }
            }
        }
    }

    /**
     * The pick list stores the workspace picks itself.
     */
    void storeSqpicks(WellInterp wsWellInterp, int wellID)
            throws SBException, SQLException {
        sqpickList.store(wsWellInterp.sqpickList, wellID, null, sbdb);
    }

    /**
     * Needs write permission and a live connection. Events with a functional equivalent here are
     * left alone. Each new event is rebuilt with database links and inserted under the list lock.
     */
    public void storeEvents(WellInterp wsWellInterp, int wellID,
            SBdb ws) throws SBException, SQLException {

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "store events", "well", true));
        }

        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy WellEvent "
                    + "to datavase when not connected");
        }

        synchronized (events) {

            for (WellEvent wsEvent : wsWellInterp.events) {

                WellEvent dbEvent = null;

                for (WellEvent dbE : events) {
                    if (wsEvent.isFuncEquivalent(dbE)) {
                        dbEvent = dbE;
                        break;
                    }
                }

                if (dbEvent != null) {
                    System.out.println("WellInterp.storeEvents:attempt to udpate");

                } else {

                    // A workspace event whose SBEvent has no database link cannot be stored and is
                    // skipped.
                    if (wsEvent.getEvent().getLink() == null) {
                        System.out.println("WellInterp.storeEvents:Can't store unlinked event: "
                                + wsEvent);
                        continue;
                    }

                    // The audit, sample, event and analyst are swapped for their database
                    // counterparts before the event is built for this well and interpretation.
                    WellEvent.Builder builder = WellEvent.Builder.copyOf(wsEvent);

                    builder.audit(new Audit(sbdb, ws, wsEvent.getAudit()));

                    builder.sample(wsEvent.getSample().getLink());

                    builder.event(wsEvent.getEvent().getLink());

                    if (wsEvent.getAnalyst() > 0) {
                        builder.analyst(ws.getUser(wsEvent.getAnalyst()).getLink().getUsrID());
                    }

                    WellEvent event = builder.build(sbdb, wellID, interpID);

                    insertEvent(event);
                }
            }
        }
    }

    void storeLOC(WellInterp wsWellInterp, int wellID)
            throws SBException, SQLException {

        // Nothing is stored when the workspace has no curve, and an equal curve is left as it is.
        if (wsWellInterp.loc == null) {
            return;
        }

        if (this.loc == null) {

            this.loc = new LOC(wsWellInterp.loc, sbdb);

        } else {

            if (wsWellInterp.loc.equals(this.loc)) {
                // Unchanged
                return;
            }
            // Changed - replace the stored copy
            this.loc.delete(wellID, interpID);
            // A changed curve replaces the stored one by deleting it and storing a fresh copy.
            loc = new LOC(wsWellInterp.loc, sbdb);
        }

        loc.store(wellID, interpID);

        setChanged();
    }

    public void updateSQPickStatus(DTMonitor monitor, Well link,
            char wellUnits) throws SBException, SQLException {

        // Status starts as UNKNOWN and is merged with each pick's status, and hasData is set when
        // any pick exists.
        if (monitor == null) {
            throw new SBException("Data type monitor null in updateSQPickStatus");
        }

        monitor.setStatus(SbugsStatus.UNKNOWN);

        for (SQPick pick : getSQPicks()) {

            monitor.setHasData(true);

            // Compare against the linked well's picks when there is one
            if (link != null && link.getWellID() != 0) {
                // Each pick is compared with the linked well's picks when the link has a non-zero
                // ID, and with this instance's picks otherwise.
                pick.updateStatus(link.getInterp(interpID).getSQPicks());
            } else {
                pick.updateStatus(getSQPicks());
            }

            monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
                    pick.getStatus()));
        }
    }

    public void copy(InterpItem item, Well wellCopy, WellInterp newWellInterp)
            throws SQLException, SBException, InvalidFieldException {

        // The target interpretation's list does the copy; permission is checked on the target
        // well.
        InterpList interpList = newWellInterp.getInterpList(item);

        if (!wellCopy.canWrite(sbdb, null)) {
            throw new SBException(wellCopy.getDeniedReason(sbdb,
                    "copy " + interpList.getItemDescriptor(),
                    "well", true));
        }

        // Copying into the same interpretation is refused.
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to copy "
                    + interpList.getItemDescriptor()
                    + ": new version is the same as original version");
        }

        interpList.insertStoredCopy(
                item, wellCopy.getWellID(),
                newWellInterp.sbdb);

        newWellInterp.setChanged();
    }

    public void move(InterpItem item, Well well, WellInterp newWellInterp)
            throws SQLException, SBException {
        
        // Only item kinds with a list object can be moved.
        InterpList interpList = getInterpList(item);
        if (interpList == null) {
            throw new IllegalArgumentException("Generic move not implemented for item type "
                    + item.getClass().getName());
        }
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "move " + interpList.getItemDescriptor(),
                    "well", true));
        }

        // The row is moved to the new interpretation before the item leaves this list and joins
        // the target's list.
        item.move(well.getWellID(), this.interpID, newWellInterp.interpID);
        interpList.remove(item);

        InterpList newInterpList = newWellInterp.getInterpList(item);
        newInterpList.insert(item);

        this.setChanged();
        newWellInterp.setChanged();
    }

    private boolean hasEnv(IGDIntervalEnv env) {

        for (IGDIntervalEnv current : envs) {

            if (env.getTopID() == current.getTopID()) {
                return true;
            }
        }

        return false;
    }

    public void moveBiocom(Well well, Biocom biocom, WellInterp newWellInterp)
            throws SQLException, SBException {
        
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "move comment", "well", true));
        }

        // The row is moved first, then the same comment object is moved between the two lists.
        biocom.move(well.getWellID(), this.interpID, newWellInterp.interpID);
        comments.remove(biocom);

        setChanged();

        newWellInterp.insertBiocom(biocom);

        newWellInterp.setChanged();
    }

    public void copyBiocom(Well well, Biocom biocom, WellInterp newWellInterp)
            throws SQLException, SBException {

        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "copy comment", "well", true));
        }

        // The copy is built and stored under the target interpretation before being inserted
        // there.
        newWellInterp.insertBiocom(Biocom.Builder.copyOf(biocom, newWellInterp.sbdb)
                .build(well.getWellID(), newWellInterp.interpID));

        newWellInterp.setChanged();
    }

    public void copyIntcom(Well well, Intcom intcom, WellInterp newWellInterp,
            boolean deleteOriginal)
            throws SQLException, SBException, InvalidFieldException {

        // Refused when the target is this interpretation or the comment is not among this one's.
        if (newWellInterp == this) {

            throw new IllegalArgumentException("Illegal attempt to move"
                    + " interval comment:"
                    + " new version is the same as original version");
        }

        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "copy interval comment", "well", true));
        }

        if (!intcoms.get(intcom.getIGDType()).contains(intcom)) {

            throw new IllegalArgumentException("Illegal attempt to move"
                    + " interval comment:"
                    + " comment is not in version");
        }

        Intcom.Builder builder = Intcom.Builder.copyOf(intcom);

        // The comment must fit among the target's interval comments of its type.
        newWellInterp.checkOverlap(builder, null);

        // A move keeps the same object and moves its row; a copy builds and stores a new comment
        // for the target.
        if (deleteOriginal) {
            intcom.move(well.getWellID(), this.interpID, newWellInterp.interpID);
            intcoms.get(intcom.getIGDType()).remove(intcom);

            setChanged();

        } else {
            intcom = builder.build(well.getWellID(), newWellInterp.interpID);
        }

        newWellInterp.insert(intcom);

        newWellInterp.setChanged();
    }

    public void copyLOC(int wellID, WellInterp newWellInterp,
            boolean deleteOriginal)
            throws SQLException, SBException {

        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move LOC:"
                    + " new version is the same as original version");

        }

        // The source must have a curve, and the target must not already hold a curve with nodes.
        if ((loc == null)
                || ((newWellInterp.getLOC() != null)
                && (!newWellInterp.getLOC().getNodes().isEmpty()))) {

            throw new IllegalArgumentException("Illegal attempt to move LOC:"
                    + " original is null"
                    + " or new interp already contains LOC");
        }

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {

            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "copy depth/age curve", "well", true));
        }

        LOC copy = new LOC(loc);

        // The copy is stored under the target's interpretation ID before the target takes it.
        copy.store(wellID, newWellInterp.getHeader().getInterpID());

        newWellInterp.loc = copy;

        // When moving, the original curve is deleted after the copy is stored.
        if (deleteOriginal) {
            deleteLOC(wellID);
        }

        newWellInterp.setChanged();
        this.setChanged();
    }

    public void moveZone(Well well, IGDIntervalZone zone,
            WellInterp newWellInterp) throws SQLException, SBException {

        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "move interval", "well", true));
        }

        // The row moves first; then the same zone object leaves this list and joins the target's
        // list in depth order.
        zone.move(well.getWellID(), this.interpID, newWellInterp.interpID);
        removeZone(zone);
        setChanged();

        newWellInterp.insertZone(zone);
        newWellInterp.setChanged();
    }

    public void moveEnv(Well well, IGDIntervalEnv zone,
            WellInterp newWellInterp) throws SQLException, SBException {

        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "move environment", "well", true));
        }

        // The row moves first; then the same interval object leaves this list and joins the
        // target's.
        zone.move(well.getWellID(), this.interpID, newWellInterp.interpID);
        envs.remove(zone);
        setChanged();

        newWellInterp.insertEnv(zone);
        newWellInterp.setChanged();
    }

    public void copyZone(int wellID, IGDIntervalZone zone,
            WellInterp newWellInterp) throws SQLException, SBException {

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "copy interval", "well", true));
        }

        // The copy is built and stored under the target interpretation, then inserted there.
        newWellInterp.insertZone(IGDIntervalZone.Builder.copyOf(zone)
                .build(wellID, newWellInterp.interpID));

        newWellInterp.setChanged();
    }

    public void copyEnv(Well well, IGDIntervalEnv zone,
            WellInterp newWellInterp) throws SQLException, SBException {

        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "copy environment", "well", true));
        }

        // The copy is built and stored under the target interpretation, then inserted there.
        newWellInterp.insertEnv(IGDIntervalEnv.Builder.copyOf(zone)
                .build(well.getWellID(), newWellInterp.interpID, null));

        newWellInterp.setChanged();
    }

    public void copyEvent(Well well, WellEvent event,
                          WellInterp newWellInterp, boolean deleteOriginal)
            throws SBException, SQLException, InvalidFieldException {
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    (deleteOriginal ? "move" : "copy") + " event",
                    "well", true));
        }
        // Refused when the target is this interpretation or the event is not among this one's.
        if (newWellInterp == WellInterp.this) {
            throw new IllegalArgumentException("Illegal attempt to move event: new version is the same as original version");
        }
        synchronized (events) {
            if (!events.contains(event)) {
                throw new IllegalArgumentException("Illegal attempt to move event: event is not in version");
            }
            //Complain if the target version already holds this event on this sample with the same type.
            //Its events are sorted by depth, so stop once past the sample's depth.
            for (WellEvent we : newWellInterp.getEventsByDepth()) {
                // The target's events are sorted by depth, so the duplicate scan stops once it
                // passes the event's depth.
                if ((we.getSampID() == event.getSample().getSampID())
                        && (we.getSbEvent().getEvID() == event.getEvent().getEvID())
                        && (we.getCharType() == event.getCharType())) {
                    throw new InvalidFieldException("Event '" + we + "' already exists");
                }
                if (we.getSample().getDepth() > event.getSample().getDepth())
                    break;
            }

            // A move keeps the object and moves its row; a copy builds and stores a new event for
            // the target with the same event, sample and analyst.
            if (deleteOriginal) {
                event.move(well.getWellID(), interpID, newWellInterp.interpID);
                events.remove(event);
                setChanged();
            } else {
                //Copy and store
                WellEvent.Builder builder = WellEvent.Builder.copyOf(event).event(event.getEvent()).sample(event.getSample()).analyst(event.getAnalyst());
                event = builder.build(sbdb, well.getWellID(), newWellInterp.getHeader().getInterpID());
            }
            newWellInterp.insertEvent(event);
            newWellInterp.setChanged();
        }
    }

    /**
     * Undoable add, update or delete of one zone: a null original means create, a null builder
     * means delete. Both directions change the database, commit, and only then change the
     * in-memory list.
     */
    public class ZoneEdit extends SbugsEdit {
        final IGDIntervalZone originalZone;
        final int wellID;
        IGDIntervalZone.Builder builder;
        IGDIntervalZone newZone;
        final String presentationName;
        /**
         * updateIntervalBoundary turns this off and notifies once for the whole compound edit.
         */
        boolean notifyObservers = true;

        private ZoneEdit(int wellID, IGDIntervalZone originalZone, IGDIntervalZone.Builder builder, boolean notifyObservers) {
            this(wellID, originalZone, builder);
            this.notifyObservers = notifyObservers;
        }

        private ZoneEdit(int wellID, IGDIntervalZone originalZone, IGDIntervalZone.Builder builder) {
            this.originalZone = originalZone;
            this.builder = builder;
            this.wellID = wellID;
            // The presentation name follows from which of original and builder is null.
            presentationName = originalZone == null ? "new interval"
                    : ((builder == null) ? "delete interval"
                    : "update interval");
        }

        @Override
        public void undo() {
            try {
                //newZone must be deleted before originalZone is inserted
                if (newZone != null) deleteActionDB(newZone);
                if (originalZone != null) insertActionDB(originalZone);
                // The commit comes before the list changes, so a failed commit leaves memory
                // untouched.
                sbdb.commit();

                //Don't delete from list until committed to DB
                if (newZone != null) deleteActionModel(newZone);
                if (originalZone != null) insertActionModel(originalZone);
            } catch (Exception e) {
                // Any failure rolls the database back and is rethrown as a RuntimeException
                // carrying the cause.
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error undoing interval edit", e);
            }
            setChanged();
            // Observers get the zone that is now in effect after the undo.
            if (notifyObservers) notifyObservers(originalZone != null ? originalZone : newZone);
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalZone != null) deleteActionDB(originalZone);

                boolean newZoneBuilt = buildNewZone();  //first redo: the new zone is built from the builder
                if (!newZoneBuilt) {                    //later redos: store the zone built before again
                    if (newZone != null) insertActionDB(newZone);
                }

                sbdb.commit();

                // Don't add to list till committed to db
                if (originalZone != null) deleteActionModel(originalZone);
                if (newZone != null) insertActionModel(newZone);
            } catch (Exception e) {
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error redoing interval edit", e);
            }
            setChanged();
            if (notifyObservers) notifyObservers(newZone != null ? newZone : originalZone);
            super.redo();
        }

        /**
         * The builder is used once: the first redo builds and stores the zone, and later redos
         * store that same object again.
         */
        private boolean buildNewZone() throws SQLException, SBException {
            if (builder == null) return false;
            newZone = builder.build(wellID, interpID);
            builder = null;
            return true;
        }

        private void insertActionDB(IGDIntervalZone zone) throws SQLException, SBException {
            zone.store(wellID, interpID);
        }

        private void insertActionModel(IGDIntervalZone zone) throws SBException {
            insertZone(zone);
        }

        private void deleteActionDB(IGDIntervalZone zone) throws SQLException, SBException {
            zone.delete(wellID, interpID, null);
        }

        /**
         * A zone missing from its list is only reported.
         */
        private void deleteActionModel(IGDIntervalZone zone) {
            if (!getIGDList(zone.igdType).remove(zone))
                System.out.println("WARNING: did deleteActionModel did not work");
        }


        /**
         * Applies the edit for the first time; an SQLException wrapped by redo is unwrapped so
         * callers see it as such.
         */
        public void doEdit() throws SQLException {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof SQLException)
                    throw (SQLException) e.getCause();
                throw e;
            }
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }

        public IGDIntervalZone getZone() {
            return newZone;
        }
    }

    /**
     * Same undoable pattern for comments: a null original means create, a null builder means
     * delete. Database first, commit, then memory and notification.
     */
    public class BiocomEdit extends SbugsEdit {
        final Biocom originalComment;
        final int wellID;
        Biocom.Builder builder;
        Biocom newComment;
        final String presentationName;

        /**
         * Is an update, delete or create, depending on which of originalComment and builder are null
         */
        private BiocomEdit(int wellID, Biocom originalComment, Biocom.Builder builder) {
            this.originalComment = originalComment;
            this.builder = builder;
            this.wellID = wellID;
            presentationName = originalComment != null ? ((builder == null) ? "delete comment" : "update comment") : "new comment";
        }

        @Override
        public void undo() {
            try {
                if (newComment != null) deleteActionDB(newComment);
                if (originalComment != null) insertActionDB(originalComment);
                sbdb.commit();
            } catch (Exception e) {
                sbdb.doRollback();
                throw new RuntimeException("Error undoing biocom edit", e);
            }
            if (newComment != null) deleteActionModel(newComment);
            if (originalComment != null) insertActionModel(originalComment);
            setChanged();
            notifyObservers(originalComment != null ? originalComment : newComment);
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalComment != null) deleteActionDB(originalComment);
                // Only an SQLException is caught here; other exceptions leave without a rollback.
                boolean newComemntBuilt = buildNewComment();
                if (!newComemntBuilt)
                    if (newComment != null) insertActionDB(newComment);
                sbdb.commit();
            } catch (SQLException e) {
                sbdb.doRollback();
                throw new RuntimeException("Error redoing biocom edit", e);
            }
            // Memory changes happen after the try, once the commit has gone through.
            if (originalComment != null) deleteActionModel(originalComment);
            if (newComment != null) insertActionModel(newComment);
            setChanged();
            notifyObservers(newComment != null ? newComment : originalComment);
            super.redo();
        }

        /**
         * The builder is used once; later redos store the built comment again.
         */
        private boolean buildNewComment() throws SQLException {
            if (builder == null) return false;
                newComment = builder.build(wellID, interpID);
            builder = null;
            return true;
        }

        private void insertActionDB(Biocom bc) throws SQLException {
                bc.store(wellID, interpID);
        }

        private void insertActionModel(Biocom bc) {
            insertBiocom(bc);
        }

        private void deleteActionDB(Biocom bc) throws SQLException {
                bc.delete(wellID, interpID);
        }

        private void deleteActionModel(Biocom bc) {
                comments.remove(bc);
        }

        public void doEdit() throws SQLException {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof SQLException)
                    throw (SQLException) e.getCause();
                throw e;
            }
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }

        public Biocom getBiocom() {
            return newComment;
        }
    }

    /**
     * Same undoable pattern for environment intervals: a null original means create, a null
     * builder means delete. Database first, commit, then memory and notification.
     */
    public class EnvEdit extends SbugsEdit {
        final IGDIntervalEnv originalEnv;
        final int wellID;
        IGDIntervalEnv.Builder builder;
        IGDIntervalEnv newEnv;
        final String presentationName;

        /**
         * Is an update, delete or create, depending on which of originalEnv and builder are null
         */
        private EnvEdit(int wellID, IGDIntervalEnv originalEnv, IGDIntervalEnv.Builder builder) {
            this.originalEnv = originalEnv;
            this.builder = builder;
            this.wellID = wellID;
            presentationName = originalEnv != null ? ((builder == null) ? "delete environment" : "update environment") : "new environment";
        }

        @Override
        public void undo() {
            try {
                if (newEnv != null) deleteActionDB(newEnv);
                if (originalEnv != null) insertActionDB(originalEnv);
                sbdb.commit();
            } catch (Exception e) {
                sbdb.doRollback();
                throw new RuntimeException("Error undoing environment edit", e);
            }
            if (newEnv != null) deleteActionModel(newEnv);
            if (originalEnv != null) insertActionModel(originalEnv);
            setChanged();
            notifyObservers(originalEnv != null ? originalEnv : newEnv);
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalEnv != null) deleteActionDB(originalEnv);
                boolean newEnvBuilt = buildNewEnv();
                // After the first build, redo stores the same interval again.
                if (!newEnvBuilt && newEnv != null) insertActionDB(newEnv);
                sbdb.commit();
            } catch (Exception e) {
                sbdb.doRollback();
                throw new RuntimeException("Error redoing environment edit", e);
            }
            if (originalEnv != null) deleteActionModel(originalEnv);
            if (newEnv != null) insertActionModel(newEnv);
            setChanged();
            notifyObservers(newEnv != null ? newEnv : originalEnv);
            super.redo();
        }

        private boolean buildNewEnv() throws SQLException, SBException {
            if (builder == null) return false;
            // The interval is built and stored for this well and interpretation.
            newEnv = builder.build(wellID, interpID, null);
            builder = null;
            return true;
        }

        private void insertActionDB(IGDIntervalEnv env) throws SQLException, SBException {
            env.store(null, wellID, interpID);
        }

        private void insertActionModel(IGDIntervalEnv env) {
            insertEnv(env);
        }

        private void deleteActionDB(IGDIntervalEnv env) throws SQLException {
            env.delete(wellID, interpID);
        }

        private void deleteActionModel(IGDIntervalEnv env) {
            envs.remove(env);
        }

        public void doEdit() throws SQLException {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof SQLException)
                    throw (SQLException) e.getCause();
                throw e;
            }
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }

        public IGDIntervalEnv getEnv() {
            return newEnv;
        }
    }

    /**
     * Finds a pick by sample identity; null when none.
     */
    public SQPick getSQPick(Sample sample) {
        for (SQPick pick : getSQPicks()) {
            if (pick.getSample() == sample) return pick;
        }
        return null;
    }

    /**
     * Stores the map before putting it in the cache, so a failed store leaves the cached map in
     * place.
     */
    public void setColMap(int wellID, int igdType, IGDColMap colmap) throws SBPermissionException, SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBPermissionException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add column map", "well", true));
        }
        colmap.store(sbdb, wellID, interpID, igdType);
        colMap.remove(igdType);
        colMap.put(igdType, colmap);
        setChanged();
    }

    /**
     * The zone argument is not used; it only marks this object changed.
     */
    public void setChanged(IGDIntervalZone zone) {
        setChanged();
    }

    /**
     * Moves every reference from the donor sample to the target sample in the lists, zones,
     * environments, events and comments, and marks the object changed only when something moved.
     */
    void mergeSamples(Sample donor, Sample target) {
        boolean hasChanged = false;
        for (InterpList t : getInterpLists()) {
            hasChanged |= t.mergeSamples(donor, target);
        }
        synchronized (zones) {
            for (List<IGDIntervalZone> t : zones.values()) {
                for (IGDIntervalZone z : t) {
                    if (z.mergeSamples(donor, target)) hasChanged = true;
                }
            }
        }
        if (envs != null) {
            for (IGDIntervalEnv z : envs) {
                if (z.mergeSamples(donor, target)) hasChanged = true;
            }
        }
        synchronized (events) {
            for (WellEvent we : events) {
                if (we.mergeSamples(donor, target)) hasChanged = true;
            }
        }
        if (comments != null) {
            for (Biocom bc : comments) {
                if (bc.mergeSamples(donor, target)) hasChanged = true;
            }
        }
        if (hasChanged) setChanged();
    }

    /**
     * Deletes all data of the specified dtype.
     */
    void deleteLinkData(int dType, int wellID)
            throws SBException, SQLException {
        // Permission is checked once, then the bulk delete for the data type runs.
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "delete interpreted data", "well", true));
        }
        boolean hasChanged = false;
        switch (dType) {
            case SBdb.DTSQPICK:
            case SBdb.DTFAULTS:
                // Picks and faults are deleted through their list, which reports whether anything
                // changed.
                hasChanged |= getInterpList(IGDInterval.dType2IGDtype(dType))
                        .deleteAll(wellID, null, sbdb);
                break;
            case SBdb.DTMICROBS:
                // Each comment data type deletes comments of its discipline character.
                deleteBiocoms(wellID, 'M');
                break;
            case SBdb.DTNANNOBS:
                deleteBiocoms(wellID, 'N');
                break;
            case SBdb.DTPALYBS:
                deleteBiocoms(wellID, 'P');
                break;
            case SBdb.DTMACROBS:
                deleteBiocoms(wellID, 'A');
                break;
            case SBdb.DTINTCOM:
                deleteIntcoms(wellID);
                break;
            case SBdb.DTENV:
                deleteEnvs(wellID);
                break;
            case SBdb.DTEVENTS:
                deleteEvents(wellID);
                break;
            case SBdb.DTCHRONO:
            case SBdb.DTBIOZONE:
            case SBdb.DTLITHOSTRAT:
                deleteZones(IGDInterval.dType2IGDtype(dType), wellID);
                break;
            case SBdb.DTQSLOC:
                deleteLOC(wellID);
                break;
            default:
                // Unknown data types throw.
                throw new SBException("Interp tried to delete unrecognised data type: " + dType);
        }
        if (hasChanged) setChanged();
    }

    /**
     * Returns the data type of the first interpreted data found that refers to the sample, or 0 if none.
     */
    int hasSampleIGD(Sample s)
            throws SBException {
        // interp lists
        for (InterpList il : getInterpLists()) {
            // Checked in order: lists, zones, comments, events, environments. A match by object
            // identity or by positive sample ID returns that data type; 0 means the sample is not
            // used.
            int igd = il.hasData(s.getSampID());
            if (igd > 0) return igd;
        }
        // interval zones
        int sampID = s.getSampID(); // id of given sample
        synchronized (zones) {
            for (Integer igdType : zones.keySet()) {
                List<IGDIntervalZone> l = zones.get(igdType);
                for (IGDInterval ii : l) {
                    // Identity catches unsaved samples that have no ID yet.
                    if (ii.getTopSample() == s || ii.getBaseSample() == s) // same sample object
                        return IGDInterval.igdType2dType(igdType);
                    if (sampID > 0 && ii.getTopID() > 0 && sampID == ii.getTopID()) // matching sample id
                        return IGDInterval.igdType2dType(igdType);
                    if (sampID > 0 && ii.getBaseID() > 0 && sampID == ii.getBaseID()) // matching sample id
                        return IGDInterval.igdType2dType(igdType);
                }
            }
        }
        // Biocom
        for (Biocom bc : comments) {
            if (bc.getTopSample() == s || bc.getBaseSample() == s)
                return SBdb.did2comType(bc.getDiscID());
            if (sampID > 0 && bc.getTopID() > 0 && sampID == bc.getTopID()) // matching sample id
                return SBdb.did2comType(bc.getDiscID());
            if (sampID > 0 && bc.getBaseID() > 0 && sampID == bc.getBaseID()) // matching sample id
                return SBdb.did2comType(bc.getDiscID());
        }
        // events
        synchronized (events) {
            for (WellEvent we : events) {
                if (we.getSample() == s)
                    return SBdb.DTEVENTS;
                if (we.getSampID() > 0 && sampID > 0 && we.getSampID() == sampID) // matching sample id
                    return SBdb.DTEVENTS;
            }
        }
        // environments, sample id only
        if (envs != null) {
            for (IGDIntervalEnv env : envs) {
                if (env.getTopID( ) == sampID || env.getBaseID( ) == sampID)
                    return SBdb.DTENV;
            }
        }
        return 0;
    }

    /**
     * Returns the live key set of the zone map, not a copy.
     */
    Set<Integer> getZoneTypes() {
        synchronized (zones) {
            return zones.keySet();
        }
    }

    /**
     * Proposes a builder for a new interval placed at depth in a display column. When the depth
     * lies above or below the column's existing intervals, it suggests top and base samples and,
     * where possible, the next unit up or down.
     */
    public IGDIntervalZone.Builder getNewIntervalSettings(Well well, int igdType, int schID, Discipline disc, int column, double depth) throws SQLException, SBException {
        // Determine default settings for a new biozone entered in interp
        IGDColMap colm = getColMap(well.getWellID(), igdType);
        // The siblings are the intervals of the type and scheme within the column's hierarchy
        // range.
        List<IGDIntervalZone> siblings = getIGDList(igdType, schID, colm.getMinhier(column), colm.getMaxhier(column));
        if (schID == 0) { // no scheme given: use the only scheme of the column's intervals, if there is just one
            if (disc != null) { // keep only intervals from the discipline's biozone schemes
                Set<Integer> schemes = getBiozoneSchemes(disc);
                siblings = siblings.stream().filter(sj -> schemes.contains(sj.getSchID())).collect(Collectors.toList());
            }
            // With no scheme given, the scheme is adopted only when every remaining sibling shares
            // one.
            Set<Integer> actIDset = siblings.stream().map(si -> si.getSchID()).collect(Collectors.toSet());
            if (actIDset.size() == 1)
                schID = actIDset.iterator().next();
        }
        IGDIntervalZone.Builder b = new IGDIntervalZone.Builder(sbdb, igdType, column, schID);
        // Without siblings, or when the depth falls inside their span, the bare builder is
        // returned.
        if (siblings.isEmpty()) return b; // if list is empty no more default determination possible
        Sample topSample = siblings.get(0).getTopSample(); // top of the first interval
        Sample baseSample = siblings.get(siblings.size()-1).getBaseSample(); // base of the last interval
        List<Sample> samples = well.getSamples(); // sorted from shallowest to deepest
        boolean down;
        Sample bestSample = null, sample, candidateSample = null; 
        // Above the first interval the walk runs downward; below the last one the samples and
        // siblings are reversed and the walk runs upward from the deepest end.
        if (depth < topSample.getDepth( )) {
            down = true;
            sample = topSample;
        } else if (depth > baseSample.getDepth( )) { 
            Collections.reverse(samples); 
            down = false;
            sample = baseSample;
            Collections.reverse(siblings);
        } else {
            return b;
        }
        // determine best sample
        for (Sample s: samples) {
            // bestSample becomes the last candidate before passing the depth or reaching the
            // interval end. For example, with depth 50, the first interval top at 120, samples at
            // 30, 45, 60, 90, 120 and candidates at 30, 45 and 90, bestSample is 45.
            if (s == sample) break;
            else if (down && (s.getDepth( ) > depth) || 
                     !down && s.getDepth( ) < depth) break;
            else if (isCandidateSample(s, disc)) 
                bestSample = s; 
        }
        if (bestSample == null) return b;
        // determine next sample
        for (Sample s: samples) {
            // candidateSample becomes the last candidate before the interval end, 90 in the
            // example, so the proposal runs from 45 to 90. When there is none, bestSample is used
            // for both ends.
            if (s == sample) break;
            else if (isCandidateSample(s, disc)) 
                candidateSample = s; 
        }
        if (candidateSample == null) candidateSample = bestSample;
        if (down) 
            b.topSample(bestSample).baseSample(candidateSample);
        else
            b.topSample(candidateSample).baseSample(bestSample);
        // The first sibling with a unit supplies the scheme and a reference unit: its lower unit
        // when walking upward (if set), otherwise its upper unit.
        Optional<IGDIntervalZone> sibling = siblings.stream().filter(si -> (si.getUppZone() > 0)).findFirst();
        if (sibling.isPresent()) {
            IGDIntervalZone zone = sibling.get();
            IGDScheme sc = sbdb.getIGDScheme(zone.getSchID());
            b.schID(sc.getID());
            IGDUnitBase unitBase = sc.findUnitBase(!down && zone.getLowZone() > 0 ?zone.getLowZone() :zone.getUppZone());
            List<IGDUnitBase> unitBases = sc.getUnitBases();
            // Units are sorted by age and reversed when walking upward. The proposal takes the
            // closest unit before the reference unit in that order whose hierarchy maps to this
            // column, or 0 when there is none.
            Collections.sort(unitBases, new IGDScheme.UnitAgeComparator(null));
            if (!down) Collections.reverse(unitBases);
            IGDUnitBase ubUppStrat = null;
            for (IGDUnitBase ub: unitBases) {
	            if (ub.getUnitID() == unitBase.getUnitID()) break;
	            if (colm.getColumn(ub.getHier()) == column) ubUppStrat = ub;
        	}
            b.uppZone(ubUppStrat == null ? 0:ubUppStrat.getUnitID());
        }
        return b;
    } 

    /**
     * With a discipline, a sample qualifies when it has data for that discipline; without one,
     * when it has an analyses copy.
     */
    private boolean isCandidateSample(Sample sample, Discipline disc) {
    	if (disc != null) { 
    		// only consider samples with data from discipline disc
    		if (sample.hasDisciplineData(disc.getChar())) return true; 
    	} else if (sample.getAnalysesCopy() != null) {
    		// only consider samples with analyses
    		return true; 
    	}
    	return false;
    }

    
    public String checkEventPicked(SBEvent theEvent) {
    	// Lists every event of this interpretation that uses the given SBEvent; null when none
    	// does.
    	if (!getEvents().isEmpty()) {
    		boolean picked = false;
            String msg = "This taxon is already linked to events:\n\n"; 
    		for (WellEvent e: getEvents()) {
    			if (e.getEvent().getEvID() == theEvent.getEvID()) {
    				msg += e.toString() + "\n";
    				picked = true;
    			}
    		}
    		if (picked) return msg; 
    	}
    	return null;
    } 
}
