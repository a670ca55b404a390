package com.valdetix.model3.validation;

import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.taxon.TaxonQual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks that a taxon can be stored: it needs a genus with a name and a category, a species
 * name, no qualifier written into a name, and (unless ignored) database IDs.
 */
public class SbugsValidator {

    public enum ValidationStrategy {
        /** IDs are not checked, e.g. for a taxon about to be stored or updated */
        IGNORE_ID,
        /** taxon and genus must have IDs */
        REQUIRE_ID
    }

    /**
     * Every failed check adds a message, so one run reports all problems.
     */
    private final List<String> messages = new ArrayList<>();

    private SbugsValidator() {
    }

    public static SbugsValidator validate(Taxon taxon, ValidationStrategy strategy) {
        SbugsValidator validator = new SbugsValidator();
        validator.check(taxon, strategy);
        return validator;
    }

    private void check(Taxon taxon, ValidationStrategy strategy) {
        if (strategy == ValidationStrategy.REQUIRE_ID && taxon.getSpecID() <= 0) {
            messages.add("Taxon has no ID");
        }
        Genus genus = taxon.getGenus();
        if (genus == null) {
            messages.add("Taxon has no genus");
        } else {
            if (strategy == ValidationStrategy.REQUIRE_ID && genus.getGenID() <= 0) {
                messages.add("Genus has no ID");
            }
            // A name of only whitespace counts as missing.
            if (genus.getGenusName().trim().isEmpty()) {
                messages.add("Genus has no name");
            }
            if (genus.getCategory() == null || genus.getCategory().getMnemonic() == null
                    || genus.getCategory().getMnemonic().isEmpty()) {
                messages.add("Genus has no category");
            }
            // The name checks also run on empty names, which allowName accepts.
            checkName("Genus", genus.getGenusName());
            checkName("Subgenus", genus.getSubGenus());
        }
        // Species and subspecies are checked even when the genus is missing.
        if (taxon.getSpecies().trim().isEmpty()) {
            messages.add("Taxon has no species name");
        }
        checkName("Species", taxon.getSpecies());
        checkName("Subspecies", taxon.getSubSpecies());
    }

    private void checkName(String field, String name) {
        if (!TaxonQual.allowName(name)) {
            // One message per field, whichever qualifier caused it.
            messages.add(field + " name '" + name + "' starts or ends with a qualifier");
        }
    }

    public boolean isValid() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }
}
