package model2_1;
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
import model2_1.wellinterp.BiocomList;
import model2_1.wellinterp.FaultList;
import model2_1.wellinterp.IGDIntervalEnvList;
import model2_1.wellinterp.IGDIntervalZoneList;
import model2_1.wellinterp.InterpItem;
import model2_1.wellinterp.InterpList;
import model2_1.wellinterp.InterpListObserver;
import model2_1.wellinterp.InterpListViewer;
import model2_1.wellinterp.SQPickList;
import model2_1.wellinterp.WellEventList;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Holds the data of one interpretation of a well.
 */
public class WellInterp extends SBObservable implements InterpListObserver {

    private static final Logger LOGGER = Logger.getLogger(WellInterp.class.getName());
    private final SBdb sbdb;
    private InterpHdr interp;
    final int interpID;

    final private HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap();

    final private List<Biocom> comments;

    final private List<IGDIntervalEnv> envs;

    final private List<WellEvent> events;

    private LOC loc;

    final private HashMap<Integer, List<Intcom>> intcoms; // Keys are IGD_TYPES

    public final static int[] intcomIgdTypes = {0, 3, 2, 4, 5};

    private List<IGDHdr> headers;

    HashMap<Integer, IGDColMap> colMap;

    private BiocomList commentsList;

    private IGDIntervalEnvList envList;

    private WellEventList eventList;

    private final FaultList faultList;

    private final SQPickList sqpickList;

    private IGDIntervalZoneList chronostratList;

    private IGDIntervalZoneList lithostratList;

    private IGDIntervalZoneList biozoneList;

    /**
     * Retrieve interpretation header for this interpretation
     */
    public InterpHdr getHeader() {
        return interp;
    }

    private HashSet<InterpList> getInterpLists() {
        HashSet<InterpList> lists = new HashSet();
        lists.add(faultList);
        lists.add(sqpickList);
        return lists;
    }

    /**
     * Maps an item to the list that owns it by its exact runtime class, so a subclass of any
     * listed type gets null here. Zones are split further by IGD type, and a zone whose type is
     * not 3, 2 or 4 also yields null.
     */
    private InterpList getInterpList(InterpItem t) {
        Class<?> clazz = t.getClass();
        if (clazz == Biocom.class) {
            return commentsList;
        } else if (clazz == IGDIntervalEnv.class) {
            return envList;
        } else if (clazz == WellEvent.class) {
            return eventList;
        } else if (clazz == Fault.class) {
            return faultList;
        } else if (clazz == SQPick.class) {
            return sqpickList;
        } else if (clazz == IGDIntervalZone.class) {
            IGDIntervalZone zone = (IGDIntervalZone) t;
            switch (zone.getIGDType()) {
                case 3:
                    return chronostratList;
                case 2:
                    return lithostratList;
                case 4:
                    return biozoneList;
            }
        }
        return null;
    }

