package com.valdetix.model3.well.curve;

import com.valdetix.model3.audit.Audit;
import com.valdetix.model3.audit.AuditImpl;

import java.util.List;
import java.util.Locale;

/**
 * A wireline log curve: depth/value pairs (depths in metres) with the abbreviation of its log
 * definition. Immutable; changes are made by building a new curve (copyOf).
 */
public final class Curve {

    public record CurveValue(double depth, double value) {
    }

    private final int curveID;
    private final List<CurveValue> trace;
    private final String abr;
    private final String mnemonic;
    private final String fileName;
    private final String comments;
    private final AuditImpl audit;
    private final Double top;
    private final Double base;

    /**
     * @param fileName, comments and audit may be null
     */
    public Curve(int curveID, List<CurveValue> trace, String abr, String mnemonic, String fileName, String comments,
            AuditImpl audit) {
        this.curveID = curveID;
        // The caller's list is copied, so later changes to it do not show here; null elements make
        // List.copyOf throw.
        this.trace = List.copyOf(trace);
        this.abr = abr;
        this.mnemonic = mnemonic;
        this.fileName = fileName;
        this.comments = comments;
        this.audit = audit;
        // Top and base are the smallest and largest depths, so the trace need not be in depth
        // order. An empty trace leaves both null.
        this.top = this.trace.stream().map(CurveValue::depth).min(Double::compare).orElse(null);
        this.base = this.trace.stream().map(CurveValue::depth).max(Double::compare).orElse(null);
    }

    /**
     * A copy of curve with a new ID, audit and abbreviation.
     */
    public static Curve copyOf(Curve curve, int curveID, AuditImpl audit, String abr) {
        // Top and base are recomputed from the same trace, so they equal those of the source
        // curve.
        return new Curve(curveID, curve.trace, abr, curve.mnemonic, curve.fileName, curve.comments, audit);
    }

    public int getID() {
        return curveID;
    }

    public String getAbr() {
        return abr;
    }

    public String getMnem() {
        return mnemonic;
    }

    public String getFilename() {
        return fileName;
    }

    public String getComments() {
        return comments;
    }

    public Audit getAudit() {
        return audit;
    }

    /**
     * The values in the order given, unmodifiable.
     */
    public List<CurveValue> getTrace() {
        return trace;
    }

    /**
     * @return the shallowest depth of the trace, or null when the trace is empty.
     */
    public Double getTopDepth() {
        return top;
    }

    /**
     * @return the deepest depth of the trace, or null when the trace is empty.
     */
    public Double getBaseDepth() {
        return base;
    }

    /**
     * A curve is active when it holds data; a curve with an empty trace is not.
     */
    public boolean isActive() {
        return !trace.isEmpty();
    }

    /**
     * The given abbreviation (e.g. that of a linked log definition) plus top and base in
     * thousandths, each padded to 7 characters: top 1234.5 and base 1300 give
     * "GR1234500-1300000". Curves with the same key count as equivalent.
     */
    public String getSortEntry(String abr) {
        // The cast truncates toward zero and drops sub-millimetre parts; a missing end is written
        // as 0. Fewer than 7 digits get leading spaces, e.g. top 12.3 gives "  12300". Longer
        // values widen the key, so keys of different lengths no longer line up.
        String topString = String.format(Locale.ROOT, "%7d", top != null ? (int) (top * 1000.0) : 0);
        String baseString = String.format(Locale.ROOT, "%7d", base != null ? (int) (base * 1000.0) : 0);
        return abr + topString + "-" + baseString;
    }

    @Override
    public String toString() {
        return abr;
    }
}
