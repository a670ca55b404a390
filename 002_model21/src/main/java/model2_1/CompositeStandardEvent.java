/*
 * Pairs an SBEvent with its CSU value, optional plus and minus error, event type, confidence,
 * comments and audit record within a composite standard. Instances are made only through Builder,
 * whose verify() checks the event and type before the private constructor copies its fields.
 * loadEvent reads a row from the CMPSTDEV table, and parse reads an XML element into a Builder.
 * writeXML writes the element names that parse reads. updateCsu and updateComments run the SQL
 * UPDATE first and change the in-memory fields only afterwards.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import model2_1.api.Discipline;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Natural ordering is that of the underlying SBEvent, so CSU, type and confidence play no part in
 * compareTo or in SORTALPHA sorting.
 */
public class CompositeStandardEvent implements Comparable, SortEntry, SbugsStatus, CompositeStandardEventBase {
    /**
     * Null for an event that is not attached to a database; setCsu and setAnalyst test this field
     * to decide whether direct edits are allowed.
     */
    private final SBdb sbdb;
    private SBEvent sbEvent;
	private double csu;
	private Double errPlus = null;
	private Double errMinus = null;
    private SBEvent.EventType type;
	private Audit audit = new Audit(); // set to a new empty object, never null
    private Color status = UNKNOWN;
	private String comments;
	public static final int MAX_COMMENT_LENGTH = 255;
    private AgeConfidence confidence;
    /**
     * Codes accepted by sort(); any other value leaves the list in its current order.
     */
    static final int SORTALPHA = 0;
    static final int SORTCSU_UP = 1;
    static final int SORTCSU_DOWN = 2;

	public char getEvType() {
		return type.getChar();
	}
	public String getEvTypeString() {
		return getEvTypeString(type);
	}
	public static String getEvTypeString(SBEvent.EventType type) {
		return type.toString(false);
	}
    public int getEvID() {
        return sbEvent.getEvID();
    }
    /**
     * @see model2_1.CompositeStandardEventBase#getCSU() 
     */
    public double getCSU() { return csu; }
    /**
     * With csu 100 and errMinus 2.5 this gives 97.5; with no errMinus it gives 100, and getMaxCSU
     * follows the same rule with errPlus.
     */
    public double getMinCSU() { return errMinus != null ? csu - errMinus : csu; }
    public double getMaxCSU() { return errPlus != null ? csu + errPlus : csu; }
    public Double getErrPlus() { return errPlus; }
    public Double getErrMinus() { return errMinus; }
    public String getName() { return sbEvent.getName(); }
    public SBEvent getEvent() { return sbEvent; }
    public SBEvent.EventType getType() { return type; }
    public AgeConfidence getConfidence() { return confidence; }
    public String getComments() { return comments; }
    public Audit getAudit() { return new Audit(audit); } // returns a copy
    Audit getAuditObj() { return audit; } // returns the actual object for quick updates to modified, modifier
    /**
     * Returns a new Date built from the audit's update time, so callers cannot change the stored
     * value through it.
     */
    Date getUpdated() { return new Date(audit.updated.getTime()); }
    
    @Override
	public String toString() { return toString(true, true, false, false, false); }
    public String toStringName() { return toString(true, false, false, false, false); }
    /**
     * Builds the text in steps: the type text is added only for non-SINGLE types, then the event
     * text follows; the CSU is put in front last, so it comes before the type; a confidence other
     * than CONFIDENT is added in parentheses at the end.
     */
    public String toString(boolean type, boolean csu, boolean confidence, boolean abr, boolean eventName) {
        String strg = "";
        if (type && this.type != SBEvent.EventType.SINGLE) {
            strg += this.type.toString(false) + " ";
        }
        strg += sbEvent.toString(abr,eventName);
        if (csu) {
            strg = this.csu + " " + strg;
        }
        if (confidence && this.confidence != AgeConfidence.CONFIDENT) {
            strg += " (" + this.confidence + ")";
        }
        return strg; 
    }

    @Override
    public int compareTo(Object o) {
        // A non-CompositeStandardEvent argument fails the cast with ClassCastException.
        CompositeStandardEvent rhs = (CompositeStandardEvent)o;
        return sbEvent.compareTo(rhs.sbEvent);
    }
    public static void sort(List<CompositeStandardEvent> events, int sort) {
        switch (sort) {
            case SORTALPHA:
                Collections.sort(events);
                break;
            case SORTCSU_UP:
                // SORTCSU_UP passes false and SORTCSU_DOWN passes true to EventCompareCSU.
                Collections.sort(events, new EventCompareCSU(false));
                break;
            case SORTCSU_DOWN:
                Collections.sort(events, new EventCompareCSU(true));
                break;
        }
    }

