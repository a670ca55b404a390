package util;

/** A closed range of doubles. */
public class DoubleRange {

    private final double min;
    private final double max;

    /**
     * The ends are not reordered. With min above max, isInRange is false for every value.
     */
    public DoubleRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getMidPoint() {
        return (min + max) / 2;
    }

    /** True when v lies in the range, ends included. */
    public boolean isInRange(double v) {
        return v >= min && v <= max;
    }
}
