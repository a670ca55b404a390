package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.util.depth.DepthUnits;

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

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

@SuppressWarnings("SpellCheckingInspection")
public class ODMReader {
	Connection connection;
	public List<ODMMetadataEntry> metadata;

	public static class ODMMetadataEntry {
		private String ODMTableName;
		private String ODMTableDescrip;
		private String ODMColumnDescrip;
		private String ODMColumnTitle;
		private int ODMDataType;
		private int ODMTableID;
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
		 * Resets only the workspace mapping fields to their initial values. The ODM table and
		 * column data are left intact.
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
	 * The connection stays open for the reader's lifetime. All metadata is read at once here, and
	 * close() releases it.
	 */
	public ODMReader(String driverString) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		System.out.println("Connecting to IC with: " + driverString);
		connection = DriverManager.getConnection(driverString);
		initMetadata();
	}

	/**
	 * Reads ODM metadata into memory. This creates a list of ODMMetadataEntry objects,
	 * read from the tablenames and intervalcolumns tables.
	 * 
	 * @throws SQLException
	 */
	private void initMetadata() throws SQLException {
		metadata = new LinkedList<ODMMetadataEntry>();
		// Two statements are needed because the outer result set stays open while the inner query
		// runs. Re-executing the same statement would close it.
		Statement stmt = connection.createStatement();
		Statement stmt2 = connection.createStatement();
		String sql = "SELECT  TableName, TableDescription, f_tableid FROM tablenames WHERE TableType='I'";
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			String TableName = rs.getString("TableName");
			String TableDescription = rs.getString("TableDescription");
			int f_tableid = rs.getInt("f_tableid");
			sql = ("SELECT data_type, description, title FROM intervalcolumns " + "WHERE dest_table=" + f_tableid);
			// Re-executing stmt2 closes the previous rs2, so each table's column rows are read
			// before the next table is queried.
			ResultSet rs2 = stmt2.executeQuery(sql);
			while (rs2.next()) {
				// One entry is created per column of each interval table ('I'). It carries the
				// table's name, description and id alongside the column data.
				ODMMetadataEntry entry = new ODMMetadataEntry();
				entry.ODMDataType = rs2.getInt("data_type");
				entry.ODMColumnDescrip = rs2.getString("description");
				entry.ODMColumnTitle = rs2.getString("title");
				entry.setODMTableName(TableName);
				entry.ODMTableDescrip = TableDescription;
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
	 * Select a well from the ODM - matching a patern.
	 * 
	 * @param pattern
	 *            to search for in the wellname.
	 * 
	 * @return a list of wells, in ODM ODMWell format, matching the pattern.
	 * @throws SQLException
	 */
	public List<ODMWell> selectWell(String pattern) throws SQLException {
		// The pattern is passed to LIKE unchanged, so the caller supplies any wildcards and the
		// match follows the database's case rules.
		List<ODMWell> wells = new LinkedList<ODMWell>();
		String sql = "SELECT well_id, code, name, units FROM wells WHERE name like ?";
		PreparedStatement stmt = connection.prepareStatement(sql);
		stmt.setString(1, pattern);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			ODMWell w = new ODMWell();
			w.wellID = rs.getInt("well_id");
			w.code = rs.getString("code");
			w.name = rs.getString("name");
			// Units are read as a single character through SB.getDBChar.
			w.units = SB.getDBChar(rs, "units");
			wells.add(w);
		}
		stmt.close();
		return wells;
	}

	/**
	 * Select wells from the ODM - matching the given search terms. Terms that are not
	 * greater than "%" are ignored; at least one term must be given.
	 * 
	 * @param well_name
	 *            pattern for the well name
	 * @param well_code
	 *            pattern for the well code
	 * @param country
	 *            pattern for the country
	 * @param field
	 *            pattern for the field
	 * @param position
	 *            pattern for the location
	 * 
	 * @return a list of well headers matching the search terms.
	 * @throws SQLException
	 * @throws SBException
	 *             if no search terms are specified
	 */
	public List<com.valdetix.model3.well.WellHeader> selectWells(String well_name, String well_code, String country, String field, String position)
			throws SQLException, SBException {
		boolean searched = false;
		List<String> params = new ArrayList<>();
		String sql = "SELECT well_id, name, code,country, field, location, units FROM wells WHERE ";
		// A term is used only if it sorts after "%". An empty string, a bare "%" and strings
		// starting with characters below '%' are ignored. The comparison runs before trimming, and
		// a null term throws.
		if (well_name.compareTo("%") > 0) {
			searched = true;
			sql += " upper(name) like ?";
			params.add(well_name.trim().toUpperCase());
		}
		if (well_code.compareTo("%") > 0) {
			if (searched) {
				sql += " AND ";
			}
			searched = true;
			sql += " upper(code) like ?";
			params.add(well_code.trim().toUpperCase());
		}
		if (country.compareTo("%") > 0) {
			if (searched) {
				sql += " AND ";
			}
			searched = true;
			sql += " upper(country) like ?";
			params.add(country.trim().toUpperCase());
		}
		if (field.compareTo("%") > 0) {
			if (searched) {
				sql += " AND ";
			}
			searched = true;
			sql += " upper(field) like ?";
			params.add(field.trim().toUpperCase());
		}
		if (position.compareTo("%") > 0) {
			if (searched) {
				sql += " AND ";
			}
			searched = true;
			sql += " upper(location) like ?";
			params.add(position.trim().toUpperCase());
		}
		if (searched == false) {
			throw new SBException("No search terms specified.");
		}

		// At least one condition has been added at this point, so the WHERE clause is never left
		// empty.
		sql += " ORDER BY upper(name),upper(code),upper(country)";

		PreparedStatement stmt = connection.prepareStatement(sql);
		// Parameters were added in the same order as their placeholders, so index i + 1 matches
		// the i-th "?".
		for (int i = 0; i < params.size(); i++) {
			stmt.setString(i + 1, params.get(i));
		}
		ResultSet rs = stmt.executeQuery();
		List<com.valdetix.model3.well.WellHeader> wells = new ArrayList<>();
		while (rs.next()) {
			int wellID = rs.getInt("well_id");
			com.valdetix.model3.well.WellHeader header = new com.valdetix.model3.well.WellHeader(wellID);
			header.setWellName(rs.getString("name"));
			header.setWellCode(rs.getString("code"));
			header.setCountry(rs.getString("country"));
			header.setField(rs.getString("field"));
			header.setLocState(rs.getString("location"));
			header.setUnits(DepthUnits.getUnits(SB.getDBChar(rs, "units")));
			wells.add(header);
		}
		stmt.close();
		return wells;
	}

	/**
	 * Load biocom comments from an ODM interval table into the workspace.<br>
	 * All comments are hooked to the top depth of the interval. A comment at a sample
	 * that already has a comment of the same discipline is combined with it.
	 * 
	 * 
	 * @param ws
	 *            workspace to load into
	 * @param wells
	 *            list of wells to load
	 * @param tableName
	 *            interval table to load from
	 * @param datatype
	 *            to load
	 * @param discID
	 *            of discipline for the loaded Biocoms
	 * @throws SBException
	 * @throws SQLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidFieldException
	 */
	public void loadBiocom(SBdb ws, List<ODMWell> wells, String tableName, int datatype, Discipline discID) throws SBException, SQLException, FileNotFoundException,
			IOException, InvalidFieldException {

		Statement stmt = connection.createStatement();
		Statement d_stmt = connection.createStatement();
		for (ODMWell odmWell : wells) {
			String sql = "SELECT top_depth, legend FROM " + tableName + " WHERE well_id=" + odmWell.wellID + " AND data_type=" + datatype;
			ResultSet rs = stmt.executeQuery(sql);
			// The workspace well is fetched or created only when the first row arrives, so wells
			// with no matching rows are never added to the workspace.
			WsWell w = null;
			while (rs.next()) {
				if (w == null) {
					w = getWsWell(ws, odmWell);
				}
				double top_depth = rs.getDouble("top_depth");
				String comment = rs.getString("legend");

				// An existing sample at this depth and sample type is reused. Otherwise a "LOG"
				// sample is added, with the depth placed in the top or the other depth slot
				// depending on the workspace setting.
				Sample topSample = w.getSample(top_depth, getSampleType(d_stmt, odmWell.wellID, top_depth), true);
				if (topSample == null) {
					if (ws.useSampleTops()) {
						topSample = w.addSample(top_depth, null, "LOG", null);
					} else {
						topSample = w.addSample(null, top_depth, "LOG", null);
					}
				}

				// All loaded records go into the workspace's first interpretation, which is
				// created for the well if it is missing.
				WellInterp altInterp = w.getAddInterp(ws.getInterp(0));

				// Check if this biodata can be combined with an existing comment...
				boolean combined = false;
				// Only one comment per discipline is kept at a sample. A second row at the same
				// top sample is appended to it on a new line instead of being inserted.
				for (Biocom bioCom : altInterp.getComments()) {
					if (bioCom.getDiscID() == discID.getChar()) {
						if (bioCom.getTopSample() == topSample) {
							System.out.print("Combining comment: " + bioCom.getText());
							comment = bioCom.getText() + "\n" + comment;
							// Texts longer than 256 characters are cut to their first 255. A text
							// of exactly 256 characters is kept whole.
							if (comment.length() > 256) {
								comment = comment.substring(0, 255);
							}
							bioCom.setText(comment);
							System.out.println(" into " + bioCom.getText());
							combined = true;
							break;
						}
					}
				}
				if (!combined) {
					// This uses the same length rule as a combined comment: longer than 256
					// characters is cut to 255.
					if (comment.length() > 256) {
						comment = comment.substring(0, 255);
					}
					Biocom biocom = new Biocom.Builder(ws, discID, ws.getAddUserID("ANON"), topSample, comment).build();
					try {
						// An insert failure is logged and only this row is skipped. The load
						// continues with the next row.
						altInterp.insertBiocom(biocom);
					} catch (Exception ex) {
						System.out.println("Cannot insert biocom: " + biocom + " into well: " + w + ". Reason: " + ex.toString());
					}
				}
			}
		}
		stmt.close();
		d_stmt.close();
	}

	/**
	 * Load IGDs into a workspace
	 * 
	 * @param ws
	 *            the open workspace to store the records into.
	 * 
	 * @param well
	 *            A list of ODMWells, with at least the ID field filled, but it would be
	 *            wise to have the well name as well for logging purporses.
	 * @param tableDescrip
	 *            name of the default scheme for intervals without a symbol
	 * @param tableName
	 *            the interval table to load.
	 * @param datatype
	 *            to load
	 * @param igdType
	 *            The type of records to load. We don't only assign this datatype to all
	 *            IGDs, but also use this to find the correct IGDZone in the
	 *            WellInterpretation when replacing a zone with an existing zone.
	 * @param hier
	 *            IGD hierarchy
	 * @throws SBException
	 * @throws SQLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidFieldException
	 */
	public void loadIntervals(SBdb ws, List<ODMWell> well, String tableDescrip, String tableName, int datatype, int igdType, int hier) throws SBException, SQLException, FileNotFoundException,
			IOException, InvalidFieldException {
		Statement stmt = connection.createStatement();
		Statement d_stmt = connection.createStatement();
		for (ODMWell odmWell : well) {
			String sql = "SELECT b.symbol_id, b.top_depth, b.top_boundary, b.base_depth, b.base_boundary, b.legend" + " FROM " + tableName + " b" + " WHERE well_id=" + odmWell.wellID
					+ " and data_type=" + datatype;
			ResultSet rs = stmt.executeQuery(sql);
			WsWell w = null;
			while (rs.next()) {
				if (w == null) {
					w = getWsWell(ws, odmWell);
				}
				int symbolID = rs.getInt("symbol_id");
				double top_depth = rs.getDouble("top_depth");
				int top_boundary = rs.getInt("top_boundary");
				double base_depth = rs.getDouble("base_depth");
				int base_boundary = rs.getInt("base_boundary");
				String name = rs.getString("legend");

				Sample topSample = w.getSample(top_depth, getSampleType(d_stmt, odmWell.wellID, top_depth), true);
				if (topSample == null) {
					if (ws.useSampleTops()) {
						topSample = w.addSample(top_depth, null, "LOG", null);
					} else {
						topSample = w.addSample(null, top_depth, "LOG", null);
					}
				}
				// The base depth is resolved to a sample with the same lookup-or-add rule as the
				// top.
				Sample baseSample = w.getSample(base_depth, getSampleType(d_stmt, odmWell.wellID, base_depth), true);
				if (baseSample == null) {
					if (ws.useSampleTops()) {
						baseSample = w.addSample(base_depth, null, "LOG", null);
					} else {
						baseSample = w.addSample(null, base_depth, "LOG", null);
					}
				}
				top_boundary = getBnd(top_boundary);
				base_boundary = getBnd(base_boundary);
				IGDScheme scheme = getIGDSch(ws, symbolID, tableDescrip, igdType);
				// Zones whose legend names no unit in the scheme get unit id 0.
				IGDUnit unit = scheme.findUnit(name);
				int uppZone = 0;
				if (unit != null) {
					uppZone = unit.getUnitID();
				}

				// Depths are compared as whole centimetres in metres rather than as doubles, so
				// float noise cannot hide a shared boundary. For example, 1234.567 m becomes
				// 123457, and 1234.5671 m becomes the same value.
				int nzTD = (int) Math.round(100.0 * topSample.getDepth('M'));
				int nzBD = (int) Math.round(100.0 * baseSample.getDepth('M'));

				// Zone boundaries may need to be changed:
				// The boundary for the top of a zone is the boundary at the bottom
				// of the zone above. We need to check if there is a zone with the same
				// hierarchy and scheme whose base depth matches this zone's top depth.
				// If there is, we reset the boundary to match the base of that zone.
				// Same thing in the other direction for the base.

				WellInterp altInterp = w.getAddInterp(ws.getInterp(0));
				List<IGDIntervalZone> list = altInterp.getIGDList(igdType);
				for (IGDIntervalZone z : list) {
					if (z.getHier() == hier) {
						if (scheme.getSchID() == z.getSchID()) {
							int cTD = (int) Math.round(100.0 * z.topSample.getDepth('M'));
							int cBD = (int) Math.round(100.0 * z.baseSample.getDepth('M'));

							// The new zone's base sits where an existing zone of the same
							// hierarchy and scheme starts. The base boundary is taken from that
							// zone's top boundary, so both zones describe the shared contact the
							// same way.
							if (cTD == nzBD) {
								// The new interval base depth just matches a current
								// interval top depth
								if (z.getTopBndInt() != base_boundary) {
									System.out.println("Boundary for zone: " + name + " reset from " + base_boundary + " to " + z.getTopBndInt() + "(" + z.getTopBnd() + ")");
									base_boundary = z.getTopBndInt();
								}
							}
							// The new zone's top sits where an existing zone ends. The top
							// boundary is taken from that zone's base boundary.
							if (cBD == nzTD) {
								// The new interval top depth just matches a current
								// interval
								// base depth
								if (z.getBaseBndInt() != top_boundary) {
									System.out.println("Boundary for zone: " + name + " reset from " + top_boundary + " to " + z.getBaseBndInt() + "(" + z.getBaseBnd() + ")");
									top_boundary = z.getBaseBndInt();
								}
							}
						}
					}
				}

				IGDIntervalZone iZone = null;
				try {
					iZone = new IGDIntervalZone.Builder(ws, igdType, topSample, baseSample, hier, scheme.getID()).topBnd(top_boundary).baseBnd(base_boundary).uppInf(name).uppZone(uppZone)
							.build();
					altInterp.insertZone(iZone);
				} catch (Exception ex) {
					System.out.println("Cannot insert interval: " + iZone + " into well: " + w + ". Reason: " + ex.toString());
				}
			}
		}
		stmt.close();
		d_stmt.close();
	}

	/**
	 * 
	 * @param ws
	 *            the open workspace to store the records into.
	 * @param well
	 *            A list of ODMWells, with at least the ID field filled, but it would be
	 *            wise to have the well name as well for logging purporses.
	 * @param tableName
	 *            the interval table to load.
	 * @param datatype
	 *            to load form the interval table.
	 * @throws SBException
	 * @throws SQLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidFieldException
	 */
	public void loadEvents(SBdb ws, List<ODMWell> well, String tableName, int datatype) throws SBException, SQLException, FileNotFoundException, IOException, InvalidFieldException {
		Statement stmt = connection.createStatement();
		Statement d_stmt = connection.createStatement();
		for (ODMWell odmWell : well) {
			String sql = "SELECT b.symbol_id, b.top_depth, b.legend" + " FROM " + tableName + " b" + " WHERE well_id=" + odmWell.wellID + " AND data_type=" + datatype;
			ResultSet rs = stmt.executeQuery(sql);
			WsWell w = null;
			while (rs.next()) {
				if (w == null) {
					w = getWsWell(ws, odmWell);
				}
				int symbolID = rs.getInt("symbol_id");
				double top_depth = rs.getDouble("top_depth");
				String name = rs.getString("legend");

				Sample topSample = w.getSample(top_depth, getSampleType(d_stmt, odmWell.wellID, top_depth), true);
				if (topSample == null) {
					if (ws.useSampleTops()) {
						topSample = w.addSample(top_depth, null, "LOG", null);
					} else {
						topSample = w.addSample(null, top_depth, "LOG", null);
					}
				}
				// Symbol ids below 100 are loaded as tops, and all others as bases.
				EventType evType = (symbolID < 100) ? EventType.TOP : EventType.BASE;
				SBEvent sbevent = null;
				try {
					// A failure looking up the event skips only this row.
					sbevent = ws.getSBEvent(name);
				} catch (Exception ex) {
					System.out.println("Error getting event: " + ex.getMessage());
					continue;
				}
				// An event name not yet in the workspace is created. A permission failure here is
				// rethrown and ends the whole load.
				if (sbevent == null) {
					try {
						sbevent = ws.addSBEvent(new SBEvent.Builder().name(name).isGenerate(true));
					} catch (SBPermissionException pe) {
						throw new SBException(pe.getMessage());
					}
				}

				WellEvent weve = new WellEvent.Builder().sample(topSample).type(evType).event(sbevent).build(ws);

				try {
					w.getAddInterp(ws.getInterp(0)).insertEvent(weve);
				} catch (Exception ex) {
					System.out.println("Cannot insert event: " + weve + " into well: " + w + ". Reason: " + ex.toString());
				}
			}
		}
		stmt.close();
		d_stmt.close();
	}

	public void loadLithology(SBdb ws, List<ODMWell> well, String tableName) throws SBException, SQLException, FileNotFoundException, IOException, InvalidFieldException {
		Statement stmt = connection.createStatement();
		for (ODMWell odmWell : well) {
			// Unlike the other loaders, no data_type filter is applied, and no samples are
			// created. The interval is built from the raw depths.
			String sql = "SELECT b.symbol_id, b.top_depth, b.base_depth, b.legend" + " FROM " + tableName + " b" + " WHERE well_id=" + odmWell.wellID;
			ResultSet rs = stmt.executeQuery(sql);
			WsWell w = null;
			while (rs.next()) {
				if (w == null) {
					w = getWsWell(ws, odmWell);
				}
				int symbolID = rs.getInt("symbol_id");
				double top_depth = rs.getDouble("top_depth");
				double bottom_depth = rs.getDouble("base_depth");
				String name = rs.getString("legend");
				Lithology litho = ws.getLithdesc().getLithologyFromDescription(name);
				// A legend that is not recognised as a lithology description is logged and the row
				// is skipped.
				if (litho == null) {
					System.out.println("Can't decode lithology name: " + name);
				} else {
					LithInterval lint = new LithInterval(ws, top_depth, bottom_depth, litho);
					try {
						w.insertLithInterval(lint);
					} catch (Exception ex) {
						System.out.println("Cannot insert interval: " + lint + " into well: " + w + ". Reason: " + ex.toString());
					}
				}
			}
		}
		stmt.close();
	}

	/**
	 * Get a WSWell for the specified well. Do this by checking well name+code. If the well
	 * is not present, create the well first and fill in most header fields from the ODM
	 * data.
	 * 
	 * @param ws
	 *            to put it in
	 * @param well
	 *            in ODM format to get
	 * @return The well from the workspace
	 * @throws SQLException
	 * @throws SBException
	 */
	private WsWell getWsWell(SBdb ws, ODMWell well) throws SQLException, SBException {
		Iterator<Well> walker = ws.getWellIterator();
		while (walker.hasNext()) {
			Well w2 = walker.next();
			// An existing well is matched by exact name and by its code after Well.makeCode, which
			// is the same form stored for new wells below.
			if (w2.getWellName().equals(well.name) && w2.getWellCode().equals(Well.makeCode(well.code))) {
				WsWell w = (WsWell) w2;
				HashSet<Integer> dTypes = new HashSet<>();
				// An existing well has data type 1 filled before it is returned.
				dTypes.add(SBdb.DTSAMPLES);
				w.fillData(dTypes, 0);
				return w;
			}
		}
		WsWell w;
		// A new well's samples and interpretations are loaded before its header is filled from the
		// full ODM wells row.
		w = ws.addWellToWorkspace(0, null);
		// Load samples and interps
		w.getSamples();
		w.loadInterps();
		well.fillHeader(connection);
		com.valdetix.model3.well.WellHeader header = new com.valdetix.model3.well.WellHeader();
		header.setWellName(well.name);
		header.setWellCode(Well.makeCode(well.code));
		header.setUnits(DepthUnits.getUnits(well.units));
		header.setCountry(well.country);
		header.setField(well.field);
		header.setTerminalDepth(well.td);
		header.setRotaryTableElevation(well.rte);
		header.setSeaBed(well.sb);
		header.setOperator(well.client);
		header.setGeoDatum(well.geodatum);
		header.setLat_dec(well.latitude);
		header.setLong_dec(well.longitude);

		try {
			w.update(header);
			return w;
		} catch (SBPermissionException | InvalidFieldException e) {
			throw new SBException("Error updating well header", e);
		}
	}

	/**
	 * Getter for project list
	 * 
	 * @return an appropriately sized list over all projects known to this DB.
	 * @throws SQLException
	 */
	public List getProjects() throws SQLException {
		// Projects are returned sorted by title, and the list is empty if there are none.
		List<Project> projects = new LinkedList<Project>();
		Statement stmt = connection.createStatement();
		String sql = "SELECT project_id, title FROM projects ORDER BY title";
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			projects.add(new Project(rs.getInt("project_id"), rs.getString("title")));
		}
		stmt.close();
		return projects;
	}

