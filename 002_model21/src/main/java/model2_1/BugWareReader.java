/*
 * Reads a line-oriented analysis text file into a workspace well, adding samples, taxon
 * occurrences, notes, comments, events, sample lithology, environment terms and
 * chronostratigraphic zones. The constructor registers the analyst and creates the well,
 * environment scheme and analyst header. It then calls parseWell once for the header block and
 * calls parseSample in a loop, each call reading lines until an end-of-sample marker or end of
 * file. Each '@' record creates a Sample and its Smpdtl, and later records in the same call attach
 * data to that pair. Age and stage names are gathered per sample in ChronoRecord lists, which
 * addChrono turns into zones once all samples are read. Every kind of data written adds a code to
 * the caller's dataTypes set through addDataType, and the well's status is updated from that set
 * at the end.
 */
package model2_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JOptionPane;

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

public final class BugWareReader
{

    /**
     * Caller-owned set that addDataType adds codes to, so the caller sees every data kind this
     * file produced once the constructor returns.
     */
    private final Set<Integer> dataTypes;
    /**
     * Unit character used for the well header, for the sample display units and for parsing every
     * depth string.
     */
    private final char units;
    /**
     * Null until the constructor creates a scheme; ')' records look up terms in it and append any
     * term they don't find.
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
     * Parse options copied from the constructor arguments; parseSample and addComment read them
     * for every record.
     */
    boolean useBiostratComments;
    boolean ignoreSemiQuant;
    boolean useSampleLithology;
    boolean primaryCommentsAreEvents;

    /**
     * Event type given to every well event created by parseEvents, and also what decides whether
     * new workspace events are flagged single.
     */
    SBEvent.EventType eventType;

    SBdb ws;

    /**
     * Candidate ID handed to the workspace for each taxon lookup; parseTaxon advances it whenever
     * that ID is taken by a newly returned taxon.
     */
    int specID = 1;

    /**
     * Header values gathered by parseWell and by PALEONTOLOGIST lines, then read when each
     * sample's Smpdtl and Audit are built.
     */
    private static class SourceDetails
    {
        String analystName;  // analyst name from file
        String sourceName;
        Date analysisDate;
        int analystID;  // ID from set used in file to denote analyst
    }

    /**
     * One record per sample, in file order; unitName stays null until an AGE or STAGE line for
     * that sample sets it.
     */
    private static class ChronoRecord
    {
        Sample sample;
        String unitName;

        ChronoRecord(Sample sample, String unitName)
        {
            this.sample = sample;
            this.unitName = unitName;
        }
    }

    /**
     * One instance shared by every parse call, so a PALEONTOLOGIST line inside one sample changes
     * the analyst note for every sample created after it.
     */
    private SourceDetails sourceDetails = new SourceDetails();

