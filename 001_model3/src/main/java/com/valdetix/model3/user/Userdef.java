package com.valdetix.model3.user;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.SBTables;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.Audit;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Well;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SbugsLink;
import util.status.SbugsStatus;

public final class Userdef implements
									  SbugsStatus,
									  Comparable,
									  SbugsLink {

	public static final int USRIDLEN = 5;
	private static final String NO_PWD = "NOPASSWORD";
	private final SBdb sbdb;
	private final User user;
	private String sys_name = "";
	private String pwd = NO_PWD;
	private Userdef link;
	private int priv = 0x0;
	private Audit audit = new Audit();
	private static final Logger LOGGER = Logger.getLogger(Userdef.class.getName());
	/**
	 * These are the bit flags held in the user_priv column, and they are combined with OR. For
	 * example, STBROWSE | STUPDATE is 0x03, the value that copyToWorkspace assigns.
	 */
	public static final int STBROWSE = 0x01;
	public static final int STUPDATE = 0x02;
	public static final int STDISCONLY = 0x04;
	public static final int STADDUSR = 0x40;
	public static final int STKEYUSR = 0x0400;
	public static final int STEXPORT = 0x4000;

	/**
	 * @return the link
	 */
	@Override
	public Userdef getLink() {
		return link;
	}

	/**
	 * This follows the link chain recursively, so the chain must end. When the linked user has the
	 * same name and ID, ignoring case, the result is only "➔ Name (ABR)".
	 */
	public String getLinkString() {
		String strg = getNameID();
		if (link != null) {
			if (!link.getNameID().equalsIgnoreCase(strg)) {
				strg = "\u2794 " + strg + " [\u2794 " + link.getLinkString() + "]";
			} else {
				strg = "\u2794 " + strg;
			}
		}
		return strg;
	}

	private Userdef(SBdb sbdb, int userID) {
		this.sbdb = sbdb;
		user = new User(userID);
	}

	/**
	 * The target must be an unconnected workspace and the source must be connected. An existing
	 * workspace user with the same abr is reused. Otherwise a new one gets priv 3 (browse and
	 * update) and links back to the database user, which makes getStatus report STORED.
	 */
	public static Userdef copyToWorkspace(SBdb ws, Userdef dbUser) throws SQLException {
		if (!ws.isConnected() && dbUser.sbdb.isConnected()) {
			Userdef wsUser = ws.getUser(dbUser.getAbr());
			if (wsUser == null) {
				wsUser = new Userdef(ws, dbUser.getUserID());
				wsUser.user.setAbr(dbUser.getAbr());
				wsUser.user.setName(dbUser.getName());
				wsUser.user.setDiscipline(dbUser.getDiscipline());
				wsUser.link = dbUser;
				wsUser.priv = 3;
				ws.putUser(wsUser);
			}
			return wsUser;
		} else {
			throw new IllegalArgumentException("Attempt to copy userdef to connected workspace");
		}
	}

	public Discipline getDiscipline() {
		return user.getDiscipline();
	}

	public int getPriv() {
		return priv;
	}

	/**
	 * Only the STUPDATE bit decides this; STBROWSE plays no part.
	 */
	public boolean isReadOnly() {
		return (priv & STUPDATE) == 0;
	}

	public Color getColour() {
		return user.getColour();
	}

	public User getUserCopy() {
		return User.copy(user);
	}

	/**
	 * Determine whether the user privilege field includes the disciplinary
	 * restriction
	 *
	 * @return user privilege field includes the restriction
	 *
	 */
	public static boolean isDisciplineRestricted(int priv) {
		return (priv & STDISCONLY) > 0;
	}

	public static boolean isKeyUser(int priv) {
		return (priv & STKEYUSR) > 0;
	}

	/**
	 * Determine whether the user privilege field includes super-user
	 *
	 * @return user privilege field includes super-user
	 *
	 */
	public static boolean isSuperUser(int priv) {
		return (priv & STADDUSR) > 0;
	}

	/**
	 * Determine whether the user privilege field includes update privilege
	 *
	 * @return user privilege field includes update privilege
	 *
	 */
	public static boolean isStandardUser(int priv) {
		return (priv & STUPDATE) > 0;
	}

	/**
	 * A set STEXPORT bit precludes export, so this returns true only when the bit is clear.
	 */
	public static boolean canExportData(int priv) {
		return (priv & STEXPORT) <= 0;
	}

	public static boolean canReadData(int priv) {
		return (priv & STBROWSE) > 0;
	}

	/**
	 * Constructor for instantiation of a USERDEF object
	 *
	 * @param sbdb
	 * @param userID
	 * @param abr
	 * @param name
	 * @param sysName
	 * @param discID
	 * @param colour
	 * @param pwd
	 * @param priv
	 * @param audit
	 */
	public Userdef(SBdb sbdb,
				   int userID,
				   String abr,
				   String name,
				   String sysName,
				   Discipline discID,
				   Color colour,
				   String pwd,
				   int priv,
				   Audit audit) {
		this.sbdb = sbdb;
		user = new User(userID);
		// A null abr becomes "" and others are upper-cased. Name must not be null, and it is cut
		// to 40 characters. A null or empty pwd becomes the NO_PWD marker, and any other pwd is
		// kept as given, already encrypted.
		user.setAbr(abr != null ? abr.toUpperCase() : "");
		if (name.length() > 40) {
			name = name.substring(0, 40);
		}
		user.setName(name);
		this.sys_name = sysName;
		user.setColour(colour);
		this.priv = priv;
		user.setDiscipline(discID);
		if (pwd != null && !pwd.isEmpty()) {
			this.pwd = pwd;
		} else {
			this.pwd = NO_PWD;
		}
		if (audit != null) {
			this.audit = audit;
		}
	}

	/**
	 * User constructor for instantiation of a new user on a connected database
	 *
	 * @param SB1
	 * @param abr
	 * @param name
	 * @param sysName
	 * @param discID
	 * @param colour
	 * @param pwd
	 * @param priv
	 * @throws SQLException
	 */
	public Userdef(SBdb SB1,
				   String abr,
				   String name,
				   String sysName,
				   Discipline discID,
				   Color colour,
				   String pwd,
				   int priv) throws SQLException, SBException {
		// The new user takes the next USER_ID from the control table and is inserted at once. A
		// non-null pwd is encrypted first, and a null pwd leaves NO_PWD.
		this.sbdb = SB1;
		int usrID = sbdb.nextControl("USERDEF", "USER_ID");
		user = new User(usrID);
		user.setAbr(abr);
		user.setName(name);
		user.setColour(colour);
		user.setDiscipline(discID);
		this.sys_name = sysName;
		this.priv = priv;
		if (pwd != null) {
			this.pwd = SB.crypt(true, "SBPW", pwd);
		}
		store(usrID);
	}

	/**
	 * Only the abbreviation is copied from the link.
	 */
	public void setFromLink() {
		if (link == null) {
			return;
		}
		user.setAbr(link.getAbr());
	}

	/**
	 * Doubles single quotes so a value can sit inside an SQL string literal
	 */
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/** update user details
	 * @param abr
	 * @param name
	 * @param sysName
	 * @param discID
	 * @param colour
	 * @param pwd
	 * @param priv new priv
	 * @throws SQLException
	 */
	public void update(String abr,
					   String name,
					   String sysName,
					   Discipline discID,
					   Color colour,
					   String pwd,
					   int priv) throws SQLException, SBException {

		if (discID == null) {
			throw new SBException("Can't update Userdef to null discipline");
		}
		if (abr == null || abr.isEmpty()) {
			throw new SBException("Can't update Userdef to empty abr");
		}
		if (name == null) {
			// A null name falls back to the abbreviation.
			name = abr;
		}
		// The audit is updated on a copy and only adopted after the statement succeeds. If it
		// fails, this object keeps its old values.
		Audit temp = new Audit(audit);

		String sql = "UPDATE " + sbdb.DBTableName("USERDEF") + " SET "
			+ "name='" + sqlEscape(name) + "',"
			+ "abr='" + sqlEscape(abr) + "',"
			+ "sys_name='" + sqlEscape(sysName) + "',"
			+ "disc='" + Discipline.getChar(discID) + "',"
			+ "user_priv=" + priv + ","
			+ "colour=" + ColourUtils.DBColourString(colour, false, true);

		if (sbdb.hasUserPassword()) {
			// A null pwd writes the NO_PWD marker to the database. In memory it is held as null,
			// and getPwd treats both alike.
			sql += ",password='" + (pwd == null ? NO_PWD : SB.crypt(true, "SBPW", pwd)) + "'";
		}

		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			sql += "," + temp.sqlUpdate(sbdb, stmt, false);
			sql += " WHERE user_id=" + this.getUserID();
			int i = stmt.executeUpdate(sbdb.modQuery(sql));

			// Any row count other than 1 fails, except on MySQL. By default MySQL reports changed
			// rows rather than matched rows, so its count is not relied on.
			if (i != 1) {
				if (sbdb.getDBType() != DBType.MYSQL) {
					throw new SBException("Update statement failed: " + sql);
				}
			}
		}
		user.setAbr(abr);
		user.setName(name);
		user.setColour(colour);
		user.setDiscipline(discID);
		this.sys_name = sysName;
		this.priv = priv;
		if (pwd != null) {
			this.pwd = SB.crypt(true, "SBPW", pwd);
		} else {
			this.pwd = null;
		}
		this.audit = temp;
	}

	/** character string to put in mcb list
	 * @return string to put in mcb list
	 */
	@Override
	public String toString() {
		String strg = getName();
		strg += " (" + getAbr() + ")";
		return strg;
	}

	public String getName() {
		return user.getName();
	}

	public String getNameID() {
		return getName() + " (" + getAbr() + ")";
	}

	public String getAbr() {
		return user.getAbr();
	}

	public int getUsrID() {
		return user.getUserID();
	}

	public int getUserID() {
		return user.getUserID();
	}

	public String getSysName() {
		return sys_name;
	}

	/**
	 * This returns the decrypted password. It returns null when none is set or when decryption
	 * throws NumberFormatException, which is logged instead of thrown.
	 */
	public String getPwd() {
		String retVal = null;
		if (pwd != null && !pwd.equals(NO_PWD)) {
			try {
				retVal = SB.crypt(false, "SBPW", pwd);
			} catch (NumberFormatException ex) {
				LOGGER.log(Level.WARNING, "Cannot decrypt password for: {0}", new Object[]{toString()});
			}
		}
		return retVal;
	}

	/**
	 * @param user the link to set
	 */
	public void setLink(Userdef user) {
		this.link = user;
	}

	/**
	 * Put a user to the database
	 *
	 * @throws SQLException
	 */
	private void store(int userID) throws SQLException {

		// The column list and the VALUES list must stay in the same order. The password column is
		// added to both under the same hasUserPassword test, and the audit fields come last in
		// both.
		String sql = "INSERT INTO " + sbdb.DBTableName("USERDEF")
			+ " (user_id,name,abr,sys_name,disc,user_priv,colour";
		if (sbdb.hasUserPassword()) {
			sql += ",password";
		}
		sql += "," + Audit.sqlFieldString();
		sql += ")"
			+ " VALUES (" + userID + ","
			+ "'" + sqlEscape(this.getName()) + "',"
			+ "'" + sqlEscape(this.getAbr()) + "',"
			+ SB.DBString(sys_name) + ","
			+ "'" + Discipline.getChar(this.getDiscipline()) + "',"
			+ priv;

		// A missing colour is set to black on this object itself, not only in the SQL.
		if (getColour() == null) {
			user.setColour(Color.BLACK);
		}
		sql += "," + ColourUtils.DBColourString(getColour(), false, true);
		if (sbdb.hasUserPassword()) {
			sql += ",'" + (pwd == null ? NO_PWD : pwd) + "'";
		}
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			sql += "," + audit.sqlInsert(sbdb, stmt);
			sql += ")";
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	/**
	 * get interpretations in which user made an IGD
	 *
	 * @param well
	 * @return list of interps assigned to user
	 * @throws java.sql.SQLException
	 * @throws SBException
	 */
	public List getWellIGDInterps(Well well) throws SQLException, SBException {

		// Interps are loaded first so that getInterp can resolve the ids returned by the query.
		well.loadInterps();

		Statement stmt = sbdb.getDatabase().createStatement();

		String sql = "SELECT DISTINCT i.interp_id"
			+ " FROM " + sbdb.DBTableName("IGD") + " i"
			+ " WHERE (i.top_analy=" + this.getUserID()
			+ " OR i.base_analy=" + this.getUserID() + ")"
			+ " AND well_id=" + well.getWellID();

		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			List occs = new ArrayList();

			while (rs.next()) {
				int interpID = rs.getInt("interp_id");
				occs.add(well.getInterp(interpID));
			}
			return occs;
		} finally {
			stmt.close();
		}
	}

	/**
	 * get interpretations on which user made biocomments
	 *
	 * @param well
	 * @return list of interps assigned to user
	 * @throws java.sql.SQLException
	 * @throws SBException
	 */
	public List getWellBiocomInterps(Well well) throws SQLException, SBException {

		well.loadInterps();

		Statement stmt = sbdb.getDatabase().createStatement();

		String sql = "SELECT DISTINCT interp_id"
			+ " FROM " + sbdb.DBTableName("BCMMNTS")
			+ " WHERE analyst=" + this.getUserID()
			+ " AND well_id=" + well.getWellID();

		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			List occs = new ArrayList();

			while (rs.next()) {
				int interpID = rs.getInt("interp_id");
				occs.add(well.getInterp(interpID));
			}
			return occs;
		} finally {
			stmt.close();
		}
	}

	/**
	 * retrieve a list of analyses in the well where this user is the analyst
	 * on the header
	 *
	 * @param well
	 * @return list of Smpdtl objects
	 * @throws SQLException
	 * @throws SBException
	 */
	public List getWellAnalyses(Well well) throws SQLException, SBException {

		// This works entirely in memory on the well's loaded samples, with no query.
		List<Smpdtl> analyses = new LinkedList<>();
		well.loadAnalyses();

		for (Sample sample : well.getSamples()) {
			for (Smpdtl smpdtl : sample.getSmpdtls()) {
				if (smpdtl.getHeader().getAnalystUsrid() == this.getUserID()) {
					analyses.add(smpdtl);
				}
			}
		}
		return analyses;
	}

	/**
	 * get a list of wells on which user occurs as analyst in AnalyHdr,
	 * biocommenter or igd
	 *
	 * @return List of wells
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
	public List getWellOccs() throws SQLException, SBException {

		// Wells are listed from analysis headers first, then IGD, then biocomments. Duplicates are
		// dropped with contains, keeping first-seen order.
		List<Integer> wellIDs = new LinkedList<>();

		Statement stmt = sbdb.getDatabase().createStatement();

		try {
			String sql = "SELECT DISTINCT (well_id)"
				+ " FROM " + sbdb.DBTableName("analy_hdr")
				+ " WHERE analyst=" + this.getUserID();
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) {
				wellIDs.add(rs.getInt("well_id"));
			}

			sql = "SELECT DISTINCT (well_id)"
				+ " FROM " + sbdb.DBTableName("igd")
				+ " WHERE top_analy=" + this.getUserID()
				+ " OR base_analy=" + this.getUserID();
			// Re-executing the same Statement closes the previous ResultSet, so each loop finishes
			// before the next query runs.
			rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) {
				Integer wellID = rs.getInt("well_id");
				if (!wellIDs.contains(wellID)) {
					wellIDs.add(wellID);
				}
			}

			sql = "SELECT DISTINCT (well_id)"
				+ " FROM " + sbdb.DBTableName("bcmmnts")
				+ " WHERE analyst=" + this.getUserID();
			rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) {
				Integer wellID = rs.getInt("well_id");
				if (!wellIDs.contains(wellID)) {
					wellIDs.add(wellID);
				}
			}

			List wells = new LinkedList();
			for (Iterator it = wellIDs.iterator(); it.hasNext();) {
				wells.add(sbdb.getWell(((Integer) it.next())));
			}
			return wells;

		} finally {
			stmt.close();
		}
	}

	//***********************************************************************************
	// Get a list of Analysis wells where this user is the analyst of the header
//	***********************************************************************************
	public List<Well> getAnalystHeaders() throws SQLException, SBException {

		List<Well> suites = new ArrayList();

		String sql = "SELECT DISTINCT(w.well_id)"
			+ " FROM " + sbdb.DBTableName("ANALY_HDR") + " a,"
			+ sbdb.DBTableName("WELLS") + " w"
			+ " WHERE a.analyst=" + this.getUserID()
			+ " AND a.well_id=w.well_id";
		Statement stmt = sbdb.getDatabase().createStatement();

		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) {
				int wellID = rs.getInt("well_id");

				Well well = sbdb.getWell(wellID);
				// Each well gets its analyst headers loaded before it is returned.
				well.getAnalystHeaders(); // load list of suites
				suites.add(well);
			}
			return suites;
		} finally {
			stmt.close();
		}
	}

	/**
	 * determine whether user has any analyses
	 *
	 * @return
	 * @throws java.sql.SQLException
	 */
	public boolean hasAnalyses() throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "SELECT DISTINCT (analyst)"
			+ " FROM " + sbdb.DBTableName("analy_hdr")
			+ " WHERE analyst=" + this.getUserID();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			boolean hasData = false;
			if (rs.next()) {
				hasData = true;
			}
			return hasData;
		} finally {
			stmt.close();
		}
	}

	/**
	 * return true if user has biocomments, events or IGD
	 *
	 * @return true if user has biocomments, events or IGD
	 * @throws SQLException
	 */
	public boolean hasIGD() throws SQLException {
		// The checks run in order: IGD top, IGD base, biocomments, events. The first hit stops the
		// remaining queries.
		boolean hasData = false;

		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "SELECT DISTINCT (top_analy)"
			+ " FROM " + sbdb.DBTableName("igd")
			+ " WHERE top_analy=" + this.getUserID();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				hasData = true;
			}
			if (!hasData) {
				sql = "SELECT DISTINCT (base_analy)"
					+ " FROM " + sbdb.DBTableName("igd")
					+ " WHERE base_analy=" + this.getUserID();
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					hasData = true;
				}
			}
			if (!hasData) {
				sql = "SELECT DISTINCT (analyst)"
					+ " FROM " + sbdb.DBTableName("bcmmnts")
					+ " WHERE analyst=" + this.getUserID();
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					hasData = true;
				}
			}
			if (!hasData) {
				sql = "SELECT DISTINCT (analyst)"
					+ " FROM " + sbdb.DBTableName("events")
					+ " WHERE analyst=" + this.getUserID();
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					hasData = true;
				}
			}
			return hasData;
		} finally {
			stmt.close();
		}
	}
	//  count how often user is the creator, modifier, or updater of any objects
