/*
 * Reads and writes LAS 1.2 well-log text files. One constructor exports a depth/age curve: header
 * sections, then one tab-separated depth/age line per node, with depths converted from metres into
 * the chosen units. The other parses a file: header lines are kept as text, curves other than
 * depth are recorded, and data tokens are grouped into a depth plus nCurves values, held sorted by
 * depth. write then emits the kept headers, a column title line and the sorted rows in fixed-width
 * columns.
 */
package model2_1;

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

public class LASFile {
	/**
	 * Number of non-depth curves. Each LogValue sizes its array from it, which works because curve
	 * headers come before the ~A data.
	 */
	int nCurves;
	class LogValue {
		double depth;
		double values[];
		LogValue() { values = new double[nCurves]; }
	}
	/**
	 * Compares depth only. The TreeSet therefore keeps the first row at any given depth and
	 * ignores later rows at that same depth.
	 */
	class CompareLogValue implements Comparator {
		@Override
		public int compare(Object l1, Object l2) {
			LogValue log1 = (LogValue)l1;
			LogValue log2 = (LogValue)l2;
			if(log1.depth < log2.depth)
				return -1;
			if(log1.depth > log2.depth)
				return 1;
			return 0;
		}
	}
	TreeSet depths = new TreeSet(new CompareLogValue());
	List fileHeaders = new LinkedList();
	class CurveHeader {
		String mnem, units, SPIcodes, description;
	}
	ArrayList curveHeaders = new ArrayList();
	final int CURVE_INFORMATION = 1;
	final int PARAMETERS = 2;
	final int WELL_INFORMATION = 3;
	final int VERSION_INFORMATION = 4;
	/**
	 * 0 means no section whose lines get parsed.
	 */
	int headerType = 0;
	/**
	 * Width that pad right-justifies every output column to.
	 */
	int FIELD_WIDTH = 10;
	String eol = "\r\n";
	char depthUnits = 'M';
	
	public LASFile(String path, SBdb db, LOC loc, Well well, char units, String UWI) 
    		throws IOException, SQLException, SBException {
	    FileWriter out = new FileWriter(path);
	    out.write("#----------------------------------------------------------"+eol);
	    out.write("#Created with StrataBugs 2.0"+eol);
	    out.write("#on: "+(new Date()).toString()+eol);
	    out.write("#----------------------------------------------------------"+eol);
	    out.write("~VERSION INFORMATION"+eol);
	    out.write("VERS.  1.2: CWLS LOG ASCII STANDARD - VERSION 1.2"+eol);
	    out.write("WRAP. NO  : One line per depth step"+eol);
	    out.write("#----------------------------------------------------------"+eol);
	    out.write("~WELL INFORMATION"+eol);
	    out.write("#MNEM.UNIT\tData Type\tInformation"+eol);
	    out.write("#---------\t-------------\t----------------------"+eol);
	    out.write("STRT."+units+"           "+DepthUtils.convFromM(loc.getTopDepth(), units)+eol);
	    out.write("STOP."+units+"           "+DepthUtils.convFromM(loc.getBaseDepth(), units)+eol);
	    out.write("STEP."+units+"           0"+eol);
	    out.write("NULL.             -999.25"+eol);
	    out.write("COMP.             COMPANY:      "+well.getHeader().getOper()+eol);
	    out.write("WELL.                WELL:      "+well.getWellName()+eol);
	    out.write("FLD .               FIELD:      "+well.getHeader().getField()+eol);
	    out.write("LOC .            LOCATION:      "+eol);
	    out.write("CNTY.              COUNTY:      "+well.getHeader().getCounty()+eol);
	    out.write("STAT.               STATE:      "+eol);
	    out.write("CTRY.             COUNTRY:      "+well.getHeader().getCountry()+eol);
	    out.write("SRVC.     SERVICE COMPANY:      "+eol);
	    out.write("DATE.            LOG DATE:      "+eol);
	    out.write("UWI .      UNIQUE WELL ID:      "+UWI+eol);
	    out.write("#----------------------------------------------------------"+eol);
	    out.write("~CURVE INFORMATION"+eol);
	    out.write("#MNEM.UNIT\tCurve Description"+eol);
	    out.write("#---------   -------------------------------"+eol);
	    out.write("DEPTH."+units+"      :    DEPTH"+eol);
	    out.write("AGE.         :    AGE in millions of years"+eol);
	    out.write("#----------------------------------------------------------"+eol);
	    out.write("~A"+eol);
	    Iterator<LOCNode> it = loc.getNodeIterator();
	    Double lastDepth = null;
	    while(it.hasNext()) {
	    	LOCNode node = it.next();
	    	double nodeDepth = node.getDepth();
	    	// nudge coincident depths apart
	    	if(lastDepth != null && Math.abs(nodeDepth-lastDepth) < 0.01)
	    		nodeDepth+=0.01;
	    	String depth = SB.floatString(DepthUtils.convFromM(nodeDepth, units), 6);
	    	String age = SB.floatString(node.getAge(), 6);
	    	out.write(depth+"\t"+age+eol);
	    	lastDepth = nodeDepth;
	    }
	    out.flush();out.close();
	}
	
