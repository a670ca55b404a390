/*
 * Checks where images are kept and how they move between places: as database records or as file
 * paths. Image sets can be exported to a folder and imported back, core images can be read from a
 * zip, taxa carry image sets of four kinds, and an occurrence's image set can be deleted and then
 * restored. setStoreImage and setImageFolder on SBdb decide whether new images go into the
 * database or are written to a folder. The images are small files of one colour written with
 * ImageIO. They are checked by size and by the colour at their centre, so the loss from JPEG
 * compression still passes.
 */
package model3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.valdetix.model3.image.EditableImageSet;
import com.valdetix.model3.image.ImageLoader;
import com.valdetix.model3.image.ImageLoaderDbImpl;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.ImageRecordServiceDbImpl;
import com.valdetix.model3.image.ImageUtils;
import com.valdetix.model3.image.OccurrenceImage;
import com.valdetix.model3.image.OccurrenceImageDelete;
import com.valdetix.model3.image.PicPathImageLoader;
import com.valdetix.model3.image.TaxonImageServiceDbImpl;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.image.ZipFileImageLoader;
import com.valdetix.model3.well.analysis.Situation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Taxon, occurrence and core images in the database or in files, exported and imported. */
class ImagesJobTest {

    /**
     * JUnit gives each test a new directory, so the databases, image folders and zip files do not
     * carry over between tests.
     */
    @TempDir
    Path dir;

    /** A small one-colour image file written with javax.imageio ("png" or "jpg"). */
    static File image(Path dir, String name, String format, Color colour, int w, int h) throws Exception {
        // TYPE_INT_RGB has no alpha channel, which lets the same image be written as JPEG as well
        // as PNG.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.dispose();
        File f = dir.resolve(name).toFile();
        // ImageIO.write returns false when it has no writer for the format name, so a wrong name
        // fails here and not later.
        assertTrue(ImageIO.write(bi, format, f));
        return f;
    }

    /** The image has the size and (within JPEG loss) the colour. */
    static void assertImage(Color colour, int w, int h, Image image) {
        BufferedImage bi = ImageUtils.convertImageToBufferedImage(image);
        assertNotNull(bi);
        assertEquals(w, bi.getWidth());
        assertEquals(h, bi.getHeight());
        // Only the centre pixel is read; a difference below 30 in each channel allows for JPEG
        // loss, so a blue read back as (0, 0, 246) still matches Color.BLUE.
        Color c = new Color(bi.getRGB(w / 2, h / 2));
        assertTrue(Math.abs(c.getRed() - colour.getRed()) < 30 && Math.abs(c.getGreen() - colour.getGreen()) < 30
                && Math.abs(c.getBlue() - colour.getBlue()) < 30, c.toString());
    }

    @Test
    void storedInDatabaseExportedToFolderAndImportedBack() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        File red = image(dir, "red.png", "png", Color.RED, 8, 6);
        File blue = image(dir, "blue.jpg", "jpg", Color.BLUE, 10, 5);
        ImageRecordServiceDbImpl irs = (ImageRecordServiceDbImpl) db.getImageRecordService();

        EditableImageSet edit = new EditableImageSet(db.getImageLoader());
        edit.addImageFromFile(red);
        // Index 0 puts blue before red, so setCaption(0, ...) names blue and the records come back
        // as blue, then red.
        edit.addImageFromFile(0, blue);
        edit.setCaption(0, "blue one");
        int setID = irs.storeImageSet(0, edit.getImageRecords(), edit);
        List<ImageRecord> recs = irs.getImageRecords(setID);
        assertEquals(List.of("blue one", ""), recs.stream().map(ImageRecord::caption).toList());
        assertTrue(recs.stream().allMatch(r -> r.imageID() > 0 && r.picPath() == null));
        ImageLoader dbLoader = new ImageLoaderDbImpl(db);
        assertImage(Color.BLUE, 10, 5, dbLoader.getImage(recs.get(0)));
        assertImage(Color.RED, 8, 6, dbLoader.getImage(recs.get(1)));
        // true counts images held in the database and false counts those held as files; export
        // moves the 2 from one count to the other.
        assertEquals(2, irs.getImageCount(true));
        assertEquals(0, irs.getImageCount(false));

