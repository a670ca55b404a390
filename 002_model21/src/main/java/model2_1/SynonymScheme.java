package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Class to manage synonym schemes.
 * This is used to group sets of synonym mappings under a named scheme.
 *
 * A synonym is considered a misnamed or aliased taxon (or a different spelling
 * of the same taxon) which maps directly to the same Concept, but is not the
 * preferred term. This direct mapping ensures that query results are consistent
 * and predictable, regardless of which synonym was originally selected by the user.
 *
 * This object maps an SBTaxon referred to as a Species in the database to SBTaxon
 * refered to as a Preferred Term in the database, which is uusally the more
 * modern term.
 * */

public class SynonymScheme {

    /**
     * Database handle used for every statement; in a workspace copy it is the workspace, not the
     * source database.
     */
    private final SBdb sbdb;

    /**
     * Scheme key in SYNSCH and SYNONYMY; ID 1 is the default scheme, which delete() never removes.
     */
    private final int ID;

    private String name;

    // default text for scheme
    public static final String DEFAULT_TEXT = "Default scheme";

    // this contains map of subsidary synonyms to parent
    // 1st Integer is the synonym taxa ID; 2nd is the parent taxon ID
    private HashMap<Integer,Integer> synonymy = null;

    //constructor for a new scheme
    SynonymScheme(SBdb sbdb, String name) throws SQLException, SBPermissionException {
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        this.sbdb = sbdb;
        // The ID is taken before the INSERT, so a failed insert still consumes a control number.
        this.ID = sbdb.nextControl("SYNSCH", "SCH_ID");

        // then insert the new scheme
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            String sql = "INSERT INTO " + sbdb.DBTableName("synsch")
                       + " (sch_id,name) VALUES ("
                       + ID + "," + SB.DBString(name) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));

            // The name is set only after the row is written, so a failed insert leaves no scheme
            // object with a name.
            this.name = name;
        }

    }
    // constructor for an existing scheme
    SynonymScheme(SBdb db, int ID, String name) {
        this.sbdb = db;
        this.ID = ID;
        this.name = name;
    }

    // getter(s)
    public String getName() { return name; }
    public int getSchID() { return ID; }

    // overrides
    @Override
    public String toString() { return getName(); }

    /**
     * Loads synonyms (species, pref pairs) into internal list.
     * @throws SQLException
     * */
    void load() throws SQLException {
        // Reusing the map keeps any caller-free reload cheap; every mapping is replaced by the
        // database contents.
        if (synonymy == null) {
            synonymy = new HashMap<>();
        } else {
            synonymy.clear();
        }

        String sql = "SELECT spec_id,pref FROM " + sbdb.DBTableName("SYNONYMY")
                   + " WHERE sch_id=" + ID;

        try (Statement stmt = sbdb.getDatabase().createStatement();) {
             ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
             while (rs.next()) {
                 int specID = rs.getInt("spec_id");
                 int prefID = rs.getInt("pref");

                 // Keys are unique per species, so a second row with the same spec_id overwrites
                 // the earlier preferred term.
                 synonymy.put(specID, prefID);
             }
        }
    }

    /**
     * Adds a synonym entry to internal list.
     * Used by workspace when loading files
     * NO DUPLICATES!
     * @param specID
     * @param prefID
     * @throws SBException if sbdb is connected or specID already has a different preferred term
     * */
    void addSyn(int specID, int prefID) throws SBException {
        // Only disconnected instances (workspaces) may take in-memory entries, since nothing here
        // is written to the database.
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to add synonymy to connected instance");
        }

        if (synonymy == null) {
            synonymy = new HashMap<>();
        }

        // Re-adding an identical pair is a no-op; only a conflicting preferred term is rejected.
        if (synonymy.get(specID) != null) {
            // allow if the preferred taxa id is same as already set
            if (prefID == synonymy.get(specID).intValue()) {
                return;
            } else {
                throw new SBException("Attempt to add preferred term for" +
                                      " specID: " + specID + " which already" +
                                      " has preferred term: " + prefID);
            }
        }
        synonymy.put(specID, prefID);
    }

    /**
     * Create copy for workspace.
     * @param ws associated with new instance
     * @param removeNonWorkspaceTaxa if true, any taxa not in ws taxa are removed
     * @return new instance
     * @throws java.sql.SQLException
     * */
    SynonymScheme copyToWorkspace(SBdb ws, boolean removeNonWorkspaceTaxa) throws SQLException {
        // The copy keeps this scheme's ID and name so schemes line up between the database and the
        // workspace.
        SynonymScheme wsSch = new SynonymScheme(ws, ID, name);

        // copy synonymy
        if (synonymy == null) { load(); }
        wsSch.synonymy = new HashMap<>();
        wsSch.synonymy.putAll(synonymy);

        // remove any non workspace taxa
        if (removeNonWorkspaceTaxa) {
            Iterator<Map.Entry<Integer, Integer>> it = wsSch.synonymy.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = it.next();

                // An entry survives only when both its species and its preferred taxon exist in
                // the workspace, so no mapping points at a missing taxon.
                if ((ws.getTaxon(entry.getKey())  == null) ||
                    (ws.getTaxon(entry.getValue()) == null))
                {
                    it.remove();
                }
            }
        }

        return wsSch;
    }

    /**
     * Get preferred term for species.
     * @param specID
     * @return preferred term for specID, or 0 if none set
     * @throws SQLException
     * */
    int getPref(int specID) throws SQLException {
        // Synonymy loads lazily on first query; 0 is returned for unmapped species, so 0 must not
        // be a real taxon ID here.
        if (synonymy == null) { load(); }
        Integer pref = synonymy.get(specID);
        if (pref != null) { return pref.intValue(); }
        else                 { return 0;              }
    }

    /**
     * Returns Collection of synonyms (species) for prefTaxon.
     * @param prefID
     * @return List containing the IDs of the synonyms of prefID
     * @throws SQLException
     * @throws SBException
     * */
    List getSyn(int prefID) throws SQLException, SBException {
        if (synonymy == null) { load(); }
        // Lists every species whose preferred term is prefID, in map iteration order; empty if
        // none.
        List<Integer> syn = new LinkedList<Integer>();
        Set<Map.Entry<Integer,Integer>> set = synonymy.entrySet();
        for (Map.Entry<Integer,Integer> entry : set) {
            if (entry.getValue().intValue() == prefID) {
                syn.add(entry.getKey());
            }
        }

        return syn;
    }

    /**
     * Remove specID taxon from synonymy list.
     * Removes from database and this object.
     * @param specID
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     */
    void remove(int specID) throws SQLException, SBPermissionException {
        // verify synonymy is loaded
        if (synonymy == null) { load(); }

        // Drops both directions: the species' own mapping, then every mapping that uses it as
        // preferred term.
        delete(specID);
        deleteSyn(specID);
    }

    /**
     * Just removes any references to specID taxon from synonymy.
     * Does nothing if synonymy is not loaded.
     * @param specID
     * @throws java.sql.SQLException
     * @throws util.SBPermissionException
     */
    void removeRefs(int specID) throws SQLException, SBPermissionException {
        // nothing to do if synonymy is not loaded
        if (synonymy == null) { return; }

        // remove this as species
        synonymy.remove(specID);

        // remove this as preferred term of any synonyms
        removeSyn(specID);
    }

    // delete entry for species from database and list
    void delete(int specID) throws SQLException, SBPermissionException {
        // Permission is checked before the lookup, so a denied caller fails even when there is
        // nothing to delete.
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // The database row is deleted only when the species is in the loaded map; this assumes the
        // map matches the table.
        if (synonymy.get(specID) != null) {
            String sql = "DELETE FROM " + sbdb.DBTableName("synonymy")
                       + " WHERE spec_id=" + specID
                       + " AND sch_id="     + ID;

            try (Statement stmt = sbdb.getDatabase().createStatement();) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            synonymy.remove(specID); //from list
        }
    }

    /**
     * Deletes all mappings with specID as preferred term from database and list.
     * Compare to delete() which deletes the mapping of specID itself.
     * */
    void deleteSyn(int specID) throws SQLException, SBPermissionException {

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // Issues the DELETE even if no mapping in memory uses specID as preferred term.
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            String sql = "DELETE FROM " + sbdb.DBTableName("synonymy")
                       + " WHERE pref=" + specID
                       + " AND sch_id=" + ID;

            stmt.executeUpdate(sbdb.modQuery(sql));
        }

        // remove from list
        removeSyn(specID);
    }

    // removes specID as parent from list (if it exists)
    private void removeSyn(int specID) {
        // Removal goes through the iterator to avoid a ConcurrentModificationException while
        // scanning values.
        Set<Map.Entry<Integer,Integer>> set = synonymy.entrySet();
        Iterator<Map.Entry<Integer,Integer>> it = set.iterator();
        while (it.hasNext()) {
           Map.Entry<Integer,Integer> entry = it.next();
           if (entry.getValue().intValue() == specID) {
               it.remove(); // from set
           }
        }
    }

    // Update Collection of synonyms (species) for prefTaxon
    void updateSyn(int specID, List<Integer> syn) throws SQLException,
                                                       SBException,
                                                       SBPermissionException {

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // ensure synonymy is loaded
        if (synonymy == null) {load();}

        /*
         * This checks that a preferred term is not changed to a
         * subsidiary (i.e. loops should not be allowed).
         */
        if (!syn.isEmpty() && synonymy.containsKey(specID)) {
            throw new SBException("Taxon: " + specID + " is already a synonym");
        }
        Set<Map.Entry<Integer,Integer>> set = synonymy.entrySet();
        // Rejects any new synonym that is already a preferred term, so a chain like A to B to C
        // cannot form.
        for (Map.Entry<Integer,Integer> entry : set) {
            for (Integer synID : syn) {
                if (entry.getValue().intValue() == synID.intValue()) {
                    throw new SBException("Taxon: " + synID + " is already a preferred term");
                }
            }
        }

        // delete any previous mappings for specID
        deleteSyn(specID);

        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            // add to database
            for (Integer synID : syn) {
                String sql = "INSERT INTO " + sbdb.DBTableName("synonymy")
                           + " (spec_id,pref,sch_id)"
                           + " VALUES (" + synID
                                   + "," + specID
                                   + "," + ID + ")";

                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

        // add to internal list
        for (Integer synID : syn) {
            // The map changes only after every insert succeeded.
            synonymy.put(synID, specID);
        }
    }

    // Returns any synonyms for the scheme
    public boolean hasSynonyms() {
        // Does not load; an unloaded scheme reports no synonyms even if the table has rows.
        if (synonymy == null || synonymy.isEmpty()) { return false; }
        return true;
    }

    public HashMap<Integer,Integer> getSynonyms() throws SQLException {
        // ensure synonymy is loaded
        if (synonymy == null) {load();}

        // return a copy
        return new HashMap<>(synonymy);
    }

    // Returns number of terms in scheme
    public int getNTerms() throws SQLException, SBException {
        int nTerms = 0;
        // Compares the database count to the loaded map and throws on mismatch, so it doubles as a
        // consistency check.
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
             String sql = "SELECT count(spec_id) as nterms "
                        + "FROM " + sbdb.DBTableName("SYNONYMY")
                        + " WHERE sch_id=" + ID;
             ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
             if (rs.next()) {
                 nTerms = rs.getInt("nterms");
             }

             // check with size of currently loaded scheme
             if (synonymy == null) {load(); }
             if (nTerms != synonymy.size()) {
                 throw new SBException("Number of terms from scheme: " + ID +
                                       " does not match synonyms loaded: " +
                                       nTerms + " vs. " + synonymy.size());
             }
        }

        return nTerms;
    }

    // delete the scheme from database
    void delete() throws SQLException, SBPermissionException {

        // don't delete default scheme
        if (ID == 1) { return; }

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // delete from SYNONMY
        String sql = "DELETE FROM " + sbdb.DBTableName("synonymy")
                   + " WHERE sch_id=" + ID;
        // Mappings go first, then the scheme row, so no SYNONYMY rows are left for a missing
        // scheme.
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            stmt.executeUpdate(sbdb.modQuery(sql));

            // then delete scheme from SYNSCH
            sql = "DELETE FROM " + sbdb.DBTableName("synsch")
                + " WHERE sch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    // update name
    public void setName(String name) throws SQLException, SBException, InvalidFieldException, SBPermissionException {

        // skip if same name
        if (name.equals(this.name)) { return; }

        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            // check for existing name
            String sql = "SELECT sch_id FROM " + sbdb.DBTableName("synsch")
                       + " WHERE ucase(name)=" + SB.DBString(name.toUpperCase());
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                throw new InvalidFieldException("Scheme already exists");
            }

            sql = "UPDATE " + sbdb.DBTableName("synsch")
                + " SET name=" + SB.DBString(name)
                + " WHERE sch_id=" + ID;
            // Exactly one row must change; zero means the scheme ID is not in the table.
            if (stmt.executeUpdate(sbdb.modQuery(sql)) != 1) {
                throw new SBException("Cannot update synonym scheme name");
            }

            // update internal
            this.name = name;
        }
    }

    // write xml element for scheme
    public void writeXML(BufferedWriter out, int indent) throws IOException, SQLException, SBException {
        // XML is written only from disconnected instances; synonymy must already be set, since it
        // is not loaded here.
        assert(!sbdb.isConnected());

        // add indents
        String ind = new String();
        while(ind.length() < indent) { ind += " "; }

        // With indent 2, entries get 4 spaces and their child elements 6.
        String ind2 = new String(ind+ind+ind);
        ind = ind + ind;

        out.write(ind+"<SchemeID>" + ID + "</SchemeID>\n");
        out.write(ind+"<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");

        Iterator<Map.Entry<Integer, Integer>> it = synonymy.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            out.write(ind+"<Entry Species=\"" +
                      SB.getXMLstring(sbdb.getTaxon(entry.getKey()).toString(false))
                      + "\">\n");
            out.write(ind2+"<SpeciesID>" + entry.getKey() + "</SpeciesID>\n");
            out.write(ind2+"<Pref>"
                      + SB.getXMLstring(sbdb.getTaxon(entry.getValue()).toString(false))
                      + "</Pref>\n");
            out.write(ind2+"<PrefID>" + entry.getValue()+"</PrefID>\n");
            out.write(ind+"</Entry>\n");
        }
    }

    // static method to read synonym schemes
    static HashMap<Integer,SynonymScheme> getSchemes(SBdb sbdb) throws SQLException {
        HashMap<Integer,SynonymScheme> schemes = new HashMap<>();

        // initialize with default scheme
        schemes.put(1, new SynonymScheme(sbdb, 1, SynonymScheme.DEFAULT_TEXT));

        if (sbdb.isConnected()) {
            // Statement and result set are not closed here.
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "SELECT sch_id,name FROM " + sbdb.DBTableName("SYNSCH");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int ID = rs.getInt("sch_id");
                String name = rs.getString("name");

                // found a new scheme
                if (schemes.get(ID) == null) {
                    schemes.put(ID, new SynonymScheme(sbdb, ID, name));
                }
                // duplicate scheme
                else if (ID != 1) {
                    System.out.println("Duplicate Synonym Scheme: " + ID + "," + name);
                }
            }
        }

        return schemes;
    }
}
