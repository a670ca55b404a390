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
	 * If the shallowest analysed sample lies below newTop, the top is set to its depth;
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

		// Example: newTop 1200 with the shallowest sample at 1250 gives top 1250; newBase 1500
		// with the deepest sample at 1600 gives base 1600. The base is raised only, never lowered.
		if(topTemp<99999.0 && topTemp>newTop) {	updated=true; newTop=topTemp; }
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


}
