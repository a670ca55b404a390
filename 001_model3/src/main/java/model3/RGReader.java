package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;
import com.valdetix.model3.well.sample.SampleType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;

/**
 * <p>Description:
 * reads well header records, PALY, MPAL, NPAL and NANN occurrences,
 * MCOM, NCOM, PCOM and LCOM comments and HEADER records from an RG file.
 * Interval data is not parsed.
 * </p>
 */

public class RGReader {

  Set dataTypes;
  SBdb ws;
  int specID = 1;
  AbundanceScheme abnScheme = null;

  /**
   * The patterns are applied in order to comment text. "# #" must come before "#" so that a double
   * mark becomes SUPER ABUNDANT rather than two ABUNDANTs. The backslash becomes a carriage return
   * and the $F0-$F6 codes are removed. Each entry pairs with the same index in subs.
   */
  String[] re = {"@", "\\^", "\\*", "# #", "#" , "\\\\", "\\$F0", "\\$F1", "\\$F2", "\\$F3", "\\$F4", "\\$F5", "\\$F6" };
  String[] subs = {"RARE", "OCCASIONAL", "COMMON", "SUPER ABUNDANT", "ABUNDANT", "\r", "", "", "", "", "", "", "" };

  Date date; // taken from the CREATE record
  SimpleDateFormat rgDf1 = new SimpleDateFormat("yyMMdd");
  SimpleDateFormat rgDf2 = new SimpleDateFormat("yyyyMMdd");
  // which data are found?
  boolean[] hasAbnEntries = { false, false, false, false };
  boolean hasPseudoQuantData = false;
  boolean attemptedIntervalData = false;
  final boolean DEBUG = false;

