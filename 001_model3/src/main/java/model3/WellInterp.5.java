package model3;

import com.valdetix.model3.Discipline;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;
import model3.wellinterp.InterpListObserver;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SbugsNotifyingCompoundEdit;
import util.exception.StackError;
import util.status.SbugsStatus;

public class WellInterp extends SBObservable implements InterpListObserver {

	private final SBdb sbdb;

	final int interpID;
	private final HashMap<Integer,List<IGDIntervalZone>> zones = new HashMap<>(); // keys should be igd types
	private final List<Biocom> comments = new LinkedList<>();
	private final List<IGDIntervalEnv> envs = new LinkedList<>();
	private final List<WellEvent> events = new LinkedList<>();
	private final HashMap<Integer,List<Intcom>> intcoms = new HashMap<>();
	private boolean loaded = false;
 
	///////////////////////////////////////////////////////////
	// Zone insert, delete and edit

	public UndoableEdit updateIntervalBoundary(Sample oldSample, Sample newSample, int wellID, int igdType, int schID) throws InvalidFieldException, SBException, SQLException {
		if(!sbdb.getWell(wellID).canWrite(sbdb, null)) throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update interval boundary", "well", true));
		boolean moveDown = newSample.getDepth()-oldSample.getDepth() > 0.0;

		// Find the intervals affected
		Iterator<IGDIntervalZone> it = getIGDList(igdType, schID).iterator();
		// One slot per hierarchy level, indexed by hierarchy minus one, so each level can have at
		// most one zone whose top moves and one whose base moves.
		IGDIntervalZone[] moveTops = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
		IGDIntervalZone[] moveBases = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
		while(it.hasNext()) {
			IGDIntervalZone zone = it.next();
			// A zone whose top and base are the same sample is only treated as a top move when
			// moving up, and only as a base move when moving down, so it is never captured both
			// ways. The depth test leaves out any zone the move would turn upside down.
			if(zone.getTopSample() == oldSample && (zone.getTopSample() != zone.getBaseSample() || !moveDown) && zone.getBaseSample().getDepth() >= newSample.getDepth()) {
				moveTops[zone.getHier()-1] = zone;
			}
			if(zone.getBaseSample() == oldSample && (zone.getTopSample() != zone.getBaseSample() || moveDown) && zone.getTopSample().getDepth() <= newSample.getDepth()) {
				moveBases[zone.getHier()-1] = zone;
			}
		}
		SbugsNotifyingCompoundEdit edit = new SbugsNotifyingCompoundEdit("Update interval boundary", this, igdType);

		try { // if an exception occurs, undo whatever has already been done
			// zones with base the same as top are allowed
			for(int i=0; i < moveTops.length; i++) {
				IGDIntervalZone moveTop = moveTops[i];
				IGDIntervalZone moveBase = moveBases[i];

				// Move top or base
				if(moveTop != null || moveBase != null) { // something to move
					if(moveTop != null ^ moveBase != null) { // and only one...
						if(moveTop != null) edit.addEdit(updateInterval(moveTop, IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample()), wellID, false));
						else edit.addEdit(updateInterval(moveBase, IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample), wellID, false));
					} else { // two zones to update
						IGDIntervalZone.Builder firstBuilder=null;
						IGDIntervalZone firstZone=null;
						IGDIntervalZone.Builder secondBuilder=null;
						IGDIntervalZone secondZone=null;
						// When two zones share the boundary, the one that grows into the other's
						// space must be shrunk first. Moving down, the upper zone's base cannot
						// follow until the lower zone's top has moved, otherwise the overlap check
						// on the first edit would fail.
						if(moveDown) {
							// The new boundary may not pass the far end of the zone being shrunk,
							// or that zone would invert.
							if(newSample.getDepth() > moveTop.getBaseSample().getDepth()) throw new InvalidFieldException("New top is below base");
							firstZone = moveTop;
							firstBuilder = IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample());
							secondZone = moveBase;
							secondBuilder = IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample);
						} else {
							if(newSample.getDepth() < moveBase.getTopSample().getDepth()) throw new InvalidFieldException("New base is above top");
							firstZone = moveBase;
							firstBuilder = IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample);
							secondZone = moveTop;
							secondBuilder = IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample());
						}
						checkOverlap(firstBuilder, firstZone, false);
						ZoneEdit ze = new ZoneEdit(wellID, firstZone, firstBuilder, false); // observers are notified once at the end
						// Each edit is applied straight away so that the second overlap check sees
						// the first zone already in its new position.
						ze.redo();
						edit.addEdit(ze);

						checkOverlap(secondBuilder, secondZone, false);
						ze = new ZoneEdit(wellID, secondZone, secondBuilder, false); // observers are notified once at the end
						ze.redo();
						edit.addEdit(ze);
					}
				}
			}
			// Observers are notified once for the whole boundary move instead of once for each
			// zone edit.
			notifyObservers(igdType);
		} catch(InvalidFieldException | SBException | SQLException e) {
			// Any edits already applied are rolled back before the exception is passed on, leaving
			// the interpretation as it was before the call.
			if(edit.canRedo()) edit.undo();
			throw e;
		}
		edit.end();
		return edit;
	}

	private ZoneEdit updateInterval(IGDIntervalZone original, IGDIntervalZone.Builder builder, int wellID, boolean notify) throws SQLException, InvalidFieldException, SBException {
		if(!sbdb.getWell(wellID).canWrite(sbdb, null)) throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update interval", "well", true));
		checkOverlap(builder, original, false);
		// if the top or base moved, take the boundary type of any other zone sharing the new sample
		Boolean topSample = null;
		if(builder.topSample != original.getTopSample()) topSample=true;
		else if(builder.getBaseSample() != original.getBaseSample()) topSample=false;
		if(topSample != null) {
			// Only type 4 lists are kept per scheme, and every other type uses scheme 0.
			List<IGDIntervalZone> list = getIGDList(original.igdType, original.igdType == 4? original.getSchID() : 0);
			for(IGDIntervalZone zone : list) {
				if(zone == original) continue;
				Sample builderSample = topSample? builder.topSample : builder.baseSample;
				int builderBnd = topSample? builder.getTopBndInt() : builder.getBaseBndInt();
				// A moved boundary takes the boundary type of any other zone already using that
				// sample as a top or base, so zones that touch agree on the boundary type.
				if(zone.getTopSample() == builderSample && zone.getTopBndInt() != builderBnd) { 
					if(topSample) builder.topBnd(zone.getTopBndInt()); 
					else builder.baseBnd(zone.getTopBndInt());
				}
				if(zone.getBaseSample() == builderSample && zone.getBaseBndInt() != builderBnd) { 
					if(topSample) builder.topBnd(zone.getBaseBndInt());
					else builder.baseBnd(zone.getBaseBndInt());
				}
			}
		}
		// Clearing the audit fields marks the zone as newly modified. They are expected to be
		// filled in when the edit is stored.
		builder.audit.modified=null; builder.audit.modifier=0;
		ZoneEdit edit = new ZoneEdit(wellID, original, builder, notify);
		edit.doEdit();
		return edit;
	}
	
	/**
	 * Checks whether a zone overlaps existing intervals of the same type in this interpretation.
	 */
	public void checkOverlap(IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
		List list = getIGDList(zone.igdType, 0);
		checkOverlap(list, zone, original, checkBoundaries);
	}
	
	/**
	 * Checks whether a zone overlaps any zone of the same hierarchy in the given list,
	 * and optionally whether the boundary types of touching zones clash.
	 * @return the built zone
	 */
	public static IGDIntervalZone checkOverlap(List<IGDIntervalZone> zones, IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
		if(zone.topSample==null || zone.baseSample==null) throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);

		// Depths are compared in whole centimetres: metres are scaled by 100 and truncated, so
		// 12.345 m becomes 1234 and sub-centimetre differences are ignored when testing for
		// overlap or touching boundaries.
		int nzTD = (int)(zone.topSample.getDepth('M')*100.0);
		int nzBD = (int)(zone.baseSample.getDepth('M')*100.0);
		for(IGDIntervalZone compareWith : zones) {
			if(compareWith == original) continue;
			if(compareWith.getHier() != zone.getHier()) continue; // only zones of the same hierarchy are compared

			int cTD = (int)(compareWith.topSample.getDepth('M')*100.0);
			int cBD = (int)(compareWith.baseSample.getDepth('M')*100.0);
			// Type 4 zones in different schemes may overlap freely.
			if(zone.igdType==4 && zone.getSchID() != compareWith.getSchID()) continue; // type 4 zones are only compared within the same scheme
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
			} catch(SBException sbe) {
				throw new InvalidFieldException("Error inserting interval : " + zone.getName() + " " + sbe.getMessage() + " " + compareWith.toString());
			}

			// a doesn't overlap with b, now are the boundaries the same for each type per boundary?
			if(checkBoundaries) {
				// When two zones touch, the boundary type on both sides of the shared depth must
				// be the same.
				if(cBD == nzTD && compareWith.getBaseBndInt() != zone.getTopBndInt()) {
					throw new InvalidFieldException(zone.getName() + " New interval boundary clashes with: " + compareWith.toString());
				} else if(cTD == nzBD && compareWith.getTopBndInt() != zone.getBaseBndInt()) {
					throw new InvalidFieldException(zone.getName() + " New interval boundary clashes with: " + compareWith.toString());
				}
			}
		}
	
		// The zone is built only after every check has passed, so a rejected zone is never built.
		return zone.build();
	}

	public static IGDIntervalEnv checkOverlap(List<IGDIntervalEnv> zones, IGDIntervalEnv.Builder zone, IGDIntervalEnv original, boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
		if(zone.topSample==null || zone.baseSample==null) throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);

		int nzTD = (int)(zone.topSample.getDepth('M')*100.0);
		int nzBD = (int)(zone.baseSample.getDepth('M')*100.0);
		for(IGDIntervalEnv compareWith : zones) {
			if(compareWith == original) continue;

			int cTD = (int)(compareWith.topSample.getDepth('M')*100.0);
			int cBD = (int)(compareWith.baseSample.getDepth('M')*100.0);
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
			} catch(SBException sbe) {
				throw new InvalidFieldException("Error inserting interval : " + zone.getTopSample().toString() + " " + zone.getBaseSample().toString() + sbe.getMessage() + " " + compareWith.toString());
			}
		}
	
		return zone.build();
	}

	/**
	 * Checks whether the given depth range overlaps an existing palaeoenvironment.
	 */
	public void checkOverlap(Sample topSample, Sample baseSample, IGDIntervalEnv original) throws InvalidFieldException {
		int nzTD = (int) (topSample.getDepth('M') * 100.0);
		int nzBD = (int) (baseSample.getDepth('M') * 100.0);
		for(IGDIntervalEnv compareWith : envs) {
			if(compareWith == original) continue;
			int cTD = (int) (compareWith.topSample.getDepth('M') * 100.0);
			int cBD = (int) (compareWith.baseSample.getDepth('M') * 100.0);
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
			} catch(SBException sbe) {
				throw new InvalidFieldException("Error inserting palaeoenvironment: " + sbe.getMessage() + " " + compareWith.toString());
			}
		}
	}

	/**
	 * Checks whether an interval comment overlaps an existing one of the same type.
	 */
	private void checkOverlap(Intcom.Builder intcomBuilder, Intcom original) throws InvalidFieldException {
		int nzTD = (int) (intcomBuilder.getTopDepth() * 100.0);
		int nzBD = (int) (intcomBuilder.getBaseDepth() * 100.0);
		// This throws a NullPointerException if no comment list has been set up for this IGD type.
		for(Intcom compareWith : this.intcoms.get(intcomBuilder.igdType)) {
			if(compareWith == original) continue;
			int cTD = (int) (compareWith.getTopDepth() * 100.0);
			int cBD = (int) (compareWith.getBaseDepth() * 100.0);
			try {
				SB.checkOverlap(nzTD, nzBD, cTD, cBD,true);
			} catch(SBException sbe) {
				// Long descriptions are cut to 89 characters plus an ellipsis to keep the error
				// message short.
				String compareWithString = compareWith.toString().length()>90? compareWith.toString().substring(0,89) + "..." : compareWith.toString();
				throw new InvalidFieldException("Error inserting interval: " + sbe.getMessage() + " " + compareWithString);
			}
		}
	}

	public void deleteZones(Well well, Collection<IGDIntervalZone> toDelete) throws SQLException, SBException {
		// When the database is not connected, zones are removed only from the local lists.
		if(sbdb.isConnected()) {
			try(Statement stmt = sbdb.getDatabase().createStatement()) {
				if(!well.canWrite(sbdb, stmt)) throw new SBException(well.getDeniedReason(sbdb, "delete intervals", "well", true));
				for(IGDIntervalZone zone : toDelete) {
					zone.delete(well.getWellID(), interpID, stmt);
				}
			}
			sbdb.updateAuditTrail("IGDINTERVAL", "DELETE " + toDelete.size() + " from " + well + " (" + sbdb.getInterp(interpID) + ")");
		}
		// Removing zones changes the stratigraphy of every sample whose depth falls within a
		// deleted zone, including the zones' end depths, so those samples are asked to
		// recalculate.
		for(IGDIntervalZone zone : toDelete) {
			// remove from local list
			removeZone(zone);
			// attempt to inform sample of status change
			for(Sample sample : well.getSamples()) {
				if(sample.getDepth()>=zone.getTopSample().getDepth() && sample.getDepth()<=zone.getBaseSample().getDepth()) {
					sample.getStratigraphy(this, true);
				}
			}
		}
	}
	
	public void deleteEnvs(Collection<IGDIntervalEnv> toDelete, int wellID) throws SQLException, SBException {
		if(sbdb != null && sbdb.isConnected()) {
			if(!sbdb.getWell(wellID).canWrite(sbdb, null)) throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete environment" + (toDelete.size()>1? "s" : ""), "well", true));
			for(IGDIntervalEnv env : toDelete) {
				env.delete(wellID, interpID);
			}
			sbdb.updateAuditTrail("ENV", "DELETE " + toDelete.size() + " from " + sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")");
		}
		// Local entries are removed even when there is no database connection.
		envs.removeAll(toDelete);
		this.setChanged();
	}

	private void deleteEnvs(int wellID) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV")
							+ " WHERE interp_id="+interpID
								+ " AND well_id="+wellID;
		try(Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		this.envs.clear();
		this.setChanged();
	}

	private void removeZone(IGDIntervalZone zone) {
		List list = getIGDList(zone.igdType, 0);
		if(list.remove(zone)) setChanged();
	}

	////////////////////////////////////////////////////////////
	// Zoning

	public void insertEnv(IGDIntervalEnv.Builder builder) {
		insertEnv(builder.build());
	}
	
	final void insertEnv(IGDIntervalEnv zone) {
		for(int i=0; i < envs.size(); i++) {
			IGDIntervalEnv insertPoint = envs.get(i);
			// An environment with no top sample is always appended at the end.
			if(zone.topSample == null) { // add immediately @ end
				break;
			} else if(zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
				envs.add(i, zone);
				return;
			}
		}
		envs.add(zone);
	}

	private static void insertZone(List<IGDIntervalZone> zones, IGDIntervalZone zone) {
		for(int i=0; i < zones.size(); i++) {
			IGDIntervalZone insertPoint = zones.get(i);
			if(zone.topSample == null) { // add immediately @ end
				break;
			} else if(insertPoint.topSample == null) { // skip zones with no top sample

			} else if(zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
				zones.add(i, zone);
				return;
			} else if(zone.topSample.getDepth('M') == insertPoint.topSample.getDepth('M')
						&& zone.getHier() <= insertPoint.getHier()) {
				zones.add(i, zone);
				return;
			}
		}
		zones.add(zone);
	}

	final void insertZone(IGDIntervalZone zone) {
		List<IGDIntervalZone> list = getIGDList(zone.igdType, 0);
		// An IGD type with no zone list has nowhere to store the zone, so it is rejected.
		if(list == null) throw new IllegalArgumentException("Unrecognised IGD type in interval: '" + zone.toString() + "'");
		insertZone(list, zone);
	}

	public void insert(Intcom zone) {
		Intcom.insert(this.intcoms.get(zone.getIGDType()), zone);
	}

	////////////////////////////////////////////////////////////
	// Comments load/add

	/**
	 * Reloads comments that have been updated in the database, adds new ones and drops deleted ones.
	 */
	synchronized void refreshComments(Statement stmt, Well well) throws SQLException, SBException {
		// Only a set of comments that has already been loaded is refreshed. Otherwise there is
		// nothing to compare the database against.
		if(loaded && comments!=null) {
			String sql = "SELECT usamp_id,disc_id,analyst,updated ";
			sql += " FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
			sql = sbdb.modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			Biocom doNotify = null;
			HashSet<String> keyIDs = new HashSet<>();
			while(rs.next()) {
				int sampID = rs.getInt("usamp_id");
				Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
				int analystID = rs.getInt("analyst");
				// The key is the discipline character, sample ID and analyst ID joined together,
				// and the same form is used when looking for deleted comments below.
				keyIDs.add(""+discID.getChar() + sampID + analystID);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for(Biocom b : comments) {
					if(b.getTopID() == sampID && b.getDiscipline() == discID && b.getAnalyst() == analystID) {
						found = true;
						// potential update
						if(time != null && (b.getUpdated()==null || time.after(b.getUpdated()))) {
							b = Biocom.load(sbdb, well, interpID, sampID, discID, analystID, b);
							doNotify = b;
						}
						break;
					}
				}
				if(!found) {
					doNotify = Biocom.load(sbdb, well, interpID, sampID, discID, analystID, null);
					insertBiocom(doNotify);
				}
			}

			// any biocoms discipline deleted?
			if(keyIDs.size() < comments.size()) {
				for(Iterator<Biocom> it=comments.iterator(); it.hasNext();) {
					Biocom b = it.next();
					if(!keyIDs.contains(""+b.getDiscID()+b.getTopID()+b.getAnalyst())) {
						it.remove();
						// Observers get one notification carrying a single changed comment, and
						// the first update or insertion takes precedence over a deletion.
						if(doNotify==null) doNotify = b;
					}
				}
			}

			if(doNotify != null) {
				setChanged();
				notifyObservers(doNotify);
			}
		}
	}

	private void loadComments(char discID, Well well) throws SQLException, SBException {
		synchronized(comments) {
			String sql = "SELECT usamp_id,lsamp_id,disc_id,analyst,comments,source," + Audit.sqlFieldString();
			sql += " FROM " + sbdb.DBTableName("BCMMNTS")
						+ " WHERE well_id=" + well.getWellID()
						+ " AND interp_id=" + interpID;
			try(Statement stmt = sbdb.getDatabase().createStatement()){
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				// drop old in case of a reload
				for(Iterator<Biocom> en = comments.iterator(); en.hasNext(); ) {
					Biocom comment = en.next();
					if(comment.getDiscID()==discID) en.remove();
				}
				// make sure the samples are loaded
				well.getSamples();
				// main loop
				while(rs.next()) {
					int topID = rs.getInt("usamp_id");
					int baseID = rs.getInt("lsamp_id");
					// A base equal to the top means a single-sample comment, which is stored with
					// no base sample.
					if(baseID == topID) baseID = 0;
					Discipline d = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
					int analyst = rs.getInt("analyst");
					String text = rs.getString("comments");
					if(text == null) text = "";
					String source = rs.getString("source");
					Sample topSample = well.getSample(topID);
					Sample baseSample = null;
					if(baseID>0) baseSample = well.getSample(baseID);
					// Rows whose top sample cannot be found in the well are skipped and printed
					// instead of failing the load.
					if(topSample != null) {
						try {
							Biocom.Builder builder = new Biocom.Builder(sbdb, d, analyst, topSample, text);
							builder.source(source).baseSample(baseSample).audit(new Audit(rs)).status(SbugsStatus.STORED);
							insertBiocom(builder.build());
						} catch(IllegalStateException e) {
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
		for(Biocom current : comments) {
			// A comment is identified by its top sample, discipline and analyst. The text and base
			// sample play no part.
			if(biocom.getTopID() == current.getTopID() && biocom.getDiscID() == current.getDiscID() && biocom.getAnalyst() == current.getAnalyst()) {
				return true;
			}
		}
		return false;
	}
	
	boolean hasZone(IGDIntervalZone zone, int igdType) throws SBException {
		for(IGDIntervalZone current : getIGDList(igdType)) {
			// Zones count as the same when they share a top sample, scheme and hierarchy, whatever
			// their base.
			if(zone.getTopID()==current.getTopID() && zone.getSchID()==current.getSchID() && zone.getHier()==current.getHier()) {
				return true;
			}
		}
		return false;
	}

	private boolean hasEvent(WellEvent event) {
		for(WellEvent current : events) {
			if(current.getEvent().getEvID() == event.getEvent().getEvID() && current.getTypeObj()==event.getTypeObj() && event.getSampID()==current.getSampID()) {
				return true;
			}
		}
		return false;
	}

}
