/*
 * Import record for a labelled sample that adds a required sample type to the depth, label and
 * well fields. The base constructor's checks run before the type check.
 */
package model2_1.organiser;

import model2_1.SampleType;

/**
 * Information read from a line of paleo file.
 *
 */
public class PaleoImporSampletRecord extends PaleoImportRecord {

    private final String label;
    private final SampleType type;

    public PaleoImporSampletRecord(Double topDepth, Double baseDepth, String label, SampleType type, String paleoLabel, String wellName, String wellCode) {
        super(topDepth, baseDepth, paleoLabel, wellName, wellCode);
        // The type is mandatory, while the sample label may be null.
        if (type == null) {
            throw new IllegalArgumentException("Can't contruct a PaleoImporSampletRecord with null value for type parameter.");
        }
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public SampleType getType() {
        return type;
    }
}
