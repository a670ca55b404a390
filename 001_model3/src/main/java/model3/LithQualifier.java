package model3;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;

/**
 * <p> Title: SBwell </p> <p> Description: Stacked Bar Well Design Package</p>
 *
 */
public class LithQualifier extends LithBase
{
    char qType = 'Q';  // Qualifier,Accessory or Stringer.
    char alignment = 'L'; // Left or Right for stringers.

    float xPlotPos; // position or width (Stringer) set by user
// EMDBWS NOPROCESS
    public enum Alignment
    {
        LEFT('L'), RIGHT('R'), CENTRE('C');
        private final char charType;
        Alignment(char charType)
        {
            this.charType = charType;
        }

        char getCharType() { return charType; }

        static Alignment getAlignmentType(char type)
        {
            switch(type)
            {
                case 'C'                    : return CENTRE;
                case 'L'                    : return LEFT;
                case 'R'                    : return RIGHT;
                default                     : assert false;
            }
            return null;
        }
    }
// END EMDBWS

    public LithQualifier(SBdb SB)
    {
        super(SB);
    
    }
    
// EMDBWS NOPROCESS TO cpy ctor 

    /** Copy ctor
     * 
     * @param SB The database on to which the qualifier will be mapped.
     * @param rhs The LithQualifier to be mapped.
     */
    public LithQualifier(SBdb SB,LithQualifier rhs)
    {
        super(SB,rhs);
        qType = rhs.qType;
        alignment = rhs.alignment;
        xPlotPos = rhs.xPlotPos;
    }
// END EMDBWS
    
    /**
     * Constructor for use in the GUI.
     * @param ws The database to be associated with this object
     * @param depth The depth
     * @param lithology The lithology
     * @param alignment The alignment
     * @param xPlot Plotting position or width
     */
// EMDBWS NOPROCESS 
    public LithQualifier(SBdb ws,
                         double depth, 
                         Lithology lithology, 
                         char alignment,
                         float xPlot)
    {
        super(ws);
        topDepth = depth;
        desc = lithology;
        if(lithology instanceof WsLithology wsLith) // type of a workspace lithology is its link's
            lithology = wsLith.getLink();
        if(lithology!=null)
        {
            qType = lithology.getCmp();    // Match qualifier type to lith type
            if(qType=='Y') // NB a compound qualifier is a normal qualifier
                qType='Q';
        }
        this.alignment = alignment;
        xPlotPos = xPlot;
        status = NOTSTORED;
    }
// END EMDBWS

    /**
     * 
     * @param SB
     * @param wellID The well ID
     * @param rhs The data for this object
     * @throws SQLException
     */
    LithQualifier(SBdb SB,int wellID,LithQualifier rhs) throws SQLException,SBException
    {
        super(rhs,SB);
        qType = rhs.qType;
        alignment = rhs.alignment;
        xPlotPos = rhs.xPlotPos;
        status = NOTSTORED;
        store(SB,wellID);
    }

    /**
     * Get the type. Type refers to Qualifier, Accessory or Stringer.
     * @return The type as a char.
     */
    public char getType()
    {
        return qType;
    }

    /**
     * Set the type. The type will be changed in synch with any changes to the
     * lithology. The type may be Qualifier, Accessory or Stringer.
     * @param qType Type
     * @throws SBException If the qualifier is connected to the database.
     */
    public void setType(char qType) throws SBException
    {
        if(getSbdb()!=null && getSbdb().isConnected()) // Connected SBwell?
            throw new SBException("Attempt to update lith qualifier directly");
        this.qType = qType;
    }

    /**
     * Get the alignment character. Alignment is only pertinent to stringers.
     * 'L' = left aligned, relative to the maximum lithology boundary, 'R'
     * is right aligned 'C' => centred
     * @return The alignment.
     */
    public char getAlignment()
    {
        return alignment;
    }

    /**
     * A type corresponding to the alignment string.
     * @return The alignment type.
     */
    public Alignment getAlignmentType()
    {
        return Alignment.getAlignmentType(alignment);
    }

    /**
     * A string version of the alignment to replace the single character
     * that represents the alignment in the db.
     * @return The alignment as string.
     */
    public String getAlignmentString()
    {
        switch(alignment)
        {
            case 'L'                    : return "Left";
            case 'R'                    : return "Right";
            case 'C'                    : return "Centre";
            default                     : return "";
        }
    }
    
