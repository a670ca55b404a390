/*
 * Exposes the taxonomy, user, synonym and image services of a data model, so that copying code can
 * read one model and fill another through the same calls.
 */
package com.valdetix.model3.ws;

import com.valdetix.model3.image.ImageLoader;
import com.valdetix.model3.image.ImageRecordService;
import com.valdetix.model3.image.TaxonImageService;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.SynonymService;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.user.UserService;

public interface SBdm {

    TaxonService getTaxonService();

    GenusService getGenusService();

    CategoryService getCategoryService();

    UserService getUserService();

    SynonymService getSynonymService();


    // images

    TaxonImageService getTaxonImageService();

    ImageRecordService getImageRecordService();

    ImageLoader getImageLoader();
}
