package util;

/** Depth units of a well: metres or feet, or none when a depth string names no units. */
public enum DepthUnits {
    M('M', "m"),
    F('F', "ft"),
    /**
     * NONE has '\0' as its code, which getUnits maps back to NONE.
     */
    NONE('\0', "");

    private final char units;
    private final String abr;

    DepthUnits(char units, String abr) {
        this.units = units;
        this.abr = abr;
    }

    public char getChar() {
        return units;
    }

    /** Short name, e.g. "m" as in "m/Ma". */
    public String getAbr() {
        return abr;
    }

    /** Units from their code 'M' or 'F' (either case); '\0' gives NONE. */
    public static DepthUnits getUnits(char c) {
        // Upper-casing lets 'm' and 'f' match. Any other character but '\0' throws.
        switch (Character.toUpperCase(c)) {
            case 'M':
                return M;
            case 'F':
                return F;
            case '\0':
                return NONE;
            default:
                throw new IllegalArgumentException("Unrecognised depth units: " + c);
        }
    }

    /**
     * Units named in a depth string such as "1234.5 ft", "1234'" or "1234.5m"; NONE when the string
     * names none.
     */
    public static DepthUnits parseDepthUnitsFromString(String s) {
        if (s == null) {
            return NONE;
        }
        String t = s.toLowerCase();
        // Checked before 'm': an 'f' or a quote anywhere in the string gives feet, not only at the
        // end.
        if (t.indexOf('f') >= 0 || t.indexOf('\'') >= 0) {
            return F;
        }
        if (t.indexOf('m') >= 0) {
            return M;
        }
        return NONE;
    }
}
