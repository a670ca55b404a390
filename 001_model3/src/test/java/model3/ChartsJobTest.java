/*
 * Checks loading of saved charts and the canned queries. Chart and panel rows are written with raw
 * SQL. SBChart.load then picks the charts matching a project pattern that the user may see, and
 * derives flags and well names. loadData parses the pipe-separated panel attributes. The second
 * test checks the canned query list, quoting in the formation query, and the TD query against a
 * new database.
 */
package model3;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Saved charts and the canned queries. */
class ChartsJobTest {

    @TempDir
    Path dir;

    @Test
    void chartsOfProjectVisibleToUserWithPanels() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = SamplesJobTest.well(db, "W-1");
        // The taxon panel attribute string has 22 pipe-separated fields. Only the fields marked
        // below are set, and the rest stay empty.
        String[] taxon = new String[22];
        java.util.Arrays.fill(taxon, "");
        taxon[0] = "14";        // panel type
        taxon[11] = "Taxa";     // name
        taxon[15] = "7";        // group
        taxon[21] = "3";        // group set
        try (Statement st = db.getDatabase().createStatement()) {
            String ins = "INSERT INTO SBCHARTS (chart_id,global,owner,well_id,project,name,top_depth,base_depth,scale,"
                    + "units,hdr_height,mono_lith,interp_id) VALUES ";
            // Chart 1 is global and owned by OTH on a real well. Chart 2 is private to ADM. Chart
            // 3 is private to OTH. Chart 4 is in project South. Chart 5 has a null global flag and
            // null units, well 999 with no row, and project "Northern".
            st.executeUpdate(ins + "(1,'Y','OTH'," + w.getWellID() + ",'North','shared',100,900,500,'F',40,1,0)");
            st.executeUpdate(ins + "(2,'N','ADM',0,'North','mine',0,0,0,'M',0,0,0)");
            st.executeUpdate(ins + "(3,'N','OTH',0,'North','private',0,0,0,'M',0,0,0)");
            st.executeUpdate(ins + "(4,'Y','ADM',0,'South','elsewhere',0,0,0,'M',0,0,0)");
            st.executeUpdate(ins + "(5,NULL,'ADM',999,'Northern','gone',0,0,0,NULL,0,0,0)");
            st.executeUpdate("INSERT INTO SBCHPANL (chart_id,panel_no,attributes) VALUES "
                    + "(1,2,'" + String.join("|", taxon) + "'),(1,1,'17|||||||||||Casing|||" + w.getWellID() + "')");
        }
        db.commit();

        List<SBChart> charts = new ArrayList<>();
        // The result 1, 2, 5 shows that "North%" matches both North and Northern. Chart 3, private
        // to OTH, and chart 4 in South are left out.
        SBChart.load(db, charts, "North%");
        assertEquals(List.of(1, 2, 5), charts.stream().map(SBChart::getChartID).toList());
        SBChart shared = charts.get(0);
        // A global value of 'Y' gives isPublic, a mono_lith of 1 gives monoLithology, and units
        // are read as a char.
        assertTrue(shared.isPublic);
        assertEquals('F', shared.units);
        assertTrue(shared.monoLithology);
        assertEquals("W-1", shared.getWellName());
        // Well ID 0 shows as "(multi-well)", and a well ID with no row shows as "(deleted)". A
        // null global flag reads as not public, and null units read as 'M'.
        assertEquals("(multi-well)", charts.get(1).getWellName());
        assertEquals("(deleted)", charts.get(2).getWellName());
        assertFalse(charts.get(2).isPublic);
        assertEquals('M', charts.get(2).units);

        // Panels come back in panel_no order, so the casing panel (number 1) is first although it
        // was inserted second.
        shared.loadData();
        List<?> panels = shared.getPanels();
        SBChart.Panel casing = (SBChart.Panel) panels.get(0);
        SBChart.Panel taxa = (SBChart.Panel) panels.get(1);
        // The display name is field 11. In the casing string, field 14, after "Casing" and two
        // empty fields, holds the well ID.
        assertEquals("Casing", casing.toString());
        assertEquals(w.getWellID(), casing.wellID);
        assertEquals("Taxa", taxa.toString());
        assertEquals(7, taxa.groupID);
        assertEquals(3, taxa.setID);
        db.close();
    }

    @Test
    void cannedQueries() throws Exception {
        Queries.getQueries();
        // An empty formation name is rejected. The apostrophe in "O'Brien Fm" is doubled when the
        // name is put into the SQL.
        assertThrows(IllegalArgumentException.class, () -> Queries.getAgeAtFormationQuery(null, ""));
        Queries.DBQuery age = Queries.getAgeAtFormationQuery(null, "O'Brien Fm");
        assertEquals("Chronostrat/age at formation", age.toString());

        SBdb db = TestDb.newLoggedIn(dir);
        assertTrue(age.getQuery(db).contains("d.name='O''Brien Fm'"));
        Well w = SamplesJobTest.well(db, "W-1");
        Sample top = w.addSample(2900.0, 2910.0, "CO", "a");
        Sample base = w.addSample(2980.0, 2990.0, "CO", "b");
        Sample high = w.addSample(1000.0, 1010.0, "CO", "c");
        try (Statement st = db.getDatabase().createStatement()) {
            st.executeUpdate("UPDATE WELLS SET td=3000 WHERE well_id=" + w.getWellID());
            // Both rows are type 3. The first spans the sample at 2900 m to the sample whose base
            // is 2990 m, close to TD 3000. The second lies at 1000–1010 m.
            st.executeUpdate("INSERT INTO IGD (well_id,igd_type,top_id,base_id,upp_inf,low_inf,interp_id) VALUES ("
                    + w.getWellID() + ",3," + top.getSampID() + "," + base.getSampID() + ",'late','early',0),("
                    + w.getWellID() + ",3," + high.getSampID() + "," + high.getSampID() + ",'high','high',0)");
        }
        Queries.DBQuery td = Queries.getTDQuery();
        // getTDQuery always hands back one shared instance, which is also entry 1 of the query
        // list.
        assertSame(td, Queries.getTDQuery());
        assertSame(td, Queries.getQueries()[1]);
        assertEquals("TD", td.toString());
        try (Statement st = db.getDatabase().createStatement()) {
            // The query text goes through modQuery before it runs. The one row gives the upper
            // inference "late" and a base depth of 2990, the base of the lower sample.
            ResultSet rs = st.executeQuery(db.modQuery(td.getQuery(db)));
            assertTrue(rs.next());
            assertEquals("late", rs.getString("Interval_Upper"));
            assertEquals(2990.0, rs.getDouble("Base_Depth"));
            assertFalse(rs.next());      // the interval far above TD is left out
        }
        db.close();
    }
}
