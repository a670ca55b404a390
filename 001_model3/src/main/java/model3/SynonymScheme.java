package model3;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import model3.exception.SuppressedSQLException;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Holds the junior-to-preferred taxon map of one scheme, loaded lazily from the SYNONYMY table and
 * kept in step with it by every mutating method. Scheme ID 1 is the default scheme and always
 * exists in memory.
 */
public class SynonymScheme extends com.valdetix.model3.taxon.SynonymScheme {

	private final SBdb sbdb;
	
	/**default scheme text associated with ID 1*/
	public final static String DEFAULT_TEXT = "Default scheme";

	/**Key is the actual taxon key, values is the preferred synonym taxon key it maps to (ie. the mapping to the preferred taxa)*/
	private HashMap<Integer, Integer> synonymy = null; // taxaID->prefID

	/**Constructor for an existing scheme (used by getSchemes and copyToWorkspace)*/
	SynonymScheme(SBdb sbdb, int ID, String name) {
		super(ID,name);
		this.sbdb = sbdb;
	}
	
	/**Copies the synonymy scheme to the workspace with an identical ID*/
	SynonymScheme copyToWorkspace(SBdb ws, boolean removeNonWorkspaceTaxa) throws SQLException {
		SynonymScheme wsSch = new SynonymScheme(ws, getSchID(), this.getName());
		wsSch.synonymy = new HashMap<>();
		if(synonymy==null)
			load();
		wsSch.synonymy.putAll(synonymy);
		
		//remove any non-workspace taxa from the synonymy
		if(removeNonWorkspaceTaxa) {
			// Entries are dropped through the iterator so the map can be changed while it is
			// walked. An entry goes if either its junior or its preferred taxon is absent from the
			// workspace.
			Iterator<Entry<Integer, Integer>> it = wsSch.synonymy.entrySet().iterator();
			Entry<Integer, Integer> entry;
			while(it.hasNext()) {
				entry = it.next();
				if(ws.getTaxon(entry.getKey())==null || ws.getTaxon(entry.getValue())==null) {
					it.remove();
				}
			}
		}
		return wsSch;
	}
	
	/**Creates a new synonymy scheme named 'name' and inserts it into the database*/
	SynonymScheme(SBdb sbdb, String name) throws SQLException, SBPermissionException {
		// The ID is taken from the control table before the permission check, so a denied write
		// still uses up an ID. ID 1 is the built-in default scheme, which has no SYNSCH row, so a
		// new scheme never takes it.
		super(Math.max(2, sbdb.nextControl("SYNSCH", "SCH_ID")), name);
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		this.sbdb = sbdb;

		try(Statement stmt = sbdb.getDatabase().createStatement()){
			String query = "INSERT INTO "+sbdb.DBTableName("synsch")+
					" (sch_id,name) VALUES ("+getSchID()+","+SB.DBString(name)+")";
			stmt.executeUpdate(sbdb.modQuery(query));
		}
	}

	/**
	 * Loads (or reloads) the synonym mappings of this scheme from the database
	 * @throws java.sql.SQLException
	 */
	void load() throws SQLException {
		// Clearing instead of replacing keeps the same map object when reloading.
		if(synonymy==null)
			synonymy = new HashMap<>();
		else
			synonymy.clear();
		
		// With no connection the map is left empty and is not marked as unloaded.
		if (sbdb.isConnected()) {
			String query = "SELECT spec_id,pref FROM "+sbdb.DBTableName("SYNONYMY")+" WHERE sch_id="+getSchID();
			try(Statement stmt = sbdb.getDatabase().createStatement()){
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
				while (rs.next()) {
					int specID = rs.getInt("spec_id");
					int prefID = rs.getInt("pref");
					synonymy.put(specID,prefID);
				}
			}
		}
	}

