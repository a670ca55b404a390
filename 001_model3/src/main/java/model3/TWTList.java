/*
 * Keeps a well's table of depth and TWT entries in ascending depth order and converts between the
 * two. Entries enter through add, which keeps the order and drops any entry whose depth falls in a
 * centimetre already used, so lookups such as getTWT, getDepths and getTWTlimits can scan the list
 * once from the top. load fills the table from the well's WELLTWT rows and store(int) rewrites
 * those rows. isDirty and isLoaded link the two: load reads only once until clear, and store(int)
 * writes only after a change. writeDEX and writeXML export the same entries as text.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.status.SbugsStatus;

public class TWTList extends Observable implements SbugsStatus {

    /**
     * Supplies the connection, table names and query rewriting used by load, deleteAll and both
     * store methods.
     */
    SBdb sbdb;
    /**
     * Set when add inserts an entry and cleared by load, clear and store(int); store(int) writes
     * nothing while it is false.
     */
    boolean isDirty = false;
    /**
     * Set by load and store(int) so that a repeated load is skipped; only clear resets it.
     */
    boolean isLoaded = false;
    /**
     * Kept in ascending depth order by add(TWTDepth), and the scans below rely on it. getList
     * returns this same list.
     */
    private final List<TWTDepth> list = new LinkedList<TWTDepth>();
    Color status = UNKNOWN;

    public TWTList(SBdb sbdb) {
        this.sbdb = sbdb;
    }

    public int getSize() {
        return list.size();
    }

    public List<TWTDepth> getList() {
        return list;
    }

    public TWTDepth get(int row) {
        return (list.get(row));
    }

    /**
     * Deepest depth, taken from the last entry because the list is sorted; 0 when the list is
     * empty.
     */
    public double getBaseDD() {

        if (list.isEmpty()) {
            return(0D);
        } else {
            return(list.get(list.size() - 1).getDepth());
        }
    }

    public double getTopDD() {
        if (list.isEmpty()) {
            return(0D);
        } else {
            return(list.get(0).getDepth());
        }
    }

    /**
     * Smallest TWT over every entry rather than just the first, because TWT need not rise with
     * depth; 0 when the list is empty.
     */
    public double getTopTWT() {
        Iterator it2 = list.iterator();
        if (list.isEmpty()) {
            return(0D);
        }
        double toptwt = list.get(0).getTWT();

        while(it2.hasNext()) {
            double twt = ((TWTDepth)it2.next()).getTWT();
            if (twt < toptwt) {
                toptwt = twt;
            }
        }
        return(toptwt);
    }



    public Color getStatus() {
        return status;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    public String statusString() {
        String string = "(No data)";
        if (!list.isEmpty()) {
            String topdepth = "" + SB.getDepthString(list.get(0).getDepth(), 'M', 2);
            String basedepth = "" + SB.getDepthString(list.get(list.size() - 1).getDepth(), 'M', 2);
            string = topdepth + " - " + basedepth;
        }
        return string;
    }

    /**
     * Largest TWT over every entry; 0 when the list is empty. The running maximum starts at 0, so
     * the result is never below 0.
     */
    public double getBaseTWT() {
        if (list.isEmpty()) {
            return(0D);
        }
        Iterator it2 = list.iterator();
        double basetwt = 0D;
        while(it2.hasNext()) {
            double twt = ((TWTDepth)it2.next()).getTWT();
            if (twt > basetwt) {
                basetwt = twt;
            }
        }
        return(basetwt);

    }

    /**
     * Returns the deepest stored entry at or above dDepth without interpolating, so entries (100,
     * 50) and (200, 120) with dDepth 150 give the (100, 50) entry itself. When dDepth lies above
     * the first entry, the call falls back to getTWT, which holds the first entry's TWT.
     */
    public TWTDepth getMaxTWT(double dDepth) {
        TWTDepth twt = null, newTWTDepth = null;

        // Fewer than two entries: a new entry at dDepth is made, using the single entry's TWT, or
        // dDepth itself as the TWT when the list is empty.
        if (list.size() < 2) {
            return(new TWTDepth(dDepth, list.size() == 1 ? list.get(0).getTWT() : dDepth));
        }

        ListIterator it = list.listIterator();
        while(it.hasNext()) {
            twt = (TWTDepth) it.next();

            if (twt.getDepth() <= dDepth) {
                if (newTWTDepth == null || twt.getDepth() > newTWTDepth.getDepth()) {
                    newTWTDepth = twt;
                }
            }
        }

        if (newTWTDepth == null) {
            return(getTWT(dDepth));
        } else {
            return(newTWTDepth);
        }
    }

    /**
     * Interpolates linearly between the entries that bracket dDepth, or returns a stored entry
     * that lies within 0.001 of it. Depths above the first entry keep the first entry's TWT, and
     * depths below the last entry are extrapolated from the last two. Example with (100, 50) and
     * (200, 120): dDepth 150 gives 50 * 70 / 100 + 50 = 85, and dDepth 250 gives 150 * 70 / 100 +
     * 50 = 155.
     */
    public TWTDepth getTWT(double dDepth) {
        TWTDepth twt = null, newTWTDepth = null;

        if (list.size() < 2) {
            return(new TWTDepth(dDepth, list.size() == 1 ? list.get(0).getTWT() : dDepth));
        }
        double d1 = 0D, d2 = 0D, twt1 = 0, twt2 = 0, vs1 = 0, vs2 = 0, sa = 0;

        ListIterator it = list.listIterator();
        while(it.hasNext()) {

            // Read before next(), so this is true only for the first entry.
            boolean first = !it.hasPrevious();
            twt = (TWTDepth) it.next();

            if (first && dDepth < twt.getDepth() - 0.001) {
                return(new TWTDepth(dDepth, twt.getTWT()));
            }

            if (Math.abs(twt.getDepth() - dDepth) < 0.001) {
                return(twt);
            }

            // The first entry deeper than dDepth closes the bracket, while d1 and twt1 still hold
            // the entry before it.
            if (dDepth > d1 && dDepth < twt.getDepth()) {
                d2 = twt.getDepth();
                twt2 = twt.getTWT();
                break;
            } else if (!it.hasNext()) {
                d2 = twt.getDepth();
                twt2 = twt.getTWT();
                break;
            } else {
                d1 = twt.getDepth();
                twt1 = twt.getTWT();
            }
        }

        sa = dDepth - d1;
        newTWTDepth = new TWTDepth(dDepth, sa * (twt2 - twt1) / (d2 - d1) + twt1);
        return(newTWTDepth);

    }

    /**
     * Gets the min and max TWT between the specified depth range
     * @param fromDepth   Begin depth
     * @param toDepth     End depth
     * @param limitToSurveyRange Use only the table entries inside the depth range, not the interpolated TWT at its ends
     * @return the min and max TWT
     */
    public float[] getTWTlimits(double fromDepth, double toDepth, boolean limitToSurveyRange) {
        // With limitToSurveyRange the limits start at 99999 and 0, so a range that holds no entry
        // returns {99999, 0}. Without it they start from the TWTs interpolated at both ends.
        // Example with (100, 50), (150, 40), (200, 120) over 120 to 200: the start is getTWT(120)
        // = 46 and 120, and the entry at 150 lowers the minimum to 40.
        TWTDepth twt, d1, d2;

        if (list.isEmpty()) {
            return(new float[]{0F, 0F});
        }

        float[] limits = new float[2];
        if (limitToSurveyRange) {
            limits[0] = 99999F;
            limits[1] = 0F;
        } else {
            d1 = getTWT(fromDepth);
            d2 = getTWT(toDepth);

            limits[0] = (float)Math.min(d1.getTWT(), d2.getTWT());
            limits[1] = (float)Math.max(d1.getTWT(), d2.getTWT());
        }

        // The list is in depth order, so entries shallower than fromDepth are skipped and the scan
        // stops at the first entry deeper than toDepth.
        Iterator it = list.iterator();
        while(it.hasNext()) {
            twt = (TWTDepth) it.next();
            if (twt.getDepth() < fromDepth) {
                continue;
            }
            if (twt.getDepth() > toDepth) {
                break;
            }
            if (twt.getTWT() < limits[0]) {limits[0] = (float)twt.getTWT();};
            if (twt.getTWT() > limits[1]) {limits[1] = (float)twt.getTWT();};
        }

        return(limits);
    }


    /**
     * Walks consecutive pairs of entries and interpolates a depth inside each pair whose TWT span
     * holds twt. Several depths can result because TWT need not rise with depth. An empty array
     * means no pair spans twt, and null means fewer than two entries. Example with the pair (100,
     * 50) to (200, 120) and twt 85: 200 + (85 - 120) * (-100 / -70) = 150.
     */
    public TWTDepth[] getDepths(double twt) {

        if (list.size() < 2) {
            return null;
        }

        ListIterator it = list.listIterator();
        TWTDepth twtdepth = null, last = null;
        ArrayList depths = new ArrayList();

        while(it.hasNext()) {
            twtdepth = (TWTDepth) it.next();

            // A stored entry within 0.001 of twt is returned alone, and any depths already found
            // in earlier pairs are dropped.
            if (Math.abs(twtdepth.getTWT() - twt) < 0.001) {
                return(new TWTDepth[]{twtdepth});
            }

            if (last != null && twt > Math.min(twtdepth.getTWT(), last.getTWT()) && twt <= Math.max(twtdepth.getTWT(), last.getTWT())) {
                /**
                 * Get the depth corresponding to the supplied twt time span between the current depth and the 
                 * previous one in the traverse
                 */
                double twt1 = twtdepth.getTWT();
                double twt2 = last.getTWT();
                double d1 = twtdepth.getDepth();
                double d2 = last.getDepth();
                double newDD = d1 + (twt - twt1) * ((d2 - d1) / (twt2 - twt1));
                depths.add(new TWTDepth(newDD, twt));
            }

            last = twtdepth;
        }

        return((TWTDepth[])depths.toArray(new TWTDepth[depths.size()]));
    }

    /**
     * Like getDepths, but extrapolates below the last entry when no depth is found.
     * @param twt the TWT to look up
     * @return the matching depths, or null if the table is empty
     */
    public TWTDepth[] getDepthsWithExtrapolation(double twt) {
        if (list.isEmpty()) {
            return null;
        }

        TWTDepth[] depths = getDepths(twt);
        // getDepths gives null for a single entry and an empty array when no pair spans twt. A
        // single-entry list still ends as null, because extrapolation needs two entries.
        if (depths == null || depths.length == 0) {
            TWTDepth extrapolatedBelow = getExtrapolatedDDepthBelowLast(twt);
            if (extrapolatedBelow != null) {
                depths = new TWTDepth[] {extrapolatedBelow};
            }
        }
        return depths;
    }

    /**
     * Applies only when twt exceeds the last TWT, using the depth-per-TWT rate of the last two
     * entries. Example with (100, 50) then (200, 120) and twt 155: 200 + (100 / 70) * 35 = 250.
     */
    private TWTDepth getExtrapolatedDDepthBelowLast(final double twt) {

        if (list == null || list.isEmpty() || list.size() == 1) {
            return null;
        }

        TWTDepth lastNode = list.get(list.size() - 1);
        TWTDepth extrapolated = null;

        if (twt > lastNode.getTWT()) {
            final TWTDepth penultimateNode = list.get(list.size() - 2);
            final double ddDiffBetween = lastNode.getDepth() - penultimateNode.getDepth();
            final double twtDiffBetween = lastNode.getTWT() - penultimateNode.getTWT();
            final double twtDiffAbove = twt - lastNode.getTWT();
            double ddValue;

            if (twtDiffBetween <= 0) {
                // TWT does not increase over the last two entries: step depth one-to-one with TWT
                ddValue = lastNode.getDepth() + (twt - lastNode.getTWT());
            } else {
                ddValue = lastNode.getDepth() + ((ddDiffBetween / twtDiffBetween) * twtDiffAbove);
            }
            // A result that overflows to infinity is dropped, and null is returned instead.
            if (ddValue != Double.POSITIVE_INFINITY && ddValue != Double.NEGATIVE_INFINITY) {
                extrapolated = new TWTDepth(ddValue, twt);
            }
        }
        return extrapolated;
    }

    /**
     * Writes the row only when add() accepts it, so a depth already in the list is not stored
     * again.
     */
    public void add(TWTDepth twt, int wellID) throws SBException,SQLException {

        // add(twt) still marks the list dirty, so a later store(wellID) deletes and rewrites every
        // row for the well.
        if (add(twt)) {
            store(wellID, twt);
        }
    }

    /**
     * Inserts in depth order comparing depths truncated to centimetres. The same object, or a
     * different entry at the same centimetre, is not inserted and returns false.
     */
    public boolean add(TWTDepth twt) throws SBException {

        Iterator it = list.iterator();
        int insertPoint = 0;
        // Depths are compared as whole centimetres, and the cast truncates toward zero. Example
        // with 100.00 and 200.00 stored: 150.004 becomes 15000 and goes in at index 1, while
        // 100.009 becomes 10000, matches the first entry and is dropped.
        int nzD = (int)(twt.getDepth() * 100);
        boolean ignore = false;

        while (it.hasNext()) {
            TWTDepth compareWith = (TWTDepth) it.next();
            if (compareWith == twt) {
                return(false);
            }

            int cD = (int)(compareWith.getDepth() * 100);
            if (nzD == cD) {
                ignore = true;
            }

            // The list is ascending, so the first deeper entry marks the insertion point.
            if (nzD < cD) {
                break;
            }
            insertPoint++;
        }

        if (!ignore) {
            list.add(insertPoint, twt);

            isDirty = true;
        }
        return(!ignore);

    }

    /**
     * Each row goes through add, so the rows end up depth-sorted and a row that falls in an
     * already used centimetre is dropped. The flags set at the end make a second call do nothing
     * until clear.
     */
    public void load(int wellID) throws SQLException {
        if (!isLoaded) {

            // Empties the in-memory list first so earlier entries are not merged with the rows
            // read.
            clear();

            String sql = "SELECT ddepth, TWT FROM " + sbdb.DBTableName("WELLTWT") + " WHERE well_id=" + wellID;

            java.sql.Statement stmt = sbdb.getDatabase().createStatement();
            java.sql.ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {

                try {
                    double dDepth   = rs.getDouble("ddepth");
                    double twtValue = rs.getDouble("TWT");
                    TWTDepth twt = new TWTDepth(dDepth, twtValue);
                    add(twt);
                } catch (SBException se) {
                    System.out.println(se.getMessage());
                }
            }

            stmt.close();
            isDirty = false;
            isLoaded = true;
        }
    }

    /**
     * Deletes the well's rows only; the in-memory list and its flags are left unchanged.
     */
    public void deleteAll(int wellID) throws SQLException {

        String sql = "DELETE FROM " + sbdb.DBTableName("WELLTWT") + " WHERE well_id=" + wellID;
        java.sql.Statement stmt = sbdb.getDatabase().createStatement();
        stmt.executeUpdate(sbdb.modQuery(sql));
        stmt.close();

    }

    /**
     * Resetting isLoaded lets the next load read the database again.
     */
    public void clear() {
        isDirty = false;
        isLoaded = false;
        list.clear();
    }

    /**
     * Inserts one row; the statement is closed in finally even when the insert fails.
     */
    private void store(int wellID, TWTDepth tvd) throws SQLException {
        String sql2 = "INSERT INTO " + sbdb.DBTableName("WELLTWT") + "(well_id,ddepth,twt) VALUES (" + wellID;
        sql2 = sql2 + ",?,?)";
        java.sql.PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sql2);
        pstmt.setDouble(1, tvd.getDepth());
        pstmt.setDouble(2, tvd.getTWT());
        try {
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Deletes every stored row for the well and then inserts each entry in depth order, but only
     * when the list changed since it was last loaded or stored.
     */
    public void store(int wellID) throws SQLException {

        if (isDirty) {
            Iterator it = list.iterator();

            //Clean up any old data
            deleteAll(wellID);
            //Store new data
            it = list.iterator();
            java.sql.Statement stmt = sbdb.getDatabase().createStatement();
            while (it.hasNext()) {
                TWTDepth twt = (TWTDepth) it.next();
                // Depth and TWT enter the SQL text in Java's default string form for a double.
                String sql = "INSERT INTO " + sbdb.DBTableName("WELLTWT") + "(well_id,ddepth,twt) VALUES (" + wellID + "," + twt.getDepth() + "," + twt.getTWT() + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            stmt.close();
            isDirty = false;
            isLoaded = true;
        }
    }

    /**
     * Writes a [TWT] section with one line per entry, each with two decimals, followed by a blank
     * line; an empty list writes nothing.
     */
    void writeDEX(FileWriter out, String eol, char units)
            throws IOException {
        if (list.size() > 0) {
            Iterator it = list.iterator();
            out.write("[TWT]" + eol);
            while (it.hasNext()) {
                TWTDepth twt = (TWTDepth) it.next();
                out.write("Depth/TWT = " + SB.getDepthString(twt.getDepth(), units, 2).trim() + " : " + SB.floatString(twt.getTWT(), 2) + eol);
            }
            out.write(eol);
        }
    }

    /**
     * ind holds indent spaces, so TWTData sits one step in and its fields two steps in. An empty
     * depth or TWT string leaves that field out.
     */
    void writeXML(BufferedWriter out, int indent, char units)
            throws IOException {
        String ind = new String();
        while (ind.length() < indent) {
            ind = ind + " ";
        }
        if (list.size() > 0) {
            Iterator it = list.iterator();
            out.write("<TWTList>\n");
            while (it.hasNext()) {
                TWTDepth twt = (TWTDepth) it.next();
                String depth = SB.getDepthString(twt.getDepth(), units, 2).trim();
                String twtString = SB.floatString(twt.getTWT(), 2);
                out.write(ind + "<TWTData>\n");
                if (depth != null && depth.length() > 0)
                    out.write(ind + ind + "<DrilledDepth>" + depth + "</DrilledDepth>\n");
                if (twtString != null && twtString.length() > 0)
                    out.write(ind + ind + "<TWT>" + twtString + "</TWT>\n");
                out.write(ind + "</TWTData>\n");
            }
            out.write("</TWTList>\n");
        }
    }
}