    /**
     * Set the lithology.
     * @param lith The lithology. The qualifier type is set according to the
     * type of lithology. If a lithology is 'Y' it will be changed to 'Q'
     * @throws SBException If the lithology cannot be set.
     * @throws SQLException If database errors occur.
     */
    @Override
    public void setLithology(Lithology lith) throws SBException,SQLException
    {
        super.setLithology(lith);
        if(lith!=null)
        {
            qType = lith.getCmp();    // Match qualifier type to lith type
            if(qType=='Y') // NB a compound qualifier is a normal qualifier
                qType='Q';
        }
    }

    /**
     * Set the alignment for the qualifier. This is only relevant for stringers.
     * @param alignment 'L' = left, 'R' = right 'C' = centre
     * @throws SBException If the qualifier is connected to the database.
     */
    public void setAlignment(char alignment)
        throws SBException
    {
        if(getSbdb()!=null && getSbdb().isConnected()) // Connected SBwell?
            throw new SBException("Attempt to update lith qualifier directly");
        this.alignment = alignment;
    }

    /**
     * Get the qualifier plot position or width.
     * @return The plot position or width as a float
     */
    public float getXpos() { return xPlotPos; }

    /**
     * Set the plot position or width, as a % of the maximum lithology boundary.
     * @param xPos The plot position to set.
     * @throws SBException If the qualifier is database connected,as updates
     * should be made via the SBwell object.
     */
    public void setXpos(float xPos)
        throws SBException
    {
        if(getSbdb()!=null && getSbdb().isConnected()) // Connected SBwell?
            throw new SBException("Attempt to update lith qualifier directly");
        xPlotPos = xPos;
    }

    /**
     * This object can be sorted on two levels. To start with the depth is 
     * important and secondly the lithology code. The advantage of the sort
     * level is that it is fast compared to the function sort.
     * @return A simple string represents a 2 level sort.
     */
    @Override
    public String getSortEntry()
    {
        // Depth is scaled to hundredths and offset by 10,000,000 so non-negative depths give eight
        // digits that sort as strings, e.g. 1234.5 gives 10123450. Depths below zero or beyond
        // 89,999.99 break the fixed width and so the string order.
        int top = (int)Math.round(getTopDepth()*100)+10000000;
        String entry = ""+top;
    // Ensure the string is 8 characters long.
        while(entry.length()<8) entry=" "+entry;
        // The depth part appears twice so the key has the same shape as interval entries
        // (top-bottom-code), with the top and bottom of a qualifier being the same depth.
        return entry+"-"+entry+"-"+getLithCode();
    }


    /**
     * Called within class to store the qualifier when the SBwell is stored. A
     * qualifier is only stored if a lithcode > 0 is present.
     * @param SB1 The database
     * @param wellID The well ID.
     * @throws SQLException Thrown if the data could not be stored - this is
     * will be a system problem so no specific SBException is defined.
     */
    @Override
    final void store(SBdb SB1,int wellID) throws SQLException
    {
        // A lithology code of zero or less means no lithology is set, so nothing is written and
        // the status is left as it was.
        if(getLithCode()<=0) return; // Don't store if we have a null object
        // Only unsaved qualifiers are inserted; a STORED qualifier is skipped, so repeated calls
        // do not duplicate rows.
        if(status==NOTSTORED)
        {
            // An unset type is taken from the lithology's compound type, and 'Y' is folded to 'Q'
            // so the database never holds a 'Y' type.
            if(qType=='\0' && desc!=null)
                qType = desc.getCmp();
            if(qType=='Y') qType='Q'; // Convert to Q
            // An unset alignment defaults to left, matching the field default.
            if(alignment=='\0') alignment='L';
            String sql= "INSERT INTO "+SB1.DBTableName("SBQLITH")+
            " (well_id,type,top_depth,alignment,plotpos,lith_id) VALUES ("+
            wellID+","+SB.DBChar(qType)+","+topDepth+","+
            SB.DBChar(alignment)+","+xPlotPos+","+
            getLithCode()+")";
            Statement stmt = SB1.getDatabase().createStatement();
            stmt.executeUpdate(SB1.modQuery(sql));
            stmt.close();
            // Set only after the insert succeeds; if executeUpdate throws, the status stays
            // NOTSTORED and the statement is not closed.
            status = STORED;
        }
    }

