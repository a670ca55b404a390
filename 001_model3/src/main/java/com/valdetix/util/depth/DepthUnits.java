package com.valdetix.util.depth;

/** Depth units of a well header: metres or feet. The name is stored in the database. */
public enum DepthUnits {
    M('M', "Metres", "m", 1.0),
    F('F', "Feet", "ft", 0.3048);

    private final char units;
    private final String fullName;
    private final String abr;
    private final double metres;

    DepthUnits(char units, String fullName, String abr, double metres) {
        this.units = units;
        this.fullName = fullName;
        this.abr = abr;
        this.metres = metres;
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

    /** Metres in one unit. */
    double getMetres() {
        return metres;
    }

    /** Units from their code 'M' or 'F' (either case), e.g. the first letter of "Feet". */
    public static DepthUnits getUnits(char c) {
        switch (Character.toUpperCase(c)) {
            case 'M':
                return M;
            case 'F':
                return F;
            default:
                throw new IllegalArgumentException("Unrecognised depth units: " + c);
        }
    }
}
