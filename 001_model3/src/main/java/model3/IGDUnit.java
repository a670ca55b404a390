package model3;

import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.scheme.StratigraphicUnit;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultComboBoxModel;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Stores IGD units as they are in the database.
 *
 */
public class IGDUnit extends IGDUnitBase {

	/**
	 * Age of top of unit
	 */
	private IGDAge u_age = new IGDAge((Double)null); 
	/**
	 * Age of bottom of unit
	 */
	private IGDAge l_age = new IGDAge((Double)null);
	/**
	 * Unit abbreviation
	 */
	private String abr = "";
	/**
	 * Unit colour
	 */
	private Color colour = Color.WHITE;
	/**
	 * Unit comments
	 */
	private String comments = "";
	/**
	 * Max size of comments
	 */
	public static final int COMMENTLEN = 255;
	
	/**
	 * Get a age of top of unit
	 * @return age
	 */
	@Override
	public Double getUage() {
		return u_age.getAge();
	}
	
	/**
	 * Get a age of bottom of unit
	 * @return age
	 */
	@Override
	public Double getLage() {
		return l_age.getAge();
	}
	
	/**
	 * Get the lower unit age class
	 * @return lower age class
	 */
	IGDAge getLigdAge() {
		return l_age;
	}
	
	/**
	 * Get the upper unit age class
	 * @return upper age class
	 */
	IGDAge getUigdAge() {
		return u_age;
	}
	
