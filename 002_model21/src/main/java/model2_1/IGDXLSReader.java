/*
 * Loads an Excel workbook with Apache POI and stores its rows in the workspace `ws` as zones,
 * sequence picks, sample comments, interval comments or well events, all under interpretation 0 of
 * a well. The constructor reads every sheet, and `parseSheet` sends each data row, by sheet name,
 * to one row parser. Each row parser matches cells to roles through the title row, finds or
 * creates the well with `getWell`, and turns depth cells into samples (`parseSample`) or plain
 * depths (`parseDepth`). Stored items add their data type to the caller's `dataTypes`, and text
 * from rows that could not be stored is appended to `nonInserts`.
 */
package model2_1;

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

import model2_1.api.Discipline;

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

public class IGDXLSReader {
	
	/**
	 * Names or texts of rows that were not stored, plus the shortened form of any comment cut to
	 * 255 characters.
	 */
	List nonInserts = new LinkedList();
	/**
	 * Set supplied by the caller; `addDataType` adds to this same set object, so the caller sees
	 * the codes of everything loaded.
	 */
	Set dataTypes;
	
	SBdb ws;
	/**
	 * Units used when a depth column title does not contain "ft"; 'F' means feet throughout this
	 * class.
	 */
	char defaultUnits;
	/**
	 * Its path is passed to `addWellToWorkspace` whenever a row names a well not yet in the
	 * workspace.
	 */
	File file;
	
	/**
	 * Sheet names are compared case-insensitively in `parseSheet`; the Events name is matched as a
	 * substring of the sheet name.
	 */
	public static final String MICRO_COMMENTS_SHEET = "Micro Comments";
	public static final String PALY_COMMENTS_SHEET = "Paly Comments";
	public static final String NANO_COMMENTS_SHEET = "Nanno Comments";
	public static final String INTERVAL_COMMENTS_SHEET = "Interval Comments";
	public static final String EVENTS_SHEET = "Events";
	public static final String SEQUENCE_SHEET = "Sequence";
	public static final String AGE_SHEET = "Age";
	public static final String BIOZONE_SHEET = "Biozone";
	public static final String GROUP_SHEET = "Group";
	public static final String FORMATION_SHEET = "Formation";
	public static final String MEMBER_SHEET = "Member";
	public static final String BED_SHEET = "Bed";
	
	/**
	 * All parsing happens here. An error in one sheet does not stop the others, and the
	 * constructor throws once at the end if any sheet failed.
	 */
	public IGDXLSReader(SBdb ws, File file, Set dataTypes, char units) throws SBException, SQLException, IOException, InvalidFormatException {
		this.dataTypes = dataTypes;
		this.ws = ws;
		this.defaultUnits = units;
		this.file = file;
		
		Workbook wb;
		// The stream is closed as soon as the workbook is built, since POI then holds the data in
		// memory.
		try (InputStream is = new FileInputStream(file)) {
            wb = WorkbookFactory.create(is);
        }
		
		String exceptionMessage = "";
		
		for (int j = 0; j < wb.getNumberOfSheets(); j++) {
			Sheet sheet = wb.getSheetAt(j);
			// For each sheet in the workbook
			System.out.println("processing sheet: " + wb.getSheetName(j) + "\n");
			// Only RuntimeException and SBException are caught per sheet, so the remaining sheets
			// still load; SQLException and IOException leave the constructor at once.
			try {
				parseSheet(wb.getSheetName(j), sheet);
			} catch (RuntimeException | SBException ex) {
				if (!exceptionMessage.isEmpty()) exceptionMessage += "\n";
				exceptionMessage += "Error reading sheet '" + wb.getSheetName(j) + "': " + ex.getMessage();
				ex.printStackTrace();
				System.out.println("Continuing after sheet error.\n\n");
			}
		}
		
		// Runs after all sheets, so wells created during parsing are included, and before the
		// summary exception, so statuses are refreshed even when some sheets failed.
		for (Iterator<Well> it = ws.getWellIterator(); it.hasNext();) {
			WsWell well = (WsWell)it.next();
			well.updateStatus();
		}
		
		// The message has one line per failed sheet, in sheet order.
		if (!exceptionMessage.isEmpty()) throw new SBException(exceptionMessage);
	}
	
