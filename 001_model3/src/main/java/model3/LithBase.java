/*
 * Common state of a lithology entry: a top depth, a Lithology descriptor and an SbugsStatus
 * colour. Entries sort by top depth. Subclasses supply storage, deletion, DEX and XML export, and
 * status comparison against previous data. The depth and lithology setters refuse to change values
 * while the owning database is connected. Builder and the static check validate entries before
 * use.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public abstract class LithBase implements SbugsStatus,SortEntry,Comparable
	{
	private final SBdb sbdb;
	double topDepth;
		Lithology desc=null;
	Color status=UNKNOWN;

	public Color getStatus()
		{
		return status;
		}
	
	LithBase(SBdb sbdb)
		{
		this.sbdb = sbdb;
		}
	
	/**
	 * Copies the descriptor reference and the status unchanged and only swaps the database handle.
	 */
	LithBase(SBdb db,LithBase rhs)
		{
		sbdb=db;
		desc=rhs.desc;
		topDepth=rhs.topDepth;
		status=rhs.status;
		}
	/**
	 * Looks up the lithology again by code in the target database's dictionary. It sets NOTSTORED
	 * so that a later store writes the entry.
	 */
	LithBase(LithBase rhs,SBdb sbdb) throws SQLException, SBException
		{
		this.sbdb=sbdb;
		topDepth=rhs.topDepth;
		desc=sbdb.getLithdesc().getLithology(rhs.getLithCode());

		assert (desc!=null);
		
		status=NOTSTORED;	
		}

	public String statusString()
		{
		return toString();
		}

	@Override
	public int compareTo(Object rhs)
		{
		return compareTo((LithBase)rhs);
		}

	/**
	 * Orders entries by ascending top depth. Equal depths compare as 0 whatever the lithology.
	 */
	public int compareTo(LithBase rhs)
		{
		if(rhs.getTopDepth()<topDepth)
			return +1;
		if(rhs.getTopDepth()>topDepth)
			return -1;
		return 0;
		}
	
	///Minimal lithology label format, the lithology descriptor.
	@Override
	public String toString()
		{
		// With no descriptor, getLithCode returns 0, so this yields "0".
		if(desc!=null)
			return desc.getDescr();
		else
			return String.valueOf(getLithCode());
		}

	public Lithology getLithology()
		{
		return desc;
		}
	public void setLithology(final Lithology lith) throws SBException, SQLException
		{
		// Changes are allowed only with no database handle or while it is disconnected.
		if(getSbdb()!=null&&getSbdb().isConnected())
			throw new SBException("Attempt to set Lithology field");
		this.desc=lith;
		}

	public double getTopDepth()
		{
		return topDepth;
		}
	
	public void setTopDepth(final double depth) throws SBException
		{
		if(sbdb!=null&&sbdb.isConnected())
			throw new SBException("Attempt to set Lithology field");
			this.topDepth=depth;
		}

	void store(int wellID) throws SQLException
		{
		store(sbdb,wellID);
		}
		
	abstract void store(SBdb sbdb,int wellID) throws SQLException;
	
	abstract void writeDEX(FileWriter out,String eol,
			char units) throws IOException;

	abstract void writeXML(BufferedWriter out,int indent,
			char units) throws IOException;
	
	public abstract void delete(int wellID,Statement stmt) throws SQLException;


	public abstract void updateStatus(List<LithBase> oldData,
			boolean oldDataStored);
	
	/**
	 * Makes sure that there is at most a lith id for any depth,
	 * and that intervals don't overlap.
	 */
	public static void check(final List<LithBase> list,final char units) throws SBException
		{
		// A null lithology fails first. Only pairs where both entries are LithInterval are tested,
		// and each pair is checked in both orders. Depths are truncated to thousandths, so 12.3456
		// becomes 12345.
		for(LithBase base:list)
			{
			if(base.getLithology()==null)
				throw new SBException
						("Lithology at depth : "+
						DepthUtils.convFromM(base.getTopDepth(),units)+" is null");
			for(LithBase comp:list)
				{
				if(base!=comp&&base instanceof LithInterval&&comp instanceof LithInterval)
					{
					LithInterval int1=(LithInterval)base,int2=(LithInterval)comp;

					//Concerned only with the data in 1000th's of units
					final int nzTD=(int)(int1.getTopDepth()*1000),
							nzBD=(int)(int1.getBaseDepth()*1000),
							cTD=(int)(int2.getTopDepth()*1000),
							cBD=(int)(int2.getBaseDepth()*1000);

					try
						{
						SB.checkOverlap(nzTD,nzBD,cTD,cBD);
						}
					catch(SBException ex)
						{
						// Rethrows with this interval's depths, converted from metres to the given
						// units, together with the other entry's text.
						throw new SBException
								(DepthUtils.convFromM(int1.getTopDepth(),units)+
								"-"+DepthUtils.convFromM(int1.getBaseDepth(),units)+
								" "+ex.getMessage()+" "+comp);
						}
					}
				}
			}
		}
	
	LithBase(final Builder builder)
		{
		sbdb=builder.sbdb;
		topDepth=builder.topDepth;
		desc=builder.desc;
		status=builder.status;
		}
	
	SBdb getSbdb()
		{
		return sbdb;
		}
	
	int getLithCode()
		{
		return desc!=null?desc.getLithID():0;
		}
	
	/**
	 * Rejects a null database or a null lithology at construction, so every built entry has both.
	 */
	public static abstract class Builder
		{
		private final SBdb sbdb;
		private final double topDepth;
		private final Lithology desc;
		/**
		 * Package-visible and defaulting to UNKNOWN, so code in the same package can set it before
		 * build.
		 */
		Color status=UNKNOWN;

		Builder(final SBdb sbdb,final double topDepth,final Lithology desc)
			{
			if(sbdb==null)
				throw new IllegalArgumentException
						("Attempt to create LithBase builder will null sbdb");
			this.sbdb=sbdb;
			this.topDepth=topDepth;
			if(desc==null)
				throw new IllegalArgumentException
						("Attempt to create LithBase builder will no Lithology");
			this.desc=desc;
			}
		
		abstract LithBase build();
		
		double getTopDepth()
			{
			return topDepth;
			}

		Lithology getLithology()
			{
			return desc;
			}
		}
	}
