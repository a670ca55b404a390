/*
 * Reads one line-oriented text file of well data into the workspace, building a well and attaching
 * samples, taxon occurrences and sample comments to it. The constructor does all the work, reading
 * lines in order. A KEY=value line that lacks the current field separator is a header keyword: it
 * sets the well, units, separator, analyst, creation date or current data type. Every other line
 * is a record, passed to the parser that the current data type selects. The parsers share reader
 * state: the abundance scheme set up before the first line, the parsed date, the running specID
 * counter and flags for pseudo-quantitative data.
 */
package model2_1;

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

import model2_1.api.Discipline;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;

public class RGReader {

	/**
	 * Integer data-type codes shared with the caller; addDataType adds to it and the well's status
	 * is updated from it once the file is read.
	 */
	Set dataTypes;
	SBdb ws;
	/**
	 * Next specID offered to the workspace taxon lookup; parseTaxon advances it when the returned
	 * taxon carries this value.
	 */
	int specID = 1;
	/**
	 * Set by setupAbnScheme before any line is read; parseOccs uses its ID and entries.
	 */
	AbnScheme abnScheme = null;
	/**
	 * Regex patterns paired by index with subs and applied in order by parseBiocom; "# #" must run
	 * before "#", or a spaced pair would become two ABUNDANT words instead of SUPER ABUNDANT, a
	 * backslash becomes a carriage return and $F0 to $F6 are deleted.
	 */
	String[] re = {"@","\\^","\\*","# #","#","\\\\","\\$F0","\\$F1","\\$F2","\\$F3","\\$F4","\\$F5","\\$F6"},
		subs = {"RARE","OCCASIONAL","COMMON","SUPER ABUNDANT", "ABUNDANT", "\r","","","","","","",""};
    /**
     * Date from the CREATE keyword; it stays null if that line is absent or unparseable, and is
     * passed as-is to the Audit of each new Smpdtl.
     */
    Date date;
    SimpleDateFormat rgDf1 = new SimpleDateFormat("yyMMdd");
    SimpleDateFormat rgDf2 = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Indexed by SBdb.did2i(discID); set when an occurrence of that discipline gets a non-empty
	 * subjective abundance.
	 */
	boolean hasAbnEntries[] = {false, false, false, false};
	/**
	 * Set when an occurrence has equal site status and count; quantToSemiQuant returns at once
	 * unless it is set.
	 */
	boolean hasPseudoQuantData = false;
	boolean attemptedIntervalData = false;
	final boolean DEBUG = false;




