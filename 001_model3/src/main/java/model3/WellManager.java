/*
 * Keeps the in-memory cache of wells, well lists and projects for one data model. When the model
 * is connected, wells are loaded on demand from the database; in a workspace they exist only in
 * memory. Well lists and projects are read in bulk on first use. After that, the refresh methods
 * keep them in step with the database by comparing update timestamps and notifying listeners. A
 * well's membership in a list is held both in the membership table and in the well's header, and
 * the add, remove and delete methods change both before firing list or project callbacks. The
 * class also orders wells by location, writes placemark markup and merges co-occurrence records.
 */
package model3;

import com.valdetix.model3.project.WellListRepository;
import com.valdetix.model3.well.WellGeoSort;
import com.valdetix.model3.well.WellRepository;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.util.DateUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.swing.DefaultComboBoxModel;

import model3.exception.SuppressedSQLException;
import model3.project.Project;
import model3.project.WellList;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * WellManager holds the loaded wells
 * as HashMap<int well_id,Well>, together with the well lists and projects.
 * In a workspace, wellListID=0 means all wells
 *
 */
public class WellManager implements WellRepository<Well>, WellListRepository<WellList> {

    /**
     * The data model this cache serves; its isConnected() decides throughout whether an operation
     * goes to the database or stays in memory as a workspace.
     */
    private final SBdb sbdb;
    /**
     * Loaded wells keyed by well ID. In a connected model it fills lazily through getWell; in a
     * workspace it is the only store, so a well absent here does not exist there.
     */
    private final HashMap<Integer, Well> wells = new HashMap<>();
    /**
     * Well lists keyed by ID. The TreeMap iterates in ascending ID order, so name lookups that
     * stop at the first match return the lowest ID.
     */
    private final LoadedTreeMap<Integer, WellList> wellLists = new LoadedTreeMap<>();
    /**
     * Projects keyed by project ID, also iterated in ascending ID order. Whether they have been
     * read is tracked by projectsLoaded.
     */
    private final LoadedTreeMap<Integer, Project> projects = new LoadedTreeMap<>();
    private static final Logger LOGGER = Logger.getLogger(WellManager.class.getName());
    /**
     * Set by loadProjects; until then refreshProjects returns at once.
     */
    private boolean projectsLoaded = false;

    WellManager(SBdb sbdb) {
        this.sbdb = sbdb;
    }

    /**
     * A TreeMap with a flag recording whether its contents were read in bulk, so lazy loading runs
     * once and refreshes skip data never read.
     */
    private static class LoadedTreeMap<K, V> extends TreeMap<K, V> {

        private boolean loaded = false;

        void setLoaded() {
            loaded = true;
        }

        boolean isLoaded() {
            return loaded;
        }
    }

    /**
     * Iterates the live values of loaded wells only, in hash order, without touching the database;
     * changing the map during iteration makes the iterator fail on its next step.
     */
    Iterator<Well> getWellIterator() {

        return wells.values().iterator();
    }

