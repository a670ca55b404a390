package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.audit.AuditImpl;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.taxon.Qualifier;
import com.valdetix.model3.taxon.SearchMode;
import com.valdetix.model3.taxon.TaxonQual;
import com.valdetix.util.process.ProgressMonitor;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import model3.taxa.GenusListener;
import model3.taxa.GenusUpdatePublisher;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.status.SbugsStatus;

public class Genus implements Comparable<Genus>, SortEntry, SbugsLink, SbugsStatus, Category.CategoryListener {
    private final com.valdetix.model3.taxon.Genus genus;
    private Genus link;

    /**
     * Publisher used to notify registered listeners when the Genus is updated
     */
    private final GenusUpdatePublisher updatePublisher = new GenusUpdatePublisher(this);
    public void registerListener (GenusListener listener) {updatePublisher.registerListener(listener);}
    public void deleteListener (GenusListener listener) {updatePublisher.deleteListener(listener);}
    public void notifyListeners () { updatePublisher.notifyListeners(); }

    void setNotifySpeciesAdded (int specID) {updatePublisher.speciesAdded(specID);}
    void setNotifySpeciesRemoved (int specID) {updatePublisher.speciesRemoved(specID);}
    void setNotifyDeleted () {updatePublisher.setGenusDeleted();}

    /** Return the name part of <code>this</code>.
     *
     * @return the Genus name
     */
    public String getGenus() { return genus.getGenusName(); }

    /**
     * Return the subgenus
     *
     * @return The Genus subGenus.
     */
    public String getSubGenus() { return genus.getSubGenus(); }

    /** Return a copy of the Genus
     *
     * @return a copy of the Genus
     */
    public com.valdetix.model3.taxon.Genus getGenusCopy() { return com.valdetix.model3.taxon.Genus.copy(genus); }

    /** Return a copy of the Category of <code>this</code>.
     *
     * @return the Category, or null if none is set
     */
    public com.valdetix.model3.taxon.Category getCategory() {
        if (genus.getCategory () == null) {
            return null;
        } else {
            return com.valdetix.model3.taxon.Category.copy(genus.getCategory());
        }
    }

    /**
     * Return the CategoryMnemonic.
     *
     * @return the Category mnemonic, or "" if no category is set
     */
    public String getCategoryMnemonic() {
        if (genus.getCategory () == null) {
            return "";
        } else {
            return genus.getCategory().getMnemonic();
        }
    }

    /** Return q1 (pre-genus qualifier) for <code>this</code>.
     *
     * @return the calling genus's pre-genus qualifier
     */
    public Qualifier getQ1() { return genus.getQ1(); }

    /** Return q2 (post-genus qualifier) for <code>this</code>.
     *
     * @return the calling genus's post-genus qualifier
     */
    public Qualifier getQ2() { return genus.getQ2(); }

    /** Return q3 (pre-subgenus qualifier) for <code>this</code>.
     *
     * @return the calling genus's pre-subgenus qualifier
     */
    public Qualifier getQ3() { return genus.getQ3(); }

    /** Return q4 (post-subgenus qualifier) for <code>this</code>.
     *
     * @return the calling genus's post-subgenus qualifier
     */
    public Qualifier getQ4() { return genus.getQ4(); }

    /** Return the Discipline from <code>this</code>.
     *
     * @return the calling class's {@link Discipline}
     */
    Discipline getDisc() { return genus.getCategory().getDiscipline(); }

    /** Return the display colour of <code>this</code>.
     *
     * @return a {@link Color} used to identify the <code>this</code> {@link Genus}
     */
    public Color getColour() { return genus.getColour(); }

    /** Return the genus id of <code>this</code>.
     *
     * @return the genus table key value
     */
    public int getGenID() { return genus.getGenID(); }

    /** Return the audit <code>Updated</code> value.
     *
     * @return the time this Genus was last updated as a {@link Date}
     */
    Date getUpdated() { return Date.from(genus.getAudit().getUpdated()); }

    @Override
    public String toString () { return toString (false); }

    /** Return the name of the Genus as a string, optionally including the category.
     * @param includeCat true if the {@link Category} name is to be included in the reported string
     * @return the calling Genus's name in string format.
     */
    public String toString (boolean includeCat) {
        return toString (includeCat, null);
    }

    /** Returns <code>this</code> object's name as a string.
     *
     * @param includeCat indicates whether the Category name is to be  included in the returned data
     * @param italics italic formatting information, or <code>null</code>
     * @return the Genus name as a string
     */
    String toString (boolean includeCat, List<Integer> italics) { return genus.toString(includeCat, italics); }

    /** Return an attributed copy of <code>this</code> object's name.
     *
     * @param useItalics true if the genus name is displayed in italics
     * @param includeCat indicates whether the Category name is to be  included in the returned data
     * @return an {@link java.text.AttributedString} instance as described above
     */
    public AttributedString toAttributedString (boolean useItalics, boolean includeCat) {
        return genus.toAttributedString(useItalics, includeCat);
    }

    /** Sets link to point to the supplied Object.
     *
     * @param link the Genus object Link should point at.
     */
    public void setLink(Genus link) { this.link = link; }

    /** Return the link field of this Genus.
     *
     * @return a reference to the Link object for this Genus.
     */
    @Override
    public Genus getLink() { return link; }

