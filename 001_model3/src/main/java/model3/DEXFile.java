/*
 * Loads a DEX text file into the workspace `ws`, and a second constructor writes the workspace
 * back out as a DEX file. Reading first splits the whole file into `DEXsection` objects of
 * label/value lines, then makes two passes over them. The first pass registers schemes, taxa,
 * groups and group sets. The second pass builds wells, attaching each SAMPLE, INTERVAL, CORE and
 * similar section to the well made by the latest HEADER. Afterwards, occurrences are moved off
 * taxa whose subspecies ends in a specimen-type suffix, and taxa left unused are excluded. The
 * parse methods share state through the fields `well`, `duplicateSamples`, `dataTypes` (via
 * `addDataType`), `setWellHeaderUnits` and the MFS question flags.
 */
package model3;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.ws.LicenseCustomer;

import model3.taxa.TaxonCompareGenus;
import model3.taxa.TaxonCompareSpecies;
import util.DepthUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.status.SbugsStatus;
import com.valdetix.model3.user.Userdef;

/**
 * All reading and writing happens inside the two constructors, so a `DEXFile` is built only for
 * its effect on the workspace or on the output writer.
 */
public final class DEXFile {
    /**
     * Set of `Integer` data-type codes; the reader records each type it meets through
     * `addDataType`, and `updateStatus` receives it for each finished well.
     */
    Set dataTypes;
    String dataSource;

    static final int WELL     =1;
    static final int TaxonOcc =2;

    /**
     * One bracketed section of the file; `label`, `value` and `sepChar` are parallel lists, so
     * index i in each describes the same source line.
     */
    class DEXsection {
        /**
         * Text between the opening '[' and the last ']', upper-cased, so "[Sample 12]" gives
         * "SAMPLE 12"; dispatch uses `startsWith`, which lets such suffixes through.
         */
        String type;
        String parameters;
        List<String> label   = new LinkedList<> ();
        List<String> value   = new LinkedList<> ();
        List<Character> sepChar = new LinkedList<> (); // ie. ":" or "="
    }

    /**
     * Well created by the most recent HEADER section; later sections in the second pass attach to
     * it until the next HEADER replaces it.
     */
    WsWell well = null;
    List events;
    /**
     * Every section read from the file, in file order, as a raw list of `DEXsection`.
     */
    List sections = new LinkedList ();
    /**
     * Result of the header parse for the current well; `parseSample` passes its negation to
     * `Sample.parseSample`.
     */
    boolean setWellHeaderUnits = false;
    SBdb ws;
    Lithdesc lithdesc = null;
    /**
     * Day, abbreviated month name and four-digit year; the writer uses it for the prolog date and
     * passes it to well and sample output.
     */
    static SimpleDateFormat df = new SimpleDateFormat ("dd-MMM-yyyy");
    /**
     * CRLF line ending passed to every write call of the writer constructor.
     */
    String eol = "\r\n";
    /**
     * The sequence-boundary question is shown at most once per `DEXFile`; `useSequenceMFS` keeps
     * the answer for later sequence intervals.
     */
    boolean askedSequenceMFS = false;
    boolean useSequenceMFS = false;
    /**
     * Samples keyed by their file ID, cleared at each HEADER so IDs never resolve across wells; it
     * is handed to the sample, comment and interval parsers, and `parseSQPicks` falls back to it
     * when `well.getSample` finds nothing.
     */
    HashMap<Integer, Sample> duplicateSamples = new HashMap<> ();

