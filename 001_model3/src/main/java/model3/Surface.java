package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.status.SbugsStatus;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.user.Userdef;

/**
 * SBdb surface definition object
 *
 */
public class Surface implements SortEntry, SbugsStatus, Comparable, SurfaceBase, SbugsLink {
	
	/** database connection */
	private final SBdb db;
	
	/** ID of sequence to contain this surface */
	private final int schID;
	
	/** surface ID */
	private final int surfaceID;
	
	/** name of this surface */
	private String name = "";
	
	/** age of surface; 0 means unknown */
	private double age;
	
	/** Age confidence for this surface */
	private Confidence confidence = Confidence.CONFIDENT;
	
	/** age of surface, possibly interpolated from Scheme */
	private double interpAge;
	
	/** surface type */					
	private SurfaceType type = SurfaceType.getDefault();	
	
	/** magnitude of surface */
	private int magnitude = 100;
	
	/** surface audit information */					
	private Audit audit = new Audit();
	
	/** marker color for this surface */
	private Color status = UNKNOWN;
	
	/** number of occurrences of this surface (obtained from getNoccs; -1 means not valid) */
	private int nOccs = -1;
	
	/** number of correlation lines (obtained from getNCorrLines; -1 means not valid) */
	private int nCorrOccs = -1;
	
	/** Pointer to another database surface object (in a different database) if the same surface in both */
	private Surface link = null;
							
	/**
	 * Create Surface object for an existing SBdb surface
	 * @param sbdb Database connection
	 * @param surfaceID Surface ID to lookup in database
	 */
	private Surface(SBdb sbdb, int surfaceID) throws SQLException, SBException {
		this.db = sbdb;
		// The query is built by string concatenation, and surfaceID is an int, so only numeric
		// text reaches the WHERE clause.
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT sch_id,age,name,type,magnitude,confidence," 		   
		   + Audit.sqlFieldString()
		   + " FROM " + db.DBTableName("surface")
		   + " WHERE surface_id=" + surfaceID;
	    try {
	    	ResultSet rs = stmt.executeQuery(db.modQuery(sql));
	    	if (rs.next()) {
	    		// The final fields schID and surfaceID are assigned only on this branch; every
	    		// other path throws, so the object is never left half-built.
	    		this.schID = rs.getInt("sch_id");
	    		this.surfaceID = surfaceID;
			    age = rs.getDouble("age");
			    name = rs.getString("name");
			    // The type column holds the enum ordinal, so reordering SurfaceType changes how
			    // every stored row is read; an out-of-range value throws
			    // ArrayIndexOutOfBoundsException.
			    type = SurfaceType.values()[rs.getInt("type")];
			    magnitude = rs.getInt("magnitude");
			    confidence = Confidence.getConfidence(rs.getInt("confidence"));
		        audit = new Audit(rs);
		        // This must stay ahead of setInterpAge, which reuses the same statement; running
		        // that query closes the first result set, so every column has to be read before
		        // it.
		        status = STORED;
			    setInterpAge(stmt);
			    
	    	} else
	    		throw new SBException("No surface found with ID: " + surfaceID);

	    } finally {
	        stmt.close();
	    }
	}
		
	/**
	 * Construct Surface object by parsing XML element
	 * @param ws Database connection
	 * @param schID Parent sequence ID
	 * @param xml XML element containing surface object
	 */
	Surface(SBdb ws, int schID, Element xml) throws ParseException, SQLException, SBException {
		this.schID = schID;
		this.db = ws;
		String text;
		// SurfaceID is the only required child; Name, Type and Age keep their field defaults when
		// absent.
		if ((text = xml.getChildTextNormalize("SurfaceID")) != null) {
			surfaceID = Integer.parseInt(text);
		    
		    if ((text = xml.getChildTextNormalize("Name")) != null)
		    	name = text;	
		    if ((text = xml.getChildTextNormalize("Type")) != null)
		        type =  SurfaceType.parseType(text, SurfaceType.getDefault());
		    if ((text = xml.getChildTextNormalize("Age")) != null)
			    age = Double.parseDouble(text);
		    Element child;
		    if ((child = xml.getChild("Audit")) != null)
		    	audit = new Audit(ws, child);
		    else
		    	System.out.println("Warning: no audit info for IGDUnit: " + this);
		    if ((child = xml.getChild("Magnitude")) != null)
		    	magnitude = Integer.parseInt(child.getTextNormalize());
		    if ((child = xml.getChild("Uncertainty")) != null)
		    	confidence = Confidence.getConfidence(Integer.parseInt(child.getTextNormalize()));
		    // Parsed surfaces are not yet in the database, so they are marked NOTSTORED until
		    // stored or linked.
		    status = NOTSTORED;
		} else
			throw new IllegalStateException("Cannot parse Surface with no surface ID"); 
	}
	
