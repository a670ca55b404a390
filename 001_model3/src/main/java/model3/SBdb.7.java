package model3;
import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.db.SBTables;
import com.valdetix.model3.image.ImageRecordService;
import com.valdetix.model3.image.ImageRecordServiceDbImpl;
import com.valdetix.model3.image.ImageRecordServiceImpl;
import com.valdetix.model3.image.TaxonImageService;
import com.valdetix.model3.image.TaxonImageServiceDbImpl;
import com.valdetix.model3.image.TaxonImageServiceImpl;
import com.valdetix.model3.scheme.StratigraphicUnit;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.slidestore.SlideStoreService;
import com.valdetix.model3.slidestore.SlideStoreServiceDbImpl;
import com.valdetix.model3.user.User;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.SpeciesTypeService;
import com.valdetix.model3.well.analysis.SpeciesTypeServiceDbImpl;
import com.valdetix.model3.well.analysis.SpeciesTypeServiceImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceDbImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl;
import com.valdetix.model3.ws.SBdm;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.swing.JComboBox;

import model3.exception.SuppressedSQLException;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;

public class SBdb extends SBObservable implements SBdm, Observer,
    ConnectionProvider, UserService,
    StratigraphicUnitService {
    Userdef user = null;
    Lithdesc lithdesc = null;
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;


    private final SpeciesTypeService speciesTypeService;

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
                    // Unlike the loop above, a parent that cannot be found is stored here as a
                    // null value.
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

    private HashMap<Integer, TxGroup> txGroups = null;
    private TreeMap<Integer, Userdef> users = null;
    private HashMap<Integer, IGDScheme> chronoSchemes = null;
    private HashMap<Integer, IGDScheme> lstratSchemes = null;
    private HashMap<Integer, IGDScheme> sequenceSchemes = null;

    private HashMap<Integer, IGDScheme> biozoneSchemes = null;
    private HashMap<Integer, IGDScheme> magnetoSchemes = null;
    private final ImageRecordService imageRecordService;
    private final TaxonImageService taxonImageService;

    private AbundanceSchemeService abundanceSchemeService;

    LinkedList<Integer> userIDs = new LinkedList<>();

    private final SlideStoreService slideStoreService;


    /**
     * Only the caches that are already loaded are refreshed. The type codes are 3 for chrono, 2
     * for lithostratigraphic, 4 for biozone and 10 for sequence schemes. Magneto schemes are not
     * refreshed here.
     */
    private void refreshIGDSchemes(Connection conn) throws SQLException, SBException {
        if (chronoSchemes != null)
            refreshIGDSchemes(conn, 3, chronoSchemes);
        if (lstratSchemes != null)
            refreshIGDSchemes(conn, 2, lstratSchemes);
        if (biozoneSchemes != null)
            refreshIGDSchemes(conn, 4, biozoneSchemes);
        if (sequenceSchemes != null)
            refreshIGDSchemes(conn, 10, sequenceSchemes);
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
            List list = IGDScheme.getSchemes(this, 3);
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
            List list = IGDScheme.getSchemes(this, 2);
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
            List list = IGDScheme.getSchemes(this, 4);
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
            List list = IGDScheme.getSchemes(this, 10);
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
            List<IGDScheme> list = IGDScheme.getSchemes(this, 26);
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
        return Collections.EMPTY_LIST;
    }


    public Userdef getUser(int userID) throws SQLException {
        if (this.users == null)
            getUsers();
        return (Userdef) this.users.get(userID);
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
            if (((Userdef) u).getAbr().equalsIgnoreCase(userAbr))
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
            .createStatement(ResultSet.TYPE_FORWARD_ONLY,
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

}
