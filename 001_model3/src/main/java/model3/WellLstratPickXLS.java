package model3;

import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/*
 * This file handles formation picks given as tops and bases, where bases end with "Base".
 */
public class WellLstratPickXLS implements ImportFileReader {
    static final int COL_WELL_NAME = 0;
    static final int COL_PICK = 1;
    static final int COL_MD = 2;

    @Override
    public ImportFileReaderType getType() {
        return ImportFileReaderType.PETREL_LSTRAT;
    }

    @Override
    public ImportFileReader.ImportFileReaderColumn[] getColumns() {
        return COLUMNS;
    }

    static final ImportFileReader.ImportFileReaderColumn[] COLUMNS = new ImportFileReader.ImportFileReaderColumn[]{
            new ImportFileReader.ImportFileReaderColumn(COL_WELL_NAME, true, "Well identifier (Well name)", "Well name"),
            new ImportFileReader.ImportFileReaderColumn(COL_PICK, true, "Name of Geological Top/Base"),
            new ImportFileReader.ImportFileReaderColumn(COL_MD, true, "Measured Depth", "MD")
    };

    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

    final SBdb ws;

    public WellLstratPickXLS() {
        ws = null;
    }

    public WellLstratPickXLS(SBdb ws, File file, char units, Set dataTypes, String country, IGDScheme dbScheme) throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {

        this.ws = ws;

        //  Make a copy of the scheme into current workspace if not already there
        IGDScheme scheme = IGDScheme.copyToWorkspace(ws, dbScheme);

        //  If no scheme was copied create an undefined one so there is something to assign unit bases to.
        if (scheme == null) {
            String unassignedSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_LITHOSTRAT) + " (undefined)";
            scheme = ws.addIGDScheme(IGDInterval.IGD_LITHOSTRAT, unassignedSchemeName, "");
        } else {
            //  Add the copied scheme to the workspace
            ws.addIGDScheme(scheme);
        }

        GridReader in = null;
        WsWell well = null;
        boolean firstRow = true;
        WellInterp wellInterp = null;
        //  Make list of builders as import file is read
        List<IGDIntervalZone.Builder> topBuilders = new LinkedList<IGDIntervalZone.Builder>();
        List<IGDIntervalZone.Builder> baseBuilders = new LinkedList<IGDIntervalZone.Builder>();
        // Adds to the caller's set, so the caller sees this data type after construction.
        dataTypes.add(SBdb.DTLITHOSTRAT);

        double depth = 0.0;    //  all depth are converted to meters
        double totalDepth = 0.0;

