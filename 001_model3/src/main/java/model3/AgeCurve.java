/*
 * Models a named data series sampled against age, with colour, line width, style and an audit
 * record. It can be built from a delimited text file, a TSC curve, a database row or an XML
 * element. Curves made by loadAll carry only their header, and getTrace fetches the AGE_TRACE rows
 * on first use. The youngest and oldest ages are cached as a trace is read, or computed on demand.
 * Database writes check permission first, the two copy methods deep-copy after checking the
 * source's registry, and writeXML and parseXML carry the same fields.
 */
package model3;

import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsLink;

/**
 * This class represents a table of data values against age.
 */
public class AgeCurve
        extends SBObservable
        implements Comparable, SbugsLink {

    /**
     * The fields are package-private and filled directly by AgeCurve's loaders. No equals is
     * defined, so deleteRow removes a value from the trace by identity.
     */
    public static class AgeCurveValue {

        double age;
        double value;

        public double getAge() {
            return age;
        }

        public double getValue() {
            return value;
        }
    }
    /**
     * STYLE_SOLID is the index of "Solid" in this array.
     */
    public static String[] styles = {"Solid"};
    public static final int STYLE_SOLID = 0;
    private static final Logger LOGGER = Logger.getLogger(AgeCurve.class.toString());
    private SBdb db;
    private int curveID;
    /**
     * null means not yet loaded, and getTrace treats null as the signal to query the database.
     * Constructors that build the trace eagerly therefore set it to a list.
     */
    private List<AgeCurveValue> trace = null;
    private int schID;
    private String title;
    private String units;
    /**
     * Cached extremes of the trace ages. They stay null until a loader or getYoungest/getOldest
     * fills them.
     */
    private Double oldest;
    private Double youngest;
    private Color colour;
    private float lineWidth;
    private int style;
    private String fileName;
    private Audit audit;
    private AgeCurve link;

    /**
     * Creates from file. Files must contain columns of age values and data
     * values, separated by spaces, commas, semicolons or tabs.
     */
    public AgeCurve(File file, String title, String units, Color colour, int style, float lineWidth, int schID)
            throws IOException {

        this.title = title;
        this.units = units;
        this.style = style;
        this.lineWidth = lineWidth;
        this.schID = schID;
        this.colour = colour;
        this.fileName = file.getPath();
        // Kept in file order, not sorted by age.
        trace = new LinkedList<AgeCurveValue>();
        this.db = null;
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String buff;
            while ((buff = in.readLine()) != null) {
                // Blank lines and lines with fewer than two tokens or an odd token count are
                // skipped without a message.
                if (buff.trim().length() == 0) {
                    continue;
                }
                // StringTokenizer merges runs of delimiters. For example "1.0, 2.5" yields two
                // tokens, and "1.0,2.5;3.0 4.5" gives the pairs (1.0, 2.5) and (3.0, 4.5).
                StringTokenizer tok = new StringTokenizer(buff, " ,;\t");
                if (tok.countTokens() < 2 || tok.countTokens() % 2 != 0) {
                    continue;
                }
                // A bad number ends that line, but pairs parsed earlier on the same line stay in
                // the trace.
                try {
                    // A line can hold several age/value pairs in turn.
                    while (tok.hasMoreTokens()) {
                        AgeCurveValue val = new AgeCurveValue();
                        val.age = Double.parseDouble(tok.nextToken());
                        val.value = Double.parseDouble(tok.nextToken());
                        trace.add(val);
                    }
                } catch (NumberFormatException ex) {
                    System.out.println("Number format exception in : " + buff);
                }
            }
        } finally {
            in.close();
        }
    }

    /*
     * Creates from TSC File
     */
    public AgeCurve(TSCreatorReader.TSCCurve curve, String units, Color colour, int style, float lineWidth, int schID) {
        this.schID = schID;
        this.title = curve.name;
        this.units = units;
        this.lineWidth = lineWidth;
        this.colour = colour;
        this.style = style;

        trace = new LinkedList<AgeCurveValue>();
        this.db = null;

        // Points keep the TSC order. youngest and oldest are tracked as points are added, so the
        // getters need no second pass.
        for (TSCreatorReader.TSCPoint point : curve.getPoints()) {
            AgeCurveValue value = new AgeCurveValue();
            value.age = point.age;
            if (youngest == null) {
                this.youngest = value.age;
            } else if (value.age < youngest) {
                this.youngest = value.age;
            }

            if (oldest == null) {
                this.oldest = value.age;
            } else if (value.age > oldest) {
                this.oldest = value.age;
            }

            value.value = point.value;
            trace.add(value);
        }
    }

    /**
     * Creates from database ...lazily loads trace as required.
     */
    AgeCurve(SBdb db, int curveID, int schID, String title,
             String units, float lineWidth, Color colour, int style,
             Audit audit)
            throws SQLException {

        // trace stays null here, so the first getTrace call queries AGE_TRACE through this db.
        this.curveID = curveID;
        this.schID = schID;
        this.title = title;
        this.units = units;
        this.lineWidth = lineWidth;
        this.colour = colour;
        this.style = style;
        this.audit = audit;

        //Leave to on demand loading
        this.db = db;
    }

    /**
     * Loads the trace from the database if it is not already loaded.
     */
    private void loadTrace()
            throws SQLException {
        // A non-null trace, even an empty one, is never reloaded.
        if (trace != null) {
            return;
        }
        trace = new LinkedList<AgeCurveValue>();
        // Without a connected db the trace becomes an empty list, which also keeps later calls
        // from trying again.
        if (db != null && db.isConnected()) {
            // ORDER BY age gives the ascending order that getValue relies on when it interpolates.
            String sql = "SELECT age, trace_value FROM " + db.DBTableName("AGE_TRACE")
                    + " WHERE curve_id=" + curveID + " ORDER BY age";
            try(Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next()) {
                    AgeCurveValue value = new AgeCurveValue();
                    double age = rs.getDouble("age");
                    value.age = age;
                    if (youngest == null) {
                        this.youngest = age;
                    } else if (age < youngest) {
                        this.youngest = age;
                    }

                    if (oldest == null) {
                        this.oldest = age;
                    } else if (age > oldest) {
                        this.oldest = age;
                    }

                    value.value = rs.getDouble("trace_value");
                    trace.add(value);
                }
            }
        }
    }

    /**
     * Appends one header-only curve per AGE_CURVE row to the caller's list. Each curve's trace is
     * fetched later with its own query, the first time it is read.
     */
    static void loadAll(SBdb db, List ageCurves)
            throws SQLException {
        String sql = "SELECT curve_id, sch_id, title, units, linewidth, colour, style,"
                + Audit.sqlFieldString() + " FROM " + db.DBTableName("AGE_CURVE");
        try(Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                int curveID = rs.getInt("curve_id");
                int schID = rs.getInt("sch_id");
                String title = rs.getString("title");
                String units = rs.getString("units");
                float lineWidth = rs.getFloat("linewidth");
                Color colour = ColourUtils.getDBColour(rs.getString("colour"));
                int style = rs.getInt("style");
                Audit audit = new Audit(rs);

                ageCurves.add(new AgeCurve(db, curveID, schID, title, units, lineWidth, colour, style, audit));
            }
        }
    }

    void store(SBdb db)
            throws SQLException, SBPermissionException {
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // A fresh Audit replaces any existing one, and curveID is overwritten from db.nextControl
        // on each call.
        audit = new Audit();
        //Store header
        curveID = db.nextControl("AGE_CURVE", "CURVE_ID");
        try(Statement stmt = db.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + db.DBTableName("AGE_CURVE")
                    + " ( curve_id, sch_id, title, units, linewidth, colour, style,"
                    + Audit.sqlFieldString() + ") VALUES (";
            sql += curveID + "," + schID + "," + SB.DBString(title) + ","
                    + SB.DBString(units) + "," + lineWidth + "," + ColourUtils.DBColourString(colour, false, true) + "," + style
                    + "," + audit.sqlInsert(db, stmt) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
        //Store trace
        if (trace != null) {
            String sql = "INSERT INTO " + db.DBTableName("AGE_TRACE")
                    + " (curve_id, age, trace_value) VALUES ("
                    + curveID + ",?,?)";
            try(PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
                Iterator<AgeCurveValue> it = trace.iterator();
                while (it.hasNext()) {
                    AgeCurveValue value = it.next();
                    pStmt.setDouble(1, value.age);
                    pStmt.setDouble(2, value.value);
                    // A failing row is printed and skipped. The stored trace can then lack rows
                    // while store still returns normally.
                    try {
                        pStmt.executeUpdate();
                    } catch (SQLException sqle) {
                        System.out.println("SQL Exception " + sqle.getMessage() + " while inserting value: "
                                + value.age + "," + value.value);
                    }
                }
            }
        }
    }

    /**
     * Saves the current attributes (not the trace)
     */
    public void updateAttributes(SBdb db)
            throws SBException, SQLException, SBPermissionException {
        // A curveID of 0 or less marks a curve never stored, such as one built from a file. The
        // early return also keeps such curves, which have no audit yet, from reaching
        // audit.sqlUpdate.
        if (curveID <= 0) {
            return;
        }
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        try(Statement stmt = db.getDatabase().createStatement()) {
            String sql = "UPDATE " + db.DBTableName("AGE_CURVE") + " SET "
                    + "sch_id=" + schID + ",title=" + SB.DBString(title)
                    + ",units=" + SB.DBString(units) + ",linewidth=" + lineWidth
                    + ",colour=" + ColourUtils.DBColourString(colour, false, true) + ",style="
                    + style + "," + audit.sqlUpdate(db, stmt, false);
            sql += " WHERE curve_id=" + curveID;
            stmt.executeUpdate(db.modQuery(sql));
        }
        // Observers are notified only after the UPDATE has run without an exception.
        setChanged();
        notifyObservers();
    }

    /**
     * Deletes curve and trace
     *
     * @throws java.sql.SQLException
     */
    void delete(SBdb db)
            throws SQLException, SBPermissionException {
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // Trace rows are deleted before the header. If the second statement fails, the header row
        // remains with no trace.
        try(Statement stmt = db.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + db.DBTableName("AGE_TRACE") + " WHERE curve_id="
                    + curveID;
            stmt.executeUpdate(db.modQuery(sql));

            sql = "DELETE FROM " + db.DBTableName("AGE_CURVE") + " WHERE curve_id="
                    + curveID;
            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    /**
     * Deletes a row of the trace.
     *
     * @throws java.sql.SQLException
     */
    public void deleteRow(SBdb db, AgeCurveValue curveValue)
            throws SQLException, SBPermissionException {
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        try(Statement stmt = db.getDatabase().createStatement()) {
            // Matches an open window of ±0.001 around the age rather than equality. A value at age
            // 12.5 removes stored rows with ages strictly between 12.499 and 12.501, including any
            // other row that close.
            String sql = "DELETE FROM " + db.DBTableName("AGE_TRACE")
                    + " WHERE curve_id=" + curveID + " AND age > " + (curveValue.age - 0.001)
                    + " AND age < " + (curveValue.age + 0.001);
            stmt.executeUpdate(db.modQuery(sql));
        }
        // Only the passed object is removed from memory. The cached youngest and oldest are left
        // as they were.
        if (trace != null) {
            trace.remove(curveValue);
        }
        // Marks the curve changed but does not call notifyObservers.
        setChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public Double getYoungest() {
        // Computed from the trace when not cached, loading the trace if needed. It stays null for
        // an empty trace.
        if (youngest == null) {
            setYoungest();
        }
        return youngest;
    }

    private void setYoungest() {
        for (AgeCurveValue val : getTrace()) {
            if (youngest == null || val.age < youngest) {
                this.youngest = val.age;
            }
        }
    }

    public Double getOldest() {
        if (oldest == null) {
            setOldest();
        }
        return oldest;
    }

    private void setOldest() {
        for (AgeCurveValue val : getTrace()) {
            if (oldest == null || val.age > oldest) {
                this.oldest = val.age;
            }
        }
    }

    //Get Min including across age filter range
    public Double getMin(Double minAge, Double maxAge) {
        // Filtering needs both bounds non-null; if either is null, every point counts. Bounds are
        // inclusive. Ages 1, 2, 3 with values 5, 9, 7 and range 2..3 give 7. Returns null when no
        // point qualifies.
        Double min = null;
        for (AgeCurveValue val : getTrace()) {
            // Could be faster to do this pre-loop
            if (minAge != null && maxAge != null) {
                if (val.age < minAge || val.age > maxAge) {
                    continue;
                }
            }
            if (min == null || val.value < min) {
                min = val.value;
            }
        }
        return min;
    }

    //Get Max including across age filter range
    public Double getMax(Double minAge, Double maxAge) {
        // Mirrors getMin. With the same points and range it returns 9.
        Double max = null;
        for (AgeCurveValue val : getTrace()) {
            // Could be faster to do this pre-loop
            if (minAge != null && maxAge != null) {
                if (val.age < minAge || val.age > maxAge) {
                    continue;
                }
            }
            if (max == null || val.value > max) {
                max = val.value;
            }
        }
        return max;
    }

    public int getSchID() {
        return schID;
    }

    public void setSchID(int schID) {
        this.schID = schID;
    }

    /**
     * Returns null unless created from a file.
     */
    public String getFilename() {
        return fileName;
    }

    public List<AgeCurveValue> getTrace() {
        // On a load failure the error is logged and an empty list is kept, so callers always get a
        // list and the load is not retried.
        if (trace == null) {
            try {
                loadTrace();
            } catch (SQLException sqle) {
                LOGGER.log(Level.SEVERE, "Error loading age trace", sqle);
                trace = new LinkedList<>();
            }
        }
        return trace;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    public Color getColour() {
        return colour;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    public int getCurveID() {
        return curveID;
    }

    @Override
    public String toString() {
        return "" + title;
    }

    /**
     * Walks the trace in list order, so results assume ascending ages. lower ends as the last
     * point below age and upper as the first point above it. A point within 0.01 returns its value
     * directly, but only if it is not below age: for age 15 a point at 14.995 becomes lower
     * instead. Points (10, 100) and (20, 200) give 100 + 5 * (100 / 10) = 150 at age 15.
     */
    public double getValue(double age) {
        AgeCurveValue lower = null;
        AgeCurveValue upper = null;
        Iterator<AgeCurveValue> it = getTrace().iterator();
        while (it.hasNext()) {
            AgeCurveValue point = it.next();
            if (point.age < age) {
                lower = point;
                continue;
            } else if (Math.abs(point.age - age) < 0.01) {
                return point.value;
            } else {
                if (point.age > age) {
                    upper = point;
                    break;
                }
            }
        }
        // An empty trace, or an age before the first or after the last point, returns 0.0 rather
        // than extrapolating.
        if (lower == null || upper == null) {
            return 0.0;
        }

        return (lower.value + (age - lower.age) * ((upper.value - lower.value) / (upper.age - lower.age)));
    }

    /**
     * ***********COMPARABLE METHODS***************************
     */
    @Override
    public int compareTo(Object rhs) {
        // Orders by title, ignoring case, against rhs.toString(), which for another AgeCurve is
        // its title.
        return title.compareToIgnoreCase(rhs.toString());
    }

    /*
     * Copies another curve
     */
    private AgeCurve(AgeCurve rhs) {

        // Copies the attributes and every trace value into new objects. curveID, db, audit,
        // fileName, link and the cached age extremes are left for the caller to set.
        this.schID = rhs.schID;
        this.title = rhs.title;
        this.units = rhs.units;
        this.style = rhs.style;
        this.lineWidth = rhs.lineWidth;
        this.colour = rhs.colour;

        trace = new LinkedList<AgeCurveValue>();
        // Reads through getTrace, so an unloaded source trace is loaded first.
        for (AgeCurveValue value : rhs.getTrace()) {
            AgeCurveValue valCopy = new AgeCurveValue();
            valCopy.age = value.age;
            valCopy.value = value.value;
            trace.add(valCopy);
        }
    }

    private AgeCurve() {
    }

    AgeCurve copyToWorkspace(SBdb ws, SBdb db)
            throws SQLException, SBException {
        // Rejects a curve that is not the very instance db holds under this curveID.
        if (db.getAgeCurve(curveID) != this) {
            throw new IllegalArgumentException("Illegal AgeCurve copy");
        }

        AgeCurve copy = new AgeCurve(this);
        // The workspace copy keeps the database curveID. Its Audit is built from the source audit
        // after audit.fillWorkspace(db, ws) has run.
        copy.curveID = this.curveID;
        audit.fillWorkspace(db, ws);
        copy.audit = new Audit(audit);
        return copy;
    }

    public AgeCurve copyToDatabase(SBdb ws, SBdb db)
            throws SQLException, SBException {

        // Checked against the workspace registry instead. The copy's curveID stays 0, so store
        // later assigns a new one, and its audit comes from the three-argument Audit constructor.
        if (ws.getAgeCurve(curveID) != this) {
            throw new IllegalArgumentException("Illegal AgeCurve copy");
        }

        AgeCurve copy = new AgeCurve(this);
        copy.audit = new Audit(db, ws, this.audit);
        return copy;
    }

    void writeXML(BufferedWriter out, int indent)
            throws IOException {

        String outerIndent = SB.getXMLIndent(indent);
        // The Name attribute is escaped like the Title element. parseXML reads
        // Title, not Name.
        out.write(outerIndent + "<AgeCurve Name=\"" + SB.getXMLstring(title) + "\">\n");

        String innerIndent = SB.getXMLIndent(indent + 3);
        out.write(innerIndent + "<CurveID>" + curveID + "</CurveID>\n");
        out.write(innerIndent + "<Title>" + SB.getXMLstring(title) + "</Title>\n");
        out.write(innerIndent + "<Units>" + SB.getXMLstring(units) + "</Units>\n");

        // Packed as style, line width and colour text joined by bars, e.g. style 0 and width 1.5
        // start as "0|1.5|". parseXML splits on the bar and expects exactly three parts.
        String propertiesString = this.style + "|" + this.lineWidth + "|" + ColourUtils.DBColourString(colour, false, false);
        out.write(innerIndent + "<Properties>" + SB.getXMLstring(propertiesString) + "</Properties>\n");

        this.audit.writeXML(out, indent + 3);

        // %s on a double uses Double.toString, which Double.parseDouble in parseXML reads back to
        // the same value.
        String rowString = innerIndent + "<Row Age=\"%s\" Value=\"%s\"/>\n";
        for (AgeCurveValue row : getTrace()) {
            out.write(String.format(rowString, row.age, row.value));
        }

        out.write(outerIndent + "</AgeCurve>\n");
    }

    static AgeCurve parseXML(SBdb ws, Element el)
            throws ParseException, SQLException, SBException {

        // The assert runs only when assertions are enabled. A workspace passed here is expected to
        // be disconnected.
        assert !ws.isConnected();

        AgeCurve curve = new AgeCurve();
        // The trace is set eagerly and db stays null, so getTrace never queries a database for
        // this curve.
        curve.trace = new LinkedList<>();
        curve.title = el.getChildText("Title");
        curve.units = el.getChildText("Units");
        curve.curveID = Integer.parseInt(el.getChildText("CurveID"));
        String properties = el.getChildText("Properties");
        String[] props = properties.split("\\|");
        // With any other part count, style, lineWidth and colour keep their defaults of 0, 0.0 and
        // null.
        if (props.length == 3) {
            curve.style = Integer.parseInt(props[0]);
            curve.lineWidth = Float.parseFloat(props[1]);
            curve.colour = ColourUtils.getColour(props[2]);

        }

        curve.audit = new Audit(ws, el.getChild("Audit"));

        // Rows stay in document order while youngest and oldest are tracked.
        for (Element row : el.getChildren("Row")) {
            AgeCurveValue value = new AgeCurveValue();
            value.age = Double.parseDouble(row.getAttributeValue("Age"));
            if (curve.youngest == null) {
                curve.youngest = value.age;
            } else {
                if (curve.youngest > value.age) {
                    curve.youngest = value.age;
                }
            }
            if (curve.oldest == null) {
                curve.oldest = value.age;
            } else {
                if (curve.oldest < value.age) {
                    curve.oldest = value.age;
                }
            }
            value.value = Double.parseDouble(row.getAttributeValue("Value"));
            curve.trace.add(value);
        }

        return curve;
    }

    @Override
    public AgeCurve getLink() {
        return link;
    }

    public void setLink(AgeCurve link) {
        this.link = link;
    }

    void setAnalyst(Userdef analyst) {
        // Needs audit to be set. File- and TSC-built curves only gain one when stored.
        audit.setAnalyst(analyst.getUsrID());
    }
}
