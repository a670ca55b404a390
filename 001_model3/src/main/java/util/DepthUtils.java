package util;

/**
 * Depth conversions. Depths are held in metres; units are 'M' (metres) or 'F' (feet). Sections are
 * wells ('W', depths measured downwards) or outcrops ('O', heights measured upwards), whose heights
 * are held as negative depths.
 */
public final class DepthUtils {

    /** Metres in one foot. */
    public static final double FEET_TO_METRES = 0.3048;

    private DepthUtils() {
    }

    /** A depth in the units converted to metres; any units but feet are taken as metres. */
    public static double convToM(double d, char units) {
        // Any code but 'F' or 'f', including '\0', leaves the value as metres.
        if (units == 'F' || units == 'f') {
            // For example 1000 ft * 0.3048 = 304.8 m.
            return d * FEET_TO_METRES;
        }
        return d;
    }

    /** As convToM(double, char); an outcrop height becomes a negative depth. */
    public static double convToM(double d, char units, char sectionType) {
        double m = convToM(d, units);
        // For example an outcrop height of 10 m is stored as -10.
        return isOutcrop(sectionType) ? -m : m;
    }

    /** A depth in metres converted to the units. */
    public static double convFromM(double m, char units) {
        if (units == 'F' || units == 'f') {
            return m / FEET_TO_METRES;
        }
        return m;
    }

    /** As convFromM(double, char); for an outcrop the stored negative depth becomes a height. */
    public static double convFromM(double m, char units, char sectionType) {
        double d = convFromM(m, units);
        return isOutcrop(sectionType) ? -d : d;
    }

    private static boolean isOutcrop(char sectionType) {
        return sectionType == 'O' || sectionType == 'o';
    }

    /**
     * Parses a depth with optional units ("1234.5", "1234.5 m", "4050ft", "4050'", "4050 F") and
     * returns it in metres. Without units the depth is in metres.
     */
    public static double parseDepthString(String s) throws SBException {
        return parseDepthString(s, 'M');
    }

    /** As parseDepthString(String); for an outcrop the value is a height, returned as a negative depth. */
    public static double parseDepthString(String s, boolean isOutcrop) throws SBException {
        // The default is 'M', so a bare number is metres. It is then negated for an outcrop.
        double m = parseDepthString(s, 'M');
        return isOutcrop ? -m : m;
    }

    /**
     * Parses a depth with optional units and returns it in metres. Without units the depth is in
     * defaultUnits.
     */
    public static double parseDepthString(String s, char defaultUnits) throws DepthParseException {
        if (s == null || s.isBlank()) {
            throw new DepthParseException("Missing depth");
        }
        String t = s.trim();
        char units = defaultUnits;
        String lower = t.toLowerCase();
        int end = t.length();
        // "ft" is tested first so that both letters are stripped. A trailing "f" or "'" strips one
        // character.
        if (lower.endsWith("ft")) {
            units = 'F';
            end -= 2;
        } else if (lower.endsWith("'") || lower.endsWith("f")) {
            units = 'F';
            end -= 1;
        } else if (lower.endsWith("m")) {
            units = 'M';
            end -= 1;
        }
        // The trim drops the space between number and units, as in "1234.5 m".
        String number = t.substring(0, end).trim();
        try {
            return convToM(Double.parseDouble(number), units);
        } catch (NumberFormatException e) {
            throw new DepthParseException("Invalid depth: " + s);
        }
    }
}
