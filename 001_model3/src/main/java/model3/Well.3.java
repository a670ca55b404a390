package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.curve.Curves;
import com.valdetix.model3.well.curve.WitsmlCurveHeaderService;
import com.valdetix.model3.well.curve.WitsmlCurveService;
import com.valdetix.model3.well.sample.SampleType;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import util.InvalidFieldException;
import util.RSUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * This class manages a well.
 * <p>
 * This is a big class with many responsibilities. The key ones are:
 * <ol>
 * <li>Managing samples
 * <li>Managing interpretations
 * <li>Managing cores and core recovery
 * <li>Managing analyses.
 * </ol>
 */

public class Well extends SBRestrictable implements Comparable, com.valdetix.model3.well.Well
{

    /**
     * Database link
     */
    final SBdb db;

    /**
     * ID of well
     */
    private final int wellID;

    private static final Logger LOGGER = Logger.getLogger(Well.class.getName());

    /**
     * samples for this well
     */
    private final SampleList samples = new SampleList();
    /**
     * set of interpretations we have examined for sample ages
     */
    private final HashSet<Integer> sampleAgesLoaded = new HashSet<Integer>();
    /**
     * well header record
     */
    WellHeader header = new WellHeader();
    /**
     * analyst headers
     */
    private List<AnalystHeader> analystHeaders;
    /**
     * list of interpretations
     */
    List<WellInterp> interps;
    /**
     * core headers
     */
    Cores cores;
    /**
     * curves
     */
    Curves curves;
    /**
     * markers
     */
    Markers markers;

    /**
     * make a new sample
     *
     * @return sample
     */
    public Sample addSample(Double topDepth, Double baseDepth, SampleType sampleType, String label) throws
            SQLException,
            SampleInsertException, SBPermissionException
    {
        // Both depths are stored as given, so either may be null when the sample type needs only
        // one bound.
        Sample.Builder builder = new Sample.Builder();
        builder.type(sampleType).topDepth(topDepth).baseDepth(baseDepth).label(label);
        // The ID comes from getNextSampID, so it is 0 when connected and the database assigns the
        // real ID.
        return addSample(builder, getNextSampID(), null);
    }

    /**
     * make a new sample
     *
     * @return sample
     */
    public Sample addSample(double depth, SampleType sampleType, String label) throws SQLException,
            SampleInsertException, SBPermissionException
    {
        // The single depth is passed with db, so the builder can use the database's depth
        // conventions when deciding which bound it sets.
        Sample.Builder builder = new Sample.Builder();
        builder.type(sampleType).depth(db, depth).label(label);
        return addSample(builder, getNextSampID(), null);
    }