    /**
     * Reading constructor: `interpID` selects the well interpretation that zones,
     * palaeoenvironment intervals and sequence picks go into. SQLException, InvalidFieldException
     * and runtime errors other than IllegalStateException abort the load, whereas SBException and
     * IllegalStateException from single sections are offered to the user to skip.
     */
    public DEXFile (SBdb ws, Userdef dbDefaultUser, String filePath
                                   , Set dataTypes // Columns included in file
                                   , Lithdesc lithdesc
                                   , int interpID//Used to load zones into the database
                                   )
           throws SBException, FileNotFoundException, IOException, SQLException
           , InvalidFieldException
        {
        this.ws = ws;
        this.dataTypes = dataTypes;
        this.lithdesc = lithdesc;
        // The reader is closed in the `finally` block, so it is released whichever exception ends
        // the load.
        BufferedReader in = new BufferedReader (new FileReader (filePath));
        try {
            // The default user is copied into the workspace with its link cleared, and is set as
            // the workspace user before any section is processed.
            Userdef defaultUser = Userdef.copyToWorkspace (ws, dbDefaultUser);
            defaultUser.setLink (null);
            // `readSection` needs a primed first line; a null here means the file has no lines at
            // all.
            String buff = in.readLine ();
            if (buff == null) {
                    throw new SBException ("The selected file contains no data");
            }
            // `readSection` fills `section` and returns the next section's opening line, so a
            // section is appended only once another one starts. Trace for "[A] x=1 [B] y=2": the
            // first call fills A and returns "[B]", so A is added; the second call fills B and
            // returns null, which ends the loop with B still pending.
            DEXsection section = new DEXsection ();
            boolean eofIncluded = false;
            while ((buff = readSection (section, buff, in)) != null) {
                // Reaching the end marker adds the section before it; the marker's own empty
                // section is then read but never added, because `eofIncluded` blocks the add after
                // the loop.
                if (buff.toUpperCase ().indexOf ("[END OF FILE]") >= 0) {
                    eofIncluded = true;
                }
                sections.add (section);
                section = new DEXsection ();
            }
            // Adds the last pending section when no end marker was seen; a trailing section with
            // no label/value lines is dropped.
            if (!eofIncluded && section.value.size () > 0) {
                sections.add (section);
            }
            if (sections.isEmpty ()) {
                throw new SBException ("There are no DEX data in the file");
            }
            if (!eofIncluded) {
                JOptionPane.showMessageDialog (null, "Warning: No end of file marker found - file may be incomplete", "DEX", JOptionPane.WARNING_MESSAGE);
            }
            // With no wells loaded yet, the set is emptied so it ends up holding only the types
            // this file adds.
            if (ws.getnLoadedWells () == 0) {
                dataTypes.clear ();
            }
            ws.setUser (defaultUser);
            Iterator it = sections.iterator ();
            // 1. Parse schemes, taxa and their groups
            while (it.hasNext ()) {
                section = (DEXsection) it.next ();

                // if "abundance format", parse abn.scheme
                if (section.type.startsWith ("ABUNDANCE FORMAT")) {
                    parseAbnScheme (section);
                    continue;
                }
                // Taxa in a species list are always added to the workspace; a group, with group ID
                // 1, an empty abbreviation and white colour, is made only when the section carries
                // a Group name line.
                if (section.type.startsWith ("SPECIES LIST")) {
                    StringBuffer groupName = new StringBuffer ();
                    List<Taxon> groupTaxa = new LinkedList<> ();
                    parseTaxa (ws, section, groupName, groupTaxa);
                    if (groupName.length () > 0) {
                        TxGroup group = ws.addTxGroup (groupName.toString (), "", 1, 0, Color.WHITE);
                        group.addTaxa (groupTaxa);
                    }
                    continue;
                }
                if (section.type.startsWith ("EVENT LIST")) {
                    parseEvents (section);
                    continue;
                }
                if (section.type.startsWith ("COMPOSITE STANDARD")) {
                    parseCompositeStandard (section);
                    continue;
                }
                // This test must stay ahead of the generic `endsWith("SCHEME")` test below;
                // otherwise palaeoenvironment schemes would be parsed as IGD schemes.
                if (section.type.startsWith ("PALAEOENVIRONMENT SCHEME")) {
                    parseEnvScheme (section);
                    continue;
                }
                if( section.type.endsWith ("SCHEME")) {
                    ws.addIGDScheme (parseScheme (section));
                    continue;
                }
                // if group set...
                if (section.type.startsWith ("GROUP SET")) {
                    parseSet (section);
                    continue;
                }
                if (section.type.startsWith ("SPECIES GROUP")) {
                    parseGroup (section);
                }
            }
            // 2. Parse wells and their samples
            it = sections.iterator ();
            // Set when the user chooses to ignore errors; while set, caught errors are skipped
            // silently. Any successfully dispatched section except SAMPLE resets it, so the choice
            // lasts only until, for example, the next INTERVAL or HEADER parses cleanly.
            boolean parseWarning = false;
            // Four counters reset at each HEADER, passed to the header parse and then to every
            // sample parse of that well.
            int [] wellAbn = new int [4];
            System.out.println ();
            while (it.hasNext ()) {
                try {
                    section = (DEXsection)it.next ();
                    if (section.type.startsWith ("HEADER")) {
                        // The previous well's status is updated with the data types before `well`
                        // is replaced; the last well is handled after the loop.
                        if (well != null) {
                            well.updateStatus (dataTypes);
                        }
                        // add new well to ws and create wellInterp for it
                        well = ws.addWellToWorkspace (0, filePath);
                        duplicateSamples.clear ();
                        for (int i = 0; i < wellAbn.length; ++i) {
                            wellAbn [i] = 0;
                        }
                        parseWellHeader (section, well, wellAbn);//This sets header units
                        System.out.println ("Adding well: " + well);
                        // The well's interpretations are loaded, then the workspace's
                        // interpretation 0 is added to the well and loaded, before any sample or
                        // interval section of this well is read.
                        well.loadInterps ();
                        well.getAddInterp (ws.getInterp (0)).load (well);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("SAMPLE")) {
                        Sample sample = parseSample (section, wellAbn);
                        // For wells of type 'O', `kicko` is lowered to any shallower sample depth.
                        // If it starts at 1500 and samples come at 1620 and 1480, it ends at 1480.
                        if (well.getType() == 'O' && sample.getDepth () < well.getHeader ().getKicko ()) {
                            well.getHeader ().setKicko(sample.getDepth ());
                        }
                        continue;
                    }
                    if (section.type.startsWith ("INTERVAL")) {
                        parseInterval (section, well, interpID);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("BIOSTRATIGRAPHIC COMMENT")) {
                        parseBiocom (section, well);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("CORE")) {
                        parseCore (section, well);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("CASING")) {
                        parseCasing (section, well);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("MARKER")) {
                        parseMarker (section, well);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("TVD")) {
                        parseTVD (section, well);
                        parseWarning = false;
                        continue;
                    }
                    if (section.type.startsWith ("TWT")) {
                        parseTWT (section, well);
                        parseWarning = false;
                        continue;
                    }
                    // An exact match is used here, so a type such as "EVENT LIST", handled in the
                    // first pass, is not parsed again as a single event.
                    if (section.type.equals("EVENT")) {
                        parseEvent (section, well);
                        parseWarning = false;
                        continue;
                    }
                }
                catch (IllegalStateException | SBException eio) {
                    if (parseWarning) {
                        continue;
                    }
                    eio.printStackTrace ();
                    int option = JOptionPane.showConfirmDialog (null,
                                "Error while processing section: " + section.type
                                + "\n'" + eio.getMessage () + "'\nIgnore errors like these?"
                                , "DEX Reader"
                                , JOptionPane.YES_NO_CANCEL_OPTION
                                );
                    if (option == JOptionPane.CANCEL_OPTION) {
                        break;
                    }
                    if (option == JOptionPane.YES_OPTION) {
                        parseWarning = true;
                    }
                }
            }
            // Occurrences whose taxon's subspecies ends with the specimen type
            // string are moved to the taxon without that suffix; the replaced
            // taxa are collected for removal.
            HashSet<Taxon> reassigned = new HashSet<> ();
            Iterator wellIt = ws.getWellIterator ();
            while (wellIt.hasNext ()) {
                Well w = (Well)wellIt.next ();
                for (Sample s: w.getSamples ()) {
                    for (Smpdtl dtl: s.getAnalysesCopy ()) {
                        for (TaxonOcc occ: dtl.getOccurUnsorted ()) {
                            // Example: subspecies "minor holotype" with specimen-type string
                            // "holotype" is cut at the first index of that string, giving "minor "
                            // with its trailing space kept. The occurrence then points at the
                            // workspace taxon for that description.
                            if (occ.getSpecType () > 0) {
                                if (occ.getTaxon ().getSubSpecies ().endsWith (occ.getSpecTypeString ())) {
                                    Taxon.Builder builder =
                                            Taxon.Builder.copyOf (occ.getTaxon ());
                                    builder.subSpecies (occ.getTaxon ().getSubSpecies ().substring (0, occ.getTaxon ().getSubSpecies ().indexOf (occ.getSpecTypeString ())));
                                    // The genus is copied, so the builder does not share the genus
                                    // object of the taxon being replaced.
                                    builder.genus (occ.getTaxon ().getGenus ().getGenusCopy ());
                                    reassigned.add (occ.getTaxon ());
                                    occ.setTaxon (ws.getTaxon (builder));
                                }
                            }
                        }
                    }
                }
            }
            // Now, if not used taxa are found, need to remove them,
            // but only if no other taxon use them.
            if (!reassigned.isEmpty ()) {
                Iterator<Taxon> taxonIt = reassigned.iterator ();
                // Label targeted by `continue checkTaxa`, which abandons the scan of every well
                // for the current taxon as soon as one reference is found.
                checkTaxa:
                while (taxonIt.hasNext ()) {
                    Taxon taxon = taxonIt.next ();
                    wellIt = ws.getWellIterator ();
                    while (wellIt.hasNext ()) {
                        Well w = (Well)wellIt.next ();
                        for (Sample s: w.getSamples ()) {
                            for (Smpdtl dtl: s.getAnalysesCopy ()) {
                                for (TaxonOcc occ: dtl.getOccurUnsorted ()) {
                                    // A reassigned taxon still referenced by an occurrence is
                                    // dropped from the removal set, and the labelled continue
                                    // moves on to the next taxon, so only unused taxa stay in
                                    // the set and are removed.
                                    if (occ.getTaxon () == taxon) {
                                        taxonIt.remove ();
                                        continue checkTaxa;
                                    }
                                }
                            }
                        }
                    }
                }
                // Remove the remaining items
                ws.excludeSpecies (new LinkedList<> (reassigned));
            }
            // The loop updates a well only when the next HEADER arrives, so the final well is
            // updated here.
            if (well != null) {
                well.updateStatus (dataTypes);
            }
        }
        catch (SBPermissionException e) {
            throw new SBException (e.getMessage ());
        }
        finally {
          in.close ();
        }
    }

