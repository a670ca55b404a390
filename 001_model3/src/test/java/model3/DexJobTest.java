/*
 * Writes DEX exchange files from a workspace and reads them back into new workspaces.
 * filledWorkspace builds a workspace with one well, two samples, one counted occurrence and one
 * biozone interval. write passes a FileWriter to the DEXFile constructor, which does the writing,
 * and try-with-resources closes the file afterwards. read uses the other DEXFile constructor,
 * which parses a file into a fresh workspace and records the data types it found in the given set.
 * The tests cover a round trip, a well in feet, a hand-written file and files that are refused.
 */
package model3;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.well.WellHeader;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** DEX data-exchange files written from a workspace and read back. */
class DexJobTest {

    /**
     * A fresh directory for each test holds both the source database and the .dex files.
     */
    @TempDir
    Path dir;

    /** Workspace of db: well D-1 (100 m, 200 m), Ammodiscus tenuis counted 12 at 100 m, zone NN1 of scheme "NN zones". */
    static SBdb filledWorkspace(SBdb db) throws Exception {
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        // Scheme type 4 is also passed to IGDIntervalZone.Builder below and to getIGDList(4) when
        // reading back, so the zone is written and found under the same type.
        IGDScheme zones = ws.addIGDScheme(4, "NN zones", "");
        // Both units are created at hier 1. When read back, the test expects them in this order,
        // NN1 then NN2.
        zones.addUnit(new IGDUnit.Builder(ws).name("NN1").hier(1));
        zones.addUnit(new IGDUnit.Builder(ws).name("NN2").hier(1));
        Taxon t = ws.addTaxon(new Taxon.Builder().species("tenuis"), new Genus.Builder().genusName("Ammodiscus"),
                "FOBC", 5, "Ammodiscus tenuis");
        WellHeader h = WorkspaceStoreJobTest.header("D-1", "Delta 1");
        h.setTerminalDepth(3000);
        WsWell w = ws.addWellToWorkspace(0, "file", h);
        // The well's interpretations are loaded here, before the zone is added through
        // getAddInterp below.
        w.loadInterps();
        Sample s1 = w.addSample(100.0, SampleType.CU, "a");
        Sample s2 = w.addSample(200.0, SampleType.CU, "b");
        AnalystHeader hdr = w.getAnalystHeader(TestDb.ADMIN, 'M', 1, true);
        // count(0, 12, 0) puts 12 in the middle slot, which the round trip reads back through
        // getMedium.
        SamplesJobTest.wsAnalyse(ws, s1, hdr).insertOccurrence(
                new TaxonOcc.Builder(ws, t, Situation.INSITU, false, 0).count(0, 12, 0), w.getWellID(), false);
        SamplesJobTest.wsAnalyse(ws, s2, hdr);
        IGDUnit nn1 = zones.getUnits().get(0);
        // The zone runs from s1 (100 m) to s2 (200 m) with NN1 as its upper zone. The test reads
        // back 200 as the depth of the base sample.
        w.getAddInterp(ws.getInterp(0)).addZone(new IGDIntervalZone.Builder(ws, 4, s1, s2, 1, zones.getSchID())
                .uppZone(nn1.getUnitID()).uppInf("NN1"), w);
        return ws;
    }

    static Path write(SBdb ws, SBdb db, Path file, Set<Integer> dataTypes) throws Exception {
        try (FileWriter out = new FileWriter(file.toFile())) {
            // The constructor writes the whole file. The trailing 'D', 0, false, 0 arguments are
            // passed through unchanged.
            new DEXFile(out, ws, db, dataTypes, 'D', 0, false, 0);
        }
        return file;
    }

