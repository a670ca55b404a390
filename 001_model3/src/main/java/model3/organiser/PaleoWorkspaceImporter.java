package model3.organiser;

import com.valdetix.model3.well.sample.SampleType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model3.EnvScheme;
import model3.IGDIntervalEnv;
import model3.SBdb;
import model3.Sample;
import model3.SampleInsertException;
import model3.Well;
import model3.WellInterp;
import model3.WsWell;

import util.SBException;
import util.SBPermissionException;

/**Class to write paleo data to a workspace from imported records.*/
public class PaleoWorkspaceImporter {
    /**The default sample type to use if none is specified in the records.*/
    private final SampleType defaultSampleType = SampleType.CU;

    /**
     * Adds paleo interpretations to a workspace for every run of records with the same label
     * in each well. Each range spans from the sample where its label starts to the sample where the
     * next label starts (or the last sample).
     * @param ws The workspace to add samples and paleo intervals to.
     * @param records The records to import.
     * @param selectedDBScheme The scheme to use. If a scheme with the same name already exists in the workspace,
     * it must have the same terms.
     * @param units The depth units of a newly created well.
     * @throws SBException
     * @throws SQLException
     * @throws SBPermissionException
     */
    public void addSampleRecords(SBdb ws, List<PaleoImporSampletRecord> records, EnvScheme selectedDBScheme, char units)
            throws SBException, SQLException, SBPermissionException {
        /* We use the scheme in the workspace if it exists or create a copy of the selectedDBScheme.
         * If an EnvScheme exists in the workspace with the name selectedDBScheme.getName(), it must have
         * the same terms. */
        EnvScheme scheme = ws.getEnvScheme(selectedDBScheme.getName());
        // The workspace scheme is reused when one with the same name exists, so term indices below
        // always refer to the workspace copy, never to selectedDBScheme.
        if (scheme == null) {
            scheme = EnvScheme.createCopy(selectedDBScheme, ws);
            ws.addEnvScheme(scheme);
        } else if (!schemeTermsMatch(scheme, selectedDBScheme)) {
            // The check compares sets of terms, so order and duplicates are ignored. Nothing has
            // been written to any well when this is thrown.
            throw new SBException("The scheme " + selectedDBScheme.getName() + " already exists in the workspace, " +
                    "but has different terms to the database scheme. Can't continue with import.");
        }
        // We'll only ever work with labels that exist in the scheme
        List<PaleoImporSampletRecord> validRecords = getRecordsThatMatchScheme(scheme, records);
        // When no record has a label in the scheme, the method returns before any well is found or
        // created. A copied scheme may already have been added, though.
        if (validRecords.isEmpty()) {
            return;
        }

        // Group the records by well code
        Map<String, List<PaleoImporSampletRecord>> codeRecordMap =
                PaleoImportRecord.buildMapOfWellCodesToRecords(validRecords);
        List<String> wellCodes = new ArrayList<>(codeRecordMap.keySet());
        // Sorting the codes makes wells get created and updated in a fixed order, whatever the
        // map's iteration order is.
        Collections.sort(wellCodes);
        for (String wellCode : wellCodes) {
            // Get the well from the workspace in case it exists or create a new workspace well
            List<PaleoImporSampletRecord> recordsForWell = codeRecordMap.get(wellCode);
            // Only the first record's well name is used. Other records for the same code may name
            // the well differently and are ignored.
            WsWell well = findOrCreateWsWell(ws, recordsForWell.get(0).getWellName(), wellCode, units);
            well.loadInterps();
            // Ranges always go into interpretation 0, which is only reachable after loadInterps.
            WellInterp wi = well.getInterp(0);

            /* Sort by depth so that consecutive records with the same label form one range. The base of one range
             * is the sample where the next label starts. */
            sortSampleRecords(ws, recordsForWell);
            // The first record opens the first range. Its sample is the top, and its term is the
            // current term.
            int currentTermIndex = scheme.getTermIndex(recordsForWell.get(0).getPaleoLabel());
            PaleoImporSampletRecord firstRecord = recordsForWell.get(0);
            Sample topSample = addOrGetWellSample(well, firstRecord.getTopDepth(), firstRecord.getBaseDepth(),
                    firstRecord.getType(), firstRecord.getLabel());
            // Iterate through the samples and close a range whenever the term changes
            for (PaleoImporSampletRecord record : recordsForWell) {
                // The loop starts again at the first record, whose term equals currentTermIndex,
                // so no range is closed for it.
                int termIndex = scheme.getTermIndex(record.getPaleoLabel());
                if (termIndex != currentTermIndex) {
                    // This sample ends the current range and starts the next one
                    Sample baseSample = addOrGetWellSample(well, record.getTopDepth(), record.getBaseDepth(),
                            record.getType(), record.getLabel());
                    // -1 as the lower index makes the range use a single label for both ends.
                    addPaleoRangeToInterp(ws, wi, scheme, topSample, baseSample, currentTermIndex, -1);
                    // A boundary sample is shared: it is the base of the closed range and the top
                    // of the next one. For example, labels A,A,B,B,C at depths 10,20,30,40,50 give
                    // ranges A 10 to 30, B 30 to 50, and C 50 to 50.
                    topSample = baseSample;
                    currentTermIndex = termIndex;
                }
            }
            // Finally add the range that ends at the last sample
            PaleoImporSampletRecord lastRecord = recordsForWell.get(recordsForWell.size() - 1);
            // When the last label run has one record, this sample equals topSample, and the final
            // range starts and ends at the same sample. addOrGetWellSample returns the existing
            // sample instead of adding a duplicate.
            Sample baseSample = addOrGetWellSample(well, lastRecord.getTopDepth(), lastRecord.getBaseDepth(),
                    lastRecord.getType(), lastRecord.getLabel());
            addPaleoRangeToInterp(ws, wi, scheme, topSample, baseSample, currentTermIndex, -1);
            // The status set holds the single value 15, passed to updateStatus once per imported
            // well.
            Set<Integer> s = new HashSet<>();
            s.add(15);
            well.updateStatus(s);
        }
    }

