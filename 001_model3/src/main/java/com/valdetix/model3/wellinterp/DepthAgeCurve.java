package com.valdetix.model3.wellinterp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import model3.IGDIntervalZone;

/**
 * A depth/age curve (line of correlation): nodes of depth (metres) and age, kept in the natural
 * order of LOCNode (by depth). Ages between nodes are interpolated linearly; two nodes at the same
 * depth make a disconformity.
 */
public class DepthAgeCurve {

    /**
     * Nodes whose depths differ by less than this count as being at the same depth.
     */
    private static final double SAME_DEPTH = 0.002899999963119626;

    /**
     * Insertion walks the list with an iterator. Index access through getNode takes time linear in
     * the size.
     */
    private final LinkedList<LOCNode> nodes = new LinkedList<>();

    public DepthAgeCurve() {
    }

    public LOCNode getNode(int index) {
        return nodes.get(index);
    }

    public int getSize() {
        return nodes.size();
    }

    /**
     * @return the nodes in depth order; the list cannot be changed through this view.
     */
    public List<LOCNode> getNodes() {
        // A live view: later adds and removes show through it.
        return Collections.unmodifiableList(nodes);
    }

    public Iterator<LOCNode> getNodeIterator() {
        return getNodes().iterator();
    }

    /**
     * @return the position of this node object, or -1 when it is not in the curve.
     */
    public int getIndexOfNode(LOCNode node) {
        int i = 0;
        for (LOCNode n : nodes) {
            // Identity, not key: an equal node that is a different object gives -1.
            if (n == node) return i;
            i++;
        }
        return -1;
    }

    /**
     * @param key a node key as made by LOCNode.getNodeKey(depth, age)
     */
    public boolean containsKey(String key) {
        for (LOCNode n : nodes) {
            // A linear scan, done before every insert.
            if (n.getKey().equals(key)) return true;
        }
        return false;
    }

    /**
     * @throws DuplicateNodeException when a node with the same key (depth and age) exists
     */
    public void checkNewNode(double depth, double age) throws DuplicateNodeException {
        if (containsKey(LOCNode.getNodeKey(depth, age))) {
            throw new DuplicateNodeException("Node already exists at depth " + depth + ", age " + age);
        }
    }

    /**
     * Adds this node object at its place in depth order.
     * @throws DuplicateNodeException when a node with the same depth and age exists
     */
    public void addNode(LOCNode node) throws DuplicateNodeException {
        // The check comes first, so a duplicate leaves the curve unchanged.
        checkNewNode(node.getDepth(), node.getAge());
        insert(node);
    }

    /**
     * Adds copies of the nodes, each at its place in depth order. Nodes that repeat the depth and
     * age of a node already present are skipped.
     */
    public void addNodes(List<LOCNode> newNodes) {
        for (LOCNode node : newNodes) {
            if (!containsKey(node.getKey())) {
                // Each copy is inserted before the next node is checked, so repeats within
                // newNodes are skipped too. Only copies are stored, never the caller's nodes.
                insert(new LOCNode(node));
            }
        }
    }

    public LOCNode addNode(double depth, double age, int bnd) throws DuplicateNodeException {
        return addNode(depth, age, bnd, true);
    }

    /**
     * Adds a new node at its place in depth order, so the curve is always sorted; sort only asks
     * for a full re-sort afterwards.
     * @return the node added
     * @throws DuplicateNodeException when a node with the same depth and age exists
     */
    public LOCNode addNode(double depth, double age, int bnd, boolean sort) throws DuplicateNodeException {
        checkNewNode(depth, age);
        LOCNode node = new LOCNode(depth, age, bnd);
        insert(node);
        // Collections.sort is stable, so nodes that are equal in order keep their insertion order.
        if (sort) Collections.sort(nodes);
        return node;
    }

    @SuppressWarnings("unchecked")
    private void insert(LOCNode node) {
        ListIterator<LOCNode> it = nodes.listIterator();
        while (it.hasNext()) {
            // Stops at the first node ordered after the new one and steps back, so the new node
            // goes after any equal nodes. When no node is ordered after it, it is appended.
            if (it.next().compareTo(node) > 0) {
                it.previous();
                break;
            }
        }
        it.add(node);
    }

