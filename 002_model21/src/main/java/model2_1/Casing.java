package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Class encapsulating a List of CasingPoints describing the casing strings in a wellbore. The List is sorted by depth
 * from top to bottom and diameters must not increase with depth; stored rows that break these rules are appended by
 * load. A wellbore with a single diameter has an empty Casing list.
 */
public class Casing extends Observable {

	/** Link to manager data model */
	private final SBdb sbdb;

	/** List containing all of the Casing points, sorted by depth */
	private final List<CasingPoint> casing = new ArrayList<>();

	/**
	 * The live list is returned, not a copy; callers that mutate it bypass the depth and diameter
	 * checks in add and the synchronization on the list.
	 */
	public List<CasingPoint> getList() {
		return casing;
	}

	public Casing(SBdb sbdb) {
		this.sbdb = sbdb;
	}

	/**
	 * Returns the number of casingPoints in this casing object.
	 * 
	 * @return int : the number of casingPoints in this casing object
	 */
	public int getSize() {
		return casing.size();
	}

	/** Clear list in preparation for reloading */
	void clear() {
		casing.clear();
	}

	public SBdb getDataModel() {
		return sbdb;
	}

	/**
	 * Gets the casing point at the given position in the depth sorted list.
	 * 
	 * @param row
	 *            the index of the casing point
	 * @return The casingPoint value
	 */
	public CasingPoint getCasingPoint(int row) {
		return casing.get(row);
	}

	/**
	 * Add a new casing point to the casing object at the position that keeps the list sorted by depth.
	 *
	 * @param casingPoint
	 *            the casing point to add
	 * @exception SBException
	 *                if the point's depth already exists or its diameter breaks the descending order
	 */
	public boolean add(CasingPoint casingPoint) throws SBException {
		synchronized (casing) {
			// checkOverlap returns -1 when this exact object is already in the list; List.add then
			// throws IndexOutOfBoundsException rather than skipping the duplicate.
			casing.add(checkOverlap(casingPoint), casingPoint);
		}
		// Observers are not notified here; callers must invoke notifyObservers after a batch of
		// adds.
		setChanged();
		return true;
	}

	/**
	 * Return the insertion point for the casing list that ensures the list stays sorted. Checks that no casing point in
	 * the list has the same depth as the casing point to be added and that the diameters stay in descending order.
	 * Returns -1 if the point is already in the list.
	 *
	 * @param casingPoint
	 *            the casing point to be inserted
	 * @return The insertion point to ensure the ordered list remains sorted.
	 */
	public int checkOverlap(CasingPoint casingPoint) throws SBException {
		// Counts the points above the new one, so it ends as the index that keeps depth order;
		// when every point is shallower it equals the list size and the point is appended.
		int insertPoint = 0;

		synchronized (casing) {
			Iterator it = casing.iterator();
			int lastDiamIndex = -1;

			int diamIndex = -1;
			try {
				// Diameters are compared by their position in the database's diameter list, not
				// numerically; an unknown diameter gives -1, and a lookup failure is only printed,
				// leaving -1.
				diamIndex = sbdb.getCasingDiameters().indexOf(casingPoint.getDiameter());
			} catch (SQLException ex) {
				ex.printStackTrace();
			}

			// Depths are compared in whole hundredths, rounded to the nearest: 12.341 and 12.344
			// both become 1234 and count as the same depth.
			int nzD = (int) Math.round(casingPoint.getDepth() * 100);
			while (it.hasNext()) {
				CasingPoint compareWith = (CasingPoint) it.next();

				try {
					lastDiamIndex = sbdb.getCasingDiameters().indexOf(compareWith.getDiameter());
				} catch (SQLException ex) {
					ex.printStackTrace();
				}

				// the casing point has already been inserted
				if (compareWith == casingPoint) {
					// Identity check, not equals: a distinct object with the same values falls
					// through to the depth test and is rejected there.
					return -1;
				}

				// Ensure that the new casing point does not overlap any existing point
				int cD = (int) Math.round(compareWith.getDepth() * 100);
				if (nzD == cD) {
					throw new SBException("Casing point depth already exists: " + casingPoint.toString());
				}

				// Has the insertion point overshot?
				if (nzD < cD) {
					// Check order of diameters.
					if (diamIndex > lastDiamIndex) {
						// Only the point directly below the insertion slot is checked; a diameter
						// larger than the point above is not rejected here.
						throw new SBException("Casing point not in descending diameter" + casingPoint);
					}

					// Found the insertion point:
					break;
				}

				insertPoint++;
			}
		}

		return insertPoint;
	}

