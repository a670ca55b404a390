/*
 * Imports taxon counts from the first sheet of an Excel workbook into the SBdb workspace, under a
 * well obtained through ws.addWellToWorkspace and named after the sheet. The constructor clears
 * the caller's dataTypes set, opens the workbook, and uses parseSheet when format is 1, which
 * handles a column layout found through a title row. Any other format uses parseSheet2, which
 * handles a row layout where a depth row starts a sample and the taxon/count rows after it add
 * occurrences. Each sample gets one Smpdtl under the analyst's header, and every occurrence
 * resolves its taxon through ws.getTaxon with the running specID. The data types found are
 * collected in the shared dataTypes set and passed to well.updateStatus.
 */
package model3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.Situation;

public class SampleOccReaderXLS {
    
    List nonInserts = new LinkedList();
    
    int donorSampleID = 1;
    
    /**
     * This is the caller's own set, not a copy. The constructor clears it and addDataType fills
     * it, so the caller sees the data types of this import once the constructor returns.
     */
    Set<Integer> dataTypes;
            
    /**
     * Column indices recorded by parseTitles. A value of -1 never equals a cell index, so a column
     * that was never titled is never read.
     */
    int topDepthColumn = -1;
    int baseDepthColumn = -1;
    int sampleTypeColumn = -1;
    int genusColumn = -1;
    int speciesColumn = -1;    
    int countsColumn = -1;
    int taxonColumn = -1;
    /**
     * Starts as the constructor argument. parseTitles switches it to 'F' when a depth title
     * contains "(ft)", and at 'F' depths are converted with DepthUtils.convToM.
     */
    char units = 'M';
    
    /**
     * Offered to ws.getTaxon for a taxon that has to be created. When the returned taxon carries
     * this ID, the counter advances: starting at 1, the first new name takes 1 and the next one is
     * offered 2.
     */
    int specID = 1; //specID used for new taxon (must be different for multiple
                    // new species.
    
    SBdb ws;
    
    final int COLUMN_REPEAT = 1;
    final int ROW_NAMES = 2;
    
    /**
     * Only parseSheet2 uses this, as the SampleType of every sample it adds.
     */
    final String defaultSampleType;
    /** Creates a new instance of SampleOccReaderXLS */
    public SampleOccReaderXLS(int format, 
            SBdb ws,
            File file,
            Set<Integer> dataTypes,
            Userdef analyst,
            char discID,
            char units,
            String defaultSampleType)
    throws SBException, FileNotFoundException, IOException, SQLException,
        InvalidFormatException, SampleInsertException, SBPermissionException
    {
        this.dataTypes = dataTypes;
        this.ws = ws;
        this.units = units;
        this.defaultSampleType = defaultSampleType;
        
        // WorkbookFactory picks the workbook implementation from the file content, so both old and
        // new Excel formats are accepted.
        Workbook wb = WorkbookFactory.create(file);
        
        // Clearing before parsing means the set holds only the data types found in this file.
        dataTypes.clear();
        Sheet sheet = wb.getSheetAt(0);
        System.out.println("processing sheet: " + wb.getSheetName(0) + "\n");
        // Format 1 means a sheet with a title row; any other value is treated as the row-per-depth
        // layout.
        if (format == 1) parseSheet(sheet, analyst, discID);
        else parseSheet2(sheet, analyst, discID);

    }
    
    /**
     * Reads a sheet where every data row holds a depth, an optional sample type and a taxon with
     * its count. Consecutive rows with the same depth and type add occurrences to one shared
     * sample and Smpdtl.
     */
    final void parseSheet(Sheet sheet, Userdef analyst, char discID)  throws SBException,
            SQLException {

        int nRow;
        int i;
        boolean parsedTitles = false;
        WsWell well = null;
        Smpdtl smpdtl;
        Sample sample;

        // The samples data type is recorded even when no row yields an occurrence.
        addDataType(SBdb.DTSAMPLES); // include core as data type (if not already there)

        if (well != null) {
            well.updateStatus(dataTypes);
        }
        well = ws.addWellToWorkspace(0, null);
        well.loadInterps();
        System.out.println("Setting well name as: " + sheet.getSheetName());
        well.getHeader().setWellName(sheet.getSheetName());
        well.getHeader().setWellCode(Well.makeCode(sheet.getSheetName()));
        well.getHeader().setWellUnits(units);

        // Fetched once, so every Smpdtl in this sheet is filed under the same analyst abbreviation
        // and discipline.
        AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 
                1,
                true);
        // lastDepth and lastType identify the current sample, so the rows after it can be grouped
        // into it.
        double lastDepth = 0;
        String lastType = null;
        sample = null;
        smpdtl = null;

