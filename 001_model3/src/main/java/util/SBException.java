package util;

import java.util.List;

/**
 * Checked exception for model errors: invalid data, failed lookups or refused operations. May carry
 * a list of the data that caused it, for display.
 */
public class SBException extends Exception {

    /**
     * Null until setData is called. The list is kept as passed, not copied.
     */
    private List<?> data;

    public SBException(String msg) {
        super(msg);
    }

    public SBException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** Attaches the rows that caused the error, e.g. for a table in an error dialog. */
    public void setData(List<?> data) {
        this.data = data;
    }

    public List<?> getData() {
        return data;
    }
}