	/**
	 * This is an inner class, so getWells uses the reader's connection and is only valid while
	 * that connection is open.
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
			// Wells are the project's members joined to their header rows, sorted by name.
			String sql = "SELECT p.well_id,w.name,w.code,w.units " + "FROM projectwells p, wells w " + "WHERE w.well_id=p.well_id AND p.project_id=" + ID + " ORDER BY name";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				ODMWell w = new ODMWell(rs.getInt("well_id"), rs.getString("name"), rs.getString("code"), rs.getString("units"));
				wells.add(w);
			}
			stmt.close();
			return wells;
		}

	}

	public static class ODMWell {
		int wellID;
		String name;
		String code;
		char units = 'M';
		// fields below are only needed for filling the header
		String country;
		String field;
		double td;
		double rte;
		double sb;
		String client;
		String geodatum;
		double latitude;
		double longitude;

		public ODMWell() {

		}

		public ODMWell(int ID, String name, String code, String units) {
			this.wellID = ID;
			this.name = name;
			this.code = code;
			// Only the first character of units is kept. A null or empty value leaves the default
			// 'M'.
			if (units != null && units.length() > 0) {
				this.units = units.charAt(0);
			}

		}

		public String toString() {
			return name;
		}

		void fillHeader(Connection connection) throws SQLException {
			String sql = "SELECT country, field, location, units, terminal_depth, rig_elevation, sea_bed, client, geodatum, latitude, longtitude"
					+ " FROM wells WHERE well_id=" + wellID;
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// If several rows come back, the last one wins. Country is stored upper-cased.
			// "longtitude" is the column name as queried.
			while (rs.next()) {
				this.country = rs.getString("country");
				if (country != null)
					country = country.toUpperCase();
				this.field = rs.getString("field");
				this.units = SB.getDBChar(rs, "units");
				this.td = rs.getDouble("terminal_depth");
				this.rte = rs.getDouble("rig_elevation");
				this.sb = rs.getDouble("sea_bed");
				this.client = rs.getString("client");
				this.geodatum = rs.getString("geodatum");
				this.latitude = rs.getDouble("latitude");
				this.longitude = rs.getDouble("longtitude");
			}
			stmt.close();
		}
	}

	/**
	 * Maps an ODM boundary code to the workspace boundary code. 2 becomes 1 and 3 becomes 2. 4, 5
	 * and 6 keep their value. Every other value, including 0 and 1, becomes 3.
	 */
	private int getBnd(int bnd) {
		switch (bnd) {
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 6;
		}
		return 3;
	}

