package com.valdetix.model3.well.analysis.hdr;

import java.util.List;
import java.util.Optional;

public interface AbundanceSchemeService {

    /**
     * @return all schemes in their natural order.
     */
    List<AbundanceScheme> getAllAbundanceSchemes();

    AbundanceScheme addAbundanceScheme(AbundanceScheme scheme);

    Optional<AbundanceScheme> findAbundanceScheme(int abnSchID);

    int getAbundanceSchemeCount();

    void deleteAbundanceScheme(int abnSchID);

    /**
     * @return the scheme named "Default" (ignoring case, as made by SBdb.checkDefaultAbnScheme), or
     * null when there is none.
     */
    default AbundanceScheme getDefaultAbundanceScheme() {
        // When several schemes are named "Default", the first in natural order wins.
        return getAllAbundanceSchemes().stream()
                .filter(s -> "Default".equalsIgnoreCase(s.getName()))
                .findFirst().orElse(null);
    }

    /**
     * Two schemes are equivalent when they have the same entries in the same order: the same
     * abbreviations (ignoring case), lower bounds and output values. Names, IDs and descriptions are
     * not compared.
     */
    static boolean checkEquivalence(AbundanceScheme a, AbundanceScheme b) {
        // Unequal counts return early, so the loop below can index both schemes with the same i.
        if (a.getEntryCount() != b.getEntryCount()) {
            return false;
        }
        for (int i = 0; i < a.getEntryCount(); i++) {
            AbundanceScheme.AbundanceSchemeEntry ea = a.getEntry(i);
            AbundanceScheme.AbundanceSchemeEntry eb = b.getEntry(i);
            // A null abbreviation in a throws NullPointerException.
            if (!ea.abr().equalsIgnoreCase(eb.abr()) || ea.lowBound() != eb.lowBound()
                    || ea.outputVal() != eb.outputVal()) {
                return false;
            }
        }
        return true;
    }
}
