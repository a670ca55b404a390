/*
 * Holds an editable, purely in-memory list of image records for an image set, either starting
 * empty or copied from an existing set. Newly added images get negative IDs, and their pixel data
 * is kept in a map keyed by ID. As an ImageLoader the class serves those images itself and hands
 * any other record to the backup loader, which is how existing images are still shown.
 */
package com.valdetix.model3.image;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specialization of ImageSet appropriate for use when editing details of an ImageSet.
 * This class allows images to be edited but does not persist the image anywhere - it just keeps them in memory.
 */
public class EditableImageSet extends ImageSet implements ImageLoader {
    private final ImageLoader backupLoader;
    private List<ImageRecord> imageRecords;
    /**
     * Full-size images for records added here, keyed by image ID; an entry is dropped when its
     * record is removed.
     */
    private Map<Integer, Image> fullSizeImages = new HashMap<>();


    public EditableImageSet(ImageLoader backupLoader) {
        // Set ID 0 marks a new set, which is the only kind addImageRecord accepts.
        super(0);
        this.backupLoader = backupLoader;
        imageRecords = new ArrayList<>();
    }

    public EditableImageSet(ImageSet original, ImageRecordService irs, ImageLoader backupLoader) {
        super(original.getImageSetID());
        this.backupLoader = backupLoader;
        // Without a record service the copy starts empty, though it keeps the original's set ID.
        if (irs != null) {
            imageRecords = original.getImageRecords(irs);
        } else {
            imageRecords = new ArrayList<>();
        }
    }

    @Override
    public List<ImageRecord> getImageRecords(ImageRecordService irs) {
        return getImageRecords();
    }

    public List<ImageRecord> getImageRecords() {
        return new ArrayList<>(imageRecords);
    }

    public int getSize() {
        return imageRecords.size();
    }

    /**
     * Passes itself as the loader so added images come from memory; the null record service is
     * fine for this class's getImageRecords override, which ignores its argument.
     */
    public Image getImage(int imageID, Dimension imageSize) {
        return super.getImage(null, this, imageID, imageSize);
    }

    public void addImageFromFile(File file) throws IOException {
        addImageFromFile(imageRecords.size(), file);
    }

    public void addImageFromFile(int insertAt, File file) throws IOException {
        String picPath = file.getPath();
        int imageID = getNextID();
        ImageRecord imageRecord = new ImageRecord(imageID, "", picPath);
        fullSizeImages.put(imageID, util.ImageUtils.readImage(picPath));

        // An index outside 0 to size-1 appends, so both -1 and size add at the end.
        if (insertAt > -1 && insertAt < imageRecords.size()) {
            imageRecords.add(insertAt, imageRecord);
        } else {
            imageRecords.add(imageRecord);
        }
    }

    public void addNewImage(int insertAt, Image image) {
        int imageID = getNextID();
        ImageRecord imageRecord = new ImageRecord(imageID, "", null);

        fullSizeImages.put(imageID, image);
        // Here the index is not range-checked; a value outside 0 to size makes List.add throw
        // IndexOutOfBoundsException.
        imageRecords.add(insertAt, imageRecord);
    }

    public void addImageRecord(ImageRecord ir) {
        if (getImageSetID() > 0) {
            throw new IllegalStateException("Incorrect use of EditableImageSet");
        }
        imageRecords.add(ir);
    }

    public void removeImage(int n) {
        ImageRecord removed = imageRecords.remove(n);
        if (removed != null) {
            fullSizeImages.remove(removed.imageID());
        }
    }

    public void setCaption(int nImage, String caption) {
        ImageRecord imageRecord = imageRecords.get(nImage);
        ImageRecord newImageRecord = new ImageRecord(imageRecord.imageID(), caption, imageRecord.picPath());
        imageRecords.set(nImage, newImageRecord);
    }

    // New images get negative IDs, below any existing ID
    private int getNextID() {
        // For example, IDs {5, 3} give a minimum of 3, which is clamped to 0, so the result is -1.
        // IDs {4, -2} give -3, and an empty list gives -1.
        int minID = imageRecords.stream().map(ImageRecord::imageID).min(Integer::compareTo).orElse(0);
        if (minID > 0) {
            minID = 0;
        }
        return minID - 1;
    }

    @Override
    public Image getImage(ImageRecord ir) {
        if (fullSizeImages.get(ir.imageID()) != null) {
            return fullSizeImages.get(ir.imageID());
        }
        return backupLoader.getImage(ir);
    }

    @Override
    public boolean isTransientSource() {
        return backupLoader.isTransientSource();
    }

}
