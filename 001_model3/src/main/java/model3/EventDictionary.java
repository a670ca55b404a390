package model3;

import com.valdetix.model3.event.DictionaryEvent;
import com.valdetix.model3.event.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;

import model3.SBEvent.Builder;

import org.jdom2.Element;

import util.SBException;
import util.SBPermissionException;

/**
 * Class for observable list of workspace or project events
 *
 */
public class EventDictionary extends Observable {

    private final SBdb sbdb;
    
    // internal map of workspace or project event ID to SBEvent
    private final HashMap<Integer,SBEvent> events;
    
    EventDictionary(SBdb sbdb) {
        this.sbdb = sbdb;
        events = new HashMap<>();
    }
    
    SBEvent getEvent(int evID) 
        throws SQLException
    {
        SBEvent event = events.get(evID);
        if (event != null)
            return event;
        if (sbdb.isConnected()) {
            event = SBEvent.load(sbdb, evID, null, null);
            if (event != null) {
                putEvent(event);
                return event;
            }
        }
        return null;
    }
        
    // add an event to the internal list
    private void putEvent(SBEvent event) {
        if (event == null)
            throw new IllegalArgumentException("Attempt to put null event");
        // Only the first event stored under an ID is kept; a later put with the same ID is ignored
        // silently, not replaced.
        if (events.get(event.getEvID()) == null) {
            // Only the put is synchronized; the get-then-put check above is not atomic, so two
            // threads adding the same ID can race, though the map still ends with a single entry.
            synchronized (events) {
                events.put(event.getEvID(), event);
            }
        }
    }
    
    /**
     * Find event by name.
     * @param name the event name
     * @return the event, or null if not found
     * @throws java.sql.SQLException 
     */
    SBEvent findEvent(String name) 
        throws SQLException 
    {
        Objects.requireNonNull(name);
        if (!sbdb.isConnected()) {
            return events.values().stream()
                .filter(event -> event.getName().equalsIgnoreCase(name))
                .findAny()
                .orElse(null);
        }
        // first look for event matching the whole name (by name only, as in a workspace above)
        int evID = SBEvent.getSBEventSQL(sbdb, name);
        SBEvent event = evID > 0 ? getEvent(evID) : null;
        // If event not found, look up using the first word and the remainder of the name
        if (event == null) {
            // Falls back to splitting at the first space: "Top Foo Bar" is looked up as "Top" plus
            // "Foo Bar". A name with no space, or a single word, gets no second lookup. A leading
            // space gives an empty first word and a remainder starting after that space.
            String[] s = name.split(" ");
            if (s.length > 1) {
                event = SBEvent.lookup(sbdb, s[0], name.substring(s[0].length()+1));
            }
        }
        // A database hit whose ID is already cached is swapped for the cached instance, so callers
        // always share one object per ID and see its pending changes.
        return getPutEvent(event);
    }
    
    /**
     * look for an event matching supplied parameters.
     * @param parameters
     *
     * @return event
     * @throws SQLException
     */
    SBEvent findEvent(DictionaryEvent parameters)
        throws SQLException
    {
        return findEvent(parameters, false);
    }
    
    SBEvent findEvent(DictionaryEvent parameters, boolean asymmetricTypes)
    	throws SQLException
    {
        if (!sbdb.isConnected()) {
            return events.values().stream()
                    .filter(event -> event.isEquivalentTo(parameters))
                    .findAny()
                    .orElse(null);
        }
        SBEvent event = SBEvent.lookup(sbdb, parameters, 0, null, asymmetricTypes);
        return getPutEvent(event);		
    }
    
    SBEvent findGenerateEvent(int specID)
        throws SQLException
    {
        if (!sbdb.isConnected())
            throw new IllegalStateException("Assumed connected database");
        SBEvent event;
        event = SBEvent.lookup(sbdb, specID);
        return getPutEvent(event);
    }
    
