/*
 * Models a biostratigraphic comment attached to a top sample, and optionally a base sample, in a
 * well interpretation. It moves the comment between database rows in BCMMNTS, DEX text sections,
 * XML elements, and workspace or database copies. Each factory method (copyToWorkspace,
 * copyToDatabase, parseDEX, parse, load, loadAll) fills the nested Builder and calls build, which
 * checks the model, discipline, analyst and top sample first. Rows are keyed by well,
 * interpretation, top sample ID, discipline and analyst, so store, update, delete and move all
 * match on these fields and update never changes them. The status field records storage state:
 * store inserts only when the comment is NOTSTORED or PARTSTORED, and updateStatus recomputes it
 * against other comments.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import com.valdetix.model3.Discipline;
import model3.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;
import com.valdetix.model3.user.Userdef;

/**
 * Encapsulates a biostratigraphic comment, made by an analyst against a sample in a well interpretation.
 * Always against a top sample, optionally extended down to a base sample.
 * 
 * Stored in the BCMMNTS database table.
 * 
 * Instances are normally created through Biocom.Builder.
 */
public class Biocom implements SbugsStatus, SortEntry, SbugsSampleObject, Comparable, InterpItem {
	// Immutable fields
	final private SBdb sbdb;              // Link to model

	// Fields both for workspace display and database object
	private Discipline discID;         // Discipline that the analyst used - from Discipline
	/**
	 * Part of the row key together with well, interpretation, top sample and discipline;
	 * Builder.build rejects 0.
	 */
	private int analyst;               // User ID of analyst
	private String text;               // The free text content of the biocom
	private String source;

	private Sample topSample;           // Top sample
	/**
	 * Builder-built objects drop a base that is the same object as the top, and getBaseID then
	 * reports 0.
	 */
	private Sample baseSample;          // Base sample: null when top and base are the same
	private Audit audit = new Audit();
	
	// status: storage state of this comment
	Color status = UNKNOWN;

	/**
	 * The target model must be unconnected. Samples are looked up again by ID on the workspace
	 * well, so the copy refers to that well's sample objects rather than the database ones. The
	 * analyst's user record is filled into the workspace before build. The status is STORED
	 * because the source already exists as a database row.
	 */
	static Biocom copyToWorkspace(SBdb ws, Biocom dbBiocom, Well wsWell) throws SQLException, SBException {
		if (ws.isConnected()) {
			throw new IllegalArgumentException("Attempt to copy Biocom to connected workspace");
		}
		Builder builder = Builder.copyOf(dbBiocom, ws);
		builder.audit.fillWorkspace(dbBiocom.sbdb, ws);
		// Syncs for integrity w/ top and base samples on this well
		Sample topSample = wsWell.getSample(dbBiocom.getTopSample().getSampID());
		builder.sample(topSample);
		if (dbBiocom.baseSample != null) {
			Sample baseSample = wsWell.getSample(dbBiocom.getBaseSample().getSampID());
			builder.baseSample(baseSample);
		}
		ws.fillUser(dbBiocom.sbdb, builder.analyst);
		builder.status = Biocom.STORED;
		return builder.build();
	}

	/**
	 * The target must be connected. Each workspace sample is replaced by its link; an unlinked
	 * top, or an unlinked base when one is present, aborts with SBException. The analyst is
	 * converted from the workspace user ID to the linked database user ID. The status is
	 * NOTSTORED, so a later store inserts the row.
	 */
	static Biocom copyToDatabase(Biocom wsBiocom, SBdb db) throws SBException, SQLException {
		if (!db.isConnected()) {
			throw new IllegalArgumentException("Attempt to copy Biocom to unconnected database");
		}
		Builder builder = Builder.copyOf(wsBiocom, db);
		Audit auditDB = new Audit(db, wsBiocom.sbdb, builder.audit);
		builder.audit(auditDB);
		builder.sample(wsBiocom.topSample.link);
		if (builder.topSample == null) {
			throw new SBException("Biocom top sample not linked: " + wsBiocom);
		}
		if (wsBiocom.baseSample != null) {
			builder.baseSample(wsBiocom.baseSample.link);
			if (builder.baseSample == null) {
				throw new SBException("Biocom base sample not linked: " + wsBiocom);
			}
		}
		builder.analyst(wsBiocom.sbdb.getUser(wsBiocom.analyst).getLink().getUsrID());
		builder.status = Biocom.NOTSTORED;
		return builder.build();
	}

