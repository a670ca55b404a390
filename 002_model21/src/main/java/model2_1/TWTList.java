/*
 * Keeps one well's depth/TWT pairs in memory in ascending depth order and converts between depth
 * and TWT by linear interpolation between neighbouring pairs. add(TWTDepth) maintains the order
 * and drops entries whose depth matches an existing one at hundredths resolution. add(twt, wellID)
 * writes a single new row to the WELLTWT table at once. load fills the list from WELLTWT only once
 * until clear resets the flags, and store(int) rewrites the table only when isDirty is set. The
 * lookups getTWT, getMaxTWT, getDepths and getTWTlimits, and the writeDEX and writeXML exports,
 * all walk the list in that depth order.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.exception.StackError;
import util.status.SbugsStatus;

public class TWTList extends Observable implements SbugsStatus {

    /**
     * Provides the connection and the WELLTWT table name to every SQL method; the Statement-based
     * queries are also passed through its modQuery.
     */
    SBdb db;

    /**
     * Set only when add really inserts an entry; cleared by load, store(int) and clear, and
     * store(int) does nothing while it is false.
     */
    boolean isDirty = false;
    /**
     * Guards load so the table is read once; clear resets it, and store(int) sets it because the
     * table then matches the list.
     */
    boolean isLoaded = false;

    /**
     * Kept in ascending depth order by add; the depth lookups and the early exit in getTWTlimits
     * depend on that order.
     */
    private List<TWTDepth> list = new LinkedList<>();

    /**
     * Starts as UNKNOWN from SbugsStatus and changes only through setStatus.
     */
    Color status = UNKNOWN;

    public TWTList(SBdb db) {
        this.db = db;
    }

    public int getSize() {
        return list.size();
    }

    public List<TWTDepth> getList() {
        return list;
    }

    public TWTDepth get(int row) {
        return list.get(row);
    }

    /**
     * The last entry is the deepest because the list is depth-sorted; an empty list gives 0.0.
     */
    public double getBaseDD() {
        if (list.isEmpty()) {
            return 0.0;
        }
        return list.get(list.size() - 1).getDepth();
    }

    public double getTopDD() {
        if (list.isEmpty()) {
            return 0.0;
        }
        return list.get(0).getDepth();
    }

    /**
     * Returns the smallest TWT over all entries, not the first entry's TWT, because add does not
     * require TWT to rise with depth; an empty list gives 0.0.
     */
    public double getTopTWT() {
        Iterator<TWTDepth> it = list.iterator();

        if (list.isEmpty()) {
            return 0.0;
        } else {
            double toptwt = list.get(0).getTWT();

            while (it.hasNext()) {
                double twt = it.next().getTWT();
                if (twt < toptwt) {
                    toptwt = twt;
                }
            }
            return toptwt;
        }
    }

    public Color getStatus() {
        return status;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    /**
     * Formats both depths with SB.getDepthString using 'M' and 2, joined by " - ".
     */
    public String statusString() {
        String string = "(No data)";
        if (!list.isEmpty()) {
            String topdepth = "" + SB.getDepthString(list.get(0).getDepth(), 'M', 2);
            String basedepth = "" + SB.getDepthString(list.get(list.size() - 1).getDepth(), 'M', 2);
            string = topdepth + " - " + basedepth;
        }
        return string;
    }

    public double getBaseTWT() {
        if (list.isEmpty()) {
            return 0.0;
        }
        Iterator<TWTDepth> it = list.iterator();

        // The running maximum starts at 0.0, so the result is 0.0 when every TWT is zero or below.
        double basetwt = 0.0;

        while (it.hasNext()) {
            double twt = it.next().getTWT();
            if (twt > basetwt) {
                basetwt = twt;
            }
        }
        return basetwt;
    }

    /**
     * Returns the stored entry that is deepest while still at or above dDepth, so its depth can be
     * shallower than dDepth; for entries at 100 and 200, dDepth 150 returns the 100 entry. Under
     * two entries it builds a pair at dDepth using the single TWT, or dDepth itself when empty,
     * and when dDepth is above every entry it falls back to getTWT.
     */
    public TWTDepth getMaxTWT(double dDepth) {
        TWTDepth newTWTDepth = null;
        try {
            if (list.size() < 2) {
                return new TWTDepth(dDepth, (list.size() == 1) ? list.get(0).getTWT() : dDepth);
            }
            ListIterator it = list.listIterator();

            TWTDepth twt;

            while (it.hasNext()) {
                twt = (TWTDepth) it.next();
                if (twt.getDepth() <= dDepth) {
                    if (newTWTDepth == null) {
                        newTWTDepth = twt;
                    } else if (twt.getDepth() > newTWTDepth.getDepth()) {
                        newTWTDepth = twt;
                    }
                }
            }

            if (newTWTDepth != null) {
                return newTWTDepth;
            } else {
                return getTWT(dDepth);
            }
        } catch (SBException se) {
            System.out.println(se.getMessage());
            se.printStackTrace();
            return newTWTDepth;
        }

    }

    public TWTDepth getTWT(double dDepth) {
        TWTDepth newTWTDepth = null;
        TWTDepth twt;

        try {

            // Under two points nothing can be interpolated: one point gives its TWT at any depth,
            // and an empty list gives dDepth * 1000.0 as the TWT.
            if (list.size() < 2) {
                return new TWTDepth(dDepth, (list.size() == 1) ? list.get(0).getTWT() : dDepth * 1000.0d);
            }

            double d1 = 0.00d;
            double d2 = 0.00d;
            double twt1 = 0.00d;
            double twt2 = 0.00d;
            double vs1 = 0.00d;
            double vs2 = 0.00d;
            double sa;

            ListIterator it = list.listIterator();

            while (it.hasNext()) {
                // Tested before next(), so it is true only for the first entry.
                boolean first = !it.hasPrevious();
                twt = (TWTDepth) it.next();

                // A depth more than 0.001 above the first entry takes the first entry's TWT
                // instead of being extrapolated upward.
                if (first && (dDepth < twt.getDepth() - 0.001d)) {
                    return new TWTDepth(dDepth, twt.getTWT());
                } else if (Math.abs(twt.getDepth() - dDepth) < 0.001d) {
                    return twt;
                } else if ((dDepth > d1) && (dDepth < twt.getDepth())) {
                    d2 = twt.getDepth();
                    twt2 = twt.getTWT();
                    break;
                }
                if (it.hasNext()) {
                    d1 = twt.getDepth();
                    twt1 = twt.getTWT();
                } else {
                    d2 = twt.getDepth();
                    twt2 = twt.getTWT();
                    break;
                }
            }

            // twt1 + (dDepth - d1) * (twt2 - twt1) / (d2 - d1); with (100,50),(200,150) at 150
            // this gives 50 + 50*100/100 = 100.
            sa = (dDepth - d1);
            newTWTDepth = new TWTDepth(dDepth, ((sa * (twt2 - twt1)) / (d2 - d1)) + twt1);

            return newTWTDepth;

        } catch (SBException se) {
            System.out.println(se.getMessage());
            se.printStackTrace();
            return newTWTDepth;
        }

    }

    /**
     * Returns {min TWT, max TWT} for the window fromDepth..toDepth. With limitToSurveyRange only
     * stored entries inside the window count, so a window holding none returns {99999, 0};
     * otherwise getTWT at both ends seeds the range, so interpolated or extrapolated edges are
     * included.
     */
    public float[] getTWTlimits(double fromDepth, double toDepth, boolean limitToSurveyRange) {
        if (list.isEmpty()) {
            return new float[]{0.0f, 0.0f};
        }
        float[] limits = new float[2];

        if (limitToSurveyRange) {
            limits[0] = 99999f;
            limits[1] = 0.0f;
        } else {

            TWTDepth d1 = getTWT(fromDepth);
            TWTDepth d2 = getTWT(toDepth);

            limits[0] = (float) Math.min(d1.getTWT(), d2.getTWT());
            limits[1] = (float) Math.max(d1.getTWT(), d2.getTWT());
        }

        // Entries above fromDepth are skipped, and the loop stops at the first entry deeper than
        // toDepth, which is correct only because the list is depth-sorted.
        Iterator<TWTDepth> it = list.iterator();
        while (it.hasNext()) {
            TWTDepth node = it.next();

            if (node.getDepth() < fromDepth) {
            } else if (node.getDepth() > toDepth) {
                break;
            } else {
                if ((double) node.getTWT() < (double) limits[0]) {
                    limits[0] = (float) node.getTWT();
                }
                if ((double) node.getTWT() > (double) limits[1]) {
                    limits[1] = (float) node.getTWT();
                }
            }

        }
        return limits;
    }

    /**
     * Inverse lookup that yields one interpolated depth for each consecutive pair whose TWT span
     * holds twt, so a TWT that folds back gives several depths. Returns null under two entries and
     * an empty array when no pair spans twt.
     */
    public TWTDepth[] getDepths(double twt) {

        if (list.size() < 2) {
            return null;
        }

        ListIterator it = list.listIterator();
        TWTDepth last = null;

        ArrayList<TWTDepth> depths = new ArrayList<>();

        while (it.hasNext()) {
            TWTDepth twtdepth = (TWTDepth) it.next();

            // A near-exact match ends the search at once with that entry alone, dropping any
            // depths already collected.
            if (Math.abs(twtdepth.getTWT() - twt) < 0.001) {
                return new TWTDepth[]{twtdepth};
            }

            if ((last != null)
                    && (twt > Math.min(twtdepth.getTWT(), last.getTWT()))
                    && (twt <= Math.max(twtdepth.getTWT(), last.getTWT()))) {
                try {
                    double twt1 = twtdepth.getTWT();
                    double twt2 = last.getTWT();
                    double d1 = twtdepth.getDepth();
                    double d2 = last.getDepth();
                    // Example: last (100,50), current (200,150), twt 100 gives 200 +
                    // (100-150)*((100-200)/(50-150)) = 150.
                    double newDD = (d1 + (((twt - twt1) * ((d2 - d1) / (twt2 - twt1)))));

                    depths.add(new TWTDepth(newDD, twt));

                } catch (SBException e) {
                    StackError.showStackError("Error", e);
                }
            }
            last = twtdepth;
        }

        return depths.toArray(new TWTDepth[depths.size()]);
    }

// Add an entry to the data model, and store in database
    public void add(TWTDepth twt, int wellID) throws SBException, SQLException {
        // If new entry, then store in DB.
        if (add(twt) && containsEntry(twt)) {
            // add(twt) returns true even when it skips the entry as a same-depth duplicate, so the
            // identity check in containsEntry confirms the entry really went into the list before
            // the row is inserted.
            store(wellID, twt);
        }
    }

    /**
     * Uses == rather than equals, so only the exact object passed to add counts.
     */
    private boolean containsEntry(TWTDepth twt) {
        for (TWTDepth entry : list) {
            if (entry == twt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts before the first deeper entry, compared as (int)(depth*100): 100.004 and 100.009
     * both give 10000, so the newer entry is dropped and the old one kept. Returns false when it
     * meets the same object already in the list; a dropped duplicate still returns true.
     */
    public boolean add(TWTDepth twt) throws SBException {
        Iterator it = list.iterator();

        int insertPoint = 0;
        int cD;
        int nzD = (int) (twt.getDepth() * 100.0d);
        boolean ignore = false;
        while (it.hasNext()) {
            TWTDepth compareWith = (TWTDepth) it.next();
            if (compareWith == twt) {
                return false;
            }
            cD = (int) (compareWith.getDepth() * 100.0d);
            if (nzD == cD) {
                ignore = true;
            }
            if (nzD < cD) {
                break;
            }
            insertPoint++;
        }
        if (!ignore) {
            list.add(insertPoint, twt);
            // Only a real insertion marks the list dirty.
            isDirty = true;
        }
        return true;
    }

    /**
     * Does nothing once loaded, so call clear first to reread. Rows go through add, so they come
     * out depth-sorted, and a later row at the same hundredths depth as an earlier one is dropped.
     */
    public void load(int wellID) throws SQLException {
        if (!isLoaded) {
            clear();
            String sql = "SELECT ddepth, TWT FROM " + db.DBTableName("WELLTWT") + " WHERE well_id=" + wellID;
            Statement stmt = db.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));

            TWTDepth twt;
            while (rs.next()) {
                try {
                    double dDepth = rs.getDouble("ddepth");
                    double dTwt = rs.getDouble("TWT");
                    twt = new TWTDepth(dDepth, dTwt);
                    add(twt);
                } catch (SBException se) {
                    System.out.println(se.getMessage());
                }
            }
            stmt.close();
            // add marked the list dirty for each row, but the list now matches the table.
            isDirty = false;
            isLoaded = true;
        }
    }

    /**
     * Removes every WELLTWT row for the well and leaves the in-memory list and flags untouched.
     */
    public void deleteAll(int wellID) throws SQLException {
        String sql = "DELETE FROM " + db.DBTableName("WELLTWT") + " WHERE well_id=" + wellID;
        Statement stmt = db.getDatabase().createStatement();
        stmt.executeUpdate(db.modQuery(sql));
        stmt.close();
    }

// Empties the in-memory list and resets the loaded and dirty flags.
    public void clear() {
        // Because isLoaded is reset, the next load call reads the table again.
        isDirty = false;
        isLoaded = false;
        list.clear();
    }

// Store data for a new entry in the database
    private void store(int wellID, TWTDepth tvd) throws SQLException {
        // wellID is concatenated into the SQL, while depth and TWT are bound as the two
        // parameters.
        String sql = "INSERT INTO " + db.DBTableName("WELLTWT") + "(well_id,ddepth,twt) VALUES (" + wellID;

        sql = sql + ",?,?)";

        PreparedStatement pstmt = db.getDatabase().prepareStatement(sql);

        pstmt.setDouble(1, tvd.getDepth());
        pstmt.setDouble(2, tvd.getTWT());

        try {
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /**
     * When dirty, deletes all of the well's rows and inserts one row per entry in depth order. If
     * a statement throws, isDirty stays true, so a later call repeats the whole delete and
     * rewrite.
     */
    public void store(int wellID) throws SQLException {
        if (isDirty) {
            TWTDepth twt;
            Iterator it = list.iterator();

            deleteAll(wellID);

            it = list.iterator();

            Statement stmt = db.getDatabase().createStatement();

            while (it.hasNext()) {
                twt = (TWTDepth) it.next();
                String sql = "INSERT INTO " + db.DBTableName("WELLTWT") + "(well_id,ddepth,twt) VALUES (" + wellID + "," + twt.getDepth() + "," + twt.getTWT() + ")";
                stmt.executeUpdate(db.modQuery(sql));
            }

            stmt.close();
            isDirty = false;
            isLoaded = true;
        }
    }

    /**
     * Writes a [TWT] header, one "Depth/TWT = depth : twt" line per entry with the depth formatted
     * in the given units and the TWT to 2 places, then a blank line; an empty list writes nothing.
     */
    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        if (list.size() > 0) {
            Iterator it = list.iterator();
            TWTDepth twt;

            out.write("[TWT]" + eol);

            while (it.hasNext()) {
                twt = (TWTDepth) it.next();
                out.write("Depth/TWT = " + SB.getDepthString(twt.getDepth(), units, 2).trim() + " : " + SB.floatString(twt.getTWT(), 2) + eol);
            }
            out.write(eol);
        }
    }

    /**
     * indent spaces prefix each TWTData tag and twice that prefix its children, while the TWTList
     * tags stay unindented. A child is left out when its formatted text is empty, and an empty
     * list writes nothing.
     */
    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = new String();
        while (ind.length() < indent) {
            ind += " ";
        }

        if (list.size() > 0) {
            Iterator it = list.iterator();
            TWTDepth twt;

            out.write("<TWTList>\n");

            while (it.hasNext()) {
                twt = (TWTDepth) it.next();
                String depth = SB.getDepthString(twt.getDepth(), units, 2).trim();
                String twtString = SB.floatString(twt.getTWT(), 2);

                out.write(ind + "<TWTData>\n");
                if ((depth != null) && (depth.length() > 0)) {
                    out.write(ind + ind + "<DrilledDepth>" + depth + "</DrilledDepth>\n");
                }
                if ((twtString != null) && (twtString.length() > 0)) {
                    out.write(ind + ind + "<TWT>" + twtString + "</TWT>\n");
                }
                out.write(ind + "</TWTData>\n");
            }
            out.write("</TWTList>\n");
        }
    }
}
