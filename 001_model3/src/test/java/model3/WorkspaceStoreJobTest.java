package model3;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WorkspaceStoreJobTest {

    @TempDir
    Path dir;

    static WellHeader header(String code, String name) {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(name);
        h.setCountry("NO");
        return h;
    }

    static SBdb workspace(SBdb db) throws Exception {
        SBdb ws = new SBdb(db);
        ws.fillUser(db, db.getUserID());
        ws.setUser(TestDb.ADMIN);
        return ws;
    }

    @Test
    void scratch() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well dbWell = db.addWell(header("C1", "Alpha 1"));
        db.addWell(header("C2", "Beta 1"));
        db.commit();
        SBdb ws = workspace(db);
        WsWell w = ws.addWellToWorkspace(0, "file.txt", header("C1", "ALPHA 1"));
        w.addSample(100.0, SampleType.CU, "a");
        w.addSample(200.0, SampleType.CU, "b");
        w.match(db, true);
        assertSame(dbWell, w.getLink_2());
        Set<Integer> dt = new HashSet<>(Set.of(SBdb.DTSAMPLES));
        w.store(dt);
        db.commit();
        System.out.println("SAMPLES " + dbWell.getSamples());
    }
}