    /**
     * get next sample ID for this set of samples
     *
     * @return next sample ID
     */
    private int getNextSampID()
    {

        // When connected, the database assigns sample IDs on insert, so 0 is passed as a
        // placeholder instead of a computed ID.
        if (db.isConnected())
        {
            return 0; // let the DB have our samples
        }

        // Offline IDs are one more than the largest ID held. For example, IDs 3 and 7 give 8, and
        // an empty well gives 1.
        int maxID = 0;
        // The scan holds the samples lock so a concurrent add cannot slip in between reading the
        // maximum and using it.
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                maxID = Math.max(maxID, sample.getSampID());
            }
        }
        ++maxID;
        return maxID;
    }

    /**
     * add the specified sample that doesn't belong to this well to this well
     * <p>
     * returns the in-database sample associated
     * with this well
     */
    public Sample addSampleCopy(Statement stmt, Sample wsSample) throws SQLException, SampleInsertException,
            SBPermissionException, SBException
    {

        // Copying into the database only makes sense when connected. This is checked only when
        // assertions are enabled.
        assert db.isConnected();

        Sample.Builder builder = Sample.copyToDatabase(db, wsSample);

        // ID 0 lets the database assign the new sample's ID, and the caller's statement is reused
        // so the insert joins its work.
        Sample dbSample = addSample(builder, 0, stmt);
        // The workspace sample is linked to its stored copy and marked STORED, so it is not
        // treated as unsaved later.
        wsSample.setLink(dbSample);
        wsSample.status = SbugsStatus.STORED;
        return dbSample;
    }

    /**
     * update a sample
     */
    public void updateSample(Sample sample, Sample.Builder depth) throws SBException, SQLException
    {
        // The write permission is checked before any change, so a denied caller leaves the sample
        // list untouched.
        if (!canWrite(db, null))
        {
            throw new SBException(getDeniedReason(db, "well", true));
        }
        samples.updateSample(sample, depth);
    }

    /**
     * refresh data from the database
     */
    public void refresh(Statement stmt) throws SQLException, SBException
    {
        // The header and analyst headers are refreshed first, and the sample refresh follows them.
        header.refresh(db, wellID, stmt);
        AnalystHeader.refresh(stmt, db, wellID, analystHeaders);

        refreshSamples(stmt);
        refreshAnalyses(stmt);
        refreshCores(stmt);
        refreshMarkers(stmt);
        refreshLogs(stmt);
        // Interpretations are refreshed only if they have already been loaded. A null list means
        // they were never requested.
        if (interps != null)
        {
            for (WellInterp wellInterp : interps)
            {
                wellInterp.refresh(stmt, this);
            }
        }
    }

    /**
     * The cores, markers and curves refreshes each run only for data already loaded. A null member
     * is left alone, so nothing is loaded early.
     */
    synchronized void refreshCores(Statement stmt) throws SQLException, SBException
    {
        if (cores != null)
        {
            cores.refresh(stmt, wellID);
        }
    }

    synchronized void refreshMarkers(Statement stmt) throws SQLException, SBException
    {
        if (markers != null)
        {
            markers.refresh(stmt, wellID);
        }
    }

    synchronized void refreshLogs(Statement stmt) throws SQLException, SBException
    {
        if (curves != null)
        {
            curves.refresh(db, stmt, wellID);
        }
        // The WITSML curve service is refreshed alongside the curves only when it has been
        // created.
        if (witsmlCurveService != null)
        {
            witsmlCurveService.refresh();
        }
    }

    /**
     * refresh samples currently loaded
     */
    void refreshSamples(Statement stmt) throws SQLException, SBException
    {

        // if samples not loaded, just return
        if (samples.samples == null)
        {
            return;
        }

        String sql = "SELECT samp_id,updated FROM " + db.DBTableName("SAMPLES")
                + " WHERE well_id=" + wellID;

        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        // notifier ends up as one changed sample. It holds the last loaded or reloaded sample, or
        // else the first removed or age-updated one. Observers are told at most once per refresh.
        Sample notifier = null;
        // The database IDs are collected so that samples deleted elsewhere can be found
        // afterwards.
        HashSet<Integer> sampleIDs = new HashSet<Integer>();

        synchronized (samples)
        {

            /*
             * loop through samples in database
             * adding new samples and being notified of updates
             */
            while (rs.next())
            {
                int sampID = rs.getInt("samp_id");
                sampleIDs.add(sampID);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (Sample s : samples)
                {
                    if (s.getSampID() != sampID)
                    {
                        continue;
                    }
                    found = true;
                    // A sample is reloaded in place only if the database timestamp is strictly
                    // newer. A null timestamp never triggers a reload.
                    if (time != null && time.after(s.getUpdated()))
                    {
                        /*
                         * re-load sample in-place
                         */
                        notifier = Sample.load(db, wellID, sampID, getSectionType(), s);
                    }
                    break;
                }

                // IDs not yet in memory are loaded fresh and added, which also counts as a change.
                if (!found)
                {
                    /*
                     * new sample: load it
                     */
                    notifier = Sample.load(db, wellID, sampID, getSectionType(), null);
                    samples.add(notifier);
                }
            }

            /*
             * check for any samples that now don't exist
             */
            if (sampleIDs.size() < samples.samples.size())
            {
                for (Iterator<Sample> it = samples.iterator(); it.hasNext(); )
                {
                    Sample s = it.next();
                    if (!sampleIDs.contains(s.getSampID()))
                    {
                        // The iterator's remove is used so the collection can be changed while it
                        // is being walked.
                        it.remove();
                        if (notifier == null)
                        {
                            notifier = s;
                        }
                    }
                }
            }
        }

        /*
         * check for new ages
         */
        sql = "SELECT samp_id,interp_id,updated FROM " + db.DBTableName("SBSSR")
                + " WHERE well_id=" + wellID;
        rs = stmt.executeQuery(db.modQuery(sql));
        while (rs.next())
        {
            int sampID = rs.getInt("samp_id");
            final int interpID = rs.getInt("interp_id");
            Date time = rs.getTimestamp("updated");
            Sample sample = getSample(sampID);
            // Ages are reloaded only when the row has a timestamp and the sample either has no age
            // time for this interpretation or an older one.
            if (time != null
                    && (sample.getAgeUpdated(interpID) == null
                    || time.after(sample.getAgeUpdated(interpID))))
            {
                sample.loadAges(wellID, interpID);
                if (notifier == null)
                {
                    notifier = sample;
                }
            }
        }

        /*
         * notify any listeners of change
         */
        if (notifier != null)
        {
            // setChanged must precede notifyObservers, otherwise observers are not called.
            setChanged();
            notifyObservers(notifier);
        }

    }

    /**
     * checks if samples are loaded for this well
     *
     * @return true iff samples have been loaded
     */
    public boolean hasSamplesLoaded()
    {
        // A null inner collection means samples were never loaded, which is different from a
        // loaded but empty well.
        return samples.samples != null;
    }

    /**
     * These flags are static, so the duplicate-merge answer is shared across all wells. The user
     * is asked once until resetQueryDuplicateSamples clears both flags.
     */
    static boolean askedDuplicates = false;
    static boolean mergeDuplicates = false;
    private WitsmlCurveHeaderService witsmlCurveHeaderService;
    private WitsmlCurveService witsmlCurveService;

    /**
     * set options for duplicate samples
     */
    public static void resetQueryDuplicateSamples()
    {
        askedDuplicates = false;
        mergeDuplicates = false;
    }

    /**
     * load samples for this well
     *
     * @throws SQLException
     */
    public void loadSamples() throws SQLException
    {

        // Offline wells load nothing here. Their samples exist only in memory.
        if (!db.isConnected())
        {
            return;
        }
        LOGGER.log(Level.INFO, "WellID: " + wellID + " loading samples...");
        synchronized (samples)
        {

            // Creating the collection marks the samples as loaded, even if the query finds no
            // rows.
            if (samples.samples == null)
            {
                // create new member to create list as needed
                samples.samples = new TreeSet<Sample>();
            }

            /*
             * load samples
             */
            try (Statement stmt = db.getDatabase().createStatement())
            {
                // A fetch size of 500 lets the driver read rows in batches for wells with many
                // samples.
                stmt.setFetchSize(500);
                String sql = "SELECT samp_id,top_depth,base_depth,type,grid_x,grid_y,label,"
                        + Audit.sqlFieldString();
                sql += " FROM " + db.DBTableName("SAMPLES") + " WHERE well_id=" + wellID;
                // The ordering is by depth and then type. The samp_id tiebreaker makes the
                // earliest ID the one kept when duplicates share a depth.
                sql += " ORDER BY base_depth, top_depth, type, samp_id";
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next())
                {
                    final int sampID = rs.getInt("samp_id");
                    // The flag tells the helper whether the database is SQLite when reading the
                    // depth columns.
                    BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", db.getDBType() == DBType.SQLITE);
                    BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", db.getDBType() == DBType.SQLITE);
                    String sampleType = rs.getString("type");
                    rs.getInt("grid_x");
                    rs.getInt("grid_y");
                    String label = rs.getString("label");

                    Audit audit = new Audit(rs);

                    // new sample to insert into well. Check if we already have
                    Sample.Builder sample = new Sample.Builder()
                            .topDepth(topDepth != null ? topDepth.doubleValue() : null)
                            .baseDepth(baseDepth != null ? baseDepth.doubleValue() : null)
                            .type(SampleType.parseType(sampleType)).label(label).audit(audit);

                    // check if we already have
                    boolean exists = false;
                    for (Sample existing : samples)
                    {
                        // Only samples with an equal sort entry, meaning the same depth key, are
                        // treated as possible duplicates. The database's sample-top setting
                        // decides which depth the new builder sorts by.
                        if (existing.getSortEntry().compareTo(sample.getSortEntry(db.useSampleTops())) != 0)
                        {
                            continue; // different depth
                        }
                        // A matching ID means this row is already in memory, for example on a
                        // reload, so it is not inserted again.
                        if (existing.getSampID() == sampID)
                        {
                            exists = true;
                            break; // this is us, so don't insert
                        }
                        // a duplicate at the same depth: try to merge it,
                        // otherwise label it as a duplicate
                        if (StackError.hasGui())
                        {
                            // The merge question is shown only once per session. Afterwards,
                            // mergeDuplicates alone decides for every later duplicate.
                            if (!askedDuplicates)
                            {
                                int opt = JOptionPane.showConfirmDialog(null, "Warning: Duplicate sample found at depth: "
                                        + existing.toString(header.getWellUnits())
                                        + "\nDo you want to attempt to auto-merge ALL such duplicates?", "Duplicates",
                                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (opt == JOptionPane.YES_OPTION)
                                {
                                    mergeDuplicates = true;
                                }
                                askedDuplicates = true;
                            }
                            if (mergeDuplicates)
                            {
                                // A null reason means no conflicts were found, so the merge is
                                // attempted.
                                String reason = mergeSampleCheckConflicts(existing.getSampID(), sampID);
                                if (reason == null)
                                {
                                    // no conflicts so try merging. Make a temporary sample for merging
                                    Sample temp = sample.buildExisting(
                                            db,
                                            wellID, sampID, SectionType.getSectionType(header.getType()));
                                    try
                                    {
                                        mergeSamplesDB(temp, existing);
                                        // A successful merge marks the row as existing, so the
                                        // duplicate is not added to memory.
                                        exists = true;
                                    } catch (SBPermissionException | SBException sbe)
                                    {
                                        // A permission or data failure is recorded as the reason
                                        // and logged. It does not abort the load.
                                        reason = sbe.getMessage();
                                    }
                                }
                                if (reason != null)
                                {
                                    LOGGER.log(Level.INFO, "Duplicate sample at depth: "
                                                    + existing.toString(header.getWellUnits()) + "\ncannot be merged because: " + reason,
                                            "Well: " + getWellName());
                                }
                            } else
                            {
                                JOptionPane.showMessageDialog(null,
                                        "Warning: Duplicate sample found.\nYou must merge sample labelled as DUPLICATE at depth: "
                                                + existing.toString(header.getWellUnits()) + "\nUse Samples menu: merge.",
                                        "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                            }
                        }
                        System.out.println("Warning: Duplicate sample for well: " + this + ", sample: " + sample
                                + ", ID: " + sampID + " Original sample ID: " + existing.getSampID());
                        // Every duplicate at a matching depth gets " DUPLICATE" appended to its
                        // label, with a null label treated as empty. If the duplicate is added, it
                        // can be found by that label.
                        sample.label((label == null ? "" : label) + " DUPLICATE");
                    }
                    if (!exists)
                    {
                        samples.add(sample.buildExisting(db, wellID, sampID, SectionType.getSectionType(header.getType())));
                    }
                }
                // Lithology and ages are read after all samples are in memory, because both look
                // samples up by ID.
                loadSampleLithology();
                // Ages for interpretation 0 are loaded with every sample load.
                loadSampleAges(0);
                if (mergeDuplicates)
                {
                    // Merges write through the data model, so they are committed once after the
                    // whole load rather than per sample.
                    getDataModel().commit();
                }
            }
        }
    }

    /**
     * load samples if not force to ensure no changes occur whilst samples are
     * loading
     *
     * @param force if true load samples even if already exists
     * @throws SQLException
     */
    private void loadSamples(boolean force) throws SQLException
    {
        synchronized (samples)
        {
            // The check and the load run under the same lock, so two threads cannot both load the
            // samples.
            if (force || samples.samples == null)
            {
                loadSamples();
            }
        }
    }

    /**
     * initialise samples - just make sure loaded
     */
    public void initSamples() throws SQLException
    {
        loadSamples(false);
    }

    /**
     * efficient way of loading all samples for all wells
     *
     * @param sbdb datamodel
     * @return number of samples loaded
     * @throws SQLException
     */
    static int loadAllSamples(SBdb sbdb) throws SQLException, SBException
    {
        int nSamples = 0;
        // load all samples from database
        String sql = "SELECT WELL_ID,SAMP_ID,TOP_DEPTH,BASE_DEPTH,TYPE,GRID_X,GRID_Y,"
                + "LABEL," + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("samples")
                + " ORDER BY well_id,samp_id";
        try (Statement stmt = sbdb.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next())
            {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                Well well = sbdb.getWell(wellID);
                // Sample rows whose well is not known to the data model are skipped with a
                // warning.
                if (well == null)
                {
                    System.out.println("WARNING: well is null for sample: " + sampID);
                    continue;
                }
                // The collection is created under the well's lock, so the well counts as loaded
                // even if every insert below fails.
                synchronized (well.samples)
                {
                    // create new member to create list as needed
                    if (well.samples.samples == null)
                    {
                        well.samples.samples = new TreeSet<Sample>();
                    }
                }
                try
                {
                    BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == DBType.SQLITE);
                    BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == DBType.SQLITE);
                    String sampleType = rs.getString("type");
                    rs.getInt("grid_x");
                    rs.getInt("grid_y");
                    String label = rs.getString("label");

                    Audit audit = new Audit(rs);

                    // new sample to insert into well
                    Sample.Builder builder = new Sample.Builder()
                            .type(SampleType.getType(sampleType)).label(label)
                            .topDepth(topDepth != null ? topDepth.doubleValue() : null)
                            .baseDepth(baseDepth != null ? baseDepth.doubleValue() : null)
                            .audit(audit);

                    // The database ID is kept as is, and no statement is passed.
                    Sample sample = well.addSample(builder, sampID, null);
                    // now we've got the sample, add the lithology
                    sample.loadLithology(wellID, sbdb.getLithdesc());
                    // Only samples that were inserted successfully are counted. Failed rows are
                    // logged and the load carries on.
                    nSamples++;
                } catch (SBException | SBPermissionException sbe)
                {
                    System.out.println("Exception inserting sample for well: " + well
                            + " : " + sbe.getMessage());
                }
            }
        }
        return nSamples;
    }

    /**
     * load sample ages for specified interpretation
     *
     * @param wellInterp interpretation
     * @throws SQLException
     */
    void loadSampleAges(WellInterp wellInterp) throws SQLException, SBException
    {
        loadSampleAges(wellInterp.interpID);
    }

    /**
     * load sample ages for specified interpretation
     *
     * @param interpID interpretation
     * @throws SQLException
     */
    public void loadSampleAges(int interpID) throws SQLException
    {

        if (!db.isConnected())
        {
            return;
        }

        // Ages are read once per interpretation and cached in sampleAgesLoaded.
        if (!sampleAgesLoaded.contains(interpID))
        {
            String sql = "SELECT samp_id,age,age_below,ageplus,ageminus,ratio FROM "
                    + db.DBTableName("SBSSR") + " WHERE well_id="
                    + wellID + " AND interp_id=" + interpID;

            try (Statement stmt = db.getDatabase().createStatement())
            {

                ResultSet rs = stmt.executeQuery(db.modQuery(sql));

                // check we have loaded samples
                getSamples();

                while (rs.next())
                {
                    int sampID = rs.getInt("samp_id");
                    Sample sample = getSample(sampID);
                    // Age rows for samples not in memory are reported and skipped, not treated as
                    // fatal.
                    if (sample == null)
                    {
                        System.out.println("Cannot find sample: " + sampID
                                + " in loadSampleAges");
                        continue;
                    }

                    Double age = RSUtils.getDoubleOrNull(rs, "age");
                    Double ageBelow = RSUtils.getDoubleOrNull(rs, "age_below");
                    Float ageErrorPlus = RSUtils.getFloatOrNull(rs, "ageplus");
                    Float ageErrorMinus = RSUtils.getFloatOrNull(rs, "ageminus");
                    Double ratio = RSUtils.getDoubleOrNull(rs, "ratio");

                    sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
                }
            }

            // The interpretation is marked as loaded only after the query completes. If the query
            // throws, the next call tries again.
            sampleAgesLoaded.add(interpID);
        }
    }

    /**
     * delete sample ages for specified interpretation
     *
     * @param interpID interpretation ID
     */
    public void deleteSampleAges(int interpID) throws SQLException, SBException
    {
        String sql = "DELETE FROM " + db.DBTableName("SBSSR") + " WHERE well_id="
                + wellID + " AND interp_id=" + interpID;
        try (Statement stmt = db.getDatabase().createStatement())
        {

            // The write check uses the same statement as the delete, and nothing is deleted if the
            // check fails.
            if (!canWrite(db, stmt))
            {
                throw new SBException("Cannot update read-only well: " + this);
            }
            stmt.executeUpdate(db.modQuery(sql));
        }

        // Memory is cleared only after the database delete succeeds, so both stay in step.
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                if (sample.hasAgeData(interpID))
                {
                    sample.removeAgeData(interpID);
                }
            }
        }
    }

    /**
     * return top sample depth
     *
     * @return top sample depth in metres
     */
    public double getTopSampleDepth() throws SQLException
    {
        // just return 1st sample
        synchronized (samples)
        {
            // Loading and reading happen under one lock so the set cannot change in between. For
            // the top depth, the first element of the depth-ordered set is the shallowest sample.
            loadSamples(false);
            if (samples.size() > 0)
            {
                return samples.samples.first().getDepth('M');
            }
            // A well with no samples reports 0.0 metres rather than throwing.
            return 0.0;
        }
    }

    /**
     * return depth of sample at base of well
     *
     * @return base sample depth in metres
     */
    public double getBaseSampleDepth() throws SQLException
    {
        // just return last sample
        synchronized (samples)
        {
            loadSamples(false);
            if (samples.size() > 0)
            {
                // The last element of the depth-ordered set is the deepest sample.
                return samples.samples.last().getDepth('M');
            }
            return 0.0;
        }
    }

    /**
     * return sample at base of well
     *
     * @return sample at base of well
     */
    public Sample getBaseSample(boolean correctDepths, boolean correctCuttings)
            throws SQLException
    {

        synchronized (samples)
        {
            loadSamples(false);
            if (samples.size() == 0)
            {
                return null;
            }
            // Without corrections, the set order already gives the base sample. Corrected depths
            // can reorder samples, so that case falls through to the sorted list.
            if (!correctDepths && !correctCuttings)
            {
                return samples.samples.last();
            }
        }

        // need to correct depths - get sorted list
        List<Sample> sortedSamples = getSamples(correctDepths, correctCuttings);

        // choose deepest/last sample
        return sortedSamples.get(sortedSamples.size() - 1);
    }

    /**
     * load sample lithology
     */
    private void loadSampleLithology() throws SQLException
    {

        String sql = "SELECT samp_id,lith_id,percnt FROM " + db.DBTableName("SBSLITH")
                + " WHERE well_id=" + wellID + " ORDER BY samp_id";
        try (Statement stmt = db.getDatabase().createStatement())
        {

            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            // Rows are ordered by samp_id, so each sample's lithology is cleared once, on its
            // first row, and then added to. lastID 0 starts the run.
            int lastID = 0;
            Sample sample = null;
            while (rs.next())
            {
                int sampID = rs.getInt("samp_id");
                if (sampID != lastID)
                {
                    sample = getSample(sampID);
                    if (sample == null)
                    {
                        // Unlike ages, a lithology row for a sample not in memory is treated as
                        // fatal.
                        throw new IllegalStateException("Cannot find sample: " + sampID
                                + " in loadSampleLithology");
                    }
                    sample.sampleLithology.getLithology().clear();
                    lastID = sampID;
                }
                int lithID = rs.getInt("lith_id");
                // is this is valid lithology?
                if (lithID != 0)
                {
                    SampleLithologyUnit lith = new SampleLithologyUnit(db,
                            db.getLithdesc().getLithology(lithID),
                            rs.getInt("percnt"));
                    sample.sampleLithology.add(lith);
                }
            }
        }
    }

    /**
     * string form of the well header
     */
    @Override
    public String toString()
    {
        return header.toString();
    }

    /**
     * Update the well details
     */
    public void update(com.valdetix.model3.well.WellHeader updatedWell) throws InvalidFieldException,
            SBPermissionException, SQLException
    {
        if (!canWrite(db, null))
        {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        String newCode = updatedWell.getWellCode();
        // The uniqueness lookup runs only when the code changes, so saving a header with its own
        // code is allowed.
        if (!newCode.equals(wellCode()) && getWellID(db, newCode) > 0)
        {
            throw new InvalidFieldException("Well of code: '" + newCode + "' already exists");
        }
        header.update(db, wellID, updatedWell);
        // Observers receive the new header values as the change argument.
        setChanged();
        notifyObservers(updatedWell);
    }

    /**
     * update well code
     */
    private void updateCode(String newCode) throws SQLException, SBException
    {

        // The code is trimmed before comparing, so added whitespace alone is not treated as a
        // change.
        newCode = newCode.trim();
        if (newCode.equals(wellCode()))
        {
            return;
        }

        if (getWellID(db, newCode) > 0)
        {
            throw new SBException("Well of code: '" + newCode + "' already exists");
        }

        if (db.isConnected())
        {
            // update in database; quotes in the codes are escaped
            try (Statement stmt = db.getDatabase().createStatement())
            {
                // Single quotes in both the new and the old code are doubled, so a code such as
                // O'Neil is written as O''Neil inside the literal.
                String sql = "UPDATE " + db.DBTableName("wells") + " SET well_code='"
                        + newCode.replace("'", "''") + "' WHERE well_code='"
                        + String.valueOf(wellCode()).replace("'", "''") + "'";
                // Exactly one row must change. Zero or several rows make the rename fail before
                // the header is updated.
                if (stmt.executeUpdate(db.modQuery(sql)) != 1)
                {
                    throw new SBException("Error running statement: " + sql
                            + "\nNumber of rows updated not equal to 1");
                }
            }

            // The in-memory code changes only after the database update succeeds. When offline,
            // nothing is changed.
            header.setWellCode(newCode);
            setChanged();
        }
    }

    /**
     * check if this well has data for the specified discipline
     *
     * @param discID discipline ID
     * @return true iff well has at least one sample with data for this
     * discipline
     */
    public boolean hasDisciplineData(char discID)
    {
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                if (sample.hasDisciplineData(discID))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * check if this well has semi-quant datapoints for the specified analyst
     *
     * @param hdr analyst header
     * @return semi-quant result accumulated over the samples, null if no data found
     */
    public String hasSemiQuantData(AnalystHeader hdr) throws SQLException, SBException
    {
        String semiQuant = null;
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                // The running result is passed into each sample so they can combine it. The result
                // stays null if no sample has data.
                semiQuant = sample.hasSemiQuantData(hdr, semiQuant);
            }
        }
        return semiQuant;
    }

    /**
     * check if this well has samples with environmental data pertaining to the
     * specified analysis
     *
     * @param hdr analyst header
     * @return true iff have data
     */
    public boolean hasSampleEnvData(AnalystHeader hdr)
    {
        synchronized (samples)
        {
            boolean hasData = false;
            for (Sample sample : samples)
            {
                // The assignment in the condition keeps the result of the last check, so the loop
                // stops on the first sample with data.
                if (hasData = sample.hasEnvData(hdr))
                {
                    break;
                }
            }
            return hasData;
        }
    }

    /**
     * true iff we have core shift information
     *
     * @return true iff we have core shift information
     */
    public boolean hasShifts() throws SQLException
    {
        return getCoreShift().hasShifts();
    }

    /**
     * get environmental schemes associated with analyses for this well
     *
     * @return environmental schemes
     */
    public List<EnvScheme> getEnvSchemes() throws SQLException, SBException
    {

        // The set removes schemes shared by several analyses. Its iteration order, not the analyst
        // order, decides the order of the returned list.
        HashSet<EnvScheme> set = new HashSet<EnvScheme>();
        List<EnvScheme> list = new LinkedList<EnvScheme>();

        // get the analyst headers and environmental schemes linked to them
        loadAnalystHeaders();
        // loadAnalystHeaders must run first, because analystHeaders is read directly here.
        for (AnalystHeader hdr : analystHeaders)
        {
            if (hasSampleEnvData(hdr))
            {
                EnvScheme scheme = db.getEnvScheme(hdr.getEnvSchID());
                set.add(scheme);
            }
        }

        // copy to list
        for (EnvScheme scheme : set)
        {
            list.add(scheme);
        }
        return list;
    }

    /**
     * fill the specified table with taxa
     *
     * @param taxa table of species to fill
     * @param discID discipline to list
     * @param analyst analyst
     * @param analyNo analysis for analyst
     */
    public void fillTaxonList(HashMap<Integer, Taxon> taxa, char discID, int analyst,
                              int analyNo)
    {
        synchronized (samples)
        {
            for (Sample sample : samples)
            {
                // Each sample adds its taxa into the shared map, so repeated taxa across samples
                // collapse into one key.
                sample.fillTaxa(taxa, discID, analyst, analyNo);
            }
        }
    }

    /**
     * sort taxon list based on samples in this well
     *
     * @param taxa taxa - will be sorted
     * @param discID discipline
     * @param sort sort order
     * @throws SBException on error in query or taxon
     */
    public void sortTaxonList(List taxa, Discipline discID, int sort)
            throws SBException, SQLException
    {
        // The public form always passes true for the final argument of the four-argument overload.
        sortTaxonList(taxa, discID, sort, true);
    }
}
