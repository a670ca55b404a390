package com.valdetix.model3.taxon;

/**
 * Each constant carries its text, whether it is written with a trailing dot, a rank per qualifier
 * slot, and whether it may stand apart from the name with whitespace.
 */
public enum TaxonQual {

    QUOTE("\"", false, new int[] { 2, 0, 1, 0, 1, 0, 1, 0 }, false),
    Q("?", false, new int[] { 0, 1, -1, 1, -1, 1, -1, 1 }, false),
    CF("cf", true, new int[] { 1, -1, 0, -1, 0, -1, 0, -1 }, true),
    AFF("aff", true, new int[] { 1, -1, 0, -1, 0, -1, 0, -1 }, true),
    SS("ss", true, new int[] { -1, 2, -1, 2, -1, 2, -1, 2 }, true),
    SL("sl", true, new int[] { -1, 2, -1, 2, -1, 2, -1, 2 }, true),
    GRP("grp", true, new int[] { -1, 2, -1, 2, -1, 2, -1, -1 }, true),
    SENSU("sensu", false, new int[] { -1, -1, -1, -1, -1, 2, -1, 2 }, true),
    VAR("var", true, new int[] { -1, -1, -1, -1, -1, -1, 0, -1 }, true);

    final String descr;
    final boolean whitespace;
    final boolean dot;
    /**
     * Indexed by GQ1..SQ4, so every array needs exactly eight entries; -1 means the qualifier is
     * not allowed in that slot.
     */
    int[] position;

    public final static int GQ1 = 0;
    public final static int GQ2 = 1;
    public final static int GQ3 = 2;
    public final static int GQ4 = 3;
    public final static int SQ1 = 4;
    public final static int SQ2 = 5;
    public final static int SQ3 = 6;
    public final static int SQ4 = 7;

    private TaxonQual(String descr, boolean dot, int[] position, boolean whitespace) {
        this.descr = descr;
        this.dot = dot;
        this.position = position;
        this.whitespace = whitespace;
    }

    /**
     * Returns the constants allowed in the given slot, in declaration order; an index outside 0..7
     * throws ArrayIndexOutOfBoundsException.
     */
    public static TaxonQual[] getQualifiers(int qualifier) {
        java.util.LinkedList<TaxonQual> list = new java.util.LinkedList<>();
        for (TaxonQual q : TaxonQual.values()) {
            if (q.position[qualifier] > -1) {
                list.add(q);
            }
        }

        return list.toArray(new TaxonQual[list.size()]);
    }

    @Override
    public String toString() {
        return descr + (dot ? "." : "");
    }

    /**
     * Matching is a plain substring test on the lowercased input, so "aff." also matches inside
     * longer words; matches are then ordered by QualComparator for the slot.
     */
    public static TaxonQual[] parse(String s, int qualifier) {
        if (qualifier < 0 || qualifier > SQ4) {
            throw new IllegalArgumentException("Cannot create qualifier comparator for qualifier " + qualifier);
        }

        java.util.LinkedList<TaxonQual> matches = new java.util.LinkedList<>();

        // The descriptions are lowercase, so lowering the input makes "CF." match "cf.".
        s = s.toLowerCase();

        for (TaxonQual q : TaxonQual.values()) {
            boolean match = s.contains(q.toString());
            if (match && q.position[qualifier] > -1) {
                matches.add(q);
            }
        }
        java.util.Collections.sort(matches, new QualComparator(qualifier));

        return matches.toArray(new TaxonQual[matches.size()]);
    }

    /**
     * Detects the qualifiers in the given string, adds them to the given
     * qualifier holders and strips them from the string.
     *
     * @param s the string to strip
     * @param q1 first qualifier holder
     * @param q2 second qualifier holder, may be null
     * @return the string without qualifiers
     */
    public static String stripQualifiers(String s, Qualifier q1, Qualifier q2) {

        if (s == null || s.isEmpty()) {
            return s;
        }

        for (TaxonQual qual : values()) {

            // The pattern is passed to replaceAll as a regex, where a bare "?" is invalid, so Q is
            // escaped.
            String d = qual == Q ? "\\?" : qual.descr;
            if (s.equals(d) || s.startsWith(qual.toString()) || s.endsWith(qual.toString())) {

                // a leading "?" belongs to the first, a trailing one to the second qualifier
                if (qual == Q && q2 != null && q1.getPos() == 0 && q2.getPos() == 1) {
                    if (s.startsWith(qual.toString())) {
                        q1.addQual(qual);
                    } else {
                        q2.addQual(qual);
                    }
                } else {
                    q1.addQual(qual);
                    if (q2 != null) {
                        q2.addQual(qual);
                    }
                }

                // Dotted forms are removed literally as written, so "cf." becomes "", and the
                // result is trimmed.
                if (qual.dot && s.contains(qual.toString())) {
                    s = s.replace(qual.toString(), "").trim();
                } else {
                    s = s.replaceAll(d, "").trim();
                }

                // Stops once nothing is left, so later constants are not tested against an empty
                // string.
                if (s.isEmpty()) {
                    return s;
                }
            }
        }

        return s;
    }

    public static boolean allowName(String field) {

        if (field == null || field.isEmpty()) {
            return true;
        }

        for (TaxonQual q : TaxonQual.values()) {

            // non-whitespace qualifiers are not allowed at the start or end
            if (!q.whitespace) {
                // Uses the bare description, so a name such as "ssp" is rejected because it starts
                // with "ss".
                if (field.startsWith(q.descr) || field.endsWith(q.descr)) {
                    return false;
                }
            } else {

                // whitespace qualifiers are not allowed at the start or end
                if (field.startsWith(q.toString()) || field.endsWith(q.toString())) {
                    return false;
                }

                // nor as the whole name
                if (field.equals(q.descr)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True if the string contains the written form of any qualifier, such as "cf." or "?".
     */
    public static boolean containsQualifier(String s) {
        for (TaxonQual q : values()) {
            if (s.contains(q.toString())) {
                return true;
            }
        }
        return false;
    }

    public boolean use(int qualifier) {
        return position[qualifier] > -1;
    }

    boolean isMutuallyExclusive(TaxonQual q, int qualifier) {
        // Two qualifiers clash in a slot when they share the same rank there, for example CF and
        // AFF both ranking 1 in GQ1.
        return q.position[qualifier] == this.position[qualifier];
    }
}
