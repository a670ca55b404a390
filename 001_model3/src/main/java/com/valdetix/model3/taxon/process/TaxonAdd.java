package com.valdetix.model3.taxon.process;

import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.SearchMode;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.validation.SbugsValidator;
import com.valdetix.util.process.AbstractMultiStageProcess;

import java.util.List;
import java.util.Optional;

/**
 * Adds a taxon and, if needed, its genus. Stages: validate the taxon, check it does not exist
 * already, find the genus (by ID, else by name) or add it, add the taxon. Run without
 * confirmations, any stage that would need the user to decide (the taxon exists, several genera
 * match) fails the process, as does an error of the services.
 */
public class TaxonAdd extends AbstractMultiStageProcess {

    private final TaxonService taxonService;
    private final GenusService genusService;
    private final Taxon taxon;
    private Genus existingMatchingGenus;
    private int specID;

    private TaxonAdd(TaxonService taxonService, GenusService genusService, Taxon taxon) {
        this.taxonService = taxonService;
        this.genusService = genusService;
        this.taxon = taxon;
    }

    public static TaxonAdd attemptAddWithoutConfirmations(TaxonService taxonService, GenusService genusService,
            Taxon taxon) {
        TaxonAdd process = new TaxonAdd(taxonService, genusService, taxon);
        // Order matters: the duplicate check needs a valid taxon, and addTaxon stores the genus
        // chosen in findOrAddGenus.
        process.runStages(
                () -> process.guard(process::validate),
                () -> process.guard(process::checkExistingTaxon),
                () -> process.guard(process::findOrAddGenus),
                () -> process.guard(process::addTaxon));
        return process;
    }

    /**
     * Turns a RuntimeException from a stage into a failure naming the taxon.
     */
    private ProcessResult guard(Stage stage) {
        try {
            return stage.run();
        } catch (RuntimeException e) {
            return ProcessResult.failure("Could not add " + taxon + ": " + e.getMessage());
        }
    }

    private ProcessResult validate() {
        // IDs are not checked, because the taxon and maybe its genus are not stored yet.
        SbugsValidator validator = SbugsValidator.validate(taxon, SbugsValidator.ValidationStrategy.IGNORE_ID);
        if (!validator.isValid()) {
            return ProcessResult.failure("Invalid taxon " + taxon + ":\n" + String.join("\n", validator.getMessages()));
        }
        return ProcessResult.success();
    }

    private ProcessResult checkExistingTaxon() {
        // Without a discipline, an equal taxon in any discipline counts as existing.
        List<Taxon> matches = taxonService.findMatchingTaxa(taxon, null, SearchMode.LOOKUP);
        if (!matches.isEmpty()) {
            return ProcessResult.failure("Taxon already exists: " + matches.get(0).toString(false, true)
                    + " [" + matches.get(0).getSpecID() + "]");
        }
        return ProcessResult.success();
    }

    private ProcessResult findOrAddGenus() {
        Genus genus = taxon.getGenus();
        // An ID above 0 that is unknown falls back to the search by name.
        Optional<Genus> byID = genus.getGenID() > 0 ? genusService.findGenus(genus.getGenID()) : Optional.empty();
        if (byID.isPresent()) {
            existingMatchingGenus = byID.get();
        } else {
            List<Genus> matches = genusService.findMatchingGenera(genus, SearchMode.LOOKUP);
            // Choosing among several genera needs the user, which this process cannot ask.
            if (matches.size() > 1) {
                return ProcessResult.failure("Several genera match " + genus.toString(true) + ", choose one");
            }
            if (matches.size() == 1) {
                existingMatchingGenus = matches.get(0);
            }
        }
        // With no match the genus is added, and getExistingMatchingGenus stays null.
        taxon.setGenus(existingMatchingGenus != null ? existingMatchingGenus : genusService.addGenus(genus));
        return ProcessResult.success();
    }

    private ProcessResult addTaxon() {
        Taxon added = taxonService.addTaxon(taxon);
        // specID stays 0 unless this stage runs.
        specID = added.getSpecID();
        return new ProcessResult(true, "Added taxon " + added.toString(false, true) + " [" + specID + "]");
    }

    /**
     * @return the genus the taxon was added to if it existed before, else null
     */
    public Genus getExistingMatchingGenus() {
        return existingMatchingGenus;
    }

    /**
     * @return the ID of the added taxon, 0 if not added
     */
    public int getSpecID() {
        return specID;
    }
}
