/*
 * Keeps a model taxon record paired with a database handle, and keeps that record in step with the
 * species table and the tables that refer to a species ID. The record holds species, sub-species,
 * four species qualifiers, genus, alpha code, author, reference, notes, URL and audit. New
 * instances come only from the nested Builder. Its build step checks the genus and species name,
 * resolves the genus through the database and subscribes the new taxon to that genus; store also
 * takes a new ID and inserts a row. The update methods and setAlphaCode write SQL first when
 * connected, then change the wrapped record and flag the change on the TaxonUpdatePublisher, which
 * callers fire through notifyListeners. Static methods load, search, merge and delete species by
 * assembling SQL text from the database's table names, and they turn the spec IDs found into Taxon
 * objects through the database object.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.audit.AuditImpl;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.taxon.Qualifier;
import com.valdetix.model3.taxon.SearchMode;
import com.valdetix.model3.taxon.TaxonQual;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.ws.XmlWriter;
import com.valdetix.util.process.ProgressMonitor;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import model3.exception.SuppressedSQLException;
import model3.project.Project;
import model3.taxa.GenusListener;
import model3.taxa.TaxonCompareGenus;
import model3.taxa.TaxonCompareSpecies;
import model3.taxa.TaxonListener;
import model3.taxa.TaxonUpdatePublisher;

import org.apache.commons.lang3.StringUtils;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.listener.Observable;
import util.listener.Publisher;
import util.status.SbugsStatus;

/**
 * Ordering and compareTo go to the wrapped model taxon. equals needs the very same wrapped object
 * and database object, and hashCode is the spec ID. Two equal instances share one wrapped object,
 * so they also share a hash.
 */
