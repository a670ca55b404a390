/*
 * Maps the hierarchy levels of one interval type onto titled display columns. Each entry covers
 * the levels from one past the previous entry's maxHier up to its own maxHier, so maxHier values
 * rise along the list and the last one should equal getnCols. The map is loaded from IGD_COLMAP
 * for a well, interpretation and type, or from a default layout when no rows exist. The editing
 * methods renumber columns and push neighbouring maxHier values up or down to keep the ranges
 * increasing, and store writes them back. Column numbers and indexes are 1-based.
 */
package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import util.SB;
import util.SBException;

public class IGDColMap {
    
    /**
     * column is the entry's 1-based position; maxHier is the deepest level the column shows.
     */
    private static class IGDColMapEntry {
        private int column;
        private String title;
        private int maxHier;
        
        private IGDColMapEntry(final int column, final String title, final int maxHier ) {
            this.column = column;
            this.title = title;
            this.maxHier = maxHier;
        }
        private IGDColMapEntry( final IGDColMapEntry rhs) {
            column = rhs.column;
            title = rhs.title;
            maxHier = rhs.maxHier;
        }
    }
    
    private final List<IGDColMapEntry> entries;
    private final int igdType;

    /**
     * Reads the stored entries at once, falling back to the default layout.
     */
    IGDColMap( final SBdb db, final int wellID, final int interpID, final int igdType ) throws SQLException {
        this.entries = new LinkedList<>();
        this.igdType = igdType;
        loadEntries(db, wellID, interpID);
    }
    
    /**
     * Copies each entry, so edits to the copy do not reach the source.
     */
    public IGDColMap( final IGDColMap rhs ) {
        entries = new LinkedList<>();
        igdType = rhs.igdType;
        for( final IGDColMapEntry entry : rhs.entries ) {
            entries.add( new IGDColMapEntry( entry ));
        }
    }
    
    /**
     * The total number of levels for the type; the last entry is set to or held at this value.
     */
    private int getnCols() { return IGDIntervalZone.getNHier(igdType, true); }
    
    public void setTitle( final int selection, final String columnTitle ) {
        entries.get(selection - 1).title = columnTitle;
    }
    /**
     * Compares every pair and returns false when two entries share a title (ignoring case), a
     * column number or a maxHier.
     */
    public boolean check()  {
        for( final IGDColMapEntry entry : entries )
            for( final IGDColMapEntry comp : entries ) {
                if( entry==comp ) continue;
                
                if( entry.title.equalsIgnoreCase(comp.title))
                    return false;
                if( entry.column == comp.column )
                    return false;
                if( entry.maxHier==comp.maxHier )
                    return false;
            }
        
        return true;
    }
    
