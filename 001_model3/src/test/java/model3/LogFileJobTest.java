/*
 * Tests the reading of LAS and flat well-log files into curves, checked as "depth=value;" strings
 * built by trace. A LogFile reads its header and rows when it is constructed; parseCurve then
 * picks one column by index and turns it into a Curve. Depths are converted to the requested
 * units, and rows are dropped for null values, bad cells or the depth filter. The first test also
 * stores a curve through a Well and reads it back from a fresh connection, so the comments and
 * depths are shown to survive persistence.
 */
package model3;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.curve.Curve;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** LAS and flat log files stored as curves of a database well. */
class LogFileJobTest {

    @TempDir
    Path dir;

    static final String LAS = "~VERSION INFORMATION\n VERS.   2.0 : LAS 2\n WRAP.   NO  : one line\n"
            + "~WELL INFORMATION\n STRT.F   1000.0 : start\n NULL.   -999.25 : null\n"
            + "~CURVE INFORMATION\n DEPT.F        : depth\n GR  .GAPI     : gamma ray\n DT  .US/F     : sonic\n"
            + "~A  DEPTH GR DT\n1000.0 50.0 80.0\n1000.5 60.0 -999.25\n1001.0 70.0 90.0\n";

    /**
     * Rounds each depth to three decimals, so that feet-to-metre products compare as stable
     * strings: 1000.5 ft × 0.3048 = 304.9524 m prints as 304.952.
     */
    static String trace(Curve c) {
        StringBuilder sb = new StringBuilder();
        for (Curve.CurveValue v : c.getTrace())
            sb.append(Math.round(v.depth() * 1000) / 1000.0).append('=').append(v.value()).append(';');
        return sb.toString();
    }

    @Test
    void lasCurvesAreStoredAndReadBack() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        LogDef gr = db.addLogDef("GR", "Gamma ray", "GAPI", 0, 150, false, Color.WHITE, Color.GREEN, 0, 0, 1, false, 0);
        WellHeader h = new WellHeader();
        h.setWellCode("L1");
        h.setWellName("Log 1");
        h.setCountry("Norway");
        Well well = db.addWell(h);
        db.commit();

        Path f = dir.resolve("l1.las");
        Files.writeString(f, LAS);
        LogFile lf = new LogFile(f.toFile());
        // The depth unit comes from the ".F" on the DEPT line. Curve index 0 is the first column
        // after depth, so the depth column itself never counts as a curve.
        assertEquals('F', lf.getDepthUnits());
        assertEquals("GR", lf.getMnem(0));
        // feet to metres; the null value of DT drops its row
        Curve grCurve = lf.parseCurve('F', gr, 0, 0, 'W', "from LAS");
        // 1000 ft × 0.3048 = 304.8 m and 1001 ft gives 305.1048, rounded to 305.105. GR has no
        // -999.25, so all three rows stay.
        assertEquals("304.8=50.0;304.952=60.0;305.105=70.0;", trace(grCurve));
        Curve dtCurve = lf.parseCurve('F', gr, 1, 0, 'W', "");
        assertEquals("304.8=80.0;305.105=90.0;", trace(dtCurve));
        // rows within the depth filter of the last accepted depth are skipped
        assertEquals("304.8=50.0;305.105=70.0;", trace(lf.parseCurve('F', gr, 0, 0.6f, 'W', "")));

        well.getCurves();
        // Only the GR curve is stored. DT is parsed here only to check the null rule.
        well.addAndStoreCurves(List.of(grCurve));
        db.close();

        // false opens the existing database rather than making a new one. The new login proves the
        // curve was written, not just held in memory.
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        List<Curve> stored = again.getWell(well.getWellID()).getCurves().getCurves(false);
        assertEquals(1, stored.size());
        assertEquals("GR", stored.get(0).getMnem());
        assertEquals("from LAS", stored.get(0).getComments());
        assertEquals("304.8=50.0;304.952=60.0;305.105=70.0;", trace(stored.get(0)));
        again.close();
    }

    @Test
    void flatFileHeaderGivesUnitsAndColumns() throws Exception {
        Path f = dir.resolve("flat.txt");
        // This one file covers several rules. The blank line and the "#" line are skipped. The
        // header word DEPTH_M sets metres, and GR and RES become the curves. Space, comma,
        // semicolon and tab all split cells. The row beginning "bad" is dropped, which leaves two
        // records.
        Files.writeString(f, "\n# comment\nDEPTH_M GR,RES\n100 1.5 2\n101;2.5\t3\nbad 1 1\n");
        LogFile lf = new LogFile(f.toFile());
        assertEquals('M', lf.getDepthUnits());
        assertEquals("RES", lf.getMnem(1));
        assertEquals(2, lf.getRecords().size());
        SBdb db = TestDb.newLoggedIn(dir);
        LogDef def = db.addLogDef("GR", "Gamma ray", "GAPI", 0, 150, false, Color.WHITE, Color.GREEN, 0, 0, 1, false, 0);
        assertEquals("100.0=1.5;101.0=2.5;", trace(lf.parseCurve('M', def, 0, 0, 'W', "")));
    }

    @Test
    void lasBlankCurveLineAndBadValueKeepColumns() throws Exception {
        Path f = dir.resolve("bad.las");
        Files.writeString(f, "~VERSION INFORMATION\n VERS.   2.0 : LAS 2\n WRAP.   NO  : one line\n"
                + "~CURVE INFORMATION\n DEPT.M        : depth\n   \n GR  .GAPI     : gamma ray\n DT  .US/F     : sonic\n"
                + "~A  DEPTH GR DT\n1000.0 50.0 80.0\n1000.5 x 85.0\n1001.0 70.0 90.0\n");
        LogFile lf = new LogFile(f.toFile());
        // the blank line in the curve section is no curve; a bad value leaves the rest of its row null
        assertEquals(2, lf.getNcurves());
        assertEquals("GR", lf.getMnem(0));
        SBdb db = TestDb.newLoggedIn(dir);
        LogDef def = db.addLogDef("GR", "Gamma ray", "GAPI", 0, 150, false, Color.WHITE, Color.GREEN, 0, 0, 1, false, 0);
        // Row 1000.5 is gone from GR because of its bad cell.
        assertEquals("1000.0=50.0;1001.0=70.0;", trace(lf.parseCurve('M', def, 0, 0, 'W', "")));
        // Row 1000.5 is gone from DT as well, even though its 85.0 is a valid number.
        assertEquals("1000.0=80.0;1001.0=90.0;", trace(lf.parseCurve('M', def, 1, 0, 'W', "")));
        assertTrue(lf.hasformatException());
    }
}
