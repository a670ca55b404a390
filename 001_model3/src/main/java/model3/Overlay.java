/*
 * Holds a named grid of taxon IDs, nRows by nCols, stored in two database tables: header fields in
 * "overlay" and one row per filled cell in "ovr_map". Header fields are read eagerly, by the key
 * constructor or by loadAll, while the cell grid is read lazily by load() on first use through
 * getSpecID, getTaxon, getSelection or update. Cell edits (setCell, setMap, autoArrange and the
 * clear methods) change only the in-memory specIDs until storeMap() replaces all stored cells for
 * the overlay. refresh() compares each database row's updated timestamp with the cached audit,
 * rebuilding changed overlays in place, adding new ones and dropping deleted ones, then notifies
 * observers of at most one. Selection flags share the grid's shape and are never written to the
 * database.
 */
package model3;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

// Overlay.java - Overlay data and functions

public class Overlay extends Observable implements Comparable {
    /**
     * Row and column counts; specIDs and selected are allocated to exactly this size on load and
     * on every resize. A stored zero is replaced by 15 rows and 16 columns.
     */
    private int nRows;
    private int nCols;
    private final SBdb db;
    /**
     * Database key; 0 means not yet stored, and store() assigns it only after the insert succeeds.
     */
    private int ovrID;
    private String name;
    private String descrip;
    private Audit audit = new Audit();
    /**
     * Taxon IDs indexed [row][col], with 0 marking an empty cell. Null until load() or setMap()
     * allocates it, so methods that read it without loading first (hasSpecID, setCell,
     * autoArrange, clearTaxon) need a prior load().
     */
    private int[][] specIDs;
    /**
     * Per-cell selection flags with the same shape as specIDs; reset to all false on load and on
     * every resize.
     */
    private boolean[][] selected;
    /**
     * True once ovr_map has been read; reload() clears it to force a fresh read.
     */
    private boolean loaded = false;
    /**
     * Set by setCell and cleared by load() and storeMap().
     */
    private boolean mapChanged = false;
    private boolean maximiseText = true;
    private boolean useCodes = true;
    /**
     * Display toggle kept only in memory; no SQL here reads or writes it.
     */
    private boolean showImages = false;

