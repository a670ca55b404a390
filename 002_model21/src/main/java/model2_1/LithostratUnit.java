package model2_1;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/** IGD unit representing a lithostratigraphic unit (works in time)
 */
public class LithostratUnit extends IGDUnitBase implements LithostratUnitClass {
	/** Indices for upper west, etc. */
	public final static int UW=0,UE=1,LE=2,LW=3;
	// Upper name value is inherited (NAME)
	private final double[] age=new double[4];
	private final float[] x=new float[4];
	private String abr;
	private Color colour;
    private Lithology lithology;
	private IGDIntervalZone.Boundary upperBnd;
	private IGDIntervalZone.Boundary lowerBnd;
	private Area area;
	private Line2D upperBndLine,lowerBndLine;
	
	// Getters --------------------------------------------------------------------------------------------
	/** Get the abbreviation */
	@Override
	public String getAbr() {return abr;}
    
    /** Get the lithology */
    @Override
    public Lithology getLithology() {return lithology;}
	
	/** Get the upper boundary */ 
	@Override
	public IGDIntervalZone.Boundary getUBnd() {return upperBnd;}
	/** Get the lower boundary */
	@Override
	public IGDIntervalZone.Boundary getLBnd() {return lowerBnd;}

    /** get the age values */
    @Override
	public double getAge(int i) {return age[i];}
	/** get the x values */
	@Override
	public float getX(int i) {return x[i];}
    
    /** get the complete set of age values */
    public double[] getAges() {
        return Arrays.copyOf(age, 4);
    }
    
    /** get the complete set of X values */
    public float[] getXs() {
        return Arrays.copyOf(x, 4);
    }
	
	/** Get the area */
	@Override
	public Area getArea() {
		// The area is cached on first use; anything that changes age or x must reset it to null,
		// as update() does.
		if (area==null) area=LithostratUnit.getArea(age,x);
		return area;
	}

	// Database storage -----------------------------------------------------------------------------
		/** Delete this from the database 
		 * (NB child units, and references from GenSequences, must be handled elsewhere) 
         * @param stmt The statement to execute the query with; if null creates a new one
		 * @throws java.sql.SQLException */
		@Override
		void delete(Statement stmt) throws SQLException {
            Statement statement;
            if (stmt == null) 
                statement = sbdb.getDatabase().createStatement();
            else statement = stmt;
            int updated;
            try {
                // Clears links to this unit in the upper and lower zone fields before deleting the
                // dictionary row, so no rows are left pointing at a removed unit.
                String sql = "UPDATE " + sbdb.DBTableName("IGD_LSTRAT") + " SET upp_zone=NULL WHERE upp_zone=" + getUnitID()
                    + " AND sch_id=" + getSchID();
                updated = statement.executeUpdate(sbdb.modQuery(sql));
                sql = "UPDATE " + sbdb.DBTableName("IGD_LSTRAT") + " SET low_zone=NULL WHERE low_zone=" + getUnitID()
                    + " AND sch_id=" + getSchID();
                updated += statement.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE unit_id=" + getUnitID();	
                statement.executeUpdate(sbdb.modQuery(sql));
            } finally {
                // A statement passed in by the caller belongs to the caller and is left open.
                if (stmt == null) statement.close();  // Close only if we created it
            }
			// A non-zero count means other rows still referred to this unit. The delete still goes
			// ahead.
			if (updated > 0) System.out.println("WARNING: IGD table updated during delete unit '" + getName() + "'");
			status = NOTSTORED;
		}
        
