package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.model3.external.WebServices;
import com.valdetix.model3.image.ImageLoader;
import com.valdetix.model3.image.ImageLoaderDbImpl;
import com.valdetix.model3.image.ImageRecordService;
import com.valdetix.model3.image.TaxonImageService;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.slidestore.SlideStoreService;
import com.valdetix.model3.user.User;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.SpeciesTypeService;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceDbImpl;
import com.valdetix.model3.ws.LicenseCustomer;
import com.valdetix.model3.ws.SBdm;

import java.awt.Color;
import java.sql.Connection;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl;
import com.valdetix.model3.ws.reader.XmlReader;
import com.valdetix.util.process.AbstractMultiStageProcess;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.zip.ZipFile;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.TaxonService;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Observable;
import java.util.TreeSet;
import util.ColourUtils;
import util.exception.SqlCache;
import com.valdetix.model3.well.analysis.AnalysisID;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeInformationService;
import java.util.LinkedHashSet;
import com.valdetix.model3.event.DictionaryEvent;
import java.util.ListIterator;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import model3.project.Project;
import com.valdetix.model3.db.SBTables;
import com.valdetix.model3.image.ImageRecordServiceDbImpl;
import com.valdetix.model3.image.ImageRecordServiceImpl;
import com.valdetix.model3.image.TaxonImageServiceDbImpl;
import com.valdetix.model3.image.TaxonImageServiceImpl;
import com.valdetix.model3.scheme.StratigraphicUnit;
import com.valdetix.model3.slidestore.SlideStoreServiceDbImpl;
import com.valdetix.model3.well.analysis.SpeciesTypeServiceDbImpl;
import com.valdetix.model3.well.analysis.SpeciesTypeServiceImpl;
import java.util.Enumeration;
import javax.swing.JComboBox;
import model3.exception.SuppressedSQLException;
import com.valdetix.model3.project.WellListRepository;
import com.valdetix.model3.well.WellRepository;
import com.valdetix.model3.well.analysis.Situation;
import java.io.BufferedWriter;
import java.util.Arrays;
import java.util.Calendar;
import javax.swing.DefaultComboBoxModel;
import model3.project.WellList;
import com.valdetix.model3.db.ConnectionFactory;
import com.valdetix.model3.well.WellGeoSort;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.stream.Stream;
import com.valdetix.model3.taxon.SynonymService;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import javax.swing.JTable;
import com.valdetix.model3.ws.XmlWriter;
import com.valdetix.model3.external.WebServiceDescriptionService;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.text.Collator;
import javax.swing.JOptionPane;
import util.TextUtils;

/**
 * Data manager for SB data (in SBdm interface).
 */
