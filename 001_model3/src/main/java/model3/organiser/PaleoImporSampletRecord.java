/*
 * Extends the paleo import record with a sample label and a sample type that must not be null; the
 * parent receives null for both sample-type strings and the lower paleo label.
 */
package model3.organiser;

import com.valdetix.model3.well.sample.SampleType;

public class PaleoImporSampletRecord extends PaleoImportRecord 
{
	private final String label;
	private final SampleType type;
	
	public PaleoImporSampletRecord(Double topDepth, Double baseDepth, String label, SampleType type, String paleoLabel, String wellName, String wellCode)
	{
		super(topDepth, null, baseDepth, null, paleoLabel, null,wellName, wellCode);
		if(type==null)
			throw new IllegalArgumentException("Can't contruct a PaleoImporSampletRecord with null value for type parameter.");
		this.label=label;
		this.type=type;	
	}
	
	public String getLabel()
	{
		return label;
	}

	public SampleType getType()
	{
		return type;
	}
}
