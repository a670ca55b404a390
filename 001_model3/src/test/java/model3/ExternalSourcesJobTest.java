/*
 * Runs the ODM and PDI readers against sources built here: an H2 database filled from the ODM
 * statements, and an Access file written with Jackcess. Each reader loads into a workspace made
 * from a logged-in database by the workspace helper. The tests then inspect the WsWell objects
 * found there. The ODM loaders are called in turn on one selected well. The PDI reader does its
 * whole import in its constructor and adds integer codes to a set that the caller passes in.
 */
package model3;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.Discipline;
import io.github.spannm.jackcess.ColumnBuilder;
import io.github.spannm.jackcess.DataType;
import io.github.spannm.jackcess.Database;
import io.github.spannm.jackcess.DatabaseBuilder;
import io.github.spannm.jackcess.TableBuilder;
import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** The ODM ("IC") database through its JDBC URL; the PDI Access file through UCanAccess. */
class ExternalSourcesJobTest {

    /**
     * A fresh folder per test holds the SBdb files as well as the H2 and Access sources.
     */
    @TempDir
    Path dir;

    /**
     * Gives the schema and rows for the ODM source. The biostrat rows carry data_type 100, 200 or
     * 300, the values later passed to loadBiocom, loadIntervals and loadEvents. Only well 1 has
     * biostrat and lith rows.
     */
    static final String[] ODM = {
        "CREATE TABLE tablenames (TableName VARCHAR(64), TableDescription VARCHAR(255), f_tableid INT, TableType CHAR(1))",
        "CREATE TABLE intervalcolumns (dest_table INT, data_type INT, description VARCHAR(255), title VARCHAR(64))",
        "CREATE TABLE wells (well_id INT, code VARCHAR(30), name VARCHAR(255), units CHAR(1), country VARCHAR(64),"
            + " field VARCHAR(64), location VARCHAR(64), terminal_depth DOUBLE, rig_elevation DOUBLE, sea_bed DOUBLE,"
            + " client VARCHAR(64), geodatum VARCHAR(20), latitude DOUBLE, longtitude DOUBLE)",
        "CREATE TABLE projects (project_id INT, title VARCHAR(64))",
        "CREATE TABLE projectwells (project_id INT, well_id INT)",
        "CREATE TABLE samples (well_id INT, data_type INT, top_depth DOUBLE, abr VARCHAR(8))",
        "CREATE TABLE symboldictionary (dic_id INT, dictionary_name VARCHAR(64))",
        "CREATE TABLE symbols (symbol_id INT, dic_id INT, description VARCHAR(64), youngest DOUBLE, oldest DOUBLE)",
        "CREATE TABLE biostrat (well_id INT, data_type INT, symbol_id INT, top_depth DOUBLE, top_boundary INT,"
            + " base_depth DOUBLE, base_boundary INT, legend VARCHAR(300))",
        "CREATE TABLE lith (well_id INT, symbol_id INT, top_depth DOUBLE, base_depth DOUBLE, legend VARCHAR(64))",
        "INSERT INTO tablenames VALUES ('BIOSTRAT', 'Biostratigraphy', 5, 'I'), ('WELLS', 'Wells', 1, 'W')",
        "INSERT INTO intervalcolumns VALUES (5, 100, 'Comments', 'Biocom'), (5, 200, 'Zones', 'Zone')",
        "INSERT INTO wells VALUES (1, 'NO 15/9-1', 'Alpha 1', 'M', 'norway', 'Sleipner', 'North Sea', 3000, 25, 100,"
            + " 'Statoil', 'ED50', 58.4, 1.9), (2, 'NO 15/9-2', 'Alpha 2', 'M', 'norway', 'Sleipner', 'North Sea', 2000, 25,"
            + " 100, 'Statoil', 'ED50', 58.5, 1.8), (3, 'UK 1', 'Beta 1', 'F', 'uk', 'Forties', 'Central', 9000, 80, 300,"
            + " 'BP', 'WGS84', 57.7, 0.9)",
        "INSERT INTO projects VALUES (1, 'North'), (2, 'Central')",
        "INSERT INTO projectwells VALUES (2, 2), (2, 1), (1, 3)",
        "INSERT INTO symboldictionary VALUES (7, 'NSR Zones')",
        "INSERT INTO symbols VALUES (11, 7, 'NSR1 zone', 10, 20), (12, 7, 'NSR2 sub zone', 20, 30)",
        "INSERT INTO biostrat VALUES (1, 100, 0, 1000, 0, 0, 0, 'Rich fauna'), (1, 100, 0, 1000, 0, 0, 0, 'Glauconite'),"
            + " (1, 100, 0, 1200, 0, 0, 0, 'Barren'),"
            + " (1, 200, 11, 1000, 2, 1100, 3, 'NSR1 zone'), (1, 200, 12, 1100, 6, 1300, 4, 'NSR2 sub zone'),"
            + " (1, 200, 0, 1300, 5, 1400, 1, 'Unknown'),"
            + " (1, 300, 5, 1250, 0, 0, 0, 'LO Foo'), (1, 300, 150, 1300, 0, 0, 0, 'FO Bar')",
        "INSERT INTO lith VALUES (1, 0, 1000, 1050, 'Sandstone'), (1, 0, 1050, 1100, 'Moonrock')",
    };

