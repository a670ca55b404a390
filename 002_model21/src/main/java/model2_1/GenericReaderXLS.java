/*
 * Builds a well and its biofacies zones from the first sheet of an Excel (.xls) workbook read with
 * Apache POI. The constructor opens the file, adds a well named after the file to the workspace,
 * loads its interpretations, empties the caller's data type set and passes sheet 0 to
 * parseBiofaciesSheet. Later sheets are only announced on standard output. The other parse methods
 * turn sheets of surfaces, stratigraphic units or events into workspace schemes or a composite
 * standard. All of them write through the shared ws workspace, and addDataType records in the
 * caller's set which data types were read.
 */
package model2_1;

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

/** Reader for excel spread sheet data. Only the first sheet is read, as biofacies zones.
 */
public class GenericReaderXLS 
{
    List nonInserts = new LinkedList();
    int donorSampleID = 1;
    /**
     * The caller's set, kept by reference: the constructor empties it and addDataType refills it,
     * so afterwards the caller sees only the types found while parsing.
     */
    Set dataTypes;
    int depthColumn = 0;
    int splitFactorColumn = -1;
    int sampleTypeColumn = -1;
    int sampleWeightColumn = -1;
    int taxaColumn = 1;
    
    SBdb ws;

    /**
     * The well is added to the workspace before the workbook is built, so an error thrown while
     * building it still leaves that well in place.
     */
    public GenericReaderXLS( SBdb ws, String fileName, Set dataTypes )
	    throws SBException, FileNotFoundException, IOException, SQLException{
	
	this.dataTypes = dataTypes;
	this.ws = ws;
	
	POIFSFileSystem fs;
	fs = new POIFSFileSystem( new FileInputStream( fileName ) );
	
		// Create the new well
		WsWell well = ws.addWellToWorkspace(0, fileName);
		well.loadInterps();

	HSSFWorkbook wb = new HSSFWorkbook( fs );
	dataTypes.clear();
	for( int j = 0; j < wb.getNumberOfSheets(); j++ ){
	    HSSFSheet sheet = wb.getSheetAt( j );
	    System.out.println("processing sheet: "+wb.getSheetName( j )+"\n");
	    switch( j ){
		case 0:
		    parseBiofaciesSheet( sheet, well );
		    break;
	    }
	}
    }
    
