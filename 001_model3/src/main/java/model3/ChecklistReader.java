/*
 * Imports a legacy checklist (.chk) and its companion files into the workspace `ws` as wells,
 * samples, taxa and occurrences. The constructor drives everything in a fixed order. First it
 * registers the abundance scheme (parseAbnFile) and reads the header. Next it creates the well and
 * analyst header, then reads the taxa (parseTaxon), the .SPC categories and the sample lines.
 * Occurrences come from either one .DAT file (parseType2Data) or a .Dnn file per block of ten
 * samples (parseDataFile), and .SAC comments are read last. The methods share state through
 * fields: abnScheme, analyHdr (replaced by addWell), the specID counter, rejects and the caller's
 * dataTypes set.
 */
package model3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.valdetix.model3.Discipline;

import util.SBException;
import util.SBPermissionException;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;

/**
 * Imports older format .chk checklist files, together with their .ABF, .SPC,
 * .SAC and data files, into a workspace.
 */
public class ChecklistReader
{
   /**
    * The caller's set, changed in place: each data type the import writes is added here and the
    * whole set is passed to updateStatus at the end.
    */
   private final Set dataTypes;
   char discID;
   char units;
   boolean isType2 = false; // true if the data are in a single .DAT file rather than .Dnn files
   /**
    * Set by parseAbnFile before anything else; it stays null only when a .ABF file exists with a
    * count of zero or less, which makes parseDataFile build plain presence occurrences.
    */
   AbundanceSchemeImpl abnScheme;
   SBdb ws;
    /**
     * Current analyst header; addWell replaces it, so samples and comments after a "Well:" line
     * use the newest well's header.
     */
    AnalystHeader analyHdr;
    /**
     * Next candidate species ID for ws.getTaxon; parseTaxon advances it only when the returned
     * taxon carries this ID, so IDs stay consecutive across the taxa this reader adds.
     */
    int specID = 1;
    /**
     * Passed to every TaxonOcc.Builder.parseOcc call; public so the caller can inspect it after
     * construction.
     */
    public HashSet<String> rejects = new HashSet<>();
   public ChecklistReader (model3.SBdb ws, String fileName, Set dataTypes,
                           char discID, char units, Userdef analyst, SampleType sampleType,
                            boolean useSampleTops)
           throws SQLException, SBException, IOException
   {
      this.ws = ws;
      this.dataTypes = dataTypes;
      this.discID = discID;
      this.units = units;
      WsWell well;
      String buff;
      
      String wellName;
      DecimalFormat format;
      String multiWellString = null;
      int nSamples = 0, nTaxa = 0;
      int colWidth = 0;
      // Get or add the analyst in the workspace and link it to the supplied one:
     int analystID = ws.getAddUserID( analyst.getAbr() );
     Userdef wsAnalyst = ws.getUser(analystID);
     wsAnalyst.setLink(analyst);
      try (BufferedReader in = new BufferedReader (new FileReader(fileName))) {
         // The name must contain a dot; the stem is used to locate the .ABF, .SPC, .SAC, .DAT and
         // .Dnn files beside the checklist.
         String fileStem = fileName.substring(0,fileName.lastIndexOf("."));
         // Must run before getAnalystHeader, whose result is given the scheme's ID just below.
         parseAbnFile(fileStem); //presets abnScheme, adds ABN scheme to the workspace
         buff = in.readLine();
         wellName = null;
         nTaxa = 0;
         nSamples = 0;
         colWidth = 0;

         // Checked before any samples are added, so a missing or ambiguous data file stops the
         // import early.
         isType2 = getDataFileType(fileStem);

         // Case 1: a newer .chk file, qblah.chk:
         if (buff.startsWith("REM ")) {
            // Newer header: the nine lines after "REM" are scanned for "key = value" entries. For
            // example, "Species In Use = 12" gives nTaxa 12. Keys that are absent leave their
            // values at 0 or null.
            for (int i = 0; i < 9; i++) {
               buff = in.readLine();
               if (buff == null) {
                  throw new SBException("Premature end of .chk file during reading of header");
               }
               if (buff.trim().startsWith("Data Set Name")) {
                  wellName = buff.substring(buff.indexOf('=') + 1).trim();
               }
               if (buff.trim().startsWith("Abund ColWidth")) {
                  colWidth = Integer.parseInt(buff.substring(buff.indexOf('=') + 1).trim());
               }
               if (buff.trim().startsWith("Species In Use")) {
                  nTaxa = Integer.parseInt(buff.substring(buff.indexOf('=') + 1).trim());
               }
               if (buff.trim().startsWith("Samples In Use")) {
                  nSamples = Integer.parseInt(buff.substring(buff.indexOf('=') + 1).trim());
               }
            }
         } // Case 2: an older .chk file, .chk:
         else {
            // Older header is positional: well name, two ignored lines, then the taxon count and
            // the sample count.
            wellName = buff;
            in.readLine();
            in.readLine();
            nTaxa = Integer.parseInt(in.readLine().trim());
            nSamples = Integer.parseInt(in.readLine().trim());
         }
            well = ws.addWellToWorkspace(0, fileName);
            well.getHeader().setWellName(wellName);
            well.getHeader().setWellCode(Well.makeCode(wellName));
            well.getHeader().setWellUnits(units);
            well.loadInterps();
         analyHdr = well.getAnalystHeader(wsAnalyst.getAbr(), discID, 1, true);
         if (abnScheme != null) {
            // Associate new ABN scheme:
            analyHdr.setAbnScheme( abnScheme.getAbnSchID());
         }

         // Now read samples:
         Taxon[] taxonA = new Taxon[nTaxa];
         Smpdtl[] smpdtlA = new Smpdtl[nSamples];
         Sample[] sampleA = new Sample[nSamples];
         // Read taxa in (note: taxa are not associated with samples at this stage)
         parseTaxon(in, 0);
         for (int i = 0; i < nTaxa; i++) {
            taxonA[i] = parseTaxon(in, i + 1);
         }
         // Assume next line will be a REM line:
         buff = in.readLine();
         // One line is always consumed here; a second is consumed only when the first is a REM
         // line.
         if (buff.startsWith("REM")) {
            buff = in.readLine();
         }
         // Needs taxonA fully read, since .SPC lines map to taxa by position.
         readSpeciesCategories(fileStem, taxonA);

         Sample sample;
         // Index i counts every sample line, including "\\", "Well:" and "..." lines, so those
         // slots stay null and later stages skip them. This keeps slot i aligned with row i of the
         // data and comment files.
         for (int i = 0; i < nSamples; i++) {
            buff = in.readLine().trim();
            if ( buff.startsWith("\\")) {
               System.out.println ("Parsing samples: last samples may not be present.");
            } else if (buff.trim().length() == 0) {
               throw new SBException("Error reading file: cannot read sample number " + (i + 1));
            } else if (buff.startsWith("Well:")) {
               // a line starting with "Well:" starts a new well of that name
               well = addWell ( fileName, buff.substring("Well:".length()), wsAnalyst );
            } else if (buff.startsWith("...")) {
                 // skipped sample line: nothing to read

            } else {
                // Each sample is parsed with the current well's section type, which changes after
                // a "Well:" line.
                Sample.Builder builder = model3.Sample.parseDepthTypeLabelString(buff,units, true, useSampleTops, well.getSectionType(), sampleType);
                sample = well.addSample(builder, 0, null);
                sample.displayUnits = units;
                sampleA[i] = sample;

                Audit audit = new Audit(analyHdr.getAnalystUsrid(), null, analyHdr.getAnalystUsrid(), new Date());
                // The new analysis detail starts with zero values and is marked ANALYSED;
                // occurrences and notes are attached to it later through smpdtlA.
                smpdtlA[i] = new model3.Smpdtl(ws, sample, analyHdr, null, "", null, null, 0, 0, 0, 0f, 0f, 0f, 0f, audit, model3.Smpdtl.AnalysisType.ANALYSED );

                sample.insert(smpdtlA[i]);
                // TD grows to the deepest sample base in metres. For example, a base of 1520 with
                // TD 1500 sets TD to 1520.
                if (sample.getBaseDepth('M') > well.getTD()) {
                    well.getHeader().setTD(sample.getBaseDepth('M'));
                }
                dataTypes.add( SBdb.DTSAMPLES );
            }
         }

         // Expect occurrence records to follow now:
         // if type2 then I know this already, too!
         if (isType2) {
             parseType2Data(fileStem, colWidth, taxonA, smpdtlA, well);
         } else { //the old type of value format
            // One data file for each block of ten samples:
            format = new DecimalFormat("00");
            // nSamples/10+1 files are read. For example, 25 samples give files .D00, .D01 and
            // .D02, and each file must exist.
            for (int n = 0; n < nSamples / 10 + 1; n++) {
               parseDataFile(n, fileStem + ".D" + format.format(n), taxonA, smpdtlA, well);
            }
         }
         // Make sure all analysed stuff gets written out, whether interps, occurrences or comments:
         dataTypes.add(SBdb.DTSAMPLES);
         dataTypes.add(SBdb.did2dtype(discID));
         // Finally, try to read comments (any stage before it will be ok, as long as it's after above):
         readComments(fileStem, sampleA, smpdtlA, discID, analyHdr.getAnalyst(), well);
          well.updateStatus(dataTypes);
      } catch (SBPermissionException pe) {
           // Permission failures are rethrown unchecked rather than declared.
           throw new IllegalStateException("Unexpected permission exception in workspace", pe);
       }
   }

