/*
 * Parses a well-log text file into curve headers and a set of data rows ordered by depth. The
 * constructor looks at the first line that is not blank and does not start with '#'. If that line
 * starts with "~V" the file goes to readLAS, and any other line sends it to readFlat. Both readers
 * fill curveHeaders, nCurves, depthUnits and records. Each row's values array is sized from
 * nCurves when the row is created, so every curve header must be read before any data. writeLAS
 * writes the LAS header lines kept in fileHeaders back out, followed by the rows, and only works
 * when the source was LAS.
 */
package model2_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import util.DepthUtils;
import util.SB;
import util.SBException;

public class LogFile {

    /**
     * Number of non-depth curves, kept equal to curveHeaders.size(). Each reader increments it
     * once per header it adds. LogValue uses it to size its array, so it must be final before the
     * first data row.
     */
    int nCurves;
    /**
     * Column width used by pad in writeLAS.
     */
    int FIELD_WIDTH = 10;
    /**
     * Current LAS section while reading headers: one of the section constants below, or 0 for an
     * unknown section and for the data block.
     */
    int headerType = 0;
    boolean isLAS = false;
    String filePath;
    /**
     * '\0' means the units are unknown; the readers set 'F' or 'M' when a header or value shows
     * feet or metres.
     */
    char depthUnits = '\0';

    /**
     * Value stored for missing or unreadable readings. A NULL line in the LAS well section
     * replaces it, and that line comes before the ~A data, so every row gets the file's own null
     * value.
     */
    double nullValue = -999.25;

    private boolean hasFormatException = false;
    /**
     * Set when a curve's description has a {format} that is not F or I. Values in that column are
     * then stored as nullValue.
     */
    boolean hasUnreadColumns = false;

    /**
     * One data row: the depth plus one value per non-depth curve, where values[i] belongs to
     * curveHeaders.get(i).
     */
    public class LogValue {

        double depth;
        double values[];

        /**
         * Prefilling with nullValue makes short rows read as null. For example, with nCurves=3,
         * the row "1000 5" gives values [5, null, null].
         */
        public LogValue() {
            values = new double[nCurves];
            for (int i = 0; i < nCurves; i++) {
                values[i] = nullValue;
            }
        }
    }

    /**
     * Compares rows by depth only, so the TreeSet treats two rows at the same depth as equal. A
     * later row with a depth already present is not added, and the values the readers then parse
     * into it are lost.
     */
    class CompareLogValue implements Comparator {

        @Override
        public int compare(Object l1, Object l2) {
            LogValue log1 = (LogValue) l1;
            LogValue log2 = (LogValue) l2;
            if (log1.depth < log2.depth) {
                return -1;
            }
            if (log1.depth > log2.depth) {
                return 1;
            }
            return 0;
        }
    }

    TreeSet<LogValue> records = new TreeSet<>(new CompareLogValue());
    /**
     * Raw LAS header lines, including comment and section lines, in file order. writeLAS writes
     * them back out; readFlat leaves this empty.
     */
    List fileHeaders = new LinkedList();

    public class CurveHeader {

        String mnem;
        String units;
        String SPIcodes;
        String description;
        boolean canReadFormat = true;

        public String getMnem() {
            return mnem;
        }

        /**
         * Case-insensitive test: any mnemonic starting with DEPT (so DEPTH as well), or exactly MD
         * or TDEP.
         */
        boolean isDepth() {
            String m = mnem.toUpperCase();
            return (m.startsWith("DEPT") || m.equals("MD") || m.equals("TDEP"));
        }
    }

    /**
     * Holds only the non-depth curves. The depth column becomes LogValue.depth, so index 0 here is
     * the first value column.
     */
    ArrayList<CurveHeader> curveHeaders = new ArrayList<CurveHeader>();

    final int CURVE_INFORMATION = 1;
    final int PARAMETERS = 2;
    final int WELL_INFORMATION = 3;
    final int VERSION_INFORMATION = 4;

