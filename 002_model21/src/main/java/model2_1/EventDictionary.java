package model2_1;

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
import java.util.Observable;
import java.util.Set;

import org.jdom2.Element;

import util.SBException;
import util.SBPermissionException;

/**
 * All of the SBEvents for a project.
 */
public class EventDictionary extends Observable {

    final private SBdb sbdb;
    final private HashMap<Integer, SBEvent> events;

    EventDictionary(SBdb sbdb) {
        this.sbdb = sbdb;
        events = new HashMap<>();
    }

    /**
     * Get event by key, possibly loading into dictionary.
     *
     * @param evID event ID
     * @return SBEvent or null if not in database
     * @throws SQLException if database connection has failed
     */
    SBEvent getEvent(int evID) throws SQLException {
        // The cache is checked first so each ID maps to a single shared SBEvent object.
        SBEvent event = events.get(evID);
        if (event != null) {
            return event;
        }
        if (sbdb.isConnected()) {
            event = SBEvent.load(sbdb, evID, null, null);
            if (event != null) {
                putEvent(event);
                return event;
            }
        }
        return null;
    }

    /**
     * Add event to dictionary.
     *
     * @param event the SBEvent to add
     */
    private void putEvent(SBEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("Attempt to put null event");
        }
        // An existing entry is never replaced, so the first object stored under an ID stays the
        // canonical one.
        if (events.get(event.getEvID()) == null) {
            synchronized (events) {
                events.put(event.getEvID(), event);
            }
        }
    }

    /**
     * Look up event in dictionary using name and optional species ID. If
     * required, the event of correct type will be created. Note that more than
     * one event may exist with the same name or species ID; this method just
     * have to find one of the correct type. Note that an extant dictionary
     * event should be returned.
     *
     * @param name event name used in lookup query; must be "=" not "LIKE".
     * @param specID species ID used in lookup query
     * @param isSingle value of SINGLE field used in lookup query
     * @param generate value of generate flag 
     * @return existing event or possibly null, rather than make a new one
     * @throws SQLException if database connection has failed
     */
    SBEvent getEvent(String name, int specID, Boolean isSingle, Boolean generate)
            throws SQLException {
        // An empty name is treated as no name, and a negative species ID as no species. At least
        // one of the two must remain.
        if (name != null && name.isEmpty()) {
            name = null;
        }
        if (specID < 0) {
            specID = 0;
        }
        if (name == null && specID == 0) {
            throw new IllegalArgumentException("Attempt to look up event with no name or speciesID");
        }

        SBEvent event = null;
        if (sbdb.isConnected()) {
            event = SBEvent.lookup(sbdb, name, specID, generate);
            if (event != null) {
                // A lookup result for an ID that is already cached is swapped for the cached
                // object, so callers always get the dictionary's instance.
                if (events.get(event.getEvID()) != null) {
                    event = events.get(event.getEvID());
                } else {
                    // an event of the appropriate name and/or species has
                    // been found; it may not be in the dictionary so
                    // we make sure it is in the dictionary
                    putEvent(event);
                }
                // If isSingle does not match, the method returns null rather than searching for
                // another candidate.
                if (isSingle != null) {
                    if (event.isSingle() != isSingle) {
                        event = null; // not found with search criteria
                    }
                }
            }
        } else {
            // In the workspace, the search runs only over events already in memory, and names are
            // compared case-insensitively.
            for (SBEvent e : events.values()) {
                if ((name == null || e.getName().equalsIgnoreCase(name))
                        && (specID == 0 || e.getSpecID() == specID)) {
                    if ((isSingle == null || e.isSingle() == isSingle)
                            && (generate == null || e.isGenerate() == generate)) {
                        event = e;
                        break;  // found matching event
                    }
                }
            }
        }
        return event;
    }

    /**
     * Get species events (excluding species name event)
     *
     * @param specID species ID for all events
     * @return list of events (possibly empty)
     * @throws SQLException if query fails
     */
    List<SBEvent> getEvents(int specID) throws SQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to get species events in workspace");
        }
        LinkedList<SBEvent> list = new LinkedList<>();
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC")
                + " WHERE spec_id=" + specID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int evID = rs.getInt("ev_id");
                SBEvent event = events.get(evID);
                if (event == null) {
                    // A cache miss loads the event and caches it. If the load returns null,
                    // putEvent throws.
                    event = SBEvent.load(sbdb, evID, null, null);
                    putEvent(event);
                }
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Add event to database. When the event is added to a connected database,
     * the ID will be assigned by the RDBMS, otherwise the next free ID in the
     * dictionary is assigned.
     *
     * @param builder builder with required event fields
     * @return the event, stored in the database
     * @throws SQLException if the connection fails
     */
    SBEvent addEvent(SBEvent.Builder builder)
            throws SQLException, SBPermissionException {
        SBEvent event;
        if (sbdb.isConnected()) {
            event = builder.store(sbdb);
            // After storing, a generate flag that is not unique for the taxon is cleared instead
            // of failing the add. A failure while clearing it is only printed.
            if (event.getTaxon() != null && event.isGenerate()) {
                try {
                    event.checkGenerateUnique(event.getTaxon());
                } catch (SBEvent.GenerateUniqueException e) {
                    try {
                        System.out.println("Resetting generate flag for event...");
                        event.setGenerate(false);
                    } catch (SBEvent.GenerateUniqueException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            // In the workspace, the new ID is one more than the highest cached ID, for example 1,
            // 2, 7 gives 8, and an empty dictionary gives 1.
            event = builder.build(nextID(), sbdb);
        }
        putEvent(event);
        setChanged();
        notifyObservers(event);
        return event; // new event with ID
    }

    /**
     * Add event to workspace, with ID that must match ID from database with
     * which it will subsequently be synced.
     *
     * @param builder builder without ID
     * @param evID the ID of the database record
     * @return a new event
     */
    SBEvent addEvent(SBEvent.Builder builder, int evID) {
        // This path is for workspace copies only, so the caller's ID must match the database
        // record it will later sync with.
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to add event with ID in database");
        }
        SBEvent event = builder.build(evID, sbdb);
        putEvent(event);
        return event;
    }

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
     * Load all project events in database
     *
     * @throws SQLException if database connection fails
     */
    void loadAll(int projectID) throws SQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to load all events in unconnected database");
        }
        LinkedList<SBEvent> list = new LinkedList<>();
        SBEvent.loadAll(sbdb, list, projectID);
        for (SBEvent e : list) {
            putEvent(e);
        }
    }

    /**
     * Get all events (for this project if loaded from database-based project)
     *
     * @return list of events
     */
    List<SBEvent> getEvents() {
        Collection<SBEvent> values = events.values();
        LinkedList<SBEvent> list = new LinkedList<>(values);
        return list;
    }

    /**
     * Get events in project
     *
     * @param project true if in DATABASE_PROJECT mode
     * @param projectID the project ID
     * @return list of relevant SBEvents
     * @throws SQLException if database connection fails
     */
    List<SBEvent> getEvents(boolean project, int projectID) throws SQLException {
        Collection<SBEvent> values = events.values();
        // Project filtering happens only in project mode with a positive project ID. Otherwise
        // every cached event is returned.
        if (project && projectID > 0) {
            Set<Integer> projectEvID = getProjectEventIDs(projectID);
            LinkedList<SBEvent> ev = new LinkedList<>();
            for (Integer i : projectEvID) {
                SBEvent sbevent = events.get(i);
                if (sbevent == null) {
                    // Project event IDs missing from the cache are loaded on demand. An ID with no
                    // database record adds null to the list.
                    sbevent = this.getEvent(i);
                }
                ev.add(sbevent);
            }
            return ev;
        } else {
            return new LinkedList<>(values);
        }
    }
    
    /**
     * Get the IDs of the events in project
     * @param projectID the project
     * @return set of IDs
     * @throws SQLException if database connection fails
     */
    Set<Integer> getProjectEventIDs(int projectID) throws SQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to load project events in unconnected database");
        }
        // The query returns IDs of events that occur in wells belonging to the project. The Set
        // removes duplicates that the join would otherwise produce.
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTS") + " e, "
                + sbdb.DBTableName("SBWLMB") + " p WHERE "
                + "p.well_id=e.well_id AND p.ID=" + projectID;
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
        if (events.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Copy event to database. This method should be called only by SBdb.
     *
     * @param wsEvent the workspace event (must not be link)
     * @param ws the workspace
     * @return the new SBEvent, with new ID set
     * @throws SBException if copying fails
     * @throws SQLException if database connection fails
     */
    SBEvent copyToDatabase(SBEvent wsEvent, SBdb ws) throws SBException, SQLException, SBPermissionException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy workspace event to unconnected database");
        }
        SBEvent.Builder builder = SBEvent.Builder.copyOf(wsEvent);
        // The audit is rebuilt against this database from the workspace audit before storing, so
        // the stored event carries a database-side audit.
        builder.audit(new Audit(sbdb, ws, wsEvent.getAudit()));
        SBEvent event = builder.store(sbdb);
        putEvent(event);
        return event;
    }

    /**
     * Copy event to workspace. This method should be called only by SBdb.
     *
     * @param dbEvent the event
     * @param db the database
     * @param wsTaxon the workspace taxon object
     * @return a new event
     * @throws SBException if necessary taxon fields are null
     * @throws SQLException if database connection fails
     */
    SBEvent copyToWorkspace(SBEvent dbEvent, SBdb db, Taxon wsTaxon) throws SBException, SQLException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy workspace event to unconnected database");
        }
        SBEvent.Builder builder = SBEvent.Builder.copyOf(dbEvent).taxon(wsTaxon);
        Audit audit = new Audit(dbEvent.getAudit());
        audit.fillWorkspace(db, sbdb);
        builder.audit(audit);
        // The workspace copy keeps the database event's ID and links back to it, so later syncs
        // can pair the two.
        SBEvent event = builder.build(dbEvent.getEvID(), sbdb);
        event.setLink(dbEvent);
        putEvent(event);
        return event;
    }

    /**
     * Update event and notify observers.
     *
     * @param evID the ID of the event
     * @param builder builder
     * @throws SQLException if database connection fails
     * @throws model2_1.SBEvent.GenerateUniqueException if generate flag is set
     * but event does not represent the species name.
     */
    void updateEvent(int evID, SBEvent.Builder builder)
            throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException {
        // updateEvent assumes the event is cached. An uncached ID throws NullPointerException.
        SBEvent event = events.get(evID);
        event.update(builder);
        event.notifyObservers();
    }

    /**
     * Delete event
     *
     * @param evID the ID of the event
     * @throws SQLException if database connection fails
     */
    void deleteEvent(int evID) throws SQLException, SBPermissionException {
        SBEvent event = events.get(evID);
        if (event != null) {
            synchronized (events) {
                if (sbdb.isConnected()) {
                    // The database record is deleted and the audit trail updated before the cache
                    // entry is removed. If a database step throws, the event stays cached.
                    event.delete();
                    sbdb.updateAuditTrail("SBEVENT", "DELETE " + event.toString() + " [" + evID + "]");
                }
                events.remove(evID);
            }
        } else {
            throw new IllegalStateException("Attempt to delete event which was not loaded");
        }
    }

    /**
     * Refresh all events if updated date of database record is later than
     * updated date of memory object, or if database record is missing, which is
     * reported to observers. If SQLException is thrown, some write to database
     * may have been updated, but in-memory objects are not updated.Simultaneous
     * updates (in database and memory) should not occur.
     *
     * @param stmt SQL statement to use
     * @throws SQLException if database query fails
     * @throws SBException if thrown when creating new Audit object
     */
    void refreshEvents(Statement stmt) throws SQLException, SBException {
        if (events == null) {
            return;
        }
        synchronized (events) {
            Iterator<SBEvent> it = events.values().iterator();
            SBEvent notifier = null;
            while (it.hasNext()) {
                SBEvent event = it.next();
                // Events are checked one query at a time on the caller's statement, and each
                // executeQuery closes the previous ResultSet.
                String sql = "SELECT updated FROM " + sbdb.DBTableName("EVENTDIC")
                        + " WHERE ev_id=" + event.getEvID();
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    Date time = rs.getTimestamp("updated");
                    // An event reloads only when both timestamps exist and the database one is
                    // strictly newer.
                    if (time != null && event.getUpdated() != null
                            && (time.after(event.getUpdated()))) {
                        SBEvent.load(sbdb, event.getEvID(), stmt, event);
                        event.notifyObservers();
                    }
                }
                else {
                    // null resultSet means record has been deleted;
                    // reported to observers below
                    it.remove();
                    // Removal goes through the iterator so the map can be modified safely during
                    // the loop. Only the last deleted event is passed to observers.
                    notifier = event;
                }
            }
            if (notifier != null) {
                setChanged();
                notifyObservers(notifier);
            }
        }
    }

    /**
     * Merge species events. Events from donor species which do not exist in the
     * target species will be updated to refer to the target object. Other
     * donor events have same name as an event already present for the target
     * species; the donor event is matched with the target version if names
     * or species names are identical. When merging events, the generate
     * flag of one or the other is removed to avoid conflict.
     *
     * @param donorSpecID species ID for object which is copied to target
     * species
     * @param targetSpecID species ID of object remaining in and used to replace
     * elements of donor species in the database
     * @throws SQLException if database query fails
     * @throws SBException thrown when creating new event update
     * @throws SBPermissionException if the user does not have permission to edit this event
     */
    void mergeTaxonEvents(int donorSpecID, int targetSpecID)
            throws SQLException, SBException, SBPermissionException {
        Taxon donorTaxon = sbdb.getTaxon(donorSpecID);
        List<SBEvent> donorEvents = getEvents(donorTaxon.getSpecID());
        Taxon targetTaxon = sbdb.getTaxon(targetSpecID);
        List<SBEvent> targetEvents = getEvents(targetTaxon.getSpecID());
        Iterator<SBEvent> it = donorEvents.iterator();
        while (it.hasNext()) {
            SBEvent donorEvent = it.next();
            SBEvent foundTarget = null;
            boolean donorNameIsTaxonName = false;
            // A donor event named after its own taxon may be matched to the target's taxon-named
            // event even when the two names differ.
            if (donorTaxon.toString(false, false).equalsIgnoreCase(donorEvent.getName())) {
                donorNameIsTaxonName = true;
            }
            Ev:
            for (SBEvent targetEvent : targetEvents) {
                if (targetEvent.getName().equalsIgnoreCase(donorEvent.getName())) {
                    foundTarget = targetEvent;
                    break Ev;
                } else if (donorNameIsTaxonName) {
                    if (targetTaxon.toString(false, false).equalsIgnoreCase(targetEvent.getName())) {
                        foundTarget = targetEvent;
                        break Ev;
                    }
                }
            }
            // Merged donor events are removed here, so the second pass moves only the unmatched
            // donor events to the target taxon.
            if (foundTarget != null) {
                sbdb.mergeEvents(donorEvent, foundTarget);
                it.remove();
            }
        }
        // update species foreign key in the database
        it = donorEvents.iterator();
        if (it.hasNext()) {
            String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC")
                    + " WHERE spec_id=" + targetSpecID + " AND generate='Y'";
            boolean keepGenerateFlag = true;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                // If the target already has a generate event, every donor event moved across loses
                // its generate flag, so the target ends up with at most one source of it.
                if (rs.next()) {
                    // generate flag is already set for target event; make
                    // sure it is not set for all of the donor events
                    keepGenerateFlag = false;
                }
            }
            while (it.hasNext()) {
                SBEvent donorEvent = it.next();
                SBEvent.Builder builder = SBEvent.Builder.copyOf(donorEvent)
                        .taxon(targetTaxon);
                // An event named after the donor taxon is renamed to the target taxon name as it
                // moves.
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

    /**
     * Parse XML document into new SBEvent and add it to the dictionary.
     *
     * @param xml XML Element in project file
     * @throws SQLException if database connection fails
     * @throws SBException from SBEvent constructor
     */
    void parseEvent(Element xml) throws SQLException, SBException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to parse SBEvent directly into connected database");
        }
        SBEvent.Builder builder = new SBEvent.Builder();
        int evID = Integer.parseInt(xml.getChildTextNormalize("ID"));
        // Duplicate IDs in the XML are skipped, and the first entry for an ID is kept.
        if (events.get(evID) != null) {
            return; // ignore if present - possible multiple entries
        }
        builder.name(xml.getChildText("Name")); //!required
        String strg;
        if ((strg = xml.getChildTextNormalize("Abbreviation")) != null) {
            builder.abr(strg);
        }
        if ((strg = xml.getChildTextNormalize("SpeciesID")) != null) {
            int specID = Integer.parseInt(strg);
            builder.taxon(sbdb.getTaxon(specID));
        }
        if ((strg = xml.getChildTextNormalize("Paired")) != null) {
            // The XML stores "Paired", while the builder takes the opposite value, isSingle.
            builder.isSingle(!Boolean.parseBoolean(strg));
        } else // when the Paired field is absent, the event is
        // assumed to be paired
        {
            builder.isSingle(false);
        }
        if ((strg = xml.getChildTextNormalize("Generate")) != null) {
            builder.isGenerate(Boolean.parseBoolean(strg));
        }
        if ((strg = xml.getChildTextNormalize("Extent")) != null) {
            if (strg.length() > 0) {
                // Only the first character of Extent is kept, and an empty value is ignored.
                builder.evExtent(strg.charAt(0));
            }
        }
        if ((strg = xml.getChildText("Description")) != null) {
            builder.desc(strg);
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            try {
                builder.audit(new Audit(sbdb, el));
            } catch (ParseException e) {
                System.out.println(e.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for event: " + this);
        }
        SBEvent event = builder.build(evID, sbdb);
        putEvent(event);
    }

    /**
     * Copy all fields from the linked event to the workspace event; only done
     * if a link is present and the names are unequal. Note the workspace event
     * keeps its taxon.
     *
     * @param evID the event ID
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
                    + event.toString() + " ID=" + event.getEvID());
        }
        // The copy is skipped when the names match, compared without case, even if other fields
        // differ.
        if (event.getName().equalsIgnoreCase(event.getLink().getName())) {
            return; // no update needed if names are identical
        }
        try {

            SBEvent.Builder copyEv = SBEvent.Builder.copyOf(event.getLink());
            // The workspace taxon is put back over the copied fields so the event does not point
            // at the database taxon.
            copyEv.taxon(event.getTaxon());
            event.update(copyEv);

        } catch (SQLException | SBException | SBPermissionException e) {
            throw new RuntimeException("WARNING error copying fields to workspace taxon: " + event, e);
        }
    }

}
