/*
 * Tests well data tied to depth and the refresh of well data from master views. The depth data
 * covers casing points, seismic markers, cored intervals, TVD and TWT tables, and bathymetry rows;
 * the refresh covers headers, casing and markers. Each test works on a well made through
 * SamplesJobTest.well or SBdb.addWell and adds entries through the well's list objects. It then
 * commits and reopens the folder with TestDb.reopen to read the rows back. Casing and marker lists
 * are fetched from the well before points are added to them. The master tests create source tables
 * and views with raw SQL, then reopen before adding wells.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;

import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;
import util.status.SbugsStatus;

import static org.junit.jupiter.api.Assertions.*;

/** Depth-related well data, and the refresh from master views. */
class DepthDataJobTest {

    @TempDir
    Path dir;

    /**
     * Stores one of each depth-based list on a well and reopens to check the values and the
     * interpolation. It then deletes some entries and reopens again.
     */
    @Test
    void casingMarkersCoresTvdTwtAndBathymetryAreStoredAndReloaded() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        // The returned list is discarded; the call comes before addCasingPoint, just as getMarkers
        // comes before addMarker.
        w.getCasing();
        w.addCasingPoint(500, "20\"");
        w.addCasingPoint(1500, "13 3/8\"");
        // A second casing point at an existing depth (500) throws SBException.
        assertThrows(SBException.class, () -> w.addCasingPoint(500, "9 5/8\""));
        w.getMarkers();
        w.addMarker(800, "Top Chalk", Color.GREEN);
        w.addMarker(1200, "BCU", Color.RED);
        // Deletes the second marker, BCU, so only Top Chalk is stored.
        w.deleteMarkers(List.of(w.getMarkers().get(1)));
        // The two cores meet at 1018: core "1" covers 1000–1018 and core "2" covers 1018–1030.
        w.getCores().add(new CoredInterval(db, w.getWellID(), 1000, 1018, "1", true));
        w.getCores().add(new CoredInterval(db, w.getWellID(), 1018, 1030, "2", false));
        TVDList tvd = w.getTVDlist(false);
        tvd.add(new TVDepth(0, 0), w.getWellID());
        tvd.add(new TVDepth(1000, 1000), w.getWellID());
        tvd.add(new TVDepth(2000, 1800), w.getWellID());
        TWTList twt = w.getTWTlist();
        twt.add(new TWTDepth(100, 50), w.getWellID());
        twt.add(new TWTDepth(200, 90), w.getWellID());
        IPSBathy bath = new IPSBathy();
        // Both rows are written in one store call and come back ordered by depth, 1100 before
        // 1200.
        bath.store(db, w.getWellID(), List.of(
                bath.new IPSBathyDepth(1200, 0.5, 100, 110, 1, 2, 3, 4, 10),
                bath.new IPSBathyDepth(1100, 0.4, 90, 95, 1, 1, 1, 1, 4)));
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        assertEquals(List.of(500.0, 1500.0), w2.getCasing().getList().stream().map(CasingPoint::getDepth).toList());
        assertEquals(List.of("Top Chalk"), w2.getMarkers().getList().stream().map(SeismicMarker::getName).toList());
        assertEquals(Color.GREEN, w2.getMarkers().get(0).getColour());
        assertEquals(2, w2.getCores().getSize());
        // 1020 falls inside 1018–1030, so the core number is "2"; 1040 lies below both cores and
        // gives an empty string.
        assertEquals("2", w2.getCoreNumber(1020));
        assertEquals("", w2.getCoreNumber(1040));

        TVDList t = w2.getTVDlist(false);
        assertEquals(3, t.getSize());
        // 1500 lies halfway between the nodes (1000, 1000) and (2000, 1800): 1000 + 0.5 × 800 =
        // 1400.
        assertEquals(1400.0, t.getTVD(1500).getTVDepth(), 1e-9);   // between nodes
        // Beyond 2000 the last segment's slope of 0.8 carries on: 1800 + 1000 × 0.8 = 2600.
        assertEquals(2600.0, t.getTVD(3000).getTVDepth(), 1e-9);   // past the last node
        // 150 lies halfway between (100, 50) and (200, 90): 50 + 0.5 × 40 = 70.
        assertEquals(70.0, w2.getTWTlist().getTWT(150).getTWT(), 1e-9);
        assertEquals(50.0, w2.getTWTlist().getTWT(10).getTWT(), 1e-9);   // above the first: first TWT

