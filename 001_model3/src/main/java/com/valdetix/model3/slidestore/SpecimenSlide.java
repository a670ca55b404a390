package com.valdetix.model3.slidestore;

/**
 * Where a specimen is kept, with the number of images of it. Cabinet, drawer, slide box and slide cell are
 * null for a specimen that is not in a slide cell; the specimen is null for an empty cell.
 */
public record SpecimenSlide(Cabinet cabinet, Drawer drawer, SlideBox slideBox, SlideCell slideCell, Specimen specimen,
        int nImages) {
}
