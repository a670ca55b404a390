/*
 * Checks depth-to-age and age-to-depth interpolation and extrapolation on a curve whose nodes are
 * added out of depth order. Two nodes at 300 m mark a break in age. The second test checks that
 * duplicate nodes are rejected.
 */
package com.valdetix.model3.wellinterp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DepthAgeCurveTest {

    private static DepthAgeCurve curve() throws DuplicateNodeException {
        DepthAgeCurve c = new DepthAgeCurve();
        // The nodes are added unsorted, yet the top is 100 and the base is 400, so the curve
        // orders its nodes by depth.
        c.addNode(200, 20, 3);
        c.addNode(100, 10, 3);
        c.addNode(300, 40, 4);   // disconformity at 300 m: 40 above, 50 below
        c.addNode(300, 50, 3);
        c.addNode(400, 60, 3);
        return c;
    }

    @Test
    void interpolatesAndExtrapolatesAgeAndDepth() throws DuplicateNodeException {
        DepthAgeCurve c = curve();
        assertEquals(100, c.getTopDepth());
        assertEquals(400, c.getBaseDepth());
        // At 150 m, midway between (100, 10) and (200, 20), the age is 15. At 50 m, above the top,
        // the result is -1 unless extrapolation is allowed, which continues the slope of 0.1 per
        // metre to give 5.
        assertEquals(15, c.getAge(150, false, true), 1e-9);
        assertEquals(-1, c.getAge(50, false, true));
        assertEquals(5, c.getAge(50, true, true), 1e-9);
        // At the break depth, the last flag chooses the age from above (40) or from below (50).
        assertEquals(40, c.getAge(300, false, true), 1e-9);
        assertEquals(50, c.getAge(300, false, false), 1e-9);
        // Age 12 lies at 120 m. Age 55 lies midway between 50 at 300 m and 60 at 400 m, so 350 m.
        // Age 70, older than the base, gives null.
        assertEquals(120, c.getDepthOfAge(12, null, null, true), 1e-9);
        assertEquals(350, c.getDepthOfAge(55, null, null, false), 1e-9);
        assertNull(c.getDepthOfAge(70, null, null, true));
        // Age 45 falls in the 40–50 gap at the break, so its only depth is 300. The rate at 150 m
        // is 100 m per 10 age units, which gives 10.
        assertArrayEquals(new double[]{300}, c.getDepths(45), 1e-9);
        assertEquals(10f, c.getSedimentationRate(150), 1e-6);
        assertArrayEquals(new double[]{15, 20}, c.getAgeRange(150, 200), 1e-9);
    }

    @Test
    void duplicateNodeIsRejected() throws DuplicateNodeException {
        DepthAgeCurve c = curve();
        // A node 0.0001 m from an existing node with the same age still counts as a duplicate. A
        // different age at an existing depth passes the check, and a size of 5 shows that rejected
        // adds leave the curve unchanged.
        DuplicateNodeException ex = assertThrows(DuplicateNodeException.class, () -> c.addNode(200.0001, 20, 3));
        assertNotNull(ex.getMessage());
        assertThrows(DuplicateNodeException.class, () -> c.checkNewNode(100, 10));
        assertThrows(DuplicateNodeException.class, () -> c.addNode(new LOCNode(400, 60, 3)));
        assertEquals(5, c.getSize());
        c.checkNewNode(100, 11);
    }
}
