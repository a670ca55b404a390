package model3;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import model3.wellinterp.FaultList;
import model3.wellinterp.InterpItem;
import model3.wellinterp.InterpList;
import model3.wellinterp.InterpListObserver;
import model3.wellinterp.SQPickList;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.status.DTMonitor;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Per-well interpretation data for one interpretation version (interpID); each mutator writes
 * through to the database first and then updates the in-memory lists, calling setChanged so
 * observers see the new state.
 */
public class WellInterp extends SBObservable implements InterpListObserver {
    
    private final SBdb sbdb;

    final int interpID;

    private final HashMap<Integer, List<IGDIntervalZone>> zones
            = new HashMap<>();

    private final List<Biocom> comments
            = new LinkedList<>();

    private final List<IGDIntervalEnv> envs
            = new LinkedList<>();

    private final List<WellEvent> events
            = new LinkedList<>();

    private LOC loc;

    private final HashMap<Integer, List<Intcom>> intcoms = new HashMap<>();

    /**
     * IGD types that can hold interval comments.
     */
    public static final int[] intcomIgdTypes;

    private final FaultList faultList;

    private final SQPickList sqpickList;
    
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

        // Overlap is checked against the existing comments with the original excluded, before
        // anything is deleted, so a rejected edit leaves both database and list untouched.
        checkOverlap(builder, original);

        // The database row is deleted before the replacement is built; if build then fails, the
        // original is already gone from the database but still in the in-memory list.
        original.delete(wellID, interpID);

        Intcom intcom = builder.build(wellID, interpID);

        // Assumes a list already exists for this IGD type; a missing key throws
        // NullPointerException after the database delete has happened.
        intcoms.get(original.getIGDType()).remove(original);

        insert(intcom);

        setChanged();

