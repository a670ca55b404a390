package model2_1;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import model2_1.api.Discipline;

import org.h2.tools.Server;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.ParseException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.InvalidFieldException;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Observable;
import java.util.TreeSet;
import util.exception.SqlCache;
import java.util.Collections;
import java.util.LinkedHashSet;
import javax.swing.JComboBox;
import java.util.ListIterator;
import java.util.Enumeration;
import java.util.Arrays;
import java.util.Calendar;
import javax.swing.DefaultComboBoxModel;
import util.ProgressBarMonitor;
import java.io.BufferedWriter;
import java.sql.DriverManager;
import java.util.Properties;
import javax.swing.DefaultListModel;
import java.io.FileWriter;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import java.sql.SQLRecoverableException;
import java.text.Collator;
import util.TextUtils;

/**
 * Oversees the database, creating and interfacing various lower level objects.
 */
@SuppressWarnings({"SuspiciousNameCombination", "UnusedDeclaration"})
public class SBdb extends SBObservable implements Observer {
  /*------------------------------------------------------------*/
  /*--Database type definitions------------------------------------*/
  /*------------------------------------------------------------*/

  /**
   * The database type, with its registry type value and display name.
   */
  public enum DBType {
    /**
     * The first number is the registry type value and does not follow declaration order. For
     * example, ORACLE is 2 while ACCESS is 6, so use getRegType() rather than ordinal().
     */
    ORACLE(2, "Oracle"),
    ACCESS(6, "Access"),
    MSSQLSERVER(3, "SQL Server"),
    MYSQL(4, "My SQL"),
    SQLITE(5, "SQLite"),
    H2(7, "H2"),
    POSTGRESQL(8, "PostgreSQL");

    private int regType;
    private String name;

    DBType(int regType, String name) {
      this.regType = regType;
      this.name = name;
    }

    /**
     * @return the registry type value
     */
    public int getRegType() {
      return regType;
    }

    /**
     * @return the database name
     */
    public String getName() {
      return name;
    }
  }
    private Connection connection = null;
    private Connection connection2 = null;
    private Server pgServer = null;
    private Map<Integer, Set<Integer>> versionsInProjectCache = null;
    private DatabaseMetaData meta = null;
    private String tablePrefix = "";
    public static final String version = "v2.1";
    public long taxaMonitorInterval = 10 * 60 * 1000; // update taxon details every 10 minutes
    HashMap<Integer, String> sipmDicts = null;

    DBType dbType;
    private boolean emptyConnection;
    Userdef user = null;
    private boolean needsPassword = true;
    public Licence licence = null;
    public static boolean preserveAudit = false;
    private boolean hasTVDplan = true;
    private boolean hasEventErrRange = false;
    /**
     * The indices here line up with discNounString and with the per-discipline flag arrays below,
     * whose length is MAXDIS.
     */
    public static final char[] discArr = {'M', 'N', 'P', 'A'};
    public static final String[] discNounString = {"Micropalaeontology", "Nannopalaeontology",
        "Palynology", "Macropalaeontology"};
    public static final int MAXDIS = 4;
    boolean[] hasWeightSplits =
    {true, true, true, true};
    boolean[] hasFssSplits =
    {true, true, true, true};
    boolean hasWellsMaster = false;
    boolean hasCoresMaster = false;
    boolean hasCasdiam = true;
    boolean hasCasingMaster = false;
    boolean hasSmarkMaster = false;
    boolean hasUserPassword = true;
    boolean hasWellPerm = false;
    boolean hasUserPerm = false;
    boolean hasSIPMdict = false;
    private boolean hasChartBlockWellID = false;
    private NextControl nextControl;
    private boolean useSampleTops = false;
    private Boolean sampleTopsIsGlobal = null;
    private boolean auditTrail = true;
    boolean hasSAMBA = false;
    boolean hideDepthRange = false;
    boolean hideCommonSampleTypes = false;
    boolean allowMultipleEnvSchemes = false; // by default there is just one
    boolean sbwlIsView = false; // default for conventional databases (fields in table, not view)
    boolean storeImage = true; // default is to store images in database
    boolean allowCountryCase = false; // allows well country to be case sensitive
    public static final int DTSAMPLES = 1;
    public static final int DTMICRO = 2; // per dis
    public static final int DTMICROBS = 3;
    public static final int DTNANNO = 4;
    public static final int DTNANNOBS = 5;
    public static final int DTPALY = 6;
    public static final int DTPALYBS = 7;
    public static final int DTMACRO = 8;
    public static final int DTMACROBS = 9;
    public static final int DTCHRONO = 10; // no bs
    public static final int DTBIOZONE = 11; // no bs
    public static final int DTLITHOSTRAT = 12; // no bs
    public static final int DTSEQUENCE = 13; // no bs
    public static final int DTSQPICK = 14; // no bs // sequence picks
    public static final int DTENV = 15; // no bs
    public static final int DTEVENTS = 16; // no bs
    public static final int DTQSLOC = 17;
    public static final int DTINTCOM = 18; // no bs
    public static final int DTCORES = 19; // no bs
    public static final int DTCASING = 20; // no bs
    public static final int DTLITHOLOGY = 21; // no bs // interpreted lithology
    public static final int DTSAMPLELITH = 22; // sample lithologies
    public static final int DTLOGDATA = 23; // no bs // checks for log data
    public static final int DTMARKERS = 24; // no bs // checks for marker data (i.e. for a well)
    public static final int DTTVD = 25; // no bs // checks for deviation data (i.e. for a well)
    public static final int DTTWT = 26; // no bs // checks for two-way time data (i.e. for a well)
    public static final int DTFAULTS = 27; // no bs // checks for fault data (i.e. for a well)
    public static final int DTWELLHDR = 28; // no bs // checks for header field values
    public static final int DTSAMPLEAGE = 29;
    public static final String[] dTypeNames = {"Well/Outcrop", "Samples", "Micro", "Micro. comments", "Nanno",
        "Nanno. comments", "Paly", "Paly. comments", "Macro", "Macro. comments", "Chronostrat", "Biozone", "Lithostrat", "Sequences", "Sequence Picks",
        "Palaeoenv.", "Events", "Depth/Age Curves", "Interval Comments", "Cores", "Casing", "Interpreted Lithology", "Sample Lithology",
        "Log data", "Markers", "Deviation Survey", "TWT", "Disconformities", "Well Header",
        "Sample age"};
    /**
     * This is smaller than the number of DT codes and the length of dTypeNames, which start with
     * an extra entry at index 0.
     */
    public static final int NDTYPES = 27;
    public static final int NINTERPDTYPES = 9;
    List wellMasterFields = new ArrayList();
    Well currentWell = null;
    Lithdesc lithdesc = null;
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;
    private HashMap<Integer, Overlay> overlays = null;
    private HashMap<String, Color> catColours = null;
    private HashMap<Integer, String>
            specTypes = null;
    public static final String specTypeDefault = "<no sub-type>";

    private HashMap<String, LogDef> logDef;
    private TreeMap<Integer, TxGroupSet> sets = null;
    private HashMap<Integer, TxGroup> txGroups = null;
    private HashMap<Integer, SynonymScheme>
            synSch = null;
    private TreeMap<Integer, Userdef> users = null;
    private List<AbnScheme> abnSchemes = null;
    private HashMap<Integer, EnvScheme> envSchemes = null;
    private HashMap<Integer, InterpHdr> interpHdrs = null;
    private HashMap<Integer, IGDScheme>
            chronoSchemes = null,
            lstratSchemes = null,
            sequenceSchemes = null,
            biozoneSchemes = null,
            magnetoSchemes = null; // hold schemes for each type
    private HashMap<Integer, CompositeStandard> compositeStandards = null;
    private List<Integer> chartScales = null;
    List<String> casingDiameters = null;
    private final HashMap<Integer, SBImage> images = new HashMap<>();
    private String imageFolder = null;
    LinkedList<Integer> userIDs = new LinkedList<>();
    public static final int CHART_SCALE_MIN = 1;
    public static final int CHART_SCALE_MAX = 100000;
    private String hostName;
    List<AgeCurve> ageCurves = null; // age curves available on database
    LinkedList<LithTrnScheme> lithTrnSchemes;
    private static boolean EXPORT_SINGLE_USER = false;
    static String EXPORT_SINGLE_USER_ABR = null;
    private Color[] sequenceColours = null;

    public Connection getDatabase() {
        return connection;
    }

    public void startPgServer() throws SQLException {
        if (pgServer == null || !pgServer.isRunning(false)) {
            System.out.println("Starting PG server ...");
            pgServer = Server.createPgServer(new String[]{});
            pgServer.start();
        }
    }

    public Connection getDatabase(boolean useAlternate) {
        if (useAlternate && connection2 != null) {
            return connection2;
        }
        return connection;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    /**
     * Returns the empty string when the key has no row.
     */
    public String getDatabasePref(String item) throws SQLException {
        String sql = "SELECT pref_value FROM " + DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
        String result = "";
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            if (rs.next()) {
                result = rs.getString("pref_value");
            }
        }
        return result;
    }

