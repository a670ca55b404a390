/*
 * Holds one well's WITSML curve headers, which say which server, well, wellbore and log each curve
 * comes from. The headers are cached in a map keyed by curve ID, loaded from the WITSML_CURVE
 * table at construction. storeWitsmlCurveHeaders replaces the well's whole set, and
 * deleteWitsmlCurveHeaders removes chosen headers. Each writes the table first, updates the map
 * only after the commit, and then calls curveHeadersUpdated on every listener.
 */
package com.valdetix.model3.well.curve;

import com.valdetix.util.depth.DepthUnits;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model3.ConnectionProvider;
import model3.exception.SuppressedSQLException;

import util.listener.WeakListenerList;

public class WitsmlCurveHeaderService
{
    private final ConnectionProvider db;
    private final int wellID;
    private final Map<Integer, WitsmlCurveHeader> curves = new HashMap<>();
    private WeakListenerList<Listener> listeners  = new WeakListenerList<>();
    public interface Listener {void curveHeadersUpdated();}
    public void addListener(Listener l) {listeners.addListener(l);}
    public WitsmlCurveHeaderService(ConnectionProvider db, int wellID) throws SQLException
    {
        this.db = db;
        this.wellID = wellID;
        load();
    }

    private void load() throws SQLException
    {
        String sql = "SELECT CURVE_ID, ws_id, well_uid, wellbore_uid, log_uid, mnemonic, abr, units FROM " +
                     db.DBTableName("WITSML_CURVE") +
                     " WHERE well_id=" + wellID;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next())
            {
                int curveID = rs.getInt("CURVE_ID");
                int serverID = rs.getInt("ws_id");
                String well_UID = rs.getString("well_uid");
                String wellBore_UID = rs.getString("wellbore_uid");
                String log_UID = rs.getString("log_uid");
                String mnemonic = rs.getString("mnemonic");
                String abr = rs.getString("abr");
                // Only the first character of units is mapped through DepthUnits.getUnits, so a
                // null or empty column throws here. The store writes units().name(), and load gets
                // back only the first letter of that name.
                char units = rs.getString("units").charAt(0);
                curves.put(curveID, new WitsmlCurveHeader(curveID, wellID, serverID, well_UID, wellBore_UID, log_UID, mnemonic, abr, DepthUnits.getUnits(units)));
            }
        }
    }

    public int getWellID() {return wellID;}
    public int getCurveCount() {return curves.size();}

    /**
     * Returns a fresh list, so callers can change it without touching the cache; the order follows
     * the HashMap.
     */
    public List<WitsmlCurveHeader> getWitsmlCurveHeaders()
    {
        return new ArrayList<>(curves.values());
    }

    /**
     * One commit follows both the delete of the well's old rows and all the inserts, so headers
     * missing from the list are dropped. Errors are rethrown unchecked through withRollback, and
     * the cache then keeps its old contents.
     */
    public void storeWitsmlCurveHeaders(List<WitsmlCurveHeader> curveHeaders)
    {
        // Delete the old set before storing the new one
        String deleteSQL = "DELETE FROM " + db.DBTableName("WITSML_CURVE") +
                " WHERE WELL_ID=" + wellID;
        try (Statement stmt = db.getDatabase().createStatement())
        {
            stmt.executeUpdate(deleteSQL);
        }
        catch (SQLException e)
        {
            throw SuppressedSQLException.withRollback("Error deleting WITSML curves", e, db);
        }

        Map<Integer, WitsmlCurveHeader> newCurves = new HashMap<>();
        String sql = "INSERT INTO " + db.DBTableName("WITSML_CURVE") +
                     " (curve_id,well_id,ws_id,well_uid,wellbore_uid,log_uid,mnemonic,abr,units) VALUES (?,?,?,?,?,?,?,?,?)" ;
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
        {
            for (WitsmlCurveHeader curveHeader : curveHeaders)
            {
                // A curveID of 0 marks a new header. It gets an ID from the control table and is
                // rebuilt with this service's wellID.
                if (curveHeader.curveID() == 0)
                {
                    int curveID = db.nextControl("WITSML_CURVE", "CURVE_ID");
                    curveHeader = new WitsmlCurveHeader(curveID, wellID, curveHeader.serverID(), curveHeader.well_UID(), curveHeader.wellBore_UID(), curveHeader.log_UID(), curveHeader.mnemonic(), curveHeader.abr(), curveHeader.units());
                }
                pStmt.setInt(1, curveHeader.curveID());
                // Stores the service's wellID, whatever wellID the header carries.
                pStmt.setInt(2, wellID);
                pStmt.setInt(3, curveHeader.serverID());
                pStmt.setString(4, curveHeader.well_UID());
                pStmt.setString(5, curveHeader.wellBore_UID());
                pStmt.setString(6, curveHeader.log_UID());
                pStmt.setString(7, curveHeader.mnemonic());
                pStmt.setString(8, curveHeader.abr());
                pStmt.setString(9, curveHeader.units().name());
                pStmt.executeUpdate();
                // Keyed by curve ID, so two headers with the same nonzero ID leave only the later
                // one in the cache.
                newCurves.put(curveHeader.curveID(), curveHeader);
            }
            db.commit();
        }
        catch (SQLException e)
        {
            throw SuppressedSQLException.withRollback("Error storing WITSML curves", e, db);
        }

        // If successful, update the local copies
        curves.clear();
        for (WitsmlCurveHeader h : newCurves.values())
            curves.put(h.curveID(), h);
        listeners.stream().forEach(Listener::curveHeadersUpdated);
    }

    /**
     * Deletes by curve ID alone, with one execute per header and a single commit. An empty list
     * returns without touching the database or the listeners.
     */
    public void deleteWitsmlCurveHeaders(List<WitsmlCurveHeader> toDelete)
    {
        if (toDelete.isEmpty())
            return;

        String deleteSQL = "DELETE FROM " + db.DBTableName("WITSML_CURVE") +
                           " WHERE CURVE_ID=?";
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(deleteSQL))
        {
            for (WitsmlCurveHeader header : toDelete)
            {
                pStmt.setInt(1, header.curveID());
                pStmt.execute();
            }
            db.commit();
        }
        catch (SQLException e)
        {
            throw SuppressedSQLException.withRollback("Error deleting WITSML curves", e, db);
        }

        for (WitsmlCurveHeader header : toDelete)
            curves.remove(header.curveID());

        listeners.stream().forEach(Listener::curveHeadersUpdated);
    }
 }
