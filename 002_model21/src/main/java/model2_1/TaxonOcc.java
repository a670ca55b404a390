/*
 * Models one taxon's occurrence within a sample analysis and keeps it in step with rows of the
 * TAXONOCC table, keyed by well, sample, analysis, species, reworked status, identification type
 * and species type. Instances come from the nested Builder, used by load, loadAll, parse and the
 * copy methods, or from the public constructor, which inserts a row at once. store inserts a row,
 * while update, updateImageSet, the increment methods, setSubjAbund, deleteImageSet and delete
 * find the row by the current key fields and fail with SBException unless exactly one row is
 * affected. An occurrence holds either discrete coarse, medium and fine counts or a
 * semi-quantitative abundance class, and the building and updating paths clear the class when any
 * count is positive. Occurrences on a disconnected database act as workspace copies:
 * copyToDatabase and copyToWorkspace move data between the two, link records the database partner,
 * and updateStatus compares them to set a colour status.
 */
package model2_1;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.SB;
import util.SBException;
import util.SBObservable;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * An instance of this class is a taxon occurrence: a taxon with
 * associated data (qualifiers, counts or semi-quantitative abundance,
 * preservation, colour, comment and images).
 * It is held in a single sample analysis, <tt>Smpdtl</tt>.
 * "OUT OF COUNT" is represented by the + character.
 * <br>The method <tt>increment</tt> is used both to
 * increment and decrement values for individual count fields (e.g. fine.)
 * It is also used to increment and decrement abundance classes.
 */
