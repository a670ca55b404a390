package com.valdetix.model3.well.sample;

import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.well.SectionType;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

/**
 * A sample of a well or outcrop, detached from any database. Depths are held in metres in the
 * same sense as model3.Sample (outcrop heights as negative depths).
 */
public class Sample implements SampleProperties, Comparable<Sample> {

    private final int wellID;
    private final int sampID;
    /**
     * Every sample starts as a well sample with no type and no depth.
     */
    private SectionType sectionType = SectionType.WELL;
    private SampleType type;
    private Double topDepth;
    private Double baseDepth;
    private String label = "";

    public Sample(int wellID, int sampID) {
        this.wellID = wellID;
        this.sampID = sampID;
    }

    public int getWellID() {
        return wellID;
    }

    @Override
    public int getSampID() {
        return sampID;
    }

    @Override
    public SectionType getSectionType() {
        return sectionType;
    }

    public void setSectionType(SectionType sectionType) {
        this.sectionType = sectionType;
    }

    @Override
    public SampleType getType() {
        return type;
    }

    public void setType(SampleType type) {
        this.type = type;
    }

    /**
     * Sets the depths, converting them from the units to metres; either may be null. The sign is
     * kept (no well/outcrop conversion): the values are depths in the sample's own sense.
     */
    public void setDepth(Double top, Double base, DepthUnits units) {
        // Each end is converted on its own, so one end may stay null while the other is set.
        this.topDepth = top == null ? null : DepthUtils.convToM(top, units, SectionType.WELL);
        this.baseDepth = base == null ? null : DepthUtils.convToM(base, units, SectionType.WELL);
    }

    @Override
    public Double getTopDepth() {
        return topDepth;
    }

    @Override
    public Double getBaseDepth() {
        return baseDepth;
    }

    /**
     * The single depth of the sample: top when the SAMPLETOPS system preference is set, base
     * otherwise, falling back to the other one when missing.
     * @throws IllegalStateException when the sample has no depth
     */
    public double getDepth() {
        // The preference is read on every call, so a change to it takes effect at once for all
        // samples.
        Double first = SystemPreferences.getInstance().useSampleTops() ? topDepth : baseDepth;
        // Reference comparison: second is the other field, unless both fields hold the same
        // object, in which case both hold the same value anyway.
        Double second = first == topDepth ? baseDepth : topDepth;
        if (first != null) return first;
        if (second != null) return second;
        throw new IllegalStateException("No depth for sample, ID: " + sampID);
    }

    @Override
    public boolean hasDepth() {
        return topDepth != null || baseDepth != null;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * A null label is stored as "".
     */
    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    @Override
    public int compareTo(Sample o) {
        // Zero only when both depths (to the millimetre), the type and the sample ID match. The
        // well ID is not compared, so samples of two wells can compare equal.
        return SampleComparator.compareSamples(this, o);
    }

    @Override
    public String toString() {
        // Metres with units, label, type and range, and no corrected depths.
        return SampleStringFactory.toString(this, DepthUnits.M, true, true, true, true, null, null);
    }
}
