/*
 * Holds one lithology share of a sample: a Lithology, an integer percent and an Audit. A unit can
 * be built directly, copied from another unit, or read from an XML element whose Code is looked up
 * in the SBdb lithology descriptions. writeXML emits the Description, Code and Percent elements. A
 * non-null SB makes both setters throw. Units sort by lithology sort order and then by percent.
 */
package model3;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;

import org.jdom2.Element;

import util.SBException;

public class SampleLithologyUnit implements Comparable<SampleLithologyUnit>
{
    
    // when set, the unit is read-only through the setters
    SBdb SB;
    
    //member vars
    private Lithology description;
    private int percent;
    private Audit audit = new Audit();
    
    /** Creates a new instance of SampleLithologyUnit */
    SampleLithologyUnit(SBdb SB, Lithology descr, int percent)
    {
        this.SB = SB;
        description = descr;
        this.percent = percent;
    }
    
    public SampleLithologyUnit(Lithology descr, int percent)
    {
        description = descr;
        this.percent = percent;
    }
    
    /**
     * SB is not copied, so the copy is editable even when rhs is not.
     */
    public SampleLithologyUnit(SampleLithologyUnit rhs)
    {
        description = rhs.description;
        percent = rhs.percent;
        // Only the reference is copied, so both units share one Audit object.
        audit = rhs.audit;
    }

    public SampleLithologyUnit(SBdb SB, Element xml)
    throws SBException, SQLException
    {
        this.SB = SB;
        String codeStrg = xml.getChildTextNormalize("Code");
        if (codeStrg == null) throw new SBException(
                "Attempt to get lithology for unrecognised code: " + codeStrg);
        // Non-numeric code text makes parseInt throw NumberFormatException.
        int code = Integer.parseInt(codeStrg); // get lithology code
        description = this.SB.getLithdesc().getLithology(code);
        String percentStrg = xml.getChildTextNormalize("Percent");
        // If there is no Percent child, percentStrg is null and parseInt throws
        // NumberFormatException.
        percent = Integer.parseInt(percentStrg); // get percent
    }
    
    public void setPercent(int percent)
    throws SBException
    {
        if (SB != null) throw new SBException("Attempt to set sample lithology");
        this.percent = percent;
    }
    
    public void setDescription(Lithology descr)
    throws SBException
    {
        if (SB != null) throw new SBException("Attempt to set sample lithology");
        description = descr;
    }
        
    /**
     * Writes Description, Code and Percent at the given indent. Description text is XML escaped.
     */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        // Pads the indent with one space per step, so an indent of 4 gives four spaces before each
        // element.
        String ind = new String();
        while (ind.length() < indent) ind += " ";
        out.write(ind + "<Description>" + escapeXml(description.getDescr())
            + "</Description>\n");      
        out.write(ind + "<Code>" + description.getLithID() + "</Code>\n");      
        out.write(ind + "<Percent>" + percent
            + "</Percent>\n");
    }
    
    private static String escapeXml(String s)
    {
        if (s == null) return null;
        // The ampersand is replaced first so the ampersands in the entities added afterwards are
        // not escaped again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    void parseXML(String chars, String element) throws ParseException, SQLException
    {
        // nothing required here
    }

    public Lithology getDescription()
    {
        return description;
    }
    
    public int getPercent()
    {
        return percent;
    }
    
    Audit getAudit()
    {
        return audit;
    }
    
                
    /* enforces natural ordering based on sortOrder of description
     * then percent
     */
    @Override
    public int compareTo(SampleLithologyUnit o)
    {
        // Ascending by sort order; for example, sort orders 3 and 5 give a negative result, so the
        // unit with 3 comes first.
        Integer s1 = description.getSortOrder();
        Integer s2 = o.getDescription().getSortOrder();
        int val = s1.compareTo(s2);
        if (val == 0)
        {
            // Equal sort orders fall back to ascending percent, so a 20 percent unit comes before
            // a 40 percent unit.
            Integer p1 = percent;
            Integer p2 = o.getPercent();
            val = p1.compareTo(p2);
        }
        return val;
    }
    
}
