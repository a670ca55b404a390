package model3;

import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.jdom2.Element;

import util.ColourUtils;
import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Class to describe a seismic marker.
 */
public class SeismicMarker implements SbugsStatus, SortEntry {
    
    /**
     * Set by copy() to the marker this one was copied from; getDbStatus and dbStatusString report
     * that marker's state, or null when unset.
     */
    SeismicMarker link=null; // workspace link
    
    private double depth;     // depth
    private String name="";   // marker name
    private Color colour;     // colour or null
    private Audit audit=new Audit(); // audit details
    
    Color status = SbugsStatus.UNKNOWN;
    
    public SeismicMarker(double depth,String name,Color colour)
    {
        this.depth=depth;
        this.name=name;
        this.colour=colour;
	// A newly made marker is not yet in the database, so store() will insert it.
	status = NOTSTORED;
    }


    // constructor for the database
    SeismicMarker(double depth,String name,Color colour, Audit audit)
    {
        this.depth=depth;
        this.name=name;
        this.colour=colour;
	this.audit=audit;
	// Markers built from database rows already exist there.
	status = STORED;
    }
    
    /** create a copy of another marker **/
    public SeismicMarker(SeismicMarker rhs)
    {
        copy(rhs);
    }
    
    
    // constructor when reading a DEX file
    SeismicMarker(DEXFile.DEXsection section) throws SBException
    {
        for(int i=0;i<section.label.size();i++)
        {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            
            if(label.equalsIgnoreCase("Marker"))
                this.name = value;
            else if(label.equalsIgnoreCase("Depth"))
                this.depth = DepthUtils.parseDepthString(value);
        }
    }    
    
    // constructor when loading a workspace
    SeismicMarker(SBdb SB,SBdb ws,int wellID,SeismicMarker wsMarker) throws SQLException, SBException
    {
        // Copying also links this marker back to the workspace marker, and the status copied next
        // decides whether store() inserts it.
        copy(wsMarker);  // make a local copy of the workspace marker
	status=wsMarker.status; // copy the workspace status
        audit = new Audit(SB,ws,wsMarker.audit); // make a local audit
	store(SB,wellID); // store the local marker
    }

    
    // constructor when reading an XML file
    SeismicMarker(SBdb ws,Element xml)  throws SBException, ParseException, SQLException
    {
        Element el;
        String strg;

	// get the data
	if((strg=xml.getChildTextNormalize("Name"))!=null)
	    name=strg;

	if((strg=xml.getChildTextNormalize("Depth"))!=null)
	    depth=DepthUtils.parseDepthString(strg);

	el = xml.getChild("Audit");
	if(el!=null)
	    audit=new Audit(ws,el);
	else
	    System.out.println("Warning: no audit info for SeismicMarker: "+this);

	el = xml.getChild("Colour");
	if(el!=null)
	    colour=SB.parseColour(el);
    }

	
    
  /**
     * return the details of the seismic marker
     */
    public double getDepth()
    {
        return depth;
    }
    
    public String getName()
    {
        return name;
    }
    
    /**
     * return the marker name
     */
    @Override
    public String toString()
    {
        return name;
    }
    
    /**
     * return the marker name
     */
    public String statusString()
    {
        return toString();
    }
    
    /**
     * status of associated workspace datum
     */
    public Color getDbStatus()
    {
        return link != null ? link.status : null;
    }
    
    /**
     * return the workspace marker name or null
     */
    public String dbStatusString()
    {
        return link != null ? link.statusString() : null;
    }
    
    /** return current status **/
    public Color getStatus(){
        return status;
    }
    
    // store a marker into database
    public void store(SBdb SB, int wellID) throws SQLException
    {
        if(status == SbugsStatus.NOTSTORED)
	    {
		Statement stmt = SB.getDatabase().createStatement();
		// The name has single quotes doubled so it can sit inside the SQL string literal.
		String sql="INSERT INTO "+SB.DBTableName("WELLSMARK")+" (well_id,depth,name,colour,"+Audit.sqlFieldString()+") "+
		    "VALUES ("+wellID+","+depth+",'"+(name == null ? null : name.replace("'", "''"))+"',"+ColourUtils.DBColourString(colour,false,true)+","+audit.sqlInsert(SB,stmt)+")";
               	stmt.executeUpdate(SB.modQuery(sql));
		stmt.close();
		// Marks the marker stored so a second store() call does not insert it again.
		status= SbugsStatus.STORED;
	    }
    }