	/**Inserts a taxon into the synonymy scheme to create a synonym relationship*/
	void addSyn(int specID, int prefID) {
		if (synonymy == null)
			synonymy = new HashMap<>();

		// A junior may have only one preferred taxon. Re-adding the same pair does nothing; a
		// different preferred taxon throws.
		if (synonymy.get(specID) != null) {
			if (synonymy.get(specID) == prefID)
				return;
			throw new IllegalArgumentException("Attempt to add preferred term for specID: "+specID+
					" which already has preferred term: "+prefID);
		}

		if (sbdb.isConnected()) {
			try(Statement stmt = sbdb.getDatabase().createStatement()){
				String query = "INSERT INTO "+sbdb.DBTableName("synonymy")+
						" (spec_id,pref,sch_id) VALUES ("+specID+","+prefID+","+getSchID()+")";
				stmt.executeUpdate(sbdb.modQuery(query));
				// The insert is committed at once; on failure the transaction is rolled back and
				// the error is rethrown unchecked, and the map is left unchanged.
				sbdb.commit();
			} catch(SQLException ex){
				throw SuppressedSQLException.withRollback("Error adding synonym", ex, sbdb);
			}
		}
		// The map is updated only after the database write succeeds, or right away when offline.
		synonymy.put(specID, prefID);
	}	

	/**Returns the unique preferred ID for a particular synonym specIE or 0 if not found**/
	public int getPref(int specID) throws SQLException {
		if(synonymy==null)
			load();

		Integer pref = synonymy.get(specID);
		if(pref!=null)
			return pref;
		// 0 means the taxon has no preferred mapping, so 0 cannot be used as a real taxon ID.
		return 0;
	}
	/**Returns all taxa that are synonyms for a particular unique prefID taxa or an empty list if none; synonyms are juniors to the current taxon*/
	List<Integer> getSyn(int prefID) throws SQLException {
		if(synonymy==null)
			load();

		LinkedList<Integer> syn = new LinkedList<>();
		Set<Entry<Integer, Integer>> set = synonymy.entrySet();
		for(Entry<Integer, Integer> entry : set) {
			// The Integer value is unboxed, so this compares numbers, not references.
			if(entry.getValue()==prefID)
				syn.add(entry.getKey());
		}
		// Each call is a linear scan of the whole map.
		return syn;
	}
	
	void remove(int specID) throws SQLException, SBPermissionException {
		if (synonymy == null)
			load();
		
		// Drops both the taxon's own mapping as a junior and every junior that points to it as
		// preferred, in the database and in memory.
		delete(specID);
		deleteSyn(specID);
	}
	
	/**
	 * Memory-only counterpart of remove(); nothing happens when the map was never loaded.
	 */
	void removeRefs(int specID) {
		if (synonymy != null) {
			synonymy.remove(specID);
			removeSyn(specID);
		}
	}



	/**Removes the preferred mapping of a taxon (the record where it is the junior)*/
	void delete(int specID) throws SQLException, SBPermissionException   {
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		// Needs the map loaded. The database row is deleted only if the junior is known in memory.
		if (synonymy.get(specID) != null) {
			String query = "DELETE FROM "+sbdb.DBTableName("synonymy")+ " WHERE spec_id="+specID
					+" AND sch_id="+getSchID();

			try(Statement stmt = sbdb.getDatabase().createStatement()){
				stmt.executeUpdate(sbdb.modQuery(query));
			}

			synonymy.remove(specID);
		}
	}
	
	/**Deletes all junior synonyms that reference the taxon as preferred*/
	void deleteSyn(int specID) throws SQLException, SBPermissionException {
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		try(Statement stmt = sbdb.getDatabase().createStatement()){
			String query = "DELETE FROM "+sbdb.DBTableName("synonymy")+
					" WHERE pref="+specID+" AND sch_id="+getSchID();
			stmt.executeUpdate(sbdb.modQuery(query));
		}
		
		// The database rows are deleted before the in-memory entries, so an SQL failure leaves the
		// map unchanged.
		removeSyn(specID);
	}

	
	/**Removes all junior references for a preferred*/
	private void removeSyn(int specID) {
		Set<Entry<Integer, Integer>> set = synonymy.entrySet();
		Iterator<Entry<Integer, Integer>> it = set.iterator();
		Entry<Integer, Integer> entry;
		while(it.hasNext()) {
			entry = it.next();
			if(entry.getValue()==specID)
				it.remove();
		}
	}

