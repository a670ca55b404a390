/*
 * Runs each spreadsheet and CSV reader over small files that Sheets writes into the test
 * directory. The readers load into a workspace SBdb layered on a fresh logged-in database, and the
 * tests check the wells, samples, events, zones and comments that result. Several readers take a
 * units character, F or M, and several fill a set of integers that some tests compare with an
 * expected set. The helpers events and zonesRounded turn an interpretation into one compact
 * string, so a single assert checks names, types, order and depths together. One test also stores
 * a workspace well into the database and reads it back on a new connection.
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
import util.gridreader.GridReader;

import static model3.PetrelImportJobTest.wells;
import static model3.PetrelImportJobTest.zones;
import static model3.Sheets.r;
import static org.junit.jupiter.api.Assertions.*;

/** Spreadsheet and CSV readers into a workspace; store of imported headers. */
class SpreadsheetImportJobTest {

    @TempDir
    Path dir;

    static String events(WellInterp wi) {
        StringBuilder sb = new StringBuilder();
        for (WellEvent e : wi.getEvents())
            sb.append(e.getEvent().getName()).append(' ').append(e.getType()).append('@').append(Math.round(e.getSample().getDepth() * 100) / 100.0).append(';');
        return sb.toString();
    }

    @Test
    void bseeWellEvents() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "bsee.xls",
                r("API", "Depth", "Type", "Event", "Remark"),
                r("177-1", "1000", "LAD", "Globorotalia menardii", "x"),
                r("177-1", "1000", "FAD", "Discoaster brouweri", null),
                r("177-1", "deep", "FAD", "Lost event", null),
                r("177-2", "2000", "LAD", "Globorotalia menardii", null));
        Set<Integer> dt = new HashSet<>();
        // The constructor itself runs the import; it reads depths in feet and fills the set passed
        // in.
        new WellEventBSEEXLS(ws, f, 'F', dt);
        assertEquals(Set.of(1, 16), dt);
        List<WsWell> w = wells(ws);
        assertEquals(2, w.size());
        assertEquals("177-1", w.get(0).getWellCode());
        // depths in feet are stored in metres; both events share one CU sample; the bad depth row is skipped
        assertEquals(1, w.get(0).getSamples().size());
        assertEquals("CU", w.get(0).getSamples().get(0).getType().toString());
        // 1000 ft times 0.3048 gives 304.8 m. LAD is expected to become Top and FAD to become
        // Base.
        assertEquals("Discoaster brouweri Base@304.8;Globorotalia menardii Top@304.8;", events(w.get(0).getInterp(0)));
        // Both wells refer to one and the same event object for Globorotalia menardii, so a name
        // read twice yields a single event.
        assertSame(w.get(0).getInterp(0).getEvents().get(1).getEvent(), w.get(1).getInterp(0).getEvents().get(0).getEvent());
    }

    @Test
    void equinorWellEvents() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        // Well Name and API label rows and a blank row come before the column titles, and the
        // header values sit in the second cell.
        File f = Sheets.xls(dir, "equinor.xlsx",
                r("Well Name", "34/10-A-1"),
                r("API", "NO-34-10-A-1"),
                r(),
                r("Measured Depth (m)", "Datum/Event", "Age", "Event Type", "User Name", "Confidence", "Comments"),
                r("1000", "LO Globigerina", "Eo", "bio", "JD", "Fair", "rare"),
                r("1010", "FO Discoaster", "Eo", "bio", "JD", null, null),
                r("1050", "Paleocene Top", null, null, "CHRON", null, null),
                r("1300", "Paleocene Base", null, null, "CHRON", null, null),
                r("1100", "K200 Top", null, null, "CHRON", null, null),
                r(null, "No depth", null, null, "JD", null, null));
        Set<Integer> dt = new HashSet<>();
        new WellEventEquinorXLS(ws, f, 'M', dt);
        assertEquals(Set.of(1, 16, 10, 5, 14), dt);
        WsWell w = wells(ws).get(0);
        assertEquals("34/10-A-1", w.getWellName());
        assertEquals("NO-34-10-A-1", w.getWellCode());
        WellInterp wi = w.getInterp(0);
        // LO and FO prefixes become Top and Base of the rest of the name. Only the two bio rows
        // are expected to become events; the CHRON rows become zones and picks, and the row
        // without a depth adds none.
        assertEquals("Globigerina Top@1000.0;Discoaster Base@1010.0;", events(wi));
        // The Confidence text Fair is expected to map to PROBABLE.
        assertEquals(com.valdetix.model3.scheme.Confidence.PROBABLE, wi.getEvents().get(0).getConfidence());
        // a Base row closes the zone its Top opened
        assertEquals("Paleocene 1050.0-1300.0;", zones(wi, 3));
        // K200 Top has no matching Base row, so it is expected to become a sequence pick named
        // K200 rather than a zone.
        assertEquals("K200", wi.getSQPicks().get(0).getSurface().getName());
        // The Comments cell of the first event row becomes the interpretation's first comment.
        assertEquals("rare", wi.getComments().get(0).getText());
    }

    @Test
    void wellHeadersThenStoreIntoDatabase() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        File f = Sheets.xls(dir, "headers.xls",
                r("Well name", "API", "Operator", "Country", "TD", "Latitude", "Longitude", "SPUD date", "Units", "Nonsense"),
                r("Alpha 1", "A-1", "OpCo", "Norway", "10000", "60°30'36.0\"N", "2.5", "01.02.2003", "ft", "?"),
                r("Beta 2", "B-2", "BetaCo", "UK", "2000", "91°00'00.0\"N", "-1.25", null, null, null),
                r(null, null, "no name", null, null, null, null, null, null, null));
        // The reader works on an open GridReader, which the caller closes in finally even when
        // parsing throws.
        GridReader in = GridReader.getGridReader(f.getPath(), null);
        try {
            new WellHeaderXLS(ws, in, 'M');
        } finally {
            in.close();
        }
        List<WsWell> w = wells(ws);
        // The third row has no well name and is expected to be skipped, which leaves two wells.
        assertEquals(2, w.size());
        com.valdetix.model3.well.WellHeader a = w.get(0).getHeader().getWellHeaderCopy();
        assertEquals("A-1", a.getWellCode());
        assertEquals("OpCo", a.getOperator());
        // 60°30'36.0"N is 60 + 30/60 + 36/3600 = 60 + 0.5 + 0.01 = 60.51 decimal degrees.
        assertEquals(60.51, a.getLat_dec(), 1e-9);
        // The Units cell ft makes the TD be read in feet even though the reader runs in metres:
        // 10000 × 0.3048 = 3048.0 m.
        assertEquals(3048.0, a.getTerminalDepth(), 1e-9);
        // The dotted spud date is read with the day first and the month second.
        assertEquals(java.time.LocalDate.of(2003, 2, 1), a.getSpudDate());
        // an out-of-range D°M'S" latitude is left unset
        assertNull(w.get(1).getHeader().getWellHeaderCopy().getLat_dec());
        // Beta 2 has no Units cell, so its TD of 2000 stays in metres.
        assertEquals(2000.0, w.get(1).getHeader().getWellHeaderCopy().getTerminalDepth(), 1e-9);

        // link the workspace well to a database well of the same name and code, store the
        // fields the database header lacks, and read them back on a new connection
        com.valdetix.model3.well.WellHeader h = new com.valdetix.model3.well.WellHeader();
        h.setWellCode("B-2");
        h.setWellName("BETA 2");
        h.setCountry("UK");
        h.setTerminalDepth(2000);
        Well dbWell = db.addWell(h);
        db.commit();
        WsWell wsB = w.get(1);
        // The database well is named BETA 2 and the sheet's well is Beta 2, and match is still
        // expected to link them.
        wsB.match(db, true);
        assertSame(dbWell, wsB.getLink());
        // updateStatus runs before store. The stored header then carries the operator and
        // longitude that the database header was created without.
        wsB.updateStatus();
        wsB.store(Set.of(SBdb.DTSAMPLES));
        db.commit();
        db.close();
        // A fresh connection, logged in again, shows that the header fields were committed.
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        com.valdetix.model3.well.WellHeader stored = again.getWell(dbWell.getWellID()).getHeader().getWellHeaderCopy();
        assertEquals("BetaCo", stored.getOperator());
        assertEquals(-1.25, stored.getLong_dec(), 1e-9);
        again.close();
    }

    @Test
    void wellEPaleoEventsAndEnvironments() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // Builds an environment scheme with Neritic in row 0 and Bathyal in row 1. It is stored
        // and committed before the workspace is made, so the reader can be given the scheme
        // fetched by id.
        EnvScheme env = new EnvScheme(db, 0, "Paleo Env");
        env.addRow();
        env.setTerm(0, "Neritic");
        env.addRow();
        env.setTerm(1, "Bathyal");
        db.addEnvScheme(env);
        db.commit();
        SBdb ws = new SBdb(db);
        //                 A      B     C      D     E    F      G      H   I      J   K           L     M    N   O   P
        File f = Sheets.xls(dir, "epaleo.xls",
                r("UWI", "Lat", "Long", "Oper", "No", "Blk", "Src", "", "Dep", "", "Event", "Abr", "Q", "", "", "Env", "", "", "", "Comment"),
                r("1770", "28.5", "-90.1", "OpCo", "1", "GC 12", "PAL", "", "1000", "", "Bulimina 1", "B1", "?", "", "", "Bathyal", "", "", "", "good"),
                r("1770", "28.5", "-90.1", "OpCo", "1", "GC 12", "PAL", "", "1500", "", "Cib carstensi", "", "", "", "", "Abyssal", "", "", "", ""), // term not in the scheme: no interval
                r("1771", "28.6", "-90.2", "OpCo", "2", "GC 13", "OTHER", "", "800", "", "Bulimina 1", "", "", "", "", "Neritic"));
        Set<Integer> dt = new HashSet<>();
        // Depths are in feet: 1000 ft gives 304.8 m and 1500 ft gives 457.2 m.
        new WellEPaleoReader(ws, f, 'F', dt, db.getEnvScheme(env.getID()));
        assertEquals(Set.of(1, 15, 16), dt);
        List<WsWell> w = wells(ws);
        assertEquals(2, w.size());
        // The well name joins the Blk and No columns, GC 12 and 1, with a space; the well code
        // comes from UWI.
        assertEquals("GC 12 1", w.get(0).getWellName());
        assertEquals("1770", w.get(0).getWellCode());
        // The sheet has no country column, yet the country is expected to be USA.
        assertEquals("USA", w.get(0).getHeader().getCountry());
        // Each Src value names its own interpretation, PAL or OTHER, which is looked up in the
        // workspace by name.
        WellInterp pal = w.get(0).getInterp(ws.getInterp("PAL").getInterpID());
        assertEquals("Bulimina 1 Top@304.8;Cib carstensi Top@457.2;", events(pal));
        // The Q column gives the qualifier and the Abr column gives the event abbreviation.
        assertEquals("?", pal.getEvents().get(0).getQualifier());
        assertEquals("B1", pal.getEvents().get(0).getEvent().getAbr());
        // Only the Bathyal row of this well gives an environment interval.
        assertEquals(1, pal.getEnvs().size());
        assertEquals(2, pal.getEnvs().get(0).getUp());
        assertNotNull(w.get(1).getInterp(ws.getInterp("OTHER").getInterpID()));
    }

    @Test
    void igdWorkbookSheets() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        // One workbook carries five sheets, each with its own column titles; the reader handles
        // them in a single call.
        File f = Sheets.write(dir, "igd.xls",
                "Chronostratigraphy", new String[][]{
                        r("WELL NAME", "WELL CODE", "TOP DEPTH (ft)", "BASE DEPTH (ft)", "TOP BOUNDARY", "BASE BOUNDARY", "AGE"),
                        r("Well 1", "w1", "1000", "2000", "Conf", "Probable.", "?Miocene - Oligocene"), // codes match in upper case
                        r("Well 1", "W1", "2000", "2500", "Fault", "", "Eocene")},
                "Micro Comments", new String[][]{
                        r("WELL CODE", "DEPTH", "COMMENT"),
                        r("W1", "3000", "Barren"),
                        r("W1", "3100", null)},
                "Micro Events", new String[][]{
                        r("WELL CODE", "MD", "EVENT", "TYPE", "COMMENTS"),
                        r("W1", "1500", "Orbulina universa", "FAD", "common")},
                "Sequence", new String[][]{
                        r("WELL CODE", "TOP DEPTH", "TOP BOUNDARY", "LEGEND"),
                        r("W1", "1200", "Confident", "K10 MFS")},
                "Notes", new String[][]{
                        r("WELL CODE", "Whatever"),
                        r("W1", "x")});
        Set<Integer> dt = new HashSet<>();
        new IGDXLSReader(ws, f, dt, 'M');
        List<WsWell> w = wells(ws);
        // w1 and W1 name the same well, so only one well results.
        assertEquals(1, w.size());
        assertEquals("Well 1", w.get(0).getWellName());
        WellInterp wi = w.get(0).getInterp(0);
        // the zone without a base boundary is not inserted; depths from "(ft)" columns are converted
        List<IGDIntervalZone> chrono = wi.getIGDList(3);
        assertEquals(1, chrono.size());
        IGDIntervalZone z = chrono.get(0);
        // The age text ?Miocene - Oligocene is expected to give Miocene as the upper part.
        assertEquals("Miocene", z.getUppInf());
        // The 1000 ft and 2000 ft values from the (ft) columns become 304.8 m and 609.6 m.
        assertEquals(304.8, z.getTopSample().getDepth(), 1e-9);
        assertEquals(609.6, z.getBaseSample().getDepth(), 1e-9);
        assertEquals("Barren", wi.getComments().get(0).getText());
        assertEquals("Orbulina universa", wi.getEvents().get(0).getEvent().getName());
        assertEquals("K10 MFS", wi.getSQPicks().get(0).getSurface().getName());
        // The filled set is expected to include 10 among its values.
        assertTrue(dt.contains(10));
    }

    @Test
    void igdWorkbookSheetErrors() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // an unknown title skips its sheet, the other sheets still load, and the error names the sheet
        File f = Sheets.write(dir, "bad.xls",
                "Biozone", new String[][]{
                        r("WELL CODE", "TOP DEPTH", "BASE DEPTH", "TOP BOUNDARY", "BASE BOUNDARY", "ZONE", "COLOUR"),
                        r("W2", "10", "20", "Conf", "Conf", "N1", "red")},
                "Age", new String[][]{
                        r("WELL CODE", "TOP DEPTH", "BASE DEPTH", "TOP BOUNDARY", "BASE BOUNDARY", "AGE"),
                        r("W2", "10", "20", "Conf", "Conf", "Pliocene")});
        // The Biozone sheet fails on its ZONE title, but the exception is raised only after the
        // Age sheet has loaded, as the next assert shows.
        util.SBException e = assertThrows(util.SBException.class, () -> new IGDXLSReader(ws, f, new HashSet<>(), 'M'));
        assertEquals("Error reading sheet 'Biozone': Unrecognised column title: ZONE", e.getMessage());
        assertEquals("Pliocene", wells(ws).get(0).getInterp(0).getIGDList(3).get(0).getUppInf());
        // an unknown boundary word stops the import
        File g = Sheets.write(dir, "bnd.xls", "Age", new String[][]{
                r("WELL CODE", "TOP DEPTH", "BASE DEPTH", "TOP BOUNDARY", "BASE BOUNDARY", "AGE"),
                r("W3", "10", "20", "Conf", "Bogus", "Pliocene")});
        // A boundary error carries no sheet prefix in its message, unlike the column-title error
        // above.
        e = assertThrows(util.SBException.class, () -> new IGDXLSReader(new SBdb(db), g, new HashSet<>(), 'M'));
        assertEquals("Unrecognised boundary type: Bogus", e.getMessage());
    }

    @Test
    void igdWorkbookDepthTextInFeet() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.write(dir, "feet.xls", "Micro Comments", new String[][]{
                r("WELL CODE", "DEPTH", "COMMENT"),
                r("W4", "1000 ft", "Barren")});
        new IGDXLSReader(ws, f, new HashSet<>(), 'M');
        // a depth cell naming feet is read in feet on a metre sheet
        Sample s = wells(ws).get(0).getSamples().get(0);
        // The depth text 1000 ft gives 304.8 m, and the sample keeps F as its display units.
        assertEquals(304.8, s.getDepth(), 1e-9);
        assertEquals('F', s.displayUnits);
    }

    @Test
    void genericBiofaciesWorkbook() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "biofacies.xls",
                r("Top", "No", "Base", "No", "Zone", "Subzone"),
                r("100", "1", "200", "2", "Zone A", "Sub a1"),
                r("200", "2", "300", "3", null, null),
                r("300", "3", "400", "4", "Zone B", null));
        Set<Integer> dt = new HashSet<>(Set.of(99));
        new GenericReaderXLS(ws, f.getPath(), dt);
        // The set started as {99} and is expected to end as exactly {11}, so the earlier value
        // does not survive the reader.
        assertEquals(Set.of(11), dt);
        WellInterp wi = wells(ws).get(0).getInterp(0);
        // The zones land in a scheme named Biofacies, found by the zone's scheme id and IGD type
        // 4.
        assertEquals("Biofacies", ws.getIGDScheme(wi.getIGDList(4).get(0).getSchID(), 4).getName());
        // a zone runs from its first row to the last row before the next named zone; depths are feet
        assertEquals("Zone A 30.48-91.44;Sub a1 30.48-60.96;Zone B 91.44-121.92;", zonesRounded(wi, 4));
    }

    /**
     * Writes each zone of the given IGD type as name top-base with depths rounded to two decimals.
     * For example, Zone A spans the rows 100-200 and 200-300, so 100 ft to 300 ft gives
     * 30.48-91.44, while Sub a1 covers only its first row and gives 30.48-60.96.
     */
    static String zonesRounded(WellInterp wi, int igdType) {
        StringBuilder sb = new StringBuilder();
        for (IGDIntervalZone z : wi.getIGDList(igdType))
            sb.append(z.getUppInf()).append(' ').append(Math.round(z.getTopSample().getDepth() * 100) / 100.0).append('-')
                    .append(Math.round(z.getBaseSample().getDepth() * 100) / 100.0).append(';');
        return sb.toString();
    }

    @Test
    void eventDefinitionsAndCompositeStandard() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // The file name without its extension becomes the composite standard's name.
        File f = Sheets.xls(dir, "NS Standard.xls",
                r("Event", "Age", "Minus", "Comments", "Desc", "Colour"),
                r("LO Globorotalia menardii", "5.5", "0.2", "top", "planktic", "x"),
                r("FO Globorotalia menardii", "11.8", null, null, null, null),
                r("Acme Bolivina, LO Uvigerina", "7", null, null, null, null));
        EventXLSReader reader = new EventXLSReader(ws, f);
        List<String> ignored = new ArrayList<>();
        // Prefixes are gathered from the event names in order of first appearance and in upper
        // case. The unknown column Colour is reported as ignored.
        assertEquals(List.of("LO", "FO", "ACME"), reader.scanPrefixes(ignored));
        assertEquals(List.of("Colour"), ignored);
        // Only LO and FO are set as prefixes, so Acme Bolivina keeps its whole name. The
        // comma-separated cell also gives Uvigerina from LO Uvigerina.
        reader.setPrefixes("LO", "FO");
        reader.getEvents(ws);
        SBEvent menardii = ws.getSBEvent("Globorotalia menardii");
        assertNotNull(menardii);
        assertNotNull(ws.getSBEvent("Uvigerina"));
        assertNotNull(ws.getSBEvent("Acme Bolivina"));
        // only events linked to the database go into the composite standard
        menardii.setLink(db.addSBEvent(new SBEvent.Builder().name("Globorotalia menardii").isGenerate(true)));
        List<util.SBException> errors = new ArrayList<>();
        CompositeStandard cs = reader.getCompositeStandard(errors);
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals("NS Standard", cs.getName());
        // The minimum age is Age minus Minus: 5.5 - 0.2 = 5.3. The maximum, 11.8, comes from the
        // FO row, which has no Minus.
        assertEquals(5.3, cs.getMinAge(), 1e-9);
        assertEquals(11.8, cs.getMaxAge(), 1e-9);
    }

    @Test
    void eventSheetWithTypeColumnBlankTypeAndEmptyRow() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "types.xlsx",
                r("Event", "Type", "Age"),
                r("Globorotalia menardii", "LO", "5.5"),
                r(),
                r("Uvigerina", null, "7"));
        EventXLSReader reader = new EventXLSReader(ws, f);
        // With a Type column the prefix is read from that column, so only LO is found.
        assertEquals(List.of("LO"), reader.scanPrefixes(new ArrayList<>()));
        reader.setPrefixes("LO", "FO");
        reader.getEvents(ws);
        // a row without a type is a single event; a row without cells adds nothing
        assertTrue(ws.getSBEvent("Globorotalia menardii").hasType(com.valdetix.model3.event.EventType.TOP));
        assertTrue(ws.getSBEvent("Uvigerina").hasType(com.valdetix.model3.event.EventType.SINGLE));
    }

    @Test
    void csvRangeChart() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // The workspace is given the admin user from the database before the reader runs, and the
        // same user name is passed to the reader.
        ws.fillUser(db, db.getUserID(TestDb.ADMIN));
        ws.setUser(TestDb.ADMIN);
        // The second line, ,,PF,PF, gives a category for each taxon column, and the PF category is
        // expected to exist afterwards.
        File f = Sheets.csv(dir, "Well 7.csv",
                "Depth,Comment,Globigerina bulloides,Orbulina universa",
                ",,PF,PF",
                "100-110,mudstone,5,R",
                "120,,12,7x",
                ",orphan,3,");
        CSVReader reader = new CSVReader(ws, GridReader.getGridReader(f.getPath(), null), new HashSet<>(), 'M', 'M', TestDb.ADMIN,
                0, 1, 2, 0, -1, -1, -1, 1, -1, -1, 2, 3, false, true, false, false,
                com.valdetix.model3.well.sample.SampleType.CU);
        WsWell w = wells(ws).get(0);
        // The well name is taken from the file name without .csv.
        assertEquals("Well 7", w.getWellName());
        List<Sample> samples = w.getSamples();
        assertEquals(2, samples.size());
        assertEquals(110.0, samples.get(0).getDepth(), 1e-9); // a "top-base" cell gives one sample; CU depth is its base
        List<Smpdtl> analyses = w.getAnalyses('M', null, 0);
        assertEquals(2, analyses.size());
        // Row 100-110 has counts 5 and R, and row 120 has 12 and 7x. Each row gives two
        // occurrences, with the x of 7x split off.
        assertEquals(2, analyses.get(0).getNOccs());
        assertEquals(2, analyses.get(1).getNOccs());
        // text beside a count goes to the rejects; the row without a depth is skipped
        assertEquals(Set.of("x"), reader.rejects);
        assertTrue(ws.getCategoryService().findCategory("PF").isPresent());
    }

    @Test
    void csvRowsWithoutOccurrences() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        ws.fillUser(db, db.getUserID(TestDb.ADMIN));
        ws.setUser(TestDb.ADMIN);
        File f = Sheets.csv(dir, "Well 8.csv",
                "Depth,Comment,Weight,Globigerina bulloides",
                "100,,,5",
                "130,dolomite,,",
                "150,,2.5,");
        new CSVReader(ws, GridReader.getGridReader(f.getPath(), null), new HashSet<>(), 'M', 'M', TestDb.ADMIN,
                0, -1, 1, 0, -1, -1, -1, 1, 2, -1, 3, 3, false, true, false, false,
                com.valdetix.model3.well.sample.SampleType.CU);
        // a comment alone makes a sample whose analysis holds it; a weight alone makes no record
        List<Sample> samples = wells(ws).get(0).getSamples();
        // Row 100 has a count, row 130 only a comment and row 150 only a weight, so two samples
        // result and the second is at 130.
        assertEquals(2, samples.size());
        assertEquals(130.0, samples.get(1).getDepth(), 1e-9);
        assertEquals("dolomite", samples.get(1).getSmpdtls().get(0).getNotes());
    }

    @Test
    void igdWorkbookWellNameWithTrailingSpaceIsOneWell() throws Exception {
        SBdb ws = new SBdb(TestDb.newLoggedIn(dir));
        File f = Sheets.write(dir, "names.xls", "Age", new String[][]{
                r("WELL NAME", "TOP DEPTH", "BASE DEPTH", "TOP BOUNDARY", "BASE BOUNDARY", "AGE"),
                r("Well 2 ", "10", "20", "Conf", "Conf", "Pliocene"),
                r("Well 2 ", "20", "30", "Conf", "Conf", "Miocene")});
        new IGDXLSReader(ws, f, new HashSet<>(), 'M');
        List<WsWell> w = wells(ws);
        assertEquals(1, w.size());
        // The trailing space in Well 2 is trimmed, so both rows land in one well with two age
        // zones.
        assertEquals("Well 2", w.get(0).getWellName());
        assertEquals(2, w.get(0).getInterp(0).getIGDList(3).size());
    }
}
