package model3.wellinterp;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import model3.IGDIntervalZone;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WsWell;
import com.valdetix.model3.Discipline;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/** a list of well-interpretations or determinations of one type e.g. bed thickness,
 * surface picks etc - it may be a list of single-parameter values, pairs of values
 * or multi-valued structures (e.g. surface pick).
 */
public abstract class InterpList<T extends InterpItem>
{
    final int interpID;
    /**
     * Copy-on-write, so iterators never throw on concurrent change and refresh can modify the list
     * while another thread iterates a snapshot.
     */
    private final List<T> items = new CopyOnWriteArrayList<T>();
    private final InterpListObserver observer;
    
    public InterpList(int interpID, InterpListObserver observer) {
        this.interpID = interpID;
        this.observer = observer;
    }
    
    void notifyObserver(T t) {
        observer.interpListChanged(t);
    }
    
    /** returns a new list containing the items in the InterpList */
    public List<T> getItems() {
        // A separate copy, so callers may remove from the list while walking the result.
        return new LinkedList<T>(items);
    }
    
    /** returns an iterator of the T objects */
    public Iterator<T> getItemIterator() {
        return items.iterator();
    }
    
    /** return all items in interp list, or just those with a particular analysis scheme.
     *  The list returned is a new list, separate from the interp-list in this object.
     */
    public List<T> getItems(int schID) {
        if (schID <= 0) return getItems();
        // make a copy of the ones for this scheme (e.g. Data, Wavelet etc)
        List<T> itemsOfSch = new LinkedList<T>();
        for (T t: items) {
            if (t.getSchID() == schID)
                itemsOfSch.add(t);
        }
        return itemsOfSch;
    }
    
    /** get an infterpretation item at a particular row ( zero-based ).
     * Do not use this to position cursor on item, since table order can change when
     * item is updated (in which case it moves down the list).
     * This returns the actual item from the list, NOT a copy - DO NOT DELETE it
     */
    public T getItemAt(int row) {
        return items.get(row);
    }
    
    /** get the interp tiem on a particular row ( zero-based ), given any filter by scheme. 
     *  Do not assume that consecutive rows map to consecutive positions in list, e.g. if
     *  an item has been DELETED from the list.
     *  Returns an actual item, not a copy - do not delete it.
     */
    public T getItem(int schID, int row) {
        // The counter counts only items of the scheme, so with row 0 the first matching item is
        // returned; if fewer items match than the row, this falls through to the unfiltered
        // position.
        if (schID > 0) {
            // count only the items of this scheme
            int i = -1;
            for (T t: items) {
                if (t.getSchID() == schID)
                    i ++;
                if (i == row)
                   return t; 
            }
        }
        return getItemAt(row);
    }
    
    
    public int size() {
        return items.size();
    }
    
    /**
     * load all the interp items of this type. This never needs to be paired with a reload()
     * So this can ensure the data is initially correct.
     * Makes sure it is not already loaded.
     * @param well
     * @throws SQLException
     */
    public abstract void load(Well well) throws SQLException;
    
    /** reload - clears the list, then loads it again
     */
    public void reload(Well well) throws SQLException {
        // Clearing first is required because load fails through initLoad if any items are still
        // held.
        items.clear();
        load(well);
    }
   
    /**
     * Add a new item to the list: if empty, initialise data fields 
     * from last item entered. Otherwise create a new blank item.
     */
    public abstract InterpEdit<T> add();
    
