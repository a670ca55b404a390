/*
 * Orders taxon occurrences by their derived count under an abundance scheme, highest first, and
 * breaks ties by comparing the occurrences' taxa with the category comparator.
 */
package model3;

import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;

import java.util.Comparator;

/**
 * For Abundance comparisions
 */
class TaxonOccCompareAbund implements Comparator {

    /*
     * Cascade by Category like default
     * 
     */
    TaxonCompareCategory cascade;
    AbundanceScheme scheme;

    public TaxonOccCompareAbund(AbundanceScheme scheme, TaxonCompareCategory cascade) {
        this.cascade = cascade;
        this.scheme = scheme;
    }

    @Override
    public int compare(Object t1, Object t2) {

        // occ1 is the second argument and occ2 the first, so counts 5 then 9 compare as 9 against
        // 5, which is positive and puts the 9 first.
        TaxonOcc occ1 = (TaxonOcc) t2;
        TaxonOcc occ2 = (TaxonOcc) t1;

        // Parameters are swapped, so the highest count sorts first.
        int retval = Integer.valueOf(occ1.getDerivedCount(scheme)).compareTo(Integer.valueOf(occ2.getDerivedCount(scheme)));
        if (retval == 0) {
            return (cascade.compare(occ2.getTaxon(), occ1.getTaxon()));
        }
        return (retval);
    }
}
