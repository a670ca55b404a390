package util.status;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates the status of a comparison between a workspace object and its database copy, field
 * by field. Each compare method folds its result into the running status and returns the merged
 * value: equal values leave the status unchanged; a value missing on one side (null, empty or 0)
 * gives PARTSTORED and the value present; two different values give CONFLICT and the first value.
 */
public class MergeStatus implements SbugsStatus {

    /**
     * Compared by identity with the SbugsStatus constants. It is null only when constructed so.
     */
    private Color status;
    private final List<String> conflicts = new ArrayList<>();

    public MergeStatus(Color initialStatus) {
        this.status = initialStatus;
    }

    /**
     * Combines two statuses. UNKNOWN and NODATA leave the other unchanged, equal statuses stay,
     * CONFLICT dominates, and any mix of STORED, NOTSTORED and PARTSTORED gives PARTSTORED.
     */
    public static Color merge(Color a, Color b) {
        // Examples: merge(UNKNOWN, STORED) is STORED, merge(STORED, NOTSTORED) is PARTSTORED, and
        // merge(PARTSTORED, CONFLICT) is CONFLICT. merge(null, null) is null.
        if (a == null || a == UNKNOWN || a == NODATA) {
            return b == null ? a : b;
        }
        if (b == null || b == UNKNOWN || b == NODATA || a == b) {
            return a;
        }
        if (a == CONFLICT || b == CONFLICT) {
            return CONFLICT;
        }
        return PARTSTORED;
    }

    @Override
    public Color getStatus() {
        return status;
    }

    @Override
    public String statusString() {
        // Lists the fields in the order their conflicts were found; a field compared twice can
        // appear twice.
        if (status == CONFLICT) {
            return "Conflict: " + String.join(", ", conflicts);
        }
        if (status == STORED) {
            return "Stored";
        }
        if (status == NOTSTORED) {
            return "Not stored";
        }
        if (status == PARTSTORED) {
            return "Part stored";
        }
        if (status == NODATA) {
            return "No data";
        }
        return "Unknown";
    }

    private <T> T fold(String name, T a, boolean aMissing, T b, boolean bMissing, boolean equal) {
        // Both sides missing counts as equal: the status is unchanged and a is returned.
        if (equal || (aMissing && bMissing)) {
            return a;
        }
        if (aMissing) {
            status = merge(status, PARTSTORED);
            return b;
        }
        if (bMissing) {
            status = merge(status, PARTSTORED);
            return a;
        }
        conflicts.add(name);
        status = merge(status, CONFLICT);
        return a;
    }

    /** Compares two texts, trimmed; with ignoreCase, letter case is not significant. */
    public String compareStringField(String name, String a, String b, boolean ignoreCase) {
        // Null and blank both count as missing, but the untrimmed original is returned. Example: "
        // A " against "a" with ignoreCase is equal and gives " A ".
        String ta = a == null ? "" : a.trim();
        String tb = b == null ? "" : b.trim();
        boolean equal = ignoreCase ? ta.equalsIgnoreCase(tb) : ta.equals(tb);
        return fold(name, a, ta.isEmpty(), b, tb.isEmpty(), equal);
    }

    public int compareIntField(String name, int a, int b) {
        // Zero counts as missing, so 0 against 5 gives PARTSTORED and 5, never a conflict.
        return fold(name, a, a == 0, b, b == 0, a == b);
    }

    public float compareFloatField(String name, float a, float b) {
        return fold(name, a, a == 0, b, b == 0, a == b);
    }

    public double compareDoubleField(String name, double a, double b) {
        return fold(name, a, a == 0, b, b == 0, a == b);
    }

    public Double compareNullableDoubleField(String name, Double a, Double b) {
        // Here only null is missing, so 0.0 is a value and 0.0 against 1.5 conflicts.
        return fold(name, a, a == null, b, b == null, a != null && a.equals(b));
    }

    public char compareCharField(String name, char a, char b) {
        // NUL and space both count as missing.
        return fold(name, a, a == '\0' || a == ' ', b, b == '\0' || b == ' ', a == b);
    }

    public LocalDate compareLocalDateField(String name, LocalDate a, LocalDate b) {
        return fold(name, a, a == null, b, b == null, a != null && a.equals(b));
    }
}