        return intcom;
    }

    public void deleteIntcoms(int wellID, Collection<Intcom> toDelete)
            throws SQLException, SBException {

        // When not connected, only the in-memory lists change and no permission check or audit
        // entry is made.
        if (sbdb.isConnected()) {

            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(
                        sbdb, "delete interval comments", "well", true));
            }

            for (Intcom intcom : toDelete) {
                intcom.delete(wellID, interpID);
            }

            // One audit entry records the count for the whole batch, written after every delete
            // has succeeded.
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
         * Clears all interval comments of every IGD type from memory, while the SQL only touches
         * rows for this interpID and wellID.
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
        String strat = "";

        int hier = 0;

        // Reads zones.get(3) and zones.get(4) directly, so both keys must be populated before this
        // is called, or the loop throws NullPointerException.
        synchronized (zones) {

            for (IGDIntervalZone zone : zones.get(3)) {

                // Top and base bounds are both inclusive, and only a strictly higher hierarchy
                // replaces the current pick, so on ties the first zone in list order wins.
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

            for (IGDIntervalZone zone : zones.get(4)) {

                // Highest hierarchy seen so far is tracked per scheme ID, so each biozone scheme
                // contributes at most one zone, the deepest-ranked one covering the depth; schemes
                // not yet seen start at 0.
                hier = hierMap.get(zone.getSchID()) != null
                        ? hierMap.get(zone.getSchID()) : 0;

                if (zone.getTopSample().getDepth() <= depth
                        && zone.getBaseSample().getDepth() >= depth
                        && zone.getHier() > hier) {
                    bzStringMap.put(zone.getSchID(), zone.toString());
                    hierMap.put(zone.getSchID(), zone.getHier());
                }
            }

            // Biozone strings come from a HashMap, so their order in the result is not fixed; the
            // formation string, when present, always comes first.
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
     * Dispatches by data type code and merges wellInterp (the workspace copy) into this
     * database-backed instance; ws is only passed to the event step.
     */
    void store(WellInterp wellInterp, int wellID, Set<Integer> dataTypes,
            SBdb ws)
            throws SBException, SQLException {

        for (int dType : dataTypes) {

            switch (dType) {

                // Comment data types
                case 3:
                case 5:
                case 7:
                case 9:
                    storeComments(wellInterp, wellID, SBdb.dt2discID(dType));
                    break;
                // Interval data types
                case 10:
                case 11:
                case 12:
                    storeZones(
                            wellInterp.getIGDList(IGDInterval.dType2IGDtype(dType)),
                            wellID, dType);
                    break;
                case 13:
                    throw new SBException(
                            "Attempt by wellInterp to store DTSEQUENCE type");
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
                // The fault list stores itself, diffing against the workspace's faultList.
                case 27: {
                    faultList.store(wellInterp.faultList, wellID, null, sbdb);
                }
                break;
                // Type 29 is accepted and deliberately stores nothing.
                case 29:
                    break;
                   
                default:
                    // Unknown interpretation types trip an assertion when assertions are on;
                    // otherwise they are only logged. Non-interpretation types are silently
                    // ignored.
                    if (SBdb.isInterpDataType(dType)) {
                        assert false;
                        System.out.println("Cannot store interpeted data type: "
                                + dType);
                    }
            }
        }
    }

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

        // Workspace comments are matched by functional equivalence, not identity; a match is
        // rewritten only when marked PARTSTORED, otherwise it is left as is.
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

        assert sbdb.isConnected();

        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "store intervals", "well", true));
        }

        // New zones are collected and checked first, then written in a second pass, so an overlap
        // among the new ones aborts before any insert reaches the database. Updates to existing
        // zones are made in the first pass and are not rolled back.
        List<IGDIntervalZone> toStore = new LinkedList<>();

        // toCheck grows with each accepted new zone, so new zones are checked against each other
        // as well as against stored ones.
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
                    checkOverlap(toCheck, IGDIntervalZone.Builder.copyOf(dbZone),
                            null, true);

                } catch (InvalidFieldException e) {
                    throw new SBException(e.getMessage());
                }

                toCheck.add(dbZone);

                toStore.add(dbZone);
            }
        }

        // Status is set to STORED and zones are added to the in-memory list only after the
        // database insert succeeds; a failure partway leaves earlier rows stored but not in the
        // list.
        for (IGDIntervalZone zone : toStore) {
            zone.store(wellID, interpID);
            zone.status = IGDInterval.STORED;
        }

        for (IGDIntervalZone zone : toStore) {
            insertZone(zone);
            setChanged();
        }
    }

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

        // Follows the same two-pass pattern as storeZones, but all inserts share one Statement.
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

        for (int igdType : intcomIgdTypes) {

            // Type 0 is always processed; other types are skipped unless their data type was
            // requested.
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

                    // Matches on the sort entry; an existing match is only logged, since updating
                    // an interval comment here is not supported.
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

    void storeSqpicks(WellInterp wsWellInterp, int wellID)
            throws SBException, SQLException {
        sqpickList.store(wsWellInterp.sqpickList, wellID, null, sbdb);
    }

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

                    // Events whose definition has no database link cannot be stored and are
                    // skipped.
                    if (wsEvent.getEvent().getLink() == null) {
                        System.out.println("WellInterp.storeEvents:Can't store unlinked event: "
                                + wsEvent);
                        continue;
                    }

                    WellEvent.Builder builder = WellEvent.Builder.copyOf(wsEvent);

                    // Audit, sample, event and analyst references are translated from workspace
                    // IDs to their linked database counterparts before the event is built.
                    builder.audit(new Audit(sbdb, ws, wsEvent.getAudit()));

                    builder.sample(wsEvent.getSample().getLink_2());

                    builder.event(wsEvent.getEvent().getLink());

                    // An analyst ID of 0 or less means none, and nothing is translated.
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

        // A null workspace LOC leaves the stored LOC alone rather than deleting it.
        if (wsWellInterp.loc == null) {
            return;
        }

        if (this.loc == null) {

            this.loc = new LOC(wsWellInterp.loc, sbdb);

        } else {

            // An unchanged LOC is not rewritten; a changed one is replaced by deleting the old
            // rows and storing the new ones.
            if (wsWellInterp.loc.equals(this.loc)) {
                // Unchanged
                return;
            }
            // Changed - replace the stored copy
            this.loc.delete(wellID, interpID);
            loc = new LOC(wsWellInterp.loc, sbdb);
        }

        loc.store(wellID, interpID);

        setChanged();
    }

    public void updateSQPickStatus(DTMonitor monitor, Well link,
            char wellUnits) throws SBException, SQLException {

        if (monitor == null) {
            throw new SBException("Data type monitor null in updateSQPickStatus");
        }

        // Starts at UNKNOWN and merges in each pick's status; with no picks it stays UNKNOWN and
        // hasData is left untouched.
        monitor.setStatus(SbugsStatus.UNKNOWN);

        for (SQPick pick : getSQPicks()) {

            monitor.setHasData(true);

            // Compare against the linked well's picks when there is one
            if (link != null && link.getWellID() != 0) {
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

        InterpList interpList = newWellInterp.getInterpList(item);

        if (!wellCopy.canWrite(sbdb, null)) {
            throw new SBException(wellCopy.getDeniedReason(sbdb,
                    "copy " + interpList.getItemDescriptor(),
                    "well", true));
        }

        // Copying into the same version would duplicate the item, so it is rejected. The
        // permission check comes first, so a denied write is reported even in that case.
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
        
        InterpList interpList = getInterpList(item);
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "move " + interpList.getItemDescriptor(),
                    "well", true));
        }

        // The database move happens first; the lists are changed only if it succeeds.
        item.move(well.getWellID(), this.interpID, newWellInterp.interpID);
        interpList.remove(item);

        InterpList newInterpList = newWellInterp.getInterpList(item);
        newInterpList.insert(item);

        this.setChanged();
        newWellInterp.setChanged();
    }

    /**
     * Envs are treated as the same when their top sample IDs match.
     */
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

        newWellInterp.insertBiocom(Biocom.Builder.copyOf(biocom, newWellInterp.sbdb)
                .build(well.getWellID(), newWellInterp.interpID));

        newWellInterp.setChanged();
    }

    public void copyIntcom(Well well, Intcom intcom, WellInterp newWellInterp,
            boolean deleteOriginal)
            throws SQLException, SBException, InvalidFieldException {

        if (newWellInterp == this) {

            throw new IllegalArgumentException("Illegal attempt to move"
                    + " interval comment:"
                    + " new version is the same as original version");
        }

        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    "copy interval comment", "well", true));
        }

        // Rejects comments not held by this version; assumes a list exists for the IGD type.
        if (!intcoms.get(intcom.getIGDType()).contains(intcom)) {

            throw new IllegalArgumentException("Illegal attempt to move"
                    + " interval comment:"
                    + " comment is not in version");
        }

        Intcom.Builder builder = Intcom.Builder.copyOf(intcom);

        // Overlap is checked against the target version before either branch makes any change.
        newWellInterp.checkOverlap(builder, null);

        if (deleteOriginal) {
            intcom.move(well.getWellID(), this.interpID, newWellInterp.interpID);
            intcoms.get(intcom.getIGDType()).remove(intcom);

            setChanged();

        } else {
            // The copy branch builds a new stored comment; the move branch reuses the same object
            // with its interpretation reassigned.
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

        // A target LOC that exists but has no nodes is treated as empty and may be overwritten.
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

        // The copy is stored before the original is deleted, so a failure never loses both.
        copy.store(wellID, newWellInterp.getHeader().getInterpID());

        newWellInterp.loc = copy;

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

        newWellInterp.insertEnv(IGDIntervalEnv.Builder.copyOf(zone)
                .build(well.getWellID(), newWellInterp.interpID, null));

        newWellInterp.setChanged();
    }
}
