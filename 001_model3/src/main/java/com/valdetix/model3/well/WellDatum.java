package com.valdetix.model3.well;

/**
 * The depth datum of a well: the level that depths are measured from.
 */
public enum WellDatum {
    /**
     * The dbInt values are stored in WELLS.datum, and the short descriptions are written to files.
     * Renumbering or renaming breaks existing data.
     */
    ROTARY_TABLE(1, "RT", "Rotary table"),
    SEA_LEVEL(2, "SL", "Sea level"),
    SEA_BED(3, "SB", "Sea bed");

    private final int dbInt;
    private final String shortDescr;
    private final String descr;

    WellDatum(int dbInt, String shortDescr, String descr) {
        this.dbInt = dbInt;
        this.shortDescr = shortDescr;
        this.descr = descr;
    }

    /**
     * Code stored in the WELLS.datum column.
     */
    public int getDbInt() {
        return dbInt;
    }

    /**
     * Abbreviation written to DEX and XML files and read back by parse(String).
     */
    public String getShortDescr() {
        return shortDescr;
    }

    @Override
    public String toString() {
        return descr;
    }

    /**
     * @return the datum with this database code, or null when the code is unknown.
     */
    public static WellDatum parse(int dbInt) {
        for (WellDatum d : values()) {
            if (d.dbInt == dbInt) return d;
        }
        return null;
    }

    /**
     * Accepts the abbreviation (RT, SL, SB; also KB, RTE and DF for the rotary table), the
     * description, the constant name or the database code, ignoring case.
     * @return the datum, or null when the text is not recognised.
     */
    public static WellDatum parse(String s) {
        if (s == null) return null;
        String t = s.trim();
        // The aliases are checked first and all map to the rotary table.
        if (t.equalsIgnoreCase("KB") || t.equalsIgnoreCase("RTE") || t.equalsIgnoreCase("DF")) return ROTARY_TABLE;
        for (WellDatum d : values()) {
            // Example: "sea bed", "SB" and "SEA_BED" all give SEA_BED.
            if (t.equalsIgnoreCase(d.shortDescr) || t.equalsIgnoreCase(d.descr) || t.equalsIgnoreCase(d.name())) return d;
        }
        try {
            // Example: "2" gives SEA_LEVEL. An unknown number gives null, not an exception.
            return parse(Integer.parseInt(t));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
