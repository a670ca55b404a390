package com.valdetix.model3.well.sample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SampleTypeTest {

    @Test
    void parseTypeReadsCommonSpellings() {
        assertEquals(SampleType.SC, SampleType.parseType(" swc "));
        assertEquals(SampleType.SC, SampleType.parseType("SWC-12"));
        assertEquals(SampleType.CU, SampleType.parseType("Ditch Cutting"));
        assertEquals(SampleType.CO, SampleType.parseType("core"));
        assertEquals(SampleType.LOG, SampleType.parseType("log"));
        assertNull(SampleType.parseType("chip"));
        assertEquals(SampleType.CU, SampleType.getType("cu"));
        assertThrows(IllegalArgumentException.class, () -> SampleType.getType("chip"));
    }

    @Test
    void correctDepthFollowsCoreAndCuttingSettings() {
        assertTrue(SampleType.CO.correctDepth(true, false));
        assertTrue(SampleType.SP.correctDepth(true, false));
        assertFalse(SampleType.CU.correctDepth(true, false));
        assertTrue(SampleType.CU.correctDepth(false, true));
        assertFalse(SampleType.SC.correctDepth(true, true));
        assertFalse(SampleType.LOG.correctDepth(true, true));
    }
}
