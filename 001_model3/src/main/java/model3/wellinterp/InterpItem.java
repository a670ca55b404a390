package model3.wellinterp;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import model3.Sample;
import com.valdetix.model3.Discipline;

import util.SBException;
import util.SortEntry;

public interface InterpItem extends SortEntry {
    
    public Date getUpdated();
    public Sample getSample();
    public Sample getBaseSample();
    public Discipline getDiscipline();
    /** return the scheme that the item belongs to (if one) 
     *  @return the scheme ID, or zero
     */ 
    public int getSchID();
    /**
     * Removes this item from the database only; a null statement is what the shown callers pass,
     * so the item is expected to supply its own.
     */
    public void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException;
    public void move(int wellID, int interpID, int newSchID) throws SQLException, SBException;
    /**
     * Returns true only if this item referred to the donor sample and now refers to the target.
     */
    public boolean mergeSamples(Sample donor, Sample target);
    /**
     * Returns the user IDs this item references, which the list-level writeXML gathers across
     * items.
     */
    public List<Integer> writeXML(BufferedWriter out, int indent, char units)
        throws IOException, SBException, SQLException;
    public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df)
        throws IOException, SBException, SQLException;
    /** return a short description of an interp-item type, e.g. "value"
     */
    public String getItemDesc();
    /** return a plural short description of an interp-item type, e.g. "texts"
     */
    public String getItemDescPlural();
    
}
