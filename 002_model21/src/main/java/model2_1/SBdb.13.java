package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;

public class SBdb extends SBObservable implements Observer {

  public static enum DBType {

    ORACLE(2, "Oracle"), ACCESS(6, "Access"), MSSQLSERVER(3, "SQL Server"), MYSQL(4, "My SQL"), SQLITE(5, "SQLite"), H2(7, "H2"), POSTGRESQL(8,
        "PostgreSQL");

    private int regType;

    private String name;

    DBType(int regType, String name) {
      this.regType = regType;
      this.name = name;
    }

    public int getRegType() {
      return regType;
    }

    public String getName() {
      return name;
    }

  };

  DBType dbType;

  public Licence licence = null;

  private final TaxaMap taxa;

  private HashMap<String, LogDef> logDef;

  private TreeMap<Integer, TxGroupSet> sets = null;

  private HashMap<Integer, TxGroup> txGroups = null;

  private HashMap<Integer, SynonymScheme> synSch = null;

  private TreeMap<Integer, Userdef> users = null;

  private HashMap<Integer, EnvScheme> envSchemes = null;

  private HashMap<Integer, IGDScheme> chronoSchemes = null;

  private HashMap<Integer, IGDScheme> lstratSchemes = null;

  private HashMap<Integer, IGDScheme> sequenceSchemes = null;

  private HashMap<Integer, IGDScheme> biozoneSchemes = null;

  private HashMap<Integer, IGDScheme> magnetoSchemes = null;

  private HashMap<Integer, CompositeStandard> compositeStandards = null;

  List<AgeCurve> ageCurves = null;

