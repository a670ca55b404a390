/*
 * Models one dictionary unit of a scheme: its youngest (upper) and oldest (lower) ages,
 * abbreviation, comments and colour, held in memory and mirrored to rows of the IGD_DICT table.
 * New or edited units pass through the nested Builder, which normalises and validates fields and
 * then inserts a new row or updates the original unit's row; units also come from single-row or
 * per-scheme database loads, or from an XML element. refresh compares update timestamps to reload,
 * add or drop units in a caller's list. Renaming or deleting a unit also rewrites IGD rows linked
 * through upp_zone and low_zone, and deleting clears age references held by sibling units. Units
 * export to DEX text and XML, and they compare themselves against a linked unit to raise CONFLICT
 * or PARTSTORED status.
 */
package model2_1;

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

import javax.swing.DefaultComboBoxModel;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class IGDUnit extends IGDUnitBase {

	/**
	 * The upper age is the youngest bound and the lower age the oldest; Builder.validateFields
	 * requires upper ≤ lower, e.g. 10.5 and 12.0. Each IGDAge may instead be derived from another
	 * unit through a reference ID and a percent.
	 */
	private IGDAge u_age = new IGDAge(0.0);
	private IGDAge l_age = new IGDAge(0.0);
	private String abr="";
	private Color colour = Color.WHITE;
	/**
	 * Kept non-null: setComments and the builder map null to an empty string, and the builder also
	 * cuts it to COMMENTLEN.
	 */
	private String comments = "";
	
	/**
	 * Maximum comment length enforced by Builder.comments; longer text keeps only its first 255
	 * characters.
	 */
	public static final int COMMENTLEN = 255;
	
	@Override
	public double getUage() {
		return u_age.getAge();
	}
	
	@Override
	public double getLage() {
		return l_age.getAge();
	}
	
	IGDAge getLigdAge() {
		return l_age;
	}
	
	IGDAge getUigdAge() {
		return u_age;
	}
	
	/**
	 * Ages below 1e-05 count as unset, so a unit holding the default 0.0 for both reports no ages,
	 * while one nonzero age is enough to return true.
	 */
	public boolean hasAges() {
		if(u_age == null && l_age == null) return false;
		if(u_age.getAge() < 1e-05 && l_age.getAge() < 1e-05) return false;
		return true;
	}
	
	public String getComments() {
		return comments;
	}
	
	/**
	 * A reference ID above zero marks the age as taken from another unit rather than entered
	 * directly; zero means no reference.
	 */
	public boolean isAgeDerived(boolean upper) {
		if(upper) return u_age.getRefID() > 0;
		return l_age.getRefID() > 0;
	}
	
	public int getAgeRef(boolean upper) {
		return (upper ? u_age : l_age).getRefID();
	}
	
	public int getAgePercent(boolean upper) {
		return (upper ? u_age : l_age).getPercent();
	}
	
	public AgeConfidence getConfidence(boolean upper) {
		return (upper ? u_age : l_age).getConfidence();
	}
	
	
	/**
	 * Recalculate the ages of this unit after a scheme change
	 */
	void calcAges(IGDScheme parentScheme, IGDScheme thisScheme, Statement stmt) throws SQLException {
		// The old ages are captured first so the row is written only when either age moved by more
		// than 1e-6 after recalculation; a null statement recalculates in memory only. The assert
		// requires thisScheme to be the scheme this unit belongs to.
		assert(thisScheme.getID() == getSchID());
		
		double uAge = u_age.getAge();
		double lAge = l_age.getAge();
		
		u_age.calcAge(parentScheme, thisScheme);
		l_age.calcAge(parentScheme, thisScheme);
		
		if(stmt != null && 
				(Math.abs(uAge - u_age.getAge()) > 1.0E-6 || Math.abs(lAge - l_age.getAge()) > 1.0E-6) ) {  // ie calculated ages have changed
			
			String sql = "UPDATE " +sbdb.DBTableName("IGD_DICT")+ " set u_age=" +getUage()+ 
					",l_age="+getLage()+ " WHERE igd_id=" +getUnitID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	
	
	/**
	 * Recalculates both ages against the given list of units alone and never writes to the
	 * database.
	 */
	void calcAges(List<IGDUnitBase> thisScheme) throws SQLException {
		
		u_age.calcAge(thisScheme);
		l_age.calcAge(thisScheme);
	}
	
	/**
	 * Only an age whose reference ID equals the changed unit's ID is recomputed from it; if
	 * neither age references it, no SQL runs. Both ages are written in one UPDATE even when only
	 * one was recomputed.
	 */
	void updateAges(IGDUnit hasChanged, Statement stmt) throws SQLException {
		
		boolean change = false;
		for(IGDAge age : new IGDAge[]{u_age,l_age}) {
			if(age.getRefID() == hasChanged.getUnitID()) {
				age.calcAge(hasChanged);
				change = true;
			}
		}
		
		if(change) {
			String sql = "UPDATE " +sbdb.DBTableName("IGD_DICT")+ " set u_age=" +getUage()+ 
					",l_age="+getLage()+ " WHERE igd_id=" +getUnitID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	

	@Override
	public String getAbr() {
		return abr;
	}
	
	/**
	 * Throws IllegalStateException when the workspace is connected, so a stored unit's ages change
	 * through a Builder and store instead.
	 */
	public void setUage(double uAge) {
		if(sbdb.isConnected())
			throw new IllegalStateException("Cannot assign to IGDUnit in database");
		u_age.setAge(uAge);
	}
	
	public void setLage(double lAge) {
		if(sbdb.isConnected())
			throw new IllegalStateException("Cannot assign to IGDUnit in database");
		l_age.setAge(lAge);
	}
	
	/**
	 * Unlike Builder.comments, no length limit is applied here.
	 */
	public void setComments(String c) {
		comments = c == null ? "" : c;
	}
	
	
	/**
	 * Reads one IGD_DICT row by ID and throws SBException when none matches. A null abbreviation
	 * becomes empty and a stored black colour is read as white, matching Builder.colour, which
	 * ignores black. The returned unit is marked STORED.
	 */
	private static IGDUnit loadIGDUnit(SBdb sbdb, int igdID) throws SQLException, SBException {
		
		String sql = "SELECT sch_id,hier,name,abr,comments," +IGDAge.sqlFieldString("u_")+ "," +IGDAge.sqlFieldString("l_")+ ",red,green,blue," +
				Audit.sqlFieldString()+ " FROM " +sbdb.DBTableName("IGD_DICT")+ " WHERE igd_id=" + igdID;
		
		try(Statement stmt = sbdb.getDatabase().createStatement();) {

			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next() == false) 
				throw new SBException("No unit found with ID: " +igdID);

			int schID = rs.getInt("sch_id");
			Builder builder = new Builder(sbdb);
			builder.hier(rs.getInt("hier"));
			builder.name(rs.getString("name"));

			String abr = rs.getString("abr");
			if(abr == null) abr = "";
			builder.abr(abr);
			builder.comments(rs.getString("comments"));
			
			builder.age(true, IGDAge.parseRS(rs, "u_"));
			builder.age(false, IGDAge.parseRS(rs, "l_"));
			
			Color colour = new Color(rs.getInt("red"),rs.getInt("green"),rs.getInt("blue"));
			if(colour.equals(Color.BLACK)) colour = Color.WHITE;
			builder.colour(colour);
			builder.audit(new Audit(rs));

			IGDUnit unit = new IGDUnit(builder,igdID,schID);
			unit.status = STORED;
			return unit;
		}
	}
	
	
	//  refresh a unit in memory
	private static IGDUnit load(SBdb sbdb, int unitID, IGDUnit unit) throws SQLException, SBException {

		// With a null unit the freshly loaded one is returned; otherwise the existing object is
		// overwritten in place, so references held elsewhere see the new values, and that same
		// object is returned. The ID check stops one unit's row being copied into a different
		// unit.
		if(unit != null && unit.getUnitID() != unitID)
			throw new IllegalArgumentException("Attempt to refresh unit with incorrect ID");
		
		IGDUnit temp = loadIGDUnit(sbdb, unitID);
		if(unit != null) {
			// copy memory from temp unit
			unit.setHier(temp.getHier());
			unit.setName(temp.getName());
			unit.abr = temp.abr;
			unit.comments = temp.comments;
			unit.u_age.setAge(temp.getUage());
			unit.l_age.setAge(temp.getLage());
			unit.setAudit(temp.getAudit());
			unit.status = STORED;
			unit.colour = temp.colour;
		} else unit = temp;

		return unit;
	}

	
	/**  Reloads the stored units of a scheme into the given list. Returns an added, updated or removed unit, or null */
	static IGDUnit refresh(SBdb sbdb, final int schID, List<IGDUnitBase> units, Statement stmt) throws SQLException, SBException {
		
		// Fetches only the ID and update timestamp of each stored row; full rows are read through
		// load just for units that are new or newer.
		String sql = "SELECT igd_id,updated FROM " +sbdb.DBTableName("IGD_DICT")+ " WHERE sch_id=" + schID;
		sql = sbdb.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);

		// When several units change, the last one met in the loop is kept; a removed unit is
		// returned only if nothing was added or updated.
		IGDUnit notifier = null;  // return any newly added or updated unit

		HashSet<Integer> keys = new HashSet<>();  // all unit keys from the Scheme

		while(rs.next()) {
			// read through current stored units	
			int key = rs.getInt("igd_id");
			keys.add(key);
			Date updated;
			updated = rs.getTimestamp("updated");

			boolean found=false;
			for(IGDUnitBase base : units) {
				// The list is expected to hold only IGDUnit; any other entry trips the assert when
				// assertions are on and is otherwise skipped.
				if(base instanceof IGDUnit == false) {
					assert(false);
					continue;
				}
				IGDUnit o = (IGDUnit) base;
				if(o.getUnitID() != key) continue;
				found = true;

				// compare time stamp				
				if(updated != null && (o.getUpdated() == null || updated.after(o.getUpdated())) ) {
					load(sbdb, key, o);  // reload original has updated
					notifier = o;
				}
				break;
			}

			if(found == false) {
				// add reloaded unit to list
				notifier = load(sbdb, key, null);
				insert(notifier,units);
			}			
		}

		// remove any unit that is not in the current list of keys 
		if(keys.size() < units.size()) {

			// This pass runs only when the list holds more entries than the scheme has rows, e.g.
			// 5 in memory against 4 stored; Iterator.remove lets the list shrink during the loop.
			for(Iterator<IGDUnitBase> it=units.iterator(); it.hasNext(); ) {
				IGDUnitBase base = it.next();
				if(base instanceof IGDUnit == false) {
					assert(false);
					continue;
				}
				IGDUnit o = (IGDUnit)base;
				if(keys.contains(o.getUnitID()) == false) {
					it.remove();
					if(notifier == null) notifier = o;
				}
			}
		}

		return notifier;
	}
	
	
	/**
	 * Appends every row of the scheme to list, ordered by upper age, then hierarchy, then lower
	 * age. Values pass through the builder, so a null abbreviation becomes empty and a black
	 * colour stays white, as in loadIGDUnit.
	 */
	static void loadAll(SBdb sbdb, int schID, int igdType, List<IGDUnitBase> list, IGDScheme parent) throws SQLException {
		
		String sql = "SELECT igd_id,hier,name,abr,comments," +IGDAge.sqlFieldString("u_")+ "," +IGDAge.sqlFieldString("l_")+ ",red,green,blue," +
				Audit.sqlFieldString()+ " FROM " +sbdb.DBTableName("IGD_DICT")+ " WHERE sch_id=" + schID + " ORDER BY u_age,hier,l_age";
		
		try(Statement stmt = sbdb.getDatabase().createStatement();) {
			
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while(rs.next()) {
				Builder b = new Builder(sbdb);
				int igdID = rs.getInt("igd_id");
				int hier = rs.getInt("hier");
				// type 10 schemes have no hierarchy level 0
				if(igdType == 10 && hier == 0) hier = 1;
				b.hier(hier);
				b.name(rs.getString("name"));
				b.abr(rs.getString("abr"));
				b.comments(rs.getString("comments"));
				
				b.age(true, IGDAge.parseRS(rs, "u_"));
				b.age(false, IGDAge.parseRS(rs, "l_"));
				
				b.colour(new Color(rs.getInt("red"),rs.getInt("green"),rs.getInt("blue")));
				b.audit(new Audit(rs)).status(STORED);
				// Any RuntimeException raised while building a row is shown through StackError and
				// that row is skipped, so one bad row does not stop the rest of the scheme
				// loading.
				try {
					IGDUnit unit = b.build(igdID,schID);
					insert(unit,list);
				} catch(RuntimeException re) {
					StackError.showStackError("", re);
				}
			}
		}
	}
	
	/**
	 * Updates this unit in the database and in memory from the builder
	 * @param builder
	 * @throws SQLException
	 * @throws SBException 
	 */
	private void update(Builder builder) throws SQLException, SBException {
		
		// All SQL is built before any field changes because the IGD link updates must match rows
		// by the current, old name. The in-memory fields are assigned only after all three
		// statements succeed, so a failure leaves this object unchanged.
		Statement stmt = sbdb.getDatabase().createStatement();
		
		// update the igd_dict
		String sql = "UPDATE "  +sbdb.DBTableName("igd_dict")+ " set name=" + SB.DBString(builder.getName()) +
				",abr="+SB.DBString(builder.abr)+",hier="+builder.getHier()+",comments="+SB.DBString(builder.comments)+"," +
				builder.getigdAge(true).getSQLInsert("u_")+ "," +
				builder.getigdAge(false).getSQLInsert("l_")+ ",red="+builder.colour.getRed() +
				",green=" +builder.colour.getGreen()+ ",blue=" +builder.colour.getBlue()+ "," +
				getAudit().sqlUpdate(sbdb, stmt, false)+ " WHERE igd_id=" + getUnitID();
		
		// update any links in 'igd' table
		String sqlLinkRefreshUpp = null;
		String sqlLinkRefreshLow = null;
		// On a rename, IGD rows linked through upp_zone or low_zone take the new name only where
		// they still carry the old one; either way the linked rows get their audit columns
		// updated.
		if(getName().equals(builder.getName()) == false) {
			// update any names in 'igd' table that match this ID and have the same old name
			sqlLinkRefreshUpp = "UPDATE " +sbdb.DBTableName("igd")+ " set upp_inf=" + SB.DBString(builder.getName()) +
					"," + getAudit().sqlUpdate(sbdb, stmt, false) + " WHERE sch_id=" + getSchID() + " AND upp_zone=" + getUnitID() +
					" AND upp_inf=" + SB.DBString(getName());
			sqlLinkRefreshLow = "UPDATE " +sbdb.DBTableName("igd")+ " set low_inf=" + SB.DBString(builder.getName()) +
					"," + getAudit().sqlUpdate(sbdb, stmt, false) + " WHERE sch_id=" + getSchID() + " AND low_zone=" + getUnitID() +
					" AND low_inf=" + SB.DBString(getName());
		} else {
			sqlLinkRefreshUpp = "UPDATE " +sbdb.DBTableName("igd")+ " set " + getAudit().sqlUpdate(sbdb, stmt, false) +
					" WHERE sch_id=" + getSchID() + " AND upp_zone=" + getUnitID();
			sqlLinkRefreshLow = "UPDATE " +sbdb.DBTableName("igd")+ " set " + getAudit().sqlUpdate(sbdb, stmt, false) +
					" WHERE sch_id=" + getSchID() + " AND low_zone=" + getUnitID();
		}
		
		try {
			int i = stmt.executeUpdate(sbdb.modQuery(sql));
			// Exactly one row must change; zero means the unit is no longer stored, and
			// SBException is raised before the link rows are touched.
			if(i != 1) throw new SBException("Could not update unit: " +this);
			if(sqlLinkRefreshUpp != null) stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshUpp));
			if(sqlLinkRefreshLow != null) stmt.executeUpdate(sbdb.modQuery(sqlLinkRefreshLow));
		} finally {
			stmt.close();
		}
		
		// update unit
		setHier(builder.getHier());
		setName(builder.getName());
		abr = builder.abr;
		comments = builder.comments;
		u_age = new IGDAge(builder.getigdAge(true));
		l_age = new IGDAge(builder.getigdAge(false));
		colour = builder.colour;
		status = STORED;
	}
	
	
	@Override
	public void copyLink() {
		// Acts only when a link is set and the status is CONFLICT: it takes the name,
		// abbreviation, comments and both age values from the linked unit and marks this one
		// STORED; hierarchy and colour are left as they are.
		if(link == null) return;
		if(status != CONFLICT) return;
		
		setName(link.getName());
		abr = getLink().getAbr();
		comments = getLink().getComments();  // COPY Comments
		u_age.setAge(link.getUage());
		l_age.setAge(link.getLage());
		status = STORED;
	}

	
	
	@Override
	void storeDB(int igdType, Statement statement) throws SQLException {
		
		// A caller's statement is used and left open; otherwise one is created here and closed in
		// the finally block. Status becomes STORED only after the insert returns without an
		// exception.
		Statement stmt = statement == null ? sbdb.getDatabase().createStatement() : statement;
		String sql = "INSERT INTO " +sbdb.DBTableName("IGD_DICT")+ " (igd_id,sch_id,igd_type,hier,name," +
				"abr,comments,"+IGDAge.sqlFieldString("u_")+ ","+IGDAge.sqlFieldString("l_")+ ",red,green,blue," + 
				Audit.sqlFieldString()+ ") VALUES (" +getUnitID()+ "," +getSchID()+ "," +igdType+ "," +getHier()+ 
				"," + SB.DBString(getName())+ "," + SB.DBString(abr) + "," + SB.DBString(comments)+ "," +u_age.sqlValueString()+ "," + 
				l_age.sqlValueString()+ "," + colour.getRed() + "," +colour.getGreen() + "," +colour.getBlue() + "," +
				getAudit().sqlInsert(sbdb, stmt) + ")";			

		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally {
			if(statement == null) stmt.close();
		}
		status = STORED;
	}

	
	@Override
	void delete(Statement st) throws SQLException {
		
		// Same statement ownership as storeDB. IGD links to this unit are cleared first, then
		// upper and lower unit references held by other units of the scheme, and only then is the
		// row deleted, so no row is left pointing at the removed ID.
		Statement statement=null;
		if(st == null)
			statement = sbdb.getDatabase().createStatement();
		else
			statement = st;
		
		int updated;
		try {
			// unset in StratZone table
			String sql = "UPDATE " +sbdb.DBTableName("IGD")+ " SET upp_zone=NULL WHERE upp_zone=" + getUnitID() + " AND sch_id=" +getSchID();
			updated = statement.executeUpdate(sbdb.modQuery(sql));
			
			sql = "UPDATE " +sbdb.DBTableName("IGD")+ " SET low_zone=NULL WHERE low_zone=" + getUnitID() + " AND sch_id=" +getSchID();
			updated += statement.executeUpdate(sbdb.modQuery(sql));

			// unset the age references within the same scheme
			sql = "UPDATE " +sbdb.DBTableName("IGD_DICT")+ " set u_unit_ref=NULL WHERE sch_id=" + getSchID() + " AND u_unit_ref=" + getUnitID(); 
			statement.executeUpdate(sbdb.modQuery(sql));
			sql = "UPDATE " +sbdb.DBTableName("IGD_DICT")+ " set l_unit_ref=NULL WHERE sch_id=" + getSchID() + " AND l_unit_ref=" + getUnitID(); 
			statement.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " +sbdb.DBTableName("IGD_DICT")+ " WHERE igd_id=" + getUnitID();
			statement.executeUpdate(sbdb.modQuery(sql));
		} finally {
			if(st == null) statement.close();
		}
		// Only the IGD link clears are counted here; cleared age references in IGD_DICT do not
		// trigger the warning.
		if(updated > 0) System.out.println("WARNING: IGD table updated during delete unit '" +getName()+ "'");			

		status = NOTSTORED;
	}
	
	

	@Override
	void writeDEX(FileWriter out, String eol, int igdType) throws IOException {
		
		// Each line ends with the caller's eol string; the Type line gives the hierarchy name for
		// igdType rather than the number.
		out.write("Unit = " +getName()+ eol);
		if(getAbr() != null) out.write("  Abbreviation : " +getAbr()+ eol);
		out.write("  Type = " +IGDIntervalZone.getDefaultHierName(igdType, getHier(), true)+ eol);
		out.write("  Youngest : " +getUage()+ eol);
		out.write("  Oldest : " +getLage()+ eol);
		out.write("  Dictionary ID : " +getUnitID()+ eol);
		if(colour != Color.WHITE) {
			out.write("  Colour : " +colour.getRed()+ "," +colour.getGreen() +
				"," +colour.getBlue() + eol);
		}
	}

	
	@Override
	void writeXML(BufferedWriter out, int indent, int igdType, List<IGDUnitBase> units) throws IOException {
		
		// Child elements sit three indent steps inside the <Unit> tag. Uncertainty is written only
		// for a confidence other than CONFIDENT, as its database integer, and Comments only when
		// non-empty.
		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1+ "<Unit>\n");
		String ind = SB.getXMLIndent(indent + 3);
		out.write(ind+ "<UnitName>" +SB.getXMLstring(getName())+ "</UnitName>\n" );
		if(getAbr() != null) out.write(ind+ "<Abbreviation>" +SB.getXMLstring(getAbr())+ "</Abbreviation>\n" );
		if(!getComments().isEmpty()) out.write(ind+ "<Comments>" +SB.getXMLstring(getComments())+ "</Comments>\n" );
		out.write(ind+ "<Type>" + IGDIntervalZone.getDefaultHierName(igdType, getHier(), true)+ "</Type>\n" );
		out.write(ind+ "<Youngest>" +getUage()+ "</Youngest>\n" );
		if(u_age.getConfidence() != AgeConfidence.CONFIDENT)
			out.write(ind+ "<YoungestUncertainty>" +u_age.getConfidence().getDBint()+ "</YoungestUncertainty>\n" );
		// A reference and its percent are written only when the referenced unit is in the exported
		// list, so the output never names a unit missing from the same export.
		if(u_age.getRefID() > 0) {
			for(IGDUnitBase unit : units) {
				// output ref if it is in the list of exported units only
				if(unit.getUnitID() == u_age.getRefID()) {
					out.write(ind+ "<YoungestUnitReference>" +u_age.getRefID()+ "</YoungestUnitReference>\n" );
					out.write(ind+ "<YoungestReferencePercent>" +u_age.getPercent()+ "</YoungestReferencePercent>\n" );
					break;
				}
			}
		}
		out.write(ind+ "<Oldest>" +getLage()+ "</Oldest>\n" );
		if(l_age.getConfidence() != AgeConfidence.CONFIDENT)
			out.write(ind+ "<OldestUncertainty>" +l_age.getConfidence().getDBint()+ "</OldestUncertainty>\n" );
		if(l_age.getRefID() > 0) {
			for(IGDUnitBase unit : units) {
				if(unit.getUnitID() == l_age.getRefID()) {
					out.write(ind+ "<OldestUnitReference>" +l_age.getRefID()+ "</OldestUnitReference>\n" );
					out.write(ind+ "<OldestReferencePercent>" +l_age.getPercent()+ "</OldestReferencePercent>\n" );
					break;
				}
			}
		}
		out.write(ind+ "<DictionaryID>" +getUnitID()+ "</DictionaryID>\n" );
		if(colour != Color.WHITE) {
			SB.writeXMLColour(colour, out, ind);
		}
		getAudit().writeXML(out, indent+indent);
		out.write(ind1+ "</Unit>\n");
	}
	
	
	/**
	 * The ID comes from DictionaryID, and Integer.parseInt throws NumberFormatException if that
	 * element is missing or not a number. Every other element is optional and an absent one leaves
	 * its default: empty text, white colour, ages of 0.0. A reference percent is read only when
	 * its reference element exists. The unit ends NOTSTORED, living in memory until storeDB runs.
	 */
	IGDUnit(SBdb ws, int schID, int igdType, Element xml) throws ParseException, SQLException, SBException {
		
		super(ws, schID, Integer.parseInt(xml.getChildTextNormalize("DictionaryID")));
		
		String strg;
		if((strg = xml.getChildTextNormalize("UnitName")) != null)
			setName(strg);
		
		if((strg = xml.getChildTextNormalize("Abbreviation")) != null)
			abr = strg;
		
		if((strg = xml.getChildTextNormalize("Comments")) != null)
			comments = strg;
		
		if((strg = xml.getChildTextNormalize("Type")) != null)
			setHier(IGDIntervalZone.getHierNumber(igdType, strg, true));
		
		if((strg = xml.getChildTextNormalize("Youngest")) != null)
			u_age.setAge(Double.parseDouble(strg));
		
		if((strg = xml.getChildTextNormalize("YoungestUncertainty")) != null)
			u_age.setConfidence(AgeConfidence.getConfidence(Integer.parseInt(strg)));
		
		if((strg = xml.getChildTextNormalize("YoungestUnitReference")) != null) {
			u_age.setRef(Integer.parseInt(strg));  // ref should be checked against the units intern
			if((strg = xml.getChildTextNormalize("YoungestReferencePercent")) != null) {
				u_age.setPercent(Integer.parseInt(strg));
			}
		}
		
		if((strg = xml.getChildTextNormalize("Oldest")) != null)
			l_age.setAge(Double.parseDouble(strg));
		
		if((strg = xml.getChildTextNormalize("OldestUncertainty")) != null)
			l_age.setConfidence(AgeConfidence.getConfidence(Integer.parseInt(strg)));
		
		if((strg = xml.getChildTextNormalize("OldestUnitReference")) != null) {
			l_age.setRef(Integer.parseInt(strg));  // ref should be checked against the units intern
			if((strg = xml.getChildTextNormalize("OldestReferencePercent")) != null)
				l_age.setPercent(Integer.parseInt(strg));
		}
		
		// AUDIT DETAILS <Audit>
		Element el = xml.getChild("Audit");
		if(el != null) {
			setAudit(new Audit(ws, el));
		} else {
			// A unit without an Audit element is still built; only a console warning is printed.
			System.out.println("Warning: no audit info for IGDUnit: " +this);
		}
		
		// UNIT COLOUR <Colour>
		el = xml.getChild("Colour");
		if(el != null) 
			colour = SB.parseColour(el);
		
		status = NOTSTORED;
	}
	
	
	@Override
	public Color getColour() {
		return colour;
	}
	

	/**
	 * Updates the colour in DB if the workspace is connected
	 * @param colour
	 * @throws SQLException
	 */
	public void setColour(Color colour) throws SQLException {
		
		// colour must not be null, since equals is called on it. When connected, the table is
		// updated before the field, so a SQLException leaves the old colour in memory; an equal
		// colour returns without any SQL.
		if(colour.equals(this.colour)) return;
		if(sbdb.isConnected()) {
			String sql = "UPDATE " +sbdb.DBTableName("IGD_DICT")+ " SET red="+colour.getRed()+", green="+
					colour.getGreen()+", blue="+colour.getBlue()+" WHERE igd_id="+getUnitID();
			try(Statement stmt = sbdb.getDatabase().createStatement();) {
				stmt.executeUpdate(sql);
			}
		}
		this.colour = colour;
	}
	
		
	@Override
	public IGDUnit getLink() {
		// The link is expected to be an IGDUnit; any other type raises ClassCastException.
		return (IGDUnit) link;
	}
	
	
	@Override
	void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {

		// Requires a non-null link. Two different non-empty abbreviations merge CONFLICT into the
		// status; an empty one here against a non-empty one in the link, e.g. "" against "Lst",
		// merges PARTSTORED.
		if(abr != null && !abr.isEmpty() && getLink().getAbr() != null &&
				!getLink().getAbr().isEmpty() && !abr.equals(getLink().getAbr())) {
			status = MergeStatus.merge(status, CONFLICT);
		} else if(abr != null && abr.isEmpty() && getLink().getAbr() != null &&
				!getLink().getAbr().isEmpty()) {
			status = MergeStatus.merge(status, PARTSTORED);
		}
		
		// Index 0 compares the upper ages and index 1 the lower ages of this unit and its link.
		IGDAge[] thisAge  = {u_age, l_age};
		IGDAge[] compAge  = {getLink().u_age, getLink().l_age};
		for(int i=0;i<2;i++) {
			
			if(thisAge[i].getRefID() > 0) {
				// A reference here with none in the link merges PARTSTORED, and continue then
				// skips the confidence check for that side.
				if(compAge[i].getRefID() == 0) {
					status = MergeStatus.merge(status, PARTSTORED);
					continue;
				} else {
					// With scheme units given, the referenced unit is looked up among them and its
					// link's ID must equal the link's reference ID, with equal percents, or
					// CONFLICT is merged. A reference not found in the scheme throws
					// IllegalStateException.
					if(schemeUnits != null) {
						IGDUnitBase thisRef = null;
						for(IGDUnitBase base : schemeUnits) {
							if(base.getUnitID() == thisAge[i].getRefID()) {
								thisRef = base;
								break;
							}
						}
						
						if(thisRef == null)
							throw new IllegalStateException("No reference unit found in scheme for: " +this);
						
						if(thisRef.getLink().getUnitID() != compAge[i].getRefID()) {
							status = MergeStatus.merge(status, CONFLICT);
						} else if(compAge[i].getPercent() != thisAge[i].getPercent()) {
							status = MergeStatus.merge(status, CONFLICT);
						}
					}
				}
			} 
			
			// Any difference in confidence merges CONFLICT, whether or not the age is referenced.
			if(thisAge[i].getConfidence() != compAge[i].getConfidence()) {
				status = MergeStatus.merge(status, CONFLICT);
				
			}
		}
	}
	
	
	/**
	 * Sets the link that may be null - sets status to stored if requested and the link is not null
	 * @param linkUnit
	 * @param updateStatus
	 */
	public void setLink(IGDUnit linkUnit, boolean updateStatus) {
		// Clearing the link with null never changes the status.
		link = linkUnit;
		if(updateStatus && link != null) status = STORED;
	}
	

	
	/**
	 * Each distinct name from IGD_DICT_LSTRAT is added in alphabetical order; the model is not
	 * cleared first, so a second call appends the names again.
	 */
	public static void getAllLstrat(SBdb db, DefaultComboBoxModel comboBoxModelUnits) throws SQLException {
	
		try(Statement stmt = db.getDatabase().createStatement();) {
			String sql = "SELECT DISTINCT name FROM " +db.DBTableName("IGD_DICT_LSTRAT")+ " ORDER BY name";
			sql = db.modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()) 
				comboBoxModelUnits.addElement(rs.getString("name"));
		}
	}
	

	
	
	/**
	 * Called from buildThis and directly from loadIGDUnit; both ages are wrapped in new IGDAge
	 * objects rather than keeping the builder's instances.
	 */
	private IGDUnit(Builder builder, int ID, int schID) {
		super(builder,schID,ID);
		l_age = new IGDAge(builder.l_age); 
		u_age = new IGDAge(builder.u_age);
		abr = builder.abr;
		comments = builder.comments;
		colour = builder.colour;
	}
	
	
	/** 
	 *  Builder for IGDUnits
	 */
	public static class Builder extends IGDUnitBase.Builder {
	
		/**
		 * Fields start at the same defaults as the unit's; the setters normalise them, with
		 * abbreviation trimmed, comments cut and black colour ignored.
		 */
		private String abr = "";
		private String comments = "";
		private Color colour = Color.WHITE;
		private IGDAge u_age = new IGDAge(0.0);
		private IGDAge l_age = new IGDAge(0.0);
		/**
		 * When set, store updates this unit instead of inserting a new row.
		 */
		private IGDUnit original;  // can be set to determine whether to store, overwrite or merge with original
		
		// Alternatives to the age integer, can be used to set elsewhere
		public IGDUnitClass u_age_ref;
		public IGDUnitClass l_age_ref;
		
		
		public Builder(SBdb sbdb) {
			super(sbdb);
		}
		
		public Builder(SBdb sbdb, IGDUnit unit) {
			super(sbdb);
			// The original is kept only when the unit's sbdb is the same object as the builder's;
			// a unit from another workspace leaves it null, so store will insert a new row.
			original = unit.sbdb == sbdb ? unit : null;
		}
		
		/**
		 * A null age is ignored; otherwise the given IGDAge object itself is kept, not copied.
		 */
		public Builder age(boolean upper, IGDAge age) {
			if(age != null) {
				if(upper) u_age = age; else l_age = age;
			}
			return this;
		}

		/**
		 * A negative age is ignored, e.g. -1.0 leaves the current value; the two-value overload
		 * below has no such check.
		 */
		public Builder age(boolean upper, double age) {
			if(age >= 0.0) {
				if(upper) u_age.setAge(age); else l_age.setAge(age);
			}
			return this;
		}
		
		
		public Builder age(double uAge, double lAge) {
			u_age.setAge(uAge);
			l_age.setAge(lAge);
			return this;
		}
		
		public Builder ageRef(boolean upper, int unitID) {
			(upper ? u_age : l_age).setRef(unitID);
			// Setting reference 0 also clears the matching IGDUnitClass alternative so
			// validateFields will not bring a reference back from it.
			if(unitID == 0) {
				if(upper) u_age_ref = null; else l_age_ref = null;
			}
			return this;
		}
		
		public Builder ageVal(boolean upper, int val) {
			(upper ? u_age : l_age).setPercent(val);
			return this;
		}
		
		public Builder colour(Color colour) {
			// Null and black are both ignored, leaving the previous colour, white by default,
			// which is why loaded black colours read as white.
			if(colour != null && !colour.equals(Color.BLACK)) this.colour = colour;
			return this;
		}
		
		public Builder abr(String abr) {
			if(abr != null) {
				// Cut to 80 characters before trimming and collapsing runs of whitespace to one
				// space, so "  Upper   Lst " becomes "Upper Lst"; null gives an empty string.
				if(abr.length() > 80) abr = abr.substring(0,80);
				this.abr = abr.trim().replaceAll("\\s+", " ");
			} else this.abr = "";
			return this;
		}
		
		public Builder comments(String c) {
			comments = c == null ? "" : 
					(c.length() > COMMENTLEN ? c.substring(0, COMMENTLEN) : c);
			return this;
		}
		

		@Override
		IGDUnit build(int ID, int schID) {
			// Narrows the base build result to IGDUnit; buildThis below supplies the object.
			return (IGDUnit) super.build(ID, schID);	
		}
		
		@Override
		IGDUnit buildThis(int ID, int schID) {
			return new IGDUnit(this,ID,schID);
		}

		
		/**
		 * A set IGDUnitClass alternative replaces the age with one referencing that unit's ID,
		 * keeping percent, age value and confidence; this runs before base validation. Afterwards
		 * a negative age, or upper above lower such as 12.0 against 10.0, throws
		 * IllegalStateException.
		 */
		@Override
		void validateFields() {
			
			// parse the reference units 
			if(u_age_ref != null) u_age = new IGDAge(((IGDUnitBase) u_age_ref).getUnitID(), u_age.getPercent(),
					u_age.getAge(), u_age.getConfidence());
			
			if(l_age_ref != null) l_age = new IGDAge(((IGDUnitBase) l_age_ref).getUnitID(), l_age.getPercent(), 
					l_age.getAge(), l_age.getConfidence());
			
			super.validateFields();
			if(u_age.getAge() < 0.0 || l_age.getAge() < 0.0)
				throw new IllegalStateException("Attempt to build IGD Unit '" +getName()+ "' with uncalculated age");
			if(u_age.getAge() > l_age.getAge()) 
				throw new IllegalStateException("Attempt to build IGD Unit '" +getName()+ "' with upper age greater than lower age");
			
			
		}
		
		/** 
		 *  Stores the builder to the database, updating the original unit if set or inserting a new unit otherwise
		 *  @throws IllegalStateException if the workspace is disconnected
		 *  @return the updated original or the newly stored unit */
		@Override
		IGDUnit store(int igdType, int schID) throws SQLException, SBException {

			// Storing needs a connected database; a disconnected workspace throws
			// IllegalStateException.
			if(sbdb.isConnected() == false)
				throw new IllegalStateException("Attempt to store IGDUnit in workspace");
			
			IGDUnit unit;
			
			// UPDATE the original in SB
			if(original != null) {
				// Every stored field is compared with the original and update runs only when one
				// differs, so an unchanged builder issues no SQL and still returns the original.
				validateFields();  // original might be a conflict or partstored
				if( !getName().equals(original.getName()) || !abr.equals(original.abr) ||
						!getigdAge(true).equals(original.getUigdAge()) ||
						!getigdAge(false).equals(original.getLigdAge()) ||
						!colour.equals(original.colour) || getHier() != original.getHier() ||
						!comments.equals(original.comments)) {
					original.update(this);
				}
				unit = original;
			} else {
				// INSERTING = store in DB and return the new unit
				status = SbugsStatus.NOTSTORED;
				// The builder status is reset to NOTSTORED, the ID is taken from the IGD_DICT
				// control counter, and storeDB then inserts the row with its own statement and
				// marks the unit STORED.
				int ID = sbdb.nextControl("IGD_DICT","IGD_ID");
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
			// Returns -1 when there is no original, i.e. when storing would insert.
			if(original != null) return original.getUnitID();
			return -1;
		}
		
		boolean equalsOriginalAge() {
			// With no original it returns true, so a builder for a new unit counts as unchanged in
			// age.
			if(original == null) return true;
			return getigdAge(true).equals(original.getUigdAge()) && 
			getigdAge(false).equals(original.getLigdAge());
		}
		
		void clearOriginal() {
			// Afterwards store inserts a new unit instead of updating the previous one.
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
		
		/**
		 * Returns the builder's live IGDAge, so changes made through it affect what is built or
		 * stored.
		 */
		public IGDAge getigdAge(boolean upper) {
			return upper ? u_age : l_age;
		}
		
		@Override
		public double getUage() {
			return u_age.getAge();
		}
		
		@Override
		public double getLage() {
			return l_age.getAge();
		}
	}
}
