package com.valdetix.model3.scheme;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfidenceTest {

    @Test
    void percentMapsToFirstLevelAtOrAbove() {
        assertEquals(Confidence.CONFIDENT, Confidence.getConfidence(-5));
        assertEquals(Confidence.CONFIDENT, Confidence.getConfidence(0));
        assertEquals(Confidence.PROBABLE, Confidence.getConfidence(1));
        assertEquals(Confidence.PROBABLE, Confidence.getConfidence(33));
        assertEquals(Confidence.POSSIBLE, Confidence.getConfidence(34));
        assertEquals(Confidence.POSSIBLE, Confidence.getConfidence(100));
        for (Confidence c : Confidence.values()) {
            assertEquals(c, Confidence.getConfidence(c.getDBint()));
        }
    }

    @Test
    void nameLookupIgnoresCaseAndFallsBackToConfident() {
        assertEquals(Confidence.PROBABLE, Confidence.getConfidence("probable"));
        assertEquals(Confidence.POSSIBLE, Confidence.getConfidence("POSSIBLE"));
        assertEquals(Confidence.CONFIDENT, Confidence.getConfidence("unsure"));
        assertEquals(Confidence.CONFIDENT, Confidence.getConfidence((String) null));
    }
}
