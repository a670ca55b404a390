package com.valdetix.model3.slidestore;

/**
 * A specimen of a taxon (specID) held in a slide cell (table SPECIMEN).
 */
public record Specimen(int specimenID, int slideCellID, String comments, String author, int specID) {

    /**
     * Returns the same value as the record's specimenID() accessor.
     */
    public int getSpecimenID() {
        return specimenID;
    }
}
