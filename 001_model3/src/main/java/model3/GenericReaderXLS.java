/*
 * Builds workspace records from an Excel (HSSF) workbook read with Apache POI; all of the work
 * happens in the constructor. The constructor adds a well, loads its interpretations, empties the
 * caller's data-type set, and walks the sheets, but only sheet index 0 is parsed, by
 * parseBiofaciesSheet. That method turns rows of depth ranges into samples and into biozone and
 * sub-zone intervals on the well's first interpretation, with addInf packing each zone's text. The
 * surface, lithostratigraphy, chronostratigraphy and event parsers read a name from column 1 and
 * an age from column 2 and build schemes or a composite standard in the same workspace. Every
 * parser reports row problems on standard output and keeps going.
 */
package model3;

import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.sample.SampleType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

public class GenericReaderXLS {
 
    List nonInserts = new LinkedList();
    int donorSampleID=1;
    /**
     * The caller's own set: the constructor clears it and addDataType fills it, so after
     * construction the caller sees the data types this file produced.
     */
    Set dataTypes;
    int depthColumn=0;
    int splitFactorColumn=-1;
    int sampleTypeColumn=-1;
    int sampleWeightColumn=-1;
    int taxaColumn=1;
    /**
     * Workspace that every parser adds wells, schemes, samples and events to.
     */
    SBdb ws;
    
    /**
     * When the constructor returns, the well, its samples and its zones have already been written
     * to the workspace; no other call is needed.
     */
    public GenericReaderXLS(SBdb ws,String fileName,Set dataTypes) 
        throws SBException,
            FileNotFoundException,
            IOException,
            SQLException{
           
        WsWell well;
        
        this.dataTypes=dataTypes;
        this.ws=ws;

        new FileInputStream(fileName);
        POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(fileName));

        // The well is created before any sheet is read because parseBiofaciesSheet attaches
        // samples to it. loadInterps must run first because that parser takes interpretation 0
        // from the well.
        well=ws.addWellToWorkspace(0,fileName);
        well.loadInterps();

        HSSFWorkbook wb=new HSSFWorkbook(fs);

        // Clearing here drops anything the caller had put in the set, so it ends up holding only
        // this file's data types.
        dataTypes.clear();
        for (int j=0;j<wb.getNumberOfSheets();j++){
            HSSFSheet sheet = wb.getSheetAt(j);
            System.out.println("processing sheet: "+wb.getSheetName(j)+"\n");
            // Only the first sheet is parsed; every other sheet only has its name printed.
            switch(j){
                case 0:
                    this.parseBiofaciesSheet(sheet,well);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds a depositional sequence scheme under the given schID, then one surface per row that has
     * a name. Blank name or age cells become an empty name or age 0.
     */
    void parseSurfaceSheet(HSSFSheet sheet,int schID,String title) throws SBException, SQLException{

        int nRow;
        HSSFRow row;
        HSSFCell cell;
        String unitName;
        double age;

        IGDScheme scheme=new IGDScheme(ws,IGDInterval.IGD_SEQUENCE,title,
            "",null,IGDScheme.SequenceType.DEPOSITIONAL,0);

        scheme.setSchID(schID);
        ws.addIGDScheme(scheme);

        for (nRow=0;nRow<=sheet.getLastRowNum();nRow++){
            row=sheet.getRow(nRow);
            if (row !=null){
                cell=row.getCell(0);
                cell=row.getCell(1);
                unitName="";
                age=0;
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    unitName=cell.getStringCellValue();
                }
                cell=row.getCell(2);
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    age=cell.getNumericCellValue();
                }
                // A name with this prefix loses its first eleven characters.
                if (unitName.startsWith("0MY_")){
                    unitName=unitName.substring(11);
                }
                // Single quotes become backticks before the name is stored.
                unitName=unitName.replace("'","`");
                // Rows with no name are skipped even if they have an age.
                if (unitName.trim().length()==0) continue;
                try{
                    Surface.SurfaceType type=Surface.SurfaceType.SB;
                    // The type is chosen only by the suffix: "X MFS" becomes an MFS surface, and
                    // any other name becomes an SB surface.
                    if(unitName.endsWith("MFS")){
                        type=Surface.SurfaceType.MFS;
                    }
                    scheme.addSurface(new Surface.Builder(ws).name(unitName).age(age).type(type));
                }catch(Exception ex){
                    System.out.println("Error adding surface: "+unitName+" (age="+age+")" );
                }
            }
        }
    }

