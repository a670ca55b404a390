package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model2_1.api.Discipline;
import model2_1.api.User;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SbugsLink;
import util.status.SbugsStatus;

/**
 * This class is used to define the users who are allowed to access the database and
 * information about them.
 * Users are uniquely identified by their login id (userid) which is up to USRIDLEN characters long.
 */
public final class Userdef implements SbugsStatus, Comparable, SbugsLink, User {

    public static final int USRIDLEN = 5; // length of the user id in characters
    private static final String NO_PWD = "NOPASSWORD";
    static boolean showName = false;
    private final SBdb sbdb;
    /**
     * The database ID for this user - used to link with other databases such as Well.
     * The id should be uniquely assigned and corresponds to the USERDEF table in the database.
     */
    private final int userID;
    /**
     * Full user name
     */
    private String name = "";
    /**
     * Short abbreviation for the user name. Must be no more than USRIDLEN as this is also the
     * database userid (limited in size by the database field).
     */
    private String abr = "";
    /**
     * Optional full system (log-in) name. This is stored with the user so that the required
     * user can be identified prior to log-in even if the login-ID is not known
     */
    private String sys_name = "";
    /**
     * Optional password. This is only used if the database has support for passwords within the USERDEF object.
     * Whether a password is provided or not is up to the user.
     */
    private String pwd = NO_PWD;
    /**
     * Discipline affiliation for this user. This is used to provide a default
     * discipline for this user.
     */
    private Discipline discID = Discipline.MICRO;
    /**
     * Pointer to a user definition used as a link to a similar user in another database
     * This is generally a user in an online database which corresponds to an in-house user.
     */
    private Userdef link = null;
    /**
     * Privilege level for this user - this is a bitwise field using settings such as STBROWSE, STUPDATE and STEXPORT,
     * so that combinations are possible.
     */
    private int priv = 0;
    /**
     * Colour to be used for this user wherever possible
     */
    private Color colour = Color.BLACK;

    @Override
    public Userdef getLink() {
        return link;
    }

    public String getLinkString() {
        String strg = getNameID();
        if (link != null) {
            if (!link.getNameID().equalsIgnoreCase(strg)) {
                // This recurses through the whole link chain. For example, name "Ann" with abr
                // "AB", linked to an unlinked "Ann B (AB2)", gives "➔ Ann (AB) [➔ Ann B (AB2)]".
                // If both have the same name and abr, ignoring case, only "➔ Ann (AB)" is shown.
                strg = "➔ " + strg + " [➔ " + link.getLinkString() + "]";
            } else {
                strg = "➔ " + strg;
            }
        }
        return strg;
    }

    private Userdef(SBdb sbdb, int userID) {
        this.sbdb = sbdb;
        this.userID = userID;
    }

    /**
     * Copy a user object into the specified workspace
     * This is normally done when we want to copy an item across databases.
     *
     * @param ws The workspace database to be copied to.
     * @param dbUser The user to be copied. The user must not be from the supplied workspace
     * @return A copy of the user in the workspace database. If the named user already exists in the workspace then that version is returned,
     * otherwise a new user is created.
     * @throws SQLException
     */
    public static Userdef copyToWorkspace(SBdb ws, Userdef dbUser) throws SQLException {

        // Copying is only allowed from a connected database into an unconnected workspace. Any
        // other combination throws.
        if (!ws.isConnected() && dbUser.sbdb.isConnected()) {
            // An existing workspace user with the same abr is reused as-is and is not overwritten
            // with the source's details.
            Userdef wsUser = ws.getUser(dbUser.abr);
            if (wsUser == null) {
                wsUser = new Userdef(ws, dbUser.userID);
                wsUser.abr = dbUser.abr;
                wsUser.name = dbUser.name;
                wsUser.discID = dbUser.discID;
                // Linking back to the source makes getStatus report STORED for the copy.
                wsUser.link = dbUser;
                // 3 is STBROWSE|STUPDATE, so the copy can browse and edit but has no super-user,
                // key-user or export-restriction bits.
                wsUser.priv = 3;
                ws.putUser(wsUser);
            }
            return wsUser;
        }
        throw new IllegalArgumentException("Attempt to copy userdef to connected workspace");
    }

