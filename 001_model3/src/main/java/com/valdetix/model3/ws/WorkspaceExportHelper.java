package com.valdetix.model3.ws;

import com.valdetix.model3.audit.Audit;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.user.User;

import java.util.List;

/**
 * The data structure of the workspace is largely the same as the domain model. This class breaks
 * down the workspace into components which may be filled in the target model.
 */
public class WorkspaceExportHelper {

    private final SBdm sourceModel;
    private final SBdm targetModel;

    public WorkspaceExportHelper(SBdm sourceModel, SBdm targetModel) {
        this.sourceModel = sourceModel;
        this.targetModel = targetModel;
    }

    /**
     * Adds taxa and images to the target model, possibly including synonymy and/or type image picture
     * @param sourceTaxa taxon
     * @param synSchID source scheme to use for synonymy, or < 0 (or 0) to skip synonymy
     */
    public void fillTaxonList(List<Taxon> sourceTaxa, int synSchID) {

        // Scheme name is set once, before any synonym is added under that scheme.
        if (synSchID > 0) {
            targetModel.getSynonymService().setSchemeName(synSchID, sourceModel.getSynonymService().getSchemeName(synSchID));
        }

        for (Taxon sourceTaxon : sourceTaxa) {
            fillTaxon(sourceTaxon);

            if (synSchID > 0) {
                // The preferred term is added too, so both taxa in each synonym pair exist in the
                // target.
                sourceModel.getSynonymService().getPreferredTerm(synSchID, sourceTaxon.getSpecID(), sourceModel.getTaxonService()).ifPresent(preferredTerm -> {
                    fillTaxon(preferredTerm);
                    targetModel.getSynonymService().addSynonym(synSchID, sourceTaxon.getSpecID(), preferredTerm.getSpecID());
                });
            }
        }
    }

    /**
     * Source IDs are kept in the target, so an ID already present is treated as the same taxon and
     * not added again.
     */
    private void fillTaxon(Taxon sourceTaxon) {

        // Taxon

        int specID = sourceTaxon.getSpecID();
        if (targetModel.getTaxonService().findTaxon(specID).isEmpty()) {
            Taxon targetTaxon = Taxon.copy(sourceTaxon);
            if (sourceTaxon.hasReferencesOrNotes()) {
                // Asked at most once; if the callback sets no choice, the default is to copy.
                if (copyReferencesAndNotes == null) {
                    if (requestReferencesAndNotesOption != null) {
                        requestReferencesAndNotesOption.run();
                    }
                    if (copyReferencesAndNotes == null) {
                        copyReferencesAndNotes = true;
                    }
                }
                // Reference, notes and URL are cleared together.
                if (!copyReferencesAndNotes) {
                    targetTaxon.setReference(null);
                    targetTaxon.setNotes(null);
                    targetTaxon.setUrl(null);
                }
            }
            targetModel.getTaxonService().addTaxon(targetTaxon);
        }

        // Images

        // either copy all or none, cache choice so user not prompted again
        if (copyTaxonTypeImages == null) {
            if (requestTaxonImageOption != null) {
                requestTaxonImageOption.run();
            }
            if (copyTaxonTypeImages == null) {
                copyTaxonTypeImages = true;
            }
        }

        if (copyTaxonTypeImages) {
            int typeImageSetID = sourceModel.getTaxonImageService().getTypeImageSetID(specID);
            // An image set ID of 0 or less means no type image; an existing target type image is
            // kept.
            if (typeImageSetID > 0 && !targetModel.getTaxonImageService().hasTypeImage(specID)) {
                List<ImageRecord> imageRecords = sourceModel.getImageRecordService().getImageRecords(typeImageSetID);
                targetModel.getImageRecordService().storeImageSet(typeImageSetID, imageRecords, sourceModel.getImageLoader());
                targetModel.getTaxonImageService().addTaxonImageSet(specID, new TaxonImageSet(typeImageSetID, specID, true));
            }
        }
    }

    /**
     * Every audit user ID must exist in the source, since get() throws on a missing user.
     */
    private void fillAudit(Audit sourceAudit) {

        // all user creators must exist in target
        List<User> users = List.of(sourceModel.getUserService().findUser(sourceAudit.getCreatorID()).get(),
                sourceModel.getUserService().findUser(sourceAudit.getModifierID()).get(),
                sourceModel.getUserService().findUser(sourceAudit.getUpdaterID()).get());
        users.forEach(user -> {
            if (targetModel.getUserService().findUser(user.getUserID()).isEmpty()) {
                targetModel.getUserService().addUser(User.copy(user));
            }
        });
    }

    // preferences

    // null until chosen; the request callback is run when the choice is first needed
    private Boolean copyTaxonTypeImages = null;
    private Runnable requestTaxonImageOption;

    public void setRequestTaxonImageOption(Runnable requestTaxonImageOption) {
        this.requestTaxonImageOption = requestTaxonImageOption;
    }

    /**
     * Setting a choice first skips the request callback.
     */
    public void setCopyTaxonTypeImages(boolean copyTaxonTypeImages) {
        this.copyTaxonTypeImages = copyTaxonTypeImages;
    }

    private Boolean copyReferencesAndNotes = null;
    private Runnable requestReferencesAndNotesOption;

    public void setRequestReferencesAndNotesOption(Runnable requestReferencesAndNotesOption) {
        this.requestReferencesAndNotesOption = requestReferencesAndNotesOption;
    }

    public void setCopyReferencesAndNotes(boolean copyReferencesAndNotes) {
        this.copyReferencesAndNotes = copyReferencesAndNotes;
    }
}