    /**
     * determines if the dat file is of type 1 or 2
     * @param fileStem
     * @return true if the dat file is of type 2 aka .DAT, false if of type 1 aka .Dnn
     * @throws SBException
     */
    private boolean getDataFileType( String fileStem) throws SBException {
        File datFileTest = new File (fileStem + ".DAT");
        File d0FileTest = new File (fileStem + ".D00");
        if (datFileTest.exists() && d0FileTest.exists()) {
            throw new SBException("Data files in both formats .DAT and .Dnn exist - remove or rename incorrect file(s)");
        } else if (! datFileTest.exists() && ! d0FileTest.exists()) {
            throw new SBException("No .DAT or .Dnn files found!");
        }
        // Exactly one format exists here, so the existence of .DAT alone selects it.
        return datFileTest.exists();
    }

    /**
     * .SPC holds one line per taxon, in taxonA order. A category is set only when the line starts
     * with a letter and the taxon slot is non-null. A missing file does nothing, and a file
     * shorter than the taxon list throws.
     */
    private void readSpeciesCategories( String fileStem, Taxon[] taxonA) throws SBException, IOException {
        File file = new File ( fileStem + ".SPC");
        if (file.exists()) {
            BufferedReader in = new BufferedReader (new FileReader(file));
            for (int i = 0; i < taxonA.length; i++) {
                String buff = in.readLine();
                if (buff == null) {
                    throw new SBException("Premature end of categories file: '"
                            + fileStem + ".SPC'. Delete file and re-read");
                }
                buff = buff.trim();
                if ( taxonA[i] != null && buff.length() > 0 && Character.isLetter(buff.charAt(0))) {
                    ws.setTaxonCat( taxonA[i].getSpecID(), buff.trim() );
                }
            }
        }
    }
   /**
    * .SAC holds one line per sample slot, with three fixed column ranges. Columns 26–77 are a
    * discipline comment, 83–161 become a note on the Smpdtl, and text from 162 on is a macro
    * comment. Lines for null slots are read but ignored.
    */
   private void readComments (String fileStem, model3.Sample[] sampleA, model3.Smpdtl[] smpdtlA,
                             char discID, String analyst, Well well)
           throws FileNotFoundException, IOException, SBException, SQLException
                              
