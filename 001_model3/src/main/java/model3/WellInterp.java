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

/**
 * A well's view of an interpretation.
 *
 * <p>Holds the {@link InterpHdr} entry supplemented with the well specific
 * interpretation data, which is loaded from the database on demand.</p>
 */
public class WellInterp extends SBObservable implements InterpListObserver {

	private static final Logger LOGGER = Logger.getLogger(WellInterp.class.getName());

	private final SBdb sbdb;
	private InterpHdr interp;

	private boolean loaded = false;
	final int interpID;
	private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<Integer, List<IGDIntervalZone>>();
	private final List<Biocom> comments = new LinkedList<Biocom>();
	private final List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>();
	private final List<WellEvent> events = new LinkedList<WellEvent>();
	private LOC loc;
	private final HashMap<Integer,List<Intcom>> intcoms = new HashMap<Integer,List<Intcom>>();
	final static public int[] intcomIgdTypes = new int[] {0, 3, 2, 4, 5};
	private List<IGDHdr> headers = null;
	HashMap<Integer, IGDColMap> colMap = new HashMap<Integer, IGDColMap>();
	private BiocomList commentsList;
	private IGDIntervalEnvList envList;
	private WellEventList eventList;
	private final FaultList faultList;
	private final SQPickList sqpickList;
	private IGDIntervalZoneList chronostratList, lithostratList, biozoneList;

	public InterpHdr getHeader() {
		return interp;
	}

