/*
 * Holds one environment scheme: an ordered list of named terms, each with a colour and an optional
 * comment, where a term's number is its 1-based position in the list. A scheme is built from
 * database rows, from an XML element or from a DEX section, and is written back as SQL inserts,
 * DEX text or XML. Interval rows (IGD_ENV) and sample rows (SMPDTL) store term numbers, so
 * update() and reassignFromLink() renumber those rows before the list changes. A second scheme can
 * be set as the link, and each term is matched to it by name. A stored scheme on a connected
 * database is read-only to the row editors, which work only on unstored schemes or workspace
 * copies.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

/**
 * Ordering compares this scheme's name with the other object's toString, so any object can be
 * passed to compareTo.
 */
public class EnvScheme extends SBRestrictable implements SbugsStatus, Comparable, SbugsLink {

	/**
	 * getTerm returns this text for an index outside the list, and getTermIndex maps it back to 0,
	 * so term number 0 means no term.
	 */
	private static final String NOTERMTEXT = "<no term>";
    
    /**
     * Holds one class of the scheme. linkTerm is the 1-based index of the matching term in the
     * linked scheme, or 0 when there is no match. nOccs is a usage count that callers set.
     */
    private static class EnvTerm {
        String name;
        String comment;
        /**
         * Cyan is the default colour, and setColour falls back to the same colour when given null.
         */
        Color colour = Color.CYAN;
        int nOccs;
        int linkTerm;
        
        EnvTerm(String s) {
            // A null name becomes an empty string, so the name comparisons in match and
            // getTermIndex never meet a null name.
            if(s == null) s = "";
            name = s;
        }
    }
    
    /**
     * These IGD_ENV columns each hold a term number of this scheme. Counting, renumbering and
     * reassignment visit all five.
     */
    private static final String[] intervalFields = {"up","ud","lp","ld","qual"};
    /**
     * These SMPDTL columns hold term numbers for samples whose analysis header refers to this
     * scheme.
     */
    private static final String[] analysisFields = {"proximal","distal"};
    
	/**
	 * The database loader rejects term_no values outside 1..30. insertRow refuses once size+1
	 * reaches 30, so editing stops at 29 rows.
	 */
	private static final int MAXCLASSES = 30;
        
	private final SBdb sbdb;
    /**
     * 0 means not stored. store() assigns a new value, and the guards in the editors, update and
     * delete test it.
     */
    private int ID;
    private String name;
    /**
     * The linked scheme. setLink fills each term's linkTerm from it and sets status.
     */
    EnvScheme link = null;

    /**
     * Order matters: position i is term number i+1, and that number is what interval and sample
     * rows store.
     */
    private final LinkedList<EnvTerm> classes = new LinkedList<>();

    private Audit audit = new Audit();
    
    /**
     * Starts as UNKNOWN. setLink changes it to STORED, PARTSTORED or NOTSTORED.
     */
    Color status = UNKNOWN;
    
    /**
     * Starts with an empty term list and acm 0. The caller supplies the ID.
     */
    public EnvScheme(SBdb sbdb, int ID, String name) {
       super("ENV_SCH","ENVSCH_ID",false);
       this.sbdb = sbdb;
       this.ID = ID;
       this.name = name;
       setAcm(0);
    }
    
    /**
     * Copies each term's name, colour and comment, but not nOccs or linkTerm. If both schemes
     * share a database, the audit is simply copied. If copying from an unconnected source into a
     * connected one, the audit is built from both databases. If copying from a connected source
     * into an unconnected workspace, the copy also takes the source's ID and keeps the source as
     * its link. Any other pairing, where both are connected or neither is, throws
     * IllegalStateException.
     */
    public static EnvScheme createCopy(EnvScheme rhs, SBdb sbdb) throws SQLException, SBException {
        EnvScheme es = new EnvScheme(sbdb,0,rhs.name);
        for(EnvTerm t : rhs.classes) {
            EnvTerm et = new EnvTerm(t.name);
            et.colour = t.colour;
            et.comment = t.comment;
			es.classes.add(et);
        }
        es.setAcm(rhs.getAcm());
        
        if(sbdb != rhs.sbdb) {
            if(sbdb.isConnected() && !rhs.sbdb.isConnected()) {
                es.audit = new Audit(sbdb, rhs.sbdb, rhs.audit);
            }
            else if(!sbdb.isConnected() && rhs.sbdb.isConnected()) {
                es.audit = new Audit(rhs.audit);
                es.audit.fillWorkspace(rhs.sbdb, sbdb);
                es.link = rhs;
                es.ID = rhs.ID;
            }
            else {
                throw new IllegalStateException("Illegal Env Scheme copy");
            }
        }
        else {
            es.audit = new Audit(rhs.audit);
        }
        
        return es;
    }
        
