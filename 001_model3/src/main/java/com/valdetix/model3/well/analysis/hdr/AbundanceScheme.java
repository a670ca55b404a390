package com.valdetix.model3.well.analysis.hdr;

import com.valdetix.model3.audit.Audit;

import java.util.List;
import java.util.Optional;

/**
 * A semi-quantitative abundance scheme: classes (entries) with an abbreviation, a lower count
 * bound and an output value, ordered by lower bound.
 */
public interface AbundanceScheme extends Comparable<AbundanceScheme> {

    /**
     * One class of a scheme. entryName is the description, abr the code recorded with occurrences,
     * lowBound the smallest count of the class and outputVal the count it stands for (0 = use
     * lowBound).
     */
    record AbundanceSchemeEntry(String entryName, String abr, int lowBound, int outputVal) {
    }

    int getAbnSchID();

    String getName();

    /**
     * Who made or changed the scheme.
     */
    Audit getAudit();

    /**
     * Ordered by lower bound only after sorting; see AbundanceSchemeImpl.sortEntries.
     */
    List<AbundanceSchemeEntry> getEntries();

    int getEntryCount();

    /**
     * Indexes count from 0 in the order of getEntries().
     */
    AbundanceSchemeEntry getEntry(int index);

    /**
     * @return the index of the entry with this abbreviation (ignoring case), or -1 when the
     * abbreviation is null, empty or not in the scheme.
     */
    int getIndex(String subjAbund);

    /**
     * Empty in the same cases where getIndex gives -1.
     */
    Optional<AbundanceSchemeEntry> findEntryBySubjAbund(String subjAbund);

    /**
     * @return the entry with the largest positive lower bound not above count; empty when count is
     * below every such bound.
     */
    Optional<AbundanceSchemeEntry> findEntryByCount(int count);

    /**
     * @return the count that the abbreviation stands for: its output value, or its lower bound when
     * no output value is set; 0 when the abbreviation is not in the scheme.
     */
    int getCountBySubjAbund(String subjAbund);

    /**
     * @return the abbreviation of findEntryByCount(count), or "" when there is none.
     */
    String getSubjAbundByCount(int count);
}
