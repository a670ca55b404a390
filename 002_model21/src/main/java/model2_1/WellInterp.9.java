package model2_1;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import model2_1.wellinterp.InterpList;
import model2_1.wellinterp.InterpListObserver;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsEdit;

public class WellInterp extends SBObservable implements InterpListObserver {
  private final SBdb sbdb;
  final int interpID;
  private final HashMap<Integer,List<IGDIntervalZone>> zones = new HashMap<>();
  private final List<Biocom> comments;
  private final List<IGDIntervalEnv> envs; // may be null
  private final List<WellEvent> events;
  HashMap<Integer, IGDColMap> colMap;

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
			deleteZones(dType,wellID);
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
				setChanged();
				notifyObservers(originalComment != null ? originalComment : newComment);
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
