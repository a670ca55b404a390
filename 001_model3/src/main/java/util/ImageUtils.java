package util;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Image file helpers. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** Reads an image file; throws IOException when it cannot be read or is no image. */
    public static Image readImage(String path) throws IOException {
        // ImageIO.read returns null instead of throwing when no reader recognises the file, hence
        // the check.
        Image image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("Not a readable image: " + path);
        }
        return image;
    }
}