	private HashSet<InterpList> getInterpLists() {
		HashSet<InterpList> lists = new HashSet<InterpList>();
		lists.add(faultList);
		lists.add(sqpickList);
		return lists;
	}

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
		// Only zone types 3, 2 and 4 have a list here; any other IGD type of IGDIntervalZone falls
		// through and returns null, so insert and delete would throw NullPointerException for it.
		if (clazz == IGDIntervalZone.class) {
			IGDIntervalZone zone = (IGDIntervalZone)t;
			switch(zone.getIGDType()) {
				case 3:
					return chronostratList;
				case 2:
					return lithostratList;
				case 4:
					return biozoneList;
				default:
					break;
			}
		}
		return null;
	}

	/**
	 * Maps an IGD type to its list; unknown types give null, which getInterpListViewer then passes
	 * into the viewer, failing on first use.
	 */
	private InterpList getInterpList(int igdType) {
		switch(igdType) {
			case 3:
				return chronostratList;
			case 2:
				return lithostratList;
			case 4:
				return biozoneList;
			case 5:
				return envList;
			case 19:
				return commentsList;
			case 20:
				return eventList;
			case 21:
				return sqpickList;
			case 24:
				return faultList;
			default:
				return null;
		}
	}

	/**
	 * A data type that dType2IGDtype rejects yields null rather than an exception, so
	 * fillWorkspace falls back to its switch.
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
		return getInterpListViewer(igdType, 0);
	}

	public InterpListViewer getInterpListViewer(int igdType, final int schID){
		final InterpList interpList = getInterpList(igdType);
		// A scheme ID above zero is only meaningful for zone lists and SQ pick lists, which keep
		// items per scheme.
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

	@Override
	public void interpListChanged(InterpItem notifier){
		setChanged();
		notifyObservers(notifier);
	}

	public void insert(InterpItem t){
		getInterpList(t).insert(t);
	}

	public void delete(Collection<? extends InterpItem> items, int wellID) throws SQLException, SBException, SBPermissionException {
		if (items.isEmpty())
			return;
		// The first item decides which InterpList handles the whole collection, so all items must
		// be of one type; for zones this is enforced by the IGD type check below, for other item
		// types it is not checked.
		InterpItem item = items.iterator().next();
		if (item instanceof IGDIntervalZone) {
			int igdType = ((IGDIntervalZone)item).getIGDType();
			for (InterpItem i : items) {
				IGDIntervalZone zone = (IGDIntervalZone)i;
				if (zone.getIGDType() != igdType)
					throw new SBException("Zones for deletion must have the same IGD type");
			}
		}
		// A wellID of zero or less skips the permission check entirely.
		if (wellID > 0 && !sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBPermissionException(sbdb.getWell(wellID).getDeniedReason(sbdb,
					"delete " + (items.size() > 1 ? item.getItemDescPlural() :
						item.getItemDesc() + "from"), "well", true));

		getInterpList(item).delete(items, wellID, sbdb);
		// Zones are deleted before samples are restamped, so getStratigraphy on each sample inside
		// the deleted depth range sees the zone already gone; the range check includes both the
		// top and the base depth.
		if (item instanceof IGDIntervalZone){
			//Now update stratigraphy on samples affected by the deleted zone
			for (InterpItem i : items){
				IGDIntervalZone zone = (IGDIntervalZone)i;
				// This loop calls sbdb.getWell(wellID) for every zone, which needs a wellID that
				// resolves to a well even when the permission check above was skipped.
				for (Sample sample : sbdb.getWell(wellID).getSamples()){
					if (sample.getDepth() >= zone.getTopSample().getDepth() && sample.getDepth() <= zone.getBaseSample().getDepth())
						sample.getStratigraphy(this, true);
				}
			}
		}
		setChanged();
	}

	@Override
	public String toString(){
		if (interp == null)
			return "Null Interp";
		return interp.toString();
	}

	WellInterp(SBdb SB, int interpID, HashMap<Integer, InterpHdr> interps, char sectionType, boolean loaded) throws SQLException {
		sbdb = SB;
		this.interpID = interpID;
		// Shares one InterpHdr per interpID across wells through the passed map, creating and
		// registering it on first use.
		if ((interp = interps.get(interpID)) ==null)
			interps.put(interpID, interp = new InterpHdr(SB, interpID));
		this.loaded = loaded;

		faultList = new FaultList(interpID, this);
		sqpickList = new SQPickList(interpID, this);

		// Sets up empty zone lists for chronostrat (3), lithostrat (2) and biozone (4) types;
		// these keys drive load and refresh.
		zones.put(3, new LinkedList<IGDIntervalZone>());
		zones.put(2, new LinkedList<IGDIntervalZone>());
		zones.put(4, new LinkedList<IGDIntervalZone>());
	}

	//workspace hdr constructor
	WellInterp(SBdb ws, WellInterp wellInterp, InterpHdr hdr) {
		this.interpID = wellInterp.interpID;
		this.interp = hdr;
		this.sbdb = ws;

		// A workspace copy has no fault or SQ pick list, and getInterpLists will then hold a null
		// entry.
		sqpickList = null;
		faultList = null;
	}

	public IGDColMap getColMap(int wellID, int igdType) throws SQLException {
		IGDColMap map = colMap.get(igdType);
		if (map == null){
			map = new IGDColMap(sbdb, wellID, interpID, igdType);
			colMap.put(igdType, map);
		}
		return map;
	}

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

	void fillWorkspace(Set<Integer> dataTypes, WellInterp dbInterp, WsWell wsWell, Well well) throws SBException, SQLException, SBPermissionException {
		for (int dType : dataTypes){
			if (!SBdb.isInterpDataType(dType))
				continue;
			// The database-side interp is loaded lazily, the first time any interpretation data
			// type is requested.
			if (!dbInterp.loaded)
				dbInterp.load(well);
			InterpList interpList = getInterpListWithDataType(dType);
			// When dataTypes holds 1, samples are treated as already copied and checkSamples is
			// false; otherwise each item's top and base samples are copied into the workspace
			// first.
			if (interpList != null)
				interpList.fill(sbdb, wsWell, !dataTypes.contains(1),
						dbInterp.getInterpListWithDataType(dType).getItems());
			else
				switch(dType){
					case 3:
					case 5:
					case 7:
					case 9:
						// Data types 3, 5, 7 and 9 all map to comments, told apart by the
						// discipline ID from dt2discID.
						fillBiocoms(wsWell, dbInterp.getComments(SBdb.dt2discID(dType)), !dataTypes.contains(1));
						break;
					case 15:
						fillEnvs(wsWell, dbInterp.envs, !dataTypes.contains(1));
						break;
					case 10:
					case 11:
					case 12:
					case 13:
						// Data types 10 to 13 are converted to the IGD types held in zones before
						// the list is fetched.
						List<IGDIntervalZone> igdList = dbInterp.getIGDList(IGDInterval.dType2IGDtype(dType));
						fillIntervals(wsWell, !dataTypes.contains(1), igdList.toArray(new IGDIntervalZone [igdList.size()]));
						break;

					case 14:
						assert dType != 14;
						break;
					case 27:
						// This shouldn't ever be reached as the interpList should handle all fillWorkspace
						assert dType != 27;
						break;
					case 16:
						fillEvents(wsWell, !dataTypes.contains(1),
								dbInterp.getEvents().toArray(new WellEvent [dbInterp.getEvents().size()]));
						break;
					case 17:
						fillLOC(dbInterp);
						break;
					case 18:
						fillIntcoms(wsWell, dbInterp.getAllIntcoms());
						break;
					default:
						throw new SBException("Can't process data type in WellInterp.fillWorkspace: " + dType);
				}
		}
	}

	private void checkSamples(Sample topSample, Sample baseSample, WsWell wsWell) throws SQLException, SBException{
		if (topSample != null && !wsWell.hasSample(topSample))
			wsWell.addSampleCopy(null, topSample);
		if (baseSample != null && !wsWell.hasSample(baseSample))
			wsWell.addSampleCopy(null, baseSample);
	}

	public void fillLOC(WellInterp dbInterp) throws SBException, SQLException {
		if (dbInterp.loc != null)
			this.loc = new LOC(sbdb, dbInterp.loc);
	}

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

	public void fillEvents(WsWell wsWell, boolean checkSamples, WellEvent... dbEvents) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (WellEvent event : dbEvents){
			if (checkSamples)
				checkSamples(event.getSample(), null, wsWell);
			if (!hasEvent(event))
				copyToWorkspace(event, wsWell.getLink().getDataModel(), wsWell);
		}
	}

	public void fillEnvs(WsWell wsWell, List<IGDIntervalEnv> envs, boolean checkSamples) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (IGDIntervalEnv env : envs){
			if (checkSamples)
				checkSamples(env.getTopSample(), env.getBaseSample(), wsWell);
			if (!hasEnv(env)){
				try {
					IGDIntervalEnv wsZone = new IGDIntervalEnv(sbdb, env, wsWell);
					insertEnv(wsZone);
				} catch (SBPermissionException pe) {
					throw new SBException("Unexpected permission exception in workspace", pe);
				}
			}
		}
	}

	public void fillIntervals(WsWell wsWell, boolean checkSamples, IGDIntervalZone... zones) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (IGDIntervalZone zone : zones){
			if (checkSamples)
				checkSamples(zone.getTopSample(), zone.getBaseSample(), wsWell);
			// Zones already present for the same IGD type are skipped, so repeating a fill does
			// not duplicate them.
			if (!hasZone(zone, zone.igdType)){
				IGDIntervalZone wsZone = new IGDIntervalZone(sbdb, zone, wsWell);
				insertZone(wsZone);
			}
		}
	}

	public void fillIntcoms(WsWell wsWell, List<Intcom> zones) throws SQLException, SBException {
		assert wsWell.getInterp(interpID) == this;

		for (Intcom intcom : zones){
			Intcom wsIntcom = new Intcom(sbdb, intcom);
			// Called only for its side effect on the intcoms map for this IGD type before the
			// insert.
			getIntcoms(wsIntcom.getIGDType());
			insert(wsIntcom);
		}
	}

	/**
	 * Returns -1 when no zone of this scheme has a unit with ages; otherwise the smallest upper
	 * age over the zones' upper units.
	 */
	public double getMinAge(IGDScheme scheme) throws SBException, SQLException {
		double age = -1;
		synchronized(zones){
			for (List<IGDIntervalZone> list : zones.values()){
				for (IGDIntervalZone zone : list){
					if (zone.getSchID() == scheme.getSchID()){
						IGDUnit unit = scheme.findUnit(zone.getUppZone());
						if (unit != null && unit.hasAges() && (age < 0 || unit.getUage() < age))
							age = unit.getUage();
					}
				}
			}
		}
		return age;
	}

	public double getMaxAge(IGDScheme scheme) throws SBException, SQLException {
		double age = -1;
		synchronized(zones){
			for (List<IGDIntervalZone> list : zones.values()){
				for (IGDIntervalZone zone : list){
					if (zone.getSchID() == scheme.getSchID()){
						// A lower zone ID of zero or less means the zone has a single unit, so its
						// upper unit supplies the lower age.
						int zoneID = zone.getLowZone();
						if (zoneID <= 0)
							zoneID = zone.getUppZone();
						IGDUnit unit = scheme.findUnit(zoneID);
						// Unlike getMinAge, hasAges is not checked here, so a unit without ages
						// can still set the result.
						if (unit != null && (age < 0 || unit.getLage() > age))
							age = unit.getLage();
					}
				}
			}
		}
		return age;
	}

	private void deleteZones(int igdType, int wellID) throws SQLException{
		// Lithostrat zones (type 2) live in their own table; all other IGD types share the IGD
		// table.
		String sql = "DELETE FROM " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD") +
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
	 * With create true, a missing header throws instead of being created; with create false, null
	 * is returned.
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
		// Reached only when no header matched, so hdr is always null here.
		if (create)
			throw new SBException("Attempt to create IGD header");
		return hdr;
	}

	void loadHeaders(int wellID) throws SQLException, SBException{
		if (headers == null)
			headers = new LinkedList<IGDHdr>();
		// IGDHdr.load adds into the existing list, so calling this twice without clearing may hold
		// duplicates.
		IGDHdr.load(sbdb, wellID, interpID, headers);
	}

	synchronized void refreshHeaders(Statement stmt, Well well) throws SQLException, SBException{
		if (headers != null)
			IGDHdr.refresh(stmt, sbdb, well.getWellID(), interpID, headers);
	}

	public void deleteIGDHdr(int wellID, IGDHdr hdr) throws SBException, SQLException{
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete version notes", "well", true));
		hdr.delete(wellID, interpID);
		// Assumes headers is already loaded; if it is still null this throws after the database
		// row is deleted.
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

	public IGDHdr updateIGDHdr(int wellID, IGDHdr hdr, String comments, String source, String authorised) throws SBException, SQLException{
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "edit version note", "well", true));
		// An edit replaces the header: the old row is deleted and a new one stored, keeping only
		// the original creation time and creator.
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

	public IGDHdr addIGDHdr(int wellID, int schID, String comments, String source, String authorised) throws SBException, SQLException{
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add version note", "well", true));
		IGDHdr hdr = new IGDHdr(sbdb, schID, source, authorised, comments, new Audit());
		hdr.store(wellID, interpID);
		addHeader(wellID, hdr);
		return hdr;
	}

	void addHeader(int wellID, IGDHdr hdr) throws SBException, SQLException{
		// One header per scheme ID; this lookup also loads headers if they are still null before
		// the add.
		if (getHeader(wellID, hdr.getSchID(), false) != null)
			throw new SBException("Attempt to add header that already exists");
		headers.add(hdr);
	}

	public List<IGDHdr> getHeaders(int wellID) throws SBException, SQLException{
		if (headers == null)
			loadHeaders(wellID);
		return headers;
	}

	void refresh(Statement stmt, Well well) throws SBException, SQLException {
		// An interp that was never loaded has nothing cached to refresh.
		if (!loaded)
			return;

		// Called only for its side effect, so samples are in place before the lists refresh
		// against them.
		well.getSamples();
		for (InterpList interpList : getInterpLists())
			interpList.refresh(sbdb, stmt, well);

		refreshComments(stmt, well);

		for (Iterator it = zones.keySet().iterator(); it.hasNext();){
			int igdType = ((Integer)it.next()).intValue();
			refreshZones(stmt, igdType, well, 0);
		}
		refreshHeaders(stmt, well);
		refreshEnvs(stmt, well);
		refreshEvents(stmt, well);
		refreshIntcoms(stmt, well);
	}

	void load(Well well) throws SBException, SQLException {
		if (loaded || !sbdb.isConnected())
			return;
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
			// Only the keys put into zones by the database constructor (3, 2 and 4) are loaded
			// here; a WellInterp built with the workspace constructor has an empty zones map.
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
			loadComments('\0', well);
			LOGGER.config("Loading interp envs...");
			loadEnvs(well);
			LOGGER.config("Loading interp events...");
			loadEvents(well);
			LOGGER.config("Loading interval comments...");
			loadIntcoms(well);
			loaded = true;
		}

		// A missing scheme for one IGD type does not stop loading of the other types, headers,
		// comments, envs, events or intcoms; only the last such exception is kept and rethrown
		// after loaded is already true, so a retry will not reload.
		if (missingSchemeException != null)
			throw missingSchemeException;
	}
}
