package com.valdetix.model3.taxon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * In-memory synonym schemes of a workspace. A scheme exists once it has a name or a synonym.
 */
public class SynonymServiceImpl implements SynonymService {

    /** scheme ID to (specID to preferred specID) */
    private final Map<Integer, Map<Integer, Integer>> schemes = new TreeMap<>();
    private final Map<Integer, String> schemeNames = new TreeMap<>();

    @Override
    public Optional<Taxon> getPreferredTerm(int synSchID, int specID, TaxonService taxonService) {
        Map<Integer, Integer> entries = schemes.get(synSchID);
        Integer prefID = entries != null ? entries.get(specID) : null;
        // Empty when the scheme or the entry is missing; otherwise whatever findTaxon returns for
        // the preferred ID.
        return prefID != null ? taxonService.findTaxon(prefID) : Optional.empty();
    }

    /**
     * @return the name, null if not set
     */
    @Override
    public String getSchemeName(int synSchID) {
        return schemeNames.get(synSchID);
    }

    @Override
    public void setSchemeName(int synSchID, String name) {
        // Naming a scheme creates it with no entries, so getAllSchemeIDs lists it.
        schemes.computeIfAbsent(synSchID, id -> new TreeMap<>());
        schemeNames.put(synSchID, name);
    }

    @Override
    public List<Integer> getAllSchemeIDs() {
        // A copy in ascending ID order, which callers may change freely.
        return new ArrayList<>(schemes.keySet());
    }

    @Override
    public Map<Integer, Integer> getSchemeEntries(int synSchID) {
        // A copy. An unknown scheme gives an empty map and is not created.
        return new TreeMap<>(schemes.getOrDefault(synSchID, Map.of()));
    }

    @Override
    public void addSynonym(int synSchID, int specID, int preferredSpecID) {
        // A second synonym for the same specID replaces the first.
        schemes.computeIfAbsent(synSchID, id -> new TreeMap<>()).put(specID, preferredSpecID);
    }
}
