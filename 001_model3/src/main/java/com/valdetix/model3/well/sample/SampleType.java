package com.valdetix.model3.well.sample;

import java.util.Locale;

import util.InvalidFieldException;

public enum SampleType {
	CU("CU", "Cutt.", "Cutting", 0, true, true),
	CO("CO", "Core", "Core sample", 2, true, true),
	SC("SC", "Swc", "Sidewall core", 1, false, true),
	SP("SP", "Spot", "Spot cutting", 2, false, true),
	LOG("LOG", "Log", "Log pick", 1, false, false),
	/**
	 * Precision is the number of decimal places used when rounding depths.
	 */
	OC("OC", "Outcrop", "Outcrop sample", 2, true, true); // default precision for each type of sample ; note log precision may be overridden

	private final String abr;
	private final String shortName;
	private final String longName;
	/**
	 * Not final, because setLogDp changes it for LOG at run time.
	 */
	private int precision;
	private final boolean depthRange;	// true if sample is depth range
	private final boolean analysis;		// true if sample data analysed in the database
			
	SampleType(String abr, String shortName, String longName, int precision, boolean depthRange, boolean analysis) {
		this.abr = abr;
		this.shortName = shortName;
		this.longName = longName;
		this.precision = precision;
		this.depthRange = depthRange;
		this.analysis = analysis;
	}

	/**
	 * Returns depth rounded to dp precision of sample
	 * @param depth
	 * @return rounded depth
	 */
	public double getRoundedDepth(double depth){
		double d = Math.pow(10.0,precision);
		return (double)Math.round(depth*d)/d;
	}
	
	/**
	 * Set log format - applies to all logs in database
	 * @param dp decimal places (1-3)
	 */
	public static void setLogDp(int dp) throws InvalidFieldException{
		if (dp < 1 || dp > 3){
			throw new InvalidFieldException("Log sample precision must be in the range 1-3");
		}
		LOG.precision = dp;
	}
	
	/**
	 * Matches the constant name with case ignored and throws rather than returning null.
	 */
	public static SampleType getType(String typeAbr){
		for (SampleType t : values()) {
			if(typeAbr.equalsIgnoreCase(t.name())) return t;
		}
		throw new IllegalArgumentException("Unrecognised sample type: "+typeAbr);
	}
	
	/**
	 * If string is a sample type, returns type, else returns null
	 * @param buff string from file
	 * @return sample type or null
	 */
	public static SampleType parseType(String buff) {
		// A fixed locale keeps upper-casing the same whatever the default locale is; null input
		// throws.
		buff = buff.toUpperCase(Locale.UK).trim();

		switch (buff) {
		case "CU":
		case "DC":
		case "WDC":
		case "DDC":
		case "CUTTING":
		case "DITCH CUTTING":
		case "CTG":
			return SampleType.CU;
		case "SC":
		case "SWC":
		case "MSCT":
		case "SW":
		case "SWS":
		case "SIDEWALL CORE":
			return SampleType.SC;
		case "CO":
		case "CORE":
		case "CC":
			return SampleType.CO;
		case "OC":
			return SampleType.OC;
		case "LOG":
			return SampleType.LOG;
		case "SP":
			return SampleType.SP;
		default: {
			// Prefixed forms such as "SWC-12" are still treated as sidewall cores.
			if (buff.startsWith("SWC") || buff.startsWith("SC")) {
				return SampleType.SC;
			} else {
				return null;
			}
		}
		}		
	}

	/**
	 *  Core and cuttings depths are normally corrected vs. logs, sidewall cores are not.
	 * User can over-ride these defaults with correctCores and correctCuttings.
	 * @param correctCores
	 * @param correctCuttings
	 * @return true if depth of this sample type should be corrected
	 */
	public boolean correctDepth(boolean correctCores, boolean correctCuttings) {
		// Spot samples follow the core setting; sidewall, log and outcrop samples are never
		// corrected.
		switch(this) {
		case CO:
		case SP:
			return correctCores;
		case CU:
			return correctCuttings;
		default:
			return false;
		}
	}

	public String getAbr() {
		return abr;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public int getPrecision() {
		return precision;
	}

	public boolean isDepthRange() {
		return depthRange;
	}

	public boolean isAnalysis() {
		return analysis;
	}	

}