	/**
	 * Do ages exist for unit
	 * @return true if have ages
	 */
	@Override
	public boolean hasAges() {
		// Both ages must be present; if only one IGDAge is null the second check dereferences it.
		if (u_age == null && l_age == null)
			return false;
		else if (u_age.getAge() == null || l_age.getAge() == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Get the comments associated with the unit
	 * @return comments string
	 */
	public String getComments() {
		return comments;
	}
	
	/**
	 * Get whether age is derived from another unit
	 * @param upper Get upper or lower age
	 * @return true if derived
	 */
	public boolean isAgeDerived(boolean upper) {
		// A reference ID above 0 marks an age derived from another unit; 0 means no reference.
		if (upper)
			return u_age.getRefID() > 0;
		return l_age.getRefID() > 0;
	}
	
	/**
	 * Get ID of unit age is derived from - implies age is derived
	 * @param upper Get upper or lower age
	 * @return dictionary ID
	 */
	public int getAgeRef(boolean upper) {
		return (upper? u_age : l_age).getRefID();
	}
	
	/**
	 * Get the % the age which is derived from another unit
	 * @param upper Get upper or lower age
	 * @return percentage
	 */
	public int getAgePercent(boolean upper) {
		return (upper? u_age : l_age).getPercent();
	}
	
	/**
	 * Get the age confidence for the unit age
	 * @param upper Get upper or lower age
	 * @return Confidence class
	 */
	public Confidence getConfidence(boolean upper) {
		return (upper? u_age : l_age).getConfidence();
	}
	
	
	/**
	 * Calculate the age of the unit
	 * 
	 * Assumes that associated scheme has had all the appropriate units loaded by calling 'loadAll'
	 * It will store the new ages in the database if they have changed
	 * 
	 * @param parentScheme IGDScheme below on list - can be null
	 * @param thisScheme IGDScheme for this unit
	 * @param stmt  Database statement, can be null and will then not update the unit database with new age
	 * @throws SQLException on any error
	 */
	void calcAges(IGDScheme parentScheme, IGDScheme thisScheme, Statement stmt) throws SQLException {

		// The unit must belong to thisScheme; the check only runs when assertions are enabled.
		assert(thisScheme.getID()== this.getSchID());
		
		// Snapshot must be taken before calcAge runs below, since calcAge replaces the values held
		// in u_age and l_age.
		double uAge = u_age.getAge() == null ? 0 : u_age.getAge();
		double lAge = l_age.getAge() == null ? 0 : l_age.getAge();
		
		u_age.calcAge(parentScheme, thisScheme);
		l_age.calcAge(parentScheme, thisScheme);
		
		
		// The previous ages are read into plain doubles before recalculation, with null counted as
		// 0, so a change from null to 0 is not seen as a change; differences under 1e-6 are
		// treated as unchanged to avoid rewriting rows for floating point noise.
		if (stmt != null && (Math.abs(uAge - (u_age.getAge() == null ? 0.0 : u_age.getAge()))> 1e-6 || Math.abs(lAge - (
				l_age.getAge() == null ? 0.0 : l_age.getAge()))>1e-6)) {	//if not the same!
			String sql = "UPDATE " + sbdb.DBTableName("IGD_DICT") + " set u_age=" + getUage() + 
					",l_age=" + getLage() + 
					" WHERE igd_id=" + getUnitID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	
	/**
	 * Calculate the age of the unit (relative to another unit)
	 * 
	 * Assumes that associated scheme has had all the appropriate units loaded by calling 'loadAll' (so reference will have age calculated) 
	 * 
	 * @param thisScheme List of units in the scheme
	 * @throws SQLException on any error
	 */
	void calcAges(List<IGDUnitBase> thisScheme) throws SQLException {

		u_age.calcAge(thisScheme);
		l_age.calcAge(thisScheme);
		
	}
	
	/**
	 * Update unit age of hasChanged has changed
	 * 
	 * @param hasChanged units that has just changed (will calculate ages 
	 * @param stmt  Database statement
	 * @throws SQLException on any error
	 */
	void updateAges(IGDUnit hasChanged, Statement stmt) throws SQLException {
		
		boolean change = false;
		for (IGDAge age : new IGDAge[] {u_age, l_age}) {
			if (age.getRefID() == hasChanged.getUnitID()) {
				age.calcAge(hasChanged);
				change = true;
			}
		}
		
		if (change) {
			String sql = "UPDATE " + sbdb.DBTableName("IGD_DICT") + " set u_age=" + getUage() + 
					",l_age=" + getLage() + 
					" WHERE igd_id=" + getUnitID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	
	/**
	 * Get the unit abbreviation
	 * @return abbreviation
	 */
	@Override
	public String getAbr() {
		return abr;
	}
	
	/**
	 * Allow the age of a newly created IGD unit to be assigned directly
	 * @param uAge age of top of unit
	 */
	public void setUage(double uAge) {
		// Ages may only be assigned this way while disconnected; stored units must change ages
		// through the builder.
		if (sbdb.isConnected())
			throw new IllegalStateException("Cannot assign to IGDUnit in database");
		u_age.setAge(uAge);
	}
	
	/**
	 * Allow the age of a newly created IGD unit to be assigned directly
	 * @param lAge age of bottom of unit
	 */
	public void setLage(double lAge) {
		if (sbdb.isConnected())
			throw new IllegalStateException("Cannot assign to IGDUnit in database");
		l_age.setAge(lAge);
	}
	
	/**
	 * Directly set the comments associated with the unit (useful for importing)
	 * @param c comment string
	 */
	public void setComments(String c) {
		comments = c == null ? "" : c; 
	}
	
	
	/**
	 * Load a IGDUnit for a database
	 * @param sbdb database connection
	 * @param igdID dictionary id
	 * @return IGDUnit
	 * @throws SQLException on database error
	 * @throws SBException if not found or audit fails
	 */
	private static IGDUnit loadIGDUnit(SBdb sbdb, int igdID) throws SQLException, SBException {

		String sql = "SELECT sch_id,hier,name,abr,comments,"
				+ IGDAge.sqlFieldString("u_") + ","
				+ IGDAge.sqlFieldString("l_") + ",colour,"
				+ Audit.sqlFieldString() 
				+ " FROM "
				+ sbdb.DBTableName("IGD_DICT")
				+ " WHERE igd_id=" + igdID;

		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next() == false)
				throw new SBException("No unit found with ID: " + igdID);

			int schID = rs.getInt("sch_id");

			IGDUnit.Builder builder = new IGDUnit.Builder(sbdb);
			builder.hier(rs.getInt("hier"));
			builder.name(rs.getString("name"));
			String abr = rs.getString("abr");
			if (abr == null)
				abr = "";
			builder.abr(abr);
			builder.comments(rs.getString("comments"));
			builder.age(true, IGDAge.parseRS(rs, "u_"));
			builder.age(false, IGDAge.parseRS(rs, "l_"));
			Color colour;
			colour = ColourUtils.getDBColour(rs.getString("colour"));
			// Black from the database is stored as white, since black means no colour; the builder
			// applies the same rule.
			if (colour.equals(Color.BLACK))
				colour = Color.WHITE;   //black is treated as no colour
			builder.colour(colour);
			builder.audit(new Audit(rs));
			IGDUnit unit = new IGDUnit(builder, igdID, schID);
			unit.status = STORED;
			return unit;
		}
	}
	
	private static IGDUnit load(SBdb sbdb, int unitID, IGDUnit unit) throws SQLException, SBException {
		
		// Refreshing in place requires the same ID, otherwise another unit's values would
		// overwrite this one.
		if (unit != null && unit.getUnitID() != unitID)
			throw new IllegalArgumentException("Attempt to refresh unit with incorrect ID");
		IGDUnit temp = IGDUnit.loadIGDUnit(sbdb, unitID);
		if (unit != null) {
			unit.setHier(temp.getHier());
			unit.setName(temp.getName());
			unit.abr = temp.abr;
			unit.comments = temp.comments;
			// Only the age values are copied on refresh; reference, percent and confidence held in
			// this unit's IGDAge are kept.
			unit.u_age.setAge(temp.getUage());
			unit.l_age.setAge(temp.getLage());
			unit.setAudit(temp.getAudit());
			unit.status = STORED;
			unit.colour = temp.colour;
		}else
			unit = temp;
		return unit;
		
	}
	
	/**
	 * Refresh list of units for a scheme from the database, i.e. for working etc.
	 *
	 * All units for scheme that exist in list are just replaced. Any new units and then added to the list. If the unit
	 * has been deleted from the database then it is removed from the units list
	 * @param sbdb the SBdb database connection
	 * @param schID the scheme ID
	 * @param units list of existing units (must not be null)
	 * @param stmt SQL statement used to query the units (must not be null)
	 * @return unit refreshed (but could have been added so not instance in list)
	 * @throws SQLException error
	 * @throws SBException if audit fails
	 */
	static IGDUnit refresh(SBdb sbdb, int schID, List<IGDUnitBase> units, Statement stmt) throws SQLException, SBException {
		
		
		// Units are matched by igd_id and reloaded only when the database timestamp is newer than
		// the held one, or the held one is missing; a null database timestamp never triggers a
		// reload.
		String sql = "SELECT igd_id,updated FROM " + sbdb.DBTableName("IGD_DICT") + " WHERE sch_id=" + schID;
		sql = sbdb.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		
		IGDUnit notifier = null;
		//loop through database units and update storedUnits
		HashSet<Integer> keys = new HashSet<>();
		while (rs.next()) {
			int key = rs.getInt("igd_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			
			//see if list contains unit
			boolean found = false;
			for (IGDUnitBase base : units) {
				IGDUnit o;
				if (base instanceof IGDUnit)
					o = (IGDUnit) base;
				else {
					assert (false);	//this not expected? should store links first
					continue;
				}
				if (o.getUnitID() == key) {
					found = true;
					//update if newer time or not time in structure
					if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
						IGDUnit.load(sbdb, key, o);		
						notifier = o;
					}
					break;
				}
			} //next unit
			// Units not yet in the list are loaded and inserted through IGDUnitBase.insert rather
			// than appended.
			if (!found) {
				notifier = IGDUnit.load(sbdb, key, null);
				IGDUnitBase.insert(notifier, units);
			}
		}
		
		//now delete any units in list that are not in database
		if (keys.size() < units.size()) {
			Iterator<IGDUnitBase> it = units.iterator();
			while (it.hasNext()) {
				IGDUnitBase base = it.next();
				IGDUnit o;
				if (base instanceof IGDUnit)
					o = (IGDUnit) base;
				else {
					assert (false);	//this not expected?
					continue;
				}
				if (keys.contains(o.getUnitID()) == false) {
					it.remove();
					// The returned unit is the last one reloaded or added; a removed unit is only
					// returned when nothing was reloaded or added, and null means nothing changed.
					if (notifier == null)
						notifier = o;
				}
			}
		}
		
		return notifier;
	}
	
	/**
	 * Load all the scheme units from database (i.e. for working etc.)
	 * 
	 * returned list is sorted by ages
	 * @param sbdb the SBdb database connection
	 * @param schID scheme ID
	 * @param igdType type of the scheme
	 * @param list list to add to (can be empty)
	 * @param parent  the scheme will belong to (can be null for loading dex etc)
	 * @throws SQLException error
	 */
	static void loadAll(SBdb sbdb, int schID, int igdType, List<IGDUnitBase> list, IGDScheme parent) throws SQLException {
		
		String sql = "SELECT igd_id,hier,name,abr,comments,"
					+ IGDAge.sqlFieldString("u_") + ","
					+ IGDAge.sqlFieldString("l_") + ",colour,"
					+ Audit.sqlFieldString() 
					+ " FROM "
					+ sbdb.DBTableName("IGD_DICT")
					+ " WHERE sch_id=" + schID
					+ " ORDER BY u_age,hier,l_age";
		
		try (Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				
				IGDUnit.Builder b = new IGDUnit.Builder(sbdb);
				int igdID = rs.getInt("igd_id");
				int hier = rs.getInt("hier");
				// Type 10 schemes are given hier 1 where the stored value is 0.
				if (igdType == IGDInterval.IGD_SEQUENCE && hier == 0)  //fix if old chrono units hier
					hier = 1;
				b.hier(hier);
				b.name(rs.getString("name"));
				b.abr(rs.getString("abr"));
				b.comments(rs.getString("comments"));
				b.age(true, IGDAge.parseRS(rs, "u_"));
				b.age(false, IGDAge.parseRS(rs, "l_"));
				b.colour(ColourUtils.getDBColour(rs.getString("colour")));
				b.audit(new Audit(rs)).status(STORED);
				
				// A row that fails validation is reported and skipped so the rest of the scheme
				// still loads.
				try {
					IGDUnit unit = b.build(igdID, schID);
					IGDUnitBase.insert(unit, list);
				}catch (RuntimeException re) {
					StackError.showStackError("", re);
				}
			}
		}
	}
	
	/**
	 * Update a scheme unit in the database
	 * @param builder values to store
	 * @throws SQLException on error
	 * @throws SBException if audit fails
	 */
	private void update(IGDUnit.Builder builder) throws SQLException, SBException {
		
		Statement stmt = sbdb.getDatabase().createStatement();
		
		//update unit
		String sql = "UPDATE " + sbdb.DBTableName("igd_dict")
				+ " set name=" + SB.DBString(builder.getName()) 
				+ ",abr=" + SB.DBString(builder.abr) 
				+ ",hier=" + builder.getHier() 
				+ ",comments=" + SB.DBString(builder.comments) + "," 
				+ builder.getigdAge(true).getSQLInsert("u_") + "," 
				+ builder.getigdAge(false).getSQLInsert("l_") + "," 
				+ "colour=" + ColourUtils.DBColourString(builder.colour, false, true) + "," 
				+ getAudit().sqlUpdate(sbdb, stmt, false) 
				+ " WHERE igd_id=" + getUnitID();
		
		//update links if name changed or audit changes
		//have to change twice due to name have to change on infill and zone
		String sqlLinkRefreshUpp, sqlLinkRefreshLow; 
		// When the name changes, link rows are renamed only where their infill name still equals
		// the old name, and both upper and lower links are refreshed because a unit can bound
		// intervals from either side; otherwise only the link audits are touched.
		if (getName().equals(builder.getName()) == false) {
			
			sqlLinkRefreshUpp = "UPDATE " + sbdb.DBTableName("igd") 
			+ " set upp_inf=" + SB.DBString(builder.getName()) + ","
			+ getAudit().sqlUpdate(sbdb, stmt, false)  
			+ " WHERE sch_id=" + getSchID()
			+ " AND upp_zone=" + getUnitID()
			+ " AND upp_inf=" + SB.DBString(getName());
			
			sqlLinkRefreshLow = "UPDATE " + sbdb.DBTableName("igd") 
			+ " set low_inf=" + SB.DBString(builder.getName()) + ","
			+ getAudit().sqlUpdate(sbdb, stmt, false) +  
			" WHERE sch_id=" + getSchID()
			+ " AND low_zone=" + getUnitID()
			+ " AND low_inf=" + SB.DBString(getName());
			
		}else {
			sqlLinkRefreshUpp = "UPDATE " + sbdb.DBTableName("igd") 
			+ " set "
			+ getAudit().sqlUpdate(sbdb, stmt, true) 
			+ " WHERE sch_id=" + getSchID()
			+ " AND upp_zone=" + getUnitID();
			
			sqlLinkRefreshLow = "UPDATE " + sbdb.DBTableName("igd") 
			+ " set "
			+ getAudit().sqlUpdate(sbdb, stmt, true) 
			+ " WHERE sch_id=" + getSchID()
			+ " AND low_zone=" + getUnitID();
			
		}
		
		try {
			// Exactly one dictionary row must match the unit ID; any other count aborts before
			// links are touched and before this object takes the new values.
			int i = stmt.executeUpdate(sbdb.modQuery(sql));
			if (i != 1)
				throw new SBException("Could not update unit: " + this);
			
			if (sqlLinkRefreshUpp != null)
				stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshUpp));
			
			if (sqlLinkRefreshLow != null)
				stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshLow));
			
		}finally {
			stmt.close();
		}
		