	/**
	 * Labels are matched case-insensitively, so the upper-casing has no effect on which branch
	 * runs. Unknown labels are ignored. Sample IDs missing from the well are looked up in dups.
	 * The method returns null when the section has no comment text, so callers must allow for
	 * null.
	 */
	static Biocom parseDEX(DEXFile.DEXsection section, SBdb db, Well well, HashMap<Integer, Sample> dups)
			throws SQLException, SBException {
		int topID = 0, baseID = 0, analyst = 0;
		Discipline discID = null;
		String text = "", value;
		String source = null;
		for (int i = 0; i < section.label.size(); i++) {
			String label = ((String) section.label.get(i)).toUpperCase();
			value = (String) section.value.get(i);
			if (label.equalsIgnoreCase("Discipline")) {
				discID = Discipline.getDisc(value);
			} else if (label.equalsIgnoreCase("Sample ID")) {
				topID = Integer.parseInt(value);
			} else if (label.equalsIgnoreCase("Base Sample ID")) {
				baseID = Integer.parseInt(value);
			} else if (label.equalsIgnoreCase("Analyst")) {
				analyst = db.getAddUserID(value);
			} else if (label.equalsIgnoreCase("Source")) {
				source = value;
			} else if (label.equalsIgnoreCase("Comment")) {
				// Repeated Comment entries are joined with CRLF; for example "Comment = A"
				// followed by "Comment = B" gives "A\r\nB".
				if (text != null && text.length() > 0) {
					text += "\r\n";
					text += value;
				} else {
					text = value;
				}
			}
		}
		// With no Analyst label, the comment is attributed to the model's current user.
		if (analyst == 0) {
			analyst = db.getUserID();
		}
		if (text.isEmpty()) {
			return null;
		}

		Sample sample = well.getSample(topID);
		if (sample == null) {
			// If the ID is in neither the well nor dups, the sample stays null and build throws
			// IllegalStateException.
			sample = dups.get(new Integer(topID));
		}
		Builder builder = new Builder(db, discID, analyst, sample, text);
		builder.source(source);
		// A base ID of 0, or one equal to the top ID, leaves the base unset, matching writeDEX,
		// which omits such a base.
		if (baseID > 0 && baseID != topID) {
			sample = well.getSample(baseID);
			if (sample == null) {
				sample = dups.get(new Integer(baseID));
			}
			if (sample != null) {
				builder.baseSample(sample);
			}
		}
		return builder.build();
	}

	/**
	 * Without a model, this returns the numeric modifier ID. Lookup failures return "Not found: "
	 * plus the ID instead of throwing.
	 */
	public String getModifierAbr() {
		if (sbdb == null) {
			return "" + audit.modifier;
		}
		try {
			return sbdb.getUser(audit.modifier).getAbr();
		} catch (Exception e) {
			return "Not found: " + audit.modifier;
		}
	}

	/*
	 * A sort entry for property list:
	 * Top sample, then disc, then analyst.
	 */
	@Override
	public String getSortEntry() {
		// The result is the top sample's sort entry, then the discipline character, "-", and the
		// analyst abbreviation. If the abbreviation lookup throws, the numeric analyst ID is used
		// instead. compareTo and isFuncEquivalent both rely on this string, so changing it changes
		// ordering and equivalence.
		try {
			return topSample.getSortEntry() + Discipline.getChar(discID) + "-" + getAnalystString();
		} catch (Exception e) {
			e.printStackTrace();
			return topSample.getSortEntry() + Discipline.getChar(discID) + "-" + getAnalyst();
		}
	}

	public Date getModified() {
		if (audit.modified != null) {
			// Returns a new Date so callers cannot alter the audit timestamp.
			return new Date(audit.modified.getTime());
		} else {
			return null;
		}
	}
	
	public Sample getTopSample() {
		return topSample;
	}

	public int getTopID() {
		return topSample.getSampID();
	}

	/**
	 * 0 means there is no base distinct from the top.
	 */
	public int getBaseID() {
		if (baseSample != null) {
			return baseSample.getSampID();
		} else {
			return 0;
		}
	}

	@Override
	public Sample getBaseSample() {
		return baseSample;
	}

	public int getAnalyst() {
		return analyst;
	}

	/**
	 * A positive ID is turned into the user's abbreviation through the model; any other value is
	 * returned as its digits, for example 0 gives "0".
	 */
	public String getAnalystString() throws SQLException, SBException {
		if (analyst > 0) { 						// TODO: 0 as unknown analyst not valid
			return sbdb.getUser(analyst).getAbr();
		} else {
			return "" + analyst;
		}
	}

	public char getDiscID() {
		return Discipline.getChar(discID);
	}

	@Override
	public Discipline getDiscipline() {
		return discID;
	}

