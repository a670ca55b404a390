package com.valdetix.model3.well;

/**
 * Geographic sort directions for well lists: north to south, south to north, west to east, east
 * to west.
 */
public enum WellGeoSort { NS, SN, WE, EW }
