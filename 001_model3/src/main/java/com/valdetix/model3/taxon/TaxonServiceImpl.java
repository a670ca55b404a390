/*
 * Serves the taxon, genus and category services from three maps, keyed by specID, genID and
 * category mnemonic. Taxa added here hold the stored Genus instance, so a genus update is seen by
 * all of them. Queries arrive as partly filled Taxon or Genus objects. Genus fields are checked by
 * genusMatches and species fields by speciesMatches, and both compare values through nameMatches
 * and qualifierMatches. Result lists are sorted by the natural order of Taxon or Genus.
 */
package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;
import com.valdetix.util.process.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.codec.language.Soundex;

/**
 * In-memory taxa, genera and categories of a workspace. Objects are stored as given, under their
 * own IDs; one with ID 0 gets the next free ID. Adding a taxon also adds its genus, and adding a
 * genus its category, when not known yet. Matching follows the rules of the database search:
 * names ignoring case (LOOKUP), with "%" and "_" wildcards (SEARCH) or by soundex (SOUNDEX).
 */
public class TaxonServiceImpl implements TaxonService, GenusService, CategoryService {

    /**
     * TreeMaps keep values in ascending ID order for getAllTaxa and the matching loops, and give
     * nextID a cheap maximum.
     */
    private final Map<Integer, Taxon> taxa = new TreeMap<>();
    private final Map<Integer, Genus> genera = new TreeMap<>();
    /**
     * Keyed by the exact mnemonic, so lookup here is case-sensitive even though matching ignores
     * case.
     */
    private final Map<String, Category> categories = new TreeMap<>();

    public int getTaxonCount() {
        return taxa.size();
    }

    // taxa

    @Override
    public Optional<Taxon> findTaxon(int specID) {
        return Optional.ofNullable(taxa.get(specID));
    }

    @Override
    public List<Taxon> getAllTaxa() {
        // A new list in specID order, but it holds the stored taxa themselves, so changing one
        // changes the stored taxon.
        return new ArrayList<>(taxa.values());
    }

    @Override
    public Taxon addTaxon(Taxon taxon) {
        // Any ID of 0 or less gets a copy under the next free ID. Callers must then use the
        // returned taxon, because the argument is not the one stored.
        if (taxon.getSpecID() <= 0) {
            Taxon numbered = new Taxon(nextID(taxa));
            Taxon.copyFields(numbered, taxon);
            taxon = numbered;
        }
        // If a genus with this genID is already stored, the stored one replaces the taxon's own
        // Genus object, even when their fields differ.
        if (taxon.getGenus() != null) {
            Genus genus = genera.get(taxon.getGenus().getGenID());
            if (genus == null) {
                genus = addGenus(taxon.getGenus());
            }
            taxon.setGenus(genus);
        }
        // An existing taxon with the same specID is replaced.
        taxa.put(taxon.getSpecID(), taxon);
        return taxon;
    }

    @Override
    public void deleteTaxa(Collection<Integer> specIDs, ProgressMonitor progressMonitor) {
        int n = 0;
        for (Integer specID : specIDs) {
            // The monitor gets the index of each ID before its removal. An interruption leaves
            // earlier removals in place. Unknown IDs are ignored.
            if (progressMonitor != null) {
                if (progressMonitor.isInterrupted()) {
                    return;
                }
                progressMonitor.setValue(n++);
            }
            taxa.remove(specID);
        }
    }

    @Override
    public int getTaxonCountForGenus(int genID) {
        // Linear scan. Taxa without a genus never count.
        return (int) taxa.values().stream()
                .filter(t -> t.getGenus() != null && t.getGenus().getGenID() == genID)
                .count();
    }

