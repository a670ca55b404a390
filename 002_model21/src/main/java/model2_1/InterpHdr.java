/*
 * Holds one interpretation version from the INTERP table (ID, description and audit data) and
 * keeps it in step with the database. Headers come from loading one row, from loading every row
 * into a map keyed by ID (with ID 0 put in first as the default version), or from inserting a new
 * row after a case-insensitive name check. When no database is connected, IDs and descriptions
 * live in memory only. refresh compares stored updated timestamps with that map and reloads, adds
 * or drops headers. delete clears the ID from a fixed list of tables, and findWells and
 * findChartComponents report where the version is used.
 */
package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;

/**
 * Ordering uses the description ignoring case, while equality needs both the ID and the exact
 * description, so two headers can compare as 0 without being equal.
 */
public class InterpHdr extends Observable implements Comparable, SbugsLink {
    public static final String defaultText = "Default Version";
    private final SBdb sbdb;
    private final int interpID;
    private String description;
    private Audit audit = new Audit();
    private InterpHdr link = null;
    private static final String DEFAULT_SUFFIX_STRING = " (Default)";
    // don't append suffix by default
    private static boolean DEFAULT_SUFFIX = false;    

    /**
     * Takes the audit object as given. loadAll and copyToWorkspace build headers through this
     * constructor.
     */
    private InterpHdr(SBdb db, int interpID, String description, Audit audit) {
        sbdb = db;
        this.interpID = interpID;
        this.description = description;
        this.audit = audit;
    }    
    
    /**
     * The copy keeps the source's ID and description but belongs to the workspace database. It
     * gets an Audit built from the source's audit, and link points back at the source header.
     */
    static InterpHdr copyToWorkspace(SBdb ws, InterpHdr hdr) {
        InterpHdr wsHdr;
        
        wsHdr = new InterpHdr(ws, hdr.interpID, hdr.description,
                new Audit(hdr.audit));
        wsHdr.link = hdr;
        return wsHdr;
    }
    
    @Override
    public InterpHdr getLink() { return link; }
    
    public SBdb getDatabase() { return sbdb; }
    
    public void setLink(InterpHdr hdr) { link = hdr; }
    
    public int getInterpID() { return interpID; }

    public String getDescription() { return description; }

    public int getCreator() { return audit.creator; }
    
    public Date getCreated() { return audit.created; }
    
    Date getUpdated() { return audit.updated; } /* package scope */
    
    /**
     * Load just the requested entry from the jdbc database.
     * @param ID An interp_id in the jdbc database.
     */
    InterpHdr(SBdb sbdb, int ID) throws SQLException { /* package scope */
        this.sbdb = sbdb;
        // If there is no connection or no matching row, this becomes the default version: ID 0,
        // defaultText, and the Audit from the field initializer. Every branch assigns the final
        // interpID exactly once.
        if (sbdb.isConnected()) {
            String sql = "SELECT descrip,"+Audit.sqlFieldString()+" FROM "+sbdb.DBTableName("INTERP")+
                    " WHERE interp_id="+ID;
            try(Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if(rs.next()) {
                    interpID = ID;
                    description = rs.getString("descrip");
                    // A null or empty stored description is shown as defaultText.
                    if(description == null || description.length() == 0) description = defaultText;
                    audit = new Audit(rs);
                } else {
                    description = defaultText;
                    interpID = 0;
                }
                stmt.close();
            }
        } else {
            description = defaultText;
            interpID = 0;
        }        
    }
    
    /* set/clear default suffix */
    public static void setDisplayDefault(boolean displayDefault) {
        // Static, so it changes toString for every header at once.
        DEFAULT_SUFFIX = displayDefault;
    }
    
    @Override
    public String toString() {
        // The suffix is added only for ID 0, only when the flag is set, and only when the name
        // differs from defaultText ignoring case. For example, ID 0 named "Base" shows as "Base
        // (Default)".
        if(interpID == 0 && DEFAULT_SUFFIX && !description.equalsIgnoreCase(defaultText))
            return description+"  (Default)";
        else return description;
    }
    