	public RGReader(String filename, Set dataTypes, SBdb ws) {
		this.dataTypes = dataTypes;
		this.ws = ws;
		boolean useSampleTops = ws.useSampleTops();
		WsWell well;
        String buff, analyst;

		try {
			BufferedReader in =  new BufferedReader(new FileReader(filename));

			well = null;
			// The separator stays '~' until an FS= line changes it; a line holding the current
			// separator is a record even if it also holds '='.
			char sepChar = '~';
			String dataType = "";
			int index;
			analyst = "RRI";

			try {
				// The scheme must exist before the first occurrence record, since parseOccs reads
				// abnScheme.getID().
				setupAbnScheme(ws.getAbnSchemes());
				while ((buff=in.readLine())!=null) {
					buff=buff.trim();
					if (buff.length()<=0) continue;

					if(buff.charAt(0)=='*')
						continue;
					// index>0 means '=' must follow at least one character, so a line starting
					// with '=' is treated as a record.
					if ((index = buff.indexOf('='))>0 && buff.indexOf(sepChar)<0) {
						if (buff.startsWith("FS")) {
							// Change field sepChar
							sepChar = buff.charAt(index+1);
							continue;
						}
						// Each WELLNAME line starts a new well and later lines go to it; the
						// interpretation for ws.getInterp(0) is loaded here because zone and
						// comment inserts below use it.
						if (buff.startsWith("WELLNAME")) {
							// Add a well to the workspace
							well = ws.addWellToWorkspace(0, filename);
							well.getHeader().setWellName( buff.substring(index+1));
							well.loadInterps();
							well.getAddInterp(ws.getInterp(0)).load( well );
							continue;
						}
						if (buff.startsWith("WELLNO")) {
							// Keywords after WELLNAME need a well; without one checkNullWell
							// throws, the inner catch shows a dialog and the rest of the file is
							// skipped.
							checkNullWell(well);
							well.getHeader().setWellCode( buff.substring(index+1));
							continue;
						}
						if (buff.startsWith("UNITS")) {
							checkNullWell(well);
							// Only the first character is stored, so "UNITS=FT" keeps 'F'; UNITS
							// must precede TD and DATUM, which convert to metres with the current
							// units.
							well.getHeader().setWellUnits(buff.substring(index+1).charAt(0));
							continue;
						}
						if (buff.startsWith("TD")) {
							checkNullWell(well);
							well.getHeader().setTD(DepthUtils.convToM(
									Double.parseDouble(buff.substring(index+1)),
									 well.getWellUnits()));
							continue;
						}
						// The '=' in the prefix keeps DATUMTYPE= lines out of this branch.
						if (buff.startsWith("DATUM=")) {
							checkNullWell(well);
							well.getHeader().setRTE(DepthUtils.convToM(
									Double.parseDouble(buff.substring(index+1)),
									 well.getWellUnits()));
							continue;

						}
						if( buff.startsWith("DATUMTYPE=") ) {
							checkNullWell(well);
							String datum = buff.substring(index+1);
							// KB and RTE both give datum 1, SL gives 2, SB gives 3; any other
							// value leaves the datum unchanged.
							if( datum.equals("KB") || datum.equals("RTE") )
								well.getHeader().setDatum(1);
							else if( datum.equals("SL") )
								well.getHeader().setDatum(2);
							else if( datum.equals("SB") )
								well.getHeader().setDatum(3);
							continue;
						}
						if (buff.startsWith("AUTHOR")) {
							// Records before any AUTHOR line are credited to the default analyst
							// set above.
							analyst = buff.substring(index+1);
							continue;
						}
						if (buff.startsWith("CREATE")) {
							try {
								// The date is the text between '=' and the last '.'; more than six
								// characters are read as yyyyMMdd, otherwise yyMMdd. With no '.',
								// substring throws and the local catch only logs it.
								String dateString = buff.substring(index+1, buff.lastIndexOf('.'));
								if (dateString.length()>6)
									date = rgDf2.parse(dateString);
								else {
									SimpleDateFormat df = rgDf1;
									date = df.parse(dateString);
								}
							}
							catch (Exception eio) { System.out.println("Can't parse date format: "+buff);}

							continue;
						}


						// Sets the data type for the records that follow; other unrecognised
						// keyword lines are skipped.
						if (buff.startsWith("$DATATYPE")) {
							checkNullWell(well);
							dataType = buff.substring(index+1);
						}
						// if no keyword found must be @parm or @zone or maybe other datatype keyword
						continue;
					}

					if (dataType.equals("HEADER")) {
						parseHeader(buff, sepChar, well);
						continue;

					}

					// Prefix matches, so any type beginning PALY, MPAL or NPAL selects that
					// discipline; each adds its own code to dataTypes.
					if (dataType.startsWith("PALY")) {
						parseOccs(buff, sepChar, well, 'P', analyst, useSampleTops);
						addDataType(6);
						continue;
					}
					if (dataType.startsWith("MPAL")) {
						parseOccs(buff, sepChar, well, 'M', analyst, useSampleTops);
						addDataType(2);
						continue;
					}
					if (dataType.startsWith("NPAL") || dataType.equals("NANN")) {
						parseOccs(buff, sepChar, well, 'N', analyst, useSampleTops);
						addDataType(4);
						continue;
					}
					// The braceless if/else chain attaches each try to its condition; a record
					// with no well raises NullPointerException, which is swallowed, and an
					// SBException is printed, so reading goes on.
					if (dataType.equals("AGES") || dataType.equals("SYS") || dataType.equals("STA"))
						try {
							well.getAddInterp(ws.getInterp(0)).insertZone(parseIGDInterval(buff, sepChar, well, 3, useSampleTops));
							addDataType(10);
						}
						catch (NullPointerException e) {}
						catch (SBException sbe) {System.out.println("Error: "+sbe.getMessage());}

					else
					if (dataType.equals("MZON") || dataType.equals("NZON") || dataType.equals("PZON")) {
						try {
							well.getAddInterp(ws.getInterp(0)).insertZone(parseIGDInterval(buff, sepChar, well, 4, useSampleTops));
							addDataType(11);
						}
						catch (NullPointerException e) {}
						catch (SBException sbe) {System.out.println("Error: "+sbe.getMessage());}
					} else
					if (dataType.equals("FLIT"))
						try {
							well.getAddInterp(ws.getInterp(0)).insertZone(parseIGDInterval(buff, sepChar, well, 2, useSampleTops));
							addDataType(12);
						}
						catch (NullPointerException e) {}
						catch (SBException sbe) {System.out.println("Error: "+sbe.getMessage());}
					else
					if (dataType.equals("MCOM")) {
						try {
							// parseBiocom may consume continuation lines from in, so the loop
							// resumes after them; it returns null when the text is absent or
							// merged into an existing comment, so only new comments are inserted.
							Biocom biocom = parseBiocom(in, buff, sepChar, well, 'M', analyst, useSampleTops);
							if (biocom != null) {
								well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
								addDataType(3);
							}

						}
						catch (NullPointerException e) {}
					} else
					if (dataType.equals("NCOM")) {
						try {
							Biocom biocom = parseBiocom(in, buff, sepChar, well, 'N', analyst, useSampleTops);
							if (biocom != null) {
								well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
								addDataType(5);
							}
						}
						catch (NullPointerException e) {}
					} else
					if (dataType.equals("PCOM")) {
						try {
							Biocom biocom = parseBiocom(in, buff, sepChar, well, 'P', analyst, useSampleTops);
							if (biocom != null) {
								well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
								addDataType(7);
							}

						}
						catch (NullPointerException e) {}
					} else
					if (dataType.equals("LCOM")) {
						try {
							Biocom biocom = parseBiocom(in, buff, sepChar, well, 'A', analyst, useSampleTops);
							if (biocom != null) {
								well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
								addDataType(9);
							}
						}
						catch (NullPointerException e) {}
					}
				}
				// Status is updated from the codes collected so far, and code 1 records that a
				// well was read.
				if (well!=null) {
					well.updateStatus(dataTypes);
					addDataType(1);
				}
			}
			catch (Exception eio) {
				// Any other exception ends reading; whatever was added before it stays in the
				// workspace.
				JOptionPane.showMessageDialog(null, "Problem reading file: "+eio.getMessage());
				eio.printStackTrace();
			}
			if (attemptedIntervalData) {
				JOptionPane.showMessageDialog(null,
						"File contained interval data which was not parsed");
			}
			in.close();
		}

		catch (Exception fnf) {
			JOptionPane.showMessageDialog(null, "Can't open file for some reason - sorry");
		}
	}

