package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * A database table mutable class for the IPS Bathymetry extension.
 */

public class IPSBathy {
	/**
	 * Null until the database constructor runs; get() on an IPSBathy built with the empty
	 * constructor throws NullPointerException.
	 */
	List<IPSBathyDepth> list ;
	public class IPSBathyDepth {
		private double depth;
		private double divrs;
		private double bath;
		private double bavg;
		private int blw;
		private int bno;
		private int ots;
		private int cos;
		private int total;
		/** 
		 * Instantiates one of the items required for the ips_bathy extension.
		 * The nine arguments are the values of the matching table columns.
		 * */
		public IPSBathyDepth(double depth, double divrs, double bath,
				double bavg, int blw, int bno, int ots, int cos, int total) {
			this.depth = depth;
			this.divrs = divrs;
			this.bath = bath;
			this.bavg = bavg;
			this.blw = blw;
			this.bno = bno;
			// The assignments are listed in a different order from the parameters, but each field
			// gets its matching argument.
			this.cos = cos;
			this.ots = ots;
			this.total = total;
		}
		IPSBathyDepth() {}
		public double getDepth() {return depth;}
		public double getDivrs() {return divrs;}
		public double getBath() {return bath;}
		public double getBavg() {return bavg;}
		public int getBlw() {return blw;}
		public int getBno() {return bno;}
		public int getOts() {return ots;}
		public int getCos() {return cos;}
		public int getTotal() {return total;}
	}

	/** empty constructor; the list is not created */
	public IPSBathy() {}

	/**
	 * Creates the list and fills it from the database for the given well, ordered by depth.
	 * The list stays empty if the database is null or not connected.
	 */
	public IPSBathy(SBdb db, int wellID) throws SQLException {
		// The list is always null here, so this check always passes.
		if (list==null) {
			list = new LinkedList<>();
			if (db != null && db.isConnected()) {
				try (Statement stmt = db.getDatabase().createStatement()) {
					String sql = "SELECT depth, divers, bath, bavg, blw, bno, ots, cos, total FROM "
				+ db.DBTableName("IPS_BATHY") + " WHERE well_id=" + wellID + " ORDER BY DEPTH";
			// Rows come back ordered by depth, so the list follows depth order.
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				IPSBathyDepth d = new IPSBathyDepth();
				d.depth = rs.getDouble("depth");
				// The database column is named divers while the field is divrs.
				d.divrs = rs.getDouble("divers");
				d.bath = rs.getDouble("bath");
				d.bavg = rs.getDouble("bavg");
				d.blw = rs.getInt("blw");
				d.bno = rs.getInt("bno");
				d.ots = rs.getInt("ots");
				d.cos = rs.getInt("cos");
				d.total = rs.getInt("total");
				list.add(d);
			}
			}
			}
		}
	}
	/**@return a copy of the list */
	public List<IPSBathyDepth> get() {
		// A copy is returned so callers cannot change the stored list.
		return new LinkedList<>(list);
	}
	/** Writes the data back to the database, deleting the well's existing rows first.
	 * @param db the database to be used 
	 * @param wellID  the well ID
	 * @param putList the list to write
	 * @throws SQLException if DB fails
	 */
	public void store(SBdb db, int wellID, List<IPSBathyDepth> putList) throws SQLException {
		try (Statement stmt = db.getDatabase().createStatement()) {
			// All rows for the well are deleted before inserting, so the table ends up holding
			// exactly putList. The statements run one by one, so a failure partway can leave the
			// well's rows incomplete.
			String sql = "DELETE FROM "+db.DBTableName("IPS_BATHY")+" WHERE well_id="+wellID;
			stmt.executeUpdate(db.modQuery(sql));
			// write new list
			for (IPSBathyDepth d : putList) {
				sql = "INSERT INTO "+db.DBTableName("IPS_BATHY")+" (well_id,depth, divers, bath, bavg, blw, bno, ots, cos, total) VALUES (";
				sql += wellID + ",";
				sql += d.getDepth()+ ",";
				sql += d.getDivrs()+ ",";
				sql += d.getBath()+ ",";
				sql += d.getBavg()+ ",";
				sql += d.getBlw()+ ",";
				sql += d.getBno()+ ",";
				sql += d.getOts()+ ",";
				sql += d.getCos()+ ",";
				sql += d.getTotal()+")";
				stmt.executeUpdate(db.modQuery(sql));
			}
			// The in-memory list is replaced only after every insert succeeded.
			list = new LinkedList<>(putList);
		}
	}
}
