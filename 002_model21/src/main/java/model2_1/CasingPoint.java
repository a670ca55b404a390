package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Class representing a single point in a casing string. A casing string is a list of points, each having a depth and a
 * diameter. Successive casing points should have depths greater than the depth of the casing point above them. Diameters
 * should decrease in value with depth.
 *
 */
public class CasingPoint implements SbugsStatus, SortEntry {
	/**
	 * Link to the corresponding casing point in the database, used to access its status.
	 */
	CasingPoint link = null;

	private double depth;

	private String diameter = "";

	private Audit audit = new Audit();

	/**
	 * The status of the CasingPoint, indicating whether it is stored in the database.
	 */
	Color status = SbugsStatus.UNKNOWN;

	/**
	 * Construct a new CasingPoint having depth and diameter values. The point is assigned a NOTSTORED status: i.e., the
	 * point is not yet stored in the database.
	 *
	 * @param depth
	 * @param diameter
	 */
	public CasingPoint(double depth, String diameter) {
		this.depth = depth;
		setDiameter(diameter);
		status = NOTSTORED;
	}

	/**
	 * Creates a copy of the rhs CasingPoint.
	 *
	 * @param rhs
	 */
	public CasingPoint(CasingPoint rhs) {
		copy(rhs);
	}

	/**
	 * Make a copy of a casing point obtained from the WS database and store it in the current database
	 *
	 * @param sbdb
	 *            the database to store the point to
	 * @param wsDB
	 *            the database to load audit data from
	 * @param wellID
	 *            the well id of the well to which this point belongs
	 * @param ws
	 *            the casing point to store
	 * @throws java.sql.SQLException
	 *             when connection to the database fails
	 * @throws util.SBException
	 */
	CasingPoint(SBdb sbdb, SBdb wsDB, int wellID, CasingPoint ws) throws SQLException, SBException {
		copy(ws); // depth and diam

		this.audit = new Audit(sbdb, wsDB, ws.audit);

		status = ws.status;
		store(sbdb, wellID);

		// The source point keeps a link to this copy so its getDbStatus reports the status of the
		// stored record.
		ws.link = this;
	}

	/**
	 * @see util.SortEntry
	 */
	@Override
	public String getSortEntry() {
		// Depth in whole hundredths, left-padded to 7 characters so string order matches numeric
		// order up to 9999999 (99999.99 depth units); negative or larger depths break that
		// ordering.
		String entry = "" + (int) (depth * 100);
		while (entry.length() < 7) {
			entry = " " + entry;
		}
		return entry;
	}

	/**
	 * Constructs a CasingPoint from a section of a well data file in dex format. The section holds the depth and the
	 * diameter of the casing point.
	 *
	 * @param section
	 *            the dex section containing the diameter & depth fields
	 * @throws SBException
	 */
	CasingPoint(DEXFile.DEXsection section) throws SBException {
		for (int i = 0; i < section.label.size(); i++) {
			// The label is upper-cased and then compared ignoring case, so any casing of Diameter
			// or Depth is accepted; the last occurrence of a label wins.
			String label = ((String) section.label.get(i)).toUpperCase();
			String value = (String) section.value.get(i);
			if (label.equalsIgnoreCase("Diameter")) {
				setDiameter(value);
			} else if (label.equalsIgnoreCase("Depth")) {
				depth = DepthUtils.parseDepthString(value);
			}
		}
	}

	/**
	 * Constructs a CasingPoint and stores it in the database.
	 *
	 * @param v2sbdb
	 *            the database connection for the current well
	 * @param wellID
	 *            the well id of the well to which this point belongs
	 * @param depth
	 *            the depth of the new point
	 * @param diameter
	 *            the diameter of the new point
	 * @throws SQLException
	 *             when connection to the database fails
	 */
	public CasingPoint(SBdb v2sbdb, int wellID, double depth, String diameter) throws SQLException {
		this.depth = depth;
		setDiameter(diameter);
		status = NOTSTORED;
		// Creator and modifier come from the current user and share one timestamp.
		audit.created = audit.modified = new Date();
		audit.creator = audit.modifier = v2sbdb.getUser().getUsrID();
		// The constructor writes to the database immediately; the object only exists if the insert
		// succeeded.
		store(v2sbdb, wellID);
	}

