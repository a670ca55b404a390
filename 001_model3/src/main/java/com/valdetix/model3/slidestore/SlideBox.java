package com.valdetix.model3.slidestore;

/**
 * A box of slide cells kept in a drawer (table SLIDEBOX).
 */
public record SlideBox(int slideBoxID, int drawerID, String cellType, String name, String collection) {

    /**
     * Returns the same value as the record's slideBoxID() accessor.
     */
    public int getSlideBoxID() {
        return slideBoxID;
    }
}
