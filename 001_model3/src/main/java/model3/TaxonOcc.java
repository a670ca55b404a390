package model3;

import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.OccurrenceImageDelete;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.SpeciesType;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.ws.XmlWriter;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Encapsulates the occurrence information for a taxon. The information includes
 * abundance (split and subjective), preservation factor, colour and comment.
 */
public class TaxonOcc implements SbugsStatus, SortEntry {

    /**
     * Character returned as abundance if taxon is outside the count.
     */
    static final char OUTSIDECOUNT = '+';
    /**
     * The size fraction with the largest individual size.
     */
    static final int COARSE_FIELD = 1;
    /**
     * The size fraction with the mid-range individual size.
     */
    static final int MEDIUM_FIELD = 2;
    /**
     * The size fraction with the smallest individual size.
     */
    static final int FINE_FIELD = 3;
    static Boolean exportImages = null;
    private final SBdb sbdb;
    /**
     * A link to the equivalent occurrence record in another database.
     */
    TaxonOcc link = null;
    Color status = UNKNOWN; // Indicates relationship of this occurrence to a database entry.
    private Taxon taxonRef;
    private Situation situation; // Insitu,reworked,transported,caved
    private char identType = 'P'; // 'P' for certain, '?' for questionable.
    private int specType = 0; // species type override for this taxon occ.
    /**
     * The ID of an image set for this taxon and caption in this occurrence.
     */
    private int imageSetID;
    private Audit audit = new Audit(); // Audit changes.
    private String subjAbund = ""; // Subjective abundance or '+'.
    private int coarse, medium, fine;  // Split counts.
    private boolean marker = false;
    private String preservation = "";
    private String colour = "";       // Colour of free text.
    private String comment = "";      // Free text comment to be included in output.
    /**
     * The list of species IDs that we have already exported.
     */
    public static LinkedList<Integer> SPECIESRECORD = new LinkedList<>();

    /**
     * Returns the taxon's specID.
     *
     * @return The integer-valued specID.
     */
    public int getSpecID() {
        return taxonRef.getSpecID();
    }

    /**
     * Gets the taxon object to which this occurrence refers.
     *
     * @return The taxon object.
     */
    public Taxon getTaxon() {
        return taxonRef;
    }

    /**
     * Gets the reworked/insitu state of this fss.
     *
     * @return True if reworked, false otherwise.
     */
    public boolean getReworked() {
        return situation == Situation.RW;
    }

    /**
     * Returns the situation attribute.
     *
     * @return The situation.
     */
    public Situation getSituation() {
        return situation;
    }

    /**
     * Discloses whether this record is qualified (questionable or with a
     * qualified situation) or not.
     *
     * @return True if qualified, false if in situ.
     */
    public boolean isQualified() {
        if (!situation.isQualified() && !getQuestionable()) {
            return false;
        }
        return true;
    }

    /**
     * Gets this occurrence' ident type (for instance 'P' for present, '?' for
     * questionable).
     *
     * @return The ident type.
     */
    public char getIdentType() {
        return identType;
    }

    /**
     * Get the value of the questionable field.
     *
     * @return True if the species is questionable.
     */
    public boolean getQuestionable() {
        return (identType == '?');
    }

    /**
     * Gets the caved state of this fss.
     *
     * @return The caved status, true if caved.
     */
    public boolean getCaved() {
        return situation == Situation.CV;
    }

    /**
     * Gets the transported state of this fss.
     *
     * @return The transported status, true if transported.
     */
    public boolean getTransported() {
        return situation == Situation.TR;
    }

    /**
     * Gets the contamination state of this occurrence.
     *
     * @return The contaminated status, true if contaminated.
     */
    public boolean getContamination() {
        return situation == Situation.CN;
    }

    /**
     * Gets the abundance of the coarse component of the sample.
     *
     * @return The number of individuals in the coarse fraction of the sample.
     */
    public int getCoarse() {
        return coarse;
    }

    /**
     * Gets the number of specimens in the mid-range fraction of the occurrence.
     *
     * @return The number of species in this fraction.
     */
    public int getMedium() {
        return medium;
    }

    /**
     * Gets the abundance of the fine-grained component of the sample.
     *
     * @return The number of individuals in the fine fraction of the sample.
     */
    public int getFine() {
        return fine;
    }

    /**
     * Returns the marker setting for this species occurrence.
     *
     * @return True if the occurrence is marked.
     */
    public boolean isMarker() {
        return marker;
    }

    /**
     * Gets the preservation state of this fss.
     *
     * @return The preservation status.
     */
    public String getPreservation() {
        return preservation;
    }

    /**
     * Gets the colour of this fss.
     *
     * @return The colour free-text.
     */
    public String getColour() {
        return colour;
    }

    /**
     * Gets the free-text comment to this species.
     *
     * @return The comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Gets the species type ID.
     *
     * @return The specType ID or zero for the default type.
     */
    public int getSpecType() {
        return specType;
    }

    /**
     * Gets the species type string by looking it up in the database.
     *
     * @return The string value of the species type, or a blank string if not
     * found.
     */
    public String getSpecTypeString() throws SQLException {
        return sbdb.getSpeciesTypeService().getSpeciesType(specType)
                .map(SpeciesType::description).orElse("");
    }

    /**
     * Gets a derived value for abundance, taking into account the semi-
     * quantitative abundance entry if the species count is not populated. If the
     * species count is NOT populated and a non-null abundance scheme is supplied,
     * then the supplied abundance scheme entry is used to derive a count. If the
     * abundance scheme is null then no further action is taken.
     *
     * @param abn The abundance scheme to be used to derive a count from the
     *            semi-quant abundance, or null to ignore it.
     * @return The derived value for abundance.
     */
    public int getDerivedCount(AbundanceScheme abn) {
        int count = getTotalCount();
        if (count == 0 && subjAbund.length() > 0 && abn != null) {
            count = abn.getCountBySubjAbund(subjAbund);
        }
        return count;
    }

    /**
     * Gets the derived count of a single size fraction. The derived count takes
     * into account the semi-quantitative abundance entry if the species count is
     * not populated. The abundance scheme is used to derive counts if the species
     * counts are not populated.
     *
     * @param abn        The abundance scheme to be used to derive a count from the
     *                   semi-quant abundance, or null to ignore it.
     * @param fraction   The size fraction for which the count is required, or null
     *                   for the total count.
     * @param splitCount A multiplying factor, applied only if above 0.0029.
     * @return The size fraction count, or 0 if the abundance scheme is null and
     * the count has not been populated.
     */
    public float getDerivedCount(AbundanceScheme abn, SizeFraction fraction, float splitCount) {
        int count;
        if (fraction == null) {
            count = getDerivedCount(abn);
        } else {
            count = getFractionCount(fraction);
        }
        if (count == 0 && fraction == SizeFraction.MEDIUM && subjAbund.length() > 0 && abn != null) {
            count = abn.getCountBySubjAbund(subjAbund);
        }
        float finalCount = count;
        if (splitCount > 0.0029f) {
            finalCount *= splitCount;
        }
        return finalCount;
    }

    private int getFractionCount(SizeFraction fraction) {
        switch (fraction) {
            case COARSE -> {
                return getCoarse();
            }
            case MEDIUM -> {
                return getMedium();
            }
            case FINE -> {
                return getFine();
            }
        }
        assert false; // Fail for unknown fraction.
        return 0;
    }

    /**
     * Gets a derived value for abundance, taking into account the semi-
     * quantitative abundance entry if the species count is not populated. If the
     * species count is NOT populated and a non-null abundance scheme is supplied,
     * then the supplied abundance scheme entry is used to derive a count. If the
     * abundance scheme is null then no further action is taken.
     *
     * @param abn         The abundance scheme to be used to derive a count from
     *                    the semi-quant abundance.
     * @param coarseCount A multiplying factor for the coarse component.
     * @param mediumCount A multiplying factor for the medium component.
     * @param fineCount   A multiplying factor for the fine component.
     * @return The derived value for abundance.
     */
    public double getDerivedCount(AbundanceScheme abn, float coarseCount, float mediumCount, float fineCount) {
        double count = getTotalCount(coarseCount, mediumCount, fineCount);
        if (count < 0.001 && subjAbund.length() > 0 && abn != null) {
            count = abn.getCountBySubjAbund(subjAbund);
        }
        return count;
    }

    /**
     * Gets the total split count field.
     *
     * @return The species count for the occurrence.
     */
    public int getTotalCount() {
        return coarse + medium + fine;
    }

    /**
     * Gets the total split count field.
     *
     * @param coarseCount A multiplying factor for the coarse component.
     * @param mediumCount A multiplying factor for the medium component.
     * @param fineCount   A multiplying factor for the fine component.
     * @return The species count for the occurrence.
     */
    public double getTotalCount(float coarseCount, float mediumCount, float fineCount) {
        double count = 0;
        count += (coarse * (coarseCount > 0.0029f ? coarseCount : 1.0f));
        count += (medium * (mediumCount > 0.0029f ? mediumCount : 1.0f));
        count += (fine * (fineCount > 0.0029f ? fineCount : 1.0f));
        return count;
    }

    /**
     * Gets the subjective abundance with respect to an abundance scheme, computed
     * if necessary.
     *
     * @param abn The abundance scheme to be used to derive the abundance
     *            classification.
     * @return A derived value for abundance as a string.
     */
    public String getSubAbund(AbundanceScheme abn) {
        if (subjAbund.length() > 0) {
            return subjAbund;
        } else if (getTotalCount() > 0 && abn != null) {
            return abn.findEntryByCount(getTotalCount()).map(AbundanceScheme.AbundanceSchemeEntry::abr).orElse("+");
        } else {
            return "+";
        }
    }

