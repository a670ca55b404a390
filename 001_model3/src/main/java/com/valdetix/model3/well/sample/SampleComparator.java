package com.valdetix.model3.well.sample;

import com.valdetix.model3.SystemPreferences;

/**
 * The natural order of samples.
 */
public final class SampleComparator {

    private SampleComparator() {
    }

    /**
     * Orders samples by their primary depth, top or base depending on the SAMPLETOPS system
     * preference, then by the other depth, both rounded to whole millimetres. A missing top or base
     * is replaced by the other one. Ties go to the type name and then to the sample ID; samples
     * without depth come after those with depth. The same object always compares equal to itself.
     */
    public static int compareSamples(SampleProperties a, SampleProperties b) {
        if (a == b) {
            return 0;
        }
        // Samples with depth come first. Pairs where both or neither have depth go on to the next
        // step.
        if (a.hasDepth() != b.hasDepth()) {
            return a.hasDepth() ? -1 : 1;
        }
        // Without depth, only type and ID decide.
        if (a.hasDepth()) {
            int c;
            // The preference is read on each call. Changing it while a sorted collection of
            // samples exists leaves that collection out of this order.
            if (SystemPreferences.getInstance().useSampleTops()) {
                c = Integer.compare(topMM(a), topMM(b));
                if (c == 0) c = Integer.compare(baseMM(a), baseMM(b));
            } else {
                c = Integer.compare(baseMM(a), baseMM(b));
                if (c == 0) c = Integer.compare(topMM(a), topMM(b));
            }
            if (c != 0) {
                return c;
            }
        }
        // A null type counts as "", which sorts before every type name.
        int c = typeString(a).compareTo(typeString(b));
        if (c != 0) {
            return c;
        }
        return Integer.compare(a.getSampID(), b.getSampID());
    }

    /**
     * Rounds to integer millimetres so that float noise below 0.5 mm does not split equal depths.
     */
    private static int topMM(SampleProperties s) {
        Double d = s.getTopDepth() != null ? s.getTopDepth() : s.getBaseDepth();
        // Example: 1234.5674 m gives 1234567 mm. Depths beyond about 2147483 m do not fit in an
        // int.
        return d == null ? 0 : (int) Math.round(d * 1000d);
    }

    private static int baseMM(SampleProperties s) {
        Double d = s.getBaseDepth() != null ? s.getBaseDepth() : s.getTopDepth();
        return d == null ? 0 : (int) Math.round(d * 1000d);
    }

    private static String typeString(SampleProperties s) {
        return s.getType() == null ? "" : s.getType().name();
    }
}
