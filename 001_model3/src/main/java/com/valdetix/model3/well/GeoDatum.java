package com.valdetix.model3.well;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Geodetic datum names and their EPSG codes.
 */
public final class GeoDatum {

    /**
     * The code used when the datum is missing or unknown and a default is wanted (WGS 84).
     */
    public static final String DEFAULT_EPSG_CODE = "EPSG:4326";

    /**
     * Accepts "EPSG:4230", "epsg 4230", "EPSG4230" or a bare number of 4 to 6 digits. matches()
     * needs the whole trimmed text to fit.
     */
    private static final Pattern EPSG_PATTERN = Pattern.compile("(?:EPSG\\s*:?\\s*)?(\\d{4,6})", Pattern.CASE_INSENSITIVE);

    /**
     * Geographic coordinate systems by datum name, upper case with spaces, dashes and underscores
     * removed.
     */
    private static final Map<String, String> DATUM_CODES = Map.ofEntries(
            Map.entry("WGS84", "4326"),
            Map.entry("WGS1984", "4326"),
            Map.entry("WGS72", "4322"),
            Map.entry("NAD27", "4267"),
            Map.entry("NAD83", "4269"),
            Map.entry("ED50", "4230"),
            Map.entry("ED79", "4668"),
            Map.entry("ED87", "4231"),
            Map.entry("ETRS89", "4258"),
            Map.entry("OSGB36", "4277"),
            Map.entry("GDA94", "4283"),
            Map.entry("GDA2020", "7844"),
            Map.entry("AGD66", "4202"),
            Map.entry("AGD84", "4203"),
            Map.entry("SAD69", "4618"),
            Map.entry("NZGD49", "4272"),
            Map.entry("NZGD2000", "4167"));

    /**
     * Holds only static lookups and is never instantiated.
     */
    private GeoDatum() {
    }

    /**
     * Finds the EPSG code of a datum given by name (e.g. "WGS 84", "ED50") or by code (e.g.
     * "EPSG:4230", "4230").
     * @param useDefault when true a missing or unknown datum gives the WGS 84 code
     * @return the code as "EPSG:nnnn", or null when the datum is missing or unknown and useDefault
     * is false
     */
    public static String parseEpsgCode(String datum, boolean useDefault) {
        if (datum != null && !datum.isBlank()) {
            // Codes are tried before names, so any 4 to 6 digit number passes through without a
            // check against DATUM_CODES.
            Matcher m = EPSG_PATTERN.matcher(datum.trim());
            if (m.matches()) {
                return "EPSG:" + m.group(1);
            }
            // "WGS 84", "wgs-84" and "WGS_84" all become WGS84.
            String code = DATUM_CODES.get(datum.toUpperCase().replaceAll("[\\s_\\-]", ""));
            if (code != null) {
                return "EPSG:" + code;
            }
        }
        // Null, blank and unrecognised text all end here.
        return useDefault ? DEFAULT_EPSG_CODE : null;
    }
}