        List<IPSBathy.IPSBathyDepth> bathy = w2.getIPSBathy().get();
        assertEquals(List.of(1100.0, 1200.0), bathy.stream().map(IPSBathy.IPSBathyDepth::getDepth).toList());
        // bathy.get(1) is the row at depth 1200, whose last constructor value was 10.
        assertEquals(10, bathy.get(1).getTotal());

        // Removes the casing point at index 0 (depth 500) and core "1", which leaves 1500 and core
        // "2" after the reopen.
        w2.deleteCasingPoints(List.of(w2.getCasing().getCasingPoint(0)));
        w2.deleteCoredIntervals(List.of(w2.getCores().getCore("1")));
        again.commit();
        again.close();
        SBdb third = TestDb.reopen(dir);
        Well w3 = third.getWell(w.getWellID());
        assertEquals(List.of(1500.0), w3.getCasing().getList().stream().map(CasingPoint::getDepth).toList());
        assertEquals(1, w3.getCores().getSize());
        third.close();
    }

    /**
     * Two rows inserted by SQL at 100.001 and 100.004 fall in the same centimetre. Storing the
     * list after adding a point at 500 must keep both, so two rows shallower than 101 remain.
     */
    @Test
    void storedCasingRowsInTheSameCentimetreSurviveTheNextStore() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        // DBTableName maps the logical name to the table name the database uses, so the raw SQL
        // writes to the table that Casing reads.
        String table = db.DBTableName("casing");
        try (Statement st = db.getDatabase().createStatement()) {
            st.executeUpdate("INSERT INTO " + table + " (well_id,depth,diam) VALUES ("
                    + w.getWellID() + ",100.001,'20'),(" + w.getWellID() + ",100.004,'20')");
        }
        // The well is fetched from db again after the SQL insert, and its casing list is then
        // extended and stored.
        Casing c = db.getWell(w.getWellID()).getCasing();
        c.add(new CasingPoint(500, "13 3/8\""));
        c.store(w.getWellID());
        assertEquals(2, UsersJobTest.count(db, "SELECT COUNT(*) FROM " + table
                + " WHERE well_id=" + w.getWellID() + " AND depth < 101"));
        db.close();
    }

    /**
     * A second TVD or TWT point at a depth already in the list is not stored. The first value, TVD
     * 1000 at depth 1000, stays, and WELLTWT holds a single row.
     */
    @Test
    void tvdAndTwtAtAnExistingDepthAreNotStoredTwice() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        TVDList tvd = w.getTVDlist(false);
        tvd.add(new TVDepth(1000, 1000), w.getWellID());
        tvd.add(new TVDepth(1000, 990), w.getWellID());
        TWTList twt = w.getTWTlist();
        twt.add(new TWTDepth(100, 50), w.getWellID());
        twt.add(new TWTDepth(100, 40), w.getWellID());
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        assertEquals(1, w2.getTVDlist(false).getSize());
        assertEquals(1000.0, w2.getTVDlist(false).getTVD(1000).getTVDepth(), 1e-9);
        assertEquals(1, UsersJobTest.count(again, "SELECT COUNT(*) FROM WELLTWT"));
        again.close();
    }

    /**
     * updateTVDStatus and updateTWTStatus compare a workspace well's points with those of its
     * database well and set STORED or CONFLICT on the list. The database well has TVD nodes at
     * 500, 1000 and 2000 and TWT nodes at 50, 100 and 200, and each workspace copy holds two
     * points.
     */
    @Test
    void tvdAndTwtStatusComparesEveryWorkspacePoint() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well dbWell = db.addWell(WorkspaceStoreJobTest.header("C1", "Alpha 1"));
        dbWell.getTVDlist(false).add(new TVDepth(500, 500), dbWell.getWellID());
        dbWell.getTVDlist(false).add(new TVDepth(1000, 1000), dbWell.getWellID());
        dbWell.getTVDlist(false).add(new TVDepth(2000, 1800), dbWell.getWellID());
        dbWell.getTWTlist().add(new TWTDepth(50, 20), dbWell.getWellID());
        dbWell.getTWTlist().add(new TWTDepth(100, 50), dbWell.getWellID());
        dbWell.getTWTlist().add(new TWTDepth(200, 90), dbWell.getWellID());
        // The commit comes before any workspace copy is made from dbWell.
        db.commit();

        // every workspace point is stored, though the first matches the second database point
        WsWell stored = WorkspaceStoreJobTest.workspace(db).addWellToWorkspace(dbWell);
        stored.getTVDlist(false).add(new TVDepth(1000, 1000));
        stored.getTVDlist(false).add(new TVDepth(2000, 1800));
        stored.getTWTlist().add(new TWTDepth(100, 50));
        stored.getTWTlist().add(new TWTDepth(200, 90));
        stored.updateTVDStatus(false);
        stored.updateTWTStatus(false);
        assertEquals(SbugsStatus.STORED, stored.getTVDlist(false).getStatus());
        assertEquals(SbugsStatus.STORED, stored.getTWTlist().getStatus());

        // the first point matches, the second differs
        WsWell differs = WorkspaceStoreJobTest.workspace(db).addWellToWorkspace(dbWell);
        differs.getTVDlist(false).add(new TVDepth(500, 500));
        // Depth 2000 with TVD 1700 disagrees with the stored 1800, and TWT 80 at 200 disagrees
        // with 90. One differing point is enough for CONFLICT, although the points at 500 and 50
        // match.
        differs.getTVDlist(false).add(new TVDepth(2000, 1700));
        differs.getTWTlist().add(new TWTDepth(50, 20));
        differs.getTWTlist().add(new TWTDepth(200, 80));
        differs.updateTVDStatus(false);
        differs.updateTWTStatus(false);
        assertEquals(SbugsStatus.CONFLICT, differs.getTVDlist(false).getStatus());
        assertEquals(SbugsStatus.CONFLICT, differs.getTWTlist().getStatus());
        db.close();
    }

    /**
     * Builds master views with source rows for wells M-1 and M-2. It checks that a new well's
     * header, casing and markers take master values, and that clashing local values block a casing
     * or marker refresh. It also checks that a later master change reaches a stored header.
     */
    @Test
    void refreshFromMasterViews() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        WellsJobTest.createMasterViews(db);
        try (Statement st = db.getDatabase().createStatement()) {
            // CSRC gives M-1 casing at 500 and 1500 and M-2 casing at 700; MKSRC gives M-1 Top
            // Chalk at 800 and M-2 BCU at 900.
            st.executeUpdate("INSERT INTO CSRC VALUES ('M-1',500,'20\"'),('M-1',1500,'13 3/8\"'),('M-2',700,'20\"')");
            st.executeUpdate("INSERT INTO MKSRC VALUES ('M-1',800,'Top Chalk','#00FF00'),('M-2',900,'BCU','#FF0000')");
        }
        db.commit();
        db.close();
        SBdb m = TestDb.reopen(dir);   // the master views are found at login

        // a new well takes the master's non-blank header values
        WellHeader h = new WellHeader();
        h.setWellCode("M-1");
        h.setWellName("local name");
        h.setCountry("Norway");
        h.setField("Local field");
        Well w = m.addWell(h);
        assertEquals("Master One", w.getWellName());
        assertEquals("Denmark", w.getHeader().getCountry());
        assertEquals("Maersk", w.getHeader().getOperator());
        assertEquals("Dan", w.getHeader().getField());
        WellHeader h2 = new WellHeader();
        h2.setWellCode("M-2");
        h2.setWellName("two");
        h2.setCountry("Norway");
        h2.setOperator("Keep");
        h2.setField("KeepField");
        Well w2 = m.addWell(h2);
        assertEquals("Keep", w2.getHeader().getOperator());     // blank master value keeps the local one
        assertEquals("KeepField", w2.getHeader().getField());   // null master value keeps the local one

        w.getCasing();
        w.addCasingPoint(500, "20\"");
        // The local point at 500, with the same diameter as the master's, matches it, so only 1500
        // is added and the call returns true.
        assertTrue(w.getCasing().updateFromMaster(w.getWellID(), "M-1"));
        assertEquals(List.of(500.0, 1500.0), w.getCasing().getList().stream().map(CasingPoint::getDepth).toList());
        w.getMarkers();
        // The well has no local markers, so Top Chalk at 800 comes from the master.
        assertTrue(w.getMarkers().updateFromMaster(w.getWellID(), "M-1"));
        assertEquals(List.of("Top Chalk"), w.getMarkers().getList().stream().map(SeismicMarker::getName).toList());

        // same diameter or marker depth with other values: a conflict, nothing is added
        w2.getCasing();
        // The local point at 650 and the master point at 700 share a diameter, so updateFromMaster
        // returns false and the single local point remains.
        w2.addCasingPoint(650, "20\"");
        assertFalse(w2.getCasing().updateFromMaster(w2.getWellID(), "M-2"));
        assertEquals(1, w2.getCasing().getSize());
        w2.getMarkers();
        // The local marker "Other" at 900 meets the master's BCU at the same depth.
        w2.addMarker(900, "Other", Color.RED);
        assertFalse(w2.getMarkers().updateFromMaster(w2.getWellID(), "M-2"));
        assertEquals(1, w2.getMarkers().getSize());

        // a later master change reaches the stored header
        try (Statement st = m.getDatabase().createStatement()) {
            st.executeUpdate("UPDATE MSRC SET operator='Total' WHERE well_code='M-1'");
        }
        // The first call picks up the new operator and returns true; the second finds nothing left
        // to change and returns false.
        assertTrue(w.getHeader().updateFromMaster(m, true, w.getWellID()));
        assertFalse(w.getHeader().updateFromMaster(m, true, w.getWellID()));
        m.commit();
        m.close();
        SBdb again = TestDb.reopen(dir);
        assertEquals("Total", again.getWell(w.getWellID()).getHeader().getOperator());
        // The casing point taken from the master at 1500 was stored, so two rows are read after
        // the reopen.
        assertEquals(2, again.getWell(w.getWellID()).getCasing().getSize());
        again.close();
    }

    /**
     * The master view has a value only in grid_x for M-1, while td and rte are NULL. addWell must
     * therefore keep the local terminal depth 2500 and rotary table elevation 25.0, and take
     * grid_x as 1234.7.
     */
    @Test
    void masterNullNumbersKeepLocalValuesAndGridKeepsFraction() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        try (Statement st = db.getDatabase().createStatement()) {
            st.execute("CREATE TABLE MSRC (well_code VARCHAR(60), grid_x DOUBLE, td DOUBLE, rte DOUBLE)");
            st.execute("CREATE VIEW WELLS_MASTER AS SELECT * FROM MSRC");
            st.execute("INSERT INTO MSRC VALUES ('M-1', 1234.7, NULL, NULL)");
        }
        db.commit();
        db.close();
        // The folder is reopened so that the newly created WELLS_MASTER view is in place before
        // addWell.
        SBdb m = TestDb.reopen(dir);
        WellHeader h = new WellHeader();
        h.setWellCode("M-1");
        h.setWellName("one");
        h.setCountry("Norway");
        h.setTerminalDepth(2500);
        h.setRotaryTableElevation(25.0);
        int id = m.addWell(h).getWellID();
        m.commit();
        m.close();
        // the master's fractional grid value is taken whole; its NULL numbers keep the local ones
        SBdb again = TestDb.reopen(dir);
        // The header copy is read after a reopen, so it reflects what was written to the database.
        WellHeader stored = again.getWell(id).getHeader().getWellHeaderCopy();
        assertEquals(1234.7, stored.getGridX(), 1e-9);
        assertEquals(2500, stored.getTerminalDepth(), 1e-9);
        assertEquals(25.0, stored.getRotaryTableElevation(), 1e-9);
        again.close();
    }
}
