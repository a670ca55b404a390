/*
 * Reads and writes LAS well-log text files. The first constructor writes an LAS 1.2 file of depth
 * and age pairs taken from a LOC's nodes. The second parses an existing file: it keeps every
 * non-empty line before the ~A line, gathers the non-depth curve headers, and turns the data into
 * depth-sorted LogValue rows. write() then prints the kept headers, a mnemonic line and
 * right-aligned rows. nCurves must be fully counted from the curve section before the first
 * LogValue is made, because each row sizes its value array from it when created.
 */
package model3;

import com.valdetix.model3.wellinterp.LOCNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import util.DepthUtils;
import util.SB;
import util.SBException;

// Class to help reading/displaying LAS files.

public class LASFile {

   /**
    * Count of curves other than depth found in the curve section; it is both the row width and the
    * cut-off in the token counter.
    */
   int nCurves;
   int FIELD_WIDTH = 10;
   String eol = "\r\n";
   /**
    * First letter of the depth curve's units, upper-cased; stays 'M' if no DEPT curve has units.
    */
   char depthUnits = 'M';

   /**
    * One data row; values gets its length from nCurves at the moment the row is created.
    */
   class LogValue {
      double depth;
      double values[] = new double[nCurves];
   }

   /**
    * Orders rows by depth alone, so two rows with equal depth count as the same element of the
    * TreeSet.
    */
   class CompareLogValue implements Comparator {
      public int compare(Object l1, Object l2) {
         LogValue log1 = (LogValue)l1;
         LogValue log2 = (LogValue)l2;
         if ( log1.depth < log2.depth )
            return -1;
         else if ( log1.depth > log2.depth )
            return 1;
         return 0;
      }
   }

   /** Log values ordered by depth */
   TreeSet depths = new TreeSet(new CompareLogValue());
   /**
    * Raw lines before the ~A line, in file order, including '#' comment lines; empty lines are not
    * kept.
    */
   List fileHeaders = new LinkedList();

   class CurveHeader {
      String mnem;
      String units;
      String SPIcodes;
      String description;
   }

   // This class does not format the file nicely only writes
   ArrayList curveHeaders = new ArrayList();
   /**
    * Section codes set from the letter after '~'; headerType 0 means no known section, so its
    * lines are only stored.
    */
   final int CURVE_INFORMATION = 1;
   final int PARAMETERS = 2;
   final int WELL_INFORMATION = 3;
   final int VERSION_INFORMATION = 4;
   int headerType = 0;

