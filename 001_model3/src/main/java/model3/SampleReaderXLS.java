/*
 * Loads samples from the first sheet of a spreadsheet into the workspace. The constructor opens
 * the workbook, clears the caller's data type set and passes the sheet to parseSheet. parseSheet
 * skips rows until parseTitles recognises a heading row and records column indexes and depth units
 * in the fields. Each later row becomes one sample built from those columns. A change of well name
 * closes the current well by updating its status with the collected data types, then opens a new
 * well in the workspace. The caller's set is filled in place through addDataType, so afterwards it
 * holds the data types this file supplied.
 */
package model3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.DepthUtils;
import util.SBException;
import com.valdetix.model3.well.sample.SampleType;

/* loads samples from an excel file */
public class SampleReaderXLS {

	List nonInserts = new LinkedList(); // store any samples that cannot be
										// inserted
	int donorSampleID = 1;
	/**
	 * The caller's set, shared and changed in place; the constructor empties it before parsing.
	 */
	Set<Integer> dataTypes;

	/**
	 * parseTitles never changes this, so well names are always read from the first column.
	 */
	int wellColumn = 0;

	// some potential titles
	int topDepthColumn = -1;
	/**
	 * Each index stays -1 until a matching heading is found, and -1 never equals a cell index, so
	 * the column is then never read.
	 */
	int baseDepthColumn = -1;
	int sampleTypeColumn = -1;
	int sampleLabelColumn = -1;
	int ageColumn = -1;
	int ageErrorPlusColumn = -1;
	int ageErrorMinusColumn = -1;
	int ratioColumn = -1;

	/**
	 * 'M' unless a depth heading contains "(ft)", which switches it to 'F' for the rest of the
	 * file; every depth goes through DepthUtils.convToM with it, and each new well is given these
	 * units.
	 */
	char units = 'M';

	SBdb ws;