    /**
     * Precondition: `buff` is non-null. Blank lines are skipped until a line starting with '[' is
     * found. Each later trimmed line is split at the earliest '=' or ':' found past its first
     * character. For example, "Depth/TVD = 100:95" becomes label "Depth/TVD", value "100:95",
     * separator '='. Lines with no such separator are dropped. The method returns the next line
     * beginning with '[', or null at the end of the file.
     */
    static String readSection (DEXsection section, String buff, BufferedReader in) throws IOException, SBException {
        while (buff.length () == 0) {
            buff = in.readLine ();
            buff = buff.trim ();
        }
        if (!buff.substring (0, 1).equals ("[")) {
            throw new SBException ("Error reading line :" + buff);
        }
        section.type = buff.substring (1, buff.lastIndexOf (']')).toUpperCase ();
        char [] sepChar = {'=', ':'};
        buff = in.readLine ();
        while (buff != null) {
            buff = buff.trim ();
            if (buff.length() > 0) {
                if (buff.charAt(0) == '[') return buff;
                int sepCharIndex = buff.length ();
                for (int i = 0; i < sepChar.length; i++) {
                    int index;
                    // `indexOf` gives -1 when the character is absent, which the `index > 0` test
                    // excludes. A separator in the first position is excluded the same way, so the
                    // line is not split there.
                    if ((index = buff.indexOf (sepChar [i])) < sepCharIndex && index > 0) {
                        sepCharIndex = index;
                    }
                }
                // A separator as the last character still counts and stores an empty value, e.g.
                // "Name =" gives label "Name" with value "".
                if (sepCharIndex < buff.length () && sepCharIndex > 0) {
                    String label = buff.substring (0, sepCharIndex).trim ();
                    String value = buff.substring (sepCharIndex + 1).trim ();
                    section.label.add (label);
                    section.value.add (value);
                    section.sepChar.add (Character.valueOf (buff.charAt (sepCharIndex)));
                }
            }
            buff = in.readLine ();
        }
        return buff;
    }

    /**
     * Builds a taxon group set from Name and ID lines. ID values keep their file order, and
     * duplicates are dropped by the `LinkedHashSet`. A missing Name line gives an empty set name.
     */
    void parseSet (DEXsection section) throws SQLException, SBException {
        String setName = "";
        String groupName = null;
        LinkedHashSet<Integer> groups = new LinkedHashSet<> ();
        for (int i = 0; i < section.label.size (); i++) {
            String label = ((String)section.label.get (i)).toUpperCase ();
            String value = (String)section.value.get (i);
            if (label.equalsIgnoreCase ("Name")) {
                setName = value;
                continue;
            }
            if (label.equalsIgnoreCase ("Group")) {
                groupName = value;
                continue;
            }
            if (label.equalsIgnoreCase ("ID")) {
                // A non-numeric ID throws NumberFormatException, which is not among the exceptions
                // the constructor's loop catches.
                int groupID = Integer.parseInt (value);
                groups.add (groupID);
                continue;
            }
        }
        try {
            ws.addTxGroupSet (setName, null, 0, groups, false);
        }
        catch (SBPermissionException pe) {
            throw new SBException (pe.getMessage ());
        }
    }

    /**
     * Group details come from this section's Name, Group ID, Abbrevation (matched as written) and
     * Colour lines. The taxa listed in the same section are parsed by `parseTaxa` and added to the
     * new group.
     */
    void parseGroup (DEXsection section) throws SBException, SQLException {
        String name = null;
        String abr = null;
        Color colour = null;
        int groupID = 0;
        for (int i = 0; i < section.label.size (); i++) {
            String label = ((String) section.label.get (i)).toUpperCase ();
            String value = (String) section.value.get (i);
            if (label.equalsIgnoreCase ("Name")) {
                name = value;
                continue;
            }
            else if (label.equalsIgnoreCase ("Group ID")) {
                groupID = Integer.parseInt (value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Abbrevation")) {
                abr = value;
                continue;
            }
            else if (label.equalsIgnoreCase ("Colour")) {
                // Colour is "red,green,blue", e.g. "255,128,0". A missing part throws
                // NoSuchElementException, and `Color` rejects components outside 0-255 with
                // IllegalArgumentException.
                StringTokenizer tok = new StringTokenizer (value, ",");
                int red = Integer.parseInt (tok.nextToken ());
                int green = Integer.parseInt (tok.nextToken ());
                int blue = Integer.parseInt (tok.nextToken ());
                colour = new Color ((char)red, (char)green, (char)blue);
                continue;
            }
        }
        StringBuffer groupName = new StringBuffer (50);
        List<Taxon> taxa = new LinkedList<> ();
        parseTaxa (ws, section, groupName, taxa);
        try {
            // The group is created white and then recoloured; with no Colour line, null is what
            // `setColour` receives.
            TxGroup group = ws.addTxGroup (name, abr, groupID, 0, Color.WHITE);
            group.setColour (colour);
            group.addTaxa (taxa);
        }
        catch (SBPermissionException e) {
            throw new SBException (e.getMessage ());
        }
     }

    final IGDScheme parseScheme (DEXsection section)
            throws SBException, SQLException {
        return IGDScheme.parseDEX (section, ws);
    }

    /**
     * The event is marked not stored and always goes into interpretation 0 of the well, whatever
     * `interpID` the load uses.
     */
    final void parseEvent (DEXsection section, Well well)
            throws SQLException, SBException {
        WellEvent event = WellEvent.parse (section, ws, well).build (ws);
        event.status = WellEvent.NOTSTORED;
        WellInterp wellInterp = well.getInterp (0);
        wellInterp.insertEvent(event);
    }

    /**
     * Lines are scanned until the first one that fixes the interval kind, and `break` makes that
     * first match win. For example, a "Lithology Accessory" line gives the qualifier kind with
     * `qType` 'A'. The switch then routes to the matching parser, and any kind it does not list
     * raises SBException.
     */
    final void parseInterval (DEXsection section, Well well, int interpID)
            throws SBException, SQLException, InvalidFieldException {
        int igdType = 0;
        char qType = 0;//Lithology Qualifier
        for (int i = 0 ; i < section.label.size(); ++i) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            char sepChar = (Character) section.sepChar.get(i);
            if (label.equalsIgnoreCase("Type")) {
                igdType = IGDInterval.getIGDType(value);
                break;
            }
            if( label.equalsIgnoreCase( "Palaeoenvironment" ) || label.equalsIgnoreCase( "Palaeoenvironments" ) ) {
                igdType = IGDInterval.IGD_ENVIRONMENT;
                break;
            }
            if( label.equalsIgnoreCase( "Biozone data" ) ) {
                igdType = IGDInterval.IGD_BIOZONE;
                break;
            }
            if( label.equalsIgnoreCase( "Interval Lithology" ) ) {
                igdType = IGDInterval.IGD_INTLITHOLOGY;
                break;
            }
            if( label.equalsIgnoreCase( "Lithology Qualifier" ) ) {
                igdType = IGDInterval.IGD_QUALLITHOLOGY;
                qType = 'Q';
                break;
            }
            if( label.equalsIgnoreCase("Lithology Accessory") ) {
                igdType = IGDInterval.IGD_QUALLITHOLOGY;
                qType = 'A';
                break;
            }
            if( label.equalsIgnoreCase( "Lithology Stringer" ) ) {
                igdType = IGDInterval.IGD_QUALLITHOLOGY;
                qType = 'S';
                break;
            }
        }
        switch (igdType) {
            case IGDInterval.IGD_LITHOSTRAT:
            case IGDInterval.IGD_CHRONOSTRAT:
            case IGDInterval.IGD_BIOZONE:
            case IGDInterval.IGD_SEQUENCE:
                parseIGDInterval(section, well, interpID);
                break;
            case IGDInterval.IGD_ENVIRONMENT:
                parseIGDEnv(section, well, interpID);
                break;
            case IGDInterval.IGD_INTLITHOLOGY:
                parseLithInterval(section, well);
                break;
            case IGDInterval.IGD_QUALLITHOLOGY:
                parseLithQualifier(section, well, qType);
                break;
            default:
                throw new SBException("Cannot process interval: " + section.type);
        }
    }

