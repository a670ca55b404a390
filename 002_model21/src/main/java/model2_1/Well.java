package model2_1;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;

import model2_1.api.Discipline;
import model2_1.exception.NotInitialisedException;

import util.DepthUtils;
import util.InvalidFieldException;
import util.RSUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SortEntryComparator;
import util.exception.StackError;
import util.status.DTMonitor;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class Well extends SBRestrictable implements Comparable {

	final SBdb db;
        private final int wellID;

        private class SampleList implements Iterable<Sample> {
            TreeSet<Sample> samples;

            @Override
            public Iterator<Sample> iterator() {
                if (samples != null) {
                    return samples.iterator();
                }
                throw new NotInitialisedException("Sample list");
            }

            void add(Sample sample) {
                if (sample.getSampID() < 1) {
                    throw new IllegalArgumentException("Attempt to add sample to well with illegal ID: " + sample);
                }
                sample.displayUnits = getWellUnits();
                if (!samples.add(sample)) {
                    assert false;
                }
            }
            
            synchronized void updateSample(Sample sample, Sample.Builder builder) throws SBException, SQLException {
                if (!samples.contains(sample)) {
                    throw new IllegalArgumentException("Attempt to update a sample which is not in well sample list: " +
                            "exit to refresh data.");
                }
                samples.remove(sample);   // This is because the TreeSet will not resort an element whose sort parameters have been modified!
                if (sample.update(builder)) {
                    setChanged();
                }
                samples.add(sample);
            }

            int size() {
                return samples != null ? samples.size() : 0;
            }
        }
        
	final private SampleList samples = new SampleList();
        private final HashSet<Integer> sampleAgesLoaded = new HashSet<Integer>();

        WellHeader header = new WellHeader();
	Coreshift coreShift;

	private boolean analysesLoaded = false;

	private List<AnalystHeader> analystHeaders;
	List<WellInterp> interps;
	List<LithBase> lithIntervals;
	private final GrainSizeList grainSize = new GrainSizeList();
        Cores cores;
        List<CoreImage> coreImages;
	Casing casing;
	Curves curves;
	Markers markers;
        TVDList TVD;
        TVDList TVDplan;
        TWTList TWT;

	IPSBathy ipsBathy;

	public SBdb getDataModel() {
		return db;
	}

	public static final int SORTDOWNHOLE=0;
	public static final int SORTUPHOLE=1;
	public static final int SORTALPHA=3;
        public enum Sort {

            SORTDOWNHOLE("first downhole occurrence", 0),
            SORTUPHOLE("first uphole occurrence", 1),
            SORTALPHA("alphabetical", 3);
            private final String name;
            private final int integerEquivalent;

            Sort(String name, int integerEquivalent) {
                this.name = name;
                this.integerEquivalent = integerEquivalent;
            }

            @Override
            public String toString() {
                return name;
            }

            public int getIntegerEquivalent() {
                return integerEquivalent;
            }
        }

        /**
         * ****************************************************************************************
         */
        void updateHeader(WellHeader header) throws SQLException, SBException {
            this.header.update(db, header);
        }

        /**
         * ****************************************************************************************
         */
        public int getWellID() {
            return wellID;
        }

        @Override
        public int getID() {
            return wellID;
        }

	public String getWellName() {
		return header.getWellName();
	}

	/**
	 * ****************************************************************************************
	 */
	public String getWellCode() {
		return header.getWellCode();
	}

	/**
	 * ****************************************************************************************
	 */
	public char getType() {
		return header.getType();
	}

	/**
	 * ****************************************************************************************
	 */
	public char getWellUnits() {
		return header.getWellUnits();
	}

	/**
	 * ****************************************************************************************
	 */
	public double getTD() {
		return header.getTD();
	}

	/**
	 * ****************************************************************************************
	 */
	public WellHeader getHeader() {
		return header;
	}

	/**
	 * ****************************************************************************************
	 */
        public List<Sample> getSamples() throws SQLException {
            List<Sample> list;
            synchronized (samples) {
                if (samples.samples == null) {
                    samples.samples = new TreeSet<Sample>();
                    loadSamples();
                }
                list = new ArrayList<Sample>(samples.samples);
            }
		return list;
	}

	/**
	 * ****************************************************************************************
	 * @return Sort order list of samples corrected for core shifts
	 */
        public List<Sample> getSamples(boolean corrected, boolean correctCuttings) throws SQLException {
            List<Sample> samps = getSamples();
            if (!corrected) {
                return samps;
            }
            LinkedList<Sample.CorrectedSample> corrSamps = new LinkedList<Sample.CorrectedSample>();
            for (Sample sample : samps) {
                double corrDepth = getDepth(sample, corrected,correctCuttings);
                corrSamps.add(new Sample.CorrectedSample(corrDepth, sample));
            }
            Collections.sort(corrSamps);
            List<Sample> list = new LinkedList<Sample>();
            for (Sample.CorrectedSample s : corrSamps) {
                list.add(s.sample);
            }
            return list;
        }
        
	// Returns ordered list of lithology
        public List<LithBase> getLithIntervals() throws SQLException {
            if (lithIntervals == null) {
                lithIntervals = new LinkedList();
                if (db != null && db.isConnected()) {
                    db.getLithdesc();
                    loadLithIntervals(lithIntervals, db.lithdesc);
                    loadLithQualifiers(lithIntervals, db.lithdesc);
                }
            }
            return lithIntervals;
        }

	public void loadLithology() throws SQLException {
            lithIntervals = new LinkedList();
            loadLithIntervals(lithIntervals, db.lithdesc);
            loadLithQualifiers(lithIntervals, db.lithdesc);
	}
        
	/**
	 * ****************************************************************************************
	 */
	public Cores getCores() throws SQLException, SBException {
            if (cores == null) {
                cores = new Cores(db);
                if (db != null && db.isConnected()) {
                    cores.load(wellID);
                }
            }
            return cores;
        }

	/** ****************************************************************************************
         * Delete a list of cored Intervals
         * @param toDelete
         * @throws SBException
         * @throws SQLException
         * @throws SBPermissionException 
         */
        public void deleteCoredIntervals(Collection<CoredInterval> toDelete) throws SBPermissionException, SQLException, SBException {
            if (!canWrite(db, null)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            cores.delete(wellID, toDelete);
            db.updateAuditTrail("CORES", "DELETE " + toDelete.size() + " from " + toString() + " [" + getWellID() + "]");
        }

        public List<CoreImage> getCoreImages() throws SQLException {
            if (coreImages == null) {
                coreImages = new LinkedList<CoreImage>();
                if (db != null && db.isConnected()) {
                    CoreImage.load(wellID, db, coreImages);
                    System.out.println("Loaded core images");
                }
            }
            return coreImages;
        }

        public void deleteCoreImage(CoreImage coreImage) throws SBException, SQLException {
            if (coreImages == null) {
                throw new SBException("Attempt to delete core image when no images loaded");
            }
            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "well", true));
            }
            coreImage.delete(wellID);
            coreImages.remove(coreImage);
            setChanged();
            notifyObservers(coreImage);
        }

        public CoreImage addCoreImage(double topDepth, double baseDepth, SBImage image)
                throws SBException, SQLException, FileNotFoundException, IOException {
            if (coreImages == null) {
                throw new SBException("Attempt to add core image when no images loaded");
            }
            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "well", true));
            }
            CoreImage coreImage = new CoreImage(db, wellID, topDepth, baseDepth, image);
            int insertPoint = 0;
            for (CoreImage ci : coreImages) {
                if (ci.getTopDepth() > coreImage.getTopDepth()) {
                    break;
                }
                ++insertPoint;
            }
            coreImages.add(insertPoint, coreImage);
            setChanged();
            notifyObservers(coreImage);
            return coreImage;
        }
        
	/**
	 ***************************************************************************************
	 */
	public Casing getCasing() throws SQLException {
            if (casing == null) {
                casing = new Casing(db);
                if (db != null && db.isConnected()) {
                    casing.load(wellID);
                }
            }
            return casing;
        }
        
	/**
	 * ****************************************************************************************
	 */
	public Casing getCasing(boolean refresh) throws SQLException {
            if (refresh && casing != null) {
                casing.deleteObservers();
                casing = null;
            }
            return getCasing();
	}

	/**
	 * ****************************************************************************************
	 * @throws util.SBException
	 */
	public void addCasingPoint(double depth, String diam) throws SBPermissionException, SBException, SQLException {
            if (!canWrite(db)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            CasingPoint point = new CasingPoint(depth, diam);
            casing.checkOverlap(point);
            point.store(db, wellID);
            casing.add(point);
        }

        /**
	 * @throws util.SBException
	 */
	public void deleteCasingPoints(Collection<CasingPoint> toDelete) throws SBPermissionException, SQLException, SBException {
            if (!canWrite(db)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            casing.delete(wellID, toDelete);
            db.updateAuditTrail("CASING", "DELETE " + toDelete.size() + " from " + toString() + " [" + getWellID() + "]");
	}

	/**
	 * ****************************************************************************************
	 */
	public Markers getMarkers() throws SQLException {
            if (markers == null) {
                markers = new Markers(db);
                if (db != null && db.isConnected()) {
                    markers.load(wellID);
                }
            }
            return markers;
        }

	/** ****************************************************************************************
         * Add a seismic marker
         * 
         * @param depth (metres)
         * @param name
         * @param colour
         * @throws SQLException
         * @throws SBException
         * @throws SBPermissionException 
         */
	public void addMarker(double depth, String name, Color colour) throws SBPermissionException, SQLException, SBException {
            if (!canWrite(db, null)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            SeismicMarker marker = new SeismicMarker(depth, name, colour);
            markers.checkOverlap(marker);
            marker.store(db, wellID);
            markers.add(marker);
	}

	/** ****************************************************************************************
         * Delete a list of seismic markers
         * @param toDelete
         * @throws SQLException
         * @throws SBPermissionException 
         */
	public void deleteMarkers(Collection<SeismicMarker> toDelete) throws SBPermissionException, SQLException {
            if (!canWrite(db, null)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            markers.delete(wellID, toDelete);
            db.updateAuditTrail("MARKER", "DELETE " + toDelete.size() + " from " + toString() + " [" + wellID + "]");
        }
        
        /**
         * ****************************************************************************************
         * @param isPlan
         * @return
         * @throws SQLException
         */
        public TVDList getTVDlist(boolean isPlan) throws SQLException {  
            if (isPlan) {
                if (TVDplan == null) {
                    TVDplan = new TVDList(db,true);
                    if (db != null && db.isConnected()) {
                        TVDplan.load(wellID);
                    }
                }
                return TVDplan;
            } else {
                if (TVD == null) {
                    TVD = new TVDList(db,false);
                    if (db != null && db.isConnected()) {
                        TVD.load(wellID);
                    }
                }
                return TVD;
            }
        }

        
        /**
         * ****************************************************************************************
         */
        public TWTList getTWTlist() throws SQLException {
            if (TWT == null) {
                TWT = new TWTList(db);
                if (db != null && db.isConnected()) {
                    TWT.load(wellID);
                }
            }
            return TWT;
        }

	/**
	 * ****************************************************************************************
	 */
	public IPSBathy getIPSBathy() throws SQLException {
		if (ipsBathy == null)
			ipsBathy = new IPSBathy(db,wellID);
		return ipsBathy;
	}
        
	/**
	 * ****************************************************************************************
	 */
	void removeInterp(WellInterp wellInterp) {
            if (interps.remove(wellInterp)) {
                setChanged();
            }
        }

	/**
	 * ****************************************************************************************
	 */
	public Iterator<WellInterp> getInterpIterator() {
            return interps.iterator();
	}

	/**
	 * ****************************************************************************************
	 */
	public WellInterp getInterp(int interpID) throws SBException {
            for (WellInterp thisInterp : interps) {
                if (interpID == thisInterp.interpID) {
                    return thisInterp;
                }
            }
            throw new SBException("InterpID: " + interpID + " not found in well: " + this);
        }

	/**
	 * ****************************************************************************************
	 */
    public WellInterp getAddInterp(int interpID, HashMap<Integer, InterpHdr> interpHdrs) throws SQLException {
        for (WellInterp thisInterp : interps) {
            if (interpID == thisInterp.interpID) {
                return thisInterp;
            }
        }
        WellInterp thisInterp = new WellInterp(db,interpID,interpHdrs,header.getType(),true);
        interps.add(thisInterp);
        setChanged();
        notifyObservers(thisInterp);
        return thisInterp;
    }

    /**
     * ****************************************************************************************
     */
    public WellInterp getAddInterp(InterpHdr interpHdr) throws SQLException {
        for (WellInterp thisInterp : interps) {
            if (interpHdr.getInterpID() == thisInterp.interpID) {
                return thisInterp;
            }
        }
        WellInterp thisInterp = new WellInterp(db, interpHdr.getInterpID(), db.getInterpHdrs(), header.getType(), true);
        interps.add(thisInterp);
        setChanged();
        notifyObservers(thisInterp);
        return thisInterp;
    }

	public boolean hasInterpLoaded(int interpID) {
		if (interps == null) {
			return false;
		}
		for (WellInterp thisInterp : interps) {
			if (interpID == thisInterp.interpID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ****************************************************************************************
	 */
	@Override
	public int hashCode() {
            return wellID;
	}
        
	/**
	 * ****************************************************************************************
        * @param hdr
	 * @throws util.SBException
	 * @throws java.sql.SQLException
	 */
        public void deleteAnalyses(AnalystHeader hdr) throws SQLException, SBException {

            try (Statement stmt = db.getDatabase().createStatement()) {
                if (!canWrite(db, stmt)) {
                    throw new SBException(getDeniedReason(db, "delete analyses", "well", true));
                }

                String sql = "SELECT DISTINCT image_set_id FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID + " AND analy_id=" + hdr.getAnalyID();
                List<Integer> imageSetIDs = new LinkedList<Integer>();
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next()) {
                    imageSetIDs.add(rs.getInt("image_set_id"));
                }

                sql = "DELETE FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID + " AND analy_id=" + hdr.getAnalyID();
                stmt.executeUpdate(db.modQuery(sql));

                // Delete any imageSets which are orphaned.
                for (Integer i : imageSetIDs) {
                    System.out.println("Deleting imageSet: " + i);
                    ImageSet.deleteWithTypeCheck(db, i, wellID);
                }

                sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=" + wellID + " AND analy_id=" + hdr.getAnalyID();
                stmt.executeUpdate(db.modQuery(sql));

                sql = "DELETE FROM " + db.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID + " AND analy_id=" + hdr.getAnalyID();
                stmt.executeUpdate(db.modQuery(sql));
            }
            Sample changedSample = null;
            synchronized (samples) {
                Iterator<Sample> it = samples.iterator();
                while (it.hasNext()) {
                    Sample sample = it.next();
                    sample.removeDtl(hdr.getAnalyID());
                    if (sample.hasChanged()) {
                        changedSample = sample;
                    }
                }
            }
            Iterator<AnalystHeader> itH = analystHeaders.iterator();
            while (itH.hasNext()) {
                if (itH.next() == hdr) {
                    itH.remove();
                }
            }
            setChanged();
            notifyObservers();
            if (changedSample != null) {
                changedSample.notifyObservers();
            }
	}

	public int getAnalysesOccs(AnalystHeader hdr) throws SBException, SQLException {

		int nOccs = 0;
                Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator();
		while (it.hasNext()) {
			Smpdtl dtl = (Smpdtl) it.next();
			if (dtl.getAnalyID() == hdr.getAnalyID()) {
				nOccs++;
			}
		}
		return nOccs;
	}

	/**
	 * ****************************************************************************************
	 */
	void addSmpdtl(Sample dbSample, Smpdtl dbSmpdtl) throws SBException {
		synchronized (samples) {
			dbSample.addDtl(dbSmpdtl);
		}
	}
        
	/**
	 * ****************************************************************************************
	 */
	public boolean setAnalystHeader(AnalystHeader hdr, double top, double base, Date from, Date to, String comments,
			int envSchID, int abnSchID, Color colour) throws SQLException, SBException {

		boolean updated = false;
		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "well", true));
		}
		EnvScheme envSch = null;
		if (envSchID > 0) {
			envSch = db.getEnvScheme(envSchID);
		}
		AbnScheme abnSch = null;
		if (abnSchID > 0) {
			abnSch = db.getAbnScheme(abnSchID, true);
		}

                // Check that occurrences for the AnalystHeader are within the dates, top and base depths and
		// that environment scheme and abundance scheme are appropriate if set for header
                Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator();
		double topTemp = 99999.0;
		double baseTemp = 0.0;
		while (it.hasNext()) {
			Smpdtl dtl = (Smpdtl) it.next();
			if (dtl.getAnalyID() == hdr.getAnalyID()) {
				if (dtl.getCreated() != null && (from == null || dtl.getCreated().before(from))) {
					updated = true;
					from = dtl.getCreated();
				}
				if (dtl.getCreated() != null && (to == null || dtl.getCreated().after(to))) {
					updated = true;
					to = dtl.getCreated();
				}
				double depth = dtl.getSample().getDepth();
				if (depth < topTemp) {
					topTemp = depth;
				}
				if (depth > baseTemp) {
					baseTemp = depth;
				}
				if (envSch != null) {
                                            if (dtl.getProximal() > envSch.getNClasses()) {
                                            throw new SBException(
                                                    "Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
	                            }
                                            if (dtl.getDistal() > envSch.getNClasses()) {
							throw new SBException(
									"Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                                            }
				}
                                if (!dtl.checkSubjAbunds(abnSch)) {
                                    throw new SBException(
                                            "Abundance scheme not appropriate for existing abundance data in sample set in depth: " + dtl.getSample());
				}
			}
		}
		if (topTemp < 99999.0 && topTemp < top) {
			updated = true;
			top = topTemp;
		}
		if (baseTemp > base) {
			updated = true;
			base = baseTemp;
		}
		hdr.update(wellID, top, base, from, to, comments, envSchID, abnSchID, colour);
		setChanged();
                return updated;
	}

	/**
	 * ****************************************************************************************
	 */
	void loadAnalystHeaders() throws SQLException {		
            if (analystHeaders == null) {
                analystHeaders = new LinkedList<AnalystHeader>();
                if (db != null && db.isConnected()) {
                    AnalystHeader.loadAll(db, wellID, analystHeaders);
                }
            }
        }
	
	/**
	 * ****************************************************************************************
	 */
        public List<AnalystHeader> getAnalystHeaders() throws SQLException {
            loadAnalystHeaders();
            return new LinkedList<>(analystHeaders);
	}

	/**
	 * ****************************************************************************************
	 */
	public Iterator<AnalystHeader> getAnalystHeaderIterator() throws SQLException {
		return getAnalystHeaders().iterator();
	}

	/**
	 * ****************************************************************************************
	 */
	public AnalystHeader addAnalystHeader(String analyst, char discID, int analyNumber, Double top, Double base,
			Date from, Date to, String comments, int envSchID, int abnSchID, Color colour) throws SQLException,
			SBException {
		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "well", true));
		}

		if (getAnalystHeader(analyst, discID, analyNumber, false) != null) {
			throw new SBException("Analyst Header already exists");
		}
		AnalystHeader hdr = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID), analyNumber,
                        from, to, top, base,
				comments, envSchID, abnSchID, colour);
		analystHeaders.add(hdr);

		setChanged();
		notifyObservers(hdr);
		return hdr;
	}

	/**
	 * ****************************************************************************************
	 */
	void addAnalystHeader(AnalystHeader hdr) throws SBException, SQLException {

		if (getAnalystHeader(hdr.getAnalyst(), hdr.getDiscID(), hdr.getAnalyNumber(), false) != null) {
			throw new SBException("Analyst Header already exists");
		}
		analystHeaders.add(hdr);
	}

	/**
	 * ****************************************************************************************
	 */
	public void setAnalystHeader(AnalystHeader hdr, String analyst, char discID, int analyNumber) throws SQLException,
			SBException {

		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "well", true));
		}
                AnalystHeader existing = getAnalystHeader(analyst, discID, analyNumber, false);
		if (existing != null && existing.getAnalyID() != hdr.getAnalyID()) {
			throw new SBException("Cannot update analyst header details - header already exists");
		}
		hdr.updateDetails(wellID, db.getUserID(analyst), Discipline.getDisc(discID), analyNumber);
		setChanged();
		notifyObservers(hdr);
	}

	/**
	 * ****************************************************************************************
	 */
	public AnalystHeader getAnalystHeader(String analyst, char discID, int analyNo, boolean create) throws SQLException,
			SBException {

		loadAnalystHeaders();
		Iterator it = analystHeaders.iterator();
		AnalystHeader aHead = null;
		while (it.hasNext()) {
			AnalystHeader aHeader = (AnalystHeader) it.next();
			if (analyst.equalsIgnoreCase(aHeader.getAnalyst()) && discID == aHeader.getDiscID()
					&& analyNo == aHeader.getAnalyNumber()) {
				aHead = aHeader;
				break;
			}
		}
		if (aHead == null && create) {
			aHead = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID), analyNo, analystHeaders.size());
			analystHeaders.add(aHead);
		}
		return aHead;
	}

	/**
	 * ****************************************************************************************
	 */
	AnalystHeader getAnalystHeader(int analyID, boolean load) throws SQLException, SBException {

		loadAnalystHeaders();
		Iterator it = analystHeaders.iterator();
		AnalystHeader analystHeader = null;
		while (it.hasNext()) {
			AnalystHeader aHeader = (AnalystHeader) it.next();
			if (aHeader.getAnalyID() == analyID) {
				analystHeader = aHeader;
				break;
			}
		}
		if (analystHeader == null && load) {
			analystHeader = new AnalystHeader(db, wellID, analyID);
			analystHeaders.add(analystHeader);
		}
		return analystHeader;
	}


        public char getPrefUnits(char units) {
            if (units == 'D') {
                units = header.getWellUnits();
            }
            return units;
        }

        String wellCode() {
            return header.getWellCode();
        }

        char type() {
            return header.getType();
        }

        /**
         * ****************************************************************************************
         */
        public void fillInterpCombo(JComboBox combo) {
            combo.removeAllItems();
            Iterator it = interps.iterator();
            while (it.hasNext()) {
                combo.addItem(it.next());
            }
        }

        /**
         * ****************************************************************************************
         */
        public void loadInterps() throws SQLException, SBException {
            loadInterps(db.getInterpHdrs());
        }

        /**
         * ****************************************************************************************
         * @param wellInterp
         * @throws java.sql.SQLException
         * @throws util.SBException
         */
        public void loadInterp(WellInterp wellInterp) throws SQLException, SBException {
            getSamples();
            wellInterp.load(this);
            loadSampleAges(wellInterp.interpID);
        }

        private void queryInterp(Statement stmt, HashMap<Integer, InterpHdr> interpHdrs, String tableName) throws SQLException {
            String sql = "SELECT DISTINCT interp_id FROM " + db.DBTableName(tableName) + " WHERE well_id=" + wellID;
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            int interpID = 0;
            while (rs.next()) {
                try {
                    getInterp(interpID = rs.getInt("interp_id"));
                } catch (SBException se) {
                    interps.add(new WellInterp(db, interpID, interpHdrs, type(), false));
                }
            }
        }

        /**
         * ****************************************************************************************
         */
        void loadInterps(HashMap<Integer, InterpHdr> interpHdrs) throws SQLException, SBException {

            if (interps != null) {
                return;
            }

            interps = new LinkedList<WellInterp>();
            if (db.isConnected()) {
                try {
                    String sql = "select INTERP_ID from " + db.DBTableName("IGD") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("IGD_LSTRAT") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("IGD_ENV") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("BCMMNTS") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("EVENTS") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("SQPICK") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("INTCMMNTS") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("LOC") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("FAULTS") + " where WELL_ID = ?"
                            + " union select INTERP_ID from " + db.DBTableName("SBSSR") + " where WELL_ID = ?";
                    PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
                    for (int i = 1; i <= 10; i++) {
                        stmt.setInt(i, wellID);
                    }
                    ResultSet rs = stmt.executeQuery();
                    int interpID = 0;
                    while (rs.next()) {
                        try {
                            getInterp(interpID = rs.getInt("interp_id"));
                        } catch (SBException se) {
                            interps.add(new WellInterp(db, interpID, interpHdrs, type(), false));
                        }
                    }
                } catch (Exception e) {
                    interps = null;
                    throw e;
                }
            }
            getAddInterp(0, interpHdrs);
        }
        
        /**
         * ****************************************************************************************
         * @throws java.sql.SQLException
         */
        public void loadGrainSize() throws SQLException {
            if (grainSize.size() == 0 && db != null && db.isConnected()) {
                grainSize.load(db, wellID);
            }
        }
        
        /**
         * ****************************************************************************************
         */
        public GrainSizeList getGrainSize() {
            return grainSize;
        }
        
        /**
         * ****************************************************************************************
         * @param coOcc
         * @param addAbund
         * @throws java.sql.SQLException
         * @throws util.SBException
         * @throws java.io.FileNotFoundException
         */
        public void mergeCoOcc(List coOcc, boolean addAbund)
                throws SQLException, SBException, FileNotFoundException, IOException {

            if (!canWrite(db, null)) {
                throw new SBException("Cannot update read-only well: " + this);
            }
            Iterator it = coOcc.iterator();
            while (it.hasNext()) {
                CoOccurrence occ = (CoOccurrence) it.next();

                TaxonOcc donor = null;
                TaxonOcc target = null;
                Sample sample = null;
                Smpdtl dtl = null;
                synchronized (samples) {
                    for (Sample s : samples) {
                        if (s.getSampID() == occ.sampID) {
                            for (Smpdtl smpdtl : s.getAnalyses()) {
                                if (smpdtl.getAnalyID() == occ.analyID) {
                                    dtl = smpdtl;
                                    sample = s;

                                    Iterator<TaxonOcc> occIt = smpdtl.getOccurIterator();
                                    while (occIt.hasNext()) {
                                        TaxonOcc to = occIt.next();
                                        if (to.getTaxon() == occ.donor.getTaxon()
                                                && to.getIdentType() == occ.donor.getIdentType()
                                                && to.getReworked() == occ.donor.getReworked()
                                                && to.getSpecType() == occ.donor.getSpecType()) {
                                            donor = to;
                                        }
                                        if (to.getTaxon() == occ.target.getTaxon()
                                                && to.getIdentType() == occ.target.getIdentType()
                                                && to.getReworked() == occ.target.getReworked()
                                                && to.getSpecType() == occ.target.getSpecType()) {
                                            target = to;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                if (donor == null || target == null) {
                    throw new SBException("Cannot relocate donor/target in merge CoOccurrences");
                }
                if (addAbund) {
                    int coarse = target.getCoarse() + donor.getCoarse();
                    int medium = target.getMedium() + donor.getMedium();
                    int fine = target.getFine() + donor.getFine();

                    String subjAbund = target.getSubAbund();
                    if (donor.getSubAbund() != null && donor.getSubAbund().length() > 0) {
                        if (subjAbund == null || subjAbund.length() == 0) {
                            subjAbund = donor.getSubAbund();
                        } else {
                            int schID = getAnalystHeader(occ.analyID, false).getAbnSchID();
                            if (schID == 0) {
                                throw new SBException("Cannot merge semi-quantitative abundance: abundance scheme not set.");
                            }
                            AbnScheme scheme = db.getAbnScheme(schID, false);
                            if (scheme == null) {
                                throw new SBException("Cannot merge semi-quantitative abundance: abundance scheme not found.");
                            }
                            subjAbund = scheme.getAbr(scheme.getCount(subjAbund) + scheme.getCount(donor.getSubAbund()));
                        }
                    }

                    boolean marker = target.isMarker();
                    if (donor.isMarker()) {
                        marker = true;
                    }
                    boolean caved = target.getCaved();
                    if (donor.getCaved()) {
                        caved = true;
                    }
                    String preserv = target.getPreservation();
                    if (preserv == null || preserv.length() == 0) {
                        preserv = donor.getPreservation();
                    }
                    String colour = target.getColour();
                    if (colour == null || colour.length() == 0) {
                        colour = donor.getColour();
                    }
                    String comments = target.getComment();
                    if (comments == null || comments.length() == 0) {
                        comments = donor.getComment();
                    }
                    ImageSet imageSet = null;
                    if (target.hasImageSet()) {
                        imageSet = target.getImageSet();
                    }
                    if (imageSet == null && donor.hasImageSet()) {
                        imageSet = donor.getImageSet();
                        donor.deleteImageSet(wellID, occ.sampID, occ.analyID);
                    }
                    dtl.deleteOcc(wellID, target);
                    dtl.insertOccurrence(new TaxonOcc.Builder(db,
                            target.getTaxon(),
                            target.getReworked(),
                            target.getQuestionable(), target.getSpecType())
                            .count(coarse, medium, fine)
                            .subjAbund(subjAbund)
                            .caved(caved)
                            .marker(marker)
                            .preservation(preserv)
                            .colour(colour)
                            .comment(comments)
                            .imageSet(imageSet),
                            wellID, true);
                }
                dtl.deleteOcc(wellID, donor);
                dtl.notifyObservers();
            }
        }

        /**
         * Merge occurrences of two taxa
         * @param donor
         * @param target
         * @throws SQLException
         * @throws SBException
         */
        public void mergeTaxa(Taxon donor, Taxon target) throws SQLException, SBException {
            try (Statement stmt = db.getDatabase().createStatement()) {
                if (!canWrite(db, stmt)) {
                    throw new SBException(getDeniedReason(db, "merge taxa", "well", true));
                }
                String sql = "UPDATE " + db.DBTableName("taxonocc") + " SET spec_id=" + target.getSpecID() + " WHERE spec_id=" + donor.getSpecID() + " AND well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                updateTaxonRef(donor, target);
            }
        }

        /**
         * Update taxon references (stored in Sample sub-components as well as
         * Well).
         *
         * @param donor
         * @param target
         */
        void updateTaxonRef(Taxon donor, Taxon target) throws SBException {
            synchronized (samples) {
                if (samples.samples == null) {
                    return;
                }
                for (Sample s : samples) {
                    for (Smpdtl d : s.getAnalysesCopy()) {
                        if (d.updateTaxonRef(donor, target)) {
                            d.notifyObservers();
                        }
                    }
                }
            }
        }

	Well(SBdb sbdb, int wellID) throws SQLException, SBException, SBPermissionException {

            super("WELL_IDENT", "WELL_ID", true);
            if (wellID <= 0) {
                throw new IllegalArgumentException("Attempt to create a well with ID: " + wellID);
            }
            if (sbdb == null) {
                throw new IllegalArgumentException("Attempt to create a well with null data model");
            }
            db = sbdb;
            this.wellID = wellID;

            if (db.isConnected()) {
                if (!canRead(db, null)) {
                    throw new SBPermissionException("You do not have permission to access well: " + getWellName() + "/" + getWellCode());
                }

                header.load(sbdb, wellID);
            }
        }

	@Override
	public int compareTo(Object o) {
            Well rhs = (Well) o;
            return header.compareTo(rhs.header);
	}

    /**
     * Get sample for which depth lies between boundaries of sample or the nearest below (if GRAD/RESET/... types are ignored) with discipline data present
     *
     * @param depth
     * @param correctDepths
     * @param correctCuttings
     * @param discID ignore samples (levels) without discipline set if discID is non-null
     * @throws util.SBException
     * @throws java.sql.SQLException
     */
	public Sample getSampleNearestBelow(double depth, boolean correctDepths, boolean correctCuttings,
                Discipline discID)
			throws SBException, SQLException {
		synchronized(samples) {
                    for (Sample sample : samples) {
                        if (depth <= getDepth(sample, correctDepths, correctCuttings)) {
                            if (discID == null) {
                                return sample;
                            }
                            if (sample.getAnySmpdtl(discID.getChar(), "") != null) {
                                return sample;
                            }
                        }
                    }
                    return null;
                }
        }

    /**
     * Get sample for which depth lies between boundaries of sample or the nearest above (if GRAD/RESET/... types are ignored) with discipline data present
     * @param depth
     * @param correctDepths
     * @param correctCuttings
     * @param discID ignore samples (levels) without discipline set if discID is non-null
     * @return
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public Sample getSampleNearestAbove(double depth, boolean correctDepths, boolean correctCuttings,
            Discipline discID) throws SQLException, SBException {

        List<Sample> sampleList = getSamples();
        for (int i = sampleList.size() - 1; i >= 0; --i) {
            Sample sample = sampleList.get(i);
            if (depth >= getDepth(sample, correctDepths, correctCuttings)) {
                if (discID == null) {
                    return sample;
                }
                if (sample.getAnySmpdtl(discID.getChar(), "") != null) {
                    return sample;
                }
            }
        }
        return null;
    }
        
	/**
	 * ****************************************************************************************
	 *
	 * @param depth
         * @param withinRange thickness
	 * @param correctDepths
	 * @param correctCuttings
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public Sample getSampleNearest(double depth, float withinRange, boolean correctDepths, boolean correctCuttings) throws SQLException, SBException {
		Sample sample = null;
		synchronized(samples) {
                    for (Sample s : samples) {
                        sample = s;
                        double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
                        if (depth <= sampleDepth) {
                            double distBelow = sampleDepth - depth;
                            Sample sampleAbove = getSampleNearestAbove(depth, correctDepths, correctCuttings, null);
                            if (sampleAbove != null) {
                                double distAbove = depth - getDepth(sampleAbove, correctDepths, correctCuttings);
                                if (distAbove < distBelow && distAbove < withinRange) {
                                    return sampleAbove;
                                }
                            }
                            if (distBelow < withinRange) {
                                return sample;
                            }
                            return null;
                        }
                    }
                }
		if (sample != null && getDepth(sample, correctDepths, correctCuttings)- depth < withinRange) {
			return sample;
		}
		return null;
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param depth
         * @param correctDepths
         * @param correctCuttings
	 * @param mdMin
	 * @param mdMax
	 * @return nearest sample to depth, defined by depth and any secondary depth (e.g. corrected core depth, etc)
	 * @throws SQLException
	 * @throws SBException
	 */
	public Sample getSampleNearestWithinRange(double depth, boolean correctDepths, boolean correctCuttings,
                float mdMin, float mdMax) throws SQLException, SBException {
		Sample nearest = null;
		double nearestMDdiff = Math.abs(mdMax-mdMin);
                synchronized(samples) {
                    for (Sample sample : samples) {
                        double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
                        if (sampleDepth < mdMin) {
                            continue;
                        }
                        if (sampleDepth > mdMax) {
                            break;
                        }
                        double diff = Math.abs(depth - sampleDepth);
                        if (diff < nearestMDdiff) {
                            nearest = sample;
                            nearestMDdiff = diff;
                        }
                    }
                }
		if (nearest != null) {
			return nearest;
		}
                return null;
	}
	
	/**
	 * ****************************************************************************************
	 */
	public Sample getSample(double depth, String type, boolean useAnyType) {
		if (!useAnyType && type == null) {
			type = "CU";
		}
		synchronized (samples) {
                    for (Sample sample : samples) {
                        if (useAnyType || sample.getTypeString().equals(type)) {
                            if (db.useSampleTops()) {
                                if (sample.getTopDepth() != null
                                        && Math.abs(depth - sample.getTopDepth()) < 0.0029f) {
                                    return sample;
                                }
                            } else {
                                if (sample.getBaseDepth() != null
                                        && Math.abs(depth - sample.getBaseDepth()) < 0.0029f) {
                                    return sample;
                                }
                            }
                        }
                    }
                    return null;
                }
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param topDepth
	 * @param baseDepth
	 * @param type can be null if useAnyType is set
	 * @param useAnyType
	 * @return
	 */
	public Sample getSample(Double topDepth, Double baseDepth, SampleType type, boolean useAnyType) {
		if (!useAnyType && type == null) {
                    type = SampleType.CU;
		}
                Sample bestMatch = null;
                synchronized (samples) {
                    for (Sample sample : samples) {
                        try {
                            if (useAnyType || sample.getType() == type) {
                                if (sample.compareDepth(topDepth, baseDepth)) {
                                    if (bestMatch != null) {  // If there are two or more samples with the provided depths, return the one which is least 
                                        // specified (e.g. if topDepth is specified, return the sample that does not have a basedepth)
                                        if ((topDepth == null && !sample.hasTopDepth())
                                                || (baseDepth == null && !sample.hasBaseDepth())) {
                                                    bestMatch = sample;
                                        }
                                    } else {
                                        bestMatch = sample;
                                    }
                                    
                                }
                            }
                        } catch (SBException e) {
                        }
                    }
                    return bestMatch;
		}
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param topDepth
	 * @param baseDepth
	 * @return
	 */
	public Sample getSample(Double topDepth, Double baseDepth, SampleType type) {
		synchronized (samples) {
                    for (Sample sample : samples) {
                        try {
                            if (sample.getType() == type) {
                                if (sample.compareDepth(topDepth, baseDepth)) {
                                    return sample;
                                }
                            }
                        } catch (SBException e) {
                        }
                    }
                    return null;
		}
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param n
	 * @return sample as specified by 'nth' position. if not found throws
	 *         IllegalArgumentException
	 */
	public Sample getnthSample(int n) {

		int i = 0;
                synchronized (samples) {
                    for (Sample sample : samples) {
                        if (i == n) {
                            return sample;
                        }
                        ++i;
                    }
                }
                throw new IllegalArgumentException("Not enough samples to get sample " + n);
	}

	/**
	 * ****************************************************************************************
	 */
	public int getnSamples() {
            synchronized (samples) {
                return samples.size();
            }
	}

	/**
	 * ****************************************************************************************
	 */
	public void deleteSamples(Collection<Sample> samples) throws SQLException, SBPermissionException {
            synchronized (this.samples) {
                if (db.isConnected()) {
                    if (!canWrite(db, null)) {
                        throw new SBPermissionException(getDeniedReason(db, "well", true));
                    }

                    for (Sample sample : samples) {
                        if (!this.samples.samples.contains(sample)) {
                            throw new IllegalArgumentException("Error finding sample: " + sample
                                    + ", samp_id=" + sample.getSampID() + " in deleteSamples, from well: " + this + " well_id=" + wellID);
                        }
                        sample.delete(wellID);
                    }
                }
                this.samples.samples.removeAll(samples);
            }
            setChanged();
            db.updateAuditTrail("SAMPLE", "DELETE " + samples.size() + " from " + this.toString() + " [" + wellID + "]");
	}

	/**
	 * ****************************************************************************************
	 */
	public int hasSampleIGD(Sample sample) throws SQLException, SBException {

		for (WellInterp in : interps) {
                    int i = in.hasSampleIGD(sample);
                    if (i > 0) {
                        return i;
                    }
                    if (sample.hasAgeData(in.interpID)) {
                        return 1;
                    }
		}

		if (sample.sampleLithology.getLithology().size() > 0) {
			return 22;
		}

		if (db.isConnected()) {
			return sample.hasIGDdataInDB(wellID);
		}
		return 0;
	}

        public boolean hasSampleLithology() throws SQLException, SBException {
            for (Sample s : getSamples()) {
                if (!s.getLithology().lithology.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

	/**
	 * ****************************************************************************************
	 */
	public Sample getSample(int sampID) {
		synchronized (samples) {
                    for (Sample sample : samples) {
                        if (sample.getSampID() == sampID) {
                            return sample;
                        }
                    }
                    return null;
		}
	}

	/**
	 * Checks either sample ID or merged sample IDs
	 *
	 * @param sampID
         * @param mergedDonor
	 * @return
	 */
	public Sample getSample(int sampID, boolean mergedDonor) {

		Sample sample = getSample(sampID);
		if (sample != null) {
			return sample;
		}
                synchronized(samples) {
                    for (Sample s : samples) {
                        if (s.hasMergedID(sampID)) {
                            return s;
                        }
                    }
                    return null;
		}
	}

	/**
	 * ****************************************************************************************
	 */
    public Sample addSample(Double topDepth, Double baseDepth, String sampleType, String label) throws SQLException, SampleInsertException, SBPermissionException {
        return addSample(topDepth, baseDepth, SampleType.parseType(sampleType), label);
    }

	/**
	 * ****************************************************************************************
	 */
    public Sample addSample(Double topDepth, Double baseDepth, SampleType sampleType, String label) throws SQLException, SampleInsertException, SBPermissionException {
        Sample.Builder builder = new Sample.Builder();
        builder.type(sampleType).topDepth(topDepth).baseDepth(baseDepth).label(label);
        return addSample(builder, getNextSampID(), null);
    }

	/**
	 * ****************************************************************************************
	 */
	public Sample addSample(double depth, SampleType sampleType, String label) throws SQLException, SampleInsertException, SBPermissionException {
            Sample.Builder builder = new Sample.Builder();
            builder.type(sampleType).depth(db, depth).label(label);
            return addSample(builder, getNextSampID(), null);
	}

	/**
	 * ****************************************************************************************
	 */
	private int getNextSampID() {
            if (db.isConnected()) {
                return 0;
            }
            int maxID = 0;
            synchronized (samples) {
                for (Sample sample : samples) {
                    maxID = Math.max(maxID, sample.getSampID());
                }
            }
            ++maxID;
            return maxID;
	}

        public Sample addSampleCopy(Statement stmt, Sample wsSample) throws SQLException, SampleInsertException, SBPermissionException, SBException {
            assert db.isConnected();

            Sample.Builder builder = Sample.copyToDatabase(db, wsSample);
            Sample dbSample = addSample(builder, 0, stmt);
            wsSample.setLink(dbSample);
            wsSample.status = SbugsStatus.STORED;
            return dbSample;
        }

        public void updateSample(Sample sample, Sample.Builder builder) throws SBException, SQLException {
            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "well", true));
            }
            samples.updateSample(sample, builder);
        }

	/**
	 * ****************************************************************************************
	 */
	public void refresh(Statement stmt) throws SQLException, SBException {

		this.header.refresh(db, wellID, stmt);
		AnalystHeader.refresh(stmt, db, wellID, analystHeaders);
		refreshSamples(stmt);
		refreshAnalyses(stmt);
		refreshCores(stmt);
		refreshMarkers(stmt);
		if (interps != null) {
			for (WellInterp wellInterp : interps) {
				wellInterp.refresh(stmt, this);
			}
		}
	}

	/**
	 * ****************************************************************************************
	 */
	synchronized void refreshCores(Statement stmt) throws SQLException, SBException {
		if (cores != null) {
			cores.refresh(stmt, wellID);
		}
	}

	/**
	 * ****************************************************************************************
	 */
	synchronized void refreshMarkers(Statement stmt) throws SQLException, SBException {
            if (markers != null) {
                markers.refresh(stmt, wellID);
            }
	}

	/**
	 * ****************************************************************************************
	 */
	void refreshSamples(Statement stmt) throws SQLException, SBException {

		if (samples.samples == null) {
			return;
		}

		String sql = "SELECT samp_id,updated FROM " + db.DBTableName("SAMPLES") + " WHERE well_id="+wellID;
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		Sample notifier = null;
                HashSet<Integer> sampleIDs = new HashSet<Integer>();
                synchronized (samples) {
                    while (rs.next()) {
                        int sampID = rs.getInt("samp_id");
                        sampleIDs.add(sampID);
                        Date time = rs.getTimestamp("updated");
                        boolean found = false;
                        for (Sample s : samples) {
                            if (s.getSampID() == sampID) {
                                found = true;
                                if (time != null && time.after(s.getUpdated())) {
                                    notifier = Sample.load(db, wellID, sampID, getSectionType(), s);
                                }
                                break;
                            }
                        }
                        if (!found) {
                            samples.add(notifier = Sample.load(db, wellID, sampID, getSectionType(), null));
                        }
                    }
                    if (sampleIDs.size() < samples.samples.size()) {
                        Iterator<Sample> it = samples.iterator();
                        while (it.hasNext()) {
                            Sample s = it.next();
                            if (!sampleIDs.contains(s.getSampID())) {
                                it.remove();
                                if (notifier == null) {
                                    notifier = s;
                                }
                            }
                        }
                    }
                }
		sql = "SELECT samp_id,interp_id,updated FROM " + db.DBTableName("SBSSR") + " WHERE well_id="+wellID;
		rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			int sampID = rs.getInt("samp_id");
			int interpID = rs.getInt("interp_id");
			Date time = rs.getTimestamp("updated");
			Sample sample = getSample(sampID);
			if (time != null && (sample.getAgeUpdated(interpID) == null || time.after(sample.getAgeUpdated(interpID)))) {
				sample.loadAges(wellID, interpID);
				if (notifier == null) {
					notifier = sample;
				}
			}
		}
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
	}

	/**
	 * ****************************************************************************************
	 *
	 * @return
	 */
	boolean hasSamplesLoaded() {
		return samples.samples != null;
	}

	/**
	 * ****************************************************************************************
         * @throws java.sql.SQLException
	 */
	public void loadSamples() throws SQLException {

		if (!db.isConnected()) {
			return;
		}

		System.out.println("WellID: " + wellID + " loading samples...");
		synchronized (samples) {
                    if (samples.samples == null) {
                        samples.samples = new TreeSet<Sample>();
                    }
                    try (Statement stmt = db.getDatabase().createStatement()) {
                        String sql = "SELECT samp_id,top_depth,base_depth,type,grid_x,grid_y,label,";
                        sql += Audit.sqlFieldString();
                        sql += " FROM " + db.DBTableName("SAMPLES") + " WHERE well_id=" + wellID;
                        sql += " ORDER BY base_depth, top_depth, type, samp_id";
                        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                        boolean askedDuplicates = false;
                        boolean mergeDuplicates = false;
                        while (rs.next()) {
                            int sampID = rs.getInt("samp_id");
                            BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", db.getDBType() == SBdb.DBType.SQLITE);
                            BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", db.getDBType() == SBdb.DBType.SQLITE);
                            String sampleType = rs.getString("type");
                            rs.getInt("grid_x");
                            rs.getInt("grid_y");
                            String labelText = rs.getString("label");
                            Audit audit = new Audit(rs);
                            boolean exists = false;
                            Sample.Builder sample = new Sample.Builder()
                                    .topDepth(topDepth != null ? topDepth.doubleValue() : null)
                                    .baseDepth(baseDepth != null ? baseDepth.doubleValue() : null)
                                    .type(SampleType.parseType(sampleType))
                                    .label(labelText)
                                    .audit(audit);
                            for (Sample s : samples) {
                                if (s.getSortEntry().compareTo(sample.getSortEntry(db.useSampleTops())) == 0) {
                                    if (s.getSampID() == sampID) {
                                        exists = true;
                                        break;
                                    }
                                    if (StackError.hasGui()) {
                                        if (!askedDuplicates) {
                                            int opt = JOptionPane.showConfirmDialog(null, "Warning: Duplicate sample found at depth: "
                                                    + s.toString(header.getWellUnits()) + "\nDo you want to attempt to auto-merge ALL such duplicates?",
                                                    "Duplicates", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                            if (opt == JOptionPane.YES_OPTION) {
                                                mergeDuplicates = true;
                                            }
                                            askedDuplicates = true;
                                        }
                                        if (mergeDuplicates) {
                                            String reason = mergeSampleCheckConflicts(s.getSampID(), sampID);
                                            if (reason == null) {
                                                Sample temp = sample.buildExisting(db, wellID, sampID,
                                                        WellHeader.SectionType.getSectionType(header.getType()));
                                                try {
                                                    mergeSamplesDB(temp, s);
                                                    exists = true;
                                                } catch (SBPermissionException | SBException sbe) {
                                                    reason = sbe.getMessage();
                                                }
                                            }
                                            if (reason != null) {
                                                JOptionPane.showMessageDialog(null,
                                                        "Duplicate sample at depth: " + s.toString(header.getWellUnits())
                                                        + "\ncannot be merged because: " + reason,
                                                        "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                                            }
                                        } else {
                                            JOptionPane.showMessageDialog(null,
                                                    "Warning: Duplicate sample found.\n"
                                                    + "You must merge sample labelled as DUPLICATE at depth: " + s.toString(header.getWellUnits())
                                                    + "\nUse Samples menu: merge.",
                                                    "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                                        }
                                    }
                                    System.out.println("Warning: Duplicate sample for well: " + this + ", sample: " + sample + ", ID: " + sampID + " Original sample ID: " + s.getSampID());
                                    sample.label((labelText == null ? "" : labelText) + " DUPLICATE");
                                }
                            }
                            if (!exists) {
                                samples.add(sample.buildExisting(db, wellID, sampID, WellHeader.SectionType.getSectionType(header.getType())));
                            }
                        }
                        loadSampleLithology();
                        loadSampleAges(0);
                        if (mergeDuplicates) {
                            getDataModel().commit();
                        }
                    }
                }
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param force reload even if samples are already loaded
	 * @throws SQLException
	 */
	private void loadSamples(boolean force) throws SQLException {
		synchronized (samples) {
			if (force || samples.samples == null) {
				loadSamples();
			}
		}
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param sbdb
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	static int loadAllSamples(SBdb sbdb) throws SQLException, SBException {
            int nSamples = 0;

            String sql = "SELECT WELL_ID,SAMP_ID,TOP_DEPTH,BASE_DEPTH,TYPE,GRID_X,GRID_Y,LABEL,";
            sql += Audit.sqlFieldString();
            sql += " FROM " + sbdb.DBTableName("samples");
            sql += " ORDER BY well_id,samp_id";
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int wellID = rs.getInt("well_id");
                    int sampID = rs.getInt("samp_id");
                    Well well = sbdb.getWell(wellID);
                    if (well == null) {
                        System.out.println("WARNING: well is null for sample: " + sampID);
                        continue;
                    }
                    synchronized (well.samples) {
                        if (well.samples.samples == null) {
                            well.samples.samples = new TreeSet<Sample>();
                        }
                    }
                    try {
                        BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                        BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                        String sampleType = rs.getString("type");
                        rs.getInt("grid_x");
                        rs.getInt("grid_y");
                        String labelText = rs.getString("label");
                        Audit audit = new Audit(rs);

                        Sample.Builder builder = new Sample.Builder()
                                .type(SampleType.getType(sampleType))
                                .label(labelText)
                                .topDepth(topDepth != null ? topDepth.doubleValue() : null)
                                .baseDepth(baseDepth != null ? baseDepth.doubleValue() : null)
                                .audit(audit);
                        Sample sample = well.addSample(builder, sampID, null);
                        sample.loadLithology(wellID, sbdb.getLithdesc());
                        ++nSamples;

                    } catch (SBException | SBPermissionException sbe) {
                        System.out.println("Exception inserting sample for well: " + well + " : " + sbe.getMessage());
                    }
                }
            }
            return nSamples;
	}

	/**
	 * ****************************************************************************************
	 */
	void loadSampleAges(WellInterp wellInterp) throws SQLException, SBException {

		loadSampleAges(wellInterp.interpID);
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param interpID
	 * @throws java.sql.SQLException
	 */
	public void loadSampleAges(int interpID) throws SQLException {

		if (!db.isConnected()) {
			return;
		}

		if (!sampleAgesLoaded.contains(interpID)) {

			System.out.println("Loading sample ages for interpID: " + interpID);
			String sql = "SELECT samp_id,age,age_below,ageplus,ageminus,ratio FROM " + db.DBTableName("SBSSR") + " WHERE well_id="
					+ +wellID + " AND interp_id=" + interpID;
			try (Statement stmt = db.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				getSamples();
				while (rs.next()) {
					int sampID = rs.getInt("samp_id");
					Sample sample = getSample(sampID);
					if (sample != null) {
						Double age = RSUtils.getDoubleOrNull(rs,"age");
						Double ageBelow = RSUtils.getDoubleOrNull(rs,"age_below");
						Float ageErrorPlus = RSUtils.getFloatOrNull(rs,"ageplus");
						Float ageErrorMinus = RSUtils.getFloatOrNull(rs,"ageminus");
						Double ratio = RSUtils.getDoubleOrNull(rs,"ratio");
						sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
					} else {
						System.out.println("Cannot find sample: " + sampID + " in loadSampleAges");
					}
				}
			}
			sampleAgesLoaded.add(interpID);
		}
	}
	
	/**
	 * ****************************************************************************************
	 * Delete sample ages for a particular interpretation
	 * @param interpID
	 * @throws java.sql.SQLException
	 */
	public void deleteSampleAges(int interpID) throws SQLException, SBException {
		
		String sql = "DELETE FROM " + db.DBTableName("SBSSR") + " WHERE well_id="
				+ +wellID + " AND interp_id=" + interpID;
		try (Statement stmt = db.getDatabase().createStatement()) {
			if (!canWrite(db, stmt)) {
				throw new SBException("Cannot update read-only well: " + this);
			}
			stmt.executeUpdate(db.modQuery(sql));
		}
	
			synchronized (samples) {
			for (Sample sample : samples) {
				if (sample.hasAgeData(interpID))
				sample.removeAgeData(interpID);
				}
		}
		return;
	}
	
	/**
	 * ****************************************************************************************
	 */
	public double getTopSampleDepth() throws SQLException {
            synchronized (samples) {
                loadSamples(false);
                if (samples.size() > 0) {
                    return ((Sample) samples.samples.first()).getDepth('M');
                }
                return 0.0;
            }
	}

	/**
	 * ****************************************************************************************
	 *
	 * @return
	 * @throws SQLException
	 */
	public double getBaseSampleDepth() throws SQLException {

            synchronized (samples) {
                loadSamples(false);
                if (samples.size() > 0) {
                    return ((Sample) samples.samples.last()).getDepth('M');
                }
                return 0.0;
            }
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param correctDepths Correct for reset depths
	 * @param correctCuttings Correct for reset depths and line-up with cored depths
	 * @return
	 * @throws SQLException
	 */
	public Sample getBaseSample(boolean correctDepths, boolean correctCuttings) throws SQLException {

		synchronized (samples) {
                    loadSamples(false);
                    if (samples.size() == 0) {
                            return null;
                    }
                    if (!correctDepths && !correctCuttings) {
                            return samples.samples.last();
                    }
                }
		List<Sample> sortedSamples = getSamples(correctDepths, correctCuttings);
		return sortedSamples.get(sortedSamples.size() - 1);
	}

	/**
	 * ****************************************************************************************
	 */
	private void loadSampleLithology() throws SQLException {
            String sql = "SELECT samp_id,lith_id,percnt FROM " + db.DBTableName("SBSLITH") + " WHERE well_id=" + wellID + " ORDER BY samp_id";
            try (Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                int lastID = 0;
                Sample sample = null;
                while (rs.next()) {
                    int sampID = rs.getInt("samp_id");
                    if (sampID != lastID) {
                        sample = getSample(sampID);
                        if (sample == null) {
                            throw new IllegalStateException("Cannot find sample: " + sampID + " in loadSampleLithology");
                        }
                        sample.sampleLithology.getLithology().clear();
                        lastID = sampID;
                    }
                    int lithID = rs.getInt("lith_id");
                    if (lithID != 0) {
                        SampleLithologyUnit lith = new SampleLithologyUnit(db, db.getLithdesc().getLithology(lithID),
                                rs.getInt("percnt"));
                        sample.sampleLithology.add(lith);
                    }
                }
            }
        }

	/**
	 * ****************************************************************************************
	 */
	public String statusString() {
            return header.statusString();
	}

	/**
	 * ****************************************************************************************
	 */
	@Override
	public String toString() {
            return header.toString();
	}

	/**
	 * ****************************************************************************************
	 */
	public void update(String code, WellHeader header) throws SQLException, SBException {
            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "well", true));
            }
            header.update(db);
            this.header.copy(header);
            updateCode(code);
            setChanged();
            notifyObservers(header);
        }

	/**
	 * ****************************************************************************************
	 * @param newCode
	 * @throws SQLException
	 * @throws SBException
	 */
	private void updateCode(String newCode) throws SQLException, SBException {

            newCode = newCode.trim();
            if (newCode.equals(wellCode())) {
                return;
            }

            if (getWellID(db, newCode) > 0) {
                throw new SBException("Well of code: '" + newCode + "' already exists");
            }
            
            if (db.isConnected()) {
                // Clear the ident code first, then update wells and idents
                String[] sql = new String[3];
                sql[0] = "UPDATE " + db.DBTableName("well_ident") + " SET well_code=NULL WHERE well_id=" + wellID;
                sql[1] = "UPDATE " + db.DBTableName("wells") + " SET well_code=? WHERE well_code=?";
                sql[2] = "UPDATE " + db.DBTableName("well_ident") + " SET well_code=? WHERE well_id=" + wellID;
                String[][] params = {{}, {newCode, wellCode()}, {newCode}};

                for (int i = 0; i < sql.length; i++) {
                    try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql[i]))) {
                        for (int p = 0; p < params[i].length; p++) {
                            stmt.setString(p + 1, params[i][p]);
                        }
                        if (stmt.executeUpdate() != 1) {
                            throw new SBException("Error running statement: " + sql[i] +
                                    "\nNumber of rows updated not equal to 1");
                        }
                    }
                }
                db.getDatabase().commit();
            }

            header.setWellCode(newCode);
            setChanged();
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param discID of SOL/SBS
	 * @return
	 */
    public boolean hasDisciplineData(char discID) {
        synchronized (samples) {
            for (Sample sample : samples) {
                if (sample.hasDisciplineData(discID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks at all samples, checks if there is any semi-quantitative data
     * @param hdr
     * @return Null if no semi-quantitative data is present or a description of the first such data encountered
     */
    public String hasSemiQuantData(AnalystHeader hdr) throws SQLException, SBException {
        String semiQuant = null;
        synchronized (samples) {
            for (Sample sample : samples) {
                semiQuant = sample.hasSemiQuantData(hdr, semiQuant);
            }
        }
        return semiQuant;
    }

	/**
	 * ****************************************************************************************
	 *
	 * @param hdr
	 * @return
	 */
	public boolean hasSampleEnvData(AnalystHeader hdr) {
            boolean hasData=false;
            synchronized (samples) {
                for (Sample sample : samples) {
                    if (hasData=sample.hasEnvData(hdr)) {
                        break;
                    }
                }
                return hasData;
            }
        }

	/**
	 * ****************************************************************************************
	 *
	 * @return true if there are shifts
	 * @throws SQLException
	 */
	public boolean hasShifts() throws SQLException {

		return getCoreShift().getSize() > 0;
	}

	/**
	 * @return list of environment schemes relevant to sample analyses
	 * @throws SQLException
	 * @throws SBException
	 */
	public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {

                HashSet<EnvScheme> set = new HashSet<EnvScheme>();
                List<EnvScheme> list = new LinkedList<EnvScheme>();
                loadAnalystHeaders();
                for (AnalystHeader hdr : analystHeaders) {
                    if (hasSampleEnvData(hdr)) {
                        EnvScheme scheme = db.getEnvScheme(hdr.getEnvSchID());
                        set.add(scheme);
                    }
                }
                for (EnvScheme scheme : set) {
                    list.add(scheme);
                }
                return list;
	}

	/**
	 * Fills specID field in provided list of Taxon from the current well.
	 *
	 * @param taxa
	 * @param discID
	 * @param analyst
	 * @param analyNo
	 *
	 */
	public void fillTaxonList(HashMap<Integer,Taxon> taxa, char discID, int analyst, int analyNo) {		
		synchronized (samples) {
                    for (Sample sample : samples) {
                        sample.fillTaxa(taxa, discID, analyst, analyNo);
                    }
                }
	}


	// Sort UH or DH and insert here
    public void sortTaxonList(List taxa, Discipline discID, int sort) throws SBException, SQLException {

		Collections.sort(taxa, new TaxonCompareGenus(
				new TaxonCompareSpecies()));
		double depths[] = new double[taxa.size()];
		for (int i = 0; i < taxa.size(); i++) {
			Taxon taxon = (Taxon) taxa.get(i);
			depths[i] = getEndSampleDepth(taxon.getSpecID(), discID, sort);
		}

		// ---------------------------------------------------------------
		// Inefficient sort algorithm but fine for small list
		// Repeat slow bubble-like( insert algorithm ) until no swaps needed
		boolean swap = true;
		while (swap) {
			swap = false;
			for (int i = 1; i < depths.length; i++) {
				if (sort == SORTDOWNHOLE  && depths[i] < depths[i - 1]
				    || sort == SORTUPHOLE && depths[i] > depths[i - 1]) {
					swap = true;
					double tempDepth = depths[i];
					depths[i] = depths[i - 1];
					depths[i - 1] = tempDepth;

					// Leaving taxa order the same as depths.
					Taxon tempTaxon = (Taxon) taxa.get(i);
					taxa.remove(i);
					taxa.add(i - 1, tempTaxon);
					break;
				}
			} // end for
		} // end while swap
	}

	/**
	 *
	 * @param specID
         * @param discID
	 * @param sort
	 * @return sample depth of first downhole occurrance
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
	public double getEndSampleDepth( int specID, Discipline discID, int sort) throws SBException, SQLException {

		double depth = 0.0;

		if (sort == SORTDOWNHOLE) {
                    synchronized (samples) {
                        loadSamples(false);
                        for (Sample sample : samples) {
                            if (sample.hasInSituSpecies(discID, specID, 'R')) {
                                depth = sample.getDepth('M');
                                break;
                            } else if (sample.hasSpecies(discID, specID) && depth < 0.0029f) {
                                    depth = sample.getDepth('M');
                            }
                        }
                    }
		} else {
			List<Sample> sampleList = getSamples();
                        for (int i = sampleList.size()-1; i>=0; --i) {
                            Sample sample = sampleList.get(i);
                            if (sample.hasInSituSpecies(discID, specID, 'C')) {
                                depth = sample.getDepth('M');
                                break;
                            } else if (sample.hasSpecies(discID, specID) && depth < 0.0029f) {
                                depth = sample.getDepth('M');
                            }
                        }
		}
		return depth;
	}

    public Sample addSample(Sample.Builder builder, int sampID, Statement stmt) throws SampleInsertException, SQLException, SBPermissionException {
        if (!canWrite(db, null)) {
            throw new SBPermissionException(getDeniedReason(db, "add sample to", "well", true));
        }
        checkSample(builder, sampID);
        Sample sample;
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

	/**
	 * ****************************************************************************************
	 * @param builder
	 * @param sampID
	 * @throws SampleInsertException
	 */
    private void checkSample(Sample.Builder builder, int sampID) throws SampleInsertException {
        synchronized (samples) {
            for (Sample existing : samples) {
                if (existing.isEquivalent(builder)) {
                    throw new SampleInsertException("Well: " + this + ". Duplicate sample at depth: " + existing.toString()
                            + ". Did not add sample with ID: " + sampID, existing);
                }
            }
        }
    }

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
                if (sample.getSortEntry().equals(builder.getSortEntry(db.useSampleTops()))) {
                    return sample;
                }
            }
            return null;
        }
    }

    public WellHeader.SectionType getSectionType() {
        return WellHeader.SectionType.getSectionType(header.getType());
    }
	
	/**
	 * PRE: Assumes database connection exists.
	 */
	Well(SBdb db, int wellID, String wellCode, WellHeader header) throws SQLException, SBException {
            super("WELL_IDENT", "WELL_ID", true);
            if (wellID <= 0) {
                throw new IllegalArgumentException("Attempt to create a well with ID: " + wellID);
            }
            if (db == null) {
                throw new IllegalArgumentException("Attempt to create a well with null data model");
            }
            this.db = db;
            this.wellID = wellID;

            this.header = new WellHeader(header);

            try (Statement stmt = db.getDatabase().createStatement()) {
                String sql = "INSERT INTO " + db.DBTableName("WELLS") + " (well_name,well_code,country,"
                        + Audit.sqlFieldString() + ") VALUES ("
                        + SB.DBString(this.header.getWellName()) + ","
                        + SB.DBString(wellCode) + ","
                        + SB.DBString(this.header.getCountry()) + "," + this.header.audit.sqlInsert(db, stmt) + ")";

                stmt.executeUpdate(db.modQuery(sql));
                this.header.setWellCode(wellCode);
                this.header.updateFromMaster(db, SB.DBdf, true);
                this.header.update(db);

                // Need to insert this after retrieving from Master
                sql = "INSERT INTO " + db.DBTableName("WELL_IDENT") + " (well_id,well_code,descrip) VALUES ("
                        + wellID + "," + SB.DBString(wellCode) + "," + SB.DBString(this.header.getDescrip()) + ")";
                stmt.executeUpdate(db.modQuery(sql));
            }
	}

        public List<Smpdtl> getAnalyses(char discID, String analyst, int analyNo) throws SQLException, SBException {
            List<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
            if (!analysesLoaded) {
                loadAnalyses();
            }
            SortEntryComparator comparator = new SortEntryComparator();
            synchronized (samples) {
                for (Sample sample : samples) {
                    List<Smpdtl> sampleAnalyses = sample.getAnalysesCopy();
                    Collections.sort(sampleAnalyses, (Comparator) comparator);
                    for (Smpdtl smpdtl : sampleAnalyses) {
                        boolean required = true;
                        if (discID > '\u0000') {
                            if (discID != smpdtl.getDiscID()) {
                                required = false;
                            }
                        }
                        if (analyst != null && analyst.length() > 0) {
                            if (!analyst.equals(smpdtl.getAnalyst())) {
                                required = false;
                            }
                        }
                        if (analyNo > 0) {
                            if (smpdtl.getAnalyNo() != analyNo) {
                                required = false;
                            }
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
        if (!analysesLoaded) {
            return;
        }
        String sql = "SELECT samp_id,analy_id,updated FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=" + wellID
                + " ORDER BY samp_id";
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        Smpdtl notifier = null;
        HashSet<String> keys = new HashSet<String>();
        synchronized (samples) {
            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                keys.add(sampID + "|" + analyID);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (Sample sample : samples) {
                    if (sample.getSampID() == sampID) {
                        for (Smpdtl d : sample.getAnalyses()) {
                            if (d.getAnalyID() == analyID) {
                                found = true;
                                if (time != null && time.after(d.getUpdated())) {
                                    Smpdtl smpdtl = new Smpdtl(db, wellID, sample, 
                                            getAnalystHeader(analyID, true));
                                    d.copyAll(smpdtl);
                                    d.copyOccs(smpdtl);
                                    notifier = d;
                                }
                                break;
                            }
                        }
                        if (!found) {
                            Smpdtl smpdtl = new Smpdtl(db, wellID, sample, getAnalystHeader(analyID, true));
                            sample.insert(smpdtl);
                            notifier = smpdtl;
                        }
                        break;
                    }
                }
            }
            // think through whether this is the right place to do this...
            for (Sample o : samples) {
                for (Smpdtl d : o.getAnalyses()) {
                    Iterator<TaxonOcc> occIt = d.getOccurIterator();
                    while (occIt.hasNext()) {
                        TaxonOcc t = occIt.next();
                        if (!db.hasTaxon(t.getTaxon())) {
                            // taxon has been removed from the database: reload the analysis
                            Smpdtl smpdtl = new Smpdtl(db, wellID, o, getAnalystHeader(d.getAnalyID(), true));
                            d.copyAll(smpdtl);
                            d.copyOccs(smpdtl);
                            notifier = d;
                        }

                    }
                }
            }
            for (Sample sample : samples) {
                Iterator<Smpdtl> it = sample.getAnalysesCopy().iterator();
                while (it.hasNext()) {
                    Smpdtl dtl = it.next();
                    if (!keys.contains(sample.getSampID() + "|" + dtl.getAnalyID())) {
                        sample.removeDtl(dtl.getAnalyID());
                        if (notifier == null) {
                            notifier = dtl;
                        }
                    }
                }
            }
        }
        if (notifier != null) {
            setChanged();
            notifyObservers(notifier);
        }
    }

	/**
	 * ******************************************************************************************
	 *
	 */
	public void loadAnalyses() throws SQLException, SBException {

		if (analysesLoaded) {
			return;
		}

		loadSamples(false);
		if (db == null || !db.isConnected()) {
			return;
		}
                System.out.println("Loading analyses...");

		try (PreparedStatement pStmtTaxonOcc = Smpdtl.getLoadPrepStmt(db)) {
			db.loadTaxa(wellID);

			String sql = "SELECT samp_id,analy_id,picker,source,barren,notes,proximal,distal,fov,weight,"
					+ "coarse,medium,fine,";
			sql += Audit.sqlFieldString();
			sql += " FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=" + wellID;

			try (Statement stmt = db.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				while (rs.next()) {

					int sampID = rs.getInt("samp_id");
					int analyID = rs.getInt("analy_id");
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
					if (sample == null) {
						System.out.println("Null sample for sampID =" + sampID + ", wellID=" + wellID
								+ " in Well.loadAnalyses");
					} else {
						Smpdtl dtl = new Smpdtl(db, sample, getAnalystHeader(analyID, true), picker, source, notes,
								proximal, distal, fov, weight, coarse, medium, fine,
								new Audit(rs), analysisType);
						dtl.load(wellID, pStmtTaxonOcc);
						// Dedupe based on analyst+AnalyNumber+Discipline
						Iterator it = sample.analyses.iterator();
						boolean toAdd = true;
						while (it.hasNext()) {
							Smpdtl analysis = (Smpdtl) it.next();
							if (analysis.getAnalyID() == analyID) {
								String message = "Duplicate analyst for discID: " + analysis.getDiscID()
										+ ", analyst:" + analysis.getAnalyst() + ", sample ID: " + sampID
										+ ", analyID: " + analyID;
								if (dtl.getNOccs() > 0 && analysis.getNOccs() == 0) {
									System.out.println(message + ", sample details: " + analysis + " removed.");
									it.remove();
								} else if (dtl.getNOccs() == analysis.getNOccs()) {
									System.out.println(message + ", sample details: " + dtl + " ignored.");
									toAdd = false;
									continue;
								} else {
									throw new SBException(message + ", analyses have different occurrence records");
								}
								break;
							}
						}
						if (toAdd) {
							sample.analyses.add(dtl);
							sample.detailsLoaded[SBdb.did2i(getAnalystHeader(analyID, true).getDiscID())] = true;
						}
					}
				}
				rs.close();
			}
		}
		setAnalysesLoaded();
	}

	/**
	 **************************************************************************************** Small tricky routine to
	 * switch subjective abundance values from donor to target
	 *
	 * @param donor
	 * @param target
	 * @param analyID
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public int updateSubjAbund(String donor, String target, int analyID) throws SQLException, SBException {
		
		int nUpdated = 0;
                try (Statement stmt = db.getDatabase().createStatement()) {
                    if (!canWrite(db, stmt)) {
                        throw new SBException("Cannot update read-only well: " + this);
                    }
                    String sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET abund=" + SB.DBString(target)
                                    + " WHERE well_id=" + wellID + " AND analy_id="
                                    + analyID + " AND abund=" + SB.DBString(donor);
                    nUpdated = stmt.executeUpdate(db.modQuery(sql));
                }
                synchronized (samples) {
                    for (Sample sample : samples) {
                        for (Smpdtl smpdtl : sample.getAnalyses()) {
                            if (smpdtl.getAnalyID() == analyID) {
                                smpdtl.replaceSubjAbund(donor, target);
                                if (smpdtl.hasChanged()) {
                                    smpdtl.notifyObservers();
                                }
                            }
                        }
		}
		}
		return nUpdated;
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param lithology
	 * @param lithdesc
	 * @throws java.sql.SQLException
	 */
	void loadLithIntervals(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {

		if (!db.isConnected()) {
			return;
		}

		try (Statement stmt = db.getDatabase().createStatement()) {
                    // Load lith-intervals first then quals - small chance of bug if quals before intervals
                    String sql = "SELECT top_depth,base_depth,lith_id FROM " + db.DBTableName("SBILITH") + " WHERE well_id="
                                    + wellID + " ORDER BY top_depth";
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    while (rs.next()) {
                        LithInterval lithInt = new LithInterval(db);
                        lithInt.topDepth = rs.getDouble("top_depth");
                        lithInt.baseDepth = rs.getDouble("base_depth");
                        lithInt.desc = lithdesc.getLithology(rs.getInt("lith_id"));
                        assert lithInt.desc != null;
                        lithInt.status = SbugsStatus.STORED;

                        insertLithInterval(lithInt);			// Insert sorted list
                    }
                }
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param lithology
	 * @param lithdesc
	 * @throws java.sql.SQLException
	 */
	void loadLithQualifiers(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {

		if (!db.isConnected()) {
			return;
		}

		try (Statement stmt = db.getDatabase().createStatement()) {
                    String sql = "SELECT top_depth,type,alignment,plotpos,lith_id FROM "
                                    + db.DBTableName("SBQLITH") + " WHERE well_id=" + wellID + " ORDER BY top_depth";
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    while (rs.next()) {
                        LithQualifier lithQual = new LithQualifier(db);
                        lithQual.topDepth = rs.getDouble("top_depth");
                        lithQual.qType = rs.getString("type").charAt(0);
                        lithQual.alignment = rs.getString("alignment").charAt(0);
                        lithQual.xPlotPos = rs.getFloat("plotpos");
                        int lithCode = rs.getInt("lith_id");
                        if (lithCode != 0) {
                            lithQual.desc = lithdesc.getLithology(lithCode);
                        }

                        insertLithInterval(lithQual);
                    }
                }
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param sbdb
	 * @param code
	 * @return
	 * @throws SQLException
	 */
	private static int getWellID(SBdb sbdb, String code) throws SQLException {
            if (sbdb.isConnected()) {
                String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELL_IDENT") + " WHERE well_code=?";
                try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                    stmt.setString(1, code);
                    ResultSet rs = stmt.executeQuery();
                    int id = 0;
                    if (rs.next()) {
                        id = rs.getInt("well_id");
                    }
                    return id;
                }
            } else {
                Iterator<Well> it = sbdb.getWellIterator();
                while (it.hasNext()) {
                    Well well = it.next();
                    if (well.getWellCode().equalsIgnoreCase(code)) {
                        return well.getWellID();
                    }
                }
                return 0;
            }
        }

	 /**
	 * ****************************************************************************************
	 *
	 * @param list
	 * @throws java.sql.SQLException
	 * @throws util.SBPermissionException
	 */
	public void storeGrainSize(GrainSizeList list) throws SQLException, SBPermissionException {

            if (!canWrite(db, null)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            list.store(db, wellID);
            grainSize.clear();
            grainSize.addAll(list);
            setChanged();
	}

	/**
	 ***************************************************************************************
	 * @param newList
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
	public void storeLithology(List<LithBase> newList) throws SQLException, SBException {

            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "well", true));
            }
            String[] sql = new String[2];
            sql[0] = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
            sql[1] = "DELETE FROM " + db.DBTableName("SBQLITH") + " WHERE well_id=" + wellID;

            try (Statement stmt = db.getDatabase().createStatement()) {
                for (String q : sql) {
                    stmt.executeUpdate(db.modQuery(q));
                }
            }
            lithIntervals.clear();
            for (LithBase lithBase : newList) {
                LithBase copy = null;
                if (lithBase instanceof LithInterval) {
                    copy = new LithInterval(db, wellID, (LithInterval) lithBase);
                } else if (lithBase instanceof LithQualifier) {
                    copy = new LithQualifier(db, wellID, (LithQualifier) lithBase);
                }
                assert copy != null;
                lithIntervals.add(copy);
            }
            setChanged();
	}

	/**
	 * ****************************************************************************************
	 *
	 * @param discID
	 * @return
	 * @throws java.sql.SQLException
	 */
	public List<String> getAnalysts(Discipline discID) throws SQLException, SBException {
            try (Statement stmt = db.getDatabase().createStatement()) {
                String sql = "SELECT distinct (analyst) FROM " + db.DBTableName("ANALY_HDR") + " WHERE disc_id='"
                        + discID.getChar() + "' AND well_id=" + wellID;
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                List<String> list = new ArrayList<String>();
                while (rs.next()) {
                    list.add(db.getUser(rs.getInt("analyst")).getAbr());
                }
                return list;
            }
        }


	/**
	 ***************************************************************************************
	 *
	 * @param out
	 * @param eol
	 * @param fullHeader whether more than basic header is required
	 * @param df
	 * @param dataTypes
	 * @param units
	 * @throws java.io.IOException
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
    void writeDEX(FileWriter out, String eol, boolean fullHeader, SimpleDateFormat df, Set dataTypes, char units) throws IOException, SQLException, SBException {

        Iterator dataTypeIterator = dataTypes.iterator();

        boolean wantCores = false;
        boolean wantCasing = false;
        boolean wantLithology = false;
        boolean wantMarkers = false;
        boolean wantTVD = false;
        boolean wantTWT = false;

        header.writeDEX(out, eol, fullHeader, df, units);
        while (dataTypeIterator.hasNext()) {
            int columnType = (Integer) dataTypeIterator.next();
            char discID = '\0';
            switch (columnType) {
                case 2:
                case 4:
                case 6:
                case 8:
                    discID = SBdb.dt2discID(columnType);
                    break;
                case 19:
                    wantCores = true;
                    break;
                case 20:
                    wantCasing = true;
                    break;
                case 21:
                    wantLithology = true;
                    break;
                case 24:
                    wantMarkers = true;
                    break;
                case 25:
                    wantTVD = true;
                    break;
                case 26:
                    wantTWT = true;
                    break;
            }
            if (discID > '\0') {

                Iterator<AnalystHeader> analystIt = getAnalystHeaderIterator();
                int abnDiscID[] = new int[4];
                for (int i =0; i < 4; i++) {
                    abnDiscID[i] = 0;
                }
                while (analystIt.hasNext()) {
                    AnalystHeader h = (AnalystHeader) analystIt.next();
                    if (h.getAbnSchID() > 0 && h.getDiscID() == discID
                            && abnDiscID[SBdb.did2i(discID)] != h.getAbnSchID()) {
                        if (abnDiscID[SBdb.did2i(discID)] > 0) {
                            throw new SBException("Cannot " + "export multiple analysts with different Abundance "
                                    + "Schemes to DEX file");
                        }
                        out.write("Abundance scheme ID = ");
                        out.write(h.getAbnSchID() + "");
                        out.write(eol+"  Discipline : "+discID+eol);
                        abnDiscID[SBdb.did2i(discID)] = h.getAbnSchID();
                    }
                }
            }
        }

        out.write(eol);

        if (wantCores) {
            cores.writeDEX(out, eol, units, this);
        }
        if (wantCasing) {
            casing.writeDEX(out, eol, units);
        }
        if (wantMarkers) {
            markers.writeDEX(out, eol, units);
        }
        if (wantTVD && TVD != null) {
            TVD.writeDEX(out, eol, units);
        }
        if (wantTWT && TWT != null) {
            TWT.writeDEX(out, eol, units);
        }
        if (wantLithology) {
            for (LithBase zone : lithIntervals) {
                zone.writeDEX(out, eol, units);
            }
        }
    }

    /** ****************************************************************************************
     * Export list interval/sample zones inc. biocom
     * @param out
     * @param dType
     * @param delim
     * @param units
     * @throws IOException
     * @throws SBException
     */
	void writeText(FileWriter out, int dType, char delim, char units) throws IOException, SBException {

		DecimalFormat nFormat = new DecimalFormat("#####0.0##");
		switch (dType) {
			case 3:
			case 5:
			case 7:
			case 9:
				for (WellInterp in : interps) {
					for (Biocom comm : in.getComments()) {
                                            if (comm.getDiscID() == SBdb.dt2discID(dType)) {
                                                out.write(header.getWellName()+delim
                                                                +nFormat.format(comm.getTopSample().getDepth(units)) +delim+"-"+delim
                                                                +nFormat.format(comm.getBaseSample()!=null ? comm.getBaseSample().getDepth(units):comm.getTopSample().getDepth(units)) +delim+"-"+delim
                                                                +comm.getText().replace('\n',delim).replace('\r',' ')+"\r\n");
                                            }
					}
				}
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				for (WellInterp in : interps) {
					List<IGDIntervalZone> vect = in.getIGDList(IGDInterval.dType2IGDtype(dType), 0);
					for (IGDIntervalZone zone : vect) {
						out.write(header.getWellName() + delim
								+ nFormat.format(zone.getTopSample().getDepth(units)) + delim + zone.getTopBnd()
								+ delim + nFormat.format(zone.getBaseSample().getDepth(units)) + delim
								+ zone.getBaseBnd() + delim + zone.toString() + "\r\n"); // TODO: check line separator
					}
				}
				break;
			default:
				throw new SBException("Export for data type: " + SBdb.dTypeNames[dType] + " is not currently supported");
		}
	}

        /** ****************************************************************************************
         * Refresh statistics, when data has been added/removed from well
         * @param dType
         * @param monitor
         * @throws SQLException
         * @throws SBException 
         */
        void refreshDataRange(int dType, DTMonitor monitor) throws SQLException, SBException {

                monitor.setStatus(DTMonitor.UNKNOWN);
                List<Double> depths = new ArrayList<Double>();
		// Quick refresh for highest and lowest values 
		// Should really go through all sample ranges as well but the one thing this does not do (or samples) is deletion
		String sql = null;
		boolean fourDepths = false;
		switch (dType) {
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 22:
				synchronized (samples) {
                                    if (samples.samples != null) {
                                        for (Sample sample : samples) {
                                            switch (dType) {
                                                case 2:
                                                case 4:
                                                case 6:
                                                case 8:
                                                    if (!sample.hasDisciplineData(SBdb.dt2discID(dType))) {
                                                            continue;
                                                    }
                                                    break;
                                                case 22:
                                                    if (sample.getLithology() == null || sample.getLithology().getLithology().isEmpty()) {
                                                        continue;
                                                    }
                                                    break;
                                            }
                                            if (sample.getBaseDepth() != null) {
                                                depths.add(sample.getBaseDepth());
                                            }
                                            if (sample.getTopDepth() != null) {
                                                depths.add(sample.getTopDepth());
                                            }
                                        }
                                    }
				}
				switch (dType) {
                                    case 1:
                                        sql = "SELECT max(top_depth) as maxtop, max(base_depth) as maxbot, min(top_depth) as mintop, min(base_depth) as minbot FROM "+db.DBTableName("samples")+" WHERE well_id="+wellID;
                                        break;
                                    case 2:
                                    case 4:
                                    case 6:
                                    case 8:
                                        sql = "SELECT max(s.top_depth) as maxtop, max(s.base_depth) as maxbot, min(s.top_depth) as mintop, min(s.base_depth) as minbot FROM "+db.DBTableName("samples")+" s,"+
                                                db.DBTableName("smpdtl")+" d, "+db.DBTableName("analy_hdr")+" h  WHERE s.well_id="+wellID+
                                                " AND s.samp_id=d.samp_id AND s.well_id=d.well_id AND h.disc_id='"+SBdb.dt2discID(dType)+"'"+
                                                " AND h.analy_id=d.analy_id AND h.well_id=s.well_id";
					break;
                                    case 22:
                                        sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot, min(s.top_depth) as mintop, min(s.base_depth) as minbot FROM "+db.DBTableName("samples")+" s,"+db.DBTableName("sbslith")+" l  WHERE s.well_id="+wellID+
						" AND s.well_id=l.well_id AND s.samp_id=l.samp_id";
					break;
				}
				fourDepths = true;
				break;  
                    case 19:
                        for (CoredInterval core : getCores().getList()) {
                            depths.add(core.getTopDepth());
                            depths.add(core.getBaseDepth());
                            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), core.status));
                        }
                        sql = "SELECT min(top_depth) as mintop, max(base_depth) as maxbot FROM " + db.DBTableName("CORES")
                                + " WHERE well_id=" + wellID;
                        break;
                    case 20:
                        for (CasingPoint casingPoint : getCasing().getList()) {
                            depths.add(casingPoint.getDepth());
                            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), casingPoint.status));
                        }
                        sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + db.DBTableName("casing")
                                + " WHERE well_id=" + wellID;
                        break;
                    case 21:
                        // Now have to assocaite LithIntervals with DTMonitor object
                        refreshLithologyRange(monitor);
                        break;
                    case 23:
                        for (Curve curve : getCurves().getCurves()) {
                            depths.add(curve.getTopDepth());
                            depths.add(curve.getBaseDepth());
                        }
                        sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + db.DBTableName("log_trace")
                                + " WHERE curve_id in(SELECT curve_id FROM " + db.DBTableName("LOG_CURVE") + " WHERE well_id=" + wellID + ")";
                        break;
                    case 24:
                        for (SeismicMarker marker : getMarkers().getList()) {
                            depths.add(marker.getDepth());
                            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), marker.status));
                        }
                        sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + db.DBTableName("wellsmark") 
                                + " WHERE well_id=" + wellID;
                        break;
                    case 25:
                        for (TVDepth tvd : getTVDlist(false).getList()) {
                            depths.add(tvd.getDDepth());
                        }
                        monitor.setStatus(TVD.getStatus()); // The status is meaningless across the whole lot
                        sql = "SELECT min(ddepth) as mintop,max(ddepth) as maxbot FROM " + db.DBTableName("welltvd")
                                + " WHERE well_id=" + wellID;
                        break;
                    case 26:
                        for (int i= 0; i < getTWTlist().getSize(); i ++) {
                                TWTDepth twt = TWT.get(i);
                                depths.add(twt.getDepth());
                            }
                        sql = "SELECT min(ddepth) as mintop,max(ddepth) as maxbot FROM " + db.DBTableName("welltwt")
                                + " WHERE well_id=" + wellID;
                        break;
                    default:
                        throw new SBException("No status for data type: " + dType);
                }
		if (sql != null) {
                    refreshRange(db, monitor, depths, fourDepths, sql);
		}		
                if (monitor.getDepthFrom() > 99990.0 && monitor.getDepthTo() < -99990.0) {
                    monitor.setDepthFrom(0.0);
                    monitor.setDepthTo(0.0);
                    monitor.setHasData(false);
                }
	}

    /** ****************************************************************************************
     * Refresh from database
     * @param db
     * @param monitor
     * @param depths
     * @param hasFourDepths
     * @param sql
     * @throws SQLException
     */
    static void refreshRange(SBdb db, DTMonitor monitor, List<Double> depths, boolean hasFourDepths, String sql) throws SQLException {

            monitor.setDepthFrom(99999.0);
            monitor.setDepthTo(0.0);
            boolean hasDataLoaded = false;
            for (Double depth : depths) {
                    if (depth != null) {
                        hasDataLoaded = true;
                        if (depth < monitor.getDepthFrom()) {
                            monitor.setDepthFrom(depth);
                        }
                        if (depth > monitor.getDepthTo()) {
                            monitor.setDepthTo(depth);
                        }
                        monitor.setHasData(true);
                }
            }
            if (!hasDataLoaded && db.isConnected()) {
                monitor.setDepthFrom(99999.0);
                monitor.setDepthTo(-99999.0);
                monitor.setStatus(DTMonitor.UNKNOWN);
                try (Statement stmt = db.getDatabase().createStatement()) {
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    if (rs.next()) {
                        if (hasFourDepths) {
                            monitor.setDataRanges(rs, "maxtop", "maxbot", "mintop", "minbot",
                                    db.getDBType() == SBdb.DBType.SQLITE);
                        } else {
                            monitor.setDepthFrom(rs.getDouble("mintop"));
                            monitor.setDepthTo(rs.getDouble("maxbot"));
                            monitor.setHasData(true);
                                if (monitor.getDepthFrom() == 0.0
                                                && monitor.getDepthTo() == 0.0) {
                                        monitor.setHasData(false);
                            }
                        }
                    } else {
                        monitor.setHasData(false);
                    }
                }
            }
    }

    /**
     * Special treatment for Lithology as we only will get the depths of lith
     * intervals that were on the main tree. This is where the io wells get
     * filtered out.
     *
     * @param monitor
     * @throws SQLException
     */
    private void refreshLithologyRange(DTMonitor monitor) throws SQLException, SBException {
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);
        boolean hasDataLoaded = false;

        getLithIntervals();
        for (LithBase lithInterval : this.lithIntervals) {
            LithBase lithInt = lithInterval;
            hasDataLoaded = true;
            double topDepth = lithInt.topDepth;
            double baseDepth;
            if (lithInt instanceof LithInterval) {
                baseDepth = ((LithInterval) lithInt).baseDepth;
            } else {
                baseDepth = topDepth;
            }
            if (topDepth < monitor.getDepthFrom()) {
                monitor.setDepthFrom(topDepth);
            }
            if (baseDepth > monitor.getDepthTo()) {
                monitor.setDepthTo(baseDepth);
            }
            monitor.setHasData(true);
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), lithInt.status));
        }

        if (!hasDataLoaded && db.isConnected()) {
            monitor.setHasData(false);
            String sql = "SELECT min(top_depth) as mintop,max(base_depth) as maxbot FROM " + db.DBTableName("sbilith") + " b WHERE well_id=" + wellID;
            try (Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    monitor.setDepthFrom(rs.getDouble("mintop"));
                    monitor.setDepthTo(rs.getDouble("maxbot"));
                    monitor.setHasData(true);
                    if (monitor.getDepthFrom() == 0.0
                            && monitor.getDepthTo() == 0.0) {
                        monitor.setHasData(false);
                    }
                }
                sql = "SELECT min(top_depth) as mintop FROM " + db.DBTableName("sbqlith") + " b WHERE well_id=" + wellID;
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    double mintop = rs.getDouble("mintop");
                    if (mintop < monitor.getDepthFrom()) {
                        monitor.setDepthFrom(mintop);
                    }
                    if (mintop > monitor.getDepthTo()) {
                        monitor.setDepthTo(mintop);
                    }
                    monitor.setHasData(true);
                    if (monitor.getDepthFrom() == 0.0
                            && monitor.getDepthTo() == 0.0) {
                        monitor.setHasData(false);
                    }
                }
            }
        }
    }

	/**
	 ***************************************************************************************
         * @param sbdb
         * @param wellCode
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
	static void deleteWell(SBdb sbdb, String wellCode) throws SQLException, SBException {

            if (wellCode.isEmpty()) {
                return;
            }
            String sql = "SELECT well_id FROM " + sbdb.DBTableName("well_ident") + " WHERE well_code=?";
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                int id = 0;
                try (PreparedStatement idStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                    idStmt.setString(1, wellCode);
                    ResultSet idRs = idStmt.executeQuery();
                    if (idRs.next()) {
                        id = idRs.getInt("well_id");
                    }
                }
                sql = "DELETE FROM " + sbdb.DBTableName("SBSSR") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "SELECT image_set_id FROM " + sbdb. DBTableName("TAXONOCC") + " WHERE well_id="+id+" AND image_set_id IS NOT NULL";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                List<Integer> setids = new LinkedList<Integer>();
                while (rs.next()) {
                    setids.add(rs.getInt("image_set_id"));
                }
                sql = "DELETE FROM " + sbdb. DBTableName("TAXONOCC") + " WHERE well_id="+id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                for (Integer setid: setids) {
                    ImageSet.deleteWithTypeCheck(sbdb, setid, id);
                    
                }  
                sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE well_id="+id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD_LSTRAT") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SQPICK") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("LOCNODE") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("LOC") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("FAULTS") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SBILITH") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SBQLITH") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SBGS") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IPS_BATHY") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                if (!sbdb.sbwlIsView) {
                    sql = "DELETE FROM " + sbdb.DBTableName("SBWLMB") + " WHERE well_id =" + id;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                sql = "DELETE FROM " + sbdb.DBTableName("ANALY_HDR") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD_COLMAP") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SBSLITH") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CASING") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CORES") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CORESHIFT") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                HashSet<Integer> imageDeletions = new HashSet<Integer>();
                sql = "SELECT image_id FROM " + sbdb.DBTableName("COREIMAGE") + " WHERE well_id=" + id;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                        int imageID = rs.getInt("image_id");
                        imageDeletions.add(imageID);
                }
                sql = "DELETE FROM " + sbdb.DBTableName("COREIMAGE") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                for (Integer imageID : imageDeletions) {
                    sbdb.deleteImage(imageID);
                }
                imageDeletions.clear();
                sql = "DELETE FROM " + sbdb.DBTableName("WELLSMARK") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("WELLTVD") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("TVDHDR") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("WELLTWT") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "SELECT curve_id FROM " + sbdb.DBTableName("LOG_CURVE") + " WHERE well_id=" + id;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                try (Statement stmt3 = sbdb.getDatabase().createStatement()) {
                    while (rs.next()) {
                        int curveID = rs.getInt("curve_id");
                        sql = "DELETE FROM " + sbdb.DBTableName("LOG_TRACE") + " WHERE curve_id=" + curveID;
                        stmt3.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                sql = "DELETE FROM " + sbdb.DBTableName("LOG_CURVE") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("INTERVAL_LOG_TRACE") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                if (id > 0) {
                    sql = "SELECT chart_id FROM " + sbdb.DBTableName("SBCHARTS") + " WHERE well_id=" + id;
                    rs = stmt.executeQuery(sbdb.modQuery(sql));
                    try (Statement stmt4 = sbdb.getDatabase().createStatement()) {
                        while (rs.next()) {
                            int chartID = rs.getInt("chart_id");
                            sql = "DELETE FROM " + sbdb.DBTableName("SBCHCLIN") + " WHERE chart_id =" + chartID;
                            stmt4.executeUpdate(sbdb.modQuery(sql));
                            sql = "DELETE FROM " + sbdb.DBTableName("SBCHPANL") + " WHERE chart_id =" + chartID;
                            stmt4.executeUpdate(sbdb.modQuery(sql));
                            sql = "DELETE FROM " + sbdb.DBTableName("SBLOGTRC") + " WHERE chart_id =" + chartID;
                            stmt4.executeUpdate(sbdb.modQuery(sql));
                        }
                    }
                    sql = "DELETE FROM " + sbdb.DBTableName("SBCHARTS") + " WHERE well_id =" + id;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "UPDATE " + sbdb.DBTableName("CHTPREF_SCH") + " set well_id=NULL WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE well_id=" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                if (sbdb.hasChartBlockWellID()) {
                    sql = "DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE well_id=" + id;
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                sql = "DELETE FROM " + sbdb.DBTableName("WELL_IDENT_ACL") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("WELL_IDENT") + " WHERE well_id =" + id;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("WELLS") + " WHERE well_code =" + SB.DBString(wellCode);
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

	/**
	 **************************************************************************************** Loads the column names
	 * of the WELLS_MASTER table
	 *
	 * @param sbdb
	 * @param wellMasterFields
	 * @throws SQLException
	 */
    static void loadWellMasterFields(SBdb sbdb, List wellMasterFields) throws SQLException {

        if (sbdb.hasWellsMaster) {
            DatabaseMetaData meta = sbdb.getDatabase().getMetaData();
            String schema = sbdb.getSchema();
            ResultSet rs = meta.getColumns(null, schema, "WELLS_MASTER", null);
            while (rs.next()) {
                wellMasterFields.add(rs.getString("COLUMN_NAME"));
            }
            rs.close();
        }
    }

	/**
	 **************************************************************************************** May return null
	 *
	 * @param sbdb
	 * @param wellID
	 * @throws SQLException
	 */
	static String getName(SBdb sbdb, int wellID) throws SQLException {

            String wellName = null;
            if (wellID > 0) {
                String sql = "SELECT w.well_name FROM " + sbdb.DBTableName("WELL_IDENT") + " v, " + sbdb.DBTableName("WELLS")
                                + " w  WHERE v.well_id=" + wellID + " AND v.well_code=w.well_code";
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    if (rs.next()) {
                        wellName = rs.getString("well_name");
                    }
                }
            }
            return wellName;
	}

	/**
	 ***************************************************************************************
	 *
	 * @param name of well
	 * @return wellCode based on name
	 */
	public static String makeCode(String name) {

		String code = "";
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				code += c;
			} else if (c == '-' || c == '_') {
				code += c;
			} else if (c == '/') {
				code += '-';
			}
		}
		code = code.toUpperCase();
		if (code.length() > 25) {
			code = code.substring(0, 24);
			System.out.println("Warning: well code truncated");
		}
		return code;
	}

	/**
	 ***************************************************************************************
	 *
	 * @param coredInterval
	 * @throws util.SBPermissionException
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
	public void deleteCoredInterval(CoredInterval coredInterval) throws SQLException, SBException, SBPermissionException {

		if (!canWrite(db)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		cores.delete(wellID, coredInterval);
	}


	/**
	 ***************************************************************************************
	 *
	 * @return list of abundance scheme IDs
	 * @throws java.sql.SQLException
	 */
	public LinkedList<Integer> getAbnSchemeList() throws SQLException {

		LinkedList abnSchemeList = new LinkedList();

		Well well = this;
		Iterator itAn = well.getAnalystHeaderIterator();
		while (itAn.hasNext()) {
			AnalystHeader anHdr = (AnalystHeader) itAn.next();
			abnSchemeList.add(anHdr.getAbnSchID());
		}

		return abnSchemeList;
	}

	/**
	 ***************************************************************************************
	 * @return list of enviromental scheme IDs used by current sample/analyst set.
	 * @throws SQLException
	 */

	public LinkedList<Integer> getEnvSchemeList() throws SQLException, SBException {

		LinkedList envSchemeList = new LinkedList();

		Well well = this;
		Iterator itAn = well.getAnalystHeaderIterator();
		while (itAn.hasNext()) {
			AnalystHeader anHdr = (AnalystHeader) itAn.next();
                        for (Smpdtl dtl : getAnalyses(anHdr.getDiscID(), anHdr.getAnalyst(), anHdr.getAnalyNumber())) {
                            if (dtl.getProximal() > 0) {
                                envSchemeList.add(anHdr.getEnvSchID());
                                break;
                            }
                        }
		}

		return envSchemeList;
	}

	/**
	 ****************************************************************************************
	 *
	 * @param newLith
	 */
	public void insertLithInterval(LithBase newLith) {
            insertLithInterval(newLith, true);
        }
        
	/**
	 ****************************************************************************************
	 *
	 * @param newLith
	 */
	public void insertLithInterval(LithBase newLith, boolean notify) {

            if (lithIntervals == null) {
                try {
                    getLithIntervals();
                } catch (Exception e) {
                    System.out.println("Exception in add lith interval: " + e.getMessage());
                }
            }
            int insertPoint = 0;
            for (LithBase lith : lithIntervals) {
                if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) {
                    break;
                }
                ++insertPoint;
            }
            lithIntervals.add(insertPoint, newLith);
            if (notify) {
                notifyObservers(newLith);
            }
	}

	/**
	 ****************************************************************************************
	 *
	 * @param newLith
	 */
	public void insertLithInterval(LithQualifier newLith) {
            if (lithIntervals == null) {
                try {
                    getLithIntervals();
                } catch (Exception e) {
                    System.out.println("Exception in add lith interval: " + e.getMessage());
                }
            }

            int insertPoint = 0;
            for (LithBase lith : lithIntervals) {
                if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) {
                    break;
                }
                ++insertPoint;
            }
            lithIntervals.add(insertPoint, newLith);
	}

	/**
	 ****************************************************************************************
	 *
	 * @param lithBase
	 * @throws java.sql.SQLException
	 */
	public SbugsEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException {
            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "delete lithology", "well", true));
            }
            LithBaseEdit edit = new LithBaseEdit(lithBase, null);
            edit.doEdit();
            return edit;
        }
        
        /** ****************************************************************************************
         * Delete references to all LithIntervals for a well
         * @throws SQLException 
         */
        void deleteLithIntervals() throws SQLException {
            String sql = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
            try (Statement stmt = db.getDatabase().createStatement()) {
                stmt.executeUpdate(db.modQuery(sql));
            }
            lithIntervals.clear();
            setChanged();
        }

	/** ****************************************************************************************
         * Checks permissions
         * @param bases
         * @throws SQLException
         * @throws SBException 
         */
	public void deleteLithBases(LinkedList<LithBase> bases) throws SQLException, SBException {

            if (db.isConnected() && !canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "delete lithology intervals", "well", true));
            }

            Statement stmt = db.isConnected() ? db.getDatabase().createStatement() : null;
            for (LithBase base : bases) {
                if (stmt != null) {
                    base.delete(wellID, stmt);
                }
                if (!lithIntervals.remove(base)) {
                    throw new IllegalArgumentException("Attempt to remove lithology which was not in well: " + base);
                }
            }
            if (stmt != null) {
                stmt.close();
            }
            setChanged();
	}

	/**
	 ****************************************************************************************
	 *
	 * @param sample
	 * @param units
	 * @param correctCores
	 * @param correctCuttings
	 * @return
	 * @throws SQLException
	 */
	public double getDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException {
            if (sample.getType().correctDepth(correctCores, correctCuttings)) {
                return DepthUtils.convFromM(getCorrectedDepth(sample.getDepth()), units);
            }
            return sample.getDepth(units);
        }
        
	/**
	 **************************************************************************************** 
	 * @param sample
	 * @param correctCores true if you want depth that corrects for cored intervals
	 * @param correctCuttings
	 * @return metres
	 * @throws SQLException
	 */
	public double getDepth(Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException {
            if (sample.getType().correctDepth(correctCores, correctCuttings)) {
                return getCorrectedDepth(sample.getDepth());
            }
            return sample.getDepth();
        }
        
	/**
	 **************************************************************************************** 
	 * @param sample
	 * @param units
	 * @param correctCores
	 * @param correctCuttings
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public double getSampleTopDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings)
			throws SQLException, SBException {
            if (sample.getType().correctDepth(correctCores, correctCuttings)) {
                return DepthUtils.convFromM(getCorrectedDepth(sample.getTopDepth()), units);
            }
            return sample.getTopDepth(units);
        }
        
	/**
	 **************************************************************************************** 
	 * @param sample
	 * @param units
	 * @param correctCores
	 * @param correctCuttings
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public double getSampleBaseDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings)
			throws SQLException, SBException {
            if (sample.getType().correctDepth(correctCores, correctCuttings)) {
                return DepthUtils.convFromM(getCorrectedDepth(sample.getBaseDepth()), units);
            }
            return sample.getBaseDepth(units);
        }

	/**
	 ****************************************************************************************
	 *
	 * @param depth
	 * @return
	 * @throws java.sql.SQLException
	 */
	public double getCorrectedDepth(double depth) throws SQLException {

		if (header.getType() != 'W') {
			return depth;
		}

		return getCoreShift().getCorrectedDepth(depth);
	}

	/**
	 ***************************************************************************************
	 * @param ws
	 * @param wsCasing
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
    void storeCasing(SBdb ws, Casing wsCasing) throws SQLException, SBException {
        getCasing();
        for (CasingPoint wsCasingPoint : wsCasing.getList()) {
            // Check if casing point matches an existing point,
            // if so, then ignore
            boolean found = false;
            for (CasingPoint dbCasingPoint : casing.getList()) {
                if (dbCasingPoint.getSortEntry().equals(wsCasingPoint.getSortEntry())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                casing.add(new CasingPoint(db, ws, wellID, wsCasingPoint));
            }
        }
        casing.notifyObservers();
    }
        
        	/**
	 ***************************************************************************************
	 * @param sample
         * @param interpID
	 * @throws java.sql.SQLException
         * @throws util.SBPermissionException
	 */
	public void setSampleAge(Sample sample, int interpID, Double age, Double ageBelow, Float ageErrorPlus, Float ageErrorMinus,
        Double ratio) throws SBPermissionException, SQLException {
		
            if (!canWrite(db, null)) {
                throw new SBPermissionException(getDeniedReason(db, "well", true));
            }
            synchronized (samples) {
                if (!samples.samples.contains(sample)) {
                    throw new IllegalStateException("Attempt to edit sample not in well: " + sample.toString());
                }
            }
            sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
            sample.storeAge(wellID, interpID);
	}

        /**
	 ***************************************************************************************
	 * @param ws
	 * @param wsTVDList
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
       void storeTVD(SBdb ws, TVDList wsTVDList) throws SQLException, SBException {
               getTVDlist(false);
               for (TVDepth wsTVDepth : wsTVDList.getList()) {
                       // Check if TVD point is within a small range of an existing point,
                       // if so, then ignore
                       boolean found = false;
                       TVDepth dbTVDepth = null;
                       for (TVDepth dbTVDepthTemp : TVD.getList()) {
                           dbTVDepth = dbTVDepthTemp;
                           if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.0029f) {
			   found = true;
			   break;
			   }
		   }
		   if (!found) {
			TVD.add(new TVDepth(wsTVDepth),wellID);
		   }
	   }
          }
        
        /**
	 ***************************************************************************************
	 * @param ws
	 * @param wsTWTList
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
       void storeTWT(SBdb ws, TWTList wsTWTList) throws SQLException, SBException {
               getTWTlist();
               for (TWTDepth wsTWTDepth : wsTWTList.getList()) {
                       // Check if TWT point is within a small range of an existing point,
                       // if so, then ignore
                       boolean found = false;
                       TWTDepth dbTWTDepth = null;
                       for (TWTDepth dbTWTDepthTemp : TWT.getList()) {
				dbTWTDepth = dbTWTDepthTemp;			
				if (Math.abs(dbTWTDepth.getDepth() - wsTWTDepth.getDepth()) < 0.0029f) {
					found = true;
                                       break;
                               }
                       }
                       if (!found) {
                            TWT.add(new TWTDepth(wsTWTDepth));
                       }
               }
       }

        /**
	 ***************************************************************************************
	 * @param ws
	 * @param wsCores
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
    void storeCores(SBdb ws, Cores wsCores) throws SQLException, SBException {
        getCores();
        for (CoredInterval wsCore : wsCores.getList()) {
            boolean found = false;
            for (CoredInterval dbCore : cores.getList()) {
                if (dbCore.getSortEntry().equals(wsCore.getSortEntry())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                cores.add(new CoredInterval(db, ws, wellID, wsCore));
            }
        }
        cores.notifyObservers();
    }
        
	/**
	 ***************************************************************************************
	 * @param ws
	 * @param wsCoreshift
	 * @throws java.sql.SQLException
	 */
    void storeCoreshift(SBdb ws, Coreshift wsCoreshift) throws SQLException {
        if (coreShift == null) {
            coreShift = new Coreshift(db, wsCoreshift);
        } else {
            for (int i = 0; i < wsCoreshift.getSize(); i++) {
                Coreshift.CoreShiftDepth d = wsCoreshift.get(i);
                coreShift.add(wellID, d.depth, d.shift);
            }
        }
        coreShift.store(wellID);
    }
        
	/**
	 ***************************************************************************************
	 * @param ws
	 * @param wsMarkers
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
    void storeMarkers(SBdb ws, Markers wsMarkers) throws SQLException, SBException {
        getMarkers();
        for (int i = 0; i < wsMarkers.getSize(); i++) {
            SeismicMarker wsMarker = (SeismicMarker) wsMarkers.get(i);
            boolean found = false;
            for (int j = 0; j < markers.getSize(); j++) {
                SeismicMarker dbMarker = (SeismicMarker) markers.get(j);
                if (dbMarker.getSortEntry().equals(wsMarker.getSortEntry())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                markers.add(new SeismicMarker(db, ws, wellID, wsMarker));
            }
        }
        markers.notifyObservers();
    }

    /** ****************************************************************************************
     * Check new interval against wells only
     * @param lithInt new litho interval
     * @throws util.InvalidFieldException
     */
    void checkLithInterval(LithInterval lithInt) throws InvalidFieldException {

        for (LithBase base : lithIntervals) {
            if (base instanceof LithInterval) {
                LithInterval i = (LithInterval) base;
                if (i == lithInt) {
                    continue;
                }
                // Work to nearest mm in order to reduce roundoff errors when 
                // edge-shaving lith intervals.
                int nzTD = (int) (i.getTopDepth() * 1000);
                int nzBD = (int) (i.getBaseDepth() * 1000);
                int cTD = (int) (lithInt.getTopDepth() * 1000);
                int cBD = (int) (lithInt.getBaseDepth() * 1000);
                try {
                    SB.checkOverlap(nzTD, nzBD, cTD, cBD);
                } catch (SBException sbe) {
                    throw new InvalidFieldException(sbe.getMessage() + i);
                }
            }
        }
    }

        /**
	 ***************************************************************************************
	 * @param ws
	 * @param wsLiths
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
    void storeLithology(SBdb ws, List<LithBase> wsLiths) throws SQLException, SBException, InvalidFieldException {

        getLithIntervals();			// Will check db if not loaded already
// Add all LithIntervals
        for (LithBase wsLith : wsLiths) {
            if (wsLith instanceof LithQualifier) { // skip
            	continue;
            }

            // Check if lith interval matches an existing interval
            boolean found = false;
            LithInterval wsLithInterval = (LithInterval) wsLith;
            for (LithBase dbLith : lithIntervals) {
                if (dbLith instanceof LithQualifier) {
                    continue;
                }
                if (dbLith.getSortEntry().equals(wsLithInterval.getSortEntry())) {
                    found = true;
                    break;
                }
	        }
                if (!found) {
                    try {
                        checkLithInterval(wsLithInterval);
                    } catch (InvalidFieldException e) {
                        throw new InvalidFieldException("Error storing interval: " + wsLithInterval + ": " + e.getMessage()
                                + "\nCheck for overlapping intervals.");
                    }
                    insertLithInterval(new LithInterval(db, wellID, wsLithInterval));
                }
	}
        // Then add the qualifiers
        for (LithBase wsLith : wsLiths) {
            // Skip over LithInterval
            if (wsLith instanceof LithQualifier) {
                LithQualifier wsQual = (LithQualifier) wsLith;
                boolean found = false;
                for (LithBase dbLith : lithIntervals) {
                    if (!(dbLith instanceof LithQualifier)) {
                        continue;
                    }
                    LithQualifier dbQual = (LithQualifier) dbLith;
                    if (dbQual.getSortEntry().equals(wsQual.getSortEntry())) {
                        if (dbQual.getLithCode() == wsQual.getLithCode()) {
                            if (dbQual.alignment == wsQual.alignment) {
                                if (dbQual.qType == wsQual.qType) {
                                    if (wsQual.xPlotPos == dbQual.xPlotPos) {
                                		found = true;
                                		break;
                            }
                        }
                    }
                }
	        }
	    }
                if (!found) {
                    insertLithInterval(new LithQualifier(db, wellID, wsQual));
                }
            }
        }
        // Now notify everybody that something has changed
        if (wsLiths.size() > 0) {
            setChanged();
            notifyObservers(wsLiths.get(0));
        }
    }

	/**
	 ****************************************************************************************
	 *
	 * @return
	 * @throws java.sql.SQLException
	 */
	public Coreshift getCoreShift() throws SQLException {
		if (coreShift == null) {
			coreShift = new Coreshift(db, wellID);
		}
		return coreShift;
	}

	/**
	 ***************************************************************************************
	 *
	 * @param coreshift
	 * @throws java.sql.SQLException
	 * @throws util.SBPermissionException
	 */
	public void updateCoreShift(Coreshift coreshift) throws SQLException, SBPermissionException {

		if (!canWrite(db)) {
			throw new SBPermissionException(getDeniedReason(true));
		}
		coreShift.update(wellID, coreshift);
	}

	/**
	 ***************************************************************************************
	 *
	 * @param depth
	 */
	public String getCoreNumber(double depth) {

		if (cores != null) {
			CoredInterval foundCore = null;
			for (CoredInterval core : cores.getList()) {
				if (core.getTopDepth() <= depth && core.getBaseDepth() >= depth) {
					foundCore = core;
				}
				if (core.getBaseDepth() > depth) {
					break;
				}
			}
			if (foundCore != null) {
				return foundCore.getCorenum();
			}
		}
		return "";
	}

	/**
	 ***************************************************************************************
	 * Call this when you don't want to load up all the stored analyses.
	 */
	void setAnalysesLoaded() {
		analysesLoaded = true;
	}

	/**
	 ***************************************************************************************
	 * @return the curves
	 * @throws java.sql.SQLException
	 */
	public Curves getCurves() throws SQLException {
		if (curves == null) {
			curves = new Curves(db, this);
		}
		return curves;
	}
	
	/**
	 ***************************************************************************************
	 */
	public void addCurve(Curve curve) throws SBPermissionException, SQLException, SBException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		curves.add(db, getWellID(), curve);
	}
	
	/**
	 ***************************************************************************************
	 */
	public void deleteCurves(Collection<Curve> toDelete) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		curves.delete(db, toDelete);
		if (db.isConnected()) {
			for (Curve c : toDelete) {
				db.updateAuditTrail("LOG_CURVE", "DELETE " + c.getAbr() + " from " + toString() + " [" + wellID + "]");
			}
		}
	}
	
	/**
	 ***************************************************************************************
	 * 
	 */
	public void updateCurve(Curve curve, String comment) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		
		if (!curves.getCurves().contains(curve)) {
			throw new IllegalArgumentException("Attempt to update Curve in wrong well");
		}
		curve.updateComments(comment, db);
	}
	
	/**
	 ***************************************************************************************
	 * @param rowsToDelete
	 */
	public void updateCurve(Curve curve, List<Curve.CurveValue> rowsToDelete) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		
		if (!curves.getCurves().contains(curve)) {
			throw new IllegalArgumentException("Attempt to update Curve in wrong well");
		}
		curve.deleteRows(db, rowsToDelete);
	}
	
    /**
     * ****************************************************************************************
     */
	public void setDataChanged() {
		setChanged();
	}

        public void mergeSamples(Sample donor, Sample target)
            throws SQLException, SBException, SBPermissionException {

            synchronized(samples) {
			// transfer analyses and update database
			mergeSamplesDB(donor, target);
			target.mergeAnalyses(donor);
			samples.samples.remove(donor);
		}
		for (WellInterp wellInterp : interps) {
			wellInterp.mergeSamples(donor, target);
		}
        	setChanged();
        }

        private void mergeSamplesDB(Sample donor, Sample target) throws SQLException, SBException, SBPermissionException {

        	// transfer analyses and update database
        	try (Statement stmt = db.getDatabase().createStatement()) {
        		if (!canWrite(db, stmt)) {
        			throw new SBPermissionException(getDeniedReason(db, "well", true));
        		}
        		String sql = "INSERT INTO " + db.DBTableName("SMPDTL")
        				+ " (well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal,"
        				+ Audit.sqlFieldString()
        				+ ") SELECT well_id,"
        				+ target.getSampID() + ",analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal,"
        				+ Audit.sqlFieldString() + " FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));

        		sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET samp_id=" + target.getSampID() + " WHERE samp_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));
        		sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id="
        				+ wellID;
        		stmt.executeUpdate(db.modQuery(sql));

        		// transfer igd references
        		sql = "UPDATE " + db.DBTableName("IGD") + " SET top_id=" + target.getSampID() + " WHERE top_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));
        		sql = "UPDATE " + db.DBTableName("IGD") + " SET base_id=" + target.getSampID() + " WHERE base_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));

        		// tranfer ienvironment references
        		sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET top_id=" + target.getSampID() + " WHERE top_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));
        		sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET base_id=" + target.getSampID() + " WHERE base_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));

        		// transfer lithostratigraphy references
        		sql = "UPDATE " + db.DBTableName("IGD_LSTRAT") + " SET top_id=" + target.getSampID() + " WHERE top_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));
        		sql = "UPDATE " + db.DBTableName("IGD_LSTRAT") + " SET base_id=" + target.getSampID() + " WHERE base_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));

        		// transfer biocoms references
        		sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET usamp_id=" + target.getSampID()
        				+ " WHERE usamp_id=" + donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));
        		sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET lsamp_id=" + target.getSampID()
        				+ " WHERE lsamp_id=" + donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));

        		// transfer events references
        		sql = "UPDATE " + db.DBTableName("EVENTS") + " SET samp_id=" + target.getSampID() + " WHERE samp_id="
        				+ donor.getSampID() + " AND well_id=" + wellID;
        		stmt.executeUpdate(db.modQuery(sql));

            // transfer sqpick references
            sql = "UPDATE " + db.DBTableName("SQPICK") + " SET samp_id=" + target.getSampID()
                    + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));

            // transfer faults references
            sql = "UPDATE " + db.DBTableName("FAULTS") + " SET samp_id=" + target.getSampID()
                    + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));

            // transfer litholohy references
            sql = "UPDATE " + db.DBTableName("SBSLITH") + " SET samp_id=" + target.getSampID()
                    + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));

            // transfer age references
            sql = "UPDATE " + db.DBTableName("SBSSR") + " SET samp_id=" + target.getSampID()
                    + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));

            // TO DO: transfer booked reference library assignments
        }
        donor.delete(wellID);
        db.updateAuditTrail("SAMPLE", "MERGE " + donor + " with " + target + " in " + this.toString() + " [" + wellID + "]");
    }

	/**
	 ***************************************************************************************
	 *
	 * @param sample1
	 * @param sample2
	 * @return null if no conflicts or return a reason for the conflict
	 * @throws java.sql.SQLException
	 */
        public String mergeSampleCheckConflicts(int sample1, int sample2) throws SQLException {
//TO DO: check if two samples have booked analyses assigned to same specimen

            try (Statement stmt = db.getDatabase().createStatement()) {

                String table = db.DBTableName("SMPDTL");
                String sql = "SELECT d1.samp_id FROM " + table + " d1,"
                        + table + " d2 WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2
                        + " AND d1.well_id=" + wellID + " AND d1.well_id=d2.well_id "
                        + " AND d1.analy_id=d2.analy_id";
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain analyses from the same suite";
                }

                table = db.DBTableName("IGD");
                sql = "SELECT d1.top_id, d1.igd_type, d1.sch_id AS sch_id1, d2.sch_id AS sch_id2 FROM " + table + " d1,"
                        + table + " d2 WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2
                        + " AND d1.well_id=" + wellID + " AND d1.well_id=d2.well_id "
                        + " AND d1.igd_type=d2.igd_type AND d1.interp_id=d2.interp_id";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    int igdType = rs.getInt("igd_type");
                    int schID1 = rs.getInt("sch_id1");
                    int schID2 = rs.getInt("sch_id2");
                    if (igdType != 4) {
                        return "Both samples contain " + IGDInterval.getIGDName(igdType) + " intervals";
                    } else if (schID1 == schID2) {
                        return "Both samples contain biozone intervals of the same scheme.";
                    }
                }

                table = db.DBTableName("IGD_LSTRAT");
                sql = "SELECT d1.top_id FROM " + table + " d1,"
                        + table + " d2 WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2
                        + " AND d1.well_id=" + wellID + " AND d1.well_id=d2.well_id "
                        + " AND d1.interp_id=d2.interp_id";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain Lithostratigraphy intervals";
                }

                table = db.DBTableName("IGD_ENV");
                sql = "SELECT d1.top_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2
                        + " AND d1.well_id=" + wellID
                        + " AND d1.interp_id=d2.interp_id AND d1.well_id=d2.well_id ";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain palaeoenvironments of the same type";
                }

                table = db.DBTableName("BCMMNTS");
                sql = "SELECT d1.usamp_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.usamp_id=" + sample1 + " AND d2.usamp_id=" + sample2 + " AND d1.well_id=" + wellID
                        + " AND d1.well_id=d2.well_id "
                        + " AND d1.interp_id=d2.interp_id AND d1.analyst=d2.analyst";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain comments of the same analyst";
                }

                table = db.DBTableName("EVENTS");
                sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID
                        + " AND d1.well_id=d2.well_id "
                        + " AND d1.interp_id=d2.interp_id AND d1.ev_id=d2.ev_id";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain the same events";
                }
                table = db.DBTableName("FAULTS");
                sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID
                        + " AND d1.well_id=d2.well_id "
                        + " AND d1.interp_id=d2.interp_id";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain fault data";
                }

                table = db.DBTableName("SBSLITH");
                sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID
                        + " AND d1.well_id=d2.well_id ";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain sample lithologies";
                }

                table = db.DBTableName("SBSSR");
                sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID
                        + " AND d1.well_id=d2.well_id ";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain sample age data";
                }

                table = db.DBTableName("SQPICK");
                sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 "
                        + "WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID
                        + " AND d1.well_id=d2.well_id "
                        + " AND d1.interp_id=d2.interp_id";
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    return "Both samples contain sequence pick data";
                }
            }
            return null;
        }

        /** ****************************************************************************************
         * @return true if any component of well has any depth information
         * @throws SQLException
         */
        public boolean hasDepthData() throws SQLException {
            
            boolean hasDepth = false;
            if (!db.isConnected()) {
                return false;
            }
            try (Statement stmt = db.getDatabase().createStatement()) {
                String[] tables = {"SAMPLES", "CASING","COREIMAGE","CORES","CORESHIFT",
                    "INTCMMNTS","LOCNODE","SBGS","SBILITH","SBQLITH","WELLSMARK",
                    "WELLTVD","WELLTWT"};
                for (String table : tables) {
                    String sql = "SELECT well_id FROM " + db.DBTableName(table) + " WHERE well_id=" + wellID;
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    if (rs.next()) {
                        hasDepth = true;
                        break;
                    }
                }
                return hasDepth;
            }
	}

        /** ****************************************************************************************
         * Update depths within well
         * @throws SQLException
         * @throws SBException 
         */
        public void updateDepthUnits() throws SQLException, SBException {

            try (Statement stmt = db.getDatabase().createStatement()) {
                String factor = (header.getWellUnits() == 'F') ? "/" : "*";
                factor += "0.3048";
                String sql = "UPDATE " + db.DBTableName("samples") + " SET top_depth=top_depth" + factor
                        + ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                int rows = stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    refreshSamples(stmt);
                }
                sql = "UPDATE " + db.DBTableName("cores") + " SET top_depth=top_depth" + factor
                        + ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                rows = stmt.executeUpdate(db.modQuery(sql));
                sql = "UPDATE " + db.DBTableName("coreimage") + " SET top_depth=top_depth" + factor
                        + ", base_depth=base_depth" + factor + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                sql = "UPDATE " + db.DBTableName("coreshift") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    refreshCores(stmt);
                }
                // Interp Comments
                boolean interpRefresh = false;
                sql = "UPDATE " + db.DBTableName("intcmmnts") + " SET top_depth=top_depth" + factor
                        + ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                rows = stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    interpRefresh = true;
                }
                // Interp Locations
                sql = "UPDATE " + db.DBTableName("locnode") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
                rows = stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    sql = "UPDATE " + db.DBTableName("loc") + " SET " + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                    stmt.executeUpdate(db.modQuery(sql));
                    interpRefresh = true;
                }
                lithIntervals = null;
                sql = "UPDATE " + db.DBTableName("sbgs") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                sql = "UPDATE " + db.DBTableName("sbilith") + " SET top_depth=top_depth" + factor
                        + ", base_depth=base_depth" + factor + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                sql = "UPDATE " + db.DBTableName("sbqlith") + " SET top_depth=top_depth" + factor + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                sql = "UPDATE " + db.DBTableName("wellsmark") + " SET depth=depth" + factor + ","
                        + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                rows = stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    refreshMarkers(stmt);
                }
                sql = "UPDATE " + db.DBTableName("welltvd") + " SET ddepth=ddepth" + factor + ",tvdepth=tvdepth" + factor
                        + ",incrvs=incrvs" + factor + " WHERE well_id=" + wellID;
                rows = stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    TVD = null;
                    TVDplan = null;
                }
                sql = "UPDATE " + db.DBTableName("welltwt") + " SET ddepth=ddepth" + factor + " WHERE well_id=" + wellID;
                rows = stmt.executeUpdate(db.modQuery(sql));
                if (rows > 0) {
                    TWT = null;
                }
                if (interpRefresh) {
                    for (WellInterp wellInterp : interps) {
                        wellInterp.refresh(stmt, this);
                    }
                }
            }
        }

    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for well: " + this);
        }
        header.audit.setAnalyst(analyst.getUsrID());
    }
    
        /** ****************************************************************************************
         * Add a LithBase (change a shorter interval to match existing intervals and validate successful insertion).
         * This algorithm can result in a nibbling away and accumulation of rounding errors but these should
         * accumulate to less than half a sample at most on every edit so they should not become much of a nuisance.
         * @param b A builder for the LithBase which is to be added to the well
         * @return An undoable edit corresponding to all changes made attributable to this add LithBase action
         * @throws SBException
         * @throws SQLException
         */
        public SbugsCompoundEdit addLithInterval(LithBase.Builder b) throws SBException, SQLException {

            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "update lithology", "well", true));
            }

            assert b != null;

            LithBase base = null;
            if (b instanceof LithInterval.Builder) {
                LithInterval.Builder builder = (LithInterval.Builder) b;

                // snap interval to nearest extant interval
                double snapScale = Math.min(0.5, builder.getBaseDepth() - builder.getTopDepth());
                double nearestTop = snapScale, nearestBase = snapScale;
                double origTop = b.getTopDepth(), origBase = builder.getBaseDepth();

                for (LithBase l : lithIntervals) {
                    if (l instanceof LithInterval) {
                        LithInterval existing = (LithInterval) l;

                        if (Math.abs(existing.getTopDepth() - origBase) < nearestTop
                                && existing.getTopDepth() - builder.getBaseDepth() < -snapScale
                                && existing.getTopDepth() > builder.getBaseDepth()) {
                            builder = new LithInterval.Builder(db, builder.getTopDepth(), builder.getLithology(),
                                    existing.getTopDepth());
                            nearestTop = Math.abs(existing.getTopDepth() - origBase);
                        }

                        if (Math.abs(existing.getBaseDepth() - builder.getTopDepth()) < nearestBase
                                && existing.getBaseDepth() - builder.getTopDepth() < snapScale
                                && existing.getBaseDepth() < builder.getTopDepth()) {
                            builder = new LithInterval.Builder(db, existing.getBaseDepth(), builder.getLithology(),
                                    builder.getBaseDepth());
                            nearestBase = Math.abs(existing.getBaseDepth() - origTop);
                        }
                    }
                }
                LithInterval interval = builder.build();
                base = interval;

                try {
                    checkLithInterval(interval);		// Check for overlapping intervals
                } catch (InvalidFieldException e) {
                    throw new SBException(e.getMessage());
                }
                // check for neighbouring compatible lithologies and merge
                LithInterval above = null, below = null;
                for (LithBase l : lithIntervals) {
                    if (l instanceof LithInterval) {
                        LithInterval lith = (LithInterval) l;

                        if (lith.isNeighbourAbove(interval) && lith.getLithCode() == interval.getLithCode()) {
                            above = lith;
                        }

                        if (lith.isNeighbourBelow(interval) && lith.getLithCode() == interval.getLithCode()) {
                            below = lith;
                        }
                    }
                }
                SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
                if ((above != null) ^ (below != null)) {
                    if (above != null) {
                        LithInterval newLith = new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(),
                                interval.getBaseDepth()).build();
                        edit.addEdit(new LithBaseEdit(above, newLith));
                    }
                    if (below != null) {
                        LithInterval newLith = new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(),
                                below.getBaseDepth()).build();

                        edit.addEdit(new LithBaseEdit(below, newLith));
                    }
                    return edit;
                } else if (above != null && below != null) {
                    edit.addEdit(new LithBaseEdit(below, null));
                    edit.addEdit(new LithBaseEdit(above, null));
                    LithInterval newLith = new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(),
                            below.getBaseDepth()).build();

                    edit.addEdit(new LithBaseEdit(null, newLith));
                    return edit;
                }
            }

            if (base == null) {
                base = b.build();
            }

            SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
            edit.addEdit(new LithBaseEdit(null, base));
            return edit;
        }

        /** ****************************************************************************************
         *
         * @param lith
         * @param topDepth
         * @param baseDepth
         * @return
         * @throws SBException
         */
        public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) throws SBException, SQLException {
            if (!canWrite(db, null)) {
                throw new SBException(getDeniedReason(db, "add lithology interval", "well", true));
            }

            assert !lith.isQual();

            if (topDepth > baseDepth) {
                double temp = baseDepth;
                baseDepth = topDepth;
                topDepth = temp;
            }

            LinkedList<LithInterval> intervals = new LinkedList<LithInterval>();
            for (LithBase l : getLithIntervals()) {
                if (l instanceof LithInterval) {
                    intervals.add((LithInterval) l);
                }
            }

            for (ListIterator<LithInterval> it = intervals.listIterator(0); it.hasNext();) {

                LithInterval existing = it.next();
                if (topDepth > existing.getTopDepth() && topDepth < existing.getBaseDepth()) {
                    if (!it.hasNext() || it.next().getBaseDepth() > baseDepth) {
                        topDepth = existing.getBaseDepth();
                    }
                    break;
                } else if (baseDepth > existing.getTopDepth() && baseDepth < existing.getBaseDepth()) {
                    it.previous();

                    if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth) {
                        baseDepth = existing.getTopDepth();
                    }
                    break;
                }
            }

            LithInterval.Builder builder = new LithInterval.Builder(db, topDepth, lith, baseDepth);

            SbugsCompoundEdit edit = addLithInterval(builder);
            edit.doEdits();
            return edit;
        }

    /**
     *
     * @param lith
     * @param depth
     * @return A CompoundUndoableEdit if an insertion was possible, null if there
     * was no gap in which to insert the lith at the given depth.
     * @throws SBException
     * @throws SQLException
     * @throws SBPermissionException
     */
    public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException, SBPermissionException {
        if (!canWrite(db, null)) {
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
        }

        // find where we can find an interval brk
        assert !lith.isQual();

        LithInterval.Builder builder = null;

        LithInterval lastInterval = null;
        for (LithBase base : getLithIntervals()) {
            if (base instanceof LithInterval) {
                LithInterval interval = (LithInterval) base;
                if (lastInterval == null) {
                    lastInterval = interval;
                    continue;
                }

                if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
                    builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
                }
                lastInterval = interval;
            }
        }

        if (builder == null) {
            return null;
        }

        SbugsCompoundEdit edit = addLithInterval(builder);
        edit.doEdits();
        return edit;
    }

    /**
     * ****************************************************************************************
     *
     * @param interval
     * @param newLithology
     * @return An AbstractUndoableEdit corresponding to the update performed
     * @throws SBException
     * @throws SQLException
     * @throws SBPermissionException
     */
    public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology) throws SBException, SQLException, SBPermissionException {
        if (!canWrite(db, null)) {
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
        }

        assert newLithology != null && !newLithology.isQual();

        LithBaseEdit deletion = new LithBaseEdit(interval, null);
        deletion.doEdit();

        SbugsCompoundEdit addition = addLithInterval(LithInterval.Builder.copyOf(interval, newLithology));
        addition.doEdits();

        SbugsCompoundEdit edit = new SbugsCompoundEdit("Update lithology");
        edit.addEdit(deletion);
        edit.addEdit(addition);
        return edit;
    }

	/**
	 ***************************************************************************************
	 * Update lithology bounds
	 * @param currentDepth
	 * @param newDepth
	 * @throws java.sql.SQLException
	 * @throws util.InvalidFieldException
	 * @throws util.SBPermissionException
	 */
	public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth)
                throws SQLException, InvalidFieldException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		
		LithInterval above = null;
		LithInterval below = null;
		for (LithBase base: lithIntervals) {
                    if (base instanceof LithInterval) {
                        LithInterval l = (LithInterval) base;
                        if (Math.abs(l.getTopDepth() - currentDepth) < 0.5) {
                            below = l;
                        } else if (Math.abs(l.getBaseDepth() - currentDepth) < 0.5) {
                            above = l;
                        }
                        if (Math.abs(l.getTopDepth() - newDepth) < 0.5) {
                            newDepth = l.getTopDepth();
                        } else if (Math.abs(l.getBaseDepth() - newDepth) < 0.5) {
                            newDepth = l.getBaseDepth();
                        }
                    }
            }
            if (above == null && below == null) {
                return null;
            }
            
            if (above != null && newDepth < above.getTopDepth()) {
                throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + above);
            }
            if (below != null && newDepth > below.getBaseDepth()) {
                throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + below);
            }
            
            SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
            if ((above == null) ^ (below == null)) {
                LithInterval.Builder temp = null;
                if (above != null && (!(newDepth > above.getTopDepth()) || !(newDepth < above.getBaseDepth()))) {
                    temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
                } else if (below != null && (!(newDepth > below.getTopDepth()) || !(newDepth < below.getBaseDepth()))) {
                    temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
                }
                if (temp != null) {
                    try {
                        return addLithInterval(temp);
                    } catch (SBException e) {
                         throw new InvalidFieldException(e.getMessage());
                    }
                }
            }
            if (newDepth < currentDepth) {
                if (above != null) {
                    edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
                }
                if (below != null) {
                    edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
                }
            } else {
                if (below != null) {
                    edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
                }
                if (above != null) {
                    edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
                }
            }
            return edit;
        }

        /** ****************************************************************************************
         * Fill gaps in lithology with lithology provided
         * @param lithology
         * @return 
         * @throws SBException
         * @throws SQLException
         */
        public AbstractUndoableEdit fillLithIntervals(Lithology lithology) throws SBException, SQLException {
            assert lithology != null;

            SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
            LithInterval lastLith = null;

            for (LithBase base : lithIntervals) {
                if (base instanceof LithQualifier) {
                    continue;
                }
                LithInterval interval = (LithInterval) base;

                if (lastLith == null) {
                    lastLith = (LithInterval) interval;
                    continue;
                }

                if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
                    edit.addEdit(addLithInterval(new LithInterval.Builder(db, lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
                }

                lastLith = interval;
            }
            edit.doEdits();
            return edit;
        }

        class LithBaseEdit extends SbugsEdit {

            final LithBase originalLith;
            final LithBase newLith;
            final String presentationName;

            private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
                originalLith = originalInterval;
                newLith = newInterval;
                String s;
                if (originalInterval != null && newInterval != null) {
                    s = "update lithology interval";
                } else if (originalInterval != null) {
                    s = "delete lithology (" + originalInterval.toString() + ")";
                } else {
                    s = "new lithology (" + newInterval + ")";
                }
                presentationName = s;
            }

            @Override
            public void undo() {
                try {
                    if (newLith != null) {
                        deleteAction(newLith);
                    }
                    if (originalLith != null) {
                        insertAction(originalLith);
                    }
                    Well.this.db.commit();
                    Well.this.setChanged();
                    Well.this.notifyObservers(originalLith != null ? originalLith : newLith);
                } catch (SQLException sql) {
                    StackError.showStackError("SQLException in lith interval undo", sql);
                } catch (SBException sbe) {
                    StackError.showStackError("Error in lith interval undo", sbe);
                }

                super.undo();
            }

            @Override
            public void redo() {
                try {
                    if (originalLith != null) {
                        deleteAction(originalLith);
                    }

                    if (newLith != null) {
                        insertAction(newLith);
                    }

                    Well.this.db.commit();
                    Well.this.setChanged();
                    Well.this.notifyObservers(newLith != null ? newLith : originalLith);
                } catch (SQLException sql) {
                    StackError.showStackError("SQLException in lith interval redo", sql);
                } catch (SBException sbe) {
                    StackError.showStackError("Error in lith interval redo", sbe);
                }
                super.redo();
            }

            private void deleteAction(LithBase lithBase) throws SQLException, SBException {
                lithBase.delete(Well.this.getWellID(), null);
                Well.this.lithIntervals.remove(lithBase);
            }

            private void insertAction(LithBase lithBase) throws SQLException {
                lithBase.status = SbugsStatus.NOTSTORED;
                if (lithBase instanceof LithInterval) {
                    Well.this.insertLithInterval((LithInterval) lithBase);
                } else if (lithBase instanceof LithQualifier) {
                    Well.this.insertLithInterval((LithQualifier) lithBase);
                }
                lithBase.store(Well.this.getWellID());
            }

            public void doEdit() throws SBException, SQLException {
                redo();
            }

            @Override
            public String getPresentationName() {
                return presentationName;
            }
        }
}