    /** delete the marker from the database
     *
     * @param SB
     * @param wellID
     * @throws java.sql.SQLException
     */
    public void delete(SBdb SB, int wellID) throws SQLException
    {
        // Rows are matched by depth within 0.01 either side rather than by exact equality, since
        // depths are floating point.
        String sql="DELETE FROM "+SB.DBTableName("WELLSMARK")+" WHERE well_id="+wellID+" AND depth > "
                +(depth-0.01)+" AND depth < "+(depth+0.01);
        Statement stmt = SB.getDatabase().createStatement();
        stmt.executeUpdate(SB.modQuery(sql));
        status= SbugsStatus.NOTSTORED;
        stmt.close();
    }
       
    
    /**
     * check to see whether this datum has changed from a database version
     */    
    public void updateStatus(Markers oldData)
    {
        // Depths are compared as whole hundredths, so 12.345 and 12.349 both become 1234 and count
        // as the same marker.
        int nzD = (int) (depth*100); // always use simple machine representation
        
        // search the database version for a datum matching this one
        status = NOTSTORED; // default status is not stored
        for(int i=0;i<oldData.getSize();i++)
        {
            SeismicMarker marker = oldData.get(i);
            if(marker == this)
                continue; // don't check myself
            
            int cD = (int) (marker.depth*100); // always use simple machine representation
            if(cD == nzD)  // this marker is in the database
            {
                status = STORED;
                // A marker at the same depth with a different name (ignoring case) or colour is a
                // conflict, and the search stops there.
                if(!name.equalsIgnoreCase(marker.name) ||
                !Objects.equals(colour, marker.colour)
		)
                {
                    status=CONFLICT; // conflict
                    break;
                }
            }
        }
    }
    
    Date getUpdated() { return audit.updated; }
    
    void writeDEX(FileWriter out, String eol,char units) throws IOException
    {
        out.write("[MARKER "+SB.getDepthString(depth,units,2).trim()+"]"+eol);
        out.write("Depth = "+SB.getDepthString(depth,units,2).trim()+eol);
        out.write("Marker = "+name+eol);
        out.write(eol);
    }
    
    // XML version
    void writeXML(BufferedWriter out,int indent, char units) throws IOException
    {
        String ind = new String();
        while(ind.length() < indent)
            ind += " ";
        
        out.write("<SeismicMarker>\n");
	String depthString=SB.getDepthString(depth,units,2);
	out.write(ind+"<Depth>"+depthString+"</Depth>\n");
        out.write(ind+SB.getXMLfieldString("Name", name));
        if(colour != null)
            SB.writeXMLColour(colour, out, ind);
	audit.writeXML(out,indent);
        out.write("</SeismicMarker>\n");
    }
    
    public Color getColour(){
        return colour;
    }
    
    public Date getCreated(){
	return audit.created;
    }

    public int getCreator(){
	return audit.creator;
    }

    public Date getModified(){
	return audit.modified;
    }
    
    public int getModifier(){
	return audit.modifier;
    }
    
    void copy(SeismicMarker rhs)
    {
        depth=rhs.depth;
        name=rhs.name;
        colour=rhs.colour;
        audit=rhs.audit;
    	link=rhs;
    }

    
    @Override
    public String getSortEntry(){
	// Depth in hundredths, padded to seven characters so string order follows numeric order for
	// non-negative values, for example 12.5 gives "   1250".
	String entry=""+(int) (depth*100.0); // convert to hundredths for easy sorting
	while(entry.length() < 7)
	    entry=" "+entry; // right justify
	return entry;
    }

    @Override
    public boolean isFuncEquivalent(SortEntry e){
	// Two markers count as the same if they have the same depth in hundredths; name and colour are
	// ignored.
	if(this.getSortEntry().compareTo(e.getSortEntry()) == 0)
	    return true; // only check the depth
	else
	    return false;
    }

    void setAnalyst(Userdef analyst){
        audit.setAnalyst(analyst.getUsrID());
    }

    
}
