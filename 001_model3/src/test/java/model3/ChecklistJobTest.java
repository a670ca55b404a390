package model3;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBException;

import static model3.TextImportJobTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** Old checklist files (.chk with .ABF, .SPC, .SAC and .Dnn or .DAT beside it). */
class ChecklistJobTest {

    @TempDir
    Path dir;

    /** Three lines per taxon entry: the name (or a "\" spacer), then two ignored lines. */
    static String entries(String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names)
            sb.append(n).append("\nx\nx\n");
        return sb.toString();
    }

    /**
     * Each line ends with a newline, the last one included.
     */
    static String lines(String... l) {
        return String.join("\n", l) + "\n";
    }

    ChecklistReader read(SBdb ws, SBdb db, Path chk, Set<Integer> dt) throws Exception {
        // The reader parses the checklist as it is built; the wells go into ws and the set dt is
        // filled for storing.
        return new ChecklistReader(ws, chk.toString(), dt, 'M', 'M', db.getUser(), SampleType.CU, false);
    }

    @Test
    void oldChecklistIsStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // well name, two ignored lines, taxon and sample counts; entry 0 before the taxa; the line
        // after the REM line is skipped; "..." leaves a sample slot empty
        Path chk = write(dir, "a1.chk", lines("Alpha 1", "x", "x", "2", "3")
                + entries("\\", "Globigerina bulloides", "Orbulina universa")
                + lines("REM samples", "skipped", "1000 CU", "1100-1110", "..."));
        // classes of six lines: name, abbreviation, two ignored lines, lower bound, value
        write(dir, "a1.ABF", lines("2", "Rare", "R", "x", "x", "1", "1", "Common", "C", "x", "x", "10", "3"));
        write(dir, "a1.SPC", lines("FORAM", "12"));
        // .D00: taxon count, ten comment lines, then ten lines per taxon, the first line before sample 1
        write(dir, "a1.D00", lines("2", "", "", "", "", "", "", "", "", "", "")
                + lines("9", "12", "RW", "7", "", "", "", "", "", "")
                + lines("9", "R?", "0", "", "", "", "", "", "", ""));
        // .SAC: columns 26-76 a comment, 83-160 a note, 162 on a macro comment
        write(dir, "a1.SAC", pad("", 26) + pad("Rich fauna", 57) + pad("picked twice", 79) + "Shell debris\n"
                + pad("", 80) + "\nx\n");
        Set<Integer> dt = new HashSet<>();
        read(ws, db, chk, dt);

        WsWell w = wells(ws).get(0);
        assertEquals("Alpha 1", w.getWellName());
        // TD follows from the deepest sample base, 1110.
        assertEquals(1110, w.getTD(), 1e-9);
        List<Sample> samples = w.getSamples();
        assertEquals(2, samples.size());
        // "1100-1110" sets top and base depths of the second sample.
        assertEquals(1110, samples.get(1).getBaseDepth('M'), 1e-9);
        // a count of 0 adds no occurrence; "R?" is a questionable class R
        assertEquals("Globigerina bulloides=12//INSITU;Orbulina universa=0/R/INSITU;", occAbund(samples.get(0)));
        // A text code such as RW in the data gives a count of 0 with that situation.
        assertEquals("Globigerina bulloides=0//RW;", occAbund(samples.get(1)));
        assertTrue(samples.get(0).getSmpdtls().get(0).getOccurUnsorted().stream()
                .anyMatch(o -> o.getQuestionable() && o.getTaxon().getSpecies().equals("universa")));
        assertEquals("FORAM", ws.getTaxon(1).getCatMnem());
        assertEquals("picked twice", samples.get(0).getSmpdtls().get(0).getNotes());
        assertEquals(List.of("A Shell debris", "M Rich fauna"), w.getInterp(0).getComments().stream()
                .map(c -> c.getDiscipline().getChar() + " " + c.getText()).sorted().toList());
        var scheme = ws.getAbundanceSchemeService().getAllAbundanceSchemes().get(0);
        assertEquals("Checklist Scheme", scheme.getName());
        assertEquals(List.of("R", "C"), scheme.getEntries().stream().map(e -> e.abr()).toList());
        assertEquals(Set.of(1, 2, 3, 9), dt);

        // The workspace version 0 is linked to the database one before the wells are stored
        // against it.
        ws.getInterp(0).setLink(db.getInterp(0));
        List<Integer> ids = store(ws, db, dt);
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well stored = again.getWell(ids.get(0));
        // Analyses are loaded so the stored samples carry occurrences to compare.
        stored.getAnalyses('M', null, 0);
        assertEquals("Globigerina bulloides=12//INSITU;Orbulina universa=0/R/INSITU;", occAbund(stored.getSamples().get(0)));
        assertEquals("picked twice", stored.getSamples().get(0).getSmpdtls().get(0).getNotes());
    }

    @Test
    void newChecklistWithDatFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // "Species In Use = 3" counts the spacer between the two real taxa, so Bolivina robusta is
        // the third taxon.
        Path chk = write(dir, "b2.chk", lines("REM checklist", "Data Set Name = Beta 2", "Abund ColWidth = 3",
                "Species In Use = 3", "Samples In Use = 3", "x", "x", "x", "x")
                + "REM species\n" + entries("\\", "Ammonia beccarii", "\\", "Bolivina robusta")
                + lines("not a REM line, skipped", "1000", "Well:Gamma 3", "2000 SC"));
        // one line per sample slot; taxon i in columns 25 + 4i to 29 + 4i; "." or a spacer taxon adds nothing
        write(dir, "b2.DAT", pad("1000", 25) + pad("5", 4) + pad("9", 4) + pad(".", 4) + "\n"
                + pad("", 40) + "\n"
                + pad("2000", 25) + pad("", 8) + pad("TR", 4) + "\n");
        read(ws, db, chk, new HashSet<>());
        // a "Well:" line starts a new well; without .ABF the scheme has one class Present
        List<WsWell> wells = wells(ws);
        assertEquals(List.of("Beta 2", "Gamma 3"), wells.stream().map(Well::getWellName).toList());
        assertEquals("Ammonia beccarii=5//INSITU;", occAbund(wells.get(0).getSamples().get(0)));
        Sample g = wells.get(1).getSamples().get(0);
        // A sample type written after the depth replaces the default type given to the reader.
        assertEquals(SampleType.SC, g.getType());
        assertEquals("Bolivina robusta=0//TR;", occAbund(g));
        assertEquals(Situation.TR, g.getSmpdtls().get(0).getOccurUnsorted().get(0).getSituation());
        var scheme = ws.getAbundanceSchemeService().getAllAbundanceSchemes().get(0);
        assertEquals("P Present", scheme.getEntries().get(0).abr() + " " + scheme.getEntries().get(0).entryName());
    }

    @Test
    void sampleTypeIsKeptWhenALabelFollowsIt() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // "SWC" is read as type SC even when a label follows it on the same line.
        Path chk = write(dir, "g.chk", lines("Alpha 1", "x", "x", "1", "1") + entries("\\", "Globigerina bulloides")
                + lines("REM", "skipped", "1000 SWC top"));
        write(dir, "g.DAT", pad("1000", 30) + "\n");
        read(ws, db, chk, new HashSet<>());
        assertEquals(SampleType.SC, wells(ws).get(0).getSamples().get(0).getType());
    }

    @Test
    void checklistErrors() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        String head = lines("Alpha 1", "x", "x", "1", "1") + entries("\\", "Globigerina bulloides") + lines("REM", "skipped");
        Path chk = write(dir, "c.chk", head + "1000\n");
        // no data file, or both kinds
        SBException none = assertThrows(SBException.class, () -> read(workspace(db), db, chk, new HashSet<>()));
        assertEquals("No .DAT or .Dnn files found!", none.getMessage());
        write(dir, "c.DAT", pad("1000", 30) + "\n");
        write(dir, "c.D00", "1\n");
        // With both a .DAT and a .D00 file present, reading fails as well.
        assertThrows(SBException.class, () -> read(workspace(db), db, chk, new HashSet<>()));
        // a blank sample line, or a header cut short
        Path blank = write(dir, "d.chk", head + "\n");
        write(dir, "d.DAT", pad("", 30) + "\n");
        SBException e = assertThrows(SBException.class, () -> read(workspace(db), db, blank, new HashSet<>()));
        // Sample numbers in the message count from 1.
        assertEquals("Error reading file: cannot read sample number 1", e.getMessage());
        // The header stops after two of its lines.
        Path shortHead = write(dir, "e.chk", lines("REM checklist", "Data Set Name = E"));
        write(dir, "e.DAT", "\n");
        assertThrows(SBException.class, () -> read(workspace(db), db, shortHead, new HashSet<>()));
        // a .DAT file with fewer lines than sample slots
        Path d = write(dir, "f.chk", lines("Alpha 1", "x", "x", "1", "2") + entries("\\", "Globigerina bulloides")
                + lines("REM", "skipped", "1000", "1100"));
        write(dir, "f.DAT", pad("1000", 30) + "\n");
        assertThrows(SBException.class, () -> read(workspace(db), db, d, new HashSet<>()));
    }
}
