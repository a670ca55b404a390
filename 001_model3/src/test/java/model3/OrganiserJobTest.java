/*
 * Tests the organiser importers that fill a workspace (an SBdb from TextImportJobTest.workspace)
 * from annotation directories, lithology CSV files and palaeo-environment records. Each importer
 * builds workspace wells, samples and intervals in memory. TextImportJobTest.store then copies the
 * chosen data types into the database and returns the new well IDs in workspace well order. The
 * tests reopen the database and compare text summaries before and after storing. These summaries
 * come from the envs and liths helpers and from TextImportJobTest.occs.
 */
package model3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valdetix.model3.well.sample.SampleType;

import model3.organiser.AnnotationReader;
import model3.organiser.PaleoImporSampletRecord;
import model3.organiser.PaleoRangeImportRecord;
import model3.organiser.PaleoWorkspaceImporter;
import util.DepthParseException;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** The organiser importers (annotation directories, lithology intervals, palaeo-environment records). */
class OrganiserJobTest {

    @TempDir
    Path dir;

    /**
     * Makes one analysis subdirectory under the well directory and writes each CSV text as f0.csv,
     * f1.csv and so on. With no texts, the directory is left empty.
     */
    static Path analysis(Path well, String name, String... csv) throws Exception {
        Path a = Files.createDirectories(well.resolve(name));
        for (int i = 0; i < csv.length; i++)
            Files.writeString(a.resolve("f" + i + ".csv"), csv[i]);
        return a;
    }

    @Test
    void annotationDirectoryIsStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        Path wellDir = Files.createDirectories(dir.resolve("W-1"));
        // The directory name carries the depth (1000), its unit (m), the sample type (CU) and
        // further fields. Test two shows the last three become the disc ID, the analyst and the
        // analysis number.
        analysis(wellDir, "1000_m_CU_M_ADM_1",
                "Annotation,Id,Taxon\nannotation 1,1,Globigerina bulloides\nannotation 2,2,Globigerina bulloides\n"
                        + "annotation 3,3,Orbulina universa\nannotation 4,4,\n",
                "Annotation,Id,Taxon\nannotation 1,1,Orbulina universa\n");
        AnnotationReader r = new AnnotationReader(ws, wellDir.toFile());
        WsWell w = r.getWell();
        // The reader's well is the one it added to the workspace, not a copy.
        assertSame(w, TextImportJobTest.wells(ws).get(0));
        assertEquals("W-1", w.getWellName());
        Sample s = w.getSamples().get(0);
        assertEquals(1000, s.getDepth('M'), 1e-9);
        assertEquals(Smpdtl.AnalysisType.ANALYSED, s.getSmpdtls().get(0).getAnalysisType());
        // one count per row, summed over the analysis' files
        assertEquals("Globigerina bulloides=2;Orbulina universa=2;", TextImportJobTest.occs(s));

