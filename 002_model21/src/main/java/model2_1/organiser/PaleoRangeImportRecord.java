/*
 * Range record whose top and base depths are primitives, so both are always present.
 */
package model2_1.organiser;

public class PaleoRangeImportRecord extends PaleoImportRecord {

    public PaleoRangeImportRecord(double rangeTopDepth, double rangeBaseDepth, String paleoLabel, String wellName, String wellCode) {
        super(rangeTopDepth, rangeBaseDepth, paleoLabel, wellName, wellCode);
    }
}
