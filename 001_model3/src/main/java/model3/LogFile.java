/*
 * Loads a well-log text file into memory as a depth-ordered set of records plus one header per
 * non-depth curve, and can rewrite LAS input or turn one column into a Curve. The constructor
 * looks at the first line that is neither blank nor a # comment: a line starting with ~V sends the
 * file to the LAS reader, anything else to the flat-table reader, and the chosen reader opens the
 * file again from the start. Both readers fill the same shared state: curveHeaders and nCurves for
 * the non-depth columns, depthUnits, nullValue, the error flags and the records set. Curve headers
 * must be complete before any record is built, because each record's value array is sized from
 * nCurves when it is created. writeLAS and parseCurve then read that state.
 */
package model3;

import com.valdetix.model3.well.curve.Curve;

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
     * Count of non-depth curves, raised together with each addition to curveHeaders; every
     * LogValue array takes its length from it at construction.
     */
    int nCurves;
    /**
     * Minimum width of each column written by writeLAS; pad left-fills shorter strings with
     * spaces.
     */
    int FIELD_WIDTH = 10;
    /**
     * LAS section currently being read, one of the constants below, or 0 outside any known section
     * and once the data block starts.
     */
    int headerType = 0;
    /**
     * Set only when the constructor sees a leading ~V line; writeLAS refuses to run without it.
     */
    boolean isLAS = false;
    String filePath;
    /**
     * 'F' for feet, 'M' for metres, or 0 while no unit has been recognised.
     */
    char depthUnits = 0;
    /**
     * Stands for a missing reading; a LAS NULL line replaces it, and it fills every slot of a new
     * LogValue.
     */
    double nullValue = -999.25;
    /**
     * Set when a data line fails to parse; the rest of that line is dropped.
     */
    private boolean hasFormatException = false;
    /**
     * Set when any LAS curve declares a format the reader does not take; getUnreadColumns names
     * those curves.
     */
    boolean hasUnreadColumns = false;


    /**
     * One depth row: the depth plus one value per non-depth curve, indexed like curveHeaders.
     */
    public class LogValue {
        double depth;
        double[] values;

        /**
         * Pre-filling with nullValue means curves missing from a short or broken row read as null.
         */
        public LogValue() {
            values = new double[nCurves];
            for (int i = 0; i < nCurves; i++) {
                values[i] = nullValue;
            }
        }

        public double getDepth() {
            return depth;
        }

        public double getValue(int i) {
            return values[i];
        }
    }

    class CompareLogValue implements Comparator {

        /**
         * Orders by depth alone, so the records set treats two rows at the same depth as one and
         * keeps the one added first.
         */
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

    /**
     * Depth-ordered rows; adding a LogValue whose depth equals one already held leaves the set
     * unchanged.
     */
    TreeSet<LogValue> records = new TreeSet<LogValue>(new CompareLogValue());
    /**
     * Raw LAS header lines in file order, replayed verbatim by writeLAS.
     */
    List fileHeaders = new LinkedList();

    /**
     * Header of one non-depth column; the column taken as depth is never stored in curveHeaders.
     */
    public class CurveHeader {
        String mnem;
        String units;
        String SPIcodes;
        String description;
        /**
         * False when the LAS description ends in a brace format other than F or I; such a column's
         * data are read as nullValue.
         */
        boolean canReadFormat = true;

        public String getMnem() {
            return mnem;
        }

        /**
         * Accepts mnemonics starting with DEPT, or exactly MD or TDEP, in any letter case.
         */
        boolean isDepth() {
            String m = mnem.toUpperCase();
            if (m.startsWith("DEPT") || m.equals("MD") || m.equals("TDEP")) {
                return true;
            }
            return false;
        }

    }

    /**
     * Non-depth curve headers in file column order; index i matches LogValue.values[i].
     */
    ArrayList<CurveHeader> curveHeaders = new ArrayList<CurveHeader>();

    /**
     * Section codes held in headerType; ~A ends the header and has no code of its own.
     */
    final int CURVE_INFORMATION = 1;
    final int PARAMETERS = 2;
    final int WELL_INFORMATION = 3;
    final int VERSION_INFORMATION = 4;

    public String getPath() {
        return filePath;
    }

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
     * Returns null for an index at or past the end instead of throwing; a negative index still
     * throws.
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
     * Returns the live set, not a copy.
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
     * Joins the mnemonics of unreadable columns with a comma and space, so GR and RHOB give "GR,
     * RHOB"; empty when every column is readable.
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

    // Constructor
    public LogFile(File file) throws IOException {
        // Peeks at lines only to choose a format; a file holding nothing but blank and # lines
        // runs no reader and leaves everything empty.
        filePath = file.getPath();

        BufferedReader in = new BufferedReader(new FileReader(file));
        String buff;
        while ((buff = in.readLine()) != null) {
            if (buff.trim().length() == 0) {
                continue;
            }
            // A ~V section as first content marks LAS; this reader is closed here because readLAS
            // opens its own stream.
            if (buff.startsWith("~V")) {
                isLAS = true;
                in.close();
                readLAS(file);
                break;
            }
            if (buff.startsWith("#")) {
                // comment
                continue;
            }
            // read non-LAS file
            in.close();
            // Any other first content means a flat table; readFlat reparses from the top, so that
            // line becomes its column header.
            readFlat(file);
            break;
        }
    }

    private void readLAS(File file) throws IOException {

        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String buff;

            boolean dataBlock = false;
            // Position within the current record: 0 means the next token is a depth, 1 to nCurves
            // index a curve value plus one. It is not reset per line, so a LAS record may wrap
            // onto several lines.
            int curveCounter = 0;
            // Null means split on whitespace; a DLM entry in the ~V section can switch it to comma
            // or tab.
            String delimiter = null;
            LogValue logValue = null;
            // Marks that the first depth-like curve has been seen; only that one is treated as the
            // depth column.
            boolean hasDepth = false;

            while ((buff = in.readLine()) != null) {
                if (!dataBlock) {

                    if (buff.length() > 0) {
                        switch (buff.charAt(0)) {

                            case '#':
                                // comment, nothing to process
                                break;

                            case '~':
                                // section header row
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
                                    // ~A starts the data block; every later line is parsed as data
                                    // and no longer stored as header.
                                    dataBlock = true;
                                } else {
                                    headerType = 0;
                                }
                                break;

                            default:
                                switch (headerType) {
                                    case PARAMETERS:
                                        break;

                                    case WELL_INFORMATION:
                                        if (buff.trim().toUpperCase().startsWith("STRT")) {
                                            // The unit is expected straight after STRT, as in
                                            // STRT.M, so .F or .M give feet or metres; any other
                                            // unit leaves depthUnits as it was.
                                            String units = buff.substring("STRT".length()).trim();
                                            if (units.startsWith(".F")) {
                                                depthUnits = 'F';
                                            } else if (units.startsWith(".M")) {
                                                depthUnits = 'M';
                                            }
                                        } else if (buff.trim().toUpperCase().startsWith("NULL")) {
                                            // Example: "NULL.   -999.25 : Null value" loses NULL,
                                            // then the leading dot, then everything from the
                                            // colon, leaving -999.25. An unparseable value is
                                            // printed and the current nullValue kept.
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

                                    case CURVE_INFORMATION:

                                        CurveHeader header = new CurveHeader();
                                        // A curve line is cut at fixed offsets: mnemonic before
                                        // the first dot, units in the six characters after it, API
                                        // codes up to the first colon, description after it.
                                        int dotInd = buff.indexOf('.');
                                        int colonInd = buff.indexOf(':');
                                        try {
                                            header.mnem = buff.substring(0, dotInd).trim();
                                            // For "GR   .GAPI  00 000 : Gamma Ray" the units slice
                                            // is "GAPI  ", trimmed to GAPI, and the codes slice
                                            // trims to "00 000".
                                            header.units = buff.substring(dotInd + 1, dotInd + 7).trim();
                                            if (header.units != null) {
                                                header.units = header.units.toUpperCase();
                                            }
                                            header.SPIcodes = buff.substring(dotInd + 7, colonInd).trim();
                                            header.description = buff.substring(colonInd + 1).trim();
                                            // check it can be read correctly.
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
                                            // A line too short for these offsets is printed; if
                                            // the mnemonic was already set the header is still
                                            // kept below with the fields it got, while a line with
                                            // no dot sets no mnemonic and is dropped.
                                            System.out.println("Out of bounds exception for string: " + buff);
                                        }
                                        // The first depth-like curve becomes the depth column and
                                        // gets no slot in values; its units set depthUnits, so of
                                        // this and STRT whichever is read last wins. A second
                                        // depth-like curve is kept as an ordinary curve.
                                        if (header.mnem != null && header.isDepth() && !hasDepth) {
                                            if (header.units != null) {
                                                if (header.units.startsWith("F")) {
                                                    depthUnits = 'F';
                                                } else if (header.units.startsWith("M")) {
                                                    depthUnits = 'M';
                                                }
                                            }
                                            hasDepth = true;
                                        } else if (header.mnem != null) {
                                            curveHeaders.add(header);
                                            nCurves++;
                                        }
                                        break;

                                    case VERSION_INFORMATION:
                                        if (buff.trim().toUpperCase().startsWith("WRAP")) {
                                            // Only the stored header copy changes from YES to NO,
                                            // so the header replayed by writeLAS describes
                                            // unwrapped rows; the reader handles wrapped rows
                                            // through curveCounter.
                                            buff = buff.replaceFirst("YES", "NO ");
                                        } else if (buff.trim().toUpperCase().startsWith("DLM")) {
                                            // The delimiter name follows the first dot, as in "DLM
                                            // . COMMA"; any other name keeps whitespace splitting.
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
                        } // ends switch (buff.charAt(0))

                        // The ~A line is not stored because dataBlock was just set; writeLAS
                        // writes its own column line.
                        if (!dataBlock) {
                            fileHeaders.add(buff);
                        }

                    }
                } else { // data block

                    try {
                        // replace text that is enclosed with double quotes by 0.0
                        String endString;
                        // Each quoted text, quotes included, becomes 0.0 so it can't split into
                        // stray tokens; a quote with no closing partner stops the loop and stays
                        // in the line.
                        while (buff.indexOf('\"') > 0) {
                            endString = buff.substring(buff.indexOf('\"') + 1);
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

                            String valueString = tok.nextToken().trim();
                            double value;
                            // Columns flagged unreadable take nullValue without parsing the token;
                            // a token containing NULL also maps to nullValue.
                            if (curveCounter > 0 && curveCounter <= nCurves && !curveHeaders.get(curveCounter - 1).canReadFormat) {
                                value = nullValue;
                            } else if (valueString.toUpperCase().contains("NULL")) {
                                value = nullValue;
                            } else {
                                value = Double.parseDouble(valueString);
                            }

                            // Trace with two curves: tokens 100 1 2 101 3 4 fill values at
                            // counters 1 and 2, then counter 3 exceeds nCurves, so 101 opens a new
                            // record. A record at a depth already held is not added to records,
                            // and its values go into that unheld object.
                            if (curveCounter > 0 && curveCounter <= nCurves) {
                                logValue.values[curveCounter - 1] = value;
                            } else {
                                curveCounter = 0;
                                logValue = new LogValue();
                                logValue.depth = value;
                                records.add(logValue);
                            }
                            curveCounter++;
                        }
                    } catch (NumberFormatException ex) {
                        // Resetting makes the next token a depth, so after a bad token the rest of
                        // the line is lost and reading resumes with a fresh record; the record
                        // already added keeps nullValue in its unfilled slots.
                        curveCounter = 0;
                        hasFormatException = true;
                        System.out.println("Problem reading line: " + buff + ", error=" + ex.getMessage());
                    }

                }

            }

        } // end try
    }

    /**
     * Reads a flat table: the first non-empty line not starting with # holds the column names, and
     * every later line is a row starting with depth.
     */
    private void readFlat(File file) throws IOException {

        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String buff;

            // Unlike readLAS, the header is just the first line with content, and curveCounter is
            // reset for each line, so one line is one record.
            boolean dataBlock = false;
            int curveCounter = 0;
            LogValue logValue = null;
            while ((buff = in.readLine()) != null) {
                if (!dataBlock) {

                    if (buff.length() > 0 && !buff.startsWith("#")) {
                        boolean first = true;
                        // Splits on any single space, comma, semicolon or tab; runs of separators
                        // give empty tokens, which are skipped.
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
                                } else if (header.mnem.toUpperCase().contains("M")) {
                                    depthUnits = 'M';
                                }
                                first = false;
                            }
                        }
                        // Only one header line is read; every later line, including # lines, is
                        // parsed as data.
                        dataBlock = true;
                    }
                } else {

                    curveCounter = 0;
                    try {
                        String[] toks = buff.split("[ ,;\t]");

                        for (String strg : toks) {
                            if (!strg.isEmpty()) {
                                double value;
                                try {
                                    value = Double.parseDouble(strg);
                                } catch (NumberFormatException nf) {
                                    // A non-numeric token with F or an apostrophe after its first
                                    // character switches the whole file to feet. Such tokens go to
                                    // DepthUtils.parseDepthString, and while units are feet the
                                    // result also passes through DepthUtils.convFromM.
                                    if (strg.toUpperCase().indexOf('F') > 0 || strg.indexOf('\'') > 0) {
                                        depthUnits = 'F';
                                    }
                                    value = DepthUtils.parseDepthString(strg);
                                    if (depthUnits == 'F') {
                                        value = DepthUtils.convFromM(value, depthUnits);
                                    }
                                }
                                // Extra tokens beyond nCurves values open another record: with two
                                // curves, "100 1 2 3" yields a record at 100 and another at depth
                                // 3.
                                if (curveCounter > 0 && curveCounter <= nCurves) {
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
                        // Also catches failures from parseDepthString; the line's record keeps
                        // whatever values were set before the bad token.
                        hasFormatException = true;
                        System.out.println("Problem reading line: " + buff + ", error=" + ex.getMessage());
                    }
                }

            }

        } // end try
    }

    void writeLAS(String filePath) throws IOException, SBException {

        // Only LAS sources have stored header lines to replay.
        if (!isLAS) {
            throw new SBException("Cannot write LAS file from non-LAS source file");
        }

        try (FileWriter out = new FileWriter(filePath)) {
            String buff;
            String eol = "\r\n";

            // first write the current file headers
            Iterator ith = fileHeaders.iterator();
            while (ith.hasNext()) {
                out.write(ith.next() + eol);
            }
            // Column line: a fixed DEPTH label, then each mnemonic right-aligned to FIELD_WIDTH.
            buff = "~A   DEPTH";
            for (CurveHeader h : curveHeaders) {
                buff += pad(h.mnem);
            }

            out.write(buff + eol);

            // Records are written in ascending depth, each number formatted by SB.floatString with
            // argument 3 and padded; unfilled slots are written as the nullValue number.
            for (LogValue logValue : records) {
                out.write(pad(SB.floatString(logValue.depth, 3)));
                for (int j = 0; j < nCurves; j++) {
                    out.write(pad(SB.floatString(logValue.values[j], 3)));
                }
                out.write(eol);
            }

        }

    }

    private String pad(String s) {
        // A string already FIELD_WIDTH long or longer is returned unchanged.
        while (s.length() < FIELD_WIDTH) {
            s = " " + s;
        }
        return s;
    }

    /**
     * Builds a Curve from column nCurve, an index into curveHeaders that does not count depth,
     * thinning the rows by depthFilter and converting depths with units and sectionType.
     */
    public Curve parseCurve(char units, LogDef logDef, int nCurve, float depthFilter, char sectionType, String comments) {

        List<Curve.CurveValue> trace = new LinkedList<>();
        double lastDepth = 0;
        double d, v;
        Curve.CurveValue value;
        Curve.CurveValue lastValue = null;
        Iterator<LogFile.LogValue> it = getRecords().iterator();
        while (it.hasNext()) {
            LogValue logFileValue = it.next();
            double depth = logFileValue.depth;
            // A record is used only if its depth differs by more than depthFilter from the last
            // used depth, which starts at 0: with depthFilter 0.5 and depths 0.3, 1.0, 1.2, 2.0,
            // only 1.0 and 2.0 are used.
            if (Math.abs(depth - lastDepth) > depthFilter) {
                d = DepthUtils.convToM(depth, units, sectionType);
                v = logFileValue.values[nCurve];
                value = new Curve.CurveValue(d, v);
                // Null readings, within 0.001 of nullValue, are left out of the trace but still
                // count as used for the depth filter.
                if (Math.abs(value.value() - nullValue) > 0.001) {
                    // A converted depth shallower than the previous used point goes to the front
                    // of the trace rather than the end.
                    if (lastValue != null && value.depth() < lastValue.depth()) {
                        trace.add(0, value);
                    } else {
                        trace.add(value);
                    }
                }
                lastDepth = depth;
                lastValue = value;
            }
        }
        String abr = logDef.toString();
        String mnem = getMnem(nCurve);
        String fileName = getPath();
        // The Curve gets the log definition's text, the column mnemonic and the file path along
        // with the trace.
        return new Curve(0, trace, abr, mnem, fileName, comments, null);
    }

}
