/*
 * Holds the display settings for one wireline log, keyed by its abbreviation: scale range, linear
 * or log axis, colours, pen and trace style, and plotting symbol. Instances come from the LOGDEF
 * table through load, from XML through parseXML, from a pipe-separated property string, or by
 * copying another definition. Database writes go through store, the db-taking update and delete,
 * and each of these checks write permission before any SQL runs. Trace style and symbol share one
 * integer column: the style digit is written first and the symbol digit after it, and readers
 * split the digits apart again. Methods that use the stored db need an instance that was built
 * with one.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;

/**
 * Definition or header for a wireline log.
 */
public class LogDef implements Comparable , SbugsLink {
    /**
     * Used by delete, store, updateCurveAbr and hasCurves; it is null for copies and for instances
     * built from a property string, so those methods cannot run on such instances.
     */
    private final SBdb db;
    /**
     * Key of the definition: it is the map key in load, the WHERE value of the SQL here, and the
     * only field compareTo uses.
     */
    private String abr;             //Name of the log e.g. DT
    private String title;           //Description of the log
    private String units;           //For the x-scale
    private float minval;       //Ends of the range
    private float maxval;
    private boolean asLog = false; //T if log-scale (ie display using a log-axis)
    private Color backColour;
    private Color lineColour;

    /**
     * Index into penStyles, one of the PEN_ constants; it is stored in the penstyle column
     * unchanged.
     */
    private int penStyle;
    public static String penStyles[] = { "Solid", "Dotted", "Dashed" };
    public static final int PEN_SOLID = 0;
    public static final int PEN_DOTTED = 1;
    public static final int PEN_DASHED = 2;

    /**
     * Index into traceStyles; it has to stay a single digit because it is packed in front of the
     * symbol digit in the tracestyle column.
     */
    private int traceStyle;
    public static String traceStyles[] = {"Line", "Fill left", "Fill right", "Symbol", "Line and symbol"};
    public static final int TRACE_ST_LINE = 0;
    public static final int TRACE_ST_FILL_LEFT = 1;
    public static final int TRACE_ST_FILL_RIGHT = 2;
    public static final int TRACE_ST_SYMBOL = 3;
    public static final int TRACE_ST_SYMBOL_LINE = 4;

    /**
     * Index into symbols; store and the db-taking update reset it to SYMBOL_TRIANGLE for line and
     * fill styles before writing.
     */
    private int symbol = 0;
    public static String symbols[] = {"triangle", "circle", "square", "diamond", "cross", "plus", "star", "tadpole"};
    public static final int SYMBOL_TRIANGLE = 0;
    public static final int SYMBOL_CIRCLE = 1;
    public static final int SYMBOL_SQUARE = 2;
    public static final int SYMBOL_DIAMOND = 3;
    public static final int SYMBOL_CROSS = 4;
    public static final int SYMBOL_PLUS = 5;
    public static final int SYMBOL_STAR = 6;
    public static final int SYMBOL_TADPOLE = 7;

    public static final int ABR_LEN = 10;

    /**
     * Line width; load replaces any stored value of zero or less with 0.1.
     */
    float penWidth;

    /**
     * Starts true, so an instance whose wrap value is never set wraps its trace.
     */
    boolean wrapTrace = true;
    /**
     * Related definition returned through SbugsLink; the copy constructor does not copy it, and no
     * storage method here saves it.
     */
    private LogDef link;

    /**
     * Used by load and parseXML, which fill the remaining fields afterwards; the colours start as
     * a black line on white until those callers overwrite them.
     */
    private LogDef(SBdb db){
        this.db = db;
        lineColour = Color.BLACK;
        backColour = Color.WHITE;
    }

