/*
 * Imports a PDI database into an SBdb workspace over a JDBC-ODBC connection, and the constructor
 * runs the whole import before it returns. A first pass over tblCLIENT_WELL creates a workspace
 * well with a filled header for each API code not yet present. It also records, keyed by record
 * number, each well's API code and a discipline letter. A second pass over tblCLIENT_PALEO uses
 * those two maps to find the well for each row. For that row it finds or adds a cuttings sample,
 * adds a top event for the fauna and a biocom for the comments, and adds integer codes to the
 * caller's dataTypes set.
 */
package model2_1;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Set;

import model2_1.api.Discipline;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;

/**
 * Helper class to read a PDI database into the SB database
 */
public class PDIReader {

    Connection connection;
    SBdb ws;

    Set dataTypes;

    public PDIReader(SBdb ws,Set dataTypes,String path)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, SBException {
        // Loading the bridge driver class registers it with DriverManager, so the jdbc:odbc URL
        // built from the host name of path can be resolved.
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
        String driverString = "jdbc:odbc:" + SBdb.getHostName(path);
        System.out.println("Connecting to PDI with: " + driverString);
        connection = DriverManager.getConnection(driverString);

            this.ws = ws;
            this.dataTypes = dataTypes;
            // ws and dataTypes must be set before this call, since parseDB uses both.
            parseDB();
    }

