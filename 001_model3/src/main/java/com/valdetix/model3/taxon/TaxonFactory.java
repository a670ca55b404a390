package com.valdetix.model3.taxon;

import model3.TaxaMap;

/**
 * Builds taxa from their written names.
 */
public final class TaxonFactory {

    private TaxonFactory() {
    }

    /**
     * Parses a name such as "cf. Globigerina (Sub) bulloides ? Smith" by the rules of
     * TaxaMap.parse. The category of the genus is not set and the IDs are 0.
     *
     * @return the taxon, or null if no species name results
     */
    public static Taxon parse(String taxonName) {
        // TaxaMap.parse returns null when no species name results, and that null is passed on
        // unchanged.
        TaxaMap.BuilderPair pair = TaxaMap.parse(taxonName);
        if (pair == null) {
            return null;
        }
        Taxon taxon = pair.taxonBuilder.getTaxon();
        // Attaches the genus parsed from the same name; as documented, it keeps ID 0 and no
        // category.
        taxon.setGenus(pair.genusBuilder.genus);
        return taxon;
    }
}
