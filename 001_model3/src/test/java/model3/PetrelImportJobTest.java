/*
 * Tests that write small spreadsheets into the temporary directory with Sheets.xls and run the
 * importers on them. The importers cover Petrel tops, named top and base picks,
 * chronostratigraphic picks, sequence schemes, Petrel sequence picks and a wells-in-columns
 * layout. Each importer does its work when constructed: it fills a workspace built over a
 * logged-in database and adds data-type codes to the set it is given. The tests then read the
 * workspace wells in iteration order and compare zones, picks, header fields, users and the
 * data-type codes. Sequence picks are read against a scheme that is first imported into a
 * workspace and then copied into the database and committed.
 */
package model3;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static model3.Sheets.r;
import static org.junit.jupiter.api.Assertions.*;

/** Petrel and pick spreadsheets into a workspace. */
class PetrelImportJobTest {

    /**
     * A fresh directory per test holds both the database and the spreadsheets written for it.
     */
    @TempDir
    Path dir;

    /**
     * Collects the workspace wells in iterator order, casting each to WsWell. The tests index into
     * this list and expect the first sheet well first, for example A-1 before B-2.
     */
    static List<WsWell> wells(SBdb ws) {
        List<WsWell> list = new ArrayList<>();
        ws.getWellIterator().forEachRemaining(w -> list.add((WsWell) w));
        return list;
    }

    /**
     * Formats each zone of the given IGD type as "name top-base;" in list order, for example "Top
     * Chalk 1000.0-1200.0;". A null list gives "", so a well with no zones of that type compares
     * as empty.
     */
    static String zones(WellInterp wi, int igdType) {
        StringBuilder sb = new StringBuilder();
        List<IGDIntervalZone> list = wi.getIGDList(igdType);
        if (list == null) return "";
        for (IGDIntervalZone z : list)
            sb.append(z.getNameString()).append(' ').append(z.getTopSample().getDepth()).append('-')
                    .append(z.getBaseSample().getDepth()).append(';');
        return sb.toString();
    }