        Set<Integer> dt = Set.of(SBdb.DTSAMPLES, SBdb.DTMICRO);
        List<Integer> ids = TextImportJobTest.store(ws, db, dt);
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well stored = again.getWell(ids.get(0));
        // The analyses are loaded before the samples are read, because occs needs them on the
        // stored sample.
        stored.getAnalyses('M', null, 0);
        assertEquals("Globigerina bulloides=2;Orbulina universa=2;", TextImportJobTest.occs(stored.getSamples().get(0)));
    }

    @Test
    void annotationDirectoryRules() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        Path wellDir = Files.createDirectories(dir.resolve("W-2"));
        // A CSV lying directly in the well directory and an empty directory add no analysis. The
        // count at the end stays 1.
        Files.writeString(wellDir.resolve("readme_a_b_c_d_e.csv"), "x\n1,Elphidium crispum\n");
        analysis(wellDir, "notes_only");
        // the header row is skipped; the first cell naming a taxon fixes the column for the file
        Path a = analysis(wellDir, "200_ft_SC_P_JD_2",
                "Elphidium crispum\n1,Ammonia beccarii,more words\nBolivina robusta,Ammonia beccarii\n2,,Bolivina robusta\n");
        // A non-CSV file inside a valid analysis is not read.
        Files.writeString(a.resolve("skip.txt"), "h\nBolivina robusta\n");
        // a non-numeric analysis number drops the analysis
        analysis(wellDir, "300_ft_SC_P_JD_x", "h\nBolivina robusta\n");
        WsWell w = new AnnotationReader(ws, wellDir.toFile()).getWell();
        assertEquals('F', w.getWellUnits());
        // 200 ft × 0.3048 = 60.96, so getSample is given the depth in metres even though the
        // well's units are feet.
        Sample s = w.getSample(null, 60.96, SampleType.SC);
        // The first row fixes column 1. The rows "1,Ammonia…" and "Bolivina…,Ammonia…" then both
        // count Ammonia beccarii. The third row's column 1 is empty and counts nothing, and the
        // other columns are never read.
        assertEquals("Ammonia beccarii=2;", TextImportJobTest.occs(s));
        AnalystHeader h = s.getSmpdtls().get(0).getHeader();
        assertEquals("JD/P/2", h.getAnalyst() + "/" + h.getDiscID() + "/" + h.getAnalyNumber());
        // Only one distinct taxon reaches the workspace: Bolivina robusta and Elphidium crispum,
        // in unread rows and columns, are not added.
        assertEquals(1, new java.util.HashSet<>(ws.getTaxa()).size());
        int analyses = 0;
        for (Sample x : w.getSamples())
            analyses += x.getSmpdtls().size();
        assertEquals(1, analyses);
    }

    @Test
    void lithologyIntervalsAreStored() throws Exception {
        SBdb db = WellDepthDataMoreJobTest.withLithologies(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        // Feet is taken from the "# Depth Units" line. The line ",ignored" and the short row are
        // not intervals. The thin Shale row is 0.005 ft = 0.001524 m thick.
        Path f = TextImportJobTest.write(dir, "lith.csv", "# Lithology export\n# Depth Units: feet\n,ignored\n"
                + "Well,Field,UWI,Source,Top,Base,Lithology\n"
                + "A-1,x,x,x,1000,1100,Sand\n"
                + "A-1,x,x,x,1100,1100.005,Shale\n"      // thinner than 0.0029 m: skipped
                + "A-1,x,x,x,1100,1200,Pyrite\n"         // an accessory becomes a qualifier mid-way
                + "A-1,x,x,x,1200,1300,Mud\n"            // left unlinked: not added
                + "short,row\n"
                + "B-2,x,x,x,10m,20m,Shale\n");
        java.util.LinkedList<WsLithology> liths = new java.util.LinkedList<>();
        java.util.Map<WsWell, java.util.LinkedList<LithBase>> map = new java.util.LinkedHashMap<>();
        model3.organiser.LithologyImporter imp = new model3.organiser.LithologyImporter(f.toFile(), ws, db, liths, map);
        // Each description appears once, in the order the kept rows first name it. Shale comes
        // last because its first row, the thin one, was skipped, and it arrives only with B-2.
        assertEquals(List.of("Sand", "Pyrite", "Mud", "Shale"), liths.stream().map(WsLithology::getDescription).toList());
        // a depth that is not a number stops the import
        Path bad = TextImportJobTest.write(dir, "bad.csv", "Well\nC-3,x,x,x,deep,1100,Sand\n");
        // The failure comes from the constructor, so a bad depth gives no importer object to use.
        assertEquals("Invalid depth: deep", assertThrows(DepthParseException.class,
                () -> new model3.organiser.LithologyImporter(bad.toFile(), ws, db, liths, map)).getMessage());
        // Each workspace lithology whose description matches database lithology 1001, 1002 or 2001
        // is linked to it. Mud matches none of these and stays unlinked, so addIntervals leaves it
        // out.
        Lithdesc ld = db.getLithdesc();
        for (WsLithology l : liths)
            for (int id : new int[] {1001, 1002, 2001})
                if (ld.getLithology(id).getDescr().equals(l.getDescription()))
                    l.setLink(ld.getLithology(id));
        imp.addIntervals(map);
        List<WsWell> wells = TextImportJobTest.wells(ws);
        assertEquals(List.of("A-1", "B-2"), wells.stream().map(Well::getWellName).toList());
        // the intervals keep the workspace lithology, which answers with the linked ID
        assertEquals(List.of("304.8-335.28 1001", "350.52 2001"), liths(wells.get(0)));

        List<Integer> ids = TextImportJobTest.store(ws, db, Set.of(SBdb.DTLITHOLOGY));
        db.close();
        SBdb again = TestDb.reopen(dir);
        // After storing, the intervals print through their own string form, so the descriptions
        // show instead of the codes.
        assertEquals(List.of("304.8-335.28 Sand", "350.52 Pyrite"), liths(again.getWell(ids.get(0))));
        assertEquals(List.of("10.0-20.0 Shale"), liths(again.getWell(ids.get(1))));
    }

    static String envs(SBdb ws, Well w) throws Exception {
        return envs(ws, w.getInterp(0));
    }

    /**
     * Prints each environment interval of the interpretation as the terms of getUp and getLd in
     * the "Bathymetry" scheme, followed by its top and base sample depths.
     */
    static String envs(SBdb ws, WellInterp wi) throws Exception {
        EnvScheme sch = ws.getEnvScheme("Bathymetry");
        StringBuilder sb = new StringBuilder();
        for (IGDIntervalEnv e : wi.getEnvs())
            sb.append(sch.getTerm(e.getUp())).append('/').append(sch.getTerm(e.getLd())).append(' ')
                    .append(e.getTopSample().getDepth()).append('-').append(e.getBaseSample().getDepth()).append(';');
        return sb.toString();
    }

    static PaleoImporSampletRecord rec(double depth, String label, String code) {
        // Builds a CU sample record named "s" plus the depth, for the well named "Well " plus the
        // code.
        return new PaleoImporSampletRecord(null, depth, "s" + depth, SampleType.CU, label, "Well " + code, code);
    }

    @Test
    void palaeoSampleRecordsAreStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        InterpEditJobTest.envScheme(db, "Bathymetry", "Inner shelf", "Outer shelf", "Bathyal");
        db.commit();
        SBdb ws = TextImportJobTest.workspace(db);
        // records in any order; a run of one label ends at the sample where the next begins
        List<PaleoImporSampletRecord> records = new java.util.ArrayList<>(List.of(rec(300, "Outer shelf", "W1"),
                rec(100, "Inner shelf", "W1"), rec(250, "Not a term", "W1"), rec(500, "Bathyal", "W1"),
                rec(200, "Inner shelf", "W1"), rec(400, "Outer shelf", "W1")));
        new PaleoWorkspaceImporter().addSampleRecords(ws, records, db.getEnvScheme("Bathymetry"), 'F');
        WsWell w = TextImportJobTest.wells(ws).get(0);
        assertEquals("Well W1", w.getWellName());
        assertEquals('F', w.getWellUnits());
        assertEquals(3, w.getSamples().size());     // only the range boundaries become samples
        // Sorted by depth, the records are 100 and 200 Inner, 250 not a term and ignored, 300 and
        // 400 Outer, and 500 Bathyal. Each run ends at the next run's first depth, so only 100,
        // 300 and 500 become samples.
        assertEquals("Inner shelf/Inner shelf 100.0-300.0;Outer shelf/Outer shelf 300.0-500.0;Bathyal/Bathyal 500.0-500.0;",
                envs(ws, w));

        // The workspace interpretation is linked to database interpretation 0 before storing, so
        // the environments go into that interpretation.
        ws.getInterp(0).setLink(db.getInterp(0));
        List<Integer> ids = TextImportJobTest.store(ws, db, Set.of(SBdb.DTSAMPLES, SBdb.DTENV));
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well r = again.getWell(ids.get(0));
        WellInterp ri = LOCJobTest.interp(r, again.getInterp(0));
        // The stored environments are read only after loadInterp has filled the well
        // interpretation.
        r.loadInterp(ri);
        assertEquals("Inner shelf/Inner shelf 100.0-300.0;Outer shelf/Outer shelf 300.0-500.0;Bathyal/Bathyal 500.0-500.0;",
                envs(again, ri));
    }

    @Test
    void palaeoRangeRecordsAndSchemeRules() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        InterpEditJobTest.envScheme(db, "Bathymetry", "Inner shelf", "Outer shelf", "Bathyal");
        db.commit();
        SBdb ws = TextImportJobTest.workspace(db);
        PaleoWorkspaceImporter imp = new PaleoWorkspaceImporter();
        imp.addSampleRecords(ws, List.of(rec(50, "Inner shelf", "W1")), db.getEnvScheme("Bathymetry"), 'M');
        // equal labels merge; a change of either label starts a new range; ranges go to the well of that code
        List<PaleoRangeImportRecord> ranges = new java.util.ArrayList<>(List.of(
                new PaleoRangeImportRecord(200, "SC", 300, "SC", "Outer shelf", "Bathyal", "x", "W1"),
                new PaleoRangeImportRecord(100, "CU", 150, null, "Inner shelf", null, "x", "W1"),
                new PaleoRangeImportRecord(150, null, 200, "CU", "Inner shelf", null, "x", "W1")));
        // The ranges are given out of order. 100–150 and 150–200 share "Inner shelf" and a null
        // second label, so they merge into one range, 100–200, printed Inner/Inner. The W1 created
        // by the earlier sample record receives them, and the well count stays 1.
        imp.addRangeRecords(ws, ranges, db.getEnvScheme("Bathymetry"), 'M');
        List<WsWell> wells = TextImportJobTest.wells(ws);
        assertEquals(1, wells.size());
        assertEquals("Inner shelf/Inner shelf 50.0-50.0;Inner shelf/Inner shelf 100.0-200.0;Outer shelf/Bathyal 200.0-300.0;",
                envs(ws, wells.get(0)));
        // The base sample at 300 keeps the SC type given in the range record.
        assertEquals(SampleType.SC, wells.get(0).getSample(null, 300.0, SampleType.SC).getType());

        // a workspace scheme of the same name with other terms stops the import before any well is touched
        EnvScheme other = new EnvScheme(db, 0, "Bathymetry");
        other.addRow();
        other.setTerm(0, "Inner shelf");
        assertThrows(SBException.class, () -> imp.addSampleRecords(ws, List.of(rec(60, "Inner shelf", "W2")), other, 'M'));
        // records without a scheme term add no well
        imp.addSampleRecords(ws, List.of(rec(60, "Shelf", "W2")), db.getEnvScheme("Bathymetry"), 'M');
        // Still one well, so neither the throwing call nor the call without terms created W2.
        assertEquals(1, TextImportJobTest.wells(ws).size());
    }

    static List<String> liths(Well w) throws Exception {
        // Top, and base for a true interval, are rounded to two decimals. This is followed by the
        // code for a workspace lithology, or by the interval's own string form once it has been
        // stored.
        return w.getLithIntervals().stream().map(l -> Math.round(l.getTopDepth() * 100) / 100.0
                + (l instanceof LithInterval i ? "-" + Math.round(i.getBaseDepth() * 100) / 100.0 : "") + " "
                + (l.getLithology() instanceof WsLithology ? l.getLithCode() : l)).toList();
    }
}