    /**
     * @param discipline if not null and the taxon has no category, only taxa of this discipline
     *                   match
     */
    @Override
    public List<Taxon> findMatchingTaxa(Taxon t, Discipline discipline, SearchMode searchMode) {
        // The query must have a genus. If that genus has a category, the category test in
        // genusMatches replaces the discipline filter.
        if (t.getGenus().getCategory() != null) {
            discipline = null;
        }
        List<Taxon> results = new ArrayList<>();
        for (Taxon taxon : taxa.values()) {
            // Skipping genus-less taxa also keeps Taxon.compareTo, which dereferences the genus,
            // from failing in the sort.
            if (taxon.getGenus() == null) {
                continue;
            }
            if (discipline != null && (taxon.getGenus().getCategory() == null
                    || taxon.getGenus().getCategory().getDiscipline() != discipline)) {
                continue;
            }
            if (genusMatches(taxon.getGenus(), t.getGenus(), searchMode) && speciesMatches(taxon, t, searchMode)) {
                results.add(taxon);
            }
        }
        Collections.sort(results);
        return results;
    }

    private static boolean speciesMatches(Taxon taxon, Taxon t, SearchMode searchMode) {
        if (useField(t.getSpecies())) {
            boolean match = nameMatches(taxon.getSpecies(), t.getSpecies(), searchMode);
            if (searchMode == SearchMode.SEARCH) {
                // In SEARCH, a multi-word species with no subspecies is matched against the stored
                // species and subspecies joined. For example, "bull% elon%" matches species
                // "bulloides" with subspecies "elongata". Otherwise a bracketed stored species is
                // also accepted, so the query "bulloides" matches "(bulloides)".
                if (t.getSpecies().split(" ").length > 1 && !useField(t.getSubSpecies())) {
                    match = nameMatches(taxon.getSpecies() + " " + taxon.getSubSpecies(), t.getSpecies(), searchMode);
                } else {
                    match = match || nameMatches(taxon.getSpecies(), "(" + t.getSpecies() + ")", searchMode);
                }
            }
            if (!match) {
                return false;
            }
        }
        if (useField(t.getSubSpecies())) {
            if (!nameMatches(taxon.getSubSpecies(), t.getSubSpecies(), searchMode)) {
                return false;
            }
        } else if (searchMode == SearchMode.LOOKUP && !taxon.getSubSpecies().isEmpty()) {
            return false;
        }
        // Positions 4-7 are the species-level qualifiers. The genus ones were checked in
        // genusMatches.
        for (int i = 4; i < 8; i++) {
            if (!qualifierMatches(taxon.getQualifier(i), t.getQualifier(i), searchMode)) {
                return false;
            }
        }
        // The alpha code takes part only in SEARCH.
        return !(useField(t.getAlphaCode()) && searchMode == SearchMode.SEARCH
                && !nameMatches(taxon.getAlphaCode(), t.getAlphaCode(), searchMode));
    }

    // genera

    @Override
    public Optional<Genus> findGenus(int genID) {
        return Optional.ofNullable(genera.get(genID));
    }

    @Override
    public Genus addGenus(Genus genus) {
        // As for taxa, a non-positive ID leads to storing a numbered copy, and that copy is
        // returned.
        if (genus.getGenID() <= 0) {
            Genus numbered = new Genus(nextID(genera));
            Genus.copyFields(numbered, genus);
            genus = numbered;
        }
        Category category = genus.getCategory();
        // An existing category with the same mnemonic is kept. The genus still references its own
        // Category object.
        if (category != null && !categories.containsKey(category.getMnemonic())) {
            categories.put(category.getMnemonic(), category);
        }
        genera.put(genus.getGenID(), genus);
        return genus;
    }

    /**
     * Copies the fields of <code>genus</code> into the stored genus, which the taxa share.
     */
    @Override
    public void updateGenus(int genID, Genus genus) {
        // A genus with ID 0 or less may be used as the field source for any stored genID.
        if (genus.getGenID() > 0 && genus.getGenID() != genID) {
            throw new IllegalArgumentException("Genus ID mismatch");
        }
        Genus stored = genera.get(genID);
        if (stored == null) {
            throw new IllegalArgumentException("No genus with ID " + genID);
        }
        // The stored object is updated in place rather than replaced, so taxa holding it keep a
        // valid reference.
        Genus.copyFields(stored, genus);
    }

    @Override
    public List<Genus> findMatchingGenera(Genus g, SearchMode searchMode) {
        List<Genus> results = new ArrayList<>();
        for (Genus genus : genera.values()) {
            if (genusMatches(genus, g, searchMode)) {
                results.add(genus);
            }
        }
        Collections.sort(results);
        return results;
    }

