/*
 * Stores web-service descriptions in the database through WebServices and keeps their logins in
 * Java preferences under a "webservices" node. The test checks how add, reload, uniqueness, rename
 * and delete each carry or drop the login. NAME ends with the process ID, so separate JVM runs use
 * separate nodes. The AfterEach hook removes both nodes, because preferences are not held in the
 * temporary database.
 */
package model3;

import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import com.valdetix.model3.external.SimpleLoginCredentials;
import com.valdetix.model3.external.WebServiceDescription;
import com.valdetix.model3.external.WebServiceType;
import com.valdetix.model3.external.WebServices;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Web-service endpoints in WS_SERVERS, their logins in Java preferences. */
class WebServicesJobTest {

    /** preference node names used by this test (lowercased service names) */
    private static final String NAME = "Web Services Test Store " + ProcessHandle.current().pid();
    private static final String RENAMED = NAME + " renamed";

    @TempDir
    Path dir;

    @AfterEach
    void removePreferenceNodes() throws Exception {
        Preferences ws = RegistryPreferencesHelper.getPreferences().node("webservices");
        for (String n : new String[] {NAME, RENAMED}) {
            // Preference nodes are keyed by the lowercased service name, so that form is checked
            // and removed.
            if (ws.nodeExists(n.toLowerCase())) {
                ws.node(n.toLowerCase()).removeNode();
            }
        }
        // flush pushes the node removal to the preferences backing store.
        ws.flush();
    }

    @Test
    void addGetUpdateDeleteWithCredentials() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        WebServices services = (WebServices) db.getWebServiceDescriptionService();
        WebServiceDescription added = services.addServiceDescription(
                new WebServiceDescription(0, WebServiceType.WITSML, NAME, "http://localhost:1/store", true, true));
        assertTrue(added.ID() > 0);
        assertFalse(added.proxy());
        WebServices.putCredentials(added, new SimpleLoginCredentials("bob", "pw1"));
        assertEquals(new SimpleLoginCredentials("bob", "pw1"), WebServices.getCredentials(added));

        // a new service object reads the row back from the database
        WebServices reloaded = new WebServices(db);
        assertEquals(added, reloaded.getServiceDescription(added.ID()).orElseThrow());
        assertEquals(List.of(added), reloaded.getServiceDescriptions(WebServiceType.WITSML));

        // names are unique per type, ignoring case
        assertThrows(IllegalArgumentException.class, () -> services.addServiceDescription(
                new WebServiceDescription(0, WebServiceType.WITSML, NAME.toUpperCase(), "http://x/", false, false)));
        // A name of only a space is refused as well.
        assertThrows(IllegalArgumentException.class, () -> services.addServiceDescription(
                new WebServiceDescription(0, WebServiceType.WITSML, " ", "http://x/", false, false)));

        // a rename moves the login to the new name
        WebServiceDescription renamed = services.updateServiceDescription(added.ID(),
                new WebServiceDescription(0, WebServiceType.WITSML, RENAMED, "http://localhost:2/store", true, false));
        assertEquals(added.ID(), renamed.ID());
        assertEquals(new SimpleLoginCredentials("bob", "pw1"), WebServices.getCredentials(renamed));
        assertNull(WebServices.getCredentials(added));
        assertEquals("http://localhost:2/store",
                new WebServices(db).getServiceDescription(added.ID()).orElseThrow().URL());

        // a service that needs no login has none
        assertNull(WebServices.getCredentials(
                new WebServiceDescription(renamed.ID(), WebServiceType.WITSML, RENAMED, "u", false, false)));

        services.deleteServiceDescription(added.ID());
        assertTrue(services.getServiceDescription(added.ID()).isEmpty());
        assertTrue(new WebServices(db).getServiceDescriptions(WebServiceType.WITSML).isEmpty());
        // Deleting the service also removes the login stored under its current name.
        assertNull(WebServices.getCredentials(renamed));
        // A second delete of the same ID throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> services.deleteServiceDescription(added.ID()));
        db.close();
    }
}
