/*
 * Holds one wireline log curve as a list of depth/value pairs plus its curve id, log abbreviation,
 * mnemonic, source file name and comments. top and base are kept as the smallest and largest depth
 * in the trace. A curve is built from the LOG_TRACE rows of a stored curve, from one column of a
 * LogFile, from XML through parseXML, or as a copy. store writes the LOG_CURVE header and all
 * trace rows under a fresh curve id, while delete and deleteRows remove rows again. writeXML and
 * parseXML share one WirelineLog layout, and getSortEntry builds a key from the linked
 * abbreviation and the depth range.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;

public class Curve implements SortEntry {
	private final SBdb db;

	/**
	 * One sample. For curves built from a LogFile the depth is in metres, because that constructor
	 * converts each depth.
	 */
	public static class CurveValue {
		double depth;
		double value;

		public double getDepth() {
			return depth;
		}
	
		public double getValue() {
			return value;
		}
	}

	private List<CurveValue> trace = new LinkedList<CurveValue>();
	/**
	 * For a curve built from a LogFile this stays 0 until store assigns one, and delete rejects
	 * values of 0 or below.
	 */
	private int curveID;
	private final String abr;
	private final String mnem;
	private Double top;
	private Double base;
	private String fileName;
	private Audit audit;
	private String comments;

	/**
	 * Rows come back in depth order, and top and base are tracked while reading.
	 */
	Curve(SBdb db, int curveID, String abr, String curveMnem, String fileName, String comments, Audit audit) throws SQLException {
		this.db = db;

		this.curveID = curveID;
		this.abr = abr;
		this.mnem = curveMnem;
		this.fileName = fileName;
		this.comments = comments;
		this.audit = audit;

		String sql = "SELECT depth, trace_value FROM " + db.DBTableName("LOG_TRACE") + " WHERE curve_id=" + curveID
				+ " ORDER BY depth";

		try (Statement stmt = db.getDatabase().createStatement();) {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				CurveValue value = new CurveValue();
				value.depth = rs.getDouble("depth");
				if ((this.top == null) || (this.top > value.depth))
					this.top = Double.valueOf(value.depth);
				if ((this.base == null) || (this.base < value.depth))
					this.base = Double.valueOf(value.depth);
				value.value = rs.getDouble("trace_value");
				this.trace.add(value);
			}
		}
	}

	/**
	 * Deep-copies the trace. When copying into another db, and the source db's LogDef for this
	 * abbreviation has a link, the linked abbreviation is used instead. audit is not copied and
	 * stays null.
	 */
	public Curve(SBdb db, Curve curve) throws SQLException {
		this.db = db;

		if ((db != curve.db) && (curve.db != null)
				&& (curve.db.getLogDef(curve.abr).getLink() != null))
			this.abr = curve.db.getLogDef(curve.abr).getLink().getAbr();
		else {
			this.abr = curve.abr;
		}
		this.curveID = curve.curveID;

		this.trace = new LinkedList<CurveValue>();
		for (CurveValue value : curve.trace) {
			CurveValue newValue = new CurveValue();
			newValue.depth = value.depth;
			newValue.value = value.value;
			this.trace.add(newValue);
		}

		this.top = curve.top;
		this.base = curve.base;
		this.mnem = curve.mnem;
		this.fileName = curve.fileName;
		this.comments = curve.comments;
	}

	public List<CurveValue> getTrace() {
		return trace;
	}

	/**
	 * Builds the trace from column nCurve of the file's records; curveID stays 0.
	 */
	public Curve(SBdb db, LogFile file, char units, LogDef logDef, int nCurve, float depthFilter, char sectionType,
			String comments) throws FileNotFoundException, IOException {
		this.db = db;
		this.abr = logDef.toString();
		this.mnem = file.getMnem(nCurve);
		this.fileName = file.getPath();
		this.comments = comments;

		double lastDepth = 0.0D;
		CurveValue lastValue = null;

		for (Iterator<LogFile.LogValue> it = file.getRecords().iterator(); it.hasNext();) {
			LogFile.LogValue logFileValue = (LogFile.LogValue) it.next();

			double depth = logFileValue.depth;

			// A record is taken only when its raw depth, in file units, differs from the last
			// taken one by more than depthFilter. lastDepth starts at 0, so with a filter of 0.1 a
			// first record at 0.05 is skipped.
			if (Math.abs(depth - lastDepth) > depthFilter) 
			{
				CurveValue value = new CurveValue();

				value.depth = DepthUtils.convToM(depth, units, sectionType);
				value.value = logFileValue.values[nCurve];
				// values equal to the file's null marker are not stored
				if (Math.abs(value.value - file.nullValue) > 0.001D) {
					// A sample shallower than the previous taken one goes to the front, so a file
					// read bottom up (100, 99.5, 99) ends as 99, 99.5, 100. lastValue also follows
					// samples that were dropped as null.
					if ((lastValue == null) || (value.depth >= lastValue.depth))
						this.trace.add(value);
					else {
						this.trace.add(0, value);
					}

					if ((this.top == null) || (value.depth < this.top.doubleValue()))
						this.top = Double.valueOf(value.depth);
					if ((this.base == null) || (value.depth > this.base.doubleValue()))
						this.base = Double.valueOf(value.depth);
				}
				lastDepth = depth;
				lastValue = value;
			}
		}
	}

	/**
	 * Always takes a new curve id and audit, so storing twice writes a second curve. The header
	 * row is inserted before the trace rows, which go in one batch.
	 */
	void store(SBdb db, int wellID) throws SQLException, SBException {
		this.audit = new Audit();
		this.curveID = db.nextControl("LOG_CURVE", "CURVE_ID");

		Statement stmt = db.getDatabase().createStatement();
		String sql = "INSERT INTO " + db.DBTableName("LOG_CURVE") + " (curve_id,well_id,abr,curve_mnem,filename,comments,"
				+ Audit.sqlFieldString() + ") VALUES (" + this.curveID + "," + wellID + ","
				+ SB.DBString(this.abr) + "," + SB.DBString(this.mnem) + ","
				+ SB.DBString(this.fileName) + "," + SB.DBString(this.comments) + ","
				+ this.audit.sqlInsert(db, stmt) + ")";
		try {
			stmt.executeUpdate(db.modQuery(sql));
		} finally {
			stmt.close();
		}
		sql = "INSERT INTO " + db.DBTableName("LOG_TRACE") + " (curve_id, depth, trace_value) VALUES (" + this.curveID
				+ ",?,?)";
		try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql));) {
			for (Iterator<CurveValue> it = this.trace.iterator(); it.hasNext();) {
				Curve.CurveValue value = (Curve.CurveValue) it.next();

				pStmt.setDouble(1, value.depth);
				pStmt.setDouble(2, value.value);
				pStmt.addBatch();
			}

			int[] affectedRows = pStmt.executeBatch();
			int nInserted = 0;
			int nError = 0;
			int nNoInfo = 0;
			// -3 is Statement.EXECUTE_FAILED; 0 and SUCCESS_NO_INFO (-2) fall into the no-info
			// count.
			for (int row : affectedRows) {
				if (row > 0)
					nInserted++;
				else if (row == -3)
					nError++;
				else {
					nNoInfo++;
				}

			}

			System.out.println("Number of rows affected: " + affectedRows.length + ", Inserted: " + nInserted
					+ ", Error: " + nError + ", No Info: " + nNoInfo);
			// Throws only when every row failed. An empty trace gives 0 == 0 and throws as well,
			// after the header row is already in LOG_CURVE.
			if (nError == affectedRows.length)
				throw new SBException("Database error: no log_curve values saved");
		}
	}

	/**
	 * Trace rows are deleted before the header row.
	 */
	void delete(SBdb db) throws SQLException {
		if (this.curveID <= 0) {
			throw new IllegalStateException("Invalid curve ID: " + this.curveID);
		}

		Statement stmt = db.getDatabase().createStatement();
		String sql = "DELETE FROM " + db.DBTableName("LOG_TRACE") + " WHERE curve_id=" + this.curveID;

		try {
			stmt.executeUpdate(db.modQuery(sql));
			sql = "DELETE FROM " + db.DBTableName("LOG_CURVE") + " WHERE curve_id=" + this.curveID;
			stmt.executeUpdate(db.modQuery(sql));
		} finally {
			stmt.close();
		}
	}

	/**
	 * Each database delete covers stored depths strictly within 0.01 of the value, so neighbouring
	 * rows that close are removed too. The in-memory removal uses CurveValue identity, since that
	 * class has no equals of its own. The depth range is then recomputed.
	 */
	void deleteRows(SBdb db, Collection<CurveValue> toDelete) throws SQLException {
		

		try (Statement stmt = db.getDatabase().createStatement();) {
			for (Curve.CurveValue curveValue : toDelete) {
				String sql = "DELETE FROM " + db.DBTableName("LOG_TRACE") + " WHERE curve_id=" + this.curveID
						+ " AND depth > " + (curveValue.depth - 0.01D) + " AND depth < " + (curveValue.depth + 0.01D);
				stmt.executeUpdate(db.modQuery(sql));
			}

		}

		this.trace.removeAll(toDelete);

		setDepthRange();
	}

	/**
	 * Recomputes top and base from the trace; both end as null for an empty trace.
	 */
	private void setDepthRange() {
		this.base = null;
		this.top = null;
		for (CurveValue value : this.trace) {
			if ((this.top == null) || (value.depth < this.top.doubleValue()))
				this.top = Double.valueOf(value.depth);
			if ((this.base != null) && (value.depth <= this.base.doubleValue()))
				continue;
			this.base = Double.valueOf(value.depth);
		}
	}

	public Double getTopDepth() {
		return top;
	}

	public Double getBaseDepth() {
		return base;
	}

	public String getAbr() {
		return abr;
	}

	public String getMnem() {
		return mnem;
	}

	public String getFilename() {
		return fileName;
	}

	public String getComments() {
		return comments;
	}

	int getID() {
		return this.curveID;
	}

	/**
	 * Makes no database call when SB.equal finds the text unchanged. The field changes only after
	 * the update succeeds.
	 */
	void updateComments(String newComments, SBdb sbdb) throws SQLException {
		if (SB.equal(newComments, this.comments)) {
			return;
		}
		String sql = "UPDATE " + sbdb.DBTableName("LOG_CURVE") + " set comments=" + 
				SB.DBString(newComments)
				+ " WHERE curve_id=" + this.curveID;
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}

		this.comments = newComments;
	}
	
	/**
	 * Writes what parseXML reads back: the LogDef attribute, CurveID, Mnemonic, an optional
	 * Comments element and one Row per sample with values in Double.toString form.
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException {
		String ind1 = SB.getXMLIndent(indent);
		
		out.write(ind1 + "<WirelineLog LogDef=\"" + this.abr + "\">\n");

		String ind = SB.getXMLIndent(indent + 3);
		out.write(ind + "<CurveID>" + this.curveID + "</CurveID>\n");
		out.write(ind + "<Mnemonic>" + SB.getXMLstring(this.mnem) + "</Mnemonic>\n");
		if ((this.comments != null) && (!this.comments.isEmpty())) {
			out.write(ind + "<Comments>" + SB.getXMLstring(this.comments) + "</Comments>\n");
		}
		String rowString = String.valueOf(ind) + "<Row Depth=\"%s\" Value=\"%s\"/>\n";
		for (CurveValue row : this.trace) {
			out.write(String.format(rowString, new Object[] { Double.valueOf(row.depth),
					Double.valueOf(row.value) }));
		}

		out.write(ind1 + "</WirelineLog>\n");
	}

	// Only used by Curve.parseXML
	private Curve(SBdb db, String abr, String mnem) {
		this.db = db;
		this.abr = abr;
		this.mnem = mnem;
	}

	/**
	 * Expects a db that is not connected. CurveID must be present and numeric or parseInt throws,
	 * and top and base are set from the parsed rows.
	 */
	static Curve parseXML(SBdb db, Element el) {
		assert (!db.isConnected());

		Curve curve = new Curve(db, el.getAttributeValue("LogDef"), el.getChildText("Mnemonic"));
		String strg;
		if ((strg = el.getChildText("Comments")) != null)
			curve.comments = strg;
		curve.curveID = Integer.parseInt(el.getChildText("CurveID"));

		for (Element row : el.getChildren("Row")) {
			CurveValue value = new CurveValue();

			value.depth = Double.parseDouble(row.getAttributeValue("Depth"));
			if ((curve.top == null) || (curve.top > value.depth))
				curve.top = Double.valueOf(value.depth);
			if ((curve.base == null) || (curve.base < value.depth))
				curve.base = Double.valueOf(value.depth);
			value.value = Double.parseDouble(row.getAttributeValue("Value"));

			curve.trace.add(value);
		}

		return curve;
	}

	/**
	 * The key is the linked abbreviation plus top and base in thousandths, each left-padded to
	 * seven characters. Top 1234.5678 and base 12.5 give abr + "1234567-  12500", and a missing
	 * bound counts as 0.
	 */
	public String getSortEntry() {
		String topString = "" + ((this.top != null) ? (int) (this.top.doubleValue() * 1000.0D) : 0);
		while (topString.length() < 7) {
			topString = " " + topString;
		}
		String baseString = "" + ((this.base != null) ? (int) (this.base.doubleValue() * 1000.0D) : 0);
		while (baseString.length() < 7) {
			baseString = " " + baseString;
		}
		return getLinkAbr() + topString + "-" + baseString;
	}

	/**
	 * Uses the abbreviation of the linked LogDef when there is one, so linked curves share a sort
	 * key.
	 */
	private String getLinkAbr() {
		try {
			String s;
			if (db.getLogDef(abr).getLink() != null)
				s = db.getLogDef(abr).getLink().getAbr();
			else
				s = abr;
			return s;
		} catch (SQLException sql) {
			throw new IllegalStateException("LogDefs not loaded", sql);
		}
	}

	/**
	 * Two entries are equivalent when their sort keys match, meaning the same linked abbreviation
	 * and the same range in thousandths.
	 */
	public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
		return e.getSortEntry().equals(getSortEntry());
	}

	/**
	 * The depth range is appended only when both bounds are set.
	 */
	public String toString(char units, char sectionType) {
		String name = getLinkAbr();
		if ((this.top != null) && (this.base != null)) {
			name = name + " (" + SB.getDepthString(this.top.doubleValue(), units, 2, sectionType).trim()
					+ " - " + SB.getDepthString(this.base.doubleValue(), units, 2, sectionType).trim()
					+ ")";
		}
		return name;
	}
}
