/*
 * Represents one analysis header row of the ANALY_HDR table for a well: analyst user ID,
 * discipline, suite number, dates, depths, comments, environment and abundance scheme IDs, an
 * optional colour and audit data. Headers are built from database rows (loadAll, the ID
 * constructor), from user input (which inserts a row through store), from XML, or as copies placed
 * into an unconnected workspace by copyToWorkspace. refresh keeps an in-memory list in step with
 * the table by comparing update timestamps. Setters that would change identity or schemes refuse
 * to run when the data model is connected. updateStatus matches headers across two lists by sort
 * entry and compares scheme links.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model2_1.api.Discipline;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBPrivilegeException;
import util.SortEntry;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Sort entries have the form discipline/analyst abbreviation/suite number; these drive
 * isFuncEquivalent and the status matching in updateStatus.
 */
public class AnalystHeader implements SortEntry, SbugsStatus {

    /**
     * Whether this model is connected decides whether the constructors insert a row, and whether
     * setAbnScheme, setEnvScheme, setAnalyNo and setAnalyst are allowed.
     */
    private final SBdb sbdb;      // database for this data
    private final int analyID;              // identifier for the register
    /**
     * Must be positive once construction finishes; checkFields rejects zero or negative values.
     */
    private int analyst;                  // analyst's user ID
    private Discipline discID;        // discipline
    /**
     * Must be positive once construction finishes, as checkFields enforces.
     */
    private int analyNumber;                // suite number
    private Date from;                      // start date for the analysis
    private Date to;                        // finish date for the analysis
    private String comments;                // comments about the analysis
    /**
     * May be null; getDepths and the XML writer treat null differently (0 versus omitted).
     */
    private Double depthFrom;
    private Double depthTo;
    /**
     * Zero means no scheme and is written as SQL NULL; updateStatus sets it to -1 when the ID is
     * not found in this model.
     */
    private int envSchID = 0;               // environment scheme for this analysis
    private int abnSchID = 0;               // current abundance scheme for this analysis
    private Color colour = null;            // header colour; analyst's colour if null
    /**
     * Replaced only after an SQL write succeeds: writers work on a copy and assign it back at the
     * end.
     */
    private Audit audit = new Audit();      // audit details
    /**
     * Set only by copyToWorkspace, pointing a workspace copy at the header it came from.
     */
    private AnalystHeader link = null;      // link to database version

    public int getAnalyNumber() {
        return analyNumber;
    }

    public int getAnalyID() {
        return analyID;
    }

    /**
     * Returns the analyst's abbreviation, or an empty string when the ID is unset or has no user
     * in this model.
     */
    public String getAnalyst() throws SQLException
    {
        if (analyst > 0) {
            Userdef user = sbdb.getUser(analyst);
            if (user != null) {
                return user.getAbr();
            }
        }
        return "";
    }

    @Override
    public String toString() {
        // Starts from the default Object string so a header with an unknown analyst still prints;
        // a lookup failure appends the exception message instead of throwing.
        String strg = super.toString();
        if (analyst > 0) {
            try {
                Userdef user = sbdb.getUser(analyst);
                if (user != null) {
                    strg = user.getAbr() + "/" + analyNumber;
                }
            }
            catch (Exception ex) {
                strg += ex.getMessage();
            }
        }
        return strg;
    }

    /**
     * version18 getAnalyst: analysts include suite number if > 1
     * @return
     * @throws SQLException
     * @throws SBException
     */
    public String getAnalystv18()  throws SQLException, SBException {
        if (analyst > 0) {
            Userdef user = sbdb.getUser(analyst);
            if (user != null) {
                // With abbreviation "AB", suite 1 gives "AB" and suite 3 gives "AB3".
                return user.getAbr() + (analyNumber > 1 ? analyNumber : "");
            }
        }
        return "";
    }

    public int getAnalystUsrid() {
        return analyst;
    }

    public AnalystHeader getLink_2() {
        return link;
    }

    /**
     * A null colour falls back to the analyst's own colour, so the analyst must exist as a user in
     * this model.
     */
    public Color getColour() throws SQLException {
        if (colour == null) {
            return sbdb.getUser(analyst).getColour();
        } else {
            return colour;
        }
    }

