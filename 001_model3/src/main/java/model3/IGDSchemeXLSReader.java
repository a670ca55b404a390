/*
 * Turns the first sheet of an Excel workbook, opened through Apache POI, into stratigraphic unit
 * builders or into whole IGDScheme objects added to a SBdb workspace. It reads two sheet layouts.
 * In the first, row 1 holds column titles matched against ColType, with an optional scheme-name
 * column. In the second, row 3 holds hierarchy titles such as Group, Formation, Member and Bed,
 * each followed by age and abbreviation columns. parseIGDUnit maps one row of the first layout to
 * a builder, parseColumns walks one hierarchy column of the second, and getNumericCell turns cells
 * into numbers for both. Lithostratigraphic types get LithostratUnit builders and every other type
 * gets IGDUnit builders.
 */
package model3;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import com.valdetix.model3.Discipline;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.SBException;
import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.Confidence;

/**
 *****************************************************************************
 *
 *	<B>Read an IGDUnit List from an XLS spreadsheet.</B>
 *
 * To create a IGDUnit List from an XLS spreadsheet, use the
 * IGDSchemeXLSReader.read() static method.
 *
 *****************************************************************************
 */
public class IGDSchemeXLSReader {
    
    
    /**
     * Pairs each parsed builder with the scheme name read from its row, so the scheme-building
     * overload of parseSheet can group consecutive rows into schemes.
     */
    private static class SchemeUnitBuilder {
        String schemeName;
        IGDUnitBase.Builder builder;
        
        SchemeUnitBuilder(String s, IGDUnitBase.Builder b) {
            schemeName = s;
            builder = b;
        }
        
        /**
         * Drops the scheme names and keeps the builders in the order the rows were read.
         */
        public static List<IGDUnitBase.Builder> getBuilders(List<SchemeUnitBuilder> list) {
            List<IGDUnitBase.Builder> unitBuilders = new LinkedList<>();
            for (SchemeUnitBuilder s : list) {
                unitBuilders.add(s.builder);
            }
            return unitBuilders;
        }
    }
    
    /**
     * Only the static methods are used, so no instance is ever created.
     */
    private IGDSchemeXLSReader() {}
    
    /**
     * Parses the first sheet in the flat layout and returns the unit builders without creating a
     * scheme. Rows with no name are left out, and any scheme-name column is ignored in the result.
     */
    public static List<IGDUnitBase.Builder> read(SBdb ws, File file, int igdType) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFormatException {
        
        // Open the XLS file
        InputStream is = new FileInputStream(file);
        // WorkbookFactory chooses the workbook format from the stream's content, and the whole
        // workbook is read before the stream is closed.
        Workbook wb = WorkbookFactory.create(is);
        is.close();
        
        LinkedList<SchemeUnitBuilder> unitBuilders = new LinkedList<>();
        // Only sheet index 0 is read, and the list is filled in row order.
        parseSheet(ws, wb.getSheetAt(0), igdType, unitBuilders);
        
        return SchemeUnitBuilder.getBuilders(unitBuilders);
    }
    
