package com.valdetix.util.depth;

import com.valdetix.model3.well.SectionType;

import util.SB;

/**
 * Depth conversions for well headers. Depths are held in metres; outcrop heights are held as
 * negative depths. The work is done by util.DepthUtils and util.SB on the units' and section
 * type's codes.
 */
public final class DepthUtils {

    private DepthUtils() {
    }

    /** A depth (or outcrop height) in the units converted to metres. */
    public static double convToM(double v, DepthUnits u, SectionType st) {
        // The units and section type are passed on as their single-character codes.
        return util.DepthUtils.convToM(v, u.getChar(), st.getCharType());
    }

    /** A depth in metres converted to the units (an outcrop height for an outcrop). */
    public static double convFromM(double m, DepthUnits u, SectionType st) {
        return util.DepthUtils.convFromM(m, u.getChar(), st.getCharType());
    }

    /** A depth in metres converted to the units and formatted with the decimals and the units. */
    public static String depthString(double m, DepthUnits u, int decimals, SectionType st) {
        // The depth comes in as metres; the conversion to the units happens inside
        // SB.getDepthString.
        return SB.getDepthString(m, u.getChar(), decimals, st.getCharType());
    }
}
