package model3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model3.organiser.AnnotationReader;

import static org.junit.jupiter.api.Assertions.*;

/** J52-J54: the organiser importers (annotation directories, lithology intervals, palaeo-environment records). */
class OrganiserJobTest {

    @TempDir
    Path dir;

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
        analysis(wellDir, "1000_m_CU_M_ADM_1",
                "Annotation,Id,Taxon\nannotation 1,1,Globigerina bulloides\nannotation 2,2,Globigerina bulloides\n"
                        + "annotation 3,3,Orbulina universa\nannotation 4,4,\n",
                "Annotation,Id,Taxon\nannotation 1,1,Orbulina universa\n");
        AnnotationReader r = new AnnotationReader(ws, wellDir.toFile());
        WsWell w = r.getWell();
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
        SBdb again = TextImportJobTest.reopen(dir);
        Well stored = again.getWell(ids.get(0));
        stored.getAnalyses('M', null, 0);
        assertEquals("Globigerina bulloides=2;Orbulina universa=2;", TextImportJobTest.occs(stored.getSamples().get(0)));
    }

    @Test
    void annotationDirectoryRules() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        Path wellDir = Files.createDirectories(dir.resolve("W-2"));
        Files.writeString(wellDir.resolve("readme_a_b_c_d_e.csv"), "x\n1,Elphidium crispum\n");
        analysis(wellDir, "notes_only");
        // the header row is skipped; the first cell naming a taxon fixes the column for the file
        Path a = analysis(wellDir, "200_ft_SC_P_JD_2",
                "Elphidium crispum\n1,Ammonia beccarii,more words\nBolivina robusta,Ammonia beccarii\n2,,Bolivina robusta\n");
        Files.writeString(a.resolve("skip.txt"), "h\nBolivina robusta\n");
        // a non-numeric analysis number drops the analysis
        analysis(wellDir, "300_ft_SC_P_JD_x", "h\nBolivina robusta\n");
        WsWell w = new AnnotationReader(ws, wellDir.toFile()).getWell();
        assertEquals('F', w.getWellUnits());
        Sample s = w.getSample(null, 60.96, com.valdetix.model3.well.sample.SampleType.SC);
        assertEquals("Ammonia beccarii=2;", TextImportJobTest.occs(s));
        AnalystHeader h = s.getSmpdtls().get(0).getHeader();
        assertEquals("JD/P/2", h.getAnalyst() + "/" + h.getDiscID() + "/" + h.getAnalyNumber());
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
        assertEquals(List.of("Sand", "Pyrite", "Mud", "Shale"), liths.stream().map(WsLithology::getDescription).toList());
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
        SBdb again = TextImportJobTest.reopen(dir);
        assertEquals(List.of("304.8-335.28 Sand", "350.52 Pyrite"), liths(again.getWell(ids.get(0))));
        assertEquals(List.of("10.0-20.0 Shale"), liths(again.getWell(ids.get(1))));
    }

    static List<String> liths(Well w) throws Exception {
        return w.getLithIntervals().stream().map(l -> Math.round(l.getTopDepth() * 100) / 100.0
                + (l instanceof LithInterval i ? "-" + Math.round(i.getBaseDepth() * 100) / 100.0 : "") + " "
                + (l.getLithology() instanceof WsLithology ? l.getLithCode() : l)).toList();
    }
}
