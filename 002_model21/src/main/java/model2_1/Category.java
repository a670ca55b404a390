package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model2_1.api.Discipline;

import util.SB;

/**
 * A Category represents a taxonomic category, in this instance just the
 * mnemonic. It can contain a disc name, but will not have a database ID.
 */
public class Category implements Comparable {
   /**
     * Get the discID, the discipline of the Category
     *
     * @return discID
     */
   public Discipline getDisc() { return discID; }

    /**
     * @return the discipline of the Category as a character
     */
    public char getDiscID() {return Discipline.getChar(discID);}
    /**
     * Get the mnemonic of the Category
     *
     * @return mnem
     */
 public String getMnem() { return mnem; }

   /**
     * Get the name of the Category
     *
     * @return name
     */
   public String getName() { return name; }

   /** Create object with all fields initialised
   *   @param discID The discipline of the Category
   *   @param mnem The mnemonic of the Category
   *   @param name The descriptive name of the Category
   */
   public Category(Discipline discID, String mnem, String name) {
      // The colour starts as black until load or setColour replaces it; nGenera is left at zero
      // here.
      this.discID = discID;
      this.mnem = mnem;
      this.name = name;
      colour = Color.BLACK;
   }

   void setColour(Color colour) { this.colour = colour; }

    /**
    * @return The mnemonic of the Category
    */
    public String toString() { return mnem; }

   /**
    * Does nothing when the database is not connected, so the in-memory colour may differ from the
    * stored one.
    */
   void storeColour( SBdb sbdb) throws SQLException  {
      if (sbdb.isConnected()) {
         storeColour(sbdb, colour, mnem);
      }
   }
   public Color getColour() {
      return colour;
   }

   /**
    * Returns defaultColour when sbdb is null, not connected, or no catcol row matches; the
    * mnemonic match here ignores case on the stored abbreviation.
    */
   static Color getColour(model2_1.SBdb sbdb, String mnem, java.awt.Color defaultColour) throws SQLException {
      Color colour = defaultColour;
      if (sbdb != null && sbdb.isConnected()) {
         String sql = "SELECT red,green,blue FROM " +
             sbdb.DBTableName("catcol") + " WHERE UCASE(ABR)=" + SB.DBString(mnem);
         try (Statement stmt = sbdb.getDatabase().createStatement()) {
             ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
             if (rs.next()) {
                 colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
             }
         }
      }
      return colour;
   }

