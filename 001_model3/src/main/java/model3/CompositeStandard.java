package model3;

import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsEdit;
import util.SbugsLink;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * A composite standard is a relative age scale, or composition, of biochronologic events.
 */
public class CompositeStandard extends SBRestrictable implements SbugsStatus, SbugsLink, Comparable {
  private final int stdID;
  private List<CompositeStandardEvent> events;
  private List<CompositeStandardEvent.Builder> eventsNotInherited = new LinkedList<>();
  private String name = null;
  private double minAge, maxAge, topCSU, baseCSU; // bounds of scales and units
  private boolean isAgeScale = true;    // if not, units are "CSU"
  private int parentSchID;
  private CompositeStandard parentCmpStd = null;
  private boolean archived;
  private Audit audit;
  private Color status = UNKNOWN;
  private CompositeStandard link;

  private final SBdb sbdb;

  /**
   * Initializes a skeletal CompositeStandard object, to be filled in from the database.
   *
   * @param stdID A unique ID for this new composition.
   * @param sbdb  The database connection; must not be null
   */
  private CompositeStandard(SBdb sbdb, int stdID) {
    super("CMPSTD", "STD_ID", false, true);
    if (sbdb == null) {
      throw new IllegalArgumentException("Attempt to create composite with null model");
    }
    this.sbdb = sbdb;
    if (stdID <= 0) {
      throw new IllegalArgumentException("Attempt to create composite with illegal ID: " + stdID);
    }
    this.stdID = stdID;
  }

  /**
   * Constructor takes parameters for initialization, including a list of existing
   * composition elements to be contained within the section.
   *
   * @throws SQLException
   */
  CompositeStandard(SBdb sbdb, int stdID, String name,
                    double minAge, double maxAge, double topCSU, double baseCSU,
                    boolean ageScale, List<CompositeStandardEvent.Builder> builders, Audit audit, int parentSchID, CompositeStandard parentCmpStd)
      throws InvalidFieldException, SQLException, SBPermissionException {
    super("CMPSTD", "STD_ID", false, true);
    if (name == null || name.isEmpty()) {
      throw new InvalidFieldException("Attempt to create composite with no name");
    }
    if (sbdb == null) {
      throw new IllegalArgumentException("Attempt to create composite with null or disconnected model");
    }
    if (stdID <= 0) {
      throw new IllegalArgumentException("Attempt to create composite with illegal ID: " + stdID);
    }
    this.name = name;
    this.minAge = minAge;
    this.maxAge = maxAge;
    this.topCSU = topCSU;
    this.baseCSU = baseCSU;
    this.isAgeScale = ageScale;
    this.sbdb = sbdb;
    if (audit == null) {
      this.audit = new Audit();
    } else {
      this.audit = audit;
    }
    // Only the builders that are not inherited become this standard's own events. Inherited
    // builders count only when they are marked excluded, and they are kept so the parent's event
    // is hidden here.
    this.stdID = stdID;
    this.events = validateFields(builders.stream().filter(b -> !b.inheritedFromParent).toList());
    eventsNotInherited.clear();
    eventsNotInherited.addAll(builders.stream().filter(b -> b.inheritedFromParent && b.excluded).toList());
    this.parentSchID = parentSchID;
    // This walks the whole ancestor chain and refuses an ID that already appears in it, so the
    // parent links cannot form a cycle through this ID.
    CompositeStandard parent = parentCmpStd;
    while (parent != null) {
      if (parent.getStdID() == stdID) {
        throw new InvalidFieldException("Attempt to create composite with same ID as parent");
      }
      parent = parent.parentCmpStd;
    }
    this.parentCmpStd = parentCmpStd;
    // The standard is written to the database before any lock is taken. store throws if the user
    // cannot write.
    store();
    // An acm of 0 means no lock is held.
    setAcm(0); // nothing to lock here
  }

  /**
   * This constructor makes a copy of the rhs section within workspace ws. The resulting
   * copy's events and audit are copies of the rhs events. The database for the copy
   * is the workspace, even if the rhs is from a different database.
   */
  CompositeStandard(SBdb ws, CompositeStandard rhs) throws SQLException, SBException {
    super("CMPSTD", "STD_ID", false, true);
    // The events are always copied from the loaded rhs list. Each event is re-bound to its
    // counterpart in the workspace, and link keeps the source standard for status comparison.
    copyPrimitives(rhs);
    stdID = rhs.stdID;
    sbdb = ws;
    // The audit is copied first and then its user references are remapped from the source database
    // to the workspace.
    audit = new Audit(rhs.audit);
    audit.fillWorkspace(rhs.sbdb, ws);
    link = rhs;
    events = new LinkedList<>();
    // This makes sure rhs.events is non-null before it is iterated.
    rhs.loadEvents();
    for (CompositeStandardEvent event : rhs.events) {
      events.add(copyEventToWorkspace(ws, rhs.sbdb, event));
    }
  }

  public CompositeStandard getParentCmpStd() {
    return parentCmpStd;
  }

  /*
   * this utility routine is used when we make a copy for our workspace
   */
  private static CompositeStandardEvent copyEventToWorkspace(SBdb ws, SBdb db, CompositeStandardEvent dbEvent)
      throws SQLException, SBException {
    CompositeStandardEvent.Builder builder = CompositeStandardEvent.Builder.copyOf(dbEvent);
    builder.event(ws.fillEvent(db, dbEvent.getEvent()));
    builder.audit.fillWorkspace(db, ws);
    return builder.build(ws);
  }

  /**
   * this constructor creates a standard in the DB from the rhs, using the linked events
   * of the rhs. Note that the CompositeStandard goes into the DB here, under a new ID.
   */
  CompositeStandard(CompositeStandard rhs, SBdb db) throws SQLException, SBException, SBPermissionException {
    super("CMPSTD", "STD_ID", false, true);
    sbdb = db;
    copyPrimitives(rhs);
    events = new LinkedList<>();
    // Every event of rhs must already be linked to a database event, or the whole construction
    // fails before anything is stored.
    for (CompositeStandardEvent event : rhs.events) {
      if (event.getEvent().getLink() == null) {
        throw new SBException("Cannot create composite standard: event not linked for: " + event);
      }
      CompositeStandardEvent.Builder evBuilder = new CompositeStandardEvent.Builder().event(event.getEvent().getLink()).csu(event.getCSU()).type(event.getType())
          .confidence(event.getConfidence()).comment(event.getComments());
      if (event.getErrPlus() != null) evBuilder.errPlus(event.getErrPlus());
      if (event.getErrMinus() != null) evBuilder.errMinus(event.getErrMinus());
      events.add(evBuilder.build(db));
    }
    audit = new Audit(db, rhs.sbdb, rhs.audit);
    status = NOTSTORED;
    link = null;
    // A new ID is drawn from the control table, so the stored copy never reuses the workspace ID.
    stdID = db.nextControl("CMPSTD", "STD_ID");
    store();
    setAcm(0); // nothing to lock here
  }

  /**
   * Helper method for updates to see if they really represent a change.
   */
  public boolean equalsCompositeEvents(List<CompositeStandardEvent.Builder> builders) {
    List<CompositeStandardEvent.Builder> builderEvents = builders.stream().filter(b -> !b.inheritedFromParent).toList();
    // A size check first, so that a strict subset cannot pass the one-way match loop below.
    if (events.size() != builderEvents.size()) return false;
    for (CompositeStandardEvent e : events) {
      boolean hasMatch = builderEvents.stream()
          .anyMatch(b -> b.getEvent().getEvID() == e.getEvID() &&
              b.getType() == e.getType() &&
              Math.abs(b.getCSU() - e.getCSU()) < 1e-4 &&
              isFuncEquivalent(b.getErrPlus(), e.getErrPlus()) &&
              isFuncEquivalent(b.getErrMinus(), e.getErrMinus()) &&
              b.getConfidence() == e.getConfidence() &&
              SB.equal(b.getComments(), e.getComments()));
      if (!hasMatch) return false;
    }
    List<CompositeStandardEvent.Builder> builderExcluded = builders.stream().filter(b -> b.inheritedFromParent && b.excluded).toList();
    if (eventsNotInherited.size() != builderExcluded.size()) return false;
    for (CompositeStandardEvent.Builder excluded : eventsNotInherited) {
      if (!builderExcluded.stream().anyMatch(b -> excluded.matches(b))) return false;
    }
    return true;
  }

  /**
   * Two nulls are equal and a null never equals a number. Otherwise the values are compared within
   * 1e-4.
   */
  private boolean isFuncEquivalent(Double f1, Double f2) {
    if (f1 == null) {
      if (f2 == null) {
        return true;
      } else {
        return false;
      }
    } else if (f2 == null) {
      return false;
    } else {
      return Math.abs(f1 - f2) < 1e-4;
    }
  }