    /**
     * Returns null, not false, when the key is absent or empty, so callers can tell "unset" apart
     * from an explicit false.
     */
    public Boolean getDatabasePrefBool(String item) throws SQLException {
        String sql = "SELECT pref_value FROM " + DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
        Boolean result = null;
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            if (rs.next()) {
                String strg = rs.getString("pref_value");
                if (strg.length() > 0) {
                    // Any value whose first letter is not 'F' (of any case) counts as true, so "N"
                    // or "0" read as true. An empty value gives null, as does a missing key.
                    result = strg.toUpperCase(Locale.ENGLISH).charAt(0) != 'F';
                }
            }
        }
        return result;
    }

    public void putDatabasePref(String item, boolean bool) throws SQLException {
        // Stores the literal text "true" or "false", which getDatabasePrefBool reads back by its
        // first letter.
        putDatabasePref(item, "" + bool);
    }

    public void putDatabasePref(String item, String pref) throws SQLException {
        // single quotes are doubled so that key and value stay SQL string literals
        String safeItem = item == null ? null : item.replace("'", "''");
        try (Statement stmt = connection.createStatement()) {
            // The old row is always deleted first, so there is at most one row per key; a null or
            // empty value leaves the key deleted and stores nothing.
            String sql = "DELETE FROM " + DBTableName("PREF_SYSTEM") + " WHERE pref_key='" + safeItem + "'";
            stmt.executeUpdate(modQuery(sql));
            if (pref != null && pref.length() > 0) {
                sql = "INSERT INTO " + DBTableName("PREF_SYSTEM") + " ( pref_key, pref_value ) VALUES ('"
                        + safeItem + "','" + pref.replace("'", "''") + "')";
                stmt.executeUpdate(modQuery(sql));
            }
        }
    }

    public String getDatabaseInfo() throws SQLException {
        String info = "";
        String[] tables =
        {
            "WELL_IDENT", "SBWLLST", "SAMPLES", "SMPDTL", "TAXONOCC", "SBIMAGE", "INTERP", "LOC",
            "IGD", "IGD_Env", "Events", "BCMMNTS", "SQPICK", "INTCMMNTS", "FAULTS", "LOG_CURVE",
            "USERDEF", "SPECIES", "GENUS", "CATEGORY", "TXGROUP", "IGD_SCH", "CMPSTD", "ENV_SCH",
            "AGE_CURVE", "CHART", "CHTBLOCK", "CHTPANL", "CHARTCORR"
        };
        try (Statement stmt = connection.createStatement()) {
            for (String table : tables) {
                // Appends one count followed by a comma for each table, in array order, so the
                // result always ends in a trailing comma and callers depend on that order.
                String sql = "SELECT COUNT(*) as result FROM " + DBTableName(table);
                ResultSet rs = stmt.executeQuery(modQuery(sql));
                while (rs.next()) {
                    int j = rs.getInt("result");
                    info = info + j + ",";
                }
            }
        }
        return info;
    }

    public String getDataModelRevision() {
        // "2.1" is the value reported when DBVERSION cannot be read. If the table holds several
        // rows, the last one read wins.
        String revision = "2.1";
        // check for use of revision table
        try (Statement stmt = connection.createStatement()) {
            String sql = "SELECT version, descr, modified FROM " + DBTableName("DBVERSION");
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                revision = rs.getString("version");
                String descr = rs.getString("descr");
                System.out.println("Database descr: " + descr);
                // A null modified timestamp would throw here; the catch below then logs it and
                // keeps whatever revision was read so far.
                Date date = new Date(rs.getTimestamp("modified").getTime());
                System.out.println("Database update date: " + SB.df.format(date));
            }
        } catch (SQLException sqle) {
            System.out.println("Error getting database revision: " + sqle.getMessage());
        }
        return revision;
    }

    /**
     * get record counts for a specific project ID (returned in sequential
     * order for SBWLMB, TXGROUP, GROUPSET, CHART, CHTBLOCK, CHTPANL, CHARTCORR)
     *
     * @param projID
     * @return
     * @throws SQLException
     */
    public String getProjectInfo(int projID) throws SQLException {
        String info = "";
        String[] tables = {"SBWLMB", "TXGROUP", "GROUPSET", "CHART", "CHTBLOCK", "CHTPANL", "CHARTCORR"};
        try (Statement stmt = connection.createStatement()) {
            for (String table : tables) {
                // Only SBWLMB keys its project by the ID column; every other table listed here
                // uses PROJ_ID.
                String id = table.equals("SBWLMB") ? "ID" : "PROJ_ID";
                String sql = "SELECT COUNT(*) as result FROM " + DBTableName(table) + " WHERE " + id + "=" + projID;
                ResultSet rs = stmt.executeQuery(modQuery(sql));
                while (rs.next()) {
                    int j = rs.getInt("result");
                    info = info + j + ",";
                }
            }
        }
        return info;
    }

    public void setStoreImage(boolean bool) throws SQLException {
        // The preference is written before the field changes, so a failed write leaves the
        // in-memory flag as it was.
        putDatabasePref("IMAGEDB", bool);
        storeImage = bool;
    }

    public void exportImages(File folder, boolean updatePath) throws SQLException, SBException, FileNotFoundException, IOException {
        // loop through all images with stored data and export them to the folder
        try (Statement stmt = connection.createStatement()) {
            String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NOT NULL";
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            // Each image is loaded and exported one by one while the query is still open; an
            // exception stops the loop and leaves the earlier exports in place.
            while (rs.next()) {
                int imageID = rs.getInt("image_id");
                SBImage image = getImage(imageID);
                image.export(folder, updatePath);
                System.out.println("Exporting image: " + image.getPath());
            } // end loop through all images with data
        }
    }

    public void deleteAllStoredImages() throws SQLException {
        // removes image data for all records (path is retained)
        Statement stmt = getDatabase().createStatement();
        // No WHERE clause: the data of every image row is cleared, while the path column stays as
        // it is.
        String sql = "UPDATE " + DBTableName("SBIMAGE") + " SET image_data=NULL ";
        stmt.executeUpdate(modQuery(sql));
    }

    public void importImages() throws SQLException, SBException, FileNotFoundException, IOException {
        // loop through all images with NULL stored data and import them
        try (Statement stmt = connection.createStatement()) {
            // Picks up only rows with no stored data, so running this again skips images already
            // imported.
            String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NULL";
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int imageID = rs.getInt("image_id");
                SBImage image = getImage(imageID);
                System.out.println("Attempting import of image id " + imageID + " from path " + image.getPath());
                image.importImage();
            }
        }
    } // end of importImages()

    public void importImagesFromFolder(File exportFolder) throws SQLException, IOException {
        try (Statement stmt = connection.createStatement()) {
            String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NULL";
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int imageID = rs.getInt("image_id");
                System.out.println("Attempting import of image id " + imageID + " from folder " + exportFolder.getPath());
                SBImage image = getImage(imageID);
                image.importImageFromExportFolder(exportFolder);
            }
        }
    }

    /**
     * When b is true the count is of images with stored data, otherwise of images without it.
     */
    public int getImageCount(boolean b) throws SQLException {
        // get counts of images stored in database - or not
        try (Statement stmt = connection.createStatement()) {
            String sql = "SELECT count(image_id) as nitems FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS ";
            if (b) {
                sql += "NOT ";
            }
            // The doubled space gives "IS  NULL" or "IS NOT  NULL", which SQL accepts.
            sql += " NULL";
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            int nItems = 0;
            if (rs.next()) {
                nItems = rs.getInt("nitems");
            }
            return nItems;
        }
    }

    // refresh order is important
    public void refresh() throws SQLException, SBException {
        // Uses the alternate connection when one is open, so the refresh reads on a different
        // connection from the one that makes edits.
        try (Statement stmt = getDatabase(true).createStatement()) {
            refreshAbnSchemes(stmt);
            refreshEnvSchemes(stmt);
            refreshIGDSchemes(stmt);
            refreshEvents(stmt);
            refreshCompositeStandards(stmt);
            // Taxa must be current before the wells are refreshed, since well occurrences are
            // resolved against the taxon map.
            refreshTaxa(stmt); // must refresh taxa before refreshWells
            // Groups and sets are only refreshed once they have been loaded; a null map means
            // nothing is cached yet, so there is nothing to bring up to date.
            if (txGroups != null) {
                // A non-null result means the refresh changed something, and observers are told
                // with that object as the argument.
                TxGroup notifier = TxGroup.refresh(this, txGroups, stmt);
                if (notifier != null) {
                    setChanged();
                    notifyObservers(notifier); // tell any observers that this has changed
                }
            }
            if (sets != null) {
                TxGroupSet notifier = TxGroupSet.refresh(this, sets, stmt);
                if (notifier != null) {
                    setChanged();
                    notifyObservers(notifier); // tell any observers that this has changed
                }
            }
            if (overlays != null) {
                Overlay.refresh(this, stmt, overlays);
            }
            refreshInterps(stmt);
            refreshProjects(stmt);
            // Wells are refreshed last because their data refers to the taxa, schemes, events and
            // interpretations refreshed above; moving this earlier would build wells against stale
            // dictionaries.
            wells.refreshWells(stmt); // keep last
        }
        // Commits everything pending on the alternate connection, not only what the refresh steps
        // wrote; if that connection is also used for edits, those edits are committed here too.
        getDatabase(true).commit(); // WARNING this may commit more than is expected!
    }

    public void refreshTaxa() throws SQLException, SBException {
        try (Statement stmt = getDatabase(true).createStatement()) {
            refreshTaxa(stmt);
        }
        // Same as in refresh(): this commits all pending work on the alternate connection.
        getDatabase(true).commit(); // WARNING this may commit more than is expected!
    }

    void refreshIntervals(IGDScheme scheme) throws SQLException, SBException {
        // refresh interval hierarchies of this scheme for all wells
        System.out.println("Refreshing linked intervals for scheme '" + scheme + "'");
        // Wells are fetched one at a time as the loop runs; all of them share the single statement
        // opened below.
        Iterator<Well> it = getWellIterator(); // fetched iteratively
        try (Statement stmt = getDatabase().createStatement()) {
            while (it.hasNext()) {
                Well well = it.next();
                // Samples and interpretations have to be loaded before the zones are refreshed,
                // since the zones refer to samples.
                well.getSamples(); // ensure loaded prior to reference
                well.loadInterps();
                Iterator<WellInterp> interpIterator = well.getInterpIterator();
                while (interpIterator.hasNext()) {
                    WellInterp interp = interpIterator.next();
                    interp.refreshZones(stmt, scheme.getIGDType(), well, scheme.getSchID());
                } // end loop around this well's zones (interpZones)        
            }  // end loop around all wells
        }
    }

    void refreshEnvIntervals() throws SQLException, SBException {
        System.out.println("Refreshing linked envs");
        Iterator<Well> it = getWellIterator(); // fetched iteratively
        try (Statement stmt = getDatabase().createStatement()) {
            while (it.hasNext()) {
                Well well = it.next();
                well.getSamples(); // ensure loaded prior to reference
                well.loadInterps();
                Iterator<WellInterp> interpIterator = well.getInterpIterator();
                while (interpIterator.hasNext()) {
                    WellInterp interp = interpIterator.next();
                    interp.refreshEnvs(stmt, well);
                } // end loop around this well's WellInterps
            }  // end loop around all wells
        }
    }

    public boolean storeImage() {
        return storeImage;
    }

    public void cleanTaxon(int specID, boolean convertCase, boolean clearCat, boolean spSpp) {
        taxa.cleanTaxon(specID, convertCase, clearCat, spSpp);
    }

    public void updateGenus(int genID, Genus.Builder genBuilder) throws SQLException {
        taxa.updateGenus(genID, genBuilder);
    }

    public void updateSpecies(int specID, Taxon.Builder builder) throws SQLException, SBPermissionException {
        taxa.updateSpecies(specID, builder);
    }

    int getAddUserID(String value) throws SQLException {
        // A result of 0 means the name is unknown, and a new user is then created.
        int ID = getUserID(value);
        if (ID == 0) {
            try {
                // The new ID is one past the highest existing key. If the map is null or empty,
                // the exception falls back to 1.
                ID = this.users.lastKey() + 1;
            } catch (Exception e) {
                ID = 1;
            }
            Userdef u = new Userdef(this, ID, value,
                    "", "", Discipline.MICRO, Color.BLACK, "", 0);
            // Ensures the users map is loaded before the put below.
            this.getUsers();
            this.users.put(ID, u);
        }
        return ID;
    }

    void setUser(Userdef defaultUser) throws SQLException {
        // Nothing changes when this exact instance is already set, or once connected.
        if (user == defaultUser) {
            return;
        }
        if (isConnected()) {
            return;
        }
        // An existing instance with the same abbreviation is preferred over the one passed in, so
        // only one object exists for each user.
        user = getUser(defaultUser.getAbr()); // if instance already exists will just return that - otherwise returns null
        if (user == null) {
            user = defaultUser;
            users.put(defaultUser.getUsrID(), user);
        }
    }

    public String getSpecTypeStringv18(char form, char growth) {
        String specTypeString = "";
        // Form 'C' together with growth 'A' gives the empty string. Otherwise the parts are joined
        // by "/", for example 'E','J' gives "Entire/Juvenile", and unrecognised codes add nothing.
        if (form != 'C' || growth != 'A') {
            switch (form) {
            case 'B':
                specTypeString = "Broken";
                break;
            case 'C':
                specTypeString = "Component";
                break;
            case 'E':
                specTypeString = "Entire";
                break;
            case 'F':
                specTypeString = "Fragment";
                break;
            }
            switch (growth) {
            case 'A':
                if (specTypeString.length() > 0) {
                    specTypeString += "/";
                }
                specTypeString += "Adult";
                break;
            case 'J':
                if (specTypeString.length() > 0) {
                    specTypeString += "/";
                }
                specTypeString += "Juvenile";
                break;
            }
        }
        return specTypeString;
    }

    /**
     * Stops at the first well with a matching environment zone or occurrence, so the worst case
     * loads every well's interpretations and samples.
     */
    public boolean hasEnvSchemeOccs(EnvScheme scheme) throws SQLException, SBException {
        // return TRUE if any wellinterps have environment zones of this scheme, or any wells have occurrences using it
        Iterator<Well> it = getWellIterator(); // fetched iteratively
        while (it.hasNext()) {
            Well well = it.next();
            Iterator<WellInterp> iti = well.getInterpIterator();
            while (iti.hasNext()) {
                WellInterp wellInterp = iti.next();
                Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator();
                while (ite.hasNext()) {
                    IGDIntervalEnv zone = ite.next();
                    if (zone.getSchID() == scheme.getID()) {
                        return true;
                    }
                }
            }
            // if reached here then loop across occurrences
            for (Sample sample : well.getSamples()) {
                for (Smpdtl dtl : sample.getAnalyses()) {
                    // Only analyses with a positive proximal value count as using the scheme.
                    if (dtl.getProximal() > 0
                            && dtl.getHeader().getEnvSchID() == scheme.getID()) {
                        return true;
                    }
                }
            }
        } // end loop through all wells
        return false; // if reach here no relationships
    }

    /**
     * Assumes sets has been loaded; a null sets map would fail in the loop.
     */
    public boolean hasGrpSetOccurrences(TxGroup group) {
        // return true if this group is a member of ANY group set
        // first check the group is in the database
        assert txGroups.get(group.getID()) == group;

        // loop through sets to check for group membership
        for (TxGroupSet set : sets.values()) {
            if (set.isGroupMember(group.getID())) {
                return true;
            }
        }
        return false; // if reach here no members
    }

    public void addTaxonImageSet(Taxon taxon, ImageSet imageSet) throws SQLException, SBPermissionException {
        // The permission check comes before any SQL is sent, so a refusal writes nothing.
        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException("No permission to add taxon images");
        }
        try (Statement stmt = connection.createStatement()) {
            String sql = "INSERT INTO " + DBTableName("TXIMAGE") + " (spec_id, image_set_id)"
                    + " VALUES (" + taxon.getSpecID() + "," + imageSet.getID() + ")";
            stmt.executeUpdate(modQuery(sql));
        }
        // Passing true makes the cached image-set count be recalculated so that it includes the
        // new row.
        taxon.getImageSetCount(true); // reset to refresh
    }

   
 
	/**
	 * Marks an image set as the type image of a taxon, or clears that mark.
	 * If the image set has no link row yet and is to be the type, a row flagged 'Y' is inserted.
	 * When clearing the mark on an existing row, the row is deleted if the image set is also
	 * referenced by a taxon occurrence; otherwise the row's type flag is updated.
	 * The taxon's type image count is incremented or decremented accordingly.
	 * @param taxon Taxon whose type image is set or cleared.
	 * @param imageSet Image set to mark.
	 * @param pImage Whether the image set is to be the type for the taxon.
	 * @throws java.sql.SQLException Problem running query in database.
	 */
	public void setTaxonImageSetType(Taxon taxon, ImageSet imageSet, boolean pImage) throws SQLException{
		String sql;
		// The first SELECT filters on image set only, so any taxon's link row for this image set
		// counts as existing.
		try (Statement stmt = connection.createStatement()) {
			sql = "SELECT image_set_id FROM " + DBTableName("TXIMAGE") +
						" WHERE image_set_id=" + imageSet.getID();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			boolean exists = rs.next();
			boolean update = false;
			// The four cases: absent and wanted inserts a 'Y' row; present and wanted, or absent
			// and unwanted, go to the UPDATE; present and unwanted deletes or updates depending on
			// occurrence use.
			if (!exists && pImage){
				sql = "INSERT INTO " + DBTableName("TXIMAGE") +
						" (spec_id, image_set_id, type) VALUES (" + taxon.getSpecID() +
						"," + imageSet.getID() + ",'Y')";
				stmt.executeUpdate(modQuery(sql));
			}
			else if ((exists && pImage) || (!exists && !pImage)){
				update = true;
			}
			else if (exists && !pImage){
				// An image set still referenced by a taxon occurrence has its TXIMAGE row deleted;
				// otherwise the row is kept and flagged 'N'.
				sql = "SELECT image_set_id FROM " + DBTableName("TAXONOCC") + 
						" WHERE image_set_id=" + imageSet.getID();
				rs = stmt.executeQuery(modQuery(sql));
				if (rs.next()){
					// This DELETE removes every TXIMAGE row for the image set, whichever taxon it
					// belongs to.
					sql = "DELETE FROM " + DBTableName("TXIMAGE") + 
							" WHERE image_set_id=" + imageSet.getID();
					stmt.executeUpdate(modQuery(sql));
				}
				else{
					update = true;
				}
			}
			if (update){
				// The UPDATE is keyed on both taxon and image set, so a row owned by another taxon
				// is left untouched.
				sql = "UPDATE " + DBTableName("TXIMAGE") + 
						" SET type='" + (pImage ? "Y" : "N") + "'" +
						" WHERE spec_id=" + taxon.getSpecID() +
						" AND image_set_id=" + imageSet.getID();
				stmt.executeUpdate(modQuery(sql));
			}
		}
		// The count changes even when no row was inserted, updated or deleted, so calling twice
		// with the same flag changes it twice.
		if (pImage)
			taxon.incrementTypeImage();
		else
			taxon.decrementTypeImage();
    }

	
	/**
	 * Returns true when any occurrence, recorded under an analyst header using this scheme, has a
	 * subjective abundance other than empty or "+".
	 */
	public boolean hasAbnSchemeOccs(AbnScheme scheme) throws SQLException, SBException {
		Iterator<Well> wit = getWellIterator();
		while (wit.hasNext()) {
			Well well = wit.next();
			List<AnalystHeader> selectedAnalystHeaders = null;
			Iterator<AnalystHeader> ait = well.getAnalystHeaderIterator();
			while (ait.hasNext()) {
				AnalystHeader header = ait.next();
				// A scheme ID of zero or less means the header has no scheme, so it never matches.
				if (header.getAbnSchID() > 0 && header.getAbnSchID() == scheme.getID()) {
					if (selectedAnalystHeaders == null) {
						selectedAnalystHeaders = new LinkedList<>();
					}
					selectedAnalystHeaders.add(header);
				}			
			}
			Iterator <Sample> sit = well.getSamples().iterator();
			while (sit.hasNext()) {
				Sample sample = sit.next();
				Iterator <Smpdtl> dit = sample.getAnalyses().iterator();
				while (dit.hasNext()) {
					Smpdtl smpdtl = dit.next();
					boolean process = false;
					// Headers are compared by identity, so the analysis must hold the same header
					// object the well lists.
					if (selectedAnalystHeaders != null) {
						for (AnalystHeader header : selectedAnalystHeaders) {
							if (header == smpdtl.getHeader()) {
								process = true;
								break;
							}	
						}
					}
					if (process) {
						Iterator <TaxonOcc> oit = smpdtl.getOccurUnsorted().iterator();
						while (oit.hasNext()) {
							TaxonOcc occ = oit.next();
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								return true;
							}
						}
					}
				}
			}		
		}
		return false;
	}

	
	/**
	 * Builds a "Default" abundance scheme from the subjective abundances found on headers with no
	 * scheme, assigns it to them, and returns it, or null when none were found.
	 */
	public AbnScheme checkDefaultAbnScheme() throws SQLException, SBException, SBPermissionException {
		AbnScheme scheme = null;
		Iterator<Well> wit = getWellIterator();
		boolean done = false;
		int newSchID = 1;
		// Finds the smallest ID above every existing scheme ID; for example, with IDs 1 and 3 this
		// stops at 4. Each pass only raises the value, so the loop ends.
		while (!done) {
			done = true;
			for (AbnScheme sch : getAbnSchemes()) {
				if (newSchID <= sch.getID()) {
					newSchID++;
					done = false;
				}
			}			
		}
		try {
			while (wit.hasNext()) {
				Well well = wit.next();
				Iterator <Sample> sit = well.getSamples().iterator();
				while (sit.hasNext()) {
					Sample sample = sit.next();
					Iterator <Smpdtl> dit = sample.getAnalyses().iterator();
					while (dit.hasNext()) {
						Smpdtl smpdtl = dit.next();
						Iterator <TaxonOcc> oit = smpdtl.getOccurIterator();
						while (oit.hasNext()) {
							TaxonOcc occ = oit.next();
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								String subjAbund = occ.getSubAbund();
								AnalystHeader header = smpdtl.getHeader();
								if (header == null) {
									throw new SBException("Analyst header null for Analysis: " + smpdtl);
								}
								// Headers already set to the new ID on an earlier occurrence still
								// match, so their further abundances are added as classes.
								if (header.getAbnSchID() == 0 || header.getAbnSchID() == newSchID) {
									if (scheme == null) {
										scheme = new AbnScheme(newSchID);
										scheme.setName("Default");
										try {
											scheme.addClass(subjAbund, null, 0, 0);
										}
										catch(SBException sbe) {
											// Only the letters-only class error is rewritten with
											// the occurrence and sample; any other error is
											// rethrown unchanged.
											if (sbe.getMessage().startsWith("Abundance scheme classes must consist of letters only")) {
												String newMessage = "Error creating class in Default Abundance Scheme using subjective abundance in occurrence: " + occ + 
													" in sample: " + sample.toString() + ".\n";
												newMessage += sbe.getMessage() + "\n";
												newMessage += "You should edit your source file and try the import again.";
												throw new SBException(newMessage);
											}
											else {
												throw sbe;
											}
										}
									}
									else if (scheme.getIndex(subjAbund) < 0) {
										scheme.addClass(subjAbund, null, 0, 0);
									}
									header.setAbnScheme(newSchID);
								}
							}
						}
					}
				}
			}
		}
		finally {
			if (scheme != null) {
				addAbnScheme(scheme);
			}
		}
		return scheme;
	}

	
	/**
	 * Returns the workspace copy of the header, copying it in on first use; it is only valid on a
	 * disconnected workspace.
	 */
	public InterpHdr fillInterp(InterpHdr hdr) {
		if (isConnected())
			throw new IllegalStateException("Attempt to copy InterpHdr to connected workspace");
		if (interpHdrs == null) {
			try {
				loadInterps();
			} catch (SQLException sql) {
				throw new IllegalStateException("Unexpected SQL Exception", sql);
			}
		}
		if (interpHdrs.get(hdr.getInterpID()) == null) {
			InterpHdr wsHdr = InterpHdr.copyToWorkspace(this, hdr);
			interpHdrs.put(wsHdr.getInterpID(), wsHdr);
		}
		return interpHdrs.get(hdr.getInterpID());
	}

	
	public InterpHdr addInterp(String descrip, Integer interpID) throws InvalidFieldException, SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		// An existing ID returns the header already held, and the description passed in is
		// ignored.
		if (interpID != null && interpHdrs.get(interpID) != null) {
			return interpHdrs.get(interpID);
		}
		InterpHdr interp = new InterpHdr(this, descrip, interpID);
		interpHdrs.put(interp.getInterpID(), interp);
		return interp;	
	}

	
	/**
	 * Throws NullPointerException if interps are not loaded or the ID is unknown; the header is
	 * deleted before it is dropped from the map.
	 */
	public void deleteInterp(int interpID) throws SQLException, SBException {
		interpHdrs.get(interpID).delete();
		interpHdrs.remove(interpID);
	}

	
	/**
	 * Copies a user from the connected database into this workspace unless a user with the same ID
	 * or abbreviation is already there.
	 */
	public void fillUser(SBdb db, int userID) throws SQLException, SBException {
		assert(!isConnected() && db.isConnected());
		if (getUser(userID) != null) {
			return;
		}
		Userdef dbUser = db.getUser(userID);
		if (dbUser == null) {
			throw new SBException("User not found for user ID: " + userID  + " in SBdb.fillUser");
		}
		if (getUser(dbUser.getAbr()) == null) {
			users.put(userID, Userdef.copyToWorkspace(this, dbUser));		
		}
	}

	
	/**
	 * Parses a passed JDOM representation of a StrataBugs XML document, adding the parsed data to the 
	 * database or workspace.
	 * @param pXMLDocument document to parse
	 * @param pDataTypes data types found in the document; parsed composite standards add type 16
	 * @param pZipFile archive holding files referenced by the document
	 * @param pFileName name of the file being imported
	 * @param pProjID project ID
	 * @param pExceptions collects exceptions raised while parsing stratigraphic schemes
	 * @throws SBException
	 * @throws SQLException
	 * @throws ParseException
	 * @throws FileNotFoundException
	 * @throws IOException 
	 */
	public void parseXMLDocument(Document pXMLDocument, Set<Integer> pDataTypes, java.util.zip.ZipFile pZipFile, String pFileName,
			int pProjID, List <SBException> pExceptions) throws SBException, SQLException, ParseException,
		FileNotFoundException, IOException {
		Iterator <Element> it;
		
		it = pXMLDocument.getDescendants(new ElementFilter("UserList"));
		// getUsers() is called to make sure the users map exists before it is filled.
		if (it.hasNext()) {
			getUsers();
			Element userList = it.next();
			for (Object aElement : userList.getChildren()) {
				Element xmlUser = (Element) aElement;
				Userdef us = new Userdef(this, xmlUser);
				users.put(us.getUsrID(), us);	
			}
		}
		// The iterator has already yielded the first list, so a second UserList element raises
		// this error.
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one user list");
		}
		it = pXMLDocument.getDescendants(new ElementFilter("StratigraphicScheme"));
		while (it.hasNext()) {
			addIGDScheme(new IGDScheme(this, it.next(), pExceptions));
		}
		it = pXMLDocument.getDescendants(new ElementFilter("EnvironmentScheme"));
		while (it.hasNext()) {
			try {
				addEnvScheme(new EnvScheme(this, it.next()));
			} catch (SBPermissionException e) {
				throw new SBException("PermissionException from addEnvScheme: " + e.getMessage(), e);
			}
		}
		it = pXMLDocument.getDescendants(new ElementFilter("AgeCurve"));
		while (it.hasNext()) {
			try {
				addAgeCurve(AgeCurve.parseXML(this, it.next()));
			} catch (SBPermissionException e) {
				throw new SBException("PermissionException from addAgeCurve: " + e.getMessage(), e);
			}
		}
		it = pXMLDocument.getDescendants(new ElementFilter("AbundanceScheme"));
		while (it.hasNext()) {
			getAbnSchemes();
			Element xmlAbn = it.next();
			AbnScheme abnScheme = new AbnScheme (this, xmlAbn);
			abnSchemes.add(abnScheme);
		}
		// The loop above drains the iterator, so this check can never fire.
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one abundance scheme list");
		}
		// Parse taxa first...
		it = pXMLDocument.getDescendants(new ElementFilter("TaxonList"));
		while (it.hasNext()) {
			Element txList = it.next();
			for (Object aElement : txList.getContent(new ElementFilter("Taxon"))) {
				Element xmlTx = (Element) aElement;
				taxa.parseTaxon(xmlTx, pZipFile);
			}
		}
		// ...then genera.
		it = pXMLDocument.getDescendants(new ElementFilter("TaxonList"));
		while (it.hasNext()) {
			Element txList = it.next();
			for (Object aElement : txList.getContent(new ElementFilter("Genus"))) {
				Element el = (Element) aElement;
				taxa.parseGenus(el, pZipFile);
			}
		}

		// Taxon groups and group sets are parsed after taxa and genera because they look those up
		// by ID and throw when one is missing.
		it = pXMLDocument.getDescendants(new ElementFilter("TaxonGroup"));
		while (it.hasNext()) {
			Element xmlGs = it.next();
			TxGroup group = parseTxGroup(xmlGs, pZipFile);
			getTxGroups();
			txGroups.put(group.getID(), group);
		}
		it = pXMLDocument.getDescendants(new ElementFilter("GroupSet"));
		while (it.hasNext()) {
			Element xmlGs = it.next();
			TxGroupSet set = parseTxGroupSet(xmlGs, pZipFile);
			getTxGroupSets();
			sets.put(set.getID(), set);
		}
		it = pXMLDocument.getDescendants(new ElementFilter("SynonymScheme"));
		while (it.hasNext()) {
			Element xmlSS = it.next();
			SynonymScheme synScheme = parseSynonymScheme(xmlSS, pZipFile);
			if (synSch == null) {
				synSch = new HashMap<>();
			}
			synSch.put(synScheme.getSchID(), synScheme);
		}
		// Parse event dictionary
		it = pXMLDocument.getDescendants(new ElementFilter("Event"));
		while (it.hasNext()) {
			Element element = it.next();
			events.parseEvent(element);
		}
		// Parse composite standards
		it = pXMLDocument.getDescendants(new ElementFilter("CompositeStandard"));
		while (it.hasNext()) {
			getCompositeStandards();
			Element element = it.next();
			CompositeStandard std = new CompositeStandard(this, element);
			// Standards without a name are dropped and do not add data type 16.
			if (std.getName() != null) {
				compositeStandards.put(std.getStdID(), std);
				if (!pDataTypes.contains(16))
					pDataTypes.add(16);
			}
		}
		// Parse logs
		it = pXMLDocument.getDescendants(new ElementFilter("WirelineLogHeader"));
		while (it.hasNext()) {
			Element element = it.next();
			// Only log headers that are direct children of the root StrataBugs element are taken
			// as definitions; others are left to the wells that contain them.
			if ("StrataBugs".equals(element.getParentElement().getName())) {
				getLogDefs();
				LogDef d = LogDef.parseXML(this, element);
				logDef.put(d.getAbr(), d);
			}
		}
		// Wells come last, since they may refer to every kind of item parsed above.
		it = pXMLDocument.getDescendants(new ElementFilter("Well"));
		while (it.hasNext()) {
			try {
				Element well = it.next();
				wells.parseWell(well, pDataTypes, pZipFile, pFileName);
			} catch (SBPermissionException sp) {
				throw new SBException(sp.getMessage(), sp);
			}
		}
	}

	
	/**
	 * Parses a passed XML element as a taxon group, adding its taxa and genera.
	 * @param xml element to parse
	 * @param pZipFile archive being imported
	 * @return the parsed group
	 * @throws SBException 
	 * @throws ParseException 
	 * @throws SQLException 
	 */
	private TxGroup parseTxGroup (Element xml, java.util.zip.ZipFile pZipFile) throws SBException, ParseException, SQLException {
		TxGroup group = TxGroup.parseTxGroup(xml, this);
		Element taxonList = xml.getChild("TaxonList");
		LinkedList <Taxon> grpTaxa = new LinkedList<>();
		// Two layouts are read: a TaxonList child with SpeciesID elements, or direct Taxon
		// children with a SpeciesID attribute.
		if (taxonList != null) {
			for (Object o : taxonList.getContent(new ElementFilter("Taxon"))) {
				Element el = (Element) o;
				String strgID = el.getChildTextNormalize("SpeciesID");
				if (strgID == null) {
					throw new SBException("ID null in XML - invalid");
				}
				int specID = Integer.parseInt(strgID);
				Taxon taxon = taxa.getTaxon(specID);
				if (taxon == null) {
					throw new SBException("Unparsed taxon in group " + group.getName() + " (" + el.getChildTextNormalize("Species") + ")");
				}
				grpTaxa.add(taxon);
			}	
		} else {
			for  (Object o : xml.getChildren("Taxon")) {
				int specID = Integer.parseInt(((Element) o).getAttributeValue("SpeciesID"));
				// In the attribute layout an unknown ID only trips an assertion; with assertions
				// off a null taxon is added to the group.
				if (getTaxon(specID) == null) {
					assert(false);			// Make sure taxon has been parsed
				}
				grpTaxa.add(getTaxon(specID));
			}
		}
		try {
			group.addTaxa(grpTaxa);
		} catch (SBPermissionException sp) {
			throw new SBException(sp.getMessage(), sp);
		}
		LinkedList <Genus> genera = new LinkedList<>();
		if (taxonList != null) {
			for (Object o : taxonList.getContent(new ElementFilter("Genus"))) {
				Element el = (Element) o;
				String strgID = el.getChildTextNormalize("GenusID");
				if (strgID == null) {
					throw new SBException("ID null in XML - invalid");
				}
				int genID = Integer.parseInt(strgID);
				Genus genus = taxa.getGenus(genID);
				if (genus == null) {
					throw new SBException("Unparsed genus in group " + group.getName() + " (" + el.getChildTextNormalize("Genus") + ")");
				}
				genera.add(genus);
			}	
		} else {
			// Unknown genus IDs here are skipped when assertions are off.
			for  (Object o : xml.getChildren("Genus")) {
				int genID = Integer.parseInt(((Element) o).getAttributeValue("GenusID"));
				Genus genus;
				if ((genus = getGenus(genID)) != null) {
					genera.add(genus);
				} else {
					assert(false);			// Make sure genus has been parsed
				}
			}
		}
		try {
			group.addGenera(genera);
		} catch (SBPermissionException sp) {
			throw new SBException(sp.getMessage(), sp);
		}
		return group;
	}

	/**
	 * Parses a passed XML element as a group set definition.
	 * @param xml element to parse
	 * @param pZipFile archive being imported
	 * @return the parsed group set
	 * @throws SBException 
	 * @throws ParseException 
	 * @throws SQLException 
	 */
	private TxGroupSet parseTxGroupSet (Element xml, java.util.zip.ZipFile pZipFile) throws SBException, ParseException, SQLException {
		String name = xml.getChildText("SetName");
		String strgID = xml.getChildTextNormalize("SetID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int grpSetID = Integer.parseInt(strgID);
		Element ela = xml.getChild("Audit");
		Audit audit = null;
		// Problems with the audit are only printed; the set is built with a null audit.
		if (ela != null) {
		   try {
		      audit = new Audit(this, ela);
		   } catch (SBException sbe) {
		      System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
		   }
		} else {
		   System.out.println("Warning: no audit info for TxGroupSet: " + name);
		}
		String descr = xml.getChildTextNormalize("Description");
		boolean isOrdered = false;
		String ordered;
		if ((ordered = xml.getChildTextNormalize("Ordered")) != null) {
		   isOrdered = Boolean.parseBoolean(ordered);
		}
		TxGroupSet set = new TxGroupSet(this, grpSetID, name, 0, descr, audit, isOrdered);
		// Inline groups are stored here directly, so the map must exist even if no groups were
		// loaded.
		if (txGroups == null) {
			txGroups = new HashMap<>();
		}
		for (Object element : xml.getContent(new ElementFilter("TaxonGroup"))) {
			Element el = (Element) element;
			TxGroup group = parseTxGroup(el, pZipFile);
			txGroups.put(group.getID(), group);
			set.addGroupID(group.getID());
		}
		// Group references by ID must point to groups already parsed; this is only checked by
		// assertion.
		for (Object element : xml.getContent(new ElementFilter("Group"))) {
			Element el = (Element) element;
			int id = Integer.parseInt(el.getAttributeValue("GroupID"));
			assert(txGroups.get(id) != null);
			set.addGroupID(id);
		}
		return set;
	}

	
	private SynonymScheme parseSynonymScheme (Element xml, java.util.zip.ZipFile pZipFile) throws SBException, ParseException, SQLException {
		String name = xml.getChildText("SchemeName");
		String strgID = xml.getChildTextNormalize("SchemeID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int schemeID = Integer.parseInt(strgID);
		SynonymScheme scheme = new SynonymScheme(this, schemeID, name);
		// Each entry maps a species ID to its preferred ID; a missing ID in either one rejects the
		// whole scheme.
		for (Object element : xml.getContent(new ElementFilter("Entry"))) {
			Element el = (Element) element;
			strgID = el.getChildTextNormalize("SpeciesID");
			if (strgID == null) {
				throw new SBException("ID null in XML - invalid");
			}
			int specID = Integer.parseInt(strgID);
			strgID = el.getChildTextNormalize("PrefID");
			if (strgID == null) {
				throw new SBException("ID null in XML - invalid");
			}
			int prefID = Integer.parseInt(strgID);
			scheme.addSyn(specID, prefID);
		}
		return scheme;
	}

	
	public void parseTaxonList (File textFile) throws IOException, SQLException, SBException, SBPermissionException {
		// Only allowed on an empty, disconnected workspace, since species IDs are numbered from 1.
		if (isConnected() || taxa.getSize() > 0) {
			throw new IllegalStateException("Illegal use of taxon list parse in database");
		}
		String buff;
		try (BufferedReader in = new BufferedReader(new FileReader(textFile))) {
			buff = in.readLine();
			int specID = 1;
			while (buff != null) {
				// The ID only advances when a line yields a taxon, so skipped lines leave no gaps.
				if (taxa.parse(buff, specID, false) != null) {
					specID++;
				}
				buff = in.readLine();
			}
		}
		String fileName = textFile.getName();
		// Group is named after the file, without its extension
		int extStart = fileName.lastIndexOf('.');
		TxGroup grp = new TxGroup(this, extStart < 0 ? fileName : fileName.substring(0, extStart), "NEW", nextTxGroupID(), 0);
		grp.addTaxa(taxa.getTaxa());
		putTxGroup(grp);
	}	

  

  /**
   * Parses a numeric code dictionary file. The species name is held in the
   * first 32 characters of each line and an optional alpha code in the next
   * 12. The numeric code of a species is the number of its line, counted
   * from zero. It is only used to parse workspace files. Numeric codes are
   * not included if any of the following cases apply:-
   * <ul>
   * <li>No species is found(i.e. blank or short line)</li>
   * <li>If the species name is 'x'</li>
   * <li>The species name has already been included in the dictionary</li>
   * </ul>
   * All parsed taxa are added to a new taxon group in the Workspace, named
   * after the file.
   *
   * @param textFile text file containing species with numeric codes.
   * @return HashMap&lt;Taxon, Integer&gt; list of taxa with numeric list
   * @throws IOException
   * @throws SQLException
   * @throws SBException
   */
  public HashMap<Taxon, Integer> parseBugWareDictionary(File textFile) throws IOException,
          SQLException, SBException, SBPermissionException {
    // Parsing is only allowed into an empty, unconnected taxon list, so the group built at the end
    // holds exactly the taxa parsed from this file.
    if (isConnected() || (taxa.getSize() > 0)) {
      throw new IllegalStateException("Illegal use of taxon list parse in database");
    }
    BufferedReader in = new BufferedReader(new FileReader(textFile));
    String buff;
    // Species IDs start at 1 and advance only when a name parses, so they stay dense even when
    // lines are skipped.
    int specID = 1;
    // The numeric code is the zero-based line number. It advances for every line, including blank,
    // short, 'x' and duplicate lines, so codes keep their line positions.
    int dictID = 0;
    HashMap<Taxon, Integer> numericCodes = new HashMap<Taxon, Integer>();
    HashSet<String> taxonNames = new HashSet<String>();
    while ((buff = in.readLine()) != null) {
      // Lines shorter than 32 characters hold no full name field and are skipped, but they still
      // use up a numeric code.
      if (buff.length() >= 32) {
        String taxonStrg = buff.substring(0, 32).trim();
        // Duplicates are matched case-insensitively: "Abc" after "abc" is skipped, keeping the
        // first code.
        if (taxonStrg.length() > 0 && !taxonStrg.equalsIgnoreCase("x")
                && !taxonNames.contains(taxonStrg.toLowerCase())) {
          // parse the species
          Taxon taxon = taxa.parse(taxonStrg, specID, false);
          if (taxon != null) {
            specID++;                  // increment species number
            if (buff.length() > 32) {
              // The alpha code is whatever follows in columns 32 to 43. A 40-character line yields
              // characters 32 to 39; anything past column 44 is ignored.
              String taxonCode = buff.substring(32, Math.min(44, buff.length())).trim();
              taxon.setAlphaCode(taxonCode);
            }
          } else {
            System.out.println("Can't parse: " + buff);
          }

          numericCodes.put(taxon, dictID);
          taxonNames.add(taxonStrg.toLowerCase());
        }
      }
      dictID++;               // increment numeric code
    }
    in.close();

    String fileName = textFile.getName();
    // Only the last extension is stripped, so "a.b.txt" names the group "a.b". A name with no dot
    // is used whole.
    int extStart = fileName.lastIndexOf('.');
    TxGroup grp = new TxGroup(this,
            extStart >= 0 ? fileName.substring(0, extStart) : fileName, null, nextTxGroupID(), 0);

    // Because the taxon list was empty on entry, this adds exactly the taxa parsed above.
    grp.addTaxa(taxa.getTaxa());
    putTxGroup(grp);
    return numericCodes;
  }

  /**
   * Workspace group IDs are allocated locally as one above the highest existing key. Keys {1, 4}
   * give 5, and an empty map gives 1.
   */
  private int nextTxGroupID() {
    if (isConnected()) {
      throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
    }
    if (txGroups == null) {
      txGroups = new HashMap<Integer, TxGroup>();
    }
    int maxID = 1;
    for (Integer i : txGroups.keySet()) {
      if (i >= maxID) {
        maxID = i + 1;
      }
    }
    return maxID;
  }

  /**
   * For workspaces only. Retrieve the genera held by the workspace taxon
   * groups.
   *
   * @return Collection of Genus
   */
  public Collection<Genus> getIndependentGenera() {

    if (isConnected()) {
      assert(false);
    }

    try {

      HashSet<Integer> genIDs = new HashSet<Integer>();
      for (TxGroup group : txGroups.values()) {
        genIDs.addAll(group.getGenIDs());
      }
      List<Genus> list = new ArrayList<Genus>();
      for (Integer genID : genIDs) {
        list.add(taxa.getGenus(genID));
      }
      return list;
    } catch (SQLException sql) {
      throw new IllegalStateException("Attempt to load genera in workspace", sql);
    }

  }

  /**
   * Used when saving events to workspace file.
   * If the event has a taxon associated with it, that taxon is copied to the
   * workspace as well.
   *
   * @param db
   * @param dbEvent the <code>SBEvent</code> required in the database
   * @return the copy of the <code>SBEvent</code> in the workspace
   * @throws SQLException
   * @throws SBException
   */
  public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
    }
    SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
    if (wsEvent == null) {      // Don't allow copies
      Taxon wsTaxon = null;
      if (dbEvent.getTaxon() != null) {
        wsTaxon = fillTaxon(db, null, dbEvent.getTaxon());
      }
      wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
    }
    return wsEvent;
  }

  /**
   * Copies an IGD scheme from database to workspace. If the scheme has
   * already been copied, it will not be copied again and the existing scheme
   * will be returned;
   *
   * @param db
   * @param schID ID of scheme in database
   * @return scheme in the workspace
   * @throws SQLException
   * @throws SBException
   */
  public IGDScheme fillIGDScheme(final SBdb db, final int schID)
          throws SQLException, SBException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
    }
    IGDScheme scheme = getIGDScheme(schID);
    if (scheme == null) {
      final IGDScheme dbScheme = db.getIGDScheme(schID);
      scheme = IGDScheme.copyToWorkspace(this, dbScheme);
      addIGDScheme(scheme);
    }
    return scheme;
  }

  /**
   * Copies a taxon from a database into a workspace.
   *
   * @param db source database
   * @param dbStmt statement on the source database
   * @param dbTaxon taxon to copy to workspace
   * @return taxon in the workspace
   * @throws SQLException
   * @throws SBException
   */
  public Taxon fillTaxon(SBdb db, Statement dbStmt, Taxon dbTaxon) throws SQLException,
          SBException {
    return fillTaxon(db, dbTaxon, dbStmt, false);
  }

  /**
   * When copyTypeImageSet is set, the type images are copied only if the source taxon has an image
   * type and the workspace copy has none yet. This stops a second fill from copying them again.
   */
  private Taxon fillTaxon(SBdb db, Taxon dbTaxon, Statement dbStmt, boolean copyTypeImageSet)
          throws SQLException, SBException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill taxon into connected workspace");
    }
    // The workspace taxon keeps the database spec ID, so a second fill of the same taxon returns
    // the existing copy.
    Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
    if (wsTaxon == null) {
      wsTaxon = taxa.copyToWorkspace(dbTaxon, db, dbStmt);
    }
    if (copyTypeImageSet && dbTaxon.getImageType() != null && wsTaxon.getImageType() == null) {
      //copy the images for the type
      wsTaxon.copyLinkImageSet();
    }
    return wsTaxon;
  }

  void loadNotesAndRefs(Statement dbStmt, Taxon dbTaxon) throws SQLException {
    taxa.loadNotesAndRefs(this, dbStmt, dbTaxon);
  }

  public void updateNoteRefs(Taxon taxon, String notes, String reference, String url) throws
          SQLException {
    taxa.updateNoteRefs(taxon, notes, reference, url);
  }

  private Genus fillGenus(SBdb db, Genus dbGenus) throws SQLException, SBException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill taxon into connected workspace");
    }
    Genus wsGenus = getGenus(dbGenus.getGenID());
    if (wsGenus == null) {
      wsGenus = taxa.copyToWorkspace(dbGenus, db);
    }
    return wsGenus;
  }

  /**
   * @param ws workspace containing taxon
   * @param wsTaxon
   * @param cat
   * @return copy of workspace taxon loaded to connected database
   * @throws SQLException
   * @throws SBException
   */
  public Taxon fillTaxonFromWorkspace(SBdb ws, Taxon wsTaxon, Category cat)
          throws SQLException, SBException, SBPermissionException {

    if (!isConnected()) {
      throw new IllegalStateException("Attempt to fill taxon to unconnected database");
    }
    return taxa.copyToDataBase(wsTaxon, ws, cat);
  }

  public Genus fillGenusFromWorkspace(SBdb ws, Genus wsGenus) throws SQLException, SBException, SBPermissionException {

    if (!isConnected()) {
      throw new IllegalStateException("Attempt to fill genus to unconnected database");
    }
    return taxa.copyToDataBase(wsGenus, ws);
  }

  public Category fillCategory(SBdb db, Category dbCat) throws SQLException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill Category to connected database");
    }
    return taxa.fillCategory(dbCat, db);
  }

  void fillAbundanceScheme(SBdb SB, int abnSchID) throws SQLException, SBException {

    // Abundance schemes are matched by ID, so filling the same scheme twice adds it only once.
    if (getAbnScheme(abnSchID, false) == null) {
      final AbnScheme abnScheme = new AbnScheme(this, SB.getAbnScheme(abnSchID, true));
      abnSchemes.add(abnScheme);
    }
  }

  void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException {
    if (getEnvScheme(envSchID) == null) {
      final EnvScheme envScheme = EnvScheme.createCopy(SB.getEnvScheme(envSchID), this);
      envSchemes.put(envScheme.getID(), envScheme);
    }
  }

  /**
   * Add a TxGroup to the workspace from a database.
   *
   * @param db
   * @param grpID ID of group in database
   * @throws SQLException
   * @throws SBException
   */
  public void fillTxGroup(SBdb db, int grpID) throws SQLException, SBException {

    // Copying runs only from a connected database into an unconnected workspace.
    if (isConnected() || !db.isConnected()) {
      throw new IllegalStateException("Illegal workspace copy");
    }
    // The workspace group is keyed by the database group ID. An already copied group is left as it
    // is.
    if (getTxGroup(grpID) != null) {
      return;
    }
    final TxGroup dbGroup = db.getTxGroup(grpID);
    // Creator and modifier users are copied before the group, so the workspace audit can name
    // them. A value of 0 or less means no user is recorded.
    if (dbGroup.getAudit().getCreator() > 0) {
      fillUser(db, dbGroup.getAudit().creator);
    }
    if (dbGroup.getAudit().getModifier() > 0) {
      fillUser(db, dbGroup.getAudit().modifier);
    }
    final TxGroup wsGroup = TxGroup.copyToWorkspace(this, dbGroup);
    // add the species
    List<Taxon> wsTaxa = new ArrayList<Taxon>();
    final Statement dbStmt = (db.getDatabase() != null)
            ? db.getDatabase().createStatement() : null;
    // Taxa are copied with their type image sets. Taxa and genera are gathered first and added to
    // the group together afterwards.
    for (Taxon dbTaxon : db.getTxGroupTaxa(dbGroup, false)) {
      Taxon wsTaxon = fillTaxon(db, dbTaxon, dbStmt, true);
      wsTaxa.add(wsTaxon);
    }
    dbStmt.close();

    // add the genera
    List<Genus> wsGenera = new ArrayList<Genus>();
    for (Genus genus : db.getTxGroupGenera(dbGroup)) {
      wsGenera.add(fillGenus(db, genus));
    }
    try {
      wsGroup.addTaxa(wsTaxa);
      wsGroup.addGenera(wsGenera);
    } catch (SBPermissionException pe) {
      // A workspace group is not restricted, so a permission failure here is treated as an illegal
      // state rather than passed on.
      throw new IllegalStateException("Unexpected permission exception in workspace", pe);
    }
    // The group is stored under the database ID, which makes the check at the top of this method
    // find it on later calls.
    txGroups.put(grpID, wsGroup);
  }

  /**
   * Add a TxGroupSet to the workspace from a database.
   *
   * @param db
   * @param grpSetID ID of group in database
   * @throws SQLException
   * @throws SBException
   */
  public void fillTxGroupSet(SBdb db, int grpSetID) throws SQLException, SBException {

    if (isConnected() || !db.isConnected()) {
      throw new IllegalStateException("Illegal workspace copy");
    }
    if (getTxGroupSet(grpSetID) != null) {
      return;
    }
    final TxGroupSet dbSet = db.getTxGroupSet(grpSetID);
    final TxGroupSet wsSet = TxGroupSet.copyToWorkspace(this, dbSet);
    // add the db groups
    for (TxGroup group : dbSet.getGroups()) {
      fillTxGroup(db, group.getID());
      wsSet.addGroupID(group.getID());
    }
    sets.put(grpSetID, wsSet);
  }

  /**
   * Add a TxList to the workspace from a database.
   *
   * @param db
   * @param list list of taxa
   * @param synSchID ID of synonym scheme from which the preferred taxa of the list are to be retrieved
   * @throws SQLException
   * @throws SBException
   */
  public void fillTxList(SBdb db, List<Taxon> list, int synSchID) throws SQLException, SBException {

    if (isConnected() || !db.isConnected()) {
      throw new IllegalStateException("Illegal workspace copy");
    }

    // copy the taxa of the list and their preferred taxa into the workspace
    List<Taxon> wsTaxa = new ArrayList<Taxon>();

    final Statement dbStmt = (db.getDatabase() != null)
            ? db.getDatabase().createStatement() : null;

    for (Taxon dbTaxon : list) {
      Taxon wsTaxon = fillTaxon(db, dbTaxon, dbStmt, true);
      wsTaxa.add(wsTaxon);
      // Each taxon's preferred taxon in the given scheme is copied too. A synSchID of 0 or less
      // copies only the listed taxa.
      if (synSchID > 0 && dbTaxon.getPreferred(synSchID) != null) {
        wsTaxon = fillTaxon(db, dbTaxon.getPreferred(synSchID), dbStmt, true);
        wsTaxa.add(wsTaxon);
      }
    }
    dbStmt.close();

    if (synSchID > 0) {
      SynonymScheme sysScheme = db.synSch.get(synSchID);
      final SynonymScheme wsSysScheme = sysScheme.copyToWorkspace(this, true);
      // make sure the synonym schemes are loaded in the workspace
      getSynSchemes();
      synSch.put(synSchID, wsSysScheme);
    }
  }

  /**
   * Get ID of IGD scheme. If the scheme does not exist it will be created.
   *
   * @param string scheme name
   * @param igdType
   * @param discID discipline
   * @return ID of scheme
   * @throws SQLException
   * @throws SBException
   */
  public int getAddIGDScheme(String string, int igdType, char discID) throws SQLException, SBException {

    IGDScheme scheme = getIGDScheme(string, igdType);
    if (scheme == null) {
      scheme = new IGDScheme(this, igdType, string, Discipline.getDisc(discID),
              (igdType == 10) ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);
      // The scheme is stored before it is cached, so its ID is set when it is returned.
      scheme.storeDetails();
      addIGDScheme(scheme);
      System.out.println("Added IGD Scheme: " + scheme);
    }
    return scheme.getSchID();
  }

  /**
   * Find an ID above every ID in map.
   *
   * @param schID initial ID proposed
   * @param schemeMap collection of existing IGDSchemes
   * @return input ID or higher
   */
  private int findMaxID(int schID, HashMap<Integer, IGDScheme> schemeMap) {

    if (schemeMap == null) {
      return schID;
    }
    final Iterator<Integer> it = schemeMap.keySet().iterator();
    while (it.hasNext()) {
      int existingID = it.next();
      if (existingID >= schID) {
        schID = existingID + 1;
      }
    }
    return schID;
  }

  /**
   * Checks whether this event is used by any restricted composite standard,
   * well or chart correlation.
   *
   * @param event
   * @return false if the event is used by one of these that is restricted,
   * true otherwise.
   * @throws SQLException
   * @throws SBException
   */
  public boolean canDeleteSBEvent(SBEvent event) throws
          SQLException, SBException {

    try (Statement stmt = getDatabase().createStatement()) {
      String[] sqla = new String[3];
      sqla[0] = "SELECT acm FROM " + DBTableName("CMPSTDEV") + " e, "
              + DBTableName("CMPSTD") + " c WHERE e.ev_id="
              + event.getEvID() + " AND e.std_id=c.std_id";
      sqla[1] = "SELECT acm FROM " + DBTableName("WELL_IDENT")
              + " w, " + DBTableName("EVENTS") + " e WHERE e.ev_id="
              + event.getEvID() + " AND w.well_id=e.well_id";
      sqla[2] = "SELECT acm FROM " + DBTableName("CHARTCORR") + " c, "
              + DBTableName("CHTLN_EV") + " e WHERE e.ev_id="
              + event.getEvID() + " AND c.CORRSCH_ID=e.CORRSCH_ID";
      // The three tables are checked in turn: composite standards, wells and chart correlations.
      // The first row with acm equal to 128 ends the search and blocks the delete.
      for (String sql : sqla) {
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
          int acm = rs.getInt("acm");
          if (acm == 128) {
            return false;
          }

        }
      }
    }
    return true;
  }

  /**
   * Deletes database entry for event and removes each reference to it from
   * the wells and composite standards.
   *
   * @param event
   * @throws SBException
   * @throws SBPermissionException
   * @throws SQLException
   */
  public void deleteSBEvent(SBEvent event) throws
          SQLException, SBPermissionException, SBException {
    // The event row is deleted first. The loops below then only drop references to it held in
    // memory.
    events.deleteEvent(event.getEvID());
    Iterator<Well> wit = getWellIterator();
    while (wit.hasNext()) {
      Well well = wit.next();
      // Interpretations are loaded before they are scanned, so wells that were not loaded yet are
      // also cleared of the event.
      well.loadInterps();
      Iterator<WellInterp> iit = well.getInterpIterator();
      while (iit.hasNext()) {
        WellInterp interp = iit.next();
        if (interp.getEvents() != null) {
          Iterator<WellEvent> evIt = interp.getEvents().iterator();
          while (evIt.hasNext()) {
            WellEvent wellEvent = evIt.next();
            // Events are matched by identity, so only references to this exact object are removed.
            if (wellEvent.getEvent() == event) {
              evIt.remove();
            }
          }
        }
      }
    }

    if (this.compositeStandards != null) {
      for (CompositeStandard std:compositeStandards.values()){
        std.loadEvents();
        // Matches are collected first and deleted afterwards, so the event list is not changed
        // while it is being read.
        LinkedList<CompositeStandardEvent> toKill= new LinkedList<>();
        for (CompositeStandardEvent cmpEvent : std.getEvents()){
          if (cmpEvent.getEvent()==event) toKill.add(cmpEvent);
        }
        if (!toKill.isEmpty()) std.deleteEvents(toKill);
      }
    }    
                
    // Observers are marked as changed here but are not notified by this method.
    setChanged();
  }

  public void clearUsers() {
    if ((users != null)) {
      users.clear();
      users = null;
    }
  }

  /**
   * Delete overlay and remove from current overlay HashMap
   *
   * @param overlay
   * @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
   */
  public void deleteOverlay(Overlay overlay) throws SQLException, SBException, SBPermissionException {
    // The stored object is deleted before the cache entry is removed, so a failed delete leaves
    // the overlay cached.
    overlay.delete();
    overlays.remove(overlay.getOvrID());
    updateAuditTrail("OVERLAY", "DELETE " + overlay + " [" + overlay.getOvrID() + "]");
  }

  /**
   * Delete composite standard and remove from current composite standard Hashmap
   *
   * @param std
   * @throws SQLException
   * @throws SBException
   */
  public void deleteCompositeStandard(CompositeStandard std) throws SQLException, SBException {
    std.delete();
    compositeStandards.remove(std.getStdID());
    updateAuditTrail("CMPSTD", "DELETE " + std.getName() + " [" + std.getID() + "]");
  }

  /**
   * @return the sipmDicts
   */
  public HashMap<Integer, String> getSIPMDicts() throws SQLException {
    if (sipmDicts == null) {
      loadSipmDicts();
    }
    return sipmDicts;
  }

  private void loadSipmDicts() throws SQLException {

    sipmDicts = new HashMap<Integer, String>();
    // The dictionary cache is filled once, then kept up to date by add and delete, not reloaded.
    String sql = "SELECT ccode,txt FROM " + DBTableName("sipmdict") + " ORDER BY ccode";
    try (Statement stmt = getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        final int countryCode = rs.getInt("ccode");
        final String text = rs.getString("txt");
        sipmDicts.put(countryCode, text);
      }
    }
  }

  /**
   * Get description of Numeric code dictionary.
   *
   * @param cCode
   * @return description, or null if there is none
   * @throws SQLException
   */
  public String getSipmDict(int cCode) throws SQLException {
    if (sipmDicts == null) {
      loadSipmDicts();
    }
    return sipmDicts.get(cCode);
  }

  /**
   * Add a numeric code dictionary.
   *
   * @param sipmArea
   * @return ASG/SIPM code of added dictionary
   */
  public int addSipmDict(String sipmArea) throws SQLException, SBException {

    int ccode;
    {
      try (Statement stmt = getDatabase().createStatement()) {
        // Names are compared in upper case, so a name that differs only in case counts as a
        // duplicate.
        String sql = "SELECT ccode FROM " + DBTableName("sipmdict")
                + " WHERE ucase(txt)=?";
        try (PreparedStatement pstmt = getDatabase().prepareStatement(modQuery(sql))) {
          pstmt.setString(1, sipmArea.toUpperCase());
          ResultSet rs = pstmt.executeQuery();
          if (rs.next()) {
            throw new SBException("SIPMDict entry already exists: " + sipmArea);
          }
        }
        // The new code comes from the control table. It is also checked against the cache, which
        // getSipmDict loads if needed, so sipmDicts is not null at the put below.
        ccode = nextControl("sipmdict", "ccode");
        if (getSipmDict(ccode) != null) {
          throw new SBException("New ccode in SipmDict already exists");
        }
        sql = "INSERT INTO " + DBTableName("sipmdict") + "(ccode,txt) VALUES (" + ccode + ","
                + SB.DBString(sipmArea) + ")";
        stmt.executeUpdate(modQuery(sql));
      }
    }
    sipmDicts.put(ccode, sipmArea);
    return ccode;
  }

  /**
   * Delete numeric code dictionary.
   *
   * @param ccode
   * @return ASG/SIPM code of deleted dictionary
   * @throws SBPermissionException if user does not have write privileges.
   */
  public int deleteSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {

    if (!SBRestrictable.canWrite(this)) {
      throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
    }

    try (Statement stmt = getDatabase().createStatement()) {
      // Entries for the dictionary are deleted before the dictionary row itself.
      String sql = "DELETE FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
      stmt.executeUpdate(modQuery(sql));
      sql = "DELETE FROM " + DBTableName("sipmdict") + " WHERE ccode=" + ccode;
      stmt.executeUpdate(modQuery(sql));
    }
    sipmDicts.remove(ccode);
    return ccode;
  }

  /**
   * Clear taxa from a numeric code dictionary.
   *
   * @param ccode
   * @return ASG/SIPM code of cleared dictionary
   */
  public int clearSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {

    if (!SBRestrictable.canWrite(this)) {
      throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
    }

    try (Statement stmt = getDatabase().createStatement()) {
      // Only the entries are removed. The dictionary name and its code stay, and the cache is
      // unchanged.
      String sql = "DELETE FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
      stmt.executeUpdate(modQuery(sql));
    }
    return ccode;
  }

  /**
   * Get number of species within a dictionary.
   *
   * @param ccode
   * @return number of taxa in dictionary
   */
  public int getSipmDictEntryCount(int ccode) throws SQLException, SBException {
    int nSpec = 0;
    try (Statement stmt = getDatabase().createStatement()) {
      String sql = "SELECT count(spec_id) AS nSpec FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;

      ResultSet rs = stmt.executeQuery(modQuery(sql));
      // A count query always returns one row, so a missing row is reported as an error.
      if (!rs.next()) {
        throw new SBException("Error getting number of species from sipmcode table");
      }
      nSpec = rs.getInt("nSpec");
    }
    return nSpec;
  }

  /**
   * Get taxa in a dictionary.
   *
   * @param ccode
   * @param keyIsSpecID Specifies whether return hashmap is keyed on specID or sipmCode
   * @return map between specID and sipmCode of the taxa in the dictionary
   */
  public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {
    try (Statement stmt = getDatabase().createStatement()) {
      String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
      ResultSet rs = stmt.executeQuery(modQuery(sql));
      HashMap<Integer, Integer> dict = new HashMap<Integer, Integer>();
      while (rs.next()) {
        int specID = rs.getInt("spec_id");
        int sipmCode = rs.getInt("sipm_code");
        if (keyIsSpecID) {
          dict.put(specID, sipmCode);
        } else {
          // When keyed by sipm code, a code shared by several species keeps only the last one
          // read.
          dict.put(sipmCode, specID);
        }
      }
      return dict;
    }
  }

  /**
   * Delete a log definition and remove it from the current log definitions.
   *
   * @param d
   * @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
   */
  public void deleteLogdef(LogDef d) throws SQLException, SBException, SBPermissionException {
    // The stored definition is deleted first, then the cache entry keyed by its abbreviation is
    // removed.
    d.delete();
    logDef.remove(d.getAbr());
    updateAuditTrail("LOGDEF", "DELETE " + d.getTitle() + " [" + d.getAbr() + "]");
  }

  /**
   * Add a log definition to the current database.
   *
   * @param abr Abbreviation of log
   * @param title Description of log
   * @return the stored log definition
   * @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
   */
  public LogDef addLogDef(String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour,
          Color lineColour, int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {
    LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);

    // The definition is stored before it is cached. An entry with the same abbreviation replaces
    // the earlier one in the map.
    newEntry.store();
    logDef.put(abr, newEntry);

    return newEntry;
  }

  /*------------------------------------------------------------*/
  /**
   * Update the properties of a single curve.
   *
   * @param logDefEntry database object
   * @param abr new abbreviation
   * @param title new title
   * @param units new units
   * @param minval new minimum
   * @param maxval new maximum
   * @param asLog display as logarithmic
   * @param backColour new background color
   * @param lineColour new line color
   * @param penStyle new pen style
   * @param traceStyle new trace style
   * @param penWidth new pen width
   * @param wrapTrace should wrap
   * @param symbol new symbol
   * @throws SQLException as needed
   */
  public void updateLogDef(LogDef logDefEntry, String abr, String title, String units,
                           float minval, float maxval, boolean asLog, Color backColour,
                           Color lineColour, int penStyle, int traceStyle, float penWidth,
                           boolean wrapTrace, int symbol)
      throws SQLException, SBException, SBPermissionException {

    // Changing the abbreviation means a new LogDef keyed by the new abbreviation; the old entry is
    // retired rather than renamed, because the logDef map is keyed by abbreviation.
    if (!logDefEntry.getAbr().equals(abr)) {
      // If abr has changed, need to create new item and, if database connected, update all occurrences
      LogDef replacement = new LogDef(this, abr, title, units, minval, maxval,
          asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
      // The replacement must be stored before curve references are moved to its abbreviation, so
      // that the renamed curves point at an existing definition.
      replacement.store();

      // These must be done in the order listed!
      replacement.updateCurveAbr(logDefEntry.getAbr());
      // The map entry under the old abbreviation is removed before the old object is deleted. The
      // map then never holds a deleted definition, even if delete() throws.
      logDef.remove(logDefEntry.getAbr());
      logDefEntry.delete();
      logDef.put(abr, replacement);
    }
    else {
      // With an unchanged abbreviation, the existing entry is updated in place and its map key
      // stays valid.
      logDefEntry.update(this, title, units, minval, maxval,
          asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
    }
  }

  /**
   * Removes reference of image set in taxon list.
   *
   * @param imageSetID the ID of the image set
   */
  void removeImageSetTxRefs(int imageSetID) {
    // This touches only taxa held in memory; it changes no database rows.
    for (Taxon taxon : taxa.getTaxa())
      taxon.removeImageType(imageSetID);
  }

  /* -------------------------------------------------------------*/
  /*-Straight database connection code-------------------------*/
  /* -------------------------------------------------------------*/
  /**
   * Is this database using interpretation specific sample tops.
   *
   * @param b Should sample tops be used.
   * @param setGlobally should change be made globally (irrespective of value in
   *               lastvals)
   * @throws SQLException as needed
   */
  public final void setSampleTops(boolean b, boolean setGlobally) throws SQLException {
    // The in-memory flag changes even when disconnected. The scope (sampleTopsIsGlobal) is
    // recorded only once a connection exists.
    useSampleTops = b;
    if (isConnected()) {
      if (setGlobally) {
        // A global setting goes to the database preferences. The per-user lastval is deleted so
        // that it cannot shadow the global value in getSampleTops().
        putDatabasePref("sampletops", useSampleTops);
        sampleTopsIsGlobal = true;
        Lastval.delete(this, "sampletops");
      }
      else {
        // A local setting is stored as 1 or 0 in lastvals, which getSampleTops() reads before any
        // global preference.
        Lastval.putInt(this, "sampletops", useSampleTops ? 1 : 0);
        sampleTopsIsGlobal = false;
      }
    }
  }

  /**
   * Return the scope of sample top usage.
   *
   * @return null if not set yet, true if set globally (on preference table),
   * otherwise set locally (in lastvals)
   */
  public Boolean getSampleTopsScope() {
    return sampleTopsIsGlobal;
  }

  /**
   * Return whether sample tops are used.
   *
   * @return true if sampletops used
   * @throws SQLException as needed
   */
  public boolean getSampleTops() throws SQLException {
    // No default at present
    String value = Lastval.getString(this, "sampletops");
    // An empty lastval means no local override, so the database-wide preference applies. A
    // non-empty value takes precedence over the global one.
    if (value.isEmpty()) { // empty string in lastvals
      // Get value stored against database
      Boolean which = getDatabasePrefBool("sampletops");
      // With no value at either level, useSampleTops keeps whatever it last held, and only the
      // scope is reported as unset (null).
      if (which == null) { // Not yet set locally or globally.
        sampleTopsIsGlobal = null;
      }
      else {
        useSampleTops = which;
        sampleTopsIsGlobal = true;
      }
    }
    else {  // In lastvals
      sampleTopsIsGlobal = false;
      // The stored text must be an integer, as written by setSampleTops. Any value other than 1
      // reads as false, and non-numeric text throws NumberFormatException.
      useSampleTops = Integer.valueOf(value) == 1;
    }
    return useSampleTops;
  }

  /**
   * Sets the audit state and updates the audit trail.
   *
   * @param b absolute state of audit trail
   * @throws SQLException in case of a database error
   * @throws SBPermissionException in case user not authorised
   */
  public final void setAuditTrail(boolean b) throws SQLException, SBPermissionException {
    // Only users with privilege bit 0x40 may change the audit setting. restrictedToDiscID treats
    // the same bit as never restricted.
    if ((getUser().getPriv() & 0x40) <= 0)
      throw new SBPermissionException("You must be a super user to change this setting.");

    // An unchanged value is a no-op, so no audit entry is written for it.
    if (b != auditTrail) {
      auditTrail = b;
      if (isConnected()) {
        putDatabasePref("audittrail", auditTrail);
        // The switch itself is recorded after the preference is stored. When turning auditing off,
        // whether this entry is still written depends on updateAuditTrail.
        updateAuditTrail("AUDITTRAIL", "Switch audit recording " + (auditTrail ? "on" : "off"));
      }
    }
  }

  /**
   * Return the state of the audit trail.
   *
   * @return true if set
   */
  public boolean getAuditTrail() {
    return auditTrail;
  }

  /**
   * Determines whether the audit trail for this database is enabled
   */
  private void queryAuditTrail() throws SQLException {
    Boolean which = getDatabasePrefBool("audittrail");
    // A missing preference leaves the default of true in place.
    if (which != null) auditTrail = which;
  }

  /**
   * Retrieve event prefixes from database.
   *
   * @throws SQLException as needed
   */
  private void setEventPrefixes() throws SQLException {

    Boolean singlePrefix = getDatabasePrefBool("EVENTPRSGL");
    // A missing single-prefix preference defaults to true. The prefix strings are passed through
    // as read, with no default.
    if (singlePrefix == null) singlePrefix = true;
    String wTop = getDatabasePref("EVENTPRXWT");
    String wBase = getDatabasePref("EVENTPRXWB");
    // The first argument selects the prefix set: true for the EVENTPRXWT/WB pair, false for the
    // EVENTPRXCT/CB pair.
    SBEvent.EventType.setPrefix(true, wTop, wBase, singlePrefix);
    String sTop = getDatabasePref("EVENTPRXCT");
    String sBase = getDatabasePref("EVENTPRXCB");
    SBEvent.EventType.setPrefix(false, sTop, sBase, singlePrefix);
  }

  /**
   * Is this database using potentially multiple environmental schemes
   * per well interpretation.
   *
   * @param b Allow use.
   * @throws SQLException as needed
   */
  public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
    allowMultipleEnvSchemes = b;
    if (isConnected()) {
      putDatabasePref("multenvsch", allowMultipleEnvSchemes);
    }
  }

  /**
   * Return whether multiple environmental schemes are allowed.
   *
   * @return true if multiple environmental schemes allowed per well interp.
   * @throws SQLException as needed
   */
  public boolean getAllowMultipleEnvSchemes() throws SQLException {
    // No default at present
    Boolean which = getDatabasePrefBool("multenvsch");
    // A missing preference keeps the current field value, so a value set while disconnected
    // survives the read.
    if (which != null)
      allowMultipleEnvSchemes = which;
    return allowMultipleEnvSchemes;
  }

  /**
   * Is this database using case sensitive countries?  A legacy setting
   * could have wells which used countries with different case.
   *
   * @param b Allow use.
   * @throws SQLException as needed
   */
  public final void setAllowCountryCase(boolean b) throws SQLException {
    allowCountryCase = b;
    if (isConnected()) {
      putDatabasePref("countrycse", allowCountryCase);
    }
  }

  /**
   * Return whether case of country should be preserved.
   *
   * @return true if country case should be preserved.
   * @throws SQLException as needed
   */
  public boolean getAllowCountryCase() throws SQLException {
    // No default at present
    Boolean which = getDatabasePrefBool("countrycse");
    // As with multiple schemes, a missing preference keeps the current field value.
    if (which != null)
      allowCountryCase = which;
    return allowCountryCase;
  }

  /* -------------------------------------------------------------*/
  /*-Data copying code-----------------------------------------*/
  /* -------------------------------------------------------------*/
  /**
   * The character column type of the local database.
   *
   * @return varchar2, text or varchar
   */
  public String getDBCharType() {
    // Other types, including SQLite, H2, PostgreSQL and Access, get "text".
    if (dbType == SBdb.DBType.ORACLE) {
      return "varchar2";
    }
    else if (dbType == DBType.MYSQL || dbType == DBType.MSSQLSERVER) {
      return "varchar";
    }
    // Other database types
    return "text";
  }

  /**
   * @param setTops if true, null the top depths, moving them to the base where
   *                the base is null.  Otherwise, the reverse.
   * @return total number of rows modified
   * @throws SQLException as needed
   */
  public int setNullSampleDepths(boolean setTops) throws SQLException {
    int nRows;

    try (Statement stmt = getDatabase().createStatement()) {
      String sql = "UPDATE " + DBTableName("samples") + " SET ";
      // The first update handles rows where top and base are equal, nulling only one side so the
      // depth is kept once.
      if (setTops) {
        sql += " top_depth=NULL ";
      }
      else {
        sql += " base_depth=NULL ";
      }
      // Rows where either depth is already NULL fail this equality in SQL, so they are left for
      // the second update.
      sql += " WHERE top_depth=base_depth";
      nRows = stmt.executeUpdate(modQuery(sql));
      System.out.println("First tranche nrows: " + nRows);

      sql = "UPDATE " + DBTableName("samples") + " SET ";
      if (setTops) {
        // Here the single remaining depth is moved to the base, leaving tops NULL, so that every
        // one-sided sample ends up the same way.
        sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL AND top_depth is not NULL";
      }
      else {
        sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL AND base_depth is not NULL ";
      }
      // The returned count is the sum of both updates. A row changed by the first update can match
      // the second and then counts twice. For example, a row with top = base = 5 and setTops true
      // first becomes top NULL, base 5, and is counted once; the second update then matches it and
      // counts it again.
      nRows += stmt.executeUpdate(modQuery(sql));
    }

    return nRows;
  }

  /* -------------------------------------------------------------*/
  /*-Data handling code----------------------------------------*/
  /* -------------------------------------------------------------*/
  /**
   * Here all records from the events table pointing to "donorEvent" are
   * changed to point to "targetEvent" instead. Then "donorEvent" is deleted.
   * The process includes reconciliation of multiple occurrences if applicable.
   *
   * @param donorEvent the dropped event whose data are to be merged and
   *                   deleted
   * @param targetEvent the event pointed to by the drop
   * @throws SQLException as needed
   */
  public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent) throws SQLException, SBException, SBPermissionException {
    // The write check happens before any statement runs, so a denied merge changes nothing.
    if (!SBRestrictable.canWrite(this))
      throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

    // First, delete existing duplicates
    try (Statement stmt = getDatabase().createStatement(); Statement auditStmt = getDatabase().createStatement()) {

      // A TreeSet removes identical DELETE statements. Each statement is then run once, and each
      // must affect at least one row.
      TreeSet<String> deleteSql = new TreeSet<>();
      // This self-join finds donor rows whose well, interpretation, sample and type already hold
      // the target event. Re-pointing those rows would create duplicates, so they are deleted
      // instead.
      String sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type"
          + " FROM " + DBTableName("events") + " e1, " + DBTableName("events") + " e2 "
          + " WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id"
          + " AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND "
          + " e1.ev_id=" + donorEvent.getEvID()
          + " AND e2.ev_id=" + targetEvent.getEvID();
      // Find donor records that duplicate an existing target record
      ResultSet rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        int wellID = rs.getInt("well_id");
        int interpID = rs.getInt("interp_id");
        int sampID = rs.getInt("samp_id");
        char evType = SB.getDBChar(rs, "ev_type");
        // Remove duplicate from in memory wells
        wellLoop:
        for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
          Well well = wit.next();
          if (well.getWellID() == wellID) {
            for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
              WellInterp wellInterp = iit.next();
              if (wellInterp.getHeader().getInterpID() == interpID) {
                for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext();) {
                  WellEvent wellEvent = eit.next();
                  if (wellEvent.getSampID() == sampID
                      && wellEvent.getEvent().getEvID() == donorEvent.getEvID()
                      && wellEvent.getCharType() == evType) {
                    System.out.println("Removing event from well: " + well + ", sample: " + well.getSample(sampID));
                    eit.remove();
                    // At most one matching in-memory event is removed per database row, and the
                    // search stops there.
                    break wellLoop;
                  }
                }
              }
            }
          }
        }
        deleteSql.add("DELETE FROM " + DBTableName("events")
            + " WHERE well_id=" + wellID
            + " AND interp_id=" + interpID
            + " AND samp_id=" + sampID
            + " AND ev_type=" + SB.DBChar(evType)
            + " AND ev_id=" + donorEvent.getEvID());
      }
      int nRows;
      // A DELETE that removes nothing means memory and database disagree. The merge then stops
      // with an exception, before any UPDATE runs.
      while (!deleteSql.isEmpty()) {
        nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
        if (nRows == 0) {
          throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
        }
      }
      // Now, all of the event records pointing to the donor can be changed to point to the target
      // First get the audit string
      Audit audit = new Audit();
      // The remaining donor rows are re-pointed in one statement, which also stamps the audit
      // columns.
      sql = "UPDATE " + DBTableName("events") + " SET ev_id=" + targetEvent.getEvID() + "," + audit.sqlUpdate(this, auditStmt, true)
          + " WHERE ev_id=" + donorEvent.getEvID();
      stmt.executeUpdate(modQuery(sql));

      // Now update in memory values
      for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
        Well well = wit.next();
        // The interp data may not be loaded; if not load them
        well.loadInterps();
        // Likely only one interp, but there could be multiple. Just do them all
        for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext(); ) {
          WellInterp wellInterp = iit.next();
          for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext(); ) {
            WellEvent wellEvent = eit.next();
            if (wellEvent.getEvent().getEvID() == donorEvent.getEvID()) {
              wellEvent.setEvent(targetEvent);
            }
          }
        }
      }

      // Composite standards
      // First remove duplicates
      sql = "SELECT e1.std_id,e1.ev_type"
          + " FROM " + DBTableName("cmpstdev") + " e1, " + DBTableName("cmpstdev") + " e2 "
          + " WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND "
          + " e1.ev_id=" + donorEvent.getEvID()
          + " AND e2.ev_id=" + targetEvent.getEvID();
      rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        int stdID = rs.getInt("std_id");
        char evType = SB.getDBChar(rs, "ev_type");
        // Remove from memory
        for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext(); ) {
          CompositeStandard std = csit.next();
          if (std.getStdID() == stdID) {
            // Events are loaded before the search, so that not-yet-loaded standards are also
            // cleaned.
            std.loadEvents();
            for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext(); ) {
              CompositeStandardEvent event = cit.next();
              if (event.getEvID() == donorEvent.getEvID() && event.getEvType() == evType) {
                cit.remove();
              }
            }
          }
        }
        // Remove from database
        deleteSql.add("DELETE FROM " + DBTableName("cmpstdev")
            + " WHERE std_id=" + stdID
            + " AND ev_type=" + SB.DBChar(evType)
            + " AND ev_id=" + donorEvent.getEvID());
      }
      while (!deleteSql.isEmpty()) {
        nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
        if (nRows == 0) {
          throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
        }
      }
      // And now convert records in database
      sql = "UPDATE " + DBTableName("cmpstdev") + " SET ev_id=" + targetEvent.getEvID()
          + "," + audit.sqlUpdate(this, auditStmt, true)
          + " WHERE ev_id=" + donorEvent.getEvID();
      stmt.executeUpdate(modQuery(sql));
      // Update in memory
      for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext();) {
        CompositeStandard std = csit.next();
        std.loadEvents();
        for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext();) {
          CompositeStandardEvent event = cit.next();
          if (event.getEvID() == donorEvent.getEvID()) {
            event.setSBEvent(targetEvent);
          }
        }
      }

      // Chartline records
      // First remove duplicates
      deleteSql.clear();
      sql = "SELECT e1.corrsch_id,e1.ev_type"
          + " FROM " + DBTableName("chtln_ev") + " e1, " + DBTableName("chtln_ev") + " e2 "
          + " WHERE e1.corrsch_id=e2.corrsch_id AND e1.ev_type=e2.ev_type AND "
          + " e1.ev_id=" + donorEvent.getEvID()
          + " AND e2.ev_id=" + targetEvent.getEvID();
      rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        int stdID = rs.getInt("corrsch_id");
        // In this table ev_type is read as a string, unlike the char used for the other two
        // tables.
        String evType = SB.getDBString(rs, "ev_type");
        deleteSql.add("DELETE FROM " + DBTableName("chtln_ev")
            + " WHERE corrsch_id=" + stdID
            + " AND ev_type=" + SB.DBString(evType)
            + " AND ev_id=" + donorEvent.getEvID());
      }
      while (!deleteSql.isEmpty()) {
        nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
        if (nRows == 0) {
          throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
        }
      }
      // And now convert records
      sql = "UPDATE " + DBTableName("chtln_ev") + " SET ev_id=" + targetEvent.getEvID()
          + " WHERE ev_id=" + donorEvent.getEvID();
      stmt.executeUpdate(modQuery(sql));

      // Remove from in memory maps held against sbdb
      events.deleteEvent(donorEvent.getEvID());

      // Finally, do audit trail
      updateAuditTrail("SBEVENT", "MERGE " + donorEvent + " [" + donorEvent.getEvID() + "] with " + targetEvent + " [" + targetEvent.getEvID() + "]");
      // Observers are flagged but not notified here. Callers must call notifyObservers themselves.
      setChanged();
    }
  }

  /**
   * @return true if the database type supports the soundex function
   */
  public boolean hasSoundex() {
    // Only these types are reported as offering SOUNDEX. All others return false.
    switch (dbType) {
      case ORACLE:
      case MSSQLSERVER:
      case MYSQL:
      case H2:
        return true;
      default:
        return false;
    }
  }

  /**
   * @return all taxa
   */
  public Collection<Taxon> getTaxa() {
    return taxa.getTaxa();
  }

  /**
   * @return all events
   */
  public Collection<SBEvent> getEvents() {
    return events.getEvents();
  }

  /**
   * @return true if any taxa are held
   */
  public boolean hasTaxa() {
    // A null taxa map counts as having no taxa, but the other taxa accessors here do not check for
    // null.
    return taxa != null && taxa.getSize() > 0;
  }

  public boolean hasTaxon(Taxon taxon) {
    return taxa.hasTaxon(taxon);
  }

  public boolean hasGenus(Genus genus) {
    return taxa.hasGenus(genus);
  }

  /**
   * @param genID the genus ID
   * @return the taxa of the genus
   * @throws SQLException as needed
   */
  public Set<Taxon> getTaxa(int genID) throws SQLException {
    return taxa.getTaxa(genID);
  }

  /**
   * @param genID the genus ID
   * @return the number of taxa of the genus
   */
  public int getNTaxa(int genID) {
    return taxa.getNTaxa(genID);
  }

  /**
   * Match all taxa against another database. This database must be
   * disconnected and the other one connected.
   *
   * @param db the connected database
   * @param ignoreUnknownCategories ignore unknown categories
   * @throws SQLException as needed
   */
  public void matchAllTaxa(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
    // The direction matters: this object must be the disconnected copy and the argument the live
    // one. Any other combination throws.
    if (!isConnected() && db.isConnected()) {
      taxa.matchTaxa(db, ignoreUnknownCategories);
      return;
    }
    throw new IllegalStateException("Illegal connection status in match all taxa");
  }

  /**
   * Match all independent genera against another database. This database
   * must be disconnected and the other one connected.
   *
   * @param db the connected database
   * @param ignoreUnknownCategories ignore unknown categories
   * @throws SQLException as needed
   */
  public void matchAllGeneraIndependent(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
    if (!isConnected() && db.isConnected()) {
      taxa.matchGenera(db, getIndependentGenera(), ignoreUnknownCategories);
      return;
    }
    throw new IllegalStateException("Illegal connection status in match all genera");
  }

  /*------------------------------------------------------------*/
  /**
   * Satisfies Observer.  Passes taxa and event notifications on to the
   * observers of this object.
   *
   * @param o -
   * @param arg -
   */
  @Override
  public void update(Observable o, Object arg) {

    if (o == taxa) {
      setChanged();
      // Taxa notifications without an argument are forwarded with Taxon.class, so observers can
      // still tell the source.
      notifyObservers(arg != null ? arg : Taxon.class);
    }
    else if (o == events) {
      setChanged();
      // Only SBEvent arguments are passed through. Anything else is replaced by SBEvent.class.
      if (arg != null && arg instanceof SBEvent) {
        notifyObservers(arg);
      }
      else {
        notifyObservers(SBEvent.class);
      }
    }
  }

  /* -------------------------------------------------------------*/
  /*-Shared support methods for subsidiary objects---------------*/
  /* -------------------------------------------------------------*/

  /**
   * The reference to SBdb classes rather than primitive local hooks raises
   * questions about privileges in sub-object.  This approach centralizes
   * privileges differently.
   *
   * @param discID the discipline ID in question
   * @return true in case the current user's privileges prevent him to access
   * databases of discipline discID
   */
  public boolean restrictedToDiscID(char discID) {
    int priv = getUser().getPriv();
    // Super users are never restricted
    if ((priv & 0x40) > 0) {
      return false;
    }
    else {
      // Users restricted to their own discipline
      if ((priv & 4) > 0) {
        // The discipline is compared by its character code, so a user without a discipline would
        // throw here.
        return discID != getUser().getDiscipline().getChar();
      }
      else {
        return false;
      }
    }
  }

  /**
   * The reference to SBdb classes rather than primitive local hooks raises
   * questions about privileges in sub-object.  This approach centralizes
   * privileges differently.
   *
   * @param discID the discipline in question
   * @return true in case the current user's privileges prevent him to access
   * databases of discipline discID
   */
  public boolean restrictedToDiscID(Discipline discID) {
    int priv = getUser().getPriv();
    // Super users are never restricted
    if ((priv & 0x40) > 0) {
      return false;
    }
    else {
      // Users restricted to their own discipline
      if ((priv & 4) > 0) {
        // Reference comparison: Discipline values must be shared instances (for example, enum
        // constants) for this to work.
        return discID != getUser().getDiscipline();
      }
      else {
        return false;
      }
    }
  }

  /**
   * Get the sample types which other samples may derive from.
   *
   * @return sample type or null
   * @throws SQLException as needed
   * @throws SBException as needed
   */
  public HashSet<String> getDonorSampleTypes() throws SQLException, SBException {
    // This returns null rather than an empty set when no sample has a donor type.
    HashSet<String> donorTypes = null;
    Iterator<Well> it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();
      // Not optimal, but works. Just check if anything is typed against a sample
      for (Sample sample : well.getSamples()) {
        if (sample.donorSampleType != null) {
          if (donorTypes == null) {
            donorTypes = new HashSet<>();
          }
          donorTypes.add(sample.donorSampleType);
        }
      }
    }
    return donorTypes;
  }

  /**
   * In case an environment scheme has been reassigned, the environments
   * of the interpretations using it should be reloaded by calling this method.
   *
   * @param scheme the environment scheme that has been reassigned
   * @throws SQLException  in case of a database connection error
   * @throws SBException  in case of data processing error
   */
  public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException {
    for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
      final Well well = wit.next();
      for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
        final WellInterp wellInterp = iit.next();
        for (EnvScheme e: wellInterp.getEnvSchemes()) {
          // Schemes are matched by ID, so a reloaded copy of the scheme still matches.
          if (e.getID() == scheme.getID()) {
            wellInterp.loadEnvs(well);
            // If view is plotting details of interval, it may be necessary to refresh
            wellInterp.setChanged((Object) null);
            IGDIntervalEnv arg = null; // Might not have any environments
            // Only the first environment is passed on
            for (Iterator iterator = wellInterp.getEnvs().iterator(); iterator.hasNext();) {
              IGDIntervalEnv env = (IGDIntervalEnv) iterator.next();
              arg = env;
              break;
            }
            if (arg != null) {
              wellInterp.notifyObservers(arg);
            }
            // The interpretation is reloaded once, even if several of its schemes match.
            break;
          }
        }
      }
    }
  }

  /**
   * @return the dbType
   */
  public DBType getDBType() {
    return dbType;
  }

  /**
   * @return the user
   */
  public Userdef getUser() {
    return user;
  }

  // The user list is loaded first so that users is not null. Abbreviations are compared
  // case-sensitively.
  public void setUser(String abr) throws SBException, SQLException {
    getUsers();
    Userdef found = null;
    for (Userdef temp : users.values()) {
      if (temp.getAbr().equals(abr)) {
        found = temp;
        break;
      }
    }
    if (found == null) {
      throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
    }
    this.user = found;
  }

  /**
   * @return the timestamp value for audit columns in format required
   * ("'dt',user_id")
   */
  public String getUserObjectTimestamp() throws SBException {
    if (getUser() == null) {
      throw new SBException("User not set in sbdb");
    }
    // This produces text such as "'<date>',<userID>", ready to be inserted into the audit column
    // pair.
    String strg = "'" + SB.DBdf.format(new Date()) + "',";
    strg += getUser().getUsrID();
    return strg;
  }

  /**
   * @return the needsPassword
   */
  public boolean needsPassword() {
    return needsPassword;
  }

  /**
   * @return the hasTVDplan
   */
  public boolean hasTVDplan() {
    return hasTVDplan;
  }

  /**
   * @return the hasEventErrRange
   */
  public boolean hasEventErrRange() {
    return hasEventErrRange;
  }

  /**
   * @return the hasWellsMaster
   */
  public boolean hasWellsMaster() {
    return hasWellsMaster;
  }

  /**
   * @return the hasCoresMaster
   */
  public boolean hasCoresMaster() {
    return hasCoresMaster;
  }

  /**
   * @return the hasCasingMaster
   */
  public boolean hasCasingMaster() {
    return hasCasingMaster;
  }

  /**
   * @return the hasSmarkMaster
   */
  public boolean hasSmarkMaster() {
    return hasSmarkMaster;
  }

  /**
   * @return whether database supports the chartblock wellid
   */
  public boolean hasChartBlockWellID() {
    return hasChartBlockWellID;
  }

  /**
   * Is this a data type associated with an interpretation.
   *
   * @param dType the data type
   * @return true in case this is an interpretation (or equivalent) data type
   * @throws SBException in case data type is unknown
   */
  public static boolean isInterpDataType(int dType) throws SBException {
    // Codes 28 and any code not listed throw, rather than defaulting to either answer.
    switch (dType) {
      // Data types below are not associated with interpretations
      case 1:
      case 2:
      case 4:
      case 6:
      case 8:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        return false;

      // Data types below are associated with interpretations
      case 3:
      case 5:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 27:
      case 29:
        return true;
      default:
        throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
    }
  }

  /*------------------------------------------------------------*/
  /*--Registry methods (native)-------------------------------*/
  /*------------------------------------------------------------*/
  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getReg(String key);

  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getUReg(String key);

  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getRegOption(String key);

  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getURegOption(String key);

  /**
   * @param specID the taxon ID
   * @return the taxon
   * @throws SQLException as needed
   */
  public Taxon getTaxon(int specID) throws SQLException {
    return taxa.getTaxon(specID);
  }

