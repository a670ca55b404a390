package com.valdetix.model3.well.analysis;

/**
 * A species sub-type (form, growth stage...) recorded with an occurrence.
 */
public record SpeciesType(int specTypeID, String description) {

    /**
     * Shows only the description, which can be empty.
     */
    @Override
    public String toString() {
        return description;
    }
}
