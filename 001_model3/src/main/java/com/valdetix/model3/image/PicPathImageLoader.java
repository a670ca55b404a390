/*
 * Loads an image from the file path held in an image record. A blank path or a path to a file that
 * doesn't exist gives null without reading anything.
 */
package com.valdetix.model3.image;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class PicPathImageLoader implements ImageLoader{

    private static final Logger LOGGER = Logger.getLogger( PicPathImageLoader.class.getName() );

    // get image based on picPath
    @Override
    public Image getImage( ImageRecord ir )
    {
        try {
            // Read failures are logged as a warning and also give null, so callers need only a
            // null check.
            return loadImageFromPicPath( ir );
        } catch( IOException ioe ) {
            LOGGER.log( Level.WARNING, "Error loading image from path: " + ir.picPath(), ioe );
        }
        return null;
    }

    public static Image loadImageFromPicPath(ImageRecord ir) throws IOException {
        if( !StringUtils.isBlank( ir.picPath() ) && new File( ir.picPath() ).exists() )
        {
            return util.ImageUtils.readImage( ir.picPath() );
        }
        return null;
    }
}
