package com.valdetix.model3.slidestore;

import java.util.List;

/**
 * Read access to the slide store: cabinets, their drawers, slide boxes and cells, and the specimens in them.
 */
public interface SlideStoreService {

    List<Cabinet> getCabinets();

    /**
     * Lookups step down one level at a time: cabinet, drawer, slide box, cell.
     */
    List<Drawer> findDrawers(int cabinetID);

    List<SlideBox> findSlideBoxes(int drawerID);

    List<SlideCell> findSlideCells(int slideBoxID);

    /**
     * Returns the slide cells, with their specimens, of the slide boxes whose collection matches the search
     * string.
     */
    List<SpecimenSlide> findSlideCellSpecimens(String searchString);

    /**
     * Returns where the specimens of the taxon are kept.
     */
    List<SpecimenSlide> findSpecimenSlides(int specID);

    /**
     * Returns the IDs of all taxa with specimens in the slide store.
     */
    List<Integer> getAllSlideStoreSpecies();
}
