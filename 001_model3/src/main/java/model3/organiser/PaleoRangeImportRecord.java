package model3.organiser;

/**
 * <p>A paleo import record covering a range with both a top and a base depth.
 * </p>
 */
public class PaleoRangeImportRecord extends PaleoImportRecord
{
	/**
	 * Primitive parameters mean neither depth can be null, so both top and base are always
	 * present.
	 */
	public	PaleoRangeImportRecord(double rangeTopDepth, String topSampleType, double rangeBaseDepth, String baseSampleType,
										String paleoLabel, String paleoLabelLower, String wellName, String wellCode)
	{
		super(rangeTopDepth, topSampleType, rangeBaseDepth, baseSampleType, paleoLabel, paleoLabelLower, wellName, wellCode);
	}
}