    private static boolean genusMatches(Genus genus, Genus g, SearchMode searchMode) {
        // SOUNDEX ignores the category. SEARCH appends "%", making the mnemonic a prefix, so "PF"
        // matches "PF" and "PFX". LOOKUP requires equality ignoring case. A genus without a
        // category compares as "".
        if (g.getCategory() != null && searchMode != SearchMode.SOUNDEX) {
            String mnemonic = genus.getCategory() != null ? genus.getCategory().getMnemonic() : "";
            String wanted = g.getCategory().getMnemonic() + (searchMode == SearchMode.SEARCH ? "%" : "");
            if (!nameMatches(mnemonic, wanted, searchMode)) {
                return false;
            }
        }
        if (useField(g.getGenusName()) && !nameMatches(genus.getGenusName(), g.getGenusName(), searchMode)) {
            return false;
        }
        if (useField(g.getSubGenus())) {
            if (!nameMatches(genus.getSubGenus(), g.getSubGenus(), searchMode)) {
                return false;
            }
        } else if (searchMode == SearchMode.LOOKUP && !genus.getSubGenus().isEmpty()) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (!qualifierMatches(genus.getQualifier(i), g.getQualifier(i), searchMode)) {
                return false;
            }
        }
        return true;
    }

    // categories

    @Override
    public Optional<Category> findCategory(String mnemonic) {
        return Optional.ofNullable(categories.get(mnemonic));
    }

    @Override
    public Category addCategory(Category cat) {
        // Unlike addGenus, which quietly keeps an existing category, a duplicate mnemonic here
        // throws.
        if (categories.containsKey(cat.getMnemonic())) {
            throw new IllegalArgumentException("Category already exists (" + cat.getMnemonic() + ")");
        }
        categories.put(cat.getMnemonic(), cat);
        return cat;
    }

    // matching

    private static int nextID(Map<Integer, ?> map) {
        // Gaps are never reused. With keys {1, 2, 5}, the next ID is 6.
        return map.isEmpty() ? 1 : Collections.max(map.keySet()) + 1;
    }

    /** empty and a lone "%" match anything, so they are not compared */
    private static boolean useField(String s) {
        // The value must not be null. Whitespace-only counts as empty. "%" is skipped only when it
        // is the whole value.
        return !s.trim().isEmpty() && !"%".equals(s);
    }

    private static boolean nameMatches(String value, String wanted, SearchMode searchMode) {
        return switch (searchMode) {
            case LOOKUP -> value.equalsIgnoreCase(wanted);
            case SEARCH -> like(value, wanted);
            // Only the query has "%" removed before coding. A stored value is coded as it is.
            case SOUNDEX -> soundex(value).equals(soundex(wanted.replaceAll("%", "")));
        };
    }

    /**
     * SQL "like" ignoring case: "%" matches any text, "_" one character.
     */
    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Each other character is quoted on its own, so "." in "sp." or the brackets in
                // "(bulloides)" match literally. For example, "gl_b%" matches "Globigerina".
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // matches() must cover the whole value. DOTALL lets "%" span line breaks, and UNICODE_CASE
        // extends case folding beyond ASCII.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(value).matches();
    }

    private static String soundex(String s) {
        return Soundex.US_ENGLISH.soundex(s);
    }

    /**
     * A qualifier of the query must be equal (LOOKUP) or contained (otherwise); with none, LOOKUP
     * requires none.
     */
    private static boolean qualifierMatches(Qualifier value, Qualifier wanted, SearchMode searchMode) {
        // Qualifiers are compared as their lowercased toString(false) text, so case never matters.
        // Outside LOOKUP, a query qualifier only needs to occur within the stored text.
        String v = value.toString(false).toLowerCase();
        if (wanted.hasQuals()) {
            String w = wanted.toString(false).toLowerCase();
            return searchMode == SearchMode.LOOKUP ? v.equals(w) : v.contains(w);
        }
        // A query without qualifiers accepts any stored qualifier, except in LOOKUP, which
        // requires the stored one to be empty too.
        return searchMode != SearchMode.LOOKUP || v.isEmpty();
    }
}