	public LASFile(String filePath) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(filePath));
		try {
		boolean dataBlock = false;
		String buff;
		int curveCounter = 0;
		LogValue logValue = null;
		while((buff = in.readLine()) != null) {
			if(!dataBlock) {
				if(buff.length() <= 0)
					continue;
				switch(buff.charAt(0)) {
				case '#':
					break;
				case '~':
					// The section is picked by the letter after '~', ignoring case. Lines in an
					// unrecognised section are still kept as header text.
					if(buff.substring(1).toLowerCase().startsWith("c")) {
						headerType = CURVE_INFORMATION;
					} else if(buff.substring(1).toLowerCase().startsWith("p")) {
						headerType = PARAMETERS;
					} else if(buff.substring(1).toLowerCase().startsWith("w")) {
						headerType = WELL_INFORMATION;
					} else if(buff.substring(1).toLowerCase().startsWith("v")) {
						headerType = VERSION_INFORMATION;
					} else if(buff.substring(1).toLowerCase().startsWith("a")) {
						// switch from headers to data
						headerType = 0;
						dataBlock = true;
					}else
						headerType = 0;
					break;
				default:
					switch(headerType) {
					case CURVE_INFORMATION:
						CurveHeader header = new CurveHeader();
						// Fixed layout: the mnemonic comes before the first '.', the units are the
						// six characters after it, the codes run up to ':', and the description
						// starts at the colon. For example, "DEPT.M     :  depth" gives the
						// mnemonic DEPT and units M.
						int dotInd = buff.indexOf('.');
						int colonInd = buff.indexOf(':');
						header.mnem = buff.substring(0, dotInd).trim();
						header.units = buff.substring(dotInd+1, dotInd+7).trim();
						header.SPIcodes = buff.substring(dotInd+7, colonInd).trim();
						header.description = buff.substring(colonInd);
						// the depth curve only sets the depth units; other curves are stored
						if(!header.mnem.startsWith("DEPT")) {
							curveHeaders.add(header);
							nCurves++;
						} else {	
							if(header.units != null && header.units.length() > 0)
								depthUnits = header.units.toUpperCase().charAt(0);
						}
						break;
					case VERSION_INFORMATION:
						// The value is swapped to "NO " with the same width, since write outputs
						// one line per depth.
						if(buff.trim().toUpperCase().startsWith("WRAP.")) {
							buff = buff.replaceFirst("YES", "NO ");
						}
						break;
					}
				}
				// The ~A line itself is not stored, because write outputs its own.
				if(!dataBlock)
					fileHeaders.add(buff);
			} else {
				// Tokens are counted across lines, not per line: a new row starts whenever the
				// counter is 0 or past nCurves. With nCurves=2, "100 1 2 101 3 4" gives depth 100
				// with values 1 and 2, then depth 101 with 3 and 4. Values are parsed as float.
				StringTokenizer tok = new StringTokenizer(buff);
				while(tok.hasMoreTokens()) {
					float value = Float.parseFloat(tok.nextToken().trim());
					if(curveCounter <= 0 || curveCounter > nCurves) {
						curveCounter = 0;
						logValue = new LogValue();
						logValue.depth = value;
						depths.add(logValue);
					} else
						logValue.values[curveCounter-1] = value;
					curveCounter++;
				}
			}
		}
		} finally {
			in.close();
		}
	}
	
	void write(String filePath) throws IOException {
		FileWriter out = new FileWriter(filePath);
		Iterator ith = fileHeaders.iterator();
		while(ith.hasNext()) {
			out.write(ith.next()+eol);
		}
		// Title line of DEPTH plus each padded curve mnemonic, followed by rows with three
		// decimals per value.
		out.write("~A   DEPTH");
		Iterator itc = curveHeaders.iterator();
		while(itc.hasNext()) {
			CurveHeader h = (CurveHeader)itc.next();
			out.write(pad(h.mnem));
		}
		out.write(eol);
		Iterator it = depths.iterator();
		while(it.hasNext()) {
			LogValue logValue = (LogValue)it.next();
			out.write(pad(SB.floatString(logValue.depth, 3)));
			for(int j=0;j<nCurves;j++) {
				out.write(pad(SB.floatString(logValue.values[j], 3)));
			}
			out.write(eol);
		}
		out.close();
	}
	
	String pad(String s) {
		// Adds spaces on the left until FIELD_WIDTH is reached. Longer strings are returned
		// unchanged.
		while(s.length() < FIELD_WIDTH)
			s = " "+s;
		return s;
	}
	
}
