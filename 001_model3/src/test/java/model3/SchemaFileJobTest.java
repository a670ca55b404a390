/*
 * Tests tables built from a table-definition text file and the text description of an existing
 * database. Schemas are checked through JDBC metadata. The file has [REQUIRED] and [OPTIONAL]
 * sections, a table name on its own line, and "Column name type size constraint" lines below it.
 * The last test writes a table out with describeText, feeds that block back into createTables on a
 * second database, and compares the two tables.
 */
package model3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Tables made from a table-definition file, and the reverse: a database described to a text file. */
class SchemaFileJobTest {

    @TempDir
    Path dir;

    /**
     * The column "references" comes back as REFERENCE, and "text 8" comes back as CHARACTER
     * VARYING(8). The "#" comment after NOTNULL is ignored.
     */
    static final String DEFINITIONS = """
            # test schema
            [REQUIRED]
            ALPHA
            Column id INTEGER 0 PRIMARYKEY
            Column code text 8 NOTNULL      # trailing comment
            Column references text 100
            Column when_made DATE

            NOHEADER
            BETA
            Column id INTEGER 0 PRIMARYKEY
            Column k2 INTEGER 0 PRIMARYKEY
            [OPTIONAL]
            SYNSCH
            Column sch_id INTEGER 0 PRIMARYKEY
            GAMMA
            Column x INTEGER
            [REQUIRED]
            DELTA
            Optional flag y INTEGER
            """;

    /**
     * Lists each column as name and type, adding the size for CHARACTER VARYING and a NOT NULL
     * flag. The table name is given in upper case because the metadata is searched under that
     * exact name.
     */
    static List<String> columns(SBdb db, String table) throws Exception {
        List<String> cols = new ArrayList<>();
        try (ResultSet rs = db.getDatabase().getMetaData().getColumns(null, null, table, "%")) {
            while (rs.next())
                cols.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME")
                        + (rs.getString("TYPE_NAME").equals("CHARACTER VARYING") ? "(" + rs.getInt("COLUMN_SIZE") + ")" : "")
                        + (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? " NOT NULL" : ""));
        }
        return cols;
    }

    /**
     * Lists each primary-key column with the key's name. BETA's two-column key gives "BETA_PK.ID"
     * and "BETA_PK.K2".
     */
    static List<String> primaryKey(SBdb db, String table) throws Exception {
        List<String> cols = new ArrayList<>();
        try (ResultSet rs = db.getDatabase().getMetaData().getPrimaryKeys(null, null, table)) {
            while (rs.next())
                cols.add(rs.getString("PK_NAME") + "." + rs.getString("COLUMN_NAME"));
        }
        return cols;
    }

    @Test
    void definitionFileCreatesRequiredAndListedOptionalTables() throws Exception {
        Path file = Files.writeString(dir.resolve("schema.txt"), DEFINITIONS);
        SBdb db = TestDb.connect(dir, true);
        // The file creates tables in a new, empty database.
        db.createTables(file.toFile());

        assertEquals(List.of("ID INTEGER NOT NULL", "CODE CHARACTER VARYING(8) NOT NULL", "REFERENCE CHARACTER VARYING(100)",
                "WHEN_MADE DATE"), columns(db, "ALPHA"));
        assertEquals(List.of("BETA_PK.ID", "BETA_PK.K2"), primaryKey(db, "BETA"));
        // of the optional section only the listed tables are made
        assertEquals(List.of("SCH_ID INTEGER NOT NULL"), columns(db, "SYNSCH"));
        assertEquals(List.of(), columns(db, "GAMMA"));
        // a name without columns makes nothing; an "Optional" line skips its second word
        assertEquals(List.of(), columns(db, "NOHEADER"));
        assertEquals(List.of("Y INTEGER"), columns(db, "DELTA"));
        db.close();
    }

    @Test
    void unknownConstraintOrSpacedTypeStopsTheFile() throws Exception {
        SBdb db = TestDb.connect(dir, true);
        Path bad = Files.writeString(dir.resolve("bad.txt"), "ALPHA\nColumn id INTEGER 0 UNIQUE\n");
        SBException e = assertThrows(SBException.class, () -> db.createTables(bad.toFile()));
        assertTrue(e.getMessage().startsWith("Unrecognised constraint in line: Column id INTEGER 0 UNIQUE"), e.getMessage());
        // a type is one word: the word after it must be a size
        Path spaced = Files.writeString(dir.resolve("spaced.txt"), "ALPHA\nColumn x DOUBLE PRECISION\n");
        // PRECISION is parsed as the size, so the number parse fails.
        assertThrows(NumberFormatException.class, () -> db.createTables(spaced.toFile()));
        // Neither failing file leaves an ALPHA table behind.
        assertEquals(List.of(), columns(db, "ALPHA"));
        db.close();
    }

    @Test
    void describedTableReadsBackAsTheSameTable() throws Exception {
        SBdb db = TestDb.connect(dir.resolve("a"), true);
        db.createTables(Files.writeString(dir.resolve("t.txt"), """
                ALPHA
                Column id INTEGER 0 PRIMARYKEY
                Column a_long_column_name DATE 0 NOTNULL
                Column stamp TIMESTAMP
                """).toFile());
        Path described = dir.resolve("described.txt");
        db.describeText(described.toFile());
        db.close();

        String text = Files.readString(described);
        int start = text.indexOf("#\r\nALPHA\r\n");
        assertTrue(start >= 0, text);
        // The search begins after the block's own leading "#\r\n", so it finds the start of the
        // next table's block, if there is one.
        int end = text.indexOf("#\r\n", start + 3);
        String block = text.substring(start, end < 0 ? text.length() : end);
        // names are cut to 12 characters, types to 10; key and not-null flags follow the size
        assertEquals("#\r\nALPHA\r\n"
                + "Column\tID          \t\tINTEGER   \t32\tPRIMARYKEY\tNOTNULL\tNOTNULL\r\n"
                + "Column\tA_LONG_COLUM\t\tDATE      \t10\tNOTNULL\tNOTNULL\r\n"
                + "Column\tSTAMP       \t\tTIMESTAMP \t26", block.stripTrailing());

        SBdb copy = TestDb.connect(dir.resolve("b"), true);
        // The block read back contains extra tabs and a repeated NOTNULL, and the definition
        // parser still accepts it.
        copy.createTables(Files.writeString(dir.resolve("back.txt"), block).toFile());
        // The shortened name is what the copy gets, so names longer than 12 characters do not
        // round-trip.
        assertEquals(List.of("ID INTEGER NOT NULL", "A_LONG_COLUM DATE NOT NULL", "STAMP TIMESTAMP"), columns(copy, "ALPHA"));
        assertEquals(List.of("ALPHA_PK.ID"), primaryKey(copy, "ALPHA"));
        copy.close();
    }
}
