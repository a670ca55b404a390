/*
 * Represents one event placed in a composite standard at a value csu, with optional separate plus
 * and minus error bars, an event type, a confidence, comments and an audit record. Instances come
 * only from the nested Builder. The Builder gathers fields from XML in parse or from a CMPSTDEV
 * row in loadEvent, and build runs verify before the private constructor copies the fields in.
 * Methods that change stored data (updateCsu, updateComments, updateType) run an UPDATE with audit
 * columns from Audit.sqlUpdate, and the in-memory fields change only after that statement returns.
 * setCsu and setAnalyst refuse to run while a database is attached.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventContext;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.user.Userdef;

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

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public
class CompositeStandardEvent implements Comparable, SortEntry, SbugsStatus, CompositeStandardEventBase
	{
	/**
	 * A null sbdb marks a detached instance, which is the only case where setCsu is allowed;
	 * updateCsu and updateComments need it to be non-null.
	 */
	private final SBdb sbdb;
	private SBEvent sbEvent;
	/**
	 * The error bars are optional: a null errPlus or errMinus means no bar on that side, and
	 * getMinCSU and getMaxCSU then fall back to csu.
	 */
	private double csu;
	private Double errPlus = null;
	private Double errMinus = null;
	private EventType type;
	private Audit audit = new Audit();
	/**
	 * The constructor always overwrites this with NOTSTORED.
	 */
	private Color status = UNKNOWN;
	private String comments; // 1000 char limit
	public final static int MAX_COMMENT_LENGTH = 1000;
	private Confidence confidence;
	/**
	 * These are the codes accepted by sort(); any other value leaves the list in its current
	 * order.
	 */
	public final static int
		SORTALPHA = 0,
		SORTCSU_UP = 1,
		SORTCSU_DOWN = 2;

	/**
	 * Stays 0 unless loadEvent or setStdID sets it; updateComments compares it with the caller's
	 * standard ID to reject events inherited from another scheme.
	 */
	private int stdID = 0;

	public
	char getEvType() { return type.getChar(); }
	public
	String getEvTypeString() { return getEvTypeString(type); }
	public static
	String getEvTypeString(EventType type) { return type.toString(EventContext.SCHEME); }
	public
	int getEvID() { return sbEvent.getEvID(); }
	public
	int getStdID() { return stdID; }
	void setStdID(int ID) { stdID = ID; }
	@Override public
	double getCSU()		{ return csu; }
	/**
	 * For example, csu 10 with errMinus 2 gives 8; with errMinus null it gives 10.
	 */
	@Override public
	double getMinCSU()	{ if(errMinus != null) return csu - errMinus; else return csu; }
	@Override public
	double getMaxCSU()	{ if(errPlus != null) return csu + errPlus; else return csu; }
	@Override public
	Double getErrPlus()	{ return errPlus; }
	@Override public
	Double getErrMinus(){ return errMinus; }
	public
	String getName() { return sbEvent.getName(); }
	@Override public
	SBEvent getEvent()
		{ return sbEvent; }
	@Override public
	EventType getType() { return type; }
	public
	Confidence getConfidence() { return confidence; }
	public
	String getComments() { return comments; }
	/**
	 * Callers get a new Audit built from the internal one, while package code that must change the
	 * live record uses getAuditObj.
	 */
	public
	Audit getAudit()
		{ return new Audit(audit); }
	Audit getAuditObj()
		{ return audit; }
	/**
	 * Wraps the timestamp in a separate Date, so the caller cannot change audit.updated through
	 * the result.
	 */
	Date getUpdated()
		{ return new Date(audit.updated.getTime()); }

	@Override public
	String toString()
		{ return toString(true, true, false, false, false); }
	public
	String toStringName()
		{ return toString(true, false, false, false, false); }
	/**
	 * The boolean parameter type hides the field, so this.type picks the prefix and type only says
	 * whether the prefix is wanted. The csu is put in front last, so with csu 12.5 the result
	 * reads "12.5 <prefix> <event text>". A confidence suffix is added only when it is not
	 * CONFIDENT.
	 */
	public
	String toString(boolean type, boolean csu, boolean confidence, boolean abr, boolean eventName)
		{
		String strg = "";
		String pfx = sbEvent.getPrefix(this.type, EventContext.SCHEME, type);
		if(pfx != null)
			strg += pfx + " ";
		strg += sbEvent.toString(false, abr, eventName, false);
		if(csu)
			strg = this.csu + " " + strg;
		if(confidence && this.confidence != Confidence.CONFIDENT)
			strg += " (" + this.confidence + ")";
		return strg;
		}

	@Override public
	int compareTo(Object o)
		{
		// Ordering comes from the SBEvent alone, so entries for the same event with different
		// types or csu compare equal; a non-CompositeStandardEvent argument throws
		// ClassCastException.
		CompositeStandardEvent rhs = (CompositeStandardEvent)o;
		return sbEvent.compareTo(rhs.sbEvent);
		}

	public static
	void sort(List<CompositeStandardEvent> events, int sort)
		{
		// SORTALPHA uses compareTo; SORTCSU_DOWN passes true to EventCompareCSU and SORTCSU_UP
		// passes false.
		switch(sort)
			{
			case SORTALPHA:
				Collections.sort(events);
				break;
			case SORTCSU_UP:
				Collections.sort(events, new EventCompareCSU(false));
				break;
			case SORTCSU_DOWN:
				Collections.sort(events, new EventCompareCSU(true));
				break;
			}
		}


	/**
	 * Returns the Builder rather than a built event, so the caller must still call build. Missing
	 * elements leave Builder defaults in place: confidence CONFIDENT, and a null type that verify
	 * turns into SINGLE. A malformed number throws NumberFormatException.
	 */
	static
	Builder parse(SBdb ws, Element xml) throws SQLException, SBException, ParseException
		{
		Builder builder = new Builder();
		String strg;
		if((strg = xml.getChildTextNormalize("EventID")) != null)
			{
			int eventID = Integer.parseInt(strg);
			builder.event(ws.getSBEvent(eventID));
			}
		if((strg = xml.getChildTextNormalize("CSU")) != null)
			builder.csu(Double.parseDouble(strg));
		if((strg = xml.getChildTextNormalize("CSUPLUS")) != null)
			builder.errPlus(Double.parseDouble(strg));
		if((strg = xml.getChildTextNormalize("CSUMINUS")) != null)
			builder.errMinus(Double.parseDouble(strg));

		// Only these three elements are also skipped when they are present but empty; an empty
		// EventID or CSU would fail in parseInt or parseDouble.
		if((strg = xml.getChildTextNormalize("Type")) != null && strg.length() > 0)
			builder.type(EventType.getType(strg));
		if((strg = xml.getChildTextNormalize("Comments")) != null && strg.length() > 0)
			builder.comment(strg);
		if((strg = xml.getChildTextNormalize("Uncertainty")) != null && strg.length() > 0)
			builder.confidence(Confidence.getConfidence(Integer.parseInt(strg)));

		Element el = xml.getChild("Audit");
		if(el != null)
			builder.audit(new Audit(ws, el));

		return builder;
		}

	/**
	 * Writes the same element names that parse reads. CSUPLUS and CSUMINUS are left out when null,
	 * so reading the file back leaves them null; Uncertainty is left out when its DB value is 0 or
	 * less, so the reader keeps the Builder default.
	 */
	void writeXML(BufferedWriter out, String ind) throws IOException
		{
		out.write(ind + "<EventID>" + sbEvent.getEvID() + "</EventID>\n");
		out.write(ind + "<CSU>" + csu + "</CSU>\n");
		if(errPlus != null)
			out.write(ind + "<CSUPLUS>" + errPlus + "</CSUPLUS>\n");
		if(errMinus != null)
			out.write(ind + "<CSUMINUS>" + errMinus + "</CSUMINUS>\n");
		out.write(ind + "<Type>" + type.name() + "</Type>\n");
		if(comments != null && ! comments.isEmpty())
			out.write(ind + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
		if(confidence.getDBint() > 0)
			out.write(ind + "<Uncertainty>" + confidence.getDBint() + "</Uncertainty>\n");
		audit.writeXML(out, ind.length());
		}

	public
	void setCsu(double csu, Double errPlus, Double errMinus) throws SBException
		{
		// Only detached events may change csu here; an attached event must go through updateCsu so
		// that the row changes too.
		if(sbdb != null)
			throw new SBException("Attempt to set CSU for event: " + this);
		this.csu = csu;
		this.errPlus = errPlus;
		this.errMinus = errMinus;
		}
	/**
	 * The row is matched on standard ID, event ID and type character. The fields change only after
	 * executeUpdate returns, so a SQLException leaves the object as it was. A null errPlus or
	 * errMinus becomes the text null in the SQL, which stores SQL NULL.
	 */
	void updateCsu(int stdID, double csu, Double errPlus, Double errMinus, Confidence conf) throws SQLException
		{
		Statement stmt;
		try ( Statement s = stmt = sbdb.getDatabase().createStatement())
			{
			String sql = "UPDATE " + sbdb.DBTableName("CMPSTDEV") + " SET csu=" + csu;
			sql += ",csuplus=" + errPlus;
			sql += ",csuminus=" + errMinus;
			sql += ",confidence=" + conf.getDBint() + "," + audit.sqlUpdate(sbdb, stmt, false)
				+ " WHERE std_id=" + stdID + " AND ev_id=" + sbEvent.getEvID()
				+ " AND ev_type=" + SB.DBChar(type.getChar());
			stmt.executeUpdate(sbdb.modQuery(sql));
			}
		this.csu = csu;
		this.errPlus = errPlus;
		this.errMinus = errMinus;
		this.confidence = conf;
		}

	// updateSingleToTops ignored if single == true; returns true if db updated
	static
	boolean updateType(SBdb db, int evID, boolean single, Boolean updateSingleToTops) throws SQLException
		{
		// When single is false the flag is unboxed, so a null updateSingleToTops would throw
		// NullPointerException.
		assert single || updateSingleToTops != null;

		try (Statement stmt = db.getDatabase().createStatement())
			{
			// A fresh Audit supplies the audit columns here, not any loaded event's record.
			Audit audit = new Audit();
			// The WHERE clause filters only on ev_id, so every row for that event in every
			// standard gets the new type: 'S' when single, otherwise 'F' or 'L' as the flag
			// chooses. The method returns true when at least one row changed.
			String sql = "UPDATE " + db.DBTableName("CMPSTDEV") + " SET ev_type="
					+ SB.DBChar(single ? 'S' : (updateSingleToTops ? 'F' : 'L'))
					+ "," + audit.sqlUpdate(db, stmt, false)
				+ " WHERE ev_id=" + evID;
			int nRows = stmt.executeUpdate(db.modQuery(sql));
			return nRows > 0;
			}
		}
	/**
	 * Changes only the in-memory audit; nothing is written to the database.
	 */
	void setUpdated(int updater, Date updated)
		{ audit.updater = updater; audit.updated = updated; }

	void updateComments(int stdID, String comments) throws SQLException, SBException
		{
		// An event loaded under another standard ID belongs to an inherited scheme, and its
		// comments must not be edited from this one.
		if(this.stdID != stdID)
			throw new SBException("Attempt to update event comments in inherited scheme");
		Statement stmt;
		try(Statement sr = stmt = sbdb.getDatabase().createStatement())
			{
			String sql = "UPDATE " + sbdb.DBTableName("CMPSTDEV") + " SET comments=" + SB.DBString(comments);
			sql += "," + audit.sqlUpdate(sbdb, stmt, false) + " WHERE std_id=" + stdID + " AND ev_id=" + sbEvent.getEvID()
					+ " AND ev_type=" + SB.DBChar(type.getChar());
			stmt.executeUpdate(sbdb.modQuery(sql));
			}
		// The text is kept exactly as passed, without the trimming that Builder.comment applies.
		this.comments = comments;
		}

	void setSBEvent(SBEvent event)
		{ this.sbEvent = event; }
	void setType(EventType type)
		{ this.type = type; }

	@Override
	public
	String getSortEntry()
		{
		// For example, name "Abc" with type text "X" gives "ABC-X", with "-" and the prefix
		// appended when there is one. isFuncEquivalent compares these strings, so csu plays no
		// part in equivalence.
		String sortEntry = sbEvent.getName().toUpperCase() + "-" + type.toString();
		final String pfx = sbEvent.getPrefix(type, EventContext.SCHEME, false);
		if(pfx != null)
			sortEntry += "-" + pfx;
		return sortEntry;
		}

	@Override
	public
	boolean isFuncEquivalent(SortEntry e)
		{ return getSortEntry().compareTo(e.getSortEntry()) == 0; }

	public
	Color getStatus()
		{ return status; }
	public void
	setStatus(Color status)
		{ this.status = status; }
	public
	String statusString()
		{ return toString(); }

	public
	Discipline getDisc()
		{
		// An event with no taxon has no discipline, so callers must handle null.
		if(sbEvent.getTaxon() == null)
			return null;
		return sbEvent.getTaxon().getDisc();
		}

	void setAnalyst(Userdef analyst) throws SQLException, SBException
		{
		// Allowed only when the event is detached or its database is not connected; a null analyst
		// throws NullPointerException.
		if((sbdb != null) && sbdb.isConnected())
			throw new SBException("Attempt to set analyst on connected database for composite standard event: " + this);
		audit.setAnalyst(analyst.getUsrID());
		}

	/**
	 * The audit reference is taken over from the builder, not copied, and stdID stays 0 until the
	 * caller sets it.
	 */
	private
	CompositeStandardEvent(Builder builder, SBdb sbdb)
		{
		this.sbdb = sbdb;
		this.sbEvent = builder.sbEvent;

		this.type =  builder.type;
		this.csu = builder.csu;
		this.errPlus = builder.errPlus;
		this.errMinus = builder.errMinus;
		this.confidence = builder.confidence;
		this.comments = builder.comments;

		this.audit = builder.audit;

		status = NOTSTORED;
		}
	 // key: event type char at position 0, event ID from position 2
	 // if o is non-null its values are refreshed from the database and o is returned
	 static
	 CompositeStandardEvent loadEvent(SBdb sbdb, int stdID, String key, CompositeStandardEvent o) throws SQLException
      {
		// For example, key "S,17" gives type text "S" and event ID 17; the character at position 1
		// is skipped.
		String evType = "" + key.charAt(0);
		int evID = Integer.parseInt(key.substring(2));
		String sql = "SELECT csu,confidence,comments,csuplus,csuminus,";
		sql += Audit.sqlFieldString();
		sql += " FROM " + sbdb.DBTableName("CMPSTDEV");
		sql += " WHERE std_id=" + stdID + " AND ev_id=" + evID + " AND ev_type=" + SB.DBString(evType);

		Statement stmt;
		try ( Statement s = stmt = sbdb.getDatabase().createStatement())
         {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			// Returns null when this standard has no row for the event and type, and also when the
			// looked-up SBEvent has an ID of zero or less.
			if(! rs.next())
				return null;
			EventType type = EventType.getType(evType);
			SBEvent sbEvent = sbdb.getSBEvent(evID);
	        if(sbEvent.getEvID() <= 0)
            	return null;

			Builder builder = new Builder();	// collect arguments - delayed construction
			builder.type(type).event(sbEvent).csu(rs.getDouble("csu"))
							.confidence(Confidence.getConfidence(rs.getInt("confidence")))
							.comment(rs.getString("comments"));
			// getDouble returns 0 for SQL NULL, so wasNull is what tells a missing error bar apart
			// from a bar of 0.
			Double f = rs.getDouble("csuplus"); if(! rs.wasNull()) builder.errPlus(f);
			f = rs.getDouble("csuminus"); if(! rs.wasNull()) builder.errMinus(f);
			builder.audit(new Audit(rs));

			CompositeStandardEvent e = builder.build(sbdb);
	        e.stdID = stdID;
	        // When o is given, only its value fields and audit are refreshed from the new object
	        // e, and e is then dropped; o keeps its own event, type, status and stdID.
	        if(o != null)
	        	{
	        	o.csu = e.csu;
	        	o.errPlus = e.errPlus;
	        	o.errMinus = e.errMinus;
	        	o.comments = e.comments;
	        	o.confidence = e.confidence;
	        	o.audit = e.audit;
	        	return o;
	        	}
	        else
	        	return e;
         }
      }
	 
	 /**
	  * A mutable collector of event fields that can be read before building. It also carries
	  * inheritance and exclusion flags for package callers, and it sorts by its toString text.
	  */
	 public static
	 class Builder implements CompositeStandardEventBase, Comparable<Builder>
		 {
		private SBEvent sbEvent;
		private EventType type;
		private double csu;
		private Double errPlus = null;
		private Double errMinus = null;
		private String comments;
		/**
		 * This is the value used whenever no confidence is given.
		 */
		private Confidence confidence = Confidence.CONFIDENT;
		Audit audit = new Audit();
		public boolean inheritedFromParent = false;
		public Builder matchingParentEvent;
		public boolean excluded = false;
		
		/**
		 * verify may replace a null type with SINGLE and throws IllegalStateException on invalid
		 * input, so no event is ever constructed from an invalid builder.
		 */
		CompositeStandardEvent build(SBdb sbdb)
			{
			verify();
			return new CompositeStandardEvent(this, sbdb);
			}
		public
		void verify()
			{
			if(sbEvent == null)
				throw new IllegalStateException("Attempt to build CmpStdEvent with null event");
			if(type == null)
				type = EventType.SINGLE;
			// The event must support the chosen type; the message includes the event name, ID and
			// CSU to locate the bad entry.
			if(! sbEvent.hasEvType(type))
				throw new IllegalStateException("Attempt to build CmpStdEvent: " + sbEvent.getName() +
					", ID=" + sbEvent.getEvID() + " with unrecognised event type: " + type + " at age: " + getCSU());
			}
			
		/**
		 * Copies every field except the event, so the caller must call event() before build or
		 * verify will throw.
		 */
		public static
		Builder copyOf(CompositeStandardEvent rhs)
			{
			return new Builder().type(rhs.type).csu(rhs.csu).audit(new Audit(rhs.audit)).comment(rhs.comments)
								.confidence(rhs.confidence).errPlus(rhs.errPlus).errMinus(rhs.errMinus);
			}
		
		public
		Builder event(SBEvent event)
			{ sbEvent = event; return this; }
		public
		Builder csu(double csu)
			{
			// Negative values and NaN fail this test and are ignored, keeping the previous value;
			// csu(-1) on a new builder leaves 0.
			if(csu >= 0)
				this.csu = csu;
			return this;
			}
		public
		Builder errPlus(Double errPlus)
			{ this.errPlus = errPlus; return this; }
		public
		Builder errMinus(Double errMinus)
			{ this.errMinus = errMinus; return this; }
		public
		Builder type(EventType type)
			{ this.type = type; return this; }
		public
		Builder comment(String comment)
			{ this.comments = (comment == null || comment.trim().isEmpty() ? null : comment.trim()); return this; }
		public
		Builder confidence(Confidence confidence)
			{ this.confidence = confidence; return this; }
		public
		Builder audit(Audit audit)
			{ if(audit != null) this.audit = audit; return this; }
		public
		void clearAuditModifier()
			{ if(audit != null) { audit.modified = null; audit.modifier = 0; } }

		@Override
		public
		SBEvent getEvent()
			{ return sbEvent; }
		@Override
		public
		EventType getType()
			{ return type; }
		@Override
		public
		double getCSU()
			{ return csu; }
		@Override
		public
		double getMinCSU()
			{ return errMinus != null ? csu - errMinus : csu; }
		@Override public
		double getMaxCSU()
			{ return errPlus != null ? csu + errPlus : csu; }
		@Override
		public
		Double getErrPlus()
			{ return errPlus; }
		@Override
		public
		Double getErrMinus()
			{ return errMinus; }
		public
		Confidence getConfidence()
			{ return confidence; }
		public
		String getComments()
			{ return comments; }
		public
		Date getModified()
			{ return audit.getModified(); }
		public
		String getModifier(SBdb sbdb)
			{
			try {
				// A modifier of 0 or less means none is recorded, so an empty string is returned;
				// a database failure is printed and also gives an empty string.
				if(audit.modifier <= 0) return "";
				return sbdb.getUser(audit.modifier).getAbr();
				} catch (SQLException e) { e.printStackTrace(); return ""; }
			}

		@Override
		public
		int compareTo(Builder o)
			{ return toString().compareTo(o.toString()); }

		@Override
		public
		String toString()
			{
			if(sbEvent != null && type != null)
				return sbEvent.toString(type, false, false, false);
			return super.toString();
			}
		}
	}