    /**
     * `Biocom.parseDEX` may return null, and then nothing is inserted and no data type is
     * recorded; otherwise the comment's discipline decides the data type.
     */
    final void parseBiocom(DEXsection section, Well well) throws SBException, SQLException {
        Biocom biocom = Biocom.parseDEX(section, ws, well, duplicateSamples);
        if (biocom != null) {
            biocom.status = Biocom.NOTSTORED;
            well.getInterp(0).insertBiocom(biocom);
            addDataType (SBdb.did2comType (biocom.getDiscID ()));
        }
    }

    /**
     * Cores, casing points and markers follow one pattern: build from the section, mark as not
     * stored, add to the well's list and record the data type.
     */
    final void parseCore(DEXsection section, Well well) throws SBException, SQLException {
        CoredInterval core = new CoredInterval (well, section);
        core.status = CoredInterval.NOTSTORED;
        well.getCores().add(core);
        addDataType (SBdb.DTCORES);
    }

    final void parseCasing (DEXsection section, Well well) throws SBException, SQLException {
        CasingPoint casingPoint = new CasingPoint (section);
        casingPoint.status = CasingPoint.NOTSTORED;
        well.getCasing ().add (casingPoint);
        addDataType (SBdb.DTCASING);
    }

    final void parseMarker(DEXsection section, Well well) throws SBException, SQLException {
        SeismicMarker marker = new SeismicMarker (section);
        marker.status = SeismicMarker.NOTSTORED;
        well.getMarkers().add (marker);
        addDataType (SBdb.DTMARKERS);
    }