   /**
    * Writes a two-curve file, DEPTH in the given units and AGE in Ma; node depths are converted
    * from metres, and STEP is 0, as in LAS files with uneven depth spacing.
    */
   public LASFile(String path, SBdb db, LOC loc, Well well, char units, String UWI)
      throws IOException, SQLException, SBException //- don't catch these since the caller needs them
   {
      java.io.FileWriter out = new java.io.FileWriter(path);
      // write out headers
      out.write("#----------------------------------------------------------" + eol);
      out.write("#Created with StrataBugs 2.0" + eol);
      out.write("#on: " + new java.util.Date().toString() + eol);
      out.write("#----------------------------------------------------------" + eol);
      out.write("~VERSION INFORMATION" + eol);
      out.write("VERS.  1.2: CWLS LOG ASCII STANDARD - VERSION 1.2" + eol);
      out.write("WRAP. NO  : One line per depth step" + eol);
      out.write("#----------------------------------------------------------" + eol);
      out.write("~WELL INFORMATION" + eol);
      out.write("#MNEM.UNIT\tData Type\tInformation" + eol);
      out.write("#---------\t-------------\t----------------------" + eol);
      // STRT and STOP come from the LOC's top and base depths, converted the same way as the data.
      out.write("STRT." + units + "           " + DepthUtils.convFromM(loc.getTopDepth(),units) + eol);
      out.write("STOP." + units + "           " + DepthUtils.convFromM(loc.getBaseDepth(),units) + eol);
      out.write("STEP." + units + "           0" + eol);
      out.write("NULL.             -999.25" + eol);
      out.write("COMP.             COMPANY:      " + well.getHeader().getOperator() + eol);
      out.write("WELL.                WELL:      " + well.getWellName() + eol);
      out.write("FLD .               FIELD:      " + well.getHeader().getField() + eol);
      out.write("LOC .            LOCATION:      " + eol);
      out.write("CNTY.              COUNTY:      " + well.getHeader().getCounty() + eol);
      out.write("STAT.               STATE:      " + eol);
      out.write("CTRY.             COUNTRY:      " + well.getHeader().getCountry() + eol);
      out.write("SRVC.     SERVICE COMPANY:      " + eol);
      out.write("DATE.            LOG DATE:      " + eol);
      out.write("UWI .      UNIQUE WELL ID:      " + UWI + eol);
      out.write("#----------------------------------------------------------" + eol);
      out.write("~CURVE INFORMATION" + eol);
      out.write("#MNEM.UNIT\tCurve Description" + eol);
      out.write("#---------   -------------------------------" + eol);
      out.write("DEPTH." + units + "      :    DEPTH" + eol);
      out.write("AGE.MA       :    AGE in millions of years" + eol);
      out.write("#----------------------------------------------------------" + eol);
      out.write("~A" + eol);

      // write out data
      Iterator it = loc.getNodeIterator();
      // Depth of the previous node after any nudge, so a run of close nodes keeps moving apart.
      Double lastDepth = null;
      while (it.hasNext()) {
         LOCNode node = (LOCNode)it.next();
	 double nodeDepth = node.getDepth();
	 // Depths within 0.01 m of the previous one are pushed 0.01 deeper; for example nodes at
	 // 1000.000 and 1000.005 are written as 1000.000 and 1000.015.
	 if ( lastDepth != null &&
            Math.abs( nodeDepth - lastDepth.doubleValue() ) < 0.01 )
	    nodeDepth += 0.01;	// nudge depths that nearly coincide with the previous one
         String depth = SB.floatString(DepthUtils.convFromM(nodeDepth,units),6);
         String age   = SB.floatString(node.getAge(),6);
         out.write(depth + "\t" + age + eol);
	 lastDepth = new Double(nodeDepth);
      }
      out.flush();
      out.close();
   }