	/**
	 * Builds six classes, P to SA, each with its lower bound and representative value; a workspace
	 * scheme that matches it is reused, and only when none matches is the new one added. A
	 * permission failure is rethrown as SBException.
	 */
	void setupAbnScheme(List abnSchemes) throws SBException, SQLException {
		String[] abnSubj = {"P","R","O","C","A","SA"},
		abnText = {"Present","Rare","Occasional","Common","Abundant","Super Abundant"};
		int bound[] = {1,1,6,21,51,1000, 0},
		oVal[] = {1,1,3,12,35,500, 0};
		abnScheme = new AbnScheme(1);
		for (int i=0; i<abnSubj.length; i++)
			abnScheme.addClass(abnSubj[i], abnText[i], bound[i], oVal[i]);
		abnScheme.setName("RRI Scheme");
		// reuse an existing matching scheme if the workspace already has one
		for (Iterator it = abnSchemes.iterator(); it.hasNext();) {
			AbnScheme abn = (AbnScheme)it.next();
			if (abnScheme.match(abn)) {
				abnScheme = abn;
				return;
			}
		}
		try {
			ws.addAbnScheme(abnScheme);
		}
		catch (SBPermissionException pe) {throw new SBException("PermissionException parsing AbnScheme: "+pe.getMessage(), pe);}
	}


	void checkNullWell(Well well) throws SBException {
		if (well == null)
			throw new SBException("No WELLNAME defined in RG file");
	}

	/**
	 * Separators are returned as tokens, so each one advances the field number and empty fields
	 * still count; only field 1, the well code, is checked against the header.
	 */
	void parseHeader(String strg, char sepChar, Well well) throws SBException {
		StringTokenizer tok = new StringTokenizer(strg, ""+sepChar, true);
		int nTok = 1;

		while (tok.hasMoreTokens()) {
			String field = tok.nextToken();
			if (field.equals(""+sepChar)) { nTok++;continue;}
			switch (nTok) {
				case 1:
					if (!field.equals(well.getHeader().getWellCode())) {
						throw new SBException("Well code in record: "+strg+" does not match file header");
					}
					break;
			}
		}
	}

