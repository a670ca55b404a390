package model2_1;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import model2_1.api.Discipline;
import model2_1.wellinterp.FaultList;
import model2_1.wellinterp.InterpListObserver;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SbugsCompoundEdit;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * Class holder of data on well interpretations
 */
@SuppressWarnings("serial")
public class WellInterp extends SBObservable implements InterpListObserver {

    private final SBdb sbdb;
    final int interpID;
    private final List<WellEvent> events;
    private LOC loc;
    private final FaultList faultList;

    private boolean loaded = false;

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
}
