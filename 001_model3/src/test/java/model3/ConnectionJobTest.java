/*
 * Opens a temporary H2 database through pooled and basic connection factories. It checks login,
 * preference loading, loading wells, and seeing another connection's changes after a refresh. It
 * also checks rollback against commit, and schema detection on an empty database. The last test
 * builds an offline workspace from a logged-in database, and a plain Workspace beside it.
 * SAMPLETOPS is a process-wide preference, so it is switched off after each test.
 */
package model3;

import java.nio.file.Path;

import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.db.HikariConnectionFactory;
import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.ws.Workspace;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Open and log in, reload caches; workspaces made from the database. */
class ConnectionJobTest {

    /** the sample-tops choice is process-wide: leave it off for the other tests */
    @AfterEach
    void resetSampleTops() {
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", false);
    }

    @TempDir
    Path dir;

    private ConnectionDetails details(boolean allowCreateEmpty) {
        // H2 details for the database file under the temporary directory, with user "sa" and an
        // empty password.
        return ConnectionDetailsHelper.getConnectionDetails(DBDriverType.H2, dir.toAbsolutePath() + "/db",
                allowCreateEmpty, null, "sa", "", null, false);
    }

    @Test
    void openWithPoolLogInLoadAndRefresh() throws Exception {
        // The first connection adds a well and sets the database preference SAMPLETOPS to true,
        // then commits, so the pooled connection can see both.
        SBdb first = TestDb.newLoggedIn(dir);
        Well w1 = first.addWell(WellsJobTest.header("W-1", "Alpha 1", "Norway"));
        first.putDatabasePref("SAMPLETOPS", true);
        first.commit();

        SBdb db = new SBdb();
        db.connect(new HikariConnectionFactory(details(false), 3));
        assertTrue(db.validSchema());
        assertEquals(TestDb.ADMIN, db.getDefaultUser(TestDb.ADMIN_SYSNAME));
        assertTrue(db.login(TestDb.ADMIN, ""));
        // The process preference is cleared first, so the true value afterwards must come from the
        // database preference read by initSystemPreferences.
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", false);
        db.initSystemPreferences();
        assertTrue(SystemPreferences.getInstance().useSampleTops());

        db.load();
        assertEquals(1, db.getnLoadedWells());
        Well w = db.getWell(w1.getWellID());

        // a change made through the other connection shows after refresh
        WellHeader h = WellsJobTest.header("W-1", "Alpha renamed", "Norway");
        w1.update(h);
        first.commit();
        // The Well was fetched before the rename, and after refresh the same object shows the new
        // name.
        db.refresh();
        assertEquals("Alpha renamed", w.getWellName());
        // the default version has no INTERP row and stays after a refresh
        assertEquals(InterpHdr.defaultText, db.getInterp(0).toString());
        first.close();
        db.close();
    }

    @Test
    void rollbackDropsAndCommitKeepsChanges() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.putDatabasePref("K1", "dropped");
        // Rollback discards the uncommitted preference, and a missing preference reads back as an
        // empty string.
        db.doRollback();
        assertEquals("", db.getDatabasePref("K1"));
        db.putDatabasePref("K2", "kept");
        db.commit();
        db.close();

        SBdb again = new SBdb();
        // A second connection through the basic factory sees only what was committed.
        again.connect(new BasicConnectionFactory(details(false)));
        assertEquals("kept", again.getDatabasePref("K2"));
        again.close();

        // a new empty database has no PREF_SYSTEM table
        SBdb empty = new SBdb();
        empty.connect(new BasicConnectionFactory(ConnectionDetailsHelper.getConnectionDetails(DBDriverType.H2,
                dir.toAbsolutePath() + "/empty", true, null, "sa", "", null, false)));
        assertFalse(empty.validSchema());
        empty.close();
    }

    @Test
    void workspaceFromDatabaseHoldsWellsOffline() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.setSampleTops(true, true);
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", false);

        // The workspace copy is not connected, shares its lith description object with db, and
        // takes on the sample-tops setting made on db even though the process preference was
        // cleared.
        SBdb ws = new SBdb(db);
        assertFalse(ws.isConnected());
        assertSame(db.getLithdesc(), ws.getLithdesc());
        assertTrue(SystemPreferences.getInstance().useSampleTops());
        ws.fillUser(db, db.getUserID());
        ws.setUser(TestDb.ADMIN);
        assertEquals(TestDb.ADMIN, ws.getUser().getAbr());

        WsWell a = ws.addWellToWorkspace(0, "a.txt", WellsJobTest.header("W-1", "Alpha", "Norway"));
        WsWell b = ws.addWellToWorkspace(0, "b.txt", WellsJobTest.header("W-2", "Beta", "UK"));
        // Workspace wells get consecutive IDs. db loads none of them and refuses to add one
        // itself.
        assertEquals(a.getWellID() + 1, b.getWellID());
        assertSame(b, ws.getWell("W-2"));  // a workspace finds its wells by code
        assertEquals(0, db.getnLoadedWells());
        assertThrows(IllegalStateException.class, () -> db.addWellToWorkspace(0, "c.txt", null));

        // A plain Workspace is not connected either, and counts each well added to it as loaded.
        Workspace plain = new Workspace();
        assertFalse(plain.isConnected());
        plain.addWellToWorkspace(0, "c.txt", WellsJobTest.header("W-3", "Gamma", "UK"));
        assertEquals(1, plain.getnLoadedWells());
        db.close();
    }
}
