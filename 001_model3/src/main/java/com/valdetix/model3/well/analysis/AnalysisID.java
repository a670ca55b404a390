package com.valdetix.model3.well.analysis;

/**
 * Identifies one analysis of a sample of a well.
 */
public record AnalysisID(int wellID, int sampID, int analyID) {
}