   /**
    * Writes only when needed: an existing row is updated only if any of red, green or blue
    * differs, and a missing row is inserted. The lookup matches abr exactly, unlike the
    * case-insensitive read in getColour.
    */
   public static void storeColour(SBdb sbdb, Color colour, String mnem) throws SQLException {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         String sql = "SELECT red,green,blue FROM " + sbdb.DBTableName("catcol") + " WHERE abr=" + SB.DBString(mnem);
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         if (rs.next()) {
            int r = rs.getInt("red"), g = rs.getInt("green"), b = rs.getInt("blue");
            // Skipping an unchanged colour avoids a redundant UPDATE on every save.
            if (colour.getRed() != r || colour.getGreen() != g || colour.getBlue() != b) {
               sql = "UPDATE " + sbdb.DBTableName("catcol") + " SET red=" + colour.getRed() +
                       ",green=" + colour.getGreen() + ",blue=" + colour.getBlue() + " WHERE ABR=" + SB.DBString(mnem);
               stmt.executeUpdate(sbdb.modQuery(sql));
            }
         } else {
            sql = "INSERT INTO " + sbdb.DBTableName("catcol") + " (abr,red,green,blue) VALUES (" +
                    SB.DBString(mnem) + "," + colour.getRed() + "," + colour.getGreen() + ","
                    + colour.getBlue() + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
         }
      }
   }

   /** Check to see if any occurrence records are present for this Category
   *   @return number of occurrences for the Category
   */
   public int checkOcc(SBdb sbdb) throws SQLException {
      // Counts occurrences reached through genus and species rows of this mnemonic; a category
      // with no genera gives zero.
      String sql = "SELECT count(f.spec_id) AS spec_id FROM " +
          sbdb.DBTableName("genus") + " g, " + sbdb.DBTableName("species") + " s," +
          sbdb.DBTableName("TAXONOCC") + " f  WHERE g.cat_mnem=" + SB.DBString(mnem) + " AND g.gen_id=s.gen_id" +
          " AND s.spec_id=f.spec_id";
      int count = 0;
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery( sbdb.modQuery(sql));
         if (rs.next()) {
            count = rs.getInt("spec_id");
         }
      }
      return count;
   }

   /** Update Category fields in the database
   *   @param mnem String new mnemonic for the class
   *   @param discID Discipline new discipline for the class
   *   @param name String new description for the class
   *
   *   If the mnemonic changes, a new Category row is inserted, genera and
   *   colours are moved to the new mnemonic and the old row is deleted.
   */
   public void update(model2_1.SBdb sbdb, String mnem, Discipline discID, String name) throws SQLException {
      // When not connected, only the in-memory fields change.
      if (sbdb.isConnected()) {
         try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // A mnemonic change inserts the new category row first so genus and catcol rows can be
            // moved onto an existing mnemonic before the old row is deleted; reversing this order
            // would leave genera pointing at no category in between.
            if ( ! mnem.equals(this.mnem) ) {
               String sql = "INSERT INTO " + sbdb.DBTableName("category")
                     + " (disc_id, cat_mnem, cat_name) VALUES (";
               sql += SB.DBChar(Discipline.getChar(discID)) + "," + SB.DBString(mnem) + "," + SB.DBString(name) + ")";
               stmt.executeUpdate(sbdb.modQuery(sql));

               sql = "UPDATE " + sbdb.DBTableName("genus") + " SET cat_mnem=" + SB.DBString(mnem)
                     + " WHERE cat_mnem=" + SB.DBString(this.mnem);
               stmt.executeUpdate(sbdb.modQuery(sql));

               sql = "UPDATE " + sbdb.DBTableName("catcol")  + " SET abr=" + SB.DBString(mnem)
                       + " WHERE abr=" + SB.DBString(this.mnem);
               stmt.executeUpdate(sbdb.modQuery(sql));

               // The old row is removed last, after every reference to it has been moved.
               sql = "DELETE FROM " + sbdb.DBTableName("category") +
                     " WHERE cat_mnem=" + SB.DBString(this.mnem);
               stmt.executeUpdate(sbdb.modQuery(sql));
            } else {
               String sql = "UPDATE " + sbdb.DBTableName("category") +
                           " SET disc_id=" + SB.DBChar(Discipline.getChar(discID)) + ", cat_name=" + SB.DBString(name) +
                           " WHERE cat_mnem=" + SB.DBString(this.mnem);
               stmt.executeUpdate(sbdb.modQuery(sql));
            }
         }
      }
      // Fields are updated after the database writes, so a failed statement leaves the object with
      // its old values.
      this.discID = discID;
      this.mnem = mnem;
      this.name = name;
   }

   /** Check if the Category is associated with any Events
   *   @return int number of Events linked to species of the Category
   */
   public int checkEvents( model2_1.SBdb sbdb) throws SQLException  {
      String sql = "SELECT count(e.spec_id) AS spec_id FROM " +
          sbdb.DBTableName("genus") + " g, " + sbdb.DBTableName("species") + " s," +
          sbdb.DBTableName("eventdic") + " e  WHERE g.cat_mnem=" + SB.DBString(mnem) + " AND g.gen_id=s.gen_id" +
          " AND s.spec_id=e.spec_id";
      int count = 0;
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         if (rs.next()) {
            count = rs.getInt("spec_id");
         }
      }
      return count;
   }
   /** Delete the species and occurrences of this Category, unlink its Events,
    * and then delete its genera, colour and the Category itself: */
   public void delete(model2_1.SBdb sbdb) throws SQLException {
      // Order matters: species ids are collected before any genus row is deleted, because the
      // species lookup joins through genus.
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
         String sql = "SELECT spec_id FROM " +
             sbdb.DBTableName("genus") + " g, " + sbdb.DBTableName("species") + " s WHERE g.cat_mnem=" +
             SB.DBString(mnem) + " AND g.gen_id=s.gen_id";
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         List specIDs = new LinkedList();
         Iterator it;
         while (rs.next()) {
            int specID = rs.getInt("spec_id");
            specIDs.add(specID);
         }
         // With no species, only the genus, colour and category rows are deleted.
         if (specIDs.size() > 0) {
            Taxon.deleteSpecies(sbdb, specIDs, true,
                    null);
            it = specIDs.iterator();
            sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=?";
            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                while (it.hasNext()) {
                    pStmt.setInt(1, (int) it.next());
                    pStmt.executeUpdate();
                }
            }
            it = specIDs.iterator();
            // Events are kept but detached: spec_id is set to 0 and generation turned off.
            sql = "UPDATE " + sbdb.DBTableName("eventdic") + " SET spec_id=0, generate='N' WHERE spec_id=?";
            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                while (it.hasNext()) {
                    pStmt.setInt(1, (int) it.next());
                    pStmt.executeUpdate();
                }
            }
         }

         // Category row is deleted last so the genus and colour rows referring to its mnemonic are
         // gone first.
         sql = "DELETE FROM " + sbdb.DBTableName("genus") + " WHERE cat_mnem=" + SB.DBString(mnem);
         stmt.executeUpdate( sbdb.modQuery(sql));

         sql = "DELETE FROM " + sbdb.DBTableName("catcol") + " WHERE abr=" + SB.DBString(mnem);
         stmt.executeUpdate(sbdb.modQuery(sql));

         sql = "DELETE FROM " + sbdb.DBTableName("category") + " WHERE cat_mnem=" + SB.DBString(mnem);
         stmt.executeUpdate(sbdb.modQuery(sql));
      }
    }
   /** Tell us how many Genera are associated with the Category */
   public int getNGenera() { return nGenera; }

   /** Return zero if an object with the same mnemonic is passed */
   public int compareTo(Object o) {
      // Throws ClassCastException if passed anything but a Category; ordering is by case-sensitive
      // mnemonic only.
      Category c = (Category)o;
      return mnem.compareTo(c.getMnem());
   }

   /** Ensure that any colour stored for this category is restored */
   static Category load(model2_1.SBdb sbdb, String mnem, Statement stmt, Category cat)
                                                    throws SQLException {
      // Check to see if pre-existing object has same mnemonic. If null is passed
      // then no pre-existing object exists:
      if (cat != null && ! cat.getMnem().equals(mnem))
            throw new IllegalArgumentException("Attempt to update a category with" +
                                              " incorrect mnemonic");
      // There really should be a left join here, I suppose:
      String sql = "SELECT a.disc_id,a.cat_name,b.red,b.green,b.blue from "
             + sbdb.DBTableName("CATEGORY") + " AS a," + sbdb.DBTableName("CATCOL") + " AS b"
             + " WHERE a.cat_mnem=" + SB.DBString(mnem) + " AND b.abr=" + SB.DBString(mnem);
         // The inner join means a category without a catcol row is not found and null is returned.
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql)); // should only be one!
         Discipline disc;
         String name;
         int red, green, blue;
         Color colour;
         if (rs.next()) {
            disc = Discipline.getDisc(rs.getString("disc_id"));
            name = rs.getString("cat_name");
            red = rs.getInt("red");
            green = rs.getInt("green");
            blue = rs.getInt("blue");
            colour = new Color(red, green, blue);
            // An existing object is refreshed in place so references held elsewhere see the new
            // name, discipline and colour.
            if (cat != null) {
               cat.discID =  disc;
               cat.name =  name;
            } else {
               cat = new Category (disc, mnem, name);
            }
            cat.colour = colour;
            return cat;
         }
         else {
            return null;
         }
   }

   private model2_1.api.Discipline discID;
   private String mnem;
   private String name;
   private java.awt.Color colour = Color.BLACK;
   /**
    * Not set by any method shown in this class.
    */
   int nGenera;
}
