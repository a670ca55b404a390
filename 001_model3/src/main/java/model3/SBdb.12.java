package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.external.WebServiceDescriptionService;
import com.valdetix.model3.external.WebServices;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.slidestore.SlideStoreService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.ws.LicenseCustomer;
import com.valdetix.model3.ws.SBdm;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.JOptionPane;

import model3.exception.SuppressedSQLException;
import model3.project.WellList;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.TextUtils;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {

	private Map<Integer, Set<Integer>> versionsInProjectCache = null;
	private ConnectionManager connectionManager;

	private LicenseCustomer licence = null;
	
	private boolean auditTrail = true;
	
	private final EventDictionary events;

	private Color[] sequenceColours = null;

	private WebServices webServiceDescriptions;

	private final SlideStoreService slideStoreService;
	
	// Pick up errors that indicate a lost or closed connection,
	// as opposed to errors like key constraint/duplicate errors (which are also SQLExceptions)
	public boolean isNetworkError(SQLException ex){ 
		int code = ex.getErrorCode();
		String erMsg = ex.getMessage();
		System.out.println("SQLError code is: "+code);
		// Closed or lost connections are checked in a driver-neutral way first. After that, each
		// database type is matched on its own codes or message texts.
		if (ex instanceof SQLRecoverableException && ex.getMessage().toLowerCase().contains("closed connection")) {
			return true;
		}else if (ex instanceof SQLTransientConnectionException){
			return true;
		}
		switch(connectionManager.getDBType()){
			case POSTGRESQL:
				erMsg=erMsg.toLowerCase();
				if(erMsg.contains("connection") && erMsg.contains("closed")){
					return true;
				} else {
					return false;
				}
			case H2:
				if (erMsg.contains("session closed") || erMsg.contains("Database is already closed") || erMsg.toLowerCase().contains("connection is closed")) {
					return true;
				} else { 
					return false;
				}
			case ORACLE:
				if (code == 3113 || code == 17008 || code == 3135 || code==3114){
					return true;
				} else { 
					erMsg=erMsg.toLowerCase();
					if (erMsg.contains("connection is closed") || erMsg.contains("connection was aborted") || erMsg.contains("connection lost")) {
						return true;
					}else if(!connectionManager.isConnectionValid()) {
						return true;
					} else {
						return false;
					}
				}
			case MSSQLSERVER:
				if (erMsg.contains("recv failed") || erMsg.contains("socket write error")|| erMsg.toLowerCase().contains("connection is closed")|| erMsg.toLowerCase().contains("connection is broken")|| erMsg.toLowerCase().contains("reset by peer") || erMsg.contains("not connected")) {
					return true;
				} else { 
					return false;
				}
			case ACCESS:
				if(code==-1022 || code==-1023){
					return true;
				} else { 
					return false;
				}
				// no default
		}
		// Database types not listed above are never treated as network errors.
		return false;
	}
	
	private void loadSequenceColours() throws SQLException {
		// The colours are read once and then cached for the life of this object. The defaults red,
		// green and blue apply when no miscellaneous colour is stored.
		if (sequenceColours != null) {
			return ;
		}
		sequenceColours = new Color[3];
		sequenceColours[0] = getMiscColour("COL_HST",Color.RED);
		sequenceColours[1] = getMiscColour("COL_TST",Color.GREEN);
		sequenceColours[2] = getMiscColour("COL_LST",Color.BLUE);
	}
	public Color getHstColour() throws SQLException {
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[0];
	}
	public Color getTstColour() throws SQLException {
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[1];
	}
	public Color getLstColour() throws SQLException {
		if (sequenceColours == null) {
			loadSequenceColours();
		}
		return sequenceColours[2];
	}
	
	// writes one audit trail row per action
	public void updateAuditTrail(String dataType, String... actions) throws SQLException {
		if(auditTrail && isConnected()){
			try(Statement stmt = getDatabase().createStatement()){
				String sql = "INSERT INTO "+DBTableName("AUDITTRAIL")+"(track_date,user_id,data_type,descrip) VALUES ('"+
						SB.DBdtf.format(Audit.getDatabaseServerDate(this,stmt))+"',?,?,?)";
				try(PreparedStatement pStmt = getDatabase().prepareStatement(modQuery(sql))) {
					pStmt.setString(1, getUser().getAbr());
					pStmt.setString(2, dataType);
					for (String action : actions) {
						pStmt.setString(3, action);							
						pStmt.execute();
					}
				}
			}
		}
	}
	
	public void clearVersionsInProjectCache() {
		versionsInProjectCache = null;
	}
	
	public Set<InterpHdr> getVersionsInProject(int projID) throws SQLException, SBException {
		if (projID == 0) {
			return null;
		}
		if (versionsInProjectCache == null) {
			versionsInProjectCache = new HashMap<>();
		}
		// Results are cached per project until clearVersionsInProjectCache is called, so versions
		// added later are not seen until then.
		if (!versionsInProjectCache.containsKey(projID)) {
			versionsInProjectCache.put(projID, getVersionIdsInProject(projID));
		}
		Set<Integer> versionIds = versionsInProjectCache.get(projID);
		Set<InterpHdr> hdrs = new HashSet<>();

		for (int interp_id : versionIds) {
			InterpHdr hdr = getInterp(interp_id);
			hdrs.add(hdr);
		}
		// An empty result is returned as null rather than as an empty set. The same applies to a
		// projID of 0.
		if (hdrs.isEmpty()) {
			hdrs = null;
		}
		return hdrs;
	}
	
	private Set<Integer> getVersionIdsInProject(int projID) throws SQLException {
		String sql = "select i.interp_id from ((" + DBTableName("IGD") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n" + "union select i.interp_id from ("
				+ "(" + DBTableName("IGD_LSTRAT") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("IGD_ENV") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("BCMMNTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("EVENTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("SQPICK") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("INTCMMNTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("LOC") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ "union select i.interp_id from ("
				+ "(" + DBTableName("FAULTS") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"
				
				+ "union select i.interp_id from ("
				+ "(" + DBTableName("SBSSR") + " i INNER JOIN " + DBTableName("WELLIST_MBR")
				+ " m ON i.well_id=m.well_id) INNER JOIN " + DBTableName("WELLIST")
				+ " w on m.wellist_id=w.wellist_id) where w.proj_id=?\n"

				+ " group by i.interp_id";
		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));
		// The union has ten branches, each with its own proj_id placeholder. Adding or removing a
		// branch means changing this count as well.
		for (int i=1; i<=10; i++) {
			stmt.setInt(i, projID);
		}

		Set<Integer> versions = new HashSet<>();
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			versions.add(rs.getInt("interp_id"));
		}
		return versions;
	}	
	public List<Userdef> getAnalystsInProject(int projID, Discipline disc) throws SQLException, SBException {
		if (projID == 0) {
			return null;
		}
		Set<Userdef> list = new HashSet<>();
		List<WellList> wellLists = getWellListService().getWellLists(projID);
		for (WellList wl : wellLists) {
			Iterator<Well> wellIterator = getWellIterator(wl.getID());
			while (wellIterator.hasNext()) {
				Well well = wellIterator.next();
				// With a null discipline, the analysts of every header are collected instead of
				// those for one discipline.
				if (disc != null) {
					for (String abr : well.getAnalysts(disc)) {
						list.add(getUser(abr));
					}
				} else {
					for (AnalystHeader hdr : well.getAnalystHeaders()) {
						list.add(getUser(hdr.getAnalyst()));
					}
				}
			}
		}
		// Like getVersionsInProject, this returns null for a projID of 0 or when no analysts are
		// found. Duplicate users are merged through the set.
		if (list.isEmpty()) {
			return null;
		} else {
			return new ArrayList<>(list);
		}
	}
	
	// converts bioevent surfaces and their picks into events and composite standard events
	public void DSCScript() {
		String sql = "";
		try {
			System.out.println("Modify events table for Larkfield ....");

			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();
			Statement stmt3 = getDatabase().createStatement();
			// The empty type handles all remaining bioevent surfaces. These run after the FDO and
			// LDO passes, which have already deleted their own surfaces, and they get ev_type 'S'.
			String[] type = { "FDO", "LDO", "" };
			for (int i = 0; i < type.length; i++) {
				sql = "SELECT surface_id, name, sch_id FROM SURFACE WHERE sch_id in (select sch_id from igd_sch_bioevents) ";
				if (!type[i].isEmpty()) {
					sql += "AND name like '" + type[i] + "%'";
				}
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int surface_id = rs.getInt("surface_id");
					String evName = rs.getString("name");
					int sch_id = rs.getInt("sch_id");
					if (!type[i].isEmpty()) {
						// The FDO or LDO prefix is stripped so both surfaces map to one event of
						// the same name.
						evName = evName.substring(type[i].length());
					}
					System.out.println("Processing event name:" + evName);
					SBEvent event = events.findEvent(evName);
					if (event == null) {
						SBEvent.Builder b = new SBEvent.Builder().name(evName);
						event = addSBEvent(b);
					}

					sql = "SELECT well_id, interp_id, samp_id FROM sqpick WHERE surface_id=" + surface_id;
					ResultSet rs2 = stmt2.executeQuery(sql);
					while (rs2.next()) {
						int wellID = rs2.getInt("well_id");
						int interpID = rs2.getInt("interp_id");
						int samp_id = rs2.getInt("samp_id");
						sql = "INSERT INTO events (well_id, interp_id, samp_id, ev_id, ev_type, disc_id) VALUES ("
								+ wellID + "," + interpID + "," + samp_id + "," + event.getEvID() + ",";
						// The position in type decides the code: 0 gives 'F', 1 gives 'L' and 2
						// gives 'S'.
						switch (i) {
						case 0:
							sql += "'F'";
							break;
						case 1:
							sql += "'L'";
							break;
						case 2:
							sql += "'S'";
							break;
						}
						sql += ",'P')";
						stmt3.executeUpdate(sql);
					}
					sql = "SELECT name FROM igd_sch WHERE sch_id="+sch_id;
					String schName = "";
					// Reusing stmt2 here closes rs2 from the pick query above. This is fine only
					// because that loop has already finished.
					rs2 = stmt2.executeQuery(sql);
					if (rs2.next()) {
						schName = rs2.getString("name");
					}
										
					CompositeStandard std = getCompositeStandard(schName);
					if (std == null) {
						System.out.println("Created composite: "+ schName);
					} else {
						System.out.println("Found composite; "+ schName);
					}
					// One builder is reused, and its type is changed before each add. An event can
					// therefore be added once for each type it holds.
					CompositeStandardEvent.Builder cb = new CompositeStandardEvent.Builder().event(event);
					try {
						if (event.hasEvType(EventType.SINGLE)) {
							cb.type(EventType.SINGLE);
							std.addEvent(cb);
						}
						if (event.hasEvType(EventType.TOP)) {
							cb.type(EventType.TOP);
							std.addEvent(cb);
						}
						if (event.hasEvType(EventType.BASE)) {
							cb.type(EventType.BASE);
							std.addEvent(cb);
						}
					} catch (Exception ex) {
						System.out.println("Exception from adding event to composite: "+std.getName()+"\t"+ex.getMessage());
					}
					
					// Picks are deleted before their surface, so no sqpick row is left pointing at
					// a removed surface.
					sql = "DELETE FROM sqpick where surface_id="+surface_id;
					stmt2.executeUpdate(sql);
					sql = "DELETE FROM surface where surface_id="+surface_id;
					stmt2.executeUpdate(sql);
				}
			}
			
			// Nothing is kept unless the user confirms. Declining or any exception rolls the whole
			// run back.
			if (JOptionPane.showConfirmDialog(null, "Commit?") == JOptionPane.YES_OPTION) {
				commit();
			} else {
				doRollback();
			}
		} catch (Exception ex) {
			doRollback();
			System.out.println("SQL: " + sql);
			ex.printStackTrace();
		}
	}
	
	// moves the events of interpretation 5 to interpretation 0
	public void DSCScript2() {
		String sql = "";
		try {
			System.out.println("Modify events table for Larkfield ....");

			Statement stmt = getDatabase().createStatement();
			Statement stmt2 = getDatabase().createStatement();
			sql = "SELECT interp_id, ev_id, samp_id, well_id, ev_type FROM events WHERE interp_id=5";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int interp_id=rs.getInt("interp_id");
				int ev_id=rs.getInt("ev_id");
				int well_id=rs.getInt("well_id");
				int samp_id=rs.getInt("samp_id");
				String evType=rs.getString("ev_type");
				try {
					// Each row is matched on its full key. A row that fails to update is reported
					// and skipped, and the remaining rows are still processed.
					sql="UPDATE EVENTS SET interp_id=0 WHERE interp_id="+interp_id+" AND well_id="+well_id+" AND samp_id="+samp_id+" AND ev_id="+ev_id+" AND ev_type='"+evType+"'";
					stmt2.executeUpdate(sql);
					System.out.println("Row updated");
				} catch (SQLException se) {
					System.out.println("Exception updating row: "+interp_id+","+well_id+","+samp_id+","+ev_id+","+evType);
					System.out.println(se.getMessage());
				}
			}							
			if (JOptionPane.showConfirmDialog(null, "Commit?") == JOptionPane.YES_OPTION) {
				commit();
			} else {
				doRollback();
			}
		} catch (Exception ex) {
			doRollback();
			System.out.println("SQL: " + sql);
			ex.printStackTrace();
		}
	}
	
	// closes gaps in the species IDs by moving each record after a gap down to the next free ID
	// returns true if re-sequenced specids
	public boolean resequenceSpecIDs() throws SQLException {
		Statement stmt = getDatabase().createStatement();
		// A max-to-count ratio under 1.1 means the IDs are close to dense, so the renumbering is
		// skipped. With 1000 rows and a maximum ID of 1050 the ratio is 1.05. With integer
		// division in the database this may truncate to 1.
		String sql = "select max(spec_id)/count(spec_id) as ratio from "+DBTableName("species");
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()){
			double ratio = rs.getDouble("ratio");
			if (ratio < 1.1) {
				return false;
			}
		}
		sql = "select spec_id from "+DBTableName("species")+" order by spec_id";
		LinkedList<Integer> specIDs = new LinkedList<>();
		rs = stmt.executeQuery(sql);
		while (rs.next()){
			specIDs.add(rs.getInt("spec_id"));
		}

		String[] specTables = {"TAXONOCC","EVENTDIC","GROUPMBR","OVR_MAP","SIPMCODE","SYNONYMY","TXLOAD","TXIMAGE","CHTPANLMBR"};
		boolean complete = false;
		while(!complete){
			// Each pass renumbers at most one gap and then restarts from the lowest ID, so the
			// loop ends only after a full pass finds no gap. With IDs 1,2,5,9, the first pass
			// moves 5 to 3 and the second moves 9 to 4.
			complete=true;
			Iterator<Integer> it = specIDs.iterator();
			int last = 0;
			while(it.hasNext()){
				int specID = it.next();
				if(specID-last > 1){
					complete=false;
					int newSpecID = last+1;
					System.out.println("Changing: "+specID+" ==> "+newSpecID);
					// The row is copied under the new ID before the old one is deleted, so the
					// dependent tables below can be repointed while both IDs exist.
					sql="INSERT INTO "+DBTableName("species")+
							" (gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year," +
							"alphacode,created,creator,modified,modifier,updated,updater) " +
							"SELECT gen_id,"+newSpecID+",q1,species,q2,q3,sub_spec,q4," +
							"author,year,alphacode,created,creator,modified," +
							"modifier,updated,updater FROM species WHERE spec_id="+specID;
					stmt.executeUpdate(sql);
					for(String table: specTables) {
						sql = "UPDATE "+DBTableName(table)+ " SET spec_id="+newSpecID+" WHERE spec_id="+specID;
						stmt.executeUpdate(sql);
					}
					// SYNONYMY refers to a species through pref as well as spec_id, so both
					// columns are repointed.
					sql = "UPDATE "+DBTableName("SYNONYMY")+ " SET pref="+newSpecID+" WHERE pref="+specID;
					stmt.executeUpdate(sql);            		
					sql = "DELETE FROM "+DBTableName("SPECIES")+" WHERE spec_id="+specID;
					stmt.executeUpdate(sql);	
					// Each move is committed on its own, so a failure part way leaves earlier
					// moves in place and the rest of the gaps still open.
					commit();  						// commit after every record
					// Removing the old ID and inserting the new one at index last leaves the list
					// sorted only because newSpecID equals last+1 and last is also the value's
					// position when IDs start at 1. The restarted pass relies on that order.
					it.remove();
					specIDs.add(last,newSpecID);
					break;
				} else {
					last = specID;
				}
			}
		}
		return true;
	}
	
	public static int getBSint(Discipline disc){
		// These codes are odd numbers, while getDType gives the even numbers 2, 4, 6 and 8 for the
		// same disciplines. Any other discipline trips the assertion and returns 0.
		switch(disc){
		case MICRO:
			return 3;
		case NANNO:
			return 5;
		case PALY:
			return 7;
		case MACRO:
			return 9;
		default:
			assert(false);
			return 0;
		}
	}
	public static int getDType(Discipline disc) {
		switch (disc) {
		case MICRO:
			return 2;
		case NANNO:
			return 4;
		case PALY:
			return 6;
		case MACRO:
			return 8;
		default:
			assert(false);
			return 0;
		}
	}
	
	// Utility function to test if the given interpretation version can be deleted
	public boolean canDeleteInterp(final int interpID)  throws SQLException  {
		boolean canDelete = true;
		try (Statement stmt = getDatabase().createStatement()) {
			String[] sqla = new String[3];
			sqla[0] = "SELECT * FROM " + DBTableName("CHTCORROCC") + " WHERE INTERP_ID=" + interpID;
			sqla[1] = "SELECT * FROM " + DBTableName("CHTMBR") + " WHERE INTERP_ID=" + interpID;
			sqla[2] = "SELECT * FROM " + DBTableName("CHTBLOCKMBR") + " WHERE INTERP_ID=" + interpID;

			for (final String sql : sqla) {
				final ResultSet rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					canDelete = false;
				}
			}
		}
		return canDelete;
	}
	
	public String interpChartUsageMessage(final int interpID) throws SQLException {
		Set<String> chartNames = new TreeSet<>(Collator.getInstance());
		Set<String> blockNames = new TreeSet<>(Collator.getInstance());
		try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs;
            
			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " + DBTableName("CHTCORROCC")
                    + " cco, " + DBTableName("CHART") + "  c WHERE cco.CHART_ID = c.CHART_ID AND cco.INTERP_ID ="
                    + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}

			rs = stmt.executeQuery(modQuery("SELECT c.DESCR FROM " + DBTableName("CHTMBR") + " cm, "
                    + DBTableName("CHART") + " c WHERE cm.CHART_ID = c.CHART_ID AND cm.INTERP_ID =" + interpID));
			while (rs.next()) {
				chartNames.add(rs.getString("DESCR"));
			}

			rs = stmt.executeQuery(modQuery("SELECT cb.DESCR FROM " + DBTableName("CHTBLOCKMBR") + " cbm, "
                    + DBTableName("CHTBLOCK") + " cb WHERE cbm.BLOCK_ID = cb.BLOCK_ID AND cbm.INTERP_ID = " + interpID));
			while (rs.next()) {
				blockNames.add(rs.getString("DESCR"));
			}
		}
		// Chart and block names are sorted with the locale collator and have duplicates removed.
		// The message names charts and blocks separately, in singular or plural to match.
		if (chartNames.size() == 0 && blockNames.size() == 0) {
			return "Interpretation version with ID " + interpID + " is not used in any charts.";
		} else {
			final StringBuilder sb = new StringBuilder("The version is being used in the ");
			if (chartNames.size() > 0) {
				sb.append(chartNames.size() == 1 ? "chart " : "charts ");
				sb.append(TextUtils.joinItems(chartNames, ","));
			}
			if (blockNames.size() > 0) {
				if (chartNames.size() > 0) {
					sb.append(" and the ");
				}
				sb.append(blockNames.size() == 1 ? "block " : "blocks ");
				sb.append(TextUtils.joinItems(blockNames, ","));
			}
			sb.append(".");
			return sb.toString();
		}
	}
	
	public LicenseCustomer getLicenceCustomer(){
		return licence;
	}
	public void setLicenceCustomer(LicenseCustomer customer){
		licence = customer;
	}
	
	public WebServiceDescriptionService getWebServiceDescriptionService() throws SuppressedSQLException {
		// The service is created lazily on first use. Its SQLException is rethrown wrapped,
		// without a rollback.
		if(webServiceDescriptions == null){
			try {
				webServiceDescriptions = new WebServices(this);
			} catch (SQLException e) {
				throw SuppressedSQLException.withoutRollback(e);
			}
		}
		return webServiceDescriptions;
	}

	public SlideStoreService getSlideStoreService() {
		return slideStoreService;
	}
}
