package com.valdetix.model3.image;

import com.valdetix.model3.well.WellRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.Well;

import org.apache.commons.lang3.StringUtils;

/**
 * Responsible for deleting occurrence image set. If the occurrence is a type occurrence, then:
 * <li>deleteOccurrenceImageSet will retain the image set and its image records (captions will be altered to
 * indicate deletion of occurrence)
 * <li>restore() will store the original image records again
 * If the occurrence is not a type occurrence, then:
 * <li>deleteOccurrenceImageSet will completely delete the image set
 * <li>restore() will re-create the image set
 * This class is stateful and inconsistent behaviour may occur if restore() is called at the wrong time
 */
public class OccurrenceImageDelete {
    private static final Logger LOGGER = Logger.getLogger(OccurrenceImageDelete.class.getName());

    private final ImageRecordService imageRecordService;
    private final TaxonImageService taxonImageService;
    private final WellRepository<Well> wellRepository;

    /**
     * Set by each deleteOccurrenceImageSet call; only the last deleted set can be restored.
     */
    private ImageRecordSet originalImageRecordSet;

    public OccurrenceImageDelete(ImageRecordService imageRecordService, TaxonImageService taxonImageService, WellRepository<Well> wellRepository) {
        this.imageRecordService = imageRecordService;
        this.taxonImageService = taxonImageService;
        this.wellRepository = wellRepository;
    }

    // static method performs type check and deletion for each of the given image sets
    public static void deleteImageSetsWithTypeCheck(ImageRecordService imageRecordService, TaxonImageService taxonImageService, WellRepository<Well> wellRepository, Set<Integer> imageSetIDs, int wellID) {
        OccurrenceImageDelete del = new OccurrenceImageDelete(imageRecordService, taxonImageService, wellRepository);
        for(Integer imageSetID : imageSetIDs) {
            del.deleteOccurrenceImageSet(imageSetID, wellID);
        }
    }

    // does not check whether image set is common!
    public void deleteOccurrenceImageSet(int imageSetID, int wellID) {
        if(imageSetID<1) {
            return;
        }

        // Read before any deletion, because the non-type branch deletes the taxon image set and
        // its records.
        TaxonImageSet taxonImageSet = taxonImageService.getTaxonImageSet(imageSetID);
        List<ImageRecord> originalImageRecords = imageRecordService.getImageRecords(imageSetID);

        if(taxonImageSet.isType()) {
            // modify captions to indicate occurrence is deleted
            String newCaptionPrefix = "Original occurrence in well %s deleted.";
            try {
                // If the well cannot be read, the unformatted text with "%s" is kept as the
                // prefix.
                newCaptionPrefix = String.format(newCaptionPrefix, wellRepository.getWellByID(wellID).getWellName()) + " ";
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Error getting well", e );
            }
            String finalNewCaptionPrefix = newCaptionPrefix;
            // Captions are truncated to 255 characters including the prefix and an extra space.
            List<ImageRecord> updatedImageRecords = originalImageRecords.stream().map(
                            ir -> new ImageRecord(ir.imageID(), StringUtils.truncate(finalNewCaptionPrefix +
                                    " " + ir.caption(), 255), ir.picPath()))
                    .toList();
            // Stored under the same set ID with unchanged image IDs, so the images are kept and
            // only captions change.
            imageRecordService.storeImageSet(imageSetID, updatedImageRecords, null);
            // Keeps the set ID so restore() rewrites the original captions onto the same set.
            originalImageRecordSet = new ImageRecordSet(imageSetID, originalImageRecords);
        }
        else
        {
            // not a type occurrence, so just delete
            imageRecordService.deleteImageRecords(imageSetID);
            // Membership and image records are deleted first, then the taxon image set.
            taxonImageService.deleteTaxonImageSet(taxonImageSet.getSpecID(), taxonImageSet);
            // marked as new (ID 0) so that restore() re-creates the image set
            originalImageRecordSet = new ImageRecordSet(0, originalImageRecords);
        }
    }

    // note 0 may be returned if the image set has been deleted and doesn't have any images
    public int restore() {
        if(originalImageRecordSet!=null) {
            if(originalImageRecordSet.getImageSetID()>0 ) {
                // store the original image records (and captions) again
                imageRecordService.storeImageSet(originalImageRecordSet.getImageSetID(), originalImageRecordSet.getImageRecords(), null);
                return originalImageRecordSet.getImageSetID();
            }
            else {
                List<ImageRecord> updatedImageRecords = new ArrayList<>();
                // have to create a new image set but be careful to exclude missing images
                PicPathImageLoader pathImageLoader = new PicPathImageLoader();
                for(ImageRecord ir : originalImageRecordSet.getImageRecords()) {
                    // Images whose file cannot be loaded from their path are left out of the
                    // restored set.
                    if (pathImageLoader.getImage(ir)!=null) {
                        // ID 0 makes storeImageSet insert each image as a new record.
                        updatedImageRecords.add(new ImageRecord(0, ir.caption(), ir.picPath()));
                    }
                }
                if(!updatedImageRecords.isEmpty()) {
                    // Returns the newly allocated set ID, which differs from the deleted one.
                    return imageRecordService.storeImageSet(0, updatedImageRecords, pathImageLoader);
                }
            }
        }
        return 0;
    }
}
