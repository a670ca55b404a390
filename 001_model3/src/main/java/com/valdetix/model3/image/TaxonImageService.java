package com.valdetix.model3.image;

import java.util.List;

/**
 * Links image sets to taxa (table TXIMAGE in the database).
 */
public interface TaxonImageService {

    /**
     * Returns the ID of the taxon's type image set, or 0 if it has none.
     */
    int getTypeImageSetID(int specID);

    /**
     * True when the taxon has a type image set. Implementations decide this through
     * getTypeImageSetID, which gives 0 for none.
     */
    boolean hasTypeImage(int specID);

    /**
     * Returns all image sets of the taxon, type image sets first.
     */
    List<TaxonImageSet> getImages(int specID);

    /**
     * Returns the taxon image set with the given image set ID, or null if there is none.
     */
    TaxonImageSet getTaxonImageSet(int imageSetID);

    void addTaxonImageSet(int specID, TaxonImageSet taxonImageSet);

    void deleteTaxonImageSet(int specID, TaxonImageSet imageSet);

    /**
     * Tells the listeners that the images of the taxon have changed.
     */
    void notifyListeners(int specID);
}
