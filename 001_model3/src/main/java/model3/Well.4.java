package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.SectionType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import model3.taxa.TaxonCompareGenus;
import model3.taxa.TaxonCompareSpecies;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SortEntryComparator;
import util.status.SbugsStatus;

public class Well extends SBRestrictable
        implements Comparable, com.valdetix.model3.well.Well {

    final SBdb db;
    private final int wellID;
    private static final Logger LOGGER = Logger.getLogger(Well.class.getName());

    // samples of this well
    private final SampleList samples = new SampleList();
    WellHeader header = new WellHeader();
    private boolean analysesLoaded = false;
    List<LithBase> lithIntervals;
    private final GrainSizeList grainSize = new GrainSizeList();

    public void sortTaxonList(List taxa, Discipline discID, int sort, boolean useFlags) throws SBException,
            SQLException {
        // The genus/species sort runs first so that taxa with equal end depths keep a stable
        // alphabetical order, because the depth pass below only swaps strictly out-of-order
        // neighbours.
        Collections.sort(taxa, new TaxonCompareGenus(new TaxonCompareSpecies()));
        double[] depths = new double[taxa.size()];
        for (int i = 0; i < taxa.size(); i++) {
            Taxon taxon = (Taxon) taxa.get(i);
            depths[i] = getEndSampleDepth(taxon.getSpecID(), discID, sort, useFlags);
        }

        // move one taxon at a time until the depths are in order
        boolean swap = true;
        while (swap) {
            swap = false;
            for (int i = 1; i < depths.length; i++) {
                // Sort 0 orders by ascending end depth and sort 1 by descending. The parallel
                // depths array is swapped together with the taxa list, so depths[i] always belongs
                // to taxa.get(i).
                if (sort == 0 && depths[i] < depths[i - 1] || sort == 1 && depths[i] > depths[i - 1]) {
                    swap = true;
                    double tempDepth = depths[i];
                    depths[i] = depths[i - 1];
                    depths[i - 1] = tempDepth;
                    Taxon tempTaxon = (Taxon) taxa.get(i);
                    taxa.remove(i);
                    taxa.add(i - 1, tempTaxon);
                    // Restarting the scan after every single swap makes the pass quadratic or
                    // worse in the list size, but it never leaves the list in a mixed state.
                    break;
                }
            }
        }
    }

    public double getEndSampleDepth(int specID, Discipline discID, int sort) throws SBException, SQLException {
        return getEndSampleDepth(specID, discID, sort, true);
    }

    public double getEndSampleDepth(int specID, Discipline discID, int sort, boolean useFlags) throws SBException,
            SQLException {
        double depth = 0.0;
        if (sort == 0) {
            synchronized (samples) {
                loadSamples(false);
                for (Sample sample : samples) {
                    // A sample flagged 'R' for this species ends the search at once and overrides
                    // any depth picked earlier.
                    if (useFlags && sample.hasInSituSpecies(discID, specID, 'R')) {
                        depth = sample.getDepth('M');
                        break;
                    }
                    // The depth is taken only while it is still below the small threshold, in
                    // effect while no occurrence has set it yet. So without a flagged in-situ
                    // sample, the first sample in list order holding the species wins. A species
                    // found nowhere returns 0.0.
                    if (sample.hasSpecies(discID, specID) && depth < 0.002899999963119626) {
                        depth = sample.getDepth('M');
                    }
                }
                return depth;
            }
        }

        // search from the deepest sample upwards
        List<Sample> sampleList = getSamples();
        // The loop walks the list from its last element backwards, so for sort values other than 0
        // the first match from the bottom is kept. A 'C' flag ends the search the same way 'R'
        // does above.
        for (int i = sampleList.size() - 1; i >= 0; i--) {
            Sample sample = sampleList.get(i);
            if (useFlags && sample.hasInSituSpecies(discID, specID, 'C')) {
                depth = sample.getDepth('M');
                break;
            }
            if (sample.hasSpecies(discID, specID) && depth < 0.002899999963119626) {
                depth = sample.getDepth('M');
            }
        }
        return depth;
    }

    public Sample addSample(Sample.Builder builder, int sampID, Statement stmt) throws SampleInsertException,
            SQLException, SBPermissionException {
        if (!canWrite(db, null)) {
            throw new SBPermissionException(getDeniedReason(db, "add sample to", "well", true));
        }
        // The duplicate check runs before any database insert, so an equivalent sample is rejected
        // without storing a new row.
        checkSample(builder, sampID);
        Sample sample;
        // A sampID of 0 means a new sample. When disconnected it gets a local ID from
        // getNextSampID(); when connected it is stored through stmt. A non-zero ID wraps a sample
        // that already exists.
        if (sampID == 0) {
            if (!db.isConnected()) {
                sample = builder.buildExisting(db, wellID, getNextSampID(), getSectionType());
            } else {
                sample = builder.buildStore(db, wellID, getSectionType(), stmt);
            }
        } else {
            sample = builder.buildExisting(db, wellID, sampID, getSectionType());
        }
        synchronized (samples) {
            samples.add(sample);
        }
        setChanged();
        return sample;
    }

    private void checkSample(Sample.Builder builder, int sampID) throws SampleInsertException {
        synchronized (samples) {
            for (Sample existing : samples) {
                if (existing.isEquivalent(builder)) {
                    throw new SampleInsertException("Well: " + this + ". Duplicate sample at depth: "
                            + existing.toString() + ". Did not add sample with ID: " + sampID, existing);
                }
            }
        }
    }

    /**
     * This returns the existing equivalent sample, or null when there is none, instead of
     * throwing.
     */
    public Sample checkSample(Sample.Builder builder) {
        synchronized (samples) {
            for (Sample existing : samples) {
                if (existing.isEquivalent(builder)) {
                    return existing;
                }
            }
            return null;
        }
    }

    public Sample getSample(Sample.Builder builder) {
        synchronized (samples) {
            for (Sample sample : samples) {
                // Matching is by sort entry, built with the database's sample-top setting, so it
                // can differ from isEquivalent above.
                if (sample.getSortEntry().equals(builder.getSortEntry(db.useSampleTops()))) {
                    return sample;
                }
            }
            return null;
        }
    }

    public SectionType getSectionType() {
        return SectionType.getSectionType(header.getType());
    }

    Well(SBdb db, int wellID, com.valdetix.model3.well.WellHeader headerDetails) throws SQLException, SBException {
        super("WELLS", "WELL_ID", true);
        // IDs must be positive because 0 is the "not found" value returned by getWellID.
        if (wellID <= 0) {
            throw new IllegalArgumentException("Attempt to create a well with ID: " + wellID);
        }
        if (db == null) {
            throw new IllegalArgumentException("Attempt to create a well with null data model");
        }
        this.db = db;
        this.wellID = wellID;
        header = new WellHeader(headerDetails);
        // The WELLS row is inserted before the optional WELL_TRACK parent link. The header is then
        // refreshed from the master record and updated, so that both read a well row that already
        // exists.
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + db.DBTableName("WELLS")
                    + " (well_id,well_name,well_code,country,descrip,td,datum," + Audit.sqlFieldString() + ") VALUES ("
                    + wellID + "," + SB.DBString(headerDetails.getWellName()) + ","
                    + SB.DBString(headerDetails.getWellCode()) + "," + SB.DBString(headerDetails.getCountry()) + ","
                    + SB.DBString(headerDetails.getDescription()) + "," + headerDetails.getTerminalDepth() + ","
                    + headerDetails.getDatum().getDbInt() + "," + header.audit.sqlInsert(db, stmt) + ")";
            stmt.executeUpdate(db.modQuery(sql));
            if (headerDetails.getParentWellID() != null) {
                sql = "INSERT INTO " + db.DBTableName("WELL_TRACK") + " (WELL_ID, PARENT_ID) VALUES (" + wellID + ","
                        + headerDetails.getParentWellID() + ")";
                stmt.executeUpdate(db.modQuery(sql));
            }
            header.updateFromMaster(db, true, wellID);
            header.update(db, wellID, headerDetails);
        }
    }

    public List<Smpdtl> getAnalyses(char discID, String analyst, int analyNo) throws SQLException, SBException {
        List<Smpdtl> smpdtls = new LinkedList<>();
        // Analyses are loaded lazily on first request, and the filtering below runs over the
        // in-memory copies.
        if (!analysesLoaded) {
            loadAnalyses();
        }
        SortEntryComparator comparator = new SortEntryComparator();
        synchronized (samples) {
            for (Sample sample : samples) {
                List<Smpdtl> sampleAnalyses = sample.getAnalysesCopy();
                // Each sample's analyses are sorted on a copy, so the sample's own order is left
                // unchanged.
                Collections.sort(sampleAnalyses, (Comparator) comparator);
                for (Smpdtl smpdtl : sampleAnalyses) {
                    // empty filters match everything
                    boolean required = true;
                    // A discID of '\0', a null or empty analyst, and an analyNo of 0 or less each
                    // disable their filter. With all three unset, every analysis is returned.
                    if (discID > '\0' && discID != smpdtl.getDiscID()) {
                        required = false;
                    }
                    if (analyst != null && analyst.length() > 0 && !analyst.equals(smpdtl.getAnalystAbr())) {
                        required = false;
                    }
                    if (analyNo > 0 && smpdtl.getAnalyNo() != analyNo) {
                        required = false;
                    }
                    if (required) {
                        smpdtls.add(smpdtl);
                    }
                }
            }
        }
        return smpdtls;
    }

    public List<Smpdtl> getAnalyses(Discipline discID, String analyst, int analyNo) throws SQLException, SBException {
        return getAnalyses(Discipline.getChar(discID), analyst, analyNo);
    }
    
    void refreshAnalyses(Statement stmt) throws SQLException, SBException {
        // If analyses have never been loaded there is nothing in memory to reconcile, so a later
        // loadAnalyses reads everything fresh.
        if(!analysesLoaded) {
            return;
        }

        String sql = "SELECT samp_id,analy_id,updated FROM " + db.DBTableName("SMPDTL") +
                " WHERE well_id="+wellID + " ORDER BY samp_id";
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));

        Smpdtl notifier = null; // used to demonstrate something has changed
        // for the notifyObservers call
        HashSet<String>  keys = new HashSet<String>(); // contains strings for matching samples

        // all matching and replacing is done inside synchronized(samples) {...}

        synchronized (samples) {
            while(rs.next()) {
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                // Every samp_id|analy_id key seen in the database is recorded so that the removal
                // pass below can find in-memory analyses that no longer exist.
                keys.add(sampID +"|"+analyID);

                Date time = rs.getTimestamp("updated");

                boolean found = false; // watch for new analyses
                Iterator<Sample> sampleIt = samples.iterator();

                while(sampleIt.hasNext()){ // match samples
                    Sample sample = sampleIt.next();

                    if(sample.getSampID() == sampID) {
                        // match analyses

                        for(Smpdtl d : sample.getSmpdtls()) {
                            if(d.getAnalyID() == analyID) {
                                found = true;

                                // An existing analysis is reloaded only when the database
                                // timestamp is strictly newer. A null timestamp never triggers a
                                // reload.
                                if(time != null && time.after(d.getUpdated())) {
                                    // updated more recently
                                    Smpdtl smpdtl = new Smpdtl(db, wellID, sample, getAnalystHeader(analyID, true));
                                    d.copyAll(smpdtl);
                                    d.copyOccs(smpdtl);
                                    notifier = d;
                                }

                                break;
                            }
                        }

                        // Analyses that belong to a sample already held in memory but are unknown
                        // to it are added. Rows whose sample is not in memory are skipped.
                        if(!found) {
                            Smpdtl smpdtl = new Smpdtl(db, wellID, sample, getAnalystHeader(analyID, true));
                            sample.insert(smpdtl);
                            notifier = smpdtl;
                        }

                        break; // out of samples
                    }
                }
            }

            for(Sample o : samples) {
                for(Smpdtl d : o.getSmpdtls()) {
                    Iterator<TaxonOcc> occIt = d.getOccurIterator();
                    while(occIt.hasNext()) {
                        TaxonOcc t = occIt.next();
                        // An occurrence that refers to a taxon the database no longer holds causes
                        // the whole analysis to be reloaded from storage.
                        if(!db.hasTaxon(t.getTaxon())) {
                            Smpdtl smpdtl = new Smpdtl(db, wellID, o, getAnalystHeader(d.getAnalyID(), true));
                            d.copyAll(smpdtl);
                            d.copyOccs(smpdtl);
                            notifier = d;
                        }
                    }
                }
            }

            // look for any analyses to be removed
            for (Sample sample : samples) {
                // Iterating over a copy allows removeDtl to change the sample's own list without
                // breaking this iteration.
                Iterator<Smpdtl> it = sample.getAnalysesCopy().iterator();
                while(it.hasNext()) {
                    Smpdtl dtl = it.next();
                    if(!keys.contains(sample.getSampID() + "|" + dtl.getAnalyID())) { // something to remove
                        sample.removeDtl(dtl.getAnalyID());
                        // A removed analysis becomes the notifier only when nothing else changed,
                        // so observers get a single notification carrying one representative
                        // analysis.
                        if(notifier == null) {
                            notifier = dtl;
                        }
                    }
                }
            }
        }

        if(notifier != null) {
            setChanged();
            notifyObservers(notifier); // tell anyone who cares
        }
    }
    
    public void loadAnalyses() throws SQLException, SBException {
        if (analysesLoaded) {
            return;
        }
        // Samples must be present first, because each analysis row is attached to its sample by
        // ID.
        loadSamples(false);
        if (db != null && db.isConnected()) {
            LOGGER.log(Level.CONFIG, "Loading analyses...");

            try (PreparedStatement pStmtTaxonOcc = Smpdtl.getLoadPrepStmt(db);
                    PreparedStatement pStmtSpecies = Taxon.getFillSpeciesStatement(db)) {

                // Taxa are loaded before the analyses are read, because dtl.load resolves
                // occurrences against them.
                db.loadTaxa(wellID); // load the well's taxa before the load() calls below
                String sql = "SELECT samp_id,analy_id,label,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine," + Audit.sqlFieldString();
                sql += " FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=" + wellID;
                try (final Statement stmt = db.getDatabase().createStatement()) {

                    final ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    while (rs.next()) {
                        int sampID = rs.getInt("samp_id");
                        int analyID = rs.getInt("analy_id");
                        String label = rs.getString("label");
                        String picker = rs.getString("picker");
                        String source = rs.getString("source");
                        Smpdtl.AnalysisType analysisType = Smpdtl.AnalysisType.getTypeFromDB(rs.getString("barren"));
                        String notes = rs.getString("notes");

                        int proximal = rs.getInt("proximal");
                        int distal = rs.getInt("distal");
                        int fov = rs.getInt("fov");
                        float weight = rs.getFloat("weight");
                        float coarse = rs.getFloat("coarse");
                        float medium = rs.getFloat("medium");
                        float fine = rs.getFloat("fine");

                        Sample sample = getSample(sampID);

                        // Rows whose sample is missing in memory are reported and skipped rather
                        // than failing the whole load.
                        if (sample == null) {
                            System.out.println("Null sample for sampID =" + sampID + ", wellID=" + wellID + " in Well.loadAnalyses");
                            continue;
                        }

                        Smpdtl dtl = new Smpdtl(db, sample, getAnalystHeader(analyID, true), label, picker, source, notes, proximal, distal, fov, weight,
                                coarse, medium, fine, new Audit(rs), analysisType);

                        // load dtl occurrences
                        dtl.load(wellID, pStmtTaxonOcc, pStmtSpecies);

                        // insert in correct samp
                        Iterator it = sample.analyses.iterator(); // analyses within sample
                        boolean toAdd = true;
                        while (it.hasNext()) {
                            Smpdtl analysis = (Smpdtl) it.next();
                            if (analysis.getAnalyID() == analyID) {

                                String message = "Duplicate analyst for discID: " + analysis.getDiscID() + ", analyst:" + analysis.getAnalystAbr()
                                        + ", sample ID: " + sampID + ", analyID: " + analyID;

                                // in this case, remove the analysis w/ no occurrences
                                if (dtl.getNOccs() > 0 && analysis.getNOccs() == 0) {
                                    System.out.println(message + ", sample details: " + analysis + " removed.");
                                    it.remove(); // remove "analysis" in favor of "dtl" which has occurrence records.

                                    break;
                                }

                                if (dtl.getNOccs() == analysis.getNOccs()) {
                                    System.out.println(message + ", sample details: " + dtl + " ignored.");
                                    toAdd = false;
                                    continue;
                                } else {
                                    throw new SBException(message + ", analyses have different occurrence records");
                                }
                            }
                        }
                        if (toAdd) {
                            sample.analyses.add(dtl);
                            // The discipline's details are marked as loaded so that later
                            // per-discipline loads do not read them again.
                            sample.detailsLoaded[SBdb.did2i(getAnalystHeader(analyID, true).getDiscID())] = true;
                        }

                    }

                    rs.close();
                }
            }
            // This flag is only set when connected, so an offline well keeps trying to load on
            // later calls.
            analysesLoaded = true;
        }
    }
    
    
    // Take donor and replace with target from all taxonoccs (from all species) for analyID
    public int updateSubjAbund(String donor, String target, int analyID) throws SQLException, SBException {
        int nUpdated = 0;
        try (Statement stmt = db.getDatabase().createStatement()) {
            if (!canWrite(db, stmt)) {
                throw new SBException("Cannot update read-only well: " + this);
            }
            // The update only touches occurrences of this well and analysis whose abundance equals
            // donor. The in-memory copies are changed to match afterwards.
            String sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET abund=" + SB.DBString(target) +
                    " WHERE well_id=" + wellID + " AND analy_id=" + analyID +
                    " AND abund=" + SB.DBString(donor);
            // The count returned is the number of database rows, not the number of in-memory
            // objects changed.
            nUpdated = stmt.executeUpdate(db.modQuery(sql));
        }
        synchronized (samples) {
            for (Sample sample : samples) {
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    if (smpdtl.getAnalyID() == analyID) {
                        smpdtl.replaceSubjAbund(donor, target);
                        // Observers are notified only for analyses that actually changed.
                        if (smpdtl.hasChanged()) {
                            smpdtl.notifyObservers();
                        }
                    }
                }
            }
        }
        return nUpdated;
    }

    void loadLithIntervals(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        try (Statement stmt = db.getDatabase().createStatement()) {
           String sql = "SELECT top_depth,base_depth,lith_id FROM " + db.DBTableName("SBILITH") +
                    " WHERE well_id=" + wellID + " ORDER BY top_depth";
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                LithInterval lithInt = new LithInterval(db);
                lithInt.topDepth = rs.getDouble("top_depth");
                lithInt.baseDepth = rs.getDouble("base_depth");
                lithInt.desc = lithdesc.getLithology(rs.getInt("lith_id"));
                assert (lithInt.desc != null);
                lithInt.status = SbugsStatus.STORED;
                insertLithInterval(lithInt);
            }
        }
    }

    void loadLithQualifiers(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "SELECT top_depth,type,alignment,plotpos,lith_id FROM " + db.DBTableName("SBQLITH") +
                    " WHERE well_id=" + wellID + " ORDER BY top_depth";
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                LithQualifier lithQual = new LithQualifier(db);
                lithQual.topDepth = rs.getDouble("top_depth");
                // Only the first character of type and alignment is kept.
                lithQual.qType = rs.getString("type").charAt(0);
                lithQual.alignment = rs.getString("alignment").charAt(0);
                lithQual.xPlotPos = rs.getFloat("plotpos");
                int lithCode = rs.getInt("lith_id");
                // A lith_id of 0 means the qualifier has no lithology description, so desc is left
                // unset.
                if (lithCode != 0) {
                    lithQual.desc = lithdesc.getLithology(lithCode);
                }
                insertLithInterval(lithQual);
            }
        }
    }

    private static int getWellID(SBdb sbdb, String code) throws SQLException {
        if (sbdb.isConnected()) {
            String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELLS") + " WHERE well_code=?";
            try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                stmt.setString(1, code);
                ResultSet rs = stmt.executeQuery();
                int id = 0;
                // If no row matches, 0 is returned. When several wells share the code, the first
                // row returned wins.
                if (rs.next()) {
                    id = rs.getInt("well_id");
                }
                return id;
            }
        } else { // not connected: search the wells in memory
            Iterator<Well> it = sbdb.getWellIterator();
            while (it.hasNext()) {
                Well well = it.next();
                // The in-memory search ignores case, unlike the SQL comparison, whose case
                // handling depends on the database.
                if (well.getWellCode().equalsIgnoreCase(code)) {
                    return well.getWellID();
                }
            }
        }

        return 0;
    }

    public void storeGrainSize(GrainSizeList list) throws SQLException, SBPermissionException {
        if (!canWrite(db, null)) {
            throw new SBPermissionException(getDeniedReason(db, "well", true));
        }
        // The list is stored first, and the in-memory copy is replaced only if store does not
        // throw.
        list.store(db, wellID);
        grainSize.clear();
        grainSize.addAll(list);
        setChanged();
    }

    public void storeLithology(List<LithBase> newList) throws SQLException, SBException {
        if (!canWrite(db, null)) {
            throw new SBException(getDeniedReason(db, "well", true));
        }

        String[] sql = new String[2];
        sql[0] = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
        sql[1] = "DELETE FROM " + db.DBTableName("SBQLITH") + " WHERE well_id=" + wellID;

        // Both lithology tables are cleared for the well before the in-memory list is rebuilt from
        // copies bound to this well's ID. The copies are not written back here.
        try (Statement stmt = db.getDatabase().createStatement()) {
            for (String q : sql) {
                stmt.executeUpdate(db.modQuery(q));
            }
        }
        lithIntervals.clear();

        for (LithBase lithBase : newList) {
            LithBase copy = null;

            if (lithBase instanceof LithInterval) {
                // Each entry is copied rather than shared, so later edits to newList do not affect
                // the well.
                copy = new LithInterval(db, wellID, (LithInterval) lithBase);
            } else if (lithBase instanceof LithQualifier) {
                copy = new LithQualifier(db, wellID, (LithQualifier) lithBase);
            }
            assert (copy != null);
            lithIntervals.add(copy);
        }
        setChanged();
    }

    /**
     * Gets a list of analysts represented in analysis headers for a particular discipline in the well.
     * @param discID
     * @return 
     * @throws java.sql.SQLException 
     * @throws util.SBException 
     */
    public List<String> getAnalysts(Discipline discID) throws SQLException, SBException {
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "SELECT distinct (analyst) FROM " + db.DBTableName("ANALY_HDR") +
                    " WHERE disc_id='" + discID.getChar() + "' AND well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                // The analyst column holds user IDs. Each one is turned into that user's
                // abbreviation.
                list.add(db.getUser(rs.getInt("analyst")).getAbr());
            }
            return list;
        }
    }

}
