/*
 * Represents one analyst suite header, a row of ANALY_HDR keyed by well_id and analy_id, together
 * with the database or workspace it lives in. Headers are built by reading rows (one at a time or
 * all for a well), by inserting a new row through store, by parsing XML, or by copyToWorkspace,
 * which copies a main-database header into a disconnected workspace and keeps a link to it.
 * refresh keeps a caller's list in step with the table by comparing audit update times. Methods
 * that write SQL change the in-memory fields and Audit only after the statement succeeds, while
 * the plain setters are refused on a connected database. updateStatus matches headers by their
 * sort entry and merges scheme differences into a status colour.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import util.ColourUtils;
import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBPrivilegeException;
import util.SortEntry;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Analyst sample suite header.  Allow links between workspace and main database.
 */
@SuppressWarnings("javadoc")
public class AnalystHeader implements SortEntry, SbugsStatus
	{
	/**
	 * All user, scheme and SQL lookups go through this; its isConnected result decides whether the
	 * plain setters may change fields.
	 */
	private final  SBdb dm;

	/**
	 * Together with the well ID it keys the row; final, so each constructor assigns it once.
	 */
	private final int analyID;
	/**
	 * User ID resolved through dm; checkFields requires it to be above zero.
	 */
	private int analyst;
	private Discipline discID;
	private int analyNumber;
	private Date from, to;
	private String comments;
	/**
	 * Null when the depth column is NULL or the XML has no depth.
	 */
	private Double depthFrom,depthTo;

	/**
	 * Scheme IDs of zero or less mean none, and store and update write NULL for them; updateStatus
	 * may set envSchID to -1.
	 */
	private int envSchID = 0;
	private int abnSchID = 0;

	/**
	 * When null, getColour falls back to the analyst's user colour.
	 */
	private Color colour= null;

	/**
	 * Replaced by an updated copy after each successful write, so a failed statement leaves it as
	 * it was.
	 */
	private Audit audit = new Audit();
	/**
	 * Set only by copyToWorkspace, to the main-database header that this workspace copy came from.
	 */
	private AnalystHeader link = null;

	public int getAnalyNumber()
		{
		return analyNumber;
		}

	public int getAnalyID()
		{
		return analyID;
		}

	public String getAnalyst() throws SQLException
		{
		// Returns the user's abbreviation, or an empty string when there is no analyst or the user
		// is not found.
		if (analyst > 0)
			{
			Userdef user = dm.getUser(analyst);
			if (user != null)
				return user.getAbr();
			}
		return "";
		}

	@Override
	public String toString()
		{
		// With a known analyst this gives abbreviation and suite number, e.g. "ABC/3"; otherwise
		// the default Object text, with any lookup error message appended.
		String strg = super.toString();
		if (analyst > 0)
			{
			try
				{
				Userdef user = dm.getUser(analyst);
				if (user == null)
					return strg;
				return user.getAbr() + '/' + analyNumber;
				}

			catch (Exception ex)
				{
				strg += ex.getMessage();
				}
			}
		return strg;
		}

	public String getAnalystv18() throws SQLException, SBException
		{
		if (analyst > 0)
			{
			Userdef user = dm.getUser(analyst);
			if (user != null)
				return user.getAbr() + (analyNumber > 1 ? analyNumber : "");
			}
		return "";
		}

	public int getAnalystUsrid()
		{
		return analyst;
		}

	public AnalystHeader getLink()
		{
		return link;
		}

	public Color getColour() throws SQLException
		{
		if (colour == null)
			return dm.getUser(analyst).getColour();
		return colour;
		}
	public char getDiscID()
		{
		return discID.getChar();
		}
	public Discipline getDiscipline()
		{
		return discID;
		}
	public Date getDateFrom()
		{
		return from;
		}
	public Date getDateTo()
		{
		return to;
		}
	public Double getDepthFrom()
		{
		return depthFrom;
		}
	public Double getDepthTo()
		{
		return depthTo;
		}
	public String getComments()
		{
		return comments;
		}
	public int getEnvSchID()
		{
		return envSchID;
		}
	public int getAbnSchID()
		{
		return abnSchID;
		}
	Date getUpdated()
		{
		// Used by refresh to decide whether the database row is newer than this instance.
		return audit.updated;
		}

	/** Throws exception for internal inconsistency */
	private void checkFields()
		{
		// Run after the fields are filled by every path that returns a header; a null discipline
		// or an analyst or suite number of zero or below throws IllegalStateException.
		if (dm == null)
			throw new IllegalStateException("Attempt to create AnalystHeader with null data model");
		if (discID == null)
			throw new IllegalStateException("Attempt to create AnalystHeader with null Discipline");
		if (analyst <= 0)
			throw new IllegalStateException("Attempt to create AnalystHeader with illegal analyst: " + analyst);
		if (analyNumber <= 0)
			throw new IllegalStateException("Attempt to create AnalystHeader with illegal suite no.:" + analyNumber);
		}

	/** For copies only */
	private AnalystHeader(SBdb dm, int analyID)
		{
		// Leaves every other field at its default, so callers must fill them and then call
		// checkFields.
		this.dm = dm;
		this.analyID = analyID;
		}
	/** Copy an analyst header from the main database into the workspace.
	 * The analysis ID of the original is kept.
	 * @param ws        Workspace to fill
	 * @param dbHdr      Original header from the main database
	 * @return          Copy in the workspace
	 * @throws SQLException
	 */
	static AnalystHeader copyToWorkspace(SBdb ws, AnalystHeader dbHdr) throws SQLException, SBException
		{
		// The target must be a disconnected workspace; the analysis ID of the original is kept so
		// the two can be matched later.
		if (ws.isConnected())
			throw new IllegalArgumentException("Attepmt to copy AnalystHeader to connected workspace");
		AnalystHeader wsHdr = new AnalystHeader(ws, dbHdr.getAnalyID());
		wsHdr.copy(dbHdr);
		// Audit data, the analyst user and any schemes are filled into the workspace from the
		// source database, so that the IDs copied above resolve through ws.
		wsHdr.audit.fillWorkspace(dbHdr.dm, ws);
		ws.fillUser(dbHdr.dm, wsHdr.analyst);
		if (wsHdr.abnSchID > 0)
			ws.fillAbundanceScheme(dbHdr.dm, wsHdr.abnSchID);
		if (wsHdr.envSchID > 0)
			ws.fillEnvScheme(dbHdr.dm, wsHdr.envSchID);
		wsHdr.link = dbHdr;
		wsHdr.checkFields();
		return wsHdr;
		}

	/**
	 * @param dm
	 * @param wellID
	 */
	AnalystHeader(SBdb dm, int wellID, String analyst, Discipline discID,
		int analyNo, int maxAnaly) throws SQLException, SBException
		{
		this.dm = dm;
		// Makes sure the analyst exists as a user before its ID is looked up below.
		if (dm.getUser(analyst) == null)
			dm.getAddUserID(analyst);

		// Connected: store inserts a row and returns max(analy_id)+1 from the table; otherwise the
		// caller's maximum is used, e.g. maxAnaly 4 gives 5. store runs before the fields are
		// assigned, so the row carries no dates, depths or schemes.
		if (dm.isConnected())
			analyID = store(dm, wellID, dm.getUserID(analyst), discID, analyNo);
		else
			analyID = maxAnaly + 1;
		this.analyst = dm.getUserID(analyst);
		this.discID = discID;
		this.analyNumber = analyNo;
		checkFields();
		if (analyID <= 0)
			throw new IllegalStateException("Attempt to create AnalystHeader with illegal analyID: " + analyID);
		}

	/**
	 * Load a single header from a database
	 * @param dm Database
	 * @param wellID Well
	 * @param analyID Analysis ID
	 * @throws SQLException
	 */
	AnalystHeader(SBdb dm, int wellID, int analyID) throws SQLException, SBException
		{
		this.dm = dm;
		this.analyID = analyID;
		String sql =
			"SELECT disc_id,analyst,analy_no,date_from,date_to,depth_from,depth_to,comments," +
			"envsch_id,abnsch_id,colour," + Audit.sqlFieldString() +
			" FROM " + dm.DBTableName("ANALY_HDR") +
			" WHERE well_id=" + wellID + " AND analy_id=" + analyID;
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			// When no row matches, the fields stay at their defaults and checkFields throws
			// because the discipline is null.
			ResultSet rs = stmt.executeQuery(dm.modQuery(sql));
			if (rs.next())
				{
				discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
				analyst = rs.getInt("analyst");
				if (dm.getUser(analyst) == null)
					throw new SBException("Analyst Header with no Userdef");
				analyNumber = rs.getInt("analy_no");
				from = rs.getDate("date_from");
				to = rs.getDate("date_to");
				// Depths are read through BigDecimal, as in loadAll, so a NULL column stays null.
				BigDecimal depthFromDec = SB.getBigDecimal(rs, "depth_from", dm.getDBType() == DBType.SQLITE);
				depthFrom = depthFromDec == null ? null : depthFromDec.doubleValue();
				BigDecimal depthToDec = SB.getBigDecimal(rs, "depth_to", dm.getDBType() == DBType.SQLITE);
				depthTo = depthToDec == null ? null : depthToDec.doubleValue();
				comments = rs.getString("comments");
				envSchID = rs.getInt("envsch_id");
				abnSchID = rs.getInt("abnsch_id");
				colour = ColourUtils.getDBColour(rs.getString("colour"));
				audit = new Audit(rs);
				}
			}
		checkFields();
		}

	/**
	 * Refresh the list from the database.
	 * Updated headers are reloaded, new ones added and deleted ones removed.
	 * Returns a changed header, or null if nothing changed.
	 */
	static synchronized AnalystHeader refresh(Statement stmt,
		SBdb dm, int wellID, List<AnalystHeader> list)
			throws SQLException, SBException
		{
		if (list == null)
			return null;
		// Only IDs and update times are read here; full rows are loaded just for headers that are
		// new or changed.
		String sql = "SELECT analy_id,updated ";
		sql += " FROM " + dm.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID;
		sql = dm.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		AnalystHeader notifier = null;
		HashSet<Integer> keys = new HashSet<>();
		while (rs.next())
			{
			// Every ID in the table is collected so that headers missing from it can be removed
			// afterwards.
			int key = rs.getInt("analy_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			boolean found = false;
			for (AnalystHeader o : list)
				{
				if (o.getAnalyID() != key)
					continue;
				found = true;
				// A null time counts as unchanged; a newer time reloads the row and copies it into
				// the existing object, so references held elsewhere see the new values.
				if (time != null && time.after(o.getUpdated()))
					{
					// Each load uses its own Statement, leaving the caller's result set open while
					// it is read.
					AnalystHeader hdr = new AnalystHeader(dm, wellID, key);
					o.copy(hdr);
					notifier = o;
					}
				break;
				}
			if (!found)
				{
				// An ID not yet in the list is loaded and appended; the last added or changed
				// header becomes the return value.
				notifier = new AnalystHeader(dm, wellID, key);
				list.add(notifier);
				}
			}

		// Removal is needed only when the list holds more headers than the table. Example: table
		// IDs 1 and 2, list 1, 2 and 3: ID 3 is removed and returned if 1 and 2 were unchanged.
		if (keys.size() < list.size())
			{
			Iterator<AnalystHeader> it = list.iterator();
			while (it.hasNext())
				{
				AnalystHeader o = it.next();
				if (!keys.contains(o.getAnalyID()))
					{
					it.remove();
					// A removed header is returned only when no other header changed.
					if (notifier == null)
						notifier = o;
					}
				}
			}
		return notifier;
		}


	/**
	 * Load all headers of a well from the database
	 */
	static void loadAll(SBdb dm, int wellID, List<AnalystHeader> list)
		throws SQLException
		{
		// Reads every header of the well in one query and fills new objects directly through the
		// private constructor.
		String sql =
			"SELECT analy_id,disc_id,analyst,analy_no,date_from,date_to,depth_from,depth_to,comments,envsch_id," +
			"abnsch_id,colour," + Audit.sqlFieldString() +
			" FROM " + dm.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID;
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			ResultSet rs = stmt.executeQuery(dm.modQuery(sql));
			while (rs.next())
				{
				// Unlike the single-row constructor, the analyst is not checked against the users
				// here.
				int id = rs.getInt("analy_id");
				AnalystHeader hdr = new AnalystHeader(dm, id);
				hdr.discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
				hdr.analyst = rs.getInt("analyst");
				hdr.analyNumber = rs.getInt("analy_no");
				hdr.from = rs.getDate("date_from");
				hdr.to = rs.getDate("date_to");
				BigDecimal depthFromDec = SB.getBigDecimal(rs, "depth_from", dm.getDBType() == DBType.SQLITE);
				hdr.depthFrom = depthFromDec == null ? null : depthFromDec.doubleValue();
				BigDecimal depthToDec = SB.getBigDecimal(rs, "depth_to", dm.getDBType() == DBType.SQLITE);
				hdr.depthTo = depthToDec == null ? null : depthToDec.doubleValue();
				hdr.comments = rs.getString("comments");
				hdr.envSchID = rs.getInt("envsch_id");
				hdr.abnSchID = rs.getInt("abnsch_id");
				hdr.colour = ColourUtils.getDBColour(rs.getString("colour"));
				hdr.audit = new Audit(rs);
				// A row failing the check throws and stops the loop; headers added before it stay
				// in the list.
				hdr.checkFields();
				list.add(hdr);
				}
			}
		}

	/**
	 * @param dm
	 * @param wellID
	 */
	AnalystHeader(SBdb dm, int wellID, String analyst, Discipline discID,
		int analyNo, Date from, Date to,
		Double depthFrom, Double depthTo,
		String comments, int envSchID, int abnSchID, Color colour)
		throws SQLException, SBException
		{
		this.dm = dm;
		// A user ID of 0 is taken as unknown, and a new user is added with this discipline and
		// black as its colour.
		this.analyst = dm.getUserID(analyst);
		if (this.analyst == 0)
			{
			Userdef user = dm.addUser(analyst, analyst, "",
				discID, Color.BLACK, null, 0);
			this.analyst = user.getUsrID();
			}
		// A missing discipline is replaced by the micro discipline, with a warning on the console.
		if (discID == null)
			{
			System.out.println("Warning: discID zero for analystHeader: reset to 'M'");
			discID = Discipline.MICRO;
			}
		this.discID = discID;
		this.analyNumber = analyNo;
		this.from = from;
		this.to = to;
		this.depthFrom = depthFrom;
		this.depthTo = depthTo;
		this.comments = comments;
		this.envSchID = envSchID;
		this.abnSchID = abnSchID;
		this.colour = colour;
		checkFields();
		// Unlike the other creating constructor, all fields are set before store, so the inserted
		// row holds every value, and the row is stored whether or not dm is connected.
		analyID = store(dm, wellID, this.analyst, discID, analyNo);
		if (analyID <= 0)
			throw new IllegalStateException("Attempt to create AnalystHeader with illegal analyID: " + analyID);
		}

	/** Sets the abundance scheme, but only if not yet set.
	 * This method is only for use prior to the Analyst Header being committed to the database
	 * @param abnSchemeID ID of abundance scheme to set
	 * @throws SQLException
	 */
	public void setAbnScheme(int abnSchemeID)
			throws SQLException, SBException
		{
		// On a connected database an abundance scheme already set may only be set again to the
		// same value: with abnSchID 3, setting 3 passes and setting 5 throws. When disconnected
		// any value is taken.
		if (dm != null && dm.isConnected())
			if (abnSchID > 0 && abnSchemeID != abnSchID)
				throw new SBException("Attempt to change abundance schemne in Analyst Header");
		abnSchID = abnSchemeID;
		}

   /** Sets the environment scheme, only if not connected to a database
	 * @param envSchemeID ID of environment scheme to set
	 * @throws SQLException
	 */
	public void setEnvScheme(int envSchemeID)
			throws SQLException, SBException
		{
		// Refused on any connected database, even when no scheme is set yet.
		if (dm != null && dm.isConnected())
			throw new SBException("Attempt to set abundance schemne in Analyst Header");
		envSchID = envSchemeID;
		}

		/** Update the Abundance Scheme ID
		 * @param wellID Well ID usual key
		 * @param abnSchemeID Abundance scheme ID to set
		 * @throws SQLException
		 * @throws SBException
		 */
	public void setAbnScheme(int wellID, int abnSchemeID)
		throws SQLException, SBException
		{
		// A zero well or analysis ID cannot match a stored row, so the call is refused before any
		// SQL.
		if (wellID == 0 || analyID == 0)
				throw new SBException("Attempt to set analyst header with null well or analy ID");
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			Audit temp = new Audit(audit);
			String sql = "UPDATE " + dm.DBTableName("ANALY_HDR") +
				" SET abnsch_id=" + abnSchemeID + "," +
				temp.sqlUpdate(dm, stmt, false) +
				" WHERE well_id=" + wellID +
				" AND analy_id=" + analyID;
			stmt.executeUpdate(dm.modQuery(sql));
			// The field and audit change only once the update has run without an exception.
			abnSchID = abnSchemeID;
			audit = temp;
			}
		}

	/** Replace with another ID without storing it.
	 * <b> EXTREMELY DANGEROUS</b>.
	 * @param abnSchID
	 */
	void replaceAbnScheme(int abnSchID)
		{
		// Only the in-memory ID changes; the database row keeps its old scheme.
		this.abnSchID = abnSchID;
		}

	private int store(SBdb dm, int wellID, int analyst, Discipline discID, int analyNo)
		throws SQLException, SBException
		{
		// A user restricted to another discipline may not add a header for this one.
		if (dm.restrictedToDiscID(discID))
			throw new SBPrivilegeException("Attempt to update header when restricted to: " +
				dm.getUser().getDiscipline().getNoun());
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			// The audit is changed on a copy and kept only after the insert succeeds.
			Audit temp = new Audit(audit);
			String sql =
				"SELECT max(analy_id) AS maxanaly_id " +
				"FROM " + dm.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID;
			ResultSet rs = stmt.executeQuery(dm.modQuery(sql));
			// The new ID is one above the largest in the well, e.g. largest 7 gives 8; with no
			// rows max is NULL, getInt returns 0 and the first ID is 1.
			int aID = 0;
			if (rs.next())
				aID = rs.getInt("maxanaly_id");
			aID++;

			// Translate userID to local system
			Userdef analystU = dm.getUser(analyst);
			if (analystU == null)
				throw new SBException("Cannot find analyst for ID: " + analyst +
					" in AnalystHeader.save");
			int analystID = analystU.getUsrID();

			sql = "INSERT INTO " + dm.DBTableName("ANALY_HDR") +
				" (analy_id,well_id,disc_id,analyst,analy_no,date_from,date_to," +
				"depth_from,depth_to,comments,abnsch_id,envsch_id,"
				;
			// Without a colour the column is left out of the insert entirely.
			if (colour != null)
				sql += "colour,";
			sql +=
				Audit.sqlFieldString() +
				") VALUES (" +
				aID + "," +
				wellID + "," +
				SB.DBChar(Discipline.getChar(discID)) + "," +
				analystID + "," +
				analyNo + "," +
				(from != null ? SB.DBString(SB.DBdf.format(from)) : "NULL") + "," +
				(to != null ? SB.DBString(SB.DBdf.format(to)) : "NULL") + "," +
				depthFrom + "," +
				depthTo + "," +
				SB.DBString(comments) + "," +
				(abnSchID > 0 ? abnSchID : "NULL") + "," +
				(envSchID > 0 ? envSchID : "NULL") + ","
			;
			if (colour != null)
				sql += ColourUtils.DBColourString(colour, false, true) + ",";
			sql +=
				temp.sqlInsert(dm, stmt) +
				")";
			stmt.executeUpdate(dm.modQuery(sql));
			audit = temp;
			return aID;
			}
		}

	/** Update details of Analyst suite in the database and in this instance
	 * @param wellID ID of well
	 * @param analyst Analyst as an int
	 * @param discID
	 * @param analyNo Analysis number
	 * @throws SQLException
	 */
	void updateDetails(int wellID, int analyst, Discipline discID, int analyNo)
		throws SQLException
		{
		// Changes analyst, discipline and suite number only; the audit fields are not touched.
		String sql =
			"UPDATE " + dm.DBTableName("ANALY_HDR") +
			" SET analyst=" + analyst +
			",disc_id=" + SB.DBChar(discID.getChar()) +
			",analy_no=" + analyNo +
			" WHERE analy_ID=" + analyID + " AND well_id=" + wellID;
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			stmt.executeUpdate(dm.modQuery(sql));
			}
		// The instance is updated only after the statement has run.
		this.analyst = analyst;
		this.discID = discID;
		this.analyNumber = analyNo;
		}

	/** For reloading only from an exact copy
	 * into this instance - effectively equivalent to a Refresh
	 * The only difference is that here it is not compared
	 * against the update date in the database
	 * @param rhs Copy to load.
	 */
	private void copy(AnalystHeader rhs)
		{
		// Copies all row data but not dm, analyID, link or status, so this object keeps its
		// identity and database.
		analyst = rhs.analyst;
		discID = rhs.discID;
		analyNumber = rhs.analyNumber;
		depthFrom = rhs.depthFrom == null ? null : rhs.depthFrom;
		depthTo = rhs.depthTo == null ? null : rhs.depthTo;
		// Dates are copied into new Date objects since Date is mutable; the Double depths are
		// immutable and shared.
		from = rhs.from == null ? null : new Date(rhs.from.getTime());
		to = rhs.to == null ? null : new Date(rhs.to.getTime());
		comments = rhs.comments;
		abnSchID = rhs.abnSchID;
		envSchID = rhs.envSchID;
		colour  = rhs.colour;
		// A copy of the audit, so later changes to it do not reach rhs.
		audit = new Audit(rhs.audit);
		}

	void update(int wellID, double top, double base,
		Date from, Date to, String comments, int envSchID, int abnSchID, Color colour)
		throws SQLException, SBException
		{
		Audit temp = new Audit(audit);
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			String sql =
				"UPDATE " + dm.DBTableName("ANALY_HDR") + " SET ";
			sql +=
				"date_from=" + (from != null ? SB.DBString(SB.DBdf.format(from)) : "NULL") + ",";
			sql +=
				"date_to=" + (to != null ? SB.DBString(SB.DBdf.format(to)) : "NULL") + ",";
			// The depths are primitives here, so they are always written as numbers, never NULL.
			sql +=
				"depth_from=" + top + ",";
			sql +=
				"depth_to=" + base + ",";
			sql +=
				"comments=" + SB.DBString(comments) + ",";
			sql +=
				"abnsch_id=" + (abnSchID > 0 ? abnSchID : "NULL") + ",";
			sql +=
				"envsch_id=" + (envSchID > 0 ? envSchID : "NULL") + ",";
			// Unlike store, the colour is written even when it is null.
			sql +=
				"colour=" + ColourUtils.DBColourString(colour, false, true) + ",";
			sql +=
				temp.sqlUpdate(dm, stmt, false);
			sql += " WHERE well_id=" + wellID + " AND analy_id=" + analyID;
			stmt.executeUpdate(dm.modQuery(sql));
			}
		// The fields are set only after the update has succeeded.
		depthFrom = top;
		depthTo = base;
		this.from = from;
		this.to = to;
		this.comments = comments;
		this.envSchID = envSchID;
		this.abnSchID = abnSchID;
		this.colour = colour;
		audit = temp;
		}

	LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException
		{
		// Collects every user ID the header refers to, the analyst and those in the audit, so the
		// caller can export those users too.
		LinkedList<Integer> userIDs = new LinkedList<>();
		String ind  = new String();
		// Builds a prefix of indent spaces for each element line.
		while (ind.length() < indent)
			ind += ' ';
		// Each element is written only when its value is set, so the XML constructor leaves
		// missing ones at defaults. The colour is not written, so a header read back uses the
		// analyst's colour.
		if (analyID > 0)
			out.write(ind + "<AnalysisID>" + analyID + "</AnalysisID>\n");
		if (discID != null)
			out.write(ind + "<DisciplineID>" + discID.getChar() + "</DisciplineID>\n");
		if (analyst > 0)
			{
			out.write(ind + "<Analyst>" + analyst + "</Analyst>\n");
			userIDs.add(analyst);
			}
		if (analyNumber > 0)
			out.write(ind + "<AnalysisNumber>" + analyNumber + "</AnalysisNumber>\n");
		if (from != null)
			out.write(ind + "<DateFrom>" + SB.DBdf.format(from) + "</DateFrom>\n");
		if (to != null)
			out.write(ind + "<DateTo>" + SB.DBdf.format(to) + "</DateTo>\n");
		if (depthFrom != null)
			out.write(ind + "<DepthFrom>" + SB.getDepthString(depthFrom, units, 2).trim() + "</DepthFrom>\n");
		if (depthTo != null)
			out.write(ind + "<DepthTo>" + SB.getDepthString(depthTo, units, 2).trim() + "</DepthTo>\n");
		if (comments != null)
			out.write(ind + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
		if (envSchID > 0)
			out.write(ind + "<EnvironmentSchemeID>" + envSchID + "</EnvironmentSchemeID>\n");
		if (abnSchID > 0)
			out.write(ind + "<AbundanceSchemeID>" + abnSchID + "</AbundanceSchemeID>\n");

		userIDs.addAll(audit.writeXML(out, indent));
		return userIDs;
		}

	/** Constructor for XML
	 * @param xml Element for this header
	 * @throws SBException   If the analysis ID is missing or the analyst is unknown
	 */
	AnalystHeader(SBdb db, Element xml) throws SBException, ParseException, SQLException
		{
		dm = db;
		String strgID = xml.getChildTextNormalize("AnalysisID");
		// The analysis ID is the only required element; a missing one is rejected and non-numeric
		// text throws NumberFormatException.
		if (strgID == null)
			throw new SBException("ID null in XML - invalid");
		analyID = Integer.parseInt(strgID);

		String strg;
		if ((strg = xml.getChildTextNormalize("DisciplineID")) != null &&
			strg.length() > 0)
			discID = Discipline.getDisc(strg.charAt(0));
		if ((strg = xml.getChildTextNormalize("Analyst")) != null)
			{
			analyst = Integer.parseInt(strg);
			// The analyst must already be known to db, so users must be loaded before headers.
			if (db.getUser(analyst) == null)
				throw new SBException("Userdef not found for analyst: " + analyst + " in Analyst Header");
			}
		if ((strg = xml.getChildTextNormalize("AnalysisNumber")) != null)
			analyNumber = Integer.parseInt(strg);
		if ((strg = xml.getChildTextNormalize("DateFrom")) != null)
			from = SB.DBdf.parse(strg);
		if ((strg = xml.getChildTextNormalize("DateTo")) != null)
			to = SB.DBdf.parse(strg);
		if ((strg = xml.getChildTextNormalize("DepthFrom")) != null)
			depthFrom = DepthUtils.parseDepthString(strg);
		if ((strg = xml.getChildTextNormalize("DepthTo")) != null)
			depthTo = DepthUtils.parseDepthString(strg);
		if ((strg = xml.getChildTextNormalize("Comments")) != null)
			comments = strg;
		if ((strg = xml.getChildTextNormalize("EnvironmentSchemeID")) != null)
			envSchID = Integer.parseInt(strg);
		if ((strg = xml.getChildTextNormalize("AbundanceSchemeID")) != null)
			abnSchID = Integer.parseInt(strg);

		Element el = xml.getChild("Audit");
		if (el != null)
			audit = new Audit(db, el);
		else
			System.out.println("Warning: no audit info for analyst header: " + this);

		// Discipline, analyst and suite number are optional above but required here.
		checkFields();
		}

	@Override
	public String getSortEntry()
		{
		// The key is discipline, analyst abbreviation and suite number joined by slashes, e.g.
		// discipline/ABC/2; it is used to match headers across databases.
		String analystString = "";
		if (analyst > 0)
			{
			try
				{
				Userdef user = dm.getUser(analyst);
				if (user != null)
					analystString = user.getAbr();
				}
			catch (Exception ex)
				{
				// On a lookup error the error is shown and the abbreviation left empty.
				StackError.showStackError("Error getting AnalystHeader sortEntry: ", ex);
				}
			}
		else
			analystString += analyst;
		return discID + "/" + analystString + "/" + analyNumber;
		}


	/** Checks to see if any samples in the Analyst Suite
	 * @param wellID  ID of well
	 * @throws SQLException
	 */
	public boolean hasData(int wellID)
		throws SQLException
		{
		boolean hasData;
		try (Statement stmt = dm.getDatabase().createStatement())
			{
			String sql =
				"SELECT well_id FROM " + dm.DBTableName("SMPDTL") +
				" WHERE well_id=" + wellID +
				" AND analy_ID=" + analyID;
			// Any sample row for this well and analysis ID is enough; only the first is checked.
			ResultSet rs = stmt.executeQuery(dm.modQuery(sql));
			hasData = false;
			if (rs.next())
				hasData = true;
			}
		return hasData;
		}


	/** Set new suite number only if unconnected
	 * @param no
	 * @throws SBException
	 */
	public void setAnalyNo(int no) throws SBException, SQLException
		{
		// Allowed only when dm is null or not connected.
		if (dm != null && dm.isConnected())
			throw new SBException("Attempt to set suite number in database analyst header");
		analyNumber = no;
		}

	/**
	 * Set by updateStatus and read back by getStatus; UNKNOWN until then.
	 */
	Color status = AnalystHeader.UNKNOWN;

	public Color updateStatus(List<AnalystHeader> hdrs) throws SQLException, SBException
		{
		// Stays NOTSTORED unless some header has the same sort entry.
		status = NOTSTORED;
		for (AnalystHeader hdr : hdrs)
			{
			// The loop does not stop at a match, so the last matching header decides the status.
			if (hdr.getSortEntry().equals(getSortEntry()))
				{
				status = STORED;
				MergeStatus merge = new MergeStatus(status);
				if (envSchID > 0)
					{
					EnvScheme scheme = dm.getEnvScheme(envSchID);
					// An environment scheme that cannot be found is marked with -1.
					if (scheme == null)
						envSchID = -1;
					else
						{
						EnvScheme linkScheme = dm.getEnvScheme(envSchID).getLink();
						if (linkScheme != null)
							merge.compareIntField("EnvSchID", linkScheme.getID(), hdr.getEnvSchID());
						}
					}

				if (abnSchID > 0)
					{
					Integer linkScheme = ((AbundanceSchemeServiceImpl) dm.getAbundanceSchemeService())
						.getLink(abnSchID);
					if (linkScheme != null)
						merge.compareIntField("AbnSchID", linkScheme, hdr.getAbnSchID());
					}
				// STORED unless the comparisons above recorded a difference.
				status = merge.getStatus();
				}
			}
		return status;
		}

	public Color getStatus()
		{
		return status;
		}



	public String statusString()
		{
		return getSortEntry();
		}

	@Override
	public boolean isFuncEquivalent(SortEntry e)
		{
		// Two headers are equivalent when their sort entries are equal.
		return getSortEntry().compareTo(e.getSortEntry()) == 0;
		}

	void setAnalyst(Userdef analyst) throws SQLException, SBException
		{
		// Allowed only when not connected; the audit gets the same analyst.
		if (dm != null && dm.isConnected())
			throw new SBException("Attempt to set analyst on connected database for sample: " + this);
		this.analyst = analyst.getUsrID();
		audit.setAnalyst(analyst.getUsrID());
		}



		}
