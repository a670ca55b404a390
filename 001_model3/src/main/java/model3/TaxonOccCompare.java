package model3;

import java.util.Comparator;

import model3.taxa.TaxonCompareGenus;
import model3.taxa.TaxonCompareSpecies;

/**
 * Sorts occurrences by their taxa, using a supplied comparator when given or else category, genus
 * and species. When either taxon is null the sort entry strings are compared instead.
 */
public class TaxonOccCompare implements Comparator {

    Comparator comp;
    Comparator defaultComparator = new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies()));

    public TaxonOccCompare() {
    }

    /**
     * Use this comparator if you have a custom comparator you want to call.
     * @param comp the comparator applied to the taxa of the occurrences
     */
    public TaxonOccCompare(Comparator comp) {
        this.comp = comp;
    }

    @Override
    public int compare(Object t2, Object t1) {

        TaxonOcc occ1 = (TaxonOcc) t1;
        TaxonOcc occ2 = (TaxonOcc) t2;

        if (comp != null) {
            return (comp.compare(occ2.getTaxon(), occ1.getTaxon()));
        }

        if (occ1.getTaxon() != null && occ2.getTaxon() != null) {
            return (defaultComparator.compare(occ2.getTaxon(), occ1.getTaxon()));
        } else {
            return (occ2.getSortEntry().compareToIgnoreCase(occ1.getSortEntry()));
        }
    }
}
