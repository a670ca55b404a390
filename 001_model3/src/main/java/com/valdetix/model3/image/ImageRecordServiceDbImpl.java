package com.valdetix.model3.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import model3.SBdb;
import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.StringUtils;

import util.SB;

/**
 * Database-backed implementation of {@link ImageRecordService} (the {@code IMAGE_SETMBR}/{@code SBIMAGE} tables).
 * Image sets and image records that have been read are cached.
 */
public class ImageRecordServiceDbImpl implements ImageRecordService
{
    /**
     * The connection also supplies table names, query rewriting, control-number allocation and
     * commit/rollback, so every statement here goes through it.
     */
    private final SBdb conn;

    public ImageRecordServiceDbImpl( SBdb conn )
    {
        this.conn = conn;
    }

    // cache of original image records
    private final Map<Integer, ImageRecordSet> imageSets = new HashMap<>();
    /**
     * Keyed by image ID; filled only by getImageRecord, and entries are dropped by
     * deleteImageRecord but not by set-level deletes or stores.
     */
    private final Map<Integer, ImageRecord> imageRecords = new HashMap<>();

    /**
     * Returns the image records making up the image set with the given ID (empty if none).
     */
    @Override
    public List<ImageRecord> getImageRecords( int imageSetID )
    {
        // A cached set is returned without a query, so changes made to the tables outside this
        // service are not seen until the entry is removed.
        ImageRecordSet imageRecordSet = imageSets.get( imageSetID );
        if( imageRecordSet == null )
        {
            List<ImageRecord> images = new LinkedList<>();
            // LEFT JOIN keeps a member row whose image record is missing; such a row yields a
            // record with null path and caption. Rows come back in sort order.
            String sql = "SELECT m.image_id,m.sort,i.pic_path,i.caption FROM " + conn.DBTableName( "IMAGE_SETMBR" ) + " m "
                    + " LEFT JOIN " + conn.DBTableName( "SBIMAGE" ) + " i on m.image_id=i.image_id "
                    + "WHERE m.image_set_id=" + imageSetID + " ORDER BY sort";
            try( Statement stmt = conn.getDatabase().createStatement() )
            {
                ResultSet rs = stmt.executeQuery( conn.modQuery( sql ) );
                while( rs.next() )
                {
                    int imageID = rs.getInt( "image_id" );
                    String path = rs.getString( "pic_path" );
                    String caption = rs.getString( "caption" );
                    ImageRecord r = new ImageRecord( imageID, caption, path );
                    images.add( r );
                }
            }
            catch( SQLException e )
            {
                throw SuppressedSQLException.withoutRollback( e );
            }
            // An ID with no members is cached too, as an empty set, so later calls for it do not
            // query again.
            imageRecordSet = new ImageRecordSet( imageSetID, images );
            imageSets.put( imageSetID, imageRecordSet );
        }
        return imageRecordSet.getImageRecords();

    }

    /**
     * Returns the image record with the given ID, or {@code null} if none exists.
     */
    public ImageRecord getImageRecord( int imageID )
    {

        // A missing record is not cached, so repeated lookups of an absent ID query each time.
        ImageRecord imageRecord = imageRecords.get( imageID );
        if( imageRecord == null )
        {
            String sql = "SELECT pic_path,caption FROM " + conn.DBTableName( "SBIMAGE" ) + " WHERE image_id=" + imageID;
            try( Statement stmt = conn.getDatabase().createStatement() )
            {
                ResultSet rs = stmt.executeQuery( conn.modQuery( sql ) );
                if( rs.next() )
                {
                    String path = rs.getString( "pic_path" );
                    String caption = rs.getString( "caption" );
                    imageRecord = new ImageRecord( imageID, caption, path );
                    imageRecords.put( imageID, imageRecord );
                }
            }
            catch( SQLException e )
            {
                throw SuppressedSQLException.withoutRollback( e );
            }
        }
        return imageRecord;
    }

