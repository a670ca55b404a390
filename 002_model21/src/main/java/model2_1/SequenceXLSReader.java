/*
 * Reads the first sheet of a spreadsheet into a depositional IGD scheme named after the file. Row
 * 0 holds column titles, which are mapped to ColType values. Each later row is turned into a
 * Surface.Builder, and rows without both a name and a type are skipped. The scheme is added to the
 * workspace only if at least one surface was built.
 */
package model2_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.h2.util.StringUtils;

import util.InvalidFieldException;
import util.SBException;

public class SequenceXLSReader
{
  private SequenceXLSReader(){ }

  public static void read(SBdb ws, File file, boolean appendTypes) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFormatException
  {

    InputStream is = new FileInputStream(file);
    // The stream can be closed at once because the whole workbook is already in memory.
    Workbook wb = WorkbookFactory.create(is);
    is.close();
    
    String name = file.getName();
    // The extension is cut only when the last dot is past index 1, so seq.xlsx gives seq but a.xls
    // keeps its full name.
    if(name.lastIndexOf('.') > 1) name = name.substring(0, name.lastIndexOf('.'));

    IGDScheme scheme = new IGDScheme(ws, 10, name, null, IGDScheme.SequenceType.DEPOSITIONAL, 0);
    scheme.setSchID(1);
    parseSheet(ws, wb.getSheetAt(0), scheme, appendTypes);
    if(!scheme.getSurfaces().isEmpty()) ws.addIGDScheme(scheme);
    
  }


  private static void parseSheet(SBdb ws, Sheet sheet, IGDScheme scheme, boolean appendTypes) throws SBException, FileNotFoundException, IOException, SQLException
  {

    Row titleRow = sheet.getRow(0);
    if(titleRow == null)
    {
      System.out.println("column titles null");
      return;
    }

    String[] colNames = new String[20];
    int maxCol = 0;

    // In POI getLastCellNum is one past the last cell, so on the last pass getCell returns null
    // and is skipped.
    for(short cellNum = titleRow.getFirstCellNum(); cellNum <= titleRow.getLastCellNum(); cellNum++)
    {
      Cell cell = titleRow.getCell(cellNum);
      
      if(cellNum >= colNames.length) System.out.println("CellNumber: "+cellNum+" exceeds column title length!");
      if(cell != null)
      {
        colNames[cellNum] = cell.getStringCellValue();
        // maxCol ends as the highest column that has a title cell, and the columns array is sized
        // from it.
        maxCol = cellNum;
      }
    }

    ColType[] columns = new ColType[maxCol+1];
    // Every non-empty title up to maxCol must be recognised, else IllegalArgumentException is
    // thrown; a gap is left null and its cells are passed over.
    for(int i = 0; i <= maxCol; i++) columns[i] = StringUtils.isNullOrEmpty(colNames[i]) ? null : ColType.getColumnType(colNames[i]);
    
    // Data starts at row 1 and getLastRowNum is inclusive. A row with an InvalidFieldException is
    // logged and skipped, and the other rows are still read.
    for(int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++)
    {
      Row row = sheet.getRow(nRow);
      if(row != null)
      {
        try
        {
          Surface.Builder b = parseSurface(ws, row, columns, appendTypes);
          if(b != null) scheme.addSurface(b);
        }
        catch(InvalidFieldException e)
        {
          System.out.println(e.getMessage());
        }
      }
    }



  }

