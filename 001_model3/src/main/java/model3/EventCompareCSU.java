/*
 * Orders CompositeStandardEventBase objects by CSU value, ascending or descending as chosen at
 * construction, and breaks ties by event type.
 */
package model3;

import java.util.Comparator;

public class EventCompareCSU implements Comparator
{
	boolean isIncreasing = true;
	
	public EventCompareCSU(boolean isIncreasing)
	{
		super();
		this.isIncreasing = isIncreasing;
	}
	
	@Override
	public int compare(Object obj2, Object obj1)
	{
		CompositeStandardEventBase event1 = (CompositeStandardEventBase)obj1;
		CompositeStandardEventBase event2 = (CompositeStandardEventBase)obj2;
		// CSU values are compared directly; equal values are ordered by event type.
		int comp = Double.compare(event2.getCSU(), event1.getCSU());
		if (!isIncreasing)
			comp = -comp;
		if (comp == 0)
		{
			// Ties rank BASE -1, other types 0 and TOP 1. Ascending places BASE, then other types,
			// then TOP; descending reverses this. Example: TOP first and BASE second gives 1 -
			// (-1) = 2, so TOP sorts later.
			int evt1, evt2;
			switch (event1.getType())
			{
			case BASE:
				evt1 = -1;
				break;
			case TOP:
				evt1 = 1;
				break;
			default:
				evt1 = 0;
			}
			switch (event2.getType())
			{
				case BASE:
					evt2 = -1;
					break;
				case TOP:
					evt2 = 1;
					break;
				default:
					evt2 = 0;
			}
			if (isIncreasing)
				comp = evt2 - evt1;
			else
				comp = evt1 - evt2;			
		}
		return comp;
	}
}
