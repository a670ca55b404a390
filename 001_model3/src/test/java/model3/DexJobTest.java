package model3;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J63: DEX data-exchange files written from a workspace and read back. */
class DexJobTest {

    @TempDir
    Path dir;

    /** Workspace of db: well D-1 (100 m, 200 m), Ammodiscus tenuis counted 12 at 100 m, zone NN1 of scheme "NN zones". */
    static SBdb filledWorkspace(SBdb db) throws Exception {
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        IGDScheme zones = ws.addIGDScheme(4, "NN zones", "");
        zones.addUnit(new IGDUnit.Builder(ws).name("NN1").hier(1));
        zones.addUnit(new IGDUnit.Builder(ws).name("NN2").hier(1));
        Taxon t = ws.addTaxon(new Taxon.Builder().species("tenuis"), new Genus.Builder().genusName("Ammodiscus"),
                "FOBC", 5, "Ammodiscus tenuis");
        WellHeader h = WorkspaceStoreJobTest.header("D-1", "Delta 1");
        h.setTerminalDepth(3000);
        WsWell w = ws.addWellToWorkspace(0, "file", h);
        w.loadInterps();
        Sample s1 = w.addSample(100.0, SampleType.CU, "a");
        Sample s2 = w.addSample(200.0, SampleType.CU, "b");
        AnalystHeader hdr = w.getAnalystHeader(TestDb.ADMIN, 'M', 1, true);
        SamplesJobTest.wsAnalyse(ws, s1, hdr).insertOccurrence(
                new TaxonOcc.Builder(ws, t, Situation.INSITU, false, 0).count(0, 12, 0), w.getWellID(), false);
        SamplesJobTest.wsAnalyse(ws, s2, hdr);
        IGDUnit nn1 = (IGDUnit) zones.getUnits().get(0);
        w.getAddInterp(ws.getInterp(0)).addZone(new IGDIntervalZone.Builder(ws, 4, s1, s2, 1, zones.getSchID())
                .uppZone(nn1.getUnitID()).uppInf("NN1"), w);
        return ws;
    }

    static Path write(SBdb ws, SBdb db, Path file, Set<Integer> dataTypes) throws Exception {
        try (FileWriter out = new FileWriter(file.toFile())) {
            new DEXFile(out, ws, db, dataTypes, 'D', 0, false, 0);
        }
        return file;
    }

    @Test
    void writtenFileReadsBackTheSameWellSamplesTaxaAndZones() throws Exception {
        SBdb db = XmlExportJobTest.filledDb(dir);
        SBdb ws = filledWorkspace(db);
        Path file = write(ws, db, dir.resolve("d.dex"), new HashSet<>(Set.of(SBdb.DTSAMPLES, 2, 11)));
        String text = Files.readString(file);
        assertTrue(text.contains("Data prepared by = Acme & Co"), text);
        assertTrue(text.contains("Location = Oslo"), text);

        SBdb back = WorkspaceStoreJobTest.workspace(db);
        Set<Integer> dataTypes = new HashSet<>();
        new DEXFile(back, db.getUser(), file.toString(), dataTypes, db.getLithdesc(), 0);
        Well w = back.getWellIterator().next();
        assertEquals("D-1", w.getHeader().getWellCode());
        assertEquals("Delta 1", w.getHeader().getWellName());
        assertEquals(3000, w.getHeader().getTD(), 1e-6);
        assertEquals(List.of(100.0, 200.0), WorkspaceStoreJobTest.depths(w));
        List<TaxonOcc> occs = w.getSamples().get(0).getAnalysesCopy().get(0).getOccurUnsorted();
        assertEquals(1, occs.size());
        assertEquals("Ammodiscus tenuis", occs.get(0).getTaxon().toString());
        assertEquals(12, occs.get(0).getMedium());
        IGDScheme zones = back.getIGDScheme("NN zones", 4);
        assertEquals(List.of("NN1", "NN2"), zones.getUnits().stream().map(IGDUnitBase::getName).toList());
        List<IGDIntervalZone> read = w.getInterp(0).getIGDList(4);
        assertEquals(1, read.size());
        assertEquals("NN1", read.get(0).getUppInf());
        assertEquals(200.0, read.get(0).getBaseSample().getDepth(), 1e-9);
        assertTrue(dataTypes.containsAll(Set.of(SBdb.DTSAMPLES, 2, 11)), dataTypes.toString());
    }
}