    /**
     * Returns a Builder rather than an event, so the caller still has to set anything missing and
     * call build. Absent elements keep the Builder defaults. Empty EventID, CSU, CSUPLUS or
     * CSUMINUS text fails in the number parsing, while blank Type, Comments and Uncertainty are
     * skipped.
     */
    static CompositeStandardEvent.Builder parse(SBdb ws, Element xml) throws SQLException, SBException, ParseException {
        Builder builder = new Builder();
        String strg;
        if ((strg = xml.getChildTextNormalize("EventID")) != null) {
            int eventID = Integer.parseInt(strg);
            builder.event(ws.getSBEvent(eventID));
        }
        if ((strg = xml.getChildTextNormalize("CSU")) != null) {
            builder.csu(Double.parseDouble(strg));
        }
        if ((strg = xml.getChildTextNormalize("CSUPLUS")) != null) {
            builder.errPlus(Double.parseDouble(strg));
        }
        if ((strg = xml.getChildTextNormalize("CSUMINUS")) != null) {
            builder.errMinus(Double.parseDouble(strg));
        }
        if ((strg = xml.getChildTextNormalize("Type")) != null && strg.length() > 0) {
            builder.type(SBEvent.EventType.getType(strg));
        }
        if ((strg = xml.getChildTextNormalize("Comments")) != null && strg.length() > 0) {
            builder.comment(strg);
        }
        if ((strg = xml.getChildTextNormalize("Uncertainty")) != null && strg.length() > 0) {
            // Uncertainty holds the integer code that writeXML takes from getDBint; with no
            // Uncertainty element the Builder keeps CONFIDENT.
            builder.confidence(AgeConfidence.getConfidence(Integer.parseInt(strg)));
        }
        Element el;
        if ((el = xml.getChild("Audit")) != null) {
            builder.audit(new Audit(ws,el));
        }
        return builder;
    }
    /**
     * Writes the element names that parse reads. The error bounds appear only when they are set,
     * comments only when non-empty, and Uncertainty only when its code is above zero; the audit
     * uses the indent width.
     */
    void writeXML(BufferedWriter out, String ind) throws IOException {
        out.write(ind + "<EventID>" + sbEvent.getEvID() + "</EventID>\n");
        out.write(ind + "<CSU>" + csu + "</CSU>\n");
        if (errPlus != null)
            out.write(ind + "<CSUPLUS>" + errPlus + "</CSUPLUS>\n");
        if (errMinus != null)
            out.write(ind + "<CSUMINUS>" + errMinus + "</CSUMINUS>\n");
        out.write(ind + "<Type>" + type.name() + "</Type>\n");
        if (comments != null && !comments.isEmpty())
            out.write(ind + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
        if (confidence.getDBint() > 0)
            out.write(ind + "<Uncertainty>" + confidence.getDBint() + "</Uncertainty>\n");
        audit.writeXML(out,ind.length());
    }
    /**
     * Only a detached event (no sbdb) may be changed in memory; a database-backed one must go
     * through updateCsu so that the stored row changes too.
     */
    public void setCsu(double csu, Double errPlus, Double errMinus) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to set CSU for event: " + this);
        }
        this.csu = csu;
        this.errPlus = errPlus;
        this.errMinus = errMinus;
    }
    /**
     * The row is matched on standard ID, event ID and type character. The fields are assigned only
     * after executeUpdate returns, so an SQLException leaves this object as it was.
     */
    void updateCsu(int stdID, double csu, Double errPlus, Double errMinus, AgeConfidence conf) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("CMPSTDEV") + " SET csu=" + csu;
            // The error columns exist only when hasEventErrRange is true; a null bound is
            // concatenated as the SQL literal null.
            if (sbdb.hasEventErrRange()) {
                sql += ",csuplus=" + errPlus;
                sql += ",csuminus=" + errMinus;
            }
            sql += ",confidence=" + conf.getDBint() + "," + audit.sqlUpdate(sbdb,stmt,false) + " "
                        + "WHERE std_id=" + stdID + " AND "
                            + "ev_id=" + sbEvent.getEvID() + " AND "
                            + "ev_type=" + SB.DBChar(type.getChar());
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.csu = csu;
        this.errPlus = errPlus;
        this.errMinus = errMinus;
        confidence = conf; 
    }
    /**
     * Changes ev_type for every row with this event ID, whatever the standard. The code is 'S'
     * when single; otherwise it is 'F' or 'L' depending on updateSingleToTops. That flag must then
     * be non-null, because unboxing null would throw. Returns true when at least one row changed.
     */
    static boolean updateType(SBdb db, int evID, boolean single, Boolean updateSingleToTops) throws SQLException {
        assert single || updateSingleToTops != null;

        try (Statement stmt = db.getDatabase().createStatement()) {
            Audit audit = new Audit();
            String sql = "UPDATE " + db.DBTableName("CMPSTDEV") + " SET "
                        + "ev_type=" + SB.DBChar(single ? 'S' : (updateSingleToTops ? 'F' : 'L')) + ","
                        + audit.sqlUpdate(db,stmt,false) + " "
                    + "WHERE ev_id=" + evID;
            int nRows = stmt.executeUpdate(db.modQuery(sql));

            return nRows > 0;
        }
    }
    /**
     * Only the in-memory audit changes here; nothing is written to the database.
     */
    void setUpdated(int updater, Date updated) {
        audit.updater = updater;
        audit.updated = updated;
    }
    /**
     * Uses the same row key as updateCsu. The text is stored exactly as passed, without the
     * trimming Builder.comment applies, and the field is set only after a successful update.
     */
    void updateComments(int stdID, String comments) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("CMPSTDEV") + " SET comments=" + SB.DBString(comments);
            sql += "," + audit.sqlUpdate(sbdb,stmt,false) + " "
                        + "WHERE std_id=" + stdID + " AND "
                        + "ev_id=" + sbEvent.getEvID() + " AND "
                        + "ev_type=" + SB.DBChar(type.getChar());
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.comments = comments;
    }
    void setSBEvent(SBEvent event) {
        sbEvent = event;
    }
    void setType(SBEvent.EventType type) {
        this.type = type;
    }

    /**
     * For an event named "Abc" with type character 'S' this gives "ABC-S".
     */
    @Override
    public String getSortEntry() {
        // Sort by upper-cased event name, tagged with the type character
        return sbEvent.getName().toUpperCase() + "-" + type.getChar();
    }

    /**
     * Two entries count as equivalent whenever their name-and-type strings match, even if their
     * CSU or comments differ.
     */
    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
        return getSortEntry().compareTo(e.getSortEntry()) == 0;
    }

    public Color getStatus() {
        return status;
    }
    public void setStatus(Color status) {
        this.status = status;
    }
    public String statusString() { return toString(); }
	/**
	 * Returns null when the event has no taxon.
	 */
	public Discipline getDisc() { return sbEvent.getTaxon() == null ? null : sbEvent.getTaxon().getDisc(); }

    /**
     * Allowed when there is no database or it is not connected; refused on a connected one.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for composite standard event: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Takes the builder's Audit object itself, not a copy, and marks the new event NOTSTORED.
     */
    private CompositeStandardEvent(Builder builder, SBdb sbdb) {
        this.sbdb = sbdb;
        sbEvent = builder.sbEvent;
        type = builder.type;
        csu = builder.csu;
        errPlus = builder.errPlus;
        errMinus = builder.errMinus;
        confidence = builder.confidence;
        comments = builder.comments;
        audit = builder.audit;
        status = NOTSTORED;
    }

    /**
     * The key's first character is the type code and the event ID starts at index 2; for example
     * "S-42" gives type "S" and ID 42. Returns null when no row matches or the resolved event has
     * an ID of 0 or less. When o is given, the loaded values are copied into it and o is returned,
     * keeping its own event, type and status.
     */
    static CompositeStandardEvent loadEvent(SBdb sbdb, int stdID, String key, CompositeStandardEvent o /*null if new!*/) throws SQLException {
        String evType = "" + key.charAt(0);
        int evID = Integer.parseInt(key.substring(2));
        String sql = "SELECT csu,confidence,comments,";
        if (sbdb.hasEventErrRange()) {
            sql += "csuplus,csuminus,";
        }
        sql += Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("CMPSTDEV") + " "
            + "WHERE std_id=" + stdID + " AND "
                + "ev_id=" + evID + " AND "
                + "ev_type=" + SB.DBString(evType);
        try (
            Statement stmt = sbdb.getDatabase().createStatement();
            ) {
            // The result set is closed together with the statement by the try-with-resources
            // block.
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (!rs.next()) {
                return null;
            }
            SBEvent.EventType type = SBEvent.EventType.getType(evType);
            SBEvent sbEvent = sbdb.getSBEvent(evID);
            if (sbEvent.getEvID() <= 0) {
                return null;
            }
            Builder builder = new Builder();
            // comment() trims the text and turns blank text into null; csu() ignores a negative
            // value.
            builder.type(type)
                    .event(sbEvent)
                    .csu(rs.getDouble("csu"))
                    .confidence(AgeConfidence.getConfidence(rs.getInt("confidence")))
                    .comment(rs.getString("comments"));
            if (sbdb.hasEventErrRange()) {
                // getDouble returns 0 for SQL NULL, so wasNull is what tells a stored zero apart
                // from a missing bound and keeps that bound null.
                Double f = rs.getDouble("csuplus");
                if (!rs.wasNull()) {
                    builder.errPlus(f);
                }
                f = rs.getDouble("csuminus");
                if (!rs.wasNull()) {
                    builder.errMinus(f);
                }
            }
            builder.audit(new Audit(rs));
            CompositeStandardEvent e = builder.build(sbdb);
            if (o != null) {
                o.csu = e.csu;
                o.errPlus = e.errPlus;
                o.errMinus = e.errMinus;
                o.comments = e.comments;
                o.confidence = e.confidence;
                o.audit = e.audit;
                return o;
            } else {
                return e;
            }
        }
    }

    /**
     * Mutable staging object with defaults: no error bounds, CONFIDENT confidence and a fresh
     * Audit. Its values are checked only when build calls verify.
     */
    public static class Builder implements CompositeStandardEventBase {
        private SBEvent sbEvent;
        private SBEvent.EventType type;
        private double csu;
        private Double errPlus = null;
        private Double errMinus = null;
        private String comments;
        private AgeConfidence confidence = AgeConfidence.CONFIDENT;
        Audit audit = new Audit();

        CompositeStandardEvent build(SBdb sbdb) {
            verify();
            return new CompositeStandardEvent(this,sbdb);
        }
        /**
         * A null event always fails. A missing type becomes SINGLE for a single event and fails
         * otherwise. On a mismatch, a single event has its type forced to SINGLE, while a
         * non-single event with a single type fails.
         */
        public void verify() {
            if (sbEvent == null) {
                throw new IllegalStateException("Attempt to build CmpStdEvent with null event");
            }
            if (type == null) {
                if (sbEvent.isSingle()) {
                    type = SBEvent.EventType.SINGLE;
                } else {
                    throw new IllegalStateException("Attempt to build CmpStdEvent with no type");
                }
            }
            if (sbEvent.isSingle() != type.isSingle()) {
                if (sbEvent.isSingle()) {
                    type = SBEvent.EventType.SINGLE; // eh a [lazy] correction!
                } else {
                    throw new IllegalStateException("Attempt to build CmpStdEvent: " + sbEvent.getName() + ", ID=" + sbEvent.getEvID() + " with invalid event type");
                }
            }
        }
        /**
         * Copies everything except the SBEvent, so event() must be called before build or verify
         * will throw. The audit is duplicated so the two objects do not share it.
         */
        public static Builder copyOf(CompositeStandardEvent rhs) {
            Builder b = new Builder();
            return b.type(rhs.type)
                    .csu(rhs.csu)
                    .audit(new Audit(rhs.audit))
                    .comment(rhs.comments)
                    .confidence(rhs.confidence)
                    .errPlus(rhs.errPlus)
                    .errMinus(rhs.errMinus)
                    ;
        }
        public Builder event(SBEvent event) {
            sbEvent = event;
            return this;
        }
        /**
         * A negative value is ignored and the earlier value stays; for example csu(-1) on a new
         * builder leaves 0.
         */
        public Builder csu(double csu) {
            if (csu >= 0) {
                this.csu = csu;
            }
            return this;
        }
        public Builder errPlus(Double errPlus) { this.errPlus = errPlus; return this; }
        public Builder errMinus(Double errMinus) { this.errMinus = errMinus; return this; }
        public Builder type(SBEvent.EventType type) {
            this.type = type;
            return this;
        }
        public Builder comment(String comment) {
            // "  note " is stored as "note", and whitespace-only text as null.
            comments = comment == null || comment.trim().isEmpty() ? null : comment.trim();
            return this;
        }
        public Builder confidence(AgeConfidence confidence) {
            this.confidence = confidence;
            return this;
        }
        public Builder audit(Audit audit) {
            // A null argument keeps the current audit, so the builder never holds a null Audit
            // through this method.
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }
        public void clearAuditModifier() {
            if (audit != null) {
                audit.modified = null;
                audit.modifier = 0;
            }
        }
        public SBEvent getEvent() { return sbEvent; }
        public SBEvent.EventType getType() { return type; }
        public double getCSU() { return csu; }
        public double getMinCSU() { return errMinus != null ? csu - errMinus : csu; }
        public double getMaxCSU() { return errPlus != null ? csu + errPlus : csu; }
        public Double getErrPlus() { return errPlus; }
        public Double getErrMinus() { return errMinus; }
        public AgeConfidence getConfidence() { return confidence; }
        public String getComments() { return comments; }
        public Date getModified() { return audit.getModified(); }
        public String getModifier(SBdb sbdb) {
            try {
                // A modifier ID of 0 or less gives an empty string; a lookup SQLException is
                // printed and also gives an empty string.
                return audit.modifier <= 0 ? "" : sbdb.getUser(audit.modifier).getAbr();
            } catch (SQLException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
