/*
 * Reads images stored as entries of one zip archive, looking each up by the record's picPath and
 * throwing IllegalStateException when the entry is absent. getImage copies the entry to a
 * temporary .jpg, deleted at JVM exit, and loads it through ImageIcon, while getImageInputStream
 * hands the entry's stream and size to an ImageInputStream. The source reports itself as
 * transient.
 */
package com.valdetix.model3.image;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

public class ZipFileImageLoader implements ImageLoader {
    private final String zipPath;

    public ZipFileImageLoader(String zipPath) {
        this.zipPath = zipPath;
    }

    @Override
    public Image getImage(ImageRecord ir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(ir.picPath());
            if (entry == null)
                throw new IllegalStateException("Can't find zip file entry for image: " + ir.picPath());
            InputStream fileIn = zip.getInputStream(entry);
            // The record's image ID goes into the temp file prefix, and deleteOnExit removes the
            // copy only when the JVM exits.
            File picFile = File.createTempFile("SBImage" + ir.imageID() + "-", ".jpg");
            picFile.deleteOnExit();
            String tempPicPath = picFile.getPath();
            FileOutputStream fos = new FileOutputStream(tempPicPath);
            byte[] bytes = new byte[32767];
            int nBytes;
            // Copies in 32767-byte chunks until read returns 0 or -1 at end of entry.
            while ((nBytes = fileIn.read(bytes, 0, bytes.length)) > 0)
                fos.write(bytes, 0, nBytes);
            fos.close();
            ImageIcon imageIcon = new ImageIcon(tempPicPath);
            return imageIcon.getImage();
        } catch (IOException ios) {
            throw new RuntimeException("IO Exception when reading image from zip file path: " + ios.toString(), ios);
        }
    }

    @Override
    public ImageInputStream getImageInputStream(ImageRecord ir) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        ZipEntry entry = zip.getEntry(ir.picPath());
        if (entry == null)
            throw new IllegalStateException("Can't find zip file entry for image: " + ir.picPath());
        // The ZipFile stays open here, since closing it would also close the entry stream being
        // returned.
        return new ImageInputStream(zip.getInputStream(entry), (int) entry.getSize());
    }

    @Override
    public boolean isTransientSource() {
        return true;
    }
}
