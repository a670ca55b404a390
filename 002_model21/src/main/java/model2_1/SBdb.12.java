package model2_1;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TreeMap;
import javax.swing.JTable;

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.exception.SqlCache;

/**
 * <p>
 * SBdb is the access manager for an SB database: it holds the JDBC
 * connection, translates queries between SQL dialects and manages users,
 * synonymy schemes and age curves.
 */
public class SBdb extends SBObservable implements Observer {
    /* Database connection fields */

    private Connection connection = null;
    private Connection connection2 = null;
    private DatabaseMetaData meta = null;
    private String tablePrefix = "";
    DBType dbType;
    Userdef user = null;
    private boolean needsPassword = true;

    public static final String[] discNounString;
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;
    private HashMap<Integer, Overlay> overlays = null;
    private HashMap<Integer, TxGroup> txGroups = null;
    private HashMap<Integer, SynonymScheme> synSch = null;
    private TreeMap<Integer, Userdef> users = null;
    List<AgeCurve> ageCurves = null;

    /**
     * Type of JDBC connection
     */
    public enum DBType {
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
        
        
        public int getRegType() {
            return regType;
        }
        
        
        public String getName() {
            return name;
        }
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
                        || !userPassword.equalsIgnoreCase(password))) {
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


}
