package com.valdetix.model3.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Loads the image described by an {@link ImageRecord} from wherever the loader keeps it.
 */
public interface ImageLoader {

    /**
     * The image data as a stream, with its length in bytes.
     */
    record ImageInputStream(InputStream inputStream, int len) {
    }

    /**
     * Returns the image for the record, or null if it cannot be found.
     */
    Image getImage(ImageRecord ir);

    /**
     * True when the loader's source does not last (a temporary file, a zip being read, images held in memory),
     * so that the image data has to be copied when the record is stored.
     */
    default boolean isTransientSource() {
        return false;
    }

    /**
     * Returns the image data for the record. By default the image from {@link #getImage(ImageRecord)} is encoded
     * as JPEG; a record without an image gives a null stream of length 0.
     */
    default ImageInputStream getImageInputStream(ImageRecord ir) throws IOException {
        BufferedImage bi = ImageUtils.convertImageToBufferedImage(getImage(ir));
        if (bi == null) {
            // The caller must test the stream for null before reading it.
            return new ImageInputStream(null, 0);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // If no JPEG writer accepts the image, ImageIO.write returns false and writes nothing. The
        // result is then a non-null stream of length 0.
        ImageIO.write(bi, "jpg", bos);
        byte[] bytes = bos.toByteArray();
        // len is the exact byte count of the encoded data.
        return new ImageInputStream(new ByteArrayInputStream(bytes), bytes.length);
    }
}
