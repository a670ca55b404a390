/*
 * Fetches the image for an ImageRecord either from a binary column in the database or from the
 * record's picture path. The connection's storeImage setting decides which is tried first, and the
 * other is tried when the first yields null.
 */
package com.valdetix.model3.image;

import com.valdetix.model3.db.DBType;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import model3.SBdb;

/**
 * Loads images according to details stored in an {@link ImageRecord}.
 * {@link SBdb} is used to load images from (essentially the) database that contains the images.
 */
public class ImageLoaderDbImpl implements ImageLoader {
    private final SBdb conn;

    public ImageLoaderDbImpl(SBdb conn) {
        this.conn = conn;
    }

    @Override
    public Image getImage(ImageRecord ir) {
        try {
            // ID 0 skips the database and uses only the picture path.
            if (ir.imageID() == 0) {
                return PicPathImageLoader.loadImageFromPicPath(ir);
            }
            Image image;
            if (conn.storeImage()) {
                image = loadImageFromResultDatabase(ir);
                if (image == null) {
                    image = PicPathImageLoader.loadImageFromPicPath(ir);
                }
            } else {
                image = PicPathImageLoader.loadImageFromPicPath(ir);
                if (image == null) {
                    image = loadImageFromResultDatabase(ir);
                }
            }
            return image;
        } catch (SQLException | IOException e) {
            // Checked SQL and I/O failures are wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Table, ID column and data column names all come from the record. Returns null when no row
     * matches or the column is null. Closing the statement also closes its result set.
     */
    private Image loadImageFromResultDatabase(final ImageRecord ir) throws SQLException, IOException {
        byte[] by = null;
        try (Statement stmt = conn.getDatabase().createStatement()) {
            String sql = "SELECT " + ir.getDataColumnName() + " FROM " + conn.DBTableName(ir.getTableName()) +
                    " WHERE " + ir.getIdColumnName() + "=" + ir.imageID();
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                // On SQL Server the column is read as a stream and copied a byte at a time into a
                // buffer; other databases return the bytes directly.
                if (conn.getDBType() != DBType.MSSQLSERVER) {
                    by = rs.getBytes(ir.getDataColumnName());
                } else {
                    InputStream ios = rs.getBinaryStream(ir.getDataColumnName());
                    if (ios != null) {
                        ByteArrayOutputStream bio = new ByteArrayOutputStream();
                        int b;
                        while ((b = ios.read()) >= 0) {
                            bio.write(b);
                        }
                        by = bio.toByteArray();
                    }
                }
            }
            if (by == null) {
                return null;
            } else {
                // A non-null image returned here stops getImage from trying the picture path.
                return Toolkit.getDefaultToolkit().createImage(by);
            }
        }
    }
}