  /**
   * Writes the workspace data (schemes, taxa, users, events and wells) into
   * the BufferedWriter out in XML format.
   * 
   * @param out The file BufferedWriter to write the XML data to.
   * @param dataTypes The data types to export for each well.
   * @param db The database whose licence and export settings are used.
   * @param files List passed on to the taxon, group and well writers.
   * @param closeFile Whether to write the closing tag and close out.
   * @throws IOException
   * @throws SQLException
   * @throws SBException
   */
  public void writeXML(BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean closeFile)
      throws IOException, SQLException, SBException {

    // This uses the cached setting (load is false), so it only takes effect if the preference was
    // loaded or set earlier. Note that setWorkspaceUserID changes this workspace's in-memory data
    // and user list, not just the output.
    if (db.getExportSingleUser(false)) {
      String abr = db.getExportSingleUserAbr(false);
      if (abr != null && !abr.isEmpty()) {
        // change all user inputs to this user so we export unique comments.
        setWorkspaceUserID(abr, dataTypes);
      }
    }

    final int INDENT = 3;

    String ind = SB.getXMLIndent(INDENT);
    String ind2 = SB.getXMLIndent(INDENT * 2);

    // This static set is shared across calls, so it is cleared before each export to keep species
    // records from an earlier export out of this one.
    TaxonOcc.SPECIESRECORD.clear();
    writeXMLHeader(out, db.licence);

    // now write out the IGD schemes
    if (chronoSchemes != null) {
      for (IGDScheme scheme : chronoSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (lstratSchemes != null) {
      for (IGDScheme scheme : lstratSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (biozoneSchemes != null) {
      for (IGDScheme scheme : biozoneSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (sequenceSchemes != null) {
      for (IGDScheme scheme : sequenceSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    if (magnetoSchemes != null) {
      for (IGDScheme scheme : magnetoSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    // write the environmental schemes part
    if (envSchemes != null) {
      for (EnvScheme scheme : envSchemes.values()) {
        scheme.writeXML(out, 3);
      }
    }

    // write the ageCurves part
    if (ageCurves != null) {
      for (AgeCurve curve : ageCurves) {
        curve.writeXML(out, 3);
      }
    }

    // write abundance data - need to make sure we only write abundance
    // schemes that are actually in use in samples from the workspace!
    LinkedList<Integer> abnSchemeList = new LinkedList<>();
    // Only abundance schemes that appear in some well's sample list are written. The LinkedList
    // may contain duplicates, but contains() only checks whether an ID is there.
    Iterator<Well> itWell = getWellIterator();
    while (itWell.hasNext()) {
      WsWell well = (WsWell) itWell.next();
      abnSchemeList.addAll(well.getAbnSchemeList());
    }

    for (AbnScheme abn : getAbnSchemes()) {
      if (abnSchemeList.contains(abn.getID())) {
        out.write(ind + "<AbundanceScheme Name=\"" + SB.getXMLstring(abn.getName()) + "\">\n");
        abn.writeXML(out, 6);
        out.write(ind + "</AbundanceScheme>\n");
      }
    }

    // now that we have written the abundance schemes that are actually in
    // use in the workspace, we write the taxonomic information:
    Taxon.exportImages = null; // re-initialise each time

    // write taxonomic info - first taxon:

    if (taxa.getSize() > 0 || txGroups != null && !txGroups.isEmpty()) {
      out.write(ind + "<TaxonList>\n");
      for (Taxon taxon : taxa.getTaxa()) {
        out.write(ind2 + "<Taxon Species=\"" + SB.getXMLstring(taxon.toString()) + "\">\n");
        taxon.writeXML(out, 9, files);
        out.write(ind2 + "</Taxon>\n");
      }

      // now write genera:
      Set<Genus> wsGenera = new HashSet<>();
      if (txGroups != null && !txGroups.isEmpty()) {
        for (TxGroup group : txGroups.values()) {
          wsGenera.addAll(this.getTxGroupGenera(group));
        }
      }

      for (Genus genus : wsGenera) {
        out.write(ind2 + "<Genus Genus=\"" + SB.getXMLstring(genus.toString()) + "\">\n");
        genus.writeXML(out, 9, files);
        out.write(ind2 + "</Genus>\n");
      }
      out.write(ind + "</TaxonList>\n");
    }

    // then write out any TxGroups:
    if (txGroups != null && !txGroups.isEmpty()) {
      for (TxGroup group : txGroups.values()) {
        group.writeXML(out, 3, files);
      }
    }

    // then write out any TxGroupSets:
    if (sets != null && !sets.isEmpty()) {
      for (TxGroupSet set : sets.values()) {
        set.writeXML(out, 3, files);
      }
    }

    // then write any synonyms that are being used:
    if (synSch != null && !synSch.isEmpty()) {
      for (SynonymScheme synScheme : synSch.values()) {
        if (synScheme.hasSynonyms()) {
          out.write(ind + "<SynonymScheme Name=\"" + SB.getXMLstring(synScheme.getName()) + "\">\n");
          synScheme.writeXML(out, 3);
          out.write(ind + "</SynonymScheme>\n");
        }
      }
    }

    // now we write out the user list with all users:
    out.write(ind + "<UserList>\n");
    for (Userdef userdef : getUsers()) {
      userdef.writeXML(out, 6);
    }
    out.write(ind + "</UserList>\n");

    // next we write out the events list:
    for (SBEvent event : getSBEvents(false, null)) {
      event.writeXML(out, 3);
    }

    // write the composite standards list
    if (compositeStandards != null) {
      for (CompositeStandard std : compositeStandards.values()) {
        std.writeXML(out, 3);
      }
    }

    // logDefs
    if (logDef != null) {
      for (LogDef ld : logDef.values()) {
        ld.writeXML(out, 3);
      }
    }

    // move onto writing out with well-by-well stuff - each well is a separate
    // block in the XML file.
    itWell = getWellIterator();
    TaxonOcc.exportImages = null; // re-initialise each time

    while (itWell.hasNext()) {
      WsWell well = (WsWell) itWell.next();
      // write a header for the well:
      out.write(ind + "<Well Name=\"" + SB.getXMLstring(well.getWellName()) + "\">\n");
      // Each well's writer returns user IDs, which are passed to putUserIDs. The user list has
      // already been written above.
      putUserIDs(well.writeXML(out, 6, well.getWellUnits(), dataTypes, files));
      out.write(ind + "</Well>\n");

    }

    // When closeFile is false the root element stays open and out is not closed, so the caller can
    // add more content and must close it.
    if (closeFile) {
      out.write("</StrataBugs>\n");
      out.flush();
      out.close();
    }
  }

  public static void writeXMLHeader(BufferedWriter out, Licence licence) throws IOException {
    // write document-level content:
    out.write("<?xml version = '1.0' encoding ='UTF-8' ?>\n");
    // root is walked up to the file system root but is never used after this point.
    final String dir = System.getProperty("user.dir");
    File root = new File(dir);
    while (root.getParentFile() != null) {
      root = root.getParentFile();
    }

    out.write("<StrataBugs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
    out.write(
        "xsi:noNamespaceSchemaLocation=\"http://schemas.example/StrataBugs/v2.1/docs/SBugsML2-1.xsd\">\n");
    final String ind1 = SB.getXMLIndent(3);
    out.write(ind1 + "<Prologue>\n");
    final String ind2 = SB.getXMLIndent(6);
    // Company and location are written without SB.getXMLstring escaping, unlike the other values.
    out.write(ind2 + "<Organisation>" + licence.getCompany() + "</Organisation>\n");
    out.write(ind2 + "<Location>" + licence.getLocation() + "</Location>\n");
    out.write(ind2 + "<Date>" + SB.DBdf.format(new Date()) + "</Date>\n");
    out.write(ind2 + "<Software>StrataBugs v2.1</Software>\n");
    out.write(ind1 + "</Prologue>\n");
  }

  LinkedList<LithTrnScheme> lithTrnSchemes;

  /* ======= LithTrnScheme handling ======= */
  public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException {
    // The schemes are loaded lazily on first use and cached for the life of this object.
    if (lithTrnSchemes == null) {
      lithTrnSchemes = LithTrnScheme.loadSchemes(this);
    }
    return lithTrnSchemes;
  }

  public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException {
    // test for presence, if not there, then add:
    getLithTrnSchemes(); // make sure they're all loaded!
    for (LithTrnScheme sch : lithTrnSchemes) {
      if (sch.getID() == scheme.getID()) {
        return; // the scheme is already loaded.
      }
    }
    // if we get here, then the scheme is not already loaded!
    lithTrnSchemes.add(scheme);
  }

  /**
   * Will delete the scheme with ID schID from the DB. Will also remove the
   * scheme from the list kept by the DB.
   * 
   * @param schID ID of the scheme to delete.
   * @throws SBException When no scheme can be found with this scheme ID.
   * @throws SQLException
   */
  public void deleteLithTrnScheme(int schID) throws SBException, SQLException {
    LithTrnScheme scheme = null;
    for (LithTrnScheme sch : this.getLithTrnSchemes()) {
      if (sch.getID() == schID) {
        scheme = sch;
        break;
      }
    }

    if (scheme == null) {
      throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
    }

    // now we have a scheme that is genuine:
    LithTrnScheme.delete(this, schID);

    // The scheme is removed from the cached list only after the delete has been committed. If the
    // delete or commit throws, the list still holds the scheme.
    this.commit();
    lithTrnSchemes.remove(scheme);
  }

  /**
   * Decodes the chart print parameters stored in the LASTVAL row CHPRNTPREF,
   * which are separated by '|'.
   * 
   * @return The first stored parameter as an int, giving the number of fields
   *         that fit on one page, or 0 if there are no parameters.
   */
  public int decodeChartPrintPrefs() {
    int fit = 0;
    try {
      // Only the first '|'-separated field is read. A non-numeric field throws
      // NumberFormatException, which the SQLException catch does not handle.
      String params = Lastval.getString(this, "CHPRNTPREF");
      if (params.isEmpty()) {
        System.out.println("No chart print parameters to decode");
        return fit;
      }

      StringTokenizer tok = new StringTokenizer(params, "|");
      if (tok.hasMoreTokens()) {
        int token = Integer.parseInt(tok.nextToken());
        fit = token;
      }
    } catch (SQLException e) {}
    return fit;
  }

  /**
   * Writes a date in the correct string format for the current SBdb database.
   * For Access the format is: #yyyy-MM-dd HH:mm:ss#, for H2: 'yyyy-MM-dd
   * HH:mm:ss' and otherwise: to_timestamp('...', 'YYYY-MM-DD HH24:MI:SS.FF')
   * 
   * @param date The date (in milliseconds) to write.
   * @return The SQL insertion string for the current database type.
   */
  public String getDBDateSQLString(long date) {
    // The two SimpleDateFormat branches use the JVM default time zone and drop milliseconds. The
    // Timestamp branch keeps fractional seconds for the FF format.
    if (dbType == DBType.ACCESS) {
      Date utilDate = new Date(date);
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return "#" + df.format(utilDate) + "#";
    } else if (dbType == DBType.H2) {
      Date utilDate = new Date(date);
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return "'" + df.format(utilDate) + "'";
    } else {
      // otherwise use to_timestamp:
      Timestamp stamp = new Timestamp(date);
      return "to_timestamp('" + stamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
    }
  }

  /**
   * These are static fields, so the preference is shared by every SBdb instance in the JVM.
   */
  private static boolean EXPORT_SINGLE_USER;

  static String EXPORT_SINGLE_USER_ABR;

  /**
   * Gets the export single user preference - whether to export data for a
   * single 'user ID' or not.
   * 
   * @param load Whether to load the preference from the database first.
   * @return True if data are exported for a single user.
   * @throws SQLException
   */
  public boolean getExportSingleUser(boolean load) throws SQLException {
    if (load) {
      // The database stores the flag as an int, where 1 means true and any other value means
      // false.
      SBdb.EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR") == 1;
    }
    return SBdb.EXPORT_SINGLE_USER;
  }

  /**
   * Sets the export single user preference.
   * 
   * @param exportSingle
   */
  public void setExportSingleUser(boolean exportSingle) throws SQLException {
    // The database is only written when the value actually changes from the cached one.
    if (exportSingle != SBdb.EXPORT_SINGLE_USER) {
      Lastval.putInt(this, "EXPSGLUSR", exportSingle ? 1 : 0);
    }
    SBdb.EXPORT_SINGLE_USER = exportSingle;
  }

  /**
   * Gets the abbreviation for the single user to export comments and analyst
   * headers as.
   * 
   * @param load Whether to load the preference from the database first.
   * @return The user abbreviation.
   * @throws SQLException
   */
  public String getExportSingleUserAbr(boolean load) throws SQLException {
    if (load) {
      SBdb.EXPORT_SINGLE_USER_ABR = getDatabasePref("expsglusr");
    }
    return SBdb.EXPORT_SINGLE_USER_ABR;
  }

  /**
   * Sets the abbreviation for the single user to export comments and analyst
   * headers as.
   * 
   * @param abr
   */
  public void setExportSingleUserAbr(String abr) throws SQLException {
    // Unlike the boolean setter, this one does not update the cached static field.
    // getExportSingleUserAbr(false) keeps the old value until it is called with load set to true.
    putDatabasePref("expsglusr", abr);
  }

  public void updateWellCsEventType(SBEvent event) throws SBException, SQLException {

    // Both this method and setWorkspaceUserID work only on a disconnected workspace, and they
    // throw if the database is connected.
    if (this.isConnected()) {
      throw new SBException("Attempt to change well/cs event type on connected database");
    }

    Iterator<Well> it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();

      Iterator<WellInterp> interpIt = well.getInterpIterator();
      while (interpIt.hasNext()) {
        WellInterp interp = interpIt.next();
        for (WellEvent wellEvent : interp.getEvents()) {
          // Events are matched by identity (==), not by ID, so only references to this exact
          // SBEvent instance are updated.
          if (wellEvent.getEvent() == event) {
            wellEvent.setType(event.isSingle() ? SBEvent.EventType.SINGLE
                : SBEvent.EventType.TOP);
          }
        }
      }
    }

    if (compositeStandards != null) {
      for (CompositeStandard std : compositeStandards.values()) {
        for (CompositeStandardEvent stdEvent : std.getEvents()) {
          if (stdEvent.getEvent() == event) {
            stdEvent.setType(event.isSingle() ? SBEvent.EventType.SINGLE : SBEvent.EventType.TOP);
          }
        }
      }
    }
  }

  void setWorkspaceUserID(String abr, Set<Integer> dTypes) throws SBException, SQLException {

    if (this.isConnected()) {
      throw new SBException("Attempt to change user ID on connected database");
    }

    // check for duplicated comments (one per discipline, one per point)
    Iterator<Well> it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();
      Iterator<WellInterp> interpIt = well.getInterpIterator();
      while (interpIt.hasNext()) {
        WellInterp interp = interpIt.next();
        for (Biocom b : interp.getComments()) {
          for (Biocom comp : interp.getComments()) {
            // This compares every pair of comments in the interp, and b != comp stops a comment
            // matching itself. Once all comments belong to one user, two comments with the same
            // discipline and top sample could not be told apart, so the export stops here before
            // any analyst is changed.
            if (b != comp && b.getDiscID() == comp.getDiscID() && b.getTopSample().equals(comp.getTopSample())) {
              throw new SBException("Cannot export with single user ID due to duplicated comments.\nEnsure you export only one comment per discipline/depth.");
            }
          }
        }
      }
    }

    // make sure that within each discipline the analyst header numbers are
    // unique
    it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();

      for (Discipline discID : Discipline.values()) {
        List<AnalystHeader> thisDisc = new LinkedList<>();
        for (AnalystHeader hdr : well.getAnalystHeaders()) {
          if (hdr.getDiscipline() == discID) {
            thisDisc.add(hdr);
          }
        }
        if (thisDisc.size() > 1) {
          Set<Integer> used = new HashSet<>();
          // Only a header whose number is already taken gets a new one, so the first header
          // keeping a number wins. newNo never goes back, so with numbers 1, 1, 2 the second
          // header skips 1 and 2 and becomes 3. The set then holds 1, 3 and 2.
          int newNo = 1;
          for (AnalystHeader h : thisDisc) {
            if (used.contains(h.getAnalyNumber())) {
              while (used.contains(newNo)) {
                newNo++;
              }
              h.setAnalyNo(newNo);
            }
            used.add(h.getAnalyNumber());
          }
        }
      }
    }

    // If there are data for more than one analyst for a particular
    // discipline, the analyst numbers are now unique if they were clashing
    // previously.

    Userdef newUser = getUser(abr);
    if (newUser == null) {
      // then make a new one:
      int ID = users.lastKey() + 1;
      newUser = new Userdef(this, ID, abr, abr, "", Discipline.MICRO, Color.BLACK, null, 0);
      putUser(newUser); // put user in the database
    }

    System.out.println("Setting all workspace data to user: " + newUser.getAbr());
    it = getWellIterator();
    while (it.hasNext()) {
      Well well = it.next();

      for (Integer i : dTypes) {
        // The numbers in the two switches are data type codes. Codes that aren't listed are
        // skipped, but every interp still gets its header analyst set.
        if (isInterpDataType(i)) {

          Iterator<WellInterp> interpIt = well.getInterpIterator();
          while (interpIt.hasNext()) {
            WellInterp interp = interpIt.next();

            switch (i) {
              case 3:
              case 5:
              case 7:
              case 9: // comments of the discipline
                for (Biocom comment : interp.getComments(dt2discID(i))) {
                  comment.setAnalyst(newUser);
                }
                break;
              case 10:
              case 11:
              case 12: // interval zones
                List<IGDIntervalZone> igdList = interp.getIGDList(IGDInterval.dType2IGDtype(i));
                for (IGDIntervalZone zone : igdList) {
                  zone.setAnalyst(newUser);
                }
                break;
              case 14: // sequence stratigraphy picks
                for (SQPick pick : interp.getSQPicks()) {
                  pick.setAnalyst(newUser);
                }
                break;
              case 15: // environment intervals
                for (IGDIntervalEnv env : interp.getEnvs()) {
                  env.audit.setAnalyst(newUser.getUsrID());
                }
                break;
              case 16: // well events
                for (WellEvent event : interp.getEvents()) {
                  event.setAnalyst(newUser);
                }
                break;
              case 17:
                if (interp.getLOC() != null) {
                  interp.getLOC().setAnalyst(newUser);
                }
                break;
              case 18: // Interval comments
                for (Intcom intcom : interp.getIntcoms()) {
                  intcom.setAnalyst(newUser);
                }
                break;
            }
            // This runs for every interp data type selected, so the same assignment is repeated
            // once per type.
            interp.getHeader().setAnalyst(newUser);
          }
        } else {
          switch (i) {
            case 1: // samples
              for (Sample sample : well.getSamples()) {
                sample.setAnalyst(newUser);
              }
              break;
            case 2:
            case 4:
            case 6:
            case 8: // analyst headers of the discipline
              for (AnalystHeader hdr : well.getAnalystHeaders()) {
                if (hdr.getDiscID() == dt2discID(i)) {
                  hdr.setAnalyst(newUser);
                }
              }
              break;

            case 24: // markers
              well.getMarkers().setAnalyst(newUser);
              break;
          }
        }
      }
      // The well's own analyst is changed even when no data types are selected.
      well.setAnalyst(newUser); // always change this
    }

    // now we need to go through the other parts of the file that are for the
    // workspace
    List<Integer> schTypes = new LinkedList<>();
    if (chronoSchemes != null) {
      schTypes.add(Integer.valueOf(3));
    }
    if (lstratSchemes != null) {
      schTypes.add(Integer.valueOf(2));
    }
    if (biozoneSchemes != null) {
      schTypes.add(Integer.valueOf(4));
    }
    if (sequenceSchemes != null) {
      schTypes.add(Integer.valueOf(10));
    }

    // interval schemes (chrono, lstrat, biozone, sequence) in one loop:
    for (Integer i : schTypes) {
      for (IGDScheme s : getIGDSchemes(i)) {
        s.setAnalyst(newUser);
      }
    }

    // getEnvSchemes is called without a null check on envSchemes, so it must return a usable
    // collection even when none are loaded.
    for (EnvScheme es : getEnvSchemes()) {
      es.setAnalyst(newUser);
    }

    for (SBEvent e : getSBEvents(false, null)) {
      e.setAnalyst(newUser);
    }

    if (compositeStandards != null) {
      for (CompositeStandard cmpStd : compositeStandards.values()) {
        cmpStd.setAnalyst(newUser);
      }
    }

    // ageCurves:
    if (ageCurves != null) {
      for (AgeCurve ageCurve : ageCurves) {
        ageCurve.setAnalyst(newUser);
      }
    }

    if (txGroups != null) {
      for (TxGroup g : txGroups.values()) {
        g.setAnalyst(newUser);
      }
    }

    if (sets != null) {
      for (TxGroupSet s : sets.values()) {
        s.setAnalyst(newUser);
      }
    }

    // The user list is replaced so that the export lists only the single user. This also changes
    // the in-memory user list of this workspace.
    users = new TreeMap<>();
    users.put(newUser.getUsrID(), newUser);
  }

  public String DBDate(Date date) {
    String string = SB.DBdf.format(date);

    if (dbType == DBType.ACCESS) {
      string = "#" + string + "#";
    } else {
      // Outside Access, the date is written as a quoted SQL string through SB.DBString.
      string = SB.DBString(string);
    }
    return string;
  }

  /**
   * Identifies when a particular SQL Exception is due to a network issue,
   * rather than a database connection error.
   * 
   * @param ex
   * @return True if the SQLException can be attributed to a network error.
   */
  public boolean isNetworkError(SQLException ex) {

    int code = ex.getErrorCode();
    String erMsg = ex.getMessage();
    System.out.println("SQLError code is: " + code);
    // A closed connection is treated as a network error for every database type, and it is checked
    // before the type-specific tests. The message is not null-checked, both here and in the
    // switch.
    if (ex instanceof SQLRecoverableException
        && ex.getMessage().contains("Closed Connection")) {
      return true;
    }
    switch (dbType) {
      case ORACLE:
        if (code == 3113) {
          return true;
        } else {
          return false;
        }
      case MSSQLSERVER:
        if (erMsg.contains("recv failed") || erMsg.contains("socket write error") || erMsg.contains(
            "The connection is closed")) {
          return true;
        } else {
          return false;
        }
      case H2:
        if (erMsg.contains("session closed") || erMsg.contains("Database is already closed")) {
          return true;
        }
        return false;
      case ACCESS:
        if (code == -1022 || code == -1023) {
          return true;
        }
        return false;
      case POSTGRESQL:
        // The message is lowercased so that "connection" and "closed" match in any case. The other
        // branches match case-sensitively.
        erMsg = erMsg.toLowerCase();
        if (erMsg.contains("connection") && erMsg.contains("closed")) {
          return true;
        } else {
          return false;
        }
      default:
        return false;
    }
  }

  private Color[] sequenceColours = null;

  private void loadSequenceColours() throws SQLException {
    // The three colours are loaded once per instance and then cached, so later changes in the
    // database are not picked up. The fallback colours are used when no category colour is stored.
    if (sequenceColours != null) {
      return;
    }
    sequenceColours = new Color[3];
    sequenceColours[0] = this.getCatColour("**HST", Color.RED); // HST
    sequenceColours[1] = this.getCatColour("**TST", Color.GREEN); // TST
    sequenceColours[2] = this.getCatColour("**LST", Color.BLUE); // LST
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

}
