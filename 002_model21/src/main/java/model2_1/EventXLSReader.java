/*
 * Loads the first sheet of a spreadsheet workbook, turns its rows into named events with ages, age
 * errors, descriptions, comments and confidences, and then builds a composite standard from them
 * in an SBdb. The constructor opens the workbook and takes the standard's name from the file name.
 * scanPrefixes can find a type column and suggest prefixes, and setPrefixes fixes which prefix
 * means top and which means base. Then getEvents (columns found by title) or getBujakEvents
 * (columns at fixed positions) fills the shared events list, which getCompositeStandard turns into
 * event builders and an age range. getEvents classifies names differently once scanPrefixes has
 * found a type column, so scanPrefixes should run before it.
 */
package model2_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Class to read sequence events (composite zones or single events)
 * from the first sheet of a spreadsheet.
 *  Recognised columns are Event/Name, Type, Age/CSU, the minus and plus
 *  age errors, Desc, Confidence and Comment.
 *  Whether an event is a top, base or single event is given either by a
 *  Type column whose value matches the top or base prefix, or by the
 *  top or base prefix word at the start of the event name.
 *  The prefixes are set with setPrefixes.
 */
public class EventXLSReader {
    /**
     * Database from the constructor; only scanPrefixes (in its message) and getCompositeStandard
     * use it, while getEvents and getBujakEvents use the SBdb passed to them.
     */
    private final SBdb ws;
    /**
     * The whole workbook is loaded in the constructor and kept for the reader's lifetime; every
     * read method looks only at sheet 0.
     */
    private final Workbook wb;
    /**
     * Top and base prefixes from setPrefixes; while both are null, getEvents treats every name
     * without a type column as a single event.
     */
    private String top=null ;
    private String base = null;
    private final String name;  //  name of the composite standard, taken from the file name

    // private class to store information about tops/bases as we create SBEvents
    private static class Event {
        /**
         * Event name with any top or base prefix removed; it is the key used to find an existing
         * entry in events.
         */
        String name;
        SBEvent event;
        /**
         * Single events also keep their age and errors in these top fields, so
         * getCompositeStandard reads them for SINGLE entries.
         */
        Double top, topErrMinus, topErrPlus;
        Double base, baseErrMinus, baseErrPlus;
        /**
         * Comment and confidence are shared by an event's top and base, so the last row that sets
         * them wins for both.
         */
        String descr;
        AgeConfidence conf;
        String comment;
    }
    /**
     * Filled by getEvents or getBujakEvents and never cleared, so calling a reader twice adds to
     * the same list, and getCompositeStandard uses everything gathered so far.
     */
    private final List<Event> events = new LinkedList<>();
    
    /**
     * Set only by scanPrefixes; getEvents reads it, and while it is -1 the top, base or single
     * kind comes from the name's prefix instead of from the TYPE cell.
     */
    private short eventTypeColumn = -1;   // The column number of a column of single/base/top types, if any

    public EventXLSReader(SBdb ws, File file)
            throws IOException, InvalidFormatException {
        this.ws = ws;
        // The stream is closed once WorkbookFactory has built the workbook, so later reads work
        // from the loaded workbook only.
        try (FileInputStream is = new FileInputStream(file)) {
            wb = WorkbookFactory.create(is);
        }
        for (int j = 0; j < wb.getNumberOfSheets(); j++) {
            Sheet sheet = wb.getSheetAt(j);
            System.out.println("Contains sheet: " + wb.getSheetName(j)
                    + "/" + sheet.getSheetName() + "\n");
        }
        String n = file.getName();
        // The extension is removed only when the last dot is after index 1: "ab.xls" gives "ab",
        // while "a.xls" and ".xls" stay unchanged.
        if (n.lastIndexOf('.') > 1) {
            n = n.substring(0, n.lastIndexOf('.'));
        }
        name = n;
    }

