/*
 * Reads and writes header rows in the IGD_HDR table, one per well, interpretation and scheme, each
 * holding a source, an authorisation note, comments and audit data. The object keeps only the
 * scheme ID, so the well and interpretation IDs must be passed again to every store, delete and
 * load call. Constructors either write a new row, read one row, or take values already read by the
 * static list loader. The static refresh and load methods keep a caller's list of headers for one
 * well and interpretation in step with the table, keyed by sch_id. getOccs joins headers to the
 * wells and interp tables to list where a scheme is used.
 */
package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import util.SB;
import util.SBException;

public class IGDHdr {
	private SBdb sbdb;
	private int schID; // ID of associated scheme
	private String source, authorised, comments;
	/**
	 * Starts as a default Audit; the storing constructor overwrites its created and modified dates
	 * only when a date is given.
	 */
	private Audit audit = new Audit();


	/**
	 * One row of the getOccs join; its fields are filled directly by the outer class and only read
	 * elsewhere.
	 */
	public static class IGDHdrOcc {
		private int wellID;
		private String wellName;
		private String wellCode;
		private String interp;
		private String comments;
		public int getWellID() {
			return wellID;
		}
		public String getWellName() {
			return wellName;
		}
		public String getWellCode() {
			return wellCode;
		}
		public String getInterp() {
			return interp;
		}
		public String getComments() {
			return comments;
		}
		
	}

