/*
 * A lithology over a top to base depth range, persisted as one SBILITH row of well_id, top_depth,
 * base_depth and lith_id. It can be created from XML, by copying, directly, or through Builder,
 * and it writes itself as DEX or XML text. store inserts only an entry that is NOTSTORED and has a
 * lithology code above 0, then marks it STORED. delete removes the matching row and sets NOTSTORED
 * again. updateStatus marks the entry STORED, NOTSTORED or CONFLICT against a previous list of
 * entries.
 */
package model3;

import java.awt.Color;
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
import util.status.SbugsStatus;

public class LithInterval extends LithBase implements SbugsStatus,SortEntry
	{
	
	double baseDepth=0;

	@Override
	public String getSortEntry()
		{
		// Turns the depth into hundredths and adds 10000000, so a depth of 12.345 gives 10001235.
		// Negative depths give seven digits and are padded to eight, keeping string order equal to
		// depth order.
		int top=(int)Math.round(getTopDepth()*100)+10000000;
		String entry=""+top;
		while(entry.length()<8)
			entry=" "+entry;
		int base=(int)Math.round(getBaseDepth()*100)+10000000;
		String sbase=""+base;
		while(sbase.length()<8)
			sbase=" "+sbase;
		
		// A full entry looks like "10001235-10001500-7". The last part is the lithology id, or 0
		// with no descriptor.
		return entry+"-"+sbase+"-"+ ( desc!=null?desc.getLithID():0 );
		}

	@Override
	public Color getStatus()
		{
		return status;
		}

	public LithInterval(SBdb sbdb)
		{
		super(sbdb);
		this.status=UNKNOWN;
		}

	/**
	 * Copies another interval into this database and inserts it at once, because the super
	 * constructor sets NOTSTORED. No insert happens when the lithology code is 0.
	 */
	LithInterval(SBdb sbdb,int wellID,LithInterval wsLithInterval)
    throws SQLException, SBException
		{
		super(wsLithInterval,sbdb);
		baseDepth=wsLithInterval.baseDepth;
		status=NOTSTORED;
		store(sbdb,wellID);
		}


	public LithInterval(final SBdb db,final LithInterval lithInterval)
		{
		super(db,lithInterval);
		baseDepth=lithInterval.baseDepth;
		}

	public double getBaseDepth()
		{
		return baseDepth;
		}

	public void setBaseDepth(final double depth) throws SBException
		{
		if(getSbdb()!=null&&getSbdb().isConnected())
			throw new SBException("Attempt to set Lithology field");
		this.baseDepth=depth;
		}

	
	@Override
	void writeDEX(FileWriter out,String eol,
			char units) throws IOException
		{
		out.write("[INTERVAL "+
				SB.getDepthString(topDepth,units,2).trim()+" - "+
				SB.getDepthString(baseDepth,units,2).trim()+"]"+eol);
		out.write("Interval Lithology = "+toString()+eol);
		out.write("  Top depth : "+SB.getDepthString(topDepth,units,2).trim()+eol);
		out.write("  Base depth : "+SB.getDepthString(baseDepth,units,2).trim()+eol);
		out.write("  Dictionary ID : "+getLithCode()+eol);
		out.write(eol);
		} 

	/**
	 * A missing child element leaves that depth at 0 or the descriptor null. Status stays UNKNOWN,
	 * so store will not insert the entry until its status changes.
	 */
	LithInterval(final SBdb db,final Element xml)
			throws SBException, SQLException
		{
		super(db);
		String strg;
		if((strg=xml.getChildTextNormalize("TopDepth"))!=null)
			topDepth=DepthUtils.parseDepthString(strg);
		if((strg=xml.getChildTextNormalize("BaseDepth"))!=null)
			baseDepth=DepthUtils.parseDepthString(strg);
		if((strg=xml.getChildTextNormalize("LithologyID"))!=null)
			{
			final int lithCode=Integer.parseInt(strg);
			desc=db.getLithdesc().getLithology(lithCode);
			}
		}

	public LithInterval(SBdb ws,double topDepth,double baseDepth,Lithology lithology) 
		{
		super(ws);
		this.topDepth=topDepth;
		this.baseDepth=baseDepth;
		this.desc=lithology;
		this.status=NOTSTORED;
		}
	@Override
	void writeXML(BufferedWriter out,int indent,char units) throws IOException
		{
		final String ind1=SB.getXMLIndent(indent);
		out.write(ind1+"<LithologyInterval Depth=\""+SB.getDepthString(topDepth,units,2).trim()+" - "+SB.getDepthString(baseDepth,units,2).trim()+"\">\n");
		
		final String ind2=SB.getXMLIndent(indent+3);
		if(toString()!=null&&toString().length()>0)
			out.write(ind2+"<Lithology>"+SB.getXMLstring(toString())+"</Lithology>\n");
		
		String tdepth=SB.getDepthString(topDepth,units,2).trim();
		if(tdepth!=null&&tdepth.length()>0)
			out.write(ind2+"<TopDepth>"+tdepth+"</TopDepth>\n");
		String bdepth=SB.getDepthString(baseDepth,units,2).trim();
		if(bdepth!=null&&bdepth.length()>0)
			out.write(ind2+"<BaseDepth>"+bdepth+"</BaseDepth>\n");
		
		if(getLithCode()>0)
			out.write(ind2+"<LithologyID>"+getLithCode()+"</LithologyID>\n");
		out.write(ind1+"</LithologyInterval>\n");
		}
		
	@Override
	final void store(final SBdb sbdb,final int wellID) throws SQLException
		{
		// Inserts at most once per NOTSTORED period. Depths enter the SQL in Java's default double
		// text form.
		if(getLithCode()>0&&status==NOTSTORED)
			{
			String sql="INSERT INTO "+
				sbdb.DBTableName("SBILITH")+
				" (well_Id,top_depth,base_depth,lith_id) VALUES ("+
				wellID+","+
				topDepth+","+
				baseDepth+","+
				getLithCode()+")";
			Statement stmt=sbdb.getDatabase().createStatement();
			stmt.executeUpdate(sbdb.modQuery(sql));
			stmt.close();
			status=STORED;
			}
		}

	///Deletes a single entry from the lithologies table.
	///Uses the given statement, or a temporary one when stmt is null.
	@Override
	public void delete(final int wellID,Statement stmt) throws SQLException
		{
		if(wellID<=0) 
			throw new IllegalStateException("Attempt to delete lithology from wellID: "+wellID);
		// Matches rows by well and by top depth within a fixed tolerance either side, not by an
		// exact value or by lithology.
		String sql="DELETE FROM "+getSbdb().DBTableName("SBILITH")+
				" WHERE well_id="+wellID+" AND top_depth >="+(topDepth-0.002899999963119626)+
				" AND top_depth <="+(topDepth+0.002899999963119626);
		Statement statement;
		// A caller's statement is used and left open. Only a statement created here is closed.
		if(stmt==null)
			statement=getSbdb().getDatabase().createStatement();
		else
			statement=stmt;
		try
			{
			statement.executeUpdate(getSbdb().modQuery(sql));
			}
		finally
			{
			if(stmt==null)
				statement.close();
			}
		// The entry is then treated as unsaved, so a following store inserts it again.
		status=NOTSTORED;
		}
	
	public static void deleteAll(final SBdb sbdb,final int wellID) throws SQLException, SBException
		{
		// Only a well id of 0 is rejected here, unlike delete, which rejects any id at or below 0.
		if(wellID==0) throw new SBException("Attempt to delete null lithology interval from well");
		final String sql="DELETE FROM "+
			sbdb.DBTableName("SBILITH")+
			" WHERE well_id="+wellID;
		final Statement stmt=sbdb.getDatabase().createStatement();
		stmt.executeUpdate(sbdb.modQuery(sql));
		stmt.close();
		}

	///Compares this interval to all others checking for overlap conflicts
	@Override
	public void updateStatus(final List<LithBase> oldData,
			final boolean oldDataStored)
		{
		//Depths are compared in 100ths of units; stops at the first conflict.
		final Iterator<LithBase> en=oldData.iterator();
		
		final int nzTD=(int)Math.round(topDepth*100);
		final int nzBD=(int)Math.round(baseDepth*100);
		status=NOTSTORED;
		while(en.hasNext())
			{
			final LithBase lithBase=en.next();
			if(lithBase!=this&&!(lithBase instanceof LithQualifier))
				{
				// Any entry that is not a LithQualifier is cast to LithInterval, so such lists may
				// hold only these two kinds.
				LithInterval lithInt=(LithInterval)lithBase;
				final int cTD=(int)Math.round(lithInt.topDepth*100),cBD=(int)Math.round(lithInt.baseDepth*100);
				// With the same rounded depths, the entry counts as STORED only when the old data
				// was stored, and as CONFLICT when the lithology codes differ. Otherwise it stays
				// NOTSTORED.
				if(cTD==nzTD&&cBD==nzBD)
					{
					if(oldDataStored){
						status=STORED;}
					if(getLithCode()!=lithInt.getLithCode())
						status=CONFLICT;
					break;
					}
				else if(nzTD==nzBD) 
					{//Point interval
					// A point interval conflicts when it lies strictly inside another interval or
					// equals another point.
					if(nzTD>cTD&&nzTD<cBD)
						status=CONFLICT;
					if(nzTD==cTD&&nzTD==cBD)
						status=CONFLICT;
					}
				else
					{//Segmented interval
					// For example 10.00 to 20.00 against 15.00 to 25.00 gives 1000 < 1500 and 2000
					// > 1500, so the result is CONFLICT. Intervals that only share a boundary,
					// such as 10 to 20 and 20 to 30, pass all four tests.
					if((nzTD<cTD)&&(nzBD>cTD))
						status=CONFLICT;
					if((nzTD<cBD)&&(nzBD>cBD))
						status=CONFLICT;
					if((nzTD>cTD)&&(nzBD<cBD))
						status=CONFLICT;
					if((nzTD<cTD)&&(nzBD>cBD))
						status=CONFLICT;
					}
				if(status==CONFLICT) break;
				}
			}
		}
	
	@Override
	public boolean isFuncEquivalent(final SortEntry e)
		{
		if(getSortEntry().compareTo(e.getSortEntry())==0)
			return true;
		return false;
		}

	public boolean isNeighbourAbove(final LithInterval i)
		{
		// True when i starts within 0.5 depth units of where this interval ends. isNeighbourBelow
		// tests the opposite ends.
		if(Math.abs(i.getTopDepth()-baseDepth)<0.5)
			return true;
		return false;
		}
	
	public boolean isNeighbourBelow(final LithInterval i)
		{
		if(Math.abs(i.getBaseDepth()-topDepth)<0.5)
			return true;
		return false;
		}

	private LithInterval(final Builder builder)
		{
		super(builder);
		baseDepth=builder.baseDepth;
		}
	
	public static class Builder extends LithBase.Builder
		{
		final double baseDepth;

		public Builder(final SBdb sbdb,final double topDepth,final Lithology desc,final double baseDepth)
			{
			super(sbdb, topDepth, desc);
			// Base equal to top is accepted, which gives the point interval that updateStatus
			// handles.
			if(baseDepth<topDepth)
				throw new IllegalArgumentException
						("Attempt to create LithInterval buider when base depth is less than top depth");
			this.baseDepth=baseDepth;
			}
		
		static Builder copyOf(LithInterval rhs,final Lithology newLith) throws SBException
			{
			// Keeps the database and both depths and swaps the lithology. A null newLith throws
			// IllegalArgumentException.
			return new Builder(rhs.getSbdb(),rhs.topDepth,newLith,rhs.baseDepth);
			}
		
		@Override
		LithInterval build()
			{
			return new LithInterval(this);
			}
		
		double getBaseDepth()
			{
			return baseDepth;
			}
		}
	}