    /**
     * Delete all qualifiers for a well. This is normally used in conjunction 
     * with a storeAll().
     * @param SB The  SBwell 
     * @param wellID The  wellID
     * @throws SQLException If a database error occurs.
     * @throws SBException If null objects are supplied to the function,i.e.
     * the well ID is 0.
     */
    public static void deleteAll(SBdb SB,int wellID)
        throws SQLException,SBException
    {
        // A well ID of zero would match qualifiers of no real well, so it is rejected before any
        // SQL runs.
        if(wellID==0) throw new
            SBException("Attempt to delete null lithology qualifers from well");
        String sql = "DELETE FROM "+SB.DBTableName("SBQLITH")+" WHERE well_id="+wellID;
        Statement stmt = SB.getDatabase().createStatement();
        stmt.executeUpdate(SB.modQuery(sql));
        stmt.close();
    }

    /**
     * Delete the qualifier from the specified well if it exists in the database.
     * To allow a degree of reliability on the delete, the depth and type
     * must match.
     * Once the qualifier is deleted, its status is updated to indicate that it
     * is not stored.
     * @param wellID
     * @param stmt
     * @throws SQLException
     */
    @Override
    public void delete(int wellID,Statement stmt)
    throws SQLException
    {
        if(wellID <=0)
            throw new IllegalArgumentException(
            "Attempt to delete lithology qualifier from wellID: "+wellID);
//Delete the record if it exists.
        String sql = "DELETE FROM "+getSbdb().DBTableName("SBQLITH")+
                      " WHERE well_id="+wellID+" AND top_depth >="+(topDepth-0.0029f)+
                      " AND top_depth <="+(topDepth+0.0029f)+" AND type='"+qType+"'";
        Statement statement;
        // A caller-supplied statement is borrowed and left open for reuse; only a statement
        // created here is closed.
        if(stmt==null)
            statement = getSbdb().getDatabase().createStatement();
        else
            statement = stmt;
        try
        {
            statement.executeUpdate(getSbdb().modQuery(sql));
        }
        finally
        {
            if(stmt==null)
                statement.close();
        }
        // Reached only when the delete did not throw, so a failed delete leaves the status
        // unchanged.
        status = NOTSTORED;
    }

    /**
     * This LithQualifier is checked against all the LithQualifiers of the
     * supplied lists. The SBwell status is updated according to whether
     * 1) This qualifier is not matched in the old data set - the status is 
     * NOTSTORED
     * 2) This qualifier is matched in the old data set, but the lithology 
     * dictionary IDs don't match. The status is CONFLICT, and the caller
     * may make a decision as to which data set is correct.
     * 3) This qualifier is matched in the old data set and the lithology IDs
     * do match. The SBwell status is STORED.
     * @param oldSBwell A list of qualifiers of the old data.
     * @param oldDataStored Indicate whether the old data is from the database.
     */
    @Override
    public void updateStatus(List<LithBase> oldSBwell,boolean oldDataStored)
    {
// Searching through a list looks expensive but in a well there are not 
// many qualifiers,so the loop ends quickly in a well with no qualifiers.
        Iterator<LithBase> en = oldSBwell.iterator();
        // Depths are compared in whole hundredths, so 1000.004 and 1000.001 both round to 100000
        // and count as the same depth.
        int nzTD = (int)Math.round(topDepth*100);
        // Stays NOTSTORED when no qualifier in the list matches on depth, type, position and
        // alignment.
        status = NOTSTORED;  // Initial status
        while(en.hasNext())
        {
            LithBase lith = en.next();
// We are interested in matches with other qualifiers. 
            if(!(lith instanceof LithQualifier))
                continue;
            LithQualifier lithQual = (LithQualifier)lith;
            // Skip the qualifier itself when it is present in the list being compared.
            if(lithQual==this)
                continue;
            int cTD = (int)Math.round(lithQual.topDepth*100);
            if(cTD ==nzTD && qType == lithQual.qType)
            {
// Some qualifiers are positioned explicitly, for example Qualifier and 
// Accessory.
                if(!((Math.abs(xPlotPos-lithQual.xPlotPos)) < 0.0029f))
                    continue;
// As stringers do not have anIcon, they are not sorted graphically in the 
// wellGUI, so they are also sorted (from Top) on the basis of litholgy code. 
// In the following case a difference in code changes the sort order, but is
// not necessarily a conflict.
                if(alignment!=lithQual.alignment)
                    continue;
                // A match in data that was not loaded from the database leaves the status
                // NOTSTORED; a code mismatch still gives CONFLICT either way.
                if(oldDataStored)
                    status = STORED;
                if(getLithCode()!=lithQual.getLithCode())
                    status = CONFLICT;
                // Only the first match decides the status.
                break;
            }
        }
    }

