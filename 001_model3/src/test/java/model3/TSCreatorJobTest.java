/*
 * Feeds a tab-separated TimeScale Creator data pack, written to a temporary file, through
 * TSCreatorReader and checks what it builds. A point column gives an AgeCurve, an event column
 * gives event lists and a composite standard, and block, sequence and chron columns give IGD
 * schemes with units or surfaces. The workspace from WorkspaceStoreJobTest is where the reader
 * resolves events by name. Each scheme needs an IGD type before getScheme is called; the block and
 * chron tests also set a hierarchy on the first block.
 */
package model3;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** TimeScale Creator data packs: age curves, events, composite standard and scheme. */
class TSCreatorJobTest {

    @TempDir
    Path dir;

    /** Scheme GTS (columns Periods, Nanno), a point column d18O and a sequence column Seq. */
    static final String PACK = String.join("\n",
            "format version:\t1.3",
            "Chart Title\t:\tTest chart",
            "GTS\t:\tPeriods\tNanno\t\tnot a column",
            "Periods\tblock\t80\t255/0/0\tPeriods",
            "\tTOP\t0",
            "\tNeogene\t23.03",
            "\t\"Paleogene\"\t66.0\tDotted\tbase uncertain",
            "",
            "Nanno\tevent\t\tSmith",
            "FAD",
            "\tAlpha beta\t10.5\tdashed\t\"first \"\"comment\"\"\"",
            "LAD",
            "\tGamma; Delta\t12.0",
            "EVENT",
            "\tAsh bed\t15.0",
            "d18O\tpoint\t1\t0/0/255\tOxygen",
            "\t0\t1.5",
            "\t20\t2.0",
            "\tbad\t2.0",
            "\t10\t2.5",
            "Seq\tsequence\t\t\tSequences",
            "\tS1\tSB\t5.0\tmajor",
            "\t\tMFS\t7.0\tminor",
            "");

