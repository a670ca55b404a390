/*
 * Pairs a donor and a target TaxonOcc with a reason string, returned by toString, and three
 * integer IDs.
 */
package model2_1;

public class CoOccurrence {
    String reason;
    int wellID;
    int sampID;
    int analyID;
    public TaxonOcc donor;
    public TaxonOcc target;

    public String toString(){
        return reason;
    }
    public int getWellID(){return wellID;}
}
