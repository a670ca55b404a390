/*
 * Holds one candidate pairing of a donor and a target taxon occurrence, with its well, sample and
 * analysis IDs; toString shows the reason text.
 */
package model3;

/**
 * A candidate for a concurrent_range.
 */
public class CoOccurrence {

    String reason;
    int wellID;
    int sampID;
    int analyID;
    public TaxonOcc donor;
    public TaxonOcc target;

    @Override
    public String toString() {
        return reason;
    }

    public int getWellID() {
        return wellID;
    }
}
