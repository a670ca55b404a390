package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.image.OccurrenceImageDelete;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.SpeciesType;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.swing.undo.AbstractUndoableEdit;

import model3.taxa.TaxonCompareGenus;
import model3.taxa.TaxonCompareSpecies;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPrivilegeException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SortEntry;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * One analysis of a sample under one analyst header, holding its occurrence list and its field
 * values. Its row is keyed by well, sample and analysis ID. The setters that are refused while
 * connected only act on a workspace copy.
 */
public class Smpdtl extends SBObservable implements SbugsStatus, SortEntry {

    private final SBdb sbdb;
    private Sample sample;
    Smpdtl link = null;
    Color status = Smpdtl.NOTSTORED;

    public enum SortOrder {
        SORT_GENUS,
        SORT_CATEGORY,
        SORT_ALPHACODE,
        SORT_ABUND
    }

    private AnalystHeader header;
    private String label;
    private String picker;
    private String source;
    private String notes;
    private float weight = 0;
    private float coarse = 0;
    private float medium = 0;
    private float fine = 0;
    private int fov;
    private int proximal;
    private int distal;
    private Audit audit = new Audit();                          // Save audit as one unit.
    private boolean isLoaded = false;
    boolean isStored = false;

    /**
     * Maps an analysis state to the one-character barren column: PREPARED is stored as SQL null,
     * ANALYSED as "N" and BARREN as "Y".
     */
    public enum AnalysisType {
        PREPARED(null, "Prepared"),
        ANALYSED("N", "Analysed"),
        BARREN("Y", "Barren");
        private final String type;
        private final String description;

        AnalysisType(String s, String d) {
            type = s;
            description = d;
        }

        public String getString() {
            return description;
        }

        /**
         * Matches on the description text, as written to XML, ignoring case. Any unknown or null
         * text falls back to PREPARED.
         */
        public static AnalysisType parseType(String type) {
            for (AnalysisType t : values()) {
                if (t.description.equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return PREPARED;
        }

        /**
         * Matches on the database code. A null or unknown column value counts as PREPARED.
         */
        public static AnalysisType getTypeFromDB(String barrenField) {
            if (barrenField == null) {
                return PREPARED;
            }
            for (AnalysisType t : values()) {
                if (t.type != null && t.type.equalsIgnoreCase(barrenField)) {
                    return t;
                }
            }
            return PREPARED;
        }

        /**
         * Return a value that can be inserted in the appropriate database
         * field.
         *
         * @return
         */
        public String getDBString() {
            // Only the non-null codes are quoted. PREPARED yields a Java null, which string
            // concatenation writes into the SQL as the literal null.
            switch (this) {
                case ANALYSED:
                case BARREN:
                    return SB.DBString(type);
                case PREPARED:
                default:
                    return type;

            }
        }

        public boolean isAnalysed() {
            switch (this) {
                case PREPARED:
                default:
                    return false;
                case BARREN:
                case ANALYSED:
                    return true;
            }
        }
    }

    private AnalysisType analysisType;

    /**
     * Return an iterator over the occurrences.
     *
     * @return an iterator over the occurrences in the smpdtl object.
     */
    public Iterator<TaxonOcc> getOccurIterator() {
        // The iterator reads a snapshot of the list taken at this call and does not support
        // remove.
        return occur.iterator();
    }

    /**
     * Get the occurrence list in the order it is held internally. The list
     * will be returned in insertion order.
     *
     * @return a copy of the list of occurrences held by the smpdtl.
     */
    public List<TaxonOcc> getOccurUnsorted() {
        return new ArrayList<>(occur);
    }

    /**
     * Get the sorted list of occurrences.
     *
     * @return the occurrences sorted in the correct order.
     */
    public List<TaxonOcc> getOccurSorted() {
        ArrayList<TaxonOcc> copy = new ArrayList<>(occur);
        Collections.sort(copy, new TaxonOccCompare());
        return copy;
    }

    public TaxonOcc getOccur(int n) {
        // An index out of range gives null, not an exception.
        if (n >= 0 && n < occur.size()) {
            return occur.get(n);
        }
        return null;
    }

    public int getIndexOfOccur(TaxonOcc occ) {
        return occur.indexOf(occ);
    }

    /**
     * Number of occurrences.
     * <p>
     * NB. It is possible for one taxon to appear more than once, so this
     * may not equal the number of unique taxa in the list.
     *
     * @return number of occurrences.
     */
    public int getNOccs() {
        return occur.size();
    }

    /**
     * The number of occurrences, optionally excluding caved and reworked
     * occurrences.
     *
     * @param excludeRwCv
     *
     * @return the number of occurrences, excluding caved and reworked
     * occurrences if requested.
     */
    public int getNOccs(boolean excludeRwCv) {
        // Without exclusion, every occurrence counts, duplicates of one taxon included.
        if (!excludeRwCv) {
            return getNOccs();
        }

        /* 
         * Implementation detail: questionable occurrences 
         * are only counted if the species is not also present. So e.g., 
         *      1) Actinoscea cf. P. antiqua
         *      2) Alabamina sp.
         *      3) Alabamina? sp.
         *
         * Give a count of 2.
         *
         * TODO: Consequences for binomial nomenclature needs to be considered.
         */
        int n = 0;
        HashSet<Integer> sppGenera = new HashSet<>();
        HashSet<Integer> questionable = new HashSet<>(); // Associated with a valid name.

        /* 
         * Collect the number of 'sp.' occurrences by genus, and questionable 
         * occurrences by species ID. Then find where a genus does not also 
         * appear in another context (qualifying as a separate species).
         */
        for (TaxonOcc occ : occur) {
            // Caved and reworked occurrences are skipped in both passes, so they never count and
            // never cancel anything.
            if (occ.getCaved() || occ.getReworked()) {
                continue;
            }
            if (occ.getTaxon().getSpecies().equalsIgnoreCase("spp.")
                    || occ.getTaxon().getSpecies().equalsIgnoreCase("sp.")) {
                // Occurrences named "sp." or "spp." are collected by genus, so several unnamed
                // species in one genus count once.
                sppGenera.add(occ.getTaxon().getGenID());
            } else if (occ.getQuestionable()) {
                questionable.add(occ.getTaxon().getSpecID());
            } else {
                // A firm, named occurrence counts straight away, one per occurrence.
                n++;
            }

        }

        // The second pass drops every genus and species that also has a firm named occurrence. For
        // the example above, if the "cf." entry is flagged questionable, the first pass gives n=0,
        // genera {Alabamina} and questionable {antiqua}. Nothing cancels, so the result is 0+1+1 =
        // 2.
        for (TaxonOcc occ : occur) {
            if (occ.getCaved() || occ.getReworked()) {
                continue;
            }
            if (!(occ.getTaxon().getSpecies().equalsIgnoreCase("spp.")
                    || occ.getTaxon().getSpecies().equalsIgnoreCase("sp."))) {
                sppGenera.remove(occ.getTaxon().getGenID());
                // A questionable occurrence never cancels a questionable species; only an
                // unqualified occurrence of the same species does.
                if (!occ.getQuestionable()) {
                    questionable.remove(occ.getTaxon().getSpecID());
                }
            }
        }

        /* 
         * The sum of the cases where genera IDs and species IDs are not matched 
         * in another occurrence. 
         */
        n += sppGenera.size();
        n += questionable.size();

        return n;
    }

    private List<TaxonOcc> getOccur(Comparator comp) {
        List<TaxonOcc> occs = getOccurUnsorted();
        // A null comparator means abundance order under the header's abundance scheme, with ties
        // broken by category, genus and species. A missing scheme is passed on as null.
        if (comp == null) {
            Collections.sort(occs,
                    new TaxonOccCompareAbund(sbdb.getAbundanceSchemeService().findAbundanceScheme(getHeader().getAbnSchID()).orElse(null),
                            new TaxonCompareCategory(
                                    new TaxonCompareGenus(
                                            new TaxonCompareSpecies()))));
        } else {
            Collections.sort(occs, new TaxonOccCompare(comp));
        }
        return occs;
    }

    /**
     * Remove specified taxa from the sample analysis.
     *
     * @param taxaToExclude a list of taxonomic references.
     */
    public void excludeOccur(List<Taxon> taxaToExclude) {
        // Exclusion only edits the in-memory list and is refused when connected, so database rows
        // are never left out of step.
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to remove taxa from database.");
        }
        List<TaxonOcc> occsToExclude = new LinkedList<>();
        for (TaxonOcc occ : occur) {
            if (taxaToExclude.contains(occ.getTaxon())) {
                occsToExclude.add(occ);
            }
        }
        occur.removeAll(occsToExclude);
    }

    /**
     * Remove occurrences that do not match a taxon in the database taxonomy.
     * <p>
     * NB. This method does not save the result.
     */
    public void excludeUnmatchedTaxa() {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to remove taxa from database.");
        }
        List<TaxonOcc> occsToExclude = new LinkedList<>();
        for (TaxonOcc occ : occur) {
            // An occurrence whose taxon has no link to a database taxon is dropped.
            if (occ.getTaxon().getLink() == null) {
                occsToExclude.add(occ);
            }
        }
        occur.removeAll(occsToExclude);
    }

    public AnalystHeader getHeader() {
        return header;
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    public int getProximal() {
        return proximal;
    }

    public int getDistal() {
        return distal;
    }

    public List<TaxonOcc> getOccurSorted(SortOrder order) {
        switch (order) {
            case SORT_GENUS:
                return getOccur(new TaxonCompareGenus(new TaxonCompareSpecies()));

            case SORT_CATEGORY:
                return getOccur(new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));

            case SORT_ALPHACODE:
                return getOccur(new TaxonCompareAlphaCode(new TaxonCompareGenus(new TaxonCompareSpecies())));

            case SORT_ABUND:
                return getOccur(null);

            default:
                return getOccurSorted();
        }
    }

    /**
     * A copy-on-write list, so each loop over it walks a snapshot. That is why occurrences can be
     * added or removed inside those loops without an exception; the loop simply does not see the
     * change.
     */
    private final List<TaxonOcc> occur = new CopyOnWriteArrayList<>();

    public boolean isAnalysed() {
        return analysisType.isAnalysed();
    }

    void fillTaxonList(HashMap<Integer, Taxon> taxa) {
        occur.forEach((occ) -> {
            occ.fillTaxonList(taxa);
        });
    }

    /**
     * Analyst data ID indicating the set of analyses for a given discipline and
     * analyst.
     * <p>
     * A single analyst data ID relates to multiple samples, but occurrences are
     * stored in different tables
     *
     * @return the analystID
     */
    public int getAnalyID() {
        // An explicit exception here gives a clearer message than the bare dereference the other
        // header getters would hit.
        if (header == null) {
            throw new NullPointerException("Analyst header null in Smpdtl");
        }
        return header.getAnalyID();
    }

    /**
     * The discipline ID
     *
     * @return the discipline ID of the analyst header.
     */
    public char getDiscID() {
        return header.getDiscID();
    }

    public Discipline getDiscipline() {
        return header.getDiscipline();
    }

    public String getAnalystAbr() throws SQLException, SBException {
        return header.getAnalyst();
    }

    /**
     * The analyst's set number within a given discipline.
     * <p>
     * An analyst may have multiple sets of analyses for a given discipline.
     *
     * @return the analyst's set number.
     */
    public int getAnalyNo() {
        return header.getAnalyNumber();
    }

    public Sample getSample() {
        return sample;
    }

    public String getLabel() {
        return label;
    }

    public boolean getBarren() {
        return analysisType == AnalysisType.BARREN;
    }

    public AnalysisType getAnalysisType() {
        return analysisType;
    }

    public float getWeight() {
        return weight;
    }

    public float getCoarse() {
        return coarse;
    }

    public float getMedium() {
        return medium;
    }

    public float getFine() {
        return fine;
    }

    public int getFOV() {
        return fov;
    }

    public String getPicker() {
        return picker;
    }

    public String getSource() {
        return source;
    }

    public String getNotes() {
        return notes;
    }

    public boolean hasSplitCountData() {
        for (TaxonOcc fss : occur) {
            if (fss.getCoarse() > 0 || fss.getFine() > 0) {
                return true;
            }
        }
        return false;
    }

    public int getTotalCount() {
        int total = 0;
        total = occur.stream().map((occ) -> occ.getTotalCount()).reduce(total, Integer::sum);
        return total;
    }

    public int getTotalCount(boolean excludeRwCv) {
        int total = 0;
        for (TaxonOcc occ : occur) {
            if (excludeRwCv && (occ.getCaved() || occ.getReworked())) {
                continue;
            }
            total += occ.getTotalCount();
        }
        return total;
    }

