/*
 * Reads a spreadsheet or grid file of well headers, one well per row, and adds each row as a new
 * well in the given workspace. The first row is read as titles, and each title is turned into a
 * field code by a case-insensitive lookup in two parallel arrays. Every later row is split by
 * those codes into local values. Numbers and dates that fail to parse are printed and left unset
 * rather than stopping the import. Depth values pass through DepthUtils.convToM with the given
 * units before they reach the header, and the reader is closed in a finally block even if a row
 * throws.
 */
package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/**
 * Parse XLS (Excel) files of well headers and add them to a workspace
 *
 * The columns can be in any order, they just have to be supported by the
 * list below
 *
 */
public class WellHeaderXLS {

    /**
     * Constructor
     *
     * @param ws workspace to write to
     * @param file file to parse
     * @param units units used for depth fields
     * @throws GridReaderException
     * @throws util.SBException
     * @throws util.SBPermissionException
     * @throws SQLException
     */
    public WellHeaderXLS(SBdb ws, File file, char units) throws GridReaderException, SBException, SBPermissionException, SQLException {

        // Field codes start at 1 so that 0, the default value in a new int array, marks a title
        // that matched no known name. Such columns fall to the default branch of the switch below,
        // and their cells are dropped.
        final int COL_CODE = 1;
        final int COL_GRIDX = 2;
        final int COL_GRIDY = 3;
        final int COL_LAT = 4;
        final int COL_LONG = 5;
        final int COL_OPER = 6;
        final int COL_NAME = 7;
        final int COL_COUNTY = 8;
        final int COL_COUNTRY = 9;
        final int COL_TD = 10;
        final int COL_RTE = 11;
        final int COL_SPUD = 12;
        final int COL_COMP = 13;
        final int COL_FIELD = 14;
        final int COL_SB = 15;
        final int COL_GEODATUM = 16;
        final int COL_SL = 17;
        final int COL_OCS = 18;
        final int COL_KICKO = 19;



        //Possible column names we expect
        String[] columnNames = new String[] {   "name", "code", "well code", "api", "well name", "wellnumber", "Surface X", "Surface Y",
                                                "lat", "latitude", "long", "longitude", "operator", "county", "country", "td",
                                                "rte", "Elevation", "SPUD date", "Completion date", "Field", "Location",
                                                "Water depth", "SB", "Geodatum", "Sea Level", "SL", "OCS", "OCS Number", "Kickoff"};

        //types (especially date) from the first line to parse the data below.
        //Ordering here should match that above
        int[] columnType = new int[] {  COL_NAME, COL_CODE, COL_CODE, COL_CODE, COL_NAME,
                                        COL_NAME, COL_GRIDX, COL_GRIDY,
                                        COL_LAT, COL_LAT, COL_LONG, COL_LONG, COL_OPER,
                                        COL_COUNTY, COL_COUNTRY, COL_TD, COL_RTE, COL_RTE, //Elevation entered as RTE
                                        COL_SPUD, COL_COMP, COL_FIELD, COL_COUNTY, COL_SB, //Location enter as county
                                        COL_SB, COL_GEODATUM, COL_SL, COL_SL, COL_OCS,
                                        COL_OCS, COL_KICKO};

        // first marks the title row. cols holds, for each title position, the field code that
        // position maps to, and stays null until that row is read.
        boolean first=true;
        int[] cols = null;
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

        // get dsReader indicated by fileName
        GridReader in = null;

        try {
            // open dsReader indicated by fileName for reading
            in = GridReader.getGridReader(file.getPath(), null);


            // cycle through rows
            while (in.nextRow()) {

                // Title row: every cell is collected, then each title is compared with columnNames
                // ignoring case and takes the code at the same index in columnType. Several
                // spellings therefore share one field, e.g. "api", "code" and "well code" all give
                // COL_CODE. The break keeps the first match, and a title with no match leaves 0.
                if (first) {
                    List<String> titles = new LinkedList<>();
                    String cell;
                    while ((cell = in.getNextCell()) != null) {
                        titles.add(cell);
                    }
                    cols = new int[titles.size()];
                    for (int i = 0; i < cols.length; i++) {
                        for (int j = 0; j < columnNames.length; j++) {
                            if (columnNames[j].equalsIgnoreCase(titles.get(i))) {
                                cols[i] = columnType[j];
                                break;
                            }
                        }
                    }
                    first = false;
                } else {
                    if (cols == null) {
                        throw new SBException("No column titles in first row of file/sheet");
                    }
                    // i is the position of the current cell and indexes cols, so it must advance
                    // for every cell, filled or not.
                    int i = 0;
                    //variables
                    String name = "";
                    // name and code start as empty strings and are always written to the header
                    // below. The other fields start null and are only written when a cell supplied
                    // them, so the header keeps its own values otherwise.
                    String code = "";
                    String OCS = null;
                    Double lat = null;
                    Double lon = null;
                    String operator = null;
                    String county = null;
                    String field = null;
                    String country = null;
                    Double td = null;
                    Double sb = null;
                    Double rte = null;
                    Double sl = null;
                    Double gridX = null;
                    Double gridY = null;
                    Date spud = null;
                    Date comp = null;
                    String geodatum = null;

                    String cell;
                    while ((cell = in.getNextCell()) != null) {
                        // A row with more cells than there were titles stops at the first surplus
                        // cell, and the rest of that row is not read.
                        if (i >= cols.length) {
                            System.out.println("Line for cell: " + cell + " Exceeds titles length");
                            break;
                        }
                        // Empty cells still advance i so the following cells stay aligned with
                        // their titles; the matching field keeps its earlier value.
                        if (cell == null || cell.isEmpty()) {
                            //no empty cells
                            i++;
                            continue;
                        }

                        // When two titles map to the same code, e.g. "lat" and "latitude", the
                        // later non-empty cell in the row overwrites the earlier one.
                        switch (cols[i]) {
                            case COL_NAME:
                                name = cell;
                                break;
                            case COL_CODE:
                                code = cell;
                                break;
                            case COL_RTE:
                                // Double.parseDouble throws NumberFormatException, a subclass of
                                // IllegalArgumentException, for text such as "n/a". The message is
                                // printed and the value stays null. Every numeric case below
                                // follows the same pattern.
                                try {
                                    rte = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_GRIDX:
                                try {
                                    gridX = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_GRIDY:
                                try {
                                    gridY = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_LAT:
                                try {
                                    lat = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_LONG:
                                try {
                                    lon = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_OPER:
                                operator = cell;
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
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_FIELD:
                                field = cell;
                                break;
                            case COL_SB:
                                try {
                                    sb = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_GEODATUM:
                                geodatum = cell;
                                break;
                            case COL_SL:
                                try {
                                    sl = Double.parseDouble(cell);
                                }catch (IllegalArgumentException e){
                                    System.out.println(e.getMessage());
                                }
                                break;
                            case COL_OCS:
                                OCS = cell;
                                break;
                            case COL_SPUD:
                                try {
                                    // A date is first read with the day.month.year pattern of df.
                                    // If that fails, the cell is tried as a count of milliseconds
                                    // since the epoch, which suits a cell holding a raw number. If
                                    // both fail, both messages are printed and spud stays null.
                                    spud = df.parse(cell);
                                } catch (ParseException e) {
                                    try {
                                        spud = new Date(Long.parseLong(cell));
                                    }catch(NumberFormatException e2) {
                                        System.out.println(e.getMessage());
                                        System.out.println(e2.getMessage());
                                    }
                                }
                                break;
                            case COL_COMP:
                                try {
                                    // Same two-step parse as the spud date, falling back to epoch
                                    // milliseconds.
                                    comp = df.parse(cell);
                                } catch (ParseException e) {
                                    try {
                                        comp = new Date(Long.parseLong(cell));
                                    }catch(NumberFormatException e2) {
                                        System.out.println(e.getMessage());
                                        System.out.println(e2.getMessage());
                                    }
                                }
                                break;
                            default:
                            }


                        i++;

                    }

                    //So now populate the new well
                    WsWell well = ws.addWellToWorkspace(0, null);
                    // A new well is added for every data row, including a row whose cells are all
                    // empty, and its header is then filled from the values gathered above.
                    WellHeader wh = well.getHeader();

                    System.out.println("Setting well name as: "+name);
                    wh.setWellName(name);
                    wh.setWellCode(code);
                    // units records the unit the file's depths were written in. The depth values
                    // below are passed to DepthUtils.convToM with that same unit before they are
                    // stored.
                    wh.setWellUnits(units);
                    if(county != null){ wh.setCounty(county); }
                    if(field != null) { wh.setField(field);}
                    if(OCS != null) {wh.setOCS(OCS);}
                    if(country != null){ wh.setCountry(country); }
                    if(td != null) { wh.setTD(DepthUtils.convToM(td, units));}
                    if(sb != null) { wh.setSB(DepthUtils.convToM(sb, units));}
                    if(sl != null) {wh.setSL(DepthUtils.convToM(sl, units));}
                    if(rte != null) {wh.setRTE(DepthUtils.convToM(rte, units));}
                    // Grid coordinates are set only as a pair, so a row with only an X or only a Y
                    // leaves both unset.
                    if(gridX != null && gridY != null){ wh.setGrid(gridX, gridY);}
                    if(lat != null){  wh.setLat(lat);}
                    if(lon != null){ wh.setLong(lon);}
                    if(operator != null){ wh.setOper(operator);}
                    if(geodatum != null){ wh.setGeoDatum(geodatum);}
                    // A date the header rejects with SBException is shown in a warning dialog, and
                    // the import goes on. If the spud date is rejected, the completion date of
                    // that row is not set.
                    try {
                        if (spud != null) {
                            wh.setSpud(spud);
                        }
                        if (comp != null) {
                            wh.setComp(comp);
                        }
                    }catch(SBException ex){
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "XLS Reader", JOptionPane.WARNING_MESSAGE);
                    }
                    // loadInterps is called once per well, after its header values are set.
                    well.loadInterps();
                }
            }

        // close input dsReader
        } finally {

            // in stays null if getGridReader throws, so the null check keeps the finally block
            // from failing on close.
            if (in != null) {
                in.close();
            }

        }
    }
}
