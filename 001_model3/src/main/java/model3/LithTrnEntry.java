package model3;

import java.sql.SQLException;
import java.sql.Statement;

import util.SBException;

/**
 * Container class for the entries in the LTHTRN table. Objects of this class
 * are created and iterated over by the GUI when storing a new translation
 * entry.
 */
public class LithTrnEntry
{
    private String descr;
    private int code; // the translated code
    private int trnschID; // the ID of the scheme to which this entry belongs
    private int sbugsCode; // 'sbugs' code
    
    /**
     * LithTrnEntry ctor. A LithTrnEntry contains a code for the translated
     * code, a description and 'sbugs' code.
     * @param code The code to be translated.
     * @param descr The description
     * @param sbugsCode The 'sbugs' code for mapping.
     */
    public LithTrnEntry(int code,String descr,int sbugsCode)
    {
        this.code = code;
        this.descr = descr;
        this.sbugsCode = sbugsCode;
    }
    
    /**
     * Get the code.
     * @return The code.
     */
    public int getCode() { return code; }
    
    /**
     * Set the code.
     * @param code The code.
     */
    public void setCode(int code) { this.code = code; }
    
    /**
     * Get the description.
     * @return The description.
     */
    public String getDescr() { return descr; }
    
    /**
     * Set the description.
     * @param descr The description.
     */
    public void setDescr(String descr) { this.descr = descr; }
    
    /**
     * Get the 'sbugs' code for the mapping.
     * @return The 'sbugs' code.
     */
    public int getSbugsCode() { return sbugsCode; }
    
    /**
     * Set the 'sbugs' code for the mapping.
     * @param sbugsCode The 'sbugs' code for the mapping.
     */
    public void setSbugsCode(int sbugsCode) { this.sbugsCode = sbugsCode; }

    /**
     * Insert a record into the database.
     * @param sbdb The db
     * @param stmt The statement used to execute the SQL insert.
     * @param schID The ID of the scheme the entry belongs to.
     * @throws SQLException If database errors occur.
     * @throws SBException If the entry has no 'sbugs' code.
     */
    void store(SBdb sbdb,Statement stmt,int schID) throws SQLException,SBException
    {
        // Entries without a positive mapping code are refused, since that code is written as
        // lith_id.
        if(sbugsCode<=0)
            throw new SBException("Attempt to store LithTrnEntry with no sbugs code");
        // The description is quote-escaped; the integer fields need no escaping.
        String sql = "INSERT INTO "+sbdb.DBTableName("SBLTHTRN")+" (lith_id,descr,impcode,sch_id) VALUES ("+
                     sbugsCode+",'"+escapeSql(descr)+"',"+code+","+schID+")";
        stmt.executeUpdate(sbdb.modQuery(sql));
    }

    /**
     * Double single quotes so the value can be placed in a quoted SQL literal.
     * @param value The value, may be null.
     * @return The escaped value, or null if the value is null.
     */
    static String escapeSql(String value)
    {
        // Doubling quotes turns O'Neil into O''Neil. A null value becomes the text null inside the
        // quotes.
        return value==null ? null : value.replace("'","''");
    }
    
}
