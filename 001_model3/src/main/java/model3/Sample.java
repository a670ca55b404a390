/*
 * Models one depth sample of a well or outcrop section: its depth interval in metres, type, label,
 * audit data, lithology, ages per interpretation, and its list of Smpdtl analyses, all reached
 * through an SBdb handle. New samples pass through the nested Builder, which checks depth and
 * type, then either wraps a row that already exists or takes the next free samp_id and inserts a
 * row; load refreshes the same fields from the SAMPLES table. The import paths read DEX
 * label/value sections or XML elements into a Builder, ask the Well to find or add a matching
 * sample, and then attach ages, lithology and analyses; writeDEX, writeXML and writeSbugs stream
 * the same data back out. Depths compare within a tolerance of SMALL metres, and a fixed-width key
 * built from the depths and the type drives sorting and equivalence checks. For edits such as
 * update and deleteDtl, whether the SBdb is connected decides whether tables are written or only
 * the objects in memory change.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.image.OccurrenceImage;
import com.valdetix.model3.image.OccurrenceImageDelete;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleComparator;
import com.valdetix.model3.well.sample.SampleProperties;
import com.valdetix.model3.well.sample.SampleStringFactory;
import com.valdetix.model3.well.sample.SampleType;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.DepthUnits;
import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Observable, so changes to analyses and ages are flagged through setChanged; equals and hashCode
 * both rest on sampID alone.
 */
public class Sample extends SBObservable implements SbugsStatus, SortEntry, SampleProperties, Comparable<Sample> {

    /**
     * Database or workspace handle: isConnected decides whether several edits also write tables,
     * and useSampleTops picks which end of the interval is the primary depth.
     */
    private final SBdb sbdb;
    /* Sample ID, primary key */
    private final int sampID;
    /**
     * Created lazily by addMergedID; holds samp_id values from imported XML samples that were
     * folded into this one because an equivalent sample already existed in the well.
     */
    private HashSet<Integer> mergedIDs;
    /* Well ID for back-reference */
    private final int wellID;

    //in metres encapsulated with getters etc to enable conversion to feet later
    private SampleDepth depth;
    /* Sample type */
    private SampleType type;
    /* Grid x value */
    private double gridX;
    /* Grid y value */
    private double gridY;
    /* Label string - commonly 1st, 2nd analysis etc. */
    private String textLabel = "";
    //Inner (owner well) or outer (outcrop) sample
    private SectionType sectionType = SectionType.WELL;
    /* Highest level audit info for the sample */
    private Audit audit = new Audit();
    /**
     * Cache filled by getStratigraphy; it stays null until a WellInterp is supplied and is
     * recomputed only when a refresh is asked for.
     */
    private String stratigraphyString = null;
    /*
     This records the analyst in the donor sample line of DEX files.
     */
    String donorAnalyst = "";
    //only during import (for error tracking)
    String donorSampleType = null;
    /* Set while sample ages have been imported but not stored. */
    boolean hasImportedAgeData = false;
    /**
     * Starts as UNKNOWN; getStatus resolves it from sampID, while the import, store and
     * merge-status paths assign it directly.
     */
    Color status = SbugsStatus.UNKNOWN;
    /* Have default but overwrite with well unit. */
    public char displayUnits = 'M';
    //Not used here
    boolean[] detailsLoaded = new boolean[4];
    /**
     * The sample's analyses in insertion order; insert rejects a second entry with the same
     * analysis ID, while the XML import adds to this list directly.
     */
    List<Smpdtl> analyses = new java.util.LinkedList<Smpdtl>();
    /**
     * The reference is final, so copyLithology, loadLithology and deleteLithology change the
     * contents of this object rather than replacing it.
     */
    final SampleLithology sampleLithology;
    /**
     * Ages keyed by interpretation ID; key 0 is the default interpretation that DEX import fills
     * and writeDEX reads.
     */
    private HashMap<Integer, SampleAge> ages = new HashMap<Integer, SampleAge>();
    /* Linked comparison sample, its analyses are linked to the matching ones here */
    Sample link = null;

    public Sample getLink() {
        return link;
    }
    /**
     * Tolerance in metres for depth equality and for treating a depth as zero: depths 0.002 m
     * apart compare equal, 0.003 m apart do not.
     */
    public static final float SMALL = 0.0029f;

    /**
     * Reached only through Builder.buildExisting and Builder.buildStore, which both validate
     * first; analyses, ages and grid values start empty.
     */
    private Sample(Builder builder, SBdb sbdb, int wellID, int sampID, SectionType sectionType) {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.sampID = sampID;
        this.sectionType = sectionType;
        depth = builder.depth;
        type = builder.type;
        textLabel = builder.textLabel;
        // The default empty Audit is kept when the builder carries none, so getters such as
        // getCreatorID still have an Audit to read.
        if (builder.audit != null) {
            audit = builder.audit;
        }
        sampleLithology = builder.sampleLithology;
    }

    public SectionType getSectionType() {
        return sectionType;
    }

    /**
     * Collects depth, type, label and audit before a Sample exists, so the same validation and
     * equivalence checks serve loading, importing and creating; lithology units added to its
     * sampleLithology pass into the sample by reference.
     */
    public static final class Builder {

        private SampleDepth depth;
        private SampleType type;
        private String textLabel = "";
        private Audit audit;
        public final SampleLithology sampleLithology = new SampleLithology();

        /**
         * Enforce some sample constraints.
         */
        private void validate() {
            // Depth and type are both required; the message adds the primary depth only when a
            // depth object exists.
            if (depth == null || type == null) {
                throw new IllegalStateException("Illegal attempt to build Sample - no depth or type " + (depth != null ? " at " + depth.getDepth(false) + "m" : ""));
            }
            // A depth object whose two ends are null counts as no depth, which topDepth(null) or
            // baseDepth(null) can produce.
            if (depth.top == null && depth.base == null) {
                throw new IllegalStateException("Illegal attempt to build Sample: no depth");
            }
            // Only a full interval is range checked: top 1200.0 with base 1195.0 fails, while a
            // lone top or a lone base passes.
            if (depth.top != null && depth.base != null && depth.base < depth.top) {
                throw new IllegalStateException("Base depth is less than top depth in Sample builder at " + depth.top + "m /" + depth.base + "m");
            }
        }

        /**
         * Wraps a row that already has an ID, so nothing is written here; IDs of zero or below are
         * refused because ID 0 marks an unstored sample elsewhere in this class.
         */
        Sample buildExisting(SBdb sbdb, int wellID, int sampID, SectionType sectionType) {
            if (sampID <= 0) {
                throw new IllegalArgumentException("Attempt to build sample with illegal ID: " + sampID);
            }
            validate();
            return new Sample(this, sbdb, wellID, sampID, sectionType);
        }