    /**
     * Copies every display field but neither db nor link, so the copy cannot use the methods that
     * rely on the stored db. Colour objects are shared, which is harmless because Color is
     * immutable.
     */
    public LogDef(LogDef logDef){
        db = null;
        abr = logDef.abr;         //Name of the log e.g. DT
        title = logDef.title;
        units = logDef.units;
        minval = logDef.minval;
        maxval = logDef.maxval;
        asLog = logDef.asLog;
        lineColour = logDef.lineColour;
        backColour = logDef.backColour;
        penStyle = logDef.penStyle;
        traceStyle = logDef.traceStyle;
        penWidth = logDef.penWidth;
        wrapTrace = logDef.wrapTrace;
        symbol = logDef.symbol;
    }

    /**
     * Takes every field as given; unlike store and update, it does not reset the symbol for line
     * or fill styles.
     */
    LogDef(SBdb db, String abr, String title, String units, float minval, float maxval, boolean asLog, Color backColour, Color lineColour,
            int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) {
        this.db = db;
        this.abr = abr;         //Name of the log e.g. DT
        this.title = title;
        this.units = units;
        this.minval = minval;
        this.maxval = maxval;
        this.asLog = asLog;
        this.backColour = backColour;
        this.lineColour = lineColour;
        this.penStyle = penStyle;
        this.traceStyle = traceStyle;
        this.penWidth = penWidth;
        this.wrapTrace = wrapTrace;
        this.symbol = symbol;
    }

    /**
     * Returns the abbreviation alone, so string conversion of a definition shows something like
     * DT.
     */
    @Override
    public String toString() {
        return getAbr();
    }

    public String getTitle(){
        return title;
    } 
    
