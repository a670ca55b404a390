package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Casing points of one well, kept sorted by increasing depth with diameters that must not grow
 * deeper down; stored rows that break these rules are appended by load. Observers are marked
 * changed by add, load and delete; notification is left to the caller.
 */
public class Casing extends Observable {

   private final SBdb sbdb;
   private final List<CasingPoint> casing = new ArrayList<>();
   public List<CasingPoint> getList() { return casing; }

   public Casing(SBdb sbdb) {
      this.sbdb = sbdb;
   }

   public int getSize() { return casing.size(); }

   void clear() {
      casing.clear();
   }

   public SBdb getDataModel() {
      return sbdb;
   }

   public CasingPoint getCasingPoint(int row) {
      return casing.get(row);
   }

   public boolean add(CasingPoint casingPoint) throws SBException {
      synchronized (casing) {
         // The insert position from checkOverlap keeps depth order; a point already present gives
         // -1, which makes List.add throw IndexOutOfBoundsException.
         casing.add(checkOverlap(casingPoint), casingPoint);
      }
      setChanged();
      return true;
   }

   /**
    * Returns the index at which the point keeps depth order. Depths are compared at centimetre
    * resolution, e.g. 1234.567 becomes 123456, so points within the same centimetre count as
    * duplicates and throw.
    */
   public int checkOverlap(CasingPoint casingPoint) throws SBException {

      int retval = 0;
      int dci;
      int compareTo;

      // Returns the insert position by depth; diameters must descend with depth
      synchronized (casing) {
         Iterator it = casing.iterator();
         dci = -1;
         int ndci = -1;
         try {
            // Diameter order is the position in the database diameter list; a diameter not in it
            // gives -1. On a database error the index stays -1 and the diameter check is weakened
            // rather than failing.
            dci = sbdb.getCasingDiameters().indexOf(casingPoint.getDiameter());
         } catch (SQLException ex) {
            ex.printStackTrace();
         }
         CasingPoint compareWith;
         int nz = (int) Math.round(casingPoint.getDepth() * 100);
         while (it.hasNext()) {
            compareWith = (CasingPoint) it.next();
            try {
               ndci = sbdb.getCasingDiameters().indexOf(compareWith.getDiameter());
            } catch (SQLException ex) {
               ex.printStackTrace();
            }
            if (compareWith == casingPoint) {
               // Point is already in the list.  Mark as no-op.
               return -1;
            }
            compareTo = (int) Math.round(compareWith.getDepth() * 100);
            if (nz == compareTo) {
               throw new SBException("Casing point depth already exists: " + casingPoint.toString());
            }
            if (nz >= compareTo) {
               // New point lies deeper; insert after this one
               retval++;
            } else if (dci > ndci) {
               // Depth < compared depth but diameter index > compared diameter index
               throw new SBException("Casing point not in descending diameter: " + casingPoint
                     + " at " + casingPoint.getDepth()
                     + ", compared to: " + compareWith + " at " + compareWith.getDepth());
            } else {
               break;
            }
         }
      }
      return retval;
   }

   /**
    * Replaces the in-memory list with the stored points of the well; rows that break the depth or
    * diameter rules are reported and appended out of order, so a later store keeps them.
    */
   public void load(int wellID) throws SQLException {

      synchronized (casing) {
         casing.clear();
      }

      String sql = "SELECT depth, diam FROM " + sbdb.DBTableName("casing") + " WHERE well_id=" + wellID;
      Statement stmt = sbdb.getDatabase().createStatement();
      try {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while (rs.next()) {
            double depth = rs.getDouble("depth");
            String diam = rs.getString("diam");
            CasingPoint casingPoint = new CasingPoint(depth, diam);
            casingPoint.status = CasingPoint.STORED;
            try {
               add(casingPoint);
            } catch (SBException e) {
               System.out.println("Error adding casing point: " + e.getMessage());
               synchronized (casing) {
                  casing.add(casingPoint);
               }
               continue;
            }
         }
      } finally {
         stmt.close();
      }

      setChanged();
   }

   /**
    * Returns false when the master table has a same-diameter point at another depth; then nothing
    * is added. Points with unmatched diameters are added to the well.
    */
   public boolean updateFromMaster(int wellID, String wellCode) throws SQLException, SBException, SBPermissionException {

      // Do nothing if world doesn't have master casing table
      if (!sbdb.hasCasingMaster) {
         return true;
      }

      // Get casing points from master
      Casing viewCasing = new Casing(sbdb);
      viewCasing.loadFromView(sbdb, wellCode);

      // Merge casing points into world casing
      List<CasingPoint> toAdd = new LinkedList<CasingPoint>();
      boolean conflict = false;
      for (CasingPoint viewC : viewCasing.casing) {

         // Search world casing for matching point
         boolean found = false;
         for (CasingPoint dbC : casing) {

            // Only the first world point with the same diameter is compared, case-insensitively.
            if (!dbC.getDiameter().equalsIgnoreCase(viewC.getDiameter())) {
               // Diameters don't match. Don't bother comparing depth.
               continue;
            }

            // Depths within 0.0029 are treated as the same point.
            if (Math.abs(dbC.getDepth() - viewC.getDepth()) < 0.0029f) {
               // Depth and diameter same.  Don't add this point.
               found = true;
            } else {
               // Diameter same, but depths differ.
               // This is a conflicting point.
               conflict = true;
            }
            break;
         }

         if (conflict) {
            break;
         }

         // Unique diameter or depth. Add to world casing.
         if (!found) {
            toAdd.add(viewC);
         }
      }

      // If no conflicting points between Master and World casing, do update.
      if (!conflict) {
         Well well = sbdb.getWell(wellID);
         for (CasingPoint p : toAdd) {
            well.addCasingPoint(p.getDepth(), p.getDiameter());
         }
      }

      return !conflict;
   }

