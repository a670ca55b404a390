package com.valdetix.model3.well;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WellDatumTest {

    @Test
    void parseReadsCodesAbbreviationsAndRejectsUnknown() {
        for (WellDatum d : WellDatum.values()) {
            assertEquals(d, WellDatum.parse(d.getDbInt()));
            assertEquals(d, WellDatum.parse(d.getShortDescr()));
        }
        assertEquals(WellDatum.ROTARY_TABLE, WellDatum.parse("kb"));
        assertEquals(WellDatum.SEA_LEVEL, WellDatum.parse(" Sea level "));
        assertEquals(WellDatum.SEA_BED, WellDatum.parse("3"));
        assertNull(WellDatum.parse(0));
        assertNull(WellDatum.parse("XYZ"));
    }

    @Test
    void datumLevelIsAtDepthZeroAndRotaryTableAboveIt() {
        WellHeader h = new WellHeader();
        h.setRotaryTableElevation(25.0);
        h.setSeaLevel(25.0);
        h.setSeaBed(125.0);
        h.setDatum(WellDatum.ROTARY_TABLE);
        assertEquals(0.0, h.getRTDepth());
        assertEquals(25.0, h.getSLDepth());
        assertEquals(125.0, h.getSBDepth());
        h.setDatum(WellDatum.SEA_BED);
        assertEquals(-25.0, h.getRTDepth());
        assertEquals(0.0, h.getSBDepth());
    }
}
