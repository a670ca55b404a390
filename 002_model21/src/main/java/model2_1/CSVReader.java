/*
 * Imports one grid file into the workspace as a new well named after the file, doing all its work
 * in the constructor. Rows are counted from 0: the title row registers one taxon per column, the
 * optional category row is collected, and each row from dataRow onward yields a sample, its
 * analyst detail, taxon occurrences and a comment. After the rows, collected categories are
 * applied to the taxa, the discipline's data type is recorded and the well status updated. The
 * grid reader is closed in the finally block even when an exception ends the import.
 */
package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import model2_1.api.Discipline;

import util.DepthUnits;
import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.CSVGridReader;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class CSVReader {

	/**
	 * Data-type codes supplied by the caller; it is cleared before the rows are read, so
	 * afterwards it holds only the types this file added.
	 */
	private final Set dataTypes;
	/**
	 * Passed to TaxonOcc.Builder.parseOcc for every occurrence cell of the file.
	 */
	public final HashSet<String> rejects = new HashSet<String>();
	/**
	 * Chooses the analysis type of each new Smpdtl: BARREN when true, otherwise PREPARED.
	 */
	boolean setEmptyAsBarren;
	GridReader in;
	private final SampleType defaultSampleType;

	public CSVReader( 
                SBdb db, GridReader in, 
                Set dataTypes, 
                char discID, char units, String analyst, 
                int titleRow,
                int catRow,				// if non-negative category row.
                int dataRow,
                int topColumn,
                int baseColumn,
                int samplTypeColumn,
                int analystColumn,
                int commentsColumn,
                int samplLabelColumn,
                int taxaColumn,
                int taxaColumnEnd,
                boolean useBioComments,
                boolean isWell,
                boolean setEmptyAsBarren,
                boolean createEmptySmpdtl,
                SampleType defaultSampleType
            ) throws SBException, SQLException, GridReaderException {

		this.in = in;
		this.dataTypes = dataTypes;
		this.setEmptyAsBarren = setEmptyAsBarren;
		this.defaultSampleType = defaultSampleType;

		if ( db.getnLoadedWells() == 0 ) {
			dataTypes.clear();
		}

		String fileName = in.getFileName();
		WsWell well = db.addWellToWorkspace( 0, fileName );
		// Strips the directory and extension, e.g. "/data/W12.csv" gives well name "W12".
		String wellCode = fileName.substring( fileName.lastIndexOf(File.separatorChar) + 1, fileName.lastIndexOf('.') );
		well.getHeader().setWellName( wellCode );
		well.getHeader().setWellCode( Well.makeCode( wellCode ) );
		well.getHeader().setWellUnits( units );
		if ( !isWell ) {
			// getSample negates depths for wells of type 'O'.
			well.getHeader().setType('O');
		}
		// Called for its loading side effect; the result is discarded.
		well.getSamples(); // make sure they are loaded.
		well.loadInterps();
                
		List<String> categories = null;
		try { 
			
			dataTypes.clear();

			int nRow = 0;
			while ( in.nextRow() ) { 
				if ( nRow == titleRow ) {
					parseTitles( db, taxaColumn );
				} else if ( nRow == catRow ) {
					categories = parseCategories( taxaColumn );
				} else if ( nRow >= dataRow ) { 
					Double topDepth = null;
					Double baseDepth = null;
					String label = "";
					String sampleTypeString = null;
					Sample sample = null;
					Smpdtl smpdtl = null;
					String comment = null;
					char sampleUnits = units;
					int col = 0;
					String cell;
					// An empty cell still advances col, keeping column indices aligned with the
					// title row.
					while ( (cell = in.getNextCell(false)) != null ) {
						if ( cell.isEmpty() ) { 
							++col;
							continue;
						} 
						// A hyphen after the first character marks a range such as "100-120" (top
						// 100, base 120); a leading minus is not a range. When one depth column is
						// -1 it takes the other's index, so later rows treat that column as both
						// top and base.
						if ( (col == topColumn || col == baseColumn) && cell.indexOf("-") > 0 ) { 
							topDepth = DepthUtils.parseDepthString( cell.substring(0, cell.indexOf("-") ) );
							baseDepth = DepthUtils.parseDepthString( cell.substring(cell.indexOf("-") + 1, cell.length() ) );							
							if ( topColumn == -1 ) { 
								topColumn = baseColumn;
							} else if ( baseColumn == -1 ) {
								baseColumn = topColumn;
							}
							if ( DepthUnits.parseDepthUnitsFromString(cell) == DepthUnits.F && units == 'F' ) {
								sampleUnits = 'M';
							}							
						} else if ( col == topColumn ) {
							if ( cell.length() > 0 ) { 
								topDepth = DepthUtils.parseDepthString( cell );
								if ( DepthUnits.parseDepthUnitsFromString(cell) == DepthUnits.F && units == 'F' ) {
									sampleUnits = 'M';
								}
							}
						} else if ( col == baseColumn ) {
							if ( cell.length() > 0 ) { 
								baseDepth = DepthUtils.parseDepthString( cell );
								if ( DepthUnits.parseDepthUnitsFromString(cell) == DepthUnits.F && units == 'F' ) {
									sampleUnits = 'M';
								}
							}
						} else if ( col == samplTypeColumn ) { 
							sampleTypeString = cell;
						} else if ( col == analystColumn ) {
							// analyst is the constructor parameter, so a value read here carries
							// over to later rows without an analyst cell.
							analyst = (cell!=null?cell.toUpperCase():null);
						} else if ( col == commentsColumn ) {
							comment = cell;
						} else if ( col == samplLabelColumn ) {
							label = cell;
						} else if ( col >= taxaColumn && col <= taxaColumnEnd ) {
							// Occurrence data without any depth skips the rest of the row,
							// including comment or label cells further right.
							if ( topDepth == null && baseDepth == null ) {
								System.out.println( "CSV Reader: Skipping row: " + nRow );
								break;
							} 
							// The sample and its detail are created on the first non-empty taxon
							// cell and reused for the rest of the row.
							if ( smpdtl == null ) { 
								if ( sample == null ) {
									sample = getSample( well, sampleUnits, topDepth, baseDepth, sampleTypeString, label );
								}
								smpdtl = getSmpdtl( db, well, sample, analyst, discID );
							}
							// Taxa are keyed by column index, as registered by parseTitles.
							Taxon taxon = db.getTaxon( col );
							if ( taxon == null ) {
								throw new SBException( "Error: Taxon name is blank for column: " + col + ", but data column is not blank." );
							}
							TaxonOcc.Builder builder = TaxonOcc.Builder.parseOcc( db, taxon, cell, rejects );
							// Each parsed occurrence marks the detail ANALYSED; a null builder
							// adds nothing.
							if ( builder != null ) {
								smpdtl.insertOccurrence( builder, well.getWellID(), false );
								smpdtl.updateBarren(well.getWellID(), Smpdtl.AnalysisType.ANALYSED, false );
							}
						}
						++col;
					}
					if ( smpdtl == null ) {
						// A row with depths but no occurrences gets an empty detail only when
						// createEmptySmpdtl is set.
						if ( createEmptySmpdtl && ( topDepth != null || baseDepth != null ) ) { 
							if ( sample == null ) {
								sample = getSample( well, sampleUnits, topDepth, baseDepth, sampleTypeString, label );
							}
							smpdtl = getSmpdtl( db, well, sample, analyst, discID );
						}
					}
					if ( comment != null ) {
						if ( topDepth == null && baseDepth == null ) {
							System.out.println( "CSV Reader: Skipping comment for row: " + nRow );
						} else if  ( useBioComments ) { 
							if ( sample == null ) {
								sample = getSample( well, sampleUnits, topDepth, baseDepth, sampleTypeString, label );
							}
							Biocom biocom = new Biocom.Builder( db, Discipline.getDisc( discID ), db.getUserID( analyst ), sample, comment ).build();
							well.getAddInterp( db.getInterp( 0 ) ).insertBiocom( biocom );
							addDataType( SBdb.did2comType(discID) );
						} else { 
							if ( smpdtl == null ) {
								if ( sample == null ) {
									sample = getSample( well, sampleUnits, topDepth, baseDepth, sampleTypeString, label );
								}
								smpdtl = getSmpdtl( db, well, sample, analyst, discID );
							}
							smpdtl.appendNote( comment );
						}
					}

				}
				++nRow;
			}

			// Categories are indexed by column; the padding entries before taxaColumn are empty
			// and skipped, and the error message reports the column 1-based.
			if ( categories != null ) {
				for (int col = 0; col < categories.size(); ++col) {
					String cell = categories.get(col);
					if ( cell != null && !cell.isEmpty() ) {
						Taxon taxon = db.getTaxon( col );
						if ( taxon == null ) {
							throw new SBException( "Error: Taxon name is blank (or duplicated) for column: " + (col + 1) + ", but category is not blank");
						}
						db.setTaxonCat( taxon.getSpecID(), cell.toUpperCase() );
					}
				}
			}

			addDataType( SBdb.did2dtype(discID) );
			well.updateStatus( dataTypes );
		} finally { 
			in.close();
		}
	}

	/**
	 * Returns null when both depths are null. Depths are converted to metres from sampleUnits and
	 * negated for 'O' wells, and an existing sample with those depths and type is reused before a
	 * new one is added.
	 */
	private Sample getSample(Well well, char sampleUnits, Double topDepth, Double baseDepth, String typeString, String label) throws SBException, SQLException {
		if ( topDepth == null && baseDepth == null ) {
			return null;
		}
		topDepth = topDepth == null ? null : DepthUtils.convToM( topDepth, sampleUnits );
		baseDepth = baseDepth == null ? null : DepthUtils.convToM( baseDepth, sampleUnits );
		SampleType stype = typeString != null ? SampleType.parseType( typeString ) : defaultSampleType;
		if ( well.getType() == 'O' ) {
			if ( topDepth != null ) topDepth = -topDepth;
			if ( baseDepth != null ) baseDepth = -baseDepth;
		}
		// A typeString that parses to null falls back to the default type, and the raw text is
		// kept in donorSampleType on a newly added sample.
		SampleType type = stype != null ? stype : defaultSampleType;
		Sample sample = well.getSample( topDepth, baseDepth, type, false );
		if ( sample == null ) {
			try {
				sample = well.addSample(topDepth, baseDepth, type.name(), label );
				if ( stype == null ) {
					sample.donorSampleType = typeString;
				}
			} catch (SBPermissionException pe) {
				// The checked permission exception is rethrown as an unchecked one.
				throw new IllegalStateException( "Unexpected permission exception in workspace" );
			}
		}
		return sample;
	}

	/**
	 * Keeps one Smpdtl per sample and analyst header; a new detail gets a blank Audit and the
	 * initial type chosen by setEmptyAsBarren.
	 */
	private Smpdtl getSmpdtl(SBdb db, WsWell well, Sample sample, String analyst, char discID) throws SBException, SQLException {
		AnalystHeader header = well.getAnalystHeader( analyst, discID, 1, true );
		Smpdtl smpdtl = sample.getSmpdtl( header.getAnalyID() );
		if ( smpdtl == null ) { 
			smpdtl = new Smpdtl(db, sample, header, null, null, null, 0, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, new Audit(), (setEmptyAsBarren?Smpdtl.AnalysisType.BARREN:Smpdtl.AnalysisType.PREPARED) );
			sample.addDtl( smpdtl );
		} 
		return smpdtl;
	}

	/**
	 * Does nothing when taxaColumn is negative. A column whose taxon is already registered must
	 * carry the same name, so a second file with a different title in any taxon column throws; a
	 * new column registers the name.
	 */
	private void parseTitles(SBdb db, int taxaColumn) throws SBException, SQLException, GridReaderException {
		if ( taxaColumn < 0 ) {
			return;
		}
		int col = 0;
		String cell;
		while ( (cell = in.getNextCell()) != null ) {
			if ( cell.isEmpty() ) {
				++col;
				continue;
			}
			// A CSV cell that opens with a quote but has no closing quote means the reader split a
			// quoted field, so the import stops.
			if ( in instanceof CSVGridReader && cell.charAt(0) == '"' && !cell.substring(1).contains("\"") ) {
				throw new SBException( "Quotation chars found on input line" );
			}
			if ( col >= taxaColumn ) {
				Taxon temp = db.getTaxon( col );
                String taxonName = SB.removeExcelQuotes( cell );
				if ( temp != null ) {
					if ( !taxonName.equals( temp.toString() ) ) {
						throw new SBException( "Attempt to read mismatching spreadsheet files into same workspace" );						
					} 
				} else { 
					db.getTaxon( taxonName, col, true );
				}
			}
			++col;
		}
	}

	/**
	 * Returns one entry per column so indices match getTaxon; columns before taxaColumn are padded
	 * with "".
	 */
	private List<String> parseCategories(int taxaColumn) throws SBException, SQLException, GridReaderException {

		if ( taxaColumn < 0 ) {
			return null;
		}
		int col = 0;
		String cell;
		List<String> categories = new LinkedList<String>();
		while ( (cell = in.getNextCell()) != null ) {
			if ( col >= taxaColumn ) {
				categories.add( cell );
			} else { 
				categories.add( "" );
			}
			++col;
		}
		return categories;
	}

	/**
	 * Adds dType only if the set does not already contain it.
	 */
	private void addDataType(int dType) {
		if ( !dataTypes.contains( dType ) ) {
			dataTypes.add( dType );
		}
	}

}
