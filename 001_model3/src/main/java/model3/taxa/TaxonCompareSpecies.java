/*
 * Orders Taxon entries by species, then subspecies, then the Q1, Q3, Q2 and Q4 qualifier strings,
 * comparing the first argument against the second with SB.compareNullStrings.
 */
package model3.taxa;

import java.util.Comparator;

import model3.Taxon;

import util.SB;

/**
 * Compares two Taxon objects - entries in the species list
 * Ordering is by Species, subspecies, Qualifiers 
 */
public class TaxonCompareSpecies implements Comparator
{
    @Override
    public int compare(Object t2, Object t1)
    {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        int retval;
        // Each && step runs only while the previous fields tie, so retval holds the first nonzero
        // result; for example, equal species with different subspecies return the subspecies
        // comparison.
        if ((retval = SB.compareNullStrings(taxon2.getSpecies(),
                taxon1.getSpecies())) == 0
                && (retval = SB.compareNullStrings(taxon2.getSubSpecies(),
                        taxon1.getSubSpecies())) == 0
                && (retval = SB.compareNullStrings(taxon2.getQ1().toString(),
                        taxon1.getQ1().toString())) == 0
                && (retval = SB.compareNullStrings(taxon2.getQ3().toString(),
                        taxon1.getQ3().toString())) == 0
                && (retval = SB.compareNullStrings(taxon2.getQ2().toString(),
                        taxon1.getQ2().toString())) == 0)
            retval = SB.compareNullStrings(taxon2.getQ4().toString(),
                    taxon1.getQ4().toString());
        return (retval);
    }
}
