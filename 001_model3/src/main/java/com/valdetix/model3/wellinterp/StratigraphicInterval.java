package com.valdetix.model3.wellinterp;

import com.valdetix.model3.scheme.IgdType;
import com.valdetix.model3.well.sample.Sample;

/**
 * An interpreted interval of a well between a top and a base sample, assigned to the zones
 * (units) uppZone to lowZone of a scheme.
 */
public class StratigraphicInterval {

    /**
     * Scheme, well and interpretation are fixed at construction. Samples, hierarchy and zones are
     * set afterwards and start as null or 0.
     */
    private final IgdType igdType;
    private final int schID;
    private final int wellID;
    private final int interpID;
    private Sample topSample;
    private Sample baseSample;
    private int hier;
    private int uppZone;
    private int lowZone;

    public StratigraphicInterval(IgdType igdType, int schID, int wellID, int interpID) {
        this.igdType = igdType;
        this.schID = schID;
        this.wellID = wellID;
        this.interpID = interpID;
    }

    public IgdType getIgdType() {
        return igdType;
    }

    public int getSchID() {
        return schID;
    }

    public int getWellID() {
        return wellID;
    }

    public int getInterpID() {
        return interpID;
    }

    /**
     * This stays null until set. DepthAgeGenerator skips intervals where either sample is null.
     */
    public Sample getTopSample() {
        return topSample;
    }

    public void setTopSample(Sample topSample) {
        this.topSample = topSample;
    }

    public Sample getBaseSample() {
        return baseSample;
    }

    public void setBaseSample(Sample baseSample) {
        this.baseSample = baseSample;
    }

    public int getHier() {
        return hier;
    }

    public void setHier(int hier) {
        this.hier = hier;
    }

    /**
     * @return the unit ID of the upper (youngest) zone
     */
    public int getUppZone() {
        return uppZone;
    }

    /**
     * Zone IDs are looked up in the scheme with findUnitBase.
     */
    public void setUppZone(int uppZone) {
        this.uppZone = uppZone;
    }

    /**
     * @return the unit ID of the lower (oldest) zone
     */
    public int getLowZone() {
        return lowZone;
    }

    public void setLowZone(int lowZone) {
        this.lowZone = lowZone;
    }
}