	/**
	 * Load the casing points of a well from the database, replacing the current contents of the list.
	 *
	 * @exception SQLException
	 */
	public void load(int wellID) throws SQLException {
		synchronized (casing) {
			// Clearing happens before the query, so if the query fails the list stays empty rather
			// than keeping its old contents.
			casing.clear();
		}

		String sql = "SELECT depth, diam FROM " + sbdb.DBTableName("casing") + " WHERE well_id=" + wellID;
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) { // found a casing point!
				double depth = rs.getDouble("depth");
				String diam = rs.getString("diam");
				CasingPoint casingPoint = new CasingPoint(depth, diam);
				// Marked STORED because it came from the database; otherwise the next store would
				// rewrite every point of the well.
				casingPoint.status = CasingPoint.STORED;
				try {
					add(casingPoint);
				} catch (SBException e) {
					// A row that breaks the ordering rules is reported and appended out of order, so
					// the next store rewrites it rather than losing it.
					System.out.println("Error adding casing point: " + e.getMessage());
					synchronized (casing) {
						casing.add(casingPoint);
					}
				}
			}
		} finally {
			stmt.close();
		}

		setChanged();
	}

	/**
	 * Updates the casing points from the master data set into this SBugs wells observations
	 *
	 * @param wellID
	 *            the well id of the well for the observations
	 * @param wellCode
	 *            the well code to retrieve the casing master data
	 * @return false if the master data conflicts with the existing data, otherwise true
	 * @exception SQLException
	 * @exception SBException
	 * @exception SBPermissionException
	 */
	public boolean updateFromMaster(int wellID, String wellCode) throws SQLException, SBException, SBPermissionException {
		if (!sbdb.hasCasingMaster) {
			return true;
		}

		// Read the master casing points for the well
		Casing viewCasing = new Casing(sbdb);
		viewCasing.loadFromView(sbdb, wellCode);

		// Check the master points against the points loaded from the database
		List<CasingPoint> toAdd = new LinkedList<CasingPoint>();
		boolean conflict = false;
		// Master points are matched to stored points by diameter only; the first stored point with
		// the same diameter decides, and a depth difference beyond the tolerance is a conflict.
		for (CasingPoint viewC : viewCasing.casing) {
			boolean found = false;
			for (CasingPoint dbC : casing) {
				if (dbC.getDiameter().equalsIgnoreCase(viewC.getDiameter())) {
					// depth tolerance for matching a master point with a stored point
					if (Math.abs(dbC.getDepth() - viewC.getDepth()) < 0.002899999963119626) {
						found = true;
					} else {
						conflict = true;
					}
					break;
				}
			}

			// The first conflict stops the scan and nothing is imported, so a well is updated from
			// master all or nothing.
			if (conflict) {
				break;
			} else if (!found) {
				toAdd.add(viewC);
			}
		}

		// No conflict in casing data: so import the points just added
		if (!conflict) {
			Well well = sbdb.getWell(wellID);
			for (CasingPoint casingPoint : toAdd) {
				// Points are added through the Well rather than to this list directly, so whatever
				// Well does for a new point applies to each import.
				well.addCasingPoint(casingPoint.getDepth(), casingPoint.getDiameter());
			}
		}

		return !conflict;
	}

	/**
	 * Loads the casing data for the well from the master table into this object. The loaded points are marked
	 * NOTSTORED.
	 *
	 * @param db
	 *            database holding the master casing points
	 * @param wellCode
	 *            the well to get casing points from
	 * @exception SQLException
	 */
	public void loadFromView(SBdb db, String wellCode) throws SQLException {
		synchronized (casing) {
			casing.clear();
		}

		String sql = "SELECT depth, diam FROM " + db.DBTableName("CASING_MASTER") + " WHERE well_code=" + SB.DBString(wellCode);
		Statement stmt = db.getDatabase().createStatement();

		try {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));

			while (rs.next()) { // found a casing point!
				double depth = rs.getDouble("depth");
				String diam = rs.getString("diam");
				CasingPoint casingPoint = new CasingPoint(depth, diam);
				try {
					add(casingPoint);
				} catch (SBException e) {
					System.out.println("Error adding casing point: " + e.getMessage());
				}
			}
		} finally {
			stmt.close();
		}

		setChanged();
	}

	/**
	 * Delete all casing points at the specified well from the database.
	 *
	 * @param wellID
	 *            the well id of the observations to delete
	 * @exception SQLException
	 */
	public void deleteAll(int wellID) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName("casing") + " WHERE well_id=" + wellID;
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally {
			stmt.close();
		}
	}

	/**
	 * Deletes casing points from the observations database specified by the casingPoints collection.
	 *
	 * @param wellID
	 *            the well id from which the casing points must be belong
	 * @param points
	 *            the casing points to delete
	 * @exception SQLException
	 * @exception SBException
	 */
	public void delete(int wellID, Collection<CasingPoint> points) throws SQLException, SBException {
		synchronized (casing) {
			if (sbdb != null && sbdb.isConnected()) {
				// Prepare a statement to delete casing points from the database
				String sql = "DELETE FROM " + sbdb.DBTableName("casing") + " WHERE well_id=" + wellID;

				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					// Delete each casing point from the database
					for (CasingPoint p : points) {
						// Every point is checked to be in this list before its row is deleted, but
						// rows for earlier points in the collection are already gone when the
						// exception is thrown.
						if (!casing.contains(p)) {
							throw new IllegalArgumentException("Attempt to delete casing point from wrong well");
						}
						// Rows are matched by depth within 0.01 either side, so any stored row
						// within that window is removed, not only the exact depth.
						int nRows = stmt.executeUpdate(	sbdb.modQuery(sql + " AND depth > " + (p.getDepth() - 0.01) + " AND depth < "
								+ (p.getDepth() + 0.01)));
						if (nRows < 1) {
							throw new SBException("Failed to delete casing point at depth: " + p.getDepth());
						}
					}
				}
			}

			// Remove the points from the list
			casing.removeAll(points);
		}

		setChanged();
	}

	/**
	 * Accessor to set the fill color of the casings
	 *
	 * @param status
	 *            Color of the casings
	 */
	void setIntervalStatus(Color status) {
		synchronized (casing) {
			Iterator it = casing.iterator();
			while (it.hasNext()) {
				((CasingPoint) it.next()).status = status;
			}
		}
	}

	/**
	 * Save the current casing data to the database. If any casing point has not been stored, all casing points of the
	 * well are deleted from the database and stored again.
	 *
	 * @param wellID
	 *            the well id of the owner of the casing points
	 * @exception SQLException
	 */
	public void store(int wellID) throws SQLException {
		synchronized (casing) {
			// see if there are any modified casing points
			Iterator it = casing.iterator();
			boolean refresh = false;
			while (it.hasNext()) {
				// A single unsaved point triggers a rewrite of the whole well.
				if (((CasingPoint) it.next()).status == CasingPoint.NOTSTORED) {
					refresh = true;
					break;
				}
			}

			if (!refresh) {
				return;
			}

			// Modifications have been made so just refresh the casing for this wellbore
			deleteAll(wellID);
			it = casing.iterator();
			while (it.hasNext()) {
				CasingPoint point = (CasingPoint) it.next();
				// Forced to NOTSTORED because CasingPoint.store only writes points with that
				// status; already stored points would otherwise be lost after deleteAll.
				point.status = CasingPoint.NOTSTORED;
				point.store(sbdb, wellID);
			}
		}
	}

	/**
	 * Write the casing points of this casing object in dex format.
	 *
	 * @param out
	 *            the output to write to
	 * @param eol
	 *            the line separator
	 * @param units
	 *            The unit for displaying depth on the application form
	 * @exception IOException
	 */
	void writeDEX(FileWriter out, String eol, char units) throws IOException {
		synchronized (casing) {
			Iterator it = casing.iterator();

			while (it.hasNext()) {
				((CasingPoint) it.next()).writeDEX(out, eol, units);
			}
		}
	}

	/**
	 * Write XML content for the casing points in this Casings object
	 *
	 * @param out
	 *            the output to write to
	 * @param ind
	 *            the number of indentation spaces
	 * @param units
	 *            The unit for displaying depth on the application form
	 * @exception IOException
	 */
	void writeXML(BufferedWriter out, int ind, char units) throws IOException {
		synchronized (casing) {
			Iterator it = casing.iterator();

			while (it.hasNext()) {
				((CasingPoint) it.next()).writeXML(out, ind, units);
			}
		}
	}
}