public class Taxon implements Comparable, SortEntry, SbugsStatus, SbugsLink, GenusListener, Observable<TaxonListener>,
        Publisher {

    /**
     * Listener bookkeeping lives in updatePublisher; this class keeps no listener list of its own.
     */
    @Override
    public void registerListener(TaxonListener l) {
        updatePublisher.registerListener(l);
    }

    @Override
    public void deleteListener(TaxonListener l) {
        updatePublisher.deleteListener(l);
    }

    /**
     * Fetches the database's current genus object by this taxon's genus ID and fires its listeners
     * first, then fires this taxon's publisher. If the genus lookup throws SQLException, the catch
     * leaves both notifications unsent. A null genus skips only the genus step.
     */
    public void notifyListeners() {
        try {
            Genus genus = sbdb.getGenus(taxon.getGenus().getGenID());
            if (genus != null) {
                genus.notifyListeners();
            }
            updatePublisher.notifyListeners();
        } catch (SQLException ex) {
        }
    }

    /**
     * This method does not call notifyListeners itself; the deletion is only recorded on the
     * publisher.
     */
    public void setNotifyDeleted() {
        updatePublisher.setTaxonDeleted();
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    /**
     * Occurrence kinds whose display text is one of the *_OCC constants of the outer class.
     * toString returns that text and getType matches against it.
     */
    public enum OccType {
        INSITU(INSITU_OCC), REWORKED(REWORKED_OCC), CAVED(CAVED_OCC), QUESTIONABLE(QUESTIONABLE_OCC);

        OccType(String name) {
            this.name = name;
        }

        String name;

        @Override
        public String toString() {
            return name;
        }

        /**
         * Matches the display text without regard to case. For example "reworked" gives REWORKED,
         * while "REWORKED_OCC" or a null argument gives null, because no display text equals them.
         */
        public static OccType getType(String type) {
            for (OccType val : OccType.values()) {
                if (val.toString().equalsIgnoreCase(type)) {
                    return val;
                }
            }
            return null;
        }
    }

    @Override
    public Taxon getLink() {
        return link;
    }

    /**
     * The colour depends on link alone: a linked taxon reports STORED and an unlinked one
     * NOTSTORED. Both constants come from an implemented interface, since this class does not
     * declare them.
     */
    public Color getStatus() {
        if (link != null) {
            return STORED;
        }
        return NOTSTORED;
    }

    public void setLink(Taxon link) {
        this.link = link;
    }

    public int getSpecID() {
        return taxon.getSpecID();
    }

    /**
     * The sort key is the display text without author but with category; toString(false, true)
     * reaches the model as useAuthor=false, includeCat=true, alpha code off. isFuncEquivalent
     * compares these keys, so the static display flags do not change them.
     */
    @Override
    public String getSortEntry() {
        return this.toString(false, true);
    }

    public int getGenID() {
        return taxon.getGenus().getGenID();
    }

    public String getDonorString() {
        return donorString;
    }

    public String getDonorOccType() {
        return donorOccType;
    }

    public void setDonorOccType(String str) {
        donorOccType = str;
    }

    public String getCatMnem() {
        return taxon.getGenus().getCategory().getMnemonic();
    }

    public String getGenusName() {
        return taxon.getGenus().getGenusName();
    }

    public String getSubGenus() {
        return taxon.getGenus().getSubGenus();
    }

    public String getSpecies() {
        return taxon.getSpecies();
    }

    public String getSubSpecies() {
        return taxon.getSubSpecies();
    }

    public String getAuthor() {
        return taxon.getAuthor();
    }

    public String getAlphaCode() {
        return taxon.getAlphaCode();
    }

    /**
     * Looks up the database's own genus object by ID on each call, not the genus copy held inside
     * the wrapped taxon. A SQLException is rethrown wrapped in RuntimeException.
     */
    public Genus getGenus() {
        try {
            return sbdb.getGenus(taxon.getGenus().getGenID());
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The genus and the taxon are copied by separate calls, and the genus copy is then set on the
     * taxon copy. The result therefore carries the genus that came from Genus.copy rather than
     * whatever genus Taxon.copy left on it.
     */
    public com.valdetix.model3.taxon.Taxon getTaxonCopy() {
        var copiedGenus = com.valdetix.model3.taxon.Genus.copy(taxon.getGenus());
        var copiedTaxon = com.valdetix.model3.taxon.Taxon.copy(taxon);
        copiedTaxon.setGenus(copiedGenus);
        return copiedTaxon;
    }

    public com.valdetix.model3.audit.Audit getAudit() {
        return taxon.getAudit();
    }

    public Qualifier getQualifier(int pos) {
        return taxon.getQualifier(pos);
    }

    /**
     * Maps a species-level field 0..3 to qualifier positions 4..7, the positions that fillSpecies
     * fills from columns q1..q4. For example, field 2 reads position 6 (column q3). Fields outside
     * 0..3 throw IllegalArgumentException before any lookup.
     */
    public Qualifier getQualifierSpecies(int field) {
        if (field < 0 || field > 3) {
            throw new IllegalArgumentException("Attempt to get taxon qualifier " + field);
        }
        return getQualifier(field + 4);
    }

    public Qualifier getQ1() {
        return taxon.getQ1();
    }

    public Qualifier getQ2() {
        return taxon.getQ2();
    }

    public Qualifier getQ3() {
        return taxon.getQ3();
    }

    public Qualifier getQ4() {
        return taxon.getQ4();
    }

    public String getNotes() {
        return taxon.getNotes();
    }

    public String getReference() {
        return taxon.getReference();
    }

    /**
     * Only the in-memory URL changes; nothing is written to the database and nothing is flagged on
     * the publisher. The assertion, active only when assertions are enabled, rejects callers that
     * ask for storage.
     */
    public void setURL(String url, boolean storeInDatabase) {
        assert !storeInDatabase;
        taxon.setUrl(url);
    }

    public String getURL() {
        return taxon.getUrl();
    }

    /**
     * Runs validateFields first, so a builder without a genus ID or species name throws
     * IllegalStateException before this taxon is touched. After the field copy, the genus is
     * replaced by a copy of the database's genus object for the now-current genus ID. The change
     * is then flagged for the next notifyListeners call.
     */
    void copyFields(Builder builder) {
        builder.validateFields();
        com.valdetix.model3.taxon.Taxon.copyFields(taxon, builder.taxon);
        try {
            Genus modelGenus = sbdb.getGenus(getGenus().getGenID());
            taxon.setGenus(modelGenus.getGenusCopy());
        } catch (SQLException ex) {
            throw SuppressedSQLException.withoutRollback(ex);
        }
        updatePublisher.setTaxonDetailsChanged();
    }

    /**
     * Works on a copy of the wrapped record, so a failing statement leaves this taxon unchanged.
     * When connected, the copy gets the new alpha code and an audit stamp from the database server
     * time before the UPDATE runs. Offline, the copy is swapped in with no audit change. In both
     * cases the change is flagged on the publisher at the end.
     */
    public void setAlphaCode(String alphaCode) throws java.sql.SQLException {
        var updatedTaxon = com.valdetix.model3.taxon.Taxon.copy(taxon);

        updatedTaxon.setAlphaCode(alphaCode);

        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                updatedTaxon.updateAudit(sbdb, Audit.getDatabaseServerDate(sbdb, stmt).toInstant());
                String sql = "UPDATE " + sbdb.DBTableName("species");
                sql += " SET alphacode=" + SB.DBString(alphaCode);
                sql += "," + Audit.sqlUpdate(updatedTaxon.getAudit());
                sql += " WHERE spec_id=" + getSpecID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

        taxon = updatedTaxon;    // only update class fields after all else is successful

        updatePublisher.setTaxonDetailsChanged();
    }

    /**
     * Prepares the single-row read that fillSpecies runs; its only parameter is spec_id. The
     * statement is returned open, and this method never closes it.
     */
    static PreparedStatement getFillSpeciesStatement(SBdb db) throws java.sql.SQLException {
        String sql = "SELECT gen_id,q1,species,q2,q3,sub_spec,q4,alphaCode,author,reference,notes,url,"
                + Audit.sqlFieldString();

        sql += " FROM " + db.DBTableName("species") + " s WHERE spec_id=?";

        sql = db.modQuery(sql);
        PreparedStatement pStmt = db.getDatabase().prepareStatement(sql);
        return pStmt;
    }

    /**
     * Names of the species-table columns, ending with the six audit columns creator, created,
     * modifier, modified, updater and updated.
     */
    static String[] getSelectColumns() {
        return new String[]{
                "spec_id",
                "gen_id",
                "species",
                "sub_spec",
                "q1",
                "q2",
                "q3",
                "q4",
                "alphaCode",
                "author",
                "reference",
                "notes",
                "url",
                "creator",
                "created",
                "modifier",
                "modified",
                "updater",
                "updated"
        };
    }

    /**
     * Turns the filled fields of a model taxon into SQL predicate strings for the caller to
     * combine. The mode picks the comparison: LOOKUP compares lower-cased values for equality,
     * SEARCH uses a lower-cased LIKE, and SOUNDEX compares soundex codes after stripping % from
     * the input. A field counts only if it is not blank and not a lone "%", so "%" means any
     * value. LOOKUP adds emptiness conditions for an unset sub-species and unset qualifiers, so an
     * exact lookup does not match a more specific name.
     */
    static List<String> getSearchQueryConditions(com.valdetix.model3.taxon.Taxon t, SearchMode searchMode) {

        BiFunction<String, String, String> queryFunction = switch (searchMode) {
            case LOOKUP -> (col, str) -> "lcase(" + col + ")=lcase(" + SB.DBString(str) + ")";
            case SEARCH -> (col, str) -> "lcase(" + col + ") like lcase(" + SB.DBString(str) + ")";
            case SOUNDEX -> (col, str) -> "upper(soundex(" + col + "))=soundex(" + SB.DBString(str.replaceAll("%", "")) + ")";
        };
        Predicate<String> useField = v -> !v.trim().isEmpty() && !"%".equals(v);

        List<String> conditions = new LinkedList<>();

        if (useField.test(t.getSpecies())) {
            String speciesSearch = t.getSpecies();
            String condition = queryFunction.apply("s.species", speciesSearch);
            if (searchMode == SearchMode.SEARCH) {
                // In SEARCH, a species text holding a space, with no sub-species set, is matched
                // against species and sub_spec joined by a space, so "alpha beta" finds species
                // alpha with sub-species beta. Otherwise the species column is also tried with the
                // text in parentheses, so "alp%" matches both alp% and (alp%).
                if ((t.getSpecies().split(" ").length > 1) && !useField.test(t.getSubSpecies())) {
                    condition = queryFunction.apply("CONCAT(s.species, ' ', s.sub_spec)", speciesSearch);
                } else {
                    condition = "(" +
                            condition + " OR " +
                            queryFunction.apply("s.species", "(" + speciesSearch + ")") + ")";
                }
            }
            conditions.add(condition);
        }

        if (useField.test(t.getSubSpecies())) {
            String subSpeciesSearch = t.getSubSpecies();
            conditions.add(queryFunction.apply("s.sub_spec", subSpeciesSearch));
        } else if (searchMode == SearchMode.LOOKUP) {
            conditions.add("(s.sub_spec IS NULL or s.sub_spec='')");
        }

        // Positions 4..7 map to columns q1..q4 through i - 3, so position 6 becomes s.q3. A set
        // qualifier is matched exactly in LOOKUP and as a %...% substring in the other modes. An
        // unset qualifier constrains its column to empty only in LOOKUP.
        for (int i = 4; i < 8; i++) {
            if (t.getQualifier(i).hasQuals()) {
                if (searchMode == SearchMode.LOOKUP) {
                    conditions.add("lcase(s.q" + (i - 3) + ")=" + SB.DBString(t.getQualifier(i).toString(false)));
                } else {
                    conditions.add("lcase(s.q" + (i - 3) + ") like " + SB.DBString("%" + t.getQualifier(i).toString(false) + "%"));
                }
            } else {
                if (searchMode == SearchMode.LOOKUP) {
                    conditions.add("(s.q" + (i - 3) + " IS NULL or s.q" + (i - 3) + "='')");
                }
            }
        }

        // The alpha code takes part only in SEARCH mode.
        if (useField.test(t.getAlphaCode()) && searchMode == SearchMode.SEARCH) {
            conditions.add(queryFunction.apply("s.alphacode", t.getAlphaCode()));
        }

        return conditions;
    }

    /**
     * Binds specID, reads at most one row and fills the builder from it. The builder first gets a
     * new model taxon carrying the row's audit. The genus is not set here: the row's gen_id is
     * returned for the caller to resolve. When no row matches, 0 is returned and the builder is
     * left untouched.
     */
    static int fillSpecies(int specID, PreparedStatement pStmt, Builder builder) throws SQLException {
        pStmt.setInt(1, specID);

        int genID = 0;
        ResultSet rs = pStmt.executeQuery();

        if (rs.next()) {
            var audit = Audit.getAuditFromResultSet(rs);
            builder.taxon = new com.valdetix.model3.taxon.Taxon(specID, audit);

            genID = rs.getInt("gen_id");
            builder.qual(4, rs.getString("q1"));
            builder.species(rs.getString("species"));
            builder.qual(5, rs.getString("q2"));
            builder.qual(6, rs.getString("q3"));
            builder.subSpecies(rs.getString("sub_spec"));
            builder.qual(7, rs.getString("q4"));
            builder.alphaCode(rs.getString("alphacode"));
            builder.author(rs.getString("author"));
            builder.reference(rs.getString("reference"));
            builder.notes(rs.getString("notes"));
            builder.url(rs.getString("url"));
        }

        return genID;
    }

    /**
     * Caches codes lazily, keyed by dictionary (ccode). The first call loads this species' codes
     * for all dictionaries, and a later call for a dictionary absent from the cache runs one
     * targeted query. Example: stored rows 1→120 and 3→455 make getSipmCode(3) return 455 from the
     * first load. getSipmCode(5) then queries ccode=5; with no row it returns null, and it queries
     * again next time because nothing is cached for 5.
     */
    public Integer getSipmCode(int dictionary) throws SQLException {
        if (sipmCode == null) {
            sipmCode = new HashMap<>();
            String sql = "SELECT ccode,sipm_code FROM " + sbdb.DBTableName("SIPMCODE");
            sql += " WHERE spec_id=" + getSpecID();
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int ccode = rs.getInt("ccode");
                    int code = rs.getInt("sipm_code");
                    sipmCode.put(ccode, code);
                }
            }
        } else if (sipmCode.get(dictionary) == null) {
            String sql = "SELECT sipm_code FROM " + sbdb.DBTableName("SIPMCODE");
            sql += " WHERE spec_id=" + getSpecID() + " AND ccode=" + dictionary;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int code = rs.getInt("SIPM_CODE");
                    sipmCode.put(dictionary, code);
                }
            }
        }
        return sipmCode.get(dictionary);
    }

    /**
     * Finds samples where merging donor into target would leave two occurrence rows for one taxon.
     * That happens where both species share well, sample, analysis, situation, identification type
     * and spec type. Each hit becomes a CoOccurrence holding a description line and both
     * occurrence records, and any hit throws SBException carrying that list. With no hit the
     * method returns normally. wellListID and restrictToWellID narrow the search when positive,
     * but they cannot both be given.
     */
    public static void checkCoOccurrences(SBdb sbdb, int donor, int target, int targetSpecType, int wellListID, int restrictToWellID) throws SBException, SQLException {
        if (wellListID > 0 && restrictToWellID > 0) {
            throw new IllegalArgumentException("Error in call to checkOccOccurrences - can't specify both well list and wellID");
        }

        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT w.well_name,w.units,w.well_id,w.well_code,s.top_depth,s.base_depth,s.type,f1.samp_id,f1.analy_id,"
                + "f1.ident_type,f1.situation,f1.spec_type_id"
                + " FROM " + sbdb.DBTableName("TAXONOCC") + " f1, " + sbdb.DBTableName("TAXONOCC") + " f2,"
                + sbdb.DBTableName("WELLS") + " w,"
                + sbdb.DBTableName("SAMPLES") + " s ";
        // WELLIST_MBR is joined only when a well list is given, to match the extra condition added
        // further down.
        if (wellListID > 0) {
            sql += ", " + sbdb.DBTableName("WELLIST_MBR") + " l ";
        }
        sql += " WHERE  f1.samp_id=f2.samp_id AND f1.analy_id=f2.analy_id AND f1.spec_id=" + donor
                + " AND f2.spec_id=" + target + " AND f1.situation=f2.situation "
                + " AND f1.ident_type=f2.ident_type "
                + " AND f1.spec_type_id=f2.spec_type_id "
                + " AND f1.well_id=f2.well_id "
                + " AND f1.samp_id=s.samp_id AND f1.well_id=w.well_id AND w.well_id=s.well_id";
        if (wellListID > 0) {
            sql += " AND s.well_id = l.well_id AND l.wellist_id=" + wellListID;
        }
        if (restrictToWellID > 0) {
            sql += " AND s.well_id=" + restrictToWellID;
        }
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List coOccurrences = new LinkedList();
            String wellName;
            int wellID;
            // A row whose well code equals the previous row's starts with "  ..." instead of
            // "Name(CODE), ". Only consecutive rows from one well are shortened this way. The line
            // then goes on with the depths, sample type and SampID.
            String lastCode = "";
            while (rs.next()) {
                wellName = rs.getString("well_name");
                char units = SB.getDBChar(rs, "units");
                wellID = rs.getInt("well_id");
                String wellCode = rs.getString("well_code");
                String item = "";
                if (!wellCode.equals(lastCode)) {
                    item = wellName;
                    item += "(";
                    item += wellCode;
                    item += ")";
                    item += ", ";
                    lastCode = wellCode;
                } else {
                    item += "  ...";
                }
                BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == DBType.SQLITE);
                BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == DBType.SQLITE);
                // With only one depth present no dash is written; the dash appears only between
                // two depths.
                if (topDepth != null) {
                    item += SB.getDepthString(topDepth.doubleValue(), units, 2);
                }
                if (baseDepth != null) {
                    if (topDepth != null) {
                        item += "-";
                    }
                    item += SB.getDepthString(baseDepth.doubleValue(), units, 2);
                }
                item += ", ";
                item += rs.getString("type");
                item += " (SampID=";
                int sampID = rs.getInt("samp_id");
                item += sampID;
                item += ")";
                int analyID = rs.getInt("analy_id");
                char identType = SB.getDBChar(rs, "ident_type");
                Situation situation = Situation.parse(rs.getString("situation"));
                int specType = rs.getInt("spec_type_id");
                CoOccurrence p = new CoOccurrence();
                p.wellID = wellID;
                p.sampID = sampID;
                p.analyID = analyID;
                p.reason = item;
                // Both occurrences are loaded with the same sample key, so the exception data
                // shows the two rows that would collide.
                p.target = TaxonOcc.load(sbdb, wellID, sampID, analyID, sbdb.getTaxon(target), situation,
                        identType, specType);
                p.donor = TaxonOcc.load(sbdb, wellID, sampID, analyID, sbdb.getTaxon(donor), situation,
                        identType, specType);
                coOccurrences.add(p);
            }
            if (coOccurrences.size() > 0) {
                SBException e = new SBException("Cannot update/merge taxon (ID=" + donor + ", to ID=" + target
                        + ") because it would create co-occurring data\nThe samples in which this happens are listed");
                e.setData(coOccurrences);
                throw e;
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Reads a joined row whose species columns carry an "s_" prefix into a builder that wraps a
     * new model taxon; the audit is read with the same prefix. Qualifier positions 4..7 come from
     * s_q1..s_q4. The genus is left unset, so the caller must set it before build.
     */
    static Builder getBuilderFromResultSet(ResultSet rs, int specID) throws SQLException {
        AuditImpl audit = Audit.getAuditFromResultSet(rs, "s_");
        var taxon = new com.valdetix.model3.taxon.Taxon(specID, audit);
        taxon.setSpecies(rs.getString("s_species"));
        taxon.setSubSpecies(rs.getString("s_sub_spec"));
        for (int i = 4; i < 8; i++) {
            taxon.setQualifier(i, new Qualifier(i, rs.getString("s_q" + (i - 3))));
        }
        taxon.setAlphaCode(rs.getString("s_alphacode"));
        taxon.setAuthor(rs.getString("s_author"));
        taxon.setReference(rs.getString("s_reference"));
        taxon.setNotes(rs.getString("s_notes"));
        taxon.setUrl(rs.getString("s_url"));
        Builder builder = new Builder(taxon);
        return builder;
    }

    /**
     * Sets one spec type on every occurrence row of this species, but first checks that no two of
     * its occurrences differ only by spec type, since one shared value would make such rows
     * identical. The self-join returns each conflicting pair twice, as (A,B) and (B,A). Both rows
     * give the same key, so the second one hits the map and throws SBException before the update
     * runs. No in-memory state or listener is touched.
     */
    public void updateOccSpecType(int newSpecType) throws SQLException, SBException, SBPermissionException {
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        String sql = "SELECT w.well_name,f1.well_id,f1.samp_id,f1.analy_id,"
                + "f1.ident_type,f1.situation,f1.spec_type_id FROM " + sbdb.DBTableName("TAXONOCC") + " f1, "
                + sbdb.DBTableName("TAXONOCC") + " f2," + sbdb.DBTableName("WELLS") + " w "
                + " WHERE  f1.well_id=f2.well_id AND f1.samp_id=f2.samp_id "
                + "AND f1.analy_id=f2.analy_id AND f1.spec_id=" + getSpecID() + " AND f2.spec_id=" + getSpecID()
                + " AND f1.situation=f2.situation "
                + " AND f1.ident_type=f2.ident_type "
                + " AND f1.spec_type_id<>f2.spec_type_id"
                + " AND f1.well_id=w.well_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            String wellName;
            int wellID;
            HashMap<String, Integer> occs = new HashMap<>();
            while (rs.next()) {
                wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                char identType = rs.getString("ident_type").charAt(0);
                Situation situation = Situation.parse(rs.getString("situation"));
                int specType = rs.getInt("spec_type_id");
                wellName = rs.getString("well_name");
                // The key joins well, sample, analysis, identification type and situation
                // character.
                String key = "" + wellID + sampID + analyID + identType + situation.toChar();
                if (occs.get(key) != null) {
                    throw new SBException("Cannot update sub-type for '" + this
                            + "' because it would cause conflicting occurrences in well " + wellName + ".");
                }
                occs.put(key, specType);
            }
            sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET spec_type_id=" + newSpecType + " WHERE spec_id=" + getSpecID();
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Loads every species row, ordered by spec_id, into set, skipping IDs already present there.
     * genera must hold a Genus for each gen_id met, because genera.get(genID) is dereferenced
     * directly. Each taxon goes through Builder.build, which checks the genus again against the
     * database and subscribes the new taxon to it.
     */
    static void loadAll(SBdb sbdb, Map<Integer, Taxon> set, Map<Integer, Genus> genera)
            throws java.sql.SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,alphacode,author,reference,notes,url,"
                + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("species") + " ORDER BY spec_id";
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int genID = rs.getInt("gen_id");
                int specID = rs.getInt("spec_id");
                if (set.get(specID) == null) {
                    AuditImpl audit = Audit.getAuditFromResultSet(rs);
                    var taxon = new com.valdetix.model3.taxon.Taxon(specID, audit);
                    var builder = new Taxon.Builder(taxon);
                    builder.genus(genera.get(genID).getGenusCopy());
                    builder.qual(4, rs.getString("q1"));
                    builder.species(SB.getDBString(rs, "species"));
                    builder.qual(5, rs.getString("q2"));
                    builder.qual(6, rs.getString("q3"));
                    builder.subSpecies(rs.getString("sub_spec"));
                    builder.qual(7, rs.getString("q4"));
                    builder.alphaCode(rs.getString("alphaCode"));
                    builder.author(rs.getString("author"));
                    builder.reference((rs.getString("reference")));
                    builder.notes(rs.getString("notes"));
                    builder.url(rs.getString("url"));
                    // report taxa that fail to build and carry on with the rest
                    try {
                        Taxon t = builder.build(specID, sbdb);
                        set.put(t.getSpecID(), t);
                    } catch (RuntimeException re) {
                        StackError.showStackError("", re);
                    }
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Moves everything that refers to the donor species onto the target, then deletes the donor.
     * The donor is kept instead when retainJuniorSynonym is positive; it then names a synonymy
     * scheme in which the donor stays a junior synonym of the target. For several tables, donor
     * rows that match the target's existing rows are deleted first, so the bulk UPDATE from donor
     * to target does not duplicate them. Where the bulk UPDATE of OVR_MAP, SIPMCODE or TXLOAD
     * throws, the donor rows there are deleted instead. Returns true only when the donor's genus
     * row was deleted too.
     */
    static boolean merge(SBdb sbdb, boolean checkCoOccurrences, int donor, int target, int targetSpecType,
                         int retainJuniorSynonym) throws SBException, SQLException, SBPermissionException {

        // Runs the co-occurrence check over all wells, with no well list and no single well, so
        // collisions throw before any table changes.
        if (checkCoOccurrences) {
            Taxon.checkCoOccurrences(sbdb, donor, target, targetSpecType, 0, 0);
        }
        try (Statement stmt = sbdb.getDatabase().createStatement();
             Statement stmt2 = sbdb.getDatabase().createStatement();) {
            String sql = "SELECT grp_id FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=" + target;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int grpID;
            while (rs.next()) {
                grpID = rs.getInt("grp_id");
                // check to see if target is already a member of the group - no need for donor as well
                sql = "DELETE FROM ";
                sql += sbdb.DBTableName("GROUPMBR");
                sql += " WHERE spec_id=" + donor;
                sql += " AND grp_id=" + grpID;
                stmt2.executeUpdate(sbdb.modQuery(sql));
                TxGroup g = sbdb.getTxGroup(grpID);
                g.updateAudit();
            }
            sql = "SELECT grp_id FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=" + donor;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Groups still holding the donor get their audit touched before their rows are
            // repointed to the target.
            while (rs.next()) {
                grpID = rs.getInt("grp_id");
                TxGroup g = sbdb.getTxGroup(grpID);
                g.updateAudit();
            }
            sql = "UPDATE " + sbdb.DBTableName("GROUPMBR") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));

            // now do all the checking to see if we need to delete the genus
            int donorGenID = 0;
            // donorGenID stays 0 if no donor row is found.
            sql = "SELECT gen_id FROM " + sbdb.DBTableName("species") + " WHERE spec_id=" + donor;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                donorGenID = rs.getInt("gen_id");
            }
            boolean deleteGenus = true;
            // are other species pointing to this genus? If so, do not delete
            sql = "SELECT gen_id FROM " + sbdb.DBTableName("species") + " WHERE gen_id=" + donorGenID + " AND spec_id <>" + donor;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                deleteGenus = false;
            }

            // also remove this genus from any groups it has entries in - if we don't retain the synonym
            if (retainJuniorSynonym == 0 && deleteGenus == true) {
                // The genus is fetched from the database and passed as a one-element list to each
                // genus-level group's deleteGenera, followed by that group's audit update.
                Genus genus = sbdb.getGenus(donorGenID);
                List<Genus> genera = new ArrayList<>();
                genera.add(genus);
                sql = "SELECT grp_id FROM " + sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE gen_id=" + donorGenID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    grpID = rs.getInt("grp_id");
                    TxGroup g = sbdb.getTxGroup(grpID);
                    g.deleteGenera(genera);
                    g.updateAudit();
                }
            }

            sql = "SELECT ovr_id FROM ";
            sql += sbdb.DBTableName("OVR_MAP");
            sql += " WHERE spec_id=" + target;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Same pattern as for groups: donor rows for an ovr_id the target already has are
            // removed before the repointing.
            while (rs.next()) {
                int ovrID = rs.getInt("ovr_id");
                sql = "DELETE FROM ";
                sql += sbdb.DBTableName("OVR_MAP");
                sql += " WHERE spec_id=" + donor;
                sql += " AND ovr_id=" + ovrID;
                stmt2.executeUpdate(sbdb.modQuery(sql));
            }
            // If the repointing UPDATE throws SQLException, the donor's remaining OVR_MAP rows are
            // deleted instead, and the merge goes on.
            try {
                sql = "UPDATE " + sbdb.DBTableName("OVR_MAP") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            } catch (SQLException ex) {
                sql = "DELETE FROM " + sbdb.DBTableName("OVR_MAP") + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            if (retainJuniorSynonym == 0) {
                // now check if the target is a synonym for the donor
                sql = "DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE spec_id=" + donor + " AND pref=" + target;
                // A row (spec_id=donor, pref=target) would become (target, target) after the
                // spec_id UPDATE further down. When the donor is retained, that row is the wanted
                // synonymy link and stays.
                stmt.executeUpdate(sbdb.modQuery(sql));
            }

            // now check if the donor is a synonym for the target
            sql = "DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE spec_id=" + target + " AND pref=" + donor;
            // A row (spec_id=target, pref=donor) would make the target its own preferred term
            // after the pref UPDATE below. It is dropped whether or not the donor is retained.
            stmt.executeUpdate(sbdb.modQuery(sql));

            // In the retain case, the link from donor to target is added to the given scheme if it
            // is not there yet. The donor's other synonymy rows are left as they are.
            if (retainJuniorSynonym > 0) {
                // check whether target is already the preferred term for donor in this scheme
                sql = "SELECT pref FROM ";
                sql += sbdb.DBTableName("SYNONYMY");
                sql += " WHERE pref=" + target + " AND spec_id=" + donor + " AND sch_id=" + retainJuniorSynonym;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (!rs.next()) {
                    // not already there - add the synonymy entry
                    sql = "INSERT INTO ";
                    sql += sbdb.DBTableName("SYNONYMY");
                    sql += " (sch_id, pref, spec_id) VALUES (" + retainJuniorSynonym + "," + target + "," + donor + ")";
                    stmt2.executeUpdate(sbdb.modQuery(sql));
                }
            } else {
                // Without retention, donor rows that duplicate one of the target's (pref, scheme)
                // pairs are deleted. Then the remaining donor references, both as synonym and as
                // preferred term, are repointed to the target.
                sql = "SELECT pref,sch_id FROM ";
                sql += sbdb.DBTableName("SYNONYMY");
                sql += " WHERE spec_id=" + target;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int prefID = rs.getInt("pref");
                    int schID = rs.getInt("sch_id");
                    sql = "DELETE FROM ";
                    sql += sbdb.DBTableName("SYNONYMY");
                    sql += " WHERE spec_id=" + donor;
                    sql += " AND pref=" + prefID;
                    sql += " AND sch_id=" + schID;
                    stmt2.executeUpdate(sbdb.modQuery(sql));
                }
                sql = "UPDATE " + sbdb.DBTableName("SYNONYMY") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "UPDATE " + sbdb.DBTableName("SYNONYMY") + " SET pref=" + target + " WHERE pref=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }

            // now update SIPM codes
            try {
                // If the repointing throws SQLException, the donor's codes are deleted instead.
                sql = "UPDATE " + sbdb.DBTableName("SIPMCODE") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            } catch (SQLException ex) {
                sql = "DELETE FROM " + sbdb.DBTableName("SIPMCODE") + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }

            // now update slide store

            sql = "UPDATE " + sbdb.DBTableName("SPECIMEN") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));

            // set the server date
            Audit.setServerDate(sbdb, stmt);

            // now update occurrences
            sql = "SELECT well_id, samp_id, analy_id FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + donor;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET updater=" + sbdb.getUser().getUsrID()
                        + ",updated='" + SB.DBdtf.format(Audit.serverDate) + "' WHERE "
                        + " well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID;
                stmt2.executeUpdate(sbdb.modQuery(sql));
            }
            // stmt2 is finished here. The try-with-resources closes it again, which JDBC defines
            // as having no effect.
            stmt2.close();
            sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET spec_id=" + target;
            // A targetSpecType of -1 or lower leaves each occurrence's spec type unchanged; 0 and
            // above overwrites it.
            if (targetSpecType > -1) {
                sql += ",spec_type_id=" + targetSpecType;
            }
            sql += " WHERE spec_id=" + donor;
            System.out.println("SQL: " + sbdb.modQuery(sql));
            stmt.executeUpdate(sbdb.modQuery(sql));
            try {
                // If the repointing throws SQLException, the donor's TXLOAD rows are deleted
                // instead.
                sql = "UPDATE " + sbdb.DBTableName("TXLOAD") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            } catch (SQLException ex) {
                sql = "DELETE FROM " + sbdb.DBTableName("TXLOAD") + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            sql = "UPDATE " + sbdb.DBTableName("TXIMAGE") + " SET spec_id=" + target + " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));

            // need to copy the author, etc fields from donor and update if target does not have values
            sql = "UPDATE " + sbdb.DBTableName("SPECIES") + " SET author=(SELECT author FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=" + donor + ") WHERE spec_id=" + target + " AND (author is null or author='')";
            // These subqueries read the donor row, so they must run before that row is deleted
            // below. A target value is replaced only when it is NULL or empty; for example, an
            // empty target author takes the donor's author.
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("SPECIES") + " SET reference=(SELECT reference FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=" + donor + ") WHERE spec_id=" + target + " AND (reference is null or reference='')";
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("SPECIES") + " SET notes=(SELECT notes FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=" + donor + ") WHERE spec_id=" + target + " AND (notes is null or notes='')";
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("SPECIES") + " SET url=(SELECT url FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=" + donor + ") WHERE spec_id=" + target + " AND (url is null or url='')";
            stmt.executeUpdate(sbdb.modQuery(sql));

            // lastly delete the species
            if (retainJuniorSynonym == 0) {
                sql = "DELETE FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=" + donor;
                stmt.executeUpdate(sbdb.modQuery(sql));

                // also delete the genus entry, if required
                if (deleteGenus) {
                    sql = "DELETE FROM " + sbdb.DBTableName("groupmbr_genus") + " WHERE gen_id=" + donorGenID;
                    sql = "DELETE FROM " + sbdb.DBTableName("genus") + " WHERE gen_id=" + donorGenID;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }
            // True means both the donor species row and its genus row were deleted.
            return deleteGenus && retainJuniorSynonym == 0;
        }
    }

    /**
     * In-memory counterpart of the SQL fill-in step in merge. Each of author, reference, notes and
     * URL is copied from donor only when this taxon's value is blank and the donor's is not.
     * Nothing is written to the database and no change is flagged.
     */
    void updateMergeRefs(Taxon donor) {
        if (StringUtils.isBlank(getAuthor()) && !StringUtils.isBlank(donor.getAuthor())) {
            taxon.setAuthor(donor.getAuthor());
        }
        if (StringUtils.isBlank(getReference()) && !StringUtils.isBlank(donor.getReference())) {
            taxon.setReference(donor.getReference());
        }
        if (StringUtils.isBlank(getNotes()) && !StringUtils.isBlank(donor.getNotes())) {
            taxon.setNotes(donor.getNotes());
        }
        if (StringUtils.isBlank(getURL()) && !StringUtils.isBlank(donor.getURL())) {
            taxon.setUrl(donor.getURL());
        }
    }

    void update(SBdb sbdb, Builder builder) throws java.sql.SQLException, SBPermissionException {
        // The permission check applies only when connected; offline, the builder is applied in
        // memory alone.
        if (sbdb.isConnected() && !SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException("No permission to edit taxon");
        }

        if (sbdb.isConnected()) {
            try (
                    Statement stmt = sbdb.getDatabase().createStatement();) {
                // The builder's record gets a server-time audit stamp, then the whole species row
                // is rewritten from it. copyFields afterwards copies the builder into this taxon,
                // refreshes the genus copy and flags the change.
                builder.taxon.updateAudit(sbdb, Audit.getDatabaseServerDate(sbdb, stmt).toInstant());
                String sql = "UPDATE " + sbdb.DBTableName("species") + " SET gen_id=" + builder.taxon.getGenus().getGenID()
                        + ",q1=" + SB.DBString(builder.taxon.getQ1().toString(false))
                        + ",q2=" + SB.DBString(builder.taxon.getQ2().toString(false))
                        + ",q3=" + SB.DBString(builder.taxon.getQ3().toString(false))
                        + ",q4=" + SB.DBString(builder.taxon.getQ4().toString(false))
                        + ",species=" + SB.DBString(builder.taxon.getSpecies())
                        + ",sub_spec=" + SB.DBString(builder.taxon.getSubSpecies())
                        + ",alphacode=" + SB.DBString(builder.taxon.getAlphaCode())
                        + ",author=" + SB.DBString(builder.taxon.getAuthor())
                        + ",reference=" + SB.DBString(builder.taxon.getReference())
                        + ",notes=" + SB.DBString(builder.taxon.getNotes())
                        + ",url=" + SB.DBString(builder.taxon.getUrl())
                        + "," + Audit.sqlUpdate(builder.taxon.getAudit())
                        + " WHERE spec_id=" + getSpecID();
                stmt.executeUpdate(this.sbdb.modQuery(sql));
            }
        }
        copyFields(builder);
    }

    /**
     * Variant that takes a model taxon directly and does no permission check. After the optional
     * row write, the argument's genus is replaced by the genus service's record for the same ID;
     * Optional.get throws NoSuchElementException if there is none. The fields are then copied into
     * the wrapped record and the change is flagged. The argument object itself is modified.
     */
    void update(SBdb sbdb, com.valdetix.model3.taxon.Taxon taxon) throws java.sql.SQLException {
        if (sbdb.isConnected()) {
            try (
                    Statement stmt = sbdb.getDatabase().createStatement();) {
                taxon.updateAudit(sbdb, Audit.getDatabaseServerDate(sbdb, stmt).toInstant());
                String sql = "UPDATE " + sbdb.DBTableName("species") + " SET gen_id=" + taxon.getGenus().getGenID()
                        + ",q1=" + SB.DBString(taxon.getQ1().toString(false))
                        + ",q2=" + SB.DBString(taxon.getQ2().toString(false))
                        + ",q3=" + SB.DBString(taxon.getQ3().toString(false))
                        + ",q4=" + SB.DBString(taxon.getQ4().toString(false))
                        + ",species=" + SB.DBString(taxon.getSpecies())
                        + ",sub_spec=" + SB.DBString(taxon.getSubSpecies())
                        + ",alphacode=" + SB.DBString(taxon.getAlphaCode())
                        + ",author=" + SB.DBString(taxon.getAuthor())
                        + ",reference=" + SB.DBString(taxon.getReference())
                        + ",notes=" + SB.DBString(taxon.getNotes())
                        + ",url=" + SB.DBString(taxon.getUrl())
                        + "," + Audit.sqlUpdate(taxon.getAudit())
                        + " WHERE spec_id=" + getSpecID();
                stmt.executeUpdate(this.sbdb.modQuery(sql));
            }
        }

        taxon.setGenus(sbdb.getGenusService().findGenus(taxon.getGenus().getGenID())
                .get());

        com.valdetix.model3.taxon.Taxon.copyFields(this.taxon, taxon);
        updatePublisher.setTaxonDetailsChanged();
    }

    /**
     * Counts this species' occurrence rows; withSpecType restricts the count to rows with a
     * positive spec_type_id. A spec ID below 1 returns 0 without a query, before the null-database
     * check.
     */
    public int checkOcc(boolean withSpecType) throws java.sql.SQLException {
        if (getSpecID() < 1) {
            return 0;
        }
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
        }
        int nSpecies = 0;
        String sql = "SELECT count(spec_id) as nspecies FROM ";
        sql += sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + getSpecID();
        if (withSpecType) {
            sql += " AND spec_type_id > 0";
        }
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nSpecies += rs.getInt("nspecies");
            }
        }
        return nSpecies;
    }

    /**
     * Same count limited to one spec_type_id value, with the same early 0 for IDs below 1.
     */
    public int checkOcc(int specTypeID) throws java.sql.SQLException {
        if (getSpecID() < 1) {
            return 0;
        }
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
        }
        int nSpecies = 0;
        String sql = "SELECT count(spec_id) as nspecies FROM ";
        sql += sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + getSpecID() + " AND spec_type_id=" + specTypeID;
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nSpecies += rs.getInt("nspecies");
            }
        }
        return nSpecies;
    }

    /**
     * Counts direct group memberships only; groups that include the whole genus are not counted
     * here, though getGroups adds them. Unlike checkOcc, there is no early return for an unset
     * spec ID.
     */
    public int checkGroupOcc() throws java.sql.SQLException {
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkGroupOcc()");
        }
        int nGroups = 0;
        String sql = "SELECT count(grp_id) as ngroup FROM ";
        sql += sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=" + getSpecID();
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nGroups += rs.getInt("ngroup");
            }
        }
        return nGroups;
    }

    /**
     * Inserts this taxon's row and writes an optional column only when it has a value. The column
     * list and the VALUES list come from two runs of the same conditions in the same order, so any
     * change to one run must be mirrored in the other. Example: with only q1 and author set, the
     * columns are gen_id, species, spec_id, q1, author plus the audit columns, and the values
     * follow in that order. The audit is stamped from server time first.
     */
    private void storeDB(SBdb sbdb) throws java.sql.SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        taxon.updateAudit(sbdb, Audit.getDatabaseServerDate(sbdb, stmt).toInstant());
        String sql = "INSERT INTO " + sbdb.DBTableName("species") + " ( gen_id, species, spec_id ";
        if (this.getQ1().hasQuals()) {
            sql += ",q1";
        }
        if (this.getQ2().hasQuals()) {
            sql += ",q2";
        }
        if (this.getQ3().hasQuals()) {
            sql += ",q3";
        }
        // Sub-species, alpha code and author are tested with isEmpty, so they must not be null
        // here; Builder.author and Builder.alphaCode turn null into "". Reference, notes and URL
        // use isBlank, which also skips values made only of whitespace.
        if (!this.getSubSpecies().isEmpty()) {
            sql += ",sub_spec";
        }
        if (this.getQ4().hasQuals()) {
            sql += ",q4";
        }
        if (!this.getAlphaCode().isEmpty()) {
            sql += ",alphacode";
        }
        if (!this.getAuthor().isEmpty()) {
            sql += ",author";
        }
        if (!StringUtils.isBlank(this.getReference())) {
            sql += ",reference";
        }
        if (!StringUtils.isBlank(this.getNotes())) {
            sql += ",notes";
        }
        if (!StringUtils.isBlank(this.getURL())) {
            sql += ",url";
        }
        sql += "," + Audit.sqlFieldString();
        sql += ") VALUES (" + this.getGenID() + "," + SB.DBString(this.getSpecies()) + "," + this.getSpecID();
        if (this.getQ1().hasQuals()) {
            sql += "," + SB.DBString(this.getQ1().toString(false));
        }
        if (this.getQ2().hasQuals()) {
            sql += "," + SB.DBString(this.getQ2().toString(false));
        }
        if (this.getQ3().hasQuals()) {
            sql += "," + SB.DBString(this.getQ3().toString(false));
        }
        if (!this.getSubSpecies().isEmpty()) {
            sql += "," + SB.DBString(this.getSubSpecies());
        }
        if (this.getQ4().hasQuals()) {
            sql += "," + SB.DBString(this.getQ4().toString(false));
        }
        if (!this.getAlphaCode().isEmpty()) {
            sql += "," + SB.DBString(this.getAlphaCode());
        }
        if (!this.getAuthor().isEmpty()) {
            sql += "," + SB.DBString(this.getAuthor());
        }
        if (!StringUtils.isBlank(this.getReference())) {
            sql += "," + SB.DBString(this.getReference());
        }
        if (!StringUtils.isBlank(this.getNotes())) {
            sql += "," + SB.DBString(this.getNotes());
        }
        if (!StringUtils.isBlank(this.getURL())) {
            sql += "," + SB.DBString(this.getURL());
        }
        sql += "," + Audit.sqlInsert(taxon.getAudit());
        sql += ")";
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
    }

    void clean(boolean convertSpeciesCase, Boolean spSpp) {
        taxon.clean(convertSpeciesCase, spSpp);
    }

    /**
     * Lists species names under optional category, genus and species filters; empty strings skip a
     * filter, while null arguments throw. Each filter clause ends in AND, and the join condition
     * g.gen_id=s.gen_id closes the WHERE, so no AND is left dangling. The species filter is a
     * prefix match: "ab" is upper-cased and gets % appended. Each result is the species name plus
     * " subsp. " and the sub-species when one exists, for example "alpha subsp. beta".
     */
    public static List<String> lookupSpecies(SBdb sbdb, String catMnem, String genus, String species) throws java.sql.SQLException {
        List<String> list = new LinkedList<>();
        String sql = "SELECT s.species, s.sub_spec FROM " + sbdb.DBTableName("GENUS") + " g,"
                + sbdb.DBTableName("SPECIES") + " s WHERE ";
        if (!catMnem.isEmpty()) {
            sql += "g.cat_mnem=" + SB.DBString(catMnem) + " AND ";
        }
        if (!genus.isEmpty()) {
            sql += " ucase(g.genus)=" + SB.DBString(genus.toUpperCase()) + " AND ";
        }
        if (!species.isEmpty()) {
            sql += " ucase(s.species) like " + SB.DBString(species.toUpperCase() + "%") + " AND";
        }
        sql += " g.gen_id=s.gen_id ORDER by species";
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                String item = rs.getString("species");
                String subSpec = rs.getString("sub_spec");
                if (subSpec != null && subSpec.length() > 0) {
                    item += " subsp. " + subSpec;
                }
                list.add(item);
            }
        }
        return (list);
    }

    public Discipline getDisc() {
        return taxon.getGenus().getCategory().getDiscipline();
    }

    /**
     * Finds species rows in genus g whose name matches either exactly or after upper-casing both
     * sides. For sub-species and each qualifier, a null argument adds no condition, while an empty
     * value requires the column to be NULL or empty. Returns null, not an empty array, when
     * nothing matches. The statement belongs to the caller and is not closed here.
     */
    static Taxon[] load(SBdb sbdb, Statement stmt, Genus g, String species, String subSpecies,
                              Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4) throws java.sql.SQLException {
        String sql = "SELECT spec_id, species, q1, q2, q3, sub_spec, q4, alphacode, author, reference, notes, url, "
                + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("SPECIES");
        sql += " WHERE (species=" + SB.DBString(species) + " OR ucase(species)="
                + SB.DBString(species.toUpperCase()) + ") AND gen_id=" + g.getGenID();
        if (sq1 != null) {
            if (sq1.hasQuals()) {
                sql += " AND lcase(q1)=" + SB.DBString(sq1.toString());
            } else {
                sql += " AND (q1 IS NULL or q1='')";
            }
        }
        if (sq2 != null) {
            if (sq2.hasQuals()) {
                sql += " AND lcase(q2)=" + SB.DBString(sq2.toString());
            } else {
                sql += " AND (q2 IS NULL or q2='')";
            }
        }
        if (sq3 != null) {
            if (sq3.hasQuals()) {
                sql += " AND lcase(q3)=" + SB.DBString(sq3.toString());
            } else {
                sql += " AND (q3 IS NULL or q3='')";
            }
        }
        if (subSpecies != null) {
            if (!subSpecies.isEmpty()) {
                sql += " AND ucase(sub_spec)=" + SB.DBString(subSpecies.toUpperCase());
            } else {
                sql += " AND (sub_spec IS NULL or sub_spec='')";
            }
        }
        if (sq4 != null) {
            if (sq4.hasQuals()) {
                sql += " AND lcase(q4)=" + SB.DBString(sq4.toString());
            } else {
                sql += " AND (q4 IS NULL or q4='')";
            }
        }
        LinkedList<Taxon> results = new LinkedList<>();

        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            // Each row is built with a fresh no-argument builder, so the audit columns selected
            // above are not read into the result. build rechecks the genus and subscribes the new
            // taxon to it.
            Builder builder =new Builder();
            int specID = rs.getInt("spec_id");
            builder.genus(g.getGenusCopy());
            builder.species(rs.getString("species"));
            builder.qual(4, rs.getString("q1"));
            builder.qual(5, rs.getString("q2"));
            builder.qual(6, rs.getString("q3"));
            builder.subSpecies(rs.getString("sub_spec"));
            builder.qual(7, rs.getString("q4"));
            builder.alphaCode(rs.getString("alphacode"));
            builder.author(rs.getString("author"));
            builder.reference((rs.getString("reference")));
            builder.notes(rs.getString("notes"));
            builder.url(rs.getString("url"));
            results.add(builder.build(specID, sbdb));
        }

        if (!results.isEmpty()) {
            return results.toArray(new Taxon[results.size()]);
        } else {
            return null;
        }
    }

    /**
     * Status text with author and category, without alpha code.
     */
    public String statusString() {
        return toString(true, false, true);
    }

    /**
     * Reads the static display flags, so changing them alters toString for every Taxon in the
     * process; getSortEntry does not depend on them.
     */
    @Override
    public String toString() {
        return toString(Taxon.includeAuthorInString, Taxon.includeAlphaInString, Taxon.includeCategoryInString);
    }

    public AttributedString toAttributedString(boolean useAuthor, boolean includeCat) {
        return taxon.toAttributedString(useAuthor, includeCat);
    }

    public AttributedString toAttributedString(boolean useItalics, boolean useAuthor, boolean includeCat) {
        return taxon.toAttributedString(useItalics, useAuthor, includeCat);
    }

    public AttributedString toAttributedString(boolean useItalics, boolean useAuthor, boolean includeCat, String suffix) {
        return taxon.toAttributedString(useItalics, useAuthor, includeCat, suffix);
    }

    /**
     * The argument order changes here: this method takes alpha code before category, while the
     * model call takes category before alpha code.
     */
    public String toString(boolean useAuthor, boolean useAlphaCode, boolean includeCat) {
        return taxon.toString(useAuthor, includeCat, useAlphaCode);
    }

    /**
     * Includes the category; the alpha code is left out.
     */
    public String toString(boolean useAuthor) {
        return taxon.toString(useAuthor, true, false);
    }

    public String toString(boolean useAuthor, boolean includeCat) {
        return taxon.toString(useAuthor, includeCat, false);
    }

    public String toGenString(boolean abr, boolean includeCat) {
        return taxon.toAbbreviatedGenusString(abr, includeCat);
    }

    public int isUndifferentiated() {
        // 1 when the model reports the taxon undifferentiated, 0 otherwise.
        return taxon.isUndifferentiated() ? 1 : 0;
    }

    public String getAuthorString(boolean useAuthor) {
        return taxon.getAuthorString(useAuthor);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return (true);
        }
        if (o == null) {
            return (false);
        }
        // Requires the exact class Taxon, so a subclass instance is never equal. After that, the
        // wrapped record and the database must be the same objects, not merely equal ones.
        if (o.getClass() != Taxon.class) {
            return (false);
        }
        if (((Taxon) o).taxon == this.taxon && ((Taxon) o).sbdb == this.sbdb) {
            return (true);
        }
        return (false);
    }

    @Override
    public int compareTo(Object rhs) {
        // Casts first, so a non-Taxon argument raises ClassCastException.
        return compareTo((Taxon) rhs);
    }

    public int compareTo(Taxon rhs) {
        return taxon.compareTo(rhs.taxon);
    }

    @Override
    public int hashCode() {
        return (getSpecID());
    }

    public void writeDEX(FileWriter out, String eol, boolean usePreferredTerm, int synScheme)
            throws java.io.IOException, java.sql.SQLException, util.SBException {
        // When a preferred term exists in synScheme, that term is written in place of this one,
        // recursing until a taxon without a preferred term is reached. Otherwise the output is a
        // "Species = " header, the ID, the genus block, one line for each qualifier, sub-species,
        // author or alpha code that has a value, and a closing blank line.
        if (usePreferredTerm) {
            Taxon taxon = getPreferred(synScheme);
            if (taxon != null) {
                taxon.writeDEX(out, eol, usePreferredTerm, synScheme);
                return;
            }
        }
        out.write("Species = " + this.toString(true, false, false) + eol);
        out.write("   ID : " + getSpecID() + eol);
        sbdb.getGenus(getGenID()).writeDEX(out, eol);
        if (getQ1().hasQuals()) {
            out.write("   Pre-Species qualifier : " + getQ1().toString() + eol);
        }
        out.write("   Species : " + getSpecies() + eol);
        if (getQ2().hasQuals()) {
            out.write("   Post-Species qualifier : " + getQ2().toString() + eol);
        }
        if (getQ3().hasQuals()) {
            out.write("   Pre-Subspecies qualifier : " + getQ3().toString() + eol);
        }
        if (!StringUtils.isBlank(getSubSpecies())) {
            out.write("   Subspecies : " + getSubSpecies() + eol);
        }
        if (getQ4().hasQuals()) {
            out.write("   Post-Subspecies qualifier : " + getQ4().toString() + eol);
        }
        if (!StringUtils.isBlank(getAuthor())) {
            out.write("   Author : " + getAuthor() + eol);
        }
        if (!StringUtils.isBlank(getAlphaCode())) {
            out.write("   Alphanumeric Code : " + getAlphaCode() + eol);
        }
        out.write(eol);
    }

    /**
     * Deprecated - SBugs.
     *
     * @param out output file pointer
     * @throws java.io.IOException if an I/O error occurs
     */
    @Deprecated
    public void writeSbugs(java.io.FileWriter out) throws java.io.IOException {
        // Writes the spec ID and display name on one line. A second line then holds, separated by
        // tabs, the category, genus qualifiers and names, species qualifiers and names, and
        // author, ending in a tab and a newline.
        out.write(String.valueOf(getSpecID()) + "\t" + this.toString() + "\n");
        out.write(getCatMnem() + "\t" + taxon.getGenus().getQ1().toString(true) + "\t" + getGenusName()
                + "\t" + taxon.getGenus().getQ2().toString(true) + "\t" + taxon.getGenus().getQ3().toString(true)
                + "\t" + getSubGenus() + "\t" + taxon.getGenus().getQ4().toString(true)
                + "\t" + getQ1().toString() + "\t" + getSpecies() + "\t"
                + getQ2().toString() + "\t" + getQ3().toString()
                + "\t" + getSubSpecies() + "\t" + getQ4().toString()
                + "\t" + getAuthor() + "\t");
        out.write("\t" + "\n");
    }

    public void writeXML(BufferedWriter out, int indent, List<File> files)
            throws java.io.IOException, java.sql.SQLException, util.SBException {
        // Expects a disconnected database, checked only when assertions are enabled. After the
        // taxon lines, a type image set found by spec ID is exported only if the user agrees. The
        // question is asked once through a Swing dialog, and the answer kept in exportImages
        // applies to all later taxa in the process. The image block indent is a string of indent
        // spaces.
        assert !sbdb.isConnected();
        XmlWriter.writeLines(out, XmlWriter.getIndentString(indent),
                XmlWriter.getTaxonLines(this.taxon));
        int typeImageSetID = sbdb.getTaxonImageService().getTypeImageSetID(getSpecID());
        if (typeImageSetID > 0) {
            if (exportImages == null) {
                exportImages = (JOptionPane.showConfirmDialog(null, "Export taxon images for type specimens?",
                        "Export Type Images", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
            }
            if (exportImages) {
                String ind = new String();
                while (ind.length() < indent) {
                    ind = ind + " ";
                }
                XmlWriter.writeImageSetXML(out, ind, files, true, typeImageSetID,
                        sbdb.getImageRecordService(), sbdb.getImageLoader());
            }
        }
    }

    public void storeSipmCode(int dictionary, Integer code) throws java.sql.SQLException, util.SBException,
            SBPermissionException {
        // If another species already has this code in this dictionary, SBException is thrown
        // before any change. Otherwise this species' code for the dictionary is deleted and, when
        // code is non-null, inserted again with the new value, so null removes the entry. The
        // cache is updated to match. If the cache was not loaded yet, it starts with just this
        // entry, and getSipmCode later fetches other dictionaries one at a time instead of in one
        // load.
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException("Insufficient privilege to update taxon numeric code");
        }

        try (Statement stmt = sbdb.getDatabase().createStatement();) {

            String sql = "SELECT COUNT(*) FROM " + sbdb.DBTableName("sipmcode") + " WHERE ccode=" + dictionary + " AND sipm_code=" + code + " AND spec_id<>" + getSpecID();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    throw new SBException("SIPM code is not unique to dictionary");
                }
            }

            sql = "DELETE FROM " + sbdb.DBTableName("sipmcode") + " WHERE ccode=" + dictionary + " AND spec_id=" + getSpecID();
            stmt.executeUpdate(sbdb.modQuery(sql));
            if (code != null) {
                sql = "INSERT INTO " + sbdb.DBTableName("sipmcode") + "(spec_ID,ccode,sipm_code) VALUES ("
                        + getSpecID() + "," + dictionary + "," + code + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

        if (sipmCode != null) {
            sipmCode.remove(dictionary);
        } else {
            sipmCode = new HashMap<Integer, Integer>();
        }
        if (code != null) {
            sipmCode.put(dictionary, code);
        }
    }

    public Taxon getPreferred(int synSch) throws java.sql.SQLException, util.SBException {
        // Spec IDs of 0 or below give null without a query.
        if (getSpecID() > 0) {
            return (sbdb.getPreferredTerm(synSch, getSpecID()));
        }
        return null;
    }

    public String getPrefString(int synSch) throws java.sql.SQLException, util.SBException {
        // Returns the preferred term's display text when the scheme has one. Otherwise it returns
        // this taxon's synonyms in the scheme as "(A,B,C)", or null when there are none or the
        // spec ID is not positive.
        if (getSpecID() > 0) {
            Taxon t = sbdb.getPreferredTerm(synSch, getSpecID());
            if (t != null) {
                return (t.toString());
            }
            List<Taxon> syns = sbdb.getSynonymy(synSch, getSpecID());
            String s = null;
            for (Taxon syn : syns) {
                s = ((s == null) ? "(" : s + ",") + syn.toString();
            }
            if (s != null) {
                s += ")";
            }
            return (s);
        }
        return null;
    }

    public boolean hasEvents() throws java.sql.SQLException {
        // True when at least one EVENTDIC row names this species.
        String sql = "SELECT count(spec_id) AS total FROM " + sbdb.DBTableName("EVENTDIC")
                + " WHERE spec_id=" + getSpecID();
        int nRows = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nRows = rs.getInt("total");
            }
        }
        return (nRows > 0);
    }

    public void getStats(int[] stats) throws java.sql.SQLException {
        // stats must have at least 7 entries, and every entry is cleared first. Indexes 5 and 6
        // count TR and CV situations. Situation counts and identification counts run
        // independently, so entries 3 and 4 together equal entry 0. Example: rows (INSITU,'?'),
        // (RW,'x') and (CV,'x') give [3,1,1,2,1,0,1].
        String sql = "SELECT situation,ident_type FROM " + sbdb.DBTableName("TAXONOCC")
                + " WHERE spec_id=" + getSpecID();
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
            while (rs.next()) {
                Situation situation = Situation.parse(rs.getString("situation"));
                char identType = SB.getDBChar(rs, "ident_type");
                stats[0]++;                                         // overall occurrences
                if (situation == Situation.INSITU) {
                    stats[1]++;                                     // in-situ
                }
                if (situation == Situation.RW) {
                    stats[2]++;                                     // reworked
                }
                if (identType == '?') {
                    stats[4]++;                                     // questionable
                } else {
                    stats[3]++;                                     // confirmed
                }
                if (situation == Situation.TR) {
                    stats[5]++;
                }
                if (situation == Situation.CV) {
                    stats[6]++;
                }
            }
        }
    }

    public int updateOcc(String field, char value) throws java.sql.SQLException, SBPermissionException {
        // Sets the named TAXONOCC column to the one-character value on every occurrence row of
        // this species and returns the number of rows changed. field is placed into the SQL text
        // as given, so it must be a column name.
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET "
                + field + "='" + value + "' WHERE spec_id=" + getSpecID();
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            int nUpdated = stmt.executeUpdate(sbdb.modQuery(sql));
            return (nUpdated);
        }
    }

    static void deleteSpecies(SBdb sbdb, Collection<Integer> specIDs, boolean delFss, ProgressMonitor monitor)
            throws java.sql.SQLException {
        List<PreparedStatement> pStmt = new LinkedList<>();
        String sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("OVR_MAP") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("SIPMCODE") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE pref=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("TXLOAD") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("TXDEPTH") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        sql = "DELETE FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=?";
        pStmt.add(sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql)));
        int i = 0;
        Iterator it = specIDs.iterator();
        try {
            while (it.hasNext()) {
                int specID = (Integer) it.next();
                Logger.getLogger(Taxon.class.getName()).log(Level.INFO, "Deleting species: " + specID);
                for (int n = (delFss ? 0 : 1); n < pStmt.size(); n++) {
                    PreparedStatement p = pStmt.get(n);
                    p.setInt(1, specID);
                    p.execute();
                }
                if (monitor != null) {
                    if (monitor.isInterrupted()) {
                        break;
                    }
                    monitor.setValue(i++);
                }
            }
        } finally {
            for (int n = 0; n < pStmt.size(); n++) {
                pStmt.get(n).close();
            }
        }

    }

    public static List<Taxon> search(SBdb SB, Discipline disc, String catMnem, boolean includeSubCategories, String genus, String subGenus,
                                     String species, String subSpecies, String alphaCode,
                                     String gq1, String gq2, String gq3, String gq4,
                                     String sq1, String sq2, String sq3, String sq4)
            throws java.sql.SQLException, util.SBException {

        // Searches species in SQL by genus criteria (via Genus.getSearchString), species,
        // sub-species and alpha code. Qualifiers are then filtered in Java: a non-null gq1..gq4
        // must equal qualifier positions 0..3, and a non-null sq1..sq4 must equal positions 4..7,
        // ignoring case. Results are sorted by category, genus, then species. The parameter named
        // SB hides the util.SB class, which is why the static helpers here are written as util.SB.
        String sql = "SELECT spec_id FROM " + SB.DBTableName("genus") + " g," + SB.DBTableName("species") + " s ";
        if (disc != null) {
            sql += ", " + SB.DBTableName("category") + " c ";
        }
        sql += "WHERE s.gen_id=g.gen_id AND ";
        sql += Genus.getSearchString(SB, disc, catMnem, includeSubCategories, genus.trim(), subGenus.trim());
        // Upper-casing turns the micro sign µ into Greek capital mu, and the replace puts µ back,
        // so stored names containing µ still compare as written.
        String text = species.trim().toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5');
        if (text.length() > 0 && !text.equals("%")) {
            // A joining AND is added only when the SQL does not already end in "AND ", so a clause
            // follows directly when the text before it already ends that way.
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            // With a % wildcard, the text also matches a name in parentheses: "AB%" finds names
            // starting AB and names starting (AB.
            if (text.indexOf('%') >= 0) {
                sql += "(ucase(s.species) like " + util.SB.DBString(text) + " OR ucase(s.species) like " + util.SB.DBString("(" + text) + ")";
            } else {
                sql += "ucase(s.species)=" + util.SB.DBString(text);
            }
        }
        text = subSpecies.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5');
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "(ucase(s.sub_spec) like " + util.SB.DBString(text) + " OR ucase(s.sub_spec) like " + util.SB.DBString("(" + text) + ")";
            } else {
                sql += "ucase(s.sub_spec)=" + util.SB.DBString(text);
            }
        }
        text = alphaCode.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "ucase(s.alphaCode) like " + util.SB.DBString(text);
            } else {
                sql += "ucase(s.alphaCode)=" + util.SB.DBString(text);
            }
        }
        // A trailing AND left over is trimmed: "... AND" loses its last four characters, the AND
        // and the space before it.
        sql = sql.trim();
        if (sql.endsWith("AND")) {
            sql = sql.substring(0, sql.length() - 4);
        }
        List<Taxon> resultList;
        try (Statement stmt = SB.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            resultList = new LinkedList<>();
            while (rs.next()) {
                Taxon taxon = SB.getTaxon(rs.getInt("spec_id"));
                boolean toAdd = true;

                if (gq1 != null) {
                    if (!taxon.getQualifier(0).toString().equalsIgnoreCase(gq1)) {
                        toAdd = false;
                    }
                }

                if (gq2 != null) {
                    if (!taxon.getQualifier(1).toString().equalsIgnoreCase(gq2)) {
                        toAdd = false;
                    }
                }

                if (gq3 != null) {
                    if (!taxon.getQualifier(2).toString().equalsIgnoreCase(gq3)) {
                        toAdd = false;
                    }
                }

                if (gq4 != null) {
                    if (!taxon.getQualifier(3).toString().equalsIgnoreCase(gq4)) {
                        toAdd = false;
                    }
                }

                if (sq1 != null) {
                    if (!taxon.getQualifier(4).toString().equalsIgnoreCase(sq1)) {
                        toAdd = false;
                    }
                }

                if (sq2 != null) {
                    if (!taxon.getQualifier(5).toString().equalsIgnoreCase(sq2)) {
                        toAdd = false;
                    }
                }

                if (sq3 != null) {
                    if (!taxon.getQualifier(6).toString().equalsIgnoreCase(sq3)) {
                        toAdd = false;
                    }
                }

                if (sq4 != null) {
                    if (!taxon.getQualifier(7).toString().equalsIgnoreCase(sq4)) {
                        toAdd = false;
                    }
                }

                if (toAdd) {
                    resultList.add(taxon);
                }

            }
            Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        }
        return resultList;
    }

    public static List<Taxon> searchSoundex(SBdb SB, String genus, String subGenus, String species, String subSpecies)
            throws java.sql.SQLException, util.SBException {

        String sql = "SELECT spec_id FROM " + SB.DBTableName("genus") + " g," + SB.DBTableName("species") + " s WHERE s.gen_id=g.gen_id ";
        String text = genus.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "");
            sql += "upper(soundex(g.genus))=soundex(" + util.SB.DBString(text) + ")";
        }
        text = subGenus.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "");
            sql += "upper(soundex(g.sub_genus))=soundex(" + util.SB.DBString(text) + ")";
        }
        text = species.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "");
            sql += "upper(soundex(s.species))=soundex(" + util.SB.DBString(text) + ")";
        }
        text = subSpecies.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - 4) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "");
            sql += "upper(soundex(s.sub_spec))=soundex(" + util.SB.DBString(text) + ")";
        }
        Statement stmt = SB.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        List<Taxon> resultList = new LinkedList<>();
        while (rs.next()) {
            Taxon taxon = SB.getTaxon(rs.getInt("spec_id"));
            resultList.add(taxon);
        }
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        stmt.close();
        return resultList;
    }

    public static List<Integer> getUnusedSpecies(SBdb sbdb) throws java.sql.SQLException {
        // Starts from every species ID and removes those found in TAXONOCC or EVENTDIC, returning
        // the rest. Integer.valueOf makes remove pick remove(Object) rather than remove(int
        // index); each such call scans the list. An occurrence spec ID with no species row is
        // printed to standard output, while event IDs with no species row pass without a message.
        List<Integer> taxaToDie = new LinkedList<>();
        String sql = "SELECT spec_id FROM " + sbdb.DBTableName("species");
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                taxaToDie.add(rs.getInt("spec_id"));
            }
            sql = "SELECT distinct(spec_id) FROM " + sbdb.DBTableName("taxonocc");
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                if (!taxaToDie.remove(Integer.valueOf(specID))) {
                    System.out.println("TAXONOCC SpecID with no corresponding species record: " + specID);
                }
            }
            sql = "SELECT distinct(spec_id) FROM " + sbdb.DBTableName("eventdic");
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                if (!taxaToDie.remove(Integer.valueOf(specID))) {
                }
            }
        }
        return taxaToDie;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the Taxon that created it. It
     * pairs a well ID with an occurrence count.
     */
    public class TaxonWellOccTotal {

        TaxonWellOccTotal(int w, int n) {
            wellID = w;
            nOcc = n;
        }

        public int getWellID() {
            return wellID;
        }

        public int getNOcc() {
            return nOcc;
        }

        int wellID;
        int nOcc;
    }

    ;

    public List<TaxonWellOccTotal> search(SBdb db, Project project, Double upper, Double lower, int abund, String addSql)
            throws java.sql.SQLException {
        String sql = "SELECT f.well_id, count(f.spec_id) as Total FROM ";
        sql += sbdb.DBTableName("TAXONOCC");
        sql += " f, ";
        if (project != null && project.getID() > 0) {
            sql += db.DBTableName("WELLIST_MBR");
            sql += " w, ";
            sql += db.DBTableName("WELLIST");
            sql += " wl, ";
        }
        sql += sbdb.DBTableName("SAMPLES");
        sql += " s WHERE f.well_id=s.well_id AND f.samp_id=s.samp_id AND f.spec_id="
                + getSpecID();
        // abund > 0 keeps occurrences whose coarse, medium or fine value is strictly above the
        // threshold.
        if (abund > 0) {
            sql += " AND (f.coarse>" + abund + " OR f.medium>" + abund + " OR f.fine>" + abund + ")";
        }
        if (upper != null) {
            if (sbdb.getDBType() == DBType.ACCESS) {
                sql += " AND IIF(IsNull(s.top_depth),s.base_depth,s.top_depth)>=" + upper;
            } else {
                sql += " AND NVL(s.top_depth,s.base_depth)>=" + upper;
            }
        }
        if (lower != null) {
            if (sbdb.getDBType() == DBType.ACCESS) {
                sql += " AND IIF(IsNull(s.base_depth),s.top_depth,s.base_depth)<=" + lower;
            } else {
                sql += " AND NVL(s.base_depth,s.top_depth)<=" + lower;
            }
        }
        if (project != null && project.getID() > 0) {
            sql += " AND f.well_id=w.well_id AND w.wellist_id=wl.wellist_id AND wl.proj_id=" + project.getID();
        }
        if (addSql != null) {
            sql += addSql;
        }
        sql += " Group by f.well_id";
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List<TaxonWellOccTotal> resultList = new LinkedList<>();
            while (rs.next()) {
                resultList.add(new TaxonWellOccTotal(rs.getInt("well_id"), rs.getInt("total")));
            }
            return (resultList);
        } finally {
            stmt.close();
        }
    }

    public static List<Taxon> search(SBdb db, int upperCode, int lowerCode, int dictID) throws java.sql.SQLException {
        // The bounds are swapped so that upperCode ≥ lowerCode. After that, a negative bound turns
        // the range into a single-code match: (500, -1) and (-1, 500) both give sipm_code=500,
        // while (200, 100) gives 100 to 200 inclusive.
        if (upperCode < lowerCode) {
            int temp = upperCode;
            upperCode = lowerCode;
            lowerCode = temp;
        }
        List<Taxon> resultList = new LinkedList<>();
        String sql = "SELECT DISTINCT spec_id FROM " + db.DBTableName("SIPMCODE") + " WHERE sipm_code";
        if (upperCode < 0) {
            sql += "=" + lowerCode;
        } else if (lowerCode < 0) {
            sql += "=" + upperCode;
        } else {
            sql += ">=" + lowerCode + " AND sipm_code<=" + upperCode;
        }
        sql += " AND ccode=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, dictID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(db.getTaxon(rs.getInt("spec_id")));
            }
            Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        } finally {
            stmt.close();
        }
        return (resultList);
    }

    public static List<Taxon> search(SBdb SB, Set<Discipline> discs, TxGroup group, Project project, IGDUnitBase unit, int abund, String addSql)
            throws java.sql.SQLException, util.SBException {
        // Finds taxa in the wells where unit is the upper or lower zone of an interval. For each
        // well, the interval's top and base samples give the shallowest and deepest depth, taken
        // from top or base depth according to useSampleTops. The unit type picks the interval
        // table: IGD for IGDUnit, IGD_LSTRAT otherwise. The project filter picks wells here and is
        // passed as null to the per-well search.
        Statement stmt = SB.getDatabase().createStatement();
        List<Taxon> resultList = new LinkedList<>();
        String sql = "SELECT i.well_id,min(s1." + (SB.useSampleTops() ? "top_depth" : "base_depth") + ") AS upper,"
                + "max(s2." + (SB.useSampleTops() ? "top_depth" : "base_depth") + ") AS lower ";
        sql += "FROM " + ((unit instanceof IGDUnit) ? SB.DBTableName("IGD") : SB.DBTableName("IGD_LSTRAT")) + " i, "
                + SB.DBTableName("SAMPLES") + " s1, "
                + SB.DBTableName("SAMPLES") + " s2";
        if (project != null && project.getID() > 0) {
            sql += ",";
            sql += SB.DBTableName("WELLIST_MBR");
            sql += " w ";
            sql += ",";
            sql += SB.DBTableName("WELLIST");
            sql += " wl ";
        }
        sql += " WHERE (i.upp_zone=" + unit.getUnitID()
                + " OR i.low_zone=" + unit.getUnitID() + ")"
                + " AND s1.well_id=i.well_id AND s2.well_id=i.well_id AND s1.samp_id=i.top_id AND s2.samp_id=i.base_id ";

        if (project != null && project.getID() > 0) {
            sql += " AND i.well_id=w.well_id AND w.wellist_id=wl.wellist_id AND wl.proj_id=" + project.getID();
        }
        sql += " GROUP BY i.well_id";
        System.out.println(sql);
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        while (rs.next()) {
            int wellID = rs.getInt("well_id");
            BigDecimal upper = rs.getBigDecimal("upper");
            BigDecimal lower = rs.getBigDecimal("lower");
            // Wells with either bound NULL are skipped.
            if (upper == null || lower == null) {
                continue;
            }
            System.out.println("Executing query for wellID=" + wellID
                    + " upper=" + upper + ", lower=" + lower);
            List<Taxon> wellResultList = Taxon.search(SB, discs, group, null, wellID,
                    upper.doubleValue(), lower.doubleValue(), abund, addSql);
            // merge results
            for (Taxon taxon : wellResultList) {
                // Duplicates across wells are dropped through Taxon.equals, which needs the same
                // wrapped record object.
                if (!resultList.contains(taxon)) {
                    resultList.add(taxon);
                }
            }
        }
        stmt.close();
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        return resultList;
    }

    public static List<Taxon> search(SBdb SB, Set<Discipline> discs, TxGroup group, Project project,
                                     int wellID, Double upper, Double lower, int abund, String addSql)
            throws java.sql.SQLException, util.SBException {
        // Finds distinct species occurring under the given disciplines, optionally limited by
        // group, project, well, abundance and depth window. discs must hold at least one
        // discipline; each becomes a disc_id term joined by OR. A sample passes a bound if either
        // of its depths lies past it: with upper 1000 and lower 1100, a sample from 990 to 1010
        // passes both. addSql is appended as is and needs its own leading AND.
        String sql = "SELECT DISTINCT f.spec_id FROM ";
        sql += SB.DBTableName("TAXONOCC");
        sql += " f, ";
        sql += SB.DBTableName("ANALY_HDR");
        sql += " a, ";
        if (group != null) {
            sql += SB.DBTableName("GROUPMBR");
            sql += " g, ";
        }
        if (project != null && project.getID() > 0) {
            sql += SB.DBTableName("WELLIST_MBR");
            sql += " w, ";
            sql += SB.DBTableName("WELLIST");
            sql += " wl, ";
        }
        sql += SB.DBTableName("SAMPLES");
        sql += " s WHERE f.analy_id=a.analy_id AND a.well_id=f.well_id AND f.samp_id=s.samp_id AND f.well_id=s.well_id";
        sql += " AND (" + StringUtils.join(discs.stream().map(disc -> "a.disc_id='" + disc.getChar() + "'").toList(), " OR ") + ")";
        if (abund > 0) {
            sql += " AND (f.coarse>" + abund + " OR f.medium>" + abund + " OR f.fine>" + abund + ")";
        }
        if (upper != null) {
            sql += " AND (s.top_depth>" + upper + " OR s.base_depth > " + upper + ")";
        }
        if (lower != null) {
            sql += " AND (s.base_depth<" + lower + " OR s.top_depth < " + lower + ")";
        }
        if (group != null) {
            sql += " AND f.spec_id=g.spec_id AND g.grp_id=" + group.getID();
        }
        if (project != null && project.getID() > 0) {
            sql += " AND f.well_id=w.well_id AND w.wellist_id=wl.wellist_id AND wl.proj_id=" + project.getID();
        }
        if (wellID > 0) {
            sql += " AND f.well_id=" + wellID;
        }
        if (addSql != null) {
            sql += addSql;
        }
        List<Taxon> resultList;
        try (Statement stmt = SB.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            resultList = new LinkedList<>();
            while (rs.next()) {
                resultList.add(SB.getTaxon(rs.getInt("spec_id")));
            }
            Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        }
        return resultList;
    }

    public static List<Taxon> search(SBdb sbdb, Date dateFrom, Date dateTo, Integer modifier)
            throws java.sql.SQLException, util.SBException {
        // dateFrom is required. With dateTo the range is BETWEEN the two dates; without it, the
        // match is strictly after dateFrom. A non-null modifier also requires that modifier value.
        if (dateFrom == null && dateTo == null) {
            throw new SBException("No dates to search on");
        } else if (dateFrom == null && dateTo != null) {
            throw new SBException("Date from null in between date search");
        }

        String sql = "SELECT distinct spec_id from " + sbdb.DBTableName("SPECIES");
        if (dateTo != null) {
            sql += " WHERE modified BETWEEN " + sbdb.DBDate(dateFrom) + " AND " + sbdb.DBDate(dateTo);
        } else {
            sql += " WHERE modified > " + sbdb.DBDate(dateFrom);
        }

        if (modifier != null) {
            sql += " AND modifier=" + modifier;
        }

        List<Taxon> resultList;
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            resultList = new LinkedList<>();
            while (rs.next()) {
                resultList.add(sbdb.getTaxon(rs.getInt("spec_id")));
            }
            Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        }
        return resultList;
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        // Two entries count as equivalent when their sort strings compare equal.
        return (getSortEntry().compareTo(e.getSortEntry()) == 0);
    }

    @Override
    public void onGenusDetailsUpdated(Genus genus) {
        // Replaces the genus copy with a fresh copy of the updated genus, flags the change and
        // fires this taxon's listeners at once.
        taxon.setGenus(genus.getGenusCopy());
        updatePublisher.setTaxonDetailsChanged();
        updatePublisher.notifyListeners();
    }

    /**
     * Changes to the genus's species list take no action here.
     */
    @Override
    public void onGenusSpeciesListUpdated(Genus genus, Collection<Integer> speciesAdded, Collection<Integer> speciesRemoved) {
    }

    /**
     * Deletion of the genus takes no action here either.
     */
    @Override
    public void onGenusDelete(Genus genus) {

    }

    /**
     * SORT_SIPMCODE needs a dictionary ID, so only the three-argument sort handles it.
     */
    public enum SortOrder {

        SORT_GENUS, SORT_SPECIES, SORT_CATEGORY, SORT_ALPHACODE, SORT_SIPMCODE
    }

    ;

    public static void sort(List<Taxon> list, SortOrder order) {
        // Sorts in place with chained comparators; SORT_SIPMCODE matches no case here and leaves
        // the list as it was.
        switch (order) {
            case SORT_GENUS:
                Collections.sort(list,
                        new TaxonCompareGenus(new TaxonCompareSpecies()));
                break;
            case SORT_SPECIES:
                Collections.sort(list,
                        new TaxonCompareSpecies());
                break;
            case SORT_CATEGORY:
                Collections.sort(list,
                        new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
                break;
            case SORT_ALPHACODE:
                Collections.sort(list,
                        new TaxonCompareAlphaCode(new TaxonCompareGenus(new TaxonCompareSpecies())));
                break;
        }
    }

    public static void sort(List<Taxon> list, SortOrder order, int sipmDictID) {
        // Orders by SIPM code in the given dictionary, breaking ties by genus and then species;
        // other orders go to the two-argument sort.
        switch (order) {
            case SORT_SIPMCODE:
                Collections.sort(list,
                        new TaxonCompareSIPMCode(sipmDictID, new TaxonCompareGenus(new TaxonCompareSpecies())));
                break;
            default:
                sort(list, order);
                break;
        }
    }

    public List<TxGroup> getGroups() throws java.sql.SQLException, SBException {
        // Throws SBException without a connected database. Direct group memberships are collected
        // first, then the groups that include this taxon's genus are added unless already listed.
        if (sbdb == null || !sbdb.isConnected()) {
            throw new SBException("Taxon.getGroups(). Not connected to database.");
        }
        LinkedList<TxGroup> groups = new LinkedList<>();
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            String sql = "SELECT grp_id FROM " + sbdb.DBTableName("groupmbr") + " WHERE spec_id=" + getSpecID();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                groups.add(sbdb.getTxGroup(rs.getInt("grp_id")));
            }
            sql = "SELECT grp_id FROM " + sbdb.DBTableName("groupmbr_genus") + " WHERE gen_id=" + getGenID();
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            TxGroup group;
            while (rs.next()) {
                group = sbdb.getTxGroup(rs.getInt("grp_id"));
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    private boolean hasUnreferencedImages() throws java.sql.SQLException {
        // Checks the image folder for a file whose path starts, ignoring case, with the folder, a
        // backslash, the file-safe display name (no author, no category) and "_". Example: folder
        // "img" and name "a:b" give the prefix img\a-b_. A null or empty folder setting, or a
        // directory that cannot be listed, gives false.
        String imageFolder = sbdb.getImageFolder();
        if (imageFolder == null || imageFolder.isEmpty()) {
            return false;
        }
        File dir = new File(imageFolder);
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].getPath().toLowerCase().startsWith((imageFolder + "\\" + subsFileNameChars(toString(false, false))).toLowerCase() + "_")) {
                return true;
            }
        }
        return false;
    }

    private String subsFileNameChars(String name) {
        // A double quote becomes a single quote, and the other listed characters become '-'; for
        // example x:"y" becomes x-'y'.
        char[] ILLEGAL_CHARACTERS = {'/', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        String newName = "";
        for (char c : name.toCharArray()) {
            for (char ill : ILLEGAL_CHARACTERS) {
                if (ill == c) {
                    // now subs
                    c = (ill == '"') ? '\'' : '-';
                    break;
                }
            }
            newName += c;
        }
        return newName;
    }

    public int nSlideStoreEntries() throws java.sql.SQLException {
        // Counts specimen rows of this species with a positive slidecell_id; spec IDs below 1 give
        // 0 without a query.
        if (getSpecID() < 1) {
            return 0;
        }
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
        }
        int nEntries = 0;
        String sql = "SELECT count(spec_id) as nspecies FROM ";
        sql += sbdb.DBTableName("SPECIMEN") + " WHERE spec_id=" + getSpecID() + " AND slidecell_id >  0";
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nEntries += rs.getInt("nspecies");
            }
        }
        return nEntries;
    }

    public boolean equalsBuilder(Builder builder) {
        // True when the builder's record is equivalent to this one and author, alpha code,
        // reference, notes and URL all match.
        if (!equalsBuilder(builder, true)) return false;
        if (!getAuthor().equals(builder.taxon.getAuthor())) return false;
        if (!getAlphaCode().equals(builder.taxon.getAlphaCode())) return false;
        return true;
    }

    public boolean equalsBuilder(Builder builder, boolean uniqueFieldsOnly) {
        // equivalent() decides the name match. Author and alpha code use equals on this taxon's
        // values, so those must not be null, while reference, notes and URL go through
        // Objects.equals and accept nulls.
        if (!builder.taxon.equivalent(taxon)) return false;
        if (!getAlphaCode().equals(builder.taxon.getAlphaCode())) return false;
        if (!getAuthor().equals(builder.taxon.getAuthor())) return false;
        if (!Objects.equals(getReference(), builder.taxon.getReference())) return false;
        if (!Objects.equals(getNotes(), builder.taxon.getNotes())) return false;
        if (!Objects.equals(getURL(), builder.taxon.getUrl())) return false;
        return true;
    }

    private Taxon(Builder builder, int specID, SBdb sbdb) {
        // Called only from Builder.build. The new record gets specID and the builder's fields,
        // then its genus is replaced by a copy of the database's genus object. This taxon
        // registers as that genus's listener, so onGenusDetailsUpdated can refresh the copy. A
        // SQLException in the lookup is rethrown unchecked through
        // SuppressedSQLException.withoutRollback.
        this.sbdb = sbdb;
        taxon = new com.valdetix.model3.taxon.Taxon(specID);
        com.valdetix.model3.taxon.Taxon.copyFields(taxon, builder.taxon);
        try {
            Genus modelGenus = sbdb.getGenus(builder.taxon.getGenus().getGenID());
            taxon.setGenus(modelGenus.getGenusCopy());
            modelGenus.registerListener(this);
        } catch (SQLException ex) {
            throw SuppressedSQLException.withoutRollback(ex);
        }
    }

    /**
     * Mutable holder for a new or edited taxon. Setters change the held model record and return
     * the builder for chaining. build makes a Taxon without any database write, store also takes a
     * new ID and inserts the row, and update applies the builder to an existing Taxon.
     */
    public static class Builder {

        private com.valdetix.model3.taxon.Taxon taxon;

        public Builder() {
            taxon = new com.valdetix.model3.taxon.Taxon();
        }

        Builder(com.valdetix.model3.taxon.Taxon taxon) {
            // Keeps the given record itself, so later setter calls change that same object.
            this.taxon = taxon;
        }

        static Builder copyOf(Taxon taxon) {
            Builder builder = new Builder();
            // Starts from the result of Taxon.copy on the source's wrapped record, not from the
            // record itself.
            builder.taxon = com.valdetix.model3.taxon.Taxon.copy(taxon.taxon);
            return builder;
        }

        private void validateFields() {
            // A genus with ID 0 counts as absent. The species text must be non-empty, and a null
            // species throws NullPointerException here.
            if (taxon.getGenus() == null || taxon.getGenus().getGenID() == 0) {
                throw new IllegalStateException("Attempt to build Taxon with no Genus: "
                        + taxon.getSpecies());
            }
            if (taxon.getSpecies().isEmpty()) {
                throw new IllegalStateException("Attempt to build Taxon with no name: "
                        + taxon.getGenus());
            }
        }

        Taxon build(int specID, SBdb sbdb) {
            // Checks run in this order: spec ID at least 1, non-null database, genus and species
            // fields, then the genus must exist in the database. No row is written.
            if (specID < 1) {
                throw new IllegalArgumentException("Attempt to build Taxon with illegal specID: " + specID);
            }
            if (sbdb == null) {
                throw new IllegalArgumentException("Attempt to build Taxon with null data model");
            }

            validateFields();

            try {
                if (null == sbdb.getGenus(taxon.getGenus().getGenID())) {
                    throw new IllegalStateException("New taxon genus does not exist");
                }
            } catch (SQLException ex) {
                throw SuppressedSQLException.withoutRollback(ex);
            }

            return new Taxon(this, specID, sbdb);
        }

        Taxon store(SBdb sbdb) throws java.sql.SQLException, SBPermissionException {
            // Requires write permission. The ID comes from nextControl before build, and the row
            // is inserted only after build returns.
            if (!SBRestrictable.canWrite(sbdb)) {
                throw new SBPermissionException("No permission to create new taxon");
            }
            int specID = sbdb.nextControl("SPECIES", "spec_id");

            Taxon taxon = build(specID, sbdb);

            taxon.storeDB(sbdb);

            return taxon;
        }

        public Builder genus(com.valdetix.model3.taxon.Genus g) {
            taxon.setGenus(g);
            return this;
        }

        public Builder qual(int pos, String q) {
            // Unlike the Qualifier overload, this one does not check the position range.
            taxon.setQualifier(pos, new Qualifier(pos, q));
            return this;
        }

        public Builder qual(int pos, Qualifier q) {
            // Positions outside 4..7 are ignored without notice, and null installs an empty
            // Qualifier at the position.
            if (pos < 4 || pos > 7) {
                return this;
            }
            if (q == null) {
                taxon.setQualifier(pos, new Qualifier(pos));
            } else {
                taxon.setQualifier(pos, q);
            }
            return this;
        }

        public Builder qual(int pos, TaxonQual q) {
            // Adds to the qualifier already at pos instead of replacing it.
            taxon.getQualifier(pos).addQual(q);
            return this;
        }

        public Builder speciesAdd(String species) {
            if (species != null) {
                // Appends with a space, so species "alpha" plus "beta" gives "alpha beta". An
                // empty species takes the text as it is, and null is ignored.
                taxon.setSpecies(taxon.getSpecies().isEmpty() ? species : taxon.getSpecies() + " " + species);
            }
            return this;
        }

        public Builder species(String species) {
            taxon.setSpecies(species);
            return this;
        }

        public Builder subSpecies(String subSpecies) {
            taxon.setSubSpecies(subSpecies);
            return this;
        }

        public Builder author(String author) {
            // trimToEmpty turns null into "" and strips surrounding blanks, so storeDB and
            // equalsBuilder can call isEmpty and equals on the author.
            taxon.setAuthor(StringUtils.trimToEmpty(author));
            return this;
        }

        public Builder alphaCode(String alphaCode) {
            // Same null-to-empty trimming as author, relied on by storeDB and equalsBuilder.
            taxon.setAlphaCode(StringUtils.trimToEmpty(alphaCode));
            return this;
        }

        public boolean hasQual(TaxonQual qual) {
            return taxon.hasQualifier(qual);
        }

        Builder notes(String notes) {
            taxon.setNotes(notes);
            return this;
        }

        Builder reference(String reference) {
            taxon.setReference(reference);
            return this;
        }

        Builder url(String url) {
            taxon.setUrl(url);
            return this;
        }

        Qualifier getQualifier(int i) {
            // Index i is offset by 4 as in getQualifierSpecies, but without the range check.
            return taxon.getQualifier(i + 4);
        }

        public String getName() {
            return taxon.getSpecies();
        }

        /** The taxon being built, shared with this builder. */
        public com.valdetix.model3.taxon.Taxon getTaxon() {
            return taxon;
        }

        public String getSubSpecies() {
            return taxon.getSubSpecies();
        }

        public String getAlphaCode() {
            return taxon.getAlphaCode();
        }

        String getAuthor() {
            return taxon.getAuthor();
        }

        com.valdetix.model3.taxon.Genus getGenus() {
            return taxon.getGenus();
        }
    }

    /**
     * Null until the first getSipmCode or storeSipmCode call; it maps dictionary ccode to code.
     */
    private HashMap<Integer, Integer> sipmCode = null;    // list of known SIPM codes for this taxon
    /**
     * Builder.build rejects a null database, so instances made through it always hold one.
     */
    private final SBdb sbdb;                             // database reference
    /**
     * setAlphaCode replaces it as a whole; the other update paths change it in place.
     */
    private com.valdetix.model3.taxon.Taxon taxon;
    /**
     * Starts empty; getDonorString returns it.
     */
    String donorString = "";
    String noAuthorDonorString = null;
    /**
     * Starts as the in-situ text; setDonorOccType replaces it.
     */
    String donorOccType = INSITU_OCC;
    /**
     * Set only through setLink; getStatus reports STORED while it is non-null.
     */
    private Taxon link;
    /**
     * The field initializer runs before the constructor body, so the publisher exists before the
     * constructor registers this taxon with its genus.
     */
    private final TaxonUpdatePublisher updatePublisher = new TaxonUpdatePublisher(this);

    // view constants
    public final static String INSITU_OCC = "In-situ";
    public final static String REWORKED_OCC = "Reworked";
    public final static String CAVED_OCC = "Caved";
    /**
     * Null until the first writeXML call that finds type images; that answer then applies to all
     * later exports in the process.
     */
    static Boolean exportImages = null;
    static SimpleDateFormat databaseDate = new SimpleDateFormat("yyyy-MM-dd");

    public final static String QUESTIONABLE_OCC = "Questionable";

    /**
     * Read by toString(); setting them changes the display text of all Taxon instances.
     */
    public static boolean includeAuthorInString = false;
    public static boolean includeCategoryInString = true;
    public static boolean includeAlphaInString = false;

    static int NQUAL = 8;   // one prequal and one postqual on each in A,B,C,D
    /**
     * Eight entries, matching NQUAL.
     */
    static int[] preqal = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
    static int NSYM = 9;
    static int MAXSYM = 6;
    /**
     * Nine strings, matching NSYM.
     */
    static String[] qulsym = new String[]{"\"", "?", "cf.", "aff.", "ss.", "sl.", "grp.", "sensu", "var."};
    /**
     * Eight rows of six entries each; six matches MAXSYM.
     */
    static int[][] symord = new int[][]{        // [field][symbol] symbol ordering (valid display order of symbols by field)
            {1, 2, 3, 0, -1, -1}, {1, 0, 6, 4, 5, -1}, {2, 3, 0, -1, -1, -1},
            {1, 0, 6, 4, 5, -1}, {2, 3, 0, -1, -1, -1}, {1, 0, 6, 4, 5, 7},
            {2, 3, 0, 8, -1, -1}, {1, 0, 4, 5, 7, -1}};
    /**
     * Eight rows of nine entries each; nine matches NSYM.
     */
    static int[][] mutexc = new int[][]{
            {1, 1, 2, 2, 0, 0, 0, 0, 0},
            {1, 1, 0, 0, 2, 2, 2, 0, 0},
            {1, 0, 2, 2, 0, 0, 0, 0, 0},
            {1, 1, 0, 0, 2, 2, 2, 0, 0},
            {1, 0, 2, 2, 0, 0, 0, 0, 0},
            {1, 1, 0, 0, 2, 2, 2, 2, 0},
            {1, 0, 2, 2, 0, 0, 0, 0, 2},
            {1, 1, 0, 0, 2, 2, 0, 2, 0}};
}
