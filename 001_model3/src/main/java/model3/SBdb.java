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
    List wellMasterFields = new ArrayList<>();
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
}
