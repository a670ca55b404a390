/*
 * Imports an Equinor spreadsheet into one new well created before reading begins. Leading rows are
 * scanned by their first cell: "Well Name" and "API" take the next cell as the well name and well
 * code. A row starting with "Measured Depth" supplies the column titles, and every row after it is
 * data. Rows whose user name is "CHRON" become sequence surfaces with picks, when the name
 * contains "00", or chronostratigraphic zones. All other rows become biostratigraphic events, with
 * FO/LDO and LO/FDO prefixes mapped to base and top. Comments are merged into one record per
 * sample, and flags decide which extra data types are recorded.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class WellEventEquinorXLS {
  Set dataTypes;

  // Read Equinor XLS Biozones, and insert IGDIntervalZones in well
  public WellEventEquinorXLS(SBdb ws, File file, char units, Set dataTypes)
       throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {

    // Roles start at 0, so unmatched titles are marked -1 below to keep them out of the switch;
    // COL_AGE has no switch case, so the Age column is read but ignored.
    final int COL_DEPTH = 0;
    final int COL_EVENT = 1;
    final int COL_AGE = 2;
    final int COL_TYPE = 3;
    final int COL_USERNAME = 4;
    final int COL_CONFIDENCE = 5;
    final int COL_COMMENTS = 6;
    // Titles match by case-insensitive prefix, so "Measured Depth (m)" maps to COL_DEPTH.
    final String[] columnNames = {"Measured Depth","Datum/Event","Age","Event Type","User Name","Confidence","Comments"};
	  final int[] columnType = {COL_DEPTH,COL_EVENT,COL_AGE,COL_TYPE,COL_USERNAME,COL_CONFIDENCE,COL_COMMENTS};

    boolean dataRows = false;
    int[] cols = null;
    this.dataTypes = dataTypes;

    // Comments are stored under discipline 'N', and DTNANNOBS is recorded when any are added.
    final char discID = 'N';

    // Get default IGDSchemes
    String unassignedSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_CHRONOSTRAT) + " (undefined)";
    IGDScheme scheme = ws.getIGDScheme(unassignedSchemeName,IGDInterval.IGD_CHRONOSTRAT);
    if (scheme==null) scheme = ws.addIGDScheme(IGDInterval.IGD_CHRONOSTRAT, unassignedSchemeName , "");

    String unassignesSeqSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_SEQUENCE) + " (undefined)";
    IGDScheme seqScheme = ws.getIGDScheme(unassignesSeqSchemeName,IGDInterval.IGD_SEQUENCE);
    if (seqScheme==null) seqScheme = ws.addIGDScheme(IGDInterval.IGD_SEQUENCE, unassignesSeqSchemeName , "");

    // Create mandatory well
    Well well = ws.addWellToWorkspace(0, null);
    WellHeader wh = well.getHeader();
    wh.setWellUnits(units);
    well.loadInterps();

    // Every zone, pick, event and comment from this file goes into interpretation 0.
    WellInterp wellInterp = well.getAddInterp(ws.getInterp(0));
    wellInterp.getIntcoms(IGDInterval.IGD_CHRONOSTRAT);

    boolean hasBiocom = false;
    boolean hasChrono = false;
    boolean hasPicks = false;

    GridReader in = null;
    try {
      in = GridReader.getGridReader(file.getPath(), null);
      String cell;
      while (in.nextRow()) {
        if (!dataRows) {
          // Read header rows until the column titles row
          cell = in.getNextCell();
          if (cell==null) continue;
          if (cell.equalsIgnoreCase("Well Name")) {
            cell = in.getNextCell();
            wh.setWellName(cell);
          } else if (cell.equalsIgnoreCase("API")) {
            cell = in.getNextCell();
            wh.setWellCode(cell);
          } else if (cell.startsWith(columnNames[0])) {
            // Start of data
            List<String> titles = new LinkedList<String>();
            titles.add(cell);
            while ((cell = in.getNextCell()) != null) titles.add(cell);

            // Parse Column titles to column types
            cols = new int[ titles.size() ];
            for (int i=0; i<cols.length; i++) {
              cols[i] = -1;
              for (int j=0; j<columnNames.length; j++) {
                if (titles.get(i).toUpperCase().startsWith(columnNames[j].toUpperCase())) {
                  cols[i] = columnType[j];
                  break;
                }
              }
            }
            dataRows = true;
          }
        } else {
          // Read Data Rows
          if (cols == null) throw new SBException("No column titles parsed - check sheet format");
          int i = 0;
          Double depth = null;
          String eventType=null;
          String eventName=null;
          String analyst=null;
          String confidence=null;
          String comments=null;

          while ((cell = in.getNextCell()) != null) {

            // Unlike the BSEE reader, the empty test comes before the bounds test, so trailing
            // empty cells past the titles are not reported.
            if (cell==null || cell.isEmpty())  {i++; continue;}
            if (i >= cols.length) {
              System.out.println("Line for cell: "+cell+" Exceeds titles length");
              break;
            }
            switch (cols[i]) {
              // A bad depth is printed and leaves depth null, so the row is skipped.
              case COL_DEPTH:   try {depth = Double.parseDouble(cell);} catch (IllegalArgumentException p) {System.out.println(p.getMessage());} break;
              case COL_EVENT: eventName = cell; break;
              case COL_TYPE:  eventType = cell; break;
              case COL_USERNAME: analyst = cell; break;
              case COL_CONFIDENCE: confidence = cell; break;
              case COL_COMMENTS:  comments = cell;
            }
            i++;
          }

          if (depth==null || eventName==null) continue;
          // "BIOS" is used only for the user ID; analyst itself stays null for the CHRON test and
          // the event source.
          int analystID = ws.getAddUserID(analyst!=null? analyst:"BIOS");

          Sample sample = well.getSample(DepthUtils.convToM(depth,units), "CU", true );
          if (sample==null) sample = well.addSample(DepthUtils.convToM(depth,units), SampleType.CU,null);

          // "Fair" gives PROBABLE and "Poor" gives POSSIBLE; any other text, or none, gives
          // CONFIDENT.
          Confidence conf = Confidence.CONFIDENT;
          if (confidence!=null) {
            if (confidence.equalsIgnoreCase("Fair")) {conf=Confidence.PROBABLE;}
            else if (confidence.equalsIgnoreCase("Poor")) {conf=Confidence.POSSIBLE;}
          }

          // The match is exact and case-sensitive.
          if (analyst != null && analyst.equals("CHRON")) {
            // Add sequence stratigraphic surfaces and picks
            if (eventName.contains("00")) {
              // The suffix is removed so that Top and Base rows name one surface, e.g. "MFS 100
              // Top" becomes "MFS 100"; replace removes every occurrence of the text.
              if (eventName.endsWith(" Top")) eventName = eventName.replace(" Top", "");
              else if (eventName.endsWith(" Base")) eventName = eventName.replace(" Base","");
              Surface surface = seqScheme.getSurface(eventName, null);
              try {
                if (surface == null)
                  surface = seqScheme.addSurface(new Surface.Builder(ws)
                      .name(eventName)
                      .type(Surface.SurfaceType.parseType(eventName, Surface.SurfaceType.MFS)));
                // Add SQ picks
                SQPick.Builder builder = new SQPick.Builder(ws, surface, sample, 3);
                // A second pick on the same sample is marked not observed, so the first stays the
                // best pick.
                if (wellInterp.getSQPick(sample) != null) { // if a pick already exists at this depth then this one is not the best pick
                  builder.observed(false);
                }
                wellInterp.addSQPick(well, builder);
                hasPicks = true;
              } catch (InvalidFieldException | SBPermissionException e) {
                e.printStackTrace();
              }
            } else {
              // Add IGDZones
              boolean zoneAssigned = false;
              // A Top row creates a zone named without the suffix; a Base row sets the base sample
              // of each zone whose name matches, ignoring case. With no match, a zone is created
              // under the full name, so "Jurassic Base" with no "Jurassic" zone yields a zone
              // called "Jurassic Base".
              if (eventName.endsWith(" Top")) eventName = eventName.replace(" Top", "");
              else if (eventName.endsWith(" Base")) {
                // find the matching zone and set its base
                String newZoneName = eventName.replace(" Base", "");
                List<IGDIntervalZone> zones = wellInterp.getIGDList(IGDInterval.IGD_CHRONOSTRAT);
                for(IGDIntervalZone zone: zones) {
                  if (zone.getUppInf().equalsIgnoreCase(newZoneName)) {
                    zone.baseSample = sample;
                    zoneAssigned = true;
                  }
                }
              }
              if(!zoneAssigned) {
                // A new zone starts with top and base at the same sample; a later Base row may
                // extend it.
                IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, IGDInterval.IGD_CHRONOSTRAT, sample, sample, 7,
                    scheme.getSchID()).uppInf(eventName);
                try {
                  wellInterp.addZone(builder, well);
                  hasChrono = true;
                } catch (InvalidFieldException ife) {
                  System.out.println("Error inserting chrono interval: "+ife.toString());
                }
              }
            }
          } else {
            // Biozones
            // convert to Bounds assuming each event is a direction down : Top, Base inwards
            if (eventName.startsWith("FO ") || eventName.startsWith("LDO ")) {
              eventType = "Base";
              eventName = eventName.substring(eventName.indexOf(' ') + 1);
            } else if (eventName.startsWith("LO ") || eventName.startsWith("FDO ")) {
              eventType = "Top";
              eventName = eventName.substring(eventName.indexOf(' ') + 1);
            } else eventType = "Single";

            EventType evType = EventType.getType(eventType);

            SBEvent sbEvent = ws.getSBEvent(eventName);
            if (sbEvent == null) {
              try {
                sbEvent = ws.addSBEvent(new SBEvent.Builder().name(eventName).isGenerate(true));
              } catch (SBPermissionException e) {
                throw new SBException(e.getMessage());
              }
            }

            // The analyst name, possibly null, is stored as the event source.
            WellEvent.Builder eventBuilder = new WellEvent.Builder().sample(sample).event(sbEvent).type(evType)
                .confidence(conf).comments(comments).source(analyst);
            wellInterp.insertEvent(eventBuilder.build(ws));
          }

          // Comments at the same sample are appended
          if (comments != null && !comments.isEmpty()) {
            Biocom biocom = null;
            List<Biocom> biocoms = wellInterp.getComments(discID);
            for (Biocom b : biocoms) {
              if (b.getSample() == sample) {
                biocom = b;
                break;
              }
            }
            if (biocom!=null && biocom.getTopID()==sample.getSampID()) {
              biocom.setText(biocom.getText()+"\n"+comments.trim());
            } else {
              biocom = new Biocom.Builder(ws, Discipline.getDisc(discID), analystID, sample, comments.trim()).build();
              wellInterp.insertBiocom(biocom);
            }
            // The text is cut to 240 characters, so 200 existing characters plus a newline and 50
            // new ones (251) lose the last 11.
            if (biocom.getText().length() > 240) {
              biocom.setText(biocom.getText().substring(0, 240));
              System.out.println("Biostratigraphic Comments truncated");
            }
            hasBiocom = true;
          }
        }
      }
      // Events and samples are always recorded; chrono, comments and picks only when at least one
      // was added.
      dataTypes.add(SBdb.DTEVENTS);
      dataTypes.add(SBdb.DTSAMPLES);
      if (hasChrono) dataTypes.add(SBdb.DTCHRONO);
      if (hasBiocom) dataTypes.add(SBdb.DTNANNOBS);
      if (hasPicks) dataTypes.add(SBdb.DTSQPICK);

    } finally {
      if (in!=null) in.close();
    }
  }
}
