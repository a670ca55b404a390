/*
 * Declares an empty public class with no fields or methods.
 */
package model2_1;

public class TaxonTest {}