  /**
   * the argument is an open workspace where
   * the RG file data is to be added
   */
  public RGReader(String fileName, Set dataTypes, SBdb ws) {

    this.dataTypes = dataTypes;
    this.ws = ws;
    boolean useSampleTops = ws.useSampleTops();

    try {

      BufferedReader in = new BufferedReader(new FileReader(fileName));
      WsWell well = null;
      String buff;
      char sepChar = '~'; // separator defaults to tilde
      int index;
      String dataType = "";
      String analystAbr = "RRI";

      try {
        List<AbundanceScheme> sch = ws.getAbundanceSchemeService().getAllAbundanceSchemes();
        setupAbnScheme(sch);

        while ((buff = in.readLine()) != null) {
          buff = buff.trim();

          if (buff.length() > 0 && buff.charAt(0) != '*') { // ignore comments

            // A line counts as a key record only if '=' comes after position 0 and the current
            // separator does not appear. Data records contain the separator, so they fall through
            // to the dataType branch even if they contain '='.
            if ( (index = buff.indexOf('=')) > 0 && buff.indexOf(sepChar) < 0) { // if record has "x=y" format

              if (buff.startsWith("FS")) {
                // The separator is the single character after "FS=". It applies to every later
                // record, so FS must come before the data it governs.
                sepChar = buff.charAt(index+1);

              } else if (buff.startsWith("WELLNAME")) {
                well = ws.addWellToWorkspace(0, fileName);
                well.getHeader().setWellName(buff.substring(index+1));
                well.loadInterps();
                well.getAddInterp(ws.getInterp(0)).load(well);

              } else if (buff.startsWith("WELLNO")) {
                checkNullWell(well);
                well.getHeader().setWellCode(buff.substring(index+1));

              } else if (buff.startsWith("UNITS")) {
                checkNullWell(well);
                well.getHeader().setWellUnits(buff.substring(index+1).charAt(0));

              } else if (buff.startsWith("TD")) {
                checkNullWell(well);
                well.getHeader().setTD(
                  DepthUtils.convToM(Double.parseDouble(buff.substring(index+1)),
                                  well.getWellUnits()));

              }
              else if (buff.startsWith("DATUM=")) {
                checkNullWell(well);
                well.getHeader().setRTE(DepthUtils.convToM(
                    Double.parseDouble(buff.substring(index + 1)), well.getWellUnits()));
              }
              else if (buff.startsWith("DATUMTYPE=")) {
                checkNullWell(well);
                String datum = buff.substring(index + 1);
                WellDatum wd = WellDatum.parse(datum);
                well.getHeader().setDatum(wd.getDbInt());
              }

              else if (buff.startsWith("AUTHOR")) {
                analystAbr = buff.substring(index+1);
                // The value is upper-cased, and whitespace and non-alphanumerics are removed. It
                // is then cut to five characters below. For example, "j. smith" becomes "JSMIT".
                analystAbr = analystAbr.toUpperCase().replaceAll("\\s","").replaceAll("[^A-Z0-9]*",""); // just in case ....

                if (analystAbr.length() > 5) {
                  analystAbr = analystAbr.substring(0,5);
                }
                // An abbreviation with no matching user is registered. The abbreviation the
                // workspace reports for the new ID then replaces the parsed one.
                if (ws.getUser(analystAbr) == null) {
                  int userID = ws.getAddUserID(analystAbr);
                  analystAbr = ws.getUser(userID).getAbr();
                }

              }

              else if (buff.startsWith("CREATE")) {
                try {
                  // The date runs up to the last '.', and a line without one fails here and is
                  // only logged. More than six characters is read as yyyyMMdd, otherwise as
                  // yyMMdd. For example, 240115 and 20240115 name the same day.
                  String dateString = buff.substring(index+1, buff.lastIndexOf('.'));
                  if (dateString.length() > 6) {
                    date = rgDf2.parse(dateString);
                  } else {
                    date = rgDf1.parse(dateString);
                  }
                } catch(Exception eio) {
                  System.out.println("Can't parse date format: "+buff);
                }
              }
              else if (buff.startsWith("$DATATYPE")) {
                checkNullWell(well);
                dataType = buff.substring(index+1);
              }

            }
            else {

              // HEADER lines are only checked against the well code. Occurrence and comment
              // records need a preceding WELLNAME, or the well is null when they are parsed.
              if (dataType.equals("HEADER")) parseHeader(buff, sepChar, well);
              else if (dataType.startsWith("PALY")) {
                parseOccs(buff, sepChar, well, 'P', analystAbr, useSampleTops);
                addDataType(SBdb.DTPALY);

              } else if (dataType.startsWith("MPAL")) {
                parseOccs(buff, sepChar, well, 'M', analystAbr, useSampleTops);
                addDataType(SBdb.DTMICRO);

              } else if (dataType.startsWith("NPAL") || dataType.equals("NANN")) {
                parseOccs(buff, sepChar, well, 'N', analystAbr, useSampleTops);
                addDataType(SBdb.DTNANNO);

              } else if (dataType.equals("AGES") || dataType.equals("SYS") || dataType.equals("STA")) {
                // parseIGDInterval always throws, so no zone is inserted and addDataType is never
                // reached. The SBException is printed, and a missing well's NullPointerException
                // is swallowed.
                try {
                  well.getAddInterp(ws.getInterp(0)).insertZone(
                      parseIGDInterval(buff, sepChar, well, IGDInterval.IGD_CHRONOSTRAT, useSampleTops));
                  addDataType(SBdb.DTCHRONO);
                }
                catch (NullPointerException e) {} catch (SBException sbe) {
                  System.out.println("Error: "+ sbe.getMessage());
                }
              } else if (dataType.equals("MZON") || dataType.equals("NZON") || dataType.equals("PZON")) {
                try {
                  well.getAddInterp(ws.getInterp(0)).insertZone(
                      parseIGDInterval(buff, sepChar, well, IGDInterval.IGD_BIOZONE, useSampleTops));
                  addDataType(SBdb.DTBIOZONE);
                }
                catch (NullPointerException e) {} catch (SBException sbe) {
                  System.out.println("Error: "+ sbe.getMessage());
                }
              } else if (dataType.equals("FLIT")) {
                try {
                  well.getAddInterp(ws.getInterp(0)).insertZone(
                      parseIGDInterval(buff, sepChar, well, IGDInterval.IGD_LITHOSTRAT, useSampleTops));
                  addDataType(SBdb.DTLITHOSTRAT);
                }
                catch (NullPointerException e) {} catch (SBException sbe) {
                  System.out.println("Error: "+ sbe.getMessage());
                }
              } else if (dataType.equals("MCOM")) {
                try {
                  Biocom biocom = parseBiocom(in, buff, sepChar, well, 'M', analystAbr, useSampleTops);
                  if (biocom != null) {
                    well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                    addDataType(SBdb.DTMICROBS);
                  }
                } catch (NullPointerException e) {}
              } else if (dataType.equals("PCOM")) {
                try {
                  Biocom biocom = parseBiocom(in, buff, sepChar,well,'P', analystAbr, useSampleTops);
                  if (biocom != null) {
                    well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                    addDataType(SBdb.DTPALYBS);
                  }
                } catch (NullPointerException e) {}
              } else if (dataType.equals("NCOM")) {
                try {
                  Biocom biocom = parseBiocom(in, buff, sepChar, well, 'N', analystAbr, useSampleTops);
                  if (biocom != null) {
                    well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                    addDataType(SBdb.DTNANNOBS);
                  }
                } catch (NullPointerException e) {}

              } else if (dataType.equals("LCOM")) {
                      try {
                        Biocom biocom = parseBiocom(in, buff, sepChar,well,'A', analystAbr, useSampleTops);
                        if (biocom != null) {
                          well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                          addDataType(SBdb.DTMACROBS);
                        }
                      } catch (NullPointerException e) {}
              }
            }
          }
        }
        // The status is updated only when a WELLNAME record created a well. Type 1 is recorded
        // after all the other types found.
        if (well != null) {
          well.updateStatus(dataTypes); // update the well status entry in the workspace
          addDataType(SBdb.DTSAMPLES); // New records
        }
      }

      catch (Exception eio) {
        JOptionPane.showMessageDialog(null,"Problem reading file: "+
                                      eio.getMessage());
        eio.printStackTrace();
      }

      // This notice follows any interval record, even when reading stopped early with an error.
      if (attemptedIntervalData) JOptionPane.showMessageDialog(null,
          "File contained interval data which was not parsed");

      in.close();
    }
    catch (Exception fnf) {
      JOptionPane.showMessageDialog(null,"Can't open file for some reason - sorry");
    }

  }