	/**
	 * Get the appropriate IGD scheme from the workspace.<br>
	 * 1. If there is no symbol, the default scheme named after tableDescrip is used, and
	 * added if it is not present yet.<br>
	 * 2. Otherwise the scheme is named after the ODM symbol dictionary of the symbol. If
	 * such a scheme is found in the workspace, it is returned instead of adding a new
	 * one.<br>
	 * 3. When a new scheme is added, its units are loaded from the symbol dictionary
	 * (see loadScheme).
	 * 
	 * @param ws
	 * @param symbolID
	 * @param tableDescrip
	 * @param igdType
	 *            IGD type of the scheme
	 * @return IGDScheme
	 * @throws SQLException
	 * @throws SBException
	 */
	private IGDScheme getIGDSch(SBdb ws, int symbolID, String tableDescrip, int igdType) throws SQLException, SBException {
		IGDScheme sch;
		// Symbol 0 means no symbol. The default scheme named after the table description is looked
		// up, and created if it does not exist yet.
		if (symbolID == 0) { // Return a default scheme -- name is tableDescrip (if
								// defined)
			String name = tableDescrip;
			sch = ws.getIGDScheme(name, igdType);
			if (sch == null) {
				sch = ws.addIGDScheme(igdType, name, "");
			}
			return sch;
		}

		Statement stmt = connection.createStatement();
		String sql = "SELECT d.dic_id,d.dictionary_name FROM symboldictionary d, symbols s WHERE s.symbol_id=" + symbolID + " AND s.dic_id=d.dic_id";
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			int dicID = rs.getInt("dic_id");
			String name = rs.getString("dictionary_name");
			sch = ws.getIGDScheme(name, igdType);
			if (sch == null) {
				sch = loadScheme(ws, dicID, igdType, name);
			}
			stmt.close();
			return sch;
		}
		// No dictionary found for the symbol: fall back to the default scheme
		stmt.close();
		return getIGDSch(ws, 0, tableDescrip, igdType);

	}

	/**
	 * Load a new IGDScheme from the symbol dictionaries.
	 * 
	 * @param ws
	 *            SBugs workspace
	 * @param dicID
	 *            dictionary number in ODM
	 * @param igdType
	 *            type to assign in SBugs
	 * @param schemeName
	 *            name to assign (we use ODM name, could replace)
	 * @return new IGDScheme
	 * @throws SQLException
	 * @throws SBException
	 */
	private IGDScheme loadScheme(SBdb ws, int dicID, int igdType, String schemeName) throws SQLException, SBException {
		Statement stmt = connection.createStatement();
		String sql = "SELECT symbol_id,description,youngest,oldest FROM symbols WHERE dic_id=" + dicID;
		// The scheme is added before its symbols are read, so an empty dictionary still yields an
		// empty, named scheme.
		IGDScheme sch = ws.addIGDScheme(igdType, schemeName, "");
		ResultSet rs = stmt.executeQuery(sql);

		while (rs.next()) {
			int symbolID = rs.getInt("symbol_id");
			String name = rs.getString("description");
			double u_age = rs.getDouble("youngest");
			double l_age = rs.getDouble("oldest");
			// The hierarchy implied by the scheme name becomes the default, and a hierarchy found
			// in the unit name overrides it.
			int hier = getHierFromName(schemeName, 1); // Try the scheme name first, with a default of 1
			hier = getHierFromName(name, hier);
			try {
				sch.addUnit(new IGDUnit.Builder(ws).age(true, new IGDAge(u_age)).age(false, new IGDAge(l_age)).hier(hier).name(name));
			} catch (InvalidFieldException ex) {
				System.out.println("Can't build IGDUnit: " + symbolID + ", name=" + name + " Exception: " + ex.toString());
				ex.printStackTrace();
			}
		}
		stmt.close();
		return sch;

	}
	/**
	 * Check the (IGD scheme or zone) name to see if it contains an explicit hierarchy. If
	 * yes, return that hierarchy - otherwise return the default hier passed in.
	 * 
	 * @param name
	 * @param hier
	 *            default hierarchy
	 * @return either the default hier, or an explicit hier from the name
	 */
	private int getHierFromName(String name, int hier) {
		// The first match wins, so the order of the checks matters. " sub zone" is tested before "
		// zone" so it yields 3 rather than 2. Each pattern needs a leading space, so a name that
		// begins with the word, such as "Formation X", keeps the default. " mb" also matches words
		// like " mbr".
		if (name.toLowerCase().contains(" fm")) {
			hier = 2;
		} else if (name.toLowerCase().contains(" formation")) {
			hier = 2;
		} else if (name.toLowerCase().contains(" gp")) {
			hier = 1;
		} else if (name.toLowerCase().contains(" group")) {
			hier = 1;
		} else if (name.toLowerCase().contains(" member")) {
			hier = 3;
		} else if (name.toLowerCase().contains(" mb")) {
			hier = 3;
		} else if (name.toLowerCase().contains(" bed")) {
			hier = 4;
		} else if (name.toLowerCase().contains(" bd")) {
			hier = 4;
		} else if (name.toLowerCase().contains(" sub zone")) {
			hier = 3;
		} else if (name.toLowerCase().contains(" zone")) {
			hier = 2;
		} else if (name.toLowerCase().contains(" sub-zone")) {
			hier = 3;
		} else if (name.toLowerCase().contains(" subzone")) {
			hier = 3;
		}
		return hier;
	}

	/**
	 * Get the sample type - CUT(CU), CORE(CO) or SWC - at this depth.
	 * 
	 * @param stmt
	 *            statement to use
	 * @param odmWellID
	 *            well to look up
	 * @param depth
	 *            (to give unique result)
	 * 
	 * @return the sample type - CU, SWC, CO (or the abbreviation as stored), or null if
	 *         nothing was found
	 * @throws SQLException
	 */
	private String getSampleType(Statement stmt, int odmWellID, double depth) throws SQLException {
		// Matches samples within ±0.001 of the depth to allow for stored rounding. For example,
		// depth 1500.0 matches top_depth 1499.999 to 1500.001. Only the first matching row is
		// used.
		String sql = "SELECT abr FROM samples WHERE well_id=" + odmWellID + " AND data_type=2020 AND top_depth>=" + (depth - 0.001) + " AND top_depth<="
				+ (depth + 0.001);
		ResultSet rs = stmt.executeQuery(sql);
		String type = null;
		if (rs.next()) {
			type = rs.getString("abr");
		}
		rs.close();
		if (type == null) {
			return null;
		}
		// Known abbreviations are normalised, case-insensitively. Any other value is returned as
		// stored, and null means no sample was found.
		if (type.equalsIgnoreCase("CUT")) {
			type = "CU";
		} else if (type.equalsIgnoreCase("SWC")) {
			type = "SWC";
		} else if (type.equalsIgnoreCase("CORE")) {
			type = "CO";
		}
		return type;
	}
}