    /**
     * Removes this node object, or else the first node with the same key.
     */
    public void removeNode(LOCNode node) {
        // Identity is tried first; otherwise only the first node with the same key goes. Nothing
        // happens when neither is found.
        if (!nodes.removeIf(n -> n == node)) {
            String key = node.getKey();
            for (Iterator<LOCNode> it = nodes.iterator(); it.hasNext();) {
                if (it.next().getKey().equals(key)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public void updateBnd(LOCNode node, int bnd) {
        // Changed in place; the node is not re-inserted.
        node.bnd = bnd;
    }

    /**
     * @return the depth of the first node, 0 when empty.
     */
    public double getTopDepth() {
        return nodes.isEmpty() ? 0 : nodes.getFirst().getDepth();
    }

    /**
     * @return the depth of the last node, 0 when empty.
     */
    public double getBaseDepth() {
        return nodes.isEmpty() ? 0 : nodes.getLast().getDepth();
    }

    public double getMinDepth() {
        return nodes.stream().mapToDouble(LOCNode::getDepth).min().orElse(0);
    }

    public double getMaxDepth() {
        return nodes.stream().mapToDouble(LOCNode::getDepth).max().orElse(0);
    }

    /**
     * @return the smallest age, 0 when empty.
     */
    public double getMinAge() {
        return nodes.stream().mapToDouble(LOCNode::getAge).min().orElse(0);
    }

    /**
     * @return the largest age, 0 when empty (ages are not negative).
     */
    public double getMaxAge() {
        // Starting at 0 means an empty curve, or one with only negative ages, gives 0.
        double age = 0;
        for (LOCNode node : nodes) {
            if (node.getAge() > age) age = node.getAge();
        }
        return age;
    }

    /**
     * @return the largest age of the nodes down to maxDepth (all nodes when null), 0 when none.
     */
    public double getMaxAge(Double maxDepth) {
        double age = 0;
        for (LOCNode node : nodes) {
            // The break relies on depth order: every later node is deeper.
            if (maxDepth != null && node.getDepth() > maxDepth) break;
            if (node.getAge() > age) age = node.getAge();
        }
        return age;
    }

    /**
     * Scans upward from the base and stops at the first node above minDepth.
     * @return the smallest age of the nodes at or below minDepth, getMaxAge() when none.
     */
    public double getMinAge(double minDepth) {
        // With no node at or below minDepth, the starting value getMaxAge is returned; 0 for an
        // empty curve.
        double age = getMaxAge();
        for (ListIterator<LOCNode> it = nodes.listIterator(nodes.size()); it.hasPrevious();) {
            LOCNode node = it.previous();
            if (node.getDepth() < minDepth) return age;
            if (node.getAge() < age) age = node.getAge();
        }
        return age;
    }

    /**
     * Gives the boundary type of the node at this depth (within 0.01) or of the node above it.
     * @return -1 above the first node, below the last, or when there are no nodes.
     */
    public int getBoundary(double depth) {
        LOCNode node1 = null;
        for (LOCNode node : nodes) {
            // A node within 0.01 m wins over the node above. This tolerance is wider than
            // SAME_DEPTH.
            if (Math.abs(depth - node.getDepth()) < 0.01d) return node.getBnd();
            if (node.getDepth() < depth) node1 = node;
            if (node.getDepth() > depth) {
                // Above the first node there is no node above, so -1. Below the last node the loop
                // ends and -1 follows.
                return node1 != null ? node1.getBnd() : -1;
            }
        }
        return -1;
    }

    /**
     * Interpolates the age at a depth. Example: nodes (100 m, 10) and (200 m, 20) at 150 m give 15.
     * With extrapolate set, depths beyond either end use the two end nodes. At a disconformity
     * (two nodes at the same depth) the younger age is given when minPref is set, else the older.
     * @return the age, or -1 when there are no nodes or no bracketing pair.
     */
    public double getAge(double depth, boolean extrapolate, boolean minPref) {
        if (nodes.isEmpty()) return -1;
        LOCNode[] pair = bracket(depth, extrapolate);
        LOCNode node1 = pair[0], node2 = pair[1];
        if (node1 == null || node2 == null) return -1;
        // Interpolating across a zero-depth gap would divide by about zero, so the pair's ages
        // decide.
        if (node1 == node2 || Math.abs(node1.getDepth() - node2.getDepth()) < SAME_DEPTH) {
            return minPref ? Math.min(node1.getAge(), node2.getAge()) : Math.max(node1.getAge(), node2.getAge());
        }
        // With extrapolate, the same formula runs past the ends: (100 m, 10) and (200 m, 20) at
        // 250 m give 25.
        return node1.getAge() + (node2.getAge() - node1.getAge()) * (depth - node1.getDepth())
                / (node2.getDepth() - node1.getDepth());
    }

    /**
     * The pair of nodes bracketing the depth. At a disconformity depth the pair either side of the
     * gap is used, so minPref of getAge can choose the younger or the older age; with extrapolate,
     * beyond either end the two end nodes are used.
     * @return {upper node, lower node}, either null when there is no bracket
     */
    private LOCNode[] bracket(double depth, boolean extrapolate) {
        LOCNode node1 = null, node2 = null;
        // Needs two nodes; a single node goes to the scan below.
        if (extrapolate && nodes.size() > 1) {
            // Compared as floats, so a depth equal to the last node at float precision takes the
            // end pair, which gives that node's age.
            if ((float) depth >= (float) nodes.getLast().getDepth()) {
                node1 = nodes.get(nodes.size() - 2);
                node2 = nodes.getLast();
            } else if (depth <= (float) nodes.getFirst().getDepth()) {
                node1 = nodes.getFirst();
                node2 = nodes.get(1);
            }
        }
        if (node1 == null && node2 == null) {
            for (Iterator<LOCNode> it = nodes.iterator(); it.hasNext();) {
                LOCNode node = it.next();
                // A disconformable node within 1 mm pairs with the node after it, so getAge can
                // choose between their ages.
                if (IGDIntervalZone.isDisconformableBnd(node.getBnd()) && Math.abs(node.getDepth() - depth) < 0.001d
                        && it.hasNext()) {
                    node1 = node;
                    node2 = it.next();
                    break;
                }
                // node1 ends as the last node at or above the depth, and node2 as the first
                // strictly deeper one. Without extrapolate, a depth above the first node or below
                // the last leaves one of them null.
                if ((float) depth >= (float) node.getDepth()) node1 = node;
                if (depth < node.getDepth() && node2 == null) node2 = node;
            }
        }
        return new LOCNode[] {node1, node2};
    }

    /**
     * Finds the depth at which the curve has this age, searching from the first node (first) or
     * from the last. A match outside minDepth..maxDepth is skipped and the search goes on.
     * @param minDepth may be null but must match maxDepth
     * @param maxDepth may be null but must match minDepth
     * @return depth in m, or null when there is no match
     */
    public Double getDepthOfAge(double age, Double minDepth, Double maxDepth, boolean first) {
        if (Double.isNaN(age)) return null;
        // Exactly one null throws; both null means no depth limits.
        if (minDepth == null ^ maxDepth == null) {
            throw new IllegalArgumentException("Only one depth bracket specified in DepthAgeCurve.getDepthOfAge");
        }
        if (nodes.isEmpty()) return null;
        // Starting at either end lets the same loop search down or up.
        ListIterator<LOCNode> it = nodes.listIterator(first ? 0 : nodes.size());
        LOCNode last = null;
        while (first ? it.hasNext() : it.hasPrevious()) {
            LOCNode node = first ? it.next() : it.previous();
            // A node whose age is within 1e-3 returns its own depth before any segment is tried.
            if (Math.abs(node.getAge() - age) < 1e-3 && (minDepth == null
                    || (node.getDepth() >= minDepth && node.getDepth() <= maxDepth))) return node.getDepth();
            // Ages may decrease with depth, so both orders of the pair are accepted.
            if (last != null && age > Math.min(node.getAge(), last.getAge())
                    && age <= Math.max(node.getAge(), last.getAge())) {
                // The lower age of the pair is excluded here; that age is caught by the node check
                // above.
                double depth = getDepth(age, node, last);
                if (minDepth == null || (depth >= minDepth && depth <= maxDepth)) return depth;
            }
            last = node;
        }
        return null;
    }

    /**
     * Linear interpolation of an age between two nodes, done from the shallower node. Example:
     * (100 m, 10) and (200 m, 20) at age 12 give 120 m.
     */
    private static double getDepth(double age, LOCNode node1, LOCNode node2) {
        // The age checks reuse SAME_DEPTH as an age tolerance. A zero-depth segment gives node1's
        // depth.
        if (node1 == node2 || Math.abs(node1.getDepth() - node2.getDepth()) < SAME_DEPTH) return node1.getDepth();
        if (Math.abs(age - node1.getAge()) < SAME_DEPTH) return node1.getDepth();
        if (Math.abs(node2.getAge() - age) < SAME_DEPTH) return node2.getDepth();
        // Swapped so node1 is the shallower node.
        if (node1.getDepth() > node2.getDepth()) {
            LOCNode temp = node1;
            node1 = node2;
            node2 = temp;
        }
        boolean normal = node1.getAge() < node2.getAge();
        // A reversed segment works too: (100 m, 20) and (200 m, 10) at age 12 give 180 m.
        return node1.getDepth() + (node2.getDepth() - node1.getDepth())
                / (normal ? (node2.getAge() - node1.getAge()) : (node1.getAge() - node2.getAge()))
                * (normal ? (age - node1.getAge()) : (node1.getAge() - age));
    }

    /**
     * Every segment whose age span contains the age adds one depth, so reversals and repeats give
     * several depths. The younger end of each segment is excluded, so a node shared by two segments
     * counts once.
     * @return the depths, or null when the age is outside the curve or there is no match
     */
    public double[] getDepths(double age) {
        // An age equal to the curve's smallest age matches no segment, since each segment's
        // younger end is excluded, and so gives null.
        if (nodes.isEmpty() || age < getMinAge() || age > getMaxAge()) return null;
        List<Double> depths = new ArrayList<>();
        LOCNode lastNode = null;
        for (LOCNode node : nodes) {
            if (lastNode != null) {
                LOCNode younger = lastNode.getAge() < node.getAge() ? lastNode : node;
                LOCNode older = younger == lastNode ? node : lastNode;
                if (age > younger.getAge() && age <= older.getAge()) {
                    // Depth order is set per segment, so interpolation always runs from the
                    // shallower node.
                    LOCNode node1 = lastNode.getDepth() < node.getDepth() ? lastNode : node;
                    LOCNode node2 = node1 == lastNode ? node : lastNode;
                    boolean normal = node1.getAge() < node2.getAge();
                    double depth;
                    // Segments less than 1 cm thick give the shallower depth without
                    // interpolating.
                    if (Math.abs(node1.getDepth() - node2.getDepth()) < 0.01d) {
                        depth = node1.getDepth();
                    } else {
                        depth = node1.getDepth() + (node2.getDepth() - node1.getDepth())
                                / (normal ? (node2.getAge() - node1.getAge()) : (node1.getAge() - node2.getAge()))
                                * (normal ? (age - node1.getAge()) : (node1.getAge() - age));
                    }
                    depths.add(depth);
                }
            }
            lastNode = node;
        }
        if (depths.isEmpty()) return null;
        return depths.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * @return {min age, max age} from fromDepth to toDepth: the interpolated ages at both ends
     * (younger preferred at the top, older at the base) and the nodes between; {-1, -1} when empty.
     */
    public float[] getAgeLimits(float fromDepth, float toDepth) {
        if (nodes.isEmpty()) return new float[]{-1f, -1f};
        // Both ends extrapolate, so a depth range beyond the curve still gets ages.
        double age1 = getAge(fromDepth, true, true), age2 = getAge(toDepth, true, false);
        float[] limits = {(float) Math.min(age1, age2), (float) Math.max(age1, age2)};
        for (LOCNode node : nodes) {
            // The continue and break rely on depth order.
            if (node.getDepth() < fromDepth) continue;
            if (node.getDepth() > toDepth) break;
            if (node.getAge() < limits[0]) limits[0] = (float) node.getAge();
            if (node.getAge() > limits[1]) limits[1] = (float) node.getAge();
        }
        return limits;
    }

    /**
     * @return true if age increases with depth at this depth, false if it decreases, null when it
     * cannot be told (no nodes, or the depth is outside the curve).
     */
    public Boolean isAgeIncreasing(double depth) {
        if (nodes.isEmpty()) return null;
        LOCNode node1 = null, node2 = null;
        for (LOCNode node : nodes) {
            // Compared as floats, like bracket. node1 is the last node at or above the depth,
            // node2 the first below it.
            if ((float) depth >= (float) node.getDepth()) {
                node1 = node;
            } else {
                node2 = node;
                break;
            }
        }
        if (node1 == null) return null;
        if (node2 == null) {
            // At or below the last node the last two nodes give the trend; one node cannot tell.
            if (nodes.size() < 2) return null;
            return nodes.getLast().getAge() > nodes.get(nodes.size() - 2).getAge();
        }
        // Equal ages count as increasing here, but below the last node they count as decreasing.
        return node2.getAge() >= node1.getAge();
    }

    /**
     * Depth per unit age between the nodes bracketing the depth; beyond either end the two end
     * nodes are used. Two nodes at equal age give an infinite rate.
     * @return the rate, or -1 when there are fewer than two nodes or no bracketing pair
     */
    public float getSedimentationRate(double depth) {
        if (nodes.size() < 2) return -1;
        LOCNode[] pair = bracket(depth, true);
        LOCNode node1 = pair[0], node2 = pair[1];
        if (node1 == null || node2 == null) return -1;
        // Example: (100 m, 10) and (200 m, 20) give 10 m per unit age. Equal depths with equal
        // ages give NaN.
        return (float) ((node2.getDepth() - node1.getDepth()) / (node2.getAge() - node1.getAge()));
    }

    /**
     * @return {min age, max age} between the depths: the interpolated ages at both depths (end node
     * ages where there is no bracket) and the ages of the nodes between.
     */
    public double[] getAgeRange(double minDepth, double maxDepth) {
        // Needs at least one node: on an empty curve getFirst throws NoSuchElementException. Both
        // ends prefer the younger age at a disconformity.
        double age1 = getAge(minDepth, false, true), age2 = getAge(maxDepth, false, true);
        // -1 marks a depth outside the curve. A missing top takes the first node's age, a missing
        // base the last node's.
        if (age1 < 0d) age1 = nodes.getFirst().getAge();
        if (age2 < 0d) age2 = nodes.getLast().getAge();
        double min = Math.min(age1, age2), max = Math.max(age1, age2);
        for (LOCNode node : nodes) {
            if (node.getDepth() < minDepth) continue;
            if (node.getDepth() > maxDepth) break;
            min = Math.min(min, node.getAge());
            max = Math.max(max, node.getAge());
        }
        return new double[]{min, max};
    }

    /**
     * @return {min depth, max depth} between the ages: the depths of both ages (end node depths
     * where there is none) and the depths of the nodes whose ages are in the range.
     */
    public double[] getDepthRange(double minAge, double maxAge) {
        // Needs at least one node, as in getAgeRange. minAge is searched from the top, maxAge from
        // the base.
        Double d1 = getDepthOfAge(minAge, null, null, true), d2 = getDepthOfAge(maxAge, null, null, false);
        double depth1 = d1 != null ? d1 : nodes.getFirst().getDepth();
        double depth2 = d2 != null ? d2 : nodes.getLast().getDepth();
        double min = Math.min(depth1, depth2), max = Math.max(depth1, depth2);
        for (LOCNode node : nodes) {
            // Nodes are chosen by age here, not by depth, so the loop cannot stop early.
            if (node.getAge() < minAge || node.getAge() > maxAge) continue;
            min = Math.min(min, node.getDepth());
            max = Math.max(max, node.getDepth());
        }
        return new double[]{min, max};
    }
}
