package model3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J44-J48, J56, J65, J66, J71: text-format importers into a workspace, then into the database (J12). */
class TextImportJobTest {

    @TempDir
    Path dir;

    static Path write(Path dir, String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, text);
        return p;
    }

    static List<WsWell> wells(SBdb ws) {
        List<WsWell> list = new ArrayList<>();
        ws.getWellIterator().forEachRemaining(w -> list.add((WsWell) w));
        return list;
    }

    /** J12: every workspace well into db, then commit. */
    static void store(SBdb ws, SBdb db, Set<Integer> dt) throws Exception {
        for (Iterator<Well> it = ws.getWellIterator(); it.hasNext(); ) {
            WsWell w = (WsWell) it.next();
            w.match(db, true);
            if (w.getLink_2() == null)
                w.setLink(db.addWell(w.getHeader().getWellHeaderCopy()));
            w.updateStatus(dt);
            w.store(dt);
        }
        db.commit();
    }

    @Test
    void genericWellListIsStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        Path f = write(dir, "wells.txt", "A-1\tA1\tNorway\t2500\nshort\tline\n\nB-2\tB2\tUK\t1800.5\n");
        Set<Integer> dt = new HashSet<>();
        new GenericReader(ws, f.toString(), dt);
        assertEquals(2, ws.getnLoadedWells());
        store(ws, db, dt);
        Well b = db.getWell("B2");
        assertEquals("B-2", b.getWellName());
        assertEquals("UK", b.getHeader().getWellHeaderCopy().getCountry());
        assertEquals(1800.5, b.getHeader().getTD(), 1e-9);
    }
}