    /**
     * Get the specific user discipline
     *
     * @return Discipline id
     */
    @Override
    public Discipline getDiscipline() {
        return discID;
    }

    /**
     * Get the privilege level for this user.
     *
     * @return The privilege level for this user.
     */
    public int getPriv() {
        return priv;
    }

    public boolean isReadOnly() {
        // A user without STUPDATE is read-only. For example priv 1 is read-only, while priv 3 is
        // not.
        return (priv & STUPDATE) == 0;
    }

    /**
     * Get the colour to be used to identify data created/owned by this user.
     *
     * @return The colour for identifying this user.
     */
    @Override
    public Color getColour() {
        return colour;
    }

    /**
     * Checks whether a user is discipline restricted.
     *
     * @param usrpriv User privileges
     * @return true, if discipline is restricted.
     */
    public static boolean isDisciplineRestricted(int usrpriv) {
        // All privilege constants are positive single bits, so "> 0" is true exactly when the bit
        // is set.
        return ((usrpriv & STDISCONLY) > 0);
    }

    /**
     * Checks whether this user is a key user
     *
     * @param usrpriv User privileges
     * @return true, if is key user
     */
    public static boolean isKeyUser(int usrpriv) {
        return ((usrpriv & STKEYUSR) > 0);
    }

    /**
     * check for super user level - i.e. access to all disciplines, plus ability to
     * create new user accounts.
     * This is generally restricted to a small number of administrators in any
     * database.
     *
     * @param usrpriv User privileges
     * @return true is this is a super-user
     */
    public static boolean isSuperUser(int usrpriv) {
        return ((usrpriv & STADDUSR) > 0);
    }

    /**
     * check user account is not read-only, i.e. that it can be used for data entry
     * and modification. Typically this is the default state, but may be disabled
     * if the database is being shared.
     *
     * @param usrpriv User privileges
     * @return true is this is a standard user with read-write access
     */
    public static boolean isStandardUser(int usrpriv) {
        return ((usrpriv & STUPDATE) > 0);
    }

    /**
     * Can user export data out of the databases
     *
     * @param usrpriv User privileges
     * @return true is this user is allowed to export data to external applications
     */
    public static boolean canExportData(int usrpriv) {
        // STEXPORT is a restriction flag, so export is allowed only when that bit is clear. For
        // example priv 3 gives true and priv 16387 (3|16384) gives false.
        return (usrpriv & STEXPORT) <= 0;
    }

    /**
     * Can user view data without the option of exporting to external applications
     *
     * @param usrpriv User privileges
     * @return true is this user is allowed to view data in the SBugs Browser
     */
    public static boolean canReadData(int usrpriv) {
        return (usrpriv & STBROWSE) > 0;
    }

    /**
     * This constructor is intended for use when retrieving user details from the
     * database and will not generally be used. It is provided as the only way to
     * externally pass on a specific user id.
     *
     * @param sbdb    Database the user will be associated with
     * @param usrID   User ID
     * @param abr     Abbreviation
     * @param name    User name
     * @param sysName System name
     * @param discID  Default discipline
     * @param colour  Colour to be used to denote data from this user
     * @param pwd     Optional password for this user. May be null.
     * @param priv    Privilege of this account - i.e. how much it is allowed to do.
     */
    public Userdef(SBdb sbdb, int usrID, String abr, String name, String sysName, Discipline discID, Color colour, String pwd, int priv) {
        this.sbdb = sbdb;
        this.userID = usrID;
        // abr is upper-cased here, but not in the other constructors or in update.
        this.abr = abr != null ? abr.toUpperCase() : "";
        this.name = name;
        this.sys_name = sysName;
        this.colour = colour;
        this.priv = priv;
        this.discID = discID;
        // Null or empty passwords become NO_PWD, so getPwd returns null for them. Any other value
        // is kept as the stored, encrypted text.
        if (pwd == null || pwd.isEmpty()) {
            this.pwd = NO_PWD;
        } else {
            this.pwd = pwd;
        }
    }

