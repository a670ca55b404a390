package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.image.EditableImageSet;
import com.valdetix.model3.image.OccurrenceImageDelete;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.curve.Curves;
import com.valdetix.model3.well.sample.SampleType;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.exception.NotInitialisedException;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.curve.WitsmlCurveHeaderService;
import com.valdetix.model3.well.curve.WitsmlCurveService;
import java.math.BigDecimal;
import javax.swing.JOptionPane;
import util.InvalidFieldException;
import util.RSUtils;
import util.SB;
import util.exception.StackError;
import util.status.SbugsStatus;
import model3.taxa.TaxonCompareGenus;
import model3.taxa.TaxonCompareSpecies;
import util.SortEntryComparator;
import com.valdetix.model3.well.curve.Curve;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import util.status.DTMonitor;
import util.status.MergeStatus;
import java.sql.DatabaseMetaData;
import util.SbugsEdit;
import com.valdetix.model3.well.CoreShift;
import com.valdetix.model3.well.CoreShiftDepth;
import com.valdetix.model3.well.curve.CombinedWellCurveService;
import com.valdetix.model3.well.curve.WellCurveService;
import model3.exception.SuppressedSQLException;
import com.valdetix.model3.user.Userdef;
import java.util.ListIterator;
import javax.swing.undo.AbstractUndoableEdit;
import util.SbugsCompoundEdit;

/** Holds a summary description of a well and the basic information on the analyses in the well */
public class Well extends SBRestrictable implements Comparable, com.valdetix.model3.well.Well {

	final SBdb db;
	
	public SBdb getDataModel() {return db;}
	
	//**********************************************************************
	// Fields:

	private final int wellID;

	private static final Logger LOGGER = Logger.getLogger(Well.class.getName());
	
	private class SampleList implements Iterable<Sample> {
		TreeSet<Sample> samples;

		@Override
		public Iterator<Sample> iterator() {
			// A null set means samples were never loaded; getSamples() creates and fills it on
			// first use, so iterating earlier throws rather than returning an empty list.
			if(samples != null) {
				return samples.iterator();
			}
			throw new NotInitialisedException("Sample list");
		}
		
		void add(Sample sample) {
			// IDs below 1 are rejected so that unsaved samples never enter the set.
			if(sample.getSampID() < 1) {
				throw new IllegalArgumentException("Attempt to add sample to well with illegal ID: " + sample);
			}
			
			// Each sample takes the well's display units as it enters the list, so units follow
			// the owning well.
			sample.displayUnits = getWellUnits();
			// Sample IDs are checked above, so a false return here means the set already holds an
			// equal sample, which should not happen during loading.
			if(!samples.add(sample)) {
				assert false;
			}
		}
					
		synchronized void updateSample(Sample sample, Sample.Builder builder) throws SBException, SQLException {
			if(!samples.contains(sample)) {
				throw new IllegalArgumentException("Attempt to update a sample which is not in well sample list: exit to refresh data.");
			}
			// The sample is removed before updating and re-added afterwards because the update may
			// change its sort key; changing it in place would leave the TreeSet misordered so
			// later contains/remove calls could miss it.
			samples.remove(sample);
			if(sample.update(builder)) {
				Well.this.setChanged();
			}
			samples.add(sample);
		}
		
		int size() {
			// Unlike iterator(), size() reports 0 for an unloaded list instead of throwing.
			return samples != null? samples.size() : 0;
		}
		
	}

	private final SampleList samples = new SampleList();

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
	TVDList TVDplan; // drilled deviated and planned deviated depth datum bases
	
	TWTList TWT;
	
	IPSBathy ipsBathy;
	
	//**********************************************************************
	// Enumerations and dependent fields:
	
	/**
	 * An enum containing the possible ways a well can be sorted
	 */
	public static enum Sort {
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
		
		/**
		 * @return the integer equivalent of this sort method
		 */
		public int getIntegerEquivalent() {
			return integerEquivalent;
		}
		
	}

	public static final int SORTDOWNHOLE = 0;
	public static final int SORTUPHOLE = 1;
	public static final int SORTALPHA = 3;
	
	//**********************************************************************
	// Methods:
	
	/**
	 * Update the header from the given linked header
	 * @param linkHeader
	 * @throws SQLException 
	 */
	void updateHeaderFromLink(com.valdetix.model3.well.WellHeader linkHeader) throws SQLException {
		header.updateFromLink(db,wellID,linkHeader);
	}
	
	public int getWellID() {return wellID;}
	
	@Override
	public int getID() {
		return wellID;
	}

	public String getWellName() {return header.getWellName();}
	public String getWellCode() {return header.getWellCode();}
	public char getType() {return header.getSectionType().getCharType();}
	public char getWellUnits() {return header.getWellUnits();}
	public double getTD() {return header.getTD();}
	
	public WellHeader getHeader() {return header;}
	
