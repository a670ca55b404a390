package model3;

import java.nio.file.Path;

import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LOCJobTest {

    @TempDir
    Path dir;

    static Well newWell(SBdb db, String code) throws Exception {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(code + " name");
        h.setCountry("NO");
        return db.addWell(h);
    }

    @Test
    void scratch() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = newWell(db, "W1");
        InterpHdr hdr = db.addInterp("V1", null);
        w.loadInterps();
        WellInterp wi = w.getAddInterp(hdr);
        wi.addLOC(w, null, 10, 1000, 5, 500);
        db.commit();
        LOC loc = wi.getLOC();
        System.out.println("nodes " + loc.getNodes());
        System.out.println(loc.getAge(750.0, true));
    }
}
