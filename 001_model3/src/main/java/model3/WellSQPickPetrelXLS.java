/*
 * Reads a spreadsheet of sequence picks and loads them into a workspace as picks and macro
 * biocoms, doing all the work in the constructor. The header row maps file columns to this
 * reader's columns and is checked before any data row. Each later row is parsed into well name,
 * surface, depth, interpreter, units, date and comment. Pick and biocom builders are buffered per
 * well and written to the well's first interpretation when the well name changes and once more
 * after the last row. Surfaces are resolved against a workspace copy of the scheme, and a missing
 * one may be created after asking the user.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

/**
 * Imports sequence picks (and their comments as biocoms) from a Petrel spreadsheet export.
 */
public class WellSQPickPetrelXLS
      implements ImportFileReader
{

   @Override
   public ImportFileReaderType getType()
   {
      return ImportFileReaderType.PETREL_SEQUENCE;
   }

   @Override
   public ImportFileReaderColumn[] getColumns()
   {
      return COLUMNS;
   }

   /**
    * Reader column numbers that the per-row switch dispatches on; COLUMNS lists them in the same
    * order, 0 to 7.
    */
   static final int COL_WELL_NAME = 0;
   static final int COL_SURFACE = 1;
   static final int COL_MD = 2;
   static final int COL_INTERPRETER = 3;
   static final int COL_OBS = 4;
   static final int COL_UNITS = 5;
   static final int COL_DATE = 6;
   static final int COL_COMMENT = 7;

   /**
    * Only well name, surface and MD are marked true; the well name and pick date columns each
    * carry two labels.
    */
   static final ImportFileReaderColumn[] COLUMNS = new ImportFileReaderColumn[]
         {
               new ImportFileReaderColumn(COL_WELL_NAME,true, "Well identifier (Well name)","Well name"),
               new ImportFileReaderColumn(COL_SURFACE, true,"Surface"),
               new ImportFileReaderColumn(COL_MD,true,"MD"),
               new ImportFileReaderColumn(COL_INTERPRETER, false, "Interpreter"),
               new ImportFileReaderColumn(COL_OBS, false, "Observation number"),
               new ImportFileReaderColumn(COL_UNITS,false, "depth_unit"),
               new ImportFileReaderColumn(COL_DATE,false, "pick_date","last edited"),
               new ImportFileReaderColumn(COL_COMMENT,false, "comment"),
         };


   /**
    * Dates are first read as month/day/year, and one formatter instance is shared by every row of
    * the import.
    */
   SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

   /**
    * Null only for the no-argument instance, which serves getType and getColumns; the helpers
    * below need it for builders and user lookup.
    */
   final SBdb ws;


   public WellSQPickPetrelXLS(){
      ws = null;
   }

   /**
    * Runs the whole import and adds the sequence-pick and macro-observation types to the caller's
    * dataTypes set; any reader, SQL or permission failure stops the rest of the file.
    */
   public WellSQPickPetrelXLS(SBdb ws,
                              File file,
                              Set dataTypes,
                              String country,
                              IGDScheme dbScheme)
         throws GridReaderException, SBException, SBPermissionException, SQLException, InvalidFieldException
   {

      this.ws = ws;
      // Picks are tied to a copy of the scheme registered in the workspace, and surfaces added
      // during the import go into that copy.
      IGDScheme scheme = IGDScheme.copyToWorkspace(ws, dbScheme);
      ws.addIGDScheme(scheme);

      GridReader in = null;
      WsWell well = null;
      boolean firstRow = true;
      WellInterp wellInterp = null;
      List<SQPick.Builder> builders = new LinkedList<>();
      dataTypes.add(SBdb.DTSQPICK);
      dataTypes.add(SBdb.DTMACROBS);
      List<Biocom.Builder> biocoms = new LinkedList<>();

      // Depth from the current well's Total Depth row, reset for each new well and passed along
      // when its picks are written.
      double totalDepth = 0;

      try {
         in = GridReader.getGridReader(file.getPath(), null);

         // The label lets a bad row be abandoned from inside the cell switch with continue l1.
         l1: while (in.nextRow()) {
            if (firstRow){
               firstRow = false;
               String cell;
               int column = 0;
               while ((cell = in.getNextCell()) != null)
               {
                  // Records which reader column each header cell stands for; checkColumns then
                  // returns a message when the header does not fit, which ends the import.
                  setArrayIndex(cell,column);
                  column++;
               }
               String strg = checkColumns();
               if (strg != null){
                  throw new SBException("Warning: columns incorrect for this reader: " + strg);
               }
               continue;
            }

            String wellName = null;
            String pick = null;
            String data_source = null;
            String description = null;
            int pick_obs_no =0 ;
            // Defaults for cells a row lacks: metres, no date, observation number zero.
            char units = 'M';
            Date date = null;
            int column = 0;
            String cell;
            double depth = 0;
            while ((cell = in.getNextCell()) != null)
            {
               // Cells in columns the header did not map are skipped.
               ImportFileReaderColumn columnType = getColumn(column++);
               if (columnType == null) {
                  continue;
               }
               switch (columnType.colNumber){
                  case COL_WELL_NAME :
                     wellName = cell;
                     // A blank well name drops the whole row, while a row with no well name cell
                     // at all leaves it null and ends the import below.
                     if (StringUtils.isBlank(wellName))
                        continue l1;
                     break;
                  case COL_SURFACE :
                     pick = cell;
                     break;
                  case COL_MD :
                     try {
                        // Depth is converted to metres with the units read so far in this row, so
                        // a units cell to the right of MD has no effect on it; an unreadable depth
                        // skips the row.
                        depth = DepthUtils.convToM(Double.parseDouble(cell), units);
                     } catch (NumberFormatException e){
                        System.out.println("Unable to read depth from : " + cell + " for well: " + wellName);
                        continue l1;
                     }
                     break;
                  case COL_INTERPRETER:
                     data_source = cell;
                     break;
                  case COL_OBS :
                     try {
                        pick_obs_no = Integer.parseInt(cell);
                     } catch (NumberFormatException e){
                        // unparseable observation number is ignored
                     }
                     break;
                  case COL_UNITS:
                     // Any units text starting with F, in either case, means feet; anything else
                     // keeps metres.
                     if (cell.toUpperCase().startsWith("F")) {
                        units = 'F';
                     }
                     break;
                  case COL_COMMENT :
                     description = cell;
                     break;
                  case COL_DATE :
                     try {
                        date = df.parse(cell);
                     } catch (ParseException e) {
                        try {
                           // Fallback for a numeric cell, taken as milliseconds since the epoch;
                           // if both parses fail the date stays null.
                           long dateLong = Long.parseLong(cell);
                           date = new Date(dateLong);
                        } catch (Exception e2) {
                           System.out.println("Well: " + wellName + "\tCould not parse date: " + cell + "\n" + e2.getMessage());
                        }
                     }
                     break;


               }
            }

            if (wellName == null) {
               throw new SBException("Well name is null");
            }

            // A change of well name, ignoring case, first writes the previous well's buffered
            // picks and biocoms, then makes a new workspace well for this row; rows are therefore
            // expected grouped by well.
            if (well == null || !wellName.equalsIgnoreCase(well.getWellName())) {
               if (well != null)
               {
                  addPicks(scheme,well,wellInterp,builders,totalDepth);
                  addBiocoms(well,wellInterp,biocoms);

               }
               // create well if we need to
               well = ws.addWellToWorkspace(0,null);
               WellHeader wh = well.getHeader();
               // The well takes the units of its first row.
               wh.setWellUnits(units);
               wh.setCountry(country);
               wh.setDatum(WellDatum.ROTARY_TABLE.getDbInt());
               // Interpretations are loaded before interp 0 is fetched as the target for all of
               // this well's picks and biocoms.
               well.loadInterps();
               wh.setWellName(wellName);
               wh.setWellCode(wellName);

               wellInterp = well.getInterp(0);
               totalDepth = 0;
            }

            // A Total Depth row only records its depth and adds no pick or biocom; because the
            // well check runs first, it can still start a new well.
            if (StringUtils.equalsAnyIgnoreCase(pick,"Total Depth")){
               totalDepth = depth;
               continue;
            }

            if (well != null) {
               // Each row yields at most one pick, dropped when no surface is found, and one
               // biocom that may merge into an earlier one on the same sample and analyst.
               SQPick.Builder builder = addBuilder(well,depth,scheme,pick,data_source,date);
               if (builder != null) {
                  builders.add(builder);
               }

               Biocom.Builder biocom = addBiocom(well,depth,data_source,description);
               if (biocom != null){
                  addBiocomToList(biocoms,biocom);
               }
            }
         }
      } finally {
         if (in != null) {
            in.close();
         }
      }

      // Writes the last well, which no name change has flushed, then refreshes the status of every
      // well in the workspace.
      if (well != null){
         addPicks(scheme,well,wellInterp,builders,totalDepth);
         addBiocoms(well,wellInterp,biocoms);
         Iterator<Well> it = ws.getWellIterator();
         while (it.hasNext())
         {
            well = (WsWell) it.next();
            well.updateStatus();
         }
      }
   }

   /**
    * Looks up a LOG sample at the pick depth and adds one when none is returned.
    */
   private SQPick.Builder addBuilder(Well well,double topDepth, IGDScheme scheme, String pick, String description, Date date)
         throws SBPermissionException, SBException, SQLException, InvalidFieldException
   {
      Sample topSample = well.getSample(topDepth,"LOG",true);
      if (topSample == null) {
         topSample = well.addSample(topDepth, SampleType.LOG,null);
      }

      Surface surface = getSurface(scheme, pick);
      if (surface != null) {
         SQPick.Builder builder = new SQPick.Builder(ws, surface, topSample, 3);

         // The interpreter name, passed in as description, becomes the user id that fills both
         // user slots of the audit, with the row date in both date slots.
         int userID = getUserID(ws, description);
         builder.audit(new Audit(userID,date,userID,date));

         return builder;
      } else {
         System.out.println("Can't find surface for pick: " + pick);
      }
      return null;
   }

   private Biocom.Builder addBiocom(Well well,double depth, String dataSource, String description)
      throws SBPermissionException, SampleInsertException, SQLException
   {
      // Same lookup as addBuilder; when getSample returns the existing sample, addBiocomToList can
      // match it by reference.
      Sample sample = well.getSample(depth,"LOG",true);
      if (sample == null){
         sample = well.addSample(depth, SampleType.LOG,null);
      }


      int analyst = getUserID(ws, dataSource);

      return new Biocom.Builder(ws,Discipline.MACRO,analyst,sample,description);
   }

   /**
    * Merges a biocom into an earlier one with the same sample object and analyst id by appending
    * its text unless already contained; two rows at one depth by one interpreter thus give one
    * biocom holding both comments.
    */
   private void addBiocomToList(List<Biocom.Builder> biocoms, Biocom.Builder builder)
   {
      for (Biocom.Builder b : biocoms) {
         if (b.getTopSample() == builder.getTopSample() && b.getAnalyst() == builder.getAnalyst()) {
            // can't change analyst and can't change the depth for a biocom so same sample means same depth.
            if (!b.getText().contains(builder.getText())) {
               b.appendComment(builder.getText());
            }
            return;
         }
      }
      biocoms.add(builder);
   }


   /**
    * Builds and inserts every buffered biocom, then empties the list for the next well.
    */
   private void addBiocoms(Well well,WellInterp wellInterp, List<Biocom.Builder> biocoms)
      throws SBPermissionException, SBException, SQLException, InvalidFieldException
   {
      for (Biocom.Builder biocom : biocoms) {
         wellInterp.insertBiocom(biocom.build());
      }
      biocoms.clear();
   }


   /**
    * A lookup result of 0 means no such user, so the name is then added through getAddUserID.
    */
   private int getUserID(SBdb ws, String source)
         throws SQLException
   {
      int userID = ws.getUserID(source);
      if (userID == 0){
         userID = ws.getAddUserID(source);
      }
      return userID;
   }


   /**
    * Resolves a pick name to a surface: exact name first, then a prefix match, then a new surface
    * built from a unit of that name if the user agrees.
    */
   Surface getSurface(IGDScheme scheme, String pick)
         throws SQLException, SBException, InvalidFieldException
   {
      Surface surface = scheme.getSurface(pick);
      if (surface == null) {
         // Prefix fallback: for pick K10 a surface named K10.1 or K10a matches; when several
         // match, the last in the scheme's order wins.
         for (Surface s : scheme.getSurfaces()) {
            if (s.getName().contains(".") && s.getName().startsWith(pick)) {
               surface = s;
            }
            if (s.getName().endsWith("a") && s.getName().startsWith(pick)) {
               surface = s;
            }
         }
      }

      if (surface == null) {
         IGDUnit unit = scheme.findUnit(pick);
         if (unit == null){
            unit = scheme.findUnit(pick);
         }
         if (unit != null){
            Surface.Builder builder = new Surface.Builder(ws);
            // The new surface takes the unit's age and audit and the pick as its name.
            builder.age(unit.getUage()).audit(unit.getAudit()).name(pick);

            // Cancel aborts the whole import by exception, Yes adds and returns the surface, and
            // No or closing the dialog leaves the pick without one.
            int opt = JOptionPane.showConfirmDialog(null, "Add surface to scheme?: " + builder.getName(), "Add Surface",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opt == JOptionPane.CANCEL_OPTION) {
               throw new SBException("Import cancelled");
            } else if (opt == JOptionPane.YES_OPTION) {
               return           scheme.addSurface(builder);
            } else {
               System.out.println("Surface not added for pick: " + pick);
               return null;
            }
         } else {
            return null;
         }
      }
      return surface;
   }

   /**
    * Inserts each buffered pick; one rejected with InvalidFieldException is retried once as
    * unobserved, and a second rejection only logs the first error before the list is cleared.
    */
   private void addPicks(IGDScheme scheme, Well well, WellInterp wellInterp, List<SQPick.Builder> builders, double totalDepth)
      throws SBPermissionException, SBException, SQLException
   {

      for (SQPick.Builder builder : builders) {
         try {
            wellInterp.addSQPick(well,builder);
         } catch (InvalidFieldException ex) {
            // retry as an unobserved pick
            builder.observed(false);
            try {
               wellInterp.addSQPick(well,builder);
            } catch (InvalidFieldException ex2) {
               System.out.println("Can't insert: " + builder.getSurface() + " into well: " + well.toString() +
                                     "\tReason: " + ex.getMessage());
            }
         }
      }
      builders.clear();
   }

}
