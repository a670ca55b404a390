package com.valdetix.model3.scheme;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BoundaryTest {

    @Test
    void boundaryIntegersAreOneBased() {
        for (Boundary b : Boundary.values()) {
            assertSame(b, Boundary.getBnd(b.getBndInt()));
        }
        assertEquals(1, Boundary.POSS.getBndInt());
        assertEquals(Boundary.CONF, Boundary.getBnd(3));
        assertEquals(Boundary.FAULT, Boundary.getBnd(6));
        assertNull(Boundary.getBnd(0));
        assertNull(Boundary.getBnd(9));
        assertTrue(Boundary.getBnd(8).isFault());
        assertTrue(Boundary.UNCF.isDisconformable());
        assertFalse(Boundary.PROB.isDisconformable());
    }
}
