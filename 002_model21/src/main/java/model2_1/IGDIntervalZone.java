/*
 * Models one interpreted interval between a top and a base sample in a well, labelled with an
 * upper and an optional lower unit name, dictionary unit IDs from a scheme, boundary codes,
 * "questionable" flags and analyst IDs. Instances come from the validating Builder, from the two
 * copy constructors that move a zone between a workspace and a database (translating scheme, unit
 * and user IDs through links), or from DEX sections and XML elements. They are written to the IGD
 * table, or to IGD_LSTRAT when igdType is 2. The status field decides whether store inserts a row,
 * and updateStatus sets it by comparing a zone with the others in a list. Static level names
 * combine coded defaults with IGD_DEF rows, and loadHierNames must run before getHierNumber,
 * getHierName or getHierNames are used.
 */
package model2_1;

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

import javax.swing.JOptionPane;

import model2_1.api.Discipline;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * getSortEntry and isFuncEquivalent below implement SortEntry, and updateStatus relies on
 * isFuncEquivalent to find the stored counterpart of a zone.
 */
public class IGDIntervalZone extends IGDInterval implements SortEntry {

    // IGD interval boundary types
    public static final int INHERITED = 0;
    /**
     * The codes 1 to 8 are 1-based positions in bnds and match Boundary.getBndInt, so bnds[CONF -
     * 1] is "Confident". INHERITED (0) has no entry there, and getBoundary reports it as
     * "Unknown".
     */
    public static final int POSS = 1;
    public static final int PROB = 2;
    public static final int CONF = 3;
    public static final int UNCF = 4;
    public static final int QUNCF = 5;
    public static final int FAULT = 6;
    public static final int QFAULT = 7;
    public static final int RFAULT = 8;
    /**
     * The order here must stay aligned with the int codes and with the Boundary enum, because
     * getBoundaryTypeFromString returns index + 1 and getBoundary reads index code - 1.
     */
    public static final String[] bnds = {"Possible", "Probable", "Confident", "Unconformable",
        "?Unconformable", "Fault", "?Fault", "ReverseFault"};

    /**
     * Keyed by igdType, and position i in each array names level i + 1. For example, type 4 level
     * 2 is "Zone" and type 10 level 1 is "Sequence". getNHier takes level counts from here, and
     * loadHierNames fills blank names from here.
     */
    private static final HashMap<Integer, String[]> defaultHierNames = new HashMap<>();

    static {
        defaultHierNames.put(3, new String[]{"Period/Epoch", "Age"});
        defaultHierNames.put(2, new String[]{"Group", "Formation", "Member", "Bed"});
        defaultHierNames.put(4, new String[]{"Super Zone", "Zone", "Sub Zone"});
        defaultHierNames.put(10, new String[]{"Sequence", "Sub Sequence"});
        defaultHierNames.put(26, new String[]{"Series", "Chron", "Sub Chron"});
    }

    /**
     * Only type 3 has an extended list. When extendedSet is true this list replaces the default
     * one, so type 3 has 8 levels for loading, XML and DEX import but only 2 when DEX output asks
     * for the short names.
     */
    private static final HashMap<Integer, String[]> defaultHierNamesExtended = new HashMap<>();

    static {
        defaultHierNamesExtended.put(3, new String[]{"Eon", "Era", "Period", "Sub Period", "Epoch", "Sub Epoch", "Age", "Sub Age"});
    }

    @Override
    public String getItemDesc() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getItemDescPlural() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Enum form of the int boundary codes. Its constants are declared in the same order as
     * POSS..RFAULT, so ordinal() + 1 gives the matching int code.
     */
    public enum Boundary {
        POSS("Possible", false, false),
        PROB("Probable", false, false),
        CONF("Confident", false, false),
        UNCF("Unconformable", true, true),
        QUNCF("?Unconformable", true, true),
        FAULT("Fault", false, true),
        QFAULT("?Fault", false, true),
        RFAULT("ReverseFault", false, true);

        private final String descr;
        private final boolean unconformable;
        private final boolean disconformable;

        /**
         * uncnf marks the two unconformity kinds. discnf marks both the unconformities and the
         * three fault kinds, matching isDisconformableBnd below.
         */
        Boundary(String descr, boolean uncnf, boolean discnf) {
            this.descr = descr;
            unconformable = uncnf;
            disconformable = discnf;
        }

        // boundary integers are 1-based
        public int getBndInt() {
            // For example, POSS has ordinal 0 and returns 1, and CONF returns 3, equal to the CONF
            // int constant.
            return ordinal() + 1;
        }

        public static Boundary getBnd(int bndInt) {
            // The pre-decrement turns the 1-based code into an index. getBnd(3) gives CONF, while
            // getBnd(0) (INHERITED) or any value above 8 gives null.
            if (--bndInt > -1 && bndInt < values().length) {
                return values()[bndInt];
            }
            return null;
        }

        public static Boundary getBnd(String bnd) {
            for (Boundary b : values()) {
                if (b.descr.equalsIgnoreCase(bnd)) {
                    return b;
                }
            }
            // Any text that matches no description, compared case-insensitively, gives CONF.
            // getBoundaryTypeFromString falls back to PROB instead.
            return CONF;
        }

        @Override
        public String toString() {
            return descr;
        }

        public boolean isUnconformable() {
            return unconformable;
        }

        public boolean isDisconformable() {
            return disconformable;
        }

        /**
         * True for FAULT, QFAULT and RFAULT, the same three codes that isFaultBnd accepts for
         * ints.
         */
        public boolean isFault() {
            return this == FAULT || this == RFAULT || this == QFAULT;
        }
    }

    public enum BoundaryType {
        TOP("Top"),
        BASE("Base");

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
     * Int-code counterparts of the Boundary flags: unconformable means UNCF or QUNCF.
     */
    public static boolean isUnconformableBnd(int bnd) {
        return bnd == UNCF || bnd == QUNCF;
    }

    public static boolean isDisconformableBnd(int bnd) {
        // Disconformable covers both unconformity codes and the three fault codes, so every code
        // from UNCF to RFAULT qualifies.
        return isUnconformableBnd(bnd) || isFaultBnd(bnd);
    }

    public static boolean isFaultBnd(int bnd) {
        return bnd == FAULT || bnd == QFAULT || bnd == RFAULT;
    }

    public static boolean isQuestionableBnd(int bnd) {
        // Only the two "?"-prefixed kinds count as questionable. POSS and PROB do not.
        return bnd == QUNCF || bnd == QFAULT;
    }

    /**
     * Reads the single row keyed by type, interpretation, well, scheme, top sample and level. It
     * either builds a new zone from that row or, when z is given, overwrites z's data fields in
     * place. Returns null when no row matches.
     */
    static IGDIntervalZone load(SBdb sbdb, int igdType, int topID, int schID, int interpID, Well well, int hier, 
            IGDIntervalZone z) throws SQLException, SBException {
        ResultSet rs;
        // Type 2 rows live in IGD_LSTRAT, which has no analyst columns, so those columns are left
        // out of the SELECT and are not read below.
        String sql = "SELECT base_id,"
                + (igdType == 2 ? "" : "top_analy,base_analy,")
                + "top_bnd,base_bnd,q_uzone,upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                + " WHERE igd_type=" + igdType + " AND  interp_id=" + interpID + " AND well_id="
                + well.getWellID() + " AND sch_id=" + schID + " AND top_id=" + topID + " AND hier=" + hier;
        IGDIntervalZone.Builder builder = null;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Only the first matching row is used. The key columns in the WHERE clause are
            // expected to select at most one row.
            if (rs.next()) {
                Sample baseSample = well.getSample(rs.getInt("base_id"));
                builder = new IGDIntervalZone.Builder(sbdb, igdType, well.getSample(topID), baseSample, hier, schID);
                if (igdType != 2) {
                    builder.topAnalyst(rs.getInt("top_analy"));
                    builder.baseAnalyst(rs.getInt("base_analy"));
                }
                builder.topBnd(rs.getInt("top_bnd"));
                builder.baseBnd(rs.getInt("base_bnd"));
                String strg = rs.getString("q_uzone");
                // A flag counts as set only when the stored text starts with 'Y'. A null column
                // leaves it false.
                builder.qUzone(strg != null && strg.charAt(0) == 'Y');
                builder.uppZone(rs.getInt("upp_zone"));
                builder.uppInf(rs.getString("upp_inf"));
                strg = rs.getString("q_lzone");
                builder.qLzone(strg != null && strg.charAt(0) == 'Y');
                builder.lowZone(rs.getInt("low_zone"));
                builder.lowInf(rs.getString("low_inf"));
                builder.sep(rs.getString("sep"));
                builder.audit(new Audit(rs));
            }
        }
        // No row means no zone. The caller gets null and z is left untouched.
        if (builder == null) {
            return null;
        } else {
            if (z == null) {
                return builder.build();
            } else if (z.igdType == builder.igdType && z.topSample == builder.topSample 
                    && z.hier==builder.hier && z.schID == builder.schID) {
                // validateFields applies the same normalisation build would (clearing a lower unit
                // equal to the upper one, filling names from units) before the values are copied
                // into z.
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
            } else { // doesn't work if the depth changes, has to be re-built
                throw new SBException("Attempt to copy fields to unequivalent Interval Zone object");
            }
        }
    }

