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
}
