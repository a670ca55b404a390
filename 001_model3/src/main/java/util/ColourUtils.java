package util;

import java.awt.Color;

/**
 * Colour conversions for the database ('#RRGGBB' text), DEX and property files ("r,g,b") and the
 * legacy Windows colour integers (0x00BBGGRR).
 */
public final class ColourUtils {

    private ColourUtils() {
    }

    /**
     * Database text of a colour, '#RRGGBB', or '#AARRGGBB' with includeAlpha. With quoted the text is
     * a SQL literal, and a null colour gives NULL; unquoted a null colour gives an empty string.
     */
    public static String DBColourString(Color c, boolean includeAlpha, boolean quoted) {
        if (c == null) {
            return quoted ? "NULL" : "";
        }
        // Each channel is written as two upper-case hex digits, e.g. red 255, green 128, blue 0
        // gives "#FF8000".
        String s = includeAlpha ? String.format("#%02X%02X%02X%02X", c.getAlpha(), c.getRed(), c.getGreen(), c.getBlue())
                : String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
        return quoted ? SB.DBString(s) : s;
    }

    /** Colour from its database text '#RRGGBB' or '#AARRGGBB'; null or blank gives null. */
    public static Color getDBColour(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        }
        // Parsed as a long because an eight-digit value with alpha above 7F would overflow
        // Integer.parseInt. The cast keeps the low 32 bits, so "FF102030" becomes 0xFF102030.
        long v = Long.parseLong(t, 16);
        // More than six digits is read as AARRGGBB. Six or fewer gives an opaque colour, since
        // Color(int) ignores the top byte.
        if (t.length() > 6) {
            return new Color((int) v, true);
        }
        return new Color((int) v);
    }

    /** Colour from DEX or property text: "r,g,b" or the database form '#RRGGBB'. */
    public static Color getColour(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        if (t.startsWith("#")) {
            return getDBColour(t);
        }
        String[] parts = t.split(",");
        if (parts.length < 3) {
            throw new NumberFormatException("Invalid colour: " + s);
        }
        return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()));
    }

    /**
     * The colour blended towards white: factor is the share of the colour kept, so 1 leaves it
     * unchanged and 0 gives white.
     */
    public static Color getLighterColour(Color c, float factor) {
        float f = Math.max(0f, Math.min(1f, factor));
        // For example red 100 with factor 0.5 gives 255 - 155 * 0.5 = 177.5, rounded to 178. Alpha
        // is kept.
        return new Color(Math.round(255 - (255 - c.getRed()) * f), Math.round(255 - (255 - c.getGreen()) * f),
                Math.round(255 - (255 - c.getBlue()) * f), c.getAlpha());
    }

    /** Colour from a legacy Windows colour integer (blue in the high byte, red in the low byte). */
    public static Color getSBColorFromInt(int bgr) {
        // For example 0x0000FF gives pure red and 0xFF0000 pure blue.
        return new Color(bgr & 0xFF, (bgr >> 8) & 0xFF, (bgr >> 16) & 0xFF);
    }

    /** Legacy Windows colour integer of a colour (blue in the high byte, red in the low byte). */
    public static int getSBIntFromColor(Color c) {
        return (c.getBlue() << 16) | (c.getGreen() << 8) | c.getRed();
    }
}
