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
import java.awt.Color;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import javax.swing.undo.UndoableEdit;
import model2_1.api.Discipline;
import util.InvalidFieldException;
import util.SbugsCompoundEdit;
import util.exception.StackError;
import util.status.SbugsStatus;
import java.util.EnumMap;
import java.util.ListIterator;
import java.util.Map;
import model2_1.wellinterp.InterpEdit;
import util.SbugsNotifyingCompoundEdit;
import util.SB;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.status.DTMonitor;
import util.status.MergeStatus;
import util.SbugsEdit;

/**
 * Holds the data of one interpretation of a well.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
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

	HashMap<Integer, IGDColMap> colMap = new HashMap<>();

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

    /**
     * Refresh events and LOC from DB
     * @param stmt current Statement
     * @param well well to which interp belongs
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if invalid event
     */
    void refreshEvents(Statement stmt, Well well) throws SQLException, SBException {
        // Nothing is refreshed until the events have been loaded once, so an interpretation that
        // was never opened costs no queries here.
        if (!loaded) {
            return;
        }
        WellEvent notifier = null;
        String sql;
        sql = "SELECT ev_id,samp_id,ev_type,updated  FROM "
            + sbdb.DBTableName("EVENTS")
            + " WHERE well_id=" + well.getWellID()
            + " AND interp_id=" + interpID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

        HashSet<String> keys = new HashSet<String>();
        synchronized(events) {
            while (rs.next()) {
                int evID = rs.getInt("ev_id");
                int sampID = rs.getInt("samp_id");
                SBEvent.EventType type = SBEvent.EventType.getType(rs.getString("ev_type"));
                // Events are matched on the triple sample ID, event ID and type name; the same
                // string is rebuilt for in-memory entries below, so both sides must keep this
                // exact format.
                String key = sampID+","+evID+","+type.name();
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (WellEvent s: events) {
                    if ((s.getSampID()+","+s.getEvent().getEvID()+","+s.getTypeObj().name()).equals(key)) {
                        found = true;
                        if (time != null && (s.getUpdated() == null || time.after(s.getUpdated()))) {
                            // Reload only when the stored timestamp is newer than the cached one;
                            // a null database time never triggers a reload.
                            s = WellEvent.load(sbdb, well, interpID, evID, sampID, type, s);
                            notifier = s;
                        }
                        break;
                    }
                }
                if (!found) {
                    // A row with no matching in-memory entry is a new event; insertEvent places it
                    // in sort order and throws SBException if it duplicates an existing key.
                    WellEvent event = WellEvent.load(sbdb, well, interpID, evID, sampID, type, null); // new event
                    insertEvent(event);
                    notifier = event;
                }
            }

            // Handle deleted events (if any)
            if (keys.size() < events.size()) {
                Iterator<WellEvent> it = events.iterator();
                while (it.hasNext()) {
                    WellEvent s = it.next();
                    if (!keys.contains(s.getSampID()+","+s.getEvent().getEvID()+","+s.getTypeObj().name())) {
                        it.remove();
                        // Observers receive a single notification; a changed or added event takes
                        // precedence over a deleted one as the argument passed.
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
        } // end synchronized(events)
        sql = "SELECT updated ";
        sql += " FROM " + sbdb.DBTableName("LOC") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
        sql = sbdb.modQuery(sql);
        rs = stmt.executeQuery(sql);
        boolean doNotify = false;
        if (rs.next()) {
            if (loc == null) {
                loc = new LOC(sbdb, well.getWellID(), interpID);
                doNotify = true;
            } else {
                Date time = rs.getTimestamp("updated");
                // The LOC is rebuilt from the database only when its stored timestamp is newer
                // than the cached one. If no LOC row exists, an existing in-memory LOC is left in
                // place.
                if (time != null && time.after(loc.getUpdated())) {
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
     * Load events for this interpretation from database
     *
     * @param well well to which interpretation belongs
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if attempt to load an invalid event
     */
    private void loadEvents(Well well) throws SQLException, SBException {
        synchronized(events) {
            // Loading twice would duplicate every event, so a second call is an error; with
            // assertions disabled it simply returns.
            if (!events.isEmpty() || loaded) {
                assert false;
                return;
            }

            String sql = "SELECT ev_id,samp_id,ev_type,disc_id,analyst,qualifier,comments,source,company,confidence,";
            // The error-range columns exist only in some schemas, so they are selected and read
            // only when the database reports them.
            if (sbdb.hasEventErrRange()) {
                sql += "depthplus,depthminus,";
            }
            sql += Audit.sqlFieldString() + " FROM "+ sbdb.DBTableName("EVENTS")
                   + " WHERE interp_id=" + interpID
                   + " AND well_id=" + well.getWellID();
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    WellEvent.Builder builder = new WellEvent.Builder();
                    builder.event(sbdb.getSBEvent(rs.getInt("ev_id")));
                    builder.sample(well.getSample(rs.getInt("samp_id")));
                    builder.type(SBEvent.EventType.getType(rs.getString("ev_type")));
                    String strg = rs.getString("disc_id");
                    if (strg != null) {
                        builder.discID(Discipline.getDisc(strg.charAt(0)));
                    }
                    builder.analyst(rs.getInt("analyst"));
                    builder.qualifier(rs.getString("qualifier"));
                    builder.comments(rs.getString("comments"));
                    builder.source(rs.getString("source"));
                    builder.company(rs.getString("company"));
                    builder.confidence(AgeConfidence.getConfidence(rs.getInt("confidence")));
                    if (sbdb.hasEventErrRange()) {
                        double f = rs.getDouble("depthplus");     // returns 0.0 if null
                        // getDouble gives 0.0 for SQL NULL, so wasNull keeps a missing range
                        // distinct from a real zero range.
                        if (!rs.wasNull()) {
                            builder.errPlus(f);
                        }
                        f = rs.getDouble("depthminus");     // returns 0.0 if null
                        if (!rs.wasNull()) {
                            builder.errMinus(f);
                        }
                    }
                    builder.audit(new Audit(rs));
                    builder.status = SbugsStatus.STORED;
                    // create new event and insert in insertEvent to ensure correct sort order
                    try {
                        insertEvent(builder.build(sbdb));
                    } catch (RuntimeException e) {
                        StackError.showStackError("Error loading well event: " + e.getMessage(), e);
                    }
                }
                /*
                * get LOC
                */
                sql = "SELECT std_id,red,green,blue,linewidth,comments," + Audit.sqlFieldString() + " FROM "+ sbdb.DBTableName("LOC")
                        + " WHERE interp_id=" + interpID + " AND well_id="+ well.getWellID();
                sql = sbdb.modQuery(sql);
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    int stdID = rs.getInt("std_id");
                    int r = rs.getInt("red");
                    int g = rs.getInt("green");
                    int b = rs.getInt("blue");
                    Color colour = new Color(r, g, b);
                    float lineWidth = rs.getFloat("linewidth");
                    String comment = rs.getString("comments");
                    loc = new LOC(sbdb, stdID, interpID, well.getWellID(), colour, lineWidth, comment, new Audit(rs));
                }
            }
        }
    }

    /**
     * Add new event
     *
     * @param well well to which interpretation belongs
     * @param sample sample at which event located
     * @param event event character
     * @param eventType type of event (LTO, FO, etc.)
     * @param discID discipline (or null)
     * @param analyst analyst
     * @param comment full description of the event
     * @param qualifier qualifier
     * @param source published reference for event
     * @param company company/organisation
     * @param confidence AgeConfidence rating
     * @param errPlus error range (plus), null if not to be set
     * @param errMinus error range (minus), null if not to be set
     * @return new WellEvent
     * @throws SBException if event is invalid
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws InvalidFieldException if event already exists
     */
    public WellEvent addEvent(Well well, Sample sample, SBEvent event, SBEvent.EventType eventType,
            Discipline discID, String analyst, String comment, String qualifier, String source,
            String company, AgeConfidence confidence, Double errPlus, Double errMinus)
        throws SBException, SQLException, InvalidFieldException {
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb, "add event", "well", true));
        }

        // The list is sorted by depth, so the scan can stop once it passes the new sample's depth;
        // a duplicate must lie at the same depth and so comes before that point.
        List<WellEvent> wellEvents = getEventsByDepth();
        for (WellEvent we : wellEvents) {
            if (we.getSampID() == sample.getSampID() && we.getSbEvent().getEvID() == event.getEvID() && we.getTypeObj() == eventType) {
                throw new InvalidFieldException("Event '" + we + "' already exists");
            }
            if (we.getSample().getDepth() > sample.getDepth()) {
                break;
            }
        }

        WellEvent.Builder builder = new WellEvent.Builder()
            .type(eventType)
            .sample(sample)
            .event(event)
            .discID(discID)
            .analyst(sbdb.getUserID(analyst));
        builder.comments(comment).qualifier(qualifier).source(source).company(company).confidence(confidence);
        if (errPlus != null) {
            builder.errPlus(errPlus);
        }
        if (errMinus != null) {
            builder.errMinus(errMinus);
        }

        // The event is built before insertEvent, so a build failure leaves the list unchanged;
        // observers are marked changed but not notified here.
        WellEvent wellEvent = builder.build(sbdb, well.getWellID(), interpID);
        insertEvent(wellEvent);
        setChanged();
        return wellEvent;
    }

    /**
     * Update event
     *
     * @param original original event, to be deleted
     * @param builder event content to be updated
     * @param wellID ID of well to which interp belongs
     * @return updated event
     * @throws InvalidFieldException if event already exists
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if attempt to update an invalid event
     */
    public WellEvent updateEvent(WellEvent original, WellEvent.Builder builder, int wellID)
       throws InvalidFieldException, SQLException, SBException {

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update event", "well", true));
        }

        List<WellEvent> wellEvents = getEventsByDepth();
        // original is excluded so that an update which keeps the same sample, event and type is
        // not rejected as a duplicate of itself.
        for (WellEvent we : wellEvents) {
            if (we != original && we.getSampID() == builder.getSample().getSampID()
                    && we.getSbEvent().getEvID() == builder.getSBEvent().getEvID()
                    && we.getCharType() == builder.getType()) {
                throw new InvalidFieldException("This event already exists");
            }
            if (we.getSample().getDepth() > builder.getSample().getDepth()) {
                break;
            }
        }

        // The old row is deleted before the new one is built and its audit written. If the build
        // fails, the original is gone from the database but remains in the list.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            original.delete(wellID, interpID, stmt);
        }
        WellEvent newEvent = builder.build(sbdb, wellID, interpID);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            newEvent.getAudit().sqlUpdate(sbdb, stmt, false);
        }

        synchronized(events) {
            // The old entry is removed and the new one reinserted rather than edited in place, so
            // a changed sort key lands in the right position.
            events.remove(original);  // ensures updated event will be in the correct order
            insertEvent(newEvent);
        }
        setChanged();
        return newEvent;
    }

    /**
     * Delete events
     *
     * @param toDelete list of events to be deleted
     * @param wellID ID of well to which interp belongs
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if events are invalid
     */
    public void deleteEvents(Collection<WellEvent> toDelete, int wellID) throws SQLException, SBException {
        // When disconnected only the in-memory list is changed; no permission check or audit-trail
        // entry is made.
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!sbdb.getWell(wellID).canWrite(sbdb, stmt)) {
                    throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete events", "well", true));
                }
                for (WellEvent wellEvent : toDelete) {
                    wellEvent.delete(wellID, interpID, stmt);
                }
            }
            sbdb.updateAuditTrail("WELLEVENT", "DELETE "
               + toDelete.size() + " from " + sbdb.getWell(wellID)
               + " (" + sbdb.getInterp(interpID) + ")");
        }
        synchronized(events) {
            events.removeAll(toDelete);
        }
        setChanged();
    }

    /**
     * Delete all Events from database
     *
     * @param wellID of well to which interp belongs
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     */
    private void deleteEvents(int wellID) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") + " WHERE interp_id=" + interpID
            + " AND well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        synchronized(events) {
            events.clear();
        }
        setChanged();
    }

    /**
     * Insert new Event into events list, maintaining depth/character sort order
     *
     * @param event event to add to events list.  Must not be null.
     * @throws SBException if event not correctly initialised or attempt to insert a duplicate event
     */
    final void insertEvent(WellEvent event) throws SBException {
        if (event == null || event.getSample() == null) {
            throw new IllegalArgumentException("Attempt to insert null event or event with null sample: " + event);
        }
        // The iterator is taken before the lock is acquired; the loop that uses it runs inside the
        // synchronized block.
        Iterator it = events.iterator();
        int i = 0;
        synchronized(events) {
            while (it.hasNext()) {
                WellEvent current = (WellEvent)it.next();
                if (event.getSampID() == current.getSampID()
                        && event.getEvent().getEvID() == current.getEvent().getEvID()
                        && event.getTypeObj() == current.getTypeObj()
                        && event.getSampID() > 0 && event.getEvent().getEvID() > 0) {
                    throw new SBException("Attempt to insert duplicate event: "+event);
                }
                // The list stays in ascending case-insensitive sort-entry order: the event goes
                // before the first entry that sorts after it, otherwise at the end. For example,
                // "B" is inserted before "c" but after "a".
                if (event.getSortEntry().compareToIgnoreCase(current.getSortEntry()) < 0) {
                    events.add(i, event);
                    setChanged();
                    return;
                }
                i++;
            }
            events.add(event);
        }
        setChanged();
    }

    private void copyToWorkspace(WellEvent dbEvent, SBdb db, Well wsWell) throws SQLException, SBException {
        // This copies into the workspace database only; it must run while the main connection is
        // closed.
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy WellEvent to workspace when connected");
        }
        WellEvent.Builder builder = WellEvent.Builder.copyOf(dbEvent);
        Audit audit = new Audit(dbEvent.getAudit());
        audit.fillWorkspace(db, sbdb);
        builder.audit(audit);
        builder.sample(wsWell.getSample(dbEvent.getSample().getSampID()));
        builder.event(sbdb.fillEvent(db, dbEvent.getEvent()));
        int analyst = dbEvent.getAnalyst();
        // An analyst ID of zero or less means none, so no user record is copied and the builder's
        // default is kept.
        if (analyst > 0) {
            sbdb.fillUser(db, analyst);
            builder.analyst(analyst);
        }
        WellEvent event = builder.build(sbdb);
        event.status = SbugsStatus.STORED;
        insertEvent(event);
    }

    /**
     * Get list of Fault objects for this well interpretation
     *
     * @return fault list
     */
    public List<Fault> getFaults() {
        return faultList.getItems();
    }

    /**
     * Get list of WellEvent objects
     *
     * @return list of WellEvent objects
     */
    public List<WellEvent> getEvents() {
        return events;
    }

    /**
     * Get list of WellEvent objects in order of depth
     *
     * @return list of WellEvent objects
     */
    public List<WellEvent> getEventsByDepth() {
        // This sorts the shared events list in place by depth, so the depth/character order that
        // insertEvent maintains is replaced by depth order.
        getEvents();
        Collections.sort(events, new WellEventCompareDepth(true));
        return events;
    }

    /**
     * Delete LOC object, ensuring it is committed
     *
     * @param wellID of well selected
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if attempt to delete LOC that is invalid
     */
    public void deleteLOC(int wellID) throws SQLException, SBException {
        if (loc != null && sbdb.isConnected()) {
            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete depth/age curve", "well", true));
            }
            loc.delete(wellID, interpID);
            setChanged();
        }
        // The reference is cleared even when disconnected or when no LOC exists, leaving the
        // database untouched in those cases.
        loc = null;
    }

    /**
     * Get LOC object
     *
     * @return LOC or null if not defined
     */
    public LOC getLOC() {
        return loc;
    }

    /**
     * Delete LOC Node from depth/age plot, ensuring it is committed
     *
     * @param node of LOC node to be deleted
     * @param wellID of well selected
     * @return UndoableEdit
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if attempt to delete LOC node that is invalid
     */
    public SbugsCompoundEdit deleteLOCNode(LOCNode node, int wellID) throws SQLException, InvalidFieldException, SBException {
        if (loc != null && sbdb.isConnected()) {
            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete depth/age node", "well", true));
            }
            SbugsCompoundEdit edit = loc.deleteNode(wellID, interpID, node);
            setChanged();
            return edit;
        }
        return null;
    }

    /**
     * Add a LOC Node to depth/age plot
     *
     * @param bnd ChronostratBoundary if to be attached if found
     * @param depth of LOC node
     * @param csu of LOC node
     * @param wellID of well selected
     * @return LOCNodeEdit
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if attempt to add LOC node that is invalid
     */
    public LOC.LOCNodeEdit addLOCNode(int bnd, double depth, double csu, int wellID) throws SQLException,
        InvalidFieldException, SBException {

        if (loc != null && sbdb.isConnected()) {
            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add depth/age node", "well", true));
            }
            LOC.LOCNodeEdit edit = loc.addNode(bnd, depth, csu, wellID, interpID);
            setChanged();
            return edit;
        }
        return null;
    }

    /**
     * Load LOC from database if not already loaded
     *
     * @param wellID of well selected
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if attempt to load invalid LOC
     */
    public void loadLOC(int wellID) throws SQLException, SBException {
        if (loc != null) {
            return;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            /*
             * get LOC
             */
            String sql = "SELECT std_id,red,green,blue,linewidth,comments," + Audit.sqlFieldString()
                + " FROM "+ sbdb.DBTableName("LOC")
                + " WHERE interp_id=" + interpID
                + " AND well_id="+ wellID;
            sql = sbdb.modQuery(sql);
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                int stdID = rs.getInt("std_id");
                int r = rs.getInt("red");
                int g = rs.getInt("green");
                int b = rs.getInt("blue");
                Color colour = new Color(r, g, b);
                float lineWidth = rs.getFloat("linewidth");
                String comment = rs.getString("comments");
                loc = new LOC(sbdb, stdID, interpID, wellID, colour, lineWidth, comment, new Audit(rs));
            }
        }
    }

    /**
     * Create a new LOC for the well using the standard selected
     *
     * @param well interpretation belongs to
     * @param cmpStd for LOC
     * @param csu1 CSU at first node (base)
     * @param depth1 depth at first node
     * @param csu2 CSU at second node (top)
     * @param depth2 depth at second node
     * @throws SBException if the well may not be written to
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     */
    public void addLOC(Well well, CompositeStandard cmpStd, double csu1, double depth1, double csu2, double depth2)
            throws SBException, SQLException {
        if (loc != null) {
            throw new IllegalArgumentException("Attempt to create new depth/age curve for well interpretation when it already exists");
        }
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb, "add depth/age curve", "well", true));
        }
        loc = new LOC(sbdb, cmpStd, well.getWellID(), interpID,
            depth1, depth2, csu1, csu2);
        boolean first = true;
        for (Sample sample: well.getSamples()) {
            // Samples with an age of 0.0029 or less in magnitude are skipped, except that the
            // first sample with any age always becomes a node so the curve has a starting point.
            if (sample.getAge(interpID) != null && (Math.abs(sample.getAge(interpID).doubleValue()) > 0.0029f || first)) {
               loc.addNode(sample.getDepth(), sample.getAge(interpID).doubleValue(), 3, well.getWellID(), interpID, true);
               first = false;
            }
        }
        setChanged();
        notifyObservers(loc);
    }

    /**
     * Derive LOC for the well interpretation using the Interpretation Scheme
     * supplied
     *
     * @param scheme interpretation scheme
     * @param well interpretation belongs to
     * @param cmpStd composite standard for LOC, or null
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if the well may not be written to
     */
    public void deriveLOC(IGDScheme scheme, Well well, CompositeStandard cmpStd) throws SQLException, SBException {
        if (scheme == null) {
            throw new IllegalArgumentException("No Interpretation Scheme selected");
        }
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb, "derive depth/age curve", "well", true));
        }
        if (loc != null) {
            throw new IllegalArgumentException("Attempt to create new depth/age curve for well interpretation when it already exists");
        }
        // A null standard is stored as ID 0. The LOC is stored before nodes are derived, so the
        // nodes have a parent row.
        loc = new LOC(sbdb, cmpStd != null ? cmpStd.getStdID() : 0, interpID, well.getWellID(), Color.BLACK, 1.f);
        loc.store(well.getWellID(), interpID);
        // type 10: sequence surface picks
        if (scheme.getIGDType() == 10) {
            deriveLOCfromSQpicks(scheme, well);
        } else {
            deriveLOCfromIntervals(scheme, well);
        }
        loc.setUncf(well.getWellID(), interpID);

        setChanged();
        notifyObservers(loc);
    }

    /**
     * Derive the LOC from intervals
     *
     * @param scheme interpretation scheme
     * @param well LOC belongs to
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws SBException if interpretation, when derived from intervals, invalid
     */
    private void deriveLOCfromIntervals(IGDScheme scheme, Well well) throws SQLException, SBException {
        List<IGDIntervalZone> list = getIGDList(scheme.getIGDType(), scheme.getSchID(), 1,
            IGDIntervalZone.getNHier(scheme.getIGDType(), true));

        class DepthAge {
            double depth, age;

            DepthAge(double d1, double d2) {
                depth = d1;
                age = d2;
            }
        }
        double lastDepth = -1.;
        double lastCsu = -1.;
        int lastHier = -1;
        List<DepthAge> nodeList = new LinkedList<>();
        for (IGDIntervalZone zone : list) {                 // correct interps only
            if (zone.getSchID() == scheme.getID()) {
                IGDUnitBase uppUnit = scheme.findUnitBase(zone.getUppZone());
                IGDUnitBase lowUnit = scheme.findUnitBase(zone.getLowZone());
                if (uppUnit != null) {
                    if (lowUnit == null) {
                        lowUnit = uppUnit;
                    }

                    // Units whose upper and lower ages are equal would add a zero-length step, so
                    // they produce no nodes.
                    if (Math.abs(uppUnit.getUage() - uppUnit.getLage()) > 0.) {   // ignore zero length generators
                        double lowDepth = zone.getTopSample().getDepth();
                        // When this unit continues the previous interval at the same hierarchy
                        // level, the previous base node is dropped so the curve runs straight
                        // through without a kink.
                        if ((uppUnit.getUage() < lastCsu&& lowUnit.getLage() >= lastCsu) && uppUnit.getHier() == lastHier) {
                            nodeList.remove(nodeList.size() - 1);
                        } else if (lowDepth > lastDepth || Math.abs(lastCsu - uppUnit.getUage()) > 0.001) {
                            nodeList.add(new DepthAge(lowDepth, uppUnit.getUage()));
                        }

                        lastDepth = zone.getBaseSample().getDepth();
                        lastCsu = lowUnit.getLage();
                        lastHier = uppUnit.getHier();
                        nodeList.add(new DepthAge(lastDepth, lastCsu));
                    }
                }
            }
        }
        DepthAge last = null;

        for (DepthAge d : nodeList) {
            loc.addNode(d.depth, d.age, 3, well.getWellID(), interpID, false);
            last = d;
        }
    }

    /**
     * Derive the LOC from Sequence Surface picks
     *
     * @param scheme interpretation scheme
     * @param well LOC belongs to
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     */
    private void deriveLOCfromSQpicks(IGDScheme scheme, Well well) throws SQLException {
        double lastDepth = -1.;
        double lastCsu = -1.;
        List<SQPick> list = getSQPicks(scheme.getSchID());
        for (SQPick pick: list) {
            // Only observed picks give nodes; unobserved ones also leave lastDepth and lastCsu
            // unchanged.
            if (!pick.isObserved()) {
                continue;
            }
            double depth = pick.getSample().getDepth();
            // This uses the same rule as for intervals: skip a pick that is neither deeper nor
            // differs in age by more than 0.001 from the previous one.
            if (depth > lastDepth || Math.abs(lastCsu - pick.getSurface().getAge()) > 0.001) {
                loc.addNode(depth, pick.getSurface().getAge(), 3, well.getWellID(), interpID, false);
            }

            lastDepth = depth;
            lastCsu = pick.getSurface().getAge();
        }
    }

    /**
     * Update LOC node
     *
     * @param node LOC node to be updated
     * @param depth new depth value
     * @param age new age value
     * @param bnd boundary if attached
     * @param wellID ID of well to which LOC belongs
     * @return UndoableEdit
     * @throws SQLException if a database access error occurs or the SQL statement is incorrect
     * @throws InvalidFieldException if LOCNode invalid
     * @throws SBException if attempt to update LOCNode that is invalid
     */
    public UndoableEdit updateLOCNode(LOCNode node, double depth, double age, int bnd, int wellID)
        throws SQLException, InvalidFieldException, SBException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node", "well", true));
        }
        UndoableEdit edit = null;
        // An SBException from updateNode is only printed, so in that case the method returns null
        // while observers are still notified.
        try {
            edit = loc.updateNode(depth, age, bnd, node, wellID, interpID);
        } catch (SBException sbe) {
            sbe.printStackTrace();
        }
        setChanged();
        notifyObservers(loc);
        return edit;
    }

    public UndoableEdit updateLOCDisconf(double oldDepth, double newDepth, int wellID)
            throws SQLException, InvalidFieldException, SBException{
        
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)){
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node","well",true));            
        }
        UndoableEdit edit = null;
        // A failure in the LOC update is printed and swallowed, so observers are still notified
        // and the caller gets a null edit.
        try{
            edit = loc.updateDisconf(oldDepth, newDepth, wellID, interpID);
        }catch(SBException sbe){
            sbe.printStackTrace();
        }
        setChanged();
        notifyObservers(loc);
        return edit;
    }

    
    public UndoableEdit updateLOCNodeBnd(LOCNode node, IGDIntervalZone.Boundary boundary, int wellID) throws SBException, SQLException, InvalidFieldException {
        if (getLOC() == null) {
            throw new InvalidFieldException("No LOC");
        }
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)){
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node boundary","well",true));
        }
        int bnd = boundary.getBndInt();
        // Setting the same boundary again does nothing and returns no edit.
        if (node.getBnd() == bnd) {
            return null;
        } else {
            Iterator<LOCNode> nodeIt = loc.getNodeIterator();
            while(nodeIt.hasNext()){
                LOCNode locNode = nodeIt.next();
                if (locNode == node) {
                    if (IGDIntervalZone.isDisconformableBnd(bnd)) {
                        // An unconformity needs a following node to pair with, so the last node
                        // cannot take one.
                        if (!nodeIt.hasNext()) {
                            throw new InvalidFieldException("Cannot set disconfirmity at last node");
                        }
                        LOCNode nextNode = nodeIt.next();   
                        // A depth difference over 2 is refused; differences up to 0.001 count as
                        // equal depths, and anything between moves the node to the next node's
                        // depth.
                        if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 2) {
                            throw new InvalidFieldException("Unconformity can only be set between horizontal nodes");
                        }
                        if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > .001f) {
                            return updateLOCNode(locNode, nextNode.getDepth(), locNode.getAge(), bnd, wellID);
                        }
                    }
                    return updateLOCNode(locNode, locNode.getDepth(), locNode.getAge(), bnd, wellID);
                }
            }
        }
        return null;
    }

    public int generateEvents(Well well, List<AnalystHeader> suites, boolean inFDO, boolean inLDO, Set<SampleType> sampleTypes, Double depthFrom,
            Double depthTo, Set<Discipline> discs, boolean incRW, boolean incCV, boolean incQuestionable, CompositeStandard std, boolean useSynonym, int synSch,
            List<SBEvent.Builder> nonInserts, boolean insertComments)
            throws SQLException, SBException, SBPermissionException {
        if (!well.canWrite(sbdb, null)){
            throw new SBPermissionException(well.getDeniedReason(sbdb, "generate events","well",true));
        }

        well.loadAnalyses();
        if (std != null) {
            std.loadEvents();
        }
        HashMap<Integer, Smpdtl> bases = new HashMap<Integer, Smpdtl>();
        LinkedList<WellEvent> stored = new LinkedList<WellEvent>();
        stored.addAll(events);

        List<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
        for (Sample sample : well.getSamples()) {
            // Samples whose type is not selected, or that lie outside the optional depth range,
            // are skipped; a null bound leaves that side open.
            if (!(sampleTypes.contains(sample.getType()) && !(depthFrom != null && sample.getDepth() < depthFrom)
                    && !(depthTo != null && sample.getDepth() > depthTo))) {
                continue;
            }
            for (Object sd : sample.analyses) {
                Smpdtl smpdtl = (Smpdtl) sd;
                if ((suites != null && !suites.contains(smpdtl.getHeader())) || !discs.contains(smpdtl.getDiscipline())) {
                    continue;
                }
                smpdtls.add(smpdtl);
            }
        }
        EnumMap<Discipline, Sample> firstAnalysedSampleForDiscipline = new EnumMap<Discipline, Sample>(Discipline.class);
        EnumMap<Discipline, Sample> lastAnalysedSampleForDiscipline = new EnumMap<Discipline, Sample>(Discipline.class);
        for (Discipline disc : discs) {
            for (Smpdtl dtl : smpdtls) {
                if (dtl.getDiscipline() == disc) {
                    firstAnalysedSampleForDiscipline.put(disc, dtl.getSample());
                    break;
                }
            }
            // The list is walked from the end to find the last analysed sample of each discipline
            // in well order.
            ListIterator<Smpdtl> it = smpdtls.listIterator(smpdtls.size());
            while (it.hasPrevious()) {
                Smpdtl dtl = it.previous();
                if (dtl.getDiscipline() == disc) {
                    lastAnalysedSampleForDiscipline.put(disc, dtl.getSample());
                    break;
                }
            }
        }

        for (Smpdtl smpdtl : smpdtls) {
            smpdtl.load(well.getWellID());
            Iterator<TaxonOcc> it = smpdtl.getOccurIterator();

            while (it.hasNext()) {
                TaxonOcc fss = it.next();
                if (((fss.getReworked()) && !incRW) || ((fss.getCaved()) && !incCV) || (fss.getQuestionable() && !incQuestionable)) {
                    continue;
                }
                // Without a standard, tops and bases are generated for every occurrence, as
                // allowed by inFDO and inLDO. With a standard, only events the standard marks for
                // generation are made.
                boolean genTop = std == null;
                if (!inFDO) {
                    genTop = false;
                }
                boolean genBase = std == null;
                if (!inLDO) {
                    genBase = false;
                }

                SBEvent topEvent = null;
                SBEvent baseEvent = null;

                if (std != null) {
                    for (CompositeStandardEvent evt : std.getEvents()) {
                        Taxon taxon = evt.getEvent().getTaxon();
                        if (taxon != null && evt.getEvent().isGenerate()
                                && (taxon.getSpecID() == fss.getSpecID() || (useSynonym && taxon == sbdb.getPreferredTerm(synSch, fss.getSpecID())))) {
                            if (evt.getEvType() == 'F' && inFDO) {
                                genTop = true;
                                topEvent = evt.getEvent();
                            } else if (evt.getEvType() == 'L' && inLDO) {
                                genBase = true;
                                baseEvent = evt.getEvent();
                            }
                        }
                    }
                }
                // An existing top or base for the same taxon, or its preferred synonym, stops
                // generating another one of that type.
                for (WellEvent wellEvent : stored) {
                    if (wellEvent.getEvent().getSpecID() == fss.getSpecID()
                            || (useSynonym && wellEvent.getEvent().getTaxon() != null && wellEvent.getEvent().getTaxon() == sbdb.getPreferredTerm(synSch,
                                    fss.getSpecID()))) {
                        if (wellEvent.getCharType() == 'F') {
                            genTop = false;
                        } else if (wellEvent.getCharType() == 'L') {
                            genBase = false;
                        }
                    }
                }

                String eventName = fss.getTaxon().toString(false, false);
                if (genTop) {
                    if (topEvent == null) {
                        topEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
                        if (topEvent == null) {
                            SBEvent.Builder builder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                            if (insertComments) {
                                builder.desc("Generated from well data");
                            }
                            builder.isGenerate(true).isSingle(false);
                            // If an event with this name already exists but is not linked to the
                            // taxon for generation, the builder is handed back in nonInserts and
                            // this occurrence is skipped.
                            SBEvent event = sbdb.getSBEvent(eventName);
                            if (event != null) {
                                nonInserts.add(builder);
                                continue;
                            }
                            topEvent = sbdb.addSBEvent(builder);
                        }
                    }
                    WellEvent.Builder builder = new WellEvent.Builder().event(topEvent).sample(smpdtl.getSample()).type(SBEvent.EventType.TOP)
                            .discID(Discipline.getDisc(smpdtl.getDiscID())).analyst(sbdb.getUserID(smpdtl.getAnalyst()));
                    if (insertComments) {
                        builder.comments((std != null) ? "Generated using: " + std : "");
                    }
                    // A top placed at the first analysed sample of its discipline only gets
                    // POSSIBLE confidence, since an occurrence may continue above it.
                    if (firstAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample()) {
                        builder.confidence(AgeConfidence.POSSIBLE);
                    }

                    stored.add(builder.build(sbdb, well.getWellID(), interpID));

                }
                if (genBase) {
                    if (baseEvent == null) {
                        baseEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
                        if (baseEvent == null) {
                            SBEvent.Builder builder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                            if (insertComments) {
                                builder.desc("Generated from well data");
                            }
                            builder.isGenerate(true).isSingle(false);
                            SBEvent event = sbdb.getSBEvent(eventName);
                            if (event != null) {
                                nonInserts.add(builder);
                                continue;
                            }
                            baseEvent = sbdb.addSBEvent(builder);
                        }
                    }

                    // Only the last sample in analysis order is kept for each base event, so a
                    // base is placed at the deepest occurrence found.
                    if (bases.get(baseEvent.getEvID()) != null) {
                        bases.remove(baseEvent.getEvID());
                    }
                    bases.put(baseEvent.getEvID(), smpdtl);
                }
            }
        }
        Set<Map.Entry<Integer, Smpdtl>> baseSet = bases.entrySet();
        for (Map.Entry entry : baseSet) {
            Smpdtl smpdtl = (Smpdtl) entry.getValue();
            WellEvent.Builder builder = new WellEvent.Builder().event(sbdb.getSBEvent(((Integer) entry.getKey()).intValue())).sample(smpdtl.getSample())
                    .type(SBEvent.EventType.BASE).discID(Discipline.getDisc(smpdtl.getDiscID())).analyst(sbdb.getUserID(smpdtl.getAnalyst()));
            if (insertComments) {
                builder.comments((std != null) ? "Generated using: " + std : "");
            }
            // Likewise, a base at the last analysed sample of its discipline only gets POSSIBLE
            // confidence.
            if (lastAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample()) {
                builder.confidence(AgeConfidence.POSSIBLE);
            }
            stored.add(builder.build(sbdb, well.getWellID(), interpID));
        }

        // The count is taken before events is cleared, because the stored list started as a copy
        // of the existing events plus the new ones.
        int nAdded = stored.size() - events.size();

        // All events are reinserted through insertEvent, so the existing and the generated ones
        // end up in its ordering.
        events.clear();
        for (WellEvent event : stored) {
            insertEvent(event);
        }

        return nAdded;

    }

    public void generateEventsFromComments(List<Biocom> toUse, CompositeStandard cmpStd, Well well) throws SBException, SQLException, InvalidFieldException{
        if (toUse.isEmpty()) {
            return;
        }
        // Every comment must belong to this interp, otherwise the events would be attached to the
        // wrong interp set.
        if (!comments.containsAll(toUse)) {
            throw new IllegalStateException("Using wrong interp to parse events");
        }
        HashMap<String, CompositeStandardEvent> map = new HashMap<String, CompositeStandardEvent>();
        HashMap<String, CompositeStandardEvent> abrMap = new HashMap<String, CompositeStandardEvent>();
        cmpStd.loadEvents();
        for (CompositeStandardEvent e : cmpStd.getEvents()) {
            String name = e.getEvent().getName().toUpperCase();
            map.put(name, e);
            String[] split = name.split(" ");
            // Only two-word names get an abbreviation, which is the first initial, a dot and a
            // space, then the second word.
            if (split.length == 2) {
                abrMap.put(split[0].charAt(0) + ". " + split[1], e);
            }
        }

        WellEvent notifier = null;
        for (Biocom biocom : toUse) {
            String[] tokens = biocom.getText().split(",");
            for (String token : tokens) {
                token = token.trim();
                String[] smallTokens = token.split(" ");
                if (smallTokens.length >= 2) {
                    SBEvent.EventType type = SBEvent.EventType.parseType(smallTokens[0]);
                    if (type != null) {
                        // The leading word is the event type, so the rest is upper-cased to match
                        // the upper-cased keys of both maps.
                        token = token.substring(smallTokens[0].length()).trim().toUpperCase();
                        CompositeStandardEvent e = map.get(token.trim());
                        if (e == null) {
                            e = abrMap.get(token);
                        }
                        if (e == null) {
                            // Prefix matching takes the first hit in HashMap order, so an
                            // ambiguous prefix can resolve to any matching event.
                            for (String key : map.keySet()) {
                                if (key.startsWith(token)) {
                                    e = map.get(key);
                                    break;
                                }
                            }
                        }
                        if (e == null) {
                            for (String key : abrMap.keySet()) {
                                if (key.startsWith(token)) {
                                    e = abrMap.get(key);
                                    break;
                                }
                            }
                        }
                        if (e == null) {
                            //Try stripping everything after the first occurrence of (, [ or {
                            char[] brackets = { '(', '[', '{' };
                            boolean wasStripped = false;
                            for (char bracket : brackets) {
                                // A bracket is stripped only when it is not the first character
                                // and at least five characters follow it; for "ABC (XX)" the
                                // bracket sits at 4, the length is 8, and 4 < 3 fails, so nothing
                                // is stripped.
                                if (token.indexOf(bracket) > 0 && token.indexOf(bracket) < token.length() - 5) {
                                    token = token.substring(0, token.indexOf(bracket)).trim();
                                    wasStripped = true;
                                }
                            }
                            // A token with no strippable bracket is skipped, since every lookup
                            // above has already failed for it.
                            if (!wasStripped) {
                                continue;
                            }
                            // After stripping, only an exact full-name match is tried;
                            // abbreviations and prefixes are not retried.
                            e = map.get(token);
                        }
                        if (e != null) {
                            notifier = addEvent(well, biocom.getSample(), e.getEvent(), type, null, null, "Generated from comments", null, null, null,
                                    AgeConfidence.CONFIDENT, null, null);
                            System.out.println("Added event: " + notifier);
                        }
                    }
                }
            }
        }
        // Observers are told once, with the last event added, after all comments are parsed.
        if (notifier != null) {
            notifyObservers(notifier);
        }
    }

    /**
     * Gets the interp comments of igd type 0 from the intcoms map
     * 
     * @return the intcoms of igd type 0 attached to this interp set
     */
    public List<Intcom> getIntcoms() {
        return getIntcoms(0);
    }

    
    public int getInterpId(){
        return interpID;
    }

    public List<Intcom> getAllIntcoms() {
        List<Intcom> list = new LinkedList<Intcom>();
        for (int i : intcoms.keySet()) {
            list.addAll(intcoms.get(i));
        }
        return list;
    }

    /**
     * A list is created lazily for each igd type, but only for types listed in intcomIgdTypes;
     * others throw.
     */
    public List<Intcom> getIntcoms(int igdType) {
        if (intcoms.get(igdType) != null) {
            return intcoms.get(igdType);
        }
        // The exception is thrown while checking the last index, so the type must match an earlier
        // entry or the last one. An empty intcomIgdTypes array lets any type through.
        for (int i = 0; i < intcomIgdTypes.length; i++) {
            if (igdType == intcomIgdTypes[i]) {
                break;
            }
            if (i == intcomIgdTypes.length - 1) {
                throw new IllegalArgumentException("Illegal Intcom type: " + igdType);
            }
        }
        List<Intcom> list = new LinkedList<Intcom>();
        intcoms.put(igdType, list);
        return list;
    }

    public List<SQPick> getSQPicks() {
        return sqpickList.getItems();
    }

    public List<SQPick> getSQPicks(int schID) {
        LinkedList<SQPick> p = new LinkedList<SQPick>();
        for (SQPick pick : sqpickList.getItems()) {
            if (pick.getSurface().getSchID() == schID) {
                p.add(pick);
            }
        }
        return p;
    }

    /**
     * Refreshes the collection of interpretation comments for this interp set
     * 
     * @param stmt
     *            Statement: An already open Statement
     * @param well
     *            Well: the well to which this interp set belongs
     * @throws SQLException
     */

    synchronized void refreshIntcoms(Statement stmt, Well well) throws SQLException, SBException {
        // Nothing is refreshed before the interp set has been loaded.
        if (!loaded) {
            return;
        }
        for (Map.Entry<Integer, List<Intcom>> entry : intcoms.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            List<Intcom> intcomList = entry.getValue();
            int igdType = entry.getKey();

            String sql = "SELECT top_depth,updated FROM " + sbdb.DBTableName("INTCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID
                    + " AND igd_type=" + igdType;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            Intcom notifier = null;
            HashSet<String> keys = new HashSet<String>();
            while (rs.next()) {
                double topDepth = rs.getDouble("top_depth");

                // Depths are keyed at hundredth precision, so 12.345 and 12.349 both round to 1235
                // and count as the same comment row.
                String key = "" + Math.round(topDepth * 100); //the change will be a integer change in the last decimal place and so the key will just need to
                                                              // be an integer
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (Intcom o : intcomList) {
                    String oKey = "" + Math.round(o.getTopDepth() * 100);
                    if (!oKey.equals(key)) {
                        continue;
                    }
                    found = true;
                    // A newer database timestamp reloads the comment into the existing object, so
                    // observers holding that instance see the change.
                    if (time != null && time.after(o.getUpdated())) {
                        o = Intcom.load(sbdb, well.getWellID(), interpID, igdType, topDepth, o);
                        notifier = o;
                    }
                    break;
                }
                if (!found) {
                    notifier = Intcom.load(sbdb, well.getWellID(), interpID, igdType, topDepth, null);
                    Intcom.insert(intcomList, notifier);
                }
            }

            //Make sure none have been deleted
            if (keys.size() < intcomList.size()) {
                Iterator<Intcom> it = intcomList.iterator();
                while (it.hasNext()) {
                    Intcom o = it.next();
                    String oKey = "" + Math.round(o.getTopDepth() * 100);
                    if (!keys.contains(oKey)) {
                        it.remove();
                        // Only the first change found in a type is reported, and a reload or
                        // insert from the query loop takes precedence over a removal.
                        if (notifier == null) {
                            notifier = o;
                        }
                    }
                }
            }

            // Observers are notified once per igd type that changed, with one representative
            // intcom rather than every change.
            if (notifier != null) {
                setChanged();
                notifyObservers(notifier);
            }
        }
    }

    /**
     * Loads the collection of intepretation comments for this interp set.
     * 
     * @param well
     *            Well: the well to which this interp set belongs
     * @throws SQLException
     */
    private void loadIntcoms(Well well) throws SQLException {
        for (Integer igdType : intcomIgdTypes) {
            if (intcoms.get(igdType) == null) {
                intcoms.put(igdType, new LinkedList<Intcom>());
            } else {
                // Loading expects no list for this type to exist yet.
                assert false;
            }
            synchronized (intcoms.get(igdType)) {
                intcoms.get(igdType).clear();
                Intcom.load(intcoms.get(igdType), sbdb, well.getWellID(), interpID, igdType);
            }
        }
    }

    private void insertPick(SQPick pick) {
        sqpickList.insert(pick);
    }

    public SQPick addSQPick(Well well, Sample sample, Surface surface, String informal, boolean questionable, int bndInt) throws InvalidFieldException,
            SQLException, SBException, SBPermissionException {

        SQPick.Builder pickBuilder  = new SQPick.Builder(sbdb, surface, sample, bndInt).informalName(informal).questionable(questionable).observed(true);
        return addSQPick(well, pickBuilder);
    }

    public SQPick addSQPick(Well well, SQPick.Builder builder) throws InvalidFieldException,
    SQLException, SBPermissionException, SBException {

        // The permission check only runs while connected, so picks can be added offline.
        if (sbdb.isConnected() && !well.canWrite(sbdb, null)){
            throw new SBPermissionException(well.getDeniedReason(sbdb, "add sequence pick","well",true));
        }
        SQPick newPick = sqpickList.add(well, builder, sbdb);
        setChanged();
        return newPick;
    }

    
    public InterpEdit<SQPick> updateSQPick(SQPick original, Well well, SQPick.Builder builder) throws InvalidFieldException,
            SQLException, SBException, SBPermissionException{
        if (!well.canWrite(sbdb, null)){
            throw new SBPermissionException(well.getDeniedReason(sbdb, "update sequence pick","well",true));
        }

        InterpEdit<SQPick> edit= sqpickList.update(original, well.getWellID(), builder, sbdb);
        
        setChanged();
        return edit;
    }

    
    public InterpEdit<SQPick> updateSQPick(Well well, Sample originalSample, Sample newSample) throws InvalidFieldException,
            SQLException, SBException, SBPermissionException{
        // Moving a pick to the same sample is a no-op and returns no edit.
        if (originalSample == newSample) {
            return null;
        }
        SQPick original = null;
        // The first pick on the original sample is the one moved.
        for (SQPick pick : getSQPicks()) {
            if (pick.getSample() == originalSample) {
                original = pick;
                break;
            }
        }
        if (original == null) {
            throw new InvalidFieldException("No pick found at " + originalSample);
        }
        
        SQPick.Builder pickBuilder = SQPick.Builder.copyOf(original, newSample);
        
        return updateSQPick(original, well, pickBuilder);
    }

    
    public BiocomEdit addBiocom(Biocom.Builder builder, int wellID)
    throws InvalidFieldException, SQLException, SBException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)){
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add comment","well",true));
        }

        // Only one comment is allowed per top sample, discipline and analyst.
        for (Biocom bc : comments) {
            if (bc.getTopID() == builder.getTopSample().getSampID() && bc.getDiscID() == builder.getDiscID()
                    && bc.getAnalyst() == builder.getAnalyst()) {
                throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
            }
        }
        
        BiocomEdit edit = new BiocomEdit(wellID,null , builder);
        edit.doEdit();
        return edit;
    }

    /**
     * The comments list is kept sorted: each new one goes before the first existing comment that
     * compares greater, so equal ones keep their insertion order.
     */
    final void insertBiocom(Biocom biocom) {
        Iterator<Biocom> en = comments.iterator();
        int i = 0;
        while (en.hasNext()) {
            Biocom current = en.next();

            if (current.compareTo(biocom) > 0) {
                comments.add(i, biocom);
                return;
            }
            i++;
        }
        comments.add(biocom);

    }

	
	public Fault addFault(Well well, Sample sample, IGDIntervalZone.Boundary bnd, double faultThrow, String label) throws SQLException, InvalidFieldException, SBPermissionException {
		if (!well.canWrite(sbdb, null))
			throw new SBPermissionException(well.getDeniedReason(sbdb, "add disconformity", "well", true));
		Fault newFault = faultList.add(well, sample, bnd, faultThrow, label, sbdb);
		setChanged();
		return newFault;
	}

	
	public Fault updateFault(Well well, Fault original, Sample sample, IGDIntervalZone.Boundary bnd, double faultThrow, String label, boolean updateIntervals) throws SQLException, InvalidFieldException, SBPermissionException {
		if (!well.canWrite(sbdb, null))
			throw new SBPermissionException(well.getDeniedReason(sbdb, "update fault", "well", true));
		Fault newFault = faultList.update(well.getWellID(), original, sample, bnd, faultThrow, label, sbdb);
		setChanged();
		if (updateIntervals) {
			HashSet<Integer> igdTypes = new HashSet<Integer>();
			for (List<IGDIntervalZone> list:zones.values())
				for (IGDIntervalZone zone:list) {
					// Samples are compared by reference, so only zones that hold this same Sample
					// object have their bound types synced to the fault's boundary.
					if (zone.getTopSample() == sample && zone.getTopBndInt() != bnd.getBndInt()) {
						zone.setTopBnd(sbdb, well.getWellID(), interpID, zone.igdType, bnd.getBndInt());
						igdTypes.add(zone.igdType);
					}
					if (zone.getBaseSample() == sample && zone.getBaseBndInt() != bnd.getBndInt()) {
						zone.setBaseBnd(sbdb, well.getWellID(), interpID, zone.igdType, bnd.getBndInt());
						igdTypes.add(zone.igdType);
					}
				}
				// A notification is sent once for each interval type that changed, not once for
				// each zone.
				for (Integer igdType:igdTypes) {
					setChanged();
					notifyObservers(igdType);
				}
		}

		return newFault;
	}

	public boolean checkUpdateDisconfBndType(Fault fault, IGDIntervalZone.Boundary newBnd) {
		for (List<IGDIntervalZone> list:zones.values())
			for (IGDIntervalZone zone:list) {
				if (zone.getTopSample() == fault.getSample() && zone.getTopBndInt() != newBnd.getBndInt())
					return true;
				if (zone.getBaseSample() == fault.getSample() && zone.getBaseBndInt() != newBnd.getBndInt())
					return true;
			}

		return false;
	}

	public Biocom updateBiocom(Biocom biocom, int wellID, Discipline discID, Sample topSample, Sample baseSample, String analyst, String dataSource, String text) throws SQLException, InvalidFieldException, SBException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update comment", "well", true));

		// A top sample, discipline and analyst together must be unique among the comments; the
		// comment being replaced is skipped so that it does not count as a clash with itself.
		for (Biocom bc:comments)
			if (bc!=biocom && bc.getTopID()==topSample.getSampID() && bc.getDiscipline() == discID &&
					bc.getAnalyst()==sbdb.getUser(analyst).getUsrID())
				throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");

		// The old record is deleted and a new one is built, so the change is a replacement, not an
		// in-place edit. The original object is what gets returned.
		biocom.delete(wellID, interpID);
		Biocom b = new Biocom.Builder(sbdb, discID, sbdb.getUser(analyst).getUsrID(), topSample, text).
				source(dataSource).baseSample(baseSample).build(wellID,  interpID);
		comments.remove(biocom);
		insertBiocom(b);
		setChanged();

		return biocom;
	}	

	
	public BiocomEdit updateBiocom(Biocom original, Biocom.Builder builder, int wellID) throws SBException, SQLException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update comment", "well", true));
		// check that the update doesn't create a (top) depth/discipline/analyst that already exists
		if (original != null && (original.getAnalyst() != builder.getAnalyst() ||
				 				 original.getTopSample().getSampID() != builder.getTopSample().getSampID() ||
				 				 original.getDiscID() != builder.getDiscID())) {
			for (Biocom bc:comments)
				if (bc.getTopID()==builder.getTopSample().getSampID() && bc.getDiscipline() == builder.getDiscipline() &&
						bc.getAnalyst()==builder.getAnalyst())
					throw new SBException("A comment of this discipline/depth/analyst already exists");
		}
		
		BiocomEdit edit = new BiocomEdit(wellID, original, builder);
		edit.doEdit();
	
		return edit;
	}

		
	public void deleteBiocoms(Collection<Biocom> biocoms, int wellID) throws SQLException, SBException {
		// When not connected, only the in-memory list is changed and no audit entry is written.
		if (sbdb.isConnected()) { 
			if (!sbdb.getWell(wellID).canWrite(sbdb, null))
				throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete biostratigraphic comment" + (biocoms.size()>1 ? "s" : ""), "well", true));
			for (Biocom biocom:biocoms)
				biocom.delete(wellID, interpID);
			sbdb.updateAuditTrail("BIOCOM", "DELETE " + biocoms.size() + " from " + sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")");
		}
		comments.removeAll(biocoms);
		setChanged();
	}

	
	public BiocomEdit deleteBiocom(Biocom biocom, int wellID) throws SBException, SQLException {

		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete biostratigraphic comment", "well", true));
				
		BiocomEdit edit = new BiocomEdit(wellID, biocom, null);
		edit.doEdit();
		// Audit text is capped at 80 characters: longer text keeps its first 77 and gets "..."
		// added, giving 80.
		String auditComment = biocom.getText().length() < 80 ? biocom.getText() : biocom.getText().substring(0,  77) + "...";
		sbdb.updateAuditTrail("BIOCOM", "DELETE '" + auditComment + "' from " + sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")" );
		sbdb.commit();
		return edit;
	}

	
	/**
	 * This removes every comment of the given discipline for the well from both the table and the
	 * in-memory list.
	 */
	private void deleteBiocoms(int wellID, char discID) throws SQLException {
		String sql = "DELETE FROM "+sbdb.DBTableName("BCMMNTS")+" WHERE interp_id="+interpID+" AND well_id="+wellID+
		" AND disc_id='"+ discID+"'";
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		comments.removeIf(comment -> comment.getDiscID() == discID);
		setChanged();
	}

	
	// returns -1 if no interval boundary at sample
	public int getBoundaryAtSample(int igdType, Sample sample) {
		// Interval bounds are checked before faults, so an interval boundary at the sample wins
		// over a fault at the same sample.
		for (IGDIntervalZone zone:getIGDList(igdType)) {
			if (zone.getBaseSample() == sample)
				return zone.getBaseBndInt();
			if (zone.getTopSample() == sample)
				return zone.getTopBndInt();
		}
		for (Fault fault:getFaults()) {
			if (fault.getSample() == sample)
				return fault.getBnd().getBndInt();
		}
		return -1;
	}

	
	// returns the added zone
	public IGDIntervalZone addZone(IGDIntervalZone.Builder builder, Well well) throws InvalidFieldException, SBException, SQLException {
		// Overlap is checked before the permission check and before anything is built, so an
		// overlapping zone is rejected even when offline.
		checkOverlap(builder, null, true);
		IGDIntervalZone zone;
		// Without a live connection the zone is built only in memory and no database row is made.
		if (sbdb!=null && sbdb.isConnected()) {
			if (!well.canWrite(sbdb, null))
				throw new SBException(well.getDeniedReason(sbdb, "add interval", "well", true));
			zone = builder.build(well.getWellID(), interpID);
		} else
			zone = builder.build();
		insertZone(zone);
		for (Sample sample:well.getSamples())
			if (sample.getDepth() >= builder.topSample.getDepth() && sample.getDepth() <= builder.baseSample.getDepth())
				sample.getStratigraphy(this,  true);
		
		setChanged();
		return zone;
	}

	
	// returns the added env interval
	public IGDIntervalEnv addEnvInterval(IGDIntervalEnv.Builder builder, int wellID) throws InvalidFieldException, SBException, SQLException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add environment", "well", true));
		checkOverlap(builder.topSample, builder.baseSample, null);
		EnvEdit edit = new EnvEdit(wellID, null, builder);
		edit.doEdit();
		return edit.getEnv();
	}

	
	public EnvEdit updateEnvInterval(IGDIntervalEnv original, IGDIntervalEnv.Builder builder, int wellID) throws SQLException, InvalidFieldException, SBException {

		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update environment", "well", true));
		checkOverlap(builder.topSample, builder.baseSample, original);
		EnvEdit edit = new EnvEdit(wellID, original, builder);
		edit.doEdit();
		return edit;
	}

	
	// Returns the edit that can undo the change
	public UndoableEdit updateEnvBoundary(Sample oldSample, Sample newSample, int wellID) throws SBException, SQLException, InvalidFieldException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update environment", "well", true));
		IGDIntervalEnv moveTop = null;
		IGDIntervalEnv moveBase = null;
		UndoableEdit edit;
		// A top match uses continue, so one interval is never taken as both the top mover and the
		// base mover; the loop stops early once both are found.
		for (IGDIntervalEnv env:envs) {
			if (env.getTopSample() == oldSample) {
				moveTop = env;
				continue;
			}
			if (env.getBaseSample() == oldSample)
				moveBase = env;
			if (moveTop != null && moveBase != null)
				break;
		}
		if (moveTop == null && moveBase == null) {
			System.out.println("Cannot find env interval to update");
			return null;
		}
		
		// With only one side at the old sample, a single update is enough and no compound edit is
		// built.
		if (moveTop != null ^ moveBase != null) {
			if (moveTop != null)
				edit = updateEnvInterval(moveTop, IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample()), wellID);
			else
				edit = updateEnvInterval(moveBase, IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample), wellID);
		} else {
			edit = new SbugsCompoundEdit("Update env boundary");
			// Zero depth change counts as moving up, so an unchanged depth takes the base-first
			// branch.
			boolean moveDown = newSample.getDepth() - oldSample.getDepth() > 0;
			// Both edits are queued first and then run together by doEdits, in the order added:
			// the zone whose size shrinks is changed before the one that grows into the freed
			// depth.
			if (moveDown) { // 2 changes - new top, new base
				if (newSample.getDepth() > moveTop.getBaseSample().getDepth())
					// case for new top below old base not implemented, throw exception
					throw new InvalidFieldException("New top is below base");
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveTop, IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample())));
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveBase, IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample)));
			} else {
				if (newSample.getDepth() < moveBase.getTopSample().getDepth())
					// case for new base above old top not implemented, throw exception
					throw new InvalidFieldException("New base is above top");
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveBase, IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample)));
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveTop, IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample())));
			}
			((SbugsCompoundEdit) edit).doEdits();
		}

		return edit;
	}

	public IGDIntervalZone updateZone(IGDIntervalZone original, IGDIntervalZone.Builder builder, Well well, boolean syncBnd) throws InvalidFieldException, SBException, SQLException {
		return updateZone(original, builder, well, syncBnd, false);
	}

	
	public IGDIntervalZone updateZone(IGDIntervalZone original, IGDIntervalZone.Builder builder, Well well, boolean syncBnd, boolean preserveModified) throws InvalidFieldException, SBException, SQLException {


			if (!well.canWrite(sbdb, null))
				throw new SBException(well.getDeniedReason(sbdb, "update interval boundary", "well", true));

			boolean boundaryChange = false;
			// A bound-type change counts only if it can affect adjoining zones: for a spot zone
			// (same top and base sample) the new top and base types must agree; any other zone
			// always counts.
			if (builder.getTopBndInt() != original.getTopBndInt() || builder.getBaseBndInt() != original.getBaseBndInt()) {
				if (builder.topSample.getSampID() == builder.baseSample.getSampID()) {
					if (builder.getTopBndInt() == builder.getBaseBndInt())
						boundaryChange = true;
				} else {
					boundaryChange = true;
				}
			}
			checkOverlap(builder, original, false);
			// The rebuilt zone keeps the creation audit of the zone it replaces, even though it is
			// written as a new record.
			builder.audit.created = original.getCreated();
			builder.audit.creator = original.getCreator();

			// To enable updateFinalEvent to preserve original modified value.  We still insert a new AuditEntry in the database.
			if (preserveModified) {
				builder.audit.modified = original.getModified();
				builder.audit.modifier = original.getModifier();
			}

			// The old row is deleted before the new one is built and committed, so the zone is
			// replaced as a whole rather than changed in place.
			original.delete(well.getWellID(), interpID, null);
			IGDIntervalZone zone = builder.build(well.getWellID(), interpID);
			sbdb.commit(); // update to sample db after zone is rebuilt 
			removeZone(original);
			insertZone(zone);
			// Stratigraphy is recomputed for samples in either the new range or the old one, so
			// samples that fall outside the zone after the change are refreshed too.
			for (Sample sample:well.getSamples())
				if (sample.getDepth() >= zone.getTopSample().getDepth() && sample.getDepth() <=  zone.getBaseSample().getDepth()) 
					sample.getStratigraphy(this,  true);	
				else if (sample.getDepth() >= original.getTopSample().getDepth() && sample.getDepth() <=  original.getBaseSample().getDepth()) 
					sample.getStratigraphy(this,  true);	
					
			if (boundaryChange) {
				// don't move linked boundaries if builder is an unsaved confidence interval, or single depth they're connected to is a confidence interval
				IGDScheme scheme = sbdb.getIGDScheme(builder.getSchID());
				// A zone whose scheme name holds "confidence" never pulls linked boundaries along
				// with it.
				if (scheme != null && scheme.toString().toLowerCase().contains("confidence"))
						boundaryChange = false;
				
			}
			if (boundaryChange) {				
				List<IGDIntervalZone> list = getIGDList(builder.igdType); 
				for (IGDIntervalZone z:list) {
					if (z.getSchemeName().toLowerCase().contains("confidence"))
						continue; // don't move boundaries on confidence intervals
					// Neighbours of other schemes are changed only when syncBnd is set. A spot
					// neighbour is changed only when its two bound types already match, and then
					// both ends are set, so they stay equal.
					if (z.getSchID()==builder.getSchID() || syncBnd) { // don't move coordinating boundaries of interval zones from a different scheme
						if (z.getTopID()==builder.topSample.getSampID() && z.getTopBndInt() !=builder.getTopBndInt()) {
							if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt()==z.getBaseBndInt())) {
								z.setTopBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getTopBndInt());
								if (z.isSpotZone())
									z.setBaseBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getTopBndInt());

							}
						}
						// A neighbour whose base lies at this zone's top sample takes this zone's
						// top bound type, so the shared boundary keeps one type from both sides.
						if (z.getBaseID()==builder.topSample.getSampID() && z.getBaseBndInt() !=builder.getTopBndInt()) {
							if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt()==z.getBaseBndInt())) {
								z.setBaseBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getTopBndInt());
								if (z.isSpotZone())
									z.setTopBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getTopBndInt());
							}
						}
						if (z.getBaseID()==builder.baseSample.getSampID() && z.getBaseBndInt() !=builder.getBaseBndInt()) {
							if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt()==z.getBaseBndInt())) {
								z.setBaseBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getBaseBndInt());						
								if (z.isSpotZone())
									z.setTopBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getBaseBndInt());
							}
						}
						if (z.getTopID()==builder.baseSample.getSampID() && z.getTopBndInt() != builder.getBaseBndInt()) {
							if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt()==z.getBaseBndInt())) {
								z.setTopBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getBaseBndInt());
								if (z.isSpotZone())
									z.setBaseBnd(sbdb, well.getWellID(), interpID, builder.igdType, builder.getBaseBndInt());
							}
						}
					}
				}
			}
			setChanged();
			return zone;
	}

	
	public UndoableEdit updateIntervalBoundary(Sample oldSample, Sample newSample, int wellID, int igdType, int schID) throws InvalidFieldException, SBException, SQLException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update interval boundary", "well", true));
		boolean moveDown = newSample.getDepth() - oldSample.getDepth() > 0;
		Iterator<IGDIntervalZone> it = getIGDList(igdType, schID).iterator();
		// Slots are indexed by hierarchy level minus one; a later zone of the same level at the
		// old sample overwrites an earlier one, so at most one top mover and one base mover is
		// kept per level.
		IGDIntervalZone[] moveTops = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
		IGDIntervalZone[] moveBases = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
		while (it.hasNext()) {
			IGDIntervalZone zone = it.next();
			// A spot zone has the same top and base sample; it is moved as a top only when moving
			// up and as a base only when moving down, so its single sample is never taken for both
			// ends in one pass.
			if (zone.getTopSample() == oldSample && (zone.getTopSample() != zone.getBaseSample() || !moveDown) &&
					zone.getBaseSample().getDepth() >= newSample.getDepth())
				moveTops[zone.getHier()-1] = zone;
			// The depth tests keep only zones that stay non-inverted after the move: a moved top
			// must not pass its base and a moved base must not pass its top.
			if (zone.getBaseSample() == oldSample && (zone.getTopSample() != zone.getBaseSample() || moveDown) &&
					zone.getTopSample().getDepth() <= newSample.getDepth())
				moveBases[zone.getHier()-1] = zone;
		}
		SbugsNotifyingCompoundEdit edit = new SbugsNotifyingCompoundEdit("Update interval boundary", this, igdType);

		try {
			for (int i=0; i<moveTops.length; i++) {
				IGDIntervalZone moveTop = moveTops[i];
				IGDIntervalZone moveBase = moveBases[i];
				if (moveTop == null && moveBase == null)
					continue; // no zone of this hierarchy has a boundary at the old sample
				if (moveTop == null ^ moveBase == null) { //xor
					if (moveTop != null)
						edit.addEdit(updateInterval(moveTop, IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample()), wellID, false));
					else
						edit.addEdit(updateInterval(moveBase, IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample), wellID, false));
				} else { // 2 changes
					IGDIntervalZone.Builder firstBuilder = null;
					IGDIntervalZone firstZone = null;
					IGDIntervalZone.Builder secondBuilder = null;
					IGDIntervalZone secondZone = null;
					// When two zones meet at the old sample, the one that grows into the space is
					// updated after the one that shrinks out of it. Moving down, the lower zone's
					// top moves first, so the upper zone's new base never overlaps it when its own
					// overlap check runs.
					if (moveDown) { // moving down
						if (newSample.getDepth() <= moveTop.getBaseSample().getDepth()) {
							firstZone = moveTop;
							firstBuilder = IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample());
							secondZone = moveBase;
							secondBuilder = IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample);
						} else {
							// case for new top below old base not implemented, throw exception
							throw new InvalidFieldException("New top is below base");
						}
					} else {
						// Moving up is the mirror case: the upper zone's base is pulled up first,
						// then the lower zone's top follows it.
						if (newSample.getDepth() >= moveBase.getTopSample().getDepth()) {
							firstZone = moveBase;
							firstBuilder = IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample);
							secondZone = moveTop;
							secondBuilder = IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample());
						} else
							// case for new base above old top not implemented, throw exception
							throw new InvalidFieldException("New base is above top");
					}
					// check overlap for first zone, which is about to be updated
					checkOverlap(firstBuilder, firstZone, false);
					ZoneEdit firstEdit = new ZoneEdit(wellID, firstZone, firstBuilder, false);
					firstEdit.redo();
					edit.addEdit(firstEdit);
					// check overlap for second zone, which is about to be updated
					checkOverlap(secondBuilder, secondZone, false);
					ZoneEdit secondEdit = new ZoneEdit(wellID, secondZone, secondBuilder, false);
					secondEdit.redo();
					edit.addEdit(secondEdit);
				}
			}
			// Observers are told once with the interval type after all levels are moved, not once
			// for each zone.
			notifyObservers((Integer) igdType);			
			
		} catch (InvalidFieldException | SBException | SQLException e) {
			// Any failure undoes the edits already applied in this call, so earlier hierarchy
			// levels are not left moved when a later level throws; the exception is then rethrown
			// unchanged.
			if (edit.canRedo())
				edit.undo();
			throw e;
		}
		edit.end();
		return edit;
	}

    /* Update one of the existing list of intervals by modifying the properties in the proposed zone */
    private ZoneEdit updateInterval(IGDIntervalZone original, IGDIntervalZone.Builder builder, int wellID, boolean notify) throws SQLException, InvalidFieldException, SBException {
        // Write permission is checked before the overlap test and before any boundary adjustment.
        // A denied update therefore leaves the builder untouched.
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update interval", "well", true));
        }
        // Reject the update if the changed interval would overlap another interval
        checkOverlap(builder, original, false);
        // This Boolean has three states. Null means neither sample moved, true means the top
        // moved, false means only the base moved. If both moved, only the top boundary type is
        // reconciled, because the top test wins.
        Boolean topSample = null; // null register that we don't need to adjust zone boundaries
        if (builder.topSample != original.getTopSample()) {
            topSample = true;
        } else if (builder.getBaseSample() != original.getBaseSample()) {
            topSample = false;
        }
        // If either the top or the base sample has been updated, take over the boundary type of any interval
        // that shares the new sample, so that the boundaries do not clash.
        if (topSample != null) {
            // The scheme ID matters only for type 4, where each scheme keeps its own list. Other
            // types use the shared list, keyed by scheme 0.
            List<IGDIntervalZone> list = getIGDList(original.igdType, (original.igdType == 4 ? original.getSchID() : 0));
            for (IGDIntervalZone zone : list) {
                if (zone == original) {
                    continue;
                }
                // Pick the moved end of the edited interval. It is then compared with both the top
                // and the base of every other zone in the list.
                Sample builderSample = (topSample) ? builder.topSample : builder.baseSample;
                int builderBnd = (topSample) ? builder.getTopBndInt() : builder.getBaseBndInt();
                // The existing zone's boundary type is copied onto the builder so the later write
                // does not produce a clash. When several zones share the sample, the last one in
                // the list wins.
                if ((zone.getTopSample() == builderSample) && (zone.getTopBndInt() != builderBnd)) {
                    if (topSample) {
                        builder.topBnd(zone.getTopBndInt());
                    } else {
                        builder.baseBnd(zone.getTopBndInt());
                    }
                }
                if ((zone.getBaseSample() == builderSample) && (zone.getBaseBndInt() != builderBnd)) {
                    if (topSample) {
                        builder.topBnd(zone.getBaseBndInt());
                    } else {
                        builder.baseBnd(zone.getBaseBndInt());
                    }
                }
            }
        }
        // The edit is carried out only after the overlap check has passed and the boundary types
        // have been adjusted.
        ZoneEdit edit = new ZoneEdit(wellID, original, builder, notify);
        edit.doEdit();
        return edit;
    }

    /**
     * <p>Checks whether a proposed zone overlaps with any others in the interpretation. An SBException is thrown if
     * the top or base sample is missing. An InvalidFieldException is thrown if (a) the overlap check fails, or if
     * (b) checkBoundaries is set and one of the interval boundaries is the same as a boundary in another zone but the
     * boundary types differ.</p>
     */
    public void checkOverlap(IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
        List list = getIGDList(zone.igdType, 0);
        checkOverlap(list, zone, original, checkBoundaries);
    }

    /**
     * <p>Checks whether the supplied zone overlaps with the other zones in a list- we can override the WellInterp method in the case of
     * a filtered list by providing our own filtered list (e.g. of scheme-specific intervals)</p>
     */
    public static IGDIntervalZone checkOverlap(List<IGDIntervalZone> zones, IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
        if ((zone.topSample == null) || (zone.baseSample == null)) {
            throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);
        }
        // Depths are compared as whole centimetres, truncated rather than rounded, so 1234.567 m
        // becomes 123456. Two samples less than 1 cm apart therefore count as the same depth in
        // the overlap and boundary tests.
        int nzTD = (int) (zone.topSample.getDepth('M') * 100);
        int nzBD = (int) (zone.baseSample.getDepth('M') * 100);
        int cTD;
        int cBD;
        for (IGDIntervalZone compareWith : zones) {
            if (compareWith == original) {
                continue;
            }
            // Only intervals at the same hierarchy level can clash. Zones at different levels may
            // nest or overlap freely.
            if (compareWith.getHier() == zone.getHier()) {
                cTD = (int) (compareWith.topSample.getDepth('M') * 100);
                cBD = (int) (compareWith.baseSample.getDepth('M') * 100);
                // For local interval zones we ignore intervals from other schemes
                if ((zone.igdType == 4) && (zone.getSchID() != compareWith.getSchID())) {
                    continue;
                }
                try {
                    SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
                } catch (SBException sbe) {
                    throw new InvalidFieldException("Error inserting interval : " + zone.getName() + " " + sbe.getMessage() + " " + compareWith.toString());
                }

                if (checkBoundaries) {
                    // Reject the match if the new top boundary meets an existing base boundary and the boundary types do not match
                    if ((cBD == nzTD) && (compareWith.getBaseBndInt() != zone.getTopBndInt())) {
                        throw new InvalidFieldException(zone.toString() + " New interval boundary clashes with: " + compareWith.toString());
                        // Same test again for the base boundary
                    } else if ((cTD == nzBD) && (compareWith.getTopBndInt() != zone.getBaseBndInt())) {
                        throw new InvalidFieldException(zone.toString() + " New interval boundary clashes with: " + compareWith.toString());
                    }

                }
            }
        }
        // The zone is built only when no comparison has thrown. Callers get the built interval as
        // the proof that it fits.
        return zone.build();
    }

    /**
     * As above, but for IGDIntervalEnv intervals
     */
    public static IGDIntervalEnv checkOverlap(List<IGDIntervalEnv> zones, IGDIntervalEnv.Builder zone, IGDIntervalEnv original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
        if ((zone.topSample == null) || (zone.baseSample == null)) {
            throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);
        }
        int nzTD = (int) (zone.topSample.getDepth('M') * 100);
        int nzBD = (int) (zone.baseSample.getDepth('M') * 100);
        int cTD;
        int cBD;
        for (IGDIntervalEnv compareWith : zones) {
            if (compareWith == original) {
                continue;
            }
            cTD = (int) (compareWith.topSample.getDepth('M') * 100);
            cBD = (int) (compareWith.baseSample.getDepth('M') * 100);
            try {
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                throw new InvalidFieldException("Error inserting interval : " + zone.toString() + " " + sbe.getMessage() + " " + compareWith.toString());
            }
        }
        return zone.build();
    }

    /**
     * As above, but for IGDIntervalEnv intervals.  Checks whether the proposed interval boundaries will overlap with any
     * existing interval
     */
    public void checkOverlap(Sample topSample, Sample baseSample, IGDIntervalEnv original) throws InvalidFieldException {
        int nzTD = (int) (topSample.getDepth('M') * 100);
        int nzBD = (int) (baseSample.getDepth('M') * 100);
        int cTD;
        int cBD;
        for (IGDIntervalEnv compareWith : envs) {
            if (compareWith == original) {
                continue;
            }
            cTD = (int) (compareWith.topSample.getDepth('M') * 100);
            cBD = (int) (compareWith.baseSample.getDepth('M') * 100);
            try {
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                throw new InvalidFieldException("Error inserting palaeoenvironment: " + sbe.getMessage() + " " + compareWith.toString());
            }
        }
    }

    private void checkOverlap(Intcom.Builder intcomBuilder, Intcom original) throws InvalidFieldException {
        int nzTD = (int) (intcomBuilder.getTopDepth() * 100);
        int nzBD = (int) (intcomBuilder.getBaseDepth() * 100);
        int cTD;
        int cBD;
        // Only comments of the same IGD type are compared.
        for (Intcom compareWith : intcoms.get(intcomBuilder.igdType)) {
            if (compareWith == original) {
                continue;
            }
            cTD = (int) (compareWith.getTopDepth() * 100);
            cBD = (int) (compareWith.getBaseDepth() * 100);
            try {
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                // Long descriptions are cut to 89 characters plus "..." so the error message stays
                // readable.
                String compareWithString = (compareWith.toString().length() > 90) ? compareWith.toString().substring(0, 89) + "..." : compareWith.toString();
                throw new InvalidFieldException("Error inserting interval: " + sbe.getMessage() + " " + compareWithString);
            }
        }
    }

    /**
     * Deletes the supplied zones of the well from the underlying database (if connected) and from the zone lists,
     * and recompiles the stratigraphy of the samples they covered.
     */
    public void deleteZones(Well well, Collection<IGDIntervalZone> toDelete) throws SQLException, SBException {

        // When there is no database connection, the zones are removed only from memory. No
        // permission check or audit entry is made in that case.
        if (sbdb.isConnected()) {
            // One statement serves both the permission check and every delete in the batch.
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!well.canWrite(sbdb, stmt)) {
                    throw new SBException(well.getDeniedReason(sbdb, "delete intervals", "well", true));
                }
                for (IGDIntervalZone zone : toDelete) {
                    zone.delete(well.getWellID(), interpID, stmt);
                }
            }
            sbdb.updateAuditTrail("IGDINTERVAL", "DELETE " + toDelete.size() + " from " + well + " (" + sbdb.getInterp(interpID) + ")");
        }
        for (IGDIntervalZone zone : toDelete) {
            // The zone is removed before stratigraphy is recompiled, so the samples no longer see
            // the deleted zone.
            removeZone(zone);
            for (Sample sample : well.getSamples()) {
                // Both the top and base depths are inclusive. Samples sitting exactly on a deleted
                // boundary are re-evaluated too.
                if ((sample.getDepth() >= zone.getTopSample().getDepth()) && (sample.getDepth() <= zone.getBaseSample().getDepth())) {
                    sample.getStratigraphy(this, true);
                }
            }
        }
    }

    public void deleteEnvs(Collection<IGDIntervalEnv> toDelete, int wellID) throws SQLException, SBException {
        // Without a database, only the in-memory list changes.
        if ((sbdb != null) && (sbdb.isConnected())) {
            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete environment" + ((toDelete.size() > 1) ? "s" : ""), "well", true));
            }
            for (IGDIntervalEnv env : toDelete) {
                env.delete(wellID, interpID);
            }
            sbdb.updateAuditTrail("ENV", "DELETE " + toDelete.size() + " from " + sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")");
        }
        envs.removeAll(toDelete);
        // Observers are marked as changed but not notified here, so the caller decides when to
        // notify.
        setChanged();
    }

    /**
     * Deletes all the palaeoenvironment entries for this interpretation
     *
     * @param wellID Delete all entries for this well only
     */
    private void deleteEnvs(int wellID) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // Clearing the whole list assumes it holds entries for this well only.
        envs.clear();
        setChanged();
    }

    private void removeZone(IGDIntervalZone zone) {
        List list = getIGDList(zone.igdType, 0);
        // Observers are flagged only if the zone was actually in the list.
        if (list.remove(zone)) {
            setChanged();
        }
    }

    /**
     * Inserts a palaeoenvironment entry, but does not commit this to the database
     */
    public void insertEnv(IGDIntervalEnv.Builder builder) {
        insertEnv(builder.build());
    }

    /**
     * Inserts a constructed palaeoenvironment entry
     */
    final void insertEnv(IGDIntervalEnv zone) {

        // The list is kept sorted by top depth. A new entry goes before the first entry that is
        // strictly deeper, so it lands after any existing entries at an equal depth. An entry with
        // no top sample is always appended at the end.
        for (int i = 0; i < envs.size(); i++) {
            IGDIntervalEnv insertPoint = envs.get(i);
            if (zone.topSample == null) {
                break;
            }
            if (zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
                envs.add(i, zone);
                return;
            }
        }
        envs.add(zone);
    }

    private static void insertZone(List<IGDIntervalZone> zones, IGDIntervalZone zone) {
        for (int i = 0; i < zones.size(); i++) {
            IGDIntervalZone insertPoint = zones.get(i);
            if (zone.topSample == null) {
                break;
            }
            // Existing zones without a top sample are skipped as insertion points, so a new zone
            // can be placed after them.
            if (insertPoint.topSample != null) {
                if (zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
                    zones.add(i, zone);
                    return;
                } else if (zone.topSample.getDepth('M') == insertPoint.topSample.getDepth('M')) {
                    // At equal top depth, entries are ordered by ascending hierarchy. A new zone
                    // goes in front of an existing zone with the same hierarchy.
                    if (zone.getHier() <= insertPoint.getHier()) {
                        zones.add(i, zone);
                        return;
                    }
                }
            }
        }
        zones.add(zone);
    }

    final void insertZone(IGDIntervalZone zone) {
        List<IGDIntervalZone> list = getIGDList(zone.igdType, 0);
        // A null list means the IGD type has no list in this interpretation.
        if (list == null) {
            throw new IllegalArgumentException("Unrecognised IGD type in interval: '" + zone.toString() + "'");
        }
        insertZone(list, zone);
    }

    /**
     * Inserts a commonly occurring comment into the list
     */
    public void insert(Intcom zone) {
        Intcom.insert(intcoms.get(zone.getIGDType()), zone);
    }

    /**
     * Reload comments that have been edited in other sessions
     */
    synchronized void refreshComments(Statement stmt, Well well) throws SQLException, SBException {
        // Refreshing is a no-op until loading has finished, because there is nothing yet to
        // compare against.
        if (!loaded || (comments == null)) // Null list possible if we have not finished loading the interp
        {
            return;
        }

        String sql = "SELECT usamp_id,disc_id,analyst,updated ";
        sql += " FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
        sql = sbdb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        Biocom doNotify = null;
        int sampID;
        int analystID;
        Discipline discID;
        Date time;
        Biocom b;
        boolean found;
        HashSet<String> keyIDs = new HashSet<>();
        while (rs.next()) {
            sampID = rs.getInt("usamp_id");
            discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
            analystID = rs.getInt("analyst");
            // The discipline character, sample ID and analyst together identify one comment.
            // Later, any comment whose key is not in this set is treated as deleted.
            keyIDs.add("" + discID.getChar() + sampID + analystID);
            time = rs.getTimestamp("updated");
            found = false;
            for (Iterator<Biocom> i = comments.iterator(); i.hasNext(); ) {
                b = i.next();
                if ((b.getTopID() != sampID) || (b.getDiscipline() != discID) || (b.getAnalyst() != analystID)) {
                    continue;
                }
                found = true;
                // A comment is reloaded only when the database timestamp is newer than the cached
                // one, or when the cached comment has no timestamp. Rows without a timestamp never
                // trigger a reload.
                if ((time != null) && ((b.getUpdated() == null) || (time.after(b.getUpdated())))) {
                    b = Biocom.load(sbdb, well, interpID, sampID, discID, analystID, b);
                    // Only one changed comment is passed to observers, whichever was last reloaded
                    // or added.
                    doNotify = b;
                }
                break;
            }
            if (!found) {
                doNotify = Biocom.load(sbdb, well, interpID, sampID, discID, analystID, null);
                insertBiocom(doNotify);
            }
        }
        // Comments that are no longer in the database have been deleted
        if (keyIDs.size() < comments.size()) {
            for (Iterator<Biocom> i = comments.iterator(); i.hasNext(); ) {
                b = i.next();
                if (!keyIDs.contains("" + b.getDiscID() + b.getTopID() + b.getAnalyst())) {
                    i.remove();
                    // A deletion is reported only when nothing was reloaded or added. Observers
                    // get a single object in either case.
                    if (doNotify == null) {
                        doNotify = b;
                    }
                }
            }
        }
        // Notify observers of the change
        if (doNotify != null) {
            this.setChanged();
            this.notifyObservers(doNotify);
        }
    }

    private void loadComments(char discID, Well well) throws SQLException, SBException {
        // The comment list is locked while it is cleared and refilled, so readers never see a
        // partly loaded discipline.
        synchronized (comments) {
            String sql = "SELECT usamp_id,lsamp_id,disc_id,analyst,comments,source," + Audit.sqlFieldString();
            sql += " FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                int topID;
                int baseID;
                String text;
                String source;
                int analyst;
                Discipline d;
                // Only comments of the requested discipline are cleared. Comments of other
                // disciplines stay in place even though the query returns every discipline.
                for (Iterator iter = comments.iterator(); iter.hasNext(); ) {
                    Biocom comment = (Biocom) iter.next();
                    if (comment.getDiscID() == discID) {
                        iter.remove();
                    }
                }
                Sample topSample;
                Sample baseSample;
                well.getSamples();
                while (rs.next()) {
                    topID = rs.getInt("usamp_id");
                    baseID = rs.getInt("lsamp_id");
                    // A base sample equal to the top sample marks a single-sample comment. It is
                    // stored with no base sample.
                    if (baseID == topID) {
                        baseID = 0;
                    }
                    d = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
                    analyst = rs.getInt("analyst");
                    text = rs.getString("comments");
                    // A null comment text is stored as an empty string, so comments always have
                    // text.
                    if (text == null) {
                        text = "";
                    }
                    source = rs.getString("source");
                    topSample = well.getSample(topID);
                    baseSample = null;
                    if (baseID > 0) {
                        baseSample = well.getSample(baseID);
                    }
                    // Rows whose top sample is not in this well are reported and skipped rather
                    // than loaded.
                    if (topSample != null) {
                        try {
                            Biocom.Builder builder = new Biocom.Builder(sbdb, d, analyst, topSample, text);
                            builder.source(source).baseSample(baseSample).audit(new Audit(rs)).status(SbugsStatus.STORED);
                            insertBiocom(builder.build());
                        } catch (IllegalStateException e) {
                            StackError.showStackError("Error loading comment: " + e.getMessage(), e);
                        }
                    } else {
                        System.out.println("Error Loading: " + text + ", Sample ID: " + topID);
                    }
                }
            }
        }
    }

    boolean hasBiocom(Biocom biocom) throws SBException {
        for (Biocom current : comments) {
            // Comments are matched on top sample, discipline and analyst. Text and base sample are
            // ignored.
            if ((biocom.getTopID() == current.getTopID()) && (biocom.getDiscID() == current.getDiscID()) && (biocom.getAnalyst() == current.getAnalyst())) {
                return true;
            }
        }
        return false;
    }

    boolean hasZone(IGDIntervalZone zone, int igdType) throws SBException {
        for (IGDIntervalZone current : getIGDList(igdType)) {
            // Zones are matched on top sample, scheme and hierarchy, the same key used by
            // refreshZones.
            if ((zone.getTopID() == current.getTopID()) && (zone.getSchID() == current.getSchID()) && (zone.getHier() == current.getHier())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasEvent(WellEvent event) {
        for (WellEvent current : events) {
            // The event is compared by object identity on its type, not by value.
            if ((current.getEvent().getEvID() == event.getEvent().getEvID()) && (current.getTypeObj() == event.getTypeObj()) && (event.getSampID() == current.getSampID())) {
                return true;
            }
        }
        return false;
    }

    synchronized void refreshZones(Statement stmt, int igdType, Well well, int schemeID) throws SQLException, SBException {
        if (!loaded) // Nothing to refresh until the interpretation has been loaded
        {
            return;
        }
        // Type 2 intervals are stored in their own table. Every other type shares the IGD table.
        String sql = "SELECT top_id,sch_id,hier,updated FROM " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD") + " WHERE igd_type=" + igdType + " AND interp_id=" + interpID + " AND well_id=" + well.getWellID();
        // A positive scheme ID limits the query to one scheme. The deletion pass below is limited
        // to the same scheme so other schemes' zones survive.
        if (schemeID > 0) {
            sql += " AND sch_id=" + schemeID;
        }
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        IGDIntervalZone notifier = null;
        int topID;
        int schID;
        int hier;
        Date time;
        HashSet<String> keys = new HashSet<>();
        String key;
        boolean found;
        List<IGDIntervalZone> zones = getIGDList(igdType);
        if (zones == null) {
            return;
        }
        while (rs.next()) {
            topID = rs.getInt("top_id");
            schID = rs.getInt("sch_id");
            hier = rs.getInt("hier");
            // The key joins top sample, scheme and hierarchy with "|", for example "120|3|1". The
            // separator stops values such as 12,03 and 120,3 from producing the same key.
            key = topID + "|" + schID + "|" + hier;
            keys.add(key);
            time = rs.getTimestamp("updated");
            found = false;
            for (IGDIntervalZone o : zones) {
                if (!key.equals(o.getTopID() + "|" + o.getSchID() + "|" + o.getHier())) {
                    continue;
                }
                found = true;
                // A zone is reloaded only when the database row is newer than the cached zone.
                if ((time != null) && ((o.getUpdated() == null) || (time.after(o.getUpdated())))) {
                    o = IGDIntervalZone.load(sbdb, igdType, topID, schID, interpID, well, hier, o);
                    notifier = o;
                }
                break;
            }
            if (!found) {
                IGDIntervalZone zone = IGDIntervalZone.load(sbdb, igdType, topID, schID, interpID, well, hier, null);
                // New zones go in by depth order through insertZone rather than being appended.
                insertZone(zone);
                notifier = zone;
            }
        }
        if (keys.size() < zones.size()) {
            for (Iterator<IGDIntervalZone> i = zones.iterator(); i.hasNext(); ) {
                IGDIntervalZone zone = i.next();
                // If the update only applies to zones of the same scheme then only delete
                // zones from the existing list, if they have been deleted for the current scheme
                if (((schemeID == 0) || (zone.getSchID() == schemeID)) && !keys.contains(zone.getTopID() + "|" + zone.getSchID() + "|" + zone.getHier())) {
                    i.remove();
                    if (notifier == null) {
                        notifier = zone;
                    }
                }
            }
        }
        if (notifier != null) {
            this.setChanged();
            this.notifyObservers(notifier);
        }
    }

    /** Loads the intervals of the given IGD type for the well into this,
     * from IGD_LSTRAT when igdType is 2 and from IGD otherwise.
     */
    private void loadZones(int igdType, Well well) throws SQLException, SBException {
        String strg, sql;
        int topID, baseID, topAnalyst, baseAnalyst, topBnd, baseBnd, hier, schID, uppZone, lowZone;
        boolean qUzone, qLzone;
        String uppInf, lowInf, sep;

        // Clearing and refilling run under the zones lock, so readers that also lock zones never
        // see a half-loaded list.
        synchronized (zones) {

            // The list of this type is cleared before reloading, so a repeated load replaces the
            // rows rather than duplicating them.
            if (!getIGDList(igdType, 0).isEmpty()) {
                getIGDList(igdType, 0).clear();
            }

            // The well's samples are fetched before any getSample lookup in the row loop.
            well.getSamples();

            // IGD_LSTRAT has no analyst columns, so they are selected only for the other types.
            // Type 2 then reads them as 0.
            sql = "SELECT hier,top_id,base_id," + (igdType == 2 ? "" : "top_analy,base_analy,")
                    + "top_bnd,base_bnd,sch_id,q_uzone,upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,"
                    + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                    + " WHERE igd_type=" + igdType + " AND interp_id=" + interpID + " AND well_id=" + well.getWellID();
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    hier = rs.getInt("hier");
                    topID = rs.getInt("top_id");
                    baseID = rs.getInt("base_id");
                    // A null base_id reads as 0 through getInt, so the interval falls back to a
                    // single-sample interval at the top sample rather than failing the lookup.
                    if (baseID == 0) {  // a null base_id reads as 0, fall back to the top sample
                        System.out.println("Warning: baseID null in IGD for topID: " + topID + ", wellID: " + well.getWellID() + ", interpID: " + interpID + ", type: " + igdType);
                        baseID = topID;
                    }
                    topAnalyst = igdType == 2 ? 0 : rs.getInt("top_analy");    // IGD_LSTRAT has no analyst columns
                    baseAnalyst = igdType == 2 ? 0 : rs.getInt("base_analy");
                    topBnd = rs.getInt("top_bnd");
                    baseBnd = rs.getInt("base_bnd");
                    schID = rs.getInt("sch_id");
                    strg = rs.getString("q_uzone");
                    // Only a value starting with 'Y' counts as true. A null column reads as false.
                    qUzone = strg == null || strg.charAt(0) != 'Y' ? false : true;
                    uppZone = rs.getInt("upp_zone");
                    // Negative zone ids are stored as 0. The same applies to lowZone below.
                    if(uppZone < 0) uppZone=0;
                    uppInf = rs.getString("upp_inf");
                    strg = rs.getString("q_lzone");
                    qLzone = strg == null || strg.charAt(0) != 'Y' ? false : true;
                    lowZone = rs.getInt("low_zone");
                    if(lowZone < 0)lowZone = 0;
                    lowInf = rs.getString("low_inf");
                    sep = rs.getString("sep");
                    IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(sbdb, igdType, well.getSample(topID), well.getSample(baseID), hier, schID);
                    builder.topAnalyst(topAnalyst).baseAnalyst(baseAnalyst).topBnd(topBnd).baseBnd(baseBnd);
                    builder.uppZone(uppZone).uppInf(uppInf).lowZone(lowZone).lowInf(lowInf).qUzone(qUzone).qLzone(qLzone).sep(sep).audit(new Audit(rs));
                    builder.status = SbugsStatus.STORED;
                    try {
                        // builder.build() throws IllegalStateException for invalid zone fields
                        insertZone(builder.build());
                    } catch (IllegalStateException ise) {
                        // Only a "Reset Units: " failure is retried, with upp_zone and low_zone
                        // set to 0. If the retry also fails, or any other build failure occurs,
                        // the row is reported and skipped, so the load continues with the
                        // remaining rows.
                        if(ise.getMessage().startsWith("Reset Units: ")){
                            try{
                            StackError.showStackError("Error building interval in well "+well.getWellName()
                                    +" - edit and re-save interval to reset this error.", ise);
                            builder.uppZone(0).lowZone(0);
                            insertZone(builder.build());
                            } catch(IllegalStateException ise2){    // on attempt to reset uppzone and lowzone to 0 an exception is thrown
                            StackError.showStackError("Error building Interval in well " + well.getWellName() + " (well_id=" + well.getWellID()
                                    + ", top_id=" + topID + ", base_id=" + baseID + ",upp_zone=" + uppZone + ",upp_inf='" + uppInf + "') :", ise2);
                            }
                        } else{
                            StackError.showStackError("Error building Interval in well " + well.getWellName() + " (well_id=" + well.getWellID()
                                    + ", top_id=" + topID + ", base_id=" + baseID + ",upp_zone=" + uppZone + ",upp_inf='" + uppInf + "') :", ise);
                        }
                    }
                }
            }
        }
    }

    /** Loads the IGD_ENV intervals of the well that were added, updated or removed
     * since loading, and notifies observers if anything changed.
     * Does nothing if the envs have not been loaded yet.
     */
    synchronized void refreshEnvs(Statement stmt, Well well) throws SQLException, SBException {
        // Before the first load there is nothing to compare against, so a refresh would otherwise
        // add every row and notify.
        if (!loaded) {     // only refresh a previously-loaded envset
            return;
        }
        String sql;
        boolean found;
        IGDIntervalEnv notifier = null;
        sql = "SELECT top_id,updated ";
        sql += " FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE  interp_id=" + interpID + " AND well_id=" + well.getWellID();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        int key;
        HashSet<Integer> keys=new HashSet<>();
        while (rs.next()) {
            key = rs.getInt("top_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            found = false;
            for (IGDIntervalEnv o : envs) {
                if (key == o.getTopID()) {
                    found = true;
                    // An existing env is reloaded only when the stored timestamp is newer than the
                    // held one. A null updated value never triggers a reload.
                    if (time != null && time.after(o.getUpdated())) {
                        o = IGDIntervalEnv.load(sbdb, o.getTopID(), interpID, well, o);
                        notifier = o;
                    }
                    break;
                }
            }
            if (!found) {
                IGDIntervalEnv zone = IGDIntervalEnv.load(sbdb, key, interpID, well, null);
                insertEnv(zone);
                notifier = zone;
            }
        }
        // The removal pass runs only when the database returned fewer distinct top_ids than there
        // are held envs. Held envs whose top_id is no longer returned are dropped.
        if (keys.size() < envs.size()) {    // remove envs no longer in the database
            Iterator<IGDIntervalEnv> it = envs.iterator();
            while (it.hasNext()) {
                IGDIntervalEnv env = it.next();
                if (!keys.contains(env.getTopID())){
                    it.remove();
                    // An added or reloaded interval is passed to observers in preference to a
                    // removed one. A removed env is passed only if nothing else changed.
                    if(notifier == null)
                        notifier = env;
                }
            }
        }
        // Observers are notified only when an env was added, reloaded or removed.
        if (notifier != null) {   // notify only if something changed, passing a changed interval as arg
            setChanged();
            notifyObservers(notifier);
        }
    }

    /** create an IGDIntervalEnv for each IGD_ENV record for the WellInterp.
     *@param well used to resolve sampleID to Sample.
     */
    void loadEnvs(Well well) throws SQLException {
        synchronized (envs) {
            int topID, baseID, schID;
            int up, ud, lp, ld;
            int qual;
            String sql;

            // Envs are rebuilt from scratch on every load. Rows whose build cannot be repaired end
            // the load with the list partly filled.
            envs.clear();
            sql = "SELECT top_id,base_id,envsch_id,up,ud,lp,ld,qual,"
                    + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("IGD_ENV")
                    + " WHERE  interp_id=" + interpID + " AND well_id=" + well.getWellID();

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    topID = rs.getInt("top_id");
                    baseID = rs.getInt("base_id");
                    schID = rs.getInt("envsch_id");
                    EnvScheme scheme = null;
                    // A non-positive envsch_id leaves the scheme null without a lookup.
                    if (schID > 0) {
                        scheme = sbdb.getEnvScheme(schID);
                    }
                    up = rs.getInt("up");
                    ud = rs.getInt("ud");
                    lp = rs.getInt("lp");
                    ld = rs.getInt("ld");
                    qual = rs.getInt("qual");
                    Sample topSample = well.getSample(topID);
                    Sample baseSample = well.getSample(baseID);
                    IGDIntervalEnv.Builder builder = new IGDIntervalEnv.Builder(sbdb, topSample, baseSample, schID)
                            .up(up).ud(ud).lp(lp).ld(ld).qual(qual).audit(new Audit(rs));
                    builder.status = IGDIntervalEnv.STORED;
                    try {
                        insertEnv(builder.build());
                    } catch (IllegalStateException sbe) {   // invalid env values in the database
                        // Only the env-range build failure is repaired. Any other
                        // IllegalStateException propagates and ends the load.
                        if (sbe.getMessage().startsWith("Attempt to build env interval")) {
                            StackError.showStackError("Error building Environent Interval for section: "
                                    + well.getWellName() + "/" + well.getWellCode() + " (Version: " + this.toString()
                                    + ") interval reset: check interval at: " + topSample.toString() + " - " + baseSample.toString(), sbe);
                            // fill zero values from their neighbours until none is left
                            do{
                            // Each zero takes the value of its neighbour: ld from lp, lp from up,
                            // ud from up, and up becomes 1. The loop repeats because one pass may
                            // copy a zero that is only filled later. For example, up=3 with ud, lp
                            // and ld all 0 gives ld=0, lp=3, ud=3, up=3 after the first pass, and
                            // ld=3 after the second. Since up is nonzero after the first pass, the
                            // loop always ends.
                            ld = (ld == 0) ? lp : ld;
                            lp = (lp == 0) ? up : lp;
                            ud = (ud == 0) ? up : ud;
                            up = (up == 0) ? 1: up;
                            } while(ld == 0 || lp == 0 || ud == 0 || up == 0);
                            builder.up(up).ud(ud).lp(lp).ld(ld);
                            insertEnv(builder.build());
                        } else {
                            throw sbe;
                        }
                    }
                }
            }
        }
    }

    /** Sorts the WellInterps IGD list in place according to top sample depth.
     */
    void sortByDepth(int igdType) throws SBException {   // type is a IGDInterval type, used to select the entities from the wellinterp
        IGDInterval zone, prevZone;
        boolean swap = true;

        List igd = getIGDList(igdType, 0);
        while (swap) {
            swap = false;
            for (int i = 1; i < igd.size(); i++) {
                zone = (IGDInterval) igd.get(i);
                prevZone = (IGDInterval) igd.get(i - 1);

                if (zone.topSample == null || prevZone.topSample == null) {
                    throw new SBException("Null sample encountered during IGD sort");
                }
                if (zone.topSample.getDepth('M') < prevZone.topSample.getDepth('M')) {
                    // This moves the later zone in front of the earlier one. Adding at i-1 shifts
                    // the original zone to index i+1, and that copy is then removed. For example,
                    // [B at 20m, A at 10m] becomes [A, B, A] and then [A, B].
                    igd.add(i - 1, zone);
                    igd.remove(i + 1);
                    swap = true;
                    // The scan restarts from the start after every single move, so the loop ends
                    // only after a full pass makes no swap. The list is sorted ascending by top
                    // sample depth in metres.
                    break;
                }
            }
        }
    }

    public List<Biocom> getComments() {
        return comments;
    }

    public List<Biocom> getComments(char discID) {
        List<Biocom> discList = new LinkedList<Biocom>();
        for (Biocom biocom : comments) {
            // The returned list is new, so changes to it do not affect the stored comments.
            if (biocom.getDiscID() == discID) {
                discList.add(biocom);
            }
        }
        return discList;
    }

    public List<IGDIntervalEnv> getEnvs() {
        return envs;
    }

    /** Returns the List of IGDIntervals referred to by igdType.
     * @return the list of IGDIntervals with value equal to igdType, or null if there is none.
     */

    public List<IGDIntervalZone> getIGDList(int igdType) {
        List list;
        synchronized (zones) {
            list = zones.get(igdType);
        }
        return list;
    }

    public int getIGDListSize(int igdType) {
        synchronized (zones) {
            // A type with no list reports a size of 0 rather than failing.
            if(zones.get(igdType) != null)
                return zones.get(igdType).size();
            return 0;
        }
    }

    public List<IGDIntervalZone> getIGDList(int igdType, int schID, boolean deriveSequenceIntervals) throws SQLException, SBException {
        // For type 10 with derivation on, a fresh list is built from the scheme's units and
        // sequence picks. It is not stored in zones.
        if (igdType == 10 && deriveSequenceIntervals) {  // derive the intervals from the sequence picks of the scheme
            List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            for (IGDUnit unit : scheme.getUnits()) {
                // Depositional schemes bound a unit by SB surfaces, and other sequence types use
                // MFS surfaces.
                Surface s1 = scheme.findSurface(unit.getUage(), scheme.getSqType() == IGDScheme.SequenceType.DEPOSITIONAL ? Surface.SurfaceType.SB : Surface.SurfaceType.MFS);
                Surface s2 = scheme.findSurface(unit.getLage(), scheme.getSqType() == IGDScheme.SequenceType.DEPOSITIONAL ? Surface.SurfaceType.SB : Surface.SurfaceType.MFS);
                if (s1 != null && s2 != null) {
                    SQPick p1 = null;
                    SQPick p2 = null;
                    // If several picks share a surface, the last one wins. A pick matching s1 is
                    // never also taken as p2.
                    for (SQPick pp : getSQPicks(schID)) {
                        if (pp.getSurface().getSurfaceID() == s1.getSurfaceID()) {
                            p1 = pp;
                        } else if (pp.getSurface().getSurfaceID() == s2.getSurfaceID()) {
                            p2 = pp;
                        }
                    }
                    // Units lacking a pick at either bounding surface are left out.
                    if (p1 != null && p2 != null) {
                        IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(sbdb, igdType, p1.getSample(), p2.getSample(), unit.getHier(), schID)
                                .topBnd(p1.getBndInt()).baseBnd(p2.getBndInt());
                        builder.uppZone(unit.getUnitID()).lowZone(unit.getUnitID()).uppInf(p1.getInfName()).lowInf(p2.getInfName());
                        try {
                            list.add(builder.build());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            return list;
        } else {
            return getIGDList(igdType, schID);
        }
    }

    /** Returns the zones of the given type, restricted to the given scheme if schID is positive.
     * @return list of IGDIntervalZone, or null for igdType 10.
     */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID) {
        // Type 10 zones are not held here, so callers must handle null.
        if (igdType == 10) {
            return null;
        }
        List<IGDIntervalZone> list;
        // With a positive schID, a new filtered list is returned. Otherwise the stored list itself
        // is returned, and changes to it change this WellInterp.
        if (schID > 0) {
            list = new LinkedList<IGDIntervalZone>();
            for (IGDIntervalZone zone : getIGDList(igdType)) {
                if (zone.getSchID() == schID) {
                    list.add(zone);
                }
            }
        } else {
            list = getIGDList(igdType);
        }
        return list;
    }

    /** Returns the biozones of the given scheme, or, if schID is not positive,
     * the biozones of all biozone schemes of the given discipline.
     * @return list of IGDIntervalZone.
     */
    public List<IGDIntervalZone> getBiozones(int schID, Discipline disc) throws SQLException {
        // The zones are copied, so removing zones from another discipline never touches the stored
        // list.
        List<IGDIntervalZone> igdList = new LinkedList<IGDIntervalZone>(getIGDList(4, schID));
        if (schID > 0)//if there is a scheme, return the biozones for just that scheme
        {
            return igdList;
        }

        // When schID is not positive, only zones whose scheme belongs to the discipline are kept.
        // A null discipline keeps zones of every biozone scheme.
        Set<Integer> schemes = getBiozoneSchemes(disc); // the biozone schemes for the given discipline

        ListIterator<IGDIntervalZone> it = igdList.listIterator();
        while (it.hasNext()) {
            IGDIntervalZone zone = it.next();
            if (!schemes.contains(zone.getSchID())) {
                it.remove();
            }
        }
        return igdList;
    }

    /** Return the biozones for the given discipline between the given hierarchies */
    public List<IGDIntervalZone> getBiozones(int schID, Discipline disc, int minHier, int maxHier) throws SBException, SQLException {
        List<IGDIntervalZone> biozones = getBiozones(schID, disc);
        filterIGDList(biozones, minHier, maxHier);
        return biozones;
    }

    /** Filters the given list in place to the zones with hier between minHier and maxHier,
     * taking the highest hier first and leaving out zones that fail the depth bracketing
     * check against a zone already kept.
     */
    private static void filterIGDList(List<IGDIntervalZone> list, int minHier, int maxHier) throws SBException {
        List<IGDIntervalZone> filteredList = new LinkedList<IGDIntervalZone>();
        // Higher hier values are taken first, so zones already kept win the bracketing check over
        // lower-hier zones. If minHier is greater than maxHier, the list ends up empty.
        for (int hier = maxHier; hier >= minHier; hier--) {
            Iterator<IGDIntervalZone> it = list.iterator();
            while (it.hasNext()) {
                IGDIntervalZone zone = it.next();
                if (zone.getHier() == hier) {
                    boolean toAdd = true;
                    for (IGDIntervalZone zoneInList : filteredList) {
                        // A zone is kept only if it passes the bracketing check against every zone
                        // kept so far.
                        if (!zoneInList.checkDepthBracketing(zone)) {
                            toAdd = false;
                            break;
                        }
                    }
                    if (toAdd) {
                        insertZone(filteredList, zone);
                    }
                }
            }
        }
        // The filtering is done in place, so the caller's list is replaced by the filtered result.
        list.clear();
        list.addAll(filteredList);
    }

    /** Return true iff there are any data of the given type for the WellInterp.*/
    public boolean hasData(int igdType) {
        // check the interp lists first
        InterpList interpList = getInterpList(igdType);
        // A registered InterpList for the type decides the answer, and the data held here is not
        // consulted.
        if (interpList != null) {
            return interpList.hasData();
        }
        // if interpList was null, check the data held here
        switch (igdType) {
            case 2:
            case 3:
            case 4:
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
                // Type 21 is not expected here. With assertions off, it reports no data.
                assert false;
                return false;
            case 22:
                return !getIntcoms().isEmpty();
            default:
                // An unknown type is logged and reported as having no data.
                System.out.println("WellInterp.hasData: Given data type did not match");
                return false;
        }
    }

    /* returns true if any useful data in interp and false if nothing of use.*/
    public boolean hasData() {
        // check the interp lists first
        for (InterpList interpList : getInterpLists()) {
            if (interpList.hasData()) {
                return true;
            }
        }
        // then the data held here
        synchronized (zones) {
            // Any non-empty zone list counts as data. A loc on its own also counts.
            for (List<IGDIntervalZone> list : zones.values()) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
        }
        for (List<Intcom> list : intcoms.values()) {
            // Intcom lists may be null in the map, so they are null-checked before use.
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        if (loc != null) {
            return true;
        }
        if (!envs.isEmpty()) {
            return true;
        }
        if (!comments.isEmpty()) {
            return true;
        }
        return !events.isEmpty();
    }

    /** Returns the zones of the given type and scheme filtered to the hierarchies between minHier and maxHier. */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int minHier, int maxHier) throws SBException, SQLException {
        List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
        // A copy is filtered, so the stored zones are left unchanged.
        list.addAll(getIGDList(igdType, schID));
        filterIGDList(list, minHier, maxHier);
        return list;
    }

    /** Returns getIGDList(igdType, schID) when hier is 0; otherwise looks up the unit at the given hier for each zone. */
    @Deprecated
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int hier) throws SBException, SQLException {
        // A hier of 0 means no hierarchy mapping, and the plain list is returned.
        if (hier == 0) {
            return getIGDList(igdType, schID);
        }
        IGDScheme scheme = null;
        if (schID > 0) {
            sbdb.getIGDScheme(schID);
        }
        List<IGDIntervalZone.Builder> list = new LinkedList<IGDIntervalZone.Builder>();
        for (IGDIntervalZone zone : getIGDList(igdType, schID)) {
            if (zone.getUppZone() > 0) {
                if (scheme == null || scheme.getSchID() != schID) {
                    scheme = sbdb.getIGDScheme(zone.getSchID());
                }
                double uAge, lAge;
                uAge = scheme.findUnit(zone.getUppZone()).getUage();
                if (zone.getLowZone() > 0) {
                    lAge = scheme.findUnit(zone.getLowZone()).getLage();
                } else {
                    lAge = scheme.findUnit(zone.getUppZone()).getLage();
                }
                scheme.findUnit(uAge, lAge, hier);
            }
        }
        List<IGDIntervalZone> zoneList = new LinkedList<IGDIntervalZone>();
        for (IGDIntervalZone.Builder builder : list) {
            zoneList.add(builder.build());
        }
        return zoneList;
    }

        

    public List<IGDScheme> getSequenceSchemes() throws SQLException {
        List<IGDScheme> list = new LinkedList<IGDScheme>();
        for (SQPick pick : getSQPicks()) {
            // Surfaces with a non-positive scheme id are ignored. Each scheme is listed once, in
            // the order of first use.
            if (pick.getSurface().getSchID() > 0) {
                boolean found = false;
                for (IGDScheme s : list) {
                    if (s.getSchID() == pick.getSurface().getSchID()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    IGDScheme scheme = sbdb.getIGDScheme(pick.getSurface().getSchID());
                    if (scheme != null) {
                        list.add(scheme);
                    }
                }
            }
        }
        return list;
    }

    /** Returns the EnvScheme of the first env interval, or null if there are no env intervals.
     */
    public EnvScheme getEnvScheme() throws SQLException, SBException {
        if (envs != null && !envs.isEmpty()) {
            // Only the first env's scheme is returned, and the other envs are not checked.
            return sbdb.getEnvScheme(envs.get(0).getSchID());
        } else {
            return null;
        }
    }

    public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
        sbdb.getEnvSchemes();
        List<EnvScheme> list = new LinkedList<EnvScheme>();
        for (IGDIntervalEnv env : getEnvs()) {
            // Each positive env scheme id is looked up once. Ids the database cannot resolve are
            // left out.
            if (env.getSchID() > 0) {
                boolean found = false;
                for (EnvScheme s : list) {
                    if (s.getID() == env.getSchID()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    EnvScheme scheme = sbdb.getEnvScheme(env.getSchID());
                    if (scheme != null) {
                        list.add(scheme);
                    }
                }
            }
        }
        return list;
    }

    /** return a list of the distinct IGDSchemes used by the zones of the given igdInterval type,
     * or the sequence schemes for igdType 10.
     */
    public List<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
        if (igdType == 10) {
            return getSequenceSchemes();
        }
        sbdb.getIGDSchemes(igdType);
        List<IGDScheme> list = new LinkedList<IGDScheme>();
        for (IGDIntervalZone zone : getIGDList(igdType)) {
            // Each distinct positive scheme id is included once, in the order of first use, and
            // unresolved ids are dropped.
            if (zone.getSchID() > 0) {
                boolean found = false;
                for (IGDScheme s : list) {
                    if (s.getSchID() == zone.getSchID()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    IGDScheme scheme = sbdb.getIGDScheme(zone.getSchID());
                    if (scheme != null) {
                        list.add(scheme);
                    }
                }
            }
        }
        return list;
    }

    /** Get the biozone schemes for the given discipline for this WellInterp.
     * @param disc The discipline or null to get all disciplines.
     * @return a set of the IDs of the matching biozone schemes
     */
    public Set<Integer> getBiozoneSchemes(Discipline disc) throws SQLException {
        List<IGDScheme> schemes = getIGDSchemes(4);
        // A null discipline keeps the schemes of every discipline.
        if (disc != null) {
            ListIterator<IGDScheme> it = schemes.listIterator();
            while (it.hasNext()) {
                IGDScheme scheme = it.next();
                if (scheme.getDiscipline() != disc) {
                    it.remove();
                }
            }
        }
        Set<Integer> IDs = new HashSet<Integer>();
        for (IGDScheme scheme : schemes) {
            IDs.add(scheme.getID());
        }
        return IDs;
    }

	// Returns true as soon as any selected data type refers to the sample as a top or base sample.
	// ID 0 means no sample and is never in use.
	boolean sampleIsUsed(int sampOrDonorID, Set dataTypes) throws SBException {
		if (sampOrDonorID == 0)
			return false;

		Iterator it = dataTypes.iterator();
		while (it.hasNext()) {
			int columnType = (Integer) it.next();

			switch (columnType) {
				case 3 :
				case 5 :
				case 7 :
				case 9 :
					// Data types 3, 5, 7 and 9 map to a discipline and are matched against the
					// biostratigraphic comments of that discipline.
					if (sampleInComments(sampOrDonorID, SBdb.dt2discID(columnType)))
						return true;

					break;

				case 10 :
				case 11 :
				case 12 :
					if (sampleInIGD(sampOrDonorID, IGDInterval.dType2IGDtype(columnType)))
						return true;

					break;

				// Data type 15 covers environment intervals, which are not split by IGD type.
				case 15 :
					if (sampleInEnv(sampOrDonorID))
						return true;

					break;
			}
		}
		return false;
	}

	// Data types that have no case here are ignored, so nothing is written for them.
	void writeDEX(FileWriter out, char units, String eol, Set dataTypes) throws IOException, SBException, SQLException {
		Iterator en = dataTypes.iterator();
		while (en.hasNext()) {
			int columnType = (Integer) en.next();
			switch (columnType) {
				case 3 :
				case 5 :
				case 7 :
				case 9 :
					writeDEXComments(out, eol, SBdb.dt2discID(columnType));
					break;

				case 10 :
				case 11 :
				case 12 :
					writeDEXIGDIntervals(out, units, eol, IGDInterval.dType2IGDtype(columnType));
					break;

				case 15 :
					writeDEXEnvIntervals(out, units, eol);
					break;

			}
		}
	}

	// ############## WRITE XML #################
	/**
	 * Add here any info that belongs to a well interpretation, not the well itself.
	 * 
	 * @return userIDs of objects which were written to the XML file
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, char units, int ind, Set<Integer> dataTypes)
			throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		String indStrg = SB.getXMLIndent(ind);

		out.write(indStrg + "<WellInterpretationID>" + interpID + "</WellInterpretationID>\n");
		Iterator it = dataTypes.iterator();
		while (it.hasNext()) {
			int dataType = (Integer) it.next();
			InterpList interpList = getInterpListWithDataType(dataType);
			// A data type owned by an interp list is written only through that list; the switch
			// below handles the types that have no list.
			if (interpList != null) {
				userIDs.addAll(interpList.writeXML(out, ind, Discipline.getDisc(SBdb.dt2discID(dataType)), units));
			} else
				switch (dataType) {
					case 3 :
					case 5 :
					case 7 :
					case 9 : {
						userIDs.addAll(writeXMLComments(out, ind, SBdb.dt2discID(dataType), units));
						break;
					}
					case 12 :
					case 11 :
					case 10 : {
						userIDs.addAll(writeXMLIGDIntervals(out, units, ind, IGDInterval.dType2IGDtype(dataType)));
						break;
					}
					case 14 :
					case 27 : {
						// Types 14 and 27 belong to the SQPick and fault lists, so
						// getInterpListWithDataType should already have found a list for them.
						assert (false); // these data types are written through their interp lists
						break;
					}
					case 15 : {
						userIDs.addAll(writeXMLEnvIntervals(out, ind, units));
						break;
					}
					case 16 : {
						// Events are written while holding the list's lock, so nothing else that
						// synchronizes on it can change the list during the write.
						synchronized (events) {
							for (WellEvent event : events) {
								event.writeXML(out, ind, units);
							}
						}
						break;
					}
					case 17 : {
						writeXMLloc(out, ind, units);
						break;
					}
					case 18 : {
						writeXMLIntcom(out, ind, units);
						break;
					}
					// An unknown type is reported only when it is an interpretation data type;
					// other types are skipped silently.
					default : {
						if (SBdb.isInterpDataType(dataType))
							System.out.println("WellInterp.writeXML:Cannot write XML for data type: " + dataType);
					}
				}
		}
		return userIDs;
	}

	WellInterp(SBdb db, WsWell well, Element xml, Set<Integer> dataTypes) throws java.sql.SQLException, SBException,
			ParseException {
		zones.put(3, new LinkedList<>());
		zones.put(2, new LinkedList<>());
		zones.put(4, new LinkedList<>());
		comments = new LinkedList<>();
		envs = new LinkedList<>();
		events = new LinkedList<>();
		intcoms = new HashMap<>();
		sbdb = db;

		String strg;
		if ((strg = xml.getChildTextNormalize("WellInterpretationID")) != null)
			interpID = Integer.parseInt(strg);
		else {
			// With assertions disabled, a missing ID is read as interpretation 0.
			assert false; // the interp ID should always be in the XML
			interpID = 0;
		}
		// An interpretation missing from the database is created with the ID and description taken
		// from the XML, so later rows can refer to it.
		interp = db.getInterp(interpID);
		if (interp == null)
			try {
				interp = db.addInterp(xml.getAttributeValue("Description"), interpID);
			} catch (InvalidFieldException ife) {
				throw new SBException("Unexpected InvalidFieldException: " + ife.getMessage(), ife);
			}

		// Both lists must exist before getInterpLists is used below, because every list returned
		// there is asked to parse the XML.
		sqpickList = new SQPickList(interpID, this);
		faultList = new FaultList(interpID, this);

		for (InterpList interpList : getInterpLists()) {
			interpList.parseXML(xml, sbdb, well, dataTypes);
		}
		// parse BiostratigraphicComments; comments without text are skipped
		Iterator it = xml.getContent(new ElementFilter("BiostratigraphicComment")).iterator();
		while (it.hasNext()) {
			Biocom biocom = Biocom.parse(db, well, (Element) it.next(), dataTypes);
			// A comment with null or empty text is dropped, so every stored comment has non-null
			// text.
			if (biocom.getText() != null && biocom.getText().length() > 0)
				comments.add(biocom);
		}

		// parse IGDIntervalZone
		it = xml.getContent(new ElementFilter("IGDInterval")).iterator();
		while (it.hasNext()) {
			IGDIntervalZone zone = new IGDIntervalZone(db, well, (Element) it.next());
			// Each parsed zone adds its data type to the caller's set, so the caller learns which
			// interval types this XML actually held.
			dataTypes.add(IGDInterval.igdType2dType(zone.getIGDType()));
			insertZone(zone);
		}

		// parse environment intervals
		it = xml.getContent(new ElementFilter("EnvironmentInterval")).iterator();
		while (it.hasNext()) {
			try {
				IGDIntervalEnv env = IGDIntervalEnv.parse(db, well, (Element) it.next());
				// The data type is added only after a successful parse; a bad environment interval
				// is logged and skipped without stopping the remaining intervals.
				dataTypes.add(15);
				insertEnv(env);
			} catch (IllegalStateException | SBException ex) {
				LOGGER.log(Level.WARNING,
						"Error parsing environment interval: " + well.getWellName() + "," + toString());
			}
		}

		// parse interval comment;
		// comment lists for multiple IGD also supported!
		it = xml.getContent(new ElementFilter("IntervalComment")).iterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();
			Intcom intcom = new Intcom(db, element);
			dataTypes.add(18);
			// Called for its side effect, which is presumably to make sure a list exists for this
			// IGD type before insert adds to it.
			getIntcoms(intcom.getIGDType());
			insert(intcom);
		}

		// parse LOC
		Element el = xml.getChild("LOC");
		if (el != null) {
			loc = new LOC(db, el);
			dataTypes.add(17);
		}

		// parse Events
		it = xml.getContent(new ElementFilter("WellEvent")).iterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();
			WellEvent.Builder eventBuilder = WellEvent.parse(db, well, element);
			dataTypes.add(16);
			insertEvent(eventBuilder.build(db));
		}
	}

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
			// Comments whose text is only whitespace are left out of the XML even though they are
			// stored.
			if (comment.getDiscID() == discID && !comment.getText().trim().isEmpty())
				userIDs.addAll(comment.writeXML(out, indent, units));
		}
		return userIDs;
	}

	void writeXMLIntcom(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {

		// Nothing is written unless a list exists under key 0; when it does, the lists under every
		// other key are written as well.
		if (intcoms.get(0) == null)
			return;
		for (int i : intcoms.keySet()) {
			for (Intcom intcom : intcoms.get(i)) {
				intcom.writeXML(out, indent, units);
			}
		}
	}

	void writeXMLloc(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		if (loc == null)
			return;
		loc.writeXML(out, indent, units);
	}

	private boolean sampleInComments(int sampOrDonorID, char discID) throws SBException {
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				// Every comment of the queried discipline must have a top sample; a missing one
				// raises an error rather than counting as no match.
				if (comment.getTopSample() == null)
					throw new SBException("Sample null in comment : " + comment);
				if (comment.getTopSample().getSampID() == sampOrDonorID
						|| (comment.getBaseSample() != null && comment.getBaseSample().getSampID() == sampOrDonorID))
					return true;
			}
		}
		return false;
	}

	void writeDEXIGDIntervals(FileWriter out, char units, String eol, int igdType) throws IOException, SBException,
			SQLException {
		// Only the list under sub-key 0 of this IGD type is written.
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);

		for (IGDIntervalZone zone : igd) {
			zone.writeDEX(out, eol, units, SB.df);
			out.write(eol);
		}
	}

	LinkedList<Integer> writeXMLIGDIntervals(BufferedWriter out, char units, int ind, int igdType) throws IOException,
			SBException, SQLException {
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

	LinkedList<Integer> writeXMLEnvIntervals(BufferedWriter out, int indent, char units) throws IOException,
			SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		for (IGDIntervalEnv env : envs) {
			userIDs.addAll(env.writeXML(out, indent, units));
		}
		return userIDs;
	}

	boolean sampleInIGD(int sampOrDonorID, int igdType) throws SBException {
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			// The base sample may be null, in which case only the top sample is compared.
			if (zone.topSample.getSampID() == sampOrDonorID
					|| (zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID))
				return true;
		}
		return false;
	}

	private boolean sampleInEnv(int sampOrDonorID) throws SBException {
		for (IGDIntervalEnv zone : envs) {
			if (zone.topSample.getSampID() == sampOrDonorID
					|| (zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID))
				return true;
		}
		return false;
	}

	void refreshDataRange(int wellID, int dType, DTMonitor monitor) throws java.sql.SQLException, SBException {
		monitor.setStatus(DTMonitor.UNKNOWN);
		List<Double> depths = new ArrayList<>();
		String sql = null;
		boolean fourDepths = true;
		switch (dType) {
			case 3 :
			case 5 :
			case 7 :
			case 9 : {
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				for (Biocom biocom : comments)
					if (biocom.getDiscipline() == disc)
						depths.add(biocom.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("BCMMNTS")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.usamp_id AND s.well_id=b.well_id AND b.disc_id='"
						+ disc.getChar()
						+ "' AND interp_id=" + interpID;
				break;
			}
			case 10 :
			case 11 :
			case 12 : {
				int igdType = IGDInterval.dType2IGDtype(dType);
				for (IGDIntervalZone zone : getIGDList(igdType)) {
					depths.add(zone.getTopSample().getDepth());
					depths.add(zone.getBaseSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
						+ " i WHERE s.well_id="
						+ wellID
						+ " AND i.well_id="
						+ wellID
						+ " AND i.igd_type="
						+ igdType
						+ " AND (s.samp_id=i.top_id OR s.samp_id=i.base_id) AND interp_id=" + interpID;
				break;
			}
			case 14 : {
				for (SQPick pick : getSQPicks())
					depths.add(pick.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("SQPICK")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 15 : {
				for (IGDIntervalEnv env : envs) {
					depths.add(env.getTopSample().getDepth());
					depths.add(env.getBaseSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("IGD_ENV")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.top_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 16 : {
				for (WellEvent event : events)
					depths.add(event.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("EVENTS")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 17 : {
				if (loc != null) {
					depths.add(loc.getTopDepth());
					depths.add(loc.getBaseDepth());
				}
				sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + sbdb.DBTableName("LOCNODE")
						+ " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
				// LOCNODE has a single depth column, so the query returns only mintop and maxbot
				// and the range is refreshed from two values instead of four.
				fourDepths = false;
				break;
			}
			case 18 : {
				if (intcoms.get(0) != null) {
					for (Intcom intcom : intcoms.get(0)) {
						depths.add(intcom.getTopDepth());
						depths.add(intcom.getBaseDepth());

					}
				}

				// Only interval comments stored under IGD type 0 count toward this range, matching
				// the in-memory list read from intcoms.get(0).
				sql = "SELECT max(top_depth) as maxtop,max(base_depth) as maxbot,min(base_depth) as minbot,min(top_depth) as mintop FROM "
						+ sbdb.DBTableName("INTCMMNTS") + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
						+ " AND igd_type=0";
				break;
			}
			case 27 : {
				for (Fault fault : getFaults())
					depths.add(fault.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("FAULTS")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 29 : {
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("SBSSR")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			default :
				throw new SBException("No status for data type: " + dType);

		}
		// Every case that does not throw assigns sql, so this test only guards the call; for data
		// type 29 the in-memory depth list stays empty and the range comes from the query alone.
		if (sql != null) {
			Well.refreshRange(sbdb, monitor, depths, fourDepths, sql);
		}

		// no data found: the range was left at its sentinel values
		if (monitor.getDepthFrom() > 99990.0 && monitor.getDepthTo() < -99990.0) {
			monitor.setDepthFrom(0d);
			monitor.setDepthTo(0d);
			monitor.setHasData(false);
		}

	}

	// Adds each scheme used by the zones or environment intervals of the given data types to
	// igdSchemes or envSchemes. A scheme that is already in the list is not added again, and
	// scheme ID 0 or below means the zone has no scheme.
	void getIGDschemes(List dataTypes, List igdSchemes, List envSchemes) throws SBException, java.sql.SQLException {
		Iterator dtIt = dataTypes.iterator();
		while (dtIt.hasNext()) {
			int columnType = (Integer) dtIt.next();
			switch (columnType) {
				case 10 :
				case 11 :
				case 12 :
				// Data type 13 also selects IGD zones here, though the other methods in this class
				// do not handle it.
				case 13 : {
					List igdList = getIGDList(IGDInterval.dType2IGDtype(columnType), 0);
					Iterator it = igdList.iterator();
					while (it.hasNext()) {
						IGDIntervalZone zone = (IGDIntervalZone) it.next();
						if (zone.getSchID() > 0) {
							Iterator sch = igdSchemes.iterator();
							boolean found = false;
							while (sch.hasNext()) {
								IGDScheme scheme = (IGDScheme) sch.next();
								if (scheme.getSchID() == zone.getSchID()) {
									found = true;
									break;
								}
							}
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
				}
				case 15 : {
					Iterator it = envs.iterator();
					while (it.hasNext()) {
						IGDIntervalEnv env = (IGDIntervalEnv) it.next();
						if (env.getSchID() > 0) {
							Iterator sch = envSchemes.iterator();
							boolean found = false;
							while (sch.hasNext()) {
								EnvScheme scheme = (EnvScheme) sch.next();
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
	}

	/**
	 * Removes one data type from a well interp.
	 *
	 * @param dType the data type to remove
	 * @throws util.SBException
	 */
	void unloadData(int dType) throws SBException
	{
		InterpList interpList = getInterpListWithDataType(dType);
		if(interpList != null)
		{
			// The interp list is unloaded first for the discipline of the data type; the switch
			// below then clears data held directly by this object.
			interpList.unload(Discipline.getDisc(SBdb.dt2discID(dType)));
		}
		switch(dType)
		{
			// interval values are handled via interpList (above);
			// comment data types: remove the comments of the discipline
			case 3:
			case 5:
			case 7:
			case 9:
			{
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				Iterator<Biocom> it = comments.iterator();
				while(it.hasNext()) if(it.next().getDiscipline() == disc) it.remove();
			}
			break;

			// interval data types: clear the IGD list and its interval comments
			case 10:
			case 11:
			case 12:
				// getIGDList with 0 is used only to reach the list for clearing; the IGD type's
				// interval comments are dropped with it.
				getIGDList(IGDInterval.dType2IGDtype(dType), 0).clear();
				if(intcoms.get(IGDInterval.dType2IGDtype(dType)) != null)
					intcoms.remove(IGDInterval.dType2IGDtype(dType));
				break;

			// environments
			case 15:
				envs.clear();
				// Environment interval comments are kept under IGD type 5, so they are dropped
				// together with the environments.
				if(intcoms.get(5) != null)
					intcoms.remove(5);
				break;

			// events
			case 16:
				// Events are guarded by their own lock, the same one storeEvents holds while
				// iterating.
				synchronized(events) { events.clear(); }
				break;
				
			// line of correlation
			case 17:
				loc = null;
				break;
				
			// interval comments
			case 18:
				intcoms.clear();
				break;

			default:
				break;
		}
	}// end unloadData()

	/**
	 * This adds an interval comment to this wellInterp
	 *
	 * @param well        the well this comment is for (for database mode, it must be writeable)
	 * @param intcomBuilder the interval comment to add
	 * @return returns a finalized version of the interval comment
	 */
	public Intcom addIntcom(Well well, Intcom.Builder intcomBuilder)
					throws InvalidFieldException, SQLException, SBException
	{
		// Overlap is checked before the permission check and before anything is built, so an
		// overlapping comment is rejected even for a read-only well.
		checkOverlap(intcomBuilder, null);
		Intcom intcom;
		if(sbdb.isConnected())
		{
			if(!well.canWrite(sbdb, null))
				throw new SBException(well.getDeniedReason(sbdb, "add interval comment", "well", true));
			// Only in database mode does the comment receive the well and interp IDs; in workspace
			// mode it is built without them.
			intcom = intcomBuilder.build(well.getWellID(), interpID);
		}
		else intcom = intcomBuilder.build();
		insert(intcom);
		setChanged();
		return intcom;
	}

	/**
	 * Updates an interval comment that belongs to this wellInterp
	 *
	 * @param original	the original interval comment being changed
	 * @param wellID    the well ID for the well this comment is for
	 * @param topDepth	new value for top depth of the comment
	 * @param baseDepth	new value for base depth of the comment
	 * @param comment		new content of the comment
	 * @return a finalized version of the interval comment
	 */
	public Intcom updateIntcom(Intcom original, int wellID, double topDepth, double baseDepth, String comment)
					throws InvalidFieldException, SQLException, SBException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "update interval comment", "well", true));
		Intcom.Builder intcomBuilder = new Intcom.Builder(sbdb, original.getIGDType(), topDepth).
						baseDepth(baseDepth).comments(comment);
		// The overlap check runs against the comment being replaced as well as the others; passing
		// original lets the new range overlap the old one without being rejected.
		checkOverlap(intcomBuilder, original);
		// The database row is deleted before the new one is built and the list entry is swapped
		// only afterwards; if build fails the original is gone from the database but still listed
		// in memory.
		original.delete(wellID, interpID);
		Intcom intcom = intcomBuilder.build(wellID, interpID);
		intcoms.get(original.getIGDType()).remove(original);
		insert(intcom);
		setChanged();
		return intcom;
	}

	public void deleteIntcoms(int wellID, Collection<Intcom> toDelete) throws SQLException, SBException
	{
		if(sbdb.isConnected())
		{
			if(!sbdb.getWell(wellID).canWrite(sbdb, null))
				throw new SBException(sbdb.getWell(wellID).
								getDeniedReason(sbdb, "delete interval comments", "well", true));
			// Database rows are deleted one at a time before the audit entry; the in-memory
			// removal below runs in both modes.
			for(Intcom intcom : toDelete) intcom.delete(wellID, interpID);
			sbdb.updateAuditTrail("INTCOM", "DELETE " + toDelete.size() + " from "
							+ sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")");
		}
		// Every comment's IGD type must already have a list in intcoms, otherwise get returns null
		// here.
		for(Intcom intcom : toDelete) intcoms.get(intcom.getIGDType()).remove(intcom);
		setChanged();
	}

	// Deletes all interval comments of this version for the well directly in the database,
	// without permission check or audit trail
	private void deleteIntcoms(int wellID) throws SQLException
	{
		String sql = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS")
						+ " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement())
		{
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		intcoms.clear();
		setChanged();
	}

	/**
	 * Returns a string containing all matching zones and bio-zones.
	 *
	 * @param	depth	The depth in question
	 * @return a string for the zones covering the indicated depth.
	 * If there is no such zone, the empty string is returned.
	 * Otherwise, the hiearchical zone info is reported.
	 */
	String getStratigraphy(double depth) throws SBException
	{

		String strat = "";
		int hier = 0;

		synchronized(zones)
		{
			// Both zones.get(3) and zones.get(4) are iterated without a null check, so both IGD
			// type lists must already be present in the map.
			for(IGDIntervalZone zone : zones.get(3))
			{
				// A zone replaces the current pick only when its hierarchy is strictly higher, so
				// with equal hierarchy the first zone in list order wins; hier starts at 0, so
				// zones with hierarchy 0 or below are never reported.
				if(zone.getTopSample().getDepth() <= depth && zone.getBaseSample().getDepth() >= depth
								&& zone.getHier() > hier)
				{
					strat = zone.toString();
					hier = zone.getHier();
				}
			}
			hier = 0;
			// For each schID found, keep the string of the zone with the highest hierarchy
			// covering this depth, so a biozone is reported only once per schID
			Map<Integer, Integer> hierMap = new HashMap<>();
			Map<Integer, String> bzStringMap = new HashMap<>(); // keyed by schID

			for(IGDIntervalZone zone : zones.get(4))
			{
				// Each schID keeps its own running best hierarchy, so biozones from different
				// schemes are all reported while each scheme contributes only its deepest-ranked
				// match.
				hier = hierMap.get(zone.getSchID()) != null ? hierMap.get(zone.getSchID()) : 0;
				if(zone.getTopSample().getDepth() <= depth && zone.getBaseSample().getDepth() >= depth
								&& zone.getHier() > hier)
				{
					bzStringMap.put(zone.getSchID(), zone.toString());
					hierMap.put(zone.getSchID(), zone.getHier());
				}
			}
			// Biozone strings follow the zone string separated by ", "; their relative order is
			// HashMap order, not depth or schID order.
			for(String bzString : bzStringMap.values())
			{
				if(!strat.isEmpty()) strat += ", ";
				strat += bzString;
			}
		}
		return strat;
	}

	/**
	 * Stores data from the workspace to the database.
	 *
	 * @param wellInterp       the data from the workspace to be inserted.
	 * @param wellID    the well ID for the well the data are for.
	 * @param dataTypes the list of data types to store
	 * @param ws        the workspace the data come from
	 *
	 * @throws util.SBException
	 */
	void store(WellInterp wellInterp, int wellID, Set<Integer> dataTypes, SBdb ws) throws SBException, SQLException
	{
		for(int dType : dataTypes)
		{
			switch(dType)
			{
				case 3:
				case 5:
				case 7:
				case 9:
					storeComments(wellInterp, wellID, SBdb.dt2discID(dType));
					break;
				case 10:
				case 11:
				case 12:
					storeZones(wellInterp.getIGDList(IGDInterval.dType2IGDtype(dType)), wellID, dType);
					break;
				case 13:
					// Sequence data are not stored through a well interp, so this type is always
					// an error here.
					throw new SBException("Attempt by wellInterp to store DTSEQUENCE type");
				case 14:
					storeSqpicks(wellInterp, wellID);
					break;
				case 15:
					storeEnvs(wellInterp.getEnvs(), wellID);
					break;
				case 16:
					storeEvents(wellInterp, wellID, ws);
					break;
				case 17:
					storeLOC(wellInterp, wellID);
					break;
				case 18:
					storeIntcom(wellInterp, wellID, dataTypes);
					break;
				case 27:
					faultList.store(wellInterp.faultList, wellID, null, sbdb);
					break;
				case 29:
					break;
				default:
					// Only types classed as interp data reach the assertion; other unknown types
					// are skipped silently.
					if(SBdb.isInterpDataType(dType))
					{
						assert false;
						System.out.println("Cannot store interpeted data type: " + dType);
					}
					break;
			}
		}
	}// end store

	/**
	 * Store biocoms
	 *
	 * @param wsWellInterp wellInterp in the workspace
	 * @param wellID       the well ID this information is for
	 * @param discID       to specify whether bio-, mad-, etc. pluse comments are being sought
	 * @throws util.SBException
	 */
	public void storeComments(WellInterp wsWellInterp, int wellID, char discID)
					throws SBException, SQLException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store comments", "well", true));
		if(!sbdb.isConnected())
		{
			throw new IllegalStateException("Attempt to store comments in workspace");
		}
		else
		{
			for(Biocom wsBiocom : wsWellInterp.getComments())
			{
				if(wsBiocom.getDiscID() == discID)
				{
					Biocom dbBiocom = null;
					for(Biocom db : comments)
					{
						// A workspace comment is matched to a stored one by functional
						// equivalence; a match is rewritten only when the workspace copy is partly
						// stored.
						if(wsBiocom.isFuncEquivalent(db))
						{
							dbBiocom = db;
							break;
						}
					}
					if(dbBiocom != null)
					{
						if(wsBiocom.getStatus() == Biocom.PARTSTORED)
						{
							Biocom dbNewBiocom = Biocom.copyToDatabase(wsBiocom, sbdb);
							dbBiocom.update(dbNewBiocom, wellID, interpID);
							setChanged();
						}
					}
					else
					{
						dbBiocom = Biocom.copyToDatabase(wsBiocom, sbdb);
						dbBiocom.store(wellID, interpID);
						insertBiocom(dbBiocom);
						// The workspace comment is marked stored only after its database copy is
						// written and listed.
						wsBiocom.status = Biocom.STORED;
						setChanged();
					}
				}
			}
		}
	}// end storeComments

	/**
	 * Store  IGD interval zones
	 *
	 * @param wsZones  zones of the workspace version
	 * @param wellID   the well ID this information is for
	 * @param dType	 data type
	 * @throws util.SBException
	 */
	public void storeZones(List<IGDIntervalZone> wsZones, int wellID, int dType) throws SBException, SQLException
	{
		assert sbdb.isConnected();
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
		{
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store intervals", "well", true));
		}

		List<IGDIntervalZone> toStore = new LinkedList<>();
		// toCheck starts as a copy of the stored zones and grows with each accepted new zone, so
		// new zones are checked against each other as well as against what is already stored.
		List<IGDIntervalZone> toCheck = new LinkedList<>(getIGDList(IGDInterval.dType2IGDtype(dType)));
		for(IGDIntervalZone wsZone : wsZones)
		{
			IGDIntervalZone dbZone = null;
			// Matching is by functional equivalence, not identity; a matched zone is updated only
			// when the workspace copy is partly stored, otherwise it is left as is.
			for(IGDIntervalZone db : getIGDList(IGDInterval.dType2IGDtype(dType)))
			{
				if(wsZone.isFuncEquivalent(db))
				{
					dbZone = db;
					break;
				}
			}
			if(dbZone != null)
			{
				if(wsZone.getStatus() == SbugsStatus.PARTSTORED)
				{
					dbZone.update(wsZone, wellID, interpID);
					wsZone.status = IGDInterval.STORED;
					setChanged();
				}
			}
			else
			{
				dbZone = new IGDIntervalZone(sbdb, wsZone);
				try
				{
					// Any overlap aborts before anything is written, since writing happens only in
					// the loop below; an overlap in the workspace list therefore stores none of
					// the new zones.
					checkOverlap(toCheck, IGDIntervalZone.Builder.copyOf(dbZone), null, true);
				}
				catch(InvalidFieldException e)
				{
					throw new SBException(e.getMessage());
				}
				toCheck.add(dbZone);
				toStore.add(dbZone);
			}
		}
		// All zones are written to the database before any is inserted into the in-memory list, so
		// a write failure part way leaves the in-memory list without any of the new zones.
		for(IGDIntervalZone zone : toStore)
		{
			zone.store(wellID, interpID);
			zone.status = IGDInterval.STORED;
		}
		for(IGDIntervalZone zone : toStore)
		{
			insertZone(zone);
			setChanged();
		}
	}// end storeZones()

	/**
	 * Store  environments
	 *
	 * @param envs  environments of the workspace version
	 * @param wellID   the well ID this information is for
	 * @throws util.SBException
	 */
	public void storeEnvs(List<IGDIntervalEnv> envs, int wellID) throws SBException, SQLException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store comments", "well", true));
		if(!sbdb.isConnected())
		{
			throw new IllegalStateException("Attempt to store comments in workspace");
		}
		else
		{
			List<IGDIntervalEnv> toStore = new LinkedList<>();
			List<IGDIntervalEnv> toCheck = new ArrayList<>();
			// toCheck is seeded with the stored environments so new ones are checked both against
			// stored ones and against each other before any write.
			if(this.envs != null) toCheck.addAll(this.envs);
			for(IGDIntervalEnv wsZone : envs)
			{
				IGDIntervalEnv dbZone = null;
				for(IGDIntervalEnv db : getEnvs())
				{
					if(wsZone.isFuncEquivalent(db))
					{
						dbZone = db;
						break;
					}
				}
				if(dbZone != null)
				{
					if(wsZone.getStatus() == SbugsStatus.PARTSTORED)
					{
						dbZone.update(wsZone, wellID, interpID);
						wsZone.status = IGDInterval.STORED;
						setChanged();
					}
				}
				else
				{
					dbZone = new IGDIntervalEnv(sbdb, wsZone);
					try
					{
						checkOverlap(toCheck, IGDIntervalEnv.Builder.copyOf(dbZone), null, true);
					}
					catch(InvalidFieldException e)
					{
						throw new SBException(e.getMessage());
					}
					toCheck.add(dbZone);
					toStore.add(dbZone);
				}
			}
			// One statement is shared for writing every new environment and is closed once all are
			// written.
			try (Statement stmt = sbdb.getDatabase().createStatement())
			{
				for(IGDIntervalEnv zone : toStore)
				{
					zone.store(stmt, wellID, interpID);
					zone.status = IGDInterval.STORED;
				}
			}
			for(IGDIntervalEnv zone : toStore)
			{
				insertEnv(zone);
				setChanged();
			}
		}
	}// end storeEnvs()

	/**
	 * Store interval comments
	 *
	 * @param wsWellInterp WellInterp for workspace version
	 * @param wellID       the well ID this information is for
	 * @param dataTypes    the data types being stored
	 * @throws util.SBException
	 */
	void storeIntcom(WellInterp wsWellInterp, int wellID, Set<Integer> dataTypes) throws SBException, SQLException
	{
		for(int igdType : intcomIgdTypes)
		{
			// Store the interval comments if the igd type belongs to a data type being stored, or is 0
			if(igdType == 0 || dataTypes.contains(IGDInterval.igdType2dType(igdType)))
			{
				if(wsWellInterp.intcoms.get(igdType) == null) continue;
				// Called for its side effect of making sure this.intcoms holds a list for igdType
				// before it is iterated below.
				this.getIntcoms(igdType);
				for(Intcom ws : wsWellInterp.intcoms.get(igdType))
				{
					Intcom dbIntcom = null;
					for(Intcom db : this.intcoms.get(igdType))
					{
						// Comments match by sort entry; a match is reported and skipped, never
						// updated.
						if(db.getSortEntry().equals(ws.getSortEntry()))
						{
							dbIntcom = db;
							break;
						}
					}
					if(dbIntcom != null)
					{
						// A matching comment is already stored; updating is not supported
						System.out.println("WellInterp.storeIntcom:attempt to udpate");
					}
					else
					{
						dbIntcom = new Intcom(ws, sbdb);
						dbIntcom.store(wellID, interpID);
						insert(dbIntcom);
						setChanged();
					}
				}
			}
		}
	}

	/**
	 * Store sqpick info for a single interp ID
	 *
	 * @param wsWellInterp WellInterp for workspace version
	 * @param wellID       the well ID this information is for
	 * @throws util.SBException
	 */
	void storeSqpicks(WellInterp wsWellInterp, int wellID) throws SBException, SQLException
	{
		sqpickList.store(wsWellInterp.sqpickList, wellID, null, sbdb);
	}

	/**
	 * Store bio-events
	 *
	 * @param wsWellInterp WellInterp for workspace version
	 * @param wellID       the well ID this information is for
	 * @param ws           the workspace the events come from
	 * @throws util.SBException
	 */
	public void storeEvents(WellInterp wsWellInterp, int wellID, SBdb ws) throws SBException, SQLException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
		{
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store events", "well", true));
		}

		if(!sbdb.isConnected())
		{
			throw new IllegalStateException("Attempt to copy WellEvent to datavase when not connected");
		}
		synchronized(events)
		{
			for(WellEvent wsEvent : wsWellInterp.events)
			{
				WellEvent dbEvent = null;
				for(WellEvent dbE : events)
				{
					if(wsEvent.isFuncEquivalent(dbE))
					{
						dbEvent = dbE;
						break;
					}
				}
				if(dbEvent != null)
				{
					// A matching event is already stored; updating is not supported
					System.out.println("WellInterp.storeEvents:attempt to udpate");
				}
				else
				{
					// Only events linked to a database event are stored; the sample, event and
					// analyst are all remapped through their links from the workspace to the
					// database.
					if(wsEvent.getEvent().getLink() != null)
					{
						WellEvent.Builder builder = WellEvent.Builder.copyOf(wsEvent);
						builder.audit(new Audit(sbdb, ws, wsEvent.getAudit()));
						builder.sample(wsEvent.getSample().getLink_2());
						builder.event(wsEvent.getEvent().getLink());
						// An analyst value of 0 or less means none, so no user lookup is made.
						if(wsEvent.getAnalyst() > 0)
							builder.analyst(ws.getUser(wsEvent.getAnalyst()).getLink().getUsrID());
						WellEvent event = builder.build(sbdb, wellID, interpID);
						insertEvent(event);
					}
					else System.out.println("WellInterp.storeEvents:Can't store unlinked event: " + wsEvent);
				}
			}
		}
	}// end storeEvents

	void storeLOC(WellInterp wsWellInterp, int wellID) throws SBException, SQLException
	{
		if(wsWellInterp.loc == null) return;
		if(loc != null)
		{
			// An equal LOC is left alone; a different one is deleted first, so each version holds
			// at most one stored LOC.
			if(wsWellInterp.loc.equals(loc)) return;
			else loc.delete(wellID, interpID);
		}
		loc = new LOC(wsWellInterp.loc, sbdb);
		loc.store(wellID, interpID);
		setChanged();
	}

	/**
	 * Updates the status of each SQ pick against the SQ picks of the linked well,
	 * or of this version when there is no link, and merges it into the monitor.
	 *
	 * @param monitor	monitor receiving the merged status
	 * @param link		linked well, may be null
	 * @param wellUnits	units of the well
	 * @throws util.SBException
	 */
	public void updateSQPickStatus(DTMonitor monitor, Well link, char wellUnits)
					throws SBException, SQLException
	{
		if(monitor == null) throw new SBException("Data type monitor null in updateSQPickStatus");
		monitor.setStatus(SbugsStatus.UNKNOWN);
		for(SQPick sqpick : getSQPicks())
		{
			
			monitor.setHasData(true);
			// A well ID of 0 is treated the same as no link, so picks are compared against this
			// version's own picks.
			if(link != null && link.getWellID() != 0)
				sqpick.updateStatus(link.getInterp(interpID).getSQPicks());
			else sqpick.updateStatus(this.getSQPicks());
			// Status starts as UNKNOWN and each pick is merged in, so with no picks the monitor
			// stays UNKNOWN and has-data is not set.
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(), sqpick.getStatus()));
		}
	}// end updateSQPickStatus()

	/**
	 * Copies the selected item into another interp version of the well.
	 *
	 * @param item           source item to be copied
	 * @param wsWell          Well containing the source item from which to copy
	 * @param newWellInterp    WellInterp we are copying into
	 * @throws util.SBException
	 */
	public void copy(InterpItem item, Well wsWell, WellInterp newWellInterp)
					throws SQLException, SBException, InvalidFieldException
	{
		InterpList interpList = newWellInterp.getInterpList(item);
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.getDeniedReason(sbdb, "copy " + interpList.getItemDescriptor(), "well", true));
		// The self-copy check comes after the permission check, so a read-only well reports denial
		// first.
		if(newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to copy "
							+ interpList.getItemDescriptor() + ": new version is the same as original version");
		interpList.insertStoredCopy(item, wsWell.getWellID(), newWellInterp.sbdb);
		newWellInterp.setChanged();
	}

	/**
	 * Moves the designated item into another interp version of the well.
	 *
	 * @param item           source item to be moved
	 * @param wsWell          Well containing the source item from which to move
	 * @param newWellInterp    WellInterp we are moving into
	 * @throws util.SBException
	 */
	public void move(InterpItem item, Well wsWell, WellInterp newWellInterp)
					throws SQLException, SBException
	{
		InterpList interpList = this.getInterpList(item);
		if(interpList == null)
		{
			throw new IllegalArgumentException("Generic move not implemented for item type " + item.getClass().getName());
		}
		if(!wsWell.canWrite(sbdb, null))
		{
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "move " + interpList.getItemDescriptor(), "well", true));
		}
		// The database move happens before either in-memory list changes; a failing move leaves
		// both lists untouched.
		item.move(wsWell.getWellID(), interpID, newWellInterp.interpID);
		interpList.remove(item);
		InterpList newInterpList = newWellInterp.getInterpList(item);
		newInterpList.insert(item);
		setChanged();
		newWellInterp.setChanged();
	}// end move()

	/**
	 * Environments are compared by top ID only, so two environments with the same top are treated
	 * as the same.
	 */
	private boolean hasEnv(IGDIntervalEnv env)
	{
		for(IGDIntervalEnv current : envs)
		{
			if(env.getTopID() == current.getTopID()) return true;
		}
		return false;
	}

	/**
	 * Moves the selected biocomment into another interp version of the well.
	 *
	 * @param wsWell          well containing the data
	 * @param biocom         biocomment to be moved into the new interp
	 * @param newWellInterp    WellInterp we are moving into
	 * @throws util.SBException
	 */
	public void moveBiocom(Well wsWell, Biocom biocom, WellInterp newWellInterp)
					throws SQLException, SBException
	{
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "move comment", "well", true));
		biocom.move(wsWell.getWellID(), interpID, newWellInterp.interpID);
		comments.remove(biocom);

		setChanged();
		newWellInterp.insertBiocom(biocom);
		newWellInterp.setChanged();
	}// end moveBiocom()

	/**
	 * Copies the selected biocomment into another interp version of the well.
	 *
	 * @param wsWell          well containing the data
	 * @param biocom         biocomment to be added to the interp
	 * @param newWellInterp    WellInterp in which the new comment is copied
	 * @throws util.SBException
	 */
	public void copyBiocom(Well wsWell, Biocom biocom, WellInterp newWellInterp)
					throws SQLException, SBException
	{
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "copy comment", "well", true));
		newWellInterp.insertBiocom(Biocom.Builder.copyOf(biocom, newWellInterp.sbdb)
						.build(wsWell.getWellID(), newWellInterp.interpID));
		newWellInterp.setChanged();
	}// end copyBiocom()

	/**
	 * Moves or copies the selected interval comment into another interp version of the well.
	 *
	 * @param wsWell         well containing the data
	 * @param intcom         intcom to be moved or copied into the new interp
	 * @param newWellInterp   WellInterp we are moving/copying into
	 * @param deleteOriginal whether original should be deleted, i.e., move or copy
	 * @throws util.SBException on failure
	 */
	public void copyIntcom(Well wsWell, Intcom intcom, WellInterp newWellInterp, boolean deleteOriginal)
					throws SQLException, SBException, InvalidFieldException
	{
		if(newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to move interval comment: new version is the same as original version");
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "copy interval comment", "well", true));
		// The comment must belong to this version; its type's list must exist, or get returns
		// null.
		if(!intcoms.get(intcom.getIGDType()).contains(intcom))
			throw new IllegalArgumentException("Illegal attempt to move interval comment: comment is not in version");

		Intcom.Builder intcomBuilder = Intcom.Builder.copyOf(intcom);
		// Overlap is checked in the target version before anything moves, so a rejected comment
		// stays where it was.
		newWellInterp.checkOverlap(intcomBuilder, null);
		if(deleteOriginal)
		{
			intcom.move(wsWell.getWellID(), interpID, newWellInterp.interpID);
			intcoms.get(intcom.getIGDType()).remove(intcom);
			setChanged();
		}
		else intcom = intcomBuilder.build(wsWell.getWellID(), newWellInterp.interpID);
		newWellInterp.insert(intcom);
		newWellInterp.setChanged();
	}// end copyIntcom()

	/**
	 * Copies or moves the LOC (line of correlation) into another interp version of the well.
	 *
	 * @param wellID         well containing the data
	 * @param newWellInterp       WellInterp we are moving into
	 * @param deleteOriginal whether the original should be deleted, i.e., move or copy
	 * @throws util.SBException on failure
	 */
	public void copyLOC(int wellID, WellInterp newWellInterp, boolean deleteOriginal)
					throws SQLException, SBException
	{
		if(newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to move LOC: new version is the same as original version");
		// A LOC is copied only when this version has one and the target has none or an empty one;
		// otherwise the call fails.
		if(loc != null && (newWellInterp.getLOC() == null || newWellInterp.getLOC().getNodes().isEmpty()))
		{
			if(!sbdb.getWell(wellID).canWrite(sbdb, null))
				throw new SBException(sbdb.getWell(wellID).
								getDeniedReason(sbdb, "copy depth/age curve", "well", true));
			LOC copy = new LOC(loc);
			copy.store(wellID, newWellInterp.getHeader().getInterpID());
			newWellInterp.loc = copy;
			// The original is deleted only after the copy is stored, so a failed store leaves the
			// original in place.
			if(deleteOriginal) deleteLOC(wellID);
			newWellInterp.setChanged();
			this.setChanged();
		}
		else throw new IllegalArgumentException("Illegal attempt to move LOC: original is null or new interp already contains LOC");
	}// end copyLOC()

	/**
	 * Move a zone (core interval, etc.) from this interpretation to another one
	 */

	public void moveZone(Well well, IGDIntervalZone zone,
			WellInterp newWellInterp) throws SQLException, SBException {
		if (! well.canWrite(sbdb, null))
			throw new SBException(well.getDeniedReason(sbdb, 
					"move interval", "well", true));
	      
		// The database row is moved first; if that throws, neither in-memory list has been
		// changed.
		zone.move(well.getWellID(), interpID, newWellInterp.interpID);
		removeZone(zone);
		setChanged();
		// The zone keeps its identity; it leaves this interpretation's list and joins the
		// destination's, and both are marked changed for their observers.
		newWellInterp.insertZone(zone);
		newWellInterp.setChanged();
	}

	/**
	 * Move an environment interval to another interpretation
	 */
	
	public void moveEnv(Well well, IGDIntervalEnv zone, WellInterp newWellInterp) throws SQLException, SBException {
		if (! well.canWrite(sbdb, null))
			throw new SBException(well.getDeniedReason(sbdb, "move environment", "well", true));

		// DB move comes before the in-memory lists are updated, so a failure leaves both lists as
		// they were.
		zone.move(well.getWellID(), interpID, newWellInterp.interpID);
		// remove it from original interpretation
		envs.remove(zone);
		setChanged();
		// insert it in destination interpretation
		newWellInterp.insertEnv(zone);
		newWellInterp.setChanged();
	}

	/**
	 * copy a zone (core interval, etc.) from this to another interpretation
	 */

	public void copyZone(int wellID, IGDIntervalZone zone,
			WellInterp newWellInterp) throws SQLException, SBException {
		if (! sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "copy interval", "well", true));

		// Builds a new zone for the target interpretation; this interpretation is not modified and
		// not marked changed.
		IGDIntervalZone newZone = IGDIntervalZone.Builder.copyOf(zone).build(wellID,
				newWellInterp.interpID);
		newWellInterp.insertZone(newZone);
		newWellInterp.setChanged();
	}

	/**
	 * Copy env to new interpretation
	 */
	
	public void copyEnv(Well well, IGDIntervalEnv zone, WellInterp newWellInterp) throws SQLException, SBException {
		if (! well.canWrite(sbdb, null))
			throw new SBException(well.getDeniedReason(sbdb, "copy environment", "well", true));

		IGDIntervalEnv newEnv = IGDIntervalEnv.Builder.copyOf(zone)
				                .build(well.getWellID(),newWellInterp.interpID,null);
		newWellInterp.insertEnv(newEnv);
		newWellInterp.setChanged();
	}

	/**
	 * Copy event to a new interpretation
	 * @param deleteOriginal if true, the event is moved instead of copied
	 * @throws InvalidFieldException if a similar event already exists in the new interpretation
	 */
	
	public void copyEvent(Well well, WellEvent event, WellInterp newWellInterp, boolean deleteOriginal)
			throws SBException, SQLException, InvalidFieldException {
		if (! well.canWrite(sbdb, null))
			throw new SBException(well.getDeniedReason(sbdb, (deleteOriginal ? "move" : "copy") + " event", "well", true));

		// Moving to the same interpretation would remove the event and then insert it again, so it
		// is refused.
		if (newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to move event: new version is the same as original version");

		// Holds the events lock for the whole check-and-update so the duplicate test and the list
		// change are seen as one step.
		synchronized(events) {
			if (! events.contains(event)) {
				throw new IllegalArgumentException("Illegal attempt to move event: event is not in version");
			}
			
			// Check there are no similar events
			for (WellEvent we : newWellInterp.getEventsByDepth()) {
				if (we.getSampID() == event.getSample().getSampID()
						&& we.getSbEvent().getEvID() == event.getEvent().getEvID() 
						&& we.getCharType() == event.getCharType())
					throw new InvalidFieldException("Event '" + we + "' already exists");
				else if (we.getSample().getDepth() > event.getSample().getDepth())
					break;
			}
			
			// if move, update old object in DB; otherwise create new one
			if (deleteOriginal) {
				// A move updates the existing row and reuses the object; a copy builds a new event
				// stored under the destination interpretation's ID.
				event.move(well.getWellID(), interpID, newWellInterp.interpID);
				events.remove(event);
				setChanged();
			} else {
				WellEvent.Builder builder = WellEvent.Builder.copyOf(event).event(event.getEvent()).sample(event.getSample()).analyst(event.getAnalyst());
				event = builder.build(sbdb, well.getWellID(), newWellInterp.getHeader().getInterpID());
			}
			
			newWellInterp.insertEvent(event);
			newWellInterp.setChanged();
		}
	}

	
  /**
	 * If this sample has been picked in this version, return the data
	 * @return null if not picked
	 */
	
	public SQPick getSQPick(Sample sample) {
		// Matches by object identity, not by sample ID; returns null when nothing is picked.
		for (SQPick pick : getSQPicks()) 
			if (pick.getSample() == sample)
				return pick;
		return null;
	}

	public void setColMap(int wellID, int igdType, IGDColMap colmap) throws SBPermissionException, SBException, SQLException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBPermissionException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add column map", "well", true));
		// store colmap in DB
		colmap.store(sbdb, wellID, interpID, igdType);
		// Add it to the collection of column maps for this version
		colMap.remove(igdType);
		colMap.put(igdType, colmap);
		setChanged();
	}

  
	
	/* *********************************************************************
	 * INCREMENTAL AND BATCH UPDATES FOR INTERVALS AND EVENTS
	 */

	public void setChanged(IGDIntervalZone zone) {
		setChanged();
	}

	/**
	 * If donor appears in the table as anything, replace with target
	 */
	void mergeSamples(Sample donor, Sample target) {
		// Replace occurrence of donor by target in all data
		boolean hasChanged = false;
		for (InterpList list : getInterpLists())
			hasChanged |= list.mergeSamples(donor, target);
			
		synchronized(zones) {
			for (List<IGDIntervalZone> intvlDataList : zones.values()) {
				for (IGDIntervalZone zone : intvlDataList)
					if (zone.mergeSamples(donor, target)) {
						hasChanged = true;
					}
			}
		}
		// envs and comments may be null, so they are skipped then.
		if (envs != null) {
			for (IGDIntervalEnv envData : envs) {
				if (envData.mergeSamples(donor, target))
					hasChanged = true;
			}
		}
		synchronized(events) {
			for (WellEvent event : events) {
				if (event.mergeSamples(donor, target))
					hasChanged = true;
			}
		}
		if (comments != null) {
			for (Biocom biocom : comments) {
				if (biocom.mergeSamples(donor, target))
					hasChanged = true;
			}
		}
		if (hasChanged)
				setChanged();
	}

	/**
	 * Delete data from DB and remove the whole structure
	 * Used to prepare re-loading data before a re-linking
	 * @param dType old-style data type
	 * @throws SBException 
	 */
	void deleteLinkData(int dType, int wellID) throws SBException, SQLException {
		if (! sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete interpreted data", "well", true));
		
		boolean hasChanged = false;
		// Only the types listed are accepted; any other value throws before anything is deleted.
		switch(dType) {
		case 3:
			deleteBiocoms(wellID, 'M');
			break;
		case 5:
			deleteBiocoms(wellID, 'N');
			break;
		case 7:
			deleteBiocoms(wellID, 'P');
			break;
		case 9:
			deleteBiocoms(wellID, 'A');
			break;
		case 10:
		case 11:
		case 12:
			deleteZones(IGDInterval.dType2IGDtype(dType),wellID);
			break;
		case 14:
		case 27:
			InterpList dataList = getInterpList(IGDInterval.dType2IGDtype(dType));
			// Only this branch records a change here; the other branches leave marking to their
			// own delete methods.
			hasChanged |= dataList.deleteAll(wellID, null, sbdb);
			break;
		case 15:
			deleteEnvs(wellID);
			break;
		case 16:
			deleteEvents(wellID);
			break;
		case 17:
			deleteLOC(wellID);
			break;
		case 18:
			deleteIntcoms(wellID);
			break;
		default:
			throw new SBException("Interp tried to delete unrecognised data type: " + dType);
		}
		if (hasChanged)
			setChanged();
	}

	/**
	 * Returns the old-style data type associated to this sample
	 * @return the data type, or 0 if the sample is not used
	 * @throws SBException 
	 */
	int hasSampleIGD(Sample sample) throws SBException {
			for (InterpList list : getInterpLists()) {
				int dType = list.hasData(sample.getSampID());
				if (dType > 0)
					return dType;
			}
			int sampID = sample.getSampID();
			
			synchronized (zones) {
				for (Integer igdType : zones.keySet()) {
					List<IGDIntervalZone> zonedata = zones.get(igdType);
					// If we are here then there is a zonedata for that igdType (saves null check)
					for (IGDInterval intvlData : zonedata) {
						if (intvlData.getTopSample() == sample || intvlData.getBaseSample() == sample)
							return IGDInterval.igdType2dType(igdType);
						// also match by sample ID
						else if (sampID > 0 && intvlData.getTopID() > 0 && sampID == intvlData.getTopID())
							return IGDInterval.igdType2dType(igdType);
						else if (sampID > 0 && intvlData.getBaseID() > 0 && sampID == intvlData.getBaseID())
							return IGDInterval.igdType2dType(igdType);
					}
				}
			}
		// Unlike envs, comments is used here without a null check.
		for (Biocom biocom : comments) {
			if (biocom.getTopSample() == sample || biocom.getBaseSample() == sample)
				return SBdb.did2comType(biocom.getDiscID());
			else if (sampID > 0 && biocom.getTopID() > 0 && sampID == biocom.getTopID())
				return SBdb.did2comType(biocom.getDiscID());
			else if (sampID > 0 && biocom.getBaseID() > 0 && sampID == biocom.getBaseID())
				return SBdb.did2comType(biocom.getDiscID());
		}
		// do the same for events
		synchronized (events) {
			for (WellEvent event: events) {
				if (event.getSample() == sample)
					return 16;
				else if (event.getSampID() > 0 && sampID > 0 && event.getSampID() == sampID)
					return 16;
			}
		}
		// do the same for envs
		if (envs != null)
			for (IGDIntervalEnv env : envs)
				if (env.getTopID() == sampID || env.getBaseID() == sampID)
					return 15;

		return 0;
	}

	Set<Integer> getZoneTypes() {
		synchronized(zones) {
			// Returns the live key set, not a copy; the lock covers only the call, not later use
			// by the caller.
			return zones.keySet();
		}
	}

	/**
	 * Returns a message listing every event in this interpretation with the same event ID, or null
	 * if none.
	 */
	public String checkEventPicked(SBEvent event) {
		if (! getEvents().isEmpty()) {
			boolean picked = false;
			String msg = "This taxon is already linked to events:\n\n";
			for (WellEvent e : getEvents()) {
				if (e.getEvent().getEvID() == event.getEvID()) {
					msg += e.toString() + "\n";
					picked = true;
				}
			}
			if (picked)
				return msg;
		}
		return null;
	}

	/**
	 * Undoable insert, delete or update of a comment: an update is a delete of the original plus
	 * an insert of the built replacement.
	 */
	public class BiocomEdit extends SbugsEdit {
		final Biocom originalComment;
		final int wellID;
		Biocom.Builder builder;
		Biocom newComment;
		final String presentationName;

		/**
		 * Create a biocom edit (insert, delete or update depending on whether originalComment and/or builder are null)
		 * @param originalComment can be given or null
		 * @param builder for new comment; can be null
		 */
		private BiocomEdit(int wellID, Biocom originalComment,
				Biocom.Builder builder) {
			
			this.originalComment = originalComment;
			this.builder = builder;
			this.wellID = wellID;

			String s;
			if (originalComment != null && builder != null)
				s = "update comment";
			else if (originalComment != null) {
				s = "delete comment";
			} else {
				s = "new comment";
			}
			presentationName = s;
		}

		// the methods that call the actions should always make sure the structure is not inconsistent
		// i.e. an object should always be in DB before being added to the model
		@Override
		public void undo() {
			try {        
				if (newComment != null)
					deleteActionDB(newComment);
				if (originalComment != null)
					insertActionDB(originalComment);
				sbdb.commit();
			} catch (Exception e) {
				// Undo rolls back and rethrows before touching the model, so the comment list
				// keeps its state when the DB step fails.
				sbdb.doRollback();
				throw new RuntimeException("Error undoing biocom edit", e);
			}

			if (newComment != null)
				deleteActionModel(newComment);
			if (originalComment != null)
				insertActionModel(originalComment);
			setChanged();
			notifyObservers(originalComment != null ? originalComment : newComment);

			super.undo();
		}

		@Override
		public void redo() {
			try {        
				if (originalComment != null)
					deleteActionDB(originalComment);
				boolean built = buildNewComment();
				if (! built && newComment != null)
					insertActionDB(newComment);
				sbdb.commit();
			} catch (SQLException e) {
				sbdb.doRollback();
				throw new RuntimeException("Error redoing biocom edit", e);
			}

			if (originalComment != null)
				deleteActionModel(originalComment);
			if (newComment != null)
				insertActionModel(newComment);
			setChanged();
			notifyObservers(newComment != null ? newComment : originalComment);

			super.redo();
		}
		
		/**
		 * If the builder for this command was not built yet, build it
		 * @throws SQLException 
		 */
		private boolean buildNewComment() throws SQLException {
			if (builder == null)
				return false;
			newComment = builder.build(wellID,interpID);
			// Clearing the builder makes later redos reinsert this same comment rather than
			// building a second one.
			builder = null;
			return true;
		}
		private void insertActionDB(Biocom bc) throws SQLException {
			bc.store(wellID,interpID);
		}
		private void insertActionModel(Biocom bc) {
			insertBiocom(bc);
		}
		private void deleteActionDB(Biocom bc) throws SQLException {
			bc.delete(wellID,interpID);
		}
		private void deleteActionModel(Biocom bc) {
			comments.remove(bc);
		}

		public void doEdit() throws SQLException {
			try {
				redo();
			} catch (RuntimeException e) {
				// Unwraps the SQLException that redo wrapped in a RuntimeException, so callers of
				// doEdit see the database error type; other runtime errors pass through unchanged.
				if (e.getCause() != null && e.getCause() instanceof SQLException)
					throw (SQLException) e.getCause();
				else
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
	 * Undoable insert, delete or update of an environment interval, built the same way as
	 * BiocomEdit.
	 */
	public class EnvEdit extends SbugsEdit {
		final IGDIntervalEnv originalEnv;
		final int wellID;
		IGDIntervalEnv.Builder builder; 	
		IGDIntervalEnv newEnv;
		final String presentationName;

		/**
		 * Create an Env command (insert, delete or update depending on whether originalEnv and/or
		 * builder are null)
		 * 
		 * @param originalEnv
		 *            can be null
		 * @param builder
		 *            for new environment; can be null
		 */
		private EnvEdit(int wellID, IGDIntervalEnv originalEnv,
				IGDIntervalEnv.Builder builder) {

			this.originalEnv = originalEnv;
			this.builder = builder;
			this.wellID = wellID;

			String s;
			if (originalEnv != null && builder != null)
				s = "update environment";
			else if (originalEnv != null) {
				s = "delete environment";
			} else {
				s = "new environment";
			}
			presentationName = s;
		}

		// the methods that call the actions should always make sure the
		// structure is not inconsistent
		// i.e. an object should always be in DB before being added to the model
		@Override
		public void undo() {
			try {
				if (newEnv != null)
					deleteActionDB(newEnv);
				if (originalEnv != null)
					insertActionDB(originalEnv);
				sbdb.commit();
			} catch (Exception e) {
				sbdb.doRollback();
				throw new RuntimeException("Error undoing environment edit", e);
			}

			if (newEnv != null)
				deleteActionModel(newEnv);
			if (originalEnv != null)
				insertActionModel(originalEnv);

			setChanged();
			notifyObservers(originalEnv != null ? originalEnv : newEnv);

			super.undo();
		}

		@Override
		public void redo() {
			try {
				if (originalEnv != null)
					deleteActionDB(originalEnv);
				boolean built = buildNewEnv();
				if (!built && newEnv != null)
					insertActionDB(newEnv);
				sbdb.commit();
			} catch (Exception e) {
				sbdb.doRollback();
				throw new RuntimeException("Error redoing environment edit", e);
			}

			if (originalEnv != null)
				deleteActionModel(originalEnv);
			if (newEnv != null)
				insertActionModel(newEnv);
			setChanged();
			notifyObservers(newEnv != null ? newEnv : originalEnv);

			super.redo();
		}

		/**
		 * If the builder for this command was not built yet, build it
		 * 
		 * @throws SBException
		 * @throws SQLException
		 */
		private boolean buildNewEnv() throws SQLException, SBException {
			if (builder == null)
				return false;
			newEnv = builder.build(wellID, interpID, null);
			// Clearing the builder makes later redos reinsert this same environment rather than
			// building another.
			builder = null;
			return true;
		}

		private void insertActionDB(IGDIntervalEnv zone) throws SQLException, SBException {
			zone.store(null, wellID,interpID);
		}

		private void insertActionModel(IGDIntervalEnv zone) {
			insertEnv(zone);
		}

		private void deleteActionDB(IGDIntervalEnv zone) throws SQLException {
			zone.delete(wellID,interpID);
		}

		private void deleteActionModel(IGDIntervalEnv zone) {
			envs.remove(zone);
		}

		public void doEdit() throws SQLException {
			try {
				redo();
			} catch (RuntimeException e) {
				if (e.getCause() != null && e.getCause() instanceof SQLException)
					throw (SQLException) e.getCause();
				else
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
	 * Undoable edit for zones (add, edit and delete)
	 */
	public class ZoneEdit extends SbugsEdit {
		final IGDIntervalZone originalZone;
		final int wellID;
		IGDIntervalZone.Builder builder;
		IGDIntervalZone newZone;
		final String presentationName;
		boolean notifyObservers = true; 

		/**
		 * @param originalZone
		 *            can be null
		 * @param builder
		 *            for new IGD; can be null
		 */
		private ZoneEdit(int wellID, IGDIntervalZone originalZone, IGDIntervalZone.Builder builder, boolean notifyObservers) {
			this(wellID, originalZone, builder);
			this.notifyObservers = notifyObservers;
		}
		
		private ZoneEdit(int wellID, IGDIntervalZone originalZone, IGDIntervalZone.Builder builder) {

			this.originalZone = originalZone;
			this.builder = builder;
			this.wellID = wellID;

			String s;
			if (originalZone != null && builder != null)
				s = "update interval";
			else if (originalZone != null) {
				s = "delete interval";
			} else {
				s = "new interval";
			}
			presentationName = s;
		}

		// the methods that call the actions should always make sure the structure is not inconsistent
		// i.e. an object should always be in DB before being added to the model
		@Override
		public void undo() {
			try {        
				if (newZone != null)
					deleteActionDB(newZone);
				if (originalZone != null)
					insertActionDB(originalZone);
				// Here the model update sits inside the try, unlike the biocom and environment
				// edits, so an SBException from insertZone also triggers a rollback; it comes
				// after the commit, so that rollback cannot undo the committed rows.
				sbdb.commit();
				if (newZone != null)
					deleteActionModel(newZone);
				if (originalZone != null)
					insertActionModel(originalZone);
			} catch (Exception e) {
				sbdb.doRollback();
				e.printStackTrace();
				throw new RuntimeException("Error undoing interval edit", e);
			}

			// We always mark the change even if notifyObservers is false
			setChanged();
			// When notifyObservers is false the change flag is still set, so a later
			// notifyObservers call from elsewhere still delivers this change.
			if (notifyObservers)
				notifyObservers(originalZone != null ? originalZone : newZone);
			
			super.undo();
		}

		@Override
		public void redo() {
			try {        
				if (originalZone != null)
					deleteActionDB(originalZone);
				// The builder is consumed on the first redo only; later redos reinsert the same
				// newZone object instead of building a fresh one, so undo and redo keep acting on
				// one instance.
				boolean built = buildNewZone();
				if (! built && newZone != null)
					insertActionDB(newZone);
				sbdb.commit();
				if (originalZone != null)
					deleteActionModel(originalZone);
				if (newZone != null)
					insertActionModel(newZone);
			} catch (Exception e) {
				sbdb.doRollback();
				e.printStackTrace();
				throw new RuntimeException("Error redoing interval edit", e);
			}

			setChanged();
			// We always mark the change even if notifyObservers is false
			if (notifyObservers)
				notifyObservers(newZone != null ? newZone : originalZone);

			super.redo();
		}

		/**
		 * If the builder for this command was not built yet, build it
		 * @throws SBException 
		 */
		private boolean buildNewZone() throws SQLException, SBException {
			if (builder == null)
				return false;
			newZone = builder.build(wellID,interpID);
			// Clearing the builder makes every later redo take the reinsert path with the object
			// built here.
			builder = null;
			return true;
		}
		private void insertActionDB(IGDIntervalZone zone) throws SQLException, SBException {
			zone.store(wellID,interpID);
		}
		private void insertActionModel(IGDIntervalZone zone) throws SBException {
			insertZone(zone);
		}
		private void deleteActionDB(IGDIntervalZone zone) throws SQLException, SBException {
			zone.delete(wellID,interpID,null);
		}
		private void deleteActionModel(IGDIntervalZone zone) {
			// A zone missing from its type list is only reported, not treated as an error.
			if (! getIGDList(zone.igdType).remove(zone))
					System.out.println("WARNING: did deleteActionModel did not work");
		}

		public void doEdit() throws SQLException {
			try {
				redo();
			} catch (RuntimeException e) {
				if (e.getCause() != null && e.getCause() instanceof SQLException)
					throw (SQLException) e.getCause();
				else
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
}
