package com.valdetix.model3.well;

/**
 * Whether a section is a well (depths measured downwards) or an outcrop (heights measured upwards).
 */
public enum SectionType {
    /**
     * The char codes are stored in the database, so changing one stops stored rows from being read
     * back.
     */
    WELL('W', "Well"),
    OUTCROP('O', "Outcrop");

    /**
     * Code stored in the database type column.
     */
    public final char charType;
    private final String stringType;

    SectionType(char charType, String stringType) {
        this.charType = charType;
        this.stringType = stringType;
    }

    public char getCharType() {
        return charType;
    }

    /**
     * Name written to DEX and XML files ("Well" / "Outcrop").
     */
    public String getStringType() {
        return stringType;
    }

    /**
     * 'O' (either case) gives OUTCROP; any other code is a well.
     */
    public static SectionType getSectionType(char type) {
        // Blank, '\0' and unknown codes all give WELL rather than an error.
        return Character.toUpperCase(type) == OUTCROP.charType ? OUTCROP : WELL;
    }
}
