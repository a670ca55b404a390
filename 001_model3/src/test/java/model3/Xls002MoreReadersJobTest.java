package model3;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.Confidence;

import static model3.Sheets.r;
import static org.junit.jupiter.api.Assertions.*;

/** Readers moved from 002: OpenWorks picks, samples with occurrences, scheme units; stored into the database. */
class Xls002MoreReadersJobTest {

    @TempDir
    Path dir;

    @Test
    void chronoSchemeUnitsThenStore() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        File f = Sheets.xls(dir, "chrono.xls",
                r("Name", "Strat_column", "Type", "Top", "Base", "Abbrev", "Top Conf", "Base Conf", "Colour", "Remarks"),
                r("Danian", "Paleogene", "Age", "61,6", "66.0", "Da", "Probable", null, "FF0000", "x"),
                r("Selandian", "Paleogene", "Age", "59.2", "61.6", "7", null, "Possible", "#00FF00", null),
                r(null, "Paleogene", "Age", "50", "55", null, null, null, null, null));
        IGDSchemeXLSReader.read(ws, f, 3, true);
        IGDScheme wsScheme = ws.getIGDScheme("Paleogene", 3);
        List<IGDUnit> units = wsScheme.getUnitsX();
        assertEquals(2, units.size());
        IGDUnit da = wsScheme.findUnit("Danian");
        assertEquals(7, da.getHier());                       // "Age" in the extended chrono hierarchy
        assertEquals(61.6, da.getUage(), 1e-9);              // decimal comma
        assertEquals(66.0, da.getLage(), 1e-9);
        assertEquals("Da", da.getAbr());
        assertEquals(Confidence.PROBABLE, da.getConfidence(true));
        assertEquals(Confidence.CONFIDENT, da.getConfidence(false));
        assertEquals(Color.RED, da.getColour());             // bare hex
        IGDUnit se = wsScheme.findUnit("Selandian");
        assertEquals("7.0", se.getAbr());                    // numeric abbreviation
        assertEquals(Confidence.POSSIBLE, se.getConfidence(false));
        assertEquals(Color.GREEN, se.getColour());       // "Remarks" is no known title: ignored