	// create and store in table
	public IGDHdr (SBdb v2sbdb,
				   int wellID,
				   int interpID,
				   int schID,
				   String source,
				   Date modified, String authorised, String comments) throws SQLException, SBException {
		this.sbdb = v2sbdb;
		this.schID = schID;
		this.source = source;
		// Both created and modified take the given date; when it is null the Audit defaults are
		// stored instead.
		if (modified!=null) {
			audit.modified = audit.created = modified;
		}
		this.authorised = authorised;
		this.comments = comments;
		// Writing happens during construction, so a zero scheme ID makes the constructor throw.
		store(wellID, interpID);
	}
	// load from table
	IGDHdr (SBdb SB, int wellID, int interpID, int schID) throws SQLException, SBException {
		this.sbdb = SB;
		this.schID = schID;
		// Arguments are passed as interpID then wellID to match load's signature; if no row
		// matches, source, authorised and comments stay null.
		load(interpID, wellID, schID);
	}
	// init all values
	IGDHdr (SBdb SB, int schID, String source, String authorised, String comments, Audit audit) {
		this.sbdb = SB;
		this.schID = schID;
		this.source = source;
		this.authorised = authorised;
		this.comments = comments;
		// The Audit reference passed in is kept, not rebuilt.
		this.audit = audit;
	}
//	Copy all values from another IGDHdr
	void copy(IGDHdr rhs){
		this.schID = rhs.schID;
		this.source = rhs.source;
		this.authorised = rhs.authorised;
		this.comments = rhs.comments;
		// A new Audit is built from rhs's audit, so the two headers do not share one audit object.
		this.audit = new Audit(rhs.audit);
	}
	void store(int wellID, int interpID) throws SQLException, SBException {
		// A zero scheme ID is rejected before any statement is opened.
		if (schID==0)throw new SBException ("Attempt to store IGD Header for null scheme ID");
		Statement stmt = sbdb.getDatabase().createStatement();
		// Deleting first makes the insert a replace: any existing row for the same well,
		// interpretation and scheme is removed on the same statement.
		delete(stmt, wellID, interpID);

		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_HDR") + " (well_id,interp_id,sch_id,source,authorised,comments," +
					   Audit.sqlFieldString() + ") VALUES (" +
					   wellID + "," +
					   interpID + "," +
					   schID + "," +
					   SB.DBString(source) + "," +
					   SB.DBString(authorised) + "," +
					   SB.DBString(comments) + "," +
					   audit.sqlInsert(sbdb, stmt) + ")";
		stmt.executeUpdate(sbdb.modQuery(sql));
		stmt.close();
	}

	void delete (Statement stmt, int wellID, int interpID) throws SQLException {
		// The scheme part of the key comes from this object, so only this header's row is removed.
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + " WHERE well_id=" + wellID + " AND interp_id=" + interpID + "  AND sch_id=" + schID;
		stmt.executeUpdate(sbdb.modQuery(sql));
	}

	void delete (int wellID, int interpID) throws SQLException {
		// Opens and closes its own statement, for callers that do not already hold one.
		Statement stmt = sbdb.getDatabase().createStatement();
		delete(stmt, wellID, interpID);
		stmt.close();
	}

	public int getSchID(){
		return this.schID;
	}
	public String getSource(){return this.source;}
	public int getCreator(){return this.audit.creator;}
	public int getModifier(){return this.audit.modifier;}
	public int getUpdater(){return this.audit.updater;}
	public Date getCreated(){return this.audit.created;}
	public Date getModified(){return this.audit.modified;}
	public Date getUpdated(){return this.audit.updated;}
	public String getAuthorised() {
		return authorised;
	}
	public String getComments() {
		return comments;
	}
	
	void load(int interpID, int wellID, int schID)  throws SQLException, SBException {
		if (schID==0)throw new SBException ("Attempt to load IGD Header for null igd type");
		String sql = "SELECT source,authorised,comments," +
					 Audit.sqlFieldString() +
					 " FROM " + sbdb.DBTableName("IGD_HDR") +
					 " WHERE well_id=" + wellID + " AND interp_id=" + interpID + " AND sch_id=" + schID
					 ;
		Statement stmt = sbdb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		// Only the first matching row is read; with no match the fields and audit keep their
		// earlier values.
		if (rs.next()) {
			source =  rs.getString("source") ;
			authorised = rs.getString("authorised");
			comments =  rs.getString("comments") ;
			audit = new Audit(rs);
		}
		stmt.close();
	}


	// update/insert headers from headers in db, drop headers no longer there
	static void refresh(Statement stmt, SBdb SB, int wellID, int interpID, List<IGDHdr> headers) throws SQLException, SBException {
		// For each sch_id stored for the well and interpretation, a header with that scheme ID is
		// re-read when the row's updated time is strictly later than its own, added when missing,
		// and left alone when the row's time is null. Afterwards, headers whose scheme no longer
		// appears are removed. Example: rows {3,5} and list [3,5,7] leave three headers after the
		// loop; 3 is less than 3 is false... so the prune runs only while keys are fewer than
		// headers, here 2 < 3, and drops 7.
		String sql = "SELECT sch_id,updated ";
		sql += " FROM " +
			   SB.DBTableName("IGD_HDR") +
			   " WHERE well_id=" + wellID + " AND interp_id=" + interpID
			   ;
		sql = SB.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		HashSet<Integer> keys = new HashSet<Integer>();
		while (rs.next()) {
			int key = rs.getInt("sch_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			boolean found = false;
			for (IGDHdr o : headers) {
				if (o.getSchID() != key) continue;
				found = true;
				if (time==null) break;
				if (time.after(o.getUpdated())) {
					IGDHdr hdr = new IGDHdr(SB, wellID, interpID, key);
					System.out.println("In IGDHdr.refresh - got new header");
					// Values are copied into the existing object, so anything holding that list
					// entry sees the new data.
					o.copy(hdr);
				}
				break;
			}
			if (!found) {
				headers.add(new IGDHdr(SB, wellID, interpID, key));
			}
		}
		if (keys.size() < headers.size()) {
			for (Iterator<IGDHdr> it = headers.iterator(); it.hasNext(); ) {
				IGDHdr o = it.next();
				if (!keys.contains(o.getSchID())) it.remove();
			}
		}
	}
	/**
	 * Appends to the list without clearing it, so calling twice with the same list duplicates
	 * headers.
	 */
	static void load(SBdb SB, int wellID, int interpID, List<IGDHdr> list) throws SQLException, SBException {
		String sql = "SELECT sch_id,source,authorised,comments," +
					 Audit.sqlFieldString() +
					 " FROM " + SB.DBTableName("IGD_HDR") +
					 " WHERE well_id=" + wellID + " AND interp_id=" + interpID
					 ;
		Statement stmt = SB.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
		while (rs.next()) {
			int schID =  rs.getInt("sch_id") ;
			String source =  rs.getString("source") ;
			String authorised = rs.getString("authorised");
			String comments =  rs.getString("comments") ;
			Audit audit = new Audit(rs);
			list.add(new IGDHdr(SB, schID, source, authorised, comments, audit));
		}
		stmt.close();
	}

	public static List<IGDHdrOcc> getOccs(SBdb db, int schID) throws SQLException{
		List<IGDHdrOcc> occs = new LinkedList<IGDHdrOcc>();
		// An inner join: a header whose well or interpretation has no matching row is left out.
		// Results are ordered by well name.
		String sql = "SELECT w.well_id, w.well_name, w.well_code, i.descrip, h.comments " +
					 "FROM " + db.DBTableName("wells") + " w, " + db.DBTableName("igd_hdr") + " h, " + db.DBTableName("interp") + " i " +
					 "WHERE h.sch_id=" + schID + " AND h.well_id=w.well_id AND h.interp_id=i.interp_id " +
					  "ORDER BY w.well_name";
		Statement stmt = db.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				IGDHdrOcc occ = new IGDHdrOcc();
				occ.wellID = rs.getInt("well_id");
				occ.wellName = rs.getString("well_name");
				occ.wellCode = rs.getString("well_code");
				occ.interp = rs.getString("descrip");
				occ.comments = rs.getString("comments");
				occs.add(occ);
			}
		}
		finally {
			// The statement is closed even when the query or a read throws.
			stmt.close();
		}
		return occs;
	}



}
