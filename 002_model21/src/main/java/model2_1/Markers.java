/*
 * Holds one well's seismic markers in a list kept in ascending depth order, which also serves as
 * the lock for most list access. add inserts each marker at the index that checkOverlap finds, and
 * checkOverlap rejects a depth equal to an existing one at 0.01 precision. load and loadFromView
 * fill the list from WELLSMARK or WELLSMARK_MASTER. store rewrites the well's rows when any marker
 * is unsaved, and refresh reloads from the database when stored rows differ from memory. Changes
 * call setChanged, but only refresh calls notifyObservers.
 */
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
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

public class Markers extends Observable {

    /**
     * Used by every database method. delete and setAnalyst check it for null and for connection;
     * the other methods do not.
     */
    private final SBdb sbdb;

    /**
     * Sorted by depth by add. Methods lock on this list while they read or change it.
     */
    private final ArrayList<SeismicMarker> list = new ArrayList<>();

    public Markers(SBdb db) {
        sbdb = db;
    }

    void clear() {
        synchronized (list) {
            list.clear();
        }
    }

    public SeismicMarker get(int i) {
        synchronized (list) {
            return list.get(i);
        }
    }

    public int getSize() {
        return list.size();
    }

    /**
     * Returns the internal list itself, so changes made through it bypass checkOverlap and
     * setChanged.
     */
    public List<SeismicMarker> getList() {
        return list;
    }

    /**
     * The insert index comes from checkOverlap, which throws SBException when the depth is already
     * taken. The method returns true whenever it does not throw.
     */
    public boolean add(SeismicMarker seismicMarker) throws SBException {
        synchronized (list) {
            list.add(checkOverlap(seismicMarker), seismicMarker);
        }
        setChanged();
        return true;
    }

    /**
     * Compares depths truncated to hundredths and walks the sorted list, counting the markers that
     * lie below the new one. For keys [100, 200, 300], a new key of 250 returns 2. Depths 1234.567
     * and 1234.561 both truncate to 123456, so the second throws. Returns -1 if this same marker
     * object is reached first.
     */
    public int checkOverlap(SeismicMarker marker) throws SBException {
        synchronized (list) {
            Iterator it = list.iterator();
            int insertPoint = 0;
            int nzD = (int) (marker.getDepth() * 100);
            it = list.iterator();
            while (it.hasNext()) {
                SeismicMarker compareWith = (SeismicMarker) it.next();
                if (compareWith == marker) {
                    return -1;
                }
                int cD = (int) (compareWith.getDepth() * 100);
                if (nzD == cD) {
                    throw new SBException("Seismic marker depth already exists: " + marker.toString());
                }
                if (nzD < cD) {
                    break;
                }
                insertPoint++;
            }
            return insertPoint;
        }
    }

