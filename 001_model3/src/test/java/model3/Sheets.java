package model3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes small test workbooks and CSV files. A cell that parses as a number is written as a number; null leaves the cell out. */
final class Sheets {

    private Sheets() {
    }

    /** One sheet per pair of (name, rows); .xlsx names give XSSF, others HSSF. */
    static File write(Path dir, String fileName, Object... nameAndRows) throws IOException {
        File f = dir.resolve(fileName).toFile();
        // The workbook and the stream close in reverse order even if writing fails. The workbook
        // is written to the stream before either one closes.
        try (Workbook wb = fileName.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
             OutputStream out = new FileOutputStream(f)) {
            // nameAndRows must alternate a sheet name and a String[][]. An odd count ends in an
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < nameAndRows.length; i += 2) {
                Sheet sheet = wb.createSheet((String) nameAndRows[i]);
                String[][] rows = (String[][]) nameAndRows[i + 1];
                for (int r = 0; r < rows.length; r++) {
                    // Rows keep their array index, so r() yields a blank row at that position.
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        String v = rows[r][c];
                        if (v == null) continue;
                        // Only plain decimals become numbers: "1000" gives 1000.0 and "-1.25"
                        // gives -1.25. "177-1", "1e3" and "1000 ft" stay text.
                        if (v.matches("-?\\d+(\\.\\d+)?")) row.createCell(c).setCellValue(Double.parseDouble(v));
                        else row.createCell(c).setCellValue(v);
                    }
                }
            }
            wb.write(out);
        }
        return f;
    }

    /** A workbook with a single sheet "Sheet1". */
    static File xls(Path dir, String fileName, String[]... rows) throws IOException {
        return write(dir, fileName, "Sheet1", rows);
    }

    static File csv(Path dir, String fileName, String... lines) throws IOException {
        Path p = dir.resolve(fileName);
        // Lines are joined with "\n", and the file has no trailing newline.
        Files.write(p, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return p.toFile();
    }

    static String[] r(String... cells) {
        return cells;
    }
}
