/*
 * Orders taxa by alpha code, ascending and ignoring case, with taxa that lack a code placed after
 * those that have one; ties, including two missing codes, go to the genus comparator when one is
 * set.
 */
package model3;

import java.util.Comparator;

import model3.taxa.TaxonCompareGenus;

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
        } else {
            if (taxon1.getAlphaCode() == null) {
                retval = -1;
            } else {
                // The first argument is taxon2, so this compares the first taxon against the
                // second.
                retval = taxon2.getAlphaCode().compareToIgnoreCase(taxon1.getAlphaCode());
            }
        }

        if (retval == 0 && cascade != null) {
            return (cascade.compare(t2, t1));
        }

        return (retval);
    }
}
