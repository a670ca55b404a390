/*
 * Keeps an in-memory map, keyed by curve ID, of the wireline log curves of one well, and mirrors
 * each change to the LOG_CURVE and LOG_TRACE tables. The constructor loads the curve rows and
 * their traces in depth order. add, updateCurve and deleteCurves write to the database first and
 * change the map only after that write succeeds. refresh compares update stamps and reloads
 * everything when they differ. Each change sets a flag, and notifyListeners tells listeners once
 * for a run of changes and then clears it. writeXML and parseCurve turn curves into XML elements
 * and back, without filename or audit data.
 */
package com.valdetix.model3.well.curve;

import com.valdetix.model3.audit.AuditImpl;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import model3.Audit;
import model3.SBdb;
import model3.Well;
import model3.exception.SuppressedSQLException;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.listener.WeakListenerList;

public class Curves implements WellCurveService
{
    private final static Logger LOGGER = Logger.getLogger(Curves.class.getName());

    private final SBdb db;
    /**
     * Maps curve ID to curve for this well only; deleteCurves looks IDs up here to refuse curves
     * that belong to another well.
     */
    private final Map<Integer, Curve> curves;
    private final int wellID;

    /** Load curves from the database into memory
     * @param db SBdb connection to database
     * @param wellID Well ID to retrieve data from
     * @throws SQLException
     */
    public Curves(SBdb db, int wellID) throws SQLException
    {
        this.curves = new HashMap<>();
        this.db = db;
        this.wellID = wellID;
        load();
    }

