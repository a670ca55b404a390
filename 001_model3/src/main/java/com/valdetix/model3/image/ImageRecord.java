package com.valdetix.model3.image;

/**
 * One image of an image set: a row of the SBIMAGE table. The image itself is held either in the table
 * (column image_data) or in the file at picPath, which may be null.
 */
public record ImageRecord(int imageID, String caption, String picPath) {

    // table holding the image record and its image data
    public String getTableName() {
        return "SBIMAGE";
    }

    /**
     * Column holding the record's ID; image_data in the same row holds the image when it is kept
     * in the table.
     */
    public String getIdColumnName() {
        return "image_id";
    }

    public String getDataColumnName() {
        return "image_data";
    }
}
