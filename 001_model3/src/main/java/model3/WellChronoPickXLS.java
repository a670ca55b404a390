package model3;

import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import model3.IGDIntervalZone.Builder;
import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class WellChronoPickXLS implements ImportFileReader {

	/**
	 * @return the type
	 */
	@Override
	public ImportFileReaderType getType() {
		return ImportFileReaderType.PETREL_CHRONO;
	}

	@Override
	public ImportFileReaderColumn[] getColumns() {
		return COLUMNS;
	}

	// columns
	static final int COL_WELL_CODE = 0;
	static final int COL_WELL_NAME = 1;
	static final int COL_PICK = 2;
	static final int COL_MD = 3;
	static final int COL_UNITS = 4;
	static final int COL_KIND = 5;

	// column types
	final static ImportFileReaderColumn[] COLUMNS = { new ImportFileReaderColumn(COL_WELL_CODE, false,"UWBI"),
			new ImportFileReaderColumn(COL_WELL_NAME, true, "Wellbore name"),
			new ImportFileReaderColumn(COL_PICK, true, "Pick Name"),
			new ImportFileReaderColumn(COL_MD, true, "Pick Depth"), new ImportFileReaderColumn(COL_UNITS, true, "Depth Unit"),
			new ImportFileReaderColumn(COL_KIND, true, "Pick Kind"), };

	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

	final SBdb ws;

	public WellChronoPickXLS() {
		ws = null;
	}

	/**
	 * @param workspace
	 * @param file
	 * @param dataTypes
	 * @param dbScheme
	 * @throws util.gridreader.GridReaderException
	 * @throws util.SBException
	 * @throws util.SBPermissionException
	 * @throws java.sql.SQLException
	 * @throws util.InvalidFieldException
	 */
	public WellChronoPickXLS(SBdb workspace, final File file, final Set dataTypes, IGDScheme dbScheme)
			throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {

		this.ws = workspace;

		// grab default IGD scheme we will store things under
		IGDScheme scheme = IGDScheme.copyToWorkspace(workspace, dbScheme);
		if (scheme == null) {
			final String unassignedSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_CHRONOSTRAT) + " (undefined)";
			scheme = workspace.addIGDScheme(IGDInterval.IGD_CHRONOSTRAT, unassignedSchemeName, "");
		} else
			workspace.addIGDScheme(scheme);

		GridReader in = null;
		WsWell well = null;
		WellInterp wellInterp = null;
		int col;

		boolean firstRow = true;

		String cell;
		ImportFileReaderColumn colType;

		double depth = 0;

		double totalDepth = 0.0;
		List<Builder> topBuilders = new LinkedList<>();
		List<Builder> baseBuilders = new LinkedList<>();
		// reuse dataTypes to keep track of well datums,zones

		dataTypes.add(Integer.valueOf(SBdb.DTCHRONO));

		try {
			in = GridReader.getGridReader(file.getPath(), null);

			while (in.nextRow()) {

				if (firstRow) {
					firstRow = false;
					col = 0;
					while ((cell = in.getNextCell()) != null) {
						setArrayIndex(cell, col++);
					}
					String s = checkColumns();
					if (s != null)
						throw new SBException("Warning: columns incorrect for this reader: " + s);
				} else {
					col = 0;

					/* reset for well */
					String WellCode,WellName,Pick,unitsString,DepthString;				
					WellCode = WellName = Pick = unitsString =DepthString=null;
					boolean chrono =false;
				
					while ((cell = in.getNextCell()) != null) {
				

						colType = this.getColumn(col++);
						if(colType ==null)
							continue; 
						switch(colType.colNumber) {
						case COL_WELL_CODE:
							WellCode = cell;
							break;
						case COL_WELL_NAME:
							WellName = cell;
							break;
						case COL_PICK:
							Pick = cell;
							break;
						case COL_MD:
							DepthString= cell;							
							break;
						case COL_UNITS:
							unitsString = cell;							
						// A COL_UNITS cell has no break, so it is also tested as a pick kind; a
						// units cell reading "CHRONOSTRATIGRAPHY" would mark the row as chrono.
						case COL_KIND: 
							if(cell.equalsIgnoreCase("CHRONOSTRATIGRAPHY")) {
								chrono = true;
							}
						}
						
					}
					
					// Only rows whose kind cell is "CHRONOSTRATIGRAPHY" are loaded; every other
					// row is skipped without touching the current well.
					if(!chrono) {
						continue; //ignore load we dont want 
					}else {
						// Units default to metres when the column is absent; only the first letter
						// of the unit text is passed to the conversion.
						char units='M';
						if(unitsString !=null && !unitsString.isEmpty()) {
							units = unitsString.toUpperCase().charAt(0);
						}
						if(DepthString==null ){
							continue;
						}
						
						depth =  DepthUtils.convToM(Double.parseDouble(DepthString), units);
						if(WellName ==null){
							
							throw new SBException("Well name is null");
						}
						// Rows are grouped by consecutive well name, compared ignoring case, so
						// the file must keep each well's rows together; a name seen again later
						// starts a second new well.
						if((well == null) || (!WellName.equalsIgnoreCase(well.getWellName()))) {
							
							// save prior Well
							if(well != null) {
								// Picks gathered for the previous well are turned into zones
								// before a new well is started, because addIntervals clears both
								// builder lists.
								addIntervals(scheme,well, wellInterp, topBuilders, baseBuilders, totalDepth);
							}
							well = workspace.addWellToWorkspace(0, null);
							// add well name and code
							WellHeader wh = well.getHeader(); 
							wh.setWellUnits(units);
							wh.setDatum(WellDatum.ROTARY_TABLE.getDbInt());
							wh.setWellName(WellName); 
							wh.setWellCode(WellCode);
							well.loadInterps();
							wellInterp = well.getInterp(0)	;
							// Total depth is per well, so it is reset here; a TD row only counts
							// for the well that is current when it is read.
							totalDepth = 0.0;
						}
						if(StringUtils.equalsAnyIgnoreCase(Pick, "Total Depth")
								|| StringUtils.equalsAnyIgnoreCase(Pick, "TD")){
							totalDepth = depth;
						}else if(well !=null) {

							
							// Base picks are held apart and only matched to tops in addIntervals,
							// once every pick of the well is known.
							if(Pick.toLowerCase().endsWith(" base") ) {//save it for after we get all the tops
								final Builder builder = addBuilder(well,depth,scheme, Pick);
								if (builder != null) {
									baseBuilders.add(builder);
								}
							}else {
								final Builder builder = addBuilder(well,depth,scheme, Pick);
								if (builder != null) {
									topBuilders.add(builder);	
								}
							}								
						}
										
					}
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		if(well !=null) {
			
			// The last well in the file is flushed here, since no later row triggers the save
			// inside the loop.
			addIntervals(scheme,well, wellInterp, topBuilders, baseBuilders, totalDepth);
			
			// update status
			for(final Iterator<Well> it = workspace.getWellIterator(); it.hasNext();) {
				well = (WsWell) it.next();
				well.updateStatus();
			}
		}
	}
	private Builder addBuilder(Well well, double topDepth, IGDScheme scheme, String pick)
			throws SBPermissionException, SampleInsertException, SQLException {
		Sample topSample = well.getSample(topDepth, "LOG", true);
		if (topSample == null) {
			topSample = well.addSample(topDepth, SampleType.LOG, null);
		}
		pick = pick.trim();
		// Strips Top/TOP/Base/BASE so a top and its base reduce to the same unit name, e.g. "Brent
		// Top" and "Brent Base" both become "Brent".
		pick = pick.replace("Top", "").replace("TOP", "").replace("Base", "").replace("BASE", "").replace("  ", "")
				.trim(); // can't have
															// pick Top or Base

		IGDUnitBase unit = scheme.findUnitBase(pick);

		int unitHier = 0;
		if (unit == null) {
			// TODO: the user should be asked whether to create a new unit, and
			// store it in the
			// unit definition
			System.out.println("Warning: for well: " + well + "\tCould not find unit for: " + pick
					+ "\tAdding as informal.");
			// With no matching unit, the pick is stored at the informal hierarchy level of the
			// scheme and carries only its informal name.
			unitHier = IGDIntervalZone.getNHier(scheme.getIGDType(), true); // informal
		} else
			unitHier = unit.getHier();

		// Top and base start as the same sample; addIntervals sets the real base sample later.
		final Builder builder = new IGDIntervalZone.Builder(ws, // SBdb
				IGDInterval.IGD_CHRONOSTRAT, // IGD type
				topSample, // top sample
				topSample, // base sample
				unitHier, // hier
				scheme.getSchID() // scheme ID
		).uppInf(pick) // informal name from pick
				.topBnd(3).baseBnd(3);

		if (unit != null) {
			builder.uppZone(unit.getUnitID());
		}

		return builder;
	}

	private void addIntervals(final IGDScheme scheme, final Well well, final WellInterp wellInterp,
			final List<Builder> tops, final List<Builder> bases, double totalDepth)
			throws SBPermissionException, SBException, SQLException {
		// match  tops and bases
		
		// get last tops sample as the base sample for last pick
		Sample baseSampleTD = null;
		// A total depth below about 0.003 is taken as unset; the last base pick, or failing that
		// the last top pick, then closes the deepest zone.
		if(totalDepth < 0.0029f) { //well depth not set
			if(bases.size() >0) {
				baseSampleTD = bases.getLast().getTopSample() ;
			}else {
				// Throws when a well has no tops and no bases, since getLast on an empty list
				// fails.
				baseSampleTD = tops.getLast().getTopSample() ;
			}
		}else {
			baseSampleTD = well.getSample(totalDepth, "LOG", true);
			if (baseSampleTD == null) {
				baseSampleTD = well.addSample(totalDepth, SampleType.LOG, null);
			}
		}
		boolean removedTop = true;
		// The scan restarts after removing a top whose base has the same sample, because removal
		// shifts the indices of both lists.
		while(removedTop) {
			removedTop=false;
			foundTop:
			for (int i = 0; i < tops.size(); i++) {
				Builder top = tops.get(i);
				foundBase:
				for (int j = 0; j < bases.size(); j++) {
					Builder base = bases.get(j);
					// compare 
					if (top.getName().equalsIgnoreCase(base.getName())) {
						// same marker
						if(top.getTopSample().equals(base.getTopSample())) {
							
							bases.remove(j);
							tops.remove(i);
							removedTop = true;
							break foundTop; // same mark
							
						}else {
							
							// A matching base at another depth becomes this top's base, and only
							// the first matching base is used for each top.
							top.baseSample(base.getTopSample());
							bases.remove(j);						
							break foundBase; // same mark deeper marker for base							
						}	
					} // not same marker try again
				} 
			} // found all tops'
		}// removed all same tops and base
		// Bases with no top of the same name are only reported and are not stored as zones.
		if(bases.size() >0) {
			System.out.println("\n ** Warning: bases left:" + bases.size());
			for(int i=0; i < bases.size(); i++) {
				System.out.println(bases.get(i).getName());
			}
		}
		
		
		// update builder as needed for base sample
		int lastHier =0; // dont think this is used
		for (int i = 0; i < tops.size(); i++) {
			Builder top = tops.get(i);
			// may or may not be specified
			// next top at the same or a higher level
			Builder baseb = null;
			// Each top ends at the next top at the same or a shallower hierarchy level, or at the
			// base from a matched base pick when that comes first. Deeper levels nest inside it.
			j: for (int j = i + 1; j < tops.size(); j++) {
				if (tops.get(j).getHier() <= top.getHier()) {
					baseb = tops.get(j);
					break j;
				}				
			}
			Sample base = (baseb == null) ? baseSampleTD : baseb.getTopSample();
			if (top.getBaseSample().equals(top.getTopSample())
					|| base.getDepth() < top.getBaseSample().getDepth()) {
				top.baseSample(base);
			}
		}
		
		// save tops
		for (Builder builder : tops) {
			try {
								wellInterp.addZone(builder, well);
			} catch (final InvalidFieldException ex) {
				// probably nested too deep, try again with increased level
				boolean inserted = false;
				// On rejection the zone is retried one level deeper each time, up to the informal
				// level of the scheme, and reported if no level is accepted.
				while (!inserted && (builder.getHier() + 1) <= IGDIntervalZone.getNHier(scheme.getIGDType(), true)) {
					Builder newBuilder = new IGDIntervalZone.Builder(builder.sbdb, builder.igdType,
							builder.getTopSample(), builder.getBaseSample(), builder.getHier() + 1, builder.getSchID());
					newBuilder.uppZone(builder.getUppZone()).uppInf(builder.getName());
					builder = newBuilder;
					inserted = true;
					try {
						wellInterp.addZone(builder, well);
					} catch (final InvalidFieldException ex2) {
						inserted = false;
					}
				}
				if (!inserted) {
					System.out.println("Can't insert: " + builder.getIntervalName() + " into well: " + well.toString()
							+ "\tReason: " + ex.getMessage());
				}
			}			
		}		
		// Both lists are shared with the caller and reused for the next well, so they are emptied
		// here.
		tops.clear();
		bases.clear();
	}	
}
