/*
 * Imports well data from an ODM database over JDBC into an SBdb workspace: comments, interval
 * zones, events and lithology intervals. The constructor opens one connection and builds the
 * interval-table metadata list at once. Callers choose wells through selectWell, selectWells or a
 * Project's getWells, then pass them to a load method. Each load method queries one table per
 * well, finds or creates the matching workspace well through getWsWell, resolves or adds a sample
 * at each depth, and inserts records into the well or its first interpretation. Every query,
 * including those in the nested classes, shares the one connection until close releases it.
 */
package model2_1;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class ODMReader {
    /**
     * Opened by the constructor and shared by every query here, including Project.getWells and
     * ODMWell.fillHeader.
     */
    Connection connection;
    /**
     * Holds one entry per intervalcolumns row of each table whose TableType is 'I'; it is filled
     * once, by initMetadata, during construction.
     */
    public List<ODMMetadataEntry> metadata;

    /**
     * Pairs an ODM interval column with a workspace mapping. The ODM fields are written only by
     * initMetadata, apart from the table name setter, while the sbugs, igdType, hier and dtype
     * fields are the editable mapping.
     */
    public static class ODMMetadataEntry {
	private String ODMTableName;
	private String ODMTableDescrip;
	private String ODMColumnDescrip;
	private String ODMColumnTitle;
	private int ODMDataType;
	private int ODMTableID;

	/**
	 * These default to empty strings rather than null, the same values clearSBugs restores.
	 */
	private String sbugsName = "";
	private String sbugsColumn = "";

	private int igdType;
	private int hier;
	private int dtype;

	public String getODMTableName() {
	    return ODMTableName;
	}

	public void setODMTableName(String ODMTableName) {
	    this.ODMTableName = ODMTableName;
	}

	public String getODMTableDescrip() {
	    return ODMTableDescrip;
	}

	public String getODMColumnDescrip() {
	    return ODMColumnDescrip;
	}

	public String getODMColumnTitle() {
	    return ODMColumnTitle;
	}

	public int getODMDataType() {
	    return ODMDataType;
	}

	public int getODMTableID() {
	    return ODMTableID;
	}

	public String getSbugsName() {
	    return sbugsName;
	}

	public void setSbugsName(String sbugsName) {
	    this.sbugsName = sbugsName;
	}

	public String getSbugsColumn() {
	    return sbugsColumn;
	}

	public void setSbugsColumn(String sbugsColumn) {
	    this.sbugsColumn = sbugsColumn;
	}

	public int getIgdType() {
	    return igdType;
	}

	public void setIgdType(int igdType) {
	    this.igdType = igdType;
	}

	public int getHier() {
	    return hier;
	}

	public void setHier(int hier) {
	    this.hier = hier;
	}

	public int getDtype() {
	    return dtype;
	}

	public void setDtype(int dtype) {
	    this.dtype = dtype;
	}

	/**
	 * Resets only the workspace-side mapping; the ODM table and column fields are kept.
	 */
	public void clearSBugs() {
	    sbugsColumn = "";
	    sbugsName = "";
	    dtype = 0;
	    hier = 0;
	    igdType = 0;
	}
    }

    /**
     * The ODBC data source name comes from SBdb.getHostName(path). Metadata is loaded before the
     * constructor returns, so a failed connection or metadata query raises SQLException and yields
     * no reader.
     */
    public ODMReader(String path) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException
    {
	// Registers the JDBC-ODBC bridge driver by class name; ClassNotFoundException results when the
	// runtime lacks it.
	Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
	String driverString = "jdbc:odbc:" + SBdb.getHostName(path);
	System.out.println("Connecting to ODM with: " + driverString);
	
	connection = DriverManager.getConnection(driverString);
	initMetadata();
    }

    /**
     * Builds one entry per column of every table whose type is 'I'. For example, a table with
     * three intervalcolumns rows gives three entries that share its name, description and ID, and
     * a table with no columns adds nothing.
     */
    private void initMetadata() throws SQLException {
	metadata = new LinkedList<ODMMetadataEntry>();

	Statement stmt = connection.createStatement();
	// A second statement is needed because rs must stay open while the inner query runs;
	// re-executing stmt would close the outer result set.
	Statement stmt2 = connection.createStatement();

	String sql = "SELECT  TableName, TableDescription, f_tableid FROM tablenames WHERE TableType='I'";
	ResultSet rs = stmt.executeQuery(sql);

	while(rs.next()) {
	    String tableName = rs.getString("TableName");
	    String tableDescription = rs.getString("TableDescription");
	    int f_tableid = rs.getInt("f_tableid");

	    sql = "SELECT data_type, description, title FROM intervalcolumns WHERE dest_table=" + f_tableid;
	    // Each executeQuery on stmt2 closes the previous rs2, so only one inner result set is open
	    // at a time.
	    ResultSet rs2 = stmt2.executeQuery(sql);
	    while(rs2.next()) {
		ODMMetadataEntry entry = new ODMMetadataEntry();

		entry.ODMDataType = rs2.getInt("data_type");
		entry.ODMColumnDescrip = rs2.getString("description");
		entry.ODMColumnTitle = rs2.getString("title");
		entry.setODMTableName(tableName);
		entry.ODMTableDescrip = tableDescription;
		entry.ODMTableID = f_tableid;
		metadata.add(entry);
	    }
	}
	stmt.close();
	stmt2.close();
    }


    public void close() throws SQLException {
	connection.close();
    }

    /**
     * Selects a well or wells from the database.
     *
     * @param pattern A string to match in the query. Use % as a wild card.
     *
     * @return A list of matches.
     */
    public List<ODMWell> selectWell(String pattern) throws SQLException {
	List<ODMWell> results = new LinkedList<ODMWell>();


	// The pattern is bound as a parameter, so % wildcards reach LIKE unchanged. Returned wells
	// carry only ID, code, name and units until fillHeader runs.
	String sql = "SELECT well_id, code, name, units FROM wells WHERE name like ?";

	PreparedStatement stmt = connection.prepareStatement(sql);
	stmt.setString(1, pattern);

	ResultSet rs = stmt.executeQuery();
	while(rs.next()) {
	    ODMWell well = new ODMWell();

	    well.wellID = rs.getInt("well_id");
	    well.code = rs.getString("code");
	    well.name = rs.getString("name");
	    well.units = SB.getDBChar(rs, "units");

	    results.add(well);
	}

	stmt.close();

	return results;
    }



    /**
     * Returns a list of WellSearchResult objects. Null arguments are not accepted, because
     * compareTo is called on each one.
     */
    public List selectWells(String wellName, String wellCode, String country, String field, String location)
	throws SQLException, SBException
    {
	List results = new LinkedList();
	List<String> params = new ArrayList<String>();
	boolean clauseAdded = false; // flag for any clause def

	String sql = "SELECT well_id, name, code,country, field, location, units FROM wells WHERE ";

	// A term is used only when it sorts after "%". So "%" and "" are skipped, while "ab%" becomes
	// the trimmed, upper-cased "AB%". The test runs on the untrimmed value.
	if(wellName.compareTo("%") > 0) {
	    clauseAdded = true;
	    sql += " ucase(name) like ?";
	    params.add(wellName.trim().toUpperCase());
	}

	if(wellCode.compareTo("%") > 0) {
	    if(clauseAdded) sql += " AND ";
	    clauseAdded = true;
	    sql += " ucase(code) like ?";
	    params.add(wellCode.trim().toUpperCase());
	}

	if(country.compareTo("%") > 0) {
	    if(clauseAdded) sql += " AND ";
	    clauseAdded = true;
	    sql += " ucase(country) like ?";
	    params.add(country.trim().toUpperCase());
	}

	if(field.compareTo("%") > 0) {
	    if(clauseAdded) sql += " AND ";
	    clauseAdded = true;
	    sql += " ucase(field) like ?";
	    params.add(field.trim().toUpperCase());
	}

	if(location.compareTo("%") > 0) {
	    if(clauseAdded) sql += " AND ";
	    clauseAdded = true;
	    sql += " ucase(location) like ?";
	    params.add(location.trim().toUpperCase());
	}

	// This guarantees the WHERE clause is never left empty.
	if(! clauseAdded) {
	    throw new SBException("No search terms specified.");
	}

	sql += " ORDER BY ucase(name),ucase(code),ucase(country)";

	PreparedStatement stmt = connection.prepareStatement(sql);
	// Placeholders and params are appended in the same branches, so index i+1 always binds the
	// matching term.
	for(int i = 0; i < params.size(); i++) {
	    stmt.setString(i + 1, params.get(i));
	}

	ResultSet rs = stmt.executeQuery();
	while(rs.next()) {
	    WellSearchResult result = new WellSearchResult();

	    result.wellID = rs.getInt("well_id");
	    result.wellName = rs.getString("name");
	    result.wellCode = rs.getString("code");

	    result.country = rs.getString("country");
	    result.field = rs.getString("field");
	    result.location = rs.getString("location");
	    result.units = SB.getDBChar(rs, "units");

	    results.add(result);
	}

	stmt.close();

	return new ArrayList(results);
    }

    /**
     * Load comments.
     */
    public void loadBiocom(SBdb ws, List<ODMWell> wells, String tableName, int dataType, Discipline discID)
	throws SBException, SQLException, FileNotFoundException, IOException, InvalidFieldException
    {
	// stmt drives the row loop and dStmt serves getSampleType, so the outer result set is not
	// closed by the per-row lookups.
	Statement stmt = connection.createStatement();
	Statement dStmt = connection.createStatement();
	String sql;
	ResultSet rs;

	for(ODMWell well : wells) {
	    // The table name is spliced in as an identifier, since JDBC parameters can bind only
	    // values.
	    sql = "SELECT top_depth, legend FROM " + tableName + " WHERE well_id=" + well.wellID + " AND data_type=" + dataType;
	    rs = stmt.executeQuery(sql);

	    WsWell wsWell = null;

	    while(rs.next()) {
		// The workspace well is fetched on the first row, so an ODM well with no matching rows is
		// neither looked up nor added.
		if(wsWell == null) {
		    wsWell = getWsWell(ws, well);
		}

		double depth = rs.getDouble("top_depth");

		String comment = rs.getString("legend");

		// Looks up an existing sample by depth and the ODM sample type; a null result means a new
		// sample is added below.
		Sample sample = wsWell.getSample(depth, getSampleType(dStmt, well.wellID, depth), true);

		if(sample == null) {
		    // useSampleTops decides whether the depth fills the first or second depth argument of
		    // addSample; the sample type is "LOG".
		    if (ws.useSampleTops())
			sample = wsWell.addSample(depth, null, "LOG", null);
		    else
			sample = wsWell.addSample(null, depth, "LOG", null);
		}

		// All loaded records go to the interpretation that getAddInterp returns for
		// ws.getInterp(0).
		WellInterp wellInterp = wsWell.getAddInterp(ws.getInterp(0));

		boolean combined = false;
		// Only the first comment with the same discipline and top sample absorbs the new text. It
		// is joined as old text, a newline, then the new text.
		for (Biocom biocom : wellInterp.getComments()) {
		    if (biocom.getDiscID() == discID.getChar() && biocom.getTopSample() == sample) {
			System.out.print("Combining comment: " + biocom.getText());
			comment = biocom.getText() + "\n" + comment;
			// A result longer than 256 characters is cut to its first 255; for example, a merged
			// length of 300 keeps 255, while exactly 256 is kept whole.
			if (comment.length() > 256)
			    comment = comment.substring(0, 255);

			biocom.setText(comment);
			System.out.println(" into " + biocom.getText());
			combined = true;
			break;
		    }
		}

		if (combined == false) {
		    // shorten overlong comments
		    if (comment.length() > 256)
			comment = comment.substring(0, 255);

		    // New comments are credited to the user ID that getAddUserID returns for "ANON".
		    Biocom biocom = new Biocom.Builder(ws, discID, ws.getAddUserID("ANON"), sample, comment).build();
		    try {
				wellInterp.insertBiocom(biocom);
		    }
			catch (Exception ex) {
				System.out.println("Cannot insert biocom: " + biocom +
								   " into well: " + wsWell + ". Reason: " + ex.toString());

		}
		}
	    }
	}

	stmt.close();
	dStmt.close();
    }

    /**
     * Load intervals.
     */
    public void loadIntervals(SBdb ws, List<ODMWell> wells, String tableDescrip, String tableName, int dataType, int igdType, int hier)
	throws SBException, SQLException, FileNotFoundException, IOException, InvalidFieldException
    {
	Statement stmt = connection.createStatement();
	// dStmt is kept apart for getSampleType so the per-well result set on stmt stays open.
	Statement dStmt = connection.createStatement();
	String sql;
	ResultSet rs;

	for(ODMWell well : wells) {
	    sql = "SELECT b.symbol_id, b.top_depth, b.top_boundary, b.base_depth, b.base_boundary, b.legend " +
		"FROM " + tableName + " b" +
		" WHERE well_id=" + well.wellID + " and data_type=" + dataType;

	    rs = stmt.executeQuery(sql);
	    
	    WsWell wsWell = null;

	    while(rs.next()) {
		if(wsWell == null) {
		    wsWell = getWsWell(ws, well);
		}

		int unitID = rs.getInt("symbol_id");
		double topDepth = rs.getDouble("top_depth");
		int topBnd = rs.getInt("top_boundary");
		double baseDepth = rs.getDouble("base_depth");
		int baseBnd = rs.getInt("base_boundary");
		String name = rs.getString("legend");

		// The top and base depths each resolve to an existing sample or get a new "LOG" sample, as
		// in loadBiocom.
		Sample topSample = wsWell.getSample(topDepth, getSampleType(dStmt, well.wellID,  topDepth), true);
		if(topSample == null) {
			if (ws.useSampleTops())
				topSample = wsWell.addSample(topDepth, null, "LOG", null);
			else
				topSample = wsWell.addSample(null, topDepth, "LOG", null);
		}
	
		Sample baseSample = wsWell.getSample(baseDepth, getSampleType(dStmt, well.wellID, baseDepth), true);

		if(baseSample == null) {
			if (ws.useSampleTops())
				baseSample = wsWell.addSample(baseDepth, null, "LOG", null);
			else
				baseSample = wsWell.addSample(null, baseDepth, "LOG", null);
		}

		// Boundary codes are mapped before the comparison below, so both sides use workspace
		// codes.
		topBnd = getBnd(topBnd);
		baseBnd = getBnd(baseBnd);

		// The scheme is resolved per row and may query ODM or create a scheme.
		IGDScheme scheme = getIGDSch(ws, unitID, tableDescrip, igdType);

		IGDUnit unit = scheme.findUnit(name);

		// It stays 0 when the legend is not a unit name in the scheme.
		int uppZone = 0;

		if(unit != null) {
		    uppZone = unit.getUnitID();
		}

		// Rounds to 2 decimal places the rest units will be in M so you can check it easy.
		int nzTD = (int)Math.round(100 * topSample.getDepth('M'));
		int nzBD = (int)Math.round(100 * baseSample.getDepth('M'));

		WellInterp wellInterp = wsWell.getAddInterp(ws.getInterp(0));

		List<IGDIntervalZone> list = wellInterp.getIGDList(igdType);
		// Existing zones of the same hierarchy and scheme are scanned. Where one touches the new
		// zone, the new zone takes its boundary code, and a later matching zone overrides an
		// earlier one.
		for(IGDIntervalZone z : list) {
		    if(z.getHier() == hier && (scheme.getSchID() == z.getSchID())) {
			// Check current interval tops and bases against imported ones. 
			// 100 times M makes sure we compare rounded to 2 dec places.
			int cTD = (int)Math.round(100 * z.topSample.getDepth('M'));
			int cBD = (int)Math.round(100 * z.baseSample.getDepth('M'));
			// An existing zone whose top equals the new base supplies the new base boundary. The
			// next test does the same for an existing base equal to the new top.
			if(cTD == nzBD && z.getTopBndInt() != baseBnd) {
			    System.out.println("Boundary for zone: " + name + " reset from " + baseBnd + " to " + z.getTopBndInt() + "(" + z.getTopBnd() + ")"); 
			    baseBnd = z.getTopBndInt();
			}
			if(cBD == nzTD && z.getBaseBndInt() != topBnd) {
			    System.out.println("Boundary for zone: " + name + " reset from " + topBnd + " to " + z.getBaseBndInt() + "(" + z.getBaseBnd() + ")"); 
			    topBnd = z.getBaseBndInt();
			}
		    }
		}
		// It is declared outside the try so the failure message can print it, which shows null if
		// the builder itself threw.
		IGDIntervalZone zone = null;
		try {
		    zone = new IGDIntervalZone.Builder(ws, igdType, topSample, baseSample, hier, scheme.getID()).
			topBnd(topBnd).
			baseBnd(baseBnd).
			uppInf(name).uppZone(uppZone).build();
		    wellInterp.insertZone(zone);
		} catch (Exception ex) {
			System.out.println("Cannot insert interval: " + zone + " into well: " + wsWell +
							   ". Reason: " + ex.toString());
		}
	    }
	}

	stmt.close();
	dStmt.close();
    }

    /**
     * Load events.
     */
    public void loadEvents(SBdb ws, List<ODMWell> wells, String tableName, int dataType)
	throws SBException, SQLException, FileNotFoundException, IOException, InvalidFieldException
    {
	Statement stmt = connection.createStatement();
	Statement dStmt = connection.createStatement();
	String sql;
	ResultSet rs;

	for(ODMWell well : wells) {
	    sql = "SELECT b.symbol_id, b.top_depth, b.legend FROM " + tableName + " b WHERE well_id=" + well.wellID +
		" AND data_type=" + dataType;

	    rs = stmt.executeQuery(sql);
	    
	    WsWell wsWell = null;

	    while(rs.next()) {
		if(wsWell == null) {
		    wsWell = getWsWell(ws, well);
		}

		int symbolid = rs.getInt("symbol_id");
		double topDepth = rs.getDouble("top_depth");
		String name = rs.getString("legend");

		Sample topSample = wsWell.getSample(topDepth, getSampleType(dStmt, well.wellID, topDepth), true);
		if(topSample == null) {
 			if (ws.useSampleTops())
 				topSample = wsWell.addSample(topDepth, null, "LOG", null);
 			else
 				topSample = wsWell.addSample(null, topDepth, "LOG", null);
		}

		
		// For example, symbol_id 42 yields TOP, while 100 or more yields BASE.
		SBEvent.EventType evType = symbolid < 100 ? SBEvent.EventType.TOP : SBEvent.EventType.BASE;

		SBEvent event = null;
		try {
		    // If the lookup throws, the row is skipped with a message.
		    event = ws.getSBEvent(name);

		} catch(Exception ex) {
		    System.out.println("Error getting event: " + ex.getMessage());
		    continue;
		}

		if(event == null) {
		    try {
			// A missing event is created by name with isGenerate true and isSingle false. A
			// permission failure becomes an SBException, which ends the whole load.
			event = ws.addSBEvent(new SBEvent.Builder().name(name).isGenerate(true).isSingle(false));
		    } catch (SBPermissionException pe) {
			throw new SBException(pe.getMessage());
		    }
		}
		    
		WellEvent wellEvent = new WellEvent.Builder().sample(topSample).type(evType).event(event).build(ws);
		try {
		    wsWell.getAddInterp(ws.getInterp(0)).insertEvent(wellEvent);
		} catch (Exception ex) {
			System.out.println("Cannot insert event: " + wellEvent +
							   " into well: " + wsWell + ". Reason: " + ex.toString());
		}
	    }
	}

	stmt.close();
	dStmt.close();
    }

    /**
     * Load lithology intervals.
     */
    public void loadLithology(SBdb ws, List<ODMWell> wells, String tableName)
	throws SBException, SQLException, FileNotFoundException, IOException, InvalidFieldException
    {
	Statement stmt = connection.createStatement();
	String sql;
	ResultSet rs;

	for(ODMWell well : wells) {
	    // Unlike the other loaders, this query has no data_type filter, so every row for the well
	    // is read.
	    sql = "SELECT b.symbol_id, b.top_depth, b.base_depth, b.legend FROM " + tableName + " b" +
		" WHERE well_id=" + well.wellID;

	    rs = stmt.executeQuery(sql);
	    
	    WsWell wsWell = null;

	    while(rs.next()) {
		if(wsWell == null) {
		    wsWell = getWsWell(ws, well);
		}

		rs.getInt("symbol_id");
		double topDepth = rs.getDouble("top_depth");
		double baseDepth = rs.getDouble("base_depth");
		String name = rs.getString("legend");

		// The legend is matched against the workspace lithology descriptions, and unrecognised
		// names are printed and skipped.
		Lithology lith = ws.getLithdesc().getLithologyFromDescription(name);
		if(lith != null) {
		    // Raw ODM depths are passed directly to LithInterval, so no samples are looked up or
		    // added here.
		    LithInterval lithInt = new LithInterval(ws, topDepth, baseDepth, lith);

		    try {
			wsWell.insertLithInterval(lithInt);
		    } catch (Exception ex) {
				System.out.println("Cannot insert interval: " + lithInt +
								   " into well: " + wsWell + ". Reason: " + ex.toString());
			}
		} else {
		    System.out.println("Can't decode lithology name: " + name);
		}
	    }
	}

	stmt.close();
    }


    /**
     * Private utilities
     */
    // Finds a workspace well with the same name and code, or adds a new one filled from the ODM header.
    private WsWell getWsWell(SBdb ws, ODMWell well) throws SQLException, SBException {
	Iterator<Well> it = ws.getWellIterator();
	while(it.hasNext()) {
	    Well wsWell = it.next();

	    // The name must match exactly, and the code is compared after Well.makeCode, the same
	    // normalisation applied when a header is written below.
	    if(wsWell.getWellName().equals(well.name) &&
	       wsWell.getWellCode().equals(Well.makeCode(well.code))) {
		// ok. this is the same. Now load in data
		WsWell w = (WsWell)wsWell;
		HashSet<Integer> dTypes = new HashSet<Integer>();

		// Just need to get this, to force a sample load.
		dTypes.add(1);
		w.fillData(dTypes);

		// return this.
		return w;
	    }
	}

	// fillHeader runs only on this path, so a well matched above keeps its existing workspace
	// header.
	WsWell wsWell = ws.addWellToWorkspace(0, null);

	// Make sure samples/interps/etc are loaded.
	wsWell.getSamples();
	wsWell.loadInterps();
	
	// Get well info
	well.fillHeader(connection);

	// Set up the header.
	WellHeader h = wsWell.getHeader();
	h.setWellName(well.name);
	h.setWellCode(Well.makeCode(well.code));
	h.setWellUnits(well.units);

	h.setCountry(well.country);
	h.setField(well.field);
	h.setTD(well.td);
	h.setRTE(well.rte);
        h.setSB(well.sb);
	h.setOper(well.client);
	h.setGeoDatum(well.geodatum);
	h.setLat(well.latitude);
	h.setLong(well.longitude);

	return wsWell;
    }

    /**
     * list ODM projects.
     */
    public List getProjects() throws SQLException {
	// Returns a raw list of Project instances, each bound to this reader's connection.
	List projects = new LinkedList();
	Statement stmt = connection.createStatement();

	String sql = "SELECT project_id, title FROM projects ORDER BY title";

	ResultSet rs = stmt.executeQuery(sql);
	while(rs.next()) {
	    projects.add(new Project(rs.getInt("project_id"), rs.getString("title")));
	}

	stmt.close();

	return projects;
    }

    /**
     * Map an ODM boundary code to the workspace boundary code.
     */
    private int getBnd(int bnd) {
	// For example, 2 maps to 1 and 3 maps to 2; 4, 5 and 6 are kept, and every other value,
	// including 0 and 1, gives 3.
	switch(bnd) {
	case 2: return 1;
	case 3: return 2;
	case 4: return 4;
	case 5: return 5;
	case 6: return 6;
	default: return 3;
	}
    }

    /**
     * Return a scheme. Uses the symbol dictionary of the unit if there is one,
     * otherwise a scheme named after the table description.
     */
    private IGDScheme getIGDSch(SBdb ws, int unitID, String tableDescrip, int igdType) 
	throws SQLException, SBException {
	// A unitID of 0 means the row names no symbol, so the scheme is named after the table
	// description and created when the workspace lacks it.
	if(unitID == 0) {
	    // There is no scheme. Make one up
	    String name = tableDescrip;
	    IGDScheme scheme = ws.getIGDScheme(name, igdType);
	    if(scheme == null) {
		scheme = ws.addIGDScheme(igdType, name);
	    }
	    return scheme;
	} else {
	    // There is a scheme, if we dont have it, load it up.
	    Statement stmt = connection.createStatement();
	    String sql = "SELECT d.dic_id,d.dictionary_name " + 
		"FROM symboldictionary d, symbols s " + 
		"WHERE s.symbol_id=" + unitID + " AND s.dic_id=d.dic_id";
	    ResultSet rs = stmt.executeQuery(sql);
	    // A symbol with a dictionary uses the workspace scheme of that dictionary's name, loading
	    // it from ODM only when absent.
	    if(rs.next()) {
		int dicID = rs.getInt("dic_id");
		String name = rs.getString("dictionary_name");
		IGDScheme scheme = ws.getIGDScheme(name, igdType);
		if(scheme == null) {
		    scheme = loadScheme(ws, dicID, igdType, name);
		}
		stmt.close();
		return scheme;
	    }
	    stmt.close();
	}

	// When the symbol has no dictionary row, this call with unitID 0 falls back to the
	// description-named scheme; the recursion is one level deep.
	return getIGDSch(ws, 0, tableDescrip, igdType);
    }

    /**
     * Load a scheme from ODM.
     */
    private IGDScheme loadScheme(SBdb ws, int dicID, int igdType, String schemeName) throws SQLException, SBException {
	Statement stmt = connection.createStatement();
	String sql = "SELECT symbol_id,description,youngest,oldest " + 
	    "FROM symbols WHERE dic_id=" + dicID;

	// The scheme is added before the query, so a dictionary with no symbols still gives an empty
	// scheme.
	IGDScheme scheme = ws.addIGDScheme(igdType, schemeName);

	ResultSet rs = stmt.executeQuery(sql);
	while(rs.next()) {
	    int unitID = rs.getInt("symbol_id");
	    String name = rs.getString("description");
	    double u_age = rs.getDouble("youngest");
	    double l_age = rs.getDouble("oldest");

	    // The hierarchy starts at 1, may be set by the scheme name, and is then overridden by the
	    // unit name. For example, scheme "X Group" gives 1, so unit "Y Fm" gets 2 and unit "Z"
	    // keeps 1.
	    int hier = getHierFromName(schemeName, 1);
	    hier = getHierFromName(name, hier);
	    try {
			scheme.addUnit(new IGDUnit.Builder(ws).age(true, new IGDAge(u_age)).age(false, new IGDAge(l_age)).hier(hier).name(name));
	    }
		catch (InvalidFieldException ex) {
			// A unit that fails to build is reported and skipped, and the rest of the scheme still
			// loads.
			System.out.println("Can't build IGDUnit: " + unitID + ", name=" + name +
				   " Exception: " + ex.toString());
			ex.printStackTrace();
	}
	}

	stmt.close();

	return scheme;
    }

    /**
     * Substring tests run in order, so the first match wins, and each keyword needs a leading
     * space. For example, "Brent Group" gives 1, "Lower sub zone" gives 3 because it is tested
     * before " zone", and an unmatched name returns the hier passed in.
     */
    private int getHierFromName(String name, int hier) {
	if(name.toLowerCase().contains(" fm")) {
          hier = 2;
	}
	else if(name.toLowerCase().contains(" formation")) {
          hier = 2;
	}
	else if(name.toLowerCase().contains(" gp")) {
	    hier = 1;
	}
	else if(name.toLowerCase().contains(" group")) {
	    hier = 1;
	}
	else if(name.toLowerCase().contains(" member")) {
	    hier = 3;
	}
	else if(name.toLowerCase().contains(" mb")) {
	    hier = 3;
	}
	else if(name.toLowerCase().contains(" bed")) {
	    hier = 4;
	}
	else if(name.toLowerCase().contains(" bd")) {
	    hier = 4;
	}
	else if(name.toLowerCase().contains(" sub zone")) {
          hier = 3;
	}
	else if(name.toLowerCase().contains(" zone")) {
          hier = 2;
	}
	else if(name.toLowerCase().contains(" sub-zone")) {
          hier = 3;
	}
	else if(name.toLowerCase().contains(" subzone")) {
          hier = 3;
	}
	return hier;
    }

    private String getSampleType(Statement stmt, int wellID, double depth) throws SQLException {
	// Samples of data_type 2020 within 0.001 of the depth are matched; depth 1500.0, for example,
	// searches 1499.999 to 1500.001.
	String sql = "SELECT abr FROM samples WHERE well_id=" + wellID + 
	    " AND data_type=" + 2020 + 
	    " AND top_depth>=" + (depth - 0.001) + 
	    " AND top_depth<=" + (depth + 0.001);

	ResultSet rs = stmt.executeQuery(sql);
	String type = null;
	if(rs.next()) {
	    type = rs.getString("abr");
	}
	// The result set is closed here because the caller reuses this statement for the next lookup.
	rs.close();

	// A null return reaches getSample when no ODM sample is stored at the depth.
	if(type == null) {
	    return null;
	}

	// Only the first matching row is used. CUT becomes CU, CORE becomes CO, any case of SWC
	// becomes "SWC", and other abbreviations are returned as stored.
	if(type.equalsIgnoreCase("CUT"))
	    type = "CU";
	else if(type.equalsIgnoreCase("SWC"))
	    type = "SWC";
	else if(type.equalsIgnoreCase("CORE"))
	    type = "CO";

	return type;
    }

    /**
     * It is a non-static inner class so getWells can use the enclosing reader's connection;
     * toString gives the title for display.
     */
    public class Project {
	int ID;
	String name;

	public Project(int ID, String name) {
	    this.ID = ID;
	    this.name = name;
	}

	public String toString() {
	    return name;
	}

	public List<ODMWell> getWells() throws SQLException {
	    List<ODMWell> wells = new LinkedList<ODMWell>();
	    Statement stmt = connection.createStatement();

	    // Lists the project's wells, joined to their names, codes and units and ordered by name.
	    String sql = "SELECT p.well_id,w.name,w.code,w.units FROM projectwells p, wells w " +
		"WHERE w.well_id=p.well_id AND p.project_id=" + ID +
		" ORDER BY name";

	    ResultSet rs = stmt.executeQuery(sql);
	    while(rs.next()) {
		wells.add(new ODMWell(rs.getInt("well_id"), rs.getString("name"), rs.getString("code"), rs.getString("units")));
	    }

	    stmt.close();

	    return wells;
	}
    }

    /**
     * Units default to 'M'. The four-argument constructor replaces that only with the first
     * character of a non-empty units string.
     */
    public static class ODMWell {
	int wellID;
	String name;
	String code;
	char units = 'M';

	String country, field, client, geodatum;
	double td, rte, sb, latitude, longitude;

	public ODMWell() {
	}

	public ODMWell(int wellID, String wellName, String wellCode, String units) {
	    this.wellID = wellID;
	    this.name = wellName;
	    this.code = wellCode;
	    if(units != null && units.length() > 0)
		this.units = units.charAt(0);
	}

	public String toString() {
	    return name;
	}

	/**
	 * Fill in the header details.
	 */
	void fillHeader(Connection connection) throws SQLException {
	    // The query is keyed by wellID; if several rows came back, the last one read would set the
	    // fields.
	    String sql = "SELECT country, field, location, units, terminal_depth, rig_elevation," +
		" sea_bed, client, geodatum, latitude, longtitude FROM wells WHERE well_id=" + wellID;
	    Statement stmt = connection.createStatement();
	    ResultSet rs = stmt.executeQuery(sql);
	    while(rs.next()) {
				country = rs.getString("country");
				// Country is upper-cased when present, and a null country stays null.
				if (country != null) country = country.toUpperCase();
				field = rs.getString("field");
				units = SB.getDBChar(rs, "units");
				td = rs.getDouble("terminal_depth");
				rte = rs.getDouble("rig_elevation");
				sb = rs.getDouble("sea_bed");
				client = rs.getString("client");
				geodatum = rs.getString("geodatum");
				latitude = rs.getDouble("latitude");
				longitude = rs.getDouble("longtitude");
	    }
		stmt.close();
	}
    }
}