        /**
         * Takes the next samp_id within the well as one more than the current maximum, builds the
         * sample and inserts its row through the same statement.
         */
        Sample buildStore(final SBdb sbdb, final int wellID, SectionType sectionType, Statement reuseStatement) throws SQLException {
            //validates too
            validate();
            // The maximum is per well, so samp_id is unique only together with well_id; a well
            // holding IDs 1 to 7 gives 8, and an empty well returns SQL NULL, which getInt reads
            // as 0, so the first sample gets 1.
            String sql = "SELECT max(samp_id) AS noof_samp"
                    + " FROM " + sbdb.DBTableName("samples")
                    + " WHERE well_id=" + wellID;
            int sampID = 0;
            //may consider clearing the statement in built objects to prevent accidental use after store was done
            Statement stmt = reuseStatement;
            if (stmt == null) {
                stmt = sbdb.getDatabase().createStatement();
            }
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    sampID = rs.getInt("noof_samp");
                }
                // The pre-increment turns the maximum into the new ID before the constructor reads
                // it.
                final Sample sample = new Sample(this, sbdb, wellID, ++sampID, sectionType);
                sample.store(stmt, wellID);
                return sample;
            } finally {
                if (reuseStatement == null) {
                    stmt.close();
                }
            }
        }

        public static Builder copyOf(Sample sample) {
            // Copies type, label and a new SampleDepth, so changing the builder's depth leaves the
            // source sample untouched; audit and lithology are not copied.
            return new Builder().type(sample.type).depth(sample.depth == null ? null : new SampleDepth(sample.depth.top, sample.depth.base)).label(sample.textLabel);
        }

        public Builder label(String label) {
            // Null becomes the empty string and other labels are trimmed, so a label set through
            // this method is never null.
            if (label == null) {
                textLabel = "";
            } else {
                textLabel = label.trim();
            }
            return this;
        }

        public Builder type(SampleType type) {
            this.type = type;
            return this;
        }

        /**
         * Sets a single-ended depth: at the top when the database uses sample tops, at the base
         * otherwise; any earlier interval is replaced.
         */
        public Builder depth(SBdb sbdb, double depth) {
            //targeted single value
            this.depth = new SampleDepth(
                    sbdb.useSampleTops() ? depth : null,
                    sbdb.useSampleTops() ? null : depth);
            return this;
        }

        public Builder topDepth(Double topDepth) {
            // Creates an empty SampleDepth on first use, so top and base can be set in either
            // order.
            if (depth == null) {
                depth = new SampleDepth();
            }
            depth.top = topDepth;
            return this;
        }

        public Builder baseDepth(Double baseDepth) {
            if (depth == null) {
                depth = new SampleDepth();
            }
            depth.base = baseDepth;
            return this;
        }

        /**
         * Keeps the given SampleDepth by reference, so later changes to it are shared with whoever
         * else holds it.
         */
        Builder depth(SampleDepth depth) {
            this.depth = depth;
            return this;
        }

        Builder audit(Audit audit) {
            this.audit = audit;
            return this;
        }

        //non-public generic
        String getSortEntry(boolean useSampleTops) {
            // Needs depth to be set, since depth.top and depth.base are read directly.
            return Sample.getSortEntry(depth.top, depth.base, type, useSampleTops);
        }

        double getDepth(boolean useSampleTops) {
            return depth.getDepth(useSampleTops);
        }
    }

    /**
     * Links each analysis to the analysis of the comparison sample with the same discipline,
     * analyst abbreviation and analysis number; if several match, the last one in comp's list wins
     * because the inner loop does not stop early.
     */
    void setLink(Sample comp) throws SQLException, SBException {
        link = comp;
        for (Smpdtl dtl : analyses) {
            // Cleared first, so an analysis with no match in the new comparison keeps no link from
            // an earlier one, and a null comp clears every link.
            dtl.link = null;
            if (comp != null) {
                int analyNo = dtl.getAnalyNo();
                for (Smpdtl compDtl : comp.analyses) {
                    if (compDtl.getDiscID() == dtl.getDiscID()
                            && compDtl.getAnalystAbr().equals(dtl.getAnalystAbr())
                            && compDtl.getAnalyNo() == analyNo) {
                        dtl.link = compDtl;
                    }
                }
            }
        }
    }

    public String getStratigraphy(WellInterp wellInterp, boolean refresh) throws SBException {
        // With a null WellInterp the cached string is returned as it is, which is null before the
        // first lookup.
        if (wellInterp != null && (refresh || stratigraphyString == null)) {
            stratigraphyString = wellInterp.getStratigraphy(getDepth());
        }
        return stratigraphyString;
    }

    /**
     * Moves the analysis held under hdr to newHdr; refused when this sample already has an
     * analysis for newHdr, because analysis IDs must be unique within a sample.
     */
    public void moveDtl(int wellID, AnalystHeader hdr, AnalystHeader newHdr) throws SBException, SQLException {
        if (getSmpdtl(newHdr.getAnalyID()) != null) {
            throw new SBException("New Analyst already exists for Sample: " + this);
        }
        Smpdtl dtl = getSmpdtl(hdr.getAnalyID());
        if (dtl == null) {
            throw new SBException("Can't relocate analysis for moving in sample: " + this);
        }
        dtl.move(wellID, newHdr);
        setChanged();
    }

    /**
     * Merges the occurrences of dtl into the analysis that belongs to newHdr and then deletes dtl
     * with its images and rows; the statement used for the merge is closed on exit.
     */
    public void mergeDtl(int wellID, Smpdtl dtl, AnalystHeader newHdr) throws SBException, SQLException {
        Smpdtl target = getSmpdtl(newHdr.getAnalyID());
        if (target == null) {
            throw new SBException("Cannot find target analysis for Sample: " + this);
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            target.mergeOcc(dtl, stmt, wellID, sampID);
            // Runs only after mergeOcc returns without an exception; deleteDtl checks write
            // permission again when the database is connected.
            deleteDtl(wellID, dtl.getHeader().getAnalyID(), dtl);
        }
    }

    boolean hasEnvData(AnalystHeader hdr) {
        for (Smpdtl smpdtl : analyses) {
            // A null header lets any analysis count; otherwise the header must be the same object,
            // not just an equal one.
            if ((hdr == null || smpdtl.getHeader() == hdr) && smpdtl.hasEnvData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reparents each donor analysis to this sample and adds it; insert throws on the first
     * duplicate analysis ID, and the analyses moved before that stay moved.
     */
    void mergeAnalyses(Sample donor) throws SBException {
        if (donor.analyses != null) {
            for (Smpdtl smpdtl : donor.analyses) {
                smpdtl.setSample(this, true);
                insert(smpdtl);
            }
        }
    }

    /**
     * Depth interval in metres where either end may be null; setSectionType flips the sign of both
     * ends when the section type changes.
     */
    private static class SampleDepth {

        Double top;
        Double base;

        SampleDepth() {

        }

        SampleDepth(Double top, Double base) {
            this.top = top;
            this.base = base;
        }

        /**
         * Null sorts before any value and two nulls are equal; values within SMALL count as equal,
         * so 1500.001 and 1500.003 give 0.
         */
        private int compareBase(Double base) {
            if (this.base == null && base == null) {
                return 0;
            }
            if (this.base == null || base == null) {
                return this.base == null ? -1 : 1;
            }
            if (Math.abs(this.base - base) < SMALL) {
                return 0;
            }
            return this.base < base ? -1 : 1;
        }

        /**
         * Unlike compareBase, a null on either side counts as equal, so a depth with only a base
         * matches any top.
         */
        private int compareTop(Double top) {
            if (this.top == null || top == null) {
                return 0;
            }
            if (Math.abs(this.top - top) < SMALL) {
                return 0;
            }
            return this.top < top ? -1 : 1;
        }

        /**
         * Returns the preferred end, falling back to the other end, and 0.0 when both are null;
         * top 10.0 with base 12.0 gives 10.0 with sample tops and 12.0 without.
         */
        double getDepth(boolean useSampleTops) {
            if (useSampleTops) {
                if (top != null) {
                    return top;
                }
                if (base != null) {
                    return base;
                }
            } else {
                if (base != null) {
                    return base;
                }
                if (top != null) {
                    return top;
                }
            }
            return 0.0;
        }

    }

    /**
     * Creates and stores an empty age under interpretation 0 on first request.
     */
    private SampleAge getDefaultSampleAge() {
        SampleAge age = ages.get(0);
        if (age == null) {
            age = new SampleAge();
            ages.put(0, age);
        }
        return age;
    }

    public SampleLithology getLithology() {
        return sampleLithology;
    }

    /**
     * Get depth as string key for sorting
     *
     * @return
     */
    @Override
    public String getSortEntry() {
        // Uses the database's current top-or-base preference, so the same sample can get a
        // different key under a different SBdb setting.
        return getSortEntry(getTopDepth(), getBaseDepth(), type, sbdb.useSampleTops());
    }

    /**
     * Static so the key can be built from a builder before the sample exists.
     *
     * @param topDepth
     * @param baseDepth
     * @param type
     * @param useSampleTops
     * @return
     */
    private static String getSortEntry(Double topDepth, Double baseDepth, SampleType type, boolean useSampleTops) {
        // The offset keeps the number positive and at most eight digits for depths from -10000 m
        // up to about 89999 m, so the left-padded strings compare in the same order as the
        // numbers; spaces sort before digits.
        final int SLFACT = 10000000;
        int top, base;
        if (topDepth == null) {
            top = (int) Math.round(baseDepth.doubleValue() * 1000);
        } else {
            top = (int) Math.round(topDepth.doubleValue() * 1000);
        }
        if (baseDepth == null) {
            base = (int) Math.round(topDepth.doubleValue() * 1000);
        } else {
            base = (int) Math.round(baseDepth.doubleValue() * 1000);
        }
        //order by top or base depth first
        int first, second;
        if (useSampleTops) {
            first = top;
            second = base;
        } else {
            first = base;
            second = top;
        }
        String entry = "" + (first + SLFACT);
        while (entry.length() < 8) {
            entry = " " + entry;
        }
        String baseString = "" + (second + SLFACT);
        while (baseString.length() < 8) {
            baseString = " " + baseString;
        }
        // The type name goes last, so samples of different types at identical depths still get
        // distinct keys.
        return entry + baseString + type.name();
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException {
        // Equal keys mean the same depths, the same preferred end and the same type.
        if (this.getSortEntry().compareTo(e.getSortEntry()) == 0) {
            return true;
        }
        //fail as unequal if both have top and base
        if (getTopDepth() != null && getBaseDepth() != null) {
            return false;
        }

        //proper test
        Sample sample = (Sample) e;
        //must be same type and sample must have a depth range to compare with
        if (!sample.type.equals(type) || sample.getTopDepth() == null || sample.getBaseDepth() == null) {
            return false;
        }
        // A sample with only top 100.0 matches another with top 100.002 and base 105.0, because
        // the tops differ by less than SMALL.
        if (getTopDepth() != null && depth.compareTop(sample.getTopDepth()) == 0) {
            return true;
        }
        if (getBaseDepth() != null && depth.compareBase(sample.getBaseDepth()) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares type by identity and each end truncated to whole millimetres, and the ends must be
     * null or set together; 100.0004 and 100.0009 both become 100000 and match, while 100.0009 and
     * 100.0011 give 100000 and 100001 and do not.
     */
    boolean isEquivalent(Builder builder) {
        if (builder.type != type) {
            return false;
        }
        if (builder.depth.top == null ^ depth.top == null) {
            return false;
        }
        if (depth.top != null && (int) (builder.depth.top * 1000) != (int) (depth.top * 1000)) {
            return false;
        }
        if (builder.depth.base == null ^ depth.base == null) {
            return false;
        }
        if (depth.base != null && (int) (builder.depth.base * 1000) != (int) (depth.base * 1000)) {
            return false;
        }
        return true;
    }

    /**
     * The audit getters read whichever Audit is held: the builder's, the one set by an update, or
     * the default empty one.
     */
    public int getCreatorID() {
        return audit.creator;
    }

    public int getModifierID() {
        return audit.modifier;
    }

    public int getUpdaterID() {
        return audit.updater;
    }

    public Date getCreated() {
        return audit.created;
    }

    public com.valdetix.model3.audit.Audit getAudit() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    SampleAge getSampleAge(int interpID) {
        return ages.get(interpID);
    }

    /**
     * Get age for specific age model by interpID
     *
     * @return age or null if none
     */
    public Double getAge(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age != null) {
            return age.age;
        }
        return null;
    }

    /**
     * Get isotope ratio for specific age model by interpID
     *
     * @return ratio or null if none
     */
    public Double getRatio(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age != null) {
            return age.ratio;
        }
        return null;
    }

    /**
     * Get age error plus for specific age model by interpID
     *
     * @return error or null if none
     */
    public Float getAgeErrorPlus(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age != null) {
            return age.ageErrorPlus;
        }
        return null;
    }

    /**
     * Get age error minus for specific age model by interpID
     *
     * @return error or null if none
     */
    public Float getAgeErrorMinus(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age != null) {
            return age.ageErrorMinus;
        }
        return null;
    }

    /**
     * Get age below unconformity for specific age model by interpID
     *
     * @return age or null if none
     */
    public Double getAgeBelow(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age != null) {
            return age.ageBelow;
        }
        return null;
    }

    /**
     * Shorthand that looks up the age by the interpretation's interpID.
     */
    public Double getAge(WellInterp interp) {
        return getAge(interp.interpID);
    }

    public Double getAgeBelow(WellInterp interp) {
        return getAgeBelow(interp.interpID);
    }

    /**
     * Prepares a builder for copying a workspace sample into database db; only a disconnected
     * source is accepted, and its audit is rebuilt for db. Lithology, ages, analyses and grid
     * values are not carried.
     */
    static Builder copyToDatabase(SBdb db, Sample wsSample) throws SQLException, SBException {
        if (wsSample.sbdb.isConnected()) {
            throw new IllegalArgumentException("Illegal attempt to copy database sample");
        }
        Builder builder = new Builder();
        builder.type(wsSample.type).label(wsSample.textLabel).topDepth(wsSample.depth.top).baseDepth(wsSample.depth.base);
        builder.audit(new Audit(db, wsSample.sbdb, wsSample.audit));
        //no lithology copied
        return builder;
    }

    /**
     * The reverse direction: the source must be connected, and fillWorkspace runs on its audit
     * before the new Audit for the workspace is built from it.
     */
    static Builder copyToWorkspace(SBdb ws, Sample dbSample) throws SQLException, SBException {
        if (!dbSample.sbdb.isConnected()) {
            throw new IllegalArgumentException("Illegal attempt to copy workspace sample");
        }
        Builder builder = new Builder();
        builder.type(dbSample.type).label(dbSample.textLabel).topDepth(dbSample.depth.top).baseDepth(dbSample.depth.base);
        dbSample.audit.fillWorkspace(dbSample.sbdb, ws);
        //ages are not copied
        builder.audit(new Audit(ws, dbSample.sbdb, dbSample.audit));
        //no lithology copied
        return builder;
    }

    /**
     * Reads one DEX sample section in two passes over the same lines. The first pass gathers
     * sample fields, age and lithology, then finds or adds the sample in the well. The second pass
     * builds analyses, each closed when the next DISCIPLINE line or the end of the section is
     * reached, with species lines gathered as occurrence builders. The returned sample may be one
     * that already existed.
     */
    static Sample parseSample(SBdb db, Lithdesc lithdesc, DEXFile.DEXsection section,
            char sectionType, Well well,
            Set dataTypes, int[] wellAbn,
            boolean setWellHeaderUnits,
            HashMap<Integer, Sample> dups) throws SBException, SQLException {
        Builder builder = new Builder();
        char displayUnits = 'M';
        int sampID = 0;
        String donorAnalyst = null;
        //may not exist
        SampleAge age = null;
        List<SampleLithologyUnit> liths = new LinkedList<SampleLithologyUnit>();
        Audit audit = new Audit();
        // '\0' means the second pass has not seen a DISCIPLINE line yet.
        char discID = '\0';
        int lithCode = 0;
        int lithPercent = 0;
        String analyst = null;
        String picker = null;
        String source = null;
        String notes = null;
        Date smpdtlModified = null;
        String smpdtlModifier = null;
        float coarse = 0, medium = 0, fine = 0, weight = 0;

        Smpdtl.AnalysisType analysisType = Smpdtl.AnalysisType.ANALYSED;
        //triggers on new species not new analysis
        String taxonDonorString = null;
        //taxa fields
        int counts = 0, fssCoarse = 0, fssFine = 0;
        boolean reworked = false, caved = false, marker = false;
        char identType = 'P', form = 'C', growth = 'A';
        String preservation = null, comment = null, colour = null, subjAbund = null, speciesType = null;
        LinkedList<TaxonOcc.Builder> occs = new LinkedList<TaxonOcc.Builder>();
        int specID = 0;
        // First pass: sample fields only; analysis and species labels are ignored here and handled
        // by the second loop.
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            // The separator decides ownership of repeated labels: '=' lines belong to the sample
            // and ':' lines to the current analysis, as the ANALYST and MODIFIED branches show.
            char sepChar = section.sepChar.get(i);
            if (label.equalsIgnoreCase("TOP DEPTH")) {
                // The flag passed to the parser is true only for outcrop ('O') sections.
                builder.topDepth(DepthUtils.parseDepthString(value, sectionType == 'O'));
                displayUnits = DepthUnits.parseDepthUnitsFromString(value).getChar();
                // The well header adopts the file's units only when requested and the parsed unit
                // character is non-zero and differs from the well's.
                if (well.getWellUnits() != displayUnits && displayUnits > 0 && setWellHeaderUnits) {
                    well.getHeader().setWellUnits(displayUnits);
                }
            } else if (label.equalsIgnoreCase("BASE DEPTH")) {
                builder.baseDepth(DepthUtils.parseDepthString(value, sectionType == 'O'));
                displayUnits = DepthUnits.parseDepthUnitsFromString(value).getChar();
                if (well.getWellUnits() != displayUnits && displayUnits > 0 && setWellHeaderUnits) {
                    well.getHeader().setWellUnits(displayUnits);
                }
            } else if (label.equalsIgnoreCase("TYPE")) {
                builder.type(SampleType.parseType(value));
            } else if (label.equalsIgnoreCase("SAMPLE ID")) {
                sampID = Integer.parseInt(value);
                Logger.getLogger(Sample.class.toString()).log(Level.FINE, "Parsing sample, ID=" + sampID);
            } else if (label.equalsIgnoreCase("ANALYST") && sepChar == /*the analysis analyst line uses ':'*/ '=') {
                // Kept locally and copied onto the resolved sample as donorAnalyst after the first
                // pass.
                donorAnalyst = value;
                //sometimes sample analyst doesn't exist in user list
                if (db.getUser(donorAnalyst) == null) {
                    db.getAddUserID(donorAnalyst);
                }
            } else if (label.equalsIgnoreCase("GRID X") || label.equalsIgnoreCase("GRID Y")) {
                //grid values are ignored
            } else if (label.equalsIgnoreCase("LABEL")) {
                builder.label(value);
            } else if (label.equalsIgnoreCase("AGE")) {
                // A plain AGE line starts a new SampleAge, replacing any age object begun by
                // earlier age lines; the other age labels reuse the current one or create it.
                age = new SampleAge();
                age.age = Double.parseDouble(value);
            } else if (label.equalsIgnoreCase("AGE BELOW UNCONFORMITY")) {
                if (age == null) {
                    age = new SampleAge();
                }
                age.ageBelow = Double.parseDouble(value);
            } else if (label.equalsIgnoreCase("AGE ERROR PLUS")) {
                if (age == null) {
                    age = new SampleAge();
                }
                age.ageErrorPlus = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("AGE ERROR MINUS")) {
                if (age == null) {
                    age = new SampleAge();
                }
                age.ageErrorMinus = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("RATIO")) {
                if (age == null) {
                    age = new SampleAge();
                }
                age.ratio = Double.parseDouble(value);
            } else if (label.equalsIgnoreCase("LITHOLOGY CODE")) {
                // A new LITHOLOGY CODE closes the previous component with the latest percent: code
                // 3, percent 60, code 5, percent 40 yields code 3 at 60 when code 5 is read and
                // code 5 at 40 after the loop.
                if (lithCode != 0) {
                    addSampleLithComponent(lithdesc, liths, lithCode, lithPercent);
                    dataTypes.add(SBdb.DTSAMPLELITH);
                }
                lithCode = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("LITHOLOGY PERCENT")) {
                lithPercent = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("CREATED")) {
                try {
                    audit.created = SB.df.parse(value);
                } catch (ParseException ex) {
                    //ignore unparseable date
                }
            } else if (label.equalsIgnoreCase("MODIFIED") && sepChar == '=') {
                try {
                    audit.modified = SB.df.parse(value);
                } catch (ParseException ex) {
                    //ignore unparseable date
                }
            }
        }
        //deal with straggling lith component
        if (lithCode != 0) {
            addSampleLithComponent(lithdesc, liths, lithCode, lithPercent);
            dataTypes.add(SBdb.DTSAMPLELITH);
        }
        // Checked after the whole first pass, because SAMPLE ID may come after the depth lines.
        if (sampID <= 0) {
            throw new SBException("Sample from DEX file has no ID");
        }
        builder.audit(audit);
        // Looks for an equivalent sample already in the well; if there is none, a new one is added
        // with the file's ID.
        Sample sample = well.getSample(builder);
        if (sample == null) {
            try {
                sample = well.addSample(builder, sampID, null);
            } catch (SBPermissionException pe) {
                throw new IllegalStateException("Unexpected permission exception in workspace", pe);
            }
        } else if (sample.getSampID() != sampID) {
            /* TODO Add warning to dup record */
            System.out.println("WARNING: potential sample duplicates (ID " + sampID + ")");
            try {
                sample = well.addSample(builder, sampID, null);
                if (sample == null) {
                    throw new SBException("Can't add sample: " + sampID);
                }
            } catch (SBPermissionException pe) {
                throw new IllegalStateException("Unexpected permission exception in workspace", pe);
            } catch (SampleInsertException se) {
                //Both samples must be loaded into the same well
                sample = se.clash;
                dups.put(sampID, sample);
            }
        }
        /* Imported sample age data goes to the default interpretation (0). */
        sample.ages.put(0, age);
        for (SampleLithologyUnit u : liths) {
            sample.sampleLithology.add(u);
        }
        sample.donorAnalyst = donorAnalyst;
        //used where the sample needs to display in its native units
        sample.displayUnits = displayUnits;
        // Set to NOTSTORED even when an existing stored sample was reused.
        sample.status = NOTSTORED;

        // Second pass: analysis and species fields; each DISCIPLINE line first closes the analysis
        // begun by the previous one, if any, and then starts a new one.
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            char sepChar = section.sepChar.get(i);
            if (label.equalsIgnoreCase("DISCIPLINE")) {
                // Nothing to close for the first DISCIPLINE line.
                if (discID != '\0') {
                    try {
                        //fall back to the current user when no analyst is given
                        if (analyst == null) {
                            analyst = db.getUser().getAbr();
                        }

                        // Gets the well's analyst header for this analyst and discipline; analyses
                        // of the same analyst and discipline therefore share it.
                        AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
                        //this will use modified from previous analysis
                        Audit smpdtlAudit = new Audit(audit);
                        // The analysis-level MODIFIER and MODIFIED replace the sample audit only
                        // when both are present; the user is found or added by abbreviation and
                        // used for both user fields and both dates.
                        if (smpdtlModifier != null && smpdtlModified != null) {
                            smpdtlAudit = new Audit(db.getAddUserID(smpdtlModifier),
                                    smpdtlModified, db.getAddUserID(smpdtlModifier), smpdtlModified);
                        }

                        Smpdtl smpdtl = new Smpdtl(db, sample, header, null, picker, source, notes, 0, 0, 0, weight, coarse, medium, fine, smpdtlAudit, analysisType);
                        // insert throws on a duplicate analysis ID; the catch below prints it and
                        // parsing goes on with the following lines.
                        sample.insert(smpdtl);
                        dataTypes.add(SBdb.did2dtype(discID));

                        // Flushes the pending species before occurrences are attached, so the last
                        // species of this analysis is included.
                        if (taxonDonorString != null) {
                            // Creates the taxon under the file's species ID when the database has
                            // none with that ID.
                            if (db.getTaxon(specID) == null) {
                                db.getTaxon(taxonDonorString, specID, true);
                            }

                            // Reworked wins over caved when both were read.
                            Situation situation = reworked ? Situation.RW : caved ? Situation.CV : Situation.INSITU;
                            TaxonOcc.Builder tbuilder = new TaxonOcc.Builder(db, db.getTaxon(specID), situation, identType == '?',
                                    db.getSpeciesTypeService().getAddLegacySpeciesType(form, growth, speciesType).specTypeID());
                            tbuilder.marker(marker).count(fssCoarse, counts, fssFine).subjAbund(subjAbund);
                            tbuilder.preservation(preservation).colour(colour).comment(comment);
                            occs.add(tbuilder);

                            //this shows how we don't assume that fields carry over 
                            counts = 0;
                            fssCoarse = 0;
                            fssFine = 0;
                            reworked = false;
                            caved = false;
                            marker = false;
                            identType = 'P';
                            form = 'C';
                            growth = 'A';
                            preservation = null;
                            comment = null;
                            colour = null;
                            subjAbund = null;
                            speciesType = null;
                            // Weight is cleared here, but picker, source, notes, fractions and the
                            // analysis-level modifier carry over to the next analysis unless new
                            // lines replace them.
                            weight = 0;
                        }
                        //need a semi-quant scheme if any subjective abundances found but there might not be an explicit one, so might have to grab a well discipline one if necessary
                        boolean hasSemiQuant = false;
                        for (TaxonOcc.Builder occ : occs) {
                            if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0) {
                                hasSemiQuant = true;
                            }
                            smpdtl.insertOccurrence(occ, well.getWellID(), false);
                        }
                        if (hasSemiQuant) {
                            // Prefers the well's scheme for this discipline; if that is 0, takes
                            // the first positive scheme of any discipline, and sets none when all
                            // are 0. With wellAbn {0, 0, 4, 7} and discipline index 0, scheme 4 is
                            // chosen.
                            int abnSchID = wellAbn[SBdb.did2i(discID)];
                            //use (almost) anything
                            if (abnSchID == 0) {
                                for (int aID : wellAbn) {
                                    if (aID > 0) {
                                        abnSchID = aID;
                                        break;
                                    }
                                }
                            }
                            if (abnSchID > 0) {
                                header.setAbnScheme(abnSchID);
                            }
                        }
                        // A fresh list and no pending species, so the next analysis starts empty.
                        occs = new LinkedList<TaxonOcc.Builder>();
                        taxonDonorString = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The new discipline is the first character of the value.
                discID = value.charAt(0);
            } else if (label.equalsIgnoreCase("MODIFIED") && sepChar == ':') {
                try {
                    smpdtlModified = SB.df.parse(value);
                } catch (ParseException ex) {
                    //ignore unparseable date
                }
            } else if (label.equalsIgnoreCase("MODIFIER") && sepChar == ':') {
                smpdtlModifier = value;
            } else if (label.equalsIgnoreCase("ANALYST") && sepChar == ':') {
                analyst = value;
            } else if (label.equalsIgnoreCase("PICKER")) {
                picker = value;
            } else if (label.equalsIgnoreCase("SOURCE")) {
                source = value;
            } else if (label.equalsIgnoreCase("NOTES")) {
                notes = value;
            } else if (label.equalsIgnoreCase("COARSE FRACTION")) {
                coarse = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("MEDIUM FRACTION")) {
                medium = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("FINE FRACTION")) {
                fine = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("WEIGHT")) {
                weight = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("ANALYSIS")) {
                //all we're interested in is barren at the moment
                if (value.equalsIgnoreCase("Barren")) {
                    analysisType = Smpdtl.AnalysisType.BARREN;
                }
            } else if (label.equalsIgnoreCase("SPECIES") && sepChar == '=') {
                /* Add occurrence to current analysis.
                 TODO Need test records
                 */
                if (taxonDonorString != null) {
                    if (db.getTaxon(specID) == null) {
                        db.getTaxon(taxonDonorString, specID, true);
                    }

                    Situation situation = reworked ? Situation.RW : caved ? Situation.CV : Situation.INSITU;
                    TaxonOcc.Builder tbuilder = new TaxonOcc.Builder(db, db.getTaxon(specID), situation, identType == '?',
                            db.getSpeciesTypeService().getAddLegacySpeciesType(form, growth, speciesType).specTypeID());
                    tbuilder.marker(marker).count(fssCoarse, counts, fssFine).subjAbund(subjAbund);
                    tbuilder.preservation(preservation).colour(colour).comment(comment);
                    occs.add(tbuilder);

                    //this shows how we don't assume that fields carry over 
                    counts = 0;
                    fssCoarse = 0;
                    fssFine = 0;
                    reworked = false;
                    caved = false;
                    marker = false;
                    identType = 'P';
                    form = 'C';
                    growth = 'A';
                    preservation = null;
                    comment = null;
                    colour = null;
                    subjAbund = null;
                    speciesType = null;

                    // Set only when a previous species is flushed, so the first species of an
                    // analysis leaves a BARREN type in place.
                    analysisType = Smpdtl.AnalysisType.ANALYSED;
                }
                taxonDonorString = value;
            } else if (label.equalsIgnoreCase("SPECIES ID")) {
                specID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("SPECIES COUNT")) {
                counts = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("SPECIES COUNT COARSE")) {
                fssCoarse = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("SPECIES COUNT FINE")) {
                fssFine = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("QUALIFIER")) {
                // Only the first character counts: 'R' marks the occurrence as reworked, and '?'
                // sets identType, which becomes a boolean flag on the occurrence builder.
                if (value.charAt(0) == 'R') {
                    reworked = true;
                }
                if (value.charAt(0) == '?') {
                    identType = '?';
                }
            } else if (label.equalsIgnoreCase("FLAG")) {
                // 'C' marks caved, 'M' marks a marker.
                if (value.charAt(0) == 'C') {
                    caved = true;
                }
                if (value.charAt(0) == 'M') {
                    marker = true;
                }
            } else if (label.equalsIgnoreCase("FORM")) {
                form = value.charAt(0);
            } else if (label.equalsIgnoreCase("GROWTH STAGE")) {
                growth = value.charAt(0);

            } else if (label.equalsIgnoreCase("SPECIES TYPE")) {
                speciesType = value;
            } else if (label.equalsIgnoreCase("PRESERVATION")) {
                preservation = value;
            } else if (label.equalsIgnoreCase("SP COMMENT")) {
                comment = value;
            } else if (label.equalsIgnoreCase("COLOUR")) {
                colour = value;
            } else if (label.equalsIgnoreCase("ABUNDANCE")) {
                subjAbund = value;
            }
        }
        //deal with straggling occurrence
        if (taxonDonorString != null) {
            if (db.getTaxon(specID) == null) {
                db.getTaxon(taxonDonorString, specID, true);
            }

            Situation situation = reworked ? Situation.RW : caved ? Situation.CV : Situation.INSITU;
            TaxonOcc.Builder tbuilder = new TaxonOcc.Builder(db, db.getTaxon(specID), situation, identType == '?',
                    db.getSpeciesTypeService().getAddLegacySpeciesType(form, growth, speciesType).specTypeID());
            tbuilder.marker(marker).count(fssCoarse, counts, fssFine).subjAbund(subjAbund);
            tbuilder.preservation(preservation).colour(colour).comment(comment);
            occs.add(tbuilder);
        }
        // Closes the last analysis as the loop does, except that the abundance scheme comes
        // straight from this discipline's entry in wellAbn without the fallback search.
        if (discID != '\0') {
            try {
                if (analyst == null) {
                    analyst = db.getUser().getAbr();
                }
                AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
                //this will use modified from previous analysis
                Audit smpdtlAudit = new Audit(audit);
                if (smpdtlModifier != null && smpdtlModified != null) {
                    smpdtlAudit = new Audit(db.getAddUserID(smpdtlModifier),
                            smpdtlModified, db.getAddUserID(smpdtlModifier), smpdtlModified);
                }

                Smpdtl smpdtl = new Smpdtl(db, sample, header, null, picker, source, notes, 0, 0, 0, weight, coarse, medium, fine, smpdtlAudit, analysisType);
                sample.insert(smpdtl);
                dataTypes.add(SBdb.did2dtype(discID));

                boolean hasSemiQuant = false;
                for (TaxonOcc.Builder occ : occs) {
                    if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0) {
                        hasSemiQuant = true;
                    }
                    smpdtl.insertOccurrence(occ, well.getWellID(), false);
                }
                if (hasSemiQuant) {
                    header.setAbnScheme(wellAbn[SBdb.did2i(discID)]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sample;
    }

    /**
     * Adds the percent to an existing unit with the same description, or appends a new unit: code
     * 3 at 30 and then code 3 at 20 give one unit at 50.
     */
    private static void addSampleLithComponent(Lithdesc lithdesc, List<SampleLithologyUnit> liths, int lithCode, int lithPercent) throws SBException {
        //add to an existing component with the same lithology
        boolean lithAlreadyExists = false;
        for (SampleLithologyUnit unit : liths) {
            if (unit.getDescription().equals(lithdesc.getLithology(lithCode))) {
                unit.setPercent(unit.getPercent() + lithPercent);
                lithAlreadyExists = true;
                break;
            }
        }
        if (!lithAlreadyExists) {
            SampleLithologyUnit lith = new SampleLithologyUnit(
                    lithdesc.getLithology(lithCode),
                    lithPercent);
            liths.add(lith);
        }
    }

    /**
     * Like getDefaultSampleAge, but for any interpretation.
     */
    private SampleAge getAddAge(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age == null) {
            age = new SampleAge();
            ages.put(interpID, age);
        }
        return age;
    }

    //replaces the lithology with copies of the given one
    public void copyLithology(SampleLithology rhs) {
        sampleLithology.getLithology().clear();
        for (SampleLithologyUnit lith : rhs.getLithology()) {
            // The copy constructor keeps rhs's units separate from this sample's.
            sampleLithology.add(new SampleLithologyUnit(lith));
        }
    }

    /**
     * Get smpdtls, should optimise for live use
     */
    @Deprecated
    public List<Smpdtl> getSmpdtls() {
        return analyses;
    }

    public List<Smpdtl> getAnalysesCopy() {
        // Shallow copy: the list is new, the Smpdtl objects are shared.
        return new LinkedList<>(analyses);
    }

    /**
     * Constructor for a sample not yet stored
     */
    public Sample(SBdb sbdb, char sectionType, Double topDepth, Double baseDepth, SampleType sampleType, String label, SampleLithologyUnit... lithology) throws SBException {
        this.sbdb = sbdb;
        this.sectionType = SectionType.getSectionType(sectionType);
        setDepth(topDepth, baseDepth, 'M');
        type = sampleType;
        textLabel = label;
        sampleLithology = new SampleLithology();
        sampID = 0;
        wellID = 0;
        if (lithology != null) {
            for (SampleLithologyUnit lu : lithology) {
                sampleLithology.add(lu);
            }
        }

        // The new sample starts with this one placeholder analysis, which has no header and no
        // audit.
        analyses.add(new Smpdtl(sbdb, this, null, null, "PICK", "SOURCE", "Notes", 0, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, null, Smpdtl.AnalysisType.ANALYSED));

    }

    /* Load a stored sample, or refresh the given one from the database. */
    public static Sample load(SBdb sbdb, int wellID, int sampID, SectionType sectionType, Sample sample) throws SQLException, SBException {
        if (sample != null && (sample.sampID != sampID || sample.wellID != wellID || sample.sbdb != sbdb)) {
            throw new IllegalArgumentException("Illegal attempt to update sample");
        }
        Builder builder = new Builder();
        String sql = "SELECT top_depth,base_depth,type,grid_x,grid_y,label," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("SAMPLES")
                + " WHERE well_id=" + wellID
                + " AND samp_id =" + sampID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (!rs.next()) {
                //ID was found in caller method
                assert false;
                // With assertions disabled, a missing row makes load return null.
                return null;
            }
            BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == DBType.SQLITE);
            BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == DBType.SQLITE);
            // A null column value leaves that end of the builder's depth unset.
            if (topDepth != null) {
                builder.topDepth(topDepth.doubleValue());
            }
            if (baseDepth != null) {
                builder.baseDepth(baseDepth.doubleValue());
            }
            builder.type(SampleType.parseType(rs.getString("type")));
            builder.label(rs.getString("label"));

            builder.audit(new Audit(rs));
        }
        // Only the new-sample branch runs validation; the refresh branch copies the fields as
        // read.
        if (sample == null) {
            sample = builder.buildExisting(sbdb, wellID, sampID, sectionType);
        } else {
            // Writes into the existing SampleDepth object; lithology, ages and analyses are left
            // untouched.
            sample.depth.top = builder.depth.top;
            sample.depth.base = builder.depth.base;
            sample.type = builder.type;
            sample.textLabel = builder.textLabel;
            sample.audit = builder.audit;
        }
        return sample;

    }

    /**
     * Changing between section types flips the sign of both ends, so top 25.0 becomes -25.0;
     * setting the same type again changes nothing.
     */
    void setSectionType(char newType) {
        SectionType newSectionType = SectionType.getSectionType(newType);
        if (sectionType != newSectionType) {
            if (depth != null) {
                if (depth.top != null) {
                    depth.top = -depth.top;
                }
                if (depth.base != null) {
                    depth.base = -depth.base;
                }
            }
            sectionType = newSectionType;
        }
    }

    /**
     * Get sample type
     *
     * @return
     */
    public SampleType getType() {
        return type;
    }

    public String getTypeString() {
        // An empty string stands in for a missing type, so callers do not hit a null.
        if (type == null) {
            return "";
        }
        return type.name();
    }

    Date getAgeUpdated(int interpID) {
        SampleAge age = ages.get(interpID);
        if (age != null) {
            return age.audit.updated;
        }
        return null;
    }

    public Date getUpdated() {
        return audit.updated;
    }

    /**
     * Update database sample label from a workspace sample
     *
     * @throws SQLException
     */
    public void update(Well well, Sample sample) throws SQLException {
        if (!sbdb.isConnected() || sample.sbdb.isConnected()) {
            throw new IllegalStateException("Illegal attempt to update workspace sample");
        }
        // added audit fields
        Audit temp = new Audit(audit);

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("samples")
                    + " SET label=" + SB.DBString(sample.textLabel) + ","
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE samp_id=" + sampID + " AND well_id=" + well.getWellID();
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        textLabel = sample.textLabel;
        audit = temp;
    }

    /**
     * Returns false without writing when the builder matches type, both ends to the millimetre and
     * the label; otherwise writes every field when connected, then applies them in memory through
     * setDepth in metres, which throws when top exceeds base or an end exceeds 99999.
     */
    boolean update(Builder builder) throws SQLException, SBException {
        builder.validate();
        if (isEquivalent(builder)) {
            if ((builder.textLabel == null && textLabel == null) || builder.textLabel.equals(textLabel)) {
                return false;
            }
        }
        Audit temp = new Audit(audit);
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("samples")
                        + " SET top_depth=" + builder.depth.top + ",base_depth=" + builder.depth.base + ",type='" + builder.type.name() + "',label=" + SB.DBString(builder.textLabel) + ","
                        + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        setDepth(builder.depth.top, builder.depth.base, 'M');
        type = builder.type;
        textLabel = builder.textLabel;
        audit = temp;
        return true;
    }

    /* getLabel() returns an empty string if no label available. */
    public String getLabel() {
        if (textLabel == null || textLabel.length() <= 0) {
            return "";
        }
        return textLabel;
    }

    /**
     * Get modified date
     *
     * @return modified date
     */
    public Date getModified() {
        return audit.modified;
    }

    public double getDepth() {
        // Without a database handle the base end is preferred.
        return depth.getDepth(sbdb != null ? sbdb.useSampleTops() : false);
    }

    public double getDepth(char units) {
        // Converts the primary depth from metres to the given unit.
        return DepthUtils.convFromM(getDepth(), units);
    }

    public boolean hasDepthRange() {
        if (depth == null) {
            return false;
        }
        // True only for a real interval: both ends set and more than SMALL apart, so 100.0 to
        // 100.002 is not a range.
        return depth.top != null && depth.base != null && Math.abs(depth.top - depth.base) > SMALL;
    }

    /**
     * Replaces the interval with a single end in metres; conversion uses the sample's section type
     * when useSectionType is set, otherwise 'W'.
     */
    public void setDepth(double d, char units, boolean useSampleTops, boolean useSectionType) {
        //target use
        if (useSampleTops) {
            depth = new SampleDepth(DepthUtils.convToM(d, units, useSectionType ? sectionType.getCharType() : 'W'), null);
        } else {
            depth = new SampleDepth(null, DepthUtils.convToM(d, units, useSectionType ? sectionType.getCharType() : 'W'));
        }
    }

    public boolean hasTopDepth() {
        if (depth == null) {
            return false;
        }
        return depth.top != null;
    }

    public boolean hasBaseDepth() {
        if (depth == null) {
            return false;
        }
        return depth.base != null;
    }

    /**
     * A missing top gives 0 rather than null; a missing depth object throws.
     */
    public double getTopDepth(char units) {
        if (depth == null) {
            throw new NullPointerException("Null depth requested for sample, ID no: " + sampID);
        }
        if (depth.top == null) {
            return 0;
        }
        return DepthUtils.convFromM(depth.top, units, sectionType.getCharType());
    }

    /**
     * A missing base gives 0 rather than null; a missing depth object throws.
     */
    public double getBaseDepth(char units) {
        if (depth == null) {
            throw new NullPointerException("Null depth requested for sample, ID no: " + sampID);
        }
        if (depth.base == null) {
            return 0;
        }
        return DepthUtils.convFromM(depth.base, units, sectionType.getCharType());
    }

    /**
     * Return top depth in metres
     *
     * @return
     */
    public Double getTopDepth() {
        // In metres, and null when only a base is set.
        if (depth == null) {
            throw new IllegalStateException("Null depth requested for sample, ID: " + sampID);
        }
        return depth.top;
    }

    /**
     * Get base depth in metres
     *
     * @return
     */
    public Double getBaseDepth() {
        if (depth == null) {
            throw new IllegalStateException("Null depth requested for sample, ID: " + sampID);
        }
        return depth.base;
    }

    public boolean hasDepth() {
        return depth != null;
    }

    /**
     * The order rule depends on the section: in wells the top must not exceed the base, in
     * outcrops the base must not exceed the top. The new base is stored before the checks run, so
     * it stays in place when one of them throws.
     */
    public void setBaseDepth(double d, char units) throws SBException {
        if (depth == null) {
            depth = new SampleDepth(null, DepthUtils.convToM(d, units, sectionType.getCharType()));
        } else {
            depth.base = DepthUtils.convToM(d, units, sectionType.getCharType());
        }
        if (depth.top != null) {
            if (sectionType == SectionType.WELL) {
                if (depth.top > depth.base) {
                    throw new SBException("Top depth larger than base depth: " + DepthUtils.convFromM(depth.top, units) + " - " + DepthUtils.convFromM(depth.base, units));
                }
            } else if (sectionType == SectionType.OUTCROP) {
                if (depth.base > depth.top) {
                    throw new SBException("Base depth larger than top depth: " + DepthUtils.convFromM(depth.top, units) + " - " + DepthUtils.convFromM(depth.base, units));
                }
            }
        }
        // Only an upper bound on the base is checked here.
        if (depth.base > 99999.0) {
            throw new SBException("Base depth set to unreasonably high value: " + DepthUtils.convFromM(depth.base, units));
        }
    }

    void clearDepths() {
        // After this, hasDepth is false and getTopDepth and getBaseDepth throw.
        depth = null;
    }

    /**
     * Same order rules as setBaseDepth; the top must also lie within plus or minus 99999 m.
     */
    public final void setTopDepth(double d, char units) throws SBException {
        if (depth == null) {
            depth = new SampleDepth(DepthUtils.convToM(d, units, sectionType.getCharType()), null);
        } else {
            depth.top = DepthUtils.convToM(d, units, sectionType.getCharType());
        }
        if (depth.base != null) {
            if (sectionType == SectionType.WELL) {
                if (depth.top > depth.base) {
                    throw new SBException("Top depth larger than base depth");
                }
            } else if (sectionType == SectionType.OUTCROP) {
                if (depth.base > depth.top) {
                    throw new SBException("Base depth larger than top depth");
                }
            }
        }
        //Don't allow unreasonable depth bound
        if (depth.top > 99999.0 || depth.top < -99999.0) {
            throw new SBException("Top depth set to unreasonably high value");
        }
    }

    /**
     * Checks use the values as given, before conversion to metres, and either end may be null: top
     * 500 with base 400 throws, while a null top with base 400 passes.
     */
    public void setDepth(Double top, Double base, char units) throws SBException {
        //Top or base (not both) can be null
        if (top != null && base != null && top > base) {
            throw new SBException("Top depth larger than base depth in sample: " + top + " - " + base);
        }
        //Don't allow unreasonable depth bound
        if (top != null && top > 99999.0 || base != null && base > 99999.0) {
            throw new SBException("Top or base depth unreasonably high value in sample: " + top + " - " + base);
        }
        depth = new SampleDepth(
                top == null ? null : DepthUtils.convToM(top, units),
                base == null ? null : DepthUtils.convToM(base, units));
    }

    /**
     * Compare depths, by base first then top
     *
     * @param s
     * @return
     */
    int compareDepth(Sample s) {
        //samples without depth sort after
        if (depth == null || s.depth == null) {
            return 1;
        }
        int compareBase = depth.compareBase(s.depth.base);
        if (compareBase == 0) {
            return depth.compareTop(s.depth.top);
        }
        return compareBase;
    }

    /**
     * Both ends must match within SMALL; since compareTop treats null as equal, a null topDepth
     * matches on the base alone.
     */
    boolean compareDepth(Double topDepth, Double baseDepth) throws SBException {
        if (depth == null) {
            throw new SBException("Attempt to compare null sample depth for sample: " + this);
        }
        if (topDepth == null && baseDepth == null) {
            throw new SBException("Attempt to compare top & base sample depths with sample: " + this);
        }
        boolean b = depth.compareBase(baseDepth) == 0;
        boolean t = depth.compareTop(topDepth) == 0;
        return b && t;
    }

    /**
     * Parse depths, type and label from a sample string
     */
    static Sample.Builder parseDepthTypeLabelString(String buff,
            char units, boolean decideUnits, boolean useSampleTops,
            SectionType sectionType, SampleType defaultSampleType) throws SBException, NumberFormatException {
        Builder builder = new Builder();
        StringTokenizer tok = new StringTokenizer(buff, " -");
        boolean hasTopDepth = false, hasBaseDepth = false, hasType = false, hasUnits = false;
        // The first scan only looks for a standalone unit token ("m", "f" or "ft"), so the units
        // are known before any depth is converted.
        while (tok.hasMoreTokens()) {
            String strg = tok.nextToken();
            if (strg.equalsIgnoreCase("m")) {
                units = 'M';
                hasUnits = true;
            } else if (strg.equalsIgnoreCase("f") || strg.equalsIgnoreCase("ft")) {
                units = 'F';
                hasUnits = true;
            }
        }
        // Without a unit token, any letter m or f or an apostrophe in the text decides; f and the
        // apostrophe are tested last, so text containing both letters ends up in feet.
        if (!hasUnits && decideUnits) {
            if (buff.indexOf('m') >= 0 || buff.indexOf('M') >= 0) {
                units = 'M';
            }
            if (buff.indexOf('f') >= 0 || buff.indexOf('F') >= 0) {
                units = 'F';
            }
            if (buff.indexOf('\'') >= 0) {
                units = 'F';
            }
        }
        tok = new StringTokenizer(buff, " -");
        while (tok.hasMoreTokens()) {
            String strg = tok.nextToken();
            //skip all units info not needed any more
            if (hasUnits && (strg.equalsIgnoreCase("m") || strg.equalsIgnoreCase("f") || strg.equalsIgnoreCase("ft"))) {
                hasUnits = false;
                continue;
            }
            // Numeric tokens fill the top, then the base, then the label; "1234.5m" is accepted
            // because stripUnitsFromDepth cuts the suffix.
            if (Character.isDigit(strg.charAt(0))) {
                if (!hasTopDepth) {
                    builder.topDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(strg)), units, sectionType.getCharType()));
                    hasTopDepth = true;
                } else if (!hasBaseDepth) {
                    builder.baseDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(strg)), units, sectionType.getCharType()));
                    hasBaseDepth = true;
                } else {
                    if (!strg.toUpperCase().trim().equals("SAMPLE")) {
                        builder.label(strg);
                    }
                    if (hasTopDepth) {
                        hasBaseDepth = true;
                    }
                }
            } else {
                // A word after the top closes the base slot, so in "100 SWC 2" the 2 becomes the
                // label, not a base.
                if (hasTopDepth) {
                    hasBaseDepth = true;
                }
                // A word that is not a known type is appended to the label and the default type is
                // set, but hasType stays false, so a later word can still set the type.
                if (!hasType) {
                    parseType(strg, builder);
                    if (builder.type == null) {
                        builder.textLabel = builder.textLabel + strg;
                        builder.type(defaultSampleType);
                    } else {
                        hasType = true;
                    }
                } else if (!strg.toUpperCase().trim().equals("SAMPLE")) {
                    builder.textLabel = builder.textLabel + strg;
                }
            }
        }
        if (builder.type == null) {
            builder.type(defaultSampleType);
        }
        return builder;
    }

    /**
     * For tokens that start with SWC or SC, the characters after the prefix are appended to the
     * label, so "SWC12" adds "12"; the assertions expect both prefixes to parse as SampleType.SC.
     */
    private static void parseType(String buff, Builder builder) {
        builder.type(SampleType.parseType(buff));
        if (buff.startsWith("SWC")) {
            builder.label(builder.textLabel + buff.substring(3));
            assert builder.type == SampleType.SC;
        } else if (buff.startsWith("SC")) {
            builder.label(builder.textLabel + buff.substring(2));
            assert builder.type == SampleType.SC;
        }
    }

    /**
     * Get original sample type from sample string
     */
    public String getDonorSampleType() {
        return donorSampleType;
    }

    /**
     * Parse top and base depth from single depth string suitible for large text
     * boxes where sample depths are all entered in a column
     */
    public static Builder parseDepthString(String buff, char units, boolean decideUnits, boolean useSampleTops) throws NumberFormatException {
        if (decideUnits) {
            buff = buff.trim();
            if (buff.indexOf('m') >= 0 || buff.indexOf('M') >= 0) {
                units = 'M';
            }
            if (buff.indexOf('f') >= 0 || buff.indexOf('F') >= 0) {
                units = 'F';
            }
            if (buff.indexOf('\'') >= 0) {
                units = 'F';
            }
        }
        Builder builder = new Builder();
        StringTokenizer tok = new StringTokenizer(buff, " -");
        if (tok.countTokens() == 1) {
            String depthString = tok.nextToken();
            if (useSampleTops) {
                builder.topDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(depthString)), units));
            } else {
                builder.baseDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(depthString)), units));
            }
        } else {
            String topDepthString = tok.nextToken();
            String baseDepthString = tok.nextToken();
            try {
                builder.topDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(topDepthString)), units));

                builder.baseDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(baseDepthString)), units));
            } catch (NumberFormatException numberFormatException) {
            }
        }
        return builder;
    }

    /**
     * Strip units from a pure depth string (i.e. ensure not end with m or f)
     */
    public static String stripUnitsFromDepth(String buff) {//changed to deal with ft
        buff = buff.trim();
        buff = buff.toLowerCase();
        if (buff.indexOf('m') > 0) {
            buff = buff.substring(0, buff.indexOf('m'));
        }
        if (buff.indexOf('f') > 0) {
            buff = buff.substring(0, buff.indexOf('f'));
        }
        if (buff.indexOf('\'') > 0) {
            buff = buff.substring(0, buff.indexOf('\''));
        }
        // Removing a comma shifts the next character into position i, which the loop then steps
        // past; a comma at the end is simply dropped.
        for (int i = 0; i < buff.length(); i++) {
            if (!Character.isDigit(buff.charAt(i)) && buff.charAt(i) != '.' && buff.charAt(i) != ',') {
                System.out.println("Warning: truncating string: " + buff);
                buff = buff.substring(0, i);
            } else if (buff.charAt(i) == ',') {
                if (buff.length() > i + 1) {
                    buff = buff.substring(0, i) + buff.substring(i + 1);
                } else {
                    buff = buff.substring(0, i);
                }
            }
        }
        return buff;
    }

    /**
     * Compare by depth, must have workable depth strings
     */
    @Override
    public int compareTo(Sample other) {
        // Delegates to SampleComparator; the static insert treats a result of 0 as a duplicate.
        return SampleComparator.compareSamples(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sample other = (Sample) obj;
        if (this.sampID != other.sampID) {
            return false;
        }
        return true;
    }

    /**
     * Set sample type
     */
    public void setType(SampleType type) throws SBException {
        if (type == null) {
            throw new SBException("Can't set sample type to null");
        }
        this.type = type;
    }

    /**
     * Set sample label
     */
    void setLabel(String label) {
        if (label != null) {
            textLabel = label;
        }
    }

    /**
     * Reloads lithology from SBSLITH for stored samples only, clearing the list first so repeated
     * loads do not duplicate units; descriptions come from the database's Lithdesc, not from the
     * lithdesc parameter.
     */
    void loadLithology(int wellID, Lithdesc lithdesc) throws SQLException, SBException {
        if (sampID > 0) {
            sampleLithology.getLithology().clear();
            String sql = "SELECT lith_id,percnt"
                    + " FROM " + sbdb.DBTableName("SBSLITH")
                    + " WHERE samp_id=" + sampID
                    + " AND well_id=" + wellID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int lithID = rs.getInt("lith_id");
                    SampleLithologyUnit lith = new SampleLithologyUnit(sbdb, sbdb.getLithdesc().getLithology(lithID), rs.getInt("percnt"));
                    sampleLithology.add(lith);
                }
            }
        }
    }

    public Color getDbStatus() {
        return null;
    }

    public String dbStatusString() {
        return null;
    }

    /**
     * Resolves UNKNOWN lazily, comparing by identity with the SbugsStatus constant: a non-zero ID
     * means STORED, zero means NOTSTORED.
     */
    public Color getStatus() {
        if (status == UNKNOWN) {
            if (sampID != 0) {
                status = STORED;
            } else {
                status = NOTSTORED;
            }
        }
        return status;
    }

    /**
     * Skipped for unstored samples and while imported ages wait to be stored; otherwise the cached
     * age for interpID is replaced by the stored one, or removed when the database holds none.
     */
    void loadAges(int wellID, int interpID) throws SQLException {
        if (sampID == 0) {
            return;
        }
        if (hasImportedAgeData) {
            //keep imported ages until stored
            return;
        }
        //remove current data
        ages.remove(interpID);
        SampleAge age = new SampleAge(sbdb, sampID, wellID, interpID);
        if (age.hasData()) {
            ages.put(interpID, age);
        }
    }

    /**
     * Zero for discipline, analyst or analysis number means no filter on that field; discID 0 with
     * analyst 12 collects taxa from every discipline analysed by user 12.
     */
    void fillTaxa(HashMap<Integer, Taxon> taxa, char discID, int analyst, int analyNo) {
        for (Smpdtl smpdtl : analyses) {
            if ((discID != 0 && discID != smpdtl.getDiscID())
                    || analyst != 0 && smpdtl.getHeader().getAnalystUsrid() != analyst
                    || analyNo != 0 && smpdtl.getHeader().getAnalyNumber() != analyNo) {
                continue;
            }
            smpdtl.fillTaxonList(taxa);
        }
    }

    public boolean hasDisciplineData(char discID) {
        for (Smpdtl smpdtl : analyses) {
            if (smpdtl.getDiscID() == discID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the running value through each matching analysis in list order and returns what the
     * last one gives back; a null header selects every analysis.
     */
    String hasSemiQuantData(AnalystHeader hdr, String semiQuant) {
        for (Smpdtl smpdtl : analyses) {
            if (hdr == null || smpdtl.getHeader() == hdr) {
                semiQuant = smpdtl.hasSemiQuantData(semiQuant);
            }
        }
        return semiQuant;
    }

    /**
     * Deletes the image sets of the sample's occurrences, then its rows in SBSLITH, SBSSR, FAULTS,
     * TAXONOCC and SMPDTL, and the SAMPLES row last; unstored samples are skipped.
     */
    void delete(int wellID) throws SQLException {
        if (sampID == 0) {
            return;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            //Delete any images associated with this sample's occurrences
            String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID + " AND image_set_id > 0";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // The set drops repeated image set IDs before deletion.
            Set<Integer> imgIDs = new HashSet<Integer>();
            while (rs.next()) {
                imgIDs.add(rs.getInt("image_set_id"));
            }
            // Runs before TAXONOCC is cleared, since the image set IDs were read from those rows.
            OccurrenceImageDelete.deleteImageSetsWithTypeCheck(sbdb.getImageRecordService(), sbdb.getTaxonImageService(), sbdb.getWellService(), imgIDs, wellID);
            //images deleted
            sql = "DELETE FROM " + sbdb.DBTableName("SBSLITH") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("SBSSR") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("FAULTS") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Get well id
     *
     * @return
     */
    public int getWellID() {
        return wellID;
    }

    /**
     * Summarise interval, env, comment, event, fault, lithology, age and
     * sequence pick records that refer to this sample in the given well.
     *
     * @param wellID
     * @return
     * @throws SQLException
     */
    public String getIGDOccurrences(int wellID) throws SQLException {
        String strg = "";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String table = sbdb.DBTableName("IGD");
            // A row counts once even when the sample is both its top and its base.
            String sql = "SELECT count(d1.top_id) AS n FROM " + table + " d1"
                    + " WHERE (d1.top_id=" + sampID + " OR d1.base_id=" + sampID + ")"
                    + " AND d1.well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Interval" + (n > 1 ? "s, " : ", ");
                }
            }
            table = sbdb.DBTableName("IGD_ENV");
            sql = "SELECT count(d1.top_id) AS n FROM " + table + " d1"
                    + " WHERE (d1.top_id=" + sampID + " OR d1.base_id=" + sampID + ")"
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Env" + (n > 1 ? "s, " : ", ");
                }
            }
            table = sbdb.DBTableName("BCMMNTS");
            sql = "SELECT count(d1.usamp_id) AS n FROM " + table + " d1"
                    + " WHERE (d1.usamp_id=" + sampID + " OR d1.lsamp_id=" + sampID + ") "
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Comment" + (n > 1 ? "s, " : ", ");
                }
            }
            table = sbdb.DBTableName("EVENTS");
            sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1"
                    + " WHERE d1.samp_id=" + sampID
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Event" + (n > 1 ? "s, " : ", ");
                }
            }
            table = sbdb.DBTableName("FAULTS");
            sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1"
                    + " WHERE d1.samp_id=" + sampID
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Fault" + (n > 1 ? "s, " : ", ");
                }
            }
            table = sbdb.DBTableName("SBSLITH");
            sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1"
                    + " WHERE d1.samp_id=" + sampID
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Liths, ";
                }
            }
            table = sbdb.DBTableName("SBSSR");
            sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1"
                    + " WHERE d1.samp_id=" + sampID
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Age, ";
                }
            }
            table = sbdb.DBTableName("SQPICK");
            sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1"
                    + " WHERE d1.samp_id=" + sampID
                    + " AND d1.well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int n = rs.getInt("n");
                if (n > 0) {
                    strg += n + " Sequence Pick" + (n > 1 ? "s" : "");
                }
            }
            // trim removes the trailing space and the check drops the last comma; the
            // sequence-pick entry adds no comma.
            strg = strg.trim();
            if (strg.endsWith(",")) {
                strg = strg.substring(0, strg.length() - 1);
            }
        }
        return strg;
    }

    /**
     * Repoints every reference from this sample's ID to newSampID within the well, then deletes
     * this sample's SAMPLES row; this object keeps its old ID. Rows that already refer to
     * newSampID stay, so both sets end up under the new ID.
     */
    void replace(int wellID, int newSampID) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("SBSLITH") + " SET samp_id=" + newSampID + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("SBSSR") + " SET samp_id=" + newSampID + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET samp_id=" + newSampID + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET samp_id=" + newSampID + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("EVENTS") + " SET samp_id=" + newSampID + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            //IGDS
            sql = "UPDATE " + sbdb.DBTableName("IGD") + " SET top_id=" + newSampID + " WHERE top_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET top_id=" + newSampID + " WHERE top_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("IGD") + " SET base_id=" + newSampID + " WHERE base_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET base_id=" + newSampID + " WHERE base_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            //Comments
            sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") + " SET usamp_id=" + newSampID + " WHERE usamp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") + " SET lsamp_id=" + newSampID + " WHERE lsamp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            //Finally, delete this sample
            sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Get the data type of the first record in the database that refers to
     * this sample, or 0 if none.
     *
     * @param wellID
     * @return
     * @throws SQLException
     */
    int hasIGDdataInDB(int wellID) throws SQLException, SBException {
        if (sampID == 0) {
            return 0;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT igd_type FROM " + sbdb.DBTableName("IGD") + " WHERE top_id=" + sampID + " AND well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                // The interval's own type is mapped to a data type rather than returning a fixed
                // constant.
                return IGDIntervalZone.igdType2dType(rs.getInt("igd_type"));
            }
            sql = "SELECT top_id FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE top_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return SBdb.DTENV;
            }
            sql = "SELECT igd_type FROM " + sbdb.DBTableName("IGD") + " WHERE base_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return IGDIntervalZone.igdType2dType(rs.getInt("igd_type"));
            }
            sql = "SELECT base_id FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE base_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return SBdb.DTENV;
            }
            sql = "SELECT samp_id FROM " + sbdb.DBTableName("SQPICK") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return SBdb.DTSQPICK;
            }
            sql = "SELECT samp_id FROM " + sbdb.DBTableName("SBSLITH") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return 21;
            }
            sql = "SELECT disc_id FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE usamp_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
            }
            sql = "SELECT disc_id FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE lsamp_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
            }
            sql = "SELECT samp_id FROM " + sbdb.DBTableName("EVENTS") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return SBdb.DTEVENTS;
            }
            sql = "SELECT samp_id FROM " + sbdb.DBTableName("SBSSR") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Get any analysis for given discipline and analyst (any analyst if
     * empty).
     *
     * @param discID
     * @return first smpdtl for discipline
     * @throws SQLException
     * @throws SBException
     */
    public Smpdtl getAnySmpdtl(char discID, String analyst) throws SQLException, SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID
                    && (analyst.length() == 0 || smpdtl.getAnalystAbr().equals(analyst))) {
                return smpdtl;
            }
        }
        return null;
    }

    /**
     * Get smpdtl given disc and analyst and analynumber ID. Legacy routine.
     *
     * @param discID
     * @param analyst
     * @param suiteNo
     * @return matching smpdtl or null
     * @throws SQLException
     * @throws SBException
     */
    public Smpdtl getSmpdtl(char discID, String analyst, int suiteNo) throws SQLException, SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID
                    && (analyst.length() == 0 || smpdtl.getAnalystAbr().equals(analyst))
                    && smpdtl.getAnalyNo() == suiteNo) {
                return smpdtl;
            }
        }
        return null;
    }

    /**
     * Combines distinct analyst abbreviations from SMPDTL, for stored samples, with those of
     * analyses in memory, skipping ones already listed; discID 0 means every discipline.
     */
    public LinkedList getAnalysts(int wellID, char discID) throws SQLException, SBException {
        LinkedList analysts = new LinkedList();
        // take from database
        if (sampID > 0) {
            String sql = "SELECT distinct analyst FROM " + sbdb.DBTableName("SMPDTL")
                    + " WHERE samp_id=" + sampID
                    + " AND well_id=" + wellID;
            if (discID > 0) {
                sql += " AND disc_id='" + discID + "'";
            }
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    analysts.add(rs.getString("analyst"));
                }
            }
        }
        //take from import cache
        for (Smpdtl dtl : analyses) {
            if ((discID != 0 && discID != dtl.getDiscID())
                    || analysts.contains(dtl.getAnalystAbr())) {
                continue;
            }
            analysts.add(dtl.getAnalystAbr());
        }
        return analysts;
    }

    /**
     * Get smpdtl for analyst/disc combination. Warning: analyses not yet loaded
     * into this sample will not show and this will return null.
     * @param analyID
     * @return
     * @throws SBException
     */
    public Smpdtl getSmpdtl(int analyID) throws SBException {
        // Compares the analysis's own ID, while getAnalysis compares the ID of its header.
        for (Smpdtl smpdtl : analyses) {
            if (smpdtl.getAnalyID() == analyID) {
                return smpdtl;
            }
        }
        return null;
    }

    /**
     * Removes only the first analysis of the discipline and does not call setChanged.
     */
    void removeSmpdtl(char discID) {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                analyses.remove(i);
                break;
            }
        }
    }

    /**
     * Same as the discipline-only form, but the analyst abbreviation must also match.
     */
    void removeSmpdtl(char discID, String analyst) throws SQLException, SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID
                    && smpdtl.getAnalystAbr().equals(analyst)) {
                analyses.remove(i);
                break;
            }
        }
    }

    /**
     * Asks this sample's lithology for its status against each listed sample that sorts before
     * this one.
     */
    void updateLithologyStatus(java.util.List<Sample> list) {
        for (Sample sample : list) {
            if (compareTo(sample) > 0) {
                getLithology().getStatus(sample.getLithology());
            }
        }
    }

    /**
     * Starts from the current status, stores whatever compareDoubleField returns for each grid
     * value, compares the labels, and keeps the resulting colour as the new status.
     */
    Color updateStatus(Sample sample) throws SQLException, SBException {
        MergeStatus m = new MergeStatus(status);
        gridX = m.compareDoubleField("grid x", gridX, sample.gridX);
        gridY = m.compareDoubleField("grid y", gridY, sample.gridY);
        m.compareStringField("Label", textLabel, sample.textLabel, true);
        status = m.getStatus();
        return status;
    }

    /**
     * Are there data for taxon
     */
    boolean hasSpecies(Discipline discID, int specID) {
        // A null discipline searches every analysis.
        for (Smpdtl smpdtl : analyses) {
            if (discID == null || smpdtl.getDiscID() == discID.getChar()) {
                if (smpdtl.hasSpecies(specID)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasInSituSpecies(Discipline discID, int specID, char flag) {
        for (Smpdtl smpdtl : analyses) {
            if (discID == null || smpdtl.getDiscID() == discID.getChar()) {
                if (smpdtl.hasInSituSpecies(specID, flag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stream SBugs data
     */
    void writeSbugs(FileWriter out, char discID) throws IOException, SQLException, SBException {
        String blanks = "                        ";
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() != discID) {
                continue;
            }

            out.write("S ");
            if (depth.top != null && Math.abs(depth.top) > SMALL) {
                out.write(padDouble(9, 3, depth.top));
            } else {
                out.write(padDouble(9, 3, depth.base));
            }
            // Right-aligns the type name in six characters, so "SC" gets four leading spaces.
            out.write(blanks.substring(0, 6 - type.name().length()) + type.name() + "\t");
            out.write(padInt(6, (int) gridX) + "\t");
            out.write(padInt(6, (int) gridY) + "\t");
            if (depth.top != null && depth.base != null && Math.abs(depth.top) > SMALL && Math.abs(depth.top - depth.base) > SMALL) {
                out.write(padDouble(9, 3, depth.base));
            }
            // Writes a single line-feed character, code 10.
            out.write(10);
            smpdtl.writeSbugs(out);
        }
    }

    /**
     * Pad a floating point number to a given width, truncated to the given
     * number of characters after the decimal point.
     *
     * @param width
     * @param precision
     * @param number
     * @return
     */
    public String padFloat(int width, int precision, float number) {
        // Keeps the text up to precision characters counted from the point, the point included,
        // then left-pads to width; width 9, precision 3 and 1234.5678 give "1234.56" and then "
        // 1234.56".
        String result = String.valueOf(number);
        if (result.length() - result.indexOf('.') > precision) {
            result = result.substring(0, result.indexOf('.') + precision);
        }
        while (result.length() < width) {
            result = " " + result;
        }
        return result;
    }

    /**
     * Same rule as padFloat; writeSbugs uses width 9 and precision 3, so 1500.0 stays "1500.0" and
     * becomes "   1500.0".
     */
    public String padDouble(int width, int precision, double number) {
        String result = String.valueOf(number);
        if (result.length() - result.indexOf('.') > precision) {
            result = result.substring(0, result.indexOf('.') + precision);
        }
        while (result.length() < width) {
            result = " " + result;
        }
        return result;
    }

    /**
     * Left-pads with spaces; longer values are returned whole.
     */
    public String padInt(int width, int value) {
        String result = String.valueOf(value);
        while (result.length() < width) {
            result = " " + result;
        }
        return result;
    }

    public String statusString() {
        return toString();
    }

    @Override
    public String toString() {
        // Uses displayUnits, which writeDEX sets just before writing the section header.
        return toString(displayUnits);
    }

    public String toString(char units) {
        return toString(units, true, true);
    }

    public String toString(char units, boolean showUnits, boolean showLabel) {
        return toString(units, showUnits, showLabel, true, true, null, null);
    }

    /**
     * Left-pads until the first point or space sits at index 5, aligning depths in a column: "12.5
     * m" has its point at 2 and gets three spaces; with neither character present, nothing is
     * added.
     */
    public String toString(char units, boolean showUnits, boolean showLabel, boolean pad) {
        String string = toString(units, showUnits, showLabel, true, true, null, null);
        if (pad) {
            /*
             * Pad to give neat column.
             */
            int dotIndex = string.indexOf('.'), spIndex = string.indexOf(' ');
            int index = 0;
            if (dotIndex > 0 && spIndex > 0) {
                index = Math.min(dotIndex, spIndex);
            } else if (dotIndex > 0) {
                index = dotIndex;
            } else {
                index = spIndex;
            }
            while (index > 0 && index < 5) {
                string = " " + string;
                index += 1;
            }
        }
        return string;
    }

    /**
     * Decide how to show sample depth
     *
     * @param units
     * @param showUnits
     * @param showLabel
     * @param showType
     * @param showRange
     * @param correctedDepthTop
     * @param correctedDepthBase
     * @return
     */
    public String toString(char units, boolean showUnits, boolean showLabel, boolean showType, boolean showRange, Double correctedDepthTop, Double correctedDepthBase) {
        // Formatting is done by SampleStringFactory after the unit character is mapped to a
        // DepthUnits value.
        return SampleStringFactory.toString(
                this,
                com.valdetix.util.depth.DepthUnits.getUnits(units),
                showUnits,
                showLabel, showType, showRange, correctedDepthTop, correctedDepthBase);
    }

    /**
     * Add a new analysis to the sample, checking well write permission
     */
    public Smpdtl addDtl(int wellID, AnalystHeader hdr, Smpdtl.AnalysisType analysisType, String label, String picker,
            String source, String notes, float weight, float coarse, float medium, float fine, int proximal, int distal,
            int fov) throws SBException, SQLException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add analysis", "well", true));
        }
        // Checked here as well as in insert, so the message can show the sample in well units.
        for (Smpdtl d : analyses) {
            if (d.getAnalyID() == hdr.getAnalyID()) {
                throw new SBException("Duplicate analyst ID: " + hdr.getAnalyID() + " for sample: "
                        + toString(sbdb.getWell(wellID).getWellUnits()));
            }
        }
        Smpdtl smpdtl = new Smpdtl(sbdb, this, hdr, label, picker, source, notes, analysisType, proximal, distal, fov,
                weight, coarse, medium, fine, wellID);
        insert(smpdtl);
        setChanged();
        return smpdtl;
    }

    /**
     * Unlike the other addDtl, there is no permission check; duplicates are still refused.
     */
    public void addDtl(Smpdtl smpdtl) throws SBException {
        AnalystHeader hdr = smpdtl.getHeader();
        for (Smpdtl d : analyses) {
            if (d.getAnalyID() == hdr.getAnalyID()) {
                throw new SBException("Duplicate analyst ID: " + hdr.getAnalyID() + " for sample: " + toString());
            }
        }
        insert(smpdtl);
        setChanged();
    }

    /**
     * Permission is checked only for a connected database. Occurrence images go first, then the
     * analysis rows when connected, then the entry in memory, which is removed in a workspace as
     * well.
     */
    public void deleteDtl(int wellID, int analyID, Smpdtl smpdtl) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected() && !sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete analysis", "well", true));
        }
        //remove images of the analysis occurrences
        for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
            if (occ.getImageSetID() > 0) {
                new OccurrenceImageDelete(sbdb.getImageRecordService(), sbdb.getTaxonImageService(),
                        sbdb.getWellService()).deleteOccurrenceImageSet(occ.getImageSetID(), wellID);
            }
        }
        if (sbdb != null && sbdb.isConnected()) {
            Smpdtl.delete(sbdb, wellID, sampID, analyID);
        }
        analyses.remove(smpdtl);
        setChanged();
    }

    /**
     * In memory only; removal through the iterator avoids a ConcurrentModificationException during
     * the scan.
     */
    void removeDtl(int analyID) {
        Iterator<Smpdtl> it = analyses.iterator();
        while (it.hasNext()) {
            Smpdtl dtl = it.next();
            if (analyID == dtl.getAnalyID()) {
                it.remove();
                setChanged();
                break;
            }
        }
    }

    /**
     * Matches on the ID of the analysis's header.
     */
    public Smpdtl getAnalysis(int analyID) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getHeader().getAnalyID() == analyID) {
                return dtl;
            }
        }
        return null;
    }

    /**
     * Rejects a header already used by a different analysis of this sample, and marks the sample
     * changed only when the header itself changes.
     */
    public void updateDtl(int wellID, Smpdtl smpdtl, AnalystHeader hdr, Smpdtl.AnalysisType analysisType,
            boolean clearOccs, String label, String picker, String source, String notes, float weight, float coarse,
            float medium, float fine, int proximal, int distal, int fov) throws SBException, SQLException {
        for (Smpdtl d : analyses) {
            if (d != smpdtl && d.getAnalyID() == hdr.getAnalyID()) {
                throw new SBException("Duplicate analyst & discipline for sample: " + toString());
            }
        }
        if (hdr != smpdtl.getHeader()) {
            setChanged();
        }
        smpdtl.update(wellID, hdr, analysisType, clearOccs, label, picker, source, notes, weight, coarse, medium, fine,
                proximal, distal, fov);
    }

    /**
     * Adds only after checkDtl finds no analysis with the same ID; it does not mark the sample
     * changed.
     */
    void insert(Smpdtl smpdtl) throws SBException {
        checkDtl(smpdtl);
        analyses.add(smpdtl);
    }

    /**
     * Throws on the first analysis with an equal ID and leaves the list unchanged.
     */
    void checkDtl(Smpdtl smpdtl) throws SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl dtl = analyses.get(i);
            if (dtl.getAnalyID() == smpdtl.getAnalyID()) {
                throw new SBException("Duplicate analyst,discipline & no for sample: " + toString());
            }
        }
    }

    /**
     * Inserts the SAMPLES row with the fixed well, ID, type and audit columns plus only the
     * optional columns that hold values; a sample with base 1500.0 and no label adds just
     * base_depth. Status becomes STORED once the insert succeeds.
     */
    private void store(Statement stmt, int wellID) throws SQLException {
        assert sampID > 0;
        String sql = "INSERT INTO " + sbdb.DBTableName("SAMPLES") + " (well_id,samp_id,type," + Audit.sqlFieldString();
        //optional columns and their values
        String suffix = "";
        // Column names and values are built side by side, so their order matches.
        if (depth.top != null) {
            sql += ",top_depth";
            suffix += "," + depth.top;
        }
        if (depth.base != null) {
            sql += ",base_depth";
            suffix += "," + depth.base;
        }
        if (!textLabel.isEmpty()) {
            sql += ",label";
            suffix += "," + SB.DBString(textLabel);
        }
        // Grid values of zero or below are left out of the insert.
        if (gridX > 0.0) {
            sql += ",grid_x";
            suffix += "," + gridX;
        }
        if (gridY > 0.0) {
            sql += ",grid_y";
            suffix += "," + gridY;
        }
        sql += ") VALUES (" + wellID + "," + sampID + ",'" + type.name() + "'," + audit.sqlInsert(sbdb, stmt)
                + suffix + ")";
        stmt.executeUpdate(sbdb.modQuery(sql));
        status = STORED;
    }

    public void updateLithology(List<SampleLithologyUnit> liths, int wellID) throws SQLException, SBException {
        // The lithology writes itself using this sample's ID.
        sampleLithology.updateLithology(liths, wellID, sampID, sbdb);
        setChanged();
    }

    /**
     * Writes the age for interpID when present and clears the imported flag, which lets loadAges
     * read from the database again; unstored samples return early and keep the flag.
     */
    public void storeAge(int wellID, int interpID) throws SQLException {
        if (sampID == 0) {
            return;
        }
        SampleAge age = ages.get(interpID);
        if (age != null) {
            age.store(sbdb, sampID, wellID, interpID);
        }
        hasImportedAgeData = false;
    }

    /**
     * Writes nothing and returns an empty list when no age exists for interpID; optional values
     * near zero are omitted, ageBelow within 1e-6 and the errors and ratio within 0.0001.
     */
    LinkedList<Integer> writeXMLAges(BufferedWriter out, int indent, int interpID) throws IOException {
        LinkedList<Integer> userIDs = new LinkedList<Integer>();
        String ind = new String();
        while (ind.length() < indent) {
            ind = ind + " ";
        }
        SampleAge age = ages.get(interpID);
        if (age == null) {
            return userIDs;
        }
        out.write(ind + "<SampleID>" + sampID + "</SampleID>\n");
        out.write(ind + "<Age>" + age.age + "</Age>\n");
        // Null ratio and error fields are skipped. ageBelow is written only when non-zero.
        if (age.ageBelow != null && Math.abs(age.ageBelow) > 1e-06) {
            out.write(ind + "<AgeBelowUnconformity>" + age.ageBelow + "</AgeBelowUnconformity>\n");
        }
        if (age.ageErrorPlus != null && Math.abs(age.ageErrorPlus) > 0.0001) {
            out.write(ind + "<AgeErrorPlus>" + age.ageErrorPlus + "</AgeErrorPlus>\n");
        }
        if (age.ageErrorMinus != null && Math.abs(age.ageErrorMinus) > 0.0001) {
            out.write(ind + "<AgeErrorMinus>" + age.ageErrorMinus + "</AgeErrorMinus>\n");
        }
        if (age.ratio != null && Math.abs(age.ratio) > 0.0001) {
            out.write(ind + "<Ratio>" + age.ratio + "</Ratio>\n");
        }
        // The audit block is written when the default interpretation has an age, and the audit
        // written is that of interpID's age.
        if (ages.get(0) != null) {
            out.write(ind + "<AgeAudit>\n");
            out.write(ind);
            userIDs.addAll(age.audit.writeXML(out, indent + 3));
            out.write(ind + "</AgeAudit>\n");
        }
        return userIDs;
    }

    /**
     * Writes the sample as indented elements and returns the user IDs gathered from the sample
     * audit and from each analysis.
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units, List<File> files) throws IOException,
            SQLException, SBException {
        LinkedList<Integer> userIDs = new LinkedList<Integer>();
        String ind = new String();
        while (ind.length() < indent) {
            ind = ind + " ";
        }
        if (sampID > 0) {
            out.write(ind + "<SampleID>" + sampID + "</SampleID>\n");
        }
        if (depth != null) {
            // Full intervals and CU samples write separate top and base elements, others a single
            // Depth from the primary end; values are converted from metres to units.
            if (depth.top != null && depth.base != null || type == SampleType.CU) {
                if (depth.top != null) {
                    out.write(ind + "<TopDepth>" + DepthUtils.convFromM(depth.top, units) + "</TopDepth>\n");
                }
                if (depth.base != null) {
                    out.write(ind + "<BaseDepth>" + DepthUtils.convFromM(depth.base, units) + "</BaseDepth>\n");
                }
            } else {
                out.write(ind + "<Depth>" + DepthUtils.convFromM(getDepth(), units) + "</Depth>\n");
            }
        }
        out.write(ind + "<Type>" + type + "</Type>\n");
        if (gridX != 0.0) {
            out.write(ind + "<GridX>" + gridX + "</GridX>\n");
        }
        if (gridY != 0.0) {
            out.write(ind + "<GridY>" + gridY + "</GridY>\n");
        }
        if (textLabel != null && textLabel.length() > 0) {
            out.write(ind + "<Label>" + SB.getXMLstring(textLabel) + "</Label>\n");
        }
        if (audit != null) {
            // Replaces the empty list with the audit's user IDs; the analyses below add to it.
            userIDs = audit.writeXML(out, indent);
        }
        for (int i = 0; i < sampleLithology.getLithology().size(); i++) {
            out.write(ind + "<Lithology>\n");
            SampleLithologyUnit lith = sampleLithology.getLithology().get(i);
            lith.writeXML(out, indent + 3);
            out.write(ind + "</Lithology>\n");
        }
        for (Smpdtl smpdtl : analyses) {
            out.write(ind + "<Analysis>\n");
            userIDs.addAll(smpdtl.writeXML(out, indent + 3, files));
            out.write(ind + "</Analysis>\n");
        }
        return userIDs;
    }

    /**
     * Fills the given builder from XML, converting depths from the well's units; a Depth element
     * replaces TopDepth and BaseDepth with one end. The sample is added to the well, or on a clash
     * merged into an equivalent existing sample that records the file's ID; analyses, their image
     * sets and lithology are then attached.
     */
    static void parseSample(SBdb db, Well well, char sectionType, Element xml, Set<Integer> dataTypes, ZipFile zip,
            Builder builder) throws ParseException, SBException, SQLException, SampleInsertException,
            SBPermissionException {
        String strg;
        if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
            builder.topDepth(DepthUtils.convToM(Double.parseDouble(strg), well.getWellUnits()));
        }
        if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
            builder.baseDepth(DepthUtils.convToM(Double.parseDouble(strg), well.getWellUnits()));
        }
        if ((strg = xml.getChildTextNormalize("Depth")) != null) {
            builder.depth(db, DepthUtils.convToM(Double.parseDouble(strg), well.getWellUnits()));
        }
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
            builder.type(SampleType.parseType(strg));
        }
        if ((strg = xml.getChildText("Label")) != null) {
            builder.label(strg);
        }
        if ((strg = xml.getChildTextNormalize("GridX")) != null) {
            System.out.println("didn't parse sample gridx " + strg);
        }
        if ((strg = xml.getChildTextNormalize("GridY")) != null) {
            System.out.println("didn't parse sample gridy " + strg);
        }
        // SampleID is required; a missing element makes parseInt throw.
        int sampID = Integer.parseInt(xml.getChildTextNormalize("SampleID"));
        Element el = xml.getChild("Audit");
        if (el != null) {
            builder.audit(new Audit(db, el));
        } else {
            System.out.println("Warning: no audit info for sample: " + sampID);
        }
        Sample sample;
        try {
            sample = well.addSample(builder, sampID, null);
        } catch (SampleInsertException se) {
            //merge into an existing equivalent sample
            System.out.println("Error inserting sample, looking for duplicate ... " + se.toString());
            sample = well.getSample(builder);
            if (sample == null) {
                throw se;
            }
            sample.addMergedID(sampID);
        }
        Iterator it = xml.getDescendants(new ElementFilter("Analysis"));
        while (it.hasNext()) {
            // Analyses go into the list directly, without insert's duplicate ID check.
            Smpdtl smpdtl = new Smpdtl(db, well, sample, (Element) it.next(), dataTypes, zip);
            dataTypes.add(SBdb.getDType(smpdtl.getDiscipline()));
            sample.analyses.add(smpdtl);
        }
        // Covers every analysis of the sample, including any it held before this import.
        for (Smpdtl smpdtl : sample.analyses) {
            for (TaxonOcc taxonOcc : smpdtl.getOccurUnsorted()) {
                if (taxonOcc.getImageSetID() > 0) {
                    db.getTaxonImageService().addTaxonImageSet(taxonOcc.getSpecID(),
                            new OccurrenceImage(taxonOcc.getImageSetID(), taxonOcc.getSpecID(), well, sample, smpdtl, false));
                }
            }
        }
        Iterator it1 = xml.getDescendants(new ElementFilter("Lithology"));
        while (it1.hasNext()) {
            sample.sampleLithology.add(new SampleLithologyUnit(db, (Element) it1.next()));
            dataTypes.add(SBdb.DTSAMPLELITH);
        }
        dataTypes.add(SBdb.DTSAMPLES);
    }

    public int getSampID() {
        return sampID;
    }

    /**
     * False until addMergedID has been called.
     */
    public boolean hasMergedID(int ID) {
        return mergedIDs == null ? false : mergedIDs.contains(ID);
    }

    public void addMergedID(int ID) {
        if (mergedIDs == null) {
            mergedIDs = new HashSet<Integer>();
        }
        mergedIDs.add(ID);
    }

    /**
     * Set all age values for an interpretation; all null removes the age
     */
    public void setAge(int interpID, Double age, Double ageBelow, Float ageErrorPlus, Float ageErrorMinus, Double ratio,
            int wellID) throws SQLException {
        SampleAge sampleAge = ages.get(interpID);
        if (age == null && ageBelow == null && ageErrorPlus == null && ageErrorMinus == null && ratio == null) {
            if (sampleAge != null) {
                ages.remove(interpID);
                sampleAge.delete(sbdb, sampID, wellID, interpID);
            }
            return;
        }
        if (sampleAge == null) {
            sampleAge = new SampleAge();
            ages.put(interpID, sampleAge);
        }
        sampleAge.age = age;
        sampleAge.ageBelow = ageBelow;
        sampleAge.ageErrorPlus = ageErrorPlus;
        sampleAge.ageErrorMinus = ageErrorMinus;
        sampleAge.ratio = ratio;
        setChanged();
    }

    /**
     * Writes through SampleAge.setAge, creating the age entry first when it is missing.
     */
    public void updateAge(int wellID, double age, WellInterp interp) throws SQLException {
        SampleAge sage = ages.get(interp.interpID);
        if (sage == null) {
            sage = new SampleAge();
            ages.put(interp.interpID, sage);
        }
        sage.setAge(sbdb, sampID, wellID, interp.interpID, age);
        setChanged();
    }

    /**
     * Same pattern as updateAge, for the age below an unconformity.
     */
    public void updateAgeBelow(int wellID, double age, WellInterp interp) throws SQLException {
        SampleAge sage = ages.get(interp.interpID);
        if (sage == null) {
            sage = new SampleAge();
            ages.put(interp.interpID, sage);
        }
        sage.setAgeBelow(sbdb, sampID, wellID, interp.interpID, age);
        setChanged();
    }

    /**
     * Writes one DEX section: a header with the sample string in the given units, the sample
     * fields, optional age and lithology lines, then the analyses grouped by data type; the sample
     * Modified line uses '=', which parseSample reads as sample audit rather than analysis data.
     */
    void writeDEX(FileWriter out, Set dataTypes, boolean useAges, boolean useLithology, LinkedList taxa, char units,
            String eol, SimpleDateFormat df) throws IOException, SBException, SQLException {
        // Sets displayUnits so the header's toString, and later plain toString calls, use these
        // units.
        displayUnits = units;
        out.write("[SAMPLE " + toString().trim() + "]" + eol);
        if (depth != null) {
            if (depth.top != null) {
                out.write("Top Depth = "
                        + SB.getDepthString(depth.top, units, 3, sectionType.getCharType()).trim() + eol);
            }
            if (depth.base != null) {
                out.write("Base Depth = "
                        + SB.getDepthString(depth.base, units, 3, sectionType.getCharType()).trim() + eol);
            }
        }
        out.write("Type = " + type + eol);
        if (gridX > 0.0) {
            out.write("Grid X = " + gridX + eol);
        }
        if (gridY > 0.0) {
            out.write("Grid Y = " + gridY + eol);
        }
        if (audit.created != null) {
            out.write("Created = " + df.format(audit.created) + eol);
        }
        if (audit.modified != null) {
            out.write("Modified = " + df.format(audit.modified) + eol);
        }
        out.write("Sample id = " + getSampID() + eol);
        if (textLabel != null && textLabel.length() > 0) {
            out.write("Label = " + textLabel + eol);
        }
        SampleAge sampleAge = ages.get(0);
        // Age and both errors are written whenever a default age exists, even when their values
        // are null.
        if (useAges && sampleAge != null) {
            out.write("Age = " + sampleAge.age + eol);
            out.write("Age error plus : " + sampleAge.ageErrorPlus + eol);
            out.write("Age error minus : " + sampleAge.ageErrorMinus + eol);
        }
        // ageBelow and ratio are written only when present and positive.
        if (useAges && sampleAge != null && sampleAge.ageBelow != null && sampleAge.ageBelow > 0.0) {
            out.write("Age below unconformity = " + sampleAge.ageBelow + eol);
        }
        if (useAges && sampleAge != null && sampleAge.ratio != null && sampleAge.ratio > 0.0) {
            out.write("Ratio : " + sampleAge.ratio + eol);
        }
        if (useLithology) {
            for (int i = 0; i < sampleLithology.getLithology().size(); i++) {
                SampleLithologyUnit lith = sampleLithology.getLithology().get(i);
                out.write("Lithology = " + lith.getDescription().getDescr() + eol);
                out.write("  Lithology code : " + lith.getDescription().getLithID() + eol);
                out.write("  Lithology percent : " + lith.getPercent() + eol);
            }
        }
        //only data types 8, 2, 6 and 4 are written as analyses
        Iterator it = dataTypes.iterator();
        while (it.hasNext()) {
            int columnType = (Integer) it.next();
            // Skips other data types and data types whose discipline has no analysis here; a
            // listed type writes every analysis of its discipline.
            if (columnType != SBdb.DTMACRO && columnType != SBdb.DTMICRO && columnType != SBdb.DTPALY && columnType != SBdb.DTNANNO
                    || !hasDisciplineData(SBdb.dt2discID(columnType))) {
                continue;
            }
            out.write(eol);
            for (Smpdtl smpdtl : analyses) {
                if (smpdtl.getDiscID() == SBdb.dt2discID(columnType)) {
                    smpdtl.writeDEX(out, taxa, df, eol);
                }
            }
        }
        out.write(eol);
    }

    void removeAgeData(int interpID) {
        ages.remove(interpID);
    }

    public boolean hasAgeData(WellInterp interp) {
        return hasAgeData(interp.interpID);
    }

    /**
     * A null entry, which DEX import can store under key 0, counts as no data.
     */
    public boolean hasAgeData(int interpID) {
        SampleAge age = ages.get(interpID);
        return age != null && age.hasData();
    }

    /**
     * Workspace only: folds another copy of the same sample, with an equal sort key, into this
     * one. It fails before any change if both hold an analysis with the same header object;
     * otherwise it moves the analyses, merges the labels, and takes lithology, ages and grid
     * values only where this sample has none.
     */
    void mergeDEX(Sample sample) throws SBException, SQLException {
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to merge samples in database instance.");
        }
        if (!getSortEntry().equals(sample.getSortEntry())) {
            throw new SBException("Attempt to merge unequal.");
        }
        for (Smpdtl smpdtl : analyses) {
            for (Smpdtl mergeAnaly : sample.analyses) {
                if (smpdtl.getHeader() == mergeAnaly.getHeader()) {
                    throw new SBException("Attempt to read/merge sample with duplicate analyses:  " + this + " : "
                            + smpdtl.getHeader());
                }
            }
        }
        for (Smpdtl mergeAnaly : sample.analyses) {
            mergeAnaly.setSample(this);
        }
        analyses.addAll(sample.analyses);
        textLabel = SB.mergeString(textLabel, sample.textLabel, true);
        if (sampleLithology.getLithology().isEmpty() && sample.getLithology().getLithology().size() > 0) {
            sampleLithology.lithology.addAll(sample.getLithology().getLithology());
        }
        if (ages.isEmpty() && sample.ages.size() > 0) {
            // Takes the other sample's map itself, so both samples then share one ages map.
            ages = sample.ages;
        }
        if (Math.abs(gridX) < SMALL && Math.abs(sample.gridX) > SMALL) {
            gridX = sample.gridX;
        }
        if (Math.abs(gridY) < SMALL && Math.abs(sample.gridY) > SMALL) {
            gridY = sample.gridY;
        }
    }

    /**
     * Insert sample into a depth sorted list
     */
    public static void insert(List samples, Sample sample, char wellUnits) throws SampleInsertException {
        int i;
        for (i = 0; i < samples.size(); i++) {
            Sample existing = (Sample) samples.get(i);
            int compare = sample.compareTo(existing);
            if (compare == 0) {
                if (sample.sampID <= 0 || existing.sampID != 0) {
                    //different stored samples at the same depth are allowed
                    if (sample.sampID > 0 && existing.sampID > 0 && sample.sampID != existing.sampID) {
                        break;
                    }
                    // Set so the exception message shows the depth in well units.
                    sample.displayUnits = wellUnits;
                    throw new SampleInsertException("Duplicate sample at depth: " + sample.toString() + ". Sample ID: "
                            + sample.sampID, existing);
                }
                assert false;
            }
            if (compare < 0) {
                break;
            }
        }
        samples.add(i, sample);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only sampID.
        return sampID;
    }

    public void deleteLithology(int wellID) throws SQLException {
        // Database rows are cleared only when connected and the well ID is positive; the list in
        // memory is cleared in every case.
        if (sbdb != null && sbdb.isConnected() && wellID > 0) {
            SampleLithology.clear(sbdb, wellID, sampID);
        }
        sampleLithology.lithology.clear();
    }

    public static String roundSampleDepth(Sample sample) throws SBException {
        // Formats the primary depth with the precision of the sample's type.
        return SB.floatString(sample.getDepth(), sample.getType().getPrecision());
    }

    public static String roundSampleDepth(double corrDepth, SampleType type) {
        return SB.floatString(corrDepth, type.getPrecision());
    }

    /**
     * Workspace only: sets the analyst on the sample audit and on every analysis.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for sample: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
        for (Smpdtl dtl : getSmpdtls()) {
            dtl.setAnalyst(analyst);
        }
    }

    /**
     * Pairs a sample with a corrected depth for sorting; a CorrectedSample sorts before objects of
     * other classes.
     */
    public static class CorrectedSample implements Comparable {

        public final double correctedDepth;
        public final Sample sample;

        public CorrectedSample(double correctedDepth, Sample sample) {
            this.correctedDepth = correctedDepth;
            this.sample = sample;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof CorrectedSample) {
                CorrectedSample cs = (CorrectedSample) o;
                // Truncates to millimetres before subtracting: 12.5 and 12.25 give 12500 - 12250 =
                // 250.
                int depth = (int) (correctedDepth * 1000), comp = (int) (cs.correctedDepth * 1000);
                return depth - comp;
            } else {
                return -1;
            }
        }

    }

    /**
     * Build the domain model sample from this sample
     *
     * @return
     */
    public com.valdetix.model3.well.sample.Sample getDomainSample() {

        // Copies the IDs, section type, type, depths in metres and label into a new domain sample;
        // analyses, lithology and ages are not carried, and a sample without depth throws from
        // getTopDepth.
        com.valdetix.model3.well.sample.Sample s = new com.valdetix.model3.well.sample.Sample(wellID, sampID);
        s.setSectionType(this.sectionType);
        s.setType(type);
        s.setDepth(getTopDepth(), getBaseDepth(), com.valdetix.util.depth.DepthUnits.M);
        s.setLabel(getLabel());
        return s;
    }

}