    /**
     * Adds paleo interpretations to a workspace from records that contain ranges.
     * @param ws The workspace to add samples and paleo intervals to.
     * @param records The records to import.
     * @param selectedDBScheme The scheme to use. If a scheme with the same name already exists in the workspace,
     * it must have the same terms.
     * @param units The depth units of a newly created well.
     * @throws SBException
     * @throws SQLException
     * @throws SBPermissionException
     */
    public void addRangeRecords(SBdb ws, List<PaleoRangeImportRecord> records, EnvScheme selectedDBScheme, char units)
            throws SBException, SQLException, SBPermissionException {
        /* We use the scheme in the workspace if it exists or create a copy of the selectedDBScheme.
         * If an EnvScheme exists in the workspace with the name selectedDBScheme.getName(), it must have
         * the same terms. */
        EnvScheme scheme = ws.getEnvScheme(selectedDBScheme.getName());
        if (scheme == null) {
            scheme = EnvScheme.createCopy(selectedDBScheme, ws);
            ws.addEnvScheme(scheme);
        } else if (!schemeTermsMatch(scheme, selectedDBScheme)) {
            throw new SBException("The scheme " + selectedDBScheme.getName() + " already exists in the workspace, " +
                    "but has different terms to the database scheme. Can't continue with import.");
        }
        List<PaleoRangeImportRecord> validRecords = getRecordsThatMatchScheme(scheme, records);
        if (validRecords.isEmpty()) {
            return;
        }

        // Group the records by well code
        Map<String, List<PaleoRangeImportRecord>> codeRecordMap =
                PaleoImportRecord.buildMapOfWellCodesToRecords(validRecords);
        List<String> wellCodes = new ArrayList<>(codeRecordMap.keySet());
        Collections.sort(wellCodes);
        for (String wellCode : wellCodes) {
            // Get the well from the workspace in case it exists or create a new workspace well
            List<PaleoRangeImportRecord> recordsForWell = codeRecordMap.get(wellCode);
            WsWell well = findOrCreateWsWell(ws, recordsForWell.get(0).getWellName(), wellCode, units);
            well.loadInterps();
            WellInterp wi = well.getInterp(0);

            // Ranges are grouped in order of top depth. Consecutive records with the same upper
            // and lower labels merge into one range.
            sortRangeRecords(recordsForWell);
            // Begin and end values have to be tracked for each paleolabel/paleolabel lower pair
            int currentTermIndex = -1;
            int currentTermIndexLower = -1;
            double rangeTop = 0;
            String rangeTopType = defaultSampleType.getAbr();
            double rangeBase = 0;
            String rangeBaseType = defaultSampleType.getAbr();
            for (PaleoRangeImportRecord record : recordsForWell) {
                int termIndex = scheme.getTermIndex(record.getPaleoLabel());
                int termIndexLower;
                // A null lower label maps to -1, which addPaleoRangeToInterp treats as equal to
                // the upper label.
                if (record.getPaleoLabelLower() != null) {
                    termIndexLower = scheme.getTermIndex(record.getPaleoLabelLower());
                } else {
                    termIndexLower = -1;
                }
                // A change in either label closes the open range. For example, (A,-,0-10),
                // (A,-,10-20), (B,C,20-30) give range A from 0 to 20 and range B/C from 20 to 30.
                if (termIndex != currentTermIndex || termIndexLower != currentTermIndexLower) {
                    // We've found a new range
                    if (currentTermIndex != -1) {
                        // Add the last range into the workspace
                        createPaleoRangeAndSamplesInWs(ws, wi, scheme, well, rangeTop, rangeTopType,
                                rangeBase, rangeBaseType, currentTermIndex, currentTermIndexLower);
                    }
                    // Start tracking the new range
                    currentTermIndex = termIndex;
                    currentTermIndexLower = termIndexLower;
                    rangeTop = record.getTopDepth();
                    rangeTopType = record.getTopSampleType();
                }
                // The base is overwritten on every record, so a range ends at the base of its last
                // record.
                rangeBase = record.getBaseDepth();
                rangeBaseType = record.getBaseSampleType();
            }
            // Need to create the final range in the workspace
            if (currentTermIndex != -1) {
                createPaleoRangeAndSamplesInWs(ws, wi, scheme, well, rangeTop, rangeTopType,
                        rangeBase, rangeBaseType, currentTermIndex, currentTermIndexLower);
            }
            Set<Integer> s = new HashSet<>();
            s.add(15);
            well.updateStatus(s);
        }
    }