public class TaxonOcc
    extends SBObservable
    implements SbugsStatus, SortEntry
{
    static final char OUTSIDECOUNT = '+';
    /**
     * Only COARSE_FIELD and FINE_FIELD are tested in those switch statements; MEDIUM_FIELD and any
     * other value fall to the default branch and change the medium count.
     */
    static final int COARSE_FIELD = 1, MEDIUM_FIELD = 2, FINE_FIELD = 3;
    /**
     * Tri-state answer shared by every occurrence: null until writeXML first meets a stored image
     * set and asks the user, after which the stored true or false is reused by later writeXML
     * calls without asking again.
     */
    static Boolean exportImages = null;

    /* the field codes above select the count field changed by increment and incrementNumeric */

    private final SBdb sbdb;
    /**
     * Set by copyToWorkspace on the workspace copy to the database occurrence it came from;
     * getDbStatus and dbStatusString read it and return null while it is unset.
     */
    TaxonOcc link = null; /* used for resolving differences */
    /**
     * Colour status from SbugsStatus: store, increment and setSubjAbund(int, Smpdtl, String) set
     * STORED, build turns UNKNOWN into NOTSTORED, and updateStatus recomputes it against database
     * occurrences.
     */
    Color status = UNKNOWN;
    private Taxon taxonRef;
    private boolean reworked = false;
    /**
     * 'P' for a positive and '?' for a questionable identification; the character is written
     * verbatim into the ident_type column and is part of the key every UPDATE and DELETE uses to
     * find the row.
     */
    private char identType = 'P';
    /**
     * Zero means no species type; positive values are resolved to text through sbdb.getSpecType,
     * and the value is part of the row key used by the update methods.
     */
    private int specType = 0; // species type ID

    /**
     * Created lazily by getImageSet; only a set with a positive ID is written to image_set_id by
     * store and update, and only such a set is exported by writeXML.
     */
    private ImageSet imageSet = null;

    /**
     * update, updateImageSet, increment and setSubjAbund stamp a copy of this audit and assign it
     * back only after their statement succeeded, so a failed update leaves this audit as it was.
     */
    private Audit audit = new Audit();
    private boolean caved;
    /**
     * Semi-quantitative abundance class abbreviation, empty when there is none; build, update,
     * merge and the count increments keep it empty whenever any count is positive.
     */
    private String subjAbund = "";
    /**
     * Discrete counts for the three size fractions; medium doubles as the plain count for data
     * that is not split: getSplitCountString shows it alone when coarse and fine are zero, and
     * writeSbugs and the SpeciesCount XML element carry it.
     */
    private int coarse;
    private int medium;
    private int fine;
    private boolean marker = false;
    private String preservation = "";
    private String colour = "";
    private String comment = "";
    /**
     * Static list shared by all occurrences, in which recordSpecies collects each species ID
     * written by writeXML once, in first-seen order.
     */
    public static LinkedList<Integer> SPECIESRECORD = new LinkedList<>();

    /**
     * Delegates to the taxon, so a taxon must be set before this is called.
     */
    public int getSpecID() {
        return taxonRef.getSpecID();
    }

    public Taxon getTaxon() {
        return taxonRef;
    }

    public boolean getReworked() {
        return reworked;
    }

    /**
     * <p>
     * Returns true if any of the qualifying attributes are set (i.e. the
     * taxa is caved or reworked or questionable)</p>
     *
     * @return true if the occurrence has any of its qualifying attributes set.
     */

    public boolean isQualified() {
        if (getReworked() || getQuestionable() || getCaved()) {
            return true;
        }
        return false;
    }

    public char getIdentType() {
        return identType;
    }

    /**
     * Only '?' counts as questionable here; getAllQualifiers, by contrast, reports any identType
     * other than 'P'.
     */
    public boolean getQuestionable() {
        return identType == '?';
    }

    public boolean getCaved() {
        return caved;
    }

    public int getCoarse() {
        return coarse;
    }

    public int getMedium() {
        return medium;
    }

    public int getFine() {
        return fine;
    }

    public boolean isMarker() {
        return marker;
    }

    public String getPreservation() {
        return preservation;
    }

    public String getColour() {
        return colour;
    }

    public String getComment() {
        return comment;
    }

    public int getSpecType() {
        return specType;
    }

    public String getSpecTypeString() throws SQLException {
        return sbdb.getSpecType(specType);
    }

    public int getDerivedCount(AbnScheme abn) {
        // Falls back to the abundance scheme only when all three counts are zero and a class is
        // set; e.g. no counts and class A give abn.getCount(A), while counts 2/5/0 give 7 whatever
        // the class.
        int total = getTotalCount();
        if (total == 0 && (subjAbund.length() > 0) && abn != null) {
            total = abn.getCount(subjAbund);
        }
        return total;
    }

    /**
     * <p>
     * Returns an adjusted total count for the occurrence (where splits
     * apply) or the adjusted counted value of a single size fraction.</p>
     *
     * @param abn The abundance scheme to be used in the adjustment.
     * @param fraction The size fraction (coarse, medium or fine).
     * @param splitFactor The split factor to apply to the total count.
     * @return A float value representing the adjusted count.
     */

    public float getDerivedCount(AbnScheme abn, SizeFraction fraction, float splitFactor) {
        int count;

        // With no fraction the whole-occurrence count, counts or abundance equivalent, is used;
        // with a fraction only that fraction's count is taken, and a class is converted only for
        // MEDIUM, so a COARSE or FINE request on an abundance-only occurrence yields 0.
        if (fraction == null) {
            count = getDerivedCount(abn);
        } else {
            count = getFractionCount(fraction);
        }
        if ((count == 0) && fraction == SizeFraction.MEDIUM && (subjAbund.length() > 0) && abn != null) {
            count = abn.getCount(subjAbund);
        }

        float count2 = count;
        // Split factors of 0.0029 or less, including zero and negatives, leave the count unscaled;
        // e.g. count 8 with factor 0.25 returns 2.0, and with factor 0 returns 8.0.
        if (splitFactor > 0.00290f) {
            count2 *= splitFactor;
        }
        return count2;
    }

    public enum SizeFraction {
        COARSE, MEDIUM, FINE
    };

    /**
     * Maps the enum to the matching count field; every constant is handled, so the assert only
     * fires for a constant the switch does not cover.
     */
    private int getFractionCount(SizeFraction fraction) {
        switch (fraction) {
            case COARSE:
                return getCoarse();
            case MEDIUM:
                return getMedium();
            case FINE:
                return getFine();
        }
        assert false;
        return 0;
    }

    /**
     * <p>
     * Returns a double valued derived count of the occurrence to which
     * the abundance scheme <code>abn</code> and the split factors
     * <code>coarse</code>, <code>medium</code> and <code>fine</code>
     * apply.</p>
     *
     * @param abn The abundance scheme used to convert abundance to count
     * @param coarse The split factor used on coarse counts
     * @param medium The split factor used on medium counts
     * @param fine The split factor used on fine counts
     * @return The double valued count.
     */

    public double getDerivedCount(AbnScheme abn,
                                  float coarse,
                                  float medium,
                                  float fine) {
        // Scales each fraction by its split factor through getTotalCount(float, float, float) and
        // uses the abundance equivalent only when that scaled total is below 0.001; e.g. no counts
        // and class A give abn.getCount(A).
        double total = getTotalCount(coarse, medium, fine);
        if (total < 1e-3 && (subjAbund.length() > 0) && abn != null) {
            total = abn.getCount(subjAbund);
        }
        return total;
    }

    /**
     * Returns the total abundance/count for the occurrence.
     *
     * @return An int value representing total unadjusted count.
     */

    public int getTotalCount() {
        return coarse + medium + fine;
    }

    /**
     * <p>
     * Returns a double value representing the count for the occurrence.
     * If no split factors are used (i.e. they are not greater than 0.0029)
     * the result will be as obtained by getTotalCount(), a convenience
     * method.</p>
     *
     * @param coarse The split factor for coarse counts.
     * @param medium The split factor for medium counts.
     * @param fine The split factor for fine counts.
     * @return The adjusted count as a double value.
     */

    public double getTotalCount(float coarse, float medium, float fine) {
        double total = 0;
        // Each fraction is multiplied by its factor when the factor exceeds 0.0029 and by 1
        // otherwise; e.g. counts 4/10/2 with factors 0, 2.5, 0 give 4 + 25 + 2 = 31.0.
        total += ((coarse > 0.00290f) ? coarse : 1.0f) * this.coarse;
        total += ((medium > 0.00290f) ? medium : 1.0f) * this.medium;
        total += ((fine > 0.00290f) ? fine : 1.0f) * this.fine;
        return total;
    }

    /**
     * <p>
     * Returns a semi-quantitative abundance value for the occurrence.</p>
     *
     * @param abn The abundance scheme used for abundance determination
     * @return The semi-quantitative abundance string, if no count is assigned,
     * uses the data to find the current semi-quantative abundance.
     */

    public String getSubAbund(AbnScheme abn) {
        // Precedence: a stored class wins, otherwise the scheme's class for the total count (e.g.
        // total 12 gives abn.getAbr(12)), otherwise "+", which is also returned when counts exist
        // but no scheme is given.
        if (subjAbund.length() > 0) {
            return subjAbund;
        } else if (((getTotalCount() > 0) && abn != null)) {
            return abn.getAbr(getTotalCount());
        } else {
            return "+";
        }
    }

    public boolean isOutsideCount() {
        // True only when there is neither an abundance class nor any count; toOccString and
        // writeDEX then write "+".
        if (subjAbund.length() == 0 && getTotalCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCountingArtifact() {
        // Looks the taxon's category up by mnemonic and answers true when its name contains
        // ABUNDANCE or COUNT in any letter case. Without a database the answer is false, and any
        // exception, including one from a null taxon or a null category, is printed and also
        // yields false.
        try {
            String catMnem = this.taxonRef.getCatMnem();
            if (sbdb == null) {
                return false;
            }
            Category cat =  sbdb.getCategory(catMnem);
            if (cat.getName().toUpperCase().contains("ABUNDANCE") || cat.getName().toUpperCase().contains("COUNT")) {
                return true;
            } else {
                return false;
            }
        } catch(Exception ex) {
            System.out.println("Exception from getCategory: " + ex.getMessage());
            return false;
        }
    }
    /**
     * <p>
     * Returns the semi-quantitative abundance as a string entry (if not
     * empty.)</p>
     *
     * @return The abundance entry as a string or the empty string if none.
     */

    public String getSubAbund() {
        return subjAbund;
    }

    /**
     * <p>Returns the semi-quantitative abundance as a string entry (if
     * not empty.) If the occurrence is outside the count (i.e. it has
     * no abundance entry) returns the "+" string.</p>
     * @return The abundance entry as a string (possibly +) or the empty
     * string.
     */

    public String getSubAbund(boolean useOutsideTheCount) {
        // With useOutsideTheCount set and no class, returns "" when counts exist and "+" when
        // there are none; otherwise returns the stored class, possibly empty. increment and
        // incrementSubj use the "+" result to accept an occurrence with neither counts nor class.
        if (subjAbund.length() == 0 && useOutsideTheCount) {
            if (getTotalCount() > 0) {
                return "";
            } else {
                return "+";
            }
        } else {
            return subjAbund;
        }
    }

    public String getSplitCountString() {
        // Shows the medium count alone when coarse and fine are both zero, e.g. "12"; otherwise
        // all three as coarse/medium/fine, e.g. "3/12/0".
        if (getCoarse() == 0 && getFine() == 0) {
            return "" + getMedium();
        } else {
            return getCoarse() + "/" + getMedium() + "/" + getFine();
        }
    }

    public String getAllQualifiers() {
        // Builds a space-separated list in fixed order, e.g. reworked, caved and questionable give
        // "Rw Cv ?"; any identType other than 'P' is appended as its character.
        String qualifierString = "";
        if (reworked) {
            qualifierString += "Rw";
        }
        if (caved) {
            if (qualifierString.length() > 0) {
                qualifierString += " ";
            }
            qualifierString += "Cv";
        }
        if (identType != 'P') {
            if (qualifierString.length() > 0) {
                qualifierString += " ";
            }
            qualifierString += identType;
        }
        return qualifierString;
    }

    private static String getModifierConnectionExceptionString(String item) {
        return "Attempt to set TaxonOcc " + item
            + " when connected to database";
    }

    void setPreservation(String pres) throws SBException, SQLException {
        // Preservation, colour and comment may only be set while the database is absent or not
        // connected, i.e. on a workspace copy; connected records change through update instead.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("preservation"));
        }
        preservation = pres;
    }

    void setColour(String colour) throws SBException, SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("colour"));
        }
        this.colour = colour;
    }

    void setComment(String comment) throws SBException, SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("comment"));
        }
        this.comment = comment;
    }

    void setCaved(boolean caved, boolean override) {
        // override skips the connection check; without it sbdb must be non-null, and a connected
        // database raises IllegalStateException. setIdentType and setReworked follow the same
        // rule.
        if (!override && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set fss caving type in connected database");
        }
        this.caved = caved;
    }

    void setIdentType(char identType, boolean override) {
        if (!override && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set fss ident type in connected database");
        }
        this.identType = identType;
    }

    void setReworked(boolean reworked, boolean override) {
        if (!override && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set fss reworking type in connected database");
        }
        this.reworked = reworked;
    }

    void setSpecType(int specTypeID) {
        // No connection check and no database write; the new ID also becomes the key later UPDATE
        // statements use to find the row.
        specType = specTypeID;
    }

    /**
     * Sets the semi-quantitative abundance; null clears it.
     * Performs no checks and no database update.
     */

    void setSubjAbund(String abund) {
        subjAbund = (abund == null) ? "" : abund;
    }

    /**
     * Sets the medium count. Performs no checks and no database update.
     */

    void setMedium(int count) {
        medium = count;
    }

    void setTaxon(Taxon taxon) {
        taxonRef = taxon;
    }

    public void setSubjAbund(String abr,
                             boolean rw,
                             boolean cv,
                             boolean questionable) throws SBException {
        // Refused while connected, and sbdb must be non-null. The class is stored as given,
        // without the null and "+" mapping the builder applies, and the three flags can only be
        // switched on here, never off.
        if (sbdb.isConnected()) {
            throw new SBException(getModifierConnectionExceptionString("subj abund"));
        }
        this.subjAbund = abr;
        if (rw) {
            this.reworked = true;
        }
        if (cv) {
            this.caved = true;
        }

        if (questionable) {
            this.identType = '?';
        }
    }

    /**
     * Returns the taxon followed by the occurrence details: marker,
     * qualifiers (reworking, questionable, caving), abundance or counts
     * and species type.
     */

    @Override
    public String toString() {
        String s = "";
        if (taxonRef != null) {
            s += taxonRef.toString();
        }
        return s + toOccString();
    }

    /**
     * Returns the occurrence string without the taxon category
     */


    public String toStringNoCat() {
        String s = "";
        if (taxonRef != null) {
            s += taxonRef.toString(true, false, false);
        }
        return s + toOccString();
    }

    public String toAbnString() {
        // toOccString starts with ", " and, for non-negative counts, always holds at least "+" or
        // a count or class part, so dropping two characters turns e.g. ", Rw, 12" into "Rw, 12".
        String s = toOccString();
        return s.substring(2);
    }

    private String toOccString() {
        // Appends each part with a leading ", ": flags first, then "+" when outside the count,
        // else the class and counts, then the species type. Counts appear as a bare medium value
        // when unsplit, otherwise as labelled positive fractions, e.g. coarse 3 and fine 2 give ",
        // 3 coarse 2 fine".
        String s = "";
        if (marker) {
            s += ", Marker ";
        }
        if (reworked) {
            s += ", Rw";
        }
        if (identType == '?') {
            s += ", ?";
        }
        if (caved) {
            s += ", Caved";
        }

        if (isOutsideCount()) {
            s += ", +";
        } else {
            if ((subjAbund != null) && (subjAbund.length() > 0)) {
                s += ", " + subjAbund;
            }
            if (coarse == 0 && fine == 0) {
                if (medium != 0) {
                    s += ", " + medium;
                }
            } else {
                String splitString = "";
                if (coarse > 0) {
                    splitString += ", " + coarse + " coarse";
                }
                if (medium > 0) {
                    splitString += ((splitString.isEmpty()) ? ", " : " ") + medium + " medium";
                }
                if (fine > 0) {
                    splitString += ((splitString.isEmpty()) ? ", " : " ") + fine + " fine";
                }
                s += splitString;
            }
        }
        if (specType > 0) {
            // If the species type lookup throws SQLException the numeric ID is shown instead, e.g.
            // ", type 4", so the string is still produced.
            try {
                s += ", " + sbdb.getSpecType(specType);
            } catch (SQLException sqle) {
                s += ", type " + specType;
            }
        }
        return s;
    }

    public SBImage getImage() throws SQLException {
        // Returns the first image of a set already attached, without creating or loading one; null
        // when no set is attached.
        if (imageSet != null) {
            return imageSet.getImage(0);
        } else {
            return null;
        }
    }

    public void setDataChanged() {
        setChanged();
    }

    public boolean hasZipImage() throws SQLException {
        // Looks only at the first image's zip path; false when no set is attached.
        if (imageSet == null) {
            return false;
        }
        if (!imageSet.getImage(0).getZipPath().isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean hasImageSet() throws SQLException {
        // Unlike getImageSet, neither creates nor loads a set, so an occurrence with no attached
        // set reports false.
        if (imageSet == null) {
            return false;
        }
        if (imageSet.getSize() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the imageset associated with the occurrence,
     * creating and loading it if necesssary
     */

    public ImageSet getImageSet() throws SQLException {
        // A new set is loaded only when the database is connected; a workspace occurrence gets a
        // freshly constructed, unloaded set. Once created the same instance is returned to every
        // later caller.
        if (imageSet == null) {
            imageSet = new ImageSet(sbdb);
            if (sbdb != null && sbdb.isConnected()) {
                imageSet.load();
            }
        }
        return imageSet;
    }

    public void clearImageSet() {
        imageSet = null;
    }

    public ImageSet getImageSet(boolean load) throws SQLException {
        // With load false the current field is returned, possibly null, with no side effects; with
        // true this behaves as getImageSet().
        if (load) {
            return getImageSet();
        } else {
            return imageSet;
        }
    }

    /**
     * Convenience method: equivalent
     * to {@link #setImageSet( ImageSet, boolean)( ImageSet, false )}
     * @throws SQLException
     * @throws SBException
     */

    public void setImageSet(ImageSet set) throws SQLException, SBException {
        setImageSet(set, false);
    }

    /**
     * Stores the given imageset with the occurrence, replacing
     * existing associated imageset (if any.)
     * A set that has not been saved (ID 0) is rejected.
     * @param set the imageset to be associated with the occurrence
     * @param overwrite
     * @throws SQLException
     * @throws SBException
     */

    public void setImageSet(ImageSet set, boolean overwrite)
        throws SQLException, SBException {
        if (!overwrite) {
            // Loading first guarantees imageSet is non-null, so the ID comparison below does not
            // meet a null field.
            getImageSet();   // ensure it is loaded
        }

        // The set is replaced when clearing with null, when overwrite is true, or when its ID
        // differs from the current set's; an equal ID keeps the existing instance. Only the field
        // changes, with no database write.
        if (set == null || overwrite || imageSet.getID() != set.getID()) {
            if (set != null && set.getID() == 0) {
                throw new SBException("Attempt to set unsaved image set in TaxonOcc.setImageSet");
            }
            imageSet = set;
        }
    }

    /**
     * Reads every TAXONOCC row for the well, sample, analysis and species and returns the first
     * whose identification, status and species type match, testing these in Java so that null or
     * empty ident_type and status count as 'P' and 'I'. The builder marks the occurrence
     * questionable only for '?'.
     */
    static TaxonOcc load(SBdb sbdb,
                         int wellID,
                         int sampID,
                         int analyID,
                         Taxon taxon,
                         boolean reworked,
                         char identType,
                         int specType) throws SQLException, SBException {       
        TaxonOcc.Builder builder;
        builder = new Builder(sbdb, taxon, reworked, identType == '?', specType);
        String sql = "SELECT ident_type,status,spec_type_id,abund,coarse,medium,fine,caved,marker,preserv,colour,comments,image_set_id,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE ";
        sql += " well_id=" + wellID + " AND samp_id=" + sampID
                + " AND analy_id=" + analyID
                + " AND spec_id=" + taxon.getSpecID();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                String rowident_type = rs.getString("ident_type");
                if (rowident_type == null || rowident_type.length() == 0) {
                    rowident_type = "P";
                }
                String rowstatus = rs.getString("status");
                if (rowstatus == null || rowstatus.length() == 0) {
                    rowstatus = "I";
                }
                int rowSpecType = rs.getInt("spec_type_id");
                // E.g. reworked true, identType '?' and specType 0 match only a row with
                // ident_type '?', status 'R' and spec_type_id 0, a NULL spec_type_id reading as 0
                // through getInt.
                if (rowident_type.equals("" + identType)
                        && rowstatus.equals(reworked ? "R" : "I")
                        && rowSpecType == specType) {
                    builder.subjAbund(rs.getString("abund"));
                    builder.coarse(rs.getInt("coarse"));
                    builder.count(rs.getInt("medium"));
                    builder.fine(rs.getInt("fine"));
                    // caved is set only for the character 'C' and marker only for 'Y'; any other
                    // character reads as false.
                    builder.caved('C' == SB.getDBChar(rs, "caved"));
                    builder.marker('Y' == SB.getDBChar(rs, "marker"));
                    builder.preservation(rs.getString("preserv"));
                    builder.colour(rs.getString("colour"));
                    builder.comment(rs.getString("comments"));
                    TaxonOcc occ = builder.build();
                    // The image set is attached by its ID after build, on the built occurrence
                    // rather than through the builder.
                    int imageID = rs.getInt("image_set_id");
                    if (imageID > 0) {
                        occ.imageSet = new ImageSet(sbdb, imageID);
                    }
                    occ.audit = new Audit(rs);
                    return occ;
                }
            }
        }
        // Reached when no row matches, so callers must only ask for occurrences known to be
        // stored.
        throw new SBException("Cannot re-retrieve TaxonOcc entry for wellID=" + wellID
                + ", sampID=" + sampID + ", analyID=" + analyID
                + ", taxon=" + taxon.toString() + ", specID=" + taxon.getSpecID()
                + ", reworked=" + reworked + ", identType=" + identType
                + ", specType=" + specType);
    }

    /**
     * <p>Constructs a TaxonOcc instance.</p>
     *
     * @param stmt The statement used to store the resulting entry (null for
     * unknown )
     * @param wellID The ID of the membership well
     * @param sampID The ID of the membership sample
     * @param analyID The ID of the membership analysis record
     * @param specID The ID of the taxa referred to by the occurrence
     * @param reworked Is the occurrence reworked
     * @param identType The identification type
     * @param specType The species type string reference
     * @param subjAbund The semi-quantitative abundance
     * @param coarse The coarse count
     * @param medium The medium size fraction count
     * @param fine The fine size fraction count
     * @param caved Is the occurrence caved
     * @param marker Is the occurrence a marker species
     * @param preservation The preservation as a string
     * @param colour The colour as a string
     * @param comment The occurrence comment string
     *
     * @throws java.sql.SQLException Exception thrown on database error (when
     * the database is connected)
     * @throws SBException Exception thrown on error other than SQLException
     * @throws java.io.FileNotFoundException Exception thrown when an image file
     * cannot be located
     * @throws java.io.IOException Exception thrown when an IO error occurs on
     * storing occurrence image to database
     */

    public TaxonOcc(Statement stmt,
                    SBdb SB,
                    int wellID,
                    int sampID,
                    int analyID,
                    int specID,
                    boolean reworked,
                    char identType,
                    int specType, // extended species type
                    String subjAbund,
                    int coarse,
                    int medium,
                    int fine,
                    boolean caved,
                    boolean marker,
                    String preservation,
                    String colour,
                    String comment,
                    AbnScheme abnScheme) throws SQLException, SBException, FileNotFoundException, IOException {
        // Fills the fields from the arguments and then inserts the row at once through store, so
        // constructing an occurrence writes to the database and fails with the same checks store
        // applies.
        sbdb = SB;
        this.reworked = reworked;
        // A zero identType keeps the default 'P'; any other character is kept as given.
        if (identType != 0) {
            this.identType = identType;
        }
        this.specType = specType;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        // The class is kept only when there are no counts and it is not "+", since outside the
        // count is represented by an empty class.
        if ((coarse + medium + fine == 0) && subjAbund != null && !subjAbund.equals("+")) {
            this.subjAbund = subjAbund;
        }
        this.caved = caved;
        this.marker = marker;
        // Null text leaves the empty-string defaults, so these three fields are non-null after
        // construction.
        if (preservation != null) {
            this.preservation = preservation;
        }
        if (colour != null) {
            this.colour = colour;
        }
        if (comment != null) {
            this.comment = comment;
        }

        // specID is passed explicitly because this constructor never sets taxonRef, so store
        // cannot take the ID from the taxon.
        store(stmt, wellID, sampID, analyID, abnScheme, specID);
    }

    /**
     * <p>Creates a copy of the given workspace TaxonOcc entry and stores
     * it to the given database.</p>
     *
     * @param db Database to which the copy is stored
     * @param wellID The well identifier
     * @param sampID The sample identifier
     * @param analyID The analysis identifier
     * @param wsOcc The taxon occurrence entry in the workspace
     * @param specType The species type (as ID referring the species type
     * table)
     * @param abnScheme The abundance scheme
     * @throws SBException
     * @throws SQLException
     * @throws FileNotFoundException
     * @throws IOException
     * @return The stored database occurrence
     */

    static TaxonOcc copyToDatabase(SBdb db,
                                   int wellID, int sampID, int analyID,
                                   TaxonOcc wsOcc,
                                   int specType,
                                   AbnScheme abnScheme) throws SBException, SQLException, FileNotFoundException, IOException {
        // Copies a workspace occurrence into the connected database: the copy is built against the
        // database taxon reached through the workspace taxon's link, with the given species type
        // ID and an audit translated between the two databases, and is then inserted.
        assert (db.isConnected() && !wsOcc.sbdb.isConnected());
        // A workspace taxon without a database link cannot be keyed in the table, so the copy is
        // refused.
        if (wsOcc.getTaxon().getLink() == null) {
            throw new SBException("Attempt to create taxonocc in database with no valid taxon reference: " + wsOcc.getTaxon() + "," + sampID);
        }

        TaxonOcc.Builder builder = Builder.copyOf(wsOcc, db, wsOcc.getTaxon().getLink());
        builder.specType = specType;
        builder.audit = new Audit(db, wsOcc.sbdb, builder.audit);
        TaxonOcc dbOcc = builder.build();

        // getImageSet on the workspace occurrence creates an unloaded set if none existed; only a
        // set with at least one image is copied, as a new set constructed for the database from
        // the workspace set.
        if (wsOcc.getImageSet() != null && wsOcc.getImageSet().getSize() > 0) {
            dbOcc.imageSet = new ImageSet(db, wsOcc.getImageSet());
        }

        // store gets no statement, so it opens and closes its own; the returned object is the
        // stored database occurrence, not wsOcc.
        dbOcc.store(null, wellID, sampID, analyID, abnScheme);
        return dbOcc;
    }

    static TaxonOcc copyToWorkspace(SBdb ws, Statement dbStmt, TaxonOcc dbOcc) throws SBException, SQLException {
        // Copies a database occurrence into the workspace: the taxon is filled into the workspace
        // first, a positive species type is re-resolved there by its name through getAddSpecType,
        // and the audit is translated.
        assert(!ws.isConnected() && dbOcc.sbdb.isConnected());

        Taxon wsTaxon = ws.fillTaxon(dbOcc.sbdb, dbStmt, dbOcc.taxonRef);
        Builder builder = Builder.copyOf(dbOcc, ws, wsTaxon);
        if (dbOcc.specType > 0) {
            builder.specType = ws.getAddSpecType(dbOcc.getSpecTypeString());
        }

        builder.audit.fillWorkspace(dbOcc.sbdb, ws);

        TaxonOcc wsOcc = builder.build();

        // dbOcc.getImageSet() loads the set from the connected database if none is attached; only
        // a stored set (ID above zero) is copied, and an IOException is rethrown as SBException.
        if (dbOcc.getImageSet() != null && dbOcc.getImageSet().getID() > 0) {
            try {
                wsOcc.imageSet = new ImageSet(ws, dbOcc.imageSet);
            } catch (IOException ioe) {
                throw new SBException("Unexpected IO Exception in workspace", ioe);
            }
        }

        // Remembers the database partner so getDbStatus and dbStatusString can report on it.
        wsOcc.link = dbOcc;
        return wsOcc;
    }

    /**
     * Reads one occurrence element: SpeciesID is required and must be integer text, the reworked,
     * questionable and species type values go to the builder constructor, and every other child is
     * optional. A SpeciesType name is turned into an ID through getAddSpecType.
     */
    static TaxonOcc parse(SBdb db, Element xml, ZipFile zip) throws SBException, SQLException {
        String strg = xml.getChildTextNormalize("SpeciesID");
        if (strg == null) {
            throw new SBException("ID null in XML - invalid");
        }
        int specID = Integer.parseInt(strg);
        Taxon taxonRef = db.getTaxon(specID);
        boolean reworked = false;
        char identType = 'P';
        int specType = 0;
        // Boolean.parseBoolean treats only "true", in any letter case, as true, so other text
        // leaves the default.
        if ((strg = xml.getChildTextNormalize("Reworked")) != null) {
            if (Boolean.parseBoolean(strg)) {
                reworked = true;
            }
        }
        if ((strg = xml.getChildTextNormalize("Questionable")) != null) {
            if (Boolean.parseBoolean(strg)) {
                identType = '?';
            }
        }
        if ((strg = xml.getChildTextNormalize("SpeciesType")) != null) {
            specType = db.getAddSpecType(strg);
        }

        TaxonOcc.Builder builder = new Builder(db, taxonRef, reworked, identType == '?', specType);
        if ((strg = xml.getChildTextNormalize("Caved")) != null) {
            builder.caved(Boolean.parseBoolean(strg));
        }
        if ((strg = xml.getChildTextNormalize("Marker")) != null) {
            builder.marker(Boolean.parseBoolean(strg));
        }
        // Abundance is read before SpeciesCount so that an element carrying both is rejected; a
        // "+" abundance becomes an empty class in the builder and so does not conflict.
        if ((strg = xml.getChildTextNormalize("Abundance")) != null) {
            builder.subjAbund(strg);
        }
        if ((strg = xml.getChildTextNormalize("SpeciesCount")) != null) {
            if (builder.getSubAbund().isEmpty()) {
                builder.count(Integer.parseInt(strg));
            } else {
                throw new SBException("Both Species Count and Semi-quantitative data found");
            }
        }
        // Coarse and fine counts are not checked against the abundance; build clears the class
        // when any count is positive.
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
        TaxonOcc occ = builder.build();

        /* add any images */

        Iterator it = xml.getDescendants(new ElementFilter("Image"));
        // Each Image descendant, at any depth, is inserted in document order at indexes 0, 1, 2
        // and so on; the first one creates the set through getImageSet, which loads it when the
        // database is connected.
        int imageIndex = 0;

        while (it.hasNext()) {
            if (occ.imageSet == null) {
                occ.getImageSet();
            }
            occ.imageSet.insert(imageIndex++, new SBImage(db, (Element) it.next(), zip));
        }

        return occ;
    }

    void delete(int wellID, int sampID, int analyID) throws SQLException, SBException {
        // A null connection object is reported as SBException before any SQL is built.
        if (sbdb.getDatabase() == null) {
            throw new SBException("Attempt to delete fss with null database");
        }

        String sqlcontent = "FROM " + sbdb.DBTableName("TAXONOCC")
                + " WHERE well_id="
                + wellID + " AND samp_id="
                + sampID + " AND analy_id="
                + analyID + " AND spec_id="
                + getSpecID() + " AND spec_type_id=" + specType + " AND ";

        // The WHERE clause accepts NULL or a single space as equal to 'P' for ident_type and to
        // 'I' for status, so rows written in either form are found.
        if (identType == '?') {
            sqlcontent += "ident_type='?'";
        } else {
            sqlcontent += "(ident_type is null OR ident_type=' ' OR ident_type='P')";
        }
        sqlcontent += " AND ";
        if (!reworked) {
            sqlcontent += "(status is null OR status=' ' OR status='I')";
        } else {
            sqlcontent += "status='R'";
        }

        // The image set ID is read before the DELETE because the row holding it is gone
        // afterwards; the same WHERE text serves both statements.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT image_set_id " + sqlcontent;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int imageSetID = -1;
            if (rs.next()) {
                imageSetID = rs.getInt("image_set_id");
            }

            sql = "DELETE " + sqlcontent;

            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            // A linked set is deleted with its type check for the well, marked unstored on this
            // object and counted off the taxon; this happens before the row-count check below.
            if (imageSetID > 0) {
                ImageSet.deleteWithTypeCheck(sbdb, imageSetID, wellID);
                imageSet.unstore();
                taxonRef.decrementImageSetCount();
            }

            if (nRows != 1) {
                throw new SBException("Failed to delete occurrence: " + this);
            }
        }
    }

    /**
     * Convenience overload that takes the species ID from the taxon, so taxonRef must be set.
     */
    final void store(Statement stmt,
                     int wellID, int iSampID, int analyID,
                     AbnScheme abnScheme) throws SQLException, SBException {
        store(stmt, wellID, iSampID, analyID, abnScheme, getSpecID());
    }

    final void store(Statement stmt,
                     int wellID, int iSampID, int analyID,
                     AbnScheme abnScheme,
                     int specID) throws SQLException, SBException {
        // A species ID that differs from the taxon's is refused when a taxon is set; sample and
        // analysis IDs must be non-zero.
        if (taxonRef != null && this.getSpecID() != specID) {
            throw new SBException("Attempt to store TaxonOcc with incorrect specID");
        }
        if (iSampID == 0) {
            throw new SBException("Attempt to store TAXONOCC entry with null sampleID, specID=" + getSpecID()
                    + ",taxon=" + taxonRef + ",analy_id=" + analyID);
        }
        if (analyID == 0) {
            throw new SBException("Analyst header blank while attempting to store occurrence for suite : " + analyID);
        }

        // A class not found in the scheme (negative getIndex) is refused, as is any class when no
        // scheme is given; occurrences with only counts need no scheme.
        if ((subjAbund != null && subjAbund.length() > 0)) {
            if (abnScheme == null) {
                throw new SBException("Cannot store occurrence entry with no abundance scheme specified for suite. Abundance entry is: " + subjAbund);
            } else {
                if (abnScheme.getIndex(subjAbund) < 0) {
                    throw new SBException("Cannot store occurrence entry with semi-quantitative abundance: "
                            + subjAbund + " not in scheme: " + abnScheme);
                }
            }
        }

        // Optional columns are added only when they carry a value, and the VALUES list below
        // appends the matching values in exactly the same order, so any change to one list must be
        // mirrored in the other. Zero counts, empty text and unset flags are left out.
        String sql = "INSERT INTO " + sbdb.DBTableName("TAXONOCC")
                + " (well_id,samp_id,analy_id,spec_id,status,ident_type,spec_type_id";
        if (subjAbund != null && subjAbund.length() > 0) {
            sql += ",abund";
        }
        if (medium > 0) {
            sql += ",medium";
        }
        if (caved) {
            sql += ",caved";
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
        if ((preservation != null) && (preservation.length() > 0)) {
            sql += ",preserv";
        }
        if ((colour != null) && (colour.length() > 0)) {
            sql += ",colour";
        }
        if ((comment != null) && (comment.length() > 0)) {
            sql += ",comments";
        }
        if ((imageSet != null) && (imageSet.getID() > 0)) {
            sql += ",image_set_id";
        }
        // The audit columns always come last, matched by audit.sqlInsert at the end of the VALUES
        // list.
        sql += "," + Audit.sqlFieldString();
        // status is 'R' for reworked or 'I' otherwise and identType is written as its character;
        // e.g. a questionable, in-situ occurrence of type 0 gets the values 'I', '?', 0 after its
        // four IDs.
        sql += ") VALUES (" + wellID + "," + iSampID + ","
                + analyID + "," + specID + ",'" + (reworked ? "R" : "I")
                + "','" + identType + "'," + specType;

        if (subjAbund != null && subjAbund.length() > 0) {
            // Text values go through SB.DBString before being placed in the statement.
            sql += "," + SB.DBString(subjAbund);
        }

        if (medium > 0) {
            sql += "," + medium;
        }
        if (caved) {
            sql += ",'C'";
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
        if (imageSet != null && imageSet.getID() > 0) {
            sql += "," + imageSet.getID();
        }
        sql += "," + audit.sqlInsert(sbdb, stmt) + ")";

        // Without a caller statement a temporary one is created and closed in finally; a caller's
        // statement is left open.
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
        // STORED is set only after executeUpdate returned without an exception.
        status = STORED;
    }

    /**
     * Updates the occurrence data in the database.<br>
     * The image set, if given, is stored before the occurrence is updated.
     * @throws SQLException Exception thrown on database exception
     * @throws SBException Exception thrown on error other than
     * SQLException e.g. null field
     * @throws java.io.FileNotFoundException Exception thrown on
     * inability to locate
     * an image file
     * @throws java.io.IOException Exception thrown on IO error
     * when storing species images to database
     */

    void update(int wellID, int analyID, boolean reworked, boolean questionable,
            int specType, boolean caved, boolean marker, int coarse, int medium,
            int fine, String abund, String preserv, String colour, String comment,
            ImageSet imageSet, int sampID) throws SQLException, SBException, FileNotFoundException, IOException {
        // Rewrites every column from the arguments, not the fields. The WHERE clause uses the
        // current key fields because the SET part may change identType, reworked and specType, and
        // the fields are replaced only after exactly one row was updated.
        if (sbdb == null) {
            throw new SBException("Attempt to update TaxonOcc record with null database");
        }
        if (sampID == 0) {
            throw new SBException("Attempt to update TaxonOcc record with null sampID: " + this);
        }
        if (taxonRef == null) {
            throw new SBException("Attempt to update TaxonOcc record with null taxon ref");
        }
        // An empty class becomes SQL null, and any positive count clears it, so a row never holds
        // both; e.g. medium 5 with class A writes abund=null.
        if (abund != null && abund.length() == 0) {
            abund = null;
        }
        if (coarse + medium + fine > 0) {
            abund = null;
        }

        Audit tempAudit = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
            // Questionable maps to '?', otherwise 'P'; reworked to 'R', otherwise 'I'; an unset
            // marker is written as NULL but an uncaved flag as an empty string.
            sql += " ident_type=" + (questionable ? "'?'" : "'P'");
            sql += ",status=" + (reworked ? "'R'" : "'I'");
            sql += ",marker=" + (marker ? "'Y'" : "NULL");
            sql += ",spec_type_id=" + specType;
            sql += ",caved=" + (caved ? "'C'" : "''");
            sql += ",coarse=" + coarse;
            sql += ",medium=" + medium;
            sql += ",fine=" + fine;
            sql += ",abund=" + (abund == null ? "null" : SB.DBString(abund));

            // These are allowed to be null
            sql += ",preserv=" + SB.DBString(preserv);
            sql += ",colour=" + SB.DBString(colour);
            sql += ",comments=" + SB.DBString(comment);

            // The set is stored before its clause is built so that a new set has an ID; an absent
            // or unsaved set writes image_set_id NULL.
            if (imageSet != null) {
                imageSet.store();
            }

            sql += ",image_set_id=" + (imageSet == null || imageSet.getID() == 0 ? "NULL" : imageSet.getID());
            sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);

            /* match the original attributes set to update occurrence */

            sql += " WHERE well_id=" + wellID + " AND samp_id="
                    + sampID + " AND analy_id=" + analyID + " AND spec_id=" + this.getSpecID()
                    + " AND ident_type='" + identType + "'" + " AND status='" + (this.reworked ? 'R' : 'I') + "'"
                    + " AND spec_type_id=" + this.specType;

            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRows != 1) {
                throw new SBException("Failed to update occurrence: " + this);
            }
        }
        // Local state changes only here, after the row-count check, and mirrors what was written.
        identType = questionable ? '?' : 'P';
        this.reworked = reworked;
        this.specType = specType;
        this.caved = caved;
        this.marker = marker;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        if (coarse + medium + fine == 0) {
            subjAbund = (abund == null) ? "" : abund;
        } else {
            subjAbund = "";
        }
        preservation = preserv;
        this.colour = colour;
        this.comment = comment;
        this.imageSet = imageSet;
        audit = tempAudit;
    }
    
    public void updateImageSet(int wellID, int analyID, int sampID) throws SQLException, SBException, IOException {
        // Stores the current set and links the row to it, or to NULL; only the image_set_id column
        // is written, and the audit copy is not stamped into the statement.
        if (imageSet != null) {
            imageSet.store();
        }
        // An empty set is detached after storing, so the row gets NULL instead of the ID of a set
        // with no images.
        if (this.imageSet != null && this.imageSet.getSize() == 0) {
        	this.imageSet = null;
        }

        Audit tempAudit = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET image_set_id="
                    + (imageSet == null || imageSet.getID() == 0 ? "NULL" : imageSet.getID()) + " WHERE well_id=" + wellID 
                    + " AND samp_id=" + sampID + " AND analy_id=" + analyID + " AND spec_id=" + this.getSpecID()
                    + " AND ident_type='" + identType + "'" + " AND status='" + (this.reworked ? 'R' : 'I') + "'"
                    + " AND spec_type_id=" + this.specType;

            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRows != 1) {
                throw new SBException("Failed to update occurrence: " + this);
            }
        }
        audit = tempAudit;
    }


    /**
     * Increments the occurrence data in the database.
     * This method encapsulates the incrementing/decrementing of
     * discrete numeric abundance fields and the semi-quantitative
     * subjective abundance based on the boolean parameter <tt>quant</tt>.
     * @param wellID the well identifier
     * @param sampID the sample identifier
     * @param smpdtl the sample with analysis information in which
     * the occurrence belongs
     * @param field the field to update (only applicable when
     * <code>quant</code> parameter is true
     * @param incr The value (+1 or -1) by which the field is to be
     * incremented
     * @param quant Is the field to be operated on a discrete count
     * field (otherwise the semi-quantitative abundance is changed)
     * @throws SBException Exception thrown on inability to locate
     * occurrence in the database (occurrence must exist in database).
     * An exception is also thrown if a negative value is about
     * to be set for a field.
     * @throws SQLException  Exception thrown on an error when
     * performing the database update
     */

    void increment(int wellID, int sampID, Smpdtl smpdtl, int field, int incr, boolean quant)
            throws SBException, SQLException {
        Audit tempAudit = new Audit(audit);
        // Both branches build one UPDATE for the row keyed by well, sample, the analysis of
        // smpdtl, species, status, ident_type and species type, stamping a copy of the audit.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
                if (quant) {
                    boolean hasAbund = false; // true if the abundance field should be cleared (because a discrete count has been entered)
                    int fieldValue;

                    // The SQL value and the later field change both start from the value before
                    // the change; e.g. coarse 2 with incr -1 writes coarse=1, while coarse 0 with
                    // incr -1 fails the zero check below.
                    switch (field) {
                    case TaxonOcc.COARSE_FIELD:
                        fieldValue = coarse;
                        sql += "coarse=" + (coarse + incr);
                        if (coarse + incr > 0) {
                            hasAbund = true;
                        }
                        break;
                    case TaxonOcc.FINE_FIELD:
                        fieldValue = fine;
                        sql += "fine=" + (fine + incr);
                        if (fine + incr > 0) {
                            hasAbund = true;
                        }
                        break;
                    default:
                        fieldValue = medium;
                        sql += "medium=" + (medium + incr);
                        if (medium + incr > 0) {
                            hasAbund = true;
                        }
                        break;
                    }

                    // The check comes after the SQL text is built but before it runs, so a refused
                    // decrement leaves both the row and the fields unchanged.
                    if (fieldValue + incr < 0) {
                        throw new SBException("Cannot decrement TAXONOCC entry to below zero: "
                                + " specID=" + getSpecID() + ",taxon=" + taxonRef
                                + ",analyst=" + smpdtl.getAnalyst() + ",discipline="
                                + smpdtl.getDiscID());
                    }

                    // Clears abund in the same statement so that positive counts and a class never
                    // coexist in the row.
                    if (hasAbund) {
                        sql += ",abund=NULL";
                    }
                    sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);
                    sql += " WHERE well_id=" + wellID + " AND samp_id="
                            + sampID + " AND analy_id=" + smpdtl.getAnalyID()
                            + " AND spec_id=" + getSpecID()
                            + " AND status='" + (reworked ? 'R' : 'I') + "'"
                            + " AND ident_type='" + identType + "'"
                            + " AND spec_type_id=" + specType;

                    int rowCount;
                    if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                        throw new SBException("Cannot increment TAXONOCC entry: "
                                + "rowCount=" + rowCount + " specID=" + getSpecID() + ",taxon=" + taxonRef
                                + ",analyst=" + smpdtl.getAnalyst() + ",discipline="
                                + smpdtl.getDiscID());
                    } else {
                        // Fields change only after exactly one row was updated, using the same
                        // field selection as the SQL.
                        switch (field) {
                        case TaxonOcc.COARSE_FIELD:
                            coarse += incr;
                            break;
                        case TaxonOcc.FINE_FIELD:
                            fine += incr;
                            break;
                        default:
                            medium += incr;
                            break;
                        }

                        if (hasAbund) {
                            subjAbund = "";
                        }
                    }
                } else {
                    // semi-quantitative
                    AbnScheme sch = sbdb.getAbnScheme(smpdtl.getHeader().getAbnSchID(), false);
                    // Switching to semi-quantitative drops any counts: the fields are zeroed at
                    // once, and the SQL ends with a comma so the abund clause follows directly.
                    if (this.getTotalCount() > 0) {
                        coarse = 0;
                        sql += "coarse=" + coarse;
                        medium = 0;
                        sql += ",medium=" + medium;
                        fine = 0;
                        sql += ",fine=" + fine + ",";
                    }
                    // With counts just cleared and no class, getSubAbund(true) is "+", so the
                    // missing class is accepted; a class not in the scheme is refused. With four
                    // classes: index 3 cannot be incremented, index 1 incremented becomes entry 2,
                    // index 0 or below decremented becomes "+", and index -1 incremented becomes
                    // entry 0.
                    int index = sch.getIndex(subjAbund);
                    if (!getSubAbund(true).equals("+") && (index < 0)) {
                        throw new SBException("Incrementing semi-quant abundance: class abr not recognised");
                    }
                    boolean incrementing = incr > 0;
                    if (index == sch.getNClasses() - 1 && incrementing) {
                        throw new SBException("Attempt to increment max semi-quant abn");
                    } else if (index <= 0 && (!incrementing)) {
                        subjAbund = "+";
                    } else {
                        subjAbund = sch.getEntry(incrementing ? index + 1 : index - 1);
                    }
                    sql += "abund=" + SB.DBString(subjAbund);
                    sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);

                    sql += " WHERE well_id=" + wellID + " AND samp_id="
                            + sampID + " AND analy_id=" + smpdtl.getAnalyID()
                            + " AND spec_id=" + getSpecID()
                            + " AND status='" + (reworked ? 'R' : 'I') + "'"
                            + " AND ident_type='" + identType + "'"
                            + " AND spec_type_id=" + specType;

                    int rowCount;
                    if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                        throw new SBException("Cannot increment TAXONOCC entry: "
                                + "rowCount=" + rowCount + " specID=" + getSpecID() +
                                ",taxon=" + taxonRef
                                + ",analyst=" + smpdtl.getAnalyst() + ",discipline="
                                + smpdtl.getDiscID());
                    }
                }
                // In the semi-quantitative branch an update that did not hit exactly one row has
                // already thrown, so the audit and status change only after a successful statement
                // in either branch.
                audit = tempAudit; /* now official */
                status = STORED;
        }
    }

    /**
     * Makes the same count change as the quantitative branch of increment, but takes the analysis
     * ID directly, leaves the audit field and status untouched afterwards, and reports only the
     * taxon in its errors.
     */
    void incrementNumeric(int field, int incr, int wellID, int sampID, int analyID) throws SQLException, SBException {
        Audit tempAudit = new Audit(audit);
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
                boolean hasAbund = false; // true if the abundance field should be cleared (because a discrete count has been entered)
                int fieldValue;

                switch (field) {
                case TaxonOcc.COARSE_FIELD:
                    fieldValue = coarse;
                    sql += "coarse=" + (coarse + incr);
                    if (coarse + incr > 0) {
                        hasAbund = true;
                    }
                    break;
                case TaxonOcc.FINE_FIELD:
                    fieldValue = fine;
                    sql += "fine=" + (fine + incr);
                    if (fine + incr > 0) {
                        hasAbund = true;
                    }
                    break;
                default:
                    fieldValue = medium;
                    sql += "medium=" + (medium + incr);
                    if (medium + incr > 0) {
                        hasAbund = true;
                    }
                    break;
                }

                if (fieldValue + incr < 0) {
                    throw new SBException("Cannot decrement TAXONOCC entry to below zero: "
                            + "taxon=" + taxonRef);
                }

                if (hasAbund) {
                    sql += ",abund=NULL";
                }
                sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);
                sql += " WHERE well_id=" + wellID + " AND samp_id="
                        + sampID + " AND analy_id=" + analyID
                        + " AND spec_id=" + getSpecID()
                        + " AND status='" + (reworked ? 'R' : 'I') + "'"
                        + " AND ident_type='" + identType + "'"
                        + " AND spec_type_id=" + specType;

                int rowCount;
                if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                    throw new SBException("Cannot increment TAXONOCC entry: "
                            + "rowCount=" + rowCount + ", taxon=" + taxonRef);
                } else {
                    switch (field) {
                    case TaxonOcc.COARSE_FIELD:
                        coarse += incr;
                        break;
                    case TaxonOcc.FINE_FIELD:
                        fine += incr;
                        break;
                    default:
                        medium += incr;
                        break;
                    }

                    if (hasAbund) {
                        subjAbund = "";
                    }
                }
        }
    }

    void incrementSubj(boolean incr, int wellID, int sampID, int analyID, int abnSchID) throws SBException, SQLException {
        // Decrementing an occurrence with no class does nothing and touches no row.
        if (!incr && subjAbund.isEmpty()) {
            return;
        }
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET ";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit tempAudit = new Audit(audit);
            AbnScheme sch = sbdb.getAbnScheme(abnSchID, false);
            // Any counts are dropped first, in the fields and in the SQL, as the occurrence
            // becomes semi-quantitative.
            if (this.getTotalCount() > 0) {
                coarse = 0;
                sql += "coarse=" + coarse;
                medium = 0;
                sql += ",medium=" + medium;
                fine = 0;
                sql += ",fine=" + fine + ",";
            }
            int index = sch.getIndex(subjAbund);
            if (!getSubAbund(true).equals("+") && (index < 0)) {
                throw new SBException("Incrementing semi-quant abundance: class abr not recognised");
            }
            // With three classes: index 2 incremented throws, index 0 decremented clears the class
            // and writes abund NULL (where increment writes "+"), index 1 decremented becomes
            // entry 0, and index -1 incremented becomes entry 0.
            if (index == sch.getNClasses() - 1 && incr) {
                throw new SBException("Attempt to increment max semi-quant abn");
            } else if (index == 0 && (!incr)) {
                subjAbund = "";
            } else {
                subjAbund = sch.getEntry(incr ? index + 1 : index - 1);
            }
            sql += "abund=" + (subjAbund.isEmpty() ? "NULL" : SB.DBString(subjAbund));
            sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);
            sql += " WHERE well_id=" + wellID + " AND samp_id="
                    + sampID + " AND analy_id=" + analyID
                    + " AND spec_id=" + getSpecID()
                    + " AND status='" + (reworked ? 'R' : 'I') + "'"
                    + " AND ident_type='" + identType + "'"
                    + " AND spec_type_id=" + specType;

            int rowCount;
            if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                throw new SBException("Cannot increment TAXONOCC entry: "
                        + "rowCount=" + rowCount + ", taxon=" + taxonRef);
            }
        }
    }


    void setSubjAbund(int wellID, Smpdtl smpdtl, String abr) throws SBException, SQLException {
        // Writes a new class for the occurrence in the given sample analysis; the sample must have
        // an ID and the occurrence no counts, and the class is not checked against a scheme here.
        if (smpdtl.getSample().getSampID() == 0) {
            throw new SBException("Attempt to store TAXONOCC entry with null sampleID, specID=" + getSpecTypeString()
                    + ",taxon=" + taxonRef + ",analyst=" + smpdtl.getAnalyst() + ",discipline=" + smpdtl.getDiscID());
        }

        if (getTotalCount() > 0) {
            throw new SBException("Attempt to set Subj Abundance when counts > 0");
        }

        Audit tempAudit = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET abund=" + SB.DBString(abr);
            sql += "," + tempAudit.sqlUpdate(sbdb, stmt, false);
            sql += " WHERE well_id=" + wellID + " AND samp_id="
                    + smpdtl.getSample().getSampID() + " AND analy_id=" + smpdtl.getAnalyID()
                    + " AND spec_id=" + getSpecID()
                    + " AND status='" + (reworked ? 'R' : 'I') + "'"
                    + " AND ident_type='" + identType + "'"
                    + " AND spec_type_id=" + specType;

            int rowCount;
            if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                throw new SBException("Cannot set TAXONOCC entry: "
                        + "rowCount=" + rowCount + " specID=" + getSpecID()
                        + ",taxon=" + taxonRef + ",analyst=" + smpdtl.getAnalyst()
                        + ",discipline=" + smpdtl.getDiscID());
            }

            // from here on this must have had a successful update effected
            subjAbund = abr;
            audit = tempAudit;
            status = STORED;
        }
    }

    /**
     * Combines rhs into this occurrence in memory only, with no database write; both must share
     * reworked status, identification type and species type, after which flags are OR-ed and
     * counts summed.
     */
    void merge(TaxonOcc rhs, AbnScheme abn) throws SBException {
        if (reworked != rhs.reworked) {
            throw new SBException("Attempt to merge reworked & non-reworked occurrences: " + this.toString());
        }
        if (identType != rhs.identType) {
            throw new SBException("Attempt to merge questionable/non-questionable occurrences: " + this.toString());
        }
        if (specType != rhs.specType) {
            throw new SBException("Attempt to merge different species types: " + this.toString());
        }
        if (rhs.caved) {
            caved = true;
        }
        if (rhs.marker) {
            marker = true;
        }
        medium += rhs.medium;
        coarse += rhs.coarse;
        fine += rhs.fine;
        // Without a scheme the classes stay as they are. With one, differing classes combine: if
        // both are known their lower bounds are added and mapped back, e.g. bounds 5 and 10 give
        // abn.getAbr(15); if only rhs's is known it replaces this one; an empty class here takes
        // rhs's.
        if (abn != null) {
            if (subjAbund == null) {
                subjAbund = "";
            }
            // rhs is normalised too, so merge can change rhs's class from null to empty.
            if (rhs.subjAbund == null) {
                rhs.subjAbund = "";
            }

            if (!subjAbund.toString().equalsIgnoreCase(rhs.subjAbund.toString())) {
                if (subjAbund.length() > 0) {
                    if (rhs.subjAbund.length() > 0) {
                        if (abn == null) {
                            if (this.medium == 0) {
                                throw new SBException("Attempt to merge semi-quantitative occurrences with no abundance scheme specified for: " + this.toString());
                            }
                        } else {
                            int abnIndex1 = abn.getIndex(subjAbund.toString());
                            int abnIndex2 = abn.getIndex(rhs.subjAbund.toString());
                            if (abnIndex1 >= 0 && abnIndex2 >= 0) {
                                int tempCount = abn.getLowBound(abnIndex1)
                                        + abn.getLowBound(abnIndex2);
                                subjAbund = abn.getAbr(tempCount);
                            } else if (abnIndex2 >= 0) { /* replace semi-quant */

                                subjAbund = rhs.subjAbund;
                            }
                        }
                    }
                } else {
                    subjAbund = rhs.subjAbund;
                }
            }
        }
        // Summed counts take precedence over any combined class, keeping the counts-or-class rule.
        if (medium + coarse + fine > 0) {
            subjAbund = "";
        }
        // Text fields are joined with a space, e.g. "good" and "worn" give "good worn"; when this
        // side is empty rhs's value is taken as is.
        if ((preservation != null) && (preservation.length() > 0)) {
            preservation = preservation + ' ' + rhs.preservation;
        } else {
            preservation = rhs.preservation;
        }
        if ((colour != null) && (colour.length() > 0)) {
            colour = colour + ' ' + rhs.colour;
        } else {
            colour = rhs.colour;
        }
        if ((comment != null) && (comment.length() > 0)) {
            comment = comment + ' ' + rhs.comment;
        } else {
            comment = rhs.comment;
        }
    }

    void setMoved(Audit tempAudit) {
        // Copies the modified, modifier, updated and updater values from tempAudit; the rest of
        // the current audit stays as it was.
        audit.modified = tempAudit.modified;
        audit.modifier = tempAudit.modifier;
        audit.updated = tempAudit.updated;
        audit.updater = tempAudit.updater;
    }

    void deleteImageSet(int wellID, int sampID, int analyID) throws SQLException, SBException {
        // Unlinks the set from the row by setting image_set_id to null; this statement leaves the
        // set's own rows in place, and the field is cleared only after exactly one row was
        // updated.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC")
                        + " SET image_set_id=null"
                        + " WHERE well_id=" + wellID + " AND samp_id="
                        + sampID + " AND analy_id=" + analyID
                        + " AND spec_id=" + getSpecID()
                        + " AND status='" + (reworked ? 'R' : 'I') + "'"
                        + " AND ident_type='" + identType + "'"
                        + " AND spec_type_id=" + specType;

                int rowCount;
                if ((rowCount = stmt.executeUpdate(sbdb.modQuery(sql))) != 1) {
                    throw new SBException("Cannot set TAXONOCC entry: "
                            + "rowCount=" + rowCount + " specID=" + getSpecID()
                            + ",taxon=" + taxonRef + ",analyID=" + analyID);
                }
                imageSet = null;
        }
    }

    /**
     * Reads every TAXONOCC row in one query and inserts each as a STORED occurrence into its
     * sample analysis, returning how many were inserted. A missing taxon aborts the load with
     * SBException, while a missing sample, a missing analysis or a failed insert is printed and
     * that row skipped.
     */
    public static int loadAll(SBdb SB, TaxaMap taxa) throws SQLException, SBException {
        int nFss = 0;
        String sql = "SELECT well_id,samp_id,analy_id,spec_id,status,ident_type,spec_type_id,abund,medium,"
                + "coarse,fine,caved,marker,preserv,colour,comments,image_set_id," + Audit.sqlFieldString();

        sql += " FROM " + SB.DBTableName("TAXONOCC");
        sql = SB.modQuery(sql);

        try (Statement stmt = SB.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sql);           
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                int specID = rs.getInt("spec_id");
                
                Taxon taxonRef = SB.getTaxon(specID);
                if (taxonRef == null) {
                    throw new SBException("Taxon not found when loading TaxonOccs: " + specID);
                }
                String strg = rs.getString("status");
                boolean reworked = false;
                // Only 'R', in any letter case, means reworked; NULL, blank or 'I' mean in situ.
                if (strg != null && (strg.compareToIgnoreCase("R") == 0)) {
                    reworked = true;
                }
                String identStrg = rs.getString("ident_type");
                // Null or blank ident_type becomes 'P'. Any other value is taken by its first
                // character, and any character other than 'P' makes the builder questionable.
                char identType = (identStrg == null || identStrg.trim().isEmpty()) ? 'P' : identStrg.charAt(0);

                int specType = rs.getInt("spec_type_id");
                // A NULL class becomes empty, and NULL counts read as 0 through getInt.
                String subjAbund = (strg = rs.getString("abund")) != null ? strg : "";
                int medium = rs.getInt("medium");
                int coarse = rs.getInt("coarse");
                int fine = rs.getInt("fine");
                strg = rs.getString("caved");
                boolean caved = false;
                if (strg != null) {
                    // Caved accepts 'C' or 'Y' in any letter case, wider than load, which compares
                    // the character with 'C' only.
                    if (strg.equalsIgnoreCase("C") || strg.equalsIgnoreCase("Y")) {
                        caved = true;
                    }
                }
                strg = rs.getString("marker");
                boolean marker = false;
                if (strg != null && (strg.compareToIgnoreCase("Y") == 0)) {
                    marker = true;
                }
                String preservation = rs.getString("preserv");
                String colour = rs.getString("colour");
                String comment = rs.getString("comments");
                ImageSet imageSet = null;
                int imageSetID = rs.getInt("image_set_id");
                if (imageSetID > 0) {
                    imageSet = new ImageSet(SB, imageSetID);
                }
                Audit audit = new Audit(rs);

                TaxonOcc.Builder builder = new Builder(SB, taxonRef, reworked, identType != 'P', specType);

                // count(int, int, int) clamps any negative count in the row to zero.
                builder.count(coarse, medium, fine).subjAbund(subjAbund).caved(caved).marker(marker).preservation(preservation)
                        .colour(colour).comment(comment).imageSet(imageSet);
               
                // STORED survives build, which replaces only UNKNOWN, so these occurrences are
                // marked as already in the table.
                builder.audit(audit).status(STORED);

                Well well = SB.getWell(wellID);

                Sample sample = well.getSample(sampID);
                if (sample == null) {
                    System.out.println("Sample ID not found for sample: " + sampID + " in TxonOcc::loadAll");
                    continue;
                } else {
                    Smpdtl smpdtl = sample.getSmpdtl(analyID);
                    if (smpdtl == null) {
                        System.out.println("Sample details null for sample ID: "
                                + sampID + ", analy_id: " + analyID + "  in TxonOcc::loadAll");
                        continue;
                    } else {
                        try {
                            smpdtl.insertOccurrence(builder, wellID, false);
                            nFss++;
                        } catch (SBException ex) {
                            System.out.println("Error inserting taxonocc record for specID: " + specID
                                    + " " + taxonRef + ", sample: " + sample + " ID: " + sampID
                                    + ", analy_id: " + analyID + "  in TaxonOcc::loadAll");
                        }
                    }
                }
            }
        }
        return nFss;
    }

    /**
     * Returns the number of occurrences
     */

    public static int getNOcc(SBdb db,
                              Well well, Taxon taxon, int i)
                              throws SQLException {
        // Counts rows for the species in the well across all samples and analyses; i selects a
        // filter: 1 rows whose status is not 'R', 2 reworked rows, 3 questionable rows, and any
        // other value adds no filter.
        int nOcc;
        try (Statement stmt = db.getDatabase().createStatement()) {
                String sql = "SELECT count(samp_id) AS nOcc FROM "
                        + db.DBTableName("TAXONOCC") + " WHERE well_id="
                        + well.getWellID()
                        + " AND spec_id=" + taxon.getSpecID();
                switch (i) {
                case 1:
                    sql += " AND status <> 'R'";  // excluding reworked
                    break;
                case 2:
                    sql += " AND status='R'";
                    break;
                case 3:
                    sql += " AND ident_type='?'";
                    break;
                }
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));   
                nOcc = 0;
                if (rs.next()) {
                    nOcc = rs.getInt("nOcc");
                }       
        }
        return nOcc;
    }

    @Override
    public String getSortEntry() {
        // The key is the linked taxon's text when a link exists, otherwise the taxon's own, then
        // "-", identType, the reworked flag as text and the species type name; e.g. taxon T, 'P',
        // not reworked, type S give "T-PfalseS". A failed type lookup prints its stack trace and
        // keeps the numeric ID.
        String specTypeString = "" + specType;
        try {
            specTypeString = getSpecTypeString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (taxonRef.getLink() != null ? taxonRef.getLink().toString() : taxonRef.toString())
                + "-" + identType + reworked + specTypeString;
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        // Equivalence is exact equality of the sort keys, letter case included.
        if (this.getSortEntry().compareTo(e.getSortEntry()) == 0) {
            return true;
        }
        return false;
    }

    public Color getDbStatus() {
        return (link != null) ? link.status : null;
    }

    public String dbStatusString() {
        return (link != null) ? link.statusString() : null;
    }

    public String statusString() {
        // Describes an occurrence by its taxon only; dbStatusString returns this for the linked
        // database occurrence.
        if (taxonRef != null) {
            return taxonRef.toString();
        } else {
            return "No taxon";
        }
    }

    public Color getStatus() {
        return status;
    }

    /**
     * Compares this workspace occurrence with database occurrences of the same linked species,
     * identification, reworked status and species type. A differing caved or marker flag makes it
     * CONFLICT and stops the loop; otherwise the MergeStatus of the last matching entry decides,
     * and with no match the result comes from a MergeStatus started at NOTSTORED.
     */
    public void updateStatus(List occurrences) throws SQLException, SBException {
        Iterator it = occurrences.iterator();
        status = NOTSTORED;  // used to accumulate status
        MergeStatus m = new MergeStatus(status);
        while (it.hasNext()) {
            TaxonOcc fss = (TaxonOcc) it.next(); // db occurrence
            // The null-taxon check sits inside the loop, so an empty list never raises it.
            if (taxonRef == null) {
                throw new SBException("Taxon reference null in TaxonOcc.updateStatus - analyses in workspace invalid");
            }
            /* skip database occurrences that do not match the linked taxon,
               the qualifiers and the species type of this occurrence */

            if (taxonRef.getLink() == null) {
                // Without a database link no entry can match, so each one is skipped.
                continue;
            }
            // Species type names are compared ignoring case; two null names match, while one null
            // and one non-null name do not.
            if (taxonRef.getLink().getSpecID() != fss.getSpecID()
                    || identType != fss.identType || (reworked != fss.reworked) || (getSpecTypeString() != null || fss.getSpecTypeString() != null) && (getSpecTypeString() == null || !getSpecTypeString().equalsIgnoreCase(fss.getSpecTypeString()))) {
                continue;
            }
            /* a differing caved or marker flag is a conflict */

            m = new MergeStatus(STORED);
            // A fresh MergeStatus starting at STORED is made for each matching entry, so earlier
            // matches' comparisons are discarded; runs of two spaces in the database comment are
            // collapsed to one before comparing.
            m.compareStringField("subjAbund", subjAbund, fss.subjAbund, false);
            m.compareIntField("count", medium, fss.medium);
            m.compareIntField("coarse", coarse, fss.coarse);
            m.compareIntField("fine", fine, fss.fine);
            if (caved != fss.caved) {
                status = CONFLICT;
                break;
            }
            if (marker != fss.marker) {
                status = CONFLICT;
                break;
            }

            m.compareStringField("colour", colour, fss.colour, false);
            m.compareStringField("comment", comment, fss.comment != null ? fss.comment.replaceAll("  ", " ") : null, false);
            m.compareStringField("preservation", preservation, fss.preservation, false);
        }
        // CONFLICT from a flag mismatch is kept; otherwise the MergeStatus result is used.
        if (status != CONFLICT) {
            status = m.getStatus();
        }
    }

    Color getTaxonStatus() {
        if (taxonRef == null) {
            return NOTSTORED; // an occurrence needs a taxon
            
        }
        if (taxonRef.getSpecID() == 0) {
            return NOTSTORED; // no taxa
        }
        return STORED;
    }


    void fillTaxonList(HashMap<Integer, Taxon> taxa) {
        // Registers the taxon under its species ID; the assertion requires that an ID already
        // present maps to this same Taxon instance, not merely an equal one.
        if (taxonRef != null) {
            Taxon previousMapping = taxa.put(taxonRef.getSpecID(), taxonRef);
            assert previousMapping == null || previousMapping == taxonRef;
        }
    }

    /**
     * Writes the occurrence as plain text in sbugs ABN
     * format.
     * @param out The file writer to which the string is to be written
     * @throws java.io.IOException Exception thrown on an IO error with
     * the file writer
     */

    void writeSbugs(FileWriter out) throws IOException {
        // Writes a tab-separated T line: species ID, R or space and ? or space as one field, the
        // class, the medium count, and C or space; e.g. species 42, reworked, medium 7 give "T
        // 42\tR \t\t7\t \n". Coarse and fine are not written, and an A line follows only when some
        // text field is non-empty.
        out.write("T " + getSpecID() + "\t" + (reworked ? 'R' : ' ')
                + (identType == '?' ? '?' : ' ') + "\t");
        if (subjAbund != null) {
            out.write(subjAbund);
        }
        out.write("\t" + medium + "\t" + (caved ? 'C' : ' ') + "\n");
        if ((preservation != null && preservation.length() > 0)
                || (colour != null && colour.length() > 0)
                || (comment != null && comment.length() > 0)) {
            out.write("A " + preservation + "\t" + colour + "\t" + comment + "\n");
        }
    }

    void writeDEX(FileWriter out, String eol) throws IOException, SQLException {
        // Writes one "Name : value" line per set attribute with the given line ending: qualifiers,
        // species ID, class, counts, "Abundance : +" when outside the count, flags, text fields,
        // species type name and one line per image ID.
        if (reworked) {
            out.write("  Qualifier : Reworked" + eol);
        }
        if (identType == '?') {
            out.write("  Qualifier : ?" + eol);
        }

        out.write("  Species id : " + ((taxonRef != null) ? taxonRef.getSpecID() : this.getSpecID()) + eol);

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
        if (caved) {
            out.write("  Flag : Caved" + eol);
        }
        if (marker) {
            out.write("  Flag : Marker" + eol);
        }
        if ((preservation != null) && (preservation.length() > 0)) {
            out.write("  Preservation : " + preservation + eol);
        }
        if (colour != null && colour.length() > 0) {
            out.write("  Colour : " + colour + eol);
        }
        if (comment != null && comment.length() > 0) {
            out.write("  Sp Comment : " + comment + eol);
        }
        if (specType > 0) {
            out.write("  Species type : " + sbdb.getSpecType(specType) + eol);
        }
        if (imageSet != null) {
            Iterator<SBImage> it = imageSet.getIterator();
            while (it.hasNext()) {
                SBImage image = (SBImage) it.next();
                out.write("  Image ID : " + image.getImageID() + eol);
            }
        }
    }

    LinkedList<Integer> recordSpecies(int specID) {

        // The shared list is recreated if it was set to null; the ID is added unless present, with
        // contains scanning the list linearly, and the shared list itself is returned.
        if (SPECIESRECORD == null) {
            SPECIESRECORD = new LinkedList<>();
        }

        if (!SPECIESRECORD.contains(specID)) {
            SPECIESRECORD.add(specID);
        }
        return SPECIESRECORD;
    }

    /**
     * <p>
     * Writes the occurrence data (as XML) to the buffered writer.</p>
     *
     * @param out The output buffered writer to which the information is
     * written
     * @param indent The level of indentation required in the formatting
     * @param files A list of SBImage objects that have been exported to
     * file
     * @throws IOException If IO errors occur on an attempt to write XML
     * to buffered writer
     * @throws SQLException
     * @throws SBException
     * @return The User IDs from the audit element
     */

    public LinkedList<Integer> writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException, SBException {
        // Writes the child elements, each on its own line prefixed by indent spaces, and returns
        // the audit's user IDs, or an empty list without an audit. Taxon text and the three text
        // fields pass through SB.getXMLstring, while the class and species type name are written
        // as stored.
        LinkedList<Integer> userIDs = new LinkedList<Integer>();
        String ind = new String();

        while (ind.length() < indent) {
            ind += " ";
        }

        out.write(ind + "<SpeciesID>" + this.getSpecID() + "</SpeciesID>\n");
        // Each written species ID is also added to the shared SPECIESRECORD list.
        recordSpecies(this.getSpecID());
        if (taxonRef != null) {
            out.write(ind + "<Species>" + SB.getXMLstring(taxonRef.toString()) + "</Species>\n");
            if (taxonRef.getAlphaCode() != null && taxonRef.getAlphaCode().length() > 0) {
                out.write(ind + "<SpeciesAlphacode>" + SB.getXMLstring(taxonRef.getAlphaCode()) + "</SpeciesAlphacode>\n");
            }
        }

        if (reworked) {
            out.write(ind + "<Reworked>true</Reworked>\n");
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
        if (caved) {
            out.write(ind + "<Caved>true</Caved>\n");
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
        // A positive species type is written only when its name is non-empty.
        if (specType > 0 && getSpecTypeString().length() > 0) {
            out.write(ind + "<SpeciesType>" + getSpecTypeString() + "</SpeciesType>\n");
        }
        // only stored image sets are exported
        if (imageSet != null && imageSet.getID() > 0) {
            if (exportImages == null) {
                if (JOptionPane.showConfirmDialog(null, "Occurrence images found: do you want to export them?",
                        "Export Images", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    exportImages = true;
                } else {
                    exportImages = false;
                }
            }
            if (exportImages) {
                // An IllegalArgumentException from writing the images is printed and the user
                // asked whether to continue; No aborts the whole export with SBException, while
                // Yes or closing the dialog carries on with the rest of the occurrence.
                try {
                    imageSet.writeXML(out, ind, files, false);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    int opt = JOptionPane.showConfirmDialog(null,
                            "Failed to write image file for occurrence: " + this.toString() + "\nDo you want to continue?",
                            "Image Export", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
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

    /**
     * This parser is SAX and so parse each element requiring it
     */

    @Deprecated
    void parseXML(String chars, String element, Taxon taxon)
            throws ParseException, SQLException {
        // Applies one element's text to the fields: for the four flags any text other than "false"
        // switches them on and none is switched off; counts must be integer text; Abundance and
        // Taxon text is appended so text arriving in pieces accumulates; TaxonAlphacode fills
        // donorString only while it is empty; TaxonID with a taxon raises ParseException; other
        // elements are ignored.
        if (element.compareTo("Reworked") == 0) {
            if (chars.compareTo("false") != 0) {
                reworked = true;
            }
        }
        else if (element.compareTo("Questionable") == 0) {
            if (chars.compareTo("false") != 0) {
                identType = '?';
            }
        }
        else if (element.compareTo("Caved") == 0) {
            if (chars.compareTo("false") != 0) {
                caved = true;
            }
        }
        else if (element.compareTo("Marker") == 0) {
            if (chars.compareTo("false") != 0) {
                marker = true;
            }
        }
        else if (element.compareTo("Preservation") == 0) {
            preservation = chars;
        }
        else if (element.compareTo("Colour") == 0) {
            colour = chars;
        }
        else if (element.compareTo("Comment") == 0) {
            comment = chars;
        }
        else if (element.compareTo("SpeciesCountCoarse") == 0) {
            coarse = Integer.parseInt(chars);
        }
        else if (element.compareTo("SpeciesCountFine") == 0) {
            fine = Integer.parseInt(chars);
        }
        else if (element.compareTo("SpeciesCount") == 0) {
            medium = Integer.parseInt(chars);
        }
        else if (element.compareTo("Abundance") == 0) {
            subjAbund += chars;
        }
        else if (element.equalsIgnoreCase("SpeciesType")) {
            specType = sbdb.getSpecType(chars);
        }
        else if (element.compareTo("Taxon") == 0) {
            if (taxon != null) {
                taxon.donorString += chars;
            }
        }
        else if (element.compareTo("TaxonAlphacode") == 0) {
            if (taxon != null && taxon.donorString.length() == 0) {
                taxon.donorString += chars;
            }
        }
        else if (element.compareTo("TaxonID") == 0) {
            if (taxon != null) {
                throw new ParseException("Cannot set species ID in TaxonOcc.parseXML", 0);
            }
        }
    }

    void setAnalyst(Userdef analyst) {
        // Records the analyst's user ID in the audit; analyst must be non-null.
        audit.setAnalyst(analyst.getUsrID());
    }

    public static String getFormString(char form) {
        // Only 'E', 'B' and 'F' are recognised; every other character, lower case included, gives
        // "Component".
        switch (form) {
        case 'E':
            return "Entire";
        case 'B':
            return "Broken";
        case 'F':
            return ("Fragment");
        default:
            return "Component";
        }
    }

    public static String getGrowthString(char growth) {
        // Only 'J' gives "Juvenile"; 'A' and every other character give "Adult".
        switch (growth) {
        case 'A':
        default:
            return "Adult";
        case 'J':
            return "Juvenile";
        }
    }

    /**
     * Display choices for the reworked qualifier: each constant carries a display name, the
     * abbreviation that getAllQualifiers also uses ("Rw"), and whether it counts as a
     * qualification.
     */
    public enum Situation {

        INSITU("In-situ", "", false), RW("Reworked", "Rw", true);

        private final String name;
        private final String abr;
        private final boolean isQualified;

        Situation(String name, String abr, boolean isQualified) {
            this.name = name;
            this.abr = abr;
            this.isQualified = isQualified;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getAbr() {
            return abr;
        }

        public boolean isQualified() {
            return isQualified;
        }
    }

    /**
     * Identification counterpart of Situation, with "?" as the abbreviation for a questionable
     * identification.
     */
    public enum Identification {

        POSITIVE("Positive", "", false), Q("Questionable", "?", true);

        private final String name;
        private final String abr;
        private final boolean isQualified;

        Identification(String name, String abr, boolean isQualified) {
            this.name = name;
            this.abr = abr;
            this.isQualified = isQualified;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getAbr() {
            return abr;
        }

        public boolean isQualified() {
            return isQualified;
        }
    }

    /**
     * Caving counterpart of Situation, with "Cv" as the abbreviation for a caved occurrence.
     */
    public enum Caving {

        NOTCAVED("Not caved", "", false), CAVED("Caved", "Cv", true);

        private final String name;
        private final String abr;
        private final boolean isQualified;

        Caving(String name, String abr, boolean isQualified) {
            this.name = name;
            this.abr = abr;
            this.isQualified = isQualified;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getAbr() {
            return abr;
        }

        public boolean isQualified() {
            return isQualified;
        }
    }

    /**
     * Collects occurrence values without touching the database; build creates the TaxonOcc, build
     * with a statement also inserts it, and store inserts one without returning it. Fields start
     * with the same defaults as TaxonOcc, except that status starts as NOTSTORED.
     */
    public static class Builder {

        final Taxon taxonRef;
        boolean reworked = false;
        char identType = 'P';
        int specType = 0;  // species type ID
        private final SBdb sbdb;
        private ImageSet imageSet = null;
        private Audit audit = new Audit();
        private boolean caved;
        private String subjAbund = "";
        private int coarse;
        private int medium;
        private int fine;
        private boolean marker = false;
        private String preservation = "";
        private String colour = "";
        private String comment = "";
        private Color status = NOTSTORED;

        public Builder(SBdb sbdb, Taxon taxon, boolean reworked, boolean questionable, int specType) {
            // A negative species type is clamped to 0, meaning none; identification is set to '?'
            // or 'P' here, though parseOcc may later set '?' directly.
            this.sbdb = sbdb;
            taxonRef = taxon;
            this.reworked = reworked;
            this.identType = questionable ? '?' : 'P';
            this.specType = (specType < 0) ? 0 : specType;
        }

        static Builder copyOf(TaxonOcc rhs, SBdb sbdb, Taxon taxonRef) {
            // Copies every value except the image set and status, pairing them with a target
            // database and taxon; the audit is copied into a new Audit object, so source and copy
            // hold separate ones.
            Builder builder = new Builder(sbdb, taxonRef, rhs.getReworked(), rhs.getQuestionable(), rhs.getSpecType());
            builder.caved(rhs.caved).marker(rhs.marker).subjAbund(rhs.getSubAbund()).count(rhs.getCoarse(), rhs.getMedium(), rhs.getFine());

            builder.preservation(rhs.preservation).colour(rhs.colour).comment(rhs.comment).audit(new Audit(rhs.audit));

            // no imageset yet
            return builder;
        }

        public Builder coarse(int coarse) {
            // Unlike count(int, int, int), the single-field setters store the value without
            // clamping negatives.
            this.coarse = coarse;
            return this;
        }

        public Builder fine(int fine) {
            this.fine = fine;
            return this;
        }

        public Builder count(int medium) {
            this.medium = medium;
            return this;
        }

        public Builder count(int coarse, int medium, int fine) {
            // Counts of zero or below become 0; e.g. count(-2, 5, 0) sets 0/5/0.
            this.coarse = (coarse > 0) ? coarse : 0;
            this.medium = (medium > 0) ? medium : 0;
            this.fine = (fine > 0) ? fine : 0;
            return this;
        }

        public Builder subjAbund(String subjAbund) {
            // Null and the outside-count "+" both become an empty class, which is how no abundance
            // is represented.
            if (subjAbund == null || subjAbund.equals("+")) {
                this.subjAbund = "";
            } else {
                this.subjAbund = subjAbund;
            }
            return this;
        }

        public Builder caved(boolean caved) {
            this.caved = caved;
            return this;
        }

        public Builder marker(boolean marker) {
            this.marker = marker;
            return this;
        }

        public Builder preservation(String preservation) {
            // Null leaves the current value, so the text fields stay non-null; colour and comment
            // behave the same way.
            if (preservation != null) {
                this.preservation = preservation;
            }
            return this;
        }

        public Builder colour(String colour) {
            if (colour != null) {
                this.colour = colour;
            }
            return this;
        }

        public Builder comment(String comment) {
            if (comment != null) {
                this.comment = comment;
            }
            return this;
        }

        public Builder imageSet(ImageSet imageSet) {
            this.imageSet = imageSet;
            return this;
        }

        Builder status(Color status) {
            this.status = status;
            return this;
        }

        Builder audit(Audit audit) {
            this.audit = audit;
            return this;
        }

        TaxonOcc build() {
            // Requires a database and a taxon. Any positive count clears the class on the built
            // object, and UNKNOWN status becomes NOTSTORED.
            if (sbdb == null) {
                throw new IllegalStateException("Attempt to create TaxonOcc with null model");
            }
            if (taxonRef == null) {
                throw new IllegalStateException("Attemp to create TaxonOcc with no Taxon");
            }
            TaxonOcc occ = new TaxonOcc(this);
            if (occ.coarse + occ.medium + occ.fine > 0) {
                occ.subjAbund = "";
            }
            if (occ.status == UNKNOWN) {
                occ.status = NOTSTORED;
            }


            return occ;
        }

        TaxonOcc build(Statement stmt,
                       int wellID, int sampID,
                       int analyID,
                       AbnScheme abnScheme) throws SBException, SQLException {
            // Refuses a builder whose status is CONFLICT, then builds and inserts through the
            // five-argument store, which takes the species ID from the taxon.
            if (status == CONFLICT) {
                throw new SBException("Cannot build TaxonOcc with database store: status is CONFLICT");
            }
            TaxonOcc occ = build();           
            occ.store(stmt, wellID, sampID, analyID, abnScheme);
            return occ;
        }
        
        public void store(Statement stmt, int wellID, int sampID, int analyID, AbnScheme abnScheme) throws SBException, SQLException {
            // Inserts a row for a freshly built occurrence and discards the object;
            // build(Statement, ...) returns it instead and also refuses CONFLICT status.
            build().store(stmt, wellID, sampID, analyID, abnScheme);
        }


        /**
         * <p>Extracts the occurrence details from a string representing
         * an occurrence. Returns the occurrence or null if the string
         * is not suitable.</p>
         * @param sbdb The system model
         * @param taxonRef The taxon reference
         * @param buff The string containing the occurrence
         * @param rejects The rejected part of the string
         * @return The occurrence builder.
         */

        public static Builder parseOcc(SBdb sbdb, Taxon taxonRef, String buff, HashSet<String> rejects) {
            // Starts from a positive, in-situ, untyped builder and returns it only when the text
            // yields an entry; e.g. "Rw 12" gives a reworked builder with medium 12, while "0"
            // gives null.
            Builder builder = new Builder(sbdb, taxonRef, false, false, 0);
            if (parseOcc(builder, buff, rejects)) {
                return builder;
            }
            return null;
        }

        /**
         * <p>Extracts the occurrence details from a string be parsing
         * the string. Works recursively to extract qualifiers.</p>
         * @param builder The builder that is populate with occurrence
         * details
         * @param buff The string containing the occurrence details
         * @param rejects The rejected part of the occurrence string
         * @return True if a valid taxon occurrence found.
         */

        private static boolean parseOcc(Builder builder, String buff, HashSet<String> rejects) {
            // Numeric text sets the medium count and is an entry only when positive. Otherwise
            // qualifiers "?", "RW" and "CV", in any letter case, are peeled off the front and then
            // the back and the rest parsed recursively; "+" and "*" mean present with no count.
            boolean entry = false;
            try {
                builder.medium = Integer.parseInt(buff);
                if (builder.medium > 0) {
                    entry = true;
                }
            } /* end try */ catch (Exception e) {
                // A bare qualifier is an entry with no count and no class.
                if (buff.equalsIgnoreCase("RW")) {
                    builder.reworked = true;
                    builder.medium = 0;
                    builder.subjAbund = "";
                    entry = true;
                } else if (buff.equalsIgnoreCase("CV")) {
                    builder.caved = true;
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
                    builder.reworked = true;
                    buff = buff.substring(2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().startsWith("CV")) {
                    builder.caved = true;
                    buff = buff.substring(2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.endsWith("?")) {
                    builder.identType = '?';
                    buff = buff.substring(0, buff.length() - 1).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().endsWith("RW")) {
                    builder.reworked = true;
                    buff = buff.substring(0, buff.length() - 2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.toUpperCase().endsWith("CV")) {
                    builder.caved = true;
                    buff = buff.substring(0, buff.length() - 2).trim();
                    entry = parseOcc(builder, buff, rejects);
                } else if (buff.equals("+")) {
                    builder.medium = 0;
                    builder.subjAbund = "";
                    entry = true;
                } else if (buff.equals("*")) {
                    builder.medium = 0;
                    builder.subjAbund = "";
                    entry = true;
                } else {
                    // Leading digits become the count and the rest goes to rejects, e.g. "12x"
                    // gives 12 and reject "x"; failing that, trailing digits, e.g. "x5" gives 5
                    // and reject "x"; text with no digits at either end is appended to the class,
                    // e.g. "?A" yields questionable with class A. A digit run too long for an int
                    // throws NumberFormatException out of the method.
                    boolean countFound = false; // may be semi-quant or a count

                    // look for leading numerics

                    int i;
                    for (i = 0; i < buff.length() && Character.isDigit(buff.charAt(i)); i++) {
                        
                    }
                    if (i > 0) {
                        builder.medium = Integer.parseInt(buff.substring(0, i));
                        rejects.add(buff.substring(i));
                        countFound = true;
                    } else { // look for trailing numerics

                        int j;
                        for (j = buff.length(); j > 0 && Character.isDigit(buff.charAt(j - 1)); j--) {
                            
                        }
                        if (j < buff.length()) {
                            builder.medium = Integer.parseInt(buff.substring(j));
                            rejects.add(buff.substring(0, j));
                            countFound = true;
                        }
                    }

                    if (!countFound) {  // semiquant
                        builder.subjAbund += buff;
                    }
                    entry = true;
                }
            }
            return entry;
        }


        public boolean isMarker() {
            return marker;
        }

        public Taxon getTaxon() {
            return taxonRef;
        }

        public boolean isReworked() {
            return reworked;
        }

        public boolean isQuestionable() {
            return identType == '?';
        }

        public boolean isCaved() {
            return caved;
        }

        public String getSubAbund() {
            return subjAbund;
        }

        public int getCoarse() {
            return coarse;
        }

        public int getMedium() {
            return medium;
        }

        public int getFine() {
            return fine;
        }


        public String getPreservation() {
            return preservation;
        }

        public String getColour() {
            return colour;
        }

        public String getComment() {
            return comment;
        }

        public int getSpecType() {
            return specType;
        }

        public String getSpecTypeString() throws SQLException {
            return sbdb.getSpecType(specType);
        }
    }

    /**
     * Copies every builder value; link stays null, and the builder's audit and image set are taken
     * by reference, not duplicated.
     */
    private TaxonOcc(Builder builder) {
        sbdb = builder.sbdb;
        reworked = builder.reworked;
        identType = builder.identType;
        specType = builder.specType;
        taxonRef = builder.taxonRef;

        coarse = builder.coarse;
        medium = builder.medium;
        fine = builder.fine;
        subjAbund = builder.subjAbund;

        caved = builder.caved;
        marker = builder.marker;
        preservation = builder.preservation;
        colour = builder.colour;
        comment = builder.comment;
        imageSet = builder.imageSet;
        audit = builder.audit;
        status = builder.status;
    }



}
