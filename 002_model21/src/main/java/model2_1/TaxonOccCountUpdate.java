/*
 * Holds a taxon occurrence together with coarse, medium and fine counts and an abundance string,
 * all in final fields set once by the constructor and exposed only through getters.
 */
package model2_1;

public class TaxonOccCountUpdate {

    private final TaxonOcc original;
    private final int coarse;
    private final int medium;
    private final int fine;
    private final String abund;

    public TaxonOccCountUpdate(TaxonOcc original, int coarse, int medium, int fine, String abund) {
        this.original = original;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.abund = abund;
    }

    public TaxonOcc getOriginal() {
        return original;
    }

    public int getCoarse() {
        return coarse;
    }

    public int getMedium() {
        return medium;
    }

    public int getFine() {
        return fine;
    }

    public String getAbund() {
        return abund;
    }

}