   public LASFile (String filePath)
      throws IOException {
      BufferedReader in = new BufferedReader(new FileReader(filePath));
      try {
      // Once the ~A line is seen, every later line is read as numbers only.
      boolean dataBlock = false;
      // first pass - we assume that Depth is at the top of the data and that
      // all rows have depth within them.
      String buff;
      // Position of the next token within the current row: 0 is depth, 1..nCurves are curve
      // values.
      int curveCounter = 0;
      LogValue logValue = null;
      while ( (buff=in.readLine()) != null ) {
         if ( !dataBlock ) {
            if ( buff.length() > 0 ) {
               switch ( buff.charAt(0) ) {
                  case '~' :
                     // Sections are told apart by the first letter after '~', in any case, so
                     // "~C", "~Curve" and "~CURVE INFORMATION" all match.
                     if ( buff.substring(1).toLowerCase().startsWith("c") )
                        headerType = CURVE_INFORMATION; // ensure that we are reading the
                     // CURVE INFORMATION Section.
                     else if ( buff.substring(1).toLowerCase().startsWith("p") )
                        headerType = PARAMETERS;

                     else if ( buff.substring(1).toLowerCase().startsWith("w") )
                        headerType = WELL_INFORMATION;

                     else if ( buff.substring(1).toLowerCase().startsWith("v") )
                        headerType = VERSION_INFORMATION;
                     else if ( buff.substring(1).toLowerCase().startsWith("a") ) {
                        // The ~A line itself is not added to fileHeaders, because the check below
                        // now sees dataBlock as true.
                        dataBlock = true;
                        headerType = 0;
                     } else
                        headerType = 0;
                     break;
                  case '#' :
                     break;
                  default :
                     switch ( headerType ) {
                        case CURVE_INFORMATION:
                           CurveHeader header = new CurveHeader();
                           int dotInd = buff.indexOf('.');
                           int colonInd = buff.indexOf(':');
                           header.mnem = buff.substring(0,dotInd).trim();
                           // Units are taken as up to six characters after the dot, stopping at
                           // the colon; a line without '.' or ':' throws
                           // StringIndexOutOfBoundsException.
                           int unitsEnd = Math.min(dotInd+7, colonInd);
                           // For "RHOB.G/C3  :Density" the dot is at 4 and the colon at 11, so
                           // unitsEnd is 11, units is "G/C3", SPIcodes is "" and description is
                           // ":Density", which keeps its colon.
                           header.units = buff.substring(dotInd+1,unitsEnd).trim();
                           header.SPIcodes = buff.substring(unitsEnd,colonInd).trim();
                           header.description = buff.substring(colonInd);
                           // Reject DEPTH. - this is depth not part of data to plot
                           if ( !header.mnem.startsWith("DEPT") ) {
                              curveHeaders.add(header);
                              nCurves++;
                           } else if ( header.units != null && header.units.length() > 0 )
                              depthUnits = header.units.toUpperCase().charAt(0);
                           break;
                        case VERSION_INFORMATION:
                           // A wrapped file is stored as unwrapped because write() puts each row
                           // on one line; the first "YES" anywhere on the line becomes "NO ".
                           // Control then falls through to the break.
                           if  ( buff.trim().toUpperCase().startsWith("WRAP.") )
                              buff = buff.replaceFirst("YES","NO ");
                        case WELL_INFORMATION:
                        case PARAMETERS:
                        default:
                           break;
                     }
               }
               if ( !dataBlock )
                  fileHeaders.add(buff);
            }
         } else {
            // Rows are found by counting tokens, not by line breaks, so wrapped data also reads.
            // With nCurves 2, the tokens "100 1 2 101 3 4" give depth 100 with values 1,2 and
            // depth 101 with values 3,4. A token that is not a number throws
            // NumberFormatException.
            StringTokenizer tok = new StringTokenizer(buff);
            while ( tok.hasMoreTokens() ) {
               float value = Float.parseFloat(tok.nextToken().trim());
               if ( curveCounter > 0 && curveCounter <= nCurves )
                  logValue.values[curveCounter-1] = value;
               else {
                  curveCounter = 0; // reset
                  logValue = new LogValue();
                  logValue.depth = value;
                  // If a row of the same depth is already in the set it is not added, and the
                  // values that follow fill a row that is never kept.
                  depths.add(logValue);
               }
               curveCounter++;
            }
         }
      }
      } finally {
         // Closes the reader even when parsing throws.
         in.close();
      }
   }

   /** this is a reformatting of the file, not a copy, writes the contents to the file path */
   void write(String filePath) throws IOException {
      // Output order is the kept headers, then one "~A" line naming DEPTH and each curve mnemonic,
      // then the rows.
      FileWriter out = new FileWriter(filePath);
      Iterator ith = fileHeaders.iterator();
      while ( ith.hasNext() )
         out.write(ith.next() + eol);
      // write out curve information
      out.write("~A   DEPTH");
      Iterator itc = curveHeaders.iterator();
      while ( itc.hasNext() ) {
         CurveHeader h = (CurveHeader)itc.next();
         out.write(pad(h.mnem));
      }
      out.write(eol);
      // write out data
      Iterator it = depths.iterator();
      // The TreeSet hands rows out in rising depth, whatever their order in the source file.
      while ( it.hasNext() ) {
         LogValue logValue = (LogValue)it.next();
         out.write(pad(SB.floatString(logValue.depth,3)));
         for ( int j=0; j<nCurves; j++ )
            out.write(pad(SB.floatString(logValue.values[j],3)));
         out.write(eol);
      }
      out.close();
   }
   /**
    * Left-pads with spaces to FIELD_WIDTH, so "GR" becomes eight spaces then "GR"; longer strings
    * come back as they are, with no space before them.
    */
   String pad(String s) {
      while ( s.length() < FIELD_WIDTH )
         s = " " + s;
      return s;
   }
}
