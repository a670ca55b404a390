package com.valdetix.model3.wellinterp.generate;

import com.valdetix.model3.wellinterp.DepthAgeCurve;
import com.valdetix.model3.wellinterp.DuplicateNodeException;
import com.valdetix.model3.wellinterp.LOCNode;
import com.valdetix.model3.wellinterp.StratigraphicInterval;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.IGDScheme;
import model3.IGDUnitBase;
import model3.SBdb;
import model3.exception.SuppressedSQLException;

/**
 * Derives a depth/age curve from the interpreted intervals of a well: each interval adds a node at
 * its top sample with the upper age of its upper zone and a node at its base sample with the lower
 * age of its lower zone (the rule of WellInterp.deriveLOCfromIntervals).
 */
public class DepthAgeGenerator {

    private static final Logger LOGGER = Logger.getLogger(DepthAgeGenerator.class.getName());

    private final SBdb sbdb;
    private List<StratigraphicInterval> intervals = new ArrayList<>();

    public DepthAgeGenerator(SBdb sbdb) {
        this.sbdb = sbdb;
    }

    public void setIntervals(List<StratigraphicInterval> intervals) {
        // The list is copied, so later changes to the caller's list do not change the curve.
        this.intervals = new ArrayList<>(intervals);
    }

    /**
     * Only the intervals of the scheme of the first interval are used, in order of top depth.
     * Zones without ages, or whose upper and lower ages are equal, add no nodes. A top node is added
     * only where there is a gap (in depth or age) after the previous interval; where the ages of
     * consecutive intervals of the same hierarchy overlap, the previous base node is dropped.
     * Adjacent nodes at the same depth are marked disconformable (boundary 4).
     * @return the curve, or empty when no node could be made
     */
    public Optional<DepthAgeCurve> deriveCurve() {
        if (intervals.isEmpty()) {
            return Optional.empty();
        }
        // The first interval sets the scheme before filtering, even when it lacks samples.
        int schID = intervals.get(0).getSchID();
        List<StratigraphicInterval> list = intervals.stream()
                .filter(i -> i.getSchID() == schID && i.getTopSample() != null && i.getBaseSample() != null)
                .sorted(Comparator.comparingDouble(i -> i.getTopSample().getDepth()))
                .toList();
        List<double[]> nodeList = new ArrayList<>();
        try {
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme == null) {
                return Optional.empty();
            }
            // -1 marks that there is no previous interval, so the first usable interval adds its
            // top node whenever its top depth is above -1.
            double lastDepth = -1., lastAge = -1.;
            int lastHier = -1;
            for (StratigraphicInterval interval : list) {
                IGDUnitBase uppUnit = scheme.findUnitBase(interval.getUppZone());
                IGDUnitBase lowUnit = scheme.findUnitBase(interval.getLowZone());
                // A missing upper unit skips the interval. A missing lower unit falls back to the
                // upper one.
                if (uppUnit == null) {
                    continue;
                }
                if (lowUnit == null) {
                    lowUnit = uppUnit;
                }
                // Written as !(x > 0.), so a NaN age difference is skipped as well as zero.
                if (!uppUnit.hasAges() || !lowUnit.hasAges()
                        || !(Math.abs(uppUnit.getUage() - uppUnit.getLage()) > 0.)) {
                    continue;
                }
                double topDepth = interval.getTopSample().getDepth();
                if (uppUnit.getUage() < lastAge && lowUnit.getLage() >= lastAge && uppUnit.getHier() == lastHier) {
                    // inverted ages: drop the previous base node so the curve does not go back in age
                    nodeList.remove(nodeList.size() - 1);
                } else if (topDepth > lastDepth || Math.abs(lastAge - uppUnit.getUage()) > 0.001) {
                    // A top node is added when the interval starts deeper than the last base, or
                    // when its upper age differs from the last base age by more than 0.001.
                    // Otherwise the last base node serves as this top.
                    nodeList.add(new double[]{topDepth, uppUnit.getUage()});
                }
                lastDepth = interval.getBaseSample().getDepth();
                lastAge = lowUnit.getLage();
                lastHier = uppUnit.getHier();
                // The base node is always added. It is the node that a following overlapping
                // interval may remove.
                nodeList.add(new double[]{lastDepth, lastAge});
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }

        DepthAgeCurve curve = new DepthAgeCurve();
        for (double[] node : nodeList) {
            try {
                // Every node starts with boundary 3. Nodes that share a depth are raised to 4
                // below.
                curve.addNode(node[0], node[1], 3, false);
            } catch (DuplicateNodeException ex) {
                // A repeated depth/age pair is dropped rather than failing the whole curve.
                LOGGER.log(Level.FINE, "Duplicate node skipped: " + ex.getMessage());
            }
        }
        if (curve.getSize() == 0) {
            return Optional.empty();
        }
        for (int i = 0; i < curve.getSize() - 1; i++) {
            LOCNode node = curve.getNode(i);
            // Depths closer than 0.0029 count as the same. Only the earlier node of each pair is
            // marked, so the last node is never marked itself.
            if (Math.abs(curve.getNode(i + 1).getDepth() - node.getDepth()) < 0.0029f) {
                curve.updateBnd(node, 4);
            }
        }
        return Optional.of(curve);
    }
}
