/*
 * Orders taxa by alpha code, ascending and case-sensitive, passing ties to the genus comparator
 * when one is set.
 */
package model3;

import java.util.Comparator;

import model3.taxa.TaxonCompareGenus;

class TaxonCompareCompanyCode implements Comparator {

    TaxonCompareGenus cascade = null;

    public TaxonCompareCompanyCode(TaxonCompareGenus cascade) {
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {

        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        // Case matters here: "abc" sorts after "ABC" because lower-case letters have higher char
        // values.
        int retval = taxon2.getAlphaCode().compareTo(taxon1.getAlphaCode());

        if (retval == 0 && cascade != null) {
            return (cascade.compare(t2, t1));
        }
        return (retval);
    }
}
