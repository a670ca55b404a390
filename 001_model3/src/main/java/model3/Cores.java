package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Ordered list of a well's cored intervals by top depth, with observers told when it is reloaded.
 */
public class Cores extends Observable
	{
	private SBdb sbdb;
	/** Successive intervals in well. */
	private List <CoredInterval> cores= new ArrayList<CoredInterval>();
	
	public Cores(SBdb SB)
		{
		super();
		this.sbdb= SB;
		}

	public int getSize()
		{
		return(cores.size());
		}

	/** Return the list so it could be sorted. */
	public List<CoredInterval> getList()
		{
		// Gives out the live list, not a copy, so callers that change it bypass the lock and the
		// overlap checks.
		return(cores);
		}
	/** Clear all database information in cores. */
	public void clear()
		{
		synchronized(cores)
			{
			cores.clear();
			}
		}
	/** Return an iterator over the set of cored intervals. */
	Iterator getIterator()
		{
		return(cores.iterator());
		}
	/** Return a specific core. 
	@param index position in the list.
	@return the cored interval.
	*/ 
	public CoredInterval getCore(int index)
		{
		return(cores.get(index));
		}
	
	public CoredInterval getCore(String corenum)
		{
		synchronized(cores)
			{
			Iterator iterator= cores.iterator();
			while(iterator.hasNext())
				{
				CoredInterval core= (CoredInterval)iterator.next();
				// Exact, case-sensitive match; the first core in list order is returned.
				if(core.getCorenum()!=null && core.getCorenum().equals(corenum))
					return(core);
				}
			}
		return(null);
		}
		
	/** Add a cored interval to the list at its depth position, performing overlap
		checks. Non contiguous cores are ok.
		@param core to check and add.
		@return TRUE if core is added, FALSE if identical core already present.
		@throws SBException if a new core is incompatible with existing records.
*/
	public boolean add(final CoredInterval core)
		throws SBException
		{
		synchronized(cores)
			{
			// contains uses identity because CoredInterval does not override equals, so an equal
			// but separate object is still checked and may be rejected as an overlap.
			if(cores.contains(core)) return(false);
			int insertPoint= checkOverlap(null,core);
			// Insertion at the position from checkOverlap keeps the list sorted by top depth.
			cores.add(insertPoint,core);
			}
		// Observers are only marked changed here; callers decide when to notify.
		setChanged();
		return(true);
		}
		
	/** Check core for overlaps and compatibility with other cores present in list.
		@param original original core to overwrite (null means just check) (Cores can be non-contiguous). 
		@param core to check compatibility of.
		@return point in the list where the core will be inserted, based on top depth, or at end
		if top depth is larger than anything in the list.
		@throws SBException on error.*/
	public int checkOverlap(CoredInterval original, final CoredInterval core)
		throws SBException
		{
		synchronized(cores)
			{
			Iterator it= cores.iterator();
			int insertPoint= 0;
			int nzTD= (int)(core.getTopDepth()*100.0);
			int nzBD= (int)(core.getBaseDepth()*100.0);
			while(it.hasNext())
				{
				CoredInterval compareWith= (CoredInterval)it.next();
				// The core being replaced is skipped so it does not conflict with its own new
				// version.
				if(compareWith==original) continue;
				int cTD= (int)(compareWith.getTopDepth()*100.0);
				int cBD= (int)(compareWith.getBaseDepth()*100.0);
				try
					{
					// Every core is checked, even those after the insert point, until a deeper top
					// is found.
					SB.checkOverlap(nzTD,nzBD,cTD,cBD);
					}
				catch(SBException ex)
					{
					throw new SBException("Error inserting cored interval: "+
							ex.getMessage()+" core "+core);
					}
				// Stops at the first core with a deeper top; later cores are not overlap-checked,
				// relying on the list being sorted.
				if(nzTD < cTD) break;
				insertPoint++;
				}
			return(insertPoint);
			}
		}
		
	/** Load all cored intervals belonging to a well.
	@param wellID wellID of well to load.
	@throws SQLException on error.
	@throws SBException delegated.
	*/
	public void load(int wellID)
		throws SQLException,SBException
		{
		synchronized(cores)
			{
			// Clearing first means a failed query leaves the list empty.
			cores.clear();
			}
		String sql= "SELECT top_depth, base_depth, corenum, recovered,"+
					Audit.sqlFieldString()+
					" FROM "+sbdb.DBTableName("CORES")+
					" WHERE well_id="+wellID;
		Statement stmt= sbdb.getDatabase().createStatement();
		ResultSet rs= stmt.executeQuery(sbdb.modQuery(sql));
		while(rs.next())
			{
			double topDepth=rs.getDouble("top_depth");
			double baseDepth=rs.getDouble("base_depth");
			String corenum=rs.getString("corenum") ;
			if(corenum ==null) corenum= "";
			String strg= rs.getString("recovered");
			boolean recovered= true;
			// Only a value starting with N means unrecovered; null keeps the default true.
			if(strg!=null && strg.charAt(0) == 'N') recovered= false;
			CoredInterval core= new CoredInterval(
				topDepth,baseDepth,corenum,recovered,new Audit(rs));
			// An overlapping row throws and stops the load partway, and the statement is then not
			// closed.
			add(core);
			}
		stmt.close();
		// Observers are notified only if something earlier marked them changed, for example add.
		notifyObservers();
		}
	/** Loads all cores from a database view, replacing the current contents.
	@param db database, from where the view is used.
	@param wellCode well code to retrieve cored intervals of.
	*/
	public void loadFromView(SBdb db, String wellCode)
				throws SQLException
		{
		synchronized(cores) {cores.clear();};
		String sql= "SELECT  top_depth, base_depth, corenum, recovered"+
					" FROM "+db.DBTableName("CORES_MASTER")+
					" WHERE well_code="+SB.DBString(wellCode);
		try(
			Statement stmt= db.getDatabase().createStatement()
			)
			{
			ResultSet rs= stmt.executeQuery(db.modQuery(sql));;
			while(rs.next())
				{
				double topDepth=rs.getDouble("top_depth");
				double baseDepth=rs.getDouble("base_depth");
				String corenum= rs.getString("corenum");
				if(corenum ==null) corenum= "";
				String strg= rs.getString("recovered");
				boolean recovered= true;
				if(strg!=null && strg.charAt(0) == 'N') recovered= false;
				CoredInterval core= new CoredInterval(
					topDepth,baseDepth,corenum,recovered);
				try
					{
					// Rows that overlap already loaded ones are skipped with a message instead of
					// aborting the load.
					add(core);
					}
				catch(SBException e)
					{
					System.out.println("Error adding casing point: "+e.getMessage());
					}
				}
			}
		setChanged();
		}
		
	/** Delete all core intervals from a database. */
	static void deleteAll(SBdb SB, int wellID)
		throws SQLException
		{
		String sql= "DELETE FROM "+SB.DBTableName("CORES")+" WHERE well_id="+wellID;
		try (
			Statement stmt= SB.getDatabase().createStatement();
			)
			{
			stmt.executeUpdate(SB.modQuery(sql));
			}
		}
	/** Delete a collection of intervals in a well.
	@param wellID ID of well from whom intervals are to be deleted, db validation only.
	@param toDelete collection of elements to delete.
	@throws SBException on serious SBugs error.
	@throws SQLException on database error.
	**/
	void delete(int wellID,Collection <CoredInterval> toDelete)
				throws SQLException, SBException
		{
		synchronized(cores)
			{
			for(CoredInterval core : toDelete)
				{
				if(!cores.contains(core))
					throw(new IllegalStateException(
						"Attempt to delete cored interval "+core+" from wrong well"));
				// Without a connected database only the in-memory list changes.
				if(sbdb != null && sbdb.isConnected())
					core.delete(sbdb,wellID);
				}
			// Reached only if every database delete succeeded, so a failed delete leaves the list
			// unchanged.
			cores.removeAll(toDelete);
			}
		setChanged();
		}
	/** Delete a particular interval from a well. Doesn't notify observers.
	@param wellID ID of well from whom interval is to be deleted, db validation only.
	@param core core to delete.
	@throws SBException on serious SBugs error.
	@throws SQLException on database error.
	@throws IllegalStateException on attempt to delete core not in this Cores object.
	**/
	void delete(int wellID, CoredInterval core)
				throws SQLException, SBException
		{
		synchronized(cores)
			{
			if(!cores.contains(core))
				throw(new IllegalStateException(
						"Attempt to delete cored interval "+core+" from wrong well"));
			if(sbdb != null && sbdb.isConnected())
				core.delete(sbdb,wellID);
			cores.remove(core);
			}
		setChanged();
		}
	/** Store cores newly created (remove all existing and insert current ones)
		for a given well ID. */
	public void store(int wellID)
		throws SQLException
		{
		synchronized(cores)
			{
			Iterator it= cores.iterator();
			boolean refresh= false;
			while(it.hasNext())
				{
				if(((CoredInterval)it.next()).status==CoredInterval.NOTSTORED)
					{
					refresh= true;
					break;
					}
				}
			// Nothing is rewritten unless at least one interval is NOTSTORED.
			if(!refresh) return;
			// All rows are deleted and then reinserted, but store skips intervals already STORED,
			// so their rows are not written back.
			deleteAll(sbdb,wellID);
			it= cores.iterator();
			while(it.hasNext())
				((CoredInterval)it.next()).store(sbdb,wellID);
			}
		}
		
	/** Reload from database if database update times indicate newer values exist. */
	void refresh(Statement stmt, int wellID)
		throws SQLException,SBException
		{
		boolean reload= false;
		String sql= "SELECT top_depth,updated ";
		sql+= " FROM "+sbdb.DBTableName("cores")+" WHERE well_id="+wellID;
		sql= sbdb.modQuery(sql);
		ResultSet rs= stmt.executeQuery(sql);
		HashSet <Integer> keys= new HashSet <Integer>();
		synchronized(cores)
			{
		    while(rs.next())
				{
				// Cast depth as an integer to avoid problems with noninteger numbers
				// from casting
				int topDepth= (int)(rs.getDouble("top_depth")*1000);
				keys.add(topDepth);
				Date time= rs.getTimestamp("updated");
				boolean found= false;
				for(CoredInterval s : cores)
					{
					if((int)(s.getTopDepth()*1000) != topDepth) continue;
					found= true;
					// A null timestamp never forces a reload; a newer one does.
					if(time != null && time.after(s.getUpdated()))
								reload=true;
					break;
					}
				// A row with no matching interval forces a reload.
				if(!found) reload= true;
				if(reload) break;
				}
			// Also catches intervals deleted from the database, and duplicate row depths that
			// collapse in the set.
			if(keys.size()!=cores.size())
				reload= true;
			}
		if(reload)
			{
			// The reload happens outside the lock; load takes the lock itself.
			load(wellID);
			setChanged();
			notifyObservers();
			}
		}
		
	/** Set status of all intervals (typically for error handling). */
	void setIntervalStatus(Color status)
		{
		synchronized(cores)
			{
			Iterator it= cores.iterator();
			while(it.hasNext())
				((CoredInterval)it.next()).status= status;
			}
		}
		
	/** Write all cores to a DEX file. */
	void writeDEX(FileWriter out,String eol,char units,Well well)
				throws IOException,SQLException
		{
		synchronized(cores)
			{
			Iterator it= cores.iterator();
			while(it.hasNext())
				{
				CoredInterval core= (CoredInterval)it.next();
				core.writeDEX(out,eol,units,
							core.getDeltaTop(well),core.getDeltaBase(well));
				}
			}
		}
	/** Write all cores to an XML file. */
	void writeXML(BufferedWriter out,int indent, char units)
				throws IOException
		{
		synchronized(cores)
			{
			Iterator it= cores.iterator();
			while(it.hasNext())
				{
				CoredInterval core= (CoredInterval)it.next();
				core.writeXML(out,indent,units);
				}
			}
		}
	/** Update intervals from the master database table, if it is present.
		@param wellID ID of well to update.
		@param wellCode well code to read string from master.
		@return false on conflict, true otherwise.
		@throws SQLException on database error.
		@throws SBException on serious client-side error.
		@throws SBPermissionException delegated.
	*/
	public boolean updateFromMaster(int wellID,String wellCode)
		throws SQLException,SBException,SBPermissionException
		{
		// Without a master table there is nothing to compare, which counts as no conflict.
		if(!sbdb.hasCoresMaster)
			return(true);
		Cores viewCores= new Cores(sbdb);
		viewCores.loadFromView(sbdb,wellCode);
		List<CoredInterval> toAdd= new LinkedList<CoredInterval>();
		boolean conflict= false;
		for(CoredInterval viewC : viewCores.cores)
			{
			boolean found= false;
			for(CoredInterval dbC : this.cores)
				{
				// Matching is by top depth only; a different number or recovery flag at the same
				// top is a conflict.
				if(dbC.isFuncEquivalent(viewC))
					{
					// Core numbers compare case-sensitively here, unlike updateStatus.
					if(dbC.getCorenum().equals(viewC.getCorenum()) &&
							dbC.getRecovered()==viewC.getRecovered())
						found= true;
					else
						conflict= true;
					break;
					}
				}
			if(!found)
				{
				try
					{
					// A view core with no matching top must fit without overlap before it is
					// queued.
					this.checkOverlap(null,viewC);
					}
				catch(SBException se)
					{
					conflict= true;
					}
				}
			if(conflict)
				break;
			if(!found) toAdd.add(viewC);	
			}
		// All or nothing: cores are added only when no view core conflicted.
		if(!conflict) // No conflicts
			{
			for(CoredInterval coredInterval : toAdd)
				this.add(coredInterval);
			}
		return(!conflict);
		}

	}
