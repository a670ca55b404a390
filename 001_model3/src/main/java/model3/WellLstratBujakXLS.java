/*
 * Reads a lithostratigraphic column layout from a spreadsheet file and creates a workspace well
 * for each distinct well name in the first row. Rows after that and before a "Stratigraphic Unit"
 * row set header fields per well column; rows after it are intervals. Each interval row holds top
 * and base depth cells grouped by well column. Column numbers shared by the three readers map
 * cells to the wells built from the first row. Intervals go into lithostratigraphic and sequence
 * schemes named as undefined, which are created when absent. Sequence names become sequence picks,
 * and other names become lithostratigraphic zones.
 */
package model3;

import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;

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
 * Class to read data from LStrat Excel Templates and insert into a well
 *
 */
public class WellLstratBujakXLS {
    /**
     * The constructor adds sample, lithostrat and sequence pick types to its dataTypes parameter
     * once the whole file has been read.
     */
    Set dataTypes;
    public WellLstratBujakXLS(SBdb ws, File file, char units, Set dataTypes) throws GridReaderException, SBException,
            SBPermissionException, SQLException, InvalidFieldException {
        // Looks up the lithostratigraphic and sequence schemes named as undefined and adds each
        // one if it is missing, so every interval in the file has a scheme to go into.
        String unassignedSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_LITHOSTRAT)+" (undefined)";
        IGDScheme scheme = ws.getIGDScheme(unassignedSchemeName,IGDInterval.IGD_LITHOSTRAT);
        if (scheme==null) scheme = ws.addIGDScheme(IGDInterval.IGD_LITHOSTRAT,unassignedSchemeName,"");
        String unassignesSeqSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_SEQUENCE)+" (undefined)";
        IGDScheme seqScheme = ws.getIGDScheme(unassignesSeqSchemeName,IGDInterval.IGD_SEQUENCE);
        if (seqScheme==null) seqScheme = ws.addIGDScheme(IGDInterval.IGD_SEQUENCE,unassignesSeqSchemeName, "");
        
        GridReader in = null;
        boolean dataRows = false;
        HashMap<Integer, WsWell> wellColumnMap = new HashMap<>();
        WsWell well = null;
        boolean firstRow = true;
        boolean hasDescriptorColumn = false;

        try {
            
            in = GridReader.getGridReader(file.getPath(), null);

            // Rows are read in three phases: the first row names the wells, then header rows
            // follow, and after a row starting with "Stratigraphic Unit" every row is an interval
            // row.
            while(in.nextRow()) {
                String cell;
                if(dataRows) {
                    cell = in.getNextCell();
                    // An interval row with a blank first cell is skipped whole.
                    if(cell==null||cell.isEmpty()) continue;
                    int hier = 0;
                    // When a descriptor column is present, its value sets the zone level: GROUP
                    // gives 1, FORMATION 2 and BED 4. SEQUENCE or any other value gives 0, which
                    // leaves the level to be inferred from the name.
                    if(hasDescriptorColumn) {
                        switch (cell) {
                            case "GROUP":
                                hier = 1;
                                break;
                            case "FORMATION":
                                hier = 2;
                                break;
                            case "BED":
                                hier = 4;
                                break;
                            case "EVENT":
                                // Inside the switch, continue moves on to the next row, so an
                                // EVENT row is skipped whole.
                                continue;   // We ignore events entirely
                            case "SEQUENCE":
                            default:
                                break;
                        }
                        cell = in.getNextCell();
                        if(cell==null||cell.isEmpty()) continue;
                    }
                    parseIntervals(ws, scheme, seqScheme, cell, hier,in, wellColumnMap);
                } else { // not dataRows
                    cell = in.getNextCell();
                    int column = 0;
                    // Leading empty cells are skipped while counting how many cells were read
                    // after the first one. For example "", "", "W1" leaves column at 2.
                    if(cell!=null && cell.isEmpty()) {
                        while ((cell = in.getNextCell()) != null) {
                            column++;
                            if (!cell.isEmpty()) break;
                        }
                    }
                    if(cell==null) continue;
                    // A descriptor column is assumed only when the first row starts with at least
                    // two empty cells.
                    if(firstRow && column>1) hasDescriptorColumn = true;
                    if(firstRow) { // Assume well names are on first line
                        if(cell.equalsIgnoreCase("Well Name")||cell.equalsIgnoreCase("Well")) cell = in.getNextCell(); // Skip the title cell
                        String wellName = "";
                        column = 0;
                        // Cells after the title are numbered from 1, matching the numbering in
                        // parseHeader and parseIntervals. A name equal, ignoring case, to the
                        // previous distinct name maps its column to the same well. This lets one
                        // well own adjacent top and base columns.
                        do {
                            column++;
                            if(!cell.isEmpty()) {
                                if(cell.equalsIgnoreCase(wellName)) { // we've seen this one before
                                    wellColumnMap.put(column,well);
                                } else { // Make a new well
                                    wellName = cell;
                                    // Each new well gets the given units, the country text and the
                                    // rotary table datum, and its interps are loaded before it is
                                    // named.
                                    well = ws.addWellToWorkspace(0, null);
                                    WellHeader wh = well.getHeader();
                                    wh.setWellUnits(units);
                                    wh.setCountry("UNITED KINGDOM");
                                    wh.setDatum(WellDatum.ROTARY_TABLE.getDbInt());
                                    well.loadInterps();
                                    wh.setWellName(wellName);
                                    wellColumnMap.put(column,well);
                                }
                            }
                        } while ((cell = in.getNextCell()) != null);
                        firstRow = false;
                    } else if(cell.equalsIgnoreCase("Stratigraphic Unit")) dataRows = true;
                    else {
                        // In a header row that starts with a descriptor value, that value is
                        // skipped so the field label is passed to parseHeader.
                        if(hasDescriptorColumn && column==0) cell = in.getNextCell();
                        parseHeader(cell, in, wellColumnMap,units);
                    }
                }
            }
            dataTypes.add(SBdb.DTSAMPLES);
            dataTypes.add(SBdb.DTLITHOSTRAT);
            dataTypes.add(SBdb.DTSQPICK);
        } finally {
            // The reader is closed whether the read finishes or throws.
            if (in != null) in.close();
        }
    }

    /**
     * Parse the header information in each column and update the relevant well
     * <p>
     *     Currently will use last non-blank value in well column
     * </p>
     *
     @param headerField The first column header of this row
     @param in The gridReader to read from
     @param wellColumnMap map onto columns to wells
     @param units conversion units (M or F)
     @throws GridReaderException from GridReader
     @throws SBException thrown if can't update well
     */
    private void parseHeader(String headerField, GridReader in, HashMap<Integer, WsWell> wellColumnMap, char units)
            throws GridReaderException, SBException {
        // Columns are counted from the cell after the field label, so column n refers to the well
        // mapped to n in the first row.
        String cell;
        int column = 0;
        while ((cell = in.getNextCell()) != null) {
            column++;
            if(cell.isEmpty()) continue;
            WellHeader wellHeader = wellColumnMap.get(column).getHeader();
            // Edits a copy of the well's header and saves it through update for each non-empty
            // cell. With the same label in several columns of one well, the last non-empty value
            // wins.
            com.valdetix.model3.well.WellHeader wh = wellHeader.getWellHeaderCopy();
            // An unknown label changes nothing on the copy, but the copy is still passed to
            // update.
            switch (headerField) {
                case "OPERATOR" -> wh.setOperator(cell);
                case "LOCATION" -> wh.setField(cell);
                case "KB" -> {
                    wh.setRotaryTableElevation(DepthUtils.parseDepthString(cell, units));
                    // The depth unit follows the text of the cell: one containing "ft" sets feet,
                    // and one containing "m" sets metres. The "m" test runs second.
                    if (cell.contains("ft")) wh.setUnits(DepthUnits.F);
                    if (cell.contains("m")) wh.setUnits(DepthUnits.M);
                }
                case "TD" -> {
                    wh.setTerminalDepth(DepthUtils.parseDepthString(cell, units));
                    if (cell.contains("ft")) wh.setUnits(DepthUnits.F);
                    if (cell.contains("m")) wh.setUnits(DepthUnits.M);
                }
            }
            try {
                wellColumnMap.get(column).update(wh);
            } catch (Exception e) {
                throw new SBException("Error updating well header", e);
            }
        }
    }

    private void parseIntervals(SBdb ws, IGDScheme scheme, IGDScheme seqScheme, String name, int hier,
                                GridReader in, HashMap<Integer, WsWell> wellColumnMap) throws GridReaderException, SBException, SQLException, SampleInsertException, SBPermissionException {
        // Cells of one row alternate per well: a non-empty cell for a well other than the previous
        // non-empty cell's well is a top, and the next one for the same well is a base. top
        // carries over between cells, so a third consecutive cell for the same well is another
        // base that reuses the same top.
        String cell;
        int column = 0;
        WsWell lastWell = null;
        double top=0,base;
        System.out.println("Parsing: "+name);
        while ((cell = in.getNextCell()) != null) {
            column++;
            if(cell.isEmpty()) continue;
            WsWell well = wellColumnMap.get(column);
            if(well==null) throw new SBException("Invalid well for column: "+column+" in parseIntervals");
            if(well==lastWell) { // this is a base
                base = DepthUtils.parseDepthString(cell,well.getWellUnits());
                // Bases at or below the threshold are ignored, so no zone or pick is added for
                // them.
                if(base > 0.0029f) { // skip bases at or near zero depth
                    System.out.println("Well: " + well);
                    boolean addSQPick = false;
                    WellInterp wellInterp = well.getInterp(0);
                    // Existing LOG samples at the top and base depths are reused; a sample is
                    // added only where none is found.
                    Sample topSample = well.getSample(top, "LOG", true);
                    if(topSample==null)
                        topSample = well.addSample(top,SampleType.LOG,null);
                    Sample baseSample = well.getSample(base, "LOG", true);
                    if (baseSample==null)
                        baseSample = well.addSample(base,SampleType.LOG,null);
                    int zoneHier = hier;
                    // Without a level from a descriptor, the name decides it. A name containing
                    // "SEQUENCE" becomes a sequence pick, " GP" gives 1, " FM" gives 2, " SST" or
                    // " TUFF" gives 4, and anything else gives 2. For example "Alpha GP" gives 1.
                    if(zoneHier==0) { // decide on hierarchy based on name if not specified
                        zoneHier = 2;
                        if(name.toUpperCase().contains("SEQUENCE")) {
                            addSQPick = true;
                        } else if(name.toUpperCase().contains(" GP"))
                            zoneHier=1;
                        else if (name.toUpperCase().contains(" FM"))
                            zoneHier=2;
                        else if (name.toUpperCase().contains(" SST"))
                            zoneHier=4;
                        else if (name.toUpperCase().contains(" TUFF"))
                            zoneHier=4;
                    }
                    try {
                        if(addSQPick) { // NB not sure if schemes & surfaces are properly set up
                            // The surface name is the interval name with "Sequence" or "SEQUENCE"
                            // removed and trimmed. The surface is reused from the sequence scheme
                            // or added, with its type parsed from the name and MFS as the
                            // fallback. The pick sits at the top sample only.
                            String surfaceName = name.replace("Sequence","").replace("SEQUENCE","").trim();
                            Surface surface = seqScheme.getSurface(surfaceName,null);
                            if(surface==null) surface = seqScheme.addSurface(
                                    new Surface.Builder(ws).
                                            name(surfaceName).
                                            type(Surface.SurfaceType.parseType(surfaceName, Surface.SurfaceType.MFS)));
                            SQPick.Builder pickBuilder = new SQPick.Builder(ws,surface,topSample,3);
                            wellInterp.addSQPick(well,pickBuilder);
                        } else {
                            // Zones go into the undefined lithostratigraphic scheme, with the
                            // interval name as uppInf and boundary value 3 at top and base.
                            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, IGDInterval.IGD_LITHOSTRAT, topSample, baseSample, zoneHier, scheme.getSchID())
                                    .uppInf(name).topBnd(3).baseBnd(3);
                            wellInterp.addZone(builder,well);
                        }
                    } catch (InvalidFieldException ex) {
                        // A rejected interval is printed and skipped, and the row continues with
                        // the next cell.
                        System.out.println("Can't insert: "+name+" into well: "+well.toString());
                    }
                }
            } else {    // This is a top
                top = DepthUtils.parseDepthString(cell,well.getWellUnits());
            }
            lastWell = well;    // remember well for this line
        }
    }
}