/***************************************************************************************************************************************
 *  Taxon methods
 ***************************************************************************************************************************************/
	/** Get the Taxon based on the Donor string (sub-set string) and taxon ID. Creates a new taxon if there is no
	 * matching taxon. Note that the taxon is not added to the workspace.
	 * @param donorString the String from the sub-set being imported to samplesbase.
	 * @param taxonID
	 * @return Taxon
	 */
	public Taxon getTaxon(String donorString, int taxonID, boolean logImports) {
		// An existing taxon for this donor string and ID is reused. Otherwise one is parsed but
		// not added to the workspace.
		Taxon taxon = taxa.getTaxon(donorString, taxonID);
		if (taxon==null) {
			taxon = taxa.parse(donorString, taxonID, logImports);
		}
		return taxon;
	}

	public Taxon getTaxon(Taxon.Builder builder) {
		return taxa.getTaxon(builder);
	}

	public void removeTaxon(Taxon taxon) {
		taxa.removeTaxon(taxon);
	}

	/** Returns a list of Category objects based on categories in the workspace
	 * @return
	 */
	public List<Category> getCategoryList() throws SQLException {
        return taxa.getCategories();
	}

	public Category addCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException {
        return taxa.addCategory(mnem, discID, name, colour);
    }

    public void deleteCategory(Category cat) throws SQLException, SBException {
        taxa.deleteCategory(cat);
    }

    public void updateCategory(Category cat, String abr, Discipline discID, String description, Color colour) throws SQLException {
        taxa.updateCategory(cat, abr, discID, description, colour);
    }

	/** Load the list of genera that occur in each of the categories in the workspace
	 * @throws SQLException
	 */
	public void loadCatGenOcc() throws SQLException {
 		taxa.loadCatGenOcc();
	}

	/** Set the category of the taxon with the given species ID
	 * @param specID
	 * @param cat_mnem
	 */
	public void setTaxonCat(int specID, String cat_mnem) {
		taxa.setTaxonCat(specID, cat_mnem);
	}

	public void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID) throws SQLException {
		taxa.fillCatCombo(combo, mnemOnly, discID);
	}

	public void setCatSelection(JComboBox combo, String mnem) {
		int selection = 0;
       for (int i=0; i<combo.getModel().getSize(); i++) {
           String comboString = (String) combo.getModel().getElementAt(i);
           // Combo entries start with the mnemonic followed by a space. When no entry matches, the
           // first entry (index 0) is selected.
           if (!comboString.isEmpty() && comboString.split(" ")[0].equals(mnem)) {
               selection = i;
               break;
           }
       }
       combo.setSelectedIndex(selection);
   }

	/** This function searches for existing matches for the taxon based on mutually exclusive fuzzy matches
	 * @return Array taxa that match exclusive fuzzy.
	 */
	public Taxon [] lookupSpecies (String cat_mnem, String genus, String subGenus, String species, String subSpecies,
                                   Qualifier gq1, Qualifier gq2, Qualifier gq3, Qualifier gq4,
                                   Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4)
			throws SQLException {
		return taxa.lookupSpecies(cat_mnem, genus, subGenus, species, subSpecies, gq1, gq2, gq3, gq4, sq1, sq2, sq3, sq4);
	}

	public Genus [] lookupGenus (Genus.Builder genBuilder) throws SQLException {
		return taxa.lookupGenus(genBuilder);
	}

	public List<Genus> searchGenera(Genus.Builder genBuilder) throws SQLException {
		return taxa.searchGenera(genBuilder);
	}

	/** Check to see if the Genus specified by the genID is currently in use by the taxonomy subsystem. Throws SBException if genus deletion not allowed
	 * @param genID
	 * @throws SQLException
	 */
	public void checkDeleteGenus(int genID) throws SQLException, SBException {
		taxa.checkDeleteGenus(genID);
	}

	public Taxon lookupTaxon(String alphaCode) throws SQLException {
		return taxa.lookupTaxon(alphaCode);
	}

	public void lookupTaxonLink(Taxon taxon) throws SQLException {
		/* Ensure that taxon links are loaded */
		taxa.lookupTaxonLink(taxon);
	}

	/** Creates a new Genus from the builder
	 * @param genBuilder
	 * @return
	 * @throws SQLException
	 */
	public Genus addGenus(Genus.Builder genBuilder) throws SQLException {
		return taxa.addGenus(genBuilder);
	}

	/** Creates a new Taxon from the builder
	 * @param txBuilder
	 * @return
	 */
	public Taxon addTaxon(Taxon.Builder txBuilder) throws SQLException, SBPermissionException {
        return taxa.addTaxon(txBuilder);
    }

	/** Adds a taxon to an unconnected workspace (import from sub-set)
	 * @param txBuilder
	 * @param genBuilder
	 * @param cat_mnem
	 * @param specID
	 * @return
	 * @throws SBException
	 * @throws IllegalStateException when called for a connected workspace
	 */

    public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, String donorString) throws SQLException, SBException {
		// Only unconnected workspaces import this way. A species ID that is already present must
		// match both the taxon builder and the genus builder, or import stops with SBException.
		// The category is applied to the genus builder first, so the genus comparison includes it.
		if (isConnected()) throw new IllegalStateException("Attempt to add Taxon to database");
		Taxon taxon = taxa.get(specID);
		if (taxon==null) {
			taxon = taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
			// The donor string is set only on a newly created taxon. An existing matching taxon
			// keeps its own.
			taxon.donorString = donorString;
		} else { // Check to see if it is the same taxon
			Category cat = taxa.getCategory(cat_mnem);
			if (cat!=null) {
				genBuilder.category(cat);
			}
			if (!taxon.equalsBuilder(txBuilder) || !taxon.getGenus().equalsBuilder(genBuilder, false)) {
				throw new SBException("Duplicate species IDs in workspace for: " + taxon.toString() + " and " +
						genBuilder.getName() + " " + txBuilder.getName());
			}
		}
    	return taxon;
    }

	/** Copy the linked taxon with the given species ID.
	 */
	public void copyLinkedTaxon(int specID) {
		taxa.copyLink(specID);
	}

	/** Adds a copy of the event to the event dictionary.
	 * @param evID
	 */
	public void copyLinkedEvent(int evID) {
		events.copyLink(evID);
	}

	  /****************************************************************************
  	 * return	taxon category with the specified mnemonic
  	 * @param mnem mnemonic
  	 * @return category
  	 */
  		public Category getCategory(String mnem) throws SQLException {
  			return taxa.getCategory(mnem);
  		}

  	  /****************************************************************************
  	 * Return the super category for the category in question
  	 */
    	public Category getSuperCat(String mnem) throws SQLException {
    		return taxa.getSuperCat(mnem);
    	}

/***************************************************************************************************************************************
 *  Overlay methods
 ***************************************************************************************************************************************/
	public Collection<Overlay> getOverlays() throws SQLException {
		// Overlays are loaded once on first use and then served from the cache.
		if (overlays==null) overlays = Overlay.loadAll(this);
		return overlays.values();
	}

	/**
	 * Get a overlay based on its ID
	 * @param ovrID
	 * @return	overlay
	 */
	public Overlay getOverlay(int ovrID) throws SQLException {
		if (overlays==null) overlays = Overlay.loadAll(this);
		return overlays.get(ovrID);
	}

	public Overlay getOverlay(String name) throws SQLException {
		if (overlays==null) overlays = Overlay.loadAll(this);
		for (Overlay overlay : overlays.values()) {
			if (overlay.getName().equalsIgnoreCase(name)) return overlay;
		}
		return null;
	}

	/**
	 * Add an overlay record to the hash map
	 */
	public void addOverlay(Overlay overlay) throws SBException, SQLException {
		if (overlays==null) overlays = Overlay.loadAll(this);
		// Overlay IDs must be unique. A clash throws, but only after put has already replaced the
		// old overlay in the map.
		if (overlays.put(overlay.getOvrID(), overlay) != null) {
			throw new SBException("Error putting new overlay: Over;lay ID already exists");
		}
	}

