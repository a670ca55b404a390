/*
 * Represents one event pick on one well sample within an interpretation, and moves it between the
 * EVENTS table, DEX sections, XML and display strings. Instances are made only through the nested
 * Builder: load reads a database row into a builder, the two parse methods fill one from a DEX
 * section or an XML element, and copyOf seeds one from an existing event. build then checks the
 * event, sample and type before calling the private constructor. The status colour tracks whether
 * the object matches a row: build turns UNKNOWN into NOTSTORED, store inserts only NOTSTORED
 * events and marks them STORED, delete resets to NOTSTORED, and updateStatus recomputes it against
 * a list of other events. Rows are keyed by interpretation, well, sample, event ID and event type,
 * and every SQL string passes through sbdb.modQuery before it runs.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import model2_1.SBEvent.EventType;
import model2_1.api.Discipline;
import model2_1.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class WellEvent implements SbugsStatus, SortEntry, SbugsSampleObject, InterpItem {
    /**
     * Data model used for table names, user lookups and the connection; set once by the
     * constructor from the value passed to build.
     */
    private final SBdb        sbdb;
    
    private SBEvent sbEvent;
    private Sample sample;
    /**
     * Optional depth error bounds where null means no value; they reach the depthplus and
     * depthminus columns only when the database has those columns.
     */
    private Double errPlus = null;
    private Double errMinus = null;
    /**
     * Decides the ev_type column value and forms part of both the row key and the sort entry.
     */
    private EventType type = EventType.TOP;
    private Discipline discID;
    private int analyst;
    private String qualifier, comments, source, company;
    private AgeConfidence confidence;    
    
    /**
     * Storage state as one of the SbugsStatus colours, compared against UNKNOWN, NOTSTORED, STORED
     * and PARTSTORED by the storage methods.
     */
    Color status = UNKNOWN;
    private Audit audit = new Audit();

    /**
     * Reads the EVENTS row matching interpretation, well, sample, event ID and type, and either
     * builds a new event or copies the loaded fields into e. The event and sample are resolved
     * from the data model by ID before the query, not taken from the row. If no row matches, the
     * builder keeps its defaults and status UNKNOWN, which build turns into NOTSTORED.
     */
    static WellEvent load(SBdb sbdb, Well well, int interpID, int evID, int sampID, EventType type, WellEvent e) throws SQLException, SBException
    {
        Builder builder = new Builder().event(sbdb.getSBEvent(evID)).sample(well.getSample(sampID)).type(type);

        String sql = "SELECT disc_id,analyst,qualifier,comments,source,company,confidence,";
        // The error-range columns are selected only when the database has them, and the reads
        // below make the same check, so the column list and the getters stay in step.
        if (sbdb.hasEventErrRange())
            sql += "depthplus,depthminus,";
        sql += Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("EVENTS") 
                 + " WHERE interp_id=" + interpID
                 + " AND well_id=" + well.getWellID()
                 + " AND samp_id="  + sampID
                 + " AND ev_id=" + evID
                 + " AND ev_type=" + SB.DBChar(type.getChar());
        try (Statement stmt = sbdb.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next())
            {
                String text = rs.getString("disc_id");
                // A null disc_id leaves the discipline null; otherwise only its first character
                // picks the Discipline.
                if (text != null)
                    builder.discID(Discipline.getDisc(text.charAt(0)));
                builder.analyst(rs.getInt("analyst"));
                builder.qualifier(rs.getString("qualifier"));
                builder.comments(rs.getString("comments"));
                builder.source(rs.getString("source"));
                builder.company(rs.getString("company"));
                builder.confidence(AgeConfidence.getConfidence(rs.getInt("confidence")));
                if (sbdb.hasEventErrRange())
                {
                    double depth = rs.getDouble("depthplus");
                    // getDouble returns 0 for SQL NULL, so wasNull is what separates a stored zero
                    // from no value; only non-null columns set a bound.
                    if (!rs.wasNull())
                        builder.errPlus(depth);
                    depth = rs.getDouble("depthminus");
                    if (!rs.wasNull())
                        builder.errMinus(depth);
                }
               builder.audit(new Audit(rs)); 
               // Finding the row marks the result STORED, since it mirrors the database.
               builder.status = STORED;
            }
        }
        // With no target object a new event is built. A target must hold the same sample and
        // SBEvent instances, compared by reference, and the same type, or IllegalArgumentException
        // is thrown. Only the loaded scalar fields and status are copied into it, and the target
        // keeps its own audit.
        if (e == null)
            return builder.build(sbdb);
        else if (e.sample != builder.sample || e.sbEvent != builder.sbEvent || e.type != type)
            throw new IllegalArgumentException("Attempt to copy fields to unequivalent Well Event object");
        else
        {
            e.errPlus = builder.errPlus;
            e.errMinus = builder.errMinus;
            e.analyst = builder.analyst;
            e.qualifier = builder.qualifier;
            e.comments = builder.comments;
            e.company = builder.company;
            e.source = builder.source;
            e.discID = builder.discID;
            e.status = builder.status;
            e.confidence = builder.confidence;
            return e;
        }
    }
    /**
     * Fills a builder from the label/value pairs of a DEX section, matching labels without regard
     * to case and skipping unknown ones. The event is never set here, so the caller must supply it
     * with event() before build, which otherwise throws IllegalStateException. A non-numeric
     * Sample ID makes Integer.parseInt throw NumberFormatException.
     */
    static Builder parse(DEXFile.DEXsection section, SBdb db, Well well) throws SQLException, SBException {
        Builder builder = new Builder();
        String value;
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            value = section.value.get(i);
            if (label.equalsIgnoreCase("Type")) {
                builder.type(SBEvent.EventType.getType(value));
            } else if (label.equalsIgnoreCase("Event ID")) {
                // Event ID is not taken from the section
            } else if (label.equalsIgnoreCase("Sample ID")) {
                builder.sample(well.getSample(Integer.parseInt(value)));
            } else if (label.equalsIgnoreCase("Discipline")) {
                builder.discID(Discipline.getDisc(value));
            } else if (label.equalsIgnoreCase("Analyst")) {
                // The analyst name is turned into a user ID through the data model, so the builder
                // holds an ID and not the text.
                builder.analyst(db.getAddUserID(value));
            } else if (label.equalsIgnoreCase("Qualifier")) {
                builder.qualifier(value);
            } else if (label.equalsIgnoreCase("Comments")) {
                builder.comments(value);
            } else if (label.equalsIgnoreCase("Source")) {
                builder.source(value);
            } else if (label.equalsIgnoreCase("Company")) {
                builder.company(value);
            } else if (label.equalsIgnoreCase("Modified")) {
                try {
                    // The builder's fresh Audit is changed in place; a date that SB.df cannot
                    // parse leaves its default modified value.
                    builder.audit.modified = SB.df.parse(value);
                } catch (Exception e) {
                    // Unparseable dates are ignored
                }
            }
        }
        return builder;
    }    
    // Getters and setters ==========================================================================
    public Date getModified() {
        return audit.modified;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Looks up the modifier's abbreviation in the data model. Without a data model the numeric ID
     * is returned as text, and any lookup failure yields "Not found: " followed by the ID.
     */
    public String getModifierAbr() {
        if (sbdb == null)
            return "" + audit.modifier;
        else
            try {
                return sbdb.getUser(audit.modifier).getAbr();
            }
            catch (Exception e) {
                return "Not found: " + audit.modifier;
            }
    }

    public String getQualifier() {
        return qualifier;
    }

    @Override
    public Sample getSample() {
        return sample;
    }

    public Double getErrPlus() {
        return errPlus;
    }

    public Double getErrMinus() {
        return errMinus;
    }

    public SBEvent getEvent() {
        return sbEvent;
    }

    public int getAnalyst() {
        return analyst;
    }

    /**
     * Char form written to the disc_id column, obtained through the static Discipline.getChar,
     * which is handed the discipline even when it is null.
     */
    public char getDiscID() {
        return Discipline.getChar(discID);
    }

    @Override
    public Discipline getDiscipline() {
        return discID;
    }

    /**
     * Returns the event's own discipline, else the discipline of the SBEvent's taxon, else null
     * when the event has no taxon.
     */
    public Discipline getDiscIDTaxon() {
        if (discID != null)
            return discID;
        if (sbEvent.getTaxon() == null)
            return null;
        return sbEvent.getTaxon().getDisc();
    }

    public Color getStatus() {
        return status;
    }

    public String statusString() {
        return toString();
    }
    @Override
    public String toString() {
        // Sample, readable type and event text; statusString returns this same value.
        return sample.toString() + " " + getType() + " " + sbEvent.toString();
    }
    public String toString(boolean type, boolean qual, boolean depth) {
        // Shorthand using the sample's display units, with confidence and abbreviation off and
        // event names on.
        return toString(type, qual, depth, sample.displayUnits, false, false, true);
    }
    public String toString(boolean type, boolean qual, boolean depth, char units, boolean confidence, boolean abr) {
        return toString(type, qual, depth, units, confidence, abr, false);
    }
    /**
     * Builds a label from optional parts, adding one space only between non-empty parts. For
     * example, with depth off, qualifier "cf." and type on, the result is "cf.", a space, the
     * readable type, a space and the event text. The event text is always present, followed by the
     * confidence in parentheses only when requested and not CONFIDENT.
     */
    public String toString(boolean type, boolean qual, boolean depth, char units, boolean confidence, boolean abr, boolean eventName) {
        String string = "";
        if (depth)
            string += sample.toString(units);
        if (qual && qualifier != null && !qualifier.isEmpty()) {
            if (!string.isEmpty())
                string += " ";
            string += qualifier;
        }
        if (type) {
            if (!string.isEmpty())
                string += " ";
            string += getType();
        }
        // Separates the event text from earlier parts; with every optional part off, the event
        // text starts the string.
        if (!string.isEmpty())
            string += " ";
        string += sbEvent.toString(abr, eventName);
        if (confidence && this.confidence != AgeConfidence.CONFIDENT)
            string += " (" + this.confidence + ")";
        return string;
    }
    public char getCharType() {
        return type.getChar();
    }
    public EventType getTypeObj()
    {
        return type;
    }
    public String getType() {
        return getType(type);
    }

    /**
     * The char is wrapped in a one-character string because EventType.getType takes text.
     */
    public static String getType(char type)
    {
        return getType(EventType.getType(""+type));
    }
    public static String getType(EventType type)
    {
        return type.toString(true);
    }

    public AgeConfidence getConfidence() {
        return confidence;
    }

    /**
     * Maps the age confidence onto the interval-zone boundary kind; any value other than the three
     * listed falls back to CONF.
     */
    public IGDIntervalZone.Boundary getConfidenceAsBoundary() {
        switch (confidence) {
            case CONFIDENT:
                return IGDIntervalZone.Boundary.CONF;
            case PROBABLE:
                return IGDIntervalZone.Boundary.PROB;
            case POSSIBLE:
                return IGDIntervalZone.Boundary.POSS;
            default:
                return IGDIntervalZone.Boundary.CONF;
        }
    }

    // Database methods =============================================================================
    @Override
    public void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
        // Removes this event's row for the given well and interpretation. Well IDs must be at
        // least 1, while interpretation 0 is allowed. Anything other than exactly one deleted row
        // throws SBException with status unchanged; on success status returns to NOTSTORED, so a
        // later store inserts the row again.
        if (wellID < 1 || interpID < 0)
            throw new IllegalArgumentException("Illegal arguments to event deletion from well: " + wellID + ", interp: " + interpID);

        String sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") 
                 + " WHERE interp_id=" + interpID 
                 + " AND samp_id=" + sample.getSampID() 
                 + " AND well_id=" + wellID
                 + " AND ev_id=" + sbEvent.getEvID()
                 + " AND (ev_type";
        // SINGLE falls through on purpose. It first accepts a NULL or blank ev_type and then, like
        // BASE and TOP, the type's own char, giving "(ev_type is NULL or ev_type=' ' or
        // ev_type=<char>)". BASE and TOP match only their own char.
        switch (type) {
            case SINGLE:
                sql += " is NULL or ev_type=' ' or ev_type";
            case BASE:
            case TOP:
                sql += "=" + SB.DBChar(type.getChar()) + ")";
        }
        int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
        if (nRows != 1)
            throw new SBException("Unexpected number of rows updated: " + nRows);
        status = NOTSTORED;
    }
    /**
     * Recomputes status against a list that may include this object, which is skipped by identity.
     * The result is NOTSTORED unless another entry is functionally equivalent. For the first such
     * entry, a MergeStatus seeded with STORED compares analyst, comments, company, discipline,
     * qualifier, source, confidence and both error bounds, and its verdict becomes the status.
     * Null bounds count as 0, so a missing bound and an explicit 0.0 compare equal.
     */
    void updateStatus(List<WellEvent> events) throws SBException, SQLException {
        status = NOTSTORED;
        for (WellEvent event : events)
            if (event != this && isFuncEquivalent(event)) {
                status = STORED;
                MergeStatus merge = new MergeStatus(status);
                merge.compareStringField("Analyst", event.getAnalystString(), getAnalystString(), false);
                merge.compareStringField("Comments", event.comments, comments, false);
                merge.compareStringField("Company", event.company, company, false);
                merge.compareCharField("DiscID", Discipline.getChar(event.discID), Discipline.getChar(discID));
                merge.compareStringField("Qualifier", event.qualifier, qualifier, false);
                merge.compareStringField("Source", event.source, source, false);
                merge.compareIntField("Confidence", event.confidence.getDBint(), confidence.getDBint());
                merge.compareDoubleField("ErrPlus", (event.errPlus != null ? event.errPlus : 0), (errPlus != null ? errPlus : 0));
                merge.compareDoubleField("ErrMinus", (event.errMinus != null ? event.errMinus : 0), (errMinus != null ? errMinus : 0));
                status = merge.getStatus();
                break;
            }
    }
    final void store(int wellID, int interpID) throws SBException, SQLException {
        store(wellID, interpID, sample.getSampID());
    }
    /**
     * Inserts a row only while status is NOTSTORED and then marks it STORED. A STORED event is
     * left alone, and a PARTSTORED one throws SBException.
     */
    final void store(int wellID, int interpID, int sampID) throws SBException, SQLException {
            if (wellID < 1 || interpID < 0)
                throw new IllegalArgumentException("Illegal argument to WellEvent.store: wellID is " + wellID + ", interpID is " + interpID);
            if (status == NOTSTORED) {
                Statement stmt = sbdb.getDatabase().createStatement();
                String sql = "INSERT INTO " + sbdb.DBTableName("EVENTS") 
                        + " (interp_id,ev_id,ev_type,well_id,samp_id,disc_id,analyst,qualifier,comments,source,company,confidence,";
                // Each optional depth column is named only when the database has it and the bound
                // is non-null; the values below apply exactly the same tests, so columns and
                // values line up.
                if (sbdb.hasEventErrRange()) {
                    if (errPlus != null)
                        sql += "depthplus,";
                    if (errMinus != null)
                        sql += "depthminus,";
                }
                sql += Audit.sqlFieldString() + ") VALUES (" + interpID + "," + sbEvent.getEvID() + ","
                        + SB.DBChar(type.getChar()) + "," + wellID + "," + sampID;
                // An analyst of 0 or less is written as SQL NULL, and the text fields go through
                // SB.DBString.
                sql += "," + SB.DBChar(Discipline.getChar(discID)) + "," + (analyst > 0 ? analyst : "NULL") + "," + SB.DBString(qualifier) + "," + SB.DBString(comments) + "," + SB.DBString(source) + "," + SB.DBString(company) 
                        + "," + confidence.getDBint() + ",";
                if (sbdb.hasEventErrRange()) {
                    if (errPlus != null)
                        sql += errPlus + ",";
                    if (errMinus != null)
                        sql += errMinus + ",";
                }
                // The audit supplies the values for the columns named by Audit.sqlFieldString,
                // working with the same statement.
                sql += audit.sqlInsert(sbdb, stmt) + ")";
                try {
                    // Exactly one inserted row is required. Status becomes STORED only after that
                    // check, and the statement is closed either way.
                    int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
                    if (nRows != 1)
                        throw new SBException("Unexpected number of rows updated: " + nRows);
                }
                finally {
                    stmt.close();
                }
                status = STORED;
            } else if (status == PARTSTORED)
                throw new SBException("Attempt to update SBEvent");
    }
    
    // Getters and setters ==========================================================================
    public String getSource() {
        return source;
    }

    public String getCompany() {
        return company;
    }

    public Date getCreated() {
        return audit.created;
    }
    
    @Override
    public Date getUpdated() {
        return audit.updated;
    }

    public SBEvent getSbEvent() {
        return sbEvent;
    }

    public int getSampID() {
        return sample.getSampID();
    }

    public int getCreator() {
        return audit.creator;
    }

    public int getModifier() {
        return audit.modifier;
    }

    public int getUpdater() {
        return audit.updater;
    }
    @Override
    public String getSortEntry() {
        // Joins the sample sort entry, the type and the upper-cased event name; isFuncEquivalent
        // treats equal keys as the same event.
        return sample.getSortEntry() + "-" + type + "-" + sbEvent.getName().toUpperCase();
    }

    public Audit getAudit() {
        return audit;
    }

    /**
     * Abbreviation of the analyst. It is an empty string when none is set (0 or less), or the
     * exception message when the lookup fails.
     */
    public String getAnalystString() {
        if (analyst > 0)
            try {
                return sbdb.getUser(analyst).getAbr();
            } catch (Exception ex) {
                return "" + ex.getMessage();
            }
        else
            return "";
    }

    // XML methods ==================================================================================
   static Builder parse(SBdb ws, WsWell well, Element xml) 
           throws SQLException, SBException, java.text.ParseException
    {
        // Fills a builder from a WellEvent XML element of the kind writeXML produces, reading only
        // the children that exist. An EventID naming no known event throws SBException, and
        // numeric children that are not numbers throw NumberFormatException. Status is set to
        // NOTSTORED so a later store inserts the row.
        Builder builder = new Builder();
        int eventID;
        String text;

        if ((text = xml.getChildTextNormalize("EventID")) != null)
        {
          eventID = Integer.parseInt(text);
          SBEvent sbEvent = ws.getSBEvent(eventID);
          if (sbEvent == null)
              throw new SBException("Event null for ID: " + eventID + " in WellEvent constructor.");
          builder.event(sbEvent);
        }

        if ((text = xml.getChildTextNormalize("SampleID")) != null)
        {
            int sampID = Integer.parseInt(text);
            builder.sample(well.getSample(sampID,true));
        }
        if ((text = xml.getChildTextNormalize("DepthPlus")) != null) 
        {
            Double depthPlus = Double.parseDouble(text);
            builder.errPlus(depthPlus);
        }
        if ((text = xml.getChildTextNormalize("DepthMinus")) != null) 
        {
            Double depthMinus = Double.parseDouble(text);
            builder.errMinus(depthMinus);
        }
        // Empty Type, Uncertainty and DisciplineID are skipped, leaving the builder defaults: no
        // type (settled later by build), CONFIDENT and no discipline.
        if ((text = xml.getChildTextNormalize("Type")) != null && text.length() > 0)
            builder.type(EventType.getType(text));
        if ((text = xml.getChildTextNormalize("Qualifier")) != null)
            builder.qualifier(text);
        if ((text = xml.getChildTextNormalize("Analyst")) != null)
            builder.analyst(Integer.parseInt(text));
        if ((text = xml.getChildTextNormalize("Source")) != null)
            builder.source(text);
        if ((text = xml.getChildTextNormalize("Comments")) != null)
            builder.comments(text);
        if ((text = xml.getChildTextNormalize("Company")) != null)
            builder.company(text);
        if ((text = xml.getChildTextNormalize("Uncertainty")) != null && text.length() > 0)
            builder.confidence(AgeConfidence.getConfidence(Integer.parseInt(text)));
        if ((text = xml.getChildTextNormalize("DisciplineID")) != null && text.length() > 0)
            builder.discID(Discipline.getDisc(text.charAt(0)));
        // Without an Audit child the builder keeps its fresh Audit.
        Element auditElement = xml.getChild("Audit");
        if (auditElement != null)
            builder.audit(new Audit(ws, auditElement));
        builder.status = NOTSTORED;
        return builder;
    }  
    @Override
    public List<Integer> writeXML(BufferedWriter out, int indent, char units)  
            throws IOException
    {
        // Writes the fields as child elements at indent+3, leaving out null or empty text, a
        // non-positive analyst and a confidence whose DB value is not positive. The element names
        // match those read by the XML parse, and the list returned is the one the audit writer
        // returns.
        LinkedList<Integer> users;
        String ind1 = SB.getXMLIndent(indent);
        out.write(ind1 + "<WellEvent Event=\"" + SB.getXMLstring(toString()) + "\">\n");
        String ind2 = SB.getXMLIndent(indent+3);
        out.write(ind2 + "<EventID>" + sbEvent.getEvID()  + "</EventID>\n");
        out.write(ind2 + "<SampleID>" + sample.getSampID()  + "</SampleID>\n");
        if (errPlus != null)
            out.write(ind2 + "<DepthPlus>" + errPlus + "</DepthPlus>\n");
        if (errMinus != null)
            out.write(ind2 + "<DepthMinus>" + errMinus + "</DepthMinus>\n");
        // The type is written by enum name, while toString uses the readable form.
        out.write(ind2 + "<Type>" + getTypeObj().name() + "</Type>\n");
        if (qualifier != null && qualifier.length() > 0)
            out.write(ind2 + "<Qualifier>" + SB.getXMLstring(qualifier) + "</Qualifier>\n");
        if (analyst > 0)
            out.write(ind2 + "<Analyst>" + analyst + "</Analyst>\n");
        if (source != null && source.length() > 0)
            out.write(ind2 + "<Source>" + SB.getXMLstring(source) + "</Source>\n");
        if (comments != null && comments.length() > 0)
            out.write(ind2 + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
        if (company != null && company.length() > 0)
            out.write(ind2 + "<Company>" + SB.getXMLstring(company) + "</Company>\n");
        if (confidence.getDBint() > 0)
            out.write(ind2 + "<Uncertainty>" + confidence.getDBint() + "</Uncertainty>\n");
        if (discID != null)
            out.write(ind2 + "<DisciplineID>" + discID.getChar() + "</DisciplineID>\n");
        // The audit writes its own block at the child indent length.
        users = audit.writeXML(out, ind2.length());
        out.write(ind1 + "</WellEvent>\n");
        return users;
    }
    // Other methods =============================================================================
    @Override
    public void move(int wellID, int interpID, int newInterpID) throws SQLException, SBException {
        // Moves the row to another interpretation and refreshes its audit columns. The SQL is
        // built from a copy of the audit, and that copy replaces the live audit only after exactly
        // one row is updated, so a failed update leaves the object's audit as it was.
        if (wellID < 1 || interpID < 0 || newInterpID < 0)
            throw new IllegalArgumentException("Illegal argument to WellEvent.move: wellID is "
                                               + wellID + ", interpID is "
                                               + interpID + ", newInterpID is " + newInterpID);
        Statement stmt = sbdb.getDatabase().createStatement();
        Audit tempAudit = new Audit(audit);
        
        String sql = "UPDATE " + sbdb.DBTableName("events") 
                 + " SET interp_id=" + newInterpID + ","
                 + tempAudit.sqlUpdate(sbdb, stmt, false) 
                 + " WHERE well_id=" + wellID
                 + " AND samp_id="    + sample.getSampID() 
                 + " AND ev_id="   + sbEvent.getEvID()
                 + " AND interp_id=" + interpID
                 + " AND (ev_type";
        // SINGLE falls through to also match a NULL ev_type, and BASE and TOP match only their own
        // char.
        switch (type) {
            case SINGLE:
                sql += " is NULL or ev_type";            
            case BASE:
            case TOP:
                sql += "=" + SB.DBChar(type.getChar()) + ")";
        }
        int nRow;
        try {
            nRow = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRow != 1)
                throw new SBException("Error moving event: " + this + ". Number returned from update: " + nRow);
        }
        finally {
            stmt.close();
        }
        audit = tempAudit;
    }
    @Override
    public boolean mergeSamples(Sample donor, Sample target) {
        // Reassigns the sample only when it is the donor instance itself; the return value tells
        // the caller whether anything changed.
        if (this.sample == donor) {
            this.sample = target;
            return true;
        }
        else
            return false;
    }

    void setEvent(SBEvent event) {
        this.sbEvent = event;
    }

    void setType(EventType type) {
        this.type = type;
    }
    
    void setUpdated(int updater, Date updated) {
        audit.updater = updater;
        audit.updated = updated;
    }
    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException {
        // Two events match when their sort entries are equal or, failing that, when their samples
        // are functionally equivalent, their types are the same and their event names agree
        // ignoring case. Anything that is not a WellEvent never matches.
        if (e instanceof WellEvent) {
            if (getSortEntry().compareTo(e.getSortEntry()) == 0)
                return true;
            WellEvent comp = (WellEvent) e;
            if (sample.isFuncEquivalent(comp.sample)
                && this.type == comp.type
                && sbEvent.getName().toUpperCase().equals(comp.sbEvent.getName().toUpperCase()))
                return true;
        }
        return false;
    }
    
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Changing the analyst is refused while the data model is connected.
        if (sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set analyst on connected database for event: " + this);
        // The event's own analyst is replaced only if one was already set, but the audit's analyst
        // is updated in every case.
        if (this.analyst > 0)
            this.analyst = analyst.getUsrID();
        audit.setAnalyst(analyst.getUsrID());
    }

    // Static methods  ==============================================================================
    public static Double getEventError(Well well, Sample sample, Discipline discID, EventType eventType) throws SQLException {
        // Estimates a depth error from the gap to a neighbouring sample: above for TOP, below for
        // BASE, and null for any other type. The scan skips LOG samples and stops at the first
        // sample with data for the discipline, or at the first non-log sample when the discipline
        // is null. For example, a TOP at 1234.567 whose chosen sample lies at 1200.0 gives 34.567,
        // which rounds to 34.57.
        Double error = null;
        if (eventType == EventType.TOP) {
            Sample prevSample = null;
            // Starting one before the sample's index means the first sample in the well has no
            // predecessor, so prevSample stays null and no error is returned. If the scan runs out
            // without stopping, the last sample examined stays in prevSample and is used.
            for (int index = well.getSamples().indexOf(sample) - 1;
                 index >= 0;
                 index--) {
                prevSample = well.getSamples().get(index);
                if (prevSample.getType() == SampleType.LOG)
                    continue;
                if (discID == null || prevSample.hasDisciplineData(discID.getChar()))
                    break;
            }
            if (prevSample != null) {
                error = sample.getDepth() - prevSample.getDepth();
            }
        }
        if (eventType == EventType.BASE) {
            Sample nextSample = null;
            // The size check ends the scan at the last sample. For the final sample nextSample
            // stays null and no error is returned.
            for (int index = well.getSamples().indexOf(sample) + 1;
                 index >= 0 && index < well.getSamples().size();
                 index++) {
                nextSample = well.getSamples().get(index);
                if (nextSample.getType() == SampleType.LOG)
                    continue;
                if (discID == null || nextSample.hasDisciplineData(discID.getChar()))
                    break;
            }
            if (nextSample != null) {
                error = nextSample.getDepth() - sample.getDepth();
            }
        }
        if (error == null)
            return null;
        else
            return (double) Math.round(error * 100) / 100;
    }

    /**
     * Rewrites ev_type for every EVENTS row with this event ID, using 'S' when single and
     * otherwise 'F' or 'L' as chosen by updateSingleToTops, and refreshes the audit columns from a
     * new Audit. The assertion guards the unboxing of updateSingleToTops, which would throw
     * NullPointerException if it were null on the non-single path. Returns true when at least one
     * row changed.
     */
    static boolean updateType(SBdb db, int evID, boolean single, Boolean updateSingleToTops)
            throws SQLException {
        assert (single || updateSingleToTops != null);
        try (Statement stmt = db.getDatabase().createStatement()) 
        {
            Audit audit = new Audit();
            String sql = "UPDATE " + db.DBTableName("EVENTS") 
                    + " SET ev_type=" + SB.DBChar(single ? 'S' : (updateSingleToTops ? 'F' : 'L'))
                    + "," + audit.sqlUpdate(db, stmt, false)
                    + " WHERE ev_id=" + evID;
            int nRows = stmt.executeUpdate(db.modQuery(sql));
            return nRows > 0;
        }
    }
    
    /**
     * Copies every builder field; reachable only through Builder.build, which has already checked
     * the event, sample and type.
     */
    private WellEvent(Builder builder, SBdb sbdb) {
        this.sbdb = sbdb;
        sbEvent = builder.sbEvent;
        sample = builder.sample;
        errPlus = builder.errPlus;
        errMinus = builder.errMinus;
        type = builder.type;
        discID = builder.discID;
        analyst = builder.analyst;
        qualifier = builder.qualifier;
        comments = builder.comments;
        source = builder.source;
        company = builder.company;
        audit = builder.audit;
        status = builder.status;
        confidence = builder.confidence;
    }

    @Override
    public Sample getBaseSample() {
        return null;
    }

    @Override
    public int getSchID() {
        return 0;
    }

    @Override
    public void writeDEX(FileWriter out, String eol, char units, 
                         SimpleDateFormat df) throws IOException, SBException, SQLException 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getItemDesc() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getItemDescPlural() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Collects fields for a WellEvent, with defaults of empty strings, analyst 0, confidence
     * CONFIDENT, no discipline and status UNKNOWN. Type, event and sample start null, and build
     * requires the event and sample to be set.
     */
    public static class Builder
    {
        private SBEvent sbEvent;
        private Sample sample;
        private Double errPlus = null;
        private Double errMinus = null;
        private EventType type;
        private Discipline discID = null;   // Default: null
        private int analyst = 0;        // Default: 0 (unassigned or unknown)
        private String qualifier = "";
        private String comments = "";
        private String source = "";
        private String company = "";
        Color status = UNKNOWN;
        private Audit audit = new Audit();
        private AgeConfidence confidence = AgeConfidence.CONFIDENT;
        /**
         * Validates and constructs. A null type, or one whose single-ness differs from the
         * SBEvent's, becomes SINGLE when the SBEvent is single and throws otherwise. For example,
         * a TOP pick on a single SBEvent becomes SINGLE, while a SINGLE pick on a non-single
         * SBEvent fails. UNKNOWN status becomes NOTSTORED.
         */
        WellEvent build(SBdb sbdb) {
            if (sbdb == null)
                throw new IllegalArgumentException("Attempt to build WellEvent with null data model");
            if (sbEvent == null)
                throw new IllegalStateException("Attempt to build WellEvent with null event");
            if (sample == null)
                throw new IllegalStateException("Attempt to build WellEvent with null sample");
            if (type == null || sbEvent.isSingle() != type.isSingle())
            {
                if (!sbEvent.isSingle())
                {
                    throw new IllegalStateException(
                            "Attempt to build WellEvent with invalid event type. Ev_id=" + sbEvent.getEvID() 
                                    + ", type=" + type + ", sbEvent Is single=" + sbEvent.isSingle() + "\nName: " + sbEvent.getName());
                }
                type = EventType.SINGLE;
            }

            if (status == UNKNOWN)
                status = NOTSTORED;
            return new WellEvent(this,sbdb);
        }
        
        // Build and store event.
        WellEvent build(SBdb sbdb, int wellID, int interpID) throws SBException, SQLException {
            // Builds and then stores. store inserts only when the new event's status is NOTSTORED,
            // so a builder already marked STORED produces no insert.
            WellEvent event = build(sbdb);
            if (status == UNKNOWN)
                status = NOTSTORED;
            event.store(wellID,interpID);
            return event;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }
        
        /**
         * Null text leaves the current value and other text is stored trimmed; comments, source
         * and company follow the same rule.
         */
        public Builder qualifier(String text) {
            if (text != null)
                qualifier = text.trim();
            return this;
        }
        
        public Builder comments(String text) {
            if (text != null)
                comments = text.trim();
            return this;
        }
        
        public Builder source(String text) {
            if (text != null)
                source = text.trim();
            return this;
        }

        public Builder company(String text) {
            if (text != null)
                company = text.trim();
            return this;
        }

        public Builder discID(Discipline discID) {
            this.discID = discID;
            return this;
        }
        
        /**
         * Negative IDs are ignored, keeping the previous analyst.
         */
        public Builder analyst(int analyst) {
            if (analyst >= 0)
                this.analyst = analyst;
            return this;
        }
        
        public Builder audit(Audit audit) {
            // Keeps its own copy of the given audit; null keeps the current one.
            if (audit != null)
                this.audit = new Audit(audit);
            return this;
        }
        
        public Builder event(SBEvent event) {
            this.sbEvent = event;
            return this;
        }
        
        public Builder sample(Sample sample) {
            this.sample = sample;
            return this;
        }

        public Builder errPlus(Double errPlus) {
            this.errPlus = errPlus;
            return this;
        }
 
        public Builder errDefault(boolean errDefault) {
            return this;
        }
       
        public Builder errMinus(Double errMinus) {
            this.errMinus = errMinus;
            return this;
        }
        
        public Builder confidence(AgeConfidence confidence) {
            this.confidence = confidence;
            return this;
        }


        /**
         * Starts a builder from another event's type, discipline, audit copy, text fields,
         * confidence and error bounds. Event, sample, analyst and status are not copied, so the
         * event and sample must be set before build.
         */
        public static Builder copyOf(WellEvent rhs)
        {
            Builder builder = new Builder().type(rhs.getTypeObj());
            builder.discID(rhs.discID)
                   .audit(new Audit(rhs.audit));
            builder.source(rhs.source)
                   .comments(rhs.comments)
                   .company(rhs.company)
                   .qualifier(rhs.qualifier)
                   .confidence(rhs.confidence);
            builder.errPlus(rhs.errPlus)
                   .errMinus(rhs.errMinus);

            return builder;
        }
        
        public Sample getSample()
        {
            return sample;
        }
        
        public SBEvent getSBEvent()
        {
            return sbEvent;
        }
        
        public char getType()
        {
            return type.getChar();
        }
    }   
}
