package model2_1;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jdom2.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import util.ImageUtils;
import util.SB;
import util.SBException;

// Class to hold an image for storage in an IssueSet
public class SBImage {
    SBdb sbdb;    
    private ImageIcon image = null;        // Full image (transient, but may be loaded)
    private ImageIcon imageThumb = null;   // Thumbnail image (transient, but retained if loaded)
    private ImageIcon sizedImage = null;   // Size Image (transient, but retained if loaded)
    private int imageID = 0;               // ID in db
    private int lastWidth = 0;
    private int lastHeight = 0;
    private String picPath;
    private String zipPath;
    private String caption;
    SBImage link = null;
    boolean isUnreferenced = false;
    
    SBImage(SBdb SB, int imageID) throws SQLException
    {
        this.sbdb = SB;
        this.imageID = imageID;
        loadDetails();
    }
    
    SBImage(SBdb SB, String picPath) throws SQLException
    {
        this.sbdb = SB;
        this.picPath = picPath;
        this.caption = picPath;
        // Marks this as a path-only placeholder, so load reads from picPath instead of the
        // database.
        this.isUnreferenced = true;
    }
    
    public SBImage(SBdb SB, File file, boolean create, boolean storeImageInDatabase) throws SBException, SQLException, FileNotFoundException, IOException
    {
        this.picPath = file.getPath();
        // The image is read from the file first, so store can write it from memory.
        this.image = ImageUtils.readImageIcon(picPath);
        this.sbdb = SB;
        // write it to the table
        if(create)
            store(storeImageInDatabase);
    }
    public SBImage(SBdb SB, Image image)
    {
        this.sbdb = SB;
        this.picPath = null;
        this.image = new ImageIcon(image);
    }
    
    public String getZipPath() {
        return zipPath;
    }
    
    // Construct SBImage from XML
    SBImage(SBdb db, Element xml, ZipFile zip) throws SBException
    { 
        String strg = xml.getChildTextNormalize(("ImageID"));
        if(strg==null)
            throw new SBException ("ID null in XML - invalid");
        // A non-numeric ImageID makes parseInt throw NumberFormatException.
        this.imageID = Integer.parseInt(strg);        
        this.sbdb = db;
         String fileName = xml.getChildTextNormalize("File");
         this.caption = xml.getChildTextNormalize("Caption");
         // The File element holds the entry name written by writeXML, and it is looked up in the
         // zip when the file is not present locally.
         picPath = fileName; 
         if (zip!=null)
             this.zipPath = zip.getName();
    }
    
    // Copy constructor - just image data and caption
    SBImage(SBdb SB, SBImage rhs) throws SQLException, SBException, IOException
    {
        this.sbdb = SB;
        this.caption = rhs.caption;
        this.zipPath = rhs.zipPath;
        this.picPath = rhs.picPath;
        this.image = rhs.image;
        
        // If connected to a db, store the rhs image there
        if(SB != null && SB.isConnected())
        {
            store(SB.storeImage());
            // The full image is released once it has been stored, and load fetches it back by ID
            // when needed.
            image = null;      // (avoid holding it as a local object if stored in db)
        }
        else
            link = rhs;   // Otherwise take on rhs data as a temporary link                
    }
    
    
    // Tools to display metadata
    void indent(int level)
    {
        // Each nesting level adds two spaces.
        for(int i=0; i<level; i++)
            System.out.print("  ");
    }
    void displayMetadata(Node node, int level)
    {
        indent(level);
        System.out.print("<" + node.getNodeName());
        NamedNodeMap map = node.getAttributes();
        if (map != null) 
        {
            int length = map.getLength();
            for (int i=0; i<length; i++) 
            {
                Node attr = map.item(i);
                System.out.print(" " + attr.getNodeName() +
                                   "=\"" + attr.getNodeValue() + "\"");
            }
        }

        // Nodes with children print an open and close tag pair, and leaf nodes print a
        // self-closing tag.
        Node child = node.getFirstChild();
        if (child != null) 
        {
            System.out.println(">");
            while (child != null) 
            {
                // recursive call
                displayMetadata(child, level+1);
                child = child.getNextSibling();
            }   
            indent(level);
            System.out.println("</" + node.getNodeName() + ">");
        } 
        else 
        {
            System.out.println("/>");
        }                    
    }
    
    
    // Delete from database
    void delete() throws SBException, SQLException
    {
        if (imageID==0)     // if is not stored in db error
            throw new SBException("Attempt to delete image with no ID");
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "DELETE FROM " 
                        + sbdb.DBTableName("SBIMAGE")
                        + " WHERE image_id=" + imageID;
        stmt.executeUpdate(sbdb.modQuery(sql));        
        stmt.close();
        // Resetting the ID means a second delete throws instead of issuing another DELETE.
        imageID=0;
    }
     