/***************************************************************************************************************************************
 *  Species Type methods
 ***************************************************************************************************************************************/
	public int getSpecType(char form, char growth) throws SQLException {
		return getSpecType(getSpecTypeStringv18(form, growth));
	}

	public int getAddSpecType(char form, char growth, String speciesType) throws SQLException, SBException {
		// Appends the given sub-type to the form/growth string with a "/" separator, unless that
		// string is empty. If the base string is "X" and speciesType is "Y", the lookup string is
		// "X/Y".
		String type = getSpecTypeStringv18(form, growth);
		if (speciesType!=null) {
			if (!type.isEmpty()) type += "/";
			type += speciesType;
		}
		return getAddSpecType(type);
	}

	/**
	 * Get a SpecType object based on its String value
	 * @param specType The string name of the submitted species type
	 * @return (int)specType
	 */
	public int getSpecType(String specType) throws SQLException {
		// Returns 0 for a blank name and -1 when no cached type matches, ignoring case. Callers
		// rely on the sign: getAddSpecType treats a negative value as "not present".
		if (specType == null || specType.length() == 0) return 0;
		if (specTypes==null) loadSpecTypes();
		Iterator<Integer> it = specTypes.keySet().iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			if (specTypes.get(key).equalsIgnoreCase(specType)) return key.intValue();
		}
		return -1;
	}

	/** Update the value of an existing species type
	 * @param ID int
	 * @param specType The new value of the specType
	 */
	public void updateSpecType(int ID, String specType) throws SQLException {
		if (specTypes==null) loadSpecTypes();
		String sql = "UPDATE " + DBTableName("speciestype") + " SET descr=" + SB.DBString(specType) + " WHERE spec_type_id=" + ID;
		try (Statement stmt = getDatabase().createStatement()) {
		    stmt.executeUpdate(modQuery(sql));
		}
		// The cache entry is replaced after the UPDATE succeeds. If the statement throws, the
		// cache keeps the old description.
		specTypes.remove(ID);
		specTypes.put(ID, specType);
	}

	/** Delete an existing species type from the SPECIESTYPE table
	 * @param specType String
	 */
	public void deleteSpecType(String specType) throws SQLException {
		if (specTypes==null) loadSpecTypes();
		// If the name is unknown, ID is -1. The DELETE then matches no row and the cache removal
		// changes nothing.
		int ID = getSpecType(specType);
		String sql = "DELETE FROM " + DBTableName("speciestype") + " WHERE spec_type_id=" + ID;
		Statement stmt = getDatabase().createStatement();
		stmt.executeUpdate(modQuery(sql));
		stmt.close();
		specTypes.remove(ID);
	}

	/** Clear out the species Types from the workspace. */
	public void clearSpecType() {
		specTypes = null;
	}

	/** Returns the usage counts of this existing species type
	 * @param specType String
	 * @return count of taxon occurrences and count from type panels
	 */
	public int[] getSpecTypeUsage(String specType) throws SQLException {
		int iType = getSpecType(specType);
		int [] nOccs = new int[2];
		// A blank name or an unknown one (0 or -1) returns {0, 0} without querying.
		if (iType<=0) return nOccs;
		try (Statement stmt = getDatabase().createStatement()) {
		    String sql = "SELECT count(spec_type_id) AS nocc FROM " + DBTableName("taxonocc") + " WHERE spec_type_id=" + iType;
		    ResultSet rs = stmt.executeQuery(modQuery(sql));
		    if (rs.next()) {
			    nOccs[0] = rs.getInt("nocc");
		    }
		    // Count of uses in type panels
		    sql = "SELECT count(panel_id) as nocc FROM " + DBTableName("CHTSPECTYPE") + " WHERE spec_type_id=" + iType + " GROUP BY panel_id";
		    rs = stmt.executeQuery(modQuery(sql));
		    if (rs.next()) {
			    nOccs[1] = rs.getInt("nocc");
		    }
		}
		return nOccs;
	}

	/**
	 * Iterator through the species types used in the workspace.
	 */
	public Iterator<String> getSpecTypeIterator() throws SQLException {
		if (specTypes==null) loadSpecTypes();
		return specTypes.values().iterator();
	}

	public String getSpecType(int typeID) throws SQLException {
		if (specTypes==null) loadSpecTypes();
		return specTypes.get(typeID);
	}

	public boolean useSampleTops() {
		return useSampleTops;
	}

	public boolean allowMultipleEnvSchemes() {
		return allowMultipleEnvSchemes;
	}

	public boolean allowCountryCase() {
		return allowCountryCase;
	}

	/**
	 * Adds a new speciesType to the workspace if it is not already present
	 * @param specType the String value for the new specType
	 * @return ID of the species type
	 */
	public int getAddSpecType(String specType) throws SQLException {
		int typeID = getSpecType(specType);
		// A negative ID means the type is not cached. A connected workspace takes the next ID from
		// the control table and inserts the row before caching it, so cache and table agree. An
		// empty or null name returns 0 from getSpecType and is never added.
		if (typeID<0 && isConnected()) {
			typeID = nextControl("speciestype", "spec_type_id");
			String sql = "INSERT INTO " + DBTableName("speciestype") + " (spec_type_id, descr) VALUES (" +
				typeID + "," + SB.DBString(specType) + ")";
			try (Statement stmt = connection.createStatement()) {
			    stmt.executeUpdate(modQuery(sql));
			}
			specTypes.put(typeID, specType);
		} else if (typeID<0) {
			// In an unconnected workspace the new ID is one more than the largest cached key. With
			// keys {0, 3, 7} the new type gets 8. The ID exists only in memory and is never
			// written to a table.
			int max = 0;
			Iterator<Integer> it = specTypes.keySet().iterator();
			while (it.hasNext()) {
				int i = it.next();
				if (i>max) max=i;
			}
			typeID = ++max;
			specTypes.put(typeID, specType);
		}
		return typeID;
	}

	/** Adds a species type from the given workspace to this unconnected workspace.
	 * @param db
	 * @param specType
	 */
	public void fillSpecType(SBdb db, int specType) throws SQLException {
		// Copies a species type name from another workspace into this unconnected one. An ID
		// already in the cache is left as it is. Load failures are rethrown unchecked because the
		// method's callers only expect SQLException from the other workspace.
		if (isConnected()) throw new IllegalStateException("Attempt to fill species type in connected workspace");
		if (specTypes==null) {
			try {
				loadSpecTypes();
			} catch (SQLException sql) {
				throw new RuntimeException("Unexpected SQL Exception", sql);
			}
		}
		if (specTypes.get(specType)==null) {
			specTypes.put(specType, db.getSpecType(specType));
		}
	}

	/** load the species types from the SPECIESTYPE table. Includes hard coded 0 -- no sub-type species Type
	 *
	 */
	private void loadSpecTypes() throws SQLException {
		specTypes = new HashMap<Integer, String>();
		if (isConnected()) {
			String sql = "SELECT spec_type_id, descr FROM " + DBTableName("speciestype");
			try (Statement stmt = connection.createStatement()) {
			    ResultSet rs = stmt.executeQuery(modQuery(sql));
			    while (rs.next()) {
				    specTypes.put(rs.getInt("spec_type_id"), rs.getString("descr"));
			    }
			    // Ensures the table itself also holds row 0. A missing row is inserted once on
			    // first load.
			    if (specTypes.get(0)==null) {
				    sql = "INSERT INTO " + DBTableName("speciestype") + " (spec_type_id, descr) VALUES (0," + SB.DBString("<no sub-type>") + ")";
				    stmt.executeUpdate(modQuery(sql));
			    }
			}
		}
		// ID 0 is always present in the cache, connected or not. getSpecType returns 0 for a null
		// or empty name, so the cache must always resolve it.
		specTypes.put(0, "<no sub-type>");
	}

	/** Load the log definitions into the workspace
	 *
	 */
	public Set<LogDef> getLogDefs() throws SQLException {
		if (logDef==null) {
			logDef = new HashMap<>();
		    // An unconnected workspace starts with no log definitions. It is filled only through
		    // fillLogDef.
		    if (isConnected()) LogDef.load(this, logDef);
		}
			return new HashSet<LogDef> (logDef.values());
	}

	/** Return a list of log definition abbreviations */
	public ArrayList<String> getLogDefAbrs() throws SQLException {
        getLogDefs();
        return new ArrayList<String>(logDef.keySet());
    }

	public LogDef getLogDef(String abr) throws SQLException {
		getLogDefs();
		// Log definitions are keyed in upper case, so lookup ignores the case of abr. A null abr
		// looks up the null key.
		return logDef.get(abr != null ? abr.toUpperCase() : null);
	}

	public void fillLogDef(LogDef toFill) throws SQLException {
		if (getLogDef(toFill.getAbr())==null) {
			LogDef newLD = new LogDef(toFill);
			logDef.put(newLD.getAbr(), newLD);
		}
	}

/***************************************************************************************************************************************
 *  Colour methods
 ***************************************************************************************************************************************/
	/** Gets the display colour from the database.
	 * @param abr String
	 * @return Color
	 */
	public Color getCatColour(String abr) throws SQLException {
		// The colour cache starts out empty. Unconnected workspaces only ever return colours that
		// were set through setCatColour.
		if(catColours==null) {
        	catColours = new HashMap<String, Color>();
        }
		Color colour = catColours.get(abr);
		if (colour == null && isConnected()) {
            try (Statement stmt = getDatabase().createStatement()) {
                // The column is compared in upper case while abr is passed as given. A lower-case
                // abr may therefore find no row.
                String sql = "SELECT red, green, blue FROM " + DBTableName("CATCOL") + " WHERE Ucase(abr)=" + SB.DBString(abr);
                ResultSet rs = stmt.executeQuery(modQuery(sql));
                if (rs.next()) {
                    int r = rs.getInt("red");
                    int g = rs.getInt("green");
                    int b = rs.getInt("blue");
                    colour = new Color(r, g, b);
                    // Only colours found in the table are cached. A miss queries the table again
                    // on every call.
                    catColours.put(abr, colour);
                }
            }
		}
		return colour;
	}

	/** Gets the display colour from the database, or the default colour if none is found.
	 * @param abr String
	 * @return Color
	 */
	public Color getCatColour(String abr, Color defaultColor) throws SQLException {
		Color color = getCatColour(abr);
		if (color==null) color = defaultColor;
		return color;
	}

	/**
     * put the colour into the database, the cache and notify anyone who keeps a map of colours in use
     * @param abr String
	 * @param colour Color
	 */
    public void setCatColour(String abr, Color colour) throws SQLException {
    	if (catColours==null) {
        	catColours = new HashMap<String, Color>();
        }
        // This compares by reference, so an equal Color in a different object is still stored and
        // observers are still notified.
        if (catColours.get(abr) == colour) return;
        // Store new colour and update the cache
        Category.storeColour(this, colour, abr);
        catColours.remove(abr);
        catColours.put(abr, colour);
        // Keeps the cached Category's colour in step with the stored one before observers are
        // told. Observers receive the new Color as the argument.
        if (getCategory(abr)!=null) {
        	getCategory(abr).setColour(colour);
        }
        setChanged();
        notifyObservers(colour);
    }

