package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import util.SBException;

/**
 * LithTrnScheme is an entry in the LTHTRNSCH table, which contains details of
 * a lithology translation scheme, as well as all of the individual lithology
 * translation entries (LTHTRN table) for the scheme.
 * The scheme can be instantiated with just the ID of the scheme,or by the
 * container.
 */
public class LithTrnScheme implements Comparable
{
    String descr; // scheme description/name
    private int ID; //the database ID.
    Date created; // Date of creation
    String creator; // Name of the creator.
    private boolean useCodes=true; // If true use the code in the lith dbase else use the description 
    SBdb sbdb; // To allow loading of entries from a different database
    
    private LinkedList<LithTrnEntry> entries; 
    
    /**
     * LithTrnScheme ctor. 
     * @param sbdb The database.
     * @param ID The ID of the LthTrnScheme.
     * @param descr The description of the LthTrnScheme.
     * @param usecodes Whether the scheme uses codes.
     */
    public LithTrnScheme(SBdb sbdb,int ID,String descr,boolean usecodes)
    {
        this.sbdb = sbdb;
        this.ID = ID;
        this.descr = descr;
        this.useCodes=usecodes;
    }
    
    /**
     * LithTrnScheme ctor - not from the database.
     * @param sbdb The database.
     * @param entries The entries for the translation.
     */
    public LithTrnScheme(SBdb sbdb,LinkedList<LithTrnEntry> entries)
    {
        this.sbdb = sbdb;
        this.entries = entries;
        ID = 0; // Not stored in the db.
    }
    
    /**
     * Translation scheme as a string - the description.
     * @return The description
     */
    @Override
    public String toString()
    {
        return descr;
    }
    
    /**
     * Load the entries for this translation scheme.
     * @throws SQLException 
     */
    public void loadEntries() throws SQLException
    {
        // Entries are loaded only once; call setEntries(null) to force a reload. A scheme built
        // from a list never queries the database here.
        if(entries!=null)
            return;
        entries = new LinkedList<>();
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT lith_id, descr, impcode, sch_id FROM "+sbdb.DBTableName("SBLTHTRN")+" WHERE sch_id="+getID();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while(rs.next())
        {
            int lithID = rs.getInt("lith_id");
            String description = rs.getString("descr");
            int impcode = rs.getInt("impcode");
            // Column order differs from the constructor's: impcode is the translated code and
            // lith_id is the mapping code.
            entries.add(new LithTrnEntry(impcode,description,lithID));
        }
        // The statement is closed only if every row reads without error.
        stmt.close();
    }
    
    /**
     * Load the schemes from the the database.
     * The individual entries for the scheme are not loaded. 
     * @param sbdb The database.
     * @return All schemes in the database.
     * @throws SBException If the database is not connected.
     * @throws SQLException 
     */
    public static LinkedList<LithTrnScheme> loadSchemes(SBdb sbdb)
        throws SBException,SQLException
    {
        if(sbdb==null
            || !sbdb.isConnected())
            throw new SBException("Attempt to load translation schemes with empty/unconnected datamodel");
        LinkedList<LithTrnScheme> schemes = new LinkedList<>();
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT sch_id, descr, usecodes FROM "+sbdb.DBTableName("LTHTRNSCH")+" ORDER BY descr";
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while(rs.next())
        {
            int id = rs.getInt("sch_id");
            String descrip = rs.getString("descr");
            String codess = rs.getString("usecodes");
            boolean codes=false;
            // Only a value starting with 'Y' means codes are used; a null column throws
            // NullPointerException.
            if(codess.length()>0 && codess.charAt(0)=='Y')
                codes = true;
            LithTrnScheme scheme = new LithTrnScheme(sbdb,id,descrip,codes);
            schemes.add(scheme);
        }
        stmt.close();
        return schemes;
    }
    
    /**
     * Store the scheme in the LTHTRNSCH table.
     * @throws SQLException
     * @throws SBException 
     */
    public void store() throws SQLException,SBException
    {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql;
        // ID 0 marks an unsaved scheme: it takes a new ID from the control table and is inserted;
        // otherwise only the description and the codes flag are updated.
        if(this.getID()==0)
        {
            ID = sbdb.nextControl("LTHTRNSCH","SCH_ID");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // The creation date is set on first store only and is kept at day resolution.
            if(created==null)
                created = new Date();
            sql = "INSERT INTO "+sbdb.DBTableName("LTHTRNSCH")+" (sch_id,descr,created,creator,usecodes) VALUES ("+
                   getID()+",'"+LithTrnEntry.escapeSql(descr)+"','"+df.format(created)+"','"+
                   LithTrnEntry.escapeSql(creator)+"','"+(isUseCodes()?'Y':'N')+"')";
        
        }
        else
        {
            sql = "UPDATE "+sbdb.DBTableName("LTHTRNSCH")+" SET descr='"+LithTrnEntry.escapeSql(descr)+
                  "',usecodes='"+(isUseCodes()?'Y':'N')+"' WHERE sch_id="+getID();
        }
        stmt.executeUpdate(sbdb.modQuery(sql));
        stmt.close();
    }
    
