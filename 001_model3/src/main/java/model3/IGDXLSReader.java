/*
 * Imports an Excel workbook of well interpretations into the workspace held by an SBdb. The
 * constructor opens the file through Apache POI and hands each sheet to parseSheet. parseSheet
 * reads the first row as column titles, then routes each later row that exists, by sheet name, to
 * a parser for zones, sequence picks, biostratigraphic comments, interval comments or well events.
 * Each row parser maps cells through XLSColumn, finds or creates the well with getWell, and turns
 * depth cells into samples or depths. It then inserts at most one record, either recording its
 * data type in the caller's set or adding the row's text to nonInserts. After all sheets are read,
 * each well's status is updated, and only then is an exception raised for sheets that failed with
 * a runtime exception.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.DepthUnits;
import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * An instance does all its work in its constructor; the fields below carry settings and results
 * between the row parsers.
 */
public class IGDXLSReader {
    /**
     * Collects the legend, name, text or sample string of rows that could not be inserted, and
     * also comment text that was shortened before insertion; an interval comment row without text
     * adds null here.
     */
    List   nonInserts = new LinkedList();
    /**
     * Caller-supplied set that addDataType adds to for each record type inserted; the reader never
     * clears it.
     */
    Set    dataTypes;
    SBdb    ws;
    /**
     * Units used when a depth column title lacks "ft" and the depth text names no units; 'F'
     * stands for feet throughout this class.
     */
    char   defaultUnits;
    /**
     * Its path is passed to addWellToWorkspace when getWell creates a new well.
     */
    File   file;

    /**
     * Sheet names are compared ignoring case in parseSheet; EVENTS_SHEET is never compared
     * directly, since any sheet whose name contains "EVENTS" goes to parseWellEvents.
     */
    public static final String MICRO_COMMENTS_SHEET = "Micro Comments";
    public static final String PALY_COMMENTS_SHEET = "Paly Comments";
    public static final String NANO_COMMENTS_SHEET = "Nanno Comments";
    public static final String INTERVAL_COMMENTS_SHEET = "Interval Comments";
    public static final String EVENTS_SHEET = "Events";
    public static final String SEQUENCE_SHEET = "Sequence";

    /**
     * Column kinds, each with the upper-case titles it accepts; declaration order decides which
     * kind wins when a title fits more than one.
     */
    private enum XLSColumn {
        WELLNAME(new String[] {"WELL NAME", "WELL_NAME", "WELL"}),
        WELLCODE(new String[] {"WELL CODE", "WELL_CODE", "API"}),
        TOPDEPTH(new String[] {"TOP DEPTH"}),
        BASEDEPTH(new String[] {"BASE DEPTH", "BOTTOM DEPTH"}),
        TOPBND(new String[] {"TOP BOUNDARY"}),
        BASEBND(new String[] {"BASE BOUNDARY", "BOTTOM BOUNDARY", "LOWER BOUNDARY"}),
        LEGEND(new String[] {"TEXT", "UNIT", "AGE", "LEGEND", "COMMENT", "EVENT"}),
        HIER(new String[] {"HIER", "LEVEL"}),
        DISCIPLINE(new String[] {"DISCIPLINE", "DISC_ID", "ZONE TYPE"}),
        DEPTH(new String[] {"DEPTH", "MD", "SAMPLE"}),
        TYPE(new String[] {"TYPE", "SAMPLE TYPE"}),
        COMMENTS(new String[] {"COMMENTS", "COMMENT", "REMARKS"}), 
        /**
         * Returned for blank or missing titles, so the parsers drop those cells through their
         * default case.
         */
        NULLCOLUMN(new String[] {"XXXXXXXXXXXXXXXXXXX"});

        private final String[] titles;

        XLSColumn(String[] titles) {
            this.titles = titles;
        }

        /**
         * Resolves a title in two passes: exact match over all kinds first, then prefix match,
         * each in declaration order. For example, "Sample Type" matches TYPE exactly before the
         * prefix pass could hand it to DEPTH through "SAMPLE", and "Top Depth (ft)" falls to the
         * prefix pass and becomes TOPDEPTH. "Comment" becomes LEGEND, not COMMENTS, because LEGEND
         * is declared first.
         */
        static XLSColumn getColumnType(String title) {
            if (title == null || title.trim().isEmpty()) return NULLCOLUMN;
            title = title.toUpperCase().trim();
            for (XLSColumn col : values())
                for (String title2 : col.titles) 
                    if (title.equals(title2))
                        return col;
            for (XLSColumn col : values())
                for (String title2 : col.titles) 
                    if (title.startsWith(title2))
                        return col;
            // This is a runtime exception, which the constructor catches, so the first row with a
            // cell under an unknown title abandons the rest of that sheet.
            throw new IllegalArgumentException("Unrecognised column title: " + title);
        }
    }

