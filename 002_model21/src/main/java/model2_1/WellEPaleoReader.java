/*
 * Reads a paleo spreadsheet row by row and attaches each row's event, depth sample and optional
 * environment to a well, under an interpretation named after the row's source. The environment
 * scheme is resolved first. Each data row is then parsed by column letter, a well is created
 * whenever the UWI changes, and the source is mapped to an interpretation through interpMap. After
 * the last row, every well the workspace iterates over gets updateStatus with the added data type
 * codes, and the reader is closed even if reading fails.
 */
package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/*  Reader for paleo data spreadsheets
*/
public class WellEPaleoReader {
    Set dataTypes;
    /**
     * Maps each source value from column G to the interpretation made for it in this read, so each
     * distinct source is added once, numbered 1, 2, ... in order of first appearance.
     */
    public HashMap <String, InterpHdr> interpMap = new HashMap <String, InterpHdr>();
    /**
     * Workspace copy of the environment scheme; column P terms are looked up here, not in the
     * scheme passed in.
     */
    EnvScheme envScheme;
    
    public WellEPaleoReader(SBdb ws, File file, char units, Set dataTypes, EnvScheme dbEnvScheme)
    	throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {
        // read the UWI, lat, long, operator, well name, slot number, interpretation name, event depths in 
        //a line by line fashion to the interpretation that corresponds to the line. If the interpretation doesn't exist it creates it.
    	
        GridReader in = null;
        WsWell well = null;
        boolean firstRow = true;
        String lastUWI = "";
        int nSource = 0;
	try{
            // Looked up by the database scheme's name; if the workspace lacks it, a copy is made
            // and registered.
            envScheme = ws.getEnvScheme(dbEnvScheme.getName());
            
            if (envScheme == null) {
            	envScheme = EnvScheme.createCopy(dbEnvScheme, ws);
            	
                ws.addEnvScheme(envScheme);
            }
           in = GridReader.getGridReader(file.getPath(), null);
            String cell;
            String colchar;
            int column;
            
            // Row values are reset each pass, so a blank cell keeps its default, e.g. a missing
            // depth puts the event at 0.
            while (in.nextRow()) {
                if (firstRow) { // Just skip first row = headers
                    firstRow = false;
                    continue;
                }
                column = 0;
          
                // hold all data from a row
                String UWI = "";
                double lat_dec = 0;
                double long_dec = 0;
                String operator = "";
                String wellNum = "";
                String block = "";
                String source = "";
                double depth = 0;
                String eventName = "";
                String eventAbr = "";
                String eventQual = "";
                String env = "";
                String eventComment = "";
                
                // The column counter advances for empty cells too, keeping letters aligned with
                // the sheet; columns with no case below are ignored.
                while ((cell = in.getNextCell()) != null) {
                    colchar = toAlphabetic(column);
                    column += 1;
                    if (cell.isEmpty()) {
                        continue;
                    } else {
	                cell = cell.trim();
	                switch (colchar) {
	                    case "A":
	                        UWI = cell;
	                        continue;
	                    case "B":
	                        lat_dec = Double.parseDouble(cell);
	                        continue;
	                    case "C":
	                        long_dec = Double.parseDouble(cell);
	                        continue;
	                    case "D":
	                        operator = cell;
	                        continue;
	                    case "E":
	                        wellNum = cell;
	                        continue;
	                    case "F":
	                        block = cell;
	                        continue;
	                    case "G":
	                    	source = cell;
	                    	continue;
	                    case "I":
	                        depth = Double.parseDouble(cell);
	                        continue;
	                    case "K":
	                    	eventName = cell;
	                    	continue;
	                    case "L":
	                    	eventAbr = cell;
	                    	continue;
	                    case "M":
	                    	eventQual = cell;
	                    	continue;
                            case "P":
	                    	env = cell;
	                    	continue;
	                    case "T":
	                    	eventComment = cell;
	                    	continue;
	                }              
                }
              }
            
                // A new well starts whenever the UWI differs from the previous row's, so a UWI
                // that returns after another one gets a second well.
                if (well == null || !UWI.equals(lastUWI)) {
                    //add to the workspace
                    well = ws.addWellToWorkspace(0, null);
                    WellHeader wh = well.getHeader();
                    wh.setWellUnits(units);
                    wh.setCountry("USA");           
                    wh.setDatum(1);
                	well.loadInterps();
                    
                    
                    wh.setWellName(block + ' ' + wellNum);
                	wh.setOper(operator);
                	wh.setWellCode(UWI);
                	wh.setLat(lat_dec);
                	
                	wh.setLong(long_dec);
                }
                
                // The first row with a source creates its interpretation; later rows with that
                // source reuse it across wells.
                InterpHdr interp = interpMap.get(source);
                if (interp == null) {
                	nSource++;
                	interp = ws.addInterp(source, nSource);
                	interpMap.put(source,interp);
                }

                // The first data row always creates a well, since well is still null for it,
                // even when column A is empty.
                WellInterp wellInterp = well.getAddInterp(ws.getInterp(source));
                //add the depth
                Sample sample= well.getSample(DepthUtils.convToM(depth, units), "CU",true);
                // Depths are matched in metres, so a sample at the converted depth is reused and
                // only a new depth adds one.
                if (sample == null) { 

                	sample = well.addSample(DepthUtils.convToM(depth, units), SampleType.CU, null);
                }
               
                SBEvent event = null;
                
                
                // A lookup failure skips the rest of the row, including its environment and the
                // lastUWI update.
                try {
                	event = ws.getSBEvent(eventName);
                } catch (SBException ex) {
                	System.out.println("Error getting event: " + ex.getMessage());
                	continue;
                }
                
                if (event == null) {
                	try {
                		event = ws.addSBEvent(new SBEvent.Builder().name(eventName).isGenerate(true).isSingle(false));
                	} catch (SBPermissionException pe) {
                		// Rethrow as SBException
                		throw new SBException (pe.getMessage());
                	}
                }


               
               // Set on the shared workspace event, so a later row with another abbreviation for
               // the same event replaces it.
               if (!eventAbr.isEmpty()) {
                	event.setAbr(eventAbr);
                }
                
                // Build a WellEvent and insert
                WellEvent wellEvent = new WellEvent.Builder().sample(sample).type(SBEvent.EventType.TOP).event(event).comments(eventComment)
                		.qualifier(eventQual).build(ws);
                try {
                	wellInterp.insertEvent(wellEvent);
                } catch (Exception ex) {
                	// Log Message
                	System.out.println("Cannot insert event: " + wellEvent + " into well: " + 
                			well + ". Reason: " + ex.toString());
                }
                
                // Used only when the scheme knows the term with an index above zero; the interval
                // starts and ends at this sample, with all four indices set to that term.
                if (!env.isEmpty()) {
                	int termIndex = envScheme.getTermIndex(env);
                	if (termIndex > 0) {
                	 IGDIntervalEnv.Builder b = new IGDIntervalEnv.Builder(ws, sample, sample, envScheme.getID());
             		 b.up(termIndex).ud(termIndex).lp(termIndex).ld(termIndex);
            		  wellInterp.insertEnv(b);
                	}
                }
                
                lastUWI = UWI;
               
            }
            // Each workspace well receives these codes through updateStatus, not only wells added
            // by this read.
            dataTypes.add(1);
    		dataTypes.add(16);
    		dataTypes.add(15);
            Iterator <Well>it = ws.getWellIterator();
            while (it.hasNext()){
			
			WsWell mappedw =(WsWell) it.next();
			
			mappedw.updateStatus(dataTypes);
            }     
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
  
    // Converts a zero-based column index to its spreadsheet letter (0 -> A, 26 -> AA)
    private String toAlphabetic(int i) {
        
        // Negative indices recurse on -i-1 behind a minus sign, e.g. -1 gives "-A".
        if( i<0 ) {
            return "-"+toAlphabetic(-i-1);
        }

        // Base 26 without a zero digit: the quotient minus one names the leading letters. For 27,
        // quot 1 and rem 1 give toAlphabetic(0) + 'B' = "AB"; for 52, quot 2 and rem 0 give "BA".
        int quot = i/26;
        int rem = i%26;
        char letter = (char)((int)'A' + rem);        
        
        if( quot == 0 ) {
            return ""+letter;
        } else {
            return toAlphabetic(quot-1) + letter;
        }
    }
    
}
