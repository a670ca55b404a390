/*
 * Names the kinds of data the program handles. Five constants carry a display label and the rest
 * none, and getIGDType maps the interval kinds to IGDInterval codes.
 */
package model3;

public enum DataType
{
	SAMPLE("Sample"),
	MICRO,
	MICROBS,
	NANNO,
	NANNOBS,
	PALY,
	PALYBS,
	MACRO,
	MACROBS,
	CHRONOSTRAT("Chronostratigraphy"),
	BIOZONE("Biozone"),
	LITHOSTRAT("Lithostratigraphy"),
	SEQUENCE("Sequence"),
	ENV,
	EVENT,
	INTCOM,
	CORES,
	CASING,
	INTLITHOLOGY,
	QUALLITHOLOGY,
	SAMPLELITH,
	LOGDATA,
	MARKERS,
	TVD,
	TWT,
	WELLHDR,
	ALLBSCOMMENTS,
	INTCOMMENTS,
	LOC,
	FAULTS,
	AGECURVE,
	MAGNETOSTRAT;
	
	/**
	 * Null for constants declared without a label, so toString returns null for them.
	 */
	private String name;
	
	private DataType() {}
	
	private DataType(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Convenience method to return the int igd version of the DataType.
	 * Throws IllegalArgumentException if type is not available.
	 * @param type
	 * @return
	 */
	public static int getIGDType(DataType type) {
		// Only these five types have a code; MAGNETOSTRAT maps to IGD_CHRON, and any other type
		// throws.
		switch (type) {
		case CHRONOSTRAT:
			return IGDInterval.IGD_CHRONOSTRAT;
		case BIOZONE:
			return IGDInterval.IGD_BIOZONE;
		case LITHOSTRAT:
			return IGDInterval.IGD_LITHOSTRAT;
		case SEQUENCE:
			return IGDInterval.IGD_SEQUENCE;
		case MAGNETOSTRAT:
			return IGDInterval.IGD_CHRON;
		default:
			throw new IllegalArgumentException("igd type not available");
		}
	}
}