    /**
     * Boundary codes from 1 to 8, as in bnds. New zones default to PROB on both sides.
     */
    private int topBnd = PROB;
    private int baseBnd = PROB;
    /**
     * 0 means no scheme. The Builder rejects any value of 0 or below, and the DEX constructor
     * resolves or creates a scheme when it starts at 0.
     */
    private int schID = 0;
    /**
     * 1-based level within the type's hierarchy, as used by getHierName. It is 0 only while a DEX
     * import has not yet recognised a level label.
     */
    private int hier;

    /**
     * When true, toString and the XML and DEX writers put "?" before the upper name.
     */
    private boolean qUzone = false;
    /**
     * ID of the upper unit within the scheme, where 0 means no dictionary unit. It is written as
     * NULL to the database.
     */
    private int uppZone = 0;
    /**
     * Name shown for the upper unit. The Builder fills it from the dictionary unit when it is
     * empty.
     */
    private String uppInf = "";

    /**
     * Text placed between the upper and lower names, such as "A - B". A null or empty value is
     * treated as "-" wherever it is printed or compared.
     */
    private String sep = "-";

    /**
     * Lower-name counterparts of the upper fields. An empty lowInf, or one equal to uppInf, means
     * the zone has a single name.
     */
    private boolean qLzone = false;
    private int lowZone = 0;
    private String lowInf = "";

    /**
     * User IDs, where 0 means none. The Builder only keeps these for igdType 4.
     */
    private int topAnalyst;
    private int baseAnalyst;

    // user-defined sub-zone hierarchy names 
    private static HashMap<Integer, String[]> hierNames;

    // Workspace construction from database interval
    IGDIntervalZone(SBdb ws, IGDIntervalZone dbZone, Well wsWell) throws SQLException, SBException {
        // Builds the workspace copy of a database zone. Shared fields come from copyPrimitives,
        // and the scheme and users it refers to are pulled into the workspace so that later
        // lookups by ID succeed there.
        super(ws, dbZone, wsWell);
        // copyPrimitives does not copy the scheme, unit or analyst IDs. They are handled
        // separately below because they refer to rows that must exist in this SBdb.
        copyPrimitives(dbZone);
        schID = dbZone.schID;

        // The scheme has to be present in the workspace before any unit lookup. Its units are
        // loaded first so that copyToWorkspace sees them.
        if (ws.getIGDScheme(schID) == null) {
            IGDScheme dbScheme = dbZone.sbdb.getIGDScheme(dbZone.schID);
            dbScheme.loadUnits();
            ws.addIGDScheme(IGDScheme.copyToWorkspace(ws, dbScheme));
        }
        // Unit IDs are copied as they are, and are looked up in the workspace scheme added above.
        uppZone = dbZone.uppZone;
        lowZone = dbZone.lowZone;

        // Analysts are only copied when set. fillUser is given the source database and the ID so
        // the workspace can resolve that user later.
        if (dbZone.topAnalyst > 0) {
            topAnalyst = dbZone.topAnalyst;
            ws.fillUser(dbZone.sbdb, topAnalyst);
        }
        if (dbZone.baseAnalyst > 0) {
            baseAnalyst = dbZone.baseAnalyst;
            ws.fillUser(dbZone.sbdb, baseAnalyst);
        }
        // Marked STORED because the zone mirrors an existing database row. updateStatus can later
        // change this.
        status = STORED;    // could be CONFLICTED, but not by itself
    }

    // Database construction from workspace interval (to copy back to database)
    IGDIntervalZone(SBdb db, IGDIntervalZone wsZone) throws SBException, SQLException {
        // Builds a database-side copy of a workspace zone ready for store. Scheme, unit and user
        // IDs are translated through the workspace objects' links into database IDs.
        super(db, wsZone);
        copyPrimitives(wsZone);
        // The workspace scheme must exist and be linked, otherwise there is no database scheme ID
        // to store. Both failures throw SBException.
        IGDScheme wsScheme = wsZone.sbdb.getIGDScheme(wsZone.schID);
        if (wsScheme == null) {
            throw new SBException("ws scheme is null - schID: " + schID + "  zone: " + wsZone);
        }
        if (wsScheme.getLink() == null) {
            throw new SBException("Zone scheme not linked: " + this);
        }
        schID = wsScheme.getLink().getSchID();

        // unit IDs
        if (wsZone.lowZone > 0) {
            // A workspace unit that cannot be found or has no link leaves the database unit ID at
            // 0, which store writes as NULL.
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
            // Workspace user IDs are mapped to database user IDs by Audit.getDBUserID.
            topAnalyst = Audit.getDBUserID(db, wsZone.sbdb, wsZone.topAnalyst);
        }
        if (wsZone.baseAnalyst > 0) {
            baseAnalyst = Audit.getDBUserID(db, wsZone.sbdb, wsZone.baseAnalyst);
        }
        // NOTSTORED makes store insert a new row for this zone.
        status = NOTSTORED;
    }

