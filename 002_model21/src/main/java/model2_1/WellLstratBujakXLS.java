/*
 * Imports a stratigraphy spreadsheet in which each well occupies one or more columns, creating
 * those wells with their header values, zones and sequence picks in the workspace. The constructor
 * first makes sure two "(undefined)" IGD schemes exist, of types 2 and 10. It then reads rows in
 * two phases: header rows until a row titled "Stratigraphic Unit", then data rows. The first
 * non-empty row creates the wells and fills a map from column number to well, which parseHeader
 * and parseIntervals then use to route each cell to its well. A depth pair for a well in a data
 * row becomes either a zone in the type 2 scheme or a pick on a surface in the type 10 scheme.
 */
package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/**
 *
 * Parse spreadsheets listing stratigraphic units and events for
 * several wells, one well per column
 *
 */
public class WellLstratBujakXLS {
Set dataTypes;

    /**
     * Parses a spreadsheet holding multiple wells, each in its own column(s)
     */
    public WellLstratBujakXLS(SBdb ws, File file, char units, Set dataTypes) throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {
        // Each scheme is looked up by name and type and added only when missing, so a second
        // import reuses the same two schemes.
        String unassignedSchemeName = IGDInterval.getIGDName(2) + " (undefined)";
        IGDScheme scheme = ws.getIGDScheme(unassignedSchemeName, 2);
        if (scheme == null){
            scheme = ws.addIGDScheme(2, unassignedSchemeName);
        }
        String unassignesSeqSchemeName = IGDInterval.getIGDName(10) + " (undefined)";
        IGDScheme seqScheme = ws.getIGDScheme(unassignesSeqSchemeName, 10);
        if (seqScheme == null){
            seqScheme = ws.addIGDScheme(10, unassignesSeqSchemeName);
        }

        // open dsReader indicated by reader
        GridReader in = null;
        // dataRows switches parsing from header rows to data rows. wellColumnMap keys are 1-based
        // cell positions. hasDescriptorColumn is decided once, from the first non-empty row.
        boolean dataRows = false;
        HashMap<Integer, WsWell> wellColumnMap = new HashMap<>();
        WsWell well = null;
        boolean firstRow = true;
        boolean hasDescriptorColumn = false;

        try{
            in = GridReader.getGridReader(file.getPath(), null);
            while (in.nextRow()){
                // Leading empty cells are skipped. column counts the extra cells read to reach the
                // first filled one, so it is 0 when the first cell is filled. A row with no filled
                // cell is skipped.
                if(!dataRows) {
                    String cell = in.getNextCell();
                    int column = 0;
                    if(cell != null && cell.isEmpty()){
                        while((cell = in.getNextCell()) != null){
                            column ++;
                            if(cell.isEmpty() == false){
                                break;
                            }
                        }
                    }
                    if(cell == null){
                        continue;
                    }
                    // Two or more empty cells before the first filled cell of the first row mark
                    // the sheet as having a descriptor column in front of the row titles. For
                    // example, ",,Well,A,B" gives column 2.
                    if(firstRow && column > 1){
                        hasDescriptorColumn = true;
                    }
                    if(firstRow) {
                        //We are just looking for a line with Well names on it
                        if(cell.equalsIgnoreCase("Well Name") || cell.equalsIgnoreCase("Well")){
                            cell = in.getNextCell();
                        }
                        // Columns are numbered from 1, starting at the cell after a "Well" or
                        // "Well Name" label, or at the first filled cell when there is no label. A
                        // filled cell equal to the name just before it maps its column to the same
                        // well, so a well can span columns; any other name creates a new well.
                        // Only the immediately preceding name is compared, so "A, A, B, A" gives
                        // three wells. Empty cells leave their column unmapped.
                        String wellName = "";
                        column = 0;
                        do {
                            column++;
                            if (cell.isEmpty() == false) {
                                if(cell.equalsIgnoreCase(wellName)){
                                    wellColumnMap.put(column, well);
                                    // continue inside a do-while jumps to its condition, so the
                                    // next cell is still read.
                                    continue;
                                }else{
                                    wellName = cell;
                                }
                                // Each new well gets the file's units, a fixed country and datum 1
                                // before its interps are loaded and its name is set.
                                well = ws.addWellToWorkspace(0,null);
                                WellHeader wh = well.getHeader();
                                wh.setWellUnits(units);
                                wh.setCountry("UNITED KINGDOM");
                                wh.setDatum(1);
                                well.loadInterps();
                                wh.setWellName(wellName);
                                wellColumnMap.put(column, well);
                            }
                            //check next
                        } while ((cell = in.getNextCell()) != null);
                        firstRow = false;
                        continue;
                    }
                    // The "Stratigraphic Unit" row ends the header part and carries no data
                    // itself.
                    if(cell.equalsIgnoreCase("Stratigraphic Unit") ){
                        dataRows = true;
                        continue;
                    }
                    // When a descriptor column exists and the row's first cell is filled, that
                    // cell is the descriptor and the row title is the next cell.
                    if(hasDescriptorColumn && column == 0){
                        cell = in.getNextCell();
                    }
                    //Should now have a ROW title of KB, TD, Operator etc
                    parseHeader(cell, in, wellColumnMap, units);
                }else{
                    //we're in the datarows part
                    String cell = in.getNextCell();
                    // hier 0 means no level was given, and parseIntervals then picks a level from
                    // the name. With a descriptor column, GROUP gives 1, FORMATION gives 2, BED
                    // gives 4, and SEQUENCE or any other word gives 0.
                    if (cell != null && (cell.isEmpty() == false)) {
                        int hier = 0;
                        if(hasDescriptorColumn){
                            switch (cell) { //cell is the descriptor in this case
                                // This continue moves to the next row, so EVENT rows add nothing.
                                case "EVENT":
                                    //these are not handled yet
                                    continue;
                                case "GROUP":
                                    hier = 1;
                                    break;
                                case "FORMATION":
                                    hier = 2;
                                    break;
                                case "BED":
                                    hier = 4;
                                    break;
                                case "SEQUENCE":
                                default:
                                    break;
                            }
                            // The unit name follows the descriptor, and a row without one is
                            // skipped.
                            cell = in.getNextCell();
                            if(cell == null || (cell.isEmpty())) { //handle the error, or cell not existing
                                continue;
                            }
                        }
                        //input scheme as all are part of the same spreadsheet
                        parseIntervals(ws, scheme, seqScheme, cell, hier, in, wellColumnMap);
                    }
                    continue;//go back to line parsing
                }
            } //end of row cycle
            //Add dataTypes - always add all
            dataTypes.add(1);
            // After all rows are read, the caller's set receives 1, 12 and 14 whatever the file
            // contained.
            dataTypes.add(12);
            dataTypes.add(14);
        } finally {

            // Closes the reader even when parsing throws; in is null only if opening failed.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Reads the rest of a header row, numbering cells from 1 as in the well-name row, and writes
     * each filled cell to the header of the well mapped to its column. The title match is exact
     * and case-sensitive: OPERATOR sets the operator, LOCATION sets the field, and KB and TD set
     * RTE and TD through DepthUtils.parseDepthString with the file's units. Any other title reads
     * the row and changes nothing. Each filled cell must sit under a column that has a well in the
     * map.
     */
    private void parseHeader(String headerField, GridReader in, HashMap<Integer, WsWell> wellColumnMap, char units) throws GridReaderException, SBException {
        int column=0;
        String cell;
        while ((cell = in.getNextCell()) !=null){
            column ++;
            if(cell.isEmpty()){
                continue;
            }
            WellHeader wh = wellColumnMap.get(column).getHeader();
            switch (headerField){
                case "OPERATOR" :
                    wh.setOper(cell);
                    continue;
                case "LOCATION" :
                    wh.setField(cell);
                    continue;
                case "KB":
                    wh.setRTE(DepthUtils.parseDepthString(cell, units));
                    // The well's units follow the cell text: "ft" sets F, and the later "m" check
                    // sets M, so "m" wins when both appear. The depth has already been parsed with
                    // the file's units by this point.
                    if(cell.contains("ft")){
                        wh.setWellUnits('F');
                    }
                    if(cell.contains("m")){
                        wh.setWellUnits('M');
                    }
                    continue; //using return breaks the while loop
                case "TD":
                    wh.setTD(DepthUtils.parseDepthString(cell, units));
                    if(cell.contains("ft")){
                        wh.setWellUnits('F');
                    }
                    if(cell.contains("m")){
                        wh.setWellUnits('M');
                    }
                    continue;
            }

        }
    }

    /**
     * Walks the cells after a unit name and reads them as top and base depths per well. The first
     * filled cell under a well sets top, and the next filled cell under the same well is the base
     * that triggers the insert. Because top changes only when the well changes, a third value for
     * the same well pairs with the same top. Depths are parsed in each well's own units.
     */
    private void parseIntervals(SBdb ws, IGDScheme scheme, IGDScheme seqScheme, String name, int hier, GridReader in, HashMap<Integer, WsWell> wellColumnMap) throws GridReaderException, SBException, SQLException, SampleInsertException, SBPermissionException {
        int column=0;
        WsWell well;
        WsWell lastWell = null; //Pick up when it changes
        double top = 0;
        String cell;
        System.out.println("Parsing: "+name);
        while ((cell = in.getNextCell()) != null){
            column++;
            //go through each column
            if(cell.isEmpty()){
                continue;
            }
            well = wellColumnMap.get(column);
            if(well == null){
                // A filled cell under an unmapped column aborts the whole import with SBException.
                throw new SBException("Invalid well for column: "+column+" in parseIntervals");
            }
            WellInterp wellInterp;
            if(well == lastWell){
                //check depth to last one, we can bail if this is 0
                double base = DepthUtils.parseDepthString(cell, well.getWellUnits());
                // A base at or below this threshold, such as 0, adds nothing to the well.
                if(base > 0.002899999963119626){
                    System.out.println("Well: "+well);
                    // Interp 0 receives the zone or pick. LOG samples at the top and base depths
                    // are reused if present and added otherwise.
                    wellInterp = well.getInterp(0);
                    Sample topSample = well.getSample(top, "LOG", true);
                    if(topSample == null){
                        topSample = well.addSample(top, SampleType.LOG, null);
                    }
                    Sample baseSample = well.getSample(base, "LOG", true);
                    if(baseSample == null){
                        baseSample = well.addSample(base, SampleType.LOG, null);
                    }
                    boolean addSQPick = false;
                    int zoneHier = hier;
                    // The keyword test runs only when no descriptor level was given, in this
                    // order: "SEQUENCE" makes a pick, then " GP" gives 1, " FM" gives 2, and "
                    // SST" or " TUFF" gives 4; anything else stays 2. The leading space means
                    // "Upper Fm" matches, but a name starting with "FM" does not.
                    if(zoneHier == 0){
                        //no hierarchy indicated, look if a keyword is in the name
                        zoneHier = 2;
                        if(name.toUpperCase().contains("SEQUENCE")){
                            addSQPick = true;
                        } else if (name.toUpperCase().contains(" GP")) {
                            zoneHier = 1;
                        } else if (name.toUpperCase().contains(" FM")) {
                            zoneHier = 2;
                        } else if (name.toUpperCase().contains(" SST")) {
                            zoneHier = 4;
                        } else if (name.toUpperCase().contains(" TUFF")) {
                            zoneHier = 4;
                        }
                    }
                    //hier is set , we should have a match for the name
                    try {
                        if (addSQPick) { //a mfs
                            // For example, "S2 Sequence" becomes surface "S2". The surface is
                            // found or added in the sequence scheme, with its type from parseType
                            // and MFS as fallback, and the pick uses only the top sample.
                            String surfaceName = name.replace("Sequence", "").replace("SEQUENCE", "").trim();
                            Surface surface = seqScheme.getSurface(surfaceName, null);
                            if(surface == null){
                                surface = seqScheme.addSurface(new Surface.Builder(ws)
                                        .name(surfaceName)
                                        .type(Surface.SurfaceType.parseType(surfaceName, Surface.SurfaceType.MFS)));
                            }

                            SQPick.Builder sqpick = new SQPick.Builder(ws, surface, topSample, 3);
                            wellInterp.addSQPick(well, sqpick);
                        } else { //add regular interval
                            // Otherwise a zone spanning the top and base samples is added at level
                            // zoneHier in the type 2 scheme, carrying the unit name.
                            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, 2, topSample, baseSample, zoneHier, scheme.getSchID())
                                    .uppInf(name)
                                    .topBnd(3)
                                    .baseBnd(3);
                            wellInterp.addZone(builder, well);

                        }
                    } catch (InvalidFieldException ex){
                        //Ignore, just don't insert to this well/scheme
                        System.out.println("Can't insert: "+name+" into well: "+well.toString());
                    }
                }
                //otherwise swallow it
            }else{
                //first row or changing well
                top = DepthUtils.parseDepthString(cell, well.getWellUnits());
            }
            // lastWell is updated for every filled cell, so when the well changes, the next cell
            // starts a new top.
            lastWell = well;
        }

    }
}
