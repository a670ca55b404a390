package model3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**
 * Imports pick sheets from a workbook into the workspace, in one of two column layouts chosen by
 * format number; rows that fail to insert as zones or picks are listed in nonInserts.
 */
public class OWXLSReader {

  SBdb ws;
  char units;
  IGDScheme scheme;
  int igdType;
  List<String> nonInserts = new LinkedList<String>();
  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  Workbook wb;

  public List getNonInserts() {
    return nonInserts;
  }

  /**
   * One buffered row of a format 1 sheet; paired marks a Base row already used to close a Top, so
   * it cannot close a second one.
   */
  class OWPick {

    String surfaceName;
    double depth;
    int obs;
    boolean paired = false;
    Date created, modified;
  }

  /**
   * Opens Excel file and reads it
   *
   * @param ws
   * @param file
   * @throws java.io.IOException
   * @throws org.apache.poi.openxml4j.exceptions.InvalidFormatException
   */
  public OWXLSReader(SBdb ws, File file) throws IOException, InvalidFormatException {
    this.ws = ws;
    // The whole workbook is loaded here, so sheet names and parsing both work from this one
    // object.
    wb = WorkbookFactory.create(file);
  }

  public final String[] getSheets() {
    String[] sheets = new String[wb.getNumberOfSheets()];
    for (int j = 0; j < wb.getNumberOfSheets(); j++) {
      sheets[j] = wb.getSheetName(j);
    }
    return sheets;
  }

  /**
   * Parses a work sheet
   *
   * @param sheetIndex Which sheet (0-based)
   * @param format 1 or 2
   * @param units 'M' or 'F' to use
   * @param scheme Scheme definition to use
   * @param igdType Which IGD type to use
   * @throws java.io.IOException
   * @throws java.sql.SQLException
   */
  public final void parse(int sheetIndex, int format, char units, IGDScheme scheme, int igdType) throws SBException, IOException, FileNotFoundException, SQLException, InvalidFieldException {
    this.units = units;
    this.scheme = scheme;
    this.igdType = igdType;
    // An index outside the workbook's sheet range makes POI throw here, before any column check.
    Sheet sheet = wb.getSheetAt(sheetIndex);
    switch (format) {
      case 1:
        parseSheet1(sheet);
        break;
      case 2:
        parseSheet2(sheet);
        break;
      default:
        throw new SBException("Unknown format tag: " + format);
    }
  }

