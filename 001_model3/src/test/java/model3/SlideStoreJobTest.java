/*
 * Seeds the slide-store tables with plain JDBC inserts on one logged-in test database, commits,
 * and then checks the slide store service's lookups against value objects built by hand. The
 * inserts give ids out of name and number order, so each expected list also fixes a sort order:
 * cabinets by name, drawers by number, boxes by name and cells by cell number. Later asserts reuse
 * the same cabinet, drawer, box and specimen objects and rely on their equality. A last insert,
 * made after a second commit, checks that a cell holding two specimens is listed once.
 */
package model3;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.slidestore.Cabinet;
import com.valdetix.model3.slidestore.Drawer;
import com.valdetix.model3.slidestore.SlideBox;
import com.valdetix.model3.slidestore.SlideCell;
import com.valdetix.model3.slidestore.SlideStoreService;
import com.valdetix.model3.slidestore.SlideStoreServiceDbImpl;
import com.valdetix.model3.slidestore.Specimen;
import com.valdetix.model3.slidestore.SpecimenSlide;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Slide cabinet lookups over CABINET, DRAWER, SLIDEBOX, SLIDECELL, SPECIMEN, SPECIMEN_IMAGE. */
class SlideStoreJobTest {

    @TempDir
    Path dir;

    /**
     * Runs one prepared statement once for each row array, binding the array's elements in order
     * to its 1-based placeholders; a null element is bound through setObject as SQL NULL. Each
     * array needs one element per placeholder, because JDBC parameters are not cleared between
     * rows.
     */
    private static void rows(SBdb db, String sql, Object[]... rows) throws Exception {
        try (PreparedStatement ps = db.getDatabase().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    @Test
    void cabinetsDrawersBoxesCellsAndSpecimens() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        rows(db, "INSERT INTO cabinet (cabinet_id, name, comments) VALUES (?, ?, ?)",
                new Object[] {1, "B-Cab", "cab b"}, new Object[] {2, "A-Cab", "cab a"});
        rows(db, "INSERT INTO drawer (drawer_id, cabinet_id, drawer_number) VALUES (?, ?, ?)",
                new Object[] {10, 2, 2}, new Object[] {11, 2, 1}, new Object[] {12, 1, 1});
        rows(db, "INSERT INTO slidebox (slidebox_id, drawer_id, celltype, name, collection) VALUES (?, ?, ?, ?, ?)",
                new Object[] {100, 11, "S", "Box Z", "NHM-Foram"}, new Object[] {101, 11, "S", "Box A", "Other"},
                new Object[] {102, 12, "M", "Box Q", "nhm-ostracod"});
        rows(db, "INSERT INTO slidecell (slidecell_id, slidebox_id, cell_number) VALUES (?, ?, ?)",
                new Object[] {1000, 100, 2}, new Object[] {1001, 100, 1}, new Object[] {1003, 100, 3},
                new Object[] {1002, 102, 5});
        // Specimen 5002 gets a NULL cell and 5004 gets a cell id of 0. The asserts below treat
        // 5002 as the unplaced specimen of species 7, and they expect species 9, from 5004, to be
        // absent from getAllSlideStoreSpecies.
        rows(db, "INSERT INTO specimen (specimen_id, spec_id, slidecell_id, comments, author) VALUES (?, ?, ?, ?, ?)",
                new Object[] {5000, 7, 1000, "spec a", "Ann"}, new Object[] {5001, 7, 1002, "spec b", "Bob"},
                new Object[] {5002, 7, null, "loose", "Cy"}, new Object[] {5003, 8, 1001, "spec c", "Di"},
                new Object[] {5004, 9, 0, "unplaced", "Ed"});
        // Specimen 5000 has two images and 5002 has one, which gives the image counts 2 and 1
        // expected below; every other specimen counts 0.
        rows(db, "INSERT INTO specimen_image (specimen_image_id, specimen_id, comments) VALUES (?, ?, ?)",
                new Object[] {1, 5000, "x"}, new Object[] {2, 5000, "y"}, new Object[] {3, 5002, "z"});
        db.commit();

        SlideStoreService store = db.getSlideStoreService();
        Cabinet cabA = new Cabinet(2, "A-Cab", "cab a");
        Cabinet cabB = new Cabinet(1, "B-Cab", "cab b");
        // Cabinet 2 comes first because its name A-Cab sorts before B-Cab, even though its id is
        // higher.
        assertEquals(List.of(cabA, cabB), store.getCabinets());
        Drawer d1 = new Drawer(11, 2, 1);
        assertEquals(List.of(d1, new Drawer(10, 2, 2)), store.findDrawers(2));
        SlideBox boxZ = new SlideBox(100, 11, "S", "Box Z", "NHM-Foram");
        assertEquals(List.of(new SlideBox(101, 11, "S", "Box A", "Other"), boxZ), store.findSlideBoxes(11));
        // Cells 1001, 1000 and 1003 come back in cell-number order 1, 2, 3. Cell 1003 holds no
        // specimen and is still listed.
        assertEquals(List.of(new SlideCell(100, 1001, 1), new SlideCell(100, 1000, 2), new SlideCell(100, 1003, 3)),
                store.findSlideCells(100));

        // one row per cell, an empty cell with no specimen; images counted per specimen
        Specimen specA = new Specimen(5000, 1000, "spec a", "Ann", 7);
        // Cell 1000 holds specimen 5000, and its two images give the final count of 2.
        SpecimenSlide inZ2 = new SpecimenSlide(cabA, d1, boxZ, new SlideCell(100, 1000, 2), specA, 2);
        assertEquals(List.of(
                new SpecimenSlide(cabA, d1, boxZ, new SlideCell(100, 1001, 1), new Specimen(5003, 1001, "spec c", "Di", 8), 0),
                inZ2,
                new SpecimenSlide(cabA, d1, boxZ, new SlideCell(100, 1003, 3), null, 0)),
                ((SlideStoreServiceDbImpl) store).findSlideCellSpecimens(cabA, d1, boxZ));

        // collection search: case-insensitive, the caller's wildcard; box and specimen read from their own columns
        List<SpecimenSlide> nhm = store.findSlideCellSpecimens("nhm%");
        // nhm% matches both NHM-Foram and nhm-ostracod regardless of case. The three cells of Box
        // Z plus cell 1002 of Box Q make four rows, with Box Z cell 2 second and Box Q last.
        assertEquals(4, nhm.size());
        assertEquals(inZ2, nhm.get(1));
        SpecimenSlide inQ = new SpecimenSlide(cabB, new Drawer(12, 1, 1), new SlideBox(102, 12, "M", "Box Q", "nhm-ostracod"),
                new SlideCell(102, 1002, 5), new Specimen(5001, 1002, "spec b", "Bob", 7), 0);
        assertEquals(inQ, nhm.get(3));
        // Without the % the pattern is not treated as a prefix, so NHM alone finds nothing.
        assertTrue(store.findSlideCellSpecimens("NHM").isEmpty());

        // a species' specimens: placed ones by cabinet name, then the unplaced one
        assertEquals(List.of(inZ2, inQ,
                new SpecimenSlide(null, null, null, null, new Specimen(5002, 0, "loose", "Cy", 7), 1)),
                store.findSpecimenSlides(7));

        // Species 7 and 8 have specimens in cells. Species 9 is expected to be absent even though
        // specimen 5004 exists, because that specimen's cell id is 0.
        assertEquals(Set.of(7, 8), new HashSet<>(store.getAllSlideStoreSpecies()));
        // A workspace SBdb built on the database is expected to offer no slide store service.
        assertNull(new SBdb(db).getSlideStoreService());

        // a cell holding two specimens is listed once
        rows(db, "INSERT INTO slidecell (slidecell_id, slidebox_id, cell_number) VALUES (?, ?, ?)",
                new Object[] {1010, 101, 1});
        rows(db, "INSERT INTO specimen (specimen_id, spec_id, slidecell_id, comments, author) VALUES (?, ?, ?, ?, ?)",
                new Object[] {5010, 7, 1010, "two a", "Fay"}, new Object[] {5011, 8, 1010, "two b", "Gus"});
        db.commit();
        // Cell 1010 now holds both specimen 5010 and specimen 5011, yet findSlideCells lists it
        // only once.
        assertEquals(List.of(new SlideCell(101, 1010, 1)), store.findSlideCells(101));
        db.close();
    }
}