   /**
    * Fills this object from the master casing table by well code; it is used only as a temporary
    * copy in updateFromMaster.
    */
   public void loadFromView(SBdb db, String wellCode) throws SQLException {

      synchronized (casing) {
         casing.clear();
      }
      String sql = "SELECT depth, diam FROM " + db.DBTableName("CASING_MASTER")
            + " WHERE well_code=" + SB.DBString(wellCode);
      Statement stmt = db.getDatabase().createStatement();
      try {
         ResultSet rs = stmt.executeQuery(db.modQuery(sql));
         while (rs.next()) {
            double depth = rs.getDouble("depth");
            String diam = rs.getString("diam");
            CasingPoint casingPoint = new CasingPoint(depth, diam);
            try {
               add(casingPoint);
            } catch (SBException e) {
               System.out.println("Error adding casing point: " + e.getMessage());
               continue;
            }
         }
      } finally {
         stmt.close();
      }
      setChanged();
   }

   public void deleteAll(int wellID) throws SQLException {
      String sql = "DELETE FROM " + sbdb.DBTableName("casing") + " WHERE well_id=" + wellID;
      Statement stmt = sbdb.getDatabase().createStatement();
      try {
         stmt.executeUpdate(sbdb.modQuery(sql));
      } finally {
         stmt.close();
      }
   }

   /**
    * Deletes each point from the database by matching its depth within ±0.01, then from the list.
    * Every point must belong to this list, and a point with no matching row throws, leaving
    * earlier deletes done.
    */
   public void delete(int wellID, Collection<CasingPoint> points) throws SQLException, SBException {
      synchronized (casing) {
         if (sbdb != null && sbdb.isConnected()) {
            String sql = "DELETE FROM " + sbdb.DBTableName("casing") + " WHERE well_id=" + wellID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
               // Delete points from database
               for (CasingPoint p : points) {
                  // Make sure casing point is one loaded into Java object
                  if (!casing.contains(p)) {
                     throw new IllegalArgumentException("Attempt to delete casing point from wrong well");
                  }
                  int nRows = stmt.executeUpdate(sbdb.modQuery(sql + " AND depth > "
                        + (p.getDepth() - 0.01) + " AND depth < " + (p.getDepth() + 0.01)));
                  if (nRows < 1) {
                     throw new SBException("Failed to delete casing point at depth: " + p.getDepth());
                  }
               }
            }

         }
         // Delete points from Java Object
         casing.removeAll(points);
      } // synchronized (casing)
      setChanged();
   } // delete(...)

   void setIntervalStatus(Color status) {
      synchronized (casing) {
         Iterator it = casing.iterator();
         while (it.hasNext()) {
            ((CasingPoint) it.next()).status = status;
         }
      }
   }

   /**
    * Storing is all or nothing: if any point is NOTSTORED, every row of the well is deleted and
    * all points are written again, so stored rows always match the list.
    */
   public void store(int wellID) throws SQLException {
      // If any point is not stored, delete all stored points and store every point again
      synchronized (casing) {
         Iterator it = casing.iterator();
         boolean refresh = false;
         while (it.hasNext()) {
            if (((CasingPoint) it.next()).status == CasingPoint.NOTSTORED) {
               refresh = true;
               break;
            }
         }
         if (!refresh) {
            return;
         }

         deleteAll(wellID);
         it = casing.iterator();
         while (it.hasNext()) {
            CasingPoint point = (CasingPoint) it.next();
            point.status = CasingPoint.NOTSTORED;
            point.store(sbdb, wellID);
         }
      }
   }

   void writeDEX(FileWriter out, String eol, char units) throws IOException {
      synchronized (casing) {
         Iterator it = casing.iterator();
         while (it.hasNext()) {
            ((CasingPoint) it.next()).writeDEX(out, eol, units);
         }
      }
   }

   void writeXML(BufferedWriter out, int ind, char units) throws IOException {
      synchronized (casing) {
         Iterator it = casing.iterator();
         while (it.hasNext()) {
            ((CasingPoint) it.next()).writeXML(out, ind, units);
         }
      }
   }

} // Casing
