/*
 * Represents one named zone of a stratigraphic interpretation in a well: a span from a top sample
 * to a base sample at one hierarchy level of an IGD scheme, with upper and optional lower unit
 * names, dictionary unit IDs, boundary codes, questionable flags, a separator and analysts for
 * each end. Zones come from DEX file sections, XML elements, database rows (loadAll, load) or the
 * Builder, whose validateFields normalises the values and checks unit references against the
 * scheme before a zone is constructed. Copy constructors move zones between a workspace and the
 * main database, translating scheme, unit and analyst IDs through their links. The static
 * hierNames cache must be filled by loadHierNames before level names are looked up. Setters that
 * change a zone's key or names only work while its database is not connected.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.scheme.IgdType;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.wellinterp.StratigraphicInterval;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Class defining zones in interpretations.
 *
 */
public class IGDIntervalZone extends IGDInterval implements SortEntry {

    private static final Logger LOGGER = Logger.getLogger(IGDIntervalZone.class.getName());

    /**
     * Boundary codes stored in top_bnd and base_bnd; codes 1 to 8 line up with bnds so that code n
     * has text bnds[n - 1], while INHERITED (0) has no text and getBoundary reports it as
     * "Unknown".
     */
    public static final int INHERITED = 0;
    public static final int POSS = 1;
    public static final int PROB = 2;
    public static final int CONF = 3;
    public static final int UNCF = 4;
    public static final int QUNCF = 5;
    public static final int FAULT = 6;
    public static final int QFAULT = 7;
    public static final int RFAULT = 8;

    /**
     * Text names in code order, index i holding code i + 1; getBoundaryTypeFromString and
     * getBoundary both convert through this ordering, so reordering or inserting entries changes
     * which text a stored code maps to.
     */
    public static final String[] bnds = {"Possible", "Probable", "Confident", "Unconformable", "?Unconformable", "Fault", "?Fault", "ReverseFault"};
    /**
     * Built-in level names per IGD type, used wherever the database supplies none; the extended
     * map holds a finer eight-level chronostratigraphic set that replaces the two-level default
     * when extendedSet is requested.
     */
    private static final HashMap<Integer, String[]> defaultHierNames;
    private static final HashMap<Integer, String[]> defaultHierNamesExtended;

    @Override
    public String getItemDesc() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getItemDescPlural() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Names the two ends of a zone; toString gives the display text "Top" or "Base".
     */
    public enum BoundaryType {

        TOP("Top"), BASE("Base");
        String descr;

        BoundaryType(String descr) {
            this.descr = descr;
        }

        @Override
        public String toString() {
            return descr;
        }
    }

    /**
     * Utility method for identifying unconformabilities
     *
     * @param bnd IGD boundary type code
     * @return true when boundary implies unconformity
     */
    public static boolean isUnconformableBnd(int bnd) {
        // Only UNCF and QUNCF qualify; fault codes are not counted here, so callers wanting either
        // kind use isDisconformableBnd.
        return bnd == UNCF || bnd == QUNCF;
    }

    /**
     * Utility method for identifying disconformabilities: unconformabilities or
     * faults
     *
     * @param bnd IGD boundary type code
     * @return true when boundary implies unconformity
     */
    public static boolean isDisconformableBnd(int bnd) {
        // True for exactly five codes: UNCF, QUNCF, FAULT, QFAULT and RFAULT; INHERITED, POSS,
        // PROB and CONF give false.
        return isUnconformableBnd(bnd) || isFaultBnd(bnd);
    }

    /**
     * True for the three fault codes, the questionable and reverse faults included.
     */
    public static boolean isFaultBnd(int bnd) {
        return bnd == FAULT || bnd == QFAULT || bnd == RFAULT;
    }

    /**
     * Only the codes whose text starts with '?', QUNCF and QFAULT, give true.
     */
    public static boolean isQuestionableBnd(int bnd) {
        return bnd == QUNCF || bnd == QFAULT;
    }

    /**
     * Boundary codes for the two ends, defaulting to PROB as in the Builder; the DEX and XML
     * readers also fall back to PROB for unrecognised boundary text.
     */
    private int topBnd = PROB, baseBnd = PROB;
    /**
     * Zero means no scheme: getSchemeName then returns an empty string and validateFields rejects
     * the zone.
     */
    private int schID = 0;       //Scheme ID in interpretation

    /**
     * One-based index into the level names for igdType; zero means no level was recognised.
     */
    private int hier;            //Hierarchy number in scheme
    /**
     * When set, the upper name is shown with a leading '?'.
     */
    private boolean qUzone = false;
    /**
     * Dictionary unit ID of the upper name in the scheme; 0 means no unit link and is stored as
     * NULL.
     */
    private int uppZone = 0;
    /**
     * Upper name as displayed; it may differ from the dictionary unit's own name, in which case
     * the DEX and XML writers output both.
     */
    private String uppInf = "";
    /**
     * Text placed between the upper and lower names; null or empty is treated as "-" in labels and
     * in conflict checks.
     */
    private String sep = "-";
    private boolean qLzone = false;
    /**
     * Lower dictionary unit ID; 0, or a value equal to uppZone, means the zone covers a single
     * unit.
     */
    private int lowZone = 0;
    /**
     * Lower name; empty, or equal to uppInf, means no distinct lower unit, which drops the
     * separator from labels.
     */
    private String lowInf = "";
    /**
     * User IDs of the analysts for the top and base samples; 0 means none, and the Builder keeps
     * them only for biozones.
     */
    private int topAnalyst;
    private int baseAnalyst;

    /**
     * Level names per IGD type shared by all zones, filled once by loadHierNames and changed by
     * updateHierNames; getHierNumber, getHierName and getHierNames read it directly and throw
     * NullPointerException before it is loaded.
     */
    private static HashMap<Integer, String[]> hierNames;

    /**
     * Initializes default hier names.
     */
    static {
        // Lithostratigraphy has eight levels, biozones, sequences and chrons three each, and
        // chronostratigraphy two by default or eight in the extended set; getNHier reports these
        // lengths.
        defaultHierNames = new HashMap<>();
        defaultHierNames.put(IGD_CHRONOSTRAT, new String[]{"Period/Epoch", "Age"});
        defaultHierNames.put(IGD_LITHOSTRAT, new String[]{"Supergroup", "Group", "Subgroup", "Formation", "Member", "Unit", "Subunit", "Bed"});
        defaultHierNames.put(IGD_BIOZONE, new String[]{"Super Zone", "Zone", "Sub Zone"});
        defaultHierNames.put(IGD_SEQUENCE, new String[]{"Megasequence", "Sequence", "Sub Sequence"});
        defaultHierNames.put(IGD_CHRON, new String[]{"Series", "Chron", "Sub Chron"});
        defaultHierNamesExtended = new HashMap<>();
        defaultHierNamesExtended.put(IGD_CHRONOSTRAT, new String[]{"Eon", "Era",
            "Period", "Sub Period", "Epoch", "Sub Epoch",
            "Age", "Sub Age"});
    }

