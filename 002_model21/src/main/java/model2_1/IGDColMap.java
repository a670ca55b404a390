package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import util.SB;
import util.SBException;

/**
 * Holds a map of different column numbers for a well with the corresponding hierarchy level.<br>
 * <ul><li>The first column entry has hierarchy 1 to maxEntry[0]</li>
 * <li>The second column has hierarchy maxEntry[0] + 1 to maxEntry[1]</li>
 * <li>The nth column has hierarchy maxEntry[n-2] + 1 to maxEntry[n-1],</li>
 * <li>Where maxEntry is the maximum hierarchy level that can apply to the column.</li>
 * </ul></br>
 * An example classification as follows:
 * <ul><li>col 1, title "Area", maxEntry=3</li>
 * <li>col 2, title "Formation", maxEntry=5</li>
 * <li>col 3, title "Marker Bed", maxEntry (max, 9) = 9</li>
 * <li>Area has hier from 1 to 3</li>
 * <li>Formation has hier level from 4 to 5</li>
 * <li>Marker Bed has hier level from 6 to 9</li>
 * </ul></br>
 * Note the maxEntry column must be in ascending order eg maxEntry=3,7,9 rather than maxEntry=3,5,4<br>.
 * The class must be stored to allow loading back in at a later date.
 */
public class IGDColMap {
	/**
	 * One display column; maxHier is the deepest hierarchy level shown in that column.
	 */
	private static class IGDColMapEntry {
		private int column, maxHier;
		private String title;

		private IGDColMapEntry (int column, String title, int maxHier) {
			this.column=column;
			this.title=title;
			this.maxHier=maxHier;
		}
		
		private IGDColMapEntry(IGDColMapEntry rhs) {
			this.column=rhs.column;
			this.title=rhs.title;
			this.maxHier=rhs.maxHier;
		}
	}
	
	private final List<IGDColMapEntry> entries=new LinkedList<>();
	private final int igdType;
	
	/**
	 * Create a new column map for displaying a particular IGD type.
	 * @param igdType the type of IGD scheme being displayed
	 */
	IGDColMap(SBdb db, int wellID, int interpID, int igdType)
			throws SQLException  {
		this.igdType=igdType;
		loadEntries(db, wellID, interpID);
	}

	/**
	 * Create a copy of another
	 * @param rhs another entry to copy
	 */
	public IGDColMap(IGDColMap rhs) {
		this.igdType=rhs.igdType;
		for(IGDColMapEntry entry : rhs.entries) {
			entries.add(new IGDColMapEntry(entry));
		}
	}
	
	/**
	 * Get the maximum number of columns (therefore the maximum max hierarchy level).
	 * @return the max number of columns
	 */
	private int getnCols() {
		return IGDIntervalZone.getNHier(igdType, true);
	}
	
	/**
	 * Set the title for a particular column.
	 * Note there is no checking for duplicates
	 * @param selection column number
	 * @param columnTitle new title
	 */
	public void setTitle(int selection, String columnTitle) {
		// Column numbers are 1-based, so they map to list index selection-1.
		entries.get(selection-1).title=columnTitle;
	}
	
	/**
	 * Check the column map for internal consistency and no duplicates
	 * @return true if internal consistency is ok
	 */
	public boolean check() {
		for(IGDColMapEntry entry : entries) {
			for(IGDColMapEntry comp : entries) {
				if(entry == comp)
					continue;
				// Any two entries sharing a title (ignoring case), a column or a maxHier make the
				// map inconsistent.
				if(entry.title.equalsIgnoreCase(comp.title))
					return false;
				if(entry.column == comp.column)
					return false;
				if(entry.maxHier == comp.maxHier)
					return false;
			}
		}

		return true;
	}

	public void setHier(int index, int minHier, int maxHier) {
		IGDColMapEntry entry = entries.get(index-1);
		entry.maxHier=maxHier;
		// Adjust previous entry's maximum
		if(index > 1 && minHier > 1)
			entries.get(index-2).maxHier=minHier-1;
		else
			assert minHier==1;

		// Adjust any earlier entries that have a maximum at or above their successor's
		if(index > 1) {
			// Walks back toward the first column so each entry's maximum stays strictly below the
			// next one.
			for(int decIndex=index-1; decIndex>0; decIndex--) {
				IGDColMapEntry decEntry= entries.get(decIndex-1);
				if(decEntry.maxHier >= entries.get(decIndex).maxHier) {
					decEntry.maxHier=entries.get(decIndex).maxHier-1;
					System.out.println("Decrementing: "+decEntry.title+" to maxHier="+decEntry.maxHier);
				}
			}
		}
		// Adjust any later entries that have a maximum at or below their predecessor's
		for(int incIndex=index+1; incIndex<= entries.size(); incIndex++) {
			IGDColMapEntry incEntry = entries.get(incIndex-1);
			if(incEntry.maxHier <= entries.get(incIndex-2).maxHier) {
				incEntry.maxHier=entries.get(incIndex-2).maxHier+1;
				System.out.println("Incrementing: "+incEntry.title+" to maxHier="+incEntry.maxHier);
			}
		}

		// The very largest entry can expand to the maximum possible expansion level
		entries.get(entries.size()-1).maxHier = getnCols();
	}