    /**
     * Helper method that gets or creates the top and base samples of a range and inserts the range into the
     * interpretation.
     * @param ws The workspace to add data to.
     * @param wi The well interpretation that the interval will belong to.
     * @param scheme The scheme to use for the interpretation.
     * @param well The well to add samples to. This should be a workspace well.
     * @param topDepth The depth or top value of the sample to use at the top of the range.
     * @param topSampleType The type code of the sample to use at the top of the range.
     * @param baseDepth The depth or top value of the sample to use at the base of the range.
     * @param baseSampleType The type code of the sample to use at the base of the range.
     * @param termIndex The index in the scheme of the upper paleolabel in the range.
     * @param termIndexLower The index in the scheme of the lower paleolabel in the range. If it is -1, termIndex
     *                       is used.
     */
    private void createPaleoRangeAndSamplesInWs(SBdb ws, WellInterp wi, EnvScheme scheme, Well well, double topDepth,
                                                String topSampleType, double baseDepth, String baseSampleType,
                                                int termIndex, int termIndexLower)
            throws SQLException, SampleInsertException, SBPermissionException {
        Sample top;
        Sample base;
        // The same depth value becomes either the sample top or the sample base, depending on the
        // workspace mode. The other identifier is left null, and the sample gets no label.
        if (ws.useSampleTops()) {
            top = addOrGetWellSample(well, topDepth, null,
                    SampleType.parseType(topSampleType), null);
            base = addOrGetWellSample(well, baseDepth, null,
                    SampleType.parseType(baseSampleType), null);
        } else {
            top = addOrGetWellSample(well, null, topDepth,
                    SampleType.parseType(topSampleType), null);
            base = addOrGetWellSample(well, null, baseDepth,
                    SampleType.parseType(baseSampleType), null);
        }
        addPaleoRangeToInterp(ws, wi, scheme, top, base, termIndex, termIndexLower);
    }

    /**
     * Retrieves an existing well with the given well code from the workspace or creates one if it doesn't exist.
     * @param ws The workspace to search for the well or to add one to.
     * @param wellName The name of the well, used only if a new well is created.
     * @param wellCode The well code of the well.
     * @param units The depth units to set for a new well.
     * @return The existing or newly created WsWell.
     * @throws SQLException
     * @throws SBException
     */
    private WsWell findOrCreateWsWell(SBdb ws, String wellName, String wellCode, char units) throws SQLException, SBException {
        WsWell well = (WsWell) ws.getWell(wellCode);
        if (well == null) {
            well = ws.addWellToWorkspace(0, "");
            if (wellName == null) {
                wellName = wellCode;
            }
            well.getHeader().setWellName(wellName);
            well.getHeader().setWellCode(wellCode);
            well.getHeader().setWellUnits(units);
        }
        return well;
    }

    /**
     * Gets a sample based on its identifiers or creates one if it doesn't exist.
     * @param well The well that the sample should exist in.
     * @param top The top of the sample.
     * @param base The base of the sample.
     * @param type The type of the sample or the defaultSampleType if it's null.
     * @param label The label of a new sample.
     * @return The matching sample.
     * @throws SQLException
     * @throws SampleInsertException
     * @throws SBPermissionException
     */
    private Sample addOrGetWellSample(Well well, Double top, Double base, SampleType type, String label)
            throws SQLException, SampleInsertException, SBPermissionException {
        // A null type falls back to the CU default both for lookup and for creation, so the two
        // always agree.
        if (type == null) {
            type = defaultSampleType;
        }
        // A sample is identified by top, base and type. The label is used only when a new sample
        // is created and never matches an existing one.
        Sample s = well.getSample(top, base, type);
        if (s == null) {
            s = well.addSample(top, base, type.name(), label);
        }
        return s;
    }

