package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.AgeFormat;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Base class for scheme units, holding the attributes common to all unit types
 * (scheme ID, unit ID, hierarchy, name, audit and status) together with the
 * sorting, status and occurrence operations shared by the subclasses.
 */

abstract public class IGDUnitBase implements SortEntry, IGDUnitClass,SbugsStatus, Comparable, SbugsLink {
	/** constant to determine precision in age comparison */
	static final double AGE_PRECISION = 1.0e6;	
	
	/** the scheme ID */
	private final int schID;
	/** the unit ID */
	private final int unitID;
	/** hierarchy */
	private int hier;
	/** unit name */
	private String name = "";
	
	/** audit info for the unit */
	private Audit audit = new Audit();
	
	/** database status flag */
	Color status=UNKNOWN;
	/** reference unit from scheme list */
	IGDUnitBase link = null;
	/** dbms pointer */
	final SBdb sbdb;
	
	IGDUnitBase(SBdb sbdb, int schID, int unitID) {
		this.sbdb = sbdb;
		this.schID = schID;
		this.unitID = unitID;	
	}

	/**@return the scheme ID to which this unit belongs. */
	public int getSchID() {return schID;}
	/**@return the unit ID of this unit. */  		
	public int getUnitID() {return unitID;} 
	public int getHier() {return hier;}	 	 	
	/**Unit hierarchy is set with this method.  Needed for the builders */	
	final void setHier(int hier) {
		this.hier = hier;
	}
	public String getName() {return name;}
	
	/**
	 * Sets the unit name; a null name is stored as an empty string.
	 */
	final void setName(String name) {
		if (name==null) {
			name = "";
		}
		this.name = name;
	}
	/**
	 * Renames a unit held in the workspace (unconnected database).
	 * @param name the new, non-empty name
	 * @throws SBException if the database is connected or the name is empty
	 */
	public void updateWsName(String name) throws SBException
	{
		if (sbdb.isConnected())
			throw new SBException("Attempt to update unit name outside workspace");
		if (name == null || name.isEmpty())
			throw new SBException("Attempt to update unit:"+getName()+" with empty string");
		setName(name);
	}
	
	/**@return Unit Age converted to integer.  This is used in the unit comparison methods. */
	int getUageInt() {return (int)(getUage() * AGE_PRECISION);}
		 
	/**@return Lower age converted to integer. */
	int getLageInt() {return (int)(getLage() * AGE_PRECISION);}
	/** @return the unit name (version of toString) */
	@Override
	public String toString() {return getName();}
	/** @return the string presented in the edit list, either unit name or name (age range)*/
	public String toString(boolean useAge) {
		return toString(useAge, AgeFormat.MA);
	}
	/**@return the {@link #toString()} value or the unit name together with the age range in the given age format*/	
	public String toString(boolean useAge, AgeFormat ageFormat) {
		if(useAge) return getName() + " (" + ageFormat.toAgeString(getUage(), 2) + " - " + ageFormat.toAgeString(getLage(), 2) + ")";
		return toString();
	}
	/** @return the unit abbreviation (for charts) */
	abstract public String getAbr();

	/** @see SortEntry#getSortEntry() */
	@Override
	public String getSortEntry() {
		return getSortEntry(getUage(), getLage(), hier, name);
	}
	
	/**@see SbugsLink#getLink() */
	@Override
	abstract public IGDUnitBase getLink();

	/**@see IGDUnitClass#getColour() */
	abstract public Color getColour();

	/**
	 * Resolves an UNKNOWN status from the scheme and unit IDs before returning it.
	 * 
	 * @return status
	 */
	public Color getStatus() {
		// Only units with a non-zero scheme ID are resolved; a zero scheme ID leaves the status
		// UNKNOWN on every call.
		if (status == UNKNOWN && getSchID() != 0) {
			// A non-zero unit ID means the unit already has a database identity, so it counts as
			// stored.
			if (getUnitID() != 0) {
				status = STORED;
			} else {
				status = NOTSTORED;
			}
		}
		return status;
	}
	/**@see SbugsStatus#statusString()*/
	public String statusString()
	{	return toString();
	}
	