  /**
   * Sets up the abundance scheme for the
   * RG file
   * @param abnSchemes
   */
  private void setupAbnScheme(List<AbundanceScheme> abnSchemes) throws SBException, SQLException {
    String[] abnSubj = {"P", "R", "O", "C", "A", "SA"};
    String[] abnText = {"Present", "Rare", "Occasional", "Common", "Abundant", "Super Abundant"};
    // Each bound and oVal pairs with the abnSubj entry at the same index. For example, "C"
    // (Common) has bound 21 and value 12. The seventh element of each array is never read, because
    // the loop stops at abnSubj.length.
    int[] bound = {1, 1, 6, 21, 51, 1000, 0};
    int[] oVal = {1, 1, 3, 12, 35, 500, 0};

    AbundanceSchemeImpl readerSch = new AbundanceSchemeImpl(1);
    for (int i = 0; i < abnSubj.length; i++) {
      readerSch.addEntry(new AbundanceScheme.AbundanceSchemeEntry(abnText[i], abnSubj[i], bound[i], oVal[i]));
    }
    readerSch.setName("RRI Scheme");
    // now look for an existing scheme with same profile:
    for (AbundanceScheme sch : abnSchemes) {
      if (AbundanceSchemeService.checkEquivalence(readerSch, sch)) {
        abnScheme = sch;
        return;
      }
    }
    // if none exists, insert a new one
    abnScheme = readerSch;
    try {
      ws.getAbundanceSchemeService().addAbundanceScheme(abnScheme);
    }
    catch (RuntimeException pe) {
      throw new SBException("PermissionException parsing AbnScheme: "+
                                pe.getMessage(), pe);
    }
  }

  /**
   *
   * @param well
   * @throws SBException
   */
  void checkNullWell(Well well) throws SBException {
    if (well == null) throw new SBException("No WELLNAME defined in RG file");
  }

  /**
   * Checks well code then ignores header record
   * @param buff
   * @param sepChar
   * @param well
   * @throws SBException
   */
  void parseHeader(String buff, char sepChar, Well well) throws SBException {
    // Separators are returned as tokens, so each one advances the field number. Empty fields are
    // counted this way instead of being merged.
    StringTokenizer tok = new StringTokenizer(buff, sepChar+"", true);
    int nTok = 1;
    while (tok.hasMoreTokens()) {
      String field = tok.nextToken();
      if (field.equals(sepChar+"")) {
        nTok++;
        continue;
      }
      switch (nTok) {
      case 1: // the well ID
        if (!field.equals(well.getHeader().getWellCode()))
            throw new SBException("Well code in record: "+buff+" does not match file header");
        break;
      }
    }
  }


