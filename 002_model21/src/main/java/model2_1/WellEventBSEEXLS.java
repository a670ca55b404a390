package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/**
 * Spreadsheet reader for bulk import of Biozonation events from the BSEE
 * 
 * The first row holds the column titles; each following row holds a well code,
 * depth, event type and event name.
 */
public class WellEventBSEEXLS {
	
	Set dataTypes;
	
	/**
	 * Constructor for WellEventBSEEXLS
	 * 
	 * @param ws - workspace
	 * @param file - spreadsheet filename
	 * @param units - depth units
	 * @param dataTypes - Dataype list to be updated
	 * 
	 * @throws GridReaderException
	 * @throws SBException
	 * @throws SBPermissionException
	 * @throws SQLException
	 */
	public WellEventBSEEXLS(SBdb ws, File file, 
			char units, Set dataTypes) 
			throws GridReaderException, SBException, SBPermissionException, SQLException {
		final int COL_CODE = 1;
		final int COL_DEPTH = 2;
		final int COL_TYPE = 3;
		final int COL_EVENT = 4;
	
		
		String [] columnNames = new String [] {"code", "well code", "api", "depth",
				"type", "event"};
		int [] columnType = new int [] {COL_CODE, COL_CODE, COL_CODE, COL_DEPTH,
				COL_TYPE, COL_EVENT};
		
		boolean first = true;
		int [] cols = null;
		
		this.dataTypes = dataTypes;
	
		GridReader in = null;
		
		try {
			in = GridReader.getGridReader(file.getPath(), null);
			String cell;
			String lastCode = null;
			WsWell well = null;
			
			// Load column headings
			while (in.nextRow()) {
				if (first) {
					List<String> titles = new LinkedList<String>();
					
					while ((cell = in.getNextCell()) != null) {
						titles.add(cell);
					}
					
					// Titles map by name, case-insensitively, so column order is free; an
					// unrecognised title leaves 0, which matches no column type, and that column
					// is ignored.
					cols = new int [titles.size()];
					
					for (int i=0; i<cols.length;i++) {
						for (int j=0;j<columnNames.length;j++) {
							if (columnNames[j].equalsIgnoreCase(titles.get(i))) {
								cols[i] = columnType[j];
								break;
							}
						}
					}
					first = false;
					continue;
				} else if (cols == null) {
					
					throw new SBException ("No column titles in first row of file/sheet");
				}
				
				int i=0;
				String wellCode = null;
				Double depth = null;
				String eventType = null;
				String eventName = null;
				
				while ((cell = in.getNextCell()) != null) {
					
					
					if (i >= cols.length) {
						System.out.println("Line for cell: " + cell + " Exceeds titles length");
						break;
					}
					
					// An empty cell still consumes its title slot so later cells stay aligned.
					if (cell == null || cell.isEmpty()) {
						i++;
					} else {
						switch (cols[i]) {
						case COL_CODE: 
							wellCode = cell;
							break;
						case COL_DEPTH:
							try {
								depth = Double.parseDouble(cell);
							} catch (IllegalArgumentException nfe) {
								// An unparseable depth is logged and leaves depth null, so the row
								// is skipped below.
								System.out.println (nfe.getMessage());
							}
							break;
						case COL_TYPE:
							eventType = cell;
							break;
						case COL_EVENT:
							eventName = cell;
							break;
						}
						
						i++;
					}
				}
				if (wellCode == null || depth == null) {
					continue;
				}
				
				
				// Well codes are compared case-insensitively; only a change from the previous row
				// starts a new well, so each well's rows must be contiguous.
				if (lastCode == null || !wellCode.equalsIgnoreCase(lastCode)) {
					//add to the workspace
					well = ws.addWellToWorkspace(0, null);
			        WellHeader wh = well.getHeader();
			        wh.setWellCode(wellCode);
			        wh.setWellUnits(units);
					
				}

				if (well != null && well.getWellCode().equalsIgnoreCase(wellCode)) {
					lastCode = wellCode;
					
					well.loadInterps();
					
					Sample sample = well.getSample(DepthUtils.convToM(depth.doubleValue(), units), "CU",true);
					if (sample == null) { 
						sample = well.addSample(DepthUtils.convToM(depth.doubleValue(), units), SampleType.CU, null);
					}
					
					// Column type and event cells may be absent, so eventType and eventName can be
					// null here.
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
						event(sbEvent).type(evType);
					
					// Add event to the default interpretation
					WellInterp wi = well.getAddInterp(ws.getInterp(0));
					wi.insertEvent(eventBuilder.build(ws));

				} else {
					throw new SBException ("Error reading well code at row: " + i);
				}
				
				
			}
			dataTypes.add(16);
			dataTypes.add(1);
			
		} finally {
			if (in != null)
				in.close();
		}
		
	}
	
}