    /*  Read file. Sheets that cannot be parsed are skipped; afterwards an exception
        is thrown listing them, so the user is warned that data from those sheets
        has not been inserted.
    */
    public IGDXLSReader(SBdb ws, File file, Set dataTypes, char units)
                throws SBException, SQLException, IOException, InvalidFormatException {
        // The fields are set before any parsing, because getWell and the row parsers read them.
        this.dataTypes = dataTypes; 
        this.ws = ws;
        this.defaultUnits = units;
        this.file = file;
        Workbook wb;

        // The stream is closed once POI has built the workbook; all parsing then works on the
        // in-memory workbook.
        try (InputStream is = new FileInputStream(file)) {
                wb = WorkbookFactory.create(is);
        }

        // Holds one line per failed sheet, so every sheet is attempted before any error is
        // reported.
        String exceptionMessage = "";

        for (int j = 0; j < wb.getNumberOfSheets(); j++) {
            Sheet sheet = wb.getSheetAt(j);
            System.out.println("processing sheet: " + wb.getSheetName(j) + "\n");

            // Only runtime exceptions are caught here, such as an unknown column title or a
            // numeric cell read with getStringCellValue. Rows inserted from the sheet before the
            // failure stay inserted. SQLException and IOException from the parsers leave the
            // constructor at once, and then the status update below does not run.
            try { 
                parseSheet(wb.getSheetName(j), sheet);
            } catch (RuntimeException e) {
                if(! exceptionMessage.isEmpty())
                    exceptionMessage += "\n";
                exceptionMessage += "Error reading sheet '" + wb.getSheetName(j) + "': " + e.getMessage();
                e.printStackTrace();
                System.out.println("Continuing after sheet error.\n\n");
            }
        }
        // This runs after all sheets, so each well's status covers every row added to it,
        // including wells that getWell created during parsing.
        Iterator<Well> it = ws.getWellIterator();
        while (it.hasNext()) {
            WsWell well = (WsWell) it.next();
            well.updateStatus();
        }
        // Thrown last, so the status updates above have run before the caller learns which sheets
        // were skipped.
        if (! exceptionMessage.isEmpty())
            throw new SBException(exceptionMessage);
    }

    private void parseSheet(String sheetName, Sheet sheet) 
                throws SBException, FileNotFoundException, IOException, SQLException {
        // Title slots are indexed by cell number; titles at index 20 or beyond are reported and
        // not stored, and the row parsers stop at columns.length, so they never read those cells.
        String[] columns = new String[20];

        // A sheet with no first row is skipped entirely, and no error is recorded for it.
        Row titleRow = sheet.getRow(0);
        if (titleRow == null) {
            System.out.println("column titles null for sheet: " + sheetName);
            return;
        }

        // Title cells must hold text, since getStringCellValue on a numeric title cell throws and
        // abandons the sheet.
        for (short cellNum = titleRow.getFirstCellNum();
                  cellNum <= titleRow.getLastCellNum(); cellNum++) {
            Cell cell = titleRow.getCell(cellNum);
            if (cellNum >= columns.length) 
                System.out.println("CellNumber: " +  cellNum + " exceeds column title length!");
            else if (cell == null) 
                System.out.println("Can't get cell for cellNum: " + cellNum);
            else 
                columns[cellNum] = cell.getStringCellValue();		
        }

        // Row 0 holds the titles, so data starts at row 1; the printed row number is one-based to
        // match the spreadsheet display.
        for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);
            if (row==null) continue;
            System.out.println("Parsing row number: " + (nRow+1));