	public boolean depthInScope(double depth, char units, SampleType type) {
		// All comparisons below are in metres; the header values are taken to be in metres too, so
		// the incoming depth is converted first using the well's own type.
		depth = DepthUtils.convToM(depth, units, getType());
		// For type 'W' the depth must lie between the datum values and TD; every other type is
		// bounded by the kick-off value above and TD below.
		if(getType() == 'W') {
			// Sample depth must be below datum:
			if(depth > header.getTD()) {
				// Only log samples may lie below TD, and only up to the core-corrected TD; if that
				// correction cannot be read, the log depth is accepted rather than rejected.
				if(type == SampleType.LOG) {
					try {
						if(depth <= getCorrectedDepth(header.getTD())) {
							return true;
						}
					} catch (SQLException ex) {
						LOGGER.log(Level.INFO, "Error getting core corrected depth",ex);
						return true;
					}
				}
				return false;
			}
	
			switch(header.getDepthDatum()) {
			case ROTARY_TABLE:
				if(depth < header.getRTEValue()) {
					return false;
				}
			// ROTARY_TABLE deliberately falls through to SEA_LEVEL, so a rotary-table well must
			// clear both the RTE and SL values; any other datum skips the SB check below and
			// accepts the depth.
			case SEA_LEVEL:
				// Fall-through from above case is deliberate!
				if(depth < header.getSLValue()) {
					return false;
				}
				break;
			default:
				// No datum to check:
				return true;
			}

			if(depth < header.getSBValue()) {
				return false;
			}
		} else {
			// Sample depth must be below kick-off:
			if(depth < header.getKickoValue()) {
				return false;
			}

			// Sample depth must be above TD:
			if(depth > header.getTD()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A copy of the sample list in depth order
	 * @return
	 * @throws SQLException 
	 */
	public List<Sample> getSamples() throws SQLException {
		synchronized(samples) {
			// Creation and loading happen under the list lock so concurrent callers load the
			// samples only once; a copy is returned so callers can iterate without holding the
			// lock.
			if(samples.samples == null) {
				samples.samples = new TreeSet<Sample>();
				loadSamples();
			}
			return new ArrayList<Sample>(samples.samples);
		}
	}

	/**
	 * Returns a sorted copy of the well samples to return either the corrected values (correct=true) or the raw depths (correct=false)
	 * 
	 * @param corrected whether to return corrected values
	 * @return the samples including any corrected depths
	 * @throws SQLException
	 */
	public List<Sample> getSamples(boolean corrected, boolean correctCuttings) throws SQLException {
		List<Sample> samps = getSamples();
		
		if(!corrected) {
			return samps;
		}
		
		// Samples are re-sorted by corrected depth, since corrections can change the depth order
		// of the TreeSet.
		LinkedList<Sample.CorrectedSample> corrSamps = new LinkedList<Sample.CorrectedSample>();
		for(Sample sample : samps) {
			double corrDepth = getDepth(sample, corrected, correctCuttings);
			corrSamps.add(new Sample.CorrectedSample(corrDepth, sample));
		}
		
		Collections.sort(corrSamps);
		List<Sample> list = new LinkedList<Sample>();
		for (Sample.CorrectedSample cs : corrSamps) {
			list.add(cs.sample);
		}

		return list;
	}

	/**
	 * Return session-cached version of well lithology intervals
	 * 
	 * @throws SQLException
	 */
	public List<LithBase> getLithIntervals() throws SQLException {
		if(lithIntervals == null) {
			lithIntervals = new LinkedList<LithBase>();
			if(db != null && db.isConnected()) {
				// Called for its side effect of loading the qualifier data, which both loaders
				// below read from db.lithdesc.
				db.getLithdesc(); // Ensures that the Lithdesc qualifiers have been loaded in case we need them. 
				
				loadLithIntervals(lithIntervals, db.lithdesc);
				
				loadLithQualifiers(lithIntervals, db.lithdesc);
			}
		}
		return lithIntervals;
	}

	/**
	 * Load the lithology intervals: no caching
	 * @throws SQLException
	 */
	public void loadLithology() throws SQLException {
		// Always reloads and replaces the cached list, unlike getLithIntervals().
		lithIntervals = new LinkedList<LithBase>();
	
		loadLithIntervals(lithIntervals, db.lithdesc);
		
		loadLithQualifiers(lithIntervals, db.lithdesc);
	}
	
	/**
	 * Returns or loads the cores from this well
	 * @return a Cores object containing the CoredIntervals for this well
	 * @throws SQLException
	 * @throws SBException
	 */
	public Cores getCores() throws SQLException, SBException {
		if(cores == null) {
			cores = new Cores(db);
			if(db != null && db.isConnected()) {
				cores.load(wellID);
			}
		}
		return cores;
	}
	
	/**
	 * Deletes the given selection of cores from this well. Also removes them
	 * from the cores list.
	 * @param toDelete the cores to delete
	 * @throws SBException
	 * @throws SQLException
	 */
	public void deleteCoredIntervals(Collection<CoredInterval> toDelete) throws SBPermissionException, SQLException, SBException {
		if(!canWrite(db,null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}

		// Assumes getCores() has already loaded cores; a null cores field fails here.
		cores.delete(wellID,toDelete);
		
		db.updateAuditTrail("CORES", "DELETE " + toDelete.size() + " from " + this.toString() + " [" + getWellID() + "]");
	}

	/**
	 * Returns the loaded list of CoreImages, loading them if necessary.
	 * @return a list of CoreImages
	 * @throws SQLException
	 */
	public List<CoreImage> getCoreImages() throws SQLException {
		if(coreImages == null) {
			coreImages = new LinkedList<CoreImage>();
			if(db != null && db.isConnected()) {
				CoreImage.load(wellID,db,coreImages);
			}
		}
		return coreImages;
	}
	
	public void deleteCoreImage(CoreImage coreImage) throws SBException, SQLException {
		if(coreImages == null) {
			throw new SBException("Attempt to delete core image when no images loaded");
		}
		if(!canWrite(db,null)) {
			throw new SBException(getDeniedReason(db,"well",true));
		}

		// The row is deleted before the image record and local list change so a database failure
		// leaves the in-memory list unchanged.
		coreImage.delete(wellID);
		coreImages.remove(coreImage);
		
		
		db.getImageRecordService().deleteImageRecord(coreImage.getImageID());
		
		setChanged();
		notifyObservers(coreImage);
	}
	
	public CoreImage addCoreImage(double topDepth, double baseDepth, EditableImageSet imageSet) throws SBException, SQLException {
		if(coreImages == null) {
			throw new SBException("Attempt to add core image when no images loaded");
		}
		if(!canWrite(db,null)) {
			throw new SBException(getDeniedReason(db,"well",true));
		}
		
		// Only the first image record of the set is passed alongside the whole set; the returned
		// ID links the new CoreImage to the stored record.
		int imageID = db.getImageRecordService().storeImageRecord(imageSet.getImageRecords().get(0),imageSet);
		
		CoreImage coreImage = new CoreImage(db,wellID,topDepth,baseDepth,imageID);
		
		// Place in position in local array:
		int insertPoint = 0;
		for(CoreImage ci : coreImages) {
			if(ci.getTopDepth() > coreImage.getTopDepth()) {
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
	 * Get the Casing for the well
	 * @return
	 * @throws SQLException
	 */
	public Casing getCasing() throws SQLException {
		if(casing == null) {
			casing = new Casing(db);
			if(db != null && db.isConnected()) {
				casing.load(wellID);
			}
		}
		return casing;
	}
	
	/**
	 * Get the Casing, optionally reloading from database (useful for updating casing after a database delete)
	 * @return
	 * @throws SQLException
	 */
	public Casing getCasing(boolean refresh) throws SQLException {
		// Observers are detached from the old Casing before it is dropped so they stop receiving
		// its events; they need to observe the new instance returned.
		if(refresh && casing != null) {
			casing.deleteObservers();
			casing = null;
		}
		return getCasing();
	}
	
	public void addCasingPoint(double depth, String diam) throws SBPermissionException, SBException, SQLException {
		if(!canWrite(db)) {
			throw new SBPermissionException(getDeniedReason(db,"well", true));
		}
		
		CasingPoint point = new CasingPoint(depth,diam);

		// The overlap check runs before store so a conflicting point is rejected without writing
		// to the database; casing must already be loaded.
		casing.checkOverlap(point);
		point.store(db, wellID);
		casing.add(point);
	}
	
	/**
	 * Deletes the given collection of casing points from this well. Also removes them
	 * from the casing vector.
	 * @param toDelete the casings to delete
	 * @throws SBException
	 * @throws SQLException
	 */
	public void deleteCasingPoints(Collection<CasingPoint> toDelete) throws SBPermissionException, SQLException, SBException {
		if(!canWrite(db)) {
			throw new SBPermissionException(getDeniedReason(db,"well", true));
		}
		
		casing.delete(wellID, toDelete);

		db.updateAuditTrail("CASING", "DELETE " + toDelete.size() + " from " + this.toString() + " [" + getWellID() + "]");
	}

	/**
	 * Get the Markers
	 * @return the markers
	 * @throws SQLException
	 */
	public Markers getMarkers() throws SQLException {
		if(markers == null) {
			markers = new Markers(db);
			if(db != null && db.isConnected()) {
				markers.load(wellID);
			}
		}
		return markers;
	}

	/**
	 * Add a marker to this well
	 * @param depth the marker depth
	 * @param name the marker name for labelling
	 * @param colour the colour for display
	 * @throws SBPermissionException
	 * @throws SQLException
	 * @throws SBException
	 */
	public void addMarker(double depth, String name, Color colour) throws SBPermissionException, SQLException, SBException {
		if(!canWrite(db,null)) {
			throw new SBPermissionException(getDeniedReason(db,"well",true));
		}
		
		SeismicMarker marker = new SeismicMarker(depth,name,colour);

		// The overlap check comes before store so a rejected marker is never written; markers must
		// already be loaded via getMarkers().
		markers.checkOverlap(marker);
		marker.store(db, wellID);
		markers.add(marker);
	}

	/**
	 * Deletes the given collection of markers from this well. Also removes them
	 * from the markers vector.
	 * @param toDelete the markers to delete
	 * @throws SBException
	 * @throws SQLException
	 */
	public void deleteMarkers(Collection<SeismicMarker> toDelete) throws SBPermissionException, SQLException {
		if(!canWrite(db,null)) {
			throw new SBPermissionException(getDeniedReason(db,"well", true));
		}
		
		markers.delete(wellID, toDelete);

		db.updateAuditTrail("MARKER", "DELETE " + toDelete.size() + " from " + this.toString() + " [" + wellID + "]");
	}

	/**
	 * @param isPlan Whether to return the planned TVDs or the drilled TVDs
	 * @return the TVDs
	 * @throws SQLException 
	 */
	public TVDList getTVDlist(boolean isPlan) throws SQLException {
		if(isPlan) {
			if(TVDplan == null) {
				TVDplan = new TVDList(db,true);
				if(db != null && db.isConnected()) {
					TVDplan.load(wellID);
				}
			}
			return TVDplan;
		}
		if(TVD == null) {
			TVD = new TVDList(db,false);
			if(db != null && db.isConnected()) {
				TVD.load(wellID);
			}
		}
		return TVD;
	}

	/**
	 * @return the TWTs
	 * @throws SQLException 
	 */
	public TWTList getTWTlist() throws SQLException {
		if(TWT == null) {
			TWT = new TWTList(db);
			if(db != null && db.isConnected()) {
				TWT.load(wellID);
			}
		}
		return TWT;
	}

	/**
	 * @return the bathymetry
	 * @throws SQLException 
	 */
	public IPSBathy getIPSBathy() throws SQLException {
		if(ipsBathy == null) {
			ipsBathy = new IPSBathy(db,wellID);
		}
		return ipsBathy;
	}
	
	/**
	 * Remove the given interpretation from this well
	 * @param wellInterp
	 */
	void removeInterp(WellInterp wellInterp) {
		// Observers are flagged only when the interpretation was actually present; interps must
		// already be set, as must the iterator and lookup methods below.
		if(interps.remove(wellInterp)) {
			setChanged();
		}
	}
	
	/**
	 * Returns an iterator over the interpretations loaded in this well (which may be a subset of those held in the database)
	 * @return the inerp iterator
	 */
	public Iterator<WellInterp> getInterpIterator() {
		return interps.iterator();
	}
	
	/**
	 * Get a given WellInterp object for this Well by ID
	 * @param interpID
	 * @return the WellInterp object
	 * @throws SBException if not yet added to well
	 */
	public WellInterp getInterp(int interpID) throws SBException {
		for(WellInterp thisInterp : interps) {
			if(interpID == thisInterp.interpID) {
				return thisInterp;
			}
		}
		throw new SBException("InterpID: " + interpID + " not found in well: " + this);
	}
	
	/**
	 * Get a given WellInterp object for this Well, creating and adding if necessary
	 * @param interpID the interpretation ID
	 * @param interpHdrs the interpretation headers
	 * @throws SQLException 
	 */
	public WellInterp getAddInterp(int interpID, HashMap<Integer,InterpHdr> interpHdrs) throws SQLException {
		for(WellInterp interp : interps) {
			if(interpID == interp.interpID) {
				return interp;
			}
		}
		
		WellInterp thisInterp = new WellInterp(db, interpID, interpHdrs, header.getType(), true);

		interps.add(thisInterp);
		
		setChanged();
		// Observers receive the new interpretation so they can load its data; the constructor
		// alone does not fill it.
		notifyObservers(thisInterp); // Load data

		return thisInterp;
	}
	
	/**
	 * Get a given WellInterp object for this Well, creating and adding if necessary
	 * @param interpHdr the interp
	 * @throws SQLException 
	 */
	public WellInterp getAddInterp(InterpHdr interpHdr) throws SQLException {
		return getAddInterp(interpHdr, true);
	}
	
	/**
	 * Get a given WellInterp object for this Well, creating and adding if necessary
	 * @param interpHdr the interp
	 * @param notifyObs whether to notifyObservers() of the added interp
	 * @throws SQLException 
	 */
	public WellInterp getAddInterp(InterpHdr interpHdr, boolean notifyObs) throws SQLException {
		for(WellInterp interp : interps) {
			if(interpHdr.getInterpID() == interp.interpID) {
				return interp;
			}
		}
		
		// Unlike the ID-based overload, the headers come from the data model rather than the
		// caller.
		WellInterp thisInterp = new WellInterp(db, interpHdr.getInterpID(), db.getInterpHdrs(), header.getType(), true);

		interps.add(thisInterp);
		
		setChanged();
		if(notifyObs) {
			notifyObservers(thisInterp); // Load data
		}
		return thisInterp;
	}
	
	/**
	 * Returns true if there is an interpretation held in this well with the given ID loaded.
	 * 
	 * The interpretation may not have been fully loaded and parts may be missing.
	 * @param interpID
	 * @return
	 */
	public boolean hasInterpLoaded(int interpID) {
		if(interps == null) {
			return false;
		}
		
		for(WellInterp thisInterp : interps) {
			if(interpID == thisInterp.interpID) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int hashCode(){
		// Hashes by ID alone, so wells are expected to be compared by ID as well.
		return wellID;
	}
	
	/**
	 * Delete the given AnalystHeader from the database, and notify observers
	 * @param hdr the header to delete
	 * @throws SQLException
	 * @throws SBException 
	 */
	public void deleteAnalyses(AnalystHeader hdr) throws SQLException, SBException {
		
		try(Statement stmt = db.getDatabase().createStatement()) {

			if(!canWrite(db,stmt)) {
				throw new SBException(getDeniedReason(db,"delete analyses" , "well",true));
			}
			
			// Image set IDs are collected before the occurrence rows are deleted, because that
			// delete removes the only link from this analysis to its images.
			String sql = "SELECT DISTINCT image_set_id FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID + 
					" AND analy_id=" + hdr.getAnalyID() + " AND image_set_id > 0";
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			Set<Integer> imgIDs = new HashSet<Integer>();
			while(rs.next()) {
				imgIDs.add(rs.getInt("image_set_id"));
			}			
			
			// Delete the images:
			OccurrenceImageDelete.deleteImageSetsWithTypeCheck(db.getImageRecordService(), db.getTaxonImageService(), db.getWellService(),
					imgIDs, wellID);
			
			// Delete the analysis:
			sql = "DELETE FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID + 
					" AND analy_id=" + hdr.getAnalyID();
			stmt.executeUpdate(db.modQuery(sql));
			
			sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=" + wellID + 
					" AND analy_id=" + hdr.getAnalyID();
			stmt.executeUpdate(db.modQuery(sql));
			
			sql = "DELETE FROM " + db.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID + 
					" AND analy_id=" + hdr.getAnalyID();
			stmt.executeUpdate(db.modQuery(sql));
		}
		
		// Update interface - rely on observers of wells to notify observers of samples for refresh:
		Sample changedSample = null;
		// Only the last changed sample is notified after the loop; observers of the well are
		// relied on to refresh the others.
		synchronized(samples) {
			for(Iterator<Sample> it = samples.iterator(); it.hasNext();) {
				Sample sample = it.next();
				sample.removeDtl(hdr.getAnalyID());
				if(sample.hasChanged()) {
					changedSample = sample;
				}
			}
		}

		// Matches by identity, so only the exact instance passed in is removed from the cached
		// list.
		for(Iterator<AnalystHeader> itH = analystHeaders.iterator(); itH.hasNext();) {
			if(itH.next() == hdr) {
				itH.remove();
			}
		}

		setChanged();
		notifyObservers();
		
		if(changedSample != null) {
			changedSample.notifyObservers();
		}
	}
	
	/**
	 * Return the number of occurrences in the analysis
	 * @param hdr The header denoting the analysis to return
	 * @return The number of occurrences in the analysis
	 * @throws SBException
	 * @throws SQLException
	 */
	public int getAnalysesOccs(final AnalystHeader hdr) throws SBException, SQLException {
		int nOccs = 0;
		for(Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator(); it.hasNext();) {
			Smpdtl dtl = it.next();
			if(dtl.getAnalyID() == hdr.getAnalyID()) {
				nOccs++;
			}
		}

		return nOccs;
	}
	
	/**
	 * Add the given sample detail to a loaded sample.
	 * @param dbSample the sample to add the detail to
	 * @param dbSmpdtl the detail to add
	 * @throws SBException 
	 */
	void addSmpdtl(Sample dbSample, Smpdtl dbSmpdtl) throws SBException {
		synchronized(samples) {
			dbSample.addDtl(dbSmpdtl);
		}
	}

	/**
	 * Updates an AnalystHeader
	 * 
	 * The from and to dates are widened to cover the creation dates of the existing analyses.
	 * If the shallowest analysed sample lies above newTop, the top is set to its depth;
	 * if the deepest analysed sample lies below newBase, the base is set to its depth.
	 * 
	 * Fails if the existing analyses do not fit the given palaeoenvironment or abundance scheme.
	 * 
	 * @param newTop
	 * @param newBase
	 * @param newFrom
	 * @param newTo
	 * @param newComments
	 * @throws SQLException
	 * @throws SBException
	 * 
	 * @return boolean whether any attributes have been changed
	 */
	public boolean setAnalystHeader(AnalystHeader hdr, double newTop, double newBase, Date newFrom, Date newTo, String newComments, int newEnvSchID, int newAbnSchID, Color colour) throws SQLException, SBException {
		boolean updated = false;

		if(!canWrite(db,null)) {
			throw new SBException(getDeniedReason(db,"well",true));
		}

		// Check occurrences fit the constrains of the scheme passed:
		EnvScheme envSch = null;
		if(newEnvSchID > 0) {
			envSch = db.getEnvScheme(newEnvSchID);
		}

		AbundanceScheme abnSch = null;
		if(newAbnSchID > 0) {
			abnSch = db.getAbundanceSchemeService().findAbundanceScheme(newAbnSchID).orElse(null);
		}

		// Depth range of the analysed samples:
		double topTemp = 99999.0;
		double baseTemp = 0.0;
		for(Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator(); it.hasNext();) {
			Smpdtl dtl = it.next();
			if(dtl.getAnalyID() == hdr.getAnalyID()) {
				// Widen the header dates to cover the occurrence creation date:
				if(dtl.getCreated() != null &&
						(newFrom == null || dtl.getCreated().before(newFrom))) {
					updated = true;
					newFrom = dtl.getCreated();
				}
				if(dtl.getCreated() != null &&
						(newTo == null || dtl.getCreated().after(newTo))) {
					updated = true;
					newTo = dtl.getCreated();
				}
				
				double depth = dtl.getSample().getDepth();
				if(depth < topTemp) {
					topTemp = depth;
				}
				if(depth > baseTemp) {
					baseTemp = depth;
				}
				
				if(envSch != null) {
					// Environment data must fit the scheme:
					if(dtl.getProximal() > envSch.getNClasses()) {
						throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
					}
					if(dtl.getDistal() > envSch.getNClasses()) {
						throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
					}
				}
				// Called even when no abundance scheme is given, so the detail decides whether
				// missing scheme is acceptable.
				if(!dtl.checkSubjAbunds(abnSch)) {
					throw new SBException("Abundance scheme not appropriate for existing abundance data in sample set in depth: " + dtl.getSample());
				}
			}
		}

		// Example: newTop 1200 with the shallowest sample at 1150 gives top 1150; newBase 1500
		// with the deepest sample at 1600 gives base 1600. The range is widened only, never narrowed.
		if(topTemp<99999.0 && topTemp<newTop) {	updated=true; newTop=topTemp; }
		if(baseTemp>newBase) { updated=true; newBase=baseTemp; }

		
		// The header is written even when nothing was widened; the return value reports only
		// widening, not other changes.
		hdr.update(wellID, newTop, newBase, newFrom, newTo, newComments, newEnvSchID,newAbnSchID, colour);

		
		setChanged();
		return updated;
	}
	
	void loadAnalystHeaders() throws SQLException {
		// The list is created even with no connection, leaving it empty so later additions still
		// work.
		if(analystHeaders == null) {
			analystHeaders = new LinkedList<AnalystHeader>();
			if(db != null && db.isConnected()) {
					AnalystHeader.loadAll(db,wellID,analystHeaders);
			}
		}
	}
	
	/**
	 * A copy of the analyst header list
	 * @return
	 * @throws SQLException 
	 */
	public List<AnalystHeader> getAnalystHeaders() throws SQLException {
		loadAnalystHeaders();
		
		return new LinkedList<AnalystHeader>(analystHeaders);
	}
	
	public Iterator<AnalystHeader> getAnalystHeaderIterator() throws SQLException {
		return getAnalystHeaders().iterator();
	}
	
	/**
	 * Add and return a new analyst header to this well
	 * @return the AnalystHeader added
	 * @throws SQLException 
	 */
	public AnalystHeader addAnalystHeader(String analyst, char discipline, int analyNumber, Double top, Double base, Date from, Date to, String comments, int envSchID, int abnSchID, Color colour) throws SQLException, SBException {
		if(!canWrite(db,null)) {
			throw new SBException(getDeniedReason(db,"well",true));
		}

		// Check that the analyst header does not already exist:
		if(getAnalystHeader(analyst, discipline, analyNumber, false) != null) {
			throw new SBException("Analyst Header already exists");
		}
		
		AnalystHeader hdr = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discipline), analyNumber, from, to, top, base, comments, envSchID, abnSchID, colour);

		// The header is added to the cached list, which assumes loadAnalystHeaders() has run,
		// normally through the duplicate check above.
		analystHeaders.add(hdr);
		setChanged();
		notifyObservers(hdr);
		return hdr;
	}

	/**
	 * Add an analyst header to the well. The header must be fully populated already
	 * @throws SQLException 
	 * @throws SBException 
	 */
	void addAnalystHeader(AnalystHeader hdr) throws SBException, SQLException {
		// Check that the analyst header does not already exist:
		if(getAnalystHeader(hdr.getAnalyst(),hdr.getDiscID(), hdr.getAnalyNumber(), false) != null) {
			throw new SBException("Analyst Header already exists");
		}
		// Unlike the public overload, this does not check write permission or notify observers.
		analystHeaders.add(hdr);
	}

	/**
	 * Updates the analyst, discipline and analyst number of <code>hdr</code>.
	 * @throws SBException if the well can't be written or another header with
	 * the same details already exists.
	 */
	public void setAnalystHeader(AnalystHeader hdr, String analyst, char discID, int analyNumber) throws SQLException,
			SBException {
		if(!canWrite(db, null))
			throw new SBException(getDeniedReason(db, "well", true));

		// create is false so this lookup never adds a header to the in-memory list.
		AnalystHeader existing = getAnalystHeader(analyst, discID, analyNumber, false);
		// A match on the same analyst, discipline and number is only a clash when it is a
		// different header; updating a header to its own details is allowed.
		if(existing != null && existing.getAnalyID() != hdr.getAnalyID())
			throw new SBException("Cannot update analyst header details - header already exists");

		hdr.updateDetails(wellID, db.getUserID(analyst), Discipline.getDisc(discID), analyNumber);
		setChanged();
		notifyObservers(hdr);
	}

	/**
	 * @return the <code>AnalystHeader</code> that matches the given <code>analyst</code>,
	 * <code>discID</code> and <code>analyNo</code> or null if the header
	 * doesn't exist and <code>create</code> is false. When <code>create</code>
	 * is true, the <code>AnalystHeader</code> will be created (in memory only) if it doesn't exist.
	 */
	public AnalystHeader getAnalystHeader(String analyst, char discID, int analyNo, boolean create) throws SQLException, SBException {
		loadAnalystHeaders();

		Iterator it=analystHeaders.iterator();
		AnalystHeader aHead = null;

		while(it.hasNext()) {
			AnalystHeader aHeader=(AnalystHeader)it.next();

			// Analyst names match case-insensitively; discipline and number must match exactly.
			if(analyst.equalsIgnoreCase(aHeader.getAnalyst()) && discID==aHeader.getDiscID() &&
			   analyNo==aHeader.getAnalyNumber()) {
				aHead = aHeader;
				break;
			}
		}
		if(aHead==null && create) {
			// The new header's position is the current list size, so it sorts after every header
			// already loaded.
			aHead = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID),
					analyNo, analystHeaders.size());

			analystHeaders.add(aHead);
		}
		return aHead;
	}

	/** Loads the <code>AnalystHeader</code> for a given <code>analyID</code>
	 */
	public AnalystHeader getAnalystHeader(int analyID, boolean load) throws SQLException, SBException {
		loadAnalystHeaders();
		
		Iterator it=analystHeaders.iterator();
		AnalystHeader analystHeader = null;
		
		while(it.hasNext()) {
			AnalystHeader aHeader=(AnalystHeader)it.next();
			
			if(aHeader.getAnalyID()==analyID) {
				analystHeader = aHeader;
				break;
			}
		}
		// When load is true a missing header is read by ID and cached, so later lookups find it in
		// the list.
		if(analystHeader==null && load) {
			// Load in the analyst header for the given analyID
			analystHeader=new AnalystHeader(db, wellID, analyID);
			
			analystHeaders.add(analystHeader);
		}
		return analystHeader;
	}

	
	/**
	 * @return the well's display units if <code>units</code> is
	 *  'D' (default), otherwise <code>units</code>.
	 */
	public char getPrefUnits(char units) {
		// 'D' stands for the well's own units; any other code passes through unchanged.
		if(units=='D') units = header.getWellUnits();

		return units;
	}

	String wellCode() {
		return header.getWellCode();
	}

	char type() {
		return header.getType();
	}

	/** Fill <code>combo</code> with the well interpretations. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    public void fillInterpCombo(JComboBox combo) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();

		Iterator it=interps.iterator();
		while(it.hasNext()) {
			model.addElement(it.next());
		}
		combo.setModel(model);
	}

	/** load the interpretations from the database
	@throws SQLException, SBException  */
	public void loadInterps() throws SQLException, SBException {
		loadInterps(db.getInterpHdrs());
	}

	/** load an individual interpretation.
	@param wellInterp the interpretation to load.
	@throws SQLException, SBException	*/
	public void loadInterp(WellInterp wellInterp) throws SQLException, SBException  {
		// Make sure data is loaded before loading interpretation,
		// thus the data is current and the graph can be shown at the
		// correct depth range:
		getSamples();
		// The missing-scheme failure is held back so that the sample ages below still load before
		// it is rethrown.
		IGDScheme.MissingSchemeException missingSchemeException=null;

		try {
			wellInterp.load(this);
		} catch (IGDScheme.MissingSchemeException e) {
			missingSchemeException=e;
		}

		// Load the sample ages that relate to this interpretation:
		loadSampleAges(wellInterp.interpID);

		// rethrow the missing scheme exception if there is one:
		if(missingSchemeException!=null) throw missingSchemeException;
	}

	/** Add the interps used in the given table for this well to the interps list. */
	@SuppressWarnings("resource")
    private void queryInterp(Statement stmt, HashMap<Integer,InterpHdr> interpHdrs,
	String tableName) throws SQLException {
		// find all the interps in this table for this well:
		String sql="SELECT DISTINCT interp_id FROM " +
				db.DBTableName(tableName) + " WHERE well_id=" + wellID;

		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		int interpID=0;
		while(rs.next()) {
			try {
				// if this is not found SBException will be thrown:
				getInterp(interpID=rs.getInt("interp_id"));
			} catch(SBException se) {
				interps.add(new WellInterp(db, interpID, interpHdrs, type(), false));
			}
		}
	}

	/** Build the list of interps for this well from the union of the
	* interp IDs used in the well data tables, then add interp 0. */
	void loadInterps(HashMap<Integer,InterpHdr> interpHdrs  ) throws SQLException, SBException  {
		// Loads once only; later calls with different headers do nothing until interps is cleared.
		if(interps!=null) return;
		interps = new LinkedList<WellInterp>();
		if(db.isConnected()) {
			try {
				// find all the interps for this well:
				String sql = "select INTERP_ID from " + db.DBTableName( "IGD") +
					" where WELL_ID = ? union select INTERP_ID from " +
					db.DBTableName( "IGD_LSTRAT") +
					" where WELL_ID = ? union select INTERP_ID from " +
					db.DBTableName( "IGD_ENV") +
				" where WELL_ID = ? union select INTERP_ID from " + db.DBTableName( "BCMMNTS") +
					" where WELL_ID = ? union select INTERP_ID from " + db.DBTableName( "EVENTS") +
					" where WELL_ID = ? union select INTERP_ID from " + db.DBTableName( "SQPICK") +
					" where WELL_ID = ? union select INTERP_ID from " + db.DBTableName( "INTCMMNTS") +
					" where WELL_ID = ? union select INTERP_ID from " + db.DBTableName( "LOC") +
					" where WELL_ID = ? union select INTERP_ID from " + db.DBTableName( "FAULTS") + 
					" where WELL_ID = ? union select INTERP_ID from "+ db.DBTableName( "SBSSR")+
					" where WELL_ID = ?";

				PreparedStatement stmt=db.getDatabase().prepareStatement(db.modQuery(sql));
				// The query binds WELL_ID once per unioned table, ten placeholders in all; adding
				// or removing a table means changing this count to match.
				for(int i=1;i<=10;i++) stmt.setInt(i, wellID);
				ResultSet rs = stmt.executeQuery();
				int interpID=0;
				while(rs.next()) {
					try {
						// if this is not found SBException will be thrown:
						interpID = rs.getInt("interp_id");
						// As above, the exception path is the add path; an interp already present
						// is left as it is.
						getInterp(interpID);
					} catch(SBException se) {
							interps.add(new WellInterp(db, interpID, interpHdrs, type(), false));
					}
				}
			} catch (Exception e) {//on failure clean up interps
				// Resetting to null lets the next call retry the load, since the early return
				// above only skips when interps is already set.
				interps = null;
				throw(e);
			}
	}
		// Interp 0 is added even when disconnected, so the list always holds at least that entry
		// after a successful load.
		getAddInterp(0, interpHdrs);
	} 

	/** Loads the <code>GrainSizeList</code> if it is not currently loaded. 	 */
	public void loadGrainSize() throws SQLException {
		// An empty list is loaded again on each call, so a well with no grain-size data is queried
		// every time.
		if(grainSize.size()==0 && db!=null && db.isConnected())
			grainSize.load(db, wellID);
	}

	/** @return The <code>GrainSizeList</code> for this well. (empty if none) */
	public GrainSizeList getGrainSize() { return grainSize; }

	/* merge each donor taxon occurrence into its target */
	public void mergeCoOcc(List /*CoOccurrence*/ coOcc, boolean addAbund)  throws SQLException,
	SBException, FileNotFoundException, IOException {
		if(!canWrite(db,null))
			throw new SBException("Cannot update read-only well: " + this);
		Iterator /*CoOccurrence*/ it=coOcc.iterator();
		while(it.hasNext()) {
			CoOccurrence occ = (CoOccurrence)it.next();

			TaxonOcc donor=null;
			TaxonOcc target=null;
			Sample sample=null;
			Smpdtl dtl=null;
			// find the donor and target
			synchronized(samples) {
				for (Sample s : samples) {
					if(s.getSampID()==occ.sampID) {
						Iterator /*Smpdtl*/ sit=s.getSmpdtls().iterator();
						while(sit.hasNext()) {
							Smpdtl smpdtl=(Smpdtl)sit.next();
							if(smpdtl.getAnalyID()==occ.analyID) {
								dtl = smpdtl;
								sample=s;
								break;
							}
						}
						if(dtl!=null) {
							// relocate donor and target:
							for(Iterator<TaxonOcc> occIt = dtl.getOccurIterator(); occIt.hasNext(); ) {
								TaxonOcc to = occIt.next();
					            if(to.getTaxon()==occ.donor.getTaxon() &&
					               to.getIdentType() ==occ.donor.getIdentType() &&
					               to.getReworked()==occ.donor.getReworked() &&
					               to.getSpecType()==occ.donor.getSpecType())
					            	donor=to;

					            if(to.getTaxon()==occ.target.getTaxon() &&
					               to.getIdentType() ==occ.target.getIdentType() &&
					               to.getReworked() ==occ.target.getReworked() &&
					               to.getSpecType() ==occ.target.getSpecType())
					            	target=to;
							}
						}
						// Sample IDs are unique, so the search stops at the first matching sample
						// whether or not its dataset was found.
						break;
					}
				}
			}
			// Both occurrences must be found in the same dataset; otherwise nothing is changed for
			// this entry and the rest of the list is not processed.
			if(donor==null || target==null) {
				throw new SBException("Cannot relocate donor/target in merge CoOccurrences");
			}
			if(addAbund) {
				// transfer count
				int coarse = target.getCoarse() + donor.getCoarse();
				int medium = target.getMedium() + donor.getMedium();
				int fine = target.getFine() + donor.getFine();

				// transfer relative abundance summed
				String subjAbund = target.getSubAbund();
				if(donor.getSubAbund() != null && donor.getSubAbund().length()>0) {
					// sum if both exist, otherwise transfer donor
					if(subjAbund != null && subjAbund.length()!=0) {
						// Semi-quantitative abundances are summed through their counts, e.g. two
						// labels worth 3 and 5 become the label for 8, which needs the analyst
						// header's scheme.
						int schID=getAnalystHeader(occ.analyID,false).getAbnSchID();
						if(schID == 0)  throw new SBException("Cannot merge semi-quantitative " +
						"abundance: abundance scheme not set.");
						AbundanceScheme scheme = db.getAbundanceSchemeService().findAbundanceScheme(schID).orElse(null);
						if(scheme == null) throw new SBException("Cannot merge semi-quantitative "+
							"abundance: abundance scheme not found.");
						subjAbund = scheme.getSubjAbundByCount(scheme.getCountBySubjAbund(subjAbund) + 
							scheme.getCountBySubjAbund(donor.getSubAbund()));
					} else {
						subjAbund=donor.getSubAbund();
					}
				}
				// transfer fields or booleans to true
				boolean marker = target.isMarker();
				if(donor.isMarker()) marker =true;

				boolean caved = target.getCaved();
				if(donor.getCaved()==true) caved=true;
				// take the donor's string where the target's is null or empty
				String preserv=target.getPreservation();
				if(preserv==null || preserv.length()==0)
					preserv = donor.getPreservation();

				String colour = target.getColour();
				if(colour==null || colour.length()==0) colour = donor.getColour();

				String comments = target.getComment();
				if(comments==null || comments.length()==0)
					comments = donor.getComment();

				// The target's image set wins; the donor's is taken only when the target has none,
				// and the donor's copy is then deleted.
				int imageSetID =0;
				if(target.getImageSetID() > 0) imageSetID = target.getImageSetID();
				if (imageSetID == 0 && donor.getImageSetID() > 0) {
					imageSetID = donor.getImageSetID();
					donor.deleteImageSet(wellID, occ.sampID, occ.analyID);
				}
				// The target is replaced by a new occurrence carrying the merged values rather
				// than edited in place.
				dtl.deleteOcc(wellID, target);
				dtl.insertOccurrence(new TaxonOcc.Builder(db, target.getTaxon(),
                target.getSituation(),target.getQuestionable(),
                target.getSpecType()).count(coarse,medium,fine).subjAbund(subjAbund)
                .marker(marker).preservation(preserv).colour(colour)
                .comment(comments).imageSet(imageSetID),wellID,true);

			}
			// The donor is removed in both cases; without addAbund its counts and fields are
			// dropped, not transferred.
			dtl.deleteOcc(wellID,donor);
			dtl.notifyObservers();
		}

	}

	public void mergeTaxa(Taxon donor,Taxon target) throws SQLException,SBException {
		try(Statement stmt=db.getDatabase().createStatement()){
	    // The permission check shares the statement used for the update.
	    if(!canWrite(db, stmt))
		    throw new SBException(getDeniedReason(db, "merge taxa", "well", true));
	    String sql = "UPDATE " + db.DBTableName("taxonocc") + " SET spec_id=" +
			    target.getSpecID() + " WHERE spec_id=" + donor.getSpecID() +
			    " AND well_id=" + wellID;
	    // find donor in the taxonOcc table and update its spec_id
	    stmt.executeUpdate(db.modQuery(sql));
	    // The in-memory samples are updated to match the rows just changed in the database.
	    updateTaxonRef(donor,target);
		}
	}

	/** update all the <code>TaxonOcc</code> and <code>FabricOcc</code> objects
	 * on all <code>Smpdtl</code> datasets for samples in this well which
	 * reference the donor <code>Taxon</code>, and replace them with a reference
	 * to the target instead. */
	void updateTaxonRef(Taxon donor,Taxon target)  throws SBException  {
		synchronized(samples) {
			// Nothing to update when samples have not been loaded.
			if(samples.samples==null) return;
            
            for (Sample s : samples) {
                // Iterates a copy so an analysis changing its references can't disturb the loop.
                for(Smpdtl d: s.getAnalysesCopy()) {
                    if(d.updateTaxonRef(donor,target)) d.notifyObservers();
                }
            }
            
		}
	}

	/**
	 * Creates a <code>Well</code> with the given <code>wellID</code>
	 * on the given data model.
	 * @param sbdb Not Null
	 */
	Well(SBdb sbdb, int wellID) throws SQLException, SBException, SBPermissionException {
		super("WELLS","WELL_ID", true);

		// IDs must be positive; the constructor rejects zero and negatives before touching the
		// database.
		if(wellID<=0)
			throw new IllegalArgumentException("Attempt to create a well with ID: "+wellID);
		if(sbdb==null)
			throw new IllegalArgumentException("Attempt to create a well with null data model");

		db=sbdb;
		this.wellID=wellID;

        /*
         * The well header is only loaded when connected
         */
		if(db.isConnected()) {
			if(!canRead(db,null))
				throw new SBPermissionException("You do not have permission to access well: "+
				getWellName()+"/"+getWellCode());

			header.load(sbdb, wellID);
		}
	}

	/** Compare to another <code>Well</code> object */
	@Override
	public int compareTo(Object o) {
		Well rhs=(Well)o;
		// Wells order by their headers.
		return header.compareTo(rhs.header);
	}

	/**
	 * @return the UserNames of Users who hold keys on the well with the given
	 * <code>wellID</code>
	 * @throws SQLException
	 */
	public static String getKeyHolders(SBdb db, int wellID) throws SQLException {
		return SBRestrictable.getKeyHolders(db, "WELLS","WELL_ID",wellID);
	}

	/** Get the first sample at or below the given depth
	 * @param depth, double depth value
	 * @param discID if not null, only samples with an Smpdtl for this discipline are returned
	 * @return the sample nearest below the given depth (null if none)
	 */
	public Sample getSampleNearestBelow(double depth, boolean correctDepths, boolean correctCuttings,
	Discipline discID) throws SBException, SQLException {
		synchronized(samples) {//synchronized to ensure samples won't change while searching
	   for	(Sample sample : samples) {
			// Samples are in ascending depth order, so the first at or below depth is the nearest
			// below.
			if(depth<=getDepth(sample, correctDepths, correctCuttings)) {
				// find the sample, if it has an Smpdlt for the given discID or discID is null
				if(discID==null) {
					return sample;
				}
				else if(sample.getAnySmpdtl(discID.getChar(),"") != null) {
					return sample;
				}
			}
		}
		}
		return null;
	}

	/** Get the last sample at or above the given depth.
	 * @param depth, double depth value
	 * @param correctDepths whether to correct core depths
	 * @param correctCuttings whether to correct cuttings depths
	 * @param discID if not null, only samples with an Smpdtl for this discipline are returned
	 * @throws SBException, SQLException on failure
	 * @return the Sample nearest above the given depth (null if none)	
	 */
	public Sample getSampleNearestAbove(double depth, boolean correctDepths, boolean correctCuttings,
	Discipline discID) throws SQLException, SBException {
		List<Sample> sampleList = getSamples();
		/* sampleList is in depth order so walk it bottom up to find
		the deepest sample at or above depth */
		for(int i = sampleList.size()-1; i >= 0; i--) {
			Sample sample = sampleList.get(i);
			if(depth>=getDepth(sample, correctDepths, correctCuttings)) {
				// find the sample, if it has an Smpdlt for the given discID or discID is null
				if(discID==null) {
					return sample;
				}
				else if(sample.getAnySmpdtl(discID.getChar(),"") != null) {
					return sample;
				}
			}
		}
		return null;
	}

	/**
	 * @return the sample nearest the given depth (null if none within withinRange)
	 */
	public Sample getSampleNearest(double depth, float withinRange, boolean correctDepths, boolean correctCuttings)
	 throws SQLException, SBException {
		Sample sample=null;
		synchronized(samples) {
			Iterator it = samples.iterator();

            while(it.hasNext()) {
                sample = (Sample)it.next();
                double sampleDepth = getDepth(sample, correctDepths, correctCuttings);

                if(depth<=sampleDepth) {
                	// compare the nearest sample below with the nearest sample above
                	double distBelow = sampleDepth - depth;
                	// Compares the nearest sample below with the nearest above; a tie goes to the
                	// sample below, and both distances must be strictly less than withinRange.
                	Sample sampleAbove = getSampleNearestAbove(depth, correctDepths, correctCuttings, null);
                	if(sampleAbove != null) {
                		double distAbove = depth - getDepth(sampleAbove, correctDepths, correctCuttings);
                		if(distAbove < distBelow && distAbove < withinRange) return sampleAbove;
                	}
                	if(distBelow < withinRange) return sample;
                	return null;
                }
            }
		}
		// all samples are above depth: check the deepest one
		if(sample!=null && Math.abs(getDepth(sample, correctDepths, correctCuttings)-depth)<withinRange) return sample;
		return null;
	}

	
	/**
	 * Return the sample with the minimum difference from the given depth
	 * 	that is in the range mdMin to mdMax if it exists, else return null 
	 * @param depth 
	 * @param correctDepths
	 * @param correctCuttings
	 * @param mdMin 
	 * @param mdMax
	 * @return the closest sample in the range mdMin to mdMax as a Sample object, or null
	 * @throws SQLException
	 * @throws SBException
	 */
	public Sample getSampleNearestWithinRange(double depth, boolean correctDepths, 
			boolean correctCuttings, float mdMin, float mdMax) 
			throws SQLException, SBException {
		Sample nearest = null;
		// A sample counts only if strictly closer than the range width, e.g. for 100 to 110 the
		// distance must be under 10.
		double nearestMDdiff = Math.abs(mdMax - mdMin);
		synchronized(samples) {
			for(Sample sample : samples) {
				double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
				if(sampleDepth < mdMin) continue;
				// Stops at the first sample past mdMax, relying on ascending depth order.
				if(sampleDepth > mdMax) break;//assumes sample list is in ascending order
				final double diff = Math.abs(depth - sampleDepth);
				if(diff < nearestMDdiff) {
					nearest = sample;
					nearestMDdiff = diff;
				}
			}
		}

		if(nearest != null) return nearest;
		return null;
	}

	
	/**
	 * Return the first sample with a matching depth within
	 * 0.0029 of <em>depth</em> and with typeString matching
	 * <em>type</em>.</p>
	 *
	 * <p>Top or base depths are matched depending on db.useSampleTops().
	 *
	 * @param type type of sample to get, "CU" if null and <em>useAnyType</em> is false
	 * @param useAnyType if true, first depth match is returned, type is ignored.
	 */
	public Sample getSample(double depth, String type, boolean useAnyType) {
		// With type null and useAnyType false, only cuttings ("CU") are matched.
		if(!useAnyType && type==null) type = "CU";

		synchronized(samples) {
			for(Sample sample : samples) {
				if(useAnyType || sample.getTypeString().equals(type)) {
					// match depth top or base:
					if(db.useSampleTops()) {
						if(sample.getTopDepth()!=null &&
								Math.abs(depth-sample.getTopDepth())<0.0029f) return(sample);
					} else {
						if(sample.getBaseDepth()!=null &&
								Math.abs(depth-sample.getBaseDepth())<0.0029f) return(sample);
					}
				}
			}
		}
		// return not found:
		return null;
	}

	/**
	 * Return the sample whose depths match <em>topDepth</em> and <em>baseDepth</em>
	 * and with type matching <em>type</em>, preferring a sample without
	 * a top or base depth where the given one is null.</p>
	 *
	 * @param type type of sample to get, CU if null and <em>useAnyType</em> is false
	 * @param useAnyType if true, type is ignored.
	 *
	 */
	public Sample getSample(Double topDepth, Double baseDepth, SampleType type,
	boolean useAnyType) {
		if(!useAnyType && type==null) type = SampleType.CU;
		Sample bestMatch=null;

		synchronized(samples) {
			for(Sample sample : samples) {
				try {
					if(useAnyType || sample.getType()==type)
						if(sample.compareDepth(topDepth,baseDepth)) {// depth match
							// A later match replaces an earlier one only when the caller gave no
							// top or base and this sample also lacks that depth.
							if(bestMatch!=null) {
								if(topDepth==null && !sample.hasTopDepth() ||
								   (baseDepth==null && !sample.hasBaseDepth())) {
								 bestMatch = sample;
								}
							}
							else bestMatch=sample; // note that a match has been found
						}
				}
				catch(SBException dse) {/* ignore */}
			}
		}
		return bestMatch;
	}

	/**
	 * @return the first sample of type <em>type</em> whose depths match
	 * <em>topDepth</em> and <em>baseDepth</em>, or null
	 */
	public Sample getSample(Double topDepth, Double baseDepth, SampleType type) {
		synchronized(samples) {
			for(Sample sample : samples) {
				try {
					if(sample.getType()==type)
						if(sample.compareDepth(topDepth,baseDepth))
							return sample;
				}
				catch(SBException dse) {/* ignore */}
			}
		}
		return null;
	}

	/** Note that the primary key for a sample is sampID.
	 * @return the nth sample in order of traversing the samples Iterator (no sampID filter)
	 * @param n index (from zero) of sample to get.
	 * @throws IllegalArgumentException if there are not enough samples
	 */
	public Sample getnthSample(int n) {
		int i=0;
		synchronized(samples) {
			Iterator<Sample> it = samples.iterator();
	        while(it.hasNext()) {
	            Sample s = it.next();
				if(i==n) return s;
				i++;
	        }
		}

		// Reached for negative n too, since the index only counts up from zero.
		throw new IllegalArgumentException("Not enough samples to get sample " +
				(n));
	}

	/** @return number of samples in well samples list */
	public int getnSamples() { synchronized(samples) { return samples.size(); } }

	/** delete a list of samples from the database and from
	* the 'samples' List
	*@throws SQLException, SBPermissionException
	*@param samples
	*/
	public void deleteSamples(Collection<Sample> samples) throws SQLException,
			SBPermissionException {
		// Locks the well's list; the parameter of the same name is the set to delete.
		synchronized(this.samples) {
			if(db.isConnected()) {
				if(!canWrite(db,null))
					throw new SBPermissionException(getDeniedReason(db, "well", true));
	
				for(Sample sample : samples) {
	                // Every sample is checked before its delete, but samples earlier in the loop
	                // are already deleted if a later one is missing.
	                if(!this.samples.samples.contains(sample))
	                    throw new IllegalArgumentException("Error finding sample: " + sample +
	                            ", samp_id=" + sample.getSampID() + " in deleteSamples," +
	                            " from well: " + this + " well_id=" + wellID);
	
	                sample.delete(wellID);
	            }
			}
	
			// When disconnected, samples are removed from memory only, with no permission check.
			this.samples.samples.removeAll(samples);
		}
		setChanged();
		// The audit entry records how many samples were asked to be deleted.
		db.updateAuditTrail("SAMPLE", "DELETE "+samples.size()+" from "+
				toString()+" ["+wellID+"]");
	}

	/**
	 * @return a positive code for the kind of IGD data the sample has:
	 * the interp's code, 1 if it has age data, 22 if it has lithology,
	 * otherwise the code from the database, or 0 if none.
	 */
	@SuppressWarnings("resource")
    public int hasSampleIGD(Sample sample)  throws SQLException, SBException {
		// check the loaded IGDs:
		for (WellInterp in : interps) {
			// find an Sample IGD in this interp:
			int i=in.hasSampleIGD(sample);
			// The first interp with an IGD code wins; age data is checked per interp, before the
			// next interp's IGDs.
			if(i>0) return i;
			// If no IGD found, check for Age data in this interpretation:
			if (sample.hasAgeData(in.interpID)) return 1;
		}
        // If no age data found, check for lithology data for this sample
        if(sample.sampleLithology.getLithology().size()>0) return SBdb.DTSAMPLELITH;
		// The database is asked only when nothing was found in memory; disconnected, the result is
		// 0.
		if (db.isConnected()) return sample.hasIGDdataInDB(wellID);
		return 0;
	}

	/** @return true if at least one sample has lithology
	 */
	public boolean hasSampleLithology() throws SQLException, SBException {
		for(Sample s : getSamples()) {
            if(!s.getLithology().lithology.isEmpty())
                return true;
		}

		return false;
	}

	/** Returns the Sample that matches <code>sampID</code>.
	 * 
@param sampID 
@return Sample or null if no match
	**/
	public Sample getSample(int sampID) {
		synchronized(samples) {
			Iterator it = samples.iterator();
			while(it.hasNext()) {
				Sample sample = (Sample)it.next();
				if(sample.getSampID()==sampID) return sample;
			}
		}
		return null;
	}

	/** Returns a Sample that matches <code>sampID</code>. If no matches for a 
	 * sample is found then look to see if the sampID is part of its donor_list,
	 * i.e. it was mergedDonor. 
	 * 
	@param sampID 
	@param mergedDonor
	@return Sample or null if no match

	**/
	public Sample getSample(int sampID, boolean mergedDonor) {

		// Look in the sample table
		Sample sample = getSample(sampID);
		if(sample != null) return sample;
		
		// Now look in any merged donors
		synchronized(samples) {
			Iterator it = samples.iterator();
			while(it.hasNext()) {
				Sample sampleCheck = (Sample)it.next();
				if(sampleCheck.hasMergedID(sampID))
					return sampleCheck;
			}
		}
		return null;
	}	

	
	/** Adds a new <code>Sample</code> with topdepth <em>topDepth</em>,
	* basedepth <code>baseDepth</code>, the type parsed from
	* <code>sampleType</code> and label <code>label</code>.
	* @return the added sample
	**/

	public Sample addSample(Double topDepth, Double baseDepth, String sampleType,
			String label) throws SQLException, SampleInsertException,
			SBPermissionException {
		return addSample(topDepth, baseDepth, SampleType.parseType(sampleType), label);

	}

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
                if (sort == SORTDOWNHOLE && depths[i] < depths[i - 1] || sort == SORTUPHOLE && depths[i] > depths[i - 1]) {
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
        if (sort == SORTDOWNHOLE) {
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
                    if (sample.hasSpecies(discID, specID) && depth < Sample.SMALL) {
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
            if (sample.hasSpecies(discID, specID) && depth < Sample.SMALL) {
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
        // updated and refreshed from the master record, so that both read a well row that already
        // exists and the master values are not overwritten by the caller's.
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
            header.update(db, wellID, headerDetails);
            header.updateFromMaster(db, true, wellID);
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
                Collections.sort(sampleAnalyses, comparator);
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

	void writeDEX( FileWriter out, 
				   String eol,
			       boolean fullHeader,
			       SimpleDateFormat df,
			       Set dataTypes,
			       char units )
		throws IOException, SQLException, SBException {
		boolean wantCores=false;
		boolean wantCasing=false;
		boolean wantLithology=false;
		Iterator itra;
	    boolean wantMarkers=false;
		boolean wantTVD = false;
		boolean wantTWT = false;
		int i;

		header.writeDEX(out,eol,fullHeader,units);

	    // write an abundance scheme header row for each discipline,
	    // all analysts of a discipline must share one scheme
	    for( Iterator types=dataTypes.iterator(); types.hasNext(); ) {
            final int dType= (Integer) types.next();
            char discID = 0;

            // Types 2, 4, 6 and 8 set a discipline for the scheme header; the other listed types
            // only flag sections written after the header; unlisted types are ignored.
            switch (dType) {
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:
                    discID = SBdb.dt2discID(dType);
                    break;
                case SBdb.DTCORES:
                    wantCores = true;
                    break;
                case SBdb.DTCASING:
                    wantCasing = true;
                    break;
                case SBdb.DTLITHOLOGY:
                    wantLithology = true;
                    break;
                case SBdb.DTMARKERS:
                    wantMarkers = true;
                    break;
                case SBdb.DTTVD:
                    wantTVD = true;
                    break;
                case SBdb.DTTWT:
                    wantTWT = true;
                    break;
            }

            itra=null;
            if (discID > 0)
                itra = getAnalystHeaderIterator();

            // Reset per data type, so the one-scheme rule is checked within each discipline only.
            int abnDiscID[] = {0,0,0,0};
            for( i=0; i < 4; i++ ) {
                abnDiscID[i] = 0;
            }
            while( itra != null && itra.hasNext() ) {
                AnalystHeader h = (AnalystHeader) itra.next();
                // Analysts with no abundance scheme (ID 0) or another discipline are ignored; a
                // repeat of the scheme already written is skipped, so each scheme is written once
                // per discipline.
                if (h.getAbnSchID() > 0 &&
                    h.getDiscID() == discID &&
                    abnDiscID[SBdb.did2i(discID)] !=
                    h.getAbnSchID() ) {
                    // A second, different scheme within one discipline stops the export, since the
                    // DEX header holds one scheme per discipline.
                    if (abnDiscID[SBdb.did2i(discID)] > 0) {
                        throw new SBException(
                                "Cannot export multiple analysts with " +
                                "different Abundance Schemes to DEX file");
                    }
                    out.write( "Abundance scheme ID = " );
                    out.write( "" + h.getAbnSchID() );
                    out.write(eol + "  Discipline : "
                            + discID
                            + eol);
                    abnDiscID[SBdb.did2i(discID)] = h.getAbnSchID();
                }
            }

        }
        
		// The blank line ends the header block; sections are then written in a fixed order
		// whatever the order of dataTypes.
		out.write( eol );
		
		if( wantCores) {
		    cores.writeDEX(out,eol,units,this);
		}

		if( wantCasing) {
		    casing.writeDEX(out,eol,units);
		}

	    if( wantMarkers ) {
		    markers.writeDEX(out,eol,units);
		}

		// TVD and TWT are written only when loaded; cores, casing, markers and lithology are
		// expected to be loaded when asked for.
		if( wantTVD && this.TVD != null ) {
			TVD.writeDEX(out, eol, units);
	    }
	    
	    if(wantTWT && this.TWT != null ) {
			TWT.writeDEX(out, eol, units);
	    }
		
		if( wantLithology ) {
		    Iterator i1=lithIntervals.iterator();
		    while( i1.hasNext()) {
				LithBase zone = (LithBase) i1.next();
				zone.writeDEX(out,eol,units);
		    }
		}
	}

	
	void writeText( FileWriter out, int dType, char delim, char units )
		throws IOException,SBException {
		int i;
		Iterator i1;
		final DecimalFormat nFormat = 
		    new DecimalFormat("#####0.0##");
		List vect;
		
		switch( dType ) {
		case SBdb.DTMICROBS:
		case SBdb.DTNANNOBS:
		case SBdb.DTPALYBS:
		case SBdb.DTMACROBS:
		    i1=interps.iterator();
		    while( i1.hasNext()) {
				WellInterp in = (WellInterp) i1.next();
				List<Biocom> comments = in.getComments();
				
				i= 0;
				while( i < comments.size()) {
				    Biocom comm = comments.get(i);
				    // Only comments for the discipline of this data type are written; a comment
				    // with no base sample uses its top depth for both ends.
				    if( comm.getDiscID()==SBdb.dt2discID(dType) ) { 
						out.write( 
						    (header.getWellName()
						     + delim 
						     + nFormat.format( 
						     comm.getTopSample().getDepth(units) )
						     + delim + "-" + delim
						     + nFormat.format( (comm.getBaseSample() != null
						     ? 
						     comm.getBaseSample().getDepth(units) : 
						     comm.getTopSample().getDepth(units) ))
						     + delim + "-" + delim
						     + comm.getText().replace('\n',delim).replace('\r',' ') + "\r\n") );
					
				    }
				    i++;
				}
			    }
		    break;
		case SBdb.DTCHRONO:
		case SBdb.DTBIOZONE:
		case SBdb.DTLITHOSTRAT:
		case SBdb.DTSEQUENCE:
		    i1=interps.iterator();
		    while( i1.hasNext()) {
				WellInterp in = (WellInterp) i1.next();
				vect = in.getIGDList(
						     IGDInterval.dType2IGDtype(dType),0);
				i=0;
				while( i < vect.size()) {
				    IGDIntervalZone zone = (IGDIntervalZone) vect.get(i);
				    out.write( header.getWellName() + delim
					       + nFormat.format(zone.getTopSample().getDepth(
								  units)) + delim
					       + zone.getTopBnd() + delim
					       + nFormat.format(
								zone.getBaseSample().getDepth(units)) + delim
					       + zone.getBaseBnd() + delim
					       + zone.toString() + "\r\n");
				    i++;
				}
		    }
		    break;
		// Only the comment types 3, 5, 7, 9 and interval types 10 to 13 can be written as text.
		default:
		    throw new SBException("Export for data type: " +
					  SBdb.dTypeNames[dType] +
					  " is not currently supported");
		}
}

	void refreshDataRange(int dType, DTMonitor monitor)
			throws SQLException, SBException {

		monitor.setStatus(DTMonitor.UNKNOWN);
		String sql=null;
		List <Double> depths = new ArrayList<>();
		boolean fourDepths = false;
		switch(dType) {
			case SBdb.DTSAMPLES :
			case SBdb.DTMICRO :
			case SBdb.DTNANNO :
			case SBdb.DTPALY :
			case SBdb.DTMACRO :
			case SBdb.DTSAMPLELITH : {
				// gather the depths of the loaded samples for this well
				synchronized (samples) {
					if (samples.samples != null) {
						Iterator samps = samples.iterator();
						while (samps.hasNext()) {
							Sample sample = (Sample) samps.next();
							boolean skip = false;
							// For discipline types a sample counts only if it has data for that
							// discipline; for type 22 only if it has non-empty lithology. Type 1
							// takes every sample.
							switch(dType) {
								case SBdb.DTMICRO :
								case SBdb.DTNANNO :
								case SBdb.DTPALY :
								case SBdb.DTMACRO : {
									if (!sample.hasDisciplineData(
											SBdb.dt2discID(dType))) {
										skip = true;
									}
									break;
								}
								case SBdb.DTSAMPLELITH : {
									if (sample.getLithology() == null) {
										skip = true;
									} else if (sample.getLithology().
											getLithology().isEmpty()) {
										skip = true;
									}
									break;
								}
							}
							if (skip) {
								continue;
							}
					        // Both depths are added when present, so the range covers the full
					        // extent of each sample; null depths are left out.
					        if (sample.getBaseDepth() != null)
						    	depths.add(sample.getBaseDepth());
	    				    if (sample.getTopDepth() != null)
					    	    depths.add(sample.getTopDepth());
						}
					}
				}
				break;
			}
			default :
				break;
		}
		switch(dType) {
                    case SBdb.DTSAMPLES:
			sql =
				"SELECT max(top_depth) as maxtop, max(base_depth) " +
					"as maxbot, min(top_depth) as mintop, min(base_depth) " +
					"as minbot FROM " + db.DBTableName("samples") + " WHERE " +
					"well_id=" + wellID + "";
			fourDepths = true;
			break;
    	    case SBdb.DTMICRO:
    	    case SBdb.DTNANNO:
    	    case SBdb.DTPALY:
    	    case SBdb.DTMACRO:
    	    	sql =
    	    			"SELECT max(s.top_depth) as maxtop, " +
						"max(s.base_depth) as maxbot, " + 
						"min(s.top_depth) as mintop, min(s.base_depth)" +
						" as minbot FROM " + db.DBTableName("samples") + " s," +
						db.DBTableName("smpdtl") + " d, " +
						db.DBTableName("analy_hdr") + " h  " +
						"WHERE s.well_id=" + wellID + " " +
						"AND s.samp_id=d.samp_id AND s.well_id=d.well_id " +
						"AND h.disc_id='" + SBdb.dt2discID(dType) + "' " +
						"AND h.analy_id=d.analy_id AND h.well_id=s.well_id";
				fourDepths = true;
    	    	break;
            case SBdb.DTSAMPLELITH:
                sql =
                        "SELECT max(s.top_depth) as maxtop,"+
                                "max(s.base_depth) as maxbot, "+
                                "min(s.top_depth) as mintop, "+
                                "min(s.base_depth) as minbot FROM " + 
                                db.DBTableName("samples") + " s," +
                                db.DBTableName("sbslith") + " l " +
                                " WHERE s.well_id=" + wellID + " " +
                                "AND s.well_id=l.well_id "+
                                "AND s.samp_id=l.samp_id";
                fourDepths = true;
                break;
            case SBdb.DTCORES:
            	// The status of each loaded item is merged into the monitor so the monitor ends
            	// with the combined status of all of them.
            	for( CoredInterval core : getCores().getList() ) {
            		depths.add(core.getTopDepth());
            		depths.add(core.getBaseDepth());
            		monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
            				core.status));
            	}
            	sql =
            		"SELECT min(top_depth) as mintop, max(base_depth) as maxbot" +
            		" FROM " + db.DBTableName("CORES") + " WHERE well_id=" + 
            		wellID;
            	break;
		case SBdb.DTCASING :
			for (CasingPoint casing : getCasing().getList()) {
				depths.add(casing.getDepth());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					casing.status));
			}
            sql =
                    "SELECT min(depth) as mintop," +
                            "max(depth) as maxbot FROM " + 
                            db.DBTableName("casing")
                            + " WHERE well_id=" + wellID;
            break;
		case SBdb.DTMARKERS :
			for( SeismicMarker marker : getMarkers().getList() ) {
                depths.add(marker.getDepth());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
				    marker.status));
            }
            sql =
                "SELECT min(depth) as mintop," +
                    "max(depth) as maxbot FROM " + 
                    db.DBTableName("wellsmark") + " WHERE well_id=" + wellID;
            break;
		case SBdb.DTTVD :
           for( TVDepth tvd : getTVDlist(false).getList() ) {
                depths.add(tvd.getDDepth());
            }
			// TVD is read directly here, so getTVDlist is expected to have loaded it; a null TVD
			// would fail at this call.
			monitor.setStatus(TVD.getStatus());
            sql =
                "SELECT min(ddepth) as mintop," +
                    "max(ddepth) as maxbot FROM " + 
                    db.DBTableName("welltvd") + " WHERE well_id=" + wellID;
            break;
		case SBdb.DTTWT :
			for (int i=0;i<getTWTlist().getSize();i++) {
				TWTDepth twt = TWT.get(i);
				depths.add(twt.getDepth());
			}
            sql =
                "SELECT min(ddepth) as mintop," +
                    "max(ddepth) as maxbot FROM " + 
                    db.DBTableName("welltwt") + " WHERE well_id=" + wellID;
			break;
		case SBdb.DTLITHOLOGY :
			refreshLithologyRange(monitor);
			break;
		case SBdb.DTLOGDATA:
			for (Curve curve : getCurves().getCurves()) {
				depths.add(curve.getTopDepth());
				depths.add(curve.getBaseDepth());
			}
            sql =
                "SELECT min(depth) as mintop," +
                    "max(depth) as maxbot FROM " + 
                    db.DBTableName("log_trace") + " WHERE curve_id " +
				"in(SELECT curve_id FROM " + db.DBTableName("LOG_CURVE") + 
					" WHERE well_id=" + wellID + ")";
            break;
		default:
			throw new SBException("No status for data type: "+dType);
		}

		// Type 21 sets its range itself through refreshLithologyRange and leaves sql null, so
		// refreshRange is skipped for it.
		if (sql != null)
			refreshRange(db,monitor,depths,fourDepths,sql);
		// Only the sentinel pair set by the range helpers, From near 99999 and To near -99999,
		// counts as empty; it is turned into a 0..0 range with hasData false so callers never see
		// the sentinels.
		if (monitor.getDepthFrom() > 99990.0 &&
			monitor.getDepthTo() < -99990.0) {
			monitor.setDepthFrom(0.0);
			monitor.setDepthTo(0.0);
			monitor.setHasData(false);
		}
	}

	static void refreshRange(SBdb db, DTMonitor monitor,
			List<Double> depths, boolean hasFourDepths, String sql)
			throws SQLException {
		// From starts at 99999 and To at 0, so loaded depths can only narrow From and widen To; if
		// the list holds no non-null depth, the monitor keeps 99999..0 with hasData unchanged.
		monitor.setDepthFrom(99999.0);
		monitor.setDepthTo(0.0);
		boolean hasDataLoaded = false;
		for (Double depth : depths) {
			if (depth != null) {
				hasDataLoaded = true;
				if (depth < monitor.getDepthFrom())
					monitor.setDepthFrom(depth.doubleValue());
				if (depth > monitor.getDepthTo())
					monitor.setDepthTo(depth.doubleValue());
				monitor.setHasData(true);
			}
		}

		// Did not get data from application, need to get range from database
		if (!hasDataLoaded && db.isConnected()) {
			// The database branch resets To to -99999 so that a query giving no usable range
			// leaves the 99999/-99999 pair that refreshDataRange treats as "no data" and clears to
			// 0..0.
			monitor.setDepthFrom(99999.0);
			monitor.setDepthTo(-99999.0);
			monitor.setStatus(DTMonitor.UNKNOWN);
			try (Statement stmt = db.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				if (rs.next()) {
					if (hasFourDepths) {
						// With four columns the monitor works out the range from max and min of
						// both top and base; the SQLite flag is passed because column handling
						// differs for that database type.
						monitor.setDataRanges(rs, "maxtop", "maxbot", "mintop", "minbot",
								db.getDBType() == DBType.SQLITE);
					} else {
                        monitor.setDepthFrom(rs.getDouble("mintop"));
                        monitor.setDepthTo(rs.getDouble("maxbot"));
                        monitor.setHasData(true);
                        // A 0..0 result is read as no data, since getDouble returns 0 for a SQL
                        // NULL aggregate over no rows; a real range lying exactly at depth 0 is
                        // reported the same way.
                        if (monitor.getDepthFrom() == 0 &&
                                monitor.getDepthTo() == 0)
                            monitor.setHasData(false);
                    }
                } else {
                    monitor.setHasData(false);
                }
            }
        }
    }

    private void refreshLithologyRange(DTMonitor monitor) throws
            SQLException, SBException {
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);
        boolean hasDataLoaded = false;
        getLithIntervals();
        // A plain LithBase has only a top depth, so its base is taken to equal its top; each
        // interval's status is merged into the monitor.
        for (LithBase lithInt: lithIntervals) {
            hasDataLoaded = true;
            final double topDepth = lithInt.topDepth;
            final double baseDepth =
                    (lithInt instanceof LithInterval)?
                            ((LithInterval)lithInt).baseDepth:topDepth;
            if (topDepth < monitor.getDepthFrom())
                monitor.setDepthFrom(topDepth);
            if (baseDepth > monitor.getDepthTo())
                monitor.setDepthTo(baseDepth);
            monitor.setHasData(true);
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
                    lithInt.status));
        }

        // Did not get data from application, need to get range from database
        if( !hasDataLoaded && db.isConnected()) {
            monitor.setHasData(false);
            String sql = "SELECT min(top_depth) as mintop,"+
                    "max(base_depth) as maxbot"+
                    " FROM "+ db.DBTableName("sbilith") +
                    " b WHERE well_id="+wellID;
            try (Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    monitor.setDepthFrom(rs.getDouble("mintop"));
                    monitor.setDepthTo(rs.getDouble("maxbot"));
                    monitor.setHasData(true);
                    if (monitor.getDepthFrom() == 0 &&
                            monitor.getDepthTo() == 0)
                        monitor.setHasData(false);
                }
                
                // The second lithology table only adds single top depths, so its minimum may lower
                // From or, if beyond the current To, raise To; e.g. a range of 100..500 with
                // mintop 50 becomes 50..500.
                sql = "SELECT min(top_depth) as mintop"+
                        " FROM "+ db.DBTableName("sbqlith") +
                        " b WHERE well_id="+wellID;
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next() && rs.getObject("mintop") != null) {
                    double mintop = rs.getDouble("mintop");
                    if (mintop < monitor.getDepthFrom())
                        monitor.setDepthFrom(mintop);
                    if (mintop > monitor.getDepthTo())
                        monitor.setDepthTo(mintop);
                    monitor.setHasData(true);
                    if (monitor.getDepthFrom() == 0 &&
                            monitor.getDepthTo() == 0)
                        monitor.setHasData(false);
                }
            }
        }
    }

	
	// Deletes a well and its rows in the related tables
	static void deleteWell(SBdb sbdb, int wellID, String wellCode) throws SQLException, SBException {
		// An empty code deletes nothing and does not throw. A null code throws a
		// NullPointerException here.
		if (wellCode.isEmpty()) return;
		String sql = "SELECT well_id FROM " + sbdb.DBTableName("wells") + 
				" WHERE upper(well_code)='" + wellCode.replace("'", "''") + "'";
		// With wellID of 0 or less, the first well whose upper-cased code matches wellCode is
		// deleted. The comparison only matches when wellCode is itself upper case.
		if (wellID > 0) sql += " AND well_id=" + wellID;
		
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql)); 
			int id = 0;
			if (rs.next()) {
				id = rs.getInt("well_id");
			} else  throw new IllegalStateException("Cannot delete well - no ID: " + wellCode);
 
			// delete any related records in related table
			// first get the image_set_ids of any THEN delete them as well

			sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") +
					" WHERE well_id=" + id + " AND image_set_id IS NOT NULL";
			rs = stmt.executeQuery(sbdb.modQuery(sql)); 
			Set<Integer> imgIDs = new HashSet<>();
			while (rs.next()) {
				imgIDs.add(rs.getInt("image_set_id"));
			}
			// Image sets are collected and removed before the TAXONOCC delete below, because that
			// delete removes the rows that hold the image_set_id values.
			OccurrenceImageDelete.deleteImageSetsWithTypeCheck(sbdb.getImageRecordService(), 
					sbdb.getTaxonImageService(), sbdb.getWellService(),
					imgIDs, id);
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELL_TRACK") +
					" WHERE parent_id=" + id + " OR well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("WELL_DOCS") +
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBSSR") +
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + 
					" WHERE well_id=" + id;
			// TAXONOCC rows for this well were already deleted just above, so this second delete
			// affects no rows.
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_LSTRAT") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("SQPICK") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("LOCNODE") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("LOC") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("FAULTS") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBILITH") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBQLITH") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBGS") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IPS_BATHY") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			// When SBWL is a view, WELLIST_MBR is not deleted from here.
			if (! sbdb.sbwlIsView) {
				sql = "DELETE FROM " + sbdb.DBTableName("WELLIST_MBR") + 
						" WHERE well_id =" + id;
				stmt.executeUpdate(sbdb.modQuery(sql)); 
			}
			
			sql = "DELETE FROM " + sbdb.DBTableName("ANALY_HDR") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_COLMAP") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			// IGD_HDR rows for this well were already deleted above, so this second delete affects
			// no rows.
			sql = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + 
					" WHERE well_id =" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBSLITH") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") +
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql));	
			
			sql = "DELETE FROM " + sbdb.DBTableName("CASING") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("CORES") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			sql = "DELETE FROM " + sbdb.DBTableName("CORESHIFT") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			// delete the core images
			HashSet<Integer> imageDeletions = new HashSet<Integer>();
			// Image IDs are read before the COREIMAGE rows are deleted, since afterwards there is
			// no way to find which image records belonged to this well.
			sql = "SELECT image_id FROM " + sbdb.DBTableName("COREIMAGE") +
					" WHERE well_id=" + id;
			rs = stmt.executeQuery(sbdb.modQuery(sql)); 
			while(rs.next()) {
				int imageID = rs.getInt("image_id");
				imageDeletions.add(imageID);
			}
			sql = "DELETE FROM " + sbdb.DBTableName("COREIMAGE") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 

			// now delete the unused images
			Iterator<Integer> itr = imageDeletions.iterator();
			while (itr.hasNext()) {
				// Image records are removed only after the COREIMAGE rows that point to them are
				// gone.
				sbdb.getImageRecordService().deleteImageRecord(itr.next());
			}
			imageDeletions.clear();

			sql = "DELETE FROM " + sbdb.DBTableName("HC_SHOWS") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELLSMARK") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELLTVD") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("TVDHDR") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			
			sql = "DELETE FROM " + sbdb.DBTableName("WELLTWT") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			// delete log traces
			sql = "SELECT curve_id FROM " + sbdb.DBTableName("LOG_CURVE") + 
					" WHERE well_id=" + id;
			rs = stmt.executeQuery(sbdb.modQuery(sql)); 
	
			// A second statement is needed here because executing on stmt would close the
			// ResultSet being iterated. This statement is never closed.
			Statement stmt3 = sbdb.getDatabase().createStatement();
			while (rs.next()) {
				int curveID = rs.getInt("curve_id");
				sql = "DELETE FROM " + sbdb.DBTableName("LOG_TRACE") + " WHERE curve_id=" + curveID;
				stmt3.executeUpdate(sbdb.modQuery(sql)); 
			}
			// delete curve rows
			sql = "DELETE FROM " + sbdb.DBTableName("LOG_CURVE") + 
					" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql)); 
			sql = "DELETE FROM " + sbdb.DBTableName("INTERVAL_LOG_TRACE") + 
							" WHERE well_id=" + id;
			stmt.executeUpdate(sbdb.modQuery(sql));

			// id is always above 0 at this point only if the well_id column holds positive keys. A
			// zero id skips the chart tables.
			if (id > 0) {
				sql = "SELECT chart_id FROM " + sbdb.DBTableName("SBCHARTS") + " WHERE well_id=" + id;
				rs = stmt.executeQuery(sbdb.modQuery(sql)); 
	
				// A separate statement keeps the chart_id ResultSet open while its child rows are
				// deleted. This statement is never closed.
				Statement stmt4 = sbdb.getDatabase().createStatement();
				while (rs.next()) {
					int chartID = rs.getInt("chart_id");
					sql = "DELETE FROM " + sbdb.DBTableName("SBCHCLIN") + " WHERE chart_id =" + chartID;
					stmt4.executeUpdate(sbdb.modQuery(sql)); 
					sql = "DELETE FROM " + sbdb.DBTableName("SBCHPANL") + " WHERE chart_id =" + chartID;
					stmt4.executeUpdate(sbdb.modQuery(sql)); 
					sql = "DELETE FROM " + sbdb.DBTableName("SBLOGTRC") + " WHERE chart_id =" + chartID;
					stmt4.executeUpdate(sbdb.modQuery(sql));
				}
	
				// Charts are deleted only after their SBCHCLIN, SBCHPANL and SBLOGTRC rows, which
				// are found through chart_id.
				sql = "DELETE FROM " + sbdb.DBTableName("SBCHARTS") + " WHERE well_id =" + id; 
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			// chart module tables
			sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));
		
			// Schemes are kept and only detached from the well, unlike the other chart tables,
			// whose rows are deleted.
			sql = "UPDATE " + sbdb.DBTableName("CHTPREF_SCH") + " set well_id=NULL WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE well_id=" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "DELETE FROM " + sbdb.DBTableName("WELLS_ACL") + 
					" WHERE well_id =" + id; 
			stmt.executeUpdate(sbdb.modQuery(sql)); 
						
			// delete from Wells
			sql = "DELETE FROM " + sbdb.DBTableName("WELLS") + 
					" WHERE well_code =" + SB.DBString(wellCode); 
			stmt.executeUpdate(sbdb.modQuery(sql));
			} 
	}

	
	// Loads the column names of the wells_master table, if there is one
	static void loadWellMasterFields(SBdb sbdb, List wellMasterFields) throws SQLException {
		if (sbdb.hasWellsMaster) {
			DatabaseMetaData meta = sbdb.getDatabase().getMetaData();
			String schema = sbdb.getSchema();
			// The table name is passed in upper case, so a database that stores unquoted names in
			// lower case returns no columns.
			ResultSet rs = meta.getColumns(null, schema, "WELLS_MASTER", null);
			while (rs.next()) {
				wellMasterFields.add(rs.getString("COLUMN_NAME"));
			}
			rs.close();
		}
	} // loadWellMasterFields

		
	// Looks up a well's name by its ID
	static String getName(SBdb sbdb, int wellID) throws SQLException {
		String wellName=null;
		if( wellID > 0) {
			String sql = "SELECT well_name FROM " + sbdb.DBTableName("WELLS") + " WHERE well_id=" + wellID;
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next())	wellName = rs.getString("well_name");
			}
		}
		return wellName;
	} // getName

	
	// Builds a well code from a well name
	public static String makeCode(String name) {
		String code = "";
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters and digits are kept, '-' and '_' are kept, '/' becomes '-', and anything
			// else, including spaces, is dropped. For example, "Well 1/2a" becomes "WELL1-2A".
			if (Character.isLetterOrDigit(c)) code += c;
			else if (c == '-' || c == '_') code += c;
			else if (c == '/') code += '-'; 
		}
		code = code.toUpperCase();
		// Codes over 25 characters are cut to 24, not 25. For example, a 30-character code keeps
		// its first 24 characters.
		if (code.length() > 25) {
			code = code.substring(0, 24);
			System.out.println("Warning: well code truncated");
		}
		return code;
	}

	/**
	 * Delete a cored interval from the database.
	 * @param coredInterval the CoredInterval to delete
	 */
	public void deleteCoredInterval(CoredInterval coredInterval)
		throws SQLException, SBException, SBPermissionException {
		if (! canWrite(db)) throw new SBPermissionException(getDeniedReason(db, "well", true));
		cores.delete(wellID, coredInterval);
	}

	
	// abundance scheme IDs of the well's analyst headers
	public LinkedList<Integer> getAbnSchemeList() throws SQLException  {
		LinkedList abnSchemeList = new LinkedList<Integer>();	
		// The scheme ID is added once per analyst header, so duplicates are kept.
		Well well = this;
		Iterator<AnalystHeader> itAn = well.getAnalystHeaderIterator();
		while(itAn.hasNext()) {
			AnalystHeader anHdr = itAn.next();
			abnSchemeList.add(anHdr.getAbnSchID());
		}
		return abnSchemeList;
	}

	// environment scheme IDs of the analyst headers that have an analysis with a proximal value
	public LinkedList<Integer> getEnvSchemeList() throws SQLException, SBException {
		LinkedList<Integer> envSchemeList = new LinkedList<>();
		Well well = this;
		Iterator<AnalystHeader> itAn = well.getAnalystHeaderIterator();
		while(itAn.hasNext()) {
			AnalystHeader anHdr = itAn.next();
			for (Smpdtl dtl : getAnalyses(anHdr.getDiscID(), anHdr.getAnalyst(), anHdr.getAnalyNumber())) {
				// Each header adds its environment scheme ID at most once, on its first analysis
				// that has a proximal value above 0.
				if (dtl.getProximal() > 0) {
					envSchemeList.add(anHdr.getEnvSchID());
					break;
				}
			} // for dtl
		}
		return envSchemeList;
	}

	//<editor-fold defaultstate="collapsed" desc="Lithology interval io">
	
	public void insertLithInterval(LithBase newLith) {
		insertLithInterval(newLith, true);
	}

	
	public void insertLithInterval(LithBase newLith, boolean notify) {
		// The list is loaded lazily. If loading fails, the error is only printed, and the loop
		// below then throws a NullPointerException on the null list.
		if (lithIntervals == null) { try { getLithIntervals(); }  catch (Exception e) {
				System.out.println("Exception in add lith interval: " + e.getMessage()); }
		} // if null
		
		int insertPoint = 0;
		for (LithBase lith : lithIntervals) {
			// The new interval goes after every entry whose sort entry is equal or lower, so equal
			// entries keep their insertion order.
			if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) break;
			else insertPoint++;
		} // for
		lithIntervals.add(insertPoint, newLith);
		if (notify) notifyObservers(newLith);
	} // insertLithInterval

		
	/** inserts an interval into the list of lithbases in sort order
	  *  do NOT notify observers - this is just a shell for editing
	 */
	public void insertLithInterval(LithQualifier newLith) {
		if (lithIntervals == null) { try { getLithIntervals(); }  catch (Exception e) {
				System.out.println("Exception in add lith interval: " + e.getMessage()); }
		} // if null
		
		int insertPoint = 0;
		for (LithBase lith : lithIntervals) {
			if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) break;
			else insertPoint++;
		} // for
		lithIntervals.add(insertPoint, newLith); 
	} // insertLithInterval

	
	/** delete a LithBase through an edit
	 * @param lithBase the LithBase to delete
	 * @return the performed edit
	 */
	public SbugsEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException {
		if (! canWrite(db, null)) throw new SBException(getDeniedReason
				(db, "delete lithology", "well", true));
		LithBaseEdit edit = new LithBaseEdit(lithBase, null);
		edit.doEdit();
		return edit;
	}

	
	void deleteLithIntervals() throws SQLException {
		String sql = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
		try (Statement stmt = db.getDatabase().createStatement()) {
			stmt.executeUpdate(db.modQuery(sql));
		}
		// lithIntervals must already be loaded here. This clears all cached types, although only
		// the SBILITH rows are deleted.
		lithIntervals.clear();
		setChanged();
	} // deleteLithIntervals

	
	// remove the lithbases from the database (when connected) and from the well
	public void deleteLithBases(LinkedList<LithBase> bases) throws SQLException, SBException {
		// The write permission check is applied only when connected. When offline, only the
		// in-memory list changes.
		if (db.isConnected() && ! canWrite(db, null)) throw new SBException(
				getDeniedReason(db, "delete lithology intervals", "well", true));
		
		Statement stmt;
		stmt = db.isConnected() ? db.getDatabase().createStatement() : null;
		for (LithBase base : bases) {
			if (stmt != null) base.delete(wellID, stmt);
			// An interval missing from the list stops the loop with an exception, leaving earlier
			// intervals deleted and the statement unclosed.
			if (! lithIntervals.remove(base)) throw new IllegalArgumentException
				("Attempt to remove lithology which was not in well: " + base);
		} // for
		if (stmt != null) stmt.close();
		setChanged();
	} // delete

	 
	//</editor-fold>
	
	// sample depth in the given units, core-shift corrected where the sample type asks for it
	public double getDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException {
		// The corrected path converts the metre depth into the requested units. The uncorrected
		// path asks the sample for those units directly.
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return DepthUtils.convFromM(getCorrectedDepth(sample.getDepth()), units);
		return sample.getDepth(units);
	}

	
	public double getDepth(Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException {
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return getCorrectedDepth(sample.getDepth());
		return sample.getDepth();
	}

	
	public double getSampleTopDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) 
			throws SQLException, SBException {
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return DepthUtils.convFromM(getCorrectedDepth(sample.getTopDepth().doubleValue()), units);
		return sample.getTopDepth(units);
	}

	
	public double getSampleBaseDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) 
			throws SQLException, SBException {
		if (sample.getType().correctDepth(correctCores, correctCuttings)) 
			return DepthUtils.convFromM(getCorrectedDepth(sample.getBaseDepth().doubleValue()), units);
		return sample.getBaseDepth(units);
	}

	
	// core shift applies only to wells of type 'W'
	public double getCorrectedDepth(double depth) throws SQLException {
		// Depths of wells of any other type are returned unchanged.
		if (header.getType() != 'W') return depth;
		return getCoreShift().getCorrectedDepth(depth);
	}

	
	// adds the casing points of wsCasing that this well's casing does not have yet
	void storeCasing(SBdb ws, Casing wsCasing) throws SQLException, SBException {
		// Ensures the casing field is loaded before it is compared.
		getCasing();
		for (CasingPoint wsCasingPoint : wsCasing.getList()) {
			boolean found = false;
			for (CasingPoint dbCasingPoint : casing.getList()) {
				// Points are matched by sort entry. A point in wsCasing whose sort entry is
				// already present is skipped, so repeated calls add nothing new.
				if (dbCasingPoint.getSortEntry().equals(wsCasingPoint.getSortEntry())) {
					found = true;
					break;
				}
			} // for dbCasingPoint
			if (! found) casing.add(new CasingPoint(db, ws, wellID, wsCasingPoint));
		} // for wsCasingPoint
		casing.notifyObservers();
	} // storeCasing

	public void setSampleAge(Sample sample, int interpID, Double age,
			Double ageBelow, Float ageErrorPlus, Float ageErrorMinus, Double ratio) 
			throws SBPermissionException, SQLException {
		if (! canWrite(db, null)) throw new SBPermissionException(getDeniedReason(db, "well", true));
		// Only the membership check holds the lock on samples. The age update itself runs outside
		// it.
		synchronized (samples) {
			if (! samples.samples.contains(sample)) throw new IllegalStateException("Attempt to edit sample not in well: "
					+ sample.toString());
		}
		// The age is set on the sample, then stored for this well and interpretation.
		sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus,ratio, wellID);
		sample.storeAge(wellID, interpID);
	} // setSampleAge

	
		
	
	// **************** Update functions ****************

	// Add TV depths to Database
	void storeTVD(final SBdb ws, final TVDList wsTVDList) throws SQLException, SBException {
		getTVDlist(false);
		for (final TVDepth wsTVDepth: wsTVDList.getList()) {
			boolean found = false;
			for (final TVDepth dbTVDepth: TVD.getList()) {
				// Look for same depth 
				if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.0029f) {
					found = true;
					break;
				}
			}
			if (!found) {
				TVD.add(new TVDepth(wsTVDepth), wellID);
			}
		}
	}

	
	// Add TWT depths to Database
	void storeTWT(final SBdb ws, final TWTList wsTWTList) throws SQLException, SBException {
		// Ensures the TWT list is loaded before it is compared.
		getTWTlist();
		for (final TWTDepth wsTWTDepth: wsTWTList.getList()) {
			boolean found = false;
			for (final TWTDepth dbTWTDepth: TWT.getList()) {
				// Look for same depth 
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

	
	// Store Cores
	void storeCores(final SBdb ws, final Cores wsCores) throws SQLException, SBException {
		getCores();
		for (final CoredInterval wsCore: wsCores.getList()) {
			boolean found = false;
			for (final CoredInterval dbCore: cores.getList()) {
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

	// Store Coreshift
	void storeCoreshift(final SBdb ws, final Coreshift wsCoreshift) throws SQLException {
		// The first coreshift is built from the incoming one. Later calls instead add each
		// incoming depth/shift pair to the existing coreshift. Either way the result is stored for
		// this well.
		if (this.coreShift == null) {
			coreShift = new Coreshift(db, wsCoreshift);			
		} else {
			final Iterator<CoreShiftDepth> it = wsCoreshift.iterator();
			while (it.hasNext()) {
				final CoreShiftDepth d = it.next();
				coreShift.add(wellID, d.getDepth(), d.getShift());
			}
		}
		coreShift.store(wellID);
	}

		
	// Add Seismic Markers to Database
	void storeMarkers(final SBdb ws, final Markers wsMarkers) throws SQLException, SBException {
		getMarkers();
		for (int i=0; i<wsMarkers.getSize(); i++) {
			final SeismicMarker wsMarker = wsMarkers.get(i);
			boolean found = false;
			for (int j=0; j<this.markers.getSize(); j++) {
				final SeismicMarker dbMarker = this.markers.get(j);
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

	void checkLithInterval(final LithInterval lithInt) throws InvalidFieldException {
		// Check for overlap with other LithIntervals
		for (final LithBase base: lithIntervals) {
			// The interval being checked is skipped by identity, so it never conflicts with itself
			// when it is already in lithIntervals.
			if (base instanceof LithInterval i && i != lithInt) {
				// Depths are scaled to thousandths and truncated to int before the overlap check.
				// For example 12.3456 becomes 12345, so differences smaller than 0.001 are lost.
				final int nzTD = (int) (i.getTopDepth() * 1000.0);
				final int nzBD = (int) (i.getBaseDepth() * 1000.0);
				final int cTD = (int) (lithInt.getTopDepth() * 1000.0);
				final int cBD = (int) (lithInt.getBaseDepth() * 1000.0);
				try {
					SB.checkOverlap(nzTD, nzBD, cTD, cBD);
				} catch (SBException sbe) {
					throw new InvalidFieldException(sbe.getMessage() + i);
				}
			}
		}
	}

	
	/**
	 * Plain intervals are stored before qualifiers, so the qualifier pass compares against a list
	 * that already holds the newly added intervals. Only the first wsLiths element is passed to
	 * observers, and observers are not notified when wsLiths is empty.
	 */
	void storeLithology(SBdb ws, final List<LithBase> wsLiths) throws SQLException, SBException, InvalidFieldException {
		// Add any Lithologies that do not already exist
		getLithIntervals();
		for (final LithBase wsLith: wsLiths) {
			if (wsLith instanceof LithQualifier) {
				continue;
			}
			boolean found = false;
			// Anything that is not a LithQualifier is cast to LithInterval, so any other LithBase
			// subtype here throws ClassCastException.
			final LithInterval wsLithInterval = (LithInterval)wsLith; 
			for (final LithBase dbLith: lithIntervals) {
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
					throw new InvalidFieldException("Error storing interval: " + wsLithInterval + ": "
											+ e.getMessage()+ "\nCheck for overlapping intervals.");
				}
				insertLithInterval(new LithInterval(db, wellID, wsLithInterval));
			}		
		}
		// Add any qualifiers that do not already exist.  
		// Done after "normal" Intervals.
		for (final LithBase wsLith: wsLiths) {
			if (wsLith instanceof LithQualifier wsQual) {
				boolean found = false;
				for (final LithBase dbLith: lithIntervals) {
					if (dbLith instanceof LithQualifier dbQual) {
						// Two qualifiers count as duplicates only when the sort entry, lith code,
						// alignment, qualifier type and plot position all match.
						if (dbQual.getSortEntry().equals(wsQual.getSortEntry())
							&& dbQual.getLithCode() == wsQual.getLithCode() 
							&& dbQual.alignment == wsQual.alignment 
							&& dbQual.qType == wsQual.qType
							&& wsQual.xPlotPos == dbQual.xPlotPos) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					insertLithInterval(new LithQualifier(db, wellID, wsQual));
				}
			}			
		}
		if (wsLiths.size() > 0) {
			setChanged();
			notifyObservers(wsLiths.get(0));
		}
	}

	// **************** Access functions ****************
		
	public Coreshift getCoreShift() throws SQLException {
		if (coreShift == null) {
			coreShift = new Coreshift(db, wellID);
		}
		return coreShift;
	}

	public CoreShift getCoreShiftObj() throws SQLException {
		if (coreShift == null) {
			coreShift = new Coreshift(db, wellID);			
		}
		return coreShift.getCoreShiftCopy();
	}

	
	public void updateCoreShift(final CoreShift coreshift) throws SQLException, SBPermissionException {
		if (!canWrite(db)) {
			throw new SBPermissionException(getDeniedReason(true));
		}
		// coreShift is not loaded here, so getCoreShift or storeCoreshift must have run first,
		// otherwise this throws NullPointerException.
		coreShift.update(wellID, coreshift);
	}

	/**
	 * Returns the core number of the last core in the list whose top-to-base range contains depth,
	 * or "" if none matches or cores is null. The scan stops at the first core whose base lies
	 * below depth, which assumes cores.getList() is sorted by depth. A depth that falls exactly on
	 * a shared boundary picks the later core.
	 */
	public String getCoreNumber(final double depth) {
		if (cores != null) {
			CoredInterval foundCore = null;
			for (final CoredInterval core: cores.getList()) {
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
			return "";
		}
		return "";
	}

	
	void setAnalysesLoaded() {
		analysesLoaded = true;
	}

	
	public Curves getCurves() throws SQLException						{
		if (curves == null) {
			curves = new Curves(db, getWellID());
		}		
		return curves;
		
	}

	/**
	 * WITSML services are set up only on the call that first loads curves. If curves were already
	 * loaded through getCurves, WITSML curves are not attached here unless
	 * getWitsmlCurveHeaderService ran. The combined service is returned only when WITSML holds at
	 * least one curve.
	 */
	public WellCurveService getCurveService() throws SuppressedSQLException {
		if (curves == null) {
			try {
				curves = getCurves();
				if (db.hasWITSML()) {
					witsmlCurveHeaderService = new WitsmlCurveHeaderService(db, wellID);
					witsmlCurveService = new WitsmlCurveService(
							wellID, witsmlCurveHeaderService, db.getWebServiceDescriptionService());
				}
			} catch (SQLException e) {
				// The SQLException is rethrown unchecked and without rollback, so this getter can
				// keep its narrower throws clause.
				throw SuppressedSQLException.withoutRollback(e);
			}
		}
		if (witsmlCurveService != null && witsmlCurveService.getCurveCount() > 0) {
			return new CombinedWellCurveService(new WellCurveService[] { curves, witsmlCurveService });
		} else {
			return curves;
		}
	}

	/**
	 * Creating the header service also creates the matching curve service, so
	 * getWitsmlCurveService returns non-null after this call.
	 */
	public WitsmlCurveHeaderService getWitsmlCurveHeaderService() throws SQLException {
		if (witsmlCurveHeaderService == null) {			
			witsmlCurveHeaderService = new WitsmlCurveHeaderService(db, wellID);
			witsmlCurveService = new WitsmlCurveService(
					wellID, witsmlCurveHeaderService, db.getWebServiceDescriptionService());
		}
		return witsmlCurveHeaderService;
	}

	public WitsmlCurveService getWitsmlCurveService() {
		return witsmlCurveService;
	}

	public void addCurve(final Curve curve) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		// curves must already be loaded, for example by getCurves, or this throws
		// NullPointerException.
		curves.add(curve);
	}

	public void addAndStoreCurves(final Collection<Curve> newCurves) throws SBPermissionException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		for (final Curve curve: newCurves) {
			curves.add(curve);
			// Each curve is committed on its own, so a failure partway leaves the earlier curves
			// stored. Listeners are notified once, after all curves are added.
			db.commit();
		}
		curves.notifyListeners();
	}

	public void updateCurve(final Curve updatedCurve) throws SBPermissionException, SQLException, SuppressedSQLException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "well", true));
		}
		curves.updateCurve(updatedCurve);
	}

	
	public void setDataChanged() {
		setChanged();
	}

	
	// **************** Merge Samples ****************

	public void mergeSamples(final Sample donor, final Sample target) throws SQLException, SBException, SBPermissionException {
		// Database rows, in-memory analyses and the sample list change together under the samples
		// lock. Interpretations are updated after the lock is released.
		synchronized (samples) {
			mergeSamplesDB(donor, target);
			target.mergeAnalyses(donor);
			samples.samples.remove(donor);
		}
		loadInterps();
		for (final WellInterp wellInterp: interps) {
			wellInterp.mergeSamples(donor, target);
		}
		setChanged();
	}

	

	private void mergeSamplesDB(final Sample donor, final Sample target) throws SQLException, SBException, SBPermissionException {
		try (final Statement stmt = db.getDatabase().createStatement()) {
			if (!canWrite(db,stmt)) {
				throw new SBPermissionException(getDeniedReason(db, "well", true));
			}
			// Copy analyses of second sample
			String sql = "INSERT INTO " + db.DBTableName("SMPDTL") + " (" +
					"well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal," +
					Audit.sqlFieldString() + ") SELECT well_id," + target.getSampID() + ",analy_id,picker,source,barren," +
					"fov,weight,coarse,medium,fine,notes,proximal,distal," + Audit.sqlFieldString() +
					" FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			// Donor analyses are copied to the target before the donor rows are deleted. Run
			// mergeSampleCheckConflicts first, because an analysis suite held by both samples
			// would be copied twice.
			stmt.executeUpdate(db.modQuery(sql));
		
			// Move Taxon Occurrences
			sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			// Every table below is repointed from donor to target before donor.delete, so no row
			// is left referring to the deleted sample.
			stmt.executeUpdate(db.modQuery(sql));
		
			// Delete analyses of second sample
			sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Move any Biozone intervals with either end at this sample
			sql = "UPDATE " + db.DBTableName("IGD") + " SET top_id=" + target.getSampID() +
					" WHERE top_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("IGD") + " SET base_id=" + target.getSampID() +
					" WHERE base_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Move any Paleoenvironments with either end at the sample
			sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET top_id=" + target.getSampID() +
					" WHERE top_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET base_id=" + target.getSampID() +
					" WHERE base_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Move any Lithostratigraphy shifts with either end at the sample
			sql = "UPDATE " + db.DBTableName("IGD_LSTRAT") + " SET top_id=" + target.getSampID() +
					" WHERE top_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("IGD_LSTRAT") + " SET base_id=" + target.getSampID() +
					" WHERE base_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any comments on donor
			sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET usamp_id=" + target.getSampID() +
					" WHERE usamp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Update any comments on donor
			sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET lsamp_id=" + target.getSampID() +
					" WHERE lsamp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Update any events on donor
			sql = "UPDATE " + db.DBTableName("EVENTS") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any sequence pick on donor
			sql = "UPDATE " + db.DBTableName("SQPICK") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any fault on donor
			sql = "UPDATE " + db.DBTableName("FAULTS") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));

			// Update any lith data on donor
			sql = "UPDATE " + db.DBTableName("SBSLITH") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		
			// Update any age data on donor
			sql = "UPDATE " + db.DBTableName("SBSSR") + " SET samp_id=" + target.getSampID() +
					" WHERE samp_id=" + donor.getSampID() + " AND well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
		}
		// Finally delete donor
		donor.delete(wellID);
		db.updateAuditTrail("SAMPLE", "MERGE " + donor + " with " + target + " in " + this.toString() + " [" + wellID + "]");
	}

	// **************** Merge Conflict Check ****************
	
	public String mergeSampleCheckConflicts(final int sample1, final int sample2) throws SQLException {
		try (final Statement stmt = db.getDatabase().createStatement()) {
			// Check if both samples contain the same analyses
			String table = db.DBTableName("SMPDTL");
			String sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
					"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
					" AND d1.well_id=d2.well_id " + " AND d1.analy_id=d2.analy_id";
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain analyses from the same suite";
			}			

			// Check if both samples are the tops of intervals of the same type
			table = db.DBTableName("IGD");
			sql = "SELECT d1.top_id, d1.igd_type, d1.sch_id AS sch_id1, d2.sch_id AS sch_id2 FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.igd_type=d2.igd_type AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				final int igdType = rs.getInt("igd_type");
				final int schID1 = rs.getInt("sch_id1");
				final int schID2 = rs.getInt("sch_id2");
				// Type 4 is biozones, which only conflict within the same scheme
				if (igdType != IGDInterval.IGD_BIOZONE) {
					return "Both samples contain " + IGDInterval.getIGDName(igdType) + " intervals";
				}
				if (schID1 == schID2) {
					return "Both samples contain biozone intervals of the same scheme.";
				}
			}
		
			// Check if both samples are the tops of Lithostratigraphy Intervals
			table = db.DBTableName("IGD_LSTRAT");
			sql = "SELECT d1.top_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.top_id=" + sample1+ " AND d2.top_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain Lithostratigraphy intervals";
			}
		
			// Check if both samples are the tops of Paleoenv Intervals
			table = db.DBTableName("IGD_ENV");
			sql = "SELECT d1.top_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.top_id=" + sample1 + " AND d2.top_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.interp_id=d2.interp_id AND d1.well_id=d2.well_id ";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain palaeoenvironments of the same type";
			}
		
			// Check for comments of the same analyst against both samples
			table = db.DBTableName("BCMMNTS");
			sql = "SELECT d1.usamp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.usamp_id=" + sample1 + " AND d2.usamp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id AND d1.disc_id=d2.disc_id AND d1.analyst=d2.analyst";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain comments of the same analyst";
			}
		
			// Check for duplicate events
			table = db.DBTableName("EVENTS");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id AND d1.ev_id=d2.ev_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain the same events";
			}

			// Check for conflicting Fault data
			table = db.DBTableName("FAULTS");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain fault data";
			}

			// Check for conflicting Lithology
			table = db.DBTableName("SBSLITH");
			// Lithology and age rows conflict whenever both samples have any, whatever the
			// interpretation.
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id ";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain sample lithologies";
			}

			// Check for conflicting Sample Age Data
			table = db.DBTableName("SBSSR");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id ";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain sample age data";
			}

			// Check for conflicting Sequence Pick
			table = db.DBTableName("SQPICK");
			sql = "SELECT d1.samp_id FROM " + table + " d1," + table + " d2 " +
				"WHERE d1.samp_id=" + sample1 + " AND d2.samp_id=" + sample2 + " AND d1.well_id=" + wellID +
				" AND d1.well_id=d2.well_id  AND d1.interp_id=d2.interp_id";
			rs = stmt.executeQuery(db.modQuery(sql));
			if (rs.next()) {
				return "Both samples contain sequence pick data";
			}
		}
		return null;
	}

	

	/**
	 * @return true if any of the depth related tables holds a row for this well
	 * @throws SQLException
	 */
	public boolean hasDepthData() throws SQLException {
		// Returns false without querying when the database is not connected.
		boolean hasDepth = false;
		if (!db.isConnected()) {
			return hasDepth;
		}
		try (Statement stmt = db.getDatabase().createStatement();) {
			String tables[] = { "SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT", "INTCMMNTS", "LOCNODE", "SBGS",
					"SBILITH", "SBQLITH", "WELLSMARK", "WELLTVD", "WELLTWT" };
			for (String table : tables) {
				{
					String sql = "SELECT well_id FROM " + db.DBTableName(table) + " WHERE well_id=" + wellID;
					ResultSet rs = stmt.executeQuery(db.modQuery(sql));
					if (rs.next()) {
						hasDepth = true;
						break;
					}
				}
			}
		}
		return hasDepth;
	}

	/**
	 * Update the database contents if the depth units for this well have changed
	 * @throws SQLException 
	 * @throws SBException 
	 * 
	 */
	public void updateDepthUnits() throws SQLException, SBException {
		try (Statement stmt = db.getDatabase().createStatement();) {
			// 'F' units divide existing values by 0.3048 and anything else multiplies them. This
			// assumes the header already holds the new unit; for example, 100 stored under 'F'
			// becomes about 328.08.
			String factor = header.getWellUnits() == 'F' ? "/" : "*";
			factor += "0.3048";
			String sql = "UPDATE " + db.DBTableName("samples") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id="
					+ wellID; // update samples
			int rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
			    refreshSamples(stmt);
			}
			sql = "UPDATE " + db.DBTableName("cores") + " SET top_depth=top_depth" + factor + ", base_depth=base_depth"
					+ factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("coreimage") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + " WHERE well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("coreshift") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			// rows here is the cores update count. The coreimage and coreshift counts are not
			// used.
			if (rows > 0) {
			    refreshCores(stmt);
			}
			boolean interpRefresh = false;
			sql = "UPDATE " + db.DBTableName("intcmmnts") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id="
					+ wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
				interpRefresh = true;
			}
			
			sql = "UPDATE " + db.DBTableName("locnode") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
				sql = "UPDATE " + db.DBTableName("loc") + " SET " + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id="
						+ wellID;
				stmt.executeUpdate(db.modQuery(sql));
				interpRefresh = true;
			}
			// Cached intervals are dropped unconditionally so they reload in the new units.
			lithIntervals = null;
			sql = "UPDATE " + db.DBTableName("sbgs") + " SET depth=depth" + factor + " WHERE well_id="
					+ wellID;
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
			// Clearing the cached lists forces them to reload from the converted rows.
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
			// Interpretations depend on comment and location depths, so they are refreshed only
			// when either of those tables changed.
			if (interpRefresh) {
				for (WellInterp wellInterp : interps) {
					wellInterp.refresh(stmt, this);
				}
			}
		}
	}

	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// An analyst may only be set while working offline.
		if (db!=null && db.isConnected()) { 
			throw new SBException("Attempt to set analyst on connected database for well: "+this);
		}
		header.audit.setAnalyst(analyst.getUsrID());
	}

	/*
	 *  Lithology interval methods
	 */
	public SbugsCompoundEdit addLithInterval(LithBase.Builder lithBuilder) throws SBException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "update lithology", "well", true));
		}
		assert lithBuilder != null;
		LithBase base = null;
		if (lithBuilder instanceof LithInterval.Builder builder) {
			// Snap tolerance is 0.5 or the new interval's thickness, whichever is smaller, so a
			// thin interval is never snapped across its own extent. For top 10.0 and base 10.2 the
			// tolerance is 0.2.
			double snapScale = Math.min(0.5, builder.getBaseDepth() - builder.getTopDepth());
			double nearestTop = snapScale;
			double nearestBase = snapScale;
			double origTop = lithBuilder.getTopDepth();
			double origBase = builder.getBaseDepth();
			// Snaps the new base down to the nearest existing top just below it, and the new top
			// up to the nearest existing base just above it. Each snap only happens when it is
			// closer than the best one found so far.
			for (LithBase l : lithIntervals) {
				if (l instanceof LithInterval existing) {
					// The nearness test measures against the unsnapped base, but the range tests
					// use the current builder, which may already have been rebuilt by an earlier
					// match.
					if (Math.abs(existing.getTopDepth() - origBase) < nearestTop && existing.getTopDepth() - builder.getBaseDepth() < snapScale && existing.getTopDepth() > builder.getBaseDepth()) {
						builder = new LithInterval.Builder(db, builder.getTopDepth(), builder.getLithology(), existing.getTopDepth());
						nearestTop = Math.abs(existing.getTopDepth() - origBase);
					}
					// The nearness test uses the builder's current top, while nearestBase is
					// recorded against the unsnapped top.
					if (Math.abs(existing.getBaseDepth() - builder.getTopDepth()) < nearestBase && existing.getBaseDepth() - builder.getTopDepth() < snapScale && existing.getBaseDepth() < builder.getTopDepth()) {
						builder = new LithInterval.Builder(db, existing.getBaseDepth(), builder.getLithology(), builder.getBaseDepth());
						nearestBase = Math.abs(existing.getBaseDepth() - origTop);
					}
				}
			}
			LithInterval interval = builder.build();
			base = interval;
			try {
				checkLithInterval(interval);
			}
			catch (InvalidFieldException e) {
				throw new SBException(e.getMessage());
			}
			LithInterval above = null;
			LithInterval below = null;
			// Finds existing intervals of the same lithology that touch the new interval from
			// above or below, so the result can be merged into them rather than stored as a
			// separate row.
			for (LithBase l : lithIntervals) {
				if (l instanceof LithInterval lith) {
					if (lith.isNeighbourAbove(interval) && lith.getLithCode() == interval.getLithCode()) {
						above = lith;
					}
					if (lith.isNeighbourBelow(interval) && lith.getLithCode() == interval.getLithCode()) {
						below = lith;
					}
				}
			}
			SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
			// With exactly one matching neighbour, that neighbour is stretched to cover the new
			// interval and no new row is added.
			if (above != null ^ below != null) {
				// one neighbour
				if (above != null) {
					edit.addEdit(new LithBaseEdit(above, new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(), interval.getBaseDepth()).build()));
				}
				if (below != null) {
					edit.addEdit(new LithBaseEdit(below, new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
				}
				return edit;
			}
			else if (above != null && below != null) {
				// two neighbours 
				edit.addEdit(new LithBaseEdit(below, null));
				edit.addEdit(new LithBaseEdit(above, null));
				edit.addEdit(new LithBaseEdit(null, new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
				return edit;
			}
		}
		// Qualifiers, and intervals with no neighbour of the same lithology, are added as a plain
		// insert.
		if (base == null) {
			base = lithBuilder.build();
		}
		// The returned edit is not yet performed; callers must call doEdits on it.
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
		edit.addEdit(new LithBaseEdit(null, base));
		return edit;
	}

	/**
	 * Adds and stores a lithology interval - no user interaction.
	 * The lith must not be a qualifier. Where the new interval overlaps an
	 * existing interval, its top or base depth is trimmed to that interval's bound.
	 * @param lith
	 * @param topDepth
	 * @param baseDepth
	 */
	public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) throws SBException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "add lithology interval", "well", true));
		}
		assert !lith.isQual();
		// Swaps the bounds so that topDepth is never greater than baseDepth.
		if (topDepth > baseDepth) {
			double temp = baseDepth;
			baseDepth = topDepth;
			topDepth = temp;
		}
		LinkedList<LithInterval> intervals = new LinkedList<>();
		for (LithBase l : getLithIntervals()) {
			if (l instanceof LithInterval) {
				intervals.add((LithInterval) l);
			}
		}
		// Relies on getLithIntervals returning intervals ordered by depth, since the previous and
		// next elements are treated as the depth neighbours.
		ListIterator<LithInterval> it = intervals.listIterator(0);
		while (it.hasNext()) { // trim the new interval where it overlaps an existing one
			LithInterval existing = it.next();
			if (topDepth > existing.getTopDepth() && topDepth < existing.getBaseDepth()) {
				// Calling next here advances the iterator. The top is only moved down to the
				// existing base when that does not pass the next interval's base. Only the first
				// overlap found is handled.
				if (!it.hasNext() || (it.next()).getBaseDepth() > baseDepth)  {
					topDepth = existing.getBaseDepth(); // revise topDepth
				}
				break;
			}
			if (baseDepth > existing.getTopDepth() && baseDepth < existing.getBaseDepth()) {
				// Steps back over the element just returned, so the following previous() yields
				// the interval above the overlapping one.
				it.previous(); //skip overlapping
				// The base is only moved up to the existing top when the interval above lies above
				// the new top, or when there is none.
				if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth) {
					baseDepth = existing.getTopDepth(); // revise base depth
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
	 * Fill the gap between two consecutive lithology intervals that contains
	 * depth with an interval of the given Lithology. Returns null if depth does
	 * not lie in such a gap.
	 * @param lith
	 * @param depth
	 * @return the performed edit, or null
	 * @throws SBPermissionException
	 */
	public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		assert !lith.isQual();
		LithInterval.Builder builder = null;
		LithInterval lastInterval = null;
		for (LithBase base : getLithIntervals()) {
			if (base instanceof LithInterval interval) {
				if (lastInterval == null) {
					lastInterval = interval;
				}
				else {
					// Only a strict gap between one interval's base and the next interval's top
					// qualifies. A depth exactly on a bound, above the first interval or below the
					// last yields null. If several gaps match, the last one found wins.
					if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
						builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
					}
					lastInterval = interval;
				}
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
	 * Update the lithology of a single lithology interval. The interval is deleted
	 * and re-added with the new lithology, so it is merged with an adjacent interval
	 * of the same lithology.
	 * @param interval
	 * @param newLithology
	 * @throws SBException 
	 * @throws SQLException 
	 * @throws SBPermissionException 
	 */
	public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology) throws SBException, SQLException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		assert newLithology != null && !newLithology.isQual();
		// The deletion must be applied before the re-add, so the re-added interval does not see
		// the old one as a same-lithology neighbour or overlap it.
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
	 * Move the lithology interval boundary at currentDepth to newDepth. Depths within
	 * 0.5 of an interval bound are taken as that bound. The possibilities are:
	 * <ul>
	 *     <li> no interval has a bound at currentDepth - null is returned.</li>
	 *     <li> one interval has a bound at currentDepth and newDepth lies outside it - an interval
	 *          of its lithology is added between currentDepth and newDepth.</li>
	 *     <li> otherwise the intervals sharing the boundary have their bound moved to newDepth.</li>
	 * </ul> 
	 * @param currentDepth
	 * @param newDepth
	 * @throws SQLException
	 * @throws InvalidFieldException 
	 */
	public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth) throws SQLException, InvalidFieldException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		LithInterval above = null;
		LithInterval below = null;
		// Both the current and the new depth are matched to interval bounds within 0.5. newDepth
		// is snapped to a bound so that moving a boundary onto an existing one leaves no sliver.
		for (LithBase base : lithIntervals) {
			if (base instanceof LithInterval lith) {
				// A top at currentDepth marks the interval below the boundary. It takes
				// precedence, so one interval is never both above and below.
				if (Math.abs(lith.getTopDepth() - currentDepth) < 0.5) {
					below = lith;
				}
				else if (Math.abs(lith.getBaseDepth() - currentDepth) < 0.5) {
					above = lith;
				}
				if (Math.abs(lith.getTopDepth() - newDepth) < 0.5) {
					newDepth = lith.getTopDepth();
				}
				else if (Math.abs(lith.getBaseDepth() - newDepth) < 0.5) {
					newDepth = lith.getBaseDepth();
				}

			}
		}
		if (above == null && below == null) { // not on an interval boundary
			return null;
		}
		// A move that would pass the far bound of an adjoining interval is rejected rather than
		// letting that interval disappear.
		if (above != null && newDepth < above.getTopDepth()) {
			throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + above);
		}
		if (below != null && newDepth > below.getBaseDepth()) {
			throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + below);
		}
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
		// With only one interval at the boundary and newDepth outside it, a new interval of that
		// lithology is added to fill the space, rather than the bound being moved.
		if (above == null ^ below == null) {
			LithInterval.Builder temp = null;
			if (above != null && (!(newDepth > above.getTopDepth()) || !(newDepth < above.getBaseDepth()))) {
				temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
			}
			else if (below != null && (!(newDepth > below.getTopDepth()) || !(newDepth < below.getBaseDepth()))) {
				temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
			}
			if (temp != null) {
				try {
					return addLithInterval(temp);
				}
				catch (SBException e) {
					throw new InvalidFieldException(e.getMessage());
				}
			}
		}

		// The edits are ordered so that, when performed, the interval shrinking to newDepth is
		// changed before the one growing toward it, which avoids a momentary overlap.
		if (newDepth < currentDepth) {
			// update base above
			if (above != null) {
				edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
			}
			if (below != null) {
				edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
			}
		}
		else {
			// update top below
			if (below != null) {
				edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
			}
			if (above != null) {
				edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
			}
		}
		return edit;
	}

	/**
	 * Fills every gap wider than 0.1 between consecutive non-qualifier intervals with the given
	 * lithology. Gaps of 0.1 or less are left as they are. The edits are performed before
	 * returning.
	 */
	public AbstractUndoableEdit fillLithIntervals(Lithology lithology) throws SBException, SQLException {
		assert lithology != null;
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
		LithInterval lastLith = null;
		for (LithBase base : lithIntervals) {
			// Any entry that is not a qualifier is assumed to be a LithInterval.
			if (base instanceof LithQualifier) {
				continue;
			}
			LithInterval interval = (LithInterval) base;
			if (lastLith == null) {
				lastLith = interval;
			}
			else {
				if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
					edit.addEdit(addLithInterval(new LithInterval.Builder(db, lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
				}
				lastLith = interval;
			}
		}
		edit.doEdits();
		return edit;
	}

	/**
	 * An UndoableEdit that deals with changes (delete, insert, replace) in lithology
	 * intervals and qualifiers of this well. A null original means an insert, a null
	 * new one means a delete, and both non-null mean a replacement.
	 */
	class LithBaseEdit extends SbugsEdit {

		final LithBase originalLith;
		final LithBase newLith;
		final String presentationName;

		/**
		 * Construct a change to a lithology interval
		 * @param originalInterval
		 * @param newInterval
		 */
		private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
			this.originalLith = originalInterval;
			this.newLith = newInterval;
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
				// Changes are committed per edit. SQL or other errors are only reported, and the
				// undo state still advances.
				Well.this.db.commit();
				Well.this.setChanged();
				// Observers receive the interval now in place, or the removed one after a pure
				// insert is undone.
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

		/**
		 * Delete the specified Lithbase and remove it from the list.
		 * @param lithBase
		 * @throws SQLException
		 * @throws SBException 
		 */
		private void deleteAction(LithBase lithBase) throws SQLException, SBException {
			lithBase.delete(Well.this.getWellID(), null);
			Well.this.lithIntervals.remove(lithBase);
		}

		/**
		 * Insert lithBase in the list and store it.
		 * @param lithBase
		 * @throws SQLException
		 */
		private void insertAction(LithBase lithBase) throws SQLException {
			// Marked as not stored so that store writes it again, since it may be a previously
			// deleted object being reinserted.
			lithBase.status = SbugsStatus.NOTSTORED;
			if (lithBase instanceof LithInterval) {
				Well.this.insertLithInterval((LithInterval) lithBase);
			}
			else if (lithBase instanceof LithQualifier) {
				Well.this.insertLithInterval((LithQualifier) lithBase);
			}
			lithBase.store(Well.this.getWellID());
		}

		/**
		 * Perform the edit.
		 * @throws SBException 
		 * @throws SQLException 
		 */
		public void doEdit() throws SBException, SQLException {
			redo();
		}

		@Override
		public String getPresentationName() {
			return presentationName;
		}
	}
}