    /**
     * Write the information for the depex format.
     * @param out The writer
     * @param eol The platform dependent line separator
     * @param units The units for depth display
     * @throws IOException Thrown if the data cannot be written.
     */
    @Override
    void writeDEX(FileWriter out,String eol,char units) throws IOException
    {
    // Write the Interval.
        out.write("[INTERVAL "+SB.
            getDepthString(topDepth, units, 2)+" - "+
            SB.getDepthString(topDepth, units, 2)+"]"+eol);
        out.write("Lithology ");
        // An unrecognised type writes nothing after "Lithology ".
        switch(qType)
        {
            case 'A'                :   out.write("Accessory");
                                        break;
            case 'Q'                :   out.write("Qualifier");
                                        break;
            case 'S'                :   out.write("Stringer");
                                        break;
        }
        out.write(" = "+this+eol);
        out.write("  Top depth : "+     SB.
            getDepthString(topDepth,units,2)+eol);
        out.write("  Dictionary ID : "+getLithCode()+eol);
        if(qType=='A' || qType=='Q')
            out.write("  Plot position : "+xPlotPos+eol);
        if(qType=='S')
        {
            out.write("  Alignment : ");
            // Any alignment other than 'L', including 'C', is written as Right here, unlike the
            // XML output, which distinguishes Centre.
            if(alignment=='L')
                out.write("Left");
            else
                out.write("Right");
            out.write(eol);
            out.write("  Width : "+xPlotPos+eol);
        }
        out.write(eol);
    }

    /**
     * Ctor. This instantiates a LithQualifier from an XML stream.
     * @param db The database
     * @param xml The XML element.
     */
///EMDBWS NOPROCESS METHOD TO REMOVED IN EMDBWS EDIT
    LithQualifier(SBdb db,Element xml) throws SBException,SQLException
    {        
        super(db);
// The opening tag will contain the depth
        String strg;
        // Each element is optional; fields whose element is absent keep their constructor
        // defaults.
        if((strg = xml.getChildTextNormalize("Depth"))!=null)
            topDepth = DepthUtils.parseDepthString(strg);
// Look for a lithologyID
        if((strg = xml.getChildTextNormalize("LithologyID"))!=null)
        {
            // A non-numeric LithologyID throws NumberFormatException.
            int lithCode = Integer.parseInt(strg);
            desc = db.getLithdesc().getLithology(lithCode);
        }
// Look for a type,possibly different from the one set using the lith code.
        if((strg = xml.getChildTextNormalize("Type"))!=null)
        {
            // Only the first character is kept, so "Stringer" becomes 'S' and "Left" becomes 'L'.
            if(strg.length()>0)
                qType = strg.charAt(0);
        }
// Look for an alignment, if it is there.
        if((strg = xml.getChildTextNormalize("Alignment"))!=null)
        {
            if(strg.length()>0)
              alignment = strg.charAt(0);
        }
// Look for a plot position or a width
        if((strg = xml.getChildTextNormalize("PlotPosition"))!=null)
            xPlotPos = Float.parseFloat(strg);
        // Width is read after PlotPosition, so when both are present the width wins; both share
        // xPlotPos.
        if((strg = xml.getChildTextNormalize("Width"))!=null)
            xPlotPos = Float.parseFloat(strg);
    }
    
    
     // END EMDBWS

     ///EMDBWS NOPROCESS TO NEXT EDIT

