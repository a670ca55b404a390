package com.valdetix.util.depth;

import com.valdetix.model3.well.SectionType;

import util.SB;

/**
 * Depth conversions for well headers. Depths are held in metres; outcrop heights are held as
 * negative depths.
 */
public final class DepthUtils {

    private DepthUtils() {
    }

    /** A depth (or outcrop height) in the units converted to metres. */
    public static double convToM(double v, DepthUnits u, SectionType st) {
        double m = v * u.getMetres();
        return st == SectionType.OUTCROP ? -m : m;
    }

    /** A depth in metres converted to the units (an outcrop height for an outcrop). */
    public static double convFromM(double m, DepthUnits u, SectionType st) {
        double v = m / u.getMetres();
        return st == SectionType.OUTCROP ? -v : v;
    }

    /** A depth in metres converted to the units and formatted with the decimals. */
    public static String depthString(double m, DepthUnits u, int decimals, SectionType st) {
        return SB.floatString(convFromM(m, u, st), decimals);
    }
}
