package model3;

import com.valdetix.model3.user.Userdef;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;

/**
 * The version of a Well-Rock Interpreter.
 */
public class InterpHdr extends Observable implements Comparable, SbugsLink {

   /** Actual SB constant for default Interpretation name */
   public static final String defaultText = "Default Version";

   private final SBdb sbdb;
   private final int interpID;
   private String description;
   private Audit audit = new Audit();
   private InterpHdr link = null;

   // Builds a header from already known fields.
   private InterpHdr(SBdb db, int interp_id, 
                     String descrip, Audit audit) {
      sbdb = db;
      interpID = interp_id;
      description = descrip;
      this.audit = audit;
   }
   /**
    * Builds a workspace copy that keeps the same ID and description but gets its own Audit, so
    * audit changes in the workspace do not reach the source header; the source is kept as the
    * link.
    */
   static InterpHdr copyToWorkspace(SBdb ws, InterpHdr hdr) {
      InterpHdr wsHdr = new InterpHdr(ws, hdr.interpID, hdr.description, new Audit(hdr.audit));
      wsHdr.link = hdr;
      return wsHdr;
   }

   public InterpHdr getLink() {
      return link;
   }

   public SBdb getDatabase() {
      return sbdb;
   }

   public void setLink(InterpHdr hdr) {
      link = hdr;
   }

   public int getInterpID() {
      return interpID;
   }

   public String getDescription() {
      return description;
   }

   public int getCreator() {
      return audit.creator;
   }

   public Date getCreated() {
      return audit.created;
   }

   Date getUpdated() {
      return audit.updated;
   }

