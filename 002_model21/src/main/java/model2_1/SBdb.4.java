package model2_1;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.exception.SqlCache;

/**
 * Oversees the database, creating and interfacing various lower level objects.
 */
@SuppressWarnings({"SuspiciousNameCombination", "UnusedDeclaration"})
public class SBdb extends SBObservable implements Observer
{
  DBType dbType;

  Userdef user = null;

  private boolean needsPassword = true;
  private boolean hasTVDplan = true;
  private boolean hasEventErrRange = false;
  boolean hasWellsMaster = false;
  boolean hasCoresMaster = false;
  boolean hasCasingMaster = false;
  boolean hasSmarkMaster = false;
  private boolean hasChartBlockWellID = false;

  private boolean useSampleTops = false;
  private Boolean sampleTopsIsGlobal = null;

  private boolean auditTrail = true;  // Default value restored from database
  boolean allowMultipleEnvSchemes = false; // Default value restored from database
  boolean allowCountryCase = false; // Default value restored from database

  // Actual instantiated data modules.
  private final TaxaMap taxa;
  private final EventDictionary events;
  private final WellManager wells;
  private HashMap<String,LogDef> logDef; // Access by curve name abbreviation

  private TreeMap<Integer, Userdef> users = null; // Access by ID.


  /*------------------------------------------------------------*/
  /**
   * Update the properties of a single curve.
   *
   * @param logDefEntry database object
   * @param abr new abbreviation
   * @param title new title
   * @param units new units
   * @param minval new minimum
   * @param maxval new maximum
   * @param asLog display as logarithmic
   * @param backColour new background color
   * @param lineColour new line color
   * @param penStyle new pen style
   * @param traceStyle new trace style
   * @param penWidth new pen width
   * @param wrapTrace should wrap
   * @param symbol new symbol
   * @throws SQLException as needed
   */
  public void updateLogDef(LogDef logDefEntry, String abr, String title, String units,
                           float minval, float maxval, boolean asLog, Color backColour,
                           Color lineColour, int penStyle, int traceStyle, float penWidth,
                           boolean wrapTrace, int symbol)
      throws SQLException, SBException, SBPermissionException {

    // Changing the abbreviation means a new LogDef keyed by the new abbreviation; the old entry is
    // retired rather than renamed, because the logDef map is keyed by abbreviation.
    if (!logDefEntry.getAbr().equals(abr)) {
      // If abr has changed, need to create new item and, if database connected, update all occurrences
      LogDef replacement = new LogDef(this, abr, title, units, minval, maxval,
          asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
      // The replacement must be stored before curve references are moved to its abbreviation, so
      // that the renamed curves point at an existing definition.
      replacement.store();

      // These must be done in the order listed!
      replacement.updateCurveAbr(logDefEntry.getAbr());
      // The map entry under the old abbreviation is removed before the old object is deleted. The
      // map then never holds a deleted definition, even if delete() throws.
      logDef.remove(logDefEntry.getAbr());
      logDefEntry.delete();
      logDef.put(abr, replacement);
    }
    else {
      // With an unchanged abbreviation, the existing entry is updated in place and its map key
      // stays valid.
      logDefEntry.update(this, title, units, minval, maxval,
          asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
    }
  }

  /*------------------------------------------------------------*/
  /*--Database type definitions------------------------------------*/
  /*------------------------------------------------------------*/

  /**
   * The database type, with its registry type value and display name.
   */
  public enum DBType {
    /**
     * The first number is the registry type value and does not follow declaration order. For
     * example, ORACLE is 2 while ACCESS is 6, so use getRegType() rather than ordinal().
     */
    ORACLE(2, "Oracle"),
    ACCESS(6, "Access"),
    MSSQLSERVER(3, "SQL Server"),
    MYSQL(4, "My SQL"),
    SQLITE(5, "SQLite"),
    H2(7, "H2"),
    POSTGRESQL(8, "PostgreSQL");

    private int regType;
    private String name;

    DBType(int regType, String name) {
      this.regType = regType;
      this.name = name;
    }

    /**
     * @return the registry type value
     */
    public int getRegType() {
      return regType;
    }

    /**
     * @return the database name
     */
    public String getName() {
      return name;
    }
  }

  /**
   * Removes reference of image set in taxon list.
   *
   * @param imageSetID the ID of the image set
   */
  void removeImageSetTxRefs(int imageSetID) {
    // This touches only taxa held in memory; it changes no database rows.
    for (Taxon taxon : taxa.getTaxa())
      taxon.removeImageType(imageSetID);
  }

  /* -------------------------------------------------------------*/
  /*-Straight database connection code-------------------------*/
  /* -------------------------------------------------------------*/
  /**
   * Is this database using interpretation specific sample tops.
   *
   * @param b Should sample tops be used.
   * @param setGlobally should change be made globally (irrespective of value in
   *               lastvals)
   * @throws SQLException as needed
   */
  public final void setSampleTops(boolean b, boolean setGlobally) throws SQLException {
    // The in-memory flag changes even when disconnected. The scope (sampleTopsIsGlobal) is
    // recorded only once a connection exists.
    useSampleTops = b;
    if (isConnected()) {
      if (setGlobally) {
        // A global setting goes to the database preferences. The per-user lastval is deleted so
        // that it cannot shadow the global value in getSampleTops().
        putDatabasePref("sampletops", useSampleTops);
        sampleTopsIsGlobal = true;
        Lastval.delete(this, "sampletops");
      }
      else {
        // A local setting is stored as 1 or 0 in lastvals, which getSampleTops() reads before any
        // global preference.
        Lastval.putInt(this, "sampletops", useSampleTops ? 1 : 0);
        sampleTopsIsGlobal = false;
      }
    }
  }

  /**
   * Return the scope of sample top usage.
   *
   * @return null if not set yet, true if set globally (on preference table),
   * otherwise set locally (in lastvals)
   */
  public Boolean getSampleTopsScope() {
    return sampleTopsIsGlobal;
  }

  /**
   * Return whether sample tops are used.
   *
   * @return true if sampletops used
   * @throws SQLException as needed
   */
  public boolean getSampleTops() throws SQLException {
    // No default at present
    String value = Lastval.getString(this, "sampletops");
    // An empty lastval means no local override, so the database-wide preference applies. A
    // non-empty value takes precedence over the global one.
    if (value.isEmpty()) { // empty string in lastvals
      // Get value stored against database
      Boolean which = getDatabasePrefBool("sampletops");
      // With no value at either level, useSampleTops keeps whatever it last held, and only the
      // scope is reported as unset (null).
      if (which == null) { // Not yet set locally or globally.
        sampleTopsIsGlobal = null;
      }
      else {
        useSampleTops = which;
        sampleTopsIsGlobal = true;
      }
    }
    else {  // In lastvals
      sampleTopsIsGlobal = false;
      // The stored text must be an integer, as written by setSampleTops. Any value other than 1
      // reads as false, and non-numeric text throws NumberFormatException.
      useSampleTops = Integer.valueOf(value) == 1;
    }
    return useSampleTops;
  }

  /**
   * Sets the audit state and updates the audit trail.
   *
   * @param b absolute state of audit trail
   * @throws SQLException in case of a database error
   * @throws SBPermissionException in case user not authorised
   */
  public final void setAuditTrail(boolean b) throws SQLException, SBPermissionException {
    // Only users with privilege bit 0x40 may change the audit setting. restrictedToDiscID treats
    // the same bit as never restricted.
    if ((getUser().getPriv() & 0x40) <= 0)
      throw new SBPermissionException("You must be a super user to change this setting.");

    // An unchanged value is a no-op, so no audit entry is written for it.
    if (b != auditTrail) {
      auditTrail = b;
      if (isConnected()) {
        putDatabasePref("audittrail", auditTrail);
        // The switch itself is recorded after the preference is stored. When turning auditing off,
        // whether this entry is still written depends on updateAuditTrail.
        updateAuditTrail("AUDITTRAIL", "Switch audit recording " + (auditTrail ? "on" : "off"));
      }
    }
  }

  /**
   * Return the state of the audit trail.
   *
   * @return true if set
   */
  public boolean getAuditTrail() {
    return auditTrail;
  }

  /**
   * Determines whether the audit trail for this database is enabled
   */
  private void queryAuditTrail() throws SQLException {
    Boolean which = getDatabasePrefBool("audittrail");
    // A missing preference leaves the default of true in place.
    if (which != null) auditTrail = which;
  }

  /**
   * Retrieve event prefixes from database.
   *
   * @throws SQLException as needed
   */
  private void setEventPrefixes() throws SQLException {

    Boolean singlePrefix = getDatabasePrefBool("EVENTPRSGL");
    // A missing single-prefix preference defaults to true. The prefix strings are passed through
    // as read, with no default.
    if (singlePrefix == null) singlePrefix = true;
    String wTop = getDatabasePref("EVENTPRXWT");
    String wBase = getDatabasePref("EVENTPRXWB");
    // The first argument selects the prefix set: true for the EVENTPRXWT/WB pair, false for the
    // EVENTPRXCT/CB pair.
    SBEvent.EventType.setPrefix(true, wTop, wBase, singlePrefix);
    String sTop = getDatabasePref("EVENTPRXCT");
    String sBase = getDatabasePref("EVENTPRXCB");
    SBEvent.EventType.setPrefix(false, sTop, sBase, singlePrefix);
  }

  /**
   * Is this database using potentially multiple environmental schemes
   * per well interpretation.
   *
   * @param b Allow use.
   * @throws SQLException as needed
   */
  public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
    allowMultipleEnvSchemes = b;
    if (isConnected()) {
      putDatabasePref("multenvsch", allowMultipleEnvSchemes);
    }
  }

  /**
   * Return whether multiple environmental schemes are allowed.
   *
   * @return true if multiple environmental schemes allowed per well interp.
   * @throws SQLException as needed
   */
  public boolean getAllowMultipleEnvSchemes() throws SQLException {
    // No default at present
    Boolean which = getDatabasePrefBool("multenvsch");
    // A missing preference keeps the current field value, so a value set while disconnected
    // survives the read.
    if (which != null)
      allowMultipleEnvSchemes = which;
    return allowMultipleEnvSchemes;
  }

  /**
   * Is this database using case sensitive countries?  A legacy setting
   * could have wells which used countries with different case.
   *
   * @param b Allow use.
   * @throws SQLException as needed
   */
  public final void setAllowCountryCase(boolean b) throws SQLException {
    allowCountryCase = b;
    if (isConnected()) {
      putDatabasePref("countrycse", allowCountryCase);
    }
  }

  /**
   * Return whether case of country should be preserved.
   *
   * @return true if country case should be preserved.
   * @throws SQLException as needed
   */
  public boolean getAllowCountryCase() throws SQLException {
    // No default at present
    Boolean which = getDatabasePrefBool("countrycse");
    // As with multiple schemes, a missing preference keeps the current field value.
    if (which != null)
      allowCountryCase = which;
    return allowCountryCase;
  }

  /* -------------------------------------------------------------*/
  /*-Data copying code-----------------------------------------*/
  /* -------------------------------------------------------------*/
  /**
   * The character column type of the local database.
   *
   * @return varchar2, text or varchar
   */
  public String getDBCharType() {
    // Other types, including SQLite, H2, PostgreSQL and Access, get "text".
    if (dbType == SBdb.DBType.ORACLE) {
      return "varchar2";
    }
    else if (dbType == DBType.MYSQL || dbType == DBType.MSSQLSERVER) {
      return "varchar";
    }
    // Other database types
    return "text";
  }

  /**
   * @param setTops if true, null the top depths, moving them to the base where
   *                the base is null.  Otherwise, the reverse.
   * @return total number of rows modified
   * @throws SQLException as needed
   */
  public int setNullSampleDepths(boolean setTops) throws SQLException {
    int nRows;

    try (Statement stmt = getDatabase().createStatement()) {
      String sql = "UPDATE " + DBTableName("samples") + " SET ";
      // The first update handles rows where top and base are equal, nulling only one side so the
      // depth is kept once.
      if (setTops) {
        sql += " top_depth=NULL ";
      }
      else {
        sql += " base_depth=NULL ";
      }
      // Rows where either depth is already NULL fail this equality in SQL, so they are left for
      // the second update.
      sql += " WHERE top_depth=base_depth";
      nRows = stmt.executeUpdate(modQuery(sql));
      System.out.println("First tranche nrows: " + nRows);

      sql = "UPDATE " + DBTableName("samples") + " SET ";
      if (setTops) {
        // Here the single remaining depth is moved to the base, leaving tops NULL, so that every
        // one-sided sample ends up the same way.
        sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL AND top_depth is not NULL";
      }
      else {
        sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL AND base_depth is not NULL ";
      }
      // The returned count is the sum of both updates. A row changed by the first update can match
      // the second and then counts twice. For example, a row with top = base = 5 and setTops true
      // first becomes top NULL, base 5, and is counted once; the second update then matches it and
      // counts it again.
      nRows += stmt.executeUpdate(modQuery(sql));
    }

    return nRows;
  }

  /* -------------------------------------------------------------*/
  /*-Data handling code----------------------------------------*/
  /* -------------------------------------------------------------*/
  /**
   * Here all records from the events table pointing to "donorEvent" are
   * changed to point to "targetEvent" instead. Then "donorEvent" is deleted.
   * The process includes reconciliation of multiple occurrences if applicable.
   *
   * @param donorEvent the dropped event whose data are to be merged and
   *                   deleted
   * @param targetEvent the event pointed to by the drop
   * @throws SQLException as needed
   */
  public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent) throws SQLException, SBException, SBPermissionException {
    // The write check happens before any statement runs, so a denied merge changes nothing.
    if (!SBRestrictable.canWrite(this))
      throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

    // First, delete existing duplicates
    try (Statement stmt = getDatabase().createStatement(); Statement auditStmt = getDatabase().createStatement()) {

      // A TreeSet removes identical DELETE statements. Each statement is then run once, and each
      // must affect at least one row.
      TreeSet<String> deleteSql = new TreeSet<>();
      // This self-join finds donor rows whose well, interpretation, sample and type already hold
      // the target event. Re-pointing those rows would create duplicates, so they are deleted
      // instead.
      String sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type"
          + " FROM " + DBTableName("events") + " e1, " + DBTableName("events") + " e2 "
          + " WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id"
          + " AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND "
          + " e1.ev_id=" + donorEvent.getEvID()
          + " AND e2.ev_id=" + targetEvent.getEvID();
      // Find donor records that duplicate an existing target record
      ResultSet rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        int wellID = rs.getInt("well_id");
        int interpID = rs.getInt("interp_id");
        int sampID = rs.getInt("samp_id");
        char evType = SB.getDBChar(rs, "ev_type");
        // Remove duplicate from in memory wells
        wellLoop:
        for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
          Well well = wit.next();
          if (well.getWellID() == wellID) {
            for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
              WellInterp wellInterp = iit.next();
              if (wellInterp.getHeader().getInterpID() == interpID) {
                for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext();) {
                  WellEvent wellEvent = eit.next();
                  if (wellEvent.getSampID() == sampID
                      && wellEvent.getEvent().getEvID() == donorEvent.getEvID()
                      && wellEvent.getCharType() == evType) {
                    System.out.println("Removing event from well: " + well + ", sample: " + well.getSample(sampID));
                    eit.remove();
                    // At most one matching in-memory event is removed per database row, and the
                    // search stops there.
                    break wellLoop;
                  }
                }
              }
            }
          }
        }
        deleteSql.add("DELETE FROM " + DBTableName("events")
            + " WHERE well_id=" + wellID
            + " AND interp_id=" + interpID
            + " AND samp_id=" + sampID
            + " AND ev_type=" + SB.DBChar(evType)
            + " AND ev_id=" + donorEvent.getEvID());
      }
      int nRows;
      // A DELETE that removes nothing means memory and database disagree. The merge then stops
      // with an exception, before any UPDATE runs.
      while (!deleteSql.isEmpty()) {
        nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
        if (nRows == 0) {
          throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
        }
      }
      // Now, all of the event records pointing to the donor can be changed to point to the target
      // First get the audit string
      Audit audit = new Audit();
      // The remaining donor rows are re-pointed in one statement, which also stamps the audit
      // columns.
      sql = "UPDATE " + DBTableName("events") + " SET ev_id=" + targetEvent.getEvID() + "," + audit.sqlUpdate(this, auditStmt, true)
          + " WHERE ev_id=" + donorEvent.getEvID();
      stmt.executeUpdate(modQuery(sql));

      // Now update in memory values
      for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
        Well well = wit.next();
        // The interp data may not be loaded; if not load them
        well.loadInterps();
        // Likely only one interp, but there could be multiple. Just do them all
        for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext(); ) {
          WellInterp wellInterp = iit.next();
          for (Iterator<WellEvent> eit = wellInterp.getEvents().iterator(); eit.hasNext(); ) {
            WellEvent wellEvent = eit.next();
            if (wellEvent.getEvent().getEvID() == donorEvent.getEvID()) {
              wellEvent.setEvent(targetEvent);
            }
          }
        }
      }

      // Composite standards
      // First remove duplicates
      sql = "SELECT e1.std_id,e1.ev_type"
          + " FROM " + DBTableName("cmpstdev") + " e1, " + DBTableName("cmpstdev") + " e2 "
          + " WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND "
          + " e1.ev_id=" + donorEvent.getEvID()
          + " AND e2.ev_id=" + targetEvent.getEvID();
      rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        int stdID = rs.getInt("std_id");
        char evType = SB.getDBChar(rs, "ev_type");
        // Remove from memory
        for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext(); ) {
          CompositeStandard std = csit.next();
          if (std.getStdID() == stdID) {
            // Events are loaded before the search, so that not-yet-loaded standards are also
            // cleaned.
            std.loadEvents();
            for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext(); ) {
              CompositeStandardEvent event = cit.next();
              if (event.getEvID() == donorEvent.getEvID() && event.getEvType() == evType) {
                cit.remove();
              }
            }
          }
        }
        // Remove from database
        deleteSql.add("DELETE FROM " + DBTableName("cmpstdev")
            + " WHERE std_id=" + stdID
            + " AND ev_type=" + SB.DBChar(evType)
            + " AND ev_id=" + donorEvent.getEvID());
      }
      while (!deleteSql.isEmpty()) {
        nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
        if (nRows == 0) {
          throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
        }
      }
      // And now convert records in database
      sql = "UPDATE " + DBTableName("cmpstdev") + " SET ev_id=" + targetEvent.getEvID()
          + "," + audit.sqlUpdate(this, auditStmt, true)
          + " WHERE ev_id=" + donorEvent.getEvID();
      stmt.executeUpdate(modQuery(sql));
      // Update in memory
      for (Iterator<CompositeStandard> csit = getCompositeStandards().iterator(); csit.hasNext();) {
        CompositeStandard std = csit.next();
        std.loadEvents();
        for (Iterator<CompositeStandardEvent> cit = std.getEvents().iterator(); cit.hasNext();) {
          CompositeStandardEvent event = cit.next();
          if (event.getEvID() == donorEvent.getEvID()) {
            event.setSBEvent(targetEvent);
          }
        }
      }

      // Chartline records
      // First remove duplicates
      deleteSql.clear();
      sql = "SELECT e1.corrsch_id,e1.ev_type"
          + " FROM " + DBTableName("chtln_ev") + " e1, " + DBTableName("chtln_ev") + " e2 "
          + " WHERE e1.corrsch_id=e2.corrsch_id AND e1.ev_type=e2.ev_type AND "
          + " e1.ev_id=" + donorEvent.getEvID()
          + " AND e2.ev_id=" + targetEvent.getEvID();
      rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        int stdID = rs.getInt("corrsch_id");
        // In this table ev_type is read as a string, unlike the char used for the other two
        // tables.
        String evType = SB.getDBString(rs, "ev_type");
        deleteSql.add("DELETE FROM " + DBTableName("chtln_ev")
            + " WHERE corrsch_id=" + stdID
            + " AND ev_type=" + SB.DBString(evType)
            + " AND ev_id=" + donorEvent.getEvID());
      }
      while (!deleteSql.isEmpty()) {
        nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
        if (nRows == 0) {
          throw new SBException("Error: no rows deleted in statement: " + SqlCache.getSql());
        }
      }
      // And now convert records
      sql = "UPDATE " + DBTableName("chtln_ev") + " SET ev_id=" + targetEvent.getEvID()
          + " WHERE ev_id=" + donorEvent.getEvID();
      stmt.executeUpdate(modQuery(sql));

      // Remove from in memory maps held against sbdb
      events.deleteEvent(donorEvent.getEvID());

      // Finally, do audit trail
      updateAuditTrail("SBEVENT", "MERGE " + donorEvent + " [" + donorEvent.getEvID() + "] with " + targetEvent + " [" + targetEvent.getEvID() + "]");
      // Observers are flagged but not notified here. Callers must call notifyObservers themselves.
      setChanged();
    }
  }

  /**
   * @return true if the database type supports the soundex function
   */
  public boolean hasSoundex() {
    // Only these types are reported as offering SOUNDEX. All others return false.
    switch (dbType) {
      case ORACLE:
      case MSSQLSERVER:
      case MYSQL:
      case H2:
        return true;
      default:
        return false;
    }
  }

  /**
   * @return all taxa
   */
  public Collection<Taxon> getTaxa() {
    return taxa.getTaxa();
  }

  /**
   * @return all events
   */
  public Collection<SBEvent> getEvents() {
    return events.getEvents();
  }

  /**
   * @return true if any taxa are held
   */
  public boolean hasTaxa() {
    // A null taxa map counts as having no taxa, but the other taxa accessors here do not check for
    // null.
    return taxa != null && taxa.getSize() > 0;
  }

  public boolean hasTaxon(Taxon taxon) {
    return taxa.hasTaxon(taxon);
  }

  public boolean hasGenus(Genus genus) {
    return taxa.hasGenus(genus);
  }

  /**
   * @param genID the genus ID
   * @return the taxa of the genus
   * @throws SQLException as needed
   */
  public Set<Taxon> getTaxa(int genID) throws SQLException {
    return taxa.getTaxa(genID);
  }

  /**
   * @param genID the genus ID
   * @return the number of taxa of the genus
   */
  public int getNTaxa(int genID) {
    return taxa.getNTaxa(genID);
  }

  /**
   * Match all taxa against another database. This database must be
   * disconnected and the other one connected.
   *
   * @param db the connected database
   * @param ignoreUnknownCategories ignore unknown categories
   * @throws SQLException as needed
   */
  public void matchAllTaxa(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
    // The direction matters: this object must be the disconnected copy and the argument the live
    // one. Any other combination throws.
    if (!isConnected() && db.isConnected()) {
      taxa.matchTaxa(db, ignoreUnknownCategories);
      return;
    }
    throw new IllegalStateException("Illegal connection status in match all taxa");
  }

  /**
   * Match all independent genera against another database. This database
   * must be disconnected and the other one connected.
   *
   * @param db the connected database
   * @param ignoreUnknownCategories ignore unknown categories
   * @throws SQLException as needed
   */
  public void matchAllGeneraIndependent(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
    if (!isConnected() && db.isConnected()) {
      taxa.matchGenera(db, getIndependentGenera(), ignoreUnknownCategories);
      return;
    }
    throw new IllegalStateException("Illegal connection status in match all genera");
  }

  /*------------------------------------------------------------*/
  /**
   * Satisfies Observer.  Passes taxa and event notifications on to the
   * observers of this object.
   *
   * @param o -
   * @param arg -
   */
  @Override
  public void update(Observable o, Object arg) {

    if (o == taxa) {
      setChanged();
      // Taxa notifications without an argument are forwarded with Taxon.class, so observers can
      // still tell the source.
      notifyObservers(arg != null ? arg : Taxon.class);
    }
    else if (o == events) {
      setChanged();
      // Only SBEvent arguments are passed through. Anything else is replaced by SBEvent.class.
      if (arg != null && arg instanceof SBEvent) {
        notifyObservers(arg);
      }
      else {
        notifyObservers(SBEvent.class);
      }
    }
  }

  /* -------------------------------------------------------------*/
  /*-Shared support methods for subsidiary objects---------------*/
  /* -------------------------------------------------------------*/

  /**
   * The reference to SBdb classes rather than primitive local hooks raises
   * questions about privileges in sub-object.  This approach centralizes
   * privileges differently.
   *
   * @param discID the discipline ID in question
   * @return true in case the current user's privileges prevent him to access
   * databases of discipline discID
   */
  public boolean restrictedToDiscID(char discID) {
    int priv = getUser().getPriv();
    // Super users are never restricted
    if ((priv & 0x40) > 0) {
      return false;
    }
    else {
      // Users restricted to their own discipline
      if ((priv & 4) > 0) {
        // The discipline is compared by its character code, so a user without a discipline would
        // throw here.
        return discID != getUser().getDiscipline().getChar();
      }
      else {
        return false;
      }
    }
  }


  /**
   * The reference to SBdb classes rather than primitive local hooks raises
   * questions about privileges in sub-object.  This approach centralizes
   * privileges differently.
   *
   * @param discID the discipline in question
   * @return true in case the current user's privileges prevent him to access
   * databases of discipline discID
   */
  public boolean restrictedToDiscID(Discipline discID) {
    int priv = getUser().getPriv();
    // Super users are never restricted
    if ((priv & 0x40) > 0) {
      return false;
    }
    else {
      // Users restricted to their own discipline
      if ((priv & 4) > 0) {
        // Reference comparison: Discipline values must be shared instances (for example, enum
        // constants) for this to work.
        return discID != getUser().getDiscipline();
      }
      else {
        return false;
      }
    }
  }

  /**
   * Get the sample types which other samples may derive from.
   *
   * @return sample type or null
   * @throws SQLException as needed
   * @throws SBException as needed
   */
  public HashSet<String> getDonorSampleTypes() throws SQLException, SBException {
    // This returns null rather than an empty set when no sample has a donor type.
    HashSet<String> donorTypes = null;
    Iterator<Well> it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();
      // Not optimal, but works. Just check if anything is typed against a sample
      for (Sample sample : well.getSamples()) {
        if (sample.donorSampleType != null) {
          if (donorTypes == null) {
            donorTypes = new HashSet<>();
          }
          donorTypes.add(sample.donorSampleType);
        }
      }
    }
    return donorTypes;
  }

  /**
   * In case an environment scheme has been reassigned, the environments
   * of the interpretations using it should be reloaded by calling this method.
   *
   * @param scheme the environment scheme that has been reassigned
   * @throws SQLException  in case of a database connection error
   * @throws SBException  in case of data processing error
   */
  public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException {
    for (Iterator<Well> wit = wells.getWellIterator(); wit.hasNext();) {
      final Well well = wit.next();
      for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
        final WellInterp wellInterp = iit.next();
        for (EnvScheme e: wellInterp.getEnvSchemes()) {
          // Schemes are matched by ID, so a reloaded copy of the scheme still matches.
          if (e.getID() == scheme.getID()) {
            wellInterp.loadEnvs(well);
            // If view is plotting details of interval, it may be necessary to refresh
            wellInterp.setChanged((Object) null);
            IGDIntervalEnv arg = null; // Might not have any environments
            // Only the first environment is passed on
            for (Iterator iterator = wellInterp.getEnvs().iterator(); iterator.hasNext();) {
              IGDIntervalEnv env = (IGDIntervalEnv) iterator.next();
              arg = env;
              break;
            }
            if (arg != null) {
              wellInterp.notifyObservers(arg);
            }
            // The interpretation is reloaded once, even if several of its schemes match.
            break;
          }
        }
      }
    }
  }

  /**
   * @return the dbType
   */
  public DBType getDBType() {
    return dbType;
  }

  /**
   * @return the user
   */
  public Userdef getUser() {
    return user;
  }

  // The user list is loaded first so that users is not null. Abbreviations are compared
  // case-sensitively.
  public void setUser(String abr) throws SBException, SQLException {
    getUsers();
    Userdef found = null;
    for (Userdef temp : users.values()) {
      if (temp.getAbr().equals(abr)) {
        found = temp;
        break;
      }
    }
    if (found == null) {
      throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
    }
    this.user = found;
  }

  /**
   * @return the timestamp value for audit columns in format required
   * ("'dt',user_id")
   */
  public String getUserObjectTimestamp() throws SBException {
    if (getUser() == null) {
      throw new SBException("User not set in sbdb");
    }
    // This produces text such as "'<date>',<userID>", ready to be inserted into the audit column
    // pair.
    String strg = "'" + SB.DBdf.format(new Date()) + "',";
    strg += getUser().getUsrID();
    return strg;
  }

  /**
   * @return the needsPassword
   */
  public boolean needsPassword() {
    return needsPassword;
  }

  /**
   * @return the hasTVDplan
   */
  public boolean hasTVDplan() {
    return hasTVDplan;
  }

  /**
   * @return the hasEventErrRange
   */
  public boolean hasEventErrRange() {
    return hasEventErrRange;
  }

  /**
   * @return the hasWellsMaster
   */
  public boolean hasWellsMaster() {
    return hasWellsMaster;
  }

  /**
   * @return the hasCoresMaster
   */
  public boolean hasCoresMaster() {
    return hasCoresMaster;
  }

  /**
   * @return the hasCasingMaster
   */
  public boolean hasCasingMaster() {
    return hasCasingMaster;
  }

  /**
   * @return the hasSmarkMaster
   */
  public boolean hasSmarkMaster() {
    return hasSmarkMaster;
  }

  /**
   * @return whether database supports the chartblock wellid
   */
  public boolean hasChartBlockWellID() {
    return hasChartBlockWellID;
  }

  /**
   * Is this a data type associated with an interpretation.
   *
   * @param dType the data type
   * @return true in case this is an interpretation (or equivalent) data type
   * @throws SBException in case data type is unknown
   */
  public static boolean isInterpDataType(int dType) throws SBException {
    // Codes 28 and any code not listed throw, rather than defaulting to either answer.
    switch (dType) {
      // Data types below are not associated with interpretations
      case 1:
      case 2:
      case 4:
      case 6:
      case 8:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        return false;

      // Data types below are associated with interpretations
      case 3:
      case 5:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 27:
      case 29:
        return true;
      default:
        throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
    }
  }

  /*------------------------------------------------------------*/
  /*--Registry methods (native)-------------------------------*/
  /*------------------------------------------------------------*/
  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getReg(String key);

  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getUReg(String key);

  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getRegOption(String key);

  /**
   * Implemented in native code.
   *
   * @param key key
   * @return the value
   */
  public static native String getURegOption(String key);

  /**
   * @param specID the taxon ID
   * @return the taxon
   * @throws SQLException as needed
   */
  public Taxon getTaxon(int specID) throws SQLException {
    return taxa.getTaxon(specID);
  }

}