		/** Load all lithostratigraphic units in this scheme
         * <p>Package level method called from IGDScheme constructor
         * @param sbdb The workspace
		 * @param list The collection to add units to
         * @param schID The scheme ID
		 * @throws java.sql.SQLException */
		static void loadAll(SBdb sbdb, int schID, List<IGDUnitBase> list) throws SQLException {
			String sql = "SELECT unit_id,hier,name,abr,uw_age,ue_age,lw_age,le_age,uw_x,ue_x,lw_x,le_x,red,green,blue,lith_id,u_bnd_int,l_bnd_int," +
				Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=" + schID + " ORDER BY hier,name";
			try (Statement stmt = sbdb.getDatabase().createStatement();
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
                while (rs.next()) {
                    Builder b = new Builder(sbdb);
                    int igdID = rs.getInt("unit_id");
                    b.hier(rs.getInt("hier")).name(rs.getString("name"));
                    b.abr(rs.getString("abr"));
                    // Array slots follow UW=0, UE=1, LE=2, LW=3, so the lw columns go to index 3
                    // and the le columns to index 2, not in column order.
                    b.age(0, rs.getDouble("uw_age")).age(1, rs.getDouble("ue_age")).age(3, rs.getDouble("lw_age")).age(2, rs.getDouble("le_age"));
                    b.x(0, rs.getFloat("uw_x")).x(1, rs.getFloat("ue_x")).x(3, rs.getFloat("lw_x")).x(2, rs.getFloat("le_x"));
                    b.colour(new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")));
                    b.lithology(sbdb.getLithdesc().getLithology(rs.getInt("lith_id")));
                    b.bnd(true, rs.getInt("u_bnd_int")).bnd(false, rs.getInt("l_bnd_int"));
                    b.audit(new Audit(rs)).status(STORED);
                    try {
                        LithostratUnit unit = new LithostratUnit(b, igdID, schID);
                        insert(unit,list);
                    } catch (RuntimeException re) {
                        StackError.showStackError("", re);
                    }
                }
            }
		}
        
		/** Store a new unit in the database; must be constructed WITHOUT a link
         * @param igdType Not used, for consistation
         * @param statement The database statement to use
		 * @throws java.sql.SQLException */
		@Override
		void storeDB(int igdType, Statement statement) throws SQLException {
            Statement stmt = statement == null ? sbdb.getDatabase().createStatement() : statement;
			String sql = "INSERT INTO " + sbdb.DBTableName("IGD_DICT_LSTRAT") +
				" (unit_id,sch_id,hier,name,abr,uw_age,ue_age,lw_age,le_age,uw_x,ue_x,lw_x,le_x,red,green,blue,lith_id,u_bnd_int,l_bnd_int," +
					Audit.sqlFieldString() + ")" +
				" VALUES (" +
					getUnitID() + "," + getSchID() + "," + getHier() + "," +
					SB.DBString(getName()) + "," + SB.DBString(abr) + "," +
					age[0] + "," + age[1] + "," + age[3] + "," + age[2] + "," + x[0] + "," + x[1] + "," + x[3] + "," + x[2] + "," +
					colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + "," + 
					((lithology != null) ? lithology.getLithID() : "NULL") + "," + 
					upperBnd.getBndInt() + "," + lowerBnd.getBndInt() + "," +
					getAudit().sqlInsert(sbdb,stmt) + ")";
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            } finally {
                if (statement == null) stmt.close();
            }
			status = STORED;
		}

