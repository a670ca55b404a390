package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.sample.SampleType;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import util.SBException;
import util.SBPermissionException;

/** Holds a summary description of a well and the basic information on the analyses in the well */

public class Well extends SBRestrictable implements Comparable, com.valdetix.model3.well.Well {
	final SBdb db;
	private final int wellID;

	private final SampleList samples = new SampleList();
	WellHeader header=new WellHeader();
	private List<AnalystHeader> analystHeaders;
	List<WellInterp> interps;
	private final GrainSizeList grainSize=new GrainSizeList();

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
        if(sample.sampleLithology.getLithology().size()>0) return 22;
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

}
