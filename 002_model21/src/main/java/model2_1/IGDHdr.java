/*
 * Stores and reads the header rows of the IGD_HDR table, one per combination of well id,
 * interpretation id and scheme id, each carrying source, authorised and comment text plus audit
 * fields. The public constructor writes at once: store deletes any row with the same key and
 * inserts a fresh one. The package constructor that takes ids reads one row back through load. The
 * static load fills a list with every header of a well and interpretation pair, and refresh brings
 * such a list into line with the table using the updated timestamps. getOccs lists, for one
 * scheme, the wells and interpretations that carry a header.
 */
package model2_1;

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
	private int schID;
	private String source;
	private String authorised;
	private String comments;
	private Audit audit;

	/**
	 * Read-only result row built by getOccs, which sets the fields directly because there are no
	 * setters.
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

	/**
	 * A non-null modified date becomes both the created and the modified audit time. Otherwise the
	 * new Audit keeps its own values. The constructor ends in store, so building one writes to the
	 * database.
	 */
	public IGDHdr(SBdb v2sbdb, int wellID, int interpID, int schID,
			String source, Date modified, String authorised, String comments)
			throws SQLException, SBException {
		this.audit = new Audit();
		this.sbdb = v2sbdb;
		this.schID = schID;
		this.source = source;
		if (modified != null) {
			audit.modified = modified;
			audit.created = modified;
		}
		this.authorised = authorised;
		this.comments = comments;
		store(wellID, interpID);
	}

	/**
	 * If no row matches, source, authorised and comments stay null and the audit stays the fresh
	 * one, because load assigns only when a row is found.
	 */
	IGDHdr(SBdb SB, int wellID, int interpID, int schID) 
			throws SQLException, SBException {
		audit = new Audit();

		this.sbdb = SB;
		this.schID = schID;
		load(interpID, wellID, schID);
	}

	/**
	 * Keeps the given Audit object itself rather than building a new one; the static load uses
	 * this for each row it reads.
	 */
	IGDHdr(SBdb SB, int schID, String source, String authorised, String comments,
			Audit audit) {
		this.sbdb = SB;
		this.schID = schID;
		this.source = source;
		this.authorised = authorised;
		this.comments = comments;
		this.audit = audit;
	}

	/**
	 * Well and interpretation ids are not held by the object, so only scheme, text and audit are
	 * taken; sbdb is left as this object's own.
	 */
	void copy(IGDHdr rhs) {
		schID = rhs.schID;
		source = rhs.source;
		authorised = rhs.authorised;
		comments = rhs.comments;
		audit = new Audit(rhs.audit);
	}

	/**
	 * A scheme id of 0 is refused before anything is touched. Deleting and then inserting on one
	 * Statement makes store replace whatever row had the same three-part key.
	 */
	void store(int wellID, int interpID) throws SQLException, SBException {
		if (schID == 0)
			throw new SBException("Attempt to store IGD Header for null scheme ID");

		Statement stmt = sbdb.getDatabase().createStatement();
		delete(stmt, wellID, interpID);

		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_HDR") +
				" (well_id,interp_id,sch_id," +
				"source,authorised,comments," +
				Audit.sqlFieldString() +
				") VALUES (" +
				wellID + "," + interpID + "," +
				schID + "," +
				SB.DBString(source) + "," +
				SB.DBString(authorised) + "," +
				SB.DBString(comments) + "," +
				audit.sqlInsert(sbdb, stmt) + ")";
		stmt.executeUpdate(sbdb.modQuery(sql));

		stmt.close();
	}

	/**
	 * Matches on this object's schID, and the caller owns and closes the Statement.
	 */
	void delete(Statement stmt, int wellID, int interpID) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") +
				" WHERE well_id=" + wellID +
				" AND interp_id=" + interpID +
				"  AND sch_id=" + schID;
		stmt.executeUpdate(sbdb.modQuery(sql));
	}

	void delete(int wellID, int interpID) throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		delete(stmt, wellID, interpID);
		stmt.close();
	}

	public int getSchID() {
		return schID;
	}

	public String getSource() {
		return source;
	}

	public int getCreator() {
		return audit.creator;
	}

	public int getModifier() {
		return audit.modifier;
	}

	public int getUpdater() {
		return audit.updater;
	}

	public Date getCreated() {
		return audit.created;
	}

	public Date getModified() {
		return audit.modified;
	}

	public Date getUpdated() {
		return audit.updated;
	}

	public String getAuthorised() {
		return authorised;
	}

	public String getComments() {
		return comments;
	}

	/**
	 * Takes interpID before wellID, the reverse of store and delete, so check the argument order
	 * at each call site.
	 */
	void load(int interpID, int wellID, int schID)
			throws SQLException, SBException {
		if (schID == 0)
			throw new SBException("Attempt to load IGD Header for null igd type");

		String sql = "SELECT source,authorised,comments," +
				Audit.sqlFieldString() +
				" FROM " + sbdb.DBTableName("IGD_HDR") +
				" WHERE well_id=" + wellID +
				" AND interp_id=" + interpID +
				" AND sch_id=" + schID;
		Statement stmt = sbdb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		if (rs.next()) {
			source = rs.getString("source");
			authorised = rs.getString("authorised");
			comments = rs.getString("comments");
			audit = new Audit(rs);
		}
		stmt.close();
	}

	// add newer ones, delete missing ones
	static void refresh(Statement stmt, SBdb SB, int wellID, int interpID, List<IGDHdr> headers) 
			throws SQLException, SBException {
		// Worked case: the table holds schemes 1 and 3, and the list holds 1 and 2. Scheme 1 is
		// reloaded only if its row is newer, 3 is loaded and appended, and then 2 is removed
		// because it is not among the keys.
		String sql = "SELECT sch_id,updated ";
		sql += " FROM " + SB.DBTableName("IGD_HDR") +
				" WHERE well_id=" + wellID + " AND interp_id=" + interpID;
		sql = SB.modQuery(sql);

		ResultSet rs = stmt.executeQuery(sql);
		// populate hashset with schemeIDs
		HashSet<Integer> keys = new HashSet<>();

		// check each id; if new add, if newer then replace
		while (rs.next()) {
			int key = rs.getInt("sch_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");

			boolean found = false;
			for (IGDHdr o : headers) {
				if (o.getSchID() == key) {
					found = true;
					// A null updated time in the table never triggers a reload; the fresh header's
					// fields are copied into the existing object so references to it stay valid.
					if (time != null && time.after(o.getUpdated())) {
						// reload IGD Header
						IGDHdr hdr = new IGDHdr(SB, wellID, interpID, key);
						System.out.println("In IGDHdr.refresh - got new header");
						o.copy(hdr);
					}
					break;
				}
			}
			if (!found) {
				// load IGD Header and add to list
				headers.add(new IGDHdr(SB, wellID, interpID, key));
			}
		}
		// now check that schemeIDs in list are present in keys - if not delete
		if (keys.size() < headers.size()) {
			Iterator<IGDHdr> it = headers.iterator();
			while (it.hasNext()) {
				IGDHdr o = it.next();
				if (keys.contains(o.getSchID()) == false) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Appends to the list without clearing it, one header per row, with no ordering asked of the
	 * query.
	 */
	static void load(SBdb SB, int wellID, int interpID, List<IGDHdr> list)
			throws SQLException, SBException {
		String sql = "SELECT sch_id,source,authorised,comments," +
				Audit.sqlFieldString() +
				" FROM " + SB.DBTableName("IGD_HDR") +
				" WHERE well_id=" + wellID + " AND interp_id=" + interpID;
		Statement stmt = SB.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
		while (rs.next()) {
			int schID = rs.getInt("sch_id");
			String source = rs.getString("source");
			String authorised = rs.getString("authorised");
			String comments = rs.getString("comments");
			Audit audit = new Audit(rs);
			list.add(new IGDHdr(SB, schID, source, authorised, comments, audit));
		}
		stmt.close();
	}

	/**
	 * The inner join keeps only headers whose well has a well_ident and wells row and whose
	 * interpretation exists. Results are sorted by well name, and the statement is closed even if
	 * reading fails.
	 */
	public static List<IGDHdrOcc> getOccs(SBdb db, int schID)
			throws SQLException {
		List<IGDHdrOcc> occs = new LinkedList<>();
		String sql = "SELECT v.well_id, w.well_name, w.well_code, i.descrip, h.comments FROM " +
				db.DBTableName("well_ident") + " v, " +
				db.DBTableName("wells") + " w, " +
				db.DBTableName("igd_hdr") + " h, " +
				db.DBTableName("interp") + " i " +
				"WHERE h.sch_id=" + schID + " " +
				"AND h.well_id=v.well_id " +
				"AND v.well_code=w.well_code " +
				"AND h.interp_id=i.interp_id " +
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
		} finally {
			stmt.close();
		}
		return occs;
	}
}