            // The sheet name is tested again for each row. The fixed names come first with their
            // default hierarchy levels: 7 for age sheets, 2 for biozones, and the Formation level
            // for lithostratigraphy. A HIER column in the row can still override that level inside
            // parseZone.
            if (sheetName.equalsIgnoreCase("Age")
                || sheetName.equalsIgnoreCase("Chronostratigraphy")) 
                parseZone(IGDInterval.IGD_CHRONOSTRAT, 7, row, columns);
            else if (sheetName.equalsIgnoreCase("Biozone")) 
                parseZone(IGDInterval.IGD_BIOZONE, 2, row, columns);
            else if (sheetName.equalsIgnoreCase("Lithostratigraphy")) 
                parseZone(IGDInterval.IGD_LITHOSTRAT, IGDIntervalZone.getHierNumber(IGDInterval.IGD_LITHOSTRAT, "Formation", false), row, columns);
            else if (sheetName.equalsIgnoreCase(SEQUENCE_SHEET))
                parseSQPick(row, columns);
            else if (sheetName.equalsIgnoreCase(PALY_COMMENTS_SHEET)) 
                parseBiocom(Discipline.PALY, row, columns);
            else if (sheetName.equalsIgnoreCase(MICRO_COMMENTS_SHEET)) 
                parseBiocom(Discipline.MICRO, row, columns);
            else if (sheetName.equalsIgnoreCase(NANO_COMMENTS_SHEET)) 
                parseBiocom(Discipline.NANNO, row, columns);
            else if (sheetName.equalsIgnoreCase(INTERVAL_COMMENTS_SHEET)) 
                parseIntcom(row, columns);
            else if (sheetName.toUpperCase().contains("EVENTS"))
                parseWellEvents(sheetName, row, columns);
            else {
                // Any other sheet name is compared with every hierarchy level name of the three
                // interval types, lithostratigraphy first; the first name that matches supplies
                // both the interval type and the level.
                int[] igdTypes = { IGDInterval.IGD_LITHOSTRAT, IGDInterval.IGD_CHRONOSTRAT, IGDInterval.IGD_BIOZONE };
                boolean zoneParsed = false;

                for (int igdType: igdTypes) {
                    if (zoneParsed) break;
                    for (int hier = 1; hier <= IGDIntervalZone.getNHier(igdType, true); hier++) 
                        if (sheetName.equalsIgnoreCase(IGDIntervalZone.getHierName(igdType, hier))) {
                            parseZone(igdType, hier, row, columns);
                            zoneParsed = true;
                            break;
                        }
                }
                // Rows of an unknown sheet are skipped one by one with a message, and nothing is
                // added to the error text.
                if (! zoneParsed) 
                    System.out.println("Cannot parse row in sheet called: " + sheetName);
            }	
        }
    }

    /**
     * Gets the well based on the given wellName and wellCode. 
     * If a well is not found, it creates one with both parameters.
     * @param wellName well name with null if unknown
     * @param wellCode well code with null if unknown
     * @return a well with either the wellName or wellCode or both.
     */
    WsWell getWell(String wellName, String wellCode) {
//
// Get a well, if there isn't one, get one.
// We now have four combinations: 
// 1. both wellName and wellCode, match on wellCode
// 2. wellName only, match on wellName
// 3. wellCode only, match on wellCode
// 4. neither, match first
//
        WsWell well = null;

        // The loop stops at the first well that passes, in iterator order, so duplicate codes or
        // names resolve to the earliest well.
        Iterator<Well> it = ws.getWellIterator();
        while (it.hasNext()) {
            Well w = it.next();
            if (wellName == null && wellCode == null) {
                well = (WsWell) w;
                break;
            }
            if (wellCode != null) {
                // Only the incoming code is trimmed and upper-cased, so " abc-1" finds a well
                // stored as "ABC-1"; the name test likewise trims only the incoming name.
                if (! w.getWellCode().equals(wellCode.trim().toUpperCase())) continue;
                well  = (WsWell) w;
            }
            else {
                if (! w.getWellName().equals(wellName.trim())) continue;
                well  = (WsWell) w;
            }
            break;
        }
        // With no match, or with no wells at all, a new well is created, even when the row later
        // turns out to insert nothing.
        if (well == null) {
            try {
                well = ws.addWellToWorkspace(0, file.getPath());
                // The code is derived from the name when only a name is given, and the name falls
                // back to the untrimmed code when only a code is given; with neither, the header
                // keeps whatever addWellToWorkspace set.
                if (wellCode != null) 
                    well.getHeader().setWellCode(wellCode.trim().toUpperCase());
                else if (wellName != null) 
                    well.getHeader().setWellCode(Well.makeCode(wellName));
                if (wellName != null) 
                    well.getHeader().setWellName(wellName.trim());
                else if (wellCode != null) 
                    well.getHeader().setWellName(wellCode);
                well.loadInterps();
            } catch (SBException | SQLException sqle) {
                // Failures are only printed, so the method returns null if addWellToWorkspace
                // itself failed, or a well whose set-up stopped at the failing step.
                sqle.printStackTrace();
            }
        }
        return well;
    }

    /**
     * Reads one zone row and adds an interval zone only when both depths and both boundaries are
     * present; hier arrives as the sheet's default level.
     */
    void parseZone(int igdType, int hier, Row row, String[] columns) 
                throws SBException, SQLException {
        Sample   topSample = null, baseSample = null;
        Cell     topSampleCell = null, baseSampleCell = null;
        char     units = defaultUnits;
        int      topBnd = -1;
        int	 baseBnd = -1;
        String   uppInf = "", lowInf = "";
        boolean  qUzone = false, qLzone = false;
        Discipline disc = null;
        String wellName = null;
        String wellCode = null;

        // The cellNum >= 0 test ends the loop at once on an empty row, where getFirstCellNum gives
        // -1; cells at or past columns.length are never read.
        for (short cellNum = row.getFirstCellNum(); 
                  cellNum >= 0 && cellNum < columns.length; cellNum++) {
            Cell cell = row.getCell(cellNum);

            // Unlike the other parsers, this one skips cells under a missing title before
            // getColumnType is called.
            if (cell == null || columns[cellNum] == null) continue;
            XLSColumn type = XLSColumn.getColumnType(columns[cellNum]);
            switch (type) {
            case WELLNAME:
                wellName = cell.getStringCellValue();
                break;
            case WELLCODE:
                wellCode = cell.getStringCellValue();
                break;
            case TOPDEPTH:
                topSampleCell = cell;
                // Both depth columns share one units variable, so the later of the two in the row
                // decides the units for both samples; the feet test looks for lower-case "ft" in
                // the title as written.
                units = (columns[cellNum].contains("ft")) ? 'F' : defaultUnits;
                break;
            case BASEDEPTH:
                baseSampleCell = cell;
                units = (columns[cellNum].contains("ft")) ? 'F' : defaultUnits;
                break;
            case TOPBND:
                topBnd = parseBnd(cell.getStringCellValue());
                break;
            case BASEBND:
                baseBnd = parseBnd(cell.getStringCellValue());
                break;
            case LEGEND:
                String text = cell.getStringCellValue();
                // A legend is split at the first " - ". For example, "?Aptian - Albian" gives
                // uppInf "Aptian" with qUzone set and lowInf "Albian". A " - " at index 0 is not a
                // split, and without one only uppInf is set.
                if (text.indexOf(" - ") > 0) {
                    uppInf = text.substring(0, text.indexOf(" - ")).trim();
                    lowInf = text.substring(text.indexOf(" - ") + 3).trim();
                } else 
                    uppInf = text;
                if (uppInf.startsWith("?")) {
                    qUzone = true;
                    uppInf = uppInf.substring(1).trim();
                }
                if (lowInf.startsWith("?")) {
                    qLzone = true;
                    lowInf = lowInf.substring(1).trim();
                }
                break;
            case HIER:
                String htext = cell.getStringCellValue();
                // A level name that getHierNumber does not turn into a positive number leaves the
                // sheet's default level in place.
                int h = IGDIntervalZone.getHierNumber(igdType, htext, true);
                if (h > 0) hier = h;
                break;
            case DISCIPLINE:
                disc = Discipline.parseDisc(cell.getStringCellValue());
                break;
            default:
                break;
            }
        }//for
	
        // Zones go into a scheme named "Unassigned <discipline adjective> <type name>", with the
        // adjective only when a DISCIPLINE column was read; the scheme is created on first use and
        // reused by later rows.
        String schemeName = "Unassigned "; 
        if (disc != null) schemeName += disc.getAdj() + " "; 
        schemeName += IGDInterval.getIGDName(igdType);
        IGDScheme scheme = ws.getIGDScheme(schemeName, igdType);
        if (scheme == null) scheme = ws.addIGDScheme(igdType, schemeName, "");

        // The well and any samples are created before the insert test below, so a row that fails
        // that test can still leave a new well and new samples behind.
        WsWell well = getWell(wellName, wellCode);
        // Zone depths are parsed with the "LOG" type and useAnyType true, while comment rows in
        // parseBiocom pass false.
        if (topSampleCell != null)
            topSample = parseSample(well, topSampleCell, "LOG", true, units);
        if (baseSampleCell != null)
            baseSample = parseSample(well, baseSampleCell, "LOG", true, units);
        // parseBnd gives -1 for a blank or "absent" boundary, so such a row is not inserted, and
        // only its upper name goes into nonInserts.
        if (topSample != null && baseSample != null 
              && topBnd != -1 && baseBnd != -1) {
            System.out.println("Adding well: " + well + " topSample: " + topSample 
                                + ", baseSample: " + baseSample + " Inf: " + uppInf 
                                + " TopBnd: " + topBnd + " BaseBnd: " + baseBnd);
            // The zone is built against the scheme found above and appended to the list for this
            // interval type under the interpretation from ws.getInterp(0).
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(
                        ws, igdType, topSample, baseSample, hier, scheme.getSchID())
                        .topBnd(topBnd).baseBnd(baseBnd);
            builder.uppInf(uppInf).lowInf(lowInf)
                        .qUzone(qUzone).qLzone(qLzone);
            well.getAddInterp(ws.getInterp(0)).getIGDList(igdType).add(builder.build());
            addDataType(IGDInterval.igdType2dType(igdType));
        } 
        else {
            nonInserts.add(uppInf);
		System.out.println("Cannot insert zone: " + uppInf);
        }
    }

    /**
     * Reads one sequence-pick row. Only TOPDEPTH supplies the pick depth, so a column titled
     * "Depth" or "MD" maps to DEPTH and is ignored here, and only the part of the legend before "
     * - " is kept.
     */
    void parseSQPick(Row row, String[] columns) throws SBException, SQLException {
        Sample sample   = null;
        Cell   sampleCell = null;
        String wellName = null;
        String wellCode = null;
        int    bnd = -1; 
        String name = "";
        boolean  qUzone = false;
        char   units = defaultUnits;

        for (short cellNum = row.getFirstCellNum(); 
                  cellNum >= 0 && cellNum < columns.length; cellNum++) {
            Cell cell = row.getCell(cellNum);

            if (cell == null) continue;
            XLSColumn   type = XLSColumn.getColumnType(columns[cellNum]);
            switch (type) {
            case WELLNAME:
                wellName = cell.getStringCellValue();
                break;
            case WELLCODE:
                wellCode = cell.getStringCellValue();
                break;
            // A pick has a single depth, so base depth and base boundary columns fall to the
            // default case.
            case TOPDEPTH:
                sampleCell = cell;
                units = (columns[cellNum].contains("ft")) ? 'F' : defaultUnits;
                break;
            case TOPBND:
                bnd = parseBnd(cell.getStringCellValue());
                break;
            case LEGEND:
                String text = cell.getStringCellValue();
                if (text.indexOf(" - ") > 0)
                    name = text.substring(0, text.indexOf(" - ")).trim();
                else 
                    name = text;
                if (name.startsWith("?")) {
                    qUzone = true;
                    name = name.substring(1).trim();
                }
                break;
            default:
                break;
            }
        }//for

        WsWell well = getWell(wellName, wellCode);
        // A row with no depth column gets no sample.
        if (sampleCell != null)
            sample = parseSample(well, sampleCell, "LOG", true, units);
        // All picks share one scheme named "Unassigned " plus the sequence type name, created on
        // first use.
        IGDScheme scheme = ws.getIGDScheme("Unassigned " + IGDInterval.getIGDName(IGDInterval.IGD_SEQUENCE), 
                                            IGDInterval.IGD_SEQUENCE);
        if (scheme == null) 
            scheme = ws.addIGDScheme(IGDInterval.IGD_SEQUENCE, "Unassigned " 
                                        + IGDInterval.getIGDName(IGDInterval.IGD_SEQUENCE), "");
        // A surface is looked up by pick name and created when missing, even for a row with no
        // usable sample; its type is parsed from the name with SB passed as the fallback. If
        // building the surface fails, the error is printed and surface stays null.
        Surface surface = scheme.getSurface(name, null);
        if (surface == null) {
            try {
                surface = scheme.addSurface(new Surface.Builder(scheme.getDatabase()).name(name)
                                        .type(Surface.SurfaceType.parseType(name, Surface.SurfaceType.SB)));
            } catch (InvalidFieldException e) { e.printStackTrace(); }//catch
        }//if
        // Unlike zones, a pick is inserted with bnd still -1 when no boundary was given; only a
        // missing sample stops it.
        if (sample == null) {
            nonInserts.add(name);
            System.out.println("Cannot insert sequence pick: " + name);
        }
        else {
            // Field and permission errors from addSQPick are printed and the name is recorded, and
            // parsing goes on with the next row.
            try {
                well.getAddInterp(ws.getInterp(0)).addSQPick(well, sample, 
                                surface, name, qUzone, bnd);
                addDataType(SBdb.DTSQPICK);
            } catch (InvalidFieldException | SBPermissionException ex) {
                System.out.println("Exception inserting sequence pick: " + ex.toString());
                nonInserts.add(name);
            } //catch
        }
    }

    /**
     * Reads one comment row for the given discipline; the depth comes from a DEPTH, MD or SAMPLE
     * column, and the sample type stays "CU" unless a TYPE column gives one.
     */
    private void parseBiocom(Discipline discID, Row row, String[] columns)
                        throws SQLException, SBException,FileNotFoundException, IOException {	
        Sample  topSample = null;
        Cell    sampleCell = null;
        String  sampleType = "CU";
        String  text = null;
        boolean isFeetColumn = false;
        String wellName = null;
        String wellCode = null;

        for (short cellNum = row.getFirstCellNum(); cellNum >= 0 && cellNum < columns.length; cellNum++) {
            Cell cell = row.getCell(cellNum);

            if (cell == null) continue;
            XLSColumn col = XLSColumn.getColumnType(columns[cellNum]);
            switch (col) {
            case WELLNAME:
                wellName = cell.getStringCellValue();
                break;
            case WELLCODE:
                wellCode = cell.getStringCellValue();
                break;
            case LEGEND:
                text = cell.getStringCellValue();
                break;
            case DEPTH:
                sampleCell = cell;
                isFeetColumn = columns[cellNum].contains("ft");
                break;
            case TYPE:
                sampleType = cell.getStringCellValue();
                break;
            default:
                break;
            }
        }//for

        WsWell well = getWell(wellName, wellCode);
        // useAnyType is passed as false here, unlike for zones, picks and events.
        if (sampleCell != null) 
            topSample = parseSample(well, sampleCell, sampleType, false, 
                        (isFeetColumn) ? 'F' : defaultUnits);
	
        // A row without text records its sample, if any, as not inserted; the well and sample have
        // already been created by then.
        if (text == null) {
            if (topSample != null)
                nonInserts.add(topSample.toString());
            return;
        }//if
        if (topSample == null) 
            nonInserts.add(text);
        else {				
            // A user ID of 0 is replaced with the ID getAddUserID returns for "ANON".
            int userID = ws.getUserID();
            if (userID == 0) userID = ws.getAddUserID("ANON");
            // Text over 255 characters is cut to 255 and still inserted, and the shortened text is
            // also recorded in nonInserts; a 300-character comment loses its last 45.
            if (text.length() > 255) {
                System.out.println("Truncating string: " + text + "\nRemoving: "
                            + text.substring(255));
                text = text.substring(0, 255);
                nonInserts.add(text);
            }//if
            Biocom biocom = new Biocom.Builder(ws, discID, 
                        userID, topSample, text).build();
            well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
            // The recorded type is the comment data type for this discipline's character code.
            addDataType(SBdb.did2comType(discID.getChar()));
        }//else
    }

    /**
     * Reads one interval comment row, which needs a top depth, a base depth and text; unlike the
     * other parsers, it converts depths to numbers and creates no samples.
     */
    private void parseIntcom(Row row, String[] columns)
                    throws  SQLException, SBException,
                    FileNotFoundException, IOException {
		
        Cell	topDepthCell = null;
        Cell	baseDepthCell = null;
        String	text = null;
        boolean	isFeetColumn = false;
        Double	topDepth = null;
        Double	baseDepth = null;
        String wellName = null;
        String wellCode = null;

        for (short cellNum = row.getFirstCellNum(); 
            cellNum >= 0 && cellNum < columns.length; cellNum++) {
            Cell cell = row.getCell(cellNum);
            if (cell == null) continue;

            XLSColumn col  = XLSColumn.getColumnType(columns[cellNum]);
            switch (col) {
            case WELLNAME:
                wellName = cell.getStringCellValue();
                break;
            case WELLCODE:
                wellCode = cell.getStringCellValue();
                break;
            // As in parseZone, the later depth column in the row decides whether both depths are
            // read as feet.
            case TOPDEPTH:
                topDepthCell = cell;
                isFeetColumn = columns[cellNum].contains("ft");
                break;
            case BASEDEPTH:
                baseDepthCell = cell;
                isFeetColumn = columns[cellNum].contains("ft");
                break;
            case LEGEND:
                text = cell.getStringCellValue();
                break;
            default:
                break;
            }
        }//for

        WsWell well = getWell(wellName, wellCode);
        if (topDepthCell!=null)  
            topDepth = parseDepth(topDepthCell, (isFeetColumn)? 'F' : defaultUnits);
        if (baseDepthCell!=null)  
            baseDepth = parseDepth(baseDepthCell, (isFeetColumn)? 'F' : defaultUnits);

        // Any missing part records the text, which is null when the row had no LEGEND cell.
        if (topDepth == null || baseDepth == null || text == null) {
            nonInserts.add(text);
        }//if
        else {
            int userID = ws.getUserID();
            if (userID == 0) userID = ws.getAddUserID("ANON");
            // Same 255-character cut as in parseBiocom, with the shortened text recorded as well.
            if (text.length() > 255) {
                System.out.println("Truncating string: " + text + "\nRemoving: "
                    + text.substring(255));
                text = text.substring(0, 255);
                nonInserts.add(text);
            }//if
            Intcom	dbobj = new Intcom.Builder(
                        ws, 0, topDepth)
                        .comments(text)
                        .baseDepth(baseDepth)
                        .build();
            well.getAddInterp(ws.getInterp(0)).getIntcoms(0);
            well.getAddInterp(ws.getInterp(0)).insert(dbobj);
            addDataType(SBdb.DTINTCOM);
        }
    }

    /**
     * Reads one event row; events are found or created by name in the workspace, and each row adds
     * one occurrence at a sample.
     */
    void parseWellEvents(String sheetName, Row row, String[] columns) 
                throws SBException, SQLException {
        Sample  sample = null;
        Cell    sampleCell = null;
        String  name = "";
        String  eventType = "";
        char    units = defaultUnits;
        String wellName = null;
        String wellCode = null;
        // The discipline defaults to the sheet-name prefix before "EVENTS", so "Paly Events" gives
        // "Paly"; a sheet named just "Events" passes an empty string, and a DISCIPLINE column
        // overrides either.
        String disc = sheetName.substring(0, sheetName.toUpperCase().indexOf("EVENTS")).trim();
        Discipline discipline = Discipline.getDisc(disc);
        String comments = null;

        for (short cellNum = row.getFirstCellNum(); 
                  cellNum >= 0 && cellNum < columns.length; cellNum++) {
            Cell cell = row.getCell(cellNum);
            if (cell == null) continue;

            XLSColumn type = XLSColumn.getColumnType(columns[cellNum]);
            switch (type) {
            case WELLNAME:
                wellName = cell.getStringCellValue();
                break;
            case WELLCODE:
//		The well code may be read as either String or numeric
                switch (cell.getCellType()) {
                case STRING:
                    wellCode = cell.getStringCellValue();
                    break;
                // A numeric code is cast to long, so 12345.0 becomes "12345" and any fraction is
                // dropped.
                case NUMERIC:
                    wellCode = Long.toString((long) cell.getNumericCellValue());
                    break;
                // Any other cell kind, such as a formula, boolean or blank cell, is rejected with
                // this exception.
                default:
                    throw new SBException("Unrecognised cell format for well code in row: " + row.toString());
                }
                break;
            // All three depth kinds feed one sample cell, so when a row has several, the last in
            // column order wins.
            case TOPDEPTH:
            case BASEDEPTH:
            case DEPTH:
                sampleCell = cell;
                units = (columns[cellNum].contains("ft")) ? 'F' : defaultUnits;
                break;
            case LEGEND:
                String text = cell.getStringCellValue();
                name = text;
                break;
            case DISCIPLINE:
                discipline = Discipline.parseDisc(cell.getStringCellValue());
                break;
            case TYPE:
                eventType = cell.getStringCellValue();
                break;
            // Blank comments are ignored, and longer ones are cut to 240 characters; the case then
            // runs into default, which only breaks.
            case COMMENTS:
                text = cell.getStringCellValue();
                if (text != null && !text.isBlank()) {
                    if (text.length() > 240)
                        text = text.substring(0, 240);
                    comments = text;
                }
            default:
                break;
            }
        }//for column

        // Event samples use the "CU" type with useAnyType true.
        WsWell well = getWell(wellName, wellCode);
        if (sampleCell != null)
            sample = parseSample(well, sampleCell, "CU", true, units);
        if (sample == null) {
            nonInserts.add(name);
            System.out.println("Cannot insert wellEvent: " + name);
        }
        else { //if Sample assigned
            System.out.println("Parsing event at sample: " + sample.toString() + ", Name: " + name);
            EventType evType = EventType.getType(eventType);
            SBEvent sbEvent = ws.getSBEvent(name);
            // A new event gets setUpType with false for TOP, BASE and SINGLE and then with true
            // for the row's type, so the row's type is applied last; an existing event only gets
            // the call for the row's type.
            if (sbEvent == null) {
                try {
                    SBEvent.Builder builder = new SBEvent.Builder().name(name).isGenerate(true);
                    builder.setUpType(EventType.TOP,   false, null, null);
                    builder.setUpType(EventType.BASE,  false, null, null);
                    builder.setUpType(EventType.SINGLE, false, null, null);
                    builder.setUpType(evType, true, null, null);
                    sbEvent = ws.addSBEvent(builder);
                } catch (SBPermissionException e) {
                    // A permission failure is rethrown as SBException carrying only its message.
                    throw new SBException(e.getMessage());
                } //catch
            } //if event does not exist
            else sbEvent.setUpType(evType, true, null, null);

            // Comments stay null when the row had none, and the discipline is the sheet default
            // unless the row overrode it.
            WellEvent.Builder eventBuilder = new WellEvent.Builder()
                    .sample(sample).event(sbEvent).type(evType)
                    .discID(discipline).comments(comments);
            well.getAddInterp(ws.getInterp(0)).insertEvent(eventBuilder.build(ws));
            addDataType(SBdb.DTEVENTS);
        }//else
    }//parseWellEvents

    /**
     * Converts a depth cell to a number in the given units, or returns null when the cell holds no
     * usable depth.
     */
    private Double parseDepth(Cell cell, char units) 
                throws SBException, SQLException {	
        String text;

        if (cell.getCellType() == CellType.STRING) {
            text = cell.getStringCellValue();
            if (text == null)
                return null;
            text = text.trim();
        } else {
            // A numeric cell must be positive: 0, negatives and NaN all give null, and POI reads a
            // blank cell as 0. A value such as 1523.5 becomes the text "1523.5" for parsing.
            if (!(cell.getNumericCellValue() > 0))
                return null;
            text = "" + cell.getNumericCellValue();
        }
	double depth;
        // Text depths reach DepthUtils.parseDepthString without the positive check applied to
        // numeric cells.
        depth = DepthUtils.parseDepthString(text, units);
        return new Double(depth);
    }//parseDepth

	/**
	 * Parses a sample at a given depth. If it doesn't already exist it
	 * creates it.
	 */
    private Sample parseSample(WsWell well, Cell cell, String type, boolean useAnyType, char units)
        throws SBException, SQLException {
	String text;
        // Text cells may carry a sample type and units after the number; numeric cells are used as
        // a plain number.
        if (cell.getCellType() == CellType.STRING) {
                text = cell.getStringCellValue();
                if (text == null) return null;
                text = text.trim();
                // For text other than a lone digit or dot, each run of letters is tried in turn as
                // a sample type, and the first one SampleType accepts replaces the type the caller
                // passed.
                if (!text.matches("[0-9.]")) {
                        Pattern p = Pattern.compile("[a-zA-Z]+");
                        Matcher m = p.matcher(text);
                        while (m.find()) {
                                String sType = m.group();
                                SampleType sampleType = SampleType.parseType(sType);
                                if (sampleType != null) {
                                        type = sampleType.toString();
                                        break;
                                }
                        }
                        // Text with a space after its first character is cut at the first space,
                        // so "1523.5 ft" becomes "1523.5". Units switch to feet when DepthUnits
                        // reads the whole text as feet.
                        if (text.indexOf(' ') > 0) {
                                if (DepthUnits.parseDepthUnitsFromString(text) == DepthUnits.F)
                                        units = 'F';
                                text = text.substring(0, text.indexOf(' '));
                        }
                }
        } else
                text = "" + cell.getNumericCellValue();

        well.getSamples();
        // The type is normalised through SampleType; a type it cannot parse becomes null, which is
        // allowed for finding an existing sample but not for creating one.
        SampleType sampleType = SampleType.parseType(type);
	if (sampleType != null)
		type = sampleType.toString();
	else
		type = null;
	double depth = DepthUtils.parseDepthString(text, units);
	// A sample found by getSample is returned as is, so later rows at the same depth attach to the
	// same sample.
	Sample sample = well.getSample(depth, type, useAnyType);
	if (sample == null) {
		if (type == null)
			throw new SBException("Unrecognised sample type at depth: " + text);
		try {
			// A permission error becomes an unchecked exception, which the constructor's per-sheet
			// catch records against the sheet.
			sample = well.addSample(depth, SampleType.parseType(type), "");
		} catch (SBPermissionException pe) {
			throw new IllegalStateException("Unexpected permission exception in workspace");
		}
		// Units of 'F', whether from a feet column or from the depth text, always give feet
		// display units.
		if (units == 'F')
			sample.displayUnits = units;
		else { // a depth naming no units (a plain number) keeps the sheet's units
			DepthUnits textUnits = DepthUnits.parseDepthUnitsFromString(text);
			sample.displayUnits = textUnits == DepthUnits.NONE ? units : textUnits.getChar();
		}
		// Each new sample overwrites the well's units, so the last sample created in a well sets
		// them.
		well.getHeader().setWellUnits(sample.displayUnits);
	}
	return sample;
    }//parseSample

    /**
     * Maps a boundary word to a 1-based index into IGDIntervalZone.bnds, or to -1 for blank or
     * absent.
     */
    private int parseBnd(String bnd) throws SBException {
        bnd = bnd.trim();
        
        if ((bnd == null) || bnd.isEmpty()) 
            return -1;
        
        // One trailing dot is dropped, so an abbreviation written with a full stop compares
        // without it.
        if (bnd.endsWith("."))
            bnd = bnd.substring(0, bnd.length() - 1);
        
        for (int i = 0; i < IGDIntervalZone.bnds.length; i++) {
            String compare = IGDIntervalZone.bnds[i];
            // Each entry is cut to the input's length, so the input matches as a case-insensitive
            // prefix and the first entry in array order wins; an input longer than an entry never
            // matches that entry.
            if (bnd.length() < compare.length())
                compare = compare.substring(0, bnd.length());
            if (compare.equalsIgnoreCase(bnd))
                return (i + 1); // just not absent
        }//for
        // This is checked only after the list, so any input that prefixes a list entry returns
        // that entry's index instead.
        if (bnd.equalsIgnoreCase("absent"))
            return -1;
        // An unrecognised word is not defaulted; it throws SBException naming the word.
        throw new SBException("Unrecognised boundary type: " + bnd);
    }//parseBnd

    /**
     * Each recorded type also records DTSAMPLES, including for interval comments, which create no
     * samples.
     */
    private void addDataType(int dType) {
        dataTypes.add(dType);
        dataTypes.add(SBdb.DTSAMPLES);
    }//addDataType
} //class IGDXLSReader
