/*
 * Holds one well's deviation survey as TVDepth nodes kept in ascending drilled-depth order, for
 * either the plan or the actual survey, and loads and saves it through the WELLTVD and TVDHDR
 * tables reached via SBdb. The node list, the header text and datum, and the isDirty and isLoaded
 * flags are shared by every method. load fills the list once, add inserts in order and marks the
 * list dirty, and store(wellID) rewrites the well's rows only while it is dirty. The query methods
 * convert between drilled depth, TVD and vertical section by linear interpolation between
 * neighbouring nodes, and extrapolate past the first or last node; writeDEX and writeXML print the
 * nodes.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import util.SB;
import util.SBException;
import util.SBObservable;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * A generic TVDList.
 * <p>
 * Sorted list of TVDepth entries
 */

public class TVDList extends SBObservable implements SbugsStatus {

    /* database connection */
    private SBdb db;

    /**
     * Set by add and setHeader and cleared by load, clear and store(wellID); while it is false,
     * store(wellID) writes nothing at all.
     */
    boolean isDirty = false;     // edits?
    /**
     * Once true, load returns at once without querying; clear resets it so the next load reads the
     * database again.
     */
    boolean isLoaded = false;    // loaded values?
    /**
     * When db.hasTVDplan() is true, this selects rows whose isplan column is 1 for a plan and 0
     * for an actual survey, in every SELECT, DELETE and INSERT below.
     */
    boolean isPlan = false;      // is this a plan or actual?
    /**
     * the header
     */
    private String headerText;
    /**
     * load sets 1 when no header row exists, store writes the header only when the text is
     * non-null or the datum is not 1, and isIsTVDSS treats 2 as sea level.
     */
    private int datum;

    /**
     * the list of TVDepth
     */
    private List<TVDepth> list = new LinkedList<>();
    /**
     * Only read and written through getStatus and setStatus; it starts as UNKNOWN from
     * SbugsStatus.
     */
    Color status = UNKNOWN;
    /**
     * Tolerance used only by getDepths; getDepth and getTVD compare against a fixed 0.001 instead.
     */
    private static double DELTA = 0.00001;

    /**
     * create an empty list for the given database
     */
    public TVDList(SBdb db, boolean isPlan) {
        this.db = db;
        this.isPlan = isPlan;
    }

    /**
     * get number of nodes
     */
    public int getSize() {
        return list.size();
    }

    /**
     * Ignores db and returns the plan-flag column name, which is spliced into WHERE clauses and
     * INSERT column lists.
     */
    private static String getPlanDBString(SBdb db) {

        return "isplan";
    }

    /**
     * get node at row
     */
    public TVDepth get(int row) {
        return list.get(row);
    }

    /**
     * get iterator
     */
    public Iterator<TVDepth> getIterator() {
        return list.iterator();
    }

    /**
     * get list iterator
     */
    public ListIterator<TVDepth> getListIterator() {
        return list.listIterator();
    }

    /**
     * get list
     */
    public List<TVDepth> getList() {
        // Returns the live backing list, so edits made through it skip the ordered insertion in
        // add and do not set isDirty; load replaces the list object, so a reference held from
        // before a load no longer reflects the survey.
        return list;
    }

    /**
     * add to list
     */
    public boolean add(TVDepth tvd) throws SBException {

        ListIterator it;
        TVDepth compareWith;
        int cD;

        // Walks the sorted list once to find the index of the first node that is deeper than the
        // new node.
        it = list.listIterator();

        int insertPoint = 0;
        // Depths are compared at 0.01 resolution by scaling by 100 and truncating, so 1234.567 and
        // 1234.561 both become 123456 and the second one is treated as a duplicate.
        int nzD = (int) (tvd.getDDepth() * 100);

        boolean ignore = false;

        while (it.hasNext()) {
            compareWith = (TVDepth) it.next();

            // The very same object is already in the list; nothing is changed.
            if (compareWith == tvd) {
                return false; // cannot insert into same list
            }

            cD = (int) (compareWith.getDDepth() * 100);

            // IF new D == old D THEN don't insert.
            if (nzD == cD) {
                // A duplicate does not stop the walk; it only blocks the insert after the loop.
                ignore = true;
            }

            // IF new D < old D THEN insert here.
            if (nzD < cD) {
                break;
            }

            // Example: with nodes at 100, 200 and 300, adding 250 (nzD 25000) passes 10000 and
            // 20000, so insertPoint is 2, then stops at 30000 and the node lands at index 2.
            insertPoint++;
        }

        if (!ignore) {
            list.add(insertPoint, tvd);
            // Flags the observable as changed and marks the list for rewriting by store(wellID).
            setChanged();
            isDirty = true;
        }

        // True only when the node was inserted.
        return !ignore;
    }

    /**
     * add to list and immediate store to DB
     */
    public void add(TVDepth tvd, int wellID) throws SBException, SQLException {
        // Writes the single new row at once, but add has also set isDirty, so a later
        // store(wellID) still deletes and rewrites every row for the well.
        if (add(tvd)) {
            store(wellID, tvd);
        }
    }