    public String getDates() {
        // Both dates give "from - to"; a single date gives only that date; neither gives an empty
        // string.
        String strg = "";
        if (from != null) {
            strg = SB.df.format(from);
        }
        if (to != null) {
            if (strg.length() > 0) {
                strg += " - ";
            }
            strg += SB.df.format(to);
        }
        return strg;
    }

    public String getDepths(char units) {
        // Depths at or below 0.001 count as unset; a null depth counts as 0.
        double dFrom = depthFrom == null ? 0 : depthFrom.doubleValue();
        double dTo = depthTo == null ? 0 : depthTo.doubleValue();
        // One positive end is enough to show both: depthFrom null and depthTo 1500 gives the
        // string for 0, " - ", then the string for 1500.
        if ((dTo > 0.001) || (dFrom > 0.001)) {
            return SB.getDepthString(dFrom, units, 0) + " - " + SB.getDepthString(dTo, units, 0);
        } else {
            return "";
        }
    }

    public char getDiscID() {
        // discID is non-null for any header that passed checkFields.
        return discID.getChar();
    }

    public Discipline getDiscipline() {
        return discID;
    }

    public Date getDateFrom() {
        return from;
    }

    public Date getDateTo() {
        return to;
    }

    public Double getDepthFrom() {
        return depthFrom;
    }

    public Double getDepthTo() {
        return depthTo;
    }

    public String getComments() {
        return comments;
    }

    public int getEnvSchID() {
        return envSchID;
    }

    public int getAbnSchID() {
        return abnSchID;
    }

    /**
     * Compared by refresh against the row's updated timestamp to decide whether to reload.
     */
    Date getUpdated() {
        return audit.updated;
    }

    /**
     * Invariants every construction route checks at its end: a model, a discipline, and positive
     * analyst and suite number; analyID is checked separately where it is generated.
     */
    private void checkFields() {
        if (sbdb == null) {
            throw new IllegalStateException("Attempt to create AnalystHeader with null data model");
        } else if (discID == null) {
            throw new IllegalStateException("Attempt to create AnalystHeader with null Discipline");
        } else if (analyst <= 0) {
            throw new IllegalStateException(
                    "Attempt to create AnalystHeader with illegal analyst: " + analyst);
        } else if (analyNumber <= 0) {
            throw new IllegalStateException(
                    "Attempt to create AnalystHeader with illegal suite no.:" + analyNumber);
        }
    }

    /**
     * Used by loadAll and copyToWorkspace, which fill in the fields
     * and call checkFields afterwards
     * @param sbdb
     * @param analyID
     */
    private AnalystHeader(SBdb sbdb, int analyID) {
        // analyID is taken as given; the callers fill the other fields and run checkFields.
        this.sbdb = sbdb;
        this.analyID = analyID;
    }
    
    /**
     * Creates an AnalystHeader on workspace ws based on
     * a (presumably) database datum.
     *
     * @param ws    workspace for the new datum
     * @param dbHdr analyst header to copy
     * @return
     * @throws SQLException
     * @throws SBException
     */
    static AnalystHeader copyToWorkspace(SBdb ws, AnalystHeader dbHdr)
            throws SQLException, SBException
    {
        // Refusing a connected target keeps the copy and the helper fills below inside a
        // workspace.
        if (ws.isConnected())
            throw new IllegalArgumentException("Attepmt to copy AnalystHeader to connected workspace");

        AnalystHeader wsHdr = new AnalystHeader(ws, dbHdr.getAnalyID());
        // copy must run first so the analyst and scheme IDs read below are already set.
        wsHdr.copy(dbHdr);
        // Brings the audit users, the analyst and any referenced schemes from the source model
        // into the workspace, so later lookups such as getColour or updateStatus find them there.
        wsHdr.audit.fillWorkspace(dbHdr.sbdb, ws);
        ws.fillUser(dbHdr.sbdb, wsHdr.analyst);
        if (wsHdr.abnSchID > 0)
            ws.fillAbundanceScheme(dbHdr.sbdb, wsHdr.abnSchID);
        if (wsHdr.envSchID > 0)
            ws.fillEnvScheme(dbHdr.sbdb, wsHdr.envSchID);

        wsHdr.link = dbHdr;
        // The copy keeps the source analyID, which checkFields does not validate.
        wsHdr.checkFields();    // Should be ok at this point
        return wsHdr;
    }