    /**
     * Reads the SchemeName and SchemeID children, an optional Audit element and every Member
     * element. A non-numeric SchemeID throws NumberFormatException from parseInt. Comments are not
     * read from the XML.
     */
    EnvScheme(SBdb workspace, Element xml) throws ParseException, SQLException, SBException {
        super("ENV_SCH","ENVSCH_ID",false);
        this.sbdb = workspace;
        
        String text;
        if((text = xml.getChildText("SchemeName")) != null) name = text;
        
        if((text = xml.getChildTextNormalize("SchemeID")) != null) ID = Integer.parseInt(text);
        
        Element auditEl = xml.getChild("Audit");
        if(auditEl != null) {
            audit = new Audit(workspace,auditEl);
        }
        else {
            // The default empty Audit is kept and only a warning is printed.
            System.out.println("Warning: no audit info for Scheme: " + this);
        }
        
        // Members are found at any depth, and their document order sets the term numbers. A Member
        // without a Term child is skipped.
        Iterator it = xml.getDescendants(new ElementFilter("Member"));
        while (it.hasNext()) {
            Element memberEl = (Element) it.next();
            EnvTerm term = null;
            if((text = memberEl.getChildTextNormalize("Term")) != null) term = new EnvTerm(text);
            if(term == null) continue;
            Element colEl = memberEl.getChild("Colour");
            // The colour is optional. Without it the term keeps the cyan default.
            if(colEl != null) term.colour = SB.parseColour(colEl);
            classes.add(term);
        } 
		setAcm(0);
    }
    
    /**
     * These accessors take a 1-based term number. Passing 0 or a number above the count throws
     * IndexOutOfBoundsException from the list.
     */
    public Color getColour(int indexNumber) {return classes.get(indexNumber-1).colour;}
    public String getComment(int indexNumber) {return classes.get(indexNumber-1).comment;}
    public int getNoccs(int indexNumber) {return classes.get(indexNumber-1).nOccs;}
    public void setNoccs(int indexNumber, int n) {classes.get(indexNumber-1).nOccs = n;}


