package com.valdetix.model3.image;

/**
 * Told when the images of a taxon have changed.
 */
@FunctionalInterface
public interface TaxonImageListener {
    /**
     * specID identifies the taxon whose images changed.
     */
    void imagesForTaxonUpdated(int specID);
}