    /**
     * load from DB
     */
    public void load(int wellID) throws SQLException {

        Statement stmt;
        ResultSet rs;
        String sql;
        double dDepth;
        double tvDepth;
        Float inclination;
        Float azimuth;
        Double vs, north, east;
        // Already loaded: the in-memory list, including unsaved edits, is kept; call clear first
        // to force a reread.
        if (isLoaded == true && list != null) {
            return;
        }

        // Rows are appended in the ORDER BY ddepth order rather than through add, so neither the
        // 0.01 duplicate check nor the identity check applies to loaded data.
        list = new LinkedList<>();

        // The well id is concatenated into the SQL text, the table name comes from db.DBTableName,
        // and every statement passes through db.modQuery before it runs.
        sql = "SELECT ddepth, tvdepth, inclination, azimuth, incrvs, north, east FROM " + db.DBTableName("WELLTVD") + " WHERE well_id=" + wellID;

        if (db.hasTVDplan()) {
            sql += " AND " + getPlanDBString(db) + "=" + (isPlan ? 1 : 0);
        }

        sql += " ORDER BY ddepth";

        // One Statement serves both queries and is closed by try-with-resources; per JDBC, running
        // the second query on it closes the first ResultSet.
        try (Statement stmt1 = db.getDatabase().createStatement()) {
            stmt = stmt1;
            rs = stmt.executeQuery(db.modQuery(sql));

            while (rs.next()) {
                try {
                    dDepth = rs.getDouble("ddepth");
                    tvDepth = rs.getDouble("tvdepth");

                    // getFloat and getDouble return 0 for SQL NULL, so wasNull must be checked
                    // straight after each read to turn that 0 back into null.
                    inclination = rs.getFloat("inclination");
                    if (rs.wasNull()) {
                        inclination = null;
                    }

                    azimuth = rs.getFloat("azimuth");
                    if (rs.wasNull()) {
                        azimuth = null;
                    }

                    vs = rs.getDouble("incrvs");
                    if (rs.wasNull()) {
                        vs = null;
                    }

                    north = rs.getDouble("north");
                    if (rs.wasNull()) {
                        north = null;
                    }

                    east = rs.getDouble("east");
                    if (rs.wasNull()) {
                        east = null;
                    }

                    TVDepth tvd = new TVDepth(dDepth, tvDepth, inclination, azimuth, vs, north, east);
                    list.add(tvd);
                } catch (SBException se) {
                    System.out.println(se.getMessage());
                }
            }

            sql = "SELECT datum, comments FROM " + db.DBTableName("TVDHDR") + " WHERE well_id=" + wellID;

            if (db.hasTVDplan()) {
                sql += " AND " + getPlanDBString(db) + "=" + (isPlan ? 1 : 0);
            }

            rs = stmt.executeQuery(db.modQuery(sql));

            // Only the first matching header row is used.
            if (rs.next()) {
                datum = rs.getInt("datum");
                headerText = rs.getString("comments");
            } else {
                // No header row gives datum 1 and null text, the same pair that store(wellID)
                // treats as having no header to write.
                datum = 1; //TVDRTE
                headerText = null;
            }
        }

        // A fresh load counts as clean, so an immediate store(wellID) does nothing.
        isDirty = false;
        isLoaded = true;
    }