    @Test
    void petrelLithostratTops() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // The workspace is built over the logged-in database, which is where the interpreter is
        // looked up or added.
        SBdb ws = new SBdb(db);
        // Sheets.r builds one row, and the first row holds the column titles.
        File f = Sheets.xls(dir, "tops.xlsx",
                r("Well name", "Surface", "MD", "Interpreter", "Comment"),
                r("A-1", "Top Chalk", "1000", "JD", "sharp"),
                r("A-1", "Top Lista", "1200", "JD", null),
                r("A-1", "Total Depth", "1500", "JD", null),
                r("B-2", "Top Chalk", "900", "JD", null),
                r("B-2", "Top Lista", "950", "JD", null));
        Set<Integer> dt = new HashSet<>();
        // 'M' marks the depths as metres; the import adds data-type code 12 to dt.
        new WellLstratPetrelXLS(ws, f, 'M', dt, "Norway", null);
        assertTrue(dt.contains(12));
        List<WsWell> wells = wells(ws);
        assertEquals(2, wells.size());
        WsWell a = wells.get(0);
        assertEquals("A-1", a.getWellName());
        assertEquals("Norway", a.getHeader().getCountry());
        // each top ends at the next top, the last at the Total Depth row, or at its own top when there is none
        assertEquals("Top Chalk 1000.0-1200.0;Top Lista 1200.0-1500.0;", zones(a.getInterp(0), 2));
        assertEquals("Top Chalk 900.0-950.0;Top Lista 950.0-950.0;", zones(wells.get(1).getInterp(0), 2));
        assertEquals("sharp", a.getInterp(0).getComments().get(0).getText());
        // the interpreter, unknown before, is added as a user and credited with the first pick and the comment
        assertTrue(ws.getUserID("JD") > 0);
        assertEquals(ws.getUserID("JD"), a.getInterp(0).getIGDList(2).get(0).getModifier());
        assertEquals(ws.getUserID("JD"), a.getInterp(0).getComments().get(0).getAnalyst());
    }

    @Test
    void petrelTopsHeaderAndDepthErrors() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        // A sheet without an MD title fails with an SBException that names the column.
        File noMd = Sheets.xls(dir, "nomd.xls", r("Well name", "Surface", "Interpreter"), r("A-1", "Top Chalk", "JD"));
        SBException e = assertThrows(SBException.class, () -> new WellLstratPetrelXLS(ws, noMd, 'M', new HashSet<>(), "Norway", null));
        assertTrue(e.getMessage().contains("Required column not found: MD"), e.getMessage());
        File badDepth = Sheets.xls(dir, "bad.xls", r("Well name", "Surface", "MD", "Interpreter"), r("A-1", "Top Chalk", "deep", "JD"));
        // A depth of "deep" is not caught; the NumberFormatException reaches the caller.
        assertThrows(NumberFormatException.class, () -> new WellLstratPetrelXLS(ws, badDepth, 'M', new HashSet<>(), "Norway", null));
        // feet are converted to metres
        File feet = Sheets.xls(dir, "ft.xls", r("Well name", "Surface", "MD", "Interpreter"),
                r("F-1", "Top A", "1000", "JD"), r("F-1", "Top B", "2000", "JD"));
        // With 'F' the depths are feet: 1000 × 0.3048 = 304.8 and 2000 × 0.3048 = 609.6.
        new WellLstratPetrelXLS(ws, feet, 'F', new HashSet<>(), "Norway", null);
        assertEquals("Top A 304.8-609.6;Top B 609.6-609.6;", zones(wells(ws).get(0).getInterp(0), 2));
    }

    @Test
    void formationTopsAndBases() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "picks.xls",
                r("Well name", "Name of Geological Top/Base", "Measured Depth"),
                r("P-1", "Wolf GP. Top", "100"),
                r("P-1", "Wolf GP. Base", "300"),
                r("P-1", "Sand Fm. Top", "150"),
                r("P-1", "Total Depth", "500"));
        Set<Integer> dt = new HashSet<>();
        // Names are rewritten: "Wolf GP. Top" becomes "Wolf GROUP" and "Sand Fm. Top" becomes
        // "Sand Formation". Wolf opens at 100 and closes at 150 at the Sand top, so the base at
        // 300 goes unused, and Sand runs to the total depth of 500.
        new WellLstratPickXLS(ws, f, 'M', dt, "USA", null);
        WsWell w = wells(ws).get(0);
        // The well code comes from the "Well name" column.
        assertEquals("P-1", w.getWellCode());
        // a base pick is matched by name, but the next top at the same level closes the zone first
        assertEquals("Wolf GROUP 100.0-150.0;Sand Formation 150.0-500.0;", zones(w.getInterp(0), 2));
    }

    @Test
    void namedBasePicksCloseTheirZones() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        File f = Sheets.xls(dir, "picks.xls",
                r("Well name", "Name of Geological Top/Base", "Measured Depth"),
                r("P-1", "Wolf GP. Top", "100"),
                r("P-1", "Wolf GP. Base", "300"),
                r("P-1", "Total Depth", "500"));
        // Here Wolf runs 100-300 from its own base, and the total depth of 500 is not used.
        new WellLstratPickXLS(ws, f, 'M', new HashSet<>(), "USA", null);
        // with no top at the same level before it, the named base ends the zone, not the total depth
        assertEquals("Wolf GROUP 100.0-300.0;", zones(wells(ws).get(0).getInterp(0), 2));

        // A separate workspace keeps C-1 apart from P-1, so wells(ws2).get(0) is the chrono well.
        SBdb ws2 = new SBdb(db);
        File c = Sheets.xls(dir, "chrono.xlsx",
                r("UWBI", "Wellbore name", "Pick Name", "Pick Depth", "Depth Unit", "Pick Kind"),
                r("NO-1", "C-1", "Paleocene Top", "1000", null, "CHRONOSTRATIGRAPHY"),
                r("NO-1", "C-1", "Paleocene Base", "1200", "m", "CHRONOSTRATIGRAPHY"),
                r("NO-1", "C-1", "TD", "1500", "m", "CHRONOSTRATIGRAPHY"));
        // Unlike the other importers, this one takes no depth-unit character and no country.
        new WellChronoPickXLS(ws2, c, new HashSet<>(), null);
        // an empty units cell means metres
        assertEquals("Paleocene 1000.0-1200.0;", zones(wells(ws2).get(0).getInterp(0), 3));
    }

    @Test
    void chronoPicksOnlyChronoRows() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "chrono.xlsx",
                r("UWBI", "Wellbore name", "Pick Name", "Pick Depth", "Depth Unit", "Pick Kind"),
                r("NO-1", "C-1", "Paleocene Top", "1000", "m", "CHRONOSTRATIGRAPHY"),
                r("NO-1", "C-1", "Chalk", "1100", "m", "LITHOSTRATIGRAPHY"),
                r("NO-1", "C-1", "Paleocene Base", "1300", "m", "CHRONOSTRATIGRAPHY"),
                r("NO-1", "C-1", "Cretaceous Top", "1300", "m", "CHRONOSTRATIGRAPHY"),
                r("NO-1", "C-1", "TD", "1500", "m", "CHRONOSTRATIGRAPHY"),
                r("NO-2", "C-2", "Eocene", "3000", "ft", "CHRONOSTRATIGRAPHY"));
        Set<Integer> dt = new HashSet<>();
        new WellChronoPickXLS(ws, f, dt, null);
        // The chrono import adds data-type code 10.
        assertTrue(dt.contains(10));
        List<WsWell> wells = wells(ws);
        assertEquals(2, wells.size());
        // The well code comes from the UWBI column, NO-1, not from the wellbore name C-1.
        assertEquals("NO-1", wells.get(0).getWellCode());
        // The LITHOSTRATIGRAPHY row "Chalk" at 1100 is skipped. Paleocene closes at its base at
        // 1300, and Cretaceous opens at 1300 and closes at TD 1500.
        assertEquals("Paleocene 1000.0-1300.0;Cretaceous 1300.0-1500.0;", zones(wells.get(0).getInterp(0), 3));
        // NO-2's Eocene pick at 3000 ft is stored as 3000 × 0.3048 = 914.4 m.
        assertEquals(914.4, wells.get(1).getInterp(0).getIGDList(3).get(0).getTopSample().getDepth(), 1e-9);
    }

    @Test
    void sequenceSchemeThenPetrelSequencePicks() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // The scheme takes its name from the file name without the extension, "North Sea SQ".
        File sch = Sheets.xls(dir, "North Sea SQ.xls",
                r("Surface", "Type", "Magnitude", "Age (Ma)"),
                r("S10", "SB", "major", "55.5"),
                r("S20", "MFS", "minor", "58"),
                r("S30", "nothing", null, null));
        // After the read, the workspace holds the scheme as type 10, fetched with getIGDScheme(1,
        // 10).
        SequenceXLSReader.read(ws, sch, true);
        IGDScheme wsScheme = ws.getIGDScheme(1, 10);
        assertEquals("North Sea SQ", wsScheme.getName());
        List<String> names = new ArrayList<>();
        for (Surface s : wsScheme.getSurfaces()) names.add(s.getName() + "/" + s.getType() + "/" + s.getAge());
        // Each surface name is the surface joined with its type, as in "S10 SB". The age 58 reads
        // as 58.0, and S30, typed "nothing" with no age, is not kept.
        assertEquals(List.of("S10 SB/SB/55.5", "S20 MFS/MFS/58.0"), names);

        // copy the scheme into the database, then read picks against the stored scheme
        IGDScheme dbScheme = IGDScheme.copyToDatabase(db, wsScheme);
        db.commit();
        SBdb ws2 = new SBdb(db);
        File picks = Sheets.xls(dir, "sq.xls",
                r("Well name", "Surface", "MD", "Interpreter", "comment"),
                r("Q-1", "S10 SB", "1000", "JD", "clear"),
                r("Q-1", "S20 MFS", "x", "JD", null),
                r("Q-1", "S20 MFS", "1200", "JD", null),
                r("Q-1", "S99", "1300", "JD", null));
        Set<Integer> dt = new HashSet<>();
        // The "x" depth row is dropped here rather than thrown, and S99, absent from the scheme,
        // yields no pick; the import adds code 14.
        new WellSQPickPetrelXLS(ws2, picks, dt, "UK", dbScheme);
        assertTrue(dt.contains(14));
        WsWell w = wells(ws2).get(0);
        List<String> got = new ArrayList<>();
        for (SQPick p : w.getInterp(0).getSQPicks()) got.add(p.getName() + "@" + p.getSample().getDepth());
        assertEquals(List.of("S10 SB@1000.0", "S20 MFS@1200.0"), got);
    }

    @Test
    void sequenceSchemeWithSurfaceTypeColumn() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        // The empty row r() between the titles and the data is the row without cells that the
        // import passes over.
        File sch = Sheets.xls(dir, "Types.xlsx", r("Name", "Surface Type", "Age"), r(), r("S10", "SB", "55.5"));
        SequenceXLSReader.read(ws, sch, true);
        // "Surface Type" is the type column, not a second name column; a row without cells is passed over
        Surface s = ws.getIGDScheme(1, 10).getSurfaces().get(0);
        assertEquals("S10 SB/SB/55.5", s.getName() + "/" + s.getType() + "/" + s.getAge());
    }

    @Test
    void sequenceSchemeWithNumericSurfaceNames() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        SequenceXLSReader.read(ws, Sheets.xls(dir, "Numbered.xls", r("Surface", "Type", "Age"), r("10", "SB", "55.5")), true);
        // a surface name typed as a number is read as Excel shows it
        Surface s = ws.getIGDScheme(1, 10).getSurfaces().get(0);
        // The expected name "10 SB" is the cell text "10" joined with the type.
        assertEquals("10 SB/SB/55.5", s.getName() + "/" + s.getType() + "/" + s.getAge());
    }

    @Test
    void sequenceSchemeWithUntitledColumns() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        // the titles start in column B and leave column C untitled; cells under no title are passed over
        SequenceXLSReader.read(ws, Sheets.xls(dir, "Gaps.xls", r(null, "Surface", null, "Type"), r("1", "S10", "note", "SB")), true);
        Surface s = ws.getIGDScheme(1, 10).getSurfaces().get(0);
        // With no Age column, only name and type are compared; the "1" under no title and "note"
        // in column C are dropped.
        assertEquals("S10 SB/SB", s.getName() + "/" + s.getType());
    }

    @Test
    void petrelPicksWithUnitsAndOtherDateFormats() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // a date that is neither MM/dd/yyyy nor a number is reported and left unset
        File tops = Sheets.xls(dir, "tops.xls", r("Well name", "Surface", "MD", "Interpreter", "Date"),
                r("A-1", "Top Chalk", "1000", "JD", "2024-03-15"), r("A-1", "Top Lista", "1200", "JD", null));
        // The import still builds both zones, with the usual 1000-1200 and 1200-1200 depths.
        new WellLstratPetrelXLS(ws, tops, 'M', new HashSet<>(), "Norway", null);
        assertEquals("Top Chalk 1000.0-1200.0;Top Lista 1200.0-1200.0;", zones(wells(ws).get(0).getInterp(0), 2));

        // The scheme goes into the workspace first and is then copied into the database, as in the
        // earlier sequence test.
        SequenceXLSReader.read(ws, Sheets.xls(dir, "SQ.xls", r("Surface", "Type", "Age"), r("S10", "SB", "55.5")), true);
        IGDScheme dbScheme = IGDScheme.copyToDatabase(db, ws.getIGDScheme(1, 10));
        db.commit();
        SBdb ws2 = new SBdb(db);
        // "depth_unit" and "pick_date" are the unit and date titles this sheet uses.
        File picks = Sheets.xls(dir, "sq.xls", r("Well name", "Surface", "MD", "Interpreter", "depth_unit", "pick_date"),
                r("Q-1", "S10 SB", "1000", "JD", "ft", "2024-03-15"));
        new WellSQPickPetrelXLS(ws2, picks, new HashSet<>(), "UK", dbScheme);
        WsWell w = wells(ws2).get(0);
        assertEquals("S10 SB", w.getInterp(0).getSQPicks().get(0).getName());
        // the units cell is not taken as a comment
        assertEquals("", w.getInterp(0).getComments().get(0).getText());
    }

    @Test
    void bujakTemplate() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        // Row one gives each well a Top and a Base column. Later rows give the operator, the
        // column roles and then one unit per row with depths for each well; blank or null cells
        // mean the unit is absent from that well.
        File f = Sheets.xls(dir, "bujak.xls",
                r("Well Name", "W-1", "W-1", "W-2", "W-2"),
                r("OPERATOR", "OpA", "", "OpB", ""),
                r("Stratigraphic Unit", "Top", "Base", "Top", "Base"),
                r("Lista FM", "1000", "1100", "900", "950"),
                r("Forties SST", "1020", "1050", null, null),
                r("S1 Sequence", "1100", "1200", "", ""));
        Set<Integer> dt = new HashSet<>();
        new WellLstratBujakXLS(ws, f, 'M', dt);
        // This import adds exactly codes 1, 12 and 14.
        assertEquals(Set.of(1, 12, 14), dt);
        List<WsWell> wells = wells(ws);
        assertEquals(2, wells.size());
        // "UNITED KINGDOM" does not appear in the sheet; the import sets it.
        assertEquals("UNITED KINGDOM", wells.get(0).getHeader().getCountry());
        assertEquals("OpB", wells.get(1).getHeader().getOperator());
        // W-1 gets Lista and Forties as zones, with Forties at hierarchy level 4. The "S1
        // Sequence" row gives no zone and instead becomes the pick checked below.
        assertEquals("Lista FM 1000.0-1100.0;Forties SST 1020.0-1050.0;", zones(wells.get(0).getInterp(0), 2));
        assertEquals(4, wells.get(0).getInterp(0).getIGDList(2).get(1).getHier());
        // W-2's Forties cells are null and its S1 cells empty, so only Lista 900-950 is stored for
        // it.
        assertEquals("Lista FM 900.0-950.0;", zones(wells.get(1).getInterp(0), 2));
        SQPick pick = wells.get(0).getInterp(0).getSQPicks().get(0);
        assertEquals("S1", pick.getSurface().getName());
        assertEquals(1100.0, pick.getSample().getDepth());
    }

    @Test
    void bujakBlankHeaderRowAndDescriptorColumn() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "bujak2.xls",
                r(null, null, "W-1", "W-1"),
                r(),
                r(null, "OPERATOR", "OpA", null),
                r(null, "Stratigraphic Unit", "Top", "Base"),
                r("FORMATION", "Lista FM", "1000", "1100"));
        new WellLstratBujakXLS(ws, f, 'M', new HashSet<>());
        // a blank row is passed over; an empty descriptor cell still leaves the label in place
        WsWell w = wells(ws).get(0);
        assertEquals("OpA", w.getHeader().getOperator());
        // The unit label comes from column B, "Lista FM", not from the "FORMATION" descriptor in
        // column A.
        assertEquals("Lista FM 1000.0-1100.0;", zones(w.getInterp(0), 2));
    }
}