	private void parseSheet(String sheetName, Sheet sheet) throws SBException, FileNotFoundException, IOException, SQLException {
		// Titles are stored by cell index, and the row parsers read only indexes below this
		// length, so at most 20 columns per sheet are used.
		String[] columns = new String[20];
		
		// Read column titles from the first row
		org.apache.poi.ss.usermodel.Row titleRow = sheet.getRow(0);
		if (titleRow == null) {
			System.out.println("column titles null for sheet: " + sheetName);
			return;
		}
		for(short cellNum=titleRow.getFirstCellNum(); cellNum<=titleRow.getLastCellNum(); cellNum++) {
			org.apache.poi.ss.usermodel.Cell cell = titleRow.getCell(cellNum);
			if(cellNum >= columns.length) System.out.println("CellNumber: " + cellNum + " exceeds column title length!");
			if(cell == null) System.out.println("Can't get cell for cellNum: " + cellNum);
			else columns[cellNum] = cell.getStringCellValue();
		}
		
		// Row 0 holds titles, so data starts at index 1; getLastRowNum is inclusive, and rows
		// never created in the file come back null and are skipped.
		for (int nRow=1; nRow<=sheet.getLastRowNum(); nRow++) {
			Row row = sheet.getRow(nRow);
			if (row == null) continue;
			System.out.println("Parsing row number: " + (nRow+1));
			// For parseZone the first number is the IGD type and the second is the default
			// hierarchy level, which a HIER column can replace. For example, a Biozone row gives
			// type 4 with level 2 unless the row has a positive hierarchy.
			if (sheetName.equalsIgnoreCase(AGE_SHEET) || sheetName.equalsIgnoreCase("Chronostratigraphy"))
				parseZone(3, 7, row, columns);
			else if (sheetName.equalsIgnoreCase(BIOZONE_SHEET))
				parseZone(4, 2, row, columns);
			else if (sheetName.equalsIgnoreCase(GROUP_SHEET))
				parseZone(2, 1, row, columns);
			else if (sheetName.equalsIgnoreCase(FORMATION_SHEET) || sheetName.equalsIgnoreCase("Lithostratigraphy"))
				parseZone(2, 2, row, columns);
			else if (sheetName.equalsIgnoreCase(MEMBER_SHEET))
				parseZone(2, 3, row, columns);
			else if (sheetName.equalsIgnoreCase(BED_SHEET))
				parseZone(2, 4, row, columns);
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
			else if (sheetName.toUpperCase().contains(EVENTS_SHEET.toUpperCase()))
				parseWellEvents(sheetName, row, columns);
			else
				System.out.println("Cannot parse row in sheet called: " + sheetName);
		}
	}
	
	/**
	 * The lookup uses the well code when one is given, otherwise the name; with neither, it takes
	 * the first well in the workspace. If nothing matches, a new well is created: a name-only row
	 * gets a code from Well.makeCode, and a code-only row gets the code as its name. If creation
	 * or loadInterps fails, the trace is printed and the variable's current value is returned,
	 * which may be null.
	 */
	WsWell getWell(String wellName, String wellCode) {
		WsWell well = null;
		for(Iterator<Well> it = ws.getWellIterator(); it.hasNext(); ) {
			Well w = it.next();
			// With no name and no code, the first well is taken. An empty workspace falls through
			// to creating a well with neither field set.
			if(wellName == null && wellCode == null) {
				well = (WsWell)w;
				break;
			}
			if(wellCode != null) {
				if(w.getWellCode().equals(wellCode)) well = (WsWell)w;
				else continue;
			} else {
				if(w.getWellName().equals(wellName)) well = (WsWell)w;
				else continue;
			}
			// Reached only after a match, because every mismatch continues the loop.
			break;
		}
		if(well == null) {
			// Add a new well
			try {
				well = ws.addWellToWorkspace(0, file.getPath());
				if (wellCode != null) well.getHeader().setWellCode(wellCode);
				else if (wellName != null) well.getHeader().setWellCode(Well.makeCode(wellName));
				if (wellName != null) well.getHeader().setWellName(wellName);
				else if (wellCode != null) well.getHeader().setWellName(wellCode);
				well.loadInterps();
			}
			catch(SBException | SQLException sqle) {
				sqle.printStackTrace();
			}
		}
		return well;
	}
	
