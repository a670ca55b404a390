package util.gridreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid reader of comma separated files. A field in double quotes may hold commas, and a doubled
 * quote inside it stands for one quote. A quote that is never closed leaves the rest of the line
 * as the field, opening quote included.
 */
public class CSVGridReader implements GridReader {

    private final String fileName;
    private final BufferedReader reader;
    private List<String> cells = new ArrayList<>();
    private int next = 0;
    private boolean firstLine = true;

    public CSVGridReader(String path) throws GridReaderException {
        this.fileName = path;
        try {
            // malformed bytes (e.g. a file saved in a Windows code page) are replaced, not fatal
            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new GridReaderException("Cannot open file: " + path, e);
        }
    }

    @Override
    public boolean nextRow() throws GridReaderException {
        String line;
        try {
            // readLine ends a row at \n, \r or \r\n, so a quoted field cannot span lines; a line
            // break inside quotes leaves that field unclosed.
            line = reader.readLine();
        } catch (IOException e) {
            throw new GridReaderException("Error reading file: " + fileName, e);
        }
        // Clearing the cells at end of file makes getNextCell return null instead of cells left
        // over from the last row.
        if (line == null) {
            cells = new ArrayList<>();
            next = 0;
            return false;
        }
        // Java's UTF-8 decoder keeps a byte order mark as U+FEFF. It is dropped only at the start
        // of the file; otherwise the first cell would begin with it.
        if (firstLine && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        firstLine = false;
        cells = split(line);
        next = 0;
        return true;
    }

    /**
     * Splits one line into fields. An empty line gives no fields, while "a," gives "a" and "".
     * Example: "x""y",b gives x"y and b; "a"b,c gives ab and c.
     */
    static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        if (line.isEmpty()) {
            return fields;
        }
        int i = 0;
        while (true) {
            StringBuilder field = new StringBuilder();
            int start = i;
            if (i < line.length() && line.charAt(i) == '"') {
                i++;
                boolean closed = false;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    if (c == '"') {
                        if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                            field.append('"');
                            i += 2;
                        } else {
                            closed = true;
                            i++;
                            break;
                        }
                    } else {
                        field.append(c);
                        i++;
                    }
                }
                if (!closed) {
                    // Fields found before the unclosed quote are kept. This one runs to the end of
                    // the line, opening quote included.
                    fields.add(line.substring(start));
                    return fields;
                }
                // text between the closing quote and the next comma is kept
                while (i < line.length() && line.charAt(i) != ',') {
                    field.append(line.charAt(i++));
                }
            } else {
                while (i < line.length() && line.charAt(i) != ',') {
                    field.append(line.charAt(i++));
                }
            }
            fields.add(field.toString());
            if (i >= line.length()) {
                return fields;
            }
            // After a final comma the loop runs once more and adds an empty field.
            i++; // skip the comma
        }
    }

    @Override
    public String getNextCell(boolean trim) {
        // Also null before the first nextRow and after the last row.
        if (next >= cells.size()) {
            return null;
        }
        String cell = cells.get(next++);
        return trim ? cell.trim() : cell;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
