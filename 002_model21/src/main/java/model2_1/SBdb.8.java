package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.TreeMap;
import javax.swing.JComboBox;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;

public class SBdb extends SBObservable implements Observer {

	Userdef user=null;
	Lithdesc lithdesc=null;
    // <editor-fold defaultstate="collapsed" desc=" IGD schemes ">

    /**
     * Cached chronostratigraphic schemes
     */
    private HashMap<Integer, IGDScheme> chronoSchemes = null;

    /**
     * Cached lithostratigraphic schemes
     */
    private HashMap<Integer, IGDScheme> lstratSchemes = null;

    /**
     * Cached biostratigraphic schemes
     */
    private HashMap<Integer, IGDScheme> biozoneSchemes = null;

    /**
     * Cached sequence stratigraphic schemes
     */
    private HashMap<Integer, IGDScheme> sequenceSchemes = null;

    /**
     * Cached magnetostratigraphic schemes
     */
    private HashMap<Integer, IGDScheme> magnetoSchemes = null;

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

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" user info ">
    private TreeMap<Integer, Userdef> users = null;
    LinkedList<Integer> userIDs = new LinkedList<Integer>();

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

    // </editor-fold>
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final model2_1.WellManager wells;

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
}