    /**
     * Store interp list into database as selected
     * @param wsInterpList the interp-list to store items from
     * @param wellID which well to store the items in
     * @param discID discipline ID of items to store, or null for all
     * @param sbdb which sbdb database to store in
     * @return true if items have been changed in database
     * @throws util.SBException
     * @throws SQLException 
     */
    public boolean store(InterpList<T> wsInterpList, int wellID, Discipline discID, SBdb sbdb) throws SBException, SQLException {
        // The permission check comes before the connection check, so a denied well reports its
        // reason even when not connected.
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"store "+getItemDescriptor(), "well",true));
        }
        if (!sbdb.isConnected())
            throw new IllegalStateException("Attempt to store "+ getItemDescriptor() +" in workspace");
        boolean changed = false;
        // for each well interp member of the current interp (e.g. a value)
        for (T wsT: wsInterpList.getItems()) {
            // Disciplines are compared by identity, so only the same instance matches.
            if (discID != null && wsT.getDiscipline() != discID) continue;
            // look to see if database well already contains that item
            // we make NO assumptions about order of sequence id's etc
            T dbT = null;
            for (T t: getItems()) { // look through items from database
                // Items already in the database are found by functional equivalence rather than by
                // IDs, since sequence IDs may differ between workspace and database.
                if (wsT.isFuncEquivalent(t)) {
                    dbT = t;
                    break;
                }
            }
            // if this item already exists in database, it is left as it is
            if (dbT != null) {
                System.out.println("Storing "+ getItemDescriptor() +" - attempt to udpate");
            }
            else {
                // insert new value in the database, copy of the workspace one
                dbT = copyToDatabase(wsT, wellID, sbdb);
                insert(dbT);
                changed = true;
            }
        }
        return changed;
    }
    /** copy an item to a database, and link it ? 
     */
    abstract T copyToDatabase(T wsItem, int wellID, SBdb db) throws SQLException, SBException;
    
    /**
     * Keeps the list sorted by sample depth, shallow first; the new item goes before the first
     * deeper item, so equal depths keep insertion order.
     */
    public void insert(T t) {
        Iterator<T> it = items.iterator();
        int i = 0;
        while (it.hasNext()) {
            T current = it.next();
            // Checked inside the loop, so inserting into an empty list never checks for a null
            // sample.
            if (t.getSample() == null) throw new IllegalStateException("Can't insert item with no linked sample");
            if (t.getSample().getDepth() < current.getSample().getDepth()) {
                items.add(i, t);
                return;
            }
            // if 2 samples are at the same depth, ordering will subsequently be by hierarchy .. add on to end of them
            if (t instanceof IGDIntervalZone && t.getSample().getDepth() == current.getSample().getDepth()) {
                IGDIntervalZone zone = (IGDIntervalZone) t;
                if (zone.getHier() <= ((IGDIntervalZone) current).getHier()) {
                    items.add(i, t);
                    return;
                }
            }
            i++;
        }
        items.add(t);
    }
    
    /**
     * insert a stored copy into the workspace, using and returning the same type as the ones held locally
     * @param itemToCopy
     * @throws SQLException
     * @throws SBException
     * @throws InvalidFieldException
     */
    public abstract void insertStoredCopy(T itemToCopy, int wellID, SBdb sbdb) throws SQLException, SBException, InvalidFieldException;
    
    /**
     * delete a set of items, delete from database too if connected
     * @param toDelete set of T items to delete
     * @param wellID well that holds the items
     * @param sbdb database that holds well
     * @throws SQLException
     * @throws SBPermissionException
     */
    public void delete (Collection<T> toDelete, int wellID, SBdb sbdb) throws SQLException, SBException, SBPermissionException  {
        // if connected, delete from database
        if (sbdb.isConnected()) {
            // delete this item from the database
            for (T t: toDelete) t.delete(wellID, interpID, null);
            // The audit entry records the size of the requested set, which may include items not
            // actually held.
            sbdb.updateAuditTrail(getAuditType(), "DELETE "+toDelete.size()+" from " + sbdb.getWell(wellID) +" ("+sbdb.getInterp(interpID)+")");
        }
        // delete from workspace
        items.removeAll(toDelete);
    }
    
    /** delete all interp points for a well and interp, optionally only those of a particular discipline */
    public boolean deleteAll(int wellID, Discipline discID, SBdb sbdb) throws SQLException {
        // An empty workspace list returns false without touching the database, even if database
        // rows exist.
        if (items.isEmpty()) return false;
        String sql = "DELETE FROM "+sbdb.DBTableName(getTableName())+" WHERE interp_id="+interpID+" AND well_id=" + wellID;
        if (discID != null) {
            // Disciplines are matched in SQL by their string form but in memory by identity.
            sql += " AND disc_id='" +discID+"'";
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        if (discID != null) {
            ListIterator<T> it = items.listIterator();
            while (it.hasNext()) {
                T item = it.next();
                if (discID == item.getDiscipline()) items.remove(item);
            }
        }
        else items.clear();
        return true;
    }

    /** get a string basically used to describe this list
     * e.g. "ZONE"
     */
    public abstract String getItemDescriptor();

    /** return the audit table for this type of item (first letter capitalised)
     * to be added to the database when this item is changes, but not the audit fields
     * e.g. "INTERP_POINT"
     */
    abstract String getAuditType();
    /** return the database table name for this item, lower case if possible
     * e.g. "estiamte" or "INTERP_POINT"
     */
    abstract String getTableName();
    public void remove(T t) {
        items.remove(t);
    }
    
    public void unload(Discipline disc) {
        if (disc != null) {
            for (T t: getItems()) {
                if (t.getDiscipline() == disc) {
                    remove(t);
                }
            }
        }
        else
            items.clear();
    }
    
    /**
     * get updates from DB for interp points of a well
     * @param sbdb
     * @param stmt
     * @param well
     * @throws SQLException
     */
    public void refresh(SBdb sbdb, Statement stmt, Well well)
            throws SQLException, SBException {
        String sql = sbdb.modQuery(getRefreshQueryString(sbdb, well.getWellID(), interpID));
        ResultSet rs = stmt.executeQuery(sql);
        T notifier = null;
        HashSet<String> keyIDs = new HashSet<String>();
        while (rs.next()) {
            RefreshKey<T> refreshKey = getRefreshKey(rs);
            keyIDs.add(refreshKey.getKey());
            Date resultUpdatedTime = rs.getTimestamp("updated");
            // do not refresh if previous one has last updated later
            boolean found = false;
	        // Stops at the first matching item; an item is reloaded only when the database
	        // timestamp is strictly later, or the item has no timestamp.
	        for (T t: items) {
	            if (! refreshKey.matches(t))
	                continue;
	            found = true;
	            if (resultUpdatedTime != null &&
	                (t.getUpdated()==null || resultUpdatedTime.after(t.getUpdated())))
	                notifier = load(refreshKey, t, sbdb, well, interpID);
	            break;
	        }
            // A database row with no matching workspace item is loaded fresh and inserted in depth
            // order.
            if (! found) {		// insert one
                notifier = load(refreshKey, null, sbdb, well, interpID);
                insert(notifier);
            }
        }
        // Rows returned by the query are counted by unique key; only if fewer keys than held items
        // can some item be missing from the database, so the removal scan is skipped otherwise.
        if (keyIDs.size() < items.size()) {
            // delete items not found in DB
            List<T> toRemove = new LinkedList<T>();
            for (T t: items) {
                if (! keyIDs.contains(getRefreshKeyString(t))) {
                    toRemove.add(t);
                    if (notifier == null)
                        notifier = t;
                }
            }
            items.removeAll(toRemove);
        }
        if (notifier != null)
            this.notifyObserver(notifier);
    }
    
	/** class-specific SQL statement for getting current DB attributes of item
	 * to check for updates
	 */
	abstract String getRefreshQueryString(SBdb sbdb, int wellID, int interpID);
	
	abstract RefreshKey<T> getRefreshKey(ResultSet rs) throws SQLException;
	
	abstract String getRefreshKeyString(T item);
	
	abstract T load(RefreshKey<T> refreshKey, T item, SBdb sbdb, Well well, int interpID) throws SQLException, SBException;
    
    /**
     * Shared preamble for load implementations; it throws if anything is already loaded and makes
     * sure well samples exist before items link to them.
     */
    SBdb initLoad(Well well) throws SQLException {
        if (size()>0)
            throw new IllegalStateException(this.getItemDescriptor() + "s already loaded");
        well.getSamples(); // load samples IF not already loaded
        return well.getDataModel();
    }
    
    /**
     * Fill (append) workspace version of smp objects
     * from database list of them, if no linked equivalent already exists.
     * Check is made for non-assigned samples.
     * @param sbdb database
     * @param wsWell workspace well (for linking to)
     * @param checkSamples true if the samples of the items are to be copied to the workspace well when missing
     * @param dbItems
     * @throws util.SBException
     * @throws SQLException
     */
    public void fill(SBdb sbdb, WsWell wsWell, boolean checkSamples, List<T> dbItems) throws SBException, SQLException, SBPermissionException {
        for (T dbT: dbItems) {
        	// ensure that samples exist that correspond to the interp item ... maybe top and bottom
            if (checkSamples) {
                Sample topSample = dbT.getSample();
                if (topSample != null) // if sample has not been assigned, it could be null
                    if (! wsWell.hasSample(topSample))
                        wsWell.addSampleCopy(null, topSample);
                Sample baseSample = dbT.getBaseSample();
                if (baseSample != null) // if sample has not been assigned, it could be null
                    if (! wsWell.hasSample(baseSample) )
                        wsWell.addSampleCopy(null, baseSample);
            }
            // TODO: use a simpler key here, just ids of samples
            boolean hasItem = false;
            for (T item: items) {
                // Duplicates are detected by refresh key string, e.g. sample 12 with surface 5
                // gives "12|5" for sequence picks.
                if (getRefreshKeyString(dbT).equals(getRefreshKeyString(item))) {
                    hasItem = true;
                    break;
                }        
            }
            if (! hasItem) {
                T wsT = copyToWorkspace(dbT, sbdb, wsWell);
                insert(wsT);
            }
        }
    }
    
    /** copy an item from a databasem linked to a workspace well.
     * @param dbItem an item with linked db-well and optional linked db-sample
     * @param sbdb the sbdb database to link to, if not null
     * @param wsWell workspace well with an optional linked sb sample
     * @return a workspace item, linked up
     * @throws SQLException
     */
    abstract T copyToWorkspace(T dbItem, SBdb sbdb, WsWell wsWell) throws SQLException, SBException;
    
    /**
     * Does this list have any data
     */
    public boolean hasData() {
        return !items.isEmpty();
    }
    
    /** returns data type if list has any data for the sample ID supplied as a param
     * @param sampID sample id
     * @return data type, or zero if there is none
     */
    public int hasData(int sampID) {
        for (T item: items) {
            // Assumes every item has a top sample; the base sample is optional.
            if (item.getSample().getSampID() == sampID)
                return getDataType(item);
            if (item.getBaseSample() != null && item.getBaseSample().getSampID()==sampID)
                return getDataType(item);
        }
        return 0;
    }
    
    abstract int getDataType(T item);
    
    /**
     * Replace all references to one sample with another in elements
     * @param donor samples whose samp_id is to be clobbered by the target sample
     * @param target target samples whose samp_id is to be used, to be kept
     * @return true if one or more references was changed
     */
    public final boolean mergeSamples(Sample donor, Sample target) {
        boolean hasChanged = false;
        for (T item: items)
            hasChanged |= item.mergeSamples(donor, target);
            
        return hasChanged;
    }
    
    /** are all the objects in a collection also in this InterpList
     * @param itemsToCheck
     * @return true if all are contained
     */
    public boolean containsAll(Collection<T> itemsToCheck) {
        return items.containsAll(itemsToCheck);
    }
    
    /** add interp points to interpList within an XML element 
     * @param xml
     * @param sbdb database to use ID's from for linked items
     * @param well well to use for samples for items
     * @param dataTypes list to add to, if lsit type has data
     * @throws util.SBException
     * @throws SQLException
     */
    public final void parseXML(Element xml, SBdb sbdb, WsWell well, Set<Integer> dataTypes) throws SQLException, SBException, ParseException {
        @SuppressWarnings("unchecked")
        Iterator<Element> it = xml.getContent(new ElementFilter(getXmlElementFilterName())).iterator();
        while (it.hasNext()) {
            T item = parseXmlItem(sbdb, well, it.next(), dataTypes);
            if (item != null) {
                // Parsed items are appended, not depth-inserted, so order follows the XML.
                items.add(item);
                dataTypes.add(getDataType(item));
            }
        }
    }

    /** return the name of an element, e.g. "Estimate"
     */
    abstract String getXmlElementFilterName();
    
    abstract T parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes) throws SQLException, SBException, ParseException;
    
    public final List<Integer> writeXML(BufferedWriter out, int indent, Discipline disc, char units) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs = new LinkedList<Integer>();
        for (T t: getItems()) {
            if (disc != null && t.getDiscipline() != disc) continue;
            userIDs.addAll(t.writeXML(out, indent, units));
        }
        return userIDs;
    }
    
    public void writeDEX(FileWriter out, String eol, Discipline disc, char units) throws IOException, SQLException, SBException {
        for (T t: getItems()) {
            if (disc != null && t.getDiscipline() != disc) continue;
            t.writeDEX(out, eol, units, SB.df);
        }
    }
    
    public Set<Integer> getSchemeIDs() {
        Set<Integer> schIDs = new HashSet<Integer>();
        for (T t: items) {
            if (t.getSchID() > 0) schIDs.add(t.getSchID());
        }
        return schIDs;
    }
    
}
