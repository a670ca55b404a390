/*
 * Represents one event dictionary record and keeps it in step with the EVENTDIC table. Static
 * loaders and lookups run SQL, turn each row into a Builder through getBuilderFromResultSet, and
 * build an SBEvent marked STORED; new events go through Builder.store, which takes the next ID,
 * validates and inserts. The dictionary data sit in a DictionaryEvent (name, discipline, generate
 * flag, abbreviation, description, and for each EventType a permitted flag plus a well and a
 * scheme prefix), with the taxon, extent character and Audit kept beside it. Events on a connected
 * database change through update, updateName, setGenerate and delete, which write the database
 * before the in-memory fields; events on an unconnected model are edited directly and matched to a
 * connected one through findLink and storeMatch. Column and XML element names for the per-type
 * fields come from FieldType and EventType, so every reader and writer walks EventType.values() in
 * the same order.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.DictionaryEvent;
import com.valdetix.model3.event.EventContext;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.SectionType;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

/**
 * Represents an event, which can occur in a well interpretation. There is a
 * single SBEvent for each EVENTDIC record. An SBEvent can have separate
 * prefixes for the well context and for the scheme context.
 *
 */
public class SBEvent extends Observable implements SbugsStatus, SbugsLink, Comparable {

    // keys
    private final SBdb sbdb;

    // database fields
    private final DictionaryEvent dictEvent;
    /**
     * Null when the event has no species; getSpecID then reports 0, and storeDB leaves spec_id out
     * of the INSERT altogether.
     */
    private Taxon taxon = null; // instead of specID
    /**
     * Read from ev_extent; writeDEX and writeXML output it only when it is neither a space nor the
     * zero character.
     */
    private char evExtent; // single char
    /**
     * Replaced as a whole on update, updateName and load refresh, so readers must not keep a
     * reference expecting it to track later edits.
     */
    private Audit audit;
    // dynamic fields
    private SBEvent link = null;
    /**
     * NOTSTORED after construction; loaders, lookups, storeDB and update set STORED.
     */
    private Color status = SBEvent.UNKNOWN;
    /**
     * A negative value means the count has not been queried yet; getNoccs fills it on first use.
     */
    private int nOccs = -1;   // cached occurrence count
    public static final float SMALL = 1e-05f;
    /**
     * Shared column list for load and lookup; it must hold every column getBuilderFromResultSet
     * reads, including the has_, pfx_well_ and pfx_scheme_ column for each EventType and the Audit
     * columns at the end.
     */
    private static final String SELECT;

    static {
        SELECT = "SELECT ev_id,name,spec_id,disc_id,generate,ev_extent,ev_desc,abr,\n"
                + "   has_top, has_base, has_single,\n"
                + "   pfx_well_top,pfx_well_base,pfx_well_single,\n"
                + "   pfx_scheme_top,pfx_scheme_base,pfx_scheme_single,"
                + Audit.sqlFieldString();

    }

    /**
     * Raised by checkGenerateUnique when another event of the same species already has generate
     * set; the message names that event.
     */
    public static class GenerateUniqueException extends SBException {

        public GenerateUniqueException(String msg) {
            super(msg);
        }
    }

    /**
     * One composite standard occurrence returned by getCmpstdOccs; as a non-static inner class it
     * can only be created through an SBEvent instance.
     */
    public class CmpstdEventQueryResult {

        public String stdName;
        public EventType type;
        public double csu;
        public int stdID;

        CmpstdEventQueryResult(int stdID, EventType type, double csu, String name) {
            this.stdID = stdID;
            this.type = type;
            this.csu = csu;
            this.stdName = name;
        }
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    public boolean hasType(EventType type) {
        return dictEvent.isPermitted(type);
    }

    /**
     * Writes a labelled plain-text block; optional lines (species, generate, extent, description)
     * are left out when absent, and the block ends with a blank line so consecutive events stay
     * separated. The date format is applied only to the creation time.
     */
    void writeDEX(FileWriter out, String eol, SimpleDateFormat df, boolean includeCompositeInfo)
            throws java.io.IOException {
        out.write("Event = " + this.toString() + eol);
        out.write("   ID : " + dictEvent.getEvID() + eol);
        if (taxon != null) {
            out.write("Species id : " + taxon.getSpecID() + eol);
        }
        if (dictEvent.isGenerate()) {
            out.write("   Use as top or base : true" + eol);
        }
        // The zero test keeps an unset char, as well as a space, from being written as an extent.
        if ((evExtent != ' ') && (evExtent > 0)) {
            out.write("   Extent : " + evExtent + eol);
        }
        if (dictEvent.getDescription().isPresent()) {
            out.write("   Description : " + dictEvent.getDescription().get() + eol);
        }
        out.write("   Created : " + df.format(audit.created) + eol);
        out.write("   Creator : " + audit.creator + eol);
        out.write(eol);
    }