		/** Update the database values for the unit (used for conflict resolution)
         * @param builder Builder containing new values; *** hier must be set correctly ***
         * @throws java.sql.SQLException
         * @throws util.SBException */
		private void update(Builder builder) throws SQLException, SBException {
            Statement stmt = sbdb.getDatabase().createStatement();
			String sql = "UPDATE " + sbdb.DBTableName("IGD_DICT_LSTRAT") +
				" set name=" + SB.DBString(builder.getName()) + "," +
					"abr=" + SB.DBString(builder.abr) + "," +
					"hier=" + builder.getHier() + "," +
					"uw_age=" + builder.age[0] + "," +
					"ue_age=" + builder.age[1] + "," +
					"lw_age=" + builder.age[3] + "," +
					"le_age=" + builder.age[2] + "," +
					"uw_x=" + builder.x[0] + "," +
					"ue_x=" + builder.x[1] + "," +
					"lw_x=" + builder.x[3] + "," +
					"le_x=" + builder.x[2] + "," +
					"u_bnd_int=" + builder.upperBnd.getBndInt() + "," +
					"l_bnd_int=" + builder.lowerBnd.getBndInt() + "," +
					"lith_id=" + ((builder.lithology != null) ? builder.lithology.getLithID() : "NULL") + "," +
					"red=" + builder.colour.getRed() + "," +
					"green=" + builder.colour.getGreen() + "," +
					"blue=" + builder.colour.getBlue() + "," +
					getAudit().sqlUpdate(sbdb,stmt,false) +
				" WHERE unit_id=" + getUnitID();
			String sqlLinkRefreshUpp = null,sqlLinkRefreshLow = null;
            // Links in other zones hold the name as text, so a rename also rewrites rows that
            // match both the unit ID and the old name.
            if (!getName().equals(builder.getName())) {
				// If the name has changed must update the links in other zones
				sqlLinkRefreshUpp = "UPDATE " + sbdb.DBTableName("igd") + " set upp_inf=" + SB.DBString(builder.getName()) + "," +
					getAudit().sqlUpdate(sbdb,stmt,false) +
					" WHERE sch_id=" + getSchID() + " AND upp_zone=" + getUnitID() + " AND upp_inf=" + SB.DBString(getName());
				sqlLinkRefreshLow = "UPDATE " + sbdb.DBTableName("igd") + " set low_inf=" + SB.DBString(builder.getName()) + "," +
					getAudit().sqlUpdate(sbdb,stmt,false) +
					" WHERE sch_id=" + getSchID() + " AND low_zone=" + getUnitID() + " AND low_inf=" + SB.DBString(getName());				
            }
            try {
                int i = stmt.executeUpdate(sbdb.modQuery(sql));
                // Anything other than exactly one updated row aborts the update before the link
                // rows are touched and before this object changes.
                if (i != 1) {
                    throw new SBException("Could not update unit: " + this);
                }
                if (sqlLinkRefreshUpp != null)
                    stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshUpp));
                if (sqlLinkRefreshLow != null)
                    stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshLow));
            } finally {
                stmt.close();
            }
			// In-memory fields are changed only after every statement has succeeded.
			setHier(builder.getHier());
            setName(builder.getName());
			abr = builder.abr;
            System.arraycopy(builder.age,0,age,0,4);
            System.arraycopy(builder.x,0,x,0,4);
			lithology = builder.lithology;
			upperBnd = builder.upperBnd;
			lowerBnd = builder.lowerBnd;
			colour = builder.colour;
			// Clears the cached area and boundary lines because the corners changed.
			upperBndLine = null;
			lowerBndLine = null;
			area = null;           
			status = STORED;
		}
    
	/** Get the colour */
	@Override
	public Color getColour() {return colour;}
    
    @Override
    public LithostratUnit getLink() {return (LithostratUnit)link;}
    
	@Override
	public void copyLink() {
		// Copies only when there is a link and the status is CONFLICT. Lithology, boundaries and
		// colour are not copied.
		if (link == null || status != CONFLICT) return;
		setName(link.getName());
		abr = getLink().getAbr();
        System.arraycopy(getLink().age,0,age,0,4);
        System.arraycopy(getLink().x,0,x,0,4);
		area = null;
		upperBndLine = null;
		lowerBndLine = null;
		status = STORED;
	}

    @Override
    void updateStatusLink(List<IGDUnitBase> schemeUnits) {
        // Basic check have all elements as STORED or PARTSTORED (not yet checked) or CONFLICT
        if (link != null) {
            status = STORED;
            // Check here if attribute equality means there should be a link
            if (!getName().toUpperCase().equals(link.getName().toUpperCase())) { // Name is key attribute
                status = MergeStatus.merge(status,CONFLICT);
                return;
            } else if (abr != null && !abr.isEmpty() && getLink().getAbr() != null && !getLink().getAbr().isEmpty()) {
                if (!abr.equals(getLink().getAbr())) {
                    status = MergeStatus.merge(status,CONFLICT);
                    return;
                }           
            } else if (abr != null && abr.isEmpty() && getLink().getAbr() != null && !getLink().getAbr().isEmpty()){
                status = MergeStatus.merge(status,PARTSTORED);        
            }
            // Lithologies are compared by reference. A null lithology on this unit never
            // conflicts; a different non-null one conflicts only if the link also has one.
            if (lithology != getLink().getLithology() && lithology != null) {
                if (((LithostratUnit)link).getLithology() != null) {
                    status = MergeStatus.merge(status,CONFLICT);
                    return;
                } else status = MergeStatus.merge(status,PARTSTORED);
            }
            // A boundary mismatch marks CONFLICT, but unlike the checks above it does not return,
            // so the age and X checks still run.
            if (upperBnd != getLink().upperBnd || lowerBnd != getLink().lowerBnd) {
                status = MergeStatus.merge(status,CONFLICT);
            }       
            
            /* For the age and duration attributes there are the following possibilities:
                - Matching
                - Missing (null) attribute values (either on input or dictionary)
                - Non-missing values mismatch
            */         
            for (int i=0; i<4; i++) {
                // Ages within 0.001 count as equal. A differing age of 0 or less on this unit
                // counts as missing, so it only gives PARTSTORED; a real mismatch gives CONFLICT
                // and stops the check.
                if (Math.abs(getAge(i)-getLink().getAge(i)) > 0.001) {
                    if (getAge(i) > 0.001) {
                        status = MergeStatus.merge(status,CONFLICT);
                        return;
                    } else
                        status = MergeStatus.merge(status,PARTSTORED);
                }
                if (Math.abs(getX(i)-getLink().getX(i)) > 0.001) {
                    // The defaults are 0 for the west X values and 1 for the east ones. A
                    // differing value that is still at its default is treated as missing
                    // (PARTSTORED); any other difference is a CONFLICT.
                    if (((i == 0 || i == 3) && getX(i) > 0.001) ||
                        ((i == 1 || i == 2) && getX(i) < 1)) {
                        status = MergeStatus.merge(status,CONFLICT);
                        return;
                    } else
                        status = MergeStatus.merge(status,PARTSTORED);
                }
            }
        } else status = NOTSTORED;
    }

    @Override
    void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

	@Override
	public boolean isFuncEquivalent(SortEntry e) {
        // Two entries are equivalent only if their sort keys match and their reduced-resolution
        // areas are equal.
        if (getSortEntry().compareTo(e.getSortEntry()) == 0)
			return ((LithostratUnit)e).getArea().equals(getArea());
        else
            return false;
	}

    /** Get the upper age */
    @Override
	public double getUage() {return Math.min(age[UW], age[UE]);}
    
    /** Get the lower age */
    @Override
	public double getLage() {return Math.max(age[LW], age[LE]);}
    
	/** Get the polygon boundary
	 * @param age Age values for the corners UW,UE,LE,LW
	 * @param x X values for the corners UW,UE,LE,LW */
	private static Area getArea(double[] age,float[] x) {
		int[] ageInts = new int[4],xInts = new int[4];
		// Reduce the resolution of the age and x
		for (int i=0;i<4;i++) {ageInts[i] = (int)(age[i]*1000000); xInts[i] = (int)(x[i]*100000);}
		return new Area(new Polygon(xInts,ageInts,4));
	}

	/** Get the polygon boundary
	 * @param upper Creates an upper zone boundary (or else lower)
	 * @param age Age values for the corners UW,UE,LE,LW
	 * @param x X values for the corners UW,UE,LE,LW */
	private static Line2D getLine(boolean upper,double[] age,float[] x) {
		if (upper) return new Line2D.Double(x[UW],age[UW],x[UE],age[UE]);
		return new Line2D.Double(x[LW],age[LW],x[LE],age[LE]);
	}
	
    /** Gets the boundary line
     * @param upper Creates an upper zone boundary (or else lower) */
    @Override
    public Line2D getLine(boolean upper) { 
		if (upper) {
			if (upperBndLine == null) upperBndLine = LithostratUnit.getLine(true,age,x);
			return upperBndLine;
		} else {
			if (lowerBndLine == null) lowerBndLine = LithostratUnit.getLine(false,age,x);
			return lowerBndLine;
		}
    }
	
    /** Does this unit have any ages values?
     * @param unit The unit to check
     * @return False if all UW,UE,LE and LW ages = 0 */
    static boolean hasAges(LithostratUnitClass unit) {
        for (int i=0; i<4; i++) {
            if (unit.getAge(i) > 0) return true;
        }
        return false;
    }
    
	// Refresh functions ---------------------------------------------------------------------------------------------
    /** Refresh the units in this scheme with any changes in the database
     * @param sbdb The workspace database
     * @param schID The scheme ID
     * @param units The units in the current scheme
     * @param stmt The database statement
     * @return A unit that represents this entire scheme has been updated, or null
     * @throws java.sql.SQLException
     * @throws util.SBException */
    static LithostratUnit refresh(SBdb sbdb,int schID,List<IGDUnitBase> units,Statement stmt) throws SQLException, SBException {
        String sql = "SELECT unit_id,updated FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=" + schID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        LithostratUnit notifier = null;
        // The units in the database
        HashSet<Integer> keys = new HashSet<>();
        // Add any new and update any changed
        while (rs.next()) {
            int key = rs.getInt("unit_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            boolean found = false;
            for (IGDUnitBase base : units) {
                // Only LithostratUnits are expected in this list; the assert flags anything else
                // when assertions are on, otherwise the entry is skipped.
                if (!(base instanceof LithostratUnit)) {assert false; continue;}
                LithostratUnit o = (LithostratUnit)base;
                if (o.getUnitID() == key) {
                    found = true;
                    // A unit is reloaded only if the database timestamp is newer, or if the unit
                    // has no timestamp. A null database timestamp never triggers a reload.
                    if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                        load(sbdb,key,o); // Update the unit
                        notifier = o;
                    }
                    break;
                }
            }
            if (!found) {
                notifier = load(sbdb,key,null); // Create the unit
                insert(notifier, units);
            }
        }
        // Remove deleted units
        if (keys.size() < units.size()) {
            Iterator<IGDUnitBase> it = units.iterator();
            while (it.hasNext()) {
                IGDUnitBase base = it.next();
                if (!(base instanceof LithostratUnit)) {assert false; continue;}
                LithostratUnit o = (LithostratUnit)base;
                if (!keys.contains(o.getUnitID())) {
                    it.remove();
                    // A changed or added unit takes priority as the notifier over a removed one.
                    if (notifier == null) notifier = o;
                }
            }
        }
        return notifier;
    }
    
    /** Load a new instance of the unit from the database
     * @param sbdb The workspace database
     * @param unitID The unit ID
     * @return An equivalent lithostratigraphy unit */
    private static LithostratUnit loadLithostratUnit(SBdb sbdb, int unitID) throws SQLException, SBException {
		String sql = "SELECT sch_id,hier,name,abr,uw_age,ue_age,lw_age,le_age,uw_x,ue_x,lw_x,le_x,red,green,blue,lith_id,u_bnd_int,l_bnd_int," + 
            Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE unit_id=" + unitID;
        try (Statement stmt = sbdb.getDatabase().createStatement();
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql))) {
            if (!rs.next()) throw new SBException("No unit found with ID: " + unitID);
            LithostratUnit.Builder b = new LithostratUnit.Builder(sbdb);
            int schID = rs.getInt("sch_id");
            b.hier(rs.getInt("hier")).name(rs.getString("name"));
            b.abr(rs.getString("abr"));
            b.age(0, rs.getDouble("uw_age")).age(1, rs.getDouble("ue_age")).age(3, rs.getDouble("lw_age")).age(2, rs.getDouble("le_age"));
            b.x(0, rs.getFloat("uw_x")).x(1, rs.getFloat("ue_x")).x(3, rs.getFloat("lw_x")).x(2, rs.getFloat("le_x"));
            b.colour(new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")));
            b.lithology(sbdb.getLithdesc().getLithology(rs.getInt("lith_id")));
            b.bnd(true,rs.getInt("u_bnd_int")).bnd(false,rs.getInt("l_bnd_int"));
            b.audit(new Audit(rs)).status(STORED);
            LithostratUnit unit = new LithostratUnit(b,unitID,schID);         
            unit.status = STORED;
            return unit;
        }
    }
    
    /** Load all the data for the unit from the database and update
     * <br>Optimal update that does not check other references etc
     * @param sbdb The workspace database
     * @param unitID The unit ID
     * @param unit The unit to update or NULL to create a new object
     * @return An updated lithostratigraphy unit */
    private static LithostratUnit load(SBdb sbdb,int unitID,LithostratUnit unit) throws SQLException, SBException {
        // Guards against copying one unit's row into a different unit.
        if (unit != null && unit.getUnitID() != unitID) throw new IllegalArgumentException("Attempt to refresh unit with incorrect ID");
        LithostratUnit temp = loadLithostratUnit(sbdb, unitID);
        if (unit != null) {
            unit.setHier(temp.getHier());
            unit.setName(temp.getName());
            unit.abr = temp.abr;
            System.arraycopy(temp.age,0,unit.age,0,4);
            System.arraycopy(temp.x,0,unit.x,0,4);
            unit.area = null;
            unit.upperBndLine = null;
            unit.lowerBndLine = null;
            unit.upperBnd = temp.upperBnd;
            unit.lowerBnd = temp.lowerBnd;
            unit.lithology = temp.lithology;
            unit.setAudit(temp.getAudit());
            unit.status = STORED;
            unit.colour = temp.colour;       
        } else unit = temp;
        return unit;
    }

	// Constructors ------------------------------------------------------------------------------------------------------------------------------------
    /** Construct using a builder
     * @param builder
     * @param ID
     * @param schID */
    private LithostratUnit(Builder builder, int ID, int schID) {
        super(builder, schID, ID);
        // The east X corners default to 1 and the west ones stay 0, so a unit spans the full width
        // unless the builder overrides it.
        x[1] = 1f; x[2] = 1f;
        upperBnd = IGDIntervalZone.Boundary.CONF;
        lowerBnd = IGDIntervalZone.Boundary.CONF;
        // Builder values replace the defaults set just above; the defaults only matter to the XML
        // constructor, which may leave fields unset.
        System.arraycopy(builder.age,0,age,0,4);
        System.arraycopy(builder.x,0,x,0,4);
        colour = builder.colour;
        abr = builder.abr;
        lithology = builder.lithology;
        upperBnd = builder.upperBnd;
        lowerBnd = builder.lowerBnd;        
    }        
    
	// Output formats --------------------------------------------------------------------------------------------------------------------	
	/** Write DEX representation of this unit to file
     * @param out The file handle to write to
     * @param eol The end of line character
     * @param igdType Not used for this subclass
     * @throws java.io.IOException */
	@Override
	void writeDEX(FileWriter out, String eol, int igdType) throws IOException {
		out.write("Unit = " + getName() + eol);
		if (getAbr() != null) out.write("  Abbreviation : " + getAbr() + eol);
		out.write("  Type = " + IGDIntervalZone.getDefaultHierName(igdType,getHier(),true) + eol);
		out.write("  Youngest : " + getUage() + eol);
		out.write("  Oldest : " + getLage() + eol);
		out.write("  Dictionary ID : " + getUnitID() + eol);
		// This is a reference comparison, so only the shared WHITE constant is skipped; an equal
		// Color made from RGB values is still written.
		if (colour != Color.WHITE)
			out.write("  Colour : " + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + eol);
	}

    /** Write XML representation of this unit to file
     * @param out The file handle to write to
     * @param indent The current indent level, 1 has no indent
     * @param igdType Not used for this subclass
     * @param units Not used for this subclass
     * @throws java.io.IOException */
	@Override
	void writeXML(BufferedWriter out, int indent, int igdType, List<IGDUnitBase> units) throws IOException {
		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1 + "<LithostratUnit>\n");
		String ind = SB.getXMLIndent(indent+3);
		out.write(ind + "<UnitName>" + SB.getXMLstring(getName()) + "</UnitName>\n");
		if (getAbr() != null) out.write(ind + "<Abbreviation>" + SB.getXMLstring(getAbr()) + "</Abbreviation>\n");
		out.write(ind + "<Type>" + IGDIntervalZone.getDefaultHierName(igdType, getHier(),true) + "</Type>\n");
		out.write(ind + "<YoungestWest>" + age[UW] + "</YoungestWest>\n");
		out.write(ind + "<YoungestWestX>" + x[UW] + "</YoungestWestX>\n");
		out.write(ind + "<OldestWest>" + age[LW] + "</OldestWest>\n");
		out.write(ind + "<OldestWestX>" + x[LW] + "</OldestWestX>\n");
		out.write(ind + "<YoungestEast>" + age[UE] + "</YoungestEast>\n");
		out.write(ind + "<YoungestEastX>" + x[UE] + "</YoungestEastX>\n");
		out.write(ind + "<OldestEast>" + age[LE] + "</OldestEast>\n");
		out.write(ind + "<OldestEastX>" + x[LE] + "</OldestEastX>\n");
		out.write(ind + "<DictionaryID>" + getUnitID() + "</DictionaryID>\n");
		out.write(ind + "<YoungestBoundary>" + upperBnd.name() + "</YoungestBoundary>\n");
		out.write(ind + "<OldestBoundary>" + lowerBnd.name() + "</OldestBoundary>\n");
        if (lithology != null) out.write(ind + "<Lithology>" + lithology.getLithID() + "</Lithology>\n");
		if (colour != Color.WHITE) SB.writeXMLColour(colour, out, ind);
		getAudit().writeXML(out,indent);
		out.write(ind1 + "</LithostratUnit>\n");
	}
    
    /** Construct a lithostratigraphy unit from an XML element
     * @param sbdb The workspace database
     * @param schID The scheme ID
     * @param xml The JDOM document containing the unit information 
     * @throws java.text.ParseException
     * @throws java.sql.SQLException
     * @throws util.SBException */
    LithostratUnit(SBdb sbdb, int schID, Element xml) throws ParseException, SQLException, SBException {
        super(sbdb, schID, Integer.parseInt(xml.getChildTextNormalize("DictionaryID")));
        x[1] = 1f; x[2] = 1f;
        upperBnd = IGDIntervalZone.Boundary.CONF;
        lowerBnd = IGDIntervalZone.Boundary.CONF;
        String strg;
        if ((strg = xml.getChildTextNormalize("UnitName")) != null) setName(strg);
        if ((strg = xml.getChildTextNormalize("Abbreviation")) != null) abr = strg;
		if ((strg = xml.getChildTextNormalize("Type")) != null)
			setHier(IGDIntervalZone.getHierNumber(2, strg,true));
        if ((strg = xml.getChildTextNormalize("YoungestWest")) != null) age[UW] = Double.parseDouble(strg);
        if ((strg = xml.getChildTextNormalize("YoungestEast")) != null) age[UE] = Double.parseDouble(strg);
        if ((strg = xml.getChildTextNormalize("OldestEast")) != null) age[LE] = Double.parseDouble(strg);
        if ((strg = xml.getChildTextNormalize("OldestWest")) != null) age[LW] = Double.parseDouble(strg);
        if ((strg = xml.getChildTextNormalize("YoungestWestX")) != null) x[UW] = Float.parseFloat(strg);
        if ((strg = xml.getChildTextNormalize("YoungestEastX")) != null) x[UE] = Float.parseFloat(strg);
        if ((strg = xml.getChildTextNormalize("OldestEastX")) != null) x[LE] = Float.parseFloat(strg);
        if ((strg = xml.getChildTextNormalize("OldestWestX")) != null) x[LW] = Float.parseFloat(strg);
        
        // Deprecated legacy support for file formats where age was a single, non-range attribute
        boolean parsedLegacyAge = false;
        if ((strg = xml.getChildTextNormalize("Youngest")) != null) {
            double youngest = Double.parseDouble(strg);
            // Legacy values with more than five decimal places are rounded to 2 places. The
            // substring includes the dot, so "1.234567" measures 7 characters.
            if (strg.contains(".") && strg.substring(strg.indexOf("."), strg.length()).length() > 6) {
                youngest = SB.round(youngest, 2);
            } 
            age[UW] = youngest;
            age[UE] = youngest;
            parsedLegacyAge = true; // indicates need to fix age[LW]/age[LE] also
        }
        if ((strg = xml.getChildTextNormalize("Oldest")) != null) {
            double oldest = Double.parseDouble(strg);
            if (strg.contains(".") && strg.substring(strg.indexOf("."), strg.length()).length() > 6) {
                oldest = SB.round(oldest, 2);
            } 
            age[LW] = oldest;
            age[LE] = oldest;
            parsedLegacyAge = true; // indicates need to fix age[UW]/age[UE] also
        }
        if (parsedLegacyAge) {
            // Equal youngest and oldest ages are treated as no ages
            if (Math.abs(age[UW]-age[LW]) <= 0.0) {
                age[UW] = 0.0;
                age[UE] = 0.0;
                age[LW] = 0.0;
                age[LE] = 0.0;
            }
        }
        
        if ((strg = xml.getChildTextNormalize("YoungestBoundary")) != null) {
            // valueOf throws IllegalArgumentException on an unknown name instead of returning
            // null, so a bad boundary name stops the whole construction.
            IGDIntervalZone.Boundary bnd = IGDIntervalZone.Boundary.valueOf(strg);
            if (bnd != null) upperBnd = bnd;
        }
        if ((strg = xml.getChildTextNormalize("OldestBoundary")) != null) {
            IGDIntervalZone.Boundary bnd = IGDIntervalZone.Boundary.valueOf(strg);
            if (bnd != null) lowerBnd = bnd;
        }
        if ((strg = xml.getChildTextNormalize("Lithology")) != null) 
            lithology = sbdb.getLithdesc().getLithology(Integer.parseInt(strg));
        Element el = xml.getChild("Audit");
        if (el != null) setAudit(new Audit(sbdb,el));
        else System.out.println("Warning: no audit info for IGDUnit: " + this);
		el = xml.getChild("Colour");
		if (el != null) colour = SB.parseColour(el);
		else colour = Color.WHITE;
        status = NOTSTORED;
    }
    
	// =====================================================================================================================================


    // =====================================================================================================================================
    /** Used to construct an instance of a Lithostrat unit */
	public static class Builder extends IGDUnitBase.Builder implements LithostratUnitClass {				
		private final double[] age = new double[4];
		/**
		 * X defaults to west 0 and east 1, in the slot order UW, UE, LE, LW.
		 */
		private final float[] x = {0f,1f,1f,0f};
		private String abr = "";
		private Color colour = Color.WHITE;
        private Lithology lithology;
		private IGDIntervalZone.Boundary upperBnd = IGDIntervalZone.Boundary.CONF;
		private IGDIntervalZone.Boundary lowerBnd = IGDIntervalZone.Boundary.CONF;
		private LithostratUnit original;
		private Area area;
		private Line2D upperBndLine,lowerBndLine;		
		
		/** Construct a Builder for a new LithostratUnit
         * @param sbdb The workspace database */
		public Builder(SBdb sbdb) {super(sbdb);}

		/** Construct a Builder for an existing LithostratUnit
         * @param sbdb The workspace database
         * @param unit An existing lithostratigraphic unit */
		public Builder(SBdb sbdb, LithostratUnit unit) {
			super(sbdb);
			// An original unit is kept only when it belongs to the same workspace; otherwise
			// store() inserts a new unit.
			original = (unit.sbdb == sbdb) ? unit : null;
		}
		
		// Setters ----------------------------------------------------------------------
        /** Set the abbreviated value
         * @param abr The abbreviation
         * @return This builder */
		public Builder abr(String abr) {
			if (abr != null) {
				// The text is cut to 80 characters before trimming and collapsing whitespace, so
				// the stored result may be shorter than 80.
				if (abr.length() > 80) abr = abr.substring(0,80);
				this.abr = abr.trim().replaceAll("\\s+"," ");
			} else this.abr = "";
			return this;
		}

        /** Set the colour
         * @param colour The colour to set
         * @return This builder */
		public Builder colour(Color colour) {
			// Null and BLACK are ignored, so the current colour stays (WHITE by default).
			if (colour != null && !colour.equals(Color.BLACK))
				this.colour = colour;
			return this;
		}

        /** Set the lithology
         * @param lithology
         * @return This builder */
        public Builder lithology(Lithology lithology) {
            this.lithology = lithology;
            return this;
        }
        
        /** Set the age limit
         * @param i Indicates whether setting UW, UE, LW or LE
         * @param age The age in Ma 
         * @return This builder */
		public Builder age(int i,double age) {
			// Negative ages are ignored. The area is reset even when the value is rejected.
			if (age >= 0) this.age[i] = age;
			area = null;
			return this;
		}
		
		/** Sets the age limits
         * @param age Age in Ma for UW, UE, LW and LE is in the array indices 0,1,3 and 2 respectively
         * @return This builder */
		public Builder age(double[] age) {
            System.arraycopy(age,0,this.age,0,4);
			area = null;
			return this;
		}
		
		/** Sets the horizontal X limits
         * @param x X values for UW, UE, LW and LE is in the array indices 0,1,3 and 2 respectively
         * @return This builder */
		public Builder x(float[] x) {
			System.arraycopy(x,0,this.x,0,4);
			area = null;
			return this;
		}
		
		/** Sets the horizontal X limits
         * @param i Indicates whether setting UW, UE, LW or LE
         * @param x X value 
         * @return This builder */
		public Builder x(int i,float x) {
			// X must be within 0..1; anything outside is ignored. Unlike this, the array setters
			// do no range checks.
			if (x >= 0 && x <= 1) this.x[i] = x;
			area = null;
			return this;
		}
		
        /** Set the boundary
         * @param upper If true is the upper visual boundary, else the lower
         * @param bnd The confidence of the boundary
         * @return This builder */
		public Builder bnd(boolean upper, int bnd) {
			IGDIntervalZone.Boundary boundary = IGDIntervalZone.Boundary.getBnd(bnd);
			return bnd(upper,boundary);
		}
		
        /** Set the boundary
         * @param upper If true is the upper visual boundary, else the lower
         * @param boundary The confidence of the boundary
         * @return This builder */
		public Builder bnd(boolean upper, IGDIntervalZone.Boundary boundary) {
			if (boundary != null) {
				if (upper) upperBnd = boundary; else lowerBnd = boundary;
			}
			return this;
		}
		
 		/** Validate the input fields */
		@Override
		void validateFields() {
			super.validateFields();
			// Ages increase downward: an upper corner's age must not be greater than the lower
			// corner's on the same side.
			if (age[UE] > age[LE] || age[UW] > age[LW]) throw new IllegalStateException("Attempt to build lithostrat unit '" + getName() + "' with upper age greater than lower age");
			if (x[UW] > x[UE] || x[LW] > x[LE]) throw new IllegalStateException("Attempt to build lithostrat unit '" + getName() + "' with east less than west");
		}

        @Override
		IGDUnitBase buildThis(int ID,int schID) {return new LithostratUnit(this,ID,schID);}

		/** Stores this Builder or any changes in the workspace database and creates a LithostratUnit
         * <p>If this is an original or has had changes made, updates the database
         * <P>Input validation is carried out
         * @param igdType Not used, for consistation
         * @param schID The scheme ID
         * @return A new or updated IGDUnit */
        @Override
		IGDUnitBase store(int igdType, int schID) throws SQLException, SBException {
			if (!sbdb.isConnected()) throw new IllegalStateException("Attempt to store IGDUnit in workspace");
			validateFields();
            LithostratUnit unit;
			if (original != null) {
                // Check if changed and then update
				if (!getName().equals(original.getName()) || !abr.equals(original.abr) || 
					!Arrays.equals(age, original.age) ||
					!Arrays.equals(x,original.x) || 
					!colour.equals(original.colour) || 
                    lithology != original.lithology ||
					upperBnd != original.getUBnd() || lowerBnd != original.lowerBnd || getHier()!= original.getHier()) {
					// *** Really should determine if anything else has updated before writing ***
					original.update(this);
				}
				unit = original;
            } else {
				status = SbugsStatus.NOTSTORED;
				// A new unit gets the next control ID and is inserted right away, so it is STORED
				// when returned.
				int ID = sbdb.nextControl("IGD_DICT_LSTRAT","UNIT_ID");
                unit = (LithostratUnit)build(ID,schID); 
                unit.storeDB(igdType,null);
            }
			return unit;
        }
        
    	/** Get the area */
		@Override
		public Area getArea() {
			if (area==null) area=LithostratUnit.getArea(age,x);
			return area;
		}
	
    	/** Gets the boundary line
         * @param upper Creates an upper zone boundary (or else lower) */
		@Override
		public Line2D getLine(boolean upper) { 
			if (upper) {
				if (upperBndLine == null) upperBndLine = LithostratUnit.getLine(true,age,x);
				return upperBndLine;
			} else {
				if (lowerBndLine == null) lowerBndLine = LithostratUnit.getLine(false,age,x);
				return lowerBndLine;
			}
		}
		
        public LithostratUnit getOriginal() {return original;}
		
        @Override
        public int getOriginalID() {
            return original != null ? original.getUnitID() : 0;
        }
		
		/** Clears the original unit */
		void clearOriginal() {original = null;}
	
		// Data access ------------------------------------------------------------------		
        @Override
		public Color getColour() {return colour;}

        @Override
		public double getUage() {return Math.min(age[UW],age[UE]);}

        @Override
		public double getLage() {return Math.max(age[LW],age[LE]);}

        @Override
		public String getAbr() {return abr;}

        @Override
		public double getAge(int i) {return age[i];}

        /** Get the horizontal value
         * @param i The index of the corner (must be one of UW,UE,LW,LE)
         * @return The X value as an int between 0 and 100 */
		public int getXint(int i) {return Math.round(x[i] * 100);}
        
		/** Get the horizontal value
		 * @param i The index of the corner (must be one of UW,UE,LW,LE)
		 * @return The X value as an float between 0 and 1 */
        @Override
		public float getX(int i) {return x[i];}
        
        @Override
        public Lithology getLithology() {return lithology;}

		/** Get the upper or lower boundary
		 * @param upper If true is the upper visual boundary, else the lower
		 * @return The boundary */
		public IGDIntervalZone.Boundary getBnd(boolean upper) {return upper ? upperBnd : lowerBnd;}

		/** Get the upper boundary */
        @Override
		public IGDIntervalZone.Boundary getUBnd() {return upperBnd;}
		/** Get the lower boundary */
        @Override
		public IGDIntervalZone.Boundary getLBnd() {return lowerBnd;}
	}
}