    /**
     * Opening the URL creates the H2 file in the test folder, and every statement then runs in
     * order. The CREATE TABLE statements would fail on a second run in the same folder, and each
     * test has its own folder.
     */
    static String odmDatabase(Path dir) throws Exception {
        String url = "jdbc:h2:" + dir.resolve("odm").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            for (String sql : ODM)
                st.executeUpdate(sql);
        }
        return url;
    }

    /**
     * The workspace receives the database's current user through fillUser, then ADMIN as its user.
     */
    static SBdb workspace(SBdb db) throws Exception {
        SBdb ws = new SBdb(db);
        ws.fillUser(db, db.getUserID());
        ws.setUser(TestDb.ADMIN);
        return ws;
    }

    /**
     * Every well from the iterator is cast to WsWell, so the helper expects a workspace.
     */
    static List<WsWell> wells(SBdb ws) {
        List<WsWell> list = new ArrayList<>();
        ws.getWellIterator().forEachRemaining(w -> list.add((WsWell) w));
        return list;
    }

    /**
     * Formats each event as name, type and sample depth, for example "LO Foo Top 1250.0".
     */
    static List<String> events(WellInterp wi) {
        return wi.getEvents().stream().map(e -> e.getEvent().getName() + " " + e.getType() + " " + e.getSample().getDepth()).toList();
    }

    @Test
    void odmDatabaseWellsAndIntervalsIntoWorkspace() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        try (Statement st = db.getDatabase().createStatement()) {
            // Only Sandstone is added to the lithology dictionary, so the ODM lith row Moonrock
            // finds no match.
            st.executeUpdate("INSERT INTO LITHDESC (lith_id, descr, abr, cmp) VALUES (1001, 'Sandstone', 'SST', 'B')");
            st.executeUpdate("INSERT INTO SBLTHPAT VALUES (1001, 0, '1, 10, 10, 0, &HFFFF00&')");
        }
        db.commit();
        SBdb ws = workspace(db);
        ODMReader odm = new ODMReader(odmDatabase(dir));
        // metadata holds the titles from intervalcolumns, in the order of those rows.
        assertEquals(List.of("Biocom", "Zone"), odm.metadata.stream().map(ODMReader.ODMMetadataEntry::getODMColumnTitle).toList());

        List<ODMReader.Project> projects = odm.getProjects();
        // Central is listed first although its row was inserted second. Its wells are wells 1 and
        // 2, taken from the project 2 rows in projectwells.
        assertEquals("[Central, North]", projects.toString());
        List<ODMReader.ODMWell> central = projects.get(0).getWells();
        assertEquals("[Alpha 1, Alpha 2]", central.toString());
        // selectWell takes an SQL LIKE pattern, and Alpha% matches both Alpha wells.
        assertEquals("[Alpha 1, Alpha 2]", odm.selectWell("Alpha%").toString());
        // beta% matches Beta 1 despite the capital letter, and getLocState gives Central, the
        // location value of that row.
        List<WellHeader> found = odm.selectWells("beta%", "%", "%", "%", "%");
        assertEquals(List.of("Beta 1 uk Central"),
                found.stream().map(h -> h.getWellName() + " " + h.getCountry() + " " + h.getLocState()).toList());
        // A blank second pattern is refused with SBException.
        assertThrows(SBException.class, () -> odm.selectWells("%", "", "%", "%", "%"));

        List<ODMReader.ODMWell> alpha1 = odm.selectWell("Alpha 1");
        odm.loadBiocom(ws, alpha1, "biostrat", 100, Discipline.MICRO);
        // The name Biostratigraphy and the list number 4 given here reappear below as the default
        // scheme and in getIGDList(4).
        odm.loadIntervals(ws, alpha1, "Biostratigraphy", "biostrat", 200, 4, 2);
        odm.loadEvents(ws, alpha1, "biostrat", 300);
        odm.loadLithology(ws, alpha1, "lith");
        odm.close();

        // each loader finds the well made by the first one
        List<WsWell> wells = wells(ws);
        assertEquals(1, wells.size());
        WsWell w = wells.get(0);
        assertEquals("Alpha 1", w.getWellName());
        assertEquals(Well.makeCode("NO 15/9-1"), w.getWellCode());
        // The lower-case country "norway" comes back upper-case, and the client column fills the
        // operator.
        assertEquals("NORWAY", w.getHeader().getCountry());
        assertEquals("Statoil", w.getHeader().getOperator());
        WellInterp wi = w.getInterp(0);
        // comments at one depth and discipline are combined
        assertEquals(List.of("1000.0 Rich fauna\nGlauconite", "1200.0 Barren"),
                wi.getComments().stream().map(c -> c.getTopSample().getDepth() + " " + c.getText()).toList());
        // zones take the scheme of their symbol's dictionary, or the default scheme; a zone starting at
        // the base of another takes that zone's base boundary
        List<String> zones = new ArrayList<>();
        // The first two zones take the NSR Zones scheme from symbols 11 and 12 in dictionary 7.
        // The 1300–1400 zone has symbol 0 and falls back to Biostratigraphy. Only the two zones
        // with symbols have getUppZone above 0.
        for (IGDIntervalZone z : wi.getIGDList(4))
            zones.add(ws.getIGDScheme(z.getSchID()).getName() + ":" + z.getUppInf() + " " + z.getTopSample().getDepth() + "-"
                    + z.getBaseSample().getDepth() + " " + z.getTopBndInt() + "/" + z.getBaseBndInt() + " " + (z.getUppZone() > 0));
        assertEquals(List.of("NSR Zones:NSR1 zone 1000.0-1100.0 1/2 true", "NSR Zones:NSR2 sub zone 1100.0-1300.0 2/4 true",
                "Biostratigraphy:Unknown 1300.0-1400.0 5/3 false"), zones);
        // symbols below 100 are tops, others bases
        assertEquals(List.of("LO Foo Top 1250.0", "FO Bar Base 1300.0"), events(wi));
        // lithology names not in the dictionary are skipped
        assertEquals(List.of("Sandstone 1000.0-1050.0"), w.getLithIntervals().stream()
                .map(l -> l.getLithology().getDescr() + " " + l.getTopDepth() + "-" + ((LithInterval) l).getBaseDepth()).toList());
    }

    /** The PDI Access file: two wells and their paleo rows (depths in feet). */
    static Path pdiFile(Path dir) throws Exception {
        // Writes an Access 2010 file with the two tables the PDI reader uses. In tblCLIENT_WELL
        // only RECORD #, SIDETRACK and BYPASS are LONG, and each row supplies the first 14
        // columns. tblCLIENT_PALEO refers to wells by record, and its record 9 row has no matching
        // well.
        Path file = dir.resolve("pdi.accdb");
        try (Database mdb = DatabaseBuilder.create(Database.FileFormat.V2010, file.toFile())) {
            TableBuilder wells = new TableBuilder("tblCLIENT_WELL");
            for (String c : List.of("RECORD #", "API", "WELL_LETTER", "WELL_NUMBER", "SIDETRACK", "BYPASS", "OPERATOR", "LEASE",
                    "AREA", "BLOCK_LETTER", "BLOCK_NUMBER", "SURFLAT", "SURFLONG", "RPTYPE", "REPORT_DATE", "REVISION_DATE",
                    "RELEASED", "RELEASE_DATE"))
                wells.addColumn(new ColumnBuilder(c, List.of("RECORD #", "SIDETRACK", "BYPASS").contains(c) ? DataType.LONG : DataType.TEXT));
            // Well 1 has sidetrack 2 and bypass 0; well 2 has no sidetrack, bypass 1 and a
            // latitude of n/a.
            wells.toTable(mdb).addRows(List.of(
                    new Object[]{1, "608114001000", "A", "1", 2, 0, "MURPHY", "G1", "GC", "", "640", "27.5", "-90.25", "NANNO"},
                    new Object[]{2, "608114002000", "", "2", null, 1, "BP", "G2", "MC", "", "20", "n/a", "-89.5", "FORAM"}));
            new TableBuilder("tblCLIENT_PALEO")
                    .addColumn(new ColumnBuilder("record", DataType.LONG))
                    .addColumn(new ColumnBuilder("mdepth", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("fauna", DataType.TEXT))
                    .addColumn(new ColumnBuilder("age", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("eco", DataType.FLOAT))
                    .addColumn(new ColumnBuilder("comments", DataType.MEMO))
                    .addColumn(new ColumnBuilder("source", DataType.TEXT))
                    .toTable(mdb).addRows(List.of(
                            new Object[]{1, 2000.0, "Disc. exilis", 12.0, null, null, null},
                            new Object[]{1, 1000.0, "", null, null, "Common nannos", null},
                            new Object[]{2, 500.0, "G. menardii", null, null, "rare", null},
                            new Object[]{9, 100.0, "Lost", null, null, null, null}));
        }
        return file;
    }

    @Test
    void pdiAccessFileWellsEventsAndCommentsIntoWorkspace() throws Exception {
        SBdb ws = workspace(TestDb.newLoggedIn(dir));
        Path file = pdiFile(dir);
        Set<Integer> dt = new HashSet<>();
        // The constructor performs the whole import into ws and adds integer codes to dt, and the
        // test fixes the exact set it gets.
        new PDIReader(ws, dt, file.toString());
        assertEquals(Set.of(1, 16, 3, 5), dt);

        List<WsWell> wells = wells(ws);
        // A name is built from area, block number, the operator's first letters, then # with the
        // well number and ST with the sidetrack or BP with the bypass. For example, area GC, block
        // 640, well 1 and sidetrack 2 give GC 640 … #1ST2. The code is the API, and the latitude
        // n/a becomes null.
        assertEquals(List.of("GC 640 MUR #1ST2 608114001000 27.5", "MC 20 BP #2BP1 608114002000 null"), wells.stream()
                .map(w -> w.getWellName() + " " + w.getWellCode() + " " + w.getHeader().getLat_dec()).toList());
        WsWell a = (WsWell) ws.getWell("608114001000");
        assertEquals("USA", a.getHeader().getCountry());
        // depths in feet become metres; nannofossil well: events and comments are discipline N
        WellInterp wi = a.getInterp(0);
        // The exilis row's 2000 ft becomes 2000 × 0.3048 = 609.6 m, and the comment's 1000 ft
        // becomes 304.8 m. The row with empty fauna gives only a comment.
        assertEquals(List.of("Disc. exilis Top 609.6"), events(wi));
        assertEquals('N', wi.getEvents().get(0).getDiscID());
        assertEquals(List.of("304.8 N Common nannos"), wi.getComments().stream()
                .map(c -> c.getTopSample().getDepth() + " " + c.getDiscID() + " " + c.getText()).toList());
        // The comment for the FORAM well gets discipline M, where the NANNO well's entries get N.
        assertEquals('M', ((WsWell) ws.getWell("608114002000")).getInterp(0).getComments().get(0).getDiscID());

        // a second read finds the wells already there
        new PDIReader(ws, new HashSet<>(), file.toString());
        // Reading the same file again still leaves two wells, and the record 9 row never produced
        // one.
        assertEquals(2, wells(ws).size());
    }

    @Test
    void pdiWellWithoutOperatorIsImported() throws Exception {
        SBdb ws = workspace(TestDb.newLoggedIn(dir));
        Path file = pdiFile(dir);
        try (Database mdb = DatabaseBuilder.open(file.toFile())) {
            mdb.getTable("tblCLIENT_WELL").addRow(3, "608114003000", "", "3", null, null, null, "G3", "GC", "", "641", "27.6", "-90.3", "PALY");
        }
        new PDIReader(ws, new HashSet<>(), file.toString());
        assertEquals(3, wells(ws).size());
        // The row has a null operator, sidetrack and bypass. The name keeps the empty operator
        // slot between two spaces and ends at #3 with no suffix.
        assertEquals("GC 641  #3", ws.getWell("608114003000").getWellName());
    }
}
