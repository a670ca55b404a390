/*
 * Loads one well's stratigraphic data from a spreadsheet with a label preamble, a title row and
 * data rows. Before reading, it makes sure two undefined IGD schemes (types 3 and 10) exist and
 * creates a single well with its default interpretation; every row goes into that well. Preamble
 * rows set the well name and code, and the title row maps each column to a kind by title prefix.
 * Data rows from analyst CHRON become sequence picks or zones; other rows become well events. Any
 * row comments become per-sample comments. The caller's dataTypes set finally receives the codes
 * for what was added.
 */
package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import model2_1.api.Discipline;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class WellEventEquinorXLS {
	
	Set dataTypes;
	
	public WellEventEquinorXLS(SBdb ws, File file, char units, Set dataTypes) 
			throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {
		final int COL_DEPTH = 0;
		final int COL_EVENT = 1;
		final int COL_AGE = 2;
		final int COL_TYPE =3;
		final int COL_USERNAME = 4;
		final int COL_CONFIDENCE = 5;
		final int COL_COMMENTS = 6;
		
		// Titles match these by case-insensitive prefix, first match winning, so "Measured Depth
		// (m)" maps to COL_DEPTH.
		String [] columnNames = new String [] {"Measured Depth", "Datum/Event", "Age",
				"Event Type", "User Name", "Confidence", "Comments"};
		int [] columnType = new int [] {COL_DEPTH, COL_EVENT, COL_AGE, COL_TYPE,
				COL_USERNAME, COL_CONFIDENCE, COL_COMMENTS};
		
		// False while scanning the preamble; set once the title row has filled cols.
		boolean dataRows = false;
		int [] cols = null;
		
		this.dataTypes = dataTypes;
	
		GridReader in = null;
		// Discipline code passed both to getComments and to the comment builder, so appended and
		// new comments share one list.
		char discID = 'N';
		
		
		// Lookup Chronosequence
		String unassignedSchemeName = IGDInterval.getIGDName(3) + " (undefined)";
		// Found by name and type, or added if absent, so repeated imports reuse one scheme per
		// type.
		IGDScheme scheme = ws.getIGDScheme(unassignedSchemeName,
					3);
		
		if (scheme == null) {
			scheme = ws.addIGDScheme(3, unassignedSchemeName);
		}
		
		String unassignesSeqSchemeName = IGDInterval.getIGDName(10) + " (undefined)";
		IGDScheme seqScheme = ws.getIGDScheme(unassignesSeqSchemeName,
					10);
		if (seqScheme == null) {
			seqScheme = ws.addIGDScheme(10, unassignesSeqSchemeName);
		}
		
		// Created before reading, so a file with no usable rows still adds an empty well.
		Well well = ws.addWellToWorkspace(0, null);
		WellHeader wh = well.getHeader();
        
		wh.setWellUnits(units);
        
        
		well.loadInterps();
		WellInterp wellInterp = well.getAddInterp(ws.getInterp(0));
	        
		// Make sure comments table is loaded.
		wellInterp.getIntcoms(3);
	        
		boolean hasBiocom=false;
		boolean hasChrono = false;
		boolean hasPicks = false;
		
		
		try {
			in = GridReader.getGridReader(file.getPath(), null);
			String cell;
					
			// Load column headings
			while (in.nextRow()) {
				// In the preamble only a row's first cell is examined; for label rows the value is
				// the second cell, e.g. "API" then the code.
				if (!dataRows) {
					cell = in.getNextCell();
					
					if (cell == null) {
						continue;
					} else if (cell.equalsIgnoreCase("Well Name")) {
						cell = in.getNextCell();
						wh.setWellName(cell);
						continue;
					} else if (cell.equalsIgnoreCase("API")) {
						cell = in.getNextCell();
						wh.setWellCode(cell);
						continue;
					} else if (cell.startsWith(columnNames[0])) {
						List<String> titles = new LinkedList<String>();
						
						titles.add(cell);
						
						while ((cell = in.getNextCell()) != null) {
							titles.add(cell);
						}
						
						cols = new int [titles.size()];
						
						for (int i=0; i<cols.length;i++) {
							// Unmatched titles get -1, which no case handles; e.g. titles
							// "Measured Depth", "Datum/Event", "Remarks" give {0, 1, -1}.
							cols[i] = -1;
							for (int j=0;j<columnNames.length;j++) {
								if (titles.get(i).toUpperCase().startsWith(columnNames[j].toUpperCase())) {									
									cols[i] = columnType[j];
									break;
								}
							}
						}
						dataRows = true;
						continue;
					}
					continue;
				} else if (cols == null) {
					throw new SBException("No column titles parsed - check sheet format");
				}
				
				int i=0;
				Double depth = null;
				String eventType = null;
				String eventName = null;
				String analyst = null;
				String confidence = null;
				String comments = null;
				
				while ((cell = in.getNextCell()) != null) {
					if (cell == null || cell.isEmpty()) {
						i++;
						continue;
					}
					
					// Cells beyond the title count end the row; the rest of it is dropped.
					if (i >= cols.length) {
						System.out.println("Line for cell: " + cell + " Exceeds titles length");
						break;
					}
					
					switch (cols[i]) {
					case COL_DEPTH:
						// An unparsable depth is printed and leaves depth null, so the row is
						// skipped below.
						try {
							depth = Double.parseDouble(cell);
						} catch (IllegalArgumentException nfe) {
							System.out.println (nfe.getMessage());
						}
						break;
					case COL_TYPE:
						eventType = cell;
						break;
					case COL_EVENT:
						eventName = cell;
						break;
					case COL_USERNAME:
						analyst = cell;
						break;
					case COL_CONFIDENCE:
						confidence = cell;
						break;
					case COL_COMMENTS:
						comments = cell;
						break;
					}
					i++;
				}

				// Rows need both a depth and an event name; comment-only rows add nothing.
				if (depth == null || eventName == null) {
					continue;
				}
					
				// Comments are credited to the row's user name, or to "BIOS" when the column is
				// empty.
				int analystID = ws.getAddUserID(analyst != null ? analyst : "BIOS");

				Sample sample = well.getSample(DepthUtils.convToM(depth.doubleValue(), units), "CU",true);
				if (sample == null) { 
					sample = well.addSample(DepthUtils.convToM(depth.doubleValue(), units), SampleType.CU, null);
				}
					
				// "Fair" gives PROBABLE, "Poor" gives POSSIBLE; any other or missing value stays
				// CONFIDENT.
				AgeConfidence conf = AgeConfidence.CONFIDENT;
					
				if (confidence != null) {
					if (confidence.equalsIgnoreCase("Fair")) {
						conf = AgeConfidence.PROBABLE;
					} else if (confidence.equalsIgnoreCase("Poor")) {
						conf = AgeConfidence.POSSIBLE;
					}
				}

				if (analyst != null && analyst.equals("CHRON")) {
					if (eventName.contains("00")) {
						// Names containing 00 are chron picks
						
						// No top/base distinction in chron picks

						if (eventName.endsWith(" Top")) {
							// Strip the Top/Base suffix
							eventName = eventName.replace(" Top", "");
						} else if (eventName.endsWith(" Base")) {
							eventName = eventName.replace(" Base", "");
						}

						// The surface is matched by the stripped name in the sequence scheme and
						// added if absent, its type parsed from the name with MFS as fallback.
						Surface surface = seqScheme.getSurface(eventName, null);
						try {
							if (surface == null) {
								surface = seqScheme.addSurface(new Surface.Builder(ws).name(eventName)
										.type(Surface.SurfaceType.parseType(eventName, Surface.SurfaceType.MFS)));
							}
							
							SQPick.Builder builder = new SQPick.Builder(ws, surface, sample, 
									3);
							
							// If the pick already exists, set observed to false.
							if (wellInterp.getSQPick(sample) != null) {
								builder.observed(false);
							}
							
							wellInterp.addSQPick(well, builder);
							
							hasPicks = true;
							
						} catch (InvalidFieldException | SBPermissionException e) {
							e.printStackTrace();
						}
					} else {
						// Add zone with top and base. If interval already exists, assign a base
						boolean zoneAssigned = false;
						// A " Top" row opens a zone under the stripped name. A " Base" row sets
						// baseSample on every type 3 zone whose name matches case-insensitively.
						// If none matches, the zone keeps the full name, e.g. "Paleocene Base"
						// with no "Paleocene" zone becomes a one-sample zone named "Paleocene
						// Base".
						if (eventName.endsWith(" Top")) {
							// Strip the Top/Base suffix
							eventName = eventName.replace(" Top", "");
						} else if (eventName.endsWith(" Base")) {
							String newZoneName = eventName.replace(" Base", "");
							// If a zone with that top name exists, set its base sample
							List<IGDIntervalZone> zones = wellInterp.getIGDList(3);
							for (IGDIntervalZone zone : zones) {
								if (zone.getUppInf().equalsIgnoreCase(newZoneName)) {
									zone.baseSample = sample;
									zoneAssigned = true;
								}
							}
						}
						
						if (!zoneAssigned) {
							IGDIntervalZone.Builder builder = 
									new IGDIntervalZone.Builder(ws, 3,
											sample, sample, 7,
											scheme.getSchID()).uppInf(eventName);
							try {
								wellInterp.addZone(builder, well);
							
								hasChrono = true;
							} catch (InvalidFieldException ife) {
								System.out.println("Error inserting chrono interval: " + ife.toString());
							} 
						}
					}
				} else {
						
					// Event type is taken from the name prefix
					if (eventName.startsWith("FO ") || eventName.startsWith("LDO ")) {
						eventType = "Base";
						eventName = eventName.substring(eventName.indexOf(' ')+1);
					} else if (eventName.startsWith("LO ") || eventName.startsWith("FDO ")) {
						eventType = "Top";
						eventName = eventName.substring(eventName.indexOf(' ')+1);
					} else {
						eventType = "Single";
					}
					SBEvent.EventType evType = SBEvent.EventType.getType(eventType);


					SBEvent sbEvent = ws.getSBEvent(eventName);
					if (sbEvent == null) {
						// Add event if none exists.
						// Note - if more than one top has same name
						// Then both events will have the same IGDEventID
						try {
							sbEvent = ws.addSBEvent(new SBEvent.Builder().name(eventName)
									.isGenerate(true).isSingle(evType == SBEvent.EventType.SINGLE));
						} catch (SBPermissionException e){
							// Rethrow as SBException with message
							throw new SBException (e.getMessage());
						}
					}
					
					
					//Create event Builder
					WellEvent.Builder eventBuilder = (new WellEvent.Builder()).sample(sample).
						event(sbEvent).type(evType).confidence(conf).comments(comments).source(analyst);

					// Unlike pick and zone errors, an insert failure here propagates and ends the
					// read.
					wellInterp.insertEvent(eventBuilder.build(ws));
				}

				if (comments != null && !comments.isEmpty()) {
					// Only one comment per Sample entry is kept.
					// If comment already exists for the sample, append this one to existing
					// comments
		        	
					List<Biocom> biocoms = wellInterp.getComments(discID);
					Biocom biocom = null;
					for (Biocom b : biocoms) {
						// Samples are compared by identity, so only the object fetched or added
						// for this row matches.
						if (b.getSample() == sample) {
							biocom = b;
							break;
						}
					}
				
		        	if (biocom != null && biocom.getTopID() == sample.getSampID()) {
		        		// Append comments to existing comments set for this interval
		        		biocom.setText(biocom.getText() + "\n" + comments.trim());
		        	} else {
		        		biocom = new Biocom.Builder(ws, Discipline.getDisc(discID), analystID, sample, comments.trim()).build();
		        		wellInterp.insertBiocom(biocom);
		        		
		        	}
					// The limit applies after appending, so a combined comment is cut to its first
					// 240 characters.
					if (biocom.getText().length() > 240) {
						biocom.setText(biocom.getText().substring(0, 240));
						System.out.println ("Biostratigraphic Comments truncated");
					}
					hasBiocom = true;
				}
			}
			// Codes 16 and 1 are always added; the others only when a zone, comment or pick was
			// stored.
			dataTypes.add(16);
			dataTypes.add(1);
			
			if (hasChrono) {
				dataTypes.add(10);
			}
			
			if (hasBiocom) {
				dataTypes.add(5);
			}
			if (hasPicks) {
				dataTypes.add(14);
			}
			
		} finally {
			// The schemes and the well made before reading stay in the workspace even if reading
			// fails.
			if (in != null)
				in.close();
		}
		
	}
	
}