	/**
	 * Copies depth and diameter from another casing point.
	 *
	 * @param rhs
	 *            the object to make a copy of
	 */
	public void copy(CasingPoint rhs) {
		depth = rhs.depth;
		// Status, audit and link are not copied; the copy keeps the status set by its own
		// constructor (UNKNOWN when only copy runs).
		diameter = rhs.diameter;
	}

	/**
	 * @return The depth of the casing point below the well datum.
	 */
	public double getDepth() {
		return depth;
	}

	/**
	 * @return The diameter of the casing string above the casing point.
	 */
	public String getDiameter() {
		return diameter;
	}

	/**
	 * @return A string rendering of the casing point.
	 */
	@Override
	public String toString() {
		if (diameter.endsWith("in") || diameter.endsWith("\"")) {
			return diameter;
		}
		return diameter + "in";
	}

	public String statusString() {
		return this.toString();
	}

	/**
	 * @return The color of the database record that this Casing object is linked to. If the casingPoint does not have a
	 *         link to a database record this function returns null
	 */
	public Color getDbStatus() {
		return link != null ? link.getStatus() : null;
	}

	public String dbStatusString() {
		return link != null ? link.statusString() : null;
	}

	/**
	 * @return The current status of this point
	 */
	public Color getStatus() {
		return status;
	}

	/**
	 * Store the casing point in the database if it has the NOTSTORED status.
	 *
	 * @param sbdb
	 *            the database to store the point to
	 * @param wellID
	 *            the well id of the well to which this point belongs
	 * @throws SQLException
	 */
	public void store(SBdb sbdb, int wellID) throws SQLException {
		if (status == NOTSTORED) {
			String diamString = diameter;
			// setDiameter already removes these suffixes; this covers diameters that arrive
			// through copy from another point.
			if (diamString.endsWith("in")) {
				diamString = diamString.substring(0, diamString.length() - 2);
			}
			if (diamString.endsWith("\"")) {
				diamString = diamString.substring(0, diamString.length() - 1);
			}
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				String sql = "INSERT INTO " + sbdb.DBTableName("CASING") + " (well_id,depth,diam,"
						+ Audit.sqlFieldString() + ") VALUES (" + wellID + "," + depth + "," + SB.DBString(diamString)
						+ "," + audit.sqlInsert(sbdb, stmt) + ")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			// Set only after the insert succeeds, so a failed insert leaves the point NOTSTORED
			// and it is retried by the next store.
			status = STORED;
		}
	}

	/**
	 * Deletes the CasingPoint from the database.
	 *
	 * @param sbdb
	 *            the database to delete the point from
	 * @param wellID
	 *            the well id of the well to which this point belongs
	 * @throws SQLException
	 */
	public void delete(SBdb sbdb, int wellID) throws SQLException {
		// Same plus or minus 0.01 depth window as Casing.delete; other rows inside that window are
		// deleted as well.
		String sql = "DELETE FROM " + sbdb.DBTableName("CASING") + " WHERE well_id=" + wellID + " AND depth > "
				+ (depth - 0.01) + " AND depth < " + (depth + 0.01);
		Statement stmt = sbdb.getDatabase().createStatement();
		stmt.executeUpdate(sbdb.modQuery(sql));
		status = NOTSTORED;
		stmt.close();
	}

	/**
	 * Update the status of the casing point by comparing it to the casing points in a stored set of casing points. If
	 * the point does not match the depth of a point in oldData then the status of the point is set to NOTSTORED. If a
	 * point in oldData has the same depth it is given a status of STORED, or CONFLICT if the diameters differ.
	 *
	 * @param oldData
	 *            the stored casing points to compare with
	 */
	public void updateStatus(Casing oldData) {
		// Same hundredths truncation as Casing.checkOverlap, so matching depths agree between the
		// two checks.
		int nzD = (int) (depth * 100);

		status = NOTSTORED;
		for (int i = 0; i < oldData.getSize(); i++) {
			CasingPoint casingPoint = oldData.getCasingPoint(i);
			if (casingPoint == this) {
				continue;
			}
			// Does the old value have the same depth as this value?
			int cD = (int) (casingPoint.depth * 100);
			if (cD != nzD) {
				continue;
			}

			// A same-depth point marks this one STORED; a later same-depth point with a different
			// diameter can still raise it to CONFLICT.
			status = STORED;

			if (!diameter.equalsIgnoreCase(casingPoint.diameter)) {
				status = CONFLICT;
				break;
			}
		}
	}

