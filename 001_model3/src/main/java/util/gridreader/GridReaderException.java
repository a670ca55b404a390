package util.gridreader;

/** Thrown when a grid file (spreadsheet or CSV) cannot be opened or read. */
public class GridReaderException extends Exception {

    /**
     * For failures without an underlying exception, such as a missing sheet.
     */
    public GridReaderException(String msg) {
        super(msg);
    }

    public GridReaderException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