    /**
     * Only lines labelled Depth/TVD whose value has ':' after its first character become pairs,
     * and other lines are ignored. The TVD data type is recorded even when no pair was found.
     */
    final void parseTVD (DEXsection section, Well well) throws SBException, SQLException {
        for (int i = 0 ; i < section.label.size(); ++i) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            if( label.equalsIgnoreCase( "Depth/TVD" ) && value.indexOf( ':' ) > 0 ) {
                // The depth part is everything before ':', trimmed, e.g. "100 :95" or "100:95"
                // gives depth "100" and TVD "95".
                double depth = DepthUtils.parseDepthString( value.substring( 0, value.indexOf( ':' ) ).trim() );
                double tvd = DepthUtils.parseDepthString( value.substring( value.indexOf( ':' ) + 1 ) );
                well.getTVDlist( false ).add( new TVDepth(depth, tvd) );
            }
        }
        addDataType (SBdb.DTTVD);
    }

    /**
     * Same layout as `parseTVD`, but the two-way time is read with `Float.parseFloat`, which trims
     * its own whitespace. "1500 : 1.234" gives depth from "1500" and time 1.234, widened from
     * float.
     */
    final void parseTWT (DEXsection section, Well well) throws SBException, SQLException {
        for (int i = 0 ; i < section.label.size(); ++i) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            if (label.equalsIgnoreCase("Depth/TWT") && value.indexOf(':') > 0) {
                double depth = DepthUtils.parseDepthString (value.substring (0, value.indexOf(':')).trim ());
                double twt = Float.parseFloat (value.substring (value.indexOf(':') + 1));
                well.getTWTlist().add (new TWTDepth (depth, twt));
            }
        }
        addDataType (SBdb.DTTWT);
    }

    /**
     * Builds a lithology qualifier of the caller's kind `qType`. It is inserted only when a
     * Dictionary ID above zero was read, and then its description is looked up in `lithdesc`.
     */
    void parseLithQualifier (DEXsection section, Well well, char qType) throws SBException, SQLException {
        LithQualifier lithQual = new LithQualifier (ws);
        lithQual.qType = qType;
        int lithCode = 0;
        for (int i = 0 ; i < section.label.size(); ++i) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            char sepChar = (Character) section.sepChar.get(i);
            if (label.equalsIgnoreCase("Top Depth")) {
                lithQual.topDepth = DepthUtils.parseDepthString( value );
                continue;
            }
            if( label.equalsIgnoreCase("Dictionary ID") ) {
                lithCode = Integer.parseInt (value);
                continue;
            }
            if( label.equalsIgnoreCase("Plot position") ) {
                lithQual.xPlotPos = Float.parseFloat(value);
                continue;
            }
            if( label.equalsIgnoreCase("Alignment") ) {
                // Alignment keeps the first character of the value; an empty value throws
                // StringIndexOutOfBoundsException.
                lithQual.alignment = value.charAt(0);
                continue;
            }
            if( label.equalsIgnoreCase("Width") ) {
                lithQual.xPlotPos = Float.parseFloat(value);
                continue;
            }
        }
        if (lithCode > 0) {
            lithQual.desc = lithdesc.getLithology (lithCode);
            well.insertLithInterval(lithQual);
            addDataType (SBdb.DTLITHOLOGY);
        }
    }

    /**
     * Same pattern as the qualifier parser, with top and base depths; without a Dictionary ID
     * above zero, the interval is discarded.
     */
    void parseLithInterval(DEXsection section, Well well) throws SBException, SQLException {
        LithInterval lithInt = new LithInterval (ws);
        int lithCode = 0;
        for (int i = 0 ; i < section.label.size(); ++i) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            char sepChar = (Character) section.sepChar.get(i);
            if( label.equalsIgnoreCase("Top Depth") ) {
                lithInt.topDepth  = DepthUtils.parseDepthString( value );
                continue;
            }
            if( label.equalsIgnoreCase("Base Depth") ) {
                lithInt.baseDepth = DepthUtils.parseDepthString( value );
                continue;
            }
            if (label.equalsIgnoreCase("Dictionary ID")) {
                lithCode = Integer.parseInt(value);
                continue;
            }
        }
        if (lithCode > 0) {
            lithInt.desc = lithdesc.getLithology (lithCode);
            well.insertLithInterval(lithInt);
            addDataType (SBdb.DTLITHOLOGY);
        }
    }

    /**
     * Sequence zones are not stored as zones; the same section is re-read by `parseSQPicks` and
     * turned into picks on samples. Every other zone type is inserted into interpretation
     * `interpID`.
     */
    void parseIGDInterval( DEXsection section, Well well, int interpID )
            throws SBException, SQLException, InvalidFieldException {
        IGDIntervalZone zone = new IGDIntervalZone( ws, section, well, duplicateSamples );
        if (zone.igdType==IGDInterval.IGD_SEQUENCE) {
            try {
                parseSQPicks (section, well, interpID);
            }
            catch (SBPermissionException ex) {
                throw new SBException ("Unexpected permission exception parsing SQPicks", ex);
            }
        }
        else {
            // A zone without a scheme gets the scheme named by `getIGDName` for its type plus "
            // (undefined)". That scheme is created on first need and reused by later such zones.
            if (zone.getSchID () == 0) {
                //Must have been a zone in a header or section not containing
                //a scheme name - create a special scheme just for this zone
                String unassignedSchemeName = IGDInterval.getIGDName (zone.igdType)+" (undefined)";
                IGDScheme scheme = ws.getIGDScheme (unassignedSchemeName, zone.igdType);
                if (scheme == null) {
                    scheme = ws.addIGDScheme(zone.igdType, unassignedSchemeName, "");
                }
                zone.setSchID (scheme.getSchID ());
            }
            well.getInterp(interpID).insertZone(zone);
            addDataType (IGDInterval.igdType2dType (zone.igdType));
        }
    }

    /**
     * Collects sample IDs, boundary kinds, unit names and flags from the section. It then adds up
     * to four picks, on the top, base, MFS and TS samples, to interpretation `interpID`. A sample
     * that already has a pick keeps it. `topBnd` and `baseBnd` stay 4 when the file gives no
     * boundary line.
     */
    void parseSQPicks (DEXsection section, Well well, int interpID)
            throws SBException, SQLException, InvalidFieldException
                  , SBPermissionException {
        int topID = 0, baseID = 0, mfsID = 0, tsID = 0, schID = 0;
        int topBnd = 4, baseBnd = 4;
        String uppInf = "", lowInf = "";
        int uppZone = 0, lowZone = 0;
        boolean qUzone = false, qLzone = false;
        Audit audit = new Audit ();
        for (int i=0; i < section.label.size(); ++i) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            char sepChar = (Character) section.sepChar.get(i);
            if (label.equalsIgnoreCase("Top sample ID")) {
                topID = Integer.parseInt(value);continue;
            }
            else
            if (label.equalsIgnoreCase("Base sample ID")) {
                baseID = Integer.parseInt(value);continue;
            }
            else
            if( label.equalsIgnoreCase("Scheme ID")) {
                schID = Integer.parseInt(value);continue;
            }
            else        // surf.topBnd
            if( label.equalsIgnoreCase("Upper boundary") ) {
                topBnd = IGDIntervalZone.getBoundaryTypeFromString (value);continue;
            }
            else        // surf.baseBnd
            if( label.equalsIgnoreCase("Lower boundary") ) {
                baseBnd = IGDIntervalZone.getBoundaryTypeFromString (value);continue;
            }
            else
            if (label.equalsIgnoreCase("Upper unit")) {
                if (uppInf.length()==0) {
                    uppInf = value;
                }
            }
            else        // surf.uppZone
            if( label.equalsIgnoreCase("Upper dictionary ID") ) {
                uppZone = Integer.parseInt (value);continue;
            }
            else
            if( label.equalsIgnoreCase("Lower unit") ) {
                if (lowInf.length()==0) lowInf = value;
            }
            else        // surf.lowZone
            if (label.equalsIgnoreCase("Lower dictionary ID")) {
                lowZone = Integer.parseInt(value);continue;
            }
            else        // surf.uppInf
            if (label.equalsIgnoreCase("Upper informal unit")) {
                uppInf = value;continue;
            }
            else        // surf.lowInf
            if (label.equalsIgnoreCase("Lower informal unit")) {
                lowInf = value;continue;
            }
            else        // surf.qUzone
            if (label.equalsIgnoreCase("Upper questionable")) {
                qUzone = value.equalsIgnoreCase("YES");continue;
            }
            else        // surf.qLzone
            if (label.equalsIgnoreCase("Lower questionable")) {
                qLzone = value.equalsIgnoreCase("YES");continue;
            }
            else        // refers to a sample ID
            if (label.equalsIgnoreCase("Maximum Flooding Surface ID")) {
                mfsID = Integer.parseInt(value);continue;
            }
            else        // refers to a sample ID
            if( label.equalsIgnoreCase( "Transgressive Surface ID" ) ) {
                tsID = Integer.parseInt (value);continue;
            }
            else
            if( label.equalsIgnoreCase( "Modified" ) ) {
                try {
                    // An unparseable date falls back to the current time, and the created time is
                    // set equal to the modified time.
                    audit.modified = SB.df.parse( value );
                }
                catch( ParseException ex ) {
                    audit.modified = new Date(); // Currenttime
                }
                audit.created  = audit.modified;
            }
            else
            if( label.equalsIgnoreCase( "Modifier" ) ) {
                // An unknown modifier name is added as a new user ID; the creator is then set to
                // the same user.
                if( ws.getUser( value ) == null )
                    audit.modifier = ws.getAddUserID( value );
                else
                    audit.modifier = ws.getUser( value ).getUsrID();
                audit.creator = audit.modifier;
            }
        }
        // An unknown scheme ID falls back to the "Sequences" scheme, which is created when
        // missing; units are loaded only on this fallback path.
        IGDScheme scheme = ws.getIGDScheme (schID);
        if (scheme == null) {
            scheme = ws.getIGDScheme ("Sequences", IGDInterval.IGD_SEQUENCE);
            if (scheme == null) {
                scheme = ws.addIGDScheme (IGDInterval.IGD_SEQUENCE, "Sequences", "");
            }
            scheme.loadUnits ();
        }
        // Called for its loading side effect, so the `getSQPick` checks below also see picks
        // already stored for the interpretation.
        well.getInterp(interpID).getSQPicks();//Load from database
        Surface.SurfaceType defaultSurfaceType = Surface.SurfaceType.SB;
        // The question is asked only for a section without an MFS ID, and at most once. Once any
        // section has an MFS ID, `askedSequenceMFS` is set without asking, so later sections
        // without one keep `useSequenceMFS` false and use SB.
        if( mfsID == 0 ) {//No MFS found in file
            if( !askedSequenceMFS ) {//Ask what to assume
                int opt = JOptionPane.showConfirmDialog( null, "Assume sequences are bounded by Maximum Flooding Surfaces (MFSs)?\nPress 'Yes' for Galloway, press 'No' for Vail."
                                                       , "DEX Sequences"
                                                       , JOptionPane.YES_NO_OPTION
                                                       , JOptionPane.QUESTION_MESSAGE
                                                       );
                if( opt == JOptionPane.YES_OPTION ) {
                    useSequenceMFS = true;
                }
                askedSequenceMFS = true;
            }
            if( useSequenceMFS ) {
                defaultSurfaceType = Surface.SurfaceType.MFS;
            }
        }
        else {//MFS found
            askedSequenceMFS = true;
        }

        // surf.topSmpID - topBnd
        Sample topSample = well.getSample( topID );
        if( topSample == null ) {
            topSample = duplicateSamples.get( topID );
        }
        if( topSample == null ) {
            System.out.println("Top sample (ID="+ topID +") null for interval: "+ this +" in well: "+ well );
        }
        else if( well.getInterp( interpID ).getSQPick( topSample ) == null ) {
            Surface surface = null;
            IGDUnit unit = null;
            // Name is the unit text plus the surface type, e.g. "S1 SB". It is replaced by the
            // dictionary unit's name when `uppZone` resolves. The surface is looked up by name and
            // type and created when absent, with its type parsed from the name and SB as the
            // default.
            String surfaceName = uppInf +" "+ defaultSurfaceType.name ();
            if (uppZone > 0) {
                unit = scheme.findUnit( uppZone );
                if( unit != null ) {
                    surfaceName = unit.getName () + " "+defaultSurfaceType.name ();
                }
            }
            surface = scheme.getSurface (surfaceName, defaultSurfaceType);
            if (surface == null) {
                try {
                    surface = scheme.addSurface (new Surface.Builder (scheme.getDatabase ())
                                                            .name (surfaceName)
                                                            .type (Surface.SurfaceType.parseType (surfaceName, Surface.SurfaceType.SB)))
                    ;
                }
                catch (InvalidFieldException e) {e.printStackTrace ();}
            }
            well.getInterp( interpID ).addSQPick( well, topSample, surface, uppInf, qUzone, topBnd );
        }

        // surf.baseSmpID - baseBnd
        Sample baseSample = well.getSample( baseID );
        if( baseSample == null ) {
            baseSample = duplicateSamples.get( baseID );
        }
        if( baseSample == null ) {
            System.out.println("Base sample (ID="+ baseID +") null for interval: "+ this +" in well: "+ well );
        }
        else if( baseSample != topSample ) {
            if( well.getInterp( interpID ).getSQPick( baseSample ) == null ) {
                Surface surface = null;
                IGDUnit unit = null;
                // The lower unit name is used when present, otherwise the upper one. The
                // dictionary unit comes from `lowZone` if set, else `uppZone`, but only when
                // `uppZone` is above zero.
                String surfaceName = ( lowInf.length() > 0 ? lowInf : uppInf ) + " "+defaultSurfaceType.name ();
                if (uppZone > 0) {
                    if( lowZone > 0 )
                        unit = scheme.findUnit( lowZone );
                    else
                        unit = scheme.findUnit( uppZone );
                    if( unit != null ) {
                        surfaceName = unit.getName () + " "+defaultSurfaceType.name ();
                    }
                }
                surface = scheme.getSurface (surfaceName, defaultSurfaceType);
                if (surface == null) {
                    try {
                        surface = scheme.addSurface (new Surface.Builder (scheme.getDatabase ())
                                                                .name (surfaceName)
                                                                .type (Surface.SurfaceType.parseType (surfaceName, Surface.SurfaceType.SB)))
                        ;
                    }
                    catch (InvalidFieldException e) {e.printStackTrace ();}
                }
                well.getInterp( interpID ).addSQPick( well, baseSample, surface, lowInf, qLzone, baseBnd );
            }
        }

        // surf.ID - mfsSmpID (3)
        if (mfsID > 0) {
            Sample mfsSample = well.getSample( mfsID );
            if( mfsSample == null ) {
                mfsSample = duplicateSamples.get( mfsID );
            }
            if( mfsSample == null ) {
                System.out.println("MFS sample (ID="+ mfsID +") null for interval: "+ this +" in well: "+ well );
            }
            else if( well.getInterp( interpID ).getSQPick( mfsSample ) == null ) {
                Surface surface = null;
                IGDUnit unit = null;
                String surfaceName = uppInf +" MFS";
                if (uppZone > 0) {
                    unit = scheme.findUnit( uppZone );
                    if( unit != null ) {
                        surfaceName = unit.getName () + " MFS";
                    }
                }
                surface = scheme.getSurface (surfaceName, Surface.SurfaceType.MFS);
                if (surface == null) {
                    try {
                        surface = scheme.addSurface (new Surface.Builder (scheme.getDatabase ())
                                                                .name (surfaceName)
                                                                .type (Surface.SurfaceType.parseType (surfaceName, Surface.SurfaceType.SB)))
                        ;
                    }
                    catch (InvalidFieldException e) {e.printStackTrace ();}
                }
                well.getInterp( interpID ).addSQPick( well, mfsSample, surface, uppInf, qUzone, 3 );
            }
        }

        // surf.ID - tsSmpID (2)
        if( tsID > 0 ) {
            Sample tsSample = well.getSample( tsID );
            if( tsSample == null ) {
                tsSample = duplicateSamples.get( tsID );
            }
            if( tsSample == null ) {
                System.out.println("TS sample (ID="+ tsID +") null for interval: "+ this +" in well: "+ well );
            }
            else if( well.getInterp( interpID ).getSQPick( tsSample ) == null ) {
                Surface surface = null;
                IGDUnit unit = null;
                String surfaceName = ( lowInf.length() > 0 ? lowInf : uppInf ) +" TS";
                if (uppZone > 0) {
                    if( lowZone > 0 )
                        unit = scheme.findUnit( lowZone );
                    else
                        unit = scheme.findUnit( uppZone );
                    if( unit != null ) {
                        surfaceName = unit.getName () + " TS";
                    }
                }
                surface = scheme.getSurface (surfaceName, Surface.SurfaceType.TS);
                if (surface == null) {
                    try {
                        surface = scheme.addSurface (new Surface.Builder (scheme.getDatabase ())
                                                                .name (surfaceName)
                                                                .type (Surface.SurfaceType.parseType (surfaceName, Surface.SurfaceType.TS)))
                        ;
                    }
                    catch (InvalidFieldException e) {e.printStackTrace ();}
                }
                well.getInterp( interpID ).addSQPick( well, tsSample, surface, lowInf, qUzone, 2 );
            }
        }
        // Recorded even when every sample lookup failed and no pick was added.
        addDataType( SBdb.DTSQPICK );
    }

    final void parseIGDEnv(DEXsection section, Well well, int interpID)
            throws SBException, SQLException {
        IGDIntervalEnv zone = IGDIntervalEnv.parse (section, ws, well, duplicateSamples);
        zone.status = SbugsStatus.NOTSTORED;
        well.getInterp(interpID).insertEnv(zone);
        addDataType(IGDInterval.igdType2dType(IGDInterval.IGD_ENVIRONMENT));
    }

   /**
    * Needs `well` to be set, so a HEADER must come before any SAMPLE section. Header units are
    * applied to samples only when the header did not set them.
    */
   final Sample parseSample (DEXsection section, int [] wellAbn) throws SBException, SQLException {
       Sample sample = Sample.parseSample (ws, lithdesc, section, well.getType ()
                                        , well, dataTypes, wellAbn
                                        , !this.setWellHeaderUnits, duplicateSamples);
       addDataType(SBdb.DTSAMPLES);
       return sample;
   }

    /** Adds a class, keeping the classes in low bound order. */
    private static void addAbnEntry (AbundanceSchemeImpl abn, String abr, String name, int bound, int oVal) {
        abn.addEntry (new AbundanceScheme.AbundanceSchemeEntry (name, abr, bound, oVal));
        abn.sortEntries ();
    }

    /**
     * Writes the label lines that `parseAbnScheme` reads back. Each category is introduced by a
     * 1-based "Category number" line, followed by indented ':' lines whose indentation
     * `readSection` trims away.
     */
    private static void writeAbnScheme (FileWriter out, String eol, AbundanceScheme abn) throws IOException {
        out.write ("Scheme ID = " + abn.getAbnSchID () + eol);
        out.write ("Scheme name = " + abn.getName () + eol);
        out.write ("Number of categories = " + abn.getEntryCount () + eol);
        for (int i = 0; i < abn.getEntryCount (); i++) {
            AbundanceScheme.AbundanceSchemeEntry entry = abn.getEntry (i);
            out.write ("  Category number = " + (i + 1) + eol);
            out.write ("    Name : " + entry.entryName () + eol);
            out.write ("    Entry : " + entry.abr () + eol);
            out.write ("    Low Bound : " + entry.lowBound () + eol);
            out.write ("    Output Value : " + entry.outputVal () + eol);
        }
        out.write (eol);
    }

    final void parseWellHeader (DEXsection section, Well well, int [] wellAbn) throws SBException {
       setWellHeaderUnits = well.getHeader ().parseDEX (section, wellAbn);
    }

    /**
     * The Name, Entry, Low Bound and Output Value lines of a category build up a pending entry.
     * That entry is added when the next Category number or Scheme ID line arrives, or at the end
     * of the section. Entries with no Entry value, or with "+", are skipped. A new Scheme ID
     * starts another scheme, so one section can carry several.
     */
    private void parseAbnScheme (DEXsection section) throws SBException, SQLException {
        AbundanceSchemeImpl abn = null;
        int val = 0, oVal = 0;
        String abnAbr = null, abnText = null;
        for (int i = 0; i < section.label.size (); i++) {
            String label = ((String) section.label.get (i)).toUpperCase ();
            String value = (String) section.value.get (i);
            if (label.equalsIgnoreCase ("Scheme ID")) {
                // The pending entry of the previous scheme is flushed into it before `abn` is
                // replaced by the new scheme.
                if (abnAbr != null && !abnAbr.equals ("+")) {
                    if (abn == null) {
                        throw new SBException ("Abundance scheme ID missing");
                    }
                    try {
                        addAbnEntry (abn, abnAbr, abnText, val, oVal);
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog (null, e.getMessage ());
                        e.printStackTrace ();
                    }
                    abnAbr = null;
                    val = 0;
                    oVal = 0;
                    abnText = null;
                }
                // The scheme is registered with the service as soon as its ID is read; later
                // Scheme name and category lines change this same object.
                abn = new AbundanceSchemeImpl (Integer.parseInt (value));
                System.out.println ("In DEX reader, adding abnScheme: " + abn.getName () + " ID = " + abn.getAbnSchID ());
                try {
                    ws.getAbundanceSchemeService ().addAbundanceScheme (abn);
                }
                catch (RuntimeException pe) {
                    throw new SBException ("PermissionException parsing AbnScheme: " + pe.getMessage (), pe);
                }
                continue;
            }
            if (label.equalsIgnoreCase ("Scheme name")) {
                if (abn == null) {
                    throw new SBException ("Abundance scheme ID missing");
                }
                abn.setName (value);
                continue;
            }
            if (label.equalsIgnoreCase ("Number of categories")) {
                continue;
            }
            if (label.equalsIgnoreCase ("Category number")) {
                if (abn == null) {
                    throw new SBException ("Abundance scheme ID missing");
                }
                if (abnAbr != null && !abnAbr.equals ("+")) {
                    try {
                        addAbnEntry (abn, abnAbr, abnText, val, oVal);
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog (null, e.getMessage ());
                        e.printStackTrace ();
                    }
                }
                abnAbr = null;
                val = 0;
                oVal = 0;
                abnText = null;
                continue;
            }
            if (label.equalsIgnoreCase ("Name")) {
                abnText = value;
                continue;
            }
            if (label.equalsIgnoreCase ("Entry")) {
                abnAbr = value;
                continue;
            }
            if (label.equalsIgnoreCase ("Low Bound")) {
                val = Integer.parseInt (value);
                continue;
            }
            if (label.equalsIgnoreCase ("Output Value")) {
                oVal = Integer.parseInt (value);
                continue;
            }
        }
        if (abnAbr != null && !abnAbr.equals ("+")) {
            if (abn == null) {
                throw new SBException ("Abundance scheme ID missing");
            }
            try {
                addAbnEntry (abn, abnAbr, abnText, val, oVal);
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog (null, e.getMessage ());
                e.printStackTrace ();
            }
        }
    }

    final void parseEnvScheme (DEXsection section) throws SBException, SQLException {
        EnvScheme scheme = new EnvScheme (section, ws);
        try {
            ws.addEnvScheme (scheme);
        }
        catch (SBPermissionException ex) {
            throw new SBException ("Permission exception adding env scheme to workspace");
        }
    }

    /**
     * A line "Species = ..." (with '=') starts a taxon and keeps the value as its donor string,
     * while "Species : ..." (with ':') sets the species name. The taxon built so far is added when
     * the next '=' species line arrives, or at the end. Example: "Species = X y", "Genus : X",
     * "Species : y" gives one taxon. `groupName` and `groupTaxa` may be null.
     */
    static void parseTaxa (SBdb ws, DEXsection section, StringBuffer groupName, List<Taxon> groupTaxa) throws SBException, SQLException {
        int donorID = 0, numericCode = 0;
        Genus.Builder genBuilder = new Genus.Builder ();
        Taxon.Builder txBuilder = new Taxon.Builder ();
        String donorString = null;
        String cat_mnem = "";
        for (int i = 0; i < section.label.size (); i++) {
            String label = ((String) section.label.get (i)).toUpperCase ();
            String value = (String) section.value.get (i);
            char sepChar = (Character) section.sepChar.get (i);
            if (label.equalsIgnoreCase ("Species") && sepChar == '=') {
                if (donorString != null) {
                    System.out.println ("Building: " + donorString);
                    Taxon taxon = ws.addTaxon (txBuilder,genBuilder,cat_mnem,donorID,donorString);
                    if (groupTaxa != null) {
                        groupTaxa.add (taxon);
                    }
                    if (numericCode > 0) {
                        System.out.println ("Can't process numeric Code: " + numericCode);
                    }
                }
                donorString = value;
                cat_mnem=""; numericCode = 0;
                genBuilder = new Genus.Builder ();
                txBuilder = new Taxon.Builder ();
                continue;
            }
            // A Code line is taken here as the category mnemonic, and the loop then moves to the
            // next line.
            if (label.equalsIgnoreCase ("Category")
               || label.equalsIgnoreCase ("Code")) {//Is sometimes category mnemonic string
                cat_mnem =  value;
            } else if (label.equalsIgnoreCase ("ID")) {
                donorID = Integer.parseInt (value);
                continue;
            }
            else if (label.equalsIgnoreCase("Pre-Genus qualifier")) {
                // Qualifier slots 0 to 3 belong to the genus builder, and 4 to 7 to the taxon
                // builder, in the order of the labels.
                genBuilder.qual(0, value);
                continue;
            }
            else if (label.equalsIgnoreCase("Genus")) {
                genBuilder.genusName(value);
                continue;
            }
            else if (label.equalsIgnoreCase("Post-Genus qualifier")) {
                genBuilder.qual(1, value);
                continue;
            }
            else if (label.equalsIgnoreCase("Pre-Subgenus qualifier")) {
                genBuilder.qual(2, value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Subgenus") ) {
                genBuilder.subGenus(value);
                continue;
            }
            else if (label.equalsIgnoreCase("Post-Subgenus qualifier") ) {
                genBuilder.qual (3, value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Pre-Species qualifier") ) {
                txBuilder.qual (4, value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Species") ) {
                // An empty species value is replaced before it reaches the builder.
                if (value==null || value.isEmpty ()) {
                    // A blank species string is stored as "."
                    value = ".";
                }
                txBuilder.species (value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Post-Species qualifier") ) {
                txBuilder.qual (5, value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Pre-Subspecies qualifier") ) {
                txBuilder.qual (6, value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Subspecies")) {
                txBuilder.subSpecies (value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Post-Subspecies qualifier") ) {
                txBuilder.qual(7, value);
                continue;
            }
            else if( label.equalsIgnoreCase( "Author" ) ) {
                txBuilder.author (value);
                continue;
            }
            else if( label.equalsIgnoreCase( "Year" ) ) {
                // model3 keeps no year for a taxon
                continue;
            }
            else if( label.equalsIgnoreCase( "Code" ) ) {
                numericCode = Integer.parseInt (value);
                continue;
            }
            else if (label.equalsIgnoreCase ("Alphanumeric Code" ) ) {
                txBuilder.alphaCode (value);
                continue;
            }
            else if (label.equalsIgnoreCase("Numeric Code")) {
                try {
                    // A non-numeric value is ignored, and a numeric code is only reported in a log
                    // line when the taxon is flushed in mid-section.
                    numericCode = Integer.parseInt (value);
                }
                catch (NumberFormatException e) {
                }
                continue;
            }
            else if (label.equalsIgnoreCase("Group name") && groupName != null) {
                // A later Group name line replaces an earlier one rather than appending to it.
                groupName.delete (0, groupName.length ());
                groupName.append (value);
                continue;
            }
        }
        if (donorString != null) {
            Taxon taxon = ws.addTaxon (txBuilder,genBuilder,cat_mnem,donorID,donorString);
            if (groupTaxa != null) {
                groupTaxa.add(taxon);
            }
        }
    }

    final void parseCompositeStandard (DEXsection section)
            throws SBException, SQLException {
        CompositeStandard cmpStd = new CompositeStandard(ws, section);
        ws.getCompositeStandards ().add (cmpStd);
    }

    final void parseEvents (DEXsection section) {
        System.out.println ("+++++Attempting to parseEvents+++++++");
    }

    /**
     * Keeps one entry per type code in `dataTypes`.
     */
    void addDataType (int dType) {
        if (!dataTypes.contains (new Integer (dType))) {
           dataTypes.add (new Integer (dType));
        }
    }

    /**
     * Writes the PROLOG section, taking the preparer and location from the licence and the date
     * from today's date in `df`, then a blank line.
     */
    public static void writeProlog (FileWriter out, String eol, LicenseCustomer licence) throws IOException, SQLException {
        out.write ("[PROLOG]"                  +eol
            + "File Format = DEX Paleo Data Exchange Format"+eol
            + "Software = StrataBugs v2.1" +eol
	    + "Data prepared by = "+ licence.getCompany ()+ eol
	    + "Location = "+ licence.getLocation () +eol
            + "Date Locale = C"+eol
            + "Date = "+ df.format (new Date ())+eol
            );
        out.write( eol );
    }

    /**
     * Sorts the caller's list in place with the genus comparator, which is given the species
     * comparator, and writes each taxon in that order; an empty list writes nothing, not even the
     * header.
     */
    final void writeSpecies (FileWriter out, List taxa, String eol, boolean usePref, int synScheme)
      throws IOException, SQLException, SBException {
        if( taxa.isEmpty() )
            return;
        out.write( "[SPECIES LIST]"+eol );
        Collections.sort (taxa, new TaxonCompareGenus (new TaxonCompareSpecies ()));
        Iterator it = taxa.iterator ();
        while (it.hasNext ()) {
            Taxon taxon = (Taxon)it.next ();
            taxon.writeDEX (out, eol, usePref, synScheme);
        }
        out.write( eol );
    }

    /**
     * Writing constructor: the output order is prolog, IGD schemes, palaeoenvironment schemes,
     * abundance schemes, wells with their samples and interpretations, the species list, and then
     * the end marker. `db` supplies only the licence, and `units` 'D' means each well is written
     * in its own units.
     */
    public DEXFile (FileWriter out, SBdb ws, SBdb db, Set dataTypes, char units, int interpID, boolean usePref, int synScheme) throws IOException, SQLException, SBException {
        writeProlog( out, eol, db.getLicenceCustomer () );
        int [] schemeTypes = {
           3, 4, 2
        };
        // IGD schemes are written grouped by the type codes in `schemeTypes`, in array order, and
        // each scheme has its units loaded first.
        for (int i = 0; i < schemeTypes.length; ++i) {
            Iterator it = ws.getIGDSchemes (schemeTypes [i]).iterator ();
            while (it.hasNext ()) {
                IGDScheme scheme = (IGDScheme)it.next ();
                scheme.loadUnits ();
                scheme.writeDEX (out, eol);
            }
        }
        Iterator it = ws.getEnvSchemes ().iterator ();
        while (it.hasNext ()) {
            EnvScheme scheme = (EnvScheme)it.next ();
            scheme.writeDEX (out, eol);
        }
        List<AbundanceScheme> abnSchemes = ws.getAbundanceSchemeService ().getAllAbundanceSchemes ();
        // A single section header is written for all abundance schemes; the blank lines between
        // them do not end the section on reading, and `parseAbnScheme` splits the schemes at each
        // Scheme ID.
        if (abnSchemes.size () > 0) {
            out.write ("[ABUNDANCE FORMAT]" + eol);
        }
        for (AbundanceScheme abn: abnSchemes) {
            writeAbnScheme (out, eol, abn);
            out.write(eol);
        }
        // Nothing in this constructor adds to `taxa` except `sample.writeDEX`, the only call that
        // receives it before `writeSpecies`.
        LinkedList taxa = new LinkedList ();
        Well outWell = null;
        Iterator<Well> itWell = ws.getWellIterator();
        while (itWell.hasNext()) {
            outWell = itWell.next ();
            char outputUnits = units == 'D' ? outWell.getWellUnits () : units;
            outWell.writeDEX (out, eol, true, df, dataTypes, outputUnits);
            WellInterp interp = null;
            // Interpretation data is written only when that interpretation is already loaded for
            // the well, and then it follows the well's samples.
            if (outWell.hasInterpLoaded (interpID)) {
                interp = outWell.getInterp (interpID);
            }
            Sample sample = null;
            Iterator<Sample> enSamp = outWell.getSamples ().iterator ();
            while (enSamp.hasNext ()) {
                boolean sampleIsUsed = false;
                sample = enSamp.next ();
                Iterator en2 = dataTypes.iterator ();
                while (en2.hasNext ()) {
                    int columnType = ((Integer)en2.next ()).intValue ();
                    // A sample counts as used when the samples column is selected, or when a
                    // selected discipline column has data in it. The scan stops at the first such
                    // match.
                    switch (columnType) {
                      case SBdb.DTSAMPLES:
                        sampleIsUsed = true;
                        break;
                      case SBdb.DTMICRO:
                      case SBdb.DTNANNO:
                      case SBdb.DTPALY:
                      case SBdb.DTMACRO:
                        if (sample.hasDisciplineData (SBdb.dt2discID (columnType))) {
                            sampleIsUsed = true;
                        }
                        break;
                      default:
                    }
                    if (sampleIsUsed) break;
                }
                if (!sampleIsUsed) {
                    // The interpretation is asked only when no column already marked the sample as
                    // used.
                    if (interp != null && interp.sampleIsUsed (sample.getSampID (), dataTypes)) {
                        sampleIsUsed = true;
                    }
                }
                // A sample is still written when it has age data or at least one lithology entry,
                // even if no selected column uses it.
                if ((sampleIsUsed || sample.hasAgeData (interp) || sample.getLithology().getLithology().size () > 0)) {
                    sample.writeDEX (out, dataTypes, true, true, taxa, outputUnits, eol, df);
                }
            }
            if (interp != null) {
                interp.writeDEX (out, outputUnits, eol, dataTypes);
            }
        }
        writeSpecies( out, taxa, eol, usePref, synScheme );
        // Written last, so reading the file back sets `eofIncluded` and raises no missing-marker
        // warning.
        out.write( "[END OF FILE]" +eol );
    }
}
