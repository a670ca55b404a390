/*
 * Imports wells, samples, fossil events and sample comments from an Access-format PDI database,
 * opened through the ucanaccess JDBC URL, into the SBdb workspace. All the work happens in the
 * constructor, which opens the connection and then runs parseDB. parseDB reads the database in two
 * passes. The first pass reads tblCLIENT_WELL, creates any well that is not yet in the workspace,
 * and maps each PDI record number to an API code and a discipline letter. The second pass reads
 * tblCLIENT_PALEO rows and uses those maps to find the well, get or add a sample, and attach a TOP
 * event and a comment in interpretation 0. Each kind of data it writes is added to the caller's
 * dataTypes set.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.WellHeader;
import com.valdetix.util.depth.DepthUnits;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Set;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;

/**
 *
 * read PDI MP database
 */

public class PDIReader {
    
    Connection connection = null;
    SBdb ws;
    /**
     * Raw set owned by the caller and changed in place; parseDB adds SBdb.DT* constants to it, so
     * the caller sees which data kinds the import touched.
     */
    Set dataTypes;
    
    public PDIReader(SBdb ws, Set dataTypes, String path) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, SBException {
        
        String driverString = "jdbc:ucanaccess://" + path;
        System.out.println("Connecting to PDI with: " + driverString);
        // Any failure to open the database file raises SQLException, which propagates out of the
        // constructor before anything is read.
        connection = DriverManager.getConnection(driverString);
        this.ws = ws;
        // so we can pass back updated dataTypes
        this.dataTypes = dataTypes;
        // ws and dataTypes must be assigned before this call, because parseDB reads both; an
        // SBException or SQLException thrown during the import ends construction.
        parseDB();
        
    }
    
