/*
 * Orders taxon occurrences ascending: when given a comparator it compares their taxa with it, and
 * otherwise, as with the no-argument constructor, it compares their sort entries
 * case-insensitively.
 */
package model2_1;

import java.util.Comparator;

public class TaxonOccCompare implements Comparator {

    Comparator comp;

    public TaxonOccCompare() {
    }

    public TaxonOccCompare(Comparator comp) {
        this.comp = comp;
    }

    @Override
    public int compare(Object t2, Object t1) {

        TaxonOcc occ1 = (TaxonOcc) t1;
        TaxonOcc occ2 = (TaxonOcc) t2;

        if (comp != null) {
            return ((Comparator) comp).compare(occ2.getTaxon(), occ1.getTaxon());
        } else {
            int retval = (occ2.getSortEntry().compareToIgnoreCase(occ1.getSortEntry()));
            return retval;
        }
    }
}
