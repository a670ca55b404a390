/*
 * Imports a tab- and column-formatted text file of fossil abundance data into an SBdb workspace as
 * one well with its samples, taxa, abundance schemes and occurrences. The constructor does the
 * whole import: it checks the header, adds a well, then reads section headers and hands each one
 * to parseWell or parseFssabnd. parseFssabnd chains parseAbnscheme, parseTaxa and parseSamples in
 * that order. Each parser returns the first line it did not consume, so the caller resumes on that
 * line. The parsers share the well, the abnSchemes map and counter, and the caller's dataTypes
 * set, which addDataType extends.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.sample.SampleType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JOptionPane;

import util.SBException;

public final class SISSbugsReader{
	/**
	 * Set supplied by the caller; it is added to during the import and then passed to
	 * well.updateStatus.
	 */
	Set<Integer> dataTypes;

	String dataSource;
	/**
	 * Codes returned by decodeRecordType, which also returns -1 for an end marker and 0 for any
	 * other line.
	 */
	static final int WELL=1;
	static final int FSSABND=2;
	WsWell well=null;
	/**
	 * Next ID to give a parsed abundance scheme; it starts at 1 and goes up by one per scheme.
	 */
	int abnSchID=1;
	/**
	 * Filled by parseAbnscheme and read by parseSamples, so analyst headers get the scheme of
	 * their own discipline.
	 */
	private final HashMap<Discipline, Integer> abnSchemes = new HashMap<Discipline, Integer>(); // keep track of IDs of AbnScheme
	SBdb ws;

	/**
	 * SBException, SQLException and IOException raised while reading are shown in a message dialog
	 * rather than thrown to the caller.
	 */
	public SISSbugsReader(String fileName, SBdb ws, Set dataTypes, String analyst) throws SBException{
		BufferedReader in;
		String buff;
		this.dataTypes=dataTypes;
		this.ws = ws;
		try{
			in=new BufferedReader(new FileReader(fileName));

			try{
				buff=in.readLine();
				// see if we have a genuine file first
				if(buff.length()<2 || !buff.substring(0,2).equals("**"))
					throw new SBException("Not a SIS \"StrataBugs\" format file");
				// Text from column 25 onward of the first line, trimmed, is kept as the data
				// source name.
				dataSource = buff.substring(25).trim();

				buff=in.readLine();

				if(!buff.substring(0,1).equals("*"))
					throw new SBException("Error reading line :"+buff);

				// The well is created before any section is read, so the parsers always have a
				// well to fill.
				well=ws.addWellToWorkspace(0, fileName);
				well.loadInterps();
				boolean hasWellDetails = false;
				while(buff != null){
					// Empty lines map to 0 and are skipped; substring(1) drops the leading '*'.
					// For example "*FSSABND P" becomes "FSSABND P" and decodes to FSSABND.
					switch (buff.isEmpty() ? 0 : decodeRecordType(buff.substring(1))){
					case -1:
						buff = null;
						break;
					case WELL:
						// The WELL header line is dropped and the data line after it is parsed.
						// The returned line is then decoded again by this loop.
						buff = parseWell(in.readLine(), in);
						hasWellDetails = true;
						break;
					case FSSABND:
						// The header line itself is passed on because it holds the discipline
						// character.
						buff=parseFssabnd(buff, analyst, in);
						break;
					default:
						buff = in.readLine();
						break;
					}
				}

				// With no WELL section, the well is named after the file name up to its last dot.
				// A 30-character result keeps only its last 25 characters.
				if (!hasWellDetails)
					{
					well.getHeader().setWellName(fileName.substring(0, fileName.lastIndexOf(".")));
					if (well.getHeader().getWellName().length() > 25) // keep only the last 25 chars of the filename as wellname
						well.getHeader().setWellName(well.getWellName().substring(well.getWellName().length() - 25));
					}
				well.updateStatus(dataTypes); // register the data available in the SBdb object

			}catch(SBException eio){
				JOptionPane.showMessageDialog(null, "Problem processing file: "+eio.getMessage());
				eio.printStackTrace();
			}catch(SQLException eio){
				JOptionPane.showMessageDialog(null, "SQL Error: "+eio.getMessage());
				eio.printStackTrace();
			}
			in.close();
		} catch(IOException fnf) 
{
			JOptionPane.showMessageDialog(null,"Can't open file for some reason - sorry");
		}
	}

	String parseWell(String buff, BufferedReader in) throws IOException, SBException
	{
		// Tab-separated fields: for "ALPHA\tA1\trest" the name is "ALPHA" and the code is "A1".
		well.getHeader().setWellName(buff.substring(0, buff.indexOf('\t')));
		buff = buff.substring(buff.indexOf('\t') + 1);
		well.getHeader().setWellCode(buff.substring(0, buff.indexOf('\t')));
		buff=in.readLine();

		return buff;
	}

	String parseFssabnd(String buff, String analyst, BufferedReader in) throws IOException, SBException, SQLException {
		// Discipline 'P' is used unless the header has a character at index 9. In "*FSSABND X"
		// that character is 'X', and it must name a known discipline.
		char discID='P';
		Discipline disc = Discipline.getDisc(discID);

		if(buff.length() >= 10) // if we have a discipline, use it, otherwise default to nominal
		{
			discID=buff.charAt(9);
			disc = Discipline.getDisc(discID);
			if (disc == null)
				throw new SBException("Not a valid discipline in line: " + buff);
		}

		buff=in.readLine();

		// The double-S spelling marks this reader's own format. The single-S spelling marks the
		// full format, which is rejected.
		if (buff.trim().equals("ABNSSCHME"))
			// Abundance Scheme it is okay if we don't find one
			buff = parseAbnscheme(disc, in);
		else if (buff.trim().equals("ABNSCHME"))
			// we have a real StrataBugs file, which this reader does not handle
			throw new SBException("This appears to be a genuine StrataBugs format file!");

		// Each optional section is parsed only if its header is found. Otherwise the line falls
		// through and is returned to the constructor's loop.
		if(buff.trim().startsWith("TAXA"))
			buff = parseTaxa(disc, buff, in);

		if(buff.trim().equals("SAMPLES"))
			buff = parseSamples(discID, analyst, in);

		return buff;
	}

	String parseAbnscheme(Discipline discID, BufferedReader in) throws IOException, SBException, SQLException {
		String buff;
		AbundanceSchemeImpl abnScheme;

        buff = in.readLine();
        abnScheme = new AbundanceSchemeImpl(abnSchID);
        /* loop until we hit the TAXA section */
        while(!buff.startsWith("TAXA"))
          {
          // Fixed columns: 0–3 and 4–28 are taken as trimmed text, and column 29 onward is parsed
          // as an integer.
          abnScheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry(
          		buff.substring(4, 29).trim(), buff.substring(0, 4).trim(), Integer.parseInt(buff.substring(29).trim()), 0));
          buff = in.readLine();
          }
		abnScheme.setName("SISSbugsReader " + discID.getNoun() + " Scheme");
        // The ID is recorded before the increment, so it matches the ID given to the scheme built
        // above.
        abnSchemes.put(discID, abnSchID);
        abnSchID++;
        try {
			ws.getAbundanceSchemeService().addAbundanceScheme(abnScheme);
		} catch (RuntimeException pe) {
			// A RuntimeException from the scheme service is rethrown as SBException, which the
			// constructor catches.
			throw new SBException("PermissionException parsing AbnScheme: " + pe.getMessage(), pe);
		}

		return buff;
	}

	String parseTaxa(Discipline discID, String buff, BufferedReader in) throws IOException, SBException{
		int nTaxa;
		String donorString;
		int donorID;
		String cat_mnem;

		// The header is "TAXA " followed by a count. "TAXA 12" reads 12 taxa of two lines each: an
		// ID in columns 0–7 with the name after it, then a category mnemonic in columns 0–7.
		nTaxa = Integer.parseInt(buff.substring(5));
		for (int i = 0; i < nTaxa; i++) {
			buff=in.readLine();
			donorID = Integer.parseInt(buff.substring(0, 8).trim());
			donorString = buff.substring(8).trim();
			buff=in.readLine();
			cat_mnem=buff.substring(0, 8).trim();
			ws.getTaxon(donorString, donorID, true);
			ws.setTaxonCat(donorID, cat_mnem);
		}
		buff=in.readLine(); // get next section header

		return buff;
	}

	String parseSamples(char discID, String analyst, BufferedReader in) throws IOException, SBException, SQLException
	{
		String buff;
		Sample sample=null;
		TaxonOcc fss=null;
		double sDepth;
		SampleType sampleType;
		AnalystHeader analyHdr;
		String occType, abund;
		boolean reworked, questionable, cv;

		// Records are keyed by their first character: S sample, D discipline detail, T taxon
		// occurrence, A occurrence detail. An empty line or end of file ends the loop, and any
		// other character ends this section.
		buff=in.readLine();
		well.getSamples();

		while(buff!=null && buff.length()>0)
		{
			if(buff.charAt(0)=='S')
			{
				// Depth comes from columns 1–7 and type from columns 9–18. A sample matching both
				// is reused rather than added again.
				sDepth=Float.parseFloat(buff.substring(1,8).trim());
				sampleType = SampleType.parseType(buff.substring(9, 19).trim());
				if ((sample = well.getSample(null, sDepth, sampleType, false)) == null)
				{
					sample = well.addSample(null, sDepth, sampleType.getAbr(), "");
					addDataType(SBdb.DTSAMPLES);
				}
			}else if(buff.charAt(0)=='D')
			{
				if(sample==null) throw new SBException("Sample record missing for line "+buff);
				// Only one Smpdtl is kept per sample, discipline and analyst. A 'Y' at index 2
				// records the sample as barren.
				Smpdtl smpdtl=sample.getSmpdtl(discID, analyst, 1); // well anal code always 1
				if (smpdtl == null)
					{
					analyHdr=well.getAnalystHeader(analyst, discID, 1, true);// well anal code always 1
					// The scheme ID is looked up by discipline, and is left unset when schemes exist
					// only for other disciplines.
					if (ws.getAbundanceSchemeService().getAbundanceSchemeCount() > 0 && abnSchemes.get(Discipline.getDisc(discID)) != null)
						analyHdr.setAbnScheme(abnSchemes.get(Discipline.getDisc(discID)));
					smpdtl=new Smpdtl(ws, sample, analyHdr, null, "", null, null, 0, 0, 0, 0, 0, 0, 0, new Audit(), 
							buff.charAt(2)=='Y' ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
					sample.insert(smpdtl);
					addDataType(SBdb.did2dtype(discID));
				}
				else System.out.println("Duplicate sample info for discipline: "+discID
						+" for sample: "+sample.toString());
			}else if(buff.charAt(0)=='T')
			{
				if (sample == null) throw new SBException("Sample record missing for line " + buff);
				// Taxon ID comes from columns 1–8. Zero or negative IDs are skipped with a warning
				// and create no occurrence.
				int donorID = Integer.parseInt(buff.substring(1, 9).trim());
				if ( donorID > 0)
				{
					Taxon t = ws.getTaxon(donorID);
					if (t == null) throw new SBException("Cannot find taxon record for line: " + buff);
					occType = buff.substring(9, 19).trim();
					reworked = false;
					questionable = false;
					// Columns 9–18 carry the flags: 'R' means reworked and '?' means questionable,
					// and a 'C' at index 26 means CV. Reworked wins over CV, so "R?" gives
					// Situation.RW with questionable set.
					if(occType.indexOf('R')>=0) reworked = true;
					if(occType.indexOf('?')>=0) questionable = true;
					cv = false;
					if (buff.length() >= 27 && buff.charAt(26) == 'C') cv = true;
					Situation situation = reworked ? Situation.RW : (cv ? Situation.CV : Situation.INSITU);
					TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, t, situation, questionable, 0);

					// A short line creates no occurrence, so fss still holds the previous one for
					// any following A line.
					if (buff.length() < 26)
					{
						System.out.println("Warning: null abundance for line: " + buff);
					} else
					{
						// take abundance as chars 20 to 25
						abund = buff.substring(20, 26).trim();
						try
						{
							// "12" becomes a count of 12. Text such as "C" fails to parse and is
							// stored as a subjective abundance.
							builder.count(Integer.parseInt(abund));
						} catch (NumberFormatException ne)
						{
							builder.subjAbund(abund);
						}
						Smpdtl smpdtl = sample.getSmpdtl(discID, analyst, 1); // well anal code always 1
						// A T line with no D line before it creates the Smpdtl here, always as
						// ANALYSED.
						if (smpdtl == null)
						{
							analyHdr = well.getAnalystHeader(analyst, discID, 1, true);// well anal code always 1
							if (ws.getAbundanceSchemeService().getAbundanceSchemeCount() > 0 && abnSchemes.get(Discipline.getDisc(discID)) != null)
								analyHdr.setAbnScheme(abnSchemes.get(Discipline.getDisc(discID)));
							smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null, null, 0, 0, 0, 0, 0, 0, 0, new Audit(), Smpdtl.AnalysisType.ANALYSED);
							sample.insert(smpdtl);
							addDataType(SBdb.did2dtype(discID));
						}
						// Kept so the A lines that follow can add detail to this occurrence.
						fss = smpdtl.insertOccurrence(builder, well.getWellID(), false);
					}
				}else{
					System.out.println("Warning: blank taxon ID in line: "+buff);
				}
			}else if(buff.charAt(0)=='A')
			{
				if (fss == null) throw new SBException("Taxon record null for occurrence detail record: " + buff);
				// Detail lines attach to the most recent occurrence and are tab separated; the
				// record type char is dropped from preservation.
				fss.setPreservation(buff.substring(1, buff.indexOf('\t')));
				buff = buff.substring(buff.indexOf('\t') + 1);
				fss.setColour(buff.substring(0, buff.indexOf('\t')));
				fss.setComment(buff.substring(buff.indexOf('\t') + 1));
			}else{
				return buff; // for return to calling method
			}
			buff=in.readLine();
		}

		return buff;
	}

	int decodeRecordType(String buff)
	{
		// "WELL" must match exactly, while FSSABND is matched as a prefix. Any text containing
		// "999" or "EOF" ends the constructor's loop.
		if (buff.equals("WELL"))
			return WELL;
		else if (buff.startsWith("FSSABND"))
			return FSSABND;
		else if ((buff.contains("999")) || (buff.contains("EOF")))
			return -1;
		else
			return 0;
	}

	void addDataType(int dType)
	{
		// Adds the type only if it is absent.
		if (!dataTypes.contains(dType))
			dataTypes.add(dType);
	}
}
