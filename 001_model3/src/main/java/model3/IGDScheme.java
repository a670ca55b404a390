package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.awt.geom.Area;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * The {@code IGDScheme} class encapsulates the collection of intervals that together form an {@code IGDIntervalZone} or
 * {@code IGDIntervalSequence}. Surfaces are assigned within sequence schemes. A scheme can be loaded grom the database
 * or defined for use offline. In the latter case it may be disconnected from the database by using the {@code setLink}
 * and {@code clearLink} methods.
 *
 */
public class IGDScheme extends SBRestrictable implements SbugsStatus, SbugsLink, Comparable {

    private final SBdb sbdb;
    private final int igdType;
    private String name = "";
    private String comments = "";
    private int schID;
    private SequenceType sqType;
    private Discipline discID;
    private int parentID;
    private boolean archived;
    private List<IGDUnitBase> units = null;
    private List<Surface> surfaces = null;
    final Object lockObj = new Object();
    private Audit audit = new Audit();
    private Color status = IGDScheme.UNKNOWN;
    private IGDScheme link = null;
    private boolean interpRefresh = false;
    static final double SMALL = 1e-06;
    static final boolean DEBUG = false;

    /**
     * A {@code ShadeInterval} encapsulates an interval in geological time between two ages top and base (top<base)
     * together with a colour. These intervals are generated for a scheme over a specific range in time with constant
     * shading for each basic interval. (The size of an interval in the scheme will vary with the range of time being
     * plotted because units at different hierarchy levels are plotted separately as lists.)
     */
    public static class ShadeInterval {

        private float uAge;

        private float lAge;
        Color colour;

        /**
         * Singular constructor builds from a range of ages and colour.
         *
         */
        public ShadeInterval(float uAge, float lAge, Color colour) {
            this.uAge = uAge;
            this.lAge = lAge;
            this.colour = colour;
        }

        /**
         * Get the shallow boundary of the interval in Ma.
         *
         */
        public float getUage() {
            return uAge;
        }

        /**
         * Get the deep boundary of the interval in Ma.
         *
         */
        public float getLage() {
            return lAge;
        }

        /**
         * Get the colour of the interval.
         *
         */
        public Color getColour() {
            return colour;
        }
    }

