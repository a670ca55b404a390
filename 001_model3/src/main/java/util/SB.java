package util;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jdom2.Element;

/**
 * Static helpers shared by the model: SQL literals, date formats, XML output, depth strings,
 * rounding and string comparison. Holds no state and depends on no model class.
 */
public final class SB {

    /** Date format of DEX files and display, e.g. 05-Mar-2021. */
    public static final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
    /** Date format written to the database and XML, e.g. 2021-03-05. */
    public static final SimpleDateFormat DBdf = new SimpleDateFormat("yyyy-MM-dd");
    /** Date and time format written to the database. */
    public static final SimpleDateFormat DBdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SB() {
    }

    /**
     * SQL string literal: the text in single quotes with embedded quotes doubled. A null string
     * gives the SQL keyword NULL.
     */
    public static String DBString(String s) {
        if (s == null) {
            return "NULL";
        }
        // For example it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }

    /** SQL literal of a single character. */
    public static String DBChar(char c) {
        return DBString(String.valueOf(c));
    }

    /** First character of a column; '\0' when the column is NULL or empty. */
    public static char getDBChar(ResultSet rs, String col) throws SQLException {
        String s = rs.getString(col);
        if (s == null || s.isEmpty()) {
            // '\0' stands for no value, the same code DepthUnits.getUnits maps to NONE.
            return '\0';
        }
        return s.charAt(0);
    }

    /** Trimmed text of a column; NULL is read as an empty string. */
    public static String getDBString(ResultSet rs, String col) throws SQLException {
        String s = rs.getString(col);
        return s == null ? "" : s.trim();
    }

    /**
     * Decimal value of a column, or null when NULL. SQLite has no decimal type, so there the value
     * is read as text and converted.
     */
    public static BigDecimal getBigDecimal(ResultSet rs, String col, boolean isSqlite) throws SQLException {
        if (!isSqlite) {
            return rs.getBigDecimal(col);
        }
        String s = rs.getString(col);
        if (s == null || s.isBlank()) {
            return null;
        }
        // Text that is not a number throws NumberFormatException.
        return new BigDecimal(s.trim());
    }

    /** Escapes the XML special characters; null gives an empty string. */
    public static String getXMLstring(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // A single pass, so the '&' of an inserted entity is never escaped again.
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** n spaces. */
    public static String getXMLIndent(int n) {
        // Zero or a negative count gives an empty string; String.repeat would throw on a negative
        // count.
        return n > 0 ? " ".repeat(n) : "";
    }

    /** One element line: {@code <tag>value</tag>} with the value escaped, ending in a newline. */
    public static String getXMLfieldString(String tag, String value) {
        return "<" + tag + ">" + getXMLstring(value) + "</" + tag + ">\n";
    }

    /** Writes a Colour element with Red, Green and Blue children; read back by parseColour. */
    public static void writeXMLColour(Color c, BufferedWriter out, String indent) throws IOException {
        // Alpha is not written, so parseColour gives back an opaque colour.
        out.write(indent + "<Colour><Red>" + c.getRed() + "</Red><Green>" + c.getGreen()
                + "</Green><Blue>" + c.getBlue() + "</Blue></Colour>\n");
    }

    /** Reads a Colour element written by writeXMLColour; null when the element is missing. */
    public static Color parseColour(Element colourEl) {
        if (colourEl == null) {
            return null;
        }
        // A missing child passes null to parseInt, which throws NumberFormatException.
        return new Color(Integer.parseInt(colourEl.getChildTextTrim("Red")),
                Integer.parseInt(colourEl.getChildTextTrim("Green")),
                Integer.parseInt(colourEl.getChildTextTrim("Blue")));
    }

    /**
     * A depth held in metres, converted to the units ('M' or 'F') and formatted with the units
     * ("12.50 m", "41.01 ft"), so that DepthUtils.parseDepthString reads it back in metres.
     */
    public static String getDepthString(double depthM, char units, int decimals) {
        // For example 12.5 m in feet is 12.5 / 0.3048 = 41.010..., which gives "41.01 ft" with 2
        // decimals.
        return floatString(DepthUtils.convFromM(depthM, units), decimals) + unitsSuffix(units);
    }

    /** As getDepthString(double, char, int), for a well ('W') or outcrop ('O') section. */
    public static String getDepthString(double depthM, char units, int decimals, char sectionType) {
        return floatString(DepthUtils.convFromM(depthM, units, sectionType), decimals) + unitsSuffix(units);
    }

    private static String unitsSuffix(char units) {
        // Only upper-case 'F' and 'M' get a suffix. Any other code, lower case included, gives the
        // bare number.
        return units == 'F' || units == 'M' ? " " + DepthUnits.getUnits(units).getAbr() : "";
    }

    /** Fixed number of decimals, no grouping, '.' as the decimal point. */
    public static String floatString(double v, int decimals) {
        // Locale.ROOT keeps '.' as the decimal point whatever the default locale, so
        // Double.parseDouble can read the text.
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Negative decimals are treated as zero.
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        // DecimalFormat rounds HALF_EVEN by default. With HALF_UP, 0.125 to 2 decimals gives 0.13,
        // not 0.12.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(v);
    }

    /** Rounds half-up to the number of decimals. */
    public static double round(double v, int decimals) {
        // BigDecimal cannot hold NaN or infinity, and valueOf would throw on them.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return v;
        }
        // valueOf starts from the double's shortest decimal text, so 2.675 rounds to 2.68.
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /** Rounds half-up to the number of significant figures. */
    public static double roundToSignificantFigures(double v, int sig) {
        if (v == 0 || Double.isNaN(v) || Double.isInfinite(v)) {
            return v;
        }
        // For example 12345 to 2 significant figures gives 12000.
        return BigDecimal.valueOf(v).round(new MathContext(sig, RoundingMode.HALF_UP)).doubleValue();
    }

    /** compareTo that puts null before any string; two nulls are equal. */
    public static int compareNullStrings(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        // Case-sensitive natural string order.
        return a.compareTo(b);
    }

    /** Null-safe equality. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Merges two texts: an empty one takes the other, equal ones give one copy, different ones are
     * joined. With skipContained, a text already contained in the other is not added again.
     */
    public static String mergeString(String a, String b, boolean skipContained) {
        // An empty or null first text returns the second as it is, even when that is null.
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty() || a.equals(b)) {
            return a;
        }
        if (skipContained) {
            // For example "red clay" and "clay" with skipContained give "red clay".
            if (a.contains(b)) {
                return a;
            }
            if (b.contains(a)) {
                return b;
            }
        }
        // Joined with a single space.
        return a + " " + b;
    }

    /** Strips the surrounding double quotes of an Excel/CSV field and un-doubles inner quotes. */
    public static String removeExcelQuotes(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // The length test keeps a lone '"' from counting as both quotes; the else branch drops it
        // instead.
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        } else if (t.startsWith("\"")) {
            t = t.substring(1);
        }
        // For example "say ""hi""" becomes say "hi".
        return t.replace("\"\"", "\"");
    }

