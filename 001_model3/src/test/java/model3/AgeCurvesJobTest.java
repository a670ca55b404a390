/*
 * Tests how age curves, lithology translation schemes, overlays and log definitions are stored
 * through SBdb. Each test runs in its own temporary folder. The common pattern is to build objects
 * on a newly logged-in database, commit, close, and reopen the same folder with TestDb.reopen to
 * read the values back. The test then deletes the objects and reopens once more to see them gone.
 * Values read after a reopen come from the database, not from the in-memory objects, so most
 * checks follow a close and reopen.
 */
package model3;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.taxon.process.TaxonAdd;
import com.valdetix.model3.taxon.TaxonFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Age curves, lithology translation schemes, overlays and log definitions. */
class AgeCurvesJobTest {

    /**
     * JUnit injects a fresh folder for each test method, so the database files made by
     * TestDb.newLoggedIn never carry over from another test.
     */
    @TempDir
    Path dir;

    /**
     * Reads a file whose pairs are separated by spaces, commas, semicolons or tabs into age and
     * value pairs, stores the curve, then deletes it. The header and the blank line add nothing,
     * so the trace holds (0, 1.0), (10, 2.0), (20, 4.0) and (30, 3.0).
     */
    @Test
    void ageCurveFromTextFileStoredReadAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        int schID = db.getAddIGDScheme("GTS", "", 3, ' ');
        File f = dir.resolve("d18O.txt").toFile();
        // space, comma, semicolon and tab separators; two pairs on one line; a blank and a header line
        Files.writeString(f.toPath(), "age value\n0 1.0\n10,2.0\n\n20;4.0\t30 3.0\n");
        AgeCurve curve = new AgeCurve(f, "d18O", "permil", Color.RED, AgeCurve.STYLE_SOLID, 1.5f, schID);
        assertEquals(4, curve.getTrace().size());
        // Age 15 lies halfway between (10, 2.0) and (20, 4.0), so the expected 3.0 matches linear
        // interpolation: 2.0 + 0.5 × 2.0.
        assertEquals(3.0, curve.getValue(15), 1e-9);
        // a line with an odd number of values is skipped, the rest of the file is read
        File odd = dir.resolve("odd.txt").toFile();
        Files.writeString(odd.toPath(), "0 1.0\n5 1.5 0.1\n10 2.0\n");
        // The middle line holds three numbers, so only (0, 1.0) and (10, 2.0) remain.
        assertEquals(2, new AgeCurve(odd, "odd", "permil", Color.RED, AgeCurve.STYLE_SOLID, 1f, schID).getTrace().size());
        db.addAgeCurve(curve);
        db.commit();
        // The ID is set on the curve by addAgeCurve; a positive value shows that the store
        // assigned one.
        int id = curve.getCurveID();
        assertTrue(id > 0);
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        AgeCurve c2 = db2.getAgeCurve(id);
        assertEquals("d18O", c2.getTitle());
        assertEquals(schID, c2.getSchID());
        assertEquals(Color.RED, c2.getColour());
        assertEquals(List.of(0.0, 10.0, 20.0, 30.0), c2.getTrace().stream().map(AgeCurve.AgeCurveValue::getAge).toList());
        assertEquals(0.0, c2.getYoungest());
        assertEquals(30.0, c2.getOldest());
        // With both arguments null, the maximum comes from the pair at age 20.
        assertEquals(4.0, c2.getMax(null, null));
        // Age 25 lies halfway from (20, 4.0) to (30, 3.0): 4.0 − 0.5 × 1.0 = 3.5.
        assertEquals(3.5, c2.getValue(25), 1e-9);
        db2.deleteAgeCurve(id);
        db2.commit();
        db2.close();

