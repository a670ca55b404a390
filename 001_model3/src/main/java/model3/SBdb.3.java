package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.ws.SBdm;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {

    private static final Logger LOGGER = Logger.getLogger(SBdb.class.getName());

    private ConnectionManager connectionManager;

    HashMap<Integer, String> sipmDicts = null;

    private NextControl nextControl;

    private boolean auditTrail = true;

    boolean allowMultipleEnvSchemes = false;

    boolean allowCountryCase = false;

    boolean showArchivedSchemes = false;

    private final EventDictionary events;

    private HashMap<Integer, Overlay> overlays = null;

    private HashMap<String, LogDef> logDef;

    private TreeMap<Integer, TxGroupSet> sets = null;

    private HashMap<Integer, TxGroup> txGroups = null;

    private SynSch synSch;

    private TreeMap<Integer, Userdef> users = null;

    private HashMap<Integer, CompositeStandard> compositeStandards = null;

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
            scheme = new IGDScheme(this, igdType, name, comments, Discipline.getDisc(discID), (igdType == 10) ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);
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

}