    /**
     * Maps an IGD type to its owning list. The zone cases agree with the zones map keys (3, 2, 4),
     * and 5, 19, 20, 21 and 24 pick the env, comment, event, pick and fault lists. Any other type
     * gives null.
     */
    private InterpList getInterpList(int igdType) {
        switch (igdType) {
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
     * Gives null both when the data type has no IGD type (the SBException is swallowed) and when
     * that IGD type has no list, so callers cannot tell the two apart.
     */
    private InterpList getInterpListWithDataType(int dataType) {
        try {
            int igdType = IGDIntervalZone.dType2IGDtype(dataType);
            return getInterpList(igdType);
        } catch (SBException ex) {
            // ignore
        }
        return null;
    }

    public InterpListViewer getInterpListViewer(int igdType) {
        return getInterpListViewer(igdType, 0);
    }

    /**
     * A schID above zero is only meaningful for zone and pick lists, as the assert states. The
     * viewer reads the list live on each call rather than taking a snapshot.
     */
    public InterpListViewer getInterpListViewer(int igdType, int schID) {
        final InterpList interpList = getInterpList(igdType);
        // getInterpList may return null for an unknown type, and the viewer then fails on first
        // use rather than here.
        assert schID <= 0 || interpList instanceof IGDIntervalZoneList || interpList instanceof SQPickList;

        return new InterpListViewer() {
            @Override
            public InterpItem get(int row) {
                return interpList.getItem(schID, row);
            }

            @Override
            public int size() {
                return interpList.getItems(schID).size();
            }

        };
    }

    @Override
    public void interpListChanged(InterpItem notifier) {
        setChanged(); // mark the observable as changed
        notifyObservers(notifier); // notify the observers
    }

    public void insert(InterpItem t) {
        // Throws NullPointerException for an item type that has no owning list, for example on a
        // workspace copy, where the fault and pick lists are null.
        getInterpList(t).insert(t);
    }

    /**
     * Delete the given items, which must all be of the same kind, from the well.
     */
    public void delete(final Collection<? extends InterpItem> items, int wellID) throws SQLException, SBException, SBPermissionException {

        // Returns at once on an empty collection. The first item then stands for the kind of every
        // item.
        if (items.isEmpty()) {
            return;
        }
        InterpItem item = items.iterator().next();
        // Zones of different IGD types live in different lists, and one delete call reaches only
        // the list of the first item, so mixed types are rejected before anything is removed.
        if (item instanceof IGDIntervalZone) {
            int igdType = ((IGDIntervalZone) item).getIGDType();
            for (InterpItem i : items) {
                IGDIntervalZone zone = (IGDIntervalZone) i;
                if (zone.getIGDType() != igdType) {
                    throw new SBException("Zones for deletion must have the same IGD type");
                }
            }
        }

        // A wellID of zero or below skips the permission check.
        if (wellID > 0 && !sbdb.getWell(wellID).canWrite(sbdb, null)) {
            // The description is singular for one item and plural for several.
            throw new SBPermissionException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete " + (items.size() > 1 ? item.getItemDescPlural() : item.getItemDesc() + "from"), "well", true));

        }

        // The list removes the items itself. Observers are told through interpListChanged, not by
        // this method.
        getInterpList(item).delete(items, wellID, sbdb);

        // After zones are removed, each sample lying within a removed zone, top and base depth
        // included, has its stratigraphy recomputed against this interp. This needs a well that
        // exists for wellID.
        if (item instanceof IGDIntervalZone) {
            for (InterpItem i : items) {
                IGDIntervalZone zone = (IGDIntervalZone) i;
                for (Sample sample : sbdb.getWell(wellID).getSamples()) {
                    if (sample.getDepth() >= zone.getTopSample().getDepth()
                            && sample.getDepth() <= zone.getBaseSample().getDepth()) {

                        sample.getStratigraphy(this, true);

                    }
                }
            }
        }

        // Marks this observable changed without notifying, so observers hear of it on the next
        // notifyObservers.
        setChanged();

    }

    @Override
    public String toString() {
        if (interp == null) {
            return "Null Interp";
        }
        return interp.toString();

    }

    /**
     * Creates an empty interp for the given interp ID
     *
     * @param db
     * @param interpID
     * @throws SQLException
     */
    WellInterp(SBdb db, int interpID, HashMap<Integer, InterpHdr> interps, char sectionType, boolean loaded) throws java.sql.SQLException {

        // Only IGD types 3, 2 and 4 are keyed in zones, and load and refresh go over exactly these
        // keys. A new zone type must be added here and in the workspace constructor.
        zones.put(3, new LinkedList<>());
        zones.put(2, new LinkedList<>());
        zones.put(4, new LinkedList<>());
        comments = new LinkedList();
        envs = new LinkedList();
        events = new LinkedList();
        intcoms = new HashMap<>();
        colMap = new HashMap<>();

        this.sbdb = db;
        this.interpID = interpID;
        // Reuses the shared header for this interp ID and registers a new one on first use, so all
        // WellInterps with the same ID share a single InterpHdr through the interps map.
        if ((interp = interps.get(interpID)) == null) {
            interps.put(interpID, interp = new InterpHdr(db, interpID));
        }
        this.loaded = loaded;
        faultList = new FaultList(interpID, this);
        sqpickList = new SQPickList(interpID, this);
    }

    /**
     * For workspace
     *
     */
    WellInterp(SBdb ws, WellInterp wellInterp, InterpHdr hdr) {
        zones.put(3, new LinkedList<>());
        zones.put(2, new LinkedList<>());
        zones.put(4, new LinkedList<>());
        comments = new LinkedList();
        envs = new LinkedList();
        events = new LinkedList();
        intcoms = new HashMap<>();
        colMap = new HashMap<>();

        interpID = wellInterp.interpID;
        this.interp = hdr;
        this.sbdb = ws;
        sqpickList = null; // not used in the workspace
        faultList = null; // not used in the workspace
    }

    /**
     * Return the IGDColMap of this interp for the given well and IGD type,
     * creating it on first use
     *
     * @param wellID
     * @param igdType
     * @return
     * @throws SQLException
     */
    public IGDColMap getColMap(int wellID, int igdType) throws SQLException {
        // The cache is keyed only by IGD type, so the wellID of the first call is kept for later
        // calls that pass another well.
        IGDColMap map = colMap.get(igdType);
        if (map == null) {
            map = new IGDColMap(sbdb, wellID, interpID, igdType);
            colMap.put(igdType, map);
        }
        return map;
    }

    public void fillWorkspace(WsWell wsWell, boolean checkSamples, InterpItem... items) throws SQLException, SBException {

        if (items == null || items.length == 0) {
            return;
        }

        assert wsWell.getInterp(interpID) == this;

        // The list is picked by the type of the first item, so every item is assumed to be of that
        // kind.
        if (getInterpList(items[0]) != null) {
            try {
                getInterpList(items[0]).fill(sbdb, wsWell, checkSamples, Arrays.asList(items));
            } catch (SBPermissionException pe) {
                // Permission failures are rethrown as SBException with an empty message, keeping
                // the permission exception as the cause.
                throw new SBException("", pe);
            }
            return;
        } else {
            throw new IllegalArgumentException("Generic fillWorkspace not implemented for item type " + items[0].getClass().getName());
        }

    }

    /**
     * Fill the workspace with the data of dbInterp for the given data types
     *
     * @param dataTypes the data types to copy
     * @param dbInterp the interp to copy from
     * @param wsWell The wsWell that is to be populated w/ the data
     * @param well the well of dbInterp
     *
     * @throws SBPermissionException
     */
    void fillWorkspace(Set<Integer> dataTypes, WellInterp dbInterp, WsWell wsWell, Well well) throws SBException, SQLException, SBPermissionException {

        // Data types that are not interp data are skipped. The source interp is loaded on demand
        // before its data is read.
        for (int dType : dataTypes) {
            if (!SBdb.isInterpDataType(dType)) {
                continue;
            }

            if (!dbInterp.loaded) {
                dbInterp.load(well);
            }

            InterpList interpList = getInterpListWithDataType(dType);

            // samples are checked unless data type 1 is copied as well
            if (interpList != null) {
                interpList.fill(sbdb, wsWell, !dataTypes.contains(1),
                        dbInterp.getInterpListWithDataType(dType).getItems());
            } else {
                // These data types have no InterpList and go through the older per-type fill
                // methods. Types 14 and 27 must never get here, and any type not named here
                // throws.
                switch (dType) {
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                        fillBiocoms(wsWell, dbInterp.getComments(SBdb.dt2discID(dType)), !dataTypes.contains(1));
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        List<IGDIntervalZone> igdList = dbInterp.getIGDList(IGDInterval.dType2IGDtype(dType));
                        fillIntervals(wsWell, !dataTypes.contains(1), igdList.toArray(new IGDIntervalZone[igdList.size()]));
                        break;
                    }
                    case 14:
                    case 27:
                        assert false;
                        break;

                    case 15:
                        fillEnvs(wsWell, dbInterp.envs, !dataTypes.contains(1));
                        break;
                    case 16:
                        fillEvents(wsWell, !dataTypes.contains(1), dbInterp.getEvents().toArray(new WellEvent[dbInterp.getEvents().size()]));
                        break;
                    case 17:
                        fillLOC(dbInterp);
                        break;
                    case 18: {
                        fillIntcoms(wsWell, dbInterp.getAllIntcoms());
                        break;
                    }
                    default:
                        throw new SBException("Can't process data type in WellInterp.fillWorkspace: " + dType);
                }
            }
        }
    }

    /**
     * Copies the top and base samples into the workspace when they are missing, so copied
     * intervals have samples to point at. A null sample is skipped.
     */
    private void checkSamples(Sample topSample, Sample baseSample, WsWell wsWell) throws SQLException, SBException {
        if (topSample != null && !wsWell.hasSample(topSample)) {
            wsWell.addSampleCopy(null, topSample);
        }
        if (baseSample != null && !wsWell.hasSample(baseSample)) {
            wsWell.addSampleCopy(null, baseSample);
        }
    }

    /**
     * Leaves the current loc untouched when the source has none.
     */
    public void fillLOC(WellInterp dbInterp) throws SBException, SQLException {
        if (dbInterp.loc != null) {
            loc = new LOC(sbdb, dbInterp.loc);
        }
    }

    /**
     * Fill the workspace with copies of the given comments that are not yet in
     * this interp
     *
     * @param wsWell
     * @throws SQLException
     */
    public void fillBiocoms(WsWell wsWell, List<Biocom> dbBiocoms, boolean checkSamples) throws SBException, SQLException {
        assert wsWell.getInterp(interpID) == this;

        for (Biocom biocom : dbBiocoms) {
            if (checkSamples) {
                checkSamples(biocom.getTopSample(), biocom.getBaseSample(), wsWell);
            }
            // Items already in this interp are skipped, so filling again adds no duplicates. The
            // samples are still checked for these items.
            if (!hasBiocom(biocom)) {
                Biocom wsBiocom = Biocom.copyToWorkspace(sbdb, biocom, wsWell);
                insertBiocom(wsBiocom);
            }
        }
    }

    /**
     * Fill the workspace with copies of the given events that are not yet in
     * this interp
     *
     * @param wsWell
     * @param dbEvents
     * @throws SQLException
     */
    public void fillEvents(WsWell wsWell, boolean checkSamples, WellEvent... dbEvents) throws SQLException, SBException {
        assert wsWell.getInterp(interpID) == this;
        for (WellEvent event : dbEvents) {
            if (checkSamples) {
                checkSamples(event.getSample(), null, wsWell);
            }
            if (!hasEvent(event)) {
                this.copyToWorkspace(event, wsWell.getLink().getDataModel(), wsWell);
            }
        }
    }

    /**
     * Fill the workspace with copies of the given environmental entries that
     * are not yet in this interp
     *
     * @param wsWell
     * @param envs
     * @throws SQLException
     */
    public void fillEnvs(WsWell wsWell, List<IGDIntervalEnv> envs, boolean checkSamples) throws SQLException, SBException {
        assert wsWell.getInterp(interpID) == this;
        for (IGDIntervalEnv env : envs) {
            if (checkSamples) {
                checkSamples(env.getTopSample(), env.getBaseSample(), wsWell);
            }
            if (!hasEnv(env)) {
                try {
                    IGDIntervalEnv wsZone = new IGDIntervalEnv(sbdb, env, wsWell);
                    this.insertEnv(wsZone);
                } catch (SBPermissionException pe) {
                    throw new SBException("Unexpected permission exception in workspace", pe);
                }
            }
        }
    }

    /**
     * Fill the workspace with copies of the given zones that are not yet in
     * this interp
     *
     * @param wsWell The workspace well to fill w/ copies of the zones
     * @param zones zones to fill
     * @throws java.sql.SQLException
     */
    public void fillIntervals(WsWell wsWell, boolean checkSamples, IGDIntervalZone... zones) throws SQLException, SBException {
        assert wsWell.getInterp(interpID) == this;
        for (IGDIntervalZone zone : zones) {
            if (checkSamples) {
                checkSamples(zone.getTopSample(), zone.getBaseSample(), wsWell);
            }
            if (!hasZone(zone, zone.igdType)) {
                IGDIntervalZone wsZone = new IGDIntervalZone(sbdb, zone, wsWell);
                insertZone(wsZone);
            }
        }
    }

    /**
     * Fill the workspace with interval comments, These are set in a lists
     * indexed by IGDTypes
     *
     * @param wsWell The workspace well to fill w/ copies of the comments
     * @param zones interval comments to fill
     * @throws SQLException
     */
    public void fillIntcoms(WsWell wsWell, List<Intcom> zones) throws SQLException, SBException {
        assert wsWell.getInterp(interpID) == this;
        for (Intcom i : zones) {
            Intcom wsIntcom = new Intcom(sbdb, i);
            // Called for its side effect, which presumably makes sure the intcom list of this IGD
            // type is present before insert. Its result is not used.
            this.getIntcoms(wsIntcom.getIGDType());
            this.insert(wsIntcom);
        }
    }

    /**
     * Return the lowest upper age of the units of the given scheme that are
     * zoned in this interp, else -1.0
     *
     * @return the lowest upper age for the scheme, else -1.0
     */
    public double getMinAge(IGDScheme scheme) throws SBException, SQLException {
        // Uses -1.0 as "none found"; the first match replaces it. For example, upper ages 12.0 and
        // 5.3 give 5.3.
        double age = -1.0;
        // Locks the zones map for the whole scan, so inserts done under the same lock cannot
        // change it midway.
        synchronized (zones) {
            for (List<IGDIntervalZone> list : zones.values()) {
                for (IGDIntervalZone zone : list) {
                    if (zone.getSchID() == scheme.getSchID()) {
                        IGDUnit unit = scheme.findUnit(zone.getUppZone());
                        if (unit != null
                                && (age < 0.0 || unit.getUage() < age)) {
                            age = unit.getUage();
                        }
                    }
                }
            }
        }
        return age;
    }

    public double getMaxAge(IGDScheme scheme) throws SBException, SQLException {
        double age = -1.0;
        synchronized (zones) {
            for (List<IGDIntervalZone> list : zones.values()) {
                for (IGDIntervalZone zone : list) {
                    if (zone.getSchID() == scheme.getSchID()) {
                        // A zone without a lower unit (ID zero or below) is aged by its upper unit
                        // instead.
                        int zoneID = zone.getLowZone();
                        if (zoneID <= 0) {
                            zoneID = zone.getUppZone();
                        }
                        IGDUnit unit = scheme.findUnit(zoneID);
                        if (unit != null
                                && (age < 0.0 || unit.getLage() > age)) {
                            age = unit.getLage();
                        }
                    }
                }
            }
        }
        return age;
    }

    private void deleteZones(int igdType, int wellID) throws SQLException {
        // Lithostrat zones (type 2) are stored in their own table and all other types in IGD. The
        // database delete runs first, then the cached list is cleared to match.
        String sql = "DELETE FROM " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                + " WHERE igd_type=" + igdType + " AND interp_id="
                + interpID + " AND well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        List list = getIGDList(igdType);
        if (list != null) {
            list.clear();
        }
        setChanged();

    }

    /**
     * Try to locate the IGD header for this well/schID
     *
     * @return The igdhdr matching this well/schID, else null if not found.
     */
    IGDHdr getHeader(int wellID, int schID, boolean create) throws SBException, SQLException {
        // Headers are loaded lazily on first use.
        if (headers == null) {
            loadHeaders(wellID);
        }
        Iterator it = headers.iterator();
        IGDHdr hdr = null;
        while (it.hasNext()) {
            hdr = (IGDHdr) it.next();
            if (hdr.getSchID() == schID) {
                return hdr;
            } else {
                hdr = null;
            }
        }
        // Asking to create is refused. The lookup only ever finds existing headers, and gives null
        // when none is found and create is false.
        if (create) {
            throw new SBException("Attempt to create IGD header");
        }

        return hdr;
    }

    /**
     * Appends what it loads to the current list, so calling it again adds the headers a second
     * time.
     */
    void loadHeaders(int wellID) throws SQLException, SBException {
        if (headers == null) {
            headers = new LinkedList();
        }
        IGDHdr.load(sbdb, wellID, interpID, headers);
    }

    synchronized void refreshHeaders(Statement stmt, Well well) throws SQLException, SBException {
        if (headers != null) {
            IGDHdr.refresh(stmt, sbdb, well.getWellID(), interpID, headers);
        }
    }

    public void deleteIGDHdr(int wellID, IGDHdr hdr) throws SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete version notes", "well", true));
        }
        hdr.delete(wellID, interpID);
        // Assumes the headers have already been loaded, because headers is used here without a
        // null check.
        headers.remove(hdr);
    }

    public void removeIGDHdr(int schID) {
        if (headers != null) {
            Iterator<IGDHdr> it = headers.iterator();
            while (it.hasNext()) {
                if (it.next().getSchID() == schID) {
                    it.remove();
                }
            }
        }
    }

    public IGDHdr updateIGDHdr(int wellID, IGDHdr hdr, String comments, String source, String authorised) throws SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "edit version note", "well", true));
        }
        // Editing a header is done as delete plus store of a new header. The original creation
        // audit is kept so the creator and created time survive the edit.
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

    public IGDHdr addIGDHdr(int wellID, int schID, String comments, String source, String authorised) throws SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add version note", "well", true));
        }
        IGDHdr hdr = new IGDHdr(sbdb, schID, source, authorised, comments, new Audit());
        hdr.store(wellID, interpID);
        addHeader(wellID, hdr);
        return hdr;
    }

    void addHeader(int wellID, IGDHdr hdr) throws SBException, SQLException {
        // At most one header is allowed per schID. This lookup also loads the headers when they
        // are still null.
        if (getHeader(wellID, hdr.getSchID(), false) != null) {
            throw new SBException("Attempt to add header that already exists");
        }
        headers.add(hdr);
    }

    public List<IGDHdr> getHeaders(int wellID) throws SBException, SQLException {
        if (headers == null) {
            loadHeaders(wellID);
        }
        return headers;
    }

    void refresh(Statement stmt, Well well) throws SBException, SQLException {

        // Does nothing until the interp has been loaded, because there is no cached data to
        // refresh.
        if (loaded) {
            // Called for its side effect on the well's samples before the lists refresh. Its
            // result is not used.
            well.getSamples();

            for (InterpList interpList : getInterpLists()) {
                interpList.refresh(sbdb, stmt, well);
            }
            
            refreshComments(stmt, well);

            for (int igdType : zones.keySet()) {
                refreshZones(stmt, igdType, well, 0);
            }
            refreshHeaders(stmt, well);
            refreshEnvs(stmt, well);
            refreshEvents(stmt, well);
            refreshIntcoms(stmt, well);
        }
    }

    void load(Well well) throws SBException, SQLException {
        // Loads only once and only while connected. loaded is set last, so a load that throws
        // partway is tried again in full next time.
        if (!loaded && sbdb.isConnected()) {
            LOGGER.log(Level.CONFIG, "{0} : {1} : LOADING...", new Object[]{well, this});

            for (InterpList interpList : getInterpLists()) {
                synchronized(interpList) {
                    interpList.load(well);
                }
            }

            LOGGER.config("Loading interp zones...");
            for (int igdType : zones.keySet()) {
                loadZones(igdType, well);
            }

            LOGGER.config("Loading headers...");
            loadHeaders(well.getWellID());
            LOGGER.config("Loading interp comments...");
            loadComments((char) 0, well);
            LOGGER.config("Loading interp envs...");
            loadEnvs(well);
            LOGGER.config("Loading interp events...");
            loadEvents(well);
            LOGGER.config("Loading interval comments...");
            loadIntcoms(well);
            loaded = true;
        }
    }

    private boolean loaded;
}