    /**
     * Writes one Event element: the opening tag is not indented, each child line gets indent
     * spaces, and the Audit then writes its own elements before the closing tag; for example
     * indent 3 gives three spaces before each child line.
     */
    public void writeXML(BufferedWriter out, int indent)
            throws java.io.IOException {
        String ind = new String();
        while (ind.length() < indent) {
            ind = ind + " ";
        }
        // The lambdas below need an effectively final variable, and ind was reassigned while being
        // padded.
        final String finalIndent = ind;
        // output into a list to send one write per field
        final List<String> lines = new LinkedList<>();
        lines.add("<Event Name=\"" + SB.getXMLstring(this.getName()) + "\">\n");
        lines.add(ind + "<Name>" + SB.getXMLstring(this.getName()) + "</Name>\n");
        dictEvent.getAbr().ifPresent(abr -> lines.add(finalIndent + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n"));
        lines.add(ind + "<ID>" + dictEvent.getEvID() + "</ID>\n");
        if (taxon != null) {
            lines.add(ind + "<SpeciesID>" + taxon.getSpecID() + "</SpeciesID>\n");
        }
        // Only permitted types produce elements: Has is written as true and each prefix element
        // only when that prefix is present. Builder.parsePfx reads a missing Has element back as
        // not permitted, so the two stay symmetric.
        for (EventType evType : EventType.values()) {
            if (dictEvent.isPermitted(evType)) {
                String hasFieldName = getXmlName(FieldType.HAS, evType);
                lines.add(ind + "<" + hasFieldName + ">" + Boolean.TRUE + "</" + hasFieldName + ">\n");
                String wpFieldName = getXmlName(FieldType.PFX_WELL, evType);
                dictEvent.getPrefix(evType, EventContext.WELL, false)
                        .ifPresent(pfxWell -> lines.add(finalIndent + "<" + wpFieldName + ">" + pfxWell + "</" + wpFieldName + ">\n"));
                String spFieldName = getXmlName(FieldType.PFX_SCHEME, evType);
                dictEvent.getPrefix(evType, EventContext.SCHEME, false)
                        .ifPresent(pfxScheme -> lines.add(finalIndent + "<" + spFieldName + ">" + pfxScheme + "</" + spFieldName + ">\n"));
            }
        }
        lines.add(ind + "<Generate>" + Boolean.toString(dictEvent.isGenerate()) + "</Generate>\n");
        if ((evExtent != ' ') && (evExtent > 0)) {
            lines.add(ind + "<Extent>" + evExtent + "</Extent>\n");
        }
        dictEvent.getDescription()
                .ifPresent(evDesc -> lines.add(finalIndent + "<Description>" + SB.getXMLstring(evDesc) + "</Description>\n"));
        for (String line : lines) {
            out.write(line);
        }
        audit.writeXML(out, indent);
        out.write("</Event>\n");
    }

    /**
     * Adds STORED events to the given raw list; a projectID of zero or less loads the whole
     * dictionary with no join.
     */
    static void loadAll(final SBdb sbdb, final List list, final int projectID)
            throws java.sql.SQLException {
        String sql = "SELECT e.ev_id,e.spec_id,e.disc_id,e.ev_extent,e.ev_desc,e.abr,e.generate,e.name,\n"
                + "     e.abnsch_id,e.abn_abr,e.has_top,e.has_base,e.has_single,\n"
                + "     e.pfx_well_top,e.pfx_well_base,e.pfx_well_single,\n"
                + "     e.pfx_scheme_top,e.pfx_scheme_base,e.pfx_scheme_single," + Audit.sqlFieldString("e");
        sql += " FROM " + sbdb.DBTableName("EVENTDIC") + " e";
        // With a positive project ID, only events that occur in wells of that project's well lists
        // are loaded. An event that occurs in several such wells can show up once per joined row,
        // but is added to the list only once.
        if (projectID > 0) { // filter by wells in project
            sql += ", " + sbdb.DBTableName("EVENTS") + " we, "
                    + sbdb.DBTableName("WELLIST") + " wl,"
                    + sbdb.DBTableName("WELLIST_MBR") + " wlm"
                    + " WHERE e.ev_id=we.ev_id AND wlm.well_id=we.well_id"
                    + " AND wl.proj_id=" + projectID
                    + " AND wl.wellist_id=wlm.wellist_id";
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            Set<Integer> seenIDs = new HashSet<>();
            while (rs.next()) {
                int ID = rs.getInt("ev_id");
                // HashSet.add returns false for an ID already seen, which is how repeated joined
                // rows are skipped.
                if (!seenIDs.add(ID)) {
                    continue;
                }
                Builder builder = getBuilderFromResultSet(sbdb, rs, "e"); // all fields

                builder.audit(new Audit(rs, "e"));
                SBEvent event = builder.build(ID, sbdb);
                // Marked STORED because the values came straight from the database.
                event.status = STORED;
                list.add(event);
            }
        }
    }

    /**
     * Get the ev_id of an SBEvent by name.
     *
     * @param db SBdb database connection
     * @param name Name of the SBEvent
     * @return int containing the matched SBEvent ev_id, otherwise 0
     * @throws SQLException
     */
    public static int getSBEventSQL(SBdb db, String name) throws SQLException {
        // Both sides are upper-cased and the name is trimmed, so " Abc " matches a stored "abc".
        // toUpperCase turns the micro sign into a different character, so the replace puts the
        // micro sign back before comparing.
        String sql = "SELECT ev_id FROM " + db.DBTableName("EVENTDIC")
                + " WHERE ucase(name)=" + SB.DBString(name.trim().toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            // No match gives 0; with several matching names only the first row returned is used.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt("ev_id");
            }
        }
    }

    /**
     * Load builder fields from resultset
     *
     * @param sbdb SBdb database connection
     * @param rs ResultSet containing builder fields
     * @param alias table alias (if any)
     * @return Builder configured with event fields
     * @throws SQLException
     */
    private static Builder getBuilderFromResultSet(SBdb sbdb, ResultSet rs, String alias)
            throws java.sql.SQLException {
        // Fills a Builder from the current row without moving the cursor. The name is set before
        // the abbreviation because Builder.abr drops an abbreviation equal to the name, which only
        // works once the name is known.
        Builder builder = new Builder();
        builder.name(rs.getString("name"));

        // JDBC getInt returns 0 for SQL NULL, so both NULL and zero spec_id leave the taxon unset;
        // a positive value is resolved through the database.
        int specID = rs.getInt("spec_id");
        if (specID > 0) {
            builder.taxon(sbdb.getTaxon(specID));
        }

        // A null or empty disc_id leaves the discipline unset.
        String discID = rs.getString("disc_id");
        if ((discID != null) && !discID.isEmpty()) {
            builder.disc(Discipline.getDisc(discID));
        }

        builder.isGenerate(rs.getBoolean("generate"));
        builder.evExtent(SB.getDBChar(rs, "ev_extent"));
        builder.desc(rs.getString("ev_desc"));
        builder.abr(rs.getString("abr"));
        // Reads three columns per type; for TOP these are has_top, pfx_well_top and
        // pfx_scheme_top, and setUpType turns the stored blank-prefix code back into an empty
        // prefix.
        for (EventType evType : EventType.values()) {
            boolean hasType = rs.getBoolean(getDbFieldName(FieldType.HAS, evType));
            String pfxWell = rs.getString(getDbFieldName(FieldType.PFX_WELL, evType));
            String pfxScheme = rs.getString(getDbFieldName(FieldType.PFX_SCHEME, evType));
            builder.setUpType(evType, hasType, pfxWell, pfxScheme);
        }
        // With no alias the Audit reads unprefixed columns, as produced by SELECT; loadAll passes
        // its table alias "e".
        if (alias == null) {
            builder.audit(new Audit(rs));
        } else {
            builder.audit(new Audit(rs, alias));
        }
        return builder;
    }

    /**
     * Load contents of SBEvent from database record.
     *
     * @param sbdb SBdb database connection
     * @param evID SBEvent ID
     * @param statement SQL Statement for query execution
     * @param event SBEvent to load from database
     * @return SBEvent with values retrieved from database
     * @throws java.sql.SQLException
     */
    static SBEvent load(SBdb sbdb, int evID, Statement statement, SBEvent event)
            throws java.sql.SQLException {
        // Refreshing an existing object is allowed only for the same ID, so a refresh can never
        // move an object onto another record.
        if ((event != null) && (event.getEvID() != evID)) {
            throw new IllegalArgumentException("Attempt to refresh sbEvent with incorrect ID");
        }

        String sql = SELECT + " FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id=" + evID;
        Statement stmt;
        // A caller-supplied Statement is shared and stays open; only a Statement created here is
        // closed in the finally block.
        if (statement == null) {
            // create dedicated Statement for query
            stmt = sbdb.getDatabase().createStatement();
        } else {
            // use shared statement
            stmt = statement;
        }
        try {   // always close dedicated Statement in finally block

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // A missing record gives null and leaves any passed event untouched; the finally block
            // still runs.
            if (!rs.next()) {
                return null;
            }

            Builder builder = getBuilderFromResultSet(sbdb, rs, null);
            // With no existing event the result is a fresh STORED object.
            if (event == null) {
                event = builder.build(evID, sbdb);
                // just building from database record
                event.status = STORED;
                return event;
            }
            // refresh fields from builder
            event.dictEvent.setName(builder.getName());
            event.taxon = builder.taxon;
            event.dictEvent.setDisc(builder.dictEvent.getDiscipline());
            event.dictEvent.setGenerate(builder.isGenerate());
            event.evExtent = builder.evExtent;
            event.dictEvent.setDescription(builder.getDesc());
            event.dictEvent.setAbr(builder.dictEvent.getAbr().orElse(null));
            for (EventType evType : EventType.values()) {
                event.dictEvent.setUpType(evType, builder.dictEvent.isPermitted(evType),
                        builder.dictEvent.getPrefix(evType, EventContext.WELL, false).orElse(null),
                        builder.dictEvent.getPrefix(evType, EventContext.SCHEME, false).orElse(null));
            }
            event.audit = builder.audit;
            // setChanged only flags the Observable; observers hear of it only when notifyObservers
            // is called.
            event.setChanged();
            // don't change status to STORED
        } finally {
            if (statement == null) {
                // only close dedicated Statement
                stmt.close();
            }
        }
        return event;
    }

    /**
     * Same text as toString: the well-context form with prefix, full name and no separate name.
     */
    public String statusString() {
        return toString(true, false, false, true);
    }

    @Override
    public String toString() {
        return toString(true, false, false, true);
    }

    /**
     * @param abr if true (and abbreviation exists) use abbreviation, else
     * full name
     * @return String representation of SBEvent, applying a prefix if relevant
     */
    public String toString(boolean abr) {
        return toString(true, abr, false, true);
    }

    /**
     * isWell chooses between the WELL and SCHEME contexts; the other flags pass straight to
     * DictionaryEvent.toString.
     */
    public String toString(boolean usePrefix, boolean abr, boolean useName, boolean isWell) {
        return dictEvent.toString(usePrefix, isWell ? EventContext.WELL : EventContext.SCHEME, abr, useName);
    }

    public String toString(EventType type, boolean isWell, boolean abr, boolean useNameWithAbr) {
        return dictEvent.toString(type, isWell ? EventContext.WELL : EventContext.SCHEME, abr, useNameWithAbr);
    }

    public boolean hasEvType(EventType evType) {
        return dictEvent.isPermitted(evType);
    }

    public String getPrefix(EventType evType, EventContext context, boolean useDefault) {
        return dictEvent.getPrefix(evType, context, useDefault).orElse(null);
    }

    /**
     * Get prefix from SBEvent for the given context.
     *
     * @param context Context the prefix is required for
     *
     * @return String containing prefix
     */
    public String getPrefix(EventContext context) {
        return dictEvent.getPrefix(context);
    }

    /**
     * When both contexts share a prefix it is returned once; otherwise both are joined, so well
     * prefix "X" and scheme prefix "Y" give "X;Y".
     */
    public String getCombinedPrefix() {
        String wellPrefix = getPrefix(EventContext.WELL);
        String schemePrefix = getPrefix(EventContext.SCHEME);
        if (wellPrefix.equals(schemePrefix)) {
            return wellPrefix;
        }
        return wellPrefix + ";" + schemePrefix;
    }

    public Color getStatus() {
        // A linked event counts as STORED, and the field is overwritten so the status stays STORED
        // afterwards.
        if (link != null) {
            status = STORED;
        }
        return status;
    }

    Date getUpdated() {
        // Returns a new Date so callers cannot alter the audit's timestamp.
        return new Date(audit.updated.getTime());
    }

    void updateName(String name)
            throws SQLException, SBPermissionException {
        // The equality test is case-sensitive, so a change of case alone still goes through to the
        // database.
        if (name.equals(dictEvent.getName())) {
            return;
        }

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // look for clash
        DictionaryEvent parameters = DictionaryEvent.copyOf(dictEvent);
        parameters.setName(name);
        // If any other event with the new name and equivalent parameters exists, the rename is
        // dropped without an error, and the caller cannot tell it was skipped.
        SBEvent matchEv = SBEvent.lookup(sbdb, parameters, 0, null); // any event
        if (matchEv != null && matchEv.getEvID() != getEvID()) {
            return;
        }

        // update database
        Audit temp = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC")
                    + " SET name=" + SB.DBString(name)
                    + "," + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE ev_id=" + getEvID();
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // set the fields
        dictEvent.setName(name);
        audit = temp;

        // fire update against this
        setChanged();
    }

    /**
     * Store an event in the database.
     *
     * @throws java.sql.SQLException
     */
    private void storeDB()
            throws java.sql.SQLException, SBPermissionException {
        // check preconditions
        if (sbdb == null || !sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to store SBEvent in unconnected data model");
        }
        // An event must already hold a positive ID; Builder.store gets one from nextControl before
        // calling this method.
        if (getEvID() <= 0) {
            throw new IllegalStateException("Attempt to store SBEvent with illegal evID: " + getEvID());
        }
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // Builds the column list and the value list in two passes that must keep the same order:
        // the optional spec_id and disc_id under the same conditions, then the fixed fields, the
        // three per-type columns in EventType.values() order, and the Audit columns last.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + sbdb.DBTableName("EVENTDIC") + " (ev_id,";
            if (taxon != null) {
                sql += "spec_id,";
            }
            if (dictEvent.getDiscipline() != null) {
                sql += "disc_id,";
            }
            sql += "name,generate,ev_extent,ev_desc,abr,";
            for (EventType evType : EventType.values()) {
                sql += getDbFieldName(FieldType.HAS, evType) + ",";
                sql += getDbFieldName(FieldType.PFX_WELL, evType) + ",";
                sql += getDbFieldName(FieldType.PFX_SCHEME, evType) + ",";
            }
            sql += Audit.sqlFieldString() + ") VALUES (" + getEvID() + ",";
            if (taxon != null) {
                sql += taxon.getSpecID() + ",";
            }
            if (dictEvent.getDiscipline() != null) {
                // The discipline is stored as its single character.
                sql += SB.DBString("" + dictEvent.getDiscipline().getChar()) + ",";
            }
            // The name is stored trimmed; an absent abbreviation becomes SQL NULL.
            sql += SB.DBString(dictEvent.getName().trim())
                    + "," + sbdb.DBBoolean(dictEvent.isGenerate())
                    + "," + SB.DBChar(evExtent)
                    + "," + SB.DBString(dictEvent.getDescription().orElse(null))
                    + "," + dictEvent.getAbr().map(abr -> SB.DBString(abr)).orElse("NULL") + ",";
            for (EventType evType : EventType.values()) {
                sql += sbdb.DBBoolean(dictEvent.isPermitted(evType)) + ",";
                // A missing prefix is stored as NULL, while an empty one is mapped to
                // BLANK_PREFIX_CODE, so the two cases remain distinct after reloading.
                sql += dictEvent.getPrefix(evType, EventContext.WELL, false).map(PREFIX_MAPPER).orElse("NULL") + ",";
                sql += dictEvent.getPrefix(evType, EventContext.SCHEME, false).map(PREFIX_MAPPER).orElse("NULL") + ",";
            }
            // Audit values come last, matching Audit.sqlFieldString at the end of the column list.
            sql += audit.sqlInsert(sbdb, stmt);
            sql += ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        status = STORED;
    }

    //// lookup methods
    // all lookups are variants on the private lookup method
    static SBEvent lookup(SBdb sbdb, String prefixString, String name) throws java.sql.SQLException {
        // Finds an event by name whose well or scheme prefix equals prefixString, ignoring case.
        DictionaryEvent parameters = new DictionaryEvent();
        parameters.setName(name);

        return lookup(sbdb, prefixString, parameters, 0, null, false);
    }

    static SBEvent lookup(SBdb sbdb, DictionaryEvent parameters, int specID, Boolean generate) throws java.sql.SQLException {
        return lookup(sbdb, null, parameters, specID, generate, false);
    }

    static SBEvent lookup(SBdb sbdb, DictionaryEvent parameters, int specID, Boolean generate, boolean asymmetricTypes) throws java.sql.SQLException {
        return lookup(sbdb, null, parameters, specID, generate, asymmetricTypes);
    }

    /**
     * Finds the generating event of a species: no name, generate true, and with null parameters
     * the first such row is accepted.
     */
    static SBEvent lookup(SBdb sbdb, int specID) throws java.sql.SQLException {
        return lookup(sbdb, null, null, specID, true, false);
    }

    /**
     * Find an event in the database based on supplied parameters.
     *
     * @param sbdb SBdb database connection
     * @param prefixString Event prefix
     * @param parameters Dictionary event parameters
     * @param specID T_SPECIES spec_id to apply to lookup
     * @param generate true if only looking for events that can be used as
     * section tops/bases, can be null
     * @param asymmetricTypes flag passed on when comparing event types
     * @return SBEvent lookup result
     * @throws java.sql.SQLException
     */
    private static SBEvent lookup(SBdb sbdb, String prefixString, DictionaryEvent parameters,
            int specID, Boolean generate, boolean asymmetricTypes)
            throws java.sql.SQLException {
        // sanity checks
        String name = (parameters == null) ? null : parameters.getName();
        // At least a name or a positive specID is required, so the WHERE clause is never empty.
        // Null parameters give no name, so a positive specID is then required.
        if ((name == null || name.isEmpty()) && specID <= 0) {
            throw new IllegalArgumentException("Attempt to lookup event with no name or specID");
        }

        // restricted lookup
        String sql = SELECT + " FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ";
        // A name and specID 5 give a clause of the form lcase(name)=lcase(...) AND spec_id=5; with
        // only one of them, only that condition is written.
        if (name != null && !name.isEmpty()) {
            sql += "lcase(name)=lcase(" + SB.DBString(name.trim()) + ")";
            if (specID > 0) {
                sql += " AND ";
            }
        }
        if (specID > 0) {
            sql += " spec_id=" + specID;
        }
        // The leading AND is valid because the check above guarantees a preceding name or spec_id
        // condition.
        if (generate != null) {
            sql += " AND generate=" + sbdb.DBBoolean(generate);
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Rows are tested in database order; a row that fails the prefix or equivalence test
            // is skipped, and the first accepted row is returned.
            while (rs.next()) {
                int ID = rs.getInt("ev_id");
                Builder builder = getBuilderFromResultSet(sbdb, rs, null);
                boolean prefixMatches = false;
                // With a prefix string, a row matches when any permitted type has a well or scheme
                // prefix equal to it, ignoring case; the parameters are then used only for the
                // name. Without a prefix string, the whole dictionary entry must be functionally
                // equivalent, unless no parameters are given.
                if (prefixString != null) {
                    outer:
                    for (EventType evType : EventType.values()) {
                        if (builder.dictEvent.isPermitted(evType)) {
                            for (EventContext context : EventContext.values()) {
                                Optional<String> prefix = builder.dictEvent.getPrefix(evType, context, false);
                                if (prefix.isPresent() && prefix.get().equalsIgnoreCase(prefixString)) {
                                    prefixMatches = true;
                                    break outer;
                                }
                            }
                        }
                    }
                } else {
                    // Null parameters match any row, which can only happen when a positive specID
                    // selected the rows.
                    if (parameters == null || builder.dictEvent.isFunctionallyEquivalentTo(parameters, asymmetricTypes)) {
                        prefixMatches = true;
                    }
                }
                if (prefixMatches) {
                    SBEvent event = builder.build(ID, sbdb);
                    event.status = STORED;  // just lifted from db
                    return event;
                }
            }
        }
        // no match found in database
        return null;
    }

    /**
     * Test whether this SBEvent can be set to generate
     *
     * @param taxon Taxon to be matched
     * @throws GenerateUniqueException
     * @throws SQLException
     */
    void checkGenerateUnique(Taxon taxon)
            throws GenerateUniqueException, java.sql.SQLException {
        // Without a taxon there is no species to clash on, so the check passes.
        if (taxon == null) {
            return;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        // This event's own ID is excluded, so an event that already generates does not clash with
        // itself.
        String sql = "SELECT name FROM " + sbdb.DBTableName("EVENTDIC")
                + " WHERE ev_id <> " + dictEvent.getEvID()
                + " AND spec_id=" + taxon.getSpecID()
                + " AND generate=" + sbdb.DBBoolean(true);
        String existingName = null;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Only the first clashing event is named in the exception.
            if (rs.next()) {
                existingName = rs.getString("name").trim();
            }
        } finally {
            stmt.close();
        }
        if (existingName != null) {
            throw new GenerateUniqueException("Cannot set 'generate' attribute, currently set for event: "
                    + existingName);
        }
    }

    // clear up when deleting event
    void delete() throws java.sql.SQLException, SBPermissionException {
        // Rows referring to the event in CHTLN_EV, EVLOAD, EVENTS and CMPSTDEV are deleted before
        // the EVENTDIC record itself, all on one Statement without an explicit transaction.
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_EV")
                    + " WHERE ev_id=" + getEvID();
            stmt.executeUpdate(sbdb.modQuery(sql));

            sql = "DELETE FROM " + sbdb.DBTableName("EVLOAD")
                    + " WHERE ev_id=" + getEvID();
            stmt.executeUpdate(sbdb.modQuery(sql));

            sql = "DELETE FROM " + sbdb.DBTableName("EVENTS")
                    + " WHERE ev_id=" + getEvID();
            stmt.executeUpdate(sbdb.modQuery(sql));

            sql = "DELETE FROM " + sbdb.DBTableName("CMPSTDEV")
                    + " WHERE ev_id=" + getEvID();
            stmt.executeUpdate(sbdb.modQuery(sql));

            sql = "DELETE FROM " + sbdb.DBTableName("EVENTDIC")
                    + " WHERE ev_id=" + getEvID();
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // The object is flagged changed after removal so observers, once notified, can drop it.
        setChanged();
    }

    @Override
    public int compareTo(Object rhsObj) {
        // Events sort by a key of well prefix, a space, then the taxon's text or, with no taxon,
        // the name; well prefix "X" with taxon text "Abc" gives "X Abc". The cast throws
        // ClassCastException for any other type.
        SBEvent rhs = (SBEvent) rhsObj;
        String s1 = getPrefix(EventContext.WELL) + " ";
        String s2 = rhs.getPrefix(EventContext.WELL) + " ";
        if (taxon != null) {
            s1 += taxon.toString(false, false);
        } else {
            s1 += getName();
        }
        if (rhs.taxon != null) {
            s2 += rhs.taxon.toString(false, false);
        } else {
            s2 += rhs.getName();
        }
        return s1.compareTo(s2);
    }

    public boolean isEquivalentTo(DictionaryEvent parameters) {
        // Delegates the full comparison of dictionary fields to DictionaryEvent.
        return dictEvent.isFunctionallyEquivalentTo(parameters);
    }

    /*
       Getters/setters
     */
    public int getEvID() {
        return dictEvent.getEvID();
    }

    public Audit getAudit() {
        // Returns a new Audit built from the current one rather than the held instance.
        return new Audit(audit);
    }

    public int getSpecID() {
        // Zero stands for no species, the same value lookup treats as no species filter.
        if (taxon != null) {
            return taxon.getSpecID();
        } else {
            return 0;
        }
    }

    public String getName() {
        return dictEvent.getName();
    }

    public String getDictionaryName() {
        // Returns an empty string when the name is just the taxon's text, so only a name that
        // differs from the species is shown.
        if (taxon != null && taxon.toString().equals(dictEvent.getName())) {
            return "";
        } else {
            return dictEvent.getName();
        }
    }

    public boolean isGenerate() {
        return dictEvent.isGenerate();
    }

    public int getCreator() {
        return audit.creator;
    }

    public String getEvDesc() {
        return dictEvent.getDescription().orElse(null);
    }

    public String getAbr() {
        return dictEvent.getAbr().orElse(null);
    }

    public Taxon getTaxon() {
        return taxon;  // may be null
    }

    public String getCatMnem() {
        // No taxon means no category mnemonic, and null is returned.
        if (taxon == null) {
            return null;
        } else {
            return taxon.getCatMnem();
        }
    }

    public void setUpType(EventType type, boolean permitted, String wellPrefix,
            String schemePrefix) throws SBException {
        // Types may only be changed in memory on an unconnected model; connected events change
        // through update.
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to update event type on database object");
        }
        dictEvent.setUpType(type, permitted, wellPrefix, schemePrefix);
    }

