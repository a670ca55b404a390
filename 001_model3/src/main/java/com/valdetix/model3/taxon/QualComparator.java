/*
 * Sorts TaxonQual entries by the value each holds in its position array at one index, chosen at
 * construction; smaller values come first.
 */
package com.valdetix.model3.taxon;

import java.util.Comparator;

/**
 * Provides a comparator to sort qualifiers by order within taxa
 */
class QualComparator implements Comparator<TaxonQual> {

    private final int qualifier;

    public QualComparator(int qualifier) {
        // Indices outside 0 to 7 are refused.
        if (qualifier < 0 || qualifier > 7) {
            throw new IllegalArgumentException("Cannot create qualifier comparator for qualifier " + qualifier);
        }
        this.qualifier = qualifier;
    }

    @Override
    public int compare(TaxonQual o1, TaxonQual o2) {
        return o1.position[qualifier] - o2.position[qualifier];
    }
}
