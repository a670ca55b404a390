package util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SBTest {

    @Test
    void sqlLiteralsQuoteAndNull() {
        assertEquals("'O''Brien'", SB.DBString("O'Brien"));
        assertEquals("''", SB.DBString(""));
        assertEquals("NULL", SB.DBString(null));
        assertEquals("'A'", SB.DBChar('A'));
        assertEquals("''''", SB.DBChar('\''));
    }

    @Test
    void cryptRoundTrip() {
        String enc = SB.crypt(true, "SBPW", "s3cret'Pwd");
        assertNotEquals("s3cret'Pwd", enc);
        assertEquals("s3cret'Pwd", SB.crypt(false, "SBPW", enc));
        assertNotEquals("s3cret'Pwd", SB.crypt(false, "OTHER", enc));
        assertNull(SB.crypt(true, "SBPW", null));
        assertNull(SB.crypt(false, "SBPW", null));
        assertThrows(NumberFormatException.class, () -> SB.crypt(false, "SBPW", "NOTHEX!!"));
    }

    @Test
    void overlapAllowsTouchingIntervalsOnly() throws SBException {
        SB.checkOverlap(100, 200, 200, 300);
        SB.checkOverlap(200, 300, 100, 200);
        assertThrows(SBException.class, () -> SB.checkOverlap(100, 250, 200, 300));
        assertThrows(SBException.class, () -> SB.checkOverlap(120, 180, 100, 200));
        // a zero-thickness zone on a boundary is allowed only with the flag
        SB.checkOverlap(200, 200, 100, 200, true);
        assertThrows(SBException.class, () -> SB.checkOverlap(200, 200, 100, 200, false));
    }
}
