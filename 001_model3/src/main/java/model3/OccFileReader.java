package model3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;

import javax.swing.JOptionPane;

import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.model3.well.analysis.Situation;

/**
 * Reads an occurrence file and populates the workspace
 */
public final class OccFileReader {

  Set dataTypes;
  char discID;
  char units;
  SBdb ws;
  /**
   * The next specimen ID offered for a taxon not seen before; it moves up by one only when a new
   * taxon takes it.
   */
  int specID = 1;

  public OccFileReader(SBdb ws, String fileName, Set dataTypes, char discID, char units, Userdef analyst) throws SBException, SQLException {
    this.dataTypes = dataTypes;
    this.discID = discID;
    this.units = units;
    //Table consistency
    Userdef wsAnalyst = ws.getUser(ws.getAddUserID(analyst.getAbr()));
    wsAnalyst.setLink(analyst);
    this.ws = ws;

    try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {

      //Well and header
      WsWell well = ws.addWellToWorkspace(0, fileName);
      well.loadInterps();
      well.getAddInterp(ws.getInterp(0));
      // The well name is the file name without folder or extension; a name with no dot makes
      // substring throw, and that error is caught below.
      String wellCode = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1, fileName.lastIndexOf('.'));
      well.getHeader().setWellName(wellCode);
      well.getHeader().setWellCode(Well.makeCode(wellCode));
      well.getHeader().setWellUnits(units);

      //AnalHdr
      AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 1, true);

      //Porcess rest of well
      well.getSamples();
      String buff;
      Smpdtl smpdtl = null;

      while ((buff = in.readLine()) != null) {
        //A line starting with a positive depth begins a new sample
        boolean isSample = false;
        try {
          // Text before the first '-' must be a positive number, as in "120-130"; a short line
          // with no dash must be one positive number.
          if (buff.contains("-")) {
            double d = Double.parseDouble(buff.substring(0, buff.indexOf('-')));
            if (d > 0) {
              isSample = true;
            }
          } else if (buff.length() < 10) {
            double d = Double.parseDouble(buff.trim());
            if (d > 0) {
              isSample = true;
            }
          }
        } catch (NumberFormatException e) {
          //Ignore
        }

        if (isSample) {
          //Depth within numbers, then a sample, occ header or occ diversity or tr (trace) or cons(consumed?)
          smpdtl = parseSample(buff, discID, in, well, analyHdr,false);
        } else if (smpdtl != null) {
          parseOcc(buff, smpdtl, well.getWellID());
        }
      }

      //Merge analysis status to sample
      for (Sample sample : well.getSamples()) {
        if (sample.analyses.isEmpty()) continue;
        // Only the first analysis of each sample is merged into its status.
        Smpdtl d = sample.analyses.get(0);
        sample.status = MergeStatus.merge(sample.status, d.status);
      }

      //Fix TD
      if (well.getSamples().size() > 0) {
        // TD is taken from the depth of the last sample in the list.
        well.getHeader().setTD(well.getSamples().get(well.getSamples().size() - 1).getDepth('M'));
      }
      //Update status
      well.updateStatus(dataTypes);

      addDataType(SBdb.DTSAMPLES);
      addDataType(SBdb.did2dtype(discID));

    } catch (Exception ex) {
      JOptionPane.showMessageDialog(null, "Can't open or read file: " + ex.toString());
      ex.printStackTrace();
    }

  }

  /**
   * Creates a new sample and its analysis from a depth line
   *
   * @param buff
   * @param discID
   * @param in
   * @param well
   * @param analyHdr
   * @param useSampleTops
   * @return
   */
  Smpdtl parseSample(String buff, char discID, BufferedReader in, Well well, AnalystHeader analyHdr, boolean useSampleTops) throws IOException, SBException, SQLException {

    Sample sample;
    Sample.Builder builder = Sample.parseDepthString(buff, units, false, useSampleTops);
    builder.type(SampleType.CU);

    try {
      sample = well.addSample(builder,0,null);
    } catch (SBPermissionException pe) {
        throw new IllegalStateException("Unexpected permission exception in workspace");
    }
    sample.displayUnits = units;

    //Fill in required analyst link
    //SQL table requires these fields
    Smpdtl smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null, null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(),Smpdtl.AnalysisType.ANALYSED);

    sample.insert(smpdtl);

    //Find base depth
    if (sample.getBaseDepth('M') > well.getTD()) {
      well.getHeader().setTD(sample.getBaseDepth('M'));
    }
    return smpdtl;
  }

  /**
   * Reads a taxon therm and creates an SQOccu accordingly
   *
   * @param buff
   * @param smpdtl
   * @param wellID
   * @throws java.sql.SQLException
   */
  void parseOcc(String buff, Smpdtl smpdtl, int wellID) throws SQLException, SBException {
    if (smpdtl == null) throw new SBException("Cannot read file correctly - invalid sample around line: " + buff);
    System.out.println("Parsing occ line: " + buff);
    //Barren sample
    if (buff.trim().toLowerCase().equals("barren")) {
      smpdtl.updateBarren(wellID,Smpdtl.AnalysisType.BARREN,false);
    } else {
        //Normal occurrence
        int space = buff.indexOf(' ');
        // A line is expected as "count name", for example "12 Genus species"; a line with a
        // non-numeric count is skipped.
        if (space > 0) {
          int count;
          try {
            count = Integer.parseInt(buff.substring(0, space));
          } catch (NumberFormatException e) {
            return;
          }
          Taxon t = parseTaxon(buff.substring(space).trim());
          TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, t,Situation.INSITU,false,0);
          builder = builder.count(count);
          try {
            smpdtl.insertOccurrence(builder,wellID,false);
          } catch (SBException ex) {
            throw new SBException(ex.getMessage() + " in Sample: " + smpdtl.toString());
          }
        }
      }
  }

  /**
   * Parses a taxon using either an existing specimen or creating a new one
   *
   * @param strg
   * @return
   */
  Taxon parseTaxon(String strg) {

    //always search case-ignore
    Taxon t = ws.getTaxon(strg, specID, true);

    //Check result to see if it has inserted
    if (t.getSpecID() == specID) {
      specID++;
    }

    return t;
  }

  //UTils
  void addDataType(int dType) {
    if (!dataTypes.contains(dType)) {
      dataTypes.add(dType);
    }
  }
}
