/*
 * Orders taxa by category mnemonic, ascending and ignoring case, passing ties to the genus
 * comparator when one is set.
 */
package model3;

import java.util.Comparator;

import model3.taxa.TaxonCompareGenus;

class TaxonCompareCategory implements Comparator {

    TaxonCompareGenus cascade = null;

    public TaxonCompareCategory(TaxonCompareGenus cascade) {
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {

        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        // The first argument is taxon2, so a positive result places it after the second.
        int retval = taxon2.getCatMnem().compareToIgnoreCase(taxon1.getCatMnem());

        if (retval == 0 && cascade != null) {
            return (cascade.compare(t2, t1));
        }
        return (retval);
    }
}
