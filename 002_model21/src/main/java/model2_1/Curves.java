package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SBException;

/**
 * List of associated LOG_CURVE records for a Well.
 */
public class Curves extends Observable {

    final private List<Curve> list;

    /**
     * Rows are loaded only while the database is connected; otherwise the list starts empty and is
     * filled through add().
     */
    public Curves(SBdb db, Well well) throws SQLException {
        list = new LinkedList<>();
        if (db.isConnected()) {
            // The query selects the LOG_CURVE rows for this well only, together with the audit
            // columns that the Audit(rs) constructor reads.
            String sql = "SELECT curve_id, abr, curve_mnem, filename, comments, " + Audit.sqlFieldString()
                    + " FROM " + db.DBTableName("LOG_CURVE")
                    + " WHERE well_id=" + well.getWellID();
            try (Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next()) {
                    int curveID = rs.getInt("curve_id");
                    String abr = rs.getString("abr");
                    String curveMnem = rs.getString("curve_mnem");
                    String fileName = rs.getString("filename");
                    String comments = rs.getString("comments");
                    Audit audit = new Audit(rs);
                    list.add(new Curve(db, curveID, abr, curveMnem, fileName,
                            comments, audit));
                }
            }
        }
    }

    /**
     * List available for public viewing
     *
     * @return the curves of the well
     */
    public List<Curve> getCurves() {
        // The live internal list is returned, so callers see later adds and deletes, and any
        // change they make goes around setChanged().
        return list;
    }

    public int getSize() {
        return list.size();
    }

    /**
     * When connected, the curve is stored first so a failed store throws before the in-memory list
     * changes. When not connected, the curve must already carry a positive ID.
     */
    void add(SBdb db, int wellID, Curve curve) throws SQLException, SBException {
        if (db.isConnected()) {
            curve.store(db, wellID);
        } else {
            assert curve.getID() > 0;
        }
        list.add(curve);
        // setChanged() is called without notifyObservers(), so observers hear of the change only
        // when a later call notifies them.
        setChanged();
    }

    void delete(SBdb db, Collection<Curve> curves) throws SQLException {
        // Every curve is checked before its own delete. A curve from another well throws, but
        // curves earlier in the loop may already have been deleted from the database while the
        // list is still unchanged.
        for (Curve curve : curves) {
            if (!list.contains(curve)) {
                throw new IllegalArgumentException("Attempt to delete curve from wrong well");
            }
            if (db.isConnected()) {
                curve.delete(db);
            }
        }
        list.removeAll(curves);
        setChanged();
    }

    /**
     * Test whether a curve with the same abbreviation overlaps the depth
     * range of the given curve
     * @param curve the curve to test
     * @return true if there is an overlapping curve
     */
    public boolean checkOverlap(Curve curve) {
        boolean overlap = false;
        double topDepth = curve.getTopDepth();
        double baseDepth = curve.getBaseDepth();
        for (Curve c : list) {
            if (c.getAbr().equals(curve.getAbr())) {
                // A match needs the same abbreviation and either a top or base depth of an existing
                // curve that lies inside [top, base], with the bounds included, or an existing
                // curve whose range contains [top, base]. Example: new 100 to 200
                // against existing 150 to 300 gives an overlap, because 150 falls in range.
                if ((c.getTopDepth() >= topDepth && c.getTopDepth() <= baseDepth)
                        || (c.getBaseDepth() >= topDepth && c.getBaseDepth() <= baseDepth)
                        || (c.getTopDepth() <= topDepth && c.getBaseDepth() >= baseDepth)) {
                    overlap = true;
                    break;  // from for
                }
            }
        }
        return overlap;
    }

}
