/*
 * Tests depth-indexed well data: lithology intervals and qualifiers, grain-size lists, core images
 * and core shifts. Each test changes a well made by SamplesJobTest.well, commits, closes, and
 * reopens with TestDb.reopen to check what was stored. The helpers seed the lithology lookup
 * tables and render a lithology list as comparable strings. A well's lists are loaded with
 * getLithIntervals, getCores or getCoreImages before anything is added, since adding a core image
 * to an unloaded list throws.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;

import com.valdetix.model3.image.EditableImageSet;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.ImageRecordServiceDbImpl;
import com.valdetix.model3.well.CoreShift;
import com.valdetix.model3.well.CoreShiftDepth;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** More depth-related well data: lithology, grain size, core images and core shift. */
class WellDepthDataMoreJobTest {

    @TempDir
    Path dir;

    /** A new database holding three base lithologies (1001-1003) and one accessory (2001). */
    static SBdb withLithologies(Path dir) throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        try (Statement st = db.getDatabase().createStatement()) {
            // Each SBLTHPAT row carries the same code as a LITHDESC row; reopening afterwards
            // gives a session whose Lithdesc is read after both tables are filled.
            st.executeUpdate("INSERT INTO LITHDESC VALUES (1001,'Sand','SST','L',0.5,1),(1002,'Shale','SH','L',0.01,2),"
                    + "(1003,'Limestone','LST','L',0.1,3),(2001,'Pyrite','PYR','A',0,4)");
            st.executeUpdate("INSERT INTO SBLTHPAT VALUES (1001,0,'1, 10, 10, 0, &H00FFFF&'),(1002,0,'1, 10, 10, 0, &H808080&'),"
                    + "(1003,0,'1, 10, 10, 0, &HFF0000&'),(2001,0,'1, 10, 10, 0, &H000000&')");
        }
        db.commit();
        db.close();
        return TestDb.reopen(dir);
    }

    /** The well's lithology as "top-base name" (intervals) or "top name" (qualifiers), in list order. */
    static List<String> liths(Well w) throws Exception {
        // Intervals print their depth range and qualifiers only their top; the text after the
        // space is the object's toString, which the expected lists show as the lithology name.
        return w.getLithIntervals().stream().map(l -> l instanceof LithInterval i
                ? i.getTopDepth() + "-" + i.getBaseDepth() + " " + i : l.getTopDepth() + " " + l).toList();
    }

    @Test
    void lithologyIntervalsAddedFilledUpdatedAndReplaced() throws Exception {
        SBdb db = withLithologies(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        Lithdesc ld = db.getLithdesc();
        // Loads the list before the adds below.
        w.getLithIntervals();
        w.addLithInterval(ld.getLithology(1001), 100, 115);
        w.addLithInterval(ld.getLithology(1003), 130, 120);     // bounds given base first
        w.addLithInterval(new LithQualifier.Builder(db, 105, ld.getLithology(2001))).doEdits();
        w.fillLithIntervals(ld.getLithology(1002));              // fills the gap 115-120
        // After the fill the list holds sand 100-115, shale 115-120 and limestone 120-130; moving
        // the 120 boundary gives shale 115-118 and limestone 118-130.
        w.updateLithInterval(120, 118).doEdits();                // the shared boundary moves up
        // Index 2 is the shale, because the pyrite qualifier at 105 sorts between the sand and the
        // shale.
        LithInterval shale = (LithInterval) w.getLithIntervals().get(2);
        // Sand 100-115 and sand 115-118 merge into the single 100-118 interval expected after
        // reopening.
        w.updateLithInterval(shale, ld.getLithology(1001));      // now sand: merged into the sand above
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        assertEquals(List.of("100.0-118.0 Sand", "105.0 Pyrite", "118.0-130.0 Limestone"), liths(w2));
        LithInterval held = (LithInterval) w2.getLithIntervals().get(0);
        assertThrows(SBException.class, () -> held.setBaseDepth(119));   // the connected database refuses
        SBdb ws = TextImportJobTest.workspace(again);
        assertFalse(ws.isConnected());
        // Copies the held interval into the unconnected workspace, where the same depth change is
        // allowed.
        LithInterval loose = new LithInterval(ws, held);
        loose.setBaseDepth(119);                                          // an unconnected workspace takes it
        assertEquals(119.0, loose.getBaseDepth());
        // Replaces all of the well's stored lithology with the one interval, as the third session
        // shows.
        w2.storeLithology(List.of(new LithInterval(again, 200, 210, again.getLithdesc().getLithology(1002))));
        again.commit();
        again.close();
        SBdb third = TestDb.reopen(dir);
        assertEquals(List.of("200.0-210.0 Shale"), liths(third.getWell(w.getWellID())));
        third.close();
    }

    @Test
    void overlappingLithologyIsRefusedTrimmedOrMerged() throws Exception {
        SBdb db = withLithologies(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        Lithdesc ld = db.getLithdesc();
        Lithology sand = ld.getLithology(1001), shale = ld.getLithology(1002), lime = ld.getLithology(1003);
        w.getLithIntervals();
        w.addLithInterval(sand, 100, 110);
        w.addLithInterval(shale, 120, 130);
        // Through the Builder an overlap of the shale is refused, whereas the plain add on the
        // next line trims the new interval.
        assertThrows(SBException.class, () -> w.addLithInterval(new LithInterval.Builder(db, 125, lime, 140)));
        w.addLithInterval(lime, 128, 140);      // top trimmed to the shale base
        w.addLithInterval(lime, 90, 105);       // base trimmed to the sand top
        w.addLithInterval(shale, 110.3, 119.8); // snapped to 110-120 and merged into the shale below
        assertThrows(InvalidFieldException.class, () -> w.updateLithInterval(110, 95));   // would hide the sand
        assertNull(w.updateLithInterval(115, 116));                                       // not on a boundary
        db.commit();
        db.close();
        SBdb again = TestDb.reopen(dir);
        // Traced: 90-105 limestone is trimmed to 90-100, 128-140 becomes 130-140, and 110.3-119.8
        // shale snaps to 110-120 and joins 120-130 shale as 110-130.
        assertEquals(List.of("90.0-100.0 Limestone", "100.0-110.0 Sand", "110.0-130.0 Shale", "130.0-140.0 Limestone"),
                liths(again.getWell(w.getWellID())));
        again.close();
    }

    @Test
    void grainSizeStoredReplacedAndReloaded() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        w.loadGrainSize();
        assertTrue(w.getGrainSize().isEmpty());
        GrainSizeList list = new GrainSizeList();
        list.add(new GrainSizeDepth(1200, 0.3f));
        list.add(new GrainSizeDepth(1100, 0.2f));
        list.add(new GrainSizeDepth(1100.004, 0.9f));   // same centimetre: dropped
        list.add(new GrainSizeDepth(0, 0.5f));          // depth zero: kept in memory, not stored
        w.storeGrainSize(list);
        // The in-memory list is sorted by depth; for 1100 the first value, 0.2, is kept, as the
        // reload confirms.
        assertEquals(List.of(0.0, 1100.0, 1200.0), w.getGrainSize().stream().map(GrainSizeDepth::getDepth).toList());
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        w2.loadGrainSize();
        // The depth-zero entry is absent once the list is read back from the database.
        assertEquals(List.of(1100.0, 1200.0), w2.getGrainSize().stream().map(GrainSizeDepth::getDepth).toList());
        assertEquals(0.2f, w2.getGrainSize().get(0).getGrainSize());
        GrainSizeList other = new GrainSizeList();
        other.add(new GrainSizeDepth(1300, 0.7f));
        w2.storeGrainSize(other);                       // replaces the stored list
        again.commit();
        again.close();
        SBdb third = TestDb.reopen(dir);
        Well w3 = third.getWell(w.getWellID());
        w3.loadGrainSize();
        assertEquals(List.of(1300.0), w3.getGrainSize().stream().map(GrainSizeDepth::getDepth).toList());
        third.close();
    }

    @Test
    void coreImagesFromFilesKeptInDepthOrderAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        EditableImageSet deep = new EditableImageSet(db.getImageLoader());
        deep.addImageFromFile(ImagesJobTest.image(dir, "deep.png", "png", Color.RED, 6, 3));
        assertThrows(SBException.class, () -> w.addCoreImage(200, 205, deep));   // images not loaded yet
        w.getCoreImages();
        CoreImage d = w.addCoreImage(200, 205, deep);
        EditableImageSet shallow = new EditableImageSet(db.getImageLoader());
        shallow.addImageFromFile(ImagesJobTest.image(dir, "shallow.png", "png", Color.BLUE, 4, 4));
        CoreImage s = w.addCoreImage(100, 105, shallow);
        // Core images are ordered by top depth, so the shallow one added second comes first.
        assertEquals(List.of(s, d), w.getCoreImages());
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        assertEquals(2, w2.getCoreImages().size());
        // Picks the deep image by top depth instead of relying on list position.
        CoreImage stored = w2.getCoreImages().stream().filter(c -> c.getTopDepth() == 200).findFirst().orElseThrow();
        // Fetching the record by ID needs the database implementation of the record service.
        ImageRecord rec = ((ImageRecordServiceDbImpl) again.getImageRecordService()).getImageRecord(stored.getImageID());
        ImagesJobTest.assertImage(Color.RED, 6, 3, again.getImageLoader().getImage(rec));
        w2.deleteCoreImage(stored);
        again.commit();
        again.close();
        SBdb third = TestDb.reopen(dir);
        assertEquals(List.of(100.0), third.getWell(w.getWellID()).getCoreImages().stream().map(CoreImage::getTopDepth).toList());
        // Deleting the core image also removed its image record; d and stored share the same image
        // ID.
        assertNull(((ImageRecordServiceDbImpl) third.getImageRecordService()).getImageRecord(d.getImageID()));
        third.close();
    }

    @Test
    void coreShiftAppliedToDepthsAndCoredIntervals() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        w.getCores();
        // Base at 1010.01, so the shift at 1010 lies 0.01 above it.
        CoredInterval core = new CoredInterval(db, w.getWellID(), 1000, 1010.01, "1", true);
        w.getCores().add(core);
        assertFalse(w.hasShifts());
        CoreShift cs = new CoreShift();
        cs.add(new CoreShiftDepth(1010, 2f));
        cs.add(new CoreShiftDepth(1000, 1f));
        // The shifts were added out of depth order; the interpolation below shows them used in
        // depth order.
        w.updateCoreShift(cs);
        // The shift at 1005 lies halfway between 1 at 1000 and 2 at 1010, so 1.5; 1005 + 1.5 =
        // 1006.5.
        assertEquals(1006.5, w.getCorrectedDepth(1005), 1e-6);   // interpolated
        // 990 + 1 = 991, using the shift at 1000.
        assertEquals(991.0, w.getCorrectedDepth(990), 1e-6);     // above: first shift
        // 1020 + 2 = 1022, using the shift at 1010.
        assertEquals(1022.0, w.getCorrectedDepth(1020), 1e-6);   // below: last shift
        assertEquals(1f, core.getDeltaTop(w));
        assertEquals(2f, core.getDeltaBase(w));                 // base shift sits 0.01 above the base
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        assertTrue(w2.hasShifts());
        assertEquals(1.5, w2.getCoreShift().getShift(1005), 1e-6);
        // from the cored interval: no top shift, a new base shift
        w2.getCoreShift().updateFromCoredInterval(w2.getWellID(), 1000, 1010.01, null, 3f);
        again.commit();
        again.close();
        SBdb third = TestDb.reopen(dir);
        Well w3 = third.getWell(w.getWellID());
        CoredInterval c3 = w3.getCores().getCore("1");
        assertNull(c3.getDeltaTop(w3));
        assertEquals(3f, c3.getDeltaBase(w3));
        // With no top shift left, 1005 takes the only remaining shift, 3 at 1010: 1005 + 3 = 1008.
        assertEquals(1008.0, w3.getCorrectedDepth(1005), 1e-6);
        third.close();
    }
}
