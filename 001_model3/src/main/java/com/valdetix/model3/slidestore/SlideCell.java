package com.valdetix.model3.slidestore;

/**
 * A cell of a slide box (table SLIDECELL).
 */
public record SlideCell(int slideBoxID, int slideCellID, int cellNumber) {
}
