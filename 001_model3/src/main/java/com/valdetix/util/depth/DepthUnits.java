package com.valdetix.util.depth;

/** Depth units of a well header: metres or feet. The name is stored in the database. */
public enum DepthUnits {
    /**
     * This code character is what util.DepthUtils and util.SB receive through getChar.
     */
    M('M', "Metres", "m"),
    F('F', "Feet", "ft");

    private final char units;
    private final String fullName;
    private final String abr;

    DepthUnits(char units, String fullName, String abr) {
        this.units = units;
        this.fullName = fullName;
        this.abr = abr;
    }

    public char getChar() {
        return units;
    }

    /** Name written to DEX and XML files, e.g. "Metres". */
    public String getFullName() {
        return fullName;
    }

    /** Short name, e.g. "m". */
    public String getAbr() {
        return abr;
    }

    /** Units from their code 'M' or 'F' (either case), e.g. the first letter of "Feet". */
    public static DepthUnits getUnits(char c) {
        switch (Character.toUpperCase(c)) {
            case 'M':
                return M;
            case 'F':
                return F;
            default:
                // Any other code, including a blank, is rejected rather than treated as metres.
                throw new IllegalArgumentException("Unrecognised depth units: " + c);
        }
    }
}
