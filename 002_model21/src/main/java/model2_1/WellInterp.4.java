package model2_1;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import model2_1.api.Discipline;
import model2_1.wellinterp.FaultList;
import model2_1.wellinterp.InterpListObserver;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsCompoundEdit;
import util.SbugsNotifyingCompoundEdit;

public class WellInterp	extends SBObservable implements InterpListObserver {
	private final SBdb sbdb;
	final int interpID;
	private final HashMap<Integer,List<IGDIntervalZone>> zones = new HashMap<Integer, List<IGDIntervalZone>>();
	private final List<Biocom> comments;
	private final List<IGDIntervalEnv> envs;
	private final FaultList faultList;
	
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
}