  private static Surface.Builder parseSurface(SBdb ws, Row row, ColType[] columns, boolean appendTypes) throws SBException, SQLException
  {
    Surface.Builder builder = new Surface.Builder(ws);

    // getFirstCellNum is -1 for an empty row, hence the clamp to 0. Cells beyond the last titled
    // column are ignored.
    for(short cellNum = (short)Math.max(0, row.getFirstCellNum()); cellNum < columns.length; cellNum++)
    {
      Cell cell = row.getCell(cellNum);

      if(cell != null && columns[cellNum] != null) 
      {
        switch(columns[cellNum])
        {
          case  NAME:
            System.out.println(cell.toString());
            builder.name(cellText(cell));
            break;
          // An unknown type falls back to parsing the name. This only works when the name column
          // is to the left, because cells are read left to right.
          case TYPE:
            String surfaceName = cellText(cell);
            Surface.SurfaceType type = Surface.SurfaceType.parseType(surfaceName, null);
            if((type == null) && !builder.getName().isEmpty()) type = Surface.SurfaceType.parseType(builder.getName(), null);
            builder.type(type);
            break;
          // A numeric cell is used as it is. A text cell is parsed, and text that cannot be parsed
          // is logged and leaves the age unset.
          case  AGE:
            System.out.println("Age: "+cell.toString());
            Double age = null;
            if(cell.getCellType() == CellType.NUMERIC) age = cell.getNumericCellValue();
            else if(cell.getCellType() == CellType.STRING)
            {
              try{
                age = Double.parseDouble(cell.getStringCellValue());
              }
              catch(Exception ex)
              {
                System.out.println("Error parsing: "+ex.getMessage());
              }
            }
            if(age != null) builder.age(age);
            
            break;
          // major is matched as a whole word ignoring case, while medium and minor are matched as
          // lowercase substrings, so Minor matches none of them.
          case MAGNITUDE:
            System.out.println("Magnitude: "+cell.toString());
            String magnitude = cellText(cell);
            if(!StringUtils.isNullOrEmpty(magnitude))
            {
              if(magnitude.equalsIgnoreCase("major"))
              {
                builder.magnitude(Surface.Magnitude.MAJOR.getValue());
              }
              else if(magnitude.contains("medium"))
              {
                builder.magnitude(Surface.Magnitude.MEDIUM.getValue());
              }
              else if(magnitude.contains("minor"))
              {
                builder.magnitude(Surface.Magnitude.MINOR.getValue());
              }
            }
        }
      }
    }

    // When appendTypes is set and the name lacks the type string, the type is added to the name:
    // name S1 with type string X becomes "S1 X".
    if(!builder.getName().isEmpty() && (builder.getType() != null))
    {
      if(appendTypes && !builder.getName().contains(builder.getTypeString()))
      {
        builder.name(builder.getName()+" "+builder.getTypeString());
      }
    }
    else
    {
      System.out.println("Didn't build: '"+builder.getName()+"' "+builder.getType());
      return null;
    }
        
    return builder;
  }
  
  /**
   * Numbers are formatted as the sheet shows them, so an integer label comes out as "12" rather
   * than "12.0".
   */
  private static String cellText(Cell cell)
  {
    if(cell.getCellType() == CellType.NUMERIC) return new DataFormatter().formatCellValue(cell);
    return cell.getStringCellValue();
  }

  private enum ColType
  {
    TYPE(new String[]{"TYPE", "SURFACE TYPE"}),
    NAME(new String[]{"LABEL", "SURFACE", "NAME"}),
    MAGNITUDE(new String[]{"MAGNITUDE"}),
    AGE(new String[]{"AGE", "MA"});
    
    private String[] titles;
    ColType(String[] titles)
    {
      this.titles = titles;
    }

    /**
     * Titles are matched as upper-case prefixes in declaration order. This order matters:
     * MAGNITUDE is tested before AGE, whose prefix MA would otherwise claim it, and "SURFACE TYPE"
     * reaches TYPE before NAME's "SURFACE".
     */
    static ColType getColumnType(String title)
    {
      
      title = title.toUpperCase();
      for(ColType col : values())
      {
        for(int i = 0; i < col.titles.length; i++)
        {
          if(title.startsWith(col.titles[i])) return col;
        }
      }
      throw new IllegalArgumentException("Unrecognised column title: "+title);
    }
    
    
   
  }
  
  
  
  
  
  
  
}
