package util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DepthUtilsTest {

    @Test
    void feetAndMetresConversion() throws SBException {
        assertEquals(304.8, DepthUtils.convToM(1000, 'F'), 1e-9);
        assertEquals(1000, DepthUtils.convFromM(304.8, 'F'), 1e-9);
        assertEquals(12.5, DepthUtils.convToM(12.5, 'M'), 1e-9);
        // outcrop heights are held as negative depths
        assertEquals(-3.048, DepthUtils.convToM(10, 'F', 'O'), 1e-9);
        assertEquals(10, DepthUtils.convFromM(-3.048, 'F', 'O'), 1e-9);
        assertEquals("3280.84 ft", SB.getDepthString(1000, 'F', 2));
        assertEquals(1000, DepthUtils.parseDepthString(SB.getDepthString(1000, 'F', 2)), 0.01);
        assertEquals("12.500 m", SB.getDepthString(12.5, 'M', 3, 'W'));
    }

    @Test
    void parseDepthStringGivesMetres() throws SBException {
        assertEquals(1234.5, DepthUtils.parseDepthString("1234.5"), 1e-9);
        assertEquals(1234.5, DepthUtils.parseDepthString(" 1234.5 m"), 1e-9);
        assertEquals(304.8, DepthUtils.parseDepthString("1000ft"), 1e-9);
        assertEquals(304.8, DepthUtils.parseDepthString("1000'"), 1e-9);
        assertEquals(304.8, DepthUtils.parseDepthString("1000", 'F'), 1e-9);
        assertEquals(1000, DepthUtils.parseDepthString("1000 m", 'F'), 1e-9);
        assertEquals(-20, DepthUtils.parseDepthString("20", true), 1e-9);
        assertThrows(DepthParseException.class, () -> DepthUtils.parseDepthString("abc", 'M'));
        assertThrows(SBException.class, () -> DepthUtils.parseDepthString(""));
    }

    @Test
    void unitsFromDepthStrings() {
        assertEquals(DepthUnits.F, DepthUnits.parseDepthUnitsFromString("1000 ft"));
        assertEquals(DepthUnits.F, DepthUnits.parseDepthUnitsFromString("1000'"));
        assertEquals(DepthUnits.M, DepthUnits.parseDepthUnitsFromString("305m"));
        assertEquals('\0', DepthUnits.parseDepthUnitsFromString("305").getChar());
        assertEquals(com.valdetix.util.depth.DepthUnits.F, com.valdetix.util.depth.DepthUnits.getUnits("Feet".charAt(0)));
    }
}
