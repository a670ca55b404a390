package model2_1;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import model2_1.api.Discipline;
import model2_1.taxa.GenusListener;
import model2_1.taxa.GenusUpdatePublisher;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * Java object class representing a Genus.
 * This class contains all the SQL queries that relate to an Object in the GENUS database
 * relation.
 * 
 */
public class Genus implements Comparable, SortEntry, SbugsLink, SbugsStatus {
	
	// genus ID (gen_id in DB tables)
	private final int genID;
	
	// Category for this genus
	private Category category;

	// genus string and subGenus string
	private String genusName = "";
	private String subGenus = "";
	
	// array of qualifiers for this genus
	private final Qualifier [] qualifiers;
	
	private Audit audit = new Audit();
	
	// If this genus was loaded from the database (or stored) then link is set
	private Genus link;

	private final GenusUpdatePublisher updatePublisher = new GenusUpdatePublisher(this);
	
	public void registerListener(GenusListener listener) {
		updatePublisher.registerListener(listener);
	}

	public void deleteListener(GenusListener listener) {
		updatePublisher.deleteListener(listener);
	}

	public void notifyListeners() {
		updatePublisher.notifyListeners();
	}

	/**
	 * Called from linked species objects when a species is added to this genus.
	 * 
	 * @param specID
	 */
	void setNotifySpeciesAdded(int specID) {
		updatePublisher.speciesAdded(specID);
	}
	
	void setNotifySpeciesRemoved(int specID) {
		updatePublisher.speciesRemoved(specID);
	}

	void setNotifyDeleted() {
		updatePublisher.setGenusDeleted();
	}


    /**
	 * @return the genusName
	 */
    public String getGenus() {
		return genusName;
	}

	/**
	 * @return the subGenus
	 */
	public String getSubGenus() {
		return subGenus;
	}

	/**
	 * @return the category
	 */
	public Category getCategory() {
		return category;
	}

/**
	 * @return the pre-genus qualifier (Qualifer 1)
	 */
	public Qualifier getQ1() {
		return qualifiers[0];
	}

	/**
	 * @return the post-genus qualifier (Qualifier 2)
	 */
	public Qualifier getQ2() {
		return qualifiers[1];
	}

	/**
	 * @return the pre-subgenus qualifier (Qualifier 3)
	 */
	public Qualifier getQ3() {
		return qualifiers[2];
	}

	/**
	 * @return the post-subgenus Qualifier (Qualifier 4)
	 */
	public Qualifier getQ4() {
		return qualifiers[3];
	}

	/**
	 * @return A Dicipline object for this Genus.  The Discipline is get from this Genus's
	 * Category property.
	 */
	Discipline getDisc() {
		return category.getDisc();
	}

	/**
	 * @return the genID
	 */
	public int getGenID() {
		return genID;
	}
	
	/**
	 * @return The date this Genus object was updated in the database, or null
	 * if the object has not been stored.
	 */
	Date getUpdated() {
		return audit.updated;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(false);
	}
	
	public String toString(boolean includeCat) {
		return toString(includeCat, null);
	}	
	
	String toString(boolean includeCat, List<Integer> italics) {
		String strg = "";
		if (includeCat) {
			strg = category.getMnem() ;
			// Pads the category mnemonic to at least six characters so names line up in column
			// output; longer mnemonics are left as they are.
			while (strg.length() < 6) {
				strg += " ";
			}
		}
		if (qualifiers[0].hasQuals()) {
			strg += qualifiers[0].toString(true);
		}
		// add name start position for italics
		if (italics != null) {
			italics.add(strg.length());
		}
		strg += genusName;
		if (italics != null) {
			// Start posn of non-italics following
			italics.add(strg.length());
		}
		if (qualifiers[1].hasQuals()) {
			strg += qualifiers[1].toString(false);
		}
		// Trimming here, before the subgenus part is appended, removes the trailing space a
		// post-genus qualifier may leave; italic offsets already recorded are unaffected because
		// only trailing characters go.
		strg = strg.trim();
		if (subGenus.isEmpty() == false) {
			strg += " (";
			if (qualifiers[2].hasQuals()) {
				strg += qualifiers[2].toString(true);
			}
			if (italics != null) {
				italics.add(strg.length());
			}
			strg += getSubGenus();
			if (italics != null) {
				italics.add(strg.length());
			}
			if (qualifiers[3].hasQuals()) {
				strg += qualifiers[3].toString(false);
			}			
			strg += ")";
		}
		return strg.trim();
	}
	
	public AttributedString toAttributedString(boolean useItalics, boolean includeCat) {
		LinkedList<Integer> italicsPos = new LinkedList<>();
		String string = toString(includeCat, (useItalics ? italicsPos:null));
		AttributedString ats = new AttributedString(string);
		Iterator<Integer> it = italicsPos.iterator();
		while (it.hasNext()) {
			// Positions come in pairs (start, end) from toString, so two next() calls per pass are
			// safe only while every add in toString stays paired.
			ats.addAttribute(TextAttribute.POSTURE,TextAttribute.POSTURE_OBLIQUE,it.next(),it.next());
		}
		return ats;
	}
	