	// Insert Zones
	void parseZone(int igdType, int hier, Row row, String[] columns) throws SBException, SQLException {
		Sample topSample = null;
		Sample baseSample = null;
		Cell topSampleCell = null;
		Cell baseSampleCell = null;
		char units = defaultUnits;
		int topBnd = -1;
		int baseBnd = -1;
		String uppInf = "";
		String lowInf = "";
		boolean qUzone = false;
		boolean qLzone = false;
		Discipline disc = null;
		String wellName = null;
		String wellCode = null;
		// `cellNum >= 0` stops at once for an empty row, where POI reports -1 as the first cell.
		// The upper bound keeps indexes inside the title array.
		for (short cellNum = row.getFirstCellNum(); cellNum >= 0 && cellNum < columns.length; cellNum++) {
			Cell cell = row.getCell(cellNum);
			// Cells under a blank title are ignored here; the other parsers get the same effect
			// through NULLCOLUMN.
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
					// When both depth columns are present, the later one decides the units, so a
					// feet top with a metric base gives default units for both samples.
					units = (columns[cellNum].contains("ft") ? 'F' : defaultUnits );
					break;
				case BASEDEPTH:
					baseSampleCell = cell;
					units = (columns[cellNum].contains("ft") ? 'F' : defaultUnits );
					break;
				case TOPBND:
					// An unknown boundary word throws SBException, which ends processing of the
					// whole current sheet.
					topBnd = parseBnd(cell.getStringCellValue());
					break;
				case BASEBND:
					baseBnd = parseBnd(cell.getStringCellValue());
					break;
				case LEGEND:
					String text = cell.getStringCellValue();
					// Example: "?Albian - Aptian" gives uppInf "Albian" with qUzone true, and
					// lowInf "Aptian". Text that starts with " - " gives index 0 and is not split.
					if (text.indexOf(" - ") > 0) {
						uppInf = text.substring(0, text.indexOf(" - ")).trim();
						lowInf = text.substring(text.indexOf(" - ") + 3).trim();
					} else {
						uppInf = text;
					}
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
					// Only a positive result replaces the default level passed in by parseSheet.
					int h = IGDIntervalZone.getHierNumber(igdType, htext, true);
					if (h > 0) hier = h;
					break;
				case DISCIPLINE:
					disc = Discipline.parseDisc(cell.getStringCellValue());
					break;
			}
		}
		// Example: with a discipline, the name is "Unassigned " plus the discipline adjective, a
		// space and the IGD type name. A missing scheme is created so the zone always has a scheme
		// id.
		String schemeName = "Unassigned ";
		if (disc != null) schemeName += disc.getAdj() + " ";
		schemeName += IGDInterval.getIGDName(igdType);
		IGDScheme scheme = ws.getIGDScheme(schemeName, igdType);
		if (scheme == null) scheme = ws.addIGDScheme(igdType, schemeName);
		WsWell well = getWell(wellName, wellCode);
		if (topSampleCell != null) topSample = parseSample(well, topSampleCell, "LOG", true, units);
		if (baseSampleCell != null) baseSample = parseSample(well, baseSampleCell, "LOG", true, units);
		// A zone is built only when both depths and both boundaries are present; a blank or
		// "absent" boundary leaves -1, so the row goes to nonInserts.
		if (topSample != null && baseSample != null && topBnd != -1 && baseBnd != -1) {
			System.out.println("Adding well: " + well + " topSample: " + topSample + ", baseSample: " + baseSample + " Inf: " + uppInf + " TopBnd: " + topBnd + " BaseBnd: " + baseBnd);
			IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, igdType, topSample, baseSample, hier, scheme.getSchID()).topBnd(topBnd).baseBnd(baseBnd);
			builder.uppInf(uppInf).lowInf(lowInf).qUzone(qUzone).qLzone(qLzone);
			// The zone goes into interpretation 0's list for this IGD type, and the matching data
			// type is recorded.
			well.getAddInterp(ws.getInterp(0)).getIGDList(igdType).add(builder.build());
			addDataType(IGDInterval.igdType2dType(igdType));
		} else {
			nonInserts.add(uppInf);
			System.out.println("Cannot insert zone: " + uppInf);
		}
	}
	
	// Insert Sequence Picks
	void parseSQPick(Row row, String[] columns) throws SBException, SQLException {
		Sample sample = null;
		Cell sampleCell = null;
		String wellName = null;
		String wellCode = null;
		int bnd = -1;
		String name = "";
		boolean qUzone = false;
		char units = defaultUnits;
		for (short cellNum = row.getFirstCellNum(); cellNum >= 0 && cellNum < columns.length; cellNum++) {
			Cell cell = row.getCell(cellNum);
			if (cell == null) continue;
			// Unlike parseZone, a null title reaches getColumnType, which returns NULLCOLUMN, and
			// the switch ignores it.
			XLSColumn type = XLSColumn.getColumnType(columns[cellNum]);
			switch (type) {
				case WELLNAME:
					wellName = cell.getStringCellValue();
					break;
				case WELLCODE:
					wellCode = cell.getStringCellValue();
					break;
				case TOPDEPTH:
					sampleCell = cell;
					units = (columns[cellNum].contains("ft") ? 'F' : defaultUnits );
					break;
				case TOPBND:
					bnd = parseBnd(cell.getStringCellValue());
					break;
				case LEGEND:
					String text = cell.getStringCellValue();
					// Only the part before " - " is kept as the pick name; a leading "?" then sets
					// qUzone.
					if (text.indexOf(" - ") > 0) name = text.substring(0, text.indexOf(" - ")).trim();
					else name = text;
					if (name.startsWith("?")) {
						qUzone = true;
						name = name.substring(1).trim();
					}
					break;
			}
		}
		WsWell well = getWell(wellName, wellCode);
		// As in parseZone, a row without a depth cell leaves the sample null.
		if (sampleCell != null) sample = parseSample(well, sampleCell, "LOG", true, units);
		// Sequence picks always use IGD type 10 and one shared unassigned scheme. A surface is
		// looked up by pick name and created when absent, with its type parsed from the name and
		// SB as the fallback.
		IGDScheme scheme = ws.getIGDScheme("Unassigned " + IGDInterval.getIGDName(10), 10);
		if (scheme == null) scheme = ws.addIGDScheme(10, "Unassigned " + IGDInterval.getIGDName(10));
		Surface surface = scheme.getSurface(name, null);
		if (surface == null) {
			try {
				// If the builder rejects a field, the trace is printed and surface stays null for
				// the insert below.
				surface = scheme.addSurface(new Surface.Builder(scheme.getDatabase()).name(name).type(Surface.SurfaceType.parseType(name, Surface.SurfaceType.SB)));
			} catch (InvalidFieldException e) {
				e.printStackTrace();
			}
		}
		// The sample is null only when the row had no TOP DEPTH cell, because parseSample
		// otherwise returns a sample or throws.
		if (sample == null) {
			nonInserts.add(name);
			System.out.println("Cannot insert sequence pick: " + name);
		} else {
			try {
				well.getAddInterp(ws.getInterp(0)).addSQPick(well, sample, surface, name, qUzone, bnd);
				addDataType(14);
			} catch( InvalidFieldException | SBPermissionException ex) {
				System.out.println("Exception inserting sequence pick: " + ex.toString());
				nonInserts.add(name);
			}
		}
	}
	
	// Add biostratigraphic comments for the given discipline
	private void parseBiocom(Discipline discID, Row row, String[] columns) throws SQLException, SBException, FileNotFoundException, IOException {
		Sample topSample = null;
		Cell sampleCell = null;
		// Sample type used unless a TYPE column gives one. Comments pass false for useAnyType to
		// parseSample, while the other parsers pass true.
		String sampleType = "CU";
		String text = null;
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
				case TYPE:
					sampleType = cell.getStringCellValue();
					break;
				case DEPTH:
					sampleCell = cell;
					isFeetColumn = columns[cellNum].contains("ft");
					break;
			}
		}
		
		WsWell well = getWell(wellName, wellCode);
		if (sampleCell != null) {
			topSample = parseSample(well, sampleCell, sampleType, false, (isFeetColumn ? 'F' : defaultUnits) );
		}
		// A row with no depth cell is recorded by its text, which is null if the row also had no
		// text cell.
		if (topSample == null) {
			nonInserts.add(text);
		} else {
			// A user id of 0 is replaced by the id of the "ANON" user, which is added if needed.
			int userID = ws.getUserID();
			if (userID == 0) userID = ws.getAddUserID("ANON");
			// Text is cut to 255 characters before storage. The truncated text is also recorded in
			// nonInserts. A row with a sample but no text column skips the length check.
			if (text != null && text.length() > 255) {
				System.out.println("Truncating string: " + text + "\nRemoving: " + text.substring(255));
				text = text.substring(0, 255);
				nonInserts.add(text);
			}
			Biocom biocom = new Biocom.Builder(ws, discID, userID, topSample, text).build();
			well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
			// The data type comes from the discipline's character code through SBdb.did2comType.
			addDataType(SBdb.did2comType(discID.getChar()));
		}
	}
	
	private void parseIntcom(Row row, String[] columns) throws SQLException, SBException, FileNotFoundException, IOException {
		Cell topDepthCell = null;
		Cell baseDepthCell = null;
		String text = null;
		boolean isFeetColumn = false;
		// Interval comments are stored by raw depth values, not by samples.
		Double topDepth = null;  Double baseDepth = null;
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
				case TOPDEPTH:
					topDepthCell = cell;
					// One flag serves both depth cells, so the later column's title decides the
					// units for both.
					isFeetColumn = columns[cellNum].contains("ft");
					break;
				case BASEDEPTH:
					baseDepthCell = cell;
					isFeetColumn = columns[cellNum].contains("ft");
					break;
				case LEGEND:
					text = cell.getStringCellValue();
					break;
			}
		}
		WsWell well = getWell(wellName, wellCode);
		// parseDepth gives null for a zero or negative number, so such a row is recorded in
		// nonInserts instead of stored.
		if (topDepthCell != null) topDepth = parseDepth(topDepthCell, (isFeetColumn ? 'F' : defaultUnits) );
		if (baseDepthCell != null) baseDepth = parseDepth(baseDepthCell, (isFeetColumn ? 'F' : defaultUnits) );
		if (topDepth == null || baseDepth == null) {
			nonInserts.add(text);
		} else {
			int userID = ws.getUserID();
			if (userID == 0) userID = ws.getAddUserID("ANON");
			if (text != null && text.length() > 255) {
				System.out.println("Truncating string: " + text + "\nRemoving: " + text.substring(255));
				text = text.substring(0, 255);
				nonInserts.add(text);
			}
			Intcom intcom = new Intcom.Builder(ws, 0, topDepth).comments(text).baseDepth(baseDepth).build();
			well.getAddInterp(ws.getInterp(0)).getIntcoms(0);
			well.getAddInterp(ws.getInterp(0)).insert(intcom);
			addDataType(18);
		}
	}
	
	void parseWellEvents(String sheetName, Row row, String[] columns) throws SBException, SQLException {
		Sample sample = null;
		Cell sampleCell = null;
		String name = "";
		String eventType = "";
		char units = defaultUnits;
		String wellName = null;
		String wellCode = null;
		
		// Discipline is taken from the sheet name prefix before "Events"
		String disc = sheetName.substring(0, sheetName.toUpperCase().indexOf(EVENTS_SHEET.toUpperCase())).trim();
		Discipline discipline = Discipline.getDisc(disc) ;
		for (short cellNum = row.getFirstCellNum(); cellNum >= 0 && cellNum < columns.length; cellNum++) {
			Cell cell = row.getCell(cellNum);
			if (cell == null) continue;
			XLSColumn type = XLSColumn.getColumnType(columns[cellNum]);
			switch (type) {
				case WELLNAME:
					wellName = cell.getStringCellValue();
					break;
				case WELLCODE:
					// A numeric code is cut to a whole number, so 4200000000.0 becomes
					// "4200000000" and not the decimal string. Any other cell type throws and ends
					// the sheet.
					switch (cell.getCellType()) {
						case NUMERIC:
							wellCode = Long.toString((long)(cell.getNumericCellValue()));
							break;
						case STRING:
							wellCode = cell.getStringCellValue();
							break;
						default:
							throw new SBException("Unrecognised cell format for well code in row: " + row.toString());
					}
					break;
				// All three depth roles feed a single sample; when more than one is present, the
				// last column read wins.
				case TOPDEPTH:
				case BASEDEPTH:
				case DEPTH:
					sampleCell= cell;
					units = (columns[cellNum].contains("ft") ? 'F' : defaultUnits);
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
			}
		}
		
		WsWell well = getWell(wellName, wellCode);
		if (sampleCell != null) sample = parseSample(well, sampleCell, "CU", true, units);
		if (sample == null) {
			nonInserts.add(name);
			System.out.println("Cannot insert sequence wellEvent: " + name);
		} else {
			System.out.println("Parsing event at sample: " + sample.toString() + ", Name: " + name);
			SBEvent.EventType evType = SBEvent.EventType.getType(eventType);
			// Events are shared across the workspace by name. A new one is marked as generated,
			// and as single when the row's type parses to SINGLE.
			SBEvent sbEvent  = ws.getSBEvent(name);
			if(sbEvent == null)
				try {
					sbEvent = ws.addSBEvent(new SBEvent.Builder().name(name).isGenerate(true).isSingle(evType == SBEvent.EventType.SINGLE));
				} catch (SBPermissionException e) {
					// Permission failures are rethrown as SBException, so they are collected as a
					// sheet error in the constructor.
					throw new SBException(e.getMessage());
				}
			
			WellEvent.Builder eventBuilder = new WellEvent.Builder().sample(sample).event(sbEvent).type(evType).discID(discipline);
			
			well.getAddInterp(ws.getInterp(0)).insertEvent(eventBuilder.build(ws));
			addDataType(16);
		}
	}
	
	/**
	 * A string cell is trimmed and parsed; a numeric cell counts only when above zero, otherwise
	 * null. Example: the text "1234.5" is parsed by DepthUtils in the given units.
	 */
	private Double parseDepth(Cell cell, char units) throws SBException, SQLException {
		String text;
		if (cell.getCellType() == CellType.STRING) {
			text = cell.getStringCellValue();
			if (text == null) return null;
			text = text.trim();
		} else if (cell.getNumericCellValue() > 0) {
			text = "" + cell.getNumericCellValue();
		} else {
			return null;
		}
		double depth = DepthUtils.parseDepthString(text, units);
		return new Double(depth);
	}
	
	/**
	 * For text cells, the first alphabetic word that SampleType recognises replaces the requested
	 * type. If the text has a space after its first character, feet found in the text switch units
	 * to 'F', and only the part before the first space is parsed as depth. An existing sample at
	 * that depth is reused; otherwise one is added.
	 */
	private Sample parseSample(WsWell well, Cell cell, String type, boolean useAnyType, char units) throws SBException, SQLException {
		String text;
		if (cell.getCellType() == CellType.STRING) {
			text = cell.getStringCellValue();
			if (text == null) return null;
			text = text.trim();
			if(!text.matches("[0-9.]")) {  // take the sample type from words in the text
				Pattern p = Pattern.compile("[a-zA-Z]+");
				Matcher m = p.matcher(text);
				while(m.find()) {
					String sType = m.group();
					SampleType sampleType = SampleType.parseType(sType);
					if(sampleType != null) {
						type = sampleType.toString();
						break;
					}
				}
				if(text.indexOf(' ') > 0) {
					if(DepthUnits.parseDepthUnitsFromString(text).getChar() == 'F') units = 'F';
					text = text.substring(0, text.indexOf(' '));
				}
			}
		} else {
			text = "" + cell.getNumericCellValue();
		}
		well.getSamples();
		// The type is normalised through SampleType. An unknown type becomes null, which still
		// allows reuse of an existing sample but throws when a new sample would be needed.
		SampleType sampleType = SampleType.parseType(type);
		if(sampleType != null)
			type = sampleType.toString();
		else type = null;
		double depth = DepthUtils.parseDepthString(text, units);
		Sample sample = well.getSample(depth, type, useAnyType);
		if (sample == null) {
			if (type == null) throw new SBException("Unrecognised sample type at depth: " + text);
			try {
				sample = well.addSample(depth, SampleType.parseType(type), "");
			} catch (SBPermissionException pe) {
				throw new IllegalStateException("Unexpected permission exception in workspace");
			}
			// A new sample shows feet when the column or text gave feet, and otherwise shows the
			// units parsed from its text. The well's units then follow the most recently created
			// sample.
			if(units == 'F') sample.displayUnits = units;
			else sample.displayUnits = DepthUnits.parseDepthUnitsFromString(text).getChar();
			well.getHeader().setWellUnits(sample.displayUnits);
		}
		return sample;
	}
	
	// Returns the 1-based index of the matching boundary type, or -1 if blank or absent
	private int parseBnd(String bnd) throws SBException {
		// A name longer than the input is cut to the input's length, so a shortened word matches
		// the first entry it prefixes, case-insensitively. A trailing dot is dropped first, so
		// "ab." is compared as "ab".
		bnd = bnd.trim();
		if (bnd == null || bnd.isEmpty()) return -1;
		if (bnd.endsWith(".")) bnd = bnd.substring(0, bnd.length()-1);
		for (int i=0; i<IGDIntervalZone.bnds.length; i++) {
			String compare = IGDIntervalZone.bnds[i];
			if (bnd.length() < compare.length()) compare = compare.substring(0, bnd.length());
			if (compare.equalsIgnoreCase(bnd)) return (i+1);
		}
		// "absent" gives -1 only when no entry in bnds has matched first.
		if (bnd.equalsIgnoreCase("absent")) return -1;
		throw new SBException("Unrecognised boundary type: " + bnd);
	}
	
	private void addDataType(int dType) {
		// Type 1 is added along with every specific type, so any stored item also records it.
		dataTypes.add(new Integer(dType));
		dataTypes.add(new Integer(1));
	}
	
	/**
	 * Maps a title to a column role. Exact matches across all roles are tried before prefix
	 * matches, and the enum order decides prefix ties. Thus "TOP DEPTH (ft)" is TOPDEPTH, but
	 * "WELL CODE (X)" prefix-matches "WELL" and is read as WELLNAME.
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
		/**
		 * Returned for blank titles. No parser has a case for it, so its cells are skipped.
		 */
		NULLCOLUMN(new String[] {"XXXXXXXXXXXXXXXXXXX"});
		
		private final String[] titles;
		
		XLSColumn(String[] titles) { this.titles = titles; }
		
		/**
		 * An unmatched title throws IllegalArgumentException. Titles are looked up only when a row
		 * has a cell under them, so the sheet fails at that row and earlier rows stay stored.
		 */
		static XLSColumn getColumnType(String title) {
			if (title == null || title.trim().isEmpty()) return NULLCOLUMN;
			title = title.toUpperCase().trim();
			for (XLSColumn col : values()) {
				for (String title1 : col.titles) {
					if (title.equals(title1)) return col;
				}
			}
			for (XLSColumn col : values()) {
				for (String title1 : col.titles) {
					if (title.startsWith(title1)) return col;
				}
			}
			throw new IllegalArgumentException("Unrecognised column title: " + title);
		}
	};
}
