/*
 * Covers wells in a new test database. The tests add wells, find them by ID and by code, iterate,
 * update headers and delete. They also check list ordering and streaming, the add and write rules
 * including a read-only user's permissions, and wildcard searches of WELLS and of master views.
 * Most tests commit, close, connect again and log in, so assertions see stored rows.
 * createMasterViews must run before searchMaster, since it builds the tables and views that search
 * reads.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;
import util.SBPermissionException;

import static org.junit.jupiter.api.Assertions.*;

/** Well CRUD and iteration. */
class WellsJobTest {

    @TempDir
    Path dir;

    /**
     * Every header gets terminal depth 3000, which is read back later through getTD.
     */
    static WellHeader header(String code, String name, String country) {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(name);
        h.setCountry(country);
        h.setTerminalDepth(3000);
        return h;
    }

    @Test
    void addFindIterateUpdateDelete() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well a = db.addWell(header("W-1", "Alpha 1", "Norway"));
        Well b = db.addWell(header("W-2", "Beta 2", "UK"));
        db.commit();
        // addWell fills an empty description with a "Created: " stamp.
        assertTrue(a.getHeader().getDescription().startsWith("Created: "));

        // getWell by ID returns the same instance that addWell gave back.
        assertSame(a, db.getWell(a.getWellID()));
        // by code: a workspace scans its wells (connected, getWell(code) only scans list 0)
        SBdb ws = new SBdb(db);
        ws.addWellToWorkspace(b);
        assertEquals(b.getWellID(), ws.getWell("W-2").getWellID());
        // An unknown code gives null, whereas a deleted ID below makes getWell throw.
        assertNull(ws.getWell("W-9"));
        List<Well> all = new ArrayList<>();
        db.getWellIterator().forEachRemaining(all::add);
        // The unfiltered iterator yields both stored wells.
        assertEquals(2, all.size());

        WellHeader upd = header("W-1A", "Alpha 1 renamed", "Norway");
        upd.setOperator("Op");
        // The update changes the well code as well; the new code is read back after reconnecting.
        a.update(upd);
        db.commit();
        db.close();

        // a fresh connection reads the stored header back
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        Well a2 = again.getWell(a.getWellID());
        assertEquals("W-1A", a2.getWellCode());
        assertEquals("Alpha 1 renamed", a2.getWellName());
        assertEquals("Op", a2.getHeader().getOperator());
        assertEquals(3000, a2.getHeader().getTD());

