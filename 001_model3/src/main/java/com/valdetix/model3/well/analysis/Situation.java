package com.valdetix.model3.well.analysis;

/**
 * Where a taxon occurrence comes from relative to its sample. Every situation other than in-situ
 * qualifies the occurrence.
 */
public enum Situation {

    /**
     * The codes are stored in TAXONOCC.situation, so changing one breaks reading stored
     * occurrences. INSITU has an empty abbreviation.
     */
    INSITU('I', "In-situ", "", false),
    RW('R', "Reworked", "Rw", true),
    CV('C', "Caved", "Cv", true),
    TR('T', "Transported", "Tr", true),
    CN('N', "Contaminated", "Cn", true);

    private final char code;
    private final String descr;
    private final String abr;
    private final boolean isQualified;

    Situation(char code, String descr, String abr, boolean isQualified) {
        this.code = code;
        this.descr = descr;
        this.abr = abr;
        this.isQualified = isQualified;
    }

    @Override
    public String toString() {
        return descr;
    }

    public String getDescr() {
        return descr;
    }

    public String getAbr() {
        return abr;
    }

    public boolean isQualified() {
        return isQualified;
    }

    /**
     * Code stored in the TAXONOCC.situation column.
     */
    public char toChar() {
        return code;
    }

    /**
     * The code as an SQL literal, e.g. 'R'.
     */
    public String toCharString() {
        return "'" + code + "'";
    }

    /**
     * A blank code (legacy rows stored null or ' ') is in-situ.
     * @throws IllegalArgumentException for an unknown code
     */
    public static Situation parse(char c) {
        // Blank and '\0' are checked before the lookup, so they never throw.
        if (Character.isWhitespace(c) || c == '\0') return INSITU;
        for (Situation s : values()) {
            // Lower-case codes are accepted.
            if (s.code == Character.toUpperCase(c)) return s;
        }
        throw new IllegalArgumentException("Unknown situation code: " + c);
    }

    /**
     * Accepts the stored code ("R"), the description ("Reworked"), the abbreviation ("RW") or the
     * constant name, ignoring case; null or blank is in-situ.
     * @throws IllegalArgumentException for unrecognised text
     */
    public static Situation parse(String s) {
        if (s == null || s.isBlank()) return INSITU;
        String t = s.trim();
        // Single-character text is always read as a code. "R" gives RW, and an unknown single
        // character throws here rather than being tried as a name.
        if (t.length() == 1) return parse(t.charAt(0));
        for (Situation sit : values()) {
            // The abbreviation matches ignoring case, so "RW", "Rw" and "rw" all give RW.
            if (t.equalsIgnoreCase(sit.descr) || t.equalsIgnoreCase(sit.name())
                    || (!sit.abr.isEmpty() && t.equalsIgnoreCase(sit.abr))) return sit;
        }
        throw new IllegalArgumentException("Unknown situation: " + s);
    }
}
