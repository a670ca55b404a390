/*
 * Pairs a taxon image set with the well, sample and sample detail it was recorded from, and builds
 * an analysis ID from those three.
 */
package com.valdetix.model3.image;

import com.valdetix.model3.well.analysis.AnalysisID;

import java.util.Optional;

import model3.Sample;
import model3.Smpdtl;
import model3.Well;

public class OccurrenceImage extends TaxonImageSet {

    public Well well;
    public Sample sample;
    public Smpdtl smpdtl;

    public OccurrenceImage(int imageSetID, int specID, Well well, Sample sample, Smpdtl smpdtl, boolean isType) {
        super(imageSetID, specID, isType);
        this.well = well;
        this.sample = sample;
        this.smpdtl = smpdtl;
    }

    public Well getWell() {
        return well;
    }

    public Sample getSample() {
        return sample;
    }

    public Smpdtl getSmpdtl() {
        return smpdtl;
    }

    @Override
    public Optional<AnalysisID> getAnalysisID() {
        // Always present; a null well, sample or smpdtl throws a NullPointerException here rather
        // than giving an empty Optional.
        return Optional.of(new AnalysisID(well.getWellID(), sample.getSampID(), smpdtl.getAnalyID()));
    }
}