  // interval data is not supported: records the attempt and always throws
  IGDIntervalZone parseIGDInterval(String buff, char sepChar, Well well, int igdType, boolean useSampleTops)
      throws SBException, SQLException {
    attemptedIntervalData = true;
    throw new SBException("RG Reader tried to parse IGD Intervals - not implemented");
  }

  /**
   * Returns the first comment in discipline records, with
   * comments appended after one space as single text string
   *
   * @param in
   * @param buff
   * @param sepChar
   * @param well
   * @param discID
   * @return
   * @throws SBException
   * @throws IOException
   */
  Biocom parseBiocom(BufferedReader in, String buff, char sepChar, Well well, char discID,
                     String analyst,
                     boolean useSampleTops) throws SBException, IOException, SQLException {

    StringTokenizer tok = new StringTokenizer(buff, sepChar + "", true);
    int nTok = 1;
    int hier = 1;
    double depth = 0;
    String sampleType = "LOG";
    String text = null;
    boolean questionable = false;
    int symbol = 0;
    String SIStext = null;

    // ensure that the analyst has a header entry for this discipline:
    well.getAnalystHeader(analyst, discID, 1, true);
    // Both calls create entries if they are missing. The analyst header and user ID exist before
    // any field is checked, even for records rejected later.
    int analystID = ws.getAddUserID(analyst);

    while (tok.hasMoreTokens()) {
      String field = tok.nextToken();

      if (field.equals(sepChar + "")) {
        nTok++;
        continue;
      }
      if (field.length() == 0) {
        continue;
      }

      switch (nTok) {
        case 1: // the well ID
          if (!field.equals(well.getWellCode()))
            throw new SBException("Well code in record: " + buff +
                                  " does not match file header");
          break;
        case 2: // the sample type
          switch (field.charAt(0)) {
            case 'C':
              sampleType = "CO";
              break;
            case 'D':
              sampleType = "CU";
              break;
            case 'S':
              sampleType = "SC";
              break;
          }
          break;
        case 3: // the depth
          depth = Double.parseDouble(field);
          break;
        case 4: // may be sic or first words of text:
          SIStext = field;
          break;
        case 10: // first words of text:
          text = field;
      }
    }

    // With fewer than five separators the record has no SIC column, so field four holds the
    // comment text. With more fields, the text is taken from field ten and field four is ignored.
    if (nTok < 6) {
      text = SIStext; // no SIC defined
    }

    // now hit any additional lines, and append text:
    // Only a record that ended on its seventh to tenth field is continued. Each following line is
    // read from the same reader, and its separators count on in nTok. Continuation stops once
    // field eleven is reached or the file ends. Those lines are consumed here, so the main loop
    // never sees them as records.
    while (nTok < 11 && nTok > 6) { // try to parse multiline comments
      buff = in.readLine();
      if (buff == null)
        break;
      tok = new StringTokenizer(buff, sepChar + "", true);
      while (tok.hasMoreTokens()) {
        String field = tok.nextToken();
        if (field.equals(sepChar + "")) {
          nTok++;
        }
        else {
          text = (text == null) ? field : text + " " + field;
        }

      }
    }
    if (text == null)
      return null;

    // Substitution runs before the case check. The inserted words are upper case, so a comment
    // made only of abundance marks ends up lowered.
    for (int j=0; j<re.length; j++)
      text = text.replaceAll(re[j],subs[j]);

    // if there are no lower-case letters, make lower case (once *s removed)
    boolean isUpper = true;
    for (int i=0; i<text.length(); i++) {
      if (Character.isLowerCase(text.charAt(i)))
        isUpper = false;
    }

    if (isUpper) {
      text = text.toLowerCase();
    }

    // now check to see if a comment already exists
    List<Biocom> comments = well.getInterp(0).getComments();
    Iterator it = comments.iterator();
    Biocom comment = null;

    // Depth is converted to metres with the well's units before the sample lookup. useSampleTops
    // is passed on, but getSample does not read it.
    Sample sample = getSample(well, (float) DepthUtils.convToM(depth, well.getHeader().getWellUnits()), sampleType, useSampleTops);

    if (sample == null) {
      return null;
    }

    while (it.hasNext()) {
      comment = (Biocom) it.next();
      // The sample is matched by reference, which relies on getSample returning the well's own
      // Sample object for that depth and type.
      if (comment.getTopSample() == sample && comment.getDiscID() == discID)
        break;
      comment = null;
    }

    if (comment == null) { // case 1 - no existing comment, create new comment, it will be inserted by caller
      comment = new Biocom.Builder(ws, Discipline.getDisc(discID), analystID, sample, text).build();
    } else { // case 2 - existing comment, append this text to it
      // Later lines for the same sample and discipline are joined to the stored comment with CRLF.
      // Null is then returned so the caller does not insert a second copy.
      text = comment.getText() + "\r\n" + text;
      comment.setText(text);
      return null; // null means there is nothing new for the caller to insert
    }

    return comment;

  }


