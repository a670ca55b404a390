package util;

/**
 * Thrown when the user has no permission on the data (e.g. a well they may not edit). Not an
 * SBException, so callers catch it separately.
 */
public class SBPermissionException extends Exception {

    /**
     * Carries only a message, with no cause or data list.
     */
    public SBPermissionException(String msg) {
        super(msg);
    }
}
