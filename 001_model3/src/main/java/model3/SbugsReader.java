/*
 * Loads one well and its fossil abundance data from a tab-separated text file into the workspace
 * `ws`; the constructor does all the work. The constructor checks the two header lines and creates
 * the well. It then reads the file line by line and sends each record marker to parseWell or
 * parseFssabnd. parseFssabnd in turn calls parseAbnscheme, parseTaxa and parseSamples. Every
 * parser returns the first line it did not use, so its caller can decode that line next. Shared
 * state is the well being filled, the discipline-to-scheme map with its ID counter, and the
 * caller's data-type set. Errors found while reading are shown in a dialog rather than thrown.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.DegreesMinutesSecondsCoordinate;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JOptionPane;

import util.SBException;

public class SbugsReader {
	/**
	 * Raw set of integer data-type codes, shared with the caller; addDataType grows it and the
	 * constructor passes it to the well's updateStatus at the end.
	 */
	Set dataTypes;
	/**
	 * Text of the first header line from index 25 to its end, trimmed.
	 */
	String dataSource;

	/**
	 * Codes returned by decodeRecordType; 0 stands for any other line, which the constructor
	 * skips.
	 */
	static final int WELL = 1;
	static final int FSSABND = 2;
	SBdb ws;
	/**
	 * Created at the start of the constructor; every parser writes into it, so it must exist
	 * before any record is parsed.
	 */
	WsWell well;
	/**
	 * ID for the next abundance scheme: it starts at 1 and rises by one for each ABNSCHME block,
	 * so the second scheme read gets 2.
	 */
	int abnSchID = 1;
	/**
	 * Discipline to scheme ID, read when sample details are created; a second scheme for the same
	 * discipline replaces the first mapping.
	 */
	private final HashMap<Discipline, Integer> abnSchemes = new HashMap<Discipline, Integer>();

	// file handling
	public SbugsReader(String fileName, SBdb ws, Set dataTypes, String analyst)
			throws SBException {
		this.dataTypes = dataTypes;

		this.ws = ws;

		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));

			// check header
			try {
				String buff = in.readLine();
				// A first line shorter than two characters, or an empty file, fails here too and
				// is reported through the dialog below.
				if (!buff.substring(0, 2).equals("**"))
					throw new SBException("Not a StrataBugs format file");
				dataSource = buff.substring(25).trim();
				buff = in.readLine();
				if (!buff.substring(0, 1).equals("*"))
					throw new SBException("Error reading line :" + buff);

				// add well that matches file name
				well = ws.addWellToWorkspace(0, fileName);
				well.loadInterps();

				boolean hasWellDetails = false;
				while (buff != null) {
					// The leading marker character is dropped before decoding, so "*WELL" decodes
					// as WELL. Empty lines decode as 0 and are skipped. Each branch leaves buff on
					// the next unhandled line, so the loop ends once a parser returns null at end
					// of file.
					switch (buff.isEmpty() ? 0 : decodeRecordType(buff.substring(1))) {
					case WELL:
						// The header values sit on the line after the WELL marker, so that next
						// line is what parseWell receives.
						buff = parseWell(in.readLine(), in);
						hasWellDetails = true;
						break;
					case FSSABND:
						// The marker line itself is passed because it carries the discipline
						// character.
						buff = parseFssabnd(buff, analyst, in);
						break;
					default:
						buff = in.readLine();
						break;
					}
				}
				// Example: a 30-character name without its extension keeps only its last 25
				// characters (6 to 30); the code is the same text in upper case.
				if (!hasWellDetails) // adjust well name and code to match file
										// name
				{
					com.valdetix.model3.well.WellHeader wellHeaderCopy = well.getHeader()
							.getWellHeaderCopy();
					String wellName = fileName.substring(0, fileName
							.lastIndexOf("."));
					if (wellName.length() > 25)
						wellName = wellName.substring(wellName.length() - 25);
					wellHeaderCopy.setWellName(wellName);
					wellHeaderCopy.setWellCode(wellName.toUpperCase());
					well.update(wellHeaderCopy);
				}
				well.updateStatus(dataTypes);
			} catch (Exception readError) {
				JOptionPane.showMessageDialog(null,
						"Problem reading file: " + readError.getMessage());
				readError.printStackTrace();
			}
			// Placed after the inner catch so the reader is closed whether parsing finished or
			// failed.
			in.close();
		} // end of try
		catch (Exception openError) {
			JOptionPane.showMessageDialog(null,
					"Can't open file for some reason - sorry");
		}
	}

	/**
	 * Reads the tab-separated header line field by field in a fixed order. Each field is taken
	 * from the text before the next tab (char 9), then that text and the tab are dropped. An empty
	 * numeric field leaves the header's default. The method returns the line after the header.
	 */
	String parseWell(String buff, BufferedReader in) throws IOException,
			SBException {
		com.valdetix.model3.well.WellHeader header = new com.valdetix.model3.well.WellHeader();

		header.setWellName(buff.substring(0, buff.indexOf((char) 9)));
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		header.setWellCode(buff.substring(0, buff.indexOf((char) 9)));
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		header.setOperator(buff.substring(0, buff.indexOf((char) 9)));
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		header.setCountry(buff.substring(0, buff.indexOf((char) 9)));
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		header.setField(buff.substring(0, buff.indexOf((char) 9)));
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		// Fields five to seven (counting from zero) are dropped unread.
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		String text;
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		long gridX = 0;
		long gridY = 0;
		if (text.length() > 0)
			gridX = Long.parseLong(text);
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			gridY = Long.parseLong(text);
		// Both grid values must be nonzero; for example "1200" with an empty Y leaves both unset.
		if (gridX != 0 && gridY != 0) {
			header.setGridX(gridX);
			header.setGridY(gridY);
		}

		// two-digit years as SimpleDateFormat reads them: within 80 years before and 20 after now
		DateTimeFormatter dateFormat = new DateTimeFormatterBuilder().appendPattern("dd-MMM-")
				.appendValueReduced(ChronoField.YEAR, 2, 2, LocalDate.now().minusYears(80)).toFormatter();
		String spudString = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		String compString = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		// Both dates share one try, so a bad spud date means the completion date is never parsed,
		// while a bad completion date keeps the spud date already set.
		try {
			header.setSpudDate(LocalDate.parse(spudString, dateFormat));
			header.setCompletionDate(LocalDate.parse(compString, dateFormat));
		} catch (DateTimeParseException ex) {
			// ignore date problems - occurs when the text fields are empty
		}
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setLat_dec(Double.valueOf(text));
		// The first character of the trimmed indicator field is passed to
		// DegreesMinutesSecondsCoordinate with the parts that follow.
		char lat_ind = buff.substring(0, buff.indexOf((char) 9)).trim()
				.charAt(0);
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		short lat_deg = -1;
		if (text.length() > 0)
			lat_deg = Short.parseShort(text);
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		short lat_min = -1;
		if (text.length() > 0)
			lat_min = Short.parseShort(text);
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		float lat_sec = -1;
		if (text.length() > 0)
			lat_sec = Float.parseFloat(text);
		// Missing parts stay -1, so the decimal latitude above is kept unless degrees, minutes and
		// seconds are all positive; a zero minute, as in 57° 0' 12", also keeps the decimal value.
		if (lat_deg > 0 && lat_min > 0 && lat_sec > 0)
			header.setLat_dec(new DegreesMinutesSecondsCoordinate(lat_deg,
					lat_min, lat_sec, lat_ind).getDecimalDegrees());

		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setLong_dec(Double.valueOf(text));
		char long_ind = buff.substring(0, buff.indexOf((char) 9)).trim()
				.charAt(0);
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		short long_deg = -1;
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			long_deg = Short.parseShort(text);
		short long_min = -1;
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			long_min = Short.parseShort(text);
		float long_sec = -1;
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			long_sec = Float.parseFloat(text);
		// Same rule as latitude: the decimal longitude stands unless all three parts are positive.
		if (long_deg > 0 && long_min > 0 && long_sec > 0)
			header.setLong_dec(new DegreesMinutesSecondsCoordinate(long_deg,
					long_min, long_sec, long_ind).getDecimalDegrees());

		// The next four fields, in order, are terminal depth, sea level, sea bed and rotary table
		// elevation.
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setTerminalDepth(Double.parseDouble(text));
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setSeaLevel(Double.parseDouble(text));
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setSeaBed(Double.parseDouble(text));
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setRotaryTableElevation(Double.parseDouble(text));
		text = buff.substring(0, buff.indexOf((char) 9)).trim();
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		if (text.length() > 0)
			header.setDatum(WellDatum.parse(Integer.parseInt(text)));
		header.setSectionType(SectionType.getSectionType(buff.substring(0,
				buff.indexOf((char) 9)).trim().charAt(0)));
		buff = buff.substring(buff.indexOf((char) 9) + 1);
		// The units field is last and has no tab after it, so the whole remainder is trimmed and
		// its first character used.
		header.setUnits(DepthUnits.getUnits(buff.substring(0).trim().charAt(0)));

		try {
			well.update(header);
		} catch (Exception e) {
			// The cause is kept so the dialog in the constructor shows this message with the
			// original failure attached.
			throw new SBException("Error updating well header", e);
		}

		buff = in.readLine(); // read in the next line

		return buff;
	}

	/**
	 * The sections are tested in a fixed order: an optional ABNSCHME, then optional TAXA, then
	 * optional SAMPLES. Each sub-parser returns the line after its section, so the next test sees
	 * the following header. A line matching none of them goes back to the constructor unchanged.
	 */
	String parseFssabnd(String buff, String analyst, BufferedReader in)
			throws IOException, SBException, Exception {
		// "*FSSABND" is 8 characters long, so index 9 is the second character after it.
		char discID = buff.charAt(9);
		Discipline disc = Discipline.getDisc(discID);
		if (disc == null)
			throw new SBException("Not a valid discipline in line: " + buff);
		buff = in.readLine();

		// read abundance scheme
		if (buff.trim().equals("ABNSCHME"))
			buff = parseAbnscheme(disc, in);

		if (buff.trim().startsWith("TAXA"))
			buff = parseTaxa(discID, buff, in);

		if (buff.trim().equals("SAMPLES"))
			buff = parseSamples(discID, analyst, in);

		return buff;
	}

	// end of parseFssabnd

	String parseAbnscheme(Discipline discID, BufferedReader in) throws Exception {
		// Reads scheme lines up to the first one starting with "TAXA" and returns that line, so
		// parseFssabnd's TAXA test sees it next.
		String buff = in.readLine();
		AbundanceSchemeImpl abnScheme = new AbundanceSchemeImpl(abnSchID);
		while (!buff.startsWith("TAXA")) {
			String abr = buff.substring(0, 4).trim();
			// Lines whose abbreviation is "+" add no entry.
			if (!abr.equals("+"))
			{
				// Fixed columns: abbreviation in 0–3, description in 4–28, integer value from 29
				// on; "R   Rare" padded to column 29 followed by "2" gives entry ("Rare", "R", 2).
				abnScheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry(buff.substring(4, 29).trim(),
						abr, Integer.parseInt(buff.substring(29).trim()), 0));
			}
			buff = in.readLine();
		}
		abnScheme.setName("SbugsReader " + discID.getNoun() + " Scheme");
		// The map records this scheme's ID before the counter moves on.
		abnSchemes.put(discID, abnSchID);
		abnSchID++;
		// parseSamples links a scheme to an analyst header only when the service holds at least
		// one scheme.
		ws.getAbundanceSchemeService().addAbundanceScheme(abnScheme);
		return buff;
	}

	// end of parseAbnScheme

	String parseTaxa(char discID, String buff, BufferedReader in)
			throws IOException, SBException, SQLException {
		// "TAXA 12" gives 12 taxa; each taxon takes two lines.
		int nTaxa = Integer.parseInt(buff.substring(5).trim());
		for (int i = 0; i < nTaxa; i++) {
			Genus.Builder genBuilder = new Genus.Builder();
			Taxon.Builder txBuilder = new Taxon.Builder();

			String cat_mnem = "";
			buff = in.readLine();
			// The first line of a pair holds the donor ID before its first tab.
			int donorID = Integer.parseInt(buff.substring(0, buff
					.indexOf((char) 9)));
			buff = in.readLine();
			// The whole second line is kept as the donor string before its fields are consumed.
			String donorString = buff;
			cat_mnem = buffField(buff);
			// Field order is category mnemonic, qualifier 0, genus, qualifiers 1 and 2, subgenus,
			// qualifier 3, qualifier 4, species, qualifiers 5 and 6, subspecies, qualifier 7,
			// author and a number. Nesting stops at the first missing tab, so trailing fields may
			// be left off and their builder values stay unset.
			if ((buff = nextField(buff)) != null) {
				genBuilder.qual(0, buffField(buff));
				if ((buff = nextField(buff)) != null) {
					genBuilder.genusName(buffField(buff));
					if ((buff = nextField(buff)) != null) {
						genBuilder.qual(1, buffField(buff));
						if ((buff = nextField(buff)) != null) {
							genBuilder.qual(2, buffField(buff));
							if ((buff = nextField(buff)) != null) {
								genBuilder.subGenus(buffField(buff));
								if ((buff = nextField(buff)) != null) {
									genBuilder.qual(3, buffField(buff));
									if ((buff = nextField(buff)) != null) {
										txBuilder.qual(4, buffField(buff));
										if ((buff = nextField(buff)) != null) {
											txBuilder.species(buffField(buff));
											if ((buff = nextField(buff)) != null) {
												txBuilder.qual(5, buffField(buff));
												if ((buff = nextField(buff)) != null) {
													txBuilder.qual(6, buffField(buff));
													if ((buff = nextField(buff)) != null) {
														txBuilder.subSpecies(buffField(buff));
														if ((buff = nextField(buff)) != null) {
															txBuilder.qual(7, buffField(buff));
															if ((buff = nextField(buff)) != null) {
																txBuilder.author(buffField(buff));
																if ((buff = nextField(buff)) != null
																		&& buff.length() > 0) {
																	// The rest of the line is appended to the author as
																	// a whole number: "1923.00" goes through Float to
																	// 1923, and author "A" becomes "A 1923".
																	if (buff.endsWith(".00")) { // may be parseable as a float as
																								// well as an integer
																		txBuilder.author(txBuilder.getAuthor() + " "
																				+ (int) Float.parseFloat(buff));
																	} else {
																		txBuilder.author(txBuilder.getAuthor() + " "
																				+ Integer.parseInt(buff));
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			ws.addTaxon(txBuilder, genBuilder, cat_mnem, donorID, donorString);
		}
		// This line is what parseFssabnd tests for "SAMPLES".
		buff = in.readLine();
		// read end-of -line
		return buff;
	}

	/**
	 * Returns the text after the first tab, or null when there is no tab. A null input gives null,
	 * so chained calls stay null once the fields run out: "a\tb" gives "b", and "b" gives null.
	 */
	String nextField(String buff) {
		if (buff == null)
			return buff;
		int ind = buff.indexOf((char) 9);
		if (ind >= 0) {
			return buff.substring(buff.indexOf((char) 9) + 1);
		} else // no more fields in buffer
		{
			return null;
		}
	}

	/**
	 * Returns the trimmed text before the first tab. With no tab the whole string is returned
	 * untrimmed: "a \tb" gives "a" and "b" gives "b".
	 */
	String buffField(String buff) {
		if (buff == null)
			return buff;
		int ind = buff.indexOf((char) 9);
		if (ind >= 0) {
			return buff.substring(0, buff.indexOf((char) 9)).trim();
		} else // no more fields in buffer
		{
			return buff;
		}
	}

	/**
	 * Handles records by their first character. 'S' selects or creates the current sample, 'D'
	 * adds a sample detail and 'T' adds a taxon occurrence to the current sample; 'A' adds details
	 * to the last occurrence. Order matters, since D and T need a preceding S and A needs a
	 * preceding T. An empty line or end of file ends the section.
	 */
	String parseSamples(char discID, String analyst, BufferedReader in)
			throws IOException, SBException, SQLException {
		String buff = in.readLine();

		int gridX = 0;
		int gridY = 0;
		Sample sample = null;
		SimpleDateFormat dtformat = new SimpleDateFormat("dd-MMM-yy");

		TaxonOcc fss = null;

		well.getSamples();
		while ((buff != null) && (buff.length() > 0)) {
			// samples to create
			if (buff.charAt(0) == 'S') {
				double topDepth;
				double baseDepth;
				SampleType sampleType;
				String text;
				topDepth = Double.parseDouble(buff.substring(1, buff
						.indexOf((char) 9)));
				buff = buff.substring(buff.indexOf((char) 9) + 1);
				sampleType = SampleType.parseType(buff.substring(0, buff
						.indexOf((char) 9)).trim());
				buff = buff.substring(buff.indexOf((char) 9) + 1);
				text = buff.substring(0, buff.indexOf((char) 9)).trim();
				if (text.length() > 0)
					gridX = Integer.parseInt(text);
				buff = buff.substring(buff.indexOf((char) 9) + 1);

				// The line may stop after grid X or after grid Y; in either case the base depth
				// equals the top depth.
				if (buff.indexOf((char) 9) >= 0) {
					text = buff.substring(0, buff.indexOf((char) 9)).trim();
					if (text.length() > 0)
						gridY = Integer.parseInt(text);

					if (buff.indexOf((char) 9) >= 0) {
						buff = buff.substring(buff.indexOf((char) 9) + 1);
						// a missing or near-zero base depth falls back to the top depth
						buff = buff.trim();
						if (buff.length() > 0) {
							baseDepth = Double.parseDouble(buff);
							// Example: a base of 0.002 is below 0.0029 in magnitude, so it becomes
							// the top depth.
							if (Math.abs(baseDepth) < 0.0029f) // tiny thickness for
															// a sample
								baseDepth = topDepth;
						} else
							baseDepth = topDepth;
					} else {
						baseDepth = topDepth;
					}
				} else {
					baseDepth = topDepth;
				}

				// find matching sample or create a new one
				sample = well.getSample(
						topDepth,
						baseDepth,
						sampleType, false);
				// An existing sample with the same depths and type is reused; only a newly added
				// sample records the samples data type.
				if (sample == null) {
					sample = well.addSample(topDepth, baseDepth,
							sampleType.getAbr(), "");
					addDataType(SBdb.DTSAMPLES); // add "SAMPLE" to dataType list
				}

			} // end of parsing sample

			// sample detail
			else if (buff.charAt(0) == 'D') {
				// sample is the last one set by an S record in this section.
				if (sample == null) {
					throw new SBException(
							"Sample record missing for line " + buff);
				}
				// Only one detail per sample, discipline and analyst with the value 1 is allowed.
				if (sample.getSmpdtl(discID, analyst, 1) != null) {
					throw new SBException(
							"Duplicate sample info for discipline: " + discID
									+ " for sample: " + sample.toString());
				}
				AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
				// The scheme is linked only when at least one scheme has been stored through the
				// service and this discipline has one.
				if (ws.getAbundanceSchemeService().getAbundanceSchemeCount() > 0
						&& abnSchemes.get(Discipline.getDisc(discID)) != null)
				{
					analyHdr.setAbnScheme(abnSchemes.get(Discipline.getDisc(discID)));
				}
				// The character at index 2 set to 'Y' marks the detail as barren; anything else
				// marks it analysed.
				Smpdtl smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null,
						null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(),
							buff.charAt(2) == 'Y' ? Smpdtl.AnalysisType.BARREN
													  : Smpdtl.AnalysisType.ANALYSED);

				// After the first field come picker, source, a field that is skipped, note and a
				// last field that is also skipped; each is read only when a tab precedes it.
				if (buff.indexOf((char) 9) >= 0) // picker
				{
					buff = buff.substring(buff.indexOf((char) 9) + 1);
					smpdtl.setPicker(buff.substring(0, buff.indexOf((char) 9))
							.trim());
					if (buff.indexOf((char) 9) >= 0) // source
					{
						buff = buff.substring(buff.indexOf((char) 9) + 1);
						smpdtl.setSource(buff.substring(0,
								buff.indexOf((char) 9)).trim());
						if (buff.indexOf((char) 9) >= 0) // fixed value
						{
							buff = buff.substring(buff.indexOf((char) 9) + 1);
							if (buff.indexOf((char) 9) >= 0) // note
							{
								buff = buff.substring(buff.indexOf((char) 9) + 1);
								smpdtl.appendNote(buffField(buff).trim());
								if (buff.indexOf((char) 9) >= 0) // smpdtlNo
								{
									buff = buff.substring(buff
											.indexOf((char) 9) + 1);
								}
							}
						}
					}
				}
				sample.insert(smpdtl);
				// The discipline's data type is recorded once a detail exists for it.
				addDataType(SBdb.did2dtype(discID));
			} // end of parsing sample details

			// taxon
			else if (buff.charAt(0) == 'T') {
				if (sample == null) {
					throw new SBException(
							"Sample record missing for line " + buff);
				}
				// Layout: T<taxon ID>, tab, flags, tab, subjective abundance, tab, count, tab,
				// caved flag.
				Taxon taxon = ws.getTaxon(Integer.parseInt(buff.substring(1,
						buff.indexOf((char) 9)).trim()));
				if (taxon == null) {
					throw new SBException(
							"Cannot find taxon record for line: " + buff);
				}

				boolean reworked = false;
				boolean questionable = false;

				buff = buff.substring(buff.indexOf((char) 9) + 1);
				// Flags: 'R' first means reworked and '?' second means questionable.
				if (buff.charAt(0) == 'R')
					reworked = true;
				if (buff.charAt(1) == '?')
					questionable = true;

				buff = nextField(buff);
				String subjAbund = null;
				if (buff != null)
					subjAbund = buffField(buff);

				buff = nextField(buff);
				int count = 0;
				if (buff == null) {
				} else {
					try {
						// A count that is not an integer is taken as a subjective abundance when
						// the previous field gave none.
						count = Integer.parseInt(buffField(buff));
					}
					// look like a subjective abundance?
					catch (NumberFormatException numberError) {
						if (subjAbund.length() == 0)
							subjAbund = buffField(buff);
					}
				}

				buff = nextField(buff);
				boolean caved = false;
				if (buff != null && buff.length() > 0) {
					if (buff.charAt(0) == 'C')
						caved = true;
				}
				// Reworked takes precedence: a taxon marked both R and C is stored as RW.
				Situation situation = reworked ? Situation.RW
						: (caved ? Situation.CV : Situation.INSITU);
				TaxonOcc.Builder builder = new TaxonOcc.Builder(
						ws, taxon, situation, questionable, 0);
				if (subjAbund != null) {
					builder.subjAbund(subjAbund);
				}
				// A count of 0, whether missing or not a number, is not passed to the builder.
				if (count > 0) {
					builder.count(count);
				}
				
				// get smpdtl
				Smpdtl smpdtl = sample.getSmpdtl(discID, analyst, 1);
				// A T record with no D record for this discipline and analyst creates an analysed
				// detail, with the scheme linked as in the D branch.
				if (smpdtl == null) {
					AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
					if (ws.getAbundanceSchemeService().getAbundanceSchemeCount() > 0
							&& abnSchemes.get(Discipline.getDisc(discID)) != null)
					{
						analyHdr.setAbnScheme(abnSchemes.get(Discipline.getDisc(discID)));
					}
					smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null, null,
							0, 0, 0, 0f, 0f, 0f, 0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
					sample.insert(smpdtl);
					addDataType(SBdb.did2dtype(discID));
				}

				// Kept so that following A records can annotate this occurrence.
				fss = smpdtl.insertOccurrence(builder, well.getWellID(), false);
			} // end of parsing taxon occurence
			// colour, comment and preservation etc.
			else if (buff.charAt(0) == 'A') {
				if (fss == null) {
					throw new SBException(
							"Taxon record null for occurrence detail record: "
									+ buff);
				}
				// Example: "Agood\tXred\tsome text" gives preservation "good", colour "red" (the
				// first character of the field is dropped) and comment "some text"; the comment
				// keeps any further tabs.
				fss.setPreservation(buff.substring(1,
						buff.indexOf((char) 9)));
				buff = buff.substring(buff.indexOf((char) 9) + 1);
				fss.setColour(buff.substring(1, buff.indexOf((char) 9)));
				fss.setComment(buff.substring(buff.indexOf((char) 9) + 1));
			} else
				return buff;

			// Only handled records reach this point; a line starting with any other character was
			// returned above unconsumed, for the constructor to decode.
			buff = in.readLine();
		} // loop back to check if more samples follow
		return buff;
	}

	// end of parseSamples

	// decode record type
	int decodeRecordType(String buff) {
		// Expects the line without its marker character; "WELL" must match exactly, while FSSABND
		// only needs to be a prefix, so its discipline suffix is allowed.
		if (buff.equals("WELL"))
			return WELL;
		if (buff.startsWith("FSSABND"))
			return FSSABND;
		return 0;
	}

	// end of decodeRecordType

	void addDataType(int dType) {
		// The int is boxed to Integer, so the set holds Integer codes; the caller's set is changed
		// in place.
		if (!dataTypes.contains(dType))
			dataTypes.add(dType);
	}

	// end of addDataType
} // end of class SbugsReader
