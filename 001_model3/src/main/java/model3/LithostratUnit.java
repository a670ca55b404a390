/*
 * Models a lithostratigraphic unit as a four-cornered shape in a plane of east-west position
 * against age, and keeps it in step with the IGD_DICT_LSTRAT table and with XML and DEX exports.
 * Units are created through the nested Builder, which holds the same fields with defaults and
 * range checks; Builder.store either updates an existing unit through update or takes a new ID and
 * calls storeDB. loadAll, refresh and load read rows back, and refresh uses the updated timestamp
 * to decide which cached units to reload, add or drop. updateStatusLink compares the unit with its
 * linked unit and merges STORED, PARTSTORED or CONFLICT into status. The cached Area and boundary
 * lines must be cleared whenever ages or x positions change.
 */
package model3;

import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.UnitEWBoundary;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class LithostratUnit extends IGDUnitBase implements LithostratUnitClass {
  
  /**
   * Index constants for the corner arrays, ordered around the outline (upper-west, upper-east,
   * lower-east, lower-west). getArea passes the arrays to Polygon in this index order, so the four
   * corners are joined in sequence around the shape.
   */
  public static final int UW = 0;
  public static final int UE = 1;
  public static final int LE = 2;
  public static final int LW = 3;
  
  /**
   * Upper corners hold the younger, smaller age: Builder.validateFields rejects an upper age
   * greater than the lower age on either side.
   */
  private final double[] age = new double[4];  // 0 = upperW, 1 = upperE, 2 = lowerE, 3 = lowerW
  /**
   * Horizontal corner positions; Builder.x(int, float) accepts only 0 to 1, and the constructors
   * start the east corners at 1.0 and the west corners at 0.0.
   */
  private final float[] x = new float[4];
  private String abr;
  private Color colour;
  private Lithology lithology;
  private Boundary upperBnd;
  private Boundary lowerBnd;
  private UnitEWBoundary EBnd;
  private UnitEWBoundary WBnd;
  
  /**
   * Lazily built shapes derived from age and x; update, copyLink and load reset them to null so
   * they are rebuilt from the new corners.
   */
  private Area area;
  private Line2D upperBndLine;
  private Line2D lowerBndLine;
  
  @Override
  public String getAbr() {
    return abr;
  }
  
  @Override
  public Lithology getLithology() {
    return lithology;
  }
  
  @Override
  public Boundary getUBnd() {
    return upperBnd;
  }
  
  @Override
  public Boundary getLBnd() {
    return lowerBnd;
  }
  
  @Override
  public double getAge(int i) {
    return age[i];
  }
  
  @Override
  public float getX(int i) {
    return x[i];
  }
  
  public double[] getAges() {
    // Returns a copy, so a caller cannot change the corners behind the cached area and lines.
    return Arrays.copyOf(age, 4);
  }
  
  public float[] getXs() {
    return Arrays.copyOf(x, 4);
  }
  
  @Override
  public UnitEWBoundary getEBnd() {
    return EBnd;
  }
  
  @Override
  public UnitEWBoundary getWBnd() {
    return WBnd;
  }
  
  @Override
  public Area getArea() {
    // Built on first use from the current corners and kept until a method that changes the corners
    // clears it.
    if (area == null) {
      area = getArea(age, x);
    }
    return area;
  }
  
  @Override
  void delete(Statement stmt) throws SQLException {
    // Uses the caller's statement when given, otherwise opens one that the finally block closes; a
    // caller's statement is left open.
    Statement statement = null;
    if (stmt == null) {
      statement = sbdb.getDatabase().createStatement();
    }
    else {
      statement = stmt;
    }
    
    int updated = 0;
    try {
      // References from IGD_LSTRAT rows in this scheme are cleared before the dictionary row is
      // deleted, so no interval row is left pointing at the removed unit ID.
      String sql = "UPDATE " + sbdb.DBTableName("IGD_LSTRAT") + " SET upp_zone=NULL WHERE upp_zone=" +
              getUnitID() + " AND sch_id=" + getSchID();
      updated = statement.executeUpdate(this.sbdb.modQuery(sql));
      sql = "UPDATE " + sbdb.DBTableName("IGD_LSTRAT") + " SET low_zone=NULL WHERE low_zone=" +
              getUnitID() + " AND sch_id=" + getSchID();
      updated += statement.executeUpdate(this.sbdb.modQuery(sql));
      sql = "DELETE FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE unit_id=" + getUnitID();
      // The dictionary row is matched by unit_id alone, with no sch_id condition.
      statement.executeUpdate(this.sbdb.modQuery(sql));
    }
    finally {
      if (stmt == null) {
        statement.close();
      }
    }
    // updated counts the interval rows that lost a reference; any such row only triggers a console
    // warning, the delete still goes ahead.
    if (updated > 0) {
      System.out.println("WARNING: IGD table updated during delete unit '" + getName() + "'");
    }
    // Reached only when every statement succeeded; an SQLException leaves status unchanged.
    status = NOTSTORED;
  }
  
  /**
   * Reads every unit of one scheme, sorted by hier and then name, builds each through a Builder
   * marked STORED and adds it to list with insert. A RuntimeException from one row is shown and
   * that row skipped, so the remaining rows still load; an SQLException ends the whole load.
   */
  static void loadAll(SBdb sbdb, int schID, List<IGDUnitBase> list) throws SQLException {
    String sql = "SELECT unit_id,hier,name,abr,uw_age,ue_age,lw_age,le_age,uw_x,ue_x,lw_x,le_x,e_bnd,w_bnd," +
            "colour,lith_id,u_bnd_int,l_bnd_int," + Audit.sqlFieldString() + 
            " FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=" + schID + " ORDER BY hier,name";
    try (Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
      while (rs.next()) {
        Builder b = new Builder(sbdb);
        int igdID = rs.getInt("unit_id");
        b.hier(rs.getInt("hier")).name(rs.getString("name"));
        b.abr(rs.getString("abr"));
        // Columns are mapped by constant, not by position: the SQL lists lw before le while the
        // array stores LE at 2 and LW at 3.
        b.age(UW, rs.getDouble("uw_age")).age(UE, rs.getDouble("ue_age")).
                age(LW, rs.getDouble("lw_age")).age(LE, rs.getDouble("le_age"));
        b.x(UW, rs.getFloat("uw_x")).x(UE, rs.getFloat("ue_x")).
                x(LW, rs.getFloat("lw_x")).x(LE, rs.getFloat("le_x"));
        b.EBnd(UnitEWBoundary.getBnd(rs.getInt("e_bnd"))).WBnd(UnitEWBoundary.getBnd(rs.getInt("w_bnd")));
        b.colour(ColourUtils.getDBColour(rs.getString("colour")));
        b.lithology(sbdb.getLithdesc().getLithology(rs.getInt("lith_id")));
        // true selects the upper boundary and false the lower; the stored ints go through
        // Boundary.getBnd in the Builder.
        b.bnd(true, rs.getInt("u_bnd_int")).bnd(false, rs.getInt("l_bnd_int"));
        b.audit(new Audit(rs)).status(STORED);
        try {
          LithostratUnit unit = new LithostratUnit(b, igdID, schID);
          insert(unit, list);
        } catch (RuntimeException re) {
          StackError.showStackError("", re);
        }
      }
    }
  }
  
  @Override
  void storeDB(int igdType, Statement statement) throws SQLException {
    // Column order matches loadAll; age and x values are written as uw, ue, lw, le. A missing
    // lithology is written as SQL NULL, and status becomes STORED only after the insert succeeds.
    Statement stmt = statement == null ? sbdb.getDatabase().createStatement() : statement;
    String sql = "INSERT INTO " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " (unit_id,sch_id,hier,name,abr,uw_age,ue_age," +
            "lw_age,le_age,uw_x,ue_x,lw_x,le_x,e_bnd,w_bnd,colour,lith_id,u_bnd_int,l_bnd_int," + Audit.sqlFieldString() + ") VALUES (" +
            getUnitID() + "," + getSchID() + "," + getHier() + "," + SB.DBString(getName()) + "," +
            SB.DBString(this.abr) + "," + this.age[UW] + "," +
            this.age[UE] + "," + this.age[LW] + "," + this.age[LE] + "," + this.x[UW] + "," + this.x[UE] + "," +
            this.x[LW] + "," + this.x[LE] + "," + this.EBnd.getBndInt() + "," + this.WBnd.getBndInt() + "," +
            ColourUtils.DBColourString(this.colour, false, true) + "," +
            (lithology != null ? lithology.getLithID() : "NULL") +
            "," + upperBnd.getBndInt() + "," + lowerBnd.getBndInt() + "," + getAudit().sqlInsert(sbdb, stmt) + ")";
    try {
      stmt.executeUpdate(sbdb.modQuery(sql));
    }
    finally {
      if (statement == null) {
        stmt.close();
      }
    }
    this.status = STORED;
  }
  
  /**
   * Writes the builder's values, not this unit's, to the dictionary row and refreshes the audit
   * data on interval rows that reference this unit. The in-memory fields are replaced only after
   * every statement has succeeded, so a failure leaves the object as it was.
   */
  private void update(Builder builder) throws SQLException, SBException {
    Statement stmt = sbdb.getDatabase().createStatement();
    String sql = "UPDATE " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " set name=" + SB.DBString(builder.getName()) +
            ",abr=" + SB.DBString(builder.abr) + ",hier=" + builder.getHier() + 
            ",uw_age=" + builder.age[UW] + ",ue_age=" + builder.age[UE] + ",lw_age=" + builder.age[LW] +
            ",le_age=" + builder.age[LE] + ",uw_x=" + builder.x[UW] + ",ue_x=" + builder.x[UE] +
            ",lw_x=" + builder.x[LW] + ",le_x=" + builder.x[LE] + ",u_bnd_int=" + builder.upperBnd.getBndInt() +
            ",l_bnd_int=" + builder.lowerBnd.getBndInt() + ",lith_id=" + (builder.lithology != null ? builder.lithology.getLithID() : "NULL") +
            ",e_bnd=" + builder.EBnd.getBndInt() +
            ",w_bnd=" + builder.WBnd.getBndInt() + 
            ",colour=" + ColourUtils.DBColourString(builder.colour, false, true) + "," +
            getAudit().sqlUpdate(sbdb, stmt, false) + " WHERE unit_id=" + getUnitID();
    String sqlLinkRefreshUpp = null;
    String sqlLinkRefreshLow = null;
    // On a rename, interval rows whose upp_inf or low_inf still holds the old name get the new
    // one: renaming "A" to "B" changes rows with upp_inf 'A' and upp_zone equal to this ID, while
    // rows holding other text keep it.
    if (!this.getName().equals(builder.getName())) {
      sqlLinkRefreshUpp = "UPDATE " + sbdb.DBTableName("igd_lstrat") + " set upp_inf=" + SB.DBString(builder.getName())
              + "," + getAudit().sqlUpdate(sbdb, stmt, false) + " WHERE sch_id=" + getSchID() + " AND upp_zone=" + getUnitID()
              + " AND upp_inf=" + SB.DBString(this.getName());
      sqlLinkRefreshLow = "UPDATE " + sbdb.DBTableName("igd_lstrat") + " set low_inf=" + SB.DBString(builder.getName())
              + "," + getAudit().sqlUpdate(sbdb, stmt, false) + " WHERE sch_id=" + getSchID() + " AND low_zone=" + getUnitID()
              + " AND low_inf=" + SB.DBString(this.getName());
    }
    else {
      // Without a rename, only the assignments produced by sqlUpdate are applied to the
      // referencing rows.
      sqlLinkRefreshUpp = "UPDATE " + sbdb.DBTableName("igd_lstrat") + " set "
              + getAudit().sqlUpdate(sbdb, stmt, true) + " WHERE sch_id=" + getSchID() + " AND upp_zone=" + getUnitID();
      sqlLinkRefreshLow = "UPDATE " + sbdb.DBTableName("igd_lstrat") + " set "
              + getAudit().sqlUpdate(sbdb, stmt, true) + " WHERE sch_id=" + getSchID() + " AND low_zone=" + getUnitID();
    }
    try {
      int i = stmt.executeUpdate(sbdb.modQuery(sql));
      // Exactly one row must match the unit ID; otherwise SBException is thrown before either
      // refresh statement runs.
      if (i != 1) {
        throw new SBException("Could not update unit: " + this);
      }
      if (sqlLinkRefreshUpp != null) {
        stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshUpp));
      }
      if (sqlLinkRefreshLow != null) {
        stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshLow));
      }
    }
    finally {
      stmt.close();
    }
    setHier(builder.getHier());
    setName(builder.getName());
    this.abr = builder.abr;
    System.arraycopy(builder.age, 0, this.age, 0, 4);
    System.arraycopy(builder.x, 0, x, 0, 4);
    this.lithology = builder.lithology;
    this.upperBnd = builder.upperBnd;
    this.lowerBnd = builder.lowerBnd;
    this.EBnd = builder.EBnd;
    this.WBnd = builder.WBnd;
    this.colour = builder.colour;
    // Cached shapes are dropped because the corners may have changed.
    this.area = null;
    this.upperBndLine = null;
    this.lowerBndLine = null;
    status = STORED;
  }
  
  @Override
  public Color getColour() {
    return colour;
  }
  
  @Override
  public LithostratUnit getLink() {
    return (LithostratUnit) link;
  }
  
  @Override
  public void copyLink() {
    // Acts only when a link exists and the status is CONFLICT. Name, abbreviation, ages and x are
    // copied from the link; lithology, boundaries and colour are kept.
    if (link == null || status != CONFLICT) {
      return;
    }
    setName(link.getName());
    this.abr = getLink().getAbr();
    System.arraycopy(getLink().age, 0, this.age, 0, 4);
    System.arraycopy(getLink().x, 0, this.x, 0, 4);
    this.area = null;
    this.upperBndLine = null;
    this.lowerBndLine = null;
    status = STORED;
    
  }
  
  @Override
  void updateStatusLink(List<IGDUnitBase> schemeUnits) {
    if (link == null) {
      this.status = NOTSTORED;
      return;
    }
    status = STORED;
    // Names are compared case-insensitively by upper-casing both.
    if (!getName().toUpperCase().equals(link.getName().toUpperCase())) {
      status = MergeStatus.merge(status, CONFLICT);
      return;
    }
    // Two non-empty, different abbreviations conflict; an empty abbreviation here against a
    // non-empty one on the link only makes the unit PARTSTORED.
    if (this.abr != null && !this.abr.isEmpty() && getLink().getAbr() != null && !getLink().getAbr().isEmpty()
            && !this.abr.equals(getLink().getAbr())) {
      status = MergeStatus.merge(status, CONFLICT);
      return;
    }
    if (this.abr != null && abr.isEmpty() && getLink().getAbr() != null && !getLink().getAbr().isEmpty()) {
      status = MergeStatus.merge(status, PARTSTORED);
    }
    // Lithologies are compared by reference. A missing lithology here never changes the status,
    // and a lithology here against none on the link gives PARTSTORED.
    if (lithology != getLink().getLithology() && lithology != null) {
      if (((LithostratUnit) link).getLithology() != null)
      {
        status = MergeStatus.merge(status, CONFLICT);
        return;
      }
      else {
        status = MergeStatus.merge(status, PARTSTORED);
      }
    }
    // Boundaries are compared by identity.
    if (upperBnd != getLink().upperBnd || lowerBnd != getLink().lowerBnd)
    {
      status = MergeStatus.merge(status, CONFLICT);
    }
    if (EBnd != getLink().EBnd || WBnd != getLink().WBnd) {
      status = MergeStatus.merge(status, CONFLICT);
    }
    
    // Ages count as different when they differ by more than 0.001. Example: this UW age 0.0
    // against 12.5 on the link gives PARTSTORED, while 10.0 against 12.5 gives CONFLICT and
    // returns.
    for (int i = 0; i < 4; i++) {
      if (Math.abs(getAge(i) - getLink().getAge(i)) > 0.001) {
        if (getAge(i) > 0.001) // different values with an original age (UW,UE,LW,LE) other than 0.0
        {
          status = MergeStatus.merge(status, CONFLICT);
          return;
        }
        else {
          status = MergeStatus.merge(status, PARTSTORED);
        }
      }
      // Example: a west x of 0.0 against 0.3 gives PARTSTORED, an east x of 1.0 against 0.8 gives
      // PARTSTORED, and an east x of 0.9 against 0.8 gives CONFLICT.
      if (Math.abs(getX(i) - getLink().getX(i)) > 0.001) {
        // An unset west x is 0 and an unset east x is the far edge (1), so only a moved edge
        // counts as a conflict.
        if ((i == UW || i == LW) && getX(i) > 0.001 || (i == UE || i == LE) && getX(i) < 1.0f) {
          status = MergeStatus.merge(status, CONFLICT);  // 'conflict' when the original x-value is set (west above 0, east below 1)
          return;
        }
        else {
          status = MergeStatus.merge(status, PARTSTORED);
        }
      }
    }
  }
  
  @Override
  void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
    // Always throws; this class does its status work in updateStatusLink.
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  @Override
  public boolean isFuncEquivalent(SortEntry e) {
    // When the sort entries compare equal, e must be a LithostratUnit, because it is cast before
    // its area is compared. The call resolves to Area.equals(Area), which compares geometry on the
    // integer-scaled polygons, so differences below that scale do not count.
    if (this.getSortEntry().compareTo(e.getSortEntry()) == 0) {
      return ((LithostratUnit) e).getArea().equals(this.getArea());
    }
    else {
      return false;
    }
  }
  
  @Override
  public Double getUage() {
    // The youngest age on either side; example: UW 10, UE 12 gives 10.
    return Math.min(age[UW], age[UE]);
  }
  
  @Override
  public Double getLage() {
    // The oldest age on either side; example: LW 20, LE 18 gives 20.
    return Math.max(age[LW], age[LE]);
  }
  
  @Override
  public boolean hasAges() {
    // Always true, unlike the static hasAges below, which checks the values.
    return true;
  }
  
  /**
   * Polygon takes int coordinates, so ages are scaled by 1,000,000 and x by 100,000 and truncated.
   * Example: age 12.3456789 becomes 12345678 and x 0.25 becomes 25000. Java's narrowing clamps any
   * age above about 2147.48 to Integer.MAX_VALUE, so such ages share one coordinate.
   */
  private static Area getArea(double[] age, float[] x) {
    int[] ageInts = new int[4];
    int[] xInts = new int[4];
    for (int i = 0; i < 4; i++) {
      ageInts[i] = (int) (age[i] * 1000000);
      xInts[i] = (int) (x[i] * 100000);
    }
    return new Area(new Polygon(xInts, ageInts, 4));
  }
  
  /**
   * Uses the unscaled values, with x as the horizontal coordinate and age as the vertical one; the
   * upper line joins UW to UE and the lower line joins LW to LE.
   */
  private static Line2D getLine(boolean upper, double[] age, float[] x) {
    if (upper) {
      return new Line2D.Double(x[UW], age[UW], x[UE], age[UE]);
    }
    else {
      return new Line2D.Double(x[LW], age[LW], x[LE], age[LE]);
    }
  }
  
  @Override
  public Line2D getLine(boolean upper) {
    if (upper) {
      // Each line is cached on its own field and rebuilt after update, copyLink or load clears it.
      if (upperBndLine == null) {
        upperBndLine = getLine(true, age, x);
      }
      return upperBndLine;
    }
    else {
      if (lowerBndLine == null) {
        lowerBndLine = getLine(false, age, x);
      }
      return lowerBndLine;
    }
  }
  
  /**
   * True as soon as any corner age is positive, so a unit whose four ages are all 0.0 counts as
   * having no ages.
   */
  static boolean hasAges(LithostratUnitClass unit) {
    for (int i = 0; i < 4; i++) {
      if (unit.getAge(i) > 0.0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Reads only unit_id and updated for the scheme, reloads cached units that the database shows as
   * newer, loads and inserts units that are not cached, then drops cached units that are no longer
   * returned. Returns a changed unit (the last one reloaded or added, otherwise the first one
   * removed), or null when nothing changed.
   */
  static LithostratUnit refresh(SBdb sbdb, int schID, List<IGDUnitBase> units, Statement stmt)
          throws SQLException, SBException {
    String sql = "SELECT unit_id,updated FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=" + schID;
    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
    LithostratUnit notifier = null;
    HashSet<Integer> keys = new HashSet<>();
    while (rs.next()) {
      int key = rs.getInt("unit_id");
      keys.add(key);
      // A null timestamp never triggers a reload of a unit already cached.
      Date time = rs.getTimestamp("updated");
      boolean found = false;
      for (IGDUnitBase base : units) {
        if (!(base instanceof LithostratUnit)) {
          assert false;
          continue;
        }
        LithostratUnit lithUnit = (LithostratUnit) base;
        if (lithUnit.getUnitID() != key) {
          continue;
        }
        found = true;
        // Example: a cached unit updated earlier than the database timestamp, or one with no
        // timestamp, is reloaded in place so existing references to it see the new values.
        if (time != null && (lithUnit.getUpdated() == null || time.after(lithUnit.getUpdated()))) {
          load(sbdb, key, lithUnit);
          notifier = lithUnit;
        }
        break;
      }
      if (!found) {
        notifier = load(sbdb, key, null);
        insert(notifier, units);
      }
    }
    // New units were already inserted above, so units can only outnumber keys when some cached ID
    // was not returned by the query.
    if (keys.size() < units.size()) {
      Iterator<IGDUnitBase> it = units.iterator();
      while (it.hasNext()) {
        IGDUnitBase base = it.next();
        if (!(base instanceof LithostratUnit)) {
          assert false;
          continue;
        }
        LithostratUnit lithUnit = (LithostratUnit) base;
        if (!keys.contains(lithUnit.getUnitID())) {
          // Removing through the iterator avoids a ConcurrentModificationException from the loop.
          it.remove();
          // A unit reloaded or added earlier keeps priority as the returned notifier.
          if (notifier == null) {
            notifier = lithUnit;
          }
        }
      }
    }
    return notifier;
  }
  
  /**
   * Loads one row by unit ID, taking the scheme ID from the row itself; SBException is thrown when
   * no row matches.
   */
  private static LithostratUnit loadLithostratUnit(SBdb sbdb, int unitID) throws SQLException, SBException {
    String sql = "SELECT sch_id,hier,name,abr,uw_age,ue_age,lw_age,le_age,uw_x,ue_x,lw_x,le_x,e_bnd,w_bnd," +
            "colour,lith_id,u_bnd_int,l_bnd_int," + Audit.sqlFieldString() + 
            " FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE unit_id=" + unitID;
    try (Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
      if (!rs.next()) {
        throw new SBException("No unit found with ID: " + unitID);
      }
      Builder b = new Builder(sbdb);
      int schID = rs.getInt("sch_id");
      b.hier(rs.getInt("hier")).name(rs.getString("name"));
      b.abr(rs.getString("abr"));
      b.age(UW, rs.getDouble("uw_age")).age(UE, rs.getDouble("ue_age")).
              age(LW, rs.getDouble("lw_age")).age(LE, rs.getDouble("le_age"));
      b.x(UW, rs.getFloat("uw_x")).x(UE, rs.getFloat("ue_x")).
              x(LW, rs.getFloat("lw_x")).x(LE, rs.getFloat("le_x"));
      b.EBnd(UnitEWBoundary.getBnd(rs.getInt("e_bnd")));
      b.WBnd(UnitEWBoundary.getBnd(rs.getInt("w_bnd")));
      b.colour(ColourUtils.getDBColour(rs.getString("colour")));
      b.lithology(sbdb.getLithdesc().getLithology(rs.getInt("lith_id")));
      b.bnd(true, rs.getInt("u_bnd_int")).bnd(false, rs.getInt("l_bnd_int"));
      b.audit(new Audit(rs)).status(STORED);
      LithostratUnit unit = new LithostratUnit(b, unitID, schID);
      unit.status = STORED;
      return unit;
    }
  }
  
  /**
   * With unit null, returns a freshly built unit. Otherwise the fields are copied into the
   * existing object, so references held elsewhere stay valid; the IDs must match or
   * IllegalArgumentException is thrown before any query.
   */
  private static LithostratUnit load(SBdb sbdb, int unitID, LithostratUnit unit) throws SQLException, SBException {
    if (unit != null && unit.getUnitID() != unitID) {
      throw new IllegalArgumentException("Attempt to refresh unit with incorrect ID");
    }
    LithostratUnit temp = loadLithostratUnit(sbdb, unitID);
    if (unit != null) {
      unit.setHier(temp.getHier());
      unit.setName(temp.getName());
      unit.abr = temp.abr;
      System.arraycopy(temp.age, 0, unit.age, 0, 4);
      System.arraycopy(temp.x, 0, unit.x, 0, 4);
      // Cached shapes are cleared because the corners are about to change.
      unit.area = null;
      unit.upperBndLine = null;
      unit.lowerBndLine = null;
      unit.upperBnd = temp.upperBnd;
      unit.lowerBnd = temp.lowerBnd;
      unit.lithology = temp.lithology;
      unit.setAudit(temp.getAudit());
      unit.status = STORED;
      unit.EBnd = temp.EBnd;
      unit.WBnd = temp.WBnd;
      unit.colour = temp.colour;
    }
    else {
      unit = temp;
    }
    return unit;
  }
  
  /**
   * The defaults are overwritten at once by the builder's values; the arrays are copied, so later
   * changes to the builder do not reach the unit.
   */
  private LithostratUnit(Builder builder, int ID, int schID) {
    super(builder, schID, ID);
    x[UE] = 1.0f;
    x[LE] = 1.0f;
    upperBnd = Boundary.CONF;
    lowerBnd = Boundary.CONF;
    EBnd = UnitEWBoundary.NORMAL;
    WBnd = UnitEWBoundary.NORMAL;
    System.arraycopy(builder.age, 0, this.age, 0, 4);
    System.arraycopy(builder.x, 0, this.x, 0, 4);
    this.colour = builder.colour;
    this.abr = builder.abr;
    this.lithology = builder.lithology;
    this.upperBnd = builder.upperBnd;
    this.lowerBnd = builder.lowerBnd;
    this.EBnd = builder.EBnd;
    this.WBnd = builder.WBnd;
  }
  
  @Override
  void writeDEX(FileWriter out, String eol, int igdType) throws IOException {
    out.write("Unit = " + getName() + eol);
    // The Builder turns a null abbreviation into an empty string, so an empty abbreviation still
    // gets a line here.
    if (getAbr() != null) {
      out.write("  Abbreviation : " + getAbr() + eol);
    }
    out.write("  Type = " + IGDIntervalZone.getDefaultHierName(igdType, getHier(), true) + eol);
    out.write("  Youngest : " + Optional.ofNullable(getUage()).orElse(0d) + eol);
    out.write("  Oldest : " + Optional.ofNullable(getLage()).orElse(0d) + eol);
    out.write("  Dictionary ID : " + getUnitID() + eol);
    if (colour != null && colour != Color.WHITE) {
      out.write("  Colour : " + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + eol);
    }
  }
  
  @Override
  void writeXML(BufferedWriter out, int indent, int igdType, List<IGDUnitBase> units) throws IOException {
    final String ind1 = SB.getXMLIndent(indent);
    out.write(ind1 + "<LithostratUnit>\n");
    final String ind = SB.getXMLIndent(indent + 3);
    out.write(ind + "<UnitName>" + SB.getXMLstring(getName()) + "</UnitName>\n");
    if (getAbr() != null) {
      out.write(ind + "<Abbreviation>" + SB.getXMLstring(getAbr()) + "</Abbreviation>\n");
    }
    out.write(ind + "<Type>" + IGDIntervalZone.getDefaultHierName(igdType, getHier(), true) + "</Type>\n");
    out.write(ind + "<YoungestWest>" + age[UW] + "</YoungestWest>\n");
    out.write(ind + "<YoungestWestX>" + x[UW] + "</YoungestWestX>\n");
    out.write(ind + "<OldestWest>" + age[LW] + "</OldestWest>\n");
    out.write(ind + "<OldestWestX>" + x[LW] + "</OldestWestX>\n");
    out.write(ind + "<YoungestEast>" + age[UE] + "</YoungestEast>\n");
    out.write(ind + "<YoungestEastX>" + x[UE] + "</YoungestEastX>\n");
    out.write(ind + "<OldestEast>" + age[LE] + "</OldestEast>\n");
    out.write(ind + "<OldestEastX>" + x[LE] + "</OldestEastX>\n");
    if (EBnd != UnitEWBoundary.NORMAL) {
      out.write(ind + "<EastBoundary>" + EBnd.getBndInt() + "</EastBoundary>\n");
    }
    if (WBnd != UnitEWBoundary.NORMAL) {
      out.write(ind + "<WestBoundary>" + WBnd.getBndInt() + "</WestBoundary>\n");
    }
    out.write(ind + "<DictionaryID>" + getUnitID() + "</DictionaryID>\n");
    out.write(ind + "<YoungestBoundary>" + upperBnd.name() + "</YoungestBoundary>\n");
    out.write(ind + "<OldestBoundary>" + lowerBnd.name() + "</OldestBoundary>\n");
    if (lithology != null) {
      out.write(ind + "<Lithology>" + lithology.getLithID() + "</Lithology>\n");
    }
    if (colour != Color.WHITE) {
      SB.writeXMLColour(colour, out, ind);
    }
    getAudit().writeXML(out, indent);
    out.write(ind1 + "</LithostratUnit>\n");
  }
  
  /**
   * The ID comes from DictionaryID; Integer.parseInt throws NumberFormatException if that element
   * is missing. Defaults are set first, then each element present overrides them. The result is
   * NOTSTORED because it was read from a file, not from the database.
   */
  LithostratUnit(SBdb ws, int schID, Element xml) throws ParseException, SQLException, SBException {
    super(ws, schID, Integer.parseInt(xml.getChildTextNormalize("DictionaryID")));
    x[UE] = 1.0f;
    x[LE] = 1.0f;
    upperBnd = Boundary.CONF;
    lowerBnd = Boundary.CONF;
    EBnd = UnitEWBoundary.NORMAL;
    WBnd = UnitEWBoundary.NORMAL;
    String text;
    if ((text = xml.getChildTextNormalize("UnitName")) != null) {
      this.setName(text);
    }
    if ((text = xml.getChildTextNormalize("Abbreviation")) != null) {
      this.abr = text;
    }
    if ((text = xml.getChildTextNormalize("Type")) != null) {
      // The hierarchy number is looked up from the Type name for the lithostrat interval type.
      setHier(IGDIntervalZone.getHierNumber(IGDInterval.IGD_LITHOSTRAT, text, true));
    }
    if ((text = xml.getChildTextNormalize("YoungestWest")) != null) {
      this.age[UW] = Double.parseDouble(text);
    }
    if ((text = xml.getChildTextNormalize("YoungestEast")) != null) {
      this.age[UE] = Double.parseDouble(text);
    }
    if ((text = xml.getChildTextNormalize("OldestEast")) != null) {
      this.age[LE] = Double.parseDouble(text);
    }
    if ((text = xml.getChildTextNormalize("OldestWest")) != null) {
      this.age[LW] = Double.parseDouble(text);
    }
    if ((text = xml.getChildTextNormalize("YoungestWestX")) != null) {
      this.x[UW] = Float.parseFloat(text);
    }
    if ((text = xml.getChildTextNormalize("YoungestEastX")) != null) {
      this.x[UE] = Float.parseFloat(text);
    }
    if ((text = xml.getChildTextNormalize("OldestEastX")) != null) {
      this.x[LE] = Float.parseFloat(text);
    }
    if ((text = xml.getChildTextNormalize("OldestWestX")) != null) {
      this.x[LW] = Float.parseFloat(text);
    }
    if ((text = xml.getChildTextNormalize("EastBoundary")) != null) {
      this.EBnd = UnitEWBoundary.getBnd(Integer.parseInt(text));
    }
    if ((text = xml.getChildTextNormalize("WestBoundary")) != null) {
      this.WBnd = UnitEWBoundary.getBnd(Integer.parseInt(text));
    }
    // legacy single Youngest/Oldest ages fill both the west and east ages
    boolean parsedLegacyAge = false;
    // Legacy Youngest and Oldest values are read after the per-corner elements, so they override
    // both sides.
    if ((text = xml.getChildTextNormalize("Youngest")) != null) {
      double youngest = Double.parseDouble(text);
      // Round to 2 decimals if unit age is too precise
      if (text.contains(".") && text.substring(text.indexOf("."), text.length()).length() > 6) {
        youngest = SB.round(youngest, 2);
      }
      this.age[UW] = youngest;
      this.age[UE] = youngest;
      parsedLegacyAge = true;
    }
    if ((text = xml.getChildTextNormalize("Oldest")) != null) {
      double oldest = Double.parseDouble(text);
      if (text.contains(".") && text.substring(text.indexOf("."), text.length()).length() > 6) {
        oldest = SB.round(oldest, 2);
      }
      this.age[LW] = oldest;
      this.age[LE] = oldest;
      parsedLegacyAge = true;
    }
    // If the legacy youngest and oldest ages are equal, all four ages are reset to 0.
    if (parsedLegacyAge) {
      // Only UW and LW are compared, so the reset needs the two to be exactly equal. Example:
      // Youngest 5 and Oldest 5 give four zero ages, which the static hasAges reads as no ages.
      if (Math.abs(this.age[UW] - this.age[LW]) <= 0.0) {
        this.age[UW] = 0.0;
        this.age[UE] = 0.0;
        this.age[LW] = 0.0;
        this.age[LE] = 0.0;
      }
    }
    if ((text = xml.getChildTextNormalize("YoungestBoundary")) != null) {
      // Boundary is an enum, so valueOf throws IllegalArgumentException for an unknown name
      // instead of returning null.
      Boundary bnd = Boundary.valueOf(text);
      if (bnd != null) {
        this.upperBnd = bnd;
      }
    }
    if ((text = xml.getChildTextNormalize("OldestBoundary")) != null) {
      Boundary bnd = Boundary.valueOf(text);
      if (bnd != null) {
        this.lowerBnd = bnd;
      }
    }
    if ((text = xml.getChildTextNormalize("Lithology")) != null) {
      // The lithology is looked up by the numeric ID written in writeXML.
      this.lithology = ws.getLithdesc().getLithology(Integer.parseInt(text));
    }
    Element el = xml.getChild("Audit");
    if (el != null) {
      this.setAudit(new Audit(ws, el));
    }
    else {
      // Without an Audit element, only a warning is printed and the audit set up by the base
      // constructor stays.
      System.out.println("Warning: no audit info for IGDUnit: " + this);
    }
    el = xml.getChild("Colour");
    if (el != null) {
      this.colour = SB.parseColour(el);
    }
    else {
      // writeXML leaves out white, so a missing colour is white.
      this.colour = Color.WHITE;
    }
    this.status = NOTSTORED;
  }
  
  /**
   * Holds editable copies of every unit field, with defaults of west x 0, east x 1, an empty
   * abbreviation, white colour, CONF boundaries and NORMAL east and west boundaries. It implements
   * LithostratUnitClass, so it can be queried and drawn before it is built.
   */
  public static class Builder extends IGDUnitBase.Builder implements LithostratUnitClass {
    private final double[] age = new double[4];
    private final float[] x = {0.0f, 1.0f, 1.0f, 0.0f};
    private String abr = "";
    private Color colour = Color.WHITE;
    private Lithology lithology;
    private Boundary upperBnd = Boundary.CONF;
    private Boundary lowerBnd = Boundary.CONF;
    private UnitEWBoundary EBnd = UnitEWBoundary.NORMAL;
    private UnitEWBoundary WBnd = UnitEWBoundary.NORMAL;
    /**
     * The unit being edited; when set, store updates it in place instead of inserting a new row.
     */
    private LithostratUnit original;
    
    private Area area;
    private Line2D upperBndLine;
    private Line2D lowerBndLine;
    
    public Builder(SBdb sbdb) {
      super(sbdb);
    }
    
    public Builder(SBdb sbdb, LithostratUnit unit) {
      super(sbdb);
      // The unit is kept only when it belongs to the same SBdb object; otherwise store inserts a
      // new unit.
      original = unit.sbdb == sbdb ? unit : null;
    }
    
    public Builder abr(String abr) {
      if (abr != null) {
        // Truncation to 80 characters happens before trimming and whitespace collapsing, so the
        // result can be shorter. Example: "  A   B " becomes "A B". null becomes "".
        if (abr.length() > 80) {
          abr = abr.substring(0, 80);
        }
        this.abr = abr.trim().replaceAll("\\s+", " ");
      }
      else {
        this.abr = "";
      }
      return this;
    }
    
    public Builder colour(Color colour) {
      // Null and black are ignored, and the previous colour (white by default) is kept, so black
      // cannot be set through this method.
      if (colour != null && !colour.equals(Color.BLACK)) {
        this.colour = colour;
      }
      return this;
    }
    
    public Builder EBnd(UnitEWBoundary EBnd) {
      this.EBnd = EBnd;
      return this;
    }
    
    public Builder WBnd(UnitEWBoundary WBnd) {
      this.WBnd = WBnd;
      return this;
    }
    
    public Builder lithology(Lithology lithology) {
      this.lithology = lithology;
      return this;
    }
    
    public Builder age(int i, double age) {
      // Negative ages are ignored, but the cached area is cleared either way.
      if (age >= 0.0) {
        this.age[i] = age;
      }
      this.area = null;
      return this;
    }
    
    /**
     * Copies the first four entries with no range checks and throws if the array is shorter than
     * four.
     */
    public Builder age(double[] age) {
      System.arraycopy(age, 0, this.age, 0, 4);
      this.area = null;
      return this;
    }
    
    public Builder x(float[] x) {
      System.arraycopy(x, 0, this.x, 0, 4);
      this.area = null;
      return this;
    }
    
    public Builder x(int i, float x) {
      // Positions outside 0 to 1 are ignored and the current value is kept.
      if (x >= 0.0f && x <= 1.0f) {
        this.x[i] = x;
      }
      this.area = null;
      return this;
    }
    
    public Builder bnd(boolean upper, int bnd) {
      // If getBnd returns null for the given int, the overload below leaves the current boundary
      // in place.
      Boundary boundary = Boundary.getBnd(bnd);
      return bnd(upper, boundary);
    }
    
    public Builder bnd(boolean upper, Boundary boundary) {
      if (boundary != null) {
        if (upper) {
          this.upperBnd = boundary;
        }
        else {
          this.lowerBnd = boundary;
        }
      }
      return this;
    }
    
    @Override
    void validateFields() {
      super.validateFields();
      if (age[UE] > age[LE] || age[UW] > age[LW]) {
        throw new IllegalStateException("Attempt to build lithostrat unit '" + this.getName() +
                "' with upper age greater than lower age");
      }
      if (x[UW] > x[UE] || x[LW] > x[LE]) {
        throw new IllegalStateException("Attempt to build lithostrat unit '" + this.getName() +
                "' with east less than west");
      }
    }
    
    @Override
    IGDUnitBase buildThis(int ID, int schID) {
      return new LithostratUnit(this, ID, schID);
    }
    
    @Override
    IGDUnitBase store(int igdType, int schID) throws SQLException, SBException {
      if (!sbdb.isConnected()) {
        throw new IllegalStateException("Attempt to store IGDUnit in workspace");
      }
      validateFields();
      LithostratUnit unit;
      if (original != null) {
        // colour.equals is safe to call here because colour() never stores null.
        if (!getName().equals(original.getName()) || !abr.equals(original.abr) ||
                !Arrays.equals(age, original.age) || !Arrays.equals(x, original.x) ||
                !colour.equals(original.colour) || lithology != original.lithology ||
                upperBnd != original.getUBnd() || lowerBnd != original.lowerBnd ||
                getHier() != original.getHier() || EBnd != original.EBnd || WBnd != original.WBnd) {
          original.update(this);
        }
        unit = original;
      }
      else {
        status = SbugsStatus.NOTSTORED;
        int ID = sbdb.nextControl("IGD_DICT_LSTRAT", "UNIT_ID");
        unit = (LithostratUnit) build(ID, schID);
        unit.storeDB(igdType, null);
      }
      return unit;
    }
    
    public LithostratUnit getOriginal() {
      return original;
    }
    
    @Override
    public int getOriginalID() {
      // 0 when the builder is not editing an existing unit.
      return original != null ? original.getUnitID() : 0;
    }
    
    @Override
    public Area getArea() {
      if (area == null) {
        // Cached until an age or x setter clears it.
        area = LithostratUnit.getArea(age, x);
      }
      return area;
    }
    
    @Override
    public Line2D getLine(boolean upper) {
      if (upper) {
        if (upperBndLine == null) {
          upperBndLine = LithostratUnit.getLine(true, age, x);
        }
        return upperBndLine;
      }
      else {
        if (lowerBndLine == null) {
          lowerBndLine = LithostratUnit.getLine(false, age, x);
        }
        return lowerBndLine;
      }
    }
    
    /**
     * After this call, store inserts a new unit instead of updating the old one.
     */
    void clearOriginal() {
      original = null;
    }
    
    @Override
    public Color getColour() {
      return colour;
    }
    
    @Override
    public Double getUage() {
      return Math.min(age[UW], age[UE]);
    }
    
    @Override
    public Double getLage() {
      return Math.max(age[LW], age[LE]);
    }
    
    @Override
    public String getAbr() {
      return abr;
    }
    
    @Override
    public double getAge(int i) {
      return age[i];
    }
    
    public int getXint(int i) {
      // The x position as a whole percentage, rounded; example: 0.25 gives 25 and 1.0 gives 100.
      return Math.round(x[i] * 100);
    }
    
    @Override
    public float getX(int i) {
      return x[i];
    }
    
    @Override
    public Lithology getLithology() {
      return lithology;
    }
    
    public Boundary getBnd(boolean upper) {
      // true selects the upper boundary, matching the flag in bnd.
      return upper ? upperBnd : lowerBnd;
    }
    
    @Override
    public Boundary getUBnd() {
      return upperBnd;
    }
    
    @Override
    public Boundary getLBnd() {
      return lowerBnd;
    }
    
    @Override
    public UnitEWBoundary getEBnd() {
      return EBnd;
    }
    
    @Override
    public UnitEWBoundary getWBnd() {
      return WBnd;
    }
    
    @Override
    public boolean hasAges() {
      return true;
    }
  }
}