        // copy the scheme into the database and read it back
        IGDScheme dbScheme = IGDScheme.copyToDatabase(db, wsScheme);
        db.addIGDScheme(dbScheme);
        db.commit();
        db.close();
        SBdb again = TestDb.reopen(dir);
        IGDScheme stored = again.getIGDScheme(dbScheme.getSchID());
        assertEquals("Paleogene", stored.getName());
        IGDUnit sda = stored.findUnit("Danian");
        assertEquals(61.6, sda.getUage(), 1e-9);
        assertEquals(Confidence.PROBABLE, sda.getConfidence(true));
        assertEquals(Color.RED, sda.getColour());
        assertEquals(Confidence.POSSIBLE, stored.findUnit("Selandian").getConfidence(false));
        again.close();
    }

    @Test
    void schemeSheetWithARowWithoutCells() throws Exception {
        SBdb ws = TextImportJobTest.workspace(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "chrono.xlsx",
                r("Name", "Strat_column", "Type", "Top", "Base"),
                r("Danian", "Paleogene", "Age", "61.6", "66"),
                r(),
                r("Selandian", "Paleogene", "Age", "59.2", "61.6"));
        IGDSchemeXLSReader.read(ws, f, 3, true);
        assertEquals(2, ws.getIGDScheme("Paleogene", 3).getUnitsX().size());
    }

    @Test
    void schemeRowsByStratColumnAndRejectedRows() throws Exception {
        SBdb ws = TextImportJobTest.workspace(TestDb.newLoggedIn(dir));
        File f = Sheets.xls(dir, "lstrat.xls",
                r("Unit name", "Strat_column", "Unit type", "Age_at_top", "Age_at_base", "Top conf", "Base conf", "Colour"),
                r("Lista", "North Sea", "Formation", "55", "58", "Unconformable", "?Fault", "255"),
                r("Sele", "North Sea", "Formation", "52", null, null, null, null),
                r("Balder", "North Sea", "Formation", "51", "50", null, null, null),
                r("Odd", "North Sea", "Shelf", "40", "45", null, null, null),
                r("Ekofisk", "Central", "Formation", "61", "66", null, null, null));
        IGDSchemeXLSReader.read(ws, f, 2, true);
        // a new strat_column run starts a new scheme with the next ID
        IGDScheme ns = ws.getIGDScheme("North Sea", 2);
        IGDScheme central = ws.getIGDScheme("Central", 2);
        assertEquals(1, ns.getSchID());
        assertEquals(2, central.getSchID());
        assertEquals(List.of("Ekofisk"), central.getLithostratUnits().stream().map(LithostratUnit::getName).toList());
        // kept: Lista; dropped: Sele (one age: top and base corners equal), Balder (top older than base),
        // Odd (unknown unit type: no hierarchy)
        List<LithostratUnit> units = ns.getLithostratUnits();
        assertEquals(List.of("Lista"), units.stream().map(LithostratUnit::getName).toList());
        LithostratUnit lista = units.get(0);
        assertEquals(4, lista.getHier());
        assertEquals(55, lista.getUage(), 1e-9);
        assertEquals(58, lista.getLage(), 1e-9);
        assertEquals(Boundary.UNCF, lista.getUBnd());
        assertEquals(Boundary.QFAULT, lista.getLBnd());
        assertEquals(new Color(255), lista.getColour());

        // the list form returns every named row, unchecked; text that is not an age fails the read
        assertEquals(5, IGDSchemeXLSReader.read(ws, f, 2).size());
        File bad = Sheets.xls(dir, "bad.xls", r("Name", "Top"), r("Danian", "old"));
        assertThrows(NumberFormatException.class, () -> IGDSchemeXLSReader.read(ws, bad, 3));
    }

    @Test
    void schemeColumnPerHierarchyLevel() throws Exception {
        SBdb ws = TextImportJobTest.workspace(TestDb.newLoggedIn(dir));
        // top-left "strat_column": titles in row 3, a name column per level followed by top, base, abbreviation
        File f = Sheets.write(dir, "levels.xls", "Rogaland", new String[][] {
                r("strat_column"),
                r(),
                r("Group", "From", "To", "Abbr", "Formation name", "From", "To", "Abbr"),
                r("Rogaland", "50", "60", "RO", "Lista", "55", "58", "LI"),
                r(null, null, null, null, "Sele", "52", "55", "12"),
                r(null, null, null, null, " ", "1", "2", null)});
        IGDSchemeXLSReader.read(ws, f, 2, true);
        IGDScheme s = ws.getIGDScheme("Rogaland", 2);
        assertEquals("Rogaland/2 50.0-60.0 RO;Sele/4 52.0-55.0 12.0;Lista/4 55.0-58.0 LI;",
                s.getLithostratUnits().stream().map(u -> u.getName() + "/" + u.getHier() + " " + u.getUage() + "-"
                        + u.getLage() + " " + u.getAbr() + ";").reduce("", String::concat));
    }

    static String samples(Well w) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Sample s : w.getSamples())
            sb.append(s.getType()).append('@').append(s.getDepth()).append(':').append(TextImportJobTest.occs(s)).append(' ');
        return sb.toString().trim();
    }

    @Test
    void samplesWithOccurrencesColumnRepeatThenStore() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        File f = Sheets.write(dir, "occ.xls", "Well A-1", new String[][] {
                r("Checklist of well A-1"),
                r("Depth (ft)", "Type", "Genus", "Species", "Counts"),
                r("1000", "CU", "Globigerina", "bulloides", "12"),
                r("1000", "CU", "Orbulina", "universa", "3"),
                r("1000", "SWC", "Orbulina", "universa", "1"),
                r("2000", null, "Globigerina", "bulloides", "5"),
                r(null, null, "Orbulina", "universa", "4")});
        Set<Integer> dt = new HashSet<>(Set.of(99));
        new SampleOccReaderXLS(1, ws, f, dt, db.getUser(), 'M', 'M', "CU");
        assertEquals(Set.of(SBdb.DTSAMPLES, SBdb.did2dtype('M')), dt);
        WsWell w = TextImportJobTest.wells(ws).get(0);
        assertEquals("Well A-1", w.getWellName());
        // "(ft)" in the depth title converts feet; a new sample at each new depth or type; a blank type is core;
        // the row without a depth is dropped
        assertEquals("CU@304.8:Globigerina bulloides=12;Orbulina universa=3; SC@304.8:Orbulina universa=1; "
                + "CO@609.6:Globigerina bulloides=5;", samples(w));

        List<Integer> ids = TextImportJobTest.store(ws, db, dt);
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well stored = again.getWell(ids.get(0));
        stored.getAnalyses('M', null, 0);
        assertEquals("CU@304.8:Globigerina bulloides=12;Orbulina universa=3; SC@304.8:Orbulina universa=1; "
                + "CO@609.6:Globigerina bulloides=5;", samples(stored));
        assertEquals(TestDb.ADMIN, stored.getSamples().get(0).getSmpdtls().get(0).getAnalystAbr());
        again.close();
    }

    @Test
    void samplesWithOccurrencesUnsortedDepthsAndGenusOnly() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        File f = Sheets.write(dir, "unsorted.xls", "B-1", new String[][] {
                r("Depth", "Genus", "Species", "Counts"),
                r("200", "Globigerina", "bulloides", "5"),
                r("100", "Orbulina", "universa", "3"),
                r("100", "Elphidium", null, "2")});
        new SampleOccReaderXLS(1, ws, f, new HashSet<>(), db.getUser(), 'M', 'M', "CU");
        // a shallower row starts its own sample; a genus without species gives no "null" species
        assertEquals("CO@100.0:Elphidium unknown=2;Orbulina universa=3; CO@200.0:Globigerina bulloides=5;",
                samples(TextImportJobTest.wells(ws).get(0)));
    }

    @Test
    void samplesWithOccurrencesRowNamesAndErrors() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        // ROW_NAMES: a lone first cell is a sample depth, a name and a count add an occurrence
        File f = Sheets.write(dir, "rows.xls", "B-2", new String[][] {
                r("100"),
                r("Globigerina bulloides", "7"),
                r("Nova species", "2", " "),
                r("Orbulina universa", "0"),
                r("wide", "1", "2"),
                r("120-130ft"),
                r("Nova species", " 4 ")});
        Set<Integer> dt = new HashSet<>();
        new SampleOccReaderXLS(2, ws, f, dt, db.getUser(), 'M', 'F', "SC");
        WsWell w = TextImportJobTest.wells(ws).get(0);
        // numeric depths take the units argument, a depth text its own units; zero counts and wider rows add nothing
        assertEquals("SC@30.48:Globigerina bulloides=7;Nova species=2; SC@39.624:Nova species=4;", samples(w));
        assertEquals(39.624, w.getSamples().get(1).getBaseDepth(), 1e-9);
        // an unknown taxon becomes one new workspace taxon, found again by name
        Taxon nova = ws.getTaxon("Nova species", 0, false);
        assertNotNull(nova);
        assertNotEquals(ws.getTaxon("Globigerina bulloides", 0, false).getSpecID(), nova.getSpecID());

        // COLUMN_REPEAT with top and base columns and a taxon column
        File tb = Sheets.write(dir, "tb.xls", "C-3", new String[][] {
                r("Top depth", "Base depth", "Sample type", "Taxon name", "Medium"),
                r("10", "20", "CO", "Globigerina bulloides", "1")});
        new SampleOccReaderXLS(1, ws, tb, dt, db.getUser(), 'M', 'M', "CU");
        Sample c = TextImportJobTest.wells(ws).get(1).getSamples().get(0);
        assertEquals(10, c.getTopDepth(), 1e-9);
        assertEquals(20, c.getBaseDepth(), 1e-9);
        assertEquals("Globigerina bulloides=1;", TextImportJobTest.occs(c));

        // a depth that is not a number, an unknown default sample type
        File bad = Sheets.write(dir, "bad.xls", "D-4", new String[][] {r("Depth", "Taxon"), r("deep", "Globigerina bulloides")});
        assertThrows(NumberFormatException.class,
                () -> new SampleOccReaderXLS(1, ws, bad, new HashSet<>(), db.getUser(), 'M', 'M', "CU"));
        // a depth coming back to an earlier sample of the same type repeats that sample
        File back = Sheets.write(dir, "back.xls", "F-6", new String[][] {r("Depth", "Taxon"),
                r("100", "Globigerina bulloides"), r("200", "Globigerina bulloides"), r("100", "Orbulina universa")});
        assertThrows(SampleInsertException.class,
                () -> new SampleOccReaderXLS(1, ws, back, new HashSet<>(), db.getUser(), 'M', 'M', "CU"));
        File rows = Sheets.write(dir, "rows2.xls", "E-5", new String[][] {r("100")});
        assertThrows(IllegalArgumentException.class,
                () -> new SampleOccReaderXLS(2, ws, rows, new HashSet<>(), db.getUser(), 'M', 'M', "XX"));
    }

    /** A biozone scheme "Zones" with unit NN1 (zone level) in db; returns its workspace copy. */
    static IGDScheme zoneScheme(SBdb db, SBdb ws) throws Exception {
        int schID = db.getAddIGDScheme("Zones", "", 4, 'M');
        db.getIGDScheme(schID).addUnit(new IGDUnit.Builder(db).name("NN1").hier(2));
        db.commit();
        return ws.fillIGDScheme(db, schID);
    }

    static String zoneList(WellInterp wi, int igdType) {
        StringBuilder sb = new StringBuilder();
        if (wi != null && wi.getIGDList(igdType) != null)
            for (IGDIntervalZone z : wi.getIGDList(igdType))
                sb.append(z.getUppInf()).append('/').append(z.getHier()).append('/').append(z.getUppZone() > 0 ? "u" : "-")
                        .append(' ').append(z.getTopSample().getDepth()).append('-').append(z.getBaseSample().getDepth()).append(';');
        return sb.toString();
    }

    @Test
    void openWorksZonePicksThenStore() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        IGDScheme scheme = zoneScheme(db, ws);
        File f = Sheets.write(dir, "ow.xls", "Picks", new String[][] {
                r("Well name", "Surface name", "Obs", "Depth", "Create date", "Update date"),
                r("P-1", "NN1 Top", "1", "1000", "2020-01-02 03:04:05", "2021-02-03 04:05:06"),
                r("P-1", "Foo Top", "1", "1300", null, null),
                r("P-1", "NN1 Base", "1", "1100", null, null),
                r("P-1", "NN1 Top", "2", "1050", null, null),
                r("P-1", "NN1 Base", "2", "1150", null, null),
                r("P-2", "A Top", "1", "500", null, null),
                r("P-2", "A Base", "1", "600", null, null),
                r("P-2", "B Top", "1", "550", null, null),
                r("P-2", "B Base", "1", "650", null, null)},
                "Other", new String[][] {r("x")});
        OWXLSReader reader = new OWXLSReader(ws, f);
        assertArrayEquals(new String[] {"Picks", "Other"}, reader.getSheets());
        reader.parse(0, 1, 'M', scheme, 4);
        List<WsWell> w = TextImportJobTest.wells(ws);
        assertEquals(2, w.size());
        WsWell p1 = w.get(0);
        assertEquals("P-1", p1.getWellName());
        // Top paired with the Base of the same name and obs; a Top with no Base is a zone at one depth;
        // a unit of the scheme gives its level and link, another name stays informal at the default level
        assertEquals("NN1/2/u 1000.0-1100.0;Foo/2/- 1300.0-1300.0;", zoneList(p1.getInterp(0), 4));
        IGDIntervalZone nn1 = p1.getInterp(0).getIGDList(4).get(0);
        assertEquals(3, nn1.getTopBndInt());
        assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05").getTime(), nn1.getCreated().getTime());
        // obs 2 goes to a version of its own
        assertEquals("NN1/2/u 1050.0-1150.0;", zoneList(p1.getAddInterp(ws.getInterp("Version 2")), 4));
        // a zone overlapping one already in the well is left out and reported
        assertEquals("A/2/- 500.0-600.0;", zoneList(w.get(1).getInterp(0), 4));
        assertEquals(1, reader.getNonInserts().size());
        assertTrue(reader.getNonInserts().get(0).toString().startsWith("Well: P-2 Interval: B Depth: 550.0 Reason: Error inserting interval"),
                reader.getNonInserts().toString());

        // link version 0, store P-1's samples and biozones into a new database well, read back
        ws.getInterp(0).setLink(db.getInterp(0));
        scheme.linkUnits();                 // a filled scheme's units link to the database units only on request
        Set<Integer> dt = new HashSet<>(Set.of(SBdb.DTSAMPLES, SBdb.DTBIOZONE));
        p1.getHeader().setWellCode("P1");   // format 1 gives wells a name only
        p1.getHeader().setCountry("Norway");
        p1.match(db, true);
        p1.setLink(db.addWell(p1.getHeader().getWellHeaderCopy()));
        p1.updateStatus(dt);
        p1.store(dt);
        db.commit();
        int id = p1.getLink().getWellID();
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well stored = again.getWell(id);
        stored.loadInterps();
        WellInterp ri = stored.getAddInterp(again.getInterp(0));
        stored.loadInterp(ri);
        assertEquals("NN1/2/u 1000.0-1100.0;Foo/2/- 1300.0-1300.0;", zoneList(ri, 4));
        assertEquals(again.getIGDScheme("Zones", 4).findUnit("NN1").getUnitID(), ri.getIGDList(4).get(0).getUppZone());
        again.close();
    }

    @Test
    void openWorksSequencePicksAndErrors() throws Exception {
        SBdb ws = TextImportJobTest.workspace(TestDb.newLoggedIn(dir));
        IGDScheme sq = ws.addIGDScheme(10, "OW SQ", "");
        String[] title = r("unique_wellbore_identifier", "Wellbore_Name", "pick_name", "pick_interpreter", "pick_obs_no",
                "pick_depth", "depth_unit", "pick_date", "pick_kind", "description");
        File f = Sheets.write(dir, "ow2.xls", "Picks", new String[][] {title,
                r("UW1", "Q-1", "K10 MFS Top", "EAMC", "1", "3280", "ft", "2020-05-06", "Sequence surface", "x"),
                r("UW1", "Q-1", "K20 Top", "eamc", "1", "1200.5 ", "m", "", "SEQUENCE", null),
                r("UW1", "Q-1", "K20 Base", "EAMC", "1", "1300", "m", "", "SEQUENCE", null),
                r("UW1", "Q-1", "K30 Top", "JD", "1", "1400", "m", "", "SEQUENCE", null),
                r("UW1", "Q-1", "K40 Top", "EAMC", "1", "1500", "m", "", "Formation", null),
                r("UW1", "Q-1", "K50 Top", "EAMC", "1", null, "m", "", "SEQUENCE", null),
                r("UW1", "7", "K60 Top", "EAMC", "1", "1600", "m", "", "SEQUENCE", null),
                r("UW1", "Q-1", "K10 MFS Top", "EAMC", "2", "1200.5", "m", "", "SEQUENCE", null),
                r("UW2", "Q-2", "K20 TOP", "EAMC", "1", "500", null, "", "SEQUENCE", null)});
        OWXLSReader reader = new OWXLSReader(ws, f);
        reader.parse(0, 2, 'F', sq, 10);
        List<WsWell> w = TextImportJobTest.wells(ws);
        assertEquals(2, w.size());
        assertEquals("UW1", w.get(0).getWellCode());
        WellInterp q1 = w.get(0).getInterp(ws.getInterp("Default Version").getInterpID());
        StringBuilder got = new StringBuilder();
        for (SQPick p : q1.getSQPicks()) got.append(p.getName()).append('@').append(p.getSample().getDepth()).append(p.isObserved() ? "" : "?").append(';');
        // only EAMC sequence tops; feet converted unless the row says metres; a second pick at a depth is not observed
        assertEquals("K10 MFS@999.744;K20 SB@1200.5;K10 MFS@1200.5?;", got.toString());
        assertEquals(java.sql.Date.valueOf("2020-05-06").getTime(), q1.getSQPicks().get(0).getCreated().getTime());
        assertEquals(Surface.SurfaceType.MFS, sq.getSurface("K10 MFS").getType());
        WellInterp q2 = w.get(1).getInterp(ws.getInterp("Default Version").getInterpID());
        assertEquals(152.4, q2.getSQPicks().get(0).getSample().getDepth(), 1e-9);

        // a missing column, an unknown format, a depth that is not a number
        File noUnit = Sheets.xls(dir, "nounit.xls", r("unique_wellbore_identifier", "wellbore_name"));
        SBException e = assertThrows(SBException.class, () -> new OWXLSReader(ws, noUnit).parse(0, 2, 'M', sq, 10));
        assertEquals("Can't find a column in spreadsheet with title: pick_name", e.getMessage());
        assertThrows(SBException.class, () -> reader.parse(0, 3, 'M', sq, 10));
        File bad = Sheets.xls(dir, "bad.xls", title, r("UW1", "Q-1", "K10 Top", "EAMC", "1", "deep", "m", "", "SEQUENCE", null));
        assertThrows(NumberFormatException.class, () -> new OWXLSReader(ws, bad).parse(0, 2, 'M', sq, 10));
    }

    @Test
    void openWorksZoneRowRules() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        IGDScheme scheme = zoneScheme(db, ws);
        File f = Sheets.xls(dir, "ft.xls",
                r("Depth", "Obs", "Update date", "Create date", "Surface name", "Well name"),
                r("1000", "1", "not a date", "43831", "NN1 Top", "F-1"),
                r("2000", "1", null, null, "NN1 Base", "F-1"),
                r("3000", "1", null, null, "Top", "F-1"));
        OWXLSReader reader = new OWXLSReader(ws, f);
        // columns found by title in any order; depths in the units given; a numeric date cell is an Excel date
        reader.parse(0, 1, 'F', scheme, 4);
        WellInterp wi = TextImportJobTest.wells(ws).get(0).getInterp(0);
        assertEquals("NN1/2/u 304.8-609.6;", zoneList(wi, 4));   // a bare "Top" names no interval
        IGDIntervalZone z = wi.getIGDList(4).get(0);
        assertEquals(java.sql.Timestamp.valueOf("2020-01-01 00:00:00").getTime(), z.getCreated().getTime());
        assertNull(z.getModified());

        File noObs = Sheets.xls(dir, "noobs.xls", r("Well name", "Surface name", "Depth", "Create date", "Update date"));
        SBException e = assertThrows(SBException.class, () -> new OWXLSReader(ws, noObs).parse(0, 1, 'M', scheme, 4));
        assertEquals("Can't find a column in spreadsheet with title: Obs", e.getMessage());
        assertThrows(SBException.class, () -> reader.parse(0, 1, 'M', scheme, 7));   // no default level for that type
        assertThrows(IllegalArgumentException.class, () -> reader.parse(2, 1, 'M', scheme, 4));
    }
}