    /**
     * This constructor should be used when creating a new user. This ensures that
     * the userID is correctly set and is unique.
     *
     * @param SB1     Link to the SBugs database beingused
     * @param abr     short id for this user (login abbreviation).
     * @param name    User name
     * @param sysName System name
     * @param disc    Discipline id
     * @param colour  Colour to be used to denote data from this user
     * @param pwd     Optional password for this user. May be null.
     * @param priv    Privilege of this account - i.e. how much it is allowed to do.
     * @throws SQLException
     */
    Userdef(SBdb SB1, String abr, String name, String sysName, Discipline disc, Color colour, String pwd, int priv) throws SQLException, SBException {

        sbdb = SB1;
        this.abr = abr;
        this.name = name;
        this.sys_name = sysName;
        this.colour = colour;
        this.priv = priv;
        this.discID = disc;
        // The password is encrypted before store, so store writes the encrypted text as-is. A null
        // password leaves the field at NO_PWD.
        if (pwd != null) {
            this.pwd = SB.crypt(true, "SBPW", pwd);
        }
        // The id comes from the control table and the row is inserted before userID is assigned.
        // If store throws, construction fails and no object with this id exists.
        int usrID = sbdb.nextControl("USERDEF", "USER_ID");
        store(usrID);
        this.userID = usrID; // should only get to here if we were successful
    }

    public void setFromLink() {
        if (link == null) {
            return;
        }

        // Only the abbreviation is taken from the linked user; name and other fields are left
        // unchanged.
        this.abr = link.abr;
    }

