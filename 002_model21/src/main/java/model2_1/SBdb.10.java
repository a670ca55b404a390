package model2_1;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import org.h2.tools.Server;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {

	// members
	private Connection       connection = null;
	private Connection       connection2 = null;          // second DB connection
	private Server           pgServer = null;
	private DatabaseMetaData meta = null;
	private String           tablePrefix = "";

	DBType            dbType;
	private boolean   emptyConnection;
	private boolean   needsPassword = true;
	public Licence    licence = null;

	private boolean   hasTVDplan = true;
	private boolean   hasEventErrRange = false;         // error range on depth events
	boolean           hasWellsMaster = false;
	boolean           hasCoresMaster = false;
	boolean           hasCasingMaster = false;
	boolean           hasSmarkMaster = false;
	boolean           hasUserPassword = true;
	boolean           hasWellPerm = false;
	boolean           hasUserPerm = false;
	private boolean   hasChartBlockWellID = false;

	private NextControl nextControl;

	boolean           hasSAMBA = false;
	boolean           sbwlIsView = false;

	boolean           storeImage = true;
	List              wellMasterFields = new ArrayList<String>();

	private final WellManager wells;
	private String    hostName;

	public enum DBType {
		ORACLE(2, "Oracle"), ACCESS(6,
				"Access"), MSSQLSERVER(3, "SQL Server"), MYSQL(
				4, "My SQL"), SQLITE(5,
						"SQLite"), H2(7, "H2"), POSTGRESQL(
								8, "PostgreSQL");

		private int regType;
		private String name;

		DBType(int regType, String name) {
			this.regType = regType;
			this.name = name;
		}

		public int getRegType() {
			return regType;
		}

		public String getName() {
			return name;
		}
	}

	public void loadProjectList(DefaultListModel model) throws SQLException {
		wells.loadList(model);

	}

	public void loadProjectCombo(DefaultComboBoxModel model,
			boolean includeDefault) throws SQLException {
		wells.loadCombo(model, includeDefault);
	}

	public void writeWellLocations(Project project, BufferedWriter out,
			String eol) throws IOException, SQLException, SBException {
		wells.writeWellLocations(project, out, eol);

	}

	public Iterator<Well> getWellIterator(String projectName)
			throws SQLException, SBException {
		return wells.getWellIterator(projectName);
	}

	public Project getProject(String projectName) throws SQLException {
		return wells.getProject(projectName);
	}

	public Iterator<Well> getWellIterator(int projectID)
			throws SQLException, SBException {
		return wells.getWellIterator(projectID);
	}

	public Iterator<Well> getWellIterator(int projectID, WellManager.WELLSORT order)
			throws SQLException, SBException {
		return wells.getWellIterator(projectID, order);
	}

	public int getnWells(int projID) throws SQLException, SBException {
		return wells.getnWells(projID);
	}

	public int getnProjects() throws SQLException {
		return wells.getnProjects();
	}

	public int getnLoadedWells() {
		return wells.size();
	}

	public void addWellToProject(Well well, int projID)
			throws SQLException, SBPermissionException {
		List<Well> list = new LinkedList<Well>();
		list.add(well);
		wells.addWells(list, projID);
	}

	public void addWellsToProject(List<Well> list, int projID)
			throws SQLException, SBPermissionException {
		wells.addWells(list, projID);
	}

	public void removeWellFromProject(Well well, int projID)
			throws SQLException, SBPermissionException {
		wells.removeWellFromProject(well, projID);
	}

	public boolean projectEquals(List<Well> list, int projID)
			throws SBException, SQLException {
		return wells.projectEquals(list, projID);
	}

	public Well getProjectTopDepth(int projID) throws SBException, SQLException {
		return wells.getProjectTopDepth(projID);
	}

	public Well getProjectBaseDepth(boolean useTVD, int projID)
			throws SBException, SQLException {
		return wells.getProjectBaseDepth(useTVD, projID);
	}

	public void deleteWell(Well well)
			throws SQLException, SBException, SBPermissionException {
		wells.deleteWell(well);
	}

	public Well getWell(int wellID) throws SQLException, SBException {
		return wells.getWell(wellID);
	}

	public Well getWell(String wellCode) throws SQLException, SBException {
		for (Well well : wells.getWells(0))
		{
			if (well.getWellCode().equals(wellCode))
				return well;
		}
		return null;
	}

	public Well getWellAt(int nWell) {
		return wells.getWellAt(nWell);
	}

	public Well addWell(String wellCode, WellHeader header)
			throws SQLException, SBException {
		return wells.addWell(wellCode, header);
	}

	public WsWell addWellToWorkspace(int wellID, String filePath) {
		return wells.addWellToWorkspace(wellID, filePath);
	}

	public WsWell addWellToWorkspace(Well dbWell) {
		assert dbWell.getDataModel() != this;
		return wells.addWellToWorkspace(dbWell);
	}

	public Iterator<Well> getWellIterator() {
		return wells.getWellIterator();
	}

	public int nextControl(String tableName, String columnName)
			throws SQLException {
		return nextControl(tableName, columnName, null);
	}

	public int nextControl(String tableName, String columnName,
			Statement existingStatement) throws SQLException {
		Statement stmt = existingStatement;
		if (existingStatement == null)
			stmt = connection.createStatement();
		try {
			return nextControl.nextControl(this, tableName, columnName, stmt);
		}
		finally {
			// close statement if created internally
			if (existingStatement == null)
				stmt.close();
		}
	}

	private void queryMetaData() throws SQLException, SBException {
		// detect which optional tables, columns and views the database has
		assert meta != null : "Metadata not set";
		connection.setAutoCommit(false);

		String schema = getSchema();

		hasUserPassword = false;
		boolean hasControlTable = false;
		ResultSet rs = meta.getColumns(null, schema, "%", "%");
		boolean tablesExist = false;
		while (rs.next()) {
			tablesExist = true;
			String tableName = rs.getString("TABLE_NAME");
			String columnName = rs.getString("COLUMN_NAME");
			if (tableName.equalsIgnoreCase("WELLPERM"))
				hasWellPerm = true;
			else if (tableName.equalsIgnoreCase("USERPERM"))
				hasUserPerm = true;

			else if (tableName.equalsIgnoreCase("WELLTVD") && columnName.equalsIgnoreCase("ISPLAN"))
				hasTVDplan = true;
			else if (tableName.equalsIgnoreCase("USERDEF") && columnName.equalsIgnoreCase("PASSWORD"))
				hasUserPassword = true;
			else if (tableName.equalsIgnoreCase("CONTROL"))
				hasControlTable = true;
			else if (tableName.equalsIgnoreCase("EVENTS") && columnName.equalsIgnoreCase("DEPTHPLUS"))
				hasEventErrRange = true;
			else if (tableName.equalsIgnoreCase("CHTBLOCK") && columnName.equalsIgnoreCase("WELL_ID"))
				hasChartBlockWellID = true;

		}
		rs.close();
		nextControl = new NextControl(hasControlTable);

		// now tables and views
		rs = meta.getTables(null, schema, "%", null);
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			String tableType = rs.getString("TABLE_TYPE");
			if (tableName.equalsIgnoreCase("SBWLMB")) {
				if (tableType.equalsIgnoreCase("VIEW"))
					sbwlIsView = true;
			}
			else if (tableName.equalsIgnoreCase("WELLS_MASTER")) {
				if (tableType.equalsIgnoreCase("VIEW"))
					hasWellsMaster = true;
				Well.loadWellMasterFields(this, wellMasterFields);
			}
			else if (tableName.equalsIgnoreCase("CASING_MASTER")) {
				if (tableType.equalsIgnoreCase("VIEW"))
					hasCasingMaster = true;
			}

			else if (tableName.equalsIgnoreCase("CORES_MASTER")) {
				if (tableType.equalsIgnoreCase("VIEW"))
					hasCoresMaster = true;
			}
			else if (tableName.equalsIgnoreCase("WELLSMARK_MASTER")) {
				if (tableType.equalsIgnoreCase("VIEW"))
					hasSmarkMaster = true;
			}
		}
		rs.close();

		if (!tablesExist)
			throw new SBException("No tables found for schema: " + schema);

		// check use of image storage
		try {
			Boolean bool = getDatabasePrefBool("IMAGEDB");
			if (bool != null)
				storeImage = bool.booleanValue();
		}
		catch (SQLException sqle) {
			throw new SBException("Error querying table: " + DBTableName("pref_system") + "\nSQL Error: " + sqle.getMessage());
		}

		if (dbType == DBType.ORACLE) {
			rs = meta.getTables(null, "EPISAMGR", "CORES", null);
			if (rs.next())
				hasSAMBA = true;
			rs.close();
		}

	}

	// registry read: user setting first, then machine setting
	public static String getJregOption(String stuff) throws UnsatisfiedLinkError {
		String opt = getURegOption(stuff);
		if (opt == null || opt.length() == 0 || opt.startsWith("Error"))
			opt = getRegOption(stuff);

		return opt;
	}

	public static String getJreg(String stuff) throws UnsatisfiedLinkError {
		String opt = getUReg(stuff);
		if (opt == null || opt.length() == 0 || opt.startsWith("Error"))
			opt = getReg(stuff);

		return opt;
	}

	public boolean isConnected() {
		if (connection == null)
			return false;
		return true;
	}

	public static String getHostName(String hostName) {
		// an Access file needs a full ODBC connection string
		if (hostName.toLowerCase().endsWith(".mdb"))
			hostName = "Driver={Microsoft Access Driver (*.mdb)};DBQ=" + hostName;

		return hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public double getFileSize() {
		// size in MB, only for Access files
		if (hostName.endsWith("mdb")) {
			File file = new File(hostName);
			return file.length() / (1024 * 1024L);
		}
		return 0;
	}

	public boolean connect(String driverName, String hostName,
			String instanceName, String instanceLogin, String password)
					throws SQLException, InstantiationException,
					IllegalAccessException, ClassNotFoundException {
		return connect(driverName, hostName, instanceName, instanceLogin, password, null);
	}

	public boolean connect(String driverName, String hostName,
			String instanceName, String instanceLogin, String password,
			String newPassword)
					throws SQLException, InstantiationException,
					IllegalAccessException, ClassNotFoundException {
		String driverString = null;
		this.hostName = hostName;

		boolean createConnection2 = true;
		Properties props = null;
		if (driverName.equalsIgnoreCase("odbc")) {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
			driverString = "jdbc:odbc:" + getHostName(hostName)
			+ ";MARS_Connection=yes";
			if (instanceName != null)
				tablePrefix = instanceName;
		}
		else if (driverName.startsWith("sqlite")) {
			Class.forName("org." + driverName + ".JDBC").newInstance();
			driverString = "jdbc:" + driverName + ":" + instanceName;
			createConnection2 = false;  // no second connection for SQLite
		}

		else if (driverName.contains("mysql")) {
			Class.forName("com." + driverName + ".jdbc.Driver").newInstance();
			driverString = "jdbc:" + driverName + "://" + hostName + "/"
					+ instanceName;
		}
		else if (driverName.contains("ucanaccess")) {
			Class.forName("net.ucanaccess.jdbc.UcanaccessDriver").newInstance();
			driverString = "jdbc:" + driverName + "://" + hostName + ";Memory=false";
		}
		else if (driverName.contains("sqlserver")) {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
			.newInstance();
			driverString = "jdbc:" + driverName + "://" + hostName
					+ ";databaseName=" + instanceName;
		}

		else if (driverName.contains("h2")) {
			Class.forName("org.h2.Driver")
			.newInstance();
			driverString = "jdbc:" + driverName + ":" + hostName + ";IFEXISTS=TRUE";
		}
		else if (driverName.contains("oracle")) {
			Class.forName("oracle.jdbc.OracleDriver").newInstance();
			// a schema suffix after the last '.' becomes the table prefix
			if (instanceName.contains("."))
			{
				tablePrefix = instanceName.substring(instanceName.lastIndexOf('.') + 1);
				instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
			}
			if (driverName.contains("oci"))
				driverString = "jdbc:oracle:oci:";
			else
				driverString = "jdbc:oracle:thin:";
			if (hostName.toUpperCase().contains("DESCRIPTION")) // full connect descriptor given as host
			{
				driverString += "@" + hostName;
				tablePrefix = instanceName;
				instanceName = "";
			}
			else if (instanceName == null || instanceName.isEmpty())
				driverString += "@//" + hostName;
			else if (instanceName.charAt(0) == ':')
				driverString += "@" + hostName + instanceName;
			else if (instanceName.charAt(0) == '/')
				driverString += "@//" + hostName + instanceName;
			else
				driverString += "@//" + hostName + "/" + instanceName;

			if ((instanceLogin == null || instanceLogin.isEmpty()) && (password == null || password.isEmpty())) { // OS authentication
				props = new Properties();
			}
			else if (newPassword != null && !newPassword.isEmpty()) {  // change of password
				props = new Properties();
				props.put("user", instanceLogin);
				props.put("password", password);
				props.put("OCINewPassword", newPassword);
			}
		}
		else if (driverName.contains("sqlserver")) {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
			.newInstance();
			driverString = "jdbc:" + driverName + "://" + hostName
					+ ";databaseName=" + instanceName;
		}

		else if (driverName.contains("postgres")) {
			System.out.println("Instance: " + Class.forName("org.postgresql.Driver").newInstance());
			// a schema suffix after the last '.' becomes the table prefix
			if (instanceName.contains(".")) {
				tablePrefix = instanceName.substring(instanceName.lastIndexOf('.') + 1);
				instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
			}
			driverString = "jdbc:" + driverName + "://" + hostName + "/" + instanceName;
			driverString += "?autosave=always";

			// SSL certificates are used when their path is set in the environment
			String sslPrefix = System.getenv("JSBUGS21_SSLPATH");
			if (sslPrefix != null) {
				String sslPassword = System.getenv("JSBUGS21_SSLPASSWORD");
				if (sslPassword == null)
					sslPassword = "";
				props = new Properties();
				props.put("user", instanceLogin);
				props.put("password", password);
				props.put("ssl", true);
				props.put("sslmode", "verify-ca");
				props.put("sslcert", sslPrefix + "client-cert.pem");
				props.put("sslkey", sslPrefix + "client-key.der");
				props.put("sslrootcert", sslPrefix + "server-ca.pem");
				props.put("sslpassword", sslPassword);
			}
		}

		if (props == null) {
			// console logging with password hiding
			System.out.println("Connecting (v2.1.1-14) with: " + driverString + ", prefix=" + tablePrefix
					+ " (user=" + instanceLogin + ", password="
					+ (password == null ? "" : "(" + password.length() + " chars)") + ")");

			connection = DriverManager.getConnection(driverString, instanceLogin, password);
		}
		else {
			// console logging
			System.out.println("Connecting (v2.1.1-14) with: " + driverString + ", prefix=" + tablePrefix
					+ "  (system properties used for OS Authentication)");

			connection = DriverManager.getConnection(driverString, props);

		}

		DatabaseMetaData metaData = connection.getMetaData();
		if (metaData.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE)) {
			System.out.println("Connection supports SCROLL_SENSITIVE"
					+ (metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE) ? " and CONCUR_UPDATABLE" : ""));
		}

		if (createConnection2) {
			// open second database connection
			if (props == null)
				connection2 = DriverManager.getConnection(driverString, instanceLogin, password);
			else
				connection2 = DriverManager.getConnection(driverString, props);
		}

		System.out.println("Getting connection metadata ...");
		meta = connection.getMetaData();
		System.out.println("Got connection metadata.");
		setDBType();

		connection.setAutoCommit(false);
		if (dbType != DBType.SQLITE)
			connection2.setAutoCommit(false);

		emptyConnection = true;

		return true;
	}

	public int getDaysToPwExpiry() throws SQLException {
		// default when no expiry date is found
		int days = 999;
		String sql = "SELECT expiry_date FROM user_users";
		try (Statement stmt = getDatabase().createStatement()) {
			Date now = Audit.getDatabaseServerDate(this, stmt); // server time, not client time
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				Date date = rs.getDate("expiry_date");
				if (date != null) {
					days = (int) (((date.getTime() - now.getTime()) / 24) / 60 / 60 / 1000);
				}
				else
					System.out.println("No expiry date set");
			}
		}
		return days;
	}

	public boolean validSchema() throws SQLException {
		if (!isConnected())
			return false;
		ResultSet rs = meta.getColumns(null,
				getSchema(),
				dbType == DBType.POSTGRESQL ? "pref_system" : "PREF_SYSTEM", // postgres is lowercase
						"%");
		boolean tablesExist = false;
		while (rs.next()) {
			tablesExist = true;
		}

		return tablesExist;
	}

	public boolean login(String abr, String password) throws SQLException, SBException {

		queryMetaData(); // before filling user details

		emptyConnection = false;

		fillUserDetails(abr, password);

		licence = new Licence(this);

		getSampleTops();
		setEventPrefixes();
		getAllowMultipleEnvSchemes();
		return true;


	}


	/*
	 * Finds the user abbreviation for a system login name. Without a name,
	 * the database login is queried for Oracle, SQL Server and PostgreSQL.
	 */
	public String getDefaultUser(String sysName) throws SQLException, SBException {

		if (sysName == null || sysName.length() == 0) {
			if (dbType == DBType.ORACLE) {
				String sql = "SELECT user FROM DUAL";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next())
						sysName = rs.getString("user");
				}

				System.out.println("Queried for default Oracle user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			}
			else if (dbType == DBType.MSSQLSERVER) {
				String sql = "SELECT SYSTEM_USER AS mssqluser";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next())
						sysName = rs.getString("mssqluser");
				}

				System.out.println("Queried for default SQL Server user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			}
			else if (dbType == DBType.POSTGRESQL) {
				String sql = "SELECT user";
				try (Statement stmt = connection.createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					if (rs.next())
						sysName = rs.getString("user");
				}

				System.out.println("Queried for default Postgres user: " + sysName);
				if (sysName == null || sysName.isEmpty())
					return null;
			}
			else {
				return null;
			}
		}

		// case insensitive match on the system name
		String sql = "SELECT abr, user_priv FROM " + DBTableName("USERDEF")
		+ " WHERE ucase(sys_name)=ucase(" + SB.DBString(sysName.toUpperCase()) + ")";
		if (sysName.contains("@")) {  // also match the name without its domain
			String shortSysName = sysName.substring(0, (sysName.indexOf("@")));
			if (shortSysName.length() > 0)
				sql += " OR ucase(sys_name)=ucase(" + SB.DBString(shortSysName.toUpperCase()) + ")";
		}
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			int count = 0;
			String abr = null;
			int priv = 0;
			while (rs.next()) {
				count++;
				abr = rs.getString("abr");
				priv = rs.getInt("user_priv");
			}
			if (count == 1) {
				if (priv == 0) {
					throw new SBException("Database connection successful but no privilege to use StrataBugs.");
				}
				needsPassword = false;
				return abr;
			}
			return null;
		}
	}

	public void close() throws SQLException {
		if (pgServer != null)
			pgServer.stop();

		if (connection2 != null)
			connection2.close();
		if (connection != null)
			connection.close();
	}

}
