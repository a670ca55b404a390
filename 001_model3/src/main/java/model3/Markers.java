/*
 * Holds the seismic markers of one well in a list kept in ascending depth order and keeps it in
 * step with the WELLSMARK database table. Every insertion goes through add, which asks
 * checkOverlap for the position and rejects a marker whose depth matches another to the hundredth.
 * Loading, storing, deleting and refreshing use the shared SBdb, and changes mark this Observable
 * as changed, though only refresh notifies observers. Many methods lock on the list object while
 * reading or changing it. updateFromMaster merges markers from a master view into the well.
 */
package model3;

import com.valdetix.model3.user.Userdef;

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

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class Markers extends Observable {

    /**
     * Database access for load, store, deleteAll, delete and refresh; delete and setAnalyst allow
     * it to be null.
     */
    private final SBdb sbdb;
    /**
     * Markers in ascending depth order, as kept by inserting at checkOverlap's positions.
     */
    private final ArrayList<SeismicMarker> list = new ArrayList<>();

    public Markers(SBdb db) {
        this.sbdb = db;
    }

    void clear() {
        synchronized (list) {
            list.clear();
        }
    }

    public SeismicMarker get(int i) {
        SeismicMarker m;
        synchronized (list) {
            m = list.get(i);
        }
        return m;
    }

    public int getSize() {
        return list.size();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<SeismicMarker> getList() {
        return list;
    }

    /**
     * A marker clashing in depth makes checkOverlap throw SBException before anything is inserted;
     * the object is marked changed but observers are not notified.
     */
    public boolean add(SeismicMarker seismicMarker) throws SBException {
        synchronized (list) {
            list.add(checkOverlap(seismicMarker), seismicMarker);
        }
        setChanged();
        return true;
    }

    /**
     * Finds the position at which the parameter seismic marker would be inserted into the depth-ordered list. If the
     * marker itself is already in the list, returns -1. If another marker in the list has the same depth, throws an
     * SBException.
     *
     * @param m the marker to add to the list
     * @return the insert position, or -1 if the marker is already in the list.
     *
     */
    public int checkOverlap(SeismicMarker m) throws SBException {

        // Depths are compared in truncated hundredths: 12.345 and 12.349 both become 1234 and
        // clash.
        synchronized (list) {

            Iterator ith = list.iterator();

            int insertPoint = 0;
            int nzD = (int) (m.getDepth() * 100);
            int cD;

            ith = list.iterator();
            while (ith.hasNext()) {
                SeismicMarker compareWith = (SeismicMarker) ith.next();
                if (compareWith == m) {
                    return -1;
                }
                cD = (int) (compareWith.getDepth() * 100);
                if (nzD == cD) {
                    throw new SBException("Seismic marker depth already exists: " + m.toString());
                }
                // The scan relies on ascending order and stops at the first deeper marker, so the
                // insert point counts the shallower ones: with markers at 10 and 20, a new marker
                // at 15 returns 1.
                if (nzD < cD) {
                    break;
                }
                insertPoint++;
            }

            return insertPoint;
        }
    }

    public void load(int wellID) throws SQLException {
        
        // Audit columns are read too so each marker carries an Audit. Rows go through add, so they
        // are sorted and a row clashing in depth is printed and skipped; the list is not cleared
        // first.
        String sql = "SELECT " + "depth,name,colour," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + wellID;

        double depth;
        String name;
        Color colour;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                depth = rs.getDouble("depth");
                name = rs.getString("name");
                colour = ColourUtils.getDBColour(rs.getString("colour"));
                SeismicMarker seismicMarker = new SeismicMarker(depth, name, colour, new Audit(rs));
                // Loaded markers count as STORED, so store writes nothing unless some marker is
                // NOTSTORED.
                seismicMarker.status = SeismicMarker.STORED;
                try {
                    add(seismicMarker);
                } catch (SBException e) {
                    System.out.println("Error adding marker: " + e.getMessage());
                }
            }

        }

    }

    public void loadFromView(SBdb db, String wellCode) throws SQLException {

        synchronized (list) {
            // Unlike load, this starts from an empty list; master rows carry no audit data and
            // their status is whatever the SeismicMarker constructor sets.
            list.clear();
        }

        String sql = "SELECT depth,name,colour"
                + " FROM " + db.DBTableName("WELLSMARK_MASTER")
                + " WHERE well_code=" + SB.DBString(wellCode);

        double depth;
        String name;
        Color colour;
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                depth = rs.getDouble("depth");
                name = rs.getString("name");
                colour = ColourUtils.getDBColour(rs.getString("colour"));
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

    public void deleteAll(int wellID) throws SQLException {

        // Removes the rows only in the database; the in-memory list is left as it is.
        String sql = "DELETE FROM " + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + wellID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }

        setChanged();
    }

    void delete(int wellID, Collection<SeismicMarker> toDelete) throws SQLException {

        // Without a connected database only the in-memory list changes. A marker not in this list
        // raises IllegalArgumentException after markers earlier in the collection were already
        // deleted from the database.
        if (sbdb != null && sbdb.isConnected()) {
            for (SeismicMarker m : toDelete) {
                if (!list.contains(m)) {
                    throw new IllegalArgumentException("Attempt to delete seismic marker from wrong well");
                }
                m.delete(sbdb, wellID);
            }
        }
        synchronized (list) {
            list.removeAll(toDelete);
        }

        setChanged();
    }

    public void store(int wellID) throws SQLException {
        // Writes only when at least one marker is NOTSTORED; then all the well's rows are deleted
        // and every marker written again, all under the list lock.
        synchronized (list) {
            Iterator ith = list.iterator();
            boolean refresh = false;
            while (ith.hasNext()) {
                if (((SeismicMarker) ith.next()).status == SeismicMarker.NOTSTORED) {
                    refresh = true;
                    break;
                }
            }
            if (!refresh) {
                return;
            }

            deleteAll(wellID);

            ith = list.iterator();
            while (ith.hasNext()) {
                ((SeismicMarker) ith.next()).store(sbdb, wellID);
            }

        }
    }

    /**
     * Compares the table with the list, keyed by depth in truncated thousandths (12.3456 gives
     * 12345), and reloads when the table has a row with no matching marker, a row updated after
     * its marker, or fewer distinct depths than the list holds markers.
     */
    void refresh(Statement stmt, int wellID) throws SQLException, SBException {
        String sql = "SELECT depth,updated ";
        sql += " FROM " + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + wellID;

        sql = sbdb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);

        SeismicMarker notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        boolean reload = false;
        synchronized (list) {
            while (rs.next()) {
                int key = (int) (rs.getDouble("depth") * 1000);
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (SeismicMarker o : list) {
                    if (((int) (o.getDepth() * 1000)) != key) {
                        continue;
                    }
                    found = true;
                    if (time != null) {
                        if (time.after(o.getUpdated())) {
                            reload = true;
                            notifier = o;
                            // Only the search for this row stops here; later rows are still
                            // checked and may replace notifier.
                            break;
                        }
                    }
                    break;
                }
                if (!found) {
                    reload = true;
                    // A row with no matching marker already forces a reload, so the scan ends at
                    // once.
                    break;
                }
            }
        }
        // Observers are told about the last marker found with a newer row, else the first marker
        // before the reload, else the first after it; notifier is null if the list is empty both
        // times.
        if (reload || keys.size() < list.size()) {
            if (notifier == null) {
                synchronized (list) {
                    if (!list.isEmpty()) {
                        notifier = list.get(0);
                    }
                }
            }
            // load appends without clearing, so the list is cleared first and the stored markers
            // replace those held.
            clear();
            load(wellID);
            setChanged();
            if (notifier == null) {
                synchronized (list) {
                    if (!list.isEmpty()) {
                        notifier = list.get(0);
                    }
                }
            }
            notifyObservers(notifier);
        }
    }

    /**
     * Overwrites every marker's status with the given value.
     */
    void setIntervalStatus(Color status) {
        synchronized (list) {
            Iterator ith = list.iterator();
            while (ith.hasNext()) {
                ((SeismicMarker) ith.next()).status = status;
            }
        }
    }

    /**
     * Writes markers in ascending depth order, each by its own writeDEX; writeXML below follows
     * the same order.
     */
    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        synchronized (list) {
            Iterator ith = list.iterator();
            while (ith.hasNext()) {
                ((SeismicMarker) ith.next()).writeDEX(out, eol, units);
            }
        }
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        synchronized (list) {
            Iterator ith = list.iterator();

            while (ith.hasNext()) {
                SeismicMarker l = (SeismicMarker) ith.next();
                l.writeXML(out, indent, units);
            }
        }
    }

    /**
     * Refused while a database is connected; only a detached marker set can have its analyst
     * changed here.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for seismic markers");
        }
        synchronized (list) {
            Iterator ith = list.iterator();
            while (ith.hasNext()) {
                ((SeismicMarker) ith.next()).setAnalyst(analyst);
            }
        }
    }

    // checks if any markers exist in the standard wells view, and adds to the database if they don't
    public boolean updateFromMaster(int wellID, String wellCode) throws SQLException, SBException, SBPermissionException {
        
        // Without a master view there is nothing to merge and the call counts as success.
        if (!sbdb.hasSmarkMaster) {
            return true;
        }

        // The master markers go into a separate Markers so that loadFromView, which clears its
        // list, leaves this well's list intact.
        Markers view = new Markers(sbdb);
        
        view.loadFromView(sbdb, wellCode);
        List<SeismicMarker> toAdd = new LinkedList<>();
        boolean conflict = false;

        for (SeismicMarker viewC : view.list) {

            boolean found = false;
            for (SeismicMarker dbC : list) {
                // Depths closer than 0.0029 count as one point, so 100.000 and 100.002 match. A
                // match with equal name and colour needs nothing; any other match is a conflict
                // that ends the scan.
                if (Math.abs(dbC.getDepth() - viewC.getDepth()) < 0.0029f) {  // depths are the same within tolerance
                    if (dbC.getName().equals(viewC.getName()) && dbC.getColour().equals(viewC.getColour())) {
                        found = true;   // share the name and colour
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

        // Missing master markers are gathered before any is added, so a conflict anywhere means
        // none is passed to the well's addMarker and false is returned.
        if (!conflict) {
            Well well = sbdb.getWell(wellID);
            for (SeismicMarker m : toAdd) {
                well.addMarker(m.getDepth(), m.getName(), m.getColour());
            }
        }
        return !conflict;
    }

}