	/**
	 * Cleans a diameter string for storage in the database including removing "in" & "" and the string is stored in
	 * lower case.
	 *
	 * @param diam
	 *            the diameter in any format to set
	 */
	private void setDiameter(String diam) {
		// A null diameter leaves the previous value, "" for a new point.
		if (diam != null) {
			// Lower-casing before the suffix test means "IN" and "In" are removed too; only one
			// suffix is removed, so 9.625in" keeps its "in".
			diam = diam.trim().toLowerCase();

			if (diam.endsWith("in")) { // remove any units from the string
				diameter = diam.substring(0, diam.length() - 2);
			} else if (diam.endsWith("\"")) {
				diameter = diam.substring(0, diam.length() - 1);
			} else {
				diameter = diam;
			}
		}
	}

	/**
	 * Write this CasingPoint to a FileWriter in dex format. Prints a line separator defined by the argument
	 * <i>eol</i>.
	 *
	 * @param out
	 *            the output stream to write to
	 * @param eol
	 *            the line separator
	 * @param units
	 *            The unit for displaying depth on the application form
	 * @exception IOException
	 */
	void writeDEX(FileWriter out, String eol, char units) throws IOException {
		out.write("[CASING " + SB.getDepthString(depth, units, 2).trim() + "]" + eol);
		out.write("Depth = " + SB.getDepthString(depth, units, 2) + eol);
		out.write("Diameter = " + diameter);
		// Stored diameters have no units, so "in" is appended for display; a diameter containing
		// "in" anywhere gets none.
		if ((diameter.indexOf("in") < 0) && (diameter.indexOf("\"") < 0)) {
			out.write("in");
		}
		out.write(eol + eol); // end point section
	}

	/**
	 * Write this CasingPoint to a BufferedWriter in XML format.
	 *
	 * @param out
	 *            the output stream to write to
	 * @param indent
	 *            the number of indentation spaces
	 * @param units
	 *            The unit for displaying depth on the application form
	 * @exception IOException
	 */
	void writeXML(BufferedWriter out, int indent, char units) throws IOException {
		String ind = new String();
		while (ind.length() < indent) {
			ind += " ";
		}
		out.write("<CasingPoint Depth=\"" + SB.getDepthString(depth, units, 2).trim() + "\">\n");
		// The opening tag always carries the depth; the Depth element is written only when the
		// depth string is non-empty.
		if (SB.getDepthString(depth, units, 2) != null && SB.getDepthString(depth, units, 2).length() > 0) {
			out.write(ind + "<Depth>" + SB.getDepthString(depth, units, 2) + "</Depth>\n");
		}
		if (diameter != null && diameter.length() > 0) {
			out.write(ind + "<Diameter>" + diameter);
			if ((diameter.indexOf("in") < 0) && (diameter.indexOf("\"") < 0)) {
				out.write("in");
			}
			out.write("</Diameter>\n");
		}
		out.write("</CasingPoint>\n");
	}

	/**
	 * Read a casing point from an XML data file.
	 *
	 * @param xml
	 *            the XML element node for the casing
	 */
	CasingPoint(SBdb db, Element xml) throws SBException {
		String strg;
		if ((strg = xml.getChildTextNormalize("Diameter")) != null) {
			setDiameter(strg);
		}
		if ((strg = xml.getChildTextNormalize("Depth")) != null) {
			depth = DepthUtils.parseDepthString(strg);
		}
	}

	// Two casing points are equivalent when their sort entries match.
	@Override
	public boolean isFuncEquivalent(SortEntry e) {
		// Equivalence uses the same hundredths-of-depth key as sorting, so diameters are ignored.
		if (this.getSortEntry().compareTo(e.getSortEntry()) == 0) {
			return true;
		}
		return false;
	}
}