    /**
     * Write the thing in XML format.
     * &lt;LithologyQualifier Depth="depth"&gt;
     *  &lt;Lithology&gt;my_lithology&lt;Lithology&gt;
     *  &lt;Type&gt; Qualifier,Accessory or Stringer &lt;/Type&gt;
     *  &lt;LithologyID&gt;1234&lt;/LithologyID&gt;
     *  &lt;Depth&gt;1000.1m&lt;/Depth&gt;
     *  &lt;PlotPosition&gt;70&lt;/PlotPosition&gt; (Accessory or Qualifier)
     *  &lt;Alignment&gt;Left, Centre or Right&lt;/Alignment&gt; (Stringer)
     *  &lt;Width&gt;23&lt;/Width&gt; (Stringer)
     * &lt;/LithologyQualifier&gt;  .
     * @param xml The XML stream
     * @throws IOException If the data cannot be output.
     */
    @Override
    void writeXML(BufferedWriter xml,int indent,char units) throws IOException
    {
        String ind1 = SB.getXMLIndent(indent);
        xml.write(ind1+"<LithologyQualifier Depth=\""+
                   SB.getDepthString(topDepth,units,2).trim()+"\">\n");
        String ind2 = SB.getXMLIndent(indent+3);
        xml.write(ind2+"<Lithology>"+SB.getXMLstring(toString())+"</Lithology>\n");
        xml.write(ind2+"<Type>");
        switch(qType)
        {
            case 'A'                : xml.write("Accessory");
                                      break;
            case 'Q'                : xml.write("Qualifier");
                                      break;
            case 'S'                : xml.write("Stringer");
                                      break;
        }
        xml.write("</Type>\n");
        String tdepth = SB.getDepthString(topDepth,units,2);
        // The Depth child is written only when the depth string is non-empty.
        if(tdepth!=null && tdepth.length()>0)
            xml.write(ind2+"<Depth>"+tdepth+"</Depth>\n");
        // The lithology ID is written only when a real code (greater than 0) is set.
        if(getLithCode()>0)
            xml.write(ind2+"<LithologyID>"+getLithCode()+"</LithologyID>\n");
        if(qType=='A' || qType=='Q')
            xml.write(ind2+"<PlotPosition>"+xPlotPos+"</PlotPosition>\n");
        if(qType=='S')
        {
            xml.write(ind2+"<Alignment>");
            if(alignment=='L')
                xml.write("Left");
            else if(alignment=='C')
                xml.write("Centre");
            else xml.write("Right");
            xml.write("</Alignment>\n");
            // A zero or negative stringer width is left out, so reading the XML back keeps the
            // default position.
            if(xPlotPos>0)
                xml.write(ind2+"<Width>"+xPlotPos+"</Width>\n");
        }

        xml.write(ind1+"</LithologyQualifier>\n");
    }
    // END EMDBWS
    
    @Override
    public boolean isFuncEquivalent(SortEntry e)
    {
    // All we are interested in is a difference in the sort.  
        if(getSortEntry().compareTo(e.getSortEntry())==0)
            return true;
        return false;
    }
    
// EMDBWS NOPROCESS TO next edit
    private LithQualifier(Builder builder)
    {
        super(builder);
    
        alignment = builder.alignment;
        qType = builder.qType;
        xPlotPos = builder.xPlotPos;
    }
    
    public static class Builder extends LithBase.Builder
    {
        final char qType;
        float xPlotPos;
        char alignment  = 'L' ;
        
        public Builder(SBdb sbdb,double topDepth,Lithology desc) throws SBException
        {
            super(sbdb,topDepth,desc);
            // The type comes from the lithology's compound type, with 'Y' folded to 'Q'. A
            // lithology that is not a qualifier type only trips the assertion when assertions are
            // enabled.
            char q = desc.getCmp();
            if(q=='Y') q= 'Q';
            assert Lithdesc.getLithType(q).isQualifier();
            qType = q;
            // Stringers start at full width; other types start at position 0 until xPos is called.
            if(qType=='S') // Stringers are always 100% width 
                xPlotPos = 100f;
            else
                xPlotPos=0;
        }
        
        @Override
        LithQualifier build()
        {
            return new LithQualifier(this);
        }
        
        /**
         * Set the alignment of the qualifier. The alignment is only relevant
         * for stringers.
         * @param a The alignment.
         * @return This builder
         */
        public Builder alignment(Alignment a)
        {
            alignment = a.getCharType();
            return this;
        }
        
        /**
         * Set the x position or width of the qualifier. This is a no-op on 
         * stringers, as they must always be 100%. Values above 100 are
         * clamped to 100 and the value is rounded to a whole number.
         * @param xPos The position or width
         * @return This builder.
         */
        public Builder xPos(float xPos)
        {
            // Stringer width is fixed at 100, so the argument is ignored.
            if(qType=='S')
                return this;
            if(xPos>100f)
                xPos = 100f;
            // Rounded to a whole number, e.g. 42.6 becomes 43 and 150 becomes 100; values below
            // zero are not clamped.
            xPlotPos = Math.round(xPos);
            return this;
        }
        
    }

    // END EMDBWS

}
