package com.valdetix.model3.scheme;

/**
 * Kind of boundary at the top or base of an interval. Stored as a 1-based integer.
 */
public enum Boundary {
    /**
     * Declaration order fixes the stored integers, from POSS 1 to RFAULT 8. Reordering changes
     * what stored values mean, so new values go at the end.
     */
    POSS("Possible", false, false),
    PROB("Probable", false, false),
    CONF("Confident", false, false),
    UNCF("Unconformable", true, true),
    QUNCF("?Unconformable", true, true),
    FAULT("Fault", false, true),
    QFAULT("?Fault", false, true),
    RFAULT("ReverseFault", false, true);

    private final String descr;
    private final boolean unconformable;
    private final boolean disconformable;

    Boundary(String descr, boolean uncnf, boolean discnf) {
        this.descr = descr;
        unconformable = uncnf;
        disconformable = discnf;
    }

    // boundary integers are 1-based
    public int getBndInt() {
        return ordinal() + 1;
    }

    /**
     * @return the boundary of the 1-based integer, or null for 0, negative or unknown values
     */
    public static Boundary getBnd(int bndInt) {
        // Decrements first so 1 maps to index 0; 0 becomes -1 and gives null.
        if (--bndInt > -1 && bndInt < values().length) {
            return values()[bndInt];
        }
        return null;
    }

    /**
     * @return the boundary with the description (ignoring case), CONF if none matches
     */
    public static Boundary getBnd(String bnd) {
        for (Boundary b : values()) {
            if (b.descr.equalsIgnoreCase(bnd)) {
                return b;
            }
        }
        // An unknown or null description falls back to CONF.
        return CONF;
    }

    @Override
    public String toString() {
        return descr;
    }

    public boolean isUnconformable() {
        return unconformable;
    }

    public boolean isDisconformable() {
        return disconformable;
    }

    public boolean isFault() {
        return this == FAULT || this == RFAULT || this == QFAULT;
    }
}
