package com.valdetix.model3.well;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DegreesMinutesSecondsCoordinateTest {

    @Test
    void decimalDegreesAreNegativeInSouthAndWest() {
        assertEquals(51.51, new DegreesMinutesSecondsCoordinate((short) 51, (short) 30, 36f, 'N').getDecimalDegrees(), 1e-9);
        assertEquals(-51.51, new DegreesMinutesSecondsCoordinate((short) 51, (short) 30, 36f, 'S').getDecimalDegrees(), 1e-9);
        assertEquals(-2.25, new DegreesMinutesSecondsCoordinate((short) 2, (short) 15, 0f, 'w').getDecimalDegrees(), 1e-9);
    }

    @Test
    void decimalDegreesSplitIntoDmsAndBack() {
        DegreesMinutesSecondsCoordinate c = DegreesMinutesSecondsCoordinate.fromDecimalDegrees(-1.2575, false);
        assertEquals("1°15'27.00\"W", c.toString());
        assertEquals(-1.2575, c.getDecimalDegrees(), 1e-6);
        // 59.9999" rounds up to a whole minute
        assertEquals("10°1'0.00\"N", DegreesMinutesSecondsCoordinate.fromDecimalDegrees(10.0 + 59.9999 / 3600, true).toString());

        WellHeader h = new WellHeader();
        h.setLat_dec(51.51);
        assertEquals("51°30'36.00\"N", h.getLatitudeString(false));
        assertEquals("51.510000", h.getLatitudeString(true));
        assertEquals("", h.getLongitudeString(false));
    }
}
