/*
 * Reads well header rows from a spreadsheet through a GridReader and adds one workspace well per
 * usable row. The first row gives column titles, which are matched without regard to case to a
 * fixed set of field codes. Each later row is parsed cell by cell into local values according to
 * its column's code, and the values are then copied onto a new header and saved with the well.
 * Latitude and longitude accept plain decimals or degree-minute-second text, and dates are tried
 * against several formats before falling back to epoch milliseconds. The dialog about spaces in
 * well names is shown at most once per read, and its answer is reused for later rows.
 */
package model3;

import com.valdetix.model3.well.WellDatum;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.DepthUnits;
import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/**
 * Read a file of well headers in Excel format (xls) and insert in the open database<br>
 */
public class WellHeaderXLS {
    /**
     * Get the names of the sheets in a file<br>
     * 
     * @param file file to get sheets from
     * @return string array of sheet names
     * @throws IOException passed on
     */
    public static String [] getSheets(File file) throws IOException {
        // Opens the workbook and fills an array sized by the sheet count with each sheet name, in
        // index order. It closes the workbook before returning, so only the names leave this
        // method; a workbook with no sheets gives an empty array.
        Workbook wb = WorkbookFactory.create(file);
        String [] s = new String[wb.getNumberOfSheets()];
        for (int j = 0; j < wb.getNumberOfSheets(); j++) s[j] = wb.getSheetName(j);
        wb.close();
        return s;
    }