    private void parseDB() throws SQLException, SBException {
        Statement stmt = connection.createStatement();
        String sql = "SELECT [RECORD #], API, WELL_LETTER, WELL_NUMBER, SIDETRACK, BYPASS, OPERATOR, LEASE, AREA, BLOCK_LETTER, BLOCK_NUMBER, SURFLAT, SURFLONG, RPTYPE, REPORT_DATE, REVISION_DATE, RELEASED, RELEASE_DATE FROM tblCLIENT_WELL";
        ResultSet rs = stmt.executeQuery(sql);
	// Paleo rows refer to wells only by record number, so these maps carry the link from the first
	// query to the second.
	HashMap<Integer,String> PDIWells = new HashMap();
	HashMap<Integer,Character> PDIWellDisc = new HashMap();
        //Extract data from result set
        while (rs.next()) {
	    int PDIwellID = rs.getInt("RECORD #");
	    String wellCode = rs.getString("API");
	    // A well whose API code is already in the workspace keeps its header unchanged, but it is
	    // still mapped below.
	    if(ws.getWell(wellCode)==null) {
		WsWell wsWell = ws.addWellToWorkspace(0, null);
		wsWell.getSamples();
		wsWell.loadInterps();
		WellHeader h = wsWell.getHeader();
		String wellName=rs.getString("AREA");
		// Example: AREA GC, BLOCK_NUMBER 640, OPERATOR DEVON, WELL_NUMBER 2, SIDETRACK 1 and
		// BYPASS 0 give "GC 640 DEV #2ST1"; getInt returns 0 for SQL NULL, so a null sidetrack or
		// bypass adds nothing.
		wellName+=" "+rs.getString("BLOCK_NUMBER");
		String operator = rs.getString("OPERATOR");
		// A null OPERATOR gives an empty operator code.
		wellName += " "+codeOperator(operator);
		wellName += " #"+rs.getString("WELL_NUMBER");
		int sideTrack = rs.getInt("SIDETRACK");
		if(sideTrack > 0) {
		    wellName+="ST"+sideTrack;
		}
		int bypass = rs.getInt("BYPASS");
		if(bypass>0) {
		    wellName+="BP"+bypass;
		}
		h.setWellName(wellName);
		h.setWellCode(wellCode);
		// The header records feet, matching the feet-to-metres conversion applied to paleo depths.
		h.setWellUnits('F');
		h.setCountry("USA");
		h.setDatum(1);
		h.setOper(operator);
		String latString = rs.getString("SURFLAT");
		// An unparseable or null latitude or longitude is logged and left unset, and the import
		// goes on. Double.parseDouble(null) throws NullPointerException, so that is caught too.
		try {
		    h.setLat(Double.parseDouble(latString));
		} catch (NumberFormatException | NullPointerException ne) {
		    System.out.println("Can't parse lat: "+latString);
		}
		String longString = rs.getString("SURFLONG");
		try {
		    h.setLong(Double.parseDouble(longString));
		} catch (NumberFormatException | NullPointerException ne) {
		    System.out.println("Can't parse long: "+longString);
		}
	    }		
	    // The mapping is made for new and existing wells alike.
	    PDIWells.put(PDIwellID, wellCode);
		
	    String discipline = rs.getString("RPTYPE");
	    // RPTYPE NANNO gives 'N' and PALY gives 'P'. FORAM, every other value and a null RPTYPE
	    // give 'M'.
	    switch (discipline == null ? "" : discipline) {
		case "NANNO":
		    PDIWellDisc.put(PDIwellID, 'N');
		    break;
		case "PALY":
		    PDIWellDisc.put(PDIwellID, 'P');
		    break;
		case "FORAM":
		default:
		    PDIWellDisc.put(PDIwellID, 'M');
		    break;
	    }
	}
		    
	sql = "SELECT record, mdepth, fauna, age, eco, comments, source FROM tblCLIENT_PALEO ORDER BY record, mdepth";
	rs = stmt.executeQuery(sql);
	while (rs.next()) {
	    int wellID = rs.getInt("record");
	    double depth = rs.getDouble("mdepth");
	    String fauna = rs.getString("fauna");
	    Double age = rs.getDouble("age");
	    Float eco = rs.getFloat("eco");
	    String comments = rs.getString("comments");
	    String source = rs.getString("source");
	    Discipline discipline = Discipline.getDisc(PDIWellDisc.get(wellID));
	    // A record number missing from the first table gives no well; such rows are logged and
	    // skipped.
	    WsWell wsWell = (WsWell) ws.getWell(PDIWells.get(wellID));
	    if(wsWell == null) {
		System.out.println("Can't find well for ID: "+wellID);
		continue;
	    }
	    depth = DepthUtils.convToM(depth,'F');
	    // If no cuttings sample exists at this depth, one is added, with the depth as its first
	    // depth argument when the workspace uses sample tops and as its second otherwise.
	    Sample sample = wsWell.getSample(depth,"CU",true);
	    if(sample==null) {
		if(ws.useSampleTops()) {
		    sample=wsWell.addSample(depth, null, "CU", null);
		} else {
		    sample=wsWell.addSample(null, depth, "CU", null);
		}
	    }
	    // Code 1 is added for every paleo row whose well is found, even when it has no fauna or
	    // comments.
	    dataTypes.add(1);
            if(fauna!=null&&!fauna.isEmpty()) {
                SBEvent event = null;
                try {
                    event = ws.getSBEvent(fauna);
                } catch(Exception ex) {
                    System.out.println("Error getting event: "+ex.getMessage());
                    // A failed event lookup skips the rest of the row, its comments included.
                    continue;
                }
                if(event==null) {
                    try {
                        // An unknown fauna name creates a new event, and only then is code 16
                        // added; a permission failure is rethrown and ends the import.
                        event =  ws.addSBEvent(new SBEvent.Builder()
                            .name(fauna).isGenerate(true).isSingle(false));
                    dataTypes.add(16);
                    } catch (SBPermissionException pe) {
                        throw new SBException(pe.getMessage());
                    }
                }
                WellEvent wellEvent  = new WellEvent.Builder().sample(sample)
                    .type(SBEvent.EventType.TOP).event(event).discID(discipline).build(ws);
                try {
                    // A failed insert is only logged, and the row's comments are still processed.
                    wsWell.getAddInterp(ws.getInterp(0)).insertEvent(wellEvent);
                } catch (Exception ex) {
                    System.out.println("Cannot insert event: " + wellEvent +
                            " into well: " + wsWell + ". Reason: " + ex.toString());
                }
            }
        if (comments != null && !comments.isEmpty()) {
            // A comment longer than 256 characters is cut to its first 255; one of exactly 256 is
            // kept whole.
            if (comments.length() > 256) {
                comments = comments.substring(0, 255);
            }
            Biocom biocom = new Biocom.Builder(
                ws,
                discipline,
                ws.getAddUserID("PDI"),
                sample,
		comments)
		.build();
            try {
                wsWell.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                // The discipline's code (3, 5 or 7) is added only after the biocom is inserted.
                switch (discipline) {
                    case MICRO:
                        dataTypes.add(3);
                        break;
                    case NANNO:
                        dataTypes.add(5);
                        break;
                    case PALY:
                        dataTypes.add(7);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                System.out.println("Cannot insert biocom: " + biocom +
                        " into well: " + wsWell + ". Reason: " + ex.toString());
            }

        }

	}

        // Both queries share this statement, and running the second closes the first result set.
        stmt.close();
    }
    
    /**
     * Maps a few operator names to three-letter codes for the well name. Any other name is
     * returned unchanged, and a null name gives an empty code.
     */
    private String codeOperator(String o) {
	if (o == null) {
	    return "";
	}
	switch (o) {
	    case "MURPHY":
		return "MUR";
	    case "DEVON":
		return "DEV";
	    case "WALTER OIL & GAS":
		return "WAL";
	    case "HESS CORPORATION":
		return "HES";
	    case "MCMORAN OIL & GAS":
		return "FCX";
	    default:
		return o;
	}
    }
    
}
