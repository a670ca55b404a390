/*
 * Tests three levels of preferences. Database-wide keys, colours, chart scales and casing
 * diameters are checked through a commit and a new login. Per-user overrides of global settings
 * are checked for two users. The last test uses local Java Preferences entries, including the
 * proxy settings. relogin closes one connection and returns another, so each check sees only what
 * was persisted. The local test snapshots the preferences node first and restores it in finally,
 * so the user's real entries survive.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.user.Userdef;
import com.valdetix.util.preferences.ProxySettings;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** System and user preferences. */
class PreferencesJobTest {

    /** the sample-tops choice is process-wide: leave it off for the other tests */
    @AfterEach
    void resetSampleTops() {
        SystemPreferences.getInstance().setPreference("SAMPLETOPS", false);
    }

    @TempDir
    Path dir;

    /**
     * Commits before closing, since uncommitted changes would be lost. It reconnects without
     * creating a database and logs in as the given user.
     */
    private SBdb relogin(SBdb db, String abr, String pw) throws Exception {
        db.commit();
        db.close();
        SBdb again = TestDb.connect(dir, false);
        again.login(abr, pw);
        return again;
    }

    @Test
    void databasePreferencesAreStoredAndReadBack() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.putDatabasePref("K", "v1");
        db.putDatabasePref("K", "v2");
        assertEquals("v2", db.getDatabasePref("K"));
        // An empty string is kept as a value, yet it reads as neither true nor false.
        db.putDatabasePref("K", "");
        assertEquals("", db.getDatabasePref("K"));
        assertNull(db.getDatabasePrefBool("K"));
        db.putDatabasePref("B", false);
        assertFalse(db.getDatabasePrefBool("B"));
        db.putDatabasePref("B", "no");       // only a leading F means false
        assertTrue(db.getDatabasePrefBool("B"));

        db.setAllowMultipleEnvSchemes(true);
        db.setAllowCountryCase(true);
        db.putShowArchivedSchemes(true);
        db.setMiscColour("RED", new Color(200, 10, 20));
        db.addChartScale(5000);
        db.addChartScale(1000);
        // The repeated 5000 and the deleted 200 leave 1000 and 5000. They are read back in
        // ascending order.
        db.addChartScale(5000);
        db.addChartScale(200);
        db.deleteChartScale(200);
        assertThrows(IllegalArgumentException.class, () -> db.addChartScale(0));
        assertThrows(IllegalArgumentException.class, () -> db.addChartScale(SBdb.CHART_SCALE_MAX + 1));
        List<String> diams = db.getCasingDiameters();
        assertEquals("42", diams.get(0));
        // The built-in "42" given here is not stored twice, so the last entry read back is "99".
        db.storeCasingDiameters(List.of("99", "42"));