    public String getPath() {
        return filePath;
    }

    /**
     * Index 0 is the first non-depth curve; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public String getMnem(int curve) {
        return curveHeaders.get(curve).getMnem();
    }

    public Iterator<CurveHeader> getCurveHeaders() {
        return curveHeaders.iterator();
    }

    public int getNcurves() {
        return curveHeaders.size();
    }

    /**
     * Returns null for an index past the end; a negative index still throws from ArrayList.get.
     */
    public CurveHeader getCurveAt(int i) {
        if (i < curveHeaders.size()) {
            return curveHeaders.get(i);
        }
        return null;
    }

    public char getDepthUnits() {
        return depthUnits;
    }

    /**
     * Returns the live set itself, so changes made by callers alter this log.
     */
    public TreeSet<LogValue> getRecords() {
        return records;
    }

    public boolean hasformatException() {
        return hasFormatException;
    }

    public boolean hasUnreadColumns() {
        return hasUnreadColumns;
    }

    /**
     * Builds a comma-separated list of the mnemonics whose format could not be read, for example
     * "A, B". Returns an empty string when every column is readable.
     */
    public String getUnreadColumns() {
        String s = "";
        for (CurveHeader c : curveHeaders) {
            if (!c.canReadFormat) {
                if (!s.isEmpty()) {
                    s += ", ";
                }
                s += c.mnem;
            }
        }
        return s;
    }

    public LogFile(File file) throws IOException {
        filePath = file.getPath();
        BufferedReader in = new BufferedReader(new FileReader(file));
        String buff;
        while ((buff = in.readLine()) != null) {
            // Blank lines do not decide the format; lines starting with '#' are also passed over
            // by the else-if below.
            if (buff.trim().length() == 0) {
                continue;
            }
            // The test is case-sensitive. The probe reader is closed first because each parser
            // reopens the file and reads it from the start. If the file holds only blank and '#'
            // lines, neither parser runs and the log stays empty.
            if (buff.startsWith("~V")) {
                isLAS = true;
                in.close();
                readLAS(file);
                break;
            } else if (!buff.startsWith("#")) {
                in.close();
                readFlat(file);
                break;
            }
        }
    }

