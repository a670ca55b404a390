package util.gridreader;

import java.util.Locale;

/**
 * Reads a grid of text cells row by row from a spreadsheet (xls, xlsx) or a CSV file. Call nextRow
 * before reading the cells of a row; getNextCell gives the cells left to right and null at the end
 * of the row. Empty rows and cells are returned as rows without cells and as empty strings.
 */
public interface GridReader {

    /**
     * Opens a reader for the file: CSV for .csv and .txt files, otherwise a spreadsheet. For a
     * spreadsheet, sheet names the sheet to read; null reads the first sheet.
     */
    static GridReader getGridReader(String path, String sheet) throws GridReaderException {
        // Locale.ROOT keeps the extension test independent of the default locale; under Turkish
        // rules ".TXT" would not lower to ".txt".
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".csv") || lower.endsWith(".txt")) {
            return new CSVGridReader(path);
        }
        // Any other name, with or without an extension, is opened as a workbook, which fails with
        // GridReaderException when it is not one.
        return new WorkbookGridReader(path, sheet);
    }

    /** Moves to the next row; false when there are no more rows. */
    boolean nextRow() throws GridReaderException;

    /** The next cell of the row, trimmed; null at the end of the row. */
    default String getNextCell() throws GridReaderException {
        return getNextCell(true);
    }

    /** The next cell of the row, trimmed when trim is true; null at the end of the row. */
    String getNextCell(boolean trim) throws GridReaderException;

    /** Path of the file read. */
    String getFileName();

    /** Releases the file. */
    void close();
}