        // export: one sbugs_<id>.jpg per image, the records then point at the files
        File out = Files.createDirectory(dir.resolve("out")).toFile();
        // Each image is written to out as sbugs_<imageID>.jpg, and its record is repointed at that
        // path.
        irs.exportImages(out, true, dbLoader);
        assertEquals(0, irs.getImageCount(true));
        assertEquals(2, irs.getImageCount(false));
        recs = irs.getImageRecords(setID);
        File blueOut = new File(out, "sbugs_" + recs.get(0).imageID() + ".jpg");
        assertEquals(blueOut.getPath(), recs.get(0).picPath());
        assertImage(Color.BLUE, 10, 5, new PicPathImageLoader().getImage(recs.get(0)));
        // The database loader still returns the image once the record points at a file.
        assertImage(Color.BLUE, 10, 5, dbLoader.getImage(recs.get(0)));

        // import: the files go back into the database, which then serves them without the files
        irs.importImages(out);
        // Importing brings the database count back to 2; the files are deleted next to show the
        // database no longer needs them.
        assertEquals(2, irs.getImageCount(true));
        for (File f : out.listFiles()) {
            assertTrue(f.delete());
        }
        // PicPathImageLoader gives null for a missing file, where ZipFileImageLoader throws for a
        // missing entry.
        assertNull(new PicPathImageLoader().getImage(recs.get(0)));
        assertImage(Color.BLUE, 10, 5, dbLoader.getImage(recs.get(0)));

