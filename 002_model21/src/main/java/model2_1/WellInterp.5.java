package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import model2_1.api.Discipline;
import model2_1.wellinterp.InterpListObserver;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * This class stores the micropalaeontological interval data and comments contained in a well
 * interpretation.
 */
public class WellInterp extends SBObservable implements InterpListObserver {

    private final SBdb sbdb;
    final int interpID;
    // List of zones
    private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<>();
    // List of comments
    private final List<Biocom> comments;
    // List of palaeoenvironment descriptions
    private final List<IGDIntervalEnv> envs;
    // List of well events
    private final List<WellEvent> events;
    // List of Intcoms for each IGD type
    private final HashMap<Integer, List<Intcom>> intcoms;
    private boolean loaded;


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


}