    @Override
    public int hashCode() { return interpID; }
    
    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        if(!(o instanceof InterpHdr)) return false;
        InterpHdr rhs = (InterpHdr) o;
        return this.interpID == rhs.interpID && description.equals(rhs.description);
    }
    
    /**
     * Create a new interp in the database
     * @param description Description of interp
     */
    InterpHdr(SBdb sbdb, String description, Integer interpID) throws InvalidFieldException, SQLException {
        this.description = description;
        this.sbdb = sbdb;
        // When connected, the name is checked against existing rows ignoring case, and a match
        // throws before anything is inserted. The new ID then comes from the INTERP_ID control
        // counter, and audit.sqlInsert supplies the audit columns. Offline, the caller's interpID
        // is used as given.
        if(sbdb.isConnected()) {
            String sql = "SELECT interp_id FROM "+sbdb.DBTableName("INTERP")
                    +" WHERE ucase(descrip)="+SB.DBString(description.toUpperCase());
            try(Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if(rs.next()) {
                    int tempInterpID = rs.getInt("interp_id");
                    throw new InvalidFieldException("A version of the name '"+description
                            +"' already exists: ID number "+tempInterpID);
                }
                this.interpID = sbdb.nextControl("INTERP","INTERP_ID");
                sql = "INSERT INTO "+sbdb.DBTableName("INTERP")+" (interp_id,descrip,"+Audit.sqlFieldString()+
                        ") VALUES ("+this.interpID+","+SB.DBString(description)+","+audit.sqlInsert(sbdb, stmt)+")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        } else {
            this.interpID = interpID;
        }
    }
    
    /**
     * @return <code>boolean</code> true if the description was changed, false if it wasn't
     */
    
    public boolean setDescription(String description) throws SBException, SQLException {
        // Returns false when the description is already the same (case-sensitive). A description
        // exactly equal to any header in sbdb.getInterps is rejected.
        if(description.equals(this.description)) return false;
        Collection c = sbdb.getInterps();
        for(Object o : c) {
            InterpHdr h = (InterpHdr) o;
            if(h.description.equals(description))
                throw new SBException("Version already exists (ID="+h.interpID);
        }
        // Offline only the field changes. Connected, update writes the row and commits before the
        // field changes.
        if(sbdb == null || ! sbdb.isConnected()) {
            this.description = description;
        } else {
            update(description);
        }
        // Marks this Observable as changed.
        setChanged();
        return true;
    }
  
    /**
     * Runs one query per interp-dependent table on a single statement, in the order below. A well
     * therefore appears once for each kind of data it holds for this version, each entry tagged
     * with that kind.
     */
    public List findWells() throws SQLException {
        List wellList = new LinkedList();
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            queryInterpTable(stmt, wellList, "IGD", "Zones");
            queryInterpTable(stmt, wellList, "IGD_ENV", "Palaeonvironments");
            queryInterpTable(stmt, wellList, "IGD_LSTRAT", "Lithostratigraphy");
            queryInterpTable(stmt, wellList, "BCMMNTS", "Comments");
            queryInterpTable(stmt, wellList, "SQPICK", "Picks");
            queryInterpTable(stmt, wellList, "INTCMMNTS", "Interval Comments");
            queryInterpTable(stmt, wellList, "EVENTS", "Events");
            queryInterpTable(stmt, wellList, "FAULTS", "Disconformities");
            queryInterpTable(stmt, wellList, "LOC", "Depth/Age curves");
        }
        return wellList;
    }
    
    private void queryInterpTable(Statement stmt, List wellList, String table, String tag)
            throws SQLException {
        // Links the data table to WELL_IDENT by well_id and to WELLS by well_code. DISTINCT gives
        // one line per well for each table, sorted by name within that table.
        String sql = "SELECT DISTINCT w.well_name,v.well_code FROM "+sbdb.DBTableName(table)+" i,"+
            sbdb.DBTableName("WELLS")+" w,"+sbdb.DBTableName("WELL_IDENT")+" v "+
            " WHERE i.well_id=v.well_id AND i.interp_id="+interpID+
                " AND v.well_code=w.well_code ORDER BY well_name";
        try(ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
            while(rs.next()) {
                String item = rs.getString("well_name")+" ("+rs.getString("well_code")+") - "+
                        tag;
                wellList.add(item);
            }
        }
    }
    
    /**
     * Block members are listed as "Well block: X, Panel: Y - tag". Each correlation table adds
     * "Chart: name - tag" for every chart that uses this version.
     */
    public List findChartComponents() throws SQLException {
        List charts = new LinkedList();
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            queryBlockTemplate(stmt, charts, "CHTBLOCKMBR", "Block member");
            queryCorrTemplate(stmt, charts, "CHTCORROCC", "Custom correlation scheme");
            queryCorrTemplate(stmt, charts, "CHTCORROCC_STD", "Standard event correlation");
            queryCorrTemplate(stmt, charts, "CHTCORROCC_STD_UNIT", "Standard unit correlation");
        }
        return charts;
    }
    
    private void queryBlockTemplate(Statement stmt, List wellList, String table, String tag) throws SQLException {
        String sql = "SELECT DISTINCT b.descr as block, p.descr as panel FROM "+sbdb.DBTableName(table)+" t,"+
            sbdb.DBTableName("chtblock")+" b,"+sbdb.DBTableName("chtpanl")+" p "+
            " WHERE t.block_id=b.block_id AND t.interp_id="+interpID+
                " AND p.panel_id=t.panel_id";
        try(ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
            while(rs.next()) {
                String item = "Well block: "+rs.getString("block")+", Panel: "+rs.getString("panel")+" - "+
                        tag;
                wellList.add(item);
            }
        }
    }

    private void queryCorrTemplate(Statement stmt, List wellList, String table, String tag) throws SQLException {
        String sql = "SELECT DISTINCT c.descr as chart FROM "+sbdb.DBTableName(table)+" t,"+
            sbdb.DBTableName("chart")+" c"+
            " WHERE t.chart_id=c.chart_id AND t.interp_id="+interpID;
        try(ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
            while(rs.next()) {
                String item = "Chart: "+rs.getString("chart")+" - "+
                        tag;
                wellList.add(item);
            }
        }
    }
    
    void delete() throws SQLException, SBException {
        // ID 0 can never be deleted. For other IDs, every listed table loses its rows for the ID,
        // and the INTERP row itself is removed last. After that the header is taken out of sbdb's
        // in-memory set.
        if(interpID == 0) throw new SBException("You cannot delete the default version");
        // delete dependencies
        String[] tables = { "IGD", "IGD_LSTRAT", "SQPICK", "SBSSR", "IGD_ENV", "IGD_COLMAP",
            "INTCMMNTS", "BCMMNTS", "IGD_HDR", "FAULTS", "SBCHCLIN", "EVENTS", 
            "LOCNODE", "LOC", "INTERP"};
        int nRows;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String table : tables) {
                String sql = "DELETE FROM "+sbdb.DBTableName(table)+" WHERE interp_id="+interpID;
                nRows = stmt.executeUpdate(sbdb.modQuery(sql));
                System.out.println("Deleted from "+table+": "+nRows+" rows");
            }
        }
        sbdb.removeInterp(this);
    }
    
    void update(String description) throws SBException, SQLException {
        // The changes go into a copy of the audit. Description and audit are replaced only after
        // the UPDATE succeeds, so a failed statement leaves this object unchanged, and then the
        // connection is committed.
        Audit temp = new Audit(audit);
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE "+sbdb.DBTableName("INTERP")+" SET descrip="+SB.DBString(description)+","+
                temp.sqlUpdate(sbdb, stmt, false)+" WHERE interp_id="+interpID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.description = description;
        this.audit = temp;
        sbdb.getDatabase().commit();
    }
    
    @Override
    public int compareTo(Object rhs) {
        return description.compareToIgnoreCase(((InterpHdr) rhs).description);
    }
    
    static void loadAll(SBdb sbdb, HashMap<Integer, InterpHdr> interps)
            throws SQLException { /* package scope */
        // The default entry goes in first. An INTERP row with ID 0 read below would replace it
        // under the same key.
        interps.put(0, new InterpHdr(sbdb, 0));
        if(sbdb == null || ! sbdb.isConnected()) return;
        String sql = "SELECT interp_id,descrip,"+Audit.sqlFieldString()+" FROM "+
                    sbdb.DBTableName("INTERP");
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
                int interpID = rs.getInt("interp_id");
                String description = rs.getString("descrip");
                if(description == null || description.length() == 0) description = defaultText;
                InterpHdr interp = new InterpHdr(sbdb, interpID, description,
                        new Audit(rs));
                interps.put(interp.getInterpID(), interp);
            }
        }
    }
    
    /**
     * Reads the ID and updated time of every INTERP row. For a known ID with a newer timestamp,
     * the row is reloaded and its description and audit are copied into the existing object, so
     * references held elsewhere stay current. Unknown IDs get new headers. The return value is the
     * last header changed or added, otherwise the first header dropped, otherwise null.
     */
    static InterpHdr refresh(Statement stmt, SBdb SB,
            HashMap<Integer, InterpHdr> interpHdrs) throws SQLException {
        String sql = "SELECT interp_id,updated ";
        sql+=" FROM "+SB.DBTableName("INTERP");
        sql = SB.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        InterpHdr notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        while(rs.next()) {
            int key = rs.getInt("interp_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;
            for(InterpHdr o : interpHdrs.values()) {
                if(o.getInterpID() != key) continue;
                found = true;
                if(time != null && time.after(o.getUpdated())) {
                    InterpHdr hdr = new InterpHdr(SB, key);
                    o.description = hdr.description;
                    o.audit = hdr.audit;
                    notifier = o;
                }
                break;
            }
            if(!found) {
                notifier = new InterpHdr(SB, key);
                interpHdrs.put(key, notifier);
            }
        }
        // drop headers no longer present in the database
        if(keys.size() < interpHdrs.size()) {
            Iterator<InterpHdr> it = interpHdrs.values().iterator();
            while(it.hasNext()) {
                InterpHdr o = it.next();
                if(o.getInterpID() != 0 && !keys.contains(o.getInterpID())) {
                    it.remove();
                    if(notifier == null) notifier = o;
                }
            }
        }
        return notifier;
    }
    
    /**
     * Fetch the initials of the analyst who logged to the header.
     * @return <code>String</code> Initials of the analyst.
     */
    public String getCreatorString() throws SQLException, SBException {
        // Looks up the user by creator ID and returns an empty string when none is found.
        Userdef user = sbdb.getUser(getCreator());
        if(user == null) return "";
        return user.getAbr();
    }
    
    public String getCreatedString() {
        // Formatted with SB.df. Empty when the audit has no creation date.
        if(getCreated() != null)
            return SB.df.format(getCreated());
        return "";
    }

    void setAnalyst(Userdef analyst) throws SQLException, SBException { /* package scope */
        // Only headers that are not tied to a connected database may take an analyst. It is
        // recorded as the user ID in the audit.
        if(sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set analyst on connected interpHdr: "+this);
        audit.setAnalyst(analyst.getUsrID());
    }
   
}