/***************************************************************************************************************************************
 *  Taxon group set and taxon group methods
 ***************************************************************************************************************************************/
	public TxGroupSet getTxGroupSet(int setID) throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);
		return sets.get(setID);
	}

	public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);

		return sets.values();
	}

	public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);
		LinkedList<TxGroupSet> list = new LinkedList<>(sets.values());
		Collections.sort(list); // Uses comparable - returns list in natural order
		return list;
	}

	/** Method to filter (optionally) on project, to include global sets (projID = 0)
	 * @param projID
	 * @param includeGlobal
	 * @return
	 */
	public List<TxGroupSet> getTxGroupSets(int projID, boolean includeGlobal) throws SQLException {
		List<TxGroupSet> list = new LinkedList<>();
		for (TxGroupSet set : getTxGroupSets()) {
			if (set.getProjID()==projID) {
				list.add(set);
			} else if (set.getProjID()==0 && includeGlobal) {
				list.add(set);
			}
		}
		return list;
	}

	// Get a set based on its name and projID
	public TxGroupSet getTxGroupSet(String name, Integer projID) throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);
		for (TxGroupSet set : sets.values()) {
			// A null projID matches a set of that name in any project. Otherwise the set must be
			// global or belong to the given project.
			if (set.getName().equalsIgnoreCase(name) && (projID==null || set.getProjID()==0 || set.getProjID()==projID)) {
				return set;
			}
		}
		return null;
	}

	public Collection<TxGroupSet> getTxGroupSets(TxGroup member) throws SQLException {
		List<TxGroupSet> list = new LinkedList<>();
		// Each set's groups are loaded so membership can be tested. This may trigger a table read
		// for every set.
		for (TxGroupSet set : getTxGroupSets()) {	// Loads sets from table
			set.loadGroups();
			if (set.isGroupMember(member.getID())) {
				list.add(set);
			}
		}
		return list;
	}

	/**
	 * Add a new GroupSet based on a collection of groups and a name.
	 * @param name
	 * @param descr
	 * @param projID
	 * @param groups
	 * @param isOrdered
	 * @return
	 */
	public TxGroupSet addTxGroupSet(String name, String descr, int projID, Collection<TxGroup> groups, boolean isOrdered)
			throws SQLException, SBException, SBPermissionException {
		LinkedHashSet<Integer> groupIDs = new LinkedHashSet<>();
		for (TxGroup group : groups) {
			groupIDs.add(group.getID());
		}
		return addTxGroupSet(name, descr, projID, groupIDs, isOrdered);
	}

	/** Add a new GroupSet based on a set of group IDs and a name. */
	public TxGroupSet addTxGroupSet(String name, String descr, int projID, LinkedHashSet<Integer> groupIDs, boolean isOrdered)
			throws SQLException, SBException, SBPermissionException {
		// Set names must be unique within the project, including global sets (projID 0) and
		// ignoring case.
		if (getTxGroupSet(name, projID) != null) {
			throw new SBException("Set: " + name + " already exists in project");
		}
		int setID;
		if (isConnected()) {
			setID = nextControl("GROUPSET", "GRPSET_ID");
		} else {
			// Unconnected workspaces number new sets as one more than the largest cached set ID.
			// This relies on sets having been loaded before this branch runs.
			int maxID = 0;
			for (TxGroupSet s : sets.values()) {
				if (s.getID() > maxID) {
					maxID = s.getID();
				}
			}
			setID = ++maxID;
		}

		TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID, projID, descr, isOrdered);
		// Ensures the set cache is loaded before the new set is added, so a later lazy load does
		// not overwrite it.
		getTxGroupSets();
		sets.put(setID, set);
		setChanged();
		return set;
	}

	// Delete a set, remove it from the cache and record the deletion in the audit trail
	public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBPermissionException {
		// The description is built before the deletion so it can still read the set's name, ID and
		// group count.
		String action = "DELETE " + set.getName() + " [" + set.getID() + "] (size: " + set.getGroups().size() + ")";
		set.delete();
		sets.remove(set.getID());
		updateAuditTrail("TXGROUPSET", action);
	}

	public TxGroup getTxGroup(int groupID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		return txGroups.get(groupID);
	}

	public TxGroup getTxGroup(String name) throws SQLException {
		return getTxGroup(name, null);
	}

	public TxGroup getTxGroup(String name, Integer projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name) && (projID==null || group.getProjID() == 0 ||
					group.getProjID() == projID)) {
				return group;
			}
		}
		return null;
	}

	public String isTxGroupNameAllowed(String name, int projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<>();
			if (isConnected()) TxGroup.load(this, txGroups);
        }
		for (TxGroup group : txGroups.values()) {
			// projID 0 treats a same-named group in any project as a clash. A non-null result is
			// the message to show, and null means the name is allowed.
			if (group.getName().equalsIgnoreCase(name) && (projID==0 || group.getProjID() == 0 ||
					group.getProjID() == projID)) {
				if (group.getProjID() > 0) {
					return "A group of this name exists in project " + getProject(group.getProjID()).getName();
				} else {
					return "A global group of this name already exists";
				}
			}
		}
		return null;
	}

	/** Return all of the species (taxa) in the group including genera in the group and taxa of those genera.
	 *
	 * @param group
	 * @return
	 */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
		return getTxGroupTaxa(group, true);
	}

	/** Return all of the species (taxa) in the group, optionally including taxa of genera in the group.
	 *
	 * @param group
	 * @return species (taxa) in the specified group; if includeGenera is false, taxa whose genus is in the group are left out
	 */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group, boolean includeGenera) throws SQLException {
		group.load();
		boolean reloaded = false;
		TreeSet<Taxon> set = new TreeSet<>();
// Collects the group's taxa, reloading the group from its table once if any species ID has no
// taxon in the workspace. The set is cleared before retrying so no taxa from the stale ID list
// survive. A second miss after the forced reload throws IllegalStateException, so the loop runs at
// most twice.
reload:	for(;;) {
			for (Integer i : group.getSpecIDs()) {
				Taxon t = getTaxon(i);
				if (t==null) {
					if (!reloaded) {
						group.load(true); // forces reload from table
						set.clear();
						reloaded = true;
						continue reload;
					} else {
						throw new IllegalStateException("Attempt to load null taxon from specID: " + i +
								" in getTxGroupTaxa");
					}
				}
                set.add(t);
            }
			break;
		}
		// When genera are excluded, taxa whose genus ID is listed in the group are removed here.
		// Species IDs that were added to the group directly are dropped as well if their genus is
		// also a group member.
		if (!includeGenera) {
			Set<Integer> genIDs = group.getGenIDs();
			for (Iterator<Taxon> it = set.iterator(); it.hasNext(); ) {
				Taxon taxon = it.next();
				if (genIDs.contains(taxon.getGenID())) it.remove();
			}
		}
		return set;
	}

	public Collection<Genus> getTxGroupGenera(TxGroup group) throws SQLException {
		group.load();
        TreeSet<Genus> set = new TreeSet<Genus>();
		for (Integer i : group.getGenIDs()) {
			set.add(taxa.getGenus(i));
        }
		return set;
	}

	Genus getGenus(int genID) throws SQLException {
		return taxa.getGenus(genID);
	}

	/**
	 * Adds to the group every taxon found in the well for this discipline and analyst, across all
	 * depths.
	 */
	public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst)
			throws SQLException, SBException, SBPermissionException {
		List<Taxon> toAdd = new LinkedList<>();
		List<Integer> wellTaxa = getWellSpecIDs(well, discID, analyst, null, null);
		Iterator<Integer> it = wellTaxa.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			// Collects only well taxa the group lacks, so addTaxa is called once, and only when
			// there is something to add.
			if (!group.isMember(specID, 0)) {
				toAdd.add(getTaxon(specID));
			}
		}
		if (toAdd.size() > 0) {
			group.addTaxa(toAdd);
		}
	}

	
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst) throws SQLException, SBException{
		return getWellTaxa(well, discID, analyst, null, null);
	}

	/**
	 * Get a list of the taxa occurring in this well, for the specified discipline and
	 * analyst. Taxa occurring only above topDepth and/or only below baseDepth are ignored.
	 * In Sample terms, the topSample top must at or below topDepth, and the baseSample
	 * base must be at or above bottomDepth.
	 * 
	 * @param discID -- db key for discipline we're selecting for
	 * @param analyst -- if null, we take taxa from any analysis made, of any analyst
	 * @param topSample -- top sample to limit taxon search in this well (null => no limit at top of core)
	 * @param baseSample -- base sample to limit taxon search in this well (null => no limit at base of core)
	 * @return -- List of Taxon objects
	 * @throws SQLException
	 * @throws SBException
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst,
								 Sample topSample, Sample baseSample)
									throws SQLException, SBException {		
		List<Taxon> wellTaxa = new LinkedList<>();
		List<Integer> wellSpecID = getWellSpecIDs(well, discID, analyst, topSample, baseSample);
		Iterator<Integer> it = wellSpecID.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			wellTaxa.add(getTaxon(specID));
		}
		return wellTaxa;
	}

	
	/**
	 * Passes the group to each loaded set that contains it. The group may be null if it is no
	 * longer cached. Sets that are not loaded are skipped.
	 */
	void notifyTxGroupUpdate(int updatedGrpID) {
		if (txGroups == null) {
			return;
		}
		TxGroup updated = txGroups.get(updatedGrpID);
		if (sets == null) {
			return;
		}
		for (TxGroupSet set : sets.values()) {
			if (set.isLoaded() && set.isGroupMember(updatedGrpID)) {
				set.groupUpdated(updated);
 			}
		}
	}

	
	public List<Taxon> getTaxaWithImages() throws SQLException {
		String sql = "SELECT distinct(spec_id) FROM "+DBTableName("TXIMAGE");
		Statement stmt = getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			List<Taxon> imageTaxa = new LinkedList<Taxon>();
			while(rs.next()) {
				int specID = rs.getInt("spec_id");
				imageTaxa.add(getTaxon(specID));
			}
			// Loose images on coreplots
			sql = "SELECT distinct(spec_id) FROM "+DBTableName("TAXONOCC")+" WHERE image_set_id IS NOT NULL";
			// Running the second query on the same statement closes the first result set, which
			// has already been fully read by this point.
			ResultSet rs2 = stmt.executeQuery(modQuery(sql));
			while(rs2.next()) {
				int specID = rs2.getInt("spec_id");
				Taxon t = getTaxon(specID);
				// The second query covers occurrences that carry image sets. The contains check
				// keeps a taxon that appears in both queries from being listed twice, but this
				// relies on Taxon equality.
				if (!imageTaxa.contains(t)) {
					imageTaxa.add(t);
				}
			}
			return imageTaxa;
		}
		finally {
			stmt.close();
		}
	}

	
	/**
	 * Generate and execute a query to get all of the species in a given well,
	 * optionally limiting the list to taxa occurring above a top sample and/or
	 * below a base sample. The species returned are limited to the desired
	 * discipline and analyst. The List returned contains Integers, these being
	 * the Spec IDs of the Taxa occurring in the well.
	 * @param well -- the desired well
	 * @param discID -- single-char database key of the discipline of interest
	 * @param analyst -- Analyst abbreviation. If the well has multiple analyses, data will be
	 *  		retrieved for this analyst, unless this parameter is null or empty.
	 *  		If null, the data will all be retrieved, regardless of analysis.
	 * @param topSample -- top limit on samples where species will be found in this well
	 * 			(null == no limit) 
	 * @param baseSample -- base limit for samples where species will be found in this well
	 * 			(null == no limit)
	 * @return -- List of Integer objects representing the Spec IDs of the taxa found in this well
	 * @throws SQLException
	 * @throws SBException
	 */
	private List<Integer> getWellSpecIDs(Well well, char discID, String analyst,
									Sample topSample, Sample baseSample)
											throws SQLException, SBException { 
	
		// Builds the query by string concatenation, so only ids, depths and values passed through
		// SB.DBChar or getUserID go into it. The SAMPLES table is joined only when a depth limit
		// is given, so an unlimited search avoids the extra join.
		String sql = "SELECT distinct(spec_id) FROM "+DBTableName("TAXONOCC")+" f, "
											+DBTableName("ANALY_HDR")+" h";
		if (topSample != null || baseSample != null) {
			sql += ","+DBTableName("SAMPLES")+" s";
		}
		sql += " WHERE f.well_id="+well.getWellID();
		sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id="+SB.DBChar(discID);
		// An empty analyst string is treated the same as null, so taxa from every analysis of the
		// discipline are returned.
		if (analyst != null && analyst.length() > 0) {
			sql += " AND h.analyst="+getUserID(analyst);
		}
		if (topSample != null || baseSample != null) {
			sql += " AND s.samp_id=f.samp_id AND s.well_id=f.well_id ";
		}

		// useSampleTops picks which sample edge is compared. When false, a sample counts as inside
		// the range by its base depth. For example, with topSample at depth 100, a sample spanning
		// 95 to 102 is kept, because its base of 102 is at least 100.
		if (topSample != null) {
			if (useSampleTops) {
				sql += " AND s.top_depth >="+topSample.getDepth();
			} else {
				sql += " AND s.base_depth >="+topSample.getDepth();
			}
		}
		if (baseSample != null) {
			if (useSampleTops) {
				sql += " AND s.top_depth <="+baseSample.getDepth();
			} else {
				sql += " AND s.base_depth <="+baseSample.getDepth();
			}
		}
	    // The statement is closed on leaving the block, so the whole result set is read into the
	    // list before returning.
	    try (Statement stmt = getDatabase().createStatement()) {
		    ResultSet rs = stmt.executeQuery(modQuery(sql));
		    
		    List<Integer> wellTaxa = new LinkedList<Integer>();
			while(rs.next()) {
				int specID = rs.getInt("spec_id");
				wellTaxa.add(specID);
			}
			return wellTaxa;
	    }
	}

	
	public void deleteTxGroup(TxGroup group) throws SQLException, SBPermissionException, SBException {
		// The audit text is built before delete, while the name and size still describe the group.
		String audit = "DELETE "+group.getName()+" ["+group.getID()+"] (size: "+group.getSize()+")";
		group.delete();
		txGroups.remove(group.getID());
		updateAuditTrail("TXGROUP", audit);
		setChanged();
		notifyObservers(group);
	}

		
	/**
	 * Copy a tx group from the workspace to a database. A new tx group 
	 * object is created in the target database, and a cross reference
	 * is made between the 2 versions of the tx group.
	 * 
	 * @param ws -- the workspace from which we're copying the tx group
	 * @param wsGroup -- this is the tx group to copy 
	 * @param dbProjID -- destination project ID
	 * @return -- newly copied TxGroup object
	 * @throws SQLException
	 * @throws SBException
	 * @throws SBPermissionException
	 */
	public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup, int dbProjID) throws SQLException, SBException, SBPermissionException {
		TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup, dbProjID);
		// Links the workspace group to its new database copy, then refreshes its status, before
		// the copy is cached and announced.
		wsGroup.setLink(dbGroup);
		wsGroup.updateStatus();
		putTxGroup(dbGroup);
		setChanged();
		notifyObservers(dbGroup);
		return dbGroup;
	}

	
	/**
	 * Create a new tx group object with the specified name. If groupID is not positive,
	 * a new key is assigned for the group.
	 * @param name -- name of the new tx group. This is checked to ensure that
	 * the new name is not already in use.
	 * @return -- TxGroup object just created
	 * @throws SQLException
	 * @throws SBException if name is already in use.
	 */
	public TxGroup addTxGroup(String name, String abr, int groupID, int projID) throws SQLException, SBException, SBPermissionException {
		// A non-null result means the name clashes within the project.
		if (isTxGroupNameAllowed(name, projID) != null) {
			throw new SBException("Group name '"+name+"' already in use");
		}
		int ID;
		// A positive groupID is used as given. Otherwise the id comes from the database control
		// when connected, or from the workspace counter when not.
		if (groupID > 0) {
			ID = groupID;
		} else if (isConnected()) {
			ID = TxGroup.nextControl(this);
		} else {
			ID = nextTxGroupID();
		}

		TxGroup group = new TxGroup(this, name, abr, ID, projID);
		putTxGroup(group);
		setChanged();
		notifyObservers(group);
		return group;
	}

	
	private void putTxGroup(TxGroup group) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
		}
		txGroups.put(group.getID(), group);
	}

	
	/**
	 * Get all the TxGroup members that exist for this database/workspace
	 * @return -- Collection of TxGroup objects.
	 * @throws SQLException
	 */
	public Collection<TxGroup> getTxGroups() throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()){
				TxGroup.load(this, txGroups);
			}
		}
		return txGroups.values();
	}

	
	public Collection<TxGroup> getTxGroups(Integer projID, boolean includeGlobal) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()){
				TxGroup.load(this, txGroups);
			}
		}
		if (projID == null) {
			return txGroups.values();
		} else {
			List<TxGroup> list = new LinkedList<TxGroup>();
			for (TxGroup group : txGroups.values()) {
				// projID is unboxed for the comparison. Project 0 marks a global group, and global
				// groups are included only on request.
				if (group.getProjID() == projID) {
					list.add(group);
				} else if (group.getProjID() == 0 && includeGlobal) {
					list.add(group);
				}
			}
			return list;
		}
	}

	
	public List<TxGroup> getTxGroupsSorted() throws SQLException {
		List<TxGroup> groups = new LinkedList<TxGroup>(getTxGroups());
		Collections.sort(groups);
		return groups;
	}

	
	HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
		if (interpHdrs == null){
			loadInterps();
		}
		return interpHdrs;
	}

	
	public List<EnvScheme> getEnvSchemes() throws SQLException {
		if (envSchemes == null) {
			envSchemes = new HashMap<Integer, EnvScheme>();
			if (isConnected()){
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		List<EnvScheme> list = new LinkedList<EnvScheme>(envSchemes.values());
		Collections.sort(list);
		return list;
	}

	
	/**
	 * Loads the cache first, so the name check covers every known scheme. Names must be unique,
	 * compared case-sensitively.
	 */
	public void addEnvScheme(EnvScheme scheme) throws SBException, SQLException, SBPermissionException {
		getEnvSchemes();
		for (EnvScheme e : this.envSchemes.values()) {
			if (e.getName().equals(scheme.getName())) {
				throw new SBException("New scheme name is not unique");
			}
		}
		if (isConnected()) {
			scheme.store();
		}
		this.envSchemes.put(scheme.getID(), scheme);
		setChanged();
		notifyObservers(scheme);
	}

	
	/**
	 * Does nothing until the env schemes have been loaded once. The caller owns the statement and
	 * must close it.
	 */
	void refreshEnvSchemes(Statement stmt) throws SQLException, SBException {
		if (envSchemes != null) {
			String sql = "SELECT envsch_id,updated ";
			sql += " FROM "+DBTableName("env_sch");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			// Only the last changed scheme is passed to observers, even when several were added,
			// reloaded or removed.
			EnvScheme notifier = null;
			HashSet<Integer> keys = new HashSet<Integer>(); 
			while (rs.next()) {
				int key = rs.getInt("envsch_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (EnvScheme a : envSchemes.values()) {
					// Matches by id, then reloads in place only when the database timestamp is
					// strictly later than the cached one. A null timestamp never triggers a
					// reload.
					if (a.getID() == key) { // exists in db and ws
						found = true;
						if (time != null && time.after(a.getUpdated())) {
							EnvScheme.load(this, key, a);
							notifier = a;
						}
						break;
					}
				}
				// exists in db but not ws
				if (!found) {
					notifier = EnvScheme.load(this, key, null);
					envSchemes.put(notifier.getID(), notifier);
				}
			}
			// If the database has no fewer keys than the cache, every cached id was seen, so the
			// removal pass is skipped. This holds only while cached ids are unique, which the
			// id-keyed map guarantees.
			if (keys.size() < envSchemes.size()) {
				// some in ws do not exist in db, so remove from ws collection
				Iterator<EnvScheme> it = envSchemes.values().iterator();
				while(it.hasNext()) {
					EnvScheme a = it.next();
					if (!keys.contains(a.getID())) {
						it.remove();
						notifier = a;
					}
				}
			}
			if (notifier != null) {
				setChanged();
				notifyObservers(notifier);
			}
		}

	}

	
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	
	/**
	 * An empty string caches "no folder", so the preference is read at most once per instance.
	 * Callers always get null rather than an empty path.
	 */
	public String getImageFolder() throws SQLException {
		if (imageFolder == null) {
			if (isConnected()) {
				imageFolder = getDatabasePref("imagefolder");
				if (imageFolder == null) {
					imageFolder = "";
				}
			} else {
				imageFolder = "";
			}
		}
		return !imageFolder.isEmpty() ? imageFolder : null;
	}

	
	public SBImage getImage(int imageID) throws SQLException {
		SBImage image;
		if ((image = images.get(imageID))==null) {
			image = new SBImage(this, imageID);
			images.put(imageID, image);
		}
		return image;
	}

	/**
	 * When the image is not in the cache, a new SBImage is built for the id so it can still be
	 * deleted.
	 */
	public void deleteImage(int imageID) throws SQLException, SBException {
		SBImage image;
		if ((image = images.get(imageID)) == null) {
			image = new SBImage(this, imageID);
		}
		if (image != null) {
			image.delete();
			images.remove(imageID);
		}
	}

	
	void putImage(SBImage image) {
		images.put(image.getImageID(), image);
	}

	
	public void clearImageCache() {
		images.clear();
	}

	
	public List<AbnScheme> getAbnSchemes() throws SQLException {
		if (abnSchemes == null) {
			abnSchemes = new LinkedList<AbnScheme>();
			if (isConnected()){
				AbnScheme.loadAll(this, abnSchemes);
			}
		}
		return abnSchemes;
	}

	
	public void addAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException {
		getAbnSchemes();
		if (isConnected()) {
			scheme.store(this);
		}
		// Stored first when connected, then added and re-sorted, so the list stays ordered.
		this.abnSchemes.add(scheme);
		Collections.sort(this.abnSchemes);
	}

	
	/**
	 * Keeps the cached abundance schemes in line with the database. A scheme that exists only in
	 * the database is not added here; it only marks the cache changed. Observers are marked
	 * changed but never notified from this method.
	 */
	void refreshAbnSchemes(Statement stmt) throws SQLException, SBException {
		if (abnSchemes != null) {
			String sql = "SELECT scheme_id,updated ";
			sql += " FROM "+DBTableName("abnschme");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			boolean doNotify = false;
			HashSet<Integer> keys = new HashSet<Integer>(); 
			while (rs.next()) {
				int key = rs.getInt("scheme_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (AbnScheme a : abnSchemes) {
					if (a.getID() == key) { // exists in db and ws
						found = true;
						// Builds a fresh scheme from the database and copies it into the cached
						// object, so existing references to that object see the new data.
						if (time != null && time.after(a.getUpdated())) {
							AbnScheme scheme = new AbnScheme(this, key);
							a.copy(scheme);
							doNotify = true;
						}
						break;
					}
				}
				if (!found) {
					doNotify = true;
				}
			}
			// The same count shortcut as for env schemes. A list does not enforce unique ids, so
			// duplicate ids in it could trigger the removal pass even when nothing is gone.
			if (keys.size() < abnSchemes.size()) {
				// some in ws do not exist in db, so remove from ws collection
				Iterator<AbnScheme> it = abnSchemes.iterator();
				while(it.hasNext()) {
					AbnScheme a = it.next();
					if (!keys.contains(a.getID())) {
						it.remove();
						doNotify = true;
					}
				}
			}
			if (doNotify) {
				setChanged();
			}
		}

	}

	
	public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
		scheme.deleteEntries();
		scheme.delete();
		envSchemes.remove(scheme.getID());
		updateAuditTrail("ENVSCH", "DELETE "+scheme.getName()+" ["+scheme.getID()+"]");
	}

	
	/**
	 * Delete this igd scheme from the database (when connected) and from the cached
	 * scheme collection for its igd type.
	 * @param scheme
	 * @throws SQLException
	 * @throws SBException 
	 */
	public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (isConnected()) {
			scheme.delete();
			String action = "DELETE "+scheme.getName()+" ["+scheme.getID()+"] (type: "+IGDInterval.getIGDName(scheme.getIGDType())+")"; 
			updateAuditTrail("IGDSCH", action);
		}
		switch (scheme.getIGDType()) {
			case 2: lstratSchemes.remove(scheme.getID()); break;
			case 3: chronoSchemes.remove(scheme.getID()); break;
			case 4: biozoneSchemes.remove(scheme.getID()); break;
			case 10: sequenceSchemes.remove(scheme.getID()); break;
			case 26: magnetoSchemes.remove(scheme.getID()); break;
			default: throw new IllegalArgumentException("Cannot remove scheme, unknown IGD type: "+scheme.getIGDType());
			
		}
		setChanged();
		notifyObservers(scheme);
	}

	public IGDScheme addIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (scheme.getSchID() <= 0) {
			throw new IllegalArgumentException("Attempt to add scheme with ID "+scheme.getSchID());
		}
		
		// Loads the collection for this type, so the map for that type is non-null before the put.
		getIGDSchemes(scheme.getIGDType());  // load if not already
		switch (scheme.getIGDType()) {
			case 2: lstratSchemes.put(scheme.getID(), scheme); break;
			case 3: chronoSchemes.put(scheme.getID(), scheme); break;
			case 4: biozoneSchemes.put(scheme.getID(), scheme); break;
			case 10: sequenceSchemes.put(scheme.getID(), scheme); break;
			case 26: magnetoSchemes.put(scheme.getID(), scheme); break;
			default: 
				throw new SBException("Cannot add new scheme '"+scheme.toString()+"', unknown IGD type: "+scheme.getIGDType());
			
		}
		setChanged();
		notifyObservers(scheme);
		return scheme;
	}

	
	public IGDScheme addIGDScheme(int igdType, String name) throws SQLException, SBException {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to add workspace scheme to a connected database.");
		}
		// Workspace-only id assignment. Note that findMaxID may read maps that were never loaded,
		// which could still be null.
		int schID = 1;
		schID = findMaxID(schID, chronoSchemes);
		schID = findMaxID(schID, lstratSchemes);
		schID = findMaxID(schID, biozoneSchemes);
		schID = findMaxID(schID, sequenceSchemes);
		schID = findMaxID(schID, magnetoSchemes);

		// biozone (4) schemes get a discipline, sequence (10) schemes a sequence type
		IGDScheme scheme = new IGDScheme(this, igdType, name,
				igdType == 4 ? Discipline.MICRO : null,
						igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);
		scheme.setSchID(schID);
		return addIGDScheme(scheme);
	}

	
	/**
	 * After the merge, any analyst header in any well that still points to the donor is repointed
	 * to the target.
	 */
	public void mergeAbnScheme(AbnScheme target, AbnScheme donor) throws SQLException, SBException, SBPermissionException {
		target.merge(donor);
		this.abnSchemes.remove(donor);
		Iterator<Well> it = this.getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			Iterator<AnalystHeader> itra = well.getAnalystHeaderIterator();
			while (itra.hasNext()) {
				AnalystHeader h = itra.next();
				if (h.getAbnSchID() == donor.getID()) {
					h.replaceAbnScheme(target.getID());
				}
			}
		}
		updateAuditTrail("ABNSCHEME", "MERGE "+donor+" ["+donor.getID()+"] with "+target+" ["+target.getID()+"]");
	}

	public Collection<SynonymScheme> getSynSchemes() throws SQLException {
		if (synSch == null) {
			synSch = SynonymScheme.getSchemes(this);
		}
		return synSch.values();
	}

	
	/**
	 * Loads all synonym schemes on first use. Returns null for an unknown id.
	 */
	public SynonymScheme getSynSch(int schID) throws SQLException {
		if (synSch == null) {
			synSch = SynonymScheme.getSchemes(this);
		}
		return synSch.get(schID);
	}

	
	/**
	 * Get the default AbnScheme for this database or workspace.
	 * @return
	 * @throws SQLException 
	 */
	public AbnScheme getDefaultAbnScheme() throws SQLException {
		getAbnSchemes();
		AbnScheme abnScheme = AbnScheme.getDefault(this, abnSchemes);
		return abnScheme;
	}

	
	
	/**
	 * Get the AbnScheme with this db key
	 * @return -- AbnScheme with key==abnSchID
	 * @throws SQLException 
	 */
	public AbnScheme getAbnScheme(int abnSchID, boolean load) throws SQLException {
		getAbnSchemes(); // ensures abnSchemes!=null
		// When load is true, all schemes are reloaded into the existing list before the search.
		// Returns null if no scheme has the id.
		if (load) {
			AbnScheme.loadAll(this, abnSchemes);
		}
		for (AbnScheme abnScheme : this.abnSchemes) {
			if (abnScheme.getID() == abnSchID) {
				return abnScheme;
			}
		}
		return null;
	}

	/**
	 * Get the AbnScheme in use by the well for this analysis
	 * @param well
	 * @param analyID
	 * @param useDefault -- if true, use default abn scheme if no specific ID for the well
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public AbnScheme getAbnScheme(Well well, int analyID, boolean useDefault) throws SQLException, SBException {
		// The analysis header is looked up first. If it exists, its scheme id is used, and the
		// default is used only when the header is missing.
		AnalystHeader header = well.getAnalystHeader(analyID, true);
		if (header != null) {
			return getAbnScheme(header.getAbnSchID(), true);
		} else if (useDefault){
			return getDefaultAbnScheme();
		} else {
			return null;
		}
	}

	public LinkedList<TaxonWellImage> getTaxonImages(Taxon taxon) throws SQLException, SBException {
		LinkedList<TaxonWellImage> list = new LinkedList<>();
		if (this.isConnected()) {
			try (Statement stmt = getDatabase().createStatement()) {
				// Images attached to the taxon itself first, then those from taxon occurrences
				ResultSet rs;
				String sql = "SELECT image_set_id, type FROM " + DBTableName("TXIMAGE") + " WHERE spec_id="
						+ taxon.getSpecID() + " ORDER BY type DESC";
				rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					int imageSetID = rs.getInt("image_set_id");
					TaxonWellImage item = new TaxonWellImage();
					item.well = null;
					item.sample = null;
					item.smpdtl = null;
					item.imageSet = new ImageSet(this, imageSetID);
					item.isType = (SB.getDBChar(rs, "type") == 'Y');
					list.add(item);
				}
				sql = "SELECT well_id,samp_id,analy_id,image_set_id FROM " + DBTableName("TAXONOCC")
						+ " WHERE spec_id=" + taxon.getSpecID() + " AND image_set_id IS NOT NULL";
				rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					int wellID = rs.getInt("well_id");
					int sampID = rs.getInt("samp_id");
					int analyID = rs.getInt("analy_id");
					int imageSetID = rs.getInt("image_set_id");
					TaxonWellImage item = new TaxonWellImage();
					item.well = getWell(wellID);
					// Uses the well's loaded samples when present, so a second copy of the sample
					// is not loaded from the database.
					if (item.well.hasSamplesLoaded()) {
						item.sample = item.well.getSample(sampID);
					} else {
						item.sample = Sample.load(this, wellID, sampID, item.well.getSectionType(), null);
					}
					item.smpdtl = item.sample.getSmpdtl(analyID);
					// An analysis not found in the sample gets a fresh Smpdtl built from the
					// well's analyst header, so callers never see a null smpdtl.
					if (item.smpdtl == null) {
						item.smpdtl = new Smpdtl(this, wellID, item.sample,
								item.well.getAnalystHeader(analyID, true));
					}
					item.imageSet = new ImageSet(this, imageSetID);
					// If this imageSet is already there, don't add another
					// record
					for (TaxonWellImage twi : list) {
						// A taxon-level row with the same image set is replaced by the occurrence
						// row, which carries well, sample and analysis; the type flag is carried
						// over so it is not lost.
						if (twi.imageSet.getID() != item.imageSet.getID()) {
							continue;
						}
						// Make sure isType is set to 'Y'
						if (twi.isType) {
							item.isType = true;
						}
						// Removing inside the for-each is allowed only because the loop breaks
						// right after; continuing would throw ConcurrentModificationException.
						list.remove(twi);
						break;
					}
					list.add(item);
				}
			}
			// Images not tied to any occurrence are appended last and always flagged as type
			// images.
			ImageSet unreferenced = taxon.getUnreferencedImages();
			if (unreferenced != null && unreferenced.getSize(false) > 0) {
				TaxonWellImage item = new TaxonWellImage();
				item.imageSet = unreferenced;
				item.isType = true;
				list.add(item);
			}
		} else {
			if (taxon.getWsImageSets() != null) {
				for (ImageSet set : taxon.getWsImageSets()) {
					TaxonWellImage item = new TaxonWellImage();
					item.well = null;
					item.sample = null;
					item.smpdtl = null;
					item.imageSet = set;
					list.add(item);
				}
			}
			Iterator<Well> itWell = this.getWellIterator();
			while (itWell.hasNext()) {
				Well well = itWell.next();
				for (Sample sample : well.getSamples()) {
					for (Iterator<Smpdtl> smpdtlIterator = sample.getAnalyses().iterator(); smpdtlIterator.hasNext();) {
						Smpdtl smpdtl = smpdtlIterator.next();
						if (smpdtl.hasSpecies(taxon.getSpecID())) {
							for (Iterator<TaxonOcc> it = smpdtl.getOccurIterator(); it.hasNext();) {
								TaxonOcc occ = it.next();
								if (occ.getSpecID() == taxon.getSpecID() && occ.getImageSet() != null
										&& occ.getImageSet().getSize() > 0) {
									TaxonWellImage item = new TaxonWellImage();
									item.well = well;
									item.sample = sample;
									item.smpdtl = smpdtl;
									item.imageSet = occ.getImageSet();
									list.add(item);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	public void deleteAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException {
		scheme.delete();
		abnSchemes.remove(scheme);
		this.updateAuditTrail("ABNSCHEME", "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
	}

	// SBEvent methods -------------

	public boolean hasEvents() {
		return events.hasEvents();
	}

	public SBEvent getSBEvent(int evID) throws SQLException {
		return events.getEvent(evID);
	}

	public SBEvent getSBEvent(String evName) throws SQLException, SBException {
		return events.getEvent(evName, 0, null, null);
	}

	public SBEvent getSBEvent(String evName, boolean single) throws SQLException {
		return events.getEvent(evName, 0, single, null);
	}

	public SBEvent getSBEventGenerate(int specID) throws SQLException {
		SBEvent event = events.getEvent(null, specID, false, true);
		if (event != null && event.isGenerate()) {
			return event;
		}
		return null;
	}

	public List<SBEvent> getSBEvents(int specID) throws SQLException {
		try {
			return getSBEvents(specID, 0);
		} catch (SBException e) {
			// getSBEvents(specID, 0) skips the synonym lookup, so the checked exception is not
			// expected here.
			throw new IllegalStateException("This should never be thrown", e);
		}
	}

	public List<SBEvent> getSBEvents(int specID, int synschID) throws SQLException, SBException {
		// With a synonym scheme, events of the preferred taxon come first, then those of the taxon
		// itself; without a preferred term only the taxon's own events are returned.
		if (synschID > 0) {
			Taxon preferred = getPreferredTerm(synschID, specID);
			if (preferred != null) {
				List<SBEvent> list = new ArrayList<SBEvent>();
				list.addAll(events.getEvents(preferred.getSpecID()));
				list.addAll(events.getEvents(specID));
				return list;
			}
		}
		return events.getEvents(specID);
	}

	public List<SBEvent> getSBEvents(boolean loadAll) throws SQLException {
		return getSBEvents(loadAll, null);
	}

	public List<SBEvent> getSBEvents(boolean loadAll, Project project) throws SQLException {
		if (loadAll && this.isConnected()) {
			events.loadAll(project != null ? project.getID() : 0);
		}
		return events.getEvents(project != null, project != null ? project.getID() : 0);
	}

	public SBEvent addSBEvent(SBEvent.Builder builder) throws SQLException, SBPermissionException {
		return events.addEvent(builder);
	}

	public SBEvent addSBEvent(SBEvent.Builder builder, int evID) throws SQLException {
		return events.addEvent(builder, evID);
	}

	public SBEvent addSBEvent(SBEvent.Builder builder, String taxonName) throws SQLException, SBPermissionException {
		// The taxon name is used only when the builder has no taxon and the name is non-empty.
		if (builder.getTaxon() == null && taxonName != null && !taxonName.isEmpty()) {
			builder.taxon(taxa.getTaxonFromName(taxonName));
		}
		return addSBEvent(builder);
	}

	public void updateSBEventName(SBEvent event, String name) throws SQLException, SBException, SBPermissionException {
		// The event must be the instance held by this workspace's dictionary, not a copy.
		assert events.getEvent(event.getEvID()) == event;
		event.updateName(name);
		event.notifyObservers();
	}

	/**
	 * @param event - Must be an event that is in this workSpace
	 * @param builder - The new values for the event
	 * @throws SQLException
	 * @throws GenerateUniqueException 
	 */
	public void updateSBEvent(SBEvent event, SBEvent.Builder builder) throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException {
		boolean updateWorkspace = false;
		// Special code to update event type in WellEvents and
		// CompositeStandardEvents if an event "of interest" changes
		if (builder.updateSingleToTops != null || (!event.isSingle() && builder.isSingle())) {
			if (WellEvent.updateType(this, event.getEvID(), builder.isSingle(), builder.updateSingleToTops)) {
				updateWorkspace = true;
			}
			if (CompositeStandardEvent.updateType(this, event.getEvID(), builder.isSingle(),
					builder.updateSingleToTops)) {
				updateWorkspace = true;
			}
		}
		// Now update the actual event
		events.updateEvent(event.getEvID(), builder);

		if (updateWorkspace) {
			Audit audit = new Audit();
			Iterator<Well> it = wells.getWellIterator();
			while (it.hasNext()) {
				Well well = it.next();
				if (well.interps != null) {
					for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
						WellEvent changed = null;
						WellInterp wellInterp = iit.next();
						for (WellEvent wellEvent : wellInterp.getEvents()) {
							if (wellEvent.getEvent().getEvID() == event.getEvID()) {
								// When the builder is not single, updateSingleToTops must be
								// non-null here, or unboxing throws NullPointerException.
								wellEvent.setType(
										builder.isSingle() ? SBEvent.EventType.SINGLE
												: (builder.updateSingleToTops.booleanValue() ? SBEvent.EventType.TOP
														: SBEvent.EventType.BASE));
								// One Audit is shared so every changed event gets the same updater
								// and timestamp.
								wellEvent.setUpdated(audit.updater, audit.updated);
								wellInterp.setChanged(null);
								changed = wellEvent;
							}
						}
						// Observers are notified once per interpretation, with the last changed
						// event only.
						if (changed != null) {
							wellInterp.notifyObservers(changed);
						}
					}
				}
			}
			// Composites not loaded yet will pick up the new type when they are loaded
			if (compositeStandards != null) {
				Iterator<CompositeStandard> icit = compositeStandards.values().iterator();
				while (icit.hasNext()) {
					CompositeStandard cs = icit.next();
					if (cs.getEvents() != null) {
						for (CompositeStandardEvent csev : cs.getEvents()) {
							if (csev.getEvID() == event.getEvID()) {
								csev.setType(
										builder.isSingle() ? SBEvent.EventType.SINGLE
												: (builder.updateSingleToTops.booleanValue() ? SBEvent.EventType.TOP
														: SBEvent.EventType.BASE));
								csev.setUpdated(audit.updater, audit.updated);
							}
						}
					}
				}
			}
		}
	}

	public EnvScheme getEnvScheme(int schID) throws SQLException {
		// Schemes load once; offline the map stays empty.
		if (envSchemes == null) {
			envSchemes = new HashMap<>();
			if (this.isConnected()) {
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		return envSchemes.get(schID);
	}

	public EnvScheme getEnvScheme(String schemeName) throws SQLException, SBException {
		if (envSchemes == null) {
			envSchemes = new HashMap<>();
			if (this.isConnected()) {
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		for (EnvScheme scheme : envSchemes.values()) {
			if (scheme.getName().equals(schemeName)) {
				return scheme;
			}
		}
		return null;
	}

	// CMPSTD methods -------------

	/**
	 * If the workspace has no composites, loads them from database. Returned
	 * collection is a copy, so that this can be safely ITERATED while other
	 * methods of this class add or remove composites from workspace.
	 *
	 * @return A not-null collection of CompositeStandard.
	 * @throws SQLException
	 */
	public Collection<CompositeStandard> getCompositeStandards() throws SQLException {
		initComposites();
		return new LinkedList<CompositeStandard>(compositeStandards.values());
	}

	
	/**
	 * Loads composites once; offline the map stays empty until composites are added or filled.
	 */
	private void initComposites() throws SQLException {
		if (compositeStandards != null) {
			return;
		}
		if (compositeStandards == null) {
			compositeStandards = new HashMap<>();
			if (this.isConnected()) {
				List<CompositeStandard> stds = CompositeStandard.loadAll(this);
				for (CompositeStandard std : stds) {
					putComposite(std);
				}
			}
		}
	}

	
	/**
	 * IDs must be positive, and an ID may map to only one instance; putting the same object again
	 * is allowed.
	 */
	private void putComposite(CompositeStandard std) {
		if (std.getStdID() <= 0) {
			throw new IllegalArgumentException("Attempt to put composite with ID: " + std.getStdID());
		}
		synchronized (compositeStandards) {
			CompositeStandard orig = compositeStandards.put(std.getStdID(), std);
			if (orig != null && orig != std) {
				throw new IllegalStateException("New composite '" + std + "' replaced old '" + orig + "', ID: " + std.getStdID());
			}
		}
	}

	public CompositeStandard addCompositeStandard(String name, double minAge, double maxAge, double topCSU,
			double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders, Audit audit, int parentSchID)
			throws SQLException, InvalidFieldException, SBPermissionException {
		int stdID;
		if (this.isConnected()) {
			// Connected workspaces take IDs from the control table, offline ones from the highest
			// ID in memory plus one.
			stdID = nextControl("CMPSTD", "STD_ID");
		} else {
			stdID = nextStdID();
		}
		// Names are compared case-insensitively, so "Std" and "STD" count as duplicates.
		initComposites();
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getName().equalsIgnoreCase(name)) {
				throw new InvalidFieldException("Composite Standard to be added already exists in model");
			}
		}
		CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge, topCSU, baseCSU, ageScale,
				builders, audit, parentSchID);

		putComposite(cmpStd);

		this.setChanged();
		return cmpStd;
	}

	public CompositeStandard getCompositeStandard(int stdID) throws SQLException {
		initComposites();
		synchronized (compositeStandards) {
			// A composite missing from the cache is loaded on demand, and cached only when it has
			// a non-empty name; load failures are printed and null is returned.
			if (compositeStandards.get(stdID) == null && this.isConnected()) {
				try {
					CompositeStandard cmpStd = CompositeStandard.load(this, stdID, null);
					if (cmpStd.getName() != null && !cmpStd.getName().isEmpty()) {
						compositeStandards.put(stdID, cmpStd);
					}
				} catch (SBException se) {
					se.printStackTrace();
				}
			}
			return compositeStandards.get(stdID);
		}
	}

	public CompositeStandard getCompositeStandard(String name) throws SQLException {
		initComposites();
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getName().equalsIgnoreCase(name)) {
				return std;
			}
		}
		return null;
	}

	public CompositeStandard recalibrateComposite(CompositeStandard original, IGDScheme chronoOld, IGDScheme chronoNew,
			String newName) throws SQLException, InvalidFieldException, SBPermissionException {
		original.loadEvents();
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		for (CompositeStandardEvent event : original.getEvents()) {
			CompositeStandardEvent.Builder b = CompositeStandardEvent.Builder.copyOf(event)
					.event(event.getEvent());
			// Each event's CSU is mapped from the old chronostratigraphic scheme into the new one;
			// the copy's parent scheme becomes the new scheme.
			b.csu(chronoNew.getRecalibratedAge(chronoOld, event.getCSU()));
			cmpEvents.add(b);
		}
		CompositeStandard copy = addCompositeStandard(newName, original.getMinAge(), original.getMaxAge(),
				original.getTopCSU(), original.getBaseCSU(), original.isAgeScale(), cmpEvents, null, chronoNew.getID());
		// The copy is committed right away rather than left pending.
		commit();
		return copy;
	}

	public CompositeStandard fillCompositeStandard(CompositeStandard std) throws SQLException, SBException  {
		if (this.isConnected()) {
			throw new IllegalStateException("Attempt to fill composite to connected workspace");
		}
		// Filling is only for copying a composite from another model into this unconnected one; an
		// existing composite with the same ID is returned unchanged.
		if (std.getDatabase() == this) {
			throw new IllegalArgumentException("Attempt to copy composite within same model");
		}
		initComposites();
		CompositeStandard wsStd = this.getCompositeStandard(std.getStdID());
		if (wsStd == null) {
			putComposite(wsStd = new CompositeStandard(this, std));
		}
		return wsStd;
	}

	
	public CompositeStandard copyCompositeStandard(CompositeStandard std, String name)
			throws InvalidFieldException, SQLException, SBPermissionException {
		if (std.getDatabase() != this) {
			throw new IllegalStateException("Attempt to copy compositeStandard to a different model");
		}
		initComposites();

		if (this.getCompositeStandard(name) != null) {
			throw new InvalidFieldException("A composite with this name already exists");
		}

		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		std.loadEvents();
		for (CompositeStandardEvent event : std.getEvents()) {
			cmpEvents.add (CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent()));
		}
		CompositeStandard copy = addCompositeStandard(name, std.getMinAge(), std.getMaxAge(), std.getTopCSU(),
				std.getBaseCSU(), std.isAgeScale(), cmpEvents, null, std.getParentSchID());
		commit();
		this.setChanged();
		this.notifyObservers(copy);
		return copy;
	}

	private int nextStdID() {
		if (this.isConnected()) {
			throw new IllegalStateException("Attempt to get next composite standard ID in connected database");
		}
		try {
			initComposites();
		} catch (SQLException e) {
		}
		// With composites of IDs 1, 2 and 5 the next ID is 6; with none it is 1.
		int maxID = 1; // In case there are no composites
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getStdID() >= maxID) {
				maxID = std.getStdID() + 1;
			}
		}
		return maxID;
	}

	
	void refreshCompositeStandards(Statement stmt) throws SQLException, SBException {
		if (compositeStandards == null) {
			return; // Nothing to do -- will load them the first time they are requested.
		}
		synchronized (compositeStandards) {
			// 1. Go through ws composites
			// 2. completely reload anything that has changed.
			// 3. Check if it's been deleted -- if so remove it
			// 4. Record what IDs were found in spec.
			// 5. Go through spec looking for new stds in spec not in ws.
			String sql = "SELECT std_id,updated FROM " + DBTableName("CMPSTD");
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			CompositeStandard notifier = null;
			HashSet<Integer> keys = new HashSet<>();
			while (rs.next()) {
				int key = rs.getInt("std_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (Iterator<CompositeStandard> it = compositeStandards.values().iterator(); it.hasNext(); ) {
					CompositeStandard c = it.next();
					if (c.getStdID() != key) {
						continue;
					}
					found = true;
					// A null updated timestamp never triggers a reload; only a row newer than the
					// cached audit time does.
					if (time != null && time.after(c.getAudit().updated)) {
						CompositeStandard.load(this, key, c);
						// Refresh through a separate statement on the alternate connection
						Statement stmt2 = getDatabase(true).createStatement();
						c.refresh(stmt2);
						stmt2.close();
						notifier = c;
					}
					break;
				}
				if (!found) {
					// Add the composite standard
					notifier = CompositeStandard.load(this, key, null);
					compositeStandards.put(key, notifier);
				}
			}
			// Removal is only needed when the cache holds more composites than the table has rows;
			// with equal counts every cached ID was matched above, since the table's IDs are
			// distinct keys.
			if (keys.size() < compositeStandards.size()) {
				// Remove any composites not in SPEC
				for (Iterator<CompositeStandard> it = compositeStandards.values().iterator(); it.hasNext(); ) {
					CompositeStandard c = it.next();
					if (keys.contains(c.getStdID())) {
						c.refresh(stmt);
					} else {
						it.remove();
						notifier = c;
					}
				}
			}
			// Observers get one notification per refresh, carrying only the last added, reloaded
			// or removed composite, not each one.
			if (notifier != null) {
				setChanged();
				notifyObservers(notifier);
			}
		}
	}

	
	private void refreshEvents(Statement stmt) throws SQLException, SBException {
		events.refreshEvents(stmt);
	}

	private void refreshTaxa(Statement stmt) throws SQLException, SBException {
		taxa.refreshTaxa(stmt);
	}

	
	public Collection<IGDScheme> getMagnetoSchemes() throws SQLException {
		if (magnetoSchemes == null) {
			this.loadMagnetoSchemes();
		}
		// Returns a sorted copy, so callers cannot change the cached map through it.
		ArrayList<IGDScheme> list = new ArrayList<>(magnetoSchemes.values());
		Collections.sort(list);
		return list;
	}

	public Collection<IGDScheme> getIGDSchemes(DataType dataType) throws SQLException {
		int igdType;
		switch (dataType) {
		case SEQUENCE:
			// These numeric codes select the scheme maps in getIGDSchemes(int) and must match its
			// cases.
			igdType = 10;
			break;
		case CHRONOSTRAT:
			igdType = 3;
			break;
		case LITHOSTRAT:
			igdType = 2;
			break;
		case BIOZONE:
			igdType = 4;
			break;
		case MAGNETOSTRAT:
			igdType = 26;
			break;
		default:
			throw new IllegalArgumentException("Cannot get schemes with data type: " + dataType);
		}
		return getIGDSchemes(igdType);
	}

	public Collection<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
		switch (igdType) {
		case 2:
			if (lstratSchemes == null) {
				loadLstratSchemes();
			}
			return lstratSchemes.values();
		case 3:
			if (chronoSchemes == null) {
				loadChronoSchemes();
			}
			return chronoSchemes.values();
		case 4:
			if (biozoneSchemes == null) {
				loadBiozoneSchemes();
			}
			return biozoneSchemes.values();
		case 10:
			if (sequenceSchemes == null) {
				loadSequenceSchemes();
			}
			return sequenceSchemes.values();
		case 26:
			if (magnetoSchemes == null) {
				loadMagnetoSchemes();
			}
			return magnetoSchemes.values();
		}
		// Any other type code returns null rather than an empty collection.
		return null;
	}

	public Collection<IGDScheme> getIGDSchemes() throws SQLException {
		// TODO - decide whether to load magnetoSchemes here.
		int[] igdTypes = { 3, 2, 4, 10 };
		List<IGDScheme> list = new ArrayList<IGDScheme>();
		for (int igdType : igdTypes) {
			list.addAll(getIGDSchemes(igdType));
		}
		return list;
	}

	public Collection<IGDScheme> getBiozoneSchemes(Discipline disc) throws SQLException {
		List<IGDScheme> biozSchemes = new LinkedList<>(getIGDSchemes(DataType.BIOZONE));
		// Remove incompatible disciplines
		for (ListIterator<IGDScheme> it = biozSchemes.listIterator(); it.hasNext();) {
			IGDScheme scheme = it.next();
			// Schemes whose discipline differs from the given one are dropped; a null discipline
			// keeps only schemes with a null discipline.
			if (scheme.getDiscipline() != disc) {
				it.remove();
			}
		}
		return biozSchemes;
	}

    /**
     * This searches every cached scheme family in a fixed order: chrono, lstrat, biozone,
     * sequence, then magneto. The first family holding schID wins. Each family is loaded from the
     * database the first time it is searched, so a miss can trigger up to five loads.
     */
    public IGDScheme getIGDScheme(int schID) throws SQLException {
        IGDScheme scheme = null;
        if (chronoSchemes == null) {
            loadChronoSchemes();
        }
        if (chronoSchemes != null) {
            if ((scheme = chronoSchemes.get(schID)) != null) {
                return scheme;
            }
        }
        if (lstratSchemes == null) {
            loadLstratSchemes();
        }
        if (lstratSchemes != null) {
            if ((scheme = lstratSchemes.get(schID)) != null) {
                return scheme;
            }
        }
        if (biozoneSchemes == null) {
            loadBiozoneSchemes();
        }
        if (biozoneSchemes != null) {
            if ((scheme = biozoneSchemes.get(schID)) != null) {
                return scheme;
            }
        }
        if (sequenceSchemes == null) {
            loadSequenceSchemes();
        }
        if (sequenceSchemes != null) {
            if ((scheme = sequenceSchemes.get(schID)) != null) {
                return scheme;
            }
        }
        if (magnetoSchemes == null) {
            loadMagnetoSchemes();
        }
        // The load methods always assign a non-null map, so magnetoSchemes is never null at this
        // point.
        if (magnetoSchemes.get(schID) != null) {
            return magnetoSchemes.get(schID);
        }
        return null;
    }

    /**
     * The name match is case-insensitive against each scheme's toString() within a single family.
     * Type codes are 3 chrono, 2 lstrat, 4 biozone, 10 sequence and 26 magneto; any other code
     * throws. It returns null if no scheme matches.
     */
    public IGDScheme getIGDScheme(String name, int igdType) throws SQLException,
	        SBException {
        Iterator<IGDScheme> it = null;
        switch (igdType) {
            case 3:
                if (chronoSchemes == null) {
                    loadChronoSchemes();
                }
                it = chronoSchemes.values().iterator();
                break;
            case 2:
                if (lstratSchemes == null) {
                    loadLstratSchemes();
                }
                it = lstratSchemes.values().iterator();
                break;
            case 4:
                if (biozoneSchemes == null) {
                    loadBiozoneSchemes();
                }
                it = biozoneSchemes.values().iterator();
                break;
            case 10:
                if (sequenceSchemes == null) {
                    loadSequenceSchemes();
                }
                it = sequenceSchemes.values().iterator();
                break;
            case 26:
                if (magnetoSchemes == null) {
                    loadMagnetoSchemes();
                }
                it = magnetoSchemes.values().iterator();
                break;
            default:
                throw new SBException("Unknown IGD type in getIGDScheme: "
                        + igdType);
        }
        while (it.hasNext()) {
            IGDScheme scheme = it.next();
            if (scheme.toString().equalsIgnoreCase(name)) {
                return scheme;
            }
        }
        return null;
    }

    /**
     * This overload has no case for 26, so magnetostratigraphic schemes and unknown types both
     * return null here rather than throwing.
     */
    public IGDScheme getIGDScheme(int schID, int igdType) throws SQLException,
	        SBException {
        switch (igdType) {
            case 3:
                if (chronoSchemes == null) {
                    loadChronoSchemes();
                }
                return chronoSchemes.get(schID);
            case 2:
                if (lstratSchemes == null) {
                    loadLstratSchemes();
                }
                return lstratSchemes.get(schID);
            case 4:
                if (biozoneSchemes == null) {
                    loadBiozoneSchemes();
                }
                return biozoneSchemes.get(schID);
            case 10:
                if (sequenceSchemes == null) {
                    loadSequenceSchemes();
                }
                return sequenceSchemes.get(schID);
        }
        return null;
    }

    /**
     * return a collection of all IGDSchemes that are parents
     */
    public Collection<IGDScheme> getChronoSchemeParents() throws SQLException {
        // Parents are keyed by scheme ID so each parent appears once, even when many schemes and
        // composite standards share it. A parent ID of 0 or below means there is no parent.
        HashMap<Integer, IGDScheme> parents = new HashMap<Integer, IGDScheme>();
        for (IGDScheme scheme : getIGDSchemes()) {
            if (scheme.getParentSchID() > 0
                    && parents.get(scheme.getParentSchID()) == null) {
                parents.put(scheme.getParentSchID(),
                        getIGDScheme(scheme.getParentSchID()));
            }
        }
        for (CompositeStandard std : getCompositeStandards()) {
            if (std.getParentSchID() > 0
                    && parents.get(std.getParentSchID()) == null) {
                parents.put(std.getParentSchID(),
                        getIGDScheme(std.getParentSchID()));
            }
        }
        return parents.values();
    }

    /**
     * The result mixes IGDScheme and CompositeStandard children in that order, which is why the
     * element type is only Comparable.
     */
    public Collection<Comparable> getSchemeChildren(int parentSchID) throws SQLException {
        List<Comparable> children = new LinkedList<Comparable>();
        for (IGDScheme scheme : getIGDSchemes()) {
            if (scheme.getParentSchID() == parentSchID) {
                children.add(scheme);
            }
        }
        for (CompositeStandard std : getCompositeStandards()) {
            if (std.getParentSchID() == parentSchID) {
                children.add(std);
            }
        }
        return children;
    }

    /**
     * Only families already loaded are refreshed. Unloaded ones load fresh on first use, and
     * magneto schemes are never refreshed here.
     */
    private void refreshIGDSchemes(Statement stmt) throws SQLException,
	        SBException {
        if (chronoSchemes != null) {
            refreshIGDSchemes(stmt, 3, chronoSchemes);
        }
        if (lstratSchemes != null) {
            refreshIGDSchemes(stmt, 2, lstratSchemes);
        }
        if (biozoneSchemes != null) {
            refreshIGDSchemes(stmt, 4, biozoneSchemes);
        }
        if (sequenceSchemes != null) {
            refreshIGDSchemes(stmt, 10, sequenceSchemes);
        }
    }

    public boolean hasIGDSchemesLoaded() {
        if (chronoSchemes != null && !chronoSchemes.isEmpty()) {
            return true;
        }
        if (lstratSchemes != null && !lstratSchemes.isEmpty()) {
            return true;
        }
        if (biozoneSchemes != null && !biozoneSchemes.isEmpty()) {
            return true;
        }
        if (sequenceSchemes != null && !sequenceSchemes.isEmpty()) {
            return true;
        }
        if (magnetoSchemes != null && !magnetoSchemes.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * This syncs a cached family with the IGD_SCH table. Schemes with a newer updated timestamp
     * are reloaded in place, new IDs are added, and cached IDs missing from the table are removed.
     * A single change notification is sent, carrying the last changed scheme, or the first removed
     * one if nothing was reloaded or added.
     */
    private void refreshIGDSchemes(Statement stmt, int igdType,
            HashMap<Integer, IGDScheme> schemes) throws SQLException,
            SBException {
        String sql = "SELECT sch_id,updated ";
        sql += " FROM " + DBTableName("IGD_SCH") + " WHERE igd_type=" + igdType;
        sql = modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        IGDScheme notifier = null;
        HashSet<Integer> keys = new HashSet<Integer>();
        while (rs.next()) {
            int key = rs.getInt("sch_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;
            for (IGDScheme o : schemes.values()) {
                if (o.getSchID() != key) {
                    continue;
                }
                found = true;
                // A null database timestamp never triggers a reload. A null cached timestamp
                // always does.
                if (time != null
                        && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                    // time has been updated
                    IGDScheme.load(this, key, o);
                    // A separate statement is used because stmt's result set is still being
                    // iterated.
                    try (Statement stmt2 = getDatabase(true).createStatement()) {
                        o.refresh(stmt2);
                    }
                    notifier = o;
                }
                break;
            }
            if (!found) {
                notifier = IGDScheme.load(this, key, null);
                schemes.put(key, notifier);
            }
        }
        // get rid of any schemes that may have been deleted
        Iterator<IGDScheme> it = schemes.values().iterator();
        while (it.hasNext()) {
            IGDScheme o = it.next();
            if (!keys.contains(o.getSchID())) {
                it.remove();
                if (notifier == null) {
                    notifier = o;
                }
            } else {
                // Schemes that are still present are refreshed even when their timestamp has not
                // changed.
                o.refresh(stmt);
            }
        }
        if (notifier != null) {
            this.setChanged();
            this.notifyObservers(notifier);
        }
    }

    private void loadChronoSchemes() throws SQLException {
        // The map is assigned before the connection check, so when there is no connection an empty
        // family is cached and is not retried later.
        chronoSchemes = new HashMap<Integer, IGDScheme>();
        if (isConnected()) {
            List list
                    = IGDScheme.getSchemes(this, 3);
            for (Object o : list) {
                IGDScheme scheme = (IGDScheme) o;
                chronoSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadLstratSchemes() throws SQLException {
        lstratSchemes = new HashMap<Integer, IGDScheme>();
        if (isConnected()) {
            List list = IGDScheme.getSchemes(this, 2);
            for (Object o : list) {
                IGDScheme scheme = (IGDScheme) o;
                lstratSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadBiozoneSchemes() throws SQLException {
        biozoneSchemes = new HashMap<Integer, IGDScheme>();
        if (isConnected()) {
            List list = IGDScheme.getSchemes(this, 4);
            for (Object o : list) {
                IGDScheme scheme = (IGDScheme) o;
                biozoneSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadSequenceSchemes() throws SQLException {
        sequenceSchemes = new HashMap<Integer, IGDScheme>();
        if (isConnected()) {
            List list
                    = IGDScheme.getSchemes(this, 10);
            for (Object o : list) {
                IGDScheme scheme = (IGDScheme) o;
                sequenceSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadMagnetoSchemes() throws SQLException {
        magnetoSchemes = new HashMap<Integer, IGDScheme>();
        if (isConnected()) {
            List<IGDScheme> list = IGDScheme.getSchemes(this, 26);
            for (IGDScheme scheme : list) {
                magnetoSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    /**
     * If userID is unknown, the result is null.
     */
    public Userdef getUser(int userID) throws SQLException {
        if (users == null) {
            getUsers();
        }
        return users.get(userID);
    }

    /**
     * A null, empty or unknown abbreviation gives 0, which the loader never accepts as a real user
     * ID.
     */
    public int getUserID(String userAbr) throws SQLException {
        if (userAbr == null || userAbr.length() == 0) {
            return 0;
        }
        Userdef u = getUser(userAbr);
        if (u == null) {
            return 0;
        }
        return u.getUsrID();
    }

    public int getUserID() {
        if (user == null) {
            return 0;
        }
        return user.getUsrID();
    }

    /**
     * The abbreviation match is case-insensitive, and the first match in ascending ID order is
     * returned.
     */
    public Userdef getUser(String userAbr) throws SQLException {
        if (users == null) {
            getUsers();
        }
        for (Userdef u : users.values()) {
            if (u.getAbr().equalsIgnoreCase(userAbr)) {
                return u;
            }
        }
        return null;
    }

    /**
     * An existing entry with the same ID is kept and the new one is ignored.
     */
    public void putUser(Userdef user) throws SQLException {
        if (users == null) {
            getUsers();
        }
        if (users.get(user.getUsrID()) == null) {
            users.put(user.getUsrID(), user);
        }
    }

    /**
     * This appends only IDs not already held, so the list keeps first-seen order without
     * duplicates.
     */
    public void putUserIDs(List<Integer> userIDList) {
        for (int i = 0; i < userIDList.size(); i++) {
            if (!userIDs.contains(userIDList.get(i))) {
                userIDs.add(userIDList.get(i));
            }
        }
    }

    public List getUserIDs() {
        return userIDs;
    }

    void removeUser(String userID) throws SQLException {
        users.remove(getUserID(userID));
    }

    /**
     * This loads once and caches the result. A user ID of zero or below, or a duplicate ID, aborts
     * the load with an exception, leaving the map partly filled and non-null.
     */
    public Collection<Userdef> getUsers() throws SQLException {
        if (users == null) {
            users = new TreeMap<Integer, Userdef>();
            if (isConnected()) {
                for (Userdef u : Userdef.getUsers(this)) {
                    if (u.getUsrID() <= 0) {
                        throw new IllegalArgumentException(
                                "Attempt to add user with ID: " + u.getUsrID());
                    }
                    if (users.get(u.getUsrID()) != null) {
                        throw new IllegalArgumentException(
                                "Attempt to add duplicate user: " + u.getAbr());
                    }
                    putUser(u);
                }
            }
        }
        return users.values();
    }

    /**
     * This moves everything owned by donor onto target and then deletes the donor. Analyses and
     * comments are merged row by row, with clash handling; audit and ownership columns are
     * rewritten in bulk. The in-memory users map is not touched by this method.
     */
    public void mergeUsers(Userdef donor, Userdef target)
            throws SQLException, InvalidFieldException, SBException {
        String[] auditTables = new String[]{
            "ABNSCHME",
            "AGE_CURVE",
            "ANALY_HDR",
            "BCMMNTS",
            "CASING",
            "CMPSTD",
            "CMPSTDEV",
            "CORES",
            "ENV_SCH",
            "EVENTDIC",
            "EVENTS",
            "FAULTS",
            "GENUS",
            "GROUPSET",
            "IGD",
            "IGD_LSTRAT",
            "IGD_DICT",
            "IGD_DICT_LSTRAT",
            "IGD_ENV",
            "IGD_HDR",
            "IGD_SCH",
            "INTCMMNTS",
            "INTERP",
            "LOC",
            "LOG_CURVE",
            "OVERLAY",
            "SAMPLES",
            "SBCHARTS",
            "SBSLITH",
            "SBSSR",
            "SBWLLST",
            "SMPDTL",
            "SPECIES",
            "SQPICK",
            "SURFACE",
            "TAXONOCC",
            "TXGROUP",
            "WELLS",
            "WELLSMARK"
        };
        // Two statements are needed because rows of the scrollable, updatable result set are
        // changed while stmt2 runs the clash-check queries; reusing one statement would close the
        // outer result set mid-loop.
        Statement stmt = getDatabase().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE);
        Statement stmt2 = getDatabase().createStatement();
        int donorID = donor.getUsrID();
        int targetID = target.getUsrID();
        String sql;
        ResultSet rs;
        ResultSet rs2;

        // analysis
        sql = "SELECT analy_id,well_id,disc_id,analy_no,analyst"
                + " FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            rs.getInt("analy_id");
            int well_id = rs.getInt("well_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            int analy_no = rs.getInt("analy_no");
            rs.getInt("analyst");

            sql = "SELECT COUNT(analy_id) AS nMatches FROM "
                    + DBTableName("ANALY_HDR") + " WHERE analyst=" + targetID
                    + " AND well_id=" + well_id + " AND analy_no=" + analy_no
                    + " AND disc_id=" + SB.DBChar(disc_id);
            rs2 = stmt2.executeQuery(modQuery(sql));

            int nMatches = -1;
            if (rs2.next()) {
                nMatches = rs2.getInt("nMatches");
            }

            // The row is refreshed before it is updated so the update applies to its current
            // database state rather than the values read when the query ran.
            rs.refreshRow();
            // nMatches stays -1 when the count query returns no row, which takes the plain
            // reassignment branch below.
            if (nMatches > 0) {
                // the target already has this analysis number: increase the donor's
                // analy_no until it no longer clashes with the target's
                boolean allowed = false;
                int matches = -1;
                // This probes analy_no+1, analy_no+2 and so on until the target has no analysis
                // with that number for the same well and disc_id. For example, if the donor has
                // analysis 4 and the target already has 4 and 5, the donor's row becomes 6. The
                // loop ends only when a count query returns a row with 0.
                while (!allowed) {
                    analy_no++;
                    sql = "SELECT COUNT(analy_id) as nMatches FROM "
                            + DBTableName("ANALY_HDR") + " WHERE analyst=" + targetID
                            + " AND well_id=" + well_id + " AND analy_no=" + analy_no
                            + " AND disc_id=" + SB.DBChar(disc_id);
                    rs2 = stmt2.executeQuery(modQuery(sql));
                    if (rs2.next()) {
                        matches = rs2.getInt("nMatches");
                    }
                    if (matches == 0) {
                        allowed = true;
                    }
                }
                rs.updateInt("analy_no", analy_no);
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            } else {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }
        // Comments
        sql = "SELECT well_id,usamp_id,interp_id,disc_id,analyst,comments"
                + " FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            int usamp_id = rs.getInt("usamp_id");
            int interp_id = rs.getInt("interp_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            String donorComments = rs.getString("comments");
            sql = "SELECT comments FROM " + DBTableName("BCMMNTS") + " WHERE analyst="
                    + targetID + " AND well_id=" + well_id + " AND usamp_id=" + usamp_id
                    + " AND interp_id=" + interp_id + " AND disc_id=" + SB.DBChar(disc_id);
            rs2 = stmt2.executeQuery(modQuery(sql));

            // A target row with the same well, sample, interp and disc_id means the donor's row
            // cannot simply be reassigned without a clash.
            if (rs2.next()) {
                // Empty or blank donor comments add nothing, so the donor row is dropped instead
                // of being merged.
                if (donorComments == null || donorComments.trim().isEmpty()) {
                    rs.deleteRow();
                    continue;
                } else {
                    // check if the target comments are the same as the donor comments. If they are
                    // no problem
                    String targetComments = rs2.getString("comments");
                    // The comments were not the same. Move the donor's comments to an interp named after the donor
                    if (targetComments != null && !targetComments.trim().isEmpty()
                            && !targetComments.trim().equalsIgnoreCase(donorComments.trim())) {
                        InterpHdr interp = getInterp(donor.getAbr());
                        if (interp == null) {
                            interp = addInterp(donor.getAbr(), null);
                        }
                        // Different non-blank comments on both sides are kept apart by moving the
                        // donor's row to an interp named after the donor's abbreviation. That
                        // interp is created on first use.
                        rs.updateInt("interp_id", interp.getInterpID());
                    }
                    // the target's comments are empty or the same, so they are deleted and replaced by the donor's
                    else {
                        // rs2 is closed before stmt2 runs the delete, because executing another
                        // statement would close it anyway.
                        rs2.close();
                        sql = "DELETE FROM " + DBTableName("BCMMNTS") + " WHERE analyst="
                                + targetID + " AND well_id=" + well_id + " AND usamp_id=" + usamp_id
                                + " AND interp_id=" + interp_id + " AND disc_id="
                                + SB.DBChar(disc_id);
                        stmt2.executeUpdate(modQuery(sql));
                    }
                }
            }
            // Every donor row that was not deleted ends up owned by the target, whichever branch
            // it took above.
            rs.updateInt("analyst", targetID);
            rs.updateRow();
        }

        // verify that all the comments have been associated
        sql = "SELECT count(*) as total FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        if (rs.next()) {
            int total = rs.getInt("total");
            if (total > 0) {
                throw new SBException("Donor comments remaining after merge: " + total
                        + ". Aborting");
            }
        }

        // update all audit stuff
        for (int i = 0; i < auditTables.length; i++) {
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET creator=" + targetID
                    + " WHERE creator=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET modifier=" + targetID
                    + " WHERE modifier=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET updater=" + targetID
                    + " WHERE updater=" + donorID;
            stmt.executeUpdate(modQuery(sql));
        }
        sql = "UPDATE " + DBTableName("IGD") + " SET top_analy=" + targetID
                + " WHERE top_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("IGD") + " SET base_analy=" + targetID
                + " WHERE base_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("EVENTS") + " SET analyst=" + targetID
                + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        // templates
        sql = "UPDATE " + DBTableName("SBTEMPLT") + " SET owner="
                + SB.DBString(target.getAbr()) + " WHERE owner=" + SB.DBString(donor.getAbr());
        stmt.executeUpdate(modQuery(sql));
        // Now chron_analysts
        sql = "UPDATE " + DBTableName("CHTANALYST") + " SET analyst_id="
                + targetID + " WHERE analyst_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        // and finally delete the donor from the preferences and the userdef table
        sql = "DELETE FROM " + DBTableName("PREF_USER") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "DELETE FROM " + DBTableName("USERDEF") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        stmt2.close();
    }

    // <editor-fold defaultstate="collapsed" desc=" Constructors ">

    public SBdb() throws SQLException {
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new model2_1.WellManager(this);
        init();
    }

    /**
     * The lithology description and sample tops are copied from db before the managers are
     * created.
     */
    public SBdb(SBdb db) throws SQLException {
        lithdesc = db.getLithdesc();
        setSampleTops(db.getSampleTops(), true);
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new model2_1.WellManager(this);
        init();
    }

    /**
     * This object observes the taxa and event dictionaries. Audit trail data is queried only when
     * a connection is available.
     */
    private void init() throws SQLException {
        taxa.addObserver(this);
        events.addObserver(this);
        if (isConnected()) {
            queryAuditTrail();
        }
    }

    // </editor-fold>

    public Lithdesc getLithdesc() throws SQLException {
        if (lithdesc == null) {
            lithdesc = new Lithdesc(this, false);
        }
        return lithdesc;
    }

    public JComboBox getLithologyCombo(boolean includeQualifiers) throws SQLException,
	        SBException {
        JComboBox comboBox = new JComboBox();
        Enumeration en = getLithdesc().lithologies.elements();
        while (en.hasMoreElements()) {
            Lithology lith = (Lithology) en.nextElement();
            // Only lithology IDs from 1000 to 1999 are listed. They are insertion-sorted by
            // description, and duplicate descriptions appear once.
            if (lith.getLithID() >= 1000 && lith.getLithID() < 2000) {
                String item, descr = lith.getDescr();
                boolean inserted = false;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    item = (String) comboBox.getItemAt(i);
                    if (item.compareTo(descr) > 0) {
                        comboBox.insertItemAt(descr, i);
                        inserted = true;
                        break;
                    } else if (item.equals(descr)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    comboBox.addItem(descr);
                }
            }
        }
        // The qualifier groups follow in fixed order, each after a dashed separator row, and each
        // entry is prefixed with its group name. These groups are not sorted.
        if (includeQualifiers) {
            String string;
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().getAccessories()) {
                string = "Accessory : " + lith.getDescr();
                comboBox.addItem(string);
            }
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().getStringers()) {
                string = "Stringer : " + lith.getDescr();
                comboBox.addItem(string);
            }
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().getQualifiers()) {
                string = "Qualifier : " + lith.getDescr();
                comboBox.addItem(string);
            }
        }
        comboBox.setMaximumRowCount(25);
        return comboBox;
    }

	/**
	 * Deletes the species from the taxa store first, then strips them from every loaded analysis,
	 * synonymy scheme and group; genera removed as unused are also dropped from groups. The
	 * synonym scheme and group maps must already be loaded, otherwise this throws
	 * NullPointerException.
	 */
	public void deleteSpecies(Collection<Integer> specIDs,boolean delFss,ProgressBarMonitor prog,boolean deleteUnusedGenera) throws SQLException, SBException, SBPermissionException
	{
		Collection<Integer> deletedGenIDs = taxa.deleteTaxa(specIDs, delFss, prog, deleteUnusedGenera);
		
		for(int specID : specIDs)
		{
			// Delete from all analyses
			for(Iterator<Well> itw =getWellIterator(); itw.hasNext(); )
			{
				Well well = itw.next();
				for(Sample sample : well.getSamples())
				{
					// Iterates a copy of the analyses, since removing a species may change the
					// sample's analysis list.
					for(Smpdtl smpdtl : sample.getAnalysesCopy())
						if(smpdtl.removeSpecies(specID))
							smpdtl.notifyObservers();
				}
			}
			// Delete from any synonymy schemes
			for(SynonymScheme sSch : synSch.values())		
				sSch.removeRefs(specID);
		}
		
		// Delete from all groups
		for(TxGroup group : txGroups.values())
		{
			for(int specID : specIDs)
				group.removeSpecies(specID);
			for(int genID : deletedGenIDs)
				group.removeGenus(genID);
			group.notifyObservers();
		}
		
	}

	
	/**
	 * Only allowed on a disconnected workspace; exclusion changes in-memory data only, so
	 * permission and SQL exceptions are treated as unexpected and rethrown unchecked.
	 */
	public void excludeSpecies(List<Taxon> excluders)
	{
		if(isConnected())
			throw new IllegalStateException("Attempt to exclude taxa from connected workspace");
		
		try
		{
			for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
			{
				Well well = it.next();
				for(Iterator<Sample> sit = well.getSamples().iterator(); sit.hasNext(); )
				{
					for(Iterator<Smpdtl> dit = sit.next().getAnalyses().iterator(); dit.hasNext(); )
					{
						Smpdtl dtl = dit.next();
						dtl.excludeOccur(excluders);
					}
				}
			}
			
			for(TxGroup group : getTxGroups())
				group.deleteTaxa(excluders);
		}
		catch(SBPermissionException pe)
		{
			throw new RuntimeException("Unexpected permission exception deleting taxa from group in workspace",pe);
		}
		catch(SQLException sql)
		{
			throw new RuntimeException("Unexpected exception loading samples in workspace",sql);
		}
		
		// Taxa are excluded last, after every analysis and group has dropped its references to
		// them.
		taxa.excludeTaxa(excluders);
	}

	
	/**
	 * Each genus's species are deleted first, without deleting unused genera, so the genera
	 * themselves are removed in one batch afterwards.
	 */
	public void deleteGenera(Collection<Genus> genera) throws SQLException, SBException, SBPermissionException
	{
		HashSet<Integer> genIDs = new HashSet<Integer>();
		HashSet<Integer> specIDs = new HashSet<Integer>();
		for(Genus genus : genera)
		{
			Set<Taxon> t = getTaxa(genus.getGenID());
			// The set is reused per genus, so it holds only that genus's species when passed on.
			specIDs.clear();
			for(Taxon taxon : t)
				specIDs.add(taxon.getSpecID());
			deleteSpecies(specIDs,true,null,false);
			genIDs.add(genus.getGenID());
		}
		taxa.deleteGenera(genIDs);
		this.setChanged();
		notifyObservers(Genus.class);

		for(TxGroup group : txGroups.values())
		{
			for(int genID : genIDs)
				group.removeGenus(genID);
			group.notifyObservers();
		}
	}

	public Set<Genus> getUnusedGenera(Collection<Integer> genIDs) throws SQLException
	{
		return taxa.getUnusedGenera(genIDs);
	}

	
	/**
	 * Returns the row count from the taxon update; the private overload then refreshes in-memory
	 * occurrences in every loaded analysis.
	 */
	public int updateOcc(Taxon taxon,String field,char newValue) throws SQLException, SBException, SBPermissionException
	{
		int nUpdated = taxon.updateOcc(field, newValue);
		updateOcc(taxon,field,newValue,-1);
		return nUpdated;
	}

	
	public void updateOcc(Taxon taxon, int newSpecType) throws SQLException, SBException, SBPermissionException
	{
		taxon.updateOccSpecType(newSpecType);
		// A null field and '\0' value signal that only the species type changes.
		updateOcc(taxon,null,'\0',newSpecType);
	}

	/**
	 * newSpecType of -1 means that only the field value changes.
	 */
	private void updateOcc(Taxon taxon,String field,char newValue,int newSpecType) throws SQLException, SBException
	{
		Iterator<Well> itw = getWellIterator();
		while(itw.hasNext())
		{
			Well well = (Well)itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while(sampleIterator.hasNext())
			{
				Sample sample = (Sample)sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while(analyIter.hasNext())
				{
					Smpdtl smpdtl = (Smpdtl)analyIter.next();
					if(smpdtl.updateOccs(taxon, field, newValue, newSpecType))
						smpdtl.notifyObservers();
				}
			}
		}
	}

	/**
	 * Returns false if any sample has analyses by both users, or any well interpretation has
	 * comments on the same sample by both; true means no clash. The two IDs may be equal, in which
	 * case a second analysis or comment by that user counts as a clash.
	 */
	public boolean checkAnalystConflicts(int usrID1,int usrID2) throws SQLException, SBException
	{
		Iterator<Well> itw = getWellIterator();
		while(itw.hasNext())
		{
			Well well = (Well)itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while(sampleIterator.hasNext())
			{
				Sample sample = (Sample)sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while(analyIter.hasNext())
				{
					Smpdtl smpdtl = (Smpdtl)analyIter.next();
					if(smpdtl.getHeader().getAnalystUsrid() == usrID1)
					{
						for(Iterator analyIter2 = sample.analyses.iterator(); analyIter2.hasNext(); )
						{
							Smpdtl smpdtl2 = (Smpdtl)analyIter2.next();
							if((smpdtl != smpdtl2) && (smpdtl2.getHeader().getAnalystUsrid() == usrID2))
								return false;
						}
					}
				}
			}

			Iterator<WellInterp> wellInterpIterator = well.getInterpIterator();
			while(wellInterpIterator.hasNext())
			{
				WellInterp interp = wellInterpIterator.next();
				for(Biocom biocom : interp.getComments())
				{
					if(biocom.getAnalyst() == usrID1)
					{
						for(Biocom biocom2 : interp.getComments())
						{
							if((biocom != biocom2) && (biocom.getSample() == biocom2.getSample()) && (biocom2.getAnalyst() == usrID2))
								return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * A no-op unless headers were loaded, so the refresh never triggers a first load.
	 */
	void refreshInterps(Statement stmt) throws SQLException
	{
		if(interpHdrs == null)
			return;
		InterpHdr.refresh(stmt, this, interpHdrs);
	}

	/**
	 * Loads at most once; later calls return while the map exists.
	 */
	void loadInterps() throws SQLException
	{
		if(interpHdrs != null)
			return;
		
		interpHdrs = new HashMap<Integer,InterpHdr>();
		InterpHdr.loadAll(this, interpHdrs);
	}

	
	public boolean hasInterpsLoaded()
	{
		return (interpHdrs != null);
	}

	
	/** Gets the interps with positive IDs, sorted, with the default (ID 0) first if it exists */
	public List<InterpHdr> getInterps() throws SQLException
	{
		if(interpHdrs == null)
			loadInterps();
		
		LinkedList<InterpHdr> list = new LinkedList<InterpHdr>();
					
		Collection c = interpHdrs.values();
		for(Iterator it=c.iterator(); it.hasNext(); )
		{
			InterpHdr interp = (InterpHdr)it.next();
			if(interp.getInterpID() > 0)
				list.add(interp);
		}
		Collections.sort(list);
		InterpHdr defaultInterp = interpHdrs.get(new Integer(0));
		if(defaultInterp != null)
			list.add(0,defaultInterp);
		return list;
	}

	public InterpHdr getInterp(int interpID) throws SQLException
	{
		if(interpHdrs == null)
			loadInterps();
		return interpHdrs.get(interpID);
	}

	
	/**
	 * Returns the first case-insensitive description match, in hash map order, or null.
	 */
	public InterpHdr getInterp(String name) throws SQLException
	{
		if(interpHdrs == null)
			loadInterps();
		Collection c = interpHdrs.values();
		for(Object o : c)
		{
			InterpHdr interp = (InterpHdr)o;
			if(interp.getDescription().equalsIgnoreCase(name))
				return interp;
		}
		return null;
	}

	/**
	 * Errors from individual wells are swallowed so the header is still removed from the cache.
	 * The header map must already be loaded.
	 */
	public void removeInterp(InterpHdr interp)
	{
		for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
		{
			Well well = it.next();
			try
			{
				if(well.hasInterpLoaded(interp.getInterpID()))
				{
					WellInterp wellInterp = well.getInterp(interp.getInterpID());
					well.removeInterp(wellInterp);
					well.notifyObservers(interp);
				}
			}
			catch(SBException e)
			{
				
			}
		}
		interpHdrs.remove(interp.getInterpID());
	}

	
	public void loadTaxa() throws SQLException
	{
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());
	}

	
	void loadTaxa(int wellID) throws SQLException
	{
		taxa.loadTaxa(wellID);
	}

	
	public void load() throws SQLException, SBException
	{
		int nSamples;
		Calendar time = Calendar.getInstance();
		
		// Order matters: taxa first so occurrences can resolve against them, then wells, samples,
		// analyses and occurrences, each level depending on the one before.
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());
		
		lithdesc = new Lithdesc(this,false);
		System.out.println("User: " + user.getUsrID());
		
		getAbnSchemes(); // Load from Database
		getEnvScheme(0);

		// Load Wells
		String sql = "SELECT well_id FROM " + DBTableName("well_ident") + " ORDER BY well_id";
		try(Statement stmt = getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while(rs.next())
			{
				int wellID = rs.getInt("well_id");
				getWell(wellID);
			}
		}
		System.out.println("Loaded: " + getnLoadedWells() + " wells");
		/*********************** LOAD THE SAMPLES ***********************/
		
		nSamples = Well.loadAllSamples(this);
		System.out.println("Loaded: " + nSamples + " samples");
		System.out.println("Loaded: " + Smpdtl.loadAll(this) + " analyses.");
		System.out.println("Loaded: " + TaxonOcc.loadAll(this,taxa) + " occurrences.");
		
		/*********************** LOAD INTERVALS AND BIOCOMS ***********************/
				
		loadInterps();
		
		// The interval and comment loaders take a lookup by well ID; it is built only after all
		// wells are loaded, so every well read above is present.
		HashMap<Integer,Well> wellLookup = new HashMap<Integer,Well>();
		for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
		{
			Well well;
			well = it.next();
			wellLookup.put(new Integer(well.getWellID()), well);
		}

		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this,wellLookup,interpHdrs,true) + " IGD intervals.");
		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this,wellLookup,interpHdrs,false) + " Lithostrat intervals.");
		System.out.println("Loaded: " + Biocom.loadAll(this,wellLookup,interpHdrs) + " Biostrat Comments.");
		
		// Loop through all wells, getting data

		int totalWells = getnLoadedWells();
		int n = 0;
		Well well;
		for(Iterator<Well> it=getWellIterator(); it.hasNext(); )
		{
			WellInterp wellInterp;
			int dType;
			
			well = it.next();
			n++;
			System.out.println("Loading data for well ("+n+"/"+totalWells+") :" + well);
			System.out.flush();
			well.loadInterps();
			
			for(Iterator<WellInterp> wit=well.getInterpIterator(); wit.hasNext(); )
			{
				wellInterp = wit.next();
				wellInterp.load(well);
				well.loadSampleAges(wellInterp);
			}
				
			// Pre-load various stuff for this well
			for(dType=1; dType<27; dType++)
			{
				switch(dType)
				{
				// 19 falls through to 20 and 21, 20 falls through to 21
				case 19: well.getCores();
				case 20: well.getCasing();
				case 21: well.getLithIntervals(); break;
				case 24: well.getMarkers(); break;
				case 25: well.getTVDlist(true); well.getTVDlist(false); break;
				case 26: well.getTWTlist(); break;
				case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
				case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
				case 22: case 23: case 27: break;
				
				default: try{throw new SBException("Attempt to load data");} catch(SBException sbe){System.out.println("Exception while loading data type: " + dType + " : " + sbe.getMessage()); break;}
				}
			}
			
			// Requests a collection after each well so memory from per-well loading can be
			// reclaimed before the next well on large databases.
			Runtime.getRuntime().gc();
		}
	
	System.out.println("Elapsed: " + (Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis())/1000+" secs.");
}

	public void getChartScales(DefaultComboBoxModel model) throws SQLException
	{
		if(chartScales == null)
			loadChartScales();
		model.removeAllElements();
		for(int iScale : chartScales)
			model.addElement(String.valueOf(iScale));
	}

	
	@SuppressWarnings("unchecked")
	public List getChartScales() throws SQLException
	{
		if(chartScales == null)
			loadChartScales();
		return new ArrayList<Object>(chartScales);
	}

	
	/**
	 * Loads at most once; callers may call it unconditionally.
	 */
	private void loadChartScales() throws SQLException
	{
		if(chartScales != null)
			return;
		
		chartScales = new ArrayList<Integer>();

		String sql = "SELECT scale FROM " + DBTableName("SBSCALES") + " ORDER BY scale";
		try(Statement stmt = getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while(rs.next())
			{
				int iScale = rs.getInt("scale");
				chartScales.add(Integer.valueOf(iScale));
			}
		}
	}

	
	public void addChartScale(int scale) throws SQLException
	{
		// Allowed range is 1..100000; a scale already present is ignored without touching the
		// database.
		if(scale < 1 || scale > 100000)
			throw new IllegalArgumentException("Attempt to add illegal chart scale: " + scale);
		loadChartScales();
		for(Integer i : chartScales)
		{
			if(i.intValue() == scale)
				return;
		}
		String sql = "INSERT INTO " + DBTableName("SBSCALES") + " (scale) VALUES (" + scale + ")";
		try(Statement stmt = getDatabase().createStatement())
		{
			stmt.executeUpdate(modQuery(sql));
		}
		chartScales.add(Integer.valueOf(scale));
		// Kept sorted to match the ORDER BY used when loading.
		Collections.sort(chartScales);
	}

	public void deleteChartScale(int scale) throws SQLException
	{
		loadChartScales();
		Integer found=null;
		for(Integer i : chartScales)
		{
			if(i.equals(scale))
				found = i;
		}
		if(found == null)
			return;
		String sql = "DELETE FROM " + DBTableName("SBSCALES") + " WHERE scale=" + scale;
		try(Statement stmt = getDatabase().createStatement())
		{
			stmt.executeUpdate(modQuery(sql));
		}
		chartScales.remove(found);
	}

    	
	/**
	 * The built-in list always comes first; database entries are appended only if not already
	 * present, so a database cannot reorder or remove defaults. The list is cached after the first
	 * call, even when disconnected.
	 */
	public List<String> getCasingDiameters() throws SQLException
	{
		if(casingDiameters == null)
		{
			
			casingDiameters = new ArrayList<String>();
			String[] diams = new String[]{"42","36","32 3/4","32","30","26","24","20","18 3/4","18 5/8","18 1/2","18","16","13 3/8","10 3/4","10 3/8","9 5/8","8 1/2","7 5/8","7","6","5 1/2","5","4 1/2"};
			casingDiameters.addAll(Arrays.asList(diams));
			if(!isConnected())
				return casingDiameters;
			// Read in list from DB
			String sql = "SELECT diam FROM " + DBTableName("casdiam") + " ORDER BY sort_order";
			try(Statement stmt = getDatabase().createStatement())
			{
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				while(rs.next())
				{
					String diam = rs.getString("diam");
					if(!casingDiameters.contains(diam))
						casingDiameters.add(diam);
				}
			}
		}
		return casingDiameters;
	}

	/**
	 * Does nothing when hasCasdiam is already true; on Oracle, all users also get read and write
	 * access to the new table.
	 */
	public void createCasdiam() throws SQLException
	{
		if(hasCasdiam)
			return;
		try(Statement stmt = getDatabase().createStatement())
		{
			String sql = "CREATE TABLE " + DBTableName("casdiam") + " (sort_order number, diam ";
			sql += getDBCharType();
			sql += "(10))";
			stmt.executeUpdate(modQuery(sql));
			
			if(dbType == SBdb.DBType.ORACLE)
			{
				sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + DBTableName("casdiam") + " TO PUBLIC";
				stmt.executeUpdate(modQuery(sql));
			}
		}
		hasCasdiam = true;
	}

	/**
	 * Replaces all stored rows, numbering sort_order from 1 in list order. A blank entry aborts
	 * after earlier rows were already written. The cache is replaced even when nothing was stored;
	 * passing null resets it so the next read reloads.
	 */
	public void storeCasingDiameters(List<String> diameters) throws SQLException, SBException, SBPermissionException
	{
		if(diameters != null && hasCasdiam)
		{
			if(!SBRestrictable.canWrite(this))
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			
			try(Statement stmt = getDatabase().createStatement())
			{
				// Clear any old stuff
				String sql = "DELETE FROM " + DBTableName("casdiam");
				stmt.executeUpdate(modQuery(sql));
				
				// Save diameters
				int n=1;
				for(String d : diameters)
				{
					if(d ==  null || d.length() == 0)
						throw new SBException("Casing diameter blank");
					sql = "INSERT INTO " + DBTableName("casdiam") + " (sort_order, diam) VALUES (" + n + "," + SB.DBString(d) + ")";
					stmt.executeUpdate(modQuery(sql));
					n++;
				}
				
			}
		}
		this.casingDiameters = diameters;
	}

	
	public boolean getHasCasdiam(){return hasCasdiam;}

	/**
	 * Takes the part before the first '.' of the prefix, or the whole prefix when there is no dot
	 * or the dot is first. PostgreSQL gets lower case, others upper case; for example "abc.tx_"
	 * gives "ABC". Returns null when there is no prefix.
	 */
	public String getSchema()
	{
		String schema = null;

		if(tablePrefix != null && tablePrefix.length() > 0)
		{
			if(tablePrefix.indexOf('.') > 0)
				schema = tablePrefix.substring(0,tablePrefix.indexOf('.'));
			else
				schema = tablePrefix;
			
			schema = dbType == DBType.POSTGRESQL ? schema.toLowerCase() : schema.toUpperCase(Locale.ENGLISH);
		}

		return schema;
	}

	
	/**
	 * Cached after the first hit; a stored ID of zero or less gives null without caching.
	 */
	public Well getCurrentWell() throws SQLException, SBException
	{
		int wellID;
		
		if(currentWell != null)
			return currentWell;
		
		wellID = Lastval.getInt(this, "WELL_ID");
		if(wellID > 0)
		{
			currentWell = getWell(wellID);
			return currentWell;
		}
		return null;
	}

	
	void refreshProjects(Statement stmt) throws SQLException, SBException
	{
		wells.refreshProjects(stmt);
	}

	/**
	 * Project 0 is the default project and cannot be fetched here.
	 */
	public Project getProject(int projID) throws SQLException
	{
		if(projID == 0)
			throw new IllegalStateException("Attempt to get default project");
		return wells.getProject(projID);
	}

	public Project addProject(String name) throws SQLException, SBPermissionException, InvalidFieldException
	{
		Project project =  wells.addProject(name);
		this.setChanged();
		this.notifyObservers(project);
		return project;
	}

	
	/** <b>Note: deleting groups and sets deletes only those that belong to that project.</b>
	 * If only groups are to be deleted and one of them occurs in one of the project's sets,
	 * a {@link SBException} is thrown.*/
	public void deleteProject(int projID, boolean deleteGroups, boolean deleteSets) throws SQLException, SBPermissionException, SBException
	{
		Collection<TxGroup> groups = getTxGroups(Integer.valueOf(projID),  false);
		Collection<TxGroupSet> sets = getTxGroupSets(projID,  false);
		
		// Checked before anything is changed, so a conflict leaves groups and sets untouched.
		if(deleteGroups && !deleteSets)
		{
			for(TxGroupSet set : sets)
			{
				for(TxGroup group : set.getGroups())
				{
					if(groups.contains((group)))
						throw new SBException("Can't delete group '" + group.getName() + "', which occurrs in set '" + set + "'");
				}
			}
		}
		
		if(!deleteGroups && !deleteSets) // Neither deleted, so just remove project from each group, then each set
		{
			for(TxGroup group : groups)
				group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
			
			for(TxGroupSet set : sets)
				set.update(set.getName(),  0,  set.getGroups(),  set.isOrdered(),  set.getDescr());
				
		}
		else // Either set or groups deleted along with project
		{
			// Sets are handled before groups so a group is no longer referenced by a deleted set
			// when it is removed.
			for(TxGroupSet set : sets)
			{
				if(deleteSets)
					deleteTxGroupSet(set);
				else
					set.update(set.getName(),  0,  set.getGroups(),  set.isOrdered(),  set.getDescr());
			}
			for(TxGroup group : groups)
			{
				if(deleteGroups)
					deleteTxGroup(group);
				else
					group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
			}
		}
		// After this, none of the project's groups or sets remain; each was deleted or moved to
		// project 0.
		assert(getTxGroups(Integer.valueOf(projID),  false).isEmpty());
		assert(getTxGroupSets(projID,  false).isEmpty());
		
		wells.deleteProject(projID);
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

    
    /**
     * Describe a scheme, as text file.
     * @param file
     * @throws util.SBException
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    public void describeText(File file) 
    throws SBException,SQLException,IOException 
    {
        String eol = "\r\n";
        String lastTable = null;
        if(connection == null)
            throw new util.SBException("No connection");
        if(meta == null) 
            meta = connection.getMetaData();
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        String schema = this.tablePrefix;
        System.out.println("Scheme is: "+schema);
        // Only the part of the prefix before the first dot is used as the schema; for example
        // "SB.X" gives "SB".
        if(schema != null && schema.indexOf('.') >= 0)
            schema = schema.substring(0,schema.indexOf('.'));
        ResultSet rs = meta.getColumns(null,schema,"%","%");
        List<String> pks = new LinkedList<String>();  // Primary keys.
        while(rs.next()) 
        {
            String tableName = rs.getString("TABLE_NAME");
            // Names starting with MSys are skipped as system tables.
            if(tableName.startsWith("MSys"))
                continue; // Skip system tables
            if(tableName.indexOf(' ') >= 0)
                continue; // Skip names containing spaces
            String columnName = rs.getString("COLUMN_NAME"); 
            // Rows from getColumns arrive grouped by table, so a change of name starts a new
            // section and reloads that table's primary keys.
            if(!tableName.equals(lastTable)) 
            {
                lastTable = tableName;
                out.write("#"+eol+tableName);
                pks.clear();
                try 
                {
                    ResultSet rs2 = meta.getPrimaryKeys(null,schema,tableName);         
                    while (rs2.next()) 
                        pks.add(rs2.getString("COLUMN_NAME"));
                }
                catch(Exception e) 
                {
                    System.out.println("Warning: primary keys not supported.");
                }
                out.write(eol);
            }   
            // Names are padded with blanks and cut to 12 characters and type names to 10, so
            // longer names are truncated in the file.
            String paddedColumnName = (columnName+"            ").substring(0,12);
            String typName = (rs.getString("TYPE_NAME")+"             ").substring(0,10);
            out.write("Column\t"+paddedColumnName+"\t\t"+typName+"\t"+rs.getInt("COLUMN_SIZE"));
            if(pks.contains(columnName)) 
                out.write("\tPRIMARYKEY");
            int nullable = rs.getInt("NULLABLE");
            // A column may be marked NOTNULL twice, once from NULLABLE and once from IS_NULLABLE;
            // createTables accepts the repeat.
            if(nullable == 0) 
                out.write("\tNOTNULL"); 		
            String isNullable = rs.getString("IS_NULLABLE");
            if(isNullable != null && isNullable.equals("NO")) 
                out.write("\tNOTNULL");
            String remarks = rs.getString("REMARKS");
            if(remarks != null) 
                out.write("\t# "+remarks);
            out.write(eol);
        }
        out.write(eol);
        out.close();
    }

    /**
     * Creates the tables on the connected database based on the input fileName.
     * @param schemaFile 
     * @throws java.sql.SQLException 
     * @throws java.io.IOException 
     * @throws util.SBException 
     */
    public void createTables(File schemaFile) 
    throws SQLException,IOException,SBException 
    {
        boolean requiredTable = true;
        String tableName = null;
        List columns = new LinkedList();
        BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
        String line = tableDef.readLine();
        try(Statement stmt = connection.createStatement())
        {
            while(line != null) 
            {
                line = line.trim();
                // Blank lines and lines starting with # are skipped; a # later in a line starts a
                // trailing comment that is cut off.
                if(!(line.length() > 0 && !line.startsWith("#"))) 
                {
                    line = tableDef.readLine();
                    continue;
                }
                if(line.indexOf('#') > 0) 
                    line = line.substring(0,line.indexOf('#')).trim();
                // Section markers first save the table in progress, then switch whether the tables
                // that follow are required or optional.
                if(line.equalsIgnoreCase("[OPTIONAL]")) 
                {
                    if(!saveTable(requiredTable,stmt,tableName,columns)) 
                    {
                        tableName = null;
                        break;
                    }
                    else 
                    {
                        tableName = null;
                        requiredTable = false;
                        line = tableDef.readLine();
                        continue;
                    }
                }
                if(line.equalsIgnoreCase("[REQUIRED]")) 
                {
                    if(!saveTable(requiredTable,stmt,tableName,columns)) 
                    {
                        tableName = null;
                        break;
                    }
                    else 
                    {
                        tableName = null;
                        requiredTable = true;
                        line = tableDef.readLine();
                        continue;
                    }
                }
                // Column lines read as "Column name type [size] [NOTNULL|PRIMARYKEY]..."; an
                // Optional line has one extra token before the name, which is skipped.
                if(line.startsWith("Column") || line.startsWith("Optional")) 
                {
                    StringTokenizer tok = new StringTokenizer(line);
                    Column column = new Column();
                    if(tok.nextToken().equals("Optional")) 
                        tok.nextToken();
                    column.name = tok.nextToken();
                    // A column named "references" is renamed to "reference".
                    if(column.name.equalsIgnoreCase("references")) 
                        column.name = "reference";
                    column.type = tok.nextToken();
                    // The size must be an integer or parseInt throws; any further token other than
                    // NOTNULL or PRIMARYKEY aborts the load.
                    if(tok.hasMoreTokens()) 
                        column.size = Integer.parseInt(tok.nextToken().trim());
                    while(tok.hasMoreTokens()) 
                    {
                        String constraint = tok.nextToken();
                        if(constraint.equalsIgnoreCase("NOTNULL")) 
                            column.notNull = true;
                        else if(constraint.equalsIgnoreCase("PRIMARYKEY")) 
                            column.primaryKey = true;
                        else 
                            throw new util.SBException("Unrecognised constraint in line: "+line);
                    }
                    columns.add(column);
                } 
                else 
                {
                    if(tableName != null && columns.size() > 0) 
                    {
                        if(!saveTable(requiredTable,stmt,tableName,columns)) 
                        {
                            tableName = null;
                            break;
                        }
                        tableName = null;
                    }
                    // Any other non-blank line names a new table, after the previous table with
                    // columns has been saved.
                    tableName = line; // Table names start on a new line, so save the name.
                }
                line = tableDef.readLine();
            }
            // The last table in the file has no following header, so it is saved here.
            if(!saveTable(requiredTable,stmt,tableName,columns))
                return;
        }
        // Tables are committed only when the whole file has been read without an exception.
        connection.commit();
        tableDef.close();
    }

    // Saves a table during createTables, if required.
    boolean saveTable(boolean requiredTable,Statement stmt,String tableName,List columns) 
    throws SQLException 
    {
        // A null name means no table is in progress, which is not an error.
        if(tableName == null) 
            return true;
        // Of the optional tables, only these are created.
        if(!requiredTable 
                && !tableName.equalsIgnoreCase("ANALY_HDR")
                && !tableName.equalsIgnoreCase("CASDIAM")
                && !tableName.equalsIgnoreCase("ENVTRN")
                && !tableName.equalsIgnoreCase("IGD_HDR")			
                && !tableName.equalsIgnoreCase("SBLTHTRN")
                && !tableName.equalsIgnoreCase("LTHTRNSCH")
                && !tableName.equalsIgnoreCase("SYNSCH")
            ) 
        {
            // Optional tables not named in the list are dropped from the output; the column list
            // is cleared either way so it does not carry over to the next table.
            columns.clear();
        } 
        else 
        {
            createTable(stmt,tableName,columns,false);
            System.out.println("Created table: "+tableName);
            columns.clear();
        }
        return true;
    }		

    // Tables to copy, in copy order.
    public static String[] getTableCopyList() 
    {
        String[] tables = {
            "CONTROL","DBVERSION","USERDEF","WELLS","WELL_IDENT","INTERP",
            "SAMPLES","ABNSCHME","ABNSCHMBR","CASDIAM","CASING","DISCS","CATEGORY","CATCOL","SMPTYPES","CHLABELS","CORES",
            "CORESHIFT","ENV_SCH","ENVSCHMBR","ANALY_HDR","BCMMNTS","ENVTRN","FAULTS","GENUS","IGD_DEF",
            "IGD_SCH","IGD_DICT","CMPSTD","IGD_ENV","IGD_HDR","IGD","AGE_CURVE","AGE_TRACE","IGD_COLMAP",
            "SBIMAGE","IMAGE_SET","IMAGE_SETMBR",
            "INTCMMNTS","LICENCE","LITHDESC","LOC","LOCNODE",
            "LOGDEF","LOG_CURVE","LOG_TRACE","LTHTRNSCH","PREF_SYSTEM","PREF_USER", 
            "SBCHARTS","SBCHCLIN","SBCHPANL","SBGS","SBILITH","SBLOGTRC","SBLTHSCH","SBLTHMBR",
            "SBLTHPAT","SBLTHTRN","SBQLITH","SBSCALES","SBSLITH","SBSSR","SBTEMPLT", 
            "SBPANELS","SBLOGTPL","SBWLLST","SBWLMB","SMPDTL","SOURCE","SPECIES", 
            "SIPMDICT","SIPMCODE", "EVENTDIC","EVENTS","CMPSTDEV","OVERLAY","OVR_MAP","SPECIESTYPE","TXGROUP","GROUPMBR",
            "GROUPMBR_GENUS","GROUPSET","SETMBR","SURFACE","SQPICK","SYNSCH","SYNONYMY","TAXONOCC","COREIMAGE", 
            "TVDHDR","TXDEPTH","TXIMAGE","TXLOAD","EVLOAD","TXNOTES","TXREFS", 
            "WELLSMARK","WELLTVD","WELLTWT",			
            "CHART","CHARTCORR","CHTBLOCK","CHTPANL","CHTBLOCKMBR","CHTCORROCC","CHTCORROCC_STD","CHTCORROCC_STD_UNIT","CHTLN_EV",
            "CHTLN_SURFACE","CHTLN_UNIT","CHTLN_LOG","CHTMBR","CHTPANL_BLKMBR","CHTPANLMBR","CHTLOG","CHTPREF_BLK","CHTPREF_CHT",
            "CHTPREF_SCH","CHTPROJ","CHTANALYST","CHTSPECTYPE","IGD_SCH_ACL","CMPSTD_ACL","WELL_IDENT_ACL","TXGROUP_ACL","GROUPSET_ACL","CHART_ACL",
            "CHTBLOCK_ACL","CHTPANL_ACL","CHARTCORR_ACL","ENV_SCH_ACL",
            "TXURL","CHRON", "IGD_DICT_LSTRAT","CHTLN_UNIT_LSTRAT","IGD_LSTRAT"
            ,"AUDITTRAIL", "IGD_EV", "INTERVAL_LOG_DEF", "INTERVAL_LOG_TRACE","IPS_BATHY"
        };
        return tables;
    }

    // Gets the row count of a table or query in this database.
    // If the table exists its rows are counted, otherwise the rows returned by 
    // the query (argument 3) are counted.
    public int getTableRowCount(Statement stmt,String table_or_name,String query) 
            throws SQLException 
    {
        int nRows;
        // If a table by this name exists its rows are counted; otherwise the fallback query's rows
        // are counted, and -1 is returned when there is none.
        ResultSet rs = meta.getTables(null,getSchema(),table_or_name,null);
        if(rs.next()) 
            return getTableRowCount(stmt,table_or_name);
        if(query == null) 
            return -1;
        rs = stmt.executeQuery(modQuery(query));
        nRows = 0;
        while(rs.next())
            ++nRows;
        return nRows;
    }

		
    // Gets the row count of a table in this database.  
    public int getTableRowCount(Statement stmt,String table) 
            throws SQLException 
    {
        String query = "SELECT count(*) AS r FROM "+DBTableName(table);
        ResultSet rs = stmt.executeQuery(modQuery(query));
        if(rs.next()) 
            return rs.getInt("r");
        return -1;
    }

		
	/**
     * Copy table data to new database. Copies the tables listed in 
     * getTableCopyList.
     * @param newDB          Database to copy to.
     * @param allTables      If true, copy all tables.              
     * @throws java.sql.SQLException
	 * @throws ParseException 
     */
    public void copyTables(SBdb newDB,boolean allTables) 
            throws SQLException, ParseException 
    {
        String[] tables = getTableCopyList();
        for(String tableName:tables) 
        {
            boolean repeat = true;
            while(repeat) 
            {
                try 
                {
                    repeat = false;
                    boolean doCopy = allTables;
                    if(!allTables) 
                    {
                        int opt = JOptionPane.showConfirmDialog(null,
                            "Copy table: "+tableName+"?","New Schema",JOptionPane.YES_NO_CANCEL_OPTION);
                        // Cancel stops the whole copy; tables already copied stay committed.
                        if(opt == JOptionPane.CANCEL_OPTION) 
                            return;
                        if(opt == JOptionPane.YES_OPTION) 
                            doCopy = true;
                    }
                    if(doCopy) 
                        copyTable(newDB,tableName,null,true);
                }
                catch(SQLException se) 
                {
                    String message = se.getMessage();
                    se.printStackTrace();
                    newDB.getDatabase().rollback();
                    int opt = JOptionPane.showConfirmDialog(null,
                        "Error copying data: "+message+"\nSkip this table?\nClick NO to continue after correcting error.",tableName,JOptionPane.YES_NO_OPTION);
                    if(opt == JOptionPane.NO_OPTION) 
                        repeat = true;
                }
            }
        }
    }

    // Copies a table's data to the new database.
    public void copyTable(SBdb newDB, String tableName,String selQuery,boolean doAll) 
            throws SQLException,ParseException 
    {
        ResultSet rs;
        SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Statement newStmt = newDB.connection.createStatement();
        String query;
        if(doAll) 
        {
            System.out.println("Deleting from table: "+newDB.DBTableName(tableName));
            newStmt.executeUpdate("DELETE FROM "+newDB.DBTableName(tableName)); 
	}
        query = "SELECT * FROM "+newDB.DBTableName(tableName);
        // The target table is queried only to learn its columns, so the copy is driven by the new
        // schema: columns that exist only in the source are not copied.
        rs = newStmt.executeQuery(query); // Force resultsetmetadata
        ResultSetMetaData copyMeta = rs.getMetaData();
        int nCols = copyMeta.getColumnCount();
        // Build the select statement from the target table's columns.
        query = "SELECT ";
        for(int i=1; i<=nCols; i++) 
        {
            String columnName = copyMeta.getColumnName(i);
            // PLAN is bracketed on SQL Server, where it is a reserved word; the select uses this
            // database's type and the insert below uses the target's.
            if(columnName.equalsIgnoreCase("PLAN") && dbType == DBType.MSSQLSERVER)
                columnName = "["+columnName+"]";
            query += columnName;
            if(i < nCols) 
                query += ",";
        }		
        query += " FROM " + DBTableName(tableName);
	Statement stmt = getDatabase().createStatement(); 
        if(selQuery!=null) 
            query += selQuery;
        try 
        {
            System.out.println("Executing query in copyTable: "+query);
            rs = stmt.executeQuery(query);
        } 
        catch(SQLException se) 
        {
            query = "SELECT * FROM " + DBTableName(tableName);
            if(selQuery!=null) 
                query += selQuery;
            System.out.println("Re-trying: Select query: "+query);								
            rs = stmt.executeQuery(query);
            copyMeta = rs.getMetaData();
            nCols = copyMeta.getColumnCount();
        }
        // The type checks below use the source result set, while the column names and null types
        // use copyMeta, which is the target's metadata unless the fallback above ran.
        ResultSetMetaData copyFromMeta = rs.getMetaData();
        query = "INSERT INTO "+newDB.DBTableName(tableName)+" (";
        for(int i=1;i<=nCols;i++) 
        {
            String columnName = copyMeta.getColumnName(i);
            if(columnName.equalsIgnoreCase("PLAN") && newDB.dbType == DBType.MSSQLSERVER)
                columnName = "["+columnName+"]";
            query += columnName;
            if(i < nCols) 
                query += ",";
        }		
        query += " ) VALUES (";
        for(int i=1; i<=nCols; i++) 
        {						
            query += "?";
            if(i < nCols)
                query += ",";
        }
        query += ")";
        PreparedStatement pStmt = newDB.getDatabase().prepareStatement(query);
        int nRows = 0, nBatch = 0;
        while(rs.next()) 
        {
            String paramString = "";
            // Parameters are cleared between rows except on Oracle, where every column is set
            // again on each row anyway.
            if(newDB.dbType != DBType.ORACLE)
                pStmt.clearParameters();
            for(int col=1; col<=nCols; col++) 
            {
                if(copyFromMeta.getColumnType(col) == Types.BLOB) 
                {
                    pStmt.setBytes(col,rs.getBytes(col));
                    paramString += "BLOB as GetBytes,";
                } 
                else if(copyFromMeta.getColumnType(col) == Types.CLOB) 
                {
                    pStmt.setCharacterStream(col,rs.getCharacterStream(col));
                    paramString += "CLOB,";
                }
                else 
                { 
                	// Handle other columns.
                    Object o = rs.getObject(col);
                    if(o != null) 
                    {
                        // SQLite gets floats widened to double before binding.
                        if(newDB.dbType == DBType.SQLITE && o instanceof Float)
                            o = new Double(((Float)o).floatValue());
                        // User-id columns keep their value only when it parses as a positive
                        // integer naming a known user; zero, negatives, unknown ids and
                        // non-numeric text become NULL of the target column type.
                        if(copyMeta.getColumnName(col).equalsIgnoreCase("CREATOR") 
                           || copyMeta.getColumnName(col).equalsIgnoreCase("MODIFIER") 
                           || copyMeta.getColumnName(col).equalsIgnoreCase("UPDATER")) 
                        {
                            try 
                            {
                                int usrID = Integer.parseInt(o.toString());
                                if(usrID <= 0 || getUser(usrID) == null)
                                    pStmt.setNull(col,copyMeta.getColumnType(col));
                                else 
                                    pStmt.setObject(col,o);
                            }
                            catch(NumberFormatException ex) 
                            {
                                pStmt.setNull(col,copyMeta.getColumnType(col));
                            }
                        }
                        else if(o.getClass().getName().equals("oracle.sql.TIMESTAMP")) 
                        {
                            Date d = timestampDateFormat.parse(o.toString());									
                            Timestamp o2 = new Timestamp(d.getTime());									
                            pStmt.setObject(col,o2);
                        } 
                        else 
                        {
                            if(copyFromMeta.getColumnType(col) == Types.NUMERIC) 
                            {
                                // Numeric values longer than 40 characters in text form are bound
                                // as their first 40 characters, as a string.
                                if(o.toString().length() > 40) 
                                {
                                    System.out.println("Truncating object: "+o+" in param string: "+paramString);
                                    pStmt.setObject(col,o.toString().substring(0,40));		
                                } 
                                else 
                                    pStmt.setObject(col,o);		
                            } 
                            else 
                                pStmt.setObject(col,o);		
                        }
                    } 
                    else // For a NULL field, send the correct column type as null to the copyTo data
                    {  
                        // For NULLs, DECIMAL is sent as DOUBLE and NVARCHAR as VARCHAR so setNull
                        // gets a type the target driver accepts.
                        int type = copyMeta.getColumnType(col);
                        if(type == Types.DECIMAL) 
                            type = Types.DOUBLE;
                        if(type == Types.NVARCHAR) 
                            type = Types.VARCHAR;
                        pStmt.setNull(col,type);
                    }
                    paramString += o + ",";
                }
            }
            pStmt.addBatch();
            ++nRows;
            if(nRows % 10000 == 0) 
                System.out.printf("Added %,d rows\n",nRows);
            // Committing every 300000 rows bounds the batch held in memory; 10000 is only the
            // progress print interval, so 650000 rows give two mid-way commits and a final batch
            // of 50000.
            if(nRows % 300000 == 0)  // Execute and commit every 300000 rows.
            {
                System.out.println("Executing & committing batch # "+ ++nBatch+" ...");
                executeBatch(pStmt,query);
                newDB.commit();
            }
        }
        System.out.println("Executing & committing batch # "+ ++nBatch);
        executeBatch(pStmt,query);
        newStmt.close();
        pStmt.close();
        stmt.close();
        newDB.commit();
    }

    // Executes a batch of statements and prints the row counts; on error prints the SQL.
    private void executeBatch(PreparedStatement pStmt, String query) 
            throws SQLException
    {
        try 
        {
            int[] r = pStmt.executeBatch();
            int nInserted = 0, nError = 0, nNoInfo = 0;
            for(int row : r) 
            {
                // Counts above zero are inserted rows, EXECUTE_FAILED is an error, and anything
                // else, including SUCCESS_NO_INFO, is counted as no info.
                if(row > 0)
                    ++nInserted;
                else if(row == Statement.EXECUTE_FAILED)
                    ++nError;
		else 
                    ++nNoInfo;
            }
            System.out.println("Number of rows affected: "+r.length+", Inserted: "+nInserted
                        +", Error: "+nError+", No Info: "+nNoInfo);
        } 
        catch (SQLException se) 
        {
            System.out.println("SQL :"+query);
            throw se;
        }
    }

    /**
     * Set Oracle grants for this schema.
     * @param grantee Grantee name
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void setGrants(String grantee)
            throws SQLException, SBException
    {
        if(dbType != DBType.ORACLE) 
            throw new util.SBException("Not an Oracle database");
        // The grantee is placed in the statement text, so only plain identifiers are accepted.
        if(grantee != null && !grantee.matches("[A-Za-z][A-Za-z0-9_$#]*"))
            throw new util.SBException("Invalid grantee: "+grantee);
        ResultSet tables = meta.getTables(null,getSchema(),"%",new String[] {"TABLE"} );
        try(Statement stmt = connection.createStatement())
        {
            while(tables.next()) 
            {
                String tableName = tables.getString("table_name");
                String ddl = "GRANT ALL ON "+DBTableName(tableName)+" TO "+grantee;
                stmt.execute(ddl);
            }
        }
        // The grants run on a connection that is not in auto-commit mode in this flow, so they
        // take effect only after this commit; an SQLException above skips it.
        connection.commit();
    }

    // Drops (if asked and possible) and creates this table on this database.
    void createTable(Statement stmt, String name, List columns, boolean doDrop) 
            throws SQLException 
    {
        // A table named "image" in any letter case is never created.
        if(name.equalsIgnoreCase("image")) 
            return;
        if(doDrop) 
        {
            try 
            {
                String ddl = "DROP table "+name;
                stmt.executeUpdate(ddl);
            } 
            catch(Exception e) 
            {
            }
        }
        String ddl = "CREATE TABLE "+DBTableName(name)+" ( ";
        Iterator it = columns.iterator();
        // The key constraint is named after the table, for example WELLS_pk.
        String pk = " CONSTRAINT "+name+"_pk PRIMARY KEY (";
        boolean hasPk = false;
        while(it.hasNext()) 
        {
            Column column = (Column)it.next();
            ddl += column.name+" ";
            ddl += column.getType(dbType);
            // Only text columns get a size, written as for example "(40)".
            if(column.type.equalsIgnoreCase("text")) 
                ddl += "("+column.size+")";
            if(column.notNull) 
                ddl += " NOT NULL";
            if(column.primaryKey) 
            {
                if(hasPk) 
                    pk += ",";
                pk += column.name;
                hasPk = true;
            }
            if(it.hasNext()) 
                ddl += ",";
        }
        if(hasPk) 
            ddl += ","+pk+")";
        ddl += ")";
        stmt.executeUpdate(ddl);
    }

    

    /**
     * Get the type of database JDBC connection
     *
     * @throws SQLException 
     */
    private void setDBType() throws SQLException {
        String dbTypeName = meta.getDatabaseProductName();
        if (dbTypeName.equalsIgnoreCase("ACCESS")) {
            dbType = DBType.ACCESS;
        } else if (dbTypeName.equalsIgnoreCase("ORACLE")) {
            dbType = DBType.ORACLE;
            /* 
             * Set NLS settings so that these get read in properly from Oracle
             */
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT='yyyy-mm-dd HH24:MI:SS'");
                stmt.executeUpdate("ALTER SESSION SET NLS_TIMESTAMP_FORMAT='yyyy-mm-dd HH24:MI:SS'");
                stmt.executeUpdate("ALTER SESSION SET NLS_NUMERIC_CHARACTERS='.,'");
            }
        } else if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) {
            /* 
             * Set NLS settings so that these get read in properly from
             * Microsoft SQL
             */
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("SET LANGUAGE BRITISH");
                stmt.executeUpdate("SET DATEFORMAT ymd");
            }
            dbType = DBType.MSSQLSERVER;
        } else if (dbTypeName.equalsIgnoreCase("MySQL")) {
            dbType = DBType.MYSQL;
            String mySQLtrans;
            /* Set READ COMMITTED isolation on both connections */
            try (Statement stmt = connection.createStatement()) {
                mySQLtrans = "SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED";
                stmt.executeUpdate(mySQLtrans);
            }
            try (Statement stmt2 = connection2.createStatement()) {
                stmt2.executeUpdate(mySQLtrans);
            }
        } else if (dbTypeName.equalsIgnoreCase("SQLite")) {
            dbType = DBType.SQLITE;
            try (Statement stmt = connection.createStatement()) {
                String pragma = "PRAGMA foreign_keys = ON;";
                stmt.executeUpdate(pragma);
                stmt.close();
            }
        } else if (dbTypeName.startsWith("Ucanaccess")) {
            dbType = DBType.ACCESS;
        } else if (dbTypeName.startsWith("H2")) {
            dbType = DBType.H2;
        } else if (dbTypeName.equals("PostgreSQL")) {
            dbType = DBType.POSTGRESQL;
        } else {
            throw new IllegalStateException("Cannot recognise database type of ODBC connection: " + dbTypeName);
        }
    }

    public String DBTableName(String tableName) {
        /* Table names are used in upper case */
        tableName = tableName.toUpperCase(Locale.ENGLISH);
        if (tablePrefix != null && tablePrefix.length() > 0) {
            if (!tablePrefix.contains(".")) {
                return tablePrefix + "." + tableName;
            } else {
                return tablePrefix + tableName;
            }
        } else {
            return tableName;
        }
    }

    
    /**
     * Modify a query to translate between different SQL dialects
     * @param query SQL query as a string
     * @return SQL query as a string
     */
    public String modQuery(String query) {
        if (dbType == DBType.ORACLE 
                || dbType == DBType.MSSQLSERVER 
                || dbType == DBType.MYSQL
                || dbType == DBType.SQLITE
                || dbType == DBType.H2
                || dbType == DBType.POSTGRESQL) {
            int i;
            while ((i = query.toUpperCase().indexOf(" UCASE")) >= 0) {
                query = query.substring(0, i) + " upper" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf("(UCASE")) >= 0) {
                query = query.substring(0, i) + "(upper" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf(" LCASE")) >= 0) {
                query = query.substring(0, i) + " lower" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf("(LCASE")) >= 0) {
                query = query.substring(0, i) + "(lower" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf("=UCASE")) >= 0) {
                query = query.substring(0, i) + "=upper" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf(",UCASE")) >= 0) {
                query = query.substring(0, i) + ",upper" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf("=LCASE")) >= 0) {
                query = query.substring(0, i) + "=lower" + query.substring(i + 6);
            }
            while ((i = query.toUpperCase().indexOf(",LCASE")) >= 0) {
                query = query.substring(0, i) + ",lower" + query.substring(i + 6);
            }
        } else {
            int i;
            while ((i = query.indexOf("floor(")) >= 0) {
                query = query.substring(0, i) + "int(" + query.substring(i + 6);
            }
        }

        SqlCache.setSql(query);
        SqlCache.printSql();
        return query;
    }

    /* Load the user with this abbreviation, checking the password where
     one is needed. */

    private void fillUserDetails(String abr, String password)
            throws SQLException, SBException {
        String sql;
        ResultSet rs;
        int userID;
        String name, sysName, userPassword;
        char discID;
        Discipline disc;
        Color colour;
        int priv;
        sql = "SELECT user_id,name,sys_name,disc,user_priv,red,green,blue";
        if (needsPassword()) {
            sql += ",password";
        }
        sql += " FROM " + DBTableName("USERDEF") + " WHERE abr=?";
        PreparedStatement stmt = connection.prepareStatement(modQuery(sql));
        try {
            stmt.setString(1, abr);
            rs = stmt.executeQuery();
            if (rs.next()) {
                userID = rs.getInt("user_id");
                name = rs.getString("name");
                sysName = rs.getString("sys_name");
                discID = rs.getString("disc").charAt(0);
                disc = Discipline.getDisc(discID);
                priv = rs.getInt("user_priv");
                try {
                    colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
                } catch (Exception ex) {
                    colour = Color.BLACK;
                }
                userPassword = "";
                if (needsPassword()) {
                    userPassword = rs.getString("password");
                    if (userPassword != null) {
                        userPassword = SB.crypt(false, "SBPW", userPassword);
                    }
                }
                /* Check the decrypted password against the provided one */
                if (needsPassword()
                        && (userPassword == null
                        || !userPassword.equals(password))) {
                    stmt.close();
                    throw new SBException("Password incorrect");
                }
                user = getUser(userID);
                /* If a persistent object already exists with this ID
                 * then just use that object as it will already be used
                 * as an observer on objects it observes
                 */
                if (user == null) {
                    user = new Userdef(this, userID, abr, name, sysName, disc,
                            colour, userPassword, priv);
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

    public Userdef addUser(String abr, String name, String sysName,
            Discipline discID, Color colour, String pwd, int priv)
            throws SQLException, SBException {
        if (getUser(abr) != null) {
            throw new SBException("User: " + abr + " already exists");
        }
        Userdef u = new Userdef(this, abr, name, sysName, discID, colour, pwd, priv);
        putUser(u);
        return u;
    }

    public void deleteUser(String abr)
            throws SQLException, SBPermissionException {
        Userdef u = getUser(abr);
        if (getUser().isReadOnly()) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        u.delete();
        users.remove(u.getUsrID());
        updateAuditTrail("USERDEF", "DELETE " + u.getName() + "/" + abr + " [" + u.getUsrID() + "]");
    }

    /*
     * PATTERN OF DISCIPLINE TYPE STATIC METHODS
     * 
     * Disctype      discID DiscAdj      DiscNoun       DiscAbr Int Disc
     * --------------------------------------------------------------------------
     * Microfossil   M      Microfaunal  DiscNoun[0]    Micro.  0
     * Nannofossil   N      Nannofloral  DiscNoun[1]    Nanno.  1
     * Palynofossil  P      Palynofloral DiscNoun[2]    Paly.   2
     * Macrofossil   A      Macrofaunal  DiscNoun[3]    Macro.  3
     */
    public static int did2dtype(char discID) {
        switch (discID) {
            case 'M':
                return 2;
            case 'N':
                return 4;
            case 'P':
                return 6;
            case 'A':
                return 8;
            default:
                return 0;
        }
    }

    public static int did2comType(char discID) {
        switch (discID) {
            case 'M':
                return 3;

            case 'N':
                return 5;
            case 'P':
                return 7;
            case 'A':
                return 9;
            default:
                return 0;
        }
    }

    public static String getDiscNoun(char discID) {
        switch (discID) {
            case 'N':
                return discNounString[1];
            case 'P':
                return discNounString[2];
            case 'A':
                return discNounString[3];
            default:
                return discNounString[0];
        }
    }

    public static char getDiscIDFromNoun(String discAdj) {
        if (discAdj.equalsIgnoreCase(discNounString[0])) {
            return 'M';
        }
        if (discAdj.equalsIgnoreCase(discNounString[1])) {
            return 'N';
        }
        if (discAdj.equalsIgnoreCase(discNounString[2])) {
            return 'P';
        }
        if (discAdj.equalsIgnoreCase(discNounString[3])) {
            return 'A';
        } else {
            return 0;
        }
    }

    public static int did2i(char discID) {
        switch (discID) {
            case 'N':
                return 1;
            case 'P':
                return 2;
            case 'A':
                return 3;
            default:
                return 0;
        }
    }

    public static char dt2discID(int dataType) {
        switch (dataType) {
            case 2:
            case 3:
                return 'M';
            case 4:
            case 5:
                return 'N';
            case 6:
            case 7:
                return 'P';
            case 9:
            case 8:
                return 'A';
            default:
                return ' ';
        }
    }

    public static String getDiscAbr(char discID) {
        switch (discID) {
            case 'N':
                return "Nanno.";
            case 'P':
                return "Paly.";
            case 'A':
                return "Macro.";
            default:
                return "Micro.";
        }
    }

    public static String getDiscAdj(char discID) {
        switch (discID) {
            case 'N':
                return "Nannofloral";
            case 'P':
                return "Palynofloral";
            case 'A':
                return "Macrofaunal";
            default:
                return "Microfaunal";
        }
    }

    public static char getDiscIDFromAdj(String discAdj) {
        if (discAdj.equalsIgnoreCase("Microfaunal")) {
            return 'M';
        }
        if (discAdj.equalsIgnoreCase("Nannofloral")) {
            return 'N';
        }
        if (discAdj.equalsIgnoreCase("Palynofloral")) {
            return 'P';
        }
        if (discAdj.equalsIgnoreCase("Macrofaunal")) {
            return 'A';
        } else {
            return 0;
        }
    }

    /**
     * Store the current column widths of a table as a last value preference
     * in the database.
     *
     * @param name Name of the last value preference.
     * @param table The JTable whose widths are stored.
     */
    public void putTableColumnWidths(String name, JTable table)
            throws SQLException {
        int columnWidth;
        String widths = "";
        for (int i = 0; i < table.getColumnCount(); i++) {
            columnWidth = table.getColumnModel().getColumn(i).getWidth();
            widths += columnWidth + " ";
        }
        Lastval.putString(this, name, widths);
    }

    public void setTableColumnWidths(String name, JTable table)
            throws SQLException {
        String widths = Lastval.getString(this, name);
        if (widths != null && widths.length() > 0) {
            StringTokenizer tok = new StringTokenizer(widths);
            if (tok.countTokens() != table.getColumnCount()) {
                return;
            }
            int i = 0;
            while (tok.hasMoreTokens()) {
                int columnWidth = Integer.parseInt(tok.nextToken());
                table.getColumnModel().getColumn(i++).setPreferredWidth(columnWidth);
            }
        }
    }

    /**
     * Commit to the database
     */
    public void commit() throws SQLException {
        taxa.clearStatement();
        getDatabase().commit();
        SqlCache.printCommit();
    }

    /**
     * Rollback
     */
    public void doRollback() {
        try {
            if (getDatabase() != null) {
                getDatabase().rollback();
            }
            SqlCache.printRollback();
        } catch (SQLException sqle) {
            System.out.println("Error rolling back: " + sqle.getMessage());
            sqle.printStackTrace();
        }
    }

    /**
     * Get the preferred term for this taxon
     *
     * @param schID The synonym scheme id
     * @param specID The species ID of the taxon
     * @return The preferred term
     */
    public Taxon getPreferredTerm(int schID, int specID)
            throws SQLException, SBException {
        SynonymScheme scheme = getSynSch(schID);
        if (scheme == null) {
            throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getPreferredTerm");
        }
        int prefID;
        if ((prefID = scheme.getPref(specID)) > 0) {
            return getTaxon(prefID);
        }
        return null;
    }

    /**
     * Update synonymy
     *
     * @param schID The synonym scheme id
     * @param taxon The taxon to be modified.
     * @param pref The preferred term the synonyms are mapped to.
     * @param synonymList The junior synonyms, or null to clear the synonymy
     * of the taxon.
     */
    public void updateSynonymy(int schID, Taxon taxon, Taxon pref,
            List<Taxon> synonymList)
            throws SQLException, SBException, SBPermissionException {
        /*
         * Check for update permission.
         */
        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        SynonymScheme scheme = getSynSch(schID);

        /*
         * Check for a clear - ie delete the synonymy list
         */
        if (synonymList == null) {
            scheme.remove(taxon.getSpecID());
        } else {
            /*
             * Check for the preferred term being null
             */
            if (pref == null) {
                throw new SBException("No prefrred term");
            }
            /* 
             * Check that each taxon to be syn'y'n'd is not actually the 
             * preferred term
             */
            List<Integer> list = new ArrayList<>(synonymList.size());
            for (Taxon t : synonymList) {
                if (t == pref) {
                    throw new SBException("Synonym is same as preferred term");
                }
                list.add(t.getSpecID());
            }
            Taxon prefPref;
            /* 
             * Remove any prior preferred term of the preferred term
             */
            if ((prefPref = getPreferredTerm(schID, pref.getSpecID())) != null) {
                if (!list.contains(prefPref.getSpecID())) {
                    System.out.println("Previous Preferred term: " + prefPref + " is not listed as a junior synonym of: " + pref);
                }
                scheme.deleteSyn(prefPref.getSpecID());
            }
            /* Add the taxon itself to the juniors unless it is the
             * preferred term
             */
            if (taxon != pref) {
                if (!list.contains(taxon.getSpecID())) {
                    list.add(taxon.getSpecID());
                }
            }
            scheme.updateSyn(pref.getSpecID(), list);
        }
    }

    /**
     * Get synonymy
     *
     * @param schID The synonymy scheme ID
     * @param specID The species ID of the taxon
     * @return The synonyms of the taxon
     */
    public List<Taxon> getSynonymy(int schID, int specID)
            throws SQLException, SBException {
        SynonymScheme scheme = getSynSch(schID);
        if (scheme == null) {
            throw new SBException("Synonym scheme ID: " + schID + " unknown in SBdb.getSynonymy");
        }
        List<Taxon> tSyn = new LinkedList<>();
        List<Integer> syn = scheme.getSyn(specID);
        for (Integer synID : syn) {
            tSyn.add(getTaxon(synID));
        }

        return tSyn;
    }

    /**
     * Delete a synonymy scheme
     */
    public void deleteSynonymScheme(SynonymScheme scheme)
            throws SQLException, SBException, SBPermissionException {        
        scheme.delete();
        synSch.remove(scheme.getSchID());
    }

    /**
     * Add a synonymy scheme
     */
    public SynonymScheme addSynonymScheme(String name)
            throws SQLException, InvalidFieldException,
            SBPermissionException {
        Collection<SynonymScheme> c = getSynSchemes();
        /* Check for existing synonymy scheme with same name */
        for (SynonymScheme s : c) {
            if (s.getName().equalsIgnoreCase(name)) {
                throw new InvalidFieldException("Scheme '" + name + "' already exists");
            }
        }

        SynonymScheme scheme = new SynonymScheme(this, name);
        synSch.put(scheme.getSchID(), scheme);
        return scheme;
    }

    /**
     * Add a workspace synonym scheme to this database, linking the workspace
     * taxa to their database taxa. A scheme of the same name is created in
     * this database if none exists.
     *
     * @param ws The workspace holding the scheme
     * @param wsScheme The workspace scheme to add
     * @return Number of links made
     */
    public int addWsSynonymScheme(SBdb ws, SynonymScheme wsScheme)
            throws SQLException, InvalidFieldException,
            SBPermissionException, SBException {

        Collection<SynonymScheme> c = getSynSchemes();
        SynonymScheme dbScheme = null;
        int nUpdated = 0;

        /* Check for existing synonymy scheme in the database */
        for (SynonymScheme s : c) {
            if (s.getName().equalsIgnoreCase(wsScheme.getName())) {
                dbScheme = s;
                break;
            }
        }

        /* If no scheme exists in the database, add it. */
        if (dbScheme == null) {
            dbScheme = addSynonymScheme(wsScheme.getName());
        }

        /* 
         * Traverse the synonyms of the workspace scheme and update
         * the database scheme by mapping across all valid keys and values
         */
        Iterator< Map.Entry<Integer, Integer>> it = wsScheme.getSynonyms().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();

            Taxon wsTaxon = ws.getTaxon(entry.getKey());
            if (wsTaxon != null) {
                if (wsTaxon.getLink() != null) {
                    Taxon dbTaxon = wsTaxon.getLink();
                    /* Ok now grab the workspace preferred term */
                    Taxon wsPref = ws.getTaxon(entry.getValue());
                    if (wsPref != null) {
                        Taxon dbPref = wsPref.getLink();
                        if (dbPref != null) {
                            /* Add the new synonym */
                            List<Integer> existingDbSyns = dbScheme.getSyn(dbPref.getSpecID());
                            if (!existingDbSyns.contains(dbTaxon.getSpecID())) {
                                existingDbSyns.add(dbTaxon.getSpecID());
                                try {
                                    dbScheme.updateSyn(dbPref.getSpecID(), existingDbSyns);
                                    nUpdated++;
                                } catch (SBException sbe) {
                                    System.out.println("Error adding synonym for: " + wsTaxon + ". " + sbe.getMessage());
                                }
                            } else {
                                System.out.println("Synonym already exists for: " + dbTaxon);
                            }
                        } else {
                            System.out.println("Workspace preferred term " + wsPref + " is unmatched in database");
                        }
                    } else {
                        System.out.println("Can't find workspace taxon for ws preferred term specID: " + entry.getValue());
                    }
                } else {
                    System.out.println("Workspace taxon: " + wsTaxon + " is unmatched.");
                }
            } else {
                System.out.println("Can't find workspace taxon for ws specID: " + entry.getKey());
            }
        }
        return nUpdated;
    }

    /**
     * Merge co-occurrence data into the wells.
     *
     * @param coOcc The co-occurrence to merge
     * @param mergeAbundance Whether or not to merge abundance values as well as
     * presence
     */
    public void mergeOcc(CoOccurrence coOcc, boolean mergeAbundance) throws SQLException, SBException {
        wells.mergeOcc(coOcc, mergeAbundance);
    }

    /**
     * Merge two taxa together. This merges the donor taxon into
     * the target taxon.
     *
     * @param donor The donor taxon
     * @param target The target or recipient taxon
     * @param targetSpecType The specType to which we should set the
     * remaining taxon to after the merge.
     * @param retainJuniorSynonym The synonym scheme ID to reload after the
     * merge, or 0 for none.
     */
    public void mergeTaxa(Taxon donor, Taxon target, int targetSpecType,
            int retainJuniorSynonym)
            throws SQLException, SBException, SBPermissionException {
        /* Transfer event assignments from donor to receiver */
        events.mergeTaxonEvents(donor.getSpecID(), target.getSpecID());
        /* Merge in the database */
        taxa.merge(donor, target, targetSpecType, retainJuniorSynonym);

        /* Update taxon references in the wells */
        Iterator<Well> it = wells.getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            well.updateTaxonRef(donor, target);
        }

        /* Replace the donor with the target in the taxon groups and notify 
         observers of changed groups */
        if (txGroups != null) {
            Iterator<TxGroup> iterator = txGroups.values().iterator();
            while (iterator.hasNext()) {
                TxGroup group = iterator.next();
                if (group.removeSpecies(donor.getSpecID())) {
                    group.insertSpecies(target.getSpecID());
                }
                if (group.hasChanged()) {
                    group.notifyObservers();
                }
            }
        }

        if (overlays != null) {
            Iterator< Overlay> it2 = overlays.values().iterator();
            while (it2.hasNext()) {
                Overlay overlay = it2.next();
                if (overlay.isLoaded() && overlay.hasSpecID(donor.getSpecID())) {
                    if (overlay.hasSpecID(target.getSpecID())) {
                        /* Target already present: just get rid of the donor */
                        overlay.clearTaxon(donor.getSpecID());
                    } else {
                        overlay.replaceSpecID(donor.getSpecID(), target.getSpecID());
                        overlay.notifyObservers();
                    }
                }
            }
        }

        /* Update synonymy schemes if required */
        if (retainJuniorSynonym > 0) {
            SynonymScheme scheme = getSynSch(retainJuniorSynonym);
            scheme.load();
        }

        /* Notify observers of the merged donor taxon */
        setChanged();
        notifyObservers(donor);
    }

    /**
     * Get a list of age curves for this workspace
     *
     * @return The age curves, loaded from the database when connected
     * @throws SQLException
     */
    public List<AgeCurve> getAgeCurves() throws SQLException {
        if (ageCurves == null) {
            ageCurves = new LinkedList<>();
            if (isConnected()) {
                AgeCurve.loadAll(this, ageCurves);
            }
        }
        return ageCurves;
    }

    /**
     * Get age curve by identifier
     * @param curveID Uniquie database identifier
     * @return AgeCurve object for this database, null if not found
     */
    public AgeCurve getAgeCurve(int curveID) throws SQLException {
        for (AgeCurve curve : getAgeCurves()) {
            if (curve.getCurveID() == curveID) {
                return curve;
            }
        }

        return null;
    }

    
    /**
     * Add an age curve, storing it in the database when connected
     * @param ageCurve The age curve to add
     * @throws SQLException
     */
    public void addAgeCurve(AgeCurve ageCurve) 
            throws SQLException, SBPermissionException {
        if (isConnected()) {
            ageCurve.store(this);
        } else if (ageCurve.getCurveID() < 1) {
            throw new IllegalStateException("Attempt to add age curve to workspace with ID " + ageCurve.getCurveID());
        }
        if (ageCurves == null) {
            ageCurves = new LinkedList<>();
        }
        ageCurves.add(ageCurve);
    }

    /**
     * Delete a curve
     *
     * @param curveID
     * @throws SQLException
     */
    public void deleteAgeCurve(int curveID) throws SQLException, SBPermissionException {
        AgeCurve curve = getAgeCurve(curveID);
        curve.delete(this);
        ageCurves.remove(curve);
        updateAuditTrail("AGECURVE", "DELETE " + curve.getTitle() + " [" + curve.getCurveID() + "]");
    }

    /**
     * Fill an age curve from the database tables into the workspace. 
     * @param db Database to transfer from
     * @param curveID Database ID for age curve
     * @return New age curve in workspace
     */
    public AgeCurve fillAgeCurve(SBdb db, int curveID) 
            throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to fill AgeCurve into connected workspace");
        }
        AgeCurve wsCurve = getAgeCurve(curveID);
        if (wsCurve == null) {
            AgeCurve dbCurve = db.getAgeCurve(curveID);
            wsCurve = dbCurve.copyToWorkspace(this, db);
            ageCurves.add(wsCurve);
        }
        return wsCurve;
    }

  /**
   * Writes the workspace data (schemes, taxa, users, events and wells) into
   * the BufferedWriter out in XML format.
   * 
   * @param out The file BufferedWriter to write the XML data to.
   * @param dataTypes The data types to export for each well.
   * @param db The database whose licence and export settings are used.
   * @param files List passed on to the taxon, group and well writers.
   * @param closeFile Whether to write the closing tag and close out.
   * @throws IOException
   * @throws SQLException
   * @throws SBException
   */
  public void writeXML(BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean closeFile)
      throws IOException, SQLException, SBException {

    // This uses the cached setting (load is false), so it only takes effect if the preference was
    // loaded or set earlier. Note that setWorkspaceUserID changes this workspace's in-memory data
    // and user list, not just the output.
    if (db.getExportSingleUser(false)) {
      String abr = db.getExportSingleUserAbr(false);
      if (abr != null && !abr.isEmpty()) {
        // change all user inputs to this user so we export unique comments.
        setWorkspaceUserID(abr, dataTypes);
      }
    }

    final int INDENT = 3;

    String ind = SB.getXMLIndent(INDENT);
    String ind2 = SB.getXMLIndent(INDENT * 2);

    // This static set is shared across calls, so it is cleared before each export to keep species
    // records from an earlier export out of this one.
    TaxonOcc.SPECIESRECORD.clear();
    writeXMLHeader(out, db.licence);

    // now write out the IGD schemes
    if (chronoSchemes != null) {
      for (IGDScheme scheme : chronoSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (lstratSchemes != null) {
      for (IGDScheme scheme : lstratSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (biozoneSchemes != null) {
      for (IGDScheme scheme : biozoneSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (sequenceSchemes != null) {
      for (IGDScheme scheme : sequenceSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (magnetoSchemes != null) {
      for (IGDScheme scheme : magnetoSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    // write the environmental schemes part
    if (envSchemes != null) {
      for (EnvScheme scheme : envSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    // write the ageCurves part
    if (ageCurves != null) {
      for (AgeCurve curve : ageCurves) {
        curve.writeXML(out, 3);
      }
    }

    // write abundance data - need to make sure we only write abundance
    // schemes that are actually in use in samples from the workspace!
    LinkedList<Integer> abnSchemeList = new LinkedList<>();
    // Only abundance schemes that appear in some well's sample list are written. The LinkedList
    // may contain duplicates, but contains() only checks whether an ID is there.
    Iterator<Well> itWell = getWellIterator();
    while (itWell.hasNext()) {
      WsWell well = (WsWell) itWell.next();
      abnSchemeList.addAll(well.getAbnSchemeList());
    }

    for (AbnScheme abn : getAbnSchemes()) {
      if (abnSchemeList.contains(abn.getID())) {
        out.write(ind + "<AbundanceScheme Name=\"" + SB.getXMLstring(abn.getName()) + "\">\n");
        abn.writeXML(out, 6);
        out.write(ind + "</AbundanceScheme>\n");
      }
    }

    // now that we have written the abundance schemes that are actually in
    // use in the workspace, we write the taxonomic information:
    Taxon.exportImages = null; // re-initialise each time

    // write taxonomic info - first taxon:

    if (taxa.getSize() > 0 || txGroups != null && !txGroups.isEmpty()) {
      out.write(ind + "<TaxonList>\n");
      for (Taxon taxon : taxa.getTaxa()) {
        out.write(ind2 + "<Taxon Species=\"" + SB.getXMLstring(taxon.toString()) + "\">\n");
        taxon.writeXML(out, 9, files);
        out.write(ind2 + "</Taxon>\n");
      }

      // now write genera:
      Set<Genus> wsGenera = new HashSet<>();
      if (txGroups != null && !txGroups.isEmpty()) {
        for (TxGroup group : txGroups.values()) {
          wsGenera.addAll(this.getTxGroupGenera(group));
        }
      }

      for (Genus genus : wsGenera) {
        out.write(ind2 + "<Genus Genus=\"" + SB.getXMLstring(genus.toString()) + "\">\n");
        genus.writeXML(out, 9, files);
        out.write(ind2 + "</Genus>\n");
      }
      out.write(ind + "</TaxonList>\n");
    }

    // then write out any TxGroups:
    if (txGroups != null && !txGroups.isEmpty()) {
      for (TxGroup group : txGroups.values()) {
        group.writeXML(out, 3, files);
      }
    }

    // then write out any TxGroupSets:
    if (sets != null && !sets.isEmpty()) {
      for (TxGroupSet set : sets.values()) {
        set.writeXML(out, 3, files);
      }
    }

    // then write any synonyms that are being used:
    if (synSch != null && !synSch.isEmpty()) {
      for (SynonymScheme synScheme : synSch.values()) {
        if (synScheme.hasSynonyms()) {
          out.write(ind + "<SynonymScheme Name=\"" + SB.getXMLstring(synScheme.getName()) + "\">\n");
          synScheme.writeXML(out, 3);
          out.write(ind + "</SynonymScheme>\n");
        }
      }
    }

    // now we write out the user list with all users:
    out.write(ind + "<UserList>\n");
    for (Userdef userdef : getUsers()) {
      userdef.writeXML(out, 6);
    }
    out.write(ind + "</UserList>\n");

    // next we write out the events list:
    for (SBEvent event : getSBEvents(false, null)) {
      event.writeXML(out, 3);
    }

    // write the composite standards list
    if (compositeStandards != null) {
      for (CompositeStandard std : compositeStandards.values()) {
        std.writeXML(out, 3);
      }
    }

    // logDefs
    if (logDef != null) {
      for (LogDef ld : logDef.values()) {
        ld.writeXML(out, 3);
      }
    }

    // move onto writing out with well-by-well stuff - each well is a separate
    // block in the XML file.
    itWell = getWellIterator();
    TaxonOcc.exportImages = null; // re-initialise each time

    while (itWell.hasNext()) {
      WsWell well = (WsWell) itWell.next();
      // write a header for the well:
      out.write(ind + "<Well Name=\"" + SB.getXMLstring(well.getWellName()) + "\">\n");
      // Each well's writer returns user IDs, which are passed to putUserIDs. The user list has
      // already been written above.
      putUserIDs(well.writeXML(out, 6, well.getWellUnits(), dataTypes, files));
      out.write(ind + "</Well>\n");

    }

    // When closeFile is false the root element stays open and out is not closed, so the caller can
    // add more content and must close it.
    if (closeFile) {
      out.write("</StrataBugs>\n");
      out.flush();
      out.close();
    }
  }

  public static void writeXMLHeader(BufferedWriter out, Licence licence) throws IOException {
    // write document-level content:
    out.write("<?xml version = '1.0' encoding ='UTF-8' ?>\n");
    // root is walked up to the file system root but is never used after this point.
    final String dir = System.getProperty("user.dir");
    File root = new File(dir);
    while (root.getParentFile() != null) {
      root = root.getParentFile();
    }

    out.write("<StrataBugs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
    out.write(
        "xsi:noNamespaceSchemaLocation=\"http://schemas.example/StrataBugs/v2.1/docs/SBugsML2-1.xsd\">\n");
    final String ind1 = SB.getXMLIndent(3);
    out.write(ind1 + "<Prologue>\n");
    final String ind2 = SB.getXMLIndent(6);
    // Company and location are written without SB.getXMLstring escaping, unlike the other values.
    out.write(ind2 + "<Organisation>" + licence.getCompany() + "</Organisation>\n");
    out.write(ind2 + "<Location>" + licence.getLocation() + "</Location>\n");
    out.write(ind2 + "<Date>" + SB.DBdf.format(new Date()) + "</Date>\n");
    out.write(ind2 + "<Software>StrataBugs v2.1</Software>\n");
    out.write(ind1 + "</Prologue>\n");
  }

  /* ======= LithTrnScheme handling ======= */
  public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException {
    // The schemes are loaded lazily on first use and cached for the life of this object.
    if (lithTrnSchemes == null) {
      lithTrnSchemes = LithTrnScheme.loadSchemes(this);
    }
    return lithTrnSchemes;
  }

  public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException {
    // test for presence, if not there, then add:
    getLithTrnSchemes(); // make sure they're all loaded!
    for (LithTrnScheme sch : lithTrnSchemes) {
      if (sch.getID() == scheme.getID()) {
        return; // the scheme is already loaded.
      }
    }
    // if we get here, then the scheme is not already loaded!
    lithTrnSchemes.add(scheme);
  }

  /**
   * Will delete the scheme with ID schID from the DB. Will also remove the
   * scheme from the list kept by the DB.
   * 
   * @param schID ID of the scheme to delete.
   * @throws SBException When no scheme can be found with this scheme ID.
   * @throws SQLException
   */
  public void deleteLithTrnScheme(int schID) throws SBException, SQLException {
    LithTrnScheme scheme = null;
    for (LithTrnScheme sch : this.getLithTrnSchemes()) {
      if (sch.getID() == schID) {
        scheme = sch;
        break;
      }
    }

    if (scheme == null) {
      throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
    }

    // now we have a scheme that is genuine:
    LithTrnScheme.delete(this, schID);

    // The scheme is removed from the cached list only after the delete has been committed. If the
    // delete or commit throws, the list still holds the scheme.
    this.commit();
    lithTrnSchemes.remove(scheme);
  }

  /**
   * Decodes the chart print parameters stored in the LASTVAL row CHPRNTPREF,
   * which are separated by '|'.
   * 
   * @return The first stored parameter as an int, giving the number of fields
   *         that fit on one page, or 0 if there are no parameters.
   */
  public int decodeChartPrintPrefs() {
    int fit = 0;
    try {
      // Only the first '|'-separated field is read. A non-numeric field throws
      // NumberFormatException, which the SQLException catch does not handle.
      String params = Lastval.getString(this, "CHPRNTPREF");
      if (params.isEmpty()) {
        System.out.println("No chart print parameters to decode");
        return fit;
      }

      StringTokenizer tok = new StringTokenizer(params, "|");
      if (tok.hasMoreTokens()) {
        int token = Integer.parseInt(tok.nextToken());
        fit = token;
      }
    } catch (SQLException e) {}
    return fit;
  }

  /**
   * Writes a date in the correct string format for the current SBdb database.
   * For Access the format is: #yyyy-MM-dd HH:mm:ss#, for H2: 'yyyy-MM-dd
   * HH:mm:ss' and otherwise: to_timestamp('...', 'YYYY-MM-DD HH24:MI:SS.FF')
   * 
   * @param date The date (in milliseconds) to write.
   * @return The SQL insertion string for the current database type.
   */
  public String getDBDateSQLString(long date) {
    // The two SimpleDateFormat branches use the JVM default time zone and drop milliseconds. The
    // Timestamp branch keeps fractional seconds for the FF format.
    if (dbType == DBType.ACCESS) {
      Date utilDate = new Date(date);
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return "#" + df.format(utilDate) + "#";
    } else if (dbType == DBType.H2) {
      Date utilDate = new Date(date);
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return "'" + df.format(utilDate) + "'";
    } else {
      // otherwise use to_timestamp:
      Timestamp stamp = new Timestamp(date);
      return "to_timestamp('" + stamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
    }
  }

  /**
   * Gets the export single user preference - whether to export data for a
   * single 'user ID' or not.
   * 
   * @param load Whether to load the preference from the database first.
   * @return True if data are exported for a single user.
   * @throws SQLException
   */
  public boolean getExportSingleUser(boolean load) throws SQLException {
    if (load) {
      // The database stores the flag as an int, where 1 means true and any other value means
      // false.
      SBdb.EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR") == 1;
    }
    return SBdb.EXPORT_SINGLE_USER;
  }

  /**
   * Sets the export single user preference.
   * 
   * @param exportSingle
   */
  public void setExportSingleUser(boolean exportSingle) throws SQLException {
    // The database is only written when the value actually changes from the cached one.
    if (exportSingle != SBdb.EXPORT_SINGLE_USER) {
      Lastval.putInt(this, "EXPSGLUSR", exportSingle ? 1 : 0);
    }
    SBdb.EXPORT_SINGLE_USER = exportSingle;
  }

  /**
   * Gets the abbreviation for the single user to export comments and analyst
   * headers as.
   * 
   * @param load Whether to load the preference from the database first.
   * @return The user abbreviation.
   * @throws SQLException
   */
  public String getExportSingleUserAbr(boolean load) throws SQLException {
    if (load) {
      SBdb.EXPORT_SINGLE_USER_ABR = getDatabasePref("expsglusr");
    }
    return SBdb.EXPORT_SINGLE_USER_ABR;
  }

  /**
   * Sets the abbreviation for the single user to export comments and analyst
   * headers as.
   * 
   * @param abr
   */
  public void setExportSingleUserAbr(String abr) throws SQLException {
    // Unlike the boolean setter, this one does not update the cached static field.
    // getExportSingleUserAbr(false) keeps the old value until it is called with load set to true.
    putDatabasePref("expsglusr", abr);
  }

  public void updateWellCsEventType(SBEvent event) throws SBException, SQLException {

    // Both this method and setWorkspaceUserID work only on a disconnected workspace, and they
    // throw if the database is connected.
    if (this.isConnected()) {
      throw new SBException("Attempt to change well/cs event type on connected database");
    }

    Iterator<Well> it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();

      Iterator<WellInterp> interpIt = well.getInterpIterator();
      while (interpIt.hasNext()) {
        WellInterp interp = interpIt.next();
        for (WellEvent wellEvent : interp.getEvents()) {
          // Events are matched by identity (==), not by ID, so only references to this exact
          // SBEvent instance are updated.
          if (wellEvent.getEvent() == event) {
            wellEvent.setType(event.isSingle() ? SBEvent.EventType.SINGLE
                : SBEvent.EventType.TOP);
          }
        }
      }
    }

    if (compositeStandards != null) {
      for (CompositeStandard std : compositeStandards.values()) {
        for (CompositeStandardEvent stdEvent : std.getEvents()) {
          if (stdEvent.getEvent() == event) {
            stdEvent.setType(event.isSingle() ? SBEvent.EventType.SINGLE : SBEvent.EventType.TOP);
          }
        }
      }
    }
  }

  void setWorkspaceUserID(String abr, Set<Integer> dTypes) throws SBException, SQLException {

    if (this.isConnected()) {
      throw new SBException("Attempt to change user ID on connected database");
    }

    // check for duplicated comments (one per discipline, one per point)
    Iterator<Well> it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();
      Iterator<WellInterp> interpIt = well.getInterpIterator();
      while (interpIt.hasNext()) {
        WellInterp interp = interpIt.next();
        for (Biocom b : interp.getComments()) {
          for (Biocom comp : interp.getComments()) {
            // This compares every pair of comments in the interp, and b != comp stops a comment
            // matching itself. Once all comments belong to one user, two comments with the same
            // discipline and top sample could not be told apart, so the export stops here before
            // any analyst is changed.
            if (b != comp && b.getDiscID() == comp.getDiscID() && b.getTopSample().equals(comp.getTopSample())) {
              throw new SBException("Cannot export with single user ID due to duplicated comments.\nEnsure you export only one comment per discipline/depth.");
            }
          }
        }
      }
    }

    // make sure that within each discipline the analyst header numbers are
    // unique
    it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();

      for (Discipline discID : Discipline.values()) {
        List<AnalystHeader> thisDisc = new LinkedList<>();
        for (AnalystHeader hdr : well.getAnalystHeaders()) {
          if (hdr.getDiscipline() == discID) {
            thisDisc.add(hdr);
          }
        }
        if (thisDisc.size() > 1) {
          Set<Integer> used = new HashSet<>();
          // Only a header whose number is already taken gets a new one, so the first header
          // keeping a number wins. newNo never goes back, so with numbers 1, 1, 2 the second
          // header skips 1 and 2 and becomes 3. The set then holds 1, 3 and 2.
          int newNo = 1;
          for (AnalystHeader h : thisDisc) {
            if (used.contains(h.getAnalyNumber())) {
              while (used.contains(newNo)) {
                newNo++;
              }
              h.setAnalyNo(newNo);
            }
            used.add(h.getAnalyNumber());
          }
        }
      }
    }

    // If there are data for more than one analyst for a particular
    // discipline, the analyst numbers are now unique if they were clashing
    // previously.

    Userdef newUser = getUser(abr);
    if (newUser == null) {
      // then make a new one:
      int ID = users.lastKey() + 1;
      newUser = new Userdef(this, ID, abr, abr, "", Discipline.MICRO, Color.BLACK, null, 0);
      putUser(newUser); // put user in the database
    }

    System.out.println("Setting all workspace data to user: " + newUser.getAbr());
    it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();

      for (Integer i : dTypes) {
        // The numbers in the two switches are data type codes. Codes that aren't listed are
        // skipped, but every interp still gets its header analyst set.
        if (isInterpDataType(i)) {

          Iterator<WellInterp> interpIt = well.getInterpIterator();
          while (interpIt.hasNext()) {
            WellInterp interp = interpIt.next();

            switch (i) {
              case 3:
              case 5:
              case 7:
              case 9: // comments of the discipline
                for (Biocom comment : interp.getComments(dt2discID(i))) {
                  comment.setAnalyst(newUser);
                }
                break;
              case 10:
              case 11:
              case 12: // interval zones
                List<IGDIntervalZone> igdList = interp.getIGDList(IGDInterval.dType2IGDtype(i));
                for (IGDIntervalZone zone : igdList) {
                  zone.setAnalyst(newUser);
                }
                break;
              case 14: // sequence stratigraphy picks
                for (SQPick pick : interp.getSQPicks()) {
                  pick.setAnalyst(newUser);
                }
                break;
              case 15: // environment intervals
                for (IGDIntervalEnv env : interp.getEnvs()) {
                  env.audit.setAnalyst(newUser.getUsrID());
                }
                break;
              case 16: // well events
                for (WellEvent event : interp.getEvents()) {
                  event.setAnalyst(newUser);
                }
                break;
              case 17:
                if (interp.getLOC() != null) {
                  interp.getLOC().setAnalyst(newUser);
                }
                break;
              case 18: // Interval comments
                for (Intcom intcom : interp.getIntcoms()) {
                  intcom.setAnalyst(newUser);
                }
                break;
            }
            // This runs for every interp data type selected, so the same assignment is repeated
            // once per type.
            interp.getHeader().setAnalyst(newUser);
          }
        } else {
          switch (i) {
            case 1: // samples
              for (Sample sample : well.getSamples()) {
                sample.setAnalyst(newUser);
              }
              break;
            case 2:
            case 4:
            case 6:
            case 8: // analyst headers of the discipline
              for (AnalystHeader hdr : well.getAnalystHeaders()) {
                if (hdr.getDiscID() == dt2discID(i)) {
                  hdr.setAnalyst(newUser);
                }
              }
              break;

            case 24: // markers
              well.getMarkers().setAnalyst(newUser);
              break;
          }
        }
      }
      // The well's own analyst is changed even when no data types are selected.
      well.setAnalyst(newUser); // always change this
    }

    // now we need to go through the other parts of the file that are for the
    // workspace
    List<Integer> schTypes = new LinkedList<>();
    if (chronoSchemes != null) {
      schTypes.add(Integer.valueOf(3));
    }
    if (lstratSchemes != null) {
      schTypes.add(Integer.valueOf(2));
    }
    if (biozoneSchemes != null) {
      schTypes.add(Integer.valueOf(4));
    }
    if (sequenceSchemes != null) {
      schTypes.add(Integer.valueOf(10));
    }

    // interval schemes (chrono, lstrat, biozone, sequence) in one loop:
    for (Integer i : schTypes) {
      for (IGDScheme s : getIGDSchemes(i)) {
        s.setAnalyst(newUser);
      }
    }

    // getEnvSchemes is called without a null check on envSchemes, so it must return a usable
    // collection even when none are loaded.
    for (EnvScheme es : getEnvSchemes()) {
      es.setAnalyst(newUser);
    }

    for (SBEvent e : getSBEvents(false, null)) {
      e.setAnalyst(newUser);
    }

    if (compositeStandards != null) {
      for (CompositeStandard cmpStd : compositeStandards.values()) {
        cmpStd.setAnalyst(newUser);
      }
    }

    // ageCurves:
    if (ageCurves != null) {
      for (AgeCurve ageCurve : ageCurves) {
        ageCurve.setAnalyst(newUser);
      }
    }

    if (txGroups != null) {
      for (TxGroup g : txGroups.values()) {
        g.setAnalyst(newUser);
      }
    }

    if (sets != null) {
      for (TxGroupSet s : sets.values()) {
        s.setAnalyst(newUser);
      }
    }

    // The user list is replaced so that the export lists only the single user. This also changes
    // the in-memory user list of this workspace.
    users = new TreeMap<>();
    users.put(newUser.getUsrID(), newUser);
  }

  public String DBDate(Date date) {
    String string = SB.DBdf.format(date);

    if (dbType == DBType.ACCESS) {
      string = "#" + string + "#";
    } else {
      // Outside Access, the date is written as a quoted SQL string through SB.DBString.
      string = SB.DBString(string);
    }
    return string;
  }

  /**
   * Identifies when a particular SQL Exception is due to a network issue,
   * rather than a database connection error.
   * 
   * @param ex
   * @return True if the SQLException can be attributed to a network error.
   */
  public boolean isNetworkError(SQLException ex) {

    int code = ex.getErrorCode();
    String erMsg = ex.getMessage();
    System.out.println("SQLError code is: " + code);
    // A closed connection is treated as a network error for every database type, and it is checked
    // before the type-specific tests. The message is not null-checked, both here and in the
    // switch.
    if (ex instanceof SQLRecoverableException
        && ex.getMessage().contains("Closed Connection")) {
      return true;
    }
    switch (dbType) {
      case ORACLE:
        if (code == 3113) {
          return true;
        } else {
          return false;
        }
      case MSSQLSERVER:
        if (erMsg.contains("recv failed") || erMsg.contains("socket write error") || erMsg.contains(
            "The connection is closed")) {
          return true;
        } else {
          return false;
        }
      case H2:
        if (erMsg.contains("session closed") || erMsg.contains("Database is already closed")) {
          return true;
        }
        return false;
      case ACCESS:
        if (code == -1022 || code == -1023) {
          return true;
        }
        return false;
      case POSTGRESQL:
        // The message is lowercased so that "connection" and "closed" match in any case. The other
        // branches match case-sensitively.
        erMsg = erMsg.toLowerCase();
        if (erMsg.contains("connection") && erMsg.contains("closed")) {
          return true;
        } else {
          return false;
        }
      default:
        return false;
    }
  }

  private void loadSequenceColours() throws SQLException {
    // The three colours are loaded once per instance and then cached, so later changes in the
    // database are not picked up. The fallback colours are used when no category colour is stored.
    if (sequenceColours != null) {
      return;
    }
    sequenceColours = new Color[3];
    sequenceColours[0] = this.getCatColour("**HST", Color.RED); // HST
    sequenceColours[1] = this.getCatColour("**TST", Color.GREEN); // TST
    sequenceColours[2] = this.getCatColour("**LST", Color.BLUE); // LST
  }

  public Color getHstColour() throws SQLException {
    if (sequenceColours == null) {
      loadSequenceColours();
    }
    return sequenceColours[0];
  }

  public Color getTstColour() throws SQLException {
    if (sequenceColours == null) {
      loadSequenceColours();
    }
    return sequenceColours[1];
  }

  public Color getLstColour() throws SQLException {
    if (sequenceColours == null) {
      loadSequenceColours();
    }
    return sequenceColours[2];
  }

	public void updateAuditTrail(String dataType,
                                 String... actions) throws SQLException {

		if (auditTrail && isConnected()) {
			String sql;
			try (Statement stmt = getDatabase().createStatement()) {
                // The date comes from the database server rather than the client clock, so every
                // row is stamped on one time base.
                String trackDate = SB.DBdtf.format(Audit.getDatabaseServerDate(this,stmt));
                String userAbr = getUser().getAbr();
                sql = "INSERT INTO " + DBTableName("AUDITTRAIL") + "(track_date,user_id," +
                        "data_type,descrip) VALUES (?,?,?,";
                // With several actions the statement is prepared once and run once per action, all
                // sharing the same date, user and data type. With a single action the text goes
                // straight into the SQL, quoted by SB.DBString.
                if (actions.length > 1) {
                    sql += "?)";
                    try (PreparedStatement pStmt = getDatabase()
                            .prepareStatement(modQuery(sql))) {
                        pStmt.setString(1, trackDate);
                        pStmt.setString(2, userAbr);
                        pStmt.setString(3, dataType);
                        for (String action : actions) {
                            pStmt.setString(4, action);
                            pStmt.execute();
                        }
                    }
                } else {
                    // Also reached with zero actions, where actions[0] throws
                    // ArrayIndexOutOfBoundsException.
                    sql += SB.DBString(actions[0]) + ")";
                    try (PreparedStatement pStmt = getDatabase()
                            .prepareStatement(modQuery(sql))) {
                        pStmt.setString(1, trackDate);
                        pStmt.setString(2, userAbr);
                        pStmt.setString(3, dataType);
                        pStmt.execute();
                    }

                }
            }

		}
	}

	public void clearVersionsInProjectCache() {
		versionsInProjectCache = null;
	}

	/**
	 * Returns the headers of every interpretation version used by any well in the project, or null
	 * when projID is 0 or there are none.
	 */
	public Set<InterpHdr> getVersionsInProject(int projID) throws SQLException,
			SBException {

		if (projID == 0)
			return null;

		if (versionsInProjectCache == null) {
			versionsInProjectCache = new HashMap<Integer, Set<Integer>>();
		}
		if (!versionsInProjectCache.containsKey(projID)) {
			versionsInProjectCache.put(projID, getVersionIdsInProject(projID));
		}

		Set<Integer> versionIds = versionsInProjectCache.get(projID);
		Set<InterpHdr> hdrs = new HashSet<InterpHdr>();
		// Each id is resolved through getInterp on every call; only the ids are cached, not the
		// headers.
		for (int interp_id : versionIds) {
			InterpHdr hdr = getInterp(interp_id);
			hdrs.add(hdr);

		}
		if (hdrs.isEmpty())
			hdrs = null;

		return hdrs;

	}

	private Set<Integer> getVersionIdsInProject(int projID) throws SQLException {

		String sql;

        // UNION removes duplicates, so every version id comes back once even when it appears in
        // several tables.
        sql = "select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("IGD")
                + " i on i.WELL_ID = S.WELL_ID where S.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("IGD_LSTRAT")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("IGD_ENV")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("BCMMNTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("EVENTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("SQPICK")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("INTCMMNTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("LOC")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("FAULTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("SBSSR")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n";

		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));

		// The query contains one placeholder per UNION branch; the count of 10 must track the
		// number of branches in the SQL.
		for (int i = 1; i <= 10; i++) {
			stmt.setInt(i, projID);
		}
		Set<Integer> versions = new HashSet<Integer>();

		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			versions.add(rs.getInt("interp_id"));

		}

		return versions;

	}

	/**
	 * Return a list of analysts for a project for the discipline. If disc is
	 * null, return all analysts
	 *
	 * @return the analysts, or null if there are none
	 */
	public List<Userdef> getAnalystsInProject(int projID, Discipline disc)
			throws SQLException, SBException {
		// Project 0 is treated as no project. Users come through a set, so an analyst who works on
		// several wells is listed once, and the order of the returned list is not fixed.
		if (projID == 0)
			return null;

		Set<Userdef> list = new HashSet<Userdef>();
		Iterator<Well> wellIterator = getWellIterator(projID);
		while (wellIterator.hasNext()) {
			Well well = wellIterator.next();
			if (disc != null) {
				for (String abr : well.getAnalysts(disc)) {
					list.add(getUser(abr));
				}
			} else {
				for (AnalystHeader hdr : well.getAnalystHeaders()) {
					list.add(getUser(hdr.getAnalyst()));
				}

			}
		}
		if (list.isEmpty())
			return null;

		return new ArrayList<Userdef>(list);
	}

  public void DSCScript() {

    String sql = "";
    try {
      System.out.println("Modify events table for Ashgrove ....");
      Statement stmt = getDatabase().createStatement();
      Statement stmt2 = getDatabase().createStatement();
      Statement stmt3 = getDatabase().createStatement();

      // The index into this array also chooses the event kind: 0 and 1 make paired (top/base)
      // events written as 'F' and 'L', and 2, the empty prefix, makes single events written as
      // 'S'.
      String[] type = {"FDO", "LDO", ""};
      for (int i = 0; i < type.length; i++) {
        // Get the FDO, LDO or all surfaces in SURFACE where sch_id in (select sch_id from igd_sch_bioevents)
        sql = "SELECT surface_id, name, sch_id FROM SURFACE WHERE sch_id in " + "(select sch_id from igd_sch_bioevents) ";
        if (!type[i].isEmpty()) {
          sql += "AND name like '" + type[i] + "%'";
        }
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
          int surface_id = rs.getInt("surface_id");
          String evName = rs.getString("name");
          int sch_id = rs.getInt("sch_id");

          if (!type[i].isEmpty()) {
            // Strips the FDO/LDO prefix so both the first and the last occurrence map onto a
            // single global event name.
            evName = evName.substring(type[i].length());
          }
          System.out.println("Processing event name:" + evName);
          // Assume a global event name

          SBEvent event = getSBEvent(evName);
          if (event == null) {
            SBEvent.Builder b = new SBEvent.Builder().name(evName);
            if (i < 2) {
              b.isSingle(false);
            } else {
              b.isSingle(true);
            }
            event = addSBEvent(b);
          }

          // Copy the picks of this surface from SQPICK into the events table
          sql = "SELECT well_id, interp_id, samp_id FROM sqpick WHERE " + "surface_id=" + surface_id;

          ResultSet rs2 = stmt2.executeQuery(sql);
          while (rs2.next()) {
            int wellID = rs2.getInt("well_id");
            int interpID = rs2.getInt("interp_id");
            int samp_id = rs2.getInt("samp_id");

            sql = "INSERT INTO events (well_id, interp_id, samp_id, ev_id, ev_type, disc_id) VALUES (" + wellID + "," + interpID + "," + samp_id + "," + event.getEvID() + ",";

            switch (i) {
              case 0:
                sql += "'F'";
                break;
              case 1:
                sql += "'L'";
                break;
              case 2:
                sql += "'S'";
                break;
            }
            sql += ",'P')";
            stmt3.executeUpdate(sql);
        }

          // Add the event to the composite standard, found by sch_id
          sql = "SELECT name FROM igd_sch WHERE sch_id=" + sch_id;
          String schName = "";
          // Reusing stmt2 here closes the picks result set, which has already been fully read by
          // this point.
          rs2 = stmt2.executeQuery(sql);
          if (rs2.next()) {
            schName = rs2.getString("name");
          }

          CompositeStandard std = getCompositeStandard(schName);
          if (std == null) {
            System.out.println("Created composite: " + schName);
          } else {
            System.out.println("Found composite; " + schName);
          }

          CompositeStandardEvent.Builder cb = new CompositeStandardEvent.Builder().event(event);
          try {
            if (event.isSingle()) {
              cb.type(SBEvent.EventType.SINGLE);
              // A paired event is added twice from the same builder, first as TOP and then as
              // BASE.
              std.addEvent(cb);
            } else {
              cb.type(SBEvent.EventType.TOP);
              std.addEvent(cb);
              cb.type(SBEvent.EventType.BASE);
              std.addEvent(cb);
            }

          } catch (Exception ex) {
            System.out.println("Exception from adding event to composite: " + std.getName() + "\t" + ex.getMessage());
          }

          // Now remove the old picks and surface
          sql = "DELETE FROM sqpick where surface_id=" + surface_id;
          stmt2.executeUpdate(sql);
          sql = "DELETE FROM surface where surface_id=" + surface_id;
          stmt2.executeUpdate(sql);

        }

      }

      //Prompt for commit

      if (JOptionPane.showConfirmDialog(null, "Commit?") == JOptionPane.YES_OPTION) {
        commit();
      } else {
        doRollback();
      }

    } catch (Exception ex) {
      // On any error everything done since the last commit is rolled back, including inserts made
      // before the failure.
      doRollback();
      System.out.println("SQL: " + sql);
      ex.printStackTrace();

    }
  }

    public void DSCScript2() {

        String sql = "";
        try {
            System.out.println("Modify events table for Ashgrove ....");
            Statement stmt = getDatabase().createStatement();
            Statement stmt2 = getDatabase().createStatement();

            // Move the events of interpretation version 5 to version 0
            sql = "SELECT interp_id, ev_id, samp_id, well_id, ev_type FROM events " + "WHERE interp_id=5";

            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {

                int interp_id = rs.getInt("interp_id");
                int ev_id = rs.getInt("ev_id");
                int well_id = rs.getInt("well_id");
                int samp_id = rs.getInt("samp_id");
                String evType = rs.getString("ev_type");

                // A failed row update is reported and skipped, so the remaining rows are still
                // processed and the commit prompt still appears.
                try {
                    sql = "UPDATE EVENTS SET interp_id=0" + " WHERE interp_id=" + interp_id + " AND well_id=" + well_id + " AND samp_id=" + samp_id + " AND ev_id=" + ev_id + " AND ev_type='" + evType + "'";
                    stmt2.executeUpdate(sql);
                    System.out.println("Row updated");

                } catch (SQLException se) {
                    System.out.println("Exception updating row: " + interp_id + "," + well_id + "," + samp_id + "," + ev_id + "," + evType);
                    System.out.println(se.getMessage());
                }
            }

            //Prompt for commit

            if (JOptionPane.showConfirmDialog(null, "Commit?") == JOptionPane.YES_OPTION) {
                commit();
            } else {
                doRollback();
            }

        } catch (Exception ex) {
            doRollback();
            System.out.println("SQL: " + sql);
            ex.printStackTrace();

        }
    }

	public boolean resequenceSpecIDs() throws SQLException {
		Statement stmt = getDatabase().createStatement();
		String sql;

		// Assumes at least one species row; with no rows the next query yields an empty list and
		// the loop ends at once, still returning true.
		sql = "select max(spec_id)/count(spec_id) as ratio from "
				+ DBTableName("species");
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			double ratio = rs.getDouble("ratio");

			// A max/count ratio under 1.1 means the ids are close to dense (at most about 10%
			// gaps), so nothing is renumbered and false is returned. With 100 rows and max id 105
			// the ratio is 1.05.
			if (ratio < 1.1)
				return false;

		}
		sql = "select spec_id from " + DBTableName("species")
				+ " order by spec_id";
		LinkedList<Integer> specIDs = new LinkedList<Integer>();

		rs = stmt.executeQuery(sql);

		while (rs.next()) {

			specIDs.add(rs.getInt("spec_id"));

		}
		String[] specTables = new String[] { "TAXONOCC", "EVENTDIC", "GROUPMBR",
				"OVR_MAP", "SIPMCODE", "SYNONYMY", "TXDEPTH", "TXLOAD",
				"TXIMAGE", "TXREFS", "TXNOTES", "CHTPANLMBR", "TXURL" };

		boolean complete = false;
		// Restarts the scan after each single renumbering, because the list is changed in place
		// and the iterator is abandoned; ends only when no gap remains.
		while (!complete) {
			complete = true;
			Iterator<Integer> it = specIDs.iterator();
			int last = 0;
			while (it.hasNext()) {
				int specID = it.next();
				// A gap exists when an id is more than one above its predecessor; the first id is
				// compared with 0, so an id of 3 at the head becomes 1. Example: ids 1,2,5 turn 5
				// into 3.
				if (specID - last > 1) {
					complete = false;

					int newSpecID = last + 1;
					System.out.println("Changing: " + specID + " ==> "
							+ newSpecID);

					// copy species
					sql = "INSERT INTO "
							+ DBTableName("species")
							+ " (gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater) SELECT gen_id,"
							+ newSpecID
							+ ",q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater FROM species WHERE spec_id="
							+ specID;
					stmt.executeUpdate(sql);

					for (String table : specTables) {
						sql = "UPDATE " + DBTableName(table)
								+ " SET spec_id=" + newSpecID
								+ " WHERE spec_id=" + specID;

						stmt.executeUpdate(sql);
					}

					// update synonymy
					sql = "UPDATE " + DBTableName("SYNONYMY") + " SET pref="
							+ newSpecID + " WHERE pref=" + specID;
					stmt.executeUpdate(sql);

					// delete original species
					sql = "DELETE FROM " + DBTableName("SPECIES")
							+ " WHERE spec_id=" + specID;
					stmt.executeUpdate(sql);
					// Each renumbered species is committed on its own, so an error part way leaves
					// the earlier renumberings in place.
					commit();

					// update specID list;
					it.remove();
					// The new id is inserted at index "last", which equals its sorted position
					// only while the ids before it run 1..last without gaps; the scan order
					// guarantees that.
					specIDs.add(last, newSpecID);
					break;
				}

				last = specID;
			}

		}

		return true;
	}

	/**
	 * Maps each discipline to an integer code; a discipline not listed trips the assertion when
	 * assertions are enabled and otherwise returns 0.
	 */
	public static int getBSint(Discipline disc) {

		switch (disc) {
		case MICRO: {
			return 3;
		}
		case NANNO: {
			return 5;

		}
		case PALY: {
			return 7;
		}
		case MACRO: {
			return 9;
		}

		default:
			assert false;
			return 0;

		}

	}

	/**
	 * Same mapping shape as getBSint, with the even codes.
	 */
	public static int getDType(Discipline disc) {
		switch (disc) {
		case MICRO: {
			return 2;
		}
		case NANNO: {
			return 4;

		}
		case PALY: {
			return 6;
		}
		case MACRO: {
			return 8;
		}

		default:
            assert false;
            return 0;

		}

	}

	/**
	 * An Interp hdr can not be deleted if it is used in a chart, column or
	 * block
	 */
	public boolean canDeleteInterp(int interpID) throws SQLException {
		boolean canDelete = true;

		try (Statement stmt = getDatabase().createStatement()) {
			String[] sqla = new String[3];
			sqla[0] = "SELECT * FROM " + DBTableName("CHTCORROCC")
					+ " WHERE INTERP_ID=" + interpID;
			sqla[1] = "SELECT * FROM " + DBTableName("CHTMBR")
					+ " WHERE INTERP_ID=" + interpID;
			sqla[2] = "SELECT * FROM " + DBTableName("CHTBLOCKMBR")
					+ " WHERE INTERP_ID=" + interpID;
			// The loop does not stop early: every table is queried even after a reference has been
			// found.
			for (String sql : sqla) {

				ResultSet rs = stmt.executeQuery(modQuery(sql));

				while (rs.next()) {
					canDelete = false;
				}

			}
		}

		return canDelete;
	}

	/**
	 * Create a message of the chart and block usage for the Interp version
	 */
	public String interpChartUsageMessage(int interpID) throws SQLException {

        // Collator ordering sorts the names by locale and removes duplicates, so a chart
        // referenced through both CHTCORROCC and CHTMBR is listed only once.
        Set<String> chartNames = new TreeSet<>(Collator.getInstance());
        Set<String> blockNames = new TreeSet<>(Collator.getInstance());

        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(
                    modQuery("SELECT c.DESCR FROM " + DBTableName("CHTCORROCC") + " cco, " +
                            DBTableName("CHART") + "  c WHERE cco.CHART_ID = c.CHART_ID AND cco.INTERP_ID =" + interpID));
            while (rs.next()) {
                chartNames.add(rs.getString("DESCR"));
            }
            rs = stmt.executeQuery(
                    modQuery("SELECT c.DESCR FROM " + DBTableName("CHTMBR") + " cm, " +
                            DBTableName("CHART") + " c WHERE cm.CHART_ID = c.CHART_ID AND cm.INTERP_ID =" + interpID));
            while (rs.next()) {
                chartNames.add(rs.getString("DESCR"));
            }

            rs = stmt.executeQuery(
                    modQuery("SELECT cb.DESCR FROM " + DBTableName("CHTBLOCKMBR") + " cbm, " +
                            DBTableName("CHTBLOCK") + " cb WHERE cbm.BLOCK_ID = cb.BLOCK_ID AND cbm.INTERP_ID = " + interpID));
            while (rs.next()) {
                blockNames.add(rs.getString("DESCR"));
            }

        }
		if (chartNames.size() == 0 && blockNames.size() == 0) {
			return "Interpretation version with ID " + interpID
					+ " is not used in any charts.";

		} else {
			StringBuilder sb = new StringBuilder(
					"The version is being used in the ");
            if (chartNames.size() > 0) {
                // Singular or plural wording follows the count, e.g. "chart A" but "charts A,B".
                sb.append(chartNames.size() == 1 ? "chart " : "charts ");
                sb.append(TextUtils.joinItems(chartNames, ","));
            }
            if (blockNames.size() > 0) {
                if (chartNames.size() > 0) {
                    sb.append(" and the ");
                }
                sb.append(blockNames.size() == 1 ? "block " : "blocks ");
                sb.append(TextUtils.joinItems(blockNames, ","));
            }
            sb.append(".");
            return sb.toString();
        }
    }
}
