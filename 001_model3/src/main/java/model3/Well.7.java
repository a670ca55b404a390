package model3;
import com.valdetix.model3.well.CoreShift;
import com.valdetix.model3.well.CoreShiftDepth;
import com.valdetix.model3.well.curve.CombinedWellCurveService;
import com.valdetix.model3.well.curve.Curve;
import com.valdetix.model3.well.curve.Curves;
import com.valdetix.model3.well.curve.WellCurveService;
import com.valdetix.model3.well.curve.WitsmlCurveHeaderService;
import com.valdetix.model3.well.curve.WitsmlCurveService;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import model3.exception.SuppressedSQLException;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class Well extends SBRestrictable implements Comparable, com.valdetix.model3.well.Well {
		
	final SBdb db;
	
	private final int wellID;	// SBsqlWell Database ID
	
	private final SampleList samples = new SampleList();
	// Core data
	Coreshift coreShift;
	
	private boolean analysesLoaded = false;
	
	// Vector of Interpretations
	List<WellInterp> interps;
	// Vector of Lithology Intervals
	List<LithBase> lithIntervals;

	Cores cores;
	// Store for Curve Data
	Curves curves;

	Markers markers;	

	TVDList TVD;	
	
	TWTList TWT;

	private WitsmlCurveHeaderService witsmlCurveHeaderService;
	private WitsmlCurveService witsmlCurveService;
	
		
	
	// **************** Update functions ****************

	// Add TV depths to Database
	void storeTVD(final SBdb ws, final TVDList wsTVDList) throws SQLException, SBException {
		getTVDlist(false);
		for (final TVDepth wsTVDepth: wsTVDList.getList()) {
			boolean found = false;
			for (final TVDepth dbTVDepth: TVD.getList()) {
				// Look for same depth 
				if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.0029f) {
					found = true;
					break;
				}
			}
			if (!found) {
				TVD.add(new TVDepth(wsTVDepth), wellID);
			}
		}
	}
	
	// Add TWT depths to Database
	void storeTWT(final SBdb ws, final TWTList wsTWTList) throws SQLException, SBException {
		// This loads the TVD list, not the TWT list, so TWT must already be set before this loop
		// runs.
		getTVDlist(false);
		for (final TWTDepth wsTWTDepth: wsTWTList.getList()) {
			boolean found = false;
			for (final TWTDepth dbTWTDepth: TWT.getList()) {
				// Look for same depth 
				if (Math.abs(dbTWTDepth.getDepth() - wsTWTDepth.getDepth()) < 0.0029f) {
					found = true;
					break;
				}
			}
			if (!found) {
				TWT.add(new TWTDepth(wsTWTDepth));
			}
		}
	}
	
	// Store Cores
	void storeCores(final SBdb ws, final Cores wsCores) throws SQLException, SBException {
		getCores();
		for (final CoredInterval wsCore: wsCores.getList()) {
			boolean found = false;
			for (final CoredInterval dbCore: cores.getList()) {
				if (dbCore.getSortEntry().equals(wsCore.getSortEntry())) {
					found = true;
					break;
				}
			}
			if (!found) {
				cores.add(new CoredInterval(db, ws, wellID, wsCore));
			}			
		}
		cores.notifyObservers();
	}

	// Store Coreshift
	void storeCoreshift(final SBdb ws, final Coreshift wsCoreshift) throws SQLException {
		// The first coreshift is built from the incoming one. Later calls instead add each
		// incoming depth/shift pair to the existing coreshift. Either way the result is stored for
		// this well.
		if (this.coreShift == null) {
			coreShift = new Coreshift(db, wsCoreshift);			
		} else {
			final Iterator<CoreShiftDepth> it = wsCoreshift.iterator();
			while (it.hasNext()) {
				final CoreShiftDepth d = it.next();
				coreShift.add(wellID, d.getDepth(), d.getShift());
			}
		}
		coreShift.store(wellID);
	}
		
	// Add Seismic Markers to Database
	void storeMarkers(final SBdb ws, final Markers wsMarkers) throws SQLException, SBException {
		getMarkers();
		for (int i=0; i<wsMarkers.getSize(); i++) {
			final SeismicMarker wsMarker = wsMarkers.get(i);
			boolean found = false;
			for (int j=0; j<this.markers.getSize(); j++) {
				final SeismicMarker dbMarker = this.markers.get(j);
				if (dbMarker.getSortEntry().equals(wsMarker.getSortEntry())) {
					found = true;
					break;
				}
			}
			if (!found) {
				markers.add(new SeismicMarker(db, ws, wellID, wsMarker));					
			}
		}
		markers.notifyObservers();
	}

	void checkLithInterval(final LithInterval lithInt) throws InvalidFieldException {
		// Check for overlap with other LithIntervals
		for (final LithBase base: lithIntervals) {
			// The interval being checked is skipped by identity, so it never conflicts with itself
			// when it is already in lithIntervals.
			if (base instanceof LithInterval i && i != lithInt) {
				// Depths are scaled to thousandths and truncated to int before the overlap check.
				// For example 12.3456 becomes 12345, so differences smaller than 0.001 are lost.
				final int nzTD = (int) (i.getTopDepth() * 1000.0);
				final int nzBD = (int) (i.getBaseDepth() * 1000.0);
				final int cTD = (int) (lithInt.getTopDepth() * 1000.0);
				final int cBD = (int) (lithInt.getBaseDepth() * 1000.0);
				try {
					SB.checkOverlap(nzTD, nzBD, cTD, cBD);
				} catch (SBException sbe) {
					throw new InvalidFieldException(sbe.getMessage() + i);
				}
			}
		}
	}
	
	/**
	 * Plain intervals are stored before qualifiers, so the qualifier pass compares against a list
	 * that already holds the newly added intervals. Only the first wsLiths element is passed to
	 * observers, and observers are not notified when wsLiths is empty.
	 */
	void storeLithology(SBdb ws, final List<LithBase> wsLiths) throws SQLException, SBException, InvalidFieldException {
		// Add any Lithologies that do not already exist
		getLithIntervals();
		for (final LithBase wsLith: wsLiths) {
			if (wsLith instanceof LithQualifier) {
				continue;
			}
			boolean found = false;
			// Anything that is not a LithQualifier is cast to LithInterval, so any other LithBase
			// subtype here throws ClassCastException.
			final LithInterval wsLithInterval = (LithInterval)wsLith; 
			for (final LithBase dbLith: lithIntervals) {
				if (dbLith instanceof LithQualifier) {
					continue;
				}
				if (dbLith.getSortEntry().equals(wsLithInterval.getSortEntry())) {
					found = true;
					break;
				}
			}
			if (!found) {
				try {
					checkLithInterval(wsLithInterval);
				} catch (InvalidFieldException e) {
					throw new InvalidFieldException("Error storing interval: " + wsLithInterval + ": "
											+ e.getMessage()+ "\nCheck for overlapping intervals.");
				}
				insertLithInterval(new LithInterval(db, wellID, wsLithInterval));
			}		
		}
		// Add any qualifiers that do not already exist.  
		// Done after "normal" Intervals.
		for (final LithBase wsLith: wsLiths) {
			if (wsLith instanceof LithQualifier wsQual) {
				boolean found = false;
				for (final LithBase dbLith: lithIntervals) {
					if (dbLith instanceof LithQualifier dbQual) {
						// Two qualifiers count as duplicates only when the sort entry, lith code,
						// alignment, qualifier type and plot position all match.
						if (dbQual.getSortEntry().equals(wsQual.getSortEntry())
							&& dbQual.getLithCode() == wsQual.getLithCode() 
							&& dbQual.alignment == wsQual.alignment 
							&& dbQual.qType == wsQual.qType
							&& wsQual.xPlotPos == dbQual.xPlotPos) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					insertLithInterval(new LithQualifier(db, wellID, wsQual));
				}
			}			
		}
		if (wsLiths.size() > 0) {
			setChanged();
			notifyObservers(wsLiths.get(0));
		}
	}

	// **************** Access functions ****************
		
	public Coreshift getCoreShift() throws SQLException {
		if (coreShift == null) {
			coreShift = new Coreshift(db, wellID);
		}
		return coreShift;
	}

	public CoreShift getCoreShiftObj() throws SQLException {
		if (coreShift == null) {
			coreShift = new Coreshift(db, wellID);			
		}
		return coreShift.getCoreShiftCopy();
	}
	
	public void updateCoreShift(final CoreShift coreshift) throws SQLException, SBPermissionException {
		if (!canWrite(db)) {
			throw new SBPermissionException(getDeniedReason(true));
		}
		// coreShift is not loaded here, so getCoreShift or storeCoreshift must have run first,
		// otherwise this throws NullPointerException.
		coreShift.update(wellID, coreshift);
	}


	/**
	 * Returns the core number of the last core in the list whose top-to-base range contains depth,
	 * or "" if none matches or cores is null. The scan stops at the first core whose base lies
	 * below depth, which assumes cores.getList() is sorted by depth. A depth that falls exactly on
	 * a shared boundary picks the later core.
	 */
	public String getCoreNumber(final double depth) {
		if (cores != null) {
			CoredInterval foundCore = null;
			for (final CoredInterval core: cores.getList()) {
				if (core.getTopDepth() <= depth && core.getBaseDepth() >= depth) {
					foundCore = core;
				}
				if (core.getBaseDepth() > depth) {
					break;
				}
			}
			if (foundCore != null) {
				return foundCore.getCorenum();
			}
			return "";
		}
		return "";
	}
	
	void setAnalysesLoaded() {
		analysesLoaded = true;
	}
	
	public Curves getCurves() throws SQLException						{
		if (curves == null) {
			curves = new Curves(db, getWellID());
		}		
		return curves;
		
	}

	/**
	 * WITSML services are set up only on the call that first loads curves. If curves were already
	 * loaded through getCurves, WITSML curves are not attached here unless
	 * getWitsmlCurveHeaderService ran. The combined service is returned only when WITSML holds at
	 * least one curve.
	 */
	public WellCurveService getCurveService() throws SuppressedSQLException {
		if (curves == null) {
			try {
				curves = getCurves();
				if (db.hasWITSML()) {
					witsmlCurveHeaderService = new WitsmlCurveHeaderService(db, wellID);
					witsmlCurveService = new WitsmlCurveService(
							wellID, witsmlCurveHeaderService, db.getWebServiceDescriptionService());
				}
			} catch (SQLException e) {
				// The SQLException is rethrown unchecked and without rollback, so this getter can
				// keep its narrower throws clause.
				throw SuppressedSQLException.withoutRollback(e);
			}
		}
		if (witsmlCurveService != null && witsmlCurveService.getCurveCount() > 0) {
			return new CombinedWellCurveService(new WellCurveService[] { curves, witsmlCurveService });
		} else {
			return curves;
		}
	}

	/**
	 * Creating the header service also creates the matching curve service, so
	 * getWitsmlCurveService returns non-null after this call.
	 */
	public WitsmlCurveHeaderService getWitsmlCurveHeaderService() throws SQLException {
		if (witsmlCurveHeaderService == null) {			
			witsmlCurveHeaderService = new WitsmlCurveHeaderService(db, wellID);
			witsmlCurveService = new WitsmlCurveService(
					wellID, witsmlCurveHeaderService, db.getWebServiceDescriptionService());
		}
		return witsmlCurveHeaderService;
	}

	public WitsmlCurveService getWitsmlCurveService() {
		return witsmlCurveService;
	}

	public void addCurve(final Curve curve) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		// curves must already be loaded, for example by getCurves, or this throws
		// NullPointerException.
		curves.add(curve);
	}

	public void addAndStoreCurves(final Collection<Curve> newCurves) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		for (final Curve curve: newCurves) {
			curves.add(curve);
			// Each curve is committed on its own, so a failure partway leaves the earlier curves
			// stored. Listeners are notified once, after all curves are added.
			db.commit();
		}
		curves.notifyListeners();
	}

	public void updateCurve(final Curve updatedCurve) throws SBPermissionException, SQLException, SuppressedSQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		curves.updateCurve(updatedCurve);
	}
	
	public void setDataChanged() {
		setChanged();
	}
	
	// **************** Merge Samples ****************

	public void mergeSamples(final Sample donor, final Sample target) throws SQLException, SBException, SBPermissionException {
		// Database rows, in-memory analyses and the sample list change together under the samples
		// lock. Interpretations are updated after the lock is released.
		synchronized (samples) {
			mergeSamplesDB(donor, target);
			target.mergeAnalyses(donor);
			samples.samples.remove(donor);
		}
		for (final WellInterp wellInterp: interps) {
			wellInterp.mergeSamples(donor, target);
		}
		setChanged();
	}
	

	private void mergeSamplesDB(final Sample donor, final Sample target) throws SQLException, SBException, SBPermissionException {
		try (final Statement stmt = db.getDatabase().createStatement()) {
			if (!canWrite(db,stmt)) {
				throw new SBPermissionException(getDeniedReason(db, "well", true));
			}
			// Copy analyses of second sample
			String sql = "INSERT INTO " + db.DBTableName("SMPDTL") + " (" +
					"well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal," +
					Audit.sqlFieldString() + ") SELECT well_id," + target.getSampID() + ",analy_id,picker,source,barren," +
					"fov,weight,coarse,medium,fine,notes,proximal,distal," + Audit.sqlFieldString() +
					" FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			// Donor analyses are copied to the target before the donor rows are deleted. Run
			// mergeSampleCheckConflicts first, because an analysis suite held by both samples
			// would be copied twice.
			stmt.executeUpdate(db.modQuery(sql));
		
			// Move Taxon Occurrences
			sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			// Every table below is repointed from donor to target before donor.delete, so no row
			// is left referring to the deleted sample.
			stmt.executeUpdate(db.modQuery(sql));
		
			// Delete analyses of second sample
			sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Move any Biozone intervals with either end at this sample
			sql = "UPDATE " + db.DBTableName("IGD") + " SET top_id=" + target.getSampID() +
					" WHERE top_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("IGD") + " SET base_id=" + target.getSampID() +
					" WHERE base_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Move any Paleoenvironments with either end at the sample
			sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET top_id=" + target.getSampID() +
					" WHERE top_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET base_id=" + target.getSampID() +
					" WHERE base_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Move any Lithostratigraphy shifts with either end at the sample
			sql = "UPDATE " + db.DBTableName("IGD_LSTRAT") + " SET top_id=" + target.getSampID() +
					" WHERE top_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("IGD_LSTRAT") + " SET base_id=" + target.getSampID() +
					" WHERE base_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any comments on donor
			sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET usamp_id=" + target.getSampID() +
					" WHERE usamp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Update any comments on donor
			sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET lsamp_id=" + target.getSampID() +
					" WHERE lsamp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Update any events on donor
			sql = "UPDATE " + db.DBTableName("EVENTS") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any sequence pick on donor
			sql = "UPDATE " + db.DBTableName("SQPICK") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any fault on donor
			sql = "UPDATE " + db.DBTableName("FAULTS") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Update any lith data on donor
			sql = "UPDATE " + db.DBTableName("SBSLITH") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any age data on donor
			sql = "UPDATE " + db.DBTableName("SBSSR") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		}
		// Finally delete donor
		donor.delete(wellID);
		db.updateAuditTrail("SAMPLE", "MERGE " + donor + " with " + target + " in " + this.toString() + " [" + wellID + "]");
	}

	// **************** Merge Conflict Check ****************
	
	public String mergeSampleCheckConflicts(final int sample1, final int sample2) throws SQLException {
		try (final Statement stmt = db.getDatabase().createStatement()) {
			// Check if both samples contain the same analyses
			String table = db.DBTableName("SMPDTL");
			String sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
					"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
					" AND d1.well_id=d2.well_id " + " AND d1.analy_id=d2.analy_id";
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain analyses from the same suite";
			}			

			// Check if both samples are the tops of intervals of the same type
			table = db.DBTableName("IGD");
			sql = "SELECT d1.top_id, d1.igd_type, d1.sch_id AS sch_id1, d2.sch_id AS sch_id2 FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.igd_type=d2.igd_type AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				final int igdType = rs.getInt("igd_type");
				final int schID1 = rs.getInt("sch_id1");
				final int schID2 = rs.getInt("sch_id2");
				// Type 4 is biozones, which only conflict within the same scheme
				if (igdType != 4) {
					return "Both samples contain " + IGDInterval.getIGDName(igdType) + " intervals";
				}
				if (schID1 == schID2) {
					return "Both samples contain biozone intervals of the same scheme.";
				}
			}
		
			// Check if both samples are the tops of Lithostratigraphy Intervals
			table = db.DBTableName("IGD_LSTRAT");
			sql = "SELECT d1.top_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.top_id=" + sample1+ " AND d2.top_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain Lithostratigraphy intervals";
			}
		
			// Check if both samples are the tops of Paleoenv Intervals
			table = db.DBTableName("IGD_ENV");
			sql = "SELECT d1.top_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.interp_id=d2.interp_id AND d1.well_id=d2.well_id ";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain palaeoenvironments of the same type";
			}
		
			// Check for comments of the same analyst against both samples
			table = db.DBTableName("BCMMNTS");
			sql = "SELECT d1.usamp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.usamp_id=" + sample1 + " AND d2.usamp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id AND d1.disc_id=d2.disc_id AND d1.analyst=d2.analyst";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain comments of the same analyst";
			}
		
			// Check for duplicate events
			table = db.DBTableName("EVENTS");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id AND d1.ev_id=d2.ev_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain the same events";
			}

			// Check for conflicting Fault data
			table = db.DBTableName("FAULTS");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain fault data";
			}

			// Check for conflicting Lithology
			table = db.DBTableName("SBSLITH");
			// Lithology and age rows conflict whenever both samples have any, whatever the
			// interpretation.
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id ";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain sample lithologies";
			}

			// Check for conflicting Sample Age Data
			table = db.DBTableName("SBSSR");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id ";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain sample age data";
			}

			// Check for conflicting Sequence Pick
			table = db.DBTableName("SQPICK");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain sequence pick data";
			}
		}
		return null;
	}
}
