package com.valdetix.model3.event;

import java.util.Objects;

/**
 * Type of a stratigraphic event: top (first downhole occurrence), base (last downhole
 * occurrence) or single. The default prefixes for each context are set once per database login
 * with {@link #setPrefixes}.
 */
public enum EventType {
    TOP('F', false, "Top"), BASE('L', false, "Base"), SINGLE('S', true, "Single");
    private final char charType;
    private final boolean isSingle;
    private final String displayName;
    /**
     * Mutable state on enum constants is shared across the whole JVM. It stays null until
     * setPrefixes runs, and until then display names are used.
     */
    private String prefixWell;
    private String prefixScheme;

    EventType(char charType, boolean isSingle, String displayName) {
        this.charType = charType;
        this.isSingle = isSingle;
        this.displayName = displayName;
    }

    public char getChar() {
        return charType;
    }

    public boolean isSingle() {
        return isSingle;
    }

    /**
     * Sets the default prefixes. An empty or null top/base prefix means none is set, so the
     * display name is used. With singlePrefix true the single type shows its display name,
     * otherwise it has an empty prefix.
     */
    public static void setPrefixes(String wellFirst, String wellLast, String schemeFirst, String schemeLast,
            Boolean singlePrefix) {
        TOP.prefixWell = emptyToNull(wellFirst);
        BASE.prefixWell = emptyToNull(wellLast);
        TOP.prefixScheme = emptyToNull(schemeFirst);
        BASE.prefixScheme = emptyToNull(schemeLast);
        // A null singlePrefix counts as true.
        boolean s = singlePrefix == null || singlePrefix;
        // null makes toString(context) fall back to "Single". "" is an empty prefix, which
        // DictionaryEvent leaves out when joining prefixes.
        SINGLE.prefixWell = s ? null : "";
        SINGLE.prefixScheme = s ? null : "";
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    @Override
    public String toString() {
        // After setPrefixes(..., false), SINGLE holds "" in both contexts and still shows "Single"
        // here.
        if ((prefixWell == null || prefixWell.isEmpty()) && (prefixScheme == null || prefixScheme.isEmpty())) {
            return displayName;
        } else if (Objects.equals(prefixWell, prefixScheme)) {
            // Both are equal and non-null at this point, so this is the shared prefix.
            return prefixWell;
        } else {
            // For example, well "FDO" with no scheme prefix gives "FDO/Top".
            return toString(EventContext.WELL) + "/" + toString(EventContext.SCHEME);
        }
    }

    /**
     * @return the default prefix in the given context, or the display name when none is set
     */
    public String toString(EventContext context) {
        String prefix = context == EventContext.WELL ? prefixWell : prefixScheme;
        return prefix != null ? prefix : displayName;
    }

    /**
     * Lenient reading of a type: blank, "Single", "0" and "S" give SINGLE; LDO/FAD/Base or a
     * leading 'L' give BASE; FDO/LAD/Top or a leading 'F' give TOP. Anything else gives TOP.
     */
    public static EventType getType(String value) {
        // The checks for "S" and for the 'L'/'F' initials are case sensitive, so "s" reaches the
        // last branch.
        if (value == null
                || value.trim().isEmpty()
                || value.equalsIgnoreCase("Single")
                || value.equals("0")
                || value.equals("S")) {
            return SINGLE;
        } else if (value.equalsIgnoreCase("LDO")
                || value.equalsIgnoreCase("FAD")
                || value.equalsIgnoreCase("Base")) {
            return BASE;
        } else if (value.equalsIgnoreCase("FDO")
                || value.equalsIgnoreCase("LAD")
                || value.equalsIgnoreCase("Top")) {
            return TOP;
        } else if (value.charAt(0) == 'L') {
            return BASE;
        } else if (value.charAt(0) == 'F') {
            return TOP;
        } else {
            // With assertions enabled an unrecognised value throws AssertionError; otherwise it
            // reads as TOP.
            assert false;
            return TOP;
        }
    }

    /**
     * Strict reading of a top/base name, ignoring case and surrounding blanks.
     *
     * @return TOP, BASE or null if the value is not recognised
     */
    public static EventType parseType(String value) {
        if (value == null) {
            return null;
        }
        // Unlike getType, this accepts "LO" and "FO" directly and rejects initials alone.
        switch (value.trim().toUpperCase()) {
            case "LDO":
            case "LO":
            case "FAD":
            case "BASE":
                return BASE;
            case "FDO":
            case "FO":
            case "LAD":
            case "TOP":
                return TOP;
            default:
                return null;
        }
    }
}