    /**
     * Sorts the caller's list in place by repeated adjacent swaps until a full pass finds no
     * inversion. Wells missing either coordinate are taken out first and appended at the end in
     * their original order. NS puts higher latitudes first, SN lower, WE smaller longitudes first,
     * EW larger; any other direction leaves the order unchanged. Example with NS and latitudes 10
     * then 20: 10 < 20 marks the pair unsorted, so the 10 well moves after the 20 well.
     */
    public static void sortWells(List<Well> list, WellGeoSort direction) {

        List<Well> removed = new LinkedList<>();
        Iterator<Well> it = list.iterator();
        while (it.hasNext()) {
            Well w = it.next();
            if (w.getHeader().getLat_dec() == null || w.getHeader().getLong_dec() == null) {
                it.remove();
                removed.add(w);
            }
        }

        // With fewer than two located wells there is nothing to compare, but the removed wells
        // still have to be put back.
        if (list.size() < 2) {
            list.addAll(removed);
            return;
        }
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 1; i < list.size(); i++) {
                Well w1 = list.get(i - 1);
                Well w2 = list.get(i);
                // sorted accumulates over the pass: it is reset for this pair's test and then
                // ANDed with the earlier result, so one inversion anywhere forces another pass.
                boolean passSorted = sorted;
                sorted = true;
                switch (direction) {
                    case NS:
                        if (w1.getHeader().getLat_dec() < w2.getHeader().getLat_dec()) sorted = false;
                        break;
                    case SN:
                        if (w1.getHeader().getLat_dec() > w2.getHeader().getLat_dec()) sorted = false;
                        break;
                    case WE:
                        if (w1.getHeader().getLong_dec() > w2.getHeader().getLong_dec()) sorted = false;
                        break;
                    case EW:
                        if (w1.getHeader().getLong_dec() < w2.getHeader().getLong_dec()) sorted = false;
                        break;
                    default:
                        break;
                }
                if (!sorted) {
                    // Removing w1 shifts w2 down to index i-1, and inserting w1 at i completes the
                    // swap of the adjacent pair.
                    list.remove(i - 1);
                    list.add(i, w1);
                }
                sorted = sorted && passSorted;
            }
        }

        // Now tack on the wells without coordinates
        list.addAll(removed);
    }

    /**
     * Same members as getWells(int) but reordered by sortWells; wells without coordinates keep the
     * natural order from getWells at the end.
     */
    List<Well> getWells(int wellListID, WellGeoSort order) throws SQLException, SBException {

        List<Well> list = getWells(wellListID);
        sortWells(list, order);
        return list;
    }

    /**
     * Makes sure the lists are read, then collects the project ID of each cached list named in the
     * well's header. List IDs with no cached list are skipped, and a failed load is rethrown
     * unchecked without rollback.
     */
    Set<Integer> getProjIDs(Well well) {

        try {
            loadWellLists();
        } catch (SQLException sqle) {
            throw SuppressedSQLException.withoutRollback(sqle);
        }

        return well.getHeader().getWellListIDs().stream()
                .filter(wlID -> wellLists.containsKey(wlID))
                .map(wlID -> wellLists.get(wlID).getProjID())
                .collect(Collectors.toSet());
    }

    /**
     * Returns the members of one list, sorted by the wells' natural order. When connected, member
     * IDs come from the membership table and each well is fetched through getWell, which caches it
     * as a side effect. Wells refused for permission or reported missing are logged and left out,
     * while any other SBException aborts. In a workspace the cached wells are filtered by their
     * header's membership.
     */
    List<Well> getWells(int wellListID) throws SQLException, SBException {

        ArrayList<Well> list = new ArrayList<>();
        if (sbdb.isConnected()) {

            String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELLIST_MBR")
                    + " WHERE WELLIST_ID=" + wellListID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    try {
                        Well well = getWell(rs.getInt("well_id"));
                        assert well.getHeader().isWellListMember(wellListID);
                        list.add(well);
                    } catch (SBException e) {
                        // getWell wraps a permission refusal as the cause of an SBException, so
                        // only that case is skipped here; an SBException without a cause, or with
                        // another cause, propagates.
                        if (e.getCause() == null || !(e.getCause() instanceof SBPermissionException)) {
                            throw e;
                        }
                        LOGGER.log(Level.WARNING, "Did not add well to well list: {0}", e.getMessage());
                    } catch (WellHeader.MissingWellException e) {
                        LOGGER.log(Level.WARNING, "Missing well: did not add well to well list: {0}", e.getMessage());
                    }
                }
            }

        } else {

            for (Well well : wells.values()) {
                // wellListID 0 meaning all wells is handled only in this workspace branch; the
                // connected branch queries rows for ID 0 like any other ID.
                if (wellListID==0 || well.getHeader().isWellListMember(wellListID)) {
                    list.add(well);
                }
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * The iterator runs over a freshly built sorted list, so later changes to the cache do not
     * affect it.
     */
    Iterator<Well> getWellIterator(int wellListID) throws SQLException, SBException {

        return getWells(wellListID).iterator();
    }

    /**
     * Repository form of getWells: SQL failures become SuppressedSQLException without rollback,
     * and other SBExceptions are wrapped in RuntimeException.
     */
    public Stream<Well> getWellStream(int wellListID) {
        try {
            List<Well> w = getWells(wellListID);
            return w.stream();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        } catch (SBException e) {
            throw new RuntimeException(e);
        }
    }

    Iterator<Well> getWellIterator(int wellListID, WellGeoSort order) throws SQLException, SBException {

        return getWells(wellListID, order).iterator();
    }

    /**
     * Merges the members of the project's cached lists into a TreeSet, so a well in several of
     * those lists appears once and the iterator follows the wells' natural order. Only lists
     * already in the wellLists cache are consulted.
     */
    public Iterator<Well> getProjectWells(int projID) throws SuppressedSQLException {

        TreeSet<Well> projectWells = new TreeSet<>();
        try {
            for (WellList list : wellLists.values()) {
                if (list.getProjID() != projID) {
                    continue;
                }
                projectWells.addAll(getWells(list.getID()));
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        } catch (SBException e) {
            throw new RuntimeException(e);
        }
        return projectWells.iterator();
    }

    /**
     * Unchecked wrapper around getWellIterator(int) for the repository interface.
     */
    public Iterator<Well> getWellListWells(int wellListID) throws SuppressedSQLException {

        try {
            return getWellIterator(wellListID);
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        } catch (SBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds and sorts the full member list just to count it, so in a connected model it queries
     * and may load every member well.
     */
    int getnWells(int wellListID) throws SQLException, SBException {
        
        return getWells(wellListID).size();
    }

    /**
     * Indexes into the loaded wells sorted by natural order, a list rebuilt on every call. nWell
     * must be in 0..size()-1 or the list throws IndexOutOfBoundsException.
     */
    Well getWellAt(int nWell) {

        ArrayList<Well> list = new ArrayList<>(wells.values());
        Collections.sort(list);
        return list.get(nWell);
    }

    /**
     * Returns the cached well, or when connected builds it from the database and caches it; in a
     * workspace an uncached ID yields null. A constructor IllegalArgumentException or
     * SBPermissionException is rethrown as an SBException carrying it as the cause, which getWells
     * relies on to tell permission refusals apart.
     */
    Well getWell(int wellID) throws SQLException, SBException {

        Well well = wells.get(wellID);
        if (well == null && sbdb.isConnected()) {
            try {
                well = new Well(sbdb, wellID);
                wells.put(wellID, well);
            } catch (IllegalArgumentException | SBPermissionException pe) {
                throw new SBException(pe.getMessage(), pe);
            }
        }
        return well;
    }

    /**
     * An SBException is rethrown as a RuntimeException around its cause, not around the
     * SBException itself.
     */
    @Override
    public Well getWellByID(int wellID) {
        try {
            return getWell(wellID);
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        } catch (SBException sbe) {
            throw new RuntimeException(sbe.getCause());
        }
    }

    /**
     * Registers an already built well. ID 0 is refused. Re-adding the very same instance trips an
     * assertion and is otherwise a no-op, while a different well under a taken ID is refused.
     */
    void addWell(Well well) {

        if (well.getWellID() == 0) {
            throw new IllegalArgumentException("Attempt to add well with ID 0");
        }
        if (wells.get(well.getWellID()) != null) {
            if (wells.get(well.getWellID()) == well) {
                assert false;
                return;
            }
            throw new IllegalArgumentException("Attempt to add duplicate well");
        }
        wells.put(well.getWellID(), well);
    }

    /**
     * Creates a new database well from a header. Two checks run before an ID is drawn from the
     * control table: the well code must not exist yet, and the country must not be blank. A blank
     * description is replaced by a creation note with today's date in the database date format.
     * The new well is cached, then loadAcm runs on it with a statement closed right afterwards.
     */
    Well addWell(com.valdetix.model3.well.WellHeader header) throws SQLException, SBException {

        String sql = "SELECT well_code FROM " + sbdb.DBTableName("wells") + " WHERE well_code=?";
        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setString(1, header.getWellCode());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                throw new SBException("Well code: '" + header.getWellCode()
                        + "' Already exists. Well not saved");
            }
        }

        if(header.getCountry().isBlank()) throw new SBException("Cannot add well '"+header.getWellCode()+"': country name missing");
        if (header.getDescription().isBlank())
            header.setDescription("Created: " + DateUtils.DB_DATE_FORMAT.format(LocalDate.now()));

        int wellID = sbdb.nextControl("WELLS", "WELL_ID");
        Well well = new Well(sbdb, wellID, header);
        addWell(well);

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            well.loadAcm(sbdb, stmt);
        }

        return well;
    }

    /**
     * Adds a file-backed well to a workspace and reads its samples right away. A wellID of zero or
     * below asks for the next free ID; a positive ID that is already taken makes addWell refuse
     * the well. Checked failures surface as RuntimeException.
     */
    WsWell addWellToWorkspace(int wellID, String filePath, com.valdetix.model3.well.WellHeader header) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to add workspace well to connected database");
        }
        if (wellID <= 0) {
            wellID = getNextWellID();
        }
        try {
            WsWell well = new WsWell(sbdb, wellID, filePath, header);
            addWell(well);
            well.getSamples();
            return well;
        } catch (SQLException | SBException | SBPermissionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one more than the highest loaded well ID, or 1 when none are loaded. For example,
     * loaded IDs 3 and 7 give 8; gaps below the maximum are not reused.
     */
    private int getNextWellID() {
        int wellID = 1;
        for (Well well : wells.values()) {
            if (well.getWellID() >= wellID) {
                wellID = well.getWellID() + 1;
            }
        }
        return wellID;
    }

    /**
     * Copies a well from a connected model into this workspace under the same well ID. If that ID
     * is already loaded, the existing entry is returned as is, cast to WsWell, so a non-workspace
     * well under that ID makes the cast fail.
     */
    WsWell addWellToWorkspace(Well dbWell) {

        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to add workspace well to connected database");
        }
        if (!dbWell.getDataModel().isConnected()) {
            throw new IllegalArgumentException("Attempt to copy workspace well to workspace");
        }
        if (wells.get(dbWell.getWellID()) != null) {
            return (WsWell) wells.get(dbWell.getWellID());
        }
        try {
            WsWell well = new WsWell(sbdb, dbWell);
            addWell(well);
            well.getSamples();
            return well;
        } catch (SQLException | SBException | SBPermissionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a workspace well from an XML element and its zip archive, always under a fresh ID
     * from getNextWellID.
     */
    void parseWell(Element xml, Set<Integer> dataTypes, ZipFile zip, String fileName) throws SQLException, SBException,
            ParseException, SBPermissionException {
        int wellID = getNextWellID();
        WsWell well = new WsWell(sbdb, xml, dataTypes, zip, fileName, wellID);
        addWell(well);
    }

    /**
     * Deletes a well, which must be the very instance held in the cache. When connected, write
     * permission is checked first, then the database rows are removed and the audit trail is
     * written. In both modes the well then leaves the cache, and each well list named in its
     * header gets an audit update and a wellRemoved callback; lists unknown to the cache are
     * skipped.
     */
    void deleteWell(Well well) throws SQLException, SBException, SBPermissionException {

        if (wells.get(well.getWellID()) != well) {
            throw new IllegalStateException("Attempt to delete well which was not loaded");
        }
        if (sbdb.isConnected()) {
            if (!well.canWrite(sbdb, null)) {
                throw new SBPermissionException(well.getDeniedReason(sbdb, "well", true));
            }
            Well.deleteWell(sbdb, well.getWellID(), well.getWellCode());
            sbdb.updateAuditTrail("WELL", "DELETE " + well.toString() + " [" + well.getWellID() + "]");
        }
        // Always remove the well, even if the database is not connected
        wells.remove(well.getWellID());

        // The header is read after the well has left the cache; nothing in this method clears its
        // list memberships.
        for (Integer wellListID : well.getHeader().getWellListIDs()) {
            WellList wellList = getWellList(wellListID);
            if (wellList == null) {
                continue;
            }
            wellList.updateAudit(sbdb);
            wellList.getListeners().forEach(wellListObserver -> wellListObserver.wellRemoved(well));
        }
    }

    /**
     * Counts only loaded wells, not every well in the database.
     */
    int size() {

        return wells.size();
    }

    /**
     * Reads all well lists in one query on first use. Without a connection nothing is read, but
     * the cache is still marked loaded, so later calls return at once.
     */
    private void loadWellLists() throws SQLException {

        if (wellLists.isLoaded()) {
            return;
        }

        if (sbdb.isConnected()) { // database vs. workspace
            String sql = "SELECT wellist_id,proj_id,name,descr," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("WELLIST");
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int wellListID = rs.getInt("wellist_id");
                    int projID = rs.getInt("proj_id");
                    String name = rs.getString("name");
                    String descr = rs.getString("descr");
                    Audit audit = new Audit(rs);
                    WellList wellList = new WellList(wellListID, projID, name, descr, audit);
                    wellLists.put(wellListID, wellList);
                }
            }
        }
        wellLists.setLoaded();
    }

    /**
     * Adding before the bulk load is flagged by an assertion, or by a console warning when
     * assertions are off; the put goes ahead either way under the map's lock.
     */
    private void putWellList(WellList wellList) {

        if (wellList == null) {
            throw new IllegalArgumentException("Attempt to put null wellList");
        }
        if (!wellLists.isLoaded()) {
            assert false;
            System.out.println("WARNING: wellLists not loaded!");
        }
        synchronized (wellLists) {
            wellLists.put(wellList.getID(), wellList);
        }
    }

    /**
     * Creates and stores a well list in a project. The name must be non-empty, is trimmed, and
     * must not match another list of the same project ignoring case; lists in other projects may
     * share it. The ID comes from the control table, the list is written and cached, and the
     * project's audit is updated and its listeners told. An unknown project raises
     * IllegalArgumentException after the list has been stored.
     */
    WellList addWellList(String name, String descr, int projID) throws SQLException, SBPermissionException, InvalidFieldException {

        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("Attempt to add wellList with no name");
        }

        name = name.trim();
        loadWellLists();

        // Check availability
        for (WellList wellList : wellLists.values()) {
            if (wellList.getProjID() == projID && wellList.getName().equalsIgnoreCase(name)) {
                throw new InvalidFieldException("That name is already used in the project");
            }
        }

        int wellListID = sbdb.nextControl("WELLIST", "WELLIST_ID");

        WellList wellList = new WellList(wellListID, projID, name, descr, new Audit());
        wellList.store(sbdb);
        putWellList(wellList);
        updateProjectAuditAndNotifyListeners(projID);
        return wellList;
    }

    /**
     * Loads projects if needed, updates the project's audit record and fires
     * projectWellListsChanged; an unknown project ID is an IllegalArgumentException.
     */
    private void updateProjectAuditAndNotifyListeners(int projID) throws SQLException {
        loadProjects();
        Project project = projects.get(projID);
        if (project == null) {
            throw new IllegalArgumentException("No project for projID " + projID);
        }
        project.updateAudit(sbdb);
        project.getListeners().forEach(l -> l.projectWellListsChanged(project));
    }

    /**
     * Deletes each of the project's lists first, and each deletion updates the project audit and
     * notifies its listeners. It then deletes the project itself, drops it from the cache and
     * writes the audit trail. An unknown ID is refused before anything is deleted.
     */
    void deleteProject(int projID) throws SQLException, SBPermissionException {

        loadProjects(); // should be loaded, but just in case
        Project project = projects.get(projID);
        if (project == null) {
            throw new IllegalStateException("Attempt to delete project: "+projID+" which did not exist");
        }
        for (WellList wellList : getWellLists(projID)) {
            deleteWellList(wellList.getID());
        }
        project.delete(sbdb);
        synchronized (projects) {
            projects.remove(projID);
        }
        sbdb.updateAuditTrail("PROJECT", "DELETE " + project.getName() + " [" + projID + "]");
    }

    /**
     * Removes a list from the database and clears its ID from each loaded well's header. It then
     * drops the list from the cache, updates the owning project and writes the audit trail. Wells
     * that are not loaded are not touched.
     */
    void deleteWellList(int wellListID) throws SQLException, SBPermissionException {
        loadWellLists(); // should be loaded, but just in case
        WellList wellList = wellLists.get(wellListID);
        if (wellList == null) {
            throw new IllegalStateException("Attempt to delete well list which did not exist");
        }
        wellList.delete(sbdb);

        // remove all loaded wells from this well list
        for (Well well : wells.values()) {
            well.getHeader().removeFromWellList(wellListID);
        }
        synchronized (wellLists) {
            wellLists.remove(wellListID);
        }
        updateProjectAuditAndNotifyListeners(wellList.getProjID());
        sbdb.updateAuditTrail("WELLLIST", "DELETE " + wellList.getName() + " [" + wellListID + "]");
    }

    /**
     * Fills a combo model with all projects in their natural order; with includeDefault set,
     * callers must expect element 0 to be a String rather than a Project.
     */
    void loadProjectCombo(DefaultComboBoxModel model, boolean includeDefault) throws SQLException {

        loadProjects();

        if (includeDefault) {
            // first item stands for no project
            model.addElement("<none>");
        }
        List<Project> list = new ArrayList<>(projects.values());
        Collections.sort(list);
        for (Project p : list) {
            model.addElement(p);
        }
    }

    /**
     * Returns a new sorted list, so callers may change it without affecting the cache.
     */
    List<Project> getProjects() throws SuppressedSQLException {
        try {
            loadProjects();
            List<Project> list = new ArrayList<>(projects.values());
            Collections.sort(list);
            return list;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Finds the first list whose name matches ignoring case, searching every project in ascending
     * list ID order, and iterates its members. Returns null, not an empty iterator, when no name
     * matches.
     */
    Iterator<Well> getWellIterator(String wellListName) throws SQLException, SBException {

        loadWellLists();

        WellList wellList = null;
        for (WellList p : wellLists.values()) {
            if (p.getName().equalsIgnoreCase(wellListName)) {
                wellList = p;
                break;
            }
        }

        if (wellList != null) {
            return getWells(wellList.getID()).iterator();
        }
        return null;

    }

    /**
     * Null for an unknown ID; SQL errors from the first load are rethrown unchecked.
     */
    @Override
    public WellList getWellList(int wellListID) throws SuppressedSQLException {
            try {
                loadWellLists();
            } catch (SQLException sql) {
                throw SuppressedSQLException.withoutRollback(sql);
            }
            return wellLists.get(wellListID);
    }

    WellList getDefaultWellList(int projID) {
        return getDefaultWellList(projID, true);
    }

    /**
     * Chooses a project's default list: the list named like the project, ignoring case, which
     * addProject creates. Otherwise, when useAnyDefault is set, it takes the first of the
     * project's lists in sorted order. The project is looked up in the cache without loading it,
     * so an uncached project gives null. With useAnyDefault set and no lists at all, get(0) throws
     * IndexOutOfBoundsException.
     */
    WellList getDefaultWellList(int projID, boolean useAnyDefault) {

        Project project = projects.get(projID);
        if (project == null) {
            return null;
        }
        List<WellList> projectWellLists = getWellLists(projID);
        for (WellList wellList : projectWellLists) {
            if (wellList.getName().equalsIgnoreCase(project.getName())) {
                return wellList;
            }
        }
        if (!useAnyDefault) {
            return null;
        }
        return projectWellLists.get(0);
        // if no wellList was found with the same name as the project,
        // then the first wellList is the default.
    }

    /**
     * Returns the lists of one project sorted by their natural order; the result is empty when the
     * project has none or is unknown.
     */
    @Override
    public List<WellList> getWellLists(int projectID) throws SuppressedSQLException {
        try {
            loadWellLists();
        } catch (SQLException sqle) {
            throw SuppressedSQLException.withoutRollback(sqle);
        }

        List<WellList> list = wellLists.values().stream()
                .filter(wllst -> wllst.getProjID() == projectID)
                .collect(Collectors.toList());
        Collections.sort(list);
        return list;
    }

    /**
     * Adds wells to a list in the database and in memory. The caller's list is changed: wells that
     * are already members are removed from it, so afterwards it holds only the newly added wells,
     * and that same list goes to the wellsAdded callback. Example: for [A, B] with A already a
     * member, one insert is made for B, A is dropped from the argument, and listeners get [B].
     * Nothing is audited or notified when every well was already a member.
     */
    void addWells(List<Well> wells, int wellListID) throws SQLException, SBPermissionException {

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        WellList wellList = getWellList(wellListID);

        // add the wells that aren't already in the well-list, then
        // notify the well-list of the additions
        ListIterator<Well> it = wells.listIterator();
        // Insert the wells into the database
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            while (it.hasNext()) {
                Well well = it.next();
                if (!well.getHeader().isWellListMember(wellListID)) {
                    String sql = "INSERT INTO " + sbdb.DBTableName("WELLIST_MBR") + " (wellist_id,well_id) VALUES ("
                            + wellListID + "," + well.getWellID() + ")";
                    stmt.executeUpdate(sbdb.modQuery(sql));
                } else {
                    it.remove();
                }
            }
        }
        // take care of the in-memory representations
        if (!wells.isEmpty()) {
            for (Well well : wells) {
                if (!well.getHeader().isWellListMember(wellListID)) {
                    well.getHeader().addToWellList(wellListID);
                }
            }
            wellList.updateAudit(sbdb);
            wellList.getListeners().forEach(wellListObserver -> wellListObserver.wellsAdded(wells));
        }
    }

    /**
     * Removes each given well that is a member of the list: it deletes the well's membership row
     * with its own statement, clears the header, updates the list audit and fires wellRemoved once
     * per well. Non-members are ignored. An unknown list or an empty collection returns without
     * work, but only after write permission has been checked.
     */
    void removeWellsFromWellList(Collection<Well> wellsToRemove, int wellListID) throws SQLException, SBPermissionException {

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        WellList wellList = getWellList(wellListID);

        if (wellList == null || wellsToRemove.isEmpty()) {
            return;
        }

        for (Well well : wellsToRemove) {
            if (well.getHeader().isWellListMember(wellListID)) {
                // then the well can be removed from the database
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    String sql = "DELETE FROM " + sbdb.DBTableName("WELLIST_MBR") + " WHERE WELLIST_ID=" + wellListID
                            + " AND WELL_ID=" + well.getWellID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                well.getHeader().removeFromWellList(wellListID);
                wellList.updateAudit(sbdb);
                wellList.getListeners().forEach(wellListObserver -> wellListObserver.wellRemoved(well));
            }
        }
    }

    /**
     * Brings cached well lists in line with the database, but only if lists were ever loaded. Each
     * row's update time is compared with the cached one: a newer time reloads the list, an unknown
     * ID adds it, and cached IDs missing from the table are dropped. Every affected list then has
     * its membership re-read and gets wellListChanged, outside the lock.
     */
    void refreshWellLists(Connection conn) throws SQLException, SBException {

        if (!wellLists.isLoaded()) {
            return;
        }
        List<WellList> notifiers = new LinkedList<>();
        synchronized (wellLists) {
            // Look for changes / additions
            HashSet<Integer> keys = new HashSet<>();
            try (Statement stmt = conn.createStatement()) {
                String sql = "SELECT wellist_id,updated FROM " + sbdb.DBTableName("WELLIST");
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int key = rs.getInt("wellist_id");
                    keys.add(key);
                    Timestamp time = rs.getTimestamp("updated");
                    WellList o = wellLists.get(key);
                    if (o != null) {
                        // A null database time never triggers a reload, while a cached list with
                        // no update time is reloaded whenever the database has one.
                        if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                            refreshWellList(o);
                            notifiers.add(o);
                        }
                    } else {
                        WellList newWellList = loadWellList(key);
                        wellLists.put(newWellList.getID(), newWellList);
                        notifiers.add(newWellList);
                    }
                }
            }

            // Look for removals
            if (keys.size() < wellLists.size()) {
                wellLists.values().stream()
                        .filter(wl -> !keys.contains(wl.getID()))
                        .collect(Collectors.toList())
                        .forEach(wl -> {
                            notifiers.add(wl);
                            wellLists.remove(wl.getID());
                        });
            }
        }
        // For a removed list, this sets loaded wells' membership from whatever rows the membership
        // table still holds for that ID.
        for (WellList notifier : notifiers) {
            refreshWellListMembership(notifier.getID());
            notifier.getListeners().forEach(wellListObserver -> wellListObserver.wellListChanged(notifier));
        }
    }

    /**
     * Overwrites the name, description and audit of a cached list from its row. A missing row
     * leaves the list as is, and a changed project ID is treated as an error rather than moving
     * the list.
     */
    private void refreshWellList(WellList wellList) throws SQLException {
        String sql = "SELECT proj_id,name,descr," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("WELLIST") + " WHERE wellist_id=" + wellList.getID();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int projID = rs.getInt("proj_id");
                if (projID != wellList.getProjID()) {
                    throw new IllegalStateException("WellList project has changed");
                }
                wellList.setName(rs.getString("name").trim());
                wellList.setDescription(rs.getString("descr"));
                wellList.setAudit(new Audit(rs));
            }
        }
    }

    /**
     * Builds a list from its row and fails with IllegalStateException if the row is gone; unlike
     * refreshWellList, it does not trim the name.
     */
    private WellList loadWellList(int wellListID) throws SQLException {

        String sql = "SELECT proj_id,name,descr," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("WELLIST") + " WHERE wellist_id=" + wellListID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int projID = rs.getInt("proj_id");
                String name = rs.getString("name");
                String descr = rs.getString("descr");
                Audit audit = new Audit(rs);
                return new WellList(wellListID, projID, name, descr, audit);
            }
        }
        throw new IllegalStateException("WellList with ID " + wellListID + " not found");
    }

    /**
     * Sets each loaded well's header membership for this list from the membership table: wells in
     * the result are added and all others removed. Wells not loaded are not touched.
     */
    private void refreshWellListMembership(int wellListID) throws SQLException {
        String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELLIST_MBR")
                + " WHERE WELLIST_ID=" + wellListID;

        Set<Integer> wellsInList = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                wellsInList.add(rs.getInt("well_id"));
            }
        }

        synchronized (wells) {
            for (Well well : wells.values()) {
                if (wellsInList.contains(well.getWellID())) {
                    well.getHeader().addToWellList(wellListID);
                } else {
                    well.getHeader().removeFromWellList(wellListID);
                }
            }
        }
    }

    /**
     * Refreshes each loaded well with one shared statement from the given connection, iterating a
     * copy of the cached wells.
     */
    void refreshWells(Connection conn) throws SQLException, SBException {

        List<Well> list = new LinkedList<>(wells.values());
        try (Statement stmt = conn.createStatement()) {
            for (Well well : list) {
                well.refresh(stmt);
            }

        }
    }

    /**
     * Writes one KML-style Placemark per located well, in natural order; the caller's list is
     * sorted in place. A well is skipped if either coordinate is null, zero or NaN, since !(abs >
     * 0) is true for all three. Coordinates are written as longitude, then latitude, then the sum
     * of getRTEValue and getSLValue.
     */
    void writeWellLocations(List<Well> wellsToWrite, String title, BufferedWriter out, String eol) throws IOException, SQLException, SBException {

        if (title != null) {
            out.write("<name>" + SB.getXMLstring(title) + "</name>" + eol);
        }
        String br = "<br/>";

        Collections.sort(wellsToWrite);
        for (Well w : wellsToWrite) {
            WellHeader h = w.getHeader();
            if (h.getLat_dec() == null || h.getLong_dec() == null
                    || !(Math.abs(h.getLat_dec()) > 0) || !(Math.abs(h.getLong_dec()) > 0)) {
                continue;
            }
            out.write("<Placemark>" + eol);
            out.write("<name>" + SB.getXMLstring(w.getWellName()) + "</name>" + eol);
            out.write("<description>");
            // The description collects the well code, header description, country, field and
            // operator when not empty, and TD in the well's units to two places. The parts are
            // separated by br tags and the whole text is escaped before writing.
            String descrip = "";
            descrip = descrip + "Well code: " + w.getWellCode() + br;
            if (w.getHeader().getDescription() != null) {
                String desc = h.getDescription().replace("Version created at", "StrataBugs");
                descrip = descrip + desc + br;
            }
            descrip = descrip + h.getCountry() + br;
            if (!h.getField().isEmpty()) {
                descrip = descrip + h.getField() + br;
            }
            if (!h.getOperator().isEmpty()) {
                descrip = descrip + h.getOperator() + br;
            }
            descrip = descrip + "TD: " + SB.getDepthString(w.getTD(), h.getWellUnits(), 2) + br;
            out.write(SB.getXMLstring(descrip) + "</description>" + eol);
            out.write("<Point>" + eol);
            out.write("<coordinates>" + h.getLong_dec() + "," + h.getLat_dec() + "," + (h.getRTEValue() + h.getSLValue()) + "</coordinates>" + eol);
            out.write("</Point>" + eol);
            out.write("</Placemark>" + eol);
        }
    }

    /**
     * Merges or discards a co-occurrence in one well's sample. loaded records whether the well was
     * cached before the call: getWell may load and cache it now, but only a previously cached well
     * gets its samples reloaded and its in-memory detail updated. The abundance scheme comes from
     * the analyst header, falling back to the default scheme. With mergeAbundance the donor is
     * merged into the target, the donor's rows are deleted and the target's rows are replaced;
     * without it only the donor's rows are deleted.
     */
    void mergeOcc(CoOccurrence coOcc, boolean mergeAbundance) throws SQLException, SBException {

        Well well;
        boolean loaded = true;
        if (wells.get(coOcc.getWellID()) == null) {
            well = getWell(coOcc.getWellID());
            loaded = false;
        } else {
            well = getWell(coOcc.getWellID());
            well.loadSamples();
        }

        AbundanceScheme abn =
                sbdb.getAbundanceSchemeService().findAbundanceScheme(
                        well.getAnalystHeader(coOcc.analyID, true).getAbnSchID()).orElse(null);
        if (abn == null) {
            abn = sbdb.getAbundanceSchemeService().getDefaultAbundanceScheme();
        }

        if (mergeAbundance) {
            coOcc.target.merge(coOcc.donor, abn);
        }
        coOcc.donor.delete(coOcc.wellID, coOcc.sampID, coOcc.analyID);
        if (mergeAbundance) {
            coOcc.target.delete(coOcc.wellID, coOcc.sampID, coOcc.analyID);
            coOcc.target.store(null, coOcc.wellID, coOcc.sampID, coOcc.analyID, abn);
        }

        // The sample detail's observers are notified after the target is replaced and the donor
        // removed, so they see both changes at once.
        if (loaded) {
            Sample sample = well.getSample(coOcc.sampID);
            if (sample != null) {
                Smpdtl smpdtl = sample.getSmpdtl(coOcc.analyID);
                if (smpdtl != null) {
                    if (mergeAbundance) {
                        smpdtl.replaceOcc(coOcc.wellID, coOcc.target);
                    }
                    smpdtl.removeOcc(coOcc.donor);
                    smpdtl.notifyObservers();

                }
            }
        }
    }

    /**
     * Returns the list's well with the shallowest top sample depth or, with top false, the deepest
     * base. For the base, the TVD list's base is used when useTVD is set and it is nonzero;
     * otherwise the base sample depth is used. Strict comparisons keep the first of equal wells in
     * sorted order: tops of 100, 80 and 80 pick the second well. An empty list gives null.
     */
    private Well getWellListDepth(boolean top, boolean useTVD, int wellListID) throws SBException, SQLException {
        Double depth = null;
        Well w = null;
        Iterator<Well> wellIterator = getWellIterator(wellListID);
        while (wellIterator.hasNext()) {
            Well well = wellIterator.next();
            if (top) {
                double topDepth = well.getTopSampleDepth();
                if (depth == null || topDepth < depth) {
                    depth = topDepth;
                    w = well;
                }
            } else {
                double baseDepth = 0;
                if (useTVD) {
                    baseDepth = well.getTVDlist(false).getBaseTVD();
                }
                if (baseDepth == 0) {
                    baseDepth = well.getBaseSampleDepth();
                }
                if (depth == null || baseDepth > depth) {
                    depth = baseDepth;
                    w = well;
                }
            }
        }
        return w;
    }

    /**
     * Null for an unknown project ID.
     */
    Project getProject(int projID) throws SQLException {

        loadProjects();
        return projects.get(projID);
    }

    /**
     * Returns the first project, in ascending ID order, whose name matches ignoring case, or null.
     */
    Project getProject(String projectName) throws SQLException {

        loadProjects();

        Project project = null;
        for (Project p : projects.values()) {
            if (p.getName().equalsIgnoreCase(projectName)) {
                project = p;
                break;
            }
        }
        return project;
    }

    int getnProjects() throws SQLException {

        loadProjects();
        return projects.size();
    }

    /**
     * True when any list of the project holds the well according to the well's header; when
     * connected, getWell may load and cache the well.
     */
    public boolean isWellProjectMember(int projID, int wellID) {
        try {
            loadWellLists();
            Well well = getWell(wellID);
            return wellLists.values().stream()
                    .filter(wl -> wl.getProjID()==projID)
                    .anyMatch(wl -> well.getHeader().isWellListMember(wl.getID()));
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        } catch (SBException sbe) {
            throw new RuntimeException(sbe);
        }
    }

    /**
     * Reads all projects once, and only when connected; without a connection the flag is still set
     * and the cache stays empty.
     */
    private void loadProjects() throws SQLException {

        if (projectsLoaded) {
            return;
        }

        if (sbdb.isConnected()) { // database vs. workspace

            String sql = "SELECT proj_id,name,descr," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("PROJECT");
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int projID = rs.getInt("proj_id");
                    String name = rs.getString("name");
                    String descr = rs.getString("descr");
                    Audit audit = new Audit(rs);
                    Project project = new Project(projID, name, descr, audit);
                    projects.put(projID, project);
                }
            }
        }
        projectsLoaded = true;
    }

    /**
     * Creates a project whose trimmed name must differ, ignoring case, from every existing
     * project, then stores and caches it. It then creates a well list with the same name, which
     * getDefaultWellList later picks as the default; addWellList also updates the new project's
     * audit and notifies its listeners.
     */
    Project addProject(String name, String descr) throws SQLException, SBPermissionException, InvalidFieldException {

        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("Attempt to add wellList with no name");
        }
        name = name.trim();
        loadProjects();

        // Check availability
        for (Project project : projects.values()) {
            if (project.getName().equalsIgnoreCase(name)) {
                throw new InvalidFieldException("That name is already in use.");
            }
        }

        int projectID = sbdb.nextControl("PROJECT", "PROJ_ID");
        Project project = new Project(projectID, name, descr, new Audit());
        project.store(sbdb);
        putProject(project);
        addWellList(name, null, projectID);
        return project;
    }

    /**
     * Same contract as putWellList, checked against projectsLoaded.
     */
    private void putProject(Project project) {

        if (project == null) {
            throw new IllegalArgumentException("Attempt to put null project");
        }
        if (!projectsLoaded) {
            assert false;
            System.out.println("WARNING: projects not loaded!");
        }
        synchronized (projects) {
            projects.put(project.getID(), project);
        }
    }

    /**
     * Adds to the list chosen by getDefaultWellList with useAnyDefault set; as in addWells, the
     * argument list is cut down to the newly added wells.
     */
    void addWellsToProject(List<Well> wells, int projID) throws SQLException, SBPermissionException {
        addWells(wells, getDefaultWellList(projID).getID());
    }

    /**
     * Does the same reconciliation as refreshWellLists for projects, with a linear search of the
     * cache for each row. Listeners get projectChanged while the lock is still held, and no
     * membership is re-read.
     */
    void refreshProjects(Connection conn) throws SQLException, SBException {
        if (!projectsLoaded) {
            return;
        }
        synchronized (projects) {
            HashSet<Integer> keys = new HashSet<>();
            List<Project> notifiers = new LinkedList<>();

            // Look for changes / additions
            try (Statement stmt = conn.createStatement()) {
                String sql = "SELECT proj_id,updated FROM " + sbdb.DBTableName("PROJECT");
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int key = rs.getInt("proj_id");
                    keys.add(key);
                    Timestamp time = rs.getTimestamp("updated");
                    boolean found = false;
                    for (Project o : projects.values()) {
                        if (o.getID() == key) {
                            found = true;
                            if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                                refreshProject(o);
                                notifiers.add(o);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        Project newProject = loadProject(key);
                        projects.put(newProject.getID(), newProject);
                        notifiers.add(newProject);
                    }
                }
            }

            // Look for removals
            if (keys.size() < projects.size()) {
                Iterator<Project> it = projects.values().iterator();
                while (it.hasNext()) {
                    Project o = it.next();
                    if (!keys.contains(o.getID())) {
                        it.remove();
                        notifiers.add(o);
                    }
                }
            }
            // Call the attached listeners
            if (!notifiers.isEmpty()) {
                for (Project project : notifiers) {
                    project.getListeners().forEach(l -> l.projectChanged(project));
                }
            }
        }
    }

    private void refreshProject(Project project) throws SQLException {
        String sql = "SELECT name,descr," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("PROJECT") + " WHERE proj_id=" + project.getID();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                String name = rs.getString("name");
                if (name == null) name = "<none>";
                name = name.trim();
                project.setName(name);
                project.setDescription(rs.getString("descr"));
                project.setAudit(new Audit(rs));
            }
        }
    }

    /**
     * Builds a project from its row with the same name handling as refreshProject, or throws
     * IllegalStateException when the row is missing.
     */
    private Project loadProject(int projID) throws SQLException {
        String sql = "SELECT name,descr," + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("PROJECT") + " WHERE proj_id=" + projID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                String name = rs.getString("name");
                if (name == null) name = "<none>";
                name = name.trim();
                String descr = rs.getString("descr");
                Audit audit = new Audit(rs);
                return new Project(projID, name, descr, audit);
            }
        }
        throw new IllegalStateException("Project with ID " + projID + " not found");
    }

}
