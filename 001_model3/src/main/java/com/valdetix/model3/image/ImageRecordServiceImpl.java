package com.valdetix.model3.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory implementation of {@link ImageRecordService}, used by workspaces. Only the image records are kept;
 * the images themselves are served by the workspace's own {@link ImageLoader}.
 * IDs passed in are kept, so sets and records copied from a database keep their IDs; new IDs are allocated
 * above the highest ID seen.
 */
public class ImageRecordServiceImpl implements ImageRecordService {

    /**
     * Image sets by ID. Each stored list belongs to this map and is never handed out, so
     * deleteImageRecord can remove records from it in place.
     */
    private final Map<Integer, List<ImageRecord>> imageSets = new HashMap<>();
    // image records stored on their own (storeImageRecord)
    private final Map<Integer, ImageRecord> imageRecords = new HashMap<>();

    /**
     * These are the highest IDs allocated or seen. New IDs are one above them, so IDs kept from
     * copied data never clash with new ones.
     */
    private int lastImageSetID = 0;
    private int lastImageID = 0;

    @Override
    public List<ImageRecord> getImageRecords(int imageSetID) {
        List<ImageRecord> records = imageSets.get(imageSetID);
        if (records == null) {
            return new ArrayList<>();
        }
        // A copy, so callers cannot change the stored set.
        return new ArrayList<>(records);
    }

    @Override
    public int storeImageSet(int imageSetID, List<ImageRecord> imageRecords, ImageLoader imageSource) {
        // don't save a NEW image set with no image records
        if (imageSetID == 0 && imageRecords.isEmpty()) {
            return 0;
        }
        if (imageSetID == 0) {
            imageSetID = ++lastImageSetID;
        } else {
            // A kept ID raises the counter so later new sets skip it. For example, storing set 7
            // makes the next new set 8.
            lastImageSetID = Math.max(lastImageSetID, imageSetID);
        }
        List<ImageRecord> storedImages = new ArrayList<>();
        for (ImageRecord imageRecord : imageRecords) {
            storedImages.add(withStoredID(imageRecord));
        }
        // Replaces the set's earlier records as a whole. An empty list for an existing ID leaves
        // an empty set stored.
        imageSets.put(imageSetID, storedImages);
        return imageSetID;
    }

    @Override
    public void deleteImageRecords(int imageSetID) {
        imageSets.remove(imageSetID);
    }

    @Override
    public void deleteImageRecord(int imageID) {
        imageRecords.remove(imageID);
        for (List<ImageRecord> records : imageSets.values()) {
            // The record is also dropped from every set that lists it.
            records.removeIf(ir -> ir.imageID() == imageID);
        }
    }

    @Override
    public int storeImageRecord(ImageRecord imageRecord, ImageLoader imageSource) {
        // as in the database, an existing record is replaced by a new record with a new ID
        if (imageRecord.imageID() > 0) {
            deleteImageRecord(imageRecord.imageID());
        }
        ImageRecord stored = new ImageRecord(++lastImageID, imageRecord.caption(), imageRecord.picPath());
        imageRecords.put(stored.imageID(), stored);
        return stored.imageID();
    }

    // records with an ID below 1 are new and get a fresh ID; others keep theirs
    private ImageRecord withStoredID(ImageRecord imageRecord) {
        if (imageRecord.imageID() < 1) {
            return new ImageRecord(++lastImageID, imageRecord.caption(), imageRecord.picPath());
        }
        lastImageID = Math.max(lastImageID, imageRecord.imageID());
        return imageRecord;
    }
}
