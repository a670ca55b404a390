package model2_1;

/**
 * An imported well image consists of the well, the smpdtl (the image header),
 * the sample (the metadata for the image) and the image set
 *
 */
public class TaxonWellImage {

    public Well well;
    public Sample sample;
    public Smpdtl smpdtl;
    public ImageSet imageSet;
    /**
     * Defaults to false; set by the importer when the image shows a type specimen.
     */
    public boolean isType = false;

}
