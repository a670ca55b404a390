package com.valdetix.model3.taxon;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Synonym schemes: each maps taxa (specID) to their preferred taxa.
 */
public interface SynonymService {

    /**
     * The TaxonService is passed in to turn the preferred specID into a Taxon.
     */
    Optional<Taxon> getPreferredTerm(int synSchID, int specID, TaxonService taxonService);

    String getSchemeName(int synSchID);

    void setSchemeName(int synSchID, String name);

    List<Integer> getAllSchemeIDs();

    /**
     * @return specID to preferred specID
     */
    Map<Integer, Integer> getSchemeEntries(int synSchID);

    void addSynonym(int synSchID, int specID, int preferredSpecID);
}
