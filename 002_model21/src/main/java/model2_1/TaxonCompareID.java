package model2_1;

import java.util.Comparator;

// Comparison routine for taxon lists.
// Sorts on and only on Taxon ID. 
class TaxonCompareID implements Comparator {

    @Override
    public int compare(Object t2, Object t1) {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;

        // Subtracting IDs can overflow when they lie far apart in sign and magnitude.
        return taxon2.getSpecID() - taxon1.getSpecID();
    }

}
