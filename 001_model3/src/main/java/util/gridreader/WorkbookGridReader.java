/*
 * Walks one sheet of a workbook opened read-only. nextRow advances rowNum from -1 toward the
 * sheet's last row index and fetches that row; getNextCell then walks cellNum across it. Each cell
 * is formatted with a US-locale formatter that evaluates formulas. The workbook stays open until
 * close.
 */
package util.gridreader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Grid reader of xls and xlsx workbooks (Apache POI). Cells are read as Excel displays them, so a
 * whole number in General format reads as "12", not "12.0"; formulas give their value.
 */
class WorkbookGridReader implements GridReader {

    private final String fileName;
    private final Workbook workbook;
    private final Sheet sheet;
    private final DataFormatter formatter = new DataFormatter(Locale.US);
    private final FormulaEvaluator evaluator;
    /**
     * -1 so the first nextRow moves to row 0.
     */
    private int rowNum = -1;
    private Row row = null;
    private int cellNum = 0;

    WorkbookGridReader(String path, String sheetName) throws GridReaderException {
        this.fileName = path;
        try {
            workbook = WorkbookFactory.create(new File(path), null, true);
        } catch (IOException | RuntimeException e) {
            throw new GridReaderException("Cannot open spreadsheet: " + path, e);
        }
        sheet = sheetName == null ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
        if (sheet == null) {
            // The workbook is already open, so it is closed before the missing sheet is reported.
            close();
            throw new GridReaderException("No sheet " + sheetName + " in " + path);
        }
        evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    }

    @Override
    public boolean nextRow() {
        if (rowNum >= sheet.getLastRowNum()) {
            row = null;
            return false;
        }
        rowNum++;
        // getRow gives null for a row with no cells; getNextCell then returns null at once, so the
        // row reads as having no cells.
        row = sheet.getRow(rowNum);
        cellNum = 0;
        return true;
    }

    @Override
    public String getNextCell(boolean trim) throws GridReaderException {
        // getLastCellNum is one past the last cell index, so with cells only in A and C this
        // returns the A value, "", the C value, then null.
        if (row == null || cellNum >= row.getLastCellNum()) {
            return null;
        }
        Cell cell = row.getCell(cellNum++);
        if (cell == null) {
            return "";
        }
        String value;
        try {
            // The fixed Locale.US keeps number formatting the same whatever the machine's locale.
            value = formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException e) {
            throw new GridReaderException("Cannot read cell " + cell.getAddress() + " of " + fileName, e);
        }
        return trim ? value.trim() : value;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void close() {
        try {
            workbook.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
