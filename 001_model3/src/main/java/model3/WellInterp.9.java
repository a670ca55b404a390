package model3;

import com.valdetix.model3.Discipline;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import model3.wellinterp.InterpList;
import model3.wellinterp.InterpListObserver;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsEdit;

/**
 * State of interpretation of a well.
 */
public class WellInterp extends SBObservable implements InterpListObserver {
    final int interpID;
    private final SBdb sbdb;
    private final List<Biocom> comments = new LinkedList<>();
    private final List<IGDIntervalEnv> envs = new LinkedList<>();
    private final List<WellEvent> events = new LinkedList<>();
    HashMap<Integer, IGDColMap> colMap = new HashMap<>();

    public void copyEvent(Well well, WellEvent event,
                          WellInterp newWellInterp, boolean deleteOriginal)
            throws SBException, SQLException, InvalidFieldException {
        if (!well.canWrite(sbdb, null)) {
            throw new SBException(well.getDeniedReason(sbdb,
                    (deleteOriginal ? "move" : "copy") + " event",
                    "well", true));
        }
        if (newWellInterp == WellInterp.this) {
            throw new IllegalArgumentException("Illegal attempt to move event: new version is the same as original version");
        }
        // The event list is locked for the whole check-and-transfer, so no other thread can add or
        // remove an event of this version while it is being moved or copied.
        synchronized (events) {
            if (!events.contains(event)) {
                throw new IllegalArgumentException("Illegal attempt to move event: event is not in version");
            }
            //Complain if the target version already holds this event on this sample with the same type.
            //Its events are sorted by depth, so stop once past the sample's depth.
            for (WellEvent we : newWellInterp.getEventsByDepth()) {
                if ((we.getSampID() == event.getSample().getSampID())
                        && (we.getSbEvent().getEvID() == event.getEvent().getEvID())
                        && (we.getCharType() == event.getCharType())) {
                    throw new InvalidFieldException("Event '" + we + "' already exists");
                }
                // Only correct because the target version's events are depth-sorted: once one lies
                // deeper than the event's sample, no later one can share that sample, so the
                // duplicate scan can stop early.
                if (we.getSample().getDepth() > event.getSample().getDepth())
                    break;
            }

            // A move rewrites the stored event to point at the target version and drops it from
            // this version; a copy leaves this version untouched and builds a new stored event
            // under the target version's ID.
            if (deleteOriginal) {
                event.move(well.getWellID(), interpID, newWellInterp.interpID);
                events.remove(event);
                setChanged();
            } else {
                //Copy and store
                WellEvent.Builder builder = WellEvent.Builder.copyOf(event).event(event.getEvent()).sample(event.getSample()).analyst(event.getAnalyst());
                event = builder.build(sbdb, well.getWellID(), newWellInterp.getHeader().getInterpID());
            }
            // In both branches the target version receives the event and is marked changed; this
            // version is only marked changed when the event was moved out of it.
            newWellInterp.insertEvent(event);
            newWellInterp.setChanged();
        }
    }

    public class ZoneEdit extends SbugsEdit {
        final IGDIntervalZone originalZone;
        final int wellID;
        IGDIntervalZone.Builder builder;
        IGDIntervalZone newZone;
        final String presentationName;
        boolean notifyObservers = true;

        private ZoneEdit(int wellID, IGDIntervalZone originalZone, IGDIntervalZone.Builder builder, boolean notifyObservers) {
            this(wellID, originalZone, builder);
            this.notifyObservers = notifyObservers;
        }

        private ZoneEdit(int wellID, IGDIntervalZone originalZone, IGDIntervalZone.Builder builder) {
            this.originalZone = originalZone;
            this.builder = builder;
            this.wellID = wellID;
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
                // Database changes are committed before the in-memory lists are touched; on any
                // failure the transaction is rolled back and the lists keep their old contents, so
                // model and database stay in step.
                sbdb.commit();

                //Don't delete from list until committed to DB
                if (newZone != null) deleteActionModel(newZone);
                if (originalZone != null) insertActionModel(originalZone);
            } catch (Exception e) {
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error undoing interval edit", e);
            }
            setChanged();
            // Observers get the zone that now exists after undo: the original, or for an undone
            // creation the new zone that was just removed.
            if (notifyObservers) notifyObservers(originalZone != null ? originalZone : newZone);
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalZone != null) deleteActionDB(originalZone);

                // The builder is consumed on the first redo (the initial edit); every later redo
                // re-stores the zone built then, so the zone keeps one identity across undo/redo
                // cycles.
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
         * Returns true only the first time; afterwards builder is null and the caller must store
         * newZone itself. With no builder at all (a delete edit), newZone stays null.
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