    /**
     * Convert a bugware file into Geobase data
     *
     * @param ws the workspace
     * @param fileName bugware file
     * @param dataTypes datatypes present in analysis, accumulated into set.
     * @param discID discipline of the analysis
     * @param units file units
     * @param analyst analyst link must appear in Geobase
     * @param useBiostratComments store comments as biostratigraphic comments
     * rather than sample notes
     * @param primaryCommentsAreEvents treat primary comments as event names
     * @param eventType type of events generated
     * @param useSampleLithlogy parse lithology records into sample lithology
     * @param ignoreSemiQuant if abundance record has both taxon and abundance
     * in me field, ignore the abundance
     * @param useSampleTops use sample tops for depths
     *
     */
    public BugWareReader(SBdb ws, String fileName, Set<Integer> dataTypes,
            char discID, char units, Userdef analyst, boolean useBiostratComments,
            boolean primaryCommentsAreEvents, SBEvent.EventType eventType, boolean useSampleLithlogy, boolean ignoreSemiQuant, boolean useSampleTops)
            throws SBException, SQLException, InvalidFieldException
    {
        String buff;
        this.dataTypes = dataTypes;
        this.units = units;
        this.useBiostratComments = useBiostratComments;
        this.primaryCommentsAreEvents = primaryCommentsAreEvents;
        this.eventType = eventType;
        this.useSampleLithology = useSampleLithlogy;
        this.ignoreSemiQuant = ignoreSemiQuant;

        // The analyst is resolved to a workspace user ID by abbreviation, and that workspace user
        // is then linked to the supplied analyst object.
        sourceDetails.analystID = ws.getAddUserID(analyst.getAbr());
        Userdef wsAnalyst = ws.getUser(sourceDetails.analystID);

        wsAnalyst.setLink(analyst);
        this.ws = ws;

        // parseSample appends one record to each list per sample, in file order; addChrono depends
        // on that order to group consecutive samples into zones.
        List<ChronoRecord> ages = new LinkedList<>();
        List<ChronoRecord> stages = new LinkedList<>();

        // The outer try only reports a file that cannot be opened. The inner catch reports
        // failures while parsing. Both show a dialog instead of rethrowing, so the constructor
        // returns normally and keeps whatever was added before the failure.
        try (BufferedReader in = new BufferedReader(
                new FileReader(fileName)))

        {
            try
            {
                // The first line is only checked for the format marker; parseWell starts reading
                // at the second line.
                buff = in.readLine();
                // file format check

                if (buff == null || !buff.startsWith("BUGWARE"))
                {
                    // A missing marker only produces a warning, and parsing goes on regardless.
                    System.out.println("WARNING: file type questionable");
                }

                // The well starts out named after the file. The API, AREA, BLOCK and WELL NUMBER
                // header lines can override that name and code later.
                WsWell well = ws.addWellToWorkspace(0, fileName);
                well.loadInterps();
                // Takes the text between the last path separator and the last dot, e.g.
                // "/data/A12.txt" gives "A12".
                String wellCode = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1,
                        fileName.lastIndexOf('.'));
                well.getHeader().setWellName(wellCode);
                well.getHeader().setWellCode(Well.makeCode(wellCode));
                well.getHeader().setWellUnits(units);

                // Nothing sets the field before this point in the constructor, so a new scheme
                // with ID 1 is created and registered here.
                if (envScheme == null)
                {  // use first scheme found
                    envScheme = new EnvScheme(ws, 1, "BugWare Scheme");
                    ws.addEnvScheme(envScheme);
                }
                AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(),
                        discID, 1, true);
                // Ties the analyst header to the scheme, so the term indexes stored in each Smpdtl
                // by ')' records refer to this scheme.
                analyHdr.setEnvScheme(envScheme.getID());

                well.getSamples();

                // By the time this returns, the header block has been consumed up to and including
                // its terminating line, so the first parseSample call starts with the first sample
                // line.
                parseWell(in, sourceDetails, well, useSampleTops);
                buff = "";
                // buff starts as an empty string so the loop is entered. Each call picks up where
                // the reader stopped on the previous call.
                while (buff != null && !buff.startsWith(" @@@@"))
                {
                    buff = parseSample(discID, in, sourceDetails, well, analyHdr, useSampleTops, ages, stages);
                }
                // Overwrites any TD set from the LAST SAMPLE header line or from sample base
                // depths with the metre depth of the last sample in the well's list.
                if (well.getSamples().size() > 0)
                {
                    well.getHeader().setTD(well.getSamples().get(well.getSamples().size() - 1).getDepth('M'));
                }

                // Age names become zones at the hierarchy number looked up for "Period", and stage
                // names at the one for "Age".
                if (!ages.isEmpty())
                {
                    addChrono(well, ages, IGDIntervalZone.getHierNumber(3, "Period", true));
                }
                if (!stages.isEmpty())
                {
                    addChrono(well, stages, IGDIntervalZone.getHierNumber(3, "Age", true));
                }

                // Runs only after all samples and zones are added, so the status reflects every
                // accumulated data type.
                well.updateStatus(dataTypes);
            } catch (IllegalStateException | IOException | SQLException | SBException | SBPermissionException eio)
            {

                // The stack trace goes to standard error and the message goes to a dialog. Callers
                // cannot tell a partial import from a complete one by the constructor's outcome.
                eio.printStackTrace();
                JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
            }
        } catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(null, "Cannot open file: " + ioe.getMessage());
        }
    }

    /**
     * parse a well header, adding data to the well header and source details
     *
     * @throws java.io.IOException
     */
    private String parseWell(BufferedReader eioIn, SourceDetails sourceDetails,
            Well well, boolean useSampleTops)
            throws IOException, SBException
    {

        // Reads the first header line, which is the line after the format line.
        String buff = eioIn.readLine();
        WellHeader header = well.getHeader();
        header.setWellUnits(units);

        // The formats are tried in order, e.g. "3,1998" matches the first and "03/15/98" the
        // second.
        SimpleDateFormat dateFormats[] =
        {
            new SimpleDateFormat("M,y"), new SimpleDateFormat("MM/dd/yy")
        };

        // The current time is the default when there is no DATE line or when neither format parses
        // its value.
        sourceDetails.analysisDate = new Date();
        // The terminator is tested before trimming, so the line must begin with a space followed
        // by "@@@@". The method returns that line, or null if the file ends first.
        while (buff != null && !buff.startsWith(" @@@@"))
        {
            buff = buff.trim();  // get rid of leading and trailing space

            // Only lines with a colon after the first character are examined. The value is the
            // text after the last colon, e.g. "API: 12-345" gives "12-345".
            if (buff.indexOf(':') > 0)
            {
                String value = buff.substring(buff.lastIndexOf(':') + 1).trim();
                // Only the keyword copy is uppercased, so values keep their original case. A fixed
                // locale keeps case mapping independent of the default locale.
                buff = buff.toUpperCase(Locale.UK);

                // Keywords match by prefix. AREA sets the name, BLOCK appends it after a space,
                // and WELL NUMBER after a hyphen, so "EI", "330" and "2" in that order give "EI
                // 330-2".
                if (buff.startsWith("API:"))
                {
                    header.setWellCode(value);
                } else if (buff.startsWith("COUNTRY"))
                {
                    header.setCountry(value);
                } else if (buff.startsWith("AREA"))
                {
                    header.setWellName(value);
                } else if (buff.startsWith("BLOCK"))
                {
                    header.setWellName(header.getWellName() + " " + value);
                } else if (buff.startsWith("OCS"))
                {
                    header.setOCS(value);
                } else if (buff.startsWith("WELL NUMBER"))
                {
                    header.setWellName(header.getWellName() + "-" + value);
                } else if (buff.startsWith("OPERATOR"))
                {
                    header.setOper(value);
                } else if (buff.startsWith("LAST SAMPLE"))
                {
                    // value comes from a trimmed substring and is never null, so in practice only
                    // the emptiness test matters.
                    if (value != null && value.length() != 0)
                    {
                        // Parses the depth string in file units and uses the top or base depth
                        // according to useSampleTops.
                        Sample.Builder builder = Sample.parseDepthString(value.trim(), units, false, useSampleTops);
                        header.setTD(builder.getDepth(useSampleTops));
                    }
                } else if (buff.startsWith("PALEONTOLOGIST"))
                {
                    sourceDetails.analystName = value;
                } else if (buff.startsWith("SOURCE"))
                {
                    sourceDetails.sourceName = value;
                } else if (buff.startsWith("DATE"))
                {
                    // The first format that parses wins. A value that matches neither leaves the
                    // previous date in place.
                    for (SimpleDateFormat df : dateFormats)
                    {
                        try
                        {
                            sourceDetails.analysisDate = df.parse(value);
                            break;
                        } catch (ParseException e)
                        {
                            continue;
                        }
                    }
                }
            }

            buff = eioIn.readLine();
        }

        return buff;
    }

    /**
     * parse one sample
     *
     * @return the line that ended the sample, or null at end of file
     * @throws java.io.IOException
     */
    String parseSample(char discID, BufferedReader eioIn, SourceDetails sourceDetails,
            Well well, AnalystHeader analyHdr, boolean useSampleTops,
            List<ChronoRecord> ages, List<ChronoRecord> stages)
            throws IOException, SBException, SQLException
    {

        // A new Smpdtl is built for each '@' record, and the note, occurrence and environment
        // records that follow are written into it.
        Smpdtl smpdtl;    // this is the bugware records as geobase doesn't have
        // comments'
        TaxonOcc.Builder builder;

        String buff;
        String comment;

        // These are local to one call, so after an "@@@@" line the next call starts with no
        // current sample until an '@' record arrives.
        Sample sample = null;
        Biocom biocom = null;
        Biocom lithcom = null;
        char recType = 0;

        // Names from '+' and '/' records, cleared at every new sample; occurrences whose taxon
        // matches a name are flagged as markers.
        List markerList = new LinkedList();

        buff = eioIn.readLine();

        smpdtl = null;

        // Keyword lines match case-insensitively by prefix, and the array index picks the switch
        // case below. The substring skips the keyword plus two characters, so "AGE: Miocene" gives
        // "Miocene". A bare "AGE" throws StringIndexOutOfBoundsException, which the catch at the
        // end turns into an SBException.
        String[] COMMENT_TYPES = new String[]
        {
            "SECONDARY COMMENT", "AGE", "STAGE", "PALEONTOLOGIST",
            "LITHOLOGIC ACCESSORIES", "SAMPLE TYPE", "SAMPLE QUALITY",
            "TOTAL ABUNDANCE", "TIME"
        };

        try
        {
            while (buff != null)
            {
                buff = buff.trim();
                // Every non-null trimmed line is echoed to standard output.
                System.out.println(buff);
                if (buff.length() > 0)
                {
                    // The test runs after trimming, and the trimmed line is returned.
                    if (buff.startsWith("@@@@"))  // end of sample
                    {
                        return buff;
                    }
                    boolean foundCommentRecord = false;
                    for (int i = 0; i < COMMENT_TYPES.length; i++)
                    {
                        if (buff.toUpperCase().startsWith(COMMENT_TYPES[i]))
                        {
                            buff = buff.substring(COMMENT_TYPES[i].length() + 2);
                            switch (i)
                            {
                                // need to search ages chronolist for sample and call it same
                                // as others in batch

                                case 1:
                                    // Finds, by identity, the record appended when the current
                                    // sample's '@' line was read, and sets the age name on it.
                                    // With no current sample, no record matches.
                                    System.out.println("Age is: " + buff);
                                    for (ChronoRecord rec : ages)
                                    {
                                        if (rec.sample == sample)
                                        {
                                            rec.unitName = buff;
                                            break;
                                        }
                                    }
                                    break;
                                case 2:
                                    System.out.println("Stage is: " + buff);
                                    for (ChronoRecord rec : stages)
                                    {
                                        if (rec.sample == sample)
                                        {
                                            rec.unitName = buff;
                                            break;
                                        }
                                    }
                                    break;
                                case 3:
                                    // Only Smpdtl objects built for later samples pick up the new
                                    // name in their notes; the current sample's Smpdtl is already
                                    // built.
                                    System.out.println("Paleontologist is: " + buff);
                                    sourceDetails.analystName = buff;
                                    break;
                                case 4:
                                    System.out.println("Lithology accessories: " + buff);
                                    break;
                                case 5:
                                    System.out.println("Sample type: " + buff);
                                    // Replaces the CU type given to the sample when it was
                                    // created.
                                    sample.setType(SampleType.parseType(buff));
                                    break;
                                case 6:
                                    System.out.println("Sample quality (ignored): " + buff);
                                    break;
                                case 7:
                                    System.out.println("Total abundance (ignored): " + buff);
                                    break;
                                case 8:
                                    System.out.println("Time (ignored): " + buff);
                                    break;
                                default:
                                    // Index 0, SECONDARY COMMENT, is the only keyword that reaches
                                    // this branch. Its text goes through the same comment path as
                                    // '!' records.
                                    addComment(buff, well, sample, smpdtl, biocom, discID, analyHdr);
                                    break;
                            }
                            foundCommentRecord = true;
                            break;
                        }
                    }
                    // Keyword lines skip the record-type dispatch below.
                    if (foundCommentRecord)
                    {
                        buff = eioIn.readLine();
                        continue;
                    }
                    // The first character selects the record type and the rest is the payload,
                    // e.g. "@1500-1510" gives '@' and "1500-1510".
                    recType = buff.charAt(0);
                    buff = buff.substring(1);  // ignore first character
                    switch (recType)
                    {
                        case '!':
                            if (sample == null)
                            {
                                throw new SBException("Biostratigraphic comment/event lies outside sample: " + buff);
                            } else if (primaryCommentsAreEvents)
                            {
                                // In event mode the payload is read as comma-separated event names
                                // rather than comment text.
                                parseEvents(buff, ws, well, sample, discID);
                            } else
                            {
                                // Keeping the returned comment lets consecutive '!' lines for the
                                // same sample append to one comment.
                                biocom = addComment(buff, well, sample, smpdtl, biocom, discID, analyHdr);
                            }
                            break;
                        case '#':    // header line - ignore
                            break;
                        // When the lithology is parsed or stored as a comment, no break follows,
                        // so control falls into the note-appending code below. That code throws if
                        // the sample has no Smpdtl.
                        case '$': // lithology
                            if (sample == null)
                            {
                                throw new SBException("Sample lithology lies outside sample: " + buff);
                            } else if (useSampleLithology)
                            {
                                parseAddLithology(ws, sample, buff);
                            } else if (useBiostratComments)
                            {
                                // A comment is appended to only while its top ID matches the
                                // current sample; otherwise a new one is created.
                                if (lithcom != null && lithcom.getTopID() == sample.getSampID())
                                {  // append to existing
                                    lithcom.setText(lithcom.getText() + " " + buff.trim());

                                } else
                                {
                                    // Lithology comments always use the MACRO discipline whatever
                                    // discID is, and they record the comment data type for 'A'.
                                    lithcom = new Biocom.Builder(ws, Discipline.MACRO,
                                            analyHdr.getAnalystUsrid(),
                                            sample,
                                            buff.trim()).build();
                                    well.getAddInterp(ws.getInterp(0)).insertBiocom(lithcom);//add new
                                    addDataType(SBdb.did2comType('A'));  // Add A explicitly
                                }
                                // The 240-character cap is applied after each append, e.g. a
                                // 230-character text plus a space and a 20-character line makes
                                // 251, which is cut back to 240.
                                if (lithcom.getText().length() > 240)
                                {
                                    lithcom.setText(lithcom.getText().substring(0, 240));
                                    System.out.println("Biostratigraphic Comments truncated");
                                }

                            } else
                            {
                                if (smpdtl == null)
                                {
                                    throw new SBException("Sample record for comment blank in sample: " + (sample != null ? sample.toString() : "") + " Line: " + buff);

                                }
                                buff = buff.trim();
                                // A newline separates lines, so the first line added to empty
                                // notes has no leading newline.
                                if (smpdtl.getNotes() != null // append to existing
                                        && smpdtl.getNotes().length() > 0)
                                {
                                    smpdtl.appendNote("\n");  // newline char
                                }
                                smpdtl.appendNote(buff);
                                break;
                            }
                            // lithology line is also kept in the sample notes

                        case '*':
                        case ';':
                        case '&':    // categories

                        // These records, and lithology lines that fall through from above, are
                        // appended verbatim to the sample notes.
                        case '(':
                            // code, date and category records go into the sample notes
                            if (smpdtl == null)
                            {
                                throw new SBException("Cannot read file correctly - Sample record blank in sample: " + (sample != null ? sample.toString() : "") + " Line: " + buff);
                            }
                            buff = buff.trim();
                            if (smpdtl.getNotes() != null // append to existing
                                    && smpdtl.getNotes().length() > 0)
                            {
                                smpdtl.appendNote("\n");  // newline char
                            }
                            smpdtl.appendNote(buff);
                            break;
                        // The leading water-depth figures are skipped and the remaining text
                        // becomes the environment term, e.g. "100-200 Inner neritic" gives "Inner
                        // neritic". A payload made only of figures sets nothing.
                        case ')':  // env/waterdepth description
                            if (envScheme != null)
                            {
                                int index;
                                // skip leading water depth figures; the rest is the environment term
                                for (index = 0; index < buff.length()
                                        && (Character.isDigit(buff.charAt(index))
                                        || Character.isWhitespace(buff.charAt(index))
                                        || buff.charAt(index) == '-'
                                        || buff.charAt(index) == ','
                                        || buff.charAt(index) == '.'); index++);

                                if (index < buff.length())
                                {
                                    int termIndex;
                                    String term = buff.substring(index);
                                    try
                                    {
                                        // getTermIndex throws when the term is unknown. The term
                                        // is then appended at index getNClasses(), so a scheme
                                        // holding 3 terms gives the new term index 3.
                                        termIndex = envScheme.getTermIndex(term);
                                    } catch (SBException sbe)
                                    {  // term not found, must add
                                        termIndex = envScheme.getNClasses();
                                        envScheme.addRow();
                                        envScheme.setTerm(termIndex, term);
                                    }
                                    // This check comes after the lookup, so a new term can already
                                    // be in the scheme when the exception is thrown.
                                    if (smpdtl == null)
                                    {
                                        throw new SBException("Cannot read file correctly - Sample record blank in sample: " + (sample != null ? sample.toString() : "") + " Line: " + buff);
                                    }
                                    // One term is stored as both the proximal and the distal
                                    // environment.
                                    smpdtl.setProximal(termIndex);
                                    smpdtl.setDistal(termIndex);
                                }
                            }
                            break;
                        case '+':  // marker index
                        case '/':
                            // Marker names are cut to 32 characters, the width of the taxon column
                            // in occurrence records, so the two compare as equal text.
                            if (buff.length() > 32)
                            {
                                markerList.add(buff.substring(0, 32).trim());
                            } else
                            {
                                markerList.add(buff.trim());
                            }
                            break;
                        // Occurrence lines use fixed columns: the taxon name in characters 0–31
                        // and a qualifier in 32–41, followed by a bracketed count. A line shorter
                        // than 42 characters throws StringIndexOutOfBoundsException, which becomes
                        // an SBException below.
                        case '-':  // taxon in abundance record
                        case '=':
                            if (smpdtl == null)
                            {
                                if (sample == null)
                                {  // occurrence record doesn't follow sample record
                                    throw new SBException("Cannot read file correctly - invalid sample around line: " + buff);
                                } else
                                {
                                    throw new SBException("Cannot read file correctly - Sample record blank in sample: " + sample.toString());
                                }
                            }

                            Taxon taxonRef = parseTaxon(buff.substring(0, 32).trim());
                            // The same 10-character field serves both as the occurrence comment
                            // and as the qualifier, so "RW" sets the reworked flag and also
                            // becomes the comment.
                            comment = buff.substring(32, 42).trim();
                            boolean rw = false;
                            boolean cv = false;
                            String subjAbundString = buff.substring(32, 42).trim();
                            String subjAbund = "";
                            // Qualifier words are compared case-insensitively. Any text other than
                            // the reworked or caved words is kept as a semi-quantitative abundance
                            // unless ignoreSemiQuant is set.
                            if (subjAbundString.equalsIgnoreCase("REWORKED"))
                            {
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("REWORK"))
                            {
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("RWK"))
                            {
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("RW"))
                            {
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("CAVE"))
                            {
                                // CAVE, CAVING and CV set the caved flag.
                                cv = true;
                            } else if (subjAbundString.equalsIgnoreCase("CAVING"))
                            {
                                cv = true;
                            } else if (subjAbundString.equalsIgnoreCase("CV"))
                            {
                                cv = true;
                            } else if (!ignoreSemiQuant)
                            {
                                subjAbund = subjAbundString; // allow semi-quantities
                            }
                            int ind = 0;
                            // The count comes from the first '[' to the first ']' and needs ']'
                            // after '['. "[12]" gives 12, "[?]" gives 1 marked questionable,
                            // "[3?]" gives 3 marked questionable, and "[abc]" throws.
                            if ((ind = buff.indexOf('[')) >= 0 && buff.indexOf(']') >= ind)
                            {
                                String countString = buff.substring(buff.indexOf('[') + 1, buff.indexOf(']')).trim();
                                int counts;   // it may be "?", 0, n or n?
                                boolean q = false;

                                try
                                {
                                    counts = Integer.parseInt(countString);
                                } catch (NumberFormatException nfe)
                                {
                                    if ("?".equals(countString))
                                    {
                                        counts = 1;
                                        q = true;
                                    } else if (countString.contains("?"))
                                    {
                                        q = true;
                                        countString = countString.replace("?", "");
                                        counts = Integer.parseInt(countString);

                                    } else
                                    {
                                        throw new SBException("Problem parsing abundance: '"
                                                + countString + "' "
                                                + "in line: " + buff + "\n"
                                                + "Sample: " + sample);
                                    }
                                }
                                // A zero count stops the import for the whole file.
                                if (counts == 0)
                                {
                                    throw new SBException("Counts for taxon: " + taxonRef.toString() + " are zero in sample: " + sample.toString());
                                }
                                boolean marker = false; // set to true if taxon is found in markerList
                                Iterator it = markerList.iterator();
                                // The taxon is a marker when its donorString equals a listed
                                // marker name, ignoring case.
                                while (it.hasNext())
                                {
                                    String markerName = (String) it.next();
                                    if (markerName.equalsIgnoreCase(taxonRef.donorString))  // taxon in markerlist
                                    {
                                        marker = true;
                                        break;
                                    }
                                }  //end while
                                builder = new TaxonOcc.Builder(ws, taxonRef, rw, q, 0);
                                builder = builder.count(counts).subjAbund(subjAbund).marker(marker).caved(cv).comment(comment);

                                try
                                {
                                    // Any insertion error is rethrown with the sample appended to
                                    // its message.
                                    smpdtl.insertOccurrence(builder, well.getWellID(), false);
                                } catch (SBException ex)
                                {
                                    throw new SBException(ex.getMessage() + " in Sample: "
                                            + sample.toString());
                                }

                                // The sample's status is merged with the Smpdtl's status after
                                // every insert, so it reflects the latest occurrence.
                                sample.status = MergeStatus.merge(
                                        sample.status, smpdtl.status);
                                // Records data type 1 plus the type mapped from the Smpdtl's
                                // discipline.
                                addDataType(1);
                                addDataType(
                                        SBdb.did2dtype(smpdtl.getDiscID()));

                            } else
                            {
                                // When brackets are missing, '-' lines only log a warning and are
                                // skipped, while '=' lines abort the import.
                                if (recType == '-')
                                {

                                    System.out.println("(Check abundance bracketing in line:\n \"" + buff + "\" ");

                                } else
                                {
                                    throw new SBException("(Check abundance bracketing in line:\n \"" + buff + "\" ");
                                }
                            }
                            break;

                        default:
                            // Record types not handled here are logged and skipped; the position
                            // of this label among the cases does not change which case matches.
                            System.out.println("Cannot parse line: " + buff);
                            break;
                        case '.':  // end of sample
                            // Returns the text after the '.' and ends this call; the constructor's
                            // loop decides whether to call again.
                            return buff;

                        case '@':
                            // Parses the depth payload in file units and gives the sample the
                            // default type CU.
                            Sample.Builder sbuilder = Sample.parseDepthString(buff, units, false, useSampleTops).type(SampleType.CU);

                            try
                            {
                                sample = well.addSample(sbuilder, 0, null);
                            } catch (SBPermissionException pe)
                            {
                                // A permission failure is turned into an unchecked exception,
                                // which the constructor's catch reports.
                                throw new IllegalStateException("Unexpected permission exception in workspace");
                            }

                            sample.displayUnits = units;

                            // The analyst's user ID and the header's analysis date are used for
                            // both pairs of audit fields.
                            Audit audit = new Audit(analyHdr.getAnalystUsrid(),
                                    sourceDetails.analysisDate,
                                    analyHdr.getAnalystUsrid(),
                                    sourceDetails.analysisDate);

                            // The note reads "Analyst: name" when a name is known and is null
                            // otherwise; the source name comes from the header.
                            smpdtl = new Smpdtl(ws, sample, analyHdr, "",
                                    sourceDetails.sourceName,
                                    sourceDetails.analystName != null && !sourceDetails.analystName.isEmpty() ? "Analyst: "
                                    + sourceDetails.analystName : null, 0, 0,
                                    0, 0f, 0f, 0f, 0f, audit, Smpdtl.AnalysisType.ANALYSED);
                            sample.insert(smpdtl);

                            // TD is raised whenever a sample's base depth in metres lies deeper
                            // than the current TD.
                            if (sample.getBaseDepth('M') > well.getTD())
                            {
                                well.getHeader().setTD(sample.getBaseDepth('M'));
                            }
                            markerList.clear();
                            // Adds one record per list for this sample, with no name until an AGE
                            // or STAGE line supplies one.
                            ages.add(new ChronoRecord(sample, null));
                            stages.add(new ChronoRecord(sample, null));

                            break;
                    }
                }
                buff = eioIn.readLine();
            } // end of sample
        } catch (StringIndexOutOfBoundsException ex)
        {
            // Errors from the fixed-column and keyword substrings are reported with the line that
            // caused them.
            throw new SBException("at line: " + buff + "\nError message: " + ex.toString());

        }

        // This point is reached only at end of file, so the method returns null.
        return buff;
    }

    /**
     * Looks a taxon up by name, offering specID as the ID for one that is not known. If the
     * returned taxon carries that ID, specID is advanced: with specID 5, an unknown name comes
     * back as 5 and specID becomes 6, while a known name keeps specID at 5.
     */
    Taxon parseTaxon(String strg)
    {
        Taxon t = ws.getTaxon(strg, specID, true);
        if (t.getSpecID() == specID)
        {  // this is a new one
            specID++;
        }
        return t;
    }

    /**
     * Reads "percent abbreviation" pairs, e.g. "Lithology: 60% SH, 40% LS" splits into 60% SH and
     * 40% LS. Each pair whose abbreviation is known and whose percent is above zero is added as a
     * sample lithology unit.
     */
    void parseAddLithology(SBdb ws, Sample sample, String buff)
            throws SQLException
    {

        // The two arrays are parallel, so an abbreviation's code sits at the same index; SLST and
        // SLTST both map to 1058.
        final String[] lithNames =
        {
            "SH", "LS", "SD", "SLT", "SST", "CMT", "MARL", "SLST", "SLTST", "ANHYD"
        };
        final int[] lithCodes =
        {
            1055, 1030, 1008, 1005, 1064, 1901, 1053, 1058, 1058, 1043
        };
        // Splits at runs of whitespace, or at a comma or a dot with any spaces after it.
        final String delimiters = "\\s+|,\\s*|\\.\\s*";
        buff = buff.replaceAll("Lithology:", "").trim();
        String lith;
        int percent;
        String[] tokens = buff.split(delimiters);  // split into tokens at spaces (could be a number of them), commas or .
        System.out.println("Split into: " + Arrays.toString(tokens));
        // The step is two, so each pass reads one percent token and the name after it. A
        // non-numeric percent skips the whole pair and keeps the pairs aligned.
        for (int i = 0; i < tokens.length; i = i + 2)
        {
            try
            {
                // A '%' sign is removed before parsing, so "60%" and "60" both give 60.
                percent = Integer.parseInt(tokens[i].replace("%", "").trim());
                if (percent > 0)
                {
                    int lithCode = 0;
                    lith = tokens[i + 1];
                    for (int j = 0; j < lithNames.length; j++)
                    {
                        if (lith.equalsIgnoreCase(lithNames[j]))
                        {
                            lithCode = lithCodes[j];
                            break;
                        }
                    }
                    if (lithCode == 0)
                    {
                        System.out.println("Invalid lith code for lithology: " + lith);
                    } else
                    {

                        sample.sampleLithology.add(new SampleLithologyUnit(ws.getLithdesc().getLithology(lithCode), percent));
                        // Data type 22 is added for each unit stored.
                        addDataType(22);
                    }
                }
            } catch (NumberFormatException ne)
            {
                System.out.println("Can't parse lithology number string: " + tokens[i]);
            }

        }
    }

    private void parseEvents(String buff, SBdb ws, Well well, Sample sample, char discID) throws SQLException, SBException
    {
        // Drops one more character after the record type. A payload "xA, B" gives the event names
        // "A" and "B", and an empty payload throws StringIndexOutOfBoundsException, which the
        // caller reports as an SBException.
        buff = buff.substring(1).trim();
        if (buff.length() < 1)
        {
            return;
        }
        String[] names = buff.split(",");
        for (String name : names)
        {

            // Names are trimmed, so a space after a comma is not part of the event name.
            name = name.trim();
            // Existing events are reused by name. Missing ones are created flagged as generated,
            // and as single when eventType is SINGLE.
            SBEvent sbEvent = ws.getSBEvent(name);
            if (sbEvent == null)
            {
                try
                {
                    sbEvent = ws.addSBEvent(new SBEvent.Builder().name(name).isGenerate(true).isSingle(eventType == SBEvent.EventType.SINGLE));
                } catch (SBPermissionException e)
                {
                    throw new SBException(e.getMessage());
                }

            }

            WellEvent.Builder eventBuilder
                    = new WellEvent.Builder().sample(sample).event(sbEvent)
                    .type(eventType).discID(Discipline.getDisc(discID));

            // Each event is attached to the current sample in interpretation 0 and records data
            // type 16.
            well.getAddInterp(ws.getInterp(0)).insertEvent(eventBuilder.build(ws));
            addDataType(16);
        }
    }

    /**
     * Writes one comment line either as a biostratigraphic comment or into the sample notes. It
     * returns the comment object so the caller can pass it back and have the next line appended to
     * it.
     */
    Biocom addComment(String buff, Well well, Sample sample, Smpdtl smpdtl,
            Biocom biocom, char discID, AnalystHeader analyHdr)
            throws SQLException, SBException
    {
        if (useBiostratComments)
        {
            // Lines are joined with a newline only while the comment's top ID matches this sample;
            // otherwise a new comment is created and inserted.
            if (biocom != null && biocom.getTopID() == sample.getSampID())
            {  // append to existing
                biocom.setText(biocom.getText() + "\n" + buff.trim());
            } else
            {
                biocom = new Biocom.Builder(ws, Discipline.getDisc(discID),
                        analyHdr.getAnalystUsrid(), sample,
                        buff.trim()).build();
                well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);//add new
                addDataType(SBdb.did2comType(discID));

            }
            // The 240-character cap applies to the whole accumulated text after each line is
            // added.
            if (biocom.getText().length() > 240)
            {
                biocom.setText(biocom.getText().substring(0, 240));
                System.out.println("Biostratigraphic Comments truncated");
            }
        } else
        {
            // In notes mode a missing Smpdtl means no '@' record came first in this call, and that
            // stops the import.
            if (smpdtl == null)
            {
                throw new SBException("Sample record for comment blank in sample: "
                        + (sample != null ? sample.toString() : "") + " Line: " + buff);

            }
            buff = buff.trim();
            if (smpdtl.getNotes() != null // append to existing
                    && smpdtl.getNotes().length() > 0)
            {
                smpdtl.appendNote("\n");  // newline char
            }
            smpdtl.appendNote(buff);
        }
        // In notes mode the comment passed in is returned unchanged.
        return biocom;
    }

    /**
     * Groups consecutive records by unit name into zones from top sample to base sample. A record
     * with no name extends the current run. For s1 "Miocene", s2 unnamed, s3 "miocene" and s4
     * "Pliocene", this gives Miocene s1–s3 and Pliocene s4–s4. Unnamed records before the first
     * named one belong to no zone.
     */
    private void addChrono(WsWell well, List<ChronoRecord> ages, int hier)
            throws SQLException, InvalidFieldException, SBException
    {
        WellInterp wellInterp = well.getAddInterp(ws.getInterp(0));
        if (ages == null || ages.isEmpty())
        {
            return;
        }

        // find or create the scheme for undefined units
        String unassignedSchemeName = IGDInterval.getIGDName(3) + " (undefined)";
        // One level-3 scheme with the "(undefined)" name is looked up, or created if absent, and
        // every zone from this call goes into it.
        IGDScheme scheme = ws.getIGDScheme(unassignedSchemeName, 3);
        if (scheme == null)
        {
            scheme = ws.addIGDScheme(3, unassignedSchemeName);
        }

        String lastAge = "";
        Sample topSample = null;
        Sample baseSample = null;
        for (ChronoRecord rec : ages)
        {
            // The name comparison ignores case, and the zone keeps the spelling of its first
            // record.
            if (rec.unitName == null || rec.unitName.equalsIgnoreCase(lastAge))
            {
                baseSample = rec.sample;
            } else
            {
                if (topSample != null)
                {
                    // A change of name closes the previous run as a zone, provided a run has been
                    // opened.
                    IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, 3, topSample,
                            baseSample, hier, scheme.getSchID()).uppInf(lastAge);
                    wellInterp.addZone(builder, well);
                    addDataType(10);
                }

                topSample = rec.sample;
                baseSample = rec.sample;
                lastAge = rec.unitName;
            }
        }
        // The last run is closed after the loop, since no later name change closes it.
        if (topSample != null)
        {
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, 3, topSample,
                    baseSample, hier, scheme.getSchID()).uppInf(lastAge);
            wellInterp.addZone(builder, well);
            addDataType(10);
        }
    }

    /**
     * Adds the code to the caller's set so the final status update and the caller see every data
     * kind written.
     */
    void addDataType(int dType)
    {
        if (!dataTypes.contains(dType))
        {
            dataTypes.add(dType);
        }
    }

    // collects the distinct environment records (lines starting with ')') of a file
    static void scanForEnvs(String fileName, List envs)
    {
        // Reads the whole file once; any failure is shown in a dialog, and envs keeps what was
        // collected up to that point.
        try (BufferedReader eioIn = new BufferedReader(new FileReader(fileName)))
        {
            try
            {
                String buff = eioIn.readLine();
                // file format check

                if (!buff.substring(0, 7).equals("BUGWARE"))
                {
                    // This exception, along with a null or too-short first line, is caught by the
                    // handler below and reported in a dialog.
                    throw new SBException("Not a BugWare format file");
                }
                while (buff != null)
                {
                    // ')' must be the very first character, since the raw line is not trimmed. The
                    // stored text includes any water-depth figures, unlike the term parseSample
                    // extracts, and distinctness is exact-case through List.contains.
                    if (buff.length() > 0 && buff.charAt(0) == ')'
                            && !envs.contains(buff.substring(1).trim()))
                    {  // add distinct envs

                        envs.add(buff.substring(1).trim());
                    }
                    buff = eioIn.readLine();
                }
            } catch (Exception eio)
            {
                JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
                eio.printStackTrace();
            }
        } catch (Exception fnf)
        {
            // Failure to open or close the file is reported with a generic message, and envs is
            // left as it was.
            JOptionPane.showMessageDialog(null, "Can't open file for some reason - sorry");
        }

    }
}
