/*
 * Tests the two-way exchange of well data between a database and a workspace built from it. In one
 * direction, a workspace well gets samples, events, zones and comments, is matched to a database
 * well and stored into it; the result is checked after reopening. In the other direction, a
 * database well is filled into a workspace. The tests also cover an ambiguous match, a well
 * without write permission, deleting stored zones and copying a scheme into the database.
 * Interpretation version 0 and the schemes have to be linked or filled before data that refer to
 * them are stored.
 */
package model3;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;
import util.SBPermissionException;

import static org.junit.jupiter.api.Assertions.*;

class WorkspaceStoreJobTest {

    @TempDir
    Path dir;

    /**
     * Only the code, name and country are set; the matching tests vary the code and name.
     */
    static WellHeader header(String code, String name) {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(name);
        h.setCountry("NO");
        return h;
    }

    /**
     * The workspace copies the logged-in database user and then acts as ADMIN; the object and
     * import tests reuse it.
     */
    static SBdb workspace(SBdb db) throws Exception {
        SBdb ws = new SBdb(db);
        ws.fillUser(db, db.getUserID());
        ws.setUser(TestDb.ADMIN);
        return ws;
    }

    /**
     * The interpretations are loaded before any samples are added; each depth becomes a CU sample
     * named "s" plus the depth, for example "s100.0".
     */
    static WsWell wsWell(SBdb ws, String code, String name, double... depths) throws Exception {
        WsWell w = ws.addWellToWorkspace(0, "file.txt", header(code, name));
        w.loadInterps();
        for (double d : depths) {
            w.addSample(d, SampleType.CU, "s" + d);
        }
        return w;
    }

    static List<Double> depths(Well w) throws Exception {
        return w.getSamples().stream().map(Sample::getDepth).toList();
    }

    @Test
    void workspaceWellIsMatchedAndStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // Two wells share the name "Alpha 1" with different codes, so a match by name alone cannot
        // choose between them.
        Well c1 = db.addWell(header("C1", "Alpha 1"));
        Well c9 = db.addWell(header("C9", "Alpha 1"));
        SBEvent dbEv = InterpJobTest.event(db, "Alpha beta");
        int schID = db.getAddIGDScheme("Zones", "", 4, Discipline.MICRO.getChar());
        db.commit();

        SBdb ws = workspace(db);
        SBEvent wsEv = ws.fillEvent(db, dbEv);
        // The name differs in case from the stored "Alpha 1", but the match by name and code at
        // 171 still returns c1.
        WsWell w = wsWell(ws, "C1", "ALPHA 1", 100, 200);
        // Workspace version 0 is linked to database version 0 before data are added, so that
        // stored events and zones go into that version.
        ws.getInterp(0).setLink(db.getInterp(0));
        w.getAddInterp(ws.getInterp(0)).insertEvent(new WellEvent.Builder().sample(w.getSamples().get(0))
                .event(wsEv).type(EventType.TOP).discID(Discipline.MICRO).build(ws));
        WellInterp wsInterp = w.getAddInterp(ws.getInterp(0));
        // The scheme is filled before the zone that names schID is built.
        ws.fillIGDScheme(db, schID);
        wsInterp.addZone(new IGDIntervalZone.Builder(ws, 4, w.getSamples().get(0), w.getSamples().get(1), 1, schID)
                .uppInf("Z1"), w);
        wsInterp.insertBiocom(new Biocom.Builder(ws, Discipline.MICRO, ws.getUserID(), w.getSamples().get(1), "barren")
                .build());

        // the name alone fits two wells: no link; name and code pick the right one
        w.match(db, false);
        assertNull(w.getLink());
        // An unmatched well has no target, so storing it throws.
        assertThrows(SBException.class, () -> w.store(new HashSet<>(Set.of(SBdb.DTSAMPLES))));
        w.match(db, true);
        assertSame(c1, w.getLink());

