/*
 * Orders taxon occurrences by derived count under the given abundance scheme, highest first, and
 * breaks ties by comparing their taxa in ascending order with the category comparator.
 */
package model2_1;

import java.util.Comparator;

class TaxonOccCompareAbund implements Comparator {

    TaxonCompareCategory cascade;
    AbnScheme scheme;

    public TaxonOccCompareAbund(AbnScheme scheme, TaxonCompareCategory cascade) {
        this.cascade = cascade;
        this.scheme = scheme;
    }

    @Override
    public int compare(Object t1, Object t2) {

        // Swapping the arguments makes the count comparison run second against first, which gives
        // the descending order.
        TaxonOcc occ1 = (TaxonOcc) t2;
        TaxonOcc occ2 = (TaxonOcc) t1;

        int retval = Integer.valueOf(occ1.getDerivedCount(scheme)).compareTo(occ2.getDerivedCount(scheme));
        if (retval == 0) {
            return cascade.compare(occ2.getTaxon(), occ1.getTaxon());
        }

        return retval;

    }
}