     /**
      * Column 0 holds a hierarchy code such as "L2". Everything after its first character is
      * parsed as the level, so "L2" gives 2. A code of one character or less throws and ends the
      * whole sheet. A blank code leaves the level at -1.
      */
     void parseLithoStratSheet(HSSFSheet sheet) throws SBException, SQLException{

        int nRow;
        HSSFRow row;
        HSSFCell cell;
        int hier;
        String unitName;
        double age;

        IGDScheme scheme=ws.addIGDScheme(3,"Contoso Lithostratigraphy","");

        for (nRow=0;nRow<=sheet.getLastRowNum();nRow++){
            row=sheet.getRow(nRow);
            if (row !=null){
                cell=row.getCell(0);//this is the hierarchy column
                hier=-1;
                if (cell!=null && cell.getCellType()!=CellType.BLANK){
                    String hierString=cell.getStringCellValue();
                    if (hierString.length()<=1) throw new SBException("Unrecognised hierarchy string: "+hierString);
                    hier=Integer.parseInt(hierString.substring(1));
                }
                cell=row.getCell(1);
                unitName="";
                age=0;
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    unitName=cell.getStringCellValue();
                }
                cell=row.getCell(2);
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    age=cell.getNumericCellValue();
                }
                if (unitName.startsWith("0MY_")){
                    unitName=unitName.substring(11);
                }
                unitName=unitName.replace("'","`");
                if (unitName.trim().length()==0) continue;
                // A name containing BASE_ does not add a unit. With BASE_ removed, it names an
                // existing unit, and that unit's lower age is set to this row's age. The BASE_ row
                // must therefore come after the row that added the unit, or only the "No unit
                // found" message is printed.
                if (unitName.contains("BASE_")){
                    unitName=unitName.replace("BASE_","");
                    IGDUnit unit=scheme.findUnit(unitName);
                    if (unit!=null){
                        unit.setLage(age);
                    }else{
                        System.out.println("No unit found for base: "+unitName+
                           " age="+age);
                    }
                }else{
                    try{
                        // New units get the row's age for both ends of their range; a later BASE_
                        // row can then set the lower age.
                        scheme.addUnit(new IGDUnit.Builder(scheme.getDatabase())
                            .age(age,age).name(unitName).hier(hier));
                    }catch(Exception ex){
                        System.out.println("Error adding unit: "+unitName+" (age="+age+")" );
                    }
                }
            }
        }


    }

    /**
     * Works like parseLithoStratSheet except that the hierarchy cell is numeric and is cast to
     * int, so 2.7 becomes level 2. The units go into a chronostratigraphic scheme.
     */
    void parseChronoStratSheet(HSSFSheet sheet) throws SBException, SQLException{
        int nRow;
        HSSFRow row;
        HSSFCell cell;
        int hier;
        String unitName;
        double age;

        IGDScheme scheme=ws.addIGDScheme(IGDInterval.IGD_CHRONOSTRAT,"Contoso Chronostratigraphy","");

        for (nRow=0;nRow<=sheet.getLastRowNum();nRow++){
            row=sheet.getRow(nRow);
            if (row !=null){
                cell=row.getCell(0);//this is the hierarchy column
                hier=-1;
                if (cell!=null && cell.getCellType()!=CellType.BLANK){
                    hier=(int)cell.getNumericCellValue();
                }
                cell=row.getCell(1);
                unitName="";
                age=0;
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    unitName=cell.getStringCellValue();
                }
                cell=row.getCell(2);
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    age=cell.getNumericCellValue();
                }
                if (unitName.startsWith("0MY_")){
                    unitName=unitName.substring(11);
                }
                unitName=unitName.replace("'","`");
                if (unitName.trim().length()==0) continue;
                if (unitName.contains("BASE_")){
                    unitName=unitName.replace("BASE_","");
                    IGDUnit unit=scheme.findUnit(unitName);
                    if (unit!=null){
                        unit.setLage(age);
                    }else{
                        System.out.println("No unit found for base: "+unitName+
                            " age="+age);
                    }
                }else{
                    try{
                        scheme.addUnit(new IGDUnit.Builder(scheme.getDatabase())
                            .age(age,age).name(unitName).hier(hier));
                    }catch(Exception ex){
                        System.out.println("Error adding unit: "+unitName+" (age="+age+")" );
                    }
                }
            }
        }
        }

    /**
     * Row 0 is a title. In each later row, columns 0 to 5 hold top depth, top sample number, base
     * depth, base sample number, zone name and sub-zone name. A zone name begins a new level-2
     * zone. That zone runs from that row's top sample to the base sample of the last row before
     * the next named zone. A sub-zone becomes a level-3 zone covering only its own row.
     */
    void parseBiofaciesSheet(HSSFSheet sheet,WsWell well) throws SBException, SQLException{
        int nRow;
        HSSFRow row;
        int col;
        HSSFCell cell;
        double value;
        String strg;
        double top,base;
        int topNo,baseNo;
        String zone,subZone;
        IGDIntervalZone.Builder zb;

        IGDScheme scheme=ws.addIGDScheme(IGDInterval.IGD_BIOZONE,"Biofacies","");
        
        
        // Recorded before any row is read, so the biozone type is reported even when the sheet has
        // no data rows.
        addDataType(SBdb.DTBIOZONE);
        Sample zoneTop=null,zoneBase=null,topSample,baseSample;
        String lastZone=null;
        WellInterp interp=well.getInterp(0);
        for(nRow=0;nRow<=sheet.getLastRowNum();nRow++){
            System.out.println("Row: "+nRow);
            row=sheet.getRow(nRow);
            if (nRow==0){
                System.out.println("Read title row");
                continue;
            }
            if (row!=null){
                System.out.print("Data in row: "+nRow);
                // value and strg are reset only once per row, so a cell of the wrong kind in a
                // later column reuses the last parsed number or text from that row.
                value=0;
                strg="";
                top=0;
                base=0;
                topNo=0;
                baseNo=0;
                zone=null;
                subZone="";
                for(col=0;col<6;col++){
                    cell=row.getCell(col);
                    if (cell!=null){
                        switch(cell.getCellType()){
                            // A blank cell leaves that field at its reset value: 0, null for zone,
                            // or "" for sub-zone.
                            case BLANK: continue;
                            case NUMERIC:
                                value=cell.getNumericCellValue();
                                break;
                            case STRING:
                                if (col<4){
                                    // Text in the four numeric columns is parsed as a number;
                                    // unparseable text throws NumberFormatException out of the
                                    // method.
                                    value=Double.parseDouble(cell.getStringCellValue());
                                }else{
                                    strg=cell.getStringCellValue();
                                }
                                break;
                            default:
                        
                        }
                        switch(col){
                            case 0: top=value; break;
                            case 1: topNo=(int)value; break;
                            case 2: base=value; break;
                            case 3: baseNo=(int)value; break;
                            case 4: zone=strg; break;
                            case 5: subZone=strg; break;
                        }
                        
                    }
                }

                /* Find top and base samples. If they exist use them, if not create them.*/
                try{
                    // Both depths are converted with unit code 'F'. An existing CO sample at that
                    // depth is reused, so shared boundaries between rows map to the same sample. A
                    // new one is created only when none exists, labelled with the row's sample
                    // number.
                    topSample=well.getSample(DepthUtils.convToM(top,'F'),null,SampleType.CO);
                    if (topSample==null){
                        Sample.Builder builder=new Sample.Builder().topDepth(DepthUtils.convToM(top,'F'))
                            .type(SampleType.CO).label(""+topNo);
                        topSample=well.addSample(builder,0,null);
                    }
                


                    baseSample=well.getSample(DepthUtils.convToM(base,'F'),null,SampleType.CO);
                    if (baseSample==null){
                        // The base sample is also created with the base depth as its top depth.
                        Sample.Builder builder=new Sample.Builder().topDepth(DepthUtils.convToM(base,'F'))
                            .type(SampleType.CO).label(""+baseNo);
                        baseSample=well.addSample(builder,0,null);
                    }

                    if (zone!=null && !zone.isEmpty()){
                        // A new zone name closes the previous zone. For example, if zone A is
                        // named on a row spanning 100 to 110, the next row spans 110 to 120 with
                        // no name, and zone B starts on a row spanning 120 to 130, then A is added
                        // from the sample at 100 to the sample at 120.
                        if (zoneTop!=null){
                            /* zone is completed*/
                            zb=new IGDIntervalZone.Builder(ws,IGDInterval.IGD_BIOZONE,zoneTop,zoneBase,
                                2,scheme.getID());
                        
                            this.addInf(zb, lastZone);
                            interp.addZone(zb,well);
                        }
                        lastZone=zone;
                        zoneTop=topSample;
                    }
                    // Moves the open zone's base down on every row, named or not.
                    zoneBase=baseSample;
                    if (subZone!=null && !subZone.isEmpty()){
                        zb=new IGDIntervalZone.Builder(ws,IGDInterval.IGD_BIOZONE,topSample,baseSample,
                            3,scheme.getID());
                        this.addInf(zb, subZone);
                        interp.addZone(zb,well);
                    }
                }catch(SBPermissionException ex){
                    System.out.println("PermissionException: "+ex.toString());
                }catch(InvalidFieldException ex){
                    System.out.println("Invalid: "+ex.toString());
                }
            }
        }
        // The last open zone has no following name to close it, so it is added here after all
        // rows.
        if (zoneTop!=null){
            /* zone is completed*/
            zb=new IGDIntervalZone.Builder(ws,IGDInterval.IGD_BIOZONE,zoneTop,zoneBase,
                2,scheme.getID());
            this.addInf(zb, lastZone);
            try{
                interp.addZone(zb,well);
            }catch(InvalidFieldException ex){
                System.out.println("Invalid: "+ex.toString());
            }
        }
    }

    /**
     * Text of up to 80 characters goes whole into the upper field. Longer text is split on single
     * spaces. Each word goes to the upper field if the upper text plus the word stays under 81
     * characters, otherwise to the lower field under the same test, and otherwise it is dropped
     * with a message. Because each word tries the upper field first, a short word can land there
     * after earlier words went to the lower one.
     */
    void addInf(IGDIntervalZone.Builder zb,String inf){
        String[] s;
        String uinf,linf;
        // Over 160 characters only prints a warning; the split below still runs and drops whatever
        // does not fit.
        if (inf.length()>160){
            System.out.println("Warning: can't add zone: "+inf);
        }
        if (inf.length()>80){
            s=inf.split(" ");
            uinf="";
            linf="";
            for(int i=0;i<s.length;i++){
                if ((uinf+s[i]).length()<81){
                    uinf+=s[i]+" ";
                }else if ((linf+s[i]).length()<81){
                    linf+=s[i]+" ";
                }else{
                    System.out.println("Can't fit string: "+s[i]);
                }
            }
            zb.uppInf(uinf).lowInf(linf);
        }else{
            zb.uppInf(inf);
        }
    }

    /**
     * Builds one composite standard, from age 0 to 542, containing one SINGLE event for each
     * non-null row from index 2 on. Rows 0 and 1 are skipped.
     */
    void parseEventSheet(HSSFSheet sheet) throws SBException, SQLException, 
      InvalidFieldException, SBPermissionException{
        
        int nRow;
        HSSFRow row;
        HSSFCell cell;
        String eventName;
        double age;
        
    
        // Events are loaded from the workspace before any lookup by name.
        ws.getSBEvents(true);
        LinkedList<CompositeStandardEvent.Builder> builders = new LinkedList<>();
        for (nRow=2;nRow<=sheet.getLastRowNum();nRow++){
            System.out.println("Row: "+nRow);
            row=sheet.getRow(nRow);
            if (row !=null){
                cell=row.getCell(1);
                eventName="";
                age=0;
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    eventName=cell.getStringCellValue();
                }
                cell=row.getCell(2);
                if (cell !=null && cell.getCellType()!=CellType.BLANK){
                    age=cell.getNumericCellValue();
                }
                if (eventName.startsWith("0MY_")){
                    // Here the prefix removed is just the four characters of "0MY_".
                    eventName=eventName.substring(4);
                }
                System.out.println("Read event: "+eventName+" at age: "+age);
                eventName=eventName.replace("'","`");
                // Events are matched by name; a missing one is created and then used. Unlike the
                // other parsers, rows with an empty name are not skipped.
                SBEvent event = ws.getSBEvent(eventName);
                if(event == null){
                    event = ws.addSBEvent(new SBEvent.Builder()
                            .name(eventName).desc("Contoso Std.").isGenerate(false));
                }
                // The age read from column 2 becomes the event's position on the composite
                // standard.
                builders.add(new CompositeStandardEvent.Builder().event(event).type(EventType.SINGLE).csu(age));
                
            }
        }
        ws.addCompositeStandard("Contoso std. events", 0., 542., 0., 0., true, builders, null, 0, null);
    }


    /**
     * Adds the type to the caller's set; a type already present is left as it is.
     */
    void addDataType(int dType){
        if (!dataTypes.contains(dType)){
            dataTypes.add(dType);
        }
    }
}