    public Date getUpdated() {
        return audit.updated;
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifierID() {
        return audit.modifier;
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreatorID() {
        return audit.creator;
    }

    public int getUpdaterID() {
        return audit.updater;
    }

    /**
     * Returns date this record was last updated. Includes taxon updates as
     * well.
     *
     * @return
     */
    public Date getUpdatedCascaded() {
        // Gives the later of the analysis's own update time and the latest taxon update. Either
        // one alone is returned when the other is null.
        Date updated = getTaxonRefsUpdated();
        if (updated != null) {
            if (audit.updated != null) {
                if (updated.after(audit.updated)) {
                    return updated;
                } else {
                    return audit.updated;
                }
            } else {
                return updated;
            }
        } else {
            return audit.updated;
        }
    }

    /**
     * Return the maximum update date for all of the taxa referred to by the
     * occurrences contained in this analysis.
     *
     * @return the date and time of the last taxon update, or null if there are
     * no occurrences
     */
    public Date getTaxonRefsUpdated() {
        // Null when there are no occurrences. Otherwise the latest taxon update time, converted
        // from Instant to Date.
        Date updated = null;
        for (TaxonOcc occ : occur) {
            if (occ.getTaxon().getAudit().getUpdated() != null && (updated == null
                    || occ.getTaxon().getAudit().getUpdated().isAfter(updated.toInstant()))) {
                updated = new Date(occ.getTaxon().getAudit().getUpdated().toEpochMilli());
            }
        }
        return updated;
    }

    @Override
    public String toString() {
        if (audit.modified == null) {
            return "";
        }
        return SB.df.format(audit.modified);
    }

    /**
     * Return a string corresponding to the designated taxon for this analysis.
     *
     * @param t target taxon
     *
     * @return a string corresponding to the designated taxon for this analysis.
     */
    public String getOccurString(Taxon t) {
        String strg = "";
        for (TaxonOcc occ : occur) {
            // Occurrences are matched by species ID, not by reference, so several occurrences of
            // one species are joined with "; ".
            if (occ.getTaxon().getSpecID() == t.getSpecID()) {
                if (!strg.isEmpty()) {
                    strg += "; ";
                }
                strg += occ.toAbnString();
            }
        }
        return strg;
    }

    /**
     * Get a string of comma separated semi-quantitative abundance labels from
     * the sample analysis.
     *
     * @param semiQuant string to be updated with quantitative abundance data
     *
     * @return a comma delimited string of semi-quantitative abundance labels
     */
    String hasSemiQuantData(String semiQuant) {
        // Adds each new abundance label to the comma list. A label is skipped when its text
        // already appears anywhere in the string. A null argument starts the list with the first
        // label.
        for (TaxonOcc fss : occur) {
            if (fss.getSubAbund() != null && fss.getSubAbund().length() > 0) {
                if (semiQuant == null) {
                    semiQuant = fss.getSubAbund();
                } else if (!semiQuant.contains(fss.getSubAbund())) {
                    semiQuant += "," + fss.getSubAbund();
                }
            }
        }
        return semiQuant;
    }

    /**
     * Test to see if there is semi-quantitative data.
     *
     * @return true if there are semi-quantitative abundance data in the
     * occurrences contained in this analysis.
     */
    public boolean hasSemiQuantData() {
        for (TaxonOcc fss : occur) {
            // Only occurrences that have a semi-quantitative label and a zero count qualify. A
            // label alongside a count does not count here.
            if (!fss.getSubAbund().isEmpty()) {
                if (fss.getTotalCount() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasEnvData() {
        // Bathymetric data is present when either depth is positive; zero means unset.
        return proximal > 0 || distal > 0;
    }

    /**
     * Check what occurrences exist for a given species.
     *
     * @param specID the identification ID of the species.
     *
     * @return true if there are occurrences for this species, false otherwise.
     */
    public boolean hasSpecies(int specID) {
        for (TaxonOcc fss : occur) {
            if (fss.getTaxon().getSpecID() == specID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy taxon occurrences - usually intra-well.
     *
     * @param wellID the well identification number
     * @param newSmpdtl the smpdtl that will have the occurrence data
     *
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void copyOccs(int wellID, Smpdtl newSmpdtl) throws SQLException, SBException {
        // The permission check comes before any SQL, so a denied well changes nothing.
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "well", true));
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC");
            // Moves this analysis's occurrence rows in the database onto the other sample by
            // rewriting samp_id. No rows are duplicated.
            sql += " SET samp_id=" + newSmpdtl.sample.getSampID();
            sql += " WHERE well_id=" + wellID + " AND samp_id=" + sample.getSampID() + " AND analy_id=" + header.getAnalyID();
            stmt.executeUpdate(sbdb.modQuery(sql));

            /* Copy occurrences without reference to the database. */
            newSmpdtl.occur.clear();
            // The target then shares the same occurrence objects, which mirrors the rows that were
            // just moved.
            newSmpdtl.occur.addAll(occur);

            newSmpdtl.isLoaded = true;  // Don't reload;
            newSmpdtl.isStored = true;  // Already in the database.
        }
    }

    public TaxonOcc getFss(Taxon taxon, Situation situation, char identType, int specType) {
        for (TaxonOcc f : occur) {
            // A taxon matches by reference or by species ID, and identification type, situation
            // and species type must all match too.
            if ((f.getTaxon() == taxon || f.getTaxon().getSpecID() == taxon.getSpecID())
                    && f.getIdentType() == identType
                    && f.getSituation() == situation && f.getSpecType() == specType) {
                return f;
            }
        }
        return null;
    }

    public void setLabel(String label) throws SQLException, SBException {
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl label when connected to database");
        }
        this.label = label;
    }

    /**
     * Sets the proximal bathymetric depth. Not for use with connected
     * databases.
     *
     * @param proximal the distance to the proximal marker.
     */
    public void setProximal(int proximal) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set env in connected workspace");
        }
        this.proximal = proximal;
    }

    /**
     * Sets the most distal bathymetric depth. Not for use with connected
     * databases.
     *
     * @param distal the distance to the distal marker.
     */
    public void setDistal(int distal) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set env in connected workspace");
        }
        this.distal = distal;
    }

    /**
     * To be called when not connected to the database.
     *
     * @param picker
     *
     * @throws SQLException
     * @throws SBException
     */
    public void setPicker(String picker) throws SQLException, SBException {
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl picker when connected to database");
        }
        this.picker = picker;
    }

