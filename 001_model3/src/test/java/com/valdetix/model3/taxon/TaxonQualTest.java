package com.valdetix.model3.taxon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaxonQualTest {

    @Test
    void parseKeepsQualifiersAllowedInSlotInSlotOrder() {
        assertArrayEquals(new TaxonQual[] { TaxonQual.Q, TaxonQual.CF }, TaxonQual.parse("CF. ?", TaxonQual.GQ1));
        assertArrayEquals(new TaxonQual[] { TaxonQual.Q }, TaxonQual.parse("cf. ?", TaxonQual.GQ2));
        assertThrows(IllegalArgumentException.class, () -> TaxonQual.parse("cf.", 8));
    }

    @Test
    void qualifierFromNullColumnIsEmpty() {
        assertFalse(new Qualifier(TaxonQual.GQ1, (String) null).hasQuals());
        assertEquals("aff.", new Qualifier(TaxonQual.SQ1, "aff.").toString());
    }

    @Test
    void stripQualifiersGivesLeadingQueryToFirstAndTrailingToSecond() {
        Qualifier q1 = new Qualifier(TaxonQual.GQ1);
        Qualifier q2 = new Qualifier(TaxonQual.GQ2);
        assertEquals("Globigerina", TaxonQual.stripQualifiers("?Globigerina", q1, q2));
        assertTrue(q1.hasQual(TaxonQual.Q));
        assertFalse(q2.hasQuals());

        q1 = new Qualifier(TaxonQual.GQ1);
        q2 = new Qualifier(TaxonQual.GQ2);
        assertEquals("Globigerina", TaxonQual.stripQualifiers("Globigerina?", q1, q2));
        assertFalse(q1.hasQuals());
        assertTrue(q2.hasQual(TaxonQual.Q));

        Qualifier sq = new Qualifier(TaxonQual.SQ1);
        assertEquals("", TaxonQual.stripQualifiers("cf.", sq, null));
        assertTrue(sq.hasQual(TaxonQual.CF));
    }

    @Test
    void containsQualifierLooksForWrittenForms() {
        assertTrue(TaxonQual.containsQualifier("Globigerina cf. bulloides"));
        assertTrue(TaxonQual.containsQualifier("\"Globorotalia\" menardii"));
        assertTrue(TaxonQual.containsQualifier("bulloides sensu Smith"));
        assertFalse(TaxonQual.containsQualifier("Globigerina bulloides"));
    }
}