    /**
     * Sets the entry's upper bound and, when minHier is above 1, ends the previous entry at
     * minHier - 1; it then walks back, lowering each earlier entry below its successor, and walks
     * forward, raising each later entry above its predecessor, and finally pins the last entry to
     * getnCols. Example: with [2,4,6] and 6 levels, setHier(2,2,5) gives [1,5,6].
     */
    public void setHier( final int index, final int minHier, final int maxHier ) {
        final IGDColMapEntry entry = entries.get(index - 1);
        entry.maxHier = maxHier;
        
        if( index > 1 && minHier > 1 ) {
            final IGDColMapEntry decEntry= entries.get(index-2);
            decEntry.maxHier = minHier - 1;
        } else {
            // Reached for the first column or when the range starts at level 1; both mean the
            // range begins at the top level.
            assert minHier==1;
        }
        if( index > 1 ) {
            for( int decIndex=index - 1; decIndex > 0; decIndex-- ) {
                final IGDColMapEntry decEntry = entries.get(decIndex - 1);
                
                if( decEntry.maxHier >= entries.get(decIndex).maxHier ) {
                    decEntry.maxHier = entries.get( decIndex ).maxHier - 1;
                    System.out.println("Decrementing: " + decEntry.title + " to maxHier=" + decEntry.maxHier);
                }
            }
        }
        for( int incIndex=index + 1; incIndex <= entries.size(); incIndex++ ) {
            final IGDColMapEntry incEntry = entries.get(incIndex - 1);
            
            if( incEntry.maxHier <= entries.get(incIndex - 2).maxHier ) {
                incEntry.maxHier = entries.get(incIndex - 2).maxHier + 1;
                System.out.println("Incrementing: " + incEntry.title + " to maxHier=" + incEntry.maxHier);
            }
        }
        entries.get(entries.size() - 1).maxHier = getnCols();
    }
    /**
     * Deleting the last column passes its maxHier to the previous one so the remaining columns
     * still reach the final level. Entries after the removed one get their column lowered by one
     * before removal: with 3 entries, deleting 2 turns column 3 into 2.
     */
    public void deleteColumn( final int selection ) {
        if( selection==entries.size() ) {
            entries.get(selection - 2).maxHier = entries.get(selection - 1).maxHier;
        } 
        for( int index=selection; index < entries.size(); index++ ) {
            entries.get( index ).column = index;
        }
        entries.remove(selection - 1);
    }
    /**
     * Rejects an index past the end, a map where every level already has its own column, and
     * insertion at the front while the first column covers only level 1. The new entry starts at
     * maxHier 1, all columns are renumbered, and the ranges are then repaired. Example: [3,6] with
     * 6 levels and insertion at 2 gives [3,1,6] and then [3,4,6].
     */
    public void insertEntry( final int maxHier, final int index, final String title ) throws SBException {
        
        if( index > entries.size())
                throw new SBException("Cannot insert into colmap: "+index+","+entries.size());
        
        if( entries.size() == entries.get(entries.size() - 1).maxHier )
                throw new SBException("Not enough space for new entry in colmap");
        
        if( index==1 && entries.get(0).maxHier==1 )
                throw new SBException("Can't insert entry - existing entry hierarchy needs increasing.");
        final IGDColMapEntry newEntry = new IGDColMapEntry(index, title, 1);
        
        entries.add(index-1,newEntry);
        
        Iterator<IGDColMapEntry> it = entries.iterator();
        int column = 1;
        while( it.hasNext()) {
            final IGDColMapEntry entry = it.next();
            entry.column = column++;
        }
        
        // Each pass stops at the first entry not above its predecessor, sets it to one more, and
        // starts over; the loop ends only when a full pass finds nothing to fix.
        boolean conflict = true;
        IGDColMapEntry entry;
        while( conflict ) {
            int lastMax=0;
            it = entries.iterator();
            while( it.hasNext()) {
                entry = it.next();
                if( entry.maxHier > lastMax )
                    lastMax = entry.maxHier;
                else if( entry.maxHier <= lastMax ) {
                    lastMax+=1;
                    entry.maxHier = lastMax;
                    conflict=true;
                    break;
                }
                conflict=false;
            }
        }
        checkLevelsContiguous();
        checkMaxLevels();
      }
  
    /**
     * The same repeated repair as in insertEntry, used by addEntry.
     */
    private void checkLevelsContiguous() {
        boolean conflict = true;
        
        while( conflict ) {
            int lastMax=0;
            
            final Iterator<IGDColMapEntry> it = entries.iterator();
            while( it.hasNext()) {
                final IGDColMapEntry entry = it.next();
                if( entry.maxHier > lastMax )
                    lastMax = entry.maxHier;
                else if( entry.maxHier <= lastMax ) {
                    lastMax+=1;
                    entry.maxHier = lastMax;
                    conflict=true;
                    break;
                }
                conflict=false;
            }
        }
    }
    /**
     * Finds the last entry through its column number, so column numbers must match list positions.
     * Lowers the last entry by one and then lowers any earlier entry that is not below its
     * successor; for [4,5,7] with 6 levels this gives [4,5,6].
     */
    private void checkMaxLevels() {
        // Check that the last column doesn't go over the maxLevel required, could have done this once when
        // the last column changed, not by calling it for every insert
        
        final IGDColMapEntry lastEntry = entries.get(entries.size()-1);
        
        if( lastEntry.maxHier > getnCols()) {
            lastEntry.maxHier--;
            for( int i=lastEntry.column-2; i >= 0; i-- ) {
                if( entries.get(i).maxHier >= entries.get(i+1).maxHier )
                    entries.get(i).maxHier--;
            }
        }
    }
    /**
     * The new entry starts with the last entry's maxHier, the repair lifts it by one, and
     * checkMaxLevels pulls the end back within range: [3,6] with 6 levels becomes [3,6,7] and then
     * [3,5,6].
     */
    public void addEntry( final int maxHier, final String columnTitle ) {
        final IGDColMapEntry newEntry = new IGDColMapEntry(entries.size() + 1, columnTitle, entries.get(entries.size() - 1).maxHier);
        entries.add(newEntry);
        checkLevelsContiguous();
        checkMaxLevels();
    }
    public int getSize() throws SBException {
        if( entries==null )
            throw new SBException("Attempt to get size from ColMap when not loaded");
        
        return entries.size();
    }
    public String getColTitle( final int column ) throws SBException {
        if( entries==null )
            throw new SBException("Attempt to get title from ColMap when not loaded");
        
        return entries.get(column-1).title;
    }
    public int getMaxhier(final int column) throws SBException {
        if( entries==null )
            throw new SBException("Attempt to get hier from ColMap when not loaded");
        
        return entries.get(column-1).maxHier;
    }
    