	IGDIntervalZone parseIGDInterval(String strg, char sepChar, Well well, int igdType, boolean useSampleTops) throws SBException, SQLException {
		attemptedIntervalData = true;
			throw new SBException("RG Reader tried to parse IGD Intervals - not implemented");
	}

	/**
	 * Record fields: 1 well code, 2 symbol (sign dropped, non-numeric ignored), 3 depth, 4 short
	 * text, 10 comment text. With fewer than six fields the short text becomes the comment. If the
	 * record stops between fields 7 and 10, further lines are read, each separator advancing the
	 * field count and each field appended with a space, until field 11 or end of file.
	 */
	Biocom parseBiocom(BufferedReader in, String strg, char sepChar, Well well, char discID, String analyst, boolean useSampleTops) throws SBException, IOException, SQLException{
        StringTokenizer tok = new StringTokenizer(strg, ""+sepChar, true);
        int nTok = 1;
        int hier=1;
		double depth = 0.0;
		String text = null;
		boolean questionable = false;
		int symbol = 0;
		String SIStext = null;

		well.getAnalystHeader(analyst, discID, 1, true);

		int analystID = ws.getAddUserID(analyst);
		while (tok.hasMoreTokens()) {

			String field = tok.nextToken();
			if (field.equals(""+sepChar)) { nTok++;continue;}
			if (field.length()<=0) continue;
			switch (nTok) {
				case 1:
					if (!field.equals(well.getWellCode())) {
                       	throw new SBException("Well code in record: "+strg+" does not match file header");
                   	}
                   	break;
				case 2:
                   	try {
                       	symbol = Integer.parseInt(field);
						if (symbol<0) symbol = -symbol;
                   	}
                   	catch (NumberFormatException e) {  }
                   	break;
				case 3:
                   	depth = Double.parseDouble(field);
                   	break;
				case 4:
                   	SIStext = field;
   	               	break;
               	case 10:
	                	text = field;
					break;
			}
       	}
       	if (nTok<6) text = SIStext;
		// comment text continues on following lines until the record is complete
		while (nTok<11 && nTok>6
		  && (strg=in.readLine())!=null) {
			tok = new StringTokenizer(strg, ""+sepChar, true);
			while (tok.hasMoreTokens()) {
				String field = tok.nextToken();
				if (field.equals(""+sepChar)) { nTok++;continue;}
				text = (text == null) ? field : text+" "+field;
            }

		}
       	// A record with no text, for example one ending at exactly six fields, yields no comment.
       	if (text == null) return null;
		for (int j=0; j<re.length; j++) {
			text = text.replaceAll(re[j],subs[j]);
		}
		// all-capitals text is converted to lower case
		boolean isUpper = true;
		for (int i=0; i<text.length(); i++)
			if (Character.isLowerCase(text.charAt(i)))
				isUpper = false;
		if (isUpper) text = text.toLowerCase();
		// Comments are matched by the same top sample object and discipline; a match gets the new
		// text appended after CRLF and null is returned, otherwise a new Biocom is returned for
		// the caller to insert.
		Iterator it = well.getInterp(0).getComments().iterator();
		Biocom comment = null;
		// Depth is converted to metres and narrowed to float; comments always attach to a LOG
		// sample.
		Sample sample = getSample(well, (float)DepthUtils.convToM(depth, well.getHeader().getWellUnits()), "LOG", useSampleTops);
		if (sample==null) return null;
		while (it.hasNext()) {
			comment = (Biocom)it.next();
			if (comment.getTopSample() == sample && comment.getDiscID() == discID) {
				break;
			}
			comment = null;
		}
		if (comment == null) {
			comment = new Biocom.Builder(ws, Discipline.getDisc(discID), analystID, sample, text).build();
			return comment;
		}
		text = comment.getText()+"\r\n"+text;
		comment.setText(text);
		return null;
	}

