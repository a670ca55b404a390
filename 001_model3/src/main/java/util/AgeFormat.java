package util;

/** Unit in which ages (held in Ma) are shown: millions or thousands of years. */
public enum AgeFormat {
    /**
     * Ages are held in Ma, so MA keeps the number as it is.
     */
    MA(1, "Ma"),
    KA(1000, "ka");

    private final double multiplyer;
    private final String descr;

    AgeFormat(double multiplyer, String descr) {
        this.multiplyer = multiplyer;
        this.descr = descr;
    }

    /** Factor from Ma to this unit. */
    public double getMultiplyer() {
        return multiplyer;
    }

    public String getDescr() {
        return descr;
    }

    /** An age in Ma shown in this unit with the decimals; a null age gives an empty string. */
    public String toAgeString(Double age, int decimals) {
        if (age == null) {
            return "";
        }
        // For example, 0.25 Ma in KA becomes 250 before it is formatted with the decimals.
        return SB.floatString(age * multiplyer, decimals);
    }
}
