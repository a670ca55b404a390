package model3;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static model3.Sheets.r;
import static org.junit.jupiter.api.Assertions.*;

/** J35-J37: Petrel and pick spreadsheets into a workspace. */
class PetrelImportJobTest {

    @TempDir
    Path dir;

    static List<WsWell> wells(SBdb ws) {
        List<WsWell> list = new ArrayList<>();
        ws.getWellIterator().forEachRemaining(w -> list.add((WsWell) w));
        return list;
    }

    static String zones(WellInterp wi, int igdType) {
        StringBuilder sb = new StringBuilder();
        List<IGDIntervalZone> list = wi.getIGDList(igdType);
        if (list == null) return "";
        for (IGDIntervalZone z : list)
            sb.append(z.getNameString()).append(' ').append(z.getTopSample().getDepth()).append('-')
                    .append(z.getBaseSample().getDepth()).append(';');
        return sb.toString();
    }

    @Test
    void petrelLithostratTops() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        File f = Sheets.xls(dir, "tops.xlsx",
                r("Well name", "Surface", "MD", "Interpreter", "Comment"),
                r("A-1", "Top Chalk", "1000", "JD", "sharp"),
                r("A-1", "Top Lista", "1200", "JD", null),
                r("A-1", "Total Depth", "1500", "JD", null),
                r("B-2", "Top Chalk", "900", "JD", null),
                r("B-2", "Top Lista", "950", "JD", null));
        Set<Integer> dt = new HashSet<>();
        new WellLstratPetrelXLS(ws, f, 'M', dt, "Norway", null);
        assertTrue(dt.contains(12));
        List<WsWell> wells = wells(ws);
        assertEquals(2, wells.size());
        WsWell a = wells.get(0);
        assertEquals("A-1", a.getWellName());
        assertEquals("Norway", a.getHeader().getCountry());
        System.out.println(zones(a.getInterp(0), 2));
        System.out.println(zones(wells.get(1).getInterp(0), 2));
        System.out.println(a.getInterp(0).getComments());
    }
}