	/**
	 * Functionally equivalent if the sort strings match, or if the unit names match (ignoring case).  
	 * @param e candidate sort entry
	 * @return equivalence
	 */
	@Override
	public boolean isFuncEquivalent(SortEntry e) {
		// The sort entry is tried first, so two units with equal ages, hierarchy and name match
		// even when other fields differ.
		if (this.getSortEntry().compareTo(e.getSortEntry())==0)
			return true;
		// The cast throws ClassCastException if the entry is not a unit, such as a Builder whose
		// sort entry did not match.
		IGDUnitBase unit = (IGDUnitBase)e;
		// Names are compared in upper case, so "Sand" and "SAND" count as the same unit.
		return this.name.toUpperCase().equals(unit.getName().toUpperCase());
	}
	/** @return the date unit was created */
	public Date getCreated() {
		// A new Date is returned so callers cannot change the audit's creation time through the
		// result.
		return new Date(audit.created.getTime());
	}		

	/**@return the creator ID for the unit */
	public int getCreator() {
		return audit.creator;
	}	
	/** @see IGDUnitBase#getCreated() */
	Date getUpdated() {
		return new Date(audit.updated.getTime());
	}
	
	void setAudit(Audit audit) {this.audit = audit;}
	/**
	 * This method has package access to allow the model controllers to read the 
	 * audit structure with its fields for created, creator, modified and modifier.
	 * @return unit audit object
	 */
	final Audit getAudit() {
		return audit;
	}

	/**@see SbugsLink#setLink(IGDUnitBase, List<IGDUnitBase>) */
	public void setLink(IGDUnitBase linkUnit, List<IGDUnitBase> schemeUnits) {
		link = linkUnit;	// keep a pointer to the scheme unit
		updateStatusLink(schemeUnits);
	}
	/** returns key for sorting units with same upper age in scheme list */
	static String getSortEntry(double u_age, double l_age, int hier, String name)	{
		// Both ages are zero-padded to the same width so the string comparison orders them
		// numerically.
		String uAge = roundAndPadAge(u_age);
		String lAge = roundAndPadAge(l_age);
		// Key order is upper age, hierarchy, lower age, then the upper-cased name, so units with
		// the same upper age group by hierarchy. The hierarchy is not padded, so hierarchy 10
		// sorts before 2 as text.
		String entry = uAge + "-" + hier + "-" + lAge + "-" + name.toUpperCase();
		return entry;
	}

	/**
	 * @param age input age
	 * @return padded age string
	 */
	static String roundAndPadAge(double age)  {
		// Ages are scaled by AGE_PRECISION before padding, e.g. 65.5 becomes 65500000 and pads to
		// "0065500000".
		long ageInt = Math.round(age * IGDUnitBase.AGE_PRECISION);
		String ageString = "" + ageInt;
		// Padding to ten digits holds ages up to 9999.999999; larger ages produce longer strings
		// that no longer compare numerically against shorter ones.
		while (ageString.length() < 10) {
			ageString = "0" + ageString;
		}
		return ageString;
	}
	/** Compares units by their sort entries; non-units sort first. */
	@Override
	public int compareTo(Object o) {
		// A non-unit always compares as smaller than this unit, whichever side it is on, so the
		// ordering is not symmetric for mixed types.
		if (o instanceof IGDUnitBase) {
			IGDUnitBase comp = (IGDUnitBase) o;
			return this.getSortEntry().compareTo(comp.getSortEntry());
		}
		else
			return -1;
	}	
	/**
	 * inserts a unit into list sorted by sort entry. Must be synchronized to ensure a thread
	 * doesn't try to add units while another is sorting.
	 * 
	 * @param unit the unit
	 * @param units the sorted list
	 */
	static synchronized void insert(IGDUnitBase unit, List<IGDUnitBase> units) {
		// inserts unit in sorted position in unitList; note units can be inserted by other threads
		// so no sense trying to keep a pointer.
		boolean inserted = false;
		// The unit goes in front of the first entry whose key is strictly greater, so it follows
		// any existing entries with an equal key.
		int i=0;
		for (IGDUnitBase u : units) {
			if (u.getSortEntry().compareTo(unit.getSortEntry()) > 0)  {
				units.add(i, unit);
				inserted = true;
				break;
			}
			i++;
		}
		// No entry had a greater key, including when the list is empty, so the unit goes at the
		// end.
		if (!inserted) {
			units.add(unit);
		}
	}
	
