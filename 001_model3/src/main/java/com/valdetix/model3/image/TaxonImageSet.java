package com.valdetix.model3.image;

import com.valdetix.model3.well.analysis.AnalysisID;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An image set belonging to a taxon, which may be its type image set.
 */
public class TaxonImageSet extends ImageSet {
    private final int specID;
    private boolean isType;

    public TaxonImageSet(int imageSetID, int specID, boolean isType) {
        super(imageSetID);
        this.specID = specID;
        this.isType = isType;
    }

    public int getSpecID() {
        return specID;
    }

    public boolean isType() {
        return isType;
    }

    public void setType(boolean isType) {
        this.isType = isType;
    }

    /**
     * The analysis whose occurrence the images show; empty unless the set belongs to an occurrence.
     */
    public Optional<AnalysisID> getAnalysisID() {
        // Always empty for this class; a subclass has to override it to name an analysis.
        return Optional.empty();
    }

    /**
     * Images of the taxon's specimens held in the slide store (table SPECIMEN_IMAGE). The set has no image set
     * ID of its own.
     */
    public static class SlideStoreImageSet extends TaxonImageSet {

        public record SlideStoreImageRecord(int specimenImageID, String caption, int specimenID, int slideCellID) {
        }

        private final List<SlideStoreImageRecord> slideStoreImageRecords = new ArrayList<>();

        public SlideStoreImageSet(int specID) {
            // Image set ID 0 and never a type set, so getTypeImageSetID never picks it.
            super(0, specID, false);
        }

        public void addSlideStoreImageRecord(SlideStoreImageRecord r) {
            slideStoreImageRecords.add(r);
        }

        public List<SlideStoreImageRecord> getSlideStoreImageRecords() {
            // A copy; records are added only through addSlideStoreImageRecord.
            return new ArrayList<>(slideStoreImageRecords);
        }
    }

    /**
     * Image files in the image folder whose names start with the taxon's name, but which are not stored in any
     * image set (image set ID 0). The records are held here rather than in an {@link ImageRecordService}.
     */
    public static class Unreferenced extends TaxonImageSet {
        private final List<ImageRecord> imageRecords;

        public Unreferenced(int specID, List<ImageRecord> imageRecords) {
            super(0, specID, false);
            // Copied so the caller's list can change afterwards without affecting the set.
            this.imageRecords = new ArrayList<>(imageRecords);
        }

        @Override
        public List<ImageRecord> getImageRecords(ImageRecordService irs) {
            // irs is not used: these records live only in this object, and a copy is returned.
            return new ArrayList<>(imageRecords);
        }
    }
}