		// In-memory fields are only replaced after every statement succeeded, so a failed update
		// leaves this object matching the database as it was.
		this.setHier(builder.getHier());
		this.setName(builder.getName());
		this.abr = builder.abr;
		this.comments = builder.comments;
		// The builder ages are copied so later edits to the builder do not alter this unit.
		this.u_age = new IGDAge(builder.getigdAge(true));
		this.l_age = new IGDAge(builder.getigdAge(false));
		this.colour = builder.colour;
		this.status = STORED;
	}
	
	/**
	 * Copy the attribute of the link to overwrite this units attributes
	 * If link is null or status is not in conflict just returns
	 */
	@Override
	public void copyLink() {
		// Only a linked unit in CONFLICT takes the linked values; hier, colour and age references
		// are not copied.
		if (link == null)
			return;
		
		if (status != CONFLICT)
			return;
	
		setName(link.getName());
		abr = getLink().getAbr();
		comments = getLink().getComments();
		u_age.setAge(link.getUage());
		l_age.setAge(link.getLage());
		status = STORED;
	}
	
	/**
	 * Store the unit to the database
	 * @param igdType type of the scheme
	 * @param statement Database statement, can be null
	 * @throws SQLException SQL error
	 */
	@Override
	void storeDB(int igdType, Statement statement) throws SQLException {
		
		Statement stmt = statement == null? sbdb.getDatabase().createStatement() : statement;
		
		
		String sql = "INSERT INTO " + sbdb.DBTableName("IGD_DICT") 
				+ " (igd_id,sch_id,igd_type,hier,name,abr,comments,"
				+ IGDAge.sqlFieldString("u_") + ","
				+ IGDAge.sqlFieldString("l_") + ",colour,"
				+ Audit.sqlFieldString()
				+ ") VALUES"
				+ " (" + getUnitID()
				+ "," + getSchID() 
				+ "," + igdType
				+ "," + getHier() 
				+ "," + SB.DBString(getName()) 
				+ "," + SB.DBString(abr) 
				+ "," + SB.DBString(comments) 
				+ "," + u_age.sqlValueString()
				+ "," + l_age.sqlValueString()
				+ "," + ColourUtils.DBColourString(colour, false, true)
				+ "," + getAudit().sqlInsert(sbdb, stmt) + ")";
		
		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}finally {
			// Only a statement created here is closed; a caller's statement stays open for reuse.
			if (statement == null)
				stmt.close();
		}
		
		status = STORED;
	}

	/**
	 * Delete the unit from the database
	 * @param stmt Database statement, can be null
	 * @throws SQLException SQL error
	 */
	@Override
	void delete(Statement stmt) throws SQLException {
		
		Statement statement;
		if (stmt == null)
			statement = sbdb.getDatabase().createStatement();
		else
			statement = stmt;
		
		int updated;
		try {
			// Links from intervals to this unit are nulled first; any count above zero is reported
			// as a warning after the delete.
			String sql = "UPDATE " + sbdb.DBTableName("IGD") 
					+ " SET upp_zone=NULL WHERE upp_zone=" + getUnitID()
					+ " AND sch_id=" +  getSchID();
			updated = statement.executeUpdate(sbdb.modQuery(sql));
			sql = "UPDATE " + sbdb.DBTableName("IGD") 
					+ " SET low_zone=NULL WHERE low_zone=" + getUnitID()
					+ " AND sch_id=" +  getSchID();
	
			updated += statement.executeUpdate(sbdb.modQuery(sql));
			
			//clear out any ref IDs to this unit as may delete other units 
			sql = "UPDATE " + sbdb.DBTableName("IGD_DICT") 
					+ " set u_unit_ref=NULL" 
					+ " WHERE sch_id=" + getSchID()
					+ " AND u_unit_ref=" + getUnitID();
			statement.executeUpdate(sbdb.modQuery(sql));
			sql = "UPDATE " + sbdb.DBTableName("IGD_DICT") 
					+ " set l_unit_ref=NULL" 
					+ " WHERE sch_id=" + getSchID()
					+ " AND l_unit_ref=" + getUnitID();
			statement.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_DICT") + " WHERE igd_id=" + getUnitID();
			
			statement.executeUpdate(sbdb.modQuery(sql));
			
		}finally {
			// A statement passed in belongs to the caller and is left open; only one created here
			// is closed.
			if (stmt == null)
				statement.close();
		}
		
		if (updated > 0)
			System.out.println("WARNING: IGD table updated during delete unit '" + getName() + "'");

		status = NOTSTORED;
		
	}
	
	@Override
	void writeDEX(FileWriter out, String eol, int igdType) throws IOException {
		out.write("Unit = " + getName() + eol);
		if (getAbr() != null) {
			out.write("  Abbreviation : " + getAbr() + eol);
		}
		out.write("  Type = " + IGDIntervalZone.getDefaultHierName(igdType, this.getHier(), true) + eol);
		out.write("  Youngest : " + Optional.ofNullable(this.getUage()).orElse(0.0) + eol);
		out.write("  Oldest : " + Optional.ofNullable(this.getLage()).orElse(0.0) + eol);
		out.write ("  Dictionary ID : " + this.getUnitID() + eol);
		if (colour != Color.WHITE)
			out.write("  Colour : " + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + eol);
	}
	
	@Override
	void writeXML(BufferedWriter out, int indent, int igdType, List<IGDUnitBase> units) throws IOException {
		
		String ind1 = SB.getXMLIndent(indent);
		
		out.write(ind1 + "<Unit>\n");
		
		String ind = SB.getXMLIndent(indent + 3);
		out.write(ind + "<UnitName>" + SB.getXMLstring(getName()) + "</UnitName>\n");
		if (getAbr() != null) {
			out.write(ind + "<Abbreviation>" + SB.getXMLstring(getAbr()) + "</Abbreviation>\n");
		}
		if (getComments().isEmpty() == false)
			out.write(ind + "<Comments>" + SB.getXMLstring(getComments()) + "</Comments>\n");
		out.write(ind + "<Type>" + IGDIntervalZone.getDefaultHierName(igdType, getHier(), true) + "</Type>\n");
		if (getUage() != null)
			out.write(ind + "<Youngest>" + getUage() + "</Youngest>\n");
		if (u_age.getConfidence() != Confidence.CONFIDENT)
			out.write(ind + "<YoungestUncertainty>" + u_age.getConfidence().getDBint() + "</YoungestUncertainty>\n");
		// A reference is exported only when the referenced unit is among the exported units;
		// otherwise only the unit's own age is written.
		if (u_age.getRefID() > 0) {					
			//check don't point to unit not being exported refer to local age
			for (IGDUnitBase unit : units) {
				if (unit.getUnitID() == u_age.getRefID()) {
					out.write(ind + "<YoungestUnitReference>" + u_age.getRefID() + "</YoungestUnitReference>\n");
					out.write(ind + "<YoungestReferencePercent>" + u_age.getPercent() + "</YoungestReferencePercent>\n");
					break;
				}
			}
		}
		if (getLage() != null)
			out.write(ind + "<Oldest>" + getLage() + "</Oldest>\n");
		if (l_age.getConfidence() != Confidence.CONFIDENT)
			out.write(ind + "<OldestUncertainty>" + l_age.getConfidence().getDBint() + "</OldestUncertainty>\n");
		if (l_age.getRefID() > 0) {					
			//check don't point to unit not being exported refer to local age
			for (IGDUnitBase unit : units) {
				if (unit.getUnitID() == l_age.getRefID()) {
					out.write(ind + "<OldestUnitReference>" + l_age.getRefID() + "</OldestUnitReference>\n");
					out.write(ind + "<OldestReferencePercent>" + l_age.getPercent() + "</OldestReferencePercent>\n");
					break;
				}
			}
		}
		out.write(ind + "<DictionaryID>" + this.getUnitID() + "</DictionaryID>\n");
		if (colour != Color.WHITE)
			SB.writeXMLColour(colour, out, ind);
		// The audit indent is twice the given indent, not the inner indent used for the other
		// children.
		getAudit().writeXML(out, indent + indent);
		
		out.write(ind1 + "</Unit>\n");
	}
	
	/**
	 * Constructor for XML loading
	 * @param ws database workspace
	 * @param schID Scheme ID
	 * @param igdType type of the scheme
	 * @param xml XML element
	 * @throws ParseException problem parsing
	 * @throws SQLException if cannot create new unit ID
	 * @throws SBException if audit fails
	 */
	IGDUnit(SBdb ws, int schID, int igdType, Element xml) throws ParseException, SQLException, SBException {
		// The dictionary ID from the XML is used as the unit ID; a missing DictionaryID makes
		// Integer.parseInt throw.
		super(ws, schID, Integer.parseInt(xml.getChildTextNormalize("DictionaryID")));
		
		String strg;
		if((strg = xml.getChildTextNormalize("UnitName")) != null)
			setName(strg);	//shoud check unit names do not contain comment
		if((strg = xml.getChildTextNormalize("Abbreviation")) != null)
			this.abr = strg;
		if((strg = xml.getChildTextNormalize("Comments")) != null)
			this.comments = strg;
		if((strg = xml.getChildTextNormalize("Type")) != null)
			setHier(IGDIntervalZone.getHierNumber(igdType, strg, true));
		if((strg = xml.getChildTextNormalize("Youngest")) != null)
			u_age.setAge(Double.parseDouble(strg));
		if((strg = xml.getChildTextNormalize("YoungestUncertainty")) != null)
			u_age.setConfidence(Confidence.getConfidence(Integer.parseInt(strg)));
		if((strg = xml.getChildTextNormalize("YoungestUnitReference")) != null) {
			u_age.setRef(Integer.parseInt(strg));
			// A reference percent is read only when a unit reference is present.
			if((strg = xml.getChildTextNormalize("YoungestReferencePercent")) != null)
				u_age.setPercent(Integer.parseInt(strg));
		}
		if((strg = xml.getChildTextNormalize("Oldest")) != null)
			l_age.setAge(Double.parseDouble(strg));
		if((strg = xml.getChildTextNormalize("OldestUncertainty")) != null)
			l_age.setConfidence(Confidence.getConfidence(Integer.parseInt(strg)));
		if((strg = xml.getChildTextNormalize("OldestUnitReference")) != null) {
			l_age.setRef(Integer.parseInt(strg));
			if((strg = xml.getChildTextNormalize("OldestReferencePercent")) != null)
				l_age.setPercent(Integer.parseInt(strg));
		}
		Element el = xml.getChild("Audit");
		if (el != null)
			setAudit(new Audit(ws, el));
		else
			System.out.println("Warning: no audit info for IGDUnit: " + this);
			
		el = xml.getChild("Colour");
		if (el != null)
			colour = SB.parseColour(el);
		
		status = NOTSTORED;
		
	}
	
	
	
	
	/**
	 * Get the colour of the unit
	 * @return colour
	 */
	@Override
	public Color getColour() {
		return colour;
	}
	
	/**
	 * Set the colour of the unit
	 * @param colour the new colour
	 * @throws SQLException on error
	 */
	public void setColour(Color colour) throws SQLException {

		// An unchanged colour returns before any database write; a null colour throws here.
		if (colour.equals(this.colour))
			return;
		
		//special case becuase has to set the colour in teh database at this point
		if (sbdb.isConnected()) {
			String sql = "UPDATE " + sbdb.DBTableName("IGD_DICT") 
			+ " SET colour=" + ColourUtils.DBColourString(colour, false, true) 
			+ " WHERE igd_id=" + this.getUnitID();
			
			try (Statement stmt = sbdb.getDatabase().createStatement();) {
				stmt.executeUpdate(sql);
			}
		}
		this.colour = colour;

		
	}
	
	@Override
	public IGDUnit getLink() {
		return (IGDUnit)link;
	}
	
	@Override
	void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
		
		//check abbreviation
		if (abr != null && abr.isEmpty() == false && getLink().getAbr() != null && getLink().getAbr().isEmpty() == false && abr.equals(getLink().getAbr()) == false)
			status = MergeStatus.merge(status, CONFLICT);
		else if (abr != null && abr.isEmpty() && getLink().getAbr() != null && getLink().getAbr().isEmpty() == false)
			status = MergeStatus.merge(status, PARTSTORED);
		
		//age(s)
		IGDAge[] thisAge = {u_age, l_age};
		IGDAge[] compAge = {getLink().u_age, getLink().l_age};
		for (int i=0; i<2; i++) {
			if (thisAge[i].getRefID() > 0) {
				// A reference held here but absent on the link marks part stored and skips the
				// reference and confidence checks for that boundary.
				if (compAge[i].getRefID() == 0) {	//this is referenced but not other
					status = MergeStatus.merge(status, PARTSTORED);
					continue;
				}
				if (schemeUnits != null) {
					IGDUnitBase thisRef = null;
					//get reference scheme units - based on id not linked id cause thisAge is a calculated age
					for (IGDUnitBase base : schemeUnits) {
						if (base.getUnitID() == thisAge[i].getRefID()) {
							thisRef = base;
							break;
						}
					}
					// A local reference with no matching unit in the scheme is treated as a broken
					// state and throws.
					if (thisRef == null)
						throw new IllegalStateException("No reference unit found in scheme for: " + this);
					if (thisRef.getLink().getUnitID() != compAge[i].getRefID()) 	{	//this is referenced to different id
						status = MergeStatus.merge(status, CONFLICT);
					}else {
						//check percentages
						if (compAge[i].getPercent() != thisAge[i].getPercent()) 	{
							status = MergeStatus.merge(status, CONFLICT);
						}
					}
				}
			}
			if (thisAge[i].getConfidence() != compAge[i].getConfidence()) 	{	//confidence differs
				status = MergeStatus.merge(status, CONFLICT);
			}
		}
	}
	
	/**
	 * Set a link to this item.
	 *
	 * @param linkTo item linked to
	 * @param updateStatus if true and link is not null set status to stored
	 */
	public void setLink(IGDUnit linkTo, boolean updateStatus) {
		link = linkTo;
		if (updateStatus && link != null)
			status = SbugsStatus.STORED;
	}
	
	
	/**
	 * Get valid names for lithostratigraphic units
	 * @param db work space
	 * @param combUnits Combo box to fill out
	 * @throws SQLException
	 */
	public static void getAllLstrat(SBdb db, DefaultComboBoxModel combUnits) throws SQLException {
		
		try (Statement stmt = db.getDatabase().createStatement();) {
			String sql = "SELECT DISTINCT name FROM " + db.DBTableName("IGD_DICT_LSTRAT")
			+ " ORDER BY name";
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			
			while (rs.next()) {
				combUnits.addElement(rs.getString("name"));
			}
		}
	}

	
