/*
 * Looks up, lists, counts per genus, matches, adds and deletes taxa identified by specID. Matching
 * and adding may throw SuppressedSQLException. Deletion can report progress to a monitor, and the
 * single-argument form runs without one.
 */
package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;
import com.valdetix.util.process.ProgressMonitor;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import model3.exception.SuppressedSQLException;

public interface TaxonService {

    int getTaxonCountForGenus(int genID);

    Optional<Taxon> findTaxon(int specID);

    List<Taxon> getAllTaxa();

    List<Taxon> findMatchingTaxa(Taxon t, Discipline discipline, SearchMode searchMode) throws SuppressedSQLException;

    Taxon addTaxon(Taxon taxon) throws SuppressedSQLException;

    /**
     * @param progressMonitor may be null
     */
    void deleteTaxa(Collection<Integer> specIDs, ProgressMonitor progressMonitor);

    /**
     * Passes a null monitor, which the two-argument form accepts.
     */
    default void deleteTaxa(Collection<Integer> specIDs) {
        deleteTaxa(specIDs, null);
    }
}