    @Test
    void writtenFileReadsBackTheSameWellSamplesTaxaAndZones() throws Exception {
        SBdb db = XmlExportJobTest.filledDb(dir);
        SBdb ws = filledWorkspace(db);
        // The set is copied into a HashSet so the writer gets a mutable set rather than the
        // immutable one from Set.of.
        Path file = write(ws, db, dir.resolve("d.dex"), new HashSet<>(Set.of(SBdb.DTSAMPLES, SBdb.DTMICRO, SBdb.DTBIOZONE)));
        String text = Files.readString(file);
        // Preparer and location come from the database built by XmlExportJobTest.filledDb.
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
        // Taxon.toString puts the category, two spaces, then the taxon name.
        assertEquals("FOBC  Ammodiscus tenuis", occs.get(0).getTaxon().toString());
        assertEquals(12, occs.get(0).getMedium());
        IGDScheme zones = back.getIGDScheme("NN zones", 4);
        assertEquals(List.of("NN1", "NN2"), zones.getUnits().stream().map(IGDUnitBase::getName).toList());
        List<IGDIntervalZone> read = w.getInterp(0).getIGDList(4);
        assertEquals(1, read.size());
        assertEquals("NN1", read.get(0).getUppInf());
        assertEquals(200.0, read.get(0).getBaseSample().getDepth(), 1e-9);
        assertTrue(dataTypes.containsAll(Set.of(SBdb.DTSAMPLES, SBdb.DTMICRO, SBdb.DTBIOZONE)), dataTypes.toString());
    }

    @Test
    void feetWellIsWrittenWithItsUnitsAndReadBackInMetres() throws Exception {
        SBdb db = XmlExportJobTest.filledDb(dir);
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        WellHeader h = WorkspaceStoreJobTest.header("F-1", "Foxtrot 1");
        // Depths are held in metres and the units flag only affects output. A TD of 3048 m is
        // written as 3048 / 0.3048 = 10000 ft, and a sample at 304.8 m as 1000 ft.
        h.setTerminalDepth(3048);
        h.setUnits(DepthUnits.F);
        WsWell w = ws.addWellToWorkspace(0, "file", h);
        w.loadInterps();
        w.addSample(304.8, SampleType.CU, "a");
        Path file = write(ws, db, dir.resolve("f.dex"), new HashSet<>(Set.of(SBdb.DTSAMPLES)));
        String text = Files.readString(file);
        assertTrue(text.contains("Terminal depth = 10000.00 ft"), text);
        assertTrue(text.contains("Base Depth = 1000.000 ft"), text);

        SBdb back = WorkspaceStoreJobTest.workspace(db);
        new DEXFile(back, db.getUser(), file.toString(), new HashSet<>(), db.getLithdesc(), 0);
        Well read = back.getWellIterator().next();
        // Reading converts feet back into metres, so the values round-trip within 1e-6.
        assertEquals(3048, read.getHeader().getTD(), 1e-6);
        assertEquals(304.8, WorkspaceStoreJobTest.depths(read).get(0), 1e-6);
    }

    /**
     * Lines are joined with CRLF, and the final "" adds a CRLF after [END OF FILE]. The file
     * includes a "Discipline:" line, a line without a separator, a depth written as "1000ft"
     * (304.8 m) and a [TVD] pair.
     */
    static final String HAND_WRITTEN = String.join("\r\n",
            "[PROLOG]",
            "File Format = DEX Paleo Data Exchange Format",
            "",
            "[ABUNDANCE FORMAT]",
            "Scheme ID = 7",
            "Scheme name = RC",
            "  Category number = 1",
            "    Name : Rare",
            "    Entry : R",
            "    Low Bound : 1",
            "  Category number = 2",
            "    Name : Common",
            "    Entry : C",
            "    Low Bound : 5",
            "",
            "[HEADER]",
            "Well Name = Echo 1",
            "Well Code = E-1",
            "Units = Metres",
            "Abundance scheme ID = 7",
            "Discipline: M",
            "a line without a separator",
            "[SAMPLE]",
            "Top Depth = 1000ft",
            "Type = SWC",
            "Sample id = 3",
            "Discipline = M",
            "Species = Ammodiscus tenuis",
            "  Species id : 5",
            "  Abundance : C",
            "  Qualifier : Reworked",
            "Species = Ammodiscus planus",
            "  Species id : 6",
            "  Flag : Caved",
            "  Species count : 4",
            "[TVD]",
            "Depth/TVD = 304.80 : 290.00",
            "[SPECIES LIST]",
            "Species = Ammodiscus tenuis",
            "   ID : 5",
            "   Category : FOBC",
            "   Genus : Ammodiscus",
            "   Species : tenuis",
            "Species = Ammodiscus planus",
            "   ID : 6",
            "   Category : FOBC",
            "   Genus : Ammodiscus",
            "   Species : planus",
            "[END OF FILE]", "");

