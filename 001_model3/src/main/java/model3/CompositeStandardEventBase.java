/*
 * A shared read view of a composite-standard event, implemented by CompositeStandardEvent and its
 * Builder; matches pairs entries with the same event ID and type.
 */
package model3;

import com.valdetix.model3.event.EventType;

interface
CompositeStandardEventBase
	{
	SBEvent 	getEvent();
	EventType 	getType();
	double		getCSU();
	double		getMinCSU();
	double		getMaxCSU();
	Double getErrPlus();
	Double getErrMinus();

	default
	boolean		matches(CompositeStandardEventBase o)
		{
		if(getEvent() == null || o.getEvent() == null)
			return false;
		return getEvent().getEvID() == o.getEvent().getEvID()
			&& getType() == o.getType();
		}
	}
