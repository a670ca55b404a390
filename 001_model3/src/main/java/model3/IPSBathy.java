package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * Bathymetry rows for one well, ordered by depth when loaded.
 */
public class IPSBathy {

    List<IPSBathyDepth> list;

    /** To use this class to generate a set of data for storing to the database, use the alternative constructor
     *  WITHOUT a database connection, create and add to a List<IPSBathyDepth> the required
     *  data using the nine-arg Constructor and call the store method of this class with the List<IPSBathyDepth>
     */

    public class IPSBathyDepth{

        /** Constructor
         * @param depth
         * @param divrs
         * @param bath
         * @param bavg
         * @param blw
         * @param bno
         * @param ots
         * @param cos
         * @param total
         */
        public IPSBathyDepth(double depth, double divrs, double bath, double bavg, int blw, int bno, int ots, int cos, int total) {
            this.depth = depth;
            this.divrs = divrs;
            this.bath = bath;
            this.bavg = bavg;
            this.blw = blw;
            this.bno = bno;
            this.cos = cos;
            this.ots = ots;
            this.total = total;
        }

        IPSBathyDepth(){};

        private double depth;
        /**
         * Loaded from and stored to column "divers", not "divrs".
         */
        private double divrs; //stored in column "divers"
        private double bath;
        private double bavg;
        private int blw;
        private int bno;
        private int ots;
        private int cos;
        private int total;

        public double getDepth() {
            return depth;
        }

        public double getDivrs() {
            return divrs;
        }

        public double getBath() {
            return bath;
        }

        public double getBavg() {
            return bavg;
        }

        public int getBlw() {
            return blw;
        }

        public int getBno() {
            return bno;
        }

        public int getOts() {
            return ots;
        }

        public int getCos() {
            return cos;
        }

        public int getTotal() {
            return total;
        }
    }

    public IPSBathy(){}

    public IPSBathy(SBdb sdb, int wellID) throws SQLException {
        // list is always null at this point in a constructor, so the block always runs. A null or
        // disconnected database leaves an empty list.
        if (list==null){
            list = new LinkedList<IPSBathyDepth>();
            if (sdb != null && sdb.isConnected()){
                try (final Statement stmt = sdb.getDatabase().createStatement()) {
                    String sql = "SELECT depth, divers, bath, bavg, blw, bno, ots, cos, total FROM "+sdb.DBTableName("IPS_BATHY")+" WHERE well_id="+wellID+" ORDER BY DEPTH";
                    ResultSet rs = stmt.executeQuery(sdb.modQuery(sql));
                    while (rs.next()) {
                        IPSBathyDepth d = new IPSBathyDepth();
                        d.depth     = rs.getDouble("depth");
                        d.divrs     = rs.getDouble("divers");
                        d.bath      = rs.getDouble("bath");
                        d.bavg      = rs.getDouble("bavg");
                        d.blw       = rs.getInt("blw");
                        d.bno       = rs.getInt("bno");
                        d.ots       = rs.getInt("ots");
                        d.cos       = rs.getInt("cos");
                        d.total     = rs.getInt("total");
                        list.add(d);
                    }
                }
            }
        }
    }

    public List<IPSBathyDepth> get() {
        // Returns a copy, so callers cannot change the held list. Fails with NullPointerException
        // after the no-arg constructor until store has been called.
        return new LinkedList<IPSBathyDepth>(list);

    }

    /** This method is also a facility whereby List<IPSBathyDepth> can be stored (without a prior database load)
     *  - create new IPSBathy() using constructor with NO database connection
     *  - build a list of IPSBathyDepth data sets using the appropriate constructor
     *  - call store with the List<IPSBathyDepth> as a parameter
     *
     * Existing data for the well is deleted first.
     *
     * @param sdb Database connector for storage
     * @param wellID ID of well to be stored
     * @param putlist List of IPSBathyDepth data to be written
     * @throws SQLException
     */
    public void store(SBdb sdb, int wellID, List<IPSBathyDepth> putlist) throws SQLException {

        try (final Statement stmt = sdb.getDatabase().createStatement()) {
            // Replaces all rows for the well: existing rows are deleted first, then each entry in
            // putlist is inserted. An empty putlist clears the well.
            String sql = "DELETE FROM "+sdb.DBTableName("IPS_BATHY") + " WHERE well_id="+wellID;
            stmt.executeUpdate(sdb.modQuery(sql));
            for (IPSBathyDepth d:putlist){
                sql = "INSERT INTO "+sdb.DBTableName("IPS_BATHY")+" (well_id,depth, divers, bath, bavg, blw, bno, ots, cos, total) VALUES (";
                sql += wellID + ",";
                sql += d.getDepth() + ",";
                sql += d.getDivrs() + ",";
                sql += d.getBath() + ",";
                sql += d.getBavg() + ",";
                sql += d.getBlw() + ",";
                sql += d.getBno() + ",";
                sql += d.getOts() + ",";
                sql += d.getCos() + ",";
                sql += d.getTotal() + ")";
                stmt.executeUpdate(sdb.modQuery(sql));
            }
            // The cached list is updated only after every insert succeeds.
            list = new LinkedList<IPSBathyDepth>(putlist);
        }
    }

}