	/**
	 * Looks up a sample of the given type at the depth and adds one when none is found; a
	 * permission failure becomes IllegalStateException.
	 */
	Sample getSample(Well well, double depth, String sType, boolean useSampleTops) throws SBException, SQLException {
		Sample sample;
		well.getSamples();

		sample = well.getSample(depth, sType, true);
		if (sample==null) {
			try {
				sample = well.addSample(depth, SampleType.parseType(sType), "");
			}
			catch (SBPermissionException pe) {throw new IllegalStateException("Unexpected permission exception in workspace", pe);}
		}
		return sample;
	}


	/**
	 * Record fields: 1 well code, 2 sample type (C gives CO, D gives CU, S gives SC, else empty),
	 * 3 depth, 4 site status or '?' for questionable, 5 count, 6 taxon name, 7 category, 8
	 * age-diagnostic flag, 9 and 10 only logged, 11 taxon code.
	 */
	void parseOccs(String strg, char sepChar, Well well, char discID, String analyst, boolean useSampleTops) throws SBException, SQLException {
		int analystID = ws.getAddUserID(analyst);
		AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
		// The analyst header is pointed at the scheme this reader uses.
		if (analyHdr.getAbnSchID() != abnScheme.getID())
			analyHdr.setAbnScheme(abnScheme.getID());

		StringTokenizer tok = new StringTokenizer(strg, ""+sepChar, true);
		int nTok = 1; String sampleType = "";
		double depth = 0.0;
		int siteStatus = -999, counts = 0;
		String taxonName = null, taxonCategory = null;
		char ageDiagnostic = 0;
		String taxonCode = null;
		boolean questionable = false;
		boolean occIsBarren = false;


		while (tok.hasMoreTokens()) {
			String field = tok.nextToken();
			if (field.equals(""+sepChar)) { nTok++;continue;}
			if (field.length()<=0) continue;
			switch (nTok) {
				case 1:
					if (!field.equals(well.getHeader().getWellCode())) {
						throw new SBException("Well code in record: "+strg+" does not match file header");
					}
					break;
				case 2:
					switch (field.charAt(0)) {
						case 'C': sampleType = "CO"; break;
						case 'D': sampleType = "CU"; break;
						case 'S': sampleType = "SC"; break;
					}
					break;
				case 3:
					depth = Double.parseDouble(field);
					break;
				case 4:
					if (field.charAt(0)=='?') {
						siteStatus = -999;
						questionable = true;
					}
					else
						siteStatus = Integer.parseInt(field);
					break;
				case 5:
					counts = Integer.parseInt(field);
					break;
				case 6:
					taxonName = field;
					break;
				case 7:
					taxonCategory = field;
					break;
				case 8:
					ageDiagnostic = field.charAt(0);
					break;
				case 9:case 10:
					System.out.println("Subjective abundance ranges defined");
					break;
				case 11:
					taxonCode = field;
					break;
			}
		}	// end while
		double dbl = DepthUtils.convToM(depth, well.getHeader().getWellUnits());
		Sample sample = getSample(well, dbl, sampleType, false);
		if (sample==null) {
			try {
				sample = well.addSample(depth, SampleType.parseType(sampleType), "");
			}
			catch (SBPermissionException pe) {throw new IllegalStateException("Unexpected permission exception in workspace", pe);}
		}
		int taxonCodeNumber = 0;
		// A negative taxon code marks the record barren; a missing or non-numeric code makes
		// parseInt throw, which leaves it unbarren.
		try {
			taxonCodeNumber = Integer.parseInt(taxonCode);
			if (taxonCodeNumber < 0)
				occIsBarren = true;
		}
		catch (NumberFormatException e) {}
		if (taxonName != null && !occIsBarren) {
			if (taxonName.toUpperCase().startsWith("BARREN"))
				occIsBarren = true;
		}
		// One Smpdtl per sample, discipline and analyst; the first record creates it, typed BARREN
		// or ANALYSED by that record alone.
		Smpdtl smpdtl =	sample.getAnySmpdtl(discID, analyst);
		if (smpdtl == null ) {
			Audit audit = new Audit(analystID, date, analyHdr.getAnalystUsrid(), date);
			smpdtl = new Smpdtl(ws, sample, analyHdr, "", null, null, 0, 0, 0,
					0.0f, 0.0f, 0.0f, 0.0f, audit, occIsBarren==true? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
			sample.insert(smpdtl);
		}

		// The only case rejected by the last test is status and count both zero, e.g. "0~0".
		if (taxonName != null && !occIsBarren && (siteStatus!=counts || counts!=0)) {//this is not a barren record
			// Equal non-zero values, such as 5 and 5, are taken as a count with no class: status
			// becomes -999 and the flag is set.
			if (siteStatus == counts) {		// Check for pseudo-quant data
				siteStatus = -999;
				hasPseudoQuantData = true;
			}
			String subjAbund = "";
			// -999 gives no class; -1 to -3 keep their status when the count is positive,
			// otherwise take R with count 0; 0 takes entry 0; 1 to 6 take entry status-1, so 3
			// takes entry 2; other values are logged and left for the next switch.
			switch (siteStatus) {
				case -999: siteStatus = 0; break;
				case -3: case -2: case -1:
					if (counts >0) break;
					subjAbund = "R";counts = 0; break;
				case 0: subjAbund = abnScheme.getEntry(0);
					siteStatus = 0;
					break;
				case 1: case 2: case 3: case 4: case 5: case 6:
					subjAbund = abnScheme.getEntry(siteStatus-1);
					siteStatus = 0;
					break;
				default:
					System.out.println("Abundance class in siteStatus field not recognised in record: "+strg);
			}

			// Set up preservation possibilities
			if (counts<0) { siteStatus = counts; counts = 0; }
			boolean rw = false, cv = false;
			// -3 forces "+"; -2 sets rw and -1 sets cv, and either adds "+" only if no count or
			// abundance is already present.
			switch (siteStatus) {
				case -3:
					subjAbund = "+"; counts = 0;
					break;
				case -2:
					if (counts == 0 && subjAbund.length()==0)
						{ subjAbund = "+"; counts = 0;}
					rw = true;
					break;
				case -1:
					if (counts == 0 && subjAbund.length()==0)
						{ subjAbund = "+"; counts = 0;}
					cv = true;
					break;
			}

			if (subjAbund != null && subjAbund.length()>0) hasAbnEntries[SBdb.did2i(discID)] = true;

			Taxon taxon = parseTaxon(taxonName);
			if (taxonCategory != null)
				ws.setTaxonCat(taxon.getSpecID(), taxonCategory);

			boolean marker = false;
			// Only an uppercase 'Y' in field 8 marks the taxon as a marker.
			if (ageDiagnostic == 'Y') marker = true;
	        TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxon, rw, questionable, 0);
	        builder.count(counts).subjAbund(subjAbund).caved(cv).marker(marker);
			smpdtl.insertOccurrence(builder, well.getWellID(), false);
		}
	}





