/*
 * Orders taxa by getSipmCode(dict) in ascending order, placing taxa without a code after the rest.
 * Equal codes, or two missing ones, go to the genus comparator when one is set.
 */
package model3;

import java.sql.SQLException;
import java.util.Comparator;

import model3.taxa.TaxonCompareGenus;

import util.exception.StackError;

class TaxonCompareSIPMCode implements Comparator {

    private final int dict;
    private TaxonCompareGenus cascade = null;

    public TaxonCompareSIPMCode(int dict, TaxonCompareGenus cascade) {
        this.dict = dict;
        this.cascade = cascade;
    }

    @Override
    public int compare(Object t2, Object t1) {

        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        int retval = 0;

        try {
            if (taxon2.getSipmCode(dict) == null) {
                if (taxon1.getSipmCode(dict) != null) {
                    retval = 1;
                }
            } else {
                if (taxon1.getSipmCode(dict) == null) {
                    retval = -1;
                } else {
                    retval = taxon2.getSipmCode(dict).compareTo(taxon1.getSipmCode(dict));
                }
            }

            if (retval == 0 && cascade != null) {
                return (cascade.compare(t2, t1));
            }
        } catch (SQLException sql) {
            StackError.showStackError("SQL Error", sql);
        }
        return (retval);
    }
}
