package model2_1;

/**
 * Interface that defines the basic functions needed for Surface identification
 * similar to SortEntry objects, but not necessarily in a sorted hierarchy
 *
 */
interface SurfaceBase {

	/**
	 * The name used to match surfaces across sources.
	 */
	String getName();
	
	/**
	 * Age, which may be estimated when unknown.
	 */
	double getAge();

}
