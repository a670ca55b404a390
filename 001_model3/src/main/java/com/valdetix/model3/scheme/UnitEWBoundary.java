package com.valdetix.model3.scheme;

/**
 * Shape of the east or west edge of a lithostratigraphic unit on a chart. Stored as an integer;
 * NORMAL (0) is the default and also stands for a missing value.
 */
public enum UnitEWBoundary {
    /**
     * The stored integer is the ordinal, so reordering changes stored meanings; new values go at
     * the end.
     */
    NORMAL, PINCHOUT, INTERFINGER, FAULT;

    public int getBndInt() {
        return ordinal();
    }

    /**
     * @return the boundary of the stored integer, NORMAL for unknown values
     */
    public static UnitEWBoundary getBnd(int bndInt) {
        // 0, negative and out-of-range values all give NORMAL.
        if (bndInt > 0 && bndInt < values().length) {
            return values()[bndInt];
        }
        return NORMAL;
    }
}
