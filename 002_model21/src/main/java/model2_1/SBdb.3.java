package model2_1;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.TreeMap;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {

  HashMap<Integer, String> sipmDicts = null; // Keys are ccode's, entries are descriptions

  private NextControl nextControl;

  private final TaxaMap taxa;
  private final EventDictionary events;

  private HashMap<Integer, Overlay> overlays = null;
  private HashMap<String, LogDef> logDef;

  private TreeMap<Integer, TxGroupSet> sets = null;
  private HashMap<Integer, TxGroup> txGroups = null;
  private HashMap<Integer, SynonymScheme> synSch = null;   // Keys are SynSchID
  private TreeMap<Integer, Userdef> users = null;

  private List<AbnScheme> abnSchemes = null;
  private HashMap<Integer, EnvScheme> envSchemes = null;
  private HashMap<Integer, CompositeStandard> compositeStandards= null;
  

  /**
   * Parses a numeric code dictionary file. The species name is held in the
   * first 32 characters of each line and an optional alpha code in the next
   * 12. The numeric code of a species is the number of its line, counted
   * from zero. It is only used to parse workspace files. Numeric codes are
   * not included if any of the following cases apply:-
   * <ul>
   * <li>No species is found(i.e. blank or short line)</li>
   * <li>If the species name is 'x'</li>
   * <li>The species name has already been included in the dictionary</li>
   * </ul>
   * All parsed taxa are added to a new taxon group in the Workspace, named
   * after the file.
   *
   * @param textFile text file containing species with numeric codes.
   * @return HashMap&lt;Taxon, Integer&gt; list of taxa with numeric list
   * @throws IOException
   * @throws SQLException
   * @throws SBException
   */
  public HashMap<Taxon, Integer> parseBugWareDictionary(File textFile) throws IOException,
          SQLException, SBException, SBPermissionException {
    // Parsing is only allowed into an empty, unconnected taxon list, so the group built at the end
    // holds exactly the taxa parsed from this file.
    if (isConnected() || (taxa.getSize() > 0)) {
      throw new IllegalStateException("Illegal use of taxon list parse in database");
    }
    BufferedReader in = new BufferedReader(new FileReader(textFile));
    String buff;
    // Species IDs start at 1 and advance only when a name parses, so they stay dense even when
    // lines are skipped.
    int specID = 1;
    // The numeric code is the zero-based line number. It advances for every line, including blank,
    // short, 'x' and duplicate lines, so codes keep their line positions.
    int dictID = 0;
    HashMap<Taxon, Integer> numericCodes = new HashMap<Taxon, Integer>();
    HashSet<String> taxonNames = new HashSet<String>();
    while ((buff = in.readLine()) != null) {
      // Lines shorter than 32 characters hold no full name field and are skipped, but they still
      // use up a numeric code.
      if (buff.length() >= 32) {
        String taxonStrg = buff.substring(0, 32).trim();
        // Duplicates are matched case-insensitively: "Abc" after "abc" is skipped, keeping the
        // first code.
        if (taxonStrg.length() > 0 && !taxonStrg.equalsIgnoreCase("x")
                && !taxonNames.contains(taxonStrg.toLowerCase())) {
          // parse the species
          Taxon taxon = taxa.parse(taxonStrg, specID, false);
          if (taxon != null) {
            specID++;                  // increment species number
            if (buff.length() > 32) {
              // The alpha code is whatever follows in columns 32 to 43. A 40-character line yields
              // characters 32 to 39; anything past column 44 is ignored.
              String taxonCode = buff.substring(32, Math.min(44, buff.length())).trim();
              taxon.setAlphaCode(taxonCode);
            }
          } else {
            System.out.println("Can't parse: " + buff);
          }

          numericCodes.put(taxon, dictID);
          taxonNames.add(taxonStrg.toLowerCase());
        }
      }
      dictID++;               // increment numeric code
    }
    in.close();

    String fileName = textFile.getName();
    // Only the last extension is stripped, so "a.b.txt" names the group "a.b". A name with no dot
    // is used whole.
    int extStart = fileName.lastIndexOf('.');
    TxGroup grp = new TxGroup(this,
            extStart >= 0 ? fileName.substring(0, extStart) : fileName, null, nextTxGroupID(), 0);

    // Because the taxon list was empty on entry, this adds exactly the taxa parsed above.
    grp.addTaxa(taxa.getTaxa());
    putTxGroup(grp);
    return numericCodes;
  }

  /**
   * Workspace group IDs are allocated locally as one above the highest existing key. Keys {1, 4}
   * give 5, and an empty map gives 1.
   */
  private int nextTxGroupID() {
    if (isConnected()) {
      throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
    }
    if (txGroups == null) {
      txGroups = new HashMap<Integer, TxGroup>();
    }
    int maxID = 1;
    for (Integer i : txGroups.keySet()) {
      if (i >= maxID) {
        maxID = i + 1;
      }
    }
    return maxID;
  }

  /**
   * For workspaces only. Retrieve the genera held by the workspace taxon
   * groups.
   *
   * @return Collection of Genus
   */
  public Collection<Genus> getIndependentGenera() {

    if (isConnected()) {
      assert(false);
    }

    try {

      HashSet<Integer> genIDs = new HashSet<Integer>();
      for (TxGroup group : txGroups.values()) {
        genIDs.addAll(group.getGenIDs());
      }
      List<Genus> list = new ArrayList<Genus>();
      for (Integer genID : genIDs) {
        list.add(taxa.getGenus(genID));
      }
      return list;
    } catch (SQLException sql) {
      throw new IllegalStateException("Attempt to load genera in workspace", sql);
    }

  }

  /**
   * Used when saving events to workspace file.
   * If the event has a taxon associated with it, that taxon is copied to the
   * workspace as well.
   *
   * @param db
   * @param dbEvent the <code>SBEvent</code> required in the database
   * @return the copy of the <code>SBEvent</code> in the workspace
   * @throws SQLException
   * @throws SBException
   */
  public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
    }
    SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
    if (wsEvent == null) {      // Don't allow copies
      Taxon wsTaxon = null;
      if (dbEvent.getTaxon() != null) {
        wsTaxon = fillTaxon(db, null, dbEvent.getTaxon());
      }
      wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
    }
    return wsEvent;
  }

  /**
   * Copies an IGD scheme from database to workspace. If the scheme has
   * already been copied, it will not be copied again and the existing scheme
   * will be returned;
   *
   * @param db
   * @param schID ID of scheme in database
   * @return scheme in the workspace
   * @throws SQLException
   * @throws SBException
   */
  public IGDScheme fillIGDScheme(final SBdb db, final int schID)
          throws SQLException, SBException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
    }
    IGDScheme scheme = getIGDScheme(schID);
    if (scheme == null) {
      final IGDScheme dbScheme = db.getIGDScheme(schID);
      scheme = IGDScheme.copyToWorkspace(this, dbScheme);
      addIGDScheme(scheme);
    }
    return scheme;
  }

  /**
   * Copies a taxon from a database into a workspace.
   *
   * @param db source database
   * @param dbStmt statement on the source database
   * @param dbTaxon taxon to copy to workspace
   * @return taxon in the workspace
   * @throws SQLException
   * @throws SBException
   */
  public Taxon fillTaxon(SBdb db, Statement dbStmt, Taxon dbTaxon) throws SQLException,
          SBException {
    return fillTaxon(db, dbTaxon, dbStmt, false);
  }

  /**
   * When copyTypeImageSet is set, the type images are copied only if the source taxon has an image
   * type and the workspace copy has none yet. This stops a second fill from copying them again.
   */
  private Taxon fillTaxon(SBdb db, Taxon dbTaxon, Statement dbStmt, boolean copyTypeImageSet)
          throws SQLException, SBException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill taxon into connected workspace");
    }
    // The workspace taxon keeps the database spec ID, so a second fill of the same taxon returns
    // the existing copy.
    Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
    if (wsTaxon == null) {
      wsTaxon = taxa.copyToWorkspace(dbTaxon, db, dbStmt);
    }
    if (copyTypeImageSet && dbTaxon.getImageType() != null && wsTaxon.getImageType() == null) {
      //copy the images for the type
      wsTaxon.copyLinkImageSet();
    }
    return wsTaxon;
  }

  void loadNotesAndRefs(Statement dbStmt, Taxon dbTaxon) throws SQLException {
    taxa.loadNotesAndRefs(this, dbStmt, dbTaxon);
  }

  public void updateNoteRefs(Taxon taxon, String notes, String reference, String url) throws
          SQLException {
    taxa.updateNoteRefs(taxon, notes, reference, url);
  }

  private Genus fillGenus(SBdb db, Genus dbGenus) throws SQLException, SBException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill taxon into connected workspace");
    }
    Genus wsGenus = getGenus(dbGenus.getGenID());
    if (wsGenus == null) {
      wsGenus = taxa.copyToWorkspace(dbGenus, db);
    }
    return wsGenus;
  }

  /**
   * @param ws workspace containing taxon
   * @param wsTaxon
   * @param cat
   * @return copy of workspace taxon loaded to connected database
   * @throws SQLException
   * @throws SBException
   */
  public Taxon fillTaxonFromWorkspace(SBdb ws, Taxon wsTaxon, Category cat)
          throws SQLException, SBException, SBPermissionException {

    if (!isConnected()) {
      throw new IllegalStateException("Attempt to fill taxon to unconnected database");
    }
    return taxa.copyToDataBase(wsTaxon, ws, cat);
  }

  public Genus fillGenusFromWorkspace(SBdb ws, Genus wsGenus) throws SQLException, SBException, SBPermissionException {

    if (!isConnected()) {
      throw new IllegalStateException("Attempt to fill genus to unconnected database");
    }
    return taxa.copyToDataBase(wsGenus, ws);
  }

  public Category fillCategory(SBdb db, Category dbCat) throws SQLException {

    if (isConnected()) {
      throw new IllegalStateException("Attempt to fill Category to connected database");
    }
    return taxa.fillCategory(dbCat, db);
  }

  void fillAbundanceScheme(SBdb SB, int abnSchID) throws SQLException, SBException {

    // Abundance schemes are matched by ID, so filling the same scheme twice adds it only once.
    if (getAbnScheme(abnSchID, false) == null) {
      final AbnScheme abnScheme = new AbnScheme(this, SB.getAbnScheme(abnSchID, true));
      abnSchemes.add(abnScheme);
    }
  }

  void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException {
    if (getEnvScheme(envSchID) == null) {
      final EnvScheme envScheme = EnvScheme.createCopy(SB.getEnvScheme(envSchID), this);
      envSchemes.put(envScheme.getID(), envScheme);
    }
  }

  /**
   * Add a TxGroup to the workspace from a database.
   *
   * @param db
   * @param grpID ID of group in database
   * @throws SQLException
   * @throws SBException
   */
  public void fillTxGroup(SBdb db, int grpID) throws SQLException, SBException {

    // Copying runs only from a connected database into an unconnected workspace.
    if (isConnected() || !db.isConnected()) {
      throw new IllegalStateException("Illegal workspace copy");
    }
    // The workspace group is keyed by the database group ID. An already copied group is left as it
    // is.
    if (getTxGroup(grpID) != null) {
      return;
    }
    final TxGroup dbGroup = db.getTxGroup(grpID);
    // Creator and modifier users are copied before the group, so the workspace audit can name
    // them. A value of 0 or less means no user is recorded.
    if (dbGroup.getAudit().getCreator() > 0) {
      fillUser(db, dbGroup.getAudit().creator);
    }
    if (dbGroup.getAudit().getModifier() > 0) {
      fillUser(db, dbGroup.getAudit().modifier);
    }
    final TxGroup wsGroup = TxGroup.copyToWorkspace(this, dbGroup);
    // add the species
    List<Taxon> wsTaxa = new ArrayList<Taxon>();
    final Statement dbStmt = (db.getDatabase() != null)
            ? db.getDatabase().createStatement() : null;
    // Taxa are copied with their type image sets. Taxa and genera are gathered first and added to
    // the group together afterwards.
    for (Taxon dbTaxon : db.getTxGroupTaxa(dbGroup, false)) {
      Taxon wsTaxon = fillTaxon(db, dbTaxon, dbStmt, true);
      wsTaxa.add(wsTaxon);
    }
    dbStmt.close();

    // add the genera
    List<Genus> wsGenera = new ArrayList<Genus>();
    for (Genus genus : db.getTxGroupGenera(dbGroup)) {
      wsGenera.add(fillGenus(db, genus));
    }
    try {
      wsGroup.addTaxa(wsTaxa);
      wsGroup.addGenera(wsGenera);
    } catch (SBPermissionException pe) {
      // A workspace group is not restricted, so a permission failure here is treated as an illegal
      // state rather than passed on.
      throw new IllegalStateException("Unexpected permission exception in workspace", pe);
    }
    // The group is stored under the database ID, which makes the check at the top of this method
    // find it on later calls.
    txGroups.put(grpID, wsGroup);
  }

  /**
   * Add a TxGroupSet to the workspace from a database.
   *
   * @param db
   * @param grpSetID ID of group in database
   * @throws SQLException
   * @throws SBException
   */
  public void fillTxGroupSet(SBdb db, int grpSetID) throws SQLException, SBException {

    if (isConnected() || !db.isConnected()) {
      throw new IllegalStateException("Illegal workspace copy");
    }
    if (getTxGroupSet(grpSetID) != null) {
      return;
    }
    final TxGroupSet dbSet = db.getTxGroupSet(grpSetID);
    final TxGroupSet wsSet = TxGroupSet.copyToWorkspace(this, dbSet);
    // add the db groups
    for (TxGroup group : dbSet.getGroups()) {
      fillTxGroup(db, group.getID());
      wsSet.addGroupID(group.getID());
    }
    sets.put(grpSetID, wsSet);
  }

  /**
   * Add a TxList to the workspace from a database.
   *
   * @param db
   * @param list list of taxa
   * @param synSchID ID of synonym scheme from which the preferred taxa of the list are to be retrieved
   * @throws SQLException
   * @throws SBException
   */
  public void fillTxList(SBdb db, List<Taxon> list, int synSchID) throws SQLException, SBException {

    if (isConnected() || !db.isConnected()) {
      throw new IllegalStateException("Illegal workspace copy");
    }

    // copy the taxa of the list and their preferred taxa into the workspace
    List<Taxon> wsTaxa = new ArrayList<Taxon>();

    final Statement dbStmt = (db.getDatabase() != null)
            ? db.getDatabase().createStatement() : null;

    for (Taxon dbTaxon : list) {
      Taxon wsTaxon = fillTaxon(db, dbTaxon, dbStmt, true);
      wsTaxa.add(wsTaxon);
      // Each taxon's preferred taxon in the given scheme is copied too. A synSchID of 0 or less
      // copies only the listed taxa.
      if (synSchID > 0 && dbTaxon.getPreferred(synSchID) != null) {
        wsTaxon = fillTaxon(db, dbTaxon.getPreferred(synSchID), dbStmt, true);
        wsTaxa.add(wsTaxon);
      }
    }
    dbStmt.close();

    if (synSchID > 0) {
      SynonymScheme sysScheme = db.synSch.get(synSchID);
      final SynonymScheme wsSysScheme = sysScheme.copyToWorkspace(this, true);
      // make sure the synonym schemes are loaded in the workspace
      getSynSchemes();
      synSch.put(synSchID, wsSysScheme);
    }
  }

  /**
   * Get ID of IGD scheme. If the scheme does not exist it will be created.
   *
   * @param string scheme name
   * @param igdType
   * @param discID discipline
   * @return ID of scheme
   * @throws SQLException
   * @throws SBException
   */
  public int getAddIGDScheme(String string, int igdType, char discID) throws SQLException, SBException {

    IGDScheme scheme = getIGDScheme(string, igdType);
    if (scheme == null) {
      scheme = new IGDScheme(this, igdType, string, Discipline.getDisc(discID),
              (igdType == 10) ? IGDScheme.SequenceType.DEPOSITIONAL : null, 0);
      // The scheme is stored before it is cached, so its ID is set when it is returned.
      scheme.storeDetails();
      addIGDScheme(scheme);
      System.out.println("Added IGD Scheme: " + scheme);
    }
    return scheme.getSchID();
  }

  /**
   * Find an ID above every ID in map.
   *
   * @param schID initial ID proposed
   * @param schemeMap collection of existing IGDSchemes
   * @return input ID or higher
   */
  private int findMaxID(int schID, HashMap<Integer, IGDScheme> schemeMap) {

    if (schemeMap == null) {
      return schID;
    }
    final Iterator<Integer> it = schemeMap.keySet().iterator();
    while (it.hasNext()) {
      int existingID = it.next();
      if (existingID >= schID) {
        schID = existingID + 1;
      }
    }
    return schID;
  }

  /**
   * Checks whether this event is used by any restricted composite standard,
   * well or chart correlation.
   *
   * @param event
   * @return false if the event is used by one of these that is restricted,
   * true otherwise.
   * @throws SQLException
   * @throws SBException
   */
  public boolean canDeleteSBEvent(SBEvent event) throws
          SQLException, SBException {

    try (Statement stmt = getDatabase().createStatement()) {
      String[] sqla = new String[3];
      sqla[0] = "SELECT acm FROM " + DBTableName("CMPSTDEV") + " e, "
              + DBTableName("CMPSTD") + " c WHERE e.ev_id="
              + event.getEvID() + " AND e.std_id=c.std_id";
      sqla[1] = "SELECT acm FROM " + DBTableName("WELL_IDENT")
              + " w, " + DBTableName("EVENTS") + " e WHERE e.ev_id="
              + event.getEvID() + " AND w.well_id=e.well_id";
      sqla[2] = "SELECT acm FROM " + DBTableName("CHARTCORR") + " c, "
              + DBTableName("CHTLN_EV") + " e WHERE e.ev_id="
              + event.getEvID() + " AND c.CORRSCH_ID=e.CORRSCH_ID";
      // The three tables are checked in turn: composite standards, wells and chart correlations.
      // The first row with acm equal to 128 ends the search and blocks the delete.
      for (String sql : sqla) {
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
          int acm = rs.getInt("acm");
          if (acm == 128) {
            return false;
          }

        }
      }
    }
    return true;
  }

  /**
   * Deletes database entry for event and removes each reference to it from
   * the wells and composite standards.
   *
   * @param event
   * @throws SBException
   * @throws SBPermissionException
   * @throws SQLException
   */
  public void deleteSBEvent(SBEvent event) throws
          SQLException, SBPermissionException, SBException {
    // The event row is deleted first. The loops below then only drop references to it held in
    // memory.
    events.deleteEvent(event.getEvID());
    Iterator<Well> wit = getWellIterator();
    while (wit.hasNext()) {
      Well well = wit.next();
      // Interpretations are loaded before they are scanned, so wells that were not loaded yet are
      // also cleared of the event.
      well.loadInterps();
      Iterator<WellInterp> iit = well.getInterpIterator();
      while (iit.hasNext()) {
        WellInterp interp = iit.next();
        if (interp.getEvents() != null) {
          Iterator<WellEvent> evIt = interp.getEvents().iterator();
          while (evIt.hasNext()) {
            WellEvent wellEvent = evIt.next();
            // Events are matched by identity, so only references to this exact object are removed.
            if (wellEvent.getEvent() == event) {
              evIt.remove();
            }
          }
        }
      }
    }

    if (this.compositeStandards != null) {
      for (CompositeStandard std:compositeStandards.values()){
        std.loadEvents();
        // Matches are collected first and deleted afterwards, so the event list is not changed
        // while it is being read.
        LinkedList<CompositeStandardEvent> toKill= new LinkedList<>();
        for (CompositeStandardEvent cmpEvent : std.getEvents()){
          if (cmpEvent.getEvent()==event) toKill.add(cmpEvent);
        }
        if (!toKill.isEmpty()) std.deleteEvents(toKill);
      }
    }    
                
    // Observers are marked as changed here but are not notified by this method.
    setChanged();
  }

  public void clearUsers() {
    if ((users != null)) {
      users.clear();
      users = null;
    }
  }

  /**
   * Delete overlay and remove from current overlay HashMap
   *
   * @param overlay
   * @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
   */
  public void deleteOverlay(Overlay overlay) throws SQLException, SBException, SBPermissionException {
    // The stored object is deleted before the cache entry is removed, so a failed delete leaves
    // the overlay cached.
    overlay.delete();
    overlays.remove(overlay.getOvrID());
    updateAuditTrail("OVERLAY", "DELETE " + overlay + " [" + overlay.getOvrID() + "]");
  }

  /**
   * Delete composite standard and remove from current composite standard Hashmap
   *
   * @param std
   * @throws SQLException
   * @throws SBException
   */
  public void deleteCompositeStandard(CompositeStandard std) throws SQLException, SBException {
    std.delete();
    compositeStandards.remove(std.getStdID());
    updateAuditTrail("CMPSTD", "DELETE " + std.getName() + " [" + std.getID() + "]");
  }

  /**
   * @return the sipmDicts
   */
  public HashMap<Integer, String> getSIPMDicts() throws SQLException {
    if (sipmDicts == null) {
      loadSipmDicts();
    }
    return sipmDicts;
  }

  private void loadSipmDicts() throws SQLException {

    sipmDicts = new HashMap<Integer, String>();
    // The dictionary cache is filled once, then kept up to date by add and delete, not reloaded.
    String sql = "SELECT ccode,txt FROM " + DBTableName("sipmdict") + " ORDER BY ccode";
    try (Statement stmt = getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(modQuery(sql));
      while (rs.next()) {
        final int countryCode = rs.getInt("ccode");
        final String text = rs.getString("txt");
        sipmDicts.put(countryCode, text);
      }
    }
  }

  /**
   * Get description of Numeric code dictionary.
   *
   * @param cCode
   * @return description, or null if there is none
   * @throws SQLException
   */
  public String getSipmDict(int cCode) throws SQLException {
    if (sipmDicts == null) {
      loadSipmDicts();
    }
    return sipmDicts.get(cCode);
  }

  /**
   * Add a numeric code dictionary.
   *
   * @param sipmArea
   * @return ASG/SIPM code of added dictionary
   */
  public int addSipmDict(String sipmArea) throws SQLException, SBException {

    int ccode;
    {
      try (Statement stmt = getDatabase().createStatement()) {
        // Names are compared in upper case, so a name that differs only in case counts as a
        // duplicate.
        String sql = "SELECT ccode FROM " + DBTableName("sipmdict")
                + " WHERE ucase(txt)=?";
        try (PreparedStatement pstmt = getDatabase().prepareStatement(modQuery(sql))) {
          pstmt.setString(1, sipmArea.toUpperCase());
          ResultSet rs = pstmt.executeQuery();
          if (rs.next()) {
            throw new SBException("SIPMDict entry already exists: " + sipmArea);
          }
        }
        // The new code comes from the control table. It is also checked against the cache, which
        // getSipmDict loads if needed, so sipmDicts is not null at the put below.
        ccode = nextControl("sipmdict", "ccode");
        if (getSipmDict(ccode) != null) {
          throw new SBException("New ccode in SipmDict already exists");
        }
        sql = "INSERT INTO " + DBTableName("sipmdict") + "(ccode,txt) VALUES (" + ccode + ","
                + SB.DBString(sipmArea) + ")";
        stmt.executeUpdate(modQuery(sql));
      }
    }
    sipmDicts.put(ccode, sipmArea);
    return ccode;
  }

  /**
   * Delete numeric code dictionary.
   *
   * @param ccode
   * @return ASG/SIPM code of deleted dictionary
   * @throws SBPermissionException if user does not have write privileges.
   */
  public int deleteSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {

    if (!SBRestrictable.canWrite(this)) {
      throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
    }

    try (Statement stmt = getDatabase().createStatement()) {
      // Entries for the dictionary are deleted before the dictionary row itself.
      String sql = "DELETE FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
      stmt.executeUpdate(modQuery(sql));
      sql = "DELETE FROM " + DBTableName("sipmdict") + " WHERE ccode=" + ccode;
      stmt.executeUpdate(modQuery(sql));
    }
    sipmDicts.remove(ccode);
    return ccode;
  }

  /**
   * Clear taxa from a numeric code dictionary.
   *
   * @param ccode
   * @return ASG/SIPM code of cleared dictionary
   */
  public int clearSipmDict(int ccode) throws SQLException, SBException, SBPermissionException {

    if (!SBRestrictable.canWrite(this)) {
      throw new SBPermissionException("Insufficient privilege to delete numeric code dictionary");
    }

    try (Statement stmt = getDatabase().createStatement()) {
      // Only the entries are removed. The dictionary name and its code stay, and the cache is
      // unchanged.
      String sql = "DELETE FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
      stmt.executeUpdate(modQuery(sql));
    }
    return ccode;
  }

  /**
   * Get number of species within a dictionary.
   *
   * @param ccode
   * @return number of taxa in dictionary
   */
  public int getSipmDictEntryCount(int ccode) throws SQLException, SBException {
    int nSpec = 0;
    try (Statement stmt = getDatabase().createStatement()) {
      String sql = "SELECT count(spec_id) AS nSpec FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;

      ResultSet rs = stmt.executeQuery(modQuery(sql));
      // A count query always returns one row, so a missing row is reported as an error.
      if (!rs.next()) {
        throw new SBException("Error getting number of species from sipmcode table");
      }
      nSpec = rs.getInt("nSpec");
    }
    return nSpec;
  }

  /**
   * Get taxa in a dictionary.
   *
   * @param ccode
   * @param keyIsSpecID Specifies whether return hashmap is keyed on specID or sipmCode
   * @return map between specID and sipmCode of the taxa in the dictionary
   */
  public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {
    try (Statement stmt = getDatabase().createStatement()) {
      String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
      ResultSet rs = stmt.executeQuery(modQuery(sql));
      HashMap<Integer, Integer> dict = new HashMap<Integer, Integer>();
      while (rs.next()) {
        int specID = rs.getInt("spec_id");
        int sipmCode = rs.getInt("sipm_code");
        if (keyIsSpecID) {
          dict.put(specID, sipmCode);
        } else {
          // When keyed by sipm code, a code shared by several species keeps only the last one
          // read.
          dict.put(sipmCode, specID);
        }
      }
      return dict;
    }
  }

  /**
   * Delete a log definition and remove it from the current log definitions.
   *
   * @param d
   * @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
   */
  public void deleteLogdef(LogDef d) throws SQLException, SBException, SBPermissionException {
    // The stored definition is deleted first, then the cache entry keyed by its abbreviation is
    // removed.
    d.delete();
    logDef.remove(d.getAbr());
    updateAuditTrail("LOGDEF", "DELETE " + d.getTitle() + " [" + d.getAbr() + "]");
  }

  /**
   * Add a log definition to the current database.
   *
   * @param abr Abbreviation of log
   * @param title Description of log
   * @return the stored log definition
   * @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
   */
  public LogDef addLogDef(String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour,
          Color lineColour, int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException, SBPermissionException {
    LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);

    // The definition is stored before it is cached. An entry with the same abbreviation replaces
    // the earlier one in the map.
    newEntry.store();
    logDef.put(abr, newEntry);

    return newEntry;
  }
}
