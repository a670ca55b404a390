package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.taxon.SynonymService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.ws.SBdm;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JTable;

import model3.exception.SuppressedSQLException;

import util.ColourUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.exception.SqlCache;

/**These methods contribute to the SBdb class, which implements the SBdm interface.
 ***/

public class SBdb extends SBObservable implements SBdm,Observer, ConnectionProvider, UserService, StratigraphicUnitService {

	private static final Logger LOGGER = Logger.getLogger(SBdb.class.getName());
	private ConnectionManager connectionManager;

	Userdef user = null;                      // The user logged in to <this> instance of the data model (see also audit)
	private boolean needsPassword = true;
	public static final String[] discNounString = new String[]{"Microfaunal", "Nannofloral", "Palynofloral", "Macrofaunal"};
	private SynSch synSch;          // The synonym scheme
	private TreeMap<Integer, Userdef> users = null;

	public void copyTable(SBdb newDB, String tableName, String whereClause, boolean clearValues)
			throws SQLException, ParseException {
		SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Statement newStmt = newDB.getDatabase().createStatement();
		if (clearValues) {
			System.out.println("Deleting from table: " + newDB.DBTableName(tableName));
			newStmt.executeUpdate("DELETE FROM " + newDB.DBTableName(tableName));
		}
		String selectQuery = "SELECT * FROM " + newDB.DBTableName(tableName);
		ResultSet rsNew = newStmt.executeQuery(selectQuery);
		ResultSetMetaData copyMeta = rsNew.getMetaData();
		int nCols = copyMeta.getColumnCount();
		selectQuery = "SELECT ";
		for (int i = 1; i <= nCols; i++) {
			String columnName = copyMeta.getColumnName(i);
			if (columnName.equalsIgnoreCase("PLAN") && connectionManager.getDBType() == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			selectQuery += columnName;
			if (i < nCols) selectQuery += ",";
		}
		selectQuery += " FROM " + DBTableName(tableName);
		Statement stmt = getDatabase().createStatement();
		if (whereClause != null) selectQuery += whereClause;
		ResultSet rs;
		try {
			System.out.println("Executing query in copyTable: " + selectQuery);
			rs = stmt.executeQuery(selectQuery);
		} catch (SQLException se) {
			selectQuery = "SELECT * FROM " + DBTableName(tableName);
			if (whereClause != null) selectQuery += whereClause;
			System.out.println("Re-trying: Select query: " + selectQuery);
			rs = stmt.executeQuery(selectQuery);
			copyMeta = rs.getMetaData();
			nCols = copyMeta.getColumnCount();
		}
		ResultSetMetaData copyFromMeta = rs.getMetaData();
		String sql = "INSERT INTO " + newDB.DBTableName(tableName) + " (";
		for (int i = 1; i <= nCols; i++) {
			String columnName = copyMeta.getColumnName(i);
			if (columnName.equalsIgnoreCase("PLAN") && newDB.getDBType() == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			sql += columnName;
			if (i < nCols) sql += ",";
		}
		sql += " ) VALUES (";
		for (int i = 1; i <= nCols; i++) {
			sql += "?";
			if (i < nCols) sql += ",";
		}
		sql += ")";
		PreparedStatement pStmt = newDB.getDatabase().prepareStatement(sql);
		int nRows = 0, nBatch = 0;
		while (rs.next()) {
			String paramString = "";
			if (newDB.getDBType() != DBType.ORACLE) pStmt.clearParameters();
			for (int col = 1; col <= nCols; col++) {
				if (copyFromMeta.getColumnType(col) == Types.BLOB) {
					pStmt.setBytes(col, rs.getBytes(col));
					paramString += "BLOB as GetBytes,";
				} else if (copyFromMeta.getColumnType(col) == Types.CLOB) {
					pStmt.setCharacterStream(col, rs.getCharacterStream(col));
					paramString += "CLOB,";
				} else {
					Object obj = rs.getObject(col);
					if (obj != null) {
						if (newDB.getDBType() == DBType.SQLITE && obj instanceof Float f)
							obj = f.doubleValue();
						if (copyMeta.getColumnName(col).equalsIgnoreCase("CREATOR") ||
								copyMeta.getColumnName(col).equalsIgnoreCase("MODIFIER") ||
								copyMeta.getColumnName(col).equalsIgnoreCase("UPDATER")) {
							try {
								int usrID = Integer.parseInt(obj.toString());
								if (usrID > 0 && getUser(usrID) != null)
									pStmt.setObject(col, obj);
								else
									pStmt.setNull(col, copyMeta.getColumnType(col));
							} catch (NumberFormatException ex) {
								pStmt.setNull(col, copyMeta.getColumnType(col));
							}
						} else if (obj.getClass().getName().equals("oracle.sql.TIMESTAMP")) {
							Date d = timestampDateFormat.parse(obj.toString());
							Timestamp o = new Timestamp(d.getTime());
							pStmt.setObject(col, o);
						} else if (copyFromMeta.getColumnType(col) == Types.NUMERIC) {
							if (obj.toString().length() > 40) {
								System.out.println("Truncating object: " + obj + " in param string: " + paramString);
								pStmt.setObject(col, obj.toString().substring(0, 40));
							} else {
								pStmt.setObject(col, obj);
							}
						} else {
							pStmt.setObject(col, obj);
						}
					} else {
						int type = copyMeta.getColumnType(col);
						if (type == Types.DECIMAL) type = Types.DOUBLE;
						if (type == Types.NVARCHAR) type = Types.VARCHAR;
						pStmt.setNull(col, type);
					}
					paramString += obj + ",";
				}
			}
			pStmt.addBatch();
			nRows++;
			if (nRows % 10000 == 0)
				System.out.printf("Added %,d rows\n", nRows);
			if (nRows % 300000 == 0) {
				System.out.println("Executing & committing batch # " + (++nBatch) + " ...");
				executeBatch(pStmt, sql);
				newDB.commit();
			}
		}
		System.out.println("Executing & committing batch # " + (++nBatch));
		executeBatch(pStmt, sql);
		newStmt.close();
		pStmt.close();
		stmt.close();
		newDB.commit();
	}

	private void executeBatch(PreparedStatement pStmt, String sql) throws SQLException {
		try {
			int[] affectedRows = pStmt.executeBatch();
			// check the result
			int nInserted = 0, nError = 0, nNoInfo = 0;
			for (int row : affectedRows) {
				if (row > 0)
					nInserted++;
				else if (row == Statement.EXECUTE_FAILED)
					nError++;
				else
					nNoInfo++;
			}
			System.out.println("Number of rows affected: " + affectedRows.length + ", Inserted: " + nInserted + ", Error: " + nError + ", No Info: " + nNoInfo);
		} catch (SQLException se) {
			System.out.println("SQL :" + sql);
			throw se;
		}
	}


	/**
	 * Grant all privileges on every table of the schema to the given grantee (Oracle only)
	 **/
	public void setGrants(String grantee)
			throws SQLException, SBException {
		if (connectionManager.getDBType() != DBType.ORACLE)
			throw new SBException("Not an Oracle database");

		String table;
		ResultSet tables = connectionManager.getConnectionMetaData().getTables(null, getSchema(), "%", new String[]{"TABLE"});

		try (Statement stmt = getDatabase().createStatement()) {
			while (tables.next()) {
				table = tables.getString("table_name");
				String sql = "GRANT ALL ON " + DBTableName(table) + " TO " + grantee;
				stmt.execute(sql);
			}
		}

		commit();
	}

	/**
	 * Create table with the given name -- drop existing table first if <b>drop</b> is true
	 **/
	void createTable(Statement stmt, String name, List columns, boolean drop)
			throws SQLException {
		if (name.equalsIgnoreCase("image")) return;
		if (drop) {
			try {
				String sql = "DROP table " + name;
				stmt.executeUpdate(sql);
			} catch (Exception e) {
			}
		}
		String sql = "CREATE TABLE " + DBTableName(name) + " ( ";
		Iterator it = columns.iterator();
		String pk = " CONSTRAINT " + name + "_pk PRIMARY KEY (";
		boolean hasPk = false;

		while (it.hasNext()) {
			Column column = (Column) it.next();
			sql += column.name + " ";
			sql += column.getType(connectionManager.getDBType());
			if (column.type.equalsIgnoreCase("text"))
				sql += "(" + column.size + ")";
			if (column.notNull)
				sql += " NOT NULL";
			if (column.primaryKey) { // primary field(s)
				if (hasPk) pk += ",";
				pk += column.name;
				hasPk = true;
			}
			if (it.hasNext())
				sql += ",";
		}
		if (hasPk) sql += "," + pk + ")";
		sql += ")";
		stmt.executeUpdate(sql);
	}

	/**
	 * Get the qualified database table name
	 **/
	@Override
	public String DBTableName(String tableName) {
		tableName = tableName.toUpperCase(Locale.ENGLISH);
		if (connectionManager != null && connectionManager.getTablePrefix() != null && connectionManager.getTablePrefix().length() > 0) {
			if (!connectionManager.getTablePrefix().contains(".")) {
				return connectionManager.getTablePrefix() + "." + tableName;
			}
			return connectionManager.getTablePrefix() + tableName;
		}
		return tableName;
	}

	/**
	 * Modify query so that it is compatible with all our SB-supported dbs. UCASE -> upper, LCASE -> lower
	 * floor( -> int( for any other database, NVL( -> coalesce( for PostgreSQL
	 **/
	@Override
	public String modQuery(String query) {
		int pos;
		if (connectionManager.getDBType() == DBType.ORACLE || connectionManager.getDBType() == DBType.MSSQLSERVER ||
				connectionManager.getDBType() == DBType.MYSQL || connectionManager.getDBType() == DBType.SQLITE ||
				connectionManager.getDBType() == DBType.H2 || connectionManager.getDBType() == DBType.POSTGRESQL) {
			while ((pos = query.toUpperCase().indexOf(" UCASE")) >= 0) {
				query = query.substring(0, pos) + " upper" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf("(UCASE")) >= 0) {
				query = query.substring(0, pos) + "(upper" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf(" LCASE")) >= 0) {
				query = query.substring(0, pos) + " lower" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf("(LCASE")) >= 0) {
				query = query.substring(0, pos) + "(lower" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf("=UCASE")) >= 0) {
				query = query.substring(0, pos) + "=upper" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf(",UCASE")) >= 0) {
				query = query.substring(0, pos) + ",upper" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf("=LCASE")) >= 0) {
				query = query.substring(0, pos) + "=lower" +
						query.substring(pos + 6);
			}
			while ((pos = query.toUpperCase().indexOf(",LCASE")) >= 0) {
				query = query.substring(0, pos) + ",lower" +
						query.substring(pos + 6);
			}
		} else {
			while ((pos = query.indexOf("floor(")) >= 0) {
				query = query.substring(0, pos) + "int(" + query.substring(pos + 6);
			}
		}
		if (connectionManager.getDBType() == DBType.POSTGRESQL) {
			while ((pos = query.toUpperCase().indexOf("NVL(")) >= 0) {
				query = query.substring(0, pos) + "coalesce(" + query.substring(pos + "NVL(".length());
			}
		}
		SqlCache.setSql(query);
		SqlCache.printSql();
		return query;
	}

	/**
	 * Get the user's full name, system name, privilege, and password from the database
	 **/
	private void fillUserDetails(String abr, String password)
			throws SQLException, SBException {
		String sql = "SELECT user_id,name,sys_name,disc,user_priv,colour",
				userPassword;
		if (needsPassword()) sql += ",password";
		sql += "," + Audit.sqlFieldString();
		sql += " FROM " + DBTableName("USERDEF") + " WHERE abr=?";
		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));

		try {
			stmt.setString(1, abr);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				int userID = rs.getInt("user_id");
				String name = rs.getString("name");
				String sysName = rs.getString("sys_name");
				char discID = rs.getString("disc").charAt(0);
				Discipline disc = Discipline.getDisc(discID);
				int priv = rs.getInt("user_priv");
				Color colour = ColourUtils.getDBColour(rs.getString("colour"));
				userPassword = "";
				if (needsPassword()) {
					userPassword = rs.getString("password");
					if (userPassword != null)
						userPassword = SB.crypt(false, "SBPW", userPassword);
				}
				if (!needsPassword() || (userPassword != null && userPassword.equalsIgnoreCase(password))) {
					Audit audit = new Audit(rs);
					user = getUser(userID);
					if (user == null)
						user = new Userdef(this, userID, abr, name, sysName, disc, colour, userPassword, priv, audit);
				} else {
					stmt.close();
					throw new SBException("Password incorrect");
				}
			} else {
				stmt.close();
				throw new SBException("Login name not recognised");
			}
		} catch (NumberFormatException ne) {
			stmt.close();
			throw new SBException("Problem getting password from database");
		} finally {
			stmt.close();
		}
	}

	public Userdef addUser(String abr, String name, String sysName, Discipline discID,
						   Color colour, String pwd, int priv)
			throws SQLException, SBException {
		if (getUser(abr) != null) throw new SBException("User: " + abr + " already exists");
		Userdef u = new Userdef(this, abr, name, sysName, discID, colour, pwd, priv);
		putUser(u);
		return u;
	}

	public void deleteUser(String abr)
			throws SQLException, SBPermissionException {
		Userdef u = getUser(abr);
		if (getUser().isReadOnly()) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		u.delete();
		users.remove(u.getUsrID());
		updateAuditTrail("USERDEF", "DELETE " + u.getName() + "/" + abr + " [" + u.getUsrID() + "]");
	}

	/**
	 * The following static methods convert the internal discipline characters and numeric data type codes to other descriptions.
	 **/
	public static int did2dtype(char discID) {
		return switch (discID) {
			case 'M' -> 2;
			case 'N' -> 4;
			case 'P' -> 6;
			case 'A' -> 8;
			default -> 0;
		};
	}

	public static int did2comType(char discID) {
		return switch (discID) {
			case 'M' -> 3;
			case 'N' -> 5;
			case 'P' -> 7;
			case 'A' -> 9;
			default -> 0;
		};
	}

	public static String getDiscNoun(char discID) {
		return switch (discID) {
			case 'M' -> discNounString[0];
			case 'N' -> discNounString[1];
			case 'P' -> discNounString[2];
			case 'A' -> discNounString[3];
			default -> discNounString[0];
		};
	}

	public static char getDiscIDFromNoun(String discAdj) {
		if (discAdj.equalsIgnoreCase(discNounString[0])) return 'M';
		if (discAdj.equalsIgnoreCase(discNounString[1])) return 'N';
		if (discAdj.equalsIgnoreCase(discNounString[2])) return 'P';
		if (discAdj.equalsIgnoreCase(discNounString[3])) return 'A';

		return '\u0000';
	}

	public static int did2i(char discID) {
		return switch (discID) {
			case 'M' -> 0;
			case 'N' -> 1;
			case 'P' -> 2;
			case 'A' -> 3;
			default -> 0;
		};
	}

	public static char dt2discID(int dataType) {
		return switch (dataType) {
			case 2, 3 -> 'M';
			case 4, 5 -> 'N';
			case 6, 7 -> 'P';
			case 8, 9 -> 'A';
			default -> ' ';
		};
	}

	public static String getDiscAbr(char discID) {
		return switch (discID) {
			case 'M' -> "Micro.";
			case 'N' -> "Nanno.";
			case 'P' -> "Paly.";
			case 'A' -> "Macro.";
			default -> "Micro.";
		};
	}

	public static String getDiscAdj(char discID) {
		return switch (discID) {
			case 'A' -> "Macrofaunal";
			case 'M' -> "Microfaunal";
			case 'N' -> "Nannofloral";
			case 'P' -> "Palynofloral";
			default -> "Microfaunal";
		};
	}

	public static char getDiscIDFromAdj(String discAdj) {
		if (discAdj.equalsIgnoreCase("Microfaunal")) return 'M';
		if (discAdj.equalsIgnoreCase("Nannofloral")) return 'N';
		if (discAdj.equalsIgnoreCase("Palynofloral")) return 'P';
		if (discAdj.equalsIgnoreCase("Macrofaunal")) return 'A';
		return '\u0000';
	}

	/**
	 * Remember and set the width of all the columns in a table
	 **/
	public void putTableColumnWidths(String name, JTable table)
			throws SQLException {
		String widths = "";
		for (int i = 0; i < table.getColumnCount(); i++) {
			int columnWidth = table.getColumnModel().getColumn(i).getWidth();
			widths += columnWidth + " ";
		}
		Lastval.putString(this, name, widths);
	}

	public void setTableColumnWidths(String name, JTable table)
			throws SQLException {
		String widths = Lastval.getString(this, name);
		if (widths == null || widths.length() <= 0) return;
		StringTokenizer tok = new StringTokenizer(widths);
		if (tok.countTokens() != table.getColumnCount()) return;
		int i = 0;
		while (tok.hasMoreTokens()) {
			int columnWidth = Integer.parseInt(tok.nextToken());
			table.getColumnModel().getColumn(i++).setPreferredWidth(columnWidth);
		}
	}


	/**
	 * Commit all SBdb transactions
	 */
	@Override
	public void commit() throws SQLException {
		if (getDatabase() != null) {
			connectionManager.commitPersistentConnection();
			SqlCache.printCommit();
		}
	}

	/**
	 * Do the actual rollback
	 */
	@Override
	public void doRollback() {
		try {
			if (getDatabase() != null) {
				connectionManager.rollbackPersistentConnection();
			}
			SqlCache.printRollback();
		} catch (SQLException sqle) {
			LOGGER.log(Level.WARNING, "Error rolling back: " + sqle.getMessage());
			sqle.printStackTrace();
		}

	}

	@Override
	public SynonymService getSynonymService() {
		if (synSch == null) {
			try {
				synSch = SynSch.initSchemeHeaders(this);
			} catch (SQLException ex) {
				throw SuppressedSQLException.withoutRollback(ex);
			}

		}
		return synSch;
	}

	/**
	 * Gets the preferred synonym for the the given species, under the given
	 * synonym scheme. Returns null if there is no preferred synonym.
	 */
	@Deprecated
	public Taxon getPreferredTerm(int schID, int specID)
			throws SQLException, SBException {
		SynonymScheme scheme = getSynSch(schID);
		if (scheme == null)
			throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getPreferredTerm");
		int prefID = scheme.getPref(specID);
		if (prefID > 0)
			return getTaxon(prefID);
		return null;
	}

	/**
	 * Updates the given synonym scheme with the given synonymy. The preferred
	 * term must be set if the synonym list is set. If the synonym list is null
	 * the given taxon is removed from the scheme.
	 */
	public void updateSynonymy(int schID, Taxon taxon, Taxon pref, List<Taxon> synonymList)
			throws SQLException, SBException, SBPermissionException {
		if (!SBRestrictable.canWrite(this))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		SynonymScheme scheme = getSynSch(schID);
		if (synonymList == null) {
			scheme.remove(taxon.getSpecID());
		} else {
			if (pref == null)
				throw new SBException("No prefrred term");
			List<Integer> list = new ArrayList<>(synonymList.size());
			for (Taxon t : synonymList) {
				if (t == pref)
					throw new SBException("Synonym is same as preferred term");
				list.add(t.getSpecID());
			}
			// Before we change the synonym list we have to delete the synonymy
			// of the previous preferred term, if any
			Taxon prefPref;
			if ((prefPref = getPreferredTerm(schID, pref.getSpecID())) != null) {
				if (!list.contains(prefPref.getSpecID()))
					System.out.println("Previous Preferred term: " + prefPref + " is not listed as a junior synonym of: " + pref);
				scheme.deleteSyn(prefPref.getSpecID());
			}
			// The single taxon given in the taxon parameter must be added to
			// the list of jr synonyms UNLESS it is the same as the pref term
			// as this method may also be used to change the preferred term (in
			// which case we need not add it to the list).
			if (taxon != pref) {
				if (!list.contains(taxon.getSpecID()))
					list.add(taxon.getSpecID());
			}
			scheme.updateSyn(pref.getSpecID(), list);
		}
	}

	/**
	 * Gets the synonymy for the given species in the given scheme
	 */
	@Deprecated
	public List<Taxon> getSynonymy(int schID, int specID) throws SQLException, SBException {
		SynonymScheme scheme = getSynSch(schID);
		if (scheme == null)
			throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getSynonymy");
		List<Taxon> tSyn = new LinkedList<>();
		List<Integer> syn = scheme.getSyn(specID);
		for (Integer synID : syn) {
			tSyn.add(getTaxon(synID.intValue()));
		}
		return tSyn;
	}

	/**
	 * Deletes the given synonym scheme
	 */
	public void deleteSynonymScheme(SynonymScheme scheme) throws SQLException, SBException, SBPermissionException {
		scheme.delete();
		synSch.remove(Integer.valueOf(scheme.getSchID()));
	}

	/**
	 * Adds a new synonymy scheme with the given name.
	 */
	public SynonymScheme addSynonymScheme(String name) throws SQLException, InvalidFieldException, SBPermissionException {
		Collection<SynonymScheme> c = getSynSchemes();
		for (SynonymScheme s : c) {
			if (s.getName().equalsIgnoreCase(name))
				throw new InvalidFieldException("Scheme '" + name + "' already exists");
		}
		SynonymScheme scheme = new SynonymScheme(this, name);
		synSch.put(scheme.getSchID(), scheme);
		return scheme;
	}

}