    /**
     * Deletes the image set and its member image records.
     */
    @Override
    public void deleteImageRecords( int imageSetID )
    {
        // IDs of zero or below are treated as "no set" and nothing is deleted.
        if( imageSetID <= 0 )
        {
            return;
        }
        // Members are read before the membership rows are deleted, since afterwards the set no
        // longer lists them.
        List<ImageRecord> imageRecords = getImageRecords( imageSetID );
        try( Statement stmt = conn.getDatabase().createStatement() )
        {
            String sql = "DELETE FROM " + conn.DBTableName( "image_setmbr" ) + " WHERE image_set_id=" + imageSetID;
            stmt.executeUpdate( conn.modQuery( sql ) );

            // an empty IN list is not valid SQL
            if( !imageRecords.isEmpty() )
            {
                // Builds a list such as "(12,15,20)" from the member IDs.
                String inClause = "(" + StringUtils.join( imageRecords.stream()
                        .map( imageRecord -> "" + imageRecord.imageID() ).toList(), "," ) + ")";
                sql = "DELETE FROM " + conn.DBTableName( "SBIMAGE" ) + " WHERE image_id IN " + inClause;
                stmt.executeUpdate( conn.modQuery( sql ) );
            }

            // Dependent rows are cleared and occurrence references set to null before the image
            // set row itself is removed, all within one commit.
            sql = "DELETE FROM " + conn.DBTableName( "tximage" ) + " WHERE image_set_id=" + imageSetID;
            stmt.executeUpdate( conn.modQuery( sql ) );

            sql = "UPDATE " + conn.DBTableName( "taxonocc" ) + " SET image_set_id=null WHERE image_set_id=" + imageSetID;
            stmt.executeUpdate( conn.modQuery( sql ) );

            sql = "DELETE FROM " + conn.DBTableName( "image_set" ) + " WHERE image_set_id=" + imageSetID;
            stmt.executeUpdate( conn.modQuery( sql ) );

            conn.commit();
        }
        catch( SQLException e )
        {
            // On failure the whole deletion is rolled back and the cache entry is kept.
            throw SuppressedSQLException.withRollback( "Error deleting image set", e, conn );
        }
        // Only the set cache is cleared; individual entries in imageRecords for the member IDs
        // stay cached.
        imageSets.remove( imageSetID );
    }

    /**
     * Deletes a single image record.
     */
    @Override
    public void deleteImageRecord( int imageID )
    {
        if( imageID <= 0 )
        {
            return;
        }
        try( Statement stmt = conn.getDatabase().createStatement() )
        {
            String sql = "DELETE FROM " + conn.DBTableName( "SBIMAGE" ) + " WHERE image_id=" + imageID;
            stmt.executeUpdate( conn.modQuery( sql ) );

            conn.commit();
        }
        catch( SQLException e )
        {
            // Every change since the last commit on this connection is rolled back on failure.
            throw SuppressedSQLException.withRollback( "Error deleting image set", e, conn );
        }
        imageRecords.remove( imageID );
    }

    /**
     * Updates the caption for the given image record.
     * Note that it is the responsibility of the caller to enforce any limit on the length of the caption.
     * Also, extraneous whitespace should be stripped before calling this method.
     *
     * @param imageSetID The ID for the image set. Must be non-zero.
     * @param imageID    The ID of the image record to be updated. The database is only updated if it is positive.
     * @param newCaption The new caption.
     */
    public void updateCaption( int imageSetID, int imageID, String newCaption )
    {
        // Throws NoSuchElementException if the image is not a member of the set.
        List<ImageRecord> imageRecords = getImageRecords( imageSetID );
        ImageRecord imageRecord = imageRecords.stream().filter( ir -> ir.imageID() == imageID ).findFirst().orElseThrow();
        if( !Objects.equals(imageRecord.caption(), newCaption ) )
        {
            // A record with an ID of zero or below exists only in the cache, so only the cached
            // caption changes.
            if( imageID > 0 )
            {
                // update the caption in the database
                try( Statement stmt = conn.getDatabase().createStatement() )
                {
                    String sql = "UPDATE " + conn.DBTableName( "SBIMAGE" ) + " SET caption=" + SB.DBString( newCaption ) + " WHERE image_id=" + imageID;
                    stmt.executeUpdate( conn.modQuery( sql ) );

                    conn.commit();
                }
                catch( SQLException e )
                {
                    throw SuppressedSQLException.withRollback( "Error updating image caption", e, conn );
                }
            }

            // update the caption in the cached record
            ImageRecord newRecord = new ImageRecord( imageID, newCaption, imageRecord.picPath() );
            // Replaces the element in place so the set keeps its sort order.
            imageRecords.set( imageRecords.indexOf( imageRecord ), newRecord );

            // update the cached image set
            imageSets.get( imageSetID ).setImageRecords( imageRecords );
        }
    }

