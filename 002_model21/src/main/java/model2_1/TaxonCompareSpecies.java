/*
 * Orders taxa by species, then subspecies, then qualifiers Q1, Q3, Q2 and Q4 in that order, each
 * compared as strings through SB.compareNullStrings; the first non-zero level decides.
 */
package model2_1;

import java.util.Comparator;

import util.SB;

// Comparison routine for taxon lists.
// Sorts on species epithet

class TaxonCompareSpecies implements Comparator {

    @Override
    public int compare(Object t2, Object t1) {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        int retval;

        if ((retval = SB.compareNullStrings(taxon2.getSpecies(), taxon1.getSpecies())) == 0) {
            if ((retval = SB.compareNullStrings(taxon2.getSubSpecies(), taxon1.getSubSpecies())) == 0) {
                if ((retval = SB.compareNullStrings(taxon2.getQ1().toString(), taxon1.getQ1().toString())) == 0) {
                    if ((retval = SB.compareNullStrings(taxon2.getQ3().toString(), taxon1.getQ3().toString())) == 0) {
                        if ((retval = SB.compareNullStrings(taxon2.getQ2().toString(), taxon1.getQ2().toString())) == 0) {
                            retval = SB.compareNullStrings(taxon2.getQ4().toString(), taxon1.getQ4().toString());
                        }
                    }
                }
            }
        }

        return retval;
    }
}