    /** Loads the Genus with the supplied genID. A new Genus is returned or the supplied one filled
     * @param sbdb The {@link SBdb} instance containing the database
     * @param genID an existing genID in the database
     * @param st an optional existing Statement
     * @param genus an optional genus that will be updated with the data retrieved. If null then a new
     *              genus is created and returned
     * @return the supplied genus if one is provided, otherwise a new genus; null if no record is found
     * @throws java.sql.SQLException thrown by the underlying database
     */
    static Genus load (SBdb sbdb, int genID, Statement st, Genus genus) throws SQLException {
        // A refresh must target the same record; without this check another genus's data would be
        // copied into this object.
        if (genus != null && genus.getGenID() != genID) {
            throw new IllegalArgumentException("Attempt to refresh genus with incorrect ID");
        }

        Builder bGen;
        String query = "SELECT gen_id,cat_mnem,genus,sub_genus,q1,q2,q3,q4,colour," + Audit.sqlFieldString();
        query += " FROM " + sbdb.DBTableName("genus") + " WHERE gen_id=" + genID;
        query = sbdb.modQuery(query);
        Statement stmt;
        if (st != null) {
            stmt = st;
        } else {
            stmt = sbdb.getDatabase().createStatement ();
        }
        try {
            ResultSet rs = stmt.executeQuery(query);
            if (!rs.next()) {
                // A missing record returns null and leaves any supplied genus unchanged.
                return null;         // No data found
            }
            bGen = getBuilderFromResultSet(rs, sbdb.getCategoryService());
            if (genus == null) {
                // A new Genus goes through the builder's checks, so a blank name or unknown
                // category throws here.
                return bGen.build(genID, sbdb.getCategoryService());
            } else {
                // Copying into the existing inner object keeps this wrapper's identity, so
                // registered listeners and links stay attached and are then told of the change.
                com.valdetix.model3.taxon.Genus.copyFields(genus.genus, bGen.genus);
                // Listeners are told of the new details only on a refresh; a newly built Genus has
                // no listeners yet.
                genus.updatePublisher.setGenusDetailsUpdated();
                return genus;
            }
        } finally {
            // Only a statement created here is closed; a caller's statement stays open for its
            // further use.
            if (st == null) {stmt.close();}
        }
    }

    /** Load an array of objects matching the criteria specified in the arguments.
     *
     * @param sbdb SpeciesBanker connected to the database
     * @param catMnem the {@link Category} mnemonic field.
     * @param genus the genus name.
     * @param subGenus the associated subgenus name
     * @param gq1 the associated q1 object
     * @param gq2 the associated q2 object
     * @param gq3 the associated q3 object
     * @param gq4 the associated q4 object
     * @return an array containing all matching Genus objects or null if no match found
     * @throws java.sql.SQLException database errors.
     * <p>A <code>null</code> category, subgenus or qualifier is ignored in the matching; an empty subgenus or
     * qualifier matches only records where that field is blank.</p>
     */
    static Genus[] load (SBdb sbdb, String catMnem, String genus, String subGenus,
                         Qualifier gq1, Qualifier gq2, Qualifier gq3, Qualifier gq4) throws SQLException {
        String sql = "SELECT cat_mnem, gen_id, genus, sub_genus, q1, q2, q3, q4,colour," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("GENUS") + " WHERE ";

        if (catMnem != null) {
            sql += "cat_mnem=" + SB.DBString(catMnem) + " AND ";
        }

        // The genus name is always a condition, so it must not be null. Both sides are
        // upper-cased, so "quercus" matches "Quercus".
        sql += " ucase(genus)=" + SB.DBString(genus.toUpperCase());

        // For each qualifier and the subgenus, null means "any value", while an empty value
        // matches only NULL or '' in the column.
        if (gq1 != null) {
            if (gq1.hasQuals()) {
                sql += " AND lcase(q1)=" + SB.DBString(gq1.toString());
            }
            else {
                sql += " AND (q1 IS NULL or q1='')";
            }
        }
        if (gq2 != null) {
            if (gq2.hasQuals()) {
                sql += " AND lcase(q2)=" + SB.DBString(gq2.toString());
            }
            else {
                sql += " AND (q2 IS NULL or q2='')";
            }
        }
        if (gq3 != null) {
            if (gq3.hasQuals()) {
                sql += " AND lcase(q3)=" + SB.DBString(gq3.toString());
            }
            else {
                sql += " AND (q3 IS NULL or q3='')";
            }
        }

        if (subGenus != null) {
            if (!subGenus.isEmpty()) {
                sql += " AND ucase(sub_genus)=" + SB.DBString(subGenus.toUpperCase());
            }
            else {
                sql += " AND (sub_genus IS NULL or sub_genus='')";
            }
        }

        if (gq4 != null) {
            if (gq4.hasQuals()) {
                sql += " AND lcase(q4)=" + SB.DBString(gq4.toString());
            }
            else {
                sql += " AND (q4 IS NULL or q4='')";
            }
        }

        List<Genus> genera;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            genera = getGeneraFromResultSet(rs, sbdb.getCategoryService());
        }