    /**
     * Save an image set and its member image records. Note that the image set ID (and the image record IDs) may
     * be allocated from a control file.
     */
    @Override
    public int storeImageSet( int imageSetID, List<ImageRecord> imageRecords, ImageLoader imageSource )
    {
        // don't save a NEW image set with no image records
        if( imageSetID == 0 && imageRecords.isEmpty() )
        {
            // Returns 0, meaning no set was created.
            return imageSetID;
        }

        // the original image records (where applicable)
        List<ImageRecord> original = null;
        try( Statement stmt = conn.getDatabase().createStatement() )
        {
            String sql;
            if( imageSetID == 0 )
            {
                // The new ID comes from the control table before the set row is inserted, so
                // membership rows can reference it.
                imageSetID = conn.nextControl( "image_set", "image_set_id" );
                String sql1 = "INSERT INTO " + conn.DBTableName( "image_set" ) + " (image_set_id) VALUES (" + imageSetID + ")";
                stmt.executeUpdate( conn.modQuery( sql1 ) );
            }
            else
            {
                // existing record, remove all member image records (we'll add a new set of records below)
                original = getImageRecords( imageSetID );

                // Membership is rebuilt from scratch; image records themselves are kept unless
                // they drop out of the set below.
                sql = "DELETE FROM " + conn.DBTableName( "image_setmbr" ) + " WHERE image_set_id=" + imageSetID;
                stmt.executeUpdate( conn.modQuery( sql ) );
            }

            // store the (new) set of image records
            Iterator<ImageRecord> it = imageRecords.iterator();
            List<ImageRecord> storedImages = new LinkedList<>();

            while( it.hasNext() )
            {
                ImageRecord imageRecord = it.next();

                // Records with an ID below 1 are inserted as new images and receive a fresh ID;
                // existing IDs are linked as they are.
                if( imageRecord.imageID() < 1 )
                {
                    // store the new image record
                    imageRecord = storeImage( imageRecord, imageSource );
                }

                // ..and associate it with the image set
                int sort = storedImages.size() + 1;
                sql = "INSERT INTO " + conn.DBTableName( "image_setmbr" ) + " (image_set_id,image_id,sort) VALUES (" +
                        imageSetID + "," + imageRecord.imageID() + "," + sort + ")";
                stmt.executeUpdate( conn.modQuery( sql ) );

                storedImages.add( imageRecord );
            }
            if( original != null )
            {
                // delete any images that have been removed
                Set<Integer> newIDs = imageRecords.stream().map( ir -> ir.imageID() ).collect( Collectors.toSet() );
                // Compares against the IDs passed in, so a newly inserted record (ID 0 in the
                // input) never matches an original ID.
                List<Integer> deletedRecords = original.stream().map( ImageRecord::imageID ).filter( id -> !newIDs.contains( id ) ).toList();
                for( int deletedImageID : deletedRecords )
                {
                    sql = "DELETE FROM " + conn.DBTableName( "sbimage" ) + " WHERE image_id=" + deletedImageID;
                    stmt.executeUpdate( conn.modQuery( sql ) );
                }
                // and cache these images for later
                imageSets.put(imageSetID, new ImageRecordSet(imageSetID, storedImages));
            }
            conn.commit();
        }
        catch( java.sql.SQLException ex )
        {
            throw SuppressedSQLException.withRollback( "Error storing image set", ex, conn );
        }
        catch( java.io.IOException ioe )
        {
            // File errors while writing image data roll back pending changes and are rethrown unchecked.
            try
            {
                conn.getDatabase().rollback();
            }
            catch( SQLException e )
            {
                ioe.addSuppressed( e );
            }
            throw new RuntimeException( ioe );
        }
        return imageSetID;
    }

    /**
     * Functionality of storeImageRecord could be moved into storeImageSet, but is kept separate.
     * @param imageRecord add record or replace existing record
     * @param imageSource source of the image data
     * @return the ID of the stored image record
     */
    @Override
    public int storeImageRecord(  ImageRecord imageRecord, ImageLoader imageSource )
    {
        // image record not re-used so delete existing
        if(imageRecord.imageID() > 0 )  {
            // The old record is deleted and committed before the new one is inserted, so a failure
            // below leaves the image removed.
            deleteImageRecord( imageRecord.imageID() );
        }

        try {
            ImageRecord storedIr = storeImage( imageRecord, imageSource );
            return storedIr.imageID(); // return the first (and only image ID)
        } catch( java.sql.SQLException ex ) {
            throw SuppressedSQLException.withRollback( "Error storing image set", ex, conn );
        } catch( java.io.IOException ioe ) {
            throw new RuntimeException( ioe );
        }
    }