    // parse a sheet and add the scheme to the workspace
    public static void read(SBdb ws, File file, int igdType, boolean addToWs) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFormatException {
        
        // Open the XLS file
        InputStream is = new FileInputStream(file);
        Workbook wb = WorkbookFactory.create(is);
        is.close();
        
        // The scheme takes its name from the first sheet's tab. Biozone schemes get
        // Discipline.MICRO and other types get null. The flat layout can later rename it from the
        // scheme-name column.
        IGDScheme scheme = new IGDScheme(ws, igdType, wb.getSheetName(0), "", (igdType==IGDInterval.IGD_BIOZONE) ? Discipline.MICRO : null, null, 0);
        scheme.setSchID(1);
        
        // parse the sheet and add the units
        scheme = parseSheet(ws, wb.getSheetAt(0), igdType, scheme);
        
        // Add the scheme and units to the workspace
        if ((scheme != null) && (!scheme.getUnitsX().isEmpty() || !scheme.getLithostratUnits().isEmpty())) {
            // Schemes finished earlier in a multi-scheme sheet were already added inside
            // parseSheet. Only the last one, as returned, is added here, and only when it holds
            // IGD or lithostrat units.
            ws.addIGDScheme(scheme);
        }
    }
    
    
    /**
     * Fills unitBuilders from a sheet whose first row holds column titles. It returns early,
     * leaving the list unchanged, when that row is absent.
     */
    private static void parseSheet(SBdb ws, Sheet sheet, int igdType, LinkedList<SchemeUnitBuilder> unitBuilders) throws SBException, FileNotFoundException, IOException, SQLException {
        Row titleRow = sheet.getRow(0);
        if (titleRow == null) {
            System.out.println("column titles null");
            return;
        }
        // At most 30 title columns are kept. A title at column index 30 or beyond stops the scan,
        // so that column and any after it are never read.
        String[] colNames = new String[30];
        int maxCol = 0;
        // Empty title cells leave a null in colNames, and maxCol ends at the index of the last
        // non-null title cell.
        for (short cellNum = titleRow.getFirstCellNum(); cellNum <= titleRow.getLastCellNum(); cellNum++) {
            Cell cell = titleRow.getCell(cellNum);
            if (cellNum >= colNames.length) {
                System.out.println("CellNumber: "+cellNum+" exceeds column title length!");
                break;
            }
            if (cell != null) {
                colNames[cellNum] = cell.getStringCellValue();
                maxCol = cellNum;
            }
        }
        // decide what type each column is
        ColType[] columns = new ColType[maxCol+1];
        // A blank title makes getColumnType return null, and an unknown one makes it throw. Either
        // way the column gets null and parseIGDUnit skips it.
        for(int i = 0; i <= maxCol; i++) {
            try {
                if (colNames[i] == null) columns[i] = null;
                else columns[i] = ColType.getColumnType(colNames[i]);
            } catch (IllegalArgumentException e) {
                columns[i] = null;
            }
        }
        // Data starts at row index 1, right below the titles. Missing rows and rows that
        // parseIGDUnit rejects for having no name are skipped.
        for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);
            if (row != null) {
                SchemeUnitBuilder b = parseIGDUnit(ws, igdType, row, columns);
                if (b != null) unitBuilders.add(b);
            }
        }
    }
    
    // parse a sheet and add units to the scheme
    private static IGDScheme parseSheet(SBdb ws, Sheet sheet, int igdType, IGDScheme scheme) throws SBException, FileNotFoundException, IOException, SQLException {
        // Returns the last scheme being filled, or null when the needed title row is missing. In
        // the flat layout, schemes completed before the last one are added to the workspace here.
        int titleRowNum = 0;
        Row titleRow = sheet.getRow(titleRowNum);
        if (titleRow == null) {
            System.out.println("column titles in row 1 are null");
            return null;
        }
        Cell topLeft = titleRow.getCell(0);
        System.out.println("Contents of topLeft: " + topLeft);
        // Checks the top-left title cell. If that cell is absent, is not text, or reads
        // strat_column in any case, the hierarchy layout with titles in row index 2 is used. Any
        // other text means the flat layout with titles in row index 0.
        if (topLeft == null || topLeft.getCellType() != CellType.STRING || topLeft.getStringCellValue().trim().equalsIgnoreCase("strat_column")) {
            // column names must be in row 3
            titleRowNum = 2;
            titleRow = sheet.getRow(titleRowNum);
            if (titleRow == null) {
                System.out.println("column titles in row 3 are null");
                return null;
            }

            // Each title cell that names a hierarchy level starts its own pass over all data rows.
            // So one row can yield several units, for example a Group and a Formation.
            for (short cellNum = titleRow.getFirstCellNum(); cellNum <= titleRow.getLastCellNum(); cellNum++) {
                Cell cell = titleRow.getCell(cellNum);
                if (cell != null) {
                    String title = cell.getStringCellValue();

                    // Group must match exactly, ignoring case. The other levels match on a
                    // case-insensitive prefix, so "Formation name" counts as Formation.
                    if (title.equalsIgnoreCase("Group")) {
                        parseColumns(ws, sheet, scheme, titleRowNum, cellNum, IGDIntervalZone.getHierNumber(igdType, title, true));
                    } else if (title.toLowerCase().startsWith("formation")) {
                        parseColumns(ws, sheet, scheme, titleRowNum, cellNum, IGDIntervalZone.getHierNumber(igdType, "Formation", true));
                    } else if (title.toLowerCase().startsWith("member")) {
                        parseColumns(ws, sheet, scheme, titleRowNum, cellNum, IGDIntervalZone.getHierNumber(igdType, "Member", true));
                    } else if (title.toLowerCase().startsWith("bed")) {
                        parseColumns(ws, sheet, scheme, titleRowNum, cellNum, IGDIntervalZone.getHierNumber(igdType, "Bed", true));
                    }
                }
            }
        } else {
            // column names in first row, scheme names repeated
            LinkedList<SchemeUnitBuilder> unitBuilders = new LinkedList<>();
            // Reuses the flat-layout parser to get one builder per named row, each carrying its
            // row's scheme name.
            parseSheet(ws, sheet, igdType, unitBuilders);
            String lastScheme = null;
            // Rows are grouped by consecutive runs of the same scheme name. A name that reappears
            // after a different one starts a further scheme instead of joining the earlier one.
            for (SchemeUnitBuilder builder : unitBuilders) {
                try {
                    if (lastScheme == null) {
                        // no need to check scheme name
                        lastScheme = builder.schemeName;
                        if (builder.schemeName != null && !builder.schemeName.isEmpty()) scheme.setName(builder.schemeName);
                    } else if (!lastScheme.equals(builder.schemeName)) {
                        // add the finished scheme to the workspace and start a new one
                        if (!scheme.getUnitsX().isEmpty() || !scheme.getLithostratUnits().isEmpty()) {
                            ws.addIGDScheme(scheme);
                        }
                        // Each new scheme gets an ID one above the previous scheme's getID(). For
                        // example, the first scheme is set to 1 in read, so the next should get 2.
                        int schID = scheme.getID();
                        scheme = new IGDScheme(ws, igdType, builder.schemeName, "", null, null, 0);
                        schID++;
                        scheme.setSchID(schID);
                        lastScheme = builder.schemeName;
                    }
                    scheme.addUnit(builder.builder);
                } catch (Exception ex) {
                    // A unit that fails to be added is logged and skipped, and the remaining rows
                    // are still processed.
                    System.out.println("Failed to add unit: "+ex.toString());
                }
            }
        }
        return scheme;
    }
    
    
    /**
     * Reads every row below titleRowNum whose cell in nameColNum has non-blank text. Each such row
     * becomes a unit at hierarchy level hier and is added straight to the scheme.
     */
    private static void parseColumns(SBdb ws, Sheet sheet, IGDScheme scheme, int titleRowNum, short nameColNum, int hier) {
        for (int nRow = titleRowNum+1; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);
            if (row == null) continue;
            Cell nameCell = row.getCell(nameColNum);
            if (nameCell == null) continue;
            String name = nameCell.getStringCellValue();
            if (name == null) continue;
            name = name.trim();
            if (name.isEmpty()) continue;
            
            // set up a builder
            IGDUnit.Builder builder = null;
            LithostratUnit.Builder lsBuilder = null;
            if (scheme.getIGDType() == IGDInterval.IGD_LITHOSTRAT) {
                lsBuilder = new LithostratUnit.Builder(ws);
                lsBuilder.hier(hier).name(name);
            } else {
                builder = new IGDUnit.Builder(ws);
                builder.hier(hier).name(name);
            }
            
            // expect FromAge, ToAge and then one more single-valued column, the abbreviation
            // if only one of the ages is given, it is used for both
            double top = -1, base = -1;
            // The three cells right of the name column are read positionally: offset 1 is the top
            // age, offset 2 the base age and offset 3 the abbreviation. Their own titles are never
            // checked.
            for (short i = 1; i < 4; i++) {
                Cell cell = row.getCell(nameColNum+i);
                if (cell == null) continue;
                switch (i) {
                    case 1: // U_AGE
                        top = getNumericCell(cell);
                        break;
                    case 2: // L_AGE
                        base = getNumericCell(cell);
                        break;
                    case 3: // the abbreviation, taken if it's a string or a number
                        String abr = null;
                        switch (cell.getCellType()) {
                            case NUMERIC:
                                abr = ""+cell.getNumericCellValue();
                                break;
                            
                            case STRING:
                                abr = cell.getStringCellValue();
                                break;
                            default:
                                break;
                        }
                        if (abr == null || abr.trim().isEmpty()) break;
                        if (scheme.getIGDType() == IGDInterval.IGD_LITHOSTRAT) {
                            lsBuilder.abr(abr);
                        } else {
                            builder.abr(abr);
                        }
                        break;
                    default:
                        break;
                }
            }
            // When one age is missing its cell, the other age is used for both. For example, top 5
            // with no base cell gives top 5 and base 5. If both cells are missing, both stay -1
            // and no age is set.
            if (base < 0) base = top;
            if (top < 0) top = base;
            // now add the ages
            if (top >= 0 && base >= 0) {
                // For lithostrat units, age indices 0 and 1 get the top age and indices 2 and 3
                // get the base age.
                if (scheme.getIGDType() == IGDInterval.IGD_LITHOSTRAT) {
                    lsBuilder.age(1, top);
                    lsBuilder.age(0, top);
                    lsBuilder.age(2, base);
                    lsBuilder.age(3, base);
                } else {
                    builder.age(top, base);
                }
            }
            // add it to the scheme
            try {
                // Failures when adding a unit are logged so the rest of the column is still read.
                if (scheme.getIGDType() == IGDInterval.IGD_LITHOSTRAT)
                    scheme.addUnit(lsBuilder);
                else
                    scheme.addUnit(builder);
            } catch (Exception ex) {
                System.out.println("Failed to add unit: "+ex.toString());
            }
        }
    }
    
    /**
     * Numeric cells are returned as is. Text cells are trimmed and a comma becomes a decimal
     * point, so "12,5" gives 12.5. Empty text or any other cell type gives 0. Text that still does
     * not parse throws NumberFormatException to the caller.
     */
    private static Double getNumericCell(Cell cell) {
        double number = 0;
        switch (cell.getCellType()) {
            case NUMERIC:
                number = cell.getNumericCellValue();
                break;
            case STRING:
                String sBase = cell.getStringCellValue().trim();
                if (sBase != null && sBase.length() != 0) {
                    sBase = sBase.replace(',', '.');
                    number = Double.parseDouble(sBase);
                }
                break;
            default:
                break;
        }
        return number;
    }
    
    /**
     * Builds one unit from a flat-layout row using the column types from the title row. It returns
     * null when no name was set.
     */
    private static SchemeUnitBuilder parseIGDUnit(SBdb ws, int igdType, Row row, ColType[] columns) throws SBException, SQLException {
        IGDUnitBase.Builder builder;
        if (igdType == IGDInterval.IGD_LITHOSTRAT)
            builder = new LithostratUnit.Builder(ws);
        else
            builder = new IGDUnit.Builder(ws);
        
        SchemeUnitBuilder sBuilder = new SchemeUnitBuilder(null, builder);
        
        // getFirstCellNum is -1 for a row with no cells, hence the clamp to 0. Cells beyond the
        // last titled column are ignored. Cells are visited left to right, so later columns can
        // overwrite values set by earlier ones.
        for (short cellNum = (short) Math.max(0, row.getFirstCellNum()); cellNum < columns.length; cellNum++) {
            Cell cell = row.getCell(cellNum);
            if (cell == null || columns[cellNum] == null) continue;
            switch (columns[cellNum]) {
                
                case SCHEME_NAME:
                    sBuilder.schemeName = cell.getStringCellValue();
                    break;
                    
                case NAME:
                {
                    // get the unit name
                    builder.name(cell.getStringCellValue());
                }
                break;
                
                case TYPE:
                {
                    // get the unit type and convert it to hier number
                    String unitTypeString = cell.getStringCellValue();
                    int hier = IGDIntervalZone.getHierNumber(igdType, unitTypeString, true);
                    builder.hier(hier);
                }
                break;
                
                case U_AGE:
                {
                    // get the unit age
                    double uage = getNumericCell(cell);
                    // A top age sets all four lithostrat ages, so a unit with only a top age still
                    // gets complete ages. When the L_AGE column lies to the right, its value then
                    // replaces indices 2 and 3. For example, top 10 and base 20 give ages 10, 10,
                    // 20, 20. If L_AGE lies to the left, the top value overwrites it and all four
                    // end at 10.
                    if (igdType == IGDInterval.IGD_LITHOSTRAT) {
                        ((LithostratUnit.Builder)builder).age(2, uage);
                        ((LithostratUnit.Builder)builder).age(3, uage);
                        ((LithostratUnit.Builder)builder).age(0, uage);
                        ((LithostratUnit.Builder)builder).age(1, uage);
                    } else {
                        ((IGDUnit.Builder)builder).age(true, new IGDAge(uage));
                    }
                }
                break;
                
                case L_AGE:
                {
                    double lage = getNumericCell(cell);
                    // The base age sets only lithostrat indices 2 and 3.
                    if (igdType == IGDInterval.IGD_LITHOSTRAT) {
                        ((LithostratUnit.Builder)builder).age(2, lage);
                        ((LithostratUnit.Builder)builder).age(3, lage);
                    } else {
                        ((IGDUnit.Builder)builder).age(false, new IGDAge(lage));
                    }
                }
                break;
                
                case ABR:
                {
                    String abr;
                    // Text is read first. A numeric cell fails that read and falls back to its
                    // number, so 12 becomes "12.0".
                    try {
                        abr  = cell.getStringCellValue();
                    } catch (Exception ex) {
                        abr = "" + cell.getNumericCellValue();
                    }
                    if (igdType == IGDInterval.IGD_LITHOSTRAT)
                        ((LithostratUnit.Builder)builder).abr(abr);
                    else
                        ((IGDUnit.Builder)builder).abr(abr);
                }
                break;
                
                case U_CONF:
                    // For lithostrat units, the confidence text sets the top boundary type. For
                    // other units, it sets the confidence on the top age held by the builder.
                    if (igdType == IGDInterval.IGD_LITHOSTRAT)
                        ((LithostratUnit.Builder)builder).bnd(true, Boundary.getBnd(cell.getStringCellValue()));
                    else
                        ((IGDUnit.Builder)builder).getigdAge(true).setConfidence(Confidence.getConfidence(cell.getStringCellValue()));
                    break;
                    
                case L_CONF:
                    if (igdType == IGDInterval.IGD_LITHOSTRAT)
                        ((LithostratUnit.Builder)builder).bnd(false, Boundary.getBnd(cell.getStringCellValue()));
                    else
                        ((IGDUnit.Builder)builder).getigdAge(false).setConfidence(Confidence.getConfidence(cell.getStringCellValue()));
                    break;
                    
                case COLOUR:
                {
                    Color colour = null;
                    try {
                        // Note that Color.decode(String) decodes the String for
                        // parsing rules for Integer.decode. This means that a
                        // String starting with a # will be interpreted as
                        // hexadecimal, as will one starting with 0x. Anything
                        // else will be interpreted as the String of a decimal
                        // integer
                        
                        switch (cell.getCellType()){
                            // The number is cast to int and passed to the Color(int) constructor,
                            // which uses its low 24 bits as RGB.
                            case NUMERIC:
                                // use the number directly as the RGB value
                                int colourInt = (int)cell.getNumericCellValue();
                                colour = new Color(colourInt);
                                break;
                            case STRING:
                                // Text is decoded first as written, for example "123456" as
                                // decimal. If that fails, a "#" is prefixed so bare hex such as
                                // "FF0000" gives red. If both fail, the outer catch logs the text
                                // and no colour is set.
                                try {
                                    colour = Color.decode(cell.getStringCellValue());
                                } catch (NumberFormatException ne) {
                                    colour = Color.decode("#"+cell.getStringCellValue());
                                }
                                break;
                            default:
                                break;
                        }
                    } catch(NumberFormatException ne) {
                        System.out.println("Can't decode colour string: "+cell.getStringCellValue());
                    }
                    if (colour != null) {
                        if (igdType == IGDInterval.IGD_LITHOSTRAT)
                            ((LithostratUnit.Builder)builder).colour(colour);
                        else
                            ((IGDUnit.Builder)builder).colour(colour);
                    }
                }
                break;
                
                default:
                    break;
            }
        }
        
        // Skip the unit if it has no name
        if (builder.getName().isEmpty()) {
            System.out.println("Didn't build: '"+builder.getName());
            return null;
        }
        return sBuilder;
    }
    
    
    /**
     * Maps each known column title to the field it fills. Titles are stored in upper case because
     * getColumnType upper-cases the text it compares.
     */
    private static enum ColType {
        SCHEME_NAME(new String[]{"STRAT_COLUMN"}),
        NAME      (new String[]{"NAME", "UNIT_NAME", "UNIT NAME"}),
        TYPE      (new String[]{"TYPE", "UNIT TYPE", "HIER", "STRAT_UNIT_KIND"}),
        U_AGE     (new String[]{"U_AGE", "TOP", "YOUNGEST", "AGE_AT_TOP"}),
        L_AGE     (new String[]{"L_AGE", "BASE", "OLDEST", "AGE_AT_BASE"}),
        ABR       (new String[]{"ABBREV", "ABR", "LOCAL_NAME"}),
        U_CONF    (new String[]{"TOP CONFIDENCE", "TOP CONF"}),
        L_CONF    (new String[]{"BASE CONFIDENCE", "BASE CONF"}),
        COLOUR    (new String[]{"COLOUR", "COLOR", "UNIT_COLOUR"});
        
        
        private final String[] titles;
        
        private ColType(String[] titles) {
            this.titles = titles;
        }
        
        /**
         * Matches are exact after trimming and upper-casing, so "unit name" finds NAME but "unit
         * name" with two spaces does not. Blank titles give null.
         */
        static ColType getColumnType(String title) {
            title = title.trim();
            if (title.isEmpty()) return null;
            title = title.trim().toUpperCase();
            for (ColType col : ColType.values()) {
                for (int i = 0; i < col.titles.length; i++) {
                    if (title.equals(col.titles[i]))
                        return col;
                }
            }
            // Unknown titles throw instead of returning null, and parseSheet catches this to mark
            // the column as ignored.
            throw new IllegalArgumentException("Unrecognised column title: "+title);
        }
    }
    
}