	/**
	 * Deletes the unit from the database.
	 * @param stmt the statement to be used
	 * @throws SQLException if database access fails
	 */
	abstract void delete(Statement stmt) throws SQLException;
	// DB operations
	/**
	 * Stores the unit in the database.
	 *
	 * @param sch_id the scheme to be used
	 * @param stmt statement to be used
	 * @throws SQLException if DB access fails
	 */
	abstract void storeDB(int sch_id, Statement stmt) throws SQLException;
	/**
	 * checks on subclass fields beyond name and age (which are checked in 
	 * {@link #updateStatusLink(List) updateStatusLink}).<br>
	 * Implementations must set the status flag, to MergeStatus.merge() the existing 
	 * overall status (which has been set by updateStatusLink).  
	 * 
	 */
	abstract void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits);
	/**copies data from link to this unit. */
	abstract public void copyLink();
	/**
	 * Sets the status by comparing name, upper age and lower age with the linked unit,
	 * in that order, leaving any further checks to the subclass.
 	 */
	void updateStatusLink(List<IGDUnitBase> schemeUnits) {
		if (link!=null) {
			// Any link first sets STORED; the checks below can only merge it into a worse status.
			status = STORED;  // upgrades UNKNOWN
			// Name differences are checked before ages, so a renamed unit is reported as CONFLICT
			// even when its ages differ as well.
			if (!getName().toUpperCase().equals(link.getName().toUpperCase())) {
				status = MergeStatus.merge(status, CONFLICT);
			} else if (Math.abs(getUage()-link.getUage())>0.001) {
				// An upper age of 0.001 or less is taken as not yet set, so the difference is
				// PARTSTORED rather than CONFLICT.
				if (getUage()>0.001) {
					status = MergeStatus.merge(status,CONFLICT);
				} else {
					status = MergeStatus.merge(status, PARTSTORED);
				}
			} else if (Math.abs(getLage()-link.getLage())>0.001) {
				if (getLage()>0.001) {
					status = MergeStatus.merge(status,CONFLICT);
				} else {
					status = MergeStatus.merge(status, PARTSTORED);
				}
			} else {
				// The subclass is consulted only when name and both ages match, and it must merge
				// into the STORED status set above.
				updateStatusLinkSubclass(schemeUnits);
			}
		} else {  // no linked unit, so not stored
			status = NOTSTORED;
		}
	}

	/** 
	 * Sets the analyst on a unit belonging to an unconnected model.
	 * 
	 * @param analyst the analyst for unit
	 * @throws SBException if unit belongs to a connected model
	 * @throws SQLException if analyst information cannot be loaded from the database
	 */
	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// A null sbdb is treated as unconnected, so the analyst is still set on the audit.
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for scheme unit: "+this);
		} else {
			audit.setAnalyst(analyst.getUsrID());
		}
	}
	/**
	 * -1 marks a count that has not been fetched yet; the getters query the database only while it
	 * is negative or when a refresh is asked for.
	 */
	private int nOccs =-1, nCorrOccs=-1;
	/**
	 * Counts occurrences of the unit as upper or lower zone in the scheme, using the IGD_LSTRAT table
	 * for lithostrat units and IGD otherwise. The count is cached.
	 * @param refresh whether to re-query the database
	 * @return the number of occurrences in the database
	 * @throws SQLException if database access fails
	 */
	public int getNoccs(boolean refresh) throws SQLException {		
		if (nOccs<0 || refresh) {
			// The count is reset to zero before the query, so an unconnected model caches 0 and
			// will not query again without a refresh.
			nOccs = 0;
			if (sbdb!=null && sbdb.isConnected()) {
				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					// Lithostrat units keep their occurrences in IGD_LSTRAT, all other units in
					// IGD; both upper and lower zone matches are counted.
					String sql = "SELECT count(top_id) AS nOccs FROM "+sbdb.DBTableName(this instanceof LithostratUnit ? "IGD_LSTRAT" : "IGD")+" WHERE sch_id="+schID+" AND (upp_zone="+getUnitID()+" OR low_zone="+getUnitID()+")";
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					if (rs.next()) 
						nOccs = rs.getInt("nOccs");
				}
			} 
		} 
		return nOccs;
	}
	/**
	 * @param refresh whether to re-query the database
	 * @return The number of correlation lines through this unit, from the chtln_unit table.
	 * @throws SQLException if database access fails
	 */
	public int getNCorrLines(boolean refresh) throws SQLException {
		if (nCorrOccs<0 || refresh) {
			nCorrOccs = 0;
			if (sbdb!=null && sbdb.isConnected()) {
				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM "+sbdb.DBTableName("CHTLN_UNIT")+" WHERE igd_id="+getUnitID();
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					if (rs.next()) 
						nCorrOccs = rs.getInt("nOccs");
				}
			} 
		} 
		return nCorrOccs;
	}
	/**
	 * Get a list of unique wells where the unit is found, as "name(code)".
	 * Lithostrat units are looked up in IGD_LSTRAT, others in IGD.
	 * @return the list
	 * @throws SQLException if database access fails
	 * @throws SBException if the database is not connected
	 */
	public List<String> getOccs() throws SQLException, SBException {
		List<String> occs;
		if (sbdb!=null && sbdb.isConnected()) {
			String sql = "SELECT DISTINCT v.well_id,w.well_name,v.well_code FROM "+sbdb.DBTableName(this instanceof LithostratUnit ? "IGD_LSTRAT" : "IGD")+" i,"
					+sbdb.DBTableName("WELL_IDENT")+" v,"+sbdb.DBTableName("WELLS")+" w "
					+ "WHERE (i.upp_zone="+getUnitID()+" OR i.low_zone="+ this.getUnitID()+
					") AND i.well_id=v.well_id AND v.well_code=w.well_code ORDER BY well_name";
			try (Statement stmt = sbdb.getDatabase().createStatement()){
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				occs = new ArrayList<>();
				while (rs.next()) {
					// The well ID is read but not used in the result.
					rs.getInt("well_id");
					// Each entry has the form name(code); DISTINCT over well ID, name and code
					// removes repeats of the same well.
					occs.add(rs.getString("well_name")+"("+rs.getString("well_code")+")");
				}	
			}
		} else {
			throw new SBException("Attempt to get occurrences when connection is: "+sbdb);
		}
		return occs;
	}
	/** Sets the cached number of occurrences, avoiding need to query the database */
	public void setNoccs(int i) {
		nOccs = i;
	}


	// XML operations
	/** write the XML representation to an open file.
	 * 
	 * @param out the file handle
	 * @param indent the indentation
	 * @param hier the unit hierarchy
	 * @param schemeUnits the scheme unit list
	 * @throws IOException if file cannot be written
	 */
	abstract void writeXML(BufferedWriter out, int indent, int hier, List<IGDUnitBase> schemeUnits) throws IOException;
	
	/** Write the DeX file.
	 * 
	 * @param out the dex file
	 * @param tag DeX label
	 * @param level unit hierarchy
	 * @throws IOException if file write fails
	 */
	abstract void writeDEX(FileWriter out, String tag, int level) throws IOException;

	/** Creates the unit from the builder's fields. */
	IGDUnitBase(Builder builder, int schID, int ID) {
		// The IDs come from the arguments, not the builder, so one builder can build units with
		// different IDs.
		sbdb = builder.sbdb;
		unitID = ID;
		this.schID = schID;
		hier = builder.hier;
		name = builder.name;
		audit = builder.audit;
		status = builder.status;
	}

	/**
	 * Mutable builder for units; there is a subclass for each type of unit, returning the
	 * correct type of object from {@link #copyOf(IGDUnitBase, SBdb) copyOf()}.
	 */
	public static abstract class Builder implements IGDUnitClass {
		/** model pointer */
		final SBdb sbdb;
		/** mutable unit hierarchy */
		private int hier;
		/** mutable unit name */
		private String name = "";
		/** mutable source audit */
		private Audit audit = new Audit();
		/** unit status */
		Color status = SbugsStatus.UNKNOWN;
		/** number of occurrences of the unit when read from or written to database */
		private int nOccs;
		/** 
		 * @param sbdb the model pointer
		 * @throws IllegalArgumentException Cannot be built without sbdb either connected or standalone.
		 */
		Builder(SBdb sbdb) {
			if (sbdb == null)
				throw new IllegalArgumentException("Illegal argument to IGDUnit.Builder: sbdb must not be null");
			this.sbdb = sbdb;
		}
		/** 
		 * Set hierarchy, positive validation
		 * @param hier the new value */
		public Builder hier(int hier) {
			// Values of zero or below are ignored and the previous hierarchy kept; validateFields
			// rejects a hierarchy still below 1.
			if (hier>0) 
				this.hier = hier;
			return this;
		}
		/** sets the unit name, trimming string to 80 chars
		 * @param name the build value */
		public Builder name(String name) {
			if (name != null) {
				// The name is cut to 80 characters before trimming, so the stored name can end up
				// shorter than 80.
				if (name.length() > 80)
					name = name.substring(0, 80);
				// Leading and trailing whitespace is removed and inner runs of whitespace become
				// one space, e.g. "  Upper   Sand " becomes "Upper Sand".
				this.name = name.trim().replaceAll("\\s+"," ");
			} else {
				this.name = "";
			}
			return this;
		}
	
		public Builder audit(Audit audit) {
			if (audit != null)
				this.audit = audit;	
			return this;
		}
		
		Builder status(Color status) {
			if (status != null)
				this.status = status;
			return this;
		}
		/**@see IGDUnitClass#getSortEntry() */
		@Override
		public String getSortEntry() {
			return IGDUnitBase.getSortEntry(this.getUage(), this.getLage(), hier, name);
		}

		/** Checks the name, hierarchy and age order before building. */
		void validateFields() {
			if (name.isEmpty()) 
				throw new IllegalStateException("Attempt to build IGD Unit with empty name");
			if (hier < 1) 
				throw new IllegalStateException("Attempt to build IGD Unit '"+name+"' with illegal hierarchy: "+hier);
			// Upper age is the younger boundary, so it must not exceed the lower age.
			if (getUage() > getLage()) 
				throw new IllegalStateException("Attempt to build IGD Unit '"+name+"' with upper age greater than lower age");
		}

		/**
		 * Completes validation, builds instance with unit ID, Calls {@link #buildThis} for sequencing specific to subclasses.
		 * @param ID the ID for the built unit (positive)
		 * @param schID the scheme ID for the built unit (positive)
		 * @return the built unit instance
		 * @throws IllegalArgumentException if the build ID or schID parameters are not positive
		 * @throws IllegalStateException if any built field has an illegal value
		 */
		IGDUnitBase build(int ID, int schID) {
			// The ID and scheme ID are checked before the fields, so bad IDs throw
			// IllegalArgumentException even when the fields are also invalid.
			if (ID<=0) {
				throw new IllegalArgumentException("Cannot build IGDUnit with ID "+ID);
			}
			if (schID<=0) {
				throw new IllegalArgumentException("Cannot build IGDUnit with schID "+schID);
			}
			try {
				validateFields();
			}
			catch(IllegalStateException e) {
				// The exception is rethrown with the scheme ID added to the message, which makes
				// the failing scheme visible.
				throw new IllegalStateException(e.getMessage()+" (scheme ID: "+schID+")");
			}
			// An UNKNOWN status only produces a warning; the unit is still built.
			if (status==UNKNOWN) {
				System.out.println("WARNING: building IGDUnit with unknown status...");				
			}
			return buildThis(ID, schID);
		}
		/**
		 * Subclass-specific part of {@link #build(int, int)}.
		 * @param ID the ID for the built unit (non-zero)
		 * @param schID the scheme ID for the built unit (non-zero)
		 */
		abstract IGDUnitBase buildThis(int ID, int schID);
		
		/** Stores the instance in the database.
		 * @param schID the scheme to write to
		 * @param analyst the current analyst 
		 * @throws SBException is store fails
		 * @throws SQLException is database operation fails
		 * @return the stored unit
		 */
		abstract IGDUnitBase store(int schID, int analyst) throws SQLException, SBException;

		
		/**
		 * Polymorphic copy; creates a builder of the matching type holding the data of the given unit,
		 * for the given model. The status is set to STORED.
		 * When copying from an unconnected model to a connected one, the audit is converted
		 * to the target model.
		 * 
		 * @param base the unit to be copied
		 * @param sbdb the model for the new builder
		 * @return the new instance
		 * @throws IllegalArgumentException if the unit is not an IGDUnit, Chron or LithostratUnit.
		 * @throws SBException if source audit cannot be retrieved from database
		 * @throws SQLException if copying of audit fails
		 */
		public static Builder copyOf(IGDUnitBase base, SBdb sbdb) throws SQLException, SBException {
			Builder builder;// create a unit object of correct type
			if (base instanceof IGDUnit) {
				IGDUnit unit = (IGDUnit) base;
				IGDUnit.Builder b = new IGDUnit.Builder(sbdb, unit);
				b.age(true, new IGDAge(unit.getUigdAge()));
				b.age(false, new IGDAge(unit.getLigdAge()));
				b.abr(unit.getAbr())
						.colour(unit.getColour());
				b.comments(unit.getComments());
				builder = b;
			} else if (base instanceof Chron) {
				Chron chron = (Chron) base;
				builder = new Chron.Builder(sbdb, chron)
					.polarity(chron.getPolarity())
					.uAge(chron.getUage())
					.lAge(chron.getLage())
					;
			} else if (base instanceof LithostratUnit) {
				LithostratUnit lu = (LithostratUnit)base;
				LithostratUnit.Builder b = new LithostratUnit.Builder(sbdb, lu);
				b.age(lu.getAges())
						.x(lu.getXs())
						.colour(lu.getColour())
						.abr(lu.getAbr())
						.lithology(lu.getLithology())
						.bnd(true, lu.getUBnd().getBndInt())
						.bnd(false, lu.getLBnd().getBndInt());
				builder = b;
			} else {
				throw new IllegalArgumentException("Can't copy IGDUnitBase: "+base);
			}
			
			// Common fields are set after the subclass-specific ones, and the audit is copied so
			// the new unit does not share it with the source.
			builder.hier(base.getHier()).name(base.getName())
				.audit(new Audit(base.getAudit()));
			// Every copy starts as STORED, whatever the status of the source.
			builder.status = STORED;
			
			// if from one model to another, then change the new audit info.  
			if (builder.sbdb != base.sbdb) {
				// The audit is only converted when copying from an unconnected model to a
				// connected one; other cross-model copies keep the copied audit.
				if (!base.sbdb.isConnected() && builder.sbdb.isConnected()) {
					builder.audit(new Audit(builder.sbdb, base.sbdb, base.getAudit()));
				}
			}
			return builder;
		}
		/** @return this unit's original ID */
		public abstract int getOriginalID();
		
		/**@see IGDUnitClass#getColour() */
		public abstract Color getColour();
		
		@Override
		public int getHier() {return hier;}
		@Override
		public String getName() {return name;}
		SBdb getModel() {return sbdb;}

		Audit getAudit() {return audit;}
		
		/** @return the modification date from the audit */
		public Date getModified() {return audit.modified;}
		/** @return the abbreviation of the modifier from the database */
		public String getModifier() {
			try {
				// A modifier ID of zero or below means there is no modifier, so an empty string is
				// returned without a database lookup.
				if (audit.modifier <= 0)
					return "";
				return sbdb.getUser(audit.modifier).getAbr();
			} catch (SQLException e) {
				// stack trace will assist with debugging only
				e.printStackTrace();
				// A failed user lookup is reported as an empty abbreviation, not an exception.
				return "";
			}
		}
		public String toString() {return name;}
		
		/**
		 * Not to take any part in the internal processing
		 * @param nOccs the new value
		 */
		
		public void setNOccs(int nOccs) {this.nOccs = nOccs;}
		/**
		 * Read back the number of occurrences as set when the unit was read/written to the database.
		 * @return the number of occurrences
		 */
		public int getNOccs() {return nOccs;}
	
	}


}
