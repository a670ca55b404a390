/*
 * Holds one abundance scheme in memory with a name, an audit and a mutable list of entries.
 * Entries stay in the order they were added until sortEntries reorders them, and every index-based
 * lookup (getIndex, getEntry) follows that current order. Lookups by abbreviation scan the list
 * case-insensitively and return the first match. Lookups by count scan every entry, so they do not
 * depend on the list order.
 */
package com.valdetix.model3.well.analysis.hdr;

import com.valdetix.model3.audit.Audit;
import com.valdetix.model3.audit.AuditImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class AbundanceSchemeImpl implements AbundanceScheme {

    /**
     * Fixed at construction; compareTo falls back to it when names compare equal.
     */
    private final int abnSchID;
    private final AuditImpl audit;
    /**
     * The scheme's own list; getEntries hands out snapshots, so callers change it only through
     * addEntry and sortEntries.
     */
    private final List<AbundanceSchemeEntry> entries = new ArrayList<>();
    private String name = "";

    public AbundanceSchemeImpl(int abnSchID) {
        // Starts with a blank audit, no entries and the name "".
        this(abnSchID, new AuditImpl(), Collections.emptyList());
    }

    public AbundanceSchemeImpl(int abnSchID, AuditImpl audit, List<AbundanceSchemeEntry> entries) {
        this.abnSchID = abnSchID;
        this.audit = audit;
        // The given entries are copied into this scheme's own list, so later changes to the
        // caller's list do not reach it.
        this.entries.addAll(entries);
    }

    /**
     * A copy with the same ID, name, audit and entries.
     */
    public AbundanceSchemeImpl(AbundanceScheme source) {
        this.abnSchID = source.getAbnSchID();
        // Gets a fresh audit filled from the source instead of sharing the source's audit; a
        // source without an audit leaves it blank.
        this.audit = new AuditImpl();
        if (source.getAudit() != null) {
            this.audit.copyFields(source.getAudit());
        }
        this.name = source.getName();
        this.entries.addAll(source.getEntries());
    }

    @Override
    public int getAbnSchID() {
        return abnSchID;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Audit getAudit() {
        return audit;
    }

    @Override
    public List<AbundanceSchemeEntry> getEntries() {
        // A snapshot: entries added or re-sorted later do not appear in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public void addEntry(AbundanceSchemeEntry entry) {
        entries.add(entry);
    }

    /**
     * Orders the entries by lower bound; entries with equal bounds keep their order.
     */
    public void sortEntries() {
        entries.sort(Comparator.comparingInt(AbundanceSchemeEntry::lowBound));
    }

    /**
     * Checks that no abbreviation or description is blank or repeated (ignoring case), no lower
     * bound is negative and no two entries share a lower bound.
     * @throws IllegalArgumentException naming the first faulty row (rows count from 1)
     */
    public void validateEntries() {
        // Each row is checked alone first and then only against earlier rows, so each pair is
        // compared once. For example, rows ("A", bound 1) then ("a", bound 5) fail with "Duplicate
        // entries at rows : 1 and 2".
        for (int i = 0; i < entries.size(); i++) {
            AbundanceSchemeEntry e = entries.get(i);
            if (e.abr() == null || e.abr().isBlank())
                throw new IllegalArgumentException("Entry at row " + (i + 1) + " is blank.");
            if (e.entryName() == null || e.entryName().isBlank())
                throw new IllegalArgumentException("Description at row " + (i + 1) + " is blank.");
            if (e.lowBound() < 0)
                throw new IllegalArgumentException("Minimum value at row " + (i + 1) + " is invalid.");
            for (int j = 0; j < i; j++) {
                AbundanceSchemeEntry o = entries.get(j);
                if (e.abr().equalsIgnoreCase(o.abr()))
                    throw new IllegalArgumentException("Duplicate entries at rows : " + (j + 1) + " and " + (i + 1));
                if (e.entryName().equalsIgnoreCase(o.entryName()))
                    throw new IllegalArgumentException("Duplicate descriptions at rows : " + (j + 1) + " and " + (i + 1));
                if (e.lowBound() == o.lowBound())
                    throw new IllegalArgumentException("Duplicate values at rows : " + (j + 1) + " and " + (i + 1));
            }
        }
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public AbundanceSchemeEntry getEntry(int index) {
        return entries.get(index);
    }

    @Override
    public int getIndex(String subjAbund) {
        if (subjAbund == null || subjAbund.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < entries.size(); i++) {
            // The first match in the current list order wins; validateEntries rejects repeated
            // abbreviations, so a validated scheme has at most one match.
            if (subjAbund.equalsIgnoreCase(entries.get(i).abr())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Optional<AbundanceSchemeEntry> findEntryBySubjAbund(String subjAbund) {
        int index = getIndex(subjAbund);
        return index < 0 ? Optional.empty() : Optional.of(entries.get(index));
    }

    /**
     * "+" (outside the count) entries and entries with bound 0 are never chosen. Example: bounds
     * 1, 5 and 10 with count 7 give the entry with bound 5.
     */
    @Override
    public Optional<AbundanceSchemeEntry> findEntryByCount(int count) {
        AbundanceSchemeEntry best = null;
        for (AbundanceSchemeEntry e : entries) {
            // The strict ">" keeps the earlier of two entries with equal bounds. A count of 0 or
            // less matches nothing, because only bounds above 0 qualify.
            if (e.lowBound() > 0 && !"+".equals(e.abr()) && count >= e.lowBound()
                    && (best == null || e.lowBound() > best.lowBound())) {
                best = e;
            }
        }
        return Optional.ofNullable(best);
    }

    @Override
    public int getCountBySubjAbund(String subjAbund) {
        // Example: an entry with bound 5 and output 0 gives 5; with output 8 it gives 8.
        return findEntryBySubjAbund(subjAbund)
                .map(e -> e.outputVal() != 0 ? e.outputVal() : e.lowBound())
                .orElse(0);
    }

    @Override
    public String getSubjAbundByCount(int count) {
        return findEntryByCount(count).map(AbundanceSchemeEntry::abr).orElse("");
    }

    /**
     * By name ignoring case, then by ID.
     */
    @Override
    public int compareTo(AbundanceScheme o) {
        // A null name sorts before any other name. "abc" and "ABC" compare equal, so the ID
        // decides between them.
        int c = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, o.getName());
        return c != 0 ? c : Integer.compare(abnSchID, o.getAbnSchID());
    }

    @Override
    public String toString() {
        // Only a null or empty name falls back to the ID; a name of spaces is returned as it is.
        if (name == null || name.isEmpty()) {
            return "Scheme ID no. " + abnSchID;
        }
        return name;
    }
}
