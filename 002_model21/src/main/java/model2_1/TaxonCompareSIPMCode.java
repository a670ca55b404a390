/*
 * Orders taxa ascending by their SIPM code from the dictionary chosen by dict, and places taxa
 * without a code after those that have one. Ties go to the genus comparator when one is given.
 */
package model2_1;

import java.sql.SQLException;
import java.util.Comparator;

import util.exception.StackError;

// Comparison routine for taxon lists.
// Sorts on SIPM Codes.
class TaxonCompareSIPMCode implements Comparator {

    private int dict;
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
            } else if (taxon1.getSipmCode(dict) == null) {
                retval = -1;
            } else {
                retval = taxon2.getSipmCode(dict).compareTo(taxon1.getSipmCode(dict));
            }

            if ((retval == 0) && (cascade != null)) {
                return cascade.compare(t2, t1);
            }

        } catch (SQLException sql) {
            StackError.showStackError("SQL Error", sql);
        }

        return retval;
    }
}
