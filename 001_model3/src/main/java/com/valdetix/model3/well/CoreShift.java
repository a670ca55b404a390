package com.valdetix.model3.well;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The core shift control points of a well, kept in depth order by sort().
 */
public class CoreShift implements Iterable<CoreShiftDepth>, Serializable {
    /**
     * add does not sort. getCorrectedDepth expects ascending depths, so call sort() after changes.
     */
    private final List<CoreShiftDepth> list = new ArrayList<>();

    public CoreShift() {
    }

    /**
     * Deep copy: the points are copied, so changing a point of the copy leaves the source alone.
     */
    public CoreShift(CoreShift other) {
        other.list.forEach(csd -> list.add(new CoreShiftDepth(csd)));
    }

    public void add(CoreShiftDepth csd) {
        list.add(csd);
    }

    /**
     * Keeps depth order only if the caller picks the right index.
     */
    public void add(int index, CoreShiftDepth csd) {
        list.add(index, csd);
    }

    @Override
    public Iterator<CoreShiftDepth> iterator() {
        return list.iterator();
    }

    /**
     * A copy of the list of points; the points themselves are shared.
     */
    public List<CoreShiftDepth> getListCopy() {
        return new ArrayList<>(list);
    }

    public int size() {
        return list.size();
    }

    public void sort() {
        Collections.sort(list);
    }

    /**
     * Returns the depth plus a shift interpolated between the nearest control points. Outside the
     * first and last point the end shift is used unchanged. An empty list returns the input depth.
     */
    public double getCorrectedDepth(double depth) {
        if (list.isEmpty()) {
            return depth;
        }
        CoreShiftDepth lower = null;
        CoreShiftDepth upper = null;
        for (CoreShiftDepth csd : list) {
            // The first row is always taken as lower, so a depth above the first point still gets
            // a lower bound.
            if ((lower == null) || (depth >= csd.getDepth())) {
                lower = csd;
            } else {
                upper = csd;
                break;
            }
        }
        // When no point lies deeper, both bounds are the last point at or above the depth, so its
        // shift applies.
        if ((upper == null) || (upper.getDepth() < lower.getDepth())) {
            upper = lower;
        }
        // depth is below lower only when it lies above the first point.
        if ((lower == upper) || (depth < lower.getDepth())) {
            return depth + lower.getShift();
        }
        if (depth > upper.getDepth()) {
            return depth + upper.getShift();
        }
        // Linear interpolation between the two points: points 10/0.5 and 20/1.5 at depth 15 give
        // shift 1.0 and result 16.0.
        double proportion = (depth - upper.getDepth()) / (lower.getDepth() - upper.getDepth());
        return depth + upper.getShift() + proportion * (lower.getShift() - upper.getShift());
    }

    public double getShift(double depth) {
        // Only the shift: points 10/0.5 and 20/1.5 give 1.0 at depth 15.
        return getCorrectedDepth(depth) - depth;
    }
}
