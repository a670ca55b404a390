/*
 * Reads events from the first sheet of an Excel workbook loaded with Apache POI, gathers one
 * accumulator per distinct event name, stores them through SBdb, and then builds a composite
 * standard from the stored events. A caller constructs the reader, may call scanPrefixes to find
 * the event-type column and the type values in use, sets the top/base prefixes with setPrefixes,
 * fills the shared events list with getEvents or getBujakEvents, and only then calls
 * getCompositeStandard. scanPrefixes writes eventTypeColumn, which getEvents reads; if
 * scanPrefixes is never called it stays -1 and getEvents infers types from name prefixes.
 * getCompositeStandard only uses events that a persist step has given a stored event.
 */
package model3;

import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class EventXLSReader {

     /**
      * Database handle passed at construction; getCompositeStandard stores the standard here,
      * while getEvents and getBujakEvents persist events to the handle passed as their own
      * argument.
      */
     private final SBdb ws;
     /**
      * The whole workbook is held in memory after construction; every reading method looks only at
      * sheet 0.
      */
     private final Workbook wb;

     /**
      * Top and base prefixes from setPrefixes; null until set, and while null no row is classed as
      * that type.
      */
     private String top;
     private String base;

     /**
      * File name without its extension, used as the name of the composite standard.
      */
     private final String name;

     /**
      * Mutable accumulator for one distinct event name; several rows can fill its top, base and
      * single slots before it is persisted.
      */
     private static class Event {

          String name;
          /**
           * Null until the persist loop stores the event; getCompositeStandard skips events where
           * it is still null.
           */
          SBEvent wsEvent;
          SBEvent.Builder eventBuilder;
          Double top;
          Double topErrMinus;
          Double topErrPlus;
          String topComment;
          Double base;
          Double baseErrMinus;
          Double baseErrPlus;
          String baseComment;
          Double single;
          String singleComment;
          Confidence conf;
     }

     /**
      * Shared by every reading method and never cleared, so each persist loop stores every event
      * in the list, including those from earlier calls.
      */
     private final List<Event> events = new LinkedList<>();
     /**
      * Index of the TYPE/EVENTTYPE title column, or -1 when none was found; only scanPrefixes sets
      * it.
      */
     private short eventTypeColumn = -1;

     private static final Logger LOGGER = Logger.getLogger(EventXLSReader.class.getName());

     /**
      * The input stream is closed as soon as the workbook is built, so the workbook must not need
      * the file afterwards; each sheet name is then printed to standard output.
      */
     public EventXLSReader(SBdb ws, File file) throws IOException, InvalidFormatException {

          this.ws = ws;
          try (FileInputStream is = new FileInputStream(file)) {
               wb = WorkbookFactory.create(is);
          }

          for (int j = 0; j < wb.getNumberOfSheets(); j++) {
               Sheet sheet = wb.getSheetAt(j);
               System.out.println("Contains sheet: " + wb.getSheetName(j) + "/" + sheet.getSheetName() + "\n");
          }
          String n = file.getName();
          // The dot must be past index 1 to be stripped: "events.xlsx" becomes "events", "ab.xls"
          // (dot at 2) becomes "ab", but "a.xls" and ".xls" are kept whole.
          if (n.lastIndexOf('.') > 1) {
               n = n.substring(0, n.lastIndexOf('.'));
          }
          this.name = n;
     }


     /**
      * Returns the string values of an event column
      *
      * Prefixes will be either that string or the first word of a ','
      * separated list of event names
      *
      * @param ignoredColumns columns with unrecognised titles are appended
      * to this list.
      * @return the prefixes found, or null if the sheet has no title row
      */
     public List<String> scanPrefixes(List<String> ignoredColumns) {
          // Only the first sheet is scanned, and row 0 must hold the column titles.
          Sheet sheet = wb.getSheetAt(0);
          // Names are read from column 0 unless a title maps to EVENT or NAME.
          short nameCell = 0; //assume first column
          Row titleRow = sheet.getRow(0);
          if (titleRow == null) {
               System.out.println("column titles null for sheet: " + ws);
               return null;
          }

          // Titles that map to no column type throw IllegalStateException and are reported through
          // ignoredColumns; blank titles map to NULLCOLUMN and are not reported.
          for (short cellNum = titleRow.getFirstCellNum(); cellNum < titleRow.getLastCellNum(); cellNum++) {

               Cell cell = titleRow.getCell(cellNum);
               if (cell == null) {
                    System.out.println("Can't get cell for cellNum: " + cellNum);
               } else {
                    String colName = cell.getStringCellValue();
                    try {
                         EvXLSColumn column = EvXLSColumn.getColumnType(colName);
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
          // Collects unique prefixes in first-seen order.
          List<String> prefixes = new LinkedList<>();
          for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
               Row row = sheet.getRow(nRow);
               if (row != null) {
                    // With a type column, the prefixes are that column's values; without one, they
                    // are taken from the first word of each name.
                    Cell cell = row.getCell(eventTypeColumn < 0 ? nameCell : eventTypeColumn);
                    // Only text and formula cells are read; numeric and blank cells add no prefix.
                    if (cell != null && (cell.getCellType() == CellType.STRING || cell.getCellType() == CellType.FORMULA)) {
                         String cellString = cell.getStringCellValue();
                         if (cellString != null) {
                              cellString = cellString.trim();

                              if (eventTypeColumn < 0) {
                                   // parse multiple items
                                   String[] eventNames = cellString.split(",");

                                   // Example: "Top Foo bar, Base Baz" splits into "Top Foo bar"
                                   // and "Base Baz", giving "TOP" and "BASE"; a one-word name such
                                   // as "Foo" adds nothing because it has no prefix word.
                                   for (String eventName : eventNames) {
                                        eventName = eventName.trim();
                                        if (!eventName.isEmpty()) {
                                             String[] words = eventName.split(" ");
                                             if (words.length > 1) {
                                                  if (!prefixes.contains(words[0].toUpperCase())) {
                                                       prefixes.add(words[0].toUpperCase());
                                                  }
                                             }
                                        }
                                   }
                              } else {
                                   // Type-column values are kept trimmed but with their case, so
                                   // "Top" and "TOP" are two different entries.
                                   if (!prefixes.contains(cellString)) {
                                        prefixes.add(cellString);
                                   }
                              }
                         }
                    }
               }
          }
          return prefixes;
     }

     /**
      * read and persist all events in spreadsheet
      *
      * @param ws to which the events belong
      * @throws java.sql.SQLException
      * @throws util.SBException
      */
     public void getEvents(SBdb ws) throws SQLException, SBException {

          Sheet sheet = wb.getSheetAt(0);
          // Titles are indexed by cell number; only the first 20 columns are kept, and title cells
          // past that are skipped with a message.
          String[] columns = new String[20];
          Row titleRow = sheet.getRow(0);
          if (titleRow == null) {
               System.out.println("column titles null for sheet: " + ws);
               return;
          }

          for (short cellNum = titleRow.getFirstCellNum(); cellNum < titleRow.getLastCellNum(); cellNum++) {
               Cell cell = titleRow.getCell(cellNum);
               if (cellNum >= columns.length) {
                    System.out.println("CellNumber: " + cellNum + " exceeds column title length!");
                    continue;
               }
               if (cell == null) {
                    System.out.println("Can't get cell for cellNum: " + cellNum);
               } else {
                    columns[cellNum] = cell.getStringCellValue();
               }
          }

          // Each row is handled in three passes: its cells are parsed into the locals below, its
          // names are resolved to Events sorted by type, and the parsed values are then applied to
          // those Events.
          for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {

               Row row = sheet.getRow(nRow);

               if (row != null) {
                    List<Event> toAddSingle = new LinkedList<>();
                    List<Event> toAddTop = new LinkedList<>();
                    List<Event> toAddBase = new LinkedList<>();

                    Double age = null;
                    Double errMinus = null;
                    Double errPlus = null;
                    String desc = null;
                    String comment = null;
                    EventType eventType = null;
                    String[] eventNames = null;
                    // Confidence is reset for each row, so a row with no usable confidence cell
                    // sets its events back to CONFIDENT.
                    Confidence conf = Confidence.CONFIDENT;

                    // Only cells with a title slot are visited. Cells under a missing title give a
                    // null title and map to NULLCOLUMN, which the switch ignores.
                    for (short cellNum = (short) Math.max(0, row.getFirstCellNum()); cellNum < columns.length; cellNum++) {

                         Cell cell = row.getCell(cellNum);
                         // Blank cells are skipped, so they never clear a value set by an earlier
                         // cell in the row.
                         if (cell == null || cell.toString().isEmpty()) {
                              continue; // do nothing with empty or null cells
                         }

                         try {
                              // An unknown title makes getColumnType throw IllegalStateException,
                              // and POI's getStringCellValue throws the same on a non-text cell;
                              // both are caught below, so that cell is logged and skipped while
                              // the rest of the row is still read.
                              EvXLSColumn type = EvXLSColumn.getColumnType(columns[cellNum]);
                              switch (type) {
                                   case EVENT:
                                        // may be comma separated list
                                        String cellString = cell.getStringCellValue().trim();
                                        if (cellString == null) {
                                             continue;
                                        }
                                        // A cell may name several events, and each one gets the
                                        // same type, age and comment from this row.
                                        eventNames = cellString.split(",");
                                        break;
                                   case TYPE:
                                        String cellTypeString = cell.getStringCellValue().trim();
                                        if (cellTypeString == null) {
                                             continue;
                                        }
                                        // The type value is compared with the prefixes ignoring
                                        // case; any other value, or any value while setPrefixes
                                        // has not been called, makes the row SINGLE.
                                        if (top != null && cellTypeString.trim().equalsIgnoreCase(top)) {
                                             eventType = EventType.TOP;
                                        } else if (base != null && cellTypeString.trim().equalsIgnoreCase(base)) {
                                             eventType = EventType.BASE;
                                        } else {
                                             eventType = EventType.SINGLE;
                                        }
                                        break;
                                   case DESC:
                                        desc = cell.getStringCellValue();
                                        break;
                                   case AGE:
                                        // An age that cannot be read stops the whole import with
                                        // SBException before anything is persisted; readable ages
                                        // are rounded to six decimal places.
                                        age = readCellValueAsNumeric(cell);
                                        if (age == null) {
                                             throw new SBException("Can't read Age from cell contents '" + cell.toString() + "' at row number: " + nRow);
                                        }
                                        age = SB.round(age, 6);
                                        break;
                                   case AGEERRMINUS:
                                        errMinus = readCellValueAsNumeric(cell);
                                        if (errMinus == null) {
                                             throw new SBException("Can't read negative error value from cell contents '" + cell.toString() + "' at row number: " + nRow);
                                        }
                                        errMinus = SB.round(errMinus, 6);
                                        break;
                                   case AGEERRPLUS:
                                        errPlus = readCellValueAsNumeric(cell);
                                        if (errPlus == null) {
                                             throw new SBException("Can't read positive error value from cell contents '" + cell.toString() + "' at row number: " + nRow);
                                        }
                                        errPlus = SB.round(errPlus, 6);
                                        break;
                                   case CONFIDENCE:
                                        String confString = cell.getStringCellValue();
                                        // Text is title-cased before lookup, so "probable" becomes
                                        // "Probable"; text of one character or less leaves the
                                        // row's confidence as it is.
                                        if (confString.length() > 1) {
                                             confString = confString.substring(0, 1).toUpperCase() + confString.substring(1).toLowerCase();
                                             conf = Confidence.getConfidence(confString);
                                        }
                                        break;
                                   case COMMENT:
                                        comment = cell.getStringCellValue();
                                        break;
                              }
                         } catch (IllegalStateException ex) {
                              LOGGER.log(Level.INFO, "Error creating cmpstd event", ex);
                         }
                    }

                    if (eventNames != null) {
                         for (String eventName : eventNames) {
                              eventName = eventName.trim();
                              if (eventName.isEmpty()) {
                                   continue;
                              }

                              // In prefix mode each name sets its own type. Example with top "LO":
                              // "lo Foo" upper-cases to "LO FOO", which starts with "LO ", so the
                              // name becomes "Foo" and the type TOP. Because the name is
                              // upper-cased before the test, the prefixes must be upper case to
                              // match here.
                              if (eventTypeColumn < 0) {
                                   // infer from prefix
                                   if (top != null && eventName.toUpperCase().startsWith(top + " ")) {
                                        eventName = eventName.substring(top.length() + 1).trim();
                                        eventType = EventType.TOP;
                                   } else if (base != null && eventName.toUpperCase().startsWith(base + " ")) {
                                        eventName = eventName.substring(base.length() + 1).trim();
                                        eventType = EventType.BASE;
                                   } else {
                                        eventType = EventType.SINGLE;
                                   }
                              }

                              // A type column that is present but blank in this row makes the
                              // names SINGLE.
                              if (eventType == null) {
                                   eventType = EventType.SINGLE;
                              }

                              // check event in our collection
                              Event rowEvent = null;
                              // Events are matched by the name held in their builder. An existing
                              // event has this row's type switched on as well, so one name can
                              // gather both top and base rows.
                              for (Event event : events) {
                                   if (event.eventBuilder.getName().equals(eventName)) {
                                        event.eventBuilder.setUpType(eventType, true, null, null);
                                        rowEvent = event;
                                        break;
                                   }
                              }

                              if (rowEvent == null) {
                                   // only create event once
                                   rowEvent = new Event();
                                   rowEvent.name = eventName;
                                   rowEvent.eventBuilder = new SBEvent.Builder().name(eventName).isGenerate(eventType != EventType.SINGLE);
                                   for (EventType type : EventType.values()) {
                                        rowEvent.eventBuilder.setUpType(type, false, null, null);
                                   }
                                   rowEvent.eventBuilder.setUpType(eventType, true, null, null);
                                   rowEvent.conf = Confidence.CONFIDENT;
                                   events.add(rowEvent);
                              }
                              switch (eventType) {

                                   case BASE:
                                        toAddBase.add(rowEvent);
                                        break;
                                   case TOP:
                                        toAddTop.add(rowEvent);
                                        break;
                                   default:
                                        toAddSingle.add(rowEvent);
                              }

                         }
                    }
                    //set other values (age, desc, comment) for each valid,
                    // retrieved event in event list marked for addition that row
                    for (Event rowEvent : toAddTop) {
                         if (age != null) {
                              rowEvent.top = age;
                         }
                         if (errMinus != null) {
                              rowEvent.topErrMinus = errMinus;
                         }
                         if (errPlus != null) {
                              rowEvent.topErrPlus = errPlus;
                         }
                    }
                    for (Event rowEvent : toAddBase) {
                         if (age != null) {
                              rowEvent.base = age;
                         }
                         if (errMinus != null) {
                              rowEvent.baseErrMinus = errMinus;
                         }
                         if (errPlus != null) {
                              rowEvent.baseErrPlus = errPlus;
                         }
                    }
                    // Single ages go to their own slot, but their errors are written into both the
                    // top and base error fields; getCompositeStandard reads a single event's
                    // errors from the top fields.
                    for (Event rowEvent : toAddSingle) {
                         if (age != null) {
                              rowEvent.single = age;
                         }
                         if (errMinus != null) {
                              rowEvent.baseErrMinus = errMinus;
                              rowEvent.topErrMinus = errMinus;
                         }
                         if (errPlus != null) {
                              rowEvent.baseErrPlus = errPlus;
                              rowEvent.topErrPlus = errPlus;
                         }
                    }

                    // The description is shared by the event across types, the comment goes into
                    // the slot of this row's type, and confidence is whatever the last row naming
                    // the event gave, whatever its type.
                    for (Event rowEvent : toAddTop) {
                         if (desc != null && !desc.isEmpty()) {
                              rowEvent.eventBuilder.desc(desc);
                         }
                         if (comment != null && !comment.isEmpty()) {
                              rowEvent.topComment = comment;
                         }
                         rowEvent.conf = conf;
                    }
                    for (Event rowEvent : toAddBase) {
                         if (desc != null && !desc.isEmpty()) {
                              rowEvent.eventBuilder.desc(desc);
                         }
                         if (comment != null && !comment.isEmpty()) {
                              rowEvent.baseComment = comment;
                         }
                         rowEvent.conf = conf;
                    }
                    for (Event rowEvent : toAddSingle) {
                         if (desc != null && !desc.isEmpty()) {
                              rowEvent.eventBuilder.desc(desc);
                         }
                         if (comment != null && !comment.isEmpty()) {
                              rowEvent.singleComment = comment;
                         }
                         rowEvent.conf = conf;
                    }
               }
          }

          // Persisting happens only after all rows are read, so a row that fails to parse leaves
          // every event in this call unstored.
          try {
               // persist all events
               for (Event event : events) {
                    event.wsEvent = ws.addSBEvent(event.eventBuilder);
               }
          } catch (SBPermissionException pe) {
               LOGGER.log(Level.WARNING, "Permission error adding events to cmpstd", pe);
          }
     }

     /**
      * Returns the event value as a Double if possible
      *
      * @param cell cell containing value, could be number or String
      * @return value or null if value can't be converted to a Double
      */
     private Double readCellValueAsNumeric(Cell cell) {
          // Numeric cells and formulas with a numeric result are read directly. Anything else is
          // parsed from its text, so " 12.5 " gives 12.5 and unparsable text gives null.
          Double value;
          if (cell.getCellType() == CellType.NUMERIC || (cell.getCellType() == CellType.FORMULA && cell.getCachedFormulaResultType() == CellType.NUMERIC)) {
               value = cell.getNumericCellValue();
          } else {
               String stringValue = cell.toString();
               try {
                    value = Double.valueOf(stringValue.trim());
               } catch (NumberFormatException pe) {
                    value = null;
               }
          }
          return value;
     }

     /**
      * Zero-based column positions of the fixed layout read by getBujakEvents; the title row is
      * not consulted.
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

     /**
      * Reads a fixed-column layout with one taxon per row, marked as top or base with an age and
      * an abundance mark, and turns each taxon-and-abundance pair into an event; it then persists
      * every event in the list to ws, as getEvents does.
      */
     public void getBujakEvents(SBdb ws) throws SQLException, SBException {

          Sheet sheet = wb.getSheetAt(0);

          for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
               Row row = sheet.getRow(nRow);
               if (row == null) {
                    continue;
               }

               Cell cell = row.getCell(COL_AGE);
               if (cell != null) {
                    Double age; // used as either the top or the base age
                    // Numeric ages are read directly; any other cell is parsed from its text, and
                    // rows whose age cannot be read are skipped.
                    if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                         age = cell.getNumericCellValue();
                    } else {
                         // A text age is parsed, and rows whose age cannot be read are skipped.
                         age = readCellValueAsNumeric(cell);
                         if (age == null) {
                              continue;
                         }
                    }
                    age = SB.round(age, 6);

                    // taxon
                    cell = row.getCell(COL_TAXON);
                    if (cell == null) {
                         continue;
                    }
                    String cellString = cell.getStringCellValue().trim();
                    if (cellString == null) {
                         continue;
                    }
                    // top/base
                    String[] eventType = new String[2];
                    // Top marks in column 2 go to eventType[0] and base marks in column 3 go to
                    // eventType[1].
                    for (int col = COL_TOP; col <= COL_BASE; col++) {
                         cell = row.getCell(col);
                         if (cell != null && cell.getStringCellValue() != null && !cell.getStringCellValue().trim().isEmpty()) {
                              eventType[col - COL_TOP] = cell.getStringCellValue();
                         }
                    }
                    // abundance
                    String abundSuffix = "";
                    Confidence conf = Confidence.CONFIDENT;
                    // Abundance columns are scanned left to right, so the last marked column sets
                    // the suffix. Confidence is never reset, so X marks under both sporadic and
                    // common give "[C]" with POSSIBLE confidence. A mark under the present column
                    // leaves the name without a suffix.
                    for (int col = COL_SPORADIC; col <= COL_ABUNDANT; col++) {
                         cell = row.getCell(col);
                         if (cell != null && cell.getStringCellValue() != null && cell.getStringCellValue().toLowerCase().equals("x")) {
                              switch (col) {
                                   case COL_SPORADIC:
                                        abundSuffix = "[S]";
                                        conf = Confidence.POSSIBLE;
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
                              }
                         }
                    }
                    boolean isTop;
                    // A top mark wins when both columns are marked; a row with neither is skipped
                    // with a message.
                    if (eventType[0] != null && eventType[0].toLowerCase().startsWith("x")) {
                         isTop = true;
                    } else if (eventType[1] != null && eventType[1].toLowerCase().startsWith("x")) {
                         isTop = false;
                    } else {
                         System.out.println("Ambiguous event type for taxon: " + cellString);
                         continue;
                    }

                    // Example: taxon "Foo" marked common becomes "Foo [C]", so the same taxon at
                    // two abundances becomes two separate events.
                    String eventName = cellString + (abundSuffix.length() > 0 ? " " : "") + abundSuffix;
                    String eventDesc = "";
                    cell = row.getCell(COL_AUTHOR);
                    if (cell != null && cell.getCellType() == CellType.STRING) {
                         eventDesc = cell.getStringCellValue();
                    }

                    // check event in our collection
                    Event rowEvent = null;
                    // Here events are matched by Event.name, not by the builder's name.
                    for (Event event : events) {
                         if (event.name.equals(eventName)) {
                              rowEvent = event;
                              break;
                         }
                    }
                    // Description and confidence come only from the first row that creates the
                    // event.
                    if (rowEvent == null) {
                         // only create event once
                         rowEvent = new Event();
                         rowEvent.name = eventName;
                         rowEvent.eventBuilder = new SBEvent.Builder().name(eventName).isGenerate(true).desc(eventDesc);
                         rowEvent.conf = conf;
                         events.add(rowEvent);
                    }
                    // A later row with the same name and side overwrites that age, and one event
                    // can collect both a top and a base age.
                    if (isTop) {
                         rowEvent.top = age;
                         rowEvent.eventBuilder.setUpType(EventType.TOP, true, null, null);
                    } else {
                         rowEvent.base = age;
                         rowEvent.eventBuilder.setUpType(EventType.BASE, true, null, null);
                    }
               }
          }

          try {
               // persist all events
               for (Event event : events) {
                    event.wsEvent = ws.addSBEvent(event.eventBuilder);
               }
          } catch (SBPermissionException pe) {
               LOGGER.log(Level.WARNING, "Permission error adding events to workspace", pe);
          }

     }

     /**
      * Create composite standard for events retrieved from this spreadsheet
      *
      * @param exceptions receives any error raised while adding the standard
      * @return the new composite standard, or null if it could not be added
      * @throws SBException
      * @throws SQLException
      */
     public CompositeStandard getCompositeStandard(List<SBException> exceptions) throws SBException, SQLException {

          LinkedList<CompositeStandardEvent.Builder> builders = new LinkedList<>();
          Double minAge = null, maxAge = null;
          for (Event event : events) {
               // Events not yet persisted, or whose stored event has no link, add nothing.
               if (event.wsEvent == null) {
                    continue;
               }
               if (event.wsEvent.getLink() != null) {
                    if (event.top != null) {
                         CompositeStandardEvent.Builder builder = new CompositeStandardEvent.Builder().event(event.wsEvent);
                         builder.type(EventType.TOP);
                         builder.csu(event.top);
                         builder.confidence(event.conf);
                         builder.errMinus(event.topErrMinus);
                         builder.errPlus(event.topErrPlus);
                         builder.comment(event.topComment);
                         builders.add(builder);
                    }
                    if (event.base != null) {
                         CompositeStandardEvent.Builder builder = new CompositeStandardEvent.Builder().event(event.wsEvent);
                         builder.type(EventType.BASE);
                         builder.csu(event.base);
                         builder.errPlus(event.baseErrPlus);
                         builder.errMinus(event.baseErrMinus);
                         builder.comment(event.baseComment);
                         builder.confidence(event.conf);
                         builders.add(builder);
                    }
                    if (event.single != null) {
                         CompositeStandardEvent.Builder builder = new CompositeStandardEvent.Builder().event(event.wsEvent);
                         builder.type(EventType.SINGLE);
                         builder.csu(event.single);
                         // Single entries use the top error fields, which getEvents fills from
                         // single rows.
                         builder.errMinus(event.topErrMinus);
                         builder.errPlus(event.topErrPlus);
                         builder.confidence(event.conf);
                         builder.comment(event.singleComment);
                         builders.add(builder);
                    }
                    // The range uses each top age less its minus error and each base age plus its
                    // plus error, and single ages are left out. Example: top 10.0 with minus 0.5
                    // gives 9.5, and base 20.0 with plus 1.0 gives 21.0, so minAge is 9.5 and
                    // maxAge is 21.0.
                    Double[] eventAges = {event.top != null ? event.top - (event.topErrMinus != null ? event.topErrMinus : 0) : null,
                         event.base != null ? event.base + (event.baseErrPlus != null ? event.baseErrPlus : 0) : null};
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
          }
          // With no top or base ages at all, both ends of the range become 0.0.
          if (minAge == null) {
               minAge = 0.0;
          }
          if (maxAge == null) {
               maxAge = 0.0;
          }

          try {
               // Field and permission errors are wrapped as SBException in the caller's list, and
               // the method returns null.
               return ws.addCompositeStandard(name, minAge, maxAge, maxAge,
                       maxAge, true, builders, null, 0, null);
          } catch (InvalidFieldException | SBPermissionException e) {
               exceptions.add(new SBException(e.getMessage()));
          }
          return null;
     }

     /**
      * Must be called before getEvents for any top or base type to be recognised; in prefix mode
      * the values are compared with upper-cased names, so they should be upper case.
      */
     public void setPrefixes(String top, String base) {
          this.top = top;
          this.base = base;
     }

     /**
      * Maps a title in the header row to the role of its column. Titles are upper-cased and
      * trimmed before matching, so " csu " maps to AGE.
      */
     private enum EvXLSColumn {

          EVENT(new String[]{"EVENT", "NAME"}), // event name
          TYPE(new String[]{"TYPE", "EVENTTYPE"}),
          GENERATE(new String[]{"GENERATE"}),
          DESC(new String[]{"DESC"}), // description
          AGE(new String[]{"AGE", "CSU"}),
          AGEERRMINUS(new String[]{"MINUS", "CSUMINUS", "AGEMINUS"}),
          AGEERRPLUS(new String[]{"PLUS","CSUPLUS","AGEPLUS"}),
          NULLCOLUMN(new String[]{"XXXXXXXXXXXXXXXXXXX"}),
          CONFIDENCE(new String[]{"CONFIDENCE",}),
          COMMENT(new String[]{"COMMENTS","COMMENT"});

          private final String[] titles;

          EvXLSColumn(String[] titles) {
               this.titles = titles;
          }

          /**
           * Blank or null titles map to NULLCOLUMN, and unmatched titles throw
           * IllegalStateException, which both callers catch. GENERATE and NULLCOLUMN have no case
           * in getEvents, so cells under them are read past.
           */
          static EvXLSColumn getColumnType(String title) {
               if (title == null || title.trim().isEmpty()) {
                    return NULLCOLUMN;
               }
               title = title.toUpperCase().trim();
               for (EvXLSColumn col : values()) {
                    for (String title1 : col.titles) {
                         if (title.equals(title1)) {
                              return col;
                         }
                    }
               }
               throw new IllegalStateException("Unrecognised column title: "
                       + title);
          }
     }
}