        try {
            in = GridReader.getGridReader(file.getPath(), null);
            while (in.nextRow()) {
                if (firstRow) {
                    int column = 0;
                    firstRow = false;
                    column = 0;
                    // Basically check the header line. Get each "header" cell and store in an array to match rows.

                    //	Get the column names from the first row in the file
                    String cell;
                    // Header cells map file columns to reader columns by position. checkColumns
                    // must pass before any data row is read.
                    while ((cell = in.getNextCell()) != null) {
                        setArrayIndex(cell, column);
                        column++;
                    }
                    String columnError = checkColumns();
                    if (columnError != null) {
                        throw new SBException("Warning: columns incorrect for this reader: " + columnError);
                    }
                } else {
                    String wellName = null;
                    String pick = null;
                    String cell;
                    int column = 0;

                    while ((cell = in.getNextCell()) != null) {
                        ImportFileReaderColumn columnType = getColumn(column++);
                        if (columnType == null) {
                            continue;
                        }
                        switch (columnType.colNumber) {
                            case COL_WELL_NAME:
                                wellName = cell;
                                break;
                            case COL_PICK:
                                pick = cell;
                                break;
                            case COL_MD:
                                // Depth is declared outside the row loop, so a row without an MD
                                // cell reuses the previous row's depth.
                                depth = DepthUtils.convToM(Double.parseDouble(cell), units);
                                break;
                        }
                    }

                    // Every data row needs a well name. A row without one aborts the whole import.
                    if (wellName == null) {
                        throw new SBException("Well name is null");
                    }
                    // Rows of one well must be contiguous. Any change of well name, compared
                    // without regard to case, writes the collected tops and bases and starts a new
                    // workspace well.
                    if (well == null || !wellName.equalsIgnoreCase(well.getWellName())) {

                        //we have a new well
                        if (well != null) {
                            //  We are loading a following well so add top and base
                            addIntervals(scheme, well, wellInterp, topBuilders, baseBuilders, totalDepth);
                        }

                        //  Create new well
                        well = ws.addWellToWorkspace(0, null);
                        WellHeader wh = well.getHeader();
                        wh.setWellUnits(units);
                        wh.setCountry(country);
                        wh.setDatum(WellDatum.ROTARY_TABLE.getDbInt());

                        //  Load the interpretations of the well
                        well.loadInterps();
                        wh.setWellName(wellName);
                        // The well name is also used as the well code.
                        wh.setWellCode(wellName);
                        wellInterp = well.getInterp(0);
                        totalDepth = 0.0;
                    }
                    // Both "Total Depth" and "NEAR BASE UNIT RESERVOIR" set the base used for the
                    // deepest tops, and neither is stored as a pick.
                    if (StringUtils.equalsAnyIgnoreCase(pick, "Total Depth")) {
                        totalDepth = depth;
                        continue;
                    } else if (StringUtils.equalsAnyIgnoreCase(pick, "NEAR BASE UNIT RESERVOIR")) {
                        totalDepth = depth;
                        continue;
                    }
                    if (well != null) {

                        //  Picks ending with " base" are stored as bases, all others as tops.
                        if (pick.toLowerCase().endsWith(" base")) {
                            //  Store the base depth.  We can assign later to the tops.  With a list of base depths
                            //  we can match the next top with the base from the previous top
                            IGDIntervalZone.Builder builder = addBuilder(well, depth, scheme, pick);
                            if (builder != null) {
                                baseBuilders.add(builder);
                            }
                        } else {
                            //  Add the current pick
                            IGDIntervalZone.Builder builder = addBuilder(well, depth, scheme, pick);
                            if (builder != null) {
                                topBuilders.add(builder);
                            }
                        }

                    }
                }

            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        //  The last well wasnt added so we add it here using the last pick
        if (well != null) {
            // The end of the file closes the last well the same way a change of well name does.
            addIntervals(scheme, well, wellInterp, topBuilders, baseBuilders, totalDepth);

            //  update wells
            Iterator<Well> it = ws.getWellIterator();
            // Every well in the workspace gets its status updated, not only the ones imported
            // here.
            while (it.hasNext()) {
                well = (WsWell) it.next();
                well.updateStatus();
            }
        }
    }

    /**
     * Makes a builder for one top or base pick with top and base on the same sample. Bases only
     * use the sample, which later becomes the base of the matching top.
     */
    private IGDIntervalZone.Builder addBuilder(Well well, double topDepth, IGDScheme scheme, String pick) throws SBPermissionException, SampleInsertException, SQLException {

        //  Get the top sample or create it
        Sample topSample = well.getSample(topDepth, "LOG", true);
        if (topSample == null) {
            topSample = well.addSample(topDepth, SampleType.LOG, null);
        }

        pick = pick.trim();
        // Normalizes the name so a top and its base match by name. For example, "Wolf GP. Top"
        // becomes "Wolf GROUP". The replacements are case-sensitive, so "TOP" and "BASE" are not
        // removed. Double spaces are deleted entirely rather than reduced to one space.
        pick = pick.replace("Top", "").replace("Base", "").replace("GP.", "GROUP").replace("Fm.", "Formation").replace("  ", "").trim();

        IGDUnitBase unit = scheme.findUnitBase(pick);
        int unitHier;
        if (unit == null) {
            System.out.println("Warning: for well: " + well + "\tCould not find unit for: " + pick + "\tAdding as informal.");
            unitHier = IGDIntervalZone.getNHier(scheme.getIGDType(), true);
        } else {
            unitHier = unit.getHier();
        }

        IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, IGDInterval.IGD_LITHOSTRAT, topSample,
                topSample, unitHier, scheme.getSchID()).uppInf(pick).topBnd(3).baseBnd(3);
        if (unit != null) {
            //  Only set the unit id when a matching unit was found
            builder.uppZone(unit.getUnitID());
        }
        return builder;
    }

