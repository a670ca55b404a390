/*
 * Finds genera by ID or by matching a query genus under a SearchMode, and adds or updates them;
 * adding may throw SuppressedSQLException.
 */
package com.valdetix.model3.taxon;

import java.util.List;
import java.util.Optional;

import model3.exception.SuppressedSQLException;

public interface GenusService {

    List<Genus> findMatchingGenera(Genus g, SearchMode searchMode);

    Optional<Genus> findGenus(int genID);

    Genus addGenus(Genus genus) throws SuppressedSQLException;

    void updateGenus(int genID, Genus genus);
}