    /**
     * Adds rows from WELLSMARK to the current contents without clearing them, and marks each
     * marker STORED. Rows whose depth clashes are printed and skipped. refresh calls clear before
     * this.
     */
    public void load(int wellID) throws SQLException {
        String sql = "SELECT depth, name, red, green, blue," + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            double depth;
            String name;
            Color colour;
            while (rs.next()) {
                depth = rs.getDouble("depth");
                name = rs.getString("name");
                colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
                SeismicMarker seismicMarker = new SeismicMarker(depth, name, colour, new Audit(rs));
                seismicMarker.status = SeismicMarker.STORED;
                try {
                    add(seismicMarker);
                } catch (SBException e) {
                    System.out.println("Error adding marker: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Clears the list, then reads the master rows by well code. These markers carry no audit data
     * and keep their default status.
     */
    public void loadFromView(SBdb db, String wellCode) throws SQLException {
        synchronized (list) {
            list.clear();
        }
        String sql = "SELECT depth, name, red, green, blue FROM " + db.DBTableName("WELLSMARK_MASTER") + " WHERE well_code=" + SB.DBString(wellCode);
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            double depth;
            String name;
            Color colour;
            while (rs.next()) {
                depth = rs.getDouble("depth");
                name = rs.getString("name");
                colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
                SeismicMarker seismicMarker = new SeismicMarker(depth, name, colour);
                try {
                    add(seismicMarker);
                } catch (SBException e) {
                    System.out.println("Error adding seismic point: " + e.getMessage());
                }
            }
        }
        setChanged();
    }

    /**
     * Deletes only the well's database rows; the in-memory list is not changed.
     */
    public void deleteAll(int wellID) throws SQLException {
        String sql = "DELETE FROM " + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        setChanged();
    }

    /**
     * Each marker is checked and deleted in turn, so a stranger marker found later in the
     * collection throws after earlier markers are already gone from the database. The in-memory
     * removal also runs when no database is connected.
     */
    void delete(int wellID, Collection<SeismicMarker> toDelete) throws SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            for (SeismicMarker marker : toDelete) {
                if (!list.contains(marker)) {
                    throw new IllegalArgumentException("Attempt to delete seismic marker from wrong well");
                }
                marker.delete(sbdb, wellID);
            }
        }
        synchronized (list) {
            list.removeAll(toDelete);
        }
        setChanged();
    }

    /**
     * Does nothing unless at least one marker is NOTSTORED. Otherwise it deletes every row for the
     * well and stores each marker again, while holding the list lock.
     */
    public void store(int wellID) throws SQLException {
        synchronized (list) {
            Iterator it = list.iterator();
            boolean refresh = false;
            while (it.hasNext()) {
                if (((SeismicMarker) it.next()).status == SeismicMarker.NOTSTORED) {
                    refresh = true;
                    break;
                }
            }
            if (!refresh) {
                return;
            }
            deleteAll(wellID);
            it = list.iterator();
            while (it.hasNext()) {
                ((SeismicMarker) it.next()).store(sbdb, wellID);
            }
        }
    }

    /**
     * Keys rows by depth truncated to thousandths, unlike checkOverlap's hundredths. A reload
     * happens when a database row has no matching marker, when a row's updated time is after its
     * marker's, or when there are fewer distinct database depths than markers. For example, 3
     * markers against 2 rows causes a reload.
     */
    void refresh(Statement stmt, int wellID) throws SQLException, SBException {
        String sql = "SELECT depth,updated ";
        sql += " FROM " + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + wellID;
        sql = sbdb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        int key;
        Date time;
        SeismicMarker notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        boolean reload = false;
        synchronized (list) {
            while (rs.next()) {
                key = (int) (rs.getDouble("depth") * 1000);
                keys.add(key);
                time = rs.getTimestamp("updated");
                boolean found = false;
                for (SeismicMarker o : list) {
                    if ((int) (o.getDepth() * 1000) != key) {
                        continue;
                    }
                    found = true;
                    if (time != null && time.after(o.getUpdated())) {
                        reload = true;
                        notifier = o;
                    }
                    break;
                }
                // Stops reading rows, because a reload is already certain.
                if (!found) {
                    reload = true;
                    break;
                }
            }
        }
        if (reload || keys.size() < list.size()) {
            // The marker passed to observers is the one whose row was newer, or else the first
            // marker before the reload, or else the first one after it.
            if (notifier == null) {
                synchronized (list) {
                    if (!list.isEmpty()) {
                        notifier = list.get(0);
                    }
                }
            }
            // load does not clear the list itself, so clearing first avoids duplicate-depth
            // rejections.
            clear();
            load(wellID);
            setChanged();
            if (notifier == null) {
                synchronized (list) {
                    notifier = (SeismicMarker) list.get(0);
                }
            }
            notifyObservers(notifier);
        }
    }

    /**
     * Assigns the given colour as the status of every marker.
     */
    void setIntervalStatus(Color status) {
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((SeismicMarker) it.next()).status = status;
            }
        }
    }

    /**
     * Writes the markers in depth order, each through its own writeDEX.
     */
    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((SeismicMarker) it.next()).writeDEX(out, eol, units);
            }
        }
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((SeismicMarker) it.next()).writeXML(out, indent, units);
            }
        }
    }

    /**
     * Refuses to run while a database is connected; with no database or a disconnected one, every
     * marker gets the analyst.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for seismic markers");
        }
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((SeismicMarker) it.next()).setAnalyst(analyst);
            }
        }
    }

    /**
     * Returns true with no change when the database has no master table. Markers within 0.0029 in
     * depth count as the same. If name and colour also match, the master marker is already
     * present; if not, it is a conflict, nothing is added, and false is returned. Master markers
     * with no match are added through Well.addMarker, not to this list directly.
     */
    public boolean updateFromMaster(int wellID, String wellCode) throws SQLException, SBException, SBPermissionException {
        if (!sbdb.hasSmarkMaster) {
            return true;
        }
        Markers viewMarkers = new Markers(sbdb);
        viewMarkers.loadFromView(sbdb, wellCode);
        List<SeismicMarker> toAdd = new LinkedList<>();
        boolean conflict = false;
        for (SeismicMarker viewC : viewMarkers.list) {
            boolean found = false;
            for (SeismicMarker dbC : list) {
                if (Math.abs(dbC.getDepth() - viewC.getDepth()) < 0.0029f) {
                    if (dbC.getName().equals(viewC.getName()) && dbC.getColour().equals(viewC.getColour())) {
                        found = true;
                    } else {
                        conflict = true;
                    }
                    break;
                }
            }
            if (conflict) {
                break;
            }
            if (!found) {
                toAdd.add(viewC);
            }
        }
        if (!conflict) {
            Well well = sbdb.getWell(wellID);
            for (SeismicMarker marker : toAdd) {
                well.addMarker(marker.getDepth(), marker.getName(), marker.getColour());
            }
        }
        return !conflict;
    }
}
