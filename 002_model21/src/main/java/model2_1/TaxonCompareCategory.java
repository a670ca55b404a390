/*
 * Orders taxa by category mnemonic, case-insensitively and ascending, and passes ties to the genus
 * comparator when one was given, so each category's taxa are then sorted by genus.
 */
package model2_1;

import java.util.Comparator;

// Comparison routine for taxon lists.
// Sorts on category

class TaxonCompareCategory implements Comparator {

    TaxonCompareGenus cascade = null;

    public TaxonCompareCategory(TaxonCompareGenus cascade) {
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {

        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;

        int retval = (taxon2.getCatMnem().compareToIgnoreCase(taxon1.getCatMnem()));

        if ((retval == 0) && (cascade != null)) {
            return cascade.compare(t2, t1);
        }

        return retval;
    }
}