  {
      File file = new File (fileStem + ".SAC");
      if ( ! file.exists() ) return;
      String buff;
      String comment;
      try (BufferedReader in = new BufferedReader( new FileReader(file))) {
         for (int i = 0; i < sampleA.length; i++) {
            buff = in.readLine();
            if (buff == null) {
               throw new SBException("Premature end of comments file: '"
                        + fileStem + ".SAC'. Delete file and re-read");
            }
            if (sampleA[i] == null) {
            } else {
               // Lines for real samples must be at least 77 characters long for this substring.
               comment = buff.substring( 26, 77 ).trim();
               // Ignore blank comments:
               if (comment.length() > 0) {
                  Biocom biocom = new Biocom.Builder(ws, Discipline.getDisc(discID), this.analyHdr.getAnalystUsrid(), sampleA[i], comment).build();
                   // Discipline comments go to the interpretation obtained or added for workspace
                   // interp 0.
                   well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                  dataTypes.add( SBdb.did2comType(discID));
               }

               // These become notes on the Smpdtl.
               int endIndex = 161;
               if (buff.length() < endIndex ) {
                  endIndex = buff.length();
               }
               // For example, a 100-character line gives endIndex 100 and a note from characters
               // 83 to 100; Math.min keeps the start at or below endIndex.
               comment = buff.substring(Math.min(83, endIndex), endIndex).trim();
               if (comment.length() > 0) {
                  smpdtlA[i].appendNote( comment );
               }

               // For example, a 170-character line yields the macro comment from character 162
               // onward.
               if (buff.length() > 162) {
                  comment = buff.substring(162).trim();
                  if (comment.length() > 0) {
                       Biocom macroBiocom = new Biocom.Builder(ws, Discipline.MACRO, this.analyHdr.getAnalystUsrid(),
                               sampleA[i], comment).build();
                      (well.getInterp(0)).insertBiocom(macroBiocom);
                      dataTypes.add(SBdb.DTMACROBS);
                  }
               }
            }
         }
      }
   }

