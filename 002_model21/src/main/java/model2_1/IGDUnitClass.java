package model2_1;

import java.awt.Color;

/**
 * This class exists to provide the common functionality of 
 * {@link IGDUnit IGDUnit} and {@link LithostratUnit LithostratUnit}
 */
public interface IGDUnitClass {
	/**
	 * returns key for sorting units with same upper age in scheme list
	 * @return the sort string
	 */
	String getSortEntry();
	
	/**
	 * The unit name as shown in lists and used in the sort key.
	 */
	String getName();
	
	/**
	 * The unit hierarchy level used in the sort key.
	 */
	int getHier();

	/**@return Unit Age from database. */
	public double getUage();

	/**@return Lower age from the database.*/ 
	public double getLage();
	/**@return the unit colour */
	Color getColour();	
}
