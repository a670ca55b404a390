/*
 * Holds the lithology mix of one sample as a sorted list of percentage units and writes it to the
 * SBSLITH table, one row per unit. updateLithology resolves imported WsLithology entries to their
 * linked Lithology, checks that the percentages total at most 100, deletes the sample's old rows
 * through clear, and then calls store. store itself does not delete, so it expects no rows for the
 * sample. The static readers parse an LAS file or a column text file into Sample.Builder objects,
 * fill each builder's sampleLithology with units, and append the WsLithology created for each
 * lithology column to lithList. getStatus compares this mix with another by their text form and
 * keeps the result in status.
 */
package model3;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import util.DepthUtils;
import util.SBException;
import util.status.MergeStatus;
import util.status.SbugsStatus;
import com.valdetix.model3.well.sample.SampleType;

/**
 * This is lithology as it applies to a Sample
 */
public class SampleLithology implements SbugsStatus {

    /**
     * Starts as UNKNOWN and is overwritten by each call to getStatus(SampleLithology).
     */
    Color status = UNKNOWN;

    SampleLithology() {
    }

    /**
     * Sorted by add, updateLithology and toString; store writes the units in this order.
     */
    List<SampleLithologyUnit> lithology = new LinkedList<>();

    /**
     * Returns the live list, so a caller that changes it bypasses the sorting done in add.
     */
    public List<SampleLithologyUnit> getLithology() {
        return lithology;
    }

    /**
     * Re-sorts the whole list after each insert, using the natural order of SampleLithologyUnit.
     */
    void add(SampleLithologyUnit unit) {
        lithology.add(unit);
        Collections.sort(lithology);
    }

