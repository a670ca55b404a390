/*
 * Checks two exports of well data. The first test builds a depth/age curve, writes it in feet
 * through the LASFile constructor, checks the header and data lines, and reads the file back with
 * the same class. The second test stores three wells, one of them without latitude, reopens the
 * database, and checks the KML text that writeWellLocations writes for the reloaded wells.
 */
package model3;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A depth/age curve as a LAS 1.2 file; well locations as KML placemarks. */
class ExportJobTest {

    @TempDir
    Path dir;

    /**
     * Every well made here has the same operator and the elevations 25 and 5; lat and lon may be
     * null, which gives a well with no position.
     */
    static Well newWell(SBdb db, String code, Double lat, Double lon) throws Exception {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(code + " name");
        h.setCountry("Norway");
        // The ampersand lets the KML test check that text is escaped as &amp;.
        h.setOperator("Statoil & Co");
        h.setField("Troll");
        h.setTerminalDepth(3000);
        h.setRotaryTableElevation(25.0);
        // Rotary table 25 plus sea level 5 gives the 30.0 altitude expected in the KML
        // coordinates.
        h.setSeaLevel(5.0);
        h.setLat_dec(lat);
        h.setLong_dec(lon);
        return db.addWell(h);
    }

    @Test
    void depthAgeCurveWrittenAsLas() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = newWell(db, "W1", null, null);
        w.loadInterps();
        WellInterp wi = w.getAddInterp(db.addInterp("V1", null));
        // Arguments come as age, depth pairs, so the nodes are 500 m at age 5 and 1000 m at age
        // 10.
        wi.addLOC(w, null, 5, 500, 10, 1000);
        // 1000.005 m is within 0.01 m of the 1000 m node, so it is stored at 1000.015 m; 1000.015
        // / 0.3048 gives the 3280.889108 ft of the last data row.
        wi.addLOCNode(3, 1000.005, 11, w.getWellID());
        db.commit();

        Path las = dir.resolve("w1.las");
        // 'F' writes depths in feet, as the DEPTH.F curve line shows.
        new LASFile(las.toString(), db, wi.getLOC(), w, 'F', "UWI-1");
        List<String> lines = Files.readAllLines(las);
        // STRT is the top node converted to feet: 500 / 0.3048 = 1640.4199475065616, printed at
        // full precision, while data rows use six decimals.
        assertTrue(lines.contains("STRT.F           1640.4199475065616"), lines.toString());
        assertTrue(lines.contains("COMP.             COMPANY:      Statoil & Co"));
        assertTrue(lines.contains("UWI .      UNIQUE WELL ID:      UWI-1"));
        assertTrue(lines.contains("DEPTH.F      :    DEPTH"));
        assertTrue(lines.contains("AGE.MA       :    AGE in millions of years"));
        // the class's own reader takes the file back, AGE in millions of years as its curve
        LASFile.CurveHeader age = (LASFile.CurveHeader) new LASFile(las.toString()).curveHeaders.get(0);
        // DEPTH.F is the first curve line written, yet the reader's first curve header is AGE.
        assertEquals("AGE", age.mnem);
        assertEquals("MA", age.units);
        // rows of depth (in the file's units) and age; a node within 0.01 m of the one above is moved 0.01 m down
        assertEquals(List.of("1640.419948\t5.000000", "3280.839895\t10.000000", "3280.889108\t11.000000"),
                lines.subList(lines.indexOf("~A") + 1, lines.size()));
        db.close();
    }

    @Test
    void wellLocationsWrittenAsKmlPlacemarks() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        List<Integer> ids = List.of(newWell(db, "B2", 60.5, 3.25).getWellID(), newWell(db, "C3", null, 4.0).getWellID(),
                newWell(db, "A1", 58.0, 2.0).getWellID());
        db.commit();
        // Closing and reconnecting means the wells below are read from stored rows, so their
        // positions must survive storage.
        db.close();
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        List<Well> wells = new ArrayList<>();
        for (int id : ids)
            wells.add(again.getWell(id));

        StringWriter text = new StringWriter();
        try (BufferedWriter out = new BufferedWriter(text)) {
            again.writeWellLocations(wells, "Wells", out, "\n");
        }
        // sorted wells; those without a position are left out; longitude first, then RTE + SL
        String kml = text.toString();
        // A1 comes first although it was added last.
        assertTrue(kml.startsWith("<name>Wells</name>\n<Placemark>\n<name>A1 name</name>\n<description>Well code: A1"), kml);
        // Splitting on the tag gives one more piece than there are tags, so this counts two
        // placemarks; C3 has no latitude.
        assertEquals(2, kml.split("<Placemark>").length - 1);
        assertFalse(kml.contains("C3"));
        assertTrue(kml.contains("Statoil &amp; Co"), kml);
        // Longitude 2.0 comes before latitude 58.0.
        assertTrue(kml.contains("<coordinates>2.0,58.0,30.0</coordinates>"), kml);
        assertTrue(kml.contains("<coordinates>3.25,60.5,30.0</coordinates>"), kml);
        again.close();
    }
}