    /**
     * Labels are compared case-insensitively. Each "Column Name" adds a term, and a "Colour" line
     * applies to the most recent column. A colour that comes before any column is dropped. The
     * name stays "Dex scheme" unless a "Scheme name" label appears.
     */
    EnvScheme(DEXFile.DEXsection section, SBdb db) throws SBException, SQLException {
        super("ENV_SCH","ENVSCH_ID",false);
        this.sbdb = db;
        name = "Dex scheme";
        for(int i = 0; i < section.label.size(); i++) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = ((String) section.value.get(i)).trim();
            if(label.equalsIgnoreCase("Scheme ID")) {
                ID = Integer.parseInt(value);
            }
            else if(label.equalsIgnoreCase("Scheme name")) {
                name = value;
            }
            else if(label.equalsIgnoreCase("Number of columns")) {
            }
            else if(label.equalsIgnoreCase("Column Name")) {
                classes.add(new EnvTerm(value));
            }
            else if(label.equalsIgnoreCase("Colour")) {
                if(!classes.isEmpty()) classes.getLast().colour = ColourUtils.getColour(value);
            }
        }
		setAcm(0);
    }
    
	@Override
    public int compareTo(Object o) {return name.compareTo(o.toString());}
	
    public Date getCreated() {return audit.created;}
    public int getCreator() {return audit.creator;}
    public Date getModified() {return audit.modified;}
    public int getModifier() {return audit.modifier;}
    
    /**
     * True only when both schemes have the same number of terms with exactly equal names in the
     * same order. The comparison is case-sensitive, unlike getTermIndex, and colours and comments
     * are ignored.
     */
    public boolean match(EnvScheme rhs) {
        if(classes.size() != rhs.classes.size()) return false;
        for(int i = 0; i < classes.size(); i++) {
            if(!classes.get(i).name.equals(rhs.classes.get(i).name)) return false;
        }
        return true;
    }

	public Color getStatus() {return status;}
	
	public String statusString() {return name;}

	@Override
	public EnvScheme getLink() {return link;}
    /**
     * termIndex is 1-based in this scheme. With a link, term 3 whose linkTerm is 5 returns
     * link.getTerm(5). An unmatched term, or no link at all, returns null.
     */
    public String getLinkTerm(int termIndex) {
        if(link == null) return null;
        if(classes.get(termIndex-1).linkTerm > 0) return link.getTerm(classes.get(termIndex-1).linkTerm);
        return null;
    }
    public String getLinkComment(int termIndex) {
        if(link == null) return null;
        if(classes.get(termIndex-1).linkTerm > 0) return link.getComment(classes.get(termIndex-1).linkTerm);
        return null;
    }
    public Integer getLinkTermIndex(int termIndex) {
        if(link == null) return null;
        if(classes.get(termIndex-1).linkTerm > 0) return classes.get(termIndex-1).linkTerm;
        return null;
    }
    /**
     * Returns white, rather than null, when there is no link or no match.
     */
    public Color getLinkColour(int termIndex) {
        if(link == null) return Color.WHITE;
        if(classes.get(termIndex-1).linkTerm > 0) return link.getColour(classes.get(termIndex-1).linkTerm);
        return Color.WHITE;
    }
    
    /**
     * The name is looked up in the linked scheme, and an unknown name throws SBException. "<no
     * term>" gives 0, which clears the mapping.
     */
    public void setLinkTerm(int termIndex, String className) throws SBException {
        if(link == null) return;
        classes.get(termIndex-1).linkTerm = link.getTermIndex(className);
    }
    
    /**
     * Clears every mapping first, then matches each term by name case-insensitively. Example:
     * terms A,B against a link holding B,A,C give linkTerm 2 and 1, and status STORED. Any term
     * the link lacks stays 0 and makes the status PARTSTORED. A null link gives NOTSTORED.
     */
    public void setLink(EnvScheme scheme) {
        for(EnvTerm t : classes) t.linkTerm = 0;
        link = scheme;
        if(link != null) {
            boolean allMatched = true;
            for(EnvTerm t : classes) {
                try {
                    t.linkTerm = link.getTermIndex(t.name);
                }
                catch(Exception ex) {
                    allMatched = false;
                }
            }
            status = allMatched ?  STORED : PARTSTORED;
        }
        else {
            status = NOTSTORED;
        }
    }

    @Override
    public String toString() {
        // An empty name with ID 7 shows as "Scheme ID no. 7".
        if(name.length() == 0 && ID != 0) return "Scheme ID no. " + ID;
        return name;
    }
    
    // read-only full Scheme fetch
    EnvScheme(SBdb sbdb, int schemeId) throws SQLException {
       super("ENV_SCH","ENVSCH_ID",false);
       this.sbdb = sbdb;
       String sql = "SELECT name,acm," 
            + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("ENV_SCH")
                + " WHERE envsch_id=" + schemeId;
       try(Statement stmt = sbdb.getDatabase().createStatement()) {
           ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
           if(rs.next()) {
                this.ID = schemeId;
                name = SB.getDBString(rs, "name");
                setAcm(rs.getInt("acm"));
                audit = new Audit(rs);
                // The same Statement is reused for the member query, so the header result set is
                // closed first.
                rs.close();

                // now get Scheme members detail
                sql ="SELECT term_no, term, red, green, blue, comments FROM " + sbdb.DBTableName("ENVSCHMBR")
                    + " WHERE envsch_id=" + schemeId + " ORDER BY term_no";

                rs = stmt.executeQuery(sbdb.modQuery(sql));

                while(rs.next()) {
                    int i = rs.getInt("term_no")-1;
                    // i is term_no-1, so only term_no values 1 to MAXCLASSES pass.
                    if(i >= MAXCLASSES || i < 0) {
                        throw new IllegalStateException("Incorrect term_no " + i +
                                " found in ENVSCHMBR for scheme ID: " + schemeId + "\nMax no. allowable classes=" + MAXCLASSES);
                    }
                    EnvTerm t = new EnvTerm(SB.getDBString(rs, "term"));
                    int r = rs.getInt("red");
                    int g = rs.getInt("green");
                    int b = rs.getInt("blue");
                    t.colour = new Color(r,g,b);
                    t.comment = rs.getString("comments");
                    classes.add(t);
                }
            }
       }
    }
    
    /**
     * With an existing scheme, its name, audit and terms are replaced in place, so references held
     * elsewhere see the refreshed data. Its acm, link and status are left unchanged. Loaded terms
     * have linkTerm 0. A mismatched ID throws before any query runs.
     */
    static EnvScheme load(SBdb sbdb, int schID, EnvScheme scheme) throws SQLException, SBException {
        if(scheme != null && scheme.getID() != schID) {
            throw new IllegalArgumentException("Attempt to refresh env scheme using different ID");
        }
        EnvScheme temp = new EnvScheme(sbdb,schID);
        
        if(scheme != null) {
            scheme.name = temp.name;
            scheme.audit = new Audit(temp.audit);
            scheme.classes.clear();
            scheme.classes.addAll(temp.classes);
        }
        else {
            scheme = temp;
        }
        return scheme;
    }
    
    
    /**
     * The guard blocks edits to a stored scheme on a connected database. insertPoint is 0-based,
     * from 0 to size. Every term after the insert point moves up one number.
     */
    public void insertRow(int insertPoint) throws SBException {
        if(ID > 0 && sbdb != null && sbdb.isConnected()) {throw new  SBException("Attempt to update env scheme");}
        if(classes.size()+1 >= MAXCLASSES) {throw new SBException("Maxiumum number of classes (" + MAXCLASSES + ") reached");}
        classes.add(insertPoint, new EnvTerm(""));
    }
    
    public void addRow() throws SBException {insertRow(classes.size());}
    
    /**
     * row is 0-based here, unlike the 1-based getters. The range check only covers the upper
     * bound, and a null term is stored as an empty string.
     */
    public void setTerm(int row, String term) throws SBException {
        if(ID > 0 && sbdb != null && sbdb.isConnected()) {throw new  SBException("Attempt to update env scheme");}
        if(row >= classes.size()) {throw new SBException("Attempt to update env scheme row: " + row + " outside range: " + classes.size());}
        if(term == null) term = "";
        classes.get(row).name = term;
    }
    
    public void setColour(int row, Color colour) throws SBException, SQLException {
        if(ID > 0 && sbdb != null && sbdb.isConnected()) {throw new  SBException("Attempt to update env scheme");}
        if(row >= classes.size()) {throw new SBException("Attempt to update env scheme row: " + row + " outside range: " + classes.size());}
        if(colour == null) colour = Color.CYAN;
        classes.get(row).colour = colour;
    }
    
    /**
     * A comment that is blank after trimming is stored as null.
     */
    public void setComment(int row, String comment) throws SBException, SQLException {
        if(ID > 0 && sbdb != null && sbdb.isConnected()) {throw new  SBException("Attempt to update env scheme");}
        if(row >= classes.size()) {throw new SBException("Attempt to update env scheme row: " + row + " outside range: " + classes.size());}
		comment = comment.trim();
		if(comment.isEmpty()) comment = null;
	    classes.get(row).comment = comment;
    }

    /**
     * 0-based. Later terms shift down one number. Unlike the other editors, the guard here throws
     * an unchecked exception.
     */
    public void deleteRow(int deletePoint) { 
        if(ID > 0 && sbdb != null && sbdb.isConnected()) {throw new IllegalStateException("Attempt to update env scheme");}
        classes.remove(deletePoint);
    }
    
    /**
     * The match is case-insensitive, because both sides are uppercased. Once the scheme is stored,
     * its own row is excluded, so keeping its current name still counts as unique.
     */
    public boolean checkNameUnique() throws SQLException{
        // single quotes doubled so the name cannot break out of the SQL literal
        String sql = "SELECT envsch_id FROM " + sbdb.DBTableName("ENV_SCH")
            + " WHERE ucase(name)='" + name.toUpperCase().replace("'", "''") + "'";
        if(ID != 0) sql += " AND envsch_id <> " + ID;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            boolean unique = true;
            if(rs.next()) unique = false;
            return unique;
        }
    }
    
    /**
     * Counts all interval rows that use this scheme, whatever their terms. This differs from
     * getNoccs(int), which returns the cached per-term count.
     */
    public int getNoccs() throws SQLException {
        String sql = "SELECT count(envsch_id) as nOcc FROM " + sbdb.DBTableName("IGD_ENV")
            + " WHERE envsch_id=" + ID;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs  = 0;
            if(rs.next()) nDbOccs  = rs.getInt("nOcc");

            return nDbOccs;
        }
    }
    
    public int getNAnalyHdrOccs() throws SQLException {
        String sql = "SELECT count(envsch_id) as nOcc FROM " 
			+ sbdb.DBTableName("ANALY_HDR")
            + " WHERE envsch_id=" + ID;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs  = 0;
            if(rs.next()) nDbOccs  = rs.getInt("nOcc");

            return nDbOccs;
        }
    }
    
    /**
     * An entryNo above 0 keeps only rows that use that term number in any of the five interval
     * columns or either sample column. 0 lists every well that uses the scheme. Interval wells
     * come first, then sample-analysis wells, each group sorted by well name. Each entry is "name
     * (code) ", and the second group adds " - Sample analyses".
     */
    public List getOccs(int entryNo) throws SQLException {
        String sql = "SELECT DISTINCT w.well_name,v.well_code FROM " + sbdb.DBTableName("IGD_ENV")
            + " i,"
            + sbdb.DBTableName("WELL_IDENT") + " v,"
            + sbdb.DBTableName("WELLS") + " w"
            + " WHERE i.envsch_id=" + ID
            + " AND i.well_id=v.well_id AND v.well_code=w.well_code";
        if(entryNo > 0) sql += " AND (i.up=" + entryNo + " OR i.ud=" + entryNo
            + " OR i.lp=" + entryNo + " OR i.ld=" + entryNo + " OR i.qual=" + entryNo + ")";
        sql += " ORDER BY well_name";
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List occs = new ArrayList();
            while(rs.next()) {
                occs.add(rs.getString("well_name")+ " (" + rs.getString("well_code") + ") ");
            }
            sql = "SELECT DISTINCT w.well_name,v.well_code FROM " + sbdb.DBTableName("SMPDTL") + " s,"
                + sbdb.DBTableName("WELL_IDENT") + " v,"
                + sbdb.DBTableName("WELLS") + " w,"
                + sbdb.DBTableName("ANALY_HDR") + " h"
                + " WHERE h.envsch_id=" + ID
                + " AND h.well_id=s.well_id AND h.analy_id=s.analy_id AND h.well_id=v.well_id AND v.well_code=w.well_code";
            if(entryNo > 0) sql += " AND (s.proximal=" + entryNo + " OR s.distal=" + entryNo + ")";
            sql += " ORDER BY well_name";
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
                occs.add(rs.getString("well_name")+ " (" + rs.getString("well_code") + ") - Sample analyses");
            }
            return occs;
        }
    }

    /**
     * Runs five count queries for each term and caches the results in nOccs.
     */
    public void setDBOccs() throws SQLException {
        for(int entry = 1; entry <= classes.size(); entry++) {setNoccs(entry,getNdbOccs(entry));}
    }
    
    /**
     * Sums one count for each interval column. A row with up=2 and lp=2 therefore adds 2 to entry
     * 2's total.
     */
    public int getNdbOccs(int entry) throws SQLException {
        int occs = 0;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            for(String field : intervalFields) {
                String sql = "SELECT count(well_id) as total FROM " + sbdb.DBTableName("IGD_ENV")
                    + " WHERE envsch_id=" + ID + " AND " + field + "=" + entry;
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while(rs.next()) occs += rs.getInt("total");
            }
        }
        return occs;
    }
    
    /**
     * Counts sample rows whose analysis header uses this scheme, once for each of the two sample
     * columns.
     */
    private int getNdbAnalyOccs(int entry) throws SQLException {
        int occs = 0;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            for(String field : analysisFields) {
                String sql = "SELECT count(*) as total FROM " + sbdb.DBTableName("SMPDTL")
                    + " s  INNER JOIN " + sbdb.DBTableName("ANALY_HDR") + " h  ON (s.WELL_ID=h.WELL_ID AND s.ANALY_ID=h.ANALY_ID AND h.ENVSCH_ID=" + ID 
                    + " AND s." + field + "=" + entry + ")";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while(rs.next()) occs += rs.getInt("total");
            }
        }
        return occs;
    }

    /*
     * remove all entries from DB that are using Scheme.
     */
    void deleteEntries() throws SQLException {
        if(ID != 0) {
            String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV")
                    + " WHERE envsch_id=" + ID;;
            try(Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }             
    }
    
    /**
     * Member and access rows are deleted before the header row they refer to by envsch_id. No
     * commit is issued here, and an unstored scheme is a no-op.
     */
    void delete() throws SQLException, SBPermissionException {
        if(ID != 0) {
            if(!canWrite(sbdb)) throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
               
            String[] sql = new String[3];
            sql[0] = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR")
                    + " WHERE envsch_id=" + ID;
            sql[1] = "DELETE FROM " + sbdb.DBTableName("ENV_SCH_ACL")
                    + " WHERE envsch_id=" + ID;
            sql[2] = "DELETE FROM " + sbdb.DBTableName("ENV_SCH")
                    + " WHERE envsch_id=" + ID;
            
            try(Statement stmt = sbdb.getDatabase().createStatement()){
                for(String sqlq :sql) {
                    stmt.executeUpdate(sbdb.modQuery(sqlq));
                }
            }
        }
    }
            
    /**
     * Writes rhs's name and terms into this stored scheme. When the term count changes, interval
     * and sample rows are first renumbered to the terms' new positions in rhs. The database is
     * committed before this object's fields change.
     */
    public void update(EnvScheme rhs) throws SQLException, SBPermissionException, SBException {
        if(ID == 0) {throw new IllegalArgumentException("Attempt to update unstored EnvScheme");}
        if(!canWrite(sbdb)) throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
        
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql;
            Audit intervalAudit = new Audit();

            // check for deleted Terms and see if any used intervals
            if(rhs.getNClasses() != getNClasses()) {
                int[] occs = new int[classes.size()];
                int termIndex = 1;
                for(EnvTerm t : classes) {
                    int nOccs = getNdbOccs(termIndex);
                    nOccs += getNdbAnalyOccs(termIndex);
                    if(nOccs > 0 && !rhs.hasTerm(t.name)) {
                        throw new SBException("Can't delete a term which is used in intervals or analyses");
                    }
                    occs[termIndex-1] = nOccs;
                    termIndex++;
                }

                // if shrinking new indices will be the user supplied order so no re-labelling issues
                if(rhs.getNClasses() < getNClasses()) {
                    termIndex = 1;
                    for(EnvTerm t : classes) {
                        if(occs[termIndex-1] > 0) {
                            if(rhs.getTermIndex(t.name) != termIndex) {
                                int newTermIndex = rhs.getTermIndex(t.name);
                                for(String field : intervalFields) {
                                    sql = "UPDATE " + sbdb.DBTableName("IGD_ENV")
                                        + " SET " + field + "=" + newTermIndex
                                        + "," + intervalAudit.sqlUpdate(sbdb,stmt,false)
                                        + " WHERE " + field + "=" + termIndex + " AND envsch_id=" + ID;
                                    stmt.executeUpdate(sbdb.modQuery(sql));
                                }
                                for(String field : analysisFields) {
                                    sql ="UPDATE " + sbdb.DBTableName("SMPDTL") + " s SET " + field + "=" + newTermIndex
                                        + "," + intervalAudit.sqlUpdate(sbdb,stmt,false)
                                        + " WHERE EXISTS (SELECT * FROM " + sbdb.DBTableName("ANALY_HDR")
                                            + " WHERE well_id=s.well_id AND analy_id=s.analy_id AND envsch_id=" + ID
                                            + " AND s." + field + "=" + termIndex + ")";
                                    stmt.executeUpdate(sbdb.modQuery(sql));
                                }
                            }
                        }
                        termIndex++;
                    }
                }
                else {
                    // changing indices may clash with existing indices so modify from "right-to-left"
                    for(termIndex = getNClasses(); termIndex>0; termIndex--) {
                        EnvTerm t = classes.get(termIndex-1);
                        if(occs[termIndex-1] > 0 && rhs.getTermIndex(t.name) != termIndex) {
                            if(occs[termIndex-1] > 0) {
                                int newTermIndex = rhs.getTermIndex(t.name);
                                for(String field : intervalFields) {
                                    sql = "UPDATE " + sbdb.DBTableName("IGD_ENV")
                                        + " SET " + field + "=" + newTermIndex
                                        + "," + intervalAudit.sqlUpdate(sbdb,stmt,false)
                                        + " WHERE " + field + "=" + termIndex + " AND envsch_id=" + ID;
                                    stmt.executeUpdate(sbdb.modQuery(sql));
                                }
                                for(String field : analysisFields) {
                                    sql ="UPDATE " + sbdb.DBTableName("SMPDTL") + " s SET " + field + "=" + newTermIndex
                                        + "," + intervalAudit.sqlUpdate(sbdb,stmt,false)
                                        + " WHERE EXISTS (SELECT * FROM " + sbdb.DBTableName("ANALY_HDR")
                                            + " WHERE well_id=s.well_id AND analy_id=s.analy_id AND envsch_id=" + ID
                                            + " AND s." + field + "=" + termIndex + ")";
                                    stmt.executeUpdate(sbdb.modQuery(sql));
                                }
                            }
                        }
                    }
                }
            }
            
            // delete classes
            sql = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR")
                   + " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));

            // now we know the system is self consistent update master data
            Audit temp = new Audit(audit);
            sql = "UPDATE " + sbdb.DBTableName("ENV_SCH")
                +" SET name=" +  SB.DBString(rhs.name.trim())
                + "," + temp.sqlUpdate(sbdb,stmt,false)
                +  " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));

            //insert classes
            for(String s : rhs.getClassesSQLInsert(ID))stmt.executeUpdate(sbdb.modQuery(s));
            audit = temp;
        }
        // If any statement above throws, this object's name and terms stay as they were.
        sbdb.commit();

        // local changes last so can restore values if there were any problems
        name = rhs.name.trim();
        classes.clear();
        for(EnvTerm t : rhs.classes) {
            EnvTerm n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            classes.add(n);
        }
        sbdb.refresh();
    }
    
    Date getUpdated() {return audit.updated;}
    
    /**
     * Only an unstored scheme on a connected database can be stored. The header row goes in before
     * its members. ID is set only after all the inserts succeed, so a failure leaves it at 0. No
     * commit is issued here.
     */
    void store() throws SQLException, SBException, SBPermissionException {
        if(ID > 0 || !sbdb.isConnected()) {throw new IllegalStateException("Illegal attempt to store EnvScheme");}
        if(!canWrite(sbdb)) throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            int tempID = sbdb.nextControl("ENV_SCH", "ENVSCH_ID");
            String sql = "INSERT INTO " + sbdb.DBTableName("ENV_SCH")
                    + " (envsch_id,name,"
                    + Audit.sqlFieldString() + " ) VALUES "
                    + "(" + tempID + "," + SB.DBString(name)
                    + "," + audit.sqlInsert(sbdb,stmt)
                    + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
                for(String s : getClassesSQLInsert(tempID))stmt.executeUpdate(sbdb.modQuery(s));
            ID = tempID;
        }
    }
    
    /**
     * Builds one INSERT per term, with term_no equal to position+1. Example: a red second term
     * gives (id, 2, name, 255, 0, 0, comment).
     */
    private String[] getClassesSQLInsert(int tempID) {
        String[] sql = new String[classes.size()];
        for(int i = 0; i < classes.size(); i++) {
            EnvTerm t = classes.get(i);
            sql[i] = "INSERT INTO " + sbdb.DBTableName("ENVSCHMBR")
                    + " (envsch_id,term_no,term,red,green,blue,comments) VALUES "
                    + "(" + tempID + "," + (i+1) + "," + SB.DBString(t.name) + ","
                    + t.colour.getRed() + "," + t.colour.getGreen() + "," + t.colour.getBlue()
                    + "," + SB.DBString(t.comment)
                    + ")";
        }
        return sql;
    }
    
    /**
     * A 1-based number from 1 to size gives that term's name. Anything else, including 0, gives
     * "<no term>".
     */
    public String getTerm(int classNumber) {
        if(classNumber > 0 && classNumber <= classes.size()) return classes.get(classNumber-1).name;
        return NOTERMTEXT;
    }
    
    /**
     * "<no term>" (exact match) gives 0. Otherwise the first case-insensitive name match gives its
     * 1-based position, so with duplicate names the earliest wins. An unknown name throws
     * SBException.
     */
    public int getTermIndex(String className) throws SBException {
        if(className.equals(NOTERMTEXT)) return 0;
        for(EnvTerm t : classes) {
           if(className.equalsIgnoreCase(t.name)) return classes.indexOf(t)+1;
        }
        throw new SBException("Cannot find palaeoenvironment term '" + className + "' in scheme: " + this.name);
    }
    
    /**
     * Uses the same case-insensitive match as getTermIndex, but without the "<no term>" case.
     */
    private boolean hasTerm(String className) throws SBException {
        for(EnvTerm t :classes) {
           if(className.equalsIgnoreCase(t.name)) return true;
        }
        return false;
    }
    
    /**
     * Only IDs missing from the map are loaded, each with two queries. Schemes already in the map
     * are not refreshed.
     */
    static void loadAll(SBdb sbdb, HashMap<Integer,EnvScheme> envSchemes) throws SQLException {
        String sql = "SELECT envsch_id FROM " + sbdb.DBTableName("env_sch") + " ORDER BY envsch_id";
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
                int ID = rs.getInt("envsch_id");
                if(envSchemes.get(ID) == null) {
                    envSchemes.put(ID, new EnvScheme(sbdb,ID));
                }
            }
        }
    }
    
    /**
     * selectedIndex is a 1-based term number. With the blank item at combo index 0, term 3 is
     * combo index 3; without it, index 2. A number of 0 or out of range leaves the combo's default
     * selection.
     */
    public void fillCombo(JComboBox combo, int selectedIndex, boolean allowBlank) {
        combo.removeAllItems();
        if(allowBlank) combo.addItem("");
        for(EnvTerm t : classes) combo.addItem(t.name);
        if(selectedIndex > 0 && selectedIndex <= classes.size()) {
            combo.setSelectedIndex(selectedIndex - (allowBlank ? 0 : 1));
        }
    }
    
    /**
     * Writes the labels that the DEX constructor reads: scheme name, scheme ID, and a name and
     * "r,g,b" colour for each column. Comments and audit are not written. The column count is
     * written, but reading ignores it.
     */
    void writeDEX(FileWriter out, String eol) throws IOException {
        out.write("[Palaeoenvironment Scheme]" + eol);
        out.write("Scheme name = " + name + eol);
        out.write("  Scheme ID : " + ID + eol);
        out.write("  Number of columns : ");
        out.write(classes.size() + eol);
        for(EnvTerm t : classes) {
            out.write("Column name = " + t.name + eol);
            out.write("  Colour : " + t.colour.getRed() + ","  + t.colour.getGreen() + "," + t.colour.getBlue() + eol);
        }
        out.write(eol);
    }
    
    /**
     * Writes the element names the XML constructor reads, with members at double indent. No Audit
     * or comment elements are written.
     */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = new String();
        while(ind.length() < indent) {ind = ind + " ";}
        
        out.write("<EnvironmentScheme>\n");
        out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");
        out.write(ind + "<SchemeID>" + ID + "</SchemeID>\n");
        for(EnvTerm t :classes) {
            out.write(ind + "<Member>\n");
            out.write(ind + ind + "<Term>" + SB.getXMLstring(t.name) + "</Term>\n");
            SB.writeXMLColour(t.colour, out, ind+ind);
            out.write(ind + "</Member>\n");
        }
        out.write("</EnvironmentScheme>\n");
    }
    
	@Override
    public int getID() {return ID;}
    public String getName() {return name;}
    
    /**
     * The same read-only guard as the row editors applies. The name is not trimmed here, whereas
     * update trims it.
     */
    public void setName(String name) throws SBException, SQLException {
        if(ID > 0 && sbdb != null && sbdb.isConnected()) {throw new  SBException("Attempt to update env scheme");}
        this.name = name;
    }
    
    public int getNClasses() {return classes.size();}
        
    public void resetNoccs() {
        for(EnvTerm t : classes) t.nOccs = 0;
    }
    
    /**
     * Rewrites in-memory interval zones that use this scheme, then replaces the term list with
     * copies of the link's terms. Zones are skipped when every term's linkTerm already equals its
     * own position. Example: linkTerm {2,1} turns a zone with up=1 into up=2. Indices of 0 stay 0,
     * and unmatched terms map to 0. No SQL is issued here.
     */
    public void updateSchemeFromLink() throws SBException, SQLException{
    
        boolean updateZones = false;
        if(link == null) {
           throw new SBException("Link null in updateFromLink");
        }
        for(int i = 0; i < classes.size(); i++) {
            if(classes.get(i).linkTerm != i+1) {
                updateZones = true;
                break;
            }
        }
        if(updateZones) {
            System.out.println("Updating zones from env scheme link...");
            // The mapping is copied before the loop because the term list is replaced afterwards.
            int[] linkTerm = new int[classes.size()];
            for(int i =0; i < linkTerm.length; i++) linkTerm[i] = classes.get(i).linkTerm;
           
            // update zones
            Iterator<Well> it = sbdb.getWellIterator();
            while(it.hasNext()) {
                Well well = it.next();
                Iterator<WellInterp> iti = well.getInterpIterator();
                while(iti.hasNext()) {
                    WellInterp wellInterp = iti.next();
                    Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator();
                    while(ite.hasNext()) {
                        IGDIntervalEnv zone = ite.next();
                        if(zone.getSchID() == getID()) {
                            zone.updateFromLink(
                               zone.getUp() > 0 ? linkTerm[zone.getUp()-1] : 0,
                               zone.getUd() > 0 ? linkTerm[zone.getUd()-1] : 0,
                               zone.getLp() > 0 ? linkTerm[zone.getLp()-1] : 0,
                               zone.getLd() > 0 ? linkTerm[zone.getLd()-1] : 0,
                               zone.getQual() > 0 ? linkTerm[zone.getQual()-1] : 0);
                        }
                    }
                }
            }
        }
        
        // env scheme
        classes.clear();
        for(EnvTerm t : link.classes) {
            EnvTerm n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            classes.add(n);
        }
    }
           
    /**
     * Only a workspace scheme, one without a connected database, can have its analyst set.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if(sbdb != null && sbdb.isConnected()) throw new SBException("Attempt to set analyst on connected database for env scheme: " + this);
        audit.setAnalyst(analyst.getUsrID());
    }
        
    /**
     * Moves every interval and sample row from this scheme to the linked one, translating each
     * matched term number to its link index. Entries without a match keep their old numbers. No
     * commit is issued here.
     */
    public void reassignFromLink() throws SBException, SQLException, SBPermissionException {
        if(link == null) throw new SBException("Link null in EnvScheme.reassignFromLink");
        if(sbdb == null || !sbdb.isConnected()) throw new SBException("Attempt to reassign EnvScheme in workspace or no database connection" + this);
        
        if(!canWrite(sbdb)) throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
        
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
                    
            // interval envs
            Audit temp = new Audit();
            String sql;
            // Each match is first written as a negative link index, then the negatives are flipped
            // back. Example: linkTerm {2,1}: entry 1 becomes -2 and entry 2 becomes -1, and the
            // flip gives 2 and 1. Writing positives directly would let entry 2's update catch the
            // rows that entry 1 had just set to 2.
            for(String field : intervalFields) {
                for(int entry = 1; entry <= classes.size(); entry++) {
                    Integer linkIndex = getLinkTermIndex(entry);
                    if(linkIndex != null) {
                        sql = "UPDATE " + sbdb.DBTableName("igd_env")
                            + " set " + field + "=" + (-linkIndex) + "," + temp.sqlUpdate(sbdb,stmt,false)
                            + " WHERE " + field + "=" + entry + " AND envsch_id=" + ID;
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                sql = "UPDATE " + sbdb.DBTableName("igd_env")
                    + " set " + field + "=-" + field + "," + temp.sqlUpdate(sbdb,stmt,false)
                    + " WHERE " + field + "<0 AND envsch_id=" + ID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // change scheme
            sql = "UPDATE " + sbdb.DBTableName("igd_env")
                            + " set envsch_id="+ link.getID() + "," + temp.sqlUpdate(sbdb, stmt, false)
                            + " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
              
            // analysis  
            for(String field : analysisFields) {
                for(int entry = 1; entry <= classes.size(); entry++) {
                    Integer linkIndex = getLinkTermIndex(entry);
                    if(linkIndex != null) {
                        sql = "UPDATE " + sbdb.DBTableName("smpdtl") + " s"
                            + " set " + field + "=" + (-linkIndex) + "," + temp.sqlUpdate(sbdb,stmt,false)
                            + " WHERE " + field + "=" + entry
                            + " AND EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr")
                                + " h where h.envsch_id=" + ID
                                + " and h.analy_id=s.analy_id and h.well_id=s.well_id)";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                sql = "UPDATE " + sbdb.DBTableName("smpdtl") + " s"
                    + " set " + field + "=-" + field + "," + temp.sqlUpdate(sbdb,stmt,false)
                    + " WHERE " + field + "<0"
                    + " AND EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr")
                        + " h where h.envsch_id=" + ID
                        + " and h.analy_id=s.analy_id and h.well_id=s.well_id)";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            
            // change scheme
            sql = "UPDATE " + sbdb.DBTableName("analy_hdr")
                            + " set envsch_id="+ link.getID() + "," + temp.sqlUpdate(sbdb, stmt, false)
                            + " WHERE envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }
}