//***********************************************************************************
	public int getCountAudit() throws SQLException {

		// This sums matches over every audit table and all three fields. A row where the user is
		// both creator and modifier counts twice, giving 2.
		Statement stmt = sbdb.getDatabase().createStatement();
		int nAudits = 0;

		String[] fields = {"updater", "modifier", "creator"};

		try {
			for (String table : SBTables.auditTables()) {
				for (String field : fields) {
					String sql = "SELECT count(" + field + ") as n"
						+ " FROM " + sbdb.DBTableName(table)
						+ " WHERE " + field + "=" + this.getUserID();
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					if (rs.next()) {
						nAudits += rs.getInt("n");
					}
					rs.close();
				}
			}
			return nAudits;
		} finally {
			stmt.close();
		}
	}

	//***********************************************************************************
//  Delete this user
//	***********************************************************************************
	public void delete() throws SQLException {

		// Audit references are set to null before the USERDEF row is deleted. That way no audit
		// field still carries this user id afterwards.
		Statement stmt = sbdb.getDatabase().createStatement();

		try {
			// reset any audit records to null
			String[] fields = {"updater", "modifier", "creator"};
			for (String table : SBTables.auditTables()) {
				for (String field : fields) {
					String sql = "UPDATE " + sbdb.DBTableName(table)
						+ " SET " + field + "=null"
						+ " WHERE " + field + "=" + this.getUserID();
					stmt.executeUpdate(sbdb.modQuery(sql));
				}
			}
			//delete preferences
			String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER")
				+ " WHERE user_id=" + this.getUserID();
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK")
				+ " WHERE user_id=" + this.getUserID();
			stmt.executeUpdate(sbdb.modQuery(sql));

			//delete user
			sql = "DELETE FROM " + sbdb.DBTableName("USERDEF")
				+ " WHERE user_id=" + this.getUserID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally {
			stmt.close();
		}
	}

	/**
	 * Creates a users list from the database.
	 *
	 * @param sbdb the database
	 * @return list of users
	 * @throws SQLException
	 */
	public static List<Userdef> getUsers(SBdb sbdb) throws SQLException {
		// Rows come back ordered by abr. A row whose abr is null is skipped with a warning rather
		// than failing the whole list, because its SBException is caught per row.
		String strg;
		LinkedList<Userdef> list = new LinkedList<>(); // results list

		// build query
		String sql = "SELECT user_id,name,abr,sys_name,disc,user_priv,colour,";
		if (sbdb.hasUserPassword()) {
			sql += "password,";
		}
		sql += Audit.sqlFieldString();
		sql += " FROM " + sbdb.DBTableName("USERDEF")
			+ " ORDER BY abr";

		// execute query
		Statement stmt = sbdb.getDatabase().createStatement();

		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) {
				try {
					int usrID = rs.getInt("user_id");
					String name = rs.getString("name");
					String abr = rs.getString("abr");
					if (abr == null) {
						throw new SBException("User ID is null for user: "
							+ name);
					}
					String sys_name = rs.getString("sys_name");
					// disc may be blank
					strg = rs.getString("disc");
					// A blank or null disc defaults to MICRO.
					Discipline discID = Discipline.MICRO;
					if (strg != null && strg.length() > 0) {
						discID = Discipline.getDisc(strg);
					}
					int priv = rs.getInt("user_priv");
					//super users are all key users and cannot be disciplinary restricted
					//or precluded from export
					if ((priv & STADDUSR) > 0) {
						if ((priv & STEXPORT) > 0) {
							LOGGER.log(Level.FINE, "Setting export priv for super-user");
							priv ^= STEXPORT;
						}
						if ((priv & STDISCONLY) > 0) {
							LOGGER.log(Level.FINE, "Setting discipline priv for super-user");
							priv ^= STDISCONLY;
						}
						if ((priv & STKEYUSR) == 0) {
							priv |= STKEYUSR;
						}
					}
					Color colour1 = Color.BLACK; // default colour
					// If the colour column cannot be read, black is kept.
					try {
						colour1 = ColourUtils.getDBColour(rs.getString("colour"));
					} catch (SQLException ex) {
					}
					// Without a password column pwd stays "", which the constructor turns into
					// NO_PWD.
					String pwd = "";
					if (sbdb.hasUserPassword()) {
						assert abr != null;
						pwd = rs.getString("password");
					}
					Audit audit = new Audit(rs);
					list.add(new Userdef(sbdb, usrID, abr, name, sys_name, discID, colour1, pwd, priv, audit));
				} catch (SBException sbe) {
					LOGGER.log(Level.WARNING, sbe.getMessage());
				}
			}
		} finally {
			stmt.close();
		}
		return list;
	}

	//***********************************************************************************
