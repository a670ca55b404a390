/*
 * Orders taxa by alpha code with case-sensitive compareTo, so upper-case letters sort before
 * lower-case ones, and passes ties to the genus comparator when one is present.
 */
package model2_1;

import java.util.Comparator;

// Comparison routine for taxon lists.
// Sorts on Company (alpha) Codes.
class TaxonCompareCompanyCode implements Comparator {

    TaxonCompareGenus cascade = null;

    public TaxonCompareCompanyCode(TaxonCompareGenus cascade) {
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;

        int retval = taxon2.getAlphaCode().compareTo(taxon1.getAlphaCode());

        if ((retval == 0) && (cascade != null)) {
            return cascade.compare(t2, t1);
        }

        return retval;
    }
}