        private void deleteActionModel(IGDIntervalZone zone) {
            if (!getIGDList(zone.igdType).remove(zone))
                System.out.println("WARNING: did deleteActionModel did not work");
        }


        /**
         * Applies the edit for the first time by running redo, unwrapping a wrapped SQLException
         * so callers see the database error rather than the RuntimeException wrapper.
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
            // Both null and non-null builder with a null original yield "new comment"; a null
            // builder with an original means delete, otherwise update.
            presentationName = originalComment != null ? ((builder == null) ? "delete comment" : "update comment") : "new comment";
        }

        @Override
        public void undo() {
            try {
                if (newComment != null) deleteActionDB(newComment);
                if (originalComment != null) insertActionDB(originalComment);
                sbdb.commit();
                // Unlike the zone and environment edits, observers are notified here before the
                // comment list has been updated, so they still see the old list contents.
                setChanged();
                notifyObservers(originalComment != null ? originalComment : newComment);
            } catch (Exception e) {
                sbdb.doRollback();
                throw new RuntimeException("Error undoing biocom edit", e);
            }
            if (newComment != null) deleteActionModel(newComment);
            if (originalComment != null) insertActionModel(originalComment);
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalComment != null) deleteActionDB(originalComment);
                boolean newComemntBuilt = buildNewComment();
                if (!newComemntBuilt)
                    if (newComment != null) insertActionDB(newComment);
                sbdb.commit();
            } catch (SQLException e) {
                sbdb.doRollback();
                throw new RuntimeException("Error redoing biocom edit", e);
            }
            if (originalComment != null) deleteActionModel(originalComment);
            if (newComment != null) insertActionModel(newComment);
            setChanged();
            notifyObservers(newComment != null ? newComment : originalComment);
            super.redo();
        }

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
                // A non-null newEnv without a builder means the env was built on an earlier redo
                // and is re-stored unchanged.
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

    private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<>();

    public SQPick getSQPick(Sample sample) {
        for (SQPick pick : getSQPicks()) {
            if (pick.getSample() == sample) return pick;
        }
        return null;
    }

    public void setColMap(int wellID, int igdType, IGDColMap colmap) throws SBPermissionException, SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBPermissionException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add column map", "well", true));
        }
        colmap.store(sbdb, wellID, interpID, igdType);
        // Removing first and then putting replaces the stored mapping for igdType after the
        // database write succeeded; a failed store leaves the old mapping in place.
        colMap.remove(igdType);
        colMap.put(igdType, colmap);
        setChanged();
    }

    public void setChanged(IGDIntervalZone zone) {
        setChanged();
    }

    void mergeSamples(Sample donor, Sample target) {
        boolean hasChanged = false;
        for (InterpList t : getInterpLists()) {
            // Every collection is visited even after a change is found, because each merge call
            // moves references from donor to target as a side effect; setChanged fires once at the
            // end.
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
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                    "delete interpreted data", "well", true));
        }
        boolean hasChanged = false;
        // Each handled data type routes to the matching delete; types 3, 5, 7 and 9 share the
        // comment delete with a different type character. Any other type is rejected.
        switch (dType) {
            case 14:
            case 27:
                // Only this branch reports whether anything was removed; the other branches leave
                // hasChanged false, so setChanged here depends on the interp-list result alone.
                hasChanged |= getInterpList(IGDInterval.dType2IGDtype(dType))
                        .deleteAll(wellID, null, sbdb);
                break;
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
            case 18:
                deleteIntcoms(wellID);
                break;
            case 15:
                deleteEnvs(wellID);
                break;
            case 16:
                deleteEvents(wellID);
                break;
            case 10:
            case 11:
            case 12:
                deleteZones(dType, wellID);
                break;
            case 17:
                deleteLOC(wellID);
                break;
            default:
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
            int igd = il.hasData(s.getSampID());
            if (igd > 0) return igd;
        }
        // interval zones
        int sampID = s.getSampID(); // id of given sample
        synchronized (zones) {
            for (Integer igdType : zones.keySet()) {
                List<IGDIntervalZone> l = zones.get(igdType);
                for (IGDInterval ii : l) {
                    if (ii.getTopSample() == s || ii.getBaseSample() == s) // same sample object
                        return IGDInterval.igdType2dType(igdType);
                    // A match is by object identity or by sample ID; the ID test requires both IDs
                    // to be positive so that unsaved samples with ID 0 never match each other.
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
                    return 16;
                if (we.getSampID() > 0 && sampID > 0 && we.getSampID() == sampID) // matching sample id
                    return 16;
            }
        }
        // environments, sample id only
        if (envs != null) {
            for (IGDIntervalEnv env : envs) {
                // Environments are matched by sample ID only, without the positive-ID guard, so a
                // sample with ID 0 matches any environment whose top or base ID is 0.
                if (env.getTopID( ) == sampID || env.getBaseID( ) == sampID)
                    return 15;
            }
        }
        return 0;
    }

    Set<Integer> getZoneTypes() {
        synchronized (zones) {
            // The returned key set is a live view of the map; the lock only covers obtaining it,
            // not later iteration by the caller.
            return zones.keySet();
        }
    }

    public IGDIntervalZone.Builder getNewIntervalSettings(Well well, int igdType, int schID, Discipline disc, int column, double depth) throws SQLException, SBException {
        // Determine default settings for a new biozone entered in interp
        IGDColMap colm = getColMap(well.getWellID(), igdType);
        List<IGDIntervalZone> siblings = getIGDList(igdType, schID, colm.getMinhier(column), colm.getMaxhier(column));
        // With no scheme given, a scheme is chosen only when all remaining sibling intervals share
        // exactly one scheme; with zero or several schemes schID stays 0.
        if (schID == 0) { // no scheme given: use the only scheme of the column's intervals, if there is just one
            if (disc != null) { // keep only intervals from the discipline's biozone schemes
                Set<Integer> schemes = getBiozoneSchemes(disc);
                siblings = siblings.stream().filter(sj -> schemes.contains(sj.getSchID())).collect(Collectors.toList());
            }
            Set<Integer> actIDset = siblings.stream().map(si -> si.getSchID()).collect(Collectors.toSet());
            if (actIDset.size() == 1)
                schID = actIDset.iterator().next();
        }
        IGDIntervalZone.Builder b = new IGDIntervalZone.Builder(sbdb, igdType, column, schID);
        if (siblings.isEmpty()) return b; // if list is empty no more default determination possible
        Sample topSample = siblings.get(0).getTopSample(); // top of the first interval
        Sample baseSample = siblings.get(siblings.size()-1).getBaseSample(); // base of the last interval
        List<Sample> samples = well.getSamples(); // sorted from shallowest to deepest
        boolean down;
        Sample bestSample = null, sample, candidateSample = null; 
        // A new zone is only positioned above the first sibling or below the last; a depth inside
        // the covered range gets no default samples.
        if (depth < topSample.getDepth( )) {
            down = true;
            sample = topSample;
        } else if (depth > baseSample.getDepth( )) { 
            // Going upward, samples and siblings are reversed so both loops walk from the click
            // depth back toward the existing interval. Note this reverses the list returned by the
            // well.
            Collections.reverse(samples); 
            down = false;
            sample = baseSample;
            Collections.reverse(siblings);
        } else {
            return b;
        }
        // determine best sample
        for (Sample s: samples) {
            if (s == sample) break;
            else if (down && (s.getDepth( ) > depth) || 
                     !down && s.getDepth( ) < depth) break;
            else if (isCandidateSample(s, disc)) 
                bestSample = s; 
        }
        if (bestSample == null) return b;
        // determine next sample
        for (Sample s: samples) {
            if (s == sample) break;
            else if (isCandidateSample(s, disc)) 
                candidateSample = s; 
        }
        if (candidateSample == null) candidateSample = bestSample;
        if (down) 
            b.topSample(bestSample).baseSample(candidateSample);
        else
            b.topSample(candidateSample).baseSample(bestSample);
        Optional<IGDIntervalZone> sibling = siblings.stream().filter(si -> (si.getUppZone() > 0)).findFirst();
        if (sibling.isPresent()) {
            IGDIntervalZone zone = sibling.get();
            IGDScheme sc = sbdb.getIGDScheme(zone.getSchID());
            b.schID(sc.getID());
            // Going upward, the lower zone of the sibling is used when set, otherwise its upper
            // zone, as the unit next to which the new zone is placed.
            IGDUnitBase unitBase = sc.findUnitBase(!down && zone.getLowZone() > 0 ?zone.getLowZone() :zone.getUppZone());
            List<IGDUnitBase> unitBases = sc.getUnitBases();
            Collections.sort(unitBases, new IGDScheme.UnitAgeComparator(null));
            if (!down) Collections.reverse(unitBases);
            IGDUnitBase ubUppStrat = null;
            // Walking the units in age order (reversed going upward), the last unit in the same
            // column before the sibling's unit becomes the default upper zone; 0 if none precedes
            // it.
            for (IGDUnitBase ub: unitBases) {
	            if (ub.getUnitID() == unitBase.getUnitID()) break;
	            if (colm.getColumn(ub.getHier()) == column) ubUppStrat = ub;
        	}
            b.uppZone(ubUppStrat == null ? 0:ubUppStrat.getUnitID());
        }
        return b;
    } 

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
    
    /**
     * Returns a message listing every event of this version with the same event ID, or null if
     * none match or the version has no events.
     */
    public String checkEventPicked(SBEvent theEvent) {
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
