/*
 * Keeps taxon image sets in memory in a map from taxon ID to that taxon's list, and answers
 * type-image, listing and lookup queries by scanning those lists. Adding or deleting a set edits
 * the taxon's list in place and then calls notifyListeners, which does nothing here.
 */
package com.valdetix.model3.image;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory implementation of {@link TaxonImageService}, used by workspaces.
 */
public class TaxonImageServiceImpl implements TaxonImageService {

    private final Map<Integer, List<TaxonImageSet>> taxonImageSets = new HashMap<>();

    @Override
    public int getTypeImageSetID(int specID) {
        // A taxon with no entry gives an empty stream and so 0; type sets whose image set ID is 0
        // or less are skipped, so they never count as a type image.
        return taxonImageSets.getOrDefault(specID, List.of()).stream()
                .filter(TaxonImageSet::isType)
                .mapToInt(TaxonImageSet::getImageSetID)
                .filter(imageSetID -> imageSetID > 0)
                .findFirst()
                .orElse(0);
    }

    @Override
    public boolean hasTypeImage(int specID) {
        return getTypeImageSetID(specID) > 0;
    }

    @Override
    public List<TaxonImageSet> getImages(int specID) {
        // Copies the stored list so that sorting it, or any change by the caller, leaves the map
        // untouched; List.sort is stable, so each group keeps the order in which its sets were
        // added.
        List<TaxonImageSet> images = new ArrayList<>(taxonImageSets.getOrDefault(specID, List.of()));
        // type image sets first
        images.sort(Comparator.comparing(set -> !set.isType()));
        return images;
    }

    @Override
    public TaxonImageSet getTaxonImageSet(int imageSetID) {
        // Scans the lists of every taxon; if one image set ID is stored under several taxa, the
        // first found in HashMap order is returned.
        return taxonImageSets.values().stream()
                .flatMap(List::stream)
                .filter(set -> set.getImageSetID() == imageSetID)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void addTaxonImageSet(int specID, TaxonImageSet taxonImageSet) {
        List<TaxonImageSet> sets = taxonImageSets.computeIfAbsent(specID, k -> new ArrayList<>());
        // a set added again replaces the earlier entry
        sets.removeIf(set -> set.getImageSetID() == taxonImageSet.getImageSetID());
        // The new entry goes to the end of the list, so a replaced set moves after the others.
        sets.add(taxonImageSet);
        notifyListeners(specID);
    }

    @Override
    public void deleteTaxonImageSet(int specID, TaxonImageSet imageSet) {
        List<TaxonImageSet> sets = taxonImageSets.get(specID);
        // For a taxon with no list nothing is removed, but listeners are still notified; a list
        // emptied here stays in the map.
        if (sets != null) {
            sets.removeIf(set -> set.getImageSetID() == imageSet.getImageSetID());
        }
        notifyListeners(specID);
    }

    @Override
    public void notifyListeners(int specID) {
        // no listeners are registered with a workspace's service
    }
}