	public SampleReaderXLS(SBdb ws, File fileName, Set<Integer> dataTypes) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFormatException
			 {
		this.dataTypes = dataTypes;
		this.ws = ws;

		FileInputStream file = new FileInputStream(fileName);
		Workbook wb = WorkbookFactory.create(file);

		// Clearing here means the set afterwards describes only this file.
		dataTypes.clear();

		Sheet sheet = wb.getSheetAt(0); // first sheet
		System.out.println("processing sheet: " + wb.getSheetName(0) + "\n");

		parseSheet(sheet);

		try {
			file.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* reads sample information from sheet */
	final void parseSheet(Sheet sheet) throws SBException, SQLException {
		boolean parsedTitles = false;
		WsWell well = null;
		// Reset to 1 for every new well, so numbers count rows within each well's run.
		int sampID = 1; // we will number samples on the basis of their order in
						// the file
		for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) { // process
																	// rows.
			Row row = sheet.getRow(nRow);
			if (row == null) {
				continue; // empty row
			}
			// Rows before the heading row are ignored; if no heading row is found, no wells are
			// created.
			if (!parsedTitles) { // keep trying to read titles until a row is
									// recognised as titles
				parsedTitles = parseTitles(row);
			} else {

				/*
				 * we have successfully parsed the titles or last row of data
				 */
				Sample.Builder sampleBuilder = new Sample.Builder();
				// Null means the row supplied no usable value.
				Double age = null;
				Double ratio = null;
				Float ageErrorPlus = null;
				Float ageErrorMinus = null;
				// defaults:
				String type = "CO";
				String wellName = null;
				String label = null;

				// POI's getLastCellNum is one past the last cell index, so the final pass finds a
				// null cell and skips it.
				for (short i = 0; i <= row.getLastCellNum(); i++) { // process
																	// columns.

					Cell cell = row.getCell(i);
					if (cell == null || cell.getCellType() == CellType.BLANK) {
						continue;
					}
					if (i == wellColumn) {
						wellName = cell.getStringCellValue();
					} else if (i == topDepthColumn) {
						switch (cell.getCellType()) {
						case NUMERIC:
						case FORMULA:
							sampleBuilder.topDepth(DepthUtils.convToM(cell
									.getNumericCellValue(), units));
							break;
						case STRING:
							// A string such as "1000-1010" is read as a range; parseDepthString
							// returns a fresh builder that replaces the current one, so any depth
							// set from an earlier column in this row is lost.
							if (cell.getStringCellValue().trim().contains("-")) {
								sampleBuilder = Sample.parseDepthString(cell
										.getStringCellValue(), units, false,
										ws.useSampleTops());
							} else {
								sampleBuilder
										.topDepth(DepthUtils
												.convToM(new Double(cell
														.getStringCellValue())
														.doubleValue(), units));
							}
						}
					} else if (i == baseDepthColumn) {
						switch (cell.getCellType()) {
						case NUMERIC:
						case FORMULA:
							sampleBuilder.baseDepth(DepthUtils.convToM(cell
									.getNumericCellValue(), units));
							break;
						case STRING:
							if (cell.getStringCellValue().trim().contains("-")) {
								sampleBuilder = Sample.parseDepthString(cell
										.getStringCellValue(), units, false,
										ws.useSampleTops());
							} else {
								sampleBuilder
										.baseDepth(DepthUtils
												.convToM(new Double(cell
														.getStringCellValue())
														.doubleValue(), units));
							}
						}
					} else if (i == sampleTypeColumn) {
						type = cell.getStringCellValue();
					} else if (i == sampleLabelColumn) {
						switch (cell.getCellType()) {
						case NUMERIC:
						case FORMULA:
							// A numeric label of 12 arrives as "12.0" and becomes "12"; 12.5 stays
							// "12.5".
							label = "" + cell.getNumericCellValue();
							if (label.endsWith(".0"))
								label = label.substring(0, label.length() - 2);
							break;
						case STRING:
							label = cell.getStringCellValue();
							break;
						}
					} else if (i == ageColumn) {
						// A bad age is only logged; the row still becomes a sample, just without
						// an age.
						try {
							switch (cell.getCellType()) {
							case NUMERIC:
							case FORMULA:
								age = (cell.getNumericCellValue());
								break;
							case STRING:
								age = new Double(cell.getStringCellValue());
								break;
							}
						} catch (NumberFormatException | IllegalStateException ex) {
							System.out.println("Ignoring non-numeric age in row " + nRow);
						}

					} else if (i == ageErrorPlusColumn) {
						try {
							switch (cell.getCellType()) {
							case NUMERIC:
							case FORMULA:
								// Age errors are held as float, so values are narrowed from the
								// cell's double.
								ageErrorPlus = (float) (cell.getNumericCellValue());
								break;
							case STRING:
								ageErrorPlus = new Float(cell.getStringCellValue());
								break;
							}
						} catch (NumberFormatException | IllegalStateException ex) {
							System.out.println("Ignoring non-numeric age error plus in row " + nRow);
						}

					} else if (i == ageErrorMinusColumn) {
						try {
							switch (cell.getCellType()) {
							case NUMERIC:
							case FORMULA:
								ageErrorMinus = (float) (cell.getNumericCellValue());
								break;
							case STRING:
								ageErrorMinus = new Float(cell.getStringCellValue());
								break;
							}
						} catch (NumberFormatException | IllegalStateException ex) {
							System.out.println("Ignoring non-numeric age error minus in row " + nRow);
						}

					} else if (i == ratioColumn) {
						try {
							switch (cell.getCellType()) {
							case NUMERIC:
							case FORMULA:
								ratio = (cell.getNumericCellValue());
								break;
							case STRING:
								ratio = new Double(cell.getStringCellValue());
								break;
							}
						} catch (NumberFormatException | IllegalStateException ex) {
							System.out.println("Ignoring non-numeric ratio in row " + nRow);
						}
					}
				}
				// add to existing well if well name matches, else create a new
				// well
				if (well == null || (wellName != null && !well.getWellName().equalsIgnoreCase(wellName))) {
					// this is a new well
					addDataType(SBdb.DTSAMPLES);
					if (well != null) {
						// The previous well is updated before switching, using the set as it
						// stands, which also holds types added for earlier wells.
						well.updateStatus(dataTypes);
					}
					well = ws.addWellToWorkspace(0, null);
					System.out.println("Setting well name as: " + wellName);
					well.getHeader().setWellName(wellName);
					well.getHeader().setWellCode(Well.makeCode(wellName));
					well.getHeader().setWellUnits(units);
					well.loadInterps();
					sampID = 1; // we will number samples on the basis of
								// their order in the file
				}

				// create sample
				try {
					// parseType returns null for an unrecognised type string. Any failure while
					// building or adding the sample is printed and the row is skipped, so parsing
					// continues.
					sampleBuilder.type(SampleType.parseType(type)).label(label);
					sampleBuilder.getDepth(ws.useSampleTops());
					// sampID advances as soon as addSample is called, even if that call throws.
					Sample sample = well.addSample(sampleBuilder, sampID++, null);
					if (age != null) {
						// Age errors and ratio are only stored together with an age; without an
						// age they are dropped.
						sample.setAge(0, age, null, ageErrorPlus, ageErrorMinus, ratio, 0);
						System.out.println("Setting age for sample: "	+ sample + " to: " + sample.getAge(0));
						addDataType(SBdb.DTSAMPLEAGE);
					}

					System.out.println("Sample: " + sample.toString() + " Added to well: "+ well);
				} catch (Exception ex) {
					System.out.println("Exception ading sample: " + type	+ " to Well:" + well);
					ex.printStackTrace();
				}
			}
		}
		// The last well is never followed by a change of name, so its status is updated here.
		if (well != null) {
			well.updateStatus(dataTypes);
		}

	} // parseSheet()

	// adds dtype to data types list
	void addDataType(int dType) {
		if (!dataTypes.contains(new Integer(dType)))
			dataTypes.add(new Integer(dType));
	}

	/*
	 * examines row to see if it appears to be headings; gets column of depth
	 * and other recognised titles
	 */
	boolean parseTitles(Row row) {
		// Only depth headings make a row count as headings. Label, type, age and ratio indexes are
		// still recorded from any row examined, even one that is then rejected.
		boolean isTitleRow = false;
		for (short i = 0; i <= row.getLastCellNum(); i++) { // process columns.

			Cell cell = row.getCell(i);
			if (cell == null || cell.getCellType() != CellType.STRING)
				continue; // skip empty cells or non-string values
			String strg = cell.getStringCellValue();
			// A plain "DEPTH..." heading goes to the top or base column depending on
			// ws.useSampleTops(). It overwrites any earlier choice, unlike the checks below.
			// "Depth (ft)" also sets units to feet.
			if (strg.toUpperCase().startsWith("DEPTH")) {
				if (ws.useSampleTops()) {
					topDepthColumn = i;
				} else {
					baseDepthColumn = i;
				}
				isTitleRow = true;

				if (strg.toLowerCase().contains("(ft)")) {
					units = 'F';
				}
			}

			// "TOP DEPTH" and "BASE DEPTH" do not start with "DEPTH", so they never also match the
			// check above. Each is taken only if its column is still unset.
			if (strg.toUpperCase().startsWith("TOP DEPTH")) {
				if (topDepthColumn < 0) {
					topDepthColumn = i;
					isTitleRow = true;
					if (strg.toLowerCase().contains("(ft)")) {
						units = 'F';
					}
				}
			}

			if (strg.toUpperCase().startsWith("BASE DEPTH")) {
				if (baseDepthColumn < 0) {
					baseDepthColumn = i;
					isTitleRow = true;
					if (strg.toLowerCase().contains("(ft)")) {
						units = 'F';
					}
				}
			}

			// In this chain each cell sets at most one column; LABEL matches as a prefix, the
			// others only as whole, case-insensitive text.
			if (strg.toUpperCase().startsWith("LABEL")) {
				if (sampleLabelColumn < 0) {
					sampleLabelColumn = i;
				}
			} else if (strg.equalsIgnoreCase("SAMPLE TYPE")
					|| strg.equalsIgnoreCase("TYPE")) {
				if (sampleTypeColumn < 0) {
					sampleTypeColumn = i;
				}
			} else if (strg.toUpperCase().equals("AGE")) {
				if (ageColumn < 0) {
					ageColumn = i;
				}
			} else if (strg.toUpperCase().equals("AGE ERROR PLUS")) {
				if (ageErrorPlusColumn < 0) {
					ageErrorPlusColumn = i;
				}
			} else if (strg.toUpperCase().equals("AGE ERROR MINUS")) {
				if (ageErrorMinusColumn < 0) {
					ageErrorMinusColumn = i;
				}
			} else if (strg.toUpperCase().equals("RATIO")) {
				if (ratioColumn < 0) {
					ratioColumn = i;
				}
			}

		}

		return isTitleRow;
	}

}
