package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;

import org.jdom2.Element;

import com.valdetix.model3.well.CoreShiftDepth;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/** Cored interval. */

public class CoredInterval implements SbugsStatus, SortEntry
	{
	/**
	 * Set only on the copy that was not stored; after a copy into another database it points at
	 * the stored copy, so database status queries report that copy's state.
	 */
	CoredInterval link= null;
	
	/** Top and base depth of cored interval. */
	private double topDepth,baseDepth;
	/** Core number. */
	private String corenum="";
	/** Whether core was recovered or not. */
	private boolean recovered= true;
	/** SQL database interaction (audit) object. */
	private Audit audit= new Audit();
	/** Database status. */
	Color status= SbugsStatus.UNKNOWN;

	/** Create from data. */
	public CoredInterval(double top,double base,String corenum,
							boolean recovered,Audit audit)
		{
		// The depths, core number and recovery flag are taken as given; top is not checked to be
		// above base here.
		topDepth= top;
		baseDepth= base;
		this.recovered= recovered;
		this.corenum= corenum;
		this.audit= audit;
		}

	/** Create from data. */
	public CoredInterval(double top,double base,String corenum,
							boolean recovered)
		{
		topDepth= top;
		baseDepth= base;
		this.recovered= recovered;
		this.corenum= corenum;
		}

	/** Copy constructor. */
	public CoredInterval(CoredInterval rhs)
		{
		// Copies the audit reference rather than a new audit, and leaves link and status at their
		// defaults.
		copy(rhs);
		}

	/** Create by copying an existing cored interval from a database to another. */
	CoredInterval(SBdb SB,SBdb wsDB,int wellID,CoredInterval ws) throws SQLException, SBException
		{
		// The copy shares the source audit only until the next line replaces it with one built for
		// the target database.
		copy(ws);
		audit= new Audit(SB,wsDB,ws.audit);
		status= ws.status;
		store(SB,wellID);
		// Set after the store succeeds, so a failed insert leaves the source without a link.
		ws.link= this;
		}

	public String getSortEntry()
		{
		// Top depth in hundredths, truncated and padded to seven characters so string order
		// matches numeric order; a top of 12.345 gives "   1234".
		String entry= ""+(int)(topDepth*100.0);
		while(entry.length()<7) entry= " "+entry;
		return(entry);
		}
		
	/** Create from DEX file section. */
	CoredInterval(Well well, DEXFile.DEXsection section) throws SBException,SQLException
		{
		for(int i=0;i<section.label.size();i++)
			{
			// The label is upper-cased here, but every test below ignores case anyway.
			String label= ((String)section.label.get(i)).toUpperCase();
			String value= (String)section.value.get(i);
			if(label.equalsIgnoreCase("Core number"))
				corenum= value;
			else if(label.equalsIgnoreCase("Recovered"))
				{
				// Only a value starting with N clears the flag; an empty value throws from charAt.
				recovered= value.toUpperCase().charAt(0) != 'N';
				}
			else if(label.equalsIgnoreCase("Top depth"))
				{
				topDepth= DepthUtils.parseDepthString(value);
				}
			else if(label.equalsIgnoreCase("Base depth"))
				{
				baseDepth= DepthUtils.parseDepthString(value);
				}
			else if(label.equalsIgnoreCase("Top depth correction"))
				{
				double deltaTop= DepthUtils.parseDepthString(value);
				// The correction is keyed on the top depth read so far, so the top depth line must
				// come before its correction in the section.
				well.getCoreShift().add(well.getWellID(),topDepth,(float)deltaTop);
				}
			else if(label.equalsIgnoreCase("Base depth correction"))
				{
				double deltaBase= DepthUtils.parseDepthString(value);
				// Same ordering rule as the top correction: base depth must already have been
				// read.
				well.getCoreShift().add(well.getWellID(),baseDepth,(float)deltaBase);
				}
			}
		}
		
	/** Create a cored interval, inserting it into the database.
		@param v2sbdb SBdb that cored interval is to be added to.
		@param wellID wellID to insert the core into.
		**/
	public CoredInterval(SBdb v2sbdb, int wellID, double topDepth, double baseDepth,
				String corenum,boolean recovered)
		throws SQLException
		{
		this.topDepth= topDepth;
		this.baseDepth= baseDepth;
		this.corenum= corenum;
		this.recovered= recovered;
		// A new interval is stamped as created and modified now by the current user before it is
		// inserted.
		audit.created= audit.modified= new Date();
		audit.creator= audit.modifier= v2sbdb.getUser().getUsrID();
		// Forces the insert below, since store skips anything not NOTSTORED or UNKNOWN.
		status= NOTSTORED;
		store(v2sbdb,wellID);
		}
		

	/** Copy depths from another cored interval. */
	public void copy(CoredInterval rhs)
		{
		topDepth= rhs.topDepth;
		baseDepth= rhs.baseDepth;
		recovered= rhs.recovered;
		corenum= rhs.corenum;
		audit= rhs.audit;
		}
		
	/** Get top depth. */
	public double getTopDepth()
		{
		return(topDepth);
		}

	/** Get base depth. */
	public double getBaseDepth()
		{
		return(baseDepth);
		}
		
	/** Get core number. */
	public String getCorenum()
		{
		return(corenum);
		}
		
	/** Get recovered status. */
	public boolean getRecovered()
		{
		return(recovered);
		}
		
	/** Returns string representation of cored interval. */
	public String toString()
		{
		// With no core number the text shows only whether the core was recovered.
		if(corenum==null || corenum.isEmpty())
			if(recovered)
				return("(no number)");
			else
				return("(unrecovered)");
		else
			return(corenum);
		}
		
	/** Produce a modifier string describing cored interval's status. */
	public String statusString()
		{
		return(toString());
		}
		
	/** Get database status. */
	public Color getDbStatus()
		{
		// Null unless this interval was copied into another database by the copying constructor.
		return(link != null ? link.status : null);
		}
		
	public String dbStatusString()
		{
		return(link != null ? link.statusString() : null);
		}

	/** Get database node status. */
	public Color getStatus()
		{
		return(status);
		}
		
	/** Insert a core into a database.
		@param SB sbdb to use to insert the cored interval.
		@param wellID parent wellID.
	**/
	public void store(SBdb SB, int wellID)
		throws SQLException
		{
		// An interval already STORED or in CONFLICT is not inserted again, so calling store twice
		// does not duplicate the row.
		if(status==NOTSTORED || status==UNKNOWN)
			{
			try (
				Statement stmt= SB.getDatabase().createStatement()
				)
				{
				String sql= "INSERT INTO "+SB.DBTableName("CORES")+" (well_id,top_depth,"+
							"base_depth,corenum,recovered,"+
							Audit.sqlFieldString()+") VALUES ("+
						wellID+","+topDepth+","+baseDepth+",'"+
						(corenum==null ? null : corenum.replace("'","''"))+
						"','"+(recovered ? 'Y' : 'N')+"',"+
						audit.sqlInsert(SB,stmt)+")";
				stmt.executeUpdate(SB.modQuery(sql));
				}
			// Reached only if executeUpdate did not throw.
			status= STORED;
			}
			
		}
		
	/** Delete an interval from a database, setting status to NOTSTORED. */
	public void delete(SBdb SB, int wellID)
		throws SQLException,SBException
		{
		int rows;
		// Rows match on top depth within a 0.01 window, so two cores with tops closer than that
		// would both be deleted.
		String sql= "DELETE FROM "+SB.DBTableName("CORES")+" WHERE well_id="+wellID+
			" AND top_depth > "+(topDepth-.01)+" AND top_depth < "+(topDepth+.01);
		try (
			Statement stmt= SB.getDatabase().createStatement();
			)
			{
			rows = stmt.executeUpdate(SB.modQuery(sql));
			// Status becomes NOTSTORED even if the row count turns out wrong and the exception
			// below is thrown.
			status= NOTSTORED;
			}
		if(rows!=1) throw(new SBException("Error deleting core: "+
					this+", nRows="+rows));
		}
		

	/** Update status based on data recently read from the database. */
	public void updateStatus(Cores oldData)
		{
		Iterator it= oldData.getIterator();
		// Null numbers become empty so the case-insensitive compare below cannot fail.
		if(corenum==null) corenum= "";
		// Truncate core depths to .01
		int nzTD= (int)(topDepth*100.0);
		int nzBD= (int)(baseDepth*100.0);
		status= NOTSTORED;
		while(it.hasNext())
			{
			CoredInterval core= (CoredInterval)it.next();
			if(core.corenum==null) core.corenum="";
			// Skipping itself lets this run against a list that holds this interval.
			if(core==this)
				continue;
			int cTD= (int)(core.topDepth*100.0);
			int cBD= (int)(core.baseDepth*100.0);
			// If depths match, cores should match
			if(cTD==nzTD && cBD==nzBD)
				{
				status= STORED;
				// Examine core number and recovery status
				if(!corenum.equalsIgnoreCase(core.corenum))
					status= CONFLICT;
				if(recovered != core.recovered)
					status= CONFLICT;
				// A match on both depths decides the status; a later overlap with another core is
				// not checked.
				break;	// overlap doesn't matter -- we know which core we are dealing with
				}
			// Check for a depth range conflict
			try
				{
				SB.checkOverlap(nzTD,nzBD,cTD,cBD);
				}
			catch(SBException sbe)
				{
				status= CONFLICT;
				}
			// A conflict ends the scan; with no match and no overlap the status stays NOTSTORED.
			if(status==CONFLICT) break;
			}
		}
		
	/** Retrieve cored interval's update time. */
	Date getUpdated()
		{
		return(audit.updated);
		}

	/** Write a cored interval to a DEX file.
	*/
	void writeDEX(FileWriter out,String eol,char units,Float deltaTop,Float deltaBase)
				throws IOException
		{
		out.write("[CORE "+
				SB.getDepthString(topDepth,units,2).trim()+" - "+
				SB.getDepthString(baseDepth,units,2).trim()+
				"]"+eol);
		if(corenum != null)
			out.write("Core number = "+corenum+eol);
		out.write("Recovered = ");
		if(recovered)
			out.write("yes");
		else
			out.write("no");
		out.write(eol);
		out.write("Top depth = "+SB.getDepthString(topDepth,
					units,2).trim()+eol);
		out.write("Base depth = "+SB.getDepthString(baseDepth,
					units,2).trim()+eol);
		if(deltaTop != null)
			out.write("Top depth correction = "+SB.getDepthString(deltaTop.floatValue(),
						units,2).trim()+eol);
		if(deltaBase != null)
			out.write("Base depth correction = "+SB.getDepthString(deltaBase.floatValue(),
						units,2).trim()+eol);
		out.write(eol);
		}
	/** Write a cored interval to an XML file.
	@param out BufferedWriter to write too.
	@param indent number of columns to indent.
	@param units depth units to use.
	 */
	void writeXML(BufferedWriter out, int indent,char units)
				throws IOException
		{
		String ind= new String();
		while(ind.length()<indent) ind= ind+" ";
		out.write("<CoredInterval Depth=\""+
				SB.getDepthString(topDepth,units,2).trim()+" - "+
				SB.getDepthString(baseDepth,units,2).trim()+
				"\">\n");
		if(corenum != null && corenum.length() > 0)
			out.write(ind+"<CoreNumber>"+corenum+"</CoreNumber>\n");
		out.write(ind+"<Recovered>");
		if(recovered)
			out.write("Yes");
		else
			out.write("No");
		out.write("</Recovered>\n");
		out.write(ind+"<TopDepth>"+SB.getDepthString(topDepth,
					units,2).trim()+"</TopDepth>\n");
		// Computes the base depth string up to three times; the element is left out when it is
		// empty.
		if(SB.getDepthString(baseDepth,units,2).trim() != null &&
			SB.getDepthString(baseDepth,units,2).trim().length() > 0)
			out.write(ind+"<BaseDepth>"+SB.getDepthString(baseDepth,
						units,2).trim()+"</BaseDepth>\n");
		out.write("</CoredInterval>\n");
		}
	/** Construct from XML file.
	@param db database being used.
	@param xml XML file to read from.
	*/
	CoredInterval(SBdb db, Element xml) throws SBException
		{
		String strg;
		if((strg=xml.getChildTextNormalize("CoreNumber")) != null)
			corenum= strg;
		if((strg=xml.getChildTextNormalize("Recovered")) != null)
			if(strg.equalsIgnoreCase("NO")) recovered= false;
		if((strg=xml.getChildTextNormalize("TopDepth")) != null)
			topDepth= DepthUtils.parseDepthString(strg);
		if((strg=xml.getChildTextNormalize("BaseDepth")) != null)
			baseDepth= DepthUtils.parseDepthString(strg);
		}
		
	public Float getDeltaTop(Well well)
		throws SQLException
		{
		Coreshift coreshift= well.getCoreShift();
		// When several shifts lie within the tolerance the last one added wins.
		Float delta=null;
		for(Iterator<CoreShiftDepth> it=coreshift.iterator();it.hasNext();)
			{
			CoreShiftDepth d= it.next();
			if(Math.abs(d.getDepth()-topDepth)<.0099) delta=d.getShift();
			}
		return(delta);
		}

	/** Get the delta base depth. */
	public Float getDeltaBase(Well well)
		throws SQLException
		{
		Coreshift coreshift= well.getCoreShift();
		for(Iterator<CoreShiftDepth> it=coreshift.iterator();it.hasNext();)
			{
			CoreShiftDepth d= it.next();
			// Compares with the base minus 0.01, accepting shifts within 0.011 of that point, so a
			// depth between base - 0.021 and base + 0.001 matches.
			if(Math.abs(d.getDepth()-(baseDepth-.01))<.011)
				return(d.getShift());
			}
		return(null);
		}

	/** Difference between the well's corrected depth and the given depth. */
	double getShift(Well well, double depth)
		throws SQLException,SBException
		{
		return(well.getCorrectedDepth(depth)-depth);
		}
		
	public boolean isFuncEquivalent(SortEntry e)
		{
		// Equal when tops agree to the hundredth after truncation; base depth, number and recovery
		// are ignored.
		if(getSortEntry().compareTo(e.getSortEntry())==0f) return(true);
		return(false);
		}
	}