    private void parseDB() throws SQLException, SBException {
        
        // One Statement serves both queries. Under JDBC, running the second query closes the first
        // ResultSet, so the well pass must be read to the end before the paleo query runs.
        Statement stmt = connection.createStatement();
        String sql = "SELECT [RECORD #], API, WELL_LETTER, WELL_NUMBER, SIDETRACK, BYPASS, OPERATOR, LEASE, AREA, BLOCK_LETTER, BLOCK_NUMBER, " +
            "SURFLAT, SURFLONG, RPTYPE, REPORT_DATE, REVISION_DATE, RELEASED, RELEASE_DATE " +
            "FROM tblCLIENT_WELL";
        ResultSet rs = stmt.executeQuery(sql);
        // Integer: PDI's internal well ID; String: API Number for lookup in WellSmith
        HashMap<Integer, String> PDIWells = new HashMap<>();
        // use discipline.disc value
        HashMap<Integer, Character> PDIWellDisc = new HashMap<>();
        
        // get wells
        while (rs.next()) {
            
            int PDIwellID = rs.getInt("RECORD #");
            String wellCode = rs.getString("API");
            // Only wells whose API code is not already in the workspace are created. Existing
            // wells skip this block but are still mapped below, so their paleo rows are imported
            // too.
            if (ws.getWell(wellCode) == null) {
                // create the well
                WellHeader header = new WellHeader();
                // Builds the name from area, block, operator code and well number. For example,
                // AREA "GC", BLOCK_NUMBER "640", operator "ABC" (not in the code table),
                // WELL_NUMBER "1", SIDETRACK 2 and BYPASS 1 give "GC 640 ABC #1ST2BP1".
                String wellName = rs.getString("AREA");
                wellName += " " + rs.getString("BLOCK_NUMBER");
                String operator = rs.getString("OPERATOR");
                wellName += " " + codeOperator(operator);
                wellName += " #" + rs.getString("WELL_NUMBER");
                // getInt returns 0 for SQL NULL, so a null SIDETRACK or BYPASS adds no suffix.
                int sideTrack = rs.getInt("SIDETRACK");
                if (sideTrack > 0) {
                    wellName += "ST" + sideTrack;
                }
                int bypass = rs.getInt("BYPASS");
                if (bypass > 0) {
                    wellName += "BP" + bypass;
                }
                header.setWellName(wellName);
                header.setWellCode(wellCode);
                // TODO: do we have a good way to determine units and country? Currently assuming Imperial and US for all data
                header.setUnits(DepthUnits.F);
                header.setCountry("USA");
                header.setDatum(WellDatum.ROTARY_TABLE);
                header.setOperator(operator);
                String latString = rs.getString("SURFLAT");
                // A null or non-numeric coordinate leaves that field unset and still adds the
                // well. A null string makes parseDouble throw NullPointerException, which is
                // caught here as well.
                try {
                    header.setLat_dec(Double.parseDouble(latString));
                } catch (java.lang.NumberFormatException | NullPointerException ne) {
                    System.out.println("Can't parse lat: " + latString);
                }
                String longString = rs.getString("SURFLONG");
                try {
                    header.setLong_dec(Double.parseDouble(longString));
                } catch (java.lang.NumberFormatException | NullPointerException ne) {
                    System.out.println("Can't parse long: " + longString);
                }
                WsWell wsWell = ws.addWellToWorkspace(0, null, header);
                // TODO: following statements may not be needed anymore
                wsWell.getSamples();
                wsWell.loadInterps();
            }
            
            // Recorded for every well row, new or existing. The paleo pass can only reach wells
            // through this map; a repeated record number keeps the last API code read.
            PDIWells.put(PDIwellID, wellCode);
            String discipline = rs.getString("RPTYPE");
            // A null RPTYPE is treated as micro.
            switch (discipline == null ? "" : discipline) {
                case "NANNO":
                    PDIWellDisc.put(PDIwellID, 'N');
                    break;
                case "PALY":
                    PDIWellDisc.put(PDIwellID, 'P');
                    break;
                // FORAM and anything else is treated as micro
                case "FORAM":
                default:
                    PDIWellDisc.put(PDIwellID, 'M');
                    break;
            }
            
        }
        
        // Rows come grouped by well and in increasing depth within each well.
        sql = "SELECT record, mdepth, fauna, age, eco, comments, source FROM tblCLIENT_PALEO " +
            "ORDER BY record, mdepth";
        rs = stmt.executeQuery(sql);
        
        // parse samples/events/comments
        while (rs.next()) {
            int wellID = rs.getInt("record");
            // getDouble returns 0 for SQL NULL, so a row with no depth lands on a sample at depth
            // 0.
            double depth = rs.getDouble("mdepth");
            String fauna = rs.getString("fauna");
            Double age = rs.getDouble("age");
            Float eco = rs.getFloat("eco");
            String comments = rs.getString("comments");
            // doesn't appear to ever be non-null
            String source = rs.getString("source");
            
            // get WSWell
            WsWell wsWell = (WsWell) ws.getWell(PDIWells.get(wellID));
            // Catches paleo rows whose record number had no matching well row, or whose well could
            // not be found in the workspace; such rows are skipped entirely.
            if (wsWell == null) {
                System.out.println("Can't find well for ID: " + wellID);
                continue;
            }
            // parse discipline (after the well check: a record with no well has no discipline)
            Discipline discipline = Discipline.getDisc(PDIWellDisc.get(wellID));
            
            // convert depth to meters (PDI import always in feet?)
            depth = DepthUtils.convToM(depth, 'F');
            
            // get sample
            Sample sample = wsWell.getSample(depth, "CU", true);
            // TODO: deal with duplicate samples
            if (sample == null) {
                // A new sample stores the depth as its top when the workspace uses sample tops,
                // and otherwise as its base (second argument).
                if (ws.useSampleTops())
                    sample = wsWell.addSample(depth, null, "CU", null);
                else
                    sample = wsWell.addSample(null, depth, "CU", null);
            }
            // Flagged for every row that reaches a well, even when the sample already existed.
            dataTypes.add(SBdb.DTSAMPLES);
            
            if (fauna != null && !fauna.isEmpty()) {
                SBEvent event = null;
                try {
                    // If the lookup throws, the rest of the row is skipped, including its comment.
                    // A null result instead creates a new event below.
                    event = ws.getSBEvent(fauna);
                } catch (Exception ex) {
                    System.out.println("Error getting event: " + ex.getMessage());
                    continue;
                }
                if (event == null) {
                    try {
                        // A permission failure is rethrown as SBException, which aborts the whole
                        // import and propagates out of the constructor.
                        event = ws.addSBEvent(new SBEvent.Builder()
                                .name(fauna)
                                .isGenerate(true));
                        // DTEVENTS is flagged only when a new event was actually created.
                        dataTypes.add(SBdb.DTEVENTS);
                    } catch (SBPermissionException pe) {
                        // TODO: handle this/catch this?
                        throw new SBException(pe.getMessage());
                    }
                }

                // Each fauna becomes a TOP event at this row's sample, tagged with the discipline
                // taken from the well's RPTYPE.
                WellEvent wellEvent = new WellEvent.Builder()
                        .sample(sample)
                        .type(EventType.TOP)
                        .event(event)
                        .discID(discipline)
                        .build(ws);
                try {
                    // An insert failure is only logged, and processing goes on to the row's
                    // comment.
                    wsWell.getAddInterp(ws.getInterp(0)).insertEvent(wellEvent);
                } catch (Exception ex) {
                    System.out.println("Cannot insert event: " + wellEvent + " into well: " +wsWell + ". Reason: " + ex.toString());
                }
            }
            if (comments != null && !comments.isEmpty()) {
                // A comment longer than 256 characters is cut to its first 255; one of 256
                // characters or fewer is stored unchanged.
                if (comments.length() > 256)
                    comments = comments.substring(0, 255);
                // Comments are attributed to the user ID for "PDI", which getAddUserID supplies.
                Biocom biocom = new Biocom.Builder(ws, discipline, ws.getAddUserID("PDI"),sample, comments)
                        .build();
                try {
                    wsWell.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                    // The discipline's data-type flag is added only after the insert succeeds; a
                    // failed insert adds no flag.
                    switch (discipline) {
                        case MICRO:
                            dataTypes.add(SBdb.DTMICROBS);
                            break;
                        case NANNO:
                            dataTypes.add(SBdb.DTNANNOBS);
                            break;
                        case PALY:
                            dataTypes.add(SBdb.DTPALYBS);
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println("Cannot insert biocom: " + biocom + " into well: " +wsWell + ". Reason: " + ex.toString());
                }

            }
             
        }
        // Closing the statement also closes the paleo ResultSet.
        stmt.close();
    }
    
    /**
     * Matching is exact and case-sensitive. For example, "DEVON" becomes "DEV", but "Devon" passes
     * through in full into the well name.
     */
    private String codeOperator(String o) {
        String retval;
        // A null operator gives an empty code. Names not listed pass through unchanged.
        if (o == null) {
            return "";
        }
        switch (o) {
            case "MURPHY":
                retval = "MUR";
                break;
            case "DEVON":
                retval = "DEV";
                break;
            case "WALTER OIL & GAS":
                retval = "WAL";
                break;
            case "HESS CORPORATION":
                retval = "HES";
                break;
            case "MCMORAN OIL & GAS":
                retval = "FCX";
                break;
            default:
                retval = o;
        }
        return retval;
    }
    
}