	/**
	 * Copies link to replace this surface when link overrides (i.e. and not in database)
	 */
	public void copyLink() throws SQLException {
		// This only applies to workspace copies; a connected database surface must never be
		// overwritten from its link.
		if (db.isConnected())
			throw new IllegalStateException("Attempt to copy link in database surface");
		// Only a CONFLICT, as set by setLink, is resolved; a matching or absent link leaves the
		// fields as they are.
		if (link != null && status == CONFLICT) {
			name = link.getName();
			type = link.type;
			age = link.getAge();
			status = STORED;
		}
	}

	/**
	 * @return surface that is linked to this surface in other database (else null)
	 */
	public Surface getLink() {
		return link;
	}
	
	/**
	 * Sets pointer to another database surface object (in a different database)
	 * @param link Surface that is linked to this surface (or null)
	 */
	public void setLink(Surface link) {
		this.link = link;
		if (link != null) {
			status = STORED;
			// The name is compared ignoring case and the age within 0.001; for example, ages 12.3
			// and 12.3005 match, so the status stays STORED.
			if (!name.equalsIgnoreCase(link.getName()) || type != link.type ||
				Math.abs(age - link.getAge()) > 0.001)
				status = CONFLICT;
		} else
			status = NOTSTORED;
	}
	
	/**
	 * Surfaces can be specified with different bounding type defaults
	 * @return default boundary type for this surface
	 */
	public int getBndDefault() {
		// Boundary defaults are SB 4, TS 2, and 3 for MFS and CC.
		switch (type) {
		case SB: return 4;
		case TS: return 2;
		default: return 3;
		}
	}
		