        SBdb db3 = TestDb.reopen(dir);
        assertTrue(db3.getAgeCurves().isEmpty());
        db3.close();
    }

    /**
     * fillAgeCurve on a workspace built with new SBdb(db) copies the curve from the database by
     * its ID, and the copy must carry the same scheme ID as the stored curve.
     */
    @Test
    void ageCurveCopiedToWorkspaceKeepsItsScheme() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        int schID = db.getAddIGDScheme("GTS", "", 3, ' ');
        File f = dir.resolve("d18O.txt").toFile();
        Files.writeString(f.toPath(), "0 1.0\n10 2.0\n");
        AgeCurve curve = new AgeCurve(f, "d18O", "permil", Color.RED, AgeCurve.STYLE_SOLID, 1.5f, schID);
        db.addAgeCurve(curve);
        AgeCurve copy = new SBdb(db).fillAgeCurve(db, curve.getCurveID());
        assertEquals(schID, copy.getSchID());
        db.close();
    }

    /**
     * Within a translation scheme, codes must be unique and descriptions must be unique. Accepted
     * entries are written with storeAll before the scheme is added. After reopening, the entries
     * are read in with loadEntries before getEntries is checked.
     */
    @Test
    void lithologyTranslationSchemeStoredAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        LithTrnScheme sch = new LithTrnScheme(db, new LinkedList<>());
        sch.setName("Contractor codes");
        assertTrue(sch.addEntry(new LithTrnEntry(11, "Sandstone", 3), true));
        assertTrue(sch.addEntry(new LithTrnEntry(12, "Shale", 5), true));
        // an entry repeating a code or a description is refused
        assertFalse(sch.addEntry(new LithTrnEntry(11, "Sand", 4), true));
        assertFalse(sch.addEntry(new LithTrnEntry(13, "Shale", 4), true));
        sch.storeAll();
        db.addLithTrnScheme(sch);
        db.commit();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        LithTrnScheme s2 = db2.getLithTrnSchemes().getFirst();
        assertEquals("Contractor codes", s2.toString());
        // The test never sets useCodes, yet the reopened scheme reports true.
        assertTrue(s2.isUseCodes());
        s2.loadEntries();
        // Sorting makes the check independent of the order in which entries come back.
        assertEquals(List.of("11 Sandstone 3", "12 Shale 5"), s2.getEntries().stream()
                .map(e -> e.getCode() + " " + e.getDescr() + " " + e.getSbugsCode()).sorted().toList());
        db2.deleteLithTrnScheme(s2.getID());
        // Deleting an ID that is already gone throws SBException.
        assertThrows(SBException.class, () -> db2.deleteLithTrnScheme(s2.getID()));
        db2.close();
        // No commit follows the delete, yet the reopened database holds no scheme.
        SBdb db3 = TestDb.reopen(dir);
        assertTrue(db3.getLithTrnSchemes().isEmpty());
        db3.close();
    }

    /**
     * Places a taxon in one cell of a 3-row overlay and checks that the cell map survives a
     * reopen. The category and taxon are created first because setCell takes the species ID that
     * TaxonAdd returns.
     */
    @Test
    void overlayWithTaxonMapStoredAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        var cat = new com.valdetix.model3.taxon.Category("FORAM");
        cat.setDiscipline(Discipline.MICRO);
        cat.setName("FORAM");
        cat.setColour(Color.RED);
        db.getCategoryService().addCategory(cat);
        var t = TaxonFactory.parse("Orbulina universa");
        t.getGenus().setCategory(db.getCategoryService().findCategory("FORAM").orElseThrow());
        int specID = TaxonAdd.attemptAddWithoutConfirmations(db.getTaxonService(), db.getGenusService(), t).getSpecID();

        Overlay ov = new Overlay(db, "Forams", "plate 1", 3, 4, true, false);
        db.addOverlay(ov);
        // load comes after addOverlay and before setCell; storeMap then writes the cell map that
        // the reopened overlay reads.
        ov.load();
        ov.setCell(specID, 1, 2);
        // A second placement of the same taxon, at row 3, column 0, is refused with SBException.
        assertThrows(SBException.class, () -> ov.setCell(specID, 3, 0));
        ov.storeMap();
        db.commit();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        // The lookup by the lower-case title still finds the overlay stored as "Forams".
        Overlay o2 = db2.getOverlay("forams");
        assertEquals(ov.getOvrID(), o2.getOvrID());
        assertEquals(3, o2.getRows());
        assertFalse(o2.useCodes());
        assertEquals(specID, o2.getTaxon(1, 2).getSpecID());
        // A cell that was never set gives null rather than a taxon.
        assertNull(o2.getTaxon(0, 0));
        db2.deleteOverlay(o2);
        db2.commit();
        db2.close();
        SBdb db3 = TestDb.reopen(dir);
        assertTrue(db3.getOverlays().isEmpty());
        db3.close();
    }

    /**
     * addLogDef and getLogDef match abbreviations ignoring case. updateLogDef with an unchanged
     * abbreviation changes the other fields.
     */
    @Test
    void logDefinitionsAddUpdateRenameDelete() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        LogDef gr = db.addLogDef("GR", "Gamma ray", "API", 0, 150, false, Color.WHITE, Color.GREEN,
                0, LogDef.TRACE_ST_LINE, 1.0f, true, 0);
        // abbreviations are unique ignoring case
        assertThrows(SBException.class, () -> db.addLogDef("gr", "x", "", 0, 1, false, Color.WHITE, Color.BLACK,
                0, LogDef.TRACE_ST_LINE, 1.0f, true, 0));
        db.addLogDef("DT", "Sonic", "us/ft", 40, 140, false, Color.WHITE, Color.BLUE,
                0, LogDef.TRACE_ST_LINE, 1.0f, false, 0);
        // The title, the units, the maximum (150 to 200) and the flag read back by isAsLog (false
        // to true) change, while the abbreviation stays "GR".
        db.updateLogDef(gr, "GR", "Gamma", "gAPI", 0, 200, true, Color.WHITE, Color.GREEN,
                0, LogDef.TRACE_ST_LINE, 1.0f, true, 0);
        db.commit();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        assertEquals(List.of("DT", "GR"), db2.getLogDefAbrs().stream().sorted().toList());
        LogDef g2 = db2.getLogDef("gr");
        assertEquals("Gamma", g2.getTitle());
        assertEquals("gAPI", g2.getUnits());
        assertEquals(200f, g2.getMaxval());
        assertTrue(g2.isAsLog());
        // DT was added with false in the argument position where GR has true, and getWrapTrace
        // reads that false back.
        assertFalse(db2.getLogDef("DT").getWrapTrace());
        // a new abbreviation replaces the definition
        db2.updateLogDef(g2, "GRC", "Gamma corrected", "gAPI", 0, 200, true, Color.WHITE, Color.GREEN,
                0, LogDef.TRACE_ST_LINE, 1.0f, true, 0);
        db2.deleteLogdef(db2.getLogDef("DT"));
        db2.commit();
        db2.close();

        SBdb db3 = TestDb.reopen(dir);
        // GR was renamed and DT was deleted, so GRC is the only abbreviation left.
        assertEquals(List.of("GRC"), db3.getLogDefAbrs());
        assertEquals("Gamma corrected", db3.getLogDef("GRC").getTitle());
        db3.close();
    }
}
