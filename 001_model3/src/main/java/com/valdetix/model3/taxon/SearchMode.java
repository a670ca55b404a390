package com.valdetix.model3.taxon;

/**
 * How taxon and genus names are matched: exactly (ignoring case), with "%" wildcards, or by
 * soundex.
 */
public enum SearchMode {
    /**
     * Passed to GenusService.findMatchingGenera to pick the kind of match.
     */
    LOOKUP, SEARCH, SOUNDEX
}
