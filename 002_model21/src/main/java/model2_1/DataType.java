package model2_1;

/**
 * Basic data types included in SBdb view
 */
public enum DataType {

    SAMPLE("Sample"), MICRO, MICROBS, NANNO, NANNOBS, PALY, PALYBS, MACRO, MACROBS, 
    CHRONOSTRAT("Chronostratigraphy"), BIOZONE("Biozone"), LITHOSTRAT("Lithostratigraphy"), 
    SEQUENCE("Sequence"), ENV, EVENT, INTCOM, CORES, CASING, INTLITHOLOGY, QUALLITHOLOGY, SAMPLELITH, 
    LOGDATA, MARKERS, TVD, TWT, WELLHDR, ALLBSCOMMENTS, 
    INTCOMMENTS, LOC, FAULTS, AGECURVE, MAGNETOSTRAT;

    /**
     * Stays null for constants declared without a display name, so toString() returns null for
     * those constants.
     */
    private String name;

    private DataType() {
    }

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Get IGD type for SBdb time scale
     * @param type tsdb DataType for chrono-, litho-, bio-, magneto- or sequence-strat
     * @return corresponding IGD type
     */
    public static int getIGDType(DataType type) {
        // Only the five stratigraphic types have a mapping. Every other constant throws
        // IllegalArgumentException.
        switch (type) {
            case CHRONOSTRAT:
                return 3;
            case LITHOSTRAT:
                return 2;
            case BIOZONE:
                return 4;
            case SEQUENCE:
                return 10;
            case MAGNETOSTRAT:
                return 26;
            default:
                throw new IllegalArgumentException("igd type not available");
        }
    }

}