        Set<Integer> types = new HashSet<>(Set.of(SBdb.DTSAMPLES, SBdb.DTEVENTS, SBdb.DTBIOZONE, SBdb.DTMICROBS));
        w.store(types);
        // The depths at 183 remain exactly 100 and 200 after the repeated store.
        w.store(types);     // a second store adds nothing
        db.commit();
        db.close();

        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        Well r1 = again.getWell(c1.getWellID());
        assertEquals(List.of(100.0, 200.0), depths(r1));
        // The other well with the same name receives nothing.
        assertEquals(List.of(), depths(again.getWell(c9.getWellID())));
        WellInterp ri = LOCJobTest.interp(r1, again.getInterp(0));
        r1.loadInterp(ri);
        assertEquals(1, ri.getEvents().size());
        assertEquals("Alpha beta", ri.getEvents().get(0).getSbEvent().getName());
        assertEquals(100, ri.getEvents().get(0).getSample().getDepth(), 1e-9);
        assertEquals(List.of("Z1"), ri.getIGDList(4).stream().map(IGDIntervalZone::getUppInf).toList());
        assertEquals(List.of("barren"), ri.getComments().stream().map(Biocom::getText).toList());
        again.close();
    }

    @Test
    void deletingLinkedZoneDataRemovesStoredZones() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well c1 = db.addWell(header("C1", "Alpha 1"));
        int schID = db.getAddIGDScheme("Zones", "", 4, Discipline.MICRO.getChar());
        db.commit();
        SBdb ws = workspace(db);
        WsWell w = wsWell(ws, "C1", "Alpha 1", 100, 200);
        ws.getInterp(0).setLink(db.getInterp(0));
        ws.fillIGDScheme(db, schID);
        w.getAddInterp(ws.getInterp(0)).addZone(new IGDIntervalZone.Builder(ws, 4, w.getSamples().get(0),
                w.getSamples().get(1), 1, schID).uppInf("Z1"), w);
        w.match(db, true);
        w.store(new HashSet<>(Set.of(SBdb.DTSAMPLES, SBdb.DTBIOZONE)));
        db.commit();

        // replacing the biozones first deletes the stored ones
        w.deleteLinkData(Set.of(SBdb.DTBIOZONE));
        db.close();
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        Well r1 = again.getWell(c1.getWellID());
        WellInterp ri = LOCJobTest.interp(r1, again.getInterp(0));
        r1.loadInterp(ri);
        assertEquals(List.of(), ri.getIGDList(4));
        again.close();
    }

    @Test
    void wellThatCannotBeWrittenIsRefused() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well locked = db.addWell(header("C1", "Locked 1"));
        // Once the well is public read-only, the store at 233 throws a permission exception; after
        // the rollback, the well still has no samples.
        locked.updateAcm(db, null, SBRestrictable.PUBLIC_READ_ONLY);
        db.commit();
        SBdb ws = workspace(db);
        WsWell w = wsWell(ws, "C1", "Locked 1", 100);
        w.match(db, true);
        assertSame(locked, w.getLink());
        assertThrows(SBPermissionException.class, () -> w.store(new HashSet<>(Set.of(SBdb.DTSAMPLES))));
        db.doRollback();
        assertEquals(List.of(), depths(locked));
    }

    @Test
    void workspaceIsFilledFromDatabase() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well dbWell = db.addWell(header("C1", "Alpha 1"));
        dbWell.getSamples();
        Sample s100 = dbWell.addSample(100.0, SampleType.CU, "a");
        dbWell.addSample(300.0, SampleType.CU, "b");
        InterpHdr v1 = db.addInterp("V1", null);
        WellInterp dbInterp = LOCJobTest.interp(dbWell, v1);
        dbWell.loadInterp(dbInterp);
        dbInterp.addEvent(dbWell, s100, InterpJobTest.event(db, "Alpha beta"), EventType.TOP, Discipline.MICRO,
                TestDb.ADMIN, null, null, null, null, Confidence.CONFIDENT, null, null);
        // The age model points are age 1 at depth 100 and age 3 at depth 300, so depth 200 gives
        // age 2, checked at 267.
        dbInterp.addLOC(dbWell, null, 1, 100, 3, 300);
        db.commit();

        SBdb ws = workspace(db);
        WsWell w = ws.addWellToWorkspace(dbWell);
        assertSame(dbWell, w.getLink());
        // Samples are filled with version 0; events and LOC need the workspace version from
        // fillInterp, passed at 260.
        w.fillData(new HashSet<>(Set.of(SBdb.DTSAMPLES)), 0);
        assertEquals(List.of(100.0, 300.0), depths(w));
        InterpHdr wsHdr = ws.fillInterp(v1);
        assertSame(v1, wsHdr.getLink());
        w.fillData(new HashSet<>(Set.of(SBdb.DTEVENTS, SBdb.DTQSLOC)), wsHdr);
        WellInterp wsInterp = w.getInterp(v1.getInterpID());
        assertEquals(1, wsInterp.getEvents().size());
        WellEvent e = wsInterp.getEvents().get(0);
        assertEquals("Alpha beta", e.getSbEvent().getName());
        // The filled event belongs to the workspace, not to the source database.
        assertEquals(ws, e.getSbEvent().getDatabase());
        assertEquals(100, e.getSample().getDepth(), 1e-9);
        assertEquals(2, wsInterp.getLOC().getAge(200.0, true), 1e-9);
    }

    @Test
    void workspaceSchemeIsCopiedToDatabase() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        IGDScheme wsScheme = ws.addIGDScheme(4, "Imported zones", "from file");
        wsScheme.addUnit(new IGDUnit.Builder(ws).name("NN1").hier(1));
        wsScheme.addUnit(new IGDUnit.Builder(ws).name("NN2").hier(1));
        // copyToDatabase only builds the database scheme, and addIGDScheme at 278 stores it and
        // gives it the ID read at 284.
        IGDScheme dbScheme = IGDScheme.copyToDatabase(db, wsScheme);
        db.addIGDScheme(dbScheme);
        db.commit();
        db.close();

        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        IGDScheme stored = again.getIGDScheme(dbScheme.getSchID());
        assertEquals("Imported zones", stored.getName());
        // The unit names are sorted because the stored order is not checked.
        assertEquals(List.of("NN1", "NN2"), stored.getUnits().stream().map(IGDUnit::getName).sorted().toList());
        again.close();
    }
}