    void store(int wellID, int sampID, SBdb db)
            throws SQLException, SBException {

        // Validated before any row is written, so a total over 100 inserts nothing.
        checkTotal(); // throws SBException if total > 100%
        Statement stmt = db.getDatabase().createStatement();
        String sql = "";
        // Issues one INSERT per unit through the same Statement; a failure partway leaves the
        // earlier rows in the table.
        for (SampleLithologyUnit unit : lithology) {
            sql = "INSERT INTO " + db.DBTableName("SBSLITH") + " (well_id,samp_id,lith_id,percnt,"
                    + Audit.sqlFieldString() + ") VALUES(" + wellID + "," + sampID + ","
                    + unit.getDescription().getLithID() + "," + unit.getPercent() + "," + unit.getAudit().sqlInsert(db, stmt) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
        stmt.close();
    }

    /**
     * New units are built and checked before existing database rows are deleted; WsLithology
     * entries are stored through their linked Lithology.
     */
    void updateLithology(List<SampleLithologyUnit> liths, int wellID, int sampID, SBdb db)
            throws SQLException, SBException {

        List<SampleLithologyUnit> newLiths = new LinkedList<>();

        // replace existing lithology with new lithology
        for (SampleLithologyUnit lith : liths) {
            Lithology desc = null;

            if (lith.getDescription() instanceof WsLithology) {
                WsLithology wslith = (WsLithology) lith.getDescription();
                // An unmatched WsLithology gives a null link here and is rejected.
                desc = wslith.getLink();
                if (desc == null) {
                    throw new SBException("Attempt to store sample lithology with unmatched lithology");
                }
            } else {
                desc = lith.getDescription();
            }
            // Each unit is rebuilt with the resolved Lithology and the same percent, so no object
            // from the incoming list is stored directly.
            SampleLithologyUnit newLith = new SampleLithologyUnit(db, desc, lith.getPercent());
            newLiths.add(newLith);
        }
        // The new list is swapped in only because checkTotal reads the field. The finally block
        // restores the old list whether or not the check throws, so a rejected update leaves the
        // in-memory lithology unchanged.
        List<SampleLithologyUnit> oldLiths = lithology;
        lithology = newLiths;
        try {
            checkTotal(); // throws SBException if total > 100%
        } finally {
            lithology = oldLiths;
        }
        // Empties the old list object itself, so a list returned earlier by getLithology is
        // emptied too.
        lithology.clear();

        // Database rows are deleted only after the check has passed.
        clear(db, wellID, sampID);
        // replace
        lithology = newLiths;
        // Sorted here because the new list was built directly rather than through add.
        Collections.sort(lithology);

        // store runs checkTotal again, which passes because these same units were just checked.
        store(wellID, sampID, db);
    }

    /**
     * Deletes every SBSLITH row for the sample, whatever its lith_id.
     */
    static void clear(SBdb SB, int wellID, int sampID) throws SQLException {

        String sql = "DELETE FROM " + SB.DBTableName("SBSLITH") + " WHERE well_id=" + wellID + " AND samp_id=" + sampID;
        Statement stmt = SB.getDatabase().createStatement();
        stmt.executeUpdate(SB.modQuery(sql));
        stmt.close();
    }

    /**
     * Keeps a running total and throws as soon as it passes 100. For example, units of 60, 30 and
     * 20 reach 110 on the third unit and throw. A total of exactly 100 is allowed, and an empty
     * list passes.
     */
    private void checkTotal() throws SBException {

        int total = 0;
        for (SampleLithologyUnit unit : lithology) {
            total += unit.getPercent();
            if (total > 100) {
                throw new SBException("Attempt to store sample lithology with total > 100%");
            }
        }

    }

    // SBUGS status stuff

    public Color getStatus(SampleLithology lith) {
        // Starts from STORED; only the Name comparison below can change it.
        MergeStatus m = new MergeStatus(STORED);
        // simple check for now
        if (lith == null || lith.getLithology().isEmpty()) { // empty == null to us
            status = NOTSTORED;
            return status;
        }

        // use a generic status
        m.compareStringField("Name", this.toString(), lith.toString(), true);
        status = m.getStatus();
        return status;
    }

    public Color getStatus() {
        return status;
    }

    public String statusString() {
        return this.toString();
    }

    /**
     * Sorts the list in place before printing, so calling it reorders lithology. Each unit prints
     * as its description's text, a space, the percent and a percent sign, joined by a comma and a
     * space, e.g. D1 60%, D2 40%.
     */
    public String toString() {

        String strg = "";
        Collections.sort(lithology);
        for (SampleLithologyUnit unit : lithology) {
            strg += (strg.isEmpty() ? "" : ", ") + unit.getDescription();
            strg += " " + unit.getPercent() + "%";
        }
        return strg;
    }

    public void discardUnmatched() {
        // remove all the WsLithology which aren't matched
        LinkedList<SampleLithologyUnit> toKill = new LinkedList<>();
        // Matching units are collected first and removed in a second loop, because removing from
        // lithology while the for-each walks it would throw ConcurrentModificationException.
        for (SampleLithologyUnit unit : lithology) {
            if (unit.getDescription() instanceof WsLithology) {
                WsLithology wslith = (WsLithology) unit.getDescription();
                if (wslith.getLink() == null) {
                    toKill.add(unit);
                }
            }
        }
        for (SampleLithologyUnit kill : toKill) {
            lithology.remove(kill);
        }
    }

    // returns info to build a list of sample type builders which can be modified later.
    public static void readLAS(String fileName, SBdb sbdb, WsWell well, LinkedList<WsLithology> lithList,
            LinkedList<Sample.Builder> samples,
            float interval, boolean useSampleTops, SampleType type)
            throws IOException, SBException, SQLException {

        LASFile lasFile = new LASFile(fileName);

        boolean[] requiredCurves = new boolean[lasFile.nCurves];

        // need to store list of lithologies for each depth
        // then traverse list and add to samples when new lithology appears
        // such that topDepth of new sample = baseDepth of old

        LinkedList<WsLithology> liths = new LinkedList<>();

        // create wslithlist from required curves;
        for (int i = 0; i < lasFile.nCurves; i++) {
            LASFile.CurveHeader header = (LASFile.CurveHeader) lasFile.curveHeaders.get(i);

            // A curve whose units read V/V, ignoring case, becomes a lithology column named by its
            // mnemonic. requiredCurves marks those indexes so the data loop reads only them.
            if (header.units != null && header.units.equalsIgnoreCase("V/V")) {
                requiredCurves[i] = true;
                WsLithology lith = new WsLithology(header.mnem, -1);

                liths.add(lith);

            } else {
                requiredCurves[i] = false;
            }
        }

        // State carried between records: the depth and units used for comparison, and a count of
        // records that fell inside the interval.
        double depth = 0;
        double lastDepth = 0;
        LinkedList<SampleLithologyUnit> lastUnits = null;
        int nDepthsInInterval = 0;

        // data lines
        for (Object o : lasFile.depths) {

            LASFile.LogValue record = (LASFile.LogValue) o;
            LinkedList<SampleLithologyUnit> slithUnits = null;

            int curveIndex = 0;
            for (int i = 0; i < lasFile.nCurves; i++) {
                depth = record.depth;
                if (requiredCurves[i]) {
                    // Fractions become integer percents, truncated by the cast below; for example
                    // 0.357 gives 35.7 and then 35.
                    double colValue = record.values[i] * 100; // convert to percent

                    if (slithUnits == null) {
                        slithUnits = new LinkedList<>();
                    }
                    // curveIndex counts only required curves, so the k-th V/V curve maps to the
                    // k-th entry of liths.
                    slithUnits.add(new SampleLithologyUnit(liths.get(curveIndex), (int) colValue));
                    curveIndex++; // next required curve's lithology
                }
            }
            // The first record seeds lastDepth, and so does any record while lastDepth is still 0.
            // A sample is then considered when the units differ from lastUnits, which is always
            // the case while lastUnits is null, or when depth has moved at least interval past
            // lastDepth.
            if (lastDepth == 0) {
                lastDepth = depth;
            }
            // check if record is diff or after interval,
            if (slithUnits != null
                    && (!lithEqual(slithUnits, lastUnits) || (depth - lastDepth) >= interval)) {
                // add a new SampleType based on the lithology
                // check if  less than interval and add averaged value

                if ((depth - lastDepth) < interval) {
                    // A record closer than interval to lastDepth makes no sample. When earlier
                    // units exist, the current ones are folded into lastUnits, and the counter
                    // grows before the loop moves on. For the first record depth equals lastDepth,
                    // so with a positive interval it always lands here.
                    if (lastUnits != null && nDepthsInInterval > 0) {

                        LinkedList<SampleLithologyUnit> averaged = new LinkedList<>();

                        for (int i = 0; i < slithUnits.size(); i++) {
                            SampleLithologyUnit s = slithUnits.get(i);
                            if (i >= lastUnits.size()) {
                                break;
                            }
                            SampleLithologyUnit l = lastUnits.get(i);
                            float sPercent = s.getPercent() + (float) l.getPercent() * nDepthsInInterval / (nDepthsInInterval + 1);
                            SampleLithologyUnit replacement = new SampleLithologyUnit(s.getDescription(), (int) (sPercent));
                            averaged.add(replacement);
                        }
                        if (averaged.size() == slithUnits.size()) {
                            lastUnits = averaged;
                        } else {
                            lastUnits = slithUnits;
                        }

                    }

                    nDepthsInInterval++;
                    continue;
                } // end less than interval
                // round to nearest interval
                if (interval > 0) {
                    // Snaps depth to the nearest multiple of interval. For example, 1234.7 with
                    // interval 0.5 gives round(2469.4) = 2469, then 1234.5. An interval of 0 or
                    // less leaves depth unrounded.
                    depth = (Math.round(depth / interval)) * interval;
                }

                // convert to meters
                double mDepth = DepthUtils.convToM(depth,lasFile.depthUnits);
                // useSampleTops decides whether the snapped depth becomes the sample's top or its
                // base; the other depth is not set here.
                Sample.Builder builder = new Sample.Builder().type(type);
                if (useSampleTops) {
                    builder.topDepth(mDepth);
                } else {
                    builder.baseDepth(mDepth);
                }
                samples.add(builder);

                // Zero-percent units are left off the sample but stay in slithUnits, so they still
                // count in the next lithEqual comparison.
                for (SampleLithologyUnit unit : slithUnits) {
                    if (unit.getPercent() > 0) {
                        builder.sampleLithology.add(unit);
                    }
                }


                // The snapped depth becomes the reference, so the next interval is measured from
                // the rounded value.
                lastDepth = depth;
                lastUnits = slithUnits;

            } // end store sample
        } //  end for data records loop
        if (liths != null) {
            // Every V/V curve's lithology is appended, including curves that never gave a non-zero
            // percent.
            lithList.addAll(liths);
        }
    }

    // handles single depth (DEPTH) or dual depth (TOP, BASE) column files
    // returns info to build list of sample builders
    public static void readFile(String fileName, SBdb sbdb, WsWell well, LinkedList<WsLithology> lithList,
            LinkedList<Sample.Builder> samples,
            boolean singleDepth, float interval, char units, boolean useSampleTops, SampleType type)
            throws IOException, SBException, SQLException {

        // Single-depth files use interval and useSampleTops; dual-depth files give each row both
        // depths and take neither.
        if (singleDepth) {
            readSingleDepthFile(fileName, sbdb, well, lithList, samples, units, interval, useSampleTops, type);
        } else {
            readDualDepthFile(fileName, sbdb, well, lithList, samples, units, type);
        }
    }

    private static void readSingleDepthFile(String fileName, SBdb sbdb, WsWell well,
            LinkedList<WsLithology> lithList,
            LinkedList<Sample.Builder> samples,
            char units, float interval, boolean useSampleTops, SampleType type)
            throws IOException, SBException, SQLException {

        // Lines before the header are skipped. If no line starts with DEPTH, the reader reaches
        // end of file, the data loop reads nothing, and no samples or lithologies are added.
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        WsLithology[] wsLiths = null;
        String buff;
        // get column headers which relate to lithology types

        while ((buff = in.readLine()) != null) {
            if (buff.trim().toUpperCase().startsWith("DEPTH")) {
                wsLiths = parseFileColumns(buff);
                break;
            }

        }

        double depth = 0;
        double lastDepth = 0;
        LinkedList<SampleLithologyUnit> lastUnits = null;
        int nDepthsInInterval = 0;

        // data lines
        while ((buff = in.readLine()) != null) {

            // Tokens split on spaces, commas and tabs, so empty fields collapse, and a token that
            // is not a number makes Float.parseFloat throw NumberFormatException.
            StringTokenizer tok = new StringTokenizer(buff, " ,\t");

            int column = 0;
            LinkedList<SampleLithologyUnit> slithUnits = null;

            while (tok.hasMoreTokens()) {
                float colValue = Float.parseFloat(tok.nextToken().trim());

                if (column == 0) {
                    depth = colValue;
                } else {
                    // Column indexes line up with the header array from parseFileColumns, whose
                    // DEPTH slot is null. Values here are already percents and are truncated, e.g.
                    // 37.8 becomes 37.
                    if (wsLiths[column] != null) {
                        if (slithUnits == null) {
                            slithUnits = new LinkedList<>();
                        }
                        slithUnits.add(new SampleLithologyUnit(wsLiths[column], (int) colValue));
                    }
                }
                column++;
            }
            if (lastDepth == 0) {
                lastDepth = depth;
            }
            // check if record is diff or after interval,
            if (slithUnits != null
                    && (!lithEqual(slithUnits, lastUnits) || (depth - lastDepth) >= interval)) {
                // add a new SampleType based on the lithology
                // check if  less than interval and add averaged value

                if ((depth - lastDepth) < interval) {
                    if (lastUnits != null && nDepthsInInterval > 0) {

                        LinkedList<SampleLithologyUnit> averaged = new LinkedList<>();

                        for (int i = 0; i < slithUnits.size(); i++) {
                            SampleLithologyUnit s = slithUnits.get(i);
                            if (i >= lastUnits.size()) {
                                break;
                            }
                            SampleLithologyUnit l = lastUnits.get(i);
                            float sPercent = s.getPercent() + (float) l.getPercent() * nDepthsInInterval / (nDepthsInInterval + 1);
                            SampleLithologyUnit replacement = new SampleLithologyUnit(s.getDescription(), (int) (sPercent));
                            averaged.add(replacement);
                        }
                        if (averaged.size() == slithUnits.size()) {
                            lastUnits = averaged;
                        } else {
                            lastUnits = slithUnits;
                        }

                    }
                    nDepthsInInterval++;
                    continue;
                } // end less than interval
                // round to nearest interval
                if (interval > 0) {
                    // Same snapping to the nearest multiple of interval as in readLAS.
                    depth = (Math.round(depth / interval)) * interval;
                }

                // convert to meters
                double mDepth = DepthUtils.convToM(depth,units);
                // The depth unit comes from the units argument here, whereas readLAS takes it from
                // the LAS file.
                Sample.Builder builder = new Sample.Builder().type(type);
                if (useSampleTops) {
                    builder.topDepth(mDepth);
                } else {
                    builder.baseDepth(mDepth);
                }
                samples.add(builder);
                // As in readLAS, zero-percent units are kept out of the builder but stay in
                // slithUnits for comparison.
                for (SampleLithologyUnit unit : slithUnits) {
                    if (unit.getPercent() > 0) {
                        builder.sampleLithology.add(unit);
                    }
                }
                lastDepth = depth;
                lastUnits = slithUnits;

            } // end store sample


        } //  end for data records loop

        in.close();

        // Lithologies for all named columns are appended in column order after every sample is
        // built.
        if (wsLiths != null) {
            for (int i = 0; i < wsLiths.length; i++) {
                WsLithology wsLith = wsLiths[i];
                if (wsLith != null) {
                    lithList.add(wsLith);
                }
            }
        }
    }

    public static void readDualDepthFile(String fileName, SBdb sbdb, WsWell well, LinkedList<WsLithology> lithList,
            LinkedList<Sample.Builder> samples, char units, SampleType type)
            throws IOException, SBException, SQLException {

        // Skips to the first line starting with TOP; without one nothing is read, just as in
        // readSingleDepthFile.
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        WsLithology[] wsLiths = null;
        String buff;
        // get column headers which relate to lithology types

        while ((buff = in.readLine()) != null) {
            if (buff.trim().toUpperCase().startsWith("TOP")) {
                wsLiths = parseFileColumns(buff);
                break;
            }
        }

        //build the units and samples
        float topDepth = 0;
        float baseDepth = 0;
        LinkedList<SampleLithologyUnit> slithUnits = null;
        while ((buff = in.readLine()) != null) {

            StringTokenizer tok = new StringTokenizer(buff, " ,\t");

            int column = 0;
            slithUnits = null;

            while (tok.hasMoreTokens()) {
                float colValue = Float.parseFloat(tok.nextToken().trim());

                // Columns 0 and 1 are top and base, and later columns follow the header array,
                // whose TOP and BASE slots are null. Only values above 1 are kept: 1.0 is dropped,
                // while 1.5 is kept and truncated to 1.
                if (column == 0) {
                    topDepth = colValue;
                } else if (column == 1) {
                    baseDepth = colValue;
                } else {
                    //throw away waste units
                    if (colValue > 1 && wsLiths[column] != null) {
                        if (slithUnits == null) {
                            slithUnits = new LinkedList<>();
                        }
                        slithUnits.add(new SampleLithologyUnit(wsLiths[column], (int) colValue));
                    }
                }
                column++;
            }

            // A row with no kept lithology makes no sample, even though its depths were read.
            if (slithUnits == null) {
                continue;
            }

            //build unit and sample
            // convert to meters
            double mTopDepth = DepthUtils.convToM(topDepth, units);
            double mBaseDepth = DepthUtils.convToM(baseDepth, units);
            // Both depths are set here, so each kept row gives exactly one sample with no interval
            // merging.
            Sample.Builder builder = new Sample.Builder().type(type).topDepth(mTopDepth).baseDepth(mBaseDepth);
            samples.add(builder);
            for (SampleLithologyUnit unit : slithUnits) {
                builder.sampleLithology.add(unit);
            }
        } //  end for data records loop

        in.close();

        if (wsLiths != null) {
            for (int i = 0; i < wsLiths.length; i++) {
                WsLithology wsLith = wsLiths[i];
                if (wsLith != null) {
                    lithList.add(wsLith);
                }
            }
        }
    }

    static WsLithology[] parseFileColumns(String buff)
            throws SBException, SQLException {

        // Returns one slot per header token, in order, with null for DEPTH, TOP, BASE, NODE and
        // NOSA, so data column n reads slot n. For example, DEPTH SAND, SHALE gives [null, SAND,
        // SHALE].
        StringTokenizer tok = new StringTokenizer(buff, " ,\t");
        LinkedList<WsLithology> liths = new LinkedList<>();

        // check header columns and create a lithology for each named column
        while (tok.hasMoreTokens()) {
            String strg = tok.nextToken().trim().toUpperCase(); // ignore case consistently

            WsLithology lith = null;
            // We can ignore:
            if (strg.equalsIgnoreCase("DEPTH")) {
                lith = null;
            } else if (strg.equalsIgnoreCase("TOP")) {
                lith = null;
            } else if (strg.equalsIgnoreCase("BASE")) {
                lith = null;
            } else if (strg.equalsIgnoreCase("NODE")) {
                lith = null;
            } else if (strg.equalsIgnoreCase("NOSA")) {
                lith = null;
            } else {
                // Any other name becomes a new upper-case WsLithology, so a name repeated in the
                // header yields two separate entries.
                lith = new WsLithology(strg, -1);
            }
            liths.add(lith);
        }

        // dynamically sized
        WsLithology[] lithArray = new WsLithology[liths.size()];
        for (int i = 0; i < liths.size(); i++) {
            lithArray[i] = liths.get(i);
        }
        return lithArray;
    }

    static boolean lithEqual(LinkedList<SampleLithologyUnit> lith1, LinkedList<SampleLithologyUnit> lith2) {
        // A null second list counts as different, which is the state of lastUnits in the readers
        // until it is first set.
        if (lith1 != null && lith2 == null) {
            return false;
        }
        if (lith1.size() != lith2.size()) {
            return false;
        }

        // Compares position by position, so the same units in another order count as different;
        // the readers build both lists in column order.
        for (int i = 0; i < lith1.size(); i++) {
            SampleLithologyUnit slith1 = lith1.get(i);
            SampleLithologyUnit slith2 = lith2.get(i);
            if (!slith1.getDescription().equals(slith2.getDescription())) {
                return false;
            }
            if (slith1.getPercent() != slith2.getPercent()) {
                return false;
            }
        }
        return true;
    }
}
