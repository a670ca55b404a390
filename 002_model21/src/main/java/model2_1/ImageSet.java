package model2_1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import util.SB;
import util.SBException;

/**
 * Image set.
 * <p> This class contains all attributes of a Well image set.
 */
public class ImageSet extends Observable {

    private SBdb db = null;
    private int ID = 0;
    private LinkedList<SBImage> images = null;
    private LinkedList<SBImage> deletedImages = null;

    public ImageSet(SBdb db) {
        this.db = db;
    }

    /**
     * Create image set instance through a database lookup using the set's ID.
     *
     * @param db
     * @param ID
     * @throws SQLException
     */
    public ImageSet(SBdb db, int ID) throws SQLException {
        this.db = db;
        this.ID = ID;
        load();
    }

    /**
     * Create image set instance through a directory search using the image
     * file's root name.
     *
     * @param db
     * @param imgRootName
     * @throws SQLException
     * @throws util.SBException
     */
    public ImageSet(SBdb db, String imgRootName) throws SQLException, SBException {
        this.db = db;
        load(imgRootName);
    }

    /**
     * Create new set from an existing image set. Copies of the source images
     * are stored under the source set's ID.
     *
     * @param db
     * @param imageSet source images
     * @throws java.sql.SQLException
     * @throws util.SBException
     * @throws java.io.IOException
     */
    public ImageSet(SBdb db, ImageSet imageSet) throws SQLException, SBException, IOException {
        this.db = db;
        images = new LinkedList<>();
        for (SBImage image : imageSet.images) {
            //Create a copy of each source image
            images.add(new SBImage(this.db, image));
        }
        // The copy keeps the source set's ID, so store() rewrites that set's member rows with the
        // copied images rather than creating a new set.
        ID = imageSet.getID();
        store();
    }

    /**
     * Marks every image as unstored and resets ID to 0, so the next store() inserts a fresh set
     * and fresh image rows.
     */
    void unstore() {
        for (SBImage image : images) {
            image.setUnstored();
        }
        ID = 0;
    }

    /**
     * Returns ID of this image set.
     *
     * @return
     */
    public int getID() {
        return ID;
    }

    /**
     * Return image instance at given sort position.
     *
     * @param sort
     * @return images as requested; the first image if sort is negative; null if
     * sort is not less than size.
     * @throws java.sql.SQLException
     */
    public SBImage getImage(int sort) throws SQLException {
        if (images == null) {
            System.out.println("images null, loading images");
            load();
        }
        // Any negative position returns the first image; this throws if the loaded set is empty.
        if (sort < 0) {
            return images.getFirst();
        }
        if (sort >= images.size()) {
            return null;
        }
        return images.get(sort);
    }

    /**
     * Return size of set. Will allocate images if necessary.
     *
     * @return size of image set
     * @throws java.sql.SQLException
     */
    public int getSize() throws SQLException {
        if (images == null) {
            load();
        }
        return images.size();
    }

    /**
     * Return size of set. Allocates images only if load flag is set to true.
     *
     * @param load
     * @return size of image set
     * @throws java.sql.SQLException
     */
    public int getSize(boolean load) throws SQLException {
        if (images == null && load) {
            load();
        }
        if (images == null) {
            return 0;
        }
        return images.size();
    }

    /**
     * Insert an image at given sort position. If sort position is greater than
     * size, insert at the end. Return actual sort position of newly inserted
     * image. If images haven't been allocated yet they are loaded from the
     * database.
     *
     * @param sort
     * @param image
     * @return actual sort position
     * @throws java.sql.SQLException
     */
    public int insert(int sort, SBImage image) throws SQLException {
        if (images == null) {
            load();
        }
        // Positions past the end are clamped to append; a negative position is passed through and
        // makes add throw.
        if (sort > images.size()) {
            sort = images.size();
        }
        images.add(sort, image);
        return sort;
    }

    /**
     * Check if the first image of the set is marked as unreferenced.
     *
     * @return true if the set has images and the first one is unreferenced.
     */
    public boolean isUnreferenced() {
        if (images != null && !images.isEmpty() && images.get(0).isUnreferenced) {
            return true;
        }
        return false;
    }

