/*
 * Imports one spreadsheet grid into a new workspace well named after the file, turning each data
 * row into a sample with a per-analyst detail record holding taxon occurrences, notes and weight.
 * The constructor does all the work in one pass over the rows. The title row registers or checks
 * one taxon per column, the optional category row collects category mnemonics, and rows from
 * dataRow onward are split into depth, type, analyst, comment, weight, label and occurrence cells.
 * getSample and getSmpdtl find or create the sample and its detail only when a cell needs them.
 * After the rows, genus categories are reassigned from the category row, data types are recorded
 * on the well, and the reader is closed even on failure.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.taxon.Category;
import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.sample.SampleType;

import java.awt.Color;
import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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
    * Raw set of data type ids gathered during the import and handed to well.updateStatus. It is
    * the caller's own set, so it is cleared before reading and holds this import's types after
    * construction.
    */
   private final Set dataTypes;
   /**
    * Passed to TaxonOcc.Builder.parseOcc for every occurrence cell; whatever that parser adds
    * stays here for callers to read after construction.
    */
   public final HashSet<String> rejects = new HashSet<>();
   /**
    * Chooses the analysis type of each newly created detail: BARREN when true, PREPARED otherwise.
    * The first inserted occurrence then sets it to ANALYSED.
    */
   boolean setEmptyAsBarren;
   GridReader in;

   /**
    * Used when a row has no type cell or its text does not parse to a SampleType.
    */
   private final SampleType defaultSampleType;

   /**
    * Row and column indexes are zero-based grid positions, and taxa occupy taxaColumn to
    * taxaColumnEnd inclusive. A column index the rows never reach, such as -1, disables that
    * field.
    */
   public CSVReader(SBdb db, GridReader in, Set dataTypes, char discID, char units, String analyst, 
         int titleRow, int catRow, int dataRow, 
         int topColumn, int baseColumn, int typeColumn, int analystColumn, int commentsColumn, 
         int weightColumn, int labelColumn, int taxaColumn, int taxaColumnEnd, boolean useBioComments, boolean isWell, 
         boolean setEmptyAsBarren, boolean createEmptySmpdtl, SampleType sampleType)
         throws SBException, SQLException, GridReaderException {

      this.in = in;
      this.dataTypes = dataTypes;
      this.setEmptyAsBarren = setEmptyAsBarren;
      this.defaultSampleType = sampleType;

      if (db.getnLoadedWells()==0) {
         dataTypes.clear();
      }

      String fileName = in.getFileName();
      WsWell well = db.addWellToWorkspace(0, fileName);
      // Strips the directory and extension, so "wells/ABC-1.csv" gives "ABC-1". The name must
      // contain a dot after its last separator, otherwise substring throws.
      String wellCode = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1, fileName.lastIndexOf('.'));
      well.getHeader().setWellName(wellCode);
      well.getHeader().setWellCode(Well.makeCode(wellCode));
      well.getHeader().setWellUnits(units);
      if (!isWell) {
         well.getHeader().setType(SectionType.OUTCROP);
      }
      well.getSamples();
      well.loadInterps();

      List<String> categories = null;
      try {

         dataTypes.clear();
         int nRow = 0;
         // nRow counts every row, title and category rows included. The else-if order gives the
         // title row precedence over the category row, and both over data rows.
         while (in.nextRow()) {

            if (nRow == titleRow) {
               parseTitles(db, taxaColumn);

            } else if (nRow == catRow) {
               categories = parseCategories(taxaColumn);

            } else if (nRow >= dataRow) {
               Double topDepth = null;
               Double baseDepth = null;
               String label = "";
               String sampleTypeString = null;
               Sample sample = null;
               Smpdtl smpdtl = null;
               String comment = null;
               Double weight = null;
               char sampleUnits = units;

               // Get cells to end of row
               int col = 0;
               String cell;
               // col is advanced for empty cells too, so it always equals the cell's grid
               // position.
               while ((cell = in.getNextCell(false)) != null) {
                  if (!cell.isEmpty()) {

                     // Requiring the dash beyond position 0 keeps a leading minus as a sign. So
                     // "-12.5" is one depth, while "100-110" gives top 100 and base 110.
                     if ((col == topColumn || col == baseColumn) && cell.indexOf("-") > 0) {
                        // Depth range "top-base" in a single cell
                        topDepth = DepthUtils.parseDepthString(cell.substring(0, cell.indexOf("-")));
                        baseDepth = DepthUtils.parseDepthString(cell.substring(cell.indexOf("-") + 1, cell.length()));
                        // Filling the unset depth column with the other one changes the parameter
                        // itself, so the same mapping applies to every later row.
                        if (topColumn == -1) {
                           topColumn = baseColumn;
                        } else if (baseColumn == -1) {
                           baseColumn = topColumn;
                        }
                        if (DepthUnits.parseDepthUnitsFromString(cell) == DepthUnits.F && units == 'F') {
                           sampleUnits = 'M';
                        }

                     } else if (col == topColumn) {

                        if (cell.length() > 0) {
                           topDepth = DepthUtils.parseDepthString(cell);
                           if (DepthUnits.parseDepthUnitsFromString(cell) == DepthUnits.F && units == 'F') {
                              sampleUnits = 'M';
                           }
                        }

                     } else if (col == baseColumn) {

                        if (cell.length() > 0) {
                           baseDepth = DepthUtils.parseDepthString(cell);
                           if (DepthUnits.parseDepthUnitsFromString(cell) == DepthUnits.F && units == 'F') {
                              sampleUnits = 'M';
                           }
                        }

                     } else if (col == typeColumn) {
                        sampleTypeString = cell;

                     } else if (col == analystColumn) {
                        // analyst is the constructor parameter reassigned, so a row with an empty
                        // analyst cell keeps the value from the last row that had one.
                        analyst = cell != null ? cell.toUpperCase() : null;

                     } else if (col == commentsColumn) {
                        comment = cell;

                     } else if (col == weightColumn) {
                        // An unparseable weight is only printed; weight stays null, so no weight
                        // is set for the row.
                        try {
                           weight = Double.valueOf(cell.trim());
                        } catch (NumberFormatException e) {
                           System.out.println("Failed to parse: " + cell + " as weight");
                        }
                     } else if (col == labelColumn) {
                        label = cell;

                     } else if (!cell.isEmpty() && col >= taxaColumn && col <= taxaColumnEnd) {
                        // Cells are read left to right, so depth cells must lie left of the taxa.
                        // Breaking leaves the rest of the row unread, and any later comment or
                        // weight in it is lost.
                        if (topDepth == null && baseDepth == null) {
                           System.out.println("CSV Reader: Skipping row: " + nRow);
                           break; // skip rest of row
                        }
                        // The sample and detail are created at most once per row, on its first
                        // non-empty occurrence cell, and are reused for the remaining taxa.
                        if (smpdtl == null) {
                           if (sample == null) {
                              sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
                           }
                           smpdtl = getSmpdtl(db, well, sample, analyst, discID);
                        }

                        // read occurence cell
                        Taxon taxon = db.getTaxon(col);
                        if (taxon == null) {
                           throw new SBException("Error: Taxon name is blank for column: " + col + ", but data column is not blank.");
                        }

                        // When parseOcc returns null nothing is inserted for this cell and the
                        // detail's analysis type is left unchanged.
                        TaxonOcc.Builder builder = TaxonOcc.Builder.parseOcc(db, taxon, cell, rejects);
                        if (builder != null) {
                           smpdtl.insertOccurrence(builder, well.getWellID(), false);
                           smpdtl.updateBarren(well.getWellID(), Smpdtl.AnalysisType.ANALYSED, false);
                        }
                     }

                  }
                  col++;
               }

               // With createEmptySmpdtl, a row that has a depth but no occurrences still gets a
               // sample and an empty detail.
               if (smpdtl == null && createEmptySmpdtl && (topDepth != null || baseDepth != null)) {
                  if (sample == null) {
                     sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
                  }
                  smpdtl = getSmpdtl(db, well, sample, analyst, discID);
               }

               if (comment != null) {
                  if (topDepth == null && baseDepth == null) {
                     System.out.println("CSV Reader: Skipping comment for row: " + nRow);
                     // Increments here because continue bypasses the increment at the end of the
                     // loop, which keeps the row count in step.
                     nRow++;
                     continue;
                  }

                  // Bio comments become Biocom records on the workspace interpretation from
                  // db.getInterp(0). Otherwise the text is appended as a note on the row's detail.
                  if (useBioComments) {
                     if (sample == null) {
                        sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
                     }
                     Biocom biocom = new Biocom.Builder(db, Discipline.getDisc(discID), db.getUserID(analyst), sample, comment).build();
                     well.getAddInterp(db.getInterp(0)).insertBiocom(biocom);
                     addDataType(SBdb.did2comType(discID));
                  } else {
                     if (smpdtl == null) {
                        if (sample == null) {
                           sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
                        }
                        smpdtl = getSmpdtl(db, well, sample, analyst, discID);
                     }
                     smpdtl.appendNote(comment);
                  }
               }
               // A weight needs a detail, so a row holding only depth and weight keeps no weight
               // unless createEmptySmpdtl is set or it has occurrences or a note comment.
               if (weight != null && smpdtl != null) {
                  smpdtl.setWeight(weight.floatValue());
               }

            }
            nRow++;
         }

         // Reset category assignment of Genera
         if (categories != null) {
            // The list index is the grid column. When several columns hold taxa of one genus, the
            // last such column with a category decides it, since each one overwrites the previous.
            for (int col = 0; col < categories.size(); col++) {
               String cat_mnem = categories.get(col);
               if (cat_mnem != null && !cat_mnem.isEmpty()) {
                  Taxon taxon = db.getTaxon(col);
                  if (taxon == null) {
                     throw new SBException("Error: Taxon name is blank (or duplicated) for column: " + (col + 1) + ", but category is not blank");
                  }

                  // An unknown mnemonic creates a category in the import's discipline, using the
                  // mnemonic as its name and black as its colour.
                  Category cat = db.getCategoryService().findCategory(cat_mnem).orElseGet(()
                              -> db.getCategoryService().addCategory(cat_mnem,
                                    Discipline.getDisc(discID), cat_mnem, Color.BLACK));

                  Genus genus = db.getGenusService().findGenus(taxon.getGenID())
                        .orElseThrow(() -> new SBException("No genus"));

                  // The genus is written back only when its category actually changes.
                  if (!genus.getCategory().equals(cat)) {
                     genus.setCategory(cat);
                     db.getGenusService().updateGenus(genus.getGenID(), genus);
                  }
               }

            }
         }

         // Add metadata datatype
         addDataType(SBdb.did2dtype(discID));
         well.updateStatus(dataTypes);

      } finally {
         // Closing in finally releases the grid even when a row throws.
         in.close();
      }
   }

   /**
    * Returns null when both depths are null. Otherwise depths are converted to metres from the
    * row's units and negated for outcrop wells, so an outcrop sample at 5 to 6 m is looked up as
    * -5 to -6. An existing sample with the same depths and type is reused before a new one is
    * added.
    */
   private Sample getSample(Well well, char sampleUnits, Double topDepth, Double baseDepth, String typeString, String label) throws SBException, SQLException {

      if (topDepth == null && baseDepth == null) {
         return null;
      }

      topDepth = topDepth == null ? null : DepthUtils.convToM(topDepth, sampleUnits);
      baseDepth = baseDepth == null ? null : DepthUtils.convToM(baseDepth, sampleUnits);
      SampleType parsedType = typeString != null ? SampleType.parseType(typeString) : defaultSampleType;

      // Outcrop sections use negated depths
      if (well.getType() == 'O') {
         topDepth = (topDepth != null ? -topDepth : null);
         baseDepth = (baseDepth != null ? -baseDepth : null);
      }

      // get object from well
      SampleType type = parsedType != null ? parsedType : defaultSampleType;
      Sample sample = well.getSample(topDepth, baseDepth, type, false);

      // not in well - create and add it
      if (sample == null) {
         try {
            sample = well.addSample(topDepth, baseDepth, type.name(), label);
            // When the type text fails to parse, the sample is stored under the default type's
            // name and the raw text is kept beside it.
            if (parsedType == null) {
               sample.donorSampleType = typeString;  // TODO leaves value that is different to type
            }
         } catch (SBPermissionException pe) {
            // Permission failures are turned into an unchecked exception, so callers handle only
            // SBException and SQLException.
            throw new IllegalStateException("Unexpected permission exception in workspace");
         }
      }
      return sample;
   }

   /**
    * Every caller first checks that a depth is set, so sample is non-null here. The detail is
    * keyed by the analyst header for this analyst and discipline, so two analysts on one sample
    * get separate details.
    */
   private Smpdtl getSmpdtl(SBdb db, WsWell well, Sample sample, String analyst, char discID) throws SBException, SQLException {
      // Find Smpdtl object this occurrence will belong to.
      AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
      Smpdtl smpdtl = sample.getSmpdtl(header.getAnalyID());

      if (smpdtl == null) {
         // No smpdtl for given sample and analyst header. Create it.
         smpdtl = new Smpdtl(db, sample, header, null, null, null, null,
               0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(),
               setEmptyAsBarren ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.PREPARED);
         sample.addDtl(smpdtl);
      }
      return smpdtl;
   }

   /**
    * Columns from taxaColumn onward each map to one taxon. A column already holding a taxon must
    * carry the same name, so a second file loaded into this workspace needs identical headers in
    * identical columns.
    */
   private void parseTitles(SBdb db, int taxaColumn) throws SBException, SQLException, GridReaderException {

      if (taxaColumn < 0) {
         return; // do nothing
      }

      int col = 0;
      String cell;
      while ((cell = in.getNextCell()) != null) {
         if (!cell.isEmpty()) {
            // In CSV input a cell that opens a quote without closing it, such as "Globigerina with
            // no closing quote, stops the import.
            if (in instanceof CSVGridReader && cell.charAt(0) == '\"' && !cell.substring(1).contains("\"")) {
               throw new SBException("Quotation chars found on input line");
            }

            if (col >= taxaColumn) {
               Taxon temp = db.getTaxon(col);
               String taxonName = SB.removeExcelQuotes(cell);

               if (temp != null) {
                  if (!taxonName.equals(temp.toString())) {
                     throw new SBException("Attempt to read mismatching spreadsheet files into same workspace");
                  }
               } else {
                  // Create taxon for this spreadsheet column.
                  db.getTaxon(taxonName, col, true);
               }
            }
         }
         col++;
      }

   }

   /**
    * Returns one entry per cell, so index equals column: "" before taxaColumn and upper-cased
    * mnemonics after it. A negative taxaColumn returns null, which skips the category reset.
    */
   private List<String> parseCategories(int taxaColumn) throws SBException, SQLException, GridReaderException {
      if (taxaColumn < 0) {
         return null;
      }

      // Get cells to end of row
      int col = 0;
      String cell;
      List<String> categories = new LinkedList<>();
      while ((cell = in.getNextCell()) != null) {
         if (col >= taxaColumn) {
            if (cell != null) {
               cell = cell.toUpperCase();
            }
            categories.add(cell);
         } else {
            categories.add("");
         }
         col++;
      }
      return categories;
   }

   /**
    * The boxed id is added only once; a Set would ignore the duplicate in any case.
    */
   private void addDataType(int dType) {
      if (!dataTypes.contains(dType)) {
         dataTypes.add(dType);
      }
   }
}