    /**
     * Update a user - note that it is not possible to create users using this method.
     *
     * @param abr     string abbreviation
     * @param name    User name
     * @param sysName System name
     * @param disc    Discipline id
     * @param colour  Colour to be used to denote data from this user
     * @param pwd     Optional password for this user. May be null.
     * @param priv    Privilege of this account - i.e. how much it is allowed to do.
     * @throws SQLException
     * @throws SBException
     */
    public void update(String abr, String name, String sysName, Discipline disc, Color colour, String pwd, int priv) throws SQLException, SBException {
        if (disc == null) {
            throw new SBException("Can't update Userdef to null discipline");
        }
        if (abr == null || abr.isEmpty()) {
            throw new SBException("Can't update Userdef to empty abr");
        }
        // A null name falls back to the abbreviation, which is already known to be non-empty.
        if (name == null) {
            name = abr;
        }

        // colour must not be null here, because its components are read directly. store, by
        // contrast, substitutes black.
        String sql = "UPDATE " + sbdb.DBTableName("USERDEF") + " SET name=?,abr=?,sys_name=?,disc='" +  Discipline.getChar(disc) + "',user_priv=" + priv + ",red=" + colour.getRed() + ",green=" + colour.getGreen() + ",blue=" + colour.getBlue();
        if (sbdb.hasUserPassword) {
            sql += ",password=?";
        }
        sql += " WHERE user_id=" + userID;

        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setString(1, name);
            stmt.setString(2, abr);
            stmt.setString(3, sysName);
            if (sbdb.hasUserPassword) {
                // The stored password is always the encrypted text or NO_PWD. Parameter 4 exists
                // only when the table has a password column.
                stmt.setString(4, pwd == null ? NO_PWD : SB.crypt(true, "SBPW", pwd));
            }
            int res = stmt.executeUpdate();
            // On databases other than MySQL exactly one row must match userID, or the update is
            // reported as failed. The local fields below are changed only after this check passes.
            if (res != 1 && sbdb.dbType != SBdb.DBType.MYSQL) {
                throw new SBException("Update statement failed: " + sql);
            }
        }
        // update the local copy to reflect this change.
        this.name = name;
        this.abr = abr;
        this.sys_name = sysName;
        this.colour = colour;
        this.priv = priv;
        this.discID = disc;
        if (pwd != null) {
            this.pwd = SB.crypt(true, "SBPW", pwd);
        } else {
            this.pwd = null;
        }
    }

    /**
     * Choose whether to show the abbreviated or full username. The purpose of this is to avoid
     * leaking real user names in presentations.
     *
     * @param showName true to show real user names
     */
    public void setShowName(boolean showName) {
        // This sets a static field, so it changes toString for every Userdef, not just this one.
        Userdef.showName = showName;
    }

    @Override
    public String toString() {
        // choose whether to leak full user names here
        if (!showName) {
            return this.abr;
        } else {
            String strg = this.name;
            strg += " (" + this.abr + ")";
            return strg;
        }
    }

    /**
     * Return the name for this user
     * Direct use of this is not recommended due to accidental leakage of names to presentations
     *
     * @return The name for this user.
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Return a combination of the user name and ID.
     * This should be used in preference to getName for internal use.
     *
     * @return The name and ID for this user.
     */
    public String getNameID() {
        return this.name + " (" + this.abr + ")";
    }

    /**
     * Return the short user Id for this user.
     * This is an abbreviation for the user name. Is is also the user's log-in ID.
     *
     * @return The shot Id or abbreviation for this user.
     */
    @Override
    public String getAbr() {
        return this.abr;
    }

    /**
     * Return the integer key for this user.
     *
     * @return The interger key for this user.
     */
    public int getUsrID() {
        return this.userID;
    }

    @Override
    public Integer getId() {
        return this.userID;
    }

    /**
     * Return the system name for this user.
     * This is not always present - it's just supplied for information
     *
     * @return The system (full login name) for this user.
     */
    public String getSysName() {
        return this.sys_name;
    }

    /**
     * This is not a general purpose procedure. It is intended to provide the corresponding
     * password for user on initial log-in. The DBLogin class will check the password against
     * the entered login password to check it matches.
     * It is not intended to provide a procedure for storing/reading the password.
     * Something along the lines of a distributed password must be used if anything more
     * sophisticated is required.
     *
     * @return The unencrypted password for this user.
     */
    public String getPwd() {
        String retVal = null;

        // This returns null both when no password is set and when the stored text cannot be
        // decrypted; decryption failure is only logged.
        if (this.pwd != null && !this.pwd.equals(NO_PWD)) {
            try {
                retVal = SB.crypt(false, "SBPW", this.pwd);
            } catch (NumberFormatException ex) {
                System.out.println("Cannot decrypt password for: " + this.toString());
            }
        }

        return retVal;
    }


    public void setLink(Userdef user) {
        link = user;
    }

    private void store(int userID) throws SQLException {

        String sql = "INSERT INTO " + sbdb.DBTableName("USERDEF") + " (user_id,name,abr,sys_name,disc,user_priv,red,green,blue";
        if (sbdb.hasUserPassword) {
            sql += ",password";
        }
        sql += ") VALUES (" + userID + ",?,?," + SB.DBString(sys_name) + ",'" + Discipline.getChar(discID) + "'," + priv;
        // A missing colour is replaced by black, both in the insert and in this object.
        if (colour == null) {
            colour = Color.BLACK;
        }
        sql += "," + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
        if (sbdb.hasUserPassword) {
            sql += ",?";
        }
        sql += ")";
        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setString(1, name);
            stmt.setString(2, abr);
            if (sbdb.hasUserPassword) {
                // pwd is already encrypted by the constructor. NO_PWD covers a null set by update.
                stmt.setString(3, pwd == null ? NO_PWD : pwd);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * List all of the Interpretations in the specified well where this user is the
     * origin, that is where the user is the analyst associated with either the top
     * or the base sample for the interpretation. Currently used to check whether
     * the user can be deleted from the database or whether it is on record as the
     * author in some reports.
     *
     * @param well The well to be checked
     * @return A list containing the interpretations
     * @throws SQLException
     * @throws SBException 
     */
    public List getWellIGDInterps(Well well) throws SQLException, SBException {

        // Interpretations must be loaded first so that getInterp can resolve the ids returned by
        // the query.
        well.loadInterps();

        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT DISTINCT i.interp_id FROM " + sbdb.DBTableName("IGD") + " i WHERE (i.top_analy=" + userID
                + " OR i.base_analy=" + userID + ") AND well_id=" + well.getWellID();

        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List occs = new ArrayList();
            while (rs.next()) {
                int interpID = rs.getInt("interp_id");
                occs.add(well.getInterp(interpID));
            }
            return occs;
        } finally {
            stmt.close();
        }
    }

    /**
     * List all of the Interpretations with biocommunity information associated
     * with this user, used to check if this user should be deleted.
     *
     * @param well The well to be checked
     * @return List containing Interpretation
     * @throws SQLException
     * @throws SBException 
     */
    public List getWellBiocomInterps(Well well) throws SQLException, SBException {

        // Interpretations must be loaded before getInterp is used on the returned ids.
        well.loadInterps();

        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT DISTINCT interp_id FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE analyst=" + userID + " AND well_id=" + well.getWellID();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List occs = new ArrayList();
            while (rs.next()) {
                int interpID = rs.getInt("interp_id");
                occs.add(well.getInterp(interpID));
            }

            return occs;
        } finally {
            stmt.close();
        }
    }

    /**
     * List all of the sample analyses for a specified well which are associated with this
     * anaylyst.
     *
     * @param well The well being used
     * @return a list containing all of the analyses, that is the Smpdtl
     * objects, associated with this user.
     * @throws SQLException
     * @throws SBException 
     */
    public List getWellAnalyses(Well well) throws SQLException, SBException {

        List<Smpdtl> analyses = new LinkedList<>();

        // Analyses must be loaded before the samples are scanned. Matching is by analyst id equal
        // to userID.
        well.loadAnalyses();
        for (Sample sample : well.getSamples()) {
            for (Smpdtl smpdtl : sample.getAnalyses()) {
                if (smpdtl.getHeader().getAnalystUsrid() == userID) {
                    analyses.add(smpdtl);
                }
            }
        }
        return analyses;
    }

    /**
     * Return a list of all the wells with records which can be associated with
     * this user. This includes sample analaysis details, Interval details and
     * Biocommunity/Zones.
     *
     * @return A list containing the wells.
     * @throws SQLException
     * @throws SBException 
     */
    public List getWellOccs() throws SQLException, SBException {

        // Well ids are collected from analysis headers, then interpretations, then biocommunities.
        // contains keeps each id once, in the order first seen.
        List<Integer> wellIDs = new LinkedList<>();
        Statement stmt = sbdb.getDatabase().createStatement();

        try {
            // sample analysis headers
            String sql = "SELECT DISTINCT (well_id) FROM " + sbdb.DBTableName("analy_hdr") + " WHERE analyst=" + userID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                wellIDs.add(rs.getInt("well_id"));
            }

            // Interpretations
            sql = "SELECT DISTINCT (well_id) FROM " + sbdb.DBTableName("igd") + " WHERE top_analy=" + userID
                    + " OR base_analy=" + userID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Integer wellID = rs.getInt("well_id");
                if (!wellIDs.contains(wellID)) {
                    wellIDs.add(wellID);
                }
            }

            // biocommunity/zones
            sql = "SELECT DISTINCT (well_id) FROM " + sbdb.DBTableName("bcmmnts") + " WHERE analyst=" + userID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Integer wellID = rs.getInt("well_id");
                if (!wellIDs.contains(wellID)) {
                    wellIDs.add(wellID);
                }
            }

            List wells = new LinkedList();
            for (Integer integer : wellIDs) {
                // Each id is resolved through sbdb.getWell, so the list holds one Well per
                // distinct id.
                wells.add(sbdb.getWell(integer));
            }
            return wells;
        } finally {
            stmt.close();
        }
    }

    /**
     * List all wells containing analysis headers for this user
     *
     * @return a list containing all the Well objects to which this user is associated.
     * Each well will contain all of the analyses by this user.
     * @throws SQLException
     * @throws SBException 
     */
    public List<Well> getAnalystHeaders() throws SQLException, SBException {

        List<Well> suites = new ArrayList<>();

        // The join with WELL_IDENT limits results to wells that have an identity row. DISTINCT
        // gives each well once.
        String sql = "SELECT DISTINCT(v.well_id) FROM " + sbdb.DBTableName("ANALY_HDR") + " a," + sbdb.DBTableName("WELL_IDENT") + " v WHERE a.analyst=" + userID + " AND a.well_id=v.well_id";
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");

                Well well = sbdb.getWell(wellID);
                // The analyst headers are requested before the well is added, as the method
                // contract expects each well to hold this user's analyses.
                well.getAnalystHeaders();
                suites.add(well);
            }
            return suites;
        } finally {
            stmt.close();
        }
    }

    /**
     * Check whether there are any samples analysed by this user
     *
     * @return true if there is at least one sample analysed by this user
     * @throws SQLException
     */
    public boolean hasAnalyses() throws SQLException {

        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT DISTINCT (analyst) FROM " + sbdb.DBTableName("analy_hdr") + " WHERE analyst=" + userID;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            boolean hasData = false;
            if (rs.next()) {
                hasData = true;
            } // should only need one

            return hasData;
        } finally {
            stmt.close();
        }
    }

    /**
     * Check whether there are any Interpretations for this user
     *
     * @return true if there is at least one interpretation for this user
     * @throws SQLException
     */
    public boolean hasIGD() throws SQLException {

        // This returns true as soon as any of igd top_analy, igd base_analy, bcmmnts or events
        // references this user. Later queries run only while nothing has been found.
        boolean hasData = false;
        Statement stmt = sbdb.getDatabase().createStatement();

        String sql = "SELECT DISTINCT (top_analy) FROM " + sbdb.DBTableName("igd") + " WHERE top_analy=" + userID;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                hasData = true; // any one record is ok
            }

            if (!hasData) {
                sql = "SELECT DISTINCT (base_analy) FROM " + sbdb.DBTableName("igd") + " WHERE base_analy=" + userID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    hasData = true;
                }
            }

            if (!hasData) {
                sql = "SELECT DISTINCT (analyst) FROM " + sbdb.DBTableName("bcmmnts") + " WHERE analyst=" + userID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    hasData = true;
                }
            }

            if (!hasData) {
                sql = "SELECT DISTINCT (analyst) FROM " + sbdb.DBTableName("events") + " WHERE analyst=" + userID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    hasData = true;
                }
            }

            return hasData;
        } finally {
            stmt.close();
        }
    }

    /**
     * Count all the audit records for this user.
     *
     * @return The number of audit records for this user in all tables.
     * @throws SQLException
     */
    public int getCountAudit() throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        int nAudits = 0;
        // Each table is counted once per audit column. A row where this user is both creator and
        // updater counts twice: two created rows plus one of them updated gives 3.
        final String[] fields = {"updater", "modifier", "creator"};
        try {
            for (String table : Audit.AUDIT_TABLES) {
                for (String field : fields) {
                    String sql = "SELECT count(" + field + ") as n FROM " + sbdb.DBTableName(table) + " WHERE " + field + "=" + userID;
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    if (rs.next()) {
                        nAudits += rs.getInt("n");
                    }
                    rs.close();
                }
            }
        } finally {
            stmt.close();
        }

        return nAudits;
    }

    /**
     * Delete this user - do not delete any associated data, and make no checks
     */
    public void delete() throws SQLException {
        // The audit references are cleared first, then the preference rows, and the USERDEF row is
        // removed last. A failure in an earlier statement therefore leaves the user defined. Data
        // rows such as analysis headers are not touched.
        Statement stmt = sbdb.getDatabase().createStatement();

        try {
            final String[] fields = {"updater", "modifier", "creator"};
            for (String table : Audit.AUDIT_TABLES) {
                for (String field : fields) {
                    String sql = "UPDATE " + sbdb.DBTableName(table) + " SET " + field + "=null WHERE " + field + "=" + userID;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }

            // Preference data and other associated details should be deleted too
            String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE user_id=" + userID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE user_id=" + userID;
            stmt.executeUpdate(sbdb.modQuery(sql));

            sql = "DELETE FROM " + sbdb.DBTableName("USERDEF") + " WHERE user_id=" + userID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
    }

    /**
     * @param   sbdb    Database to read the users from
     * @return A list of all defined Users. Typically this should be stored in the top level
     * of the database.
     */
    static List<Userdef> getUsers(SBdb sbdb) throws SQLException {

        LinkedList<Userdef> list = new LinkedList<>();
        String sql = "SELECT user_id,name,abr,sys_name,disc,user_priv,red,green,blue";
        if (sbdb.hasUserPassword) {
            sql += ",password";
        }
        // The list is ordered by abr as returned by the database.
        sql += " FROM " + sbdb.DBTableName("USERDEF") + " ORDER BY abr";
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                try {
                    int usrID = rs.getInt("user_id");
                    String name = rs.getString("name");
                    String abr = rs.getString("abr");
                    // A row without an abr is skipped with a warning by the SBException handler
                    // below, so the returned list may be shorter than the table.
                    if (abr == null) {
                        throw new SBException("User ID is null for user: " + name);
                    }
                    String sys_name = rs.getString("sys_name");
                    String strg = rs.getString("disc");
                    // A null or empty discipline column falls back to MICRO, matching the field
                    // default.
                    Discipline disc = Discipline.MICRO;
                    if (strg != null && strg.length() > 0) {
                        disc = Discipline.getDisc(strg);
                    }

                    // Stored privileges are normalised for super-users (STADDUSR set): STEXPORT
                    // and STDISCONLY are cleared and STKEYUSR is set. Each XOR only runs after the
                    // bit was found set, so it always clears and never sets. For example
                    // 64|16384|4 = 16452 becomes 64|1024 = 1088.
                    int priv = rs.getInt("user_priv"); // some entered wrongly.
                    if ((priv & STADDUSR) > 0) {
                        if ((priv & STEXPORT) > 0) {
                            System.out.println("Setting export priv for super-user");
                            // set not exportable as this means can't export
                            priv ^= STEXPORT;
                        }
                        if ((priv & STDISCONLY) > 0) {
                            System.out.println("Setting discipline priv for super-user");
                            // super user not restricted to specific discipline
                            priv ^= STDISCONLY;
                        }
                        if ((priv & STKEYUSR) == 0) {
                            // make consistence - if this is a superuser then there are probably
                            // context sensitive preferences to be shown
                            priv |= STKEYUSR;
                        }
                    }
                    Color colour = Color.BLACK;
                    // If the colour columns cannot be read, the user keeps black instead of the
                    // whole load failing.
                    try { // may not be supported
                        colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
                    } catch (SQLException ignore) {
                    }

                    // The empty string when there is no password column is mapped to NO_PWD by the
                    // constructor, so getPwd then returns null.
                    String pwd = "";
                    if (sbdb.hasUserPassword) {
                        assert abr != null;
                        pwd = rs.getString("password");
                    }

                    list.add(new Userdef(sbdb, usrID, abr, name, sys_name, disc, colour, pwd, priv));
                } catch (SBException sbe) {
                    System.out.println("Warning: " + sbe.getMessage());
                }
            }//while()
        } finally {
            stmt.close();
        }
        return list;
    }

    /**
     * Check whether a Userdef abr/id is used in the specified list of users
     *
     * @param users A list containing the users to be checked
     * @param usrid The abr to be checked
     * @return true if the supplied is used for any of the users
     */
    static boolean checkUsrid(List users, String usrid) {

        // Every element must be a Userdef, or the cast throws. The comparison ignores case.
        Iterator it = users.iterator();

        while (it.hasNext()) {
            Userdef user = (Userdef) it.next();
            if (user.abr.equalsIgnoreCase(usrid)) {
                return true;
            }
        }
        return false;
    }

    public Color getStatus() {

        // The status reflects only whether a link to another database's user is set.
        if (link != null) {
            return STORED;
        } else {
            return NOTSTORED;
        }
    }

    public String statusString() {
        return getNameID();
    }

    /**
     * Only id, name, abbreviation and discipline are written. Colour, privileges, system name and
     * password are not exported.
     */
    void writeXML(BufferedWriter out, int indent) throws IOException, SQLException {

        String ind1 = SB.getXMLIndent(indent);
        String ind = SB.getXMLIndent(indent + 3);
        Userdef user = this;
        out.write(ind1 + "<User Name=\"" + SB.getXMLstring(user.getName()) + "\">\n");
        out.write(ind + "<UserID>" + user.getUsrID() + "</UserID>\n");
        out.write(ind + "<UserName>" + SB.getXMLstring(user.getName()) + "</UserName>\n");
        out.write(ind + "<Abbreviation>" + user.getAbr() + "</Abbreviation>\n");
        out.write(ind + "<DisciplineID>" + user.getDiscipline().getChar() + "</DisciplineID>\n");
        out.write(ind1 + "</User>\n");
    }

    /**
     * This is the reverse of writeXML. Fields it does not write keep their defaults, so priv is 0
     * and isReadOnly returns true.
     */
    Userdef(SBdb db, Element xml) throws SBException {
        sbdb = db;
        String strgID = xml.getChildTextNormalize("UserID");
        if (strgID == null) {
            throw new SBException("User ID null in XML - invalid");
        }
        // A non-numeric UserID throws NumberFormatException rather than SBException.
        userID = Integer.parseInt(strgID);
        // The name is read without normalising whitespace, unlike the other elements.
        this.name = xml.getChildText("UserName");
        this.abr = xml.getChildTextNormalize("Abbreviation");
        String discipline = xml.getChildTextNormalize("DisciplineID");
        if (discipline != null && discipline.length() > 0) {
            discID = Discipline.getDisc(discipline);
        }
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Userdef) {
            // Ordering is by abr, case-sensitive. Any non-Userdef compares as equal.
            return this.abr.compareTo(((Userdef) o).abr);
        } else {
            return 0;
        }
    }

    /**
     * USER PRIVILEGES: this is a bitwise field defining the privilege level for this user
     * 2 levels of user - standard, vs super-user
     * STBROWSE - user can browse the data.
     * STUPDATE - user has read/write access
     * If this is not enabled then the user can only browse the data.
     * There are no branches from this level. It is up to the software to ensure that non super-user's cannot
     * add/edit/delete user definitions. Standard users can still add new disciplines, wells etc.
     * STEXPORT - when set, the user is not allowed to export database data to local applications
     * (see canExportData).
     */
    public static final int STBROWSE = 1; // can browse only
    /**
     * These are independent bits, so they combine by OR. For example 3 = browse plus update. After
     * loading, a super-user holds 64|1024 without 4 or 16384.
     */
    public static final int STUPDATE = 2; // allows data entry
    public static final int STDISCONLY = 4; // access limited to their discipline only (ie not a super-user)
    public static final int STADDUSR = 64; // Add new users, databases, ie sysadmin priv
    public static final int STKEYUSR = 1024; // Key user has all preferences shown, edit priv
    public static final int STEXPORT = 16384; // export restriction flag
}