    /**
     * Does nothing when the database is not connected, so the map stays empty. One prepared trace
     * query is reused for every curve, so n curves take n+1 queries. The fetch size of 10000 asks
     * the driver to bring long traces back in few round trips.
     */
    private void load() throws SQLException
    {
        if (db.isConnected())
        {
            Logger.getLogger(getClass().getName()).log(Level.CONFIG, "Loading wireline log curves for well: " + wellID);
            String sql = "SELECT curve_id, abr, curve_mnem, filename, comments, " + Audit.sqlFieldString() +
                         " FROM " + db.DBTableName("LOG_CURVE") +
                         " WHERE well_id=" + wellID;
            // ORDER BY depth builds each trace list in ascending depth order.
            String traceSql = "SELECT depth, trace_value FROM " + db.DBTableName("LOG_TRACE") +
                              " WHERE curve_id=? ORDER BY depth";
            try (Statement stmt = db.getDatabase().createStatement();
                 PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(traceSql)))
            {
                LOGGER.log(Level.FINE,"Curve statement fetch size: " + stmt.getFetchSize());
                pStmt.setFetchSize(10000);
                LOGGER.log(Level.FINE,"Trace statement fetch size: " + pStmt.getFetchSize());

                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next())
                {
                    int curveID = rs.getInt("curve_id");
                    String abr = rs.getString("abr");
                    String curveMnem = rs.getString("curve_mnem");
                    String fileName = rs.getString("filename");
                    String comments = rs.getString("comments");
                    AuditImpl audit = Audit.getAuditFromResultSet(rs);

                    List<Curve.CurveValue> trace = new LinkedList<>();
                    // The parameter is reset to the current curve's ID before each rerun of the
                    // shared trace query.
                    pStmt.setInt(1, curveID);
                    ResultSet rs2 = pStmt.executeQuery();
                    while (rs2.next())
                    {
                        double depth = rs2.getDouble("depth");
                        double value = rs2.getDouble("trace_value");
                        trace.add(new Curve.CurveValue(depth,value));
                    }
                    curves.put(curveID,new Curve(curveID, trace, abr, curveMnem, fileName, comments, audit));
                }
            }
        }
    }

    @Override
    public List<Curve> getCurves(boolean activeOnly)
    {
        // Returns a new mutable ArrayList; with activeOnly false, inactive curves are included
        // too. The order follows the HashMap and is unspecified.
        return curves.values().stream().filter(activeOnly?Curve::isActive:curve->true)
                     .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public List<Curve> getCurves(String abr)
    {
        // Matches abr exactly and case-sensitively, among active curves only. Stream.toList gives
        // an unmodifiable list, unlike the boolean overload.
        return curves.values().stream().filter(curve -> curve.isActive() && curve.getAbr().equals(abr)).toList();
    }

    @Override
    public int getCurveCount()
    {
        // Inactive curves are not counted, so this can be smaller than the size of
        // getCurves(false).
        return (int) curves.values().stream().filter(Curve::isActive).count();
    }

    /**
     * When connected, the map keeps the stored copy returned by store, with its database ID and
     * fresh audit, not the caller's object. Listeners are not told until notifyListeners is
     * called.
     */
    public void add(Curve curve) throws SQLException
    {
        if (db.isConnected())
        {
            curve = store(curve);
        }
        else
            assert(curve.getID() > 0); // Without a database the ID must already have been assigned
        curves.put(curve.getID(), curve);

        setChanged();
    }

    /**
     * The curve row is committed on its own before the trace batch runs, so the two inserts are
     * not one transaction.
     */
    private Curve store(Curve curve) throws SQLException
    {
        // Takes the next ID from the control table for LOG_CURVE; any ID the passed curve carries
        // is ignored.
        int curveID = db.nextControl("LOG_CURVE", "CURVE_ID");

        Curve storedCurve;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            // The new audit is derived from the curve's existing audit, using the database
            // server's clock rather than the local one.
            AuditImpl audit = AuditImpl.getAuditUpdate(curve.getAudit(), db.getUserService(),
                                                       Audit.getDatabaseServerDate(db, stmt).toInstant(),
                                                       false);
            String sql = "INSERT INTO " + db.DBTableName("LOG_CURVE") +
                         " (curve_id,well_id,abr,curve_mnem,filename,comments," + Audit.sqlFieldString() + ")" +
                         " VALUES (" + curveID + "," + wellID +
                         "," + SB.DBString(curve.getAbr()) +
                         "," + SB.DBString(curve.getMnem()) +
                         "," + SB.DBString(curve.getFilename()) +
                         "," + SB.DBString(curve.getComments()) + "," + Audit.sqlInsert(audit) + ")";
            stmt.executeUpdate(db.modQuery(sql));
            db.commit();

            storedCurve = Curve.copyOf(curve, curveID, audit, curve.getAbr());
        }
        int[] affectedRows = storeTrace(curveID, storedCurve.getTrace());
        db.commit();
        int nInserted = 0;
        int nError = 0;
        int nNoInfo = 0;
        // Positive counts are rows inserted and EXECUTE_FAILED is an error; anything else, such as
        // SUCCESS_NO_INFO, is unknown.
        for (int row : affectedRows)
        {
            if (row > 0)
                nInserted++;
            else if (row == PreparedStatement.EXECUTE_FAILED)
                nError++;
            else
                nNoInfo++;
        }
        // Counts as reported by the driver; logged for information only
        LOGGER.log(Level.CONFIG,"Number of rows affected:" + affectedRows.length
                + ", Inserted:" + nInserted + ", Error:" + nError + ", NoInfo:" + nNoInfo);
        // Throws only when every entry failed: 3 rows with 3 failures throw, while 2 failures out
        // of 3 are only logged. An empty trace gives 0 == 0 and also takes this branch.
        if (nError == affectedRows.length)
            throw new RuntimeException("Database error: no log_curve values saved");

        return storedCurve;
    }

    // Save an entire trace to the database as a single batch
    private int[] storeTrace(int curveID, List<Curve.CurveValue> trace) throws SQLException
    {
        // curveID is written into the SQL text, while depth and value are bound for each row added
        // to the batch.
        String sql = "INSERT INTO " + db.DBTableName("LOG_TRACE") +
                     " (curve_id, depth, trace_value) VALUES (" + curveID + ",?,?)";
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
        {
            Iterator<Curve.CurveValue> it = trace.iterator();
            while (it.hasNext())
            {
                Curve.CurveValue value = it.next();
                pStmt.setDouble(1, value.depth());
                pStmt.setDouble(2, value.value());
                pStmt.addBatch();
            }
            // SQLExceptions are left to the caller
            return pStmt.executeBatch();
        }
    }

    /**
     * Needs write permission on the well. A denial or a failed well lookup is rethrown as an
     * unchecked RuntimeException before anything is deleted. An empty collection returns at once,
     * with no permission check and no notification.
     */
    public void deleteCurves(Collection<Curve> toDelete)  throws SuppressedSQLException
    {
        if (toDelete.isEmpty())
            return;

        // Locate the well in order to check for permissions
        try
        {
            Well well = db.getWell(wellID);
            if (well.canWrite(db, null) == false)
                throw new SBPermissionException(well.getDeniedReason(db, "well", true));
        }
        catch (SQLException | SBException | SBPermissionException e)
        {
            throw new RuntimeException(e);
        }

        if (db.isConnected())
        {
            try (Statement stmt = db.getDatabase().createStatement())
            {
                for (Curve curve : toDelete)
                {
                    if (curves.get(curve.getID()) == null)
                        throw new IllegalArgumentException("Attempt to delete curve from wrong well");
                    // Trace rows are deleted before their curve row. Every delete for the
                    // collection goes through one statement and one commit, and an SQL error is
                    // passed to withRollback.
                    String sql = "DELETE FROM " + db.DBTableName("LOG_TRACE") +
                                 " WHERE curve_id=" + curve.getID();
                    stmt.executeUpdate(db.modQuery(sql));

                    sql = "DELETE FROM " + db.DBTableName("LOG_CURVE") +
                          " WHERE curve_id=" + curve.getID();
                    stmt.executeUpdate(db.modQuery(sql));
                }
                db.commit();
            }
            catch (SQLException sqlException)
            {
                throw SuppressedSQLException.withRollback("Error deleting curve", sqlException, db);
            }
        }
        // The map changes only after the commit. When the database is not connected, only memory
        // changes.
        for (Curve curve : toDelete)
            curves.remove(curve.getID());
        if (db.isConnected())
        {
            try
            {
                // Writes one audit-trail entry per deleted curve, after the map has already been
                // updated.
                for (Curve curve : toDelete)
                    db.updateAuditTrail("LOG_CURVE", "DELETE " + curve.getAbr() + " from " + this + " [" + wellID + "]");
            }
            catch (SQLException sqlException)
            {
                throw SuppressedSQLException.withRollback("Error updating audit trail", sqlException, db);
            }
        }
        setChanged();
        notifyListeners();
    }

    /**
     * Rewrites the comments, the audit fields and the whole trace of a curve already held here;
     * the abr, mnemonic and filename columns are not written. ID 0 is rejected, and an ID not
     * found in getCurves() makes orElseThrow throw NoSuchElementException.
     */
    public Curve updateCurve(Curve updatedCurve) throws SQLException
    {
        int curveID = updatedCurve.getID();
        if (curveID == 0)
            throw new IllegalStateException("Attempt to update curve with ID:0");
        Curve existingCurve = getCurves().stream().filter(c -> c.getID() == curveID).findFirst().orElseThrow();

        AuditImpl updatedAudit = null;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            updatedAudit = AuditImpl.getAuditUpdate(existingCurve.getAudit(), db.getUserService(),
                                                    Audit.getDatabaseServerDate(db, stmt).toInstant(),
                                                    false);
            // The old trace is deleted and the new one inserted under the same commit, so a trace
            // of any length fully replaces the stored one.
            String sql = "DELETE FROM " + db.DBTableName("LOG_TRACE") +
                         " WHERE curve_id=" + curveID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("LOG_CURVE") + " set " +
                  "comments=" + SB.DBString(updatedCurve.getComments()) + ", " +
                  Audit.sqlUpdate(updatedAudit) + " WHERE curve_id=" + curveID;
            stmt.executeUpdate(db.modQuery(sql));
            storeTrace(curveID, updatedCurve.getTrace());
            db.commit();
        }
        catch (SQLException e)
        {
            try
            {
                // Rolls the connection back on failure. A rollback error is attached to the
                // original as suppressed, the original is rethrown, and the map is left unchanged.
                db.getDatabase().rollback();
            }
            catch (SQLException rollbackException)
            {
                e.addSuppressed(rollbackException);
            }
            throw e;
        }
        curves.remove(curveID);
        // The cached copy carries the same audit that was written to the row, and refresh later
        // compares that audit against the updated column.
        Curve newCurve = Curve.copyOf(updatedCurve, curveID, updatedAudit, updatedCurve.getAbr());
        curves.put(updatedCurve.getID(), newCurve);

        setChanged();
        notifyListeners();
        return newCurve;
     }

    /** Check the database to see whether the well log curves have changed; if so, reload all log curves held in memory
     *  @param db SBdb connection to database
     *  @param stmt JDBC Statement associated with connection that can be used
     *  @param wellID Current well (LOG_CURVE table is indexed by well_id)
     *  @throws SQLException if a database error occurs reading the database
     */
    public void refresh(SBdb db, Statement stmt, int wellID) throws SQLException, SBException
    {
        // Reads only IDs and update stamps; full data is reloaded only when something differs.
        String sql = "SELECT curve_id,updated ";
        sql += " FROM " + db.DBTableName("LOG_CURVE") + " WHERE well_id=" + wellID;
        sql = db.modQuery(sql);

        ResultSet rs = stmt.executeQuery(sql);
        Curve notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        boolean reload = false;
        synchronized (curves)
        {
            while (rs.next())
            {
                int key = rs.getInt("curve_id");
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (Curve o : curves.values())
                {
                    if (o.getID() != key)
                        continue;

                    found = true;
                    // A row counts as changed when its updated time is later than the cached
                    // audit's. A null time never triggers a reload.
                    if (time != null && o.getAudit().getUpdated().isBefore(time.toInstant()))
                    {
                        reload = true;
                        notifier = o;
                    }
                    break;
                }
                // An ID that is in the table but not in the map means a curve was added elsewhere,
                // so scanning stops there.
                if (!found)
                {
                    reload = true;
                    break;
                }
            }
        }

        //	Reload if curves have changed, been added or been deleted
        if (reload || keys.size() < curves.size())
        {
            if (notifier == null)
                synchronized (curves) {notifier = curves.get(0);}
            // Example: the table holds IDs 1 and 2 while the map holds 1, 2 and 3, so 2 < 3 forces
            // a reload. The reload reads through this object's own db and wellID fields, not the
            // arguments passed to refresh.
            curves.clear();
            load();
            setChanged();
            if (notifier == null)
                synchronized (curves) {notifier = curves.get(0);}
            notifyListeners();
        }
    }

    /**
     * Writes every curve, active or not, as one WirelineLog element. abr goes into the attribute
     * unchanged, while mnemonic and comments pass through SB.getXMLstring. Rows are formatted with
     * %s, so a depth of 1500 prints as 1500.0.
     */
    public void writeXML(BufferedWriter out, int indent) throws IOException
    {
        for (Curve curve : curves.values())
        {
            String ind1 = SB.getXMLIndent(indent);
            out.write(ind1 + "<WirelineLog LogDef=\"" + curve.getAbr() + "\">\n");
            String ind = SB.getXMLIndent(indent + 3);
            out.write(ind + "<CurveID>" + curve.getID() + "</CurveID>\n");
            out.write(ind + "<Mnemonic>" + SB.getXMLstring(curve.getMnem()) + "</Mnemonic>\n");
            // Comments are left out when null or empty; parseCurve then reads them back as null.
            if (curve.getComments() != null && !curve.getComments().isEmpty())
            {
                out.write(ind + "<Comments>" + SB.getXMLstring(curve.getComments()) + "</Comments>\n");
            }
            String rowString = ind + "<Row Depth=\"%s\" Value=\"%s\"/>\n";
            for (Curve.CurveValue row : curve.getTrace())
            {
                out.write(String.format(rowString,row.depth(),row.value()));
            }
            out.write(ind1 + "</WirelineLog>\n");
        }
    }

    /**
     * Reads one WirelineLog element in the layout writeXML produces. A missing or non-numeric
     * CurveID, Depth or Value throws NumberFormatException. Filename and audit are not in the XML,
     * so both come back null.
     */
    public static Curve parseCurve(Element el)
    {
        int curveID = Integer.parseInt(el.getChildText("CurveID"));
        String abr = el.getAttributeValue("LogDef");
        String mnemonic = el.getChildText("Mnemonic");
        String comments = el.getChildText("Comments");

        List<Curve.CurveValue> trace = new LinkedList<>();
        for (Element row : el.getChildren("Row"))
        {
            double depth = Double.parseDouble(row.getAttributeValue("Depth"));
            double value = Double.parseDouble(row.getAttributeValue("Value"));
            trace.add(new Curve.CurveValue(depth,value));
        }
        return new Curve(curveID,trace,abr,mnemonic,null,comments,null);
    }

    public int getWellID() {return wellID;}

    /* Listener management */
    private final WeakListenerList<Listener> listenerList  = new WeakListenerList<>();

    // Set if any changes to the data occur
    private boolean hasChanged = false;
    private void setChanged() {hasChanged = true;}

    public void addListener(Listener l) {listenerList.addListener(l);}

    public void deleteListener(Listener l) {listenerList.deleteListener(l);}

    public Stream<Listener> getListeners()
    {
        return listenerList.stream();
    }

    /**
     * Fires curveListUpdated at most once per run of changes. For example, after two adds the
     * first call notifies once, and a second call does nothing until another change sets the flag.
     */
    public void notifyListeners()
    {
        if (hasChanged)
        {
            listenerList.stream().forEach(Listener::curveListUpdated);
            hasChanged = false;
        }
    }
}
