package util;

/** Thrown when the user's privileges do not allow an operation. */
public class SBPrivilegeException extends SBException {

    /**
     * An SBException, so unlike SBPermissionException it is caught by SBException handlers.
     */
    public SBPrivilegeException(String msg) {
        super(msg);
    }
}