    public int getImageID() { return imageID;}
    
    public ImageIcon getImage() throws SQLException, SBException, IOException
    {
        load();
        return image;
    }
    
    public void clearImage() { image=null; }
    
    public String getCaption() throws SQLException, SBException   { return caption; }
    
    public ImageIcon getImage(int maxWidth, int maxHeight, boolean clearImage) throws SQLException, SBException, IOException
    {
        // The resized icon is cached against the last requested size and rebuilt only when the
        // width or height changes. Because lastWidth and lastHeight start at 0, a first request
        // for 0 by 0 skips loading and returns null.
        if(maxWidth!=lastWidth || lastHeight!=maxHeight)
        {
            load();
            if(image!=null)
            {
                sizedImage = ImageUtils.buildResizedImageIcon(image, maxWidth, maxHeight);
                lastWidth = maxWidth;
                lastHeight = maxHeight;
                if(clearImage)
                    clearImage();
            }
        }
        return sizedImage;
    }
    
    public ImageIcon getThumb(int maxSize) throws SQLException, SBException, IOException
    {
        if(imageThumb!=null)
            return imageThumb;
        load();
        if(image!=null)
        {
            Image i = image.getImage();
            int iWidth = i.getWidth(null);
            int iHeight = i.getHeight(null);
            Image resizedImage;
            // The longer side becomes maxSize and the other side keeps the aspect ratio, using
            // integer division. For example, 800x600 with maxSize 100 gives 100x75 (100*600/800),
            // and 600x800 gives 75x100.
            if(iWidth>iHeight)
                resizedImage = i.getScaledInstance(maxSize, maxSize*iHeight/iWidth, Image.SCALE_FAST);
            else
                resizedImage = i.getScaledInstance(maxSize*iWidth/iHeight, maxSize, Image.SCALE_FAST);
            imageThumb = new ImageIcon(resizedImage);
            // The full image is dropped once the thumbnail exists, so a later getImage reloads it
            // from the database or the path.
            clearImage();
        }
        return imageThumb;
    }
 
    public String getPath() { return picPath; }
    