	/**
	 * Delete a given entry in the colMap, by column index.
	 * @param selection the column in the colMap to delete
	 */
	public void deleteColumn(int selection) {
		// Adjust previous entry's maximum
		if(selection == entries.size())
			entries.get(selection-2).maxHier=entries.get(selection-1).maxHier;
		// Renumber the columns after this one down by 1
		for(int index=selection; index<entries.size(); index++)
			entries.get(index).column=index;
		// Remove this entry
		entries.remove(selection-1);
	}

	/**
	 * Insert an entry into the column map at a given location.
	 * Fixes all subsequent location columns and levels automatically by moving them up as required.
	 * @param maxHier maximum initial level of this column
	 * @param index the column to insert this new unit into ie the new column takes this position.
	 * 	All subsequent columns move RIGHT.
	 * @param title title of the new column
	 * @throws SBException if the index is higher than the number of entries, or there is no room for a new entry.
	 */
	public void insertEntry(int maxHier, int index, String title) throws SBException {
		if(index > entries.size())
			throw new SBException("Cannot insert into colmap: "+index+","+entries.size());
		// Each column needs at least one level, so with as many entries as the last maximum there
		// is no spare level.
		if(entries.size() == entries.get(entries.size()-1).maxHier)
			throw new SBException("Not enough space for new entry in colmap");
		if(index == 1 && entries.get(0).maxHier == 1)
			throw new SBException("Can't insert entry - existing entry hierarchy needs increasing.");
		// Starts at level 1 and is pushed up by the conflict loop below until it exceeds its
		// predecessor.
		IGDColMapEntry newEntry = new IGDColMapEntry(index, title, 1);
		// Insert the new entry
		entries.add(index-1, newEntry);
		// Re-align the columns to 1 to entries.size()
		int column=1;
		for(Iterator<IGDColMapEntry> it = entries.iterator(); it.hasNext(); ) {
			IGDColMapEntry entry = it.next();
			entry.column=column++;
		}

		// Write back the correct hierarchy for all entries which are <= previous.
		boolean conflict = true;
		// Repeats until one full pass finds every maximum strictly greater than the one before.
		while(conflict) {
			int lastMax = 0;
			for(IGDColMapEntry entry : entries) {
				if(entry.maxHier > lastMax)
					lastMax = entry.maxHier;
				else if(entry.maxHier <= lastMax) {
					entry.maxHier = ++lastMax;
					conflict=true;
					break;
				}
				conflict = false;
			}
		}
		// The contiguity pass repeats the fix above; the later cap may then shrink the last entry
		// again.
		checkLevelsContiguous();
		checkMaxLevels();
	}
	
	/**
	 * Checks the levels going from the top to the bottom and if any are decreasing
	 * or constant, increments the size of the entries of this index and up
	 */
	private void checkLevelsContiguous() {
		boolean conflict = true;
		while(conflict) {
			int lastMax = 0;
			for(IGDColMapEntry entry : entries) {
				if(entry.maxHier > lastMax)
					lastMax = entry.maxHier;
				else if(entry.maxHier <= lastMax) {
					entry.maxHier = ++lastMax;// Make it larger than the last
					conflict=true;
					break;
				}
				conflict = false;
			}
		}
	}

	/**
	 * If the last column's maximum level exceeds the number of columns, shrinks it by one
	 * and shrinks earlier columns that are not below their neighbour's maximum.
	 */
	private void checkMaxLevels() {
		final IGDColMapEntry lastEntry = entries.get(entries.size()-1);
		// Caps the last maximum to the hierarchy level count, shrinking it by one level per call at most.
		if(lastEntry.maxHier > getnCols()) {
			lastEntry.maxHier--;
			// Shrink the other entries so they're less than the next higher
			for(int i=lastEntry.column-2; i>=0; i--) {
				if(entries.get(i).maxHier >= entries.get(i+1).maxHier)
					entries.get(i).maxHier--;
			}
		}
	}
	
	/**
	 * Adds an entry to the cols, and adjusts/checks levels to be contiguous and increasing.
	 * @param maxHier ignored as the first argument
	 * @param columnTitle title of column to add
	 */
	public void addEntry(int maxHier, String columnTitle) {
		// The maxHier argument is not used; the new column first copies the last maximum, then is
		// bumped above it.
		IGDColMapEntry newEntry = new IGDColMapEntry(entries.size()+1, columnTitle, entries.get(entries.size()-1).maxHier);
		entries.add(newEntry);
		// Contiguity runs before capping, as in insertEntry, so the new entry ends one level above
		// its predecessor and the cap then keeps the last maximum within the hierarchy levels.
		checkLevelsContiguous();
		checkMaxLevels();
}
	
	
	/**
	 * Get the number of columns in this map.
	 * @return the number of columns in this map
	 * @throws SBException if the entries are not loaded
	 */
	public int getSize() throws SBException {
		// entries is final and initialised, so this check never fires.
		if(entries == null)
			throw new SBException("Attempt to get size from ColMap when not loaded");
		return entries.size();
	}
	
