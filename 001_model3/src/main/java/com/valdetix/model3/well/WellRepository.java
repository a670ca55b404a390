/*
 * Looks up a well of type W by its integer ID.
 */
package com.valdetix.model3.well;

public interface WellRepository<W> {

    W getWellByID(int wellID);
}
