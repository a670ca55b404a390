package com.valdetix.model3.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The image records of one image set.
 */
public class ImageRecordSet {
    private final int imageSetID;
    private List<ImageRecord> imageRecords;

    public ImageRecordSet(int imageSetID, List<ImageRecord> imageRecords) {
        this.imageSetID = imageSetID;
        // Copied so later changes to the caller's list don't reach this set; setImageRecords
        // copies the same way.
        this.imageRecords = new ArrayList<>(imageRecords);
    }

    public int getImageSetID() {
        return imageSetID;
    }

    // a copy, so callers may change the list they get
    public List<ImageRecord> getImageRecords() {
        return new ArrayList<>(imageRecords);
    }

    public void setImageRecords(List<ImageRecord> imageRecords) {
        this.imageRecords = new ArrayList<>(imageRecords);
    }
}
