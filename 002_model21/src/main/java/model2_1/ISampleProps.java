package model2_1;

/**
 * Common properties of a sample: depth range, label and sample type.
 */

public interface ISampleProps {

	/**
	 * Returned as Double, so the depth can be null; check hasDepth first.
	 */
	Double getTopDepth();
	
	Double getBaseDepth();
	
	String getLabel();
	
	SampleType getType();
	
	/**
	 * Tells whether the depth values are present.
	 */
	boolean hasDepth();		
	
}
