/*
 * Copies an old-model H2 database into a new one, first by taxon-dictionary level and then in
 * full, and checks how columns are mapped. oldDatabase fills schema PUBLIC of one H2 file with the
 * v2.1 tables and adds an empty schema V3. v3View opens a second connection to that same file and
 * passes "V3" as its last connection detail. copy walks SBTables and builds a V3 view for each
 * selected table it finds, then pulls rows through that second connection into the target. Each
 * test must call oldDatabase before v3View, because the view connection opens the file that
 * oldDatabase creates.
 */
package model3;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.model3.db.SBTables;
import com.valdetix.model3.db.SBTables.CopyLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A v2.1 database copied into a new v3 database table by table. The caller walks SBTables: each
 * table of the copy level that the old database holds is presented in the v3 shape by a view in schema
 * V3 (SBTables' select query, or the old table as it is), and copyTable runs on an SBdb whose table
 * prefix is V3; SBTables' additional statements then run on the new database.
 */
class DatabaseCopyJobTest {

    /**
     * JUnit gives each test a fresh directory. The old database lives under its "old" subdirectory
     * and the new one under "new".
     */
    @TempDir
    Path dir;

    /**
     * oldDatabase runs these statements in order, so every CREATE comes before the INSERTs into
     * its table. Creator 99 in WELLS and SAMPLES matches no USERDEF user_id. TXURL is created but
     * stays empty. The RGB values (255, 0, 16) and (0, 128, 255) are the ones the tests expect
     * back as colours.
     */
    static final String[] OLD_TABLES = {
        "CREATE TABLE USERDEF (user_id INT PRIMARY KEY, name VARCHAR(255), abr VARCHAR(20), sys_name VARCHAR(255),"
            + " disc CHAR(1), user_priv INT, password VARCHAR(255), red INT, green INT, blue INT)",
        "CREATE TABLE WELL_IDENT (well_id INT PRIMARY KEY, well_code VARCHAR(30), descrip VARCHAR(255), acm INT)",
        "CREATE TABLE WELLS (well_code VARCHAR(30) PRIMARY KEY, well_name VARCHAR(255), operator VARCHAR(255),"
            + " country VARCHAR(255), county VARCHAR(255), ocs VARCHAR(255), field VARCHAR(255), grid_x DOUBLE, grid_y DOUBLE,"
            + " spud_date DATE, comp_date DATE, lat_dec DOUBLE, long_dec DOUBLE, td DOUBLE, sl DOUBLE, sb DOUBLE, rte DOUBLE,"
            + " kicko DOUBLE, datum INT, type CHAR(1), units CHAR(1), geodatum VARCHAR(255), lith_depth CHAR(1),"
            + " red INT, green INT, blue INT, chart_url VARCHAR(1000), created DATE, creator INT, modified DATE,"
            + " modifier INT, updated TIMESTAMP, updater INT)",
        "CREATE TABLE SAMPLES (well_id INT, samp_id INT, top_depth DOUBLE, base_depth DOUBLE, type VARCHAR(8),"
            + " grid_x DOUBLE, grid_y DOUBLE, label VARCHAR(255), oldflag CHAR(1), created DATE, creator INT,"
            + " modified DATE, modifier INT, updated TIMESTAMP, updater INT, PRIMARY KEY (well_id, samp_id))",
        "CREATE TABLE GENUS (cat_mnem VARCHAR(10), gen_id INT PRIMARY KEY, q1 VARCHAR(10), genus VARCHAR(255),"
            + " q2 VARCHAR(10), q3 VARCHAR(10), sub_genus VARCHAR(255), q4 VARCHAR(10), created DATE, creator INT,"
            + " modified DATE, modifier INT, updated TIMESTAMP, updater INT)",
        "CREATE TABLE SPECIES (gen_id INT, spec_id INT PRIMARY KEY, q1 VARCHAR(10), species VARCHAR(255), q2 VARCHAR(10),"
            + " q3 VARCHAR(10), sub_spec VARCHAR(255), q4 VARCHAR(10), alphacode VARCHAR(20), author VARCHAR(255),"
            + " \"YEAR\" INT, created DATE, creator INT, modified DATE, modifier INT, updated TIMESTAMP, updater INT)",
        "CREATE TABLE TXREFS (spec_id INT, reference VARCHAR(4000))",
        "CREATE TABLE TXNOTES (spec_id INT, notes VARCHAR(4000))",
        "CREATE TABLE TXURL (spec_id INT, url VARCHAR(1000))",
        "CREATE TABLE IGD_DEF (name VARCHAR(255), igd_type INT, parent INT, hier INT)",
        "INSERT INTO USERDEF VALUES (1, 'Old One', 'OLD', 'old', 'M', 3, 'x', 255, 0, 16)",
        "INSERT INTO USERDEF VALUES (2, 'Jo Bloggs', 'JB', 'jb', 'N', 1, 'y', NULL, NULL, NULL)",
        "INSERT INTO WELL_IDENT VALUES (1, 'W1', 'first well', 0), (2, 'W2', NULL, 0)",
        "INSERT INTO WELLS (well_code, well_name, country, td, units, red, green, blue, creator) VALUES"
            + " ('W1', 'Well One', 'NORWAY', 2500, 'M', 0, 128, 255, 1), ('W2', 'Well Two', 'UK', NULL, 'F', NULL, NULL, NULL, 99)",
        "INSERT INTO SAMPLES (well_id, samp_id, top_depth, type, oldflag, creator) VALUES"
            + " (1, 1, 100, 'CU', 'Y', 1), (1, 2, 200, 'CU', 'Y', 99), (2, 3, 50, 'SWC', 'N', 2)",
        "INSERT INTO GENUS (cat_mnem, gen_id, genus) VALUES ('FORAM', 10, 'Globigerina')",
        "INSERT INTO SPECIES (gen_id, spec_id, species, author, \"YEAR\") VALUES (10, 100, 'bulloides', 'Smith', 1950),"
            + " (10, 101, 'praebulloides', 'Blow', NULL)",
        "INSERT INTO TXREFS VALUES (100, 'Smith, J. 1950. Forams.')",
        "INSERT INTO TXNOTES VALUES (100, 'common')",
        "INSERT INTO IGD_DEF VALUES ('Group', 2, 2, 1), ('Formation', 2, 2, 2), ('Member', 2, 2, 3), ('Bed', 2, 2, 4)",
    };

    /** The old database (plain SBdb) with its v2.1 tables. */
    SBdb oldDatabase() throws Exception {
        SBdb old = TestDb.connect(dir.resolve("old"), true);
        try (Statement st = old.getDatabase().createStatement()) {
            st.executeUpdate("SET NON_KEYWORDS YEAR");  // SPECIES.year of the old model is an H2 keyword
            for (String sql : OLD_TABLES)
                st.executeUpdate(sql);
            // Schema V3 must exist before copy or the second test creates views in it, and before
            // the connection from v3View is used.
            st.executeUpdate("CREATE SCHEMA V3");
        }
        // The commit lets the second connection from v3View see the tables and rows that were just
        // written.
        old.commit();
        return old;
    }

    /** The old database seen through schema V3 (table prefix V3). */
    SBdb v3View() throws Exception {
        // The URL names "db" inside the old directory, so the test depends on this being the same
        // H2 file that oldDatabase filled. The user is sa with an empty password, and "V3" is the
        // table prefix the class comment describes.
        ConnectionDetails cd = new ConnectionDetails("jdbc:h2:" + dir.resolve("old").toAbsolutePath() + "/db",
                null, "sa", "", "V3");
        SBdb db = new SBdb();
        db.connect(new BasicConnectionFactory(cd));
        try (Statement st = db.getDatabase().createStatement()) {
            // NON_KEYWORDS is set per session in H2, so it is repeated on this connection so that
            // the YEAR column can be read through the views.
            st.executeUpdate("SET NON_KEYWORDS YEAR");
        }
        return db;
    }

    /**
     * Returns the names of the tables and views in one schema, taken from JDBC metadata; an empty
     * schema gives an empty list. Both "TABLE" and "BASE TABLE" are requested so plain tables
     * match whichever type name the driver reports.
     */
    static List<String> tables(Connection c, String schema) throws SQLException {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getTables(null, schema, "%", new String[]{"TABLE", "BASE TABLE", "VIEW"})) {
            while (rs.next())
                names.add(rs.getString("TABLE_NAME"));
        }
        return names;
    }

    /** The copy driver as a caller writes it: the tables of the level that the old database holds. */
    static List<String> copy(SBdb old, SBdb source, SBdb target, CopyLevel level) throws Exception {
        List<String> present = tables(old.getDatabase(), "PUBLIC");
        // Views that already exist in V3 are reused. A second call, such as ALL after TAXONDICT,
        // therefore does not repeat a CREATE VIEW that would fail on the duplicate name.
        List<String> views = tables(old.getDatabase(), "V3");
        // The product name ("H2" here) picks the SQL dialect of the select query that SBTables
        // returns.
        String dbType = old.getDatabase().getMetaData().getDatabaseProductName();
        List<String> names = SBTables.tableList();
        // selectList is indexed in parallel with tableList. The loop below reads both by the same
        // index i, so the two lists are assumed to have the same length.
        List<Boolean> selected = SBTables.selectList(level);
        List<String> copied = new ArrayList<>();
        try (Statement st = old.getDatabase().createStatement(); Statement tst = target.getDatabase().createStatement()) {
            for (int i = 0; i < names.size(); i++) {
                String table = names.get(i);
                // A table is skipped when the level does not select it or when the old PUBLIC
                // schema has no table of that name.
                if (!selected.get(i) || !present.contains(table))
                    continue;
                // The view shows the old table in the v3 shape. For example, USERDEF gets
                // SBTables' query, which turns red, green and blue into colour. A table with no
                // query is exposed unchanged through SELECT *.
                if (!views.contains(table))
                    st.executeUpdate("CREATE VIEW V3." + table + " AS "
                            + SBTables.getSelectQuery(dbType, ModelVersion.v2_1, "PUBLIC", table).orElse("SELECT * FROM PUBLIC." + table));
                // A null where clause copies every row, and clear=true empties the target table
                // first, so copying a table a second time replaces its rows instead of adding
                // them.
                source.copyTable(target, table, null, true);
                // The additional statements are split on ";". An empty Optional becomes "", which
                // splits into one blank piece that the next line skips.
                for (String dml : SBTables.getAdditionalDML(ModelVersion.v2_1, "V3", null, table).orElse("").split(";"))
                    if (!dml.isBlank())
                        tst.executeUpdate(dml);
                copied.add(table);
            }
        }
        // The old database is committed because views were created in it; the target is committed
        // so that the copied rows persist.
        old.commit();
        target.commit();
        return copied;
    }

    /**
     * Joins the columns of each row with "|", using getString. A SQL NULL is appended as the text
     * "null", so a row reads, for example, "2|JB|null".
     */
    static List<String> rows(SBdb db, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int c = 1; c <= n; c++)
                    b.append(c > 1 ? "|" : "").append(rs.getString(c));
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    void oldDatabaseIsCopiedLevelByLevelWithTheColumnsMapped() throws Exception {
        SBdb old = oldDatabase();
        SBdb source = v3View();
        SBdb target = TestDb.newLoggedIn(dir.resolve("new"));

        // TAXONDICT copies these four tables in SBTables' order. In the checks that follow, RGB
        // 255, 0, 16 becomes #FF0010 (hex FF, 00, 10), and a row whose three colour parts are all
        // NULL gives a null colour.
        assertEquals(List.of("USERDEF", "GENUS", "IGD_DEF", "SPECIES"), copy(old, source, target, CopyLevel.TAXONDICT));
        assertEquals(List.of(), rows(target, "SELECT well_id FROM WELLS"));
        // the copy replaces the new database's own first user
        assertEquals(List.of("1|OLD|#FF0010", "2|JB|null"), rows(target, "SELECT user_id, abr, colour FROM USERDEF ORDER BY user_id"));
        // author and year are merged, references and notes joined in
        assertEquals(List.of("100|bulloides|Smith 1950|Smith, J. 1950. Forams.|common", "101|praebulloides|Blow|null|null"),
                rows(target, "SELECT spec_id, species, author, reference, notes FROM SPECIES ORDER BY spec_id"));
        // hierarchy codes are remapped, then the new levels inserted
        assertEquals(List.of("1|Supergroup", "2|Group", "3|Subgroup", "4|Formation", "5|Member", "6|Unit", "7|Subunit", "8|Bed"),
                rows(target, "SELECT hier, name FROM IGD_DEF WHERE igd_type=2 ORDER BY hier"));

        // The ALL copy reuses the views made by the TAXONDICT copy and adds WELLS and SAMPLES.
        // WELLS colour 0, 128, 255 is expected as #0080FF, and W2's creator 99, which has no old
        // user, as null.
        assertEquals(List.of("USERDEF", "WELLS", "SAMPLES", "GENUS", "IGD_DEF", "SPECIES"), copy(old, source, target, CopyLevel.ALL));
        // Because the copy clears first, copying USERDEF again still leaves two rows rather than
        // four.
        assertEquals(2, rows(target, "SELECT user_id FROM USERDEF").size());
        // well header joined from WELLS and WELL_IDENT; a missing TD becomes 99999
        assertEquals(List.of("1|W1|Well One|first well|2500.0|#0080FF|1", "2|W2|Well Two|null|99999.0|null|null"),
                rows(target, "SELECT well_id, well_code, well_name, descrip, td, colour, creator FROM WELLS ORDER BY well_id"));
        // The connections close in reverse order of opening: target, then the V3 view connection,
        // then the old database.
        target.close();
        source.close();
        old.close();
    }

    @Test
    void copyTableTakesTheTargetColumnsAndObeysClearAndWhere() throws Exception {
        SBdb old = oldDatabase();
        SBdb source = v3View();
        SBdb target = TestDb.newLoggedIn(dir.resolve("new"));
        try (Statement st = old.getDatabase().createStatement()) {
            // These views are built by hand, as copy would build them. orElseThrow requires
            // SBTables to have a select query for USERDEF. Only SAMPLES and SOURCE are copied
            // below.
            st.executeUpdate("CREATE VIEW V3.USERDEF AS "
                    + SBTables.getSelectQuery("H2", ModelVersion.v2_1, "PUBLIC", "USERDEF").orElseThrow());
            st.executeUpdate("CREATE VIEW V3.SAMPLES AS SELECT * FROM PUBLIC.SAMPLES");
            // SOURCE is a real table inside V3, not a view. Its target table also has a txt
            // column, which the old table lacks.
            st.executeUpdate("CREATE TABLE V3.SOURCE (source_id VARCHAR(20))");
            st.executeUpdate("INSERT INTO V3.SOURCE VALUES ('OLDLAB')");
        }
        old.commit();

        // only the rows of the where clause; the old column OLDFLAG is not taken; creators unknown to
        // the old database become null
        source.copyTable(target, "SAMPLES", " WHERE well_id=1", true);
        // The sample with creator 99, who appears in no old USERDEF row, is expected with a null
        // creator. The sample with creator 1 keeps it.
        assertEquals(List.of("1|1|100.0|1", "1|2|200.0|null"),
                rows(target, "SELECT well_id, samp_id, top_depth, creator FROM SAMPLES ORDER BY samp_id"));
        // without clear the rows are added to those there
        source.copyTable(target, "SAMPLES", " WHERE well_id=2", false);
        assertEquals(List.of("1", "2", "3"), rows(target, "SELECT samp_id FROM SAMPLES ORDER BY samp_id"));
        // ... so copying a row again breaks the key; with clear the table is replaced
        assertThrows(SQLException.class, () -> source.copyTable(target, "SAMPLES", " WHERE well_id=2", false));
        // After the failed insert the target transaction is rolled back. Whatever that leaves
        // behind, the next copy clears the table and reloads all three samples.
        target.doRollback();
        source.copyTable(target, "SAMPLES", null, true);
        assertEquals(List.of("1", "2", "3"), rows(target, "SELECT samp_id FROM SAMPLES ORDER BY samp_id"));
        // an old table lacking a target column is copied with its own columns
        source.copyTable(target, "SOURCE", null, true);
        // The target column txt, which the old SOURCE table lacks, comes back null.
        assertEquals(List.of("OLDLAB|null"), rows(target, "SELECT source_id, txt FROM SOURCE"));
        target.close();
        source.close();
        old.close();
    }
}