    /**
     * Store the entries in the database. This stores all entries for a given
     * scheme.
     * @throws SBException If the scheme ID is 0.
     * @throws SQLException If database errors occur.
     */
    public void storeAll() throws SBException,SQLException
    {
        // store() runs first so a new scheme has a nonzero ID before entries refer to it by
        // sch_id.
        store();
        if(this.getID()==0)
            throw new SBException("Attempt to store LthTrnScheme with ID 0");
        Statement stmt = sbdb.getDatabase().createStatement();
        // All existing entries are removed and rewritten; this is not atomic here, so a failure
        // part way leaves the scheme with some entries missing.
        String sql  = "DELETE FROM "+sbdb.DBTableName("SBLTHTRN")+" WHERE sch_id="+getID();
        stmt.executeUpdate(sbdb.modQuery(sql));
        // Throws NullPointerException if the entries were never loaded or set.
        for(LithTrnEntry entry : entries)
            entry.store(sbdb,stmt,getID());
        stmt.close();
    }
    
    /**
     * Delete the entire scheme from the database.
     * @param sbdb The database.
     * @param schID The scheme ID to delete.
     * @throws SQLException If the delete fails.
     */
    public static void delete(SBdb sbdb,int schID) throws SQLException
    {
        Statement stmt = sbdb.getDatabase().createStatement();
        // The entry rows are deleted before the scheme row so no entries are left pointing at a
        // missing scheme.
        String sql = "DELETE FROM "+sbdb.DBTableName("SBLTHTRN")+" WHERE sch_id="+schID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "DELETE FROM "+sbdb.DBTableName("LTHTRNSCH")+" WHERE sch_id="+schID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        stmt.close();    
    }
    
    /**
     * Check whether an entry exists for the lithology code supplied.
     * @param code The lithology code.
     * @return True if the code already has an entry in the scheme.
     */
    public boolean containsEntry(int code)
    {
        // Codes of zero or less are never treated as duplicates.
        if(code<=0)  
            return false;
        for(LithTrnEntry entry : entries)
        {
            if(entry.getCode()==code)
                return true;
        }
        return false;
    }
    
    /**
     * Check whether an entry exists for the description supplied.
     * @param descr The lithology description.
     * @return True if the description already has an entry in the scheme.
     */
    public boolean containsEntry(String descr)
    {
        // Empty descriptions are never treated as duplicates; a null descr or entry description
        // throws.
        if(descr.isEmpty())
            return false;
        for(LithTrnEntry entry : entries)
        {
            if(entry.getDescr().equals(descr))
                return true;
        }
        return false;
    }
    
    /**
     * Is this a codes scheme or a description scheme?
     * @return If true it uses codes else it uses descriptions for the search.
     */
    public boolean isUseCodes()
    {
        return useCodes;
    }
    
    /**
     * Get the entries.
     * @return The list of entries.
     */
    public LinkedList<LithTrnEntry> getEntries() { return entries; }
    
    /**
     * Set the entries. This is only implemeneted to provide bean functionality.
     * @param entries A list of the entries.
     */
    public void setEntries(LinkedList<LithTrnEntry> entries) 
    { this.entries = entries; }
    
    /**
     * Add an entry to the list,ensuring a unique code and description in the 
     * list.
     * @param entry The entry.
     * @param checkDuplicate Check for a duplicate before adding.
     * @return False if the code or description already exists for an entry.
     */
    public boolean addEntry(LithTrnEntry entry,boolean checkDuplicate)
    {
        if(checkDuplicate)
        {
            // The check is by description first, then by code; either match rejects the entry.
            if(containsEntry(entry.getDescr()))
                return false;
            if(containsEntry(entry.getCode()))
                return false;
        }
        entries.add(entry);
        return true;
    }
    
    /**
     * Set the name.
     * @param name The name.
     */
    public void setName(String name)
    {
        descr = name;
    }
    
    /**
     * Set whether codes are used or not.
     * @param useCodes 
     */
    public void setUseCodes(boolean useCodes)
    {
        this.useCodes = useCodes;
    }
    
    /**
     * Get the description of the scheme.
     * @return The name/description.
     */
    public String getName() { return descr; }
    
    /**
     * Get the ID of the scheme.
     * @return The ID of the scheme.
     */
    public int getID() { return ID; }

    /**
     * Compare to another scheme
     * @param o Another scheme
     * @return Comparison on the basis of the descriptions.
     */
    @Override
    public int compareTo(Object o)
    {
        LithTrnScheme rhs = (LithTrnScheme)o;
        // Case-insensitive, so schemes sort alphabetically irrespective of case; a null descr
        // throws.
        return descr.compareToIgnoreCase(rhs.getName());
    }
}
