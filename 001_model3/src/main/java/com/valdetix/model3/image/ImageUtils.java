package com.valdetix.model3.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Image conversions used when image data is written out.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Returns the image as an RGB BufferedImage (suitable for writing as JPEG). Images that are still loading
     * are waited for. Returns null for a null image or one with no size.
     */
    public static BufferedImage convertImageToBufferedImage(Image image) {
        if (image == null) {
            return null;
        }
        // Already the wanted type, so it is returned as is and not copied. Drawing on the result
        // changes the caller's image.
        if (image instanceof BufferedImage bufferedImage && bufferedImage.getType() == BufferedImage.TYPE_INT_RGB) {
            return bufferedImage;
        }
        if (!(image instanceof BufferedImage)) {
            // ImageIcon waits until the image has been loaded
            image = new ImageIcon(image).getImage();
        }
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Starts black and has no alpha channel, so transparent areas of the source come out
        // black.
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }
}
