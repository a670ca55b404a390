package com.valdetix.model3.well.sample;

import com.valdetix.model3.well.SectionType;

/**
 * Common properties of a sample: identity, depth range (metres), label, sample type and section
 * type.
 */
public interface SampleProperties {

    int getSampID();

    /**
     * Returned as Double, so the depth can be null; check hasDepth first.
     */
    Double getTopDepth();

    /**
     * May be null too; a sample may have one end and not the other.
     */
    Double getBaseDepth();

    /**
     * Tells whether the depth values are present.
     */
    boolean hasDepth();

    /**
     * @return the label, "" when there is none.
     */
    String getLabel();

    SampleType getType();

    /**
     * Used by SampleStringFactory to convert depths for display.
     */
    SectionType getSectionType();
}
