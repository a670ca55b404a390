package model3.organiser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>A record of imported paleo data, attached to a well identified by its name and code.
 */
public class PaleoImportRecord
{
	private final Double topDepth;
	private final String topSampleType;
	private final Double baseDepth;
	private final String baseSampleType;
	private final String paleoLabel;
	private final String paleoLabelLower;
	private final String wellName;
	private final String wellCode;
	
	/**
	 * At least one of the top and base depths must be non-null; the paleo label, well name
	 * and well code must not be null.
	 */
	public PaleoImportRecord(Double topDepth, String topSampleType, Double baseDepth, 
						String baseSampleType, String paleoLabel, String palaeoLabelLower, String wellName, String wellCode)
	{
		// Either depth may be null but not both, so getDepth always has a value to return.
		if((topDepth==null) && (baseDepth==null))//not allowed to be BOTH null. 
			throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null for both top and base depth.");
		if(paleoLabel==null)
			throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null for paleoLabel.");
		if(wellCode==null)
			throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null value for wellCode parameter.");
		if(wellName==null)
			throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null value for wellName parameter.");
		this.wellName=wellName;
		this.wellCode=wellCode;
		this.topDepth=topDepth;
		this.topSampleType=topSampleType;
		this.baseDepth=baseDepth;
		this.baseSampleType=baseSampleType;
		this.paleoLabel=paleoLabel;
		this.paleoLabelLower=palaeoLabelLower;
	}
	
	public Double getTopDepth()
	{
		return topDepth;
	}

	public String getTopSampleType()
	{
		return topSampleType;
	}

	public Double getBaseDepth()
	{
		return baseDepth;
	}

	public String getBaseSampleType()
	{
		return baseSampleType;
	}

	public String getPaleoLabel()
	{
		return paleoLabel;
	}
	
	public String getPaleoLabelLower()
	{
		return paleoLabelLower;
	}

	public String getWellName()
	{
		return wellName;
	}
	
	/**
	 * Groups the records by well code.
	 */
	public static <T extends PaleoImportRecord> Map<String, List<T>> buildMapOfWellCodesToRecords(List<T> records)
	{
		Map<String, List<T>> map=new HashMap<>();
		for(T record:records)
		{
			String code=record.getWellCode();
			if(!map.containsKey(code))
			{
				map.put(code,new ArrayList<T>());
			}
			// Records are kept in input order within each well code, and codes are compared
			// exactly as stored.
			map.get(code).add(record);
		}
		return map;	
	}

	public String getWellCode()
	{
		return wellCode;
	}
	
	/**
	 * Returns the top or base depth as requested, falling back to the other one if the requested depth is null.
	 */
	public Double getDepth(boolean useTopDepth)
	{
		// Falls back to the other depth when the requested one is null; for example, with top null
		// and base 50, getDepth(true) gives 50.
		return useTopDepth ? 
						getTopDepth() != null ? getTopDepth() : getBaseDepth() : //top: if top non null, use top, else base.
						getBaseDepth() != null ? getBaseDepth() : getTopDepth() //base: if base non null, use base else top
				;
	}
}