    public int getNoccs(boolean refresh) throws java.sql.SQLException {
        return getNoccs(refresh, null);
    }

    public int getNoccs(boolean refresh, EventType type) throws java.sql.SQLException {
        // The first call, or any call with refresh true, counts EVENTS rows for this event and
        // caches the result; an optional type narrows the count to rows with that type's
        // character.
        if (nOccs < 0 || refresh) {
            nOccs = 0;
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "SELECT count(samp_id) AS nOccs FROM " + sbdb.DBTableName("EVENTS")
                    + " WHERE ev_id=" + getEvID();
            if (type != null) {
                sql += " AND ev_type='" + type.getChar() + "'";
            }
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    nOccs = rs.getInt("nOccs");
                }
            } finally {
                stmt.close();
            }
        }
        return nOccs;
    }

    public int getNcmpStdOccs() throws java.sql.SQLException {
        return getNcmpStdOccs(null);
    }

    public int getNcmpStdOccs(EventType type) throws java.sql.SQLException {
        // Counts composite standard rows for this event, optionally only one type; this value is
        // not cached.
        int n = 0;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(std_id) AS nOccs FROM " + sbdb.DBTableName("CMPSTDEV")
                + " WHERE ev_id=" + getEvID();
        if (type != null) {
            sql += " AND ev_type='" + type.getChar() + "'";
        }
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                n = rs.getInt("nOccs");
            }
        } finally {
            stmt.close();
        }
        return n;
    }

    public int getNcorrOccs() throws java.sql.SQLException {
        // Counts chart-line rows that refer to this event.
        int n = 0;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM " + sbdb.DBTableName("CHTLN_EV")
                + " WHERE ev_id=" + getEvID();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                n = rs.getInt("nOccs");
            }
        } finally {
            stmt.close();
        }
        return n;
    }

    public List<WellOccQueryResult> getWellOccs()
            throws java.sql.SQLException, SBException {
        return getWellOccs(-1, -1);
    }

    public List<WellOccQueryResult> getWellOccs(int filterInterpID, int wellListID)
            throws java.sql.SQLException, SBException {
        // A negative filterInterpID turns off the interpretation filter, and a wellListID of zero
        // or less turns off the well list join; getWellOccs() passes -1 for both.
        List<WellOccQueryResult> results = new LinkedList<>();
        String sql = "SELECT e.well_id,e.interp_id,i.descrip,e.samp_id,e.ev_type,w.well_name,w.units,w.type FROM ";
        sql += sbdb.DBTableName("EVENTS") + " e,"
                + sbdb.DBTableName("INTERP") + " i,"
                + sbdb.DBTableName("WELLS") + " w ";
        if (wellListID > 0) {
            sql += "," + sbdb.DBTableName("WELLIST_MBR") + " wl";
        }
        sql += " WHERE e.ev_id=" + getEvID() + " AND e.interp_id=i.interp_id"
                + " AND e.well_id=w.well_id ";
        if (filterInterpID >= 0) {
            sql += " AND i.interp_id=" + filterInterpID;
        }
        if (wellListID > 0) {
            sql += " AND w.well_id=wl.well_id AND wl.wellist_id=" + wellListID;
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int interpID = rs.getInt("interp_id");
                String interpName = rs.getString("descrip");
                int sampID = rs.getInt("samp_id");
                char eventOccType = SB.getDBChar(rs, "ev_type");
                String wellName = rs.getString("well_name");
                char units = SB.getDBChar(rs, "units");
                char sectionType = SB.getDBChar(rs, "type");
                // Each row loads its Sample using the well's section type, so the cost grows with
                // the number of occurrences.
                Sample sample = Sample.load(sbdb, wellID, sampID, SectionType.getSectionType(sectionType), null);
                // The well's units are applied to the sample for display.
                sample.displayUnits = units;

                WellOccQueryResult result = new WellOccQueryResult(wellID, interpID, eventOccType, wellName, interpName, sample);
                results.add(result);
            }
        }
        // Sorted by WellOccQueryResult's natural order, not in query order.
        Collections.sort(results);
        return results;
    }

    // returns the mean, median, and number of LOC ages used for the occurrences of the given type
    public static double[] getAgeStats(SBdb db, EventType eventType, List<WellOccQueryResult> occs) throws java.sql.SQLException, SBException {
        // Only occurrences of the requested type count; for each, the well's interpretations are
        // loaded and the LOC age at the sample depth is read. A getWell failure is printed and
        // that occurrence skipped, and ages of zero or less are dropped.
        ArrayList<Double> ages = null;
        for (WellOccQueryResult r : occs) {
            if (r.type != eventType) {
                continue;
            }

            if (ages == null) {
                ages = new ArrayList<>();
            }
            WellInterp wellInterp = null;
            try {
                db.getWell(r.wellID).loadInterps();
                wellInterp = db.getWell(r.wellID).getInterp(r.interpID);
            } catch (SBException ex) {
                System.out.println("Exception from getAgeStats.getWell:" + ex.getMessage());
            }
            if (wellInterp != null) {
                wellInterp.loadLOC(r.wellID);
                if (wellInterp.getLOC() != null) {
                    double age = wellInterp.getLOC().getAge(r.sample.getDepth(), false);
                    if (age > 0) {
                        ages.add(Double.valueOf(age));
                    }
                }
            }
        }

        // Slot 0 holds the mean, slot 1 the median and slot 2 the number of ages used.
        double[] stats = new double[3];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // Fewer than two usable ages gives all zeros, so a single age returns {0, 0, 0} rather
        // than that age.
        if (ages == null || ages.size() < 2) {
            return stats;
        }

        double total = 0;
        for (Double d : ages) {
            total += d;
            stats[2]++;
        }

        // Ages 10, 20 and 40 give a mean of 70 / 3, about 23.33, with slot 2 counted to 3.
        double mean = total / ages.size();

        Collections.sort(ages);
        double median;
        // After sorting, ages 10, 20 and 40 give median 20; four ages 10, 20, 30 and 40 average
        // indexes 2 and 1, giving (30 + 20) / 2 = 25.
        if (ages.size() % 2 == 0) {
            // average the two middle elements
            median = (ages.get(ages.size() / 2) + ages.get((ages.size() / 2) - 1)) / 2;
        } else {
            // take the middle element
            median = ages.get((int) Math.floor(ages.size() / 2));
        }
        stats[0] = mean;
        stats[1] = median;

        return stats;
    }

    public List<CmpstdEventQueryResult> getCmpstdOccs() throws java.sql.SQLException {
        // Joins each composite standard occurrence to its standard's name; results keep query
        // order.
        List<CmpstdEventQueryResult> results = new LinkedList<>();
        String sql = "SELECT c.std_id, c.ev_type, c.csu, s.name FROM ";
        sql += sbdb.DBTableName("CMPSTDEV") + " c,"
                + sbdb.DBTableName("CMPSTD") + " s";
        sql += " WHERE ev_id=" + getEvID() + " AND c.std_id=s.std_id";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int stdID = rs.getInt("std_id");
                // The stored ev_type text is turned back into an EventType.
                EventType evType = EventType.getType(rs.getString("ev_type"));
                double csu = rs.getDouble("csu");
                String csname = rs.getString("name");

                CmpstdEventQueryResult result = new CmpstdEventQueryResult(stdID, evType, csu, csname);
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public SBEvent getLink() {
        return link;
    }

    public void setLink(SBEvent link) {
        this.link = link;
    }

    // match an SBEvent to another database object
    public void findLink(SBdb db)
            throws java.sql.SQLException {
        findLink(db, false);
    }

    public void findLink(SBdb db, boolean asymmetricTypes)
            throws java.sql.SQLException {
        // sanity checks
        if (sbdb.isConnected()) {
            // Linking runs from an unconnected event to a connected target database; the assertion
            // only fires with assertions enabled.
            throw new IllegalStateException("Attempt to match database SBEvent");
        }
        assert sbdb != db;

        DictionaryEvent query = DictionaryEvent.copyOf(dictEvent);
        // A whole-entry match is tried first on a copy of the dictionary data, with
        // asymmetricTypes passed to the type comparison.
        link = db.getSBEvent(query, asymmetricTypes);

        // if unable to match whole event, fall back to matching by name
        if (link == null && asymmetricTypes) {
            link = db.getSBEvent(query.getName());
        }
        if (link != null) {
            status = STORED;
        } // NB: no else, link just isn't set.
    }

    public void findLink(SBdb db, int evID)
            throws java.sql.SQLException {
        // sanity checks
        if (sbdb.isConnected()) {
            // Same direction as findLink(SBdb, boolean), but the target is chosen directly by its
            // ID.
            throw new IllegalStateException("Attempt to match database SBEvent");
        }
        assert sbdb != db;

        link = db.getSBEvent(evID);
        if (link != null) {
            status = STORED;
        } // NB: no else, link just isn't set.
    }

    // edit event from builder values
    void update(Builder builder)
            throws java.sql.SQLException, GenerateUniqueException,
            SBPermissionException {
        // Replaces every field from the builder. On a connected database the builder is validated
        // and the row rewritten first; in every case the in-memory fields are then replaced.
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // The audit comes from the builder, not from this event, and is adopted only after the
        // database step.
        Audit temp = new Audit(builder.audit);
        GenerateUniqueException ex = null;

        if (sbdb.isConnected()) {
            // validate
            builder.validate(getEvID(), sbdb);  // throws IllegalArgumentException in 'can't happen' event
            // Uniqueness is checked only when generate is being switched on; events that already
            // generate are not checked again.
            if (builder.isGenerate() && !isGenerate()) {
                try {
                    checkGenerateUnique(builder.taxon);
                } catch (GenerateUniqueException e) {
                    // A clash does not stop the update: generate is forced off, the rest is saved,
                    // and the exception is rethrown at the end.
                    builder.isGenerate(false);
                    ex = e;
                }
            }

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC")
                        + " SET spec_id=" + ((builder.getTaxon() == null) ? "NULL" : builder.getTaxon().getSpecID())
                        + ",name=" + SB.DBString(builder.getName())
                        + ",disc_id=" + ((builder.dictEvent.getDiscipline() == null) ? "null" : SB.DBString("" + builder.dictEvent.getDiscipline().getChar()))
                        + ",abr=" + SB.DBString(builder.getAbr())
                        + ",generate=" + sbdb.DBBoolean(builder.isGenerate())
                        + ",ev_extent=" + SB.DBChar(builder.evExtent)
                        + ",ev_desc=" + SB.DBString(builder.getDesc());
                // update types etc
                for (EventType evType : EventType.values()) {
                    sql += "," + getDbFieldName(FieldType.HAS, evType) + "=" + sbdb.DBBoolean(builder.dictEvent.isPermitted(evType));
                    sql += "," + getDbFieldName(FieldType.PFX_WELL, evType) + "=" + builder.dictEvent.getPrefix(evType, EventContext.WELL, false).map(PREFIX_MAPPER).orElse("NULL");
                    sql += "," + getDbFieldName(FieldType.PFX_SCHEME, evType) + "=" + builder.dictEvent.getPrefix(evType, EventContext.SCHEME, false).map(PREFIX_MAPPER).orElse("NULL");
                }
                sql += "," + temp.sqlUpdate(sbdb, stmt, false);
                sql += " WHERE ev_id=" + getEvID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        // The in-memory fields follow the builder even when no database write was made.
        taxon = builder.taxon;
        evExtent = builder.evExtent;
        dictEvent.copyFrom(builder.dictEvent);
        audit = temp;
        status = STORED;
        // throw ex if was one
        if (ex != null) {
            throw ex;
        }
    }

    public void setGenerate(boolean newGenerate) throws
            GenerateUniqueException, java.sql.SQLException {
        // Setting the current value is a no-op; only switching generate on checks species
        // uniqueness.
        if (dictEvent.isGenerate() == newGenerate) {
            return;
        }
        if (newGenerate) {
            checkGenerateUnique(taxon);
        }
        // update
        Statement stmt = sbdb.getDatabase().createStatement();
        // The current audit's update clause is included in the same UPDATE.
        String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET generate=" + sbdb.DBBoolean(newGenerate)
                + "," + audit.sqlUpdate(sbdb, stmt, false);
        sql += " WHERE ev_id=" + getEvID();
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
        // update in memory
        dictEvent.setGenerate(newGenerate);
    }

    /**
     * Search all SBEvents in database for the matching SBEvents by name.
     *
     * @param sbdb SBdb database connection
     * @param name String containing name or wildcard
     * @return List containing all candidate SBEvents for search.
     * @throws SQLException
     * @throws SBException
     */
    public static List<SBEvent> search(SBdb sbdb, String name)
            throws java.sql.SQLException, SBException {
        // Names are upper-cased as in getSBEventSQL, keeping the micro sign unchanged.
        name = name.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC")
                + " WHERE ";
        // A '%' switches to a LIKE match; otherwise the upper-cased names must be equal.
        if (name.indexOf('%') >= 0) {
            // escape '[' so it isn't treated as a bracketed wildcard
            name = name.replace("[", "[[]");
            sql += "ucase(name) like " + SB.DBString(name);
        } else {
            sql += "ucase(name)=" + SB.DBString(name);
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List<SBEvent> resultList = new LinkedList<>();
            while (rs.next()) {
                // Each ID is resolved through the database object rather than built from this row.
                SBEvent event = sbdb.getSBEvent(rs.getInt("ev_id"));
                resultList.add(event);
            }
            return resultList;
        }
    }

    /**
     * Search all SBEvents in database for all SBEvents associated with one of
     * the specified taxon, by T_SPECIES spec_id.
     *
     * @param sbdb SBdb database connection
     * @param specIDs Array of T_SPECIES spec_id values
     * @return List containing all candidate SBEvents for search.
     * @throws SQLException
     * @throws SBException
     */
    public static List<SBEvent> search(SBdb sbdb, int[] specIDs)
            throws java.sql.SQLException, SBException {
        // IDs are joined with OR, so {3, 7} gives spec_id=3 OR spec_id=7.
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC")
                + " WHERE spec_id=";
        for (int i = 0; i < specIDs.length; i++) {
            if (i > 0) {
                sql += " OR spec_id=";
            }
            sql += specIDs[i];
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            List<SBEvent> resultList = new LinkedList<>();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                SBEvent event = sbdb.getSBEvent(rs.getInt("ev_id"));
                resultList.add(event);
            }
            return resultList;
        }
    }

    void setAnalyst(Userdef analyst)
            throws java.sql.SQLException, SBException {
        // sanity check
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for dictionary event: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    void setAbr(String abr)
            throws java.sql.SQLException, SBException {
        // sanity check
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set abr on connected database for dictionary event: " + this);
        }
        // An existing abbreviation is kept; abr only fills an empty one.
        if (dictEvent.getAbr().isEmpty()) {
            dictEvent.setAbr(abr);
        }
    }

    void setEvDesc(String desc)
            throws java.sql.SQLException, SBException {
        // sanity check
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set description on connected database for dictionary event: " + this);
        }
        // The text is replaced, not appended, when it is not already contained: with "abc def",
        // "def" leaves it unchanged while "xyz" replaces it with "xyz".
        if (dictEvent.getDescription().isEmpty() || !dictEvent.getDescription().get().contains(desc)) {
            dictEvent.setDescription(desc);
        }
    }

    /**
     * Constructor to create new SBEvent using Builder pattern.
     *
     * @param b Builder object from which the SBEvent is created.
     * @param evID ID to be assigned to SBEvent
     * @param sbdb SBdb database connection
     */
    private SBEvent(Builder b, int evID, SBdb sbdb) {
        // The builder's dictionary data are copied onto a DictionaryEvent created for evID, and
        // its taxon, extent and audit are taken over directly.
        this.sbdb = sbdb;
        dictEvent = new DictionaryEvent(evID);
        dictEvent.copyFrom(b.dictEvent);
        evExtent = b.evExtent;
        taxon = b.taxon;
        audit = b.audit;
        // not changed just by building
        status = NOTSTORED;
    }

    /**
     * Static method to merge out-of-dictionary event records with their
     * in-dictionary counterparts if they have a match. Matched duplicate
     * records have their well and composite standard event records updated to
     * point to matching record then delete the duplicate event record.
     *
     * @param db SBdb database connection
     * @return number of duplicate event records deleted
     * @throws SQLException
     * @throws IOException
     */
    public static int autoMerge(SBdb db)
            throws java.sql.SQLException, IOException {
        // Counts the duplicate EVENTDIC records deleted; any record skipped for lack of a target
        // or after a failed update is logged but not counted.
        int nEvents = 0;

        String fileName = "StrataBugs Event Merge Log.txt";
        // The log is created in the working directory, and FileWriter without append overwrites
        // the previous run's log.
        File file = new File(fileName);
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            // initialize the file
            System.out.println("Opened output file: " + file.getPath());
            out.write("\nStrataBugs event merge log: " + new java.util.Date() + "\n");

            Statement stmt = db.getDatabase().createStatement();
            // A second Statement is needed because running another query on stmt would close the
            // outer ResultSet being iterated.
            Statement stmt2 = db.getDatabase().createStatement();

            // Candidates are events with that exact description that do not generate.
            String sql = "SELECT ev_id, spec_id, name FROM " + db.DBTableName("EVENTDIC")
                    + " WHERE ev_desc='Generated from well data' AND generate=" + db.DBBoolean(false);
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int evID = rs.getInt("ev_id");
                int specID = rs.getInt("spec_id");
                String name = rs.getString("name");

                out.write("\nProcessing event: " + evID + " : " + name);

                // now check for event occurrences
                sql = "SELECT count(*) AS nEvents FROM " + db.DBTableName("EVENTS") + " WHERE ev_id=" + evID;
                ResultSet rs2 = stmt2.executeQuery(sql);
                int nWellEvents = 0;
                if (rs2.next()) {
                    nWellEvents = rs2.getInt("nEvents");
                }
                rs2.close();
                sql = "SELECT count(*) AS nEvents FROM " + db.DBTableName("CMPSTDEV") + " WHERE ev_id=" + evID;
                rs2 = stmt2.executeQuery(sql);
                int nCmpStdEv = 0;
                if (rs2.next()) {
                    nCmpStdEv = rs2.getInt("nEvents");
                }
                rs2.close();
                out.write("\nEvent occurs: " + nWellEvents + " in wells and " + nCmpStdEv + " in Composite Standards");

                // if it has well events or composite standard events,
                // we need to move the events across to the official event before deleting it
                if ((nWellEvents + nCmpStdEv) > 0) {
                    // try to find an 'official' event to reassign
                    sql = "SELECT ev_id FROM " + db.DBTableName("EVENTDIC")
                            + " WHERE name=" + SB.DBString(name)
                            + " AND spec_id=" + specID + " AND generate=" + db.DBBoolean(true);
                    rs2 = stmt2.executeQuery(sql);
                    int targetID = 0;
                    if (rs2.next()) {
                        targetID = rs2.getInt("ev_id");
                    }
                    rs2.close();
                    // Without a target, the duplicate and its references are left in place.
                    if (targetID == 0) {
                        out.write("\nNo target event found ******");
                        continue;
                    } else {
                        out.write("\nTarget event found is: " + targetID);
                    }

                    if (nWellEvents > 0) {
                        sql = "UPDATE " + db.DBTableName("EVENTS") + " SET ev_id=" + targetID + " WHERE ev_id=" + evID;
                        try {
                            int nRows = stmt2.executeUpdate(sql);
                            out.write("\nNumber of well events updated " + nRows);
                        } catch (SQLException sqlex) {
                            out.write("\nCan't update well events due to: " + sqlex.toString());
                            continue;
                        }
                    }
                    if (nCmpStdEv > 0) {
                        sql = "UPDATE " + db.DBTableName("CMPSTDEV") + " SET ev_id=" + targetID + " WHERE ev_id=" + evID;
                        try {
                            int nRows = stmt2.executeUpdate(sql);
                            out.write("\nNumber of composite standard events updated " + nRows);
                        } catch (SQLException sqlex) {
                            out.write("\nCan't update composite standard events due to: " + sqlex.toString());
                            continue;
                        }
                    }
                }

                // delete the duplicate event record
                sql = "DELETE FROM " + db.DBTableName("EVENTDIC") + " WHERE ev_id=" + evID;
                int nRows = stmt2.executeUpdate(sql);
                if (nRows > 0) {
                    out.write("\n..Deleted.");
                    nEvents++;
                }
            }

        }
        return nEvents;
    }

    void storeMatch(SBdb sbdb, String sourceID)
            throws SQLException {
        // sanity checks
        assert !this.sbdb.isConnected() && sbdb.isConnected();

        // make the link to the source
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Removes any existing load mapping for this name from the source, first by
            // upper-cased text and, when nothing matched, by exact text.
            String sql = "DELETE FROM " + sbdb.DBTableName("EVLOAD") + " WHERE source_id=" + SB.DBString(sourceID)
                    + " AND ucase(txt)=" + SB.DBString(getName().toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
            int nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            // case match not found
            if (nRows == 0) {
                sql = "DELETE FROM " + sbdb.DBTableName("EVLOAD") + " WHERE source_id=" + SB.DBString(sourceID)
                        + " AND txt=" + SB.DBString(getName());
                nRows = stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // A new mapping is recorded only when a linked event exists under a different name; a
            // same-name link needs none.
            if (link == null || getName().equals(link.getName())) {
                return;
            }
            // just id, txt in this one
            sql = "INSERT INTO " + sbdb.DBTableName("EVLOAD") + " (source_id,ev_id,txt) VALUES("
                    + SB.DBString(sourceID) + ","
                    + link.getEvID() + ","
                    + SB.DBString(getName()) + ")";
            nRows = stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * Supplies the column prefix and XML element prefix for each of the three per-type fields.
     */
    static enum FieldType {
        HAS("has_", "Has"),
        PFX_WELL("pfx_well_", "PfxWell"),
        PFX_SCHEME("pfx_scheme_", "PfxScheme");

        final String fieldName;
        final String xmlName;

        FieldType(final String fieldName, final String xmlName) {
            this.fieldName = fieldName;
            this.xmlName = xmlName;
        }

    }

    /**
     * Builds the column name from the prefix and the type, so (PFX_WELL, TOP) gives
     * "pfx_well_top"; any type other than TOP, BASE or SINGLE gives null.
     */
    static String getDbFieldName(FieldType f, EventType e) {
        final String fieldName = f.fieldName;
        switch (e) {
            case TOP:
                return fieldName + "top";
            case BASE:
                return fieldName + "base";
            case SINGLE:
                return fieldName + "single";
            default:
                return null;
        }
    }

    /**
     * Same pattern for XML element names: (PFX_WELL, TOP) gives "PfxWellTop".
     */
    static String getXmlName(FieldType f, EventType e) {
        final String fieldName = f.xmlName;
        switch (e) {
            case TOP:
                return fieldName + "Top";
            case BASE:
                return fieldName + "Base";
            case SINGLE:
                return fieldName + "Single";
            default:
                return null;
        }
    }

    /**
     * Collects event values before an ID exists; build assigns the ID and validates, and store
     * also takes a new ID and inserts the row.
     */
    public static class Builder {

        /**
         * Defaults to a new Audit; audit(null) keeps this default.
         */
        Audit audit = new Audit();
        private String evDesc = "";
        private char evExtent;
        private Taxon taxon = null;
        private Discipline disc = null;
        /**
         * Created with ID 0 because the real ID is only given to the SBEvent at build time.
         */
        private final DictionaryEvent dictEvent = new DictionaryEvent(0);    // evid set later

        /**
         * Copies the dictionary data and extent only, so the taxon stays null and the audit stays
         * a new Audit unless set afterwards.
         */
        public static Builder copyOf(SBEvent event) {
            Builder builder = new Builder();
            builder.dictEvent.copyFrom(event.dictEvent);
            builder.evExtent(event.evExtent);
            return builder;
        }

        void validate(int evID, SBdb sbdb) {
            // Checks run in order and stop at the first failure: positive ID, a database object, a
            // non-empty name, and at least one permitted type.
            if (evID < 1) {
                throw new IllegalArgumentException("Attempt to build SBEvent with illegal eventID: " + evID);
            }
            if (sbdb == null) {
                throw new IllegalArgumentException("Attempt to build SBEvent with null data model");
            }
            // name present
            if (dictEvent.getName().isEmpty()) {
                throw new IllegalStateException("Attempt to build SBEvent with no name");
            }
            boolean hasAnyType = Stream.of(EventType.values()).anyMatch(evType -> dictEvent.isPermitted(evType));
            if (!hasAnyType) {
                throw new IllegalStateException("At least one type must be permitted");
            }
            // Also normalises the data: an abbreviation equal to the name is cleared so it is not
            // stored.
            if (Objects.equals(dictEvent.getName(), dictEvent.getAbr().orElse(null))) {
                // abbreviation not needed
                dictEvent.setAbr(null);
            }
            // taxon might be null
            if (taxon == null) {
            }
        }

        SBEvent build(int evID, SBdb sbdb) {
            // Every build passes validate, so an SBEvent always holds a positive ID, a name and at
            // least one permitted type.
            validate(evID, sbdb);
            return new SBEvent(this, evID, sbdb);
        }

        SBEvent store(final SBdb sbdb)
                throws SQLException, SBPermissionException {
            // The next free EVENTDIC ID is taken before validation, so a failed build or insert
            // still consumes that ID.
            int specID = sbdb.nextControl("EVENTDIC", "ev_id");
            SBEvent event = build(specID, sbdb);
            event.storeDB();
            return event;
        }

        public Builder isGenerate(boolean isGenerate) {
            dictEvent.setGenerate(isGenerate);
            return this;
        }

        public Builder disc(Discipline disc) {
            dictEvent.setDisc(disc);
            return this;
        }

        public Builder name(String name) {
            // A null name becomes empty, which validate then rejects.
            if (name == null) {
                name = "";
            }
            dictEvent.setName(name);
            return this;
        }

        public Builder desc(String desc) {
            dictEvent.setDescription(desc);
            return this;
        }

        public Builder taxon(Taxon taxon) {
            this.taxon = taxon;
            return this;
        }

        public Builder audit(Audit audit) {
            // Null is ignored so the default Audit remains.
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }

        public Builder evExtent(char extent) {
            this.evExtent = extent;
            return this;
        }

        public Builder abr(String abr) {
            // The abbreviation is trimmed; an empty one or one equal to the current name becomes
            // null, so set the name first.
            if (abr != null) {
                abr = abr.trim();
                if (abr.isEmpty() || abr.equals(dictEvent.getName())) {
                    abr = null;
                }
            }
            dictEvent.setAbr(abr);
            return this;
        }

        /**
         * Reverses PREFIX_MAPPER when reading from the database: the stored blank-prefix code
         * becomes an empty prefix, while null stays null as no prefix.
         */
        public Builder setUpType(final EventType evType, final boolean hasType, String pfxWell, String pfxScheme) {
            // the blank prefix code stands for an empty prefix
            if (BLANK_PREFIX_CODE.equals(pfxWell)) {
                pfxWell = "";
            }
            if (BLANK_PREFIX_CODE.equals(pfxScheme)) {
                pfxScheme = "";
            }
            dictEvent.setUpType(evType, hasType, pfxWell, pfxScheme);
            return this;

        }

        /**
         * For each type, a missing Has element leaves the type not permitted with no prefixes, and
         * prefix elements are read only when Has is present; their normalized text is passed on
         * unchanged.
         */
        public Builder parsePfx(final Element xml) {
            for (EventType evType : EventType.values()) {
                String strg = xml.getChildTextNormalize(getXmlName(FieldType.HAS, evType));
                boolean hasType = false;
                String wpfx = null;
                String spfx = null;
                if (strg != null) {
                    hasType = Boolean.parseBoolean(strg);
                    strg = xml.getChildTextNormalize(getXmlName(FieldType.PFX_WELL, evType));
                    if (strg != null) {
                        wpfx = strg;
                    }
                    strg = xml.getChildTextNormalize(getXmlName(FieldType.PFX_SCHEME, evType));
                    if (strg != null) {
                        spfx = strg;
                    }
                }
                dictEvent.setUpType(evType, hasType, wpfx, spfx);
            }
            return this;
        }

        public String getName() {
            return dictEvent.getName();
        }

        public DictionaryEvent getDictionaryEvent() {
            return dictEvent;
        }

        public Taxon getTaxon() {
            return taxon;
        }

        boolean isGenerate() {
            return dictEvent.isGenerate();
        }

        String getDesc() {
            return dictEvent.getDescription().orElse(null);
        }

        char getExtent() {
            return evExtent;
        }

        String getAbr() {
            return dictEvent.getAbr().orElse(null);
        }
    }

    /**
     * Stored in place of an empty prefix, since an empty prefix must stay distinct from a NULL
     * one.
     */
    static final String BLANK_PREFIX_CODE = "_";
    /**
     * Turns a present prefix into its SQL value, replacing an empty prefix with BLANK_PREFIX_CODE
     * first; callers map an absent prefix to NULL themselves.
     */
    private static final Function<String, String> PREFIX_MAPPER = prefix -> {
        if (prefix.isEmpty()) {
            prefix = BLANK_PREFIX_CODE;
        }
        return SB.DBString(prefix);
    };
}