        // An empty match returns null rather than an empty array, so callers must test for null.
        if (!genera.isEmpty()) {
            return genera.toArray(new Genus[genera.size()]);
        }
        else {
            return null;
        }
    }

    /** Return the column names to be included in a SELECT clause when searching for {@link Genus} records.
     * @return an array of strings containing the genus table select columns
     */
     static String[] getSelectColumns() {
        return new String[]{"cat_mnem", "gen_id", "genus", "sub_genus", "q1", "q2", "q3", "q4", "colour",
                "creator", "created", "modifier", "modified", "updater", "updated"};
    }

    /** Return the query conditions to search for the supplied {@link com.valdetix.model3.taxon.Genus} object based on the supplied {@link SearchMode}.
     *
     * @param g the Genus object to be matched
     * @param searchMode the type of search that is to be performed
     * @return a list of conditions to be combined into a where clause
     */
    static List<String> getSearchQueryConditions(com.valdetix.model3.taxon.Genus g, SearchMode searchMode) {
        /* The comparison used for each field depends on the search mode: exact (case-insensitive) match,
         * SQL "like" match or soundex match.
         */

        BiFunction<String, String, String> queryFunction = switch (searchMode) {
            case LOOKUP -> (columnName, s) -> "lcase(" + columnName + ")=lcase(" + SB.DBString(s) + ")";
            case SEARCH -> (columnName, s) -> "lcase(" + columnName + ") like lcase(" + SB.DBString(s) + ")";
            // Soundex cannot use wildcards, so '%' is removed first; "Rosa%" is compared as
            // soundex("Rosa").
            case SOUNDEX -> (columnName, s) -> "upper(soundex(" + columnName + "))=soundex(" + SB.DBString(s.replaceAll("%","")) + ")";
        };

        // Empty and a lone "%" add no condition, because both would match every row.
        Predicate<String> useField = fieldValue -> (!fieldValue.isEmpty() && !("%".equals(fieldValue)));

        List<String> conditions = new LinkedList<>();

        /* Include category specification if any and for all but soundex. If doing a lookup then everything
         * must match the input category field.
         */
        if (g.getCategory() != null && searchMode != SearchMode.SOUNDEX) {
            // In SEARCH mode a trailing '%' also matches sub-categories; "AB" becomes "ab%" and
            // matches "AB" and "AB1".
            conditions.add(queryFunction.apply("g.cat_mnem", g.getCategory().getMnemonic() + (searchMode == SearchMode.SEARCH ? "%" : "")));
        }
        /* Search for genus name - include if non-<empty> */
        if (useField.test(g.getGenusName())) {
            conditions.add(queryFunction.apply("genus", g.getGenusName()));
        }
        /* Search for sub-genus name - if non-<empty> then search for same (non-<empty>).
         * If <empty> and doing a lookup we must be looking for no subgenus name
         */
        if (useField.test(g.getSubGenus())) {
            conditions.add(queryFunction.apply("sub_genus", g.getSubGenus()));
        } else if (searchMode == SearchMode.LOOKUP) {
            // In a lookup an empty subgenus has to match a blank subgenus, so a name with a
            // subgenus is not taken as the same genus.
            conditions.add("(sub_genus IS NULL or sub_genus='')");
        }
        /* Search for prefixes/suffixes - Include if present, or blank for a lookup.
         */
        for (int i = 0; i < 4; i++) {
            // Qualifiers never go through queryFunction. A lookup compares the whole text, and
            // both search and soundex use a contains-match such as "%aff.%".
            if (g.getQualifier(i).hasQuals()) {
                if (searchMode == SearchMode.LOOKUP) {
                    conditions.add("lcase(g.q" + (i+1) + ")=" + SB.DBString(g.getQualifier(i).toString(false)));
                }
                else {
                    conditions.add("lcase(g.q" + (i+1) + ") like " + SB.DBString("%" + g.getQualifier(i).toString(false) + "%"));
                }
            }
            else if (searchMode == SearchMode.LOOKUP) {
                // In a lookup an absent qualifier requires a blank column, so the whole name
                // matches only itself.
                conditions.add("(g.q" + (i+1) + " IS NULL or g.q" + (i+1) + "='')");
            }
        }
        return conditions;
    }

    /**
     * Return a genus builder from the result set
     *
     * @param rs the {@link ResultSet}
     * @param categoryService database instance containing categories service
     * @return genus builder from the result set
     * @throws java.sql.SQLException database errors
     */
    private static Builder getBuilderFromResultSet(ResultSet rs, CategoryService categoryService) throws SQLException {
        int genID = rs.getInt("gen_id");
        AuditImpl audit = Audit.getAuditFromResultSet(rs);
        com.valdetix.model3.taxon.Genus dGen = new com.valdetix.model3.taxon.Genus(genID, audit);
        // An unknown cat_mnem makes the Optional empty, and get() then throws, so one bad row ends
        // the read.
        dGen.setCategory((com.valdetix.model3.taxon.Category) categoryService.findCategory(rs.getString("cat_mnem")).get());
        dGen.setGenusName(rs.getString("genus"));
        dGen.setSubGenus(rs.getString("sub_genus"));
        for (int i = 0; i < 4; i++) {
            // Every qualifier is built from its column even when that column is null, so each of
            // the four positions always holds a Qualifier object.
            dGen.setQualifier(i, new Qualifier(i, rs.getString("q" + (i+1))));
        }
        dGen.setColour(ColourUtils.getDBColour(rs.getString("colour")));
        return new Builder(dGen);
    }

    /**
     * Return a genus builder from the result set, reading columns prefixed with "g_"
     *
     * @param rs the {@link ResultSet}
     * @param genID key value
     * @param categoryService database instance containing categories service
     * @return genus builder from the result set
     * @throws java.sql.SQLException database errors
     */
    static Builder getBuilderFromResultSet(ResultSet rs, int genID, CategoryService categoryService) throws SQLException {
        // This variant reads joined queries that prefix the genus columns with "g_". The ID is
        // passed in because its column name is chosen by the caller.
        AuditImpl audit = Audit.getAuditFromResultSet(rs, "g_");
        com.valdetix.model3.taxon.Genus dGen = new com.valdetix.model3.taxon.Genus(genID, audit );
        dGen.setCategory((com.valdetix.model3.taxon.Category) categoryService.findCategory(rs.getString("g_cat_mnem")).get());
        dGen.setGenusName(rs.getString("g_genus"));
        dGen.setSubGenus(rs.getString("g_sub_genus"));
        for (int i = 0; i < 4; i++) {
            dGen.setQualifier(i, new Qualifier(i, rs.getString("g_q" + (i+1))));
        }
        dGen.setColour(ColourUtils.getDBColour(rs.getString("g_colour")));
        return new Builder(dGen);
    }

    /**
     * Return the list of genera in the ResultSet
     *
     * @param rs the {@link ResultSet}
     * @param categoryService database service
     * @return list of genera in the ResultSet
     * @throws java.sql.SQLException database errors
     */
    private static List<Genus> getGeneraFromResultSet(ResultSet rs, CategoryService categoryService) throws SQLException {
        LinkedList<Genus> genera = new LinkedList<>();
        while (rs.next()) {
            Builder builder = getBuilderFromResultSet(rs, categoryService);
            // The ID read from the row becomes the object's ID; build rejects values of 0 or
            // below.
            genera.add(builder.build(builder.genus.getGenID(), categoryService));
        }
        return genera;
    }

    /**
     * Load all existing genera in the database into the supplied map
     *
     * @param sbdb {@link SBdb} object
     * @param map The map to load the genera into.
     * @throws java.sql.SQLException database errors
     */
    public static void loadAll (SBdb sbdb, Map<Integer, Genus> map) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement ()) {
            String sql = "SELECT gen_id,cat_mnem,genus,sub_genus,q1,q2,q3,q4,colour," + Audit.sqlFieldString()
                    + " FROM " + sbdb.DBTableName("genus");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Builder builder = getBuilderFromResultSet(rs, sbdb.getCategoryService());
                int genID = builder.genus.getGenID();
                // A row that fails to build is reported and skipped, so one bad genus does not
                // stop the rest of the load. A row whose category cannot be resolved still throws
                // earlier, in getBuilderFromResultSet, and ends the load.
                try {
                    map.put(genID, builder.build(genID, sbdb.getCategoryService()));
                } catch (RuntimeException re) {
                    StackError.showStackError("", re);
                }
            }
        }
    }

    /** <code>checkNSpecies</code> counts the number of species found in the database for this genus.
     * @param sbdb {@link SBdb} instance of a connected Species
     * @return the number of species found in the database for this genus, or 0 if the query returns no row.
     * @throws java.sql.SQLException database errors
     */
    public int checkNSpecies (SBdb sbdb) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(spec_id) AS nspecies FROM " + sbdb.DBTableName("species") + " WHERE gen_id=" + getGenID();
        // COUNT always returns a row, so 0 is kept only if the driver returns none.
        int nSpecies = 0;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nSpecies = rs.getInt("nspecies");
            }
        } finally {
            stmt.close();
        }
        return nSpecies;
    }

    /**
     * Stores <code>this</code> as a new Genus in the database.
     * @param sbdb {@link SBdb}  connected to the database
     * @throws java.sql.SQLException database errors
     */
    private void store(SBdb sbdb) throws SQLException {
        if (!sbdb.isConnected()) {
            // A Genus held only in the workspace (not connected) cannot be inserted.
            throw new IllegalStateException("Attempt to store workspace Genus");
        }
        // IDs below 1 are invalid keys; build already rejects them, so this guards direct calls.
        if (getGenID() < 1) {
            throw new IllegalStateException("Attempt to store genus with illegal ID: " + getGenID());
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        // The audit is stamped with the database server's time, not the client clock, before it is
        // written into the INSERT.
        genus.updateAudit(sbdb, Audit.getDatabaseServerDate(sbdb, stmt).toInstant());
        String sql = "INSERT INTO " + sbdb.DBTableName("GENUS") + " ( cat_mnem, gen_id, genus";
        // Optional columns are listed only when they hold a value, and they must appear in the
        // same order as their values below. Absent ones are left to the column default.
        if (genus.getQ1().hasQuals()) {sql += ",q1";}
        if (genus.getQ2().hasQuals()) {sql += ",q2";}
        if (genus.getQ3().hasQuals()) {sql += ",q3";}
        if (!genus.getSubGenus().isEmpty()) {sql += ",sub_genus";}
        if (genus.getQ4().hasQuals()) {sql += ",q4";}
        sql += ",colour";
        sql += "," + Audit.sqlFieldString() + ") VALUES (" + SB.DBString(genus.getCategory().getMnemonic()) + ","
                + genus.getGenID() + "," + SB.DBString(genus.getGenusName());

        // Values follow the column order used above: q1, q2, q3, sub_genus, q4.
        if (genus.getQ1().hasQuals()) {sql += "," + SB.DBString(genus.getQ1().toString(false));}
        if (genus.getQ2().hasQuals()) {sql += "," + SB.DBString(genus.getQ2().toString(false));}
        if (genus.getQ3().hasQuals()) {sql += "," + SB.DBString(genus.getQ3().toString(false));}
        if (!genus.getSubGenus().isEmpty()) {sql += "," + SB.DBString(genus.getSubGenus());}
        if (genus.getQ4().hasQuals()) {sql += "," + SB.DBString(genus.getQ4().toString(false));}
        // Colour is always written, so getColour must hold a value.
        sql += "," + ColourUtils.DBColourString(genus.getColour(), false, true);
        sql += "," + Audit.sqlInsert(genus.getAudit()) + ")";

        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
    }

    /** Update the colour field for this Genus.
     *
     * @param sbdb the {@link SBdb} instance where <code>this</code> is stored
     * @param colour the new colour to store
     * @throws java.sql.SQLException thrown by the underlying database
     */
    public void updateColour(SBdb sbdb, Color colour) throws SQLException {
        // A null colour is refused before anything is written, so the database and memory stay in
        // step.
        if (colour == null) {
            throw new IllegalArgumentException("Cannot set Genus colour to null");
        }

        // Without a connection only the in-memory colour changes.
        if (sbdb.isConnected()) {
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "UPDATE " + sbdb.DBTableName("GENUS") + " SET colour="
                    + ColourUtils.DBColourString(colour, false, true) + " WHERE gen_id=" + getGenID();
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            } finally {
                stmt.close();
            }
        }

        // Memory is updated only after the database write succeeds; an SQLException leaves the old
        // colour.
        genus.setColour(colour);
        updatePublisher.setGenusDetailsUpdated();
    }

    /**
     * Update the details recorded for this Genus.
     *
     * @param sbdb the {@link SBdb} instance where <code>this</code> is stored
     * @param genus the new Genus
     * @throws java.sql.SQLException thrown by the underlying database
     */
    void update(SBdb sbdb, com.valdetix.model3.taxon.Genus genus) throws SQLException {
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                // The new audit is derived from this genus's current audit, keeping the creation
                // fields, and is stamped with the server time.
                genus.updateAudit(this.genus.getAudit(), sbdb, Audit.getDatabaseServerDate(sbdb, stmt).toInstant());
                // Every field is written, including blank qualifiers and subgenus, so cleared
                // values overwrite the stored ones.
                String sql = "UPDATE " + sbdb.DBTableName("GENUS") + " SET cat_mnem=" + SB.DBString(genus.getCategory().getMnemonic())
                        + ",genus=" + SB.DBString(genus.getGenusName())
                        + ",q1=" + SB.DBString(genus.getQ1().toString(false))
                        + ",q2=" + SB.DBString(genus.getQ2().toString(false))
                        + ",q3=" + SB.DBString(genus.getQ3().toString(false))
                        + ",q4=" + SB.DBString(genus.getQ4().toString(false))
                        + ",colour=" + ColourUtils.DBColourString(genus.getColour(), false, true)
                        + ",sub_genus=" + SB.DBString(genus.getSubGenus())
                        + "," + Audit.sqlUpdate(genus.getAudit())
                        + " WHERE gen_id=" + getGenID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

        // The category is replaced by the service's own instance for that mnemonic. An unknown
        // mnemonic throws here, after the database write.
        genus.setCategory((com.valdetix.model3.taxon.Category) sbdb.getCategoryService().findCategory(genus.getCategory().getMnemonic()).get());
        // Fields are copied into the existing inner object, so references to this Genus see the
        // new data.
        com.valdetix.model3.taxon.Genus.copyFields(this.genus, genus);
        updatePublisher.setGenusDetailsUpdated();
    }

    /**
     * Delete this Genus from the database if no species and no group members refer to it.
     *
     * @param sbdb the {@link SBdb} instance for this database
     * @return true if this Genus was deleted from the database, false otherwise.
     *
     * @throws java.sql.SQLException could be thrown by the underlying database
     * @throws util.SBException if no record was deleted
     * @throws NullPointerException if sbdb is null
     */
    boolean checkDelete (SBdb sbdb) throws SQLException, SBException {
       // A genus is deleted only when no species and no group member refer to it.
       try (Statement stmt = sbdb.getDatabase().createStatement()) {
           String sql = "SELECT COUNT(spec_id) as n_spec from " + sbdb.DBTableName("SPECIES") + " WHERE gen_id=" + getGenID ();
           int count = 0;
           ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
           if (rs.next()) {
               count = rs.getInt("n_spec");
           } else {
               // A COUNT query always yields one row, so having none is treated as a driver
               // failure.
               throw new RuntimeException("Result set did not return any results");
           }

           if (count == 0) {
               // Check the Group table is clear
               sql = "SELECT COUNT(grp_id) as n_grp from " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE gen_id=" + getGenID ();
               rs = stmt.executeQuery(sbdb.modQuery(sql));
               if (rs.next()) {
                   count = rs.getInt("n_grp");
                   if (count > 0) {
                       return false;
                   }
               }
               sql = "DELETE FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=" + getGenID ();
               int updated = stmt.executeUpdate(sbdb.modQuery (sql));
               // Zero deleted rows means the record was already gone, which is reported as an
               // error rather than as false.
               if (updated < 1) {
                   throw new SBException("No records updated in delete genus: " + genus.getGenusName());
               }
               // Listeners learn of the deletion only after the row has actually been removed.
               updatePublisher.setGenusDeleted();
               return true;
           }
           return false;
       }
    }

    /**
     * Delete the supplied set of genera from the database. Genera still referenced by species or group
     * members are not deleted, and their IDs are removed from the supplied set.
     *
     * @param sbdb {@link SBdb} object
     * @param genIDs The set of Genus IDs to be deleted. On return it holds the IDs that were deleted.
     * @param monitor a progress monitor or null.
     * @throws java.sql.SQLException database errors
     */
    static void deleteGenera (SBdb sbdb, Set<Integer> genIDs, ProgressMonitor monitor) throws SQLException {
        // The three statements are prepared once and reused for every ID, in the order species
        // check, group check, delete.
        final int NSTATEMENTS = 3;

        PreparedStatement[] pStmt = new PreparedStatement[NSTATEMENTS];
        int n = 0;
        // Species check
        String sql = "SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES") + " WHERE gen_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        // Group table check
        sql = "SELECT distinct grp_id FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE gen_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        // Genus delete entry
        sql = "DELETE FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));

        Iterator<Integer> it = genIDs.iterator();
        int i = 0;
        try {
            while (it.hasNext()) {
                int genID = it.next();
                boolean deleted = false;
                pStmt[0].setInt(1, genID);
                ResultSet rs = pStmt[0].executeQuery();
                // Any species row for the ID blocks the delete; the group table is queried only
                // when none exist.
                if (!rs.next()) {
                    // No species present - check Group table.
                    pStmt[1].setInt(1, genID);
                    rs = pStmt[1].executeQuery();
                    if (!rs.next()) {
                        // Group table does not contain the genID - delete it
                        pStmt[2].setInt(1, genID);
                        pStmt[2].executeUpdate();
                        deleted = true;
                    }
                }
                // Removing kept IDs through the iterator leaves the set holding only the deleted
                // IDs.
                if (!deleted) {
                    it.remove();
                }
                if (monitor != null) {
                    if (monitor.isInterrupted()) {
                        // On interruption the loop stops. IDs not yet reached stay in the set even
                        // though they were not deleted.
                        break;
                    }
                    // Progress counts processed IDs starting at 0, and is advanced only when a
                    // monitor is supplied.
                    monitor.setValue(i++);
                }
            }
        } finally {
            // The statements are always closed, even if a query fails partway through.
            for (n = 0; n < pStmt.length; n++) {
                pStmt[n].close();
            }
        }
    }

    /**
     * Delete group member entries and genera whose genus is no longer referenced by any species.
     *
     * @param sbdb {@link SBdb} instance to be used for the update.
     * @return The number of genus rows deleted
     * @throws SQLException  could be thrown by the underlying database
     */
    public static int deleteUnusedGenera (SBdb sbdb) throws SQLException {
        String sql;
        int nRows;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Group member rows are removed first, so no membership is left pointing at a genus
            // deleted in the next step.
            sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE gen_id NOT IN (SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES") + ")";
            nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            System.out.println("Number of rows deleted from GROUPMBR_GENUS: " + nRows);

            // Only the genus deletion count is returned; the group member count is only printed.
            sql = "DELETE FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id NOT IN (SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES") + ")";
            nRows = stmt.executeUpdate(sbdb.modQuery(sql));
        }
        return nRows;
    }

    /** Equivalence comparison between <code>this</code> and the genus held by the supplied builder.
     *
     * @param builder the Genus.Builder that is to be compared with <code>this</code>
     * @param ignoreCase true if the case of the objects is irrelevant during comparison
     * @return true if the genera are equivalent, false otherwise
     */
    public boolean equalsBuilder(Builder builder, boolean ignoreCase) {
        return this.genus.equivalent(builder.genus, ignoreCase);
    }

    /** Equals comparison function.
     *
     * @param genus the object to be compared against <code>this</code>
     * @return true if all the data in the objects match, false otherwise
     */
    public boolean equals(Genus genus) {
        // A null argument gives false; otherwise the inner genus data decides, as in
        // equals(Object).
        return genus != null && this.genus.equals(genus.genus);
    }

    @Override
    public int hashCode() {
        // The hash uses the same inner data as equals, so equal genera hash alike.
        return genus.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {return false;}
        // Classes must match exactly, so subclass instances are never equal to a Genus.
        if (this.getClass() != obj.getClass()) {return false;}
        final Genus other = (Genus) obj;
        return this.genus.equals(other.genus);
    }

    com.valdetix.model3.audit.Audit getAudit() {
        return genus.getAudit();
    }

    /** Returns a reference to the prefix or suffix specified by the integer argument pos.
     *
     * @param pos the Qualifier specification:<br>
     *  <ul>
     *  <li>0 - {@link #getQ1()}return q1</li>
     *  <li>1 - {@link #getQ2()}return q2</li>
     *  <li>2 - {@link #getQ3()}return q3</li>
     *  <li>3 - {@link #getQ4()}return q4</li>
     *  </ul>
     * @return a reference to the prefix or suffix specified by the integer argument pos.
     */
    Qualifier getQualifier(int pos) {
        return genus.getQualifier(pos);
    }

    /** Genus-wise comparison.
     *
     * @param o a Genus to be compared against <code>this</code>.
     * @return 0 if the object are equal (data), a -ve number if <code>this</code> is 'less than' <code>o</code> and
     * a +ve number if <code>this</code> is 'more than' <code>o</code>
     */
    @Override
    public int compareTo(Genus o) {
        // Ordering is delegated to the inner genus; a null argument is not handled here.
        return genus.compareTo(o.genus);
    }

    /** Write a dex entry to the supplied FileWriter.
     *
     * @param out FileWriter to write the entry to.
     * @param eol the string used to represent the end of line according to the target system
     * @throws java.io.IOException thrown by the writing process
     */
    void writeDEX(FileWriter out, String eol) throws IOException {
        // The category and genus lines are always written, and the other lines only when their
        // field holds a value, in name order.
        out.write("   Category : " + genus.getCategory().getMnemonic() + eol);
        if (genus.getQ1().hasQuals()) out.write("   Pre-Genus qualifier : " + genus.getQ1().toString(true) + eol);
        out.write("   Genus : " + genus.getGenusName() + eol);
        if (genus.getQ2().hasQuals()) out.write("   Post-Genus qualifier : " + genus.getQ2().toString(true) + eol);
        if (genus.getQ3().hasQuals()) out.write("   Pre-Subgenus qualifier : " + genus.getQ3().toString(true) + eol);
        if (!genus.getSubGenus().isEmpty()) out.write("   Subgenus : " + genus.getSubGenus() + eol);
        if (genus.getQ4().hasQuals()) out.write("   Post-Subgenus qualifier : " + genus.getQ4().toString(true) + eol);
    }

    /** Clean the genus data.
     *
     * Optionally converts the genus and subgenus names to genus case, applies the supplied
     * category and notifies listeners.
     *
     * @param convertCase if true the genus and subgenus names are converted to genus case
     * @param cat category to be applied to the Genus
     */
    void clean (boolean convertCase, com.valdetix.model3.taxon.Category cat) {
        if (convertCase) {
            genus.setGenusName(com.valdetix.model3.taxon.Genus.toGenusCase(genus.getGenusName()));
            genus.setSubGenus(com.valdetix.model3.taxon.Genus.toGenusCase(genus.getSubGenus()));
        }
        // The category is always replaced, even when no case conversion is done.
        genus.setCategory(cat);

        updatePublisher.setGenusDetailsUpdated();
        // Both the publisher's update flag and a direct notification are raised, so listeners see
        // the cleaned data.
        notifyListeners();
    }

    /**
     * Find all Genus objects matching the supplied genus and category parameters.
     * The list of matching genera is returned.
     *
     * @param sbdb the {@link SBdb} instance for this database
     * @param catMnem the category mnemonic. If "" then genera in all categories are returned.
     * @param includeSubCategories true if sub-categories are to be included in the search, false otherwise
     * @param genus is the genus against which the search is to be made (See the description for SQL "LIKE" syntax).
     * @param subGenus is the subgenus against which the search is to be made (See the description for SQL "LIKE" syntax).
     * @return a list of Genus objects matching the query parameters.
     *
     * The Genus search query is ucase(genus)='GENUS'. Inclusion of wildcards (e.g. '%')
     * switches to a "like" comparison. Pattern matching is not done by this method; wildcards are passed directly to the
     * database engine.
     * @throws java.sql.SQLException database errors
     *
     */
    public static List<Genus> search (SBdb sbdb, String catMnem, boolean includeSubCategories, String genus, String subGenus) throws SQLException {
        List<Genus> list = new ArrayList<>();
        String sql = "SELECT distinct gen_id FROM " + sbdb.DBTableName("GENUS") + " g ";
        // Genus and subgenus must not be null, because getSearchString upper-cases both.
        String search = getSearchString(sbdb, null, catMnem, includeSubCategories, genus, subGenus);
        // An empty clause means no filter, so every genus is returned.
        if (!search.isEmpty()) {
            sql  += " WHERE " + search;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery (sql));
            while (rs.next()) {
                // Each row is resolved through sbdb, so the list holds the instances sbdb returns
                // for those IDs.
                list.add(sbdb.getGenus(rs.getInt("gen_id")));
            }
        }
        return list;
    }

    /** Build an SQL where clause.
     *
     * @param db {@link SBdb} instance (not used)
     * @param disc    the {@link Discipline} to be searched; ignored if null. If set, the query must join
     *                the category table as "c"
     * @param catMnem the cat_mnem field value. If blank then ignored
     * @param includeSubCategories true if search is to cover subcategories
     * @param genus  The genus field value; "" or "%" == all names; SQL wildcards allowed.
     * @param subGenus The subgenus field value; "" or "%" == all names; SQL wildcards allowed.
     * @return the where clause as a string (excludes the "WHERE"
     *          clause). If no clause then zero length "".
     */
    static String getSearchString(SBdb db, Discipline disc, String catMnem, boolean includeSubCategories, String genus, String subGenus) {
        String sql = "";
        if (disc != null) {
            // The discipline test needs the category table joined under alias "c"; without that
            // join the query fails.
            sql += "g.cat_mnem=c.cat_mnem AND c.disc_id='" + disc.getChar() + "' ";
        }

        // catMnem must not be null; "" means no category filter.
        if (catMnem.length() > 0) {
            if (!sql.isEmpty()) {
                sql += " AND ";
            }
            if (includeSubCategories) {
                // A trailing '%' also matches sub-category mnemonics that start with catMnem.
                sql += "g.cat_mnem like " + SB.DBString(catMnem + "%");
            } else {
                sql += "g.cat_mnem=" + SB.DBString(catMnem);
            }
        }

        // Upper-casing turns the micro sign 'µ' into a capital Greek letter, so it is mapped back
        // to 'µ' to match what ucase leaves in the column.
        String text = genus.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
        if (text.length() > 0) {
            // A lone "%" matches everything, so it adds no condition.
            if (!text.equals("%")) {
                if (!sql.isEmpty()) {sql += " AND ";}
                // Any '%' switches to a LIKE match; without one the match is exact, ignoring case.
                if (text.indexOf('%') >= 0) {
                    sql += "ucase(g.genus) like " + SB.DBString(text);
                } else {
                    sql += "ucase(g.genus)=" + SB.DBString(text);
                }
            }
        }

        text = subGenus.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
        if (text.length() > 0) {
            if (!text.equals("%")) {
                if (!sql.isEmpty()) {sql += " AND ";}
                if (text.indexOf('%') >= 0) {
                    sql += "ucase(g.sub_genus) like " + SB.DBString(text);
                } else {
                    sql += "ucase(g.sub_genus)=" + SB.DBString(text);
                }
            }
        }
        return sql;
    }

    /**
     * Private constructor
     *
     * @param builder builder object for structure of this genus
     * @param genID unique identifier for this genus
     */
    private Genus(Builder builder, int genID) {
        // The ID comes from the argument, not the builder, so a builder can be reused for a new
        // record.
        genus = new com.valdetix.model3.taxon.Genus(genID);
        com.valdetix.model3.taxon.Genus.copyFields(genus, builder.genus);
    }

    /**
     * Get the sort entry for this genus
     *
     * @return the sort entry for this genus
     */
    @Override
    public String getSortEntry() {
        return toString(true);
    }

    /**
     * Test for equivalence of two SortEntries.
     *
     * @param e the SortEntry to be compared with <code>this</code>.
     * @return true if the sort entries of both objects are equal, otherwise false.
     * @throws SBException bubble up
     * @throws java.sql.SQLException bubble up
     */
    @Override
    public boolean isFuncEquivalent (SortEntry e) throws SBException, SQLException {
        // Equivalence compares the sort text, which includes the category, not the full data.
        return (getSortEntry().compareTo(e.getSortEntry()) == 0);
    }


    /**
     * Get the status of this genus
     *
     * @return the status of this genus
     */
    public Color getStatus() {
        // A Genus counts as stored exactly when it holds a link.
        if (link != null) {
            return STORED;
        }
        return NOTSTORED;
    }

    /**
     * The string used to represent this object in status notifications
     * @return The string used to represent this object in status notifications
     */
    public String statusString () {
        return toString (true);
    }

    /**
     * The category details changed, apply the change
     *
     * @param originalMnemonic old Category mnemonic
     * @param updatedCategory updated category
     * @see Category.CategoryListener#onCategoryDetailsUpdated (String, com.valdetix.model3.taxon.Category)
     */
    @Override
    public void onCategoryDetailsUpdated (String originalMnemonic, com.valdetix.model3.taxon.Category updatedCategory) {
        // Only the genus whose category had the old mnemonic reacts; all others ignore the event.
        if (!genus.getCategory().getMnemonic().equals(originalMnemonic)) {
            return;
        }

        com.valdetix.model3.taxon.Category existing = genus.getCategory();
        // The new category instance is always taken, even when its details are unchanged.
        genus.setCategory(updatedCategory);

        // Listeners are notified only when the category details actually differ.
        if (!com.valdetix.model3.taxon.Category.equivalent(existing, updatedCategory)) {
            updatePublisher.setGenusDetailsUpdated();
            notifyListeners();
        }
    }

    public static class Builder {
        /**
         * Builder methods change this object in place, so a genus passed to the constructor is
         * shared with the builder rather than copied.
         */
        public final com.valdetix.model3.taxon.Genus genus;

        public Builder () {
            this(null);
        }

        public Builder (com.valdetix.model3.taxon.Genus genus) {
            if (genus == null) {
                this.genus = new com.valdetix.model3.taxon.Genus();
            } else {
                this.genus = genus;
            }
        }

        /**
         * copyOf works on a copy, so changes made through the builder do not reach the source
         * Genus.
         */
        public static Builder copyOf (Genus genus) { return new Builder(com.valdetix.model3.taxon.Genus.copy(genus.genus)); }

        Genus build(int genID, CategoryService categoryService ) {
            // IDs of 0 or below and empty names are refused before any category lookup.
            if (genID <= 0) {throw new IllegalArgumentException("Attempt to build Genus with ID: " + genID);}
            if (genus.getGenusName().isEmpty()) {throw new IllegalArgumentException("Attempt to build Genus with no name");}
            // With no category set, the lookup uses "", and it fails with IllegalArgumentException
            // unless the service resolves that mnemonic.
            com.valdetix.model3.taxon.Category category = (com.valdetix.model3.taxon.Category) categoryService.findCategory(genus.getCategory() != null ? genus.getCategory().getMnemonic() : "")
                    .orElseThrow (IllegalArgumentException::new);
            // The builder's category is replaced by the service instance, so the built Genus
            // shares it.
            genus.setCategory(category);
            return new model3.Genus(this, genID);
        }

        /**
         * Store this builder in the supplied database.
         *
         * @param sbdb SpeciesBanker instance
         * @return new Genus stored in the database
         * @throws java.sql.SQLException database errors
         */
        Genus store (SBdb sbdb) throws SQLException {
            // The ID is allocated before the build checks run, so a build that fails still uses up
            // that ID.
            int genID = sbdb.nextControl("GENUS", "GEN_ID");
            Genus genus = build(genID, sbdb.getCategoryService());
            // This calls the outer Genus's store, which performs the INSERT; a failure there means
            // the new object is never returned.
            genus.store(sbdb);
            return genus;
        }

        public Builder genusName (String name) {
            genus.setGenusName(name);
            return this;
        }

        public Builder subGenus (String name) {
            genus.setSubGenus(name);
            return this;
        }

        public Builder colour (Color c) {
            genus.setColour(c);
            return this;
        }

        /** Add a qualifier to the supplied position in this builder. If the position has no qualifier
         * it is set from the string, otherwise the parsed qualifiers are added to the existing one.
         * A null or empty string, or an invalid position, leaves the builder unchanged.
         *
         * @param position position number of the qualifier
         * @param s the string to be added to this object's qualifier at <code>position</code>
         * @return the modified builder
         */
        public Builder qual (int position, String s) {
            // Null, empty or out-of-range input leaves the builder unchanged rather than throwing.
            if (s == null || s.isEmpty()) {return this;}
            if (position < 0 || position > 3) {return this;}

            // An empty position takes the trimmed string as a whole; an existing one gains each
            // parsed qualifier in turn.
            if (!(genus.getQualifier(position).hasQuals())) {
                genus.setQualifier(position, new Qualifier(position, s.trim()));
            }
            else {
                for (TaxonQual parsed: TaxonQual.parse(s, position)) {
                    genus.getQualifier(position).addQual(parsed);
                }
            }
            return this;
        }

        /** Set the qualifier at the supplied position in this builder, replacing any that exists there.
         *
         * @param position position number of the qualifier
         * @param q Qualifier object to be set, or null to clear the position
         * @return this builder
         */
        public Builder qual (int position, Qualifier q) {
            // Valid positions are 0 to 3, matching q1 to q4.
            if (position < 0 || position > 3) {return this;}
            if (q == null) {
                // Null clears the position with an empty Qualifier, so getQualifier never returns
                // null.
                genus.setQualifier(position, new Qualifier(position));
            }
            else {
                genus.setQualifier(position, q);
            }
            return this;
        }

        /** Test for existence of a qualifier.
         *
         * @param qual a TaxonQual object (not used in the test)
         * @return true if any of the qualifier fields holds a qualifier, false otherwise
         */
        public boolean hasQual (TaxonQual qual) {
            // The argument is not used; the result is true if any of the four positions holds a
            // qualifier.
            for (int i = 0; i < 4; i++) {
                if (genus.getQualifier(i).hasQuals()) {return true;}
            }
            return false;
        }

        /** Return the name of this genus.
         *
         * @return the genus field
         */
        public String getName() {return genus.getGenusName();}

        /** Return the name of this subgenus.
         *
         * @return the subgenus field
         */
        public String getSubGenus() {return genus.getSubGenus();}

        /** Return the colour associated with this builder.
         *
         * @return the associated colour or null
         */
        public Color getColour() {return genus.getColour();}
    }
}