    /**
     * Determines if the occurrence is outside the count or not.
     *
     * @return True if the occurrence is outside the count.
     */
    public boolean isOutsideCount() {
        if (subjAbund.length() == 0 && getTotalCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if a record belongs to a counting category or not, i.e. a
     * category whose name contains "ABUNDANCE" or "COUNT".
     *
     * @return True if the occurrence record belongs to the type that is used for
     * counting.
     */
    public boolean isCountingArtifact() {
        try {
            String catMnem = taxonRef.getCatMnem();
            if (sbdb == null) {
                return false;
            }
            Category cat = sbdb.getCategory(catMnem);
            if (cat.getName().toUpperCase().contains("ABUNDANCE") || cat.getName().toUpperCase().contains("COUNT")) {
                return true;
            }
        } catch (Exception ex) { // Category not found.
            System.out.println("Exception from getCategory: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Gets the subjective abundance string from the taxon occurance, if entered.
     *
     * @return The subjective abundance string associated with this occurrence.
     */
    public String getSubAbund() {
        return subjAbund;
    }

    /**
     * Gets the subjective abundance abbreviation if populated. If taxon not
     * populated and the taxon is outside the count according to the flag passed
     * in, then '+' is returned.
     *
     * @param useOutsideCount Flag to indicated whether to use the '+' abundance
     *                        class or not.
     * @return The subjective count, or '+' if taxon is outside the count.
     */
    public String getSubAbund(boolean useOutsideCount) {
        if (subjAbund.length() == 0 && useOutsideCount) {
            if (getTotalCount() > 0) {
                return "";
            } else {
                return "+";
            }
        } else {
            return subjAbund;
        }
    }

    /**
     * Gets a string representing the split counts for this occurrence.
     *
     * @return The string representation of split counts for this occurrence.
     */
    public String getSplitCountString() {
        if (getCoarse() == 0 && getFine() == 0) {
            return "" + getMedium();
        } else {
            return (getCoarse() + "/" + getMedium() + "/" + getFine());
        }
    }

    /**
     * Gets all qualifiers (abbreviated words and possibly letter) associated with
     * this occurrence.
     *
     * @return The qualifiers string.
     */
    public String getAllQualifiers() {
        String qualifierString = situation.getAbr();
        if (identType != 'P') {
            if (qualifierString.length() > 0) {
                qualifierString += " ";
            }
            qualifierString += identType;
        }
        return qualifierString;
    }

    /**
     * Returns the message to display in the event of an attempt to set a TaxonOcc
     * property when connected to a database.
     *
     * @param item A description of the item being set, i.e. the property of the
     *             TaxonOcc instance.
     * @return An exception message.
     */
    private static String getModifierConnectionExceptionString(String item) {
        return "Attempt to set TaxonOcc " + item + " when connected to database";
    }

    /**
     * Sets the preservation for this occurrence.
     *
     * @param pres Preservation text.
     */
    void setPreservation(String pres) throws SBException, SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("preservation"));
        }
        preservation = pres;
    }

    /**
     * Sets the colour for this occurrence.
     *
     * @param colour Colour text.
     */
    void setColour(String colour) throws SBException, SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("colour"));
        }
        this.colour = colour;
    }

    /**
     * Sets the comment text for this occurrence.
     *
     * @param comment Generic free text.
     */
    void setComment(String comment) throws SBException, SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("comment"));
        }
        this.comment = comment;
    }

    /**
     * Sets the caved state. Caved and reworked states are mutually exclusive. Set
     * to either caved or reworked to change situation from in situ.
     *
     * @param caved    True to set as caved, false otherwise.
     * @param override Flag to force db updates for ingest.
     */
    @Deprecated
    void setCaved(boolean caved, boolean override) {
        if (!override && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set taxonocc caving type in connected database");
        }
        this.situation = caved ? Situation.CV : Situation.INSITU;
    }

    /**
     * Sets the situation of this occurrence.
     *
     * @param situation The situation, reworked, transported etc.
     */
    void setSituation(char situation) {
        this.situation = Situation.parse(situation);
    }

    /**
     * Sets the situation of this occurrence.
     *
     * @param situation The situation.
     */
    void setSituation(Situation situation) {
        this.situation = situation;
    }

    /**
     * Sets the ident type for this occurrence. Override needed for ingest.
     *
     * @param identType The substance of the ident.
     * @param override  True to force setting for database ingests.
     */
    void setIdentType(char identType, boolean override) {
        if (!override && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set fss ident type in connected database");
        }
        this.identType = identType;
    }

    /**
     * Sets the reworked state. Set to true to change situation from in situ,
     * false to set it to in situ.
     *
     * @param reworked True to set as reworked, false otherwise
     * @param override Flag to force db updates for ingest.
     */
    @Deprecated
    void setReworked(boolean reworked, boolean override) {
        if (!override && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set fss reworking type in connected database");
        }
        this.situation = reworked ? Situation.RW : Situation.INSITU;
    }

    /**
     * Sets the species type.
     *
     * @param specTypeID Integer ID of species type.
     */
    void setSpecType(int specTypeID) {
        specType = specTypeID;
    }

    /**
     * Sets the subjective abundance.
     *
     * @param abund Abundance class.
     */
    void setSubjAbund(String abund) {
        subjAbund = (abund == null ? "" : abund);
    }

    void setMedium(int count) {
        medium = count;
    }

    /**
     * Sets the taxon reference. This is used to assemble an object graph.
     *
     * @param taxon The reference taxon.
     */
    void setTaxon(Taxon taxon) {
        taxonRef = taxon;
    }

    /**
     * Sets the subjective abundance and any flags that define the situation.
     *
     * @param abr          The abbreviation for the subjective abundance class.
     * @param rw           True if reworked.
     * @param cv           True if caved.
     * @param questionable True if questionable.
     */
    public void setSubjAbund(String abr, boolean rw, boolean cv, boolean questionable) throws SBException {
        if (sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("subj abund"));
        }
        subjAbund = abr;
        if (cv) {
            situation = Situation.CV;
        }
        if (rw) {
            situation = Situation.RW;
        }
        if (questionable) {
            identType = '?';
        }
    }

    /**
     * Shows this occurrence as a free-text string.
     *
     * @return A string representation of this TaxonOcc instance.
     */
    @Override
    public String toString() {
        return toString(true, true);
    }

    /**
     * Shows this occurrence as a free-text string.
     *
     * @param includeAuthor True to show the taxon's author.
     * @return A string representation of this TaxonOcc instance.
     */
    public String toString(boolean includeAuthor, boolean includeCategory) {
        String s = "";
        if (taxonRef != null) {
            s += taxonRef.toString(includeAuthor, false, includeCategory);
        }
        return s + toOccString();
    }

    /**
     * Shows this occurrence as a free-text string, using the linked taxon if
     * there is one. The returned string compactly comprises the name and author
     * details of the occurrence plus all additional information such as
     * situation, abundance and questionable states.
     *
     * @param includeAuthor True to show the taxon's author.
     * @return A string representation of this TaxonOcc instance.
     */
    public String toLinkString(boolean includeAuthor, boolean includeCategory) {
        String s = "";
        if (taxonRef != null) {
            Taxon taxon = taxonRef.getLink() != null ? taxonRef.getLink() : taxonRef;
            s += taxon.toString(includeAuthor, false, includeCategory);
        }
        return s + toOccString();
    }

    /**
     * Shows the occurrence abundance information as a text string. This comprises
     * the abundance information excluding taxon name and author. Abundance details
     * include all characterisation of the record, such as caved, reworked and
     * questionable status.
     *
     * @return A string representing abundance details.
     */
    public String toAbnString() {
        String s = toOccString();
        return s.substring(2); // Remove the leading ", "
    }

    /**
     * Generates a string describing this occurrence, excluding the name/species
     * component.
     * <p>
     * Flag text are broken out into their own comma-separated entries prior to
     * assembly. Count information is composed as the number of individuals
     * (total) or a split count in the following format:
     * <code>x coarse y medium z fine</code>, with zero counts left out.
     *
     * @return A generated text representing the occurrence.
     */
    private String toOccString() {
        List<String> stringList = new ArrayList<>();

        if (marker) {
            stringList.add("Marker");
        }
        stringList.add(situation.getAbr());
        if (identType == '?') {
            stringList.add("?");
        }
        if (isOutsideCount()) {
            stringList.add("+");
        } else {
            if (!StringUtils.isBlank(subjAbund)) {
                stringList.add(subjAbund);
            }
            if (coarse != 0 || fine != 0) {
                List<String> splitString = List.of(coarse + " coarse", medium + " medium", fine + " fine").stream()
                        .filter(Predicate.not(s -> s.startsWith("0"))) // filter out zero counts
                        .toList();
                stringList.add(StringUtils.join(splitString, " "));
            } else if (medium != 0) {
                stringList.add("" + medium);
            }
        }
        if (specType >= 1) {
            stringList.add(sbdb.getSpeciesTypeService().getSpeciesType(specType).map(SpeciesType::toString).orElse(""));
        }
        String occString = StringUtils.join(stringList.stream().filter(Predicate.not(StringUtils::isBlank)).toList(),
                ", ");
        // if it isn't empty, prefix a comma & space so it can follow the taxon name
        return !occString.isEmpty() ? ", " + occString : occString;
    }

    /**
     * Gets the image set ID for this occurrence.
     *
     * @return The image set ID,
     */
    public int getImageSetID() {
        return imageSetID;
    }

    /**
     * Clears the image set reference (to zero). This does not affect the attached
     * image set.
     */
    public void clearImageSet() {
        imageSetID = 0;
    }

    /**
     * Sets the image set ID for this occurrence.
     */
    public void setImageSetID(int imageSetID) {
        this.imageSetID = imageSetID;
    }

    /**
     * Reloads a taxon occurrence entry from the database.
     *
     * @param sbdb      The connected database.
     * @param wellID    The well ID.
     * @param sampID    The sample ID.
     * @param analyID   The analysis ID.
     * @param taxon     The taxon reference.
     * @param situation The situation.
     * @param identType The indent type.
     * @param specType  The species type.
     * @return The newly instantiated taxon occurrence.
     * @throws SBException if no matching entry is found.
     */
    static TaxonOcc load(SBdb sbdb, int wellID, int sampID, int analyID, Taxon taxon, Situation situation,
                         char identType, int specType) throws SQLException, SBException {
        Builder builder = new Builder(sbdb, taxon, situation, identType == '?', specType);
        String sql = "SELECT ident_type,situation,spec_type_id,abund,coarse,medium,fine,marker,preserv,colour,comments,image_set_id,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE ";
        sql += " well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id="
                + taxon.getSpecID();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                // Because there's no good key included yet, we match all the other possible characteristics.
                String rowident_type = rs.getString("ident_type");
                if (rowident_type == null || rowident_type.trim().length() == 0) {
                    rowident_type = "P";
                }
                Situation rowstatus = Situation.parse(rs.getString("situation"));
                int rowSpecType = rs.getInt("spec_type_id");
                if (!rowident_type.equals("" + identType) || rowstatus != situation || rowSpecType != specType) {
                    continue;
                }
                builder.subjAbund(rs.getString("abund"));
                builder.coarse(rs.getInt("coarse"));
                // Get the number of individuals.
                builder.count(rs.getInt("medium"));
                builder.fine(rs.getInt("fine"));
                builder.marker(SB.getDBChar(rs, "marker") == 'Y');
                // Preservation text.
                builder.preservation(rs.getString("preserv"));
                // Colour
                builder.colour(rs.getString("colour"));
                // Comment field.
                builder.comment(rs.getString("comments"));
                builder.imageSet(rs.getInt("image_set_id"));
                TaxonOcc occ = builder.build();
                occ.audit = new Audit(rs);
                return occ;
            }
            throw new SBException("Cannot re-retrieve TaxonOcc entry for wellID=" + wellID
                    + ", sampID=" + sampID + ", analyID=" + analyID + ", taxon=" + taxon.toString()
                    + ", specID=" + taxon.getSpecID() + ", situation=" + situation.toChar()
                    + ", identType=" + identType + ", specType=" + specType);
        }
    }

    /**
     * Creates a new taxon occurrence. The subjective abundance is only kept if
     * all counts are zero and it is not '+'.
     * <p>
     * The new occurrence will be stored immediately to the database.
     *
     * @param stmt        An open statement, or null to open a new one.
     * @param SB          The parent model.
     * @param specID      The specID for the occurrence.
     * @param reworked    Whether the occurrence is reworked.
     * @param identType   The ident type, or zero for the default.
     * @param specType    The species type ID.
     * @param subjAbund   The subjective abundance class of this entry (may be null if count entered).
     * @param coarse      Count of individuals in the coarse fraction.
     * @param medium      Count of individuals in the medium fraction.
     * @param fine        Count of individuals in the fine fraction.
     * @param caved       Whether the occurrence is caved.
     * @param marker      True if marked as a marker.
     * @param preservation Preservation for this occurrence.
     * @param colour      Colour of the species.
     * @param comment     A free-text comment for the species.
     * @param abnScheme   An optional abundance scheme for the analysis.
     * @throws SQLException When the database cannot be accessed.
     * @throws SBException  When the database state or input parameters prevent the
     *                      operation from performing, and other errors of this type.
     */
    public TaxonOcc(Statement stmt, SBdb SB, int wellID, int sampID, int analyID, int specID,
             boolean reworked, char identType, int specType,
             String subjAbund, int coarse, int medium, int fine, boolean caved, boolean marker,
             String preservation, String colour, String comment, AbundanceScheme abnScheme)
            throws SQLException, SBException, FileNotFoundException, IOException {
        sbdb = SB;

        situation = (caved ? Situation.CV : Situation.INSITU);
        situation = (reworked ? Situation.RW : situation);
        if (identType != '\u0000') {
            this.identType = identType;
        }
        this.specType = specType;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        if (coarse + medium + fine == 0 && subjAbund != null && !subjAbund.equals("" + TaxonOcc.OUTSIDECOUNT)) {
            this.subjAbund = subjAbund;
        }
        this.marker = marker;
        if (preservation != null) {
            this.preservation = preservation;
        }
        if (colour != null) {
            this.colour = colour;
        }
        if (comment != null) {
            this.comment = comment;
        }
        // Appending this record to the suite - store it.
        store(stmt, wellID, sampID, analyID, abnScheme, specID);
    }

    /**
     * Copies a workspace TaxonOcc across to the database.
     *
     * @param db       The connected database.
     * @param wsOcc    The workspace TaxonOcc to copy.
     * @param abnScheme The abundance scheme for the analysis.
     * @return The copied database occurrence.
     * @throws SBException   If the workspace taxon has no database link or the
     *                       occurrence cannot be stored.
     * @throws SQLException  If a database connection error occurred.
     */
    static TaxonOcc copyToDatabase(SBdb db, int wellID, int sampID, int analyID, TaxonOcc wsOcc,
                                   AbundanceScheme abnScheme)
            throws SBException, SQLException, FileNotFoundException, IOException {
        assert db.isConnected() && !wsOcc.sbdb.isConnected(); // Ensure the taxonocc is workspace.
        if (wsOcc.getTaxon().getLink() == null) {
            throw new SBException("Attempt to create taxonocc in database with no valid taxon reference: "
                    + wsOcc.getTaxon() + "," + sampID);
        }
        Builder builder = Builder.copyOf(wsOcc, db, wsOcc.getTaxon().getLink());
        if (wsOcc.getSpecType() > 0) {
            // The species type has to be ported in from the workspace to the database.
            builder.specType = db.getSpeciesTypeService().getAddSpeciesType(
                    wsOcc.sbdb.getSpeciesTypeService().getSpeciesType(wsOcc.getSpecType()).get().description()).specTypeID();
        }
        // Create a modified Audit
        builder.audit = new Audit(db, wsOcc.sbdb, builder.audit);
        if (wsOcc.getImageSetID() > 0) {
            // The image set has to be ported in from the workspace to the database.
            List<ImageRecord> wsImageRecords = wsOcc.sbdb.getImageRecordService().getImageRecords(wsOcc.getImageSetID());
            List<ImageRecord> unstoredImageRecords = wsImageRecords.stream()
                    .map(ir -> new ImageRecord(0, ir.caption(), ir.picPath()))
                    .toList();
            int imageSetID = db.getImageRecordService().storeImageSet(0, unstoredImageRecords, wsOcc.sbdb.getImageLoader());
            builder.imageSet(imageSetID);
        }
        TaxonOcc dbOcc = builder.build();
        // Store to database with a new statement.
        dbOcc.store(null, wellID, sampID, analyID, abnScheme);
        return dbOcc;
    }

    /**
     * Copies a database TaxonOcc across to the workspace.
     * <p>
     * <b>Note: the workspace supplied is not checked to be the same workspace to which dbOcc belongs.</b>
     * <p>
     * The new occurrence will be in an unstored state and will refer to the
     * workspace taxon, and to the species type and image set IDs of dbOcc, which
     * are copied into the workspace.
     *
     * @param ws       The workspace.
     * @param dbStmt   The currently open statement against the database.
     * @param dbOcc    The original TaxonOcc database record we are porting from.
     * @param synSchID The ID of the synonymimsation scheme being employed.
     * @return The copied TaxonOcc object, fully linked to the workspace taxon,
     * with its link field set to the dbOcc object.
     * @throws SBException   If the occurrence cannot be copied.
     * @throws SQLException  If a database connection error occurred.
     */
    static TaxonOcc copyToWorkspace(SBdb ws, Statement dbStmt, TaxonOcc dbOcc, int synSchID)
            throws SBException, SQLException {
        assert !ws.isConnected() && dbOcc.sbdb.isConnected(); // Ensure the taxonocc is from the database.
        Taxon wsTaxon = ws.fillTaxon(dbOcc.sbdb, dbOcc.taxonRef, synSchID);
        Builder builder = Builder.copyOf(dbOcc, ws, wsTaxon);
        if (dbOcc.specType > 0) {
            // Look up the species type in the database.
            dbOcc.sbdb.getSpeciesTypeService().getSpeciesType(dbOcc.specType).ifPresent(speciesType -> {
                // The species type has to be ported in from the database to the workspace.
                ws.getSpeciesTypeService().addSpeciesType(speciesType);
                builder.specType = dbOcc.specType; // the ID should be the same between the database and workspace.
            });
        }
        // Create a modified Audit
        builder.audit.fillWorkspace(dbOcc.sbdb, ws);
        if (dbOcc.getImageSetID() > 0) {
            // The image set has to be ported in from the database to the workspace.
            builder.imageSet(dbOcc.getImageSetID());

            List<ImageRecord> imageRecords = dbOcc.sbdb.getImageRecordService().getImageRecords(dbOcc.getImageSetID());
            ws.getImageRecordService().storeImageSet(dbOcc.getImageSetID(), imageRecords, dbOcc.sbdb.getImageLoader());

            ws.getTaxonImageService().addTaxonImageSet(dbOcc.getSpecID(), new TaxonImageSet(
                    dbOcc.getImageSetID(), dbOcc.getSpecID(), false));
        }
        TaxonOcc wsOcc = builder.build();
        wsOcc.link = dbOcc;
        return wsOcc;
    }

    /**
     * Parses a fragment of XML representing a TaxonOcc object.
     *
     * @param db  The database, principally for access to species types and images.
     * @param xml The element containing the occurrence.
     * @param zip An optional zip file containing externalised binaries (image
     *            files).
     * @return The newly created TaxonOcc.
     * @throws SBException If the species ID is missing or the data is inconsistent.
     */
    static TaxonOcc parse(SBdb db, Element xml, ZipFile zip) throws SBException, SQLException {
        String strg;
        if ((strg = xml.getChildTextNormalize("SpeciesID")) != null) {
            final int specID = Integer.parseInt(strg);
            final Taxon taxonRef = db.getTaxon(specID);
            char identType = 'P';
            int specType = 0;
            Situation situation = Situation.INSITU;

            if ((strg = xml.getChildTextNormalize("Situation")) != null) {
                situation = Situation.parse(strg);
            }
            if ((strg = xml.getChildTextNormalize("Reworked")) != null) {
                if (Boolean.parseBoolean(strg)) {
                    situation = Situation.RW;
                }
            }
            if ((strg = xml.getChildTextNormalize("Questionable")) != null) {
                if (Boolean.parseBoolean(strg)) {
                    identType = '?';
                }
            }
            if ((strg = xml.getChildTextNormalize("SpeciesType")) != null) {
                specType = db.getSpeciesTypeService().getAddSpeciesType(strg).specTypeID();
            }
            if ((strg = xml.getChildTextNormalize("Caved")) != null) {
                if (Boolean.parseBoolean(strg)) {
                    if (situation != Situation.RW) {
                        situation = Situation.CV;
                    }
                }
            }

            Builder builder = new Builder(db, taxonRef, situation, identType == '?', specType);

            if ((strg = xml.getChildTextNormalize("Marker")) != null) {
                builder.marker(Boolean.parseBoolean(strg));
            }
            if ((strg = xml.getChildTextNormalize("Abundance")) != null) {
                builder.subjAbund(strg);
            }
            if ((strg = xml.getChildTextNormalize("SpeciesCount")) != null) {
                if (!builder.getSubAbund().isEmpty()) {
                    throw new SBException("Both Species Count and Semi-quantitative data found");
                }
                builder.count(Integer.parseInt(strg));
            }
            if ((strg = xml.getChildTextNormalize("SpeciesCountCoarse")) != null) {
                builder.coarse(Integer.parseInt(strg));
            }
            if ((strg = xml.getChildTextNormalize("SpeciesCountFine")) != null) {
                builder.fine(Integer.parseInt(strg));
            }
            if ((strg = xml.getChildTextNormalize("Preservation")) != null) {
                builder.preservation(strg);
            }
            if ((strg = xml.getChildTextNormalize("Colour")) != null) {
                builder.colour(strg);
            }
            if ((strg = xml.getChildTextNormalize("Comment")) != null) {
                builder.comment(strg);
            }

            Iterator<Element> imageIterator = xml.getDescendants(new ElementFilter("Image"));
            List<ImageRecord> imageRecords = new ArrayList<>();
            while (imageIterator.hasNext()) {
                Element imageElement = imageIterator.next();
                String idString = imageElement.getChildTextNormalize("ImageID");
                if (idString == null) {
                    continue;
                }
                final int imageID = Integer.parseInt(idString);
                final String fileName = imageElement.getChildTextNormalize("File");
                final String caption = imageElement.getChildTextNormalize("Caption");
                imageRecords.add(new ImageRecord(imageID, caption, fileName));
            }
            if (!imageRecords.isEmpty()) {
                int imageSetID = db.getImageRecordService().storeImageSet(0, imageRecords, db.getImageLoader());
                builder.imageSet(imageSetID);
            }

            TaxonOcc occ = builder.build();
            return occ;
        }
        throw new SBException("ID null in XML - invalid");
    }

    /**
     * Deletes the occurrence record from the database, together with its image
     * set if it has one.
     *
     * @param wellID  The well ID.
     * @param sampID  The sample ID.
     * @param analyID The analysis ID.
     * @return The image set delete state for this occurrence deletion, if a
     * delete operation was attempted on the image set, otherwise null.
     * @throws SQLException  If there is a problem with the database connection.
     * @throws SBException   if input parameters are invalid or the entry cannot be
     *                       deleted.
     */
    OccurrenceImageDelete delete(int wellID, int sampID, int analyID) throws SQLException, SBException {
        if (sbdb.getDatabase() == null) {
            throw new SBException("Attempt to delete fss with null database");
        }
        OccurrenceImageDelete imageDelete = null;
        if (imageSetID > 0) {
            imageDelete = new OccurrenceImageDelete(sbdb.getImageRecordService(), sbdb.getTaxonImageService(), sbdb.getWellService());
            imageDelete.deleteOccurrenceImageSet(imageSetID, wellID);
        }
        String SB3SQL = "FROM " + sbdb.DBTableName("TAXONOCC")
                + " WHERE well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id="
                + getSpecID() + " AND spec_type_id=" + specType + " AND ";
        if (identType == '?') {
            SB3SQL += "ident_type='?'";
        } else {
            SB3SQL += "(ident_type is null OR ident_type=' ' OR ident_type='P')";
        }
        SB3SQL += " AND situation=" + situation.toCharString();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "DELETE " + SB3SQL;
            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRows != 1) {
                throw new SBException("Failed to delete occurrence: " + this);
            }
            return imageDelete; // this will be successful, may be null.
        }
    }

    /**
     * Inserts the occurrence record into the database.
     *
     * @param stmt     The currently open statement against the database. Set this
     *                 to null to open a new statement for this method.
     * @param wellID   The well ID.
     * @param iSampID  The sample ID.
     * @param analyID  The analysis ID.
     * @param abnScheme The abundance scheme for the analysis.
     * @throws SQLException  If there is a problem with the database connection.
     * @throws SBException   If input parameters are invalid or the entry cannot be stored.
     */
    final void store(Statement stmt, int wellID, int iSampID, int analyID, AbundanceScheme abnScheme) throws SQLException, SBException {

        store(stmt, wellID, iSampID, analyID, abnScheme, getSpecID());
    }

    final void store(Statement stmt, int wellID, int iSampID, int analyID, AbundanceScheme abnScheme, int specID)
            throws SQLException, SBException {
        if ((taxonRef != null) && (getSpecID() != specID)) {
            throw new SBException("Attempt to store TaxonOcc with incorrect specID");
        }
        if (iSampID == 0) {
            throw new SBException("Attempt to store TAXONOCC entry with null sampleID, specID=" + getSpecID()
                    + ",taxon=" + taxonRef + ",analy_id=" + analyID);
        }
        if (analyID == 0) {
            throw new SBException("Analyst header blank while attempting to store occurrence for suite : " + analyID);
        }
        if (subjAbund != null && subjAbund.length() > 0) {
            if (abnScheme == null) {
                throw new SBException(
                        "Cannot store occurrence entry with no abundance scheme specified for suite. Abundance entry is: "
                        + subjAbund);
            } else if (abnScheme.findEntryBySubjAbund(subjAbund).isEmpty()) {
                throw new SBException("Cannot store occurrence entry with semi-quantitative abundance: " + subjAbund
                        + " not in scheme: " + abnScheme);
            }
        }

        String sql = "INSERT INTO " + sbdb.DBTableName("TAXONOCC")
                + " (well_id,samp_id,analy_id,spec_id,situation,ident_type,spec_type_id";
        if (subjAbund != null && subjAbund.length() > 0) {
            sql += ",abund";
        }
        if (medium > 0) {
            sql += ",medium";
        }
        if (coarse > 0) {
            sql += ",coarse";
        }
        if (fine > 0) {
            sql += ",fine";
        }
        if (marker) {
            sql += ",marker";
        }
        if (preservation != null && preservation.length() > 0) {
            sql += ",preserv";
        }
        if (colour != null && colour.length() > 0) {
            sql += ",colour";
        }
        if (comment != null && comment.length() > 0) {
            sql += ",comments";
        }
        if (imageSetID > 0) {
            sql += ",image_set_id";
        }
        sql += "," + Audit.sqlFieldString(); // Append audit fields for insert.
        sql += ") VALUES (" + wellID + "," + iSampID + "," + analyID + "," + specID + "," + situation.toCharString()
                + ",'" + identType + "'," + specType;
        if (subjAbund != null && subjAbund.length() > 0) {
            sql += "," + SB.DBString(subjAbund);
        }
        if (medium > 0) {
            sql += "," + medium;
        }
        if (coarse > 0) {
            sql += "," + coarse;
        }
        if (fine > 0) {
            sql += "," + fine;
        }
        if (marker) {
            sql += ",'Y'";
        }
        if (preservation != null && preservation.length() > 0) {
            sql += "," + SB.DBString(preservation);
        }
        if (colour != null && colour.length() > 0) {
            sql += "," + SB.DBString(colour);
        }
        if (comment != null && comment.length() > 0) {
            sql += "," + SB.DBString(comment);
        }
        if (imageSetID > 0) {
            sql += "," + imageSetID;
        }
        sql += "," + audit.sqlInsert(sbdb, stmt);
        sql += ")";
        if (stmt == null) {
            stmt = sbdb.getDatabase().createStatement();
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            } finally {
                stmt.close();
            }
        } else {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        status = STORED;
    }

    /**
     * Updates the database record of this occurrence and then this instance with
     * the supplied values. Counts above zero clear the subjective abundance.
     */
    void update(int wellID, int analyID, Situation situation, boolean questionable, int specType, boolean marker,
                int coarse, int medium, int fine, String abund, String preserv, String colour, String comment,
                int imageSetID, int sampID)
            throws SQLException, SBException, FileNotFoundException, IOException {
        if (sbdb == null) {
            throw new SBException("Attempt to update TaxonOcc record with null database");
        }
        if (sampID == 0) {
            throw new SBException("Attempt to update TaxonOcc record with null sampID: " + this);
        }
        if (taxonRef == null) {
            throw new SBException("Attempt to update TaxonOcc record with null taxon ref");
        }
        if (abund != null && abund.length() == 0) {
            abund = null;
        }
        if (coarse + medium + fine > 0) {
            abund = null; // Disregard abund if we have entered a count.
        }

        Audit tempAudit = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
            sql += " ident_type=" + (questionable ? "'?'" : "'P'");
            sql += ",situation=" + situation.toCharString();
            sql += ",marker=" + (marker ? "'Y'" : "NULL");
            sql += ",spec_type_id=" + specType;
            sql += ",coarse=" + coarse;
            sql += ",medium=" + medium;
            sql += ",fine=" + fine;
            sql += ",abund=" + (abund == null ? "null" : SB.DBString(abund));
            sql += ",preserv=" + SB.DBString(preserv);
            sql += ",colour=" + SB.DBString(colour);
            sql += ",comments=" + SB.DBString(comment);
            sql += ",image_set_id=" + (imageSetID > 0 ? imageSetID : "NULL"); // Zero is stored as NULL.
            sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);
            sql += " WHERE well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id="
                    + getSpecID() + " AND ident_type='" + identType + "' AND situation=" + this.situation.toCharString()
                    + " AND spec_type_id=" + this.specType;
            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRows != 1) {
                throw new SBException("Failed to update occurrence: " + this);
            }
        }
        identType = questionable ? '?' : 'P';
        this.situation = situation;
        this.specType = specType;
        this.marker = marker;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        if (coarse + medium + fine == 0) {
            subjAbund = (abund == null ? "" : abund);
        } else {
            subjAbund = "";
        }
        preservation = preserv;
        this.colour = colour;
        this.comment = comment;
        audit = tempAudit;
        if (this.imageSetID != imageSetID) {
            sbdb.getTaxonImageService().notifyListeners(getSpecID());
        }
        this.imageSetID = imageSetID;
    }

    /**
     * Updates an image set for this occurrence and updates the database record.
     *
     * @param wellID     The well ID containing the occurrences.
     * @param analyID    The analysis ID containing the occurrences.
     * @param sampID     The sample ID containg the occurrences.
     * @param imageSetID The image set for this occurrence, or zero for none.
     * @throws SQLException if the database cannot be accessed.
     */
    public void updateImageSet(int wellID, int analyID, int sampID, int imageSetID) throws SQLException {
        if (imageSetID == getImageSetID()) {
            return;
        }
        Audit tempAudit = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
            sql += "image_set_id=" + (imageSetID > 0 ? imageSetID : "NULL"); // Zero is stored as NULL.
            sql += " WHERE well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id="
                    + getSpecID() + " AND ident_type='" + identType + "' AND situation=" + situation.toCharString()
                    + " AND spec_type_id=" + specType;
            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRows != 1) {
                throw new IllegalStateException("Failed to update occurrence: " + this);
            }
            sbdb.commit();
        }
        this.imageSetID = imageSetID;
        audit = tempAudit;
        sbdb.getTaxonImageService().notifyListeners(getSpecID());
    }

    /**
     * Increments or decrements the count of the specified field, storing the new
     * count in the database.
     *
     * @param field   The target field for the incremented or decremented value. Any
     *                value other than the coarse or fine field selects the
     *                medium field.
     * @param factor  Factor by which to increment (>0) or decrement (<0).
     * @param wellID  The well ID.
     * @param sampID  The sample ID.
     * @param analyID The analysis ID.
     * @throws SQLException if the database cannot be accessed.
     * @throws SBException  If the input parameters are invalid or the entry cannot be
     *                      incremented.
     */
    void incrementNumeric(int field, int factor, int wellID, int sampID, int analyID) throws SQLException, SBException {
        Audit tempAudit = new Audit(audit);

        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            boolean hasAbund = false;
            int fieldValue;
            switch (field) {
                case COARSE_FIELD -> {
                    fieldValue = coarse;
                    sql += "coarse=" + (coarse + factor);
                    if (coarse + factor > 0) {
                        hasAbund = true;
                    }
                }
                case FINE_FIELD -> {
                    fieldValue = fine;
                    sql += "fine=" + (fine + factor);
                    if (fine + factor > 0) {
                        hasAbund = true;
                    }
                }
                default -> {
                    fieldValue = medium;
                    sql += "medium=" + (medium + factor);
                    if (medium + factor > 0) {
                        hasAbund = true;
                    }
                }
            }
            if (fieldValue + factor < 0) {
                throw new SBException("Cannot decrement TAXONOCC entry to below zero: taxon=" + taxonRef);
            }
            if (hasAbund) { // A non-zero count after incrementing clears the subjective abundance.
                sql += ",abund=NULL";
            }
            sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID
                    + " AND spec_id=" + getSpecID() + " AND situation=" + situation.toCharString()
                    + " AND ident_type='" + identType + "' AND spec_type_id=" + specType;
            int rowCount;
            if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                // Shouldn't be able to increment more than one occurrence....
                throw new SBException("Cannot increment TAXONOCC entry: rowCount=" + rowCount + ", taxon=" + taxonRef);
            }
            switch (field) {
                case COARSE_FIELD -> coarse += factor;
                case FINE_FIELD -> fine += factor;
                case MEDIUM_FIELD -> medium += factor;
                default -> medium += factor;
            }
            if (hasAbund) {
                subjAbund = "";
            }
        }
    }

    /**
     * Increments or decrements semi-quantitative abundances for the occurrence,
     * storing the new abundance in the database. Any counts are cleared.
     *
     * @param incr    True to increment, false to decrement.
     * @param wellID  The well ID.
     * @param sampID  The sample ID.
     * @param analyID The analysis ID.
     * @param abnSchID the abundance scheme ID
     * @throws SBException   if incrementing an unrecognised abundance or max abundance.
     * @throws SQLException  if the database cannot be accessed.
     */
    void incrementSubj(boolean incr, int wellID, int sampID, int analyID, int abnSchID) throws SBException, SQLException {
        if (!incr && subjAbund.isEmpty()) {
            return;
        }

        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit tempAudit = new Audit(audit);

            AbundanceScheme sch = sbdb.getAbundanceSchemeService().findAbundanceScheme(abnSchID).orElseThrow();
            if (getTotalCount() > 0) { // If we have a split count already we have to remove it.
                coarse = 0;
                sql += "coarse=" + coarse;
                medium = 0;
                sql += ",medium=" + medium;
                fine = 0;
                sql += ",fine=" + fine + ",";
            }
            int index = sch.getIndex(subjAbund); // Do not return SBException if index is less than zero: it may be '+'.
            if (getSubAbund(true).equals("+") || index >= 0) { // Only '+' or a class of the scheme can be changed.
                if (index == sch.getEntryCount() - 1 && incr) {
                    throw new SBException("Attempt to increment max semi-quant abn"); // Refuse to update max abundance.
                }
                if (index == 0 && !incr) { // Abundance of 1 is dropping down to zero: put back '+'.
                    subjAbund = "";
                } else {
                    subjAbund = sch.getEntry(incr ? index + 1 : index - 1).abr();
                }
                sql += "abund=" + (subjAbund.isEmpty() ? "NULL" : SB.DBString(subjAbund));
                sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE well_id=" + wellID
                        + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id=" + getSpecID()
                        + " AND situation=" + situation.toCharString() + " AND ident_type='" + identType + "'"
                        + " AND spec_type_id=" + specType;
                int rowCount;
                if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) { // Shouldn't be able to increment more than 1 occ.
                    throw new SBException("Cannot increment TAXONOCC entry: rowCount=" + rowCount + ", taxon=" + taxonRef);
                }
            } else {
                throw new SBException("Incrementing semi-quant abundance: class abr not recognised");
            }
        }
    }

    /**
     * Sets a new subjective abundance an occurrence that was previously entered
     * semi-quantatively. If a non-zero count exists then this cannot be done.
     *
     * @param wellID  The well ID.
     * @param smpDtl  The Smpdtl object to which to append the updated
     *                occurrence.
     * @param abr     The new subjective abundance.
     * @throws SBException  If the sample ID is invalid or a non-zero count exists.
     * @throws SQLException If there is a problem with the database connection.
     */
    void setSubjAbund(int wellID, Smpdtl smpDtl, String abr) throws SBException, SQLException {
        if (smpDtl.getSample().getSampID() == 0) {
            throw new SBException("Attempt to store TAXONOCC entry with null sampleID, specID=" + getSpecID()
                    + ",taxon=" + taxonRef + ",analyst=" + smpDtl.getAnalystAbr() + ",discipline=" + smpDtl.getDiscID());
        }
        if (getTotalCount() > 0) {
            throw new SBException("Attempt to set Subj Abundance when counts > 0");
        }
        Audit tempAudit = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET abund=" + SB.DBString(abr);
            sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE well_id=" + wellID
                    + " AND samp_id=" + smpDtl.getSample().getSampID() + " AND analy_id=" + smpDtl.getAnalyID()
                    + " AND spec_id=" + getSpecID() + " AND situation=" + situation.toCharString()
                    + " AND ident_type='" + identType + "' AND spec_type_id=" + specType;
            int rowCount;
            if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) { // Exactly one occurrence should match.
                throw new SBException("Cannot set TAXONOCC entry: rowCount=" + rowCount + " specID=" + getSpecID() + ",taxon=" + taxonRef + ",analyst=" + smpDtl.getAnalystAbr() + ",discipline=" + smpDtl.getDiscID());
            }
            subjAbund = abr;
            audit = tempAudit;
            status = STORED;
        }
    }

    /**
     * Merges an additional occurrence with this occurrence. This occurrence will
     * be added to.
     * <p>
     * Counts are added. If an abundance scheme is given, the subjective
     * abundances are combined using the scheme. If the merged occurrence has a
     * count, the subjective abundance is cleared. Text fields are concatenated.
     * <p>
     * <em>Note that a null rhs abundance is set to blank.</em>
     *
     * @param rhs The occurrence to merge into this one.
     * @param abn The abundance scheme, or null to leave the subjective abundance.
     */
    void merge(TaxonOcc rhs, AbundanceScheme abn) throws SBException {
        if (situation != rhs.situation) {
            throw new SBException("Attempt to merge occurrences with different situation states: "
                    + toString() + " - " + rhs.toString());
        }
        if (identType != rhs.identType) {
            throw new SBException("Attempt to merge questionable/non-questionable occurrences: "
                    + toString() + " - " + rhs.toString());
        }
        if (specType != rhs.specType) {
            throw new SBException("Attempt to merge different species types: " + toString() + " - " + rhs.toString());
        }
        if (rhs.marker) {
            marker = true;
        }
        medium += rhs.medium;
        coarse += rhs.coarse;
        fine += rhs.fine;
        if (abn != null) {
            if (subjAbund == null) {
                subjAbund = "";
            }
            if (rhs.subjAbund == null) {
                rhs.subjAbund = "";
            }
            if (!subjAbund.equalsIgnoreCase(rhs.subjAbund)) {
                if (subjAbund.length() > 0) {
                    if (rhs.subjAbund.length() > 0) { // Both are > 0
                        int abnIndex1 = abn.getIndex(subjAbund);
                        int abnIndex2 = abn.getIndex(rhs.subjAbund);
                        if (abnIndex1 >= 0 && abnIndex2 >= 0) {
                            // Both abundances are valid: add their lower bounds.
                            int tempCount = abn.getEntry(abnIndex1).lowBound() + abn.getEntry(abnIndex2).lowBound();
                            subjAbund = abn.getSubjAbundByCount(tempCount);
                        } else if (abnIndex2 >= 0) { // Only the rhs abundance is found - accept rhs abund.
                            subjAbund = rhs.subjAbund;
                        }
                    }
                } else {
                    subjAbund = rhs.subjAbund;
                }
            }
        }
        if (medium + coarse + fine > 0) {
            subjAbund = "";
        }

        if (preservation != null && preservation.length() > 0) {
            preservation += " " + rhs.preservation;
        } else {
            preservation = rhs.preservation;
        }
        if (colour != null && colour.length() > 0) {
            colour += " " + rhs.colour;
        } else {
            colour = rhs.colour;
        }
        if (comment != null && comment.length() > 0) {
            comment += " " + rhs.comment;
        } else {
            comment = rhs.comment;
        }
    }

    /**
     * Sets the modification and update fields of this occurrence's audit to those
     * of the supplied audit.
     *
     * @param tempAudit The fields to set this occurrence to.
     */
    void setMoved(Audit tempAudit) {
        audit.modified = tempAudit.modified;
        audit.modifier = tempAudit.modifier;
        audit.updated = tempAudit.updated;
        audit.updater = tempAudit.updater;
    }

    /**
     * Clears the image set reference of this occurrence in the database, setting
     * the image set ID to null.
     *
     * @param wellID  The current well ID.
     * @param sampID  The current sample ID.
     * @param analyID The current analysis ID.
     */
    void deleteImageSet(int wellID, int sampID, int analyID) throws SQLException, SBException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET image_set_id=null"
                    + " WHERE well_id=" + wellID + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id="
                    + getSpecID() + " AND situation=" + situation.toCharString()
                    + " AND ident_type='" + identType + "' AND spec_type_id=" + specType;
            int rowCount;
            if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) { // Exactly one occurrence should match.
                throw new SBException("Cannot set TAXONOCC entry: rowCount=" + rowCount + " specID=" + getSpecID()
                        + ",taxon=" + taxonRef + ",analyID=" + analyID);
            }
            imageSetID = 0;
        }
    }

    /**
     * Loads all fss records and inserts them into their parent sample details.
     *
     * @param SB   The connected databaase.
     * @param taxa The list of taxon objects, mapped to their specIDs.
     * @return The number of occurrence records loaded.
     * @throws SQLException
     * @throws SBException          if a taxon referenced by a record is not found.
     */
    public static int loadAll(SBdb SB, TaxaMap taxa)
            throws SQLException, SBException {
        int nFss = 0;

        String sql = "SELECT well_id,samp_id,analy_id,spec_id,situation,ident_type,spec_type_id,abund,medium,coarse,fine,marker,preserv,colour,comments,image_set_id,"
                + Audit.sqlFieldString(); // Add audit fields for retrieval.
        sql += " FROM " + SB.DBTableName("TAXONOCC");
        sql = SB.modQuery(sql);
        try (Statement stmt = SB.getDatabase().createStatement()) {
            Builder builder; // Assigned within the while loop.
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Retrieve the field IDs.
                final int wellID = rs.getInt("well_id");
                final int sampID = rs.getInt("samp_id");
                final int analyID = rs.getInt("analy_id");
                final int specID = rs.getInt("spec_id");
                final Taxon taxonRef = SB.getTaxon(specID);
                if (taxonRef == null) {
                    throw new SBException("Taxon not found when loading TaxonOccs: " + specID);
                }
                // The situation and identtype, specType, maybe.
                Situation situation = Situation.parse(rs.getString("situation"));
                String identString = rs.getString("ident_type");
                char identType = identString == null || identString.trim().isEmpty() ? 'P' : identString.charAt(0);
                int specType = rs.getInt("spec_type_id");
                String strg;
                String subjAbund = (strg = rs.getString("abund")) != null ? strg : "";
                // Get the number of individuals.
                final int medium = rs.getInt("medium");
                // Get the number of individuals in the coarse fraction.
                final int coarse = rs.getInt("coarse");
                // Get the number of individuals in the fine fraction.
                final int fine = rs.getInt("fine");
                strg = rs.getString("marker");
                boolean marker = false; // A null marker field means not marked.
                if (strg != null) {
                    if (strg.compareToIgnoreCase("Y") == 0) {
                        marker = true;
                    }
                }
                // Preservation text.
                String preservation = rs.getString("preserv");
                // Colour
                String colour = rs.getString("colour");
                // Comment field.
                String comment = rs.getString("comments");
                int imageSetID = rs.getInt("image_set_id");

                Audit audit = new Audit(rs);

                builder = new Builder(SB, taxonRef, situation, identType != 'P', specType);
                builder.count(coarse, medium, fine).subjAbund(subjAbund).marker(marker).preservation(preservation)
                        .colour(colour).comment(comment).imageSet(imageSetID);
                builder.audit(audit).status(STORED);

                Well well = SB.getWell(wellID);

                Sample sample = well.getSample(sampID);
                if (sample == null) {
                    System.out.println("Sample ID not found for sample: " + sampID + " in TxonOcc::loadAll");
                    continue;
                }
                Smpdtl smpdtl = sample.getSmpdtl(analyID);
                if (smpdtl == null) {
                    System.out.println("Sample details null for sample ID: " + sampID + ", analy_id: " + analyID + "  in TxonOcc::loadAll");
                    continue;
                }
                try {
                    smpdtl.insertOccurrence(builder, wellID, false);
                    nFss++;
                } catch (SBException ex) {
                    System.out.println("Error inserting taxonocc record for specID: " + specID + " " + taxonRef + ", sample: " + sample + " ID: " + sampID + ", analy_id: " + analyID + "  in TaxonOcc::loadAll");
                }
            }
        }
        return nFss;
    }

    /**
     * Counts the taxon occurrence records in the database for a well and taxon.
     *
     * @param db        The connected database.
     * @param well      The well.
     * @param taxon     The target taxon.
     * @param situation Optional situation. Select only those occurrences with
     *                  this situation type, or all occurrences if situation is
     *                  zero.
     * @param questionable Set true to select only questionable occurrences.
     * @return The count of occurrence records.
     */
    public static int getNOcc(SBdb db, Well well, Taxon taxon, char situation, boolean questionable) throws SQLException {
        int nOcc;
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "SELECT count(samp_id) AS nOcc FROM "
                    + db.DBTableName("TAXONOCC") + " WHERE well_id=" + well.getWellID()
                    + " AND spec_id=" + taxon.getSpecID();
            if (situation > 0) {
                sql += " AND situation='" + situation + "'";
            }
            if (questionable) {
                sql += " AND ident_type='?'";
            }
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            nOcc = 0; // Default.
            if (rs.next()) {
                nOcc = rs.getInt("nOcc");
            }
        }
        return nOcc;
    }

    /**
     * Gets the sortable entry.
     *
     * @return Sorting entry
     */
    @Override
    public String getSortEntry() {
        String specTypeString = "" + specType;
        try {
            specTypeString = getSpecTypeString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (taxonRef.getLink() != null ? taxonRef.getLink().toString() : taxonRef.toString()) + "-" + identType
                + situation.toChar() + specTypeString;
    }

    /**
     * Checks whether this occurrence is merge compatible with another occurrence.
     *
     * @param e The second occurrence.
     * @return True if merge compatible, false otherwise.
     */
    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
            return true;
        }
        return false;

    }

    /**
     * Gets the status of differences between the database entity and the
     * workspace.
     *
     * @return The status Color constant.
     */
    public Color getDbStatus() {
        return (link != null ? link.status : null);
    }

    /**
     * Gets the status string of the linked occurrence.
     *
     * @return The linked status string, or null if there is no link.
     */
    public String dbStatusString() {
        return (link != null ? link.statusString() : null);
    }

    /**
     * Gets the taxon status.
     *
     * @return The taxon status.
     */
    public String statusString() {
        if (taxonRef != null) {
            return taxonRef.toString();
        }
        return "No taxon";
    }

    /**
     * Gets the merge status.
     *
     * @return The merge status.
     */
    public Color getStatus() {
        return status;
    }

    /**
     * Builds the merge detail for this object, comparing with similar occurrence
     * records in the database.
     *
     * @param occurrences The database occurrences to compare with.
     * @throws SQLException if the database cannot be accessed.
     * @throws SBException  if this occurrence has no taxon reference.
     */
    public void updateStatus(List occurrences) throws SQLException, SBException {
        Taxon taxonRef;
        TaxonOcc fss;
        Iterator it;

        status = NOTSTORED;
        MergeStatus m = new MergeStatus(status);
        it = occurrences.iterator();
        while (it.hasNext()) {
            fss = ((TaxonOcc) it.next());
            taxonRef = this.taxonRef;
            if (taxonRef == null) {
                throw new SBException("Taxon reference null in TaxonOcc.updateStatus - analyses in workspace invalid");
            }
            if (taxonRef.getLink() != null && taxonRef.getLink().getSpecID() == fss.getSpecID()) {
                if (identType != fss.identType || situation != fss.situation) {
                    continue;
                }
                if (getSpecTypeString() != null || (fss.getSpecTypeString() != null)) {
                    if (getSpecTypeString() == null || !getSpecTypeString().equalsIgnoreCase(fss.getSpecTypeString())) {
                        continue;
                    }
                }
                // We have found the same record - check all fields for changes.
                m = new MergeStatus(STORED);
                m.compareStringField("subjAbund", subjAbund, fss.subjAbund, false);
                m.compareIntField("count", medium, fss.medium);
                m.compareIntField("coarse", coarse, fss.coarse);
                m.compareIntField("fine", fine, fss.fine);
                if (marker != fss.marker) {
                    status = CONFLICT;
                    break;
                }
                m.compareStringField("colour", colour, fss.colour, false);
                m.compareStringField("comment", comment, (fss.comment == null ? null : fss.comment.replaceAll("  ", " ")), false);
                m.compareStringField("preservation", preservation, fss.preservation, false);
            }
        }
        if (status != CONFLICT) {
            status = m.getStatus();
        }
    }

    /**
     * Gets the taxon status.
     *
     * @return The status Color constant.
     */
    Color getTaxonStatus() {
        Taxon taxonRef = this.taxonRef;
        if (taxonRef == null) {
            return NOTSTORED;
        } else if (taxonRef.getSpecID() == 0) {
            return NOTSTORED; // Taxon has not been assigned.
        } else {
            return STORED;
        }
    }

    /**
     * Fills a list with the taxa included in this taxon occurrence ignoring those
     * that duplicate pre-existing species on the list.
     *
     * @param taxa The hashmap of all taxa used by the parent Sample.
     */
    void fillTaxonList(HashMap<Integer, Taxon> taxa) {
        if (taxonRef != null) {
            Taxon previousMapping = taxa.put(taxonRef.getSpecID(), taxonRef);
            assert previousMapping == null || previousMapping == taxonRef;
        }
    }

    void writeSbugs(FileWriter out) throws IOException {
        out.write("T "
                + getSpecID()
                + "\t"
                + ((situation == Situation.RW) ? 'R' : ' ')
                + ((identType == '?') ? '?' : ' ')
                + "\t");
        if (subjAbund != null) {
            out.write(subjAbund);
        }
        out.write("\t" + medium + "\t"
                + ((situation == Situation.CV) ? 'C' : ' ')
                + "\n");
        // Write the 'A' record if it is necessary.
        if ((preservation != null && preservation.length() > 0)
                || (colour != null && colour.length() > 0)
                || (comment != null && comment.length() > 0)) {
            out.write("A "
                    + preservation + "\t"
                    + colour + "\t"
                    + comment
                    + "\n");
        }
    }

    /**
     * Writes this occurrence's qualifiers, counts and text fields to the DEX file.
     */
    void writeDEX(FileWriter out, String eol) throws IOException, SQLException {
        if (situation == Situation.RW) {
            out.write("  Qualifier : Reworked" + eol);
        }
        if (identType == '?') {
            out.write("  Qualifier : ?" + eol);
        }
        out.write("  Species id : " + (taxonRef != null ? taxonRef.getSpecID() : getSpecID()) + eol);
        if (subjAbund.length() > 0) {
            out.write("  Abundance : " + subjAbund + eol);
        }
        if (medium > 0) {
            out.write("  Species count : " + medium + eol);
        }
        if (coarse > 0) {
            out.write("  Species count coarse : " + coarse + eol);
        }
        if (fine > 0) {
            out.write("  Species count fine : " + fine + eol);
        }
        if (isOutsideCount()) {
            out.write("  Abundance : +" + eol);
        }
        if (situation == Situation.CV) {
            out.write("  Flag : Caved" + eol);
        }
        if (marker) {
            out.write("  Flag : Marker" + eol);
        }
        if (preservation != null && preservation.length() > 0) {
            out.write("  Preservation : " + preservation + eol);
        }
        if (colour != null && colour.length() > 0) {
            out.write("  Colour : " + colour + eol);
        }
        if (comment != null && comment.length() > 0) {
            out.write("  Sp Comment : " + comment + eol);
        }
        if (specType > 0) {
            out.write("  Species type : " + sbdb.getSpeciesTypeService().getSpeciesType(specType).map(SpeciesType::toString).orElse("") + eol);
        }
    }

    /**
     * Adds the ID of a species to the list of species if it is not already
     * there.
     *
     * @param specID The ID to index by.
     * @return The species record list.
     */
    LinkedList<Integer> recordSpecies(int specID) {
        if (SPECIESRECORD == null) {
            SPECIESRECORD = new LinkedList<Integer>();
        }
        if (!SPECIESRECORD.contains(specID)) {
            SPECIESRECORD.add(specID);
        }
        return SPECIESRECORD;
    }

    public LinkedList<Integer> writeXML(BufferedWriter out, int indent, List<File> files) throws IOException,
            SQLException, SBException {
        LinkedList<Integer> userIDs = new LinkedList<>();
        String ind = new String();
        while (ind.length() < indent) {
            ind += " ";
        }
        out.write(ind + "<SpeciesID>" + getSpecID() + "</SpeciesID>\n");
        recordSpecies(getSpecID());
        if (taxonRef != null) {
            out.write(ind + "<Species>" + SB.getXMLstring(taxonRef.toString()) + "</Species>\n");
            if (taxonRef.getAlphaCode() != null && taxonRef.getAlphaCode().length() > 0) {
                out.write(ind + "<SpeciesAlphacode>" + SB.getXMLstring(taxonRef.getAlphaCode())
                        + "</SpeciesAlphacode>\n");
            }
        }
        if (situation != Situation.INSITU) {
            out.write(ind + "<Situation>" + situation.toString() + "</Situation>\n");
        }
        if (identType == '?') {
            out.write(ind + "<Questionable>true</Questionable>\n");
        }
        if (subjAbund != null && subjAbund.length() > 0) {
            out.write(ind + "<Abundance>" + subjAbund + "</Abundance>\n");
        }
        if (medium > 0) {
            out.write(ind + "<SpeciesCount>" + medium + "</SpeciesCount>\n");
        }
        if (coarse > 0) {
            out.write(ind + "<SpeciesCountCoarse>" + coarse + "</SpeciesCountCoarse>\n");
        }
        if (fine > 0) {
            out.write(ind + "<SpeciesCountFine>" + fine + "</SpeciesCountFine>\n");
        }
        if (marker) {
            out.write(ind + "<Marker>true</Marker>\n");
        }
        if (preservation != null && preservation.length() > 0) {
            out.write(ind + "<Preservation>" + SB.getXMLstring(preservation) + "</Preservation>\n");
        }
        if (colour != null && colour.length() > 0) {
            out.write(ind + "<Colour>" + SB.getXMLstring(colour) + "</Colour>\n");
        }
        if (comment != null && comment.length() > 0) {
            out.write(ind + "<Comment>" + SB.getXMLstring(comment) + "</Comment>\n");
        }
        if (specType > 0) {
            if (getSpecTypeString().length() > 0) {
                out.write(ind + "<SpeciesType>" + getSpecTypeString() + "</SpeciesType>\n");
            }
        }
        if (getImageSetID() > 0) {
            if (exportImages == null) {
                if (JOptionPane.showConfirmDialog(null, "Occurrence images found: do you want to export them?", "Export Images", JOptionPane.YES_NO_OPTION)
                        == JOptionPane.YES_OPTION) {
                    exportImages = true;
                } else {
                    exportImages = false;
                }
            }
            if (exportImages) {
                try {
                    XmlWriter.writeImageSetXML(out, ind, files, false, getImageSetID(), sbdb.getImageRecordService(), sbdb.getImageLoader());
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    int opt = JOptionPane.showConfirmDialog(null, "Failed to write image file for occurrence: " + toString() + "\nDo you want to continue?", "Image Export", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (opt == JOptionPane.NO_OPTION) {
                        throw new SBException("File export cancelled");
                    }
                }

            }
        }
        if (audit != null) {
            userIDs = audit.writeXML(out, indent);
        }
        return userIDs;
    }

    @Deprecated
    void parseXML(String chars, String element, Taxon taxon) throws ParseException, SQLException {
        if (element.compareTo("Reworked") == 0) {
            if (chars.compareTo("false") != 0) {
                situation = Situation.RW;
            }
        } else if (element.compareTo("Questionable") == 0) {
            if (chars.compareTo("false") != 0) {
                identType = '?';
            }
        } else if (element.compareTo("Caved") == 0) {
            if (chars.compareTo("false") != 0) {
                situation = Situation.CV;
            }
        } else if (element.compareTo("Marker") == 0) {
            if (chars.compareTo("false") != 0) {
                marker = true;
            }
        } else if (element.compareTo("Preservation") == 0) {
            preservation = chars;
        } else if (element.compareTo("Colour") == 0) {
            colour = chars;
        } else if (element.compareTo("Comment") == 0) {
            comment = chars;
        } else if (element.compareTo("SpeciesCountCoarse") == 0) {
            coarse = Integer.parseInt(chars);
        } else if (element.compareTo("SpeciesCountFine") == 0) {
            fine = Integer.parseInt(chars);
        } else if (element.compareTo("SpeciesCount") == 0) {
            medium = Integer.parseInt(chars);
        } else if (element.compareTo("Abundance") == 0) {
            subjAbund = subjAbund + chars;
        } else if (element.equalsIgnoreCase("SpeciesType")) {
            specType = sbdb.getSpeciesTypeService().findSpeciesType(chars).map(SpeciesType::specTypeID).orElse(0);
        } else if (element.compareTo("Taxon") == 0) {
            if (taxon != null) {
                taxon.donorString += chars;
            }
        } else if (element.compareTo("TaxonAlphacode") == 0) {
            if (taxon != null && taxon.donorString.length() == 0) {
                taxon.donorString += chars;
            }
        } else if (element.compareTo("TaxonID") == 0 && taxon != null) {
            throw new ParseException("Cannot set species ID in TaxonOcc.parseXML", 0);
        }
    }

    /**
     * Sets the analyst of this record's audit.
     *
     * @param analyst The analyst to set for this record.
     */
    void setAnalyst(Userdef analyst) {
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Retrieves a text string representing the species form.
     *
     * @return The form string, as a word (not as a character), which represents
     * the form field.
     */
    public static String getFormString(char form) {
        String ret;
        switch (form) {
            case 'B' ->
                ret = "Broken";
            case 'E' ->
                ret = "Entire";
            case 'F' ->
                ret = "Fragment";
            default ->
                ret = "Component";
        }
        return ret;
    }

    /**
     * Retrieves a text string representing the growth stage.
     *
     * @return The text representing the species growth stage.
     */
    public static String getGrowthString(char growth) {
        String ret;
        switch (growth) {
            case 'J' ->
                ret = "Juvenile";
            default ->
                ret = "Adult";
        }
        return ret;
    }

    /**
     * Creates an occurrence from the values held by a builder.
     *
     * @param builder The builder holding the values.
     */
    private TaxonOcc(Builder builder) {
        sbdb = builder.sbdb;
        situation = builder.situation;
        identType = builder.identType;
        specType = builder.specType;
        taxonRef = builder.taxonRef;
        coarse = builder.coarse;
        medium = builder.medium;
        fine = builder.fine;
        subjAbund = builder.subjAbund;
        marker = builder.marker;
        preservation = builder.preservation;
        colour = builder.colour;
        comment = builder.comment;
        imageSetID = builder.imageSetID;
        audit = builder.audit;
        status = builder.status;
    }

    /**
     * The size fractions of a split count.
     */
    public enum SizeFraction {
        COARSE, MEDIUM, FINE;
    }

    /**
     * A builder for a {@link TaxonOcc}. Any non-zero count clears the subjective
     * abundance when the occurrence is built.
     */
    public static class Builder {

        private final SBdb sbdb;
        final Taxon taxonRef;
        Situation situation = Situation.INSITU;
        char identType = 'P';
        int specType = 0;
        /**
         * The ID of an image set for this taxon and caption in this occurrence.
         */
        private int imageSetID = 0;
        private Audit audit = new Audit(); // Audit changes.
        private String subjAbund = "";    // Subjective abundance.
        private int coarse, medium, fine; // Split counts.
        private boolean marker = false;   // If at least one occurrence/subjective abundance is marked, the entire effective occurrence is marked.
        private String preservation = ""; // Preservation description.
        private String colour = "";       // Colour of free text.
        private String comment = "";      // Free text comment to be included in output.
        private Color status = SbugsStatus.NOTSTORED; // Indicates relationship of this object in a merge.

        /**
         * Creates a builder for TaxonOcc.
         *
         * @param sbdb        The owning SB database.
         * @param taxon       The taxon associated with the occurrence.
         * @param situation   An occurrence situation, e.g. caved, reworked or
         *                    transported. May not be null.
         * @param questionable True if this is a questionable occurrence.
         * @param specType    The species type ID; negative values are taken as zero.
         */
        public Builder(SBdb sbdb, Taxon taxon, Situation situation, boolean questionable, int specType) {
            this.sbdb = sbdb;
            this.taxonRef = taxon;
            this.situation = situation;
            this.identType = questionable ? '?' : 'P';
            this.specType = specType < 0 ? 0 : specType;
        }

        /**
         * Creates an initialized TatonOcc.Builder using property values of an existing
         * TaxonOcc object.
         *
         * @param rhs      The TaxonOcc to copy.
         * @param sbdb     The database to which the new occurrence belongs.
         * @param taxonRef A taxon entity to use instead of rhs's reference.
         * @return The new builder populated with initial values; a
         * <code>build</code> is required prior to use.
         */
        static Builder copyOf(TaxonOcc rhs, SBdb sbdb, Taxon taxonRef) {
            final Builder builder = new Builder(sbdb, taxonRef, rhs.getSituation(), rhs.getQuestionable(), rhs.getSpecType());
            builder.marker(rhs.marker).subjAbund(rhs.getSubAbund()).count(rhs.getCoarse(), rhs.getMedium(), rhs.getFine());
            builder.preservation(rhs.preservation).colour(rhs.colour).comment(rhs.comment)
                    .audit(new Audit(rhs.audit));
            return builder;
        }

        /**
         * Sets the coarse count.
         *
         * @param coarse The coarse count
         * @return This builder, for chaining.
         */
        public Builder coarse(final int coarse) {
            this.coarse = coarse;
            return this;
        }

        /**
         * Sets the fine count.
         *
         * @param fine The fine count
         * @return This builder, for chaining.
         */
        public Builder fine(final int fine) {
            this.fine = fine;
            return this;
        }

        /**
         * Sets the medium count.
         *
         * @param medium The medium count
         * @return This builder, for chaining.
         */
        public Builder count(final int medium) {
            this.medium = medium;
            return this;
        }

        /**
         * Sets all the count factors. Counts that are less than or equal to zero are
         * interpreted as zero.
         *
         * @param coarse An integer representing the coarse count
         * @param medium An integer representing the medium count
         * @param fine   An integer representing the fine count
         * @return This builder, for chaining.
         */
        public Builder count(final int coarse, final int medium, final int fine) {
            this.coarse = coarse > 0 ? coarse : 0;
            this.medium = medium > 0 ? medium : 0;
            this.fine = fine > 0 ? fine : 0;
            return this;
        }

        /**
         * Sets semi-quantitative subjective abundance. Abundance ignored if any of the
         * count fields are non-zero.
         *
         * @param subjAbund The subjective abundance
         * @return This builder for chaining.
         */
        public Builder subjAbund(final String subjAbund) {
            if (subjAbund != null && !subjAbund.equals(TaxonOcc.OUTSIDECOUNT + "")) {
                this.subjAbund = subjAbund;
            } else {
                this.subjAbund = "";
            }
            return this;
        }

        /**
         * Sets the marker indicator.
         *
         * @param marker True if marker
         * @return This builder, for chaining.
         */
        public Builder marker(final boolean marker) {
            this.marker = marker;
            return this;
        }

        /**
         * Sets the preservation.
         *
         * @param preservation Preservation
         * @return This builder, for chaining.
         */
        public Builder preservation(final String preservation) {
            if (preservation != null) {
                this.preservation = preservation;
            }
            return this;
        }

        /**
         * Sets the colour.
         *
         * @param colour The colour
         * @return This builder, for chaining.
         */
        public Builder colour(final String colour) {
            if (colour != null) {
                this.colour = colour;
            }
            return this;
        }

        /**
         * Sets the comment.
         *
         * @param comment The comment
         * @return This builder, for chaining.
         */
        public Builder comment(final String comment) {
            if (comment != null) {
                this.comment = comment;
            }
            return this;
        }

        /**
         * Sets the image set.
         *
         * @param imageSetID The ID of the image set associated with the occurrence.
         * @return This builder, for chaining.
         */
        public Builder imageSet(final int imageSetID) {
            this.imageSetID = imageSetID;
            return this;
        }

        /**
         * Sets the status.
         * <p>
         * Only {@code Builder} and trusted classes in the {@code model3} package use
         * this method.
         *
         * @param status The status
         * @return This builder, for chaining.
         */
        Builder status(final Color status) {
            this.status = status;
            return this;
        }

        /**
         * Sets the audit for the {@code TaxonOcc}.
         * <p>
         * Only {@code Builder} and trusted classes in the {@code model3} package use
         * this method.
         *
         * @param audit the audit to build this object against
         * @return This builder, for chaining.
         */
        Builder audit(final Audit audit) {
            this.audit = audit;
            return this;
        }

        /**
         * Builds a new instance of {@code TaxonOcc} with the values provided.
         *
         * @return The new {@code TaxonOcc}
         * @throws IllegalStateException If the sbdb or the taxon has not been set
         */
        TaxonOcc build() {
            if (sbdb == null) {
                throw new IllegalStateException("Attempt to create TaxonOcc with null model");
            }
            if (taxonRef == null) {
                throw new IllegalStateException("Attemp to create TaxonOcc with no Taxon");
            }
            final TaxonOcc occ = new TaxonOcc(this);
            if (occ.coarse + occ.medium + occ.fine > 0) {
                occ.subjAbund = ""; // Counts take precedence over subjective abundance.
            }
            if (occ.status == SbugsStatus.UNKNOWN) {
                occ.status = SbugsStatus.NOTSTORED;
            }
            return occ;
        }

        /**
         * Builds a new instance of {@code TaxonOcc} with the values provided, storing
         * it to the database.
         *
         * @param stmt     An open statement, or null to open a new one.
         * @param wellID   The well ID.
         * @param sampID   The sample ID.
         * @param analyID  The analysis ID.
         * @param abnScheme An optional abundance scheme to validate the subjective abundance.
         * @return The new {@code TaxonOcc}
         * @throws SBException  if the status is CONFLICT or the occurrence could not be stored.
         * @throws SQLException if the database cannot be accessed.
         */
        TaxonOcc build(Statement stmt, int wellID, int sampID, final int analyID, AbundanceScheme abnScheme)
                throws SBException, SQLException {
            if (status == SbugsStatus.CONFLICT) {
                throw new SBException("Cannot build TaxonOcc with database store: status is CONFLICT");
            }
            final TaxonOcc occ = build();
            occ.store(stmt, wellID, sampID, analyID, abnScheme);
            return occ;
        }

        /**
         * Builds a new instance of {@code TaxonOcc} with the values provided and stores
         * it to the database.
         *
         * @param stmt     An open statement, or null to open a new one.
         * @param wellID   The well ID.
         * @param sampID   The sample ID.
         * @param analyID  The analysis ID.
         * @param abnScheme An optional abundance scheme to validate the subjective abundance.
         * @throws SBException  if the occurrence could not be stored.
         * @throws SQLException if the database cannot be accessed.
         */
        public void store(Statement stmt, int wellID, int sampID, final int analyID, AbundanceScheme abnScheme)
                throws SBException, SQLException {
            build().store(stmt, wellID, sampID, analyID, abnScheme);
        }

        /**
         * Parses occurrence field string. Leading and trailing counts are included.
         * Unparseable remains next to a count are added to the rejects set.
         *
         * @param taxonRef The taxon reference.
         * @param buff     Optional occurrence string.
         * @param rejects  Any part of the string that contains no integer or major
         *                 flag.
         * @return A new builder, or null if the string holds no entry.
         */
        public static Builder parseOcc(SBdb sbdb, Taxon taxonRef, String buff, HashSet<String> rejects) {
            Builder builder = new Builder(sbdb, taxonRef, Situation.INSITU, false, 0);
            if (parseOcc(builder, buff, rejects)) {
                return builder;
            }
            return null;
        }

        /**
         * Parses occurrence field string. Leading and trailing counts are included. If
         * the string cannot be parsed; (the rejects set will be populated with
         * unparseable remains).
         *
         * @param builder The {@code TaxonOcc.Builder} being built.
         * @param buff    Optional occurrence string.
         * @param rejects Any part of the string that contains no integer or major
         *                flag.
         * @return False if the string cannot be parsed.
         */
        private static boolean parseOcc(Builder builder, String buff, HashSet<String> rejects) {
            boolean entry = false;

            try {
                builder.medium = Integer.parseInt(buff); // Simple case: non-decorated integer.
                if (builder.medium > 0) {
                    entry = true;
                }
            } catch (Exception e) { // Non pure integer
                if (buff.equalsIgnoreCase("RW")) {
                    builder.situation = Situation.RW;
                    builder.medium = 0;
                    builder.subjAbund = "";
                    entry = true;
                } else if (buff.equalsIgnoreCase("TR")) {
                    builder.situation = Situation.TR;
                    builder.subjAbund = "";
                    builder.medium = 0;
                    entry = true;
                } else if (buff.equalsIgnoreCase("CV")) {
                    builder.situation = Situation.CV;
                    builder.subjAbund = "";
                    builder.medium = 0;
                    entry = true;
                } else if (buff.equalsIgnoreCase("CN")) {
                    builder.situation = Situation.CN;
                    builder.subjAbund = "";
                    builder.medium = 0;
                    entry = true;
                } else if (buff.equalsIgnoreCase("?")) {
                    builder.identType = '?';
                    builder.subjAbund = "";
                    builder.medium = 0;
                    entry = true;
                } else if (buff.startsWith("?")) {
                    builder.identType = '?';
                    buff = buff.substring(1).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().startsWith("RW")) {
                    builder.situation = Situation.RW;
                    buff = buff.substring(2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().startsWith("TR")) {
                    builder.situation = Situation.TR;
                    buff = buff.substring(2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().startsWith("CV")) {
                    builder.situation = Situation.CV;
                    buff = buff.substring(2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().startsWith("CN")) {
                    builder.situation = Situation.CN;
                    buff = buff.substring(2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.endsWith("?")) {
                    builder.identType = '?';
                    buff = buff.substring(0, buff.length() - 1).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().endsWith("RW")) {
                    builder.situation = Situation.RW;
                    buff = buff.substring(0, buff.length() - 2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().endsWith("TR")) {
                    builder.situation = Situation.TR;
                    buff = buff.substring(0, buff.length() - 2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().endsWith("CV")) {
                    builder.situation = Situation.CV;
                    buff = buff.substring(0, buff.length() - 2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().endsWith("CN")) {
                    builder.situation = Situation.CN;
                    buff = buff.substring(0, buff.length() - 2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.equals("" + TaxonOcc.OUTSIDECOUNT)) {
                    builder.medium = 0;
                    builder.subjAbund = "";
                    entry = true;
                } else if (buff.equals("*")) {
                    builder.medium = 0;
                    builder.subjAbund = "";
                    entry = true;
                } else { // Look for a leading or trailing count.
                    boolean countFound = false;
                    int i;
                    for (i = 0; i < buff.length() && Character.isDigit(buff.charAt(i)); i++) {
                        ;
                    }
                    if (i > 0) {
                        builder.medium = Integer.parseInt(buff.substring(0, i));
                        rejects.add(buff.substring(i));
                        countFound = true;
                    } else {
                        int j;
                        for (j = buff.length(); j > 0 && Character.isDigit(buff.charAt(j - 1)); j--) {
                            ;
                        }
                        if (j < buff.length()) {
                            builder.medium = Integer.parseInt(buff.substring(j));
                            rejects.add(buff.substring(0, j));
                            countFound = true;
                        }
                    }
                    if (!countFound) {
                        builder.subjAbund += buff; // Catch-all. Just concatenate everything.
                    }
                    entry = true;
                }
            }
            return entry;
        }

        /**
         * Discloses whether this occurrence is marker or not.
         *
         * @return True if the occurrence is marker.
         */
        public boolean isMarker() {
            return marker;
        }

        /**
         * Gets the taxon object to which this occurrence refers.
         *
         * @return The taxon object.
         */
        public Taxon getTaxon() {
            return taxonRef;
        }

        /**
         * Returns the situation attribute.
         *
         * @return The situation.
         */
        public Situation getSituation() {
            return situation;
        }

        /**
         * Discloses whether this occurrence pertains to a questionable species or not.
         *
         * @return True if this occurrence pertains to a questionable species, false
         * for present species.
         */
        public boolean isQuestionable() {
            return (identType == '?');
        }

        /**
         * Gets the subjective abundance string from the taxon occurance, if entered.
         *
         * @return The subjective abundance string associated with this occurrence.
         */
        public String getSubAbund() {
            return subjAbund;
        }

        /**
         * Gets the coarse count field.
         *
         * @return The coarse count of individuals.
         */
        public int getCoarse() {
            return coarse;
        }

        /**
         * Gets the medium count field.
         *
         * @return The number of species in this occurrence.
         */
        public int getMedium() {
            return medium;
        }

        /**
         * Gets the fine count field.
         *
         * @return The fine count of individuals.
         */
        public int getFine() {
            return fine;
        }

        /**
         * Get the preservation state of this occurrence (blank if not signifcant).
         *
         * @return The preservation state.
         */
        public String getPreservation() {
            return preservation;
        }

        /**
         * Gets the colour text field.
         *
         * @return The colour.
         */
        public String getColour() {
            return colour;
        }

        /**
         * Gets the comment text field.
         *
         * @return The comment.
         */
        public String getComment() {
            return comment;
        }

        /**
         * Gets the species type ID.
         *
         * @return The specType ID or zero for the default type.
         */
        public int getSpecType() {
            return specType;
        }

        /**
         * Gets the species type string.
         *
         * @return The string value of the species type, or a blank string if not
         * found.
         */
        public String getSpecTypeString() {
            return sbdb.getSpeciesTypeService().getSpeciesType(specType).map(SpeciesType::toString).orElse("");
        }

    }
}
