/*
 * Declares an empty public class TaxonTest with no members.
 */
package model3;

public class TaxonTest {
}
