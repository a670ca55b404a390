package com.valdetix.model3.image;

import java.util.List;

/**
 * Stores and retrieves image sets (ordered lists of image records) and image records.
 */
public interface ImageRecordService {

    /**
     * Returns the image records making up the image set with the given ID (empty if none).
     */
    List<ImageRecord> getImageRecords(int imageSetID);

    /**
     * Stores the image set with the given records, replacing any records it held before. An ID of 0 creates a
     * new set, unless the list is empty, in which case nothing is stored and 0 is returned. Records with an ID
     * below 1 are stored as new image records, their image taken from imageSource.
     *
     * @return the ID of the image set
     */
    int storeImageSet(int imageSetID, List<ImageRecord> imageRecords, ImageLoader imageSource);

    /**
     * Deletes the image set and its member image records.
     */
    void deleteImageRecords(int imageSetID);

    /**
     * Deletes a single image record.
     */
    void deleteImageRecord(int imageID);

    /**
     * Stores the image record as a new record (an existing record with its ID is replaced).
     *
     * @return the ID of the stored image record
     */
    int storeImageRecord(ImageRecord imageRecord, ImageLoader imageSource);
}