  /**
   * Process sheet in format 2
   *
   * @param sheet
   * @throws java.io.FileNotFoundException
   * @throws java.sql.SQLException
   * @throws util.InvalidFieldException
   */
  final void parseSheet2(Sheet sheet) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFieldException {

    //Important column indices
    String[] usedColumns = {
      "unique_wellbore_identifier",
      "wellbore_name",
      "pick_name",
      "pick_interpreter",
      "pick_obs_no",
      "pick_depth",
      "depth_unit",
      "pick_date",
      "pick_kind",
      "description"};
    // Each slot holds the sheet column of the title at the same position in usedColumns; -1 means
    // not found yet.
    int[] cellIndex = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    final int WELL_UWI = 0;
    final int WELL_NAME = 1;
    final int SURFACE_NAME = 2;
    final int INTERP = 3;
    final int OBS = 4;
    final int DEPTH = 5;
    final int DEPTH_UNITS = 6;
    final int PICK_DATE = 7;
    final int FEATURE = 8;
    final int REMARK = 9;

    //Iterate through columns - figure out where they are
    Row titleRow = sheet.getRow(0);
    if (titleRow == null) {
      System.out.println("column titles null for sheet: " + sheet.getSheetName());
      return;
    }
    // getLastCellNum is one past the last cell, so the final pass sees a null cell and is skipped.
    for (int cellNum = titleRow.getFirstCellNum(); cellNum <= titleRow.getLastCellNum(); cellNum++) {
      Cell cell = titleRow.getCell(cellNum);
      if (cell == null) {
        System.out.println("Can't get cell for cellNum: " + cellNum);
        continue;
      } else {
        System.out.println("Cell " + cellNum + " content: " + cell.toString());
        System.out.println("Cell value: " + cell.getStringCellValue());
      }
      //Check for match
      for (int i = 0; i < usedColumns.length; i++) {
        // A title cell that is not a string makes getStringCellValue throw, so every title row
        // cell must be text.
        String columnTitle = cell.getStringCellValue().trim();
        if (columnTitle.equalsIgnoreCase(usedColumns[i])) {
          cellIndex[i] = cellNum;
        }
      }
    }

    //Check everthing is counted for
    for (int i = 0; i < cellIndex.length; i++) {
      if (cellIndex[i] < 0) {
        throw new SBException("Can't find a column in spreadsheet with title: " + usedColumns[i]);
      }
    }

    //Iterate through rows
    String lastWellName = null;
    IGDScheme wsScheme = null;

    // The scheme is looked up in the workspace by name and IGD type, and copied there only when
    // absent, so surfaces are added to the workspace copy.
    if ((wsScheme = ws.getIGDScheme(scheme.getName(), igdType)) == null) {
      //No scheme - make a copy to work with
      wsScheme = IGDScheme.copyToWorkspace(ws, scheme);
    }

    // This local day-only format hides the field format, so pick dates carry no time of day.
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    WsWell well = null;
    for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
      Row row = sheet.getRow(nRow);
      // Rows with no text well name are skipped; a numeric name would otherwise throw.
      if (row == null || row.getCell(cellIndex[WELL_NAME]) == null || row.getCell(cellIndex[WELL_NAME])
              .getCellType() != CellType.STRING) {
        continue;
      }
      String wellName = row.getCell(cellIndex[WELL_NAME]).getStringCellValue();
      if (wellName == null) {
        continue;
      }
      //Strange mix of top and base rows
      String surfaceName = row.getCell(cellIndex[SURFACE_NAME]).getStringCellValue().trim();
      //Only interested in tops
      boolean isTop = false;
      // The test is case-blind but only " top", " Top" and " TOP" with a leading space are
      // removed, so "Sand_top" stays unchanged as a name.
      if (surfaceName.toUpperCase().contains("TOP")) {
        isTop = true;
        surfaceName = surfaceName.replaceAll(" top", "");
        surfaceName = surfaceName.replaceAll(" Top", "");
        surfaceName = surfaceName.replaceAll(" TOP", "");
      }

      //Get depth - handles cases where it's a string or a number
      double d;
      if (row.getCell(cellIndex[DEPTH]) == null) {
        continue;
      }
      if (row.getCell(cellIndex[DEPTH]).getCellType() != CellType.NUMERIC) {
        // A blank text depth skips the row; any other text must parse as a plain number or the
        // whole sheet fails.
        if (row.getCell(cellIndex[DEPTH]).toString().isEmpty()) {
          continue;
        } else {
          //Will need to split off units and parse string here
          d = Double.parseDouble(row.getCell(cellIndex[DEPTH]).toString());
        }
      } else {
        d = row.getCell(cellIndex[DEPTH]).getNumericCellValue();
      }
      // The units argument is the default; a units cell starting with M or F overrides it for this
      // row only, and anything else keeps the default.
      char unitsToUse = units;
      if (row.getCell(cellIndex[DEPTH_UNITS]) != null) {
        String s = row.getCell(cellIndex[DEPTH_UNITS]).getStringCellValue();
        if (s.toUpperCase().startsWith("M")) {
          unitsToUse = 'M';
        } else if (s.toUpperCase().startsWith("F")) {
          unitsToUse = 'F';
        }
      }
      // All depths are stored in metres from here on.
      double depth = DepthUtils.convToM(d, unitsToUse);
      System.out.println("Well, surface name & depth: " + wellName + " " + surfaceName + " " + depth);

      //Find out obs number
      if (row.getCell(cellIndex[OBS]) != null) {
        String obs = row.getCell(cellIndex[OBS]).toString();
        System.out.println("Obs: " + obs);
      }

      Cell interpCell = row.getCell(cellIndex[INTERP]);
      Cell featureCell = row.getCell(cellIndex[FEATURE]);
      String owinterp = interpCell == null ? "" : interpCell.getStringCellValue();
      String feature = featureCell == null ? "" : featureCell.getStringCellValue();
      String remark = null;
      if (row.getCell(cellIndex[REMARK]) != null) {
        remark = row.getCell(cellIndex[REMARK]).getStringCellValue();
      }
      Date date = null;
      Cell dateCell = row.getCell(cellIndex[PICK_DATE]);
      if (dateCell != null && dateCell.getCellType() == CellType.NUMERIC) {
        date = dateCell.getDateCellValue();
      } else if (row.getCell(cellIndex[PICK_DATE]) != null && !row.getCell(cellIndex[PICK_DATE]).getStringCellValue().isEmpty()) {
        try {
          date = df.parse(row.getCell(cellIndex[PICK_DATE]).getStringCellValue());
        } catch (ParseException p) {
          System.out.println("Error parsing date: " + row.getCell(cellIndex[PICK_DATE]).getStringCellValue());
        }
      }

      //Check we are only allowing with selected interp and top
      if (!owinterp.equalsIgnoreCase("EAMC")) {
        continue;
      }
      if (!isTop) {
        continue;
      }
      if (!feature.toUpperCase().contains("SEQUENCE")) {
        continue;
      }
      //Find or create correct interp
      InterpHdr interp = ws.getInterp("Default Version");
      if (interp == null) {
        interp = ws.addInterp("Default Version", 0);
      }
      // Get the well for this pick.
      if (lastWellName == null || !wellName.equalsIgnoreCase(lastWellName)) {
        well = ws.addWellToWorkspace(0, null);
        well.getHeader().setWellName(wellName);
        if (row.getCell(cellIndex[WELL_UWI]) != null && (row.getCell(cellIndex[WELL_UWI]).getCellType() == CellType.STRING)) {
          well.getHeader().setWellCode(row.getCell(cellIndex[WELL_UWI]).getStringCellValue());
        }
        well.loadInterps();
      } // Otherwise we already have that well
      if (well == null) {
        throw new SBException("Well is null when building pick");
      }

      //We use the sample as a depth node
      Sample sample = parseSample(well, depth, "LOG", true);
      Surface surface = wsScheme.getSurface(surfaceName, null);
      try {
        if (surface == null) {
          surface = wsScheme.addSurface(
                  new Surface.Builder(ws).name(surfaceName).type(Surface.SurfaceType.parseType(surfaceName, Surface.SurfaceType.SB)));
        }

        //Now insert pick - note we should do indexing later
        SQPick.Builder builder = new SQPick.Builder(ws, surface, sample, 3);
        // The pick date is used as both created and modified time.
        if (date != null) {
          builder.audit(new Audit(0,date,0,date));
        }
        //A pick already exists at this sample - add this one as non-observed
        if (well.getAddInterp(interp).getSQPick(sample) != null) {
          builder.observed(false);
        }
        well.getAddInterp(interp).addSQPick(well,builder);

        // Reset well compare name.
        lastWellName = wellName;
      } catch (InvalidFieldException | SBPermissionException e) {
        nonInserts.add("Well: " + well.toString() + " Surface: " + surfaceName
                + " Depth: " + depth + " Reason: " + e.getMessage());
        lastWellName = wellName;
        e.printStackTrace();
      }
    }