    /**
     * Adds a depositional scheme with the given ID and title, then one surface per row whose
     * column 1 holds a name, aged from column 2 (0.0 when blank). Rows whose name is blank or only
     * whitespace are skipped. A surface that fails to add is printed without stopping the sheet.
     */
    void parseSurfaceSheet( HSSFSheet sheet, int schID, String title )throws SBException, SQLException {
	
	IGDScheme scheme = new IGDScheme(ws,10,title,null,
	    IGDScheme.SequenceType.DEPOSITIONAL,0);
	scheme.setSchID( schID );
	ws.addIGDScheme( scheme );
	
	for (int nRow = 0; nRow <= sheet.getLastRowNum(); ++nRow) {
	    HSSFRow row = sheet.getRow(nRow);

	    if (row != null) {
		HSSFCell cell = row.getCell(0);
		cell = row.getCell( 1 );
		String surfaceName = "";
		double age = 0.0;
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    surfaceName = cell.getStringCellValue();
		}
		cell = row.getCell(2);
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    age = cell.getNumericCellValue();
		}
		if (surfaceName.startsWith("0MY_")) {
		    surfaceName = surfaceName.substring(11);
		}	
		surfaceName = surfaceName.replace( "'", "`" );
		if( surfaceName.trim().length() != 0){
		    try {
			Surface.SurfaceType type = Surface.SurfaceType.SB;
			// Only names ending in MFS get the MFS type, so "base MFS" is MFS while "MFS top"
			// stays SB.
			if(surfaceName.endsWith( "MFS" )){
			    type = Surface.SurfaceType.MFS;
			}
			scheme.addSurface( new Surface.Builder(ws).name( surfaceName ).age(age).type( type ) );
		    }catch(Exception ex){
			System.out.println("Error adding surface: "+surfaceName+" (age="+age+")");
		    }

		}
	    }
	}
    }
    
    /**
     * Column 0 holds a hierarchy code, column 1 a unit name and column 2 an age. A name containing
     * BASE_ creates no unit: with BASE_ removed, it names a unit added by an earlier row, and that
     * unit's lower age is set from this row. A base row must therefore come after its unit's row.
     */
    void parseLithoStratSheet( HSSFSheet sheet )
	    throws SBException, SQLException {
	
	IGDScheme scheme = ws.addIGDScheme( 3, "Kestrel Lithostratigraphy" );
	
	for (int nRow = 0; nRow <= sheet.getLastRowNum(); ++nRow) {
	    HSSFRow row = sheet.getRow(nRow);

	    if (row != null) {
		HSSFCell cell = row.getCell(0);
		int hier = -1;
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    String hierString = cell.getStringCellValue();
		    // The code is one prefix character and an integer, so "L3" gives hierarchy 3. A code
		    // of one character or less throws SBException, and a non-numeric rest throws
		    // NumberFormatException. A blank cell leaves -1.
		    if( hierString.length() <= 1 ){
			throw new SBException( "Unrecognised hierarchy string: "+hierString);
		    }
		    hier = Integer.parseInt( hierString.substring( 1 ) );
		}
		cell = row.getCell( 1 );
		String unitName = "";
		double age = 0.0;
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    unitName = cell.getStringCellValue();
		}
		cell = row.getCell(2);
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    age = cell.getNumericCellValue();
		}
		if (unitName.startsWith("0MY_")) {
		    unitName = unitName.substring(11);
		}	
		unitName = unitName.replace( "'", "`" );
		if( unitName.trim().length() != 0){
		    if( unitName.contains( "BASE_" ) ){
			unitName = unitName.replace( "BASE_", "");
			IGDUnit unit = scheme.findUnit( unitName );
			if( unit != null ){
			    unit.setLage( age );
			}else{
			    System.out.println("No unit found for base: "+unitName+" age="+age);
			}
		    }else{
			try {
			scheme.addUnit(new IGDUnit.Builder( scheme.getDatabase() ).age(age, age).name(unitName).hier( hier ) );
			}catch(Exception ex){
			    System.out.println("Error adding unit: "+unitName+" (age="+age+")");
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Same layout and BASE_ handling as the lithostratigraphy reader, but the hierarchy in column
     * 0 is read as a number and truncated to an int.
     */
    void parseChronoStratSheet( HSSFSheet sheet )
	    throws SBException, SQLException {
	
	IGDScheme scheme = ws.addIGDScheme( 3, "Kestrel Chronostratigraphy" );
	
	for (int nRow = 0; nRow <= sheet.getLastRowNum(); ++nRow) {
	    HSSFRow row = sheet.getRow(nRow);

	    if (row != null) {
		HSSFCell cell = row.getCell(0);
		int hier = -1;
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    hier = (int)cell.getNumericCellValue();
		}
		cell = row.getCell( 1 );
		String unitName = "";
		double age = 0.0;
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    unitName = cell.getStringCellValue();
		}
		cell = row.getCell(2);
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    age = cell.getNumericCellValue();
		}
		if (unitName.startsWith("0MY_")) {
		    unitName = unitName.substring(11);
		}	
		unitName = unitName.replace( "'", "`" );
		if( unitName.trim().length() != 0){
		    if( unitName.contains( "BASE_" ) ){
			unitName = unitName.replace( "BASE_", "");
			IGDUnit unit = scheme.findUnit( unitName );
			if( unit != null ){
			    unit.setLage( age );
			}else{
			    System.out.println("No unit found for base: "+unitName+" age="+age);
			}
		    }else{
			try {
			scheme.addUnit(new IGDUnit.Builder( scheme.getDatabase() ).age(age, age).name(unitName).hier(
				hier ) );
			}catch(Exception ex){
			    System.out.println("Error adding unit: "+unitName+" (age="+age+")");
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Reads each row after the title row as top depth, top label number, base depth, base label
     * number, zone name and sub zone name in columns 0 to 5. Each depth becomes a CO sample on the
     * well, reusing one already at that depth, so rows sharing a boundary share a sample. Main
     * zones go into interpretation 0 at level 2 and sub zones at level 3, both tied to the new
     * scheme.
     */
    void parseBiofaciesSheet( HSSFSheet sheet, WsWell well )
	    throws SBException, SQLException {
	
	IGDScheme scheme = ws.addIGDScheme( 4, "Biofacies" );
	addDataType( 11 );
	Sample zoneTop = null;
	Sample zoneBase = null;
	String lastZone = null;
	WellInterp interp = well.getInterp(0);
	for (int nRow = 0; nRow <= sheet.getLastRowNum(); ++nRow) {
	    System.out.println("Row: "+nRow);
	    HSSFRow row = sheet.getRow(nRow);
	    if( nRow == 0 ){
		System.out.println("Read title row");
	    }else{
	    

		if (row != null) {
		    System.out.print("Data in row: "+nRow);
		    double value =  0.0;
		    String strg = "";
		    double top = 0.0;
		    double base = 0.0;
		    int topNo = 0;
		    int baseNo = 0;
		    String zone = null;
		    String subZone = "";
		    for( int col = 0; col < 6; col++ ){
			HSSFCell cell = row.getCell(col);
			if (cell != null) {
			    switch (cell.getCellType() ) {
				case NUMERIC:
				    value = cell.getNumericCellValue();
				    break;
				case BLANK:
				    // blank cells leave the column's value unset
				    continue;
				case STRING:
				    // Text in columns 0 to 3 must parse as a double; otherwise the
				    // NumberFormatException is not caught here and ends the whole read.
				    if( col < 4 ){
					value = Double.parseDouble( cell.getStringCellValue() );
				    }else{
					strg = cell.getStringCellValue();
				    }
				    break;

			    }
			    switch( col ){
				case 0:
				    top = value;
				    break;
				case 1:
				    topNo = (int)value;
				    break;
				case 2:
				    base = value;
				    break;
				case 3:
				    baseNo = (int)value;
				    break;
				case 4:
				    zone = strg;
				    break;
				case 5:
				    subZone = strg;
				    break;
			    }

			}
		    }
		    try {
			// The depth is converted with unit 'F' both for the lookup and for a new sample, so
			// both use the same value. A new sample is labelled with its row's number column.
			Sample topSample = well.getSample( DepthUtils.convToM( top, 'F'),null, SampleType.CO );
			if( topSample == null ){
			    Sample.Builder builder = new Sample.Builder().topDepth( DepthUtils.convToM( top, 'F') ).type( SampleType.CO ).label(topNo+"");
			    topSample = well.addSample( builder,0,null );
			}
			Sample baseSample = well.getSample( DepthUtils.convToM( base, 'F'),null, SampleType.CO );
			if( baseSample == null ){
			    Sample.Builder builder = new Sample.Builder().topDepth( DepthUtils.convToM( base, 'F') ).type( SampleType.CO ).label(baseNo+"");
			    baseSample = well.addSample( builder,0,null );
			}
			
			
			
			// A named row closes the zone opened by the previous named row, from that row's top to
			// zoneBase, the base of the row just before this one. Unnamed rows only push zoneBase
			// down. Example: rows 100-110 zone A, 110-120 unnamed, 120-130 zone B give zone A from
			// the 100 sample to the 120 sample, and after the loop zone B from 120 to 130.
			if( zone != null && ! zone.isEmpty() ){
			    if( zoneTop != null ){
				// add main zone
				IGDIntervalZone.Builder zb = new IGDIntervalZone.Builder(ws,4,zoneTop,zoneBase,2,scheme.getID());
				addInf( zb, lastZone );
				interp.addZone( zb, well );
			    }
			    lastZone = zone;
			    zoneTop = topSample;
			}
			zoneBase = baseSample;
			// add sub zone
			if( subZone != null && ! subZone.isEmpty() ){
			    IGDIntervalZone.Builder zb = new IGDIntervalZone.Builder(ws,4,topSample,baseSample,3,scheme.getID());
			    addInf( zb, subZone );
			    interp.addZone( zb, well );
			}
		    }catch(SBPermissionException ex ){
			// A permission or invalid-field error drops the rest of that row only; zone state from
			// earlier rows is kept.
			System.out.println("PermissionException: "+ex.toString() );
		    } catch (InvalidFieldException ex) {
			System.out.println("Invalid: "+ex.toString() );
		    }
		}
	    }
	}
	// add final main zone
	if( zoneTop != null ){
	    // add main zone
	    IGDIntervalZone.Builder zb = new IGDIntervalZone.Builder(ws,4,zoneTop,zoneBase,2,scheme.getID());
	    // No later named row closes the last zone, so it is added here, reaching the base of the
	    // final data row.
	    addInf( zb, lastZone );
	    try {
		interp.addZone( zb, well );
	    } catch (InvalidFieldException ex) {
		System.out.println("Invalid: "+ex.toString() );
	    }
	}
    }

    /**
     * Text of up to 80 characters goes whole into the upper field. Longer text is split on single
     * spaces into an upper and a lower part. Over 160 characters only adds a warning before the
     * same split.
     */
    void addInf( IGDIntervalZone.Builder zb, String inf ){
	if( inf.length() > 160 ){
	    System.out.println("Warning: can't add zone: "+inf);
	}
	if( inf.length() > 80 ){
	    String[] s = inf.split( " " );
	    String uinf = "";
	    String linf = "";
	    for( int i = 0; i < s.length; i++ ){
		// A word joins the upper part while that part plus the word is at most 80 characters, else
		// the lower part under the same test, else it is dropped. Each kept word gets a trailing
		// space. Example: ten 9-letter words (99 characters) put eight words (80 characters) in
		// the upper part and two in the lower. A later short word can still join the upper part
		// after a longer one went down.
		if((uinf+s[i]).length()<81){
		    uinf = uinf + s[i]+" ";
		}else if((linf+s[i]).length()<81){
		    linf = linf + s[i]+" ";
		}else{
		    System.out.println("Can't fit string: "+s[i]);
		}
	    }
	    zb.uppInf(uinf).lowInf( linf );
	}else{
	    zb.uppInf( inf );
	}
    }

    /**
     * Reads from the third row on, name in column 1 and age in column 2, reusing a workspace event
     * of that name or adding a new single event. All rows are added at the end as one composite
     * standard.
     */
    void parseEventSheet( HSSFSheet sheet )
	    throws SBException, SQLException, InvalidFieldException, SBPermissionException {
	
	ws.getSBEvents( true );
	
	LinkedList<CompositeStandardEvent.Builder> builders = new LinkedList<CompositeStandardEvent.Builder>();
	for (int nRow = 2; nRow <= sheet.getLastRowNum(); ++nRow) {
	    System.out.println("Row: "+nRow);
	    HSSFRow row = sheet.getRow(nRow);

	    if (row != null) {
		HSSFCell cell = row.getCell(1);
		String eventName = "";
		double age = 0.0;
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    eventName = cell.getStringCellValue();
		}
		cell = row.getCell(2);
		if( cell != null && cell.getCellType() != CellType.BLANK){
		    age = cell.getNumericCellValue();
		}
		if (eventName.startsWith("0MY_")) {
		    eventName = eventName.substring(4);
		}	
		System.out.println("Read event: "+eventName+" at age: "+age);
		eventName = eventName.replace( "'", "`" );
		
		SBEvent event = ws.getSBEvent( eventName );
		if( event == null ){
		    event = ws.addSBEvent( new SBEvent.Builder().name( eventName ).isSingle( true ).desc( "Kestrel Std." ).isGenerate( false ) );
		}
		builders.add( new CompositeStandardEvent.Builder().event(event).type(SBEvent.EventType.SINGLE).csu( age ) );
	    }
	}
	// An exception before this point adds no standard, though events created for earlier rows
	// remain.
	ws.addCompositeStandard("Kestrel std. events",0.0,542.0,0.0,0.0,true,builders,null,0);
    }



    void addDataType( int dType ){
	if( !dataTypes.contains(dType)){
	    dataTypes.add(dType);
	}
    }
}
