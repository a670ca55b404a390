package model3;
import com.valdetix.model3.image.OccurrenceImageDelete;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsEdit;

public class Well extends SBRestrictable implements Comparable, com.valdetix.model3.well.Well {
	final SBdb db;
	private final int wellID; // primary key in Wells

	private final SampleList samples = new SampleList();
	WellHeader header = new WellHeader();
	List<LithBase> lithIntervals;
	Cores cores;
	Casing casing;
	
	// Deletes a well and its rows in the related tables
	static void deleteWell(SBdb sbdb, int wellID, String wellCode) throws SQLException, SBException {
		// An empty code deletes nothing and does not throw. A null code throws a
		// NullPointerException here.
		if (wellCode.isEmpty()) return;
		String sql = "SELECT well_id FROM " + sbdb.DBTableName("wells") + 
				" WHERE upper(well_code)='" + wellCode.replace("'", "''") + "'";
		// With wellID of 0 or less, the first well whose upper-cased code matches wellCode is
		// deleted. The comparison only matches when wellCode is itself upper case.
		if (wellID > 0) sql += " AND well_id=" + wellID;
		
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql)); 
			int id = 0;
			if (rs.next()) {
				id = rs.getInt("well_id");
			} else  throw new IllegalStateException("Cannot delete well - no ID: " + wellCode);
 
			// delete any related records in related table
			// first get the image_set_ids of any THEN delete them as well

			sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") +
					" WHERE well_id=" + id + " AND image_set_id IS NOT NULL";
			rs = stmt.executeQuery(sbdb.modQuery(sql)); 
			Set<Integer> imgIDs = new HashSet<>();
			while (rs.next()) {
				imgIDs.add(rs.getInt("image_set_id"));
			}
			// Image sets are collected and removed before the TAXONOCC delete below, because that
			// delete removes the rows that hold the image_set_id values.
			OccurrenceImageDelete.deleteImageSetsWithTypeCheck(sbdb.getImageRecordService(), 
					sbdb.getTaxonImageService(), sbdb.getWellService(),
					imgIDs, id);
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELL_TRACK") +
					" WHERE parent_id=" + id + " OR well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("WELL_DOCS") +
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBSSR") +
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + 
					" WHERE well_id=" + id;
			// TAXONOCC rows for this well were already deleted just above, so this second delete
			// affects no rows.
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_LSTRAT") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("SQPICK") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("LOCNODE") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("LOC") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("FAULTS") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBILITH") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBQLITH") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBGS") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IPS_BATHY") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			// When SBWL is a view, WELLIST_MBR is not deleted from here.
			if (! sbdb.sbwlIsView) {
				sql = "DELETE FROM " + sbdb.DBTableName("WELLIST_MBR") + 
						" WHERE well_id =" + id;
				stmt.executeUpdate(sbdb.modQuery(sql)); 
			}
			
			sql = "DELETE FROM " + sbdb.DBTableName("ANALY_HDR") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_COLMAP") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			// IGD_HDR rows for this well were already deleted above, so this second delete affects
			// no rows.
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBSLITH") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") +
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql));	
			
			sql = "DELETE FROM " + sbdb.DBTableName("CASING") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("CORES") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("CORESHIFT") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			// delete the core images
			HashSet<Integer> imageDeletions = new HashSet<Integer>();
			// Image IDs are read before the COREIMAGE rows are deleted, since afterwards there is
			// no way to find which image records belonged to this well.
			sql = "SELECT image_id FROM " + sbdb.DBTableName("COREIMAGE") +
					" WHERE well_id=" + id;
			rs = stmt.executeQuery(sbdb.modQuery(sql)); 
			while(rs.next()) {
				int imageID = rs.getInt("image_id");
				imageDeletions.add(imageID);
			}
			sql = "DELETE FROM " + sbdb.DBTableName("COREIMAGE") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			// now delete the unused images
			Iterator<Integer> itr = imageDeletions.iterator();
			while (itr.hasNext()) {
				// Image records are removed only after the COREIMAGE rows that point to them are
				// gone.
				sbdb.getImageRecordService().deleteImageRecord(itr.next());
			}
			imageDeletions.clear();

			sql = "DELETE FROM " + sbdb.DBTableName("HC_SHOWS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELLSMARK") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELLTVD") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("TVDHDR") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELLTWT") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			// delete log traces
			sql = "SELECT curve_id FROM " + sbdb.DBTableName("LOG_CURVE") + 
					" WHERE well_id=" + id;
			rs = stmt.executeQuery(sbdb.modQuery(sql)); 
	
			// A second statement is needed here because executing on stmt would close the
			// ResultSet being iterated. This statement is never closed.
			Statement stmt3 = sbdb.getDatabase().createStatement();
			while (rs.next()) {
				int curveID = rs.getInt("curve_id");
				sql = "DELETE FROM " + sbdb.DBTableName("LOG_TRACE") + " WHERE curve_id=" + curveID;
				stmt3.executeUpdate(sbdb.modQuery(sql)); 
			}
			// delete curve rows
			sql = "DELETE FROM " + sbdb.DBTableName("LOG_CURVE") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			sql = "DELETE FROM " + sbdb.DBTableName("INTERVAL_LOG_TRACE") + 
							" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql));

			// id is always above 0 at this point only if the well_id column holds positive keys. A
			// zero id skips the chart tables.
			if (id > 0) {
				sql = "SELECT chart_id FROM " + sbdb.DBTableName("SBCHARTS") + " WHERE well_id=" + id;
				rs = stmt.executeQuery(sbdb.modQuery(sql)); 
	
				// A separate statement keeps the chart_id ResultSet open while its child rows are
				// deleted. This statement is never closed.
				Statement stmt4 = sbdb.getDatabase().createStatement();
				while (rs.next()) {
					int chartID = rs.getInt("chart_id");
					sql = "DELETE FROM " + sbdb.DBTableName("SBCHCLIN") + " WHERE chart_id =" + chartID;
					stmt4.executeUpdate(sbdb.modQuery(sql)); 
					sql = "DELETE FROM " + sbdb.DBTableName("SBCHPANL") + " WHERE chart_id =" + chartID;
					stmt4.executeUpdate(sbdb.modQuery(sql)); 
					sql = "DELETE FROM " + sbdb.DBTableName("SBLOGTRC") + " WHERE chart_id =" + chartID;
					stmt4.executeUpdate(sbdb.modQuery(sql));
				}
	
				// Charts are deleted only after their SBCHCLIN, SBCHPANL and SBLOGTRC rows, which
				// are found through chart_id.
				sql = "DELETE FROM " + sbdb.DBTableName("SBCHARTS") + " WHERE well_id =" + id; 
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			// chart module tables
			sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));
		
			// Schemes are kept and only detached from the well, unlike the other chart tables,
			// whose rows are deleted.
			sql = "UPDATE " + sbdb.DBTableName("CHTPREF_SCH") + " set well_id=NULL WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "DELETE FROM " + sbdb.DBTableName("WELLS_ACL") + 
					" WHERE well_id =" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql)); 
						
			// delete from Wells
			sql = "DELETE FROM " + sbdb.DBTableName("WELLS") + 
					" WHERE well_code =" + SB.DBString(wellCode); 
			stmt.executeUpdate(sbdb.modQuery(sql));
			} 
	}
	
	// Loads the column names of the wells_master table, if there is one
	static void loadWellMasterFields(SBdb sbdb, List wellMasterFields) throws SQLException {
		if (sbdb.hasWellsMaster) {
			DatabaseMetaData meta = sbdb.getDatabase().getMetaData();
			String schema = sbdb.getSchema();
			// The table name is passed in upper case, so a database that stores unquoted names in
			// lower case returns no columns.
			ResultSet rs = meta.getColumns(null, schema, "WELLS_MASTER", null);
			while (rs.next()) {
				wellMasterFields.add(rs.getString("COLUMN_NAME"));
			}
			rs.close();
		}
	} // loadWellMasterFields
		
	// Looks up a well's name by its ID
	static String getName(SBdb sbdb, int wellID) throws SQLException {
		String wellName=null;
		if( wellID > 0) {
			String sql = "SELECT well_name FROM " + sbdb.DBTableName("WELLS") + " WHERE well_id=" + wellID;
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next())	wellName = rs.getString("well_name");
			}
		}
		return wellName;
	} // getName
	
	// Builds a well code from a well name
	public static String makeCode(String name) {
		String code = "";
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters and digits are kept, '-' and '_' are kept, '/' becomes '-', and anything
			// else, including spaces, is dropped. For example, "Well 1/2a" becomes "WELL1-2A".
			if (Character.isLetterOrDigit(c)) code += c;
			else if (c == '-' || c == '_') code += c;
			else if (c == '/') code += '-'; 
		}
		code = code.toUpperCase();
		// Codes over 25 characters are cut to 24, not 25. For example, a 30-character code keeps
		// its first 24 characters.
		if (code.length() > 25) {
			code = code.substring(0, 24);
			System.out.println("Warning: well code truncated");
		}
		return code;
	}

	/**
	 * Delete a cored interval from the database.
	 * @param coredInterval the CoredInterval to delete
	 */
	public void deleteCoredInterval(CoredInterval coredInterval)
		throws SQLException, SBException, SBPermissionException {
		if (! canWrite(db)) throw new SBPermissionException(getDeniedReason(db, "well", true));
		cores.delete(wellID, coredInterval);
	}
	
	// abundance scheme IDs of the well's analyst headers
	public LinkedList<Integer> getAbnSchemeList() throws SQLException  {
		LinkedList abnSchemeList = new LinkedList<Integer>();	
		// The scheme ID is added once per analyst header, so duplicates are kept.
		Well well = this;
		Iterator<AnalystHeader> itAn = well.getAnalystHeaderIterator();
		while(itAn.hasNext()) {
			AnalystHeader anHdr = itAn.next();
			abnSchemeList.add(anHdr.getAbnSchID());
		}
		return abnSchemeList;
	}

	// environment scheme IDs of the analyst headers that have an analysis with a proximal value
	public LinkedList<Integer> getEnvSchemeList() throws SQLException, SBException {
		LinkedList<Integer> envSchemeList = new LinkedList<>();
		Well well = this;
		Iterator<AnalystHeader> itAn = well.getAnalystHeaderIterator();
		while(itAn.hasNext()) {
			AnalystHeader anHdr = itAn.next();
			for (Smpdtl dtl : getAnalyses(anHdr.getDiscID(), anHdr.getAnalyst(), anHdr.getAnalyNumber())) {
				// Each header adds its environment scheme ID at most once, on its first analysis
				// that has a proximal value above 0.
				if (dtl.getProximal() > 0) {
					envSchemeList.add(anHdr.getEnvSchID());
					break;
				}
			} // for dtl
		}
		return envSchemeList;
	}

	//<editor-fold defaultstate="collapsed" desc="Lithology interval io">
	
	public void insertLithInterval(LithBase newLith) {
		insertLithInterval(newLith, true);
	}
	
	public void insertLithInterval(LithBase newLith, boolean notify) {
		// The list is loaded lazily. If loading fails, the error is only printed, and the loop
		// below then throws a NullPointerException on the null list.
		if (lithIntervals == null) { try { getLithIntervals(); }  catch (Exception e) {
				System.out.println("Exception in add lith interval: " + e.getMessage()); }
		} // if null
		
		int insertPoint = 0;
		for (LithBase lith : lithIntervals) {
			// The new interval goes after every entry whose sort entry is equal or lower, so equal
			// entries keep their insertion order.
			if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) break;
			else insertPoint++;
		} // for
		lithIntervals.add(insertPoint, newLith);
		if (notify) notifyObservers(newLith);
	} // insertLithInterval
		
	/** inserts an interval into the list of lithbases in sort order
	  *  do NOT notify observers - this is just a shell for editing
	 */
	public void insertLithInterval(LithQualifier newLith) {
		if (lithIntervals == null) { try { getLithIntervals(); }  catch (Exception e) {
				System.out.println("Exception in add lith interval: " + e.getMessage()); }
		} // if null
		
		int insertPoint = 0;
		for (LithBase lith : lithIntervals) {
			if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) break;
			else insertPoint++;
		} // for
		lithIntervals.add(insertPoint, newLith); 
	} // insertLithInterval
	
	/** delete a LithBase through an edit
	 * @param lithBase the LithBase to delete
	 * @return the performed edit
	 */
	public SbugsEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException {
		if (! canWrite(db, null)) throw new SBException(getDeniedReason
				(db, "delete lithology", "well", true));
		LithBaseEdit edit = new LithBaseEdit(lithBase, null);
		edit.doEdit();
		return edit;
	}
	
	void deleteLithIntervals() throws SQLException {
		String sql = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
		try (Statement stmt = db.getDatabase().createStatement()) {
			stmt.executeUpdate(db.modQuery(sql));
		}
		// lithIntervals must already be loaded here. This clears all cached types, although only
		// the SBILITH rows are deleted.
		lithIntervals.clear();
		setChanged();
	} // deleteLithIntervals
	
	// remove the lithbases from the database (when connected) and from the well
	public void deleteLithBases(LinkedList<LithBase> bases) throws SQLException, SBException {
		// The write permission check is applied only when connected. When offline, only the
		// in-memory list changes.
		if (db.isConnected() && ! canWrite(db, null)) throw new SBException(
				getDeniedReason(db, "delete lithology intervals", "well", true));
		
		Statement stmt;
		stmt = db.isConnected() ? db.getDatabase().createStatement() : null;
		for (LithBase base : bases) {
			if (stmt != null) base.delete(wellID, stmt);
			// An interval missing from the list stops the loop with an exception, leaving earlier
			// intervals deleted and the statement unclosed.
			if (! lithIntervals.remove(base)) throw new IllegalArgumentException
				("Attempt to remove lithology which was not in well: " + base);
		} // for
		if (stmt != null) stmt.close();
		setChanged();
	} // delete
	 
	//</editor-fold>
	
	// sample depth in the given units, core-shift corrected where the sample type asks for it
	public double getDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException {
		// The corrected path converts the metre depth into the requested units. The uncorrected
		// path asks the sample for those units directly.
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return DepthUtils.convFromM(getCorrectedDepth(sample.getDepth()), units);
		return sample.getDepth(units);
	}
	
	public double getDepth(Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException {
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return getCorrectedDepth(sample.getDepth());
		return sample.getDepth();
	}
	
	public double getSampleTopDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) 
			throws SQLException, SBException {
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return DepthUtils.convFromM(getCorrectedDepth(sample.getTopDepth().doubleValue()), units);
		return sample.getTopDepth(units);
	}
	
	public double getSampleBaseDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) 
			throws SQLException, SBException {
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return DepthUtils.convFromM(getCorrectedDepth(sample.getBaseDepth().doubleValue()), units);
		return sample.getBaseDepth(units);
	}
	
	// core shift applies only to wells of type 'W'
	public double getCorrectedDepth(double depth) throws SQLException {
		// Depths of wells of any other type are returned unchanged.
		if (header.getType() != 'W') return depth;
		return getCoreShift().getCorrectedDepth(depth);
	}
	
	// adds the casing points of wsCasing that this well's casing does not have yet
	void storeCasing(SBdb ws, Casing wsCasing) throws SQLException, SBException {
		// Ensures the casing field is loaded before it is compared.
		getCasing();
		for (CasingPoint wsCasingPoint : wsCasing.getList()) {
			boolean found = false;
			for (CasingPoint dbCasingPoint : casing.getList()) {
				// Points are matched by sort entry. A point in wsCasing whose sort entry is
				// already present is skipped, so repeated calls add nothing new.
				if (dbCasingPoint.getSortEntry().equals(wsCasingPoint.getSortEntry())) {
					found = true;
					break;
				}
			} // for dbCasingPoint
			if (! found) casing.add(new CasingPoint(db, ws, wellID, wsCasingPoint));
		} // for wsCasingPoint
		casing.notifyObservers();
	} // storeCasing

	public void setSampleAge(Sample sample, int interpID, Double age,
			Double ageBelow, Float ageErrorPlus, Float ageErrorMinus, Double ratio) 
			throws SBPermissionException, SQLException {
		if (! canWrite(db, null)) throw new SBPermissionException(getDeniedReason(db, "well", true));
		// Only the membership check holds the lock on samples. The age update itself runs outside
		// it.
		synchronized (samples) {
			if (! samples.samples.contains(sample)) throw new IllegalStateException("Attempt to edit sample not in well: "
					+ sample.toString());
		}
		// The age is set on the sample, then stored for this well and interpretation.
		sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus,ratio, wellID);
		sample.storeAge(wellID, interpID);
	} // setSampleAge
	
} //Class Well