    /**
     * Inserts an interval into the WellInterp between the top and base samples.
     * @param ws The workspace to insert data into.
     * @param wi The interpretation in which the interval will be created.
     * @param scheme The scheme used for the interval.
     * @param topSample The top sample of the range.
     * @param baseSample The base sample of the range.
     * @param termIndex The index into the scheme of the upper label.
     * @param termIndexLower The index into the scheme of the lower label, or -1 to use termIndex.
     */
    private void addPaleoRangeToInterp(SBdb ws, WellInterp wi, EnvScheme scheme, Sample topSample, Sample baseSample,
                                       int termIndex, int termIndexLower) {
        IGDIntervalEnv.Builder b = new IGDIntervalEnv.Builder(ws, topSample, baseSample, scheme.getID());
        // The upper term fills up and lp, and the lower term fills ud and ld. With a lower index
        // of -1, all four get the same term.
        b.up(termIndex).ud(termIndexLower >= 0 ? termIndexLower : termIndex).lp(termIndex)
                .ld(termIndexLower >= 0 ? termIndexLower : termIndex);
        wi.insertEnv(b);
    }

    /**
     * Returns the records that have a label that exists in the given scheme. If the scheme
     * doesn't contain any of the labels in the records, an empty list is returned.
     * @param scheme The scheme to match
     * @param records The records to filter.
     * @return The matched records, possibly empty.
     */
    private<T extends PaleoImportRecord> List<T> getRecordsThatMatchScheme(EnvScheme scheme, List<T> records) {
        List<String> schemeTerms = buildTermList(scheme);
        List<T> validRecords = new ArrayList<>();
        for (T record : records) {
            // Only the upper label is checked against the scheme. Lower labels of range records
            // are not filtered here.
            if (schemeTerms.contains(record.getPaleoLabel())) {
                validRecords.add(record);
            }
        }
        return validRecords;
    }

    /**
     * Builds a list with the terms of the scheme.
     * @param scheme Scheme with terms to build the list with.
     * @return A list of scheme.getTerm(n) for n from 1 to the number of classes.
     */
    private List<String> buildTermList(EnvScheme scheme) {
        List<String> list = new ArrayList<>();
        // Terms are numbered from 1 up to and including getNClasses.
        for (int i = 1; i <= scheme.getNClasses(); i++) {
            list.add(scheme.getTerm(i));
        }
        return list;
    }

    /**
     * Sorts this list of valid records by ascending depth, using sample tops depending on the value of
     * useSampleTops() in the DB given.
     * @param ws Workspace that determines whether the sort should be according to sample depth or sample tops.
     * @param validRecords Records to sort.
     */
    private void sortSampleRecords(SBdb ws, List<PaleoImporSampletRecord> validRecords) {
        boolean useTops = ws.useSampleTops();
        // Collections.sort is stable, so records at equal depths keep their input order. That
        // order decides which label wins at a shared depth.
        Collections.sort(validRecords, new Comparator(){
            @Override
            public int compare(Object a, Object b) {
                PaleoImporSampletRecord recordA = (PaleoImporSampletRecord)a;
                PaleoImporSampletRecord recordB = (PaleoImporSampletRecord)b;
                return recordA.getDepth(useTops).compareTo(recordB.getDepth(useTops));
            }
        });
    }

    /**
     * Sorts this list of range records by ascending top depth.
     * @param rangeReocrds Records to sort.
     */
    private void sortRangeRecords(List<PaleoRangeImportRecord> rangeReocrds) {
        Collections.sort(rangeReocrds, new Comparator(){
            @Override
            public int compare(Object a, Object b) {
                PaleoRangeImportRecord recordA = (PaleoRangeImportRecord)a;
                PaleoRangeImportRecord recordB = (PaleoRangeImportRecord)b;
                // This sort is stable too, and equal tops keep their input order. Base depth plays
                // no part in the ordering.
                return recordA.getTopDepth().compareTo(recordB.getTopDepth());
            }
        });
    }

    /**
     * Returns true if both schemes have the same set of terms.
     * @param lhs Scheme to check against.
     * @param rhs Scheme to check.
     * @return True if the sets of terms are equal, otherwise false.
     */
    private boolean schemeTermsMatch(EnvScheme lhs, EnvScheme rhs) {
        List<String> lhsTerms = buildTermList(lhs);
        List<String> rhsTerms = buildTermList(rhs);
        // Set equality ignores term order, so the two schemes may number the same terms
        // differently. The indices used later come from the workspace scheme.
        return new HashSet<>(lhsTerms).equals(new HashSet<>(rhsTerms));
    }
}
