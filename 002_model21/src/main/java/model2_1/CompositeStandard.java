/*
 * Represents a named composite standard whose events sit on either an absolute age scale or a CSU
 * scale, and keeps it in step with the CMPSTD and CMPSTDEV tables, XML files and DEX sections.
 * Loading is split: load and loadAll read only the standard's own row, loadEvents fills the events
 * list on first need, and refresh merges later table changes into that list. Edits go through
 * validateFields and validateBuilders, which check duplicates and top/base order and may widen the
 * age or CSU range, before updateFields or store writes SQL and then the in-memory fields. Copy
 * constructors move a standard between a database and a workspace, and updateStatus compares it
 * with its link to set the merge status of each event and of the whole standard.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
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
 * Write access is decided by the SBRestrictable base, set up for table CMPSTD and key column
 * STD_ID, through canWrite and getDeniedReason. The events list stays null until a constructor or
 * loadEvents fills it, and the status and link fields serve the SbugsStatus and SbugsLink roles
 * used for merge display.
 */
public class CompositeStandard extends SBRestrictable implements SbugsStatus,
        SbugsLink, Comparable {

    //The model this section is from. The model is required to display the event names for
    //this section.
    private final SBdb sbdb;
    //The database id of this section
    private final int stdID;
    //The events in this section. All other fields must be non-null for events to be non-null
    private List<CompositeStandardEvent> events;
    //The name of this composite standard. Must be unique
    private String name = null;
    //The youngest age for this composite - must be less than maxAge
    private double minAge;
    //The oldest age for this composite
    private double maxAge;
    //The youngest CSU for this composite
    private double topCSU;
    //The oldest CSU for this composite.
    private double baseCSU;
    //isAgeScale marks whether this composite uses absolute ages for depth or a CSU scale.
    private boolean isAgeScale = true;
    //parentSchID is the composite standard from which this one is derived, 0 
    //if the standard is a top-level standard.
    private int parentSchID;

    //Audit information for this composite standard
    private Audit audit;
    //Status denotes the relationship of this event to the database
    private Color status = CompositeStandard.UNKNOWN;
    //If this object was created by linking to an object in the database, the link (my
    //Object in the workspace) is returned as getLink().
    private CompositeStandard link;

    //Private constructor - used by the static load and loadAll methods.
    private CompositeStandard(SBdb sbdb, int stdID) {
        // Leaves name, range and events unset, with events null. load and loadAll fill the fields
        // from a result set afterwards. The model check runs before the id check, so a null model
        // is reported first even when the id is also invalid.
        super("CMPSTD", "STD_ID", false);
        if (sbdb == null) {
            throw new IllegalArgumentException(
                    "Attempt to create composite with null model");
        }
        this.sbdb = sbdb;
        if (stdID <= 0) {
            throw new IllegalArgumentException(
                    "Attempt to create composite with illegal ID: " + stdID);
        }
        this.stdID = stdID;
    }

    //Constructor to create and store a new composite standard. If any events violate CSU rules
    //for the new composite, the exception is thrown.
    CompositeStandard(SBdb sbdb, int stdID, String name,
            double minAge, double maxAge,
            double topCSU, double baseCSU, boolean ageScale,
            List<CompositeStandardEvent.Builder> builders, Audit audit, int parentSchID)
            throws InvalidFieldException, SQLException, SBPermissionException {
        // The checks run in order name, model, id, so a missing name is reported as
        // InvalidFieldException before any IllegalArgumentException.
        super("CMPSTD", "STD_ID", false);
        if (name == null || name.isEmpty()) {
            throw new InvalidFieldException("Attempt to create composite with no name");
        }
        if (sbdb == null) {
            throw new IllegalArgumentException(
                    "Attempt to create composite with null or disconnected model");
        }
        if (stdID <= 0) {
            throw new IllegalArgumentException(
                    "Attempt to create composite with illegal ID: " + stdID);
        }
        this.name = name;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.topCSU = topCSU;
        this.baseCSU = baseCSU;
        this.isAgeScale = ageScale;
        this.sbdb = sbdb;
        // A null audit is replaced by a fresh Audit, so store has an audit object to insert.
        if (audit == null) {
            this.audit = new Audit();
        } else {
            this.audit = audit;
        }
        // events is still null here, so for non-null builders validateFields always validates them
        // instead of comparing them with existing events. On an age scale it also zeroes topCSU
        // and baseCSU, and it may widen minAge and maxAge to cover every event CSU.
        this.events = validateFields(builders);
        this.stdID = stdID;
        this.parentSchID = parentSchID;
        // store inserts the standard row and one CMPSTDEV row per event, but only when the model
        // is connected. acm is then set to 0 in memory.
        store();
        setAcm(0);
    }

    //construct a composite in workspace "ws" from the composite in db "db"
    CompositeStandard(SBdb ws, CompositeStandard rhs) throws SQLException,SBException {
        super("CMPSTD", "STD_ID", false);
        // copyPrimitives copies the name, the age and CSU bounds and the scale flag. The id stays
        // the database id, and link keeps the source so updateStatus can compare against it later.
        copyPrimitives(rhs);
        stdID = rhs.stdID;
        sbdb = ws;
        // A new Audit is built from the source audit before fillWorkspace adjusts it for ws.
        audit = new Audit(rhs.audit);
        audit.fillWorkspace(rhs.sbdb, ws);
        link = rhs;
        // Connect or copy the events
        events = new LinkedList<>();
        // The source's events are loaded first because they may still be null after load or
        // loadAll. Each one is then rebuilt against the workspace by copyEventToWorkspace.
        rhs.loadEvents();
        for (CompositeStandardEvent event : rhs.events) {
            events.add(copyEventToWorkspace(ws, rhs.sbdb,event));
        }
    }
    
    /**
     * Copies the event fields into a builder, swaps in the workspace's matching SBEvent from
     * ws.fillEvent, adjusts the builder's audit for the workspace and builds the new event against
     * ws.
     */
    private static CompositeStandardEvent copyEventToWorkspace(SBdb ws, SBdb db,
            CompositeStandardEvent dbEvent) throws SQLException, SBException {
        CompositeStandardEvent.Builder builder=CompositeStandardEvent.Builder.copyOf(dbEvent);
        builder.event(ws.fillEvent(db, dbEvent.getEvent()));
        builder.audit.fillWorkspace(db, ws);
        return builder.build(ws);
    }

    //copy constructor from workspace to database. A workspace object cannot be used for new insertions
    //into the database, so every event must be linked to an event in the new db.
    CompositeStandard(CompositeStandard rhs, SBdb db) throws SQLException, SBException, SBPermissionException {
        super("CMPSTD", "STD_ID", false);
        this.sbdb = db;
        copyPrimitives(rhs);
        events = new LinkedList<>();
        for (CompositeStandardEvent event : rhs.events) {
            // The first event whose SBEvent has no link stops the copy with SBException before
            // store runs, so no row is written. The new rows need event ids that exist in db.
            if (event.getEvent().getLink() == null) {
                throw new SBException(
                        "Cannot create composite standard: event not linked for: " + event);
            }
            // Each copied event takes the linked SBEvent from db and an audit rebuilt for db from
            // the workspace audit.
            CompositeStandardEvent.Builder builder = CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent().getLink());
            builder.audit(new Audit(db, rhs.sbdb, event.getAuditObj()));
            events.add(builder.build(db));
        }
        // Create the audit record
        audit = new Audit(db, rhs.sbdb,rhs.audit);
        status = CompositeStandard.NOTSTORED;
        link = null;
        // A fresh id comes from db.nextControl for CMPSTD/STD_ID instead of rhs.stdID. store then
        // inserts the standard and all its events, and acm is set to 0.
        stdID = db.nextControl("CMPSTD", "STD_ID");
        store();
        setAcm(0);
    }

    //Used to determine whether an edit actually changed anything
    public boolean equalsCompositeEvents(List<CompositeStandardEvent.Builder> builders) {
         // Compares as unordered collections. The sizes must match, and then every stored event
         // must have some builder with the same event id, type, confidence and comments, and with
         // CSU and error bounds within 0.0001. Example: a stored CSU of 12.30000 and a builder CSU
         // of 12.30005 count as equal.
         if (this.events.size()!=builders.size()){
             return false;
         }
         for (CompositeStandardEvent e: this.events){
             boolean found=false;
             for (CompositeStandardEvent.Builder b: builders){
                 if (b.getEvent().getEvID()==e.getEvID() &&
                         b.getType()==e.getType() &&
                         Math.abs(b.getCSU()-e.getCSU())<0.0001 &&
                         isFuncEquivalent(b.getErrPlus(),e.getErrPlus()) &&
                         isFuncEquivalent(b.getErrMinus(),e.getErrMinus())&&
                         b.getConfidence()==e.getConfidence()&&
                         SB.equal(b.getComments(), e.getComments())                         ){
                     found=true;
                     break;
                 }
             }
             if (!found){
                 return false;
             }
         }
         return true;
    }
    
    /**
     * Two null bounds are equivalent and one null against one set bound is not. Two set bounds
     * match when they differ by less than 0.0001, the same tolerance used for CSU.
     */
    private boolean isFuncEquivalent(Double f1, Double f2){
        if (f1==null){
            if (f2==null){
                return true;
            }
            return false;
        }
        if (f2==null){
            return false;
        }
        return Math.abs(f1.doubleValue()-f2.doubleValue())<0.0001;
    }
    
    
    
    public SBdb getDatabase() {
        return sbdb;
    }

    public int getStdID() {
        return stdID;
    }

    //returns status. In practice, this can be equal to CompositeStandard.NOTSTORED, CompositeStandard.STORED, CompositeStandard.PARTSTORED
    //or CompositeStandard.CONFLICT. 
    public Color getStatus() {
        return status;
    }

    //A string describing this object in contrast to other objects in the database.
    public String statusString() {
        return toString();
    }

    //A string uniquely identifying this section within the model
    public String toString() {
        return name;
    }

    //Different sections may be sorted in a list.
    public int compareTo(Object rhs) {
        // Compares with rhs.toString(), so any object can be compared by its string form. For
        // another standard that string is its name, which gives a case-insensitive name order.
        return name.compareToIgnoreCase(rhs.toString());
    }

    //Load this composite standard from the db. If cmpStd is not null, loads the standard into
    //that object (preserving object and possible cross-mirrored objects), otherwise creates a
    //new object and returns it.
    static CompositeStandard load(SBdb sbdb,int id, CompositeStandard cmpStd)
            throws SQLException,SBException {
        // Refreshing an existing object must use its own id, or the object would take another
        // standard's fields.
        if (cmpStd != null && cmpStd.getStdID() != id) {
            throw new IllegalArgumentException(
                    "Attempt to refresh composite standard using different ID");
        }
        String sql = "SELECT name,minage,maxage,topcsu,basecsu,units,"
                + Audit.sqlFieldString() + ",acm,parent"
                + " FROM " + sbdb.DBTableName("CMPSTD")
                + " WHERE std_id=" + id;
        Statement stmt = sbdb.getDatabase().createStatement();
        // The row goes into a temporary object first. If no row matches, temp keeps its unset
        // fields, and when cmpStd is given those unset values, including a null name and audit,
        // are still copied into it.
        CompositeStandard temp = new CompositeStandard(sbdb,id);
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                temp.name = rs.getString("name");
                temp.minAge = rs.getDouble("minage");
                temp.maxAge = rs.getDouble("maxage");
                temp.topCSU=rs.getDouble("topcsu");
                temp.baseCSU=rs.getDouble("basecsu");
                // A units character of 'C' selects the CSU scale; any other character keeps the
                // age scale.
                temp.isAgeScale=SB.getDBChar(rs,"units")!='C';
                temp.audit = new Audit(rs);
                temp.setAcm(rs.getInt("acm"));
                temp.parentSchID=rs.getInt("parent");
            }
            // Only the fields are copied into cmpStd, not its events or status. An object that
            // other structures already hold keeps its identity and its loaded events.
            if (cmpStd != null) {
                cmpStd.name = temp.name;
                cmpStd.minAge = temp.minAge;
                cmpStd.maxAge = temp.maxAge;
                cmpStd.topCSU=temp.topCSU;
                cmpStd.baseCSU=temp.baseCSU;
                cmpStd.isAgeScale=temp.isAgeScale;
                cmpStd.audit = temp.audit;
                cmpStd.parentSchID=temp.parentSchID;
                cmpStd.setAcm(temp.getAcm());
            }
        } finally {
            // The statement is closed in finally even when the query fails. Under JDBC, closing it
            // also closes its result set.
            stmt.close();
        }
        return (cmpStd != null) ? cmpStd : temp;
    }

    //Refresh any composite events updated in the database, add new ones and remove any
    //no longer in the database. Keys are strings ev_type_evid. Returns a changed event, or null
    CompositeStandardEvent refresh(Statement stmt)
            throws SQLException,SBException {
        // Events never loaded are left alone, because loadEvents will read the current rows when
        // they are first needed.
        if (events == null) {
            return null;
        }
        // Only the key columns and the update time are read here. Full rows are read per changed
        // event through CompositeStandardEvent.loadEvent. The caller owns stmt and closes it.
        String sql = "SELECT ev_type,ev_id,updated"
                + " FROM " + sbdb.DBTableName("CMPSTDEV")
                + " WHERE std_id=" + stdID;
        sql = sbdb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        CompositeStandardEvent notifier = null;
        HashSet<String> keys = new HashSet<>();
        while (rs.next()) {
            // The key joins the type string and the id with an underscore, so an id of 42 gives
            // the type followed by _42. It must match the getEvType()+"_"+getEvID() form built for
            // the events below.
            String key = rs.getString("ev_type") + "_" + rs.getInt("ev_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;
            for (CompositeStandardEvent o : events) {
                if ((o.getEvType() + "_" + o.getEvID()).equals(key)) {
                    found = true;
                    // An existing event is reloaded in place when the row has a later time than
                    // the event or the event has no time yet. A null row time leaves the event
                    // untouched. The same object is kept, so anything holding it sees the new
                    // values.
                    if (time != null && (o.getUpdated() == null
                            || time.after(o.getUpdated()))) {
                        CompositeStandardEvent.loadEvent(sbdb, stdID, key, o);
                        notifier = o;
                    }
                    break;
                }
            }
            // A row with no matching event is loaded as a new object and appended to the list.
            if (!found) {
                notifier = CompositeStandardEvent.loadEvent(sbdb, stdID, key, null);
                events.add(notifier);
            }
        }
        // Events whose key was not among the rows are dropped. This pass is only needed when there
        // are more events than distinct row keys.
        if (keys.size() < events.size()) {
            Iterator<CompositeStandardEvent> it = events.iterator();
            while (it.hasNext()) {
                CompositeStandardEvent o = it.next();
                if (!keys.contains(o.getEvType() + "_" + o.getEvID())) {
                    it.remove();
                    // On removal, notifier is set only if nothing was reloaded or added. The
                    // returned event may therefore be a changed, new or removed one, and at most
                    // one is reported even when several changed.
                    if (notifier == null) {
                        notifier = o;//Only one changed event is returned
                    }
                }
            }
        }
        return notifier;
    }

    //Load all composite standards from db.
    static List<CompositeStandard> loadAll(SBdb sbdb) throws SQLException {
        // Each standard comes back with STORED status and with events still null, so loadEvents
        // must run before its event list is used. The rows are ordered by name.
        LinkedList<CompositeStandard> stds = new LinkedList<>();
        String sql = "SELECT std_id,name,minage,maxage,topcsu,basecsu,units,"
                + Audit.sqlFieldString() + ",acm,parent"
                + " FROM " + sbdb.DBTableName("CMPSTD")
                + " ORDER BY name";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int id = rs.getInt("std_id");
                CompositeStandard std = new CompositeStandard(sbdb,id);
                std.status = CompositeStandard.STORED;
                std.name = rs.getString("name");
                std.minAge = rs.getDouble("minage");
                std.maxAge = rs.getDouble("maxage");
                std.topCSU=rs.getDouble("topcsu");
                std.baseCSU=rs.getDouble("basecsu");
                std.isAgeScale=SB.getDBChar(rs,"units")!='C';
                std.audit = new Audit(rs);
                std.setAcm(rs.getInt("acm"));
                std.parentSchID=rs.getInt("parent");
                stds.add(std);
            }
        }
        return stds;
    }

    //Read the events for this composite standard from the database. If events is
    //not-null, do nothing. Events are only read if the model is connected.
    public final void loadEvents() throws SQLException {
        // A non-null list counts as loaded, even an empty one. Later table changes are merged by
        // refresh, not by calling this again.
        if (events != null) {
            return;
        }
        // The list is created before the connection test, so a disconnected model ends with an
        // empty list and later calls do not retry.
        events = new LinkedList<>();
        if (sbdb.isConnected()) {
            String sql = "SELECT ev_id,ev_type,csu,confidence,comments,";
            // The error-range columns exist only when the model reports them, so both the column
            // list and the reads below depend on hasEventErrRange.
            if (sbdb.hasEventErrRange()) {
                sql +="csuplus,csuminus,";
            }
            sql += Audit.sqlFieldString()
                    + " FROM " + sbdb.DBTableName("CMPSTDEV")
                    + " WHERE std_id=" + stdID
                    + " ORDER BY ev_id";
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int evID = rs.getInt("ev_id");
                    SBEvent.EventType type = SBEvent.EventType.getType(rs.getString("ev_type"));
                    SBEvent sbEvent = sbdb.getSBEvent(evID);
                    // A row is skipped when its event id does not map to an SBEvent with a
                    // positive id, so the list may hold fewer events than the table.
                    if (sbEvent.getEvID() > 0) {
                        CompositeStandardEvent.Builder builder= new CompositeStandardEvent.Builder();
                        builder.type(type).event(sbEvent).csu(rs.getDouble("csu")).
                                confidence(AgeConfidence.getConfidence(rs.getInt("confidence"))).
                                comment(rs.getString("comments"));
                        if (sbdb.hasEventErrRange()){
                            // JDBC getDouble returns 0 for SQL NULL, so wasNull is checked to
                            // leave the bound unset instead of storing 0.
                            Double f=rs.getDouble("csuplus");
                            if (!rs.wasNull()){
                                builder.errPlus(f);
                            }
                            f=rs.getDouble("csuminus");
                            if (!rs.wasNull()){
                                builder.errMinus(f);
                            }
                        }
                        builder.audit(new Audit(rs));
                        CompositeStandardEvent e=builder.build(sbdb);
                        // Events read from the table are marked STORED.
                        e.setStatus(CompositeStandard.STORED);
                        events.add(e);
                    }
                }
            }
        }
    }

    //copy primitive fields from rhs to me
    private void copyPrimitives(CompositeStandard rhs) {
        name = rhs.name;
        minAge = rhs.minAge;
        maxAge = rhs.maxAge;
        topCSU=rhs.topCSU;
        baseCSU=rhs.baseCSU;
        isAgeScale=rhs.isAgeScale;
    }
    
    public double getCSU(double age){
        // On an age scale the CSU is the age. Otherwise the age is mapped linearly from
        // minAge..maxAge onto topCSU..baseCSU and passed through SB.round with 6. Example: ages 10
        // to 20 mapped to CSU 0 to 100 turn age 15 into (15-10)*(100-0)/(20-10)+0 = 50. A
        // zero-width age range returns 0 instead of dividing by zero.
        if (isAgeScale){
            return age;
        }
        if (maxAge-minAge==0){
            return 0;
        }
        return SB.round((age-minAge)*(baseCSU-topCSU)/(maxAge-minAge)+topCSU,6);
    }
    
    public double getAge(double CSU){
       return getAge(CSU,isAgeScale,minAge,maxAge,topCSU,baseCSU);
    }
    
       public static double getAge(double CSU,boolean isAgeScale, double minAge, double maxAge,
            double topCSU, double baseCSU) {
        // Reverses getCSU by mapping topCSU..baseCSU back onto minAge..maxAge. Example: with the
        // range above, CSU 50 gives (50-0)*(20-10)/(100-0)+10 = 15. A zero-width CSU range returns
        // 0, and on an age scale the value passes through unchanged.
        if (isAgeScale){
            return CSU;
        }
        if (baseCSU-topCSU==0){
            return 0;
        }
        return SB.round((CSU-topCSU)*(maxAge-minAge)/(baseCSU-topCSU)+minAge,6);
    }
    
    public double getAge(int evID, SBEvent.EventType type) {
        // Returns -1 when no event has this id and type. events must already be loaded, because
        // the loop reads the list directly.
        for (CompositeStandardEvent event : events) {
            if (event.getEvID() == evID && event.getType()==type) {
                return getAge(event.getCSU());
            }
        }
        return -1;
    }
    
    public double getMinAge(int evID, SBEvent.EventType type) {
        for (CompositeStandardEvent event : events) {
            if (event.getEvID() == evID && event.getType()==type) {
                // The lower bound subtracts errMinus from the CSU before converting, and only when
                // the model has error ranges and the bound is set. Example on an age scale: CSU 12
                // with errMinus 0.5 gives 11.5.
                if (sbdb.hasEventErrRange() && event.getErrMinus()!=null){
                    return getAge(event.getCSU()-event.getErrMinus());
                }
                return getAge(event.getCSU());
            }
        }
        return -1;
    }
        
    public double getMaxAge(int evID, SBEvent.EventType type) {
        for (CompositeStandardEvent event : events) {
            if (event.getEvID() == evID && event.getType()==type) {
                // Works like getMinAge but adds errPlus, so on an age scale CSU 12 with errPlus
                // 0.5 gives 12.5. Without a bound it falls back to the event's own age.
                if (sbdb.hasEventErrRange() && event.getErrPlus()!=null){
                    return getAge(event.getCSU()+event.getErrPlus());
                }
                return getAge(event.getCSU());
            }
        }
        return -1;
    }

    /**
     * Returns the age of the species in this section or negative if not present.
     */
    public double getSpecAge(int specID, SBEvent.EventType evType) 
            throws SBException{
        for (CompositeStandardEvent event : events) {
            // Takes the first event for the species whose SBEvent has generate set and whose type
            // matches. Events not marked generate are ignored even when the species matches.
            if (event.getEvent().getSpecID() == specID
                    && event.getEvent().isGenerate() && evType==event.getType()) {
                return getAge(event.getCSU());
            }
        }
        return -1;
    }

    //Sort the events of this composite standard by the given sort order
    void sort(int sort) {
        // Sorts the shared events list in place, using the numeric code that
        // CompositeStandardEvent.sort understands.
        CompositeStandardEvent.sort(events, sort);
    }

    //Get the audit object for this composite standard
    public Audit getAudit() {
        // Returns a new Audit object built from the field, not the field itself.
        return new Audit(audit);
    }

    //Insert this composite standard and its events into the database
    private void store() throws SQLException, SBPermissionException {
        // Requires a positive id and a model. A disconnected model makes this a no-op that leaves
        // status unchanged.
        if (stdID <= 0 || sbdb == null) {
            throw new IllegalStateException("Attempt to store composite with no ID or model");
        }
        if (!sbdb.isConnected()) {
            return;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Ensure that the user can write
            if (!canWrite(sbdb, stmt)) {
                throw new SBPermissionException(getDeniedReason(sbdb,
                        "composite standard", true));
            }
            // On an age scale topcsu and basecsu are written as NULL and units as 'A'. A CSU scale
            // writes both bounds and 'C', which matches the 'C' test in load. A parent id of 0 or
            // less is written as NULL.
            String sql = "INSERT INTO " + sbdb.DBTableName("CMPSTD")
                    + " (std_id,name,minage,maxage,topcsu,basecsu,units,parent,"
                    + Audit.sqlFieldString() + ") VALUES (" + stdID
                    + "," + SB.DBString(name) + "," + minAge + ","
                    + maxAge + ","
                    + (isAgeScale?"NULL":topCSU) +","
                    + (isAgeScale?"NULL":baseCSU)+","
                    +SB.DBChar(isAgeScale?'A':'C')+","
                    + (parentSchID>0?parentSchID:"NULL")+","
                    + audit.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            for (CompositeStandardEvent event : events) {
                sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV")
                        + " (std_id,ev_id,ev_type,csu,";
                // Error columns are listed only for non-null bounds, and the values below are
                // appended under the same conditions in the same order, so the column and value
                // lists stay aligned. Example: errPlus 0.5 with errMinus null gives columns
                // csu,csuplus and values csu,0.5.
                if (sbdb.hasEventErrRange()) {
                    if (event.getErrPlus() != null) {
                        sql += "csuplus,";
                    }
                    if (event.getErrMinus() != null) {
                        sql += "csuminus,";
                    }
                }
                sql+="confidence,comments,"+Audit.sqlFieldString()+") VALUES ("
                        + stdID
                        + "," + event.getEvID() + ","
                        + SB.DBChar(event.getType().getChar()) + ","
                        + event.getCSU();
                        if (sbdb.hasEventErrRange()){
                            if (event.getErrPlus()!=null){
                                sql +=  "," + event.getErrPlus();
                            }
                            if (event.getErrMinus()!=null){
                                sql +=  "," + event.getErrMinus();
                            }
                        }
                        sql+= "," + event.getConfidence().getDBint() + ","
                        + SB.DBString(event.getComments()) + ","
                        + event.getAuditObj().sqlInsert(sbdb,stmt) + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
                // Each event is marked STORED right after its own insert, so a failure part way
                // leaves the earlier events STORED.
                event.setStatus(CompositeStandard.STORED);
            }
        }
    }

    // Delete the standard and associated events from the database
    void delete() throws SQLException, SBException {
        // LOC rows that refer to this standard have std_id cleared first, then the event rows are
        // deleted, then the standard row. No LOC or CMPSTDEV row is left pointing at a removed
        // std_id.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb,
                        "composite standard", true));
            }
            String sql = "UPDATE " + sbdb.DBTableName("LOC")
                    + " set std_id=NULL where std_id=" + stdID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE from " + sbdb.DBTableName("CMPSTDEV")
                    + " WHERE std_id=" + stdID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE from " + sbdb.DBTableName("CMPSTD")
                    + " WHERE std_id=" + stdID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // Status changes and setChanged runs only after all three statements succeed. The fields
        // and events in memory are kept.
        status=NOTSTORED;
        setChanged();
    }

    //Delete the events listed in toKill from this composite standard. When finished the
    //audit record is rewritten to reflect the fact that the section has been modified.
    public void deleteEvents(LinkedList<CompositeStandardEvent> toKill) 
            throws SQLException, SBPermissionException {
        // A null or empty list does nothing, with no audit update.
        if (toKill == null||toKill.isEmpty()){
            return;
        }
        // Events are loaded so that the in-memory removal below works on a list and not on null.
        loadEvents();
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(getDeniedReason(sbdb,
                            "composite standard", true));
                }
                // Single-type events are matched with ev_type IS NULL and other types by their
                // character.
                for (CompositeStandardEvent e : toKill) {
                    String sql = "DELETE from " + sbdb.DBTableName("CMPSTDEV")
                            + " WHERE std_id=" + stdID + " AND ev_id="
                            + e.getEvID()
                            + " AND ev_type"
                            + (e.getType().isSingle() ? " IS NULL"
                            : "=" + SB.DBChar(e.getType().getChar()));
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                // After the deletes, the standard's audit is rewritten through sqlUpdate to record
                // the change.
                String sql = "UPDATE " + sbdb.DBTableName("CMPSTD")
                        + " set " + audit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE std_id=" + this.getID();
                stmt.executeUpdate(sql);
            }
        }
        // The in-memory list is trimmed even when the model is disconnected, so a workspace edit
        // takes effect without a database.
        for (CompositeStandardEvent e : toKill) {
            events.remove(e);
        }
    }

    //Get the events, sorted by CSU
    public List<CompositeStandardEvent> getEventsByCSU(boolean isIncreasing) {
        // Code 2 is passed for increasing CSU and 1 for decreasing. The sort changes the shared
        // list, so later getEvents calls see this order too.
        if (isIncreasing) {
            this.sort(2);
        } else {
            this.sort(1);
        }
        return getEvents();
    }

    //Get the events, sorted by name
    public List<CompositeStandardEvent> getEventsByAlpha() {
        this.sort(0);
        return getEvents();
    }

    //Get the events as a list. 
    public List<CompositeStandardEvent> getEvents() {
        // Returns null while events are not loaded. Otherwise it returns a new list holding the
        // same event objects: adding to or removing from that list leaves this standard's list
        // alone, but edits to an event are shared.
        if (events == null) {
            return null;
        }
        return new LinkedList<>(events);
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

    CompositeStandard(SBdb ws, Element xml) throws ParseException, SQLException,SBException {
        super("CMPSTD", "STD_ID", false);
        sbdb = ws;
        // ID must be present and numeric, since Integer.parseInt fails on a missing or bad value.
        // Every range element is optional, and an absent one leaves its field at 0.
        stdID = Integer.parseInt(xml.getChildTextNormalize("ID"));
        name = xml.getChildText("Name");
        System.out.println("constructing standard, name is: "+name);
        String text;
        if ((text = xml.getChildTextNormalize("MinAge")) != null) {
            minAge = Double.parseDouble(text);
        }
        if ((text = xml.getChildTextNormalize("MaxAge")) != null) {
            maxAge = Double.parseDouble(text);
        }
        if ((text = xml.getChildTextNormalize("TopCSU")) != null) {
            topCSU=Double.parseDouble(text);
        }
        if ((text = xml.getChildTextNormalize("BaseCSU")) != null) {
            baseCSU=Double.parseDouble(text);
        }
        // A Units text starting with 'C', which writeXML writes for a CSU scale, selects that
        // scale. Missing or empty Units keeps the age scale.
        if ((text=xml.getChildTextNormalize("Units"))!=null &&
                text.length()>0){
            isAgeScale=text.charAt(0)!='C';
        }
        events=new LinkedList<>();
        // Each CompositeStandardEvent child is parsed and built against ws. No duplicate or
        // ordering check is applied here.
        Iterator it = xml.getChildren("CompositeStandardEvent").iterator();
        while (it.hasNext()) {
            Element xmlEv = (Element) it.next();
            events.add(CompositeStandardEvent.parse(ws, xmlEv).build(ws));
        }
        // A missing Audit element gets a fresh Audit and a console warning, so the object can
        // still be used.
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(ws, el);
        } else {
            audit = new Audit();
            System.out.println("Warning: no audit info for event: " + this);
        }

        // Parsed standards start NOTSTORED, and this constructor writes nothing to any table.
        status = CompositeStandard.NOTSTORED;
    }

    void writeXML(BufferedWriter out, int indent)
            throws IOException, SQLException,SBException {
        // ind is built as indent spaces, and child events get the doubled prefix ind+ind for their
        // own lines. Example: indent 2 puts two spaces before Name and four inside each event.
        String ind = new String();
        for (; ind.length() < indent;) {
            ind += " ";
        }
        out.write("<CompositeStandard Name=\"" + SB.getXMLstring(this.getName()) + "\">\n");
        out.write(ind + "<Name>" + SB.getXMLstring(this.getName()) + "</Name>\n");
        out.write(ind + "<ID>" + stdID + "</ID>\n");
        // MinAge and MaxAge are left out when both are within 0.0029 of zero. The XML constructor
        // then keeps both at 0.
        if (Math.abs(minAge)>0.0029f || Math.abs(maxAge)>0.0029f){
            out.write(ind + "<MinAge>" + minAge + "</MinAge>\n");
            out.write(ind + "<MaxAge>" + maxAge + "</MaxAge>\n");
        }
        // Only a CSU scale writes its CSU bounds and the Units element, so an age-scale standard
        // is read back with the default age scale.
        if (!isAgeScale){
            out.write(ind + "<TopCSU>" + topCSU + "</TopCSU>\n");
            out.write(ind + "<BaseCSU>" + baseCSU + "</BaseCSU>\n");
            out.write(ind+"<Units>CSU</Units>\n");
        }
        // Events are loaded first because the list may still be null after load or loadAll.
        this.loadEvents();
        for (CompositeStandardEvent event : events) {
            out.write(ind + "<CompositeStandardEvent Name=\"" + SB.getXMLstring(event.toString()) + "\">\n");
            event.writeXML(out, ind + ind);
            out.write(ind + "</CompositeStandardEvent>\n");
        }
        audit.writeXML(out, indent);
        out.write("</CompositeStandard>\n");
    }

    //Verify that this event can be added to the composite. If checkCSURange is true, the
    //CSU must also fall inside the range of the section.
    private void checkBuilder(CompositeStandardEvent.Builder builder,boolean checkCSURange)
            throws InvalidFieldException {
        // Requires a loaded events list. The range test uses minAge..maxAge on an age scale and
        // topCSU..baseCSU on a CSU scale, with both ends inclusive.
        if (events == null) {
            throw new IllegalStateException("Cannot insert into null events list");
        }
        if (checkCSURange && (builder.getCSU() < (isAgeScale?minAge:topCSU)|| 
                builder.getCSU() > (isAgeScale?maxAge:baseCSU))) {
            throw new InvalidFieldException("New " + (isAgeScale?"age":"CSU")+
                    " falls outside range of section");
        }
       // Only events with the same event id matter. The same type is a duplicate, and for a
       // differing type a new TOP must have a CSU no greater than the partner's and a new BASE no
       // smaller. Example: with a stored partner at CSU 30, a new TOP at 35 fails and a new TOP at
       // 25 passes.
       for (CompositeStandardEvent event : events) {
            if (event.getEvID() == builder.getEvent().getEvID()) {
                if (event.getType() == builder.getType()) {
                    throw new InvalidFieldException(
                            "Cannot insert duplicate event into composite: "
                            + event.toString());
                }
                if (builder.getType() == SBEvent.EventType.TOP
                        && builder.getCSU() > event.getCSU()) {
                    throw new InvalidFieldException(
                            "Top event cannot be older than existing base event for: "
                            + event.toString());
                }
                if (builder.getType() == SBEvent.EventType.BASE
                        && builder.getCSU() < event.getCSU()) {
                    throw new InvalidFieldException(
                            "Base event cannot be younger than existing top event for: "
                            + event.toString());
                }
            }
        }
    }

    //Check whether setting the CSU for this event as CSU will cause any other mis-ordered events
    //in this composite. Returns true if everything is OK.
    public boolean checkCSU(CompositeStandardEvent cmpStdEvent,double csu) {
        // Looks only at events with the same id and a different type character. A type character
        // 'F' fails when the new csu is above the partner's, and 'L' fails when it is below. Any
        // other character never returns false.
        if (events == null) {
            throw new IllegalStateException("Cannot check against null events list");
        }
        for (CompositeStandardEvent event : events) {
            if (event.getEvID() == cmpStdEvent.getEvID() && event.getEvType() != cmpStdEvent.getEvType()) {
                if ((cmpStdEvent.getEvType()=='F' && csu > event.getCSU()) ||
                        (cmpStdEvent.getEvType()=='L' && csu < event.getCSU())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public boolean checkCSU(CompositeStandardEvent.Builder builder){
        // Checks the builder's own CSU against the current events list with the type-based rule of
        // the static overload.
        return checkCSU(builder,events);
    }

    //Check whether setting the CSU for this event as CSU will cause any other mis-ordered events
    //in this composite. Returns true if everything is OK.
    private static boolean checkCSU(CompositeStandardEvent.Builder builder,List<CompositeStandardEvent> events) {
        // Only a builder of type TOP or BASE is tested, against a partner with the same event id
        // and another type. A TOP above the partner or a BASE below it returns false. Example:
        // with a partner at 30, a TOP at CSU 31 gives false and a BASE at 31 gives true.
        double csu=builder.getCSU();
        if (events == null) {
            throw new IllegalStateException("Cannot check csu against null events list");
        }
        for (CompositeStandardEvent event : events) {
            if (event.getEvID() == builder.getEvent().getEvID() && event.getType() != builder.getType()) {
                if ((builder.getType() == SBEvent.EventType.TOP && csu > event.getCSU())
                        || (builder.getType() == SBEvent.EventType.BASE && csu < event.getCSU())) {
                    return false;
                }
            }
        }
        return true;
    }

    //Returns true if this composite has a given event. Skip orig
    public boolean hasEvent(CompositeStandardEvent.Builder builder,CompositeStandardEvent orig) {
        // orig is skipped by identity, so an event being edited does not count as its own
        // duplicate. A null orig skips nothing.
        if (events == null) {
            throw new IllegalStateException("Cannot check hasEvent with null events list");
        }
        for (CompositeStandardEvent event : events) {
            if (!(orig!=null&&event==orig)&&event.getEvID() == builder.getEvent().getEvID() && event.getType() == builder.getType()) {
                return true;
            }
        }
        return false;
    }

    //Return a list of template panels in which this composite is used, by project and description
    public List<String> getOccs()
            throws SQLException,SBException {
        // The LEFT JOIN keeps panels with no matching project. Those, and panels whose project
        // name is empty, are listed as Global. Each entry reads Template Panels: project,
        // description.
        List<String> occs = new ArrayList<>();
        String sql = "SELECT l.name, p.descr"
                + " FROM " + sbdb.DBTableName("CHTPANL") + " p"
                + " LEFT JOIN " + sbdb.DBTableName("SBWLLST") + " l ON "
                + " p.proj_id=l.id" + " WHERE p.std_id=" + stdID
                + " ORDER BY name,descr";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                String proj = rs.getString("name");
                if (proj == null || proj.isEmpty()) {
                    proj = "Global";
                }
                occs.add("Template Panels: " + proj + ", "
                        + rs.getString("descr"));
            }
        }
        return occs;
    }
    
    private List<CompositeStandardEvent> validateFields(List<CompositeStandardEvent.Builder> builders)
            throws InvalidFieldException{
        // Returns null for null builders without touching the range. Otherwise the builders are
        // validated unless they match the loaded events; in that case null is returned and the
        // existing events drive the range update below.
        LinkedList<CompositeStandardEvent> newEvents=null;
        if (builders==null){
            return newEvents;
        }
        if (events==null || !equalsCompositeEvents(builders)){
            newEvents=validateBuilders(builders,sbdb);
        }
        // On an age scale the CSU bounds are zeroed because they are stored as NULL and not used.
        if (isAgeScale){
            topCSU=0;
            baseCSU=0;
        }
        // The range only grows. An event CSU below the lower bound lowers it and one above the
        // upper bound raises it, using minAge/maxAge on an age scale and topCSU/baseCSU on a CSU
        // scale. Example: an age range of 10 to 20 with events at 8 and 15 ends as 8 to 20. These
        // fields change before any database write, which is why update saves the old values.
        for (CompositeStandardEvent event: newEvents!=null?newEvents:events){
            if (event.getCSU()<(isAgeScale?minAge:topCSU)){
                if (isAgeScale){
                    minAge=event.getCSU();
                }
                else{
                    topCSU=event.getCSU();
                }
            }
             if (event.getCSU()>(isAgeScale?maxAge:baseCSU)){
                 if (isAgeScale){
                     maxAge=event.getCSU();
                 }
                 else{
                     baseCSU=event.getCSU();
                 }
             }
        }
        return newEvents;
    }
    
    //Verify the events. Throws a InvalidFieldException if two events are duplicated (name and type are the same).
    //For a disconnected model, invalid events are skipped instead.
    public static LinkedList<CompositeStandardEvent> validateBuilders(List<CompositeStandardEvent.Builder> builders,SBdb sbdb) throws InvalidFieldException {
        // Each builder is verified, then compared with every other builder for the same event id
        // and type. A duplicate throws when the model is connected or null.
        LinkedList<CompositeStandardEvent> newEvents = new LinkedList<>();
        nextBuilder:
        for (CompositeStandardEvent.Builder b : builders) {
            b.verify();
            for (CompositeStandardEvent.Builder b2 : builders) {
                if (b2!=b && b2.getEvent().getEvID() == b.getEvent().getEvID() 
                        && b2.getType() == b.getType()) {
                    // On a disconnected model both members of a duplicate pair are skipped, since
                    // each finds the other in the inner loop, and each gets a console message.
                    if (sbdb!=null && !sbdb.isConnected()) {
                        System.out.println("Rejecting duplicate event: "+b.getEvent().getName());
                        continue nextBuilder;
                    }
                    throw new InvalidFieldException("Duplicate event: "+b.getEvent().getName());
                }
            }
            // The ordering test sees only the events built so far, so a top/base conflict is
            // caught when the second member of the pair is reached. A disconnected model drops
            // that builder instead of throwing.
            if (!checkCSU(b,newEvents)) {
                String msg;
                if (b.getType()==SBEvent.EventType.TOP){
                    msg="Top is older than base for '"+b.getEvent()+"'";
                }
                else{
                    msg="Base is younger than top for '"+b.getEvent()+"'";
                }
                if (sbdb!=null && !sbdb.isConnected()) {
                    System.out.println("Rejecting event: "+msg);
                    continue;
                }
                throw new InvalidFieldException(msg);
            }
            newEvents.add(b.build(sbdb));
        }
        return newEvents;
    }


    //Validate and update the fields and events of this composite standard.
    public void update(String name, double minAge, double maxAge, double topCSU,
            double baseCSU,boolean ageScale, List<CompositeStandardEvent.Builder> builders,int parentSchID) 
            throws InvalidFieldException, SQLException, SBPermissionException {
        // canWrite is called without a statement, before any field changes.
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException(
                    getDeniedReason(sbdb, "composite standard", true));
        }
        // Validation can widen the range fields and builds new events before any database write.
        // The passed range and scale are applied first, and updateFields then stores the widened
        // values.
        double oldMinAge=this.minAge, oldMaxAge=this.maxAge, oldTopCSU=this.topCSU, oldBaseCSU=this.baseCSU;
        boolean oldAgeScale=this.isAgeScale;
        this.minAge=minAge;
        this.maxAge=maxAge;
        this.topCSU=topCSU;
        this.baseCSU=baseCSU;
        this.isAgeScale=ageScale;
        try {
            // If validation or the write throws, the range and scale are put back. Name and parent
            // change only inside updateFields after success, so they need no restore.
            List<CompositeStandardEvent> newEvents=validateFields(builders);
            updateFields(name, this.minAge, this.maxAge, this.topCSU, this.baseCSU, ageScale, newEvents,parentSchID);
        } catch (InvalidFieldException | SQLException | RuntimeException e) {
            this.minAge=oldMinAge;
            this.maxAge=oldMaxAge;
            this.topCSU=oldTopCSU;
            this.baseCSU=oldBaseCSU;
            this.isAgeScale=oldAgeScale;
            throw e;
        }
    }
        
    //Update this object in the database
    private void updateFields(String name, double minAge, double maxAge, double topCSU,
            double baseCSU,boolean ageScale, List<CompositeStandardEvent> newEvents,int parentSchID)
            throws InvalidFieldException, SQLException {
            // The standard row is updated first. When newEvents is not null every event row is
            // deleted and the new list inserted, so the table matches the list exactly. A null
            // newEvents leaves both the event rows and the in-memory list as they are.
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("CMPSTD")
                        + " SET name=" + SB.DBString(name)
                        + ",minage=" + minAge
                        + ",maxage=" + maxAge
                        + ",topcsu=" + (ageScale?"NULL":topCSU)
                        + ",basecsu=" + (ageScale?"NULL":baseCSU)
                        + ",units="+SB.DBString(ageScale?"A":"C")
                        +",parent="+(parentSchID>0?parentSchID:"NULL")
                        + "," + audit.sqlUpdate(sbdb, stmt,false) + " WHERE std_id=" + stdID;
                stmt.executeUpdate(sbdb.modQuery(sql));
                if (newEvents!=null){
                    sql="DELETE FROM "+sbdb.DBTableName("CMPSTDEV")+" WHERE std_id="+stdID;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                    for (CompositeStandardEvent event: newEvents){
                        sql="INSERT INTO "+sbdb.DBTableName("CMPSTDEV")+
                                " (std_id,ev_id,ev_type,csu,confidence,comments,";
                        // With error ranges, both columns are listed for every event, and a null
                        // bound becomes the text null in the statement.
                        if (sbdb.hasEventErrRange()){
                            sql +="csuplus,csuminus,";
                        }
                        sql+=Audit.sqlFieldString()+") VALUES ("+stdID+
                            ","+event.getEvID()+","+SB.DBChar(event.getType().getChar())+
                            ","+event.getCSU()+","+event.getConfidence().getDBint()+","+SB.DBString(event.getComments())+",";
                        if (sbdb.hasEventErrRange()){
                            sql +=event.getErrPlus()+",";
                            sql +=event.getErrMinus()+",";
                        }
                        sql+=event.getAudit().sqlInsert(sbdb,stmt)+")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
            }
            //Update our object only if there have been no exceptions
            this.name=name;
            this.minAge=minAge;
            this.maxAge=maxAge;
            this.topCSU=topCSU;
            this.baseCSU=baseCSU;
            this.isAgeScale=ageScale;
            this.parentSchID=parentSchID;
            if (newEvents!=null){
                events=newEvents;
            }
            setChanged();
    }
    
    public boolean equals(String name, double minAge, double maxAge, double topCSU,
            double baseCSU,boolean ageScale, List<CompositeStandardEvent.Builder> builders){
        // The name must match exactly and the scale must agree. Each of the four range values may
        // differ by up to 0.01 before the builders are compared with the 0.0001 tolerance of
        // equalsCompositeEvents.
        if (this.name.equals(name) &&
                this.isAgeScale==ageScale){
            if (Math.abs(this.minAge-minAge)>.01 || Math.abs(this.maxAge-maxAge)>.01
                    || Math.abs(this.topCSU-topCSU)>.01 ||Math.abs(this.baseCSU-baseCSU)>.01){
                return false;
            }
            else{
                return equalsCompositeEvents(builders);
            }
        }
        return false;
    }
    
    //Add a set of events to this Composite Standard
    public void addEvents(List<CompositeStandardEvent.Builder> builders)
            throws InvalidFieldException,SQLException,SBException{
        if (!canWrite(sbdb, null)) {
            throw new SBException(getDeniedReason(sbdb,
                    "composite standard", true));    
        }
        // Every new builder is checked against the current events for duplicates and range before
        // anything changes. The first failure throws with nothing written.
        for (CompositeStandardEvent.Builder b: builders){
            if (this.hasEvent(b, null)){
                throw new InvalidFieldException("Composite already has event: "+b.getEvent());
            }
            checkBuilder(b, true);
        }
        // The existing events are appended to the caller's builders list, which this call changes.
        // validateFields then sees the whole set, and updateFields rewrites every event row.
        // Example: two stored events and one new builder give three rows after the update.
        for (CompositeStandardEvent e: events){
            builders.add(CompositeStandardEvent.Builder.copyOf(e).event(e.getEvent()));
        }
        List<CompositeStandardEvent> newEvents=validateFields(builders);
        // The current name, range and parent are passed back, so only the events and any range
        // widening change.
        updateFields(name, minAge, maxAge, topCSU, baseCSU, isAgeScale, newEvents,parentSchID);        
    }

    //Add event ev in db/ws. Creates a new CompositeStandardEvent and returns it.
    public CompositeStandardEvent addEvent(CompositeStandardEvent.Builder builder)
            throws SQLException, InvalidFieldException, SBPermissionException {
        // The event is built before checkBuilder runs, so a failing check discards the built
        // object. It joins the list only after the insert, or at once when the model is
        // disconnected.
        loadEvents();
        if (this.hasEvent(builder, null)) {
            throw new InvalidFieldException("Event is already in composite standard");
        }
        CompositeStandardEvent cmpStdEv=builder.build(sbdb);
        checkBuilder(builder,true);
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                if (!canWrite(sbdb, stmt)) {
                    throw new SBPermissionException(getDeniedReason(sbdb,
                            "composite standard", true));
                }
                // With error ranges enabled, the builder's error bounds are written too; a null
                // bound is written as the text null.
                String sql = "INSERT INTO " + sbdb.DBTableName("CMPSTDEV")
                        + " (std_id,ev_id,ev_type,csu,"
                        + (sbdb.hasEventErrRange() ? "csuplus,csuminus," : "")
                        + "confidence,comments,"+Audit.sqlFieldString()+") VALUES ("
                        + stdID + "," 
                        + builder.getEvent().getEvID() + ","
                        + SB.DBChar(builder.getType().getChar()) + "," + builder.getCSU()+ ","
                        + (sbdb.hasEventErrRange() ? builder.getErrPlus() + "," + builder.getErrMinus() + "," : "")
                        + builder.getConfidence().getDBint() + "," + SB.DBString(builder.getComments())
                        +","+builder.audit.sqlInsert(sbdb,stmt)+")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        // Adding here keeps the in-memory list in step with the inserted row without a reload.
        events.add(cmpStdEv);
        setChanged();
        return cmpStdEv;
    }

    //Get an event in the composite if it exists.
    public CompositeStandardEvent getEvent(int evID,
            SBEvent.EventType type) {
        // Returns the first event matching the id and type, or null.
        for (CompositeStandardEvent event : events) {
            if (event.getEvID() == evID && event.getType()==type) {
                return event;
            }
        }
        return null;
    }

    //Update the  comment for a given event
    public void updateEventComment(CompositeStandardEvent cmpStdEvt, String comment)
            throws InvalidFieldException, SQLException, SBPermissionException {
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException(
                    getDeniedReason(sbdb, "update event comment", "composite standard", true));
        }
        String error = "Can't update event: ";
        // Permission is checked first; the event then writes its own comment using this standard's
        // id.
        cmpStdEvt.updateComments(stdID, comment);
        setChanged();
    }

    //Update the CSU for a given event. The update will be rejected if it places
    //the modified event out of order with some other event in the section
    public void updateCsu(CompositeStandardEvent cmpStdEvt, double csu,Double errPlus,Double errMinus,AgeConfidence conf)
            throws InvalidFieldException, SQLException, SBPermissionException {
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException(
                    getDeniedReason(sbdb, "update event age", "composite standard", true));
        }
        String error = "Can't update event: ";
        // csu is converted with getAge and must lie within minAge..maxAge; on an age scale it is
        // used as is. Example: with CSU 0..100 mapped to ages 10..20, csu 120 gives age 22 and is
        // refused.
        if (getAge(csu)>maxAge||getAge(csu) < minAge) {
            throw new InvalidFieldException(
                    "New CSU falls outside range of section");
        }
        // Only TOP and BASE events get the ordering check, and other types go straight to the
        // update. Both branches call the same check and differ only in their message.
        if (cmpStdEvt.getType()==SBEvent.EventType.TOP){
            if (!checkCSU(cmpStdEvt, csu)) {
                throw new InvalidFieldException(
                    error + "New top's age/csu cannot be older than existing base");
            }
        }
        else if (cmpStdEvt.getType()==SBEvent.EventType.BASE) {
            if (!checkCSU(cmpStdEvt, csu)) {
                throw new InvalidFieldException(
                    error + "New base's age/csu cannot be younger than existing top");
            }
        }
        // The event writes its CSU, bounds and confidence itself with this standard's id, and then
        // this standard is marked changed.
        cmpStdEvt.updateCsu(stdID, csu,errPlus,errMinus,conf);
        setChanged();
    }
    
    /**
     * Undoable change of one event's age. age holds the value to apply next, and after each apply
     * it is swapped with the age the event had, so undo and redo alternate. Example: for an event
     * at age 12 edited to 15, doEdit applies 15 and keeps 12, then undo applies 12 and keeps 15.
     */
    public class EventEdit extends SbugsEdit {

        private final CompositeStandardEvent event;
        private double age;
        private final String presentationName = "edit event age";

        public EventEdit(CompositeStandardEvent event, double prevAge) {
            this.event = event;
            //We use the instance variable age for the
            //age entered by the user, not the age recovered
            //from the database. This allows us to reenter the
            //age exactly, minimizing round off errors
            this.age = prevAge;
        }

        public void undo() {
            try {
                // The current age is read before updateCsu changes it, so the next call can
                // restore it. The event's own bounds and confidence are passed back unchanged.
                double redoAge = getAge(event.getCSU());
                updateCsu(event, getCSU(age),event.getErrPlus(),
                        event.getErrMinus(),event.getConfidence());
                notifyObservers();
                this.age = redoAge;
            } catch (Exception e) {
                // Checked failures are wrapped because undo cannot throw them; updateEventCsu
                // unwraps them for the first apply.
                throw new RuntimeException("Error undoing event age edit", e);
            }
            // super.undo runs only after the age change has succeeded.
            super.undo();
        }

        public void redo() {
            try {
                double undoAge = getAge(event.getCSU());
                updateCsu(event, getCSU(age),event.getErrPlus(),
                        event.getErrMinus(),event.getConfidence());
                notifyObservers();
                this.age = undoAge;
            } catch (Exception e) {
                throw new RuntimeException("Error doing event age edit", e);
            }
        }

        public void doEdit() throws SBException, SQLException{
                // The first apply is redo, so doEdit and redo share the validation and the age
                // swap.
                redo();
        }

        public String getPresentationName() {
            return presentationName;
        }
    }

    public EventEdit updateEventCsu(CompositeStandardEvent event, double newCsu)
            throws SQLException, SBException, InvalidFieldException {
        // newCsu is converted to an age for EventEdit and converted back with getCSU in redo. On
        // an age scale the two are the same value.
        EventEdit edit = new EventEdit(event, getAge(newCsu));
        try {
            edit.doEdit();
        }//Unwrap checked exceptions thrown from the edit
        catch (RuntimeException re) {
            // Wrapped SBException, SQLException and InvalidFieldException causes are rethrown as
            // themselves. Any other runtime exception passes through unchanged.
            if (re.getCause() instanceof SBException) {
                throw (SBException) re.getCause();
            }
            if (re.getCause() instanceof SQLException) {
                throw (SQLException) re.getCause();
            }
            if (re.getCause() instanceof InvalidFieldException) {
                throw (InvalidFieldException) re.getCause();
            }
            throw re;
        }
        // The returned edit already holds the previous age, ready for undo.
        return edit;
    }

    public CompositeStandard getLink() {
        return link;
    }

    //Sets the link to a composite standard gotten by linking this object to the object in the database's
    //workspace (in the case of a dbs object) or to the database's object (in the case of an object
    //in the dbs workspace)
    public void setLink(CompositeStandard cmpStd) {
        // Status is recomputed on every change of link. A null link marks everything NOTSTORED.
        link = cmpStd;
        updateStatus();
    }

    public void updateStatus() {
        // Each event is compared with the link's event that has the same sort entry. The
        // standard's status becomes the merge, through MergeStatus.merge, of all event statuses,
        // starting from NOTSTORED.
        status = NOTSTORED;
        if (link == null) {
            for (CompositeStandardEvent evt : events) {
                evt.setStatus(NOTSTORED);
            }
            return;
        }
        for (CompositeStandardEvent evt : events) {
            evt.setStatus(NOTSTORED);
            for (CompositeStandardEvent e : link.getEvents()) {
                if (evt.getSortEntry().equals(e.getSortEntry())) {
                    // A CSU within 0.0029 makes the event STORED, and then the first difference
                    // found wins: errMinus, then errPlus, with null taken as 0, give CONFLICT.
                    // Example: errMinus 0.5 against null differs by 0.5 and gives CONFLICT. A CSU
                    // gap beyond the tolerance keeps NOTSTORED.
                    if (Math.abs(evt.getCSU()-e.getCSU())<.0029f){
                        evt.setStatus(STORED);
                        if (Math.abs((evt.getErrMinus()==null?0:evt.getErrMinus())-
                                (e.getErrMinus()==null?0:e.getErrMinus()))>.0029f){
                            evt.setStatus(CONFLICT);
                        }
                        else if (Math.abs((evt.getErrPlus()==null?0:evt.getErrPlus())-
                                (e.getErrPlus()==null?0:e.getErrPlus()))>.0029f){
                            evt.setStatus(CONFLICT);
                        }
                        else if (evt.getComments()!=null&&!evt.getComments().isEmpty()){
                            // Comments are compared only when this event has one. An empty linked
                            // comment gives PARTSTORED, a different one gives CONFLICT, and an
                            // equal one longer than 255 characters also gives CONFLICT.
                            if (e.getComments()==null||e.getComments().isEmpty()){
                                evt.setStatus(PARTSTORED);
                            }
                            else if (!evt.getComments().equals((e.getComments()==null)?"":e.getComments())) {
                                evt.setStatus(CONFLICT);
                            }
                            else if (evt.getComments().length()>255){
                                evt.setStatus(CONFLICT);
                            }
                        }
                    }
                    // The search stops at the first sort-entry match, whether or not the CSU
                    // agreed.
                    break;
                }
            }
            status=MergeStatus.merge(status,evt.getStatus());
        }
    }

    //The age range of a taxon in this composite. Either bound may be null.
    public class AgeRange {

        /**
         * Either bound is null when the taxon has only one kind of event in the composite.
         */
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

    //Get the age range for the taxon passed in, or null if the taxon is not in this composite.
    public AgeRange getAgeRange(Taxon taxon) {
        // BASE events set the maximum and every other type sets the minimum, both as ages through
        // getAge. Example: a TOP at age 5 and a BASE at age 9 return 5..9 as soon as both are
        // seen; with only the BASE the result is null..9.
        Double min = null;
        Double max = null;

        // Loop through each event looking for a matching taxon
        for (CompositeStandardEvent event : events) {
            // Events without a taxon are skipped, and taxa are matched by species id, not by
            // object.
            if (event.getEvent().getTaxon()!=null 
                    && event.getEvent().getTaxon().getSpecID() == taxon.getSpecID()) {
                if (event.getType() == SBEvent.EventType.BASE) {
                    // The maximum is associated with the oldest event, i.e.,
                    // the base event.
                    max = getAge(event.getCSU());
                } else {
                    // The minimum is associated with the youngest event.
                    min = getAge(event.getCSU());
                }

                // If we have both a min and a max, no further
                // processing is needed.
                if (min != null && max != null) {
                    return new AgeRange(min, max);
                }
            }
        }

        // Process the min and or max
        if (min == null && max == null) {
            return null;
        } else {
            return new AgeRange(min, max);
        }
    }

    void setAnalyst(Userdef analyst) throws SQLException,SBException {
        // Allowed only when the model is null or disconnected. It sets the analyst's user id on
        // the standard's audit and, after loading events, on every event.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException(
                    "Attempt to set analyst on connected database for compoiste standard: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
        loadEvents();
        for (CompositeStandardEvent event : events) {
            event.setAnalyst(analyst);
        }
    }

    public int getID() {
        return stdID;
    }

    public int getParentSchID() {
        return parentSchID;
    }

    //Remove any events not in the db linked to this object
    public void excludeEvents(SBdb ws) throws SQLException {

        // Remove orphaned events
        if (events==null){
            // Events with no SBEvent in ws, where getSBEvent returns null, are removed from the
            // list; nothing is written to the tables.
            return;
        }
        Iterator<CompositeStandardEvent> it = events.iterator();
        while (it.hasNext()) {
            CompositeStandardEvent ev = it.next();
            if (ws.getSBEvent(ev.getEvID()) == null) {
                it.remove();
            }
        }
    }

    public HashSet<Taxon> getTaxa() {
        // Collects the taxa of the events, skipping events with no taxon, and folds repeats by
        // Taxon equality.
        HashSet<Taxon> set = new HashSet<>();
        for (CompositeStandardEvent event : events) {
            Taxon taxon=event.getEvent().getTaxon();
            if (taxon!=null){
                set.add(taxon);
            }
        }
        return set;
    }
    
    public boolean hasTaxon(int specID){
        // Matches by the event's species id and needs loaded events.
        for (CompositeStandardEvent event: events){
            if (event.getEvent().getSpecID()==specID){
                return true;
            }
        }
        return false;
    }
    
    public boolean hasEvent(int evID){
        // Matches the event id only, for any type.
        for (CompositeStandardEvent event: events){
            if (event.getEvent().getEvID()==evID){
                return true;
            }
        }
        return false;
    }
    
    CompositeStandard(SBdb db,DEXFile.DEXsection section) throws SQLException, SBException {
        // Builds an unsaved standard from a DEX section in two passes over its parallel label,
        // value and separator lists. The first pass reads header fields up to the first Event=
        // line; the second turns each Event= block into an SBEvent and its composite events.
        super("CMPSTD","STD_ID",false);
        this.sbdb = db;
        events = new LinkedList<>();
        for (int i=0;i<section.label.size();i++) {
            String label=section.label.get(i).toUpperCase();
            String value=section.value.get(i);
            char sepChar=(Character)section.sepChar.get(i);
            if (label.equalsIgnoreCase("Event") && sepChar=='='){
                break;
            }
            if (label.equalsIgnoreCase("Name")){
                this.name=value;
            }
            else if (label.equalsIgnoreCase("Top")){
                // Header Top and Base set the age range. They are parsed as float, so they carry
                // float precision when widened to double.
                this.minAge=Float.parseFloat(value);
            }
            else if (label.equalsIgnoreCase("Base")){
                this.maxAge=Float.parseFloat(value);
            }
            else if (label.equalsIgnoreCase("Units") && value.length()>0){
                //Units other than Ma are taken as a CSU scale
                if (!value.toUpperCase().equalsIgnoreCase("Ma")){
                    // Switching to a CSU scale copies the range read so far into the CSU bounds,
                    // so Units must follow Top and Base to take their values. Example: Top 0, Base
                    // 100 and Units m give topCSU 0 and baseCSU 100, with minAge and maxAge also 0
                    // and 100.
                    this.isAgeScale=false;
                    topCSU=minAge;
                    baseCSU=maxAge;
                }
            }
        }
        // These hold the fields of the event being read and are reset at each Event= line.
        String evname = null;
        String evDesc = null;
        char evExtent = 0;
        float evTop = 0;
        float evBase = 0;
        Date created = null;
        int creator = 0;
        Taxon taxon = null;
        int donorID = 0;
        boolean isSingle = false;
        boolean generate = true;
        CompositeStandardEvent event = null;
        for (int i=0;i<section.label.size();i++) {
            String label=section.label.get(i).toUpperCase();
            String value=section.value.get(i);
            char sepChar=(Character)section.sepChar.get(i);
            if (label.equalsIgnoreCase("Event") && sepChar=='='){
                // Each "Event=" line flushes the event collected before it, then resets the
                // per-event fields. evname holds the event name from this point on.
                if (evname != null) {
                    SBEvent.Builder builder =
                            new SBEvent.Builder().name(evname).taxon(taxon).
                                    isSingle(isSingle).isGenerate(generate).
                                    desc(evDesc).evExtent(evExtent);
                    // The creator is used for the audit only when that user exists. The creation
                    // date may be null if its text did not parse.
                    if (creator > 0 && sbdb.getUser(creator) != null) {
                        builder.audit(new Audit(creator, created, creator, created));
                    }
                    // addSBEvent receives the donor id from the ID line, or 0 when there was none.
                    SBEvent sbEvent = sbdb.addSBEvent(builder, donorID);
                    // A positive Top adds a TOP event, or SINGLE when unpaired, and a positive
                    // Base likewise adds BASE or SINGLE. An unpaired event with both values gives
                    // two SINGLE entries, and a value of 0 adds nothing.
                    if (evTop > 0) {
                        events.add(new CompositeStandardEvent.Builder().event(sbEvent).
                                type(isSingle ? SBEvent.EventType.SINGLE : SBEvent.EventType.TOP).
                                csu(evTop).build(sbdb));
                    }
                    if (evBase > 0) {
                        events.add(new CompositeStandardEvent.Builder().event(sbEvent).
                                type(isSingle ? SBEvent.EventType.SINGLE : SBEvent.EventType.BASE).
                                csu(evBase).build(sbdb));
                    }
                }
                //Now process the event line in the input file
                evname=value;
                evExtent = 0;
                evDesc = null;
                evBase = 0;
                evTop = 0;
                created = null;
                creator = 0;
                taxon = null;
                donorID = 0;
                isSingle = false;
                generate = true;
            }
            else if (label.equalsIgnoreCase("ID")) {
                donorID = Integer.parseInt(value);
            }
            else if (label.equalsIgnoreCase("Species id")) {
                int donorSpecID = Integer.parseInt(value);
                // The species id is resolved to a taxon through the model right away.
                taxon = sbdb.getTaxon(donorSpecID);
            }
            else if (label.equalsIgnoreCase("Paired")) {
                // Paired true means a top/base pair; any other value makes the event single.
                isSingle=!value.equalsIgnoreCase("true");
            }
            else if (label.equalsIgnoreCase("Use as top or base")) {
                generate=value.equalsIgnoreCase("true");
            }
            else if (label.equalsIgnoreCase("Extent")) {
                // Only the first character of Extent is kept.
                evExtent = value.charAt(0);
            }
            else if (label.equalsIgnoreCase("Description")) {
                evDesc = value;
            }
            else if (label.equalsIgnoreCase("Created")) {
                try {
                    // An unparsable date leaves created null instead of stopping the import.
                    created = SB.df.parse(value);
                } catch (ParseException pe) {
                }
            }
            else if (label.equalsIgnoreCase("Creator")) {
                creator = sbdb.getAddUserID(value);
            }
            else if (label.equalsIgnoreCase("Top") && sepChar==':'){
                // Only colon-separated Top and Base set the event's values. Any set before the
                // first Event= line are cleared when that line is reached.
                evTop=Float.parseFloat(value);
            }
            else if (label.equalsIgnoreCase("Base") && sepChar==':'){
                evBase=Float.parseFloat(value);
            }
        }
        // The last event has no following Event= line, so it is flushed here with the same steps
        // as inside the loop.
        if (evname != null) {
            SBEvent.Builder builder =
                    new SBEvent.Builder().name(evname).taxon(taxon).
                            isSingle(isSingle).isGenerate(generate).
                            desc(evDesc).evExtent(evExtent);
            if (creator > 0 && sbdb.getUser(creator) != null) {
                builder.audit(new Audit(creator, created, creator, created));
            }
            SBEvent sbEvent = sbdb.addSBEvent(builder, donorID);
            if (evTop > 0) {
                events.add(new CompositeStandardEvent.Builder().event(sbEvent).
                        type(isSingle ? SBEvent.EventType.SINGLE : SBEvent.EventType.TOP).
                        csu(evTop).build(sbdb));
            }
            if (evBase > 0) {
                events.add(new CompositeStandardEvent.Builder().event(sbEvent).
                        type(isSingle ? SBEvent.EventType.SINGLE : SBEvent.EventType.BASE).
                        csu(evBase).build(sbdb));
            }
        }
        if (event != null) {
            events.add(event);
        }
        // The standard gets id 0, and this constructor does not store it.
        stdID=0;
    }

}
