package model3;

import com.valdetix.model3.taxon.SynonymService;
import com.valdetix.model3.taxon.TaxonService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import model3.exception.SuppressedSQLException;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * A Map of all active synonym schemes, indexed by ID
 */
public class SynSch extends HashMap<Integer, SynonymScheme> implements SynonymService {
    public static final String DEFAULT_TEXT = "Default scheme";
    private final ConnectionProvider conn;

    public SynSch(ConnectionProvider conn) {
        this.conn = conn;
    }
    
    /**
     * Return the preferred synonym of the argument taxon.
     *
     * @param synSchID ID for a Synonymy Scheme
     * @param specID ID for a workspace taxon
     * @param taxonService
     * @return the preferred synonym according to THIS scheme, if any
     * @throws IllegalStateException if the synonymy scheme is unknown
     */
    @Override
    public Optional<com.valdetix.model3.taxon.Taxon> getPreferredTerm(int synSchID, int specID, TaxonService taxonService) {
        // Any ID of zero or below means no scheme is in use, so there is never a preferred term.
        if (synSchID <= 0) {
            return Optional.empty();
        }
        SynonymScheme scheme = get(synSchID);
        if (scheme == null) {
            throw new IllegalStateException("Synonym scheme ID: " + synSchID + " unknown in SBdb.getPreferredTerm");
        }
        try {
            int prefID = scheme.getPref(specID);
            // A preferred ID of zero or less means the taxon has no preferred synonym in this
            // scheme.
            if (prefID > 0) {
                return taxonService.findTaxon(prefID);
            }
            return Optional.empty();
        } catch (SQLException sqlException) {
            throw SuppressedSQLException.withoutRollback(sqlException);
        }
    }

    public List<com.valdetix.model3.taxon.Taxon> getSynonyms(int synSchID, int specID, TaxonService taxonService) {
        SynonymScheme scheme = get(synSchID);
        if (scheme == null) {
            throw new IllegalStateException("Synonym scheme ID: " + synSchID + " unknown in SBdb.getPreferredTerm");
        }
        try {
            return scheme.getSyn(specID).stream()
                    .map(synID -> taxonService.findTaxon(synID))
                    .flatMap(Optional::stream)
                    .toList();
        } catch (SQLException ex) {
            throw SuppressedSQLException.withoutRollback(ex);
        }
    }

    /**
     * This is a utility method to set up the synonym scheme hash. For the schemes
     * themselves we load only the id and a name
     */
    static SynSch initSchemeHeaders(SBdb sbdb) throws SQLException {
        SynSch schemes = new SynSch(sbdb);
        // Scheme 1 is always present, even with no connection or an empty SYNSCH table.
        schemes.put(1, new SynonymScheme(sbdb, 1, DEFAULT_TEXT));
        if (sbdb.isConnected()) {
            String sql;
            ResultSet rs;
            int ID;
            String name;
            Statement stmt = sbdb.getDatabase().createStatement();
            sql = "SELECT sch_id,name FROM " + sbdb.DBTableName("SYNSCH");
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ID = rs.getInt("sch_id");
                name = rs.getString("name");
                // The first row for an ID wins; later duplicates are ignored.
                if (schemes.get(ID) == null) {
                    schemes.put(ID, new SynonymScheme(sbdb, ID, name));
                }
                else {
                    // A database row with ID 1 duplicates the built-in default, so it is expected
                    // and not reported.
                    if (ID != 1) {
                        System.out.println("Duplicate Synonym Scheme: " + ID + "," + name);
                    }
                }
            }
        }
        return schemes;
    }

    @Override
    public void setSchemeName(int synSchID, String name) {
        try {
            get(synSchID).updateName(name);
        } catch (SQLException ex) {
            throw SuppressedSQLException.withoutRollback(ex);
        } catch (SBException | InvalidFieldException | SBPermissionException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public void addSynonym(int synSchID, int specID, int preferredSpecID) {
        get(synSchID).addSyn(specID, preferredSpecID);
    }

    /**
     * A sp is being deleted. Remove all references to its ID in all Synonym schemes
     * The deleted sp. may have been a juniorSyn to another, and it may itself have
     * juniorSyns which must be deleted
     *
     * @param specID ID of the species to delete
     */
    public void removeSpecies(int specID) {
        for (SynonymScheme sSch: values()) {
            sSch.removeRefs(specID);
        }
    }

    /**
     * Delete all earlier links from junior synonyms to the sp being changed
     *
     * @param synSchID ID
     * @param preferredSpecID new preferredSyn ID
     * @param juniorSynonyms list of new junior synonym IDs
     */
    public void updateSynonymy(int synSchID, int preferredSpecID, List<Integer> juniorSynonyms, TaxonService taxonService) {
        // Scheme 0 means no synonymy, so nothing is updated or committed.
        if (synSchID == 0) {
            return;
        }
        SynonymScheme scheme = get(synSchID);
        if (scheme == null) {
            throw new IllegalStateException("Synonym scheme ID: " + synSchID + " unknown");
        }

        // delete this.preferredSyn (if present) as a junior synonym
        getPreferredTerm(synSchID, preferredSpecID, taxonService).
            ifPresent((prefOfPref) -> {
                // Only a warning; the old link is deleted whether or not it was listed.
                if (!juniorSynonyms.contains(prefOfPref.getSpecID())) {
                    System.out.println("Previous preferred term: " + prefOfPref + " is not listed as a junior synonym of: " + preferredSpecID);
                }
                try {
                    scheme.deleteSyn(prefOfPref.getSpecID());
                } catch (SBPermissionException ex1) {
                    throw new IllegalStateException(ex1.getMessage());
                } catch(SQLException e){
                    throw SuppressedSQLException.withRollback("", e, conn);
                }
            });

        // Store the new synonymy and commit
        try {
            // The update and the earlier deletion are committed together; an SQL failure in either
            // step rolls back through conn.
            scheme.updateSyn(preferredSpecID, juniorSynonyms);
            conn.commit();
        } catch (SBException | SBPermissionException ex) {
            throw new IllegalStateException(ex.getMessage());
        } catch (SQLException sql) {
            throw SuppressedSQLException.withRollback("Error updating synonymy", sql, conn);
        }
    }

    /**
     * Return the Scheme Name corresponding to a scheme ID.
     *
     * @param synSchID Synonym Scheme ID
     * @return Scheme name
     */
    @Override
    public String getSchemeName(int synSchID) {
        // An unknown ID gives null from get, so this throws NullPointerException instead of the
        // IllegalStateException used elsewhere.
        return get(synSchID).getName();
    }

    @Override
    public Map<Integer, Integer> getSchemeEntries(int synSchID) {
        try {
            return get(synSchID).getSynonyms();
        }
        catch (SQLException ex) {
            throw SuppressedSQLException.withoutRollback(ex);
        }
    }

    /**
     * Synonymy Scheme ID index.
     *
     * @return all existing Synonymy scheme IDs
     */
    @Override
    public List<Integer> getAllSchemeIDs() {
        // Returns a copy, so changes to the list do not affect the map.
        return new LinkedList<>(keySet());
    }
}