    /**
     * Stores the header if sbdb is connected; otherwise the analyID is
     * maxAnaly + 1, which MUST be unique
     * @param sbdb
     * @param wellID
     * @param analyst - name
     * @param discID
     * @param analyNo - suite
     * @param maxAnaly
     */
    AnalystHeader(SBdb sbdb, int wellID, String analyst, Discipline discID, int analyNo, int maxAnaly)
            throws SQLException, SBException
    {
        this.sbdb = sbdb;
        // Ensures the analyst exists so the getUserID calls below resolve to a real ID.
        if (sbdb.getUser(analyst) == null) {
            sbdb.getAddUserID(analyst);
        }
        // On a connected model store inserts a row and returns the next per-well ID; because the
        // other fields are still unset, that row holds only key, discipline, analyst, suite number
        // and audit. Otherwise the caller must pass the current maximum ID so maxAnaly + 1 is
        // unique.
        if (sbdb.isConnected()) {
            this.analyID = store(sbdb, wellID, sbdb.getUserID(analyst), discID, analyNo);
        } else {
            this.analyID = maxAnaly + 1;
        }
        this.analyst = sbdb.getUserID(analyst);
        this.discID = discID;
        this.analyNumber = analyNo;
        checkFields();
        // Checked after checkFields because analyID comes from store or maxAnaly rather than the
        // caller.
        if (this.analyID <=0) throw new IllegalStateException(
                "Attempt to create AnalystHeader with illegal analyID: " + this.analyID);
    }

    /**
     * Construct an AnalystHeader for the ID.
     * Throws IllegalStateException if no such header exists
     * @param sbdb
     * @param wellID
     * @param analyID
     * @throws SQLException
     * @throws SBException 
     */
    AnalystHeader(SBdb sbdb, int wellID, int analyID) throws SQLException, SBException {
        this.sbdb = sbdb;
        this.analyID = analyID;

        String sql = "SELECT disc_id,analyst,analy_no,date_from,date_to,depth_from,depth_to," +
                "comments,envsch_id,abnsch_id,red,green,blue," + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("ANALY_HDR") + " WHERE " + "well_id=" + wellID
                + " AND analy_id=" + analyID;
        try(Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // With no matching row every field stays unset, so checkFields throws on the null
            // discipline.
            if (rs.next()) {
                discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
                analyst = rs.getInt("analyst");
                // Rejects rows whose analyst has no user in this model before any further fields
                // are read.
                if (sbdb.getUser(analyst) == null) {
                    throw new SBException("Analyst Header with no Userdef");
                }
                analyNumber = rs.getInt("analy_no");
                from = rs.getDate("date_from");
                to = rs.getDate("date_to");
                // getDouble returns 0 for SQL NULL, so headers built here never have null depths,
                // unlike those from loadAll.
                depthFrom = rs.getDouble("depth_from");
                depthTo = rs.getDouble("depth_to");
                comments = rs.getString("comments");
                envSchID = rs.getInt("envsch_id");
                abnSchID = rs.getInt("abnsch_id");
                try {
                    // Null colour columns leave the colour unset; values outside 0 to 255
                    // make Color throw and fall back to the analyst's colour.
                    int red = rs.getInt("red");
                    colour = rs.wasNull() ? null : new Color(red, rs.getInt("green"), rs.getInt("blue"));
                } catch (Exception e) {
                    colour = null;
                }

                // The audit is read from the same row through the columns added by
                // Audit.sqlFieldString.
                audit = new Audit(rs);
            }
        }
        checkFields();
    }