	/**Updates the synonyms for a particular prefID; removes any previous synonymy*/
	void updateSyn(int prefID, List<Integer> juniorSynonyms) throws SQLException, SBException, SBPermissionException {
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		if(synonymy==null)
			load();
		
		//do not allow any preferred taxa to become a junior
		if(juniorSynonyms.contains(prefID))
			throw new IllegalStateException("Can't be a junior synonym of itself");
		// Rejects any junior that is already some taxon's preferred, so the map never chains, e.g.
		// 5->7 followed by 7->9.
		Set<Entry<Integer,Integer>> set = synonymy.entrySet();
		for(Entry<Integer,Integer> entry : set) {
			for(Integer juniorID : juniorSynonyms) {
				if(entry.getValue().intValue()==juniorID.intValue()) {
					throw new SBException("Taxon: "+juniorID+" is already a preferred term");
				}
			}
		}
		// A preferred taxon that is itself a junior would make a chain, e.g. 5->7 with 7->9.
		if(!juniorSynonyms.isEmpty() && synonymy.containsKey(prefID))
			throw new SBException("Taxon: "+prefID+" is already a synonym");

		// Replaces the whole set: old juniors of prefID are deleted first, and then only the given
		// list is inserted.
		deleteSyn(prefID); //delete any existing juniors of this preferred taxon
		
		if(!juniorSynonyms.isEmpty()) {
			try(Statement stmt = sbdb.getDatabase().createStatement()){
				String deleteSQL,insertSQL;
				for(Integer juniorID : juniorSynonyms) {
					//first remove any references for junior taxa -- each junior can also an only have one preferred
					deleteSQL = "DELETE FROM "+sbdb.DBTableName("synonymy")+ " WHERE spec_id="+juniorID
							+" AND sch_id="+getSchID();
					// This delete is not passed through modQuery, unlike the insert that follows.
					stmt.executeUpdate(deleteSQL);

					//next insert the preferred mapping
					insertSQL = "INSERT INTO "+sbdb.DBTableName("synonymy")+
							" (spec_id,pref,sch_id) VALUES ("+juniorID+","+prefID+","+getSchID()+")";
					stmt.executeUpdate(sbdb.modQuery(insertSQL));
				}
			}
		}

		// put replaces any earlier preferred taxon of a junior, matching the DELETE done before
		// each INSERT.
		for(Integer juniorID : juniorSynonyms)
			synonymy.put(juniorID, prefID);
	}
	
	/**True if synonyms exist*/
	public boolean hasSynonyms() {
		if(synonymy==null || synonymy.isEmpty())
			return false;
		return true;
	}
	
	/**Returns a copy of the synonyms, loading them first if needed
	 * Key=junior synonym ID
	 * Value=preferred synonym ID*/
	public HashMap<Integer,Integer> getSynonyms() throws SQLException {
		if(synonymy==null)
			load();
		// Returns a copy, so callers cannot change the scheme's map.
		return new HashMap<>(synonymy);
	}

	/**Returns the number of terms in the scheme, checking the database count against the loaded synonyms*/
	public int getNTerms() throws SQLException, SBException {
		//get the database
		int nTerms=0;
		try(Statement stmt = sbdb.getDatabase().createStatement()){
			String query = "SELECT count(spec_id) as nterms FROM "+sbdb.DBTableName("SYNONYMY")+
					" WHERE sch_id="+getSchID();
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
			if(rs.next())
				nTerms = rs.getInt("nterms");
			
			// Loads after the count query so the two sizes can be compared. A mismatch means the
			// database and the cached map disagree.
			if(synonymy==null)
				load();
			if(nTerms != synonymy.size())
				throw new SBException("Number of terms from scheme: "+getSchID()+
						" does not match synonyms loaded: "+nTerms+" vs. "+synonymy.size());
		}
		return nTerms;
	}

	/**Removes a synonymy schemem and all associated records
	 * @throws java.sql.SQLException*/
	void delete() throws SQLException, SBPermissionException {
		// The default scheme is never deleted; the call returns without error.
		if(getSchID()==1)
			return;
		
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		//get the database
		String query = "DELETE FROM "+sbdb.DBTableName("synonymy")+
				" WHERE sch_id="+getSchID();
		try(Statement stmt = sbdb.getDatabase().createStatement()){
			stmt.executeUpdate(sbdb.modQuery(query));
			
			query = "DELETE FROM "+sbdb.DBTableName("synsch")+
					" WHERE sch_id="+getSchID();
			stmt.executeUpdate(sbdb.modQuery(query));
		}
	}
	