	/**
	 * Calculate interpolated age for surface from associated Scheme
	 * @param stmt SQL statement instance
	 */
	private void setInterpAge(Statement stmt) throws SQLException {
	    interpAge = age;
	    // A stored age below about 1e-7 counts as unknown, so the age is estimated from the unit's
	    // upper and lower ages.
	    if (interpAge < 1.0E-7F) {
			// If the scheme row is missing, the depositional rule is used.
			char sqtype = 'D'; // assume default depositional
		    String sql = "SELECT sqtype FROM " + db.DBTableName("igd_sch")
		    	+ " WHERE sch_id=" + schID;
		    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		    if (rs.next())
		    	sqtype = SB.getDBChar(rs, "sqtype");
		    rs.close();

			sql = "SELECT u_age,l_age FROM "+db.DBTableName("igd_dict")
				+" WHERE sch_id="+schID + 
				" AND name=" + SB.DBString(getName()); 
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				double uAge = rs.getDouble("u_age");
				double lAge = rs.getDouble("l_age");
				// Depositional: SB takes the lower age, MFS one third of the way down and others
				// two thirds. With u=10 and l=16, MFS gives 12 and TS gives 14. Otherwise MFS
				// takes the upper age and others the midpoint, 13.
				if (sqtype == 'D')
					if (type == SurfaceType.SB)
						interpAge = lAge;
					else if (type == SurfaceType.MFS)
						interpAge = uAge + (lAge - uAge)/3;
					else
						interpAge = uAge + (lAge - uAge)*2/3;					
				else
					if (type == SurfaceType.MFS)
						interpAge = uAge;
					else
						interpAge = uAge + (lAge - uAge)/2;
    						    			
			}
	    }
	}
	
	/**
	 * Inserts the surface in the database
	 */
	final void storeDB() throws SQLException {
		Statement stmt = db.getDatabase().createStatement();
		String sql = "INSERT INTO " + db.DBTableName("surface")
		   + " (surface_id,sch_id,age,name,type,magnitude,confidence," 						   
		   + Audit.sqlFieldString()
		   + ") VALUES (" + surfaceID + ","
		   + schID + "," + age + "," + SB.DBString(name) +  "," + type.ordinal() +
		   "," + (type == SurfaceType.MFS ? magnitude : "NULL") +
		   "," + confidence.getDBint() +
		   "," + audit.sqlInsert(db, stmt) + ")";

	    try {
	    	stmt.executeUpdate(db.modQuery(sql));
	    } finally {
	        stmt.close();
	    }
		// This second close runs after the finally block has already closed the statement; JDBC
		// treats closing a closed statement as a no-op.
		stmt.close();		
		status = STORED;
	}

	/**
	 * Update the surface in the database from the builder.
	 */
	private void update(Builder rhs) throws SQLException, SBException {
		Statement stmt = db.getDatabase().createStatement();
		String sql = "UPDATE " + db.DBTableName("surface")
		   + " SET age="+rhs.age+",name=" + SB.DBString(rhs.name) +  
		   ",type=" + rhs.type.ordinal() + ",magnitude=" + rhs.magnitude +
		   ",confidence=" + rhs.confidence.getDBint() + "," +
		   audit.sqlUpdate(db, stmt, false) +
		   " WHERE surface_id="+surfaceID;

	    try {
	    	int nUpdated = stmt.executeUpdate(db.modQuery(sql));
	    	// surface_id is expected to match exactly one row; 0 means it was deleted elsewhere,
	    	// and the in-memory fields are then left unchanged.
	    	if (nUpdated != 1)
	    		throw new SBException("Could not update surface: " + rhs.name);
	    } finally {
	        stmt.close();
	    }
	    // The in-memory fields are copied only after the database write succeeds, so a failed
	    // update leaves them unchanged.
	    name = rhs.getName();
	    type = rhs.type;
	    age = rhs.age;
	    magnitude = rhs.magnitude;
	    confidence = rhs.confidence;
		status = STORED;
		Statement ageStmt = db.getDatabase().createStatement();
		try {
			setInterpAge(ageStmt);
		} finally {
			ageStmt.close();
		}
	}

	/**
	 * Get the current version of surface from database (for synchronization)
	 * @param sbdb Database connection
	 * @param surfaceID Surface ID in database of object to get
	 * @param surface Original surface object to synchronise or null to create one
	 * @return Surface from database
	 * @throws SQLException
	 * @throws SBException
	 */
	private static Surface load(SBdb sbdb, int surfaceID, Surface surface) throws SQLException, SBException {
		// Refreshing with a different ID would copy another surface's data into this object, so
		// that call is rejected.
		if (surface != null && surface.getSurfaceID() != surfaceID)
			throw new IllegalArgumentException("Attempt to refresh surface with incorrect ID");
		Surface temp = new Surface(sbdb, surfaceID);
		if (surface != null) {
			// Fields are copied into the existing object so that callers holding references see
			// the new values; status and link are kept.
			surface.age = temp.age;
			surface.interpAge = temp.interpAge;
			surface.name = temp.name; 
			surface.type = temp.type;
			surface.magnitude = temp.magnitude;
			surface.confidence = temp.confidence;
			surface.audit = new Audit(temp.audit);
		} else
			surface = temp;
		return surface;			
	}
	
	/**
	 * Refresh memory-resident surface list, adding new surface, replacing updated one, and removing deleted one
	 * @param stmt SQL statement instance
	 * @param SB Database connection
	 * @param schID Associated scheme ID
	 * @param surfaces Original surface list
	 * @return Surface that was added, updated or deleted (otherwise null)
	 */
	static Surface refresh(Statement stmt, SBdb SB, int schID, List<Surface> surfaces) throws SQLException, SBException {
		String sql = "SELECT surface_id,updated FROM "+SB.DBTableName("surface")+
	    	" WHERE sch_id=" + schID;
		sql = SB.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		Surface notifier = null;
		HashSet<Integer> keys = new HashSet<Integer>();
		while (rs.next()) {
			int key = rs.getInt("surface_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");			
			boolean found = false;
			for (Surface o : surfaces)
				if (o.getSurfaceID() == key) {
					found = true;
					// Only rows whose updated timestamp is newer than the cached audit are
					// reloaded; a null timestamp never triggers a reload.
					if (time != null && time.after(o.audit.updated))
						notifier = Surface.load(SB, key, o);
					break;
				}
			if (!found) {
				notifier = load(SB, key, null);
				notifier.status = STORED;
				insert(surfaces, notifier);
			}			
		}
		// A key count smaller than the list size means some cached surfaces were deleted in the
		// database. This check assumes the list holds no duplicate IDs.
		if (keys.size() < surfaces.size()) {
			for (Iterator<Surface> it = surfaces.iterator(); it.hasNext();) {
				Surface o = it.next();
				if (!keys.contains(o.getSurfaceID())) {
					it.remove();
					// An add or update found earlier takes precedence over a deletion in the value
					// returned.
					if (notifier == null)
						notifier = o;
				}
			}
		}
		return notifier;
	}

	
	/**
	 * Loads in surfaces from a Scheme
	 * @param db Database connection
	 * @param schID Scheme ID of linked Scheme
	 * @param surfaces Surface list to populate
	 * @param scheme Scheme for calculating interpolated ages
	 */
	static void load(SBdb db, int schID, List<Surface> surfaces, IGDScheme scheme) throws SQLException {
		
	    Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT age,name,type,magnitude,confidence," 						   
			   + Audit.sqlFieldString() + ",surface_id FROM "+db.DBTableName("surface")
			   + " WHERE sch_id="+schID+ " ORDER BY surface_id";

		try {
	    	ResultSet rs = stmt.executeQuery(db.modQuery(sql));
	    	while (rs.next()) {
				Builder builder = new Builder(db);
			    builder.age(rs.getDouble("age"));
			    builder.name(rs.getString("name"));
			    builder.type(SurfaceType.values()[rs.getInt("type")]);
			    builder.magnitude(rs.getInt("magnitude"));
			    builder.confidence(Confidence.getConfidence(rs.getInt("confidence")));
			    builder.audit(new Audit(rs)).status(STORED);
			    Surface surface = builder.build(rs.getInt("surface_id"), schID);
			    
			    // This applies the same interpolation as setInterpAge, but reads the unit ages and
			    // sequence type from the scheme in memory instead of querying again.
			    surface.interpAge = surface.age;
				IGDUnit unit = scheme.findUnit(surface.getName());
	
			    // Surfaces whose unit is not in the scheme keep their stored age, possibly zero,
			    // as the interpolated age.
			    if (surface.interpAge < 1.0E-7F && unit != null) {
			    	double uAge = unit.getUage();
			    	double lAge = unit.getLage();
					if (scheme.getSqType() == IGDScheme.SequenceType.DEPOSITIONAL)
						if (surface.type == SurfaceType.SB)
							surface.interpAge = lAge;
						else if (surface.type == SurfaceType.MFS)
							surface.interpAge = uAge + (lAge - uAge)/3;
						else
							surface.interpAge = uAge + (lAge - uAge)*2/3;					
					else
						if (surface.type == SurfaceType.MFS)
							surface.interpAge = uAge;
						else
							surface.interpAge = uAge + (lAge - uAge)/2;
				    	    			
			    }
				surface.status = STORED;
			    insert(surfaces, surface);
	    	} 
	    } finally {
	    	stmt.close();
	    }
	}
	
	/**
	 * Inserts surface into list in sort order
	 * @param surfaces Surface list to add to
	 * @param surface Surface to insert
	 */
	static void insert(List<Surface> surfaces, Surface surface) {
		// This is a linear scan with O(n) cost per insert. A new entry goes after existing entries
		// with an equal sort key, so insertion order is kept among ties.
		boolean inserted = false;	    	
		int i = 0; 
		for (Surface s : surfaces) {
			if (s.getSortEntry().compareTo(surface.getSortEntry()) > 0) {
				surfaces.add(i, surface);
				inserted = true;
				break;
			}
			i++;
		}
		if (!inserted)
			surfaces.add(surface);
	}

	public int getSchID() {
		return schID;
	}

	public IGDScheme getScheme() throws SQLException {
		return db.getIGDScheme(schID);
	}
													
	public int getSurfaceID() {
		return surfaceID;
	}
	
	/** 
	 * @return age of surface (interpolated if necessary from scheme)
	 */
	public double getAge() {
		// The threshold here, 1e-6, is looser than the 1e-7 used when computing interpAge. A
		// stored age between the two returns interpAge, which equals the stored age in that case.
		if (age < 1.0E-6F)
			return interpAge;
		else
			return age;
	}

	/**
	 * @return name of surface
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return name of surface
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * @param includeType Specifies if surface type to be appended to name
	 * @return name of surface (with optional type string)
	 */
	public String toString(boolean includeType) {
		// The type is appended only if the uppercase name does not already contain the type name,
		// for example "X MFS" stays as it is.
		if (includeType && !name.toUpperCase().contains(type.toString()))
			return name + " " + type;
		else
			return name;
	}
	
	public String getTypeString() {
		return type.name();
	}
	
	public SurfaceType getType() {
		return type;
	}

	public int getMagnitude() {
		return magnitude;
	}

	public Confidence getConfidence() {
		return confidence;
	}


	/**
	 * Write surface definitions as XML
	 * @param out Output
	 * @param indent Number of spaces to indent XML
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException {
		String ind = new String();
		while (ind.length() < indent)
			ind += " ";
	    out.write(ind + "<SurfaceID>" + surfaceID + "</SurfaceID>\n");
	    out.write(ind + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
		out.write(ind + "<Type>" + getTypeString() + "</Type>\n");
		out.write(ind + "<Age>"+ age + "</Age>\n");
		if (type == SurfaceType.MFS)
			out.write(ind + "<Magnitude>"+ magnitude + "</Magnitude>\n");
		// A DB value of 0 is not written, so on parse the confidence falls back to CONFIDENT.
		if (confidence.getDBint() > 0)
			out.write(ind + "<Uncertainty>"+ confidence.getDBint() + "</Uncertainty>\n");
		audit.writeXML(out,indent);
	}


	/**
	 * Sets age of surface (for new surfaces not in database)
	 * @param age Age to set
	 */
	public void setAge(double age) throws SBException, SQLException {
		// Editing is allowed only with no database or a disconnected one (a workspace); connected
		// surfaces change through Builder.store.
		if (!(db == null || !db.isConnected()))
			throw new SBException("Attempt to set surface age");
		this.age = age;
	}

	/**
	 * Sets name of surface (for new surfaces not in database)
	 * @param string Name to set
	 */
	public void setName(String string) throws SQLException, SBException {
		if (!(db == null || !db.isConnected()))
			throw new SBException("Attempt to set surface age");
		this.name = string;
	}

	/**
	 * Sets type of surface (for new surfaces not in database)
	 * @param type Type to set
	 */
	public void setType(SurfaceType type) throws SQLException, SBException {
		if (!(db == null || !db.isConnected()))
			throw new SBException("Attempt to set surface type");
		this.type = type;
	}

	/**
	 * Count of number of occurrences for this surface
	 * @param refresh Specifies to recalculate number of occurrences (else use cached)
	 * @return number of occurrences for surface in database
	 */
	public int getNoccs(boolean refresh) throws SQLException {
		// A negative value marks the cache as invalid. When disconnected, the count is cached as
		// 0.
		if (nOccs < 0 || refresh) {
			nOccs = 0;
			if (db != null && db.isConnected()) {
				Statement stmt = db.getDatabase().createStatement();
				final String sql = "SELECT count(samp_id) AS nOccs FROM "+db.DBTableName("SQPICK")
				+ " WHERE surface_id=" + surfaceID; 
				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				if (rs.next())
				    nOccs = rs.getInt("nOccs");
				stmt.close();
			}
		}
		return nOccs;
	}

	/**
	 * Count of number of occurrences of surface in correlation schemes and lines
	 * @param refresh Specifies to fetch value from database (rather than cached)
	 * @return Number of occurrences of surface in correlation lines
	 */
	public int getNCorrLines(boolean refresh) throws SQLException {
		if (nCorrOccs < 0 || refresh) {
			nCorrOccs = 0;
			if (db != null && db.isConnected()) {
				Statement stmt = db.getDatabase().createStatement();
				final String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM "+db.DBTableName("CHTLN_SURFACE")
				+ " WHERE surface_id=" + surfaceID; 
				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				if (rs.next())
				    nCorrOccs = rs.getInt("nOccs");
				stmt.close();
			}
		}
		return nCorrOccs;
	}
														
	
	/**
	 * @return sorting index (string)
	 */
	public String getSortEntry() {
		// Age is scaled to whole millionths and zero-padded to 10 digits, so string order follows
		// age order. For example, age 2.5 gives "0002500000-NAME". Ages of 10000 or more produce
		// wider strings and break this ordering, and ages above about 2147 overflow int.
		int ageInt = (int)Math.round(age*1000000);
		String sage = ""+ageInt;
		while (sage.length() < 10)
			sage = "0" + sage;
		return sage+"-"+name.toUpperCase();
	}

	/** 
	 * @return Color for marker on project tree
	 */
	public Color getStatus() {
		return status;
	}
	
	/**
	 * Set new color for project tree
	 * @param status Color to set
	 */
	void setStatus(Color status) {
		if (status != null)
			this.status = status;
	}
	
	public String statusString() {
		return name;
	}
			
	/**
	 * Convenience method to implement Comparable interface
	 */
	public int compareTo(Object o) {
		// Non-Surface objects compare as equal, which is inconsistent with any other ordering.
		if (!(o instanceof Surface))
			return 0;
		return this.compareTo((Surface)o);
	}
	
				
	/**
	 * Compares Surface objects
	 */
	public int compareTo(Surface rhs) {
		if (this.getAge() < rhs.getAge())
			return -1;
		if (this.getAge() > rhs.getAge())
			return 1;
		int comp = name.compareTo(rhs.name);
		if (comp == 0)
			return rhs.type.ordinal() - type.ordinal();
		return comp;
	}

	/**
	 * List of wells in which this surface has been picked
	 * @param SB Database connection
	 * @return well names with well codes (null if surface has no ID)
	 */
	public List<String> getOccs(SBdb SB) throws SQLException, SBException {
		if (surfaceID == 0)
			return null;
		if (SB != null && SB.isConnected()) {
			String sql = "SELECT DISTINCT v.well_id,w.well_name,v.well_code FROM " + SB.DBTableName("SQPICK") + " i,"
				+ SB.DBTableName("WELL_IDENT") + " v," + SB.DBTableName("WELLS") + " w WHERE i.surface_id="
				+ surfaceID + " AND i.well_id=v.well_id AND v.well_code=w.well_code ORDER BY well_name";
			Statement stmt = SB.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
			List<String> occs = new ArrayList<String>();
			while (rs.next()) {
				// The well_id value is read but discarded.
				rs.getInt("well_id");
				occs.add(rs.getString("well_name") + "(" + rs.getString("well_code") + ")");
			}
			stmt.close();
			return occs;
		} else
			throw new SBException("Attempt to get occurrences when connection is: " + SB);
	}

	public void setNoccs(int i) {
		nOccs = i;
	}

	/**
	 * Surfaces are equivalent if sort entries match, or names match and types are equivalent
	 */
	public boolean isFuncEquivalent(SortEntry e) {
		// An equal sort key means the same age (to millionths) and the same uppercase name,
		// whatever the type.
		if (getSortEntry().compareTo(e.getSortEntry()) == 0)
			return true;
		if (e instanceof Surface) {
			Surface surface = (Surface) e;
			if (name.toUpperCase().equals(surface.getName().toUpperCase()) &&
				(type == surface.type || (SurfaceType.isSBorCC(type) && SurfaceType.isSBorCC(surface.type))))
				return true;
		}
		return false;
	}

	/**
	 * Deletes the surface from the database
	 * @param stmt SQL statement instance (or null to create a temporary one)
	 */
	void delete(Statement stmt) throws SQLException {
		Statement statement;
		// A statement created here is closed here; a statement passed in is left open for the
		// caller.
		if (stmt == null)
			statement = db.getDatabase().createStatement();
		else
			statement = stmt;
		String sql = "DELETE FROM " + db.DBTableName("SURFACE") + " WHERE surface_id=" + surfaceID;
		try {
			statement.executeUpdate(db.modQuery(sql));
		} finally {
			if (stmt == null)
				statement.close();
		}
		// The in-memory object is kept but marked NOTSTORED so that it can be stored again.
		status = NOTSTORED;
	}

	/**
	 * Sets analyst in audit information (for surfaces not in database)
	 * @param analyst Analyst to set
	 */
	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		if (db != null && db.isConnected())
			throw new SBException("Attempt to set analyst on connected database for surface: " + this);
		audit.setAnalyst(analyst.getUsrID());
	}

	public enum SurfaceType {
		CC(""), 
		MFS("TST"), 
		TS("LST"), 
		SB("HST");
		
		/** alternate name for common surfaces */
		final String tractName;
		
		SurfaceType (String tractName) {
			this.tractName = tractName;
		}
		
		public static boolean  isSBorCC(SurfaceType t) {
			return (t == SB || t == CC);
		}
		
		public static boolean isEquivalent(SurfaceType t1, SurfaceType t2) {
			if (t1.equals(t2))
				return true;
			return (isSBorCC(t1) && isSBorCC(t2));
		}

		static SurfaceType getDefault() {
			return SB;
		}
		
		/** 
		 * Gets type by parsing name
		 * @param name Surface name
		 * @param defaultType Default to apply any no surface type satisfied
		 * @return Parsed type of surface
		 */
		public static SurfaceType parseType(String name, SurfaceType defaultType) {
	    	SurfaceType type = defaultType;
	    	for (SurfaceType t : values())
	    		if (name.toUpperCase().contains(t.name()) || (t != CC && name.toUpperCase().contains(t.tractName))) {
	    			type = t;
	    			break;
	    		}
	    	return type;
		}
		
	}

	/**
	 * Surface magnitude categories with their numerical values
	 */
	public enum Magnitude {
		MAJOR("Major",100), MEDIUM("Medium",66), MINOR("Minor",33);
		
		/** string version */
		private final String name;
		
		/** numerical value */
		private final int value;
		
		Magnitude(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}
		
		public String toString() {
			return name;
		}
		
		/**
		 * The value ranges are 33 or below MINOR, 34 to 66 MEDIUM and 67 to 100 MAJOR. Zero and
		 * negative values count as MINOR.
		 */
		public static Magnitude getMagnitude(int mag) {
			if (mag <= 33)
				return MINOR;
			else if (mag <= 66)
				return MEDIUM;
			else if (mag <= 100)
				return MAJOR;
			else
				throw new IllegalArgumentException("Illegal surface magnitude: "+mag);			
		}
		
	}
	
	
	
	public static class Builder implements SurfaceBase {
		
		/** database connection */
		private final SBdb sbdb;
				
		/** name of this surface */
		private String name = "";
		
		/** age of surface; 0 means unknown */
		private double age;
		
		/** surface type */					
		private SurfaceType type = SurfaceType.SB;	
		
		/** magnitude of surface */
		private int magnitude = 100;
		
		/** Age confidence for this surface */
		private Confidence confidence = Confidence.CONFIDENT;
		
		/** surface audit information */					
		private Audit audit = new Audit();
		
		/** marker color for this surface */
		private Color status = UNKNOWN;
		
		/** number of occurrences of this surface */
		private int nOccs;
		
		/** original unmodified Surface if from database */
		private Surface original;
		

		public Builder(SBdb sbdb) {
			if (sbdb == null)
				throw new IllegalArgumentException("Illegal argument to Surface.Builder: sbdb must not be null");
			this.sbdb = sbdb;
		}

		/**
		 * Sets name of surface
		 * @param name Name to set
		 */
		public Builder name(String name) {
			if (name != null)
				this.name = name;
			else
				this.name = "";
			return this;
		}

		/**
		 * Sets age of surface
		 * @param age Age to set
		 */
		public Builder age(double age) {
			// Negative ages are ignored and the previous value is kept.
			if (age >= 0)
				this.age = age;
			return this;
		}

		/**
		 * Sets type of surface 
		 * @param type Type to set
		 */
		public Builder type(SurfaceType type) {
			this.type = type;
			return this;
		}
		
		/** 
		 * Set user audit information.
		 * @param audit New user audit information
		 * @return Builder instance
		 * @see Audit
		 */
		Builder audit(Audit audit) {
			if (audit != null)
				this.audit = audit;
			return this;
		}
			
		Builder status(Color status) {
			if (status != null)
				this.status = status;
			return this;
		}

		public Builder magnitude(int mag) {
			this.magnitude = mag;
			return this;
			
		}

		public Builder confidence(Confidence confidence) {
			if (confidence != null)
				this.confidence = confidence;
			return this;
		}

		/**
		 * Non-MFS surfaces always have a magnitude of 0; MFS values outside 1 to 100 become 100.
		 */
		private void validateFields() {
			if (name.isEmpty())
				throw new IllegalStateException("Attempt to build Surface with empty name");
			if (type == SurfaceType.MFS) {
				if (magnitude < 1)
					magnitude = 100;
				else if (magnitude > 100) {
					// With assertions enabled, an MFS magnitude above 100 fails here; otherwise it
					// is clamped to 100.
					assert(false);
					magnitude = 100;
				}
			} else
				magnitude = 0;
		}
				
		Surface build(int ID, int schID) {
			if (ID <= 0)
				throw new IllegalArgumentException("Cannot build Surface with ID " + ID);
			if (this.status == UNKNOWN)
				System.out.println("WARNING: building surface with unknown status...");

			validateFields();
			return new Surface(this, ID, schID);	
		}
		
		/**
		 * Store the surface in the database, from
		 * this Builder or update an existing one
		 * @param schID ID of scheme to contain surface (ignored if existing)
		 * @return surface with fields set from this builder
		 */
		Surface store(int schID) throws SQLException, SBException {
			Surface surface;
			if (original != null) {
				validateFields();
				// The database is written only when a persisted field differs; magnitude counts
				// only for MFS, and the age tolerance is the same 0.001 used in setLink.
				if (!name.equals(original.name) || Math.abs(age - original.age) > 0.001 || 
					type != original.type ||
					confidence != original.confidence ||
					(type == SurfaceType.MFS && magnitude != original.magnitude))
					original.update(this);
				surface = original;
			}
			else {
				if (!sbdb.isConnected())
					throw new IllegalStateException("Attempt to store Surface in workspace");
				
				// Status is set before build so that the new surface is NOTSTORED until storeDB
				// marks it STORED.
				status = NOTSTORED;
				// The ID comes from the database control counter, so it is reserved before the
				// insert.
				int ID = sbdb.nextControl("SURFACE", "SURFACE_ID");
				surface = build(ID, schID);
				surface.storeDB();
			}
			return surface;
		}

		/**
		 * Create Surface.Builder from another surface, copying across the database, if necessary.
		 * @param sbdb Database connection for new builder
		 * @param s Surface to copy
		 * @return Builder copied from surface
		 */
		public static Builder copyOf(SBdb sbdb, Surface s) throws SQLException, SBException {
			Builder builder = new Builder(sbdb);
			builder.name(s.name).age(s.age).type(s.getType()).magnitude(s.magnitude).
				confidence(s.confidence);
			builder.status = NOTSTORED;
			// The original is recorded only for the same database, so store updates that row
			// rather than inserting a new one.
			if (sbdb == s.db) {  // copying within same database, so set audit information
				builder.original = s;
				builder.audit(new Audit(s.audit));
			} else {
				// Audit is converted only when copying from a workspace into a connected database;
				// in other cross-database cases the builder keeps a fresh default audit.
				if (!s.db.isConnected() && builder.sbdb.isConnected())
					builder.audit(new Audit(builder.sbdb, s.db, s.audit));
				// otherwise just copy other fields (for persisting into database)
			}
			return builder;
		}
		
		/**
		 * @return original surface ID if updating existing else 0
		 */
		public int getOriginalID() {
			if (original != null)
				return original.getSurfaceID();
			else
				return 0;
		}

		/** 
		 * Sets the number of occurrences from the database (prevents running separate query)
		 * @param nOccs Number of occurrences to set
		 */
		public void setNOccs(int nOccs) {
			this.nOccs = nOccs;
		}

		public double getAge() {
			return age;
		}

		public String getName() {
			return name;
		}

		public int getNOccs() {
			return nOccs;
		}

		public String getTypeString() {
			return type.name();
		}

		public SurfaceType getType() {
			return type;
		}

		SBdb getModel() {
			return sbdb;
		}

		Audit getAudit() {
			return audit;
		}

		public int getMagnitude() {
			return magnitude;
		}

		public Confidence getConfidence() {
			return confidence;
		}

	}
	
	
	/**
	 * Constructor from Builder.
	 * @param builder Surface.Builder containing field values
	 * @param surfaceID Existing surface ID to use
	 * @param schID ID of containing scheme
	 */
	private Surface(Builder builder, int surfaceID, int schID) {
		db = builder.sbdb;
		this.surfaceID = surfaceID;
		name = builder.name;
		age = builder.age;
		type = builder.type;
		this.schID = schID;
		magnitude = builder.magnitude;
		confidence = builder.confidence;
		// interpAge is not set here; callers that need it, such as load, assign it after building.
		status = builder.status;
	    audit = builder.audit;
	}		


}