    /**
     * Writes PACK to pack.txt in the test folder on every call, overwriting any earlier copy. It
     * then parses the file into a reader bound to the given database.
     */
    static TSCreatorReader read(SBdb ws, Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("pack.txt"), PACK);
        return new TSCreatorReader(ws, f.toString());
    }

    @Test
    void ageCurveFromTimeScaleCreatorFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TSCreatorReader r = read(WorkspaceStoreJobTest.workspace(db), dir);
        // d18O is the only point column, so it becomes the first and only curve.
        TSCreatorReader.TSCCurve c = r.getCurves().get(0);
        AgeCurve curve = new AgeCurve(c, "permil", Color.BLUE, AgeCurve.STYLE_SOLID, 1f, 0);
        assertEquals("d18O", curve.getTitle());
        // a row whose age is not a number is skipped
        assertEquals(List.of(0.0, 20.0, 10.0), curve.getTrace().stream().map(AgeCurve.AgeCurveValue::getAge).toList());
        // Youngest and oldest are the age extremes 0 and 20. getMax with two nulls gives 2.5, the
        // largest value, from the row at age 10.
        assertEquals(0.0, curve.getYoungest());
        assertEquals(20.0, curve.getOldest());
        assertEquals(2.5, curve.getMax(null, null));
    }

    @Test
    void eventsCompositeStandardAndSchemeFromTheSameFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // "Alpha beta" is stored in the database and copied into the workspace with fillEvent.
        // "Ash bed" is in neither before reading.
        SBEvent known = InterpJobTest.event(db, "Alpha beta");
        db.commit();
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        ws.fillEvent(db, known);
        TSCreatorReader r = read(ws, dir);

        // the scheme line declares GTS; the sequence column makes a scheme of its own
        assertEquals(List.of("GTS", "Seq"), r.getLists().stream().map(s -> s.name).toList());
        TSCreatorReader.TSCScheme gts = r.getLists().get(0);
        // Only fields that name a column in the file are kept: the empty field and "not a column"
        // on the scheme line are dropped.
        assertEquals(List.of("Periods", "Nanno"), gts.columnNames);

        // FAD/LAD/EVENT rows; one row may name several events
        TSCreatorReader.TSCEventList nanno = gts.getEventLists().get(0);
        // The list's text is the column name and the last field of its header line, joined by " -
        // ".
        assertEquals("Nanno - Smith", nanno.toString());
        assertEquals(List.of("Alpha beta"), nanno.FAD.stream().map(e -> e.name).toList());
        // Doubled quotes inside a quoted field become single quotes, and the outer quotes are
        // removed.
        assertEquals("first \"comment\"", nanno.FAD.get(0).comment);
        assertEquals(List.of("Gamma", "Delta"), nanno.LAD.stream().map(e -> e.name).toList());
        // Both events split from "Gamma; Delta" share that row's age, 12.0.
        assertEquals(12.0, nanno.LAD.get(1).age);
        // getEvents links each row to a workspace event. It adds events the workspace lacks, as
        // "Ash bed" shows, typed SINGLE from its EVENT section.
        nanno.getEvents(ws);
        assertSame(ws.getSBEvent("Alpha beta"), nanno.FAD.get(0).wsEvent);
        assertTrue(ws.getSBEvent("Ash bed").hasType(EventType.SINGLE));

        // only events known to the database go into the standard
        List<SBException> exceptions = new ArrayList<>();
        // Problems go into the supplied list instead of being thrown; none are expected here.
        CompositeStandard cs = nanno.getCompositeStandard(exceptions);
        assertTrue(exceptions.isEmpty(), exceptions.toString());
        assertEquals("Nanno", cs.getName());
        List<CompositeStandardEvent> evs = cs.getEvents(false);
        // The single FAD row becomes a BASE event at its age, 10.5, which is also the standard's
        // minimum age.
        assertEquals(1, evs.size());
        assertEquals(EventType.BASE, evs.get(0).getType());
        assertEquals(10.5, evs.get(0).getCSU());
        assertEquals(10.5, cs.getMinAge());

        // block rows: each unit runs from the age above it; a dotted line makes the base possible
        gts.setIGDType(3);
        gts.getBlock(0).setHier(1);
        IGDScheme scheme = gts.getScheme(ws);
        List<IGDUnit> units = new ArrayList<>(scheme.getUnits());
        units.sort(Comparator.comparing(IGDUnit::getUage));
        // The TOP row gives no unit. "Paleogene" loses its quotes and spans 23.03 to 66.0, its top
        // taken from the Neogene row above.
        assertEquals(List.of("Neogene", "Paleogene"), units.stream().map(IGDUnit::getName).toList());
        assertEquals(23.03, units.get(1).getUage());
        assertEquals(66.0, units.get(1).getLage());
        assertEquals(Confidence.POSSIBLE, units.get(1).getConfidence(false));
        // The unit colour comes from the 255/0/0 field on the column's header line.
        assertEquals(new Color(255, 0, 0), units.get(0).getColour());

        // surfaces: the type is appended to the name; a blank name takes the one above it
        TSCreatorReader.TSCScheme seq = r.getLists().get(1);
        // With type 10 the sequence column yields surfaces; the second row's blank name takes S1
        // and its own type MFS.
        seq.setIGDType(10);
        List<String> surfaces = seq.getScheme(ws).getSurfaces().stream().map(Surface::getName).sorted().toList();
        assertEquals(List.of("S1 MFS", "S1 SB"), surfaces);
    }

    @Test
    void schemeWithoutTypeIsRefused() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        TSCreatorReader r = read(ws, dir);
        // setIGDType was never called on GTS, so getScheme throws.
        assertThrows(SBException.class, () -> r.getLists().get(0).getScheme(ws));
    }

    @Test
    void chronColumnKeepsItsLastSeriesAndChrons() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        Path f = Files.writeString(dir.resolve("chron.txt"), String.join("\n",
                "format version:\t1.3",
                "MAG\t:\tChrons",
                "Chrons\tchron\t80\t\tChrons",
                "Quaternary",
                "\tTOP\t\t0",
                "\tN\tC1\t0.78\tC1n",
                "\tR\tC1\t0.99\tC1r",
                "\tN\tC2\t1.07\tC2n",
                "\tR\t\t1.2\tX1r",
                ""));
        TSCreatorReader.TSCScheme mag = new TSCreatorReader(ws, f.toString()).getLists().get(0);
        // The expected names come from the series field, the chron name field and the Quaternary
        // line; the TOP row adds no name.
        mag.setIGDType(26);
        mag.getBlock(0).setHier(1);
        // the series and the chron before a row without one are kept, as well as the ones closed by a new name
        List<String> names = mag.getScheme(ws).getUnitBases().stream().map(IGDUnitBase::getName).sorted().toList();
        assertEquals(List.of("C1", "C1n", "C1r", "C2", "C2n", "Quaternary", "X1r"), names);
    }
}