    /**
     * Deletes this def from the database; refused while depth-curves are linked to it
     * @throws java.sql.SQLException
     * @throws util.SBException
     * @throws util.SBPermissionException
     */
    void delete() throws SQLException, SBException, SBPermissionException{
        // The permission check runs before any query, so a connection without write access never
        // reaches the count or the delete.
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // Don't allow deletion of a log if it is being used by any curves (the user must explicitly delete the curves first)
        String count = "SELECT count(abr) as nabr FROM "+db.DBTableName("LOG_CURVE")+" WHERE ucase(abr)="+SB.DBString(getAbr().toUpperCase());
        // The curve count compares upper-cased abbreviations, so a curve stored as dt blocks
        // deleting DT, while the DELETE below matches abr with its exact case.
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(count));
            int nabr = 0;
            // nabr stays 0 if no row comes back.
            if(rs.next()){
                nabr = rs.getInt("nabr");
            }
            if(nabr > 0){
                throw new SBException("Cannot delete: header linked to "+nabr+" curves");
            }
            String sql = "DELETE FROM "+db.DBTableName("LOGDEF")+" WHERE abr="+SB.DBString(getAbr());
            int count2 = stmt.executeUpdate(db.modQuery(sql));
            // Exactly one row must be removed: zero means no row has that exact abbreviation, and
            // more than one means duplicate rows; either case throws SBException with the count.
            if(count2 != 1){
                throw new SBException("Error deleting LogDef: "+getAbr()+" deletes "+count2+" rows");
            }
        }
    }

    /**
     * Inserts this definition as a new LOGDEF row. It refuses if any row already has the same
     * abbreviation ignoring case, so storing dt when DT exists throws SBException.
     */
    void store() throws SQLException, SBException, SBPermissionException{
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        String sql = "SELECT abr FROM "+db.DBTableName("LOGDEF")+" WHERE ucase(abr)="+SB.DBString(getAbr().toUpperCase());
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if(rs.next()){
                throw new SBException("Definition of: "+getAbr()+" already exists");
            }
            // Line and fill styles draw no symbol, so the symbol is reset to SYMBOL_TRIANGLE (0)
            // before it is packed; this also changes the field on this object.
            switch(traceStyle){
                case TRACE_ST_LINE:
                case TRACE_ST_FILL_LEFT:
                case TRACE_ST_FILL_RIGHT:
                    symbol = SYMBOL_TRIANGLE;
                    break;
            }
            // tracestyle packs two digits: style 3 with symbol 6 gives "36" and so 36, while style
            // 0 with the reset symbol gives "00", parsed as 0, which load reads back as style 0
            // with the symbol left at its default.
            sql = "INSERT INTO "+db.DBTableName("LOGDEF")+" (abr,title,units,minval,maxval,asLog,backcolour,"
                    + "linecolour,penstyle,penwidth,wrap,tracestyle) VALUES "+
                       "("+SB.DBString(getAbr())+","+SB.DBString(title)+","+SB.DBString(getUnits())+","+
                             getMinval()+","+getMaxval()+","+(isAsLog()?"'Y'":"'N'")+","+
                             ColourUtils.getSBIntFromColor(getBackColour())+","+ColourUtils.getSBIntFromColor(getLineColour())+","+
                             getPenStyle()+","+getPenWidth()+","+(getWrapTrace()?"'Y'":"'N'")+","+Integer.parseInt(""+traceStyle+symbol)+")";

            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    /**
     * Adds one new LogDef for each LOGDEF row in abbreviation order, keyed by the abbreviation
     * with its exact case; if two rows share a key, the later put replaces the earlier entry.
     */
    public static void load( SBdb sbdb, HashMap<String, LogDef> map) throws SQLException {
        String sql = "SELECT abr,title,units,minval,maxval,asLog,backcolour,linecolour,penstyle,penwidth,wrap,tracestyle " +
                            "FROM "+sbdb.DBTableName("LOGDEF")+" ORDER BY abr";
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while(rs.next()){
            LogDef d = new LogDef(sbdb);
            d.setAbr(rs.getString("abr"));
            d.setTitle(rs.getString("title"));
            d.setUnits(rs.getString("units"));
            d.setMinval(rs.getFloat("minval"));
            d.setMaxval(rs.getFloat("maxval"));
            String strg = rs.getString("aslog");
            // Only a value starting with Y turns the log axis on; any other value, including an
            // empty string, leaves the default false.
            if(strg.length()>0 && strg.charAt(0)=='Y')
                d.setAsLog(true);
            d.setBackColour(ColourUtils.getSBColorFromInt(rs.getInt("backcolour")));
            d.setLineColour(ColourUtils.getSBColorFromInt(rs.getInt("linecolour")));
            d.setPenStyle(rs.getInt("penstyle"));
            float penwidth = rs.getFloat("penwidth");
            // Zero or negative widths are read as 0.1, so a loaded definition never keeps a
            // non-positive width.
            if(penwidth <= 0)
                penwidth = (float)0.1;
            d.setPenWidth(penwidth);
            String wrap = rs.getString("wrap");
            // A null or empty wrap column counts as Y.
            if(wrap == null || wrap.isEmpty())
                wrap = "Y";
            // the field starts true, so 'N' must switch it off
            d.setWrapTrace(wrap.charAt(0)=='Y');
            // First digit is the trace style, an optional second digit the symbol
            String style = ""+rs.getInt("tracestyle");
            if(style == null)
                style = "0";
            // For 36, charAt(0) gives style 3 and charAt(1) gives symbol 6; for 0 or 2 only the
            // style is set, and the symbol keeps its default 0.
            d.setTraceStyle(Integer.parseInt(""+style.charAt(0)));
            if(style.length()>1){
                d.setSymbol(Integer.parseInt(""+style.charAt(1)));
            }
            map.put(d.getAbr(), d);
        }
    }

    /**
     * Writes the new values to the LOGDEF row that matches the current abbreviation exactly, then
     * copies them into this object. The fields change only if executeUpdate returns without
     * throwing. It uses the db passed in, not the stored one, and never changes the abbreviation.
     */
    void update(SBdb db, String title, String units,
                float minval, float maxval, boolean asLog,
                Color backColour, Color lineColour,
                int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBPermissionException{
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // Applies the same symbol reset as store, but to the parameter, so both the row and the
        // field get SYMBOL_TRIANGLE for line and fill styles.
        switch(traceStyle){
            case TRACE_ST_LINE:
            case TRACE_ST_FILL_LEFT:
            case TRACE_ST_FILL_RIGHT:
                symbol = SYMBOL_TRIANGLE;
                break;
        }
        String sql = "UPDATE "+db.DBTableName("LOGDEF")+" SET "+
                "title="+SB.DBString(title)+","+
                "units="+SB.DBString(units)+","+
                "minval="+minval+","+
                "maxval="+maxval+","+
                "aslog="+(asLog?"'Y'":"'N'")+","+
                "backcolour="+ColourUtils.getSBIntFromColor(backColour)+","+
                "linecolour="+ColourUtils.getSBIntFromColor(lineColour)+","+
                "penstyle="+penStyle+","+
                "tracestyle="+Integer.parseInt(""+traceStyle+symbol)+","+
                "penwidth="+penWidth+","+
                "wrap="+(wrapTrace?"'Y'":"'N'")+
                " WHERE abr="+SB.DBString(abr);
        // The updated row count is not checked, so the fields below are set even when no row
        // matched.
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate(db.modQuery(sql));
        }
        this.title = title;
        this.units = units;
        this.minval = minval;
        this.maxval = maxval;
        this.asLog = asLog;
        this.backColour = backColour;
        this.lineColour = lineColour;
        this.penStyle = penStyle;
        this.traceStyle = traceStyle;
        this.penWidth = penWidth;
        this.wrapTrace = wrapTrace;
        this.symbol = symbol;
    }

    /**
     * Changes only the in-memory fields, with no permission check, no database write and no symbol
     * reset; nothing reaches LOGDEF until store or the db-taking update runs.
     */
    public void update(String title, String units,
                     float minval, float maxval, boolean asLog,
                     Color backColour, Color lineColour,
                     int penStyle, int traceStyle, float penWidth, boolean wrapTrace, int symbol) {
        this.title = title;
        this.units = units;
        this.minval = minval;
        this.maxval = maxval;
        this.asLog = asLog;
        this.backColour = backColour;
        this.lineColour = lineColour;
        this.penStyle = penStyle;
        this.traceStyle = traceStyle;
        this.penWidth = penWidth;
        this.wrapTrace = wrapTrace;
        this.symbol = symbol;
    }

    /**
     * Changes title and units in memory only.
     */
    public void update(String title, String units) {
        this.title = title;
        this.units = units;
    }

    /**
     * Moves curves stored under oldAbr to the current abbreviation, so setAbr has to run before
     * this call. Matching is exact-case, and this method makes no permission check of its own.
     */
    void updateCurveAbr(String oldAbr) throws SQLException {
        String upd = "UPDATE " + db.DBTableName("LOG_CURVE") + " SET abr=" + SB.DBString(abr) + " WHERE abr=" + SB.DBString(oldAbr);
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.executeUpdate(db.modQuery(upd));
        }
    }

    /**
     * @return true if any depth-curves use this log definition
     */
    public boolean hasCurves() throws SQLException
    {
        boolean curvesExist = false;
        String sql = "SELECT curve_id FROM "+db.DBTableName("LOG_CURVE")+" WHERE abr="+SB.DBString(abr);
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            // One matching row is enough; the query matches abr with its exact case, unlike the
            // count in delete.
            if(rs.next()){
                curvesExist = true;
            }
        }
        return curvesExist;
    }

     /**
     * Orders log definitions by their abbreviation
     * @param o
     * @return
     */
    @Override
    public int compareTo(Object o) {
        // Any object that is not a LogDef compares as equal; abr has to be non-null on both sides,
        // or String.compareTo throws NullPointerException.
        if(o instanceof LogDef){
            LogDef l = (LogDef)o;
            return abr.compareTo(l.abr);
        }
        return 0;
    }  

    public String getAbr() {
        return abr;
    }

    void setAbr(String abr) {
        this.abr = abr;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getUnits() {
        return units;
    }

    void setUnits(String units) {
        this.units = units;
    }

    public float getMinval() {
        return minval;
    }

    void setMinval(float minval) {
        this.minval = minval;
    }

    public float getMaxval() {
        return maxval;
    }

    void setMaxval(float maxval) {
        this.maxval = maxval;
    }

    public boolean isAsLog() {
        return asLog;
    }

    void setAsLog(boolean asLog) {
        this.asLog = asLog;
    }

    public Color getBackColour() {
        return backColour;
    }

    void setBackColour(Color backColour) {
        this.backColour = backColour;
    }

    public Color getLineColour() {
        return lineColour;
    }

    void setLineColour(Color lineColour) {
        this.lineColour = lineColour;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public int getTraceStyle() {
        return traceStyle;
    }

    public int getPenStyle() {
        return penStyle;
    }

    public boolean getWrapTrace() {
        return wrapTrace;
    }

    void setPenStyle(int style) {
        penStyle = style;
    }

    void setTraceStyle(int style) {
        traceStyle = style;
    }

    void setWrapTrace(boolean wrap) {
        wrapTrace = wrap;
    }

    void setPenWidth(float width) {              //package accessibility
        penWidth = width;
    }

    public int getSymbol() {
        return symbol;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    /**
     * Builds abr|title|units|min|max|log|r,g,b|r,g,b|pen|width|wrap|style| with a trailing pipe,
     * and booleans become 1 or 0. The symbol digit follows the style only for TRACE_ST_SYMBOL and
     * TRACE_ST_SYMBOL_LINE, so style 3 with symbol 6 gives 36, but style 1 gives 1.
     */
    public String getProperties() {
        String string = new String();
        String props[] = new String[12];
        props[0] = abr;
        props[1] = title;
        props[2] = units;
        props[3] = ""+minval;
        props[4] = ""+maxval;
        props[5] = ""+(asLog?1:0);
        props[6] = ""+(backColour.getRed())+","+(backColour.getGreen())+","+(backColour.getBlue());
        props[7] = ""+(lineColour.getRed())+","+(lineColour.getGreen())+","+(lineColour.getBlue());
        props[8] = ""+penStyle;
        props[9] = ""+penWidth;
        props[10] = ""+(wrapTrace?1:0);
        props[11] = ""+traceStyle+(traceStyle!=LogDef.TRACE_ST_SYMBOL&&traceStyle!=LogDef.TRACE_ST_SYMBOL_LINE?"":symbol);
        for(String prop:props) {
            string += prop + "|";
        }
        return string;
     }

    /**
     * Reads the format that getProperties writes; split drops the empty piece after the final
     * pipe, which leaves twelve fields, and indexes above 11 match no case.
     */
    public LogDef(String props) {
        db = null;
        String s[] = props.split("\\|");
        for( int i= 0; i<props.length(); i++) {
           switch(i) {
               case 0: abr = s[i]; break;
               case 1: title = s[i]; break;
               case 2: units = s[i]; break;
               case 3: minval = Float.parseFloat(s[i]); break;
               case 4: maxval = Float.parseFloat(s[i]); break;
               case 5: asLog = Integer.parseInt(s[i])==1; break;
               case 6: backColour = ColourUtils.getColour(s[i]); break;
               case 7: lineColour = ColourUtils.getColour(s[i]); break;
               case 8: penStyle = Integer.parseInt(s[i]); break;
               case 9: penWidth = Float.parseFloat(s[i]); break;
               case 10: wrapTrace = Integer.parseInt(s[i])==1; break;
               // A second character, when present, is the symbol, which matches getProperties
               // writing one only for symbol styles.
               case 11: {
                           String style = s[i];
                           if(style == null)
                               style = "0";
                           traceStyle = Integer.parseInt(""+style.charAt(0));
                           if(style.length()>1){
                               symbol = Integer.parseInt(""+style.charAt(1));
                           }
                       break;
               }
           }
        }
    }

    /**
     * Compares every display field except abr, db and link, so two headers with different
     * abbreviations but the same settings are equal, while compareTo looks only at abr. title,
     * units and the colours have to be non-null on this side.
     */
    @Override
    public boolean equals(Object o){
        if(!(o instanceof LogDef))
            return false;
        LogDef rhs = (LogDef)o;
        if(title.equals(rhs.title) && units.equals(rhs.units)){
            if(minval != rhs.minval || maxval != rhs.maxval)
                return false;
            if(asLog != rhs.asLog)
                return false;
            if(!backColour.equals(rhs.backColour) || !lineColour.equals(rhs.lineColour))
                return false;
            if(symbol != rhs.symbol)
                return false;
            return penStyle == rhs.penStyle && penWidth == rhs.penWidth && wrapTrace == rhs.wrapTrace && traceStyle == rhs.traceStyle;
        }
        return false;
    }

    /**
     * Writes one WirelineLogHeader element keyed by abr, with children indented three more than
     * the element and colour contents six more. TraceStyle always gets both digits, such as 00 or
     * 36, which is the two-character form parseXML splits.
     */
    public void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind1 = SB.getXMLIndent(indent);
        out.write(ind1+"<WirelineLogHeader Key=\""+abr+"\">\n");
        String ind = SB.getXMLIndent(indent + 3);
        out.write(ind+"<Title>"+SB.getXMLstring(title)+"</Title>\n");
        out.write(ind+"<Units>"+SB.getXMLstring(units)+"</Units>\n");
        out.write(ind+"<ScaleMinimum>"+minval+"</ScaleMinimum>\n");
        out.write(ind+"<ScaleMaximum>"+maxval+"</ScaleMaximum>\n");
        out.write(ind+"<LogScale>"+ asLog +"</LogScale>\n");

        out.write(ind+"<LineColour>\n");
        String ind2 = SB.getXMLIndent(indent + 3 + 3);
        SB.writeXMLColour(lineColour,out, ind2);
        out.write(ind+"</LineColour>\n");
        out.write(ind+"<BackgroundColour>\n");
        SB.writeXMLColour(backColour,out, ind2);
        out.write(ind+"</BackgroundColour>\n");
        out.write(ind+"<PenStyle>"+penStyle+"</PenStyle>\n");
        out.write(ind+"<PenWidth>"+penWidth+"</PenWidth>\n");
        out.write(ind+"<Wrap>"+wrapTrace+"</Wrap>\n");
        out.write(ind+"<TraceStyle>"+traceStyle+symbol+"</TraceStyle>\n");

        out.write(ind1+"</WirelineLogHeader>\n");
    }

    /**
     * Builds a definition bound to db from a WirelineLogHeader element, and the assert expects db
     * not to be connected yet. A missing numeric child makes the parse call throw, and
     * Boolean.valueOf treats any text other than true, in any case, as false.
     */
    public static LogDef parseXML(SBdb db, Element el) {
        assert !db.isConnected();
        LogDef logDef = new LogDef(db);
        logDef.abr = el.getAttributeValue("Key");
        logDef.title = el.getChildText("Title");
        logDef.units = el.getChildText("Units");
        logDef.minval = Float.parseFloat(el.getChildText("ScaleMinimum"));
        logDef.maxval = Float.parseFloat(el.getChildText("ScaleMaximum"));
        logDef.asLog = Boolean.valueOf(el.getChildText("LogScale"));
        logDef.lineColour = SB.parseColour(el.getChild("LineColour").getChild("Colour"));
        logDef.backColour = SB.parseColour(el.getChild("BackgroundColour").getChild("Colour"));
        logDef.penStyle = Integer.parseInt(el.getChildText("PenStyle"));
        logDef.penWidth = Float.parseFloat(el.getChildText("PenWidth"));
        logDef.wrapTrace = Boolean.valueOf(el.getChildText("Wrap"));

        String traceStyle = el.getChildText("TraceStyle");
        // Only a two-character value is split; any other length leaves traceStyle and symbol at 0,
        // so a one-digit value such as 3 is not applied.
        if(traceStyle.length() == 2){
            logDef.traceStyle = Integer.parseInt(""+traceStyle.charAt(0));
            logDef.symbol = Integer.parseInt(""+traceStyle.charAt(1));
        }

        return logDef;
    }

    @Override
    public LogDef getLink() {
        return link;
    }

    public void setLink(LogDef link) {
        this.link = link;
    }
}