    /**
     * Proposes prefixes from sheet 0 and records the TYPE column as a side effect; ignoredColumns
     * must be a list that accepts adds, because each unrecognised title is added to it.
     */
    public List<String> scanPrefixes(List<String> ignoredColumns) {
        final Sheet sheet = wb.getSheetAt(0);
        // Defaults to column 0 when no EVENT or NAME title is found.
        short nameCell = 0;
        final Row titleRow = sheet.getRow(0);
        if (titleRow == null) {
            System.out.println("column titles null for sheet: " + ws);
            // Without a title row no columns are known, so the caller gets null rather than an
            // empty list.
            return null;
        }
        for (short cellNum = titleRow.getFirstCellNum();
                cellNum < titleRow.getLastCellNum(); cellNum++) {
            final Cell cell = titleRow.getCell(cellNum);
            if (cell == null) {
                System.out.println("Can't get cell for cellNum: " + cellNum);
            } else {
                String colName = cell.getStringCellValue();
                try {
                    // Empty titles give NULLCOLUMN and so are neither recorded nor reported as
                    // ignored; GENERATE and other known titles are also not reported, even though
                    // this loop only records TYPE and EVENT.
                    final EvXLSColumn column = EvXLSColumn.getColumnType(colName);
                    if (column.equals(EvXLSColumn.TYPE)) {
                        eventTypeColumn = cellNum;
                    } else if (column.equals(EvXLSColumn.EVENT)) {
                        nameCell = cellNum;
                    }
                } catch (IllegalStateException ex) {
                    ignoredColumns.add(colName);
                }
            }
        }
        final LinkedList<String> prefixes = new LinkedList<>();
        //  Search all rows
        Row row;
        for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
            String eventName;
            row = sheet.getRow(nRow);
            if (row == null) { continue; }
            // With a type column the distinct type values become the prefixes; otherwise the first
            // word of each multi-word event name is used.
            final Cell cell = row.getCell(eventTypeColumn < 0
                    ? nameCell : eventTypeColumn);
            if (cell != null && (cell.getCellType() == CellType.STRING
                    || cell.getCellType() == CellType.FORMULA)) {
                String cellString = cell.getStringCellValue();
                if (cellString != null) {
                    cellString = cellString.trim();
                    if (eventTypeColumn < 0) {
                        // A name cell may hold several comma-separated names, as getEvents also
                        // accepts, so each name is checked on its own.
                        final String[] eventNames = cellString.split(",");
                        for (String en : eventNames) {
                            eventName = en;
                            eventName = eventName.trim();
                            if (eventName.isEmpty()) {
                                continue;
                            }
                            final String []words = eventName.split(" ");
                            // Single-word names give no prefix, and words are upper-cased so "top
                            // Foo" and "TOP Bar" yield one entry "TOP"; this matches the
                            // upper-case comparison getEvents makes against the name.
                            if (words.length > 1 && !prefixes.contains(
                                    words[0].toUpperCase())) {
                                prefixes.add(words[0].toUpperCase());
                            }
                        }
                    } else {
                        // Type values are kept trimmed but in their original case; getEvents
                        // compares them to the prefixes ignoring case, so the case does not matter
                        // there.
                        if (!prefixes.contains(cellString)) {
                            prefixes.add(cellString);
                        }
                    }
                }
            }
        }
       return prefixes;
    }
    
    // method to read all events from the spreadsheet
    public void getEvents(SBdb ws)
            throws SQLException, SBException {
        final Sheet sheet = wb.getSheetAt(0); // read first sheet only
        Row row;
        try {
            // Find columns
            final String[] columns = new String[20];
            final Row titleRow = sheet.getRow(0);
            if (titleRow == null) {
                System.out.println("column titles null for sheet: " + ws);
                return;
            }
            for (short cellNum = titleRow.getFirstCellNum();
                    cellNum < titleRow.getLastCellNum(); cellNum++) {
                final Cell cell = titleRow.getCell(cellNum);
                if (cellNum  >= columns.length) {
                    System.out.println("CellNumber: " + cellNum
                            + " exceeds column title length!");
                    continue;
                }
                if (cell == null) {
                    System.out.println("Can't get cell for cellNum: " + cellNum);
                } else {
                    columns[cellNum] = cell.getStringCellValue();
                }
            }
           //  Search rows one-by-one
            for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
                row = sheet.getRow(nRow);
                if (row == null) { continue; }
                final List<Event> toAddTop = new LinkedList<>();
                final List<Event> toAddBase = new LinkedList<>();
                // read items from cells
                Double age = null;
                Double errMinus = null;
                Double errPlus = null;
                String desc = null;
                String comment = null;
                AgeConfidence conf = AgeConfidence.CONFIDENT;
                boolean isSingle = false;
                boolean isTop = false;
                String[] eventNames = null;
                // Each data row is scanned up to column 19 whatever its length; cells whose column
                // has no title map to NULLCOLUMN and fall to the default case.
                for (short cellNum = row.getFirstCellNum(); cellNum < columns.length;
                        cellNum++) {
                    final Cell cell = row.getCell(cellNum);
                    // Blank cells are skipped, so a value read earlier in the same row is not
                    // cleared and the row defaults set above stay in place.
                    if (cell == null || cell.toString().isEmpty()) {
                        continue;
                    }
                    try {
                        // An unrecognised title throws IllegalStateException. POI's
                        // getStringCellValue also throws it for a numeric cell, so a number in a
                        // TYPE, EVENT, DESC, COMMENT or CONFIDENCE column is ignored through the
                        // same catch.
                        final EvXLSColumn type = EvXLSColumn.getColumnType(
                                columns[cellNum]);
                        switch (type) {
                            case TYPE: {
                                final String cellTypeString = cell.
                                        getStringCellValue().trim();
                                if (cellTypeString == null) {
                                    continue;
                                }
                                // The top prefix is tried before the base prefix, and the
                                // comparison ignores case; a type value that matches neither makes
                                // the row's events single.
                                if (this.top != null && cellTypeString.trim().
                                        equalsIgnoreCase(top)) {
                                    isSingle = false;
                                    isTop = true;
                                    continue;
                                }
                                if (this.base != null && cellTypeString.trim().
                                        equalsIgnoreCase(base)) {
                                    isSingle = false;
                                    isTop = false;
                                    continue;
                                }
                                isSingle = true;
                                isTop = false;
                                break;
                                }
                            case EVENT: {
                                final String cellString = cell.
                                        getStringCellValue().trim();
                                if (cellString == null) {
                                    continue;
                                }
                                // Several events may share one row, for example "TOP A, TOP B"
                                // becomes two names that get the same age.
                                eventNames = cellString.split(",");
                                break;
                                }
                            case AGE:
                                // A value that cannot be read as a number stops the whole read
                                // with the row index in the message, and events from earlier rows
                                // stay in the list.
                                age = this.readCellValueAsNumeric(cell);
                                if (age == null) {
                                    throw new SBException("Can't read Age from cell contents '"
                                                    + cell.toString() + "' at row number: "
                                                    + nRow);
                                }
                                age = SB.round(age, 6);
                                break;
                            case AGEERRMINUS:
                                errMinus = this.readCellValueAsNumeric(cell);
                                if (errMinus == null) {
                                    throw new SBException("Can't read negative error value from cell contents '"
                                                    + cell.toString() + "' at row number: "
                                                    + nRow);
                                }
                                errMinus = SB.round(errMinus, 6);
                                break;
                            case AGEERRPLUS:
                                errPlus = this.readCellValueAsNumeric(cell);
                                if (errPlus == null) {
                                    throw new SBException("Can't read positive error value from cell contents '"
                                                    + cell.toString() + "' at row number: "
                                                    + nRow);
                                }
                                errPlus = SB.round(errPlus, 6);
                                break;
                            case DESC:
                                desc = cell.getStringCellValue();
                                break;
                            case COMMENT:
                                comment = cell.getStringCellValue();
                                break;
                            case CONFIDENCE:   {
                                String confString = cell.getStringCellValue();
                                // The value is re-cased before lookup, so "possible" becomes
                                // "Possible"; a value of one character is ignored and the row
                                // keeps CONFIDENT.
                                if (confString.length() > 1) {
                                    confString = confString.substring(0, 1).toUpperCase() +
                                            confString.substring(1).toLowerCase();
                                    conf = AgeConfidence.getConfidence(confString);
                                }
                                break;
                                }
                            default:
                                }
                    } catch (IllegalStateException ex) {
                        // unrecognised column titles are skipped
                    }
                }  // loop over cells for row
                //  If either no base/top prefixes then set isSingle
                SBEvent event;
                Event rowEvent;
                // A row with no event name adds nothing, and its age and other values are dropped.
                if (eventNames != null) {
                    for (String en : eventNames) {
                        String eventName = en;
                        eventName = eventName.trim();
                        if (eventName.isEmpty()) {
                            continue;
                        }
                        
                        // If a prefix column has not been found
                        if (eventTypeColumn < 0) {
                            // The name is upper-cased but the prefix is not, so a prefix given in
                            // lower case never matches here; with top "TOP", "top Foo" becomes the
                            // top of "Foo".
                            if (this.top != null && eventName.toUpperCase().
                                    startsWith(top + " ")) {
                                eventName = eventName.substring(top.length()
                                        + 1).trim();
                                isSingle = false;
                                isTop = true;
                            } else if (this.base != null && eventName.toUpperCase().
                                    startsWith(base + " ")) {
                                eventName = eventName.substring(base.length()
                                        + 1).trim();
                                isSingle = false;
                                isTop = false;
                            } else {
                                isSingle = true;
                                isTop = false;
                            }
                        }
                        // An event found by name keeps the single and generate flags it was
                        // created with, even if this row classifies it differently.
                        if ((event = ws.getSBEvent(eventName)) == null) {
                            event = ws.addSBEvent(new SBEvent.Builder().
                                    name(eventName).isGenerate(!isSingle).isSingle(isSingle));
                        }
                        
                        // Check to see if new event (not previously defined)
                        rowEvent = null;
                        // A linear search by name ties the top row and base row of one event to
                        // the same entry, so both ages end up together for getCompositeStandard.
                        for (Event e : events) {
                            if (e.name.equals(eventName)) {
                                // The entry found by name must refer to the same SBEvent object
                                // that ws returned for that name; any other object stops the read.
                                if (e.event != event) {
                                    throw new SBException("Internal error: mis-match events");
                                }
                                rowEvent = e;
                                break;
                            }
                        }
                        if (rowEvent == null) {
                            rowEvent = new Event();
                            rowEvent.name = eventName;
                            rowEvent.event = event;
                            rowEvent.conf = AgeConfidence.CONFIDENT;
                            events.add(rowEvent);
                        }
                        // Singles go with tops, so their age is kept in the top fields.
                        if (!isTop && !isSingle) { 
                            toAddBase.add(rowEvent);
                        } else {
                            toAddTop.add(rowEvent);
                        }
                    } // next event
                } // eventNames != null

                // set distances on events in this row
                for (Event e : toAddTop) {
                    // Values are copied only when present, so a later row without an age keeps the
                    // earlier age, while a later row with an age replaces it.
                    if (age != null) {
                        e.top = age;
                    }
                    if (errMinus != null) {
                        e.topErrMinus = errMinus;
                    }
                    if (errPlus != null) {
                        e.topErrPlus = errPlus;
                    }
                }
                for (Event e : toAddBase) {
                    if (age != null) {
                        e.base = age;
                    }
                    if (errMinus != null) {
                        e.baseErrMinus = errMinus;
                    }
                    if (errPlus != null) {
                        e.baseErrPlus = errPlus;
                    }
                }
                //  set description, comment and confidence
                for (Event e : toAddTop) {
                    if (desc != null && !desc.isEmpty()) {
                        e.event.setEvDesc(desc);
                    }
                    if (comment != null && !comment.isEmpty()) {
                        e.comment = comment;
                    }
                    // Confidence is always overwritten, so a later row for the same event with no
                    // confidence cell resets it to CONFIDENT.
                    e.conf = conf;
                }
                for (Event e : toAddBase) {
                    if (desc != null && !desc.isEmpty()) {
                        e.event.setEvDesc(desc);
                    }
                    if (comment != null && !comment.isEmpty()) {
                        e.comment = comment;
                    }
                    e.conf = conf;
               }
            }
        } catch (SBPermissionException pe) {
            // Only the message is kept when a permission failure is turned into SBException.
            throw new SBException(pe.getMessage());
        }     
    }
    
    // get a double from any cell
    private Double readCellValueAsNumeric(Cell cell) {
        // Returns the numeric value of a NUMERIC cell, otherwise tries to parse the cell's trimmed
        // text; text that is not a number gives null, which the callers in getEvents report as an
        // error.
        Double value = null;
        if (cell.getCellType() == CellType.NUMERIC) {
            value = cell.getNumericCellValue();
        } else {
            final String stringValue = cell.toString();
            try {
                value = Double.parseDouble(stringValue.trim());
            } catch (NumberFormatException pe) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Fixed zero-based positions for getBujakEvents, which reads no title row; the layout note
     * below lists what each position holds.
     */
    final int COL_AGE = 0;
    final int COL_TOP = 2;
    final int COL_BASE = 3;
    final int COL_SPORADIC = 4;
    final int COL_PRESENT = 5;
    final int COL_COMMON = 6;
    final int COL_FREQUENT = 7;
    final int COL_ABUNDANT = 8;
    final int COL_SP = 9;
    final int COL_DC = 10;
    final int COL_TAXON = 11;
    final int COL_AUTHOR = 12;

    
    /*
    Column layout (zero-based):
    0 - Age (number)
    2 - Top  (label with x)
    3 - Base  (label with x)
    4 - S
    5 - P
    6 - C
    7 - F
    8 - A
    11 - Taxon Name
    12 - Authority
    */
    // method to read tops/bases from the special template layout above
    public void getBujakEvents(SBdb ws)
            throws SQLException, SBException {
        // Reads sheet 0 using the fixed column positions instead of titles; each row gives a
        // single top or base age for one taxon, named by the taxon plus any abundance suffix.
        final Sheet sheet = wb.getSheetAt(0); // read first sheet only
        String cellString;
        Row row;
        Cell cell;
        try {
           //  Search all rows
            for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
                row = sheet.getRow(nRow);
                if (row == null) { continue; }
                cell = row.getCell(COL_AGE);
                // Rows with no or a blank age cell are skipped. A text age that does not parse
                // throws NumberFormatException from here.
                if (cell == null || cell.getCellType() == CellType.BLANK) { continue; }
                Double age = null;
                if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                    age = cell.getNumericCellValue();
                } else {
                    age = Double.parseDouble(cell.getStringCellValue());
                }
                age = SB.round(age, 6);
                // Rows without a taxon cell are skipped after the age has been read, so rows that
                // only hold an age add nothing.
                cell = row.getCell(COL_TAXON);
                if (cell == null) { continue; }
                cellString = cell.getStringCellValue().trim();
                if (cellString == null) { continue; }
                String [] eventType = new String[2];
                // Column 2 goes to eventType[0] and column 3 to eventType[1]; blank or
                // whitespace-only cells leave their entry null.
                for (int col = COL_TOP; col <= COL_BASE; col++) {
                    cell = row.getCell(col);
                    if (cell == null) { continue; }
                    if (cell.getStringCellValue() == null) { continue; }
                    if (cell.getStringCellValue().trim().isEmpty()) { continue; }
                    eventType[col - COL_TOP] = cell.getStringCellValue();
                }
                String abundSuffix = "";
                AgeConfidence conf = AgeConfidence.CONFIDENT;
                // Later columns override earlier ones because the loop runs upward; with x in S
                // and C the suffix is "[C]" but confidence stays POSSIBLE from S. An x in column 5
                // (P) matches no case and changes nothing.
                for (int col = COL_SPORADIC; col <= COL_ABUNDANT; col++) {
                    cell = row.getCell(col);
                    if (cell == null) { continue; }
                    if (cell.getStringCellValue() == null) {
                        continue;
                    }
                    if (!cell.getStringCellValue().toLowerCase().equals("x")) {
                        continue;
                    }
                    switch (col) {
                        case COL_SPORADIC:
                            abundSuffix = "[S]";
                            conf = AgeConfidence.POSSIBLE;
                            break;
                        case COL_COMMON:
                            abundSuffix = "[C]";
                            break;
                        case COL_FREQUENT:
                            abundSuffix = "[F]";
                            break;
                        case COL_ABUNDANT:
                            abundSuffix = "[A]";
                            break;
                        default:
                    }
                }

                // Decide whether this is a top or a base
                boolean isSingle = false;
                boolean isTop;
                // The top column wins if both are marked; a row with neither starting with "x" is
                // reported and skipped.
                if (eventType[0] != null && eventType[0].toLowerCase().
                        startsWith("x")) {
                    isTop = true;
                } else if (eventType[1] != null && eventType[1].toLowerCase().
                        startsWith("x")) {
                    isTop = false;
                } else {
                    System.out.println("Ambiguous event type for taxon: " + cellString);
                    continue;
                }

                // For example taxon "Foo" with x in F gives "Foo [F]", and with no abundance mark
                // just "Foo", so the same taxon with different abundance becomes separate events.
                String eventName = cellString + (abundSuffix.length() > 0 ? " " : "") + abundSuffix;
                String eventDesc = "";
                cell = row.getCell(COL_AUTHOR);
                if (cell != null && cell.getCellType() == CellType.STRING) {
                    eventDesc = cell.getStringCellValue();
                }

                // Get or create the SB event
                SBEvent event;
                if ((event = ws.getSBEvent(eventName)) == null) {
                    // The authority text becomes the description only when the event is created
                    // here; an existing event keeps its description.
                    event = ws.addSBEvent(new SBEvent.Builder().
                            name(eventName).isGenerate(!isSingle)
                            .isSingle(isSingle).desc(eventDesc));
                }
                // Check to see if new event (not previously defined)
                Event rowEvent = null;
                for (Event e : events) {
                    if (e.name.equals(eventName)) {
                        if (e.event != event) {
                            throw new SBException("Internal error: mis-match events");
                        }
                        rowEvent = e;
                        break;
                    }
                }
                // Confidence is taken only from the row that first creates the entry; later rows
                // for the same name do not change it.
                if (rowEvent == null) {
                    rowEvent = new Event();
                    rowEvent.name = eventName;
                    rowEvent.event = event;
                    rowEvent.conf = conf;
                    events.add(rowEvent);
                }
                // The age is always written, so a later row for the same name and kind replaces
                // the earlier age.
                if (isSingle || isTop) {
                    rowEvent.top = age;
                } else {
                    rowEvent.base = age;
                }
            }
        } catch (SBPermissionException pe) {
            throw new SBException(pe.getMessage());
        }     
    }
    
    //  Create composite standard (add to ws)
    public CompositeStandard getCompositeStandard(List<SBException> exceptions)
                    throws SBException, SQLException {
        Double minAge = null;
        Double maxAge = null;
        CompositeStandard comp = null;
        final LinkedList<CompositeStandardEvent.Builder> builders = 
                new LinkedList<>();
        for (Event e : events) {
            Double []eventAges;
            // Entries whose SBEvent has no link are left out, both from the builders and from the
            // age range.
            if (e.event == null || e.event.getLink() == null) {
                continue;
            }
            // Non-single events get a TOP builder, a BASE builder, both or neither, depending on
            // which ages were read.
            if (!e.event.isSingle()) {
                if (e.top != null) {
                    final CompositeStandardEvent.Builder builder =
                            new CompositeStandardEvent.Builder().event(e.event);
                    builder.type(SBEvent.EventType.TOP);
                    builder.csu(e.top);
                    builder.confidence(e.conf);
                    builder.errMinus(e.topErrMinus);
                    builder.errPlus(e.topErrPlus);
                    builder.comment(e.comment);
                    builders.add(builder);
                }
                if (e.base != null) {
                    final CompositeStandardEvent.Builder builder =
                            new CompositeStandardEvent.Builder().event(e.event);
                    builder.type(SBEvent.EventType.BASE);
                    builder.csu(e.base);
                    builder.errPlus(e.baseErrPlus);
                    builder.errMinus(e.baseErrMinus);
                    builder.comment(e.comment);
                    builder.confidence(e.conf);
                    builders.add(builder);
                }
            } else {
                // A single event always gets a builder, even when no age was read and its top is
                // null.
                final CompositeStandardEvent.Builder builder =
                        new CompositeStandardEvent.Builder().event(e.event);
                builder.type(SBEvent.EventType.SINGLE);
                builder.csu(e.top);
                builder.errMinus(e.topErrMinus);
                builder.errPlus(e.topErrPlus);
                builder.confidence(e.conf);
                builder.comment(e.comment);  
                builders.add(builder);
            }
            // The range reaches outward by the errors: top 10 with minus error 0.5 gives 9.5, and
            // base 20 with plus error 1 gives 21, so the range is 9.5 to 21.
            eventAges = new Double[] {
                e.top == null ? null : e.top - (e.topErrMinus == null ? 0 : e.topErrMinus),
                e.base == null ? null : e.base + (e.baseErrPlus == null ? 0 : e.baseErrPlus)
            };
            for (Double age : eventAges) {
                if (age != null) {
                    if (minAge == null || age < minAge) {
                        minAge = age;
                    }
                    if (maxAge == null || age > maxAge) {
                        maxAge = age;
                    }
                }
            }
        }
        // With no usable ages the range is 0 to 0.
        if (minAge == null) {
            minAge = 0d;
        }
        if (maxAge == null) {
            maxAge = 0d;
        }
        try {
            // The two upper values after minAge are both given maxAge.
            comp = ws.addCompositeStandard(name, minAge, maxAge, maxAge, maxAge, true, builders, null, 0);
            
        } catch (InvalidFieldException | SBPermissionException e) {
            exceptions.add(new SBException(e.getMessage()));
        }
        return comp;
    }
    
    /**
     * The values are stored as given; the prefix check on names in getEvents compares against an
     * upper-cased name, so they should be upper case for that path, while type-column values match
     * in any case.
     */
    public void setPrefixes(String top, String base) {
        this.top = top;
        this.base = base;
    }

    /**
     * Enumeration of the columns and their acceptable titles.
     * An empty or missing title gives NULLCOLUMN.
     */
    private enum EvXLSColumn {
        /**
         * Titles are compared in upper case after trimming, so "Name", " csu " and "Comments" are
         * all recognised.
         */
        EVENT(new String []{"EVENT", "NAME"}),
        TYPE(new String []{"TYPE", "EVENTTYPE"}),
        /**
         * GENERATE is recognised, so scanPrefixes does not report it as ignored, but getEvents has
         * no case for it and drops its cells.
         */
        GENERATE(new String []{"GENERATE"}),
        DESC(new String []{"DESC"}),
        AGE(new String []{"AGE", "CSU"}),
        AGEERRMINUS(new String []{"MINUS", "CSUMINUS", "AGEMINUS"}),
        AGEERRPLUS(new String []{"PLUS", "CSUPLUS", "AGEPLUS"}),
        NULLCOLUMN(new String []{"XXXXXXXXXXXXXXXXXXX"}),
        CONFIDENCE(new String []{"CONFIDENCE"}),
        COMMENT(new String []{"COMMENTS", "COMMENT"});

        private final String []titles;
        EvXLSColumn(String []titles) {
            this.titles = titles;
        }
        //  Match from possible title (NB: not case-sensitive)
        static EvXLSColumn getColumnType(String title) {
            if (title == null || title.trim().isEmpty()) {
                return NULLCOLUMN;
            }
            title = title.toUpperCase().trim();
            for (EvXLSColumn col : EvXLSColumn.values()) {
                for (String title1 : col.titles) {
                    if (title.equals(title1)) {
                        return col;
                    }
                }
            }
            throw new IllegalStateException("Unrecognised column title: " + title);
        }
    }
}
