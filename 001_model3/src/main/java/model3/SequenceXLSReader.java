package model3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.InvalidFieldException;
import util.SBException;

/**
 * Class for reading Excel files specifying sequence schemes
 */
public class SequenceXLSReader
{

    private SequenceXLSReader()
    {
    }

    /**
     * Read an xls file, parse the IGDScheme surfaces on the way so that they can be
     * added to the workspace
     *
     * @param ws the workspace
     * @param file the file with the sequence info to load
     * @param appendTypes whether the surface type should be appended to surface names that don't already contain it
     * 
     * @throws SBException thrown if the sequence scheme within the XLS file cannot be read
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SQLException
     * @throws InvalidFormatException
     */
    public static void read(SBdb ws, File file, boolean appendTypes)
            throws SBException, FileNotFoundException, IOException,
                   SQLException, InvalidFormatException
    {
        InputStream is = new FileInputStream(file);
        // May throw InvalidFormatException here if not xls
        Workbook wb = WorkbookFactory.create(is);
        // The workbook is fully built before the stream is closed.
        is.close();

        String name = file.getName();
        // The extension is only stripped when the last dot is past the second character, so names
        // like ".xls" or "a.xls" keep their dot.
        if (name.lastIndexOf('.') > 1)
        {
            name = name.substring(0, name.lastIndexOf('.'));
        }

        // create the scheme
        IGDScheme scheme = new IGDScheme(ws, IGDInterval.IGD_SEQUENCE, name, "", 
                null, IGDScheme.SequenceType.DEPOSITIONAL, 0);
        // The scheme always gets ID 1 here.
        scheme.setSchID(1);
        
        // only one scheme is read from the xls file
        Sheet sheet = wb.getSheetAt(0);
        parseSheet(ws, sheet, scheme, appendTypes);
        
        // if any surfaces were added to the scheme it needs to be added
        // to the workspace
        if (!scheme.getSurfaces().isEmpty())
        {   // add the scheme to the workspace
            // A sheet that yields no surfaces adds no scheme to the workspace.
            ws.addIGDScheme(scheme);
        }
        
    }       // END read METHOD
    
    
    /**
     * Parse surfaces from an Excel worksheet
     * 
     * @throws SBException
     */
    private static void parseSheet(SBdb ws, Sheet sheet, IGDScheme scheme, boolean appendTypes)
            throws SBException, FileNotFoundException, IOException, SQLException
    {

        // parse the column titles, so that we know what each column means
        Row titleRow = sheet.getRow(0);
        if (titleRow == null)
        {
            System.out.println("column titles null");
            return;
        }
        
        // iterate through the cells and get the titles of the columns
        String[] colNames = new String[Math.max(20, titleRow.getLastCellNum() + 1)];
        int maxCol = 0;
        for (short i = titleRow.getFirstCellNum(); 
                i <= titleRow.getLastCellNum(); i++)
        {
            Cell cell = titleRow.getCell(i);
            if (cell != null)
            {
                // Title cells must hold text, otherwise getStringCellValue throws.
                colNames[i] = cell.getStringCellValue();
                maxCol = i;
            }
        }

        // now identify the columns for important information
        ColType[] columns = new ColType[maxCol+1];
        // Any non-empty title that matches no known column throws IllegalArgumentException, which
        // stops the whole read; a column without a title is left null and its cells are passed over.
        for (int i=0; i <= maxCol; i++)
            columns[i] = StringUtils.isEmpty(colNames[i]) ? null : ColType.getColumnType(colNames[i]);
        
        // cycle through the rows and record the information
        for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++)
        {
            Row row = sheet.getRow(nRow);
            if (row == null)
                continue;
            
            // A row with a bad field is reported and skipped, leaving the remaining rows to be
            // read.
            try
            {
                Surface.Builder b = parseSurface(ws, row, columns, appendTypes);
                if (b != null)
                    scheme.addSurface(b);
            }
            catch (InvalidFieldException e)
            {
                System.out.println(e.getMessage());
            }
        }
    }       // END parseSheet METHOD

    
    
    /**
     * Attempt to parse surface details from a row in an Excel spreadsheet
     * 
     * @param ws
     * @param row the current row in the spreadsheet
     * @param columns the known columns, as identified with their titles
     * @param appendTypes if the surface name doesn't contain the surface type,
     * the type should be appended to the name
     * 
     * @return the surface builder (or null)
     */
    private static Surface.Builder parseSurface(SBdb ws, Row row, ColType[] columns, boolean appendTypes) 
            throws SBException, SQLException
    {
        // attempt to build the surface using the following data in the 
        // Excel sheet
        Surface.Builder builder = new Surface.Builder(ws);
        
        // go through the row and collect all of the information
        for (short i = (short) Math.max(row.getFirstCellNum(), 0); i < columns.length; i++)
        {
            Cell cell = row.getCell(i);
            if (cell == null || columns[i] == null)
                continue;
            switch (columns[i])
            {
                case NAME:
                    System.out.println(cell.toString());
                    builder.name(cellText(cell));
                    break;
                case TYPE:
                    String surfaceName = cellText(cell);
                    // When the type cell gives no recognisable type, the type is looked for in the
                    // name instead, which works only if the name column came earlier in the row.
                    Surface.SurfaceType type = Surface.SurfaceType.parseType(surfaceName, null);
                    if (type == null && !builder.getName().isEmpty())
                        type = Surface.SurfaceType.parseType(builder.getName(), null);
                    builder.type(type);
                    break;
                case MAGNITUDE:
                    System.out.println("Magnitude: " + cell.toString());
                    String magnitude = cellText(cell);
                    if (!StringUtils.isBlank(magnitude))
                    {
                        // Only "major" must match the whole cell, ignoring case; medium and minor
                        // are found anywhere in the text but must be lower case.
                        if (magnitude.equalsIgnoreCase("major"))
                            builder.magnitude(Surface.Magnitude.MAJOR.getValue());
                        else if (magnitude.contains("medium"))
                            builder.magnitude(Surface.Magnitude.MEDIUM.getValue());
                        else if (magnitude.contains("minor"))
                            builder.magnitude(Surface.Magnitude.MINOR.getValue());
                    }
                    break;
                case AGE:
                    System.out.println("Age: " + cell.toString());
                    Double age = null;
                    // Age may be a numeric cell or numeric text; text that fails to parse is
                    // reported and the age left unset.
                    if (cell.getCellType() == CellType.NUMERIC)
                    {
                        age = cell.getNumericCellValue();
                    }
                    else if (cell.getCellType() == CellType.STRING)
                    {
                        try
                        {
                            age = Double.parseDouble(cell.getStringCellValue());
                        }
                        catch (Exception ex)
                        {
                            System.out.println("Error parsing: " + ex.getMessage());
                        }
                    }
                    if (age != null)
                        builder.age(age);
                    break;
                default:
                    break;
            }

                       
        }       // ITERATE THROUGH THE CELLS IN THE CURRENT ROW

                
        // if we were able to find the surface name and type in the spreadsheet
        // return the builder, otherwise (no luck) we will ignore this row
        if (builder.getName().isEmpty() || builder.getType() == null)
        {
            System.out.println("Didn't build: '" + builder.getName() + "'" + " " + builder.getType());
            return null;
        }
        
        // include the surface type in the name if it isn't already there
        if (appendTypes && !builder.getName().contains(builder.getTypeString()))
            builder.name(builder.getName() + " " + builder.getTypeString());
        
        return builder;
    }       // END parseSurface METHOD

    /**
     * A numeric cell is read as Excel shows it, so 10 gives "10".
     */
    private static String cellText(Cell cell)
    {
        if (cell.getCellType() == CellType.NUMERIC)
            return new DataFormatter(Locale.US).formatCellValue(cell);
        return cell.getStringCellValue();
    }

    
    private enum ColType
    {
        NAME(new String[]
                {
                    "LABEL", "SURFACE", "NAME"
                }),
        TYPE(new String[]
                {
                    "TYPE", "SURFACE TYPE"
                }),
        MAGNITUDE(new String[]
                {
                    "MAGNITUDE"
                }),
        AGE(new String[]
                {
                    "AGE", "MA"
                });

        private String[] titles;

        ColType(String[] titles)
        {
            this.titles = titles;
        }

        /**
         * Titles match by prefix, ignoring case, and the longest matching prefix wins, so
         * "SURFACE TYPE" is taken as TYPE rather than NAME, and "Age (Ma)" is AGE.
         */
        static ColType getColumnType(String title) 
        {
            title = title.toUpperCase();
            ColType best = null;
            int bestLen = -1;
            for (ColType col : ColType.values())
                for (int i=0; i < col.titles.length; i++)
                    if (title.startsWith(col.titles[i]) && col.titles[i].length() > bestLen)
                    {
                        best = col;
                        bestLen = col.titles[i].length();
                    }
            if (best != null)
                return best;
            throw new IllegalArgumentException("Unrecognised column title: " + title);
        }
    }       // END ColType ENUM
    
    
}