  /**
   *
   * @param well
   * @param depth
   * @param type
   */
  Sample getSample(Well well, double depth, String type, boolean useSampleTops) throws SBException, SQLException {

    well.getSamples(); // make sure the well's samples are loaded
    Sample sample = well.getSample(depth,type,true);

    if (sample == null) {
      try {
        // A missing sample is added at the given depth with an empty third argument.
        sample = well.addSample(depth, SampleType.parseType(type), "");
      } catch (SBPermissionException pe) {
        // not expected when adding samples to the workspace
        throw new IllegalStateException("Unexpected permission exception in workspace", pe);
      }
    }
    return sample;
  }


  /**
   *
   * @param well
   * @param useSampleTops
   */
  void parseOccs(String buff, char sepChar, Well well, char discID, String analyst, boolean useSampleTops) throws
      SBException, SQLException {

    int analystID = ws.getAddUserID(analyst);
    AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
    // if the analyst didn't have this default abundance scheme before, attach it:
    if (analyHdr.getAbnSchID() != abnScheme.getAbnSchID())
      analyHdr.setAbnScheme(abnScheme.getAbnSchID());

    StringTokenizer tok = new StringTokenizer(buff, sepChar + "", true);
    int nTok = 1;
    String sampleType = "";
    double depth = 0;
    int siteStatus = -999;
    int counts = 0;
    String taxonName = null;
    String taxonCategory = null;
    char ageDiagnostic = 0;
    String taxonCode = null;
    boolean questionable = false;
    boolean occIsBarren = false;

    while (tok.hasMoreTokens()) {
      String field = tok.nextToken();

      if (field.equals(sepChar + "")) {
        nTok++;
        continue;
      }
      if (field.length() == 0)
        continue;

      switch (nTok) {
        case 1: // the well ID
          if (!field.equals(well.getHeader().getWellCode()))
            throw new SBException("Well code in record: " + buff +
                                  " does not match file header");
          break;
        case 2: // the sample type
          switch (field.charAt(0)) {
            case 'C': sampleType = "CO"; break;
            case 'D': sampleType = "CU"; break;
            case 'S': sampleType = "SC"; break;
          }
          break;
        case 3: // the top depth
          depth = Double.parseDouble(field);
          break;
        case 4: // the siteStatus
          if (field.charAt(0) == '?') {
            siteStatus = -999;
            questionable = true;
          }
          else siteStatus = Integer.parseInt(field);
          break;
        case 5: // the counts
          counts = Integer.parseInt(field);
          break;
        case 6: // taxon
          taxonName = field;
          break;
        case 7: // genericEco
          taxonCategory = field;
          break;
        case 8: // Diag
          ageDiagnostic = field.charAt(0);
          break;
        case 9:
        case 10: // ranges
          System.out.println("Subjective abundance ranges defined");
          break;
        case 11: // Barren
          taxonCode = field;
      }

    }

    double depthM = DepthUtils.convToM(depth, well.getHeader().getWellUnits());
    Sample sample = getSample(well, depthM, sampleType, false);
    if (sample == null) {
      try {
        sample = well.addSample(depth, SampleType.parseType(sampleType), "");
      } catch (SBPermissionException pe) {
        throw new IllegalStateException("Unexpected permission exception in workspace", pe);
      }

    }

    int taxonCodeNumber = 0;
    try {
      // A negative numeric code in field eleven marks the sample barren. A missing or non-numeric
      // code leaves the number at zero.
      taxonCodeNumber = Integer.parseInt(taxonCode);
      if (taxonCodeNumber < 0)
        occIsBarren = true;
    } catch (NumberFormatException npe) {}
    // or the species name:
    if (taxonName != null && !occIsBarren && taxonName.toUpperCase().startsWith("BARREN"))
      occIsBarren = true;

    // get the required smpdtl, or add it if necessary
    Smpdtl smpdtl = sample.getAnySmpdtl(discID, analyst);
    if (smpdtl == null) {
      // Both audit dates come from the CREATE record. They are null if none was read or it failed
      // to parse.
      Audit audit = new Audit(analystID, date, analyHdr.getAnalystUsrid(), date);
      smpdtl = new Smpdtl(ws, sample, analyHdr,
                          null,"",
                          null,null,
                          0,0,0,0.0F,0.0F,0.0F,0.0F,audit,
                          occIsBarren ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
      sample.insert(smpdtl);
    }

    // An occurrence is stored only for a named, non-barren taxon. A record whose siteStatus and
    // counts are both zero adds nothing beyond the smpdtl created above.
    if (taxonName != null && !occIsBarren && (siteStatus != counts || counts != 0)) {
      String subjAbund = "";
      // case where we have to parse abundant
      if (siteStatus == counts) {
        siteStatus = -999;
        hasPseudoQuantData = true;
      }

      switch (siteStatus) {
        case -999: siteStatus = 0; break;
        case 0: subjAbund = abnScheme.getEntry(0).abr(); siteStatus = 0; break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        // Classes 1 to 6 map to scheme entries 0 to 5, so class 3 gives the third entry's
        // abbreviation. This relies on entries staying in the order added in setupAbnScheme.
        case 6: subjAbund = abnScheme.getEntry(siteStatus - 1).abr(); siteStatus = 0; break;
        case -3:
        case -2:
        case -1:
          if (counts <= 0) {
            subjAbund = "R"; counts = 0;
          }
          break;
        default:
          System.out.println("Abundance class in siteStatus field not recognised in record: " +
                             buff);
      }
      // at this point, we either have raw counts>0 and siteStatus = 0 or 1-6, or
      //   subjAbund only, plus possible barren, reworked, caved if siteStatus 0

      // reworked/caved etc could already have body counts
      if (counts < 0) {
        siteStatus = counts;
        counts = 0;
      }

      boolean rw = false, cv = false;
      // -3 always forces "present" with no count. -2 marks reworked and -1 marks caved, and both
      // fall back to "present" only when no count or class was given.
      switch (siteStatus) {
        case -3: subjAbund = "+"; counts = 0; break;
        case -2: if (counts == 0 && subjAbund.length() == 0) {
            subjAbund = "+";
            counts = 0;
          } // "present only"
          rw = true;
          break;
        case -1: if (counts == 0 && subjAbund.length() == 0) {
            subjAbund = "+";
            counts = 0;
          } // "present only"
          cv = true;
          break;
      }

      // Flags are indexed by the discipline's position as given by SBdb.did2i. The array has room
      // for four disciplines.
      if (subjAbund != null && subjAbund.length() > 0)
        hasAbnEntries[SBdb.did2i(discID)] = true;

      // else it's a Position record, only present/absent

      Taxon taxonRef = parseTaxon(taxonName);
      if (taxonCategory != null)
        ws.setTaxonCat(taxonRef.getSpecID(), taxonCategory);

      boolean marker = false;
      if (ageDiagnostic == 'Y')
        marker = true;

      Situation situation = rw ? Situation.RW : cv ? Situation.CV : Situation.INSITU;
      TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxonRef, situation, questionable, 0);
      builder
        .count(counts)
        .subjAbund(subjAbund)
        .marker(marker);
      smpdtl.insertOccurrence(builder, well.getWellID(), false);
    }
  }

  /**
   * Returns the taxon (assumes unique names)
   * @param strg String
   * @return Taxon
   */
  Taxon parseTaxon(String strg) {
    // getTaxon creates a new entry with the given name if necessary,
    // so advance specID when the proposed one was used
    Taxon t = ws.getTaxon(strg, specID, true);
    // A matching number means a new taxon took the proposed ID. Advancing it keeps the next new
    // name from reusing that ID.
    if (t.getSpecID() == specID)
      specID++;
    return t;
  }

  /**
   * Record the datatypes found for the file
   */
  void addDataType(int dType) {
    // The check makes repeated records of one type add that type only once.
    if (!dataTypes.contains(dType)) dataTypes.add(dType);

  }
}
