/*
 * Pairs a sample's measured depth with an optional correction, and orders depths by their
 * corrected value: depth plus correction when there is one. BuildCorrectedSampleDepth sets the
 * correction to the well's corrected depth for the sample minus the sample's own depth. It keeps
 * the correction only when its size exceeds a fixed threshold.
 */
package model2_1;

import java.sql.SQLException;

/**
 * Raw Comparable, so compareTo(Object) dispatches to the typed overload.
 */
public class SampleDepth implements Comparable {

    private final double depth;
    private final Double correction;

    public SampleDepth(double depth) {
        this.depth = depth;
        this.correction = null;
    }

    public SampleDepth(double depth, double correction) {
        this.depth = depth;
        this.correction = correction;
    }

    public boolean hasCorrection() {
        return correction != null;
    }

    public double getDepth() {
        return depth;
    }

    public Double getCorrection() {
        return correction;
    }

    public double getCorrectedDepth() {
        if (hasCorrection()) {
            return depth + correction;
        } else {
            return depth;
        }
    }

    @Override
    public String toString() {
        return Double.toString(getCorrectedDepth());
    }

    public int compareTo(SampleDepth o) {
        if (getCorrectedDepth() < o.getCorrectedDepth()) {
            return -1;
        } else if (o.getCorrectedDepth() < getCorrectedDepth()) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Returning -1 places a null argument after this depth.
        if (o == null) return -1;
        if (o instanceof SampleDepth) return compareTo((SampleDepth)o);
        // Any other type is compared by text, and this depth's text is its corrected value, e.g.
        // 12.5.
        return toString().compareTo(o.toString());
    }

    //this method builds a corrected depth for a sample/well combo; the correction
    //is only kept when it is larger than a small tolerance
    public static SampleDepth BuildCorrectedSampleDepth(Well well, Sample sample) throws SQLException {

        double correctedDepth = well.getDepth(sample, true, true);
        double depth = sample.getDepth();
        double correction = correctedDepth - depth;
        // For example, depth 1000.0 with a corrected depth of 1000.001 gives a correction of
        // 0.001, which is under the threshold, so hasCorrection is false.
        if (Math.abs(correction) > 0.002899999963119626) {
            return new SampleDepth(depth, correction);
        } else {
            return new SampleDepth(depth);
        }
    }
} // class SampleDepth