        Row row;
        Cell cell;
        Double baseDepth;
        Double topDepth;
        String type;
        int counts;
        // getLastRowNum is the index of the last row, not a count, hence <=. getRow returns null
        // for rows that were never written, and those rows are skipped.
        for (nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            row = sheet.getRow(nRow);
            if (row != null) {
                // ignore rows until we get one with titles
                // Titles required for depth, sample type and taxon columns.
                if (!parsedTitles) {
                    // Rows are discarded until parseTitles finds a depth title. The title row
                    // itself holds no data.
                    parsedTitles = parseTitles(row);
                } else {
                    baseDepth = null;
                    topDepth = null;
                    // Each row starts from these defaults, so a row with no type cell gets the
                    // sample type "CO" and a row with no count cell records a count of 0.
                    type = "CO"; // default
                    String genus = null;
                    String species = null;
                    String taxon = null;
                    counts = 0;
                    
                    // basic parsing of rows(and columns)
                    for (i = 0; i <= row.getLastCellNum(); i++) {
                        cell = row.getCell(i);
                        if (cell != null && cell.getCellType() != CellType.BLANK) {
                            // Each cell fills at most one field, tested in this order, so a column
                            // index shared by two titles is read as whichever field comes first
                            // here.
                            if (i == baseDepthColumn) {
                                switch (cell.getCellType()) {
                                    case NUMERIC:
                                    case FORMULA:
                                        baseDepth = cell.getNumericCellValue();
                                        break;
                                    case STRING:
                                        // A depth written as text is parsed as a number.
                                        // Non-numeric text throws NumberFormatException here,
                                        // before the try block, so it ends the whole import.
                                        baseDepth = new Double(cell.getStringCellValue());
                                        break;
                                    default:

                                }
                            } else if (i == topDepthColumn) {
                                switch (cell.getCellType()) {
                                    case NUMERIC:
                                    case FORMULA:
                                        topDepth = cell.getNumericCellValue();
                                        break;
                                    case STRING:
                                        topDepth = new Double(cell.getStringCellValue());
                                        break;
                                    default:

                                }
                            } else if (i == sampleTypeColumn) {
                                    type = cell.getStringCellValue();
                            } else if (i == genusColumn) {
                                genus = cell.getStringCellValue();
                            } else if (i == speciesColumn) {
                                species = cell.getStringCellValue();
                            } else if (i == taxonColumn) {
                                taxon = cell.getStringCellValue();
                            } else if (i == countsColumn) {
                                switch (cell.getCellType()) {
                                    case NUMERIC:
                                    case FORMULA:
                                        // The cast truncates a fractional count, so 2.7 becomes 2.
                                        counts = (int) cell.getNumericCellValue();
                                        break;
                                    case STRING:
                                        counts = new Integer(cell.getStringCellValue());
                                        break;
                                    default:
                                }
                            }
                        }
                    }
                    
                    // only bother continuing if we have valid depth
                    if (!(Math.max(((baseDepth == null) ? 0 : baseDepth),
                            ((topDepth == null) ? 0 : topDepth))
                            < 0.0029F)) {
                        try {
                            // Read in sample
                            if (units == 'F') {
                                if (topDepth != null) {
                                    topDepth = DepthUtils.convToM(topDepth, units);
                                }
                                if (baseDepth != null) {
                                    baseDepth = DepthUtils.convToM(baseDepth, units);
                                }

                            }
                            // A new sample starts for the first data row, when the depth moves by
                            // more than 0.0029 from lastDepth, or when the type changes. For
                            // example, rows at 100.0, 100.0 and 100.5 with the same type make two
                            // samples: the first two rows share one.
                            if (sample == null
                                    || Math.abs(Math.max(((baseDepth == null) ? 0 : baseDepth),
                                            ((topDepth == null) ? 0 : topDepth))
                                    - lastDepth)
                                    > 0.0029F // deal with rounding..
                                    // if depth changed then we are
                                    // working with a new sample
                                    || !type.equals(lastType)) {
                                sample = well.addSample(topDepth,
                                            baseDepth, type, null);
                                System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
                                // One Smpdtl per sample, with empty and zero fields, marked
                                // ANALYSED and tied to the analyst header. Later rows at the same
                                // depth add their occurrences to it.
                                smpdtl = new Smpdtl(ws, sample, 
                                    analyHdr, null,
                                    "",
                                    null,
                                    null,
                                    0,
                                    0, 0,
                                    (float) 0,
                                    (float) 0,
                                    (float) 0,
                                    (float) 0,
                                    new Audit(), 
                                    Smpdtl.AnalysisType.ANALYSED);

                                sample.insert(smpdtl);
                                // Recorded only when a sample is created, so a slow drift of
                                // depths below the tolerance stays in the same sample.
                                lastDepth = Math.max(((baseDepth == null) ? 0 : baseDepth),
                                            ((topDepth == null) ? 0 : topDepth));
                                lastType = type;
                            }
                            if (smpdtl != null) {
                                // With no taxon column, the name is built from genus and species.
                                // A missing part is left out of the name.
                                Taxon taxonRef = ws.getTaxon((taxon != null) 
                                        ? taxon : (((genus == null) ? "" : genus) + " "
                                        + ((species == null) ? "" : species)).trim()  , specID, true);
                                // A returned specID equal to the one offered means getTaxon took
                                // the offered ID for a new taxon.
                                if (taxonRef.getSpecID() == specID) {
                                    specID++; // new species
                                }
                                TaxonOcc.Builder builder 
                                        = new TaxonOcc.Builder(ws, taxonRef, Situation.INSITU, false, 0);
                                builder = builder.count(counts);
                                try {
                                    smpdtl.insertOccurrence(builder, well.getWellID(),
                                        false);
                                } catch (SBException ex) {
                                    // Rethrown with the sample added to the message, so the
                                    // failing row can be found in the sheet.
                                    throw new SBException(ex.getMessage() + " in Sample: "
                                                        + sample.toString());
                                }
                                // The sample status is merged with the Smpdtl status after every
                                // insert, so it reflects all occurrences so far.
                                sample.status = MergeStatus.merge(sample.status,
                                    smpdtl.status);
                                addDataType(SBdb.DTSAMPLES);
                                // Adds the data type of the Smpdtl's discipline alongside the
                                // samples type.
                                addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                            } else {
                                throw new SBException("Failed to parse smpdtl");
                            }    
                        } catch (Exception ex) {
                            // Logs the row's depths and type, then rethrows. The precise rethrow
                            // of Java lets the method still declare only the exceptions that the
                            // try body can throw.
                            System.out.println("Exception ading sample: "  
                                   + topDepth + "," + baseDepth + "," 
                                    + type + " to Well:" + well);
                            ex.printStackTrace();
                            throw ex;
                        }
                    } // end if good depth
                } // end not first row
            } // end row null
        } // end row loop
        