    /**
     * Does not commit; callers commit after all inserts succeed.
     */
    private ImageRecord storeImage( ImageRecord ir, ImageLoader imageSource ) throws SQLException, IOException {
        String sql = "INSERT INTO " + conn.DBTableName( "sbimage" ) + " (image_id,pic_path,caption" +
                (conn.storeImage() ? ",image_data" : "") +
                ")" +
                " VALUES (?,?,?" +
                (conn.storeImage() ? ",?" : "") +
                ")";
        PreparedStatement pStmt = conn.getDatabase().prepareStatement( conn.modQuery( sql ) );
        // The record always gets a newly allocated ID, whatever ID the given record carries.
        int imageID = conn.nextControl( "sbimage", "image_id" );

        pStmt.setInt( 1, imageID );
        String picPath;
        if( !conn.storeImage() )
        {
            String imageFolder = conn.getImageFolder();
            if( imageFolder != null && !imageFolder.isEmpty() && !imageFolder.endsWith( File.separator ) )
            {
                imageFolder += File.separator;
            }
            // A path that already holds a separator is stored as given; a bare file name is
            // prefixed with the image folder, e.g. "a.jpg" becomes "<folder>/a.jpg".
            picPath = ir.picPath().contains( File.separator ) ? ir.picPath() : imageFolder + ir.picPath();
            pStmt.setString( 2, picPath );
        }
        else
        {
            picPath = null;
            pStmt.setNull( 2, java.sql.Types.NULL );
        }
        pStmt.setString( 3, ir.caption() );
        // and image data
        ImageLoader.ImageInputStream im = imageSource.getImageInputStream( ir );
        if( conn.storeImage() )
        {
            // In database mode the stored path is null and the stream length from the loader is
            // used for the blob.
            pStmt.setBinaryStream( 4, im.inputStream(), im.len() );
        }
        else if( imageSource.isTransientSource() )
        {
            // prefix the image folder when the path has no directory part
            String fosPath = "";
            if( !picPath.contains( File.separator ) )
            {
                fosPath = conn.getImageFolder();
            }
            fosPath += picPath;
            FileOutputStream fos = new FileOutputStream( fosPath );
            // Copies in 32767-byte chunks until read returns 0 or -1.
            byte[] bytes = new byte[32767];
            int nBytes;
            while( ( nBytes = im.inputStream().read( bytes, 0, bytes.length ) ) > 0 )
            {
                fos.write( bytes, 0, nBytes );
            }
            fos.close();
        }
        pStmt.executeUpdate();
        pStmt.close();
        if( im.inputStream()!=null )
        {
            im.inputStream().close();
        }

        // The returned record carries the new ID, which callers use for membership rows.
        return new ImageRecord( imageID, ir.caption(), picPath );
    }

    // count of image records whose image data is (or is not) stored in the database
    public int getImageCount( boolean whereImagesAreStoredInDatabase ) throws SQLException
    {
        try( Statement stmt = conn.getDatabase().createStatement() )
        {
            String sql = "SELECT count(image_id) as nitems FROM " + conn.DBTableName( "SBIMAGE" ) + " WHERE image_data IS ";
            if( whereImagesAreStoredInDatabase )
            {
                sql += "NOT ";
            }
            // Produces "IS NOT NULL" when counting images held in the database, "IS NULL"
            // otherwise.
            sql = sql + " NULL";
            ResultSet rs = stmt.executeQuery( conn.modQuery( sql ) );
            int nItems = 0;
            if( rs.next() )
            {
                nItems = rs.getInt( "nitems" );
            }
            return nItems;
        }
    }

