package model2_1;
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

import model2_1.api.Discipline;
import model2_1.wellinterp.InterpList;
import model2_1.wellinterp.InterpListObserver;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.exception.StackError;
import util.status.SbugsStatus;

/** The interpretation data of a well: interval zones, environment intervals,
 * comments, events, intcoms and loc.
 */
public class WellInterp extends SBObservable implements InterpListObserver {

    private final SBdb sbdb;
    final int interpID;

    private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<Integer, List<IGDIntervalZone>>();  // key=igd_type
    private final List<Biocom> comments;
    private final List<IGDIntervalEnv> envs;
    private final List<WellEvent> events;
    private LOC loc;
    private final HashMap<Integer, List<Intcom>> intcoms;
    private boolean loaded = false;   // refreshing is skipped until the data has been loaded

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
}
