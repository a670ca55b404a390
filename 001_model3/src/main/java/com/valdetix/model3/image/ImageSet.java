package com.valdetix.model3.image;

import java.awt.Dimension;
import java.awt.Image;
import java.util.List;

/**
 * A stored set of images, identified by its image set ID. The records of the set are read from an
 * {@link ImageRecordService} and the images themselves through an {@link ImageLoader}.
 */
public class ImageSet {
    private final int imageSetID;

    public ImageSet(int imageSetID) {
        this.imageSetID = imageSetID;
    }

    public int getImageSetID() {
        return imageSetID;
    }

    public List<ImageRecord> getImageRecords(ImageRecordService irs) {
        return irs.getImageRecords(imageSetID);
    }

    /**
     * Returns the image of the set's record with the given image ID, or null if the set holds no such record
     * or the loader finds no image. With a non-null size the image is scaled to fit within it, keeping its
     * aspect ratio.
     */
    public Image getImage(ImageRecordService irs, ImageLoader loader, int imageID, Dimension imageSize) {
        // Looks only among this set's own records, so an image ID from another set gives null.
        ImageRecord imageRecord = getImageRecords(irs).stream()
                .filter(ir -> ir.imageID() == imageID)
                .findFirst()
                .orElse(null);
        if (imageRecord == null) {
            return null;
        }
        Image image = loader.getImage(imageRecord);
        if (image == null || imageSize == null) {
            return image;
        }
        // Converted first so the width and height below are known. An image with no size comes
        // back null here.
        image = ImageUtils.convertImageToBufferedImage(image);
        if (image == null) {
            return null;
        }
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // e.g. 800x600 in 100x100 gives 100x75
        double scale = Math.min((double) imageSize.width / width, (double) imageSize.height / height);
        // At least 1 pixel each way. For example, 1000x2 in 100x100 scales by 0.1 to 100x0.2,
        // which would otherwise round to a height of 0.
        int scaledWidth = Math.max(1, (int) Math.round(width * scale));
        int scaledHeight = Math.max(1, (int) Math.round(height * scale));
        return image.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
    }
}
