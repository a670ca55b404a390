/*
 * Orders taxa by spec ID in ascending order, computed as first minus second.
 */
package model3;

import java.util.Comparator;

class TaxonCompareID implements Comparator {

    @Override
    public int compare(Object t2, Object t1) {

        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        return (taxon2.getSpecID() - taxon1.getSpecID());
    }
}
