/*
 * Caches the rows of the speciestype table as an id-to-description map, loaded on first use, with
 * a null map meaning not yet loaded. Loading makes sure a row with id 0 exists. Lookups read only
 * the map, while add, update and delete write the table, commit, and then change the map so it
 * keeps mirroring the table. Update and delete also notify the service's listeners. SQL failures
 * are rethrown through SuppressedSQLException.withRollback, and since no method declares
 * SQLException, callers get an unchecked exception.
 */
package com.valdetix.model3.well.analysis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import model3.ConnectionProvider;
import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.StringUtils;

import util.SB;

/**
 * Provides access and maintenance of species types that are stored in the database.
 */
public class SpeciesTypeServiceDbImpl implements SpeciesTypeService {

    /**
     * Description given to species type id 0, which loadSpecTypes inserts into the table when that
     * row is missing.
     */
    public static final String specTypeDefault = "<no sub-type>";

    private final ConnectionProvider sbdb;
    /**
     * Null until loadSpecTypes runs, and null again after a failed load; the methods that read it
     * check for null and load first.
     */
    private HashMap<Integer, String> specTypes = null;

    public SpeciesTypeServiceDbImpl(ConnectionProvider sbdb) {
        this.sbdb = sbdb;
    }

    /**
     * The map is created before the query runs; if loading throws, the map is cleared back to null
     * so the next use retries the load.
     */
    private void loadSpecTypes() {
        specTypes = new HashMap<>();
        try {
            String sql = "SELECT spec_type_id, descr FROM " + sbdb.DBTableName("speciestype");
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    specTypes.put(rs.getInt("spec_type_id"), rs.getString("descr"));
                }

                // If the default spec type doesn't exist, create now:
                if (specTypes.get(0) == null) {
                    // Runs only when the query returned no row for id 0, and only after the result
                    // set has been read to the end, because reusing the statement closes that
                    // result set.
                    sql = "INSERT INTO " + sbdb.DBTableName("speciestype")
                            + " (spec_type_id, descr) VALUES (0," + SB.DBString(specTypeDefault) + ")";
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
            }
            // Placed after the try-with-resources so id 0 maps to the default description whether
            // the row was just inserted or already there; a stored description for id 0 is
            // replaced in the cache by the default.
            specTypes.put(0, specTypeDefault);
        } catch (SQLException e) {
            specTypes = null;
            throw SuppressedSQLException.withRollback("Error loading species types", e, sbdb);
        }
    }

    @Override
    public Optional<SpeciesType> getSpeciesType(int specTypeID) {
        if (specTypes == null) {
            loadSpecTypes();
        }
        if (specTypes.get(specTypeID) == null) {
            return Optional.empty();
        }
        return Optional.of(new SpeciesType(specTypeID, specTypes.get(specTypeID)));
    }

    @Override
    public Optional<SpeciesType> findSpeciesType(String specType) {
        // Null or blank input returns empty before the cache is touched, so such a call never
        // triggers loading.
        if (StringUtils.isBlank(specType)) {
            return Optional.empty();
        }
        if (specTypes == null) {
            loadSpecTypes();
        }
        Iterator<Integer> it = specTypes.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            // Case-insensitive linear scan; if two descriptions differ only in case, the one
            // returned is whichever comes first in the HashMap's iteration order.
            if (specTypes.get(key).equalsIgnoreCase(specType)) {
                return Optional.of(new SpeciesType(key, specTypes.get(key)));
            }
        }
        return Optional.empty();
    }

    @Override
    public SpeciesType getAddSpeciesType(String specType) {
        // -1 marks "not found": for a description absent from the cache, the id comes from
        // nextControl, the row is inserted and committed, and only then cached, so a failed insert
        // leaves the cache unchanged.
        int typeID = findSpeciesType(specType).map(SpeciesType::specTypeID).orElse(-1);
        if (typeID < 0) {
            try {
                typeID = sbdb.nextControl("speciestype", "spec_type_id");
                String sql = "INSERT INTO " + sbdb.DBTableName("SPECIESTYPE")
                        + " (spec_type_id, descr) VALUES (" + typeID + "," + SB.DBString(specType) + ")";
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                sbdb.commit();
                specTypes.put(typeID, specType);
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error inserting species type", e, sbdb);
            }
        }
        return new SpeciesType(typeID, specTypes.get(typeID));
    }

    @Override
    public void addSpeciesType(SpeciesType speciesType) {
        // Always throws; new types come only from getAddSpeciesType, which allocates the id
        // itself.
        throw new IllegalStateException("Species type cannot be added - use getAdd instead");
    }

    public List<SpeciesType> getAllSpeciesTypes() {
        if (specTypes == null) {
            loadSpecTypes();
        }
        // Stream.toList gives an unmodifiable list, in HashMap iteration order rather than sorted
        // by id or description.
        return specTypes.entrySet().stream()
                .map(e -> new SpeciesType(e.getKey(), e.getValue())).toList();
    }

    public SpeciesType updateSpeciesTypeDescription(int specTypeID, String newDescription) {
        if (specTypes == null) {
            loadSpecTypes();
        }

        try {
            String sql = "UPDATE " + sbdb.DBTableName("speciestype") + " SET descr=" + SB.DBString(newDescription)
                    + " WHERE spec_type_id=" + specTypeID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            sbdb.commit();
        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error updating species type description", ex, sbdb);
        }
        // The cache changes only after the commit succeeds; on failure the exception is thrown
        // first and the old description stays cached.
        specTypes.remove(specTypeID);
        specTypes.put(specTypeID, newDescription);
        // Notify all listeners that Species Types have changed:
        getListeners().stream().forEach(SpeciesTypeService.Listener::speciesTypesUpdated);
        return new SpeciesType(specTypeID, newDescription);
    }

    public void deleteSpeciesType(SpeciesType speciesType) {
        if (specTypes == null) {
            loadSpecTypes();
        }
        if (specTypes.get(speciesType.specTypeID()) == null) {
            throw new IllegalArgumentException("No species type to delete:  " + speciesType);
        }
        String sql = "DELETE FROM " + sbdb.DBTableName("speciestype") +
                " WHERE spec_type_id=" + speciesType.specTypeID();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
            // The commit sits inside the try, so a failure in either the delete or the commit goes
            // through the same rollback wrapper, and the cache entry is removed only after both
            // succeed.
            sbdb.commit();
        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error deleting species type", ex, sbdb);
        }
        specTypes.remove(speciesType.specTypeID());
        // Notify all listeners that Species Types have changed:
        getListeners().stream().forEach(SpeciesTypeService.Listener::speciesTypesUpdated);
    }
}
