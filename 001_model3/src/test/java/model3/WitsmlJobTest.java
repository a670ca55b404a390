/*
 * Tests WITSML curve access against a local WitsmlStore that requires the login "wuser"/"wpw".
 * Each test registers the store as a WITSML web service of a fresh logged-in database, so the
 * store must be started before register is called. The first test browses wells, wellbores, logs
 * and curve info, stores chosen curve headers against a well, and reads the curve data back
 * through the well's curve services. The second test checks which curve counts listeners see. The
 * after-each hook removes the preference node that registration leaves under "webservices".
 */
package model3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import com.valdetix.model3.external.SimpleLoginCredentials;
import com.valdetix.model3.external.WebServiceDescription;
import com.valdetix.model3.external.WebServiceType;
import com.valdetix.model3.external.WebServices;
import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.curve.Curve;
import com.valdetix.model3.well.curve.Curve.CurveValue;
import com.valdetix.model3.well.curve.WellCurveService;
import com.valdetix.model3.well.curve.WitsmlCurveHeader;
import com.valdetix.model3.well.curve.WitsmlCurveHeaderService;
import com.valdetix.model3.well.curve.WitsmlCurveService;
import com.valdetix.model3.well.curve.WitsmlException;
import com.valdetix.model3.well.curve.WitsmlHandler;
import com.valdetix.model3.well.curve.WitsmlHandler.WitsmlLogCurveInfo;
import com.valdetix.model3.well.curve.WitsmlHandler.WitsmlLogObj;
import com.valdetix.model3.well.curve.WitsmlHandler.WitsmlWellObj;
import com.valdetix.model3.well.curve.WitsmlHandler.WitsmlWellboreObj;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import witsmlstub.WitsmlStore;

import static org.junit.jupiter.api.Assertions.*;

/** WITSML log curves browsed, linked to a well and read, from the stand-in store in stubs/witsml. */
class WitsmlJobTest {

    /**
     * The process id in the name gives each test JVM its own preference node.
     */
    private static final String NAME = "WITSML Test Store " + ProcessHandle.current().pid();

    @TempDir
    Path dir;

    @AfterEach
    void removePreferenceNode() throws Exception {
        // The node is looked up by the lower-cased NAME; the nodeExists guard avoids creating a
        // node only to remove it, and flush writes the removal out.
        Preferences ws = RegistryPreferencesHelper.getPreferences().node("webservices");
        if (ws.nodeExists(NAME.toLowerCase())) {
            ws.node(NAME.toLowerCase()).removeNode();
        }
        ws.flush();
    }

    /** The stand-in store as a WITSML service of db, with its login kept. */
    private static WebServiceDescription register(SBdb db, WitsmlStore store) throws Exception {
        // The cast requires the database's description service to be a WebServices. The
        // description it returns, not the one built with ID 0, is the one later used for sd.ID()
        // and credentials.
        WebServiceDescription sd = ((WebServices) db.getWebServiceDescriptionService()).addServiceDescription(
                new WebServiceDescription(0, WebServiceType.WITSML, NAME, store.url(), true, false));
        // Stores the same login the store was started with, so WebServices.getCredentials(sd)
        // later hands back a working login.
        WebServices.putCredentials(sd, new SimpleLoginCredentials("wuser", "wpw"));
        return sd;
    }

    private static List<String> names(List<?> objects) {
        return objects.stream().map(Object::toString).toList();
    }

    /**
     * Reads the arguments as depth/value pairs: values(1000, 45.5, 1001, 50.25) gives two points.
     * An odd count overruns the array on the last i + 1.
     */
    private static List<CurveValue> values(double... depthValue) {
        List<CurveValue> list = new ArrayList<>();
        for (int i = 0; i < depthValue.length; i += 2) {
            list.add(new CurveValue(depthValue[i], depthValue[i + 1]));
        }
        return list;
    }