    /**
     * Construct a WellHeaderXLS which will read the GridReader object and get the data from it<br>
     * 
     * @param ws the workspace to write the xls to
     * @param in the GridReader to read the xls from
     * @param defaultUnits The preferred units to use if none exists in the xls. Must be 'F' [default] or 'M'
     * @throws GridReaderException thrown by GridReader
     */
    @SuppressWarnings("unchecked")
    public WellHeaderXLS(SBdb ws, GridReader in, char defaultUnits) throws GridReaderException, SBException, SBPermissionException, SQLException {
        String cell;
        // Field codes start at 1 because a title position that matches no known title keeps the
        // int array default of 0, which the row switch sends to its default branch and ignores.
        final int COL_CODE = 1, COL_GRIDX = 2, COL_GRIDY = 3, COL_LAT = 4, COL_LONG = 5, COL_OPER = 6, COL_NAME = 7, COL_ALTNAME = 8, COL_COUNTY = 9, COL_COUNTRY = 10, COL_TD = 11,
                COL_RTE = 12, COL_SPUD = 13, COL_COMP = 14, COL_FIELD = 15, COL_SB = 16, COL_GEODATUM = 17, COL_SL = 18, COL_OCS = 19, COL_KICKO = 20, COL_DATUM = 21,
                COL_AREA = 22, COL_BASIN = 23, COL_DEPTHUNITS = 24;
        // columnNames and columnType are parallel arrays: the title at index j gets the code
        // columnType[j], so both must keep 36 entries in the same order. Several titles share one
        // code; for example "Location" fills county, "Water depth" fills sea bed and "Elevation"
        // fills rotary table elevation.
        String columnNames[] = {"name", "altName", "alias", "code", "well code", "api", "well name", "wellnumber", "Surface X", "Surface Y", "lat", "latitude",
                "long", "longitude", "operator", "county", "country", "td", "rte", "Elevation", "SPUD date", "Completion date", "Field", "Location", "Water depth",
                "SB", "Geodatum", "Sea Level", "SL", "OCS", "OCS Number", "Kickoff", "Datum", "Area", "Basin", "Units"};
        int columnType[] = {COL_NAME, COL_ALTNAME, COL_ALTNAME, COL_CODE, COL_CODE, COL_CODE, COL_NAME, COL_NAME, COL_GRIDX, COL_GRIDY, COL_LAT, COL_LAT, COL_LONG,
                COL_LONG, COL_OPER, COL_COUNTY, COL_COUNTRY, COL_TD, COL_RTE, COL_RTE, COL_SPUD, COL_COMP, COL_FIELD, COL_COUNTY, COL_SB, COL_SB, COL_GEODATUM, COL_SL,
                COL_SL, COL_OCS, COL_OCS, COL_KICKO, COL_DATUM, COL_AREA, COL_BASIN, COL_DEPTHUNITS};
        boolean first = true;
        // Stays null until the user has answered the dialog for the first name containing "- ",
        // and then holds that answer for every later row of this read.
        Boolean removeWellNameSpace = null;
        int[] cols = null;
        while(in.nextRow()) {
            int i;
            if (first) {
                List<String> titles = new LinkedList<>();
                while ((cell = in.getNextCell()) != null) titles.add(cell);
                // Each title position gets the code of the first name it matches; the inner loop
                // stops at the first hit.
                cols = new int[titles.size()];
                for (i = 0; i < cols.length; i++) {
                    for (int j = 0; j < columnNames.length; j++) {
                        if (columnNames[j].equalsIgnoreCase(titles.get(i))) {
                            cols[i] = columnType[j];
                            break;
                        }
                    }
                }
                first = false;
            } else {
                if (cols == null) throw new SBException("No column titles in first row of file/sheet");
                i = 0;
                // These values are reset for every data row. Name and code start as empty strings
                // so the blank test after the row works, while the others start as null, meaning
                // the row did not supply them.
                String name = "", altName = "", code = "", OCS = null, geodatum = null, depthDatum = null, area = null, basin = null;
                Double lat = null, lon = null;
                String operator = null, county = null, field = null, country = null, depthUnits = null;
                Double td = null, sb = null, rte = null, sl = null, kicko = null;
                Double gridX = null, gridY = null;
                Date spud = null, comp = null;
                // Each row starts from the caller's default unit, and a Units column can override
                // it for that row only.
                char units = defaultUnits;
                while ((cell = in.getNextCell()) != null) {
                    // A row with more cells than there are titles stops reading at the first extra
                    // cell, so any later cells on that row are dropped.
                    if (i >= cols.length) {
                        System.out.println("Line for cell: " + cell + " Exceeds titles length");
                        break;
                    }
                    // When two titles map to the same code, for example "name" and "well name",
                    // the later non-empty cell in the row overwrites the earlier one.
                    if (cell != null && !cell.isEmpty()) {
                        switch (cols[i]) {
                            case COL_CODE:
                                code = cell;
                                break;
                            case COL_GRIDX:
                                // A NumberFormatException is an IllegalArgumentException, so a
                                // non-numeric cell only prints a message and leaves the value
                                // null, and the header keeps its own value.
                                try {
                                    gridX = Double.parseDouble(cell);
                                } catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_GRIDY:
                                try {
                                    gridY = Double.parseDouble(cell);
                                } catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_LAT:
                                try {
                                    lat = Double.parseDouble(cell);
                                    // Rounds to six decimal places; for example 51.1234567 becomes
                                    // 51123456.7, which rounds to 51123457, giving 51.123457.
                                    lat = Math.round(lat * 1000000.0) / 1000000.0;
                                }
                                catch (IllegalArgumentException p) {
                                    // If the text is not a plain number, it is tried as degrees,
                                    // minutes and seconds. If that also fails, both messages are
                                    // printed and lat stays null.
                                    try {
                                        lat = convertCoord(cell, true);
                                    }
                                    catch (NumberFormatException e) {
                                        System.out.println(e.getMessage());
                                        System.out.println(p.getMessage());
                                    }
                                }
                                break;
                            case COL_LONG:
                                try {
                                    lon = Double.parseDouble(cell);
                                    lon = Math.round(lon * 1000000.0) / 1000000.0;
                                }
                                catch (IllegalArgumentException p) {
                                    try {
                                        lon = convertCoord(cell, false);
                                    }
                                    catch (NumberFormatException e) {
                                        System.out.println(e.getMessage());
                                        System.out.println(p.getMessage());
                                    }
                                }
                                break;
                            case COL_OPER:
                                operator = cell;
                                break;
                            case COL_NAME:
                                // The name is trimmed first. If the user agrees, every "- "
                                // becomes "-"; for example "A- 12" turns into "A-12".
                                name = cell.trim();
                                if (name.contains("- ")) {
                                    if (removeWellNameSpace == null) {
                                        if (JOptionPane.showConfirmDialog(null, "Remove embedded spaces in well names like: " + name + "?", "XLS Reader", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                                            removeWellNameSpace = true;
                                        else removeWellNameSpace = false;
                                    }
                                    if (removeWellNameSpace) name = name.replace("- ", "-");
                                }
                                break;
                            case COL_ALTNAME:
                                altName = cell;
                                break;
                            case COL_COUNTY:
                                county = cell;
                                break;
                            case COL_COUNTRY:
                                country = cell;
                                break;
                            case COL_TD:
                                try {
                                    td = Double.parseDouble(cell);
                                }
                                catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_RTE:
                                try {
                                    rte = Double.parseDouble(cell);
                                }
                                catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_SPUD:
                                spud = parseDate(cell);
                                break;
                            case COL_COMP:
                                comp = parseDate(cell);
                                break;
                            case COL_FIELD:
                                field = cell;
                                break;
                            case COL_SB:
                                try {
                                    sb = Double.parseDouble(cell);
                                }
                                catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_GEODATUM:
                                geodatum = cell;
                                break;
                            case COL_SL:
                                try {
                                    sl = Double.parseDouble(cell);
                                }
                                catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_OCS:
                                OCS = cell;
                                break;
                            case COL_KICKO:
                                try {
                                    kicko = Double.parseDouble(cell);
                                }
                                catch (IllegalArgumentException p) {
                                    System.out.println(p.getMessage());
                                }
                                break;
                            case COL_DATUM:
                                depthDatum = cell;
                                break;
                            case COL_AREA:
                                area = cell;
                                break;
                            case COL_BASIN:
                                basin = cell;
                                break;
                            case COL_DEPTHUNITS:
                                depthUnits = cell;
                                break;
                            default:
                                break;
                        }
                        // The column index advances for empty and non-empty cells alike, so later
                        // cells stay aligned with their titles.
                        i++;
                    } else i++;     // If cell is empty, still increment column number
                }
                // A row becomes a well only when it has a non-blank name or code. Other rows,
                // including fully empty ones, create nothing.
                if (!name.isBlank() || !code.isBlank()) {
                    WsWell well = ws.addWellToWorkspace(0, null);
                    com.valdetix.model3.well.WellHeader wh = new com.valdetix.model3.well.WellHeader();
                    System.out.println("Setting well name as: " + name);
                    wh.setWellName(name);
                    wh.setWellCode(code);
                    if (depthUnits != null) {
                        // A units text that DepthUnits cannot parse is handled inside that call;
                        // the character it returns replaces the default for this row.
                        units = DepthUnits.parseDepthUnitsFromString(depthUnits).getChar();
                    }
                    wh.setUnits(com.valdetix.util.depth.DepthUnits.getUnits(units));
                    wh.setWellAltName(altName);
                    wh.setCounty(county);
                    wh.setField(field);
                    wh.setOcs(OCS);
                    wh.setCountry(country);
                    // Depth values are passed to DepthUtils.convToM together with this row's unit
                    // character before being stored on the header.
                    if (td != null) wh.setTerminalDepth(DepthUtils.convToM(td, units));
                    if (sb != null) wh.setSeaBed(DepthUtils.convToM(sb, units));
                    if (sl != null) wh.setSeaLevel(DepthUtils.convToM(sl, units));
                    if (rte != null) wh.setRotaryTableElevation(DepthUtils.convToM(rte, units));
                    if (kicko != null) wh.setKickOff(DepthUtils.convToM(kicko, units));
                    if (gridX != null) wh.setGridX(gridX);
                    if (gridY != null) wh.setGridY(gridY);
                    if (lat != null) wh.setLat_dec(lat);
                    if (lon != null) wh.setLong_dec(lon);
                    if (operator != null) wh.setOperator(operator);
                    if (geodatum != null) wh.setGeoDatum(geodatum);
                    if (basin != null) wh.setBasin(basin);
                    if (area != null) wh.setArea(area);
                    // The Date is turned into a calendar day in the system default zone.
                    // SimpleDateFormat also parses in that zone by default, so a date read as
                    // local midnight keeps its day.
                    if (spud != null) wh.setSpudDate(spud.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                    if (comp != null) wh.setCompletionDate(comp.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                    if (depthDatum != null) {
                        // A datum text that WellDatum.parse returns null for leaves the header's
                        // datum unchanged rather than clearing it.
                        WellDatum parsedDatum = WellDatum.parse(depthDatum);
                        if(parsedDatum!=null) wh.setDatum(parsedDatum);
                    }
                    try {
                        // An InvalidFieldException is rethrown as SBException, which ends the
                        // whole read. Wells added for earlier rows remain in the workspace.
                        well.update(wh);
                    } catch (InvalidFieldException e) {
                        throw new SBException("Error updating well header", e);
                    }
                    well.loadInterps();
                }
            }
        }
    }

    /**
     Regex for TO_DMS conversion in decimal degrees
     */
    private static final Pattern DMS_LAT_PATTERN = Pattern.compile("(-?)([0-9]{1,2})°([0-5]?[0-9])'([0-5]?[0-9]\\.[0-9]{1,})\"([NS])\\s*");
    /**
     * Both patterns need a degree sign, a minute mark and a seconds mark. The seconds must contain
     * a decimal point followed by at least one digit, and the whole text must end with a
     * hemisphere letter plus optional trailing whitespace. The longitude degrees allow up to three
     * digits with a leading 0 or 1, and values above 180 are rejected later by convertCoord.
     */
    private static final Pattern DMS_LONG_PATTERN = Pattern.compile("(-?)([0-1]?[0-9]{1,2})°([0-5]?[0-9])'([0-5]?[0-9]\\.[0-9]{1,})\"([EW])\\s*");

    /**
     * Group 1 is the optional minus sign and group 5 the hemisphere letter. The sign and the
     * direction factor are multiplied. For example 51°30'15.5"N gives 51 + 30/60 + 15.5/3600 =
     * 51.50430555…, which rounds to 51.504306. The offset is 0 at each call shown here.
     */
    private double toDouble(Matcher m, int offset) {
        int sign = "".equals(m.group(1+offset)) ? 1 : -1;
        double degrees   = Double.parseDouble(m.group(2+offset));
        double minutes   = Double.parseDouble(m.group(3+offset));
        double seconds   = Double.parseDouble(m.group(4+offset));
        int direction = ("NE".contains(m.group(5+offset))) ? 1 : -1;

        double dms = (sign * direction) * (degrees + minutes / 60 + seconds / (60 * 60));
        // Round to 6 decimal places
        return Math.round(dms * 1000000.0) / 1000000.0;
    }
    /**
     * Check if the String contains D°M'S" coordinates and convert to decimal
     * 
     @param dms The string to parse
     @param isLatitude if true, parse as latitude else parse as longitude
     @return decimal degrees.
     which will be negative in the Southern hemisphere
     */
    public double convertCoord(String dms, boolean isLatitude) {
        // The trimmed text must match the whole pattern. A text that does not match, or a value
        // beyond ±90 for latitude or ±180 for longitude, throws NumberFormatException, which the
        // row parser catches.
        Double dDMS = null;
        if (isLatitude) {
            Matcher mLat = DMS_LAT_PATTERN.matcher(dms.trim());
            if (mLat.matches()) dDMS = toDouble(mLat, 0);
        }
        else {
            Matcher mLong = DMS_LONG_PATTERN.matcher(dms.trim());
            if (mLong.matches()) dDMS = toDouble(mLong, 0);
        }
        if (dDMS == null || (isLatitude && Math.abs(dDMS) > 90.0) || (!isLatitude && Math.abs(dDMS) > 180.0)) {
            throw new NumberFormatException("Invalid latitude or longitude");
        }
        return dDMS;
    }

    /**
     * The formats are tried in array order, and the first one that parses wins. The instances
     * belong to each reader object and are reused for every date cell it reads.
     */
    SimpleDateFormat[] dfs = {new SimpleDateFormat("dd.MM.yyyy"),new SimpleDateFormat("yyyy/MM/dd"), new SimpleDateFormat("MMM dd yyyy", Locale.US), new SimpleDateFormat("MMM dd yyyy", Locale.UK)};

    /**
     * Takes a date string and outputs a date. Tries a bunch of different formats to parse string
     * 
     @param cell the String object to convert to date
     @return null if failed or Date if it succeeded
     */
    final Date parseDate(String cell) {
        // Each format is tried until one succeeds. For example "03.04.2015" is taken by the first
        // format as 3 April 2015. If every format fails, the text is read as milliseconds since
        // the epoch, so "0" gives the epoch instant. If that also fails, the last format's message
        // and the number error are printed and null is returned.
        Date d = null;
        String parseMessage = "";
        boolean parseException = false;
        for (SimpleDateFormat df : dfs) {
            try {
                d = df.parse(cell);
                parseException = false;
                break;
            } catch (ParseException p) {
                parseException = true;
                parseMessage = p.getMessage();
            }
        }
        if (parseException)
            try {
                d = new Date(Long.parseLong(cell));
            } catch (NumberFormatException p) {
                System.out.println(parseMessage);
                System.out.println(p.getMessage());
            }
        return d;
    }
}
