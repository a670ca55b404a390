package util;

/** Thrown when a depth string cannot be parsed. */
public class DepthParseException extends SBException {

    /**
     * A subclass of SBException, so handlers for SBException also catch parse failures.
     */
    public DepthParseException(String msg) {
        super(msg);
    }
}
