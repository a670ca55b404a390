package util.status;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.status.SbugsStatus.*;

class MergeStatusTest {

    @Test
    void mergeLattice() {
        assertSame(STORED, MergeStatus.merge(UNKNOWN, STORED));
        assertSame(NOTSTORED, MergeStatus.merge(NOTSTORED, NODATA));
        assertSame(STORED, MergeStatus.merge(STORED, STORED));
        assertSame(PARTSTORED, MergeStatus.merge(STORED, NOTSTORED));
        assertSame(PARTSTORED, MergeStatus.merge(PARTSTORED, STORED));
        assertSame(PARTSTORED, MergeStatus.merge(NOTSTORED, PARTSTORED));
        assertSame(CONFLICT, MergeStatus.merge(CONFLICT, STORED));
        assertSame(CONFLICT, MergeStatus.merge(PARTSTORED, CONFLICT));
    }

    @Test
    void fieldComparisons() {
        MergeStatus m = new MergeStatus(STORED);
        assertEquals("Shell", m.compareStringField("Operator", "Shell", "SHELL ", true));
        assertSame(STORED, m.getStatus());
        assertEquals(12.5, m.compareNullableDoubleField("RTE", null, 12.5));
        assertSame(PARTSTORED, m.getStatus());
        assertEquals(7, m.compareIntField("Datum", 7, 3));
        assertSame(CONFLICT, m.getStatus());
    }
}