	/**Renames the scheme; fails if a scheme with that name already exists*/
	public void updateName(String name) throws SQLException, SBException, InvalidFieldException, SBPermissionException {
		if(name.equals(getName()))
			return;
		if(!SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

		//get the database
		try(Statement stmt = sbdb.getDatabase().createStatement()){
			String query = "SELECT sch_id FROM "+sbdb.DBTableName("synsch")+
					" WHERE ucase(name)="+SB.DBString(name.toUpperCase());
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
			if(rs.next())
				throw new InvalidFieldException("Scheme already exists");

			query = "UPDATE "+sbdb.DBTableName("synsch")+
					" SET name="+SB.DBString(name)+
					" WHERE sch_id="+getSchID();
			int nRecordsUpdated = stmt.executeUpdate(sbdb.modQuery(query));
			// Exactly one row must match this scheme's ID, or the in-memory name is left as it
			// was.
			if(nRecordsUpdated!=1)
				throw new SBException("Cannot update synonym scheme name");
			setName(name);
		}
	}
	
	/**Writes pertinent information to XML using synonym scheme name and species names (not IDs) for each entry
	 * The scheme's database must be offline (non-database)
	 * @param out The BufferedWriter associated with the XML document
	 * @param indent The number of spaces to indent when writing each line (>=0)
	 * @throws java.io.IOException Thrown if error occurs writing to disk
	 * @throws java.sql.SQLException Thrown if a database error occurs
	 * @throws util.SBException Thrown if other errors occur - some of which are probably due to data discrepencies or corruption*/
	public void writeXML(BufferedWriter out, int indent) throws IOException, SQLException, SBException  {
		// Checked only when assertions are enabled. Every junior and preferred ID must resolve to
		// a taxon, or the getTaxon(...).toString call fails.
		assert(!sbdb.isConnected());

		String ind = new String();
		while (ind.length() < indent)
			ind = ind + " ";
		// Entry lines use twice the requested indent and child lines three times, e.g. an indent
		// of 2 gives 4 and 6 spaces.
		String ind2 = ind + ind + ind;
		ind = ind + ind;

		out.write(ind+"<SchemeID>"+getSchID()+"</SchemeID>\n");
		out.write(ind+"<SchemeName>"+SB.getXMLstring(getName())+"</SchemeName>\n");

		Iterator<Entry<Integer,Integer>> it = synonymy.entrySet().iterator();
		Entry<Integer,Integer> entry;
		while(it.hasNext()) {
			entry = it.next();
			out.write(ind+"<Entry Species=\""+SB.getXMLstring(sbdb.getTaxon(entry.getKey()).toString(false))+"\">\n");			
			out.write(ind2+"<SpeciesID>"+String.valueOf(entry.getKey())+"</SpeciesID>\n");
			out.write(ind2+"<Pref>"+SB.getXMLstring(sbdb.getTaxon(entry.getValue()).toString(false))+"</Pref>\n");
			out.write(ind2+"<PrefID>"+String.valueOf(entry.getValue())+"</PrefID>\n");
			out.write(ind+"</Entry>\n");
		}
	}

	// PACKAGE MEMBERS - STATIC METHODS
	
	/**Loads all synonymy schemes from the database
	 * @return Loaded map - never returns empty; in the case of no schemes existing, always creates the default one*/
	static HashMap<Integer,SynonymScheme> getSchemes(SBdb sbdb) throws SQLException {
		// Always holds scheme 1 with DEFAULT_TEXT, even offline. A stored row for ID 1 does not
		// replace it, so that row's name is ignored.
		HashMap<Integer,SynonymScheme> schemes = new HashMap<Integer,SynonymScheme>();		
		
		//create the default scheme even in the case of no database
		schemes.put(1,new SynonymScheme(sbdb,1,DEFAULT_TEXT));
		
		//try to find additional schemes in database
		if(sbdb.isConnected()) {
			//query database to get list of schemes
			Statement stmt = sbdb.getDatabase().createStatement();
			String query = "SELECT sch_id,name FROM "+sbdb.DBTableName("SYNSCH");
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
	
			int ID; String name;
			while(rs.next()) {
				ID = rs.getInt("sch_id");
				name = rs.getString("name");
				if(schemes.get(ID)==null)
					schemes.put(ID, new SynonymScheme(sbdb,ID,name));
				else if(ID!=1)
					System.out.println("Duplicate Synonym Scheme: "+ID+","+name);
			}
		}
		
		return schemes;
	}
	

}
