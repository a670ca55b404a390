/*
 * Orders taxa by genus name, then the undifferentiated value, then subgenus, then qualifiers 0 to
 * 3, with the strings compared through SB.compareNullStrings. The first level that differs decides
 * the order. Only when every level matches does it defer to the species comparator, if one was
 * given.
 */
package model2_1;

import java.util.Comparator;

import util.SB;

// Comparison routine for taxon lists.
// Sorts on genus

class TaxonCompareGenus implements Comparator {

    TaxonCompareSpecies cascade = null;

    public TaxonCompareGenus(TaxonCompareSpecies cascade) {
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;

        int retval = SB.compareNullStrings(taxon2.getGenusName(), taxon1.getGenusName());

        if (retval == 0) {
            // The subtraction runs second minus first, so the larger isUndifferentiated value
            // sorts first: values 1 and 0 give 0 - 1 = -1.
            if ((retval = taxon1.isUndifferentiated() - taxon2.isUndifferentiated()) == 0) {
                if ((retval = SB.compareNullStrings(taxon2.getSubGenus(), taxon1.getSubGenus())) == 0) {
                    if ((retval = SB.compareNullStrings(taxon2.getQualifier(0).toString(), taxon1.getQualifier(0).toString())) == 0) {
                        if ((retval = SB.compareNullStrings(taxon2.getQualifier(1).toString(), taxon1.getQualifier(1).toString())) == 0) {
                            if ((retval = SB.compareNullStrings(taxon2.getQualifier(2).toString(), taxon1.getQualifier(2).toString())) == 0) {
                                if ((retval = SB.compareNullStrings(taxon2.getQualifier(3).toString(), taxon1.getQualifier(3).toString())) == 0) {
                                    if (cascade != null) {
                                        return cascade.compare(t2, t1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        return retval;
    }
}
