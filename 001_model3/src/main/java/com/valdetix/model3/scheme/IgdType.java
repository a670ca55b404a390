/*
 * Maps the numeric interval type codes to constants. The codes are not consecutive, so the lookup
 * scans all values instead of indexing by ordinal.
 */
package com.valdetix.model3.scheme;

/**
 * Kind of interpreted interval, by the igd_type codes of model3.IGDInterval.
 */
public enum IgdType {
    LITHOSTRAT(2), CHRONOSTRAT(3), BIOZONE(4), ENVIRONMENT(5), SEQUENCE(10), INTLITHOLOGY(12),
    QUALLITHOLOGY(13), CHRON(26);

    private final int code;

    IgdType(int code) {
        this.code = code;
    }

    public static IgdType getIgdType(int igdType) {
        for (IgdType type : values()) {
            if (type.code == igdType) {
                return type;
            }
        }
        // Any unlisted code, e.g. 1 or 6, throws instead of returning null.
        throw new IllegalArgumentException("Unknown interval type: " + igdType);
    }
}