     // Export image to disk in the given folder as sbugs_<id number>.jpg
     // The database pic_path is set to the exported file if requested, or if no pic_path exists
     void export(File folder, boolean updatePath) throws SQLException, SBException, FileNotFoundException, IOException
     {
         // Names follow sbugs_<id>.jpg. For example, ID 42 gives sbugs_42.jpg, the same as
         // getExportFileName and the import lookup.
         String exportPath = folder + File.separator + "sbugs_" + imageID + ".jpg";
         writeImage(new File(exportPath));
         
         // picPath is fetched first, so the test below reflects what is stored in the database.
         if(picPath==null)
             loadPicPathFromDb();
         
         if(updatePath||picPath==null)
         {
             String sql = 
                  "UPDATE " + sbdb.DBTableName("sbimage") + 
                  " SET pic_path=? " +
                  "WHERE image_id=" + imageID;
             PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));             
             pStmt.setString(1, exportPath);            
             pStmt.executeUpdate();
             // picPath is re-read so the in-memory value matches the stored path.
             loadPicPathFromDb();
         }         
     }
     
     // Uses same convention as named in export - this function reports the file name
     String getExportFileName()
     {
         return "sbugs_" + imageID + ".jpg";
     }
     
     // Export image to the given folder, only if its original file is missing
     // Will update database if file is exported
     void exportIfOriginalFileMissing(File folder) throws SQLException, SBException, FileNotFoundException, IOException
     {
        // Set image_data to null if original file exists, so the image is
         // loaded from the original file
         
        Statement stmt = sbdb.getDatabase().createStatement();
        // The database is consulted only when there is neither a path nor in-memory data.
        if(picPath==null && image==null)
            loadPicPathFromDb();                     
        
        boolean fileExists = false;
        if(picPath!=null)
        {
            File originalFile = new File(picPath);
            if(originalFile.exists())
                fileExists = true;
        }
        
        // If the original file is present, the row keeps its path and the copy of the data in the
        // database is cleared.
        if(fileExists)
        {
            String sql = 
                  "UPDATE " + sbdb.DBTableName("SBIMAGE") + 
                  " SET image_data=NULL" + 
                  " WHERE image_id=" + imageID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        else
        {
            // If the original is missing, the image is written to the export folder, the row
            // points at that file, and the data is cleared from the row.
            picPath = folder + File.separator + "sbugs_" + imageID + ".jpg";
            writeImage(new File(picPath));
            String sql = 
                  "UPDATE " + sbdb.DBTableName("sbimage") + 
                  " SET pic_path=?, image_data=NULL" +
                  " WHERE image_id=" + imageID;
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));             
            pStmt.setString(1, picPath);
            pStmt.executeUpdate();
        }
     }

    // Write the image to a named jpeg file
    public void writeImage(File jpeg) throws SQLException, SBException, IOException        
    {
        load();
        Image img = image.getImage();
        // A zero or negative size is only logged. Conversion and writing still go ahead.
        if(img.getWidth(null)<=0 
           ||
           img.getHeight(null)<=0)
            System.out.println("Failed to load/write image: " + image.getDescription() + " ImageID=" + imageID);
        BufferedImage bi = ImageUtils.convertImageToBufferedImage(image.getImage());
        ImageIO.write(bi, "jpg", jpeg);
        // The full image is released after writing, and the next access reloads it.
        image=null;
    }
    
    // Write the image to an output stream at the specified width/height
    public void writeImage(int width, int height, OutputStream jpeg) throws SQLException, SBException, IOException
    {   
        load();
        // Nothing is written when no image could be loaded. The stream is left empty.
        if(image==null) return;
        // This asks the sized getter to release the full image once the resized copy is built.
        ImageIcon icon = getImage(width, height, true);
        BufferedImage bi = ImageUtils.convertImageToBufferedImage(icon.getImage());
        if(!ImageIO.write(bi, "jpg", jpeg))
            throw new SBException("No image writer found in writeImage");
        image=null;
    }
    
    // Load image from database or path
    private void load() throws SQLException, SBException, IOException
    {
        // Loading needs at least one source: an in-memory image, a database ID, a linked image, or
        // an unreferenced path.
        if(image==null && imageID==0 && !isUnreferenced && link==null) // Cannot possibly work
            throw new SBException("image is null and imageID is zero in DBImage.load");
        if(image==null)     // Needs to be loaded
        {   
            // An unreferenced image has no database row and can only come from picPath or the zip.
            if(isUnreferenced)  // This is just a placeholder for an unsaved image
                loadFromPath();
            else // This may have a imageID set so check db (but there are also different ways to access images)
            {
                SBdb db;
                // Do we have a link to another image?
                if(link!=null)
                    db = link.sbdb;
                else
                {
                    // Load from the path if there is no usable database
                    db = sbdb;
                    if(picPath!=null && picPath.length()>0 && db==null || !db.isConnected())
                    {
                        loadFromPath();
                        return;    // nothing more we can do
                    }
                }
                Statement stmt = db.getDatabase().createStatement();
                String sql = 
                        "SELECT pic_path,image_data,caption FROM " + db.DBTableName("SBIMAGE") +
                        " WHERE image_id=" + (link!=null ? link.imageID : imageID);
                ResultSet rs = stmt.executeQuery(sql);
                // The image fields are overwritten for each matching row, so if image_id is not
                // unique the last row wins.
                while(rs.next()) 
                {   
                    // all databases have pic path, even when the image is in the db
                    picPath = rs.getString("pic_path");
                    caption = rs.getString("caption");

                    // The configured storage mode decides which source is tried first. The other
                    // source is the fallback, so images stored under either mode can still be
                    // found.
                    if(db.storeImage())
                    {
                        tryLoadImageFromResultSet(rs);
                        if(image==null)               // Maybe have to load from pic path?
                            tryLoadImageFromPicPath();
                    }
                    else    // db has picPaths
                    {
                        tryLoadImageFromPicPath();
                        if(image==null)     // Maybe its literally stored in db?
                            tryLoadImageFromResultSet(rs);                        
                    }       
                }
                stmt.close();           
            }
        }                    
    }
    
    private void tryLoadImageFromResultSet(ResultSet rs) throws SQLException, IOException
    {
        byte[] by = null;
        // For MSSQLSERVER the column is read as a binary stream, one byte at a time. A null stream
        // leaves the image unchanged.
        if(sbdb.dbType!=SBdb.DBType.MSSQLSERVER)  // Other databases return the bytes directly
            by = rs.getBytes("IMAGE_DATA");
        else
        {        
            // Open stream from MS server and build buffer
            InputStream ios = rs.getBinaryStream("IMAGE_DATA");
            int b;
            if(ios != null)
            {
                ByteArrayOutputStream bio = new ByteArrayOutputStream();
                while((b=ios.read()) >= 0)
                     bio.write(b);
                by = bio.toByteArray();
            }
        }
        if(by!=null)
            image = new ImageIcon(by);
    }
    
    private void tryLoadImageFromPicPath() throws IOException
    {
        if(picPath!=null && picPath.length()>0 && new File(picPath).exists())
            image = ImageUtils.readImageIcon(picPath);        
    }
    
    // Load the image by its picPath;
    // if it is relative to an external zip file, the image will be obtained from there.
    private void loadFromPath() throws SBException, IOException
    {
        if(picPath==null || picPath.isEmpty())
            throw new SBException("Trying to get unreferenced image with no picPath");
        
        File picFile = new File(picPath);  // Does the path exist locally?
        if(!picFile.exists())
        {
            // see if it is in a relative zip file
            if(zipPath!=null && zipPath.length()>0)
            {
                try
                {
                    ZipFile zip = new ZipFile(zipPath);
                    // Entries are looked up by the same relative path that was recorded as
                    // picPath.
                    ZipEntry entry = zip.getEntry(picPath);   // it should have the local path as "name" in the zip
                    if(entry==null)
                        throw new SBException("Can't find zip file entry for image: " + picPath);

                    // Extract the image to a temporary local file                    
                    InputStream fileIn = zip.getInputStream(entry);
                    // The temporary file name contains the image ID. The file is removed only when
                    // the JVM exits.
                    picFile = File.createTempFile("SBImage" + imageID + "-", ".jpg");
                    picFile.deleteOnExit();   // remove when exiting jvm
                    String tempPicPath = picFile.getPath();
                    FileOutputStream fos = new FileOutputStream(tempPicPath);
                    int nBytes;
                    byte bytes[] = new byte[32767];
                    // The loop stops when read returns -1 at end of stream. A zero-byte read also
                    // ends the loop.
                    while((nBytes = fileIn.read(bytes, 0, bytes.length))>0)
                        fos.write(bytes, 0, nBytes);
                    fos.close();
                    
                    // Now load it from the temporary local file
                    image = new ImageIcon(tempPicPath);   
                } catch (IOException ios) { 
                    // IO failures are rethrown as SBException, so callers see a single exception
                    // type for zip problems.
                    ios.printStackTrace();
                    throw new SBException ("IO Exception when reading image from zip file path: " + ios.toString());                    
                }
            }
        }
        else
            image = ImageUtils.readImageIcon(picPath);
    }
    
     // Only load the details (picPath and caption) for an existing image
     private void loadDetails() throws SQLException
     {
        // Without a connected database, picPath and caption are left as they were, which is null
        // for this constructor.
        if(sbdb==null || !sbdb.isConnected())
            return;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = 
                "SELECT pic_path,image_data,caption FROM " + sbdb.DBTableName("SBIMAGE") +
                " WHERE image_id=" + imageID;
        ResultSet rs = stmt.executeQuery(sql);
        while(rs.next()) 
        {   
            picPath = rs.getString("pic_path");
            caption = rs.getString("caption");          
        }        
        stmt.close();           
     }
     
     // Import image from picPath to database
     void importImage() throws SQLException, SBException, FileNotFoundException, IOException
     {    
         loadPicPathIfNeeded();
         // Rows without a path are skipped silently.
         if(picPath==null)
             return;   // nothing to import

         // See if the file still exists!
         File file = new File(picPath);
         if(!file.exists())
         {
             System.out.println("Cannot import image from file: " + picPath);
             return;
         }
         updateImageFromFile(picPath);
     }     

     // Import image from exported images directory
     // This directory needs to be passed as a param
     // Restores image into db data area from file called sbugs_<num>.jpg
     void importImageFromExportFolder(File exportFolder) throws SQLException, IOException
     {
         // This uses the same sbugs_<id>.jpg convention as export. A missing file leaves the row
         // unchanged.
         String exportPath = exportFolder + File.separator + "sbugs_" + imageID + ".jpg";
         if(new File(exportPath).exists())
             updateImageFromFile(exportPath);
     }
     
     private void updateImageFromFile(String imageFilePath) throws SQLException, IOException
     {
         String sql = 
              "UPDATE " + sbdb.DBTableName("sbimage") + 
              " SET image_data=? " +
              "WHERE image_id=" + imageID;
         PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
         FileInputStream fileIn = new FileInputStream(imageFilePath);
         // The length is cast to int, so the bound length is only correct for files under 2 GB.
         pStmt.setBinaryStream(1, fileIn, (int) new File(imageFilePath).length());
         pStmt.executeUpdate();
         pStmt.close(); fileIn.close();
         
     }
     
    // Write the image to the database or as a file on disk as requested
    final void store(boolean storeImageInDatabase) throws SQLException, SBException, IOException
    {
        // The ID is allocated before the insert runs, so imageID is already set even if a later
        // step throws.
        imageID = sbdb.nextControl("sbimage","image_id");
        
        String sql = "INSERT INTO " 
                    + sbdb.DBTableName("sbimage") 
                    + " (image_id,pic_path,caption";
        // The column list and the placeholder list must change together: three values normally,
        // and a fourth (image_data) only when storing in the database.
        if(storeImageInDatabase)
            sql = sql + ",image_data";
        sql = sql 
              + ") VALUES (?, ?, ?";
        if(storeImageInDatabase)
            sql = sql + ", ?";
        sql = sql + ")";
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        pStmt.setInt(1, imageID);
        pStmt.setString(2,picPath);
        pStmt.setString(3,caption);
        InputStream fileIn = null;
        ZipFile zip = null;
        System.out.println("zipPath: " + zipPath);
        System.out.println("picPath: " + picPath);
        if(zipPath!=null)
            zip = new ZipFile(zipPath);
        if(storeImageInDatabase)
        {
            int len = 0;
            if(image==null)  // Get image from zip file
            {
                if(zip != null)
                {
                    ZipEntry entry = zip.getEntry(picPath);  // it should have the local path as "name" in the zip
                    if(entry==null)
                        throw new SBException("Can't find zip file entry for image: " + picPath);
                    fileIn = zip.getInputStream(entry);
                    // ZipEntry.getSize returns -1 when the size is unknown, and that value is
                    // passed on as the stream length.
                    len = (int) entry.getSize();
                }
                else
                {
                    // Suspicious - do not save non-existent images
                    Logger.getLogger(SBImage.class.getName()).log(Level.WARNING, "Suspicous storing of image with no image data, trying to load data before proceeding.");
                    tryLoadImageFromPicPath();
                    if(image==null)
                    {
                        Logger.getLogger(SBImage.class.getName()).log(Level.WARNING, "No data found from Pic Path, trying to load from the database.");
                        load();
                        Logger.getLogger(SBImage.class.getName()).log(Level.WARNING, "No data found from database, aborting.");
                        throw new SBException("Can't find zip file entry for image: " + picPath);
                    }
                }
            }
            else    // Have image in memory
            {
                ByteArrayOutputStream bos = ImageUtils.buildByteStreamFromImage(image.getImage());
                len = bos.size();
                fileIn = new ByteArrayInputStream(bos.toByteArray());
            }
            // Parameter 4 exists only when image_data was added to the statement above.
            pStmt.setBinaryStream(4, fileIn, len);
        }
        else
        {
            if(zip!=null)
            {
                ZipEntry entry = zip.getEntry(picPath);  // it should have the local path as "name" in the zip
                if(entry==null)
                    throw new SBException("Can't find zip file entry for image: " + picPath);

                // Extract the image to a local file                    
                File localFile = resolveLocalFile(picPath);
                fileIn = zip.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(localFile);
                int nBytes;
                byte bytes[] = new byte[32767];
                while((nBytes = fileIn.read(bytes, 0, bytes.length))>0)
                    fos.write(bytes, 0, nBytes);
                fos.close();
            }
        }
        pStmt.executeUpdate();
        pStmt.close();
        // The input stream and the zip are closed only after executeUpdate, because the statement
        // reads the stream during the update.
        if(fileIn!=null)
            fileIn.close();
        if(zip!=null)
            zip.close();
        // This registers the image with the database object once the row has been inserted.
        sbdb.putImage(this);   // remember that the image has been saved to db
    }
    
    // Resolve a path for a file extracted from a zip, keeping it within the working folder
    private static File resolveLocalFile(String path) throws SBException, IOException
    {
        // Canonical files resolve ".." and symbolic links. Path.startsWith compares whole name
        // components, so "/work2/a.jpg" is not counted as inside "/work". An entry such as
        // "../x.jpg" is rejected.
        File baseDir = new File("").getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if(!target.toPath().startsWith(baseDir.toPath()))
            throw new SBException("Invalid image file path in zip: " + path);
        return target;
    }
    
    // Assign a caption to this image and store it in the database
    public void setCaption(String text) throws SQLException
    {
        // The database is written only when the caption actually changes. The in-memory caption is
        // updated even when there is no stored row or connection.
        if(caption==null || !caption.equals(text))
        {
            // An ID of 0 means the image is not stored, so only the field is updated.
            if(imageID > 0 && sbdb != null && sbdb.isConnected())
            {
                Statement stmt = sbdb.getDatabase().createStatement();
                String sql = "UPDATE " + sbdb.DBTableName("SBIMAGE")
                                + " SET caption=" + SB.DBString(text)
                                + " WHERE image_id=" + imageID;
                stmt.executeUpdate(sbdb.modQuery(sql));          
                stmt.close();
            }
            caption = text;
        }
    }
    
    // Generate the image as a temporary file and add the info needed by an IssueSet to a BufferedWriter
    // (the temporary file is returned so the caller can archive and delete it)
    File writeXML(BufferedWriter out, String ind) throws IOException, SQLException, SBException
    {
        // The elements written here (ImageID, File, Caption) are the ones the XML constructor
        // reads back.
        out.write(ind + "<ImageID>" + imageID + "</ImageID>\r\n");
        
        // Generate the image file and output its path name
        File tempFile = File.createTempFile("SBImage" + imageID + "-", ".jpg");
        System.out.println("Writing image to file: " + tempFile.getAbsolutePath());
        writeImage(tempFile);        
        // Only the temporary file's name is written, so it must match the name under which the
        // caller archives the file.
        out.write(ind + "<File>" + tempFile.getName() + "</File>\r\n");
        
        // Output caption
        if(caption!=null && caption.length()>0)
            out.write(ind + "<Caption>" + SB.getXMLstring(caption) + "</Caption>\r\n");
        return tempFile;
    }    

    void setUnstored()
    {
        // Clearing the ID makes the image count as not stored, so delete will throw and load needs
        // another source.
        imageID = 0;
    }
    
    private void loadPicPathIfNeeded() throws SQLException
    {
        // A known path or a loaded image makes the database lookup unnecessary.
        if(picPath==null && image==null)
            loadPicPathFromDb();                     
    }

    private void loadPicPathFromDb() throws SQLException
    {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = 
                "SELECT pic_path FROM " + sbdb.DBTableName("SBIMAGE") +
                " WHERE image_id=" + imageID;
        ResultSet rs = stmt.executeQuery(sql);
        if(rs.next()) 
        {   
            picPath = rs.getString("pic_path");
        }  
    }
}