    /**
     * Constructor to create an interval zone from a DEX file section.
     *
     * @param ws Workspace database object
     * @param section DEX section describing the zone
     * @param well well holding the zone samples
     * @param dups samples with duplicate IDs, keyed by their ID
     * @throws java.sql.SQLException
     * @throws SBException
     */
    IGDIntervalZone(SBdb ws, DEXFile.DEXsection section, Well well, HashMap<Integer, Sample> dups)
            throws SQLException, SBException {
        // Reads the section's label/value pairs in order, matching labels case-insensitively, then
        // resolves samples, analysts, the scheme and any missing dictionary units.
        super(ws);
        String biozoneDataName = null;
        int topID = 0;
        int baseID = 0;
        hier = 0;
        for (int i = 0; i < section.label.size(); i++) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = (String) section.value.get(i);
            if (label.equalsIgnoreCase("Type")) {
                // The hierarchy lookup further down uses whatever igdType holds when the level
                // label is reached, so Type must come before that label.
                igdType = IGDInterval.getIGDType(value);
            } else if (label.equalsIgnoreCase("Biozone data")) {
                biozoneDataName = value;
            } else if (label.equalsIgnoreCase("Top sample ID")) {
                // Numeric values go through Integer.parseInt, so a non-numeric ID throws
                // NumberFormatException out of the constructor.
                topID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Base sample ID")) {
                baseID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Top analyst")) {
                // An analyst abbreviation unknown to the database is added through getAddUserID
                // rather than dropped.
                if (sbdb.getUser(value) == null) {
                    topAnalyst = sbdb.getAddUserID(value);
                } else {
                    topAnalyst = sbdb.getUser(value).getUsrID();
                }
            } else if (label.equalsIgnoreCase("Base analyst")) {
                if (sbdb.getUser(value) == null) {
                    baseAnalyst = sbdb.getAddUserID(value);
                } else {
                    baseAnalyst = sbdb.getUser(value).getUsrID();
                }
            } else if (label.equalsIgnoreCase("Scheme ID")) {
                schID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Upper boundary")) {
                topBnd = getBoundaryTypeFromString(value);
            } else if (label.equalsIgnoreCase("Lower boundary")) {
                baseBnd = getBoundaryTypeFromString(value);
            } else if (label.equalsIgnoreCase("Upper unit")) {
                // Upper unit only fills an empty name, while Upper informal unit always
                // overwrites, so when a section carries both lines the informal name is kept in
                // either order; writeDEX depends on this when it writes both.
                if (uppInf.length() == 0) {
                    uppInf = value;
                }
            } else if (label.equalsIgnoreCase("Upper dictionary ID")) {
                uppZone = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Lower unit")) {
                if (lowInf.length() == 0) {
                    lowInf = value;
                }
            } else if (label.equalsIgnoreCase("Lower dictionary ID")) {
                lowZone = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Upper informal unit")) {
                uppInf = value;
            } else if (label.equalsIgnoreCase("Lower informal unit")) {
                lowInf = value;
            } else if (label.equalsIgnoreCase("Upper questionable")) {
                // Only the text YES, in any case, sets the flag; writeDEX writes Yes or No.
                qUzone = value.equalsIgnoreCase("YES");
            } else if (label.equalsIgnoreCase("Lower questionable")) {
                qLzone = value.equalsIgnoreCase("YES");
            } else if (hier == 0) {
                //first unrecognised label is the hierarchy name
                if (igdType == IGD_CHRONOSTRAT && label.equalsIgnoreCase("Period/Epoch")) {
                    // The label of the first plain chronostratigraphic level becomes Epoch so the
                    // extended lookup below can resolve it: with database names equal to the
                    // defaults, "EPOCH" matches extended slot 5, the default level from
                    // getDefaultHier.
                    label = "Epoch";
                }
                // A name that matches no level leaves hier at 0, so the next unrecognised label is
                // tried as the level name. Because this branch precedes Modified and Modifier,
                // those two labels are only read once hier is non-zero.
                hier = getHierNumber(igdType, label, true);
                // For biozones a label of Scheme forces level 2, overriding whatever the lookup
                // returned.
                if (igdType == IGD_BIOZONE && label.equalsIgnoreCase("Scheme")) {
                    hier = 2;
                }
            } else if (label.equalsIgnoreCase("Modified")) {
                try {
                    // An unparseable date falls back to the current time; created is set equal to
                    // modified because only one timestamp is read.
                    audit.modified = SB.df.parse(value);
                } catch (ParseException ex) {
                    audit.modified = new Date();
                }
                audit.created = audit.modified;
            } else if (label.equalsIgnoreCase("Modifier")) {
                if (sbdb.getUser(value) == null) {
                    audit.modifier = sbdb.getAddUserID(value);
                } else {
                    audit.modifier = sbdb.getUser(value).getUsrID();
                }
                audit.creator = audit.modifier;
            }
        }
        // Each sample is looked up by ID in the well first, then among duplicate-ID samples
        // supplied by the caller; one missing from both leaves the field null and only logs a
        // warning.
        topSample = well.getSample(topID);
        if (topSample == null) {
            if ((topSample = dups.get(topID)) == null) {
                LOGGER.log(Level.WARNING,
                        "Top sample (ID=" + topID + ") null for interval: " + this + " in well: " + well);
            } else {
                LOGGER.log(Level.INFO, "Duplicate sample ID fixed: " + topID);
            }
        }
        baseSample = well.getSample(baseID);
        if (baseSample == null) {
            if ((baseSample = dups.get(baseID)) == null) {
                LOGGER.log(Level.WARNING,
                        "Base sample (ID=" + baseID + ") null for interval: " + this + " in well: " + well);
            } else {
                LOGGER.log(Level.INFO, "Duplicate sample ID fixed: " + baseID);
            }
        }
        // For biozones with no analyst line, the sample's donor analyst abbreviation is used; this
        // lookup calls getUser directly, so the abbreviation must already be a known user.
        if (igdType == IGD_BIOZONE) {
            if (topSample != null && topAnalyst == 0 && topSample.donorAnalyst != null
                    && topSample.donorAnalyst.length() > 0) {
                topAnalyst = sbdb.getUser(topSample.donorAnalyst).getUsrID();
            }
            if (baseSample != null && baseAnalyst == 0 && baseSample.donorAnalyst != null
                    && baseSample.donorAnalyst.length() > 0) {
                baseAnalyst = sbdb.getUser(baseSample.donorAnalyst).getUsrID();
            }
        }
        IGDScheme scheme = null;
        // With no scheme ID but a biozone data name, the scheme is found by name and type, or else
        // created and registered under a new ID.
        if (schID == 0 && biozoneDataName != null) {
            scheme = sbdb.getIGDScheme(biozoneDataName, igdType);
            if (scheme != null) {
                schID = scheme.getID();
            } else {
                Discipline disc;
                // The discipline is guessed from the upper-cased name: a name containing NANNO,
                // for example, gives NANNO, and a name with none of the three keys gives PALY.
                // MICRO is tested first, so a name containing both MICRO and NANNO gives MICRO.
                if (biozoneDataName.toUpperCase().contains("MICRO")) {
                    disc = Discipline.MICRO;
                } else if (biozoneDataName.toUpperCase().contains("NANNO")) {
                    disc = Discipline.NANNO;
                } else if (biozoneDataName.toUpperCase().contains("MACRO")) {
                    disc = Discipline.MACRO;
                } else {
                    disc = Discipline.PALY;
                }
                scheme = new IGDScheme(sbdb, igdType, biozoneDataName, "", disc, null, 0);
                //find a free scheme ID counting down from 999
                schID = 999;
                // The countdown stops at 0, so if every ID from 999 down to 1 is taken the scheme
                // is registered with ID 0.
                while (sbdb.getIGDScheme(schID) != null && schID > 0) {
                    schID--;
                }
                scheme.setSchID(schID);
                sbdb.addIGDScheme(scheme);
            }
        }
        // A positive ID is resolved by ID, then by the biozone data name; if both fail, a
        // placeholder scheme is created under that same ID so the zone's units can still be
        // attached.
        if (schID > 0) {
            scheme = sbdb.getIGDScheme(schID);
            if (scheme == null && biozoneDataName != null) {
                scheme = sbdb.getIGDScheme(biozoneDataName, igdType);
                if (scheme != null) {
                    schID = scheme.getID();
                }
            }
            if (scheme == null) {
                // The placeholder is named after the type and the ID, such as "... scheme not in
                // DEX file, ID=12", unless a biozone data name is available.
                String name = IGDInterval.getIGDName(igdType) + " scheme not in DEX file, ID=" + schID;
                if (biozoneDataName != null) {
                    scheme = sbdb.getIGDScheme(biozoneDataName, igdType);
                    name = biozoneDataName;
                }
                if (scheme == null) {
                    // Placeholder biozone schemes get the MICRO discipline and sequence schemes
                    // the DEPOSITIONAL type; other types get neither.
                    Discipline disc = igdType == IGD_BIOZONE ? Discipline.MICRO : null;
                    IGDScheme.SequenceType sqType = igdType == IGD_SEQUENCE ? IGDScheme.SequenceType.DEPOSITIONAL : null;
                    scheme = new IGDScheme(sbdb, igdType, name, "", disc, sqType, 0);
                    scheme.setSchID(schID);
                    sbdb.addIGDScheme(scheme);
                }
            }
        }
        // A dictionary unit the zone refers to but the scheme lacks, by ID and by name, is added
        // with the zone's name and level so that later lookups by uppZone and lowZone find it.
        if (scheme != null) {
            if (uppZone > 0) {
                IGDUnitBase unit = scheme.findUnitBase(uppZone);
                if (unit == null) {
                    unit = scheme.findUnitBase(uppInf);
                    if (unit == null) {
                        try {
                            IGDUnitBase.Builder builder;
                            // Lithostratigraphic schemes take LithostratUnit builders; every other
                            // type uses the plain IGDUnit builder.
                            switch (scheme.getIGDType()) {
                                case IGD_LITHOSTRAT:
                                    builder = new LithostratUnit.Builder(sbdb);
                                    break;
                                default:
                                    builder = new IGDUnit.Builder(sbdb);
                                    break;
                            }
                            // The unit is added under the DEX dictionary ID, so uppZone points at
                            // it.
                            scheme.addUnit(builder.name(uppInf).hier(hier), uppZone);
                        } catch (InvalidFieldException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (lowZone > 0) {
                // Same steps for the lower unit, named from lowInf.
                IGDUnitBase unit = scheme.findUnitBase(lowZone);
                if (unit == null) {
                    unit = scheme.findUnitBase(lowInf);
                    if (unit == null) {
                        try {
                            IGDUnitBase.Builder builder;
                            switch (scheme.getIGDType()) {
                                case IGD_LITHOSTRAT:
                                    builder = new LithostratUnit.Builder(sbdb);
                                    break;
                                default:
                                    builder = new IGDUnit.Builder(sbdb);
                                    break;
                            }
                            scheme.addUnit(builder.name(lowInf).hier(hier), lowZone);
                        } catch (InvalidFieldException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getSchID() {
        return schID;
    }

    public boolean getQUzone() {
        return qUzone;
    }

    public boolean getQLzone() {
        return qLzone;
    }

    public int getHier() {
        return hier;
    }

    /**
     * Needs loadHierNames to have run and hier between 1 and the level count, since getHierName
     * indexes the cached array directly.
     */
    public String getHierString() {
        return getHierName(igdType, hier);
    }

    /**
     * Method to return a sort stamp
     *
     * @return Sort stamp for the zone
     */
    @Override
    public String getSortEntry() {
        // Builds "type-topSort-hier-baseSort-schemeName" using the linked scheme name; type 2,
        // hier 3 and scheme Z give "2-<top>-3-<base>-Z". Informal names are not in the key, so
        // differently named zones over the same samples sort together. A failed scheme lookup is
        // swallowed and leaves the name empty; both samples must be non-null.
        String schemeName = "";
        try {
            schemeName = getSchemeName(true);
        } catch (Exception e) {
        }
        return igdType + "-" + topSample.getSortEntry() + "-" + hier + "-" + baseSample.getSortEntry()
                + "-" + schemeName;
    }

    /**
     * Gets IGD scheme name for this zone
     *
     * @return IGD scheme name
     * @throws java.sql.SQLException on database error
     * @throws SBException on traverse error in link recursion
     */
    public String getSchemeName() throws SQLException, SBException {
        return getSchemeName(false);
    }

    /**
     * Passes includeLink false, so only the linked name is returned when a link exists.
     */
    public String getSchemeName(boolean useLink) throws SQLException, SBException {
        return getSchemeName(useLink, false);
    }

    /**
     * Gets IGD scheme name for this zone
     *
     * @param useLink true for use of linked scheme name
     * @param includeLink true to include the scheme name when it differs from
     * the link name
     * @return IGD scheme name
     * @throws java.sql.SQLException on database error
     * @throws SBException on traverse error in link recursion
     */
    public String getSchemeName(boolean useLink, boolean includeLink) throws SQLException, SBException {
        // Zero or negative IDs give an empty string; an ID that cannot be resolved, or a zone
        // without a database, gives "Scheme ID = n" so the ID stays visible.
        if (schID > 0) {
            if (sbdb != null) {
                IGDScheme scheme = sbdb.getIGDScheme(schID);
                if (scheme != null) {
                    if (useLink && scheme.getLink() != null) {
                        // With includeLink and differing names both are shown as "Local ->
                        // Linked"; identical names collapse to one.
                        if (includeLink && !scheme.toString().equals(scheme.getLink().toString())) {
                            return scheme.toString() + " -> " + scheme.getLink().toString();
                        }
                        return scheme.getLink().toString();
                    } else {
                        return scheme.toString();
                    }
                }
            }
            return "Scheme ID = " + schID;
        }
        return "";
    }

    /**
     * Gets the upper unit for this zone
     *
     * @param useLink true if linked units required
     * @return the upper unit, from the linked scheme if required
     * @throws java.sql.SQLException
     */
    public IGDUnit getUppUnit(boolean useLink) throws SQLException {
        // Returns null unless the zone has a scheme and an upper unit ID; with useLink the same
        // numeric unit ID is looked up in the linked scheme rather than following a unit link.
        if (schID > 0 && uppZone > 0 && sbdb != null) {
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme != null) {
                if (useLink && scheme.getLink() != null) {
                    return scheme.getLink().findUnit(uppZone);
                }
                return scheme.findUnit(uppZone);
            }
        }
        return null;
    }

    /**
     * Gets the lower unit for this zone
     *
     * @param useLink true if linked units required
     * @return the lower unit, from the linked scheme if required
     * @throws java.sql.SQLException
     */
    public IGDUnit getLowUnit(boolean useLink) throws SQLException {
        // Mirrors getUppUnit for lowZone.
        if (schID > 0 && lowZone > 0 && sbdb != null) {
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme != null) {
                if (useLink && scheme.getLink() != null) {
                    return scheme.getLink().findUnit(lowZone);
                }
                return scheme.findUnit(lowZone);
            }
        }
        return null;
    }

    /**
     * Method for accessing top and base units associated with the zone
     *
     * @param upper True for upper unit colour, false for base unit
     * @return the colour associated with the upper or lower unit if one has
     * been configured
     * @throws java.sql.SQLException
     */
    public Color getUnitColour(boolean upper) throws SQLException {
        // Only the requested end's unit ID is consulted; an unset ID, a missing scheme or a
        // missing unit gives null, meaning no colour is configured.
        if ((upper && uppZone > 0) || (!upper && lowZone > 0)) {
            if (schID > 0 && sbdb != null) {
                IGDScheme scheme = sbdb.getIGDScheme(schID);
                if (scheme != null) {
                    scheme.loadUnits();
                    IGDUnitBase zoneUnit = scheme.findUnitBase(upper ? uppZone : lowZone);
                    if (zoneUnit != null) {
                        return zoneUnit.getColour();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets IGD top sample analyst user string for this zone
     *
     * @return IGD top sample analyst string
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public String getTopAnalystString() throws SQLException, SBException {
        // 0 gives an empty string; an ID without a user record gives the number itself, such as
        // "17", so conflicts can still be reported; otherwise the user's abbreviation.
        if (topAnalyst > 0) {
            Userdef user = sbdb.getUser(topAnalyst);
            if (user == null) {
                return "" + topAnalyst;
            } else {
                return user.getAbr();
            }
        }
        return "";
    }

    /**
     * Gets IGD base sample analyst user string for this zone
     *
     * @return IGD base sample analyst string
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public String getBaseAnalystString() throws SQLException, SBException {
        // Same rules as getTopAnalystString, for the base analyst.
        if (baseAnalyst > 0) {
            Userdef user = sbdb.getUser(baseAnalyst);
            if (user == null) {
                return "" + baseAnalyst;
            } else {
                return user.getAbr();
            }
        }
        return "";
    }

    public int getUppZone() {
        return uppZone;
    }

    public int getLowZone() {
        return lowZone;
    }

    public String getUppInf() {
        return uppInf;
    }

    public String getLowInf() {
        return lowInf;
    }

    public int getTopAnalyst() {
        return topAnalyst;
    }

    public int getBaseAnalyst() {
        return baseAnalyst;
    }

    /**
     * Text form of the code, so 3 gives "Confident"; codes outside 1 to 8 give "Unknown".
     */
    public String getTopBnd() {
        return getBoundary(topBnd);
    }

    public Boundary getTopBoundary() {
        return Boundary.getBnd(topBnd);
    }

    public Boundary getBaseBoundary() {
        return Boundary.getBnd(baseBnd);
    }

    public String getBaseBnd() {
        return getBoundary(baseBnd);
    }

    public int getTopBndInt() {
        return topBnd;
    }

    public int getBaseBndInt() {
        return baseBnd;
    }

    /**
     * Utility method to convert from IGD file text boundary to DB integer type
     *
     * @param bnd String representation of boundary type
     * @return The internal boundary code for the boundary type, "Probable" if
     * not recognised
     */
    static public int getBoundaryTypeFromString(String bnd) {
        // Case-insensitive match on bnds with index i mapping to code i + 1, so "fault" gives 6
        // (FAULT); anything else, the empty string included, gives PROB, and a null argument
        // throws NullPointerException.
        for (int i = 0; i < bnds.length; i++) {
            if (bnd.equalsIgnoreCase(bnds[i])) {
                return i + 1;
            }
        }
        return PROB;
    }

    /**
     * Matches short codes after upper-casing, so "qunc" gives QUNCF; unrecognised text gives CONF,
     * unlike getBoundaryTypeFromString, which defaults to PROB.
     */
    static int getBoundaryTypeFromAbr(String bnd) {
        bnd = bnd.toUpperCase();
        if (bnd.compareTo("POSS") == 0) {
            return IGDIntervalZone.POSS;
        }
        if (bnd.compareTo("PROB") == 0) {
            return IGDIntervalZone.PROB;
        }
        if (bnd.compareTo("CONF") == 0) {
            return IGDIntervalZone.CONF;
        }
        if (bnd.compareTo("UNCF") == 0) {
            return IGDIntervalZone.UNCF;
        }
        if (bnd.compareTo("QUNC") == 0) {
            return IGDIntervalZone.QUNCF;
        }
        if (bnd.compareTo("FAULT") == 0) {
            return IGDIntervalZone.FAULT;
        }
        if (bnd.compareTo("QFAULT") == 0) {
            return IGDIntervalZone.QFAULT;
        }
        return IGDIntervalZone.CONF;
    }

    static public String getBoundary(int bnd) {
        bnd--;                //so that the array is zero offset
        // INHERITED (0), negatives and anything above 8 fall outside the table and give "Unknown".
        if (bnd < 0 || bnd >= bnds.length) {
            return "Unknown";
        } else {
            return bnds[bnd];
        }
    }

    /**
     * Level count for a type: 8 for extended chronostratigraphy, 2 for plain chronostratigraphy,
     * and 1 for types without defaults. Only chronostratigraphy has an extended set, so
     * extendedSet changes nothing for the other types.
     */
    public static int getNHier(int igdType, boolean extendedSet) {
        if (extendedSet && defaultHierNamesExtended.containsKey(igdType)) {
            return defaultHierNamesExtended.get(igdType).length;
        }
        if (defaultHierNames.containsKey(igdType)) {
            return defaultHierNames.get(igdType).length;
        }
        return 1;
    }

    /**
     * Convert hier name to number
     *
     * @param igdType igd scheme type code
     * @param hier text representation of the hierarchy
     * @param extendedSet true to include interface extensions to igd hierarchy
     * @return integer code for text hierarchy, zero if slot not found
     */
    public static int getHierNumber(int igdType, String hier, boolean extendedSet) {
        // Each slot is compared first with the cached name, skipped for chronostratigraphy unless
        // extendedSet, then with the default name; the first slot matching either wins. With
        // cached names equal to the defaults, chronostratigraphic "Age" gives 2 when extendedSet
        // is false (plain slot 2) and 7 when true (extended slot 7). An unmatched name gives 0.
        String[] names = hierNames.get(igdType);
        for (int i = 0; i < names.length; i++) {
            if ((igdType != IGD_CHRONOSTRAT) || extendedSet) {
                if (hier.equalsIgnoreCase(names[i])) {
                    return i + 1;
                }
            }
            if (hier.equalsIgnoreCase(getDefaultHierName(igdType, i + 1, extendedSet))) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Fixed default level per type: 5 for chronostratigraphy, which is Epoch in the extended set,
     * and 2 for the other four known types (Group, Zone, Sequence, Chron); any other type throws
     * SBException.
     */
    public static int getDefaultHier(int igdType) throws SBException {
        switch (igdType) {
            case IGD_CHRONOSTRAT:
                return 5;
            case IGD_LITHOSTRAT:
            case IGD_BIOZONE:
            case IGD_SEQUENCE:
            case IGD_CHRON:
                return 2;
            default:
                throw new SBException("Invalid igdType: " + igdType + " passed to getDefaultHier");
        }
    }

    /**
     * Loads hierarchy names from the database, falling back to the default
     * names for any that are missing
     *
     * @param sbdb
     * @throws java.sql.SQLException
     */
    public static void loadHierNames(SBdb sbdb) throws SQLException {
        // Loads at most once per run: once the cache exists later calls return at once, even if
        // the first call found the database disconnected and cached only defaults.
        if (hierNames != null) {
            return;
        }
        hierNames = new HashMap<Integer, String[]>();
        int[] igdtypes = {IGD_CHRONOSTRAT, IGD_LITHOSTRAT, IGD_BIOZONE, IGD_SEQUENCE, IGD_CHRON};
        if (sbdb.isConnected()) {
            // Rows of IGD_DEF whose parent equals the type fill slots by their hier value; rows
            // with hier outside 1 to getNHier(type, true) are ignored, and a later row for the
            // same slot overwrites an earlier one.
            try (Statement stmt = sbdb.getDatabase().createStatement();) {
                for (int i : igdtypes) {
                    String[] names = new String[getNHier(i, true)];
                    String sql = "SELECT name,hier from " + sbdb.DBTableName("IGD_DEF")
                            + " WHERE parent=" + i;
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        String name = rs.getString("name");
                        int hier = rs.getInt("hier");
                        if (hier > 0 && hier <= names.length) {
                            names[hier - 1] = name;
                        }
                    }
                    hierNames.put(i, names);
                }
            }
        }
        //now rewrite missing names with default hier names
        for (int i : igdtypes) {
            // Slots the database left empty, or every slot when disconnected, take the extended
            // default names, so no cached array holds a null entry.
            if (!hierNames.containsKey(i)) {
                hierNames.put(i, new String[getNHier(i, true)]);
            }
            String[] names = hierNames.get(i);
            for (int j = 0; j < names.length; j++) {
                if (names[j] == null) {
                    names[j] = getDefaultHierName(i, j + 1, true);
                }
            }
        }
    }

    /**
     * Writes changed name arrays to IGD_DEF and then to the cache, skipping types whose array
     * equals the cached one; the cache must be loaded since the comparison reads it. Each array
     * must have getNHier(type, true) entries, otherwise IllegalStateException is thrown after
     * earlier types have already been written.
     */
    public static void updateHierNames(SBdb sbdb, HashMap<Integer, String[]> newNames) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (Map.Entry<Integer, String[]> entry : newNames.entrySet()) {
                if (Arrays.equals(hierNames.get(entry.getKey()), entry.getValue())) {
                    continue;
                }
                if (entry.getValue().length != getNHier(entry.getKey(), true)) {
                    throw new IllegalStateException("Wrong number of hier for igd type " + entry.getKey());
                }
                String sqlBase = "UPDATE " + sbdb.DBTableName("IGD_DEF") + " SET name=";
                String sqlEnd = " WHERE igd_type=" + entry.getKey() + " AND hier=";
                for (int i = 0; i < entry.getValue().length; i++) {
                    String sql = sqlBase + SB.DBString(entry.getValue()[i]) + sqlEnd + (i + 1);
                    int n = stmt.executeUpdate(sbdb.modQuery(sql));
                    // A slot with no row to update is inserted with both igd_type and parent set
                    // to the type, parent being the column loadHierNames filters on.
                    if (n == 0) {
                        sql = "INSERT INTO " + sbdb.DBTableName("IGD_DEF")
                                + " (name,igd_type,parent,hier) VALUES (" + SB.DBString(entry.getValue()[i])
                                + "," + entry.getKey() + "," + entry.getKey() + "," + (i + 1) + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                hierNames.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Picks the extended array when requested and available, else the plain one, else none; an
     * out-of-range level gives "". Chronostratigraphic level 5 gives "Epoch" from the extended set
     * but "" from the plain two-entry set.
     */
    public static String getDefaultHierName(int igdType, int hier, boolean extendedSet) {
        String[] names;
        if (extendedSet && defaultHierNamesExtended.containsKey(igdType)) {
            names = defaultHierNamesExtended.get(igdType);
        } else if (defaultHierNames.containsKey(igdType)) {
            names = defaultHierNames.get(igdType);
        } else {
            names = new String[0];
        }
        if (hier > 0 && hier <= names.length) {
            return names[hier - 1];
        }
        return "";
    }

    public static String getHierName(int igdType, int hier) {
        // hier is one-based and must lie within the cached array, and the cache must be loaded;
        // otherwise this throws.
        return hierNames.get(igdType)[hier - 1];
    }

    /**
     * Method to access array of hierarchy names for a named igdType
     *
     * @param igdType
     * @return the names of the hierarchy levels
     */
    public static String[] getHierNames(int igdType) {
        // Returns a new array of the extended level count filled from the cache, so changing its
        // entries does not alter the cache.
        String[] names = new String[getNHier(igdType, true)];
        for (int i = 0; i < getNHier(igdType, true); i++) {
            names[i] = getHierName(igdType, i + 1);
        }
        return names;
    }

    /**
     * Builds the domain model interval for this zone
     *
     * @param wellID well ID
     * @param interpID interpretation ID
     * @return the domain interval
     */
    public StratigraphicInterval getDomainInterval(int wellID, int interpID) {
        // Carries type, scheme, well, interpretation, samples, level and unit IDs into the domain
        // model; names, boundaries, flags and analysts are not transferred.
        StratigraphicInterval i = new StratigraphicInterval(
                IgdType.getIgdType(getIGDType()), getSchID(), wellID, interpID);
        i.setTopSample(topSample.getDomainSample());
        i.setBaseSample(baseSample.getDomainSample());
        i.setHier(hier);
        i.setUppZone(uppZone);
        i.setLowZone(lowZone);
        return i;
    }

    /**
     * Method to copy IGDInterval primitives from the database cached object
     *
     * @param rhs
     */
    private void copyPrimitives(IGDIntervalZone rhs) {
        // Copies the value fields shared by both copy constructors; schID, unit IDs and analysts
        // are not copied here, and each constructor sets them itself, translating through links
        // where needed.
        igdType = rhs.igdType;
        hier = rhs.hier;
        topBnd = rhs.topBnd;
        baseBnd = rhs.baseBnd;
        qUzone = rhs.qUzone;
        uppInf = rhs.uppInf;
        sep = rhs.sep;
        confidence = rhs.confidence;
        qLzone = rhs.qLzone;
        lowInf = rhs.lowInf;
    }

    /**
     * Method to store zone on database. In this case the top and base samples of
     * the zone must exist in the database, although they need not belong to the
     * well cited as this is copy - top and base sample IDs must exist
     *
     * @param wellID database well
     * @param interpID database interpretation
     * @throws java.sql.SQLException
     * @throws SBException
     */
    final void store(int wellID, int interpID) throws SQLException, SBException {
        // Inserts using the superclass's top and base sample IDs, with a statement that is closed
        // afterwards.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            store(wellID, interpID, stmt, getTopID(), getBaseID());
        }
    }

    /**
     * Method to store zone on database. In this case the top and base samples of
     * the zone must exist in the database, although they need not belong to the
     * well cited as this is copy - top and base sample IDs must exist
     *
     * @param wellID database well ID
     * @param interpID database interpretation ID
     * @param stmt SQL statement to use to generate store information
     * @param topID proposed top sample ID - to handle depth param cases
     * @param baseID proposed base sample ID
     * @throws java.sql.SQLException
     * @throws SBException
     */
    private void store(int wellID, int interpID, Statement stmt, int topID, int baseID) throws SQLException, SBException {
        // Only a NOTSTORED zone is inserted; a STORED zone is left alone and a PARTSTORED one only
        // raises a message dialog without touching the database.
        if (status == NOTSTORED) {
            // Columns go to IGD_LSTRAT for lithostratigraphy and IGD otherwise. The column list
            // and value list are built in parallel and must stay aligned: low_inf and the two
            // analyst columns are each added to both lists or neither, and audit.sqlInsert
            // supplies the values for the Audit.sqlFieldString columns.
            String sql = "INSERT INTO " + sbdb.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                    + " (well_id,igd_type,hier,top_id,base_id,interp_id,top_bnd,base_bnd"
                    + ",sch_id,q_uzone,upp_zone,upp_inf,q_lzone,low_zone"
                    + ((lowInf != null && !lowInf.equals(uppInf)) ? ",low_inf" : "")
                    + ",sep,confidence,"
                    + ((igdType == IGD_LITHOSTRAT) ? "" : "top_analy,base_analy,")
                    + Audit.sqlFieldString() + " ) VALUES (" + wellID + "," + igdType + "," + hier + ","
                    + topID + "," + baseID + "," + interpID + "," + topBnd + "," + baseBnd + "," + schID + ","
                    + (qUzone ? "'Y'," : "'N',") + (uppZone > 0 ? uppZone : "NULL") + "," + SB.DBString(uppInf) + ","
                    + ((qLzone && lowInf != null && !lowInf.equals(uppInf)) ? "'Y'," : "'N',");
            // q_lzone above is 'Y' only with a distinct lower name. A lower unit ID of 0, or one
            // equal to uppZone, is stored as NULL: uppZone 40 with lowZone 40 stores upp_zone 40
            // and low_zone NULL.
            if (lowZone == 0 || lowZone == uppZone) {
                sql += "NULL,";
            } else {
                sql += lowZone + ",";
            }
            if (lowInf != null && !lowInf.equals(uppInf)) {
                sql += SB.DBString(lowInf) + ",";
            }
            sql += SB.DBString(sep) + "," + confidence.getDBint() + ",";
            // Lithostratigraphic rows have no analyst columns; an analyst of 0 is stored as NULL.
            if (igdType != IGD_LITHOSTRAT) {
                sql += (topAnalyst > 0 ? topAnalyst : "NULL") + ",";
                sql += (baseAnalyst > 0 ? baseAnalyst : "NULL") + ",";
            }
            sql += audit.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            // Marking STORED keeps a repeated call from inserting the row again.
            status = STORED;
        } else if (status == PARTSTORED) {
            JOptionPane.showMessageDialog(null, "Attempt to update IGDzone");
        }
    }

    /**
     * Method to delete intervals from the database.
     *
     * @param wellID
     * @param interpID
     * @param stmt
     * @throws java.sql.SQLException
     * @throws SBException
     */
    @Override
    public void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
        // wellID must be at least 1 and interpID at least 0.
        if (wellID < 1 || interpID < 0) {
            throw new IllegalArgumentException("Illegal arguments to interval deletion from well: "
                    + wellID + ", interp: " + interpID);
        }
        // The row is identified by well, type, top and base sample, interpretation, level and
        // scheme; exactly one row must be deleted, otherwise SBException is thrown and status is
        // left as it was.
        String sql = "DELETE FROM " + sbdb.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                + " WHERE well_id=" + wellID + " AND igd_type=" + igdType
                + " AND top_id=" + getTopID() + " AND base_id=" + getBaseID()
                + " AND interp_id=" + interpID + " AND hier=" + hier + " AND sch_id=" + schID;
        // A caller-supplied statement is used and left open; otherwise a new one is created and
        // closed in the finally block.
        Statement statement = (stmt != null) ? stmt : sbdb.getDatabase().createStatement();
        try {
            int n = statement.executeUpdate(sbdb.modQuery(sql));
            if (n != 1) {
                throw new SBException("Error deleting interval: " + toString());
            }
        } finally {
            if (stmt == null) {
                statement.close();
            }
        }
        status = NOTSTORED;
    }

    /**
     * Method to get interval text description.
     *
     * @return the interval as a label
     */
    @Override
    public String statusString() {
        return toString();
    }

    @Override
    public String toString() {
        return getNameString();
    }

    /**
     * Method to generate vertical label text
     *
     * @return a label for the zone
     */
    public String toVertString() {
        // Builds the lower part first, then the upper, for vertical labels: questionable lowInf
        // "B", sep "/" and uppInf "A" give "?B / A". Without a distinct lower name, compared
        // ignoring case, only the upper part appears.
        String strg = "";
        if (lowInf != null && lowInf.length() > 0 && !lowInf.equalsIgnoreCase(uppInf)) {
            strg = ((qLzone ? "?" : "") + lowInf);
            strg += " " + ((sep != null) ? sep : "-") + " ";
        }
        strg += ((qUzone ? "?" : "") + uppInf);
        return strg;
    }

    /**
     * Method to generate in-line label text
     *
     * @param useAbrs true if unit abbreviations are to be used
     * @return the interval in-line text
     * @throws java.sql.SQLException
     */
    public String toString(boolean useAbrs) throws SQLException {
        // Uses each unit's abbreviation when the unit exists and has one, else the stored name:
        // uppInf "A" with abbreviation "Ab", lowInf "B" without one, and sep "-" give "Ab - B".
        // The scheme must resolve and lowInf must be non-null.
        if (useAbrs) {
            String strg = qUzone ? "?" : "";
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            IGDUnitBase uppUnit = scheme.findUnitBase(uppZone);
            if (uppUnit != null && !uppUnit.getAbr().isEmpty()) {
                strg += uppUnit.getAbr();
            } else {
                strg += uppInf;
            }
            if (!lowInf.isEmpty() && !lowInf.equalsIgnoreCase(uppInf)) {
                strg += " " + ((sep != null) ? sep : "-") + " " + (qLzone ? "?" : "");
                IGDUnitBase lowUnit = scheme.findUnitBase(lowZone);
                if (lowUnit != null && !lowUnit.getAbr().isEmpty()) {
                    strg += lowUnit.getAbr();
                } else {
                    strg += lowInf;
                }
            }
            return strg;
        } else {
            return toString();
        }
    }

    /**
     * Method to generate vertical label text
     *
     * @param useAbrs true if unit abbreviations are to be used
     * @return the interval vertical text
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public String toVertString(boolean useAbrs) throws SQLException, SBException {
        // Vertical counterpart of toString(true), lower part first and upper last, with the same
        // scheme and lowInf requirements.
        if (useAbrs) {
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            String strg = "";
            if (!lowInf.isEmpty() && !lowInf.equalsIgnoreCase(uppInf)) {
                strg = (qLzone ? "?" : "");
                IGDUnitBase lowUnit = scheme.findUnitBase(lowZone);
                if (lowUnit != null && !lowUnit.getAbr().isEmpty()) {
                    strg += lowUnit.getAbr();
                } else {
                    strg += lowInf;
                }
                strg += " " + ((sep != null) ? sep : "-") + " ";
            }
            strg += (qUzone ? "?" : "");
            IGDUnitBase uppUnit = scheme.findUnitBase(uppZone);
            if (uppUnit != null && !uppUnit.getAbr().isEmpty()) {
                strg += uppUnit.getAbr();
            } else {
                strg += uppInf;
            }
            return strg;
        }
        return toVertString();
    }

    /**
     * Upper part first: qUzone set, uppInf "A", sep null, qLzone set and lowInf "B" give "?A -
     * ?B"; the lower part is omitted when null, empty or equal to the upper name ignoring case.
     */
    public String getNameString() {
        StringBuilder nameBuilder = new StringBuilder();
        if (getQUzone()) {
            nameBuilder.append("?");
        }
        nameBuilder.append(getUppInf());
        if (getLowInf() != null && !getLowInf().isEmpty() && !getLowInf().equalsIgnoreCase(getUppInf())) {
            nameBuilder.append(" ");
            nameBuilder.append(getSep() != null ? getSep() : "-");
            nameBuilder.append(" ");
            if (getQLzone()) {
                nameBuilder.append("?");
            }
            nameBuilder.append(getLowInf());
        }
        return nameBuilder.toString();
    }

    /**
     * This method is used by QC processes - updates the status to STORED,
     * CONFLICT or NOTSTORED
     *
     * @param igdList
     * @param inWorkspace
     * @throws java.sql.SQLException
     * @throws SBException
     */
    void updateStatus(List igdList, boolean inWorkspace) throws SQLException, SBException {
        // Starts from NOTSTORED with no reason; depths read with unit 'M' are scaled by 100 and
        // rounded to int, so 1234.567 gives 123457 and the equality tests below compare integers.
        status = NOTSTORED;
        conflictReason = "";
        int nzTD, nzBD, cTD, cBD;
        nzTD = (int) Math.round(100.0 * topSample.getDepth('M'));
        nzBD = (int) Math.round(100.0 * baseSample.getDepth('M'));
        Iterator en = igdList.iterator();
        while (en.hasNext()) {
            IGDIntervalZone zone = (IGDIntervalZone) en.next();
            if (zone == this) {
                continue;
            }
            // For biozones, a zone from another scheme is skipped unless this zone's scheme links
            // to it; if either scheme cannot be found, the zone is compared anyway.
            if (igdType == IGD_BIOZONE) {
                IGDScheme scheme = sbdb.getIGDScheme(schID);
                IGDScheme linkScheme = zone.sbdb.getIGDScheme(zone.schID);
                if (scheme != null && linkScheme != null) {
                    if (scheme != linkScheme && scheme.getLink() != linkScheme) {
                        continue;
                    }
                }
            }
            // An equivalent zone means this one is already stored, and any differing field turns
            // that into CONFLICT. Each check overwrites conflictReason, so only the last mismatch
            // found is reported; the loop ends at the first equivalent zone.
            if (isFuncEquivalent(zone)) {
                status = STORED;
                if (topBnd != zone.topBnd) {
                    status = CONFLICT;
                    conflictReason = "Top boundary conflict";
                }
                if (baseBnd != zone.baseBnd) {
                    status = CONFLICT;
                    conflictReason = "Base boundary conflict";
                }
                if (!uppInf.equalsIgnoreCase(zone.uppInf)) {
                    status = CONFLICT;
                    conflictReason = "Upper informal name conflict";
                }
                // Null lower names and empty separators are normalised on both zones, which also
                // changes the other zone's fields.
                if (lowInf == null) {
                    lowInf = "";
                }
                if (zone.lowInf == null) {
                    zone.lowInf = "";
                }
                // A lower-name difference is ignored when this zone's lower name equals its upper
                // name, meaning it has no distinct lower unit.
                if (!lowInf.equalsIgnoreCase(zone.lowInf) && !lowInf.equals(uppInf)) {
                    status = CONFLICT;
                    conflictReason = "Lower informal name conflict with: " + zone;
                }
                if (sep == null || sep.length() == 0) {
                    sep = "-";
                }
                if (zone.sep == null || zone.sep.length() == 0) {
                    zone.sep = "-";
                }
                if (!sep.equals(zone.sep)) {
                    status = CONFLICT;
                    conflictReason = "Zone separator conflict with: " + zone;
                }
                if (qUzone != zone.qUzone) {
                    status = CONFLICT;
                    conflictReason = "Upper informal 'questionable' conflict with: " + zone;
                }
                if (qLzone != zone.qLzone) {
                    status = CONFLICT;
                    conflictReason = "Lower informal 'questionable' conflict with: " + zone;
                }
                if (getTopAnalystString() != null && !getTopAnalystString().equals(zone.getTopAnalystString())) {
                    status = CONFLICT;
                    conflictReason = "Top sample analyst conflict: "
                            + getTopAnalystString() + " vs. " + zone.getTopAnalystString();
                }
                if (getBaseAnalystString() != null && !getBaseAnalystString().equals(zone.getBaseAnalystString())) {
                    status = CONFLICT;
                    conflictReason = "Base sample analyst conflict: "
                            + getBaseAnalystString() + " vs. " + zone.getBaseAnalystString();
                }
                // In a workspace an equivalent zone always counts as a duplicate, whatever the
                // other fields say.
                if (inWorkspace) {
                    status = CONFLICT;
                    conflictReason = "Duplicate zone entry from same scheme: " + zone;
                }
                if (status != CONFLICT) {
                }
                break;
            } else if (zone.hier == hier) {
                // A non-equivalent zone at the same level is checked for overlap and, where the
                // two touch, for matching boundary codes.
                cTD = (int) Math.round(100.0 * zone.topSample.getDepth('M'));
                cBD = (int) Math.round(100.0 * zone.baseSample.getDepth('M'));
                // If the zones overlap without nesting, checkDepthBracketing sets CONFLICT and its
                // reason, and the zone's name is appended to that reason.
                if (!checkDepthBracketing(cTD, cBD, nzTD, nzBD)) {
                    conflictReason += zone;
                    break;
                }
                // The depths are integers, so diff < 0.0001 means exactly equal: an existing base
                // of 1250.00 and a new top of 1250.004 both become 125000 and count as touching,
                // so the existing base code must equal the new top code.
                float diff = Math.abs(cBD - nzTD);
                if (diff < 0.0001 && zone.baseBnd != topBnd) {
                    status = CONFLICT;
                    conflictReason = "New zone top boundary type conflicts with base of existing data: " + zone;
                    break;
                }
                // Same test for the new zone's base against the existing zone's top; this case
                // reaches the break through the status check below.
                diff = Math.abs(cTD - nzBD);
                if (diff < 0.0001 && zone.topBnd != baseBnd) {
                    status = CONFLICT;
                    conflictReason = "New zone base boundary type conflicts with top of existing data: " + zone;
                }
                if (status == CONFLICT) {
                    break;
                }
            }
        }
    }

    /**
     * Empty unless status is CONFLICT; a conflict without a recorded reason gives a placeholder
     * text.
     */
    public String getConflictReason() {
        if (status != CONFLICT) {
            return "";
        }
        if (conflictReason == null) {
            return "<no reason set>";
        }
        return conflictReason;
    }

    /**
     * Reports whether the upper unit, and a distinct lower unit, have dictionary links, padded to
     * 30 characters before the scheme ID: uppZone 12, lowZone 15 and schID 4 give "Yes/Yes", 23
     * spaces, then "(sch=4)". A lower ID of 0 or equal to the upper adds nothing.
     */
    public String getLinkString() {
        String linkString = (uppZone == 0) ? "No" : "Yes";
        if (lowZone == 0 || lowZone == uppZone) {
            ;
        } else {
            linkString += (lowZone == 0) ? "/No" : "/Yes";
        }
        while (linkString.length() < 30) {
            linkString += " ";
        }
        linkString += "(sch=" + schID + ")";
        return linkString;
    }

    /**
     * Writes out interval Zone to a Dex file.
     *
     * @param out output file
     * @param eol line terminator
     * @param units
     * @param df
     * @throws IOException
     */
    @Override
    public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException {
        // Writes the lines the DEX constructor reads back: Type, the level line, indented detail
        // lines, then top-level Modified and Modifier after the level line, where that constructor
        // accepts them.
        super.writeDEX(out, eol, units);
        IGDScheme scheme = null;
        if (schID > 0) {
            scheme = sbdb.getIGDScheme(schID);
        }
        if (igdType == IGD_BIOZONE) {
            out.write("Type = Biozone" + eol);
            // Biozones name their scheme in a Biozone data line, which the constructor uses to
            // find or create the scheme by name.
            if (scheme != null) {
                out.write("Biozone data = " + scheme.toString() + eol);
            }
        } else {
            out.write("Type = " + getIGDName(igdType) + eol);
        }
        // Chronostratigraphic levels map onto the two plain default labels: hier 1 to 6 write
        // "Period/Epoch" and 7 or more "Age". Other types use their plain default name at hier, so
        // lithostratigraphic level 4 writes "Formation = ...".
        int plotPos = hier;
        if (igdType == IGD_CHRONOSTRAT) {
            if (hier < 7) {
                plotPos = 1;
            } else {
                plotPos = 2;
            }
        }
        out.write(getDefaultHierName(igdType, plotPos, false) + " = " + toString() + eol);
        if (scheme != null) {
            // The ID line is written only when the scheme resolves; otherwise the reader sees
            // scheme ID 0 and falls back to the biozone data name, if any.
            out.write("  Scheme ID : " + schID + eol);
        }
        out.write("  Top sample : " + topSample.toString() + eol);
        out.write("  Base sample : " + baseSample.toString() + eol);
        out.write("  Top sample ID : " + topSample.getSampID() + eol);
        out.write("  Base sample ID : " + baseSample.getSampID() + eol);
        // Analysts are written as abbreviations, which the constructor maps back to IDs, adding
        // unknown ones as users.
        if (topAnalyst > 0) {
            out.write("  Top analyst : " + sbdb.getUser(topAnalyst).getAbr() + eol);
        }
        if (baseAnalyst > 0) {
            out.write("  Base analyst : " + sbdb.getUser(baseAnalyst).getAbr() + eol);
        }
        if (sep != null && sep.length() > 0) {
            out.write("  Separator : " + sep + eol);
        }
        boolean writeInformal = true;
        // When the informal name differs from the unit's name, both are written, informal first,
        // and the constructor keeps the informal name; otherwise a single Upper unit line carries
        // the name.
        if (getUppZone() > 0 && scheme != null) {
            out.write("  Upper dictionary ID : " + getUppZone() + eol);
            IGDUnitBase unit = null;
            if (unit == null) {
                unit = scheme.findUnitBase(uppZone);
            }
            if (unit != null) {
                if (!uppInf.equals(unit.getName())) {
                    out.write("  Upper informal unit : " + uppInf + eol);
                    out.write("  Upper unit : " + unit.getName() + eol);
                    writeInformal = false;
                }
            }
        }
        if (writeInformal) {
            out.write("  Upper unit : " + uppInf + eol);
        }
        writeInformal = true;
        if (getLowZone() > 0 && scheme != null) {
            out.write("  Lower dictionary ID : " + getLowZone() + eol);
            IGDUnitBase unit = null;
            if (unit == null) {
                unit = scheme.findUnitBase(lowZone);
            }
            if (unit != null) {
                if (lowInf != null && !lowInf.equals(unit.getName())) {
                    out.write("  Lower informal unit : " + lowInf + eol);
                    out.write("  Lower unit : " + unit.getName() + eol);
                    writeInformal = false;
                }
            }
        }
        if (writeInformal && lowInf != null && lowInf.length() > 0) {
            out.write("  Lower unit : " + lowInf + eol);
        }
        // Boundaries are written as text and parsed back with getBoundaryTypeFromString; a code
        // without text writes "Unknown", which reads back as PROB.
        out.write("  Upper boundary : " + getBoundary(topBnd) + eol);
        out.write("  Lower boundary : " + getBoundary(baseBnd) + eol);
        out.write("  Upper questionable : " + (qUzone ? "Yes" : "No") + eol);
        out.write("  Lower questionable : " + (qLzone ? "Yes" : "No") + eol);

        if (audit.modified != null) {
            out.write("Modified = " + df.format(audit.modified) + eol);
        }
        if (audit.modifier > 0) {
            out.write("Modifier = " + sbdb.getUser(audit.modifier).getAbr() + eol);
        }
    }

    /**
     * Writes the zone's child elements after the superclass's, closes the IGDInterval element, and
     * returns every user ID referenced, analysts first, then those from the audit.
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units, SBdb db) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs = new LinkedList<>();
        String ind1 = SB.getXMLIndent(indent);
        String ind = SB.getXMLIndent(indent + 3);

        super.writeXML(out, indent, units);
        out.write(ind + "<Type>" + getIGDName(igdType) + "</Type>\n");
        // Level is written as the extended default name, which the XML constructor turns back into
        // a number with getHierNumber(type, name, true).
        out.write(ind + "<Level>" + getDefaultHierName(igdType, hier, true) + "</Level>\n");
        IGDScheme scheme = sbdb.getIGDScheme(schID);
        if (scheme != null) {
            out.write(ind + "<SchemeID>" + getSchID() + "</SchemeID>\n");
        }
        if (topSample.getSampID() > 0) {
            out.write(ind + "<TopSampleID>" + topSample.getSampID() + "</TopSampleID>\n");
        }
        if (baseSample.getSampID() > 0) {
            out.write(ind + "<BaseSampleID>" + baseSample.getSampID() + "</BaseSampleID>\n");
        }
        if (topAnalyst > 0) {
            out.write(ind + "<TopAnalyst>" + topAnalyst + "</TopAnalyst>\n");
            userIDs.add(topAnalyst);
        }
        if (baseAnalyst > 0) {
            out.write(ind + "<BaseAnalyst>" + baseAnalyst + "</BaseAnalyst>\n");
            userIDs.add(baseAnalyst);
        }
        if (sep != null && sep.length() > 0) {
            out.write(ind + "<Separator>" + SB.getXMLstring(sep) + "</Separator>\n");
        }
        // Uncertainty is omitted for confidence value 0, and the reader then leaves confidence
        // unchanged.
        if (confidence.getDBint() > 0) {
            out.write(ind + "<Uncertainty>" + confidence.getDBint() + "</Uncertainty>\n");
        }
        boolean writeInformal = true;
        if (uppZone > 0 && scheme != null) {
            out.write(ind + "<UpperDictionaryID>" + uppZone + "</UpperDictionaryID>\n");
            IGDUnitBase uppUnit = scheme.findUnitBase(uppZone);
            if (uppUnit != null) {
                // Same informal-versus-unit rule as writeDEX: both elements only when the names
                // differ.
                if (!uppInf.equals(uppUnit.getName())) {
                    out.write(ind + "<UpperInformalUnit>" + SB.getXMLstring(uppInf) + "</UpperInformalUnit>\n");
                    out.write(ind + "<UpperUnit>" + SB.getXMLstring(uppUnit.getName()) + "</UpperUnit>\n");
                    writeInformal = false;
                }
            }
        }
        if (writeInformal && uppInf != null && uppInf.length() > 0) {
            out.write(ind + "<UpperUnit>" + SB.getXMLstring(uppInf) + "</UpperUnit>\n");
        }
        writeInformal = true;
        if (lowZone > 0 && scheme != null) {
            out.write(ind + "<LowerDictionaryID>" + lowZone + "</LowerDictionaryID>\n");
            IGDUnitBase lowUnit = scheme.findUnitBase(lowZone);
            if (lowUnit != null) {
                if (lowInf != null && !lowInf.equals(lowUnit.getName())) {
                    out.write(ind + "<LowerInformalUnit>" + SB.getXMLstring(lowInf) + "</LowerInformalUnit>\n");
                    out.write(ind + "<LowerUnit>" + SB.getXMLstring(lowUnit.getName()) + "</LowerUnit>\n");
                    writeInformal = false;
                }
            }
        }
        if (writeInformal && lowInf != null && lowInf.length() > 0) {
            out.write(ind + "<LowerUnit>" + SB.getXMLstring(lowInf) + "</LowerUnit>\n");
        }
        // getBoundary never returns null or empty, so both boundary elements are always written,
        // possibly as "Unknown".
        if (getBoundary(topBnd) != null && getBoundary(topBnd).length() > 0) {
            out.write(ind + "<UpperBoundary>" + getBoundary(topBnd) + "</UpperBoundary>\n");
        }
        if (getBoundary(baseBnd) != null && getBoundary(baseBnd).length() > 0) {
            out.write(ind + "<LowerBoundary>" + getBoundary(baseBnd) + "</LowerBoundary>\n");
        }
        // Questionable flags are written only when set; the reader leaves an absent flag false.
        if (qUzone) {
            out.write(ind + "<UpperQuestionable>" + (qUzone ? "Yes" : "No") + "</UpperQuestionable>\n");
        }
        if (qLzone) {
            out.write(ind + "<LowerQuestionable>" + (qLzone ? "Yes" : "No") + "</LowerQuestionable>\n");
        }
        userIDs.addAll(audit.writeXML(out, indent + 3));
        out.write(ind1 + "</IGDInterval>\n");
        return userIDs;
    }

    /**
     * Constructor to create new interval zone interpretation from an XML
     * element.
     *
     * @param db Workspace database object
     * @param well
     * @param xml XML element describing XML recorded interpretation parameters
     * @throws SBException on missing scheme ID or unknown sample
     * @throws java.text.ParseException
     * @throws java.sql.SQLException
     */
    IGDIntervalZone(SBdb db, WsWell well, Element xml) throws SBException, ParseException, SQLException {
        // Sample IDs must resolve in the well, otherwise SBException; absent sample elements leave
        // the sample unset.
        super(db);
        String strg;
        if ((strg = xml.getChildTextNormalize("TopSampleID")) != null) {
            int sampID = Integer.parseInt(strg);
            topSample = well.getSample(sampID, true);
            if (topSample == null) {
                throw new SBException("Cannot find Top Sample in Biostrat Comment for ID: " + sampID);
            }
        }
        if ((strg = xml.getChildTextNormalize("BaseSampleID")) != null) {
            int sampID = Integer.parseInt(strg);
            baseSample = well.getSample(sampID, true);
            if (baseSample == null) {
                throw new SBException("Cannot find Base Sample in Biostrat Comment for ID: " + sampID);
            }
        }
        if ((strg = xml.getChildTextNormalize("TopAnalyst")) != null) {
            topAnalyst = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("BaseAnalyst")) != null) {
            baseAnalyst = Integer.parseInt(strg);
        }
        // UpperInformalUnit, when present, replaces UpperUnit, matching writeXML, which writes
        // both only when the informal name differs from the dictionary name.
        uppInf = xml.getChildText("UpperUnit");
        if ((strg = xml.getChildText("UpperInformalUnit")) != null) {
            uppInf = strg;
        }
        // A missing LowerUnit keeps lowInf empty, as for a zone loaded from the database.
        if ((strg = xml.getChildText("LowerUnit")) != null) {
            lowInf = strg;
        }
        if ((strg = xml.getChildText("LowerInformalUnit")) != null) {
            lowInf = strg;
        }
        // SchemeID is required; an ID with no loaded scheme is only logged, and the zone keeps it.
        if ((strg = xml.getChildTextNormalize("SchemeID")) != null) {
            schID = Integer.parseInt(strg);
        } else {
            throw new SBException("Cannot find IGD Scheme for interval: " + uppInf);
        }
        IGDScheme scheme = db.getIGDScheme(schID);
        if (scheme == null) {
            LOGGER.log(Level.WARNING, "No IGD Scheme found for ID: " + schID);
        }
        // Type is read before Level because getHierNumber needs igdType; an unmatched Level leaves
        // hier at 0.
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
            igdType = IGDInterval.getIGDType(strg);
        }
        if ((strg = xml.getChildTextNormalize("Level")) != null) {
            hier = IGDIntervalZone.getHierNumber(igdType, strg, true);
        }
        if ((strg = xml.getChildTextNormalize("UpperDictionaryID")) != null) {
            uppZone = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("LowerDictionaryID")) != null) {
            lowZone = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("LowerDictionaryID")) != null) {
            lowZone = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("UpperBoundary")) != null) {
            topBnd = IGDIntervalZone.getBoundaryTypeFromString(strg);
        }
        if ((strg = xml.getChildTextNormalize("LowerBoundary")) != null) {
            baseBnd = IGDIntervalZone.getBoundaryTypeFromString(strg);
        }
        if ((strg = xml.getChildTextNormalize("Separator")) != null) {
            sep = strg;
        }
        // Uncertainty carries the confidence database value written by writeXML.
        if ((strg = xml.getChildTextNormalize("Uncertainty")) != null && strg.length() > 0) {
            confidence = Confidence.getConfidence(Integer.parseInt(strg));
        }
        if ((strg = xml.getChildTextNormalize("UpperQuestionable")) != null) {
            qUzone = strg.equalsIgnoreCase("Yes");
        }
        if ((strg = xml.getChildTextNormalize("LowerQuestionable")) != null) {
            qLzone = strg.equalsIgnoreCase("Yes");
        }
        // Without an Audit element, audit stays as the superclass constructor set it and only an
        // info message is logged.
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(db, el);
        } else {
            LOGGER.log(Level.INFO, "Warning: no audit info for IGDInterval: " + this);
        }
    }

    /**
     * Reads every row from IGD, or IGD_LSTRAT when lithostrat, builds each zone through the
     * Builder so validateFields applies, and inserts it into its well's interpretation, returning
     * the number inserted. Rows for unknown wells or interpretations are skipped with a warning,
     * as are rows the Builder rejects with IllegalStateException, so one bad row does not stop the
     * load.
     */
    static int loadAll(SBdb SB, HashMap<Integer, Well> wells,
            HashMap<Integer, InterpHdr> interps, boolean lithostrat) throws SQLException, SBException {
        int nInt = 0;
        String sql = "SELECT well_id,igd_type,interp_id,hier,top_id,base_id,"
                + (lithostrat ? "" : "top_analy,base_analy,")
                + "top_bnd,base_bnd,sch_id,q_uzone,upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,confidence,"
                + Audit.sqlFieldString()
                + " FROM " + SB.DBTableName(lithostrat ? "IGD_LSTRAT" : "IGD");
        try (Statement stmt = SB.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            while (rs.next()) {
                String strg;
                int wellID = rs.getInt("well_id");
                int igdType = rs.getInt("igd_type");
                int interpID = rs.getInt("interp_id");
                int hier = rs.getInt("hier");
                int topID = rs.getInt("top_id");
                int baseID = rs.getInt("base_id");
                // Lithostratigraphic tables have no analyst columns, so analysts stay 0.
                int topAnalyst = lithostrat ? 0 : rs.getInt("top_analy");
                int baseAnalyst = lithostrat ? 0 : rs.getInt("base_analy");
                int topBnd = rs.getInt("top_bnd");
                int baseBnd = rs.getInt("base_bnd");
                int schID = rs.getInt("sch_id");
                String quzone = rs.getString("q_uzone");
                // A flag is true only when the column's first character is 'Y'.
                boolean qUzone = (quzone != null && quzone.charAt(0) == 'Y');
                int uppZone = rs.getInt("upp_zone");
                // Negative unit IDs are treated as no unit.
                if (uppZone < 0) {
                    uppZone = 0;
                }
                String uppInf = rs.getString("upp_inf");
                strg = rs.getString("q_lzone");
                boolean qLzone = (strg != null && strg.charAt(0) == 'Y');
                int lowZone = rs.getInt("low_zone");
                if (lowZone < 0) {
                    lowZone = 0;
                }
                String lowInf = rs.getString("low_inf");
                String sep = rs.getString("sep");
                // A NULL separator becomes the default "-".
                if (sep == null) {
                    sep = "-";
                }
                Well well = wells.get(wellID);
                if (well == null) {
                    LOGGER.log(Level.WARNING, "Well null for wellID: " + wellID + " In IGDIntervalZone.loadAll.");
                    continue;
                }
                Builder builder = new Builder(SB, igdType, well.getSample(topID),
                        well.getSample(baseID), hier, schID);
                builder.topAnalyst(topAnalyst)
                        .baseAnalyst(baseAnalyst)
                        .topBnd(topBnd)
                        .baseBnd(baseBnd);
                builder.uppZone(uppZone)
                        .uppInf(uppInf)
                        .lowZone(lowZone)
                        .lowInf(lowInf)
                        .qUzone(qUzone)
                        .qLzone(qLzone)
                        .sep(sep)
                        .confidence(Confidence.getConfidence(rs.getInt("confidence")));
                // Rows come from the database, so their zones are STORED and a later store() does
                // not insert them again.
                builder.status = STORED;
                try {
                    IGDIntervalZone zone = builder.audit(new Audit(rs)).build();
                    // The well's interpretations are loaded before the zone is attached;
                    // getAddInterp resolves interpID against interps.
                    well.loadInterps();
                    WellInterp interp = well.getAddInterp(interpID, interps);
                    if (interp == null) {
                        LOGGER.log(Level.WARNING, "Interp null for wellID: " + wellID + ", interp_id: " + interpID + " In IGDIntervalZone.loadAll.");
                        continue;
                    }
                    zone.topSample = well.getSample(topID);
                    zone.baseSample = well.getSample(baseID);
                    interp.insertZone(zone);
                    nInt++;
                } catch (IllegalStateException ex) {
                    LOGGER.log(Level.WARNING, "Exception from loading IGDInterval: " + ex + " Well: " + well.toString() + " interval: " + builder.getName());
                }
            }
        }
        return nInt;
    }

    /**
     * Reloads one zone identified by type, interpretation, well, scheme, top sample and level; the
     * first matching row is used and the base sample comes from it. With no row it returns null,
     * with z null it builds a new zone, and otherwise it copies the row's values into z.
     */
    static IGDIntervalZone load(SBdb sbdb, int igdType, int topID, int schID,
            int interpID, Well well, int hier, IGDIntervalZone z)
            throws SQLException, SBException {
        String sql = "SELECT base_id," + ((igdType == IGD_LITHOSTRAT) ? "" : "top_analy,base_analy,")
                + "top_bnd,base_bnd,q_uzone,upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,confidence,"
                + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                + " WHERE igd_type=" + igdType
                + " AND  interp_id=" + interpID + " AND well_id=" + well.getWellID()
                + " AND sch_id=" + schID + " AND top_id=" + topID + " AND hier=" + hier;
        Builder builder = null;
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                Sample baseSample = well.getSample(rs.getInt("base_id"));
                builder = new Builder(sbdb, igdType, well.getSample(topID), baseSample, hier, schID);
                if (igdType != IGD_LITHOSTRAT) {
                    builder.topAnalyst(rs.getInt("top_analy")).baseAnalyst(rs.getInt("base_analy"));
                }
                builder.topBnd(rs.getInt("top_bnd")).baseBnd(rs.getInt("base_bnd"));
                String strg = rs.getString("q_uzone");
                builder.qUzone(strg != null && strg.charAt(0) == 'Y');
                builder.uppZone(rs.getInt("upp_zone"))
                        .uppInf(rs.getString("upp_inf"));
                strg = rs.getString("q_lzone");
                builder.qLzone(strg != null && strg.charAt(0) == 'Y');
                builder.lowZone(rs.getInt("low_zone"))
                        .lowInf(rs.getString("low_inf"))
                        .sep(rs.getString("sep"))
                        .confidence(Confidence.getConfidence(rs.getInt("confidence")))
                        .audit(new Audit(rs));
            }
        }

        if (builder == null) {
            return null;
        }
        if (z == null) {
            return builder.build();
        }
        // z must match the row's key: same type, level and scheme and the very same top Sample
        // object, compared by reference; otherwise SBException.
        if (z.igdType == builder.igdType && z.topSample == builder.topSample
                && z.hier == builder.hier && z.schID == builder.schID) {
            // this will handle the null values with defaults
            builder.validateFields();
            z.baseSample = builder.baseSample;
            z.topAnalyst = builder.topAnalyst;
            z.baseAnalyst = builder.baseAnalyst;
            z.topBnd = builder.topBnd;
            z.baseBnd = builder.baseBnd;
            z.qUzone = builder.qUzone;
            z.qLzone = builder.qLzone;
            z.uppZone = builder.uppZone;
            z.lowZone = builder.lowZone;
            z.uppInf = builder.uppInf;
            z.lowInf = builder.lowInf;
            z.sep = builder.sep;
            z.audit = builder.audit;
            return z;
        } else {
            throw new SBException("Attempt to copy fields to unequivalent Interval Zone object");
        }
    }

    /**
     * Makes a workspace copy of a database zone. If the workspace lacks the zone's scheme, the
     * database scheme, its units loaded, is copied into the workspace; scheme and unit IDs are
     * then kept unchanged.
     */
    IGDIntervalZone(SBdb ws, IGDIntervalZone dbZone, Well wsWell) throws SQLException, SBException {
        super(ws, dbZone, wsWell);
        copyPrimitives(dbZone);
        this.schID = dbZone.schID;
        if (ws.getIGDScheme(schID) == null) { //get the scheme details and put it into the workspace
            IGDScheme dbScheme = dbZone.sbdb.getIGDScheme(dbZone.schID);
            dbScheme.loadUnits();
            ws.addIGDScheme(IGDScheme.copyToWorkspace(ws, dbScheme));
        }

        uppZone = dbZone.uppZone;
        lowZone = dbZone.lowZone;

        // Each analyst is filled into the workspace with fillUser, keeping the same ID.
        if (dbZone.topAnalyst > 0) {
            topAnalyst = dbZone.topAnalyst;
            ws.fillUser(dbZone.sbdb, topAnalyst);
        }
        if (dbZone.baseAnalyst > 0) {
            this.baseAnalyst = dbZone.baseAnalyst;
            ws.fillUser(dbZone.sbdb, baseAnalyst);
        }
        // The copy mirrors a stored zone, so it is STORED.
        status = STORED;
    }

    /**
     * Builds a database zone from a workspace zone for insertion; the workspace scheme must exist
     * and be linked, else SBException. Scheme, unit and analyst IDs are translated through links;
     * a unit without a link leaves that ID at 0, since copyPrimitives does not copy unit IDs.
     */
    IGDIntervalZone(SBdb db, IGDIntervalZone wsZone) throws SBException, SQLException {
        super(db, wsZone);
        copyPrimitives(wsZone);

        IGDScheme wsScheme = wsZone.sbdb.getIGDScheme(wsZone.schID);
        if (wsScheme == null) {
            throw new SBException("ws scheme is null - schID: " + schID + "  zone: " + wsZone);
        }
        if (wsScheme.getLink() == null) {
            throw new SBException("Zone scheme not linked: " + this);
        }
        this.schID = wsScheme.getLink().getSchID();
        if (wsZone.lowZone > 0) {
            IGDUnitBase wsUnit = wsScheme.findUnitBase(wsZone.lowZone);
            if (wsUnit != null && wsUnit.link != null) {
                lowZone = wsUnit.link.getUnitID();
            }
        }
        if (wsZone.uppZone > 0) {
            IGDUnitBase wsUnit = wsScheme.findUnitBase(wsZone.uppZone);
            if (wsUnit != null && wsUnit.link != null) {
                uppZone = wsUnit.link.getUnitID();
            }
        }
        if (wsZone.topAnalyst > 0) {
            topAnalyst = Audit.getDBUserID(db, wsZone.sbdb, wsZone.topAnalyst);
        }
        if (wsZone.baseAnalyst > 0) {
            baseAnalyst = Audit.getDBUserID(db, wsZone.sbdb, wsZone.baseAnalyst);
        }
        // NOTSTORED, so store() inserts it.
        status = NOTSTORED;
    }

    public boolean isQUzone() {
        return qUzone;
    }

    public String getSep() {
        return sep;
    }

    public boolean isQLzone() {
        return qLzone;
    }

    /**
     * True when top and base are the same sample ID, a zone on a single sample.
     */
    public boolean isSpotZone() {
        return topSample.getSampID() == baseSample.getSampID();
    }

    /**
     * Method to update the fields of the user selected zone from its workspace
     * version
     *
     * @param ws
     * @param wellID database well
     * @param interpID database interpretation
     * @throws java.sql.SQLException
     * @throws SBException
     */
    void update(IGDIntervalZone ws, int wellID, int interpID) throws SQLException, SBException {
        // Writes the workspace zone's values onto this zone's row, found by well, top sample,
        // type, level, interpretation and scheme, then copies them into this object. Workspace
        // user IDs, the audit modifier included, are mapped to database IDs through each user's
        // link.
        Statement stmt = sbdb.getDatabase().createStatement();
        audit.modified = ws.audit.modified;
        audit.modifier = ws.sbdb.getUser(ws.audit.modifier).getLink().getUsrID();
        // low_inf is only set when the workspace lower name is distinct; otherwise the column
        // keeps its old value.
        String sql = "UPDATE " + sbdb.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                + " SET top_bnd=" + ws.topBnd
                + ",base_bnd=" + ws.baseBnd
                + ",q_uzone=" + ((ws.qUzone) ? "'Y'" : "'N'")
                + ",q_lzone=" + ((ws.qLzone) ? "'Y'" : "'N'")
                + ",upp_zone=" + ((ws.uppZone > 0) ? (ws.uppZone) : "NULL")
                + ",low_zone=" + ((ws.lowZone > 0) ? (ws.lowZone) : "NULL")
                + ",upp_inf=" + SB.DBString(ws.uppInf)
                + ((ws.lowInf != null && !ws.lowInf.equals(ws.uppInf))
                ? ",low_inf=" + SB.DBString(ws.lowInf) : "")
                + ",sep=" + SB.DBString(ws.sep)
                + ((igdType != IGD_LITHOSTRAT && ws.topAnalyst > 0)
                ? ",top_analy=" + ws.sbdb.getUser(ws.topAnalyst).getLink().getUsrID() : "")
                + ((igdType != IGD_LITHOSTRAT && ws.baseAnalyst > 0)
                ? ",base_analy=" + ws.sbdb.getUser(ws.baseAnalyst).getLink().getUsrID() : "")
                + "," + audit.sqlUpdate(sbdb, stmt, true)
                + " WHERE well_id=" + wellID + " AND top_id=" + getTopID()
                + " AND igd_type=" + igdType + " AND hier=" + hier
                + " AND interp_id=" + interpID + " AND sch_id=" + schID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
        // These fields change only after the statement succeeds, so a failed update leaves them as
        // they were.
        this.topBnd = ws.topBnd;
        this.baseBnd = ws.baseBnd;
        this.qUzone = ws.qUzone;
        this.qLzone = ws.qLzone;
        this.uppZone = ws.uppZone;
        this.uppInf = ws.uppInf;
        this.lowZone = ws.lowZone;
        this.lowInf = ws.lowInf;
        this.sep = ws.sep;
        if (igdType != IGD_LITHOSTRAT) {
            if (ws.topAnalyst > 0) {
                this.topAnalyst = ws.sbdb.getUser(ws.topAnalyst).getLink().getUsrID();
            } else {
                this.topAnalyst = 0;
            }
            if (ws.baseAnalyst > 0) {
                this.baseAnalyst = ws.sbdb.getUser(ws.baseAnalyst).getLink().getUsrID();
            } else {
                this.baseAnalyst = 0;
            }
        }
        status = STORED;
    }

    /**
     * Move the selected zone interp to new interp
     *
     * @param wellID
     * @param interpID
     * @param newInterpID
     * @throws java.sql.SQLException
     */
    @Override
    public void move(int wellID, int interpID, int newInterpID) throws SQLException {
        // Changes the row's interpretation ID and audit stamp; the audit is updated on a copy that
        // replaces this.audit only after the update succeeds.
        Statement stmt = sbdb.getDatabase().createStatement();
        Audit tempAudit = new Audit(this.audit);
        //update the interp_id of records to be moved
        String sql = "UPDATE " + sbdb.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                + " SET interp_id=" + newInterpID
                + "," + tempAudit.sqlUpdate(sbdb, stmt, true)
                + " WHERE well_id=" + wellID + " AND top_id=" + getTopID()
                + " AND hier = " + hier + " AND igd_type=" + igdType + " AND interp_id=" + interpID
                + " AND sch_id=" + schID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
        this.audit = tempAudit;
    }

    /**
     * Method to check for top and base depth nesting of zone with proposed
     * depth, allowing for conformable non-level stacking
     *
     * @param zone proposed entry
     * @return true if top and base depths bracket within the zone's existing top
     * and base sample depths
     * @throws SBException
     */
    boolean checkDepthBracketing(IGDIntervalZone zone) throws SBException {
        // The result is true exactly when the proposed zone lies wholly above or wholly below this
        // one, a shared boundary depth allowed. Depths are scaled by 100: this zone 1000 to 1100
        // is 100000 to 110000; a proposal 1100 to 1200 gives true, one of 1050 to 1200 gives
        // false.
        int nzTD = (int) Math.round(100.0 * zone.topSample.getDepth('M'));
        int nzBD = (int) Math.round(100.0 * zone.baseSample.getDepth('M'));
        int cTD = (int) Math.round(100.0 * topSample.getDepth('M'));
        int cBD = (int) Math.round(100.0 * baseSample.getDepth('M'));
        if (nzBD > cTD) {
            return nzTD >= cBD;
        } else if (nzTD < cBD) {
            return nzBD <= cTD;
        } else {
            return true;
        }
    }

    /**
     * Updates top_bnd on the row matching this zone's top sample and key, then the field; the
     * igdType argument, not this zone's, picks the table and row.
     */
    void setTopBnd(SBdb SB, int wellID, int interpID, int igdType, int topBnd) throws SQLException {
        String sql = "UPDATE " + SB.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                + " SET top_bnd=" + topBnd
                + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
                + " AND top_id=" + topSample.getSampID() + " AND igd_type=" + igdType
                + " AND sch_id=" + getSchID() + " AND hier=" + getHier();
        try (Statement stmt = SB.getDatabase().createStatement()) {
            stmt.executeUpdate(SB.modQuery(sql));
        }
        this.topBnd = topBnd;
    }

    /**
     * Same as setTopBnd for base_bnd, matching on the base sample ID instead.
     */
    void setBaseBnd(SBdb SB, int wellID, int interpID, int igdType, int baseBnd) throws SQLException {
        String sql = "UPDATE " + SB.DBTableName((igdType == IGD_LITHOSTRAT) ? "IGD_LSTRAT" : "IGD")
                + " SET base_bnd=" + baseBnd
                + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
                + " AND base_id=" + baseSample.getSampID() + " AND igd_type=" + igdType
                + " AND sch_id=" + getSchID() + " AND hier=" + getHier();
        try (Statement stmt = SB.getDatabase().createStatement();) {
            stmt.executeUpdate(SB.modQuery(sql));
        }
        this.baseBnd = baseBnd;
    }

    /**
     * The level can only change while no database is connected; hier is part of the key used by
     * delete, update and move.
     */
    public void setHier(int hier) throws SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            this.hier = hier;
        } else {
            throw new SBException("Attempt to set database IGDIntervalZone hierarchy");
        }
    }

    @Override
    public boolean mergeSamples(Sample donor, Sample target) {
        boolean hasChanged = false;
        if (topSample == donor) {
            topSample = target;
            hasChanged = true;
        }
        if (baseSample == donor) {
            baseSample = target;
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Only without a connected database, since the scheme ID is part of the row key.
     */
    public void setSchID(int id) throws SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            schID = id;
        } else {
            throw new SBException("Attempt to set database IGDIntervalZone");
        }
    }

    /**
     * Method to check for functional equivalence of two zones The top, base and
     * name strings will suffice - not sep
     *
     * @param e
     * @return true if the zones are functionally equivalent
     * @throws SBException
     * @throws java.sql.SQLException
     */
    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
        // Two zones match when their sort entries are equal, or when their samples are equivalent
        // and type, level and linked scheme name agree; names, boundaries and separator are not
        // compared, and updateStatus checks those separately.
        if (e instanceof IGDIntervalZone) {
            if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
                return true;
            }
            IGDIntervalZone comp = (IGDIntervalZone) e;
            if (topSample.isFuncEquivalent(comp.topSample) && baseSample.isFuncEquivalent(comp.baseSample)
                    && igdType == comp.igdType && hier == comp.getHier() && getSchemeName(true).equals(comp.getSchemeName(true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the name and unit setters below, refuses to change a zone whose database is connected,
     * throwing SBException.
     */
    public void setUppInf(String newUppInf) throws SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            this.uppInf = newUppInf;
        } else {
            throw new SBException("Attempt to set upper informal name on database zone: " + this);
        }
    }

    public void setLowInf(String newLowInf) throws SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            this.lowInf = newLowInf;
        } else {
            throw new SBException("Attempt to set lower informal name on database zone: " + this);
        }
    }

    /**
     * @param newUppZone the uppZone link to set
     * @throws SBException
     */
    public void setUppZone(int newUppZone) throws SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            this.uppZone = newUppZone;
        } else {
            throw new SBException("Attempt to set upper link unit on database zone: " + this);
        }
    }

    /**
     * @param newLowZone the lowZone link to set
     * @throws SBException
     */
    public void setLowZone(int newLowZone) throws SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            this.lowZone = newLowZone;
        } else {
            throw new SBException("Attempt to set upper link unit on database zone: " + this);
        }
    }

    /**
     * Replaces only analysts already set, so a zone without a base analyst keeps 0 there; the
     * audit analyst is always set.
     */
    public void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            if (topAnalyst > 0) {
                topAnalyst = analyst.getUsrID();
            }
            if (baseAnalyst > 0) {
                baseAnalyst = analyst.getUsrID();
            }
            audit.setAnalyst(analyst.getUsrID());
        } else {
            throw new SBException("Attempt to set analyst on connected database zone: " + this);
        }
    }

    /**
     * Takes every value from a Builder that has already run validateFields, its status included.
     */
    private IGDIntervalZone(Builder builder) {
        super(builder);
        hier = builder.hier;
        schID = builder.schID;
        topBnd = builder.topBnd;
        baseBnd = builder.baseBnd;
        qUzone = builder.qUzone;
        uppInf = builder.uppInf;
        uppZone = builder.uppZone;
        sep = builder.sep;
        qLzone = builder.qLzone;
        lowZone = builder.lowZone;
        lowInf = builder.lowInf;
        topAnalyst = builder.topAnalyst;
        baseAnalyst = builder.baseAnalyst;
        status = builder.status;
    }

    /**
     * Collects zone values with the same defaults as the zone fields; build() validates and
     * normalises them before constructing. Setters ignore null names and negative unit IDs, and
     * analysts are kept only for biozones.
     */
    public static class Builder extends IGDInterval.Builder {

        /**
         * The level is fixed at construction; no setter changes it.
         */
        private final int hier;
        private int schID;
        private int topBnd = PROB, baseBnd = PROB;
        private int topAnalyst, baseAnalyst;
        private String uppInf = "";
        private int uppZone = 0;
        private boolean qUzone = false;
        private String sep = "-";
        private int lowZone = 0;
        private String lowInf = "";
        private boolean qLzone = false;

        /**
         * Starts the messages of exceptions raised for unit IDs not found in the scheme.
         */
        static final String RESET_UNITS_PREFIX = "Reset Units: ";

        public Builder(SBdb sbdb, int igdType, Sample topSample, Sample baseSample,
                int hier, int schID) {
            super(sbdb, igdType, topSample, baseSample);
            this.hier = hier;
            this.schID = schID;
        }

        /**
         * Leaves the samples unset; topSample and baseSample can be set afterwards.
         */
        public Builder(SBdb sbdb, int igdType, int hier, int schID) {
            super(sbdb, igdType);
            this.hier = hier;
            this.schID = schID;
        }

        /**
         * Copies every value of zone with a fresh copy of its audit; the other copyOf forms
         * replace the scheme ID or the samples.
         */
        public static Builder copyOf(IGDIntervalZone zone) throws SBException {
            Builder builder = new Builder(zone.sbdb, zone.igdType, zone.topSample,
                    zone.baseSample, zone.hier, zone.schID);
            copy(builder, zone);
            return builder;
        }

        public static Builder copyOf(IGDIntervalZone zone, int newSchID) throws SBException {
            Builder builder = new Builder(zone.sbdb, zone.igdType, zone.topSample,
                    zone.baseSample, zone.hier, newSchID);
            copy(builder, zone);
            return builder;
        }

        public static Builder copyOf(IGDIntervalZone zone, Sample topSample, Sample baseSample) throws SBException {
            Builder builder = new Builder(zone.sbdb, zone.igdType, topSample, baseSample, zone.hier, zone.schID);
            copy(builder, zone);
            return builder;
        }

        /**
         * Analysts pass through the biozone-only setters, so copies of other types keep none.
         */
        private static Builder copy(Builder builder, IGDIntervalZone zone) {
            builder.topBnd(zone.topBnd).baseBnd(zone.baseBnd)
                    .topAnalyst(zone.topAnalyst).baseAnalyst(zone.baseAnalyst);
            builder.uppInf(zone.uppInf).uppZone(zone.uppZone)
                    .qUzone(zone.qUzone)
                    .sep(zone.sep);
            builder.confidence(zone.confidence);
            builder.lowInf(zone.lowInf).lowZone(zone.lowZone)
                    .qLzone(zone.qLzone)
                    .audit(new Audit(zone.audit));
            return builder;
        }

        IGDIntervalZone build() throws SBException, SQLException {
            validateFields();
            // A status set beforehand, such as STORED in loadAll, is kept; only UNKNOWN becomes
            // NOTSTORED.
            if (status == SbugsStatus.UNKNOWN) {
                status = SbugsStatus.NOTSTORED;
            }
            return new IGDIntervalZone(this);
        }

        IGDIntervalZone build(int wellID, int interpID) throws SBException, SQLException {
            IGDIntervalZone zone = build();
            // Stores only when the zone's database is connected; otherwise the zone is just
            // returned.
            if (zone.sbdb.isConnected()) {
                zone.store(wellID, interpID);
            }
            return zone;
        }

        void validateFields() throws SQLException, SBException {
            super.validate();
            // Order matters: references are checked before names are filled, and a duplicate lower
            // ID is cleared before the lower name is taken from its unit. With uppZone 7, lowZone
            // 7 and both names empty, lowZone becomes 0, uppInf takes unit 7's name, lowInf stays
            // empty and the zone is single-unit.
            if (uppZone == 0 && uppInf.isEmpty()) {
                throw new IllegalStateException("Attempt to build zone with no upper unit or informal name.");
            }
            if (schID <= 0) {
                throw new IllegalStateException("Attempt to build zone with illegal scheme ID: " + schID);
            }
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme == null) {
                throw new IGDScheme.MissingSchemeException("Cannot load scheme with ID: " + schID);
            }
            if (uppZone > 0 && scheme.findUnitBase(uppZone) == null) {
                throw new IllegalStateException(RESET_UNITS_PREFIX + "Attempt to build zone: "
                        + uppInf + " where upper unit: " + uppZone + " is not in scheme: " + schID);
            }
            if (lowZone > 0 && uppZone > 0) {
                if (lowZone == uppZone) {
                    lowZone = 0;
                }
            }
            // A lower name equal to the upper name, compared case-sensitively, is cleared, so
            // labels show one name.
            if (!lowInf.isEmpty() && !uppInf.isEmpty()) {
                if (lowInf.equals(uppInf)) {
                    lowInf = "";
                }
            }
            if (lowZone > 0 && scheme.findUnitBase(lowZone) == null) {
                throw new IllegalStateException(RESET_UNITS_PREFIX + "Attempt to build zone: "
                        + lowInf + " where lower unit: " + lowZone + " is not in scheme: " + schID);
            }
            // An empty uppInf implies uppZone was positive and found in the scheme above, so this
            // lookup returns a unit.
            if (uppInf.isEmpty()) {
                uppInf = scheme.findUnitBase(uppZone).getName();
            }
            if (lowZone > 0 && lowInf.isEmpty()) {
                lowInf = scheme.findUnitBase(lowZone).getName();
            }
            // A lower name needs a separator; without a lower name the lower questionable flag is
            // cleared.
            if (!lowInf.isEmpty() && sep.isEmpty()) {
                sep = "-";
            }
            if (lowInf.isEmpty() && qLzone) {
                qLzone = false;
            }
        }

        Builder audit(Audit audit) {
            this.audit = audit;
            return this;
        }

        public Builder topBnd(int topBnd) {

            this.topBnd = topBnd;
            return this;
        }

        public Builder baseBnd(int baseBnd) {
            this.baseBnd = baseBnd;
            return this;
        }

        public Builder qUzone(boolean qUzone) {
            this.qUzone = qUzone;
            return this;
        }

        public Builder uppInf(String uppInf) {
            if (uppInf != null) {
                this.uppInf = uppInf;
            }
            return this;
        }

        public Builder uppZone(int uppZone) {
            if (uppZone >= 0) {
                this.uppZone = uppZone;
            }
            return this;
        }

        /**
         * Sets unit IDs from unit objects; a null unit leaves that ID as it was.
         */
        public Builder zones(IGDUnitBase uppZone, IGDUnitBase lowZone) {
            if (uppZone != null) {
                this.uppZone = uppZone.getUnitID();
            }
            if (lowZone != null) {
                this.lowZone = lowZone.getUnitID();
            }
            return this;
        }

        public Builder sep(String sep) {
            if (sep != null) {
                this.sep = sep;
            }
            return this;
        }

        public Builder confidence(Confidence confidence) {
            this.confidence = confidence;
            return this;
        }

        public Builder qLzone(boolean qLzone) {
            this.qLzone = qLzone;
            return this;
        }

        public Builder lowZone(int lowZone) {
            if (lowZone >= 0) {
                this.lowZone = lowZone;
            }
            return this;
        }

        public Builder lowInf(String lowInf) {
            if (lowInf != null) {
                this.lowInf = lowInf;
            }
            return this;
        }

        /**
         * Ignored unless the builder's type is biozone.
         */
        public Builder topAnalyst(int topAnalyst) {
            if (igdType == IGD_BIOZONE) {
                this.topAnalyst = topAnalyst;
            }
            return this;
        }

        public Builder baseAnalyst(int baseAnalyst) {
            if (igdType == IGD_BIOZONE) {
                this.baseAnalyst = baseAnalyst;
            }
            return this;
        }

        public Builder topSample(Sample sample) {
            topSample = sample;
            return this;
        }

        public Builder baseSample(Sample sample) {
            baseSample = sample;
            return this;
        }

        public Builder schID(int schID) {
            this.schID = schID;
            return this;
        }

        public int getHier() {
            return hier;
        }

        /**
         * Joins the names without a separator, so "A" and "B" give "AB"; loadAll uses it in its
         * warning.
         */
        String getName() {
            return uppInf + ((lowInf != null) ? lowInf : "");
        }

        public String getIntervalName() {
            return uppInf + ((lowInf != null) ? lowInf : "");
        }

        public int getSchID() {
            return schID;
        }

        int getTopBndInt() {
            return topBnd;
        }

        int getBaseBndInt() {
            return baseBnd;
        }

        public int getUppZone() {
            return uppZone;
        }

    }

}
