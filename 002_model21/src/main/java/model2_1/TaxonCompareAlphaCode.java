/*
 * Orders taxa by alpha code, case-insensitively and ascending from the first argument to the
 * second, and places a taxon without an alpha code after one that has it. Ties, including two
 * missing codes, go to the genus comparator when one is given.
 */
package model2_1;

import java.util.Comparator;

// Comparison routine for taxon lists.
// Sorts on alpha code

class TaxonCompareAlphaCode implements Comparator {

    TaxonCompareGenus cascade = null;

    public TaxonCompareAlphaCode(TaxonCompareGenus cascade) {
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        int retval = 0;

        if (taxon2.getAlphaCode() == null) {
            if (taxon1.getAlphaCode() != null) {
                retval = 1;
            }
        } else if (taxon1.getAlphaCode() == null) {
            retval = -1;
        } else {
            retval = taxon2.getAlphaCode().compareToIgnoreCase(taxon1.getAlphaCode());
        }

        if ((retval == 0) && (cascade != null)) {
            return cascade.compare(t2, t1);
        }

        return retval;
    }
}