    private void addIntervals(IGDScheme scheme, Well well, WellInterp wellInterp, List<IGDIntervalZone.Builder> tops, List<IGDIntervalZone.Builder> bases, double totalDepth) throws SBPermissionException, SBException, SQLException {

        Sample baseSampleTD = null;
        // A total depth under 0.0029 m counts as absent, which includes the 0.0 reset for each new
        // well. The fallback is the deepest listed base, or the last top when there are no bases,
        // taken in file order. Both lists empty leaves no last element to take.
        if (totalDepth < 0.0029f) {
            //  We didnt have a valid total depth so we grab the last sample
            if (bases.size() > 0) {
                baseSampleTD = bases.getLast().getTopSample();
            } else {
                baseSampleTD = tops.getLast().getTopSample();
            }
        } else {
            baseSampleTD = well.getSample(totalDepth, "LOG", true);
            if (baseSampleTD == null) {
                baseSampleTD = well.addSample(totalDepth, SampleType.LOG, null);
            }
        }

        // Pairs each top with the first base of the same name, ignoring case, and uses that base's
        // sample as the top's base. A pair on the same sample is zero-thickness, so both are
        // dropped and the scan restarts, because removing a top shifts the indexes.
        boolean removedTop = true;
        while (removedTop) {
            removedTop = false;
            for (int index = 0; index < tops.size(); index++) {
                IGDIntervalZone.Builder builder = tops.get(index);
                for (int index2 = 0; index2 < bases.size(); index2++) {
                    IGDIntervalZone.Builder builder2 = bases.get(index2);
                    if (builder.getName().equalsIgnoreCase(builder2.getName())) {
                        //  These could be the same.  Some top-base have the exact same depth.
                        if (builder.getTopSample().equals(builder2.getTopSample())) {
                            bases.remove(index2);
                            tops.remove(index);
                            removedTop = true;
                            break;
                        }
                        // Each base is used once. A second top of the same name looks for a later
                        // base.
                        builder.baseSample(builder2.getTopSample());
                        bases.remove(index2);
                        break;
                    }
                }
                if (removedTop) {
                    break;
                }
            }
        }

        // Bases without a top of the same name are only reported, never inserted.
        if (bases.size() > 0) {
            System.out.println("\n ** Warning: bases left:" + bases.size());
            for (int index = 0; index < bases.size(); index++) {
                System.out.println(bases.get(index).getName());
            }
        }

        int lastHier = 0;

        //  We go through and assign base samples to the builders
        for (int index = 0; index < tops.size(); index++) {
            IGDIntervalZone.Builder builder = tops.get(index);
            IGDIntervalZone.Builder nextBuilderAtLevel = null;
            for (int index2 = index + 1; index2 < tops.size(); index2++) {
                //  look for top at next level down
                //  In some cases of say 4th level last tops (Spraberry) if the next 4th level top
                //  has a 5th level top after it the 5th level top can be assigned as the base of the
                //  4th level top but this can extend across two zones so cant be resolved generally.
                if (tops.get(index2).getHier() <= builder.getHier()) {
                    nextBuilderAtLevel = tops.get(index2);
                    break;
                }
            }
            Sample base = (nextBuilderAtLevel == null) ? baseSampleTD : nextBuilderAtLevel.getTopSample();
            //  A base taken from the matching base pick stays unless the next top at the level comes first
            if (builder.getBaseSample().equals(builder.getTopSample())
                    || base.getDepth() < builder.getBaseSample().getDepth()) {
                builder.baseSample(base);
            }
        }


        //  At this point we should have a list that is ordered with the highest level at the top.  The hier's wont always be the
        //  same and there will be stepdowns by multiple hier's.
        //
        //   1 Hier A
        //  2 Hier B
        //  1 Hier C
        //  3 Hier D

        System.out.println("\nAfter assigning base depths: \n");
        for (IGDIntervalZone.Builder builder : tops) {
            System.out.println("Well: " + well + " Interval Name: " + builder.getName() + " Top: " + builder.getTopSample().getDepth() + "\tBase:" + builder.getBaseSample() + "\tHier: " + builder.getHier());
        }

        for (IGDIntervalZone.Builder builder : tops) {
            try {
                wellInterp.addZone(builder, well);
            } catch (InvalidFieldException ex) {
                boolean inserted = false;

                //  This should work in most cases but sometimes there is a stepdown from a sub-sub level top to
                //  a top that is not the same level as the upper sub-sub level.  i.e.

                //  1 LA Mis
                //  2 ROWLAND SH
                //  3 Keg Coal
                //  4 PINEVIEW SS

                //  In the above the PINEVIEW SS may have the KEG COAL as it's upper pick.  So we need to adjust the
                //  hier of the PINEVIEW SS to {upper pick}.1

                while (!inserted && builder.getHier() + 1 <= IGDIntervalZone.getNHier(scheme.getIGDType(), true)) {
                    IGDIntervalZone.Builder newBuilder = new IGDIntervalZone.Builder(builder.sbdb, builder.igdType, builder.getTopSample(),
                            builder.getBaseSample(), builder.getHier() + 1, builder.getSchID());
                    newBuilder.uppZone(builder.getUppZone()).uppInf(builder.getName());
                    builder = newBuilder;
                    inserted = true;
                    try {
                        wellInterp.addZone(builder, well);
                    } catch (InvalidFieldException ex2) {
                        inserted = false;
                    }
                }
                if (!inserted) {
                    System.out.println("Can't insert: " + builder.getIntervalName() + " into well: " + well.toString() + "\tReason: " + ex.getMessage());
                }
            }
        }

        // Both lists are emptied so the next well starts with no picks.
        tops.clear();
        bases.clear();
    }


}