	/**
	 * Get the title of a given column index.
	 * NOTE: indices start at 1 rather than 0
	 * @param column
	 * @return the title of column
	 * @throws SBException
	 */
	public String getColTitle(int column) throws SBException {
		if(entries == null)
			throw new SBException("Attempt to get title from ColMap when not loaded");
		return entries.get(column-1).title;
	}
	
	public int getMaxhier(int column) throws SBException {
		if(entries == null)
			throw new SBException("Attempt to get hier from ColMap when not loaded");
		return entries.get(column-1).maxHier;
	}

	/**
	 * Return the minimum hierarchy level for this column
	 * @param column the column to get the minimum hierarchy level for
	 * @return the minimum hierarchy level for the given column
	 * @throws SBException if the column map is not loaded
	 */
	public int getMinhier(int column) throws SBException {
		if(entries == null)
			throw new SBException("Attempt to get hier from ColMap when not loaded");
		// A column starts one level after the previous column's maximum; the first always starts
		// at 1.
		if(column > 1)
			return 1+entries.get(column-2).maxHier;
		else
			return 1;
	}
	
	/**
	 * Get the column corresponding to the given hierarchy
	 * @param hier the hierarchy level
	 * @return the column corresponding to the given hier
	 */
	public int getColumn(int hier) {
		for(IGDColMapEntry entry : entries) {
			// Entries are in ascending maxHier order, so the first entry whose maximum is at or
			// above hier owns it.
			if(hier > entry.maxHier)
				continue;
			else 
				return entry.column;
		}
		throw new IllegalArgumentException("No entry in colmap");
	}
	
	/**
	 * Store the column map for the well.
	 * @param db database to store under
	 * @param wellID ID of well to store under
	 * @param interpID ID of interpretation for this column map
	 * @param igdType IGD type to store under (see {@link IGDRecGlobals} for types)
	 * @throws SBException if a fatal error occurs
	 * @throws SQLException database error
	 */
	void store(SBdb db, int wellID, int interpID, int igdType) throws SBException, SQLException {
		if(entries == null)
			throw new SBException("Attempt to store column map with null entries");
		if(db == null || !db.isConnected())
			throw new SBException("Attempt to store column map with null or disconnected database");
		try(Statement stmt =db.getDatabase().createStatement();) {
			// Rows for this well, interpretation and type are replaced, not merged.
			String sql = "DELETE FROM "+db.DBTableName("IGD_COLMAP")+" WHERE well_id="+wellID
					+" AND interp_id="+interpID
					+" AND igd_type="+igdType;
			stmt.executeUpdate(db.modQuery(sql));
			for(IGDColMapEntry entry : entries) {
				sql="INSERT INTO "+db.DBTableName("IGD_COLMAP")
				+" (well_id, interp_id, igd_type, col, title, maxhier) VALUES ("
					+wellID+","+interpID+","+igdType
				+","+entry.column
				+","+SB.DBString(entry.title)
				+","+entry.maxHier
				+")";
				stmt.executeUpdate(db.modQuery(sql));
			}
		}		
	}

	private void loadEntries(SBdb db, int wellID, int interpID) throws SQLException {
		// Defaults below are used only when nothing is stored or the database is unavailable.
		entries.clear();
		// Try and load from an existing source
		if(db != null && db.isConnected()) {
			String sql="SELECT col, title, maxhier FROM "+db.DBTableName("IGD_COLMAP")+" WHERE"
					+" well_id="+wellID
					+" AND interp_id="+interpID
					+" AND igd_type="+igdType
					+" ORDER BY COL";
			try(Statement stmt =db.getDatabase().createStatement();) {
				ResultSet rs =stmt.executeQuery(db.modQuery(sql));
				while(rs.next()) {
					int column = rs.getInt("col");
					String title = rs.getString("title");
					int maxHier = rs.getInt("maxhier");
					entries.add(new IGDColMapEntry(column, title, maxHier));
				}
			}
		}
		if(entries.isEmpty()) {
			// Set up default levels for the different systems
			switch(igdType) {
			// Type 3 puts levels 1 to 6 in the first column and 7 to 8 in the second.
			case 3:
				entries.add(new IGDColMapEntry(1, "Period/Epoch", 6));
				entries.add(new IGDColMapEntry(2, "Age", 8));
				break;
				default:
					// Other types get one column for each hierarchy level, titled with that
					// level's name.
					for(int hier=1; hier<=IGDIntervalZone.getNHier(igdType, true); hier++)
						entries.add(new IGDColMapEntry(hier, IGDIntervalZone.getHierName(igdType, hier), hier));
					break;
			}
		}
	}

	@Override
	public String toString() {
		String s = "IGDColMap type:"+igdType;
		if(entries != null) {
			s+="[";
			for(int i=0; i<entries.size(); i++) {
				if(i>0) s+=",";
				s+=(i+1)+":"+entries.get(i).maxHier;
			}
			s+="]";
		}
		return s;
	}
}
