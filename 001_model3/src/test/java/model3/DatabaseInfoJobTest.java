/*
 * Tests database statistics and maintenance on a freshly created, logged-in database. It checks
 * the comma-separated counts from getDatabaseInfo and getProjectInfo, the data-model revision read
 * before and after DBVERSION rows are added, the renumbering of species IDs together with the
 * tables that refer to them, and the clearing of one side of single-depth samples. exec runs raw
 * SQL on a single Statement without committing, and rows formats each result row with "|" between
 * columns and "null" for SQL NULL.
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

/** Database info, row counts and maintenance. */
class DatabaseInfoJobTest {

    @TempDir
    Path dir;

    private static void exec(SBdb db, String... sqls) throws Exception {
        try (Statement st = db.getDatabase().createStatement()) {
            for (String sql : sqls) {
                st.executeUpdate(sql);
            }
        }
    }

    private static List<String> rows(SBdb db, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    @Test
    void countsAndRevision() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // With no DBVERSION rows inserted yet, the revision is expected to be "3.0". After rows
        // 3.1 and 3.2 are added below, it becomes "3.2".
        assertEquals("3.0", db.getDataModelRevision());
        db.addWell(WellsJobTest.header("W-1", "Alpha", "UK"));
        db.addWell(WellsJobTest.header("W-2", "Beta", "UK"));
        exec(db, "INSERT INTO PROJECT (proj_id, name) VALUES (7, 'P7')",
                "INSERT INTO TXGROUP (grp_id, name, proj_id) VALUES (1, 'G1', 7)",
                "INSERT INTO TXGROUP (grp_id, name, proj_id) VALUES (2, 'G2', 7)",
                "INSERT INTO TXGROUP (grp_id, name, proj_id) VALUES (3, 'G3', 8)",
                "INSERT INTO DBVERSION (version, descr, modified) VALUES ('3.1', 'old', TIMESTAMP '2020-01-01 00:00:00')",
                "INSERT INTO DBVERSION (version, descr, modified) VALUES ('3.2', 'new', TIMESTAMP '2022-01-01 00:00:00')");

        // String.split drops trailing empty strings, so a length of 30 counts the fields up to and
        // including the last non-empty one.
        String[] info = db.getDatabaseInfo().split(",");
        assertEquals(30, info.length);
        assertEquals("2", info[0]);   // WELLS
        assertEquals("1", info[1]);   // PROJECT
        assertEquals("1", info[17]);  // USERDEF
        // The TXGROUP count includes all three groups, even G3, whose proj_id 8 has no PROJECT
        // row.
        assertEquals("3", info[21]);  // TXGROUP
        // The second field, 2, matches the two TXGROUP rows of project 7, and G3 of project 8 is
        // not counted. The trailing comma stays, because the whole string is compared without
        // splitting.
        assertEquals("1,2,0,0,0,0,0,", db.getProjectInfo(7));
        assertEquals("3.2", db.getDataModelRevision());
        db.close();
    }

    @Test
    void resequenceClosesSpeciesIdGapsEverywhere() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        exec(db, "INSERT INTO SPECIES (gen_id, spec_id, species) VALUES (1, 1, 'a')",
                "INSERT INTO SPECIES (gen_id, spec_id, species) VALUES (1, 2, 'b')",
                "INSERT INTO SPECIES (gen_id, spec_id, species, author) VALUES (1, 5, 'c', 'Smith 1901')",
                "INSERT INTO SPECIES (gen_id, spec_id, species) VALUES (1, 9, 'd')",
                "INSERT INTO TAXONOCC (well_id, samp_id, analy_id, spec_id) VALUES (1, 1, 1, 9)",
                "INSERT INTO SYNONYMY (sch_id, spec_id, pref) VALUES (1, 5, 9)");
        // IDs 1, 2, 5, 9 become 1, 2, 3, 4. TAXONOCC's reference to 9 follows it to 4, and
        // SYNONYMY (5, pref 9) becomes (3, 4). The true result reports that something changed.
        assertTrue(db.resequenceSpecIDs());
        assertEquals(List.of("1|a", "2|b", "3|c", "4|d"), rows(db, "SELECT spec_id, species FROM SPECIES ORDER BY spec_id"));
        assertEquals(List.of("Smith 1901"), rows(db, "SELECT author FROM SPECIES WHERE spec_id=3"));
        assertEquals(List.of("4"), rows(db, "SELECT spec_id FROM TAXONOCC"));
        assertEquals(List.of("3|4"), rows(db, "SELECT spec_id, pref FROM SYNONYMY"));
        // dense IDs are left alone
        assertFalse(db.resequenceSpecIDs());
        db.close();
    }

    @Test
    void singleDepthSamplesKeepTheChosenSide() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        exec(db, "INSERT INTO SAMPLES (well_id, samp_id, top_depth, base_depth) VALUES (1, 1, 100, 100)",
                "INSERT INTO SAMPLES (well_id, samp_id, top_depth, base_depth) VALUES (1, 2, 50, NULL)",
                "INSERT INTO SAMPLES (well_id, samp_id, top_depth, base_depth) VALUES (1, 3, 10, 20)");
        // Samples 1 (100/100) and 2 (50/NULL) have a single depth, hence the count of 2, while
        // sample 3 (10/20) is untouched. With true, the single value is kept as the base depth and
        // the top is set to null.
        assertEquals(2, db.setNullSampleDepths(true));
        assertEquals(List.of("1|null|100.0", "2|null|50.0", "3|10.0|20.0"),
                rows(db, "SELECT samp_id, top_depth, base_depth FROM SAMPLES ORDER BY samp_id"));
        // With false, the value moves back to the top and the base is set to null. The same two
        // samples are counted.
        assertEquals(2, db.setNullSampleDepths(false));
        assertEquals(List.of("1|100.0|null", "2|50.0|null", "3|10.0|20.0"),
                rows(db, "SELECT samp_id, top_depth, base_depth FROM SAMPLES ORDER BY samp_id"));
        db.close();
    }
}
