/*
 * Builds one depth-ordered accumulation-rate profile from a set of wells. For each well that has
 * the given interpretation and an LOC, each pair of consecutive LOC nodes becomes an interval
 * carrying its accumulation rate, using the well's TVD list when it has one. The top and base
 * depths of all these intervals are then sorted into breakpoints, and each gap between breakpoints
 * becomes an output interval. Its rate is the mean rate of every per-well interval that contains
 * the gap's midpoint. A well whose lookup throws is logged and left out.
 */
package model3;

import com.valdetix.model3.wellinterp.LOCNode;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.AgeFormat;
import util.DoubleRange;
import util.SBException;

public class ProjectAccumulationRateSummary {
    
    private final static Logger LOGGER = Logger.getLogger(ProjectAccumulationRateSummary.class.getName());
    
    /**
     * Breakpoints closer than this to the last kept breakpoint are merged into it. This prevents
     * near-zero-width intervals when one pair's base equals the next pair's top. The value is in
     * the same units as the node depths.
     */
    private static double POINT_DEPTH_DELTA = 1e-4;
    
    public static List<AccumulationRateInterval> calculateAveragedNodes(List<Well> wells, int interpId, 
            char depthUnits, AgeFormat format) {
        List<AccumulationRateInterval> intervals = new ArrayList<>();
        for (Well w:wells) {
            try {
                if (w.getInterp(interpId) != null) {
                    WellInterp wi = w.getInterp(interpId);
                    if (wi.getLOC() != null) {
                        LOC loc = wi.getLOC();
                        List<LOCNodePair> pairs = buildLOCNodePairList(loc);
                        for (LOCNodePair pair:pairs) {
                            TVDList tvdList = w.getTVDlist(false);
                            // The TVD list is passed to the rate calculation only when it has
                            // entries; an empty list is replaced by null.
                            if (tvdList.getList().isEmpty()) {
                                tvdList = null;
                            }
                            // Rate for one node pair, computed in the requested depth units and
                            // age format.
                            double accRate = pair.getAccumRate(depthUnits, format, tvdList);
                            AccumulationRateInterval interval = new AccumulationRateInterval(
                                    new DoubleRange(
                                            pair.getTopDepth(),
                                            pair.getBaseDepth()
                                    ),
                                    accRate,
                                    depthUnits,
                                    format);
                            intervals.add(interval);
                        }
                    }
                }
            } catch (SBException | SQLException e) {
                // The well is skipped, but the intervals already collected from earlier wells are
                // kept.
                MessageFormat mf = new MessageFormat("Error getting interpretation {0} form well {1}.");
                LOGGER.log(Level.WARNING, mf.format(new Object[]{interpId, w}), e);
            }
        }
        
        // Split the depth span at every node depth and average the rates at each sub-interval's midpoint
        List<Double> averagePoints = new ArrayList<>();
        for (AccumulationRateInterval i:intervals) {
            averagePoints.add(i.getDepthRange().getMin());
            averagePoints.add(i.getDepthRange().getMax());
        }
        // Example: per-well intervals [100,200] with rate 2 and [150,300] with rate 4 give sorted
        // points 100, 150, 200, 200, 300. The duplicate 200 is dropped, leaving output ranges
        // [100,150], [150,200] and [200,300].
        averagePoints.sort(Double::compare);
        List<DoubleRange> averageIntervals = new ArrayList<>();
        Double lastValue = null;
        for (Double p:averagePoints) {
            if (lastValue == null) { // first iteration
                lastValue = p;
                continue;
            }
            // The comparison is against the last kept point, not the last point seen, so a run of
            // close points collapses onto its first value.
            if (Math.abs(lastValue-p) < POINT_DEPTH_DELTA)  // Ignore point if it is very close to last
                continue;
            DoubleRange range = new DoubleRange(lastValue, p);
            averageIntervals.add(range);
            lastValue = p;
        }
        List<AccumulationRateInterval> averageAccIntervals = new ArrayList<>();
        for (DoubleRange range : averageIntervals) {
            double vals[] = intervals.stream()
                    .filter((i)-> (i.getDepthRange().isInRange(range.getMidPoint())))
                    .mapToDouble(AccumulationRateInterval::getAccumulationRate)
                    .toArray();
            // Continuing the example, the midpoints 125, 175 and 250 average to 2, 3 and 4. A gap
            // no well covers, such as [200,300] between [100,200] and [300,400], gets NaN. No
            // input intervals give an empty result.
            double average = intervals.stream()
                    .filter((i)-> (i.getDepthRange().isInRange(range.getMidPoint())))
                    .mapToDouble(AccumulationRateInterval::getAccumulationRate)
                    .average().orElse(Double.NaN);
            AccumulationRateInterval interval = new AccumulationRateInterval(range, average, depthUnits, format);
            averageAccIntervals.add(interval);
        }
        return averageAccIntervals;
    }
    
    /**
     * Pairs each node with the next one in the order getNodes returns them, so n nodes give n-1
     * pairs, and zero or one node gives none.
     */
    private static List<LOCNodePair> buildLOCNodePairList(LOC loc) {
        List<LOCNodePair> pairs = new ArrayList<>();
        LOCNode lastNode=null;
        for (LOCNode thisNode:loc.getNodes()) {
            if (lastNode == null) {
                lastNode = thisNode;
                continue;
            }
            LOCNodePair band = new LOCNodePair(lastNode, thisNode);
            pairs.add(band);
            lastNode = thisNode;
        }
        return pairs;
    }
    
}