    /**
     * Reads the file line by line. Before the ~A marker, each line is a comment, a section marker,
     * or a content line read according to headerType. After ~A, every remaining line is data.
     */
    private void readLAS(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String buff;
            boolean dataBlock = false;
            int curveCounter = 0;
            String delimiter = null;
            LogValue logValue = null;

            boolean hasDepth = false;

                while ((buff = in.readLine()) != null) {
                    if (!dataBlock) {
                        if (buff.length() > 0) {
                            switch (buff.charAt(0)) {
                                case '#':
                                    break;
                                case '~':
                                    // The section is chosen by the first letter after '~',
                                    // ignoring case. ~A switches to data mode for the rest of the
                                    // file, so no header can follow it.
                                    if (buff.substring(1).toLowerCase().startsWith("c")) {
                                        headerType = CURVE_INFORMATION;
                                    } else if (buff.substring(1).toLowerCase().startsWith("p")) {
                                        headerType = PARAMETERS;
                                    } else if (buff.substring(1).toLowerCase().startsWith("w")) {
                                        headerType = WELL_INFORMATION;
                                    } else if (buff.substring(1).toLowerCase().startsWith("v")) {
                                        headerType = VERSION_INFORMATION;
                                    } else if (buff.substring(1).toLowerCase().startsWith("a")) {
                                        headerType = 0;
                                        dataBlock = true;
                                    } else {
                                        headerType = 0;
                                    }
                                    break;
                                default:
                                    switch (headerType) {
                                        case CURVE_INFORMATION:
                                            // A curve line is read as: mnemonic before the first
                                            // '.', units in the six characters after it, codes
                                            // from there to the first ':', and the description
                                            // after the ':'. Tracing "DEPT.M      : Depth" gives
                                            // mnem "DEPT", units "M", codes "" and description
                                            // "Depth".
                                            CurveHeader header = new CurveHeader();
                                            int dotInd = buff.indexOf('.');
                                            int colonInd = buff.indexOf(':');
                                            // A line too short or missing '.' or ':' throws here.
                                            // The header keeps only the fields set before the
                                            // throw and is still used below, so a header with no
                                            // mnemonic is added as an ordinary curve.
                                            try {
                                                header.mnem = buff.substring(0, dotInd).trim();
                                                header.units = buff.substring(dotInd + 1, dotInd + 7).trim();
                                                if (header.units != null) {
                                                    header.units = header.units.toUpperCase();
                                                }
                                                header.SPIcodes = buff.substring(dotInd + 7, colonInd).trim();
                                                header.description = buff.substring(colonInd + 1).trim();
                                                if (header.description.matches(".*\\{.*\\}$")) {
                                                    if (header.description.matches(".*\\{[FI][0-9.]*\\}$")) {
                                                        header.canReadFormat = true;
                                                    } else {
                                                        header.canReadFormat = false;
                                                        hasUnreadColumns = true;
                                                    }
                                                } else {
                                                    header.canReadFormat = true;
                                                }
                                            } catch (StringIndexOutOfBoundsException ex) {
                                                System.out.println("Out of bounds exception for string: " + buff);
                                            }
                                            // Only the first depth-named curve becomes the row
                                            // depth and is kept out of curveHeaders. The first
                                            // letter of its units sets depthUnits. A second
                                            // depth-named curve is stored as an ordinary curve.
                                            if (header.mnem != null && header.isDepth() && !hasDepth) {
                                                if (header.units != null) {
                                                    if (header.units.startsWith("F")) {
                                                        depthUnits = 'F';
                                                    } else if (header.units.startsWith("M")) {
                                                        depthUnits = 'M';
                                                    }
                                                }
                                                hasDepth = true;
                                            } else {
                                                curveHeaders.add(header);
                                                nCurves++;
                                            }
                                            break;
                                        case WELL_INFORMATION:
                                            // The units are read from the text right after "STRT":
                                            // ".F..." means feet and ".M..." means metres.
                                            if (buff.trim().toUpperCase().startsWith("STRT")) {
                                                String units = buff.substring("STRT".length()).trim();
                                                if (units.startsWith(".F")) {
                                                    depthUnits = 'F';
                                                } else if (units.startsWith(".M")) {
                                                    depthUnits = 'M';
                                                }
                                            } else if (buff.trim().toUpperCase().startsWith("NULL")) {
                                                // Tracing "NULL.   -999.25 : null value": the text
                                                // after NULL becomes ". -999.25 : ...", the leading
                                                // dot and the part from ':' on are removed, and
                                                // "-999.25" is parsed. If parsing fails, the earlier
                                                // nullValue is kept.
                                                String nullValueString = buff.trim().substring("NULL".length()).trim();
                                                if (nullValueString.startsWith(".")) {
                                                    nullValueString = nullValueString.substring(1).trim();
                                                }
                                                if (nullValueString.contains(":")) {
                                                    nullValueString = nullValueString.substring(0, nullValueString.indexOf(":")).trim();
                                                }
                                                try {
                                                    nullValue = Double.parseDouble(nullValueString);
                                                } catch (NumberFormatException ex) {
                                                    System.out.println("Error from reading null value string: " + nullValueString + " : " + ex.getMessage());
                                                }
                                            }
                                            break;
                                        case VERSION_INFORMATION:
                                            // Only the kept header line changes: "YES" becomes "NO
                                            // " of the same width. This makes the header that
                                            // writeLAS writes state unwrapped data, which fits
                                            // writeLAS putting each row on one line. Wrapped input
                                            // is still read correctly by the data loop.
                                            if (buff.trim().toUpperCase().startsWith("WRAP")) {
                                                buff = buff.replaceFirst("YES", "NO ");
                                            } else if (buff.trim().toUpperCase().startsWith("DLM")) {
                                                // The delimiter name comes after the first '.'.
                                                // COMMA or TAB sets it; any other value, or no DLM
                                                // line, keeps whitespace tokenising.
                                                if (buff.indexOf('.') > 0 && buff.length() > buff.indexOf('.') + 1) {
                                                    String delim = buff.substring(buff.indexOf('.') + 1).trim();
                                                    if (delim.toUpperCase().startsWith("COMMA")) {
                                                        delimiter = ",";
                                                    } else if (delim.toUpperCase().startsWith("TAB")) {
                                                        delimiter = "\t";
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                    break;
                            }
                            // Comment lines also reach this point and are kept. The ~A line is not
                            // kept because dataBlock is already true, and writeLAS writes its own
                            // ~A line.
                            if (!dataBlock) {
                                fileHeaders.add(buff);
                            }
                        }
                    } else {
                        String valueString;
                        try {
                            // replace each quoted string with 0.0
                            while (buff.indexOf('\"') > 0) {
                                String endString = buff.substring(buff.indexOf('\"') + 1);
                                // An unmatched quote stops the replacing, and the rest of the line
                                // is tokenised as it stands.
                                if (endString.indexOf('\"') < 0) {
                                    break;
                                }
                                buff = buff.substring(0, buff.indexOf('\"')) + "0.0" + endString.substring(endString.indexOf('\"') + 1);
                            }
                            StringTokenizer tok;
                            if (delimiter == null) {
                                tok = new StringTokenizer(buff);
                            } else {
                                tok = new StringTokenizer(buff, delimiter);
                            }
                            while (tok.hasMoreTokens()) {
                                valueString = tok.nextToken().trim();
                                double value;
                                // curveCounter is not reset per line, so a row can span lines
                                // (wrapped LAS). A value of 0, or one above nCurves, means the
                                // token is a depth that starts a new row; 1..nCurves fill values.
                                // For example, with nCurves=2, the tokens "100 1.5 2.5 101" give a
                                // row at depth 100 with [1.5, 2.5], then start a row at depth 101.
                                if ((curveCounter > 0) && (curveCounter <= nCurves)) {
                                    if ((curveHeaders.get(curveCounter - 1).canReadFormat)) {
                                        if (valueString.toUpperCase().contains("NULL")) {
                                            value = nullValue;
                                        } else {
                                            try {
                                                value = Double.parseDouble(valueString);
                                            } catch (NumberFormatException ex) {
                                                hasFormatException = true;
                                                System.out.println("Problem reading value: " + valueString + " in line: " + buff);
                                                value = nullValue;
                                            }
                                        }
                                    } else {
                                        value = nullValue;
                                    }
                                } else {
                                    // A depth token that does not parse throws to the outer catch,
                                    // and the rest of the line is skipped. A bad curve value only
                                    // becomes nullValue and reading goes on.
                                    if (valueString.toUpperCase().contains("NULL")) {
                                        value = nullValue;
                                    } else {
                                        value = Double.parseDouble(valueString);
                                    }
                                }
                                if ((curveCounter > 0) && (curveCounter <= nCurves)) {
                                    logValue.values[curveCounter - 1] = value;
                                } else {
                                    // Set to 0 so that the increment below leaves 1, and the next
                                    // token fills values[0].
                                    curveCounter = 0;
                                    logValue = new LogValue();
                                    logValue.depth = value;
                                    records.add(logValue);
                                }
                                curveCounter++;
                            }
                        } catch (NumberFormatException ex) {
                            hasFormatException = true;
                            System.out.println("Problem reading line: " + buff + ", error=" + ex.getMessage());
                        }
                    }
                }
        }
    }

    /**
     * The first non-empty line not starting with '#' is the header. Its first token names the depth column, and the
     * following tokens are curve mnemonics. Every line after it is data.
     */
    private void readFlat(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String buff;
            boolean dataBlock = false;
            int curveCounter = 0;
            LogValue logValue = null;
            while ((buff = in.readLine()) != null) {
                if (dataBlock) {
                    // Reset for each line, so in flat files a row never continues onto the next
                    // line. Tokens beyond nCurves start another row on the same line.
                    curveCounter = 0;
                    double value;
                    try {
                        // Splits on a single space, comma, semicolon or tab. Runs of separators
                        // give empty tokens, which are skipped below.
                        String[] toks = buff.split("[ ,;\t]");
                        for (String strg : toks) {
                            if (!strg.isEmpty()) {
                                try {
                                    value = Double.parseDouble(strg);
                                } catch (NumberFormatException nf) {
                                    // A non-numeric token with 'F' after its first character, or
                                    // an apostrophe, marks the file as feet. That setting then
                                    // stays for all later tokens. The token is parsed by
                                    // DepthUtils.parseDepthString and, in feet, passed through
                                    // DepthUtils.convFromM with the units.
                                    if (strg.toUpperCase().indexOf('F') > 0 || strg.indexOf('\'') > 0) {
                                        depthUnits = 'F';
                                    }
                                    value = DepthUtils.parseDepthString(strg);
                                    if (depthUnits == 'F') {
                                        value = DepthUtils.convFromM(value, depthUnits);
                                    }
                                }
                                if ((curveCounter > 0) && (curveCounter <= nCurves)) {
                                    logValue.values[curveCounter - 1] = value;
                                } else {
                                    curveCounter = 0;
                                    logValue = new LogValue();
                                    logValue.depth = value;
                                    records.add(logValue);
                                }
                                curveCounter++;
                            }
                        }
                    } catch (NumberFormatException | SBException ex) {
                        hasFormatException = true;
                        System.out.println("Problem reading line: " + buff + ", error=" + ex.getMessage());
                    }
                } else if (buff.length() > 0 && !buff.startsWith("#")) {
                    boolean first = true;
                    String[] toks = buff.split("[ ,;\t]");
                    for (String strg : toks) {
                        if (!strg.isEmpty()) {
                            CurveHeader header = new CurveHeader();
                            header.mnem = strg;
                            if (!first) {
                                curveHeaders.add(header);
                                nCurves++;
                            } else if (header.mnem.toUpperCase().contains("F")) {
                                depthUnits = 'F';
                            }else if (header.mnem.toUpperCase().contains("M")){
                                depthUnits = 'M';
                            }
                            first = false;
                        }
                    }
                    dataBlock = true;
                }
            }
        }
    }

    /**
     * Writes the kept LAS headers, a "~A   DEPTH" line with the padded mnemonics, and then one
     * CRLF-ended line per row in depth order. Each number is formatted to 3 decimals by
     * SB.floatString and padded.
     */
    void writeLAS(String filePath) throws IOException, SBException {
        if (!isLAS) {
            throw new SBException("Cannot write LAS file from non-LAS source file");
        }

        try ( FileWriter out = new FileWriter(filePath)) {
            String eol = "\r\n";
            Iterator ith = fileHeaders.iterator();
            while (ith.hasNext()) {
                out.write(ith.next() + eol);
            }
            out.write("~A   DEPTH");
            for (CurveHeader h : curveHeaders) {
                out.write(pad(h.mnem));
            }
            out.write(eol);

            // data
            for (LogValue logValue : records) {
                out.write(pad(SB.floatString(logValue.depth, 3)));
                for (int j = 0; j < nCurves; j++) {
                    out.write(pad(SB.floatString(logValue.values[j], 3)));
                }
                out.write(eol);
            }
        }
    }

    /**
     * Adds spaces on the left up to FIELD_WIDTH; for example, "1.500" gets five spaces. A longer
     * string is returned unchanged.
     */
    private String pad(String s) {
        while (s.length() < FIELD_WIDTH) {
            s = " " + s;
        }
        return s;
    }
}