/**
 * Builder pattern for creating IGDUnits to user interface etc
 *
 */
	public static class Builder extends IGDUnitBase.Builder {

		/**
		 * Unit abbreviation
		 */
		private String abr = "";
		/**
		 * Unit comments
		 */
		private String comments = "";
		
		/**
		 * Unit colour
		 */
		private Color colour = Color.WHITE;
		/**
		 * Age of top of unit
		 */
		private IGDAge u_age = new IGDAge((Double) null);
		/**
		 * Age of bottom of unit
		 */
		private IGDAge l_age = new IGDAge((Double) null);
		
		private IGDUnit original;
		
		/**
		 * Top age unit reference - here so IGDUnit (and subclasses) do not depend on Scheme cause this would create circular reference structure. 
		 * So when loaded the optional reference is stored here and then calculated when it has been loaded
		 */
		public IGDUnitClass u_age_ref;
		/**
		 * Lower age unit reference
		 */
		public IGDUnitClass l_age_ref;  //must be IGDUnitClass and not IGDUnitBase
		
		/**
		 * Constructor
		 * @param sbdb pointer to database
		 */
		public Builder(SBdb sbdb) {
			super(sbdb);
		}
		/**
		 * Constructor for editing an existing unit
		 * @param sbdb SBdb database connection
		 * @param unit original IGDUnit
		 */
		@SuppressWarnings("javadoc")
		public Builder(SBdb sbdb, IGDUnit unit) {
			// The original is dropped when the unit came from another database, so store inserts a
			// new row there instead of updating a row with a foreign ID.
			super(sbdb);
			
			//keep original only if from the same database
			this.original = (unit.sbdb == sbdb) ? unit : null;
		}
		
		/**
		 * Set the age of either upper or lower boundary to the unit
		 * @param upper if true upper age else lower
		 * @param age new age
		 * @return builder
		 */
		public IGDUnit.Builder age(boolean upper, IGDAge age) {
			if (age != null) {
				if (upper)
					u_age = age;
				else
					l_age = age;
			}
			return this;
		}
		
		/**
		 * Set the age of either upper or lower boundary to the unit
		 * @param upper if true upper age else lower
		 * @param age new age
		 * @return builder
		 */
		public IGDUnit.Builder age(boolean upper, Double age) {
			if (upper)
				u_age.setAge(age);
			else
				l_age.setAge(age);
			return this;
		}
		
		/**
		 * Set the age of upper and lower boundary to the unit
		 * @param uAge upper age 
		 * @param lAge lower age 
		 * @return builder
		 */
		public IGDUnit.Builder age(Double uAge, Double lAge) {
			u_age.setAge(uAge);
			l_age.setAge(lAge);
			return this;
		}
		
		/**
		 * Set the ref id for the age for this boundary
		 * @param upper set upper boundary
		 * @param unitID referenced unit to 
		 * @return builder
		 */
		public IGDUnit.Builder ageRef(boolean upper, int unitID) {
			(upper? u_age : l_age).setRef(unitID);
			// Clearing a reference to 0 also drops any pending reference object so validateFields
			// does not restore it.
			if (unitID == 0) {
				if (upper)
					u_age_ref = null;
				else
					l_age_ref = null;
			}
			return this;
		}
		
		/**
		 * Set the age confidence for this boundary
		 * @param upper set upper boundary
		 * @param conf new age confidence
		 * @return builder
		 */
		public IGDUnit.Builder confidence(boolean upper, Confidence conf) {
			(upper? u_age : l_age).setConfidence(conf);
			return this;
		}
		
		/**
		 * Set the age value for this boundary
		 * @param upper set upper boundary
		 * @param val 0-100 for age
		 * @return builder
		 */
		public IGDUnit.Builder ageVal(boolean upper, int val) {
			(upper? u_age : l_age).setPercent(val);
			return this;
		}
		
		/**
		 * Set the colour of the unit
		 * @param colour
		 * @return builder
		 */
		public IGDUnit.Builder colour(Color colour) {
			// Null and black are ignored, leaving the current colour, since black stands for no
			// colour.
			if(colour != null && colour.equals(Color.BLACK) == false)
				this.colour = colour;
			return this;
		}
		
		
		/**
		 * Set the abbreviation for the Type
		 * @param abr 80 chars max
		 * @return builder
		 */
		public IGDUnit.Builder abr(String abr) {
			if (abr != null) {
				// Abbreviations are cut to 80 characters before trimming and collapsing
				// whitespace, so the stored text can be shorter than 80.
				if (abr.length() > 80)
					abr = abr.substring(0, 80);
				this.abr = abr.trim().replaceAll("\\s+", " ");
			}
			else
				this.abr = "";
			return this;
		}
		
		/**
		 * Set the comments for the Type
		 * @param c 255 characters chars max
		 * @return builder
		 */
		public IGDUnit.Builder comments(String c) {
			// Comments longer than COMMENTLEN are cut to 255 characters; null becomes an empty
			// string.
			comments = c == null ? "" : 
					c.length() > IGDUnit.COMMENTLEN ? c.substring(0, IGDUnit.COMMENTLEN) : c;
			return this;
		}
		
		/**
		 * Build the unit. If state are bad then will throw IllegalState exception
		 * @param ID id to set
		 * @param schID scheme id
		 * @return New unit
		 */
		@Override
		IGDUnit build(int ID, int schID) {
			return (IGDUnit)super.build(ID, schID);
		}
		
		@Override
		IGDUnit buildThis(int ID, int schID) {
			
			return new IGDUnit(this, ID, schID);

		}

		//Note subclasses should validate their own fields before calling this
		@Override
		void validateFields() {
			
			// Age references held as IGDUnitClass objects are resolved to unit IDs here, keeping
			// the existing percent, age and confidence, so the resolved ID replaces any ID set
			// earlier by ageRef.
			if (u_age_ref != null)
				u_age = new IGDAge(((IGDUnitBase) u_age_ref).getUnitID(), u_age.getPercent(), u_age.getAge(), u_age.getConfidence());
			if (l_age_ref != null)
				l_age = new IGDAge(((IGDUnitBase) l_age_ref).getUnitID(), l_age.getPercent(), l_age.getAge(), l_age.getConfidence());

			
			// Subclass fields are resolved before the base validation runs, as required of
			// subclasses of IGDUnitBase.Builder.
			super.validateFields();
			
			// Ages are only range checked when both are present; a negative age is taken to mean
			// it has not yet been calculated, and the upper (younger) age must not exceed the
			// lower (older) one, e.g. 10 over 5 is rejected.
			if (u_age.getAge() != null && l_age.getAge() != null) {
				if (u_age.getAge() < 0 || l_age.getAge() < 0)
					throw new IllegalStateException("Attempt to build IGD Unit '" + getName() + "' with uncalculated age");
				else if (u_age.getAge() > l_age.getAge())
					throw new IllegalStateException("Attempt to build IGD Unit '" + getName() + "' with upper age greater than lower age");
			}

		}
		
		/**
		 * Build and store and create any controls required to the database.
		 * @param igdType type of the scheme
		 * @param schID scheme id
		 * @return stored unit
		 * @throws SQLException on error
		 * @throws SBException if audit fails
		 */
		@Override
		IGDUnit store(int igdType, int schID) throws SQLException, SBException {

			// Storing needs a live database; a disconnected workspace must build units instead.
			if (sbdb.isConnected() == false)
				throw new IllegalStateException("Attempt to store IGDUnit in workspace");
			
			//store or update in database
			IGDUnit unit;
			// An existing unit is only written back when at least one stored field differs from
			// the original, so an unchanged edit leaves the database row and its audit untouched.
			if (original != null) {
				//update original or build
				validateFields();
				
				//compare with original
				if (getName().equals(original.getName()) == false 
						|| abr.equals(original.abr) == false
						|| getigdAge(true).nullEquals(original.getUigdAge()) == false 
						|| getigdAge(false).nullEquals(original.getLigdAge()) == false 
					|| colour.equals(original.colour) == false
					|| getHier() != original.getHier()
					|| comments.equals(original.comments) == false
					
					|| getConfidence(true).equals(original.getConfidence(true)) == false
					|| getConfidence(false).equals(original.getConfidence(false)) == false
					) {
					
					original.update(this);
				}
				
				unit = original;
			}else {
				status = SbugsStatus.NOTSTORED;
				int ID = sbdb.nextControl("IGD_DICT", "IGD_ID");
				unit = build(ID, schID);
				unit.storeDB(igdType, null);
			}
			
			return unit;
		}
		
		public IGDUnit getOrigianlUnit() {
			return original;
		}

		@Override
		public int getOriginalID() {
			if (original != null)
				return original.getUnitID();
			return -1;
		}

		boolean equalsOriginalAge() {
			
			// With no original every age counts as unchanged.
			if (original == null)
				return true;
			
			return getigdAge(true).equals(original.getUigdAge()) 
					&& getigdAge(false).equals(original.getLigdAge());
		}
		
		void clearOriginal() {
			original = null;
		}

		@Override
		public Color getColour() {
			return colour;
		}
		
		public String getAbr() {
			return abr;
		}
		
		public String getComments() {
			return comments;
		}

		public IGDAge getigdAge(boolean upper) {
			return upper ? u_age : l_age;
		}
		
		@Override
		public Double getUage() {
			return u_age.getAge();
		}
		
		@Override
		public Double getLage() {
			return l_age.getAge();
		}
		
		@Override
		public boolean hasAges() {
			return u_age.getAge() != null && l_age.getAge() != null;
		}
		
		public Confidence getConfidence(boolean upper) {
			return (upper ? u_age : l_age).getConfidence();
		}
	}
	
	
	/**
	 * Builder ages are copied so the unit does not share IGDAge objects with the builder.
	 */
	private IGDUnit(Builder builder, int ID, int schID) {
		super(builder, schID, ID);
		
		l_age =  new IGDAge(builder.l_age);
		u_age =  new IGDAge(builder.u_age);
		abr = builder.abr;
		comments = builder.comments;
		colour = builder.colour;
	}
	public StratigraphicUnit getDomainUnit() {
		StratigraphicUnit u = new StratigraphicUnit(this.getSchID(), this.getUnitID());
        u.setHier(this.getHier());
        u.setuAge(getUage());
        u.setlAge(getLage());
        u.setName(this.getName());
        return u;
      
	}


}