	/**
	 * The workspace returns the taxon for this name, using specID for a new one; when the result
	 * carries the current specID the counter advances so the next new taxon gets a fresh number.
	 */
	Taxon parseTaxon(String strg) {
		Taxon t = ws.getTaxon(strg, specID, true);
		if (t.getSpecID() == specID) specID++;
		return t;
	}

	void addDataType(int dType) {
		if (!dataTypes.contains(new Integer(dType)))
			dataTypes.add(new Integer(dType));
	}

	/**
	 * Runs only after pseudo-quantitative records were read; every occurrence with an empty
	 * subjective abundance in each listed well takes the abbreviation that abnScheme gives for its
	 * medium value, and the medium is reset to 0. Clearing the flag at the end makes a second call
	 * do nothing.
	 */
	void quantToSemiQuant(AbnScheme abnScheme, List wellList) throws SQLException, SBException {
		if (!hasPseudoQuantData) return;
		Iterator wellIt, sampleIt, dtlIt, fssIt;
		Well well;
		Sample sample;
		Smpdtl dtl;
		TaxonOcc fss;
		wellIt = wellList.iterator();

		while (wellIt.hasNext()) {
			well = (Well)wellIt.next();
			sampleIt = well.getSamples().iterator();
			String discs="";
			while (sampleIt.hasNext()) {
				sample = (Sample)sampleIt.next();
				dtlIt = sample.analyses.iterator();
				while (dtlIt.hasNext()) {
					dtl = (Smpdtl)dtlIt.next();
					if (discs.indexOf(dtl.getDiscID()) < 0) discs += dtl.getDiscID();
					fssIt = dtl.getOccurIterator();
					while (fssIt.hasNext()) {
						fss = (TaxonOcc)fssIt.next();
						if (fss.getSubAbund().length() == 0) {
							fss.setSubjAbund(abnScheme.getAbr(fss.getMedium()));
							fss.setMedium(0);
						}
					}
				}
			}
		}

		hasPseudoQuantData = false;
	}
}
