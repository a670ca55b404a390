/*
 * Imports a spreadsheet of well paleo data, with all the work done in the constructor. It makes
 * sure the workspace has a copy of the given environment scheme, then skips the first row as
 * titles. Each later row is read by column letter into well-header, source, depth, event and
 * environment values. Consecutive rows with the same UWI share one well, and each distinct source
 * becomes an interpretation cached in interpMap. Every row adds or reuses a CU sample, inserts a
 * TOP event, and may add an environment interval. The given data types are then recorded on every
 * workspace well.
 */
package model3;

import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class WellEPaleoReader {

  Set dataTypes;
  /**
   * Source text mapped to the interpretation created for it; numbers run 1, 2, 3… in the order
   * sources first appear in the file.
   */
  public HashMap<String,InterpHdr> interpMap = new HashMap<String,InterpHdr>();
  /**
   * The workspace copy of the scheme, so term indexes and the scheme ID refer to the workspace,
   * not the passed-in scheme.
   */
  EnvScheme envScheme;

  /**
   * The units char is used both to build the well header units and to convert each depth to
   * metres; dataTypes is added to in place.
   */
  public WellEPaleoReader(SBdb ws, File file, char units, Set dataTypes, EnvScheme dbEnvScheme)
      throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException {

    GridReader in = null;
    try {
      WsWell well = null;
      boolean firstRow = true;
      String lastUWI = null;
      int nSource = 0;
      // Copy premade set envScheme to workspace if necessary
      envScheme = ws.getEnvScheme(dbEnvScheme.getName());
      if (envScheme == null) {
        envScheme = EnvScheme.createCopy(dbEnvScheme , ws);
        ws.addEnvScheme(envScheme);
      }
      in = GridReader.getGridReader(file.getPath(), null);
      while (in.nextRow()) {
        // The first row is discarded whatever it holds, so the file must start with exactly one
        // title row.
        if (firstRow) {
          firstRow = false;
        } else {
          int column = 0;
          // Values are reset per row, so a blank cell leaves "" or 0 rather than carrying over
          // from the previous row.
          String UWI="",operator="",wellNum="",block="";
          double depth=0,lat_dec=0;
          double long_dec=0;
          String source="";
          String eventName="";
          String eventAbr="";
          String eventQual="";
          String env="";
          String eventComment="";
          String cell;
          while ((cell = in.getNextCell()) != null) {
            // The letter is taken before the increment, so cell 0 is "A" and cell 25 is "Z";
            // columns H, J, N, O, Q, R and S are read but ignored.
            String colchar = toAlphabetic(column);
            column++;
            if (cell.isEmpty()) continue;
            cell = cell.trim();

            switch (colchar) {
              case "A":
                UWI = cell;
                break;
              case "B":
                // A non-numeric latitude, longitude or depth throws NumberFormatException out of
                // the constructor, ending the import.
                lat_dec = Double.parseDouble(cell);
                break;
              case "C":
                long_dec = Double.parseDouble(cell);
                break;
              case "D":
                operator = cell;
                break;
              case "E":
                wellNum = cell;
                break;
              case "F":
                block = cell;
                break;
              case "G":
                source = cell;
                break;
              case "I":
                depth = Double.parseDouble(cell);
                break;
              case "K":
                eventName = cell;
                break;
              case "L":
                eventAbr = cell;
                break;
              case "M":
                eventQual = cell;
                break;
              case "P":
                env = cell;
                break;
              case "T":
                eventComment = cell;
                break;
            }
          }
          // Create a new well when the UWI changes
          if (!UWI.equals(lastUWI)) {
            com.valdetix.model3.well.WellHeader wh = new com.valdetix.model3.well.WellHeader();
            wh.setUnits(DepthUnits.getUnits(units));
            wh.setCountry("USA");
            wh.setDatum(WellDatum.ROTARY_TABLE);
            wh.setWellName(block + " " + wellNum);
            wh.setOperator(operator);
            wh.setWellCode(UWI);
            wh.setLat_dec(lat_dec);
            wh.setLong_dec(long_dec);
            well = ws.addWellToWorkspace(0, null, wh);
            well.loadInterps();
          }

          // A new source takes the next number, so with sources "X", "Y", "X" the interpretations
          // are X=1 and Y=2.
          InterpHdr interp = interpMap.get(source);
          if (interp==null) {
            nSource++;
            int sourceNum = nSource;
            interp = ws.addInterp(source, sourceNum);
            interpMap.put(source, interp);
          }

          // The interpretation is fetched from the workspace by name here, not from the map entry
          // just cached.
          WellInterp wellInterp = well.getAddInterp(ws.getInterp(source));

          //Add sample
          Sample sample = well.getSample(DepthUtils.convToM(depth, units), "CU", true);
          if (sample == null)
            sample = well.addSample(DepthUtils.convToM(depth, units), SampleType.CU, null);

          // Add the event
          SBEvent event = ws.getSBEvent(eventName);
          if (event == null) {
            try {
              // A permission failure while creating the event is rethrown as SBException, so
              // callers see one exception type.
              event = ws.addSBEvent(new SBEvent.Builder().name(eventName).isGenerate(true));
            } catch (SBPermissionException pe) {
              throw new SBException(pe.getMessage());
            }
          }
          // The abbreviation is set on the shared event, so across rows naming the same event the
          // last non-empty abbreviation wins.
          if(!eventAbr.isEmpty()) {
          	event.setAbr(eventAbr);
          }
          WellEvent wellEvent = new WellEvent.Builder().sample(sample).type(EventType.TOP).event(event)
              .comments(eventComment).qualifier(eventQual).build(ws);


          // An insert failure is only printed, and the row carries on, so its environment interval
          // is still added.
          try {
            wellInterp.insertEvent(wellEvent);
          } catch (Exception ex) {
            System.out.println("Cannot insert event: " + wellEvent + " into well: " + well + ". Reason: " + ex.toString());
          }

          // Add environment interval if the term is known in the scheme
          if (!env.isEmpty()) {
            // An unknown term yields 0, which the next test treats as "no interval", so an index
            // must be above 0 to be used.
            int termIndex = envScheme.hasTerm(env) ? envScheme.getTermIndex(env) : 0;
            if (termIndex > 0) {
              IGDIntervalEnv.Builder b = new IGDIntervalEnv.Builder(ws, sample, sample, envScheme.getID());

              // The interval spans a single sample, with all four bounds set to the same term.
              b.up(termIndex).ud(termIndex).lp(termIndex).ld(termIndex);
              wellInterp.insertEnv(b);
            }
          }

          lastUWI = UWI;
        }
      }
      // These types are added even when the file holds no data rows.
      dataTypes.add(SBdb.DTSAMPLES);
      dataTypes.add(SBdb.DTEVENTS);
      dataTypes.add(SBdb.DTENV);
      // Update Well Best Picks Status
      Iterator<Well> it = ws.getWellIterator();
      while (it.hasNext()) {
        WsWell wsWell = (WsWell) it.next();
        wsWell.updateStatus(dataTypes);
      }
    } finally {
      // The reader is closed even when a row throws.
      if (in != null)
        in.close();
    }
  }

  /**
   * Converts a zero-based column number to spreadsheet letters: 0 gives "A" and 25 gives "Z"; 26
   * gives quot 1, rem 0, so it becomes toAlphabetic(0)+"A", which is "AA", and 27 gives "AB".
   */
  private String toAlphabetic(int i) {
    if (i < 0) return "-" + toAlphabetic(-i - 1);
    int quot = i / 26;
    int rem = i % 26;
    char letter = (char) (65 + rem);
    if (quot == 0) return "" + letter;
    else return toAlphabetic(quot - 1) + letter;
  }

}
