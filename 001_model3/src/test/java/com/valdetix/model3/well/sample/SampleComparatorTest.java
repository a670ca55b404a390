package com.valdetix.model3.well.sample;

import com.valdetix.model3.SystemPreferences;
import com.valdetix.util.depth.DepthUnits;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SampleComparatorTest {

    private static Sample sample(int id, Double top, Double base, SampleType type) {
        Sample s = new Sample(1, id);
        s.setType(type);
        s.setDepth(top, base, DepthUnits.M);
        return s;
    }

    @AfterEach
    void reset() {
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", false);
    }

    @Test
    void ordersByPrimaryDepthThenOtherDepthThenTypeThenID() {
        Sample a = sample(1, 100.0, 110.0, SampleType.CU);
        Sample b = sample(2, 105.0, 108.0, SampleType.CU);
        Sample c = sample(3, null, 108.0, SampleType.CO);
        Sample d = sample(4, null, 108.0, SampleType.CU);
        Sample e = sample(5, null, 108.0, SampleType.CU);

        SystemPreferences.getInstance().setPreference("SAMPLETOPS", false);
        List<Sample> list = new ArrayList<>(List.of(a, e, d, c, b));
        list.sort(null);
        // base 108 first; among them top 105 comes before the missing top (taken as 108)
        assertEquals(List.of(b, c, d, e, a), list);

        SystemPreferences.getInstance().setPreference("SAMPLETOPS", true);
        list.sort(null);
        assertEquals(List.of(a, b, c, d, e), list);
        assertEquals(0, SampleComparator.compareSamples(a, a));
    }

    @Test
    void labelShowsRangeOrPrimaryDepthWithUnitsTypeAndLabel() {
        Sample s = sample(1, 1000.0, 1010.0, SampleType.CU);
        s.setLabel("core 1");
        int p = SampleType.CU.getPrecision();
        String top = util.SB.floatString(1000.0, p), base = util.SB.floatString(1010.0, p);
        assertEquals(top + " - " + base + "m CU core 1",
                SampleStringFactory.toString(s, DepthUnits.M, true, true, true, true, null, null));
        assertEquals(base, SampleStringFactory.toString(s, DepthUnits.M, false, false, false, false, null, null));
        assertEquals(util.SB.floatString(1000.0 / 0.3048, p) + "'",
                SampleStringFactory.toString(s, DepthUnits.F, true, false, false, false, 1000.0, 1000.0));
    }
}