        // Deleting the set's records clears the database count even after a caption change.
        irs.updateCaption(setID, recs.get(1).imageID(), "red one");
        irs.deleteImageRecords(setID);
        assertEquals(0, irs.getImageCount(true));
        assertTrue(irs.getImageRecords(setID).isEmpty());
        db.close();
    }

    @Test
    void coreImagesFromZipAndFilesCopiedIntoImageFolder() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        File core = image(dir, "core.jpg", "jpg", Color.GREEN, 12, 4);
        File zip = dir.resolve("cores.zip").toFile();
        // Both entries hold the same JPEG bytes, so either one checks as the same green 12 x 4
        // image.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("core1.jpg"));
            z.write(Files.readAllBytes(core.toPath()));
            z.closeEntry();
            z.putNextEntry(new ZipEntry("core2.jpg"));
            z.write(Files.readAllBytes(core.toPath()));
            z.closeEntry();
        }
        ZipFileImageLoader zipLoader = new ZipFileImageLoader(zip.getPath());
        // The ImageRecord fields are image ID, caption and picPath; for the zip loader, picPath
        // names an entry in the archive.
        assertImage(Color.GREEN, 12, 4, zipLoader.getImage(new ImageRecord(0, "", "core1.jpg")));
        assertThrows(IllegalStateException.class, () -> zipLoader.getImage(new ImageRecord(0, "", "none.jpg")));

        // a core image stored in the database, read back after a new login
        Well w = SamplesJobTest.well(db, "W-CORE");
        // The result is unused; the list is fetched before addCoreImage, as InterpJobTest calls
        // getSamples before addSample.
        w.getCoreImages();
        EditableImageSet set = new EditableImageSet(zipLoader);
        set.addImageRecord(new ImageRecord(0, "core 1", "core1.jpg"));
        // The core image spans depths 100 to 105; its set is read through the zip loader and, with
        // the default settings, stored in the database.
        CoreImage ci = w.addCoreImage(100, 105, set);
        db.commit();
        // A second connection opens while db is still open, so it sees only what was committed.
        SBdb db2 = TestDb.connect(dir, false);
        db2.login(TestDb.ADMIN, TestDb.PASSWORD);
        List<CoreImage> cores = db2.getWell(w.getWellID()).getCoreImages();
        assertEquals(1, cores.size());
        assertEquals(105.0, cores.get(0).getBaseDepth());
        ImageRecord rec = ((ImageRecordServiceDbImpl) db2.getImageRecordService()).getImageRecord(ci.getImageID());
        assertEquals("core 1", rec.caption());
        assertImage(Color.GREEN, 12, 4, db2.getImageLoader().getImage(rec));
        db2.close();

        // images kept as files: a zip entry is copied into the image folder, a file is kept where it is
        File folder = Files.createDirectory(dir.resolve("images")).toFile();
        // From here on, new images are written as files into folder and are not stored in the
        // database.
        db.setStoreImage(false);
        db.setImageFolder(folder.getPath());
        ImageRecordServiceDbImpl irs = (ImageRecordServiceDbImpl) db.getImageRecordService();
        int setID = irs.storeImageSet(0, List.of(new ImageRecord(0, "zipped", "core1.jpg")), zipLoader);
        File copied = new File(folder, "core1.jpg");
        assertTrue(copied.exists());
        assertEquals(copied.getPath(), irs.getImageRecords(setID).get(0).picPath());
        // Only the copied file counts; the core image stored earlier is in the database.
        assertEquals(1, irs.getImageCount(false));

        // a zip image added to the stored set: the set lists both files in the folder
        List<ImageRecord> recs = new java.util.ArrayList<>(irs.getImageRecords(setID));
        // Sending the stored set again with a third record added copies only core2.jpg. The first
        // record already points at a file in the folder, and that file is kept where it is.
        recs.add(new ImageRecord(0, "second", "core2.jpg"));
        irs.storeImageSet(setID, recs, zipLoader);
        recs = irs.getImageRecords(setID);
        File copied2 = new File(folder, "core2.jpg");
        assertEquals(List.of(copied.getPath(), copied2.getPath()), recs.stream().map(ImageRecord::picPath).toList());
        assertImage(Color.GREEN, 12, 4, db.getImageLoader().getImage(recs.get(1)));

        // Deleting the core image and committing also removes its image record.
        w.deleteCoreImage(w.getCoreImages().get(0));
        db.commit();
        assertNull(irs.getImageRecord(ci.getImageID()));
        db.close();
    }

    @Test
    void taxonTypeOccurrenceAndSlideImagesAndOccurrenceDeleteRestore() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // Image files go to the folder, which is also where an unreferenced file named after the
        // taxon is placed later.
        db.setStoreImage(false);
        File folder = Files.createDirectory(dir.resolve("images")).toFile();
        db.setImageFolder(folder.getPath());
        Taxon t = SamplesJobTest.taxon(db, "Globigerina bulloides");
        int spec = t.getSpecID();
        ImageRecordServiceDbImpl irs = (ImageRecordServiceDbImpl) db.getImageRecordService();
        TaxonImageServiceDbImpl tis = (TaxonImageServiceDbImpl) db.getTaxonImageService();

        EditableImageSet edit = new EditableImageSet(db.getImageLoader());
        edit.addImageFromFile(image(dir, "type.png", "png", Color.RED, 4, 4));
        int typeSet = irs.storeImageSet(0, edit.getImageRecords(), edit);
        // The set is added with its type flag false, so the type set ID is 0, which means the
        // taxon has none.
        tis.addTaxonImageSet(spec, new TaxonImageSet(typeSet, spec, false));
        assertEquals(0, tis.getTypeImageSetID(spec));
        assertFalse(tis.hasTypeImage(spec));
        // The set becomes the type set; a new service instance also reports it, so the flag is not
        // held only in tis.
        tis.setTaxonImageSetType(spec, tis.getImages(spec).get(0), true);
        assertEquals(typeSet, tis.getTypeImageSetID(spec));
        assertTrue(new TaxonImageServiceDbImpl(db).hasTypeImage(spec));
        assertEquals(List.of(t), db.getTaxaWithImages());

        // an occurrence image set, a slide image and an unreferenced file named after the taxon
        Well w = SamplesJobTest.well(db, "W-1");
        AnalystHeader hdr = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        Sample s = w.addSample(1000.0, null, "DC", "S1");
        Smpdtl d = s.addDtl(w.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", "", 0, 0, 0, 0, 0, 0, 0);
        TaxonOcc occ = d.insertOccurrence(new TaxonOcc.Builder(db, t, Situation.INSITU, false, 0), w.getWellID(), true);
        edit = new EditableImageSet(db.getImageLoader());
        File occFile = image(dir, "occ.png", "png", Color.BLUE, 5, 5);
        edit.addImageFromFile(occFile);
        edit.setCaption(0, "in S1");
        int occSet = irs.storeImageSet(0, edit.getImageRecords(), edit);
        // The occurrence is linked to the set through its well, analysis and sample IDs.
        occ.updateImageSet(w.getWellID(), d.getAnalyID(), s.getSampID(), occSet);
        // These rows are written with SQL: a specimen of this taxon in slide cell 0, and one image
        // of that specimen with the comment 'slide view'. Together they give the slide image set.
        try (PreparedStatement ps = db.getDatabase().prepareStatement(
                "INSERT INTO specimen (specimen_id, spec_id, slidecell_id) VALUES (1, " + spec + ", 0)")) {
            ps.executeUpdate();
        }
        try (PreparedStatement ps = db.getDatabase().prepareStatement(
                "INSERT INTO specimen_image (specimen_image_id, specimen_id, comments) VALUES (9, 1, 'slide view')")) {
            ps.executeUpdate();
        }
        // This file is named after the taxon with a _01 suffix but is in no record; getImages
        // lists it as the Unreferenced set.
        image(folder.toPath(), "Globigerina bulloides_01.png", "png", Color.GRAY, 2, 2);
        db.commit();

        List<TaxonImageSet> sets = tis.getImages(spec);
        // The order is type, occurrence, unreferenced, slide; on failure the message lists the
        // class of each set.
        assertEquals(4, sets.size(), sets.stream().map(x -> x.getClass().getSimpleName()).toList().toString());
        assertTrue(sets.get(0).isType());
        OccurrenceImage oi = (OccurrenceImage) sets.get(1);
        assertEquals(occSet, oi.getImageSetID());
        // The analysis ID is optional and is present here because the set came from an occurrence.
        assertEquals(d.getAnalyID(), oi.getAnalysisID().orElseThrow().analyID());
        TaxonImageSet.Unreferenced unref = (TaxonImageSet.Unreferenced) sets.get(2);
        assertTrue(unref.getImageRecords(irs).get(0).picPath().endsWith("Globigerina bulloides_01.png"));
        assertEquals("slide view", ((TaxonImageSet.SlideStoreImageSet) sets.get(3)).getSlideStoreImageRecords().get(0).caption());

        // deleting the occurrence of a type set keeps the images with a note; restore undoes it
        tis.setTaxonImageSetType(spec, oi, true);
        // Because the occurrence set is now the type set, deleting it keeps the images and puts a
        // note, followed by two spaces, before each caption. restore returns the set ID and takes
        // the note off.
        OccurrenceImageDelete del = new OccurrenceImageDelete(irs, tis, db.getWellService());
        del.deleteOccurrenceImageSet(occSet, w.getWellID());
        assertEquals("Original occurrence in well W-1 deleted.  in S1", irs.getImageRecords(occSet).get(0).caption());
        assertEquals(occSet, del.restore());
        assertEquals("in S1", irs.getImageRecords(occSet).get(0).caption());

        // a set that is not a type set is deleted; restore makes a new set from the files still there
        tis.setTaxonImageSetType(spec, oi, false);
        // Clearing the flag on the occurrence set leaves the first set as the type set again.
        assertEquals(typeSet, tis.getTypeImageSetID(spec));
        del.deleteOccurrenceImageSet(occSet, w.getWellID());
        assertTrue(irs.getImageRecords(occSet).isEmpty());
        assertEquals(3, tis.getImages(spec).size());
        // restore builds a new set with a larger ID from the file that is still on disk, keeping
        // its caption and its path.
        int restored = del.restore();
        assertTrue(restored > occSet);
        assertEquals(List.of(new ImageRecord(irs.getImageRecords(restored).get(0).imageID(), "in S1", occFile.getPath())),
                irs.getImageRecords(restored));

        // a set whose files are gone cannot be restored
        occ.updateImageSet(w.getWellID(), d.getAnalyID(), s.getSampID(), restored);
        // The occurrence is linked to the restored set first; once its file is deleted, restore
        // returns 0.
        del.deleteOccurrenceImageSet(restored, w.getWellID());
        assertTrue(occFile.delete());
        assertEquals(0, del.restore());
        db.close();
    }
}