    /**
     * delete ALL nodes
     */
    public void deleteAll(int wellID) throws SQLException {

        // Removes only the node rows for this well and plan flag; the header table, the in-memory
        // list and both flags are left untouched.
        String sql = "DELETE FROM " + db.DBTableName("WELLTVD") + " WHERE well_id=" + wellID;

        if (db.hasTVDplan()) {
            sql += " AND " + getPlanDBString(db) + "=" + (isPlan ? 1 : 0);
        }

        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    /**
     * clear list
     */
    public void clear() {
        // Empties memory only; because isDirty becomes false, a store right after clear leaves the
        // database rows in place.
        isDirty = false;
        isLoaded = false;

        if (list != null) {
            list.clear();
        }
    }

    /**
     * store to DB
     */
    private void store(int wellID, TVDepth tvd) throws SQLException {
        // Inserts one node: the well id and plan flag go in as literals, and the seven measures
        // are bound to parameters 1 to 7 in the same order as the column list, with nulls sent as
        // SQL NULL. It does not change isDirty.
        String sql;
        PreparedStatement pstmt;

        // INSERT
        sql = "INSERT INTO " + db.DBTableName("WELLTVD")
                + "(well_id,";

        if (db.hasTVDplan()) {
            sql += "isplan,";
        }

        sql += "ddepth,tvdepth,inclination,azimuth,incrvs,north,east) VALUES (" + wellID;

        if (db.hasTVDplan()) {
            sql += "," + (isPlan ? 1 : 0);
        }

        sql += ",?,?,?,?,?,?,?)";

        pstmt = db.getDatabase().prepareStatement(sql);

        pstmt.setDouble(1, tvd.getDDepth());
        pstmt.setDouble(2, tvd.getTVDepth());

        if (tvd.getInclination() != null) {
            pstmt.setFloat(3, tvd.getInclination());
        } else {
            pstmt.setNull(3, Types.DOUBLE);
        }

        if (tvd.getAzumith() != null) {
            pstmt.setFloat(4, tvd.getAzumith());
        } else {
            pstmt.setNull(4, Types.DOUBLE);
        }

        if (tvd.getVS() != null) {
            pstmt.setDouble(5, tvd.getVS());
        } else {
            pstmt.setNull(5, Types.DOUBLE);
        }

        if (tvd.getNorth() != null) {
            pstmt.setDouble(6, tvd.getNorth());
        } else {
            pstmt.setNull(6, Types.DOUBLE);
        }

        if (tvd.getEast() != null) {
            pstmt.setDouble(7, tvd.getEast());
        } else {
            pstmt.setNull(7, Types.DOUBLE);
        }

        try {
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /**
     * store to database
     */
    public void store(int wellID) throws SQLException {
        String sql;
        Iterator it;
        TVDepth tvd;
        PreparedStatement pstmt;

        // Saving is all-or-nothing: a dirty list deletes every row for the well and plan flag and
        // then reinserts each node in list order; a clean list returns here and skips the header
        // too.
        if (isDirty == true) {
            deleteAll(wellID);
        }
        else { // if clean, do nothing
            return;
        }

        it = list.iterator();

        // INSERT
        sql = "INSERT INTO " + db.DBTableName("WELLTVD")
                + "(well_id,";

        if (db.hasTVDplan()) {
            sql += getPlanDBString(db) + ",";
        }

        sql += "ddepth,tvdepth,inclination,azimuth,incrvs,north,east) VALUES (" + wellID;

        if (db.hasTVDplan()) {
            sql += "," + (isPlan ? 1 : 0);
        }

        sql += ",?,?,?,?,?,?,?)";

        // One prepared INSERT is reused and run once per node, and it is closed in the finally
        // block even if a row fails.
        pstmt = db.getDatabase().prepareStatement(sql);

        try {
            while (it.hasNext()) {
                tvd = (TVDepth) it.next();
                pstmt.setDouble(1, tvd.getDDepth());
                pstmt.setDouble(2, tvd.getTVDepth());

                if (tvd.getInclination() != null) {
                    pstmt.setFloat(3, tvd.getInclination());
                } else {
                    pstmt.setNull(3, Types.DOUBLE);
                }

                if (tvd.getAzumith() != null) {
                    pstmt.setFloat(4, tvd.getAzumith());
                } else {
                    pstmt.setNull(4, Types.DOUBLE);
                }

                if (tvd.getVS() != null) {
                    pstmt.setDouble(5, tvd.getVS());
                } else {
                    pstmt.setNull(5, Types.DOUBLE);
                }

                if (tvd.getNorth() != null) {
                    pstmt.setDouble(6, tvd.getNorth());
                } else {
                    pstmt.setNull(6, Types.DOUBLE);
                }

                if (tvd.getEast() != null) {
                    pstmt.setDouble(7, tvd.getEast());
                } else {
                    pstmt.setNull(7, Types.DOUBLE);
                }

                // Each node is its own executeUpdate; if one fails partway, the earlier rows
                // remain after the delete and isDirty stays true.
                pstmt.executeUpdate();
            }
        } finally {
            pstmt.close();
        }

        //
        // header
        //

        if (headerText != null || datum != 1) {
            // The header is deleted and reinserted only when there is text or a non-default datum,
            // so resetting both to null and 1 leaves any existing header row in the database.
            sql = "DELETE FROM " + db.DBTableName("TVDHDR") + " WHERE well_id=" + wellID;
            if (db.hasTVDplan()) {
                sql += " AND " + getPlanDBString(db) + "=" + (isPlan ? 1 : 0);
            }

            try (Statement stmt = db.getDatabase().createStatement()) {
                stmt.executeUpdate(db.modQuery(sql));
                sql = "INSERT INTO " + db.DBTableName("TVDHDR") + " (well_id,";

                if (db.hasTVDplan()) {
                    sql += getPlanDBString(db) + ",";
                }

                sql += "datum, comments) VALUES (" + wellID;
                if (db.hasTVDplan()) {
                    sql += "," + (isPlan ? 1 : 0);
                }

                // The datum is written as a number and the text goes through SB.DBString to become
                // part of the SQL.
                sql += "," + datum + "," + SB.DBString(headerText) + ")";

                stmt.executeUpdate(db.modQuery(sql));
            }
        }

        // After a full write the memory and database match, so flag the list clean and loaded so
        // that load will not overwrite it.
        isDirty = false;
        isLoaded = true;
    }

    /**
     * Straight write of TVDepths to DEX format.
     */
    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        Iterator it;
        TVDepth tvd;

        // An empty list writes nothing, not even the [TVD] section line; otherwise each node
        // becomes one "Depth/TVD = dd : tvd" line with both depths at 2 decimals in the given
        // units.
        if (list.size() > 0) {
            it = list.iterator();

            out.write("[TVD]" + eol);

            // WRITE COLLECTED TVDEPTH CORDINATES
            while (it.hasNext()) {
                tvd = (TVDepth) it.next();
                out.write("Depth/TVD = " + SB.getDepthString(tvd.getDDepth(), units, 2).trim()
                        + " : " + SB.getDepthString(tvd.getTVDepth(), units, 2).trim() + eol);
            }

            out.write(eol);
        }
    }

    /**
     * Straight write of TVDepths to XML format.
     */
    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Prints the node count to standard output on every call.
        System.out.println("in TVDList.writeXML list.size: " + list.size());
        String ind = new String();

        // Builds the indent from indent spaces; nested elements use it twice, and an indent of
        // zero or less gives no indent.
        for (; ind.length() < indent; ) {
            ind += " ";
        }
        Iterator it;
        TVDepth tvd;
        String ddepth;
        String tvdepth;
        String strg;

        if (list.size() > 0) {
            it = list.iterator();

            out.write("<DeviationSurvey>\n");
            if (headerText != null && headerText.length() > 0) {
                // The Header element is written with no trailing newline, so the first TVDData tag
                // follows on the same line.
                out.write(ind + "<Header>" + SB.getXMLstring(headerText) + "</Header>");
            }
            // WRITE COLLECTED TVDEPTH CORDINATES
            while (it.hasNext()) {
                out.write(ind + "<TVDData>\n");
                tvd = (TVDepth) it.next();
                ddepth = SB.getDepthString(tvd.getDDepth(), units, 2).trim();
                if (ddepth != null && ddepth.length() > 0) {
                    out.write(ind + ind + "<DrilledDepth>" + ddepth + "</DrilledDepth>\n");
                }
                tvdepth = SB.getDepthString(tvd.getTVDepth(), units, 2).trim();
                if (tvdepth != null && tvdepth.length() > 0) {
                    out.write(ind + ind + "<TVDepth>" + tvdepth + "</TVDepth>\n");
                }
                // Inclination and azimuth are written only when they are above zero, so a true 0
                // is omitted; VS, north and east below are written whenever they are non-null,
                // zero included.
                if (tvd.getInclination() != null && tvd.getInclination() > 0) {
                    out.write(ind + ind + "<Inclination>" + tvd.getInclination() + "</Inclination>\n");
                }
                if (tvd.getAzumith() != null && tvd.getAzumith() > 0) {
                    out.write(ind + ind + "<Azimuth>" + tvd.getAzumith() + "</Azimuth>\n");
                }
                strg = "";
                if (tvd.getVS() != null) {
                    strg = SB.getDepthString(tvd.getVS(), units, 2).trim();
                    if (strg != null && strg.length() > 0) {
                        out.write(ind + ind + "<VerticalSection>" + strg + "</VerticalSection>\n");
                    }
                }
                if (tvd.getNorth() != null) {
                    strg = SB.getDepthString(tvd.getNorth(), units, 2).trim();
                    if (strg != null && strg.length() > 0) {
                        out.write(ind + ind + "<North>" + strg + "</North>\n");
                    }
                }
                if (tvd.getEast() != null) {
                    strg = SB.getDepthString(tvd.getEast(), units, 2).trim();
                    if (strg != null && strg.length() > 0) {
                        out.write(ind + ind + "<East>" + strg + "</East>\n");
                    }
                }
                out.write(ind + "</TVDData>\n");
            }

            out.write("</DeviationSurvey>\n");
        }
    }

    /**
     * get header text
     */
    public String getHeaderText() {
        return headerText;
    }

    /**
     * is this a plan?
     */
    public boolean isPlan() {
        return isPlan;
    }

    /**
     * is TVD referenced to sea level?
     */
    public boolean isIsTVDSS() {
        // Datum 2 is read as sea level; any other value, including the default 1 that load
        // supplies, returns false.
        return (datum == 2);
    }

    /**
     * set header text
     */
    public void setHeader(String header, int datumType) {
        // Marks the list dirty, so the next store(wellID) rewrites every node row as well as the
        // header.
        headerText = header;
        datum = datumType;

        isDirty = true;
    }

    /**
     * get VS of the last node
     */
    public double getMaxVS() {
        Double vs;

        // Uses the last node by drilled depth, not the largest VS in the list; an empty list or a
        // null VS gives 0.
        if (!list.isEmpty()) {
            vs = list.get(list.size() - 1).getVS();
            if (vs != null) {
                return vs;
            }
        }

        return 0;
    }

    /**
     * get VS of the first node
     */
    public double getMinVS() {
        Double vs;

        if (!list.isEmpty()) {
            vs = list.get(0).getVS();
            if (vs != null) {
                return vs;
            }
        }

        return 0;
    }

    /**
     * get top TVD
     */
    public double getTopTVD() {
        // The list is ordered by drilled depth, not TVD, so every node is scanned for the smallest
        // TVD; the first node is visited twice, which does not change the result.
        Iterator<TVDepth> it = list.iterator();
        double toptvd;

        if (list.isEmpty()) {
            return 0;
        } else {
            toptvd = list.get(0).getTVDepth();
        }

        TVDepth tvd;
        double tvd2;

        while (it.hasNext()) {
            tvd = it.next();

            tvd2 = tvd.getTVDepth();

            if (tvd2 < toptvd) {
                toptvd = tvd2;
            }
        }

        return toptvd;
    }

    /**
     * get base TVD
     */
    public double getBaseTVD() {
        if (list.isEmpty()) {
            return 0;
        }

        double basetvd;
        Iterator<TVDepth> it = list.iterator();

        // Same full scan as getTopTVD, keeping the largest TVD instead.
        basetvd = list.get(0).getTVDepth();

        TVDepth tvd;
        double tvd2;

        while (it.hasNext()) {
            tvd = it.next();

            tvd2 = tvd.getTVDepth();

            if (tvd2 > basetvd) {
                basetvd = tvd2;
            }
        }

        return basetvd;
    }

    /**
     * find the min and max TVD's between DD1 and DD2
     */
    public float[] getTVDlimits(double fromDepth, double toDepth) {
        float[] limits;

        if (list.isEmpty()) {
            return new float[]{0, 0};
        }

        limits = new float[2];

        // The range ends may lie between nodes or beyond the survey, so their TVDs come from
        // interpolation or extrapolation; this seeds the min and max before the nodes inside the
        // range widen them.
        TVDepth d1 = getTVDwithExtrapolation(fromDepth);
        TVDepth d2 = getTVDwithExtrapolation(toDepth);

        limits[0] = (float) Math.min(d1.getTVDepth(), d2.getTVDepth());
        limits[1] = (float) Math.max(d1.getTVDepth(), d2.getTVDepth());

        // Example: nodes (100,100), (200,190) and (300,180) with a range of 150 to 300 give ends
        // of 145 and 180; node 200 with TVD 190 then raises the max, giving [145, 190].
        Iterator<TVDepth> it = list.iterator();

        while (it.hasNext()) {
            TVDepth node = it.next();

            if (node.getDDepth() < fromDepth) {
                continue;
            }

            if (node.getDDepth() > toDepth) {
                break;
            }

            if (node.getTVDepth() < limits[0]) {
                limits[0] = node.getTVDepth().floatValue();
            }

            if (node.getTVDepth() > limits[1]) {
                limits[1] = node.getTVDepth().floatValue();
            }
        }

        return limits;
    }

    /**
     * get base DD
     */
    public double getBaseDD() {
        if (list.isEmpty()) {
            return 0;
        } else {
            return list.get(list.size() - 1).getDDepth();
        }
    }

    /**
     * get top DD
     */
    public double getTopDD() {
        if (list.isEmpty()) {
            return 0;
        } else {
            return list.get(0).getDDepth();
        }
    }

    /**
     * get the node with the largest TVD at or above the specified DD
     */
    public TVDepth getMaxTVD(double dDepth) {
        ListIterator it;
        TVDepth tvd;
        TVDepth newTVDepth = null;

        try {
            // DON't change this test, unless you are checking ALL subroutines as
            // we have to allow for wells with only one TVD point.
            if (list.size() < 2) {
                return new TVDepth(dDepth, dDepth, 0.f, 0.f, 0., 0., 0.);
            }

            // Keeps the node with the greatest TVD among the nodes at or above dDepth, which may
            // lie above a deeper node whose TVD has turned back up.
            it = list.listIterator();

            while (it.hasNext()) {
                tvd = (TVDepth) it.next();

                if (tvd.getDDepth() <= dDepth) {
                    if (newTVDepth == null || tvd.getTVDepth() > newTVDepth.getTVDepth()) {
                        newTVDepth = tvd;
                    }
                }
            }

            // When no node lies at or above dDepth, the interpolated value from getTVD is returned
            // instead; an SBException from building the fallback node is printed and gives null.
            if (newTVDepth != null) {
                return newTVDepth;
            }

            // else linear search for tvd
            return getTVD(dDepth);
        } catch (SBException se) {
            System.out.println(se.getMessage());
            se.printStackTrace();
        }

        return newTVDepth;
    }

    /**
     * get TVD at specified DD
     */
    public TVDepth getTVD(double dDepth) {
        ListIterator it;
        TVDepth tvd;
        TVDepth newTVDepth = null;

        try {
            // DON't change this test, unless you are checking ALL subroutines as
            // we have to allow for wells with only one TVD point.
            if (list.size() < 2) {
                return new TVDepth(dDepth, dDepth, 0.f, 0.f, 0., 0., 0.);
            }

            // Walk cases: more than 0.001 above the first node gives TVD equal to the depth;
            // within 0.001 of a node returns that node object itself; between two nodes
            // interpolates; past the last node extrapolates along the last segment.
            it = list.listIterator();

            double d1 = 0;
            double d2 = 0;
            double tvd1 = 0;
            double tvd2 = 0;
            double vs1 = 0;
            double vs2 = 0;

            while (it.hasNext()) {
                // Read before next(): hasPrevious is false only when the cursor is still ahead of
                // the first node.
                boolean first = !it.hasPrevious();

                tvd = (TVDepth) it.next();

                // IF First and DD < P1 THEN return (dd,dd,0,0,0,0,0)
                if (first && (dDepth < (tvd.getDDepth() - 0.001))) {
                    return new TVDepth(dDepth, dDepth, 0.f, 0.f, 0., 0., 0.);
                }

                // The matching stored node is returned rather than a copy, so changes made to it
                // by a caller change the list.
                if (Math.abs(tvd.getDDepth() - dDepth) < 0.001) {
                    return tvd;
                }

                // IF P1 < DD AND DD < P2 THEN interpolate between P1 and P2
                if (dDepth > d1 && dDepth < tvd.getDDepth()) {
                    d2 = tvd.getDDepth();
                    tvd2 = (tvd.getTVDepth() != null ? tvd.getTVDepth() : 0);
                    vs2 = (tvd.getVS() != null ? tvd.getVS() : 0);
                    break;
                }

                // IF Last THEN extrapolate from the last two nodes
                if (!it.hasNext()) {
                    d2 = tvd.getDDepth();
                    tvd2 = (tvd.getTVDepth() != null ? tvd.getTVDepth() : 0);
                    vs2 = (tvd.getVS() != null ? tvd.getVS() : 0);
                    break;
                }

                // Carries the node into d1, tvd1 and vs1, so after the loop d1 is the node above
                // dDepth, or the second-to-last node when extrapolating.
                d1 = tvd.getDDepth(); // carry over and loop until found or last.
                tvd1 = (tvd.getTVDepth() != null ? tvd.getTVDepth() : 0);
                vs1 = (tvd.getVS() != null ? tvd.getVS() : 0);
            }

            // linear interpolation of tvd
            double sa = dDepth - d1;
            // Example: nodes (100,100) and (200,190) with dDepth 300 give sa 200 and a TVD of
            // 200*90/100+100 = 280. A null TVD or VS counts as 0, and inclination, azimuth, north
            // and east are set to 0.
            newTVDepth = new TVDepth(dDepth,
                    sa * (tvd2 - tvd1) / (d2 - d1) + tvd1, 0.f, 0.f,
                    sa * (vs2 - vs1) / (d2 - d1) + vs1, 0., 0.);

        } catch (SBException se) {
            System.out.println(se.getMessage());
            se.printStackTrace();
        }

        return newTVDepth;
    }

    /**
     * Used when callers need a value outside the surveyed span: above the first node and below the
     * last node it uses the extrapolation helpers instead of getTVD's rules.
     */
    public TVDepth getTVDwithExtrapolation(double dDepth) {
        if (list != null && list.size() > 0) {
            // With a single node, a depth equal to that node's depth matches neither branch, and
            // getTVD then returns a TVD equal to the depth, not the node's TVD.
            if (dDepth < getTopDD()) {
                TVDepth extrapolated = getExtrapolatedTVDepthAboveFirst(dDepth);
                if (extrapolated != null) {
                    return extrapolated;
                }
            } else if (dDepth > getBaseDD()) {
                TVDepth extrapolated = getExtrapolatedTVDepthBelowLast(dDepth);
                if (extrapolated != null) {
                    return extrapolated;
                }
                // Fallback: simple projection
                double baseDD = getBaseDD();
                double baseTVD = list.get(list.size() - 1).getTVDepth();
                double distBelowBase = dDepth - baseDD;
                double extrapolatedTVD = baseTVD + distBelowBase;
                return new TVDepth(dDepth, extrapolatedTVD);
            }
        }
        // Depths inside the survey, and any depth when the list is empty, use getTVD.
        return getTVD(dDepth);
    }

    /**
     * get TVDepth (x,y,z) at specified VS
     */
    public TVDepth getTVDepth(double vs) throws SBException {
        Iterator<TVDepth> it;
        TVDepth depth;

        TVDepth n1 = null;
        TVDepth n2 = null;

        // Nodes without a VS are skipped; n1 ends as the last node with a VS below the target and
        // n2 as the first node with a VS above it, where the walk stops.
        it = list.iterator();

        while (it.hasNext()) {
            depth = it.next();

            if (depth.getVS() == null) {
                continue;
            }

            // A VS within 0.001 of the target returns that stored node itself.
            if (Math.abs(depth.getVS() - vs) < 0.001) {
                return depth;
            }

            if (depth.getVS() < vs) {
                n1 = depth;
            }
            if (depth.getVS() > vs) {
                n2 = depth;
                break;
            }
        }

        // A VS outside the range covered by the nodes, or an empty list, gives null.
        if (n1 == null || n2 == null) {
            return null;
        } else {
            double tvd, ddepth, vsdiff, tvddiff, newvsdiff, newtvddiff;

            // The TVD starts from the shallower of the two nodes and adds the target's share of
            // the absolute TVD gap between them.
            vsdiff = n2.getVS() - n1.getVS();
            tvddiff = Math.abs(n1.getTVDepth() - n2.getTVDepth());
            newvsdiff = vs - n1.getVS();
            newtvddiff = newvsdiff * (tvddiff / vsdiff);
            tvd = Math.min(n1.getTVDepth(), n2.getTVDepth()) + newtvddiff;
            // The drilled depth is n1's depth plus the straight-line distance in the TVD-VS plane.
            // Example: n1 (1000, TVD 900, VS 100) and n2 (TVD 960, VS 180) with VS 140 give TVD
            // 900+30 = 930 and DD 1000+sqrt(30²+40²) = 1050.
            ddepth = n1.getDDepth() +
                    Math.sqrt(Math.pow(tvd - n1.getTVDepth(), 2) +
                            Math.pow(vs - n1.getVS(), 2));

            return new TVDepth(ddepth, tvd, null, null, vs, null, null);
        }
    }

    /**
     * Depth-TVD pair matching on TVD
     */
    public TVDepth getDepth(double tvd, boolean first, Double minDepth, Double maxDepth) {
        TVDepth tvdepth;
        TVDepth last;
        double tvd1, tvd2;
        double d1, d2, vs1, vs2;
        double newDD, newVS;

        // Interpolation needs at least two nodes; with fewer, null is returned.
        if (list.size() < 2) {
            return null;
        }

        ListIterator it = list.listIterator();

        // For a search from the bottom, the cursor is first moved past the last node so that
        // previous() walks upward.
        if (!first) {
            while (it.hasNext()) {
                it.next();
            }
        }

        last = null;

        // Checks each node, and each pair of a node with the one visited before it, in walking
        // order, and returns the first hit that falls inside the optional drilled-depth window.
        while (first ? it.hasNext() : it.hasPrevious()) {
            tvdepth = (TVDepth) (first ? it.next() : it.previous());

            // The window applies only when minDepth is non-null, and maxDepth must then be given
            // as well because both are compared.
            if ((Math.abs(tvdepth.getTVDepth() - tvd) < 0.001) &&
                    (minDepth == null || (tvdepth.getDDepth() >= minDepth && tvdepth.getDDepth() <= maxDepth))) {
                return tvdepth;
            }

            // The pair's interval excludes its shallower TVD, so a target equal to that TVD is
            // found only by the exact-match test above.
            if (last != null && (tvd > Math.min(tvdepth.getTVDepth(), last.getTVDepth()) && tvd <= Math.max(tvdepth.getTVDepth(), last.getTVDepth()))) {
                try {
                    tvd1 = tvdepth.getTVDepth();
                    tvd2 = last.getTVDepth();

                    vs1  = (tvdepth.getVS() == null ? 0 : tvdepth.getVS());
                    vs2  = (last.getVS() == null ? 0 : last.getVS());

                    d1 = tvdepth.getDDepth();
                    d2 = last.getDDepth();

                    // Example: last (100,100) and current (200,190) with TVD 145 give 200 +
                    // (145-190)*((100-200)/(100-190)) = 150, with VS interpolated the same way.
                    newDD = d1 + (tvd - tvd1) * ((d2-d1)/(tvd2-tvd1));
                    newVS = vs1 +(tvd - tvd1) * ((vs2-vs1)/(tvd2-tvd1));

                    // An interpolated point outside the window does not end the search; the walk
                    // carries on to the next pair.
                    if ((minDepth == null || (newDD >= minDepth && newDD <= maxDepth))) {
                        return new TVDepth(newDD, tvd, 0.f, 0.f, newVS, 0., 0.);
                    }
                } catch (SBException be) {
                    StackError.showStackError("Error", be);
                }
            }
            last = tvdepth;
        }

        return null;
    }

    /**
     * Gets all TVDepth entries at the given TVD, interpolating between
     * adjacent nodes. */
    public TVDepth[] getDepths(double tvd) {
        TVDepth tvdepth;
        TVDepth last;
        double tvd1, tvd2;
        double d1, d2, vs1, vs2;
        double newDD, newVS;
        double min, max;

        // Returns null for fewer than two nodes, and an empty array when TVD is never reached.
        if (list.size() < 2) {
            return null;
        }

        ListIterator it = list.listIterator();
        last = null;

        ArrayList<TVDepth> depths = new ArrayList<>();

        while (it.hasNext()) {
            tvdepth = (TVDepth) it.next();

            // A node within DELTA of the target is added once as the stored object, and interval
            // interpolation is skipped for that node.
            if (Math.abs(tvdepth.getTVDepth() - tvd) < DELTA) {
                depths.add(tvdepth);
            } else {
                if (last != null) {
                    min = Math.min(tvdepth.getTVDepth(), last.getTVDepth());
                    max = Math.max(tvdepth.getTVDepth(), last.getTVDepth());

                    // Shrinking both interval ends by DELTA stops a node matched exactly from also
                    // producing an interpolated copy. Example: TVDs 100, 190, 180 and 250 at DD
                    // 100 to 400 with target 185 give three crossings, at about 194.4, 250 and
                    // 307.1.
                    if (tvd > min + DELTA && tvd <= max - DELTA) {
                        try {
                            tvd1 = tvdepth.getTVDepth();
                            tvd2 = last.getTVDepth();

                            vs1 = (tvdepth.getVS() == null ? 0 : tvdepth.getVS());
                            vs2 = (last.getVS() == null ? 0 : last.getVS());

                            d1 = tvdepth.getDDepth();
                            d2 = last.getDDepth();

                            newDD = d1 + (tvd - tvd1) * ((d2 - d1) / (tvd2 - tvd1));
                            newVS = vs1 + (tvd - tvd1) * ((vs2 - vs1) / (tvd2 - tvd1));

                            depths.add(new TVDepth(newDD, tvd, 0.f, 0.f, newVS, 0., 0.));
                        } catch (SBException be) {
                            StackError.showStackError("Error", be);
                        }
                    }
                }
            }
            last = tvdepth;
        }
        // Results come out in top-down order because each crossing lies between consecutive nodes.
        return depths.toArray(new TVDepth[depths.size()]);
    }

    /**
     * Takes the shallowest or deepest result from the DD-sorted array, or null when TVD is never
     * reached.
     */
    public TVDepth getDepthWithExtrapolation(double tvd, boolean first) {
        TVDepth[] depths = getDepthsWithExtrapolation(tvd);

        if (depths != null && depths.length != 0) {
            if (first){
                return depths[0];
            }
            else {
                return depths[depths.length - 1];
            }
        } else {
            return null;
        }
    }

    /**
     * Combines the interpolated crossings with one extrapolated point above the first node and one
     * below the last, when the target lies beyond them, and sorts all of them by drilled depth.
     */
    public TVDepth[] getDepthsWithExtrapolation(double tvd) {
        TVDepth[] depths = getDepths(tvd);

        if (list != null && !list.isEmpty()) {
            if (depths == null) {
                // getDepths gives null for a single-node list; an empty array lets the
                // extrapolated points be appended, and a TVD equal to that node's TVD leaves the
                // result empty.
                depths = new TVDepth[0];
            }

            TVDepth extrapolatedAbove = getExtrapolatedDDepthAboveFirst(tvd);
            if (extrapolatedAbove != null) {
                depths = appendToDepthArray(depths, extrapolatedAbove);
            }

            TVDepth extrapoloatedBelow = getExtrapolatedDDepthBelowLast(tvd);
            if (extrapoloatedBelow != null) {
                depths = appendToDepthArray(depths, extrapoloatedBelow);
            }

            sortTVDepthArrayByDD(depths);
        }
        else {
            if (depths == null) {
                // With no nodes at all, DD is taken equal to TVD.
                depths = new TVDepth[] { new TVDepth(tvd, tvd) };
            }
        }

        return depths;
    }

    /**
     * Only a TVD shallower than the first node's TVD produces a point; otherwise null.
     */
    private TVDepth getExtrapolatedDDepthAboveFirst(double tvd) {
        if (list != null && !list.isEmpty()) {
            TVDepth firstNode = list.get(0);
            TVDepth extrapolatedNode = null;

            if (tvd < firstNode.getTVDepth()) {
                double mdValue;

                // A first node at or above zero cannot be scaled from the origin, so the first
                // segment's slope is used, or a one-to-one offset when it is the only node.
                if (firstNode.getDDepth() <= 0 || firstNode.getTVDepth() <= 0) {
                    if (list.size() > 1) {
                        TVDepth secondNode = list.get(1);
                        double mdDiffBetweenNodes = secondNode.getDDepth() - firstNode.getDDepth();
                        double tvdDiffBetweenNodes = secondNode.getTVDepth() - firstNode.getTVDepth();
                        double tvDiffAbove = firstNode.getTVDepth() - tvd;

                        mdValue = firstNode.getDDepth() - (tvDiffAbove * (mdDiffBetweenNodes / tvdDiffBetweenNodes));
                    }
                    else {
                        mdValue = firstNode.getDDepth() - (firstNode.getTVDepth() - tvd);
                    }
                }
                else {
                    double mdDiffToZero = firstNode.getDDepth();
                    double tvdDiffToZero = firstNode.getTVDepth();
                    // Scales through the origin: a first node at (100, 90) maps TVD 45 to DD 50.
                    mdValue = tvd * (mdDiffToZero / tvdDiffToZero);
                }

                extrapolatedNode = new TVDepth(mdValue, tvd);
            }
            return extrapolatedNode;
        }
        return null;
    }

    /**
     * Mirror of the method above, mapping a drilled depth above the first node to a TVD.
     */
    private TVDepth getExtrapolatedTVDepthAboveFirst(double dd) {
        if (list != null && !list.isEmpty()) {
            TVDepth firstNode = list.get(0);
            TVDepth extrapolatedNode = null;

            if (dd < firstNode.getDDepth()) {
                double tvd;

                if (firstNode.getDDepth() <= 0 || firstNode.getTVDepth() <= 0) {
                    if (list.size() > 1) {
                        TVDepth secondNode = list.get(1);
                        double mdDiffBetweenNodes = secondNode.getDDepth() - firstNode.getDDepth();
                        double tvdDiffBetweenNodes = secondNode.getTVDepth() - firstNode.getTVDepth();
                        double ddDiffAbove = firstNode.getDDepth() - dd;

                        tvd = firstNode.getTVDepth() - (ddDiffAbove * (tvdDiffBetweenNodes / mdDiffBetweenNodes));
                    }
                    else {
                        tvd = firstNode.getTVDepth() - (firstNode.getDDepth() - dd);
                    }
                }
                else {
                    double ddDiffToZero = firstNode.getDDepth();
                    double tvdDiffToZero = firstNode.getTVDepth();
                    // Example: a first node at (100, 90) maps DD 50 to TVD 45.
                    tvd = dd * (tvdDiffToZero / ddDiffToZero);
                }

                extrapolatedNode = new TVDepth(dd, tvd);
            }
            return extrapolatedNode;
        }
        return null;
    }

    /**
     * Only a TVD deeper than the last node's TVD produces a point, using a one-to-one offset for a
     * single node and the last segment's slope otherwise.
     */
    private TVDepth getExtrapolatedDDepthBelowLast(double tvd) {
        if (list != null && !list.isEmpty()) {
            TVDepth lastNode = list.get(list.size() - 1);
            TVDepth extrapolated = null;

            if (tvd > lastNode.getTVDepth()) {
                double ddValue;

                if (list.size() == 1) {
                    ddValue = lastNode.getDDepth() + (tvd - lastNode.getTVDepth());
                }
                else {
                    TVDepth penultimateNode = list.get(list.size() - 2);

                    double ddDiffBetween = lastNode.getDDepth() - penultimateNode.getDDepth();
                    double tvdDiffBetween = lastNode.getTVDepth() - penultimateNode.getTVDepth();

                    // A last segment whose TVD does not increase has no usable slope, so it falls
                    // back to a one-to-one offset. Example with an increasing segment: (100,100)
                    // to (200,190) maps TVD 280 to 200 + 90*(100/90) = 300.
                    if (tvdDiffBetween <= 0) {
                        ddValue = lastNode.getDDepth() + (tvd - lastNode.getTVDepth());
                    }
                    else {
                        double tvdDiffAbove = tvd - lastNode.getTVDepth();
                        ddValue = lastNode.getDDepth() + (tvdDiffAbove * (ddDiffBetween / tvdDiffBetween));
                    }
                }

                // An infinite result is dropped, and null is returned instead of a node.
                if (ddValue != Double.POSITIVE_INFINITY && ddValue != Double.NEGATIVE_INFINITY) {
                    extrapolated = new TVDepth(ddValue, tvd);
                }
            }

            return extrapolated;
        }
        return null;
    }

    /**
     * Mirror of the method above for a drilled depth past the last node. Example: (100,100) to
     * (200,190) maps DD 300 to 190 + 100*(90/100) = 280.
     */
    private TVDepth getExtrapolatedTVDepthBelowLast(double dd) {
        if (list != null && !list.isEmpty()) {
            TVDepth lastNode = list.get(list.size() - 1);
            TVDepth extrapolated = null;

            if (dd > lastNode.getDDepth()) {
                double tvd;

                if (list.size() == 1) {
                    tvd = lastNode.getTVDepth() + (dd - lastNode.getDDepth());
                }
                else {
                    TVDepth penultimateNode = list.get(list.size() - 2);

                    double ddDiffBetween = lastNode.getDDepth() - penultimateNode.getDDepth();
                    double tvdDiffBetween = lastNode.getTVDepth() - penultimateNode.getTVDepth();

                    // A last segment whose TVD does not increase falls back to adding the
                    // drilled-depth excess one to one.
                    if (tvdDiffBetween <= 0) {
                        tvd = lastNode.getTVDepth() + (dd - lastNode.getDDepth());
                    }
                    else {
                        double ddDiffAbove = dd - lastNode.getDDepth();
                        tvd = lastNode.getTVDepth() + (ddDiffAbove * (tvdDiffBetween / ddDiffBetween));
                    }
                }

                extrapolated = new TVDepth(dd, tvd);
            }

            return extrapolated;
        }
        return null;
    }

    /**
     * Sorts in place by ascending drilled depth; Arrays.sort on objects is stable, so equal depths
     * keep their order.
     */
    private void sortTVDepthArrayByDD(TVDepth[] arr) {
        Arrays.sort(arr, new Comparator<TVDepth>() {
            @Override
            public int compare(TVDepth o1, TVDepth o2) {
                return Double.compare(o1.getDDepth(), o2.getDDepth());
            }
        });
    }

    /**
     * Returns a new array one element longer, so callers must use the returned reference.
     */
    private TVDepth[] appendToDepthArray(TVDepth[] arr, TVDepth element) {
        int n = arr.length;
        arr = Arrays.copyOf(arr, n + 1);
        arr[n] = element;
        return arr;
    }

    public Color getStatus() {
        return status;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    /**
     * Shows the first and last drilled depths, always formatted with 'M' units whatever the caller
     * uses, or "(No data)" for an empty list.
     */
    public String statusString() {
        String string = "(No data)";

        if (!list.isEmpty()) {
            String topdepth = "" + SB.getDepthString(list.get(0).getDDepth(), 'M', 2);
            String basedepth = "" + SB.getDepthString(list.get(list.size() - 1).getDDepth(), 'M', 2);

            string = topdepth + " - " + basedepth;
        }

        return string;
    }

    /**
     * find all reversals
     */
    public double[][] getReversals() {
        // Finds runs in which the TVD decreases from one node to the next and records each run as
        // [DD of the node before the first decrease, DD of the last node in the run]; null when
        // there are none.
        Iterator<TVDepth> it = list.iterator();

        TVDepth node;
        TVDepth lastNode = null;
        LinkedList<double[]> revs = new LinkedList<>();
        double[] rev = null;

        while (it.hasNext()) {
            node = it.next();

            if (lastNode == null) {
                lastNode = node;
                continue;
            }

            // Example: TVDs 100, 190, 180, 170 and 250 at DD 100 to 500 open a run at DD 200 and
            // close it at DD 400, giving [200, 400].
            if (node.getTVDepth() < lastNode.getTVDepth()) {
                if (rev == null) {
                    rev = new double[2];
                    rev[0] = lastNode.getDDepth();
                }
            } else if (rev != null) {
                // An equal or rising TVD ends the run at the previous node.
                rev[1] = lastNode.getDDepth();

                revs.add(rev);

                rev = null;
            }

            lastNode = node;
        }

        // A run that lasts to the last node is closed at that node's depth.
        if (rev != null) {
            rev[1] = lastNode.getDDepth();
            revs.add(rev);
        }

        if (revs.isEmpty()) {
            return null;
        }

        double[][] depths = new double[revs.size()][];

        for (int i = 0; i < revs.size(); i++) {
            depths[i] = revs.get(i);
        }

        return depths;
    }

    /*
     * Get the Deviation Survey limits.
     */
    public TVDepth[] getDeviationSurveyLimits() {
        // Returns the first and last node objects by drilled depth, the same node twice when only
        // one exists, or null when the list is empty.
        if (list != null && !list.isEmpty()) {
            return new TVDepth[] {list.get(0), list.get(list.size() - 1)};
        }
        return null;
    }
}
