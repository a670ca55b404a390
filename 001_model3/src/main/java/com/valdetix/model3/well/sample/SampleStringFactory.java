package com.valdetix.model3.well.sample;

import com.valdetix.model3.SystemPreferences;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import util.SB;

/**
 * Builds the text shown for a sample: its depth or depth range in the requested units, followed
 * by the units, the sample type and the label.
 */
public final class SampleStringFactory {

    /**
     * Depths closer than this (after rounding) are shown as a single depth.
     */
    private static final double SMALL = 0.0029;

    private SampleStringFactory() {
    }

    /**
     * Examples (metres, sample type CU with 1 decimal): top 1000 and base 1010 with showRange give
     * "1000.0 - 1010.0m CU"; without showRange only the primary depth is shown (top when the
     * SAMPLETOPS preference is set or there is no base, otherwise base).
     * @param correctedDepthTop when not null, shown instead of the top depth (metres)
     * @param correctedDepthBase when not null, shown instead of the base depth (metres)
     */
    public static String toString(SampleProperties sample, DepthUnits units, boolean showUnits, boolean showLabel,
            boolean showType, boolean showRange, Double correctedDepthTop, Double correctedDepthBase) {
        SampleType type = sample.getType();
        // When hasDepth is false, both ends count as missing, whatever the getters return.
        Double top = sample.hasDepth() ? sample.getTopDepth() : null;
        Double base = sample.hasDepth() ? sample.getBaseDepth() : null;
        Double topM = correctedDepthTop != null ? correctedDepthTop : top;
        Double baseM = correctedDepthBase != null ? correctedDepthBase : base;
        // A missing end is shown as 0. Sample.setDepth always passes WELL, but here the sample's
        // own section type is used.
        double displayTop = topM != null ? DepthUtils.convFromM(topM, units, sample.getSectionType()) : 0d;
        double displayBase = baseM != null ? DepthUtils.convFromM(baseM, units, sample.getSectionType()) : 0d;
        // Without a type, two decimals are used and there is no rounding before the range test.
        int precision = type != null ? type.getPrecision() : 2;
        if (type != null) {
            // Rounds to the type's precision before comparing, so a range that collapses at that
            // precision is shown as a single depth.
            displayTop = type.getRoundedDepth(displayTop);
            displayBase = type.getRoundedDepth(displayBase);
        }
        String s = "";
        // A missing end reads as 0, so a one-ended sample away from depth 0 usually passes this
        // test and writes only its present end, without a dash.
        if (Math.abs(displayTop - displayBase) > SMALL && showRange) {
            if (top != null) {
                s = SB.floatString(displayTop, precision);
                if (base != null) {
                    s += " - ";
                }
            }
            if (base != null) {
                s += SB.floatString(displayBase, precision).trim();
            }
        } else if (SystemPreferences.getInstance().useSampleTops() || base == null) {
            s = SB.floatString(displayTop, precision);
        } else {
            s = SB.floatString(displayBase, precision);
        }
        if (showUnits) {
            // Only feet get a foot mark; every other unit is shown as "m".
            s += units == DepthUnits.F ? "'" : "m";
        }
        if (showType && type != null) {
            s += " " + type.name();
        }
        String label = sample.getLabel();
        // The null check keeps other SampleProperties implementations from printing "null".
        if (showLabel && label != null && !label.isEmpty()) {
            s += " " + label;
        }
        return s;
    }
}
