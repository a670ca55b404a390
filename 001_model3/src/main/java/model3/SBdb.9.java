package model3;
import com.valdetix.model3.db.ConnectionFactory;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.well.WellGeoSort;
import com.valdetix.model3.ws.SBdm;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import model3.project.WellList;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService,
        StratigraphicUnitService {

    private static final Logger LOGGER;
    // Connection Manager
    private ConnectionManager connectionManager;
    private boolean needsPassword = true;

    private boolean hasTVDplan = true;  // Used to distinguish logged/planned TVDs
    boolean hasWellsMaster = false;
    boolean hasCoresMaster = false;
    boolean hasCasingMaster = false;
    boolean hasSmarkMaster = false;
    private boolean hasUserPassword = true;
    boolean hasWITSML = false;
    boolean hasWellPerm = false;
    boolean hasUserPerm = false;

    private NextControl nextControl = null;

    boolean hasSAMBA = false;

    boolean sbwlIsView = false;

    // Preferences Data
    boolean storeImage = true;

    // Well Master Data: fields of the well master table.
    List wellMasterFields = new ArrayList();

    // Open wells that are available for use.
    private final WellManager wells;

    public Iterator<Well> getWellIterator(int wellListID) throws SQLException, SBException {
        return wells.getWellIterator(wellListID);
    }

    public Iterator<Well> getWellIterator(int wellListID, WellGeoSort order) throws SQLException, SBException {
        return wells.getWellIterator(wellListID, order);
    }

    /**
     * @param wellListID
     * @return A stream of the wells in the given well list.
     */
    public Stream<Well> getWellStream(int wellListID) {
        return wells.getWellStream(wellListID);
    }


    public int getnWells(int wellListID) throws SQLException, SBException {
        return wells.getnWells(wellListID);
    }

    public int getnProjects() throws SQLException {
        return wells.getnProjects();
    }

    public int getnLoadedWells() {
        return wells.size();
    }

    public void addWellToProject(Well well, int projID) throws SQLException, SBPermissionException {
        wells.addWellsToProject(List.of(well), projID);
    }

    public void addWellsToProject(List<Well> list, int projID) throws SQLException, SBPermissionException {
        wells.addWellsToProject(list, projID);
    }

    public void addWellToWellList(Well well, int wellListID) throws SQLException, SBPermissionException {
        wells.addWells(List.of(well), wellListID);
    }

    public void addWellsToWellList(List<Well> list, int wellListID) throws SQLException, SBPermissionException {
        wells.addWells(list, wellListID);
    }

    public void removeWellsFromWellList(final Collection<Well> wellsToRemove, int wellListID) throws SQLException, SBPermissionException {
        wells.removeWellsFromWellList(wellsToRemove, wellListID);
    }

    public void removeWellFromProject(Well well, int projectID) throws SQLException, SBPermissionException {
        List<Well> listOfWell = List.of(well);
        // The well is removed from every list of the project, with a commit after each list. A
        // failure partway leaves earlier removals committed.
        for (final WellList wellList : this.wells.getWellLists(projectID)) {
            this.wells.removeWellsFromWellList(listOfWell, wellList.getID());
            commit();
        }
    }

    public void deleteWell(Well well) throws SQLException, SBException, SBPermissionException {
        wells.deleteWell(well);
    }

    public Well getWell(int wellID) throws SQLException, SBException {
        return wells.getWell(wellID);
    }

    public Well getWell(String wellCode) throws SQLException, SBException {
        // This is a linear scan over the wells of list 0, compared case-sensitively. The first
        // match wins, and null means no match. A well with a null code would throw.
        for (Well well : wells.getWells(0)) {
            if (well.getWellCode().equals(wellCode)) {
                return well;
            }
        }
        return null;
    }


    public Well getWellAt(int nWell) {
        return wells.getWellAt(nWell);
    }

    public Well addWell(final com.valdetix.model3.well.WellHeader header) throws SQLException, SBException {
        return wells.addWell(header);
    }

    public WsWell addWellToWorkspace(int wellID, String filePath) {
        return addWellToWorkspace(wellID, filePath, null);
    }

    public WsWell addWellToWorkspace(int wellID, String filePath, final com.valdetix.model3.well.WellHeader header) {
        return wells.addWellToWorkspace(wellID, filePath, header);
    }

    public WsWell addWellToWorkspace(Well dbWell) {
        assert dbWell.getDataModel() != this;
        return wells.addWellToWorkspace(dbWell);
    }

    public Iterator<Well> getWellIterator() {
        return wells.getWellIterator();
    }

    //--- nextControl

    @Override
    public int nextControl(String tableName, String columnName) throws SQLException {
        return nextControl(tableName, columnName, null);
    }

    @Override
    public int nextControl(String tableName, String columnName, Statement existingStatement) throws SQLException {
        // A statement is opened and closed here only when the caller supplies none. A statement
        // the caller passes in is left open for the caller to manage.
        Statement stmt = existingStatement;
        if (existingStatement == null) {
            stmt = getDatabase().createStatement();
        }
        try {
            return nextControl.nextControl(this, tableName, columnName, stmt);
        } finally {
            if (existingStatement == null) {
                stmt.close();
            }
        } // finally
    } // nextControl

    //--- queryMetaData

    private void queryMetaData() throws SQLException, SBException {
        // Consolidated method to determine the existence of tables and fields in the
        // database on login, to determine which features will be modified or
        // available

        assert (connectionManager.getConnectionMetaData() != null) : "Metadata not set";

        // hasUserPassword is reset and then set only if USERDEF.PASSWORD is found. hasTVDplan
        // starts true and is never cleared here, so it stays true whether or not WELLTVD.ISPLAN
        // exists.
        String schema = getSchema();
        hasUserPassword = false;
        boolean hasControlTable = false;
        ResultSet rs = connectionManager.getConnectionMetaData().getColumns(null, schema, "%", "%");

        boolean tablesExist = false;
        // The column scan sees every column of every table in the schema. Any single row proves
        // tables exist, and that is checked only after both scans.
        while (rs.next()) {
            tablesExist = true;
            String tableName = rs.getString("TABLE_NAME");
            String columnName = rs.getString("COLUMN_NAME");
            if (tableName.equalsIgnoreCase("WELLPERM")) {
                hasWellPerm = true;
            } else if (tableName.equalsIgnoreCase("USERPERM")) {
                hasUserPerm = true;
            } else if (tableName.equalsIgnoreCase("WELLTVD")
                    && columnName.equalsIgnoreCase("ISPLAN")) {
                hasTVDplan = true;
            }            // Support for User Password
            else if (tableName.equalsIgnoreCase("USERDEF")
                    && columnName.equalsIgnoreCase("PASSWORD")) {
                hasUserPassword = true;
            } else if (tableName.equalsIgnoreCase("CONTROL")) {
                hasControlTable = true;
            } // if

        } // while
        rs.close();

        // NextControl has to be built here, before any nextControl call. Until login runs
        // queryMetaData, the nextControl field is null.
        nextControl = new NextControl(hasControlTable);

        rs = connectionManager.getConnectionMetaData().getTables(null, schema, "%", null);

        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            String tableType = rs.getString("TABLE_TYPE");

            if (tableName.equalsIgnoreCase("WELLIST_MBR")) {
                if (tableType.equalsIgnoreCase("VIEW")) {
                    sbwlIsView = true;
                }
            } else if (tableName.equalsIgnoreCase("WELLS_MASTER")) {
                if (tableType.equalsIgnoreCase("VIEW")) {
                    hasWellsMaster = true;
                }
                // The well master fields load whenever a WELLS_MASTER table or view is found,
                // while hasWellsMaster is set only for a view.
                Well.loadWellMasterFields(this, wellMasterFields);
            } else if (tableName.equalsIgnoreCase("CASING_MASTER")) {
                if (tableType.equalsIgnoreCase("VIEW")) {
                    hasCasingMaster = true;
                }
            } else if (tableName.equalsIgnoreCase("CORES_MASTER")) {
                if (tableType.equalsIgnoreCase("VIEW")) {
                    hasCoresMaster = true;
                }
            } else if (tableName.equalsIgnoreCase("WELLSMARK_MASTER")) {
                if (tableType.equalsIgnoreCase("VIEW")) {
                    hasSmarkMaster = true;
                }
            } else if (tableName.equalsIgnoreCase("WITSML_CURVE")) {
                hasWITSML = true;
            } // if

        } // while
        rs.close();

        // The schema check is deliberately placed after both metadata scans. An empty schema fails
        // login before any preference query runs.
        if (!tablesExist) {
            throw new SBException("No tables found for schema: " + schema);
        }

        try {
            Boolean bool = getDatabasePrefBool("IMAGEDB");
            if (bool != null) {
                storeImage = bool;
            }
        } catch (SQLException sqle) {
            throw new SBException("Error querying table: " + DBTableName("pref_system") + "\nSQL Error: " + sqle.getMessage());
        }


        // SAMBA is probed only on Oracle, by looking for a fixed EPISAMGR.CORES table outside the
        // user's own schema.
        if (connectionManager.getDBType() == DBType.ORACLE) {
            rs = connectionManager.getConnectionMetaData().getTables(null, "EPISAMGR", "CORES", null);
            if (rs.next()) {
                hasSAMBA = true;
            }

            rs.close();
        }

    }

    public static String getJregOption(String str) throws UnsatisfiedLinkError {
        String value = getURegOption(str);
        // The user-level value wins. The system-level lookup is used when that value is null,
        // empty or an "Error" text.
        if ((value == null) || (value.length() == 0) || value.startsWith("Error")) {
            String setting = getRegOption(str);
            return setting;
        }
        return value;
    }

    public static String getJreg(String str) throws UnsatisfiedLinkError {
        String value = getUReg(str);
        if ((value == null) || (value.length() == 0) || value.startsWith("Error")) {
            String setting = getReg(str);
            return setting;
        }
        return value;
    }

    public boolean isConnected() {
        if (connectionManager != null) {
            return connectionManager.isPersistentConnectionPresent();
        } else {
            return false;
        }
    }

    // For MDB files, build an ODBC connection string from the file path
    public static String getHostName(String hostName) {
        // For example, "C:\db\x.mdb" becomes "Driver={Microsoft Access Driver
        // (*.mdb)};DBQ=C:\db\x.mdb". Any other host name is returned unchanged.
        if (hostName.toLowerCase().endsWith(".mdb")) {
            hostName = "Driver={Microsoft Access Driver (*.mdb)};DBQ=" + hostName;
        }

        return hostName;
    }

    public boolean reconnect()
            throws SQLException {
        if (this.connectionManager == null) {
            throw new IllegalStateException("Attempting to reconnect whithout a connection manager.");
        }

        try {
            // A failure to close the old connection is only logged, so a broken connection can
            // still be replaced.
            this.connectionManager.closePersistentConnection();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Error occurred while attempting to close connection during reconnection attempt.", e);
        }

        this.connectionManager.setupPersistentConnection();
        return true;
    }

    public boolean connect(ConnectionFactory connFactory) throws SQLException {

        this.connectionManager = new ConnectionManager(connFactory);
        this.connectionManager.setupPersistentConnection();

        if (connectionManager.getConnectionMetaData().supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE)) {
        }

        return true;
    } // connect

    public int getDaysToPwExpiry() throws SQLException {
        int days = 999;

        String sql = "SELECT expiry_date FROM user_users";

        try (Statement stmt = getDatabase().createStatement()) {
            // The server clock is used rather than the client clock, so skew between the two does
            // not shift the day count.
            Date now = Audit.getDatabaseServerDate(this, stmt);

            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                Date date = rs.getDate("expiry_date");
                if (date != null) {
                    // Converts the difference in milliseconds to whole days, truncating toward
                    // zero. For example, 36 hours left gives 1, and a password that expired 12
                    // hours ago gives 0. Days stays at 999 when there is no row or no date.
                    days = (int) ((date.getTime() - now.getTime()) / 24 / 60 / 60 / 1000);
                } else {
                    LOGGER.log(Level.INFO, "No password expiry date set");
                }
            }
        } // t-w-r

        return days;
    }

    public boolean validSchema() throws SQLException {
        // Find tables and fields for current scheme, checking for PREF_SYSTEM.
        // If exists, connection is valid. If not, failure

        if (!isConnected()) {
            return false;
        }

        // PostgreSQL folds unquoted names to lower case, so the table name is given in lower case
        // there and in upper case for the other databases.
        ResultSet rs = connectionManager.getConnectionMetaData().getColumns(null,
                getSchema(),
                connectionManager.getDBType() == DBType.POSTGRESQL ? "pref_system" : "PREF_SYSTEM", "%");

        boolean tablesExist = false;
        while (rs.next()) {
            tablesExist = true;
        } // while

        return tablesExist;
    }

    public boolean login(String abr, String password) throws SQLException, SBException {
        // Metadata must be read first, because it sets the feature flags and nextControl that the
        // later steps rely on.
        queryMetaData();
        fillUserDetails(abr, password);
        getSampleTops();
        setEventPrefixes();
        getAllowMultipleEnvSchemes();
        getShowArchivedSchemes();

        return true;
    }

    public String getDefaultUser(String sysName) throws SQLException, SBException {

        // Without a system name, ask the database for the current user
        if ((sysName == null) || (sysName.length() == 0)) {
            if (connectionManager.getDBType() == DBType.ORACLE) {
                String sql = "SELECT user FROM DUAL";
                try (Statement stmt = getDatabase().createStatement()) {
                    ResultSet rs = stmt.executeQuery(modQuery(sql));
                    if (rs.next()) {
                        sysName = rs.getString("user");
                    }
                }

                System.out.println("Queried for default Oracle user: " + sysName);

                if ((sysName == null) || sysName.isEmpty()) {
                    return null;
                }
            } // SQL Server
            else if (connectionManager.getDBType() == DBType.MSSQLSERVER) {
                String sql = "SELECT SYSTEM_USER AS mssqluser";

                try (Statement stmt = getDatabase().createStatement()) {
                    ResultSet rs = stmt.executeQuery(modQuery(sql));
                    if (rs.next()) {
                        sysName = rs.getString("mssqluser");
                    }
                }

                System.out.println("Queried for default SQL Server user: " + sysName);

                if ((sysName == null) || sysName.isEmpty()) {
                    return null;
                }
            } // POSTGRESQL
            else if (connectionManager.getDBType() == DBType.POSTGRESQL) {
                String sql = "SELECT user";

                try (Statement stmt = getDatabase().createStatement()) {
                    ResultSet rs = stmt.executeQuery(modQuery(sql));
                    if (rs.next()) {
                        sysName = rs.getString("user");
                    }
                }

                System.out.println("Queried for default Postgres user: " + sysName);

                if ((sysName == null) || sysName.isEmpty()) {
                    return null;
                }
            } else {
                return null;
            }
        }

        // The account name is matched case-insensitively. For "jdoe@corp" the prefix "jdoe" is
        // also accepted, so either form of a stored sys_name matches.
        String sql = "SELECT abr, user_priv FROM "
                + DBTableName("USERDEF") + " WHERE ucase(sys_name)=ucase(" + SB.DBString(sysName.toUpperCase()) + ")";
        if (sysName.contains("@")) {
            String shortSysName = sysName.substring(0, sysName.indexOf("@"));
            if (shortSysName.length() > 0) {
                sql += " OR ucase(sys_name)=ucase(" + SB.DBString(shortSysName.toUpperCase()) + ")";
            }
        }


        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(modQuery(sql));

            int count = 0;
            String abr = null;
            int priv = 0;

            // Exactly one matching user is required. Zero rows or several rows both return null
            // rather than guessing.
            while (rs.next()) {
                count++;
                abr = rs.getString("abr");
                priv = rs.getInt("user_priv");
            } // while

            if (count != 1) {
                return null;
            }
            // A user that exists but has privilege 0 is a hard failure, not a fallback to the
            // login prompt.
            if (priv == 0) {
                throw new SBException("Database connection successful but no privilege to use StrataBugs.");
            }
            // Only a unique, privileged match clears needsPassword.
            needsPassword = false;

            return abr;
        } //t-w-r
    } // getDefaultUser

    public void close() throws SQLException {
        connectionManager.closePersistentConnectionAndConnectionFactory();
    }

    // ------------------------ Control Functions --------------------- //

    public void describeText(File file) throws SBException, SQLException, IOException // Creates a description of the current database
    {
        String eol = "\r\n"; // Use Windows line ends

        if ((connectionManager == null) || !connectionManager.isPersistentConnectionPresent()) {
            throw new SBException("No connection");
        }

        // Establish metaDB if not already
        if (connectionManager.getConnectionMetaData() == null) {
            connectionManager.setupPersistentConnection();
        }

        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        String lastTable = null;

        String schema = connectionManager.getTablePrefix();
        System.out.println("Scheme is: " + schema);
        // Only the part before the first '.' of the table prefix is used as the metadata schema
        // name.
        if ((schema != null) && (schema.indexOf('.') >= 0)) {
            schema = schema.substring(0, schema.indexOf('.'));
        }

        ResultSet rs = connectionManager.getConnectionMetaData().getColumns(null, schema, "%", "%");
        List<String> pks = new LinkedList<String>();

        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            // Access system tables ("MSys…") and names containing spaces are skipped.
            if (tableName.startsWith("MSys") || (tableName.indexOf(' ') >= 0)) {
                continue;
            }

            String columnName = rs.getString("COLUMN_NAME");

            // Columns are assumed to arrive grouped by table. Each new table name writes a "#"
            // separator and the table name, and reloads its primary keys.
            if (!tableName.equals(lastTable)) {
                lastTable = tableName;
                out.write("#" + eol + tableName);
                pks.clear();

                try {
                    ResultSet rs2 = connectionManager.getConnectionMetaData().getPrimaryKeys(null, schema, tableName);
                    while (rs2.next()) {
                        pks.add(rs2.getString("COLUMN_NAME"));
                    }
                } catch (Exception e) {
                    System.out.println("Warning: primary keys not supported.");
                }

                out.write(eol);
            }

            // The column name is padded or cut to exactly 12 characters and the type name to 10,
            // to keep the columns aligned. Longer names are truncated.
            String paddedColumnName = (columnName + "            ").substring(0, 12);
            String paddedTypName = (rs.getString("TYPE_NAME") + "             ").substring(0, 10);

            out.write("Column\t"
                    + paddedColumnName
                    + "\t\t"
                    + paddedTypName
                    + "\t"
                    + rs.getInt("COLUMN_SIZE"));

            if (pks.contains(columnName)) {
                out.write("\t" + "PRIMARYKEY");
            }

            // Both the numeric and the text nullability flags are checked, so a column can get
            // "NOTNULL" written twice.
            int nullable = rs.getInt("NULLABLE");
            if (nullable == 0) {
                out.write("\t" + "NOTNULL");
            }

            String isNullable = rs.getString("IS_NULLABLE");
            if ((isNullable != null) && isNullable.equals("NO")) {
                out.write("\t" + "NOTNULL");
            }

            String remarks = rs.getString("REMARKS");
            if (remarks != null) {
                out.write("\t# " + remarks);
            }

            out.write(eol);
        }

        out.write(eol);

        out.close();

    } // describe_text

    // Creates the tables described in a schema definition file
    public void createTables(File schemaFile) throws SQLException, IOException, SBException {
        BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
        String line = tableDef.readLine();

        boolean requiredTable = true;
        String tableName = null;
        List columns = new LinkedList();

        try (Statement stmt = getDatabase().createStatement()) {
            while (line != null) {
                // Each pass handles one definition line: a "[OPTIONAL]" or "[REQUIRED]" marker, a
                // "Column"/"Optional" column line, or else a table name. A table is only written
                // once the next table name, section marker or end of file is reached.
                line = line.trim();
                // Remove blank lines or comments
                if ((line.length() <= 0) || line.startsWith("#")) {
                    line = tableDef.readLine();
                    continue;
                }

                // Remove trailing comments
                if (line.indexOf('#') > 0) {
                    line = line.substring(0, line.indexOf('#')).trim();
                }

                if (line.equalsIgnoreCase("[OPTIONAL]")) {
                    // Flushes the table collected so far under the old section's rule before the
                    // section flag changes. saveTable always returns true, so the break is never
                    // taken.
                    if (!saveTable(requiredTable, stmt, tableName, columns)) {
                        break;
                    }
                    requiredTable = false;
                    tableName = null;
                } else if (line.equalsIgnoreCase("[REQUIRED]")) {
                    if (!saveTable(requiredTable, stmt, tableName, columns)) {
                        break;
                    }
                    requiredTable = true;
                    tableName = null;
                } // Process column description
                else if (line.startsWith("Column") || line.startsWith("Optional")) {
                    StringTokenizer tok = new StringTokenizer(line);
                    Column column = new Column();

                    // "Optional" lines carry an extra token before the column name, which is
                    // skipped so both line forms parse the same way from there on.
                    if (tok.nextToken().equals("Optional")) {
                        tok.nextToken();
                    }

                    column.name = tok.nextToken();
                    // A column named "references" is stored as "reference", so the name
                    // "references" never reaches createTable.
                    if (column.name.equalsIgnoreCase("references")) {
                        column.name = "reference";
                    }

                    column.type = tok.nextToken();

                    // The size is optional, but if present it must be an integer or parseInt
                    // throws NumberFormatException. Every token after it must be NOTNULL or
                    // PRIMARYKEY, or the whole run stops with SBException.
                    if (tok.hasMoreTokens()) {
                        column.size = Integer.parseInt(tok.nextToken().trim());
                    }

                    while (tok.hasMoreTokens()) {
                        String constraint = tok.nextToken();
                        if (constraint.equalsIgnoreCase("NOTNULL")) {
                            column.notNull = true;
                        } else if (!constraint.equalsIgnoreCase("PRIMARYKEY")) {
                            throw new SBException("Unrecognised constraint in line: " + line);
                        } else {
                            column.primaryKey = true;
                        }
                    }

                    columns.add(column);
                } // Process table name
                else {
                    // A table name with no columns collected yet is simply replaced by this line,
                    // so a header with no columns never creates a table.
                    if ((tableName != null) && (columns.size() > 0)) {
                        // Implement table creation when all required columns are scanned
                        if (!saveTable(requiredTable, stmt, tableName, columns)) {
                            break;
                        }
                        tableName = null;
                    }

                    tableName = line;
                }

                line = tableDef.readLine();
            } // End of WHILE loop

            // Finished

            if (!saveTable(requiredTable, stmt, tableName, columns)) {
                return;
            }
        }

        commit();

        tableDef.close();
    } // createTables

    /**
     * Writes one table if it is required or on the fixed list of optional tables, then always
     * empties the shared column list so the next table starts fresh. A null table name, as at the
     * start or right after a marker, is a no-op. The result is always true.
     */
    boolean saveTable(boolean requiredTable, Statement stmt, String tableName, List columns) throws SQLException {
        if (tableName == null) {
            return true;
        }

        // Optional tables are only created for specific modules
        if (requiredTable
                || tableName.equalsIgnoreCase("ANALY_HDR")
                || tableName.equalsIgnoreCase("CASDIAM")
                || tableName.equalsIgnoreCase("ENVTRN")
                || tableName.equalsIgnoreCase("IGD_HDR")
                || tableName.equalsIgnoreCase("SBLTHTRN")
                || tableName.equalsIgnoreCase("LTHTRNSCH")
                || tableName.equalsIgnoreCase("SYNSCH")) {
            createTable(stmt, tableName, columns, false);

            System.out.println("Created table: " + tableName);
            columns.clear();
        } else {
            columns.clear();
        }

        return true;
    } // saveTable

    public int getTableRowCount(Statement stmt, String tableName, String query) throws SQLException {
        // Attempt to find a connection based table
        // Else attempt to run backup query

        ResultSet rs = connectionManager.getConnectionMetaData().getTables(null, getSchema(), tableName, null);
        // A real table is counted with COUNT(*). Otherwise the fallback query is counted row by
        // row, and with no fallback query the result is -1.
        if (rs.next()) {
            return getTableRowCount(stmt, tableName);
        }

        if (query == null) {
            return -1;
        }

        rs = stmt.executeQuery(modQuery(query));
        int count = 0;
        while (rs.next()) {
            count++;
        }

        return count;
    }

    public int getTableRowCount(Statement stmt, String tableName) throws SQLException {
        String sql = "SELECT count(*) AS r FROM " + DBTableName(tableName);
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        if (rs.next()) {
            return rs.getInt("r");
        } else {
            return -1;
        }
    }

} // SBdb