    static SBdb read(SBdb db, Path file, Set<Integer> dataTypes) throws Exception {
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        new DEXFile(ws, db.getUser(), file.toString(), dataTypes, db.getLithdesc(), 0);
        return ws;
    }

    @Test
    void sectionsLabelsOccurrencesAbundanceAndTvdAreParsed() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Path file = Files.writeString(dir.resolve("e.dex"), HAND_WRITTEN);
        // The set starts with 99. The exact equality check at the end shows the reader rebuilds
        // the set instead of adding to it.
        Set<Integer> dataTypes = new HashSet<>(Set.of(99));
        SBdb ws = read(db, file, dataTypes);

        // the abundance classes, in low-bound order; the well's micro scheme reaches the analyst header
        AbundanceScheme abn = ws.getAbundanceSchemeService().findAbundanceScheme(7).orElseThrow();
        assertEquals("RC", abn.getName());
        assertEquals(List.of("R", "C"), abn.getEntries().stream().map(AbundanceScheme.AbundanceSchemeEntry::abr).toList());
        Well w = ws.getWellIterator().next();
        assertEquals("E-1", w.getHeader().getWellCode());
        // The header's "Abundance scheme ID = 7" is expected to reach the analyst header for
        // discipline M.
        assertEquals(7, w.getAnalystHeader(TestDb.ADMIN, 'M', 1, false).getAbnSchID());

        // a depth with a unit suffix is converted to metres; each "Species =" starts an occurrence
        Sample s = w.getSamples().get(0);
        assertEquals(304.8, s.getDepth(), 1e-9);
        List<TaxonOcc> occs = s.getAnalysesCopy().get(0).getOccurUnsorted();
        TaxonOcc tenuis = occs.stream().filter(o -> o.getTaxon().getSpecies().equals("tenuis")).findFirst().orElseThrow();
        TaxonOcc planus = occs.stream().filter(o -> o.getTaxon().getSpecies().equals("planus")).findFirst().orElseThrow();
        // "Qualifier : Reworked" is expected to map to Situation.RW, and "Flag : Caved" to CV.
        // "Species count : 4" becomes planus's medium count.
        assertEquals(Situation.RW, tenuis.getSituation());
        assertEquals("C", tenuis.getSubAbund());
        assertEquals(Situation.CV, planus.getSituation());
        assertEquals(4, planus.getMedium());

        // "depth : tvd" pairs; the column set is rebuilt from what the file holds
        TVDepth tvd = w.getTVDlist(false).getList().get(0);
        assertEquals(304.8, tvd.getDDepth(), 1e-9);
        assertEquals(290.0, tvd.getTVDepth(), 1e-9);
        assertEquals(Set.of(SBdb.DTSAMPLES, SBdb.DTMICRO, SBdb.DTTVD), dataTypes);
    }

    /**
     * Three refusals are checked: an empty file ("no data"), a file holding only [END OF FILE]
     * ("no DEX data"), and a key line before any section, which fails with "Error reading line".
     */
    @Test
    void fileWithoutSectionsIsRefused() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Path empty = Files.writeString(dir.resolve("empty.dex"), "");
        assertTrue(assertThrows(SBException.class, () -> read(db, empty, new HashSet<>()))
                .getMessage().contains("no data"));
        Path endOnly = Files.writeString(dir.resolve("end.dex"), "[END OF FILE]\r\n");
        assertTrue(assertThrows(SBException.class, () -> read(db, endOnly, new HashSet<>()))
                .getMessage().contains("no DEX data"));
        Path noHeader = Files.writeString(dir.resolve("bad.dex"), "Well Name = X\r\n[HEADER]\r\n");
        assertTrue(assertThrows(SBException.class, () -> read(db, noHeader, new HashSet<>()))
                .getMessage().startsWith("Error reading line"));
    }
}
