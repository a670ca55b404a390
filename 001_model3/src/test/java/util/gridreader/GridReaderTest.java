package util.gridreader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GridReaderTest {

    @TempDir
    Path dir;

    private static List<List<String>> readAll(GridReader in) throws GridReaderException {
        List<List<String>> rows = new ArrayList<>();
        try {
            while (in.nextRow()) {
                List<String> row = new ArrayList<>();
                String cell;
                while ((cell = in.getNextCell()) != null) {
                    row.add(cell);
                }
                rows.add(row);
            }
        } finally {
            in.close();
        }
        return rows;
    }

    @Test
    void readsCsvWithQuotedFields() throws Exception {
        Path csv = dir.resolve("w.csv");
        Files.writeString(csv, "Depth,Taxon\n1200,\"Globigerina, sp.\"\n\n1250,\"say \"\"hi\"\"\"\n", StandardCharsets.UTF_8);
        GridReader in = GridReader.getGridReader(csv.toString(), null);
        assertInstanceOf(CSVGridReader.class, in);
        assertEquals(csv.toString(), in.getFileName());
        assertEquals(List.of(List.of("Depth", "Taxon"), List.of("1200", "Globigerina, sp."),
                List.of(), List.of("1250", "say \"hi\"")), readAll(in));
    }

    @Test
    void readsXlsAndXlsxAsDisplayedText() throws Exception {
        for (Workbook wb : new Workbook[]{new HSSFWorkbook(), new XSSFWorkbook()}) {
            File file = dir.resolve(wb instanceof HSSFWorkbook ? "w.xls" : "w.xlsx").toFile();
            Sheet sheet = wb.createSheet("Data");
            Row r0 = sheet.createRow(0);
            r0.createCell(0).setCellValue("Depth");
            r0.createCell(2).setCellValue("Count");
            Row r2 = sheet.createRow(2);
            r2.createCell(0).setCellValue(1200.0);
            r2.createCell(1).setCellValue(12.5);
            r2.createCell(2).setCellFormula("A3+1");
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            wb.close();
            assertEquals(List.of(List.of("Depth", "", "Count"), List.of(), List.of("1200", "12.5", "1201")),
                    readAll(GridReader.getGridReader(file.getPath(), null)), file.getName());
            assertThrows(GridReaderException.class, () -> GridReader.getGridReader(file.getPath(), "Missing"));
        }
    }
}
