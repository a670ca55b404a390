/*
 * Builds an in-memory map from taxon spec ID to notes, reference and URL text, read from the
 * TXNOTES, TXREFS and TXURL tables. init must run against a connected database before the map
 * exists, and until then updateNoteRefs does nothing. A spec ID gets an entry only when at least
 * one of its three values is non-empty. updateNoteRefs later replaces all three values for a
 * taxon.
 */
package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This class will cache notes, references and URL elements
 */
public class TaxonReferenceCache {

    private static final Logger LOGGER = Logger.getLogger(TaxonReferenceCache.class.getName());
    /**
     * Keyed by spec ID; null until init runs against a connected database.
     */
    private HashMap<Integer, CachedTaxonReference> cache;

    private static class CachedTaxonReference {

        /**
         * Set only by updateNoteRefs; entries made in init leave it at 0, and their ID is held by
         * the map key.
         */
        int specID;
        String notes;
        String refs;
        String url;
    }

    /**
     * Replaces any earlier map with a new one. Each query fills one field and creates an entry at
     * the first non-empty value for a spec ID; when a table has several rows for one ID, the last
     * row read wins. One Statement serves all three queries, and try-with-resources closes it.
     */
    void init(SBdb sbdb) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }

        LOGGER.info("Cacheing notes, references and urls...");

        cache = new HashMap<Integer, CachedTaxonReference>();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            String sql = "SELECT spec_id, notes FROM " + sbdb.DBTableName("TXNOTES");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                String notes = rs.getString("notes");
                if (notes != null && !notes.isEmpty()) {
                    CachedTaxonReference rc = cache.get(specID);
                    if (rc == null) {
                        rc = new CachedTaxonReference();
                        rc.notes = notes;
                        cache.put(specID, rc);
                    } else {
                        rc.notes = notes;
                    }
                }
            }

            sql = "SELECT spec_id, reference FROM " + sbdb.DBTableName("TXREFS");
            rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                String refs = rs.getString("reference");
                if (refs != null && !refs.isEmpty()) {
                    CachedTaxonReference rc = cache.get(specID);
                    if (rc == null) {
                        rc = new CachedTaxonReference();
                        rc.refs = refs;
                        cache.put(specID, rc);
                    } else {
                        rc.refs = refs;
                    }
                }
            }

            sql = "SELECT spec_id, url FROM " + sbdb.DBTableName("TXURL");
            rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                String url = rs.getString("url");
                if (url != null && !url.isEmpty()) {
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
    }

    /**
     * Overwrites all three values, even with null or empty ones that init would skip, and creates
     * the entry if the taxon had none.
     */
    void updateNoteRefs(Taxon taxon, String notes, String reference, String url) {

        if (cache == null) {
            return;
        }

        CachedTaxonReference rc = cache.get(taxon.getSpecID());

        if (rc == null) {
            rc = new CachedTaxonReference();
            rc.specID = taxon.getSpecID();
            cache.put(taxon.getSpecID(), rc);
        }

        rc.notes = notes;
        rc.refs = reference;
        rc.url = url;
    }
}