    // Now run through all the wells and set the status.
    Iterator<Well> it = ws.getWellIterator();
    while(it.hasNext()){
      well = (WsWell)it.next();
      well.updateStatus();
    }
  }

  /**
   * Process first format
   *
   * @param sheet
   * @throws java.io.FileNotFoundException
   * @throws java.sql.SQLException
   */
  final void parseSheet1(Sheet sheet) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFieldException {

    //Important column indices
    String[] usedColumns = {"Well name", "Surface name", "Obs", "Depth", "Create date", "Update date"};
    int[] cellIndex = {-1, -1, -1, -1, -1, -1};
    final int WELL_NAME = 0;
    final int SURFACE_NAME = 1;
    final int OBS = 2;
    final int DEPTH = 3;
    final int CREATED = 4;
    final int UPDATED = 5;

    //Iterate through columns - figure out where they are
    Row titleRow = sheet.getRow(0);
    if (titleRow == null) {
      System.out.println("column titles null for sheet: " + sheet.getSheetName());
      return;
    }
    // A null slot is skipped, and a title cell that is not text throws, as in format 2.
    for (int cellNum = titleRow.getFirstCellNum(); cellNum <= titleRow.getLastCellNum(); cellNum++) {
      Cell cell = titleRow.getCell(cellNum);
      if (cell == null) {
        System.out.println("Can't get cell for cellNum: " + cellNum);
        continue;
      } else {
        System.out.println("Cell " + cellNum + " content: " + cell.toString());
        System.out.println("Cell value: " + cell.getStringCellValue());
      }
      //Check for match
      for (int i = 0; i < usedColumns.length; i++) {
        String columnTitle = cell.getStringCellValue().trim();
        if (columnTitle.equalsIgnoreCase(usedColumns[i])) {
          cellIndex[i] = cellNum;
        }
      }
    }

    //Check everthing is counted for
    for (int i = 0; i < cellIndex.length; i++) {
      if (cellIndex[i] < 0) {
        throw new SBException("Can't find a column in spreadsheet with title: " + usedColumns[i]);
      }
    }

    //Iterate through rows
    String lastWellName = null;
    List<OWPick> wellData = new LinkedList<OWPick>();
    for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
      Row row = sheet.getRow(nRow);
      if (row == null) {
        continue;
      }
      // A missing well name cell throws; a blank one reads as an empty name, which is treated as a
      // well of its own.
      String wellName = row.getCell(cellIndex[WELL_NAME]).getStringCellValue();
      if (wellName == null) {
        continue;
      }

      //New well? - process old data
      if (lastWellName != null && !wellName.equalsIgnoreCase(lastWellName)) {
        processWell(wellData, lastWellName);
        wellData.clear();
      }

      //Store data for later processing
      OWPick rowData = new OWPick();
      rowData.surfaceName = row.getCell(cellIndex[SURFACE_NAME]).getStringCellValue().trim();
      // Format 1 depths must be numeric cells and always use the units argument.
      rowData.depth = DepthUtils.convToM(row.getCell(cellIndex[DEPTH]).getNumericCellValue(), units);
      System.out.println("Surface name & depth: " + rowData.surfaceName + " " + rowData.depth);
      rowData.obs = (int) row.getCell(cellIndex[OBS]).getNumericCellValue();
      Cell cell = row.getCell(cellIndex[CREATED]);
      if (cell != null) {
        String dateString = "";
        // A text date is parsed with the full date-time pattern; a numeric cell throws
        // IllegalStateException and is read as a date value instead.
        try {
          dateString = row.getCell(cellIndex[CREATED]).getStringCellValue();
          try {
            if (dateString != null && dateString.length() > 0) {
              rowData.created = df.parse(dateString);
            }
          } catch (ParseException pe) {
            System.out.println("Can't parse date: " + dateString);
          }
        } catch (IllegalStateException ise) {
          try {
            rowData.created = row.getCell(cellIndex[CREATED]).getDateCellValue();
          } catch (Exception ex) {
            System.out.println("Can't parse date, exception: " + ex.toString());
          }
        }
      }
      cell = row.getCell(cellIndex[UPDATED]);
      if (cell != null) {
        String dateString = "";
        try {
          dateString = row.getCell(cellIndex[UPDATED]).getStringCellValue();
          try {
            if (dateString != null && dateString.length() > 0) {
              rowData.modified = df.parse(dateString);
            }
          } catch (ParseException pe) {
            System.out.println("Can't parse date: " + dateString);
          }
        } catch (IllegalStateException ise) {
          try {
            rowData.modified = row.getCell(cellIndex[UPDATED]).getDateCellValue();
          } catch (Exception ex) {
            System.out.println("Can't parse date, exception: " + ex.toString());
          }
        }
      }
      wellData.add(rowData);

      //Reset well compare name
      lastWellName = wellName;
    }

    //Process loose end
    if (lastWellName != null) {
      processWell(wellData, lastWellName);
    }
  }

  /**
   * Builds interval zones from paired top/base picks at a well
   *
   * @param wellData
   * @param wellName
   */
  private void processWell(List<OWPick> wellData, String wellName) throws SQLException, SBException, FileNotFoundException, IOException, InvalidFieldException {
    WsWell well = ws.addWellToWorkspace(0, null);
    well.getHeader().setWellName(wellName);
    well.loadInterps();

    //Iterate through all intervals
    for (int row = 0; row < wellData.size(); row++) {
      OWPick rowData = wellData.get(row);
      if (rowData.paired) {
        continue;
      }

      //We look for a pair of top/base surfaces - otherwise ignore
      String uppInf = rowData.surfaceName.trim();
      //Look for Top to start from
      if (!uppInf.endsWith("Top")) {
        continue;
      }

      //Adjust up inf name
      uppInf = uppInf.substring(0, uppInf.length() - "Top".length()).trim();

      //Current depth
      Sample topSample = parseSample(well, rowData.depth, "LOG", true);

      //Find matching pair for base
      Sample baseSample = null;
      boolean paired = false;
      for (int compare = 0; compare < wellData.size(); compare++) {
        OWPick compareData = wellData.get(compare);
        if (rowData.obs != compareData.obs) {
          continue;
        }
        if (compareData.paired) {
          continue;
        }
        if (rowData == compareData) {
          continue;
        }
        //Make sure surface names match
        if (!rowData.surfaceName.endsWith("Top")) {
          continue;
        }
        if (!compareData.surfaceName.endsWith("Base")) {
          continue;
        }
        String baseRoot = compareData.surfaceName.substring(0,
                compareData.surfaceName.length() - "Base".length()).trim();
        if (!uppInf.equals(baseRoot)) {
          continue;
        }

        //Match - base sample at the paired depth
        baseSample = parseSample(well, compareData.depth, "LOG", true);
        paired = true;
        compareData.paired = true;
        break;
      }

      //If not paired, we make a non-depth node surface
      if (!paired) {
        baseSample = topSample;
      }
      int topBnd = 3;
      int baseBnd = 3;

      //Set unit hierarchy if we have it
      int hier = IGDIntervalZone.getDefaultHier(igdType);
      // The unit is looked up in the scheme passed in, not in a workspace copy.
      IGDUnit unit = scheme.findUnit(uppInf);
      if (unit != null) {
        hier = unit.getHier();
      }

      IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, igdType, topSample, baseSample, hier, scheme.getSchID()).topBnd(topBnd).baseBnd(baseBnd);
      builder.uppInf(uppInf).qUzone(false).qLzone(false).audit(new Audit(0, rowData.created, 0, rowData.modified));
      if (unit != null) {
        builder.uppZone(unit.getUnitID());
      }
      //Find correct interp
      InterpHdr interp = ws.getInterp(0);
      if (rowData.obs > 1) {
        interp = ws.getInterp("Version " + rowData.obs);
        if (interp == null) {
          interp = ws.addInterp("Version " + rowData.obs, rowData.obs - 1);
        }
      }

      try {
        well.getAddInterp(interp).addZone(builder, well);
      } catch (SBException | InvalidFieldException ex) {
        nonInserts.add("Well: " + well.toString() + " Interval: " + uppInf
                + " Depth: " + rowData.depth + " Reason: " + ex.getMessage());
        System.out.println(ex.toString());
        continue;
      } catch (IllegalStateException ex) {
        ex.printStackTrace();
      }
    }
    System.out.println("Adding well: " + well);
    well.updateStatus();
  }

  /**
   * Locates existing sample, or creates a new one
   *
   * @param well
   * @param depth
   * @param type
   * @param useAnyType
   * @return
   * @throws util.SBException
   * @throws java.sql.SQLException
   * @throws java.io.FileNotFoundException
   */
  Sample parseSample(Well well, double depth, String type, boolean useAnyType) throws SBException, SQLException, FileNotFoundException, IOException {

    Sample sample;
    // Loads the well's samples first so the lookup below sees the stored ones.
    well.getSamples();
    sample = well.getSample(depth, type, useAnyType);
    if (sample == null) {
      try {
        sample = well.addSample(
                ws.useSampleTops() ? depth :null, 
                ws.useSampleTops() ? null :depth, type, null);
      } catch (SBPermissionException pe) {
        throw new IllegalStateException("Unexpected permission exception in workspace");
      }
    }
    return sample;
  }
}
