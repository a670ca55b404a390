package util;

/** Thrown when a field value is invalid, e.g. an interval that overlaps another. */
public class InvalidFieldException extends Exception {

    /**
     * Extends Exception directly, so a handler for SBException does not catch it.
     */
    public InvalidFieldException(String msg) {
        super(msg);
    }
}
