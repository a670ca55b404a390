package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.wellinterp.DepthAgeCurve;
import com.valdetix.model3.wellinterp.DuplicateNodeException;
import com.valdetix.model3.wellinterp.LOCNode;
import com.valdetix.model3.wellinterp.StratigraphicInterval;
import com.valdetix.model3.wellinterp.generate.DepthAgeGenerator;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import model3.wellinterp.FaultList;
import model3.wellinterp.InterpListObserver;

import util.ColourUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SbugsCompoundEdit;
import util.exception.StackError;
import util.status.SbugsStatus;

public class WellInterp extends SBObservable implements InterpListObserver {

  private final SBdb sbdb;
  final int interpID;
  private final List<WellEvent> events = new LinkedList<>();
  private LOC loc;
  private final FaultList faultList;
  private boolean loaded = false;

  /**
   * Reload the list of events from the database, adding any new events, deleting
   * ones that are no longer in the database, and replacing any that have been
   * updated.
   *
   * @param stmt
   * @param well
   * @throws SQLException
   */
  void refreshEvents(Statement stmt, Well well) throws SQLException, SBException {
    // Refreshing before the first load would fill a list that loadEvents expects to be empty, so
    // nothing happens until the events are loaded.
    if (!loaded) {
      return; // events not yet loaded, so nothing to refresh
    }
    String sql = "SELECT ev_id,samp_id,ev_type,updated  FROM " + sbdb.DBTableName("EVENTS")
            + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
    WellEvent notifier = null;
    HashSet<String> keys = new HashSet<>();
    synchronized (events) {
      while (rs.next()) {
        int evID = rs.getInt("ev_id");
        int sampID = rs.getInt("samp_id");
        EventType type = EventType.getType(rs.getString("ev_type"));
        // Events are matched by the text key "sampID,evID,TYPE", for example "12,345,NAME". The
        // same key is built from the cached events below, so the two formats must stay identical.
        String key = sampID + "," + evID + "," + type.name();
        keys.add(key);
        Date time = rs.getTimestamp("updated");
        boolean found = false;
        for (WellEvent s : events) {
          if ((s.getSampID() + "," + s.getEvent().getEvID() + "," + s.getTypeObj().name()).equals(key)) {
            found = true;
            // A cached event is reloaded only when the row carries a timestamp newer than its own.
            // A row without a timestamp never replaces one that is already loaded.
            if (time != null && (s.getUpdated() == null || time.after(s.getUpdated()))) {
              // Reassigning s changes only the loop variable. Whatever load does with the existing
              // object passed as its last argument decides what stays in the list.
              s = WellEvent.load(sbdb, well, interpID, evID, sampID, type, s);
              notifier = s;
            }
            break;
          }
        }

        if (!found) {
          WellEvent event = WellEvent.load(sbdb, well, interpID, evID, sampID, type, null);
          insertEvent(event);
          notifier = event;
        }

      }
      // check for events deleted from the db
      if (keys.size() < events.size()) {
        Iterator<WellEvent> it = events.iterator();
        while (it.hasNext()) {
          WellEvent s = it.next();
          if (!keys.contains(s.getSampID() + "," + s.getEvent().getEvID()
                  + "," + s.getTypeObj().name())) {
            it.remove();
            // Observers get one notification carrying a single event. A changed or new event takes
            // priority over a removed one as the argument.
            if (notifier == null) {
              notifier = s;
            }
          }
        }
      }
      
      if (notifier != null) {
      setChanged();
      notifyObservers(notifier);
      }

    }

    // And now to reload the depth/age curve (LOC)
    sql = "SELECT updated ";
    sql += " FROM " + sbdb.DBTableName("LOC")
            + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID;
    sql = sbdb.modQuery(sql);
    rs = stmt.executeQuery(sql);
    boolean doNotify = false;
    if (rs.next()) {
      if (loc == null) {
        loc = new LOC(sbdb, well.getWellID(), interpID);
        doNotify = true;
      } else {
        Date time = rs.getTimestamp("updated");
        // loc.getUpdated() is passed to after() without a null check, so an existing curve must
        // carry a timestamp whenever the row has one.
        if (time != null && (time.after(loc.getUpdated()))) {
          System.out.println("Creating new LOC in wellInterp");
          loc = new LOC(sbdb, well.getWellID(), interpID);
          doNotify = true;
        }
      }
    }
    if (doNotify) {
      setChanged();
      System.out.println("Notifying in wellInterp.refresh");
      notifyObservers(loc);
    }
  }