    /**
     * The first column starts at level 1 and each later one starts just after its predecessor's
     * maxHier; with [3,5,6], column 2 starts at 4.
     */
    public int getMinhier( final int column ) throws SBException {
        if( entries==null )
            throw new SBException("Attempt to get hier from ColMap when not loaded");
        
        if( column > 1 )
            return entries.get(column-2).maxHier + 1 ;
        return 1;
    }
    /**
     * Returns the first column whose maxHier is at least hier, so with [3,5,6] level 4 maps to
     * column 2; levels past the last entry throw.
     */
    public int getColumn( final int hier ) {
        for( IGDColMapEntry entry : entries ) {
            if( hier > entry.maxHier )
                continue;
            return entry.column;
            
        }
        throw new IllegalArgumentException("No entry in colmap");
    }
    
    /**
     * Deletes all rows for the well, interpretation and type, then inserts one row per entry,
     * using the igdType argument rather than the field.
     */
    void store( SBdb db, int wellID, int interpID, int igdType ) throws SBException , SQLException {
        if( entries==null ) 
            throw new SBException("Attempt to store column map with null entries");
        
        if( db==null || !db.isConnected() )
            throw new SBException("Attempt to store column map with null or disconnected database");
        
        try( Statement stmt = db.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + db.DBTableName("IGD_COLMAP")
                    + " WHERE well_id=" + wellID
                    + " AND interp_id=" + interpID
                    + " AND igd_type=" + igdType;
            
            stmt.executeUpdate( db.modQuery(sql));
            
            for( IGDColMapEntry entry : entries ) {
                sql = "INSERT INTO " + db.DBTableName("IGD_COLMAP")
                        + " (well_id, interp_id, igd_type, col, title, maxhier) VALUES ("
                        + wellID + ","
                        + interpID + ","
                        + igdType + ","
                        + entry.column + ","
                        + SB.DBString(entry.title) + ","
                        + entry.maxHier + ")";
                stmt.executeUpdate(db.modQuery(sql));
            }
        }
    }
    /**
     * Rows come back ordered by column; when none are found or the database is absent or
     * disconnected, the default layout is built.
     */
    private void loadEntries( final SBdb db, final int wellID, final int interpID ) throws SQLException {
        entries.clear();
        if( db != null && db.isConnected()) {
            String sql = "SELECT col, title, maxhier FROM " + db.DBTableName("IGD_COLMAP")
                    + " WHERE well_id=" + wellID + " AND interp_id=" + interpID + " AND igd_type=" + igdType + " ORDER BY COL";
            
            try( Statement stmt = db.getDatabase().createStatement() ) {
                final ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                
                while (rs.next()) {
                    final int column = rs.getInt("col");
                    final String title = rs.getString("title");
                    final int maxHier = rs.getInt("maxhier");
                    entries.add(new IGDColMapEntry(column, title, maxHier));
                }
            }
        }
        
        if( entries.isEmpty()) {
            // No stored map: fall back to a default layout for this type
            switch (igdType) {
                
                // Two columns: levels 1 to 6, then levels 7 and 8.
                case IGDInterval.IGD_CHRONOSTRAT: {
                    entries.add(new IGDColMapEntry(1, "Period/Epoch", 6));
                    entries.add(new IGDColMapEntry(2, "Age", 8));
                } break;
                // One column per level, titled with that level's name.
                default:
                    for( int hier = 1; hier <= IGDIntervalZone.getNHier(igdType,true); hier++)
                        entries.add( new IGDColMapEntry(hier, IGDIntervalZone.getHierName(igdType, hier), hier ));
                    break;
            }
        }
    }

    /**
     * Lists each position with its maxHier, for example "IGDColMap type:2[1:3,2:5,3:6]".
     */
    @Override
    public String toString() {
        String s = "IGDColMap type:" + igdType;
        if( entries != null) {
            s+="[";
            for( int i=0; i < entries.size(); i++ ) {
                if( i>0 ) s+=",";
                s+=(i+1) + ":" + entries.get(i).maxHier;
            }
            s+="]";
        }
        return s;
    }
}