   /**
    * Create an Interpretation with the given ID.
    * this constructor should not be called for default, ID 0 since the description will be wrong.
    */
   InterpHdr(SBdb sbdb, int ID) throws SQLException {
      this.sbdb = sbdb;
      if (sbdb.isConnected()) {
         String sql = "SELECT descrip," + Audit.sqlFieldString() +
            " FROM " + sbdb.DBTableName("INTERP") +
            " WHERE interp_id=" + ID;
         try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // When no row matches, the header falls back to the default: ID 0 and the default
            // text, whatever ID was asked for.
            if (rs.next()) {
               interpID = ID;
               this.description = rs.getString("descrip");
               // A null or empty description in the database is shown as the default text.
               if (description == null || description.length() == 0)
                  description = defaultText;
               audit = new Audit(rs);
            } else {
               description = defaultText;
               interpID = 0;
            }
            stmt.close();
         }
      } else {
         description = defaultText;
         interpID = 0;
      }
   }

   private static boolean DEFAULT_SUFFIX = false;

   /** Indicates modifying the toString call to suffix the default version with the " (Default)" string */
   public static void setDisplayDefault(boolean displayDefault) {
      DEFAULT_SUFFIX = displayDefault;
   }

   private static final String DEFAULT_SUFFIX_STRING = " (Default)";

   public String toString() {
      // The suffix is added only to ID 0 when it has been renamed away from the default text and
      // display of the suffix is switched on.
      if ( interpID==0 && DEFAULT_SUFFIX &&
           !description.equalsIgnoreCase(defaultText) )
         return description + " " + InterpHdr.DEFAULT_SUFFIX_STRING;

      return description;
   }

   public int hashCode() {
      return interpID;
   }

   /** ID's are unique, descriptions must be */
   public boolean equals(Object o) {
      if (o == null) return false;
      if (!(o instanceof InterpHdr)) return false;
      InterpHdr rhs = (InterpHdr) o;
      return interpID == rhs.interpID &&
         description.equals(rhs.description);
   }

   /**
    * To be used to create/edit an Interp Header while disconnected from the DB.
    * Since working only touches IDs, sets ID in object and generates a
    * new ID from the DB on a connected DB and ignores the ID number.
    *
    * The description must be unique in the DB, otherwise an exception is thrown.
    */
   InterpHdr(SBdb sbdb, String description, Integer interpID)
      throws InvalidFieldException,SQLException {
      this.description = description;
      this.sbdb = sbdb;
      if (sbdb.isConnected()) {
         // find if it exists, exception
         String sql = "SELECT interp_id FROM " + sbdb.DBTableName("INTERP") +
            " WHERE ucase(descrip)=" + SB.DBString(description.toUpperCase());
         try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
               int tempInterpID = rs.getInt("interp_id");
               throw new InvalidFieldException
                  ("A version of the name '" + description + "' already exists: ID number " + tempInterpID);
            }

            // Not in DB, proceed with insert
            this.interpID = sbdb.nextControl("INTERP", "INTERP_ID");
            sql = "INSERT INTO " + sbdb.DBTableName("INTERP") +
               " (interp_id,descrip," + Audit.sqlFieldString() + ")" +
               " VALUES (" + this.interpID +
               "," + SB.DBString(description) +
               "," + audit.sqlInsert(sbdb, stmt) +
               ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
         }
      } else {
         // Disconnected:
         this.interpID = interpID.intValue();
      }
   }

   public boolean setDescription(String description)
      throws SBException, SQLException {
      // Renaming to the current name is a no-op and returns false without notifying observers.
      if (description.equals(this.description)) return false;

      Collection c = sbdb.getInterps();
      for (Iterator it = c.iterator(); it.hasNext() ; ) {
         InterpHdr h=(InterpHdr)it.next();
         // Unlike the constructor check, this comparison is case sensitive, so a name differing
         // only in case passes here.
         if (h.description.equals(description))
            throw new SBException
               ("Version already exists (ID=" + h.interpID);
      }
      if (sbdb != null && sbdb.isConnected()) {
         update(description);
      } else {
         this.description = description;
      }
      // Observers are only flagged; notifyObservers is not called here.
      setChanged();
      return true;
   }

   /** Lists the wells that hold data of this version, tagged with the kind of data. */
   public List findWells() throws SQLException {
      List wellList = new LinkedList();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         queryInterpTable(stmt, wellList, "IGD", "Zones");
         queryInterpTable(stmt, wellList, "IGD_ENV", "Palaeonvironments");
         queryInterpTable(stmt, wellList, "IGD_LSTRAT", "Lithostratigraphy");
         queryInterpTable(stmt, wellList, "BCMMNTS", "Comments");
         queryInterpTable(stmt, wellList, "SQPICK", "Picks");
         queryInterpTable(stmt, wellList, "INTCMMNTS", "Interval Comments");
         queryInterpTable(stmt, wellList, "EVENTS", "Events");
         queryInterpTable(stmt, wellList, "FAULTS", "Disconformities");
         queryInterpTable(stmt, wellList, "LOC", "Depth/Age curves");
      }
      return wellList;
   }

   public List findChartComponents() throws SQLException {
      List charts = new LinkedList();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         queryBlockTemplate(stmt, charts, "CHTBLOCKMBR", "Block member");
         queryCorrTemplate(stmt, charts, "CHTCORROCC", "Custom correlation scheme");
         queryCorrTemplate(stmt, charts, "CHTCORROCC_STD", "Standard event correlation");
         queryCorrTemplate(stmt, charts, "CHTCORROCC_STD_UNIT", "Standard unit correlation");
      }
      return charts;
   }

   /**
    * DISTINCT removes repeats within one table only; results from different tables are appended in
    * call order.
    */
   private void queryInterpTable(Statement stmt, List wellList, String table, String tag)
      throws SQLException {
      String sql =
         "SELECT DISTINCT w.well_name,w.well_code FROM " + sbdb.DBTableName(table) + " i," +
         sbdb.DBTableName("WELLS") + " w " +
         "WHERE i.well_id=w.well_id AND i.interp_id=" + interpID +
         " ORDER BY well_name";
      try (ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
         while (rs.next()) {
            String item = rs.getString("well_name") +
               " (" + rs.getString("well_code") + ") - " +
               tag;
            wellList.add(item);
         }
      }
   }

   private void queryBlockTemplate(Statement stmt, List wellList, String table, String tag)
      throws SQLException {
      String sql = 
         "SELECT DISTINCT b.descr as block, p.descr as panel FROM " +
            sbdb.DBTableName(table) + " t," +
	    sbdb.DBTableName("chtblock") + " b," +
	    sbdb.DBTableName("chtpanl") + " p  " +
	    "WHERE t.block_id=b.block_id AND t.interp_id="+interpID+" AND p.panel_id=t.panel_id";
      try (ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
         while (rs.next()) {
            String item = "Well block: "	+ rs.getString("block") + 
	      ", Panel: " + rs.getString("panel") +
	      " - " + tag;
	    wellList.add(item);
	}
      }
   }
   
   private void queryCorrTemplate(Statement stmt, List wellList, String table, String tag)
           throws SQLException {
	String sql =
	        "SELECT DISTINCT c.descr as chart FROM " +
		    sbdb.DBTableName(table) + " t," +
		    sbdb.DBTableName("chart") + " c " +
		    "WHERE t.chart_id=c.chart_id AND t.interp_id=" + interpID ;
	try (ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
	   while (rs.next()) {
		    String item = "Chart: " + rs.getString("chart") + " - " + tag;
		    wellList.add(item);
		}
	}
   }
    
   /**
    * DANGER: Deletes all data in all wells associated with this interp header,
    * then removes the header from the database's interps list.
    * Only the application should call this, after the header has been verified by the user.
    */
   void delete() throws SQLException, SBException {
      // ID 0 is the default version and must never be removed.
      if (interpID == 0)
         throw new SBException("You cannot delete the default version");
      // Data tables come first and INTERP last, so the header row is removed only after every
      // dependent row has been deleted.
      String [] tables = {
         "IGD", "IGD_LSTRAT", "SQPICK", "SBSSR", "IGD_ENV", "IGD_COLMAP",
         "INTCMMNTS", "BCMMNTS", "IGD_HDR", "FAULTS", "SBCHCLIN",
         "EVENTS", "LOCNODE", "LOC", "INTERP"
      };
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         for (String table:tables) {
            String sql="DELETE FROM " + sbdb.DBTableName(table) +
               " WHERE interp_id=" + interpID;
            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            System.out.println("Deleted from " + table + ": " + nRows + " rows");
         }
      }
      // Removal from the in-memory list happens only after all deletes succeed; an SQLException
      // leaves the header listed.
      sbdb.removeInterp(this);
   }

   void update(String description)
      throws SBException, SQLException {
      // The audit is changed on a copy and assigned only after the UPDATE succeeds, so a failed
      // statement leaves this object's description and audit unchanged.
      Audit temp = new Audit(this.audit);
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         String sql = "UPDATE " + sbdb.DBTableName("INTERP") +
            " SET descrip=" + SB.DBString(description) +
            "," + temp.sqlUpdate(sbdb, stmt, false) +
            " WHERE interp_id=" + interpID;
         stmt.executeUpdate(sbdb.modQuery(sql));
      }
      this.description = description;
      this.audit = temp;
      sbdb.commit();
   }

   /**
    * Ordering ignores case, while equals is case sensitive and also checks the ID.
    */
   public int compareTo(Object rhs) {
      return description.compareToIgnoreCase(((InterpHdr)rhs).description);
   }

   /**
    * Loads all InterpHdrs into the map.
    * The map provides the ability to manage the object instances through an update.
    * Should only be used by a root SB object.
    * Handles connected and disconnected mode.
    */
   static void loadAll(SBdb sbdb, HashMap<Integer, InterpHdr> interps) throws SQLException {
      // The default version, ID 0, is always put first; if an INTERP row with ID 0 exists, the
      // loop below replaces it under the same key.
      interps.put(0, new InterpHdr(sbdb, 0));
	  if ( sbdb != null && sbdb.isConnected() ) {
		  String sql = "SELECT interp_id,descrip," +
				  Audit.sqlFieldString() + " FROM " +
				  sbdb.DBTableName("INTERP");
		  try (Statement stmt = sbdb.getDatabase().createStatement()) {
			  ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			  while (rs.next()) {
				  int interpID = rs.getInt("interp_id");
				  String description = rs.getString("descrip");
				  if (description == null || description.length() == 0)
					  description = defaultText;
				  InterpHdr interp = new InterpHdr(sbdb, interpID, description, new Audit(rs));
				  interps.put(interp.getInterpID(), interp);
			  }
		  }
	  }
   }

   /**
    * Updates an existing list or creates the first one.
    * There was a change, this refresh may have created or modified one
    * or more interp hdrs.
    */
   static InterpHdr refresh(Connection conn, SBdb SB, HashMap<Integer, InterpHdr> interpHdrs) throws SQLException {
      String sql="SELECT interp_id,updated ";
      sql += " FROM " + SB.DBTableName("INTERP");
      sql = SB.modQuery(sql);

      InterpHdr notifier = null;

      // Step 1: determine which remembered interp hdrs we need to re-query:
      HashSet<Integer> keys = new HashSet<Integer>();
      try (java.sql.Statement stmt = conn.createStatement()) {
         java.sql.ResultSet rs = stmt.executeQuery(sql);
         while (rs.next()) {
            int key = rs.getInt("interp_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;
            for (InterpHdr o : interpHdrs.values()) {
               if (o.getInterpID() != key) {
                  continue;
               }
               found = true;
               // A row with a null updated time is never re-read; the existing object is updated
               // in place so references held elsewhere stay current.
               if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                  // Gotta update it.
                  InterpHdr hdr = new InterpHdr(SB, key);
                  o.description = hdr.description;
                  o.audit = hdr.audit;
                  notifier = o;
               }
               break;
            }
            if (!found) {
               // Gotta add a new one.
               notifier = new InterpHdr(SB, key);
               interpHdrs.put(key, notifier);
            }
         }
      }

      // Entries whose IDs were not in the table are dropped; the counts are compared first to skip
      // the scan when nothing can be missing.
      keys.add(0);
      if (keys.size() < interpHdrs.size()) {
         for (Iterator<InterpHdr> it = interpHdrs.values().iterator(); it.hasNext();) {
            InterpHdr o = it.next();
            // The default entry under key 0 is always kept, as its ID is added to the keys above.
            if (!keys.contains(o.getInterpID())) {
               it.remove();
               if (notifier == null) {
                  notifier = o;
               }
            }
         }
      }

      return notifier;
   }

   public String getCreatorString() throws SQLException, SBException {
      Userdef user = sbdb.getUser(getCreator());
      // An unknown creator gives an empty string.
      if (user == null)
         return "";
      return user.getAbr();
   }

   public String getCreatedString() {
      if (getCreated() != null)
         return SB.df.format(getCreated());
      return "";
   }

   ////////////////////////////////////////
   // Methods for building a test database:
   ////////////////////////////////////////

   void setAnalyst(Userdef analyst) throws SQLException, SBException {
      // Only disconnected headers may change analyst, since the change is never written to the
      // database.
      if (sbdb != null && sbdb.isConnected())
         throw new SBException("Attempt to set analyst on connected interpHdr: " + this);
      audit.setAnalyst(analyst.getUsrID());
   }
}