  private void loadEvents(Well well) throws SQLException, SBException {
    synchronized (events) {
      // Loading is meant to run only once, on an empty list. The assert stops it under test;
      // without assertions the call just returns.
      if (!events.isEmpty() || loaded) {
        assert (false);
        return;
      }
      String sql = "SELECT ev_id,samp_id,ev_type,disc_id,analyst,qualifier,comments,source,"
              + "company,confidence,depthplus,depthminus,"
              + Audit.sqlFieldString()
              + " FROM " + sbdb.DBTableName("EVENTS")
              + " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          WellEvent.Builder builder = new WellEvent.Builder();
          builder.event(sbdb.getSBEvent(rs.getInt("ev_id")));
          builder.sample(well.getSample(rs.getInt("samp_id")));
          builder.type(EventType.getType(rs.getString("ev_type")));
          String strg = rs.getString("disc_id");
          if (strg != null) {
            builder.discID(Discipline.getDisc(strg.charAt(0)));
          }
          builder.analyst(rs.getInt("analyst"));
          builder.qualifier(rs.getString("qualifier"));
          builder.comments(rs.getString("comments"));
          builder.source(rs.getString("source"));
          builder.company(rs.getString("company"));
          builder.confidence(Confidence.getConfidence(rs.getInt("confidence")));
          double f = rs.getDouble("depthplus");
          // getDouble returns 0 for SQL NULL, so wasNull tells a missing error bar apart from a
          // real zero and leaves the builder's default in place.
          if (!rs.wasNull()) {
            builder.errPlus(f);
          }
          f = rs.getDouble("depthminus");
          if (!rs.wasNull()) {
            builder.errMinus(f);
          }
          builder.audit(new Audit(rs));
          builder.status = SbugsStatus.STORED;
          try {
            insertEvent(builder.build(sbdb));
          } catch (RuntimeException e) {
            StackError.showStackError("Error loading well event: " + e.getMessage(), e);
          }
        }

        //And now we'll check for a depth/age curve
        sql = "SELECT std_id,colour,linewidth,comments,"
                + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("LOC")
                + " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();
        sql = sbdb.modQuery(sql);
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
          int stdID = rs.getInt("std_id");
          Color colour = ColourUtils.getDBColour(rs.getString("colour"));
          float lineWidth = rs.getFloat("linewidth");
          String comment = rs.getString("comments");
          loc = new LOC(sbdb, stdID, interpID, well.getWellID(), colour,
                  lineWidth, comment, new Audit(rs));
        }
      }
    }
  }

  public WellEvent addEvent(Well well, Sample sample, SBEvent event, EventType eventType,
          Discipline discID, String analyst, String comment, String qualifier,
          String source, String company, Confidence confidence,
          Double errPlus, Double errMinus)
          throws SBException, SQLException, InvalidFieldException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb,
              "add event", "well", true));
    }

    // The scan walks events in depth order and stops at the first event deeper than the new
    // sample. Duplicates are searched only at or above that depth, so the depth sort is what makes
    // the early exit valid.
    for (WellEvent we : getEventsByDepth()) {
      if (we.getSampID() == sample.getSampID()
              && we.getSbEvent().getEvID() == event.getEvID()
              && we.getTypeObj() == eventType) {
        throw new InvalidFieldException("Event '" + we + "' already exists");
      }
      // The break comes after the duplicate test, so the first deeper event is still compared
      // before the scan ends.
      if (we.getSample().getDepth() > sample.getDepth()) {
        break;
      }
    }
    WellEvent.Builder builder = new WellEvent.Builder().type(eventType).sample(sample).
            event(event).discID(discID).analyst(sbdb.getUserID(analyst));

    builder.comments(comment).qualifier(qualifier).source(source).company(company).
            confidence(confidence);
    if (errPlus != null) {
      builder.errPlus(errPlus);
    }
    if (errMinus != null) {
      builder.errMinus(errMinus);
    }
    WellEvent wellEvent = builder.build(sbdb, well.getWellID(), interpID);
    insertEvent(wellEvent);
    setChanged();
    return wellEvent;
  }

  public WellEvent updateEvent(WellEvent original, WellEvent.Builder builder, int wellID) throws
          InvalidFieldException, SQLException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
              "update event", "well", true));
    }

    for (WellEvent we : getEventsByDepth()) {
      // The event being edited is skipped so that it does not count as its own duplicate.
      if (we != original
              && we.getSampID() == builder.getSample().getSampID()
              && we.getSbEvent().getEvID() == builder.getSBEvent().getEvID()
              && we.getCharType() == builder.getType()) {
        throw new InvalidFieldException("This event already exists");
      }
      if (we.getSample().getDepth() > builder.getSample().getDepth()) {
        break;
      }
    }
    // OK, if we're good so far, delete the old one
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      // The old row is deleted in its own statement before the new event is built. If building or
      // the audit update then fails, the old row is already gone from the database while the list
      // still holds it.
      original.delete(wellID, interpID, stmt);
    }
    WellEvent newEvent = builder.build(sbdb, wellID, interpID);
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      newEvent.getAudit().sqlUpdate(sbdb, stmt, false);
    }

    synchronized (events) {
      events.remove(original);
      insertEvent(newEvent);
    }
    setChanged();
    return newEvent;
  }

  public void deleteEvents(Collection<WellEvent> toDelete, int wellID) throws SQLException, SBException {
    // When disconnected, the permission check, the database deletes and the audit trail are all
    // skipped, but the in-memory list is still pruned.
    if (sbdb.isConnected()) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        if (!sbdb.getWell(wellID).canWrite(sbdb, stmt)) {
          throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                  "delete events", "well", true));
        }
        for (WellEvent wellEvent : toDelete) {
          wellEvent.delete(wellID, interpID, stmt);
        }
      }
      sbdb.updateAuditTrail("WELLEVENT", "DELETE " + toDelete.size() + " from " + sbdb.getWell(wellID)
              + " (" + sbdb.getInterp(interpID) + ")");
    }
    synchronized (events) {
      events.removeAll(toDelete);
    }
    setChanged();
  }

  private void deleteEvents(int wellID) throws SQLException {
    String sql = "DELETE FROM " + sbdb.DBTableName("EVENTS")
            + " WHERE interp_id=" + interpID
            + " AND well_id=" + wellID;
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      stmt.executeUpdate(sbdb.modQuery(sql));
    }
    synchronized (events) {
      events.clear();
    }
    setChanged();
  }

  /**
   * Inserts new character event in the list in case-insensitive order of
   * sort entry.
   *
   * Throws on a duplicate event with positive sample and event IDs.
   *
   * @param event Event to be inserted.
   */
  final void insertEvent(WellEvent event) throws SBException {
    // A null event or an event without a sample is rejected before the list is touched, because
    // the sort entry and duplicate checks read both.
    if (event == null || event.getSample() == null) {
      throw new IllegalArgumentException("Attempt to insert null event or event with null sample"
              + ": " + event);
    }
    // The iterator is taken before the lock and used inside it, so a concurrent change to events
    // between here and the lock makes it fail fast. The outer while(true) never repeats; both
    // branches return on the first pass.
    Iterator it = events.iterator();
    int i = 0;
    while (true) {
      synchronized (events) {
        while (it.hasNext()) {
          WellEvent current = (WellEvent) it.next();
          if (event.getSampID() == current.getSampID()
                  && event.getEvent().getEvID() == current.getEvent().getEvID()
                  && event.getTypeObj() == current.getTypeObj()) {
            // A matching sample, event and type is rejected only when both IDs are positive.
            // Events with a zero or negative sample or event ID may be inserted more than once.
            if (event.getSampID() > 0 && event.getEvent().getEvID() > 0) {
              throw new SBException("Attempt to insert duplicate event: " + event);
            }
          }
          // Insertion keeps events sorted by sort entry, ignoring case. A new event goes before
          // the first entry that sorts after it, so equal entries keep their arrival order.
          if (event.getSortEntry().compareToIgnoreCase(current.getSortEntry()) < 0) {
            events.add(i, event);
            setChanged();
            return;
          }
          ++i;
        }
        events.add(event);
        setChanged();
        return;
      }
    }
  }

  private void copyToWorkspace(WellEvent dbEvent, SBdb db, Well wsWell) throws SQLException, SBException {
    // This only runs against a disconnected workspace. Users, events and audit fields are copied
    // from db into sbdb before the copied event is inserted.
    if (sbdb.isConnected()) {
      throw new IllegalStateException("Attempt to copy WellEvent to workspace when connected");
    }
    WellEvent.Builder builder = WellEvent.Builder.copyOf(dbEvent);
    Audit audit = new Audit(dbEvent.getAudit());
    audit.fillWorkspace(db, sbdb);
    builder.audit(audit);
    builder.sample(wsWell.getSample(dbEvent.getSample().getSampID()));
    builder.event(sbdb.fillEvent(db, dbEvent.getEvent()));
    int analyst = dbEvent.getAnalyst();
    // Analyst IDs of zero or less are treated as unset, so no user is copied and the builder's
    // default analyst is kept.
    if (analyst > 0) {
      sbdb.fillUser(db, analyst);
      builder.analyst(analyst);
    }
    WellEvent event = builder.build(sbdb);
    event.status = SbugsStatus.STORED;
    insertEvent(event);
  }

  public List<Fault> getFaults() {
    return faultList.getItems();
  }

  public List<WellEvent> getEvents() {
    return events;
  }

  public List<WellEvent> getEventsByDepth() {
    getEvents();
    // This sorts the shared list in place, so every holder of getEvents() sees the depth order
    // afterwards, not the sort-entry order that insertEvent keeps. Later inserts by sort entry can
    // then land in an unexpected position.
    Collections.sort(events, new WellEventCompareDepth(true));
    return events;
  }

  /**
   * Deletes the depth/age curve object
   *
   * @param wellID
   * @throws java.sql.SQLException
   * @throws util.SBException
   */
  public void deleteLOC(int wellID) throws SQLException, SBException {
    if (loc != null && sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                "delete depth/age curve", "well", true));
      }
      loc.delete(wellID, interpID);
      setChanged();
    }
    // The in-memory curve is cleared even when disconnected or when there was none. Nothing in the
    // database is deleted in that case.
    loc = null;
  }

  public LOC getLOC() {
    return loc;
  }

  public SbugsCompoundEdit deleteLOCNode(LOCNode node, int wellID) throws SQLException,
          InvalidFieldException, SBException {
    // A missing curve or a lost connection returns null rather than throwing, so callers must
    // handle null.
    if (loc != null && sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                "delete depth/age node", "well", true));
      }

      SbugsCompoundEdit edit = loc.deleteNode(wellID, interpID, node);
      setChanged();
      return edit;
    }
    return null;
  }

  public LOC.LOCNodeEdit addLOCNode(int bnd, double depth, double csu, int wellID)
          throws SQLException, InvalidFieldException, SBException {
    if (loc != null && sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
                "add depth/age node", "well", true));
      }

      LOC.LOCNodeEdit edit = loc.addNode(bnd, depth, csu, wellID, interpID);
      setChanged();
      return edit;
    }
    return null;
  }

  /**
   * Loads existing LOC for current well's interpretation, if any
   *
   * @param wellID
   * @throws java.sql.SQLException
   * @throws util.SBException
   */
  public void loadLOC(int wellID) throws SQLException, SBException {
    // A curve that is already in memory is kept as it is. Use refreshEvents to pick up newer
    // database versions.
    if (loc != null) {
      return;
    }

    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      String sql = "SELECT std_id,colour,linewidth,comments,"
              + Audit.sqlFieldString()
              + " FROM " + sbdb.DBTableName("LOC")
              + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
      sql = sbdb.modQuery(sql);
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        int stdID = rs.getInt("std_id");
        Color colour = ColourUtils.getDBColour(rs.getString("colour"));
        float lineWidth = rs.getFloat("linewidth");
        String comment = rs.getString("comments");
        loc = new LOC(sbdb, stdID, interpID, wellID, colour, lineWidth,
                comment, new Audit(rs));
      }
    }
  }

  /**
   * Adds/creates depth/age curve (derived from composite standard data)
   *
   * @param well
   * @param cmpStd
   * @param csu1 Zero-datum CSU position (biostrat standard)
   * @param depth1 Depth corresponding to zero datum position in well
   * @param csu2 Second (younger) CSU position
   * @param depth2 Depth corresponding to second (younger) CSU position in well
   * @throws util.SBException
   * @throws java.sql.SQLException
   */
  public void addLOC(Well well, CompositeStandard cmpStd, double csu1, double depth1,
          double csu2, double depth2) throws SBException, SQLException {
    addLOC(well, cmpStd, csu1, depth1, csu2, depth2, true);

  }

  /**
   * Adds/creates depth/age curve (derived from composite standard data)
   *
   * @param well The well for which we're adding a depth/age curve
   * @param cmpStd The composite standard from which we're deriving the points
   * @param csu1 CSU at first (older) point
   * @param depth1 Depth at first (older) point
   * @param csu2 CSU at second (younger) point
   * @param depth2 Depth at second (younger) point
   * @param copySampleNodes whether to copy nodes from existing sample CSUs
   * @throws SBException
   * @throws java.sql.SQLException
   */
  public void addLOC(Well well, CompositeStandard cmpStd, double csu1, double depth1,
          double csu2, double depth2, boolean copySampleNodes) throws SBException, SQLException {
    if (loc != null) {
      throw new IllegalArgumentException("Attempt to create new depth/age curve"
              + " for well interpretation when it already exists");
    }
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb,
              "add depth/age curve", "well", true));
    }

    loc = new LOC(sbdb, cmpStd, well.getWellID(), interpID, depth1, depth2, csu1, csu2);
    if (copySampleNodes) {
      boolean first = true;
      for (Sample sample : well.getSamples()) {
        // Samples with an age of 0.0029 or less in magnitude are skipped, except the first sample
        // that has any age. For example, ages 0.0, 0.001 and 0.5 give nodes for 0.0 and 0.5 only.
        if (sample.getAge(interpID) != null
                && (Math.abs(sample.getAge(interpID)) > 0.0029f
                || first)) {
          try {
            loc.addNode(sample.getDepth(), sample.getAge(interpID),
                    3, well.getWellID(), interpID, true);
            // first is cleared only after a node is actually added, so if the first node is a
            // duplicate, the next near-zero age can still be used.
            first = false;
          } catch (DuplicateNodeException e) {
            System.out.println("Warning: " + e.getMessage());
          }
        }
      }
    }
    setChanged();
    notifyObservers(loc);
  }

  /**
   * @return An object representing the curve generated from the intervals in
   * the current interpretation if there are any; otherwise an empty optional
   * object.
   */
  public Optional<DepthAgeCurve> getGeneratedDepthAgeCurve() {
    List<IGDIntervalZone> intervals;
    try {
      // Only the first interpretation scheme is used here. Load failures of any kind come back as
      // an empty optional, with a logged warning rather than a thrown error.
      intervals = getIGDList(3, 0, 1,
              IGDIntervalZone.getNHier(3, true));
      if (intervals.isEmpty()) {
        return Optional.empty();
      }
    } catch (SQLException | SBException | RuntimeException e) {
      Logger.getLogger(WellInterp.class.getName()).warning("Could not load intervals: " + e.getMessage());
      return Optional.empty();
    }
    // convert IGD intervals into stratigraphic intervals
    List<StratigraphicInterval> domainIntervals
            = new ArrayList<>();
    for (IGDIntervalZone zone : intervals) {
      domainIntervals.add(zone.getDomainInterval(0, interpID));
    }
    DepthAgeGenerator generator = new DepthAgeGenerator(sbdb);
    generator.setIntervals(domainIntervals);
    return generator.deriveCurve();

  }

  /**
   * Creates LOC from intervals of selected scheme OR from biostrat std
   *
   * @param scheme usually an interpretation scheme
   * @param well
   * @param cmpStd
   * @throws java.sql.SQLException
   * @throws util.SBException
   */
  public void deriveLOC(IGDScheme scheme, Well well, CompositeStandard cmpStd)
          throws SQLException, SBException {
    if (scheme == null && cmpStd == null) {
      throw new IllegalArgumentException("No Interpretation Scheme or Composite"
              + " Standard selected");
    }
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb,
              "derive depth/age curve", "well", true));
    }
    if (loc != null) {
      throw new IllegalArgumentException("Attempt to create new depth/age curve"
              + " for well interpretation when it already exists");
    }
    // The curve is stored before any nodes are added, so a failure during derivation leaves an
    // empty stored curve and a non-null loc. Any later derive or add then throws because the curve
    // already exists.
    loc = new LOC(sbdb, cmpStd != null ? cmpStd.getStdID() : 0, interpID, well.getWellID(),
            Color.BLACK, 1.f);
    loc.store(well.getWellID(), interpID);

    if (scheme != null) {
      // If we get here, we're deriving it from an interp scheme...
      if (scheme.getIGDType() == 10) {
        deriveLOCfromSQpicks(scheme, well);
      } else {
        deriveLOCfromIntervals(scheme, well);
      }
    } else {
      // no scheme, so we're dealing with a composite standard
      deriveLOCfromCompositeStandard(cmpStd, well);
    }
    loc.setUncf(well.getWellID(), interpID);
    setChanged();
    notifyObservers(loc);
  }

  private void deriveLOCfromIntervals(IGDScheme scheme, Well well)
          throws SQLException, SBException {
    List<IGDIntervalZone> list = getIGDList(scheme.getIGDType(), scheme.getSchID(), 1,
            IGDIntervalZone.getNHier(scheme.getIGDType(), true));
    // The start values of -1 mean the first zone always passes the gap test, as long as its depth
    // is positive.
    double lastDepth = -1., lastCsu = -1.;
    int lastHier = -1;

    class DepthAge {
      double depth, age;

      DepthAge(double d1, double d2) {
        depth = d1;
        age = d2;
      }
    }
    List<DepthAge> nodeList = new LinkedList<>();
    for (IGDIntervalZone zone : list) {
      // Zones are filtered by scheme.getID(), while the list above is fetched by getSchID(), so
      // both IDs must refer to the same scheme.
      if (zone.getSchID() != scheme.getID()) {
        continue;
      }
      IGDUnitBase uppUnit = scheme.findUnitBase(zone.getUppZone());
      IGDUnitBase lowUnit = scheme.findUnitBase(zone.getLowZone());
      if (uppUnit == null) {
        continue;
      }
      if (lowUnit == null) // I think this will never happen...
      {
        lowUnit = uppUnit;
      }
      // Units with no ages, or whose upper and lower ages are equal, give no nodes. A
      // zero-thickness age span cannot place a slope.
      if (!uppUnit.hasAges() || !(Math.abs(uppUnit.getUage() - uppUnit.getLage()) > 0.)) {
        continue;
      }
      double lowDepth = zone.getTopSample().getDepth();
      // The upper age falls below the previous base age at the same hierarchy level, so the ages
      // overlap. The previous base node is dropped so the curve does not go back in age.
      if (uppUnit.getUage() < lastCsu && lowUnit.getLage() >= lastCsu
              && uppUnit.getHier() == lastHier) {
        // inverted csu
        nodeList.remove(nodeList.size() - 1);
      } else if (lowDepth > lastDepth
              || Math.abs(lastCsu - uppUnit.getUage()) > 0.001) {
        // only add a top node where there's a gap in this well
        nodeList.add(new DepthAge(lowDepth, uppUnit.getUage()));
      }
      lastDepth = zone.getBaseSample().getDepth();
      lastCsu = lowUnit.getLage();
      lastHier = uppUnit.getHier();

      nodeList.add(new DepthAge(lastDepth, lastCsu));
    }
    // now copy nodes from nodeList...
    for (DepthAge d : nodeList) {
      try {
        loc.addNode(d.depth, d.age, 3, well.getWellID(), interpID, false);
      } catch (DuplicateNodeException ex) {
        System.out.println("Warning: " + ex.getMessage());
      }
    }
  }

  private void deriveLOCfromSQpicks(IGDScheme scheme, Well well) throws SQLException {
    List<SQPick> list = getSQPicks(scheme.getSchID());
    double lastDepth = -1., lastCsu = -1.;
    for (SQPick pick : list) {
      if (!pick.isObserved()) {
        continue;
      }
      double depth = pick.getSample().getDepth();
      // Picks at the same depth as the last one and within 0.001 in age of it are skipped. The
      // last values are still updated, so a run of such picks collapses into one node.
      if (depth > lastDepth || Math.abs(lastCsu - pick.getSurface().getAge()) > 0.001) {
        try {
          loc.addNode(depth, pick.getSurface().getAge(),
                  3, well.getWellID(), interpID, false);
        } catch (DuplicateNodeException ex) {
          System.out.println("Warning: " + ex.getMessage());
        }
      }
      lastDepth = depth;
      lastCsu = pick.getSurface().getAge();
    }
  }

}
