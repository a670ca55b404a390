/*
 * Unchecked exception whose message capitalises the description and appends " not initialised", so
 * "workspace" gives "Workspace not initialised".
 */
package model2_1.exception;

public class NotInitialisedException extends RuntimeException {

    public NotInitialisedException(String description) {
        super(getErrorMessage(description));
    }

    private static String getErrorMessage(String description) {
        // The description must be non-empty, because substring(0, 1) fails on an empty string.
        return description.substring(0, 1).toUpperCase() + description.substring(1).trim() + " not initialised";
    }
}
