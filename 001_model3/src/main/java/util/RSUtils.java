/*
 * Reads numeric columns so that SQL NULL yields null rather than zero.
 */
package util;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Null-aware ResultSet readers. */
public final class RSUtils {

    private RSUtils() {
    }

    public static Double getDoubleOrNull(ResultSet rs, String col) throws SQLException {
        // wasNull refers only to the latest read, so it must be checked before reading another
        // column.
        double v = rs.getDouble(col);
        return rs.wasNull() ? null : v;
    }

    public static Float getFloatOrNull(ResultSet rs, String col) throws SQLException {
        float v = rs.getFloat(col);
        return rs.wasNull() ? null : v;
    }
}
