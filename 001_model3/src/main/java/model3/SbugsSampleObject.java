package model3;

/**
 * Object associated with a sample
 */
public interface SbugsSampleObject {
    /**
     * The sample this object belongs to.
     */
    public Sample getSample();
}