    /**
     * Reads one header row by key; used by refresh() to build a replacement or a new entry. If no
     * row matches, name and descrip stay null, the sizes stay 0 with no default applied, and audit
     * keeps its fresh Audit.
     */
    private Overlay(SBdb sbdb, int key) throws SQLException {
        ovrID = key;
        db = sbdb;
        String sql = "SELECT name,descrip,ovrows,ovcolumns,maxtext,usecodes,";
        sql += Audit.sqlFieldString();
        sql += " FROM ";
        sql += sbdb.DBTableName("overlay");
        sql += " WHERE ovr_id=" + key;

        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (rs.next()) {
                name = rs.getString("name");
                descrip = rs.getString("descrip");
                nRows = rs.getInt("ovrows");
                // getInt returns 0 for SQL NULL as well as for zero, so both fall back to the
                // default 15 by 16 grid.
                if (nRows == 0) {
                    nRows = 15; // default
                }
                nCols = rs.getInt("ovcolumns");
                if (nCols == 0) {
                    nCols = 16; // default
                }
                maximiseText = rs.getBoolean("maxtext");
                useCodes = rs.getBoolean("usecodes");
                audit = new Audit(rs);
            }
        }
    }

    // Constructor for use from loadAll() fast creation
    private Overlay(SBdb db, int ovrID, String name, String descrip,
            int nRows, int nCols, boolean maximiseText, boolean useCodes, Audit audit) {
        // Header values arrive already read and defaulted by loadAll(), so no query runs here and
        // the cells stay unloaded.
        this.db = db;
        this.ovrID = ovrID;
        this.name = name;
        this.descrip = descrip;
        this.nRows = nRows;
        this.nCols = nCols;
        this.maximiseText = maximiseText;
        this.useCodes = useCodes;
        this.audit = audit;
    }

    /**
     * Inserts the header at once through store(); the cell grid stays unallocated until setMap()
     * or load(). If db is null or disconnected, store() does nothing and ovrID stays 0.
     */
    public Overlay(SBdb db, String name, String descrip,
            int nRows, int nCols, boolean maximiseText, boolean useCodes)
            throws SQLException, SBException, SBPermissionException {
        this.db = db;
        this.name = name;
        this.descrip = descrip;
        this.nRows = nRows;
        this.nCols = nCols;
        this.maximiseText = maximiseText;
        this.useCodes = useCodes;
        store();
    }

    public boolean mapChanged() {
        return mapChanged;
    }

    /**
     * Loads cells on first call. Indexes are not range checked, so a position outside nRows by
     * nCols throws ArrayIndexOutOfBoundsException.
     */
    public int getSpecID(int row, int col) throws SQLException {
        if (!loaded) {
            load();
        }

        return specIDs[row][col];
    }

    @Override
    public String toString() {
        return name;
    }

    public int getCols() {
        return nCols;
    }

    public int getRows() {
        return nRows;
    }

    public boolean getMaximiseText() {
        return maximiseText;
    }

    public boolean useCodes() {
        return useCodes;
    }

    /**
     * Clearing the flag makes load() rebuild both arrays from ovr_map, discarding unsaved cell
     * edits and the current selection.
     */
    public void reload() throws SQLException {
        loaded = false;
        load();
    }

    /**
     * Allocates fresh grids at the current size, then fills them from this overlay's ovr_map rows.
     * Rows with a negative position or a spec_id of 0 or less are skipped, and cells with no row
     * stay 0. When already loaded this does nothing.
     */
    public void load() throws SQLException {
        if (!loaded) {
            specIDs = new int[nRows][nCols];
            selected = new boolean[nRows][nCols];

            String sql = "SELECT ovrow,ovcol,spec_id FROM "
                    + db.DBTableName("ovr_map") + " WHERE ovr_id=" + ovrID;

            try (Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next()) {
                    int row = rs.getInt("ovrow");
                    int col = rs.getInt("ovcol");
                    int specID = rs.getInt("spec_id");
                    if (row >= 0 && col >= 0 && specID > 0) {
                        specIDs[row][col] = specID;
                        selected[row][col] = false;
                    }
                }
            }

            // Set only after the query completes, so if it throws, the next access tries again.
            loaded = true;
            mapChanged = false;
        }
    }

    // Adds this overlay to the database
    private void store() throws SQLException, SBException, SBPermissionException {
        // The ovrID check sits inside the connection and permission checks, so a null or
        // disconnected db returns silently without inserting.
        if (db != null && db.isConnected()) {
            if (SBRestrictable.canWrite(db)) {
                try (Statement stmt = db.getDatabase().createStatement()) {
                    if (ovrID > 0) {
                        throw new SBException("Atempt to add existing overlay - use update()");
                    }
                    // The new key comes from db.nextControl for the overlay table's ovr_id column,
                    // not from the insert itself.
                    int tempOvrID = db.nextControl("overlay", "ovr_id");
                    String sql = "INSERT INTO ";
                    sql += db.DBTableName("overlay");
                    sql += " (ovr_id,name,descrip,ovrows,ovcolumns,maxtext,usecodes,";
                    sql += Audit.sqlFieldString();
                    sql += ") VALUES (";
                    sql += tempOvrID + ",";
                    sql += SB.DBString(name) + ",";
                    sql += SB.DBString(descrip) + ",";
                    sql += nRows + ",";
                    sql += nCols + ",";
                    // Booleans are written as 1 or 0.
                    sql += (maximiseText ? 1 : 0) + ",";
                    // audit.sqlInsert supplies the values for the Audit.sqlFieldString() columns
                    // named in the column list above.
                    sql += (useCodes ? 1 : 0) + "," + audit.sqlInsert(db, stmt);
                    sql += ")";
                    stmt.executeUpdate(db.modQuery(sql));
                    ovrID = tempOvrID; // only now we're sure we've successfully stored it
                }
            } else {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
        }
    }

    /**
     * Rewrites the header row, refusing a name already held by a different overlay. The audit is
     * changed on a copy, so an exception from the UPDATE leaves the cached audit as it was. The
     * grid is resized in memory by setMap() before the UPDATE; if any filled cell lies outside the
     * new size, SBException is thrown and nothing is written. Stored cells change only when
     * storeMap() is called.
     */
    public void update(String name, String descrip, int nRows, int nCols,
            boolean maximiseText, boolean useCodes)
            throws SQLException, SBException, SBPermissionException {
        if (db != null && db.isConnected()) {
            if (SBRestrictable.canWrite(db)) {
                Audit tempAudit;
                try (Statement stmt = db.getDatabase().createStatement()) {
                    tempAudit = new Audit(audit); // work on copy
                    // Only exactly 0 counts as unstored here, while delete() rejects any value of
                    // 0 or less.
                    if (ovrID == 0) {
                        throw new SBException("Attempt to update overlay - use add()");
                    }

//                  Check new name is unique
                    String sql = "SELECT ovr_id FROM " + db.DBTableName("overlay")
                            + " WHERE name=" + SB.DBString(name)
                            + " AND ovr_id <> " + ovrID;
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    if (rs.next()) {
                        stmt.close();
                        throw new SBException("New overlay name aleady exists");
                    }

                    if (!loaded) {
                        load();
                    }
                    // setMap() also assigns this.nRows and this.nCols, which is why they are not
                    // set with the other fields below.
                    setMap(nRows, nCols); // in case nRows or nCols are reduced and data lost

                    sql = "UPDATE " + db.DBTableName("overlay") + " SET "
                            + "name=" + SB.DBString(name)
                            + ",descrip=" + SB.DBString(descrip)
                            + ",ovrows=" + nRows
                            + ",ovcolumns=" + nCols
                            + ",maxtext=" + (maximiseText ? 1 : 0)
                            + ",usecodes=" + (useCodes ? 1 : 0)
                            + "," + tempAudit.sqlUpdate(db, stmt, false)
                            + " WHERE ovr_id=" + ovrID;

                    stmt.executeUpdate(db.modQuery(sql));

                } // end of stmt resource block
                audit = tempAudit; // update audit on success of query 
//              Update local data
                this.name = name;
                this.descrip = descrip;
                this.maximiseText = maximiseText;
                this.useCodes = useCodes;

                // Marks the Observable as changed without calling notifyObservers, so observers
                // hear of it only when a later notifyObservers call runs on this object.
                this.setChanged();
            } else {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
        }
    }

    // Resize storage map if changing rows and columns. If smaller, test and 
    // throw an SBException if cells would get truncated.
    public void setMap(int nRows, int nCols) throws SBException {
        // Example: shrinking 15 by 16 to 10 by 16 passes only if rows 10 to 14 are empty. Cells in
        // the overlap are copied, new cells start at 0, and the selection is reset either way.
        if (checkCapacity(nRows, nCols)) {
            int[][] tempSpec = new int[nRows][nCols];
            for (int row = 0; row < this.nRows && row < nRows; ++row) {
                for (int col = 0; col < this.nCols && col < nCols; ++col) {
                    tempSpec[row][col] = specIDs[row][col];
                }
            }
            this.nRows = nRows;
            this.nCols = nCols;
            this.specIDs = tempSpec;
            this.selected = new boolean[nRows][nCols];
        } else {
            throw new SBException("Attempt to resize overlay without capacity for existing taxa.");
        }
    }

    /**
     * Replaces this overlay's stored cells: it deletes every ovr_map row for ovrID, then inserts
     * one row per cell above 0. Empty cells are not stored, and load() reads their absence as 0.
     * No transaction is begun here, so whether the delete and the inserts commit together depends
     * on the connection's auto-commit setting.
     */
    public void storeMap() throws SQLException, SBPermissionException {
        if (SBRestrictable.canWrite(db)) {
            String psql = "INSERT INTO " + db.DBTableName("ovr_map")
                    + " (ovr_id,ovrow,ovcol,spec_id) VALUES (" + ovrID + ",?,?,?)";
            try (Statement stmt = db.getDatabase().createStatement();
                    PreparedStatement pStmt = db.getDatabase().prepareStatement(psql)) {

                String sql = "DELETE FROM " + db.DBTableName("ovr_map")
                        + " WHERE ovr_id=" + ovrID;
                stmt.executeUpdate(db.modQuery(sql));

                for (int row = 0; row < nRows; ++row) {
                    for (int col = 0; col < nCols; ++col) {
                        int specID = specIDs[row][col];
                        if (specID > 0) {
                            pStmt.setInt(1, row);
                            pStmt.setInt(2, col);
                            pStmt.setInt(3, specID);
                            pStmt.executeUpdate();
                        }
                    }
                }
            }
            mapChanged = false;
        } else {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
    }

    /**
     * Returns null for an empty cell; otherwise it looks up the ID through db.getTaxon.
     */
    public Taxon getTaxon(int row, int col) throws SQLException {
        if (!loaded) {
            load();
        }

        if (specIDs[row][col] > 0) {
            return db.getTaxon(specIDs[row][col]);
        } else {
            return null;
        }
    }

    /**
     * Builds every overlay from a single query, keyed by ovr_id, with the same 15 by 16 defaults
     * as the key constructor. None of them has its cells loaded.
     */
    public static HashMap<Integer, Overlay> loadAll(SBdb db) throws SQLException {
        final HashMap<Integer, Overlay> overlays = new HashMap<>();
        String sql = "SELECT ovr_id,name,descrip,ovrows,ovcolumns,maxtext,usecodes,";
        sql += Audit.sqlFieldString();
        sql += " FROM ";
        sql += db.DBTableName("overlay");
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                int ovrID = rs.getInt("ovr_id");
                String name = rs.getString("name");
                String descrip = rs.getString("descrip");
                int nRows = rs.getInt("ovrows");
                if (nRows == 0) {
                    nRows = 15; // default
                }
                int nCols = rs.getInt("ovcolumns");
                if (nCols == 0) {
                    nCols = 16; // default
                }
                boolean maximiseText = rs.getBoolean("maxtext");
                boolean useCodes = rs.getBoolean("usecodes");
                Audit audit = new Audit(rs);
                overlays.put(ovrID, new Overlay(db, ovrID, name, descrip, nRows, nCols,
                        maximiseText, useCodes, audit));
            }
        }

        return overlays;
    }

    // Updates all existing Overlays, adds new ones to the map and drops ones
    // no longer in the database. Notifies observers of one changed Overlay, if any.
    static void refresh(SBdb db, Connection conn, final HashMap<Integer, Overlay> overlays)
            throws SQLException, SBException {
        // The statement opened here is closed when the private overload returns, which also closes
        // its ResultSet.
        try (Statement stmt = conn.createStatement()) {
            refresh(db, stmt, overlays);
        }
    }

    /**
     * Matches each database row to a cached overlay by scanning the map values for its ovrID. An
     * overlay is rebuilt only when the row's updated time is later than the cached one, or when
     * the cache has none; a null database time never causes a rebuild. copy() updates the existing
     * object, so observers and references held elsewhere still see it. Example: database keys
     * {1,2} and map {1,3}: 1 is checked by time, 2 is added and 3 is removed. Only the last
     * changed or added overlay is notified, or the first removed one when none changed.
     */
    private static void refresh(SBdb db, Statement stmt, final HashMap<Integer, Overlay> overlays)
            throws SQLException, SBException {
        String sql = "SELECT ovr_id,updated ";
        sql += " FROM " + db.DBTableName("overlay");
        sql = db.modQuery(sql);

        ResultSet rs = stmt.executeQuery(sql);
        Overlay notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        while (rs.next()) {
            int key = rs.getInt("ovr_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;
            Iterator<Overlay> it = overlays.values().iterator();
            while (it.hasNext()) {
                Overlay o = it.next();
                if (o.getOvrID() != key) {
                    continue;
                }
                found = true; // exists here
                // check the updated time
                if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                    // completely refresh this one
                    Overlay overlay = new Overlay(db, key);
                    o.copy(overlay);
                    notifier = o;
                }
                break; // found it so break
            }
            if (!found) {
                notifier = new Overlay(db, key); // add new
                overlays.put(key, notifier);
            }
        }
        // now delete any local overlays that aren't in the database
        if (keys.size() < overlays.size()) {
            Iterator<Overlay> it = overlays.values().iterator();
            while (it.hasNext()) {
                Overlay o = it.next();
                if (!keys.contains(o.getOvrID())) {
                    it.remove(); // removes from HashMap too
                    if (notifier != null) {
                        continue; // already got one to notify
                    }
                    notifier = o; // store a removed overlay to notify
                }
            }
        }

        if (notifier != null) {
            notifier.changeNotify();
        }
    }

    public int getOvrID() {
        return ovrID;
    }

    public String getName() {
        return name;
    }

    public String getDescrip() {
        return descrip;
    }

    /**
     * Observable delivers notifyObservers only after setChanged, so both calls are needed.
     */
    private void changeNotify() {
        setChanged();
        notifyObservers();
    }

    /**
     * Takes header fields from rhs but keeps this object's cells and selection, cut or padded to
     * rhs's size; cells lost in a shrink are dropped with no capacity check. The arrays are copied
     * before nRows and nCols are overwritten because the loops use the old size. If the cells were
     * never loaded, specIDs stays null and load() later reads them at the new size.
     */
    private void copy(Overlay rhs) {
        if (specIDs != null) {
            int[][] tempSpec = new int[rhs.nRows][rhs.nCols];
            boolean[][] tempSel = new boolean[rhs.nRows][rhs.nCols];
            for (int row = 0; row < nRows && row < rhs.nRows; ++row) {
                for (int col = 0; col < nCols && col < rhs.nCols; ++col) {
                    tempSpec[row][col] = specIDs[row][col];
                    tempSel[row][col] = selected[row][col];
                }
            }
            specIDs = tempSpec;
            selected = tempSel;
        }
        ovrID = rhs.ovrID;
        nCols = rhs.nCols;
        nRows = rhs.nRows;
        name = rhs.name;
        descrip = rhs.descrip;
        maximiseText = rhs.maximiseText;
        useCodes = rhs.useCodes;
        audit = new Audit(rhs.audit);
        // specIDs keeps its cells following a refresh(), resized to the new rows and columns
    }

    /**
     * refresh() compares this value with the database's updated column.
     */
    private Date getUpdated() {
        return audit.updated;
    }

    /**
     * True when every filled cell fits inside rows by columns. Keeping or growing both sizes
     * passes without reading specIDs; any shrink scans the grid, so it must be loaded. Example: a
     * taxon at (12,3) fails for 10 rows but passes for 13.
     */
    public boolean checkCapacity(int rows, int columns) {
        if (rows >= this.nRows && columns >= this.nCols) {
            return true;
        }

        for (int row = 0; row < this.nRows; ++row) {
            for (int col = 0; col < this.nCols; ++col) {
                if (specIDs[row][col] > 0) {
                    if (row >= rows || col >= columns) {
                        return false; // cell will be truncated
                    }
                }
            }
        }

        return true;
    }

    /**
     * Deletes the cells first, then the header row. Unlike store() and update(), a null or
     * disconnected db throws here. The in-memory object, ovrID included, is left unchanged.
     */
    void delete() throws SQLException, SBException, SBPermissionException {
        if (db != null && db.isConnected()) {
            if (ovrID <= 0) {
                throw new SBException("Attempt to delete overlay with zero overlay ID.");
            } else if (SBRestrictable.canWrite(db)) {
                try (Statement stmt = db.getDatabase().createStatement()) {
                    String sql = "DELETE FROM " + db.DBTableName("ovr_map")
                            + " WHERE ovr_id=" + ovrID;
                    stmt.executeUpdate(db.modQuery(sql));
                    sql = "DELETE FROM " + db.DBTableName("overlay") + " WHERE ovr_id=" + ovrID;
                    stmt.executeUpdate(db.modQuery(sql));
                }
            } else {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
        } else {
            throw new SBException("Attempt to delete overlay with null or isconnected database.");
        }
    }

    // Set a taxon in the given overlay cell
    public void setCell(int specID, int row, int col) throws SBException {
        // Only the upper bounds are checked; a negative index throws
        // ArrayIndexOutOfBoundsException. mapChanged tells callers that storeMap() is needed.
        if (row < nRows && col < nCols) {
            specIDs[row][col] = specID;
            this.setChanged();
            mapChanged = true;
        } else {
            throw new SBException("Attempt to set cell ("
                    + row + "," + col + ") outside range: " + nRows + "," + nCols);
        }
    }

    // Return true if specID taxon is already in the overlay
    public boolean hasSpecID(int specID) {
        // 0 marks an empty cell, so without this check it would match every blank cell.
        if (specID == 0) {
            return false;
        }
        for (int row = 0; row < nRows; ++row) {
            for (int col = 0; col < nCols; ++col) {
                if (specIDs[row][col] == specID) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads on first use like getSpecID, but a load failure is printed, not thrown.
     */
    public boolean getSelection(int row, int col) {
        if (!loaded) {
            try {
                load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return selected[row][col];
    }

    /**
     * Unlike getSelection, this does not load first, so selected must already be allocated.
     */
    public void setSelection(int row, int col, boolean which) {
        selected[row][col] = which;
    }

    // Clears previous selection
    public void clearSelection() {
        for (int r = 0; r < nRows; ++r) {
            for (int c = 0; c < nCols; ++c) {
                selected[r][c] = false;
            }
        }
    }

    /**
     * Copies row by row, so callers can change the copy without touching this overlay's flags.
     */
    public boolean[][] getSelectionArrayCopy() {
        boolean[][] selectedCopy = new boolean[selected.length][];
        for (int i = 0; i < selected.length; ++i) {
            selectedCopy[i] = selected[i].clone();
        }
        return selectedCopy;
    }

    /**
     * Both dimensions are checked before any value is copied, so an array of the wrong size leaves
     * the current selection intact. Values are copied in, and the caller's array is not kept.
     */
    public void setSelectionArray(boolean[][] newSelection) {
        boolean[][] currSelection = selected;
        boolean wrongSize = false;
        if (newSelection.length != currSelection.length) {
            wrongSize = true;
        }
        if (!wrongSize) {
            for (int i = 0; i < currSelection.length; ++i) {
                if (currSelection[i].length != newSelection[i].length) {
                    wrongSize = true;
                    break;
                }
            }
        }
        if (wrongSize) {
            throw new IllegalArgumentException("newSelection array is different size to selection.");
        }

        for (int i = 0; i < currSelection.length; ++i) {
            for (int j = 0; j < currSelection[i].length; ++j) {
                currSelection[i][j] = newSelection[i][j];
            }
        }
    }

    /**
     * Empties every selected cell in specIDs; the selection flags themselves stay set.
     */
    public void clearSelected() {
        for (int r = 0; r < nRows; ++r) {
            for (int c = 0; c < nCols; ++c) {
                if (selected[r][c]) {
                    specIDs[r][c] = 0;
                }
            }
        }
    }

    public void setImages(boolean selected) {
        showImages = selected;
    }

    public boolean showImages() {
        return showImages;
    }

    /**
     * Packs all filled cells to the start of the grid in scan order, keeping their relative order:
     * row by row when byRow is true, column by column otherwise. Example: the 2 by 2 grid
     * [0,5;7,0] becomes [5,7;0,0] by row; by column the scan gives 7 then 5, giving [7,0;5,0].
     */
    public void autoArrange(boolean byRow) {
        // Move taxa to left and up in the overlay: not associating them with their row or columns
        int[] specIDtemp = new int[nRows * nCols];

        int nTaxa = 0;

        if (byRow) {
            for (int r = 0; r < nRows; ++r) {
                for (int c = 0; c < nCols; ++c) {
                    if (specIDs[r][c] > 0) {
                        specIDtemp[nTaxa++] = specIDs[r][c];
                    }
                }
            }

            int i = 0;
            for (int r = 0; r < nRows; ++r) {
                for (int c = 0; c < nCols; ++c) {
                    if (i < nTaxa) {
                        specIDs[r][c] = specIDtemp[i++];
                    } else {
                        specIDs[r][c] = 0;
                    }
                }
            }
        } else {
            for (int c = 0; c < nCols; ++c) {
                for (int r = 0; r < nRows; ++r) {
                    if (specIDs[r][c] > 0) {
                        specIDtemp[nTaxa++] = specIDs[r][c];
                    }
                }
            }

            int i = 0;
            for (int c = 0; c < nCols; ++c) {
                for (int r = 0; r < nRows; ++r) {
                    if (i < nTaxa) {
                        specIDs[r][c] = specIDtemp[i++];
                    } else {
                        specIDs[r][c] = 0;
                    }
                }
            }
        }
    }

    /**
     * Orders overlays by name, ignoring case; any non-Overlay compares as equal.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof Overlay) {
            Overlay rhs = (Overlay) o;
            return name.compareToIgnoreCase(rhs.name);
        } else {
            return 0;
        }
    }

    /**
     * Empties every cell that holds specID; passing 0 leaves the grid as it is.
     */
    public void clearTaxon(int specID) {
        for (int c = 0; c < nCols; ++c) {
            for (int r = 0; r < nRows; ++r) {
                if (specIDs[r][c] == specID) {
                    specIDs[r][c] = 0;
                }
            }
        }
    }

    /**
     * Puts target in every cell holding donor, calling setChanged on each match but neither
     * notifying observers nor setting mapChanged.
     */
    void replaceSpecID(int donor, int target) {
        for (int c = 0; c < nCols; ++c) {
            for (int r = 0; r < nRows; ++r) {
                if (specIDs[r][c] == donor) {
                    specIDs[r][c] = target;
                    this.setChanged();
                }
            }
        }
    }
}