    @Test
    void browseLinkAndReadCurves() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        try (WitsmlStore store = new WitsmlStore(WitsmlStore.defaultDataDir(), "wuser", "wpw")) {
            WebServiceDescription sd = register(db, store);

            // the store wants a login
            WitsmlHandler witsml = new WitsmlHandler(sd);
            // Without credentials the first call must fail with server response code 401; the
            // browse calls below succeed only after setCredentials.
            assertEquals(401, assertThrows(WitsmlException.class, witsml::getWitsmlWells).getServerResponseCode());
            witsml.setCredentials(WebServices.getCredentials(sd));

            List<WitsmlWellObj> wells = witsml.getWitsmlWells();
            assertEquals(List.of("Alpha 1", "Beta 2"), names(wells));
            // The well is matched by code "ALPHA-1" and by the name written in lower case, with
            // null for the third criterion.
            WitsmlWellObj alpha = wells.stream().filter(w -> w.matchesWellHeader("ALPHA-1", "alpha 1", null)).findFirst().orElseThrow();
            List<WitsmlWellboreObj> bores = witsml.getWitsmlWellbores(alpha);
            assertEquals(List.of("Alpha 1 main bore", "Alpha 1 ST1"), names(bores));
            assertEquals(List.of("Wireline run 1"), names(witsml.getWitsmlLogs(bores.get(0))));
            WitsmlLogObj log = witsml.getWitsmlLogs(bores.get(0)).get(0);
            List<WitsmlLogCurveInfo> info = log.getLogCurveInfo();
            assertEquals(List.of("DEPT", "GR/GAM", "RHOB"), info.stream().map(WitsmlLogCurveInfo::getMnemWithAlias).toList());
            // RHOB's index range runs from 1001 to 1003 m, and its alias and two other fields are
            // empty.
            assertEquals(new WitsmlLogCurveInfo("RHOB", "", "g/cm3", 1001.0, 1003.0, "", "double"), info.get(2));

            // chosen curves stored against a well
            WellHeader h = new WellHeader();
            h.setWellCode("ALPHA-1");
            h.setWellName("Alpha 1");
            h.setCountry("Norway");
            Well well = db.addWell(h);
            assertTrue(db.hasWITSML());
            WitsmlCurveHeaderService headers = well.getWitsmlCurveHeaderService();
            headers.storeWitsmlCurveHeaders(List.of(
                    new WitsmlCurveHeader(0, well.getWellID(), sd.ID(), log.getWellUid(), log.getWellboreUid(), log.getUid(), "GR", "GR", DepthUnits.M),
                    new WitsmlCurveHeader(0, well.getWellID(), sd.ID(), log.getWellUid(), log.getWellboreUid(), log.getUid(), "RHOB", "DEN", DepthUnits.M)));
            List<WitsmlCurveHeader> stored = new WitsmlCurveHeaderService(db, well.getWellID()).getWitsmlCurveHeaders();
            assertEquals(2, stored.size());
            // Headers were stored with ID 0, and each comes back with a positive assigned curveID.
            assertTrue(stored.stream().allMatch(c -> c.curveID() > 0 && c.units() == DepthUnits.M && c.log_UID().equals("L-001")));

            // the data come from the store through the well's curve service: empty cells are no points
            WellCurveService curves = well.getCurveService();
            assertEquals(2, curves.getCurveCount());
            Curve gr = curves.getCurves("GR").get(0);
            assertEquals("GR", gr.getMnem());
            // Depth 1002 is missing from GR because an empty cell in the log gives no point rather
            // than a zero.
            assertEquals(values(1000, 45.5, 1001, 50.25, 1003, 61, 1004, 58.75), gr.getTrace());
            assertEquals(values(1001, 2.31, 1002, 2.35, 1003, 2.4), curves.getCurves("DEN").get(0).getTrace());
            // Both stored mnemonics are fetched in one query, RHOB before GR, and that query is
            // the last one the store received.
            assertTrue(store.queries().get(store.queries().size() - 1).contains("<mnemonicList>RHOB,GR</mnemonicList>"));

            // a feet-indexed log read directly is converted to metres
            WitsmlLogObj feet = witsml.getWitsmlLogs(bores.get(1)).get(0);
            List<Curve> rop = witsml.getCurves(new ArrayList<>(List.of(new WitsmlCurveHeader(7, well.getWellID(), sd.ID(),
                    feet.getWellUid(), feet.getWellboreUid(), feet.getUid(), "ROP", "ROP", DepthUnits.F))));
            assertEquals(1, rop.size());
            // The curve takes its ID from the header passed in, not from the store.
            assertEquals(7, rop.get(0).getID());
            // Feet are converted to metres: 3000 ft × 0.3048 = 914.4 m, and 3010 ft × 0.3048 =
            // 917.448 m.
            assertEquals(914.4, rop.get(0).getTrace().get(0).depth(), 1e-9);
            assertEquals(917.448, rop.get(0).getTrace().get(1).depth(), 1e-9);
            assertEquals(22.0, rop.get(0).getTrace().get(1).value());
            // a log the store does not hold gives no curves
            assertTrue(witsml.getCurves(new ArrayList<>(List.of(new WitsmlCurveHeader(8, well.getWellID(), sd.ID(),
                    feet.getWellUid(), feet.getWellboreUid(), "L-999", "ROP", "ROP", DepthUnits.F)))).isEmpty());

            // a store that is gone: the curve service keeps the error and has no curves
            store.close();
            // After the store is closed, refresh keeps the failure in getServerException instead
            // of throwing, and leaves no curves.
            WitsmlCurveService live = well.getWitsmlCurveService();
            live.refresh();
            assertNotNull(live.getServerException());
            assertEquals(0, live.getCurveCount());
        } finally {
            db.close();
        }
    }

    @Test
    void curveListenersHearOfStoredAndDeletedHeaders() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        try (WitsmlStore store = new WitsmlStore(WitsmlStore.defaultDataDir(), "wuser", "wpw")) {
            WebServiceDescription sd = register(db, store);
            Well well = db.addWell(WorkspaceStoreJobTest.header("ALPHA-1", "Alpha 1"));
            WitsmlCurveHeaderService headers = well.getWitsmlCurveHeaderService();
            WitsmlCurveService live = well.getWitsmlCurveService();
            List<Integer> heard = new ArrayList<>();
            // Each notification records the curve count at that moment.
            WellCurveService.Listener listener = () -> heard.add(live.getCurveCount());
            live.addListener(listener);
            headers.storeWitsmlCurveHeaders(List.of(
                    new WitsmlCurveHeader(0, well.getWellID(), sd.ID(), "W-001", "WB-001", "L-001", "GR", "GR", DepthUnits.M)));
            headers.deleteWitsmlCurveHeaders(headers.getWitsmlCurveHeaders());
            live.refresh();
            // There are three notifications: 1 after the header is stored, 0 after it is deleted,
            // and 0 again on refresh.
            assertEquals(List.of(1, 0, 0), heard);
        } finally {
            db.close();
        }
    }
}