        SBdb again = relogin(db, TestDb.ADMIN, TestDb.PASSWORD);
        assertTrue(again.getAllowMultipleEnvSchemes());
        assertTrue(again.getAllowCountryCase());
        assertTrue(again.getShowArchivedSchemes());
        // The colour set under "RED" is read under "COL_RED", so the setter adds that prefix to
        // its key.
        assertEquals(new Color(200, 10, 20), again.getMiscColour("COL_RED"));
        // A key with no stored colour yields the given default.
        assertEquals(Color.GRAY, again.getMiscColour("GREEN", Color.GRAY));
        assertEquals(List.of(1000, 5000), again.getChartScales());
        List<String> read = again.getCasingDiameters();
        assertEquals("4 1/2", read.get(read.size() - 2));   // built-ins first, then new stored ones
        assertEquals("99", read.get(read.size() - 1));
        again.close();
    }

    @Test
    void sampleTopsAndExportSingleUserFollowUserThenGlobalSetting() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // BOB has browse and update privileges only, which is enough to set his own preferences.
        db.addUser("BOB", "Bob", "bob", Discipline.MICRO, Color.RED, "b", Userdef.STBROWSE | Userdef.STUPDATE);
        // The admin sets the global value that users without their own choice follow.
        db.setSampleTops(true, true);
        db = relogin(db, "BOB", "b");
        assertTrue(db.getSampleTops());                 // global value
        db.setSampleTops(false, false);                 // BOB's own choice
        assertEquals("0", Lastval.getString(db, "sampletops"));
        db.setExportSingleUser(true);
        db = relogin(db, TestDb.ADMIN, TestDb.PASSWORD);
        assertTrue(db.getSampleTops());
        // The export choice belongs to BOB, so the admin does not see it.
        assertFalse(db.getExportSingleUser(true));
        db = relogin(db, "BOB", "b");
        assertFalse(db.getSampleTops());
        // Logging in as BOB also applies his value to the process-wide SystemPreferences, which is
        // why resetSampleTops runs after each test.
        assertFalse(SystemPreferences.getInstance().useSampleTops());
        assertTrue(db.getExportSingleUser(true));
        db.setExportSingleUser(false);
        // a choice equal to the global value drops the user's own entry
        db.setSampleTops(true, false);
        assertEquals("", Lastval.getString(db, "sampletops"));
        db.close();
    }

    @Test
    void localPreferencesAndProxyRoundTrip() throws Exception {
        // The root node and the version node are checked first, so finally can tell created nodes
        // from existing ones.
        boolean rootExisted = Preferences.userRoot().nodeExists("jsbugs");
        Preferences jsbugs = Preferences.userRoot().node("jsbugs");
        String key = SBdb.MODEL_VERSION.getRegistryNodeKey();
        boolean existed = jsbugs.nodeExists(key);
        Preferences node = RegistryPreferencesHelper.getPreferences();
        // Copies every existing key and value so that the finally block can put them back after
        // the test overwrites them.
        String[] saved = existed ? node.keys() : new String[0];
        String[] values = new String[saved.length];
        for (int i = 0; i < saved.length; i++) {
            values[i] = node.get(saved[i], null);
        }
        try {
            RegistryPreferencesHelper.putSilent(true);
            RegistryPreferencesHelper.putSilentSBLogin(false);
            assertTrue(RegistryPreferencesHelper.getSilentLogin());
            assertFalse(RegistryPreferencesHelper.getSilentSBLogin());
            RegistryPreferencesHelper.putHelpPathPreference("/help");
            assertEquals("/help", RegistryPreferencesHelper.getHelpPathPreference());

            ProxySettings p = new ProxySettings();
            p.setProxyHost("proxy");
            p.setProxyPort("8080");
            p.setProxyUser("me");
            p.setProxyPassword("secret");
            RegistryPreferencesHelper.putProxySettings(p);
            // The stored password differs from the plain text, yet getProxySettings returns the
            // plain text.
            assertNotEquals("secret", node.get("proxypwd", null));
            ProxySettings back = RegistryPreferencesHelper.getProxySettings();
            assertEquals("proxy", back.getProxyHost());
            assertEquals("me", back.getProxyUser());
            assertEquals("secret", back.getProxyPassword());

            p.setProxyUser(" ");                        // no user: host and port stay
            RegistryPreferencesHelper.putProxySettings(p);
            back = RegistryPreferencesHelper.getProxySettings();
            assertEquals("8080", back.getProxyPort());
            assertNull(back.getProxyUser());
            assertNull(back.getProxyPassword());
            RegistryPreferencesHelper.putProxySettings(null);
            assertNull(RegistryPreferencesHelper.getProxySettings());
        } finally {
            // An existing node is cleared and refilled with the saved pairs. A node the test
            // created is removed. The flush writes the restored state out.
            if (existed) {
                node.clear();
                for (int i = 0; i < saved.length; i++) {
                    node.put(saved[i], values[i]);
                }
            } else {
                node.removeNode();
            }
            if (!rootExisted) {
                jsbugs.removeNode();
            }
            Preferences.userRoot().flush();
        }
    }
}
