/*
 * Reads a five-row sample spreadsheet into a workspace SBdb layered over a logged-in test
 * database, then checks the wells, samples and data-type set the reader leaves behind. It then
 * links the first workspace well to a new database well, stores only its samples, commits, and
 * reopens the database to read them back.
 */
package model3;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static model3.PetrelImportJobTest.wells;
import static model3.Sheets.r;
import static org.junit.jupiter.api.Assertions.*;

/** Readers moved from 002: sample list workbook, stored into the database. */
class Xls002ReadersJobTest {

    @TempDir
    Path dir;

    @Test
    void sampleListThenStore() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        File f = Sheets.xls(dir, "samples.xls",
                r("notes"),
                r("Well", "Top Depth", "Base Depth", "Type", "Label", "Age"),
                r("S-1", "100", "110", "CU", "7", "12.5"),
                r("S-1", "200-210", null, "SWC", "a", null),
                r("S-2", "50", null, null, null, null));
        // The set is seeded with 99 and is mutable, so the assertion below shows that the reader
        // leaves exactly 1 and 29 and drops the earlier entry.
        Set<Integer> dt = new HashSet<>(Set.of(99));
        new SampleReaderXLS(ws, f, dt);
        assertEquals(Set.of(1, 29), dt);
        List<WsWell> w = wells(ws);
        assertEquals(2, w.size());
        List<Sample> s1 = w.get(0).getSamples();
        assertEquals(2, s1.size());
        assertEquals("7", s1.get(0).getLabel());
        assertEquals(12.5, s1.get(0).getAge(0), 1e-9);
        // The range text 200-210 in the Top Depth cell gives top 200 and, as the stored check
        // further down shows, base 210.
        assertEquals(200.0, s1.get(1).getTopDepth(), 1e-9);

        // store the samples of S-1 into a database well of that name and read them back
        com.valdetix.model3.well.WellHeader h = new com.valdetix.model3.well.WellHeader();
        h.setWellCode("S1");
        h.setWellName("S-1");
        h.setCountry("UK");
        Well dbWell = db.addWell(h);
        db.commit();
        WsWell ws1 = w.get(0);
        ws1.match(db, false);
        assertSame(dbWell, ws1.getLink());
        ws1.updateStatus();
        ws1.store(Set.of(SBdb.DTSAMPLES));
        db.commit();
        db.close();
        // A new connection reads from disk, so the two samples must have been committed and not
        // just held by the closed db object.
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        List<Sample> stored = again.getWell(dbWell.getWellID()).getSamples();
        assertEquals(2, stored.size());
        assertEquals("7", stored.get(0).getLabel());
        assertEquals(210.0, stored.get(1).getBaseDepth(), 1e-9);
        again.close();
    }
}