        again.deleteWell(again.getWell(b.getWellID()));
        again.commit();
        again.close();
        SBdb third = TestDb.connect(dir, false);
        third.login(TestDb.ADMIN, TestDb.PASSWORD);
        // Any exception type is accepted for reading the deleted well's ID.
        assertThrows(Exception.class, () -> third.getWell(b.getWellID()));
        assertNotNull(third.getWell(a.getWellID()));
        third.close();
    }

    @Test
    void wellListIterationAndStream() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        WellHeader ha = header("W-1", "A", "Norway");
        // A and B get coordinates and C gets none, to test the south-to-north sort.
        ha.setLat_dec(60.0);
        ha.setLong_dec(2.0);
        Well a = db.addWell(ha);
        WellHeader hb = header("W-2", "B", "Norway");
        hb.setLat_dec(58.0);
        hb.setLong_dec(4.0);
        Well b = db.addWell(hb);
        Well c = db.addWell(header("W-3", "C", "Norway"));
        int projID = db.addProject("P", "").getID();
        int listID = db.getDefaultWellList(projID).getID();
        // The wells are added as c, b, a, yet getWellStream below still yields codes in ascending
        // order.
        db.addWellsToWellList(new ArrayList<>(List.of(c, b, a)), listID);
        db.commit();

        List<Well> sn = new ArrayList<>();
        db.getWellIterator(listID, com.valdetix.model3.well.WellGeoSort.SN).forEachRemaining(sn::add);
        // B at latitude 58 comes before A at 60.
        assertEquals(List.of(b, a, c), sn); // unlocated well last
        assertEquals(List.of("W-1", "W-2", "W-3"),
                db.getWellStream(listID).map(Well::getWellCode).collect(Collectors.toList()));
        // Only a non-null iterator is checked for the name argument "p".
        Iterator<Well> byName = db.getWellIterator("p");
        assertNotNull(byName);
        assertEquals(3, db.getnWells(listID));
        db.close();
    }

    @Test
    void addAndWriteRulesAreEnforced() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        int id1 = db.addWell(header("W-1", "A", "Norway")).getWellID();
        db.commit();
        // A second well with an existing code is refused with an "Already exists" message.
        SBException dup = assertThrows(SBException.class, () -> db.addWell(header("W-1", "Other", "UK")));
        assertTrue(dup.getMessage().contains("Already exists"));
        // A country of only a space counts as missing.
        SBException noCountry = assertThrows(SBException.class, () -> db.addWell(header("W-5", "X", " ")));
        assertTrue(noCountry.getMessage().contains("country name missing"));
        Well w2 = db.addWell(header("W-2", "B", "UK"));
        // Changing W-2's code to the existing W-1 fails on update with InvalidFieldException.
        assertThrows(util.InvalidFieldException.class, () -> w2.update(header("W-1", "B", "UK")));
        // RO has only the browse privilege, so the writes below are refused.
        db.addUser("RO", "Read only", "ro", Discipline.MICRO, Color.RED, "pw", Userdef.STBROWSE);
        db.commit();
        db.close();

        SBdb ro = TestDb.connect(dir, false);
        ro.login("RO", "pw");
        Well w = ro.getWell(id1);
        // Update and delete both throw SBPermissionException; the rollback clears any pending work
        // before closing.
        assertThrows(SBPermissionException.class, () -> w.update(header("W-1", "changed", "Norway")));
        assertThrows(SBPermissionException.class, () -> ro.deleteWell(w));
        ro.doRollback();
        ro.close();
    }

    /** Search WELLS with % wildcards on the header fields. */
    @Test
    void searchMatchesWildcardsCaseInsensitively() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        WellHeader a = header("N-1", "Alpha 1", "Norway");
        a.setField("Troll");
        a.setOperator("Statoil");
        db.addWell(a);
        WellHeader b = header("N-2", "Beta", "Norway");
        b.setWellAltName("Alpha side");
        db.addWell(b);
        db.addWell(header("U-1", "Gamma", "UK"));
        db.commit();
        com.valdetix.model3.well.WellSearchService search = new com.valdetix.model3.well.WellSearchService(db);

        java.util.function.Function<WellHeader, List<String>> codes = p -> {
            try {
                return search.search(p).stream().map(WellHeader::getWellCode).sorted().collect(Collectors.toList());
            } catch (java.sql.SQLException e) {
                throw new RuntimeException(e);
            }
        };
        WellHeader q = new WellHeader();
        // An empty header adds no condition and matches every well.
        assertEquals(List.of("N-1", "N-2", "U-1"), codes.apply(q));
        q.setWellName("alpha%");            // name or alternative name
        // Matching ignores case: "alpha%" finds "Alpha 1" and also N-2 through its alternative
        // name "Alpha side".
        assertEquals(List.of("N-1", "N-2"), codes.apply(q));
        q.setCountry("NOR%");
        q.setField("tr%");
        // Conditions combine: country "NOR%" together with field "tr%" leave only N-1.
        assertEquals(List.of("N-1"), codes.apply(q));
        WellHeader byCode = new WellHeader();
        byCode.setWellCode("%-1");
        byCode.setOperator("%oil");
        // "%-1" matches N-1 and U-1, and the operator pattern "%oil" narrows that to N-1.
        assertEquals(List.of("N-1"), codes.apply(byCode));
        byCode.setOperator("%");             // a lone wildcard adds no condition
        assertEquals(List.of("N-1", "U-1"), codes.apply(byCode));
        db.close();
    }

    /** Master views a corporate site supplies; made here on plain tables. */
    static void createMasterViews(SBdb db) throws Exception {
        // A raw JDBC statement on the connection, closed by try-with-resources.
        try (java.sql.Statement st = db.getDatabase().createStatement()) {
            st.execute("CREATE TABLE MSRC (well_code VARCHAR(60), well_name VARCHAR(255), country VARCHAR(60),"
                    + " operator VARCHAR(255), field VARCHAR(255))");
            st.execute("CREATE VIEW WELLS_MASTER AS SELECT * FROM MSRC");
            st.execute("CREATE TABLE CSRC (well_code VARCHAR(60), depth DOUBLE, diam VARCHAR(20))");
            st.execute("CREATE VIEW CASING_MASTER AS SELECT * FROM CSRC");
            st.execute("CREATE TABLE MKSRC (well_code VARCHAR(60), depth DOUBLE, name VARCHAR(60), colour VARCHAR(20))");
            st.execute("CREATE VIEW WELLSMARK_MASTER AS SELECT * FROM MKSRC");
            // M-2 has an empty operator and a NULL field.
            st.execute("INSERT INTO MSRC VALUES ('M-1','Master One','Denmark','Maersk','Dan'),"
                    + " ('M-2','Master Two','Denmark','',NULL)");
        }
        db.commit();
    }

    @Test
    void searchMasterNeedsATermAndMatchesWildcards() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        createMasterViews(db);
        com.valdetix.model3.well.WellSearchService search = new com.valdetix.model3.well.WellSearchService(db);
        // "master%" matches both master rows, ignoring case.
        assertEquals(List.of("M-1", "M-2"), search.searchMaster("master%", "", "").stream()
                .map(WellHeader::getWellCode).collect(Collectors.toList()));
        // "%2" together with "den%" leaves only the second master row.
        assertEquals(List.of("Master Two"), search.searchMaster("", "%2", "den%").stream()
                .map(WellHeader::getWellName).collect(Collectors.toList()));
        // A lone "%" with the other terms empty counts as no term and is refused.
        assertThrows(util.InvalidFieldException.class, () -> search.searchMaster("", "%", ""));
        // The leading space is ignored, so the result equals the plain "master%" search.
        assertEquals(List.of("M-1", "M-2"), search.searchMaster(" master%", "", "").stream()   // leading space
                .map(WellHeader::getWellCode).collect(Collectors.toList()));
        db.close();
    }
}
