/*
 * Caches per-specimen notes, references and URLs from three database tables, keyed by spec_id, so
 * that loading a taxon queries the database only for specimens that have at least one of them.
 * loadNotesAndRefs builds the map lazily through init on first use, then hands off to the taxon's
 * own loader only when an entry exists. updateNoteRefs keeps the map in step after a taxon's
 * notes, references or URL are edited.
 */
package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Logger;

public class TaxonReferenceCache {

    private final static Logger LOGGER = Logger.getLogger(TaxonReferenceCache.class.getName());

    /**
     * Each field stays null when its table has no non-empty row for the specimen; specID is set
     * only by updateNoteRefs.
     */
    private static class CachedTaxonReference {

        int specID;
        String notes;
        String refs;
        String url;
    }

    /**
     * Stays null until init runs against a connected database; null means not loaded yet.
     */
    private HashMap<Integer, CachedTaxonReference> cache;

    void init(SBdb sbdb) throws SQLException {

        // Returning here leaves cache null, so a later call tries again.
        if (!sbdb.isConnected()) {
            return;
        }

        LOGGER.info("Cacheing notes, references and urls...");

        // The map exists before any query runs, so if a query throws, a partly filled, non-null
        // cache remains and is not reloaded.
        cache = new HashMap<>();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            String sql = "SELECT spec_id, notes FROM " + sbdb.DBTableName("TXNOTES");

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                String notes = rs.getString("notes");

                // Null or empty values create no entry; for duplicate spec_id rows the last one
                // read wins, e.g. "a" then "b" keeps "b".
                if (notes == null || notes.isEmpty()) {
                    continue;
                }

                CachedTaxonReference rc = cache.get(specID);
                if (rc == null) {
                    rc = new CachedTaxonReference();
                    rc.notes = notes;
                    cache.put(specID, rc);
                } else {
                    rc.notes = notes;
                }
            }

            sql = "SELECT spec_id, reference FROM " + sbdb.DBTableName("TXREFS");
            // Running a new query on the same Statement closes the previous ResultSet under JDBC
            // rules.
            rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                String refs = rs.getString("reference");

                if (refs == null || refs.isEmpty()) {
                    continue;
                }

                CachedTaxonReference rc = cache.get(specID);
                if (rc == null) {
                    rc = new CachedTaxonReference();
                    rc.refs = refs;
                    cache.put(specID, rc);
                } else {
                    rc.refs = refs;
                }
            }

            sql = "SELECT spec_id, url FROM " + sbdb.DBTableName("TXURL");
            rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                String url = rs.getString("url");

                if (url == null || url.isEmpty()) {
                    continue;
                }

                CachedTaxonReference rc = cache.get(specID);
                if (rc == null) {
                    rc = new CachedTaxonReference();
                    rc.url = url;
                    cache.put(specID, rc);
                } else {
                    rc.url = url;
                }
            }
        }
    }

    void loadNotesAndRefs(SBdb db, Statement dbStmt, Taxon taxon) throws SQLException {

        // Lazily loads on first use; if the database is disconnected the cache stays null and
        // init is retried on a later call.
        if (cache == null) {
            init(db);
            if (cache == null) {
                return;
            }
        }

        // Only whether an entry exists matters here; the cached strings are not read.
        CachedTaxonReference rc = cache.get(taxon.getSpecID());
        if (rc != null) {
            taxon.loadNotesAndRefs(dbStmt);
        }
    }

    void updateNoteRefs(Taxon taxon, String notes, String reference, String url) {
        // Before the first load, edits are not recorded; init fills the cache later.
        if (cache == null) {
            return;
        }

        CachedTaxonReference rc = cache.get(taxon.getSpecID());
        if (rc == null) {
            rc = new CachedTaxonReference();
            rc.specID = taxon.getSpecID();
            cache.put(taxon.getSpecID(), rc);
        }
        // All three are overwritten, nulls included, and the entry is kept even when all are null.
        rc.notes = notes;
        rc.refs = reference;
        rc.url = url;
    }
}