    /**
     * To be called when not connected to the database.
     *
     * @param source
     *
     * @throws SQLException
     * @throws SBException
     */
    public void setSource(String source) throws SQLException, SBException {
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl source when connected to database");
        }
        this.source = source;
    }

    public void setWeight(SBdb sbdb, int wellID, float weight) throws SQLException, SBException {
        // The connected-only variant: memory is updated only after the UPDATE succeeds.
        if (!sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl weight in connected workspace");
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!sbdb.getWell(wellID).canWrite(sbdb, stmt)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "set analysis weight", "well", true));
            }
            String sql = "UPDATE " + sbdb.DBTableName("SMPDTL");
            sql += " SET weight=" + weight;
            sql += " WHERE well_id=" + wellID + " AND samp_id=" + sample.getSampID() + " AND analy_id=" + header.getAnalyID();
            stmt.executeUpdate(sbdb.modQuery(sql));
            this.weight = weight;           // Only if no error thrown.
        }
    }

    public void setWeight(float weight) throws SQLException, SBException {
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl weight when connected to database");
        }
        this.weight = weight;
    }

    /**
     * Sets the barren status of this sample analysis.
     *
     * @param wellID
     * @param barren
     * @param clearOcc
     *
     * @return an edit representing the barren status change, or null if the
     * status is unchanged.
     *
     * @throws SBException if the well cannot be written.
     * @throws SQLException
     */
    public AbstractUndoableEdit setBarren(int wellID, boolean barren, boolean clearOcc) throws SBException, SQLException {
        // Asking for the state already held does nothing and returns null, so there is no undo
        // entry.
        if (barren && (analysisType == AnalysisType.BARREN)) {
            return null;
        }
        if (!barren && (analysisType != AnalysisType.BARREN)) {
            return null;
        }
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "set barren flag", "well", true));
        }
        SbugsCompoundEdit edit = new SbugsCompoundEdit((!barren ? "un" : "") + "set barren");
        // Occurrences are deleted first, as their own undoable edits, so that undo restores the
        // flag before re-inserting them.
        if (barren && !occur.isEmpty() && clearOcc) {
            edit.addEdit(deleteOccs(wellID, occur));
        }
        // The flag change runs at once; the compound edit only records it for undo.
        OccBarren occBarren = new OccBarren(wellID, barren, clearOcc);
        occBarren.doEdit();
        edit.addEdit(occBarren);
        edit.end();
        return edit;
    }

    /**
     * The updateBarren method does not check for underlying occurrences
     * before changing the barren flag unless clearBarren is set. Doing so may
     * result in an occurrence and a barren flag both being set.
     *
     * @param wellID
     * @param analysisType
     * @param clearBarren
     *
     * @throws SQLException
     * @throws SBPrivilegeException
     */
    public void updateBarren(int wellID, AnalysisType analysisType, boolean clearBarren) throws SQLException, SBPrivilegeException {
        // No SQL is issued when the type is unchanged.
        if (this.analysisType != analysisType) {
            // Occurrences are cleared only when moving to BARREN and the caller asks for it.
            // Otherwise a barren flag can sit beside occurrences.
            if (analysisType == AnalysisType.BARREN && clearBarren && occur.size() > 0) {
                deleteOccs(wellID, true);
            }
            if (sbdb.isConnected()) {
                // The audit change is worked on a copy and kept only if the UPDATE succeeds.
                Audit temp = new Audit(audit);
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    String sql = "UPDATE " + sbdb.DBTableName("SMPDTL");
                    sql += " SET barren=" + analysisType.getDBString();
                    sql += "," + temp.sqlUpdate(sbdb, stmt, false);
                    sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + header.getAnalyID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                    audit = temp;
                }
                setChanged();
            }
            // In a workspace only the in-memory type changes.
            this.analysisType = analysisType;
        }
    }

    /**
     * Reset the sample for this analysis. To deprecate.
     *
     * @param sample
     *
     * @throws SBException
     * @throws SQLException
     */
    void setSample(Sample sample) throws SBException, SQLException {
        // A null database is allowed here and skips the connection check.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to reset sample for smpdtl: " + this);
        }
        this.sample = sample;
    }

    /**
     * Reset the sample for this analysis without checking the database
     * connection.
     *
     * @param sample
     * @param override
     */
    void setSample(Sample sample, boolean override) {
        this.sample = sample;
    }

    /**
     * Append a note to the basic analysis note field.
     * <p>
     *
     * @param comment
     *
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    void appendNote(String comment) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to append note for smpdtl: " + this);
        }
        // Appends with a single space. Empty or null notes are replaced outright.
        if (notes != null && !notes.isEmpty()) {
            notes += " " + comment;
        } else {
            notes = comment;
        }
        // Combined notes are cut to 240 characters, and the text beyond is lost.
        if (notes.length() > 240) {
            notes = notes.substring(0, 240);
        }
    }

    /**
     * Builds from values already loaded; no database access happens and the occurrences start
     * empty.
     */
    public Smpdtl(SBdb SB, Sample sample, AnalystHeader header, String label, String picker, String source, String notes,
            int proximal, int distal, int fov,
            float weight, float coarse, float medium, float fine,
            Audit audit, AnalysisType analysisStatus) throws SBException {
        this.header = header;
        this.sbdb = SB;
        this.sample = sample;
        this.label = label;
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        this.proximal = proximal;
        this.distal = distal;
        this.fov = fov;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.audit = audit;
        this.analysisType = analysisStatus;
    }

    /**
     * Create a new analysis and store it in the database.
     *
     * @param SB
     * @param sample
     * @param header
     * @param label
     * @param picker
     * @param source
     * @param notes
     * @param analysisStatus
     * @param proximal
     * @param distal
     * @param fov
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @param wellID
     *
     * @throws SBException
     * @throws SQLException
     */
    Smpdtl(SBdb SB, Sample sample, AnalystHeader header, String label, String picker, String source, String notes,
            AnalysisType analysisStatus, int proximal, int distal, int fov, float weight, float coarse, float medium, float fine,
            int wellID) throws SBException, SQLException {
        this.header = header;
        this.sbdb = SB;
        this.sample = sample;
        this.picker = picker;
        this.label = label;
        this.source = source;
        this.notes = notes;
        // A new record takes the current time and the logged-in user as modifier before it is
        // inserted.
        this.audit.modified = new Date();
        this.audit.modifier = SB.user.getUsrID();
        this.proximal = proximal;
        this.distal = distal;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.fov = fov;
        this.analysisType = analysisStatus;
        // The constructor stores straight away. status starts as NOTSTORED, so this is an INSERT,
        // followed by occurrence rows if there are any. The new analysis holds all its data, so it
        // is not loaded again.
        store(null, wellID, sample.getSampID(), header.getAnalyID());
        isLoaded = true;
    }

    /**
     * Create for loading from database. Only database fields are specified.
     *
     * @param sbdb with connection to database.
     * @param wellID well identification number.
     * @param sample sample to which the analysis belongs.
     * @param header the analyst header corresponding to the analysis.
     *
     * @throws SQLException
     * @throws SBException
     */
    public Smpdtl(SBdb sbdb, int wellID, Sample sample, AnalystHeader header) throws SQLException, SBException {
        this.sbdb = sbdb;
        String sql = "SELECT label,picker,source,barren,notes,proximal,distal,weight,coarse,medium,fine,fov,"
                + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("SMPDTL");
        sql += " WHERE well_id=" + wellID + " AND samp_id=" + sample.getSampID() + " AND analy_id=" + header.getAnalyID();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // If no row matches, every field but sbdb stays at its default, including a null
            // sample and header.
            if (rs.next()) {
                // Passed in:
                this.sample = sample;
                this.header = header;

                // Loaded from database:
                label = rs.getString("label");
                picker = rs.getString("picker");
                source = rs.getString("source");

                analysisType = AnalysisType.getTypeFromDB(rs.getString("barren"));
                notes = rs.getString("notes");
                proximal = rs.getInt("proximal");
                distal = rs.getInt("distal");
                weight = rs.getFloat("weight");
                coarse = rs.getFloat("coarse");
                medium = rs.getFloat("medium");
                fine = rs.getFloat("fine");
                fov = rs.getInt("fov");
                audit = new Audit(rs);

                // Occurrences are loaded right after the field values, with the same well ID.
                this.load(wellID);
            }
        }
    }

    /**
     * Create from SBugs XML.
     *
     * @param db
     * @param well
     * @param sample
     * @param xml
     * @param dataTypes
     * @param zip
     *
     * @throws SBException
     * @throws SQLException
     * @throws ParseException
     */
    Smpdtl(SBdb db, Well well, Sample sample, Element xml, Set<Integer> dataTypes, ZipFile zip) throws SBException,
            SQLException, ParseException {
        sbdb = db;
        this.sample = sample;
        String strgID;
        // A missing AnalysisID is rejected before anything else is parsed.
        if ((strgID = xml.getChildTextNormalize("AnalysisID")) == null) {
            throw new SBException("ID null in XML - invalid");
        }
        int analyID = Integer.parseInt(strgID);
        // The header must already be loaded on the well; it is not created here.
        header = well.getAnalystHeader(analyID, false);
        if (header == null) {
            throw new SBException("No analyst header for analysis: " + analyID + " In smpdtl constructor");
        }
        // Records the data type of this discipline in the caller's set.
        dataTypes.add(SBdb.did2dtype(header.getDiscID()));
        String strg;
        // An absent AnalysisType element leaves analysisType null.
        if ((strg = xml.getChildTextNormalize("AnalysisType")) != null) {
            analysisType = AnalysisType.parseType(strg);
        }
        if ((strg = xml.getChildTextNormalize("Label")) != null) {
            label = strg;
        }
        if ((strg = xml.getChildTextNormalize("Picker")) != null) {
            picker = strg;
        }
        if ((strg = xml.getChildTextNormalize("Source")) != null) {
            source = strg;
        }
        if ((strg = xml.getChildTextNormalize("Notes")) != null) {
            notes = strg;
        }
        if ((strg = xml.getChildTextNormalize("FieldsOfView")) != null) {
            fov = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("Weight")) != null) {
            weight = Float.parseFloat(strg);
        }
        if ((strg = xml.getChildTextNormalize("CoarseFraction")) != null) {
            coarse = Float.parseFloat(strg);
        }
        if ((strg = xml.getChildTextNormalize("MediumFraction")) != null) {
            medium = Float.parseFloat(strg);
        }
        if ((strg = xml.getChildTextNormalize("FineFraction")) != null) {
            fine = Float.parseFloat(strg);
        }
        if ((strg = xml.getChildTextNormalize("Proximal")) != null) {
            proximal = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("Distal")) != null) {
            distal = Integer.parseInt(strg);
        }
        // Occurrences are inserted in sorted position whatever their order in the XML. Matching
        // descendants are included, not just direct children.
        Iterator it = xml.getDescendants(new ElementFilter("Occurrence"));
        while (it.hasNext()) {
            insertOcc(TaxonOcc.parse(db, (Element) it.next(), zip));
        }
        Element el;
        // Without an Audit element the default empty audit is kept.
        if ((el = xml.getChild("Audit")) != null) {
            audit = new Audit(db, el);
        } else {
            System.out.println("Warning: no audit info for analysis: " + this);
        }
    }

    /**
     * Instantiate a copy of this analysis, linked to the designated
     * workspace. Occurrences are not copied.
     * <p>
     * To avoid accidentally linking workspaces, or fetching data from the
     * wrong workspace, this method does not fetch analyst headers.
     *
     *
     * @param ws workspace to which to link this analysis
     * @param smpdtl the smpdtl from which information is cloned
     * @param wsSample a linked sample bound to the target workspace
     * @param wsHeader a workspace header bound to the target workspace
     *
     * @throws SBException
     * @throws SQLException
     */
    public Smpdtl(SBdb ws, Smpdtl smpdtl, Sample wsSample, AnalystHeader wsHeader) throws SBException, SQLException {
        // Primitive fields are copied first and the keys then rebound to the target workspace. The
        // source header is never read.
        copyPrimitives(smpdtl);
        this.sbdb = ws;
        this.header = wsHeader;
        audit = new Audit(smpdtl.audit);
        this.sample = wsSample;
        // The audit is copied and its user references are mapped from the source database into
        // this workspace.
        audit.fillWorkspace(smpdtl.sbdb, sbdb);
        // The link is what fillOccurrences later copies from.
        this.link = smpdtl;
    }

    /**
     * Fill this sample analysis with copies of the occurrences of the linked
     * analysis, and bind the taxa to the relevant synonymy for the workspace.
     * <p>
     * Does nothing if this analysis already holds occurrences.
     *
     * @param dbStmt a statement executing over the target database
     * @param synSchID the synonymy scheme to which taxa must be bound in the
     * workspace.
     *
     * @throws SBException
     * @throws SQLException
     */
    void fillOccurrences(Statement dbStmt, int synSchID) throws SBException, SQLException {
        // An analysis that already holds occurrences is left alone, so repeated calls do not
        // duplicate them.
        if (!occur.isEmpty()) {
            return;
        }
        for (TaxonOcc occ : link.occur) {
            occur.add(TaxonOcc.copyToWorkspace(sbdb, dbStmt, occ, synSchID));
        }
    }

    /**
     * Save the smpdtl in the given database and fill with the occurrences in the
     * given workspace.
     * <p>
     * The workspace is the source of the primitive and occurrences. The primary
     * key information is linked from the database.
     *
     * @param stmt a statement operation on the database, or null.
     * @param db a database to be filled.
     * @param ws a corresponding workspace which is the source of all primitive
     * values.
     * @param wsDtl a source smpdtl used to populate the database smpdtl.
     * @param wellID the well identification number in the database.
     * @param sampID the sample identification number in the database.
     * @param hdr the analyst header in the database holding this analysis.
     *
     * @throws SQLException
     * @throws SBException
     * @throws java.io.FileNotFoundException
     */
    public Smpdtl(Statement stmt, SBdb db, SBdb ws, Smpdtl wsDtl, int wellID, int sampID, AnalystHeader hdr) throws SQLException, SBException, FileNotFoundException, IOException {
        // The target must be connected and the source a workspace.
        assert (db.isConnected() && !ws.isConnected());
        copyPrimitives(wsDtl);
        this.sbdb = db;
        this.header = hdr;
        this.sample = db.getWell(wellID).getSample(sampID);
        this.audit = new Audit(db, ws, wsDtl.audit);

        boolean stmtCreated = false;

        // A statement is created, and then closed, only if the caller gave none.
        if (stmt == null) {
            stmt = db.getDatabase().createStatement();
            stmtCreated = true;
        }
        try {
            // status is still NOTSTORED here, so store issues an INSERT. The occurrence list is
            // still empty, so no occurrence rows are written by it.
            store(stmt, wellID, sampID, hdr.getAnalyID());
        } finally {
            if (stmtCreated) {
                stmt.close();
            }
        }
        // Re-read after store so the stored barren value is the workspace one.
        analysisType = wsDtl.analysisType;

        for (TaxonOcc occ : wsDtl.occur) {
            // Any occurrence promotes PREPARED to ANALYSED, though only in memory: the row was
            // already written with the original type.
            if (analysisType == AnalysisType.PREPARED) {
                analysisType = AnalysisType.ANALYSED;
            }
            occur.add(TaxonOcc.copyToDatabase(db, wellID, sampID, hdr.getAnalyID(), occ, db.getAbundanceSchemeService().findAbundanceScheme(header.getAbnSchID()).orElse(null)));
        }

        // This analysis has been written to the database, and its contents need not be queried.
        isLoaded = true;
        isStored = true;
    }

    /**
     * Copy the primitive fields in the given analysis. Required on transfer to
     * the database, and on transfer to the workspace. Imposes no database
     * constraints on storage.
     *
     * @param rhs
     *
     * @throws SBException
     * @throws SQLException
     */
    final void copyPrimitives(Smpdtl rhs) throws SBException, SQLException {
        // Keys, header, sample, audit and occurrences are not copied.
        label = rhs.label;
        picker = rhs.picker;
        source = rhs.source;
        notes = rhs.notes;

        analysisType = rhs.analysisType;

        proximal = rhs.proximal;
        distal = rhs.distal;
        weight = rhs.weight;
        coarse = rhs.coarse;
        medium = rhs.medium;
        fine = rhs.fine;
        fov = rhs.fov;
    }

    /**
     * Copy the primitive fields, analyst header, sample and audit data from
     * the given analysis.
     *
     * @param rhs
     *
     * @throws SBException
     * @throws SQLException
     */
    void copyAll(Smpdtl rhs) throws SBException, SQLException {
        copyPrimitives(rhs);
        this.header = rhs.header;
        this.sample = rhs.sample;
        this.audit = rhs.audit;
    }

    /**
     * Copy the occurrence list from the given smpdtl, without copying any other
     * field.
     *
     * @param rhs right hand side.
     *
     * @throws SBException
     * @throws SQLException
     */
    public void copyOccs(Smpdtl rhs) throws SBException, SQLException {
        occur.clear();
        occur.addAll(rhs.occur);
    }

    /**
     * Replace the occurrence list with the given occurrences, without copying
     * any other field.
     *
     * @param occs the occurrences to transfer to this analysis.
     *
     * @throws SBException
     * @throws SQLException
     */
    public void copyOccs(List<TaxonOcc> occs) throws SBException, SQLException {
        occur.clear();
        occur.addAll(occs);
    }

    /**
     * The parameters are set in the order well_id, analy_id, samp_id, which load must follow.
     */
    static PreparedStatement getLoadPrepStmt(SBdb db) throws SQLException {
        String sql = "SELECT spec_id,situation,ident_type,spec_type_id,abund,medium,coarse,fine,marker,preserv,colour,comments,image_set_id";
        sql += " FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=? AND analy_id=? AND samp_id=?";
        sql = db.modQuery(sql);
        PreparedStatement pStmt = db.getDatabase().prepareStatement(sql);
        return pStmt;
    }

    /**
     * Dependent on other fields for this object - must be from the same
     * database.
     *
     * @param wellID
     *
     * @throws SQLException
     * @throws SBException
     */
    public final void load(int wellID) throws SQLException, SBException {
        try (PreparedStatement pStmt = getLoadPrepStmt(sbdb);
                PreparedStatement pStmtSpecies = Taxon.getFillSpeciesStatement(sbdb)) {
            load(wellID, pStmt, pStmtSpecies);
        }
    }

    /**
     * Load the occurrences using the given prepared statements, so that data
     * for multiple analyses can be loaded with shared statements.
     *
     * @param wellID
     * @param pStmt
     * @param pStmtSpecies
     *
     * @throws SBException
     */
    void load(int wellID, PreparedStatement pStmt, PreparedStatement pStmtSpecies) throws SQLException, SBException {
        // A loaded analysis is never re-queried, so callers must clear isLoaded to force a reload.
        if (isLoaded) {
            return;
        }
        pStmt.setInt(1, wellID);
        pStmt.setInt(2, header.getAnalyID());
        pStmt.setInt(3, sample.getSampID());

        ResultSet rs = pStmt.executeQuery();
        while (rs.next()) {
            // A stored occurrence row implies the analysis has been analysed.
            if (analysisType == AnalysisType.PREPARED) {
                analysisType = AnalysisType.ANALYSED;
            }
            int specID = rs.getInt("spec_id");                      // Found in the database
            Situation situation = Situation.parse(rs.getString("situation"));
            // ident_type is assumed non-empty.
            char identType = rs.getString("ident_type").charAt(0);
            int specType = rs.getInt("spec_type_id");
            String subjAbund;
            String strg;
            // A null abundance becomes an empty string, which hasSemiQuantData relies on.
            subjAbund = (strg = rs.getString("abund")) != null ? strg : "";
            int counts = rs.getInt("medium");
            int fsscoarse = rs.getInt("coarse");
            int fssfine = rs.getInt("fine");
            boolean marker = false;
            // Only "Y", in any case, marks a marker taxon; null and other values do not.
            if ((strg = rs.getString("marker")) != null && strg.compareToIgnoreCase("Y") == 0) {
                marker = true;
            }
            String preservation = rs.getString("preserv");
            String colour = rs.getString("colour");
            String comment = rs.getString("comments");
            int imageSetID = rs.getInt("image_set_id");

            Taxon taxon = sbdb.getTaxon(specID, pStmtSpecies);
            if (taxon == null) {
                throw new SBException("Error loading sample: null taxon. well_id=" + wellID + ", sample_id=" + sample.getSampID() + ", spec_id=" + specID);
            }
            // An identification type of '?' means questionable.
            TaxonOcc.Builder builder = new TaxonOcc.Builder(sbdb, taxon, situation, identType == '?', specType);
            builder.count(fsscoarse, counts, fssfine).subjAbund(subjAbund).marker(marker);
            builder.preservation(preservation).colour(colour).comment(comment).imageSet(imageSetID);

            // Inserted without storing, since the row already exists.
            insertOccurrence(builder, wellID, false);

        }
        isStored = true;
        isLoaded = true;
        status = STORED;
    }

    /**
     * Completely store the analysis with the given primary keys. Updates the
     * audit record.
     *
     * @param stmt a statement operating on the target database.
     * @param wellID the well identification number.
     * @param sampID the sample identification number.
     * @param analyID the analysis identification number.
     *
     * @throws SQLException
     * @throws SBException
     */
    final void store(Statement stmt, int wellID, int sampID, int analyID) throws SQLException, SBException {
        // NOTSTORED inserts a new row and PARTSTORED updates the existing one. STORED skips the
        // row and only handles occurrences.
        if (status == NOTSTORED) {
            boolean createdStatement = false;
            if (stmt == null) {
                stmt = sbdb.getDatabase().createStatement();
                createdStatement = true;
            }
            Audit tempAudit = new Audit(audit);

            // The column list and the value list below are built under identical conditions, so
            // any field added or changed must change in both, in the same order.
            String sql = "INSERT INTO " + sbdb.DBTableName("SMPDTL") + " (well_id,samp_id,analy_id,barren," + Audit.sqlFieldString();
            if (label != null && label.length() > 0) {
                sql += ",label";
            }
            if (picker != null && picker.length() > 0) {
                sql += ",picker";
            }
            if (source != null && source.length() > 0) {
                sql += ",source";
            }
            // Floats within 0.001 of zero are left out, so the column takes its database default.
            if (Math.abs(weight) > 0.001) {
                sql += ",weight";
            }
            if (Math.abs(coarse) > 0.001) {
                sql += ",coarse";
            }
            if (Math.abs(medium) > 0.001) {
                sql += ",medium";
            }
            if (Math.abs(fine) > 0.001) {
                sql += ",fine";
            }
            // fov is an int, so this admits any non-zero value.
            if (Math.abs(fov) > 0.001) {
                sql += ",fov";
            }
            if (notes != null && notes.length() > 0) {
                sql += ",notes";
            }
            // A positive proximal gates both depths. Distal is not written when proximal is zero
            // or less.
            if (proximal > 0) {
                sql += ",proximal,distal";
            }
            sql += ") VALUES (" + wellID + "," + sampID + "," + analyID + "," + analysisType.getDBString() + "," + tempAudit.sqlInsert(sbdb, stmt);
            if (label != null && label.length() > 0) {
                sql += "," + SB.DBString(label);
            }
            if (picker != null && picker.length() > 0) {
                sql += "," + SB.DBString(picker);
            }
            if (source != null && source.length() > 0) {
                sql += "," + SB.DBString(source);
            }
            if (Math.abs(weight) > 0.001) {
                sql += "," + weight;
            }
            if (Math.abs(coarse) > 0.001) {
                sql += "," + coarse;
            }
            if (Math.abs(medium) > 0.001) {
                sql += "," + medium;
            }
            if (Math.abs(fine) > 0.001) {
                sql += "," + fine;
            }
            if (Math.abs(fov) > 0.001) {
                sql += "," + fov;
            }
            if (notes != null && notes.length() > 0) {
                sql += "," + SB.DBString(notes);
            }
            if (proximal > 0) {
                sql += "," + proximal + "," + distal;
            }
            sql += ")";

            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            } finally {
                if (createdStatement) {
                    stmt.close();
                }
            }
            // The audit copy is kept only if the INSERT succeeded.
            audit = tempAudit;
        } else if (status == PARTSTORED) {
            updateHeader(wellID, analysisType, label, picker, source, notes,
                    weight, coarse, medium, fine,
                    proximal, distal, fov);
        }
        // One unstored or partly stored occurrence causes every occurrence row to be rewritten.
        boolean toStore = false;
        for (TaxonOcc fss : occur) {
            if (fss.status == TaxonOcc.PARTSTORED || fss.status == TaxonOcc.NOTSTORED) {
                toStore = true;
                break;
            }
        }
        if (toStore) {
            // Existing rows are deleted first so the re-store does not duplicate keys. The
            // in-memory list is kept.
            deleteOccs(wellID, false);
            for (TaxonOcc fss : occur) {
                fss.store(stmt, wellID, sample.getSampID(), analyID, sbdb.getAbundanceSchemeService().findAbundanceScheme(header.getAbnSchID()).orElse(null));
            }
        }
        isStored = true;
        status = STORED;

    }

    /**
     * Update the analysis fields, moving the analysis to the given analyst
     * header if it differs from the current one.
     *
     * @param wellID
     * @param header
     * @param analysisType
     * @param clearBarren
     * @param label
     * @param picker
     * @param source
     * @param notes
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @param proximal
     * @param distal
     * @param fov
     *
     * @throws SQLException
     * @throws SBException
     */
    void update(int wellID, AnalystHeader header, AnalysisType analysisType,
            boolean clearBarren, String label, String picker,
            String source, String notes, float weight,
            float coarse, float medium, float fine,
            int proximal, int distal, int fov) throws SQLException, SBException {
        // The write permission and discipline checks run before any change.
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update analysis", "well", true));
        }
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
        }
        // Rows are re-keyed before updateHeader, because that update's WHERE clause uses
        // this.header, which must already be the new header.
        if (this.header.getAnalyID() != header.getAnalyID()) {
            updateKey(wellID, header);
            this.header = header;
        }
        updateHeader(wellID, analysisType, label, picker, source, notes,
                weight, coarse, medium, fine,
                proximal, distal, fov);
        this.label = label;
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        this.audit.modified = new Date();
        this.audit.modifier = sbdb.user.getUsrID();

        // This must be compared before this.analysisType is changed. updateHeader has already
        // written the barren column, so updateBarren adds only its own audit update and any
        // clearing of occurrences.
        if (this.analysisType != analysisType) {
            updateBarren(wellID, analysisType, clearBarren);
        }
        this.proximal = proximal;
        this.distal = distal;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.fov = fov;
    }

    /**
     * Update the current analysis data from workspace using the current audit.
     *
     * @param wellID
     * @param ws
     *
     * @throws SBException
     * @throws SQLException
     */
    public void update(int wellID, Smpdtl ws) throws SBException, SQLException {
        // Only field values are synced; the occurrence lists must be the same size.
        if (occur.size() != ws.occur.size()) {
            throw new SBException("Attmept to update smpdtl from workspace when occurrence lists not equal");
        }
        // A barren state is not accepted while this analysis still holds occurrences.
        if (ws.analysisType == AnalysisType.BARREN && occur.size() > 0) {
            throw new SBException("Attmept to set barren smpdtl from workspace when occurrences exist");
        }
        updateHeader(wellID, ws.analysisType, ws.label, ws.picker, ws.source, ws.notes,
                ws.weight, ws.coarse, ws.medium, ws.fine,
                ws.proximal, ws.distal, ws.fov);
        this.label = ws.label;
        this.picker = ws.picker;
        this.source = ws.source;
        this.notes = ws.notes;
        // Keeps the workspace modification time but records the current user as modifier.
        audit.modified = ws.audit.modified;
        audit.modifier = sbdb.user.getUsrID();

        this.analysisType = ws.analysisType;
        proximal = ws.proximal;
        distal = ws.distal;
        weight = ws.weight;
        coarse = ws.coarse;
        medium = ws.medium;
        fine = ws.fine;
        fov = ws.fov;
    }

    /**
     * Write the given field values to the analysis record in the database.
     *
     * @param wellID
     * @param analysisType
     * @param label
     * @param picker
     * @param source
     * @param notes
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @param proximal
     * @param distal
     * @param fov
     *
     * @throws SQLException
     * @throws SBException
     */
    private void updateHeader(int wellID, AnalysisType analysisType, String label, String picker,
            String source, String notes, float weight, float coarse,
            float medium, float fine, int proximal, int distal, int fov) throws SQLException, SBException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit tempAudit = new Audit(audit);
            String sql = "UPDATE " + sbdb.DBTableName("SMPDTL");
            // Whether the audit fields are preserved depends on the global SBdb.preserveAudit
            // setting.
            sql += " SET " + tempAudit.sqlUpdate(sbdb, stmt, SBdb.preserveAudit);
            sql += ",barren=" + (analysisType.getDBString());
            // Null strings are written as empty strings, not SQL null.
            sql += ",label=" + SB.DBString((label != null) ? label : "");
            sql += ",picker=" + SB.DBString((picker != null) ? picker : "");
            sql += ",source=" + SB.DBString((source != null) ? source : "");
            sql += ",weight=" + weight;
            sql += ",coarse=" + coarse;
            sql += ",medium=" + medium;
            sql += ",fine=" + fine;
            sql += ",fov=" + fov;
            sql += ",notes=" + (SB.DBString((notes != null) ? notes : ""));
            sql += ",proximal=" + proximal;
            sql += ",distal=" + distal;

            sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + header.getAnalyID();

            stmt.executeUpdate(sbdb.modQuery(sql));
            // The audit copy is kept only if the UPDATE succeeded.
            audit = tempAudit; // Only if no error thrown.
            setChanged();
        }
    }

    /**
     * Associate this analysis with a different analyst header. ID changes are
     * cascaded to the TAXONOCC records. Requires an intact and stored
     * sample-analysis relation.
     *
     * @param wellID
     * @param header
     *
     * @throws SQLException
     */
    private void updateKey(int wellID, AnalystHeader header) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Occurrence rows are re-keyed first, then the analysis row, with both matched on the
            // old analysis ID.
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET analy_id=" + header.getAnalyID();
            sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + this.header.getAnalyID();
            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            System.out.println("Fss Rows updated: " + nRows);

            sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET analy_id=" + header.getAnalyID();
            sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + this.header.getAnalyID();
            nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            System.out.println("Smpdtl Rows updated: " + nRows);
            setChanged();
        }
    }

    static void delete(SBdb SB, int wellID, int sampID, int analyID) throws SQLException {
        // Sample ID 0 is never stored, so there is nothing to delete.
        if (sampID == 0) {
            return;
        }
        try (Statement stmt = SB.getDatabase().createStatement()) {
            // Occurrence rows are deleted before the analysis row.
            String sql = "DELETE FROM " + SB.DBTableName("TAXONOCC") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID + " AND analy_id=" + analyID;
            stmt.executeUpdate(SB.modQuery(sql));
            sql = "DELETE FROM " + SB.DBTableName("SMPDTL") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID + " AND analy_id=" + analyID;
            stmt.executeUpdate(SB.modQuery(sql));
        }
    }

    /**
     * Move the analysis to a different analyst header. A new smpdtl record is
     * inserted under the new header, the occurrence records are moved to it,
     * and the old smpdtl record is deleted.
     *
     * @param wellID the linked well.
     * @param newHdr the header for the receiving position.
     *
     * @throws SQLException
     * @throws SBPrivilegeException thrown if the analysis discipline and the
     * user's discipline do not match.
     * @throws util.SBException thrown if insufficient privileges to write to
     * the well specified.
     */
    void move(int wellID, AnalystHeader newHdr) throws SQLException, SBPrivilegeException, SBException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "move analyses", "well", true));
        }
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
        }
        Audit tempAudit = new Audit(audit);
        AnalystHeader oldHeader = header;
        header = newHdr;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Forcing NOTSTORED makes store INSERT a new row under the new header. Marking every
            // occurrence STORED stops store from rewriting them, because they are moved by the
            // UPDATE below.
            status = NOTSTORED;
            for (TaxonOcc occ : occur) {
                occ.status = TaxonOcc.STORED;
            }

            // Insert the new data:            
            store(stmt, wellID, sample.getSampID(), header.getAnalyID());

            // Move all occurrences to new target:
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
            // The old rows keep their keys until the analy_id change in this same UPDATE.
            sql += tempAudit.sqlUpdate(sbdb, stmt, false);
            sql += ",analy_id=" + newHdr.getAnalyID();
            sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + oldHeader.getAnalyID();
            sql = sbdb.modQuery(sql);
            stmt.executeUpdate(sql);

            /* Delete the old analysis record. */
            sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL");
            sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + oldHeader.getAnalyID();
            sql = sbdb.modQuery(sql);
            stmt.executeUpdate(sql);
            stmt.close();
            audit = tempAudit;
            for (TaxonOcc occ : occur) {
                occ.setMoved(tempAudit);
            }
            setChanged();

        } catch (SQLException | SBException ex) {
            // Only the in-memory header is restored. SQL that already ran is not rolled back here.
            header = oldHeader;             // Restore old header on failure.
            throw ex;
        }
    }

    /**
     * Update only the timestamp on the parent analysis record.
     *
     * @param wellID the database identification number for the well.
     *
     * @throws SQLException
     */
    private void updateTimestamp(int wellID) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET ";
            sql += temp.sqlUpdate(sbdb, stmt, false);
            sql += " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND analy_id=" + header.getAnalyID();
            stmt.executeUpdate(sbdb.modQuery(sql));
            audit = temp;
        }
    }

    /**
     * Does NOT fully populate Smpdtl objects. Occurrences are not loaded.
     *
     * @param SB
     *
     * @return the number of analyses inserted into samples.
     *
     * @throws SQLException
     * @throws SBException
     */
    public static int loadAll(SBdb SB) throws SQLException, SBException {
        int nAnalyses = 0;
        String sql = "SELECT well_id,samp_id,analy_id,label,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,"
                + Audit.sqlFieldString();
        sql += " FROM " + SB.DBTableName("SMPDTL");

        try (Statement stmt = SB.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");

                String label = rs.getString("label");
                String picker = rs.getString("picker");
                String source = rs.getString("source");
                AnalysisType analysisType = AnalysisType.getTypeFromDB(rs.getString("barren"));
                String notes = rs.getString("notes");
                int proximal = rs.getInt("proximal");
                int distal = rs.getInt("distal");
                int fov = rs.getInt("fov");
                float weight = rs.getFloat("weight");
                float coarse = rs.getFloat("coarse");
                float medium = rs.getFloat("medium");
                float fine = rs.getFloat("fine");

                Well well = SB.getWell(wellID);
                Smpdtl dtl = new Smpdtl(SB, well.getSample(sampID), well.getAnalystHeader(analyID, true), label, picker, source, notes,
                        proximal, distal, fov, weight, coarse, medium, fine, new Audit(rs), analysisType);
                // Loaded rows are marked STORED, so a later store does not insert them again.
                dtl.status = STORED;
                // A row with analysis ID 0 or an unknown sample is reported and skipped, not
                // inserted into any sample.
                if (analyID == 0) {
                    System.out.println("Analyst null for sample : " + sampID);
                } else if (dtl.sample == null) {
                    System.out.println("Sample null for sample ID : " + sampID);
                } else {
                    try {
                        dtl.sample.insert(dtl);
                        nAnalyses++;
                    } catch (SBException sbe) {
                        System.out.println("Exception inserting smpdtl for well: " + well.getWellName()
                                + ",wellID:" + well.getWellID() + ", sample: " + dtl.sample + " : " + sbe.getMessage());
                    }
                }
                // Runs for every row, including skipped ones.
                well.setAnalysesLoaded();
            }
            return nAnalyses;
        }
    }

    /**
     * Insert an occurrence for this sample if no occurrence for this taxon
     * exists.
     * <p>
     * An exception is thrown if an occurrence exists.
     *
     * @param builder data for a new occurrence.
     * @param wellID well ID within the database
     *
     * @return the resulting edit.
     *
     * @throws SBException
     * @throws java.sql.SQLException
     */
    public OccAddDelete insertOccurrence(TaxonOcc.Builder builder, int wellID) throws SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add occurrence", "well", true));
        }

        // Adding goes through an undoable edit, which stores the occurrence immediately.
        OccAddDelete edit = new OccAddDelete(builder, wellID);
        edit.doEdit();
        setChanged();
        return edit;
    }

    /**
     * Insert an occurrence for this sample. Throws an exception if an
     * occurrence exists and the occurrence is to be stored.
     *
     * @param builder builder describing the parameters of the type of occurence
     * @param wellID
     * @param store
     *
     * @return the added occurrence
     *
     * @throws SBException
     * @throws java.sql.SQLException
     */
    public TaxonOcc insertOccurrence(TaxonOcc.Builder builder, int wellID, boolean store) throws SBException, SQLException {
        return insertOccurrence(builder, wellID, store, false);
    }

    /**
     * Allow duplicate occurrences to be inserted in the non-database model.
     *
     * @param builder data for a new occurrence.
     * @param wellID well ID within the database
     * @param store true if the occurrence is to be stored in the database.
     * @param ignoreDuplicates allows duplicates to be ignored or inserted.
     *
     * @return the added occurrence.
     *
     * @throws SBException
     * @throws java.sql.SQLException
     */
    public TaxonOcc insertOccurrence(TaxonOcc.Builder builder, int wellID, boolean store, boolean ignoreDuplicates) throws SBException, SQLException {
        // Duplicates are matched by taxon reference, not species ID, and also by identification
        // type, situation and species type.
        for (TaxonOcc f : occur) {
            if (f.getTaxon() == builder.taxonRef && f.getIdentType() == builder.identType
                    && f.getSituation() == builder.situation && f.getSpecType() == builder.specType) {
                // A duplicate is an error when storing. In memory it is either dropped, returning
                // null, or kept and flagged CONFLICT.
                if (store) {
                    throw new SBException("Occurrence of: " + builder.taxonRef + " already exists in sample: " + this.getSample().toString());
                } else if (ignoreDuplicates) {
                    return null;
                }
                builder = builder.status(CONFLICT);
            }
        }
        TaxonOcc occ;
        if (store) {
            if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
                throw new SBException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
            }
            occ = builder.build(null, wellID, getSample().getSampID(), getAnalyID(), sbdb.getAbundanceSchemeService().findAbundanceScheme(this.getHeader().getAbnSchID()).orElse(null));
            insert(occ, wellID);
            // A stored occurrence makes the analysis ANALYSED, clearing BARREN or PREPARED in the
            // database too.
            updateBarren(wellID, AnalysisType.ANALYSED, false);
        } else {
            occ = builder.build();
            insertOcc(occ);
            if (analysisType == AnalysisType.PREPARED) {
                analysisType = AnalysisType.ANALYSED;
            }
        }
        return occ;
    }

    private TaxonOcc insert(TaxonOcc occ, int wellID) throws SQLException, SBPrivilegeException {
        insertOcc(occ);
        // The analysis is marked not fully stored until it is saved again.
        isStored = false;  // Added occurrences not updated until the analysis is re-saved
        // The timestamp is touched only for a stored sample in a connected database.
        if (sbdb != null && sbdb.isConnected() && sample.getSampID() > 0) {
            updateTimestamp(wellID);
        }
        // The analysis status merges in the new occurrence's status, so a CONFLICT propagates.
        status = MergeStatus.merge(status, occ.status);
        setChanged();
        return occ;
    }

    /**
     * Insert an occurrence into the internal list, keeping the list ordered
     * as defined by TaxonOccCompare. The new occurrence is placed after all
     * occurrences that compare less than or equal to it.
     *
     * @param occ the new occurrences
     */
    private void insertOcc(TaxonOcc occ) {
        // Stable insertion: the new occurrence goes after every equal one. For example, with keys
        // [A, B, B, C], a new B lands at index 3.
        TaxonOccCompare cmp = new TaxonOccCompare();
        int pos = 0;                // First position in the list.
        for (Iterator it = occur.iterator(); it.hasNext();) {
            if (cmp.compare(it.next(), occ) > 0) {
                break;
            }
            pos++;
        }
        occur.add(pos, occ);
    }

    /**
     * Delete all occurrences corresponding to this object for the given analysis
     * ID. Maintains integrity between database and workspace.
     *
     * @param wellID the well identifier of the parent well.
     * @param clearFss clears all occurrences from the internal list if true.
     *
     * @throws SQLException
     * @throws SBPrivilegeException
     */
    private void deleteOccs(int wellID, boolean clearFss) throws SQLException, SBPrivilegeException {
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
        }
        // Sample ID 0 has no rows, so only the list is affected.
        if (sample.getSampID() != 0) {
            String sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC");
            sql += " WHERE well_id=" + wellID + " AND analy_id=" + header.getAnalyID();
            sql += " AND samp_id=" + sample.getSampID();

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            updateTimestamp(wellID);
        }
        // When false, the database rows are gone but the list is kept, for store to rewrite.
        if (clearFss) {
            occur.clear();
            setChanged();
        }

        return;
    }

    public AbstractUndoableEdit deleteOccs(int wellID, List<TaxonOcc> occs) throws SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "well", true));
        }
        // The list must hold at least one occurrence, since a single item's name is read from
        // index 0.
        String presentationName = "delete" + (occs.size() > 1 ? " " + occs.size() + " occurrences" : " occurrence: " + occs.get(0).toString(true, false));
        // During a barren change the name shows that the deletion belongs to it.
        if (analysisType == AnalysisType.BARREN) {
            presentationName = "set barren (" + presentationName + ")";
        }
        SbugsCompoundEdit edit = new SbugsCompoundEdit(presentationName);
        for (TaxonOcc occ : occs) {
            edit.addEdit(new OccAddDelete(occ, wellID));
        }
        edit.end();
        // The edits are run only after the compound is closed.
        edit.doEdits();
        return edit;
    }

    /**
     * Delete the specified occurrence. The occurrence must be a member of
     * this analysis.
     *
     * @param wellID the well identification number
     * @param fss
     *
     * @return an OccurrenceImageDelete from which the image can be restored,
     * or null if no image set was deleted.
     *
     * @throws SQLException
     * @throws SBException
     */
    public OccurrenceImageDelete deleteOcc(int wellID, TaxonOcc fss) throws SQLException, SBException {
        if (!occur.contains(fss)) {
            throw new SBException("Fss not found in smpdtl.delete");
        }
        OccurrenceImageDelete occurrenceImageDelete = null;
        // When connected, the row is deleted through the occurrence. In a workspace, only the
        // image set link is removed.
        if (sbdb != null && sbdb.isConnected()) {
            if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
                throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "well", true));
            }
            if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
                throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
            }
            occurrenceImageDelete = fss.delete(wellID, sample.getSampID(), header.getAnalyID());
            updateTimestamp(wellID);
        } else if (fss.getImageSetID() > 0) {
            // delete the image set linkage to the occurrence
            occurrenceImageDelete = new OccurrenceImageDelete(sbdb.getImageRecordService(), sbdb.getTaxonImageService(),sbdb.getWellService());
            occurrenceImageDelete.deleteOccurrenceImageSet(fss.getImageSetID(), wellID);
        }
        // The list entry is removed in both cases, after any database step succeeds.
        occur.remove(fss);
        setChanged();
        return occurrenceImageDelete;
    }

    /**
     * Update records which already exist in the database.
     * <p>
     * TODO: This should be updated to perform an undoable edit.
     *
     * @param wellID
     * @param fss
     * @param situation
     * @param questionable
     * @param specType
     * @param marker
     * @param coarse
     * @param medium
     * @param fine
     * @param abund
     * @param preserv
     * @param colour
     * @param comment
     * @param imageSetID
     *
     * @throws SBException
     * @throws SQLException
     * @throws java.io.FileNotFoundException
     */
    public void updateOcc(int wellID, TaxonOcc fss, Situation situation, boolean questionable, int specType, boolean marker,
            int coarse, int medium, int fine, String abund, String preserv, String colour, String comment, int imageSetID)
            throws SBException, SQLException, FileNotFoundException, IOException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update occurrence", "well", true));
        }
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
        }

        // A clash is reported only when the update is questionable and another occurrence of the
        // same species, situation and type is already questionable.
        for (TaxonOcc f : occur) {
            if (f != fss
                    && f.getSpecID() == fss.getSpecID()
                    && f.getSituation() == situation
                    && f.getSpecType() == specType
                    && f.getIdentType() == '?'
                    && questionable) {
                throw new SBException("An occurrence of this type already exists");
            }
        }
        fss.update(wellID, header.getAnalyID(), situation, questionable, specType, marker,
                coarse, medium, fine, abund, preserv, colour, comment, imageSetID, sample.getSampID());  // Throws SBExceptions
        updateTimestamp(wellID);

        this.setChanged();
    }

    /**
     * Update species attributes (without taxon reference). Updates internal
     * list.
     * <p>
     * NB. Does not check for conflict with duplicate situation, etc. for this
     * species.
     *
     * @param taxon
     * @param field
     * @param newValue
     * @param newSpecType
     *
     * @return true if there is some change in an occurrence.
     *
     * @throws util.SBException
     */
    boolean updateOccs(Taxon taxon, String field, char newValue, int newSpecType) throws SBException {
        // A field name other than "situation" or "ident_type" changes nothing but the species
        // type. A newSpecType of -1 or less leaves the type alone.
        for (TaxonOcc fss : occur) {
            if (fss.getSpecID() == taxon.getSpecID()) {
                if (field != null) {
                    if (field.equalsIgnoreCase("situation")) {
                        fss.setSituation(newValue);
                    } else if (field.equalsIgnoreCase("ident_type")) {
                        fss.setIdentType(newValue, true);
                    }
                }
                if (newSpecType > -1) {
                    fss.setSpecType(newSpecType);
                }
                setChanged();
            }
        }
        // Reports the observable changed flag, which may already have been set before this call.
        return hasChanged();
    }

    /* This needs to be done in a thread-safe manner. */
    public AbstractUndoableEdit incrementOcc(int wellID, int sampID, TaxonOcc occ, int field, int factor, boolean quant)
            throws SQLException, SBException {
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline().getNoun());
        }
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "increment occurrence", "well", true));
        }
        SbugsCompoundEdit compoundEdit = new SbugsCompoundEdit((factor > 0 ? "increment" : "decrement") + " occurrence");
        // A quant entry first removes any semi-quantitative label, then applies the count change.
        if (quant) {
            if (!occ.getSubAbund().isEmpty()) {
                // The header's scheme must exist here, otherwise NoSuchElementException is thrown.
                AbundanceScheme scheme = sbdb.getAbundanceSchemeService().findAbundanceScheme(this.getHeader().getAbnSchID()).orElseThrow();

                // Remove the existing semi-quant occurrences, 
                for (int qFactor = scheme.getIndex(occ.getSubAbund()); qFactor > -1; qFactor--) {
                    compoundEdit.addEdit(new OccIncrementSubjective(wellID, sampID, occ, -1));
                }
            }
            compoundEdit.addEdit(new OccIncrementNumeric(wellID, sampID, occ, field, factor));
        } else {
            // A non-quant entry zeroes each non-zero count, coarse=1, medium=2 and fine=3, then
            // applies one subjective step.
            if (occ.getCoarse() > 0) {
                compoundEdit.addEdit(new OccIncrementNumeric(wellID, sampID, occ, TaxonOcc.COARSE_FIELD, -occ.getCoarse()));
            }
            if (occ.getMedium() > 0) {
                compoundEdit.addEdit(new OccIncrementNumeric(wellID, sampID, occ, TaxonOcc.MEDIUM_FIELD, -occ.getMedium()));
            }
            if (occ.getFine() > 0) {
                compoundEdit.addEdit(new OccIncrementNumeric(wellID, sampID, occ, TaxonOcc.FINE_FIELD, -occ.getFine()));
            }
            compoundEdit.addEdit(new OccIncrementSubjective(wellID, sampID, occ, factor));
        }
        compoundEdit.end();
        compoundEdit.doEdits();
        return compoundEdit;
    }

    public OccSubjAbundEdit setSubjAbund(int wellID, TaxonOcc occ, String subjAbund) throws SQLException, SBException {
        if (!occur.contains(occ)) {
            throw new IllegalArgumentException("Attempt to edit occ in wrong analysis");
        }
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "set semi-quant abundance", "well", true));
        }
        OccSubjAbundEdit edit = new OccSubjAbundEdit(occ, subjAbund, wellID);
        edit.doEdit();
        setChanged();
        return edit;
    }

    /**
     * Check all subjective abundance thumbnails against an abundance scheme for
     * conformance.
     *
     * @param abnSch
     *
     * @return false if violations, e.g., 'V' exists when VA-VH should exist;
     * true otherwise
     */
    boolean checkSubjAbunds(AbundanceScheme abnSch) {
        for (TaxonOcc fss : occur) {
            // "+" and empty labels are accepted without a scheme. Any other label fails when the
            // scheme is null or does not know it.
            if (fss.getSubAbund() != null && fss.getSubAbund().length() > 0 && !fss.getSubAbund().equals("+")) {
                if (abnSch == null) {
                    return false;
                }
                if (abnSch.findEntryBySubjAbund(fss.getSubAbund()).isEmpty()) {
                    return false;   // Unknown entry
                }
            }
        }
        return true;
    }

    boolean removeSpecies(int specID) {
        List<TaxonOcc> toRemove = new LinkedList<>();
        for (TaxonOcc fss : occur) {
            if (fss.getSpecID() == specID) {
                toRemove.add(fss);
            }
        }
        if (!toRemove.isEmpty()) {
            setChanged();
            occur.removeAll(toRemove);
        }

        // Reports the observable changed flag, not only this removal.
        return hasChanged();
    }

    /**
     * Replace all occurrences of this analysis, in the database and the
     * internal list, with database copies of the given occurrences.
     *
     * @param wellID
     * @param occur
     *
     * @throws SQLException
     * @throws SBException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void replaceOccs(int wellID, List<TaxonOcc> occur) throws SQLException, SBException, FileNotFoundException, IOException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "replace occurrences", "well", true));
        }

        // The old rows and list are cleared before database copies of the given occurrences are
        // inserted.
        deleteOccs(wellID, true);       // Delete in DB and empty list
        TaxonOcc dbOcc;
        for (TaxonOcc occ : occur) {
            dbOcc = TaxonOcc.copyToDatabase(sbdb, wellID, sample.getSampID(), header.getAnalyID(),
                    occ, sbdb.getAbundanceSchemeService().findAbundanceScheme(this.getHeader().getAbnSchID()).orElse(null));
            insertOcc(dbOcc);            // Insert to internal list
        }
    }

    /**
     * Add copies of the unstored taxon occurrence records to the database and
     * the internal list, keeping the list sorted on insertion.
     *
     * @param wellID
     * @param occur the occurrences to be added to this analysis.
     *
     * @throws util.SBException
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    public void addOccs(int wellID, List<TaxonOcc> occur) throws SBException, SQLException, IOException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "well", true));
        }

        TaxonOcc dbOcc;
        for (TaxonOcc occ : occur) {
            // Statuses are compared by RGB value, not by reference; only NOTSTORED occurrences are
            // copied.
            if (occ.status.getRGB() == NOTSTORED.getRGB()) {
                dbOcc = TaxonOcc.copyToDatabase(sbdb, wellID, sample.getSampID(), header.getAnalyID(),
                        occ, sbdb.getAbundanceSchemeService().findAbundanceScheme(this.getHeader().getAbnSchID()).orElse(null));
                insertOcc(dbOcc);
            }
        }
    }

    /**
     * Check for an uncontaminated occurrence of the specified taxon that is
     * not reworked ('R') or not caved ('C').
     *
     * @param specID species identification number for the taxon
     * @param flag 'C' to look for an occurrence that is not caved, 'R' for one
     * that is not reworked
     *
     * @return true if the occurrence exists, false otherwise
     */
    boolean hasInSituSpecies(int specID, char flag) {
        for (TaxonOcc fss : occur) {
            if (fss.getTaxon().getSpecID() == specID) {
                // Contaminated occurrences never qualify. Any other flag value returns false.
                if (!fss.getContamination()) {
                    if (flag == 'R' && !fss.getReworked()) {
                        return true;
                    }
                    if (flag == 'C' && !fss.getCaved()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Internal update of sample taxon references, for example after a taxon
     * merge(More occurrences will point to this reference).
     *
     * @param donor the original taxon which will be replaced.
     * @param target the replacement taxon.
     *
     * @return true if change made.
     *
     * @throws util.SBException
     */
    boolean updateTaxonRef(Taxon donor, Taxon target) throws SBException {
        TaxonOcc f2;

        for (TaxonOcc f : occur) {

            // The donor is re-pointed only if the target taxon has no occurrence with the same
            // species type, identification type and reworked flag; otherwise an exception is
            // thrown.
            if (f.getTaxon() == donor) {
                for (Iterator it2 = occur.iterator(); it2.hasNext();) {
                    f2 = (TaxonOcc) it2.next();
                    if (f2.getTaxon() == target
                            && f2.getSpecType() == f.getSpecType()
                            && f.getIdentType() == f2.getIdentType()
                            && f.getReworked() == f2.getReworked()) {
                        throw new SBException("Error updating records: " + f + " and " + f2);
                    }
                }
                f.setTaxon(target);
                setChanged();
            }
        }
        return hasChanged();
    }

    void removeOcc(TaxonOcc fss) throws SBException {
        for (TaxonOcc f : occur) {
            // Passing an object already in the list is refused. Otherwise the first occurrence
            // with the same species, reworked flag, species type and identification type is
            // removed.
            if (f == fss) {
                throw new SBException("TaxonOcc object already exists in TaxonOcc.removeOcc");
            }
            if (f.getSpecID() == fss.getSpecID()
                    && f.getReworked() == fss.getReworked()
                    && f.getSpecType() == fss.getSpecType()
                    && f.getIdentType() == fss.getIdentType()) {
                occur.remove(f);
                return;
            }
        }
        System.out.println("Fss record not found in TaxonOcc.removeOcc");
        setChanged();
    }

    void replaceOcc(int wellID, TaxonOcc fss) throws SBException, SQLException {
        for (TaxonOcc f : occur) {
            if (f == fss) {
                throw new SBException("TaxonOcc object already exists in TaxonOcc.replaceOcc");
            }
            if (f.getSpecID() == fss.getSpecID()
                    && f.getReworked() == fss.getReworked()
                    && f.getSpecType() == fss.getSpecType()
                    && f.getIdentType() == fss.getIdentType()) {
                // The matched occurrence is swapped for the given one, which resets isStored and
                // touches the timestamp.
                occur.remove(f);
                insert(fss, wellID);
                return;
            }
        }
        System.out.println("Fss record not found in TaxonOcc.replaceOcc");
    }

    void replaceSubjAbund(String donor, String target) {
        if (donor.equals(target)) {
            return;
        }
        for (TaxonOcc f : occur) {
            if (f.getSubAbund().equals(donor)) {
                f.setSubjAbund(target);
                setChanged();
            }
        }
        // Observers are notified even when nothing changed.
        notifyObservers();
        return;
    }

    /**
     * Merge in the taxon occurrences, except if an occurrence with the same
     * sort entry already exists.
     * <p>
     * NB. Does not update library information.
     *
     * @param donor the donor TaxonOcc data
     * @param stmt database access
     * @param wellID
     * @param sampID
     *
     * @throws SQLException
     * @throws SBException
     */
    void mergeOcc(Smpdtl donor, Statement stmt, int wellID, int sampID) throws SQLException, SBException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, stmt)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "merge occurrences", "well", true));
        }

        TaxonOcc fTarget;
        boolean exists;

        Audit tempAudit = new Audit(audit);

        LinkedList<TaxonOcc> donorOccur;

        // The donor list is copied because the loop changes the donor occurrences' audits.
        donorOccur = new LinkedList<>(donor.occur);

        for (TaxonOcc fDonor : donorOccur) {
            exists = false;

            for (Iterator it2 = occur.iterator(); it2.hasNext();) {
                fTarget = (TaxonOcc) it2.next();
                // Occurrences are matched by sort entry; a donor occurrence matching one already
                // here is skipped.
                if (fTarget.getSortEntry().equals(fDonor.getSortEntry())) {
                    exists = true;
                    break;
                }
            }
            /* Need another condition to ensure that occurrence library data exist. */
            if (!exists) {
                // The moved audit is set before storing so the new row carries it.
                fDonor.setMoved(tempAudit);

                fDonor.store(stmt, wellID, sampID, header.getAnalyID(), sbdb.getAbundanceSchemeService().findAbundanceScheme(header.getAbnSchID()).orElse(null));
                insertOcc(fDonor);
            }
        }
    }

    /**
     * Determine whether there are occurrences for species differing only in
     * synonymy.
     *
     * @return true if there are any occurrences which are to be considered
     * duplicates, false otherwise.
     *
     * @throws SBException if any taxon references are null.
     */
    public boolean hasDuplicateOccurrences() throws SBException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to merge duplicate occurrences in connected database");
        }
        TaxonOcc fss1, fss2;
        for (Iterator it1 = occur.iterator(); it1.hasNext();) {
            fss1 = (TaxonOcc) it1.next();
            // A null taxon is an error, while an unlinked taxon is simply skipped.
            if (fss1.getTaxon() == null) {
                throw new SBException("Null TaxonOcc reference : " + fss1.toString());
            }
            if (fss1.getTaxon().getLink() == null) {
                continue;
            }

            for (Iterator it2 = occur.iterator(); it2.hasNext();) {
                fss2 = (TaxonOcc) it2.next();
                if (fss1 == fss2) {
                    continue;
                }
                if (fss2.getTaxon() == null) {
                    throw new SBException("Null TaxonOcc reference : " + fss2.toString());
                }
                if (fss2.getTaxon().getLink() == null) {
                    continue;
                }

                // Occurrences are duplicates when their taxa link to the same database species and
                // their situation, identification type and species type match.
                if (fss2.getTaxon().getLink().getSpecID() == fss1.getTaxon().getLink().getSpecID()
                        && fss2.getSituation() == fss1.getSituation()
                        && fss2.getIdentType() == fss1.getIdentType()
                        && fss2.getSpecType() == fss1.getSpecType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merge occurrences whose taxa link to the same species and which have the
     * same situation, identification type and species type.
     *
     * @param abn
     *
     * @throws SBException
     */
    public void mergeDuplicateOccurrences(AbundanceScheme abn) throws SBException {
        boolean wasMerger = true;

        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to merge duplicate occurrences in connected database");
        }
        TaxonOcc fss1, fss2;
        List<TaxonOcc> occurrences = getOccurUnsorted();
        // After each merge, scanning restarts from the beginning. it2.remove changes the list
        // under it1, and continuing it1 would throw ConcurrentModificationException.
        while (wasMerger) {
            wasMerger = false;

            for (Iterator it1 = occurrences.iterator(); it1.hasNext();) {
                fss1 = (TaxonOcc) it1.next();
                if (fss1.getTaxon() == null) {
                    throw new SBException("Null TaxonOcc reference : " + fss1.toString());
                }
                if (fss1.getTaxon().getLink() == null) {
                    continue;
                }

                for (Iterator it2 = occurrences.iterator(); it2.hasNext();) {
                    fss2 = (TaxonOcc) it2.next();
                    if (fss1 == fss2) {
                        continue;
                    }
                    if (fss2.getTaxon() == null) {
                        throw new SBException("Null TaxonOcc reference : " + fss2.toString());
                    }
                    if (fss2.getTaxon().getLink() == null) {
                        continue;
                    }

                    if (fss2.getTaxon().getLink().getSpecID() == fss1.getTaxon().getLink().getSpecID()
                            && fss2.getSituation() == fss1.getSituation()
                            && fss2.getIdentType() == fss1.getIdentType()
                            && fss2.getSpecType() == fss1.getSpecType()) {
                        wasMerger = true;
                        fss1.merge(fss2, abn);
                        // Removal happens on the private copy, not on the shared list.
                        it2.remove();
                    }
                }
                if (wasMerger) {
                    break;
                }
            }
        }

        // After the loop wasMerger is always false, so this only matters if the loop is changed.
        if (wasMerger) {
            isStored = false;
        }

        /* 
         * The only thread-safe way of operating on the occurrence list is by 
         * adding and removing elements. 
         */
        if (occurrences.size() != occur.size()) {
            occur.clear();
            occur.addAll(occurrences);
        }

    }

    @Override
    public String getSortEntry() {
        try {
            // The key is made of the sample's sort entry, the analyst and the analysis number. An
            // SQLException yields "" rather than failing.
            return sample.getSortEntry() + this.header.getAnalyst() + this.header.getAnalyNumber();
        } catch (SQLException ex) {
            System.out.println("Exception in Smpdtl.GetSortEntry: " + ex.getMessage());
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Test for functional equivalence. to obtain the sample name requires
     * lookup in the underlying table which is not defined for objects in the
     * workspace.
     *
     * @param e entry to test
     *
     * @return true if equivalent, false otherwise
     *
     * @throws util.SBException
     * @throws java.sql.SQLException
     */
    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {

        if (this.getSortEntry().compareTo(e.getSortEntry()) == 0) {
            return true;
        }

        if (e instanceof Smpdtl) {
            Smpdtl comp = (Smpdtl) e;

            // Ambiguous - same sample could appear in more than one region
            if (sample.isFuncEquivalent(comp.getSample())
                    && this.header.getAnalyst().equals(comp.getHeader().getAnalyst())
                    && this.header.getAnalyNumber() == comp.getHeader().getAnalyNumber()) {
                return true;
            }
        }

        return false;
    }

    public String statusString() {
        return this.toString();
    }

    public Color getStatus() {
        // Status is worked out once, on first request: sample ID 0 is NOTSTORED, otherwise STORED
        // or PARTSTORED by isStored.
        if (status == SbugsStatus.UNKNOWN) {
            if (sample.getSampID() != 0) {
                if (isStored) {
                    status = STORED;
                } else {
                    status = PARTSTORED;
                }
            } else {
                status = NOTSTORED;
            }
        }
        return status;
    }

    /**
     * This update method is typically used for the left-hand or donor table.
     * <p>
     * The method can be further complicated if a particular analysis has paired
     * occurrence census counts.
     *
     * @param wellID
     * @param iSampID
     *
     * @return
     *
     * @throws SQLException
     * @throws SBException
     */
    Color updateStatus(int wellID, int iSampID) throws SQLException, SBException {
        status = NOTSTORED;
        for (TaxonOcc occ : occur) {
            // In an unstored sample every occurrence is forced to NOTSTORED before being compared
            // with its siblings.
            if (sample.getSampID() == 0) {
                occ.status = TaxonOcc.NOTSTORED;
            }
            occ.updateStatus(occur);
            status = MergeStatus.merge(status, occ.status);
        }
        // A zero sample ID skips the database comparison.
        if (iSampID == 0) {
            return status;
        }

        String sql = "SELECT label,picker,source,barren,notes,proximal,distal," + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("SMPDTL") + " WHERE well_id=" + wellID + " AND analy_id=" + header.getAnalyID() + " AND samp_id=" + sample.getSampID();
        sql = sbdb.modQuery(sql);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                status = STORED;
                MergeStatus m = new MergeStatus(status);
                m.compareStringField("Label", label, rs.getString("label"), true);
                m.compareStringField("Picker", picker, rs.getString("picker"), true);
                m.compareStringField("Source", source, rs.getString("source"), true);
                // A differing barren column marks a conflict.
                if (analysisType != AnalysisType.getTypeFromDB(rs.getString("barren"))) {
                    status = CONFLICT;
                }
                m.compareStringField("notes", notes, rs.getString("notes"), true);
                m.compareIntField("Proximal", proximal, rs.getInt("proximal"));
                m.compareIntField("Distal", distal, rs.getInt("distal"));
                status = MergeStatus.merge(status, m.getStatus());
                // The database audit is adopted only when there is no conflict.
                if (status != CONFLICT) {
                    audit = new Audit(rs);
                }
            } else {
                status = NOTSTORED;
            }
            if (!occur.isEmpty()) {
                sql = "SELECT spec_id,situation,ident_type,spec_type_id,abund,medium,marker";
                sql += " FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID + " AND analy_id=" + header.getAnalyID() + " AND samp_id=" + sample.getSampID();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                for (TaxonOcc occ : occur) {
                    occ.status = NOTSTORED;
                }

                int numberInDatabase = 0;
                // Each row marks the occurrence with the same species, identification, situation
                // and species type STORED, or CONFLICT where its abundance, count or marker
                // differs. A blank ident_type reads as 'P', as in TaxonOcc.load.
                while (rs.next()) {
                    numberInDatabase++;
                    char rowIdent = SB.getDBChar(rs, "ident_type") == '?' ? '?' : 'P';
                    Situation rowSituation = Situation.parse(rs.getString("situation"));
                    for (TaxonOcc occ : occur) {
                        if (occ.getSpecID() != rs.getInt("spec_id") || occ.getIdentType() != rowIdent
                                || occ.getSituation() != rowSituation || occ.getSpecType() != rs.getInt("spec_type_id")) {
                            continue;
                        }
                        MergeStatus om = new MergeStatus(STORED);
                        om.compareStringField("subjAbund", occ.getSubAbund(), rs.getString("abund"), false);
                        om.compareIntField("count", occ.getMedium(), rs.getInt("medium"));
                        occ.status = om.getStatus();
                        if (occ.isMarker() != (SB.getDBChar(rs, "marker") == 'Y')) {
                            occ.status = CONFLICT;
                        }
                    }
                }
                // More rows in the database than occurrences here is a conflict.
                if (numberInDatabase <= occur.size()) {
                    for (TaxonOcc occ : occur) {
                        if (occ.status == CONFLICT) {
                            status = CONFLICT;
                            break;
                        }

                        if (status == STORED && occ.status == NOTSTORED) {
                            status = CONFLICT;
                        }
                    }
                } else {
                    status = CONFLICT;
                }
            }
        }

        return status;
    }

    /**
     * Set the occurrence internal equivalence status code to avoid duplicates.
     * <p>
     * If there is exactly one occurrence and it matches taxon.Link to a
     * database taxon, the status is NOTSTORED as there is nothing to compare in
     * the database and nothing to compare in the workspace. This fails (status
     * UNKNOWN) if there is one occurrence but there is no Link to another
     * object (i.e., it has not been matched with a taxon in the reference, or
     * database.
     *
     * @return the status code for the analysis.
     */
    public Color updateStatus() {
        // With one occurrence there is nothing to compare. A linked taxon makes it NOTSTORED, but
        // only while the analysis is NOTSTORED.
        if (occur.size() == 1) {
            TaxonOcc occ = occur.get(0);
            if (status == NOTSTORED && occ.getTaxon().getLink() != null) {
                occ.status = TaxonOcc.NOTSTORED;
            }
        } else {
            TaxonOcc fss, fssCmp;
            for (int i = 0; i < occur.size(); i++) {
                fss = occur.get(i);
                for (int j = 0; j < occur.size(); j++) {
                    if (i != j) {
                        fssCmp = occur.get(j);
                        // Equal sort entries make both occurrences CONFLICT, and the analysis too.
                        if (fssCmp.getSortEntry().equals(fss.getSortEntry())) {
                            fss.status = TaxonOcc.CONFLICT;
                            status = CONFLICT;
                        } else if (status == NOTSTORED) {
                            if (fss.getTaxon() != null && fss.getTaxon().getLink() != null) {
                                fss.status = TaxonOcc.NOTSTORED;
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Operation on a workspace object- does not update the ID.
     * <p>
     * TODO: Map to semi-quant data and standardize
     *
     * @param smpdtl
     *
     * @return
     *
     * @throws SQLException
     * @throws SBException
     */
    public Color updateStatus(Smpdtl smpdtl) throws SQLException, SBException {
        status = NOTSTORED;

        MergeStatus m = new MergeStatus(status);
        m.compareStringField("Label", label, smpdtl.label, true);
        m.compareStringField("Picker", picker, smpdtl.picker, true);
        m.compareStringField("Source", source, smpdtl.source, true);

        m.compareStringField("Notes", notes, smpdtl.notes, true);
        m.compareIntField("Proximal", proximal, smpdtl.proximal);
        m.compareIntField("Distal", distal, smpdtl.distal);
        m.compareFloatField("Weight", weight, smpdtl.weight);
        m.compareFloatField("Coarse", coarse, smpdtl.coarse);
        m.compareFloatField("Medium", medium, smpdtl.medium);
        m.compareFloatField("Fine", fine, smpdtl.fine);
        m.compareFloatField("FOV", fov, smpdtl.fov);

        status = m.getStatus();

        // A type difference is allowed only when this analysis is empty and the other is BARREN.
        if (analysisType != smpdtl.analysisType) {
            if (!occur.isEmpty() || smpdtl.analysisType != AnalysisType.BARREN) {
                status = CONFLICT;
            }
        }
        // Differing occurrence counts always conflict.
        if (occur.size() != smpdtl.occur.size()) {
            status = CONFLICT;
        }

        for (TaxonOcc fss : occur) {
            fss.updateStatus(smpdtl.occur);
            if (fss.status == CONFLICT) {
                status = CONFLICT;
            }
            // An occurrence with no counterpart in the other list marks a conflict.
            if (fss.status == NOTSTORED) {
                status = CONFLICT;
            }
        }
        // Whatever is neither conflict nor partial ends as STORED.
        if (status != CONFLICT && status != PARTSTORED) {
            status = STORED;
        }

        return status;
    }

    void writeDEX(FileWriter out, LinkedList taxa, SimpleDateFormat df, String eol) throws IOException, SBException, SQLException {
        out.write("Discipline = " + header.getDiscipline().getChar() + eol);
        if (audit.modified != null) {
            out.write("  Modified : " + df.format(audit.modified) + eol);
        }
        if (audit.modifier > 0) {
            out.write("  Modifier : " + sbdb.getUser(audit.modifier).getAbr() + eol);
        }
        if (header.getAnalyst().length() > 0) {
            out.write("  Analyst : " + header.getAnalystv18() + eol);
        }
        if (picker != null && picker.length() > 0) {
            out.write("  Picker : " + picker + eol);
        }
        if (source != null && source.length() > 0) {
            out.write("  Source : " + source + eol);
        }
        if (notes != null && notes.length() > 0) {
            out.write("  Notes : " + notes + eol);
        }
        if (weight > 0) {
            out.write("  Weight : " + weight + eol);
        }
        if (coarse > 0 || medium > 0 || fine > 0) {
            out.write("  Coarse fraction : " + coarse + eol);
            out.write("  Medium fraction : " + medium + eol);
            out.write("  Fine fraction : " + fine + eol);
        }
        if (fov > 0) {
            out.write(" Fields of View: " + fov + eol);
        }
        if (analysisType == AnalysisType.BARREN) {
            out.write("  Analysis : barren" + eol);
        }

        Taxon newTaxon;
        for (TaxonOcc fss : occur) {

            // A typed occurrence is written under a copied taxon whose subspecies gains the type
            // text. Its reference is replaced permanently, and the new taxon links back to the
            // original.
            if (fss.getSpecType() > 0) {
                Taxon.Builder builder = Taxon.Builder.copyOf(fss.getTaxon());
                String subSpec = fss.getTaxon().getSubSpecies();
                if (!subSpec.isEmpty()) {
                    subSpec = subSpec + " ";
                }
                builder.subSpecies(subSpec = subSpec + (fss.getSpecTypeString()));
                builder.genus(fss.getTaxon().getGenus().getGenusCopy());
                newTaxon = sbdb.getTaxon(builder);
                newTaxon.setLink(fss.getTaxon());
                newTaxon.donorOccType = fss.getSpecTypeString();
                fss.setTaxon(newTaxon);
            }
            out.write("Species = " + fss.getTaxon().toString(true, false, false) + eol);

            // taxa gathers the distinct taxa written, for the caller.
            if (!taxa.contains(fss.getTaxon())) {
                taxa.add(fss.getTaxon());
            }
            out.write("  Code : " + fss.getTaxon().getCatMnem() + eol);
            fss.writeDEX(out, eol);
        }
    }

    LinkedList<Integer> writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs;
        String ind = new String();
        // Builds the indent one space at a time.
        while (ind.length() < indent) {
            ind += " ";
        }

        // A workspace analysis with ID 0 or less has no AnalysisID element, and the XML
        // constructor rejects that.
        if (header.getAnalyID() > 0) {
            out.write(ind + "<AnalysisID>" + header.getAnalyID() + "</AnalysisID>\n");
        }
        // Returns the user IDs referenced, from the audit and each occurrence, so they can be
        // exported too.
        userIDs = audit.writeXML(out, indent);
        if (label != null && label.length() > 0) {
            out.write(ind + "<Label>" + SB.getXMLstring(label) + "</Label>\n");
        }
        if (picker != null && picker.length() > 0) {
            out.write(ind + "<Picker>" + SB.getXMLstring(picker) + "</Picker>\n");
        }
        if (source != null && source.length() > 0) {
            out.write(ind + "<Source>" + SB.getXMLstring(source) + "</Source>\n");
        }
        out.write(ind + "<AnalysisType>");
        out.write(analysisType.getString());
        out.write("</AnalysisType>\n");
        if (fov > 0) {
            out.write(ind + "<FieldsOfView>" + fov + "</FieldsOfView>\n");
        }
        if (notes != null && notes.length() > 0) {
            out.write(ind + "<Notes>" + SB.getXMLstring(notes) + "</Notes>\n");
        }
        if (Math.abs(weight) > 0.001) {
            out.write(ind + "<Weight>" + weight + "</Weight>\n");
        }
        // Fractions and depths are written only when positive, while weight is written when
        // non-zero.
        if (coarse > 0) {
            out.write(ind + "<CoarseFraction>" + coarse + "</CoarseFraction>\n");
        }
        if (medium > 0) {
            out.write(ind + "<MediumFraction>" + medium + "</MediumFraction>\n");
        }
        if (fine > 0) {
            out.write(ind + "<FineFraction>" + fine + "</FineFraction>\n");
        }
        if (proximal > 0) {
            out.write(ind + "<Proximal>" + proximal + "</Proximal>\n");
        }
        if (distal > 0) {
            out.write(ind + "<Distal>" + distal + "</Distal>\n");
        }
        for (TaxonOcc fss : occur) {
            out.write(ind + "<Occurrence>\n");
            userIDs.addAll(fss.writeXML(out, indent + 3, files));
            out.write(ind + "</Occurrence>\n");
        }
        return userIDs;
    }

    void writeSbugs(FileWriter out) throws IOException, SQLException, SBException {
        // The Y/N flag is followed directly by the analyst with no separator. Fields are then
        // separated by tab (9) and the line ends with a line feed (10).
        out.write("D " + ((analysisType == AnalysisType.BARREN) ? "Y" : "N"));
        if (header.getAnalyst() != null) {
            out.write(header.getAnalyst());
        }
        out.write(9);
        if (picker != null) {
            out.write(picker);
        }
        out.write(9);
        if (source != null) {
            out.write(source);
        }
        out.write(9);
        if (notes != null) {
            out.write(notes);
        }
        out.write(9);
        if (audit.modified != null) {
            out.write(SB.df.format(audit.modified));
        }
        out.write(10);

        for (TaxonOcc fss : occur) {
            fss.writeSbugs(out);
        }
    }

    /**
     * Set the analyst responsible for creating this object. Applies to both the
     * smpdtl and occurrence records.
     *
     * @param analyst
     *
     * @throws SQLException
     * @throws SBException
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for sample: " + this);
        }
        // Sets the analyst on the analysis audit and on every occurrence.
        audit.setAnalyst(analyst.getUsrID());
        for (TaxonOcc occ : occur) {
            occ.setAnalyst(analyst);
        }
    }

    @Deprecated
    void parseXML(String chars, String element) throws ParseException, SBException, SQLException {
        if (element.compareTo("Discipline") == 0) {
            char disc = chars.charAt(0);
        } else if (element.compareTo("Modified") == 0) {
            audit.modified = SB.DBdf.parse(chars);
        } else if (element.compareTo("Modifier") == 0) {
            audit.modifier = sbdb.getUser(chars).getUsrID();
        } else if (element.compareTo("Analyst") == 0) {
            String s = chars;
        } else if (element.compareTo("Picker") == 0) {
            picker = chars;
        } else if (element.compareTo("Source") == 0) {
            source = chars;
        } else if (element.compareTo("Notes") == 0) {
            notes = chars;
        } else if (element.compareTo("Weight") == 0) {
            weight = Float.parseFloat(chars);
        } else if (element.compareTo("CoarseFraction") == 0) {
            coarse = Float.parseFloat(chars);
        } else if (element.compareTo("MediumFraction") == 0) {
            medium = Float.parseFloat(chars);
        } else if (element.compareTo("FineFraction") == 0) {
            fine = Float.parseFloat(chars);
        }
    }

    private abstract class Incrementor extends SbugsEdit {

        final String presentationName;
        final int wellID, sampID;       // Required for updating metadata
        final TaxonOcc occ;

        /**
         * Holds the keys needed to update the parent row's timestamp after each step.
         */
        Incrementor(int wellID, int sampID, TaxonOcc occ, String presentationName) {
            this.wellID = wellID;
            this.sampID = sampID;
            this.occ = occ;
            this.presentationName = presentationName;
        }

        @Override
        public boolean canUndo() {
            return true;
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }
    }

    /**
     * Increment the specified occurrence. Changes the Audit data associated
     * with the relevant Smpdtl record.
     */
    public class OccIncrementNumeric extends Incrementor {

        final int field;
        final int factor;

        OccIncrementNumeric(int wellID, int sampID, TaxonOcc occ, int field, int factor) {
            super(wellID, sampID, occ, occ.getTaxon().toString(false, false) + " " + (factor > 0 ? "+" : "") + factor);
            this.field = field;
            this.factor = factor;
        }

        @Override
        public void undo() {
            try {
                // Undo applies the negated factor to the same field.
                occ.incrementNumeric(field, -factor, wellID, sampID, getAnalyID());
                updateTimestamp(wellID);
                setChanged();
            } catch (Exception e) {
                throw new RuntimeException("Error undoing", e);
            }
        }

        @Override
        public void redo() {
            try {
                occ.incrementNumeric(field, factor, wellID, sampID, getAnalyID());
                updateTimestamp(wellID);
                setChanged();
            } catch (Exception e) {
                throw new RuntimeException("Error redoing", e);
            }
        }

        /**
         * Turns the RuntimeException from redo back into its checked cause so callers can handle
         * it.
         */
        public void doEdit() throws SBException, SQLException {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() instanceof SBException) {
                    throw (SBException) e.getCause();
                } else if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Increment or decrement the specified occurrence. Changes the Audit data
     * associated with the relevant Smpdtl record.
     */
    public class OccIncrementSubjective extends Incrementor {

        final boolean incr;

        OccIncrementSubjective(int wellID, int sampID, TaxonOcc occ, int factor) {
            super(wellID, sampID, occ, occ.getTaxon().toString(false, false) + (factor > 0 ? " increment" : " decrement"));
            // Only the sign of the factor matters: one step up or one step down.
            this.incr = factor > 0;
        }

        @Override
        public void undo() {
            try {
                occ.incrementSubj(!incr, wellID, sampID, getAnalyID(), getHeader().getAbnSchID());
                updateTimestamp(wellID);
                setChanged();
            } catch (Exception e) {
                throw new RuntimeException("Error undoing", e);
            }
        }

        @Override
        public void redo() {
            try {
                // A failure is wrapped so it can leave redo, which cannot throw checked
                // exceptions.
                doEdit();
            } catch (Exception e) {
                throw new RuntimeException("Error redoing", e);
            }
        }

        public void doEdit() throws SBException, SQLException {
            occ.incrementSubj(incr, wellID, sampID, getAnalyID(), getHeader().getAbnSchID());
            updateTimestamp(wellID);
            setChanged();
        }
    }

    public class OccAddDelete extends SbugsEdit {

        private final boolean isAddition;
        private final TaxonOcc.Builder builder;
        private final String presentationName;
        private final int wellID;
        private TaxonOcc occurrence;
        private final Smpdtl.AnalysisType origAnalysisType;
        private OccurrenceImageDelete imageDelete;

        OccAddDelete(TaxonOcc.Builder builder, int wellID) throws SQLException {
            this.isAddition = true;
            this.builder = builder;
            this.wellID = wellID;
            this.presentationName = "new occurrence: " + builder.taxonRef.toString(false, false)
                    + builder.situation.toString() + (builder.identType == 'P' ? "" : " ?"
                    + (builder.specType > 0 ? " " + sbdb.getSpeciesTypeService().getSpeciesType(builder.specType).map(SpeciesType::description).orElse("") : ""));
            // The type is remembered from construction, so undoing the add restores it, for
            // example back to PREPARED.
            origAnalysisType = analysisType;
        }

        OccAddDelete(TaxonOcc occ, int wellID) {
            this.isAddition = false;
            this.occurrence = occ;
            this.builder = null;
            this.wellID = wellID;
            this.presentationName = "delete occurrence: " + occurrence.toString();
            // Undoing a delete reinserts, and insertAction sets ANALYSED. A redo of the delete
            // also restores ANALYSED if the type has since changed.
            origAnalysisType = Smpdtl.AnalysisType.ANALYSED;
        }

        @Override
        public void undo() {
            try {
                if (isAddition) {
                    deleteAction();
                } else {
                    insertAction();
                }
            } catch (Exception e) {
                StackError.showStackError("Error undoing " + presentationName, e);
            }
        }

        @Override
        public void redo() {
            try {
                if (isAddition) {
                    insertAction();
                } else {
                    deleteAction();
                }
            } catch (Exception e) {
                StackError.showStackError("Error redoing " + presentationName, e);
            }
        }

        private void deleteAction() throws SQLException, SBException {
            // Keeps the image deletion so a later reinsertion can restore it.
            imageDelete = deleteOcc(wellID, occurrence);
            if (origAnalysisType != analysisType) {
                updateBarren(wellID, origAnalysisType, false);
            }
            // Once deleted, the occurrence counts as unstored so it can be stored again.
            occurrence.status = SbugsStatus.NOTSTORED;
        }

        private void insertAction() throws SBException, SQLException {
            // If the image set cannot be restored, a warning is logged and the occurrence is
            // reinserted without images.
            if (imageDelete != null) {
                try {
                    int imageSetID = imageDelete.restore();
                    occurrence.setImageSetID(imageSetID);
                } catch (RuntimeException e) {
                    Logger.getLogger(OccAddDelete.class.getName()).log(Level.WARNING, "Error restoring occurrence image set", e);
                    occurrence.setImageSetID(0);
                }

            }
            occurrence.store(null, wellID, getSample().getSampID(), getAnalyID(), sbdb.getAbundanceSchemeService().findAbundanceScheme(getHeader().getAbnSchID()).orElse(null));
            insert(occurrence, wellID);
            updateBarren(wellID, Smpdtl.AnalysisType.ANALYSED, false);
        }

        @Override
        public boolean canUndo() {
            // Undo is possible only after the edit has run: an addition has no occurrence until
            // doEdit.
            return occurrence != null;
        }

        @Override
        public boolean canRedo() {
            return occurrence != null;
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }

        public void doEdit() throws SBException, SQLException {
            if (isAddition) {
                // Stores at once; a duplicate throws.
                occurrence = insertOccurrence(builder, wellID, true);
            } else {
                deleteAction();
            }
        }

        public TaxonOcc getOccurrence() {
            return occurrence;
        }
    }

    public class OccBarren extends SbugsEdit {

        private final boolean barren;
        private final int wellID;
        private final boolean clearOcc;

        public OccBarren(int wellID, boolean barren, boolean clearOcc) {
            this.barren = barren;
            this.wellID = wellID;
            this.clearOcc = clearOcc;
        }

        @Override
        public void undo() {
            barren(!barren);
        }

        @Override
        public void redo() {
            barren(barren);
        }

        private void barren(boolean b) {
            try {
                // Clearing barren returns ANALYSED if occurrences remain, otherwise PREPARED.
                updateBarren(wellID, (b ? AnalysisType.BARREN : (occur != null && !occur.isEmpty() ? AnalysisType.ANALYSED : AnalysisType.PREPARED)), clearOcc);
            } catch (Exception ex) {
                StackError.showStackError("Error " + (b == barren ? "redoing" : "undoing"), ex);
            }
        }

        public void doEdit() throws SBException, SQLException {
            barren(barren);
        }
    }

    public class OccSubjAbundEdit extends SbugsEdit {

        private final TaxonOcc occ;
        private final String initialSubjAbund;
        private final String newSubjAbund;
        private final int wellID;

        private OccSubjAbundEdit(TaxonOcc occ, String newSubjAbund, int wellID) {
            this.occ = occ;
            this.newSubjAbund = newSubjAbund;
            // The current label is kept for undo.
            this.initialSubjAbund = occ.getSubAbund();
            this.wellID = wellID;
        }

        @Override
        public void redo() {
            try {
                occ.setSubjAbund(wellID, Smpdtl.this, newSubjAbund);
                updateTimestamp(wellID);
                super.redo();
            } catch (Exception e) {
                // The exception is wrapped as the cause, so doEdit can throw the checked exception again.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void undo() {
            try {
                occ.setSubjAbund(wellID, Smpdtl.this, initialSubjAbund);
                updateTimestamp(wellID);
                super.undo();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void doEdit() throws SBException, SQLException {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() instanceof SBException) {
                    throw (SBException) e.getCause();
                } else if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                } else {
                    throw e;
                }
            }
        }

    }
}