    /**
     * Reversible keyed encryption of stored passwords: the UTF-16 characters of the text are XORed
     * with the repeated characters of the key and written as four hex digits each. Decrypting a
     * value that is not such a hex string throws NumberFormatException.
     */
    public static String crypt(boolean encrypt, String key, String text) {
        if (text == null) {
            return null;
        }
        // The key length is the modulus of the key index, so it must not be zero.
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Empty encryption key");
        }
        StringBuilder sb = new StringBuilder();
        if (encrypt) {
            for (int i = 0; i < text.length(); i++) {
                // The XOR of two chars fits in 16 bits, so four hex digits always hold it.
                // Decrypting applies the same XOR.
                int c = text.charAt(i) ^ key.charAt(i % key.length());
                sb.append(String.format("%04x", c));
            }
        } else {
            // Each character was written as exactly four hex digits.
            if (text.length() % 4 != 0) {
                throw new NumberFormatException("Encrypted text has the wrong length: " + text.length());
            }
            for (int i = 0; i < text.length() / 4; i++) {
                int c = Integer.parseInt(text.substring(i * 4, i * 4 + 4), 16);
                sb.append((char) (c ^ key.charAt(i % key.length())));
            }
        }
        return sb.toString();
    }

    /**
     * Throws SBException when the interval top1-base1 overlaps top2-base2. Intervals that only
     * touch are allowed. The depths are scaled integers.
     */
    public static void checkOverlap(int top1, int base1, int top2, int base2) throws SBException {
        checkOverlap(top1, base1, top2, base2, false);
    }

    /**
     * As checkOverlap(int, int, int, int); with allowZeroThickness an interval whose base equals
     * its top may lie on the boundary of the other interval. Without it, a zero-thickness interval
     * overlaps when it lies within the other, including its boundaries.
     */
    public static void checkOverlap(int top1, int base1, int top2, int base2, boolean allowZeroThickness)
            throws SBException {
        // The ends may be given either way round; they are ordered so the top is the smaller.
        int t1 = Math.min(top1, base1), b1 = Math.max(top1, base1);
        int t2 = Math.min(top2, base2), b2 = Math.max(top2, base2);
        // Strict comparisons, so touching intervals such as 0-10 and 10-20 do not overlap.
        boolean overlap = t1 < b2 && t2 < b1;
        // For example 10-10 against 10-20 passes the strict test but fails the inclusive one
        // below.
        if (!allowZeroThickness && (t1 == b1 || t2 == b2)) {
            // a zero-thickness interval may not lie on the other interval, boundaries included
            overlap = t1 <= b2 && t2 <= b1;
        }
        if (overlap) {
            throw new SBException("Interval " + top1 + " - " + base1 + " overlaps with interval " + top2 + " - " + base2);
        }
    }
}