	public String getText() {
		return text;
	}

	public String getSource() {
		return source;
	}

	public int getModifier() {
		return audit.modifier;
	}

	/*
	 * Creates a new biostratigraphic comment and stores it immediately.
	 * Top and base sample IDs are passed as params so that the top sample ID
	 *           is stored even when it is a linked sample.
	 * A base sample ID of 0 is stored as the top sample ID.
	 */
	public Biocom(Statement stmt, SBdb sbdb, int wellID, int interpID, char discID, int topSample, int baseSample, int analyst,
			String text, String source) throws SQLException {
		this.sbdb = sbdb;
		this.discID = Discipline.getDisc(discID);
		// Discipline is needed for the key, and store calls discID.getChar, so an unknown
		// character falls back to MICRO instead of staying null.
		if (this.discID == null) {
			System.out.println("WARNING: no discipline found for comment: " + text + ", reset to M");
			this.discID = Discipline.MICRO;
		}													// Disc is part of the key
		if (baseSample == 0) {
			baseSample = topSample;
		}

		this.analyst = analyst;							  // Analyst is part of the key
		this.text = text;
		this.source = source;
		// NOTSTORED makes the store call below insert the row at once.
		status = NOTSTORED;
		store(wellID, interpID, stmt, topSample, baseSample);
	}

	/**
	 * Reads the single BCMMNTS row for this key. If b is null, a new object is returned. Otherwise
	 * b must match on top sample (by reference), discipline and analyst, and only its base, text,
	 * source and audit are overwritten. The text starts as null, so if no row matches, build
	 * replaces it with an empty string.
	 */
	static Biocom load(SBdb sbdb, Well well, int interpID, int sampID, Discipline discID, int analystID, Biocom b)
			throws SQLException, SBException {
		Builder builder = new Builder(sbdb, discID, analystID, well.getSample(sampID), null);
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "SELECT lsamp_id,comments,source," + Audit.sqlFieldString();
		sql += " FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id="
				+ interpID + " AND usamp_id=" + sampID + " AND analyst=" + analystID + " AND disc_id='" + discID.getChar()
				+ "'";

		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		if (rs.next()) {
			int topID = sampID;
			int baseID = rs.getInt("lsamp_id");
			// The table holds the top ID as lsamp_id when there is no distinct base, so equal IDs
			// mean no base.
			if (baseID == topID) {
				baseID = 0; // Reset for duplicate / linked base
			}
			if (baseID > 0) {
				builder.baseSample(well.getSample(baseID));
			}
			builder.comment(rs.getString("comments"));
			builder.source(rs.getString("source"));
			builder.audit(new Audit(rs));
		}
		stmt.close();
		builder.status(STORED);
		if (b == null) {
			return builder.build();
		}
		else if ((b.topSample != builder.topSample) || (b.discID != builder.discID) || (b.analyst != builder.analyst)) {
			throw new SBException( "Attempt to copy fields to unequivalent Biocom object:\n"
					+ "Sample: " + b.topSample + "/" + builder.topSample + ",Disc: "
					+ b.discID + "/" + builder.discID + ",Analyst: " + b.analyst + "/" + builder.analyst);
		} else {
			b.baseSample = builder.baseSample;
			// A null comments column is stored as an empty string on the existing object.
			b.text = (builder.text == null? "" : builder.text);
			b.source = builder.source;
			b.audit = builder.audit;
			return b;
		}
	}

	public Color getStatus() {
		return status;
	}

	public String statusString() {
		return toString();
	}
	
	@Override
	public String toString() {
		// This also sets a null text field to "" as a side effect, not only for the returned
		// string.
		if (text == null) {
			text = "";
		}
		// Each CR and LF becomes '/', so "A\r\nB" is shown as "A//B".
		String strg = text.replace('\n', '/');
		strg = strg.replace('\r', '/');
		return strg;
	}