    // construction from a DEX file section
    IGDIntervalZone(SBdb ws, DEXFile.DEXsection section, Well well,
            HashMap<Integer, Sample> dups) throws SQLException, SBException {
        // Parses a DEX section of label/value pairs matched case-insensitively, resolves the
        // samples from the well (falling back to dups), then finds or creates the scheme and any
        // units the zone names.
        super(ws);
        String biozoneDataName = null;
        int topID = 0;
        int baseID = 0;
        hier = 0;
        for (int i = 0; i < section.label.size(); i++) {
            String label = (String) section.label.get(i);
            label = label.toUpperCase();
            String value = (String) section.value.get(i);
            char sepChar = (Character) section.sepChar.get(i);
            if (label.equalsIgnoreCase("Type")) {
                igdType = IGDInterval.getIGDType(value);
            } else if (label.equalsIgnoreCase("Biozone data")) {
                biozoneDataName = value;
            } else if (label.equalsIgnoreCase("Top sample ID")) {
                topID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Base sample ID")) {
                baseID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Top analyst")) {
                // An analyst abbreviation unknown to this SBdb is added through getAddUserID, so
                // import never leaves a named analyst unresolved.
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
                // The informal name takes precedence whatever the label order. If "Upper informal
                // unit" came first, "Upper unit" is ignored here. If it came second, it overwrites
                // the value taken from "Upper unit".
                if (uppInf.length() == 0) { // may be replaced by informal name below
                    uppInf = value;
                }
            } else if (label.equalsIgnoreCase("Upper dictionary ID")) {
                uppZone = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Lower unit")) {
                if (lowInf.length() == 0) { // may be replaced by informal name below
                    lowInf = value;
                }
            } else if (label.equalsIgnoreCase("Lower dictionary ID")) {
                lowZone = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Upper informal unit")) {
                uppInf = value;
            } else if (label.equalsIgnoreCase("Lower informal unit")) {
                lowInf = value;
            } else if (label.equalsIgnoreCase("Upper questionable")) {
                qUzone = value.equalsIgnoreCase("YES");
            } else if (label.equalsIgnoreCase("Lower questionable")) {
                qLzone = value.equalsIgnoreCase("YES");
            } else if (hier == 0) {
                if (igdType == 3 && label.equalsIgnoreCase("Period/Epoch")) {
                    // For example, a type-3 section with label "Period/Epoch" is looked up as
                    // "Epoch", which is level 5 in the extended set and also the type's default
                    // level.
                    label = "Epoch";    // recognise Period/Epoch as a single key
                }                    
                hier = getHierNumber(igdType, label, true);
                if (igdType == 4) {
                    // a biozone level called "Scheme" is taken as the default level
                    if (label.equalsIgnoreCase("Scheme")) {
                        // For type 4, level 2 is "Zone" in the default names.
                        hier = 2;
                    }
                }
            } else if (label.equalsIgnoreCase("Modified")) {
                try {
                    audit.modified = SB.df.parse(value);
                } catch (ParseException ex) {
                    // An unparseable date becomes the import time rather than failing the whole
                    // section.
                    audit.modified = new Date();
                }
                audit.created = audit.modified;   // no created field on import
            } else if (label.equalsIgnoreCase("Modifier")) {
                if (sbdb.getUser(value) == null) {
                    audit.modifier = sbdb.getAddUserID(value);
                } else {
                    audit.modifier = sbdb.getUser(value).getUsrID();
                }
                audit.creator = audit.modifier;   // no creator field on import
            }
        }
        // now get the missing fields 
        topSample = well.getSample(topID);
        // An ID missing from the well is looked up in dups. If both fail, the sample stays null
        // and only a message is printed.
        if (topSample == null) {
            if ((topSample = dups.get(topID)) == null) {
                System.out.println("Top sample (ID=" + topID + ") null for interval: "
                        + this + " in well: " + well);
            } else {
                System.out.println("Duplicate sample ID fixed: " + topID);
            }
        }
        baseSample = well.getSample(baseID);
        if (baseSample == null) {
            if ((baseSample = dups.get(baseID)) == null) {
                System.out.println("Base sample (ID=" + baseID + ") null for interval: "
                        + this + " in well: " + well);
            } else {
                System.out.println("Duplicate sample ID fixed: " + baseID);
            }
        }

        // Only biozones (type 4) carry analysts. A zone without one inherits the sample's donor
        // analyst.
        if (igdType == 4) {
            // if no analyst in DEX file zone, get analyst from sample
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
        // With a name but no ID, the scheme is first looked up by name and type. If that fails, a
        // new scheme is created and registered.
        if (schID == 0 && biozoneDataName != null) { 
            scheme = sbdb.getIGDScheme(biozoneDataName, igdType);
            if (scheme != null) {
                schID = scheme.getID();
            } else { // trial and error scheme generation
                Discipline disc;
                // The discipline is guessed from name substrings, checked in the order MICRO,
                // NANNO, MACRO, with PALY as the fallback. For example, "Nannofossil zones" gives
                // NANNO.
                if (biozoneDataName.toUpperCase().contains("MICRO")) {
                    disc = Discipline.MICRO;
                } else if (biozoneDataName.toUpperCase().contains("NANNO")) {
                    disc = Discipline.NANNO;
                } else if (biozoneDataName.toUpperCase().contains("MACRO")) {
                    disc = Discipline.MACRO;
                } else {
                    disc = Discipline.PALY;
                }
                scheme = new IGDScheme(sbdb, igdType, biozoneDataName, disc, 
                            null, 0);
                // Takes the highest free ID at or below 999. If 999 and 998 are taken, schID
                // becomes 997. The loop stops at 0 even if every ID is taken.
                schID = 999;
                while (sbdb.getIGDScheme(schID) != null && schID > 0) {
                    schID--;
                }
                scheme.setSchID(schID);
                sbdb.addIGDScheme(scheme);
            }
        }
        // Resolves a known ID in three steps: by ID, then by name, then by creating a placeholder
        // scheme under the file's ID.
        if (schID > 0) {
            scheme = sbdb.getIGDScheme(schID);
            if (scheme == null && biozoneDataName != null) { // find by trial and error
                scheme = sbdb.getIGDScheme(biozoneDataName, igdType);
                if (scheme != null) {
                    schID = scheme.getID();
                }
            }
            if (scheme == null) { // scheme not in the file, so create one
                // The placeholder name records the type and the ID. It is replaced by the
                // section's name when one was given.
                String name = IGDInterval.getIGDName(igdType) + " scheme not in DEX file, ID=" + schID;
                if (biozoneDataName != null) { // find by trial and error
                    scheme = sbdb.getIGDScheme(biozoneDataName, igdType);
                    name = biozoneDataName;
                }
                if (scheme == null) {
                    // A type-4 placeholder defaults to MICRO and a type-10 placeholder to the
                    // DEPOSITIONAL sequence type. Other types get neither.
                    Discipline disc = igdType == 4 ? Discipline.MICRO : null;
                    IGDScheme.SequenceType sqType = igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null;
                    scheme = new IGDScheme(sbdb, igdType, name, disc, sqType, 0);
                    scheme.setSchID(schID);
                    sbdb.addIGDScheme(scheme);
                }
            }
        }
        // Each referenced unit is looked up by ID, then by name. If neither finds it, the unit is
        // added under the file's ID so that the Builder's check for the unit in the scheme can
        // pass.
        if (scheme != null) {  // trial unmatched unit by ID, then by name
            if (uppZone > 0) {
                IGDUnitBase unit = scheme.findUnitBase(uppZone);
                if (unit == null) {
                    unit = scheme.findUnitBase(uppInf);
                    if (unit == null) {
                        try {
                            IGDUnitBase.Builder builder;
                            switch (scheme.getIGDType()) {
                                case 2:
                                    // Type-2 schemes hold LithostratUnit objects. All other types
                                    // use IGDUnit.
                                    builder = new LithostratUnit.Builder(sbdb);
                                    break;
                                default:
                                    builder = new IGDUnit.Builder(sbdb);
                            }
                            // The new unit is named from the zone's informal name and placed at
                            // the zone's level.
                            scheme.addUnit(builder.name(uppInf).hier(hier), uppZone);
                        } catch (InvalidFieldException e) {
                            // A failed unit build is printed and construction carries on, leaving
                            // the ID pointing at no unit.
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (lowZone > 0) {
                IGDUnitBase unit = scheme.findUnitBase(lowZone);
                if (unit == null) {
                    unit = scheme.findUnitBase(lowInf);
                    if (unit == null) {
                        try {
                            IGDUnitBase.Builder builder;
                            switch (scheme.getIGDType()) {
                                case 2:
                                    builder = new LithostratUnit.Builder(sbdb);
                                    break;
                                default:
                                    builder = new IGDUnit.Builder(sbdb);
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

    // getters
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

    public String getHierString() {
        // Requires loadHierNames to have run, since getHierName reads the static hierNames map.
        return IGDIntervalZone.getHierName(igdType, hier);
    }

    @Override
    public String getSortEntry() {
        // Builds the key "igdType-topSort-hier-baseSort-schemeName", for example
        // "4-<top>-2-<base>-<scheme>". The linked scheme name is used so that workspace and
        // database copies of the same zone get the same key. Any lookup failure leaves the name
        // empty.
        String schemeName = "";
        try {
            schemeName = getSchemeName(true);
        } catch (Exception e) {
        }

        return igdType + "-" + topSample.getSortEntry() + "-" + hier + "-"
                + baseSample.getSortEntry() + "-" + schemeName;
    }

    public String getSchemeName() throws SQLException, SBException {
        return getSchemeName(false);
    }

    /**
     * With useLink, the linked scheme's name is returned when a link exists. An unresolvable ID
     * gives "Scheme ID = n", and schID 0 gives "".
     */
    public String getSchemeName(boolean useLink) throws SQLException, SBException {
        if (schID > 0) {
            if (sbdb != null) {
                IGDScheme scheme = sbdb.getIGDScheme(schID);
                if (scheme != null) {
                    if (useLink && scheme.getLink() != null) {
                        return scheme.getLink().toString();
                    }
                    return scheme.toString();
                }
            }
            return "Scheme ID = " + schID;
        }
        return "";
    }

    /**
     * Returns null unless the scheme and the unit ID are both set. With useLink, the same unit ID
     * is looked up in the linked scheme.
     */
    public IGDUnit getUppUnit(boolean useLink) throws SQLException {
        if (schID > 0 && uppZone > 0 && sbdb != null) {   // return table scheme object
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme != null) {
                if (useLink && scheme.getLink() != null) {
                    return scheme.getLink().findUnit(uppZone);
                } else {
                    return scheme.findUnit(uppZone);
                }
            }
        }
        return null;
    }

    public IGDUnit getLowUnit(boolean useLink) throws SQLException {
        if (schID > 0 && lowZone > 0 && sbdb != null) {   // return table scheme object
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme != null) {
                if (useLink && scheme.getLink() != null) {
                    return scheme.getLink().findUnit(lowZone);
                } else {
                    return scheme.findUnit(lowZone);
                }
            }
        }
        return null;
    }

    /**
     * upper selects between uppZone and lowZone. Units are loaded before the lookup, and null is
     * returned when the unit, scheme or ID is missing.
     */
    public Color getUnitColour(boolean upper) throws SQLException {
        if (((upper && uppZone > 0) || (!upper && lowZone > 0)) && schID > 0 && sbdb != null) {
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (scheme != null) {
                scheme.loadUnits();
                IGDUnitBase zoneUnit = scheme.findUnitBase(upper ? uppZone : lowZone);
                if (zoneUnit != null) {
                    return zoneUnit.getColour();
                }
            }
        }
        return null;
    }

    /**
     * Returns the user's abbreviation, the bare ID as text when the user is unknown, or "" when no
     * analyst is set. updateStatus compares analysts by these strings.
     */
    public String getTopAnalystString() throws SQLException, SBException {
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

    public String getBaseAnalystString() throws SQLException, SBException {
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
     * getBoundary turns the int code into its bnds name, so a code of 0 reads "Unknown".
     */
    public String getTopBnd() {
        return getBoundary(topBnd);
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
     * Case-insensitive match against bnds, returning index + 1, so "confident" gives 3 (CONF).
     * Unmatched text gives PROB.
     */
    public static int getBoundaryTypeFromString(String bnd) {
        for (int i = 0; i < IGDIntervalZone.bnds.length; i++) {
            if (bnd.equalsIgnoreCase(IGDIntervalZone.bnds[i])) {
                return i + 1;
            }
        }
        return PROB;
    }

    /**
     * Four- or five-letter codes such as "QUNC". "RFAULT" and any unmatched code give CONF.
     */
    static int getBoundaryTypeFromAbr(String bnd) {
        bnd = bnd.toUpperCase();
        if (bnd.compareTo("POSS") == 0) {
            return POSS;
        }
        if (bnd.compareTo("PROB") == 0) {
            return PROB;
        }
        if (bnd.compareTo("CONF") == 0) {
            return CONF;
        }
        if (bnd.compareTo("UNCF") == 0) {
            return UNCF;
        }
        if (bnd.compareTo("QUNC") == 0) {
            return QUNCF;
        }
        if (bnd.compareTo("FAULT") == 0) {
            return FAULT;
        }
        if (bnd.compareTo("QFAULT") == 0) {
            return QFAULT;
        }
        return CONF;
    }

    public static String getBoundary(int bnd) {
        // The code is shifted to an index. getBoundary(3) gives "Confident", while 0 or anything
        // above 8 gives "Unknown".
        bnd--;
        if (bnd >= 0 && bnd < bnds.length) {
            return bnds[bnd];
        }
        return "Unknown";
    }

    /**
     * For example, type 3 has 8 levels with the extended set and 2 without, type 4 always has 3,
     * and an unlisted type reports 1.
     */
    public static int getNHier(int igdType, boolean extendedSet) {
        if (extendedSet && defaultHierNamesExtended.containsKey(igdType)) {
            return defaultHierNamesExtended.get(igdType).length;
        } else if (defaultHierNames.containsKey(igdType)) {
            return defaultHierNames.get(igdType).length;
        }
        return 1; // otherwise
    }

    /**
     * Looks a level name up in hierNames (user names), then in the default names for the same
     * position. Type 3 without the extended set skips the user names. For example, (3, "Age",
     * false) matches the default short name at position 2 and gives 2, while (3, "Age", true)
     * gives 7. Returns 0 when nothing matches.
     */
    public static int getHierNumber(int igdType, String hier, boolean extendedSet) {
        String[] names = hierNames.get(igdType);
        for (int i = 0; i < names.length; i++) {
            if (igdType != 3 || extendedSet) {
                if (hier.equalsIgnoreCase(names[i])) {
                    return i + 1;
                }
            }
            // also check the default names
            if (hier.equalsIgnoreCase(getDefaultHierName(igdType, i + 1, extendedSet))) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The results point at "Formation", "Epoch", "Zone", "Sequence" and "Chron" in the coded name
     * lists. Any other type throws SBException.
     */
    public static int getDefaultHier(int igdType) throws SBException {
        switch (igdType) {
            case 2:
                return 2;
            case 3:
                return 5;
            case 4:
                return 2;
            case 10:
                return 1;
            case 26:
                return 2;
            default:
                throw new SBException("Invalid igdType: " + igdType + " passed to getDefaultHier");
        }
    }

    /**
     * Fills the static map once per process, and later calls return at once. Names come from
     * IGD_DEF rows whose parent is the type. Rows with a level outside 1..getNHier are ignored,
     * and each remaining gap takes the extended default name. Without a connection, every name is
     * a default.
     */
    public static void loadHierNames(SBdb sbdb) throws SQLException {
        if (hierNames != null) {
            return;
        }

        hierNames = new HashMap<>();
        int[] igdtypes = {3, 2, 4, 10, 26};
        if (sbdb.isConnected()) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                for (int i : igdtypes) {
                    String[] names = new String[IGDIntervalZone.getNHier(i, true)];
                    String sql = "SELECT name,hier from " + sbdb.DBTableName("IGD_DEF") + " WHERE parent=" + i;
                    // The same Statement is reused for each type, so each new query replaces the
                    // previous ResultSet.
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
        // now fill in blank spaces with defaults
        for (int i : igdtypes) {
            if (!hierNames.containsKey(i)) {
                hierNames.put(i, new String[IGDIntervalZone.getNHier(i, true)]);
            }
            String[] names = hierNames.get(i);
            for (int j = 0; j < names.length; j++) {
                if (names[j] == null) {
                    names[j] = IGDIntervalZone.getDefaultHierName(i, j + 1, true);
                }
            }
        }
    }

    // overrides default hierarchy names
    public static void updateHierNames(SBdb sbdb, HashMap<Integer, String[]> newNames) throws SQLException {
        // Writes user level names for each changed type and then replaces the cached array. Types
        // whose names are unchanged are skipped.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (Map.Entry<Integer, String[]> entry : newNames.entrySet()) {
                if (Arrays.equals(hierNames.get(entry.getKey()), entry.getValue())) {
                    continue;   // no change for this igdType
                }
                // The array must have exactly the extended level count, for example 8 for type 3.
                // Anything else throws before any SQL runs for that type.
                if (entry.getValue().length != getNHier(entry.getKey(), true)) {
                    throw new IllegalStateException("Wrong number of hier for igd type " + entry.getKey());
                }
                String sqlBase = "UPDATE " + sbdb.DBTableName("IGD_DEF") + " SET name=";
                String sqlEnd = " WHERE igd_type=" + entry.getKey() + " AND hier=";
                for (int i = 0; i < entry.getValue().length; i++) {
                    String sql = sqlBase + SB.DBString(entry.getValue()[i]) + sqlEnd + (i + 1);
                    int n = stmt.executeUpdate(sbdb.modQuery(sql));
                    // When no row was updated, a row is inserted with the type in both igd_type
                    // and parent, so loadHierNames, which filters on parent, finds it.
                    if (n == 0) {
                        sql = "INSERT INTO " + sbdb.DBTableName("IGD_DEF") + " (name,igd_type,parent,hier) VALUES ("
                                + SB.DBString(entry.getValue()[i]) + "," + entry.getKey() + "," + entry.getKey() + "," + (i + 1) + ")";
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                hierNames.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * With the extended set, type 3 uses the 8-name list, and every other type falls back to the
     * default list. A level outside the list, or an unknown type, gives "".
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

    /**
     * hier is 1-based, so hier 0 would index -1. The type must be present in hierNames, which
     * loadHierNames ensures for the five known types.
     */
    public static String getHierName(int igdType, int hier) {
        return hierNames.get(igdType)[hier - 1];
    }

    public static String[] getHierNames(int igdType) {
        // The array has the extended level count, so for type 3 it holds all 8 names.
        String[] names = new String[getNHier(igdType, true)];
        for (int i = 0; i < IGDIntervalZone.getNHier(igdType, true); i++) {
            names[i] = IGDIntervalZone.getHierName(igdType, i + 1);
        }
        return names;
    }

    /**
     * Copies the value fields that need no ID translation between databases. Scheme, unit and
     * analyst IDs are left to the calling constructor.
     */
    private void copyPrimitives(IGDIntervalZone rhs) {

        this.igdType = rhs.igdType;
        this.hier = rhs.hier;
        this.topBnd = rhs.topBnd;
        this.baseBnd = rhs.baseBnd;
        this.qUzone = rhs.qUzone;
        this.uppInf = rhs.uppInf;
        this.sep = rhs.sep;
        this.qLzone = rhs.qLzone;
        this.lowInf = rhs.lowInf;
    }

    // store to db
    final void store(int wellID, int interpID) throws SQLException, SBException {
        // Opens its own Statement and closes it after the insert.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            store(wellID, interpID, stmt, getTopID(), getBaseID());
        }
    }

    private void store(int wellID, int interpID, Statement stmt, int topID, int baseID)
            throws SQLException, SBException {
        // Only NOTSTORED zones are inserted, and status then becomes STORED so a second call does
        // nothing. The optional low_inf column is added to the column list and the VALUES list
        // under the same condition, keeping them aligned.
        if (status == NOTSTORED) {
            String sql = "INSERT INTO " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                    + " (well_id,igd_type,hier,top_id,base_id,interp_id,top_bnd,base_bnd,sch_id,q_uzone,upp_zone,"
                    + "upp_inf,q_lzone,low_zone"
                    + ((lowInf != null && !lowInf.equals(uppInf)) ? ",low_inf" : "") + ",sep,"
                    + (igdType == 2 ? "" : "top_analy,base_analy,")
                    + Audit.sqlFieldString() + " ) VALUES "
                    + "(" + wellID + "," + igdType + "," + hier + "," + topID + "," + baseID + "," + interpID
                    + "," + topBnd + "," + baseBnd + "," + schID + "," + (qUzone ? "'Y'," : "'N',")
                    + (uppZone > 0 ? uppZone : "NULL") + "," + SB.DBString(uppInf) + ","
                    + ((qLzone && lowInf != null && !lowInf.equals(uppInf)) ? "'Y'," : "'N',");
            // A lower unit that is absent or equal to the upper one is stored as NULL, so a
            // single-unit zone keeps one unit ID.
            if (lowZone == 0 || lowZone == uppZone) {
                sql += "NULL,";
            } else {
                sql += lowZone + ",";
            }
            // lowInf is only written when it differs from uppInf, matching the conditional column
            // name above.
            if (lowInf != null && !lowInf.equals(uppInf)) {
                sql += SB.DBString(lowInf) + ",";
            }
            sql += SB.DBString(sep) + ",";
            // Type-2 rows have no analyst columns. For other types an unset analyst (0) is written
            // as NULL.
            if (igdType != 2) {
                sql += (topAnalyst > 0 ? topAnalyst : "NULL") + ",";
                sql += (baseAnalyst > 0 ? baseAnalyst : "NULL") + ",";
            }
            sql += audit.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            status = STORED;
        } else if (status == PARTSTORED) {
            // PARTSTORED zones are not written here. Only a message dialog is shown.
            JOptionPane.showMessageDialog(null, "Attempt to update IGDzone");
        }
    }

    @Override
    public void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
        // Deletes the row keyed by well, type, top, base, interpretation, level and scheme, then
        // marks the zone NOTSTORED so store would insert it again.
        if (wellID < 1 || interpID < 0) {
            throw new IllegalArgumentException("Illegal arguments to interval deletion from well: "
                    + wellID + ", interp: " + interpID);
        }
        String sql = "DELETE FROM " + sbdb.DBTableName((igdType == 2 ? "IGD_LSTRAT"
                : "IGD")) + " WHERE well_id=" + wellID + " AND igd_type=" + igdType + " AND top_id=" + getTopID()
                + " AND base_id=" + getBaseID() + " AND interp_id=" + interpID
                + " AND hier=" + hier + " AND sch_id=" + schID;
        // A caller-supplied Statement stays open for the caller. One created here is closed in the
        // finally block.
        Statement statement = stmt != null ? stmt : sbdb.getDatabase().createStatement();
        try {
            int n = statement.executeUpdate(sbdb.modQuery(sql));
            // Anything other than exactly one deleted row throws, and status is then left
            // unchanged.
            if (n != 1) {
                throw new SBException("Error deleting interval: " + this);
            }
        } finally {
            if (stmt == null) {
                statement.close();
            }
        }
        status = NOTSTORED;
    }

    @Override
    public String statusString() {
        return (toString());
    }

    @Override
    public String toString() {
        // For example, uppInf "A", lowInf "B", sep "-" and qLzone true give "A - ?B". An empty
        // lower name, or one equal to the upper name ignoring case, gives just "A".
        String strg = (qUzone ? "?" : "") + uppInf;
        if (lowInf != null && lowInf.length() > 0 && !lowInf.equalsIgnoreCase(uppInf)) {
            strg += " " + (sep != null ? sep : "-") + " " + (qLzone ? "?" : "") + lowInf;
        }
        return strg;
    }

    /**
     * Lists the lower name first. The same values as above give "?B - A" when qLzone is true.
     */
    public String toVertString() {
        String strg = "";
        if (lowInf != null && lowInf.length() > 0 && !lowInf.equalsIgnoreCase(uppInf)) {
            strg += (qLzone ? "?" : "") + lowInf;
            strg += " " + (sep != null ? sep : "-") + " ";
        }
        strg += (qUzone ? "?" : "") + uppInf;
        return strg;
    }

    /**
     * With abbreviations, each unit's non-empty abbreviation replaces its informal name. This
     * needs the scheme for schID to exist.
     */
    public String toString(boolean useAbrs) throws SQLException {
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
                strg += " " + (sep != null ? sep : "-") + " " + (qLzone ? "?" : "");
                IGDUnitBase lowUnit = scheme.findUnitBase(lowZone);
                if (lowUnit != null && !lowUnit.getAbr().isEmpty()) {
                    strg += lowUnit.getAbr();
                } else {
                    strg += lowInf;
                }
            }
            return strg;
        }
        return toString();
    }

    /**
     * Vertical form of the abbreviated text, with the lower unit first, as in toVertString().
     */
    public String toVertString(boolean useAbrs) throws SQLException, SBException {
        if (useAbrs) {
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            String strg = "";
            if (!lowInf.isEmpty() && !lowInf.equalsIgnoreCase(uppInf)) {
                strg += (qLzone ? "?" : "");
                IGDUnitBase lowUnit = scheme.findUnitBase(lowZone);
                if (lowUnit != null && !lowUnit.getAbr().isEmpty()) {
                    strg += lowUnit.getAbr();
                } else {
                    strg += lowInf;
                }
                strg += " " + (sep != null ? sep : "-") + " ";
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
     * Starts from NOTSTORED and compares this zone with every other zone in the list. A
     * functionally equivalent zone makes it STORED, or CONFLICT if any field differs. A same-level
     * zone that overlaps it, or shares a depth with a different boundary code, makes it CONFLICT.
     * With no match and no conflict it stays NOTSTORED.
     */
    void updateStatus(List igdList) throws SQLException, SBException {
        status = NOTSTORED;
        conflictReason = "";
        // Depths are compared as whole centimetres, so 1234.567 m becomes 123457.
        int nzTD = (int) Math.round(100.0 * topSample.getDepth('M'));    // to avoid problems due to precision
        int nzBD = (int) Math.round(100.0 * baseSample.getDepth('M'));
        IGDIntervalZone zone;
        Iterator en = igdList.iterator();
        while (en.hasNext()) {
            zone = (IGDIntervalZone) en.next();
            if (zone == this) {
                continue;
            }
            // Biozones are only compared with zones whose scheme is the same object, or is the one
            // this scheme links to. A zone is still compared when either scheme cannot be found.
            if (igdType == 4) {
                // for biozones, only check conflicts between the same or linked schemes
                IGDScheme scheme = sbdb.getIGDScheme(schID);
                IGDScheme linkScheme = zone.sbdb.getIGDScheme(zone.schID);
                if (scheme != null && linkScheme != null) {
                    if (scheme != linkScheme && scheme.getLink() != linkScheme) {
                        continue;
                    }
                }
            }
            if (isFuncEquivalent(zone)) {
                status = STORED;
                // Each mismatch overwrites conflictReason, so only the last differing field is
                // reported.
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
                // Null lower names on both zones are normalised to "" in place before comparing,
                // and the other zone is changed too.
                if (lowInf == null) {
                    lowInf = "";
                }
                if (zone.lowInf == null) {
                    zone.lowInf = "";
                }
                // A lower name equal to this zone's upper name stands for no lower unit, so it is
                // not treated as a conflict.
                if (!lowInf.equalsIgnoreCase(zone.lowInf) && !lowInf.equals(uppInf)) {
                    status = CONFLICT;
                    conflictReason = "Lower informal name conflict with: " + zone;
                }
                // Empty or null separators on both zones become "-" before comparing.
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
                    conflictReason = "Top sample analyst conflict: " + getTopAnalystString()
                            + " vs. " + zone.getTopAnalystString();
                }
                if (getBaseAnalystString() != null && !getBaseAnalystString().equals(zone.getBaseAnalystString())) {
                    status = CONFLICT;
                    conflictReason = "Base sample analyst conflict: " + getBaseAnalystString()
                            + " vs. " + zone.getBaseAnalystString();
                }
                // The first equivalent zone decides the status, and no further zones are checked.
                break;
            } else if (zone.hier != hier) {
                // Non-equivalent zones at other levels cannot conflict with this one.
                continue;
            } else {
                int cTD = (int) Math.round(100.0 * zone.topSample.getDepth('M'));
                int cBD = (int) Math.round(100.0 * zone.baseSample.getDepth('M'));
                // Overlapping zones at the same level are a conflict. The status is set to
                // CONFLICT, and the other zone's text is appended to the reason.
                if (!checkDepthBracketing(cTD, cBD, nzTD, nzBD)) {
                    status = CONFLICT;
                    conflictReason += zone;
                    break;
                }
                // When the other zone's base lies at this zone's top depth, their shared boundary
                // must use the same code. The next check does the same for this zone's base
                // against the other zone's top.
                float diff = Math.abs(cBD - nzTD);
                if (diff < 0.0001) {
                    if (zone.baseBnd != topBnd) {
                        status = CONFLICT;
                        conflictReason = "New zone top boundary type conflicts with base of existing data: " + zone;
                        break;
                    }
                }
                diff = Math.abs(cTD - nzBD);
                if (diff < 0.0001) {
                    if (zone.topBnd != baseBnd) {
                        status = CONFLICT;
                        conflictReason = "New zone base boundary type conflicts with top of existing data: " + zone;
                    }
                }
                if (status == CONFLICT) {
                    break;
                }
            }
        }
    }

    /**
     * Returns "" unless the status is CONFLICT, and a placeholder if no reason was recorded.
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

    public String getLinkString() {
        // Reports whether the upper unit, and a distinct lower unit, have dictionary IDs. The text
        // is padded to 30 characters before the scheme ID, so uppZone 12 and lowZone 0 give "Yes"
        // plus 27 spaces plus "(sch=5)".
        String linkString = uppZone == 0 ? "No" : "Yes";
        if (lowZone != 0 && lowZone != uppZone) {
            linkString += lowZone == 0 ? "/No" : "/Yes";
        }
        while (linkString.length() < 30) {
            linkString += " ";
        }
        linkString += "(sch=" + schID + ")";
        return linkString;
    }

    @Override
    public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException {
        // Writes the zone as DEX lines in the form the DEX constructor parses: Type, level name
        // and display text, then indented "label : value" fields, then the audit fields.
        super.writeDEX(out, eol, units);
        IGDScheme scheme = null;
        if (schID > 0) {
            scheme = sbdb.getIGDScheme(schID);
        }
        if (igdType == 4) {
            out.write("Type = Biozone" + eol);
            if (scheme != null) {
                out.write("Biozone data = " + scheme.toString() + eol);
            }
        } else {
            out.write("Type = " + IGDInterval.getIGDName(igdType) + eol);
        }
        // Type 3 is written with the two short names. Levels 1 to 6 go out as "Period/Epoch" and 7
        // upward as "Age". On import these become levels 5 and 7.
        int plotPos = hier;
        if (igdType == 3) {
            if (hier < 7) {
                plotPos = 1;
            } else {
                plotPos = 2;
            }
        }
        out.write(getDefaultHierName(igdType, plotPos, false) + " = " + toString() + eol);
        // IDs are written too, so the interval can be re-interpreted;
        // they are ignored on import
        if (scheme != null) {
            // Written only when the scheme resolves. The DEX constructor reads this label back
            // into schID.
            out.write("  Scheme ID : " + schID + eol);
        }
        out.write("  Top sample : " + topSample.toString() + eol);
        out.write("  Base sample : " + baseSample.toString() + eol);
        out.write("  Top sample ID : " + topSample.getSampID() + eol);
        out.write("  Base sample ID : " + baseSample.getSampID() + eol);
        if (topAnalyst > 0) {
            // Analysts are written as user abbreviations, which the DEX constructor resolves back
            // to IDs.
            out.write("  Top analyst : " + sbdb.getUser(topAnalyst).getAbr() + eol);
        }
        if (baseAnalyst > 0) {
            out.write("  Base analyst : " + sbdb.getUser(baseAnalyst).getAbr() + eol);
        }
        if (sep != null && sep.length() > 0) {
            out.write("  Separator : " + sep + eol);
        }
        boolean writeInformal = true;
        // When the dictionary unit's name differs from the informal name, both are written. On
        // import the informal name then takes precedence. Otherwise a single "Upper unit" line
        // carries the name.
        if (getUppZone() > 0 && scheme != null) {
            out.write("  Upper dictionary ID : " + getUppZone() + eol);
            IGDUnitBase unit = null;

            if (unit == null) {
                unit = scheme.findUnitBase(uppZone);
            }

            if (unit != null && !uppInf.equals(unit.getName())) {
                out.write("  Upper informal unit : " + uppInf + eol);
                out.write("  Upper unit : " + unit.getName() + eol);
                writeInformal = false;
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
            if (unit != null && lowInf != null && !lowInf.equals(unit.getName())) {
                out.write("  Lower informal unit : " + lowInf + eol);
                out.write("  Lower unit : " + unit.getName() + eol);
                writeInformal = false;
            }
        }
        // A lower unit line is only written when there is a lower name.
        if (writeInformal && lowInf != null && lowInf.length() > 0) {
            out.write("  Lower unit : " + lowInf + eol);
        }

        out.write("  Upper boundary : " + getBoundary(topBnd) + eol);
        out.write("  Lower boundary : " + getBoundary(baseBnd) + eol);
        out.write("  Upper questionable : " + (qUzone ? "Yes" : "No") + eol);
        out.write("  Lower questionable : " + (qLzone ? "Yes" : "No") + eol);
        // skip the "Modified" field if it is not set
        if (audit.modified != null) {
            out.write("Modified = " + df.format(audit.modified) + eol);
        }
        if (audit.modifier > 0) {
            out.write("Modifier = " + sbdb.getUser(audit.modifier).getAbr() + eol);
        }
    }

    /**
     * Writes the zone's child elements and closes the IGDInterval element. Returns the analyst IDs
     * and the user IDs reported by the audit, so the caller knows which users the output refers
     * to.
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units, SBdb db) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs = new LinkedList<>();
        String ind1 = SB.getXMLIndent(indent);
        String ind;

        ind = SB.getXMLIndent(indent + 3);
        super.writeXML(out, indent, units);
        out.write(ind + "<Type>" + IGDInterval.getIGDName(igdType) + "</Type>\n");
        // Written with the extended default name, which the XML constructor turns back into a
        // level with getHierNumber on the extended set.
        out.write(ind + "<Level>" + IGDIntervalZone.getDefaultHierName(igdType, hier, true) + "</Level>\n");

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
        boolean writeInformal = true;
        if (uppZone > 0 && scheme != null) {
            out.write(ind + "<UpperDictionaryID>" + uppZone + "</UpperDictionaryID>\n");
            IGDUnitBase uppUnit = scheme.findUnitBase(uppZone);
            if (uppUnit != null && !uppInf.equals(uppUnit.getName())) {
                out.write(ind + "<UpperInformalUnit>" + SB.getXMLstring(uppInf) + "</UpperInformalUnit>\n");
                out.write(ind + "<UpperUnit>" + SB.getXMLstring(uppUnit.getName()) + "</UpperUnit>\n");
                writeInformal = false;
            }
        }
        if (writeInformal && uppInf != null && uppInf.length() > 0) {
            out.write(ind + "<UpperUnit>" + SB.getXMLstring(uppInf) + "</UpperUnit>\n");
        }
        writeInformal = true;
        if (lowZone > 0 && scheme != null) {
            out.write(ind + "<LowerDictionaryID>" + lowZone + "</LowerDictionaryID>\n");
            IGDUnitBase lowUnit = scheme.findUnitBase(lowZone);
            if (lowUnit != null && lowInf != null && !lowInf.equals(lowUnit.getName())) {
                out.write(ind + "<LowerInformalUnit>" + SB.getXMLstring(lowInf) + "</LowerInformalUnit>\n");
                out.write(ind + "<LowerUnit>" + SB.getXMLstring(lowUnit.getName()) + "</LowerUnit>\n");
                writeInformal = false;
            }
        }
        if (writeInformal && lowInf != null && lowInf.length() > 0) {
            out.write(ind + "<LowerUnit>" + SB.getXMLstring(lowInf) + "</LowerUnit>\n");
        }
        // getBoundary never returns null or "", so both boundaries are always written. A code of 0
        // goes out as "Unknown" and reads back as PROB.
        if (getBoundary(topBnd) != null && getBoundary(topBnd).length() > 0) {
            out.write(ind + "<UpperBoundary>" + getBoundary(topBnd) + "</UpperBoundary>\n");
        }
        if (getBoundary(baseBnd) != null && getBoundary(baseBnd).length() > 0) {
            out.write(ind + "<LowerBoundary>" + getBoundary(baseBnd) + "</LowerBoundary>\n");
        }
        // The flags are only written when true, and the reader leaves them false when the element
        // is absent.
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

    IGDIntervalZone(SBdb db, WsWell well, Element xml) throws SBException, ParseException, SQLException {
        // Reads the elements written by writeXML. Missing samples or a missing SchemeID throw
        // SBException, while an unknown scheme ID only prints a message.
        super(db);
        // this all reconstructed from the format written in writeXML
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
        // The informal-unit element overrides the unit element, so a zone written with both gets
        // its informal name back.
        uppInf = xml.getChildText("UpperUnit");
        if ((strg = xml.getChildText("UpperInformalUnit")) != null) {
            uppInf = strg;
        }
        lowInf = xml.getChildText("LowerUnit") != null ? xml.getChildText("LowerUnit") : "";
        if ((strg = xml.getChildText("LowerInformalUnit")) != null) {
            lowInf = strg;
        }
        if ((strg = xml.getChildTextNormalize("SchemeID")) == null) {
            throw new SBException("Cannot find IGD Scheme for interval: " + uppInf);
        }
        schID = Integer.parseInt(strg);
        IGDScheme scheme = db.getIGDScheme(schID);
        if (scheme == null) {
            System.out.println("No IGD Scheme found for ID: " + schID);
        }
        // Type must be read before Level, because getHierNumber looks up the name list by igdType.
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
            igdType = IGDInterval.getIGDType(strg);
        }
        if ((strg = xml.getChildTextNormalize("Level")) != null) {
            hier = getHierNumber(igdType, strg, true);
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
            topBnd = getBoundaryTypeFromString(strg);
        }
        if ((strg = xml.getChildTextNormalize("LowerBoundary")) != null) {
            baseBnd = getBoundaryTypeFromString(strg);
        }
        if ((strg = xml.getChildTextNormalize("Separator")) != null) {
            sep = strg;
        }
        if ((strg = xml.getChildTextNormalize("UpperQuestionable")) != null) {
            qUzone = strg.equalsIgnoreCase("Yes");
        }
        if ((strg = xml.getChildTextNormalize("LowerQuestionable")) != null) {
            qLzone = strg.equalsIgnoreCase("Yes");
        }

        // Without an Audit element, the audit set up by the superclass is kept and a warning is
        // printed.
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(db, el);
        } else {
            System.out.println("Warning: no audit info for IGDInterval: " + this);
        }
    }

    // static load method for all interval zones
    static int loadAll(SBdb sbdb, HashMap<Integer, Well> wells, HashMap<Integer, InterpHdr> interps,
            boolean lithostrat) throws SQLException, SBException {
        // Loads every row from IGD, or from IGD_LSTRAT when lithostrat is true, into its well's
        // interpretation. Returns how many zones were inserted. Rows whose well or interpretation
        // cannot be found, or which fail Builder validation, are reported and skipped.
        IGDIntervalZone zone;
        ResultSet rs;
        int nInt = 0;
        String sql = "SELECT well_id,igd_type,interp_id,hier,top_id,base_id,"
                + (lithostrat ? "" : "top_analy,base_analy,")
                + "top_bnd,base_bnd,sch_id,q_uzone,upp_zone,upp_inf,q_lzone,low_zone,low_inf,"
                + "sep," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName(lithostrat ? "IGD_LSTRAT" : "IGD");
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int igdType = rs.getInt("igd_type");
                int interpID = rs.getInt("interp_id");
                int hier = rs.getInt("hier");
                int topID = rs.getInt("top_id");
                int baseID = rs.getInt("base_id");
                int topAnalyst = lithostrat ? 0 : rs.getInt("top_analy");
                int baseAnalyst = lithostrat ? 0 : rs.getInt("base_analy");
                int topBnd = rs.getInt("top_bnd");
                int baseBnd = rs.getInt("base_bnd");
                int schID = rs.getInt("sch_id");
                boolean qUzone = false;
                String strg = rs.getString("q_uzone");
                if (strg != null && strg.charAt(0) == 'Y') {
                    qUzone = true;
                }
                int uppZone = rs.getInt("upp_zone");
                // Negative unit IDs are treated as "no unit" (0). The Builder would otherwise
                // ignore them and keep its default of 0 anyway.
                if (uppZone < 0) {
                    uppZone = 0;
                }
                String uppInf = rs.getString("upp_inf");
                boolean qLzone = false;
                strg = rs.getString("q_lzone");
                if (strg != null && strg.charAt(0) == 'Y') {
                    qLzone = true;
                }
                int lowZone = rs.getInt("low_zone");
                if (lowZone < 0) {
                    lowZone = 0;
                }
                String lowInf = rs.getString("low_inf");
                String sep = rs.getString("sep");
                // A null separator becomes "-", which is also the Builder's default.
                if (sep == null) {
                    sep = "-";
                }

                Well well = wells.get(wellID);
                if (well == null) {
                    System.out.println("Well null for wellID: " + wellID
                            + " In IGDIntervalZone.loadAll.");
                    continue;
                }
                IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(sbdb, igdType, well.getSample(topID),
                        well.getSample(baseID), hier, schID);
                builder.topAnalyst(topAnalyst).baseAnalyst(baseAnalyst).topBnd(topBnd).baseBnd(baseBnd);
                builder.uppZone(uppZone).uppInf(uppInf).lowZone(lowZone).lowInf(lowInf).qUzone(qUzone).qLzone(qLzone).sep(sep);
                // Setting STORED before build keeps build from replacing it with NOTSTORED, since
                // these zones already have rows.
                builder.status = STORED;
                try {
                    zone = builder.audit(new Audit(rs)).build();
                    // The well's interpretations are loaded before getAddInterp looks up or
                    // creates the one for this row.
                    well.loadInterps();
                    WellInterp interp = well.getAddInterp(interpID, interps);
                    if (interp == null) {
                        System.out.println("Interp null for wellID: " + wellID + ", interp_id: "
                                + interpID + " In IGDIntervalZone.loadAll.");
                        continue;
                    }
                    // store WELL samples, not temporaries from Builder
                    zone.topSample = well.getSample(topID);
                    zone.baseSample = well.getSample(baseID);
                    interp.insertZone(zone);
                    nInt++;
                } catch (IllegalStateException ex) {
                    System.out.println("Exception from loading IGDInterval: " + ex + " Well: "
                            + well.toString() + " interval: " + builder.getName());
                }
            }
        }
        return nInt;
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
     * A spot zone starts and ends at the same sample ID.
     */
    public boolean isSpotZone() {
        return (topSample.getSampID() == baseSample.getSampID());
    }

    void update(IGDIntervalZone ws, int wellID, int interpID) throws SQLException, SBException {
        // Copies the workspace zone's fields into this database row and into this object. Analyst
        // and modifier IDs are translated through each workspace user's link to its database user.
        Statement stmt = sbdb.getDatabase().createStatement();
        audit.modified = ws.audit.modified;
        audit.modifier = ws.sbdb.getUser(ws.audit.modifier).getLink().getUsrID();
        // The row is matched on well, top sample, type, level, interpretation and scheme. The base
        // sample is not part of the match.
        String sql = "UPDATE " + sbdb.DBTableName((igdType == 2 ? "IGD_LSTRAT" : "IGD"))
                + " SET top_bnd=" + ws.topBnd + ",base_bnd=" + ws.baseBnd + ",q_uzone="
                + (ws.qUzone ? "'Y'" : "'N'") + ",q_lzone=" + (ws.qLzone ? "'Y'" : "'N'")
                + ",upp_zone=" + (ws.uppZone > 0 ? ws.uppZone : "NULL") + ",low_zone="
                + (ws.lowZone > 0 ? ws.lowZone : "NULL") + ",upp_inf=" + SB.DBString(ws.uppInf)
                + ((ws.lowInf != null && !ws.lowInf.equals(ws.uppInf)) ? ",low_inf=" + SB.DBString(ws.lowInf) : "") + ",sep=" + SB.DBString(ws.sep)
                + ((igdType != 2 && ws.topAnalyst > 0) ? ",top_analy="
                        + ws.sbdb.getUser(ws.topAnalyst).getLink().getUsrID() : "")
                + ((igdType != 2 && ws.baseAnalyst > 0) ? ",base_analy="
                        + ws.sbdb.getUser(ws.baseAnalyst).getLink().getUsrID()
                        : "") + "," + audit.sqlUpdate(sbdb, stmt, true)
                + " WHERE well_id=" + wellID + " AND top_id=" + getTopID()
                + " AND igd_type=" + igdType + " AND hier=" + hier
                + " AND interp_id=" + interpID + " AND sch_id=" + schID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
        // The in-memory fields are updated only after the UPDATE has run, so a failed statement
        // leaves them unchanged.
        topBnd = ws.topBnd;
        baseBnd = ws.baseBnd;
        qUzone = ws.qUzone;
        qLzone = ws.qLzone;
        uppZone = ws.uppZone;
        uppInf = ws.uppInf;
        lowZone = ws.lowZone;
        lowInf = ws.lowInf;
        sep = ws.sep;
        if (igdType != 2) {
            if (ws.topAnalyst > 0) {
                topAnalyst = ws.sbdb.getUser(ws.topAnalyst).getLink().getUsrID();
            } else {
                topAnalyst = 0;
            }
            if (ws.baseAnalyst > 0) {
                baseAnalyst = ws.sbdb.getUser(ws.baseAnalyst).getLink().getUsrID();
            } else {
                baseAnalyst = 0;
            }
        }
        System.out.println("Need to deal with db/ws scheme linkages");
        status = STORED;
    }

    /**
     * Moves the row to another interpretation by rewriting interp_id, matching the same key
     * columns as update.
     */
    @Override
    public void move(int wellID, int interpID, int newInterpID) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        Audit tempAudit = new Audit(audit);    // audit is only replaced once the update succeeds
        String sql = "UPDATE " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                + " SET interp_id=" + newInterpID + ","
                + tempAudit.sqlUpdate(sbdb, stmt, true) + " WHERE well_id=" + wellID
                + " AND top_id=" + getTopID() + " AND hier = " + hier
                + " AND igd_type=" + igdType + " AND interp_id=" + interpID
                + " AND sch_id=" + schID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
        audit = tempAudit;
    }

    /**
     * Returns false only when the two intervals overlap. Touching at a single depth is allowed.
     * For example, with this zone at 100–200 m, a zone at 150–250 m overlaps and gives false,
     * while one at 200–300 m gives true.
     */
    boolean checkDepthBracketing(IGDIntervalZone zone) throws SBException {
        int nzTD = (int) Math.round(100.0 * zone.topSample.getDepth('M'));    // to avoid problems due to precision
        int nzBD = (int) Math.round(100.0 * zone.baseSample.getDepth('M'));
        int cTD = (int) Math.round(100.0 * topSample.getDepth('M'));
        int cBD = (int) Math.round(100.0 * baseSample.getDepth('M'));
        if (nzBD > cTD) {
            return (nzTD >= cBD);
        } else if (nzTD < cBD) {
            return (nzBD <= cTD);
        }
        return true;

    }

    /**
     * Updates every row of this type in the interpretation whose top sample matches, without
     * matching level or scheme, and then the cached code.
     */
    void setTopBnd(SBdb sbdb, int wellID, int interpID, int igdType, int topBnd) throws SQLException {
        String sql = "UPDATE " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                + " SET top_bnd=" + topBnd + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
                + " AND top_id=" + topSample.getSampID() + " AND igd_type=" + igdType;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.topBnd = topBnd;    // update IGDIntervalZone object to resolved database values
    }

    /**
     * Base-side counterpart of setTopBnd, matching on the base sample instead.
     */
    void setBaseBnd(SBdb sbdb, int wellID, int interpID, int igdType, int baseBnd) throws SQLException {
        String sql = "UPDATE " + sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
                + " SET base_bnd=" + baseBnd + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
                + " AND base_id=" + baseSample.getSampID() + " AND igd_type=" + igdType;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.baseBnd = baseBnd;    // update IGDIntervalZone object to resolved database values
    }

    /**
     * Like the other setters below, only allowed on zones whose SBdb is not a connected database.
     * A connected one throws SBException.
     */
    public void setHier(int hier) throws SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set database IGDIntervalZone hierarchy");
        } else {
            this.hier = hier;
        }
    }

    /**
     * Samples are matched by reference. Returns true when either end was redirected to target.
     */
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

    public void setSchID(int id) throws SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set database IGDIntervalZone");
        }
        schID = id;
    }

    /**
     * Equal sort entries are enough. Otherwise the zones must have functionally equivalent top and
     * base samples and the same type, level and linked scheme name. Any object that is not an
     * IGDIntervalZone gives false.
     */
    @Override
    public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
        if (e instanceof IGDIntervalZone) {
            IGDIntervalZone comp;
            if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
                return true;
            } else {
                comp = (IGDIntervalZone) e;
                if (topSample.isFuncEquivalent(comp.topSample)
                        && baseSample.isFuncEquivalent(comp.baseSample)
                        && igdType == comp.igdType && hier == comp.getHier()
                        && getSchemeName(true).equals(comp.getSchemeName(true))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setUppInf(String newUppInf) throws SBException {
        if (this.sbdb != null && this.sbdb.isConnected()) {
            throw new SBException("Attempt to set upper informal name on database zone: " + this);
        } else {
            uppInf = newUppInf;
        }
    }

    public void setLowInf(String newLowInf) throws SBException {
        if (this.sbdb != null && this.sbdb.isConnected()) {
            throw new SBException("Attempt to set lower informal name on database zone: " + this);
        } else {
            lowInf = newLowInf;
        }
    }

    public void setUppZone(int newUppZone) throws SBException {
        if (this.sbdb != null && this.sbdb.isConnected()) {
            throw new SBException("Attempt to set upper link unit on database zone: " + this);
        } else {
            uppZone = newUppZone;
        }
    }

    public void setLowZone(int newLowZone) throws SBException {
        if (this.sbdb != null && this.sbdb.isConnected()) {
            throw new SBException("Attempt to set lower link unit on database zone: " + this);
        } else {
            lowZone = newLowZone;
        }
    }
    // dialogs want to set analyst on zones as default, but IDs must point to workspace
    // for subsequent dereferencing

    public void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Only analysts that are already set are replaced, so a zone without analysts stays
        // without them. The audit's analyst is always set.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database zone: " + this);
        }
        if (topAnalyst > 0) {
            topAnalyst = analyst.getUsrID();
        }
        if (baseAnalyst > 0) {
            baseAnalyst = analyst.getUsrID();
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Copies the validated Builder values, including the status chosen by build or preset by the
     * caller.
     */
    private IGDIntervalZone(IGDIntervalZone.Builder builder) {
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
     * Collects zone fields, then validateFields checks and normalises them before a zone is
     * created. Level and scheme are fixed when the Builder is constructed.
     */
    public static class Builder extends IGDInterval.Builder {

        private final int hier;
        private final int schID;
        private int topBnd = PROB;
        private int baseBnd = PROB;
        private int topAnalyst;
        private int baseAnalyst;
        private String uppInf = "";
        private int uppZone = 0;
        private boolean qUzone = false;
        private String sep = "-";
        private int lowZone = 0;
        private String lowInf = "";
        private boolean qLzone = false;

        /**
         * Messages about a unit ID missing from the scheme start with this prefix.
         */
        static final String RESET_UNITS_PREFIX = "Reset Units: ";

        public Builder(SBdb sbdb, int igdType, Sample topSample, Sample baseSample, int hier, int schID) {
            super(sbdb, igdType, topSample, baseSample);
            this.hier = hier;
            this.schID = schID;
        }

        /**
         * Copies every value field of zone, taking the samples, level and scheme from the zone
         * itself.
         */
        public static IGDIntervalZone.Builder copyOf(IGDIntervalZone zone) throws SBException {
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(zone.sbdb, zone.igdType,
                    zone.topSample, zone.baseSample, zone.hier, zone.schID);
            return copy(builder, zone);
        }

        /**
         * Create a builder copied from supplied IGDIntervalZone, with an overriding scheme ID.
         *
         * @param zone the IGDIntervalZone to copy builder defaults from
         * @param newSchID overriding scheme ID
         * @return IGDInterval.Builder object
         */
        public static IGDIntervalZone.Builder copyOf(IGDIntervalZone zone, int newSchID) throws SBException {
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(zone.sbdb, zone.igdType,
                    zone.topSample, zone.baseSample, zone.hier, newSchID);
            return copy(builder, zone);
        }

        /**
         * Copy the default values from existing IGDIntervalZone into a new builder, with any plausible top and base
         * sample for the interval. Neither top or base of the returned interval need be real samples.
         *
         * @param zone the IGDInterval to copy into this builder
         * @param topSample the top sample of the new interval added
         * @param baseSample the base sample of the new interval added
         * @return IGDInterval.Builder object
         */
        public static IGDIntervalZone.Builder copyOf(IGDIntervalZone zone, Sample topSample, Sample baseSample) throws SBException {
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(zone.sbdb, zone.igdType,
                    topSample, baseSample, zone.hier, zone.schID);
            return copy(builder, zone);
        }

        /**
         * Audit is copied with new Audit so the builder does not share the zone's audit object.
         * analyst values are only kept for type 4.
         */
        private static IGDIntervalZone.Builder copy(IGDIntervalZone.Builder builder, IGDIntervalZone zone) {
            builder.topBnd(zone.topBnd).baseBnd(zone.baseBnd).topAnalyst(zone.topAnalyst).baseAnalyst(zone.baseAnalyst);
            builder.uppInf(zone.uppInf).uppZone(zone.uppZone).qUzone(zone.qUzone).sep(zone.sep);
            builder.lowInf(zone.lowInf).lowZone(zone.lowZone).qLzone(zone.qLzone).audit(new Audit(zone.audit));
            return builder;
        }

        /**
         * Validates, turns an untouched UNKNOWN status into NOTSTORED, and builds the zone. A
         * status the caller already set is kept.
         */
        IGDIntervalZone build() throws SBException, SQLException {
            validateFields();
            // only set NOTSTORED here if the status was still unmodified
            if (status == SbugsStatus.UNKNOWN) {
                status = SbugsStatus.NOTSTORED;
            }
            return new IGDIntervalZone(this);
        }

        /**
         * Builds and then inserts the zone at once, since a freshly built zone is NOTSTORED.
         */
        IGDIntervalZone build(int wellID, int interpID) throws SBException, SQLException {
            IGDIntervalZone zone = build();
            zone.store(wellID, interpID);
            return zone;
        }

        /**
         * Enforces the zone rules and fills derived names. It needs an upper unit or an upper
         * name, a positive scheme ID, and dictionary units that exist in the scheme. Because it
         * changes fields, calling it again gives the same result.
         */
        void validateFields() throws SQLException, SBException {
            super.validate();
            if (uppZone == 0 && uppInf.isEmpty()) {
                throw new IllegalStateException("Attempt to build zone with no upper unit or informal name.");
            }
            if (schID <= 0) {
                throw new IllegalStateException("Attempt to build zone with illegal scheme ID: " + schID);
            }
            IGDScheme scheme = sbdb.getIGDScheme(schID);
            if (uppZone > 0 && scheme.findUnitBase(uppZone) == null) {
                throw new IllegalStateException(IGDIntervalZone.Builder.RESET_UNITS_PREFIX + "Attempt to build zone: " + uppInf + " where upper unit: "
                        + uppZone + " is not in scheme: " + schID);
            }
            // A lower unit equal to the upper one is dropped. For example, uppZone 5 and lowZone 5
            // leave lowZone 0.
            if (lowZone > 0 && uppZone > 0 && lowZone == uppZone) {
                lowZone = 0;
            }
            // Likewise, a lower name equal to the upper name is cleared.
            if (!lowInf.isEmpty() && !uppInf.isEmpty() && lowInf.equals(uppInf)) {
                lowInf = "";
            }

            if (lowZone > 0 && scheme.findUnitBase(lowZone) == null) {
                throw new IllegalStateException(IGDIntervalZone.Builder.RESET_UNITS_PREFIX + "Attempt to build zone: " + lowInf + " where lower unit: "
                        + lowZone + " is not in scheme: " + schID);
            }

            // An empty upper name here means uppZone is set and was checked above, so the unit's
            // name is used. Unit 5 named "X" gives uppInf "X".
            if (uppInf.isEmpty()) {
                uppInf = scheme.findUnitBase(uppZone).getName();
            }

            if (lowZone > 0 && lowInf.isEmpty()) {
                lowInf = scheme.findUnitBase(lowZone).getName();
            }

            // A zone with a lower name always gets a separator. A questionable flag without a
            // lower name is cleared.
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

        /**
         * Negative IDs are ignored and the previous value kept. Null is ignored in the same way by
         * the name and separator setters.
         */
        public Builder uppZone(int uppZone) {
            if (uppZone >= 0) {
                this.uppZone = uppZone;
            }
            return this;
        }

        /**
         * Takes IDs from unit objects. A null argument leaves that side unchanged.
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
         * Only type-4 builders keep an analyst ID, so every other type builds zones with no
         * analysts.
         */
        public Builder topAnalyst(int topAnalyst) {
            if (igdType == 4) {
                this.topAnalyst = topAnalyst;
            }
            return this;
        }

        public Builder baseAnalyst(int baseAnalyst) {
            if (igdType == 4) {
                this.baseAnalyst = baseAnalyst;
            }
            return this;
        }

        public int getHier() {
            return hier;
        }

        /**
         * Joins the two names with no separator. It is used only to identify the zone in messages.
         */
        String getName() {
            return uppInf + (lowInf != null ? lowInf : "");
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