    /**
     * Get event if found, and (re)store in list.
     * @param event
     * @return the event held in the list, or null
     */
    private SBEvent getPutEvent(SBEvent event) {
        if (event != null) {
            // if event exists in list, replace as result
            if (events.get(event.getEvID()) != null) {
                event = events.get(event.getEvID());
            } else {
                // event found in database: add to list
                putEvent(event);
            }
        }
        return event;
    }

    List<SBEvent> getEvents(int specID) 
        throws SQLException
    {
        if (!sbdb.isConnected())
            throw new IllegalStateException("Attempt to get species events in workspace");
        LinkedList<SBEvent> list = new LinkedList<>();
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") +
            " WHERE spec_id="+specID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int evID = rs.getInt("ev_id");
                SBEvent event = events.get(evID);
                if (event == null) {
                    // An ID listed in the dictionary but not loadable yields null, and putEvent
                    // then throws IllegalArgumentException.
                    event = SBEvent.load(sbdb, evID, null, null);
                    putEvent(event);
                }
                list.add(event);
            }            
        }
        return list;
    }
    
    SBEvent addEvent(Builder builder) 
        throws SQLException, SBPermissionException
    {
        SBEvent event;
        if (sbdb.isConnected()) {
            event = builder.store(sbdb);
            // The uniqueness check runs after the event is stored, so a clash does not block the
            // insert; the new event just loses its generate flag.
            if ((event.getTaxon() != null) && event.isGenerate()) {
                try {
                    // check if generate event is unique for project species
                    event.checkGenerateUnique(event.getTaxon());
                } catch (SBEvent.GenerateUniqueException e) {
                    try {
                        System.out.println("Resetting generate flag for event...");
                        // Clearing the flag cannot itself clash, so a second
                        // GenerateUniqueException here is only logged.
                        event.setGenerate(false);
                        // FIXME: display message box
                    }catch (SBEvent.GenerateUniqueException ex) {
                        // this should never happen
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            // In a workspace the ID comes from the in-memory map, not the database, so it is
            // unique only among events loaded here.
            event = builder.build(nextID(), sbdb);
        }
        putEvent(event);
        // Observers are notified only for events added without an explicit ID; addEvent with an
        // ID, copies and parsed events add silently.
        setChanged();
        notifyObservers(event);
        return event;
    }
    
    SBEvent addEvent(Builder builder, int evID) {
        if (sbdb.isConnected())
            throw new IllegalStateException("Attempt to add event with ID in database");
        SBEvent event = builder.build(evID, sbdb);
        putEvent(event);
        return event;
    }
    
    /**
     * Workspace IDs are one more than the largest loaded ID, starting at 1 on an empty map: with
     * IDs {3, 7} the next ID is 8. Gaps are never reused, and IDs of deleted events can be issued
     * again once the maximum is gone.
     */
    private int nextID() {
        int maxID = 1;
        for (SBEvent e : events.values()) {
            if (e.getEvID() >= maxID) {
                maxID = e.getEvID() + 1;
            }
        }
        return maxID;
    }
    
    /**
     * deserialize all events from database
     * @param projectID project primary ID, or zero for all events
     * @throws java.sql.SQLException
     */
    void loadAll(int projectID) 
        throws SQLException
    {
        if (!sbdb.isConnected())
            throw new IllegalStateException("Attempt to load all events in unconnected database");
        LinkedList<SBEvent> list = new LinkedList<>();
        SBEvent.loadAll(sbdb, list, projectID);
        for (SBEvent e : list) {
            putEvent(e);
        }
    }
    
    List<SBEvent> getEvents() {
        Collection<SBEvent> values = events.values();
        return new LinkedList<>(values);
    }
    
    List<SBEvent> getEvents(boolean project, int projectID) 
        throws SQLException 
    {
        Collection<SBEvent> values = events.values();
        // Only a project view with a positive project ID consults the database; otherwise this
        // returns every loaded event, the same as getEvents().
        if (project && (projectID > 0)) {
            // Must do this the hard way...
            Set<Integer> projectEvID = getProjectEventIDs(projectID);
            LinkedList<SBEvent> ev = new LinkedList<>();
            for (Integer i : projectEvID) {
                SBEvent sbevent = events.get(i);
                // it's possible we haven't loaded event from database
                if (sbevent == null)
                    sbevent = getEvent(i);
                ev.add(sbevent);
            }
            return ev;
        } else {
            return new LinkedList<>(values);
        }
    }
    
    Set<Integer> getProjectEventIDs(int projectID) 
        throws SQLException
    {
        if (!sbdb.isConnected())
            throw new IllegalStateException("Attempt to load project events in unconnected database");
		String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTS") + " e, " +
            sbdb.DBTableName("WELLIST") + " wl, " +
            sbdb.DBTableName("WELLIST_MBR") + " wlm WHERE wlm.well_id=e.well_id " +
            "AND wlm.wellist_id=wl.wellist_id AND wl.proj_id="+projectID;
		Set<Integer> IDs = new HashSet<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				IDs.add(rs.getInt("ev_id"));
			}
		}
		return IDs;
	}
	
	boolean hasEvents() {
        return !events.isEmpty();
    }
    
    SBEvent copyToDatabase(SBEvent wsEvent, SBdb ws) 
        throws SBException, SQLException, SBPermissionException 
    {
        if (!sbdb.isConnected()) 
            throw new IllegalStateException("Attempt to copy workspace event to unconnected database");
        Builder builder = Builder.copyOf(wsEvent);
        // audit fields transform from workspace references to database
        builder.audit(new Audit(sbdb, ws, wsEvent.getAudit()));
        SBEvent event = builder.store(sbdb);
        putEvent(event);
        return event;
    }
    
    SBEvent copyToWorkspace(SBEvent dbEvent, SBdb db, Taxon wsTaxon) 
        throws SBException, SQLException 
    {
        if (sbdb.isConnected())
            throw new IllegalStateException("Attempt to copy workspace event to unconnected database");
        Builder builder = Builder.copyOf(dbEvent).taxon(wsTaxon);
        Audit audit = new Audit(dbEvent.getAudit());
        audit.fillWorkspace(db, sbdb);
        builder.audit(audit);
        // The workspace copy reuses the database ID, so later ID-based lookups match the linked
        // database event.
        SBEvent event = builder.build(dbEvent.getEvID(), sbdb);
        event.setLink(dbEvent);
        putEvent(event);
        return event;
    }
    
    /**
     * Update a loaded event from the builder and notify its observers.
     * @param evID
     * @param builder
     * @throws java.sql.SQLException
     * @throws model3.SBEvent.GenerateUniqueException
     * @throws util.SBPermissionException
     */
    void updateEvent(int evID, Builder builder) 
        throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException 
    {
        // Requires the event to be loaded; an unknown ID causes a NullPointerException on the next
        // line.
        SBEvent event = events.get(evID);
        event.update(builder);
        event.notifyObservers(); // alert observers that the event may have changed
    }
    
    /**
     * Delete a loaded event, from the database as well when connected.
     * @param evID 
     * @throws java.sql.SQLException 
     * @throws util.SBPermissionException 
     */
    void deleteEvent(int evID) 
        throws SQLException, SBPermissionException 
    {
        SBEvent event = events.get(evID);
        if (event != null) {
            synchronized(events) {
                if (sbdb.isConnected()) {
                    // The database row is deleted and the audit trail written before the cache
                    // entry is removed. If either call throws, the event stays loaded.
                    event.delete();
                    sbdb.updateAuditTrail("SBEVENT", "DELETE " + event.toString() + " [" + evID + "]");
                }
                events.remove(evID);
            }
        } else {
            throw new IllegalStateException("Attempt to delete event which was not loaded");
        }
    }
    
    void refreshEvents(Connection conn) 
        throws SQLException, SBException 
    {
        // The map is final and set in the constructor, so this check never returns early.
        if (events == null) {
            return;
        }
        synchronized(events) {
            SBEvent notifier = null;
            try (PreparedStatement eventSelectStmt = conn.prepareStatement(
                sbdb.modQuery("SELECT updated FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id=?"));
                Statement stmt = conn.createStatement()) 
            {
                // The iterator is used so that events missing from the database can be removed
                // during the loop without a ConcurrentModificationException.
                Iterator<SBEvent> it = events.values().iterator();
                while (it.hasNext()) {
                    SBEvent event = it.next();
                    eventSelectStmt.setInt(1, event.getEvID());
                    ResultSet rs = eventSelectStmt.executeQuery();
                    if (rs.next()) {
                        Date time = rs.getTimestamp("updated");
                        // Only an event that carries its own update time is reloaded, and only
                        // when the stored time is strictly later; the same timestamp or a null on
                        // either side leaves it unchanged.
                        if (time != null && event.getUpdated() != null) {
                            if (time.after(event.getUpdated())) {
                                // Reloads into the existing object, so references held elsewhere
                                // see the new fields.
                                SBEvent.load(sbdb, event.getEvID(), stmt, event);
                                event.notifyObservers();
                            }
                        }
                    } else {
                        it.remove();
                        // Only the last deleted event is passed to observers; if several disappear
                        // in one refresh, the earlier ones are removed without their own
                        // notification.
                        notifier = event;
                    }
                }
            }
            // notify any affected taxa that event record has been deleted 
            if (notifier != null) {
                setChanged();
                notifyObservers(notifier);
            }
        }
    }
    
    /**
     * Merge the donor taxon's events into the target taxon's events.
     *  Change all remaining donor events Taxon ptr to target.
     * @param donorSpecID
     * @param targetSpecID
     * @throws SQLException
     * @throws SBException
     * @throws util.SBPermissionException
     */
    void mergeTaxonEvents(int donorSpecID, int targetSpecID) 
        throws SQLException, SBException, SBPermissionException 
    {
        Taxon donorTaxon = sbdb.getTaxon(donorSpecID);
        List<SBEvent> donorEvents = getEvents(donorTaxon.getSpecID());
        Taxon targetTaxon = sbdb.getTaxon(targetSpecID);
        List<SBEvent> targetEvents = getEvents(targetTaxon.getSpecID());
        // Donors are processed in two passes. Pass one merges each donor into a matching target
        // and removes it from the list. Pass two reassigns the remaining donors to the target
        // taxon.
        Iterator<SBEvent> it = donorEvents.iterator();

        // First check for duplicate names and merge workspace donor event 
        //  with target event of same name, or alternate taxon:
        while (it.hasNext()) {
            SBEvent donorEvent = it.next();
            SBEvent foundTarget = null;
            // Does donor event name match assigned taxon name exactly?
            boolean donorNameIsTaxonName = false;
            if (donorTaxon.toString(false, false).equalsIgnoreCase(donorEvent.getName()))
                donorNameIsTaxonName = true;
            for (SBEvent targetEvent : targetEvents) {
                /*
                Criteria to match with another event:
                1. same event name (case ins)
                2. Donor event name matches taxon proper name 
                   and target event name matches target taxon proper name
                */
                if (targetEvent.getName().equalsIgnoreCase(donorEvent.getName())) {
                    foundTarget = targetEvent;
                    break;
                } else if (donorNameIsTaxonName) {
                    if (targetTaxon.toString(false, false).equalsIgnoreCase(targetEvent.getName())) {
                        foundTarget = targetEvent;
                        break;
                    }
                }
            }
            if (foundTarget != null) {
                sbdb.mergeEvents(donorEvent, foundTarget);
                it.remove();
            }
        }
        
        // now assign Taxon pointer for the rest 
        it = donorEvents.iterator();
        if (it.hasNext()) {
            // check if there is already a generate event for target taxon: 
            //  if there is one, disable generate flag for all donor events.
            String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") +
                " WHERE spec_id=" + targetSpecID +
                " AND generate=" + sbdb.DBBoolean(Boolean.TRUE);
            // If the target taxon already has a generate event, every reassigned donor loses its
            // flag so the target keeps at most one from this merge. With no existing one, several
            // donors may still keep theirs.
            boolean keepGenerateFlag = true;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    keepGenerateFlag = false;
                }
            }
            while (it.hasNext()) {
                SBEvent donorEvent = it.next();
                Builder builder = Builder.copyOf(donorEvent).taxon(targetTaxon);
                // if donor event name is same as donor taxon, change it to match target taxon name
                if (donorTaxon.toString(false, false).equalsIgnoreCase(donorEvent.getName())) {
                    builder.name(targetTaxon.toString(false, false));
                }
                if (!keepGenerateFlag) {
                    builder.isGenerate(false);
                }
                donorEvent.update(builder);
            }
        }
    }
    
    void parseEvent(Element xml) 
    	throws SQLException, SBException
    {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to parse SBEvent directly into connected database");
        }
        Builder builder = new Builder();

        // A missing or non-numeric ID element throws NumberFormatException.
        int evID = Integer.parseInt(xml.getChildTextNormalize("ID"));
        // An ID already in the workspace is skipped entirely, so the parsed record never replaces
        // local edits.
        if (events.get(evID) != null) {  // do not replace user's workspace data with database data!
            return;
        }
        builder.name(xml.getChildText("Name"));
        String text;
        if ((text = xml.getChildTextNormalize("Abbreviation")) != null) {
            builder.abr(text);
        }

        if ((text = xml.getChildTextNormalize("SpeciesID")) != null) {
            int specID = Integer.parseInt(text);
            builder.taxon(sbdb.getTaxon(specID));
        }

        // An explicit Paired flag defines top, base and single types directly: paired enables top
        // and base, unpaired enables only single. Without the flag, the prefixes are read from the
        // XML instead.
        boolean isPaired = true;
        if ((text = xml.getChildTextNormalize("Paired")) != null) {
            isPaired = Boolean.parseBoolean(text);
            // paired flag sets separate types for top, base and single.
            builder.setUpType(EventType.TOP, isPaired, null, null);
            builder.setUpType(EventType.BASE, isPaired, null, null);
            builder.setUpType(EventType.SINGLE, !isPaired, null, null);
        } else {
            // if paired flag not set, get prefixes
            builder.parsePfx(xml);
        }
        if ((text = xml.getChildTextNormalize("Generate")) != null) {
            builder.isGenerate(Boolean.parseBoolean(text));
        }
        if ((text = xml.getChildTextNormalize("Extent")) != null && text.length() > 0) {
            // only the first character is stored
            builder.evExtent(text.charAt(0));
        }
        if ((text = xml.getChildText("Description")) != null) {
            builder.desc(text);
        }
        Element auditElement = xml.getChild("Audit");
        if (auditElement != null) { 
            try {
                builder.audit(new Audit(sbdb, auditElement));
            } catch (ParseException e) {
                System.out.println(e.getMessage());
            }
        } else {
            // A missing or unparsable audit only logs a warning, and the event is built without
            // audit data.
            System.out.println("Warning: no audit info for event: " + this);
        }
        SBEvent event = builder.build(evID, sbdb);
        putEvent(event);
    }
    
    /**
     * Update event with database link fields.
     * @param evID
     */
    void copyLink(int evID) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy taxon in connected workspace");
        }
        SBEvent event = events.get(evID);
        if (event == null) {
            throw new IllegalStateException("Attempt to copy link on non-existant event");
        }
        if (event.getLink() == null) {
            throw new IllegalArgumentException("Attempt to copy link on unlinked event: "
                + event.toString() + " ID="+event.getEvID());
        }
        // Names are compared ignoring case, and when they match no other link fields are copied
        // either.
        if (event.getName().equalsIgnoreCase(event.getLink().getName())) {
            // if workspace name is same as database name, nothing to do.
            return;
        }
        try {
            Builder copyEv = Builder.copyOf(event.getLink());
            // The workspace taxon is kept in place of the linked event's database taxon.
            copyEv.taxon(event.getTaxon());        
            event.update(copyEv);
        } catch (SQLException | SBException | SBPermissionException e) {
            throw new RuntimeException("WARNING error copying fields to workspace taxon: " + event, e);
        }
    }

}
