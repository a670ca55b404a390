/*
 * Reads a BugWare text file into a workspace well. The constructor checks the first non-blank
 * line, creates a well named from the file name, then parseWell reads header "key: value" lines up
 * to the first line starting "@@@@". After that, parseSample reads sample records until the next
 * "@@@@" line or the end of the file, attaching everything to the most recent '@' sample: taxon
 * counts, markers, environment terms, notes, comments, events and lithology. Each sample gets one
 * age entry and one stage entry, and addChrono merges runs of samples with the same name into
 * chronostratigraphic zones. Every kind of data stored is recorded in the shared dataTypes set,
 * which finally drives the well's status update.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

public final class BugWareReader {
	/**
	 * Caller's set, stored by reference, so types added through addDataType during parsing are
	 * visible to the caller as well as to the final well status update.
	 */
	private final Set<Integer> dataTypes;

	/**
	 * Depth-unit character used for the well header, for parsing every depth string and as each
	 * new sample's display units.
	 */
	private final char units;

	/**
	 * Created in the constructor before any sample is read; ')' records look terms up here and
	 * append any term not yet present.
	 */
	private EnvScheme envScheme;

	int waterDepthUpper = 0;

	int waterDepthLower = 0;

	int topWaterDepthProx = 0;

	int topWaterDepthDist = 0;

	int baseWaterDepthProx = 0;

	int baseWaterDepthDist = 0;

	Sample envSample = null;

	Sample topEnvSample = null;

	Sample baseEnvSample = null;

	/**
	 * Options from the constructor that choose whether comments and lithology go to Biocom
	 * records, sample lithology or sample notes, whether '!' lines become events and whether
	 * semi-quantitative abundance text is kept.
	 */
	boolean useBiostratComments, ignoreSemiQuant, useSampleLithology, primaryCommentsAreEvents;

	EventType eventType;
	SBdb ws;

	/**
	 * Spec ID offered to ws.getTaxon; parseTaxon moves it on only when the returned taxon carries
	 * the offered value.
	 */
	int specID = 1;

	/**
	 * Analyst and source data shared by all samples of one read: the constructor sets the analyst
	 * ID, parseWell fills the rest, and a PALEONTOLOGIST comment can replace the name for samples
	 * created after it.
	 */
	private static class SourceDetails {
		String analystName, sourceName;

		Date analysisDate;

		int analystID;

	}

	/**
	 * Pairs a sample with an age or stage name; unitName starts null and is filled only if an AGE
	 * or STAGE comment follows within the same sample.
	 */
	private static class ChronoRecord {
		Sample sample;

		String unitName;

		ChronoRecord(final Sample sample, final String unitName) {
			this.sample = sample;
			this.unitName = unitName;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(BugWareReader.class.getName());

	private SourceDetails sourceDetails = new SourceDetails();

	/**
	 * Reading and parsing errors inside the file block are shown in a dialog instead of being
	 * thrown, but exceptions outside those listed in the inner catch, such as
	 * InvalidFieldException from addChrono, still leave the constructor.
	 */
	public BugWareReader(final SBdb ws, final String fileName, final Set<Integer> dataTypes, final char discID, final char units,
			final Userdef analyst, final boolean useBiostratComments, final boolean primaryCommentsAreEvents, final EventType eventType,
			final boolean useSampleLithlogy, final boolean ignoreSemiQuant, final boolean useSampleTops)
			throws SBException, SQLException, InvalidFieldException {
		this.dataTypes = dataTypes;
		this.units = units;
		this.useBiostratComments = useBiostratComments;
		this.primaryCommentsAreEvents = primaryCommentsAreEvents;
		this.eventType = eventType;
		this.useSampleLithology = useSampleLithlogy;
		this.ignoreSemiQuant = ignoreSemiQuant;
		// The analyst's abbreviation is resolved to a workspace user ID first, because every
		// Smpdtl audit and Biocom below uses the analyst ID from the analyst header.
		sourceDetails.analystID = ws.getAddUserID(analyst.getAbr());
		Userdef wsAnalyst = ws.getUser(sourceDetails.analystID);
		wsAnalyst.setLink(analyst);
		this.ws = ws;
		final List<ChronoRecord> ages = new LinkedList<>();
		final List<ChronoRecord> stages = new LinkedList<>();

		// try-with-resources closes the reader on every path; a file that cannot be opened ends in
		// the "Cannot open file" dialog.
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			try {
				// Leading blank lines are skipped; an empty or all-blank file raises SBException,
				// which the inner catch reports.
				String buff = in.readLine();
				while ((buff != null) && buff.isBlank()) {
					buff = in.readLine();
				}
				if (buff == null) {
					throw new SBException("File is blank");
				}
				// A wrong signature only logs a warning and parsing goes on; a line of exactly
				// seven characters such as "BUGWARE" also warns, because the length test needs at
				// least eight.
				if ((buff.length() < 8) || !buff.substring(0, 7).equals("BUGWARE")) {
					LOGGER.log(Level.WARNING, "WARNING: Bugware file type questionable");
				}

				com.valdetix.model3.well.WellHeader wellHeader = new com.valdetix.model3.well.WellHeader();
				// The well code is the text between the last path separator and the last '.', so
				// "/data/W12.bug" gives "W12"; a name with no '.' makes substring throw
				// StringIndexOutOfBoundsException, which the inner catch does not list.
				final String wellCode = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1, fileName.lastIndexOf('.'));
				wellHeader.setWellName(wellCode);
				wellHeader.setWellCode(Well.makeCode(wellCode));
				wellHeader.setUnits(DepthUnits.getUnits(units));
				final WsWell well = ws.addWellToWorkspace(0, fileName, wellHeader);
				well.loadInterps();
				if (envScheme == null) {
					envScheme = new EnvScheme(ws, 1, "BugWare Scheme");
					ws.addEnvScheme(envScheme);
				}

				// The analyst header for this analyst and discipline is linked to the scheme, so
				// environment term indices written to Smpdtl records refer to it.
				final AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 1, true);
				analyHdr.setEnvScheme(envScheme.getID());
				well.getSamples();

				// parseWell stops after consuming the "@@@@" line that ends the header; buff is
				// then reset to "" so the loop below starts and parseSample reads the next line
				// itself.
				parseWell(in, sourceDetails, well, useSampleTops);

				buff = "";
				// parseSample returns the "@@@@" line, null at end of file, or the text after a
				// '.' record; only the last case starts another call, which begins with no current
				// sample.
				while ((buff != null) && !buff.trim().startsWith("@@@@")) {
					buff = parseSample(discID, in, sourceDetails, well, analyHdr, useSampleTops, ages, stages);
				}

				// TD is taken from the last sample in the well's list, in metres.
				if (well.getSamples().size() > 0) {
					well.getHeader().setTD(well.getSamples().get(well.getSamples().size() - 1).getDepth('M'));
				}
				// AGE comments are zoned at the "Period" level and STAGE comments at the "Age"
				// level.
				if (!ages.isEmpty()) {
					addChrono(well, ages, IGDIntervalZone.getHierNumber(IGDInterval.IGD_CHRONOSTRAT, "Period", true));
				}
				if (!stages.isEmpty()) {
					addChrono(well, stages, IGDIntervalZone.getHierNumber(IGDInterval.IGD_CHRONOSTRAT, "Age", true));
				}

				well.updateStatus(dataTypes);
			} catch (IllegalStateException | IOException | SQLException | SBException | SBPermissionException eio) {
				eio.printStackTrace();
				JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
			}
		} catch (final IOException ioe) {
			JOptionPane.showMessageDialog(null, "Cannot open file: " + ioe.getMessage());
		}
	}

	/**
	 * Returns the "@@@@" line that ends the header, or null if the file ends first.
	 */
	private String parseWell(final BufferedReader in, final SourceDetails sourceDetails, final Well well, final boolean useSampleTops)
			throws IOException, SBException {
		String buff = in.readLine();
		final WellHeader header = well.getHeader();
		// Changes go to a copy that is applied to the workspace in one updateInWorkspace call
		// after the loop.
		final com.valdetix.model3.well.WellHeader wellHeaderCopy = header.getWellHeaderCopy();
		// Formats are tried in order and the first successful parse wins, so "6,1998" matches the
		// first and "06/12/98" the second; if neither parses, the date stays at the current time.
		final SimpleDateFormat[] dateFormats = { new SimpleDateFormat("M,y"), new SimpleDateFormat("MM/dd/yy") };
		// Default to now until we deduce a different date
		sourceDetails.analysisDate = new Date();

		while ((buff != null) && !buff.trim().startsWith("@@@@")) {
			buff = buff.trim();
			// Lines without a colon, or with one at position 0, are ignored; the value is the text
			// after the last colon, so "OPERATOR: A:B" gives "B".
			if (buff.indexOf(':') > 0) {
				String value = buff.substring(buff.lastIndexOf(':') + 1).trim();
				// Keys are matched case-insensitively
				buff = buff.toUpperCase(Locale.UK);

				// Keys are matched as prefixes of the upper-cased line, and AREA replaces the well
				// name while BLOCK and WELL NUMBER append to it, so with AREA "Ship Shoal", BLOCK
				// "12" and WELL NUMBER "3" in that order the name becomes "Ship Shoal 12-3".
				if (buff.startsWith("API:")) {
					wellHeaderCopy.setWellCode(value);
				} else if (buff.startsWith("COUNTRY")) {
					wellHeaderCopy.setCountry(value);
				} else if (buff.startsWith("AREA")) {
					wellHeaderCopy.setWellName(value);
				} else if (buff.startsWith("BLOCK")) {
					wellHeaderCopy.setWellName(wellHeaderCopy.getWellName() + " " + value);
				} else if (buff.startsWith("OCS")) {
					wellHeaderCopy.setOcs(value);
				} else if (buff.startsWith("WELL NUMBER")) {
					wellHeaderCopy.setWellName(wellHeaderCopy.getWellName() + "-" + value);
				} else if (buff.startsWith("OPERATOR")) {
					wellHeaderCopy.setOperator(value);
				} else if (buff.startsWith("LAST SAMPLE")) {
					// value is never null here because it comes from substring, so only the empty
					// case is skipped.
					if ((value != null) && (value.length() != 0)) {
						final Sample.Builder builder = Sample.parseDepthString(value.trim(), units, false, useSampleTops);
						wellHeaderCopy.setTerminalDepth(builder.getDepth(useSampleTops));
					}
				} else if (buff.startsWith("PALEONTOLOGIST")) {
					sourceDetails.analystName = value;
				} else if (buff.startsWith("SOURCE")) {
					sourceDetails.sourceName = value;
				} else if (buff.startsWith("DATE")) {
					for (final SimpleDateFormat df : dateFormats) {
						try {
							sourceDetails.analysisDate = df.parse(value);
							break;
						} catch (final ParseException e) {
							// Try the next format.
						}
					}
				}
			}
			buff = in.readLine();
		}
		header.updateInWorkspace(ws, wellHeaderCopy);
		return buff;
	}

	/**
	 * Sample, Smpdtl, Biocom and marker state are local, so they last for one call; ages and
	 * stages belong to the caller and collect one entry per sample across calls.
	 */
	String parseSample(final char discID, final BufferedReader in, final SourceDetails sourceDetails, final Well well,
			final AnalystHeader analyHdr, final boolean useSampleTops, final List<ChronoRecord> ages, final List<ChronoRecord> stages)
			throws IOException, SBException, SQLException {
		char recType = 0;

		String buff = in.readLine();

		Sample sample = null;
		Biocom biocom = null, lithcom = null;
		Smpdtl smpdtl = null;
		final List<String> markerList = new LinkedList<>();

		// The index of each prefix selects the case below; index 0 has no case of its own and goes
		// to addComment through the default branch.
		final String COMMENT_TYPES[] = { "SECONDARY COMMENT", "AGE", "STAGE", "PALEONTOLOGIST", "LITHOLOGIC ACCESSORIES", "SAMPLE TYPE",
				"SAMPLE QUALITY", "TOTAL ABUNDANCE", "TIME" };
		try {
			while (buff != null) {
				buff = buff.trim();
				LOGGER.log(Level.FINE, buff);
				if (buff.length() > 0) {
					if (buff.trim().startsWith("@@@@")) {
						return buff;
					}
					boolean foundCommentRecord = false;
					for (int i = 0; i < COMMENT_TYPES.length; ++i) {
						// Prefixes are checked before the one-character record types, so a line
						// such as "SAMPLE TYPE: ..." is a comment and never an 'S' record.
						if (buff.toUpperCase().startsWith(COMMENT_TYPES[i])) {
							// The text is taken after the prefix plus two characters, so "AGE:
							// Miocene" gives "Miocene"; a bare "AGE" or "AGE:" is too short, so
							// the next prefix is tried and, if none fits, the line falls through
							// to record-type parsing.
							if (buff.length() < COMMENT_TYPES[i].length() + 2) {
								continue;
							}
							buff = buff.substring(COMMENT_TYPES[i].length() + 2);
							switch (i) {
							case 1:
								LOGGER.log(Level.FINE, "Age is: " + buff);
								// The entry is found by identity with the current sample; with no
								// sample yet in this call nothing matches, so the name is dropped.
								for (final ChronoRecord rec : ages) {
									if (rec.sample == sample) {
										rec.unitName = buff;
										break;
									}
								}
								break;
							case 2:
								LOGGER.log(Level.FINE, "Stage is: " + buff);
								for (final ChronoRecord rec : stages) {
									if (rec.sample == sample) {
										rec.unitName = buff;
										break;
									}
								}
								break;
							case 3:
								LOGGER.log(Level.FINE, "Paleontologist is: " + buff);
								sourceDetails.analystName = buff;
								break;
							case 4:
								LOGGER.log(Level.FINE, "Lithology accessories: " + buff);
								break;
							case 5:
								LOGGER.log(Level.FINE, "Sample type: " + buff);
								sample.setType(SampleType.parseType(buff));
								break;
							case 6:
								LOGGER.log(Level.FINE, "Sample quality (ignored): " + buff);
								break;
							case 7:
								LOGGER.log(Level.FINE, "Total abundance (ignored): " + buff);
								break;
							case 8:
								LOGGER.log(Level.FINE, "Time (ignored): " + buff);
								break;
							default:
								addComment(buff, well, sample, smpdtl, biocom, discID, analyHdr);
								break;
							}
							foundCommentRecord = true;
							break;
						}
					}
					if (foundCommentRecord) {
						buff = in.readLine();
						continue;
					}

					// The first character selects the record type and the rest of the line is the
					// record body.
					recType = buff.charAt(0);
					buff = buff.substring(1);  // may result in an empty string
					switch (recType) {
					case '@':
						// Add new sample
						final Sample.Builder sbuilder = Sample.parseDepthString(buff, units, false, useSampleTops).type(SampleType.CU);
						try {
							sample = well.addSample(sbuilder, 0, null);
						} catch (final SBPermissionException pe) {
							// The permission failure becomes IllegalStateException, which the
							// constructor's catch reports as a read problem.
							throw new IllegalStateException("Unexpected permission exception in workspace");
						}
						sample.displayUnits = units;

						// user, date, user, date
						final Audit audit = new Audit(analyHdr.getAnalystUsrid(), sourceDetails.analysisDate, analyHdr.getAnalystUsrid(),
								sourceDetails.analysisDate);
						// @formatter:off
						smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", sourceDetails.sourceName,
								((sourceDetails.analystName == null) || sourceDetails.analystName.isEmpty()) ? null
										: "Analyst: " + sourceDetails.analystName,
								0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, audit, Smpdtl.AnalysisType.ANALYSED);
						// @formatter:on
						sample.insert(smpdtl);
						// TD only grows here, so a shallower sample never lowers it.
						if (sample.getBaseDepth('M') > well.getTD()) {
							well.getHeader().setTD(sample.getBaseDepth('M'));
						}

						// Marker names apply only to the sample whose '+' or '/' lines gave them,
						// so the list restarts with each new sample.
						markerList.clear();
						// Every sample gets an age and a stage entry, even without a name, so
						// addChrono can stretch a zone over unnamed samples.
						ages.add(new ChronoRecord(sample, null));
						stages.add(new ChronoRecord(sample, null));
						
						break;
					case '-':
					case '=':
						if (smpdtl == null) {
							throw new SBException(
									"Cannot read file correctly - " + ((sample == null) ? "invalid sample around line: " + buff
											: "Sample record blank in sample: " + sample.toString()));
						}
						// The body uses fixed columns: 0-31 taxon name, 32-41 qualifier and 42
						// onward the bracketed count; a shorter line is reported and skipped.
						if (buff.length() < 42) {
							System.out.println("(Check abundance in line:\n \"" + buff + "\" ");
							break;
						}
						// Columns 0-31 of the record (after its leading type character) hold the
						// taxon name.
						final Taxon taxonRef = parseTaxon(buff.substring(0, 32).trim());
						final String comment = buff.substring(32, 42).trim();
						boolean rw = false, cv = false;

						// The same 32-41 field is also stored as the occurrence comment; a rework
						// or caving keyword sets the situation, otherwise the text is kept as
						// semi-quantitative abundance unless ignoreSemiQuant is set.
						final String subjAbundString = buff.substring(32, 42).trim();
						String subjAbund = "";
						if (subjAbundString.equalsIgnoreCase("REWORKED")) {
							rw = true;
						} else if (subjAbundString.equalsIgnoreCase("REWORK")) {
							rw = true;
						} else if (subjAbundString.equalsIgnoreCase("RWK")) {
							rw = true;
						} else if (subjAbundString.equalsIgnoreCase("RW")) {
							rw = true;
						} else if (subjAbundString.equalsIgnoreCase("CAVE")) {
							cv = true;
						} else if (subjAbundString.equalsIgnoreCase("CAVING")) {
							cv = true;
						} else if (subjAbundString.equalsIgnoreCase("CV")) {
							cv = true;
						} else {
							if (ignoreSemiQuant) {
							} else {
								subjAbund = subjAbundString;
							}
						}
						String abundString = buff.substring(42);
						int ind = 0;

						// The count must sit between '[' and a later ']'; without it a '-' record
						// is logged and skipped, while an '=' record raises SBException.
						if (((ind = abundString.indexOf('[')) >= 0) && (abundString.indexOf(']') >= ind)) {
							final String countString = abundString.substring(abundString.indexOf('[') + 1, abundString.indexOf(']')).trim();
							int counts;
							boolean q = false;
							try {
								counts = Integer.parseInt(countString);
							} catch (final NumberFormatException nfe) {
								// "[12]" gives 12, "[?]" gives 1 with the query flag, and "[3?]"
								// gives 3 with the query flag; other non-numeric text raises
								// SBException, and a zero count is rejected below.
								if ("?".equals(countString)) {
									counts = 1;
									q = true;
								} else {
									if (countString.contains("?")) {
										q = true;
										counts = Integer.parseInt(countString.replace("?", ""));
									} else {
										throw new SBException(
												"Problem parsing abundance: '" + countString + "' in line: " + buff + "\nSample: " + sample);
									}
								}
							}
							if (counts == 0) {
								throw new SBException("Counts for taxon: " + taxonRef.toString() + " are zero in sample: " + sample.toString());
							}

							boolean marker = false;
							// A taxon is a marker only if an earlier '+' or '/' line of the same
							// sample named it, compared case-insensitively with its donor string.
							for (final String markerName : markerList) {
								if (markerName.equalsIgnoreCase(taxonRef.donorString)) {
									marker = true;
									break;
								}
							}
							final Situation situation = rw ? Situation.RW : (cv ? Situation.CV : Situation.INSITU);

							TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxonRef, situation, q, 0);
							builder = builder.count(counts).subjAbund(subjAbund).marker(marker).comment(comment);
							try {
								smpdtl.insertOccurrence(builder, well.getWellID(), false);
							} catch (final SBException ex) {
								throw new SBException(ex.getMessage() + " in Sample: " + sample.toString());
							}
							// Sample status is merged with the Smpdtl status after each insert,
							// and both the samples type and this discipline's type are recorded.
							sample.status = MergeStatus.merge(sample.status, smpdtl.status);
							addDataType(SBdb.DTSAMPLES);
							addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
						} else {
							if (recType == '-') {
								LOGGER.log(Level.INFO, "(Check abundance bracketing in line:\n \"" + buff + "\" ");
								break;
							}
							throw new SBException("(Check abundance bracketing in line:\n \"" + buff + "\" ");
						}
						break;
					case '+':
					case '/':
						if (buff.length() > 32) {
							// Only the first 32 characters are kept, matching the taxon-name
							// column of count records.
							markerList.add(buff.substring(0, 32).trim());
						} else {
							markerList.add(buff.trim());
						}
						break;
					case ')':
						if (envScheme != null) {
							int index = 0;
							// Leading digits, spaces, '-', ',' and '.' are skipped, so ")1-2,
							// Inner shelf" gives the term "Inner shelf"; a body made only of those
							// characters records nothing.
							while ((index < buff.length())
									&& ((Character.isDigit(buff.charAt(index))) || (Character.isWhitespace(buff.charAt(index)))
											|| (buff.charAt(index) == '-') || (buff.charAt(index) == ',') || (buff.charAt(index) == '.'))) {
								++index;
							}
							if (index < buff.length()) {
								final String term = buff.substring(index);
								int termIndex;
								try {
									termIndex = envScheme.getTermIndex(term);
								} catch (final SBException sbe) {
									// Add new term!
									termIndex = envScheme.getNClasses();
									envScheme.addRow();
									// setTerm takes the 0-based row; the analysis keeps the 1-based index getTermIndex gives
									envScheme.setTerm(termIndex++, term);
								}
								if (smpdtl == null) {
									throw new SBException("Cannot read file correctly - "
											+ "Sample record blank in sample: " + ((sample != null) ? sample.toString() : "") + " Line: "
											+ buff);
								}
								// The one term is used as both the proximal and distal environment
								// of the sample.
								smpdtl.setProximal(termIndex);
								smpdtl.setDistal(termIndex);
							}
						}
						break;
					case '&':
					case '(':
					case '*':
					case ';':
						if (smpdtl == null) {
							throw new SBException("Cannot read file correctly - " + "Sample record blank in sample: "
									+ ((sample != null) ? sample.toString() : "") + " Line: " + buff);
						}
						buff = buff.trim();
						// Notes are joined with newline separators, so the first note has no
						// leading newline.
						if ((smpdtl.getNotes() != null) && (smpdtl.getNotes().length() > 0)) {
							smpdtl.appendNote("\n");
						}
						smpdtl.appendNote(buff);
						break;
					case '.':
						// A '.' record ends this call and returns the rest of its line, so the
						// sample state here is dropped.
						return buff;
					case '#':
						// ignore
						break;
					case '!':
						if (sample == null) {
							throw new SBException("Biostratigraphic comment/event lies outside sample: " + buff);
						}
						if (primaryCommentsAreEvents) {
							parseEvents(buff, ws, well, sample, discID);
						} else {
							biocom = addComment(buff, well, sample, smpdtl, biocom, discID, analyHdr);
						}
						break;
					case '$':
						if (sample == null) {
							throw new SBException("Sample lithology lies outside sample: " + buff);
						}
						// Lithology goes to sample lithology, to a Biocom, or only to the notes;
						// the first two cases also append the line to the notes below.
						if (useSampleLithology) {
							parseAddLithology(ws, sample, buff);
						} else if (useBiostratComments) {
							// Consecutive lithology lines for the same sample join with spaces
							// into one comment, cut to 240 characters.
							if ((lithcom != null) && (lithcom.getTopID() == sample.getSampID())) {
								lithcom.setText(lithcom.getText() + " " + buff.trim());
							} else {
								lithcom = new Biocom.Builder(ws, Discipline.MACRO, analyHdr.getAnalystUsrid(), sample, buff.trim())
										.build();

								well.getAddInterp(ws.getInterp(0)).insertBiocom(lithcom);
								addDataType(SBdb.did2comType('A'));
							}
							if (lithcom.getText().length() > 240) {
								lithcom.setText(lithcom.getText().substring(0, 240));
								System.out.println("Biostratigraphic Comments truncated");
							}
						} else {
							if (smpdtl == null) {
								throw new SBException("Sample record for comment blank in sample: " + sample.toString() + " Line: " + buff);
							}
							buff = buff.trim();
							if ((smpdtl.getNotes() != null) && (smpdtl.getNotes().length() > 0)) {
								smpdtl.appendNote("\n");
							}
							smpdtl.appendNote(buff);
							break;
						}
						// The lithology line is also kept in the sample notes
						if (smpdtl == null) {
							throw new SBException("Cannot read file correctly - " + "Sample record blank in sample: "
									+ ((sample != null) ? sample.toString() : "") + " Line: " + buff);
						}
						buff = buff.trim();
						if ((smpdtl.getNotes() != null) && (smpdtl.getNotes().length() > 0)) {
							smpdtl.appendNote("\n");
						}
						smpdtl.appendNote(buff);
						break;
					default:
						LOGGER.log(Level.WARNING, "Cannot parse line: " + buff);
						break;
					}
				}
				buff = in.readLine();
			}
		} catch (final StringIndexOutOfBoundsException ex) {
			// Any out-of-range substring on a short record is reported as SBException carrying the
			// record text.
			throw new SBException("at line: " + buff + "\nError message: " + ex.toString());
		}

		return buff;
	}

	Taxon parseTaxon(final String strg) {
		Taxon t;

		// The current specID is offered with the name; when the returned taxon holds that value,
		// the counter advances so the next offer uses a fresh number.
		t = ws.getTaxon(strg, specID, true);
		if (t.getSpecID() == specID) {
			specID++;
		}
		return t;

	}

	/**
	 * Only the case-sensitive "Lithology:" label is removed; tokens split on whitespace, a comma
	 * or a period, then read as percent and name pairs, so "60% SH, 40% SST" gives SH at 60 and
	 * SST at 40.
	 */
	void parseAddLithology(final SBdb ws, final Sample sample, String buff) throws SQLException {
		// Currently only a simplistic recording of the lithology

		final String lithNames[] = { "SH", "LS", "SD", "SLT", "SST", "CMT", "MARL", "SLST", "SLTST", "ANHYD" };
		final int[] lithCodes = { 1055, 1030, 1008, 1005, 1064, 1901, 1053, 1058, 1058, 1043 };

		final String delimiters = "\\s+|,\\s*|\\.\\s*";
		buff = buff.replaceAll("Lithology:", "").trim();

		final String[] tokens = buff.split(delimiters);
		System.out.println("Split into: " + Arrays.toString(tokens));

		// The loop moves two tokens at a time even after a bad number, so an unparsable percent
		// shifts nothing and its pair is just skipped; percents of zero or less are ignored.
		for (int i = 0; i < tokens.length; i += 2) {
			try {
				final int percent = Integer.parseInt(tokens[i].replace("%", "").trim());
				if (percent > 0) {
					int lithCode = 0;
					if (tokens.length > i + 1) {
						String lithName = tokens[i + 1];

						// Names match case-insensitively; SLST and SLTST map to the same code, and
						// an unlisted name leaves the code 0 and is only logged.
						for (int j = 0; j < lithNames.length; ++j) {
							if (lithName.equalsIgnoreCase(lithNames[j])) {
								lithCode = lithCodes[j];
								break;
							}
						}
						if (lithCode == 0) {
							LOGGER.log(Level.INFO, "Invalid code for lithology: " + lithName);
						} else {
							sample.sampleLithology.add(new SampleLithologyUnit(ws.getLithdesc().getLithology(lithCode), percent));
							addDataType(SBdb.DTSAMPLELITH);
						}
					}
				}
			} catch (final NumberFormatException ne) {
				System.out.println("Can't parse lithology number string: " + tokens[i]);
			}
		}
	}

	private void parseEvents(String buff, SBdb ws, Well well, Sample sample, final char discID) throws SQLException, SBException {
		SBEvent sbEvent;
		// One more leading character is dropped from the record body before the comma-separated
		// names are read; a body that ends up empty adds no events.
		buff = buff.substring(1).trim();

		if (buff.length() < 1) {
			return;
		}
		final String[] names = buff.split(",");
		for (String name : names) {
			name = name.trim();
			// A name with no workspace event gets a new one of the configured type, and each name
			// becomes a well event at the current sample in interpretation 0.
			sbEvent = ws.getSBEvent(name);
			if (sbEvent == null) {
				// Add Event
				try {
					sbEvent = ws.addSBEvent(new SBEvent.Builder().name(name).isGenerate(true).setUpType(eventType, true, null, null));
				} catch (final SBPermissionException e) {
					throw new SBException(e.getMessage());
				}
			}
			final WellEvent.Builder eventBuilder = new WellEvent.Builder().sample(sample).event(sbEvent).type(eventType)
					.discID(Discipline.getDisc(discID));
			well.getAddInterp(ws.getInterp(0)).insertEvent(eventBuilder.build(ws));
			addDataType(SBdb.DTEVENTS);
		}
	}

	/**
	 * Returns the Biocom that received the text, or the one passed in when the text went to the
	 * sample notes.
	 */
	Biocom addComment(String buff, final Well well, final Sample sample, final Smpdtl smpdtl, Biocom biocom, final char discID,
			final AnalystHeader analyHdr) throws SQLException, SBException {
		if (useBiostratComments) {
			// Consecutive comments for the same sample join with newlines into one Biocom, cut to
			// 240 characters; a different sample starts a new one.
			if ((biocom != null) && (biocom.getTopID() == sample.getSampID())) {
				biocom.setText(biocom.getText() + "\n" + buff.trim());
			} else {
				biocom = new Biocom.Builder(ws, Discipline.getDisc(discID), analyHdr.getAnalystUsrid(), sample, buff.trim()).build();
				well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
				addDataType(SBdb.did2comType(discID));
			}
			if (biocom.getText().length() > 240) {
				biocom.setText(biocom.getText().substring(0, 240));
				System.out.println("Biostratigraphic Comments truncated");
			}
		} else {
			if (smpdtl == null) {
				throw new SBException("Sample record for comment blank in sample: " + ((sample == null) ? "" : sample.toString()) + " Line: "
						+ buff);
			}
			buff = buff.trim();
			if ((smpdtl.getNotes() != null) && (smpdtl.getNotes().length() > 0)) {
				smpdtl.appendNote("\n");
			}
			smpdtl.appendNote(buff);
		}
		return biocom;
	}

	/**
	 * The parameter holds either the age list or the stage list; hier picks the zone level.
	 */
	private void addChrono(final WsWell well, final List<ChronoRecord> ages, final int hier)
			throws SQLException, InvalidFieldException, SBException {
		final WellInterp wellInterp = well.getAddInterp(ws.getInterp(0));
		if ((ages == null) || ages.isEmpty()) {
			return;
		}
		// Zones go into a chronostratigraphic scheme named with " (undefined)", created on first
		// use.
		String unassignedSchemeName = IGDInterval.getIGDName(IGDInterval.IGD_CHRONOSTRAT) + " (undefined)";
		IGDScheme scheme;
		scheme = ws.getIGDScheme(unassignedSchemeName, IGDInterval.IGD_CHRONOSTRAT);
		if (scheme == null) {
			scheme = ws.addIGDScheme(IGDInterval.IGD_CHRONOSTRAT, unassignedSchemeName, "");
		}

		String lastAge = "";
		Sample topSample = null, baseSample = null;
		for (final ChronoRecord rec : ages) {
			// A new zone starts when a non-null name differs, ignoring case, from the last one;
			// null or repeated names stretch the base, so S1 "Miocene", S2 null, S3 "miocene", S4
			// "Pliocene" give S1 to S3 and S4, and records before the first name are left out.
			if ((rec.unitName != null) && (rec.unitName.equalsIgnoreCase(lastAge) == false)) {
				if (topSample != null) {
					IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, IGDInterval.IGD_CHRONOSTRAT, topSample, baseSample, hier,
							scheme.getSchID()).uppInf(lastAge);
					wellInterp.addZone(builder, well);
					addDataType(SBdb.DTCHRONO);
				}
				topSample = rec.sample;
				baseSample = rec.sample;
				lastAge = rec.unitName;
			} else {
				baseSample = rec.sample;
			}
		}
		// The last open zone is closed after the loop because no later name change triggers it.
		if (topSample != null) {
			IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, IGDInterval.IGD_CHRONOSTRAT, topSample, baseSample, hier, scheme.getSchID())
					.uppInf(lastAge);
			wellInterp.addZone(builder, well);
			addDataType(SBdb.DTCHRONO);
		}
	}

	/**
	 * Repeated types leave the caller's set unchanged.
	 */
	void addDataType(final int dType) {
		if (!dataTypes.contains(dType)) {
			dataTypes.add(dType);
		}
	}

	/**
	 * Gathers the distinct text after ')' in column 0 into envs, without removing the numeric
	 * prefix the parser skips; the first line must start with "BUGWARE", with no blank-line
	 * skipping, and failures show a dialog instead of throwing.
	 */
	static void scanForEnvs(final String fileName, final List envs) {
		try {
			final BufferedReader in = new BufferedReader(new FileReader(fileName));
			try {
				String buff = in.readLine();
				if (!(buff.substring(0, 7).equals("BUGWARE"))) {
					throw new SBException("Not a BugWare format file");
				}
				while (buff != null) {
					if ((buff.length() > 0) && (buff.charAt(0) == ')') && !envs.contains(buff.substring(1).trim())) {
						envs.add(buff.substring(1).trim());
					}
					buff = in.readLine();
				}
			} catch (final Exception e) {
				JOptionPane.showMessageDialog(null, "Problem reading file: " + e.getMessage());
				e.printStackTrace();
			}

			in.close();
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(null, "Can't open file for some reason - sorry");
		}
		return;
	}
}
