package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
 * Imports Petrel well tops into lithostratigraphic well intervals, with the interpreter comments
 * stored as comments on the top samples.
 */
public class WellLstratPetrelXLS implements ImportFileReader {
    static final int COL_WELL_NAME = 0;
    static final int COL_UWI = 1;
    static final int COL_SURFACE = 2;
    static final int COL_X = 3;
    static final int COL_Y = 4;
    static final int COL_Z = 5;
    static final int COL_MD = 6;
    static final int COL_AGE = 7;
    static final int COL_INTERPRETER = 8;
    static final int COL_OBS_NO = 9;
    static final int COL_COMMENT = 10;
    static final int COL_DATE = 11;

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
            new ImportFileReader.ImportFileReaderColumn(COL_UWI, false, "Well identifier (UWI)", "UWI"),

            new ImportFileReader.ImportFileReaderColumn(COL_SURFACE, true, "Surface", "Pick", "pick_identifier"),
            new ImportFileReader.ImportFileReaderColumn(COL_X, null, "X"),
            new ImportFileReader.ImportFileReaderColumn(COL_Y, null, "Y"),
            new ImportFileReader.ImportFileReaderColumn(COL_MD, true, "MD"),
            new ImportFileReader.ImportFileReaderColumn(COL_AGE, null, "Geological age"),
            new ImportFileReader.ImportFileReaderColumn(COL_INTERPRETER, true, "Interpreter"),
            new ImportFileReader.ImportFileReaderColumn(COL_OBS_NO, null, "Observation number"),
            new ImportFileReader.ImportFileReaderColumn(COL_COMMENT, false, "Comment"),
            new ImportFileReader.ImportFileReaderColumn(COL_DATE, false, "Last edited", "Date")
    };

    Set dataTypes;
    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

    final SBdb ws;

    public WellLstratPetrelXLS() {
        ws = null;
    }

    public WellLstratPetrelXLS(SBdb ws, File file, char units, Set dataTypes, String country, IGDScheme dbScheme) throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {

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
        List<IGDIntervalZone.Builder> builders = new LinkedList<IGDIntervalZone.Builder>();
        List<Biocom.Builder> biocoms = new LinkedList<Biocom.Builder>();
        // Adds to the caller's set, so the caller sees these data types after construction.
        dataTypes.add(SBdb.DTLITHOSTRAT);
        dataTypes.add(SBdb.DTMICROBS);

        double depth = 0.0;    //  all depth are converted to meters
        double totalDepth = 0.0;

        try {
            in = GridReader.getGridReader(file.getPath(), null);
            while (in.nextRow()) {
                if (firstRow) {
                    firstRow = false;

                    // Basically check the header line. Get each "header" cell and store in an array to match rows.

                    //	Get the column names from the first row in the file
                    String cell;
                    int column = 0;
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
                    String UWI = null;
                    String pick = null;
                    String data_source = null;
                    String description = null;
                    int pick_obs_no = 0;

                    Date date = null;
                    String cell;
                    int column = 0;

                    while ((cell = in.getNextCell()) != null) {
                        // Cells in columns not mapped by the header are skipped.
                        ImportFileReaderColumn columnType = getColumn(column++);
                        if (columnType == null) {
                            continue;
                        }
                        switch (columnType.colNumber) {
                            case COL_WELL_NAME:
                                wellName = cell;
                                break;
                            case COL_UWI:
                                UWI = cell;
                                break;
                            case COL_SURFACE:
                                pick = cell;
                                break;
                            case COL_MD:
                                // Depth is declared outside the row loop, so a row without an MD
                                // cell reuses the previous row's depth.
                                depth = DepthUtils.convToM(Double.parseDouble(cell), units);
                                break;
                            case COL_INTERPRETER:
                                data_source = cell;
                                break;
                            case COL_OBS_NO:
                                // A non-numeric observation number makes Integer.parseInt throw
                                // and ends the import.
                                pick_obs_no = Integer.parseInt(cell);
                                break;
                            case COL_COMMENT:
                                description = cell;
                                break;
                            case COL_DATE:
                                // The date is tried as MM/dd/yyyy first, then as a long. A value
                                // that fits neither is reported and the date left unset.
                                try {
                                    date = df.parse(cell);
                                } catch (ParseException e) {
                                    try {
                                        long dateLong = Long.parseLong(cell);
                                        date = new Date(dateLong);
                                    } catch (Exception e2) {
                                        System.out.println("Well: " + wellName + "\tCould not parse date: " + cell + "\n" + e2.getMessage());
                                    }

                                }
                        }
                    }

                    // Every data row needs a well name. A row without one aborts the whole import.
                    if (wellName == null) {
                        throw new SBException("Well name is null");
                    }
                    // Rows of one well must be contiguous. Well names are compared without regard
                    // to case, and any change of name starts a new workspace well. A name that
                    // shows up again later therefore creates a second well.
                    if (well == null || !wellName.equalsIgnoreCase(well.getWellName())) {

                        //we have a new well
                        if (well != null) {
                            //  We are loading a following well so add top and base
                            addIntervals(scheme, well, wellInterp, builders, totalDepth);
                            addBiocoms(well, wellInterp, biocoms);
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
                        // Intervals and comments of this well go into interpretation 0, and it is
                        // loaded before use.
                        wellInterp = well.getInterp(0);
                        totalDepth = 0.0;
                    }
                    // A "Total Depth" row sets the base for the deepest intervals and is not
                    // stored as a pick. Its depth is the one from this row's MD cell. If the row
                    // has no MD cell, depth keeps the value from the row before.
                    if (StringUtils.equalsAnyIgnoreCase(pick, "Total Depth")) {
                        totalDepth = depth;
                        continue;
                    }
                    if (well != null) {

                        //  Add the current pick
                        IGDIntervalZone.Builder builder = addBuilder(well, depth, scheme, pick, data_source, date);
                        if (builder != null) {
                            builders.add(builder);
                        }

                        //  Create comment.
                        Biocom.Builder biocom = addBiocom(well, depth, data_source, description);
                        if (biocom != null) {
                            addBiocomToList(biocoms, biocom);
                        }

                    }
                }

            }
        } finally {
            if (in != null) in.close();
        }

        //  The last well wasnt added so we add it here using the last pick
        if (well != null) {
            addIntervals(scheme, well, wellInterp, builders, totalDepth);
            addBiocoms(well, wellInterp, biocoms);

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
     * Builds a comment at the pick depth from the interpreter's comment text. It reuses an
     * existing LOG sample at that depth or adds one, so the comment and the interval share the
     * sample.
     */
    private Biocom.Builder addBiocom(Well well, double depth, String dataSource, String description) throws SBPermissionException, SampleInsertException, SQLException {

        //  Get the sample or create it
        Sample sample = well.getSample(depth, "LOG", true);
        if (sample == null) {
            sample = well.addSample(depth, SampleType.LOG, null);
        }

        int analyst = getUserID(ws, dataSource);

        Biocom.Builder builder = new Biocom.Builder(ws, Discipline.MICRO,
                analyst, sample, description);

        return builder;
    }

    /**
     * Merges a comment into an earlier one when both have the same top sample, compared by
     * reference, and the same analyst. Text that is already contained in that earlier comment is
     * dropped.
     */
    private void addBiocomToList(List<Biocom.Builder> biocoms, Biocom.Builder builder) {
        for (Biocom.Builder b : biocoms) {
            //  We only add a comment if the interval and user is the same
            if (b.getTopSample() == builder.getTopSample() && b.getAnalyst() == builder.getAnalyst()) {
                //  The text is different from the first comment so we add it
                if (!b.getText().contains(builder.getText())) {
                    b.appendComment(builder.getText());
                }
                return;
            }
        }
        //  No matching comment so we add the new comment
        biocoms.add(builder);
    }

    /**
     * Makes an interval builder for one pick with top and base on the same sample. The base is set
     * later in addIntervals. A pick with no unit in the scheme gets the scheme's informal hier and
     * no unit id.
     */
    private IGDIntervalZone.Builder addBuilder(Well well, double topDepth, IGDScheme scheme, String pick, String source, Date date) throws SBPermissionException, SampleInsertException, SQLException {

        //  Get the top sample or create it
        Sample topSample = well.getSample(topDepth, "LOG", true);
        if (topSample == null) {
            topSample = well.addSample(topDepth, SampleType.LOG, null);
        }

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
            builder.uppZone(unit.getUnitID());
        }
        // The audit date and modifier come from the row's Last edited and Interpreter cells. The
        // date may be null.
        builder.audit.modified = date;
        builder.audit.modifier = getUserID(ws, source);
        return builder;
    }


    /**
     * Inserts every collected comment into this well's interpretation and then empties the list
     * for the next well.
     */
    private void addBiocoms(Well well, WellInterp wellInterp, List<Biocom.Builder> biocoms)
            throws SBPermissionException, SBException, SQLException, InvalidFieldException {

        for (Biocom.Builder biocom : biocoms) {

            //  Add the comment
            wellInterp.insertBiocom(biocom.build());
        }
        biocoms.clear();

    }

    /**
     * Looks up the user id for a name and adds the name as a user when the lookup gives 0.
     */
    private int getUserID(SBdb ws, String source) throws SQLException {
        int userID = ws.getUserID(source);
        if (userID == 0) {
            userID = ws.getAddUserID(source);
        }
        return userID;
    }

    /**
     * Orders this well's picks, gives each one a base sample and inserts them as zones. Clears the
     * builder list when done.
     */
    private void addIntervals(IGDScheme scheme, Well well, WellInterp wellInterp, List<IGDIntervalZone.Builder> builders, double totalDepth) throws SBPermissionException, SBException, SQLException {

        //  If the list of builders is not presorted we need to sort it.
        //  We need to sort the tops by depth first and then by hierachial level ((for when the tops are at the
        //  same sample so the one with the highest hier is below

        boolean swap = true;
        while (swap) {
            swap = false;
            Iterator<IGDIntervalZone.Builder> it = builders.iterator();
            IGDIntervalZone.Builder previous = null;
            int index = 0;
            while (it.hasNext()) {
                IGDIntervalZone.Builder b = it.next();
                if (previous != null) {
                    // Bubble step: a top that is shallower than the one before it, or within
                    // 0.0029 m of it with a lower hier, is moved one place up and the pass
                    // restarts. The result is ordered by depth, and tops on the same sample are
                    // ordered by hier with the lowest hier first.
                    if (b.getTopSample().getDepth() < previous.getTopSample().getDepth() ||
                            (Math.abs(b.getTopSample().getDepth() - previous.getTopSample().getDepth()) < 0.0029f &&
                                    b.getHier() < previous.getHier())) {
                        it.remove();
                        builders.add(index - 1, b);
                        swap = true;
                        break;
                    }
                }
                previous = b;
                index++;
            }
        }
        //  Assign base samples to the current builder.  This is assuming a top/last top of a lower level

        //  First base is total depth
        Sample baseSampleTD = null;
        // A total depth under 0.0029 m counts as absent, which includes the 0.0 reset for each new
        // well. The base then falls back to the top sample of the deepest sorted pick. An empty
        // builder list has no last element, so at least one pick must reach here.
        if (totalDepth < 0.0029f) {
            //  We didnt have a valid total depth so we grab the last sample
            baseSampleTD = builders.getLast().getTopSample();
        } else {
            baseSampleTD = well.getSample(totalDepth, "LOG", true);
            if (baseSampleTD == null) {
                baseSampleTD = well.addSample(totalDepth, SampleType.LOG, null);
            }
        }

        int lastHier = 0;

        //  We go through and assign base samples to the builders
        for (int index = 0; index < builders.size(); index++) {
            IGDIntervalZone.Builder builder = builders.get(index);
            IGDIntervalZone.Builder nextBuilderAtLevel = null;
            // The base of a top is the top of the next pick at the same or a higher level (hier
            // less than or equal). For example, with hiers 1, 2, 3, 1 in order, the three first
            // picks all end at the fourth pick. A top with no such pick below it ends at
            // baseSampleTD.
            for (int index2 = index + 1; index2 < builders.size(); index2++) {
                //  look for top at next level down
                //  In some cases of say 4th level last tops (Spraberry) if the next 4th level top
                //  has a 5th level top after it the 5th level top can be assigned as the base of the
                //  4th level top but this can extend across two zones so cant be resolved generally.
                if (builders.get(index2).getHier() <= builder.getHier()) {
                    nextBuilderAtLevel = builders.get(index2);
                    break;
                }
            }
            if (nextBuilderAtLevel == null) {
                builder.baseSample(baseSampleTD);
            } else {
                builder.baseSample(nextBuilderAtLevel.getTopSample());
            }
        }

        //  Now adjust base samples if base unit is younger than a deeper sub division
        swap = true;
        // Shortens a unit's base to the top of the first deeper subdivision whose scheme base age
        // is larger than the unit's own. Repeats until a full pass makes no change. Only picks
        // matched to a scheme unit (uppZone > 0) take part on both sides.
        while (swap) {
            swap = false;
            for (int index = 0; index < builders.size(); index++) {
                // The last builder has nothing below it to compare against, so the pass ends
                // there.
                if (index == builders.size() - 1) {
                    swap = false;
                    break;
                }
                IGDIntervalZone.Builder builder = builders.get(index);
                if (builder.getUppZone() > 0) {
                    double baseUnitAge = scheme.findUnitBase(builder.getUppZone()).getLage();
                    IGDIntervalZone.Builder nextBuilderAtLevel = null;
                    for (int index2 = index + 1; index2 < builders.size(); index2++) {
                        //  look for top at next level down
                        IGDIntervalZone.Builder builder2 = builders.get(index2);
                        if (builder2.getHier() > builder.getHier() && builder2.getBaseSample().getDepth() <= builder.getBaseSample().getDepth()
                                && builder2.getUppZone() > 0) {
                            double subUnitBaseAge = scheme.findUnitBase(builders.get(index2).getUppZone()).getLage();
                            if (subUnitBaseAge > baseUnitAge) { //  younger
                                builder.baseSample(builder2.getTopSample());
                                swap = true;
                            }
                            // Only the first qualifying subdivision below the unit is checked,
                            // whether or not it moves the base.
                            break;
                        }
                    }
                }
            }
        }


        //  At this point we should have a list that is ordered with the highest level at the top.  The hier's wont always be the
        //  same and there will be stepdowns by multiple hier's.
        //
        //   1 Hier A
        //  2 Hier B
        //  1 Hier C
        //  3 Hier D

        for (IGDIntervalZone.Builder builder : builders) {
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

        // Emptied so the next well starts with no picks.
        builders.clear();
    }


}