   private void parseAbnFile (String fileStem) throws FileNotFoundException,
                                                      SBException, IOException, SQLException, SBPermissionException
   {
      // .ABF layout: first a count, then six lines per entry: class name, abbreviation, two
      // skipped lines, lower bound and value.
      File file = new File (fileStem + ".ABF");
      BufferedReader in;
      String abr, className;
      int nAbn, lowBound, oVal;
      if ( file.exists() ) {
         System.out.println ("Parsing abn file: " + file);
         try (BufferedReader reader = new BufferedReader( new FileReader( file ) )) {
            in = reader;
            nAbn = Integer.parseInt(in.readLine().trim());
            if (nAbn > 0) {
               abnScheme = new AbundanceSchemeImpl(1);
               abnScheme.setName("Checklist Scheme");
               for (int i = 0; i < nAbn; i++) {
                  className = in.readLine().trim();
                  abr = in.readLine().trim();
                  in.readLine();
                  in.readLine();
                  lowBound = Integer.parseInt(in.readLine().trim());
                  oVal = Integer.parseInt(in.readLine().trim());
                  abnScheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry(className, abr, lowBound, oVal));
               }
            }
         }
      } else {
          // Without a .ABF file, a one-entry "Present" scheme (abbreviation "P", bound 1, value 1)
          // is used, so abnScheme is non-null.
          abnScheme = new AbundanceSchemeImpl(1);
          className = "Present";
          abr ="P";
          lowBound = 1;
          oVal = 1;
          abnScheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry(className, abr, lowBound, oVal));
      }
      // The scheme is sorted and registered here, so it has an ID when the constructor links it to
      // the analyst header.
      if (abnScheme != null) {
         abnScheme.sortEntries();
         ws.getAbundanceSchemeService().addAbundanceScheme(abnScheme);
      }

   }
   
   /* Reads the single .DAT file: one line per sample, with one fixed-width
    * column per taxon starting at column 25. */
    private void parseType2Data(String fileName, int colWidth, Taxon[] taxa, Smpdtl[] smpdtls, Well well)
                    throws IOException, SBException, SQLException {
        int iTaxon, index;
        String taxonBuff, buff;
        try (BufferedReader in = new BufferedReader(new FileReader(fileName + ".DAT")) ) {
            // Each slot consumes one line, including null slots, so line n always belongs to
            // sample n.
            for (Smpdtl element : smpdtls) {
                buff = in.readLine();
                if (buff == null) {
                    in.close();
                    throw new SBException("Premature end of file in data file: " + fileName);
                }
                Smpdtl smpdtl = element;
                if (smpdtl == null) {
                    continue;
                }
                // Loop through the line of counts, making an occurrence out of each non-empty one:
                for (iTaxon = 0; iTaxon < taxa.length; iTaxon++) {
                    // Taxon columns start at 25 and are colWidth+1 wide. For example, colWidth 3
                    // and taxon 2 give index 33 and substring(33,37).
                    index = 25 + iTaxon * (colWidth + 1); // plus one to skip space
                    taxonBuff = buff.substring(index, index + colWidth + 1).trim();
                    // Blank cells and "." mean no occurrence.
                    if ((taxonBuff.length() > 0) && ( ! taxonBuff.equals(".")) && taxa[iTaxon] != null)  {
                        TaxonOcc.Builder builder = TaxonOcc.Builder.parseOcc(ws, taxa[iTaxon], taxonBuff, rejects);
                        if (builder != null) {
                            smpdtl.insertOccurrence(builder, well.getWellID(), false);
                        }
                    }
                }
            }
        }
    }
   // fileName is the file stem with ".Dnn" appended:
   private void parseDataFile (int nFile,String fileName, Taxon[] taxa, Smpdtl[] smpdtls, Well well)
                  throws FileNotFoundException, IOException, SBException, SQLException
   {
      int nTaxaInFile, iTaxon, iSamp, sampleIndex;
      String buff;
      try (BufferedReader in = new BufferedReader (new FileReader(fileName)) ) {
         // .Dnn layout: taxon count, ten comment lines, then ten lines per taxon, one per sample
         // in the block.
         nTaxaInFile = Integer.parseInt(in.readLine().trim()); // number of taxa in this file
         for (int i = 0; i < 10; i++) {
            buff = in.readLine(); // read sample comments
            if (buff == null) {
               in.close();
               throw new SBException("Premature end of file in data file: " + fileName);
            }
         }
         // Now read data
         for (iTaxon = 0; iTaxon < nTaxaInFile; iTaxon++) {
            for (iSamp = 0; iSamp < 10; iSamp++) {
               buff = in.readLine();
               if (buff == null) {
                  in.close();
                  throw new SBException("Premature end of file in data file: " + fileName);
               }
               // For example, file 0 row 0 gives -1 and is skipped, while file 1 row 0 gives 9.
               // The bounds check drops rows past the last sample.
               sampleIndex = nFile * 10 + iSamp - 1;
               if (sampleIndex >= smpdtls.length || sampleIndex < 0) continue;
               Smpdtl smpdtl = smpdtls[sampleIndex];
               // Ignore blank taxon names (should only happen if dummy/spacer species):
               if (smpdtl == null || taxa[iTaxon] == null) {
                  continue;
               }
               buff = buff.trim();
               if (buff.length() > 0) {
                   TaxonOcc.Builder occBuilder;
                   // With a scheme, the text is parsed as an abundance; otherwise any non-blank
                   // cell becomes an in-situ occurrence.
                   if (abnScheme != null) {
                      occBuilder = TaxonOcc.Builder.parseOcc(ws, taxa[iTaxon], buff, rejects);
                   } else {
                       occBuilder = new TaxonOcc.Builder(ws, taxa[iTaxon], Situation.INSITU, false, 0);
                   }
                    if (occBuilder != null) {
                        smpdtl.insertOccurrence(occBuilder, well.getWellID(), false);
                    }
               }
            }
         }
      }
   }

   /**
    * A record is an optional REM line, a name and two skipped lines. A name starting with "\\"
    * yields null, and later stages skip that slot.
    */
   private Taxon parseTaxon (BufferedReader in, int donorID) throws IOException
   {
      String buff = in.readLine().trim();
      /* should be a REM line */
      if (buff.startsWith("REM")) {
         buff = in.readLine().trim();
      }
      Taxon taxon = null;
      if ( ! buff.startsWith("\\")) {
         // A taxon is looked up by name or created with the proposed specID.
         taxon = ws.getTaxon(buff, specID, true);// gets or creates the taxon
          if (taxon.getSpecID() == specID) specID++;
      }
      in.readLine();
      in.readLine();
      return taxon;
   }

   /**
    * Same setup as the constructor's first well; it also replaces analyHdr so later samples attach
    * to this well's header.
    */
   private WsWell addWell( String fileName, String wellName, Userdef wsAnalyst ) throws SBException, SQLException {
       WsWell well = ws.addWellToWorkspace(0 , fileName);
       well.getHeader().setWellName(wellName);
       well.getHeader().setWellCode(Well.makeCode(wellName));
       well.getHeader().setWellUnits(units);
       well.loadInterps();
       analyHdr = well.getAnalystHeader(wsAnalyst.getAbr(), discID, 1, true);
       if (abnScheme != null) {
          // Associate new ABN scheme:
          analyHdr.setAbnScheme( abnScheme.getAbnSchID());
       }

       return  well;
   }

}
