package com.valdetix.model3.well;

import java.io.Serializable;

/**
 * One core shift control point: at this (drilled) depth the core depth must be shifted by shift.
 */
public class CoreShiftDepth implements Comparable<CoreShiftDepth>, Serializable {
    private double depth;
    /**
     * A float, so 0.1 is added as about 0.10000000149.
     */
    private float shift;

    public CoreShiftDepth(double depth, float shift) {
        this.depth = depth;
        this.shift = shift;
    }

    /**
     * Used by CoreShift's copy constructor for its deep copy.
     */
    CoreShiftDepth(CoreShiftDepth rhs) {
        this.depth = rhs.depth;
        this.shift = rhs.shift;
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public float getShift() {
        return shift;
    }

    public void setShift(float shift) {
        this.shift = shift;
    }

    /**
     * Depths are compared in whole thousandths, truncated, so 1.0004 and 1.0009 compare equal.
     */
    @Override
    public int compareTo(CoreShiftDepth o) {
        // Depths above about 2147483.647 overflow the int cast and clamp to Integer.MAX_VALUE.
        int val1 = (int) (this.depth * 1000.0D);
        int val2 = (int) (o.depth * 1000.0D);
        return Integer.compare(val1, val2);
    }

    @Override
    public String toString() {
        return depth + "/" + shift;
    }
}
