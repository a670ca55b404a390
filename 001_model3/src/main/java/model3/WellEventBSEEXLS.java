/*
 * Imports well events from a spreadsheet whose first row holds column titles. The titles are
 * matched case-insensitively against a fixed list that gives each column a role: well code, depth,
 * type or event. Each later row that has a code and a depth adds or reuses a CU sample in its
 * well. It then inserts an event of the parsed type into interpretation 0. A new well is made
 * whenever the code differs from the previous row's, and events and samples are added to
 * dataTypes.
 */
package model3;

import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.sample.SampleType;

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

public class WellEventBSEEXLS {
  Set dataTypes;

  public WellEventBSEEXLS(SBdb ws, File file, char units, Set dataTypes)
       throws GridReaderException, SBException, SBPermissionException, SQLException {

    // Roles start at 1 because a column whose title matches nothing keeps the array default 0,
    // which no switch case handles, so it is ignored.
    final int COL_CODE = 1;
    final int COL_DEPTH = 2;
    final int COL_TYPE = 3;
    final int COL_EVENT = 4;
    // Three titles, "code", "well code" and "api", all map to the well code role, and only an
    // exact match (ignoring case) counts.
    String[] columnNames = {"code","well code","api","depth","type","event"};
	  int[] columnType = {COL_CODE,COL_CODE,COL_CODE,COL_DEPTH,COL_TYPE,COL_EVENT};

    boolean first = true;
    int[] cols = null;
    this.dataTypes = dataTypes;

    GridReader in = null;
    try {
      in = GridReader.getGridReader(file.getPath(), null);

      String lastCode = null;

      WsWell well = null;
      String cell;
      while (in.nextRow()) {
        // The first row is always taken as titles, so an empty first row leaves cols of length 0
        // and every data cell hits the overflow break.
        if (first) {
          // Parse first row of titles
          List<String> titles = new LinkedList<String>();
          while ((cell = in.getNextCell()) != null) {
            titles.add(cell);
          }
          // Parse Column titles to columns
          cols = new int[ titles.size() ];
          for (int i=0; i<cols.length; i++) {
            for (int j=0; j<columnNames.length; j++) {
              if (columnNames[j].equalsIgnoreCase(titles.get(i))) {
                cols[i] = columnType[j];
                break;
              }
            }
          }
          first = false;
        } else {
          // Read Data Rows
          if (cols == null) throw new SBException("No column titles in first row of file/sheet");

          int i = 0;

          String wellCode = null;
          Double depth = null;
          String eventType=null;
          String eventName=null;

          while ((cell = in.getNextCell()) != null) {
            // Cells beyond the title count are reported and the rest of that row is dropped.
            if (i >= cols.length) {
              System.out.println("Line for cell: "+cell+" Exceeds titles length");
              break;
            }
            // Empty cells still advance the index, so later cells stay aligned with their titles.
            if (cell == null || cell.isEmpty())  {i++; continue;}

            switch (cols[i]) {
              case COL_CODE:  wellCode = cell; break;
              // An unparsable depth is printed and leaves depth null, so the row is skipped below.
              case COL_DEPTH:   try {depth = Double.parseDouble(cell);} catch (IllegalArgumentException p) {System.out.println(p.getMessage());} break;
              case COL_TYPE: eventType = cell; break;
              case COL_EVENT: eventName = cell; break;
            }
            i++;
          }

          // Rows lacking a code or a usable depth are skipped silently; a missing type or event
          // name does not skip the row.
          if (wellCode==null || depth==null) continue;
          // Codes are compared ignoring case and only with the previous row, so non-contiguous
          // rows for one code create separate wells.
          if (lastCode==null || !wellCode.equalsIgnoreCase(lastCode)) {
            // Create new Well
            well = ws.addWellToWorkspace(0, null);
            WellHeader wh = well.getHeader();
            wh.setWellCode(wellCode);
            wh.setWellUnits(units);
          }

          if (well==null || !well.getWellCode().equalsIgnoreCase(wellCode)) throw new SBException("Error reading well code at row: "+i);
          lastCode = wellCode;

          // This runs for every data row, not only when a new well is created.
          well.loadInterps();

          // Find matching Sample
          Sample sample = well.getSample(DepthUtils.convToM(depth,units), "CU", true );
          // The depth is converted to metres, so a row at the same depth as an earlier one reuses
          // that CU sample.
          if (sample==null) sample = well.addSample(DepthUtils.convToM(depth,units), SampleType.CU,null);

          EventType evType = EventType.getType(eventType);

          SBEvent sbEvent = ws.getSBEvent(eventName);
          if (sbEvent==null) {
            try {
              sbEvent =  ws.addSBEvent(new SBEvent.Builder().name(eventName).isGenerate(true));
            } catch (SBPermissionException e) {
              throw new SBException(e.getMessage());
            }
          }
          WellEvent.Builder eventBuilder = new WellEvent.Builder().sample(sample).event(sbEvent).type(evType);
          // No certainty or other info in BSEE
          well.getAddInterp(ws.getInterp(0)).insertEvent(eventBuilder.build(ws));
        }
      }
      dataTypes.add(SBdb.DTEVENTS);
      dataTypes.add(SBdb.DTSAMPLES);
    } finally {
      if (in!=null) in.close();
    }
  }
}
