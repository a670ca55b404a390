package com.valdetix.model3.taxon;

import java.util.Collection;

/**
 * Told about changes made through a {@link TaxonService}.
 */
public interface TaxonServiceListener {

    /**
     * Receives the specIDs of taxa removed from the service.
     */
    void taxaDeleted(Collection<Integer> specIDs);

    void taxonUpdated(Taxon taxon);
}
