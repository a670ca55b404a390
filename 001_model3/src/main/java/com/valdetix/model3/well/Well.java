package com.valdetix.model3.well;

/**
 * Marker for a well of the domain model.
 */
public interface Well {
}