	// get/set methods refering to the 'link' back to the GUI objects are defined here
	public void setLink(Genus link) {
		this.link = link;
	}
	
	@Override
	public Genus	getLink() {
		return link;
	}
	
	boolean	hasQualifiers() {
		for (Qualifier q:qualifiers) {
			if (q.hasQuals()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasQual(TaxonQual qual) {
		for (Qualifier q:qualifiers) {
			if (q.hasQual(qual)) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Load a genus object from the database.
	 * @param sbdb Workspace database connection object
	 * @param genID gen_id of record to load
	 * @param statement An optional SQL statement or null
	 * 
	 * @return A Genus objct for the row loaded or null if none
	 * @throws SQLException If error
	 */
	static Genus load(SBdb sbdb, int genID, Statement statement, Genus genus) throws SQLException {
		// This call may be used to refresh a genus that is already in memory.
		if (genus != null && genus.getGenID() != genID) {
			throw new IllegalArgumentException("Attempt to refresh genus with incorrect ID");
		}
		
		String query = "SELECT cat_mnem,genus,sub_genus,q1,q2,q3,q4," + 
					Audit.sqlFieldString();
		query += " FROM " + sbdb.DBTableName("genus") +
					" WHERE gen_id="+genID;
		query = sbdb.modQuery(query);
		
		// A caller-supplied statement belongs to the caller and is only closed here when one was
		// created locally (see the finally block).
		Statement stmt;
		if (statement != null) {
			stmt = statement;
		} else {
			stmt = sbdb.getDatabase().createStatement();
		}
		
		try {
			ResultSet rs = stmt.executeQuery(query);
			if (!rs.next()) {
				return null;
			}

			Genus.Builder builder = new Genus.Builder();
			String catMnem = rs.getString("cat_mnem");
			Category cat = sbdb.getCategory(catMnem.trim());
			builder.category(cat);
			builder.genusName(rs.getString("genus"));
			builder.subGenus(rs.getString("sub_genus"));
			builder.qual(0,rs.getString("q1"));
			builder.qual(1,rs.getString("q2"));
			builder.qual(2,rs.getString("q3"));
			builder.qual(3,rs.getString("q4"));
			builder.audit(new Audit(rs));

			if (genus == null) {
				return builder.build(genID);

			} else {
				// Copy build details to an existing Genus object
				genus.category = builder.category;
				genus.genusName = builder.genusName;
				genus.subGenus = builder.subGenus;
				genus.qualifiers[0] = builder.qualifiers[0];
				genus.qualifiers[1] = builder.qualifiers[1];
				genus.qualifiers[2] = builder.qualifiers[2];
				genus.qualifiers[3] = builder.qualifiers[3];
				genus.audit = builder.audit;

				// Listeners are told only after every field has been copied, so they never see a
				// half-refreshed genus.
				genus.updatePublisher.setGenusDetailsUpdated();

				return genus;
			}
		} finally {
			if (statement == null) {
				stmt.close();
			}
		}
	}

	/**
	 * Load a Genus from the database without having first established a Category object.
	 * Take any Genus where genus and qualifiers etc match the ones supplied (a null
	 * qualifier is not used as a condition, an empty one must match an empty column).
	 * 
	 * @param sbdb
	 * @param cat_mnem
	 * @param genus
	 * @param subGenus
	 * @param gq1
	 * @param gq2
	 * @param gq3
	 * @param gq4
	 * @return
	 * @throws SQLException
	 */
	static Genus[] load(SBdb sbdb, 
			String cat_mnem,
			String genus, String subGenus,
			Qualifier gq1,Qualifier gq2,
			Qualifier gq3,Qualifier gq4) throws SQLException {
		
		String sql = "SELECT cat_mnem, gen_id, genus, sub_genus, q1, q2, q3, q4," + Audit.sqlFieldString() +
						" FROM " + sbdb.DBTableName("GENUS") + 
						" WHERE ";
		if (cat_mnem != null) {
			sql += "cat_mnem='" + cat_mnem.replace("'", "''") + "' AND ";
		}
		// The genus name is always a condition, so a null genus argument fails here with a
		// NullPointerException.
		sql += " ucase(genus)=" + SB.DBString(genus.toUpperCase());

		// A null qualifier adds no condition; a qualifier with no entries must match a NULL or
		// empty column.
		if (gq1 != null) {
			if (gq1.hasQuals()) {
			sql += " AND lcase(q1)='"+gq1+"'";
		} else {
			sql += " AND (q1 IS NULL or q1='')";
		}
		}
		if (gq2 != null) {
			if (gq2.hasQuals()) {
				sql += " AND lcase(q2)='"+gq2+"'";
			} else {
				sql += " AND (q2 IS NULL or q2='')";
			}
		}
		if (gq3 != null) {
			if (gq3.hasQuals()) {
				sql += " AND lcase(q3)='"+gq3+"'";
			} else {
				sql += " AND (q3 IS NULL or q3='')";
			}
		}
		if (subGenus != null) {
			if (!subGenus.isEmpty()) {
				sql += " AND ucase(sub_genus)=" + SB.DBString(subGenus.toUpperCase());
			} else {
				sql += " AND (sub_genus IS NULL or sub_genus='')";
			}
		}
		if (gq4 != null) {
			if (gq4.hasQuals()) {
				sql += " AND lcase(q4)='"+gq4+"'";
			} else {
				sql += " AND (q4 IS NULL or q4='')";
			}
		}
		
		List<Genus> genera;
		try (
			Statement stmt = sbdb.getDatabase().createStatement()
		){
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			genera = getGeneraFromResultSet(rs,sbdb);
		}
		
		if (!genera.isEmpty()) {
			return genera.toArray(new Genus[genera.size()]);

		} else {
			// No match returns null rather than an empty array, so callers must test for null.
			return null;
		}
		
	}
	
	/*
	 * This is a private static method used by several static load methods above.
	 */
	private static List<Genus> getGeneraFromResultSet(ResultSet rs,SBdb sbdb) throws SQLException {

		LinkedList<Genus> genera = new LinkedList<>();
		while (rs.next()) {

			Genus.Builder builder = new Genus.Builder();
			String catMnem = rs.getString("cat_mnem");
			Category cat = sbdb.getCategory(catMnem.trim());
			builder.category(cat);

			int genID = rs.getInt("gen_id");

			builder.genusName(rs.getString("genus"));
			builder.subGenus(rs.getString("sub_genus"));
			builder.qual(0, rs.getString("q1"));
			builder.qual(1, rs.getString("q2"));
			builder.qual(2, rs.getString("q3"));
			builder.qual(3, rs.getString("q4"));
			builder.audit(new Audit(rs));
			genera.add(builder.build(genID));
		}
		return genera;
	}
	
	public static void loadAll(SBdb sbdb,Map<Integer,Genus> map) throws SQLException {
		
		try (
			Statement stmt = sbdb.getDatabase().createStatement();
		) {
			String sql = 	"SELECT gen_id,cat_mnem,genus,sub_genus,q1,q2,q3,q4," +
							Audit.sqlFieldString() +
							" FROM " + sbdb.DBTableName("genus");
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			
			while (rs.next()) {
				int genID = rs.getInt("gen_id");
				Genus.Builder builder = new Genus.Builder();
				String catMnem = rs.getString("cat_mnem");
				Category cat = sbdb.getCategory(catMnem.trim());
				builder.category(cat);

				builder.genusName(rs.getString("genus"));
				builder.subGenus(rs.getString("sub_genus"));
				builder.qual(0,rs.getString("q1"));
				builder.qual(1,rs.getString("q2"));
				builder.qual(2,rs.getString("q3"));
				builder.qual(3,rs.getString("q4"));
				builder.audit(new Audit(rs));
				// Only the build step is guarded; an error reading a column or a null cat_mnem
				// still aborts the whole load.
				try {
					/*
					 * In an attempt to avoid an error preventing all Genera from loading
					 * the building is trapped in a try block here.  If there is an error
					 * it is reported and the genus is skipped.
					 */
					Genus genus = builder.build(genID);
					map.put(genID, genus);

				} catch (RuntimeException re) {
					StackError.showStackError("",re);
				}
			}
		}
	}
	
	static List<Genus> search(SBdb sbdb,Builder builder) throws SQLException {
		String sql = 	"SELECT cat_mnem, gen_id, genus, sub_genus, q1, q2, q3, q4," + Audit.sqlFieldString() +
									" FROM " + sbdb.DBTableName("GENUS")
				;
		List<String> conditions = new LinkedList<>();

		if (!builder.genusName.isEmpty()) {
			conditions.add("ucase(genus) like " + SB.DBString(builder.genusName.toUpperCase() + "%"));
		}
		if (!builder.subGenus.isEmpty()) {
			conditions.add("ucase(sub_genus) like " + SB.DBString(builder.subGenus.toUpperCase() + "%"));
		}
		if (builder.category != null) {
			conditions.add("cat_mnem like " + SB.DBString(builder.category.getMnem() + "%"));
		}
		// Qualifier positions 0-3 map to columns q1-q4.
		for (int i=0;i<4;++i) {
			if (builder.getQualifier(i) != null && builder.getQualifier(i).hasQuals()) {
				String is = "" + (i+1);
				conditions.add("lcase(q" + is
								+ ")='"
								+ builder.getQualifier(i).toString(null)
								+ "'"
						);
			}
		}
		// The first condition is joined with WHERE and each later one with AND; with no conditions
		// every genus is returned.
		if (!conditions.isEmpty()) {
			boolean first = true;
			for (String cond:conditions) {
				sql += (first ? " WHERE " : " AND ");
				sql += cond;
				first = false;
			}
		}
		sql += " ORDER BY genus, cat_mnem";
		
		try (	Statement stmt = sbdb.getDatabase().createStatement();
			) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				List<Genus> list = getGeneraFromResultSet(rs,sbdb);
				return list;
		}
	}
	
	public int checkNSpecies(SBdb sbdb) throws SQLException {
		
		Statement stmt = sbdb.getDatabase().createStatement();
			String sql = "SELECT count(spec_id) AS nspecies FROM " + sbdb.DBTableName("species") +
					" WHERE gen_id="+genID;
			int nSpecies = 0;
			try {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					nSpecies = rs.getInt("nspecies");
				}
			} finally {
				stmt.close();
			}
			return nSpecies;
	}

	/**
	 * Store this genus to the database.  This is called from Genus.Builder
	 * so it is private.
	 * 
	 * @param sbdb
	 * @throws SQLException
	 */
	private void store(SBdb sbdb) throws SQLException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to store workspace Genus");
		}
		if (genID < 1) {
			throw new IllegalStateException("Attempt to store genus with illegal ID: " + genID);
		}
		
		Statement stmt = sbdb.getDatabase().createStatement();
		
		String sql = "INSERT INTO "+sbdb.DBTableName("GENUS")+" ( cat_mnem, gen_id, genus";
		if (qualifiers[0].hasQuals()) {
			sql = sql + ",q1";
		}
		if (qualifiers[1].hasQuals()) {
			sql = sql + ",q2";
		}
		if (qualifiers[2].hasQuals()) {
			sql = sql + ",q3";
		}
		if (!subGenus.isEmpty()) {
			sql = sql + ",sub_genus";
		}
		if (qualifiers[3].hasQuals()) {
			sql = sql + ",q4";
		}
		sql = sql + "," + Audit.sqlFieldString() + ") " +
			"VALUES ('" + category.getMnem().replace("'", "''") + "'," + genID + "," + SB.DBString(genusName);
		if (qualifiers[0].hasQuals()) {
			sql += ",'"+qualifiers[0].toString(null)+"'";
		}
		if (qualifiers[1].hasQuals()) {
			sql += ",'"+qualifiers[1].toString(null)+"'";			
		}
		if (qualifiers[2].hasQuals()) {
			sql += ",'"+qualifiers[2].toString(null)+"'";			
		}
		if (subGenus.length() > 0) {
			sql += "," + SB.DBString(subGenus);
		}
		if (qualifiers[3].hasQuals()) {
			sql += ",'"+qualifiers[3].toString(null)+"'";			
		}
		// The audit values are produced with the same statement that executes the insert and are
		// closed with it.
		sql += ","+audit.sqlInsert(sbdb,stmt) +")";

		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally {
			stmt.close();
		}
	}
	
	/*
	 *  Update parameters for this genus in the database.
	 *  
	 *   @param sbdb SBdb object for connection
	 *   @param builder A Genus.Builder object that has already called verify()
	 */
	void update(SBdb sbdb,Genus.Builder builder) throws SQLException {
		if (sbdb.isConnected()) {
			Statement stmt = sbdb.getDatabase().createStatement();
			String sql = "UPDATE " + sbdb.DBTableName("GENUS") +
				" SET cat_mnem=" + SB.DBString(builder.category.getMnem()) +
				",genus=" + SB.DBString(builder.genusName) +
				",q1=" + SB.DBString((builder.qualifiers[0].toString(null))) +
				",q2=" + SB.DBString((builder.qualifiers[1].toString(null))) +
				",q3=" + SB.DBString((builder.qualifiers[2].toString(null))) +
				",q4=" + SB.DBString((builder.qualifiers[3].toString(null))) +
				",sub_genus=" + SB.DBString(builder.subGenus) +
			"," + audit.sqlUpdate(sbdb,stmt,false) +
				" WHERE gen_id=" + genID;

			try {
				stmt.executeUpdate(sbdb.modQuery(sql));

			} finally {
				stmt.close();
			}
		}
		// Copy the Builder properties to the in-memory Genus
		this.category = builder.category;
		this.genusName = builder.genusName;
		this.subGenus = builder.subGenus;
		// Qualifier objects are shared with the builder rather than copied, so later changes to
		// the builder's qualifiers show up in this genus.
		System.arraycopy(builder.qualifiers, 0, this.qualifiers, 0, this.qualifiers.length);
		// The audit is not taken from the builder: this genus keeps its own, which sqlUpdate
		// above has stamped, as a builder from copyOf holds only a blank audit.
		// Tell the listeners that this genus's details have changed.
		updatePublisher.setGenusDetailsUpdated();
	}
	
	/**
	 * Returns false without deleting when any species or group membership still refers to this
	 * genus; an existing genus row that fails to delete raises SBException.
	 */
	boolean checkDelete(SBdb sbdb) throws SQLException,SBException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql = "SELECT COUNT(spec_id) as n_spec from " +
				sbdb.DBTableName("SPECIES") + " WHERE gen_id=" + genID;

			int count = 0;
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (!rs.next()) {
				throw new RuntimeException("Result set did not return any results");
			}
			count = rs.getInt("n_spec");
			if (count==0) {
				sql = "SELECT COUNT(grp_id) as n_grp from " +
						sbdb.DBTableName("GROUPMBR_GENUS") + " WHERE gen_id=" + genID;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					count = rs.getInt("n_grp");
					if (count > 0) {
						return false;
					}
				}
			} else {
				return false;
			}
			sql = "DELETE FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=" + genID;
			int updated = stmt.executeUpdate(sbdb.modQuery(sql));
			if (updated < 1) {
				throw new SBException("No records updated in delete genus: " + genusName);
			}
			updatePublisher.setGenusDeleted();
			return true;
		}
	}

	/**
	 * Delete a set of genera from the database.  Genera that are still in use
	 * are not deleted and are removed from genIDs.
	 * @param sbdb
	 * @param genIDs
	 * @throws SQLException 
	 */
	static void deleteGenera(SBdb sbdb,Set<Integer> genIDs) throws SQLException {

		final int NSTATEMENTS = 3;
		PreparedStatement[] pStmt = new PreparedStatement[NSTATEMENTS];
		int n=0;
		String sql = "SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES") +
				" WHERE gen_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
		sql = "SELECT distinct grp_id FROM " + sbdb.DBTableName("GROUPMBR_GENUS") +
				" WHERE gen_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
		sql = "DELETE FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));

		Iterator<Integer> it = genIDs.iterator();
		try {
			while (it.hasNext()) {
				int genID = it.next();
				boolean deleted = false;
				
				pStmt[0].setInt(1, genID);
				ResultSet rs = pStmt[0].executeQuery();
				// Any row from the species query means the genus is in use, so only the absence of
				// rows continues to the group check.
				if (!rs.next()) {
					/// this query will execute not null ResultSet if genus is in use in GROUPMBR_GENUS
					pStmt[1].setInt(1, genID);
					rs = pStmt[1].executeQuery();
					if (!rs.next()) {
						// OK to delete this one
						pStmt[2].setInt(1,genID);
						pStmt[2].executeUpdate();
						deleted = true;
					} 
				}
				if (!deleted) {
					/*
					 * Update the input parameter list as we are not deleting
					 * this one.
					 */
					it.remove();
				}
			}
		} finally {
			// All three statements were prepared before the try block, so each slot is non-null
			// here.
			for (n=0;n<pStmt.length;++n) {
				pStmt[n].close();
			}
		}
	}

	/**
	 * Delete all 'orphaned' genera from the database
	 * 
	 * @param sbdb
	 * @throws SQLException 
	 */
	public static int deleteUnusedGenera(SBdb sbdb) throws SQLException {
		// Group memberships are removed first, so the genus rows they refer to can then be deleted
		// without leaving orphaned memberships.
		String sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR_GENUS") +
			" WHERE gen_id NOT IN (SELECT distinct gen_id FROM " 
				+ sbdb.DBTableName("SPECIES") + ")";
		int nRows;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {

			nRows = stmt.executeUpdate(sbdb.modQuery(sql));
			System.out.println("Number of rows deleted from GROUPMBR_GENUS: " + nRows);
		
			sql = "DELETE FROM " + sbdb.DBTableName("GENUS") +
				" WHERE gen_id NOT IN (SELECT distinct gen_id FROM " 
					+ sbdb.DBTableName("SPECIES") + ")";
			nRows = stmt.executeUpdate(sbdb.modQuery(sql));
		}
		// Only the genus deletion count is returned; the membership count is just printed.
		return nRows;
	}
	
	/**
     * Compare this genus with the properties of a Builder.
     * 
     * @param builder A Genus.Builder object
     * @param ignoreCase If true use ignore case when testing for equality
     * @return true if this genus matches that of builder
     */
    public boolean equalsBuilder(Genus.Builder builder,boolean ignoreCase) {
    	if (category != builder.category) {
    		return false;
    	}    	
		if (ignoreCase) {
			if (!genusName.equalsIgnoreCase(builder.genusName)) {
				return false;
			}
			if (!subGenus.equalsIgnoreCase(builder.subGenus)) {
				return false;
			}
		} else {
			if (!genusName.equals(builder.genusName)) {
				return false;
			}
			if (!subGenus.equals(builder.subGenus)) {
				return false;
			}
		}
		for (int i=0;i<qualifiers.length;++i) {
			if (!qualifiers[i].equals(builder.qualifiers[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This overload compares names and qualifiers, whereas equals(Object) compares only genID;
	 * which one runs depends on the static type of the argument.
	 */
	public boolean equals(Genus genus) {
		if (category != genus.category) {
			return false;
		}
		if (!genusName.equals(genus.genusName)) {
			return false;
		}
		if (!subGenus.equals(genus.subGenus)) {
			return false;
		}
		for (int i=0;i<qualifiers.length;++i) {
			if (!qualifiers[i].equals(genus.qualifiers[i])) {
				return false;
			}
		}
		return true;
	}
	
	/* 
	 * (non-Javadoc)
	 * 
	 * We're just comparing db id values here
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 83 * hash + this.genID;
		return hash;
	}

	/* 
	 * (non-Javadoc)
	 * 
	 * just compared database IDs here
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Genus other = (Genus) obj;
		return this.genID == other.genID;
	}
	
	/**
	 * @return the audit
	 */
	Audit getAudit() {
		return audit;
	}
	
	/**
	 * @param pos A Qualifier position (0-3)
	 * @return the qualifiers
	 */
	Qualifier getQualifier(int pos) {
		// Out-of-range positions return null rather than throwing, which copyOf relies on.
		if (pos < 0 || pos > qualifiers.length-1) {
			return null;
		}
		return qualifiers[pos];
	}
	
	@Override
    public int compareTo(Object o) {
		Genus genus = (Genus) o;
		if (category != genus.category) {
			return category.getMnem().compareTo(genus.getCategory().getMnem());
		}
		if (!genusName.equals(genus.genusName)) {
			return genusName.compareTo(genus.genusName);
		}
		if (!subGenus.equals(genus.subGenus)) {
			return subGenus.compareTo(genus.subGenus);
		}
		for (int i=0;i<qualifiers.length;++i) {
			if (!qualifiers[i].equals(genus.qualifiers[i])) {
				return qualifiers[i].toString().compareTo(genus.qualifiers[i].toString());
			}
		}
		return 0;
	}	
	
	/**
	 * Write the full definintion (genus/subgenus part only, not species) to an XML file
	 * 
	 * @param out BufferedWriter object
	 * @param indent Number of spaces indent
	 * @param files
	 * @throws IOException 
	 * @throws SBException
	 */
	void writeXML(BufferedWriter out,int indent,java.util.List<File> files) throws IOException, SQLException, SBException {
		String ind = new String();
		while (ind.length() < indent) {
			ind += " ";
		}

		out.write(ind + "<Category>" + category.getMnem() + "</Category>\n");
		
		out.write(ind);
		out.write("<GenusID>");
		out.write(String.valueOf(genID));
		out.write("</GenusID>\n");
		
		if (qualifiers[0].hasQuals()) {
			out.write(ind);
			out.write("<GQ1>");
			out.write(qualifiers[0].toString(true));
			out.write("</GQ1>\n");
		}

		out.write(ind);
		out.write("<Genus>");
		out.write(SB.getXMLstring(genusName));
		out.write("</Genus>\n");
			
		if (qualifiers[1].hasQuals()) {			
			out.write(ind);
			out.write("<GQ2>");
			out.write(qualifiers[1].toString(false));
			out.write("</GQ2>\n");
		}
		if (qualifiers[2].hasQuals()) {			
			out.write(ind);
			out.write("<GQ3>");
			out.write(qualifiers[2].toString(true));
			out.write("</GQ3>\n");	
		}
		if (subGenus != null && subGenus.length() > 0) {
			out.write(ind);
			out.write("<SubGenus>");
			out.write(SB.getXMLstring(subGenus));
			out.write("</SubGenus>\n");
		}
		if (qualifiers[3].hasQuals()) {			
			out.write(ind);
			out.write("<GQ4>");
			out.write(qualifiers[3].toString(false));
			out.write("</GQ4>\n");
		}
	}

	void writeDEX(FileWriter out, String eol) throws IOException {
		out.write("   Category : " + category.getMnem() + eol);
		if (qualifiers[0].hasQuals()) {
			out.write("   Pre-Genus qualifier : " + qualifiers[0].toString(true) + eol);
		}
		out.write("   Genus : " + genusName + eol);
		if (qualifiers[1].hasQuals()) {
			out.write("   Post-Genus qualifier : " + qualifiers[1].toString(false) + eol);
		}
		if (qualifiers[2].hasQuals()) {
			out.write("   Pre-Subgenus qualifier : " + qualifiers[2].toString(true) + eol);
		}
		if (subGenus.isEmpty() == false) {
			out.write("   Subgenus : " + subGenus + eol);
		}           			
		if (qualifiers[3].hasQuals()) {
			out.write("   Post-Subgenus qualifier : " + qualifiers[3].toString(false) + eol);
		}
	}

	public static String toGenusCase(String strg) {
		strg = SB.capitalise(strg);
		return strg;
	}
	
	/**
	 * @param convertCase Apply genus case rules if true
	 */
	void clean(boolean convertCase, Category cat) {
		if (convertCase) {
			genusName = toGenusCase(genusName);
			subGenus  = toGenusCase(subGenus);
		}
		category = cat;
	}	
	
	/**
	 * Search for Genus by name criteria
	 * 
	 * The name arguments are optional.  To omit any of them use an empty
	 * string.
	 * 
	 * @param sbdb DB connection
	 * @param catMnem The category mnemonic, optional (see above)
	 * @param includeSubCategories Search in sub categories as well as the default level
	 * @param genus A search string - wildcards may be used in the standard way
	 * @param subGenus A search string - wildcards may be used in standard way
	 * @return
	 * @throws SQLException 
	 */
	public static java.util.List<Genus> search(
									SBdb sbdb, 
									String catMnem,
									boolean includeSubCategories,
									String genus,
									String subGenus
								) throws SQLException {
		java.util.List<Genus> list = new ArrayList<>();
		
		String sql = "SELECT distinct gen_id FROM " + sbdb.DBTableName("GENUS") + " g ";
		String search = getSearchString(sbdb,null,catMnem,includeSubCategories,genus,subGenus);
		if (!search.isEmpty()) {
			sql += " WHERE " + search;
		}
		try (
			Statement stmt = sbdb.getDatabase().createStatement();
		) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			while (rs.next()) {
				list.add(sbdb.getGenus(rs.getInt("gen_id")));
			}
		}
		return list;
	}
	
	static String getSearchString(
							SBdb db, 
							Discipline disc,
							String catMnem,
							boolean includeSubCategories,
							String genus,
							String subGenus
						) {
		
		String sql = "";
		if (disc != null) {
			sql += "g.cat_mnem=c.cat_mnem AND c.disc_id='" + disc.getChar() + "' ";
		}
		if (catMnem.length() > 0) {
			if (!sql.isEmpty()) {
				sql += " AND ";
			}
			if (includeSubCategories) {
				sql += "g.cat_mnem like '" + catMnem.replace("'", "''") + "%'";
			} else {
				sql += "g.cat_mnem='" + catMnem.replace("'", "''") + "'"; 
			}
		}
		// Upper-casing maps the micro sign to a different character, so it is mapped back; the
		// search text then compares against ucase(genus) with the micro sign kept as entered.
		genus = genus.toUpperCase().replace(Character.toUpperCase('\u00b5'),'\u00b5');
		if (genus.length() > 0 && !genus.equals("%")) {
			if (!sql.isEmpty()) {
				sql += " AND ";
			}
			if (genus.indexOf('%') >= 0) {
				sql += "ucase(g.genus) like '" + genus.replace("'", "''") + "'";
			} else {
				sql += "ucase(g.genus)='" + genus.replace("'", "''") + "'";
			}
		}
		subGenus = subGenus.toUpperCase().replace(Character.toUpperCase('\u00b5'),'\u00b5');
		if (subGenus.length() > 0 && !subGenus.equals("%")) {
			if (!sql.isEmpty()) {
				sql += " AND ";
			}
			if (subGenus.indexOf('%') >= 0) {
				sql += "ucase(g.sub_genus) like '" + subGenus.replace("'", "''") + "'";
			} else {
				sql += "ucase(g.sub_genus)='" + subGenus.replace("'", "''") + "'";
			}
		}
		return sql;
	}
	
    /**
     * Build a Genus according to the Builder pattern.
     * 
     * @param builder A Builder object
     * @param genID A genus ID for this genus
     */
    private Genus(Builder builder,int genID) {
    	this.genID = genID;
    	this.category = builder.category;
    	this.genusName = builder.genusName;
    	this.subGenus = builder.subGenus;
    	this.qualifiers = builder.qualifiers;
    	this.audit = builder.audit;
    }
    
	@Override
	public String getSortEntry() {
		return toString(true);
	}
	
	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SBException,SQLException {
		return getSortEntry().compareTo(e.getSortEntry()) == 0;
	}
	
	/* (non-Javadoc)
	 * @see util.status.SbugsStatus#getStatus()
	 */
	@Override
	public Color getStatus() {
		if (link != null) {
			return SbugsStatus.STORED;
		}
		return SbugsStatus.NOTSTORED;
	}

	/* (non-Javadoc)
	 * @see util.status.SbugsStatus#statusString()
	 */
	@Override
	public String statusString() {
		return toString(true);
	}

	/*
	 * In case the user has changed this Category's name,
	 * update the Category reference.
	 */
	void updateCategory(Category cat) {
		// The reference is replaced only when the mnemonics match; a Category with a different
		// mnemonic is ignored.
		if (!Objects.equals(cat.getMnem(), category.getMnem())) {
			return;
		}
		category = cat;
	}
	
	public static int getNGenera(SBdb sbdb) throws SQLException {
					String sql =		"SELECT count(gen_id) AS ngenera" + " FROM " 
									+ sbdb.DBTableName("GENUS") ;

					try (Statement stmt =   sbdb.getDatabase().createStatement()) {
						ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
						// COUNT always returns one row; the 0 fallback covers a driver returning
						// none.
						if (rs.next()) {
							return rs.getInt("ngenera");
						}
						return 0;
					}		                    
			}

	/**
	 * Builder to support building and verifying Genus objects.
	 * 
	 */
	public static class Builder {

		private Category category;
		private String genusName = "";
		private String subGenus = "";

		/*
		 * qualifiers[0] = Pre-genus qualifier(s) (includes 'Q' quality)
		 * qualifiers[1] = Post-genus qualifier(s) (includes 'Q' quality)
		 * qualifiers[2] = Pre-subGenus qualifier(s) (includes 'Q' quality)
		 * qualifiers[3] = Post-subGenus qualifier(s) (includes 'Q' quality)
		 * 
		 * Note that 'Q' quality should only be used for species
		 */
		private Qualifier[] qualifiers = new Qualifier[4];

		private Audit audit = new Audit();

		public Builder() {
			for (int i = 0; i < qualifiers.length; ++i) {
				qualifiers[i] = new Qualifier(i);
			}
		}

		/**
		 * Build a copy of genus (the category is not copied)
		 *
		 * @param genus
		 */
		public static Builder copyOf(Genus genus) {
			// The category is left unset, so build() fails until a category is supplied.
			Genus.Builder builder = new Genus.Builder();
			builder.genusName(genus.genusName).subGenus(genus.subGenus);
			for (int i = 0; i < builder.qualifiers.length; ++i) {
				Qualifier q = genus.getQualifier(i);
				if (q != null) {
					builder.qualifiers[i] = q.copy();
				}
			}
			return builder;
		}

		/**
		 * Ensure there is a q qual pre genus/subgenus if needed
		 *
		 * @throws InvalidFieldException
		 */
		public void verify() throws InvalidFieldException {
			/*
			 * Ensure either both or none of the genus quals, and both or none
			 * of the subgenus quals, have "Q".
			 */
			if (qualifiers[0].hasQual(TaxonQual.QUOTE)
					|| qualifiers[1].hasQual(TaxonQual.QUOTE)) {

				qualifiers[0].addQual(TaxonQual.QUOTE);
				qualifiers[1].addQual(TaxonQual.QUOTE);
			}
			if (qualifiers[2].hasQual(TaxonQual.QUOTE)
					|| qualifiers[3].hasQual(TaxonQual.QUOTE)) {
				qualifiers[2].addQual(TaxonQual.QUOTE);
				qualifiers[3].addQual(TaxonQual.QUOTE);
			}
		}

		/**
		 * Build a Genus from Builder properties
		 *
		 * @param genID Genus ID
		 * @return A Genus object for this Builder
		 */
		Genus build(int genID) {

			// IDs must be positive, the category set and the name non-empty; database rows failing
			// these checks are skipped by loadAll.
			if (genID <= 0) {
				throw new IllegalArgumentException("Attempt to build Genus with ID: " + genID);
			}
			if (category == null) {
				throw new IllegalStateException("Attempt to build Genus with no Category");
			}
			if (genusName.isEmpty()) {
				throw new IllegalArgumentException("Attempt to build Genus with no name");
			}

			return new Genus(this, genID);
		}

		/**
		 * Store this builder to the DB
		 *
		 * @param sbdb
		 * @throws SQLException
		 */
		Genus store(SBdb sbdb) throws SQLException {

			// The ID is reserved before building, so a failed build or insert still consumes that
			// ID.
			int genID = sbdb.nextControl("GENUS", "GEN_ID");
			Genus genus = build(genID);
			genus.store(sbdb);
			return genus;
		}

		/**
		 * Genus name
		 *
		 * @param name
		 * @return
		 */
		public Builder genusName(String name) {
			if (name != null) {
				this.genusName = name.trim();
			} else {
				this.genusName = "";
			}
			return this;
		}

		/**
		 * Sub-genus name
		 *
		 * @param name
		 * @return
		 */
		public Builder subGenus(String name) {
			if (name != null) {
				this.subGenus = name.trim();
			} else {
				this.subGenus = "";
			}
			return this;
		}

		/**
		 * Category for this genus
		 *
		 * @param cat
		 * @return
		 */
		public Builder category(Category cat) {
			this.category = cat;
			return this;
		}

		/**
		 * Add a qualifier.  Will parse string to qualifiers
		 * to be added where not existing.
		 *
		 * @param qual Qualifier position (0-3)
		 * @param strg Existing qualifiers for this position as String
		 * @return
		 */
		public Builder qual(int qual, String strg) {
			if (strg != null && !strg.isEmpty() && qual >= 0 && qual <= 3) {
				// An empty position is replaced by a parsed Qualifier; an occupied one has the
				// parsed entries added, so repeated calls merge rather than overwrite.
				if (!qualifiers[qual].hasQuals()) {
					qualifiers[qual] = new Qualifier(strg.trim(), qual);
				} else {
					for (TaxonQual parsed : TaxonQual.parse(strg, qual)) {
						qualifiers[qual].addQual(parsed);
					}
				}
			}
			return this;
		}

		/**
		 * Add an already built Qualifier
		 *
		 * @param qual Qualifier position (0-3)
		 * @param q A Qualifier object (or null where no qualifiers for this position)
		 * @return
		 */
		public Builder qual(int qual, Qualifier q) {
			// A null Qualifier resets the position to an empty one, keeping the no-null rule for
			// qualifiers.
			if (qual >= 0 && qual <= 3) {
				if (q == null) {
					qualifiers[qual] = new Qualifier(qual);
				} else {
					qualifiers[qual] = q;
				}
			}
			return this;
		}

		/**
		 * Add the genus audit data
		 *
		 * @param audit An Audit object
		 * @return this (a Builder object)
		 */
		Builder audit(Audit audit) {
			if (audit != null) {
				this.audit = audit;
			}
			return this;
		}

		/**
		 * Does this genus have qual somewhere in
		 * its qualifier(s)?
		 *
		 * @param qual A TaxonQual to test
		 * @return True iff qual present
		 */
		public boolean hasQual(TaxonQual qual) {
			for (Qualifier q : qualifiers) {
				if (q.hasQual(qual)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Get a Qualifier obkect from Builder
		 *
		 * @param i Position (range 0-3)
		 */
		Qualifier getQualifier(int i) {
			// Unlike Genus.getQualifier, an index outside 0-3 throws
			// ArrayIndexOutOfBoundsException.
			return qualifiers[i];
		}

		public String getName() {
			return genusName;
		}

		public String getSubGenus() {
			return subGenus;
		}

		public Category getCategory() {
			return category;
		}
	}
}