// check to see if user already exists with a particular access code
//	***********************************************************************************
	static boolean checkUsrid(List users, String usrid) {
		for (Iterator it = users.iterator(); it.hasNext();) {
			Userdef user = (Userdef) it.next();
			// Abbreviations match ignoring case.
			if (user.getAbr().equalsIgnoreCase(usrid)) {
				return true;
			}
		}
		return false;
	}

	public Color getStatus() {
		Color status = SbugsStatus.NOTSTORED;

		// A user counts as stored only when it has a link.
		if (link != null) {
			status = SbugsStatus.STORED;
		}

		return status;
	}

	public String statusString() {
		return getNameID();
	}

	/**
	 * This writes only the id, name, abbreviation and discipline, the fields that the XML
	 * constructor reads back.
	 */
	public void writeXML(BufferedWriter out, int indent) throws IOException, SQLException {
		String ind1 = SB.getXMLIndent(indent);
		String ind = SB.getXMLIndent(indent + 3);
		Userdef user = this;
		out.write(ind1 + "<User" + " Name=\"" + SB.getXMLstring(user.getName()) + "\">\n");
		out.write(ind + "<UserID>" + user.getUsrID() + "</UserID>\n");
		out.write(ind + "<UserName>" + SB.getXMLstring(user.getName()) + "</UserName>\n");
		out.write(ind + "<Abbreviation>" + user.getAbr() + "</Abbreviation>\n");
		out.write(ind + "<DisciplineID>" + user.getDiscipline().getChar() + "</DisciplineID>\n");
		out.write(ind1 + "</User>\n");
	}

	/**
	 * UserID is required, and a non-numeric value throws NumberFormatException. Discipline is
	 * optional and keeps User's default when absent. Priv stays 0, so the user is read-only.
	 */
	public Userdef(SBdb db, Element xml) throws SBException {
		this.sbdb = db;
		String strgID = xml.getChildTextNormalize("UserID");
		if (strgID == null) {
			throw new SBException("User ID null in XML - invalid");
		}
		this.user = new User(Integer.parseInt(strgID));

		// UserName is taken without normalising, so its whitespace is kept.
		user.setName(xml.getChildText("UserName"));
		this.user.setAbr(xml.getChildTextNormalize("Abbreviation"));
		String discipline = xml.getChildTextNormalize("DisciplineID");
		if (discipline != null && discipline.length() > 0) {
			this.user.setDiscipline(Discipline.getDisc(discipline));
		}
	}

	/**
	 * compare to another object of type Userdef for sorting etc
	 *
	 * @param o object to compare to
	 * @return
	 */
	@Override
	public int compareTo(Object o) {
		// Ordering is by abbreviation and is case-sensitive. A non-Userdef object compares as
		// equal.
		if (o instanceof Userdef) {
			return this.getAbr().compareTo(((Userdef) o).getAbr());
		} else {
			return 0;
		}
	}

	/**
	 * @return the audit
	 */
	public Audit getAudit() {
		return audit;
	}
}
