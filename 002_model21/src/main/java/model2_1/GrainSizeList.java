package model2_1;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import util.SB;
import util.SBException;

/**
 * List of grain sizes kept in ascending depth order by add(); isDirty marks changes not yet
 * written by store().
 */
public class GrainSizeList extends ArrayList<GrainSizeDepth> {
	boolean isDirty = false;
	boolean isLoaded = false;// Whether we have loaded this list from the database

	/**
	 * Create a GrainSizeList from another
	 * 
	 * @param grainSize
	 * @throws SBException
	 */
	public GrainSizeList(GrainSizeList grainSize) throws SBException {
		// Each element is copied, so the new list shares no GrainSizeDepth objects with the
		// source.
		for (GrainSizeDepth d : grainSize)
			add(new GrainSizeDepth(d.getDepth(), d.getGrainSize()));
	}

	public GrainSizeList() {
		super();
	}

	public void setDirty() {
		isDirty = true;
	}

	/**
	 * Add a grain size to this list keyed by its depth
	 * 
	 * @param grainSize the grain size depth to add
	 */
	@Override
	public boolean add(GrainSizeDepth grainSize) {
		Iterator<GrainSizeDepth> it = this.iterator();
		int insertPoint = 0;
		// Depths are compared at two decimal places, truncated toward zero: 1.234 and 1.239 both
		// become 123 and count as the same depth.
		int nzD = (int) (grainSize.depth * 100d);
		boolean ignore = false;
		while (it.hasNext()) {
			GrainSizeDepth compareWith = it.next();// Element we're comparing
			// Adding the same object twice is rejected by identity before any depth test.
			if (compareWith == grainSize)
				return false;
			int cD = (int) (compareWith.depth * 100d);// truncated depth
			// A matching truncated depth drops the new element, yet the method still returns true
			// and leaves isDirty unchanged.
			if (nzD == cD)
				ignore = true;
			// Insertion goes before the first deeper element, so equal depths never reach here and
			// order stays ascending.
			if (nzD < cD)
				break;
			else
				insertPoint++;
		}
		if (!ignore) {
			super.add(insertPoint, grainSize);
			isDirty = true;
		}
		return true;
	}

	/**
	 * Load all grain sizes for a well.
	 * 
	 * @param sbdb
	 * @param wellID
	 * @throws SQLException
	 */
	public void load(SBdb sbdb, int wellID) throws SQLException {
		// Loads at most once until clear() resets isLoaded; a disconnected database still marks
		// the list loaded but leaves it unchanged.
		if (!isLoaded && sbdb.isConnected()) {
			this.clear();
			final String sql = "SELECT depth, grain_size FROM " + sbdb.DBTableName("sbgs") + "  WHERE well_id=" + wellID;
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					double depth = rs.getDouble("depth");
					float grainSize = rs.getFloat("grain_size");
					GrainSizeDepth GrainSize = new GrainSizeDepth(depth, grainSize);
					this.add(GrainSize);
				}
			}
			// Rows added while loading set isDirty, so it is reset after the loop.
			isDirty = false;
		}
		isLoaded = true;
	}

	public void deleteAll(SBdb sbdb, int wellID) throws SQLException {
		// Delete every grain size stored for the well
		final String sql = "DELETE FROM " + sbdb.DBTableName("sbgs") + " WHERE well_id=" + wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	@Override
	public void clear() {
		// Clearing also forgets the loaded state, so the next load() reads the database again.
		isDirty = false;
		isLoaded = false;
		super.clear();
	}

	/**
	 * Save this list to the given database
	 * 
	 * @param SB     the database connection to save to
	 * @param wellID ID of well to save under
	 * @throws SQLException
	 */
	public void store(SBdb SB, int wellID) throws SQLException {
		// Stored rows are replaced wholesale: all rows for the well are deleted, then every
		// element is inserted again.
		if (isDirty) {
			Iterator it = this.iterator();
			deleteAll(SB, wellID);
			// Set up store statement
			it = this.iterator();
			final String sql = "INSERT INTO " + SB.DBTableName("sbgs") + "(well_id,depth,grain_size) VALUES (?,?,?)";
			PreparedStatement stmt = SB.getDatabase().prepareStatement(SB.modQuery(sql));
			while (it.hasNext()) {
				GrainSizeDepth grainSize = (GrainSizeDepth) it.next();
				// Entries at depth zero are skipped and so never reach the database.
				if (Math.abs(grainSize.depth) > 0) {
					stmt.setInt(1, wellID);
					stmt.setDouble(2, grainSize.depth);
					stmt.setFloat(3, grainSize.grainSize);
					stmt.executeUpdate();
				}
			}
			stmt.close();
			isDirty = false;
			isLoaded = true;
		}
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException {
		// An empty list writes no section, not even the header.
		if (this.size() > 0) {
			Iterator it;
			GrainSizeDepth GrainSize;
			it = this.iterator();
			out.write("[GrainSize]" + eol);
			while (it.hasNext()) {
				GrainSize = (GrainSizeDepth) it.next();
				out.write("Depth/GrainSize = " + SB.getDepthString(GrainSize.depth, units, 2).trim() + " : "
						+ SB.floatString(GrainSize.grainSize, 4) + eol);
			}
			out.write(eol);
		}
	}
}