    // writes images stored in the database to files, optionally switching the records to the file path
    public void exportImages( File destinationDir, boolean updatePath, ImageLoader imageLoader ) throws SQLException, IOException
    {
        List<ImageRecord> imageRecords = new ArrayList<>();
        try( Statement stmt = conn.getDatabase().createStatement() )
        {
            String sql = "SELECT image_id,pic_path,caption FROM " + conn.DBTableName( "SBIMAGE" ) + " WHERE image_data IS NOT NULL";
            ResultSet rs = stmt.executeQuery( conn.modQuery( sql ) );
            while( rs.next() )
            {
                int imageID = rs.getInt( "image_id" );
                String picPath = rs.getString( "pic_path" );
                String caption = rs.getString( "caption" );
                imageRecords.add( new ImageRecord( imageID, caption, picPath ) );
            }
        }
        if( imageRecords.isEmpty() )
        {
            return;
        }
        String sql = "UPDATE " + conn.DBTableName( "SBIMAGE" ) + " SET pic_path=?,image_data=NULL WHERE image_id=?";
        try( PreparedStatement pStmt = conn.getDatabase().prepareStatement( conn.modQuery( sql ) ) )
        {
            for( ImageRecord imageRecord : imageRecords )
            {
                // Exported files are named by image ID, e.g. ID 42 gives "sbugs_42.jpg" in the
                // destination directory; importImages looks for the same name.
                String exportPath = destinationDir + File.separator + "sbugs_" + imageRecord.imageID() + ".jpg";
                Image image = imageLoader.getImage( imageRecord );
                BufferedImage bi = ImageUtils.convertImageToBufferedImage( image );

                // Images that cannot be read or have zero size are skipped and keep their database
                // data.
                if( bi != null && bi.getWidth( null ) > 0 && bi.getHeight( null ) > 0 )
                {
                    if( ImageIO.write( bi, "jpg", new File( exportPath ) ) && updatePath )
                    {
                        pStmt.setString( 1, exportPath );
                        pStmt.setInt( 2, imageRecord.imageID() );
                        pStmt.executeUpdate();
                    }
                }
            }
        }
        conn.commit();
        // Set caches are cleared because stored paths may have changed.
        imageSets.clear();
    }

    // loads image files into the database for records whose image data is not stored there
    public void importImages( File imageFolder ) throws SQLException, IOException
    {
        List<ImageRecord> imageRecords = new ArrayList<>();
        try( Statement stmt = conn.getDatabase().createStatement() )
        {
            String sql = "SELECT image_id,pic_path,caption FROM " + conn.DBTableName( "SBIMAGE" ) + " WHERE image_data IS NULL";
            ResultSet rs = stmt.executeQuery( conn.modQuery( sql ) );
            while( rs.next() )
            {
                int imageID = rs.getInt( "image_id" );
                String picPath = rs.getString( "pic_path" );
                String caption = rs.getString( "caption" );
                imageRecords.add( new ImageRecord( imageID, caption, picPath ) );
            }
        }
        if( imageRecords.isEmpty() )
        {
            return;
        }
        String sql = "UPDATE " + conn.DBTableName( "SBIMAGE" ) + " SET image_data=? WHERE image_id=?";
        try( PreparedStatement pStmt = conn.getDatabase().prepareStatement( conn.modQuery( sql ) ) )
        {
            for( ImageRecord imageRecord : imageRecords )
            {
                File sourceFile = null;
                if( imageFolder != null )
                {
                    // look for source file from exported image folder
                    String picPath = imageFolder + File.separator + "sbugs_" + imageRecord.imageID() + ".jpg";
                    File imageFolderFile = new File( picPath );
                    if( imageFolderFile.exists() )
                    {
                        sourceFile = imageFolderFile;
                    }
                }
                if( sourceFile == null && !StringUtils.isBlank( imageRecord.picPath() ) )
                {
                    // look for source file at the original path
                    File picPathFile = new File( imageRecord.picPath() );
                    if( picPathFile.exists() )
                    {
                        sourceFile = picPathFile;
                    }
                }

                if( sourceFile != null )
                {
                    // sourceFile can now be imported
                    try( FileInputStream fileIn = new FileInputStream( sourceFile ) )
                    {
                        // The length is cast to int, so files of 2 GB or more do not fit.
                        pStmt.setBinaryStream( 1, fileIn, (int) sourceFile.length() );

                        pStmt.setInt( 2, imageRecord.imageID() );
                        pStmt.executeUpdate();
                    }
                }
                else
                {
                    // Records with no file found are left without image data and only logged.
                    Logger.getLogger(ImageRecordServiceDbImpl.class.getName()).log(Level.WARNING, "No source file for image: " + imageRecord.toString());
                }
            }
        }
        conn.commit();
    }
}