	void store(int wellID, int interpID) throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		// null is passed when there is no distinct base, so the private store falls back to the
		// top ID.
		store(wellID, interpID, stmt, topSample.getSampID(), (baseSample != null ? baseSample.getSampID() : null));
		stmt.close();
	}

	/**
	 * Returns without writing when there is neither a top ID nor a top sample. For example, topID
	 * 12 with a null baseID and no base sample stores lsamp_id 12. A comment that is already
	 * STORED is not written again.
	 */
	private void store(int wellID, int interpID, Statement stmt, int topID, Integer baseID) throws SQLException {
		if (topID == 0 && topSample == null) {
			return;
		}

		/*
		 * topID of 0 falls back to the top sample's ID.
		 * Base ID null or 0 falls back to the base sample's ID, or else the top ID.
		 */
		if (topID == 0) {
			topID = topSample.getSampID();
		}
		if (baseID == null || baseID == 0) {
			if (baseSample != null) {
				baseID = baseSample.getSampID();
			} else {
				baseID = topID;
			}
		}
		// A partly stored row is deleted first so that the insert below does not clash with the
		// existing key and the full version replaces it.
		if (status == Biocom.PARTSTORED) {
			String sql = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + wellID + " AND usamp_id=" + topID
					+ " AND disc_id='" + discID.getChar() + "' AND analyst=" + analyst + " AND interp_id=" + interpID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			status = NOTSTORED;
		}
		if (status == NOTSTORED || status == PARTSTORED) {
			// audit.sqlInsert must yield its values in the same order as the columns added by
			// Audit.sqlFieldString.
			String sql = "INSERT INTO " + sbdb.DBTableName("BCMMNTS")
					+ " (well_id,usamp_id,lsamp_id,disc_id,analyst,comments,interp_id,source," + Audit.sqlFieldString();
			sql += ") VALUES (" + wellID + "," + topID + "," + baseID + ",'" + discID.getChar() + "'," + analyst + ","
					+ SB.DBString(text) + "," + interpID + "," + SB.DBString(source) + "," + audit.sqlInsert(sbdb, stmt)
					+ ")";
			stmt.executeUpdate(sbdb.modQuery(sql));
			status = STORED;
		}
	}

	/**
	 * Text may only change on a workspace copy; a connected model rejects the call.
	 */
	void setText(String text) throws SQLException, SBException {
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Attempt to set biocom text when database connected - use for workspace only");
		}
		this.text = text;
	}

	/*
	 * Updates mutable fields only:
	 * top, disc and analyst form the key and are not changed
	 */
	void update(Biocom biocom, int wellID, int interpID) throws SQLException, SQLException, SBException {
		Statement stmt = sbdb.getDatabase().createStatement();

		// The modifier is mapped from the workspace user to its linked database user when a link
		// exists; otherwise the current modifier is kept.
		this.audit.modified = biocom.audit.modified;
		Userdef wsUser = biocom.sbdb.getUser(biocom.audit.modifier);
		if (wsUser != null && wsUser.getLink() != null) {
			audit.modifier = wsUser.getLink().getUsrID();
		}
		String baseSampTxt = "";
		// lsamp_id is written only when the incoming comment has a base whose ID differs from this
		// one, so an incoming null base never clears a stored base.
		if (biocom.baseSample != null && biocom.getBaseID() != getBaseID()) {
			baseSampTxt = ",lsamp_id=" + biocom.getBaseID();
		} 

		// The WHERE clause uses this object's key fields, not the argument's, because the key is
		// not updated.
		String sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") 
		+ " SET comments=" + SB.DBString(biocom.text)
		+ ",source=" + SB.DBString(biocom.source)
		+ baseSampTxt
		+ "," + audit.sqlUpdate(sbdb, stmt, true)
		+ " WHERE well_id=" + wellID + " AND usamp_id=" + getTopID()
		+ " AND disc_id='" + discID.getChar() + "' AND analyst=" + analyst
		+ " AND interp_id=" + interpID;
		stmt.executeUpdate(sbdb.modQuery(sql));

		this.text = biocom.text;
		this.source = biocom.source;
		if (!baseSampTxt.isEmpty()) {
			this.baseSample = biocom.baseSample;
		}
		this.status = STORED;
		stmt.close();
	}   

	/**
	 * Copies discipline, text and source only; analyst, samples and audit are left as they are.
	 */
	private void copyPrimitives(Biocom rhs) {
		this.discID = rhs.discID;
		this.text = rhs.text;
		this.source = rhs.source;
	}    

	/**
	 * Delete this biocom from the interpretation, matched on top sample, discipline and analyst
	 * @throws SQLException 
	 */
	void delete(int wellID, int interpID) throws SQLException {
		// The well ID must be at least 1; interpretation ID 0 is accepted.
		if (wellID < 1 || interpID < 0) {
			throw new IllegalArgumentException("Illegal arguments to comment deletion from well: " + wellID + ", interp: " + interpID);
		}
		String sql = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + wellID 
				+ " AND usamp_id=" + getTopID() + " AND disc_id='" + discID.getChar() + "' ";
		sql += "AND analyst=" + analyst + " AND interp_id=" + interpID;   
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		status = NOTSTORED;
	}

	@Override
	public Date getUpdated() {
		return audit.updated;
	}

	/*
	 * Sets the status of this comment by comparing it against the given list of comments:
	 * an equivalent comment marks it stored, partly stored or in conflict.
	 */
	void updateStatus(List comments) throws SQLException, SBException {
		// Starts as NOTSTORED. The first functionally equivalent comment decides the status and
		// ends the loop.
		status = NOTSTORED;
		// The depth is scaled by 100 and rounded, so depths that round to the same hundredth
		// compare equal; for example 1234.567 and 1234.571 both give 123457.
		int nzTD = (int) Math.round(100.0 * topSample.getDepth('M'));
		for (Iterator en = comments.iterator(); en.hasNext();) {
			Biocom comment = (Biocom) en.next();
			// Skipping this object stops a list that contains it from marking it as stored.
			if (comment == this) {
				continue;
			}
			if (isFuncEquivalent(comment)) {

				status = STORED;
				// Compare comment texts
				if (!SB.DBString(text).equalsIgnoreCase(SB.DBString(comment.text))) {
					String s1 = SB.DBString(text);
					String s2 = SB.DBString(comment.text);
					if (s1.startsWith(s2.substring(0, s2.length() - 1))) {
						status = PARTSTORED; // left over partial
					} else {
						status = CONFLICT;
					}
				}

				// Later checks overwrite earlier results, so the last one to fire wins. For
				// example, a text CONFLICT followed by a source missing on the other comment ends
				// as PARTSTORED.
				if (source != null) {
					if (comment.source == null) {
						status = PARTSTORED;
					} else if (!source.equals(comment.source)) {
						status = CONFLICT;
					}
				}
				// The base is compared only when this comment has a base that is not equivalent to
				// its top; a missing base on the other comment counts as partly stored.
				if (baseSample != null && !baseSample.isFuncEquivalent(topSample)) {
					if (comment.baseSample != null) {
						if (!baseSample.isFuncEquivalent(comment.baseSample)) {
							status = CONFLICT;
						}
					} else {
						status = PARTSTORED;
					}
				}
				break;
			}
			// A comment that is not equivalent but has the same discipline and analyst conflicts
			// when its rounded top depth equals this one's and its sample type is the same.
			if (discID == comment.discID && this.getAnalystString().equals(comment.getAnalystString())) {
				int cTD = (int) Math.round(100.0 * comment.topSample.getDepth('M'));
				int cBD = cTD;
				if (comment.baseSample != null) {
					cBD = (int) Math.round(100.0 * comment.baseSample.getDepth('M'));
				}
				if (nzTD == cTD) {
					if (comment.topSample.getType() == topSample.getType()) {
						status = CONFLICT; //  Same depth and sample type
					}
				}
				// Only a conflict ends the scan early; otherwise the remaining comments are still
				// checked.
				if (status == CONFLICT) {
					break;
				}
			}
		}
	}

	/** 
	 * Writes this comment as a DEX section; each line of the comment text
	 * becomes a separate "Comment = " entry.
	 */
	void writeDEX(FileWriter out, String eol) throws IOException, SBException, SQLException {
		out.write("[BIOSTRATIGRAPHIC COMMENT " + topSample.toString() + "]" + eol);
		out.write("Discipline = " + discID.getNoun() + eol);
		out.write("Sample ID = " + topSample.getSampID() + eol);
		// A base with the top's ID is omitted, and parseDEX ignores such a base when reading it
		// back.
		if (baseSample != null && baseSample.getSampID() != topSample.getSampID()) {
			out.write("Base Sample ID = " + baseSample.getSampID() + eol);
		}
		// The analyst is written as an abbreviation, which parseDEX resolves back through
		// getAddUserID.
		if (analyst > 0) {
			out.write("Analyst = " + sbdb.getUser(analyst).getAbr() + eol);
		}
		if (source != null && source.length() > 0) {
			out.write("Source = " + source + eol);
		}
		// The tokenizer treats CR and LF as delimiters and skips empty tokens, so blank lines are
		// dropped; "A\r\n\r\nB" becomes two Comment entries.
		StringTokenizer tok = new StringTokenizer(text, "\n\r");
		while (tok.hasMoreTokens()) {
			out.write("Comment = " + tok.nextToken() + eol);
		}
		out.write(eol);
	}
	
	/**
	 * Writes the element at the given indent, with the top depth in the requested units to two
	 * decimals. Returns the user IDs it references, namely a positive analyst plus those returned
	 * by the audit. Unlike DEX output, the analyst is written as a numeric ID.
	 */
	@Override
	public LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();

		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1 + "<BiostratigraphicComment Depth=\"" + SB.getDepthString(topSample.getDepth(), units, 2) + "\">\n");
		String ind = SB.getXMLIndent(indent + 3);
		
		// The top sample ID is written only when it is positive.
		if (topSample.getSampID() > 0) {
			out.write(ind + "<TopSampleID>" + topSample.getSampID() + "</TopSampleID>\n");
		}	
		if (baseSample != null && baseSample.getSampID() != topSample.getSampID()) {
			out.write(ind + "<BaseSampleID>" + baseSample.getSampID() + "</BaseSampleID>\n");
		}
		out.write(ind + "<DisciplineID>" + discID.getChar() + "</DisciplineID>\n");

		if (analyst > 0) {
			out.write(ind + "<Analyst>" + analyst + "</Analyst>\n");
			userIDs.add(analyst);
		}

		if (source != null && source.length() > 0) {
			out.write(ind + "<Source>" + SB.getXMLstring(source) + "</Source>\n");
		}
		StringTokenizer tok = new StringTokenizer(text, "\n\r");
		while (tok.hasMoreTokens()) {
			out.write(ind + "<Comment>" + SB.getXMLstring(tok.nextToken()) + "</Comment>\n");
		}
		
		userIDs.addAll(audit.writeXML(out, indent));
		out.write(ind1 + "</BiostratigraphicComment>\n");

		return userIDs;
	}
	

	/**
	 * DisciplineID is required; without it the method throws SBException. The comment's data type
	 * is added to dataTypes. A missing Analyst leaves the analyst at 0, and a missing TopSampleID
	 * leaves the top null, so build then throws IllegalStateException. The result is NOTSTORED.
	 */
	static Biocom parse(SBdb db, Well well, Element xml, Set<Integer> dataTypes) throws SQLException, SBException, ParseException {
		Discipline discID;
		int analyst = 0;
		Sample topSample = null;
		
		String strg;
		if ((strg = xml.getChildTextNormalize("DisciplineID")) != null && !strg.isEmpty()) {
			discID = Discipline.getDisc(strg);
			dataTypes.add(SBdb.did2comType(discID.getChar()));
			if ((strg = xml.getChildTextNormalize("Analyst")) != null) {
				analyst =  Integer.parseInt(strg);
				// An analyst ID that is not in the model is rejected instead of being stored.
				if (db.getUser(analyst) == null) {
					throw new SBException("Cannot find user ID in Biostrat Comment");
				}
			}
			if ((strg = xml.getChildTextNormalize("TopSampleID")) != null) {
				int sampID = Integer.parseInt(strg);
				topSample = well.getSample(sampID, true);
				if (topSample == null) {
					throw new SBException("Cannot find Top Sample in Biostrat Comment for ID: " + sampID); 
				}
			}

			Builder builder = new Builder(db, discID, analyst, topSample, "");
			if ((strg = xml.getChildTextNormalize("BaseSampleID")) != null) {
				int sampID = Integer.parseInt(strg);
				builder.baseSample(well.getSample(sampID, true));
				if (builder.baseSample == null) {
					throw new SBException("Cannot find Base Sample in Biostrat Comment for ID: " + sampID); 
				}
			}
			if ((strg = xml.getChildTextNormalize("Source")) != null) {
				builder.source(strg);
			}
			String text = null;
			// Comment elements are joined with CRLF, with no separator while the text is still
			// empty: children "A","B" give "A\r\nB", and children "","B" give "B".
			for (Iterator it = xml.getChildren("Comment").iterator(); it.hasNext();) {
				Element el = (Element)it.next();
				if (text == null) {
					text = "";
				} else if (text.length() > 0) {
					text += "\r\n";
				}
				if ((strg = el.getText()) != null) {
					text += strg;
				}
			}
			builder.comment(text);
			Element el = xml.getChild("Audit");
			if (el != null) {
				builder.audit(new Audit(db, el));
			} else {
				// Without an Audit element, the Builder keeps its default Audit.
				System.out.println("Warning: no audit info for biocom: " + text);
			}
			builder.status = NOTSTORED;
			return builder.build();
		} else {
			throw new SBException("Discipline missing in Biostatigraphic Comment");
		}
	}

	/**
	 * Load all Biocom objects into their well interpretations
	 * @return number of comments inserted
	 */
	static int loadAll(SBdb sbdb, HashMap<Integer, Well> wells, HashMap<Integer, InterpHdr> interpHdrs)
			throws SQLException, SBException {
		int nInserted = 0;

		String sql =  "SELECT well_id,interp_id,usamp_id,lsamp_id,disc_id,analyst,comments,source," +
				Audit.sqlFieldString();
		sql += " FROM " + sbdb.DBTableName("BCMMNTS");
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int wellID = rs.getInt("well_id");
				int interpID = rs.getInt("interp_id");
				int topID = rs.getInt("usamp_id");
				int baseID = rs.getInt("lsamp_id");
				Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
				// The table holds the top ID as lsamp_id when there is no distinct base.
				if (baseID == topID) {
					baseID = 0; // Reset for duplicate / linked base
				}

				int analyst = rs.getInt("analyst");
				String text = rs.getString("comments");
				if (text == null) {
					text = "";
				}
				Well well = wells.get(wellID);
				if (well == null) {
					System.out.println("Null well ID for comment: "+discID + "," +analyst + "," +topID + "," +wellID);
					continue;
				}

				well.loadInterps();
				WellInterp interp = well.getAddInterp(interpID, interpHdrs);
				Sample topSample = well.getSample(topID);
				Builder builder = new Builder(sbdb, discID, analyst, topSample, text);
				builder.baseSample(well.getSample(baseID));
				builder.source = rs.getString("source");
				builder.audit = new Audit(rs);
				builder.status = STORED;

				interp.insertBiocom(builder.build());
				nInserted++;
			}
		} finally {
			stmt.close();
		}
		return nInserted;
	}

	/**
	 * Move this comment from one interp to another:
	 * All we need to do is change the interp ID
	 * @param wellID
	 * @param interpID
	 * @param newInterpID 
	 */
	@Override
	public void move( int wellID, int interpID, int newInterpID) throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		// The WHERE clause matches on the old interpretation ID, and the audit fields are produced
		// from this copy, not from the live audit.
		Audit tempAudit = new Audit(audit);
		String sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") 
		+ " SET interp_id=" + newInterpID
		+ "," + tempAudit.sqlUpdate(sbdb, stmt, true)
		+ " WHERE well_id=" + wellID + " AND usamp_id=" +  getTopID()
		+ " AND interp_id=" + interpID
		+ " AND disc_id=" + SB.DBChar(discID.getChar())
		+ " AND analyst=" + analyst;
		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally {
			stmt.close();
		}
		// only adopt the updated audit info once the update has succeeded
		audit = tempAudit;
	}

	/**
	 * The top and base are each replaced independently when they are the donor object (compared by
	 * reference). The method returns true if either changed.
	 */
	@Override
	public boolean mergeSamples(Sample donor, Sample target) {
		boolean hasChanged = false;

		if (topSample == donor) {
			topSample = target;
			hasChanged = true;
		}
		if (baseSample == donor) {
			baseSample = target;
			hasChanged = true;
		}

		return hasChanged;
	}

	/**
	 * Equal sort entries are enough. Otherwise a Biocom is equivalent when its top sample is
	 * functionally equivalent, its discipline is the same object and its analyst string matches.
	 * Any other entry type gives false.
	 */
	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SQLException, SBException {
		if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
			return true;
		}
		if (e instanceof Biocom) {
			Biocom comp = (Biocom)e;
			return (topSample.isFuncEquivalent(comp.topSample) 
					&& discID == comp.getDiscipline() && this.getAnalystString().equals(comp.getAnalystString()));
		}
		else {
			return false;
		}
	}

	@Override
	public Sample getSample() {
		return getTopSample();
	}
	
	/**
	 * Only used on workspace (non-connected) object
	 */
	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// Only workspace objects may change analyst. Both the analyst field and the audit's
		// analyst take the new user's ID.
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for biocom: " + this);
		}
		this.analyst = analyst.getUsrID();
		audit.setAnalyst(analyst.getUsrID());
	}
	
	/**
	 * Private: instances are created through Biocom.Builder
	 */
	private Biocom(Builder builder) {
		sbdb = builder.sbdb;
		this.discID =  builder.discID;
		this.analyst = builder.analyst;
		this.topSample = builder.topSample;
		this.text = builder.text;
		this.source = builder.source;
		if (builder.baseSample != builder.topSample) {
			this.baseSample = builder.baseSample;		// Only store base sample when distinct from top
		}
		this.audit = builder.audit;

		// build has already turned UNKNOWN into NOTSTORED.
		this.status = builder.status;
	}

	/**
	 * A non-Biocom argument returns 0, so it sorts as equal to this comment.
	 */
	@Override
	public int compareTo(Object t) {
		if (!(t instanceof Biocom)) {
			return 0;
		}
		return (getSortEntry().compareTo(((Biocom)t).getSortEntry()));
	}

	@Override
	public int getSchID() {
		return 0;
	}

	@Override
	public void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException,
			SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getItemDesc() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getItemDescPlural() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Builder for Biocom objects.
	 */
	public static class Builder {
		private final SBdb sbdb;

		// Fields both for workspace display and database object
		private final Discipline discID;         // Discipline that the analyst used - from Discipline
		/**
		 * Must be nonzero by the time build is called.
		 */
		private int analyst;               // User ID of analyst
		private Sample topSample;          // Top sample
		private String text;               // The free text content of the biocom
		private String source;

		private Sample baseSample = null;  // Base sample: optional if top and base the same 
		private Audit audit = new Audit();

		// status: UNKNOWN becomes NOTSTORED on build
		private Color status = SbugsStatus.UNKNOWN;

		/**
		 * text may be null here; build replaces a null or empty text with "".
		 */
		public Builder(SBdb sbdb, Discipline discID, int analyst, Sample topSample, String text) {
			this.sbdb = sbdb;
			this.discID = discID;
			this.analyst = analyst;
			this.topSample = topSample;
			this.text = text;
		}

		/**
		 * The new model replaces the source's model, but samples, analyst ID and base still refer
		 * to the source's objects and IDs, so copyToWorkspace and copyToDatabase remap them
		 * afterwards.
		 */
		public static Builder copyOf(Biocom biocom, SBdb sbdb) {
			Builder builder = new Builder(sbdb, biocom.discID, biocom.analyst,biocom.topSample, biocom.text);
			builder.source(biocom.source)
			.baseSample(biocom.baseSample);
			builder.audit = new Audit(biocom.audit);
			return builder;
		}

		public final Builder analyst(int analyst) {
			this.analyst = analyst;
			return this;
		}

		public final Builder source(String source) {
			this.source = source;
			return this;
		}

		public final Builder sample(Sample sample) {
			this.topSample = sample;
			return this;
		}

		public final Builder baseSample(Sample baseSample) {
			this.baseSample = baseSample;
			return this;
		}

		public final Builder audit(Audit audit) {
			this.audit = audit;
			return this;
		}

		public final Builder status(Color status) {
			this.status = status;
			return this;
		}

		/**
		 * Sets the text directly, without the trimming and joining done by appendComment.
		 */
		final Builder comment(String comment) {
			this.text = comment;
			return this;
		}

		// appends to the text, with a "; " delimiter when text already present
		public Builder appendComment(String comment) {
			// text must not be null here. For example, "A" followed by appendComment("  B ") gives
			// "A; B".
			if (!text.isEmpty()) {
				text += "; ";
			}
			text += comment.trim();
			return this;
		}

		/**
		 * The checks run in this order: model, text, discipline, analyst, top sample. Empty text
		 * only produces a warning and is stored as "", while the other checks throw
		 * IllegalStateException. An UNKNOWN status becomes NOTSTORED.
		 */
		Biocom build() {
			if (sbdb == null) {
				throw new IllegalStateException("Attempt to build Biocom with null data model");
			}
			if (text == null || text.isEmpty()) {
				System.out.println("WARNING: building Biocom with no comment");
				text = "";
			}
			if (discID == null) {
				throw new IllegalStateException("Attempt to build Biocom with no discipline");
			}
			if (analyst == 0) {
				throw new IllegalStateException("Attempt to build Biocom with no analyst");
			}	
			if (topSample == null) {
				throw new IllegalStateException("Attempt to build Biocom with no sample");
			}
			if (status == SbugsStatus.UNKNOWN) {
				status = SbugsStatus.NOTSTORED;
			}		
			return new Biocom(this);
		}

		/**
		 * Builds the comment and inserts its row at once. The status is forced to NOTSTORED so
		 * store always inserts, even if the Builder was given STORED. The assert runs only when
		 * assertions are enabled.
		 */
		Biocom build(int wellID, int interpID) throws SQLException {
			assert sbdb.getDatabase() != null;
			Biocom comment = build();
			comment.status = SbugsStatus.NOTSTORED;
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				// A null base ID makes store fall back to the top ID for lsamp_id.
				comment.store(wellID, interpID, stmt, comment.topSample.getSampID(), (comment.baseSample != null ? comment.baseSample.getSampID() : null));
			}
			return comment;
		}

		public int getAnalyst() {
			return analyst;
		}

		public char getDiscID() {
			return discID.getChar();
		}

		public Discipline getDiscipline() {
			return discID;
		}

		public Sample getTopSample() {
			return topSample;
		}

		public Sample getBaseSample() {
			return baseSample;
		}

		public String getText() {
			return text;
		}

	}

}
