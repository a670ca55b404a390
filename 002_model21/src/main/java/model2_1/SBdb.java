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

public class SBdb extends SBObservable implements Observer {
    public enum DBType {

        ORACLE(2, "Oracle"), ACCESS(6, "Access"), MSSQLSERVER(3, "SQL Server"), MYSQL(4, "My SQL"), SQLITE(5, "SQLite"), H2(7, "H2"), POSTGRESQL(8, "PostgreSQL");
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

}