public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {
    private static final Logger LOGGER = Logger.getLogger(SBdb.class.getName());
    private Map<Integer, Set<Integer>> versionsInProjectCache = null;
    private ConnectionManager connectionManager;
    /**
     * conversion to string returning major and minor release number of database structure
     */
    public static final String version = "v3.0";
    public static final ModelVersion MODEL_VERSION = ModelVersion.V3_0_0;
    public long taxaMonitorInterval = 600000;//interval between refreshing taxa cache
    HashMap<Integer, String> sipmDicts = null;
    Userdef user = null;
    private boolean needsPassword = true;
    private LicenseCustomer licence = null;
    public static boolean preserveAudit = false;
    private boolean hasTVDplan = true;
    public static final char[] discArr = new char[]{'M', 'N', 'P', 'A'};
    public static final String[] discNounString = new String[]{"Micropalaeontology", "Nannopalaeontology", "Palynology", "Macropalaeontology"};
    public static final int MAXDIS = 4;
    boolean[] hasWeightSplits = {true, true, true, true};
    boolean[] hasFssSplits = {true, true, true, true};
    boolean hasWellsMaster = false;
    boolean hasCoresMaster = false;
    boolean hasCasdiam = true;
    boolean hasCasingMaster = false;
    boolean hasSmarkMaster = false;
    private boolean hasUserPassword = true;
    boolean hasWITSML = false;
    boolean hasWellPerm = false;
    boolean hasUserPerm = false;
    boolean hasSIPMdict = false;
    private NextControl nextControl;
    private boolean auditTrail = true;
    boolean hasSAMBA = false;
    boolean hideDepthRange = false;
    boolean allowMultipleEnvSchemes = false;
    boolean sbwlIsView = false;
    boolean storeImage = true;
    boolean allowCountryCase = false;
    boolean showArchivedSchemes = false;
    public static final int DTSAMPLES = 1;
    public static final int DTMICRO = 2;
    public static final int DTMICROBS = 3;
    public static final int DTNANNO = 4;
    public static final int DTNANNOBS = 5;
    public static final int DTPALY = 6;
    public static final int DTPALYBS = 7;
    public static final int DTMACRO = 8;
    public static final int DTMACROBS = 9;
    public static final int DTCHRONO = 10;
    public static final int DTBIOZONE = 11;
    public static final int DTLITHOSTRAT = 12;
    public static final int DTSEQUENCE = 13;
    public static final int DTSQPICK = 14;
    public static final int DTENV = 15;
    public static final int DTEVENTS = 16;
    public static final int DTQSLOC = 17;
    public static final int DTINTCOM = 18;
    public static final int DTCORES = 19;
    public static final int DTCASING = 20;
    public static final int DTLITHOLOGY = 21;
    public static final int DTSAMPLELITH = 22;
    public static final int DTLOGDATA = 23;
    public static final int DTMARKERS = 24;
    public static final int DTTVD = 25;
    public static final int DTTWT = 26;
    public static final int DTFAULTS = 27;
    public static final int DTWELLHDR = 28;
    public static final int DTSAMPLEAGE = 29;
    public static final String[] dTypeNames = new String[]{"Well/Outcrop", "Samples", "Micro", "Micro. comments", "Nanno", "Nanno. comments",
            "Paly", "Paly. comments", "Macro", "Macro. comments", "Chronostrat", "Biozone", "Lithostrat",
            "Sequences", "Sequence Picks", "Palaeoenv.", "Events", "Depth/Age Curves", "Interval Comments", "Cores",
            "Casing", "Interpreted Lithology", "Sample Lithology", "Log data", "Markers", "Deviation Survey", "TWT",
            "Disconformities", "Well Header", "Sample age"};
    public static final int NDTYPES = 27;
    public static final int NINTERPDTYPES = 9;
    List<String> wellMasterFields = new ArrayList<>();
    Well currentWell = null;
    Lithdesc lithdesc = null;
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;
    private HashMap<Integer, Overlay> overlays = null;
    private HashMap<String, Color> miscColours = null;
    private final SpeciesTypeService speciesTypeService;
    private HashMap<String, LogDef> logDef;
    private TreeMap<Integer, TxGroupSet> sets = null;
    private HashMap<Integer, TxGroup> txGroups = null;
    private SynSch synSch;
    private TreeMap<Integer, Userdef> users = null;
    private HashMap<Integer, EnvScheme> envSchemes = null;
    private HashMap<Integer, InterpHdr> interpHdrs = null;
    private HashMap<Integer, IGDScheme> chronoSchemes = null;
    private HashMap<Integer, IGDScheme> lstratSchemes = null;
    private HashMap<Integer, IGDScheme> sequenceSchemes = null;
    private HashMap<Integer, IGDScheme> biozoneSchemes = null;
    private HashMap<Integer, IGDScheme> magnetoSchemes = null;
    private HashMap<Integer, CompositeStandard> compositeStandards = null;
    private List<Integer> chartScales = null;
    List<String> casingDiameters = null;
    private String imageFolder = null;
    private final ImageRecordService imageRecordService;
    private ImageLoader imageLoader = new ImageLoaderDbImpl(this);
    private final TaxonImageService taxonImageService;
    private AbundanceSchemeService abundanceSchemeService;
    LinkedList<Integer> userIDs = new LinkedList<>();
    public static final int CHART_SCALE_MIN = 1;
    public static final int CHART_SCALE_MAX = 100000;
    List<AgeCurve> ageCurves = null;
    LinkedList<LithTrnScheme> lithTrnSchemes;
    private static boolean EXPORT_SINGLE_USER = false;
    static String EXPORT_SINGLE_USER_ABR = null;
    private Color[] sequenceColours = null;
    private WebServices webServiceDescriptions;
    private final SlideStoreService slideStoreService;

    @Override
    public Connection getDatabase() {
        return connectionManager.getPersistentConnection();
    }

    public Connection getNewConnection() throws SQLException {
        return connectionManager.getNewConnection();
    }

    public String getTablePrefix() {
        return connectionManager.getTablePrefix();
    }

    public String getDatabasePref(String item) throws SQLException {
        String sql = "SELECT pref_value FROM " + this.DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
        String result = "";
        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(this.modQuery(sql));
            // Only the first matching row is used; with no row the result is the empty string, not
            // null.
            while (rs.next()) {
                result = rs.getString("pref_value");
                break;
            }
        }
        return result;
    }

    public Boolean getDatabasePrefBool(String item) throws SQLException {
        String sql = "SELECT pref_value FROM " + this.DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
        Boolean result = null;
        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(this.modQuery(sql));
            // Only the first matching row is read; a blank stored value yields null rather than
            // false, and any value not starting with 'F' or 'f' counts as true, so "0" or "no"
            // read as true.
            while (rs.next()) {
                String strg = rs.getString("pref_value");
                // An empty string is left as null so callers can tell "unset" from "false".
                if (strg.length() > 0) {
                    result = (strg.toUpperCase(Locale.ENGLISH).charAt(0) != 'F');
                }
                break;
            }
        }
        return result;
    }

    /**
     * Loads every row of pref_system into SystemPreferences; a duplicated key keeps the value of
     * the last row returned.
     */
    public void initSystemPreferences() throws SQLException {
        String sql = "SELECT pref_value, pref_key FROM " + this.DBTableName("pref_system");
        HashMap<String, String> prefs = new HashMap<>();
        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(this.modQuery(sql));
            String key, value;
            while (rs.next()) {
                key = rs.getString("pref_key");
                value = rs.getString("pref_value");
                prefs.put(key, value);
            }
        }
        SystemPreferences.init(prefs);
    }

    public void putDatabasePref(String item, boolean bool) throws SQLException {
        // Stored as "true" or "false", which getDatabasePrefBool reads back by the leading letter.
        putDatabasePref(item, "" + bool);
    }
    
    /**
     * The preference is replaced by delete-then-insert on one statement; a null or empty value
     * leaves the key deleted, so writing "" removes the preference.
     */
    public void putDatabasePref(String item, String pref) throws SQLException {
        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "DELETE FROM " + DBTableName("PREF_SYSTEM") + " WHERE pref_key=" + SB.DBString(item);
            stmt.executeUpdate(modQuery(sql));
            if (null != pref && (pref.length() > 0)) {
                sql = "INSERT INTO " + DBTableName("PREF_SYSTEM") + " ( pref_key, pref_value ) VALUES (" + SB.DBString(item) + "," + SB.DBString(pref) + ")";
                stmt.executeUpdate(modQuery(sql));
            }
        }
    }

    /**
     * Returns one count per table followed by a comma, in the order of the array, e.g. "12,3,0,";
     * callers depend on that order to pick out a table's count.
     */
    public String getDatabaseInfo() throws SQLException {
        String info = "";
        String[] tables = new String[]{"WELLS", "PROJECT", "WELLIST", "SAMPLES", "SMPDTL", "TAXONOCC", "SBIMAGE", "INTERP", "LOC", "IGD", "IGD_Env", "Events", "BCMMNTS", "SQPICK", "INTCMMNTS", "FAULTS", "LOG_CURVE", "USERDEF", "SPECIES", "GENUS", "CATEGORY", "TXGROUP", "IGD_SCH", "CMPSTD", "ENV_SCH", "AGE_CURVE", "CHART", "CHTBLOCK", "CHTPANL", "CHARTCORR"};
        try (Statement stmt = getDatabase().createStatement()) {
            int j;
            String sql;
            for (String table : tables) {
                sql = "SELECT COUNT(*) as result FROM " + this.DBTableName(table);
                ResultSet rs = stmt.executeQuery(this.modQuery(sql));
                while (rs.next()) {
                    j = rs.getInt("result");
                    info += j + ",";
                }
            }
        }
        return info;
    }

    /**
     * Falls back to "3.0" when the version table is empty or cannot be read; errors are printed,
     * not thrown.
     */
    public String getDataModelRevision() {
        String revision = "3.0";
        try (Statement stmt = getDatabase().createStatement()) {
            // Newest row first, so the first row read is the current revision.
            String sql = "SELECT version, descr, modified FROM " + DBTableName("DBVERSION") + " ORDER BY modified DESC";
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                revision = rs.getString("version");
                String descr = rs.getString("descr");

                LOGGER.log(Level.CONFIG, "Database descr: {0}", descr);

                Date date = new Date(rs.getTimestamp("modified").getTime());
                LOGGER.log(Level.CONFIG, "Database update date: {0}", SB.df.format(date));
                break; // Only need the first row.
            }
        } catch (SQLException sqle) {
            System.out.println("Error getting database revision: " + sqle.getMessage());
        }
        return revision;
    }

    /**
     * Same comma-separated count format as getDatabaseInfo, limited to rows with the given
     * proj_id.
     */
    public String getProjectInfo(int projID) throws SQLException {
        String info = "";
        String[] tables = new String[]{"PROJECT", "TXGROUP", "GROUPSET", "CHART", "CHTBLOCK", "CHTPANL", "CHARTCORR"};
        try (Statement stmt = getDatabase().createStatement()) {
            int j;
            String sql;
            for (String table : tables) {
                sql = "SELECT COUNT(*) as result FROM " + this.DBTableName(table) + " WHERE proj_id=" + projID;
                ResultSet rs = stmt.executeQuery(this.modQuery(sql));
                while (rs.next()) {
                    j = rs.getInt("result");
                    info += j + ",";
                }
            }
        }
        return info;
    }

    /**
     * The database preference is written first, so the field only changes if the write succeeds.
     */
    public void setStoreImage(boolean bool) throws SQLException {
        putDatabasePref("IMAGEDB", bool);
        storeImage = bool;
    }

    /**
     * All caches are reloaded on one fresh connection and committed once at the end; the
     * connection is closed on exit even if a step throws.
     */
    public void refresh() throws SQLException, SBException {
        try (Connection conn = getNewConnection()) {
            LOGGER.log(Level.CONFIG, "Refreshing data with connection {0} on thread {1}.", new Object[]{conn, Thread.currentThread().getName()});
            ((AbundanceSchemeServiceDbImpl) abundanceSchemeService).refreshAbundanceSchemes();
            refreshEnvSchemes(conn);
            refreshIGDSchemes(conn);
            refreshEvents(conn);
            refreshCompositeStandards(conn);
            refreshTaxa(conn);
            // Group and group-set caches are refreshed only if already loaded; observers are told
            // only when refresh reports a changed object.
            if (txGroups != null) {
                TxGroup notifier = TxGroup.refresh(this, txGroups, conn);
                if (notifier != null) {
                    setChanged();
                    notifyObservers(notifier);
                }
            }
            if (sets != null) {
                TxGroupSet notifier = TxGroupSet.refresh(this, sets, conn);
                if (notifier != null) {
                    setChanged();
                    notifyObservers(notifier);
                }
            }
            if (overlays != null) {
                Overlay.refresh(this, conn, overlays);
            }
            // Interps are refreshed before wells, and projects and well lists before wells
            // themselves.
            refreshInterps(conn);
            wells.refreshProjects(conn);
            wells.refreshWellLists(conn);
            wells.refreshWells(conn);
            conn.commit();
        }
    }

    /**
     * refresh linked intervals for given scheme
     */
    void refreshIntervals(IGDScheme scheme) throws SQLException, SBException {
        System.out.println("Refreshing linked intervals for scheme '" + scheme + "'");
        // Every well's samples and interps are loaded so that each interp's zones for this scheme
        // can be rebuilt; this touches all wells.
        Iterator<Well> it = getWellIterator();
        try (Statement stmt = getDatabase().createStatement()) {
            while (it.hasNext()) {
                Well well = it.next();
                well.getSamples();
                well.loadInterps();
                Iterator<WellInterp> interpIterator = well.getInterpIterator();
                while (interpIterator.hasNext()) {
                    WellInterp interp = interpIterator.next();
                    interp.refreshZones(stmt, scheme.getIGDType(), well, scheme.getSchID());
                }
            }
        }
    }

    /**
     * refresh linked envs for all interps
     */
    void refreshEnvIntervals() throws SQLException, SBException {
        System.out.println("Refreshing linked envs");
        // As refreshIntervals, but rebuilds environment links for every interp in every well.
        Iterator<Well> it = getWellIterator();
        try (Statement stmt = getDatabase().createStatement()) {
            while (it.hasNext()) {
                Well well = it.next();
                well.getSamples();
                well.loadInterps();
                Iterator<WellInterp> interpIterator = well.getInterpIterator();
                while (interpIterator.hasNext()) {
                    WellInterp interp = interpIterator.next();
                    interp.refreshEnvs(stmt, well);
                }
            }
        }
    }

    public boolean storeImage() {
        return storeImage;
    }

    public void cleanTaxon(int specID, boolean convertCase, boolean clearCat, Boolean spSpp) {
        taxa.cleanTaxon(specID, convertCase, clearCat, spSpp);
    }

    public void updateSpecies(int specID, Taxon.Builder builder) throws SQLException, SBPermissionException {
        taxa.updateSpecies(specID, builder);
    }

    int getAddUserID(String abr) throws SQLException {
        return getAddUserID(abr, "");
    }

    /**
     * Returns the existing ID for the abbreviation, or creates a user with the next ID after the
     * highest in use; an empty or absent user map starts at 1.
     */
    int getAddUserID(String abr, String name) throws SQLException {
        int ID = getUserID(abr);
        if (ID == 0) {
            try {
                ID = users.lastKey();
                ID++;
            } catch (Exception e) {
                ID = 1;
            }
            Userdef u = new Userdef(this, ID, abr, name, "", Discipline.MICRO, Color.BLACK, "", 0, null);
            // users must exist before put; getUsers creates the map when it is still null.
            getUsers(); // required to create empty it if null
            users.put(ID, u);
        }
        return ID;
    }

    @Override
    public User addUser(User user) {
        throw new UnsupportedOperationException("Not implemented yet - use workspace");
    }

    /**
     * Only applies to an unconnected workspace; a connected one keeps its current user. An
     * existing user with the same abbreviation is reused in place of the given one.
     */
    void setUser(Userdef defaultUser) throws SQLException {
        if (user == defaultUser) {
            return;
        }
        if (isConnected()) {
            return;
        }
        user = getUser(defaultUser.getAbr());
        if (user == null) {
            user = defaultUser;
            users.put(defaultUser.getUsrID(), user);
        }
    }

    /**
     * True as soon as the scheme is used by any interp environment zone or by any sample detail
     * with a positive proximal value whose header uses the scheme.
     */
    public boolean hasEnvSchemeOccs(EnvScheme scheme) throws SQLException, SBException {
        Iterator<Well> it = this.getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();

            final Iterator<WellInterp> iti = well.getInterpIterator();
            while (iti.hasNext()) {
                WellInterp wellInterp = iti.next();

                final Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator();
                while (ite.hasNext()) {
                    IGDIntervalEnv zone = ite.next();
                    if (zone.getSchID() == scheme.getID()) {
                        return true;
                    }
                }
            }

            for (Sample sample : well.getSamples()) {
                for (Smpdtl dtl : sample.getSmpdtls()) {
                    if ((dtl.getProximal() > 0) && (dtl.getHeader().getEnvSchID() == scheme.getID())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * true if the group is a member of any group set
     */
    public boolean hasGrpSetOccurrences(TxGroup group) {
        // The group must be the cached instance for its ID; sets must already be loaded.
        assert txGroups.get(group.getID()) == group; // to ensure match by ID
        for (TxGroupSet set : sets.values()) {
            if (set.isGroupMember(group.getID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks that all taxonoccurrences with a subjective abundance have an analyst header
     * with the default abundance scheme
     */
    public void checkDefaultAbnScheme() throws SQLException, SBException, SBPermissionException {
        // next free abn scheme ID

        int newSchID = getAbundanceSchemeService().getAllAbundanceSchemes().stream().map(AbundanceScheme::getAbnSchID)
                .max(Integer::compareTo).orElse(0) + 1;
        AbundanceSchemeImpl scheme = new AbundanceSchemeImpl(newSchID);
        scheme.setName("Default");

        Iterator<Well> wit = this.getWellIterator();
        try {
            while (wit.hasNext()) {
                Well well = wit.next();
                Iterator<Sample> sit = well.getSamples().iterator();
                while (sit.hasNext()) {
                    Sample sample = sit.next();
                    Iterator<Smpdtl> dit = sample.getSmpdtls().iterator();
                    while (dit.hasNext()) {
                        Smpdtl smpdtl = dit.next();
                        Iterator<TaxonOcc> oit = smpdtl.getOccurIterator();
                        while (oit.hasNext()) {
                            TaxonOcc occ = oit.next();

                            // "+" and empty values are not treated as subjective abundance
                            // classes.
                            if (occ.getSubAbund() != null && (occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+"))) {
                                String subjAbund = occ.getSubAbund();
                                AnalystHeader header = smpdtl.getHeader();
                                if (header == null) {
                                    throw (new SBException("Analyst header null for Analysis: " + smpdtl));
                                } else if (header.getAbnSchID() == 0 || header.getAbnSchID() == newSchID) {
                                    // reset scheme to default abn
                                    if (scheme.findEntryBySubjAbund(subjAbund).isEmpty()) {
                                        // Only purely alphabetic values may become new classes;
                                        // anything else aborts the scan with a message for the
                                        // user.
                                        if (!StringUtils.isAlpha(subjAbund)) {
                                            String newMessage = "Error creating class in Default Abundance Scheme "
                                                    + "using subjective abundance in occurrence: " + occ
                                                    + " in sample: " + sample.toString() + ".\n";
                                            newMessage += "You should edit your source file and try the import again.";
                                            throw (new SBException(newMessage));
                                        }
                                        // Each new class is added once and the entries kept sorted
                                        // after every insert.
                                        scheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry("", subjAbund, 0, 0));
                                        scheme.sortEntries();
                                    }

                                    header.setAbnScheme(newSchID);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The scheme is saved even when the scan throws, as long as at least one class was
            // added, so headers already switched still find their scheme.
            if (0 < scheme.getEntryCount()) {
                getAbundanceSchemeService().addAbundanceScheme(scheme);
            }
        }
    }

    /**
     * copy the interp header to this workspace unless already present
     */
    public InterpHdr fillInterp(InterpHdr hdr) {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to copy InterpHdr to connected workspace");
        }
        if (null == interpHdrs) {
            try {
                loadInterps();
            } catch (SQLException sql) {
                // SQL errors while loading are rethrown unchecked because the method signature
                // declares none.
                throw new IllegalStateException("Unexpected SQL Exception", sql);
            }
        }
        if (null == interpHdrs.get(hdr.getInterpID())) {
            InterpHdr wsHdr = InterpHdr.copyToWorkspace(this, hdr);
            interpHdrs.put(wsHdr.getInterpID(), wsHdr);
        }
        return interpHdrs.get(hdr.getInterpID());
    }

    /**
     * With a given ID already present the existing header is returned and the description is
     * ignored; a null ID always creates a new header.
     */
    public InterpHdr addInterp(String descrip, Integer interpID) throws InvalidFieldException, SQLException {
        if (null == interpHdrs) {
            loadInterps();
        }
        if (null != interpID && null != interpHdrs.get(interpID)) {
            return interpHdrs.get(interpID);
        }
        InterpHdr interp = new InterpHdr(this, descrip, interpID);
        interpHdrs.put(interp.getInterpID(), interp);
        return interp;
    }

    /**
     * The header must exist; it is deleted first and only then dropped from the cache, so a failed
     * delete leaves it cached.
     */
    public void deleteInterp(int interpID) throws SQLException, SBException {
        interpHdrs.get(interpID).delete();
        interpHdrs.remove(interpID);
    }

    /**
     * Copies a user from a connected database into this unconnected workspace; nothing happens if
     * the ID is already present, and a user whose abbreviation already exists under another ID is
     * not copied.
     */
    public void fillUser(SBdb db, int userID) throws SQLException, SBException {
        assert !isConnected() && db.isConnected();
        if (getUser(userID) != null) {
            return;
        }
        Userdef dbUser = db.getUser(userID);
        if (null == dbUser) {
            throw new SBException("User not found for user ID: " + userID + " in SBdb.fillUser");
        }
        if (null == this.getUser(dbUser.getAbr())) {
            users.put(userID, Userdef.copyToWorkspace(this, dbUser));
        }

    }

    public void parseXMLDocument(Document xmlDocument, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID,
            List<SBException> exceptions) throws SBException, SQLException, ParseException, FileNotFoundException, IOException {
        Iterator it;
        // Parse user list
        it = xmlDocument.getDescendants(new ElementFilter("UserList"));
        if (it.hasNext()) {
            // Ensures the users map is loaded before entries are added; a user from the XML
            // replaces any existing user with the same ID.
            getUsers();
            Element userList = (Element) it.next();
            Iterator uit = userList.getChildren().iterator();
            while (uit.hasNext()) {
                Element xmlUser = (Element) uit.next();
                Userdef us = new Userdef(this, xmlUser);
                users.put(us.getUsrID(), us);
            }
        }
        // Only the first UserList is read; the iterator was advanced once, so a second match here
        // means the document holds more than one list and the whole parse is rejected.
        if (it.hasNext()) throw new SBException("Error - XML document contains more than one user list");
        
        it = xmlDocument.getDescendants(new ElementFilter("StratigraphicScheme"));
        while (it.hasNext()) addIGDScheme(new IGDScheme(this, (Element) it.next(), exceptions));

        it = xmlDocument.getDescendants(new ElementFilter("EnvironmentScheme"));
        while (it.hasNext()) try {
            addEnvScheme(new EnvScheme(this, (Element) it.next()));
        } catch (SBPermissionException e) {
            throw new SBException("PermissionException from addEnvScheme: " + e.getMessage(), e);
        }

        it = xmlDocument.getDescendants(new ElementFilter("AgeCurve"));
        while (it.hasNext()) try {
            addAgeCurve(AgeCurve.parseXML(this, (Element) it.next()));
        } catch (SBPermissionException e) {
            throw new SBException("PermissionException from addAgeCurve: " + e.getMessage(), e);
        }

        it = xmlDocument.getDescendants(new ElementFilter("AbundanceScheme"));
        while (it.hasNext()) {
            AbundanceScheme abundanceScheme = XmlReader.parseAbundanceScheme((Element) it.next());
            getAbundanceSchemeService().addAbundanceScheme(abundanceScheme);
        }
        
        // Taxa are read in a pass of their own before genera and groups, because parseTxGroup
        // looks up each listed species ID in taxa and throws if it was not parsed first. A
        // TaxonList inside a TaxonGroup only names the group's taxa and genera by ID and is left
        // to parseTxGroup; both passes skip it.
        it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
        while (it.hasNext()) { // sould be only one ...
            Element txList = (Element) it.next();
            if (txList.getParentElement() != null && "TaxonGroup".equals(txList.getParentElement().getName())) continue;
            Iterator uit = txList.getContent(new ElementFilter("Taxon")).iterator();
            while (uit.hasNext()) {
                Element xmlTx = (Element) uit.next();
                taxa.parseTaxon(xmlTx, zip);
            }
        }
        
        // A second pass over the same TaxonList elements, this time for Genus children, so every
        // genus exists before the taxon groups refer to them.
        it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
        while (it.hasNext()) { // sould be only one ...
            Element txList = (Element) it.next();
            if (txList.getParentElement() != null && "TaxonGroup".equals(txList.getParentElement().getName())) continue;
            Iterator uit = txList.getContent(new ElementFilter("Genus")).iterator();
            while (uit.hasNext()) {
                Element el = (Element) uit.next();
                taxa.parseGenus(el, zip);
            }
        }
        // Parse independent taxon groups
        it = xmlDocument.getDescendants(new ElementFilter("TaxonGroup"));
        while (it.hasNext()) {
            Element xmlGs = (Element) it.next();
            TxGroup group = parseTxGroup(xmlGs, zip);
            getTxGroups();
            txGroups.put(group.getID(), group);
        }
        // parse sets and collect id's for groups
        it = xmlDocument.getDescendants(new ElementFilter("GroupSet"));
        while (it.hasNext()) {
            Element xmlGs = (Element) it.next();
            TxGroupSet set = parseTxGroupSet(xmlGs, zip);
            getTxGroupSets();
            sets.put(set.getID(), set);
        }
        it = xmlDocument.getDescendants(new ElementFilter("SynonymScheme"));
        while (it.hasNext()) {
            Element xmlSS = (Element) it.next();

            SynonymScheme synScheme = parseSynonymScheme(xmlSS, zip);
            // The synonym container is created lazily on the first scheme found; later schemes
            // with the same ID replace earlier ones.
            if (synSch == null) synSch = new SynSch(this);
            synSch.put(synScheme.getSchID(), synScheme);
        }
        it = xmlDocument.getDescendants(new ElementFilter("Event"));
        while (it.hasNext()) {
            Element element = (Element) it.next();
            events.parseEvent(element);
        }
        // Composite standards without a name are dropped, and only a named one marks data type 16
        // as present.
        it = xmlDocument.getDescendants(new ElementFilter("CompositeStandard"));
        while (it.hasNext()) {
            getCompositeStandards(true);
            Element element = (Element) it.next();
            CompositeStandard std = new CompositeStandard(this, element);
            if (std.getName() != null) {
                compositeStandards.put(std.getStdID(), std);
                // data type key for composite standards
                if (!dataTypes.contains(DTEVENTS)) dataTypes.add(DTEVENTS);
            }
        }
        it = xmlDocument.getDescendants(new ElementFilter("WirelineLogHeader"));
        while (it.hasNext()) {
            Element element = (Element) it.next();
            // WirelineLogHeader elements directly under the StrataBugs root are log definitions
            // keyed by abbreviation; those elsewhere belong to wells and are skipped here.
            if ("StrataBugs".equals(element.getParentElement().getName())) {
                // logs under StrataBugs are defs not headers
                getLogDefs();
                LogDef d = LogDef.parseXML(this, element);
                logDef.put(d.getAbr(), d);
            }
        }
        // Wells are parsed last so that every scheme, taxon, event and log definition they may
        // refer to is already loaded.
        it = xmlDocument.getDescendants(new ElementFilter("Well"));
        while (it.hasNext()) try {
            Element well = (Element) it.next();
            wells.parseWell(well, dataTypes, zip, fileName);
        } catch (SBPermissionException sp) {
            throw new SBException(sp.getMessage(), sp);
        }
    }

    /**
     * Builds a group and attaches its taxa and genera, accepting two layouts: a nested TaxonList
     * with ID child elements, or Taxon/Genus children carrying ID attributes.
     */
    private TxGroup parseTxGroup(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        TxGroup group = TxGroup.parseTxGroup(xml, this);
        Element taxonList = xml.getChild("TaxonList");
        LinkedList<Taxon> grpTaxa = new LinkedList<Taxon>();
        if (taxonList != null) {
            for (Iterator it = taxonList.getContent(new ElementFilter("Taxon")).iterator(); it.hasNext();) {
                Element el = (Element) it.next();
                String strgID = el.getChildTextNormalize("SpeciesID");
                if (strgID == null) throw new SBException("ID null in XML - invalid");
                int specID = Integer.parseInt(strgID);
                Taxon taxon = taxa.getTaxon(specID);

                // In the TaxonList layout an unknown species ID is fatal, unlike the attribute
                // layout below, where a missing genus is only logged.
                if (taxon == null) throw new SBException("Unparsed taxon in group " + group.getName() + " ("
                        + el.getChildTextNormalize("Species") + ")");
                grpTaxa.add(taxon);
            }
        } else {
            for (Object o : xml.getChildren("Taxon")) {
                int specID = Integer.parseInt(((Element) o).getAttributeValue("SpeciesID"));
                // The assert only runs with assertions enabled; otherwise an unknown species ID
                // adds null to the group.
                assert getTaxon(specID) != null;
                grpTaxa.add(getTaxon(specID));
            }
        }
        try {
            group.addTaxa(grpTaxa);
        } catch (SBPermissionException sp) {
            throw new SBException(sp.getMessage(), sp);
        }
        LinkedList<Genus> genera = new LinkedList<Genus>();
        if (taxonList != null) {
            for (Element el : taxonList.getContent(new ElementFilter("Genus"))) {
                String strgID = el.getChildTextNormalize("GenusID");
                if (strgID == null) throw new SBException("ID null in XML - invalid");
                int genID = Integer.parseInt(strgID);
                Genus genus = taxa.getGenus(genID);

                if (genus == null) throw new SBException("Unparsed genus in group " + group.getName() + " ("
                        + el.getChildTextNormalize("Genus") + ")");
                genera.add(genus);
            }
        } else {
            for (Object o : xml.getChildren("Genus")) {
                int genID = Integer.parseInt(((Element) o).getAttributeValue("GenusID"));
                Genus genus = getGenus(genID);
                // Unknown genus IDs are skipped with a warning rather than failing the whole
                // group.
                if (genus != null) genera.add(genus);
                else LOGGER.warning("Missing genus with id: " + genID + " for group " + group.getName()
                        + " - probable malformed XML file");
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
     * Reads a group set; the group count passed to the constructor starts at 0, and a missing or
     * unreadable audit leaves audit null without failing the parse.
     */
    private TxGroupSet parseTxGroupSet(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        // parse name
        String name = xml.getChildText("SetName");
        // parse id
        String strgID = xml.getChildTextNormalize("SetID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        int grpSetID = Integer.parseInt(strgID);
        Audit audit = null;
        Element ela = xml.getChild("Audit");
        if (ela != null) {
            try {
                audit = new Audit(this, ela);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroupSet: " + this);
        }
        String descr = xml.getChildTextNormalize("Description");
        String ordered;
        boolean isOrdered = false;
        if ((ordered = xml.getChildTextNormalize("Ordered")) != null) {
            isOrdered = Boolean.parseBoolean(ordered);
        }
        TxGroupSet set = new TxGroupSet(this, grpSetID, name, 0, descr, audit, isOrdered);
        // parse group references - this assumes group is defined prior to set
        if (txGroups == null) txGroups = new HashMap<Integer, TxGroup>();
        for (Iterator it = xml.getContent(new ElementFilter("TaxonGroup")).iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            TxGroup group = parseTxGroup(el, zip);
            txGroups.put(group.getID(), group);
            set.addGroupID(group.getID());
        }
        for (Iterator it = xml.getContent(new ElementFilter("Group")).iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            int id = Integer.parseInt(el.getAttributeValue("GroupID"));
            // This check only runs with assertions enabled, so a dangling group ID is otherwise
            // kept in the set.
            assert txGroups.get(id) != null;
            set.addGroupID(id);
        }
        return set;
    }

    private SynonymScheme parseSynonymScheme(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        // parse name
        String name = xml.getChildText("SchemeName");
        // parse id
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        int schemeID = Integer.parseInt(strgID);
        SynonymScheme scheme = new SynonymScheme(this, schemeID, name);
        // parse synonym pairs
        for (Iterator it = xml.getContent(new ElementFilter("Entry")).iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            strgID = el.getChildTextNormalize("SpeciesID");
            if (strgID == null) throw new SBException("ID null in XML - invalid");
            int specID = Integer.parseInt(strgID);
            strgID = el.getChildTextNormalize("PrefID");
            if (strgID == null) throw new SBException("ID null in XML - invalid");
            int prefID = Integer.parseInt(strgID);
            scheme.addSyn(specID, prefID);
        }
        return scheme;
    }

    /**
     * Only allowed on an empty, unconnected workspace, since species IDs are numbered from 1 with
     * no check against existing taxa.
     */
    public void parseTaxonList(File textFile) throws IOException, SQLException, SBException, SBPermissionException {
        if (isConnected() || taxa.getSize() > 0) throw new IllegalStateException("Illegal use of taxon list parse in database");
        BufferedReader in = new BufferedReader(new FileReader(textFile));
        String buff = in.readLine();
        int specID = 1;
        while (buff != null) {
            Taxon taxon = taxa.parse(buff, specID, false, null);
            if (taxon != null) {
                // The ID only advances when a line yields a taxon, so IDs stay contiguous even
                // when blank or unparseable lines are skipped.
                specID++;
            }
            buff = in.readLine();
        }
        // The group is named after the file without its extension; a file name with no '.' makes
        // lastIndexOf return -1 and substring throw.
        TxGroup grp = new TxGroup(this, textFile.getName().substring(0, textFile.getName().lastIndexOf('.')), "NEW",
                nextTxGroupID(), 0, null);
        grp.addTaxa(taxa.getTaxa());
        putTxGroup(grp);
    }

    /**
     * Reads fixed-width lines: columns 0-31 hold the name, 32-43 the alpha code, 44-45 the
     * category code. Returns each taxon mapped to its zero-based line index.
     */
    public HashMap<Taxon, Integer> parseBugWareDictionary(File textFile, CategoryService categoryService) throws IOException, SQLException, SBException, SBPermissionException {
        if (isConnected() || taxa.getSize() > 0) throw new IllegalStateException("Illegal use of taxon list parse in database");
        BufferedReader in = new BufferedReader(new FileReader(textFile));
        String buff;
        int specID = 1;
        int dictID = 0;
        HashMap<Taxon, Integer> numericCodes = new HashMap<>();
        HashSet<String> taxonNames = new HashSet<>();

        while ((buff = in.readLine()) != null) {
            // dictID counts every line, skipped ones included, so the returned code is the line
            // position in the file; for example a taxon on the third line gets 2.
            if (buff.length() < 32) {
                dictID++;
                continue;
            }
            String taxonStrg = buff.substring(0, 32).trim();
            // Empty names, "x" placeholders and case-insensitive duplicates are skipped but still
            // use up a line index.
            if (taxonStrg.length() <= 0 || taxonStrg.equalsIgnoreCase("x") || taxonNames.contains(taxonStrg.toLowerCase())) {
                dictID++;
                continue;
            }
            // A single-word name gets " ." added so it parses as a genus followed by an empty
            // species part.
            if (taxonStrg.split(" ").length == 1) {
                taxonStrg = taxonStrg + " .";
            }
            com.valdetix.model3.taxon.Category category = null;
            String categoryCode;
            // The category is read only when the line reaches column 45, so that both characters
            // of substring(44, 46) exist.
            if (buff.length() > 45) {
                categoryCode = buff.substring(44, 46);
                switch (categoryCode) {
                    case "01" -> category = categoryService.findCategory("FOBC").orElse(null);
                    case "02" -> category = categoryService.findCategory("FOP").orElse(null);
                    case "03" -> category = categoryService.findCategory("FOBA").orElse(null);
                    default -> { }
                }
            }
            
            if (category != null && taxa.getCategory(category.getMnemonic()) == null) {
                taxa.addCategory(category);
            }
            
            Taxon taxon = taxa.parse(taxonStrg, specID, false, category);
            if (taxon != null) {
                specID++;
                if (buff.length() > 32) {
                    String taxonCode = buff.substring(32, 44).trim();
                    taxon.setAlphaCode(taxonCode);
                }
            } else {
                System.out.println("Can't parse: " + buff);
            }
            // If parsing failed, taxon is null here and the line index is stored under a null key.
            numericCodes.put(taxon, dictID);
            taxonNames.add(taxonStrg.toLowerCase());
            dictID++;
        }
        in.close();
        TxGroup grp = new TxGroup(this, textFile.getName().substring(0, textFile.getName().lastIndexOf('.')), null, nextTxGroupID(), 0, Color.BLACK);
        grp.addTaxa(taxa.getTaxa());
        putTxGroup(grp);
        return numericCodes;
    }

    private int nextTxGroupID() {
        if (isConnected()) throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
        if (txGroups == null) txGroups = new HashMap<Integer, TxGroup>();
        int maxID = 1;
        // Returns one more than the highest existing ID, or 1 when there are none; for keys {1, 4}
        // it returns 5.
        for (Integer i : txGroups.keySet()) if (i.intValue() >= maxID) maxID = i.intValue() + 1;
        return maxID;
    }

    /**
     * Lists each distinct genus referenced by any workspace group; txGroups must already be set up
     * or this throws a NullPointerException.
     */
    public Collection<Genus> getIndependentGenera() {
        assert !isConnected();
        try {
            HashSet<Integer> genIDs = new HashSet<Integer>();
            for (Iterator it = txGroups.values().iterator(); it.hasNext();)
                genIDs.addAll(((TxGroup) it.next()).getGenIDs());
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
     * Copies an event into the workspace only when it is not already there, copying its taxon
     * first so the workspace event refers to the workspace taxon.
     */
    public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
        SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
        if (wsEvent == null) {
            Taxon wsTaxon = null;
            if (dbEvent.getTaxon() != null) wsTaxon = fillTaxon(db, dbEvent.getTaxon());
            wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
        }
        return wsEvent;
    }

    public IGDScheme fillIGDScheme(SBdb db, int schID) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
        IGDScheme scheme = getIGDScheme(schID);
        if (scheme == null) {
            IGDScheme dbScheme = db.getIGDScheme(schID);
            scheme = IGDScheme.copyToWorkspace(this, dbScheme);
            addIGDScheme(scheme);
        }
        return scheme;
    }

    public Taxon fillTaxon(SBdb db, Taxon dbTaxon) throws SQLException, SBException {
        return fillTaxon(db, dbTaxon, 0, false);
    }

    public Taxon fillTaxon(SBdb db, Taxon dbTaxon, int synSchID) throws SQLException, SBException {
        return fillTaxon(db, dbTaxon, synSchID, false);
    }

    /**
     * Copy specified Taxon from db to workspace.
     * 
     * @param db SBdb data source.
     * @param dbTaxon Taxon to be filled
     * @param synSchID synonym scheme id overriding dbTaxon if provided.
     * @param copyTypeImageSet flag to copy type image set.
     * @return workspace taxon if taxon successfully filled.
     * @throws SQLException
     * @throws SBException
     */
    private Taxon fillTaxon(SBdb db, Taxon dbTaxon, int synSchID, boolean copyTypeImageSet) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill taxon into connected workspace");
        // When a synonym scheme is given, the preferred taxon is copied in place of the one
        // passed; if there is no preferred term, the original is used.
        if (synSchID > 0) {
            Optional<com.valdetix.model3.taxon.Taxon> preferredTerm =
                    db.getSynonymService().getPreferredTerm(synSchID, dbTaxon.getSpecID(), db.getTaxonService());
            if (preferredTerm.isPresent())
                dbTaxon = db.getTaxon(preferredTerm.get().getSpecID());
        }

        // An existing workspace taxon with the same species ID is reused, so repeated fills do not
        // create duplicates.
        Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
        if (wsTaxon == null)
            wsTaxon = taxa.copyToWorkspace(dbTaxon, db);

        if (copyTypeImageSet) {
            int typeImageSetID = db.getTaxonImageService().getTypeImageSetID(dbTaxon.getSpecID());
            // The type image set is copied only when the source has one (ID > 0) and the workspace
            // taxon has no type image yet.
            if (typeImageSetID > 0 && !getTaxonImageService().hasTypeImage(wsTaxon.getSpecID())) {
                List<ImageRecord> imageRecords = db.getImageRecordService().getImageRecords(typeImageSetID);
                getImageRecordService().storeImageSet(typeImageSetID, imageRecords, db.getImageLoader());
                getTaxonImageService().addTaxonImageSet(wsTaxon.getSpecID(),
                        new TaxonImageSet(typeImageSetID, wsTaxon.getSpecID(), true));
            }
        }
        return wsTaxon;
    }

    private Genus fillGenus(SBdb db, Genus dbGenus) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill taxon into connected workspace");
        Genus wsGenus = getGenus(dbGenus.getGenID());
        if (wsGenus == null) wsGenus = taxa.copyToWorkspace(dbGenus, db);
        return wsGenus;
    }

    public AbstractMultiStageProcess.ProcessResult fillTaxonFromWorkspace(SBdb ws, com.valdetix.model3.taxon.Taxon wsTaxon, com.valdetix.model3.taxon.Category category) {
        if (!isConnected()) throw new IllegalStateException("Attempt to fill taxon to unconnected database");
        return taxa.copyToDataBase(wsTaxon, ws, category);
    }

    public Genus fillGenusFromWorkspace(SBdb ws, Genus wsGenus) throws SQLException, SBException, SBPermissionException {
        if (!isConnected()) throw new IllegalStateException("Attempt to fill genus to unconnected database");
        return taxa.copyToDataBase(wsGenus, ws);
    }

    public Category fillCategory(SBdb db, com.valdetix.model3.taxon.Category dbCat) throws SQLException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill Category to connected database");
        return taxa.fillCategory(dbCat, db);
    }

    void fillAbundanceScheme(SBdb SB, int abnSchID) {
        // Does nothing when the workspace already holds this scheme ID; otherwise the source
        // scheme must exist, or orElseThrow raises NoSuchElementException.
        if (abundanceSchemeService.findAbundanceScheme(abnSchID).isEmpty()) {
            AbundanceSchemeImpl copyOfDbScheme =
                    SB.getAbundanceSchemeService()
                            .findAbundanceScheme(abnSchID)
                            .map(sch -> new AbundanceSchemeImpl(sch)).orElseThrow();
            abundanceSchemeService.addAbundanceScheme(copyOfDbScheme);
            // The link back to the source scheme ID is recorded only when the service is the
            // concrete implementation.
            if (abundanceSchemeService instanceof AbundanceSchemeServiceImpl wsImpl){
                wsImpl.setLink(abnSchID, copyOfDbScheme);  
            }     
        }
    }

    /**
     * Copy env scheme envSchID from data source SB to this if necessary.
     * 
     * @param SB data source.
     * @param envSchID scheme ID.
     * @throws SQLException database error.
     * @throws SBException
     */
    void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException {
        // envSchemes must already be set up here, or the put throws a NullPointerException.
        if (getEnvScheme(envSchID) == null) {
            EnvScheme envScheme = EnvScheme.createCopy(SB.getEnvScheme(envSchID), this);
            envSchemes.put(envScheme.getID(), envScheme);
        }
    }

    public void fillTxGroup(SBdb db, int grpID) throws SQLException, SBException {

        // The copy runs only from a connected database into a disconnected workspace. Any other
        // pairing is rejected before anything is copied.
        if ((isConnected()) || (!db.isConnected())) {
            throw new IllegalStateException("Illegal workspace copy");
        }

        // A group that is already in the workspace is left alone. This makes repeated calls
        // harmless, so a group shared by several sets is copied once.
        if (getTxGroup(grpID) != null) {
            return;
        }

        TxGroup dbGroup = db.getTxGroup(grpID);

        // The creator and modifier users are copied before the group, so the workspace copy's
        // audit ids point to users that exist there. An id of zero or less means there is no user,
        // and nothing is copied for it.
        if (dbGroup.getAudit().getCreator() > 0) {
            fillUser(db, dbGroup.getAudit().creator);
        }
        if (dbGroup.getAudit().getModifier() > 0) {
            fillUser(db, dbGroup.getAudit().modifier);
        }
        TxGroup wsGroup = TxGroup.copyToWorkspace(this, dbGroup);

        List<Taxon> wsTaxa = new ArrayList<>();
        Statement dbStmt = (db.getDatabase() != null) ? db.getDatabase().createStatement() : null;

        for (Taxon dbTaxon : db.getTxGroupTaxa(dbGroup, false)) {
            Taxon wsTaxon = fillTaxon(db, dbTaxon, 0, true);
            wsTaxa.add(wsTaxon);
        }
        dbStmt.close();

        List<Genus> wsGenera = new ArrayList<>();
        for (Genus genus : db.getTxGroupGenera(dbGroup)) {
            wsGenera.add(fillGenus(db, genus));
        }

        // The workspace is not connected to the database, so a permission failure here breaks this
        // method's assumptions. It is rethrown as unchecked rather than passed to the caller as a
        // permission error.
        try {
            wsGroup.addTaxa(wsTaxa);
            wsGroup.addGenera(wsGenera);
        } catch (SBPermissionException pe) {
            throw new IllegalStateException("Unexpected permission exception in workspace", pe);
        }

        txGroups.put(grpID, wsGroup);
    }

    public void fillTxGroupSet(SBdb db, int grpSetID) throws SQLException, SBException {

        // The direction rule is the same as in fillTxGroup: from a connected database into a
        // disconnected workspace.
        if ((isConnected()) || (!db.isConnected())) {
            throw new IllegalStateException("Illegal workspace copy");
        }

        if (getTxGroupSet(grpSetID) != null) {
            return;
        }

        TxGroupSet dbSet = db.getTxGroupSet(grpSetID);
        TxGroupSet wsSet = TxGroupSet.copyToWorkspace(this, dbSet);

        // Each member group is copied first and its id recorded afterwards, so the workspace set
        // never names a group the workspace lacks.
        for (TxGroup group : dbSet.getGroups()) {
            fillTxGroup(db, group.getID());
            wsSet.addGroupID(group.getID());
        }
        sets.put(grpSetID, wsSet);
    }

    /**
     * Copy the taxa in the list, and their preferred taxa, from the database into this workspace.
     *
     * @param db the database to copy from
     * @param list the list of taxa to copy
     * @param synSchID the synonym scheme to copy if one is being used
     * @throws SQLException if a database access error occurs
     * @throws SBException if copying fails
     */
    public void fillTxList(SBdb db, List<Taxon> list, int synSchID) throws SQLException, SBException {

        if ((isConnected()) || (!db.isConnected())) {
            throw new IllegalStateException("Illegal workspace copy");
        }

        List<Taxon> wsTaxa = new ArrayList<>();
        for (Taxon dbTaxon : list) {
            Taxon wsTaxon = fillTaxon(db, dbTaxon, 0, true);
            wsTaxa.add(wsTaxon);

            // A synSchID of zero or less means no synonym scheme is used, so preferred taxa are
            // not copied. When a taxon is its own preferred taxon, the list gets it twice.
            if (synSchID > 0 && (dbTaxon.getPreferred(synSchID) != null)) {
                wsTaxon = fillTaxon(db, dbTaxon.getPreferred(synSchID), 0, true);
                wsTaxa.add(wsTaxon);
            }
        }

        if (synSchID > 0) {
            SynonymScheme synScheme = db.synSch.get(synSchID).copyToWorkspace(this, true);
            // getSynSchemes runs before the put, so any loading it does cannot replace the scheme
            // just added.
            getSynSchemes();
            synSch.put(synSchID, synScheme);
        }
    }

    public int getAddIGDScheme(String name, String comments, int igdType, char discID) throws SQLException, SBException {
        IGDScheme scheme = getIGDScheme(name, igdType);
        if (scheme == null) {
            // Only igdType 10 gets a sequence type, DEPOSITIONAL. Every other type passes null.
            scheme = new IGDScheme(this, igdType, name, comments, Discipline.getDisc(discID), (igdType == IGDInterval.IGD_SEQUENCE) ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);
            scheme.storeDetails();
            addIGDScheme(scheme);
            System.out.println("Added IGD Scheme: " + scheme);
        }
        return scheme.getSchID();
    }

    /**
     * This returns the larger of schID and the highest existing key plus one, whatever order the
     * HashMap iterates in. With keys {5, 6} and schID 5, the result is 7. With a null map, schID
     * comes back unchanged.
     */
    private int findMaxID(int schID, HashMap<Integer, IGDScheme> schemeMap) {
        if (schemeMap == null) {
            return schID;
        }
        Iterator<Integer> it = schemeMap.keySet().iterator();
        while (it.hasNext()) {
            int existingID = it.next();
            if (existingID >= schID) {
                schID = existingID + 1;
            }
        }
        return schID;
    }

    /**
     * Deletion is refused as soon as any row that refers to the event has an acm of exactly 128.
     * This covers composite standards, wells and chart correlations. If no rows match, or no row
     * has 128, the answer is true.
     */
    public boolean canDeleteSBEvent(SBEvent event) throws SQLException, SBException {

        try (Statement stmt = getDatabase().createStatement()) {

            String[] sqla = new String[3];

            // Attempt to find a composite standard with this event.
            sqla[0] = "SELECT acm FROM " + DBTableName("CMPSTDEV") + " e, " + DBTableName("CMPSTD") + " c WHERE e.ev_id=" + event.getEvID() + " AND e.std_id=c.std_id";

            // Attempt to find wells with this event.
            sqla[1] = "SELECT acm FROM " + DBTableName("WELLS") + " w, " + DBTableName("EVENTS") + " e"
                    + " WHERE e.ev_id=" + event.getEvID() + " AND w.well_id=e.well_id";

            // Attempt to find chart-correlation events with this event.
            sqla[2] = "SELECT acm FROM " + DBTableName("CHARTCORR") + " c, " + DBTableName("CHTLN_EV") + " e"
                    + " WHERE e.ev_id=" + event.getEvID() + " AND c.CORRSCH_ID=e.CORRSCH_ID";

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

    public void deleteSBEvent(SBEvent event) throws SQLException, SBPermissionException, SBException {

        // The event is removed from the dictionary first. The loops below then drop references to
        // it from objects already held in memory.
        events.deleteEvent(event.getEvID());

        // Now remove from any well interpretations (if loaded...)
        Iterator<Well> wit = getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            // Interpretations are loaded for every well, so no well's events are missed.
            well.loadInterps();
            Iterator<WellInterp> iit = well.getInterpIterator();
            while (iit.hasNext()) {
                WellInterp interp = iit.next();
                if (interp.getEvents() != null) {
                    Iterator<WellEvent> evIt = interp.getEvents().iterator();
                    // Removal goes through the iterator, so the list can shrink while it is being
                    // walked.
                    while (evIt.hasNext()) {
                        WellEvent wellEvent = evIt.next();
                        // Matching is by object identity, not equals. A different instance with
                        // the same id is kept.
                        if (wellEvent.getEvent() == event) {
                            evIt.remove();
                        }
                    }
                }
            }
        }

        // Now remove from any composite standards (if loaded...)
        if (compositeStandards != null) {
            for (CompositeStandard std : compositeStandards.values()) {
                std.loadEvents();
                // Matches are collected first and deleted afterwards, so the events list is not
                // changed while it is iterated.
                LinkedList<CompositeStandardEvent> toKill = new LinkedList<>();
                for (CompositeStandardEvent cmpEvent : std.getEvents(false)) {
                    if (cmpEvent.getEvent() == event) {
                        toKill.add(cmpEvent);
                    }
                }
                if (!toKill.isEmpty()) {
                    std.deleteEvents(toKill);
                }
            }
        }

        // Mark as changed so observers can be told that an SBEvent has been deleted
        setChanged();
    }

    public void clearUsers() {
        if (users != null) {
            users.clear();
            // Setting the field to null, not just emptying the map, marks the users as not loaded.
            users = null;
        }
    }

    public void deleteOverlay(Overlay overlay) throws SQLException, SBException, SBPermissionException {
        overlay.delete();
        overlays.remove(overlay.getOvrID());
        updateAuditTrail("OVERLAY", "DELETE " + overlay + " [" + overlay.getOvrID() + "]");
    }

    public void deleteCompositeStandard(CompositeStandard std) throws SQLException, SBException {
        std.delete();
        compositeStandards.remove(std.getStdID());
        updateAuditTrail("CMPSTD", "DELETE " + std.getName() + " [" + std.getID() + "]");
    }

    // SIPM methods ************************************************************
    // These methods encompass the main functions associated with SIPM
    // and are used to get, add, and delete records from the sipmdict
    // and sipmcode tables and the HashMap of sipmDicts.
    public HashMap<Integer, String> getSIPMDicts() throws SQLException {
        // The dictionary cache is loaded lazily on first use and then held until it is changed
        // here.
        if (sipmDicts == null) {
            loadSipmDicts();
        }
        return sipmDicts;
    }

    private void loadSipmDicts() throws SQLException {
        // The map is rebuilt from scratch, so rows deleted elsewhere disappear from the cache.
        sipmDicts = new HashMap<Integer, String>();
        String sql = "SELECT ccode,txt FROM " + DBTableName("sipmdict") + " ORDER BY ccode";
        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            while (rs.next()) {
                int countryCode = rs.getInt("ccode");
                String text = rs.getString("txt");
                sipmDicts.put(countryCode, text);
            }
        }
    }

    public String getSipmDict(int cCode) throws SQLException {
        if (sipmDicts == null) {
            loadSipmDicts();
        }
        return sipmDicts.get(cCode);
    }

    public int addSipmDict(String sipmArea) throws SQLException, SBException {

        int ccode;
        try (Statement stmt = getDatabase().createStatement()) {
            // Names are compared without regard to case, so "North" and "NORTH" count as the same
            // entry.
            String sql = "SELECT ccode FROM " + DBTableName("sipmdict")
                    + " WHERE ucase(txt)=" + SB.DBString(sipmArea.toUpperCase());
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            if (rs.next()) {
                throw new util.SBException("SIPMDict entry already exists: " + sipmArea);
            }
            ccode = nextControl("sipmdict", "ccode");
            // Besides checking for a clash, this call makes sure sipmDicts is loaded, so the put
            // after the insert cannot hit a null map.
            if (getSipmDict(ccode) != null) {
                throw new util.SBException("New ccode in SipmDict already exists");
            }
            sql = "INSERT INTO " + DBTableName("sipmdict")
                    + "(ccode,txt) VALUES (" + ccode + "," + SB.DBString(sipmArea) + ")";
            stmt.executeUpdate(modQuery(sql));
        }
        sipmDicts.put(ccode, sipmArea);
        return ccode;
    }

    public int deleteSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {

        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException("Insufficient privilege to"
                    + " delete numeric code dictionary");
        }
        try (Statement stmt = getDatabase().createStatement()) {
            // Delete all numeric codes using the dictionary
            String sql = "DELETE FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            stmt.executeUpdate(modQuery(sql));

            // Delete the dictionary itself
            sql = "DELETE FROM " + DBTableName("sipmdict")
                    + " WHERE ccode=" + ccode;
            stmt.executeUpdate(modQuery(sql));
        }
        // The cache may not have been loaded yet
        if (sipmDicts != null) {
            sipmDicts.remove(ccode);
        }
        return ccode;
    }

    /**
     * Unlike deleteSipmDict, this keeps the dictionary row and the cached name. Only its codes are
     * removed.
     */
    public int clearSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {

        if (!SBRestrictable.canWrite(this)) {
            throw new SBPermissionException("Insufficient privilege to"
                    + " delete numeric code dictionary");
        }
        try (Statement stmt = getDatabase().createStatement()) {
            // Delete all numeric codes using the dictionary
            String sql = "DELETE FROM " + DBTableName("sipmcode")
                    + " WHERE ccode=" + ccode;
            stmt.executeUpdate(modQuery(sql));
        }
        return ccode;
    }

    public int getSipmDictEntryCount(int ccode) throws SQLException, SBException {
        int nSpec;
        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "SELECT count(spec_id) AS nSpec FROM " +
                    DBTableName("sipmcode") + " WHERE ccode=" + ccode;
            ResultSet rs = stmt.executeQuery(modQuery(sql));
            nSpec = 0;
            // A count query always returns one row, so the else branch is reached only on a driver
            // fault. A dictionary with no codes gives 0.
            if (rs.next()) {
                nSpec = rs.getInt("nSpec");
            } else {
                throw new SBException("Error getting number of species from sipmcode table");
            }
        }
        return nSpec;
    }

    public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {

        try (Statement stmt = getDatabase().createStatement()) {
            String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;

            ResultSet rs = stmt.executeQuery(modQuery(sql));

            HashMap<Integer, Integer> dict = new HashMap<Integer, Integer>();
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                int sipmCode = rs.getInt("sipm_code");
                // When keys are sipm codes, a code used by several species keeps only the last
                // spec_id read.
                if (keyIsSpecID) {
                    dict.put(specID, sipmCode);
                } else {
                    dict.put(sipmCode, specID);
                }
            }
            return dict;
        }
    }

    public void deleteLogdef(LogDef d) throws SQLException, SBException, SBPermissionException {
        d.delete();
        logDef.remove(d.getAbr());
        updateAuditTrail("LOGDEF", "DELETE " + d.getTitle() + " [" + d.getAbr() + "]");
    }

    public LogDef addLogDef(String abr, String title, String units, float minval, float maxval,
            boolean asLog, Color backColour, Color lineColour, int penStyle, int traceStyle, float penWidth,
            boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {

        getLogDefs(); // must call in case map needs to be loaded
        LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval,
                asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        newEntry.store();
        logDef.put(abr, newEntry);
        return newEntry;
    }

    public void updateLogDef(LogDef logDefEntry, String abr, String title, String units, float minval, float maxval,
            boolean asLog, Color backColour, Color lineColour, int penStyle, int traceStyle, float penWidth,
            boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {

        // Changing the abbreviation creates a new definition rather than renaming the old one. The
        // new definition is stored first, then curves are moved to the new abbreviation, and only
        // then is the old entry removed and deleted. This order means curves always refer to a
        // stored definition.
        if (!logDefEntry.getAbr().equals(abr)) {
            LogDef replacement = new LogDef(this, abr, title, units, minval, maxval,
                    asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
            replacement.store();
            replacement.updateCurveAbr(logDefEntry.getAbr());
            logDef.remove(logDefEntry.getAbr());
            logDefEntry.delete();
            logDef.put(abr, replacement);
        } else {
            logDefEntry.update(this, title, units, minval, maxval,
                    asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        }
    }

    /*
     * Does nothing.
     * @param imageSetID The Image Set Id.
     */
    @Deprecated
    void removeImageSetTxRefs(int imageSetID) {

    }

    public final void setSampleTops(boolean b, boolean isGlobal) throws SQLException {
        // The local preference is always set. The database is written only when connected.
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", b);
        if (isConnected()) {
            if (isGlobal) {
                putDatabasePref("sampletops", b);
                Lastval.delete(this, "sampletops");
            } else {
                // When the user's choice matches the global value, the user-level entry is
                // removed, so the user follows later global changes. Otherwise it is kept as 1 or
                // 0.
                Boolean globalPref = getDatabasePrefBool("sampletops");
                if (globalPref != null && globalPref.equals(b)) {
                    Lastval.delete(this, "sampletops");
                } else {
                    Lastval.putInt(this, "sampletops", b ? 1 : 0);
                }
            }
        }
    }

    public boolean getSampleTops() throws SQLException {
        Boolean which = null;

        //Always go to the database for the latest value.
        try {
            String userSampleTopString = Lastval.getString(this, "sampletops");
            if (userSampleTopString != null && !userSampleTopString.isBlank()) {
                // Only the stored text "1" means true. Any other number means false.
                which = Integer.valueOf(userSampleTopString) == 1 ? true : false;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Error getting sampletops from PREF_USER: ", e);
        }

        //If not found then fail back to global level.
        if (which == null) {
            which = getDatabasePrefBool("sampletops");
        }

        if (which != null) {
            SystemPreferences.getInstance().setPreference("SAMPLETOPS", which);
        }

        // The result is read back from the preference that was just updated, not from the local
        // variable.
        return useSampleTops();
    }

    public final void setAuditTrail(boolean b) throws SQLException, SBPermissionException {

        // Changing this setting requires privilege bit 0x40.
        if ((getUser().getPriv() & 0x40) <= 0) {
            throw new util.SBPermissionException("You must be a super user to change this setting.");
        }

        // A call with the value already in force does nothing, so no audit entry is written for
        // it.
        if (b != auditTrail) {
            auditTrail = b;
            // When disconnected, only the field changes. Nothing is stored or logged.
            if (isConnected()) {
                putDatabasePref("audittrail", auditTrail);
                updateAuditTrail("AUDITTRAIL", "Switch audit recording " + (auditTrail ? "on" : "off"));
            }
        }
    }

    public boolean getAuditTrail() {
        return auditTrail;
    }

    private void queryAuditTrail() throws SQLException {
        Boolean which = getDatabasePrefBool("audittrail");
        if (which != null) {
            auditTrail = which;
        }
    }

    private void setEventPrefixes() throws SQLException {

        Boolean singlePrefix = getDatabasePrefBool("EVENTPRSGL");
        if (singlePrefix == null) {
            // When no preference is stored, a single prefix is the default.
            singlePrefix = true;
        }
        String f_well = getDatabasePref("EVENTPRXWT");
        String l_well = getDatabasePref("EVENTPRXWB");
        String f_scheme = getDatabasePref("EVENTPRXCT");
        String l_scheme = getDatabasePref("EVENTPRXCB");

        EventType.setPrefixes(f_well, l_well, f_scheme, l_scheme, singlePrefix);

    }

    /**
     * Set whether multiple environment schemes are allowed, storing the setting as a database preference when
     * connected.
     *
     * @param b true to allow multiple environment schemes
     * @throws java.sql.SQLException if a database access error occurs
     */
    public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
        allowMultipleEnvSchemes = b;
        if (isConnected()) {
            putDatabasePref("multenvsch", allowMultipleEnvSchemes);
        }
    }

    public boolean getAllowMultipleEnvSchemes() throws SQLException {
        // A stored database value overrides the field. If none is stored, the last value set here
        // is kept.
        Boolean which = getDatabasePrefBool("multenvsch");
        if (which != null) {
            allowMultipleEnvSchemes = which;
        }
        return allowMultipleEnvSchemes;
    }

    public final void setAllowCountryCase(boolean b) throws SQLException {
        allowCountryCase = b;
        if (isConnected()) {
            putDatabasePref("countrycse", allowCountryCase);
        }
    }

    public boolean getAllowCountryCase() throws SQLException {
        // This follows the same rule as getAllowMultipleEnvSchemes: a stored database value
        // overrides the field.
        Boolean which = getDatabasePrefBool("countrycse");
        if (which != null) {
            allowCountryCase = which;
        }
        return allowCountryCase;
    }

    public boolean getShowArchivedSchemes() {

        String s = Lastval.tryGetString(this, "ARCHIVEDSCH");
        // A missing or unreadable value gives false
        showArchivedSchemes = Boolean.valueOf(s);

        return showArchivedSchemes;
    }

    public void putShowArchivedSchemes(boolean value) {
        if (isConnected()) {
            Lastval.tryPutString(this, "ARCHIVEDSCH", Boolean.toString(value));
        }
        // The field is updated even when disconnected, although nothing is stored then.
        showArchivedSchemes = value;
    }

    /**
     * Get the name of the variable-length character type for the connected database.
     *
     * @return the character type name
     */
    public String getDBCharType() {
        if (connectionManager.getDBType() == DBType.ORACLE) {
            return "varchar2";
        } else if (connectionManager.getDBType() == DBType.MYSQL || connectionManager.getDBType() == DBType.MSSQLSERVER) {
            return "varchar";
        } else {
            // Any database type other than Oracle, MySQL or SQL Server gets "text".
            return "text";
        }
    }

    /**
     * Use this to deal with differing database boolean types.
     *
     * @param bool The desired boolean value
     * @return The correct boolean value representation to input into the
     * database.
     */
    public String DBBoolean(Boolean bool) {

        if (bool == null) {
            // This is the SQL literal NULL, ready to put straight into a statement.
            return "null";
        }

        String s;
        switch (connectionManager.getDBType()) {
            // PostgreSQL and H2 take boolean literals. All other databases get 1 or 0.
            case POSTGRESQL:
            case H2:
                s = bool.booleanValue() ? "true" : "false";
                break;
            default:
                s = bool.booleanValue() ? "1" : "0";
                break;
        }
        return s;
    }

    /**
     * Deal with those samples whose tops and bases have not been properly
     * cleaned up.
     *
     * @param setTops If true, samples with a single depth keep it as the base
     * and have a null top; otherwise they keep it as the top and have a null
     * base.
     * @return the number of rows updated
     *
     * @throws java.sql.SQLException if a database access error occurs
     *
     */
    public int setNullSampleDepths(boolean setTops) throws SQLException {
        int nRows;
        try (Statement stmt = getDatabase().createStatement()) {
            // The first update handles rows where top and base are equal. For example,
            // top=base=100 with setTops true becomes top NULL, base 100.
            String sql = "UPDATE " + DBTableName("samples") + " SET ";
            if (setTops) {
                sql += " top_depth=NULL ";
            } else {
                sql += " base_depth=NULL ";
            }
            sql += " WHERE top_depth=base_depth";
            nRows = stmt.executeUpdate(modQuery(sql));
            System.out.println("First tranche nrows: " + nRows);
            // The second update moves a lone depth to the kept side. For example, top=50, base
            // NULL with setTops true becomes top NULL, base 50. Rows changed by the first update
            // do not match here, so no row is counted twice.
            sql = "UPDATE " + DBTableName("samples") + " SET ";
            if (setTops) {
                sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL AND top_depth is not NULL";
            } else {
                sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL AND base_depth is not NULL ";
            }
            nRows += stmt.executeUpdate(modQuery(sql));
        }
        return nRows;
    }

	/**
	 * Merges donorEvent into targetEvent in three tables (events, cmpstdev, chtln_ev). For each
	 * table, rows where the donor and target share the same key are deleted first; then the
	 * remaining donor rows are renamed to the target. The order matters because renaming a donor
	 * row that the target already holds would create a duplicate key. Needs write permission.
	 */
	public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent) throws SQLException, SBException, SBPermissionException {
		if(!SBRestrictable.canWrite(this))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try (	Statement stmt = getDatabase().createStatement();
				Statement auditStmt = getDatabase().createStatement();) {
			TreeSet<String> deleteSql = new TreeSet<String>();
			// Finds every well/interp/sample/type slot holding both the donor and the target. Only
			// the donor copy of each such slot is deleted.
			String sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type "
	        +"FROM "+DBTableName("events")+" e1, "+DBTableName("events")+" e2  "
	        +"WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND  e1.ev_id="+donorEvent.getEvID()+" AND e2.ev_id="+targetEvent.getEvID();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while(rs.next()) {
				int wellID = rs.getInt("well_id");
				int interpID = rs.getInt("interp_id");
				int sampID = rs.getInt("samp_id");
				char evType = SB.getDBChar(rs, "ev_type");
				// Drops the donor event from the cached well before the row goes, so the cache
				// never shows an event the table lacks. break l1 stops after the first match, so
				// only one cached copy is removed per row.
				l1: for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
					Well well = wit.next();
					if (well.getWellID() == wellID) {
						l2: for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
							WellInterp wellInterp = iit.next();
							if (wellInterp.getHeader().getInterpID() == interpID) {
								for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext();) {
									WellEvent wellEvent = eit.next();
									if(wellEvent.getSampID()==sampID && wellEvent.getEvent().getEvID()==donorEvent.getEvID() &&wellEvent.getCharType()==evType) {
										System.out.println("Removing event from well: "+well+", sample: "+well.getSample(sampID));
										eit.remove();
										break l1;
									}
								}
							}
						}
					}
				}
				// A TreeSet gathers the statements, so a repeated slot gives one DELETE and the
				// statements run in sorted order.
				deleteSql.add("DELETE FROM "+DBTableName("events")+" WHERE well_id="+wellID+" AND interp_id="+interpID+" AND samp_id="+sampID+" AND ev_type="+SB.DBChar(evType)+" AND ev_id="+donorEvent.getEvID());
			}
			// Each DELETE must remove at least one row. Zero rows means the table changed after
			// the SELECT, and the merge aborts with an SBException.
			while (!deleteSql.isEmpty()) {
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0)
					throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
			}
			Audit audit = new Audit();
			// Every donor row still left has no target twin, so renaming it to the target cannot
			// duplicate a key.
			sql = "UPDATE " + DBTableName("events") + " SET ev_id=" + targetEvent.getEvID() + "," + audit.sqlUpdate(this, auditStmt, true) + " WHERE ev_id=" + donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			// Reloads the interps of every well, then repoints any cached event still naming the
			// donor at the target, so cached objects match the table.
			for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
				Well well = wit.next();
				well.loadInterps();
				for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
					WellInterp wellInterp = iit.next();
					for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext();) {
						WellEvent wellEvent = eit.next();
						if(wellEvent.getEvent().getEvID()==donorEvent.getEvID())
							wellEvent.setEvent(targetEvent);
					}
				}
			}
			sql = "SELECT e1.std_id,e1.ev_type "
        	+"FROM "+DBTableName("cmpstdev")+" e1, "+DBTableName("cmpstdev")+" e2  "
        	+"WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND  e1.ev_id="+donorEvent.getEvID()+" AND e2.ev_id="+targetEvent.getEvID();
			rs = stmt.executeQuery(modQuery(sql));
			while(rs.next()) {
				int stdID = rs.getInt("std_id");
				char evType = SB.getDBChar(rs, "ev_type");
				// Same duplicate pass for composite standards, keyed on std_id and ev_type. The
				// matching donor entries are removed from each standard's loaded event list.
				for(Iterator<CompositeStandard> csit = getCompositeStandards(true).iterator(); csit.hasNext(); ) {
					CompositeStandard std = csit.next();
					if(std.getStdID()==stdID) {
						std.loadEvents();
						for(Iterator<CompositeStandardEvent> cit = std.getEvents(false).iterator(); cit.hasNext(); ) {
							CompositeStandardEvent event = cit.next();
							if(event.getEvID()==donorEvent.getEvID() && event.getEvType()==evType) {
								cit.remove();
							}
						}
					}
				}
				deleteSql.add("DELETE FROM "+DBTableName("cmpstdev")+" WHERE std_id="+stdID+" AND ev_type="+SB.DBChar(evType)+" AND ev_id="+donorEvent.getEvID());
			}
			// deleteSql is empty here, because the loop above drained it, so only the cmpstdev
			// deletes run.
			while (!deleteSql.isEmpty()) {
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0)
					throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
			}
			sql="UPDATE "+DBTableName("cmpstdev")+" SET ev_id="+targetEvent.getEvID()+","+audit.sqlUpdate(this,auditStmt,true)+" WHERE ev_id="+donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			for(Iterator<CompositeStandard> csit = getCompositeStandards(true).iterator(); csit.hasNext(); ) {
				CompositeStandard std = csit.next();
				std.loadEvents();
				for(Iterator<CompositeStandardEvent> cit = std.getEvents(false).iterator(); cit.hasNext(); ) {
					CompositeStandardEvent event = cit.next();
					if(event.getEvID()==donorEvent.getEvID()) {
						event.setSBEvent(targetEvent);
					}
				}
			}
			// Clears the set before the chtln_ev pass. It is already empty at this point.
			deleteSql.clear();
			sql = "SELECT e1.corrsch_id,e1.ev_type "
        	+"FROM "+DBTableName("chtln_ev")+" e1, "+DBTableName("chtln_ev")+" e2  "
        	+"WHERE e1.corrsch_id=e2.corrsch_id AND e1.ev_type=e2.ev_type AND  e1.ev_id="+donorEvent.getEvID()+" AND e2.ev_id="+targetEvent.getEvID();
			rs = stmt.executeQuery(modQuery(sql));
			while(rs.next()) {
				int stdID = rs.getInt("corrsch_id");
				// Here ev_type is read as a String, not a char, so the DELETE quotes it with
				// DBString.
				String evType = SB.getDBString(rs, "ev_type");
				deleteSql.add("DELETE FROM "+DBTableName("chtln_ev")+" WHERE corrsch_id="+stdID+" AND ev_type="+SB.DBString(evType)+" AND ev_id="+donorEvent.getEvID());
			}
			while (!deleteSql.isEmpty()) {
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0)
					throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
			}
			// Unlike the other two tables, the chtln_ev update sets no audit columns.
			sql="UPDATE "+DBTableName("chtln_ev")+" SET ev_id="+targetEvent.getEvID()+" WHERE ev_id="+donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			// The donor is dropped from the dictionary only after every table points at the
			// target.
			events.deleteEvent(donorEvent.getEvID());
			updateAuditTrail("SBEVENT","MERGE "+donorEvent+" ["+donorEvent.getEvID()+"] with "+targetEvent+" ["+targetEvent.getEvID()+"]");
			setChanged();
		}
	}

	public boolean hasSoundex() {
		switch (connectionManager.getDBType()) {
		case H2:
		case ORACLE:
		case MSSQLSERVER:
		case MYSQL:
			return true;
		default:
			return false;
		}
	}

	public Collection<Taxon> getTaxa() {
		return taxa.getTaxa();
	}

	public Collection<SBEvent> getEvents() {
		return events.getEvents();
	}

	public boolean hasTaxa() {
		return taxa != null ? taxa.getSize() > 0 : false;
	}

	public boolean hasTaxon(Taxon taxon) {
		return taxa.hasTaxon(taxon);
	}

	public Set<Taxon> getTaxa(int genID) throws SQLException {
		return taxa.getTaxa(genID);
	}

	public void matchTaxon(Taxon wsTaxon, boolean ignoreUnknownCategories) throws SQLException {
		if (!isConnected())
			throw new IllegalStateException("Illegal connection status in match taxon");
		taxa.matchTaxon(wsTaxon, ignoreUnknownCategories);
	}

	public void matchAllGeneraIndependent(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
		// Matching runs from a disconnected workspace against a connected database. Any other
		// pairing throws.
		if (!isConnected() && db.isConnected())
			taxa.matchGenera(db, getIndependentGenera(), ignoreUnknownCategories);
		else
			throw new IllegalStateException("Illegal connection status in match all genera");
	}

	@Override
	public void update(Observable o, Object arg) {
		// Passes on changes only from the event dictionary. If the argument is an SBEvent it is
		// forwarded; otherwise SBEvent.class tells observers the whole event list changed.
		if (o == events) {
			setChanged();
			if (arg != null && arg instanceof SBEvent)
				notifyObservers(arg); // observable object will pass arg to observers
			else
				notifyObservers(SBEvent.class);
		}
	}

	/**
	 * Bit 0x40 of priv overrides any restriction. Bit 4 limits the user to their own discipline.
	 * Example: priv 4 with a different discID gives true; priv 0x44 gives false.
	 */
	public boolean restrictedToDiscID(char discID) {
		int priv = getUser().getPriv();
		if ((priv & 0x40) > 0)
			return false;
		if ((priv & 4) > 0 && discID != getUser().getDiscipline().getChar())
			return true;
		return false;
	}

	public boolean restrictedToDiscID(Discipline discID) {
		int priv = getUser().getPriv();
		if ((priv & 0x40) > 0)
			return false;
		if ((priv & 4) > 0 && discID != getUser().getDiscipline())
			return true;
		return false;
	}

	/**
	 * Returns null, not an empty set, when no sample has a donor sample type.
	 */
	public HashSet<String> getDonorSampleTypes() throws SQLException, SBException {
		HashSet<String> donorTypes = null;
		for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
			Well well = it.next();
			for (Sample sample : well.getSamples()) {
				if (sample.donorSampleType != null) {
					if (donorTypes == null)
						donorTypes = new HashSet<String>();
					donorTypes.add(sample.donorSampleType);
				}
			}
		}
		return donorTypes;
	}

	public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException {
		IGDIntervalEnv arg;
		for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
			Well well = wit.next();
			// Skips wells whose interps are not loaded, so nothing is loaded just for this.
			if(well.interps!=null) {
				for(Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
					WellInterp wellInterp = iit.next();
					for (EnvScheme e : wellInterp.getEnvSchemes()) {
						if (e.getID() == scheme.getID()) {
							wellInterp.loadEnvs(well);
							wellInterp.setChanged(null);
							arg = null;
							// Uses the first env only as the notification argument. No
							// notification is sent when the interp has no envs.
							for (Iterator iterator = wellInterp.getEnvs().iterator(); iterator.hasNext();) {
								IGDIntervalEnv env = (IGDIntervalEnv) iterator.next();
								arg = env;
								break;
							}
							if(arg!=null)
								wellInterp.notifyObservers(arg);
							// One match per interp is enough, because loadEnvs reloads every env
							// of the interp.
							break;
						}
					}
				}
			}
		}
	}

	public DBType getDBType() {
		return connectionManager.getDBType();
	}

	public Userdef getUser() {
		return user;
	}

	public void setUser(String abr) throws SBException, SQLException {
		// Loads the user map if it is null.
		getUsers(); // access method will load if null
		for (Iterator<Userdef> it = users.values().iterator(); it.hasNext();) {
			Userdef temp = it.next();
			if (temp.getAbr().equals(abr)) {
				user = temp;
				break;
			}
		}
		// A failed lookup keeps the user found earlier, so this throws only when no user has ever
		// been set.
		if (user == null)
			throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
	}

	public String getUserObjectTimestamp() throws SBException {
		if (getUser() == null)
			throw new SBException("User not set in sbdb");
		// Produces the "'date',userID" pair that is placed straight into SQL value lists.
		String strg = "'" + SB.DBdf.format(new Date()) + "',";
		strg += getUser().getUsrID();
		return strg;
	}

	public boolean needsPassword() {
		return needsPassword;
	}

	public boolean hasTVDplan() {
		return hasTVDplan;
	}

	public boolean hasWellsMaster() {
		return hasWellsMaster;
	}

	public boolean hasCoresMaster() {
		return hasCoresMaster;
	}

	public boolean hasCasingMaster() {
		return hasCasingMaster;
	}

	public boolean hasSmarkMaster() {
		return hasSmarkMaster;
	}

	public boolean hasUserPassword() {
		return hasUserPassword;
	}

	public boolean hasWITSML() {
		return hasWITSML;
	}

	/**
	 * Sorts each known data type code into interpretation data (true) or not (false). 28 and codes
	 * above 29 are not listed and throw.
	 */
	public static boolean isInterpDataType(int dType) throws SBException {
		switch (dType) {
		case DTSAMPLES:
		case DTMICRO:
		case DTNANNO:
		case DTPALY:
		case DTMACRO:
		case DTCORES:
		case DTCASING:
		case DTLITHOLOGY:
		case DTSAMPLELITH:
		case DTLOGDATA:
		case DTMARKERS:
		case DTTVD:
		case DTTWT:
			return false;
		case DTMICROBS:
		case DTNANNOBS:
		case DTPALYBS:
		case DTMACROBS:
		case DTCHRONO:
		case DTBIOZONE:
		case DTLITHOSTRAT:
		case DTSEQUENCE:
		case DTSQPICK:
		case DTENV:
		case DTEVENTS:
		case DTQSLOC:
		case DTINTCOM:
		case DTFAULTS:
		case DTSAMPLEAGE:
			return true;
		default:
			throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
		}
	}

	public static native String getReg(String key);

	public static native String getUReg(String key);

	public static native String getRegOption(String key);

	public static native String getURegOption(String key);

	public Taxon getTaxon(int specID) throws SQLException {
		return getTaxon(specID, null);
	}

	public Taxon getTaxon(int specID, PreparedStatement pStmt) throws SQLException {
		return taxa.getTaxon(specID, pStmt);
	}

	public Taxon getTaxon(String donorString, int specID, boolean notNull) {
		Taxon taxon = taxa.getTaxon(donorString, specID);
		if (taxon == null)
			taxon = taxa.parse(donorString, specID, notNull, null);
		return taxon;
	}

	public Taxon getTaxon(Taxon.Builder builder) {
		return taxa.getTaxon(builder);
	}

	@Override
	public CategoryService getCategoryService() {
		return taxa.getCategoryService();
	}

	@Override
	public GenusService getGenusService() {
		return taxa;
	}

	
	@Override
	public TaxonService getTaxonService() {
		return taxa;
	}

	
	public void setTaxonCat(int specID, String cat_mnem) {
		taxa.setTaxonCat(specID, cat_mnem);
	}

	public void checkDeleteGenus(int genID) throws SQLException, SBException {
		taxa.checkDeleteGenus(genID);
	}

	public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder,String cat_mnem, int specID, String donorString) throws SQLException, SBException {
		// Only used on a disconnected workspace. A taxon that already exists under specID must
		// match the builders, or it is taken as a clashing duplicate ID.
		if(isConnected())
			throw new IllegalStateException("Attempt to add Taxon to database");
		Taxon taxon = taxa.getTaxon(specID);
		if(taxon==null) {
			taxon = taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
			taxon.donorString = donorString;
		}
		else {
			Category cat = taxa.getCategory(cat_mnem);
			// Sets the category on the genus builder first, so the compare below includes it.
			if(cat!=null)
				genBuilder.genus.setCategory(cat.getCategoryCopy());
			if (!taxon.equalsBuilder(txBuilder) || !taxon.getGenus().equalsBuilder(genBuilder, false))
					throw new SBException("Duplicate species IDs in workspace for: "+taxon.toString()+" and "+genBuilder.getName()+" "+txBuilder.getName());
		}
		return taxon;
	}

	
	public void copyLinkedTaxon(int specID) {
		taxa.copyLink(specID);
	}

	
	public void copyLinkedEvent(int evID) {
		events.copyLink(evID);
	}

	public Category getCategory(String mnem) throws SQLException {
		return taxa.getCategory(mnem);
	}

	public Collection<Overlay> getOverlays() throws SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		return overlays.values();
	}

	public Overlay getOverlay(int ovrID) throws SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		return overlays.get(ovrID);
	}

	public Overlay getOverlay(String name) throws SQLException {
		if (overlays == null)
			overlays = Overlay.loadAll(this);
		for (Overlay overlay : overlays.values()) {
			if (overlay.getName().equalsIgnoreCase(name))
				return overlay;
		}
		return null;
	}

	public void addOverlay(Overlay overlay) throws SBException, SQLException {
		if (overlays == null) {
			overlays = Overlay.loadAll(this);
			overlays.remove(overlay.getOvrID()); // a new overlay is stored already, so the load holds a copy of it
		}
		// put has already replaced the old entry by the time this throws.
		if (overlays.put(overlay.getOvrID(), overlay) != null)
			throw new SBException("Error putting new overlay: Over;lay ID already exists");
	}

	public SpeciesTypeService getSpeciesTypeService() {
		return this.speciesTypeService;
	}

	public int[] getSpecTypeUsage(int iType) throws SQLException {
		int[] nOccs = new int[2];
		// Counts start at zero. Types 0 and below return {0, 0} with no query.
		if (iType > 0) {
			try (Statement stmt = getDatabase().createStatement();) {
				String sql = "SELECT count(spec_type_id) AS nocc FROM "+DBTableName("taxonocc")+" WHERE spec_type_id=" + iType;
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				if (rs.next())
					nOccs[0] = rs.getInt("nocc");
				// GROUP BY panel_id yields one count per panel, and only the first row is read. So
				// nOccs[1] is the row count of one panel, not the number of panels.
				sql = "SELECT count(panel_id) as nocc FROM "+DBTableName("CHTSPECTYPE")+" WHERE spec_type_id=" + iType + " GROUP BY panel_id";
				rs = stmt.executeQuery(modQuery(sql));
				if (rs.next())
					nOccs[1] = rs.getInt("nocc");
			}
		}
		return nOccs;
	}

	public boolean useSampleTops() {
		return SystemPreferences.getInstance().useSampleTops();
	}

	public boolean allowMultipleEnvSchemes() {
		return allowMultipleEnvSchemes;
	}

	public boolean allowCountryCase() {
		return allowCountryCase;
	}

	public Set<LogDef> getLogDefs() throws SQLException {
		// When disconnected this leaves an empty map that fillLogDef can fill. The map is never
		// loaded later, even after connecting.
		if (logDef == null) {
			logDef = new HashMap<String, LogDef>();
			if(isConnected())
				LogDef.load(this, logDef);
		}
		return new HashSet<LogDef>(logDef.values());
	}

	public ArrayList<String> getLogDefAbrs() throws SQLException {
		getLogDefs(); // must call in case array needs to be loaded
		return new ArrayList<String>(logDef.keySet());
	}

	public LogDef getLogDef(String abr) throws SQLException {
		getLogDefs(); // must call in case array needs to be loaded
		// Keys are looked up in upper case. A null abr gets null, since HashMap allows a null key.
		return logDef.get(abr != null ? abr.toUpperCase() : null);
	}

	public void fillLogDef(LogDef toFill) throws SQLException {
		// Adds a copy only when no definition has that abbreviation. An existing definition is
		// never replaced.
		if (getLogDef(toFill.getAbr()) == null) {
			LogDef newLD = new LogDef(toFill);
			logDef.put(newLD.getAbr(), newLD);
		}
	}

	public Color getMiscColour(String abr) throws SQLException {
		if (miscColours == null)
			miscColours = new HashMap<String, Color>();
		// Keys always carry the COL_ prefix, so "RED" and "COL_RED" name the same preference.
		if (abr.startsWith("COL_") == false)
			abr = "COL_" + abr;
		Color colour = miscColours.get(abr);
		// Misses, including empty preferences, are not cached, so each later call queries again.
		if (colour == null && isConnected()) {
			String s = getDatabasePref(abr);
			if (s != null && !s.isEmpty()) {
				colour = ColourUtils.getDBColour(s);
				miscColours.put(abr, colour);
			}
		}
		return colour;
	}

	public Color getMiscColour(String abr, Color defaultColor) throws SQLException {
		Color color = getMiscColour(abr);
		if (color == null)
			color = defaultColor;
		return color;
	}

	public void setMiscColour(String abr, Color colour) throws SQLException {
		if (miscColours == null)
			miscColours = new HashMap<String, Color>();
		if (abr.startsWith("COL_") == false)
			abr = "COL_" + abr;
		// Compares by reference, so an equal Color in a new object still writes the preference and
		// notifies.
		if (miscColours.get(abr) != colour) {
			putDatabasePref(abr, ColourUtils.DBColourString(colour, false, false));
			miscColours.remove(abr);
			miscColours.put(abr, colour);
			setChanged();
			notifyObservers(colour);
		}
	}

	
	public TxGroupSet getTxGroupSet(int setID) throws SQLException {
		if (sets == null)
			sets = TxGroupSet.loadAll(this);
		return sets.get(setID);
	}

	public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
		if (sets == null)
			sets = TxGroupSet.loadAll(this);
		return sets.values();
	}

	public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
		if (sets == null)
			sets = TxGroupSet.loadAll(this);
		// Sorts a copy, so the map's own key order is not changed.
		LinkedList<TxGroupSet> list = new LinkedList<TxGroupSet>(sets.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * Sets of other projects are excluded. Global sets (project 0) are added only when
	 * includeGlobal is set.
	 */
	public List<TxGroupSet> getTxGroupSets(int projID, boolean includeGlobal) throws SQLException {
		List<TxGroupSet> list = new LinkedList<TxGroupSet>();
		for (TxGroupSet set : getTxGroupSets()) {
			if (set.getProjID() == projID) {
                list.add(set);
                continue;
            }
			if (set.getProjID() == 0 && includeGlobal) {
                list.add(set);
            }
		}
		return (list);
	}

	public TxGroupSet getTxGroupSet(String name, Integer projID) throws SQLException {
		// Matching is case-insensitive. A null projID matches any project, and a global set
		// (project 0) matches every project. The first match in ascending-ID order wins.
		if (sets == null) sets = TxGroupSet.loadAll(this);
		for (TxGroupSet set : sets.values()) {
			if (set.getName().equalsIgnoreCase(name)) {
				if (projID == null || set.getProjID() == 0
						|| set.getProjID() == projID) return (set);
			}
		}
		return (null);
	}

	public Collection<TxGroupSet> getTxGroupSets(TxGroup member) throws SQLException {
		List<TxGroupSet> list = new LinkedList<TxGroupSet>();
		for (TxGroupSet set : getTxGroupSets()) {
			set.loadGroups();
			if (set.isGroupMember(member.getID()))
				list.add(set);
		}
		return (list);
	}

	public TxGroupSet addTxGroupSet(String name, String descr, int projID, Collection<TxGroup> groups,
			boolean isOrdered) throws SQLException, SBException, SBPermissionException {
		LinkedHashSet<Integer> groupIDs = new LinkedHashSet<Integer>();
		for (TxGroup group : groups)
			groupIDs.add(group.getID());
		return (addTxGroupSet(name, descr, projID, groupIDs, isOrdered));
	}

	public TxGroupSet addTxGroupSet(String name, String descr, int projID, LinkedHashSet<Integer> groupIDs,
			boolean isOrdered) throws SQLException, SBException, SBPermissionException {
		if (getTxGroupSet(name, projID) != null)
			throw new SBException("Set: " + name + " already exists in project");
		int setID;
		if (isConnected())
			setID = nextControl("GROUPSET", "GRPSET_ID");
		else {
			// With no connection, IDs come from the cached sets: cached IDs 3 and 7 give 8. The
			// sets are already loaded here, because the getTxGroupSet call above fills them.
			int maxID = 0;
			Iterator<TxGroupSet> it = sets.values().iterator();
			while (it.hasNext()) {
				TxGroupSet s = it.next();
				if (s.getID() > maxID) maxID = s.getID();
			}
			maxID++;
			setID = maxID;
		}
		TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID, projID, descr, isOrdered);
		// Force the full load before inserting, so a later lazy load cannot replace the map and
		// drop the new set.
		getTxGroupSets(); // loads all
		sets.put(setID, set);
		setChanged();
		return (set);
	}

	public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBPermissionException {
		// The audit text is built before the delete, so it records the name and size the set had.
		String action = "DELETE " + set.getName() + " [" + set.getID() + "] (size: " + set.getGroups().size() + ")";
		set.delete();
		sets.remove(set.getID());
		updateAuditTrail("TXGROUPSET", action);
	}

	public TxGroup getTxGroup(int groupID) throws SQLException {
		// A null map means not yet loaded. When disconnected the map stays empty, but it is still
		// created, so no load is tried again.
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		return (txGroups.get(groupID));
	}

	public TxGroup getTxGroup(String name) throws SQLException {
		return (getTxGroup(name, null));
	}

	public TxGroup getTxGroup(String name, Integer projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name)) {
				if (projID == null || group.getProjID() == 0
						|| group.getProjID() == projID) return (group);
			}
		}
		return (null);
	}

	public String isTxGroupNameAllowed(String name, int projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name)) {
				// A projID of 0 means the new name must be unique across all projects. Otherwise
				// it clashes only with global groups or groups in the same project. The return is
				// a message for the user, or null when the name is free.
				if (projID == 0 || group.getProjID() == 0
                        || group.getProjID() == projID) {
                    if (group.getProjID() > 0) {
                        return ("A group of this name exists in project " + getProject(group.getProjID()).getName());
                    } else {
                        return ("A global group of this name already exists");
                    }
                }
			}
		}
		return (null);
	}

	public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
		return (getTxGroupTaxa(group, true));
	}

	/** Get all the species included in a TxGroup, including those specifed by genus */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group, boolean includeGenera) throws SQLException {
		group.load(); // ensure that group is loaded
		boolean reloaded = false;
		TreeSet<Taxon> set = new TreeSet<Taxon>();
		// The labelled loop lets a missing taxon restart the whole scan after the group is
		// reloaded from storage. The reload happens at most once; a second miss throws rather than
		// looping forever.
		loop: while (true) {
			for (Integer i : group.getSpecIDs()) {
				Taxon t = getTaxon(i);
				if (t != null) {
					set.add(t);
					continue;
				}
				// A taxon could not be found: reload the group once and start again.
				if (!reloaded) {
					group.load(true);
					// Clear what was collected so far, because the reloaded group may list
					// different species IDs.
					set.clear();
					reloaded = true;
					continue loop;
				}
				throw new IllegalStateException("Attempt to load null taxon from specID: " + i + " in getTxGroupTaxa");
			}
			// With includeGenera false, species whose genus is itself a group member are dropped,
			// leaving only the species listed individually.
			if (!includeGenera) {
				Set<Integer> genIDs = group.getGenIDs();
				Iterator<Taxon> it = set.iterator();
				while (it.hasNext()) {
					Taxon taxon = it.next();
					if (genIDs.contains(taxon.getGenID())) it.remove();
				}
			}
			return (set);
		}
	}

	/** Get all the genera which are included in a group, but not the species within those genera. */
	public Collection<Genus> getTxGroupGenera(TxGroup group) throws SQLException {
		group.load(); // ensure that group is loaded
		TreeSet<Genus> set = new TreeSet<Genus>();
		for (Integer i : group.getGenIDs()) {
			set.add(taxa.getGenus(i));
			// Called only for its effect of loading the genus's species; the return value is
			// ignored.
			taxa.getTaxa(i); // ensure the species of the genus are loaded
		}
		return (set);
	}

	public Genus getGenus(int genID) throws SQLException {
		return (getGenus(genID, null));
	}

	public Genus getGenus(int genID, Statement stmt) throws SQLException {
		return (taxa.getGenus(genID, stmt));
	}

	public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst)
			throws SQLException, SBException, SBPermissionException {
		List<Taxon> toAdd = new LinkedList<Taxon>();
		List<Integer> wellTaxa = getWellSpecIDs(well, discID, analyst, null, null);
		Iterator<Integer> it = wellTaxa.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			// Only species not already in the group are added. When there are none, addTaxa is not
			// called.
			if (!group.isMember(specID, 0)) toAdd.add(getTaxon(specID));
		}
		if (toAdd.size() > 0) group.addTaxa(toAdd);
	}

	/** Get all the species found within a well, including synonyms etc...
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst)
			throws SQLException, SBException {
		return (getWellTaxa(well, discID, analyst, null, null));
	}

	/** Get all the species found within an interval in a well, including synonyms etc...
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst, Sample topSample,
			Sample baseSample) throws SQLException, SBException {
		List<Taxon> wellTaxa = new LinkedList<Taxon>();
		List<Integer> wellSpecID = getWellSpecIDs(well, discID, analyst, topSample, baseSample);
		Iterator<Integer> it = wellSpecID.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			wellTaxa.add(getTaxon(specID));
		}
		return (wellTaxa);
	}

	void notifyTxGroupUpdate(int updatedGrpID) {
		if (txGroups == null)
		return;
		TxGroup updated = txGroups.get(updatedGrpID);
		if (sets == null) return;
		// inform any group set that it needs to update with the new ref
		for (TxGroupSet set : sets.values()) {
			// Sets whose groups are not loaded yet are skipped, since they will pick up the
			// current group when they load.
			if (set.isLoaded() && set.isGroupMember(updatedGrpID)) set.groupUpdated(updated);
		}
	}

	public List<Taxon> getTaxaWithImages() throws SQLException {
		String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TXIMAGE");
		Statement stmt = getDatabase().createStatement();
		try {
			// Both queries share one statement. The first result set is fully read before the
			// second query runs, because running the second one closes the first.
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			List<Taxon> imageTaxa = new LinkedList<Taxon>();
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				imageTaxa.add(getTaxon(specID));
			}
			sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " WHERE image_set_id IS NOT NULL";
			ResultSet rs2 = stmt.executeQuery(modQuery(sql));
			while (rs2.next()) {
				int specID = rs2.getInt("spec_id");
				Taxon t = getTaxon(specID);
				// A taxon may have both kinds of image. The contains check keeps each taxon once,
				// keeping the order in which taxa were first found.
				if (!imageTaxa.contains(t)) imageTaxa.add(t);
			}
			return (imageTaxa);
		} finally {
			stmt.close();
		}
	}

	// Utility used by various methods to answer the question:
	// what taxa are found in well with the specified discipline and analyst. Optionally extend this
	// question to only consider samples between topSample and baseSample.
	private List<Integer> getWellSpecIDs(Well well, char discID, String analyst, Sample topSample, Sample baseSample)
			throws SQLException, SBException {
		String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " f, " + DBTableName("ANALY_HDR")
				+ " h";
		// The samples table is joined only when a depth bound is given. Otherwise every occurrence
		// in the well counts.
		if (topSample != null || baseSample != null) sql += "," + DBTableName("SAMPLES") + " s";
		sql += " WHERE f.well_id=" + well.getWellID();
		sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id=" + SB.DBChar(discID);
		// A null or empty analyst means occurrences of any analyst are included.
		if (analyst != null && analyst.length() > 0) sql += " AND h.analyst=" + getUserID(analyst);
		if (topSample != null || baseSample != null) sql += " AND s.samp_id=f.samp_id AND s.well_id=f.well_id ";
		// Bounds are inclusive. Sample depth is compared on the top or the base column, as
		// useSampleTops selects.
		if (topSample != null) {
			if (useSampleTops())
				sql += " AND s.top_depth >=" + topSample.getDepth();
			else
				sql += " AND s.base_depth >=" + topSample.getDepth();
		}
		if (baseSample != null) {
			if (useSampleTops())
				sql += " AND s.top_depth <=" + baseSample.getDepth();
			else
				sql += " AND s.base_depth <=" + baseSample.getDepth();
		}
		List<Integer> wellTaxa;
		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			wellTaxa = new LinkedList<Integer>();
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				wellTaxa.add(specID);
			}
		}
		return (wellTaxa);
	}

	public void deleteTxGroup(TxGroup group) throws SQLException, SBPermissionException, SBException {
		// The audit text is built before the delete, so it records the group's state beforehand.
		String audit = "DELETE " + group.getName() + " [" + group.getID() + "] (size: " + group.getSize() + ")";
		group.delete();
		txGroups.remove(group.getID());
		updateAuditTrail("TXGROUP", audit);
		setChanged();
		notifyObservers(group);
	}

	public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup, int dbProjID)
			throws SQLException, SBException, SBPermissionException {
		TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup, dbProjID);
		// The workspace group is linked to its new database copy before its status is refreshed.
		wsGroup.setLink(dbGroup);
		wsGroup.updateStatus();
		putTxGroup(dbGroup);
		setChanged();
		notifyObservers(dbGroup);
		return (dbGroup);
	}

	public TxGroup addTxGroup(String name, String abr, int groupID, int projID, Color colour)
			throws SQLException, SBException, SBPermissionException {
		if (isTxGroupNameAllowed(name, projID) != null)
			throw new SBException("Group name '" + name + "' already in use");
		int ID;
		// A positive groupID is used as the ID. Otherwise the next ID comes from the database
		// control when connected, or is generated locally when not.
		if (groupID > 0)
			ID = groupID;
		else if (isConnected())
			ID = TxGroup.nextControl(this);
		else
			ID = nextTxGroupID();
		TxGroup group = new TxGroup(this, name, abr, ID, projID, colour);
		putTxGroup(group);
		setChanged();
		notifyObservers(group);
		return (group);
	}

	private void putTxGroup(TxGroup group) throws SQLException {
		if (txGroups == null) txGroups = new HashMap<Integer, TxGroup>();
		txGroups.put(group.getID(), group);
	}

	public Collection<TxGroup> getTxGroups() throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		return (txGroups.values());
	}

	public Collection<TxGroup> getTxGroups(Integer projID, boolean includeGlobal) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		// A null projID returns the live values view of the cache, not a copy, so changes to the
		// cache show through it.
		if (projID == null) return (txGroups.values());
		List<TxGroup> list = new LinkedList<TxGroup>();
		for (TxGroup group : txGroups.values()) {
			if (group.getProjID() == projID) {
                list.add(group);
                continue;
            }
			if (group.getProjID() == 0 && includeGlobal) {
                list.add(group);
            }
		}
		return (list);
	}

	HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
		if (interpHdrs == null) loadInterps();
		return (interpHdrs);
	}

	public List<EnvScheme> getEnvSchemes() throws SQLException {
		if (envSchemes == null) {
			envSchemes = new HashMap<Integer, EnvScheme>();
			if (isConnected()) EnvScheme.loadAll(this, envSchemes);
		}
		List<EnvScheme> list = new LinkedList<EnvScheme>(envSchemes.values());
		Collections.sort(list);
		return (list);
	}

	public void addEnvScheme(EnvScheme scheme) throws SBException, SQLException, SBPermissionException {
		getEnvSchemes(); // ensure list is loaded
		for (EnvScheme e : envSchemes.values()) {
            // Env scheme names must be unique, and the comparison is case-sensitive. Storing
            // happens only when connected; the cache always receives the scheme.
            if (e.getName().equals(scheme.getName())) {
                throw new SBException("New scheme name is not unique");
            }
        }
		if (isConnected()) scheme.store();
		envSchemes.put(scheme.getID(), scheme);
		setChanged();
		notifyObservers(scheme);
	}

	void refreshEnvSchemes(Connection conn) throws SQLException, SBException {
		try (Statement stmt = conn.createStatement()) {
			// Nothing is cached yet, so there is nothing to bring up to date. The next
			// getEnvSchemes call loads everything fresh.
			if (envSchemes == null) return; // schemes not loaded yet
			// get the modification date of each current scheme
			String sql = "SELECT envsch_id,updated ";
			sql += " FROM " + DBTableName("env_sch");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			// Holds the last scheme that was added, reloaded or removed. Observers get one
			// notification per refresh, carrying only that scheme, or none if nothing changed.
			EnvScheme notifier = null;
			HashSet<Integer> keys = new HashSet<Integer>();
			while (rs.next()) {
				int key = rs.getInt("envsch_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (EnvScheme a : envSchemes.values()) {
					if (a.getID() != key) continue;
					found = true;
					// A null timestamp never triggers a reload. Only a strictly later time counts,
					// so an equal time leaves the cached scheme untouched.
					if (time != null && time.after(a.getUpdated())) { // must refresh
						EnvScheme.load(this, key, a);
						notifier = a;
					}
					break;
				}
				if (!found) { // create new scheme
					notifier = EnvScheme.load(this, key, null);
					envSchemes.put(notifier.getID(), notifier);
				}
			}
			// If fewer IDs came back than are cached, some cached schemes were deleted elsewhere.
			// A count that is not smaller skips this scan, since every cached ID was then matched
			// by a returned row.
			if (keys.size() < envSchemes.size()) { // some schemes no longer exist
				Iterator<EnvScheme> it = envSchemes.values().iterator();
				while (it.hasNext()) {
					EnvScheme a = it.next();
					if (!keys.contains(a.getID())) {
						it.remove();
						notifier = a;
					}
				}
			}
			if (notifier != null) { // something changed
				setChanged();
				notifyObservers(notifier);
			}
		}
	}

	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public String getImageFolder() throws SQLException {
		// An empty string is cached to mean "no folder", so the database preference is read at
		// most once. Callers receive null instead of the empty string.
		if (imageFolder == null) {
			if (isConnected()) {
				imageFolder = getDatabasePref("imagefolder");
				if (imageFolder == null) imageFolder = "";
			} else {
				imageFolder = "";
			}
		}
		return (imageFolder.isEmpty() ? null : imageFolder);
	}

	@Override
	public ImageRecordService getImageRecordService() {
		return (imageRecordService);
	}

	/** Get the current image loader */
	@Override
	public ImageLoader getImageLoader() {
		return (imageLoader);
	}

	/** Set the current image loader to use by this workstation. */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	@Override
	public TaxonImageService getTaxonImageService() {
		return (taxonImageService);
	}

	/** Get the images associated with a specified species. */
	public List<TaxonImageSet> getTaxonImages(int specID) {
		return (taxonImageService.getImages(specID));
	}

	public void deleteTaxonImageSet(int specID, TaxonImageSet imageSet) throws SQLException, SBException {
		// The occurrence's link to the image set is cleared first, then the image records, then
		// the set itself. Only the first occurrence carrying this image set ID is cleared.
		if (imageSet.getAnalysisID().isPresent()) {
			// Clear the occurrence to which this image was associated with.
			AnalysisID analysisID = imageSet.getAnalysisID().get();
			Well well = wells.getWell(analysisID.wellID());
			Sample sample = well.getSample(analysisID.sampID());
			Smpdtl analysis = sample.getAnalysis(analysisID.analyID());
			analysis.getOccurUnsorted().stream()
					.filter(occ -> occ.getImageSetID() == imageSet.getImageSetID())
					.findFirst()
					.ifPresent(occ -> occ.clearImageSet());
		}
		// Then delete any image records associated with this TaxonImageSet
		imageRecordService.deleteImageRecords(imageSet.getImageSetID());
		// Then remove the image set from the database.
		taxonImageService.deleteTaxonImageSet(specID, imageSet);
		// Nothing is committed when disconnected.
		if (isConnected()) commit();
	}

	/** Get the abundance scheme service: used to retrieve and update AbundanceScheme information. */
	public AbundanceSchemeService getAbundanceSchemeService() {
		return (abundanceSchemeService);
	}

	/** Get a read-only helper class for inspecting abundance schemes */
	public AbundanceSchemeInformationService getAbundanceSchemeInformationService() {
		return (new AbundanceSchemeInformationService(this, getUserService()));
	}

	/** Merge the two abundance schemes, replacing all uses of the donor with the target, and then
	 * deleting the donor scheme. This will fail if the schemes are not equivalent. */
	public void mergeAbnScheme(AbundanceScheme target, AbundanceScheme donor)
			throws SQLException, SBException, SBPermissionException {
		// Both IDs must be non-zero and the schemes equivalent before the write permission check
		// and any database change.
		if (target.getAbnSchID() == 0 || donor.getAbnSchID() == 0) {
			throw new SBException("Scheme ID zero in AbnScheme.merge");
		}
		if (!AbundanceSchemeService.checkEquivalence(target, donor))
			throw new IllegalArgumentException("Cannot merge schemes which are not equivalent");
		if (!SBRestrictable.canWrite(this)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		// Replace the abundance scheme for all analyst headers, in the database.
		try (Statement stmt = getDatabase().createStatement()) {
			String sql = "UPDATE " + DBTableName("ANALY_HDR") + " SET abnsch_id=" + target.getAbnSchID() +
					" WHERE abnsch_id=" + donor.getAbnSchID();
			stmt.executeUpdate(modQuery(sql));
		}
		Iterator<Well> it = getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			Iterator<AnalystHeader> itra = well.getAnalystHeaderIterator();
			while (itra.hasNext()) {
				AnalystHeader h = itra.next();
				if (h.getAbnSchID() == donor.getAbnSchID()) h.replaceAbnScheme(target.getAbnSchID());
			}
		}
		// Delete the old scheme
		abundanceSchemeService.deleteAbundanceScheme(donor.getAbnSchID());
		// Finally update the audit trail.
		updateAuditTrail("ABNSCHEME", "MERGE " +donor + " [" + donor.getAbnSchID() + "] with " +
				target + " [" + target.getAbnSchID() + "]");
	}

	public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
		// The entries are removed before the scheme itself.
		scheme.deleteEntries();
		scheme.delete();
		envSchemes.remove(scheme.getID());
		updateAuditTrail("ENVSCH", "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
	}

	public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (isConnected()) {
			scheme.delete();
			String action = "DELETE " + scheme.getName() + " [" + scheme.getID() + "] (type: " +
					IGDInterval.getIGDName(scheme.getIGDType()) + ")";
			updateAuditTrail("IGDSCH", action);
		}
		// Each IGD type number maps to its own scheme cache; the scheme is removed from the
		// matching one.
		switch (scheme.getIGDType()) {
		case IGDInterval.IGD_SEQUENCE:
			sequenceSchemes.remove(scheme.getID());
			break;
		case IGDInterval.IGD_LITHOSTRAT:
			lstratSchemes.remove(scheme.getID());
			break;
		case IGDInterval.IGD_CHRON:
			magnetoSchemes.remove(scheme.getID());
			break;
		case IGDInterval.IGD_CHRONOSTRAT:
			chronoSchemes.remove(scheme.getID());
			break;
		case IGDInterval.IGD_BIOZONE:
			biozoneSchemes.remove(scheme.getID());
			break;
		default:
			throw new IllegalArgumentException("Cannot remove scheme, unknown IGD type: " + scheme.getIGDType());
		}
		setChanged();
		notifyObservers(scheme);
	}

	
	public IGDScheme addIGDScheme(final IGDScheme scheme) throws SQLException, SBException {
		// Only positive IDs are accepted, since IDs key the per-type maps and workspace IDs are
		// counted from 1 upward.
		if (scheme.getSchID() <= 0)
			throw new IllegalArgumentException("Attempt to add scheme with ID " + scheme.getSchID());
		
		// make sure the schemes of this type are loaded
		getIGDSchemes(scheme.getIGDType(), true);
		
		// Only types 2, 3, 4, 10 and 26 have a map; any other type is rejected so a scheme is
		// never silently dropped.
		switch (scheme.getIGDType()) {
		case IGDInterval.IGD_LITHOSTRAT: // lithostrat
			lstratSchemes.put(scheme.getID(), scheme);
			break;
		case IGDInterval.IGD_CHRONOSTRAT: // chronostrat
			chronoSchemes.put(scheme.getID(), scheme);
			break;
		case IGDInterval.IGD_BIOZONE: // biozone
			biozoneSchemes.put(scheme.getID(), scheme);
			break;
		case IGDInterval.IGD_SEQUENCE: // sequence
			sequenceSchemes.put(scheme.getID(), scheme);
			break;
		case IGDInterval.IGD_CHRON: // magneto
			magnetoSchemes.put(scheme.getID(), scheme);
			break;
		default:
			throw new SBException("Cannot add new scheme '" + scheme.toString() + "', unknown IGD type: " + scheme.getIGDType());
		}

		// Observers are notified with the added scheme itself as the argument.
		setChanged();
		notifyObservers(scheme);
		
		return scheme;
	}

	
	/**
	 * Add a new (unsynchronized)<b>IGDScheme</b> to the database.  This is legal only in a disconnected database.
	 * The new ID for the scheme will be unique, and based on the currently highest SchID in use in this Database.
	 * @param igdType
	 * @param name
	 * @param comments
	 * @return
	 * @throws IllegalStateException if there is a database connection.  This method can only be called in a disconnected
	 * database.
	 * @throws SBException
	 */
	public IGDScheme addIGDScheme(final int igdType, final String name, final  String comments) throws SQLException, SBException  {
		if (isConnected())
			throw new IllegalStateException("Attempt to add workspace scheme to a connected database.");
		
		// New workspace IDs start at 1 and run one past the highest ID across all scheme types, so
		// IDs stay unique over every type, not only the type being added. Example: highest chrono
		// ID 7 and highest biozone ID 12 give 13.
		int schID = 1;
		schID = findMaxID(schID, chronoSchemes);
		schID = findMaxID(schID, lstratSchemes);
		schID = findMaxID(schID, biozoneSchemes);
		schID = findMaxID(schID, sequenceSchemes);
		schID = findMaxID(schID, magnetoSchemes);
		// Biozone schemes (type 4) get the MICRO discipline and sequence schemes (type 10) the
		// DEPOSITIONAL sequence type; every other type gets null for both.
		IGDScheme scheme = new IGDScheme(this, igdType, name, comments, igdType
				== IGDInterval.IGD_BIOZONE ? Discipline.MICRO : null, igdType == IGDInterval.IGD_SEQUENCE ? IGDScheme.SequenceType.DEPOSITIONAL
						: null, 0);
		scheme.setSchID(schID);
		
		// Schemes are added through the ID-checked overload, so an unknown igdType is rejected
		// there with an SBException after the scheme object has been built.
		addIGDScheme(scheme);
		
		return scheme;
	}

	public Collection<SynonymScheme> getSynSchemes() throws SQLException {
		if (synSch == null) {
			synSch = SynSch.initSchemeHeaders(this);
		}

		return synSch.values();
	}

	
	public SynonymScheme getSynSch(int schID) throws SQLException {
		if (synSch == null) {
			synSch = SynSch.initSchemeHeaders(this);
		}
		
		return synSch.get(schID);
	}

	
	/**************************************************************************************************
	 * SBEvent-related
	 */
	
	@Override
	public boolean hasEvents() {
		return events.hasEvents();
	}

	
	@Override
	public SBEvent getSBEvent(int ev_id) throws SQLException {
		return events.getEvent(ev_id);
	}

	
	@Override
	public SBEvent getSBEvent(DictionaryEvent parameters) throws SQLException {
		return getSBEvent(parameters, false);
	}

	
	@Override
	public SBEvent getSBEvent(DictionaryEvent parameters, boolean asymmetricTypes) throws SQLException {
		return events.findEvent(parameters, asymmetricTypes);
	}

	@Override
	public SBEvent getSBEvent(String evName) throws SQLException {
		return events.findEvent(evName);
	}

	/**
	 * Only returns the event if it is a generate event
	 * @param spec_id
	 * @return
	 * @throws SQLException
	 */
	public SBEvent getSBEventGenerate(int spec_id) throws SQLException {
		for (SBEvent event : events.getEvents(spec_id))
			if (event.isGenerate())
				return event;
		return null;
	}

	
	public List<SBEvent> getSBEvents(int spec_id) throws SQLException {
		try {
			// The overload with synonym scheme 0 never reaches the preferred-term lookup.
			return getSBEvents(spec_id, 0);
		} catch (SBException e) {
			throw new IllegalStateException("This should never be thrown", e);
		}
	}

	
	@Override
	public List<SBEvent> getSBEvents(int spec_id, int synsch_id) throws SQLException, SBException {

		// With a synonym scheme, events of the preferred term come first, followed by the taxon's
		// own events; with no preferred term only the taxon's own events are returned.
		if (synsch_id > 0) {
			Taxon preferred = getPreferredTerm(synsch_id, spec_id);

			if (preferred != null) {
				List<SBEvent> list = new ArrayList<SBEvent>();
				list.addAll(events.getEvents(preferred.getSpecID()));
				list.addAll(events.getEvents(spec_id));
				return list;
			} 
		} 

		return events.getEvents(spec_id);
	}

	
	@Override
	public List<SBEvent> getSBEvents(boolean loadAll) throws SQLException {
		return getSBEvents(loadAll, null);
	}

	
	public List<SBEvent> getSBEvents(boolean loadAll, Project project) throws SQLException {
		// loading all events can take time and memory, and should not be
		// done lightly
		if (loadAll && isConnected()) 
			events.loadAll(project != null ? project.getID() : 0);
		return events.getEvents(project != null, project != null ? project.getID() : 0);
	}

	
	public SBEvent addSBEvent(SBEvent.Builder builder) throws SQLException, SBPermissionException {
		return events.addEvent(builder);
	}

	
	public SBEvent addSBEvent(SBEvent.Builder builder, int evID) throws SQLException {
		return events.addEvent(builder, evID);
	}

	
	
	public SBEvent addSBEvent(SBEvent.Builder builder, String taxonName) throws SQLException, SBPermissionException {
		// A builder that already has a taxon keeps it; a null or empty taxonName leaves the taxon
		// unset.
		if (builder.getTaxon() == null) {
			if (taxonName != null && !taxonName.isEmpty()) 
				builder.taxon(taxa.getTaxonFromName(taxonName));
		}
		return addSBEvent(builder);
	}

	
	public void updateSBEventName(SBEvent event, String name)
			throws SQLException, SBException, SBPermissionException {
		assert(events.getEvent(event.getEvID()) == event);
		event.updateName(name);
		event.notifyObservers();
	}

	
	
	public void updateSBEvent(SBEvent event, SBEvent.Builder builder) throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException {
		events.updateEvent(event.getEvID(), builder);
	}

	public EnvScheme getEnvScheme(int schID)  throws SQLException {

		// A disconnected database starts with an empty map, which is never reloaded once created.
		if (envSchemes == null) {
			envSchemes = new HashMap<>();

			if (isConnected())
				EnvScheme.loadAll(this, envSchemes);
		}

		return envSchemes.get(schID);
	}

	public EnvScheme getEnvScheme(String schemeName)  throws SQLException, SBException {

		if (envSchemes == null) {
			envSchemes = new HashMap<>();

			if (isConnected())
				EnvScheme.loadAll(this, envSchemes);
		}

		for (Iterator<EnvScheme> iter = envSchemes.values().iterator(); iter.hasNext(); ) {
			EnvScheme scheme = iter.next();
			// Unlike composite names, env scheme names are matched case-sensitively.
			if (scheme.getName().equals(schemeName))
				return scheme;
		}
		return null;
	}

	/**************************************************************************************************
	 * Composite standard-related
	 */

	public List<CompositeStandard> getCompositeStandards() throws SQLException {
		return getCompositeStandards(showArchivedSchemes);
	}

	
	public List<CompositeStandard> getCompositeStandards(CompositeStandard mustBeIncluded) throws SQLException {
		// Archived composites are listed when they are shown, or when mustBeIncluded is itself
		// archived, so a selected archived standard stays in the list.
		return getCompositeStandards(mustBeIncluded  != null && mustBeIncluded.isArchived() ? true : showArchivedSchemes);
	}

	public List<CompositeStandard> getAllCompositeStandards() throws SQLException {
		return getCompositeStandards(true); // get all, archived or not
	}

	
	private List<CompositeStandard> getCompositeStandards(final boolean includeArchived) throws SQLException {
		initComposites();
		// The result is sorted by the composites' natural order and returned as a new list each
		// call.
		return compositeStandards.values().stream()
				.filter(std -> std.isArchived() ? includeArchived : true)
				.sorted()
				.collect(Collectors.toCollection(LinkedList::new));
	}

	
	private void initComposites() throws SQLException {
		if (compositeStandards != null)
			return;
		
		compositeStandards = new HashMap<>();
		
		if (!isConnected()) 
			return;

		List<CompositeStandard> stds = CompositeStandard.loadAll(this);
		for (Iterator<CompositeStandard> iter = stds.iterator(); iter.hasNext(); )
			putComposite(iter.next());
	}

	
	/** put composite standard into Database, throwing if a different one is already present with the same ID */
	private void putComposite(CompositeStandard std) {
		if (std.getStdID() <= 0)
			throw new IllegalArgumentException("Attempt to put composite with ID: " + std.getStdID());

		synchronized(compositeStandards) {
			// Putting the same instance twice is allowed; only a different instance under an
			// existing ID is an error, and by then the map already holds the new one.
			CompositeStandard orig = compositeStandards.put(std.getStdID(), std);
			if (orig != null && orig != std)
				throw new IllegalStateException("New composite '" + std + "' replaced old '" + orig + "', ID: " 
						+ std.getStdID());
		}
	}

	
	/** add a composite standard to this database and mark it as changed */
	public CompositeStandard addCompositeStandard(String name, double minAge, double maxAge, final double topCSU, final double baseCSU, 
			boolean ageScale, final List<CompositeStandardEvent.Builder> builders, final Audit audit, final int parentSchID, 
			final CompositeStandard parentCmpStd)
					throws SQLException, InvalidFieldException, SBPermissionException {
		int stdID;
		// Connected databases take the next ID from the CMPSTD control table; disconnected ones
		// count past the highest cached ID.
		if (isConnected())
			stdID = nextControl("CMPSTD", "STD_ID");
		else 
			stdID = nextStdID();

		// check if the CompositeStandard to be added already exists
		initComposites();
		// Names are unique regardless of case, so "Std A" and "std a" cannot both exist. The ID
		// has already been drawn before this check, so a rejected name still uses one up when
		// connected.
		for (Iterator<CompositeStandard> i = compositeStandards.values().iterator(); i.hasNext();) {
			CompositeStandard std = i.next();
			if (std.getName().equalsIgnoreCase(name))
				throw new InvalidFieldException("Composite Standard to be added already exists in model");
		}
		
		CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge, topCSU, baseCSU, 
				ageScale, builders, audit, parentSchID, parentCmpStd);
		putComposite(cmpStd);
		// The database is marked changed, but observers are not notified here; callers that need a
		// notification send it themselves.
		setChanged();
		return cmpStd;
	}

	public CompositeStandard getCompositeStandard(int stdID) throws SQLException {
		initComposites();
		
		synchronized(compositeStandards) {
			// A composite missing from the cache is loaded on demand when connected; a load with a
			// null or empty name is not cached, so null is returned for an unknown ID.
			if (compositeStandards.get(stdID) == null && isConnected()) {
				try {
					CompositeStandard cmpStd = CompositeStandard.load(this, stdID, null);
					if (cmpStd.getName() != null && !cmpStd.getName().isEmpty())
						compositeStandards.put(stdID, cmpStd);
				} catch (SBException se){
					se.printStackTrace();
				}		
			}
			return compositeStandards.get(stdID);	
		}
		
	}

	
	public CompositeStandard getCompositeStandard(String name) throws SQLException {
		
		initComposites();
		
		for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); iter.hasNext(); ) {
			CompositeStandard std = iter.next();
			if (std.getName().equalsIgnoreCase(name))
				return std;
		}
		return null;
	}

	
	/**
	 * Make a re-calibrated version of an existing CompositeStandard, and add it as new to the database. 
	 * The event ages are recalibrated from the age scale of chronoOld to that of chronoNew.
	 * @param original
	 * @param chronoOld
	 * @param chronoNew
	 * @param newName
	 * @return
	 * @throws SQLException
	 * @throws InvalidFieldException 
	 */
	public CompositeStandard recalibrateComposite(CompositeStandard original, IGDScheme chronoOld, 
			IGDScheme chronoNew, String newName) throws SQLException, InvalidFieldException, SBPermissionException {
		
		original.loadEvents();
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		
		for (CompositeStandardEvent event: original.getEvents(false)) {
			CompositeStandardEvent.Builder b = CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent());
			// Each event's CSU is converted from the old chrono scheme's age scale to the new one;
			// the copy's parent scheme becomes the new chrono scheme.
			b.csu(chronoNew.getRecalibratedAge(chronoOld, event.getCSU()));
			cmpEvents.add(b);
		}
		
		CompositeStandard copy = addCompositeStandard(newName, original.getMinAge(), original.getMaxAge(),  
				original.getTopCSU(), original.getBaseCSU(), original.isAgeScale(), cmpEvents, null,
				chronoNew.getID(), original.getParentCmpStd());
		// The recalibrated copy is committed immediately rather than left as a pending change.
		commit();
		return copy;
		
	}

	
	/** 
	 * Copy the CompositeStandard std from another model into this disconnected workspace,
	 * unless a composite with the same ID is already present.
	 */
	public CompositeStandard fillCompositeStandard(CompositeStandard std) throws SQLException, SBException {
		if (isConnected()) 
			throw new IllegalStateException("Attempt to fill composite to connected workspace");
		if (std.getDatabase() == this)
			throw new IllegalArgumentException("Attempt to copy composite within same model");		

		// reuse the composite with the same ID, if any
		initComposites();
		// Composites are matched by ID, not name, so a workspace composite with the same ID is
		// returned even when its contents differ.
		CompositeStandard wsStd = getCompositeStandard(std.getStdID());
		if (wsStd == null) 
			putComposite(wsStd = new CompositeStandard(this, std));

		return wsStd;
	}

	
	/** 
	 * Make a copy of the compositeStandard <b>std</b> and put into database with name <b>name</b>.
	 */
	public CompositeStandard copyCompositeStandard(CompositeStandard std, String name) 
			throws InvalidFieldException, SQLException, SBPermissionException {
		if (std.getDatabase() != this)
			throw new IllegalStateException("Attempt to copy compositeStandard to a different model");
		
		initComposites();
		// Name uniqueness here is case-insensitive as well, matching the lookup by name.
		if (getCompositeStandard(name) != null)
			throw new InvalidFieldException("A composite with this name already exists");
		
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		std.loadEvents();
	
		// add the events that are inherited from previous composites
		for (CompositeStandardEvent event: std.getEvents(false))
			cmpEvents.add(CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent()));
		
		// add the events from this composite
		for (CompositeStandardEvent.Builder b: std.getEventsNotInherited())
			cmpEvents.add(b);
		
		CompositeStandard copy = addCompositeStandard(name, std.getMinAge(), std.getMaxAge(),  
				std.getTopCSU(), std.getBaseCSU(), std.isAgeScale(), cmpEvents, 
				null, std.getParentSchID(), std.getParentCmpStd());
		
		commit();
		
		setChanged();
		notifyObservers(copy);
		
		return copy;
	}

	

	/**
	 * Only valid in a disconnected database, where the cache holds every composite; a connected
	 * database takes the ID from the control table instead. Example: IDs 1, 4 and 9 give 10; an
	 * empty cache gives 1.
	 */
	private int nextStdID() {
		if (isConnected())
			throw new IllegalStateException("Attempt to get next composite standard ID in connected database");
		try {
			// A SQLException is ignored here because a disconnected database never queries, so
			// initComposites only creates the empty map.
			initComposites();
		} catch (SQLException se) {
		}
		
		int maxID = 1;
		for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); iter.hasNext(); ) {
			CompositeStandard std = iter.next();
			if (std.getStdID() >= maxID)
				maxID = std.getStdID() + 1;
		}
		return maxID;
	}

	void refreshCompositeStandards(Connection conn) throws SQLException, SBException {
		// Nothing is refreshed until composites have been loaded once; an unloaded cache fills
		// from the database on first access anyway.
		if (compositeStandards == null)
			return;
		
		synchronized(compositeStandards) {
			try (Statement stmt = conn.createStatement()) {
				String sql = "SELECT std_id,updated FROM " + DBTableName("CMPSTD");
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				CompositeStandard notifier = null;
				HashSet<Integer> keys = new HashSet<Integer>();
				while (rs.next()) {
					int key = rs.getInt("std_id");
					keys.add(key);
					Date time = rs.getTimestamp("updated");
					boolean found = false;
					for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); 
							iter.hasNext(); ) {
						CompositeStandard c = iter.next();
						if (c.getStdID() == key) {
							found = true;
							// A null "updated" timestamp never triggers a reload, so such a row
							// keeps whatever version is already cached.
							if (time != null && time.after(c.getAudit().updated)) {
								// we have a newer version in the database
								CompositeStandard.load(this, key, c);
								// A second statement is used because stmt still has the open
								// ResultSet being iterated; running another query on stmt would
								// close rs.
								Statement stmt2 = conn.createStatement();
								c.refresh(stmt2); // refresh events
								stmt2.close();
								notifier = c;
							}
							break;
						}
					}
					if (!found) {
						notifier = CompositeStandard.load(this, key, null);
						compositeStandards.put(key, notifier);
					}
				}
				
				// remove composites that no longer exist, refresh the others
				if (keys.size() < compositeStandards.size()) 
					for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); iter.hasNext(); ) {
						CompositeStandard c = iter.next();

						if (!keys.contains(c.getStdID())) {
							iter.remove();
							notifier = c;
						} else {
							c.refresh(stmt);
						}
					}
				
				// Observers get one notification per refresh, carrying only the last composite
				// that was loaded, changed or removed.
				if (notifier != null) {
					setChanged();
					notifyObservers(notifier);
				}
			}
		}
	}

	
	/**
	 * refresh the events from the database
	 * @param conn
	 */
	private void refreshEvents(Connection conn) throws SQLException, SBException {
		events.refreshEvents(conn);
	}

	
	private void refreshTaxa(Connection conn) throws SQLException, SBException {
		taxa.refreshTaxa(conn);
	}

	public Collection<IGDScheme> getMagnetoSchemes() throws SQLException {

		if (magnetoSchemes == null) {

			loadMagnetoSchemes();
		}

		ArrayList<IGDScheme> list = new ArrayList<>(magnetoSchemes.values());
		Collections.sort(list);

		return list;
	}

	
	/** returns biozone, chrono, litho, magneto or sequence schemes of that type */
	public List<IGDScheme> getIGDSchemes(DataType dataType) throws SQLException {
		int igdType;
		switch (dataType) {
		case BIOZONE: igdType = IGDInterval.IGD_BIOZONE; break;
		case CHRONOSTRAT: igdType = IGDInterval.IGD_CHRONOSTRAT; break;
		case LITHOSTRAT: igdType = IGDInterval.IGD_LITHOSTRAT; break;
		case MAGNETOSTRAT: igdType = IGDInterval.IGD_CHRON; break;
		case SEQUENCE: igdType = IGDInterval.IGD_SEQUENCE; break;
		default:
			throw new IllegalArgumentException("Cannot get schemes with data type: " + dataType);
		}
		return getIGDSchemes(igdType);
	}

	
	/** return a list of all igdSchemes of the given type; archived ones are included if they are shown 
	 * or if any scheme in mustBeIncluded is archived
	 */
	public List<IGDScheme> getIGDSchemes(final int igdType, final Collection<IGDScheme> mustBeIncluded) throws SQLException {
		// Archived schemes of this type are all included when any one of mustBeIncluded is
		// archived.
		return getIGDSchemes(igdType, showArchivedSchemes || mustBeIncluded.stream().anyMatch(IGDScheme::isArchived));
	}

	
	/** return a list of all igdSchemes of the given type; archived ones are included if they are shown 
	 * or if mustBeIncluded is archived */
	public List<IGDScheme> getIGDSchemes(final int igdType, final IGDScheme mustBeIncluded) throws SQLException {
		return getIGDSchemes(igdType, mustBeIncluded != null ? List.of(mustBeIncluded) : Collections.emptyList());
	}

	/** 
	 * Includes archived schemes only if they are shown
	 */
	public List<IGDScheme> getIGDSchemes(final int igdType) throws SQLException {
		return getIGDSchemes(igdType, showArchivedSchemes);
	}

	/** return a list of all igdSchemes of the given type */
	public List<IGDScheme> getIGDSchemes(final int igdType, final boolean includeArchived) throws SQLException {
		// An unknown igdType leaves schemeMap null, so this returns null rather than an empty
		// list.
		HashMap<Integer, IGDScheme> schemeMap = null;
		switch(igdType) {
		case IGDInterval.IGD_LITHOSTRAT: // lithostrat
			if (lstratSchemes == null)
				loadLstratSchemes();
			schemeMap = lstratSchemes; 
			break;
		case IGDInterval.IGD_CHRONOSTRAT: // chronostrat
			if (chronoSchemes == null) 
				loadChronoSchemes();
			schemeMap = chronoSchemes;
			break;
		case IGDInterval.IGD_BIOZONE: // biozone
			if (biozoneSchemes == null)
				loadBiozoneSchemes();
			schemeMap = biozoneSchemes; 
			break;
		case IGDInterval.IGD_SEQUENCE: // sequence
			if (sequenceSchemes == null)
				loadSequenceSchemes();
			schemeMap = sequenceSchemes;
			break;
		case IGDInterval.IGD_CHRON: // magneto
			if (magnetoSchemes == null)
				loadMagnetoSchemes();
			schemeMap = magnetoSchemes;
			break;
		}
		if (schemeMap != null) {
			Predicate<IGDScheme> archivedFilter = s -> s.isArchived() ?  includeArchived : true;
			return schemeMap.values().stream()
					.filter(archivedFilter)
					.collect(Collectors.toCollection(ArrayList::new));
		}
		return null;
		
	}

	// chrono, litho, biozone and sequence schemes, each type sorted
	public List<IGDScheme> getIGDSchemes() throws SQLException{
		// Magneto schemes (type 26) are deliberately not in this combined list; each type is
		// sorted separately, then appended in chrono, litho, biozone, sequence order.
		int igdTypes[] = { IGDInterval.IGD_CHRONOSTRAT, IGDInterval.IGD_LITHOSTRAT, IGDInterval.IGD_BIOZONE, IGDInterval.IGD_SEQUENCE };
		List<IGDScheme> schemes = new ArrayList<>();
		for (int igdType: igdTypes) {
			List<IGDScheme> schemesOfType = getIGDSchemes(igdType, showArchivedSchemes);
			Collections.sort(schemesOfType); 
			schemes.addAll(schemesOfType);
		}

		return schemes;
	}

	
	public Collection<IGDScheme> getBiozoneSchemes(Discipline disc) throws SQLException {

		// Archived biozone schemes appear only when archived schemes are shown.
		List<IGDScheme> biozSchemes = getIGDSchemes(IGDInterval.IGD_BIOZONE);

		ListIterator<IGDScheme> it = biozSchemes.listIterator();
		while (it.hasNext()) {
			IGDScheme scheme = it.next();

			if (scheme.getDiscipline() != disc)
				it.remove();
		}
		return biozSchemes;
	}

	public IGDScheme getIGDScheme(int schID) throws SQLException {
		
		IGDScheme scheme = null;
		if (chronoSchemes == null)
			loadChronoSchemes();
		
		// Types are searched in a fixed order, and the first map holding this ID wins, since IDs
		// are meant to be unique across types.
		if (chronoSchemes != null && (scheme = chronoSchemes.get(schID)) != null)
			 return scheme;
		 
		if (lstratSchemes == null) 
			loadLstratSchemes();
		if (lstratSchemes != null && (scheme = lstratSchemes.get(schID)) != null)
			return scheme;
		
		if (biozoneSchemes == null) 
			loadBiozoneSchemes();
		if (biozoneSchemes != null && (scheme = biozoneSchemes.get(schID)) != null)
			return scheme;
		
		if (sequenceSchemes == null) 
			loadSequenceSchemes();
		if (sequenceSchemes != null && (scheme = sequenceSchemes.get(schID)) != null)
			return scheme;
		
		if (magnetoSchemes == null)
			loadMagnetoSchemes();
		if (magnetoSchemes.get(schID) != null)
			return magnetoSchemes.get(schID);
		
		return null;
	}

	
	public IGDScheme getIGDScheme(String name, int igdType) throws SQLException, SBException {
		Iterator<IGDScheme> it = null;
		switch (igdType) {
		case IGDInterval.IGD_LITHOSTRAT: // lithostrat
			if (lstratSchemes == null)
				loadLstratSchemes();
			it = lstratSchemes.values().iterator();
			break;
			
		case IGDInterval.IGD_CHRONOSTRAT: // chronostrat
			if (chronoSchemes == null)
				loadChronoSchemes();

			it = chronoSchemes.values().iterator();
			break;
			
		case IGDInterval.IGD_BIOZONE: // biozone
			if (biozoneSchemes == null)
				loadBiozoneSchemes();
			it = biozoneSchemes.values().iterator();
			break;

		case IGDInterval.IGD_SEQUENCE: // sequence
			if (sequenceSchemes == null)
				loadSequenceSchemes();
			it = sequenceSchemes.values().iterator();
			break;

		case IGDInterval.IGD_CHRON: // magneto
			if (magnetoSchemes == null)
				loadMagnetoSchemes();
			it = magnetoSchemes.values().iterator();
			break;

		default:
			throw new SBException("Unknown IGD type in getIGDScheme: " + igdType);

		}

		while (it.hasNext()) {
			IGDScheme scheme = it.next();
			// Names are matched by toString() without regard to case.
			if (scheme.toString().equalsIgnoreCase(name))
				return scheme;
		}

		return null;
	}

	@Override
	public IGDScheme getIGDScheme(int schID, int igdType) throws SQLException, SBException {
		// Magneto schemes (type 26) and unknown types both return null here.
		switch (igdType) {
		case IGDInterval.IGD_LITHOSTRAT: // lithostrat
			if (lstratSchemes == null)
				loadLstratSchemes();
			return lstratSchemes.get(schID);
			
		case IGDInterval.IGD_CHRONOSTRAT: // chronostrat
			if (chronoSchemes == null)
				loadChronoSchemes();
			return chronoSchemes.get(schID);
			
		case IGDInterval.IGD_BIOZONE: // biozone
			if (biozoneSchemes == null)
				loadBiozoneSchemes();
			return biozoneSchemes.get(schID);

		case IGDInterval.IGD_SEQUENCE: // sequence
			if (sequenceSchemes == null)
				loadSequenceSchemes();
			return sequenceSchemes.get(schID);

		default:
			return null;
		}
	}

    /**
     * Collects the distinct parent schemes of all IGD schemes and composite standards, each parent
     * held once per ID. Unless archived schemes are shown, the result is filtered and sorted;
     * otherwise it comes back in hash-map order.
     */
    public Collection<IGDScheme> getChronoSchemeParents() throws SQLException {

        HashMap<Integer, IGDScheme> parents = new HashMap<>();
        for (IGDScheme scheme : getIGDSchemes()) {
            if (scheme.getParentSchID() > 0) {
                if (parents.get(scheme.getParentSchID()) == null) {
                    // A parent that cannot be found is logged and left out, not added as null.
                    if (getIGDScheme(scheme.getParentSchID()) != null) {
                        parents.put(scheme.getParentSchID(),
                            getIGDScheme(scheme.getParentSchID()));
                    } else {
                        System.out.println(
                            "Parent scheme: " + scheme.getParentSchID() +
                                " Is null");
                    }

                }
            }
        }
        for (CompositeStandard std : getCompositeStandards(true)) {
            if (std.getParentSchID() > 0) {
                if (parents.get(std.getParentSchID()) == null) {
                    System.out.println(
                        "Getting parent for std. scheme: " + std.getName() +
                            ", ID=" +
                            std.getParentSchID());
                    // As in the loop above, a parent that cannot be found is left out.
                    if (getIGDScheme(std.getParentSchID()) != null)
                        parents.put(std.getParentSchID(),
                            getIGDScheme(std.getParentSchID()));
                }
            }
        }
        if (!getShowArchivedSchemes()) {
            return parents.values()
                .stream()
                .filter(Predicate.not(IGDScheme::isArchived))
                .sorted()
                .toList();
        }

        return parents.values();
    }

    /**
     * Returns IGD schemes first, then composite standards, in the order they are listed.
     */
    public Collection<Comparable> getSchemeChildren(int parentSchID) throws SQLException {

        List<Comparable> children = new LinkedList<>();
        for (IGDScheme scheme : getIGDSchemes()) {
            if (scheme.getParentSchID() == parentSchID) {
                children.add(scheme);
            }
        }
        for (CompositeStandard std : getCompositeStandards(true)) {
            if (std.getParentSchID() == parentSchID) {
                children.add(std);
            }
        }
        return children;
    }

    /**
     * Only the caches that are already loaded are refreshed. The type codes are 3 for chrono, 2
     * for lithostratigraphic, 4 for biozone and 10 for sequence schemes. Magneto schemes are not
     * refreshed here.
     */
    private void refreshIGDSchemes(Connection conn) throws SQLException, SBException {
        if (chronoSchemes != null)
            refreshIGDSchemes(conn, IGDInterval.IGD_CHRONOSTRAT, chronoSchemes);
        if (lstratSchemes != null)
            refreshIGDSchemes(conn, IGDInterval.IGD_LITHOSTRAT, lstratSchemes);
        if (biozoneSchemes != null)
            refreshIGDSchemes(conn, IGDInterval.IGD_BIOZONE, biozoneSchemes);
        if (sequenceSchemes != null)
            refreshIGDSchemes(conn, IGDInterval.IGD_SEQUENCE, sequenceSchemes);
    }

    /**
     * True if any scheme cache is loaded and not empty, including the magneto cache.
     */
    public boolean hasIGDSchemesLoaded() {
        if (chronoSchemes != null && !chronoSchemes.isEmpty())
            return true;
        if (lstratSchemes != null && !lstratSchemes.isEmpty())
            return true;
        if (biozoneSchemes != null && !biozoneSchemes.isEmpty())
            return true;
        if (sequenceSchemes != null && !sequenceSchemes.isEmpty())
            return true;
        if (magnetoSchemes != null && !magnetoSchemes.isEmpty())
            return true;
        return false;
    }

    /**
     * Brings one scheme cache of the given IGD type in line with the database. Changed schemes are
     * reloaded in place, new ones are added and vanished ones are removed. Observers are told
     * once, with the last scheme touched.
     */
    private void refreshIGDSchemes(Connection conn, int igdType, HashMap<Integer, IGDScheme> schemes) throws SQLException, SBException {
        IGDScheme notifier = null;
        IGDScheme o;

        HashSet<Integer> keys = new HashSet<>();

        try (Statement stmt = conn.createStatement()) {
            String sql = "SELECT sch_id,updated ";
            sql += " FROM " + DBTableName("IGD_SCH") + " WHERE igd_type=" + igdType;
            sql = modQuery(sql);
            ResultSet rs = stmt.executeQuery(sql);

            boolean found;
            while (rs.next()) {
                int key = rs.getInt("sch_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                Iterator it = schemes.values().iterator();
                found = false;
                while (it.hasNext()) {
                    o = (IGDScheme) it.next();
                    if (o.getSchID() == key) {
                        found = true;
                        if (time != null) {
                            // A scheme is reloaded only when the database timestamp is newer than
                            // the cached one, or when the cached scheme has no timestamp. A null
                            // database timestamp never triggers a reload.
                            if (o.getUpdated() == null || time.after(o.getUpdated())) {
                                IGDScheme.load(this, key, o);
                                // separate statement: stmt's result set is still open
                                try (Statement stmt2 = conn.createStatement()) {
                                    o.refresh(stmt2);
                                }
                                notifier = o;
                            }
                        }
                        break;
                    }
                }
                // A key that is not in the cache is loaded fresh. The cache is searched linearly
                // by scheme ID rather than by map key.
                if (!found) {
                    notifier = IGDScheme.load(this, key, null);
                    schemes.put(key, notifier);
                }
            }
            // Any cached scheme whose ID no longer appears in the table is removed through the
            // iterator, so the map can change during the walk. A removal becomes the notifier only
            // if nothing was loaded or changed.
            Iterator it = schemes.values().iterator();
            while (it.hasNext()) {
                o = (IGDScheme) it.next();
                if (!keys.contains(o.getSchID())) {
                    it.remove();
                    if (notifier == null)
                        notifier = o;
                } else {
                    o.refresh(stmt); // safe to share - no inner loop
                }
            }
        }
        // Observers are notified after the statement is closed.
        if (notifier != null) {
            setChanged();
            notifyObservers(notifier);
        }

    }

    /**
     * The cache is replaced even when there is no connection, so it becomes empty, not null.
     */
    private void loadChronoSchemes() throws java.sql.SQLException {
        IGDScheme scheme;
        chronoSchemes = new HashMap<>();
        if (isConnected()) {
            List list = IGDScheme.getSchemes(this, IGDInterval.IGD_CHRONOSTRAT);
            for (Object o : list) {
                scheme = (IGDScheme) o;
                chronoSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadLstratSchemes() throws java.sql.SQLException {
        IGDScheme scheme;
        lstratSchemes = new HashMap<>();
        if (isConnected()) {
            List list = IGDScheme.getSchemes(this, IGDInterval.IGD_LITHOSTRAT);
            for (Object o : list) {
                scheme = (IGDScheme) o;
                lstratSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadBiozoneSchemes() throws java.sql.SQLException {
        IGDScheme scheme;
        biozoneSchemes = new HashMap<>();
        if (isConnected()) {
            List list = IGDScheme.getSchemes(this, IGDInterval.IGD_BIOZONE);
            for (Object o : list) {
                scheme = (IGDScheme) o;
                biozoneSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadSequenceSchemes() throws java.sql.SQLException {
        IGDScheme scheme;
        sequenceSchemes = new HashMap<>();
        if (isConnected()) {
            List list = IGDScheme.getSchemes(this, IGDInterval.IGD_SEQUENCE);
            for (Object o : list) {
                scheme = (IGDScheme) o;
                sequenceSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    /**
     * The magneto cache uses IGD type 26. With no connection it stays empty but is no longer null.
     */
    private void loadMagnetoSchemes() throws java.sql.SQLException {
        magnetoSchemes = new HashMap<>();
        if (isConnected()) {
            List<IGDScheme> list = IGDScheme.getSchemes(this, IGDInterval.IGD_CHRON);
            for (IGDScheme sch : list) {
                magnetoSchemes.put(sch.getSchID(), sch);
            }
        }
    }

    /**
     * Returns a unit only when the ID resolves to an IGDUnit. Other unit bases give an empty
     * result.
     */
    public Optional<StratigraphicUnit> findUnit(int schID, int unitID) {
        try {
            IGDScheme scheme = getIGDScheme(schID);
            if (scheme != null) {
                IGDUnitBase unit = scheme.findUnitBase(unitID);
                if (unit != null && unit instanceof IGDUnit u) {
                    return Optional.of(u.getDomainUnit());
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return Optional.empty();
    }

    public List<StratigraphicUnit> getUnits(int schID) {
        try {
            IGDScheme scheme = getIGDScheme(schID);
            if (scheme != null) {
                return scheme.getUnits().stream().map(IGDUnit::getDomainUnit).toList();
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return Collections.EMPTY_LIST;
    }

    public Userdef getUser(int userID) throws SQLException {
        if (this.users == null)
            getUsers();
        return this.users.get(userID);
    }

    @Override
    public UserService getUserService() {
        return this;
    }

    @Override
    public Optional<User> findUser(int userID) {
        try {
            Userdef userdef = getUser(userID);
            if (userdef != null) {
                return Optional.of(userdef.getUserCopy());
            }
            return Optional.empty();
        } catch (SQLException ex) {
            throw SuppressedSQLException.withoutRollback(ex);
        }
    }

    public int getCurrentUserID() {
        return getUserID();
    }

    public int getUserID(String userAbr) throws SQLException {
        if (userAbr == null || userAbr.length() == 0)
            return 0;
        Userdef u = getUser(userAbr);
        if (u == null)
            return 0;
        return u.getUsrID();
    }

    public int getUserID() {
        if (user == null)
            return 0;
        return user.getUsrID();
    }

    /**
     * Matches the abbreviation ignoring case and returns the first match found, in user-ID order.
     */
    public Userdef getUser(String userAbr) throws SQLException {
        if (this.users == null)
            getUsers();
        for (Userdef u : this.users.values()) {
            if (u.getAbr().equalsIgnoreCase(userAbr))
                return u;
        }
        return null;
    }

    /**
     * This does not replace an existing entry with the same ID.
     */
    public void putUser(Userdef user) throws SQLException {
        if (this.users == null)
            getUsers();
        if (this.users.get(user.getUsrID()) == null)
            this.users.put(user.getUsrID(), user);
    }

    /**
     * IDs are added only once and keep the order they were first seen.
     */
    public void putUserIDs(List<Integer> userIDList) {
        for (Integer userID : userIDList) {
            if (!userIDs.contains(userID))
                userIDs.add(userID);
        }
    }

    public List getUserIDs() {
        return this.userIDs;
    }

    /**
     * An unknown abbreviation maps to ID 0, and nothing is stored under 0, so nothing is removed.
     * This fails if the users have not been loaded.
     */
    void removeUser(String userID) throws SQLException {
        users.remove(getUserID(userID));
    }

    /**
     * Loads the users once and caches them. A user ID of 0 or below, or a duplicate ID, aborts the
     * load with an exception, and the half-filled map stays cached.
     */
    public Collection<Userdef> getUsers() throws SQLException {
        if (this.users == null) {
            this.users = new TreeMap<>();
            if (isConnected()) {
                for (Userdef u : Userdef.getUsers(this)) {
                    // ID 0 is kept free because the getUserID methods return 0 to mean no user.
                    if (u.getUsrID() <= 0)
                        throw new IllegalArgumentException("Attempt to add user with ID: " + u.getUsrID());
                    if (users.get(u.getUsrID()) != null)
                        throw new IllegalArgumentException("Attempt to add duplicate user: " + u.getAbr());
                    else
                        putUser(u);
                }

            }
        }
        return this.users.values();
    }

    /**
     * Returns copies sorted in natural order, so callers cannot change the cached Userdef objects.
     */
    @Override
    public List<User> getAllUsers() {
        try {
            Collection<Userdef> allUsers = getUsers();
            return allUsers.stream()
                .map(Userdef::getUserCopy)
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Moves everything owned by donor to target, then deletes the donor's preferences and user
     * row. Every step uses its own statement and there is no explicit commit here, so the outcome
     * of a failure part way depends on the connection's commit mode.
     */
    public void mergeUsers(Userdef donor, Userdef target) throws java.sql.SQLException, InvalidFieldException, SBException {

        // This statement must be updatable because analysis headers and comments are changed in
        // place through its result set. stmt2 runs the lookups so that this cursor is not closed
        // while it is still being read.
        Statement stmt = getDatabase()
            .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE);
        Statement stmt2 = getDatabase().createStatement();
        int donorID = donor.getUsrID();
        int targetID = target.getUsrID();
        String sql = "SELECT analy_id,well_id,disc_id,analy_no,analyst FROM " +
            DBTableName("ANALY_HDR") +
            " WHERE analyst=" +
            donorID;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            rs.getInt("analy_id");
            int well_id = rs.getInt("well_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            int analy_no = rs.getInt("analy_no");
            rs.getInt("analyst");
            sql = "SELECT COUNT(analy_id) AS nMatches FROM " +
                DBTableName("ANALY_HDR") +
                " WHERE analyst=" +
                targetID +
                " AND well_id=" +
                well_id +
                " AND analy_no=" +
                analy_no +
                " AND disc_id=" +
                SB.DBChar(disc_id);
            ResultSet rs2 = stmt2.executeQuery(modQuery(sql));
            int nMatches = -1;
            if (rs2.next()) {
                nMatches = rs2.getInt("nMatches");
            }
            // The row is re-read before it is updated, so the update works on the current database
            // values.
            rs.refreshRow();
            // If target already has an analysis with the same well, discipline and number, the
            // number is raised until it is free. For example, if target holds numbers 2 and 3 and
            // the donor row is 2, it becomes 4.
            if (nMatches > 0) {
                boolean allowed = false;
                int matches = -1;
                // This loop stops only when the count query returns 0. If a count query returns no
                // row, matches keeps its previous value.
                while (!allowed) {
                    analy_no++;
                    sql =
                        "SELECT COUNT(analy_id) as nMatches FROM " +
                            DBTableName("ANALY_HDR") +
                            " WHERE analyst=" +
                            targetID +
                            " AND well_id=" +
                            well_id +
                            " AND analy_no=" +
                            analy_no +
                            " AND disc_id=" +
                            SB.DBChar(disc_id);
                    rs2 = stmt2.executeQuery(modQuery(sql));
                    if (rs2.next())
                        matches = rs2.getInt("nMatches");
                    if (matches == 0)
                        allowed = true;
                }
                rs.updateInt("analy_no", analy_no);
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            } else {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }
        /*
         * Handle merging of comments
         */
        sql = "SELECT well_id,usamp_id,interp_id,disc_id,analyst,comments" +
            " FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            int usamp_id = rs.getInt("usamp_id");
            int interp_id = rs.getInt("interp_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            String donorComments = rs.getString("comments");
            sql = "SELECT comments FROM " + DBTableName("BCMMNTS") +
                " WHERE analyst=" + targetID +
                " AND well_id=" + well_id +
                " AND usamp_id=" + usamp_id +
                " AND interp_id=" + interp_id +
                " AND disc_id=" + SB.DBChar(disc_id);
            ResultSet rs2 = stmt2.executeQuery(modQuery(sql));
            if (rs2.next()) {
                // Target already has a comment row for the same key. An empty donor comment adds
                // nothing, so the donor row is dropped.
                if (donorComments == null || donorComments.trim().isEmpty()) {
                    rs.deleteRow();
                    continue;  // row is deleted, nothing left to update
                } else {
                    String targetComments = rs2.getString("comments");
                    // If the target comment is empty or equal to the donor text, ignoring case and
                    // surrounding spaces, the target row is removed and the donor row takes its
                    // place below.
                    if (targetComments == null || targetComments.trim().isEmpty() || targetComments.trim()
                        .equalsIgnoreCase(donorComments.trim())) {
                        rs2.close();
                        sql = "DELETE FROM " + DBTableName("BCMMNTS") +
                            " WHERE analyst=" + targetID +
                            " AND well_id=" + well_id +
                            " AND usamp_id=" + usamp_id +
                            " AND interp_id=" + interp_id +
                            " AND disc_id=" + SB.DBChar(disc_id);

                        stmt2.executeUpdate(modQuery(sql));
                    } else {
                        //source non-empty field merged with target non-empty field - use donor
                        InterpHdr interp = getInterp(donor.getAbr());
                        if (interp == null) {
                            interp = addInterp(donor.getAbr(), null);
                        }
                        // keep this distinct comment from the target user
                        rs.updateInt("interp_id", interp.getInterpID());
                    }
                }
            }
            rs.updateInt("analyst", targetID);
            rs.updateRow();
        }
        // This check covers every donor comment row that was not moved or deleted. It runs before
        // any audit, event or user rows are changed.
        sql = "SELECT count(*) as total FROM " + DBTableName("BCMMNTS") +
            " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        if (rs.next()) {
            int total = rs.getInt("total");
            if (total > 0) {
                throw new SBException("Donor comments remaining after merge: " + total + ". Aborting");
            }
        }
        // Creator, modifier and updater columns are all moved to target, so no audit row is left
        // pointing at the user row deleted below.
        for (String auditTable : SBTables.auditTables()) { // iterate over audit trail tables
            sql = "UPDATE " + DBTableName(auditTable) + " SET creator=" + targetID + " WHERE creator=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTable) + " SET modifier=" + targetID + " WHERE modifier=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTable) + " SET updater=" + targetID + " WHERE updater=" + donorID;
            stmt.executeUpdate(modQuery(sql));
        }

        sql = "UPDATE " + DBTableName("IGD") + " SET top_analy=" + targetID + " WHERE top_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        sql = "UPDATE " + DBTableName("IGD") + " SET base_analy=" + targetID + " WHERE base_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        sql =
            "UPDATE " + DBTableName("EVENTS") + " SET analyst=" + targetID +
                " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));

        // Template ownership is keyed by abbreviation, not by user ID.
        sql = "UPDATE " + DBTableName("SBTEMPLT") + " SET owner=" + SB.DBString(target.getAbr()) +
            " WHERE owner=" + SB.DBString(donor.getAbr());
        stmt.executeUpdate(modQuery(sql));

        sql =
            "UPDATE " + DBTableName("CHTANALYST") + " SET analyst_id=" + targetID +
                " WHERE analyst_id=" + donorID;

        stmt.executeUpdate(modQuery(sql));

        sql =
            "DELETE FROM " + DBTableName("PREF_USER") + " WHERE user_id=" +
                donorID;
        stmt.executeUpdate(modQuery(sql));

        // The donor user row is deleted last, after every reference to its ID has been moved.
        sql = "DELETE FROM " + DBTableName("USERDEF") + " WHERE user_id=" + donorID;

        stmt.executeUpdate(modQuery(sql));
        users.remove(donorID);

        stmt.close();
        stmt2.close();
    }

    public SBdb() {

        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new WellManager(this);
        imageRecordService = new ImageRecordServiceDbImpl(this);
        taxonImageService = new TaxonImageServiceDbImpl(this);
        speciesTypeService = new SpeciesTypeServiceDbImpl(this);
        slideStoreService = new SlideStoreServiceDbImpl(this);
        abundanceSchemeService = new AbundanceSchemeServiceDbImpl(this);
        init();
    }

    /**
     * This copy has no database-backed services: image, taxon image, species type and abundance
     * use in-memory versions, and the slide store is null. It shares the lithology description
     * with the source database and writes its SAMPLETOPS value to the global preferences.
     */
    public SBdb(SBdb db) throws SQLException {
        this.lithdesc = db.getLithdesc();
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", db.getSampleTops());

        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        wells = new WellManager(this);
        imageRecordService = new ImageRecordServiceImpl();
        taxonImageService = new TaxonImageServiceImpl();
        speciesTypeService = new SpeciesTypeServiceImpl();
        slideStoreService = null;

        abundanceSchemeService = new AbundanceSchemeServiceImpl();


        init();
    }

    /**
     * The audit trail is queried only when connected. An SQL failure is rethrown unchecked, so
     * construction fails.
     */
    private void init() {
        // observe changes to the event dictionary
        events.addObserver(this);
        if (isConnected()) {
            try {
                queryAuditTrail();
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
    }

    public Lithdesc getLithdesc() throws SQLException {
        if (lithdesc == null)
            this.lithdesc = new Lithdesc(this, false);
        return this.lithdesc;

    }

    /**
     * Lithology IDs from 1000 to 1999 are inserted in sorted position, and duplicate descriptions
     * are skipped. Qualifier groups are added after them, in source order, between separator
     * lines.
     */
    public JComboBox getLithologyCombo(boolean includeQualifiers) throws SQLException, SBException {
        JComboBox comboBox = new JComboBox();
        Enumeration en = getLithdesc().lithologies.elements();
        while (en.hasMoreElements()) {
            Lithology lith = (Lithology) en.nextElement();
            // only lithologies, not accessories qualifiers or number codes
            if (lith.getLithID() >= 1000 && lith.getLithID() < 2000) {
                String descr = lith.getDescr();
                boolean inserted = false;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    String item = (String) comboBox.getItemAt(i);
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
        if (includeQualifiers) {
            comboBox.addItem("----------------");
            String string;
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
     * The species are removed from every sample analysis in every well, then the species and genus
     * IDs are removed from every taxon group. This requires the txGroups cache to be loaded
     * already.
     */
    public void deleteSpeciesModel(Collection<Integer> specIDs, Collection<Integer> genIDs) {
        for (Iterator<Integer> it = specIDs.iterator(); it.hasNext(); ) {
            int specID = it.next();
            for (Iterator<Well> itw = getWellIterator(); itw.hasNext(); ) {
                Well well = itw.next();
                try {
                    for (Sample sample : well.getSamples()) {
                        for (Smpdtl smpdtl : sample.getAnalysesCopy()) {
                            if (smpdtl.removeSpecies(specID)) {
                                smpdtl.notifyObservers();
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw SuppressedSQLException.withoutRollback(e);
                }
            }
        }

        for (TxGroup group : txGroups.values()) {
            for (int specID : specIDs) {
                group.removeSpecies(specID);
            }
            for (int genID : genIDs) {
                group.removeGenus(genID);
            }
            group.notifyObservers();
        }
    }

	/**
	 * Exclude all occurrences for these taxa in this workspace.
	 * 
	 * Can only call on a workspace which is not connected to the DB
	 */
	public void excludeSpecies(List<Taxon> excluders) {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to exclude taxa from connected workspace");
		}
		// delete this taxa from any smpdtl occur objects
		try {
			Iterator<Well> it = getWellIterator();
			while (it.hasNext()) {
				Well well = it.next();
				Iterator<Sample> sit = well.getSamples().iterator();
				while (sit.hasNext()) {
					Iterator<Smpdtl> dit = sit.next().getSmpdtls().iterator();
					while (dit.hasNext()) {
						Smpdtl dtl = dit.next();
						dtl.excludeOccur(excluders);
					}
				}
			}
			for (TxGroup group : getTxGroups()) {
				group.deleteTaxa(excluders);
			}
		}
		catch (SBPermissionException pe) {
			// shouldn't happen when not connected
			throw new RuntimeException("Unexpected permission exception deleting taxa from group in workspace", pe);
		}
		catch (SQLException sql) {
			throw new RuntimeException("Unexpected exception loading samples in workspace", sql);
		}
		// delete them from the global list
		this.taxa.excludeTaxa(excluders);
	}

    public int updateOcc(Taxon taxon, String field, char newValue) throws SQLException, SBException, SBPermissionException {
		int nUpdated = taxon.updateOcc(field, newValue);
		// The count comes from the taxon's own update; the pass over the loaded wells passes -1 as
		// the species type, so only the named field changes there.
		updateOcc(taxon, field, newValue, -1);
		return nUpdated;
	}

    public void updateOcc(Taxon taxon, int newSpecType) throws SQLException, SBException, SBPermissionException {
		taxon.updateOccSpecType(newSpecType);
		// A null field and a zero char mean the pass over the loaded wells changes only the
		// species type.
		updateOcc(taxon, null, (char)0, newSpecType);
	}

	public void setFssOccType(TaxonOcc fss, String donorOccType) {
		if (isConnected()) {
			throw new IllegalStateException("Attempt to set occurrence type in connected workspace");
		}
		if (StringUtils.isBlank(donorOccType)) {
			// copy nothing
			return;
		}

		// see if this is one of the situation codes
		if (Arrays.stream(Situation.values())
				.anyMatch(situation -> situation.getDescr().equalsIgnoreCase(donorOccType))) {

			fss.setSituation(Situation.parse(donorOccType));
		}
		else if (donorOccType.equalsIgnoreCase("Questionable")) {
			fss.setIdentType('?', false);
		}
		// otherwise store it as a species type, appended to any existing one
		else {

			try {
				String existing = "";
				// A new donor type is appended to any existing species type string with a "/"
				// between them, so "A" then "B" gives the species type "A/B", which is looked up
				// or added as one entry.
				if (fss.getSpecType() > 0) {
					// SpecTypeString
					existing += fss.getSpecTypeString();
					if (!existing.isEmpty()) existing += "/";
				}
				int specType = speciesTypeService.getAddSpeciesType(existing + donorOccType).specTypeID();
				fss.setSpecType(specType);
			}
            catch (SQLException sql) {
            	// this shouldn't happen - workspace don't have DB connections...
				throw new RuntimeException("Unexpected SQLException in workspace", sql);
            }
		}
		// remember the donor occurrence type in the taxon
		fss.getTaxon().setDonorOccType(donorOccType);
	}

	/**
	 * Change an occurrence field or species type for all instances of a taxon in the loaded wells
	 */
	private void updateOcc(Taxon taxon, String field, char newValue, int newSpecType) throws SQLException, SBException {
		Iterator<Well> itw = getWellIterator();
		while (itw.hasNext()) {
			Well well = itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while (sampleIterator.hasNext()) {
				Sample sample = (Sample) sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while (analyIter.hasNext()) {
					Smpdtl smpdtl = (Smpdtl) analyIter.next();
					// Observers are notified only for analyses whose occurrences actually changed.
					if (smpdtl.updateOccs(taxon, field, newValue, newSpecType)) {
						smpdtl.notifyObservers();
					}
				}
			}
		}
	}

	/**
	 * Returns false if any sample has analyses by both of these users,
	 * or any interp has comments on the same sample by both of them
	 */
	public boolean checkAnalystConflicts(int usrID1, int usrID2) throws SQLException, SBException {
		Iterator<Well> itw = getWellIterator();
		while (itw.hasNext()) {
			Well well = itw.next();
			Iterator sampleIterator = well.getSamples().iterator();
			while (sampleIterator.hasNext()) {
				Sample sample = (Sample) sampleIterator.next();
				Iterator analyIter = sample.analyses.iterator();
				while (analyIter.hasNext()) {
					Smpdtl smpdtl = (Smpdtl) analyIter.next();
					// Only ordered pairs are checked, with analyses by usrID1 on the outside and
					// usrID2 on the inside. When usrID1 equals usrID2, two distinct analyses by
					// that one user still count as a conflict.
					if (smpdtl.getHeader().getAnalystUsrid() != usrID1)
						continue;
					Iterator analyIter2 = sample.analyses.iterator();
					while (analyIter2.hasNext()) {
						Smpdtl smpdtl2 = (Smpdtl) analyIter2.next();
						if (smpdtl == smpdtl2)
							continue;
						if (smpdtl2.getHeader().getAnalystUsrid() == usrID2) {
							return false;
						}
					}
				}
			}
			well.loadInterps();
			Iterator<WellInterp> wellInterpIterator = well.getInterpIterator();
			while (wellInterpIterator.hasNext()) {
				WellInterp interp = wellInterpIterator.next();
				for (Biocom biocom : interp.getComments()) {
					if (biocom.getAnalyst() != usrID1) continue;
					for (Biocom biocom2 : interp.getComments()) {
						// Comments on the same sample are matched by reference to the sample
						// object, not by ID.
						if (biocom != biocom2 && biocom.getSample() == biocom2.getSample()
							 && biocom2.getAnalyst() == usrID2) {

							return false;
						}
					}
				}
			}
		}
		return true;
	}

	//----------------------- Methods for manipulating interps -----------------------

	void refreshInterps(Connection conn) throws SQLException {
		if (interpHdrs != null) {
			InterpHdr.refresh(conn, this, interpHdrs);
		}
	}

	void loadInterps() throws SQLException {
		if (interpHdrs != null) {
			return;
		}
		interpHdrs = new HashMap<>();
		InterpHdr.loadAll(this, interpHdrs);
	}

	public boolean hasInterpsLoaded() {
		return interpHdrs != null;
	}

	public List<InterpHdr> getInterps() throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		// sorted list of interps, with the default one (ID 0) first if present
		LinkedList<InterpHdr> list = new LinkedList<>();
		Collection c = interpHdrs.values();
		for (Object o : c) {
			InterpHdr interp = (InterpHdr) o;
			// The default interp (ID 0) is kept out of the sort and then put first, so it always
			// heads the list whatever its description.
			if (interp.getInterpID() > 0) {
				list.add(interp);
			}
		}
		Collections.sort(list);
		InterpHdr defaultInterp = interpHdrs.get(0);
		if (defaultInterp != null) {
			list.add(0, defaultInterp);
		}
		return list;
	}

	public InterpHdr getInterp(int interpID) throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		return interpHdrs.get(interpID);
	}

	/**
	 * Get a specific interp by it's description (as against number)
	 * Returns null if not present
	 */
	public InterpHdr getInterp(String name) throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		Collection c = interpHdrs.values();
		for (Object o : c) {
			InterpHdr interp = (InterpHdr) o;
			// The first case-insensitive match wins; HashMap order decides which one when
			// descriptions repeat.
			if (interp.getDescription().equalsIgnoreCase(name)) {
				return interp;
			}
		}
		return null;
	}

	public void removeInterp(InterpHdr interp) {
		// remove the interp from every well that has it loaded
		Iterator<Well> it = getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			try {
				if (well.hasInterpLoaded(interp.getInterpID())) {
					WellInterp wellInterp = well.getInterp(interp.getInterpID());
					well.removeInterp(wellInterp);
					wellInterp.setChanged(null);
					wellInterp.notifyObservers();

					well.notifyObservers(interp);
				}
			}
			catch (SBException sbe) {
				// ignored
			}
		}
		// remove from header list
		interpHdrs.remove(interp.getInterpID());
	}

	//--------------- Load methods -------------------------------------

	//Load full lists of taxa... shouldn't need to do full list
	public void loadTaxa() throws SQLException {
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());
	}

	// load the taxa for one well
	void loadTaxa(int wellID) throws SQLException {
		taxa.loadTaxa(wellID);
	}

	public void load() throws SQLException, SBException {
		Calendar time = Calendar.getInstance();

		//Load full lists of taxa... shouldn't need to do full list
		taxa.loadAll();
		System.out.println("Number of taxa loaded: " + taxa.getSize());

		//default lithdesc...
		lithdesc = new Lithdesc(this, false);
		System.out.println("User: " + user.getUsrID());

		getAbundanceSchemeService().getAllAbundanceSchemes();

		getEnvScheme(0);

		// load wells first
		String sql = "SELECT well_id FROM " + DBTableName("wells") + " ORDER BY well_id";
		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			// The mid-load output lines and the final elapsed line are the only progress
			// reporting; they go straight to standard output, not through LOGGER.
			while (rs.next()) {
				int wellID = rs.getInt("well_id");
				getWell(wellID);
			}
		}
		System.out.println("Loaded: " + getnLoadedWells() + " wells");

		int nSamples = Well.loadAllSamples(this);
		System.out.println("Loaded: " + nSamples + " samples");
		System.out.println("Loaded: " + Smpdtl.loadAll(this) + " analyses.");

		System.out.println("Loaded: " + TaxonOcc.loadAll(this, taxa) + " occurrences.");

		loadInterps();

		HashMap<Integer, Well> wellLookup = new HashMap<>();
		Iterator<Well> it = getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			wellLookup.put(well.getWellID(), well);
		}

		// Interval zones and comments are attached through wellLookup and interpHdrs, so every
		// well must already be loaded and loadInterps must already have run before these calls.
		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this, wellLookup, interpHdrs, true) + " IGD intervals.");
		System.out.println("Loaded: " + IGDIntervalZone.loadAll(this, wellLookup, interpHdrs, false) + " Lithostrat intervals.");
		System.out.println("Loaded: " + Biocom.loadAll(this, wellLookup, interpHdrs) + " Biostrat Comments.");

		it = getWellIterator();
		int totalWells = getnLoadedWells();
		int n = 0;
		while (it.hasNext()) {
			Well well = it.next();
			System.out.println("Loading data for well (" + (++n) + "/" + totalWells + ") :" + well);
			System.out.flush();

			well.loadInterps();
			Iterator<WellInterp> wit = well.getInterpIterator();
			while (wit.hasNext()) {
				WellInterp wellInterp = wit.next();
				wellInterp.load(well);
				well.loadSampleAges(wellInterp);
			}

			// The loop runs dType from 1 to 26, so the case 27 label is never reached; the default
			// branch only logs and never stops the load.
			for (int dType = 1; dType < 27; dType++) {
				switch (dType) {
				case DTSAMPLES:
				case DTMICRO:
				case DTMICROBS:
				case DTNANNO:
				case DTNANNOBS:
				case DTPALY:
				case DTPALYBS:
				case DTMACRO:
				case DTMACROBS:
				case DTCHRONO:
				case DTBIOZONE:
				case DTLITHOSTRAT:
				case DTSEQUENCE:
				case DTSQPICK:
				case DTENV:
				case DTEVENTS:
				case DTQSLOC:
				case DTINTCOM:
				case DTSAMPLELITH:
				case DTLOGDATA:
				case DTFAULTS:
					// not loading these separately
					break;
				// Cores, casing and lith intervals load through deliberate fall-through: dType 19
				// loads all three, 20 loads casing and lith intervals, and 21 loads lith intervals
				// only.
				case DTCORES:
					well.getCores();
					// falls through to load casing too
				case DTCASING:
					well.getCasing();
					// falls through to load lith intervals too
				case DTLITHOLOGY:
					well.getLithIntervals();
					break;
				case DTMARKERS:
					well.getMarkers();
					break;
				case DTTVD:
					// load both TVD lists
					well.getTVDlist(true);
					well.getTVDlist(false);
					break;
				case DTTWT:
					well.getTWTlist();
					break;
				default:
					try {
						throw new SBException("Attempt to load data");
					}
					catch (SBException sbe) {
						System.out.println("Exception while loading data type: " + dType + " : " + sbe.getMessage());
					}
				}
			}
			// free up memory
			Runtime.getRuntime().gc();
		}

		System.out.println("Elapsed: " + ((Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis()) / 1000) + " secs.");
	}

	//-------------------- SBSCALES methods ------------------------------
	public void getChartScales(DefaultComboBoxModel model) throws SQLException {
		if (chartScales == null) {
			loadChartScales();
		}
		model.removeAllElements();
		for (Object iScale : chartScales) {
			model.addElement(iScale.toString());
		}
	}

	public List<Integer> getChartScales() throws SQLException {
		if (chartScales == null) {
			loadChartScales();
		}
		// The list is copied so callers can't change the cached list of scales.
		return new ArrayList<>(chartScales);
	}

	private void loadChartScales() throws SQLException {
		if (chartScales != null) {
			return;
		}
		chartScales = new ArrayList<>();
		String sql = "SELECT scale FROM " + DBTableName("SBSCALES") + " ORDER BY scale";
		try (Statement stmt = getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				int iScale = rs.getInt("scale");
				chartScales.add(iScale);
			}
		}
	}

	public void addChartScale(int scale) throws SQLException {
		// Scales must lie between 1 and 100000, both included. This range is checked here only;
		// deleteChartScale accepts any value.
		if (scale < CHART_SCALE_MIN || scale > CHART_SCALE_MAX) {
			throw new IllegalArgumentException("Attempt to add illegal chart scale: " + scale);
		}
		loadChartScales();
		// can't add chart scale again if already in the list
		for (Integer i : chartScales) {
			// The Integer is unboxed, so this compares by value, not by reference.
			if (i == scale) {
				return;
			}
		}
		String sql = "INSERT INTO " + DBTableName("SBSCALES") + " (scale) VALUES (" + scale + ")";
		try (Statement stmt = getDatabase().createStatement()) {
			stmt.executeUpdate(modQuery(sql));
		}
		// The cache is updated only after the insert succeeds and is sorted again so it matches
		// the ORDER BY used in loadChartScales.
		chartScales.add(scale);
		Collections.sort(chartScales);
	}

	public void deleteChartScale(int scale) throws SQLException {
		loadChartScales();
		Integer found = null;
		for (Integer i : chartScales) {
			if (i.equals(scale)) {
				found = i;
			}
		}
		if (found == null) {
			return;
		}
		String sql = "DELETE FROM " + DBTableName("SBSCALES") + " WHERE scale=" + scale;
		try (Statement stmt = getDatabase().createStatement()) {
			stmt.executeUpdate(modQuery(sql));
		}
		chartScales.remove(found);
	}

	//-------------------- Casing Diameter info -----------------------------------------

	public List<String> getCasingDiameters() throws SQLException {
		if (casingDiameters == null) {
			// The built-in diameters always come first; rows read from the DB are added after them
			// in sort_order, and duplicates of entries already in the list are skipped.
			String[] diams = { "42", "36", "32 3/4", "32", "30", "26", "24", "20", "18 3/4", "18 5/8", "18 1/2", "18",
				"16", "13 3/8", "10 3/4", "10 3/8", "9 5/8", "8 1/2", "7 5/8", "7", "6", "5 1/2", "5", "4 1/2" };
			casingDiameters = new ArrayList<>();
			casingDiameters.addAll(Arrays.asList(diams));
			if (isConnected()) {
				String sql = "SELECT diam FROM " + DBTableName("casdiam") + " ORDER BY sort_order";
				try (Statement stmt = getDatabase().createStatement()) {
					ResultSet rs = stmt.executeQuery(modQuery(sql));
					while (rs.next()) {
						String diam = rs.getString("diam");
						if (!casingDiameters.contains(diam)) {
							casingDiameters.add(diam);
						}
					}
				}
			}
		}
		// The cached list itself is returned, so changes made by a caller change the cache.
		return casingDiameters;
	}

	public void createCasdiam() throws SQLException {
		// hasCasdiam starts true, so the table is created only after something else has set the
		// flag to false.
		if (hasCasdiam) {
			return;
		}
		try (Statement stmt = getDatabase().createStatement()) {
			String sql = "CREATE TABLE " + DBTableName("casdiam") + " (sort_order number, diam ";
			sql += getDBCharType();
			sql +=	"(10))";
			stmt.executeUpdate(modQuery(sql));

			// Only Oracle is given the grant to PUBLIC; other database types get just the table.
			if (connectionManager.getDBType() == DBType.ORACLE) {
				sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON " + DBTableName("casdiam") + " TO PUBLIC";
				stmt.executeUpdate(modQuery(sql));
			}
		}
		hasCasdiam = true;
	}

	public void storeCasingDiameters(List<String> diameters) throws SQLException, SBException, SBPermissionException {
		if (diameters != null && hasCasdiam) {
			if (!SBRestrictable.canWrite(this)) {
				throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			}
			try (Statement stmt = getDatabase().createStatement()) {
				// Stored rows are all replaced: sort_order is numbered from 1 in list order. A
				// blank entry throws partway through, after the delete and any earlier inserts
				// have already run.
				String sql = "DELETE FROM " + DBTableName("casdiam");
				stmt.executeUpdate(modQuery(sql));
				int n = 1;
				for (String d : diameters) {
					if (d == null || d.length() == 0) {
						throw new SBException("Casing diameter blank");
					}
					sql = "INSERT INTO " + DBTableName("casdiam") + " (sort_order, diam) VALUES ("
						+ n + "," + SB.DBString(d) + ")";
					stmt.executeUpdate(modQuery(sql));
					n++;
				}
			}
		}
		// The cache is set even when nothing was written (a null list or no casdiam table). A null
		// list makes the next getCasingDiameters rebuild the list.
		casingDiameters = diameters;
	}

	public boolean getHasCasdiam() {
		return hasCasdiam;
	}

    @Override
    public String getSchema() {
        String schema = null;
        // With a prefix such as "abc.x", the schema is the part before the first dot, "abc". A
        // prefix with no dot, or with the dot first, is used whole. The result is lower-cased for
        // PostgreSQL and upper-cased for every other database.
        if (connectionManager.getTablePrefix() != null && connectionManager.getTablePrefix().length() > 0) {
            if (connectionManager.getTablePrefix().indexOf('.') > 0) {
                schema = connectionManager.getTablePrefix().substring(0, connectionManager.getTablePrefix().indexOf('.'));
            }
            else {
                schema = connectionManager.getTablePrefix();
            }
            schema = connectionManager.getDBType() == DBType.POSTGRESQL ? schema.toLowerCase() : schema.toUpperCase(Locale.ENGLISH);
        }
        return schema;
    }

    public void setSchema() throws SQLException {
        String schema = getSchema();
        if (schema != null && !schema.isBlank() && isConnected()) {
            String sql = null;
            // Only PostgreSQL and Oracle get a schema statement; for other database types nothing
            // is run.
            if (connectionManager.getDBType() == DBType.POSTGRESQL) {
                sql = "SET SCHEMA " + SB.DBString(schema);
            }
            else if (connectionManager.getDBType() == DBType.ORACLE) {
                sql = "ALTER SESSION SET CURRENT_SCHEMA=" + schema;
            }
            if (sql != null) {
                try (Statement stmt = getDatabase().createStatement()) {
                    LOGGER.log(Level.INFO, "Setting schema to {0}", schema);
                    stmt.execute(sql);
                }
            }
        }
    }

    /**
     * Get the last well opened as recorded in Lastval
     */
	public Well getCurrentWell() throws SQLException, SBException {
		// The first well found is cached; later calls return it without reading Lastval again. A
		// non-positive stored ID gives null and nothing is cached.
		if (currentWell != null) {
			return currentWell;
		}
		int wellID = Lastval.getInt(this, "WELL_ID");
		if (wellID > 0) {
			currentWell = getWell(wellID);
			return currentWell;
		}
		return null;
	}

    @Override
	public Project getProject(int projID) throws SQLException {
		// Project 0 is the default project and can't be fetched through this method.
		if (projID == 0) {
			throw new IllegalStateException("Attempt to get default project");
		}
		return wells.getProject(projID);
	}

	public Project addProject(String name, String descr) throws SQLException, SBPermissionException, InvalidFieldException {
		Project project = wells.addProject(name, descr);
		setChanged();
		notifyObservers(project);
		return project;
	}

	public WellList addWellList(String name, String descr, int projID) throws SQLException, SBPermissionException,
			InvalidFieldException {
		WellList wellList = wells.addWellList(name, descr, projID);
		setChanged();
		notifyObservers(wellList);
		return wellList;
	}

	public Set<Integer> getProjIDs(Well well) {
		return wells.getProjIDs(well);
	}

	/**
	 * @param deleteGroups if true, the project's groups are deleted,
	 *                     otherwise they are left without a project
	 * @param deleteSets if true, the project's group sets are deleted,
	 *                   otherwise they are left without a project
	 */
	public void deleteProject(int projID, boolean deleteGroups, boolean deleteSets)
		throws SQLException, SBPermissionException, SBException {
		Collection<TxGroup> groups = getTxGroups(projID, false);
		Collection<TxGroupSet> sets = getTxGroupSets(projID, false);

		// don't delete groups which are still used in a set that is kept
		if (deleteGroups && !deleteSets) {
			for (TxGroupSet set : sets) {
				for (TxGroup group : set.getGroups()) {
					if (groups.contains(group)) {
						throw new SBException("Can't delete group '" + group.getName() + "', which occurrs in set '" + set + "'");
					}
				}
			}
		}

		// null the project details in the groups/groupset
		if (!deleteGroups && !deleteSets) {
			for (TxGroup group : groups) {
				group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
			}
			for (TxGroupSet set : sets) {
				set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
			}
		}
		// delete or detach sets and groups as requested
		else {
			// Sets are handled before groups so that a set being deleted no longer refers to its
			// groups when those groups are deleted.
			for (TxGroupSet set : sets) {
				if (deleteSets) {
					deleteTxGroupSet(set);
				}
				else {
					set.update(set.getName(), 0, set.getGroups(), set.isOrdered(), set.getDescr());
				}
			}
			for (TxGroup group : groups) {
				if (deleteGroups) {
					deleteTxGroup(group);
				}
				else {
					group.updateDetails(group.getName(), group.getColour(), 0, group.getDescr());
				}
			}
		}

		// should have updated, removed from the loaded lists above but just in case
		assert getTxGroups(projID, false).isEmpty();
		assert getTxGroupSets(projID, false).isEmpty();

		wells.deleteProject(projID);
	}

	public void deleteWellList(int wellListID) throws SQLException, SBPermissionException, SBException {
		wells.deleteWellList(wellListID);
	}

    @Override
	public List<Project> getProjects() throws SuppressedSQLException {
		return wells.getProjects();
	}

	public WellList getDefaultWellList(int projectID, boolean useAnyDefault) {
		return wells.getDefaultWellList(projectID, useAnyDefault);
	}

	public WellList getDefaultWellList(int projectID) {
		return wells.getDefaultWellList(projectID);
	}

	@Deprecated
	public void loadProjectCombo(DefaultComboBoxModel model, boolean includeDefault) throws SQLException {
		wells.loadProjectCombo(model, includeDefault);
	}

    @Override
	public void writeWellLocations(List<Well> wells, String title, BufferedWriter out, String eol)
			throws IOException, SQLException, SBException {
		this.wells.writeWellLocations(wells, title, out, eol);
	}

    @Override
	public WellRepository<Well> getWellService() {
		return wells;
	}

    @Override
    public WellListRepository<WellList> getWellListService() {
        return wells;
    }

	public Iterator<Well> getWellIterator(String wellListName) throws SQLException, SBException {
		return wells.getWellIterator(wellListName);
	}

    @Override
    public Project getProject(String projectName) throws SQLException {
        return wells.getProject(projectName);
    }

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
            return getRegOption(str);
        }
        return value;
    }

    public static String getJreg(String str) throws UnsatisfiedLinkError {
        String value = getUReg(str);
        if ((value == null) || (value.length() == 0) || value.startsWith("Error")) {
            return getReg(str);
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
        queryAuditTrail(); // init() runs before connect(), so the stored setting is read here
        IGDIntervalZone.loadHierNames(this); // hierarchy names used by getHierName/getHierNumber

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
				if (!needsPassword() || (userPassword != null && userPassword.equals(password))) {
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
		if (nextControl == null) queryMetaData(); // first user of a new database: not logged in yet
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
			case 'M' -> DTMICRO;
			case 'N' -> DTNANNO;
			case 'P' -> DTPALY;
			case 'A' -> DTMACRO;
			default -> 0;
		};
	}

	public static int did2comType(char discID) {
		return switch (discID) {
			case 'M' -> DTMICROBS;
			case 'N' -> DTNANNOBS;
			case 'P' -> DTPALYBS;
			case 'A' -> DTMACROBS;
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
			case DTMICRO, DTMICROBS -> 'M';
			case DTNANNO, DTNANNOBS -> 'N';
			case DTPALY, DTPALYBS -> 'P';
			case DTMACRO, DTMACROBS -> 'A';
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

    
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int addWsSynonymScheme(SBdb ws, SynonymScheme wsScheme) throws  SQLException, InvalidFieldException, SBPermissionException, SBException {
		       
		// Scheme names are matched case-insensitively, so "Default" and "default" map to the same
		// database scheme.
		Collection<SynonymScheme> c = getSynSchemes(); //Get Collection of SynonymSchemes
		SynonymScheme dbScheme = null;
		int nUpdated = 0;
		
		for (SynonymScheme s : c){//Iterate Through To Check For A Match
			if (s.getName().equalsIgnoreCase(wsScheme.getName())){ dbScheme = s; break; }//Found The Match			
		}
		if (dbScheme==null) {//Did not find the scheme, so let's add it
			dbScheme = this.addSynonymScheme(wsScheme.getName());
		}
		
		// Each entry maps a workspace synonym specID to its workspace preferred specID. Both are
		// translated through Taxon.getLink to database taxa. Entries that cannot be translated are
		// logged and skipped, not thrown.
		Iterator<Map.Entry<Integer, Integer>> it = wsScheme.getSynonyms().entrySet().iterator();

	    while (it.hasNext()) {
		        Map.Entry<Integer, Integer> entry = it.next();
		        		        
		        Taxon wsTaxon = ws.getTaxon(entry.getKey());
		        if (wsTaxon!=null) {
		        	if (wsTaxon.getLink()!=null) {
		        		Taxon dbTaxon = wsTaxon.getLink(); //Database taxon counterpart
		        		Taxon wsPref = ws.getTaxon(entry.getValue());
		        		if (wsPref!=null) {
		        			Taxon dbPref = wsPref.getLink();
		        			if (dbPref!=null) {
		        				List<Integer> existingDbSyns = dbScheme.getSyn(dbPref.getSpecID());
		        				// A taxon that is already present is not counted.
		        				if (!existingDbSyns.contains(dbTaxon.getSpecID())) {
		        					existingDbSyns.add(dbTaxon.getSpecID());
		        					try {
										dbScheme.updateSyn(dbPref.getSpecID(), existingDbSyns);
		        						++nUpdated;
									} catch (SBException e) {
										// A failed update is logged and the loop continues, so the
										// returned count covers only successful additions.
										System.out.println("Error adding synonym for: " + wsTaxon + ". " + e.getMessage());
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
	
		return nUpdated; //Number of synonyms added
	}

	
    public void mergeOcc( CoOccurrence coOcc, boolean mergeAbundance ) throws SQLException, SBException {
    	wells.mergeOcc( coOcc, mergeAbundance );
    }

 
    public void mergeTaxa( Taxon donor, Taxon target, int targetSpecType, int retainJuniorSynonym ) throws SQLException, SBException, SBPermissionException {
    	// Taxon events are merged before the taxa themselves are merged.
    	events.mergeTaxonEvents( donor.getSpecID(), target.getSpecID() );
    	taxa.merge( donor, target, targetSpecType, retainJuniorSynonym );
    	/* replace donor references in all wells */
    	Iterator<Well> it = wells.getWellIterator();
    	while( it.hasNext() ) {
    		Well well = it.next();
    		well.updateTaxonRef( donor, target );
    	}
    	/* replace donor with target in all groups */
    	if( txGroups != null ) {
    		for( TxGroup group : txGroups.values() ) {
    			// A group holding the donor gets the target instead. Whether a duplicate can arise
    			// depends on insertSpecies.
    			if( group.removeSpecies( donor.getSpecID() ) ) group.insertSpecies( target.getSpecID() );
    			if( group.hasChanged() ) group.notifyObservers();
    		}
    	}
    	/* update overlays */
    	if( overlays != null ) {
    		for( Overlay overlay : overlays.values() ) {
    			if( overlay.isLoaded() && overlay.hasSpecID( donor.getSpecID() ) ) {
    				// When the overlay already has the target, the donor's entry is cleared rather
    				// than renamed, so the target is not held twice. Only loaded overlays are
    				// touched.
    				if( overlay.hasSpecID( target.getSpecID() ) ) overlay.clearTaxon( donor.getSpecID() );
    				else {
    					overlay.replaceSpecID( donor.getSpecID(), target.getSpecID() );
    					overlay.notifyObservers();
    				}
    			}
    		}
    	}
    	// A positive value is treated as the synonym scheme ID to reload after the merge; 0 or
    	// less skips the reload.
    	if( retainJuniorSynonym > 0 ) getSynSch( retainJuniorSynonym ).load(); 
    	this.setChanged();
    	this.notifyObservers( donor );
    }

    
	public List<AgeCurve> getAgeCurves() throws SQLException {
		if( ageCurves == null ) {
			ageCurves = new LinkedList<AgeCurve>();
			// A disconnected workspace starts with an empty list and is filled only through
			// addAgeCurve or fillAgeCurve.
			if( isConnected() ) {
				AgeCurve.loadAll( this, ageCurves );
				Collections.sort( ageCurves );
			}
		}
		return ageCurves;
	}

	public AgeCurve getAgeCurve( int curveID ) throws SQLException {
		for( AgeCurve curve : getAgeCurves() ) {
			if( curve.getCurveID() == curveID ) return curve;
		}
		return null;
	}

	/**
	 * Add a fully configured AgeCurve to this workspace
	 * @param ageCurve the age curve to add
	 * @throws SQLException if there is a SQLException whilst adding to the db
	 */
	public void addAgeCurve( AgeCurve ageCurve ) throws SQLException, SBPermissionException {
		// A disconnected workspace cannot assign IDs, so the curve must already carry a positive
		// database ID.
		if( isConnected() ) ageCurve.store( this );
		else if( ageCurve.getCurveID() < 1 ) throw new IllegalStateException( "Attempt to add age curve to workspace with ID " + ageCurve.getCurveID() );
		if( ageCurves ==null ) ageCurves = new LinkedList<AgeCurve>();
		ageCurves.add( ageCurve );
		Collections.sort( ageCurves );
	}

	
	public void deleteAgeCurve( int curveID ) throws SQLException, SBPermissionException {
		AgeCurve curve = getAgeCurve( curveID );
		// An unknown curveID makes curve null, which throws NullPointerException here before
		// anything is removed.
		curve.delete( this );
		ageCurves.remove( curve );
		updateAuditTrail( "AGECURVE", "DELETE " + curve.getTitle() + " [" + curve.getCurveID() + "]" );
	}

	
	/** 
	 * Return the workspace age curve with the given ID. If this workspace does not hold it yet,
	 * a copy of the curve is taken from the given database and added to this workspace.
	 * @param db the database holding the age curve
	 * @param curveID the id of the age curve
	 * @return the existing or added workspace curve
	 * @throws SQLException
	 */
	public AgeCurve fillAgeCurve( SBdb db, int curveID ) throws SQLException, SBException {
		if( isConnected() ) throw new IllegalStateException( "Attempt to fill AgeCurve into connected workspace" );
		AgeCurve wsCurve = getAgeCurve( curveID );
		if( wsCurve == null ) {
			// The curve must exist in db, because a null dbCurve throws NullPointerException.
			// getAgeCurve above guarantees that ageCurves is non-null for the add.
			AgeCurve dbCurve = db.getAgeCurve( curveID );
			wsCurve = dbCurve.copyToWorkspace( this, db );
			ageCurves.add( wsCurve );
		}
		return wsCurve;
	}

	
    	/**
    	 * Write an XML file containing workspace data required by the incoming Set<Integer> dataTypes. 
    	 * Setting closeFile to false allows this method to be called sequentially to write to the same file.
    	 * @param out	BufferedWriter the XML is written to
    	 * @param dataTypes Set<Integer> The data types to write to the file
    	 * @param db database holding the export settings and licence customer
    	 * @param files a list of files collected while writing
    	 * @param closeFile boolean write the closing tag and close the writer if true
    	 * @param includeTaxonReferences not used here
    	 * @throws IOException
    	 * @throws SQLException 
     * @throws SBException 
    	 */
        public void writeXML( BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean closeFile, boolean includeTaxonReferences ) throws IOException, SQLException, SBException {
        			
    		// This reads the cached static settings without loading them, so they must already
    		// have been loaded from db by an earlier call with load true. If the abbreviation was
    		// never loaded it is null and isEmpty() throws before the null check on the next line.
    		if (db.getExportSingleUser(false) && !db.getExportSingleUserAbr(false).isEmpty()) {
    			String abr = db.getExportSingleUserAbr(false);
    			if (abr!=null && !abr.isEmpty()) this.setWorkspaceUserID(abr, dataTypes);
    		}
    		
    		final int INDENT = 3;
    		String ind = SB.getXMLIndent( INDENT );
    		String ind2 = SB.getXMLIndent( INDENT * 2 );
    
    		// This is static shared state that is cleared per call. When writeXML is called
    		// several times on one file, records from earlier calls are dropped.
    		TaxonOcc.SPECIESRECORD.clear();
    
    		XmlWriter.writeXMLHeader( out, db.getLicenceCustomer() );
    		
    		if( chronoSchemes != null ) for( IGDScheme scheme : chronoSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( lstratSchemes != null ) for( IGDScheme scheme : lstratSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( biozoneSchemes != null ) for( IGDScheme scheme : biozoneSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( sequenceSchemes != null ) for( IGDScheme scheme : sequenceSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( magnetoSchemes != null ) for( IGDScheme scheme : magnetoSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( envSchemes != null ) for( EnvScheme scheme : envSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( ageCurves != null ) for( AgeCurve curve : ageCurves ) curve.writeXML( out, INDENT );
    		
    		// Only abundance schemes referenced by at least one well are exported. Every well must
    		// be a WsWell, otherwise the cast throws ClassCastException.
    		Set<Integer> abundanceSchemesInUse = new HashSet<Integer>();
    		Iterator<Well> itWell = this.getWellIterator();
    		while (itWell.hasNext()) {
    			WsWell well = (WsWell) itWell.next();
    			abundanceSchemesInUse.addAll(well.getAbnSchemeList());
    		}
    		for( AbundanceScheme abn : getAbundanceSchemeService().getAllAbundanceSchemes() ) {
    			if (abundanceSchemesInUse.contains(abn.getAbnSchID()))
    				XmlWriter.writeAbundanceScheme( out, INDENT / 3 , abn);
    		}
    
    		// Both static image caches are reset before writing, so images from a previous export
    		// are not reused.
    		Taxon.exportImages = null;
    		if( taxa.getSize() > 0 || (txGroups != null && !txGroups.isEmpty()) ) {
    			out.write( ind + "<TaxonList>\n" );
    			for( Taxon taxon : taxa.getTaxa() ) {
    				out.write( ind2 + "<Taxon Species=\"" + SB.getXMLstring(taxon.toString()) + "\">\n" );
    				taxon.writeXML( out, INDENT, files );
    				out.write( ind2 + "</Taxon>\n" );
    			}
    			/* write genera of all taxon groups */
    			Set<Genus> wsGenera = new HashSet<Genus>();
    			if(txGroups != null && !txGroups.isEmpty()) for( TxGroup group : txGroups.values() ) wsGenera.addAll( getTxGroupGenera(group) );
    			for( Genus genus : wsGenera ) {
    				out.write( ind2 + "<Genus Genus=\"" + SB.getXMLstring(genus.toString()) + "\">\n" );
    				List<String> genusLines = XmlWriter.getGenusLines( genus.getGenusCopy() );
    				XmlWriter.writeLines( out, XmlWriter.getIndentString( INDENT ), genusLines );
    				out.write( ind2 + "</Genus>\n" );
    			}
    				
    			out.write( ind + "</TaxonList>\n" );
    		}
    		if (txGroups != null && !txGroups.isEmpty()) for( TxGroup group : txGroups.values() ) group.writeXML( out, INDENT, files );
    		if (sets != null && !sets.isEmpty()) for( TxGroupSet set : sets.values() ) set.writeXML( out, INDENT, files );
    		
    		if (synSch!=null && !synSch.isEmpty()) for (SynonymScheme synScheme : synSch.values()){//Iterate through synonym schemes and write the XML
    			if (synScheme.hasSynonyms()){
    				out.write(ind + "<SynonymScheme Name=\"" + SB.getXMLstring(synScheme.getName()) + "\">\n");
    				synScheme.writeXML(out, INDENT);
    				out.write(ind + "</SynonymScheme>\n");
    			}
    		}
    		
    		out.write( ind + "<UserList>\n" );
    		for( Userdef userdef : this.getUsers() ) userdef.writeXML( out, INDENT * 2 );
    		out.write( ind + "</UserList>\n" );
    		for( SBEvent event : getSBEvents( false, null ) ) event.writeXML( out, INDENT );
    		if( compositeStandards != null ) for( CompositeStandard std : compositeStandards.values() ) std.writeXML( out, INDENT );
    		if( logDef != null ) for( LogDef ld : logDef.values() ) ld.writeXML( out, INDENT );
    		itWell = this.getWellIterator();
    		TaxonOcc.exportImages = null;
    		while( itWell.hasNext() ) {
    			WsWell well = (WsWell) itWell.next();
    			out.write( ind + "<Well Name=\"" + SB.getXMLstring(well.getWellName()) + "\">\n" );
    			// The user IDs the well reports while writing are collected into this workspace.
    			this.putUserIDs( well.writeXML( out, INDENT * 2, well.getWellUnits(), dataTypes, files ) );
    			out.write( ind + "</Well>\n" );
    		}
    
    		// The caller owns the writer when closeFile is false, and the root closing tag is
    		// written only on the final call.
    		if( closeFile ) {
    			out.write( "</StrataBugs>\n" );
    			out.flush();
    			out.close();
    		}
    	}

    	public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException {
    		if (this.lithTrnSchemes==null)this.lithTrnSchemes = LithTrnScheme.loadSchemes(this);
    		
    		return this.lithTrnSchemes;
    	}

    	
    	public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException{
    		// This call ensures the list is loaded before scanning; a scheme whose ID is already
    		// present is silently ignored.
    		this.getLithTrnSchemes();
    		for (LithTrnScheme sch : this.lithTrnSchemes){
    			if (sch.getID()==scheme.getID()) return;
    		}
    		this.lithTrnSchemes.add(scheme);
    	}

    	
    	public void deleteLithTrnScheme(int schID) throws SBException, SQLException {
    		
    		LithTrnScheme scheme = null;
    		for (LithTrnScheme sch : this.getLithTrnSchemes()){
    			if (sch.getID()==schID){
    				scheme = sch;
    				break;
    			}
    		}
    		
    		if (scheme==null) throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
    		
    		// The row is deleted and committed before the in-memory list is changed, so a database
    		// failure leaves the list intact.
    		LithTrnScheme.delete(this, schID);
    		this.commit();
    		this.lithTrnSchemes.remove(scheme);
    	}

    	
    	/**
    	 * Decodes the chart printing preferences.
    	 * Currently only the first, global print preference is read.
     * @return the first stored print preference value, or 0 if none is stored or the database cannot be read.
     */
    	public int decodeChartPrintPrefs(){
    		int fit = 0;
    		try {
    			String params = Lastval.getString( this, "CHPRNTPREF" );
    			// This assumes getString returns a non-null value for a missing key; a null would
    			// throw here.
    			if( params.isEmpty() ) {
    				System.out.println( "No chart print parameters to decode" );
    				return fit;
    			}
    			StringTokenizer tok = new StringTokenizer( params, "|" );
    			if( tok.hasMoreTokens() ) {
    				int token = Integer.parseInt( tok.nextToken() );
    				fit = token;
    			}
    		}
    		catch( SQLException e ) {
    			// the default is returned on a database error
    		}
    		return fit;
    	}

    	
    	public String getDBDateSQLString(long date){
    		if (this.connectionManager.getDBType()==DBType.ACCESS){
    			Date utilDate = new Date(date);
    			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			return "#" + df.format(utilDate) + "#";
    		} else if (this.connectionManager.getDBType()==DBType.H2){
    			Date utilDate = new Date(date);
    			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			return "'" + df.format(utilDate) + "'";
		} else {
    			Timestamp stamp = new Timestamp(date);
    			// For other database types, Timestamp.toString gives "yyyy-mm-dd
    			// hh:mm:ss.fffffffff", which matches the FF fractional format. Access and H2 get
    			// second precision only, delimited by # and ' respectively.
    			return "to_timestamp('" + stamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
    		}
    	}

    	
    	public boolean getExportSingleUser(boolean load) throws SQLException{
    		// The flag is static, so it is shared by every SBdb instance, including the workspace
    		// and the database.
    		if (load) EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR")==1;

    		return EXPORT_SINGLE_USER;
    	}

    	
    	public void setExportSingleUser(boolean exportSingle) throws SQLException{
    		// The value is written to storage only when it differs from the cached flag. If the
    		// flag was never loaded, its default of false can hide a stored 1.
    		if (exportSingle!=EXPORT_SINGLE_USER) Lastval.putInt(this, "EXPSGLUSR", exportSingle? 1 : 0);
    		EXPORT_SINGLE_USER = exportSingle;
    	}

    	
    	public String getExportSingleUserAbr(boolean load) throws SQLException{
    		if (load) EXPORT_SINGLE_USER_ABR = this.getDatabasePref("expsglusr");
    		return EXPORT_SINGLE_USER_ABR;
    	}

    	
    	/**
    	 * The static cache is not updated here; a getExportSingleUserAbr(true) call is needed to
    	 * see the new value.
    	 */
    	public void setExportSingleUserAbr(String abr) throws SQLException{
    		this.putDatabasePref("expsglusr", abr);
    	}

    	
    	/**
    	 * Support method for writeXML which sets the user ID's of most data in the project to that of the selected user.
    	 * This should only be run on non-connected db's, i.e. in project passed to the exporter, not the server db
    	 * @param abr abbreviation of the user to assign
    	 * @param dTypes the data types whose analyst is changed
    	 * @throws SBException 
    	 */
    	void setWorkspaceUserID(String abr, Set<Integer> dTypes) throws SBException, SQLException{
    		// Every analyst reference is overwritten in memory and the user list is replaced
    		// below, so this must only run on a disconnected workspace copy and never on the
    		// server database.
    		if (this.isConnected()) throw new SBException("Attempt to change user ID on connected database");
    		
    		
    		// First, refuse to continue if a discipline has more than one comment at the same sample.
    		Iterator <Well> it = this.getWellIterator();
    		while (it.hasNext()){
    			Well well = it.next();
    			Iterator<WellInterp> interpIt = well.getInterpIterator();
    			while (interpIt.hasNext()){
    				WellInterp interp = interpIt.next();
    				for (Biocom b : interp.getComments()){
    					for (Biocom comp : interp.getComments()){
    						// The check uses reference inequality, so each pair is found twice and
    						// a comment is never compared with itself. It is quadratic in the
    						// number of comments per interpretation. Any match aborts the whole
    						// export before any analyst has been changed.
    						if (b!=comp && b.getDiscID()==comp.getDiscID() && b.getTopSample().equals(comp.getTopSample())){
    							throw new SBException("Cannot export with single user ID due to duplicated comments.\n" +
    												  "Ensure you export only one comment per discipline/depth.");
    						}
    					}
    				}
    			}
    		}

		// Now, scan for duplicate analysis numbers in the well analysis headers
		it = this.getWellIterator();
		while( it.hasNext() ) {
			Well well = it.next();
			for( Discipline discID : Discipline.values() ) {
				/* build a list of analysis headers for this discipline */
				List<AnalystHeader> discHeaders = new LinkedList<>();
				for( AnalystHeader hdr : well.getAnalystHeaders() ) {
					if( hdr.getDiscipline() == discID ) discHeaders.add( hdr );
				}

				/* if there are less than 2 headers we don't need to worry */
				if( discHeaders.size() <= 1 ) {
					continue;
				}

				/* renumber duplicate analysis numbers */
				Set<Integer> used = new HashSet<>();
				int newNo = 1;

				for( AnalystHeader h : discHeaders ) {
					if( used.contains( h.getAnalyNumber() ) ) {
						while( used.contains( newNo ) ) newNo ++;
						h.setAnalyNo( newNo );
					}
					// This records the number the header ends up with, renumbered or not, so a
					// later duplicate cannot be given it.
					used.add( h.getAnalyNumber() );
				}

			}
		}

    		//We need to find user by properties
    		Userdef newUser = this.getUser(abr);
    		
    		if (newUser==null){//User doesn't exist so make him
    			// The new user's ID is one above the highest existing key, e.g. keys {1, 4, 7}
    			// give 8. This throws if the user map is null or empty.
    			int ID = users.lastKey() + 1;
    			newUser = new Userdef( this, ID, abr, abr, "", Discipline.MICRO, Color.BLACK, null, 0, null );
    			putUser(newUser);
    		}
    		
    		System.out.println("Setting all workspace data to user: " + newUser.getAbr()); //Log

	    	List <Integer> schTypes = new LinkedList<Integer>();
	    	
	    	it = this.getWellIterator();
	    	while (it.hasNext()){
	    		Well well = it.next();
	    		//Do set analyst for samples, analyst headers and interpretations
	    		for (Integer i : dTypes){
	    			if (isInterpDataType(i)){
	    				Iterator <WellInterp> interpIt = well.getInterpIterator();
	    				while (interpIt.hasNext()){
	    					WellInterp interp = interpIt.next();
	    					switch(i){
	    					// Data type codes map to the kind of interpretation record each one
	    					// audits. Codes not listed still have the interpretation header
	    					// reassigned below.
	    					case DTMICROBS: case DTNANNOBS: case DTPALYBS: case DTMACROBS://Biocom has audit object
	    						for (Biocom comment : interp.getComments(dt2discID(i))) comment.setAnalyst(newUser);
	    						break;
	    					case DTCHRONO: case DTBIOZONE: case DTLITHOSTRAT://IGD zones have audit
	    						List<IGDIntervalZone> igdList = interp.getIGDList(IGDInterval.dType2IGDtype(i));
	    						for (IGDIntervalZone zone : igdList) zone.setAnalyst(newUser);
	    						break;
	    					case DTSQPICK://Sequence pick has audit
	    						for (SQPick pick : interp.getSQPicks()) pick.setAnalyst(newUser);
	    						break;
	    					case DTENV:
	    						for (IGDIntervalEnv env : interp.getEnvs()) env.audit.setAnalyst(newUser.getUsrID());
	    						break;
	    					case DTEVENTS:
	    						for (WellEvent event: interp.getEvents()) event.setAnalyst( newUser );
		    					break;
	    					case DTQSLOC:
	    						if (interp.getLOC()!=null) interp.getLOC().setAnalyst(newUser);
	    						break;
	    					case DTINTCOM:
	    						for (Intcom intcom : interp.getIntcoms()) intcom.setAnalyst(newUser);
	    						break;
	    					default:
	    						break;
	    					}
	    					interp.getHeader().setAnalyst(newUser); //All interps
	    				}
	    			} else {//Data is not Well Interp Data -> Just need to switch the entries
	    				switch(i){
	    				case DTSAMPLES://Samples
	    					for (Sample sample : well.getSamples()) sample.setAnalyst(newUser);
	    					break;
	    				case DTMICRO: case DTNANNO: case DTPALY: case DTMACRO://Analyst headers of the matching discipline
	    					for (AnalystHeader hdr : well.getAnalystHeaders()) if (hdr.getDiscID()== dt2discID(i)) hdr.setAnalyst(newUser);
	    					break;
	    				case DTMARKERS://Markers
	    					well.getMarkers().setAnalyst(newUser);
	    					break;
	    				default:
	    					break;
    					}  
	    			}
	    		}
	    		well.setAnalyst(newUser);//Well set to user
	    	}
	    	//Time to take care of other lists
	    	if (this.chronoSchemes!=null) schTypes.add(IGDInterval.IGD_CHRONOSTRAT);
	    	if (this.lstratSchemes!=null) schTypes.add(IGDInterval.IGD_LITHOSTRAT);
	    	if (this.biozoneSchemes!=null) schTypes.add(IGDInterval.IGD_BIOZONE);
	    	if (this.sequenceSchemes!=null) schTypes.add(IGDInterval.IGD_SEQUENCE);
	    									  
	    	for (Integer i : schTypes){
	    		for (IGDScheme s : this.getIGDSchemes(i, true)) s.setAnalyst(newUser);
	    	}
	    	
	    	for (EnvScheme es : this.getEnvSchemes()) es.setAnalyst(newUser);
    	
	    	for (SBEvent e : this.getSBEvents(false, null)) e.setAnalyst(newUser);
	    	
	    	if (this.compositeStandards!=null) for (CompositeStandard cmpStd : this.compositeStandards.values()) cmpStd.setAnalyst(newUser);
	    	
	    	if (this.ageCurves!=null) for (AgeCurve ageCurve : this.ageCurves) ageCurve.setAnalyst(newUser);
	    	
	    	if (this.txGroups!=null) for (TxGroup g : this.txGroups.values()) g.setAnalyst(newUser);
	    	
	    	if (this.sets!=null) for (TxGroupSet s : this.sets.values()) s.setAnalyst(newUser);
	    	
	    	// After this the workspace holds exactly one user, so the UserList written later by
	    	// writeXML contains only this user.
	    	this.users = new TreeMap<Integer, Userdef>();
	    	this.users.put(newUser.getUsrID(), newUser);

    	}

    public String DBDate(Date date) {
        String string = SB.DBdf.format( date );
        // Access dates are delimited by '#'
        if( this.connectionManager.getDBType() == DBType.ACCESS) string = "#" + string + "#";
        else string = SB.DBString( string );
        return string;
    }

	
	// Pick up errors that indicate a lost or closed connection,
	// as opposed to errors like key constraint/duplicate errors (which are also SQLExceptions)
	public boolean isNetworkError(SQLException ex){ 
		int code = ex.getErrorCode();
		String erMsg = ex.getMessage();
		System.out.println("SQLError code is: "+code);
		// Closed or lost connections are checked in a driver-neutral way first. After that, each
		// database type is matched on its own codes or message texts.
		if (ex instanceof SQLRecoverableException && ex.getMessage().toLowerCase().contains("closed connection")) {
			return true;
		}else if (ex instanceof SQLTransientConnectionException){
			return true;
		}
		switch(connectionManager.getDBType()){
			case POSTGRESQL:
				erMsg=erMsg.toLowerCase();
				if(erMsg.contains("connection") && erMsg.contains("closed")){
					return true;
				} else {
					return false;
				}
			case H2:
				if (erMsg.contains("session closed") || erMsg.contains("Database is already closed") || erMsg.toLowerCase().contains("connection is closed")) {
					return true;
				} else { 
					return false;
				}
			case ORACLE:
				if (code == 3113 || code == 17008 || code == 3135 || code==3114){
					return true;
				} else { 
					erMsg=erMsg.toLowerCase();
					if (erMsg.contains("connection is closed") || erMsg.contains("connection was aborted") || erMsg.contains("connection lost")) {
						return true;
					}else if(!connectionManager.isConnectionValid()) {
						return true;
					} else {
						return false;
					}
				}
			case MSSQLSERVER:
				if (erMsg.contains("recv failed") || erMsg.contains("socket write error")|| erMsg.toLowerCase().contains("connection is closed")|| erMsg.toLowerCase().contains("connection is broken")|| erMsg.toLowerCase().contains("reset by peer") || erMsg.contains("not connected")) {
					return true;
				} else { 
					return false;
				}
			case ACCESS:
				if(code==-1022 || code==-1023){
					return true;
				} else { 
					return false;
				}
				// no default
		}
		// Database types not listed above are never treated as network errors.
		return false;
	}

	
	private void loadSequenceColours() throws SQLException {
		// The colours are read once and then cached for the life of this object. The defaults red,
		// green and blue apply when no miscellaneous colour is stored.
		if (sequenceColours != null) {
			return ;
		}
		sequenceColours = new Color[3];
		sequenceColours[0] = getMiscColour("COL_HST",Color.RED);
		sequenceColours[1] = getMiscColour("COL_TST",Color.GREEN);
		sequenceColours[2] = getMiscColour("COL_LST",Color.BLUE);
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

	
	// writes one audit trail row per action
	public void updateAuditTrail(String dataType, String... actions) throws SQLException {
		if(auditTrail && isConnected()){
			try(Statement stmt = getDatabase().createStatement()){
				String sql = "INSERT INTO "+DBTableName("AUDITTRAIL")+"(track_date,user_id,data_type,descrip) VALUES ('"+
						SB.DBdtf.format(Audit.getDatabaseServerDate(this,stmt))+"',?,?,?)";
				try(PreparedStatement pStmt = getDatabase().prepareStatement(modQuery(sql))) {
					pStmt.setString(1, getUser().getAbr());
					pStmt.setString(2, dataType);
					for (String action : actions) {
						pStmt.setString(3, action);							
						pStmt.execute();
					}
				}
			}
		}
	}

	
	public void clearVersionsInProjectCache() {
		versionsInProjectCache = null;
	}

	
	public Set<InterpHdr> getVersionsInProject(int projID) throws SQLException, SBException {
		if (projID == 0) {
			return null;
		}
		if (versionsInProjectCache == null) {
			versionsInProjectCache = new HashMap<>();
		}
		// Results are cached per project until clearVersionsInProjectCache is called, so versions
		// added later are not seen until then.
		if (!versionsInProjectCache.containsKey(projID)) {
			versionsInProjectCache.put(projID, getVersionIdsInProject(projID));
		}
		Set<Integer> versionIds = versionsInProjectCache.get(projID);
		Set<InterpHdr> hdrs = new HashSet<>();

		for (int interp_id : versionIds) {
			InterpHdr hdr = getInterp(interp_id);
			hdrs.add(hdr);
		}
		// An empty result is returned as null rather than as an empty set. The same applies to a
		// projID of 0.
		if (hdrs.isEmpty()) {
			hdrs = null;
		}
		return hdrs;
	}

	
	private Set<Integer> getVersionIdsInProject(int projID) throws SQLException {
		String sql = "select i.interp_id from ((" + DBTableName("IGD") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n" + "union select i.interp_id from ("
				+ "(" + DBTableName("IGD_LSTRAT") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("IGD_ENV") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("BCMMNTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("EVENTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("SQPICK") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("INTCMMNTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("LOC") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("FAULTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("SBSSR") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ " group by i.interp_id";
		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));
		// The union has ten branches, each with its own proj_id placeholder. Adding or removing a
		// branch means changing this count as well.
		for (int i=1; i<=10; i++) {
			stmt.setInt(i, projID);
		}

		Set<Integer> versions = new HashSet<>();
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			versions.add(rs.getInt("interp_id"));
		}
		return versions;
	}	

	public List<Userdef> getAnalystsInProject(int projID, Discipline disc) throws SQLException, SBException {
		if (projID == 0) {
			return null;
		}
		Set<Userdef> list = new HashSet<>();
		List<WellList> wellLists = getWellListService().getWellLists(projID);
		for (WellList wl : wellLists) {
			Iterator<Well> wellIterator = getWellIterator(wl.getID());
			while (wellIterator.hasNext()) {
				Well well = wellIterator.next();
				// With a null discipline, the analysts of every header are collected instead of
				// those for one discipline.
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
		}
		// Like getVersionsInProject, this returns null for a projID of 0 or when no analysts are
		// found. Duplicate users are merged through the set.
		if (list.isEmpty()) {
			return null;
		} else {
			return new ArrayList<>(list);
		}
	}

	
	// converts bioevent surfaces and their picks into events and composite standard events
	public void DSCScript() {
		String sql = "";
		try {
			System.out.println("Modify events table for Larkfield ....");

			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();
			Statement stmt3 = getDatabase().createStatement();
			// The empty type handles all remaining bioevent surfaces. These run after the FDO and
			// LDO passes, which have already deleted their own surfaces, and they get ev_type 'S'.
			String[] type = { "FDO", "LDO", "" };
			for (int i = 0; i < type.length; i++) {
				sql = "SELECT surface_id, name, sch_id FROM SURFACE WHERE sch_id in (select sch_id from igd_sch_bioevents) ";
				if (!type[i].isEmpty()) {
					sql += "AND name like '" + type[i] + "%'";
				}
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int surface_id = rs.getInt("surface_id");
					String evName = rs.getString("name");
					int sch_id = rs.getInt("sch_id");
					if (!type[i].isEmpty()) {
						// The FDO or LDO prefix is stripped so both surfaces map to one event of
						// the same name.
						evName = evName.substring(type[i].length());
					}
					System.out.println("Processing event name:" + evName);
					SBEvent event = events.findEvent(evName);
					if (event == null) {
						SBEvent.Builder b = new SBEvent.Builder().name(evName);
						event = addSBEvent(b);
					}

					sql = "SELECT well_id, interp_id, samp_id FROM sqpick WHERE surface_id=" + surface_id;
					ResultSet rs2 = stmt2.executeQuery(sql);
					while (rs2.next()) {
						int wellID = rs2.getInt("well_id");
						int interpID = rs2.getInt("interp_id");
						int samp_id = rs2.getInt("samp_id");
						sql = "INSERT INTO events (well_id, interp_id, samp_id, ev_id, ev_type, disc_id) VALUES ("
								+ wellID + "," + interpID + "," + samp_id + "," + event.getEvID() + ",";
						// The position in type decides the code: 0 gives 'F', 1 gives 'L' and 2
						// gives 'S'.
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
					sql = "SELECT name FROM igd_sch WHERE sch_id="+sch_id;
					String schName = "";
					// Reusing stmt2 here closes rs2 from the pick query above. This is fine only
					// because that loop has already finished.
					rs2 = stmt2.executeQuery(sql);
					if (rs2.next()) {
						schName = rs2.getString("name");
					}
										
					CompositeStandard std = getCompositeStandard(schName);
					if (std == null) {
						System.out.println("Created composite: "+ schName);
					} else {
						System.out.println("Found composite; "+ schName);
					}
					// One builder is reused, and its type is changed before each add. An event can
					// therefore be added once for each type it holds.
					CompositeStandardEvent.Builder cb = new CompositeStandardEvent.Builder().event(event);
					try {
						if (event.hasEvType(EventType.SINGLE)) {
							cb.type(EventType.SINGLE);
							std.addEvent(cb);
						}
						if (event.hasEvType(EventType.TOP)) {
							cb.type(EventType.TOP);
							std.addEvent(cb);
						}
						if (event.hasEvType(EventType.BASE)) {
							cb.type(EventType.BASE);
							std.addEvent(cb);
						}
					} catch (Exception ex) {
						System.out.println("Exception from adding event to composite: "+std.getName()+"\t"+ex.getMessage());
					}
					
					// Picks are deleted before their surface, so no sqpick row is left pointing at
					// a removed surface.
					sql = "DELETE FROM sqpick where surface_id="+surface_id;
					stmt2.executeUpdate(sql);
					sql = "DELETE FROM surface where surface_id="+surface_id;
					stmt2.executeUpdate(sql);
				}
			}
			
			// Nothing is kept unless the user confirms. Declining or any exception rolls the whole
			// run back.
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

	
	// moves the events of interpretation 5 to interpretation 0
	public void DSCScript2() {
		String sql = "";
		try {
			System.out.println("Modify events table for Larkfield ....");

			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();
			sql = "SELECT interp_id, ev_id, samp_id, well_id, ev_type FROM events WHERE interp_id=5";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int interp_id=rs.getInt("interp_id");
				int ev_id=rs.getInt("ev_id");
				int well_id=rs.getInt("well_id");
				int samp_id=rs.getInt("samp_id");
				String evType=rs.getString("ev_type");
				try {
					// Each row is matched on its full key. A row that fails to update is reported
					// and skipped, and the remaining rows are still processed.
					sql="UPDATE EVENTS SET interp_id=0 WHERE interp_id="+interp_id+" AND well_id="+well_id+" AND samp_id="+samp_id+" AND ev_id="+ev_id+" AND ev_type='"+evType+"'";
					stmt2.executeUpdate(sql);
					System.out.println("Row updated");
				} catch (SQLException se) {
					System.out.println("Exception updating row: "+interp_id+","+well_id+","+samp_id+","+ev_id+","+evType);
					System.out.println(se.getMessage());
				}
			}							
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

	
	// closes gaps in the species IDs by moving each record after a gap down to the next free ID
	// returns true if re-sequenced specids
	public boolean resequenceSpecIDs() throws SQLException {
		Statement stmt = getDatabase().createStatement();
		// A max-to-count ratio under 1.1 means the IDs are close to dense, so the renumbering is
		// skipped. With 1000 rows and a maximum ID of 1050 the ratio is 1.05. With integer
		// division in the database this may truncate to 1.
		String sql = "select max(spec_id)/count(spec_id) as ratio from "+DBTableName("species");
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()){
			double ratio = rs.getDouble("ratio");
			if (ratio < 1.1) {
				return false;
			}
		}
		sql = "select spec_id from "+DBTableName("species")+" order by spec_id";
		LinkedList<Integer> specIDs = new LinkedList<>();
		rs = stmt.executeQuery(sql);
		while (rs.next()){
			specIDs.add(rs.getInt("spec_id"));
		}

		String[] specTables = {"TAXONOCC","EVENTDIC","GROUPMBR","OVR_MAP","SIPMCODE","SYNONYMY","TXLOAD","TXIMAGE","CHTPANLMBR"};
		boolean complete = false;
		while(!complete){
			// Each pass renumbers at most one gap and then restarts from the lowest ID, so the
			// loop ends only after a full pass finds no gap. With IDs 1,2,5,9, the first pass
			// moves 5 to 3 and the second moves 9 to 4.
			complete=true;
			Iterator<Integer> it = specIDs.iterator();
			int last = 0;
			while(it.hasNext()){
				int specID = it.next();
				if(specID-last > 1){
					complete=false;
					int newSpecID = last+1;
					System.out.println("Changing: "+specID+" ==> "+newSpecID);
					// The row is copied under the new ID before the old one is deleted, so the
					// dependent tables below can be repointed while both IDs exist.
					// v3 species rows have no year column (it is merged into author) but carry
					// reference, notes and url.
					sql="INSERT INTO "+DBTableName("species")+
							" (gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,reference,notes,url," +
							"alphacode,created,creator,modified,modifier,updated,updater) " +
							"SELECT gen_id,"+newSpecID+",q1,species,q2,q3,sub_spec,q4," +
							"author,reference,notes,url,alphacode,created,creator,modified," +
							"modifier,updated,updater FROM "+DBTableName("species")+" WHERE spec_id="+specID;
					stmt.executeUpdate(sql);
					for(String table: specTables) {
						sql = "UPDATE "+DBTableName(table)+ " SET spec_id="+newSpecID+" WHERE spec_id="+specID;
						stmt.executeUpdate(sql);
					}
					// SYNONYMY refers to a species through pref as well as spec_id, so both
					// columns are repointed.
					sql = "UPDATE "+DBTableName("SYNONYMY")+ " SET pref="+newSpecID+" WHERE pref="+specID;
					stmt.executeUpdate(sql);            		
					sql = "DELETE FROM "+DBTableName("SPECIES")+" WHERE spec_id="+specID;
					stmt.executeUpdate(sql);	
					// Each move is committed on its own, so a failure part way leaves earlier
					// moves in place and the rest of the gaps still open.
					commit();  						// commit after every record
					// Removing the old ID and inserting the new one at index last leaves the list
					// sorted only because newSpecID equals last+1 and last is also the value's
					// position when IDs start at 1. The restarted pass relies on that order.
					it.remove();
					specIDs.add(last,newSpecID);
					break;
				} else {
					last = specID;
				}
			}
		}
		return true;
	}

	
	public static int getBSint(Discipline disc){
		// These codes are odd numbers, while getDType gives the even numbers 2, 4, 6 and 8 for the
		// same disciplines. Any other discipline trips the assertion and returns 0.
		switch(disc){
		case MICRO:
			return DTMICROBS;
		case NANNO:
			return DTNANNOBS;
		case PALY:
			return DTPALYBS;
		case MACRO:
			return DTMACROBS;
		default:
			assert(false);
			return 0;
		}
	}

	public static int getDType(Discipline disc) {
		switch (disc) {
		case MICRO:
			return DTMICRO;
		case NANNO:
			return DTNANNO;
		case PALY:
			return DTPALY;
		case MACRO:
			return DTMACRO;
		default:
			assert(false);
			return 0;
		}
	}

	
	// Utility function to test if the given interpretation version can be deleted
	public boolean canDeleteInterp(final int interpID)  throws SQLException  {
		boolean canDelete = true;
		try (Statement stmt = getDatabase().createStatement()) {
			String[] sqla = new String[3];
			sqla[0] = "SELECT * FROM " + DBTableName("CHTCORROCC") + " WHERE INTERP_ID=" + interpID;
			sqla[1] = "SELECT * FROM " + DBTableName("CHTMBR") + " WHERE INTERP_ID=" + interpID;
			sqla[2] = "SELECT * FROM " + DBTableName("CHTBLOCKMBR") + " WHERE INTERP_ID=" + interpID;

			for (final String sql : sqla) {
				final ResultSet rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					canDelete = false;
				}
			}
		}
		return canDelete;
	}

	
	public String interpChartUsageMessage(final int interpID) throws SQLException {
		Set<String> chartNames = new TreeSet<>(Collator.getInstance());
		Set<String> blockNames = new TreeSet<>(Collator.getInstance());
		try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs;
            
			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " + DBTableName("CHTCORROCC")
                    + " cco, " + DBTableName("CHART") + "  c WHERE cco.CHART_ID = c.CHART_ID AND cco.INTERP_ID ="
                    + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}

			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " + DBTableName("CHTMBR") + " cm, "
                    + DBTableName("CHART") + " c WHERE cm.CHART_ID = c.CHART_ID AND cm.INTERP_ID =" + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}

			rs = stmt.executeQuery(modQuery("SELECT cb.DESCR FROM " + DBTableName("CHTBLOCKMBR") + " cbm, "
                    + DBTableName("CHTBLOCK") + " cb WHERE cbm.BLOCK_ID = cb.BLOCK_ID AND cbm.INTERP_ID = " + interpID));
			while (rs.next()) {
				blockNames.add(rs.getString("DESCR"));
			}
		}
		// Chart and block names are sorted with the locale collator and have duplicates removed.
		// The message names charts and blocks separately, in singular or plural to match.
		if (chartNames.size() == 0 && blockNames.size() == 0) {
			return "Interpretation version with ID " + interpID + " is not used in any charts.";
		} else {
			final StringBuilder sb = new StringBuilder("The version is being used in the ");
			if (chartNames.size() > 0) {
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

	
	public LicenseCustomer getLicenceCustomer(){
		return licence;
	}

	public void setLicenceCustomer(LicenseCustomer customer){
		licence = customer;
	}

	
	public WebServiceDescriptionService getWebServiceDescriptionService() throws SuppressedSQLException {
		// The service is created lazily on first use. Its SQLException is rethrown wrapped,
		// without a rollback.
		if(webServiceDescriptions == null){
			try {
				webServiceDescriptions = new WebServices(this);
			} catch (SQLException e) {
				throw SuppressedSQLException.withoutRollback(e);
			}
		}
		return webServiceDescriptions;
	}

	public SlideStoreService getSlideStoreService() {
		return slideStoreService;
	}
}