    /**
     * Allocate objects and values from corresponding database fields for an
     * image set and load images.
     *
     * @throws java.sql.SQLException
     */
    public void load() throws SQLException {
        if (images == null) {
            images = new LinkedList<>();
        }
        // The list is only cleared and refilled when the set has a database ID and a live
        // connection; otherwise it stays as it is, possibly empty.
        if (ID > 0 && db != null && db.isConnected()) {
            images.clear();
            // Rows come in ascending sort order, so list index i holds the image with the (i+1)th
            // smallest sort value.
            String sql = "SELECT image_id, sort FROM " + db.DBTableName("IMAGE_SETMBR") + " WHERE image_set_id=" + ID + " ORDER BY sort";
            try (Statement stmt = db.getDatabase().createStatement();
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql))) {
                while (rs.next()) {
                    int imageID = rs.getInt("image_id");
                    SBImage sbimage = db.getImage(imageID);
                    images.add(sbimage);
                }
            }
        }
    }

    /**
     * Load images from the image folder whose file names start with the given
     * prefix followed by an underscore.
     *
     * @throws java.sql.SQLException
     */
    public void load(String imgPrefix) throws SQLException, SBException {
        if (images == null) {
            images = new LinkedList<>();
        }
        String imageFolder = db.getImageFolder();
        // With no image folder configured the current list is kept unchanged.
        if (imageFolder != null) {
            images.clear();
            File dir = new File(imageFolder);
            if (!dir.exists()) {
                throw new SBException("Specified image folder '" + dir.getPath() + "' does not exist.\nSet image storage option in Control Panel config menu.");
            }
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // The match is case-insensitive and expects a backslash separator, e.g. prefix
                // "abc" matches "folder\\ABC_1.jpg" but not "folder\\abc1.jpg".
                if (files[i].getPath().toLowerCase().startsWith((imageFolder + "\\" + imgPrefix + "_").toLowerCase())) {
                    images.add(new SBImage(db, files[i].getPath()));
                }
            }
        }
    }

    /**
     * Delete an image set and the associated images and image files.
     */
    public void delete() throws SQLException, SBException {
        if (db.isConnected()) {
            String sql;
            Statement stmt = db.getDatabase().createStatement();
            // An unstored set (ID 0) has no rows to remove, but its tree references are still
            // cleared below.
            if (ID > 0) {
                //Delete all image_setmbr (link) entries for this image set
                sql = "DELETE FROM " + db.DBTableName("image_setmbr") + " WHERE image_set_id=" + ID;
                stmt.executeUpdate(db.modQuery(sql));
                //Delete all images as well
                for (Iterator<SBImage> it = images.iterator(); it.hasNext();) {
                    SBImage image = it.next();
                    db.deleteImage(image.getImageID());
                }
                images.clear();
                //"Delete" image set links from tx hierarchy
                sql = "DELETE FROM " + db.DBTableName("tximage") + " WHERE image_set_id=" + ID;
                stmt.executeUpdate(db.modQuery(sql));
                //"Delete" image set links from occurrences
                sql = "UPDATE " + db.DBTableName("taxonocc") + " SET image_set_id=null WHERE image_set_id=" + ID;
                stmt.executeUpdate(db.modQuery(sql));
                //Finally, delete the actual set itself
                sql = "DELETE FROM " + db.DBTableName("image_set") + " WHERE image_set_id=" + ID;
                stmt.executeUpdate(db.modQuery(sql));
            }
            db.removeImageSetTxRefs(ID);
        }
    }

    /**
     * Delete an image set and the associated images and image files.
     *
     * @param db SBdb
     * @param id ID of image set to be deleted
     * @throws java.sql.SQLException
     */
    static void delete(SBdb db, int id) throws SQLException {
        String sql;
        LinkedList<Integer> ids;
        Statement stmt = db.getDatabase().createStatement();
        //Get all image ids of the set members for this image set
        sql = "SELECT image_id FROM " + db.DBTableName("IMAGE_SETMBR") + " WHERE image_set_id=" + id;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        ids = new LinkedList<>();
        while (rs.next()) {
            ids.add(rs.getInt("image_id"));
        }
        //Delete all "links" for this image set
        sql = "DELETE FROM " + db.DBTableName("image_setmbr") + " WHERE image_set_id=" + id;
        stmt.executeUpdate(db.modQuery(sql));
        //Delete all images for this image set
        for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
            Integer i = it.next();
            sql = "DELETE FROM " + db.DBTableName("SBIMAGE") + " WHERE image_id=" + i;
            stmt.executeUpdate(db.modQuery(sql));
        }
        //"Delete" image set links from tx hierarchy
        sql = "DELETE FROM " + db.DBTableName("tximage") + " WHERE image_set_id=" + id;
        stmt.executeUpdate(db.modQuery(sql));
        //Finally, delete the actual set itself
        sql = "DELETE FROM " + db.DBTableName("image_set") + " WHERE image_set_id=" + id;
        stmt.executeUpdate(db.modQuery(sql));
        stmt.close();
    }

    /**
     * Delete an image set and the associated images and image files if not
     * referenced elsewhere, otherwise alter caption.
     *
     * @param db
     * @param id ID of image set to be deleted
     * @param wellID ID of well for which image set will be deleted
     * @throws java.sql.SQLException
     */
    static void deleteWithTypeCheck(SBdb db, int id, int wellID) throws SQLException {
        String sql;
        Statement stmt = db.getDatabase().createStatement();
        //Check whether the image set is referenced from the tx hierarchy
        sql = "SELECT image_set_id FROM " + db.DBTableName("TXIMAGE") + " WHERE image_set_id=" + id;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) {
            String newCaption = "Original occurrence in well ";
            //Create image caption
            sql = "SELECT well_name FROM " + db.DBTableName("WELLS") + " WHERE well_code IN (SELECT well_code FROM " + db.DBTableName("WELL_IDENT") + " WHERE well_id=" + wellID + ")";
            rs = stmt.executeQuery(db.modQuery(sql));
            // If no well name is found, the caption prefix stays without the well name and the
            // trailing "deleted." text.
            if (rs.next()) {
                newCaption = newCaption + rs.getString("well_name") + " deleted.";
            }
            // A LinkedHashMap keeps the image_id order from the query, so updates run in ascending
            // image ID order.
            HashMap<Integer, String> captions = new LinkedHashMap<>();
            //Get all image captions
            sql = "SELECT caption,image_id from " + db.DBTableName("SBIMAGE") + " WHERE image_id IN (SELECT image_id FROM "
                    + db.DBTableName("IMAGE_SETMBR") + " WHERE image_set_id=" + id + ") ORDER BY image_id";
            // The results are read into the map before any update so the open result set is not
            // disturbed by the update statements.
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String cap = newCaption + " " + rs.getString("caption");
                int j = rs.getInt("image_id");
                // Captions over 255 characters are cut to their first 254; captions of 255 or
                // fewer are kept whole.
                captions.put(j, cap.substring(0, (cap.length() > 255 ? 254 : cap.length())));
            }
            Iterator it = captions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                sql = "UPDATE " + db.DBTableName("SBIMAGE")
                        + " SET caption=?"
                        + " WHERE image_id=" + e.getKey();
                // The caption is bound as a parameter because it includes free text from the well
                // name and the old caption.
                try (PreparedStatement pstmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                    pstmt.setString(1, (String) e.getValue());
                    pstmt.executeUpdate();
                }
            }
        } else {
            ImageSet.delete(db, id);
        }
        stmt.close();
    }

    /**
     * Mark image for later deletion.
     *
     * @param i
     */
    public void removeImage(int i) {
        if (deletedImages == null) {
            deletedImages = new LinkedList<>();
        }
        deletedImages.add(images.get(i));
        images.remove(i);
    }

    /**
     * Returns true if image set has images marked for deletion.
     *
     * @return boolean
     */
    public boolean hasDeletedImages() {
        if (deletedImages != null && deletedImages.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Restore images marked as deleted.
     */
    public void restoreDeletedImages() {
        if (!hasDeletedImages()) {
            return;
        }
        // Restored images are appended at the end, not put back at their former positions.
        for (SBImage i : deletedImages) {
            images.add(i);
        }
        deletedImages = null;
    }

    /**
     * INSERT image set into database.
     *
     * @throws java.sql.SQLException
     * @throws util.SBException
     * @throws java.io.FileNotFoundException
     */
    public final void store() throws SQLException, SBException, FileNotFoundException, IOException {
        // A set that was never stored and has no images writes nothing; a stored set that has
        // become empty goes on and is deleted below.
        if (ID == 0 && images.size() == 0) {
            return;
        }

        if (!SBRestrictable.canWrite(db)) {
            throw new SBException("No permission to update image set");
        }
        String sql;
        if (db.isConnected()) {
            try (Statement stmt = db.getDatabase().createStatement()) {
                //Generate new ID if set is being inserted for the first time
                if (ID == 0) {
                    // An ID is assigned and its row inserted only on the first store; later stores
                    // keep the ID and rebuild the member rows instead.
                    ID = db.nextControl("image_set", "image_set_id");
                    sql = "INSERT INTO " + db.DBTableName("image_set") + " (image_set_id) VALUES (" + ID + ")";
                    stmt.executeUpdate(db.modQuery(sql));
                } else//Delete existing image setmbr entries for this image set
                {
                    // Member rows are dropped and reinserted so the stored sort order always
                    // matches the current list order, including removals and inserts.
                    sql = "DELETE FROM " + db.DBTableName("image_setmbr") + " WHERE image_set_id=" + ID;
                    stmt.executeUpdate(db.modQuery(sql));
                }
                //Insert associated image setmbr entries (links) and new images in the correct sort order
                Iterator it = images.iterator();
                // Sort positions are written 1-based and contiguous, e.g. three images get sort 1,
                // 2 and 3, whatever positions they had before.
                int sort = 1;
                int nrowsUpdated;
                while (it.hasNext()) {
                    SBImage image = (SBImage) it.next();
                    // An image ID of 0 means the image has no database row yet, so it is stored
                    // first to obtain the ID the member row needs.
                    if (image.getImageID() == 0) {
                        image.store(db.storeImage());
                    }
                    sql = "INSERT INTO " + db.DBTableName("image_setmbr") + " (image_set_id,image_id,sort) VALUES (" + ID + "," + image.getImageID() + "," + sort + ")";
                    nrowsUpdated = stmt.executeUpdate(db.modQuery(sql));
                    System.out.println("Number of image set rows updated: " + nrowsUpdated);
                    sort++;
                }
                if (hasDeletedImages()) {
                    for (SBImage delete : deletedImages) {
                        sql = "DELETE FROM " + db.DBTableName("sbimage") + " WHERE image_id=" + delete.getImageID();
                        stmt.executeUpdate(db.modQuery(sql));
                        // This clears the list inside the loop that iterates it; the loop ends
                        // after the first image because the enhanced for keeps its original
                        // iterator.
                        deletedImages = null;
                    }
                }
                // Once all images are removed, the whole set is deleted, including its tree links
                // and occurrence references.
                if (images.size() == 0) {
                    delete();
                }
            }
        }
    }

    /**
     * Return iterator for images.
     *
     * @return
     * @throws java.sql.SQLException
     */
    Iterator<SBImage> getIterator() throws SQLException {
        if (images == null) {
            load();
        }
        return images.iterator();
    }

    /**
     * INSERT image set into database.
     *
     * @throws java.sql.SQLException
     * @throws util.SBException
     * @throws java.io.FileNotFoundException
     */
    void update() throws SQLException, SBException, FileNotFoundException, IOException {
        System.out.println("In ImageSet update...");
        String sql;
        if (db.isConnected()) {
            Statement stmt = db.getDatabase().createStatement();
            //Delete existing image_setmbr entries
            sql = "DELETE FROM " + db.DBTableName("image_setmbr") + " WHERE image_set_id=" + ID;
            stmt.executeUpdate(db.modQuery(sql));
            //Insert associated image setmbr entries and images using correct sort order
            Iterator it = images.iterator();
            int sort = 1;
            while (it.hasNext()) {
                SBImage image = (SBImage) it.next();
                if (image.getImageID() == 0) {
                    image.store(db.storeImage());
                }
                sql = "INSERT INTO " + db.DBTableName("image_setmbr") + " (image_set_id,image_id,sort) VALUES (" + ID + "," + image.getImageID() + "," + sort + ")";
                stmt.executeUpdate(db.modQuery(sql));
                sort++;
            }
            if (deletedImages != null) {
                for (Iterator i = deletedImages.iterator(); i.hasNext();) {
                    SBImage image = (SBImage) i.next();
                    // Images never stored (ID 0) have no row to delete and are just dropped.
                    if (image.getImageID() > 0) {
                        db.deleteImage(image.getImageID());
                    }
                }
                deletedImages = null;
            }
        }
    }

    /**
     * Write XML element for image set. ImageSet image wrapper tags are only
     * written if optional boolean flag is set to true.
     *
     * @param out
     * @param ind
     * @param files
     * @param writeSetWrapper
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    void writeXML(BufferedWriter out, String ind, List<File> files, boolean writeSetWrapper) throws IOException, SQLException, SBException {
        if (images == null) {
            load();
        }
        File file;
        boolean imageWritten = false;
        String ind2 = SB.getXMLIndent(ind.length() + 3);
        Iterator<SBImage> it = images.iterator();
        while (it.hasNext()) {
            SBImage image = (SBImage) it.next();
            // Images with no link or no image data are skipped, so the wrapper is written only
            // around images that were actually output.
            if (image.link == null) {
                assert false;
                System.out.println("Linked image was null when attempting to write SBImage to XML file.");
            } else if (image.link.getImage() == null) {
                System.out.println("Image was missing when attempting to write SBImage to XML file.");
            } else {
                // The opening wrapper tag is deferred until the first written image, so a set with
                // nothing to write produces no empty ImageSet element.
                if (writeSetWrapper && !imageWritten) {
                    out.write(ind + "<ImageSet>\r\n");
                    imageWritten = true;
                }
                out.write(ind2 + "<Image>\r\n");
                file = image.link.writeXML(out, SB.getXMLIndent(ind2.length() + 3));
                // Files to be packaged alongside the XML are collected in the caller's list.
                if (file != null) {
                    files.add(file);
                }
                out.write(ind2 + "</Image>\r\n");
            }
        }
        if (writeSetWrapper && imageWritten) {
            out.write(ind + "</ImageSet>\r\n");
        }
    }

    /**
     * Clears image data held by each image; the list and its order stay unchanged.
     */
    public void clearImages() {
        if (images == null || images.isEmpty()) {
            return;
        }
        for (SBImage sbi : images) {
            sbi.clearImage();
        }
    }
}