        // The well status is updated once, after all rows have been read.
        if (well != null) {
            well.updateStatus(dataTypes);
        }
    }
    
  
    
    /**
     * Reads a sheet with no titles. A row whose only non-blank cell is the first holds a depth and
     * starts a new sample with its own Smpdtl. A row with two cells holds a taxon name and a
     * count, which are added to the latest sample. Rows with more than two cells are ignored.
     */
    final void parseSheet2(Sheet sheet, Userdef analyst, char discID)
    throws SBException,
            SQLException, SampleInsertException, SBPermissionException {

        int nRow;
        WsWell well = null;
        Smpdtl smpdtl;
        Sample sample;
        addDataType(SBdb.DTSAMPLES); // include core as data type (if not already there)

        if (well != null) {
            well.updateStatus(dataTypes);
        }
        well = ws.addWellToWorkspace(0, null);
        well.loadInterps();
        System.out.println("Setting well name as: " + sheet.getSheetName());
        well.getHeader().setWellName(sheet.getSheetName());
        well.getHeader().setWellCode(Well.makeCode(sheet.getSheetName()));
        well.getHeader().setWellUnits(units);
        
        AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 
                1,
                true);

        Row row;
        Cell cell;

        int counts;
        sample = null;
        smpdtl = null;
        for (nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            row = sheet.getRow(nRow);
            if (row != null) {
                // work out how many cells
                int noCols = row.getLastCellNum();
                for (int j = noCols; j > 1; j--) { // count back to first col
                    cell = row.getCell(j-1);
                    if (!cellIsBlank(cell)) break;
                    noCols--;
                }
        
                // basic parsing of rows(and columns)
                cell = row.getCell(0);
                // A row with a blank first cell adds nothing, but the status update below still
                // runs for it.
                if (cell != null && cell.getCellType() != CellType.BLANK) {
                    switch (noCols) {
                        case 1: // row name is a depth
                            switch (cell.getCellType()) {
                                case NUMERIC:
                                case FORMULA:
                                    // A numeric first cell is a single depth, converted to metres
                                    // when the units are feet.
                                    Double depth = cell.getNumericCellValue();
                                    if (units == 'F') {
                                        depth = DepthUtils.convToM(depth, units);
                                    }
                                    sample = well.addSample(depth, 
                                            SampleType.getType(defaultSampleType), (String)null);
                                    break;
                                case STRING:
                                    // A text first cell goes through Sample.parseDepthString,
                                    // which returns a builder. The default type is set on that
                                    // builder before the sample is added.
                                    Sample.Builder sampleBuilder = 
                                            Sample.parseDepthString(cell.getStringCellValue(),
                                            units, true, false);
                                    sampleBuilder.type(SampleType.getType(defaultSampleType));
                                    sample = 
                                        well.addSample(sampleBuilder, 0, null);
                                    break;
                                default:

                            }
                            System.out.println("Sample: " + sample.toString() 
                                    + " Added to well: " + well);
                            // A new Smpdtl is made for each depth row. The taxon rows after it
                            // insert into this Smpdtl until the next depth row.
                            smpdtl = new Smpdtl(ws, sample, 
                                    analyHdr, null,
                                    "",
                                    null,
                                    null,
                                    0,
                                    0, 0,
                                    (float) 0,
                                    (float) 0,
                                    (float) 0,
                                    (float) 0,
                                    new Audit(), 
                                    Smpdtl.AnalysisType.ANALYSED);
                            sample.insert(smpdtl);
                            break;
                        case 2: // taxon + count.
                            counts = 0;
                            // The taxon is looked up or created before the count is checked, so a
                            // taxon row with a zero count can still advance specID.
                            Taxon taxonRef = ws.getTaxon(cell.getStringCellValue()
                                    , specID, true);
                            if (taxonRef.getSpecID() == specID) {
                                specID++; // new species
                            }
                            TaxonOcc.Builder builder = 
                            new TaxonOcc.Builder(ws, taxonRef, Situation.INSITU, false, 0);
                            cell = row.getCell(1);
                            // Text counts are trimmed, and blank text leaves the count at 0. "12"
                            // gives 12, and the numeric value 3.9 is truncated to 3.
                            switch (cell.getCellType()) {
                                case NUMERIC:
                                case FORMULA:
                                    counts = (int) cell.getNumericCellValue();
                                    break;
                                case STRING:
                                    String countString 
                                        = cell.getStringCellValue().trim();
                                    if (!countString.isEmpty()) 
                                        counts = Integer.parseInt(countString);
                                    break;
                                default:
                            }
                            // Occurrences are recorded only for positive counts, so zero or
                            // negative counts are dropped without an error.
                            if (counts > 0)
                            {
                                builder = builder.count(counts);
                                try {
                                    smpdtl.insertOccurrence(builder, well.getWellID(),
                                        false);
                                } catch (SBException ex) {
                                    throw new SBException(ex.getMessage() + " in Sample: "
                                                        + sample.toString());
                                }
                                sample.status = MergeStatus.merge(sample.status,
                                    smpdtl.status);
                                addDataType(SBdb.DTSAMPLES);
                                addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                            }
                            break;
                        default: // if more than two columns, ignore
                    } // switch
                } // if cell not blank
                
                // Unlike parseSheet, the well status is updated after every non-null row.
                if (well != null) {
                    well.updateStatus(dataTypes);
                }
            } // end row null
        } // end row loop
    }
    
    // null cells and whitespace-only strings count as blank
    boolean cellIsBlank(Cell cell)
    {
        if (cell == null) return true;
        switch (cell.getCellType ()) {
            case STRING:
                // Any cell type other than STRING and BLANK counts as non-blank, including a
                // FORMULA cell whatever it evaluates to.
                if (cell.getStringCellValue().trim().isEmpty()) return true;
                return false;
            case BLANK:
                return true;
            case NUMERIC:
            case FORMULA:
            default:
                return false;
        }
    }
        
    // adds this datatype to the list if not already included
    void addDataType(int dType)
    {
        if (! dataTypes.contains(new Integer(dType)))
        {
            dataTypes.add(new Integer(dType));
        }
    }
    
    /**
     * Scans one row for header texts, matched without regard to case, and records the column of
     * each one. It returns true only when a depth title was found: type, genus, species, count or
     * taxon titles alone do not make a title row.
     */
    boolean parseTitles(Row row) {
        Cell cell;
        String strg;
        int i;
        boolean isTitleRow = false; // assume not
        for (i = 0; i <= row.getLastCellNum(); i++) {
            cell = row.getCell(i);
            if (cell != null && cell.getCellType() == CellType.STRING) {
                strg = cell.getStringCellValue();
                // A title starting with "DEPTH", such as "Depth (ft)", sets the top column when
                // the workspace uses sample tops and the base column otherwise. It replaces any
                // column already set, while TOP DEPTH and BASE DEPTH titles only fill a column
                // that is still unset.
                if (strg.toUpperCase().startsWith("DEPTH")) {
                    if (ws.useSampleTops()) {
                        topDepthColumn = i;
                    } else {
                        baseDepthColumn = i;
                    }
                    isTitleRow = true;
                    // The title is lower-cased before the test, so "(FT)" also switches the units
                    // to feet.
                    if (strg.toLowerCase().contains("(ft)")) {
                        units = 'F';
                    }
                }
                // don't override correct format
                if (strg.toUpperCase().startsWith("TOP DEPTH")
                        && topDepthColumn < 0) {
                    topDepthColumn = i;
                    isTitleRow = true;
                    if (strg.toLowerCase().contains("(ft)")) {
                        units = 'F';
                    }
                }
                if (strg.toUpperCase().startsWith("BASE DEPTH")) {
                    if (baseDepthColumn < 0) {
                        baseDepthColumn = i;
                        isTitleRow = true;
                        if (strg.toLowerCase().contains("(ft)")) {
                            units = 'F';
                        }
                    }
                } else if (strg.equalsIgnoreCase("SAMPLE TYPE") 
                        || strg.equalsIgnoreCase("TYPE")) {
                    if (sampleTypeColumn < 0) {
                        sampleTypeColumn = i;
                    }
                } else if (strg.equalsIgnoreCase("GENUS")) {
                    genusColumn = i;
                } else if (strg.equalsIgnoreCase("SPECIES")) {
                    speciesColumn = i;
                } else if (strg.equalsIgnoreCase("COUNTS")) {
                    countsColumn = i;
                } else if (strg.equalsIgnoreCase("MEDIUM")) {
                    // A MEDIUM title is also taken as the counts column, so if both titles appear,
                    // the later column is used.
                    countsColumn = i;
                } else if (strg.toUpperCase().equalsIgnoreCase("TAXON NAME")
                        || strg.equalsIgnoreCase("TAXON")) {
                    taxonColumn = i;
                }
            }
        }
        return isTitleRow;
    }
    
} // end class