    /**
     * Get a list of shading intervals for the requested time range. Units are processed level by level,
     * starting at the lowest hierarchy level, filling gaps left by the levels already processed.
     *
     * @param min the youngest age required
     * @param max the oldest age required
     * @return a list of shading intervals covering the required range
     */
    public List<ShadeInterval> getShadingIntervals(float min, float max) {
        synchronized (lockObj) {
            List<ShadeInterval> list = new LinkedList<>();

            // Levels run from the highest hierarchy number down to 1, so finer units claim their
            // span first and coarser units only fill the gaps left at either end or between
            // existing intervals.
            for (int hier = IGDIntervalZone.getNHier(igdType, true); hier > 0; hier--) {
                // The units list must be loaded before this call; a null list here throws a
                // NullPointerException rather than triggering a load.
                for (IGDUnitBase unit : units) {
                    // A unit is used only if it has both ages and overlaps the open range (min,
                    // max); a unit ending exactly at min or starting exactly at max is skipped.
                    if (unit.getHier() == hier && unit.hasAges() && unit.getLage() > min && unit.getUage() < max) {
                        // Unit ages are clipped to the requested window, e.g. a unit of 10-30 Ma
                        // with min=15 and max=25 gives top=15, base=25.
                        float top = (float) Math.max(unit.getUage(), min);
                        float base = (float) Math.min(unit.getLage(), max);

                        // The first qualifying unit seeds the list; every later unit can only add
                        // pieces outside the spans already covered.
                        if (list.isEmpty()) {
                            list.add(new ShadeInterval(top, base, unit.getColour()));
                        }
                        else {
                            ShadeInterval si = list.get(0);
                            // Fills the gap above the first interval, for example a list starting
                            // at 20 Ma with a unit from 12 to 25 adds 12-20 at the front.
                            if (si.uAge > min && top < si.uAge) {
                                list.add(0, new ShadeInterval(top, Math.min(si.uAge, base), unit.getColour()));
                            }

                            si = list.get(list.size() - 1);
                            // Fills the gap below the last interval, taking the part of the unit
                            // older than the current base of the list.
                            if (si.lAge < max && base > si.lAge) {
                                list.add(new ShadeInterval(Math.max(si.lAge, top), base, unit.getColour()));
                            }

                            // Inner gaps are filled one at a time, rescanning after each insertion
                            // because the insertion shifts the indices; the loop ends when a full
                            // pass adds nothing.
                            boolean added = true;
                            while (added) {
                                added = false;
                                for (int i = 0; i < list.size() - 1; i++) {
                                    si = list.get(i);
                                    ShadeInterval siNext = list.get(i + 1);
                                    // A gap exists between neighbours only when one ends before
                                    // the next starts, and the unit must overlap that gap for a
                                    // piece to be inserted.
                                    if (si.lAge < siNext.uAge && top < siNext.uAge && base > si.lAge) {
                                        // The inserted piece is clipped to the gap, so intervals
                                        // already in the list are never overwritten and the list
                                        // stays in age order.
                                        list.add(i + 1, new ShadeInterval(Math.max(si.lAge, top), Math.min(siNext.uAge, base), unit.getColour()));
                                        added = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return list;
        }
    }


    /**
     * Set the scheme ID (primary key) to be used when the scheme is saved to the database. The ID can only be
     * set once and must be positive.
     *
     */
    void setSchID(int schID) {
        // Zero marks a scheme that has never been given an ID; any other value means the ID is
        // already fixed and may not change.
        if (this.schID != 0) {
            throw new IllegalStateException("Attempt to set schID on saved scheme " + this);
        }
        if (schID <= 0) {
            throw new IllegalArgumentException("Attempt to set schID to " + schID);
        }
        this.schID = schID;
    }

    /**
     * Constructor for new scheme to be stored in database.
     *
     * @param ws the workspace or database the scheme belongs to
     * @param igdType the scheme type
     * @param name the scheme name
     * @param comments the scheme comments
     * @param disc the discipline (required for biozone schemes)
     * @param sqType the sequence type (required for sequence schemes)
     * @param parentID the parent scheme ID
     */
    public IGDScheme(SBdb ws, int igdType, String name, String comments, Discipline disc, SequenceType sqType, int parentID) {
        // The table and key column names given to the superclass are the ones used for access
        // checks on this scheme.
        super("IGD_SCH", "SCH_ID", false, true);

        sbdb = ws;
        this.igdType = igdType;
        this.name = name;
        this.comments = comments;
        // Biozone schemes must have a discipline and sequence schemes must have a sequence type;
        // other types accept null for both.
        if (isBiozone() && disc == null) {
            throw new IllegalArgumentException("No discipline set for biozone scheme '" + name + "'");
        }
        this.discID = disc;
        if (isSequence() && sqType == null) {
            throw new IllegalArgumentException("No sequence type set for sequence scheme '" + name + "'");
        }
        this.sqType = sqType;
        this.parentID = parentID;
        // A new scheme starts with empty, loaded lists, so no database load is attempted for it
        // later.
        units = new LinkedList<>();
        surfaces = new LinkedList<>();
    }

    /**
     * Constructor from a DEX file.
     *
     * @param section the section containing the scheme data
     * @param db a reference to the database
     */
    static IGDScheme parseDEX(DEXFile.DEXsection section, SBdb db) throws SBException, SQLException {
        int igdType;
        try {
            // The section type must contain "SCHEME"; the text before its last occurrence is the
            // type name. If it is missing, lastIndexOf returns -1, substring throws, and the error
            // is reported as an unrecognised type.
            igdType = IGDInterval.getIGDType(section.type.substring(0, section.type.lastIndexOf("SCHEME")).trim());
        } catch (StringIndexOutOfBoundsException ex) {
            throw new SBException("Scheme in DEX file of type: " + section.type + " is not recognised.");
        }
        IGDScheme scheme = new IGDScheme(db,
                igdType,
                "",
                "",
                igdType == IGDInterval.IGD_BIOZONE ? Discipline.MICRO : null,
                igdType == IGDInterval.IGD_SEQUENCE ? SequenceType.DEPOSITIONAL : null,
                0);
        scheme.units = new LinkedList<>();

        int unitID = 0;
        IGDUnitBase.Builder builder = null;

        for (int i = 0; i < section.label.size(); i++) {
            // Labels are upper-cased here, but every comparison below uses equalsIgnoreCase, so
            // the case of labels in the file makes no difference.
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            // The separator is read for each entry but is not used by this parser.
            char sep = section.sepChar.get(i);

            if (label.equalsIgnoreCase("Scheme name")) {
                scheme.name = value;
            }
            else if (label.equalsIgnoreCase("Scheme ID")) {
                scheme.schID = Integer.parseInt(value);
            }
            else if (label.equalsIgnoreCase("Discipline")) { // microfossil schemes
                scheme.discID = Discipline.getDisc(value);
            }
            else if (label.equalsIgnoreCase("Number of units")) {
                // The unit count in the file is parsed but ignored; the number of units actually
                // added depends on the "Unit" entries.
                int nUnits = Integer.parseInt(value);
            }
            else if (label.equalsIgnoreCase("Unit")) {
                // Each "Unit" label starts a new unit, so the previous builder is complete and is
                // added now. An invalid unit is reported and skipped so that the rest of the file
                // is still read.
                if (builder != null) {
                    try {
                        // unitID still holds the most recent "Dictionary ID" seen, which may
                        // belong to an earlier unit if the current one has none.
                        scheme.addUnit(builder, unitID);
                    } catch (InvalidFieldException | IllegalStateException ife) {
                        System.out.println("Error parsing unit: " + ife.getMessage());
                    }
                }

                // Type 2 schemes hold lithostratigraphic units; every other type uses the general
                // unit builder.
                if (igdType == IGDInterval.IGD_LITHOSTRAT) {
                    builder = new LithostratUnit.Builder(db);
                }
                else {
                    builder = new IGDUnit.Builder(db);
                }

                builder.name(value);
            }
            else if (label.equalsIgnoreCase("Abbreviation")) {
                if (builder != null) {
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder) builder).abr(value);
                    }
                    else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder) builder).abr(value);
                    }
                }
            }
            else if (label.equalsIgnoreCase("Type")) {
                // The DEX file calls the top level "Scheme" while the hierarchy table uses "Zone",
                // so the name is mapped before looking up the level number.
                if (value.equalsIgnoreCase("Scheme")) { // this is different in DEX
                    value = "Zone";
                }
                if (builder != null) {
                    builder.hier(IGDIntervalZone.getHierNumber(igdType, value, true));
                }
            }
            else if (label.equalsIgnoreCase("Youngest")) {
                if (builder != null) {
                    // A lithostratigraphic unit has four corner ages; the youngest age sets
                    // corners 0 and 1, giving a flat top across both sides.
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder) builder).age(1, Double.parseDouble(value));
                        ((LithostratUnit.Builder) builder).age(0, Double.parseDouble(value));
                    }

                    else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder) builder).age(true, new IGDAge(Double.valueOf(Double.parseDouble(value))));
                    }
                }
            }
            else if (label.equalsIgnoreCase("Oldest")) {
                if (builder != null) {
                    // The oldest age sets corners 2 and 3, giving a flat base.
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder) builder).age(2, Double.parseDouble(value));
                        ((LithostratUnit.Builder) builder).age(3, Double.parseDouble(value));
                    }

                    else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder) builder).age(false, new IGDAge(Double.valueOf(Double.parseDouble(value))));
                    }
                }
            }
            else if (label.equalsIgnoreCase("Colour")) {
                if (builder != null) {
                    // The colour value is expected as "r,g,b". A missing component throws
                    // NoSuchElementException, which is not caught here.
                    StringTokenizer tok = new StringTokenizer(value, ",");
                    int red = Integer.parseInt(tok.nextToken());
                    int green = Integer.parseInt(tok.nextToken());
                    int blue = Integer.parseInt(tok.nextToken());
                    // The casts to char have no effect on values in the range 0-255, and Color
                    // rejects values outside that range.
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder) builder).colour(new Color((char) red, (char) green, (char) blue));
                    }
                    else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder) builder).colour(new Color((char) red, (char) green, (char) blue));
                    }
                }
            }
            else if (label.equalsIgnoreCase("Dictionary ID")) {
                unitID = Integer.parseInt(value);
            }
        }
        // The last unit has no following "Unit" label, so it is added after the loop.
        if (builder != null) { // add last unit
            try {
                scheme.addUnit(builder, unitID);
            } catch (InvalidFieldException | IllegalStateException ife) {
                System.out.println("Error parsing unit: " + ife.getMessage());
            }
        }
        // A DEX scheme must supply a positive "Scheme ID"; without one the parsed scheme is
        // rejected.
        if (scheme.schID <= 0) {
            throw new IllegalStateException("No scheme ID found during DEX parsing for scheme: " + scheme.name);
        }
        return scheme;
    }

    /**
     * XML Constructor.
     *
     * @param xml the XML element from which the object is being built
     * @param exceptions to return warnings in
     * @throws ParseException for errors when parsing date data
     * @throws SQLException if a database error occurs
     * @throws SBException for other errors
     */
    IGDScheme(SBdb ws, Element xml, List<SBException> exceptions) throws ParseException, SQLException, SBException {
        super("IGD_SCH", "SCH_ID", false, true);

        sbdb = ws;

        String strg;
        units = new LinkedList<>();
        surfaces = new LinkedList<>();

        // The scheme type is the only field that must be present; the other elements are optional
        // and keep their defaults when missing.
        if ((strg = xml.getChildTextNormalize("SchemeType")) != null) {
            igdType = IGDInterval.getIGDType(strg);
        }
        else {
            throw new SBException("No igdType found");
        }
        if ((strg = xml.getChildText("SchemeName")) != null) {
            name = strg;
        }
        if ((strg = xml.getChildText("Comments")) != null) {
            comments = strg;
        }
        if ((strg = xml.getChildTextNormalize("SchemeID")) != null) {
            schID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("Discipline")) != null) {
            discID = Discipline.getDisc(strg);
        }
        // Only the first character of SequenceModel is used, and any character other than G or g
        // maps to DEPOSITIONAL.
        if ((strg = xml.getChildTextNormalize("SequenceModel")) != null && strg.length() > 0) {
            sqType = SequenceType.get(strg.charAt(0));
        }

        Element el = xml.getChild("Audit");
        if (el != null) {
            // A missing Audit element does not stop loading: a warning is added to the caller's
            // list and the default audit is kept.
            audit = new Audit(ws, el);
        }
        else {
            exceptions.add(new SBException("Warning: no audit info for Scheme: " + this));
            System.out.println("Warning: no audit info for Scheme: " + this);
        }

        List<IGDUnitBase> parsed = new LinkedList<>();
        // Generic "Unit" elements become lithostratigraphic units in type 2 schemes and general
        // units otherwise. Each branch calls it.next() exactly once, so every element is read
        // once.
        for (Iterator it = xml.getDescendants(new ElementFilter("Unit")); it.hasNext();) {
            switch (igdType) {
                case IGDInterval.IGD_LITHOSTRAT:
                    parsed.add(new LithostratUnit(ws, schID, (Element) it.next()));
                    break;
                default:
                    parsed.add(new IGDUnit(ws, schID, igdType, (Element) it.next()));
                    break;
            }
        }
        // Dedicated element names are also accepted; the asserts only check that they appear in
        // the matching scheme type.
        for (Iterator it = xml.getDescendants(new ElementFilter("LithostratUnit")); it.hasNext();) {
            assert igdType == IGDInterval.IGD_LITHOSTRAT;
            parsed.add(new LithostratUnit(ws, schID, (Element) it.next()));
        }
        for (Iterator it = xml.getDescendants(new ElementFilter("Chron")); it.hasNext();) {
            assert (igdType == IGDInterval.IGD_CHRON);
            parsed.add(new Chron(ws, schID, (Element) it.next()));
        }

        // Units are sorted by hierarchy level before age calculation so that coarser units, which
        // finer ones may reference, are processed first.
        Collections.sort(parsed, new UnitHierComparator());

        // Ages that are derived from referenced units can only be calculated once the full parsed
        // list is available.
        for (IGDUnitBase base : parsed) {
            if (base instanceof IGDUnit) {
                ((IGDUnit)base).calcAges(parsed);
            }
        }

        // Lithostratigraphic units are checked one at a time against those accepted so far. A unit
        // that conflicts is kept, but with its ages reset to zero, so the conflict cannot recur.
        if (igdType == IGDInterval.IGD_LITHOSTRAT) {
            ArrayList<IGDUnitBase> parsed2 = new ArrayList<>();
            for (IGDUnitBase base : parsed) {
                try {
                    parsed2.add(base);
                    // The check runs on the growing list, so it reports only conflicts introduced
                    // by the unit just added.
                    checkSchemeUnitsBase(parsed2);
                } catch (InvalidFieldException ife) {
                    exceptions.add(new SBException("Resetting lithostrat unit ages for '"+base.getName()+"': "+ ife.getMessage()));
                    System.out.println("Resetting lithostrat unit ages for '"+base.getName()+"': "+ ife.getMessage());
                    // replace the invalid unit with a copy that has its ages reset
                    LithostratUnit lu = (LithostratUnit)base;
                    LithostratUnit.Builder b = new LithostratUnit.Builder(sbdb, lu);
                    b.x(lu.getXs()).colour(lu.getColour()).abr(lu.getAbr()).lithology(lu.getLithology())
                     .bnd(true, lu.getUBnd().getBndInt()).bnd(false, lu.getLBnd().getBndInt())
                     .name(lu.getName()).hier(lu.getHier()).status(IGDUnitBase.NOTSTORED);
                    // All four corner ages are zeroed; LithostratUnit.hasAges then treats the unit
                    // as having no ages, so the overlap tests skip it.
                    b.age(new double[] {0, 0, 0, 0});
                    // The invalid unit is removed before the replacement is added, so the list
                    // does not hold both versions.
                    parsed2.remove(base);
                    IGDUnitBase replacement = b.build(lu.getUnitID(), schID);
                    parsed2.add(replacement); // add fixed unit
                }
            }
            parsed.clear();
            parsed.addAll(parsed2);
        }
        try {
            // A failed final consistency check is recorded as a warning; the units are still
            // loaded.
            checkSchemeUnitsBase(parsed); // check all units consistent with each other
        } catch (InvalidFieldException ife) {
            exceptions.add(new SBException("Error from Scheme unit checking: " + ife.getMessage()));
            System.out.println("Error from Scheme unit checking: " + ife.getMessage());

        }
        // Units and surfaces are published together under the lock, so other threads never see a
        // partly filled scheme.
        synchronized (lockObj) {
            units.addAll(parsed);

            for (Iterator it = xml.getDescendants(new ElementFilter("Surface")); it.hasNext();) {
                surfaces.add(new Surface(ws, schID, (Element) it.next()));
            }
        }
    }

    /**
     * Create a copy of this scheme disconnected from the database, with units and surfaces fully built.
     * The copy has the same schID as the database version, but that must be over-ridden when storing the
     * scheme in an exported workspace.
     */
    public static IGDScheme copyToWorkspace(SBdb ws, IGDScheme dbScheme) throws SQLException, SBException {
        // The copy is meant for offline use, so the target workspace must be disconnected.
        if (ws.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy scheme to connected workspace");
        }
        // No database scheme: the importers then make an undefined workspace scheme themselves.
        if (dbScheme == null) return null;
        IGDScheme scheme = new IGDScheme(ws, dbScheme.igdType, dbScheme.name, dbScheme.comments, dbScheme.discID, dbScheme.sqType, 0);
        // The copy keeps the database schID on purpose, so units and surfaces built below carry
        // the same scheme ID as their source.
        scheme.schID = dbScheme.schID;
        scheme.units = new LinkedList<>();

        // The lock is on the new scheme, which no other thread can see yet; the source scheme's
        // lock is not taken.
        synchronized (scheme.lockObj) {
            dbScheme.loadUnits();

            for (IGDUnitBase base : dbScheme.units) {
                IGDUnitBase.Builder b = IGDUnitBase.Builder.copyOf(base, ws);
                // Audit user references are carried over from the source database to the
                // workspace.
                b.getAudit().fillWorkspace(dbScheme.sbdb, scheme.sbdb);

                scheme.units.add(b.build(base.getUnitID(), scheme.schID));
            }

            scheme.surfaces = new LinkedList<>();
            for (Surface surface : dbScheme.getSurfaces()) {
                Surface.Builder b = Surface.Builder.copyOf(ws, surface);
                b.getAudit().fillWorkspace(dbScheme.sbdb, scheme.sbdb);

                scheme.surfaces.add(b.build(surface.getSurfaceID(), scheme.schID));
            }

            scheme.audit = new Audit(dbScheme.audit);
            scheme.audit.fillWorkspace(dbScheme.sbdb, scheme.sbdb);
            // The link to the source scheme is what later lets linkUnits and updateStatus compare
            // the copy with the database version.
            scheme.link = dbScheme;
        }
        return scheme;
    }

    /**
     * Create a connected copy of an unconnected scheme. Used by importer to create new schemes
     * copied from a foreign workspace in the connected workspace. This method is not used
     * for copying schemes within the same workspace/database.
     * A new scheme ID is guaranteed by storing the scheme details.
     *
     * @param db the database that will contain the scheme
     * @param rhs a scheme disconnected from that database (i.e. copied from a different one, usually an imported workspace)
     * @return a copy of the scheme suitable for inclusion in the specified database
     */
    public static IGDScheme copyToDatabase(SBdb db, IGDScheme rhs) throws SQLException, SBException {
        // The target must be connected, because each unit and surface is stored as it is copied.
        if (!db.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy scheme to unconnected database");
        }
        IGDScheme scheme = new IGDScheme(db, rhs.igdType, rhs.name, rhs.comments, rhs.discID, rhs.sqType, 0);
        // Storing the details first allocates a new schID, which the units and surfaces stored
        // below need as their foreign key.
        scheme.storeDetails(); // get new SchID
        assert scheme.schID > 0;

        synchronized (scheme.lockObj) {
            scheme.units = new LinkedList<>();

            // copy and store the units
            for (IGDUnitBase base : rhs.units) {
                IGDUnitBase.Builder builder = IGDUnitBase.Builder.copyOf(base, scheme.sbdb);
                // Each unit is stored immediately, so it receives an ID from the database rather
                // than keeping the source workspace's ID.
                scheme.units.add(builder.store(scheme.igdType, scheme.schID));
            }

            scheme.surfaces = new LinkedList<>();
            for (Surface surface : rhs.getSurfaces()) {
                Surface.Builder b = Surface.Builder.copyOf(scheme.sbdb, surface);
                scheme.surfaces.add(b.store(scheme.schID));
            }

            scheme.audit = new Audit(rhs.audit);
        }
        return scheme;
    }

    private void copyPrimitives(IGDScheme rhs) {
        discID = rhs.discID;
        sqType = rhs.sqType;
        name = rhs.name;
    }

    /**
     * Does the scheme need refreshing to regenerate the interpretations. This will be required if a
     * sequence scheme is mapped using informal unit names.
     *
     * @return TRUE if refresh required.
     */
    public boolean needsRefresh() {
        return interpRefresh;
    }

    /**
     * Add a surface to a sequence scheme.
     *
     * @param builder that describes the surface to be added.
     *
     */
    public Surface addSurface(Surface.Builder builder) throws InvalidFieldException, SQLException, SBException {
        // A builder that carries an original ID describes an edit of an existing surface; use
        // updateSurface for that.
        if (builder.getOriginalID() > 0) {
            throw new IllegalArgumentException("Attempt to update original surface in IGDScheme.addSurface");
        }
        // The surface must be built for this scheme's own workspace.
        if (builder.getModel() != sbdb) {
            throw new IllegalArgumentException("Attempt to add surface to scheme from different workspace");
        }
        if (!isSequence()) {
            throw new IllegalArgumentException("Attempt to add surface to non-sequence scheme: " + this);
        }

        // Name and type together must be unique within the scheme.
        if (getSurface(builder.getName(), builder.getType()) != null) {
            throw new InvalidFieldException("Surface '" + builder.getName() + "' already exists in scheme: " + this);
        }
        Surface surface;
        if (sbdb.isConnected()) {
            // A null statement is passed because no transaction has started yet.
            if (!canWrite(sbdb, null)) { // no transaction yet
                throw new SBException(getDeniedReason(sbdb, "scheme (surface)", true));
            }
            surface = builder.store(schID);
        }
        else {
            // In a disconnected workspace the surface is only built in memory, marked NOTSTORED,
            // and given the next free local ID.
            builder.status(NOTSTORED);
            surface = builder.build(getNewSurfaceID(), schID);
        }
        // Surface.insert places the surface in its sorted position rather than appending it.
        Surface.insert(surfaces, surface);

        setChanged();
        return surface;
    }

    /**
     * IDs are local to the workspace and equal the largest existing ID plus one, e.g. IDs 1, 4 and
     * 2 give 5. An empty list gives 1.
     */
    private int getNewSurfaceID() throws SQLException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to get workspace ID for new surface in connected database");
        }
        int max = 1; // biggest ID
        if (surfaces.isEmpty()) {
            return max;
        }
        for (Surface surface : surfaces) {
            if (surface.getSurfaceID() >= max) {
                max = surface.getSurfaceID() + 1;
            }
        }
        return max;
    }

    /**
     * The same rule as for surfaces: largest unit ID plus one, or 1 for an empty scheme. Only used
     * when disconnected.
     */
    private int getNewUnitID() throws SQLException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to get workspace ID for new unit in connected database");
        }
        int max = 1; // biggest ID
        synchronized (lockObj) {
            if (units.isEmpty()) {
                return max;
            }
            for (IGDUnitBase unit : units) {
                if (unit.getUnitID() >= max) {
                    max = unit.getUnitID() + 1;
                }
            }
            return max;
        }
    }

    /**
     * Get the surface corresponding to the boundary of an interval.
     *
     * @param unit interval to get surface(s) for
     * @param which specifies whether the upper or lower surface is requested
     * @return surface matching interval boundary
     */
    public Surface getSurface(IGDUnit unit, char which) throws SQLException, SBException {
        // Only sequence schemes (type 10) have surfaces; every other type returns null.
        if (igdType != IGDInterval.IGD_SEQUENCE) {
            return null;
        }

        // 'T' requests the top surface, 'B' the base surface and ' ' either one, top first.
        if (which == 'T' || which == ' ') {
            // A zero top age means the unit reaches the present; no surface is returned for 'T',
            // while ' ' goes on to check the base.
            if (unit.getUage() < SMALL) {
                if (which == 'T') {
                    return null;
                }
            }
            else {
                for (Surface surface : getSurfaces()) {
                    if (Math.abs(surface.getAge() - unit.getUage()) < SMALL) {
                        return surface;
                    }
                }
            }
        }
        if (which == 'B' || which == ' ') {
            // A zero base age means the base is unknown, so no surface can match.
            if (unit.getLage() < SMALL) {
                return null;
            }
            for (Surface surface : getSurfaces()) {
                if (Math.abs(surface.getAge() - unit.getLage()) < SMALL) {
                    return surface;
                }
            }
        }
        return null;
    }

    /**
     * Get a string listing the surfaces in this scheme corresponding to the boundaries of an interval.
     *
     * @param unit interval to get surface(s) for
     * @return comma separated string of surface names (or blank)
     */
    public String getSurfaces(IGDUnit unit) throws SQLException, SBException {
        String string = "";

        // Non-sequence schemes return null rather than an empty string.
        if (igdType != IGDInterval.IGD_SEQUENCE) {
            return null;
        }
        for (Surface surface : getSurfaces()) {
            // Surfaces with zero age have no position and are never listed.
            if (surface.getAge() > SMALL) {
                // The range includes both ends, so surfaces on either boundary and any within the
                // unit are all listed.
                if (surface.getAge() >= unit.getUage() && surface.getAge() <= unit.getLage()) {
                    if (string.length() > 0) {
                        string += ",";
                    }
                    string += surface.getName();
                }
            }
        }

        return string;
    }

    /**
     * Get a string listing the surfaces in this scheme corresponding to the boundaries of an interval.
     *
     * @param unit interval to get surface(s) for
     * @return comma separated string of surface names (or blank)
     */
    public static String getSurfaces(List<Surface.Builder> surfaces, IGDUnitBase.Builder unit) {
        String string = "";

        // A builder with either age unset cannot bound a range, so an empty string is returned.
        if (unit.getUage() == null || unit.getLage() == null) {
            return string;
        }
        for (Surface.Builder surface : surfaces) {
            if (surface.getAge() > SMALL) {
                if (surface.getAge() >= unit.getUage() && surface.getAge() <= unit.getLage()) {
                    if (string.length() > 0) {
                        string += ",";
                    }
                    string += surface.getName();
                }
            }
        }

        return string;
    }

    /**
     * Insert into surfaces list in correct position.
     *
     */
    void insert(Surface surface) {
        boolean inserted = false;
        int i = 0;
        for (Surface s : surfaces) {
            // The surface goes before the first entry whose sort key is greater, so equal keys
            // keep insertion order. It is appended if nothing is greater.
            if (s.getSortEntry().compareTo(surface.getSortEntry()) > 0) {
                surfaces.add(i, surface);
                inserted = true;
                break;
            }
            i++;
        }
        if (!inserted) {
            surfaces.add(surface);
        }
    }

    /**
     * Get the next higher unit containing the specified unit, at the specified hierarchy level.
     *
     * @param unit to find next higher unit for
     * @param genHier number of higher unit required
     * @return the next higher unit
     */
    public IGDUnitBase getHigherUnit(IGDUnitBase unit, int genHier) {
        // An empty scheme has no container; the units list must already be loaded.
        if (units.isEmpty()) {
            return null;
        }
        synchronized (lockObj) {
            for (IGDUnitBase u : units) {
                if (u.getHier() == genHier) {
                    // The candidate must fully enclose the unit, boundaries included. The first
                    // match in list order is returned.
                    if (unit.getUage() >= u.getUage() && unit.getLage() <= u.getLage()) {
                        return u;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Set the status for the scheme itself without considering link with database.
     * Typically used when the scheme is loaded but no schemes are stored.
     * Normally the status is deduced by {@code updateStatus()}.
     */
    public void setStatus(Color status) {
        this.status = status;
    }

    /**
     * Create a sequence scheme copy of a scheme, mapping the hierarchy levels onto the sequence levels.
     *
     * @param ws the workspace that will contain the scheme
     * @param scheme the scheme to copy (not a sequence or chron scheme)
     * @return a sequence scheme with copies of the units
     */
    public static IGDScheme copyToSequence(SBdb ws, IGDScheme scheme) throws SQLException, SBException {
        if (scheme.igdType == IGDInterval.IGD_SEQUENCE) {
            throw new IllegalArgumentException("Attempt to convert sequence scheme to sequence scheme");
        }
        if (scheme.igdType == IGDInterval.IGD_CHRON) {
            throw new IllegalArgumentException("Attempt to convert chron scheme to sequence scheme");
        }
        IGDScheme sqSch = new IGDScheme(ws,
                IGDInterval.IGD_SEQUENCE,
                scheme.name,
                scheme.comments,
                null,
                SequenceType.DEPOSITIONAL,
                0);
        sqSch.schID = scheme.getSchID();

        // sort out hierachies
        int oldMaxHier = IGDIntervalZone.getNHier(scheme.getIGDType(), true);
        int maxHier = IGDIntervalZone.getNHier(IGDInterval.IGD_SEQUENCE, true);
        // The level offset is the difference in level counts between the source type and sequence
        // schemes. Levels are shifted by it, and a result of 0 or below is raised to 1.
        int factor = oldMaxHier - maxHier;

        sqSch.units = new LinkedList<>();

        synchronized (sqSch.lockObj) {
            for (IGDUnitBase unit : scheme.units) {
                // The cast requires every unit in the source scheme to be an IGDUnit, so
                // lithostratigraphic schemes cannot be converted here.
                IGDUnitBase.Builder copy = IGDUnitBase.Builder.copyOf((IGDUnit) unit, ws);
                // If the shifted level would not be positive, the original level is kept; a unit
                // at level 0 is then moved to 1.
                if (copy.getHier() - factor > 0) {
                    copy.hier(unit.getHier() - factor);
                }
                if (copy.getHier() == 0) {
                    copy.hier(1);
                }
                sqSch.units.add(copy.build(unit.getUnitID(), sqSch.getSchID()));
            }
            sqSch.surfaces = new LinkedList<>();
        }
        return sqSch;
    }

    /**
     * Return a list of schemes with matching units.
     * Helps the user to find matching schemes. This method uses a complete
     * database scan so is quite expensive.
     *
     * @return a list of matching schemes
     */
    public List<MatchSchemes> findMatches(SBdb db, List<IGDIntervalZone> informalTerms) throws SQLException, SBException {
        // The instanceof test always holds for a non-empty list, so this check never returns
        // early.
        if (!units.isEmpty() && !(units.get(0) instanceof IGDUnitBase)) { // no units loaded
            return null;
        }

        // Lithostratigraphic names are looked up in their own dictionary table, which has no
        // igd_type column.
        boolean isLithostrat = (!units.isEmpty() && units.get(0) instanceof LithostratUnit) || igdType == IGDInterval.IGD_LITHOSTRAT;

        List<MatchSchemes> matchSchemes = new LinkedList<>();

        synchronized (lockObj) {
            try (Statement stmt = db.getDatabase().createStatement()) {
                for (IGDUnitBase unit : units) {
                    String sql;
                    if (!isLithostrat) {
                        // Names are compared in upper case on both sides, so the match ignores
                        // case.
                        sql = "SELECT sch_id FROM " + db.DBTableName("IGD_DICT") + " WHERE ucase(name)=" + SB.DBString(unit.getName().toUpperCase()) + " AND igd_type=" + igdType;
                    }
                    else {
                        sql = "SELECT sch_id FROM " + db.DBTableName("IGD_DICT_LSTRAT") + " WHERE ucase(name)=" + SB.DBString(unit.getName().toUpperCase());
                    }
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    while (rs.next()) {
                        int msSchID = rs.getInt("sch_id");
                        boolean found = false;
                        // Each dictionary hit counts as one match for the scheme that owns it; a
                        // new MatchSchemes entry starts with a count of 1.
                        for (MatchSchemes ms : matchSchemes) {
                            if (ms.scheme.getSchID() == msSchID) {
                                ms.nMatches++;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            matchSchemes.add(new MatchSchemes(db.getIGDScheme(msSchID)));
                        }
                    }
                }

                // Informal names are made unique in upper case first, so repeated informal terms
                // count only once.
                HashSet<String> uniqueNames = new HashSet<>();
                // create list of informal names only
                for (IGDIntervalZone zone : informalTerms) {
                    if (zone.getUppInf() != null && zone.getUppInf().length() > 0) { // upper informal
                        if (!uniqueNames.contains(zone.getUppInf().toUpperCase())) {
                            uniqueNames.add(zone.getUppInf().toUpperCase());
                        }
                    }
                    if (zone.getLowInf() != null && zone.getLowInf().length() > 0) { // lower informal
                        if (!uniqueNames.contains(zone.getLowInf().toUpperCase())) {
                            uniqueNames.add(zone.getLowInf().toUpperCase());
                        }
                    }
                }
                // get all matches
                for (String term : uniqueNames) {
                    String sql;
                    if (!isLithostrat) {
                        sql = "SELECT sch_id FROM " + db.DBTableName("IGD_DICT") + " WHERE ucase(name)=" + SB.DBString(term) + " AND igd_type=" + igdType;
                    }
                    else {
                        sql = "SELECT sch_id FROM " + db.DBTableName("IGD_DICT_LSTRAT") + " WHERE ucase(name)=" + SB.DBString(term);
                    }
                    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                    while (rs.next()) {
                        int msSchID = rs.getInt("sch_id");
                        boolean found = false;
                        for (MatchSchemes ms : matchSchemes) {
                            if (ms.scheme.getSchID() == msSchID) {
                                ms.nInformalMatches++;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // Schemes found only through informal names record how many unique
                            // informal names were searched for, so the caller can judge the
                            // fraction matched.
                            matchSchemes.add(new MatchSchemes(db.getIGDScheme(msSchID), uniqueNames.size()));
                        }
                    }
                }

                if (matchSchemes.isEmpty()) {
                    System.out.println("No Matching schemes");
                }
                for (MatchSchemes ms : matchSchemes) {
                    System.out.println("Scheme name: " + ms.scheme.toString() + "\t\tNo. Matches: " + ms.nMatches);
                }
            }
        }

        return matchSchemes;
    }

    /**
     * Return a list of schemes with matching surfaces.
     * Helps the user to find matching schemes. This method uses a complete
     * database scan so is quite expensive.
     *
     * @return a list of matching schemes
     */
    public List<MatchSchemes> findMatches(SBdb db) throws SQLException, SBException {
        // Surface matching only applies to sequence schemes.
        if (igdType != IGDInterval.IGD_SEQUENCE) {
            throw new SBException("Attempt to findMatches on non-sequence scheme");
        }
        // An empty surface list returns null rather than an empty list. A null list, meaning not
        // loaded, throws a NullPointerException here.
        if (surfaces.isEmpty()) { // no surfaces loaded
            return null;
        }

        List<MatchSchemes> matchSchemes = new LinkedList<>();
        try (Statement stmt = db.getDatabase().createStatement()) {
            for (Surface surface : surfaces) {
                String sql = "SELECT sch_id FROM " + db.DBTableName("SURFACE") + " WHERE ucase(name)=" + SB.DBString(surface.getName().toUpperCase());

                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next()) {
                    int msSchID = rs.getInt("sch_id");
                    boolean found = false;
                    for (MatchSchemes ms : matchSchemes) {
                        if (ms.scheme.getSchID() == msSchID) {
                            ms.nMatches++;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        matchSchemes.add(new MatchSchemes(db.getIGDScheme(msSchID)));
                    }
                }
            }
        }

        if (matchSchemes.isEmpty()) {
            System.out.println("No Matching schemes");
        }

        for (MatchSchemes ms : matchSchemes) {
            System.out.println("Scheme name: " + ms.scheme.toString() + "\t\tNo. Matches: " + ms.nMatches);
        }
        return matchSchemes;
    }

    /**
     * Get the surfaces for this scheme. The returned list is not a copy so requires
     * caution in usage.
     *
     * @return the surface list
     */
    public List<Surface> getSurfaces() throws SQLException {
        if (surfaces == null) {
            loadSurfaces();
        }
        return surfaces;
    }

    /**
     * Thread-safe internal copy of the surfaces for queries that might cause synchronisation
     * issues.
     *
     * @return a copy of the list of surfaces
     */
    public List<Surface> getSurfacesX() {
        // The snapshot is taken without the lock, and surfaces must already be loaded, since a
        // null list throws.
        LinkedList<Surface> newList = new LinkedList<>();
        newList.addAll(surfaces);
        return newList;
    }

    /**
     * Get the scheme ID.
     *
     * @return SchID
     */
    @Override
    public int getID() {
        return schID;
    }

    /**
     * Get the discipline identifier for this scheme (applies only to biozone schemes).
     *
     * @return the single character ID
     */
    public char getDiscID() {
        // discID is null for non-biozone schemes, in which case this throws a
        // NullPointerException.
        return discID.getChar();
    }

    /**
     * Get the discipline identifier for this scheme (applies only to biozone schemes).
     *
     * @return the discipline
     */
    public Discipline getDiscipline() {
        return discID;
    }

    /**
     * Get the sequence stratigraphic model type.
     *
     * @return the sequence type
     */
    public SequenceType getSqType() {
        return sqType;
    }

    /**
     * Compare schemes by name.
     *
     * @param rhs
     * @return 0 if the same name
     */
    @Override
    public int compareTo(Object rhs) {
        // rhs.toString() adds " [archived]" to archived schemes, so an archived scheme is not
        // equal to one with the same name.
        return name.compareToIgnoreCase(rhs.toString());
    }

    /**
     * Find the unit at the specified hierarchy level that contains the boundaries specified, i.e. any unit
     * that is younger than or equal to the requested top and older than or equal to the requested base.
     *
     * @param uAge top boundary
     * @param lAge bottom boundary
     * @return the unit that contains the search criteria or null if not found
     */
    IGDUnit findUnit(double uAge, double lAge, int hier) {
        // Ages are compared as whole microannum counts (Ma times 1e6), matching the integer ages
        // the units keep, so floating-point noise does not affect containment.
        int upper = (int) (uAge * IGDUnitBase.AGE_PRECISION);
        int lower = (int) (lAge * IGDUnitBase.AGE_PRECISION);

        // A zero base age means no base is given, so no enclosing unit is searched for.
        if (lower == 0) { // recent level missing
            return null;
        }
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getHier() == hier && unit.getUageInt() <= upper && unit.getLageInt() >= lower) {
                    // The cast fails for lithostratigraphic units or chrons at this level.
                    return (IGDUnit) unit;
                }
            }
            return null;
        }
    }

    /**
     * Get the database scheme ID.
     *
     * @return schID
     */
    int getSchID() {
        return schID;
    }

    /**
     * Get the database scheme ID of the parent scheme (usually a chronostratigraphic scheme).
     *
     * @return schID
     */
    public int getParentSchID() {
        return parentID;
    }

    /**
     * Get the list of units belonging to this scheme. If necessary the data will be loaded
     * from the database.
     *
     * @return a list of units
     */
    public List<IGDUnit> getUnits() throws SQLException {
        synchronized (lockObj) {
            // The null check and load happen under the lock, so the units are loaded only once
            // even when called from several threads.
            if (units == null) {
                loadUnits();
            }
            return getUnitsX();
        }
    }

    /**
     * Thread-safe internal copy of the units for queries that might cause synchronisation
     * issues. (Except surfaces which might not be loaded yet.)
     *
     * @return a copy of the list of units
     */
    public List<IGDUnit> getUnitsX() {
        LinkedList<IGDUnit> newList = new LinkedList<>();
        synchronized (lockObj) {
            for (IGDUnitBase base : units) {
                // Lithostratigraphic units and chrons are left out; use getLithostratUnits or
                // getUnitBases for those.
                if (base instanceof IGDUnit) { // skip other unit types
                    newList.add((IGDUnit) base);
                }
            }
        }
        return newList;
    }

    /**
     * Get the list of lithostratigraphic units belonging to this scheme. If necessary the data will be loaded
     * from the database.
     *
     * @return a list of units
     */
    public List<LithostratUnit> getLithostratUnits() throws SQLException {
        LinkedList<LithostratUnit> newList = new LinkedList<>();

        synchronized (lockObj) {
            if (units == null) {
                loadUnits();
            }
            for (IGDUnitBase base : units) {
                if (base instanceof LithostratUnit) {
                    newList.add((LithostratUnit) base);
                }
            }
        }
        return newList;
    }

    /**
     * Get a copy of the list of unit bases for this scheme. This method is intended for internal use
     * and does not load or sort the units.
     *
     * @return the new list of units or null if not loaded
     */
    public List<IGDUnitBase> getUnitBases() {
        // The null check is made outside the lock; callers must not rely on it while another
        // thread is loading.
        if (units == null) {
            return null;
        }

        synchronized (lockObj) {
            return new LinkedList<>(units);
        }
    }

    /**
     * Test to see if load has occurred.
     *
     * @return number of units or -1 if units not loaded.
     */
    public int getnUnits() {
        if (units != null) {
            return units.size();
        }
        else {
            // -1 means not loaded, as opposed to 0 for a loaded scheme with no units.
            return -1; // not loaded yet
        }
    }

    /**
     * Get the youngest (smallest) age for the units in this scheme. If the units are not already loaded,
     * this method activates the load. This call could be expensive.
     *
     * @return the youngest age or 0 if none set
     */
    public double getMinAge() throws SQLException {
        // The starting value is only a sentinel. If no unit has a top age, 0 is returned instead.
        double minAge = 99999;
        boolean assigned = false;

        synchronized (lockObj) {
            loadUnits();
            for (IGDUnitBase unit : units) {
                if (unit.getUage() != null && unit.getUage() < minAge) {
                    minAge = unit.getUage();
                    assigned = true;
                }
            }

            return assigned ? minAge : 0;
        }
    }

    /**
     * Get the oldest (largest) age for the units in this scheme. If the units are not already loaded,
     * this method activates the load. This call could be expensive.
     *
     * @return the oldest age or 500 Ma if none set
     */
    public double getMaxAge() throws SQLException {
        double maxAge = 0;
        boolean assigned = false;

        synchronized (lockObj) {
            loadUnits();
            for (IGDUnitBase unit : units) {
                if (unit.getLage() != null && unit.getLage() > maxAge) {
                    maxAge = unit.getLage();
                    assigned = true;
                }
            }
            // If no unit has a base age, 500 Ma is returned as the default oldest age.
            return assigned ? maxAge : 500;
        }
    }

    /**
     * Get a reference to the database to which this scheme belongs
     *
     * @return database reference
     */
    public SBdb getDatabase() {
        return sbdb;
    }

    private void checkUnit(IGDUnitClass b) throws InvalidFieldException {
        synchronized (lockObj) {
            for (IGDUnitBase u : units) {
                // A unit is a duplicate if either its sort key matches an existing unit or its
                // name matches one ignoring case.
                if (u.getSortEntry().equals(b.getSortEntry())) {
                    throw new InvalidFieldException("Unit '" + u.getName() + "' already exists in scheme: " + name);
                }
                if (b.getName().compareToIgnoreCase(u.getName()) == 0) {
                    throw new InvalidFieldException("Unit: '" + b.getName() + "' already exists in scheme as: " + u.getName() + " in scheme: " + name);
                }
            }
        }
    }

    /**
     * Get the specified surface.
     *
     * @param surfaceID the surface ID to get
     * @return the surface or null if not found
     */
    public Surface getSurface(int surfaceID) throws SQLException {
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (surface.getSurfaceID() == surfaceID) {
                    return surface;
                }
            }
            return null;
        }
    }

    /**
     * Get the surface with specified name and type.
     * The method makes allowance for names and types embedded in each other: if the type is not specified,
     * it will be extracted from the name where possible. If the type is specified, the type will be removed from
     * the name before comparison (the type is always appended to the stored name).
     *
     * @param surfaceName the name to match (with or without type)
     * @param type the surface type or resolve from the name
     * @return the required surface (or null)
     */
    public Surface getSurface(String surfaceName, Surface.SurfaceType type) throws SQLException {
        String nameOnly = "";
        String nameAndType = "";

        // With no type given, the type is parsed from the name (defaulting to SB) and stripped to
        // get the bare name.
        if (type == null) {
            type = Surface.SurfaceType.parseType(surfaceName, Surface.SurfaceType.SB);
            nameOnly = surfaceName.replace(type.toString(), "").trim();
        }
        else {
            // With a type given, a name without the type suffix is also tried with " <type>"
            // appended, because stored names end with their type.
            if (!surfaceName.contains(type.toString())) {
                nameAndType = surfaceName + " " + type.toString();
            }
            else {
                nameOnly = surfaceName.replace(type.toString(), "").trim();
            }
        }
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                // nameOnly is empty unless set above, so the second test only matches surfaces
                // with an empty name.
                if ((surface.getName().equals(surfaceName) || surface.getName().equals(nameOnly))
                        && Surface.SurfaceType.isEquivalent(surface.getType(), type)) {
                    return surface;
                }
                if (surface.getName().equals(nameAndType)) {
                    return surface;
                }
            }
            return null;
        }
    }

    /**
     * Get the specified surface by age and type.
     *
     * @param surfaceName the surface name used to resolve the type if not specified
     * @return the surface or null if not found
     */
    public Surface getSurface(double age, String surfaceName, Surface.SurfaceType type) throws SQLException {
        // Zero age means the surface has no position, so age matching is not attempted.
        if (age < SMALL) {
            return null; // specify only if age specified
        }
        if (type == null) {
            type = Surface.SurfaceType.parseType(surfaceName, Surface.SurfaceType.SB);
        }
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (Math.abs(age - surface.getAge()) < SMALL && Surface.SurfaceType.isEquivalent(surface.getType(), type)) {
                    return surface;
                }
            }
            return null;
        }
    }

    /**
     * Get the specified surface by name.
     *
     * @param surfaceName the surface name to get
     * @return the surface or null if not found
     */
    public Surface getSurface(String surfaceName) throws SQLException {
        return getSurface(surfaceName, true);
    }

    /**
     * Get the specified surface by name with the option to ignore case.
     *
     * @param surfaceName the surface name to get
     * @return the surface or null if not found or ambiguous
     */
    public Surface getSurface(String surfaceName, boolean matchCase) throws SQLException {
        Surface matcher = null;
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                // When matchCase is true, the case-insensitive test can still match, so in
                // practice both settings ignore case. Two or more matches are treated as ambiguous
                // and return null.
                if ((matchCase && surface.getName().equals(surfaceName))
                        || surface.getName().equalsIgnoreCase(surfaceName)) {
                    if (matcher != null) { // ambiguous match
                        matcher = null;
                        break;
                    }
                    matcher = surface;
                }
            }
            return matcher;
        }
    }

    /**
     * Get the surface ID belonging to an interval. The surface is created if it
     * does not already exist.
     *
     */
    public int findSurfaceID(int unitID, Surface.SurfaceType type) throws SQLException, SBException {
        IGDUnit unit = findUnit(unitID);
        if (unit != null) {
            // The surface name is the unit name followed by the type, e.g. a unit "A" and type MFS
            // look for or create "A MFS".
            return findSurfaceID(unit.getName() + " " + type, type, true);
        }
        else {
            System.out.println("IGDScheme.getSurfaceID Attempt to get surface ID for unknown unit: " + unitID);
            return 0;
        }
    }

    /**
     * Get the surface ID for the surface with the specified name, optionally creating it if not found.
     *
     * @param unitName the name of the surface
     * @param type of surface
     * @param create a new surface if necessary
     * @return surfaceID or 0 if not found
     */
    public int findSurfaceID(String unitName, Surface.SurfaceType type, boolean create) throws SQLException, SBException {
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                // Both the bare name and the name with the type appended are accepted, so stored
                // names with or without the suffix are found.
                if (surface.getName().equals(unitName) || surface.getName().equals(unitName + " " + type)) {
                    return surface.getSurfaceID();
                }
            }
            if (create) {
                try {
                    // addSurface requires a sequence scheme and write permission when connected; a
                    // duplicate name is reported as an SBException.
                    Surface surface = this.addSurface(new Surface.Builder(sbdb).name(unitName + " " + type).type(type));
                    return surface.getSurfaceID();
                } catch (InvalidFieldException ife) {
                    throw new SBException(ife.getMessage());
                }
            }
            return 0;
        }
    }

    Date getUpdated() {
        return audit.updated;
    }

    /**
     * Update all the units and surfaces in the scheme if loaded. THIS METHOD IS THREAD-SAFE
     *
     * @param stmt the statement used for the refresh queries
     */
    void refresh(Statement stmt) throws SQLException, SBException {

        if (units != null) {
            synchronized (lockObj) {
                IGDUnitBase notifier;
                // Each unit kind refreshes its own rows, and the returned unit, if any, is passed
                // to observers as the thing that changed.
                if (igdType == IGDInterval.IGD_CHRON) {
                    notifier = Chron.refresh(sbdb, schID, units, stmt);
                }
                else if (igdType == IGDInterval.IGD_LITHOSTRAT) {
                    notifier = LithostratUnit.refresh(sbdb, schID, units, stmt);
                }
                else {
                    notifier = IGDUnit.refresh(sbdb, schID, units, stmt);
                }
                if (notifier != null) {
                    setChanged();
                    notifyObservers(notifier);
                }
            }
        }
        if (surfaces != null) {
            synchronized (lockObj) {
                Surface notifier = Surface.refresh(stmt, sbdb, schID, surfaces);
                if (notifier != null) {
                    setChanged();
                    notifyObservers(notifier);
                }
            }
        }
        // The flag set by linkInformal is cleared once a refresh has run.
        interpRefresh = false;
    }

    /**
     * Load all the surfaces for this scheme. THIS METHOD IS THREAD-SAFE
     */
    public void loadSurfaces() throws SQLException {
        if (surfaces != null) { // already loaded up
            return;
        }
        synchronized (lockObj) {
            // Units are loaded before surfaces because Surface.load reads cross-links to them.
            loadUnits(); // ensure loaded first to read cross-link

            surfaces = new LinkedList<>();
            // A disconnected scheme ends with an empty but non-null surface list.
            if (sbdb == null || !sbdb.isConnected()) { // nothing to load from
                return;
            }
            Surface.load(sbdb, schID, surfaces, this);
        }
    }

    /**
     * Check to see if a new unit can be added to the scheme. The new unit does not
     * have to be stored already.
     *
     * @param builder describing possible new unit to be added.
     */
    public void checkNewUnit(IGDUnitBase.Builder builder) throws InvalidFieldException {
        // An unloaded scheme is treated as empty, so no check is made.
        if (units == null) {
            return; // empty scheme
        }

        synchronized (lockObj) {
            List<IGDUnitClass> list = new LinkedList<>();
            list.addAll(units);
            // The candidate is checked together with all existing units, without changing the
            // scheme.
            list.add(builder);
            checkSchemeUnitsBase(list); // check all units consitent with each other
        }
    }

    /**
     * Check to see if an updated unit can be added to the scheme. The units
     * must be loaded.
     *
     * @param builder describing possible new unit to be added.
     */
    public void checkUpdatedUnit(IGDUnitBase.Builder builder) throws InvalidFieldException {
        if (units == null) {
            return; // empty scheme
        }
        synchronized (lockObj) {
            List<IGDUnitClass> list = new LinkedList<>();
            for (IGDUnitBase unit : units) {
                // The original version of the unit being edited is left out, so it does not
                // conflict with its own new version.
                if (builder.getOriginalID() != unit.getUnitID()) {
                    list.add(unit);
                }
            }
            list.add(builder);
            checkSchemeUnitsBase(list); // check all units consitent with each other
        }
    }

    /**
     * Add a unit to the scheme. This method does not store units in unconnected workspaces
     * and does not create duplicate IDs.
     *
     * @param builder
     */
    public IGDUnitBase addUnit(IGDUnitBase.Builder builder) throws InvalidFieldException, SQLException, SBException {
        return addUnit(builder, -1);
    }

    /**
     * Add a unit to the scheme, with optional specification of workspace ID when disconnected.
     * This method does not store units in unconnected workspaces
     * and will not allow specification of a workspace ID that already exists in its own list.
     *
     * @param builder builder describing unit to add.
     * @param workspaceUnitID optional workspace unit ID (only when not connected to database)
     *
     */
    public IGDUnitBase addUnit(IGDUnitBase.Builder builder, int workspaceUnitID) throws InvalidFieldException, SQLException, SBException {
        if (builder.getOriginalID() > 0) {
            throw new IllegalArgumentException("Attempt to update original unit in IGDScheme.addUnit");
        }
        if (builder.getModel() != sbdb) {
            throw new IllegalArgumentException("Attempt to add unit to scheme from different workspace");
        }
        // A caller-given ID must not collide with a unit already in the scheme.
        if (workspaceUnitID > 0 && findUnitBase(workspaceUnitID) != null) { // unit with specified ID already exists
            throw new IllegalArgumentException("Unit with ID " + workspaceUnitID + " already exists in scheme as " + findUnitBase(workspaceUnitID));
        }

        // The check runs before storing, so an inconsistent unit never reaches the database.
        checkNewUnit(builder);
        IGDUnitBase unit;
        if (sbdb.isConnected()) {
            if (!canWrite(sbdb, null)) {
                throw new SBException(getDeniedReason(sbdb, "scheme (unit)", true));
            }
            unit = builder.store(igdType, schID);
        }
        else {
            builder.status(NOTSTORED);
            // If no ID is given, the next free local ID is used.
            if (workspaceUnitID <= 0) {
                workspaceUnitID = getNewUnitID();
            }
            unit = builder.build(workspaceUnitID, schID);
        }
        synchronized (lockObj) {
            // IGDUnitBase.insert places the unit in its sorted position.
            IGDUnitBase.insert(unit, units);
        }
        setChanged();
        return unit;
    }

    /**
     * Delete a unit from the scheme (it must already exist).
     *
     * @param unit Unit to be deleted.
     *
     */
    public void deleteUnit(IGDUnitBase unit) throws SQLException {
        if (units == null) {
            throw new IllegalStateException("units null in IGDScheme.deleteUnit");
        }
        synchronized (lockObj) {
            if (!units.contains(unit)) {
                throw new IllegalStateException("Attempt to delete unit when not in scheme");
            }
            // The row is deleted before the unit is removed from the list, so a database failure
            // leaves the list unchanged.
            unit.delete(null);
            units.remove(unit);
        }
        setChanged();
    }

    /**
     * Delete a surface from the scheme (it must already exist).
     * <br><b>No warning checks are made; the resonsibility for these is passed to the inteface
     * part of the application.</b>
     *
     * @param surface Surface to be deleted.
     *
     */
    public void deleteSurface(Surface surface) throws SQLException {
        if (surfaces == null) {
            throw new IllegalStateException("surfaces null in IGDScheme.deleteSurface");
        }
        synchronized (lockObj) {
            if (!surfaces.contains(surface)) {
                throw new IllegalStateException("Attempt to delete surface when not in scheme");
            }
            surface.delete(null);
            surfaces.remove(surface);
        }
        setChanged();
    }

    /**
     * Update a unit that belongs to the scheme.
     * <br><b>This method takes account of units that referenced the changed unit for age calculation.</b>
     *
     * @param builder updated unit builder
     *
     */
    public IGDUnitBase updateUnit(IGDUnitBase.Builder builder) throws SQLException, InvalidFieldException, SBException {
        if (units == null) {
            throw new IllegalStateException("units null in IGDScheme.updateUnit");
        }
        // Only a negative ID counts as unlinked here; an ID of 0 reaches the next check, where
        // findUnitBase returns null for it.
        if (builder.getOriginalID() < 0) {
            throw new IllegalArgumentException("Attempt to update unit using builder with no original link");
        }
        if (findUnitBase(builder.getOriginalID()) == null) { // ok with original
            throw new IllegalArgumentException("Scheme can only update its own units");
        }
        if (!canWrite(sbdb, null)) {
            throw new SBException(getDeniedReason(sbdb, "scheme (unit)", true));
        }
        IGDUnitBase unit;
        synchronized (lockObj) {
            // A rename is refused if the new name already belongs to another unit.
            if (!findUnitBase(builder.getOriginalID()).getName().equals(builder.getName()) && findUnit(builder.getName()) != null) {
                throw new InvalidFieldException("Cannot update unit: new name already exists in scheme");
            }

            ArrayList<IGDUnitBase> toUpdate = new ArrayList<>();
            IGDUnitBase original = findUnitBase(builder.getOriginalID());
            // The consistency checks only run when the level or either age has changed by more
            // than 1e-07, or an age has changed between null and set.
            if (builder.getHier() != original.getHier()
                    || (builder.getUage() == null ? original.getUage() != null : original.getUage() == null || Math.abs(builder.getUage() - original.getUage()) > 1e-07)
                    || (builder.getLage() == null ? original.getLage() != null : original.getLage() == null || Math.abs(builder.getLage() - original.getLage()) > 1e-07)) {

                LinkedList<IGDUnitClass> bases = new LinkedList<>(); // list of update plus updated referenced units
                for (IGDUnitBase base : units) {
                    if (base != original) { // already replaced
                        // Other units whose upper or lower age refers to the edited unit are
                        // copied with their derived ages recalculated from the new builder, so the
                        // check sees the ages they would end up with.
                        if (base instanceof IGDUnit && (((IGDUnit) base).getAgeRef(true) == original.getUnitID()
                                || ((IGDUnit) base).getAgeRef(false) == original.getUnitID())) {
                            IGDUnit.Builder b = (IGDUnit.Builder) IGDUnit.Builder.copyOf(base, sbdb);
                            for (boolean bool : new boolean[] {true, false}) {
                                if (b.getigdAge(bool).getRefID() == original.getUnitID()) {
                                    b.getigdAge(bool).calcAge(builder); // calculate new bool age
                                }
                            }
                            bases.add(b);
                            toUpdate.add(base);
                        }
                        else {
                            bases.add(base);
                        }
                    }
                }
                // The builder takes the place of the original, which the loop above skips.
                bases.add(builder);
                checkSchemeUnitsBase(bases);
                // Child schemes that use this one as parent are checked too, so the edit cannot
                // leave them inconsistent.
                checkChildSchemes(bases);
            }
            if (builder instanceof IGDUnit.Builder) {
                IGDUnit.Builder b = (IGDUnit.Builder) builder;
                IGDUnit o = (IGDUnit) original;

                // A change in boundary confidence is copied to the neighbouring unit at the same
                // level: the unit whose base equals this unit's top, and the unit whose top equals
                // this unit's base.
                if (b.getigdAge(true).getConfidence() != o.getConfidence(true) || b.getigdAge(false).getConfidence() != o.getConfidence(false)) {
                    IGDUnit.Builder arr[] = new IGDUnit.Builder[2];

                    // update any related units (same boundary age) when confidence changed
                    for (IGDUnitBase unit1 : units) {
                        if (builder.getHier() == unit1.getHier()) {
                            if (b.getigdAge(true).getConfidence() != o.getConfidence(true)) {
                                // getUage() is unboxed here, so a builder with no top age throws a
                                // NullPointerException.
                                if (Math.abs(builder.getUage() - unit1.getLage()) < SMALL) {
                                    arr[0] = (IGDUnit.Builder) IGDUnitBase.Builder.copyOf(unit1, sbdb);
                                    arr[0].getigdAge(false).setConfidence(b.getigdAge(true).getConfidence()); // update confidence
                                }
                            }
                            if (b.getigdAge(false).getConfidence() != o.getConfidence(false)) {
                                if (Math.abs(builder.getLage() - unit1.getUage()) < SMALL) {
                                    arr[1] = (IGDUnit.Builder) IGDUnitBase.Builder.copyOf(unit1, sbdb);
                                    arr[1].getigdAge(true).setConfidence(b.getigdAge(false).getConfidence()); // update confidence
                                }
                            }
                        }
                        // Once both neighbours are found the search stops early.
                        if (arr[0] != null && arr[1] != null) {
                            break;
                        }
                    }
                    for (IGDUnit.Builder confUpdate : arr) {
                        if (confUpdate != null) {
                            confUpdate.store(igdType, schID);
                        }
                    }
                }
            }

            // The unit itself is stored after its neighbours and before its dependents, whose age
            // update reads the original unit.
            unit = builder.store(igdType, schID);

            // Dependent units are updated in the database only after the edited unit has been
            // stored.
            if (!toUpdate.isEmpty()) { // update units that reference original
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    for (IGDUnitBase base : toUpdate) {
                        if (base instanceof IGDUnit) {
                            ((IGDUnit) base).updateAges((IGDUnit) original, stmt);
                        }
                    }
                }
            }
            setChanged();
            if (igdType != IGDInterval.IGD_CHRON) {
                // Chron schemes (type 26) are not used for intervals, so interval refresh is
                // skipped for them.
                sbdb.refreshIntervals(this);
            }
            // Only chronostratigraphic (3) and sequence (10) schemes act as parents, so only they
            // push age changes to their children.
            if (igdType == IGDInterval.IGD_CHRONOSTRAT || igdType == IGDInterval.IGD_SEQUENCE) { // update this scheme's children
                updateChildren();
            }
        }
        return unit;
    }

    /**
     * Update a surface that belongs to the scheme.
     *
     * @param builder updated surface builder
     *
     */
    public Surface updateSurface(Surface.Builder builder) throws SQLException, InvalidFieldException, SBException {
        if (surfaces == null) {
            throw new IllegalStateException("surfaces null in IGDScheme.updateSurface");
        }
        if (builder.getOriginalID() < 0) {
            throw new IllegalArgumentException("Attempt to update surface using builder with no original link");
        }
        Surface orig;
        if ((orig = findSurface(builder.getOriginalID())) == null) { // ok with original
            throw new IllegalArgumentException("Scheme can only update its own surfaces");
        }
        // The name/type clash check is only needed when the name or type has changed.
        if (!(orig.getName().equals(builder.getName()) && orig.getType() == builder.getType())
                && getSurface(builder.getName(), builder.getType()) != null) {
            throw new InvalidFieldException("Cannot update surface: new name/type combination already exists in scheme");
        }
        if (!canWrite(sbdb, null)) {
            throw new SBException(getDeniedReason(sbdb, "scheme (surface)", true));
        }
        Surface surface;
        // The stored surface is returned, but the list is not updated here; refresh is expected to
        // bring it in.
        surface = builder.store(schID);
        setChanged();

        return surface;
    }

    /**
     * Find and return the unit in this scheme with the corresponding name. The units
     * are loaded if necessary.
     *
     * @param unitName name of the required unit
     * @return the first unit found or null if not found
     */
    public IGDUnit findUnit(String unitName) throws SQLException {
        IGDUnitBase found = findUnitBase(unitName);
        // A match that is not an IGDUnit, such as a chron or lithostratigraphic unit, gives null.
        if (found != null && found instanceof IGDUnit) {
            return (IGDUnit) found;
        }
        else {
            return null;
        }
    }

    /**
     * Find and return the unit or chron base in this scheme with the corresponding name. If more than one
     * matching unit is found in different hierarchy levels, only the first one found is returned.
     *
     * @param unitName name of the required unit
     * @return the first unit found or null if not found
     */
    public IGDUnitBase findUnitBase(String unitName) throws SQLException {
        loadUnits();
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getName().equalsIgnoreCase(unitName)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * Find and return the base unit in this scheme with the corresponding name and hierarchy number.
     *
     * @param unitName name of the required unit
     * @return the first unit found or null if not found
     */
    public IGDUnitBase findUnitBase(String unitName, int hier) throws SQLException {
        loadUnits();
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getName().equalsIgnoreCase(unitName) && unit.getHier() == hier) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * Find and return the unit at the specified hierarchy level with the specified ages.
     *
     */
    public IGDUnit findUnit(int hier, double uAge, double lAge) throws SQLException {
        loadUnits();
        IGDUnitBase match = null;
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getHier() == hier && unit.getUage() != null && unit.getLage() != null) {
                    if (Math.abs(uAge - unit.getUage()) < SMALL && Math.abs(lAge - unit.getLage()) < SMALL) {
                        match = unit;
                        break;
                    }
                }
            }
            return (IGDUnit) match;
        }
    }

    /**
     * Find the surface with the specified age and type in this scheme.
     *
     */
    public Surface findSurface(double age, Surface.SurfaceType type) throws SBException, SQLException {
        // SB and CC surfaces are treated as equivalent
        final double SMALL = 0.001;

        // Called only for its side effect of loading the surfaces.
        getSurfaces();
        synchronized (lockObj) {
            for (Surface surface : surfaces) {
                if (Math.abs(surface.getAge() - age) < SMALL) {
                    if (surface.getType() == type) {
                        return surface;
                    }
                    // SB and CC surfaces match each other even when their types differ.
                    if (Surface.SurfaceType.isSBorCC(surface.getType()) && Surface.SurfaceType.isSBorCC(type)) {
                        return surface;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Find and return the unit in this scheme with the corresponding ID.
     *
     * @param unitID ID of the required unit
     * @return the unit found or null if not found
     */
    public IGDUnit findUnit(int unitID) throws SQLException {
        IGDUnitBase base = findUnitBase(unitID);
        if (base != null) {
            // The cast throws ClassCastException if the ID belongs to a lithostratigraphic unit or
            // chron.
            return (IGDUnit) base;
        }
        return null;
    }

    /**
     * Find and return the unit or chron base in this scheme with the corresponding ID.
     *
     * @param unitID ID of the required unit
     * @return the unit found or null if not found
     */
    public IGDUnitBase findUnitBase(int unitID) throws SQLException {
        // ID 0 means no unit and is never searched for.
        if (unitID == 0) {
            return null;
        }
        loadUnits();
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getUnitID() == unitID) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * Find and return the surface in this scheme with the corresponding ID.
     *
     * @param surfaceID ID of the required surface
     * @return the surface found or null if not found
     */
    public Surface findSurface(int surfaceID) throws SQLException {
        if (surfaceID == 0) {
            return null;
        }
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (surface.getSurfaceID() == surfaceID) {
                    return surface;
                }
            }
            return null;
        }
    }

    /**
     * Find and return the unit in this scheme containing the specified age, matching the base
     * boundary but not the top.
     *
     * @param age the specified age in Ma
     * @return the last unit found or null if not found
     */
    public IGDUnit findUnit(double age) throws SBException, SQLException {
        return findUnit(age, false, true);
    }

    /**
     * Find and return the unit or chron in this scheme with the specified age. This method makes an exclusive
     * search, returning units that start with the spefied age or end with it, but not both.
     *
     * @param age the specified age in Ma
     * @param upper if TRUE search for matching top, otherwise matching base
     * @param ignoreZero stop results being blocked by recent
     * @return the last unit found or null if not found
     */
    public IGDUnit findUnit(double age, boolean upper, boolean ignoreZero) throws SQLException {
        loadUnits();
        // With ignoreZero, an age of zero (the present) returns no unit.
        if (age < SMALL && ignoreZero) {
            return null;
        }
        IGDUnitBase match = null;
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.hasAges()) {
                    if (upper) { // top
                        // With upper, the top is included and the base excluded, so an age on a
                        // shared boundary gives the younger unit's successor; otherwise the base
                        // is included and the top excluded. The last match in list order wins.
                        if (age >= unit.getUage() && age < unit.getLage()) {
                            match = unit;
                        }
                    }
                    else if (age > unit.getUage() && age <= unit.getLage()) {
                        match = unit;
                    }
                }
            }
            return (IGDUnit) match;
        }
    }

    /**
     * Find the interval (sometimes more than one) with an age matching the specified
     * unit age.
     */
    public Collection<IGDUnit> findMatchingUnits(IGDUnitBase unit, IGDIntervalZone.BoundaryType bndType) throws SQLException {
        loadUnits();
        HashSet<IGDUnit> matches = new HashSet<>();
        // A null or unknown unit, a unit that is not an IGDUnit, or one without ages gives an
        // empty set.
        if (unit == null || !units.contains(unit) || !(unit instanceof IGDUnit) || !((IGDUnit) unit).hasAges()) {
            return matches; // empty set
        }

        synchronized (lockObj) {
            final double SMALL = 0.001;

            for (IGDUnitBase u : units) {
                if (u == unit) {
                    continue;
                }
                // The cast assumes every unit in the scheme is an IGDUnit.
                if (!((IGDUnit) u).hasAges()) {
                    continue;
                }
                // Boundaries within 0.001 Ma of each other count as the same.
                if (Math.abs((bndType == IGDIntervalZone.BoundaryType.TOP ? unit.getUage() : unit.getLage())
                        - (bndType == IGDIntervalZone.BoundaryType.TOP ? u.getUage() : u.getLage())) < SMALL) {
                    matches.add((IGDUnit) u);
                }
            }
            return matches;
        }
    }

    /**
     * Find and return the unit within the list unit corresponding to the specified age.
     *
     * @param list list of unit builders to search
     * @param age the specified age
     * @param upper TRUE to match upper boundary
     * @return the last unit builder found or null if not found
     */
    public static IGDUnitBase.Builder findUnit(LinkedList<IGDUnitBase.Builder> list, double age, boolean upper) {
        // Ages below 1e-6 Ma are treated as zero and give no match.
        if (age < SMALL) {
            return null;
        }
        IGDUnitBase.Builder match = null;
        for (IGDUnitBase.Builder unit : list) {
            if (unit.getUage() != null && unit.getLage() != null) {
                if (upper) {
                    if (age >= unit.getUage() && age < unit.getLage()) {
                        match = unit;
                    }
                }
                else {
                    if (age > unit.getUage() && age <= unit.getLage()) {
                        match = unit;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Get the status from the database version of the scheme.
     *
     * @return the database status
     */
    public Color getDbStatus() {
        return link != null ? link.status : null;
    }

    /**
     * Get the database version of the scheme's status as a string.
     *
     * @return the database status string
     */
    public String dbStatusString() {
        return link != null ? link.statusString() : null;
    }

    /**
     * Get the status of the scheme itself (not taking children into account).
     *
     * @return the current status
     */
    public Color getStatus() {
        // A named scheme whose status was never set gets STORED if it has an ID, or NOTSTORED
        // otherwise; the result is cached.
        if (status == SbugsStatus.UNKNOWN && name.length() > 0) { // Status has not been set but object exists
            if (schID != 0) { // Exists in store
                status = STORED;
            }
            else { // Does not exist in store
                status = NOTSTORED;
            }
        }
        return status;
    }

    /**
     * Check whether scheme is archived.
     *
     * @return TRUE if archived
     */
    public boolean isArchived() {
        return archived;
    }

    /**
     * Load the units for this scheme if not already loaded. This method is called internally
     * when units are needed but not loaded. Ages are calculated after loading.
     */
    public void loadUnits() throws SQLException {
        if (units != null) {
            return;
        }
        // The list is set before the connection check, so a disconnected scheme counts as loaded
        // and empty and never tries again.
        units = new LinkedList<>();
        if (!sbdb.isConnected()) {
            return;
        }
        synchronized (lockObj) {
            IGDScheme parentScheme = null;
            // Units can derive ages from a parent scheme, so it is fetched before loading.
            if (parentID > 0) {
                parentScheme = sbdb.getIGDScheme(parentID);
            }
            switch (igdType) {
                case IGDInterval.IGD_LITHOSTRAT:
                    LithostratUnit.loadAll(sbdb, schID, units);
                    break;

                case IGDInterval.IGD_CHRONOSTRAT:
                case IGDInterval.IGD_BIOZONE:
                case IGDInterval.IGD_SEQUENCE:
                    IGDUnit.loadAll(sbdb, schID, igdType, units, parentScheme);
                    break;

                case IGDInterval.IGD_CHRON:
                    Chron.loadAll(sbdb, schID, igdType, units);
                    break;

                default:
                    // Only types 2, 3, 4, 10 and 26 have units; any other type is an error.
                    throw new IllegalStateException("Illegal IGD Type for IGDScheme: " + igdType);
            }

            // Ages are calculated after all units are in the list, because references may point to
            // units loaded later.
            for (IGDUnitBase unit : units) {
                if (unit instanceof IGDUnit) {
                    ((IGDUnit) unit).calcAges(parentScheme, this, null);
                }
            }
        }
    }

    /**
     * Check for zones with occurrences that are missing from a list amended by a user.
     *
     * @return TRUE if all OK (zone exists in list) or has no occurrences
     */
    public boolean checkDeletedUnits(List<IGDUnitBase.Builder> list) throws SQLException {
        // Disconnected workspaces and chron schemes have no interpretations to check, so deleting
        // is always allowed.
        if (!sbdb.isConnected() || igdType == IGDInterval.IGD_CHRON) {
            return true;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            synchronized (lockObj) {
                for (IGDUnitBase base : units) {
                    boolean deleted = true;
                    for (IGDUnitBase.Builder builder : list) {
                        if (builder.getOriginalID() == base.getUnitID()) {
                            deleted = false;
                            break;
                        }
                    }
                    // A unit with no matching builder is about to be deleted. If any interval
                    // still refers to it as its top or base, false is returned.
                    if (deleted) {  // it's OK to delete if no occurrences
                        String sql = "SELECT top_id FROM " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                                + " WHERE sch_id=" + schID
                                + " AND (upp_zone=" + base.getUnitID()
                                + " OR low_zone=" + base.getUnitID()
                                + ")";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        if (rs.next()) {
                            // Closing early is redundant because try-with-resources closes the
                            // statement as well.
                            stmt.close();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * If this object is disconnected from the database &mdash; i.e. work has been done off-line.
     * and has previously been linked to a database version (e.g. after importing a foreign workspace),
     * reestablish links between units and interval zones. If a unit has no corresponding entry in the target scheme, it will
     * have a null status. This function will only work if a reference has previously been established
     * with a source object from a database.
     */
    public void linkUnits() throws SQLException {
        if (link == null) { // no link
            return;
        }

        for (IGDUnitBase unit : getUnitBases()) {
            if (unit.getLink() != null) {
                // An existing link is dropped if it points to another scheme or to a unit no
                // longer present in the linked scheme.
                if (unit.getLink().getSchID() != link.getID() || link.findUnitBase(unit.getLink().getUnitID()) == null) {
                    unit.setLink(null, null);
                }
            }
            if (unit.getLink() == null) {
                // For non-lithostratigraphic schemes the link is made by name and hierarchy level
                // only.
                if (igdType != IGDInterval.IGD_LITHOSTRAT) {
                    unit.setLink(link.findUnitBase(unit.getName(), unit.getHier()), null);
                }
                else {
                    loadUnits();
                    List<IGDUnitBase> matches = new LinkedList<>();
                    // Search by name, then by name and hierarchy, then by sort identifier
                    int it = 0;
                    boolean terminate=false;
                    search:
                    while (unit.getLink()==null && it<3) {
                        matches.clear();
                        for (IGDUnitBase u : link.units) {
                            switch (it) {
                                case 0:
                                    if (u.getName().equalsIgnoreCase(unit.getName())) {
                                        matches.add(u);
                                    }
                                    break;
                                case 1:
                                    if (u.getName().equalsIgnoreCase(unit.getName()) && u.getHier() == unit.getHier()) {
                                        matches.add(u);
                                    }
                                    break;
                                case 2:
                                    if (u.getSortEntry().equals(unit.getSortEntry())) {
                                        matches.add(u);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Set only after stepping back, so the loop exits straight after the
                        // repeated stage has refilled the matches.
                        if (terminate) {
                            break;
                        }

                        if (matches.size() == 1) {
                            unit.setLink(matches.get(0), null);
                            break;
                        }
                        else if (matches.isEmpty()) {
                            switch (it) {
                                case 0:
                                    break search;
                                case 1:
                                case 2:
                                    // go back to the previous search and stop there
                                    it--;
                                    terminate=true;
                                    continue search;
                                default:
                                    break;
                            }
                        }
                        it++;
                    }
                    // When several candidates remain, one with the same area is preferred,
                    // otherwise the first candidate is linked.
                    if (unit.getLink() == null && !matches.isEmpty()) {
                        for (IGDUnitBase match : matches) {
                            if (((LithostratUnit) unit).getArea().equals(((LithostratUnit) match).getArea())) { // prefer a match with the same area
                                unit.setLink(match, null);
                                break;
                            }
                        }
                        if (unit.getLink() == null) {
                            unit.setLink(matches.get(0), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * If this object is disconnected from the database &mdash; i.e. work has been done off-line.
     * and has previously been linked to a database version (e.g. after importing a foreign workspace),
     * reestablish links between surfaces. If a surface has no corresponding entry in the target scheme, it will
     * have a null status. This function will only work if a reference has previously been established
     * with a source object from a database.
     */
    public void linkSurfaces() throws SQLException {
        if (link == null) { // no link
            return;
        }

        for (Surface surface : getSurfacesX()) {
            if (surface.getLink() != null) {
                if (surface.getLink().getSchID() != link.getID() || link.findSurface(surface.getLink().getSurfaceID()) == null) {
                    surface.setLink(null);
                }
            }
            if (surface.getLink() == null) {
                // Surfaces are matched again by name and type.
                surface.setLink(link.getSurface(surface.getName(), surface.getType()));
            }
        }
    }

    public String statusString() {
        return toString();
    }

    /**
     * Get the scheme name.
     * @return the name of the scheme, marked if archived
     */
    @Override
    public String toString() {
        if (isArchived()) {
            return name + " [archived]";
        }
        return name;
    }

    /**
     * Get the name of the scheme.
     *
     * @return the name string
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the comments for the scheme.
     *
     * @return the comments string
     */
    public String getComments() {
        return comments;
    }

    /**
     * Build a list of schemes belonging to this database without their units.
     * Full details can subsequently be obtained with the load() method.
     *
     * @param sbdb the workspace or database to read schemes from
     * @param igdType the scheme type to read, or all if not positive
     * @return a list of {@code IGDScheme} objects, not containing their units
     */
    static List<IGDScheme> getSchemes(SBdb sbdb, int igdType) throws SQLException {

        // A disconnected workspace has no scheme table, so null is returned rather than an empty
        // list.
        if (!sbdb.isConnected()) {
            return null;
        }

        List schemes = new LinkedList();

        String sql = "SELECT sch_id,igd_type,archive,disc_id,sqtype,name,comments,parent," + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("IGD_SCH");
        if (igdType > 0) {
            sql += " WHERE igd_type=" + igdType;
        }
        sql += " ORDER BY name";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while (rs.next()) {
                int schID = rs.getInt("sch_id");
                int type = rs.getInt("igd_type");
                boolean archived = rs.getBoolean("archive");
                char discID = SB.getDBChar(rs, "disc_id");
                char sqType = SB.getDBChar(rs, "sqtype");
                String name = rs.getString("name");
                String comments = rs.getString("comments");
                int parentID = rs.getInt("parent");

                IGDScheme scheme = null;
                try {
                    // The parent is read into parentID and set after the constructor, so 0 is
                    // passed here.
                    scheme = new IGDScheme(sbdb, type, name, comments, Discipline.getDisc(discID), SequenceType.get(sqType), 0);
                }
                catch (IllegalArgumentException e) {
                    // A biozone scheme stored without a discipline is loaded as MICRO and the user
                    // is told to save it again; any other constructor error is rethrown.
                    if (type == IGDInterval.IGD_BIOZONE && Discipline.getDisc(discID) == null) { // biozone scheme without discipline
                        StackError.showStackError("Error loading scheme", new SBException(e.getMessage() + "\n Discipline reset to 'Micro'. You must open and save this scheme."));
                        scheme = new IGDScheme(sbdb, type, name, comments, Discipline.MICRO, SequenceType.get(sqType), 0);
                    }
                    else { // some other unexpected problem
                        throw e;
                    }
                }
                scheme.schID = schID;
                scheme.archived = archived;
                scheme.parentID = parentID;
                scheme.audit = new Audit(rs);
                scheme.setAcm(rs.getInt("acm"));

                // unit list is loaded with detailed version
                scheme.units = null;
                scheme.surfaces = null;
                scheme.status = STORED;

                schemes.add(scheme); // add in order
            }
            return schemes;
        }
    }

    // Constructor for reading details for a single scheme
    IGDScheme(SBdb sbdb, int schID) throws SQLException, SBException {
        super("IGD_SCH", "SCH_ID", false, true);
        String sql = "SELECT name,comments,igd_type,archive,disc_id,sqtype,parent," + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("IGD_SCH") + " WHERE sch_id=" + schID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            // Every final field is set in this branch; a missing row throws, so an object is never
            // returned half filled.
            if (rs.next()) {
                this.sbdb = sbdb;
                name = rs.getString("name");
                comments = rs.getString("comments");
                igdType = rs.getInt("igd_type");
                archived = rs.getBoolean("archive");
                discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
                sqType = SequenceType.get(SB.getDBChar(rs, "sqtype"));
                parentID = rs.getInt("parent");
                this.schID = schID;
                audit = new Audit(rs);
                setAcm(rs.getInt("acm"));
            }
            else {
                throw new SBException("Scheme with ID=" + schID + ", not found in database");
            }
        }
    }
    
    /**
     * Load any updated details for the scheme.
     * @param sbdb the workspace or database to read scheme ID from
     * @param schID the scheme ID to load details for
     * @param scheme if specified can be used as base to refresh, otherwise a new scheme is created
     */
    static IGDScheme load(SBdb sbdb, int schID, IGDScheme scheme) throws SQLException, SBException {

        // Refreshing an existing object is only allowed with its own ID.
        if (scheme != null && scheme.getSchID() != schID) {
            throw new IllegalArgumentException("Attempt to refresh scheme using different ID");
        }
        IGDScheme temp = new IGDScheme(sbdb, schID);

        if (scheme != null) {
            // Only the header fields are copied into the existing object, so references held
            // elsewhere and its loaded units stay valid; comments and the archive flag are not
            // refreshed.
            scheme.name = temp.name;
            scheme.discID = temp.discID;
            scheme.sqType = temp.sqType;
            scheme.parentID = temp.parentID;
            
            scheme.audit = new Audit(temp.audit);
            scheme.setAcm(temp.getAcm());
        }
        else {
            scheme = temp;
        }
        return scheme;
    }

    /**
     * Check the surface names. Make sure they are not missing or duplicated and don't have duplicate ages.
     *
     * @throws SBException if a surface is invalid
     */
    public void checkSurfaces() throws SBException {
        synchronized (lockObj) {
            for (Surface surface : surfaces) {
                if (surface.getName() == null || surface.getName().length() == 0) {
                    throw new SBException("Surface name missing");
                }
                else {
                    for (Surface compare : surfaces) {
                        if (compare != surface) {
                            if (compare.getName().equalsIgnoreCase(surface.getName())) {
                                throw new SBException("Duplicate surface name: " + compare.getName());
                            }
                            else if (compare.getAge() > 0 && Math.abs(compare.getAge() - surface.getAge()) < 0.00001) {
                                throw new SBException("Duplicate ages in surfaces: " + compare.getName() + " / " + surface.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    private static IGDUnitBase.Builder findBuilder(List<IGDUnitBase.Builder> list, int unitID) {
        for (IGDUnitBase.Builder b : list) {
            if (b.getOriginalID() == unitID) {
                return b;
            }
        }
        return null;
    }

    private static Surface.Builder findBuilder(int surfaceID, List<Surface.Builder> list) {
        for (Surface.Builder b : list) {
            if (b.getOriginalID() == surfaceID) {
                return b;
            }
        }
        return null;
    }

    public void update(List<IGDUnitBase.Builder> builders,// updated unit list
            List<Surface.Builder> surfaceBuilders, // and surfaces passed as builders
            String name,
            String comments,
            Discipline discID, // can be null
            SequenceType sqType, // can also be null
            int parentID) // parent scheme ID
            throws SQLException, SBException {
        // The statement is shared by every SQL step in this update, including the audit update.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb, "scheme", true));
            }

            // A copy of the audit is changed and only replaces the scheme's audit once all steps
            // have succeeded.
            Audit temp = new Audit(audit);

            // store all units and surfaces and check for errors before deleting some of them
            LinkedList<IGDUnitBase> newUnits = new LinkedList<>();
            // Sorting by hierarchy stores coarser units first, so finer units that refer to them
            // are stored after their reference has an ID.
            Collections.sort(builders, new UnitHierComparator());
            for (IGDUnitBase.Builder builder : builders) {
                IGDUnitBase base = builder.store(igdType, schID);
                newUnits.add(base);

                // Other builders that referred to this builder now point at the stored unit, so
                // their references carry a real ID when stored.
                for (IGDUnitBase.Builder b2 : builders) {
                    if (b2 == builder || !(b2 instanceof IGDUnit.Builder)) {
                        continue;
                    }
                    if (((IGDUnit.Builder)b2).u_age_ref == builder) {
                        ((IGDUnit.Builder)b2).u_age_ref = base;
                    }
                    if (((IGDUnit.Builder)b2).l_age_ref == builder) {
                        ((IGDUnit.Builder)b2).l_age_ref = base;
                    }
                }
            }
            Collections.sort(newUnits);

            LinkedList<Surface> newSurfaces = null;
            if (isSequence()) {
                newSurfaces = new LinkedList<>();
                for (Surface.Builder builder : surfaceBuilders) {
                    newSurfaces.add(builder.store(schID));
                }
                Collections.sort(newSurfaces);
            }
            // The header row is written only if name, comments, sequence type, discipline or
            // parent have changed.
            if (!name.equals(this.name)
                    || !Objects.equals(comments, this.comments)
                    || sqType != getSqType()
                    || discID != this.discID
                    || this.parentID != parentID) {
                String sql = "UPDATE " + sbdb.DBTableName("IGD_SCH")
                        + " set name=" + SB.DBString(name)
                        + ",comments=" + SB.DBString(comments)
                        + ",sqtype=" + SB.DBChar(SequenceType.getChar(sqType))
                        + ",disc_id=" + SB.DBChar(Discipline.getChar(discID))
                        + ",parent=" + (parentID > 0 ? parentID : "NULL")
                        + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE sch_id=" + schID;

                stmt.executeUpdate(sbdb.modQuery(sql));
            }

            // delete any missing units or surfaces
            synchronized (lockObj) {
                for (Iterator<IGDUnitBase> itr = units.iterator(); itr.hasNext();) {
                    IGDUnitBase unit = itr.next();
                    // Existing units with no matching builder are deleted from the database and
                    // from the list.
                    if (findBuilder(builders, unit.getUnitID()) == null) {    // unit no longer exists
                        unit.delete(stmt);
                        itr.remove();
                    }
                }
                if (isSequence()) { 
                    for (Iterator<Surface> itrS = surfaces.iterator(); itrS.hasNext();) {
                        Surface surface = itrS.next();
                        if (findBuilder(surface.getSurfaceID(), surfaceBuilders) == null) {    // surface no longer exists
                            surface.delete(stmt);
                            itrS.remove();
                        }
                    }
                }
            }

            // The stored units replace the loaded list; the units removed above only matter for
            // the database deletes.
            units = newUnits; // replace list of units
            // For non-sequence schemes newSurfaces is null, so the surfaces will be loaded again
            // when next requested.
            surfaces = newSurfaces; // replace list of surfaces

            this.name = name;
            this.comments = comments;
            this.sqType = sqType;
            this.discID = discID;
            this.parentID = parentID;
            audit = temp;

            // Sequence scheme intervals are refreshed through updateChildren instead.
            if (!isSequence()) { // all intervals are updated when scheme ages changed
                sbdb.refreshIntervals(this);
            }
        }
        updateChildren();
        setChanged();
    }

    /**
     * Set the scheme Archive status. Does not call setChanged in {@code Observable}.
     *
     */
    public void setArchived(boolean archived) throws SQLException {
        if (this.archived != archived) {
            // A prepared statement sets the boolean value in whatever form the database needs.
            String sql = "UPDATE " + sbdb.DBTableName("IGD_SCH") + " set ARCHIVE=? WHERE sch_id=" + schID;

            try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sql)) {
                pStmt.setBoolean(1, archived);

                pStmt.execute();
            }
            this.archived = archived;
        }
    }

    // recalculate ages of the child schemes that use this scheme as parent
    private void updateChildren() throws SQLException {
        // Only element 0 is used here: the schemes that name this one as parent.
        Collection<Integer>[] parentOccs = getParentOccs();

        for (Integer id : parentOccs[0]) {
            IGDScheme childScheme = sbdb.getIGDScheme(id);
            // Chron and lithostratigraphic children do not derive ages from a parent, so they are
            // skipped.
            if (childScheme.getIGDType() != IGDInterval.IGD_CHRON
                    && childScheme.getIGDType() != IGDInterval.IGD_LITHOSTRAT) { // no point recalculating
                synchronized (childScheme.lockObj) {
                    childScheme.loadUnits();
                    Statement stmt = sbdb.getDatabase().createStatement();

                    // Sort units into hierarchy order
                    List<IGDUnitClass> list = new LinkedList<>(childScheme.units);
                    // Hierarchy order makes sure referenced coarser units are recalculated before
                    // finer units that depend on them.
                    Collections.sort(list, new UnitHierComparator());

                    try {
                        for (IGDUnitClass u : list) {
                            IGDUnit unit = (IGDUnit) u;
                            unit.calcAges(this, childScheme, stmt);
                        }
                    } finally {
                        stmt.close();
                    }
                    // A sequence child may itself be a parent, so the recalculation continues down
                    // the tree.
                    if (childScheme.isSequence()) {
                        childScheme.updateChildren();
                    }
                }
            }
        }
    }

    /**
     * Get the number of occurrences of this scheme in calibration tables.
     *
     * @return number of occurrences
     */
    public int getNoccs() throws SQLException {
        if (igdType == IGDInterval.IGD_CHRON) {
            return 0; // always zero
        }

        String sql;

        if (igdType == IGDInterval.IGD_SEQUENCE) {
            // For sequence schemes, occurrences are well picks on the scheme's surfaces, not
            // interval rows.
            sql = "SELECT count(s.surface_id) as nOcc FROM " + sbdb.DBTableName("SURFACE") + " s, " + sbdb.DBTableName("SQPICK") + " p WHERE p.surface_id=s.surface_id AND s.sch_id=" + schID;

        }
        else {
            sql = "SELECT count(sch_id) as nOcc FROM " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD") + " WHERE sch_id=" + schID;
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nOccs = 0;
            if (rs.next()) {
                nOccs = rs.getInt("nOcc");
            }
            return nOccs;
        }
    }

    /**
     * Get the wells in which this scheme is used in interpretations.
     * 
     */
    public List<String> getOccs() throws SQLException {
        if (igdType == IGDInterval.IGD_CHRON) {
            assert false;
            return null;
        }

        List<String> occs = new ArrayList<>();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (igdType != IGDInterval.IGD_SEQUENCE) {
                String sql = "SELECT DISTINCT w.well_id,w.well_name,w.well_code FROM "
                        + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD") + " i," + sbdb.DBTableName("WELLS") + " w"
                        + " WHERE i.sch_id=" + schID + " AND i.well_id=w.well_id ORDER BY well_name";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

                while (rs.next()) {
                    int wellID = rs.getInt("well_id");
                    // This branch never runs for type 10, so no prefix is ever added here.
                    occs.add((igdType == IGDInterval.IGD_SEQUENCE ? "Intervals: " : "") + rs.getString("well_name") + " (" + rs.getString("well_code") + ")");
                }
            }
            if (igdType == IGDInterval.IGD_SEQUENCE) {
                String sql = "SELECT DISTINCT w.well_id,w.well_name,w.well_code FROM "
                        + sbdb.DBTableName("SQPICK") + " i," + sbdb.DBTableName("SURFACE") + " s," + sbdb.DBTableName("WELLS") + " w"
                        + " WHERE i.surface_id=s.surface_id AND s.sch_id=" + schID + " AND i.well_id=w.well_id ORDER BY well_name";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

                while (rs.next()) {
                    int wellID = rs.getInt("well_id");
                    occs.add("Picks: " + rs.getString("well_name") + " (" + rs.getString("well_code") + ")");
                }
            }
        }

        return occs;
    }

    /**
     * Get the number of times scheme is used as the header scheme for a well.
     *
     * @return the number of occurrences of the scheme in well headers
     */
    public int getNHdrOccs() throws SQLException {
        if (igdType == IGDInterval.IGD_CHRON) {
            assert false;
            return 0;
        }

        String sql = "SELECT count(sch_id) as nOcc FROM " + sbdb.DBTableName("IGD_HDR") + " WHERE sch_id=" + schID;
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nOccs = 0;
            if (rs.next()) {
                nOccs = rs.getInt("nOcc");
            }
            return nOccs;
        }
    }

    /**
     * Get the parent occurrences of this scheme.
     *
     * @return array of sets. Element[0] of array is a set of scheme IDs, Element [1] is a set of std IDs and Element[2] is a set of curveIDs,
     * all of which use this scheme as parent
     */
    public Collection<Integer>[] getParentOccs() throws SQLException {
        Collection<Integer>[] arr = new HashSet[3];

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // The scheme's own ID is excluded so a scheme that lists itself as parent is not
            // treated as its own child.
            String sql = "SELECT sch_id FROM " + sbdb.DBTableName("IGD_SCH") + " WHERE parent=" + schID + " AND sch_id<>" + schID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            Set<Integer> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getInt("sch_id"));
            }
            arr[0] = set;
            sql = "SELECT std_id FROM " + sbdb.DBTableName("CMPSTD") + " WHERE parent=" + schID;
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            Set<Integer> set2 = new HashSet<>();
            while (rs2.next()) {
                set2.add(rs2.getInt("std_id"));
            }
            arr[1] = set2;
            sql = "SELECT curve_id FROM " + sbdb.DBTableName("AGE_CURVE") + " WHERE sch_id=" + schID;
            ResultSet rs3 = stmt.executeQuery(sbdb.modQuery(sql));
            Set<Integer> set3 = new HashSet<>();
            while (rs3.next()) {
                set3.add(rs3.getInt("curve_id"));
            }
            arr[2] = set3;
        }

        return arr;
    }

    /**
     * Get the list of wells where the specified scheme has been used.
     *
     * @return the list of well occurrences
     */
    public List<WellOccRec> getWellOccs() throws SQLException, SBException {
        if (igdType == IGDInterval.IGD_CHRON) {
            assert false;
            return null;
        }

        String sql = "SELECT DISTINCT w.well_id, w.well_name, w.well_alt_name, w.well_code,w.acm FROM ";
        if (igdType != IGDInterval.IGD_SEQUENCE) {
            sql += sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD") + " i," + sbdb.DBTableName("WELLS") + " w"
                    + " WHERE i.sch_id=" + schID + " AND i.well_id=w.well_id ORDER BY well_name";
        }
        else {
            sql += sbdb.DBTableName("SQPICK") + " i," + sbdb.DBTableName("SURFACE") + " s," + sbdb.DBTableName("WELLS") + " w"
                    + " WHERE i.surface_id=s.surface_id AND s.sch_id=" + schID + " AND i.well_id=w.well_id ORDER BY well_name";
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List<WellOccRec> occs = new ArrayList<>();

            while (rs.next()) {
                WellOccRec wellRef = new WellOccRec(rs.getInt("well_id"), rs.getString("well_name"), rs.getString("well_alt_name"), rs.getString("well_code"), rs.getInt("acm"));
                // check permissions
                try {
                    // Wells with an access control set are opened first to test permission; those
                    // the user cannot read are left out rather than failing the whole list.
                    if (wellRef.acm() > 0) {
                        sbdb.getWell(wellRef.wellID());
                    }
                    occs.add(wellRef);
                } catch (SBException sbe) {
                    System.out.println("No permission to access well with ID: " + wellRef.wellID() + " Exception: " + sbe.getMessage());
                }
            }

            return occs;
        }
    }

    /**
     * Find interpretations in the specified well that use this scheme.
     *
     * @param well the well to search for
     * @return a list of interpretations from the well
     */
    public List getWellInterps(Well well) throws SQLException, SBException {
        if (igdType == IGDInterval.IGD_CHRON) {
            assert false;
            return null;
        }

        String sql;
        if (igdType == IGDInterval.IGD_SEQUENCE) {
            sql = "SELECT DISTINCT i.interp_id FROM " + sbdb.DBTableName("SQPICK") + " i," + sbdb.DBTableName("SURFACE") + " s"
                    + " WHERE i.surface_id=s.surface_id AND s.sch_id=" + schID + " AND i.well_id=" + well.getWellID();

        }
        else {
            sql = "SELECT DISTINCT i.interp_id FROM " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD") + " i" + " WHERE i.sch_id=" + schID + " AND i.well_id=" + well.getWellID();
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List occs = new ArrayList();
            boolean hasDefaultInterp = false;
            well.loadInterps();
            while (rs.next()) {
                int interpID = rs.getInt("interp_id");
                // Interpretation ID 0 is the default interpretation; it is added only once even if
                // several rows return it.
                if (interpID > 0 || !hasDefaultInterp) {
                    occs.add(well.getAddInterp(sbdb.getInterp(interpID)));
                }
                if (interpID == 0) {
                    hasDefaultInterp = true;
                }
            }
            return occs;
        }
    }

    /**
     * Store the details of this scheme in the database, but not any units or surfaces
     * belonging to it.
     */
    final public void storeDetails() throws SQLException, SBException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb, "scheme", true));
            }
            String sql;
            // A scheme without an ID is inserted under a newly allocated ID; otherwise its row is
            // updated.
            if (schID <= 0) {
                schID = sbdb.nextControl("IGD_SCH", "SCH_ID");
                sql = "INSERT INTO " + sbdb.DBTableName("IGD_SCH") + " (sch_id,name,comments,igd_type,disc_id,sqtype,parent," + Audit.sqlFieldString() + ") "
                        + "VALUES ("
                        + schID
                        + "," + SB.DBString(name)
                        + "," + SB.DBString(comments)
                        + "," + igdType
                        + "," + SB.DBChar(Discipline.getChar(discID))
                        + "," + SB.DBChar(SequenceType.getChar(sqType))
                        + "," + (parentID > 0 ? parentID : "NULL")
                        + "," + audit.sqlInsert(sbdb, stmt) + ")";
            }
            else {
                sql = "UPDATE " + sbdb.DBTableName("IGD_SCH") + " set name=" + SB.DBString(name)
                        + ",comments=" + SB.DBString(comments)
                        + ",sqtype=" + SB.DBChar(SequenceType.getChar(sqType))
                        + ",disc_id=" + SB.DBChar(Discipline.getChar(discID))
                        + ",parent=" + (parentID > 0 ? parentID : "NULL")
                        + "," + audit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE sch_id=" + schID;
            }
            stmt.executeUpdate(sbdb.modQuery(sql));

        }
    }

    /**
     * Change the scheme Name. Not allowed for stored schemes in a connected database.
     *
     */
    public void setName(String name) throws SBException, SQLException {
        // A stored scheme in a connected database cannot be renamed here; update() must be used.
        if (schID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set name");
        }
        this.name = name;
    }

    /**
     * Check that a scheme is OK with an additional set of units which may be
     * partially or completely populated. All units MUST have a hierarchy number.
     *
     */
    public static void checkSchemeUnits(List<IGDUnitBase.Builder> units) throws InvalidFieldException {
        // check the units considered independently
        for (IGDUnitBase.Builder baseBuilder : units) {
            if (baseBuilder instanceof IGDUnit.Builder) {
                IGDUnit.Builder builder = (IGDUnit.Builder) baseBuilder;

                // A builder may only derive an age from a builder at a coarser (lower-numbered)
                // level, so references cannot form a cycle within one level. References to stored
                // units are not checked here.
                if (builder.u_age_ref != null && builder.u_age_ref instanceof IGDUnitBase.Builder && builder.u_age_ref.getHier() >= builder.getHier()) {
                    throw new InvalidFieldException("Illegal unit reference: " + builder + " derives upper boundary from " + builder.u_age_ref
                            + " at equal or lower hierarchy level");
                }
                if (builder.l_age_ref != null && builder.l_age_ref instanceof IGDUnitBase.Builder && builder.l_age_ref.getHier() >= builder.getHier()) {
                    throw new InvalidFieldException("Illegal unit reference: " + builder + " derives lower boundary from " + builder.l_age_ref
                            + " at equal or lower hierarchy level");
                }
            }
        }
        checkSchemeUnitsBase(units);
    }

    // generic version to allow checking list of builders and bases
    private static void checkSchemeUnitsBase(List<? extends IGDUnitClass> units) throws InvalidFieldException {
        // An empty list is always valid.
        if (units.isEmpty()) {
            return; // scheme is empty
        }

        Iterator<? extends IGDUnitClass> it = units.iterator();
        while (it.hasNext()) {
            IGDUnitClass unit = it.next();
            if (unit.getName().isEmpty()) {
                throw new InvalidFieldException("No name for unit with age: " + unit.getUage() + "-" + unit.getLage());
            }
            if (unit.getHier() == 0) {
                throw new InvalidFieldException("Hierarchy level not specified for unit: '" + unit.getName() + "'");
            }
            // Ages run from young (top) to old (base), so a top greater than the base is rejected.
            if (unit.hasAges() && unit.getUage() > unit.getLage()) {
                throw new InvalidFieldException("Youngest age is greater than oldest age for unit : '" + unit.getName() + "'");
            }
            if (unit instanceof LithostratUnitClass) {
                LithostratUnitClass lStratUnit = (LithostratUnitClass) unit;
                // Corners 0 and 3 form the west side, 1 and 2 the east side, as the messages below
                // show. Each side must run from young to old and west must not be east of east.
                if (lStratUnit.getAge(0) > lStratUnit.getAge(3)) {
                    throw new InvalidFieldException("Youngest age is greater than oldest age for West of unit : '" + unit.getName() + "'");
                }
                if (lStratUnit.getAge(1) > lStratUnit.getAge(2)) {
                    throw new InvalidFieldException("Youngest age is greater than oldest age for East of unit : '" + unit.getName() + "'");
                }
                if (lStratUnit.getX(0) > lStratUnit.getX(1)) {
                    throw new InvalidFieldException("West greater than East at youngest '" + unit.getName() + "'");
                }
                if (lStratUnit.getX(3) > lStratUnit.getX(2)) {
                    throw new InvalidFieldException("West greater than East at oldest '" + unit.getName() + "'");
                }
                // A unit whose top and base corners coincide on both sides has no area and is
                // rejected.
                if (LithostratUnit.hasAges(lStratUnit)
                        && Math.abs(lStratUnit.getAge(0) - lStratUnit.getAge(3)) < 0.01
                        && Math.abs(lStratUnit.getX(0) - lStratUnit.getX(3)) < 0.01
                        && Math.abs(lStratUnit.getAge(1) - lStratUnit.getAge(2)) < 0.01
                        && Math.abs(lStratUnit.getX(1) - lStratUnit.getX(2)) < 0.01) {
                    throw new InvalidFieldException("Oldest and Youngest points equal East and West of '" + unit.getName() + "'");
                }
            }

            for (IGDUnitClass b : units) {
                if (b == unit) {
                    continue;
                }
                // In lithostratigraphic schemes the overlap checks use area geometry at every
                // level; other schemes only compare units at the same level.
                if (unit instanceof LithostratUnitClass) { // specific checks
                    LithostratUnitClass A = (LithostratUnitClass) unit;
                    // The cast assumes the other unit is lithostratigraphic too, which holds for a
                    // lithostratigraphic scheme.
                    LithostratUnitClass B = (LithostratUnitClass) b;

                    testLithostratUnits(A, B);
                }
                else {
                    // check overlap
                    if (unit.getHier() == b.getHier()) {
                        if (unit.getName().equalsIgnoreCase(b.getName())) {
                            throw new InvalidFieldException("Duplicate unit name: " + unit.getName());
                        }
                        if (unit.hasAges() && b.hasAges()) { // age test
                            // Overlap: b's top lies strictly inside this unit. Sharing a single
                            // boundary age is allowed.
                            if (unit.getUage() < b.getUage() && unit.getLage() > b.getUage()) {
                                throw new InvalidFieldException("Unit : '" + unit.getName() + "' overlaps unit : '" + b.getName() + "' (check unit type).");
                            }
                            else if (unit.getUage().equals(b.getUage()) && unit.getLage() > unit.getUage() && b.getLage() > b.getUage()) {
                                throw new InvalidFieldException("Unit : '" + unit.getName() + "' overlaps unit : '" + b.getName() + "' (check unit type).");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Test two lithostrat unit/builders for conflicts: equal areas at the same hierarchy level, containment at
     * an equal or lower level, or partial overlap.
     *
     * @throws InvalidFieldException if there is a duplicate or areas overlap
     */
    public static void testLithostratUnits(LithostratUnitClass A, LithostratUnitClass B) throws InvalidFieldException {
        // Units without complete ages have no area to compare and always pass.
        if (!LithostratUnit.hasAges(A) || !LithostratUnit.hasAges(B)) {
            return;
        }

        final Area areaA = A.getArea();
        final Area areaB = B.getArea();
        if (areaA.equals(areaB)) { // areas equal
            if (A.getHier() == B.getHier()) {
                throw new InvalidFieldException("Units '" + A + "' and '" + B + "' are equal at the same hierarchy level");
            }
        }
        else {
            Area intersection = new Area(areaA);
            intersection.intersect(areaB);

            if (!intersection.isEmpty()) {
                // If the intersection equals A, A lies within B, so A must be at a finer
                // (higher-numbered) level than B.
                if (intersection.equals(areaA)) { // A is in B
                    if (A.getHier() <= B.getHier()) {
                        throw new InvalidFieldException("Unit '" + B + "' contains unit '" + A + "' but belongs to equal or lower level.");
                    }
                }
                else if (intersection.equals(areaB)) { // B is in A
                    if (B.getHier() <= A.getHier()) {
                        throw new InvalidFieldException("Unit '" + A + "' contains unit '" + B + "' but belongs to equal or lower level.");
                    }
                }
                else { // one unit is partly inside another (always a problem)
                    throw new InvalidFieldException("Units '" + A + "' and '" + B + "' overlap.\n(For lithostratigraphic schemes, a unit cannot "
                            + "intersect another unit regardless of hierachy)");
                }
            }
        }
    }

    /**
     * Scan a scheme for errors.
     */
    public void checkSchemeSurfaces() throws SBException {
        synchronized (lockObj) {
            for (Iterator it = surfaces.iterator(); it.hasNext();) {
                Surface surface = (Surface) it.next();
                if (surface.getName().isEmpty()) {
                    throw new SBException("Surface name blank at age: " + surface.getAge());
                }
                // This throws on the first duplicate name and type, so later surfaces are not
                // checked.
                updateSurfaceStatus(surface);
            }
        }
    }

    /**
     * Check that a scheme is OK with an additional set surfaces.
     *
     * @throws InvalidFieldException if a surface name is blank or duplicated
     */
    public static void checkSchemeSurfaces(List<Surface.Builder> surfaces) throws InvalidFieldException {
        if (surfaces.isEmpty()) {
            return; // no surfaces defined
        }

        for (Iterator<Surface.Builder> it = surfaces.iterator(); it.hasNext();) {
            Surface.Builder surface = it.next();
            if (surface.getName().isEmpty()) {
                throw new InvalidFieldException("Surface name blank at age: " + surface.getAge());
            }
            // check for duplicates
            for (Surface.Builder builder : surfaces) {
                if (builder != surface) {
                    if (surface.getName().equalsIgnoreCase(builder.getName())) {
                        if (surface.getType() == builder.getType()
                                || Surface.SurfaceType.isSBorCC(surface.getType()) && Surface.SurfaceType.isSBorCC(builder.getType())) { // SB and CC treated as equivalent
                            throw new InvalidFieldException("Duplicate surface: " + surface.getName() + " " + surface.getTypeString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Check that this scheme can be used by child schemes, given the updated unit list. This method
     * only applies to chronostratigraphic and sequence schemes.
     *
     * @throws InvalidFieldException if the update causes an error in a child scheme
     */
    public void checkChildSchemes(List<? extends IGDUnitClass> units) throws InvalidFieldException, SQLException, SBException {
        // Only stored child schemes can be affected, so disconnected workspaces are not checked.
        if (!sbdb.isConnected()) {
            return; // nothing
        }
        if (igdType != IGDInterval.IGD_CHRONOSTRAT && igdType != IGDInterval.IGD_SEQUENCE) {
            return; // nothing
        }

        Collection<Integer>[] parentOccs = getParentOccs();
        // Only child schemes (element 0) are checked below, even when only standards (element 1)
        // refer to this scheme.
        if (parentOccs[0].isEmpty() && parentOccs[1].isEmpty()) {
            return;
        }

        List<IGDUnit.Builder> changedUnits = new ArrayList<>();
        for (IGDUnitClass unit : units) {
            if (unit instanceof IGDUnit.Builder) {
                IGDUnit.Builder builder = (IGDUnit.Builder) unit;
                // Only builders whose age differs from the original can change a child's derived
                // ages.
                if (!builder.equalsOriginalAge()) {
                    changedUnits.add(builder);
                }
            }
        }
        if (changedUnits.isEmpty()) {
            return; // nothing to do
        }

        Collection<Integer> schIDs = parentOccs[0];
        if (!schIDs.isEmpty()) {

            LinkedList<IGDUnitBase.Builder> updatedScheme = new LinkedList<>();

            for (Integer id : schIDs) { // loop through all schemes it is a parent of
                IGDScheme childScheme = sbdb.getIGDScheme(id);
                childScheme.loadUnits();
                updatedScheme.clear();

                LinkedList<IGDUnit.Builder> justCopied = new LinkedList<>();
                LinkedList<IGDUnit.Builder> updated = new LinkedList<>();

                for (IGDUnit u : childScheme.getUnitsX()) {
                    IGDUnit.Builder copy = (IGDUnit.Builder) IGDUnitBase.Builder.copyOf(u, sbdb);

                    boolean hadReferences = false;

                    // A child unit's boundary that refers to a changed parent unit is recalculated
                    // from the new parent age.
                    for (IGDUnit.Builder b : changedUnits) {
                        if (u.getAgeRef(true) == b.getOriginalID()) {
                            copy.getigdAge(true).calcAge(b);
                            hadReferences = true;
                        }
                        if (u.getAgeRef(false) == b.getOriginalID()) {
                            copy.getigdAge(false).calcAge(b);
                            hadReferences = true;
                        }
                    }
                    if (hadReferences) {
                        updated.add(copy);
                    }
                    else {
                        justCopied.add(copy);
                    }
                }

                if (updated.isEmpty()) {
                    continue; // child scheme OK
                }

                // set units that reference unit which has changed age
                for (IGDUnit.Builder mightNeedUpdating : justCopied) {
                    if (mightNeedUpdating.getigdAge(true).getRefID() > 0) {
                        for (IGDUnitBase.Builder hasChanged : updated) {
                            if (hasChanged.getOriginalID() == mightNeedUpdating.getigdAge(true).getRefID()) {
                                mightNeedUpdating.getigdAge(true).calcAge(hasChanged);
                            }
                            if (hasChanged.getOriginalID() == mightNeedUpdating.getigdAge(false).getRefID()) {
                                mightNeedUpdating.getigdAge(false).calcAge(hasChanged);
                            }
                        }
                    }
                }
                updatedScheme.addAll(justCopied);
                updatedScheme.addAll(updated);

                try {
                    // The child scheme, with recalculated ages, must still pass the usual
                    // consistency checks or the parent edit is refused.
                    checkSchemeUnitsBase(updatedScheme);
                } catch (InvalidFieldException ife) {
                    throw new InvalidFieldException("Update causes error in child scheme: '" + childScheme + "':\n" + ife.getMessage());
                }

                // Sequence children may have children of their own, so the check continues with
                // the child's projected units.
                if (childScheme.isSequence()) {
                    childScheme.checkChildSchemes(updatedScheme); // cascade check
                }
            }
        }

    }

    /**
     * Update the status of the unit compared to other units in this scheme.
     */
    private void updateUnitStatus(IGDUnitBase unit) {
        synchronized (lockObj) {
            for (Iterator<IGDUnitBase> it = units.iterator(); it.hasNext();) {
                IGDUnitBase unit2 = it.next();
                if (unit == unit2) { // same unit!
                    continue;
                }
                // A unit is not compared with the database unit it is linked to.
                if (unit.getLink() == unit2) { // linked unit
                    continue;
                }
                if (unit instanceof LithostratUnit) {
                    try {
                        // The cast assumes all units in the scheme are lithostratigraphic; any
                        // geometric conflict marks the unit CONFLICT, and all pairs are checked.
                        testLithostratUnits((LithostratUnit)unit, (LithostratUnit)unit2);
                    } catch (InvalidFieldException e) {
                        System.out.println("Setting status to CONFLICT for unit "+unit +": " + e.getMessage());
                        unit.status = IGDUnit.CONFLICT;
                    }
                    continue;
                }
                // Same name at the same level is a conflict.
                if (unit.getName().equalsIgnoreCase(unit2.getName()) && unit.getHier() == unit2.getHier()) {
                    unit.status = IGDUnit.CONFLICT;
                    break;
                }
                if (unit.getHier() == unit2.getHier() && unit.getUage() != null && unit2.getUage() != null && unit.getLage() != null && unit2.getLage() != null) {

                    // This unit's top lies strictly inside the other unit.
                    if (unit.getUage() != null && unit.getUage() > unit2.getUage() && unit.getUage() < unit2.getLage()) {
                        unit.status = IGDUnit.CONFLICT;
                        break;
                    }
                    if (unit.getLage() != null && unit.getLage() > unit2.getUage() && unit.getLage() < unit2.getLage()) {
                        unit.status = CONFLICT;
                        break;
                    }

                    // This unit strictly contains the other unit.
                    if (unit.getUage() != null && unit.getLage() != null && unit.getUage() < unit2.getUage() && unit.getLage() > unit2.getLage()) {
                        unit.status = CONFLICT;
                        break;
                    }
                    // Two units of non-zero thickness that share a top or a base are treated as
                    // overlapping.
                    if ((Math.abs(unit.getUage() - unit2.getUage()) < SMALL || Math.abs(unit.getLage() - unit2.getLage()) < SMALL)
                            && unit.getLage() > unit.getUage() && unit2.getLage() > unit2.getUage()) {
                        unit.status = IGDUnit.CONFLICT; // units overlap
                        break;
                    }

                }
            }
        }
    }

    /**
     * Update the status of the surface compared to other surfaces in this scheme.
     */
    private void updateSurfaceStatus(Surface surface) throws SBException {
        synchronized (lockObj) {
            Iterator it2 = surfaces.iterator();
            // The status is reset first, so a surface is NOTSTORED unless it has a duplicate; a
            // duplicate name and type marks it CONFLICT and throws.
            surface.setStatus(NOTSTORED);
            while (it2.hasNext()) {
                Surface surface2 = (Surface) it2.next();
                if (surface != surface2 && surface.getName().equalsIgnoreCase(surface2.getName())) {
                    if (surface.getType() == surface2.getType()) {
                        surface.setStatus(CONFLICT);
                        throw new SBException("Duplicate surface: " + surface.getName() + " " + surface.getTypeString());
                    }
                }
            }
        }
    }

    /**
     * Check for overlapping units in the list.
     *
     * @return true if overlaps found.
     */
    public static boolean isOverlap(List<IGDUnitBase.Builder> list, IGDUnitBase.Builder newUnit) {
        // A new unit with both ages zero is treated as undated and never overlaps.
        if (newUnit.getUage() < SMALL && newUnit.getLage() < SMALL) {
            return false;
        }

        for (IGDUnitBase.Builder unit : list) {
            if (unit.getHier() == newUnit.getHier()) {
                // The units are disjoint only if the other one lies wholly above (its base at or
                // before the new top) or wholly below (its top at or after the new base); anything
                // else is an overlap.
                if (!(unit.getUage() < newUnit.getUage() && unit.getLage() <= newUnit.getUage())) {
                    if (!(unit.getLage() > newUnit.getLage() && unit.getUage() >= newUnit.getLage())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delete this scheme from the database.
     */
    void delete() throws SQLException, SBException {
        if (schID <= 0) {
            throw new IllegalStateException("Attempt to delete unstored scheme");
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb, "scheme", true));
            }

            // Statements run in index order. Age references are cleared first, then dictionary
            // units, then surfaces, headers, access control and finally the scheme row, so no step
            // is blocked by rows deleted later.
            String sql[] = new String[7];

            switch (igdType) {
                // Sequence schemes also delete their surfaces and then fall through to the common
                // unit and header deletes.
                case IGDInterval.IGD_SEQUENCE:
                    sql[3] = "DELETE FROM " + sbdb.DBTableName("SURFACE") + " WHERE sch_id=" + schID;
                    // no break
                default:
                    sql[0] = "UPDATE " + sbdb.DBTableName("IGD_DICT") + " set u_unit_ref=NULL,l_unit_ref=NULL WHERE sch_id=" + schID;
                    sql[1] = "DELETE FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=" + schID;
                    sql[2] = "DELETE FROM " + sbdb.DBTableName("IGD_DICT") + " WHERE sch_id=" + schID;
                    sql[4] = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + " WHERE sch_id=" + schID;

                    break;
                // Chron schemes delete chrons in place of the dictionary rows; they have no header
                // rows.
                case IGDInterval.IGD_CHRON:
                    sql[1] = "DELETE FROM " + sbdb.DBTableName("CHRON") + " WHERE sch_id=" + schID;
                    break;
            }

            sql[5] = "DELETE FROM " + sbdb.DBTableName("IGD_SCH_ACL") + " WHERE sch_id=" + schID;
            sql[6] = "DELETE FROM " + sbdb.DBTableName("IGD_SCH") + " WHERE sch_id=" + schID;

            for (int i = 0; i < sql.length; i++) {
                if (sql[i] != null) {
                    int n = stmt.executeUpdate(sbdb.modQuery(sql[i]));
                    if (i == 4 && n > 0) {
                        System.out.println("Number of header records deleted with scheme: " + n);
                    }
                }
            }
        }
        // The object is marked NOTSTORED but keeps its schID.
        status = NOTSTORED;
        setChanged();
    }

    /**
     * Write a scheme definition to a .DEX file.
     *
     * @param out the stream that will receive the data. This must be opened beforehand
     */
    void writeDEX(FileWriter out, String eol) throws IOException {

        out.write("[" + IGDInterval.getIGDName(igdType) + " Scheme]" + eol);

        out.write("Scheme name = " + name + eol);
        out.write("Scheme ID : " + schID + eol);
        if (discID != null) {
            out.write("Discipline: " + discID.getAdj() + eol);
        }
        // The units list must be loaded; writeDEX does not load it.
        out.write("Number of units : " + units.size() + eol);
        out.write(eol);

        synchronized (lockObj) {
            for (Iterator it = units.iterator(); it.hasNext();) {
                IGDUnitBase unit = (IGDUnitBase) it.next();
                unit.writeDEX(out, eol, igdType);
            }
        }
        out.write(eol);
    }

    /**
     * Write the Scheme data to a .XML file.
     *
     * @param out the buffer to be written to
     * @param indent indentation to apply with each successive embedded object
     */
    void writeXML(BufferedWriter out, int indent) throws IOException, SQLException, SBException {
        String ind1 = SB.getXMLIndent(indent);
        String ind = null;

        out.write(ind1 + "<StratigraphicScheme Name=\"" + SB.getXMLstring(name) + "\">\n");
        ind = SB.getXMLIndent(indent + 3);
        out.write(ind + "<SchemeType>" + IGDInterval.getIGDName(igdType) + "</SchemeType>\n");
        out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");
        if (comments != null && !comments.isBlank()) {
            out.write(ind + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
        }
        out.write(ind + "<SchemeID>" + schID + "</SchemeID>\n");

        if (discID != null) {
            out.write(ind + "<Discipline>" + discID.getNoun() + "</Discipline>\n");
        }
        if (sqType != null) {
            out.write(ind + "<SequenceModel>" + sqType.getCharType() + "</SequenceModel>\n");
        }

        audit.writeXML(out, indent + 3);  // audit information

        // Units and surfaces are loaded here if needed, so the export is complete even for a
        // scheme not yet opened.
        loadUnits();
        synchronized (lockObj) {
            for (Iterator<IGDUnitBase> it = units.iterator(); it.hasNext();) {
                IGDUnitBase unit = it.next();
                unit.writeXML(out, indent + 3, igdType, units);
            }

            for (Iterator<Surface> its = getSurfaces().iterator(); its.hasNext();) {
                // The Surface wrapper element is written here; each surface writes only its
                // contents.
                out.write(ind + "<Surface>" + "\n");
                its.next().writeXML(out, indent + 3);
                out.write(ind + "</Surface>\n");
            }
        }

        out.write(ind1 + "</StratigraphicScheme>\n");
    }

    /**
     * Link an interval (informal only) to a unit by matching the informal name.
     *
     * @param interval the interval being linked
     * @param unit the unit (and ID) to link to
     * @param updateInformal TRUE if the informal name should also be replaced with the formal one
     */
    public void linkInformal(UnlinkedInterval interval, IGDUnitBase unit, boolean updateInformal) throws SQLException, SBException {
        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            // update any tops
            Audit intervalAudit = new Audit();
            // Only intervals with no top unit and an exact informal name match are linked, so
            // intervals already linked are left alone.
            String sql = "UPDATE " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                    + " SET upp_zone=" + unit.getUnitID() + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + (updateInformal ? (",upp_inf=" + SB.DBString(unit.getName())) : "") // replace informal with unit name
                    + " WHERE sch_id=" + schID + " AND upp_zone is null"
                    + " AND upp_inf=" + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));

            // update any bases
            sql = "UPDATE " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                    + " SET low_zone=" + unit.getUnitID() + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + (updateInformal ? (",low_inf=" + SB.DBString(unit.getName())) : "") // replace informal with unit name
                    + " WHERE sch_id=" + schID + " AND low_zone is null AND low_inf=" + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // Intervals are refreshed straight away, unlike in the overload below.
        sbdb.refreshIntervals(this);
    }
    
    /**
     * Link an interval to a unit by matching the informal name (uses default unit matching informal).
     * Sets the scheme refresh flag.
     *
     */
    public void linkInformal(UnlinkedInterval interval) throws SQLException {

        try(Statement stmt = sbdb.getDatabase().createStatement()) {
            // update any tops
            Audit intervalAudit = new Audit();
            // matchingUnitID is null when no unit matched, and the SQL then sets the zone to
            // "null", leaving those intervals unlinked.
            String sql = "UPDATE " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                    + " SET upp_zone=" + interval.matchingUnitID + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE sch_id=" + schID + " AND upp_zone is null"
                    + " AND upp_inf=" + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));

            // update any bases
            sql = "UPDATE " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                    + " SET low_zone=" + interval.matchingUnitID + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE sch_id=" + schID + " AND low_zone is null AND low_inf=" + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // The refresh is put off; needsRefresh tells callers that intervals must be regenerated.
        interpRefresh = true;
    }
    
    /**
     * Get a list of unlinked intervals with an IGDInterval scheme.
     * 
     * @return a list of unlinked informal tops or an empty list if none
     */
    public List<UnlinkedInterval> getUnlinkedIntervals() throws SQLException {
        List<UnlinkedInterval> list = new LinkedList<>();

        String sql = "SELECT upp_inf FROM " + sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                    + " WHERE sch_id=" + schID + " AND upp_zone is null";
        try(Statement stmt = sbdb.getDatabase().createStatement()) {

            ResultSet rs1 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs1.next()) {
                String infName = rs1.getString("upp_inf");
                if (infName != null && infName.length() > 0) {
                    boolean occurs = false;
                    // Items are grouped by informal name, case sensitive, over both tops and
                    // bases; the count is per occurrence, not per interval.
                    for (UnlinkedInterval item : list) {
                        if (item.informalName.equals(infName)) {
                            item.occs++;
                            occurs = true;
                            break;
                        }
                    }
                    if (!occurs) {
                        UnlinkedInterval item = new UnlinkedInterval(infName);
                        IGDUnitBase unit;
                        // A unit with the same name, ignoring case, is suggested as the default
                        // match.
                        if ((unit = findUnitBase(infName)) != null) {
                            item.matchingUnitID = unit.getUnitID();
                        }
                        list.add(item);
                    }
                }
            }
            sql = "SELECT low_inf FROM " +sbdb.DBTableName(igdType == IGDInterval.IGD_LITHOSTRAT ? "IGD_LSTRAT" : "IGD")
                    + " WHERE sch_id=" + schID + " AND low_zone is null";
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
                String infName = rs2.getString("low_inf");
                if (infName != null && infName.length() > 0) {
                    boolean occurs = false;
                    for (UnlinkedInterval item : list) {
                        if (item.informalName.equals(infName)) {
                            item.occs++;
                            occurs = true;
                            break;
                        }
                    }
                    if (!occurs) {
                        UnlinkedInterval item = new UnlinkedInterval(infName);
                        item.occs = 1;
                        IGDUnitBase unit;
                        if ( (unit = findUnitBase(infName))!=null)
                            item.matchingUnitID=unit.getUnitID();
                        list.add(item);
                    }
                }
            }
        }
        Collections.sort(list);
        return list;
    }
    
    /**
     * Utility method to set any igd_type in IGD_Dict tables that are not set correctly.
     */
    static void fixDictIGDtype(SBdb SB) throws SQLException {
        String sql= "SELECT DISTINCT s.sch_id, s.igd_type FROM "+SB.DBTableName("IGD_SCH")
                + " s, "+SB.DBTableName("IGD_DICT")+" d WHERE d.sch_id=s.sch_id"
                + " AND (d.igd_type is null OR d.igd_type=0)";
        Statement stmt2=null;
        // A second statement is needed because running an update on the first would close its open
        // result set.
        try (Statement stmt = SB.getDatabase().createStatement()) {
            stmt2 = SB.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            while (rs.next()) {
                int schID = rs.getInt("sch_id");
                int igdType = rs.getInt("igd_type");
                // Only dictionary rows with a missing or zero type are changed; each gets its
                // scheme's type.
                sql="UPDATE "+SB.DBTableName("IGD_DICT")+" SET igd_type="
                        +igdType+" WHERE sch_id="+schID
                        + " AND (igd_type is null OR igd_type=0)";
                stmt2.executeUpdate(SB.modQuery(sql));
            }
        }
        finally {
            if (stmt2!=null)
                stmt2.close();
        }
    }
    
    /**
     * Utility method to move picks on type 3 surfaces to the matching type 1 (MFS) surface.
     */
    public static void fixMfs(SBdb db, IGDScheme scheme) throws SQLException {
        try(Statement stmt = db.getDatabase().createStatement()) {
            try(Statement stmt2 = db.getDatabase().createStatement()) {
                String sql="SELECT surface_id, name FROM "+db.DBTableName("SURFACE")
                        +" WHERE sch_id="+scheme.getID()
                        +" AND type=3";
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                while (rs.next()) {
                    int id=rs.getInt("surface_id");
                    String name=rs.getString("name");
                    sql="SELECT count(*) AS nOccs FROM "+db.DBTableName("sqpick")
                            +" WHERE surface_id="+id;
                    // A separate statement is used for the nested queries so the outer result set
                    // stays open.
                    ResultSet rs2 = stmt2.executeQuery(db.modQuery(sql));
                    int nOccs=0;
                    if (rs2.next())
                        nOccs=rs2.getInt("nOccs");
                    if (nOccs>0) {
                        System.out.println("Processing: "+name);
                        // A trailing "SB" is removed, so a name like "X SB" becomes "X" before
                        // looking for a type 1 surface.
                        if (name.endsWith("SB"))
                            name=name.substring(0, name.lastIndexOf("SB")).trim();
                        sql="SELECT surface_id, name FROM "+db.DBTableName("SURFACE")
                            +" WHERE sch_id="+scheme.getID()
                            +" AND type=1"
                            +" AND name like "+SB.DBString(name+"%");
                        rs2 = stmt2.executeQuery(db.modQuery(sql));
                        if (rs2.next()) { // MFS found
                            int mfsID = rs2.getInt("surface_id");
                            System.out.println("Switching to: "+mfsID+" name: "+rs2.getString("name"));
                            sql = "UPDATE "+db.DBTableName("sqpick")
                                    +" SET surface_id="+mfsID
                                    +" WHERE surface_id="+id;
                            int nRows = stmt2.executeUpdate(db.modQuery(sql));
                            System.out.println(nRows+" rows updated");
                        }
                        else
                            System.out.println("Cannot find MFS for: "+name);
                    }
                }
            }
        }
    }

    /** Get the IGD type
     *
     * @return the type
     */
    public int getIGDType() {
        return igdType;
    }

    /**
     * Get the creation date.
     *
     * @return the date of creation
     */
    public Date getCreated() {
        return audit.created;
    }

    /**
     * Get the creator.
     *
     * @return the userID of the creator
     */
    public int getCreator() {
        return audit.creator;
    }

    /**
     * Get the date on which the scheme was last modified.
     *
     * @return the modification date
     */
    public Date getModified() {
        return audit.modified;
    }

    /**
     * Get the user ID for the user who last modified this object.
     *
     * @return the user ID
     */
    public int getModifier() {
        return audit.modifier;
    }

    /**
     * If this object is disconnected from the database for off-line working and has previously linked
     * to a database version (e.g. after importing a foreign workspace), clear all the link references.
     *
     */
    public void clearLink() {
        // Both lists must be loaded; each unit goes back to NOTSTORED.
        for (IGDUnitBase unit : units) {
            unit.link = null;
            unit.status = SbugsStatus.NOTSTORED;
        }
        for (Surface s : surfaces) {
            s.setLink(null);
        }
        link = null;
    }

    /**
     * Link this object to a corresponding object in the database (e.g. after importing a foreign
     * workspace). The status is updated after linking.
     * This method calls the
     * <code>loadUnits</code> and <code>loadSurfaces</code> methods.
     *
     * @param dbScheme the corresponding scheme object from a database
     */
    public void setLink(IGDScheme dbScheme) throws SQLException {
        // Relinking to the same scheme does nothing, so existing unit links are kept.
        if (this.link == dbScheme) {
            return; // nothing to do
        }
        // All old links are cleared before relinking so no unit keeps a link into the previous
        // scheme.
        for (IGDUnitBase unit : units) {
            unit.setLink(null, null); // clear all connections
        }
        for (Surface s : surfaces) {
            s.setLink(null); // clear all connections
        }
        link = dbScheme;

        if (link != null) {
            // The linked scheme's units and surfaces must be loaded before matching against them.
            link.loadUnits(); // read units/surfaces now
            link.loadSurfaces();
        }

        linkUnits(); // link units & surfaces
        linkSurfaces();
        updateStatus();
    }

    /**
     * Get the scheme from the database corresponding to this object. This can be used after importing an interpretation and
     * connecting its workspace.
     *
     * @return a reference to the equivalent scheme in the database
     */
    @Override
    public IGDScheme getLink() {
        return link;
    }

    /**
     * Get the scheme status as a string.
     *
     * @return scheme status
     */
    String statusString(Color status) {

        if (status == NOTSTORED) {
            return "NOT STORED";
        }
        if (status == STORED) {
            return "STORED";
        }
        if (status == PARTSTORED) {
            return "PARTSTORED";
        }
        if (status == CONFLICT) {
            return "CONFLICT";
        }
        return " NOT SET";
    }

    /**
     * Update the status for the scheme and all of its units/surfaces. Set the
     * statuses for all units as well.
     */
    public void updateStatus() throws SQLException {

        // A scheme with no database link is NOTSTORED, and only internal conflicts are checked for
        // its units.
        if (link == null) {                      // Scheme not stored
            status = NOTSTORED;
            if (units != null) {
                for (IGDUnitBase unit : units) {
                    unit.status = IGDUnit.NOTSTORED;
                    try {
                        updateUnitStatus(unit);
                    } catch (Exception ex) {
                    }
                }
            }
            if (surfaces != null) {
                for (Surface surface : surfaces) {
                    surface.setStatus(NOTSTORED);
                }
            }
            return;
        }

        status = STORED;                         // Scheme exists in object store
        // Check for conflicts between units
        try {
            for (IGDUnitBase unit : units) {
                unit.updateStatusLink(units);
                updateUnitStatus(unit); // status is regenerated here using latest algorithm
                link.loadUnits(); // ensure linked units are loaded
                link.updateUnitStatus(unit);
                // The scheme status is the merge of its own status with every unit and surface
                // status.
                status = MergeStatus.merge(status, unit.status);

            }
            for (Surface surface : surfaces) {
                updateSurfaceStatus(surface); // status is regenerated here using latest algorithm
                if (surface.getStatus() != CONFLICT) {
                    if (surface.getLink() == null) {
                        surface.setLink(link.getSurface(surface.getName()));
                    }
                    if (surface.getLink() == null) {
                        surface.setStatus(NOTSTORED);
                    }
                    else {
                        surface.setStatus(STORED);
                        if (!surface.getName().equals(surface.getLink().getName())) {
                            surface.setStatus(CONFLICT);
                        }
                        if (surface.getType() != surface.getLink().getType()) {
                            surface.setStatus(CONFLICT);
                        }

                        // Surfaces that differ in age by more than 0.001 Ma are a conflict; a
                        // surface without an age is only partly stored.
                        if (Math.abs(surface.getAge() - surface.getLink().getAge()) > 0.001) {
                            if (surface.getAge() > 0.001) {
                                surface.setStatus(CONFLICT);
                            }
                            else {
                                surface.setStatus(PARTSTORED);
                            }
                        }
                    }
                }
                status = MergeStatus.merge(status, surface.getStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setChanged();
    }

    /**
     * Use a new chronostratigraphic scheme to recalibrate an existing scheme (which does not have to
     * be part of the current workspace). The updated scheme will be calibrated to the new chronostratigraphic scheme.
     *
     * @param db the receiving database (usually current)
     * @param original the original scheme to recalibrate
     * @param chronoOld the old chronostratigraphic scheme used for original
     * @param chronoNew the replacement chronostratigraphic scheme
     * @param newSchemeName the name of the new scheme
     */
    public static IGDScheme recalibrate(SBdb db, IGDScheme original, IGDScheme chronoOld, IGDScheme chronoNew, String newSchemeName)
            throws SQLException, SBException, InvalidFieldException {

        // Recalibration needs both the old and new schemes to be chronostratigraphic (type 3).
        if (chronoOld.getIGDType() == IGDInterval.IGD_CHRONOSTRAT && chronoNew.getIGDType() == IGDInterval.IGD_CHRONOSTRAT) {
            LinkedList<IGDUnitBase.Builder> builders = new LinkedList<>(copyUnits(original, db));

            if (original.getIGDType() == IGDInterval.IGD_LITHOSTRAT) {
                recalibrateUnitsLithostrat(builders, chronoOld, chronoNew);
            }
            else {
                recalibrateReferencedUnits(builders, original, chronoOld, chronoNew);
            }
            // The recalibrated units are checked before anything is written to the database.
            checkSchemeUnits(new LinkedList<>(builders));

            LinkedList<Surface.Builder> surfaceBuilders = new LinkedList<>();
            if (original.isSequence()) {
                original.loadSurfaces();
                for (Surface surface : original.getSurfacesX()) {
                    Surface.Builder builder = (new Surface.Builder(db))
                            .age(surface.getAge())
                            .name(surface.getName())
                            .magnitude(surface.getMagnitude())
                            .type(surface.getType())
                            .confidence(surface.getConfidence());

                    // The surface's age is replaced by the recalibrated age before the builder is
                    // stored.
                    builder.age(chronoNew.getRecalibratedAge(chronoOld, surface.getAge()));
                    surfaceBuilders.add(builder);
                }
            }

            IGDScheme scheme = new IGDScheme(db,
                    original.igdType,
                    newSchemeName,
                    original.comments,
                    original.discID,
                    original.sqType,
                    chronoNew.schID);

            // The scheme is stored first to get its ID; update() then stores the units and
            // surfaces under it, and the work is committed.
            scheme.storeDetails();     // Save the scheme & get new ID

            scheme.update(builders,
                    surfaceBuilders,
                    scheme.getName(),
                    scheme.getComments(),
                    scheme.getDiscipline(),
                    scheme.getSqType(),
                    chronoNew.schID);

            db.commit();

            db.addIGDScheme(scheme);  // add to the database's scheme list

            return scheme;
        }
        else {
            throw new IllegalArgumentException("Attempt to recalibrate scheme using non-chronostrat schemes");
        }
    }

    private static void recalibrateReferencedUnits(LinkedList<IGDUnitBase.Builder> builders, IGDScheme original, IGDScheme chronoOld, IGDScheme chronoNew) throws SQLException {
        for (IGDUnitBase.Builder b : builders) {

            IGDUnit.Builder builder = (IGDUnit.Builder) b;

            // Clearing the original makes update() store the builder as a new unit rather than
            // overwrite the source.
            builder.clearOriginal(); // store as a new unit

            for (int i = 0; i < 2; i++) { // check for referenced units and recalibrate on age using same name
                IGDUnitClass iref = i == 0 ? builder.u_age_ref : builder.l_age_ref;
                if (iref != null && iref instanceof IGDUnit) {
                    IGDUnit ref = (IGDUnit) iref;

                    // A boundary that refers to the old chronostratigraphic scheme is moved to the
                    // unit of the same name in the new scheme; without one, the reference is
                    // dropped and the age recalibrated directly.
                    if (ref.getSchID() == chronoOld.getID()) { // reference to original scheme
                        IGDUnit newRef = chronoNew.findUnit(ref.getName());
                        if (newRef != null) {
                            builder.ageRef(i == 0, newRef.getUnitID()); // new reference
                            if (i == 0) {
                                builder.u_age_ref = newRef;
                            }
                            else {
                                builder.l_age_ref = newRef;
                            }
                        }
                        else { // no matching unit in new scheme
                            builder.ageRef(i == 0, 0); // remove reference
                            builder.age(i == 0, chronoNew.getRecalibratedAge(chronoOld, i == 0 ? builder.getUage() : builder.getLage())); // recalibrate
                        }
                    }
                    else {
                        // Any other reference must be to a unit within the scheme being
                        // recalibrated.
                        assert (ref.getSchID() == original.getID()); // internal link
                    }
                }
                else { // no reference, recalibrate age
                    builder.age(i == 0, chronoNew.getRecalibratedAge(chronoOld, i == 0 ? builder.getUage() : builder.getLage()));
                }
            }
        }
        // second pass to recalculate referenced ages
        for (IGDUnitBase.Builder b : builders) {
            IGDUnit.Builder builder = (IGDUnit.Builder) b;
            for (int i = 0; i < 2; i++) {
                IGDAge age = builder.getigdAge(i == 0);
                if (age.getRefID() > 0) {
                    age.calcAge(i == 0 ? builder.u_age_ref : builder.l_age_ref);
                }
            }
        }
    }

    private static void recalibrateUnitsLithostrat(LinkedList<IGDUnitBase.Builder> builders, IGDScheme chronoOld, IGDScheme chronoNew) throws SQLException {
        for (IGDUnitBase.Builder b : builders) {
            LithostratUnit.Builder builder = (LithostratUnit.Builder) b;

            builder.clearOriginal(); // store as a new unit

            // All four corner ages of a lithostratigraphic unit are recalibrated on their own.
            for (int i = 0; i < 4; i++) { // 4 corners for lithostrat (eastWest contacts).
                builder.age(i, chronoNew.getRecalibratedAge(chronoOld, Double.valueOf(builder.getAge(i))).doubleValue()); // recalibrate
            }
        }
    }

    /**
     * Create a copy of a scheme's units, that can be included in another scheme. Used for recalibration
     * and pasting. Referenced unit ages are resolved against the parent scheme where possible, otherwise
     * against the copied units.
     *
     * @param scheme the scheme to derive the units from
     * @param db the receiving database where the units will be stored when added to a scheme
     * @return the list of units as builders that can be added to another scheme
     */
    public static Collection<IGDUnitBase.Builder> copyUnits(IGDScheme scheme, SBdb db) throws SQLException, SBException {
        IGDScheme parentScheme = null;
        scheme.loadUnits();

        if (scheme.getParentSchID() > 0) { // scheme has a parent
            parentScheme = db.getIGDScheme(scheme.getParentSchID());
            parentScheme.loadUnits();
        }

        // Builders are keyed by original unit ID, so references inside the copied scheme can be
        // resolved to their copies.
        HashMap<Integer, IGDUnitBase.Builder> map = new HashMap<>(); // map used to find referenced units
        for (IGDUnitBase unit : scheme.getUnitBases()) { // unordered
            IGDUnitBase.Builder builder = IGDUnitBase.Builder.copyOf(unit, db);
            builder.setNOccs(unit.getNoccs(true));  // set number of occurrences in this workspace
            map.put(unit.getUnitID(), builder);
        }

        for (IGDUnitBase.Builder baseBuilder : map.values()) {
            // The map's order is not fixed, so a non-IGDUnit builder ends reference resolution for
            // everything after it; this only works when all builders are of one kind.
            if (!(baseBuilder instanceof IGDUnit.Builder)) {
                break; // ONLY FOR IGDUNITS
            }
            IGDUnit.Builder builder = (IGDUnit.Builder) baseBuilder;

            int refIDarr[] = new int[] {builder.getigdAge(true).getRefID(), builder.getigdAge(false).getRefID()};
            for (int i = 0; i < 2; i++) {
                int refID = refIDarr[i];
                if (refID > 0) { // referenced unit
                    IGDUnit unit = null;
                    // A reference is resolved against the parent scheme first, then against the
                    // copied units.
                    if (parentScheme != null) {
                        unit = parentScheme.findUnit(refID);
                    }
                    if (unit != null) {
                        if (i == 0) {
                            builder.u_age_ref = unit;
                        }
                        else {
                            builder.l_age_ref = unit;
                        }
                    }
                    else {
                        if (i == 0) {
                            builder.u_age_ref = map.get(refID);
                        }
                        else {
                            builder.l_age_ref = map.get(refID);
                        }
                    }
                }
            }
        }
        ArrayList<IGDUnitBase.Builder> list = new ArrayList<>(map.values());
        // The list is sorted by age, then by hierarchy level for equal ages.
        Collections.sort(list,
                new UnitAgeComparator(
                        new UnitHierComparator())); // sort by age followed by hierachy level
        return list;
    }

    /**
     * Recalibrate an age to a new chronostrat scheme.
     *
     * @param chronoOld the old chron scheme
     * @param oldAge the age in the old scheme
     * @return the recalibrated age in the new chron scheme, the old age if no enclosing unit is found,
     * or null if the old age is null
     */
    Double getRecalibratedAge(IGDScheme chronoOld, Double oldAge) throws SQLException {
        if (oldAge == null) {
            return null;
        }

        double newAge = oldAge;
        // Ages below SMALL count as the present and always map to 0.
        if (oldAge < SMALL) {
            return 0d;
        }

        IGDUnit nearest = null;
        double unitSpan = -1.0;

        chronoOld.loadUnits(); // guarantee that chronoOld is loaded

        synchronized (chronoOld.lockObj) {
            for (IGDUnitBase base : chronoOld.units) {
                IGDUnit unit = (IGDUnit) base;
                IGDUnit newUnit = findUnit(unit.getName());
                if (newUnit != null) { // unit exists in new scheme
                    // An age equal to the top or base of a unit in the old scheme maps exactly to
                    // the same boundary of the unit with that name in this scheme.
                    if (unit.getUage() != null && Math.abs(unit.getUage() - oldAge) < SMALL) {
                        return newUnit.getUage();
                    }
                    else {
                        if (unit.getLage() != null && Math.abs(unit.getLage() - oldAge) < SMALL) {
                            return newUnit.getLage();
                        }
                        else {
                            if (unit.getUage() == null && unit.getLage() == null) {
                                continue;
                            }
                            double uAge = unit.getUage() == null ? 0 : unit.getUage();
                            double lAge = unit.getLage() == null ? 0 : unit.getLage();
                            // Otherwise the smallest old unit strictly containing the age, with a
                            // counterpart here, is used for interpolation.
                            if (uAge < oldAge && lAge > oldAge) {
                                if (unitSpan < 0 || lAge - uAge < unitSpan) {
                                    unitSpan = lAge - uAge;
                                    nearest = unit;
                                }
                            }
                        }
                    }
                }
            }
            if (nearest != null) { // calculate new age (based on relative position in original interval)
                IGDUnit newUnit = findUnit(nearest.getName());
                // The age keeps its fractional position within the unit, e.g. 15 Ma within an old
                // unit of 10-20 Ma becomes 16 Ma within a new unit of 12-20 Ma, then is rounded to
                // 4 significant figures.
                newAge = ((oldAge - nearest.getUage()) * (newUnit.getLage() - newUnit.getUage())) / (nearest.getLage() - nearest.getUage()) + newUnit.getUage();
                newAge = SB.roundToSignificantFigures(newAge, 4); // round to 4 SIGNIFICANT figures
            }
            return newAge;
        }
    }

    void recalibrateAge(IGDScheme chronoOld, IGDUnit.Builder unit) throws SQLException {
        // Only the upper reference is remapped, by name, from the old scheme to this one.
        if (unit.getigdAge(true).getRefID() > 0) {
            IGDUnit oldRef = chronoOld.findUnit(unit.getigdAge(true).getRefID());
            if (oldRef != null) {
                IGDUnit newRef = findUnit(oldRef.getName());
                if (newRef != null) {
                    unit.u_age_ref = newRef;
                }
            }
        }
    }

    /**
     * Sets the analyst for all surfaces and units in the scheme. Can only be used for unconnected
     * schemes.
     *
     * @param analyst the new analyst
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Only disconnected schemes can have their analyst changed.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for scheme: " + this);
        }

        for (IGDUnitBase unit : getUnitBases()) {
            unit.setAnalyst(analyst);
        }

        for (Surface surface : getSurfaces()) { // internally loads units
            surface.setAnalyst(analyst);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    public final boolean isSequence() {
        return igdType == IGDInterval.IGD_SEQUENCE;
    }

    public final boolean isBiozone() {
        return igdType == IGDInterval.IGD_BIOZONE;
    }
    
    public final boolean isMagneto() {
        return igdType == IGDInterval.IGD_CHRON;
    }

    public static class MissingSchemeException extends RuntimeException {

        public MissingSchemeException(String message) {
            super(message);
        }
    }

    /**
     * Information class for a matched scheme.
     */
    public static class MatchSchemes {

        IGDScheme scheme;
        int nMatches;
        int nInformalMatches, nUniqieInformal;

        public IGDScheme getScheme() {
            return scheme;
        }

        public int getNMatches() {
            return nMatches;
        }
        
        public int getNInformal() {
            return nInformalMatches;
        }
        
        public int getnUniqiueInformal() {
            return nUniqieInformal;
        }

        private MatchSchemes(IGDScheme s) {
            scheme = s;
            nMatches = 1;
        }
        
        private MatchSchemes(IGDScheme s, int unique) {
            scheme=s;
            nUniqieInformal=unique;
            nInformalMatches=1;
        }
    }

    /**
     * Sequence types.
     */
    public enum SequenceType {
        DEPOSITIONAL('D', "Depositional (Vail)"),
        GENETIC('G', "Genetic (Galloway)");

        final char charType;
        final String descr;

        SequenceType(char charType, String descr) {
            this.charType = charType;
            this.descr = descr;
        }

        public char getCharType() {
            return charType;
        }

        /**
         * Read the type from a database character. Defaults to DEPOSITIONAL
         * if nothing matches.
         *
         * @return the type enumeration
         */
        static SequenceType get(char c) {
            switch (c) {
                case 'G':
                case 'g':
                    return GENETIC;
                case 'D':
                default:
                    // Any character other than 'G' or 'g', including 0, reads as DEPOSITIONAL.
                    return DEPOSITIONAL;
            }
        }

        public static char getChar(SequenceType t) {
            if (t == null) {
                // 0 represents an unset type, the value written for schemes without a sequence
                // model.
                return 0;
            }
            return t.getCharType();
        }

        @Override
        public String toString() {
            return descr;
        }
    }

    /**
     * Class to encapsulate an interval not yet linked to an IGDScheme of type unit/zone. The map between the match
     * interval and unit is performed by matching the name of the unit in the scheme with the informal identifier.
     */
    public static class UnlinkedInterval implements Comparable {

        /**
         * Name of informal interval encountered in intepretation
         */
        public final String informalName;

        private int occs; // number of times interval occurs in scheme

        private Integer matchingUnitID;

        private UnlinkedInterval(String informalName) {
            this.informalName = informalName;
            occs = 1;
        }

        /**
         * Get the workspace ID of the unit this interval is matched to.
         * @return ID of matched unit
         */
        public Integer getMatchingUnitID() {
            return matchingUnitID;
        }
        
        /**
         * Get the number of occurrences in interpretations we need to update.
         * @return the number of occurrences
         */
        public int getOccs() {
            return occs;
        }

        @Override
        public int compareTo(Object rhs) {
            if (rhs instanceof UnlinkedInterval) {
                return informalName.compareTo(((UnlinkedInterval) rhs).informalName);
            }
            else {
                // Comparison with any other type returns 0, i.e. equal.
                return 0;
            }
        }
    }

    /**
     * Comparator returns zero (equal) for units at the same hierarchy level, +1 for units lower in the hierachy and -1 for
     * units higher in the hierachy.
     */
    public static class UnitHierComparator implements Comparator<IGDUnitClass> {

        @Override
        public int compare(IGDUnitClass o1, IGDUnitClass o2) {
            // Lower hierarchy numbers sort first; units at the same level compare equal, so a
            // stable sort keeps their order.
            if (o1.getHier() == o2.getHier()) {
                return 0;
            }
            else if (o1.getHier() < o2.getHier()) {
                return -1;
            }
            else {
                return +1;
            }
        }
    }

    /**
     * An age comparator will generally give units an ascending age sort. Units without ages are consigned to
     * the top of the list, over-riding the age separator. A supplied hierarchy comparator is used
     * to consign units that belong to the same age interval to be sorted by their hierarchy level.
     */
    public static class UnitAgeComparator implements Comparator<IGDUnitClass> {

        UnitHierComparator cascade = null;

        public UnitAgeComparator(UnitHierComparator cascade) {
            this.cascade = cascade;
        }

        @Override
        public int compare(IGDUnitClass o1, IGDUnitClass o2) {

            // Units without ages sort before dated units.
            if (o1.hasAges() && !o2.hasAges()) {
                return +1;
            }
            if (o2.hasAges() && !o1.hasAges()) {
                return -1;
            }

            if (o1.hasAges() && o2.hasAges()) {
                if (o1.getUage() < o2.getUage()) {
                    return -1;
                }
                else if (o1.getUage() > o2.getUage()) {
                    return +1;
                }

                // For equal tops the longer unit, with the greater base, comes first so containing
                // units come before contained ones.
                if (o1.getLage() < o2.getLage()) {
                    return +1;
                }
                else if (o1.getLage() > o2.getLage()) {
                    return -1;
                }
            }

            if (cascade != null) { // pass to hierachy comparator
                return cascade.compare(o1, o2);
            }
            else {
                return 0;
            }
        }
    }
}