  /**
   * Used by external objects when composite is not in same tree.
   */
  public SBdb getDatabase() {
    return sbdb;
  }

  /**
   * Gets the ID number of this composition.
   *
   * @return An ID number, guaranteed which shall be unique.
   */
  public int getStdID() {
    return stdID;
  }

  /**
   * Gets the current status of this section
   *
   * @return the Color representing stored/not stored/part stored
   */
  public Color getStatus() {
    return status;
  }

  /**
   * Gets the status of this section in string format (for display in trees)
   */
  public String statusString() {
    return toString();
  }

  /**
   * Gets the composition name.
   *
   * @return Name of this composition.
   */
  public String toString() {
    if (isArchived()) return name + " [archived]";
    return name;
  }

  /**
   * Used for sorting
   */
  public int compareTo(Object rhs) {
    // Sorting is case-insensitive by name and uses rhs.toString(). An archived rhs therefore sorts
    // with its " [archived]" suffix.
    return name.compareToIgnoreCase(rhs.toString());
  }

  /**
   * Connects to the database to load the data for this composition.
   *
   * @param id ID number of the composition, which serves as the key.
   * @throws SBException
   */
  static CompositeStandard load(SBdb sbdb, int id, CompositeStandard cmpStd)
      throws SQLException, SBException {
    // A refresh must target the same row; a mismatched ID is rejected before any query runs.
    if (cmpStd != null && cmpStd.getStdID() != id) {
      throw new IllegalArgumentException("Attempt to refresh composite standard using different ID");
    }
    String sql = "SELECT name,minage,maxage,topcsu,basecsu,units," + Audit.sqlFieldString() +
        ",acm,parent,archive FROM " + sbdb.DBTableName("CMPSTD") + " WHERE std_id=" + id;
    Statement stmt = sbdb.getDatabase().createStatement();
    /* Perform an SQL query to select the composite */
    CompositeStandard temp = new CompositeStandard(sbdb, id);
    try {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        temp.name = rs.getString("name");
        temp.minAge = rs.getDouble("minage");
        temp.maxAge = rs.getDouble("maxage");
        temp.topCSU = rs.getDouble("topcsu");
        temp.baseCSU = rs.getDouble("basecsu");
        // Any units value other than 'C' is treated as an age scale.
        temp.isAgeScale = SB.getDBChar(rs, "units") != 'C';
        temp.audit = new Audit(rs);
        temp.setAcm(rs.getInt("acm"));
        temp.parentSchID = rs.getInt("parent");
        temp.archived = rs.getBoolean("archive");
      }
      if (cmpStd != null) {
        cmpStd.name = temp.name;
        cmpStd.minAge = temp.minAge;
        cmpStd.maxAge = temp.maxAge;
        cmpStd.topCSU = temp.topCSU;
        cmpStd.baseCSU = temp.baseCSU;
        cmpStd.isAgeScale = temp.isAgeScale;
        cmpStd.audit = temp.audit;
        cmpStd.parentSchID = temp.parentSchID;
        cmpStd.archived = temp.archived;
        cmpStd.setAcm(temp.getAcm());
      }

      /**
       * retrieve the composite parent standard
       */
      sql = "SELECT parent_id FROM " + sbdb.DBTableName("CMPSTD_PARENT") + " WHERE std_id=" + id;
      rs = stmt.executeQuery(sbdb.modQuery(sql));
      int cmpStdParent = 0;
      if (rs.next()) {
        cmpStdParent = rs.getInt("parent_id");
        if (cmpStdParent > 0) {
          // The parent is resolved through sbdb, separately for temp and for cmpStd.
          temp.parentCmpStd = sbdb.getCompositeStandard(cmpStdParent);
          if (cmpStd != null) {
            cmpStd.parentCmpStd = sbdb.getCompositeStandard(cmpStdParent);
          }
        }
      }
    } finally {
      // The statement is closed even when a query throws; the result sets are tied to it.
      stmt.close();
    }
    return cmpStd != null ? cmpStd : temp;
  }

  /**
   * Refreshes the loaded events from the DB: events that have changed since they were
   * loaded are reloaded, new events are added and events no longer in the DB are removed.
   *
   * @return an event that was changed, added or removed, or null if there was no change
   */
  CompositeStandardEvent refresh(Statement stmt)
      throws SQLException, SBException {
    // Events that were never loaded are not refreshed. That keeps the lazy loading in loadEvents
    // intact.
    if (events == null) return null;    // not initialized yet
    String sql;
    sql = "SELECT ev_type,ev_id,updated FROM " + sbdb.DBTableName("CMPSTDEV") + " WHERE std_id=" + stdID;
    sql = sbdb.modQuery(sql);
    ResultSet rs = stmt.executeQuery(sql);
    CompositeStandardEvent notifier = null;
    HashSet<String> keys = new HashSet<>();
    while (rs.next()) {
      String key = rs.getString("ev_type") + "_" + rs.getInt("ev_id");
      keys.add(key);
      Date time = rs.getTimestamp("updated");
      boolean found = false;
      for (CompositeStandardEvent o : events) {
        if (!(o.getEvType() + "_" + o.getEvID()).equals(key))
          continue;
        found = true;
        if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
          // this has changed!
          CompositeStandardEvent.loadEvent(sbdb, stdID, key, o);
          notifier = o;
        }
        break;
      }
      if (!found) {
        notifier = CompositeStandardEvent.loadEvent(sbdb, stdID, key, null);
        events.add(notifier);
      }
    }
    // The key set holds every row still present. Fewer keys than events means at least one event
    // was deleted.
    if (keys.size() < events.size()) {
      // at least one event was deleted
      Iterator<CompositeStandardEvent> it = events.iterator();
      while (it.hasNext()) {
        CompositeStandardEvent o = it.next();
        if (!keys.contains(o.getEvType() + "_" + o.getEvID())) {
          it.remove();
          if (notifier == null) notifier = o;
        }
      }
    }
    return notifier;
  }

  /**
   * Used to get a list of all comps in table.
   *
   * @return A sorted list of comps
   */
  static List<CompositeStandard> loadAll(SBdb sbdb)
      throws SQLException {
    LinkedList<CompositeStandard> stds = new LinkedList<>();
    String sql = "SELECT std_id,name,minage,maxage,topcsu,basecsu,units," + Audit.sqlFieldString() +
        ",acm,parent,archive FROM " + sbdb.DBTableName("CMPSTD") + " ORDER BY name";
    /* Perform an SQL query to select the composites */
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      // Rows come back sorted by name from the query, and every standard loaded here is marked
      // STORED.
      while (rs.next()) {
        int id = rs.getInt("std_id");
        CompositeStandard std = new CompositeStandard(sbdb, id);
        std.status = STORED;
        std.name = rs.getString("name");
        std.minAge = rs.getDouble("minage");
        std.maxAge = rs.getDouble("maxage");
        std.topCSU = rs.getDouble("topcsu");
        std.baseCSU = rs.getDouble("basecsu");
        std.isAgeScale = SB.getDBChar(rs, "units") != 'C';
        std.audit = new Audit(rs);
        std.setAcm(rs.getInt("acm"));
        std.parentSchID = rs.getInt("parent");
        std.archived = rs.getBoolean("archive");
        stds.add(std);
      }

      /**
       * retrieve the composite parent standard
       */
      sql = "SELECT std_id,parent_id FROM " + sbdb.DBTableName("CMPSTD_PARENT") + " ORDER BY std_id";
      rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        int cmpStdID = rs.getInt("std_id");
        int cmpStdParentID = rs.getInt("parent_id");
        if (cmpStdParentID > 0 && cmpStdID > 0) {
          //find the current composite standard
          for (CompositeStandard c : stds) {
            if (c.getID() == cmpStdID) {
              //find the parent composite standard
              for (CompositeStandard p : stds) {
                if (p.getID() == cmpStdParentID) {
                  c.parentCmpStd = p;
                  break;
                }
              }//get the parent composite standard
              break;
            }//if found c
          }//getting the composite standard, find the parent

        }//if the parent id is exist and the cmp standard id is sure
      }//loop find the parent relationship
    }
    return stds;
  }

  /**
   * Events are loaded only once; a non-null list means they are already loaded. A disconnected
   * database yields an empty list. The parent's events are always loaded too, because inheritance
   * reads them.
   */
  public final void loadEvents() throws SQLException {
    if (events != null) return;
    events = new LinkedList<>();
    if (sbdb.isConnected()) {
      String sql = "SELECT ev_id,ev_type,csu,confidence,comments,csuplus,csuminus,";
      sql += Audit.sqlFieldString() +
          " FROM " + sbdb.DBTableName("CMPSTDEV") + " WHERE std_id=" + stdID + " ORDER BY ev_id";
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int evID = rs.getInt("ev_id");
          EventType type = EventType.getType(rs.getString("ev_type"));
          SBEvent sbEvent = sbdb.getSBEvent(evID);
          CompositeStandardEvent e;
          // Rows whose event does not resolve to a positive ID are skipped.
          if (sbEvent.getEvID() > 0) {
            CompositeStandardEvent.Builder builder = new CompositeStandardEvent.Builder();
            builder.type(type).event(sbEvent).csu(rs.getDouble("csu")).confidence(Confidence.getConfidence(rs.getInt("confidence"))).comment(rs.getString("comments"));
            Double f = rs.getDouble("csuplus");
            if (!rs.wasNull()) builder.errPlus(f);
            f = rs.getDouble("csuminus");
            if (!rs.wasNull()) builder.errMinus(f);
            builder.audit(new Audit(rs));
            e = builder.build(sbdb);
            e.setStatus(STORED);
            // The back reference lets deleteEvents check membership.
            e.setStdID(stdID);    // get back reference
            events.add(e);
          }
        }
        // Excluded parent events are read from a separate table and kept only as builders marked
        // inherited and excluded.
        sql = "SELECT ev_id,ev_type FROM " + sbdb.DBTableName("CMPSTDEV_EX") + " WHERE std_id=" + stdID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int evID = rs.getInt("ev_id");
          EventType type = EventType.getType(rs.getString("ev_type"));
          SBEvent sbEvent = sbdb.getSBEvent(evID);
          if (sbEvent.getEvID() > 0) {
            CompositeStandardEvent.Builder builder = new CompositeStandardEvent.Builder();
            builder.type(type).event(sbEvent);
            builder.inheritedFromParent = true;
            builder.excluded = true;
            eventsNotInherited.add(builder);
          }
        }
      }
    }
    if (parentCmpStd != null) {
      parentCmpStd.loadEvents();
    }
  }

  /**
   * copyPrimitives
   *
   * @param rhs CompositeStandard
   */
  private void copyPrimitives(CompositeStandard rhs) {
    name = rhs.name;
    minAge = rhs.minAge;
    maxAge = rhs.maxAge;
    topCSU = rhs.topCSU;
    baseCSU = rhs.baseCSU;
    isAgeScale = rhs.isAgeScale;
  }

  /**
   * Computes the CSU given the age.
   *
   * @param age The age value to be converted to a CSU value.
   * @return A CSU value, either the age input, or a computed value depending
   * on whether the scale is an age scale.
   */
  public double getCSU(double age) {
    // On an age scale the value is already an age. A zero-width age range returns 0 to avoid
    // dividing by zero.
    if (isAgeScale) return age;
    if (maxAge - minAge == 0)
      return 0;
    return SB.round((age - minAge) * (baseCSU - topCSU) / (maxAge - minAge) + topCSU, 6);
  }

  /**
   * Gets the age of the given CSU value, if this is a CSU scale. Otherwise, if this
   * is actually an age scale, returns the age given as input.
   *
   * @param CSU The CSU value to be converted to an age value.
   * @return Age corresponding to CSU
   */
  public double getAge(double CSU) {
    return getAge(CSU, isAgeScale, minAge, maxAge, topCSU, baseCSU);
  }

  /**
   * Gets the age of the given CSU value, if this is a CSU scale. Otherwise, if this
   * is actually an age scale, returns the age given as input.
   *
   * @param CSU The CSU value to be converted to an age value.
   * @return Age corresponding to CSU
   */
  public static double getAge(double CSU, boolean isAgeScale, double minAge, double maxAge, double topCSU, double baseCSU) {
    if (isAgeScale) return CSU;
    if (baseCSU - topCSU == 0)
      return 0;
    // This is a linear map from the CSU range onto the age range. With topCSU 0, baseCSU 100,
    // minAge 10 and maxAge 20, a CSU of 50 gives (50-0)*10/100+10 = 15. The result is rounded to 6
    // decimals, and a zero-width CSU range returns 0 instead of dividing by zero.
    return SB.round((CSU - topCSU) * (maxAge - minAge) / (baseCSU - topCSU) + minAge, 6);
  }

  /**
   * Gets the age value of the event in the strat with the given ID and type,
   * inherited from the parent unless excluded. If it isn't found, this method returns -1.
   * Note that the age is the age in the CSU, not necessarily an age in the age scale.
   *
   * @param evID The Event ID of the event being found.
   * @return The age value of the event, or -1 if the event isn't in the strat.
   */
  public double getAge(int evID, EventType type) {
    // Own events win over inherited ones. The parent's value is used only when no own event
    // matches and the (event, type) pair is not in the excluded list.
    Optional<CompositeStandardEvent> matchingEvent = events.stream()
        .filter(event -> (event.getEvID() == evID) && (event.getType() == type))
        .findAny();
    if (matchingEvent.isPresent())
      return matchingEvent.get().getCSU();
    if (parentCmpStd != null) {
      // use inherited age unless it has been excluded
      if (eventsNotInherited.stream().noneMatch(e -> e.getEvent().getEvID() == evID && e.getType() == type))
        return parentCmpStd.getAge(evID, type);
    }
    // -1 means not found, so callers cannot tell this apart from a real CSU of -1.
    return -1;
  }

  /**
   * Get the min possible age of a given event, using the
   * minus error if there is one.  Note the term "errors" is used loosely.
   */
  public double getMinAge(int evID, EventType type) {
    for (CompositeStandardEvent event : events) {
      if ((event.getEvID() == evID) && (event.getType() == type)) {
        if (event.getErrMinus() != null) {
          return getAge((event.getCSU() - event.getErrMinus()));
        } else {
          return getAge(event.getCSU());
        }
      }
    }
    return -1;
  }

  public double getMaxAge(int evID, EventType type) {
    for (CompositeStandardEvent event : events) {
      if ((event.getEvID() == evID) && (event.getType() == type)) {
        if (event.getErrPlus() != null) {
          return getAge((event.getCSU() + event.getErrPlus()));
        } else {
          return getAge(event.getCSU());
        }
      }
    }
    return -1;
  }

  /**
   * Gets the age of the generating event in the strat corresponding to the specID
   * and type given. If it isn't found, this method returns -1.
   *
   * @param specID The specID of the event being found.
   * @return The age value of the event, or -1 if the event isn't in the strat.
   */
  public double getSpecAge(int specID, EventType evType) throws SBException {
    for (CompositeStandardEvent event : getEvents(true)) {
      if ((event.getEvent().getSpecID() == specID) && (event.getEvent().isGenerate())) {
        if (evType == event.getType())
          return getAge(event.getCSU());
      }
    }
    return -1;
  }

  void sort(int sort) {
    CompositeStandardEvent.sort(events, sort);
  }

  public Audit getAudit() {
    return new Audit(audit);
  }

  /**
   * The standard row, its parent link, its own events and its exclusions are all inserted with one
   * statement. Nothing is written when the database is disconnected.
   */
  private void store() throws SQLException, SBPermissionException {
    if ((stdID <= 0) || (sbdb == null)) {
      throw new IllegalStateException("Attempt to store composite with no ID or model");
    }
    if (sbdb.isConnected()) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!canWrite(sbdb, stmt))
          throw new SBPermissionException(getDeniedReason(sbdb, "composite standard", true));
        String sql = "INSERT INTO " + sbdb.DBTableName("CMPSTD") +
            " (std_id,name,minage,maxage,topcsu,basecsu,units,parent," + Audit.sqlFieldString() +
            ") VALUES (" + stdID + "," +
            SB.DBString(name) + "," + minAge + "," + maxAge + "," +
            (isAgeScale ? "NULL" : topCSU) + "," +
            (isAgeScale ? "NULL" : baseCSU) + "," +
            SB.DBChar(isAgeScale ? 'A' : 'C') + "," +
            ((parentSchID > 0) ? parentSchID : "NULL") + "," +
            audit.sqlInsert(sbdb, stmt) + ")";
        stmt.executeUpdate(sbdb.modQuery(sql));

        /**
         * insert into parent-children id list
         */
        if (parentCmpStd != null) {
          sql = "INSERT INTO " + sbdb.DBTableName("CMPSTD_PARENT") +
              " (std_id, parent_id)" +
              " VALUES (" + stdID + "," + parentCmpStd.getStdID() + ")";
          stmt.executeUpdate(sbdb.modQuery(sql));
        }

        for (CompositeStandardEvent event : events) {
          sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV") + " (std_id,ev_id,ev_type,csu,";
          // The error columns are listed only when the value exists, so the column list and the
          // value list must add them in the same order.
          if (event.getErrPlus() != null)
            sql += "csuplus,";
          if (event.getErrMinus() != null)
            sql += "csuminus,";
          sql += "confidence,comments,"
              + Audit.sqlFieldString() + ") VALUES (" +
              stdID + "," +
              event.getEvID() + "," +
              SB.DBChar(event.getType().getChar()) + "," +
              event.getCSU();
          if (event.getErrPlus() != null)
            sql += "," + event.getErrPlus();
          if (event.getErrMinus() != null)
            sql += "," + event.getErrMinus();
          sql += "," + event.getConfidence().getDBint() +
              "," + SB.DBString(event.getComments()) +
              "," + event.getAuditObj().sqlInsert(sbdb, stmt) +
              ")";
          stmt.executeUpdate(sbdb.modQuery(sql));
          event.setStatus(STORED);
        }
        for (CompositeStandardEvent.Builder event : eventsNotInherited) {
          sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV_EX") + " (std_id,ev_id,ev_type)" +
              " VALUES (" + stdID + "," +
              event.getEvent().getEvID() + "," +
              SB.DBChar(event.getType().getChar()) +
              ")";
          stmt.executeUpdate(sbdb.modQuery(sql));
        }
      }
    }
  }

  /**
   * Deletes a composite standard and its events, and clears its use in locations
   *
   * @throws SQLException
   * @throws SBException
   */
  void delete() throws SQLException, SBException {
    // A standard that is still a parent is refused before anything is changed. After that,
    // location references are cleared first and the child tables are emptied before the standard
    // row itself is deleted.
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      if (!canWrite(sbdb, stmt))
        throw new SBException(getDeniedReason(sbdb, "composite standard", true));
      /**
       * refuse to delete a standard that is the parent of another composite standard
       */
      String sql = "SELECT std_id FROM " + sbdb.DBTableName("CMPSTD_PARENT") +
          " WHERE parent_id=" + stdID;
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        int childID = rs.getInt("std_id");
        throw new SBException("Can't delete composite standrd: " +
            stdID + " as parent of: " + childID);
      }

      // Locations keep their rows but lose the reference to this standard.
      sql = "UPDATE " + sbdb.DBTableName("LOC") + " set std_id=NULL where std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      sql = "DELETE from " + sbdb.DBTableName("CMPSTDEV_EX") + " WHERE std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      sql = "DELETE from " + sbdb.DBTableName("CMPSTDEV") + " WHERE std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      sql = "DELETE from " + sbdb.DBTableName("CMPSTD_PARENT") + " WHERE std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      sql = "DELETE from " + sbdb.DBTableName("CMPSTD") + " WHERE std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));
    }//try-with-resource
    status = NOTSTORED;
    setChanged();
  }

  /**
   * Removes component events from a section. This does not mean that
   * the same Event, if listed many times, gets completely removed.
   * Rather, the CompositeStandardEvent is just removed from the internal list.
   *
   * @param toKill A list of event objects.  A single element list is fine.
   * @throws SBException if an event is not a member of this composite
   */
  public void deleteEvents(LinkedList<CompositeStandardEvent> toKill) throws SQLException, SBPermissionException, SBException {
    // A null or empty list is a no-op and does no permission check.
    if ((toKill == null) || (toKill.size() < 1))    // no work requested
      return;
    loadEvents();    // make sure list is non-null and includes everything regarding this standard
    String sql;
    if (sbdb.isConnected()) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!canWrite(sbdb, stmt))
          throw new SBPermissionException(getDeniedReason(sbdb, "composite standard", true));
        for (CompositeStandardEvent e : toKill) {
          // Only events whose back reference is this standard may be deleted; the first foreign
          // one throws. Deletions already issued in this loop are not undone.
          if (e.getStdID() != stdID)
            throw new SBException("Attempt to delete event: " + e.getEvID() + " when not a member of composite: " + stdID);
          sql = "DELETE from " + sbdb.DBTableName("CMPSTDEV") + " WHERE std_id=" + stdID + " AND ev_id=" + e.getEvID() +
              " AND (ev_type=" + SB.DBChar(e.getType().getChar()) + (e.getType().isSingle() ? " OR ev_type IS NULL)" : ")");
          stmt.executeUpdate(sbdb.modQuery(sql));
        }
        sql = "UPDATE " + sbdb.DBTableName("CMPSTD") + " set " +
            audit.sqlUpdate(sbdb, stmt, false) +
            " WHERE std_id=" + getID();
        stmt.executeUpdate(sql);
      }
    }
    // The events leave the in-memory list only after the database work; with a disconnected
    // database only the memory copy changes.
    for (CompositeStandardEvent e : toKill) {
      events.remove(e);
    }
  }

  /**
   * Gets the events sorted by CSU, optionally including those inherited from the parent.
   */
  public List<CompositeStandardEvent> getEventsByCSU(boolean isIncreasing, boolean inherit) {
    List<CompositeStandardEvent> inheritedList = getEvents(inherit);
    if (isIncreasing) {
      CompositeStandardEvent.sort(inheritedList, 2);
    } else {
      CompositeStandardEvent.sort(inheritedList, 1);
    }
    return inheritedList;
  }

  public List<CompositeStandardEvent> getEventsByAlpha(boolean inherit) {
    List<CompositeStandardEvent> inheritedList = getEvents(inherit);
    CompositeStandardEvent.sort(inheritedList, 0);
    return inheritedList;
  }

  /**
   * Each excluded builder's CSU is refreshed from the parent. The parent must still hold that
   * event, because getEvent returns null when it does not.
   */
  public List<CompositeStandardEvent.Builder> getEventsNotInherited() {
    if (parentCmpStd != null) {
      // update ages from parent, in case they have changed
      for (CompositeStandardEvent.Builder b : eventsNotInherited) {
        b.csu(parentCmpStd.getEvent(b.getEvent().getEvID(), b.getType(), true).getCSU());
      }
    }
    // A copy is returned; changes to the list do not reach this standard.
    return new LinkedList<>(eventsNotInherited);
  }

  /**
   * When inherit is set, the parent's inherited list is added below this standard's own events. A
   * parent event is skipped when an own event has the same ID and type character, or when it
   * appears in eventsNotInherited.
   */
  public List<CompositeStandardEvent> getEvents(boolean inherit) {
    // Null means the events have not been loaded yet; callers must call loadEvents first.
    if (events == null) return null;
    // A fresh list is returned, so sorting or editing it leaves the internal list untouched.
    if (!inherit) return new LinkedList<>(events);
    List<CompositeStandardEvent> inheritedList = new LinkedList<>(events);
    if (parentCmpStd != null) {
      for (CompositeStandardEvent e : parentCmpStd.getEvents(true)) {
        boolean exists = false;
        for (CompositeStandardEvent existing : inheritedList) {
          if ((e.getEvID() == existing.getEvID()) && (e.getEvType() == existing.getEvType())) {
            exists = true;
            break;
          }
        }
        if (!exists) {
          Iterator<CompositeStandardEvent.Builder> it = eventsNotInherited.iterator();
          boolean found = false;
          while (it.hasNext()) {
            CompositeStandardEvent.Builder b = it.next();
            if ((b.getEvent().getEvID() == e.getEvID()) && (b.getType() == e.getType())) {
              found = true;
              break;
            }
          }
          if (!found)
            inheritedList.add(e);
        }
      }
    }
    return inheritedList;
  }

  public String getName() {
    return name;
  }

  public double getMinAge() {
    return minAge;
  }

  public double getMaxAge() {
    return maxAge;
  }

  public double getTopCSU() {
    return topCSU;
  }

  public double getBaseCSU() {
    return baseCSU;
  }

  public boolean isAgeScale() {
    return isAgeScale;
  }

  public boolean isArchived() {
    return archived;
  }

  public void setArchived(boolean archived) throws SQLException {
    if (this.archived != archived) {
      String sql = "UPDATE " + sbdb.DBTableName("CMPSTD") +
          " set ARCHIVE=? WHERE STD_ID=" + stdID;
      try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sql)) {
        pStmt.setBoolean(1, archived);
        pStmt.execute();
      }//pStmt
      this.archived = archived;
    }
  }

  /**
   * Builds a standard in workspace ws from its XML form.
   */
  CompositeStandard(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
    super("CMPSTD", "STD_ID", false, true);
    sbdb = ws;
    stdID = Integer.parseInt(xml.getChildTextNormalize("ID"));
    name = xml.getChildText("Name");
    System.out.println("constructing standard, name is: " + name);
    String strg;
    if ((strg = xml.getChildTextNormalize("MinAge")) != null) minAge = Double.parseDouble(strg);
    if ((strg = xml.getChildTextNormalize("MaxAge")) != null) maxAge = Double.parseDouble(strg);
    if ((strg = xml.getChildTextNormalize("TopCSU")) != null) topCSU = Double.parseDouble(strg);
    if ((strg = xml.getChildTextNormalize("BaseCSU")) != null) baseCSU = Double.parseDouble(strg);
    if ((strg = xml.getChildTextNormalize("Units")) != null && strg.length() > 0) {
      isAgeScale = strg.charAt(0) != 'C';
    }
    events = new LinkedList<>();
    for (Element xmlEv : xml.getChildren("CompositeStandardEvent")) {
      events.add(CompositeStandardEvent.parse(ws, xmlEv).build(ws));
    }
    Element el = xml.getChild("Audit");
    if (el != null) {
      audit = new Audit(ws, el);
    } else {
      audit = new Audit();
      System.out.println("Warning: no audit info for event: " + this);
    }
    status = NOTSTORED;
  }

  /**
   * Writes this standard and its events as XML.
   *
   * @throws IOException
   */
  void writeXML(BufferedWriter out, int indent)
      throws IOException, SQLException, SBException {
    String ind = new String();
    while (ind.length() < indent) ind += " ";
    out.write("<CompositeStandard Name=\"" + SB.getXMLstring(getName()) + "\">\n");
    {
      out.write(ind + "<Name>" + SB.getXMLstring(getName()) + "</Name>\n");        // use escapes
      out.write(ind + "<ID>" + stdID + "</ID>\n");
      // write the standard min/max ages only when they are set
      if (Math.abs(minAge) > .0029f || Math.abs(maxAge) > .0029f) {
        out.write(ind + "<MinAge>" + minAge + "</MinAge>\n");
        out.write(ind + "<MaxAge>" + maxAge + "</MaxAge>\n");
      }
      if (!isAgeScale) {
        out.write(ind + "<TopCSU>" + topCSU + "</TopCSU>\n");
        out.write(ind + "<BaseCSU>" + baseCSU + "</BaseCSU>\n");
        out.write(ind + "<Units>CSU</Units>\n");
      }
      loadEvents();
      for (CompositeStandardEvent event : events) {
        out.write(ind + "<CompositeStandardEvent Name=\"" + SB.getXMLstring(event.toString()) + "\">\n");
        {
          event.writeXML(out, ind + ind);
        }
        out.write(ind + "</CompositeStandardEvent>\n");
      }
      audit.writeXML(out, indent);
    }
    out.write("</CompositeStandard>\n");
  }

  /**
   * Checks for a duplicate (event ID, type) and for the order of top and base within the current
   * events. The range check is optional.
   */
  private void checkBuilder(CompositeStandardEvent.Builder builder, boolean checkCSURange) throws InvalidFieldException {
    if (events == null) {
      throw new IllegalStateException("Cannot insert into null events list");
    }
    // An age scale is checked against minAge and maxAge, a CSU scale against topCSU and baseCSU;
    // both ends are inclusive.
    if (checkCSURange && ((builder.getCSU() < (isAgeScale ? minAge : topCSU)) || (builder.getCSU() > (isAgeScale ? maxAge : baseCSU)))) {
      throw new InvalidFieldException("New " + ((isAgeScale) ? "age" : "CSU") + " falls outside range of section");
    }
    // insert only if ordering is maintained
    for (CompositeStandardEvent event : events) {
      if (event.getEvID() == builder.getEvent().getEvID()) {
        if (event.getType() == builder.getType()) {
          throw new InvalidFieldException("Cannot insert duplicate event into composite: " + event.toString());
        }
        // A larger CSU is older, so a top must not exceed the base of the same event.
        if (builder.getType() == EventType.TOP && (builder.getCSU() > event.getCSU())) {
          throw new InvalidFieldException("Top event cannot be older than existing base event for: " + event.toString());
        }
        if (builder.getType() == EventType.BASE && (builder.getCSU() < event.getCSU())) {
          throw new InvalidFieldException("Base event cannot be younger than existing top event for: " + event.toString());
        }
      }
    }
  }

  /**
   * Helper routine to check for legit CSU value of a CompositeStandardEvent
   * against the other event of the same pair in this section.
   */
  public boolean checkCSU(CompositeStandardEvent cmpStdEvent, double csu) {
    if (events == null) {
      throw new IllegalStateException("Cannot check against null events list");
    }
    for (CompositeStandardEvent event : events) {
      if ((event.getEvID() == cmpStdEvent.getEvID()) && (event.getEvType() != cmpStdEvent.getEvType())) {
        if ((cmpStdEvent.getEvType() == 'F') && (csu > event.getCSU())) {
          return false;
        }
        if ((cmpStdEvent.getEvType() == 'L') && (csu < event.getCSU())) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean checkCSU(CompositeStandardEvent.Builder builder) {
    return checkCSU(builder, events);
  }

  /**
   * Only the other member of the same event's pair is compared. An event whose partner is not in
   * the list always passes.
   */
  private static boolean checkCSU(CompositeStandardEvent.Builder builder, List<CompositeStandardEvent> events) {
    double csu = builder.getCSU();
    if (events == null) {
      throw new IllegalStateException("Cannot check csu against null events list");
    }
    for (CompositeStandardEvent event : events) {
      if ((event.getEvID() == builder.getEvent().getEvID()) && (event.getType() != builder.getType())) {
        if ((builder.getType() == EventType.TOP) && (csu > event.getCSU())) {
          return false;
        }
        if ((builder.getType() == EventType.BASE) && (csu < event.getCSU())) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean hasEvent(CompositeStandardEvent.Builder builder, CompositeStandardEvent orig) {
    return hasEvent(builder, orig, false);
  }

  /**
   * utility to check for having a new event in our atributes, ignoring any already stored in the parameter
   * Note exact same event object (orig) should be acceptable
   *
   * @param builder the event to look for
   * @param orig    The same event in existence, that might be dragged into the component box.
   *                May be null. Comparison uses (ev, evType) as key
   * @return true if found.
   */
  public boolean hasEvent(CompositeStandardEvent.Builder builder, CompositeStandardEvent orig, boolean includeInheritedEvents) {
    if (events == null) {
      throw new IllegalStateException("Cannot check hasEvent with null events list");
    }
    for (CompositeStandardEvent event : events) {
      if (orig != null) {
        if (event == orig) {
          continue;
        }
      }
      if ((event.getEvID() == builder.getEvent().getEvID()) && (event.getType() == builder.getType())) {
        return true;
      }
    }
    if (includeInheritedEvents && (parentCmpStd != null)) {
      return parentCmpStd.hasEvent(builder, orig, includeInheritedEvents);
    }
    return false;
  }

  /**
   * This utility method inspects the database and provides a list of existing occurrences
   * of the standard in question. For now, this only includes the template panels.
   *
   * @return a list of items, where each item looks like:
   * "Template Panels: project, panel description"
   */
  public List<String> getOccs() throws SQLException, SBException {
    List<String> occs = new ArrayList<>();
    String sql = "SELECT l.name, p.descr FROM " + sbdb.DBTableName("CHTPANL") +
        " p LEFT JOIN " + sbdb.DBTableName("SBWLLST") +
        " l ON  p.proj_id=l.id WHERE p.std_id=" + stdID +
        " ORDER BY name,descr";
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        String proj = rs.getString("name");
        // A panel with no project name is reported as "Global".
        if ((proj == null) || (proj.isEmpty())) {
          proj = "Global";
        }
        occs.add("Template Panels: " + proj + ", " + rs.getString("descr"));
      }
    }

    return occs;
  }

  /**
   * Validates the builders and widens the section range to cover the events.
   *
   * @param builders the events of the section
   * @return the new events, or null if they are unchanged
   */
  private List<CompositeStandardEvent> validateFields(List<CompositeStandardEvent.Builder> builders) throws InvalidFieldException {
    LinkedList<CompositeStandardEvent> newEvents = null;
    if (builders != null) {
      // New events are built only when there are no events yet or the builders differ from the
      // stored ones; otherwise null is returned and callers keep the current list.
      if (events == null || !equalsCompositeEvents(builders)) {
        newEvents = validateBuilders(builders, sbdb);
        for (CompositeStandardEvent e : newEvents) {
          e.setStdID(stdID);
        }
      }
      // On an age scale the CSU bounds are unused, so they are reset to zero before the range is
      // widened.
      if (isAgeScale) {
        topCSU = 0;
        baseCSU = 0;
      }
      // The range only ever widens to cover the events and never shrinks. On an age scale minAge 5
      // and maxAge 10 with an event at 12 gives maxAge 12. On a CSU scale the same check moves
      // topCSU and baseCSU instead.
      for (CompositeStandardEvent event : (newEvents != null ? newEvents : events)) {
        if (event.getCSU() < (isAgeScale ? minAge : topCSU)) {
          if (isAgeScale) {
            minAge = event.getCSU();
          } else {
            topCSU = event.getCSU();
          }
        }
        if (event.getCSU() > (isAgeScale ? maxAge : baseCSU)) {
          if (isAgeScale) {
            maxAge = event.getCSU();
          } else {
            baseCSU = event.getCSU();
          }
        }
      }
    }
    return newEvents;
  }

  /**
   * Every builder is checked against the ones before it for a duplicate (event ID, type) key. On a
   * connected database, or with no database, a duplicate throws. On a disconnected one the builder
   * is skipped and only logged, so it is left out of the result.
   */
  public static LinkedList<CompositeStandardEvent> validateBuilders(List<CompositeStandardEvent.Builder> builders, SBdb sbdb) throws InvalidFieldException {
    LinkedList<CompositeStandardEvent> newEvents = new LinkedList<>();
    again:
    for (CompositeStandardEvent.Builder b : builders) {
      b.verify();
      for (CompositeStandardEvent.Builder b2 : builders) {
        if (b2 == b) break;
        if (b2.getEvent().getEvID() == b.getEvent().getEvID() && b2.getType() == b.getType()) {
          if (sbdb == null || sbdb.isConnected())
            throw new InvalidFieldException("Duplicate event: " + b.getEvent().getName());
          else {
            System.out.println("Rejecting duplicate event: " + b.getEvent().getName());
            // This continues the outer loop, so the duplicate builder is dropped rather than
            // built.
            continue again;
          }
        }
      }
      // A top or base is checked only against the builders already accepted into newEvents. The
      // order of the builders decides which one of a bad pair gets rejected.
      if (!checkCSU(b, newEvents)) {
        String msg;
        if (b.getType() == EventType.TOP)
          msg = "Top is older than base for '" + b.getEvent() + "'";
        else
          msg = "Base is younger than top for '" + b.getEvent() + "'";
        if (sbdb == null || sbdb.isConnected())
          throw new InvalidFieldException(msg);
        else {
          System.out.println("Rejecting event: " + msg);
          continue;
        }
      }
      // build may throw. Events accepted before this point are then discarded together with the
      // partial list.
      newEvents.add(b.build(sbdb)); // may throw exception
    }
    return newEvents;
  }

  /**
   * Updates the fields of a section, in the same manner as a constructor.
   *
   * @param name    Section name
   * @param minAge  Section minimum age
   * @param maxAge  Section maximum age
   * @param topCSU  Section top CSU
   * @param baseCSU Section base CSU
   * @throws InvalidFieldException Section field is invalid'
   * @throws SQLException          DB error
   */
  public void update(String name, double minAge, double maxAge,
                     double topCSU, double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders, int parentSchID, CompositeStandard parentCmpStd) throws InvalidFieldException, SQLException, SBPermissionException {
    // check that the user can write
    if (!canWrite(sbdb, null)) {
      throw new SBPermissionException(getDeniedReason(sbdb, "composite standard", true));
    }
    /**
     * loop to find if this composite standard is the parent of the selected one.
     */
    CompositeStandard parent = parentCmpStd;
    String chain = "";
    while (parent != null) {
      // The comparison is by identity, so a parent loaded as a separate object with the same ID is
      // not caught here.
      if (parent == this) {
        throw new InvalidFieldException("Selected parent standard is already a child of this standard:\n" + chain);
      }
      chain += ("\n" + parent.name);
      parent = parent.getParentCmpStd();
      if (parent != null) {
        chain += (" -> " + parent.name);
      }
    }
    // The passed range and scale are set first, so validateFields widens them, and updateFields
    // then writes the widened values. A failure restores the old ones.
    double oldMinAge = this.minAge, oldMaxAge = this.maxAge, oldTopCSU = this.topCSU, oldBaseCSU = this.baseCSU;
    boolean oldAgeScale = this.isAgeScale;
    this.minAge = minAge;
    this.maxAge = maxAge;
    this.topCSU = topCSU;
    this.baseCSU = baseCSU;
    this.isAgeScale = ageScale;
    try {
      List<CompositeStandardEvent> newEvents = validateFields(builders.stream().filter(b -> !b.inheritedFromParent).toList());
      eventsNotInherited.clear();
      eventsNotInherited.addAll(builders.stream().filter(b -> b.inheritedFromParent && b.excluded).toList());
      updateFields(name, this.minAge, this.maxAge, this.topCSU, this.baseCSU, ageScale, newEvents, parentSchID, parentCmpStd);
    } catch (InvalidFieldException | SQLException | RuntimeException e) {
      this.minAge = oldMinAge;
      this.maxAge = oldMaxAge;
      this.topCSU = oldTopCSU;
      this.baseCSU = oldBaseCSU;
      this.isAgeScale = oldAgeScale;
      throw e;
    }
  }

  private void updateFields(String name, double minAge, double maxAge,
                            double topCSU, double baseCSU, boolean ageScale, List<CompositeStandardEvent> newEvents, int parentSchID, CompositeStandard parentCmpStd) throws InvalidFieldException, SQLException {
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      // do SQL work if needed
      String sql = "UPDATE " + sbdb.DBTableName("CMPSTD") + " SET " +
          "name=" + SB.DBString(name) + "," +
          "minage=" + minAge + "," +
          "maxage=" + maxAge + "," +
          "topcsu=" + (ageScale ? "NULL" : topCSU) + "," +
          "basecsu=" + (ageScale ? "NULL" : baseCSU) + "," +
          "units=" + SB.DBString(ageScale ? "A" : "C") + "," +
          "parent=" + ((parentSchID > 0) ? parentSchID : "NULL") + "," +
          audit.sqlUpdate(sbdb, stmt, false) +
          " WHERE std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));

      /**
       * change the composite standard's relationship
       */
      if (!(this.parentCmpStd == parentCmpStd)) {
        sql = "DELETE FROM " + sbdb.DBTableName("CMPSTD_PARENT") + " WHERE std_id=" + stdID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        if (parentCmpStd != null) {
          sql = "INSERT INTO " + sbdb.DBTableName("CMPSTD_PARENT") + " (std_id, parent_id) VALUES (" + stdID + "," + parentCmpStd.getStdID() + ")";
          stmt.executeUpdate(sbdb.modQuery(sql));
        }
      }

      // update the events in the component
      if (newEvents != null) {
        sql = "DELETE FROM " + sbdb.DBTableName("CMPSTDEV") + " WHERE std_id=" + stdID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        for (CompositeStandardEvent event : newEvents) {
          sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV") + " (std_id,ev_id,ev_type,csu,confidence,comments,csuplus,csuminus,"
              + Audit.sqlFieldString() + ") VALUES (" +
              stdID + "," +
              event.getEvID() + "," +
              SB.DBChar(event.getType().getChar()) + "," +
              event.getCSU() + "," +
              event.getConfidence().getDBint() + "," +
              SB.DBString(event.getComments()) + ",";
          // A null error is concatenated as the word null, which SQL reads as a NULL value.
          sql += event.getErrPlus() + ",";
          sql += event.getErrMinus() + ",";
          sql += event.getAudit().sqlInsert(sbdb, stmt) +
              ")";
          stmt.executeUpdate(sbdb.modQuery(sql));
        }
      }
      // Exclusion rows are always rewritten, so an emptied list clears them.
      sql = "DELETE FROM " + sbdb.DBTableName("CMPSTDEV_EX") + " WHERE std_id=" + stdID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      for (CompositeStandardEvent.Builder event : eventsNotInherited) {
        sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV_EX") + " (std_id,ev_id,ev_type)" +
            " VALUES (" + stdID + "," +
            event.getEvent().getEvID() + "," +
            SB.DBChar(event.getType().getChar()) +
            ")";
        stmt.executeUpdate(sbdb.modQuery(sql));
      }
    }// try-with-resource
    // now update local
    this.name = name;
    this.minAge = minAge;
    this.maxAge = maxAge;
    this.topCSU = topCSU;
    this.baseCSU = baseCSU;
    this.isAgeScale = ageScale;
    this.parentSchID = parentSchID;
    this.parentCmpStd = parentCmpStd;
    if (newEvents != null)
      this.events = newEvents;
    setChanged();
  }

  /**
   * Checks to see if the given values match this standard.
   *
   * @param name
   * @param minAge
   * @param maxAge
   * @param topCSU
   * @param baseCSU
   * @return true if the values and events are the same as this standard's
   */
  public boolean equals(String name, double minAge, double maxAge, double topCSU, double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders) {
    // Range values are compared within 0.01, and the events through equalsCompositeEvents.
    if (!this.name.equals(name) || (isAgeScale != ageScale)) return false;
    if (Math.abs(this.minAge - minAge) > .01) return false;
    if (Math.abs(this.maxAge - maxAge) > .01) return false;
    if (Math.abs(this.topCSU - topCSU) > .01) return false;
    if (Math.abs(this.baseCSU - baseCSU) > .01) return false;
    if (!equalsCompositeEvents(builders)) return false;
    return true;
  }

  /**
   * Adds the given events to the existing events of this section and stores the result.
   *
   * @param builders List of components to add
   */
  public void addEvents(List<CompositeStandardEvent.Builder> builders)
      throws InvalidFieldException, SQLException, SBException {
    // check that the user can write
    if (!canWrite(sbdb, null)) {
      throw new SBException(getDeniedReason(sbdb, "composite standard", true));
    }
    for (CompositeStandardEvent.Builder b : builders) {
      if (hasEvent(b, null)) {
        throw new InvalidFieldException("Composite already has event: " + b.getEvent());
      }
      checkBuilder(b, true);
    }
    // The existing events are appended to the caller's list, which is modified, so validateFields
    // sees the full combined set.
    for (CompositeStandardEvent e : events) {
      builders.add(CompositeStandardEvent.Builder.copyOf(e).event(e.getEvent()));
    }
    List<CompositeStandardEvent> newEvents = validateFields(builders);
    updateFields(name, minAge, maxAge, topCSU, baseCSU, isAgeScale, newEvents, parentSchID, parentCmpStd);
  }

  /**
   * Creates and inserts a new event into this composition.
   *
   * @param builder The event to add.
   *                <p>
   *                Exceptions are thrown if the same event exists in the
   *                composition, or a Base event if is older than the Top event, or a Top event
   *                younger than the Base event.
   * @throws InvalidFieldException
   */
  public CompositeStandardEvent addEvent(CompositeStandardEvent.Builder builder)
      throws SQLException, InvalidFieldException, SBPermissionException {
    // force loading of events from DB in case event *is* on DB.
    loadEvents();
    // The duplicate check runs after the load, so an event already stored counts as present.
    if (hasEvent(builder, null)) {
      throw new InvalidFieldException("Event is already in composite standard");
    }
    // The event is built before the range and order checks; a failure discards it unadded.
    CompositeStandardEvent cmpStdEv = builder.build(sbdb);
    checkBuilder(builder, true);
    if (sbdb.isConnected()) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!canWrite(sbdb, stmt)) {
          throw new SBPermissionException(getDeniedReason(sbdb, "composite standard", true));
        }
        String sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV") +
            " (std_id,ev_id,ev_type,csu,confidence,comments,csuplus,csuminus," + Audit.sqlFieldString() + ") VALUES (" +
            stdID + "," +
            builder.getEvent().getEvID() + "," +
            SB.DBChar(builder.getType().getChar()) + "," +
            builder.getCSU() + "," +
            builder.getConfidence().getDBint() + "," +
            SB.DBString(builder.getComments()) + "," +
            builder.getErrPlus() + "," +
            builder.getErrMinus() + "," +
            builder.audit.sqlInsert(sbdb, stmt) +
            ")";
        stmt.executeUpdate(sbdb.modQuery(sql));
      }
    }
    cmpStdEv.setStdID(stdID);    // get back reference
    events.add(cmpStdEv);
    // The list is kept sorted after each insert using sort mode 1.
    CompositeStandardEvent.sort(events, 1);
    setChanged();
    return cmpStdEv;
  }

  public CompositeStandardEvent getEvent(int evID, EventType type) {
    return getEvent(evID, type, false);
  }

  public CompositeStandardEvent getEvent(int evID, EventType type, boolean inherit) {
    for (CompositeStandardEvent event : events) {
      if (event.getEvID() == evID && event.getType() == type) {
        return event;
      }
    }
    if (inherit && parentCmpStd != null) {
      return parentCmpStd.getEvent(evID, type, true);
    }
    return null;
  }

  public void updateEventComment(CompositeStandardEvent cmpStdEvt, String comment)
      throws InvalidFieldException, SQLException, SBPermissionException, SBException {
    if (!canWrite(sbdb, null))
      throw new SBPermissionException(getDeniedReason(sbdb, "update event comment", "composite standard", true));
    String error = "Can't update event: ";
    // now do SQL
    cmpStdEvt.updateComments(stdID, comment);
    setChanged();
  }

  public void updateCsu(CompositeStandardEvent cmpStdEvt, double csu, Double errPlus, Double errMinus, Confidence conf)
      throws InvalidFieldException, SQLException, SBPermissionException {
    if (!canWrite(sbdb, null))
      throw new SBPermissionException(getDeniedReason(sbdb, "update event age", "composite standard", true));
    String error = "Can't update event: ";
    // do some field checking
    if ((getAge(csu) > maxAge) || (getAge(csu) < minAge)) {
      throw new InvalidFieldException("New CSU falls outside range of section");
    }
    if (cmpStdEvt.getType() == EventType.TOP) {
      if (!checkCSU(cmpStdEvt, csu)) {
        throw new InvalidFieldException(error + "New top's age/csu cannot be older than existing base");
      }
    } else if (cmpStdEvt.getType() == EventType.BASE) {
      if (!checkCSU(cmpStdEvt, csu)) {
        throw new InvalidFieldException(error + "New base's age/csu cannot be younger than existing top");
      }
    }
    // now do SQL
    cmpStdEvt.updateCsu(stdID, csu, errPlus, errMinus, conf);
    setChanged();
  }

  public EventEdit updateEventCsu(CompositeStandardEvent event, double newCsu) throws SQLException, SBException, InvalidFieldException {
    // EventEdit takes an age and converts it back to a CSU with getCSU.
    EventEdit edit = new EventEdit(event, getAge(newCsu));
    // EventEdit wraps failures in RuntimeException; the checked cause is rethrown here. A runtime
    // failure with any other cause is rethrown as it is.
    try {
      edit.doEdit();
    } catch (RuntimeException re) {
      if (re.getCause() instanceof SBException s) {
        throw s;
      }
      if (re.getCause() instanceof SQLException s) {
        throw s;
      }
      if (re.getCause() instanceof InvalidFieldException s) {
        throw s;
      }
      throw re;
    }
    return edit;
  }

  @Override
  public CompositeStandard getLink() {
    return link;
  }

  public void setLink(CompositeStandard cmpStd) {
    link = cmpStd;
    updateStatus();
  }

  /**
   * Each event starts as NOTSTORED and is compared with the linked event that has the same sort
   * entry. A CSU within about 0.003 makes it STORED. Different errors, or different comments, make
   * it CONFLICT. Comments only here and not in the link make it PARTSTORED. The standard's status
   * merges all of these.
   */
  public void updateStatus() {
    status = NOTSTORED;
    if (link == null) {
      for (CompositeStandardEvent evt : events) {
        evt.setStatus(NOTSTORED);
      }
      return;
    }
    for (CompositeStandardEvent evt : events) {
      evt.setStatus(NOTSTORED);
      for (CompositeStandardEvent e : link.getEvents(false)) {
        if (evt.getSortEntry().equals(e.getSortEntry())) {
          if (Math.abs(evt.getCSU() - e.getCSU()) < .0029f) {
            evt.setStatus(STORED);
            // A null error counts as 0 for this comparison.
            if (Math.abs((evt.getErrMinus() == null ? 0 : evt.getErrMinus()) - (e.getErrMinus() == null ? 0 : e.getErrMinus())) > .0029f) {
              evt.setStatus(CONFLICT);
            } else if (Math.abs((evt.getErrPlus() == null ? 0 : evt.getErrPlus()) - (e.getErrPlus() == null ? 0 : e.getErrPlus())) > .0029f) {
              evt.setStatus(CONFLICT);
            } else if ((evt.getComments() != null) && !(evt.getComments().isEmpty())) {
              if ((e.getComments() != null) && !(e.getComments().isEmpty())) {
                if (!evt.getComments().equals(((e.getComments() == null) ? "" : e.getComments()))) {
                  evt.setStatus(CONFLICT);
                } else if (evt.getComments().length() > 1000) {
                  evt.setStatus(CONFLICT);
                }
              } else {
                evt.setStatus(PARTSTORED);
              }
            }
          }
          break;
        }
      }
      status = MergeStatus.merge(status, evt.getStatus());
    }
  }

  /**
   * A base sets the maximum age and any other type sets the minimum. The method returns as soon as
   * both are found, gives a range with one null end when only one is found, and returns null when
   * none is found.
   */
  public AgeRange getAgeRange(Taxon taxon, boolean inherit) {
    Double min = null;
    Double max = null;
    for (CompositeStandardEvent event : getEvents(inherit)) {
      if (event.getEvent().getTaxon() != null) {
        if (event.getEvent().getTaxon().getSpecID() == taxon.getSpecID()) {
          if (event.getType() == EventType.BASE) {
            max = getAge(event.getCSU());
          } else {
            min = getAge(event.getCSU());
          }
          if ((min != null) && (max != null)) {
            return new AgeRange(min, max);
          }
        }
      }
    }
    if ((min == null) && (max == null)) {
      return null;
    }
    return new AgeRange(min, max);
  }

  /**
   * The analyst is set only on a disconnected database; the standard and all its loaded events get
   * it.
   */
  void setAnalyst(Userdef analyst) throws SQLException, SBException {
    if (sbdb != null && sbdb.isConnected())
      throw new SBException("Attempt to set analyst on connected database for compoiste standard: " + this);
    audit.setAnalyst(analyst.getUsrID());
    loadEvents();
    for (CompositeStandardEvent event : events) {
      event.setAnalyst(analyst);
    }
  }

  @Override
  public int getID() {
    return stdID;
  }

  public int getParentSchID() {
    return parentSchID;
  }

  public class AgeRange {
    Double minAge;
    Double maxAge;

    AgeRange(Double minAge, Double maxAge) {
      this.minAge = minAge;
      this.maxAge = maxAge;
    }

    public Double getMinAge() {
      return minAge;
    }

    public Double getMaxAge() {
      return maxAge;
    }
  }

  /**
   * Removes any events that are not in the given database.
   *
   * @param ws
   * @throws SQLException
   */
  public void excludeEvents(SBdb ws) throws SQLException {
    if (events == null) return;
    for (Iterator<CompositeStandardEvent> it = events.iterator(); it.hasNext(); ) {
      CompositeStandardEvent ev = it.next();
      // Events that no longer resolve in ws are dropped from memory only.
      if (ws.getSBEvent(ev.getEvID()) == null)
        it.remove();
    }
  }

  public HashSet<Taxon> getTaxa() {
    HashSet<Taxon> set = new HashSet<>();
    for (CompositeStandardEvent event : events) {
      Taxon taxon = event.getEvent().getTaxon();
      if (taxon != null) set.add(taxon);
    }
    return set;
  }

  public boolean hasTaxon(int specID) throws SQLException {
    return hasTaxon(specID, 0);
  }

  public boolean hasTaxon(int specID, int synSchID) throws SQLException {
    for (CompositeStandardEvent event : events) {
      if (event.getEvent().getSpecID() == specID) return true;
      if (synSchID > 0) {
        // With a synonymy scheme, the taxon's preferred ID also counts as a match.
        int prefID = sbdb.getSynSch(synSchID).getPref(specID);
        if (prefID > 0 && event.getEvent().getSpecID() == prefID) return true;
      }
    }
    return false;
  }

  public boolean hasEvent(int evID) {
    for (CompositeStandardEvent event : events) {
      if (event.getEvent().getEvID() == evID) return true;
    }
    return false;
  }

  // Builds a standard from a DEX section; its events are added to the database as they are read.
  CompositeStandard(SBdb db, DEXFile.DEXsection section) throws SQLException, SBException {
    super("CMPSTD", "STD_ID", false, true);
    sbdb = db;
    events = new LinkedList<>();
    String label, value;
    char sepChar;
    // first read the standard-level information
    for (int i = 0; i < section.label.size(); i++) {
      label = section.label.get(i).toUpperCase();
      value = section.value.get(i);
      sepChar = section.sepChar.get(i);
      // The header ends at the first "Event=" label. Top and Base in the header are parsed as
      // floats, and they also become the CSU bounds when the units are not Ma.
      if (label.equalsIgnoreCase("Event") && sepChar == '=') break;
      if (label.equalsIgnoreCase("Name")) name = value;
      else if (label.equalsIgnoreCase("Top")) minAge = Float.parseFloat(value);
      else if (label.equalsIgnoreCase("Base")) maxAge = Float.parseFloat(value);
      else if (label.equalsIgnoreCase("Units") && value.length() > 0 && !value.toUpperCase().equalsIgnoreCase("Ma")) {
        isAgeScale = false;
        topCSU = minAge;
        baseCSU = maxAge;
      }
    }

    int donorID = 0, creator = 0;
    Taxon taxon = null;
    String evname = null, evDesc = null;
    char evExtent = 0;
    float evTop = 0, evBase = 0;
    Date created = null;
    boolean isSingle = false;
    boolean generate = true;
    CompositeStandardEvent event = null;
    for (int i = 0; i < section.label.size(); i++) {
      label = section.label.get(i).toUpperCase();
      value = section.value.get(i);
      sepChar = section.sepChar.get(i);
      // Each "Event=" line flushes the event gathered so far and then resets the per-event values.
      // Only the event before the next "Event=" line is flushed in this loop.
      if (label.equalsIgnoreCase("Event") && sepChar == '=') {
        if (evname != null) {
          SBEvent.Builder builder = new SBEvent.Builder().name(evname).taxon(taxon).isGenerate(generate).desc(evDesc).evExtent(evExtent);
          if (creator > 0 && sbdb.getUser(creator) != null)
            builder.audit(new Audit(creator, created, creator, created));
          SBEvent sbEvent = sbdb.addSBEvent(builder, donorID);
          // A top or base that is zero or negative is treated as absent and adds no event.
          if (evTop > 0) events.add(new CompositeStandardEvent.Builder().event(sbEvent).type(isSingle ? EventType.SINGLE : EventType.TOP).
              csu(evTop).build(sbdb));
          if (evBase > 0) events.add(new CompositeStandardEvent.Builder().event(sbEvent).type(isSingle ? EventType.SINGLE : EventType.BASE).
              csu(evBase).build(sbdb));
        }
        evname = value;
        // clear the previous event's values
        evExtent = 0;
        evDesc = null;
        evTop = evBase = 0;
        created = null;
        creator = 0;
        taxon = null;
        donorID = 0;
        isSingle = false;
        generate = true;
      } else if (label.equalsIgnoreCase("ID")) donorID = Integer.parseInt(value);
      else if (label.equalsIgnoreCase("Species id")) {
        int donorSpecID = Integer.parseInt(value);
        taxon = sbdb.getTaxon(donorSpecID);
      } else if (label.equalsIgnoreCase("Paired")) isSingle = !value.equalsIgnoreCase("true");
      else if (label.equalsIgnoreCase("Use as top or base")) generate = value.equalsIgnoreCase("true");
      else if (label.equalsIgnoreCase("Extent")) evExtent = value.charAt(0);
      else if (label.equalsIgnoreCase("Description")) evDesc = value;
      else if (label.equalsIgnoreCase("Created")) {
        // A date that cannot be parsed leaves created as null.
        try {
          created = SB.df.parse(value);
        } catch (ParseException e) {
        }
      } else if (label.equalsIgnoreCase("Creator")) {
        creator = sbdb.getAddUserID(value);
      } else if (label.equalsIgnoreCase("Top") && sepChar == ':') evTop = Float.parseFloat(value);
      else if (label.equalsIgnoreCase("Base") && sepChar == ':') evBase = Float.parseFloat(value);
    }
    if (evname != null) {
      SBEvent.Builder builder = new SBEvent.Builder().name(evname).taxon(taxon).isGenerate(generate).desc(evDesc).evExtent(evExtent);
      if (creator > 0 && sbdb.getUser(creator) != null)
        builder.audit(new Audit(creator, created, creator, created));
      SBEvent sbEvent = sbdb.addSBEvent(builder, donorID);
      if (evTop > 0) events.add(new CompositeStandardEvent.Builder().event(sbEvent).type(isSingle ? EventType.SINGLE : EventType.TOP).
          csu(evTop).build(sbdb));
      if (evBase > 0) events.add(new CompositeStandardEvent.Builder().event(sbEvent).type(isSingle ? EventType.SINGLE : EventType.BASE).
          csu(evBase).build(sbdb));
    }
    if (event != null) events.add(event);
    // An ID of 0 marks a standard that is not in the database yet; the constructors that store
    // require a positive ID.
    stdID = 0;        // has no ID, must be added to DB
  }

  public class EventEdit extends SbugsEdit {
    private final CompositeStandardEvent event;
    private double age;

    private final String presentationName = "edit event age";

    public EventEdit(CompositeStandardEvent event, double prevAge) {
      this.event = event;
      age = prevAge;
    }

    /**
     * This writes the saved age back and swaps in the current age, so undo and redo alternate. The
     * age is converted back to CSU with getCSU.
     */
    public void undo() {
      try {
        double redoAge = CompositeStandard.this.getAge(event.getCSU());
        CompositeStandard.this.updateCsu(event, CompositeStandard.this.getCSU(age), event.getErrPlus(), event.getErrMinus(), event.getConfidence());
        CompositeStandard.this.notifyObservers();
        age = redoAge;
      } catch (Exception e) {
        throw new RuntimeException("Error undoing event age edit", e);
      }
      super.undo();
    }

    public void redo() {
      try {
        double undoAge = CompositeStandard.this.getAge(event.getCSU());
        CompositeStandard.this.updateCsu(event, CompositeStandard.this.getCSU(age), event.getErrPlus(), event.getErrMinus(), event.getConfidence());
        CompositeStandard.this.notifyObservers();
        age = undoAge;
      } catch (Exception e) {
        throw new RuntimeException("Error doing event age edit", e);
      }
    }

    /**
     * Doing the edit is the same as a redo with the age the edit was built with.
     */
    public void doEdit() throws SBException, SQLException {
      redo();
    }

    public String getPresentationName() {
      return presentationName;
    }
  }

}