    /**
     * Refresh a List of analyst headers
     * @param stmt database statement
     * @param SB database
     * @param list AnalystHeaders
     * @param wellID
     * @return the first AnalystHeader for the analysis that has been changed, otherwise null
     * @throws SQLException
     * @throws SBException
     */
    static synchronized AnalystHeader refresh(Statement stmt, SBdb SB, int wellID, List<AnalystHeader> list) throws SQLException, SBException {
        // A null list yields null without querying.
        if (list == null) return null;

        String sql = "SELECT analy_id,updated ";
        sql +=  " FROM " + SB.DBTableName("ANALY_HDR")
                + " WHERE well_id=" + wellID;
        sql = SB.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        AnalystHeader notifier = null;
        HashSet<Integer> keys = new HashSet<>();

        // Each row is matched by analy_id; an existing header with a strictly newer timestamp is
        // reloaded and copied into in place, keeping the object in the list, and an unknown ID is
        // loaded and appended.
        while (rs.next()) {
            int key = rs.getInt("analy_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;

            for (AnalystHeader o : list) {
                if (o.getAnalyID() == key) {
                    found = true;
                    // A null timestamp or one not later than the stored one leaves the header
                    // untouched.
                    if (time != null && time.after(o.getUpdated())) {
                        AnalystHeader hdr = new AnalystHeader(SB, wellID, key);
                        o.copy(hdr);
                        notifier = o;
                    }
                    break;
                }
            }
            if (!found) {
                notifier = new AnalystHeader(SB, wellID, key);
                list.add(notifier);
            }
        }

        // Cull items that are no longer in database
        if (keys.size() < list.size()) {
            Iterator<AnalystHeader> it = list.iterator();
            while (it.hasNext()) {
                AnalystHeader o = it.next();
                if (!keys.contains(o.getAnalyID())) {
                    it.remove();
                    // notifier ends as the last header reloaded or added in row order; a removed
                    // header is returned only when nothing was reloaded or added.
                    if (notifier == null) {
                        notifier = o;
                    }
                }
            }
        }

        return notifier;
    }

    /**
     * Builds one header per row for the well and appends it to the list; a row failing checkFields
     * throws and stops the load, leaving earlier headers in the list. Unlike the ID constructor,
     * the analyst is not checked against the model's users.
     */
    static void loadAll(SBdb sbdb, int wellID, List<AnalystHeader> list) throws SQLException {
        String sql = "SELECT analy_id,disc_id,analyst,analy_no,date_from,date_to,depth_from,depth_to,"
                + "comments,envsch_id,abnsch_id,red,green,blue," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("ANALY_HDR")
                + " WHERE well_id=" + wellID;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int id = rs.getInt("analy_id");
                AnalystHeader hdr = new AnalystHeader(sbdb, id);
                hdr.discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
                hdr.analyst = rs.getInt("analyst");
                hdr.analyNumber = rs.getInt("analy_no");
                hdr.from = rs.getDate("date_from");
                hdr.to = rs.getDate("date_to");
                // Reading depths as BigDecimal, with a flag for SQLite, keeps SQL NULL as a null
                // depth instead of 0.
                BigDecimal depthFromDec = SB.getBigDecimal(rs, "depth_from",
                        sbdb.getDBType() == SBdb.DBType.SQLITE);
                hdr.depthFrom = depthFromDec == null ? null : depthFromDec.doubleValue();
                BigDecimal depthToDec = SB.getBigDecimal(rs, "depth_to",
                        sbdb.getDBType() == SBdb.DBType.SQLITE);
                hdr.depthTo = depthToDec == null ? null : depthToDec.doubleValue();
                hdr.comments = rs.getString("comments");
                hdr.envSchID = rs.getInt("envsch_id");
                hdr.abnSchID = rs.getInt("abnsch_id");

                try {
                    // Only the red column is tested for NULL; a component outside 0 to 255 makes
                    // Color throw and the colour falls back to null.
                    int red = rs.getInt("red");
                    hdr.colour = rs.wasNull() ? null : new Color(red, rs.getInt("green"), rs.getInt("blue"));
                } catch (Exception e) {
                    hdr.colour = null;
                }

                hdr.audit = new Audit(rs);
                hdr.checkFields();
                list.add(hdr);
            }
        }
    }

    /**
     * Construct an AnalystHeader from user input.
     * A null discID is reset to MICRO.
     * @param sbdb
     * @param wellID
     * @param analyst
     * @param discID
     * @param analyNo
     * @param from
     * @param to
     * @param depthFrom
     * @param depthTo
     * @param comments
     * @param envSchID
     * @param abnSchID
     * @param colour
     * @throws SQLException
     */
    AnalystHeader(SBdb sbdb, int wellID, String analyst, Discipline discID, int analyNo,
                  Date from, Date to, Double depthFrom, Double depthTo, String comments,
                  int envSchID, int abnSchID, Color colour) throws SQLException, SBException {

        this.sbdb = sbdb;
        // An analyst name with no user ID (0) gets a new user created from that name before
        // anything is stored.
        this.analyst = sbdb.getUserID(analyst);
        if (this.analyst == 0) {
            Userdef user = sbdb.addUser(analyst, analyst, "", discID, Color.BLACK, null, 0);
            this.analyst = user.getUsrID();
        }
        if (discID == null) {   // defensive coding: discID SHOULD be ok ...
            System.out.println("Warning: discID zero for analystHeader: reset to 'M'");
            discID = Discipline.MICRO;
        }
        this.discID = discID;
        this.analyNumber = analyNo;
        this.from = from;
        this.to = to;
        this.depthFrom = depthFrom;
        this.depthTo = depthTo;
        this.comments = comments;
        this.envSchID = envSchID;
        this.abnSchID = abnSchID;
        this.colour = colour;
        // Validation runs before store so input failing checkFields never reaches the table; store
        // also writes the dates, depths, comments, schemes and colour set above.
        checkFields();
        this.analyID = store(sbdb, wellID, this.analyst, discID, analyNo);
        // store runs whether or not the model is connected, so this constructor always writes a
        // row.
        if (this.analyID <=0) throw new IllegalStateException(
            "Attempt to create AnalystHeader with illegal analyID: " + this.analyID);
    }

    public void setAbnScheme(int abnSchemeID) throws SQLException, SBException {
        // On a connected model a scheme may be set when none exists (ID 0) or re-set to the same
        // ID; with abnSchID 4, passing 4 succeeds and passing 5 throws.
        if (sbdb != null && sbdb.isConnected() && abnSchID > 0 && abnSchemeID != abnSchID)
            throw new SBException("Attempt to change abundance schemne in Analyst Header");
        this.abnSchID = abnSchemeID;
    }

    public void setEnvScheme(int envSchemeID) throws SQLException, SBException {
        // Any change on a connected model is refused, whatever the current value.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set abundance schemne in Analyst Header");
        }
        this.envSchID = envSchemeID;
    }

    public void setAbnScheme(int wellID, int abnSchemeID) throws SQLException, SBException {
        // Zero IDs are rejected because they would form a WHERE clause matching no row.
        if (wellID == 0 || analyID == 0)
               throw new SBException("Attempt to set analyst header with null well or analy ID");
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + sbdb.DBTableName("ANALY_HDR")
                    + " SET abnsch_id=" + abnSchemeID + ","
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE well_id=" + wellID + " AND analy_id=" + analyID;
            // Runs on any model, connected or not; the field and audit change only after the
            // update succeeds.
            stmt.executeUpdate(sbdb.modQuery(sql));
            abnSchID = abnSchemeID;
            audit = temp;
        }
    }

    public void setAbnScheme(Well well, AbnScheme abnScheme) throws SQLException, SBException {
        setAbnScheme(well.getWellID(), abnScheme.getID());
    }

    /**
     * Changes only the in-memory ID, with no SQL and no checks.
     */
    void replaceAbnScheme(int abnSchID) {
        this.abnSchID = abnSchID;
    }

    //<editor-fold defaultstate="collapsed" desc="SQL methods">
    private int store(SBdb sbdb, int wellID, int analyst, Discipline discID, int analyNo) throws SQLException, SBException 
    {
        // Refused when the current user is restricted to a discipline other than discID.
        if (sbdb.restrictedToDiscID(discID))
            throw new SBPrivilegeException("Attempt to update header when restricted to: "+sbdb.getUser().getDiscipline().getNoun());
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit temp = new Audit(audit);
            // The new ID is the per-well maximum plus one; a well with no headers gets max as
            // NULL, getInt gives 0, so the first ID is 1.
            String sql = "SELECT max(analy_id) AS maxanaly_id FROM "
		+ sbdb.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int aID = 0;
            if (rs.next()) {
                aID = rs.getInt("maxanaly_id");
            }
            aID++;  // next free analyID
            // Resolves the analyst through the model so an unknown ID fails here instead of
            // inserting a dangling reference.
            Userdef analystU = sbdb.getUser(analyst);
            if (analystU == null) 
                throw new SBException("Cannot find analyst for ID: "+analyst+ " in AnalystHeader.save");
            int analystID = analystU.getUsrID();

            sql = "INSERT INTO " + sbdb.DBTableName("ANALY_HDR")
                    + " (analy_id,well_id,disc_id,analyst,analy_no,date_from,date_to,depth_from,depth_to,comments,abnsch_id,envsch_id,";
            // The colour columns and their values are added under the same test so the column and
            // value counts match.
            if (colour!= null) sql += "red,green,blue,";
            sql += Audit.sqlFieldString()+") VALUES ("
                    + aID + "," + wellID + "," + SB.DBChar(Discipline.getChar(discID)) + "," + analystID
                    + "," + analyNo + "," + (from != null ? SB.DBString(SB.DBdf.format(from)) : "NULL") + ","
                    + (to != null ? SB.DBString(SB.DBdf.format(to)) : "NULL") + "," + depthFrom + "," + depthTo
                    + "," + SB.DBString(comments) + "," + (abnSchID > 0 ? abnSchID : "NULL") + ","
                    + (envSchID > 0 ? envSchID : "NULL") + ",";
            if (colour!= null) {
                sql += colour.getRed()+","+colour.getGreen()+","+colour.getBlue()+",";
            }
            sql += temp.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            // The audit is replaced and the ID returned only after the insert succeeds.
            audit = temp;
            return aID;
        }
    }

    /**
     * For use ONLY with Workspace data
     * @param wellID
     * @param analyst
     * @param discID
     * @param analyNo
     * @throws SQLException
     */
    void updateDetails(int wellID, int analyst, Discipline discID, int analyNo) throws SQLException {
        // Writes only analyst, discipline and suite number; the fields are set after the update
        // succeeds, and no audit change is made.
        String sql = "UPDATE " + sbdb.DBTableName("ANALY_HDR") + " SET analyst=" + analyst
                + ",disc_id=" + SB.DBChar(discID.getChar()) + ",analy_no=" + analyNo
                + " WHERE analy_ID=" + this.analyID + " AND well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.analyst = analyst;
        this.discID = discID;
        this.analyNumber = analyNo;
    }

    /**
     * Copy data from another AnalystHeader into this one.
     * Called from copyToWorkspace and refresh.
     *
     * @param rhs source AnalystHeader datum
     */
    private void copy(AnalystHeader rhs) {

        // Copies every data field but leaves model, analyID, link and status unchanged; dates are
        // cloned and the audit is a new copy, while Double and Color values are immutable and
        // shared.
        this.analyst = rhs.analyst;
        this.discID = rhs.discID;
        this.analyNumber = rhs.analyNumber;
        this.depthFrom = rhs.depthFrom == null ? null : rhs.depthFrom;
        this.depthTo = rhs.depthTo == null ? null : rhs.depthTo;
        this.from = rhs.from == null ? null : new Date(rhs.from.getTime());
        this.to = rhs.to == null ? null : new Date(rhs.to.getTime());
        this.comments = rhs.comments;
        this.abnSchID = rhs.abnSchID;
        this.envSchID = rhs.envSchID;
        this.colour = rhs.colour;
        this.audit = new Audit(rhs.audit);
    }

    void update(int wellID, double top, double base, Date from, Date to, String comments,
            int envSchID, int abnSchID, Color colour) throws SQLException, SBException {

        // Depths are primitives here, so after update they are never null; the fields and audit
        // are assigned only after the statement completes.
        Audit temp = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            String sql = "UPDATE " + sbdb.DBTableName("ANALY_HDR") + " SET ";
            sql += "date_from=" + (from != null ? SB.DBString(SB.DBdf.format(from)) : "NULL") + ",";
            sql += "date_to=" + (to != null ? SB.DBString(SB.DBdf.format(to)) : "NULL") + ",";
            sql += "depth_from=" + top + ",";
            sql += "depth_to=" + base + ",";
            sql += "comments=" + SB.DBString(comments) + ",";
            sql += "abnsch_id=" + (abnSchID > 0 ? abnSchID : "NULL") + ",";
            sql += "envsch_id=" + (envSchID > 0 ? envSchID : "NULL") + ",";
            if (colour!= null) {
                sql += "red="+colour.getRed()+",green="+colour.getGreen()+",blue="+colour.getBlue()+",";
            } else {
                sql += "red=NULL,green=NULL,blue=NULL,";
            }
            sql += temp.sqlUpdate(sbdb, stmt, false);
            sql += " WHERE well_id=" + wellID + " AND analy_id=" + analyID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.depthFrom = top;
        this.depthTo = base;
        this.from = from;
        this.to = to;
        this.comments = comments;
        this.envSchID = envSchID;
        this.abnSchID = abnSchID;
        this.colour = colour;
        audit = temp;
    }
    //</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="XML methods">
    /**
     * Write the AnalystHeader as an xml element
     * @param out   writer for the xml stream
     * @param indent
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Returns the user IDs referenced by the analyst and the audit, for the caller to write
        // out with the header.
        LinkedList<Integer> userIDs = new LinkedList<>();
        String ind = new String();
        // Builds the indentation from indent spaces.
        while (ind.length() < indent) {
            ind += " ";
        }
        // Only positive IDs and non-null values are written; the XML constructor reads the same
        // element names.
        if (analyID > 0)    out.write(ind + "<AnalysisID>" + analyID + "</AnalysisID>\n");
        if (discID != null) out.write(ind + "<DisciplineID>" + discID.getChar() + "</DisciplineID>\n");
        if (analyst > 0){
            out.write(ind + "<Analyst>" + analyst + "</Analyst>\n");
            userIDs.add(analyst);
        }
        if (analyNumber> 0) {
            out.write(ind + "<AnalysisNumber>" + analyNumber + "</AnalysisNumber>\n");
        }
        if (from != null)   out.write(ind + "<DateFrom>" + SB.DBdf.format(from) + "</DateFrom>\n");
        if (to != null)     out.write(ind + "<DateTo>" + SB.DBdf.format(to) + "</DateTo>\n");
        // Depths are written in the given units with the third argument 2 and trimmed.
        if (depthFrom != null) out.write(ind + "<DepthFrom>" +
                SB.getDepthString(depthFrom, units, 2).trim() + "</DepthFrom>\n");
        if (depthTo != null) out.write(ind + "<DepthTo>" +
                SB.getDepthString(depthTo, units, 2).trim() + "</DepthTo>\n");
        if (comments != null) out.write(ind + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
        if (envSchID > 0)   out.write(ind + "<EnvironmentSchemeID>" + envSchID + "</EnvironmentSchemeID>\n");
        if (abnSchID > 0)   out.write(ind + "<AbundanceSchemeID>" + abnSchID + "</AbundanceSchemeID>\n");
        userIDs.addAll(audit.writeXML(out, indent));
        return userIDs;
    }

    /**
     * Constructor for a workspace AnalystHeader object from XML data
     * @param db    workspace
     * @param xml   element for this analyst header
     * @throws SBException
     * @throws ParseException
     * @throws SQLException
     */
    AnalystHeader (final SBdb db, Element xml) throws SBException, ParseException, SQLException 
    {
        // AnalysisID is required and must parse as an integer; other elements are optional, but a
        // missing discipline, analyst or suite number leaves values that checkFields rejects.
        sbdb = db;
        String strgID = xml.getChildTextNormalize("AnalysisID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        analyID = Integer.parseInt(strgID);
        String strg;
        if ((strg = xml.getChildTextNormalize("DisciplineID")) != null
                && strg.length() > 0)
            discID = Discipline.getDisc(strg.charAt(0));
        if ((strg = xml.getChildTextNormalize("Analyst")) != null) {
            analyst = Integer.parseInt(strg);
            // A given analyst must already exist as a user in the target model.
            if (db.getUser(analyst) == null)
                throw new SBException("Userdef not found for analyst: "+analyst+" in Analyst Header");
        }
        if ((strg = xml.getChildTextNormalize("AnalysisNumber")) != null)
            analyNumber = Integer.parseInt(strg);
        if ((strg = xml.getChildTextNormalize("DateFrom")) != null)
            from = SB.DBdf.parse(strg);
        if ((strg = xml.getChildTextNormalize("DateTo")) != null)
            to = SB.DBdf.parse(strg);
        if ((strg = xml.getChildTextNormalize("DepthFrom")) != null) {
            depthFrom = DepthUtils.parseDepthString(strg);
	}
        if ((strg = xml.getChildTextNormalize("DepthTo")) != null) {
            depthTo = DepthUtils.parseDepthString(strg);
	}
        if ((strg = xml.getChildTextNormalize("Comments")) != null)
            comments = strg;
        if ((strg = xml.getChildTextNormalize("EnvironmentSchemeID")) != null)
            envSchID = Integer.parseInt(strg);
        if ((strg = xml.getChildTextNormalize("AbundanceSchemeID")) != null)
            abnSchID = Integer.parseInt(strg);
        // Without an Audit element the default Audit is kept and a warning is printed.
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(db, el);
        } else {
            System.out.println("Warning: no audit info for analyst header: "+this);
        }
        checkFields();
    }
    //</editor-fold>

    @Override
    public String getSortEntry() {
        // With abbreviation "AB" and suite 2 the result is the discipline's string, "/AB/2"; a
        // lookup error is reported and leaves the abbreviation empty.
        String analystString = "";
        if (analyst > 0) {
            try {
                Userdef user = sbdb.getUser(analyst);
                if (user != null) analystString = user.getAbr();
            } catch (Exception ex) {
                StackError.showStackError("Error getting AnalystHeader sortEntry: ", ex);
            }
        } else {
            // A non-positive analyst ID is used as its number, e.g. "0".
            analystString += analyst;
        }
        return discID + "/" + analystString + "/" + analyNumber;
    }

    public boolean hasData(int wellID) throws SQLException {
        // True when SMPDTL has at least one row for this well and analysis ID.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT well_id FROM " + sbdb.DBTableName("SMPDTL") + " WHERE "
                    + "well_id=" + wellID + " AND analy_ID=" + analyID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            return rs.next();
        }
    }

    /**
     * Database analysts cannot be changed
     * @param no
     * @throws SBException
     * @throws SQLException
     */
    public void setAnalyNo(int no) throws SBException, SQLException {
        // Only unconnected models may change the suite number.
        if (sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set suite number in database analyst header");
        this.analyNumber = no;
    }

    //<editor-fold defaultstate="collapsed" desc="Correlation methods">
    Color status = AnalystHeader.UNKNOWN;

    public Color updateStatus(List<AnalystHeader> hdrs) throws SQLException, SBException {
        // Starts as NOTSTORED; each header in hdrs with an equal sort entry sets STORED, then
        // MergeStatus compares scheme IDs, so the last match decides the result.
        status = NOTSTORED;
        for (AnalystHeader hdr : hdrs) {
            if (hdr.getSortEntry().equals(getSortEntry())) {
                status = STORED;
                MergeStatus m = new MergeStatus(status);
                if (envSchID > 0) {
                    EnvScheme scheme = sbdb.getEnvScheme(envSchID);
                    // A scheme ID unknown to this model is replaced by -1, changing this header as
                    // a side effect.
                    if (scheme == null) {
                        envSchID = -1; // unlinked environmental scheme
                    } else {
                        // The comparison uses the ID of the linked scheme, compared against the
                        // other header's own scheme ID; with no link nothing is compared.
                        EnvScheme linkScheme = sbdb.getEnvScheme(envSchID).getLink();
                        if (linkScheme != null) {
                            m.compareIntField("EnvSchID", linkScheme.getID(), hdr.getEnvSchID());
                        }
                    }
                }
                if (abnSchID > 0) {
                    // A missing abundance scheme or one without a link skips the comparison and
                    // leaves abnSchID unchanged.
                    AbnScheme abnScheme = sbdb.getAbnScheme(abnSchID, false);
                    AbnScheme scheme = abnScheme == null ? null : abnScheme.getLink();
                    if (scheme != null) {
                        m.compareIntField("AbnSchID", scheme.getID(), hdr.getAbnSchID());
                    }
                }

                status = m.getStatus();
            }
        }
        return status;
    }

    public Color getStatus() {
        return status;
    }

    public String statusString() {
        return getSortEntry();
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e) {
        // Two entries are equivalent exactly when their sort strings compare equal.
        return getSortEntry().compareTo(e.getSortEntry()) == 0;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Modification methods">
    /**
     * Set analyst (ONLY to be used by workspace operations to change a non-database analyst)
     * @param analyst   the new analyst
     * @throws SQLException
     * @throws SBException
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Refused on a connected model; otherwise the audit's analyst changes along with the
        // header's.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for sample: "+this);
        }
        this.analyst = analyst.getUsrID();
        audit.setAnalyst(analyst.getUsrID());
    }
    //</editor-fold>

}
